/*
 * Holds one transfer point row: its position (block, bay type, bay, cell, tier), vehicle type and
 * CHE id, up to four container slots, chassis data, a gate transaction key and audit times, in
 * final fields that can be set only through the nested Builder. The Builder fills its mutable
 * fields in one of three ways: from a Map keyed by the class's string constants, from a work
 * instruction or container, or from a container position plus a caller-supplied direction. The
 * last two query the model inside an AbstractReadAction and share private helpers that resolve the
 * position, choose the status ordinal and fill container slots 1 to 4 in work-instruction order.
 * build() then copies the Builder's fields into a new outer object, whose getters hand out dates
 * as fresh copies and the chassis id list as a read-only view.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscBayType;
import com.talbero.ecn4.esb.dbintf.AscVehicleType;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.dbintf.api.ITransferPointStatus;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleNotNullableValue;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An immutable class used to describe the status of the Transfer Point row
 */
public class AscTransferPointStatus implements ITransferPointStatus,
                                               Serializable {

  /**
   * Reached only from Builder.build(). The two timestamps are copied into new Timestamp objects,
   * so later changes to the Builder's timestamps do not reach this object. Every other field is
   * taken over as the same value or reference, including the chassis id list object.
   */
  private AscTransferPointStatus(
      @NotNull Builder inBuilder) {
    _block                    = inBuilder._block;
    _bayType                  = inBuilder._bayType;
    _bay                      = inBuilder._bay;
    _cell                     = inBuilder._cell;
    _tier                     = inBuilder._tier;
    _vehicleType              = inBuilder._vehicleType;
    _created                  = new Timestamp(inBuilder._created.getTime());
    _updated                  = new Timestamp(inBuilder._updated.getTime());
    _status                   = inBuilder._status;
    _cheId                    = inBuilder._cheId;
    _container1Id             = inBuilder._container1Id;
    _container1ISO            = inBuilder._container1ISO;
    _container1truckPos       = inBuilder._container1truckPos;
    _container1LengthCm       = inBuilder._container1LengthCm;
    _container1HeightCm       = inBuilder._container1HeightCm;
    _container1DoorDirection  = inBuilder._container1DoorDirection;
    _container1WeightKg       = inBuilder._container1WeightKg;
    _container2Id             = inBuilder._container2Id;
    _container2ISO            = inBuilder._container2ISO;
    _container2truckPos       = inBuilder._container2truckPos;
    _container2LengthCm       = inBuilder._container2LengthCm;
    _container2HeightCm       = inBuilder._container2HeightCm;
    _container2DoorDirection  = inBuilder._container2DoorDirection;
    _container2WeightKg       = inBuilder._container2WeightKg;
    _container3Id             = inBuilder._container3Id;
    _container3ISO            = inBuilder._container3ISO;
    _container3truckPos       = inBuilder._container3truckPos;
    _container3LengthCm       = inBuilder._container3LengthCm;
    _container3HeightCm       = inBuilder._container3HeightCm;
    _container3DoorDirection  = inBuilder._container3DoorDirection;
    _container3WeightKg       = inBuilder._container3WeightKg;
    _container4Id             = inBuilder._container4Id;
    _container4ISO            = inBuilder._container4ISO;
    _container4truckPos       = inBuilder._container4truckPos;
    _container4LengthCm       = inBuilder._container4LengthCm;
    _container4HeightCm       = inBuilder._container4HeightCm;
    _container4DoorDirection  = inBuilder._container4DoorDirection;
    _container4WeightKg       = inBuilder._container4WeightKg;
    _chassisId                = inBuilder._chassisId;
    _chassisLengthCm          = inBuilder._chassisLengthCm;
    _chassisHeightCm          = inBuilder._chassisHeightCm;
    _trkChassisTEU            = inBuilder._trkChassisTEU;
    _trkChassisCrane          = inBuilder._trkChassisCrane;
    _trkChassis2TEU           = inBuilder._trkChassis2TEU;
    _trkChassis2Crane         = inBuilder._trkChassis2Crane;
    _trkChassisLengthOACm     = inBuilder._trkChassisLengthOACm;
    _tranGkey                 = inBuilder._tranGkey;
    _chassisIds               = inBuilder._chassisIds;
    _containerIdx             = inBuilder._containerIdx;
  }

  @Override
  public String getBlock() {
    return _block;
  }

  @Override
  public String getBayType() {
    return _bayType;
  }

  @Override
  public String getBay() {
    return _bay;
  }

  @Override
  public String getCell() {
    return _cell;
  }

  @Override
  public String getTier() {
    return _tier;
  }

  @Override
  public String getVehicleType() {
    return _vehicleType;
  }

  @Override
  public Integer getStatus() {
    return _status;
  }

  /**
   * Returns a new java.sql.Date built from the stored millisecond value, so a caller who changes
   * the returned date cannot alter the stored Timestamp.
   */
  @Override
  public Date getCreated() {
    return  new Date(_created.getTime());
  }

  /**
   * Uses the same copy-on-read as getCreated, for the same reason.
   */
  @Override
  public Date getUpdated() {
    return new Date(_updated.getTime());
  }

  @Override
  public String getCheId() {
    return _cheId;
  }

  @Override
  public String getContainer1Id() {
    return _container1Id;
  }

  @Override
  public String getContainer1ISO() {
    return _container1ISO;
  }

  @Override
  public String getContainer1truckPos() {
    return _container1truckPos;
  }

  @Override
  public Integer getContainer1LengthCm() {
    return _container1LengthCm;
  }

  @Override
  public Integer getContainer1HeightCm() {
    return _container1HeightCm;
  }

  @Override
  public String getContainer1DoorDirection() {
    return _container1DoorDirection;
  }

  @Override
  public Integer getContainer1WeightKg() {
    return _container1WeightKg;
  }

  @Override
  public String getContainer2Id() {
    return _container2Id;
  }

  @Override
  public String getContainer2ISO() {
    return _container2ISO;
  }

  @Override
  public String getContainer2truckPos() {
    return _container2truckPos;
  }

  @Override
  public Integer getContainer2LengthCm() {
    return _container2LengthCm;
  }

  @Override
  public Integer getContainer2HeightCm() {
    return _container2HeightCm;
  }

  @Override
  public String getContainer2DoorDirection() {
    return _container2DoorDirection;
  }

  @Override
  public Integer getContainer2WeightKg() {
    return _container2WeightKg;
  }

  @Override
  public String getContainer3Id() {
    return _container3Id;
  }

  @Override
  public String getContainer3ISO() {
    return _container3ISO;
  }

  @Override
  public String getContainer3truckPos() {
    return _container3truckPos;
  }

  @Override
  public Integer getContainer3LengthCm() {
    return _container3LengthCm;
  }

  @Override
  public Integer getContainer3HeightCm() {
    return _container3HeightCm;
  }

  @Override
  public String getContainer3DoorDirection() {
    return _container3DoorDirection;
  }

  @Override
  public Integer getContainer3WeightKg() {
    return _container3WeightKg;
  }

  @Override
  public String getContainer4Id() {
    return _container4Id;
  }

  @Override
  public String getContainer4ISO() {
    return _container4ISO;
  }

  @Override
  public String getContainer4truckPos() {
    return _container4truckPos;
  }

  @Override
  public Integer getContainer4LengthCm() {
    return _container4LengthCm;
  }

  @Override
  public Integer getContainer4HeightCm() {
    return _container4HeightCm;
  }

  @Override
  public String getContainer4DoorDirection() {
    return _container4DoorDirection;
  }

  @Override
  public Integer getContainer4WeightKg() {
    return _container4WeightKg;
  }

  @Override
  public String getChassisId() {
    return _chassisId;
  }

  @Override
  public Integer getChassisLengthCm() {
    return _chassisLengthCm;
  }

  @Override
  public Integer getChassisHeightCm() {
    return _chassisHeightCm;
  }

  @Override
  public Integer getTrkChassisTEU() {
    return _trkChassisTEU;
  }

  @Override
  public boolean isTrkChassisCrane() {
    return _trkChassisCrane;
  }

  @Override
  public Integer getTrkChassis2TEU() {
    return _trkChassis2TEU;
  }

  @Override
  public boolean isTrkChassis2Crane() {
    return _trkChassis2Crane;
  }

  @Override
  public Integer getTrkChassisLengthOACm() {
    return _trkChassisLengthOACm;
  }

  @Override
  public Long getTranGkey() {
    return _tranGkey;
  }

  /**
   * Returns an unmodifiable view, so add or remove calls through it throw
   * UnsupportedOperationException. The list may hold duplicate ids, because the Builder never
   * checks for them.
   */
  @Override
  public List<String> getChassisIds() {
    return Collections.unmodifiableList(_chassisIds);
  }

  @Override
  public String getContainerIdx() {
    return _containerIdx;
  }

  /**
   * Prints only the position, status, vehicle type, CHE id, the four container ids and the chassis
   * id. The cell value appears under the label _col, which matters to anyone searching logs for
   * it.
   */
  @Override
  public String toString() {
    return new StringBuilder()
        .append("{_bayType='").append(_bayType).append('\'')
        .append(", _block='").append(_block).append('\'')
        .append(", _bay='").append(_bay).append('\'')
        .append(", _col='").append(_cell).append('\'')
        .append(", _tier='").append(_tier).append('\'')
        .append(", _status ='").append(_status).append('\'')
        .append(", _vehicleType ='").append(_vehicleType).append('\'')
        .append(", _cheId ='").append(_cheId).append('\'')
        .append(", _container1Id ='").append(_container1Id).append('\'')
        .append(", _container2Id ='").append(_container2Id).append('\'')
        .append(", _container3Id ='").append(_container3Id).append('\'')
        .append(", _container4Id ='").append(_container4Id).append('\'')
        .append(", _chassisId ='").append(_chassisId).append('\'')
        .append("}")
        .toString();
  }

  /**
   * AscTransferPointStatus's Builder
   */

  public static class Builder {
    /**
     * Leaves every field at its declaration default: tier, truck positions and door directions
     * hold "0" or "NA", both timestamps hold the Builder's creation time, status is null, and the
     * rest are null or false. The caller then fills the row through the setters.
     */
    public Builder() {

    }

    /**
     * Reads a row keyed by the class's string constants. String fields are cast directly, so a
     * non-String value under such a key throws ClassCastException. Numeric fields go through
     * toString and Integer.parseInt, so Integer and numeric String entries both work, and a
     * non-numeric entry throws NumberFormatException. A missing key yields null for string fields,
     * which replaces defaults such as tier "0" and door direction "NA".
     */
    public Builder(@NotNull final Map<String,Object> inMap) {
      if  ( LOGGER.isDebugEnabled() )
        LOGGER.debug(String.format("[TPS] Builder1 : %s", inMap.toString()));

      /** Position data **/
      _block   = (inMap.containsKey(BLOCK) ? ((String)inMap.get(BLOCK)) : null);
      _bayType = (inMap.containsKey(BAY_TYPE) ? ((String)inMap.get(BAY_TYPE)) : null);
      _bay     = (inMap.containsKey(BAY) ? ((String)inMap.get(BAY)) : null);
      _cell    = (inMap.containsKey(CELL) ? ((String)inMap.get(CELL)) : null);
      _tier    = (inMap.containsKey(TIER) ? ((String)inMap.get(TIER)) : null);

      /** general  data **/
      _vehicleType = (inMap.containsKey(VEHICLE_TYPE) ? ((String)inMap.get(VEHICLE_TYPE)) : null);
      Object statusObj = (inMap.containsKey(STATUS) ? inMap.get(STATUS) : null);
      // A missing or null status becomes 0 here, whereas the no-argument Builder leaves it null.
      _status = (statusObj != null ?  Integer.parseInt(statusObj.toString()) : 0);
      _cheId  = (inMap.containsKey(CHE_ID) ? ((String)inMap.get(CHE_ID)) : null);

      /** container 1 data **/
      _container1Id             = (inMap.containsKey(CONTAINER1_ID) ? ((String)inMap.get(CONTAINER1_ID)) : null);
      _container1ISO            = (inMap.containsKey(CONTAINER1_ISO) ? ((String)inMap.get(CONTAINER1_ISO)) : null);
      _container1truckPos       = (inMap.containsKey(CONTAINER1_TRK_POS) ? ((String)inMap.get(CONTAINER1_TRK_POS)) : null);
      Object cntr1LengthCmObj   = (inMap.containsKey(CONTAINER1_LENGTH_CM) ? inMap.get(CONTAINER1_LENGTH_CM) : null);
      // For each slot, an absent length defaults to 1219 and an absent height to 259, while an
      // absent weight becomes 0. For example, a row with only CONTAINER1_ID set still reports
      // length 1219, height 259 and weight 0 for container 1.
      _container1LengthCm       = (cntr1LengthCmObj != null ?  Integer.parseInt(cntr1LengthCmObj.toString()) : 1219);
      Object cntr1HeighthCmObj  = (inMap.containsKey(CONTAINER1_HEIGHT_CM) ? inMap.get(CONTAINER1_HEIGHT_CM) : null);
      _container1HeightCm       = (cntr1HeighthCmObj != null ?  Integer.parseInt(cntr1HeighthCmObj.toString()) : 259);
      _container1DoorDirection  = (inMap.containsKey(CONTAINER1_DOOR_DIRECTION) ? ((String)inMap.get(CONTAINER1_DOOR_DIRECTION)) : null);
      Object cntr1WeightKgObj   = (inMap.containsKey(CONTAINER1_WEIGHT_KG) ? inMap.get(CONTAINER1_WEIGHT_KG) : null);
      _container1WeightKg       = (cntr1WeightKgObj != null ?  Integer.parseInt(cntr1WeightKgObj.toString()) : 0);

      /** container 2 data **/
      _container2Id             = (inMap.containsKey(CONTAINER2_ID) ? ((String)inMap.get(CONTAINER2_ID)) : null);
      _container2ISO            = (inMap.containsKey(CONTAINER2_ISO) ? ((String)inMap.get(CONTAINER2_ISO)) : null);
      _container2truckPos       = (inMap.containsKey(CONTAINER2_TRK_POS) ? ((String)inMap.get(CONTAINER2_TRK_POS)) : null);
      Object cntr2LengthCmObj   = (inMap.containsKey(CONTAINER2_LENGTH_CM) ? inMap.get(CONTAINER2_LENGTH_CM) : null);
      // Slots 2 to 4 repeat slot 1's defaults, so an empty slot with a null id still carries
      // length 1219 and height 259.
      _container2LengthCm       = (cntr2LengthCmObj != null ?  Integer.parseInt(cntr2LengthCmObj.toString()) : 1219);
      Object cntr2HeighthCmObj  = (inMap.containsKey(CONTAINER2_HEIGHT_CM) ? inMap.get(CONTAINER2_HEIGHT_CM) : null);
      _container2HeightCm       = (cntr2HeighthCmObj != null ?  Integer.parseInt(cntr2HeighthCmObj.toString()) : 259);
      _container2DoorDirection  = (inMap.containsKey(CONTAINER2_DOOR_DIRECTION) ? ((String)inMap.get(CONTAINER2_DOOR_DIRECTION)) : null);
      Object cntr2WeightKgObj   = (inMap.containsKey(CONTAINER2_WEIGHT_KG) ? inMap.get(CONTAINER2_WEIGHT_KG) : null);
      _container2WeightKg       = (cntr2WeightKgObj != null ?  Integer.parseInt(cntr2WeightKgObj.toString()) : 0);

      /** container 3 data **/
      _container3Id             = (inMap.containsKey(CONTAINER3_ID) ? ((String)inMap.get(CONTAINER3_ID)) : null);
      _container3ISO            = (inMap.containsKey(CONTAINER3_ISO) ? ((String)inMap.get(CONTAINER3_ISO)) : null);
      _container3truckPos       = (inMap.containsKey(CONTAINER3_TRK_POS) ? ((String)inMap.get(CONTAINER3_TRK_POS)) : null);
      Object cntr3LengthCmObj   = (inMap.containsKey(CONTAINER3_LENGTH_CM) ? inMap.get(CONTAINER3_LENGTH_CM) : null);
      _container3LengthCm       = (cntr3LengthCmObj != null ? Integer.parseInt(cntr3LengthCmObj.toString()) : 1219);
      Object cntr3HeighthCmObj  = (inMap.containsKey(CONTAINER3_HEIGHT_CM) ? inMap.get(CONTAINER3_HEIGHT_CM) : null);
      _container3HeightCm       = (cntr3HeighthCmObj != null ? Integer.parseInt(cntr3HeighthCmObj.toString()) : 259);
      _container3DoorDirection  = (inMap.containsKey(CONTAINER3_DOOR_DIRECTION) ? ((String)inMap.get(CONTAINER3_DOOR_DIRECTION)) : null);
      Object cntr3WeightKgObj   = (inMap.containsKey(CONTAINER3_WEIGHT_KG) ? inMap.get(CONTAINER3_WEIGHT_KG) : null);
      _container3WeightKg       = (cntr3WeightKgObj != null ? Integer.parseInt(cntr3WeightKgObj.toString()) : 0);

      /** container 4 data **/
      _container4Id             = (inMap.containsKey(CONTAINER4_ID) ? ((String)inMap.get(CONTAINER4_ID)) : null);
      _container4ISO            = (inMap.containsKey(CONTAINER4_ISO) ? ((String)inMap.get(CONTAINER4_ISO)) : null);
      _container4truckPos       = (inMap.containsKey(CONTAINER4_TRK_POS) ? ((String)inMap.get(CONTAINER4_TRK_POS)) : null);
      Object cntr4LengthCmObj   = (inMap.containsKey(CONTAINER4_LENGTH_CM) ? inMap.get(CONTAINER4_LENGTH_CM) : null);
      _container4LengthCm       = (cntr4LengthCmObj != null ? Integer.parseInt(cntr4LengthCmObj.toString()) : 1219);
      Object cntr4HeighthCmObj  = (inMap.containsKey(CONTAINER4_HEIGHT_CM) ? inMap.get(CONTAINER4_HEIGHT_CM) : null);
      _container4HeightCm       = (cntr4HeighthCmObj != null ? Integer.parseInt(cntr4HeighthCmObj.toString()) : 259);
      _container4DoorDirection = (inMap.containsKey(CONTAINER4_DOOR_DIRECTION) ? ((String)inMap.get(CONTAINER4_DOOR_DIRECTION)) : null);
      Object cntr4WeightKgObj   = (inMap.containsKey(CONTAINER4_WEIGHT_KG) ? inMap.get(CONTAINER4_WEIGHT_KG) : null);
      _container4WeightKg       = (cntr4WeightKgObj != null ? Integer.parseInt(cntr4WeightKgObj.toString()) : 0);

      /** Chassis1 data **/
      _chassisId                = (inMap.containsKey(CHASSIS1_ID) ? ((String)inMap.get(CHASSIS1_ID)) : null);
      Object chassis1LengthObj  = (inMap.containsKey(CHASSIS1_LENGTH_CM) ? inMap.get(CHASSIS1_LENGTH_CM) : null );
      // Chassis length and height default to 0, unlike the container dimensions.
      _chassisLengthCm          = (chassis1LengthObj != null ? Integer.parseInt(chassis1LengthObj.toString()) : 0);
      Object chassis1HeightObj  = (inMap.containsKey(CHASSIS1_HEIGHT_CM) ? inMap.get(CHASSIS1_HEIGHT_CM) : null);
      _chassisHeightCm          = (chassis1HeightObj != null ? Integer.parseInt(chassis1HeightObj.toString()) : 0);

      // Seeds the chassis id list with the row's chassis id whenever the key holds a non-null
      // value. An empty string is therefore added here, whereas addChassisId skips blank ids.
      if(_chassisId != null)
        _chassisIds.add(_chassisId);

      /**  TrkChassis data **/
      Object trkChassis1Teu = (inMap.containsKey(TRK_CHASSIS_1_TEU) ? inMap.get(TRK_CHASSIS_1_TEU) : null);
      _trkChassisTEU = (trkChassis1Teu != null ? Integer.parseInt(trkChassis1Teu.toString()) : 0);
      Object trkChassis1Crane = (inMap.containsKey(TRK_CHASSIS_1_CRANE) ? inMap.get(TRK_CHASSIS_1_CRANE) : null);
      // Crane flags must be stored as Boolean objects, since a String such as "true" would throw
      // ClassCastException. An absent flag reads as false.
      _trkChassisCrane = (trkChassis1Crane != null ? (Boolean)trkChassis1Crane : false);
      Object trkChassis2Teu = (inMap.containsKey(TRK_CHASSIS_2_TEU) ? inMap.get(TRK_CHASSIS_2_TEU) : null);
      _trkChassis2TEU = (trkChassis2Teu != null ? Integer.parseInt(trkChassis2Teu.toString()) : 0);
      Object trkChassis2Crane = (inMap.containsKey(TRK_CHASSIS_2_CRANE) ? inMap.get(TRK_CHASSIS_2_CRANE) : null );
      _trkChassis2Crane = (trkChassis2Crane != null ? (Boolean)trkChassis2Crane : false);
      Object trkChassisLengthOACm = (inMap.containsKey(TRK_CHASSIS_LENGTH_OA_CM) ? inMap.get(TRK_CHASSIS_LENGTH_OA_CM) : null);
      // The overall truck chassis length defaults to 0 when absent, like the TEU counts above.
      _trkChassisLengthOACm = (trkChassisLengthOACm != null ? Integer.parseInt(trkChassisLengthOACm.toString()) : 0);

      /** Gate transaction data **/
      Object trkGateTrans1GeyObj = (inMap.containsKey(TRK_GATE_TRANS_1_GKEY) ? inMap.get(TRK_GATE_TRANS_1_GKEY) : null );
      // The transaction key is parsed from its string form, so Long, Integer and numeric String
      // entries all work. An absent key gives null rather than 0.
      _tranGkey                  = (trkGateTrans1GeyObj != null ? Long.valueOf(Long.parseLong(trkGateTrans1GeyObj.toString())) : null);
      _containerIdx              = (inMap.containsKey(CONTAINER_IDX) ? (String)inMap.get(CONTAINER_IDX) : null);

      //** Audit data **
      Timestamp sCreated = (Timestamp) inMap.get(CREATED);
      // The CREATED value must be a Timestamp or the cast throws ClassCastException. Without it
      // the Builder keeps the time it was constructed; with it, a copy is stored so the caller's
      // object is not shared.
      if (sCreated != null) {
        _created = new Timestamp(sCreated.getTime());
      }

      Timestamp sUpdated = (Timestamp) inMap.get(UPDATED);
      // A missing UPDATED entry is stamped with the current time, while a present one is copied.
      _updated = (sUpdated != null ? new Timestamp(sUpdated.getTime()) : new Timestamp(System.currentTimeMillis()));
    }

    /**
     * Creates a TPS from a work instruction, or from a container when no work instruction is given.
     */
    public Builder(@Nullable WorkInstruction inWorkInstruction,
                   @Nullable final Container inContainer,
                   @NotNull String inLocSlot,
                   @NotNull AscTransferPointStatusEnum inStatusEnum,
                   @NotNull IEcn4Context inContext) {

      // All model lookups run inside a read action. The anonymous class writes the enclosing
      // Builder's fields directly, and nothing is returned through the ActionResult.
      AbstractAction<Void> action =
                 new AbstractReadAction<Void>(inContext) {
                   @Override
                   protected void run(ActionResult<Void> inResult) throws Throwable {
                     // When a work instruction is given, inContainer is used only for the basic
                     // length and bare chassis data, and only on the
                     // OccupiedByBareChassisOrCassette status. Everything else comes from the
                     // expanded work instruction list.
                     if (inWorkInstruction != null) {
                       List<WorkInstruction> workInstructions =
                                  AscUtil.getWorkInstructions(inWorkInstruction,
                                                              false,
                                                              inContext);
                       // The expanded list must hold at least one entry, because get(0) on an
                       // empty list throws IndexOutOfBoundsException. Its first entry drives
                       // direction, truck data and the carrier lookup.
                       WorkInstruction workInstruction = workInstructions.get(0);

                       Container container = workInstruction.getContainer();
                       // Direction is derived from the first work instruction's container
                       // position; its second element is what the leaving check below tests.
                       TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> direction =
                                  AscUtil.determineDirection(container.getPosition(), inContext);

                       AscUtil.TransferPointDirection transferPointDirection =  direction.getSecond();

                       if ( LOGGER.isDebugEnabled() )
                         LOGGER.debug(String.format( "[TPS] Container is %s @ %s->%s"
                             , direction.getSecond().name()
                             , direction.getThird(), direction.getFirst()));

                       TripleValue<AscVehicleType, String, String> truckAttributes =
                                  AscUtil.getTruckAttrs(workInstruction, null, null, inContext);

                       AscVehicleType vehicleType = truckAttributes.getFirst();

                       DoubleValue<WorkAssignment, CheKind> doubleValue =
                                  AscUtil.getCarrierCheWA(workInstruction, inContext);
                       // The carrier counts as ASC only if a work assignment exists, it has a CHE
                       // and that CHE's kind is ASC. Any missing link along this chain yields
                       // false.
                       WorkAssignment carrierCheWA         = (doubleValue != null) ? doubleValue.getFirst() : null;
                       Che            carrierChe           = (carrierCheWA != null) ? carrierCheWA.getChe() : null;
                       boolean        isASC                = (carrierChe != null) && CheKind.ASC.equals(carrierChe.getCheKindEnum());
                       // leavingTP covers both the landside and the waterside leaving directions;
                       // entering and intra changes give false.
                       boolean        leavingTP            = EnumSet.of(AscUtil.TransferPointDirection.LEAVING_LANDSIDE_TRANSFER_POINT,
                                                                        AscUtil.TransferPointDirection.LEAVING_WATERSIDE_TRANSFER_POINT).contains(transferPointDirection);

                       // When isLiftedByAsc is true, updateTPByWorkInstruction still sets
                       // position, vehicle type and CHE id, but leaves every container slot at its
                       // defaults.
                       boolean isLiftedByAsc = (isASC && leavingTP);

                       // On this path the caller's status is used unchanged. It is stored as the
                       // enum's ordinal, so reordering AscTransferPointStatusEnum changes the
                       // values written and read back.
                       _status = inStatusEnum.ordinal();

                       if ( LOGGER.isDebugEnabled() )
                         LOGGER.debug(String.format( "[TPS] Status %s ", AscTransferPointStatusEnum.valueOf(_status)));

                       if ( AscTransferPointStatusEnum.OccupiedByBareChassisOrCassette.equals(inStatusEnum) ) {
                         // Basic length comes from inContainer when it is given, otherwise from
                         // the first work instruction's container. It decides how inLocSlot is
                         // resolved into a position.
                         EquipBasicLengthEnum basicLength =
                             (inContainer != null) ? AscUtil.determineBasicLength(inContainer.getNominalLength(inContext)) :
                                 AscUtil.determineBasicLength(container.getNominalLength(inContext));
                         _cheId = truckAttributes.getSecond();
                         // vehicleType must be non-null here. With assertions disabled, a null
                         // value fails with NullPointerException at getName().
                         assert vehicleType != null;
                         _vehicleType = vehicleType.getName();
                         updatePosition(inLocSlot, basicLength, inContext);
                         // Chassis data is filled only when inContainer is chassis-like; on this
                         // status no container slot is filled.
                         if ( inContainer != null &&  inContainer.isChassisLike() ) {
                           updateBareChassis(inContainer);
                         }
                       } else {
                         // Any other status fills position, vehicle type, CHE id and the container
                         // slots from the whole expanded list, placed at inLocSlot.
                         updateTPByWorkInstruction(workInstructions, inLocSlot, isLiftedByAsc, inContext);
                       }
                     } else if ( inContainer != null ) {
                       // Without a work instruction, the container alone decides the position and
                       // slot 1. When both arguments are null, the read action does nothing and
                       // the Builder keeps its defaults.
                       TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> direction =
                                  AscUtil.determineDirection(inContainer.getPosition(), inContext);

                       if ( LOGGER.isDebugEnabled() )
                         LOGGER.debug(String.format( "[TPS] Container is %s @ %s->%s"
                             , direction.getSecond().name()
                             , direction.getThird(), direction.getFirst()));

                       updateTPByContainer(inContainer, inStatusEnum, inLocSlot, direction, inContext);
                     }
                   }
                 };
      // The result is checked right after execute. If run fails partway, some Builder fields may
      // already be set before the failure reaches the caller.
      ActionResult<Void> result = action.execute();
      result.throwExceptionIfExists();
    }

    /**
     * Creates a TPS from the work instructions, or the container, found at a container position.
     */
    public Builder(@NotNull final ContainerPosition inContainerPosition,
                   @Nullable final AscTransferPointStatusEnum inStatusEnum,
                   @NotNull final TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> inDirection,
                   @NotNull final IEcn4Context inContext) {

      // Here the direction comes from the caller and the status may be null. A null status is
      // derived from vehicle type, direction, laden state, ASC carriage and move kind.
      AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
        @Override
        protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
          // Yields the container found at the position together with its expanded work instruction
          // list; the list is empty when the position has no work instruction.
          DoubleNotNullableValue<Container,List<WorkInstruction>> result =
              getWorkInstructionList(inContainerPosition, inContext);

          List<WorkInstruction> workInstructions = result.getSecond();

          if ( ! workInstructions.isEmpty() ) {
            WorkInstruction workInstruction = workInstructions.get(0);

            // The caller's direction is used as given; it is not recomputed from a container
            // position as in the work-instruction constructor.
            AscUtil.TransferPointDirection transferPointDirection =  inDirection.getSecond();

            TripleValue<AscVehicleType, String, String> truckAttributes =
                       AscUtil.getTruckAttrs(workInstruction, null, null, inContext);
            AscVehicleType vehicleType = truckAttributes.getFirst();

            DoubleValue<WorkAssignment, CheKind> doubleValue =
                       AscUtil.getCarrierCheWA(workInstruction, inContext);
            WorkAssignment carrierCheWA        = (doubleValue != null) ? doubleValue.getFirst() : null;
            Che            carrierChe          = (carrierCheWA != null) ? carrierCheWA.getChe() : null;
            boolean        isASC               = (carrierChe != null) && (CheKind.ASC.equals(carrierChe.getCheKindEnum()));

            // Reports whether the container is on the vehicle right now, judged by move kind and
            // move stage.
            boolean        containerOnChe      = isContainerOnChe(workInstruction);
            boolean        enteringTP          = EnumSet.of(AscUtil.TransferPointDirection.ENTERING_LANDSIDE_TRANSFER_POINT,
                                                            AscUtil.TransferPointDirection.ENTERING_WATERSIDE_TRANSFER_POINT).contains(transferPointDirection);
            boolean        intraTP             = EnumSet.of(AscUtil.TransferPointDirection.INTRA_LANDSIDE_TRANSFER_POINT_CHANGE,
                                                            AscUtil.TransferPointDirection.INTRA_WATERSIDE_TRANSFER_POINT_CHANGE).contains(transferPointDirection);
            boolean        leavingTP           = EnumSet.of(AscUtil.TransferPointDirection.LEAVING_LANDSIDE_TRANSFER_POINT,
                                                            AscUtil.TransferPointDirection.LEAVING_WATERSIDE_TRANSFER_POINT).contains(transferPointDirection);

            // isLaden needs an entering or intra-point direction and the container on the CHE, so
            // a leaving direction is never laden. For example, entering with a RECV still before
            // CARRY_UNDERWAY gives isLaden true, and determineTransferPointStatus then gets false
            // as its third argument.
            boolean        isLaden             = (enteringTP || intraTP) && containerOnChe;
            boolean        isLiftedByAsc       =  isASC && leavingTP;

            // tpData's first element is the slot used for the position and its third is the
            // derived status. It is computed even when the caller supplies a status, because the
            // slot is always needed.
            TripleNotNullableValue<String, AscUtil.TransferPointDirection, AscTransferPointStatusEnum> tpData =
                       AscUtil.determineTransferPointStatus(vehicleType,
                                                            inDirection,
                                                            !isLaden);
            // The order of status steps matters. The derived status is set first, then
            // determineUTRStatus may switch it to UnOccupied, and determineOTRStatus runs last, so
            // for RECV or DLVR work its OTR status is what remains.
            if ( inStatusEnum == null ) {
              _status = tpData.getThird().ordinal();
              determineUTRStatus(vehicleType, isASC, leavingTP);
              determineOTRStatus(workInstruction, inContext);
            } else {
              // A caller-supplied status skips both adjustments.
              _status = inStatusEnum.ordinal();
            }

            if ( LOGGER.isDebugEnabled() )
              LOGGER.debug(String.format( "[TPS] Status %s ", AscTransferPointStatusEnum.valueOf(_status)));

            // The slot comes from tpData, so the row is placed where determineTransferPointStatus
            // resolved it.
            updateTPByWorkInstruction(workInstructions,
                                      tpData.getFirst(),
                                      isLiftedByAsc,
                                      inContext);
          } else {
            // With no work instruction at the position, the resolved container fills slot 1. A
            // null slot is passed, so updateTPByContainer takes the slot from its own status
            // lookup.
            Container container = result.getFirst();
            updateTPByContainer(container, inStatusEnum, null, inDirection, inContext);
          }
        }
      };
      ActionResult<Void> result = action.execute();
      result.throwExceptionIfExists();
    }

    /**
     * Walks the expanded work instructions in order, mapping indexes 0 to 3 onto container slots 1
     * to 4. Only index 0 sets position, vehicle type, CHE id and the transaction key, so the first
     * entry's container length decides how the slot is resolved. Entries beyond the fourth are
     * ignored, and when inIsLiftedByAsc is true every container slot keeps its defaults.
     */
    private void updateTPByWorkInstruction(List<WorkInstruction> inWorkInstructions,
                                           String inLocSlot,
                                           boolean inIsLiftedByAsc,
                                           IEcn4Context inContext) throws Ecn4Exception {
      if ( LOGGER.isDebugEnabled() )
        LOGGER.debug(String.format( "[TPS] LiftedByAsc %s @ %s"
                                  , inIsLiftedByAsc, inLocSlot));

      // Truck attributes are looked up for each work instruction, but only the first entry's
      // vehicle type and CHE id are stored.
      for (Integer index=0; index<inWorkInstructions.size(); index++) {
        WorkInstruction workInstruction = inWorkInstructions.get(index);

        TripleValue<AscVehicleType, String, String> truckAttrs =
                   AscUtil.getTruckAttrs(workInstruction, null, null, inContext);

        AscVehicleType vehicleType = truckAttrs.getFirst();
        String         trkLicOrCheId = truckAttrs.getSecond();

        // The gate-recorded position on truck is used when it is not blank; a null, empty or
        // whitespace-only value falls back to the third truck attribute.
        String gatePositionOnTruck = workInstruction.getGatePositionOnTruck();
        String containerPositionOnTruck =
            StringUtils.isNotBlank(gatePositionOnTruck) ? gatePositionOnTruck : truckAttrs.getThird();

        Container container = workInstruction.getContainer();

        switch (index) {
          case 0: {
            EquipBasicLengthEnum basicLengthEnum = AscUtil.determineBasicLength(container.getNominalLength(inContext));
            updatePosition(inLocSlot, basicLengthEnum, inContext);
            // A null vehicle type leaves _vehicleType at its current value instead of clearing it.
            if (vehicleType != null) {
              _vehicleType = vehicleType.getName();
            }
            _cheId = trkLicOrCheId;
            if ( ! inIsLiftedByAsc ) {
              // Only slot 1 receives the work instruction's transaction key; updateContainer1
              // turns a key of 0 into null.
              updateContainer1(container, workInstruction.getTranGkey(), containerPositionOnTruck, inContext);
            }
            break;
          }

          case 1:
            if ( ! inIsLiftedByAsc ) {
              updateContainer2(container, containerPositionOnTruck, inContext);
            }
            break;

          case 2:
            if ( ! inIsLiftedByAsc ) {
              updateContainer3(container, containerPositionOnTruck, inContext);
            }
            break;

          case 3:
            if ( ! inIsLiftedByAsc ) {
              updateContainer4(container, containerPositionOnTruck, inContext);
            }
            break;

          // Indexes 4 and above have no slot and are skipped.
          default:
            break;
        }
      }
    }

    /**
     * Fills the row from a container alone. Vehicle type is UTR when the unit is chassis-like or
     * has a non-blank married chassis, and null otherwise. That choice and chassisLike feed
     * determineTransferPointStatus, and an explicit slot or status overrides the derived one. Slot
     * 1 is filled last, with no transaction key.
     */
    private void updateTPByContainer(final Container inContainer,
                                     final AscTransferPointStatusEnum inStatusEnum,
                                     final String inLocSlot,
                                     final TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> inDirection,
                                     @NotNull final IEcn4Context inContext) throws Ecn4Exception {
      boolean chassisLike = inContainer.isChassisLike();
      AscVehicleType vehicleType;
      if ( ! chassisLike ) {
        String marriedChassis = inContainer.getChassis();
        vehicleType =  StringUtils.isBlank(marriedChassis) ? null : AscVehicleType.UTR;
      } else {
        vehicleType = AscVehicleType.UTR;
      }
      // chassisLike goes in the argument position where the container-position constructor passes
      // !isLaden.
      TripleNotNullableValue<String, AscUtil.TransferPointDirection, AscTransferPointStatusEnum> tpData =
          AscUtil.determineTransferPointStatus(vehicleType, inDirection,
              chassisLike);

      EquipBasicLengthEnum basicLengthEnum = AscUtil.determineBasicLength(inContainer.getNominalLength(inContext));
      // When inLocSlot is null, as it is from the container-position constructor, the derived slot
      // is used both for the position and for the bay-type check below.
      String locSlot = (inLocSlot != null) ? inLocSlot : tpData.getFirst();
      updatePosition(locSlot, basicLengthEnum, inContext);

      if (vehicleType != null) {
        _vehicleType = vehicleType.getName();
      }
      // An explicit status wins; otherwise the derived one is stored as its ordinal.
      _status = (inStatusEnum == null) ? tpData.getThird().ordinal() :  inStatusEnum.ordinal();

      if ( LOGGER.isDebugEnabled() )
        LOGGER.debug(String.format( "[TPS] Status %s ", AscTransferPointStatusEnum.valueOf(_status)));

      // The slot is resolved a second time with BASIC20, only to read its bay type, independent of
      // the container's real length.
      IAscPosition ascPosition = AscPosition.create(locSlot, EquipBasicLengthEnum.BASIC20, inContext);
      AscBayType ascBayType = AscBayType.fromXmlRdtString(ascPosition.getBayType());

      String containerPositionOnTruck;

      // A position on truck is computed only for a UTR at a landside bay. Every other case stores
      // null, which replaces the "0" default.
      if ( AscVehicleType.UTR.equals(vehicleType) ) {
        containerPositionOnTruck = (AscBayType.LANDSIDE.equals(ascBayType))  ?
            AscUtil.getPositionOnTruckByContainerLength(inContainer, false, null, inContext) : null;
      } else {
        containerPositionOnTruck = null;
      }

      // Slot 1 gets no transaction key, so for a non-chassis unit _tranGkey ends up null.
      updateContainer1(inContainer, null, containerPositionOnTruck, inContext);
    }

    /**
     * Sets UnOccupied only when the vehicle is UTR, the direction is leaving and the carrier is
     * not ASC; otherwise the status is left unchanged. For example, UTR, leaving, non-ASC gives
     * UnOccupied, while the same case with an ASC carrier keeps the derived status.
     */
    private void determineUTRStatus(@Nullable AscVehicleType inVehicleType,
                                    boolean                  inASC,
                                    boolean                  inLeavingTP) {
      if ( AscVehicleType.UTR.equals(inVehicleType) &&
           inLeavingTP &&
           (!inASC) )
        _status = AscTransferPointStatusEnum.UnOccupied.ordinal();
    }

    /**
     * For RECV or DLVR work, replaces the status with the OTR status, passing true while the
     * module's last container is not yet processed and false once it is. Other move kinds keep the
     * current status.
     */
    private void determineOTRStatus(@NotNull WorkInstruction inWorkInstruction,
                                    @NotNull IEcn4Context  inContext) {
      // This is computed before the move-kind check, so the AscUtil lookup runs for every move
      // kind, although only RECV and DLVR use its result.
      boolean isLastContainerProcessed = AscUtil.isLastContainerProcessedForModule(inWorkInstruction, inContext);
      // Only a receival or delivery (a road truck move) takes the external-truck status.
      if ( WorkInstructionMoveKind.RECV.equals(inWorkInstruction.getMoveKindEnum() ) ||
           WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum()) ) {
        AscTransferPointStatusEnum statusEnum =
                AscUtil.getTransferPointStatusByVehicleType(AscVehicleType.OTR, !isLastContainerProcessed);
        _status = statusEnum.ordinal();
      }
    }

    /**
     * Resolves the container and work instruction at a position, then expands that instruction
     * into its list. The resolved pair must be non-null. With no work instruction, the list is the
     * immutable empty list, which the caller reads as container-only.
     */
    @NotNull
    private DoubleNotNullableValue<Container,List<WorkInstruction>> getWorkInstructionList(
        @NotNull ContainerPosition inContainerPosition,
        @NotNull IEcn4Context inContext) throws Ecn4Exception {
      DoubleValue<Container, WorkInstruction> result =
          AscUtil.resolveWorkInstructionFromPosition(inContainerPosition, inContext);

      assert result != null;
      WorkInstruction workInstruction = result.getSecond();

      if ( workInstruction == null ) {
        return new DoubleNotNullableValue<>(result.getFirst(), Collections.<WorkInstruction>emptyList());
      }

      List<WorkInstruction> workInstructions =
          AscUtil.getWorkInstructions(workInstruction, false, inContext);
      return new DoubleNotNullableValue<>(result.getFirst(), workInstructions);
    }

    /**
     * Decides whether the container sits on the vehicle now. A RECV is on board until its stage
     * reaches CARRY_UNDERWAY, and a DLVR from CARRY_UNDERWAY on; an unknown stage gives false for
     * both. Other move kinds count as on board when both an ITV work assignment and a carrying ITV
     * exist, and otherwise only when the container has a non-blank married chassis. The work
     * execution must be non-null, since every branch dereferences it.
     */
    private boolean isContainerOnChe(@NotNull WorkInstruction inWorkInstruction) {
      WorkExecution workExecution = inWorkInstruction.getWorkExecution();
      WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();

      if (  WorkInstructionMoveKind.RECV.equals(moveKindEnum) ) {
        WorkExecutionMoveStage moveStageEnum = workExecution.getMoveStageEnum();
        // For example, a RECV at a stage before CARRY_UNDERWAY returns true, while at
        // CARRY_UNDERWAY or later it returns false.
        return (moveStageEnum != null) && moveStageEnum.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY);
      } else if (  WorkInstructionMoveKind.DLVR.equals(moveKindEnum) ) {
        WorkExecutionMoveStage moveStageEnum = workExecution.getMoveStageEnum();
        return (moveStageEnum != null) && moveStageEnum.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY);
      } else {

        WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();

        if ( itvWorkAssignment == null ) {
          Container container    = inWorkInstruction.getContainer();
          // A null container counts as having no married chassis, because the empty fallback is
          // blank.
          String   marriedChassis = (container != null) ? container.getChassis() : "";
          return StringUtils.isNotBlank(marriedChassis);
        }

        Che      carryingITV     = WorkInstructionHandler.getCarryingITV(inWorkInstruction);
        if ( carryingITV == null ) {
          Container container = inWorkInstruction.getContainer();
          String marriedChassis = (container != null) ? container.getChassis() : "";
          return StringUtils.isNotBlank(marriedChassis);
        }

        // With both an ITV work assignment and a carrying ITV present, the result is true without
        // looking at the chassis.
        return true;
      }
    }

    /**
     * Resolves the slot for the given basic length and overwrites all five position parts,
     * including the "0" tier default. AscPosition's row goes to _bay and its column to _cell.
     */
    private void updatePosition(@NotNull String inLocSlot,
                                @NotNull EquipBasicLengthEnum inBasicLengthEnum,
                                @NotNull IEcn4Context inContext) {
      IAscPosition ascPosition = AscPosition.create(inLocSlot, inBasicLengthEnum, inContext);
      _block   = ascPosition.getStackBlock();
      _bayType = ascPosition.getBayType();
      _bay     = ascPosition.getRow();
      _cell    = ascPosition.getCol();
      _tier    = ascPosition.getTier();
    }

    /**
     * Uses the container's married chassis; only when that is null or empty is the chassis looked
     * up from the container's current slot. If the container has no slot, the married value is
     * returned unchanged, whether null or empty.
     */
    @Nullable
    private String determineChassisId(@NotNull Container inContainer,
                                      @NotNull IEcn4Context inContext) {

      String   chassisId = inContainer.getChassis();

      if(StringUtils.isEmpty(chassisId)) {

        String cntrPos = inContainer.getLocSlot();

        if(cntrPos != null) {
          chassisId = ChassisOperations.getChassisIdFromPosition(cntrPos, inContext);
        }
      }
      return chassisId;
    }

    /**
     * For a chassis-like unit, its own equipment id becomes the chassis id. The id is always
     * assigned but is added to the list only when it is not blank.
     */
    private void updateBareChassis(@NotNull Container inContainer) {
      _chassisId = inContainer.getEquipmentId();
      if ( StringUtils.isNotBlank(_chassisId) ) {
        _chassisIds.add(_chassisId);
      }
    }

    /**
     * Fills slot 1 from a container and resolves its chassis; a chassis-like unit goes to
     * updateBareChassis instead, leaving slot 1 and the transaction key untouched. The chassis id
     * list gains the resolved id on each call, with no duplicate check.
     */
    private void updateContainer1(@NotNull Container inContainer,
                                  @Nullable Long inTranGkey,
                                  @Nullable String inContainerTrkPos,
                                  @NotNull IEcn4Context inContext) throws Ecn4Exception {

      if ( ! inContainer.isChassisLike() ) {
        _container1Id = inContainer.getEquipmentId();
        _container1ISO =inContainer.getEquipmentType();

        // Nominal length and height are mapped through AscUtil into the centimetre values stored
        // in the row.
        _container1LengthCm = AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext));
        _container1HeightCm = AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext));

        // Door direction is derived from the container's position, with null as the second
        // argument; the result replaces the "NA" default.
        _container1DoorDirection = AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext);
        // The weight's string form must parse as an int, otherwise Integer.valueOf throws
        // NumberFormatException.
        _container1WeightKg = Integer.valueOf(inContainer.getWeight().toString());
        _container1truckPos = inContainerTrkPos;

        _chassisId = determineChassisId(inContainer, inContext);

        if(StringUtils.isNotBlank(_chassisId)) {
          assert _chassisId != null;
          _chassisIds.add(_chassisId);
        }

        // A zero transaction key counts as no key
        _tranGkey                  = ((inTranGkey != null) && ( ! inTranGkey.equals(Long.valueOf(0)) )) ? inTranGkey : null;
      } else {
        updateBareChassis(inContainer);
      }

      if ( LOGGER.isDebugEnabled() )
        LOGGER.debug(String.format( "chassisId %s, TransGkey %d", _chassisId, _tranGkey));
    }

    /**
     * Fills slot 2 the same way as slot 1, but without chassis or transaction key handling. A
     * chassis-like unit leaves the slot untouched.
     */
    private void updateContainer2(@NotNull Container inContainer,
                                  @Nullable String inContainerTrkPos,
                                  @NotNull IEcn4Context inContext) throws Ecn4Exception {

      if (  ! inContainer.isChassisLike() ) {
        _container2Id = inContainer.getEquipmentId();
        _container2ISO =inContainer.getEquipmentType();

        _container2LengthCm = AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext));
        _container2HeightCm = AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext));

        _container2DoorDirection = AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext);
        _container2WeightKg = Integer.valueOf(inContainer.getWeight().toString());
        _container2truckPos = inContainerTrkPos;
      }
    }

    /**
     * Fills slot 3 by the same rules as slot 2.
     */
    private void updateContainer3(@NotNull Container inContainer,
                                  @Nullable String inContainerTrkPos,
                                  @NotNull IEcn4Context inContext) throws Ecn4Exception {
      if (  ! inContainer.isChassisLike() ) {
        _container3Id = inContainer.getEquipmentId();
        _container3ISO = inContainer.getEquipmentType();
        _container3LengthCm = AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext));
        _container3HeightCm = AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext));
        _container3DoorDirection = AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext);
        _container3WeightKg = Integer.valueOf(inContainer.getWeight().toString());
        _container3truckPos = inContainerTrkPos;
      }
    }

    /**
     * Fills slot 4 by the same rules as slot 2.
     */
    private void updateContainer4(@NotNull Container inContainer,
                                  @Nullable String inContainerTrkPos,
                                  @NotNull IEcn4Context inContext) throws Ecn4Exception {
      if ( ! inContainer.isChassisLike() ) {
        _container4Id = inContainer.getEquipmentId();
        _container4ISO = inContainer.getEquipmentType();
        _container4LengthCm = AscUtil.determineAscContainerLength(inContainer.getNominalLength(inContext));
        _container4HeightCm = AscUtil.determineAscContainerHeight(inContainer.getNominalHeight(inContext));
        _container4DoorDirection = AscUtil.determineDoorDirection(inContainer.getPosition(), null, inContext);
        _container4WeightKg = Integer.valueOf(inContainer.getWeight().toString());
        _container4truckPos = inContainerTrkPos;
      }
    }

    /**
     * The chaining setters store values as given, with no checks, and each returns this.
     */
    public Builder setBlock(final String inBlock) {
      this._block = inBlock;
      return this;
    }

    public Builder setBayType(final String inBayType) {
      this._bayType = inBayType;
      return this;
    }

    public Builder setBay(final String inBay) {
      this._bay = inBay;
      return this;
    }

    public Builder setCell(final String inCell) {
      this._cell = inCell;
      return this;
    }

    public Builder setTier(final String inTier) {
      this._tier = inTier;
      return this;
    }

    public Builder setVehicleType(final String inVehicleType) {
      this._vehicleType = inVehicleType;
      return this;
    }

    /**
     * Expects the ordinal of an AscTransferPointStatusEnum, matching what the model-driven
     * constructors store. Null is accepted and is passed through to getStatus.
     */
    public Builder setStatus(final Integer inStatus) {
      this._status = inStatus;
      return this;
    }

    /**
     * Stores a clone so the caller's Timestamp is not shared; a null argument throws
     * NullPointerException.
     */
    public Builder setCreated(Timestamp inCreated) {
      this._created = (Timestamp) inCreated.clone();
      return this;
    }

    /**
     * Copies only the millisecond value; a null argument throws NullPointerException.
     */
    public Builder setUpdated(Timestamp inUpdated) {
      this._updated = new Timestamp(inUpdated.getTime());
      return this;
    }

    public Builder setCheId(@Nullable final String inCheId) {
      this._cheId = inCheId;
      return this;
    }

    public Builder setContainer1Id(final String inContainer1Id) {
      this._container1Id = inContainer1Id;
      return this;
    }

    public Builder setContainer1ISO(final String inContainer1ISO) {
      this._container1ISO = inContainer1ISO;
      return this;
    }

    public Builder setContainer1truckPos(@Nullable final String inContainer1truckPos) {
      this._container1truckPos = inContainer1truckPos;
      return this;
    }

    public Builder setContainer1LengthCm(final Integer inContainer1LengthCm) {
      this._container1LengthCm = inContainer1LengthCm;
      return this;
    }

    public Builder setContainer1HeightCm(final Integer inContainer1HeightCm) {
      this._container1HeightCm = inContainer1HeightCm;
      return this;
    }

    public Builder setContainer1DoorDirection(@Nullable final String inContainer1DoorDirection) {
      this._container1DoorDirection = inContainer1DoorDirection;
      return this;
    }

    public Builder setContainer1WeightKg(final Integer inContainer1WeightKg) {
      this._container1WeightKg = inContainer1WeightKg;
      return this;
    }

    public Builder setContainer2Id(final String inContainer2Id) {
      this._container2Id = inContainer2Id;
      return this;
    }

    public Builder setContainer2ISO(final String inContainer2ISO) {
      this._container2ISO = inContainer2ISO;
      return this;
    }

    public Builder setContainer2truckPos(@Nullable final String inContainer2truckPos) {
      this._container2truckPos = inContainer2truckPos;
      return this;
    }

    public Builder setContainer2LengthCm(final Integer inContainer2LengthCm) {
      this._container2LengthCm = inContainer2LengthCm;
      return this;
    }

    public Builder setContainer2HeightCm(final Integer inContainer2HeightCm) {
      this._container2HeightCm = inContainer2HeightCm;
      return this;
    }

    public Builder setContainer2DoorDirection(@Nullable final String inContainer2DoorDirection) {
      this._container2DoorDirection = inContainer2DoorDirection;
      return this;
    }

    public Builder setContainer2WeightKg(final Integer inContainer2WeightKg) {
      this._container2WeightKg = inContainer2WeightKg;
      return this;
    }

    /**
     * The slot 3 and slot 4 setters and setContainerIdx return void, so a setter chain must end
     * before any of them.
     */
    public void setContainer3Id(final String inContainer3Id) {
      this._container3Id = inContainer3Id;
    }

    public void setContainer3ISO(final String inContainer3ISO) {
      this._container3ISO = inContainer3ISO;
    }

    public void setContainer3truckPos(@Nullable final String inContainer3truckPos) {
      this._container3truckPos = inContainer3truckPos;
    }

    public void setContainer3LengthCm(final Integer inContainer3LengthCm) {
      this._container3LengthCm = inContainer3LengthCm;
    }

    public void setContainer3HeightCm(final Integer inContainer3HeightCm) {
      this._container3HeightCm = inContainer3HeightCm;
    }

    public void setContainer3DoorDirection(@Nullable final String inContainer3DoorDirection) {
      this._container3DoorDirection = inContainer3DoorDirection;
    }

    public void setContainer3WeightKg(final Integer inContainer3WeightKg) {
      this._container3WeightKg = inContainer3WeightKg;
    }

    public void setContainer4Id(final String inContainer4Id) {
      this._container4Id = inContainer4Id;
    }

    public void setContainer4ISO(final String inContainer4ISO) {
      this._container4ISO = inContainer4ISO;
    }

    public void setContainer4truckPos(@Nullable final String inContainer4truckPos) {
      this._container4truckPos = inContainer4truckPos;
    }

    public void setContainer4LengthCm(final Integer inContainer4LengthCm) {
      this._container4LengthCm = inContainer4LengthCm;
    }

    public void setContainer4HeightCm(final Integer inContainer4HeightCm) {
      this._container4HeightCm = inContainer4HeightCm;
    }

    public void setContainer4DoorDirection(@Nullable final String inContainer4DoorDirection) {
      this._container4DoorDirection = inContainer4DoorDirection;
    }

    public void setContainer4WeightKg(final Integer inContainer4WeightKg) {
      this._container4WeightKg = inContainer4WeightKg;
    }

    /**
     * Changes only _chassisId; the chassis id list is left as it is.
     */
    public Builder setChassisId(final String inChassisId) {
      this._chassisId = inChassisId;
      return this;
    }

    public Builder setChassisLengthCm(final Integer inChassisLengthCm) {
      this._chassisLengthCm = inChassisLengthCm;
      return this;
    }

    public Builder setChassisHeightCm(final Integer inChassisHeightCm) {
      this._chassisHeightCm = inChassisHeightCm;
      return this;
    }

    public Builder setTrkChassisTEU(final Integer inTrkChassisTEU) {
      this._trkChassisTEU = inTrkChassisTEU;
      return this;
    }

    public Builder setTrkChassisCrane(final boolean inTrkChassisCrane) {
      this._trkChassisCrane = inTrkChassisCrane;
      return this;
    }

    public Builder setTrkChassis2TEU(final Integer inTrkChassis2TEU) {
      this._trkChassis2TEU = inTrkChassis2TEU;
      return this;
    }

    public Builder setTrkChassis2Crane(final boolean inTrkChassis2Crane) {
      this._trkChassis2Crane = inTrkChassis2Crane;
      return this;
    }

    public Builder setTrkChassisLengthOACm(final Integer inTrkChassisLengthOACm) {
      this._trkChassisLengthOACm = inTrkChassisLengthOACm;
      return this;
    }

    public Builder setTranGkey(@Nullable final Long inTranGkey) {
      this._tranGkey = inTranGkey;
      return this;
    }

    public void setContainerIdx(final String inContainerIdx) {
      this._containerIdx = inContainerIdx;
    }

    /**
     * Blank ids are ignored and duplicates are kept. Unlike setChassisId, this does not change
     * _chassisId.
     */
    public void addChassisId(@NotNull final String inChassisId) {
      if ( StringUtils.isNotBlank(inChassisId) ) {
        _chassisIds.add(inChassisId);
      }
    }

    /**
     * Can be called more than once; each call reads the Builder's current values.
     */
    public AscTransferPointStatus build() {
      return new  AscTransferPointStatus(this);
    }

    /**
     * Mutable state, filled by one constructor and any setters, then read by the outer class's
     * private constructor.
     */
    private String _block;
    private String _bayType;
    private String _bay;
    private String _cell;
    /**
     * Tier, truck positions and door directions start at "0" or "NA", so an unfilled slot carries
     * those values into the row. The Map constructor replaces them with null when their keys are
     * missing.
     */
    private String _tier = "0";
    private String _vehicleType;
    /**
     * Stays null until a constructor or setStatus fills it; the Map constructor defaults it to 0
     * instead.
     */
    private Integer _status;
    /**
     * Both audit times start at the moment the Builder is created, and the model-driven
     * constructors leave them unchanged.
     */
    private Timestamp _created = new Timestamp(System.currentTimeMillis());
    private Timestamp _updated = new Timestamp(System.currentTimeMillis());

    private String _cheId;

    private String   _container1Id;
    private String   _container1ISO;
    private Integer  _container1LengthCm;
    private Integer  _container1HeightCm;
    private String   _container1truckPos ="0";
    private String   _container1DoorDirection ="NA";
    private Integer  _container1WeightKg;

    private String _container2Id;
    private String _container2ISO;
    private String _container2truckPos ="0";
    private Integer _container2LengthCm;
    private Integer _container2HeightCm;
    private String  _container2DoorDirection ="NA";
    private Integer _container2WeightKg;

    private String  _container3Id;
    private String  _container3ISO;
    private String  _container3truckPos ="0";
    private Integer _container3LengthCm;
    private Integer _container3HeightCm;
    private String  _container3DoorDirection ="NA";
    private Integer _container3WeightKg;

    private String   _container4Id;
    private String   _container4ISO;
    private String   _container4truckPos ="0";
    private Integer  _container4LengthCm;
    private Integer  _container4HeightCm;
    private String   _container4DoorDirection ="NA";
    private Integer  _container4WeightKg;

    private String  _chassisId;
    private Integer _chassisLengthCm;
    private Integer _chassisHeightCm;

    private Integer _trkChassisTEU;
    private boolean _trkChassisCrane;
    private Integer _trkChassis2TEU;
    private boolean _trkChassis2Crane;
    private Integer _trkChassisLengthOACm;

    private Long    _tranGkey;


    /**
     * Collects the chassis ids met while filling the row, in order, with duplicates possible. The
     * field is final, so its reference never changes.
     */
    private final List<String> _chassisIds = new ArrayList<>();
    private String _containerIdx;
  }

  /**
   * Mirrors the Builder's fields; each is final and assigned once, in the private constructor.
   */
  private final String _block;
  private final String _bayType;
  private final String _bay;
  private final String _cell;
  private final String _tier;
  private final String _vehicleType;
  private final Integer _status;
  private final Timestamp _created;
  private final Timestamp _updated;
  private final String _cheId;
  private final String   _container1Id;
  private final String   _container1ISO;
  private final String  _container1truckPos;
  private final Integer _container1LengthCm;
  private final Integer _container1HeightCm;
  private final String  _container1DoorDirection;
  private final Integer _container1WeightKg;
  private final String _container2Id;
  private final String _container2ISO;
  private final String _container2truckPos;
  private final Integer _container2LengthCm;
  private final Integer _container2HeightCm;
  private final String  _container2DoorDirection;
  private final Integer _container2WeightKg;
  private final String  _container3Id;
  private final String  _container3ISO;
  private final String  _container3truckPos;
  private final Integer _container3LengthCm;
  private final Integer _container3HeightCm;
  private final String  _container3DoorDirection;
  private final Integer _container3WeightKg;

  private final String   _container4Id;
  private final String   _container4ISO;
  private final String  _container4truckPos;
  private final Integer  _container4LengthCm;
  private final Integer  _container4HeightCm;
  private final String   _container4DoorDirection;
  private final Integer _container4WeightKg;
  private final String   _chassisId;
  private final Integer  _chassisLengthCm;
  private final Integer  _chassisHeightCm;
  private final Integer _trkChassisTEU;
  private final boolean _trkChassisCrane;
  private final Integer _trkChassis2TEU;
  private final boolean _trkChassis2Crane;
  private final Integer _trkChassisLengthOACm;
  private final Long    _tranGkey;

  /**
   * Holds the same list object as the Builder's _chassisIds; getChassisIds exposes it only as a
   * read-only view.
   */
  private final List<String> _chassisIds;
  private final String _containerIdx;

  /**
   * The public keys name the entries the Map constructor reads. CREATED, UPDATED, the chassis
   * dimensions, the truck chassis fields and the gate transaction key are read through private
   * keys only.
   */
  public static final String BLOCK                      = "BLOCK";
  public static final String BAY_TYPE                   = "BAY_TYPE";
  public static final String BAY                        = "BAY";
  public static final String CELL                       = "CELL";
  public static final String TIER                       = "TIER";
  public static final String VEHICLE_TYPE               = "VEHICLE_TYPE";
  public static final String STATUS                     = "STATUS";
  /**
   * Values under CREATED and UPDATED must be java.sql.Timestamp objects, because the Map
   * constructor casts them.
   */
  private static final String CREATED                   = "CREATED";
  private static final String UPDATED                   = "UPDATED";
  public static final String CHE_ID                     = "CHE_ID";
  public static final String CONTAINER1_ID              = "CONTAINER1_ID";
  public static final String CONTAINER1_ISO             = "CONTAINER1_ISO";
  public static final String CONTAINER1_TRK_POS         = "CONTAINER1_TRK_POS";
  public static final String CONTAINER1_LENGTH_CM       = "CONTAINER1_LENGTH_CM";
  public static final String CONTAINER1_HEIGHT_CM       = "CONTAINER1_HEIGHT_CM";
  public static final String CONTAINER1_DOOR_DIRECTION  = "CONTAINER1_DOOR_DIRECTION";
  public static final String CONTAINER1_WEIGHT_KG       = "CONTAINER1_WEIGHT_KG";
  public static final String CONTAINER2_ID              = "CONTAINER2_ID";
  public static final String CONTAINER2_ISO             = "CONTAINER2_ISO";
  public static final String CONTAINER2_TRK_POS         = "CONTAINER2_TRK_POS";
  public static final String CONTAINER2_LENGTH_CM       = "CONTAINER2_LENGTH_CM";
  public static final String CONTAINER2_HEIGHT_CM       = "CONTAINER2_HEIGHT_CM";
  public static final String CONTAINER2_DOOR_DIRECTION  = "CONTAINER2_DOOR_DIRECTION";
  public static final String CONTAINER2_WEIGHT_KG       = "CONTAINER2_WEIGHT_KG";
  public static final String CONTAINER3_ID              = "CONTAINER3_ID";
  public static final String CONTAINER3_ISO             = "CONTAINER3_ISO";
  public static final String CONTAINER3_TRK_POS         = "CONTAINER3_TRK_POS";
  public static final String CONTAINER3_LENGTH_CM       = "CONTAINER3_LENGTH_CM";
  public static final String CONTAINER3_HEIGHT_CM       = "CONTAINER3_HEIGHT_CM";
  public static final String CONTAINER3_DOOR_DIRECTION  = "CONTAINER3_DOOR_DIRECTION";
  public static final String CONTAINER3_WEIGHT_KG       = "CONTAINER3_WEIGHT_KG";
  public static final String CONTAINER4_ID              ="CONTAINER4_ID";
  public static final String CONTAINER4_ISO             = "CONTAINER4_ISO";
  public static final String CONTAINER4_TRK_POS         ="CONTAINER4_TRK_POS";
  public static final String CONTAINER4_LENGTH_CM       ="CONTAINER4_LENGTH_CM";
  public static final String CONTAINER4_HEIGHT_CM       = "CONTAINER4_HEIGHT_CM";
  public static final String CONTAINER4_DOOR_DIRECTION  ="CONTAINER4_DOOR_DIRECTION";
  public static final String CONTAINER4_WEIGHT_KG       = "CONTAINER4_WEIGHT_KG";
  public static final String CHASSIS1_ID                = "CHASSIS1_ID";
  private static final String CHASSIS1_LENGTH_CM        = "CHASSIS1_LENGTH_CM";
  private static final String CHASSIS1_HEIGHT_CM        = "CHASSIS1_HEIGHT_CM";
  private static final String TRK_CHASSIS_1_TEU         = "TRK_CHASSIS_1_TEU";
  private static final String TRK_CHASSIS_1_CRANE       = "TRK_CHASSIS_1_CRANE";
  private static final String TRK_CHASSIS_2_TEU         = "TRK_CHASSIS_2_TEU";
  private static final String TRK_CHASSIS_2_CRANE       = "TRK_CHASSIS_2_CRANE";
  private static final String TRK_CHASSIS_LENGTH_OA_CM  = "TRK_CHASSIS_LENGTH_OA_CM";
  public static final String CONTAINER_IDX              = "CONTAINER_IDX";
  private static final String TRK_GATE_TRANS_1_GKEY     = "TRK_GATE_TRANS_1_GKEY";
  /**
   * Every debug call in the Builder first checks isDebugEnabled, so the log strings are formatted
   * only when debug output is on.
   */
  private static final Logger LOGGER = Logger.getLogger(AscTransferPointStatus.class);
}
