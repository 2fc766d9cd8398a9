/*
 * Represents one transport order as an immutable, serializable value: a container, its origin and
 * destination slots, the vehicle and truck position at each end, a status, a move purpose and
 * timestamps. Instances come only from the nested Builder. The Builder can be filled in three
 * ways: from a map keyed by the column-name constants, from a work assignment and its work
 * instruction read through the context, or field by field with chained setters. The private
 * constructor copies the builder's fields and makes fresh date and timestamp objects, so later
 * changes to the builder or to caller-held timestamps do not reach a built order. Getters hand out
 * new date objects, and two of them join block, bay, cell and tier into one position text.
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
import com.talbero.ecn4.esb.dbintf.api.ITransportOrder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.util.TripleValue;

import java.io.Serializable;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every field except the acknowledgement time is final and is set once by the private constructor
 * from a Builder. The values are plain strings, ints and JDBC time types, so the serialized form
 * carries them as they are.
 */
public class AscTransportOrder implements ITransportOrder, Serializable {
  private final String _toGkey;
  private final String _cqGkey;
  private final String _toStatus;
  private final String _cheId;
  private final String _containerId;
  /**
   * Stored as a java.sql.Date built from the builder's Timestamp milliseconds, so any nanoseconds
   * beyond the millisecond are not kept.
   */
  private final Date _pta;
  private final int _containerLengthCm;
  private final int _containerHeightCm;
  private final String _containerISO;
  private final String _containerDoorDirection;
  private final String _origBlock;
  private final String _origBayType;
  private final String _origBay;
  private final String _origCell;
  private final String _origTier;
  private final int _origFloorHeightCm;
  private final String _origVehicleType;
  private final String _origPosTruck;
  private final String _destBlock;
  private final String _destBayType;
  private final String _destBay;
  private final String _destCell;
  private final String _destTier;
  private final int _destFloorHeightCm;
  private final String _destVehicleType;
  private final String _destPosTruck;
  private final String _movePurpose;
  private final Timestamp _created;
  private final Timestamp _updated;
  /**
   * Stays null when the builder had no acknowledgement. It is assigned only in the constructor,
   * even though it is not final.
   */
  private Timestamp _ack;
  /**
   * Map keys read by the Builder's map constructor. Each key is tested with containsKey before its
   * value is taken, except the three time keys, which are read with get directly.
   */
  private static final String TO_GKEY = "TO_GKEY";
  private static final String CQ_GKEY = "CQ_GKEY";
  private static final String TO_STATUS = "TO_STATUS";
  private static final String CHE_ID = "CHE_ID";
  private static final String CONTAINER_ID = "CONTAINER_ID";
  private static final String PTA = "PTA";
  private static final String CONTAINER_LENGTH_CM = "CONTAINER_LENGTH_CM";
  private static final String CONTAINER_HEIGHT_CM = "CONTAINER_HEIGHT_CM";
  private static final String CONTAINER_ISO = "CONTAINER_ISO";
  private static final String CONTAINER_DOOR_DIRECTION = "CONTAINER_DOOR_DIRECTION";
  private static final String ORIG_BLOCK = "ORIG_BLOCK";
  private static final String ORIG_BAY_TYPE = "ORIG_BAY_TYPE";
  private static final String ORIG_BAY = "ORIG_BAY";
  private static final String ORIG_CELL = "ORIG_CELL";
  private static final String ORIG_TIER = "ORIG_TIER";
  private static final String ORIG_FLOOR_HEIGHT_CM = "ORIG_FLOOR_HEIGHT_CM";
  private static final String ORIG_VEHICLE_TYPE = "ORIG_VEHICLE_TYPE";
  private static final String ORIG_POS_TRUCK = "ORIG_POS_TRUCK";
  private static final String DEST_BLOCK = "DEST_BLOCK";
  private static final String DEST_BAY_TYPE = "DEST_BAY_TYPE";
  private static final String DEST_BAY = "DEST_BAY";
  private static final String DEST_CELL = "DEST_CELL";
  private static final String DEST_TIER = "DEST_TIER";
  private static final String DEST_FLOOR_HEIGHT_CM = "DEST_FLOOR_HEIGHT_CM";
  private static final String DEST_VEHICLE_TYPE = "DEST_VEHICLE_TYPE";
  private static final String DEST_POS_TRUCK = "DEST_POS_TRUCK";
  /**
   * The MOVE_TYPE key supplies the move purpose; no field of that name exists.
   */
  private static final String MOVE_TYPE = "MOVE_TYPE";
  private static final String CHASSIS_ID = "CHASSIS_ID";
  /**
   * Truck chassis keys for the map constructor: two TEU counts and two crane flags, one pair for
   * each chassis, plus an overall length in centimetres.
   */
  private static final String TRK_CHASSIS_1_TEU= "TRK_CHASSIS_1_TEU";
  private static final String TRK_CHASSIS_1_CRANE= "TRK_CHASSIS_1_CRANE";
  private static final String TRK_CHASSIS_2_TEU= "TRK_CHASSIS_2_TEU";
  private static final String TRK_CHASSIS_2_CRANE= "TRK_CHASSIS_2_CRANE";
  private static final String TRK_CHASSIS_LENGTH_OA_CM= "TRK_CHASSIS_LENGTH_OA_CM";

  private static final String CREATED = "CREATED";
  private static final String UPDATED = "UPDATED";
  private static final String ACK = "ACK";

  @Override
  public String getTOGkey() {
    return _toGkey;
  }

  @Override
  public String getCQGkey() {
    return _cqGkey;
  }

  @Override
  public String getToStatus() {
    return _toStatus;
  }

  @Override
  public String getCheId() {
    return _cheId;
  }

  @Override
  public String getContainerId() {
    return _containerId;
  }

  /**
   * Returns a clone, so a caller that changes the returned date cannot change this order. The cast
   * is needed because clone is declared to return Object.
   */
  @Override
  public Date getPTA() {
    //noinspection RedundantCast
    return (Date) _pta.clone();
  }

  @Override
  public int getContainerLengthCm() {
    return _containerLengthCm;
  }

  @Override
  public int getContainerHeightCm() {
    return _containerHeightCm;
  }

  @Override
  public String getContainerISO() {
    return _containerISO;
  }

  @Override
  public String getContainerDoorDirection() { return _containerDoorDirection; }
  
  @Override
  public String getOrigBlock() {
    return _origBlock;
  }

  @Override
  public String getOrigBayType() {
    return _origBayType;
  }

  @Override
  public String getOrigBay() {
    return _origBay;
  }

  @Override
  public String getOrigCell() {
    return _origCell;
  }

  @Override
  public String getOrigTier() {
    return _origTier;
  }

  @Override
  public int getOrigFloorHeightCm() {
    return _origFloorHeightCm;
  }

  @Override
  public String getOrigVehicleType() {
    return _origVehicleType;
  }

  @Override
  public String getOrigPosTruck() {
    return _origPosTruck;
  }

  @Override
  public String getDestBlock() {
    return _destBlock;
  }

  @Override
  public String getDestBayType() {
    return _destBayType;
  }

  @Override
  public String getDestBay() {
    return _destBay;
  }

  @Override
  public String getDestCell() {
    return _destCell;
  }

  @Override
  public String getDestTier() {
    return _destTier;
  }

  @Override
  public int getDestFloorHeightCm() {
    return _destFloorHeightCm;
  }

  @Override
  public String getDestVehicleType() {
    return _destVehicleType;
  }

  @Override
  public String getDestPosTruck() {
    return _destPosTruck;
  }

  @Override
  public String getMovePurpose() {
    return _movePurpose;
  }

  /**
   * Builds a new java.sql.Date from the stored timestamp's milliseconds. Callers get a copy and
   * lose the sub-millisecond nanoseconds.
   */
  @Override
  public Date getCreated() {
    return new Date(_created.getTime());
  }

  @Override
  public Date getUpdated() {
    return new Date(_updated.getTime());
  }

  /**
   * Null when the order was never acknowledged; otherwise a fresh copy.
   */
  @Override
  public Timestamp getAck() {
    return (_ack == null) ? null : new Timestamp(_ack.getTime());
  }

  /**
   * Joins block, bay and cell directly and puts a dot before the tier. For example, block "A1",
   * bay "05", cell "03" and tier "2" give "A10503.2". A null part is printed as the text "null" by
   * String.format.
   */
  @Override
  public String getOrigPos() {
    return String.format("%s%s%s.%s", _origBlock, _origBay, _origCell, _origTier);
  }

  /**
   * Same layout as the origin position, built from the destination parts.
   */
  @Override
  public String getDestPos() {
    return String.format("%s%s%s.%s", _destBlock, _destBay, _destCell, _destTier);
  }

  /**
   * Reached only through Builder.build(). The builder's pta, created and updated values must be
   * non-null, because getTime() is called on each. The Builder's initial values and its copying
   * setters keep them non-null.
   */
  private AscTransportOrder(@NotNull final AscTransportOrder.Builder inBuilder) {
    _toGkey = inBuilder._toGkey;
    _cqGkey = inBuilder._cqGkey;
    _toStatus = inBuilder._toStatus;
    _cheId = inBuilder._cheId;
    _containerId = inBuilder._containerId;
    _pta = new Date(inBuilder._pta.getTime());
    _containerLengthCm = inBuilder._containerLengthCm;
    _containerHeightCm = inBuilder._containerHeightCm;
    _containerISO = inBuilder._containerISO;
    _containerDoorDirection = inBuilder._containerDoorDirection;
    _origBlock = inBuilder._origBlock;
    _origBayType = inBuilder._origBayType;
    _origBay = inBuilder._origBay;
    _origCell = inBuilder._origCell;
    _origTier = inBuilder._origTier;
    _origFloorHeightCm = inBuilder._origFloorHeightCm;
    _origVehicleType = inBuilder._origVehicleType;
    _origPosTruck = inBuilder._origPosTruck;
    _destBlock = inBuilder._destBlock;
    _destBayType = inBuilder._destBayType;
    _destBay = inBuilder._destBay;
    _destCell = inBuilder._destCell;
    _destTier = inBuilder._destTier;
    _destFloorHeightCm = inBuilder._destFloorHeightCm;
    _destVehicleType = inBuilder._destVehicleType;
    _destPosTruck = inBuilder._destPosTruck;
    _movePurpose = inBuilder._movePurpose;
    _created = new Timestamp(inBuilder._created.getTime());
    _updated = new Timestamp(inBuilder._updated.getTime());
    // The acknowledgement is copied only when present, so an unacknowledged builder yields a null
    // _ack.
    Timestamp ack = inBuilder._ack;
    if (ack != null) {
      _ack = new Timestamp(ack.getTime());
    }
  }

  /**
   * Collects order values before building. The no-argument and map constructors start from the
   * defaults below. The two work-assignment constructors overwrite the times and most other
   * fields. Setters return the builder so calls can be chained, and build() can be called more
   * than once, each call copying the current values.
   */
  public static class Builder {
    private String _toGkey;
    private String _cqGkey;
    /**
     * Remains "ENTERED" unless the map, setToStatus, or a work assignment whose status maps to a
     * non-null text replaces it.
     */
    private String _toStatus = "ENTERED";
    private String _cheId;
    private String _containerId;
    /**
     * pta, created and updated each default to the time the builder was created, so build() always
     * has non-null values to copy.
     */
    private Timestamp _pta = new Timestamp(System.currentTimeMillis());
    private int _containerLengthCm;
    private int _containerHeightCm;
    private String _containerISO;
    private String _containerDoorDirection;
    private String _origBlock;
    private String _origBayType;
    private String _origBay;
    private String _origCell;
    private String _origTier;
    private int _origFloorHeightCm;
    private String _origVehicleType;
    private String _origPosTruck;
    private String _destBlock;
    private String _destBayType;
    private String _destBay;
    private String _destCell;
    private String _destTier;
    private int _destFloorHeightCm;
    private String _destVehicleType;
    private String _destPosTruck;
    private Timestamp _created = new Timestamp(System.currentTimeMillis());
    private Timestamp _updated = new Timestamp(System.currentTimeMillis());
    private Timestamp _ack;
    private String _movePurpose;
    private String _chassisId;
    private int _chassisLengthCm;
    private int _chassisHeightCm;
    private int _trkChassisTEU;
    private boolean _trkChassisCrane;
    private int _trkChassis2TEU;
    private boolean _trkChassis2Crane;
    private int _trkChassisLengthOACm;
    /**
     * Filled inside updateWorkInstructionAttributes and read right after in the same call to
     * derive the origin and destination fields. They are null before that method runs.
     */
    private IAscPosition _fromPosition;
    private IAscPosition _toPosition;
    private Long _tranGkey;

    private final List<String> _chassisIds = new ArrayList<String>();

    public Builder() {
    }

    /**
     * Reads only the keys named by the constants. A key that is missing, or present with a null
     * value, leaves a default or null. Numeric entries go through toString and Integer.parseInt,
     * so Integer, Long or numeric text are accepted, while text that is not a plain integer throws
     * NumberFormatException. String entries are cast, so a value of another type throws
     * ClassCastException.
     */
    public Builder(@NotNull final Map<String, Object> inMap) {
      if (inMap.containsKey(TO_GKEY)) {
        _toGkey = (String) inMap.get(TO_GKEY);
      }
      if (inMap.containsKey(CQ_GKEY)) {
        // Uses String.valueOf rather than a cast, so a numeric key such as 42L becomes "42". A key
        // mapped to null becomes the text "null".
        _cqGkey = String.valueOf(inMap.get(CQ_GKEY));
      }
      if (inMap.containsKey(TO_STATUS)) {
        _toStatus = (String) inMap.get(TO_STATUS);
      }
      // A key that is present but mapped to null also yields null here, the same as an absent key.
      _cheId = (inMap.containsKey(CHE_ID)) ? (String) inMap.get(CHE_ID) : null;
      _containerId = (inMap.containsKey(CONTAINER_ID)) ? (String) inMap.get(CONTAINER_ID) : null;

      // Must be a java.sql.Timestamp when present. A null or missing value keeps the builder's
      // construction time, and a present value is copied rather than shared.
      java.sql.Timestamp sPTA = (Timestamp) inMap.get(PTA);
      if (sPTA != null) {
        _pta = new Timestamp(sPTA.getTime());
      }

      Object cntrLengthCmObj = (inMap.containsKey(CONTAINER_LENGTH_CM)) ? inMap.get(CONTAINER_LENGTH_CM) : null;
      // Falls back to 1219 when the key is missing or null. For example, a Long 610 in the map
      // gives "610" and then 610.
      _containerLengthCm = cntrLengthCmObj != null ? Integer.parseInt(cntrLengthCmObj.toString()) : 1219;

      Object cntrHeighthCmObj = (inMap.containsKey(CONTAINER_HEIGHT_CM)) ? inMap.get(CONTAINER_HEIGHT_CM) : null;
      // Falls back to 259 when the key is missing or null.
      _containerHeightCm = cntrHeighthCmObj != null ? Integer.parseInt(cntrHeighthCmObj.toString()) : 259;

      _containerISO = (inMap.containsKey(CONTAINER_ISO)) ? (String) inMap.get(CONTAINER_ISO) : null;
      // The "NA" default applies only when the key is absent; a key mapped to null gives null.
      _containerDoorDirection = (inMap.containsKey(CONTAINER_DOOR_DIRECTION)) ?
                                                                               (String) inMap.get(CONTAINER_DOOR_DIRECTION) : "NA";
      _origBlock = (inMap.containsKey(ORIG_BLOCK)) ? (String) inMap.get(ORIG_BLOCK) : null;
      _origBayType = (inMap.containsKey(ORIG_BAY_TYPE)) ? (String) inMap.get(ORIG_BAY_TYPE) : null;
      _origBay = (inMap.containsKey(ORIG_BAY)) ? (String) inMap.get(ORIG_BAY) : null;
      _origCell = (inMap.containsKey(ORIG_CELL)) ? (String) inMap.get(ORIG_CELL) : null;
      _origTier = (inMap.containsKey(ORIG_TIER)) ? (String) inMap.get(ORIG_TIER) : null;

      // Missing or null floor heights become 0.
      Object origFloorHeightCmObj = (inMap.containsKey(ORIG_FLOOR_HEIGHT_CM)) ? inMap.get(ORIG_FLOOR_HEIGHT_CM) : null;
      _origFloorHeightCm = origFloorHeightCmObj != null ? Integer.parseInt(origFloorHeightCmObj.toString()) : 0;

      // The "NONE" and "0" defaults apply only to absent keys. A present key with a null value
      // stores null, unlike the numeric fields, which treat null like absence.
      _origVehicleType = (inMap.containsKey(ORIG_VEHICLE_TYPE)) ? (String) inMap.get(ORIG_VEHICLE_TYPE) : "NONE";
      _origPosTruck = (inMap.containsKey(ORIG_POS_TRUCK)) ? (String) inMap.get(ORIG_POS_TRUCK) : "0";
      _destBlock = (inMap.containsKey(DEST_BLOCK)) ? (String) inMap.get(DEST_BLOCK) : null;
      _destBayType = (inMap.containsKey(DEST_BAY_TYPE)) ? (String) inMap.get(DEST_BAY_TYPE) : null;
      _destBay = (inMap.containsKey(DEST_BAY)) ? (String) inMap.get(DEST_BAY) : null;
      _destCell = (inMap.containsKey(DEST_CELL)) ? (String) inMap.get(DEST_CELL) : null;
      _destTier = (inMap.containsKey(DEST_TIER)) ? (String) inMap.get(DEST_TIER) : null;

      Object destFloorHeightCmObj = (inMap.containsKey(DEST_FLOOR_HEIGHT_CM)) ? inMap.get(DEST_FLOOR_HEIGHT_CM) : null;
      _destFloorHeightCm = destFloorHeightCmObj != null ? Integer.parseInt(destFloorHeightCmObj.toString()) : 0;

      _destVehicleType = (inMap.containsKey(DEST_VEHICLE_TYPE)) ? (String) inMap.get(DEST_VEHICLE_TYPE) : "NONE";
      _destPosTruck = (inMap.containsKey(DEST_POS_TRUCK)) ? (String) inMap.get(DEST_POS_TRUCK) : "0";
      _movePurpose = (inMap.containsKey(MOVE_TYPE)) ? (String) inMap.get(MOVE_TYPE) : null;

      // These chassis keys are declared at the end of the outer class. Missing values become 0.
      Object chassis1LengthObj = (inMap.containsKey(AscTransportOrder.CHASSIS1_LENGTH_CM)) ? inMap.get(
          AscTransportOrder.CHASSIS1_LENGTH_CM) : null;
      _chassisLengthCm = chassis1LengthObj != null ? Integer.parseInt(chassis1LengthObj.toString()) : 0;

      Object chassis1HeightObj = (inMap.containsKey(AscTransportOrder.CHASSIS1_HEIGHT_CM)) ? inMap.get(
          AscTransportOrder.CHASSIS1_HEIGHT_CM) : null;
      _chassisHeightCm = chassis1HeightObj != null ? Integer.parseInt(chassis1HeightObj.toString()) : 0;

      _chassisId = (inMap.containsKey(CHASSIS_ID)) ? (String) inMap.get(CHASSIS_ID) : null;
      // A chassis id from the map is also added to the builder's chassis-id list.
      if (_chassisId != null) {
        _chassisIds.add(_chassisId);
      }

      Object trkChassis1Teu = (inMap.containsKey(TRK_CHASSIS_1_TEU)) ? inMap.get(TRK_CHASSIS_1_TEU) : null;
      _trkChassisTEU = trkChassis1Teu != null  ? Integer.parseInt(trkChassis1Teu.toString()) : 0;

      Object trkChassis1Crane = (inMap.containsKey(TRK_CHASSIS_1_CRANE)) ? inMap.get(TRK_CHASSIS_1_CRANE) : null;
      // Must be a Boolean when present, because it is cast and then unboxed; a missing or null
      // entry gives false.
      _trkChassisCrane = trkChassis1Crane != null  ? (Boolean)trkChassis1Crane : Boolean.FALSE;

      Object trkChassis2Teu = (inMap.containsKey(TRK_CHASSIS_2_TEU)) ? inMap.get(TRK_CHASSIS_2_TEU) : null;
      _trkChassis2TEU = trkChassis2Teu != null  ? Integer.parseInt(trkChassis2Teu.toString()) : 0;

      Object trkChassis2Crane = (inMap.containsKey(TRK_CHASSIS_2_CRANE)) ? inMap.get(TRK_CHASSIS_2_CRANE) : null;
      _trkChassis2Crane = trkChassis2Crane != null  ? (Boolean)trkChassis2Crane : Boolean.FALSE;

      Object trkChassisLengthOACm = (inMap.containsKey(TRK_CHASSIS_LENGTH_OA_CM)) ? inMap.get(TRK_CHASSIS_LENGTH_OA_CM) : null;
      _trkChassisLengthOACm = trkChassisLengthOACm != null  ? Integer.parseInt(trkChassisLengthOACm.toString()) : 0;

      // Same rule as the time of arrival: copied when present, otherwise the construction time
      // stays.
      java.sql.Timestamp sCreated = (Timestamp) inMap.get(CREATED);
      if (sCreated != null) {
        _created = new Timestamp(sCreated.getTime());
      }

      // A missing updated value keeps the builder's construction time. A missing acknowledgement
      // stays null.
      java.sql.Timestamp sUpdated = (Timestamp) inMap.get(UPDATED);
      if (sUpdated != null) {
        _updated = new Timestamp(sUpdated.getTime());
      }
      java.sql.Timestamp sAck = (Timestamp) inMap.get(ACK);
      if (sAck != null) {
        _ack = new Timestamp(sAck.getTime());
      }
    }

    /**
     * Applies the assignment first, which sets identifiers, status and the three times. It then
     * applies the instruction, which sets the container, positions and vehicle details. The
     * assignment may be null, in which case only the completed status and the times come from the
     * first step.
     */
    public Builder(WorkAssignment inWorkAssignment,
                   @NotNull WorkInstruction inWorkInstruction,
                   @NotNull IEcn4Context inContext) throws Ecn4Exception {
      updateWorkAssignmentAttributes(inWorkAssignment);
      updateWorkInstructionAttributes(inWorkInstruction, inContext);
    }

    /**
     * Looks up the assignment's earliest work instruction inside a read action. A replica is taken
     * so that it can be used after the action ends. The builder is then filled the same way as by
     * the three-argument constructor.
     */
    public Builder(@NotNull final WorkAssignment inWorkAssignment, @NotNull IEcn4Context inContext) throws Ecn4Exception {
      //noinspection ConstantConditions
      AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
        @Override
        protected void run(ActionResult<WorkInstruction> inResult) throws Ecn4Exception {
          WorkInstruction workInstruction = inWorkAssignment.getEarliestWorkInstruction(inContext);
          if (workInstruction == null) {
            // A missing instruction fails the action. throwExceptionIfExists below rethrows that
            // failure, so the builder never continues without an instruction.
            throw new Ecn4Exception(String.format("Missing Work Instruction from >%s<", inWorkAssignment.toLogString()));
          }
          inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
        }
      };

      ActionResult<WorkInstruction> actionResult = action.execute();
      // Rethrows any failure raised inside run. Without this call, a failed lookup would leave a
      // null result value.
      actionResult.throwExceptionIfExists();
      WorkInstruction workInstruction = actionResult.getResultValue();
      updateWorkAssignmentAttributes(inWorkAssignment);
      assert workInstruction != null;
      updateWorkInstructionAttributes(workInstruction, inContext);
    }

    /**
     * Sets fields from the assignment: its identifier becomes the order key, its CHE's full name
     * the CHE id, its status the order status, and its move purpose's RDT text the move purpose.
     * An assignment without a CHE throws Ecn4Exception.
     */
    private void updateWorkAssignmentAttributes(@Nullable WorkAssignment inWorkAssignment) throws Ecn4Exception {
      if (inWorkAssignment != null) {
        _toGkey = inWorkAssignment.getIdentifier();
        // Clears any CQ key, since an assignment-based order has none from this source.
        _cqGkey = null;

        Che che = inWorkAssignment.getChe();
        if (che == null) {
          throw new Ecn4Exception(String.format("Missing Che from >%s<", inWorkAssignment.toLogString()));
        }
        _cheId = che.getFullName();

        WorkAssignmentStatus statusEnum = inWorkAssignment.getStatusEnum();
        if (statusEnum != null) {
          // The status is replaced only when AscUtil maps it to a non-null text; otherwise the
          // current value, initially "ENTERED", stays.
          String toStatus = AscUtil.getToStatus(statusEnum);
          if (toStatus != null) {
            _toStatus = toStatus;
          }
        }

        CheMovePurpose cheMovePurpose = inWorkAssignment.getCheMovePurposeEnum();
        _movePurpose = (cheMovePurpose != null) ? cheMovePurpose.getXmlRdtString() : null;
      }
      else {
        // With no assignment, the order is reported with whatever text AscUtil gives for a
        // completed assignment.
        _toStatus = AscUtil.getToStatus(WorkAssignmentStatus.COMPLETED);
      }

      // One timestamp object serves as created, updated and time of arrival. All three hold the
      // same instant, and the order constructor copies each one separately, so the built order
      // does not share it.
      final Timestamp now = new Timestamp(System.currentTimeMillis());
      _created = now;
      _updated = now;
      _pta = now;
    }

    /**
     * The first part runs inside a read action. It sets the container fields, the two positions,
     * the transaction key and the chassis directly on this builder, then returns replicas of the
     * work execution and carry CHE plus truck details. The second part, after the action, derives
     * the origin and destination fields from those results. Fields set inside run stay set even if
     * a later step throws.
     */
    private void updateWorkInstructionAttributes(@NotNull final WorkInstruction inWorkInstruction,
                                                 @NotNull IEcn4Context inContext) {

      //noinspection ConstantConditions
      AbstractAction<QuadrupleValue<WorkExecution, Che, String, TripleValue<AscVehicleType, String, String>>>
      action =
          new AbstractReadAction<QuadrupleValue<WorkExecution, Che, String, TripleValue<AscVehicleType, String, String>>>(
              inContext) {
            @Override
            protected void run(ActionResult<QuadrupleValue<WorkExecution, Che, String, TripleValue<AscVehicleType, String, String>>>
                                   inResult) throws Ecn4Exception {
              Container container = inWorkInstruction.getContainer();
              WorkExecution workExecution = inWorkInstruction.getWorkExecution();
              _containerId = container.getNaturalKey().value();

              NominalLength nominalLength = container.getNominalLength(inContext);
              // Length and height come from the container's nominal sizes through AscUtil,
              // replacing any earlier values.
              _containerLengthCm = AscUtil.determineAscContainerLength(nominalLength);
              _containerHeightCm = AscUtil.determineAscContainerHeight(container.getNominalHeight(inContext));
              _containerISO = container.getEquipmentType();

              // The door direction is derived from the container's current position, with "NA"
              // passed as the fallback.
              _containerDoorDirection = AscUtil.determineDoorDirection(container.getPosition(), "NA", inContext);

              // A completed instruction is reported with origin and destination swapped
              if (inWorkInstruction.isComplete()) {
                // For a completed instruction, the current slot is reported as the origin and the
                // previous slot as the destination.
                _fromPosition = AscPosition.create(inWorkInstruction.getLocSlot(),
                                                   AscUtil.determineBasicLength(nominalLength),
                                                   inContext);

                _toPosition = AscPosition.create(inWorkInstruction.getFromLocSlot(),
                                                 AscUtil.determineBasicLength(nominalLength),
                                                 inContext);
                if (LOGGER.isInfoEnabled()) {
                  LOGGER.info(String.format("Positions are flipped from[%s]<->to[%s]",
                                            inWorkInstruction.getFromLocSlot(),
                                            inWorkInstruction.getLocSlot()));
                }
              }
              else {
                // For an instruction that is not complete, the from-slot is the origin and the
                // current slot the destination. Both positions are built with the container's
                // basic length.
                _fromPosition = AscPosition.create(inWorkInstruction.getFromLocSlot(),
                                                   AscUtil.determineBasicLength(nominalLength),
                                                   inContext);

                _toPosition = AscPosition.create(inWorkInstruction.getLocSlot(),
                                                 AscUtil.determineBasicLength(nominalLength),
                                                 inContext);
              }

              Long wiTranGkey = inWorkInstruction.getTranGkey();
              // A transaction key of 0 is treated the same as no key, so both become null.
              _tranGkey = ((wiTranGkey == null) || wiTranGkey.equals(0L)) ? null : wiTranGkey;

              String chassisId = container.getChassis();
              // An empty or null chassis becomes null, and only a non-empty id is added to the
              // chassis-id list.
              _chassisId = StringUtils.isEmpty(chassisId) ? null : chassisId;
              if (_chassisId != null) {
                _chassisIds.add(_chassisId);
              }

              if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("containerId %s, chassisId %s, tranGkey %d", _containerId, _chassisId, _tranGkey));
              }

              CheHandler cheHandler = new CheHandler(inContext);

              Che carryChe;
              // Looks up the CHE that carries the move, using the id held on the work execution.
              carryChe = cheHandler.getCheByCheID(workExecution.getCarryCheId());

              String gatePositionOnTruck = inWorkInstruction.getGatePositionOnTruck();
              // Truck details use NONE and "0" as their fallbacks. The first element is the
              // vehicle type and the third is the truck position derived from container length.
              TripleValue<AscVehicleType, String, String> truckAttrs = AscUtil.getTruckAttrs(inWorkInstruction,
                                                                                             AscVehicleType.NONE,
                                                                                             "0",
                                                                                             inContext);

              // Replicas are returned so that the execution and CHE can be read after the read
              // action ends.
              inResult.setResultValue(new QuadrupleValue<WorkExecution, Che, String, TripleValue<AscVehicleType, String, String>>(
                  DomainObjectHandler.replicate(workExecution, 0),
                  DomainObjectHandler.replicate(carryChe, 0),
                  gatePositionOnTruck,
                  truckAttrs
              ));

            }
          };

      ActionResult<QuadrupleValue<WorkExecution, Che, String, TripleValue<AscVehicleType, String, String>>> result = action.execute();
      // Rethrows any failure from run before the result value is read.
      result.throwExceptionIfExists();
      QuadrupleValue<WorkExecution, Che, String, TripleValue<AscVehicleType, String, String>> resultValue = result.getResultValue();

      WorkExecution workExecution = resultValue.getFirst();
      Che carryChe = resultValue.getSecond();
      String gatePositionOnTruck = resultValue.getThird();
      TripleValue<AscVehicleType, String, String> truckAttrs = resultValue.getForth();

      AscVehicleType vehicleType = truckAttrs.getFirst();
      String positionOnTruckByContainerLength = truckAttrs.getThird();

      // The origin block is always taken from the from-position when it has one, including the
      // spreader case below.
      String origBlock = _fromPosition.getStackBlock();
      if (origBlock != null) {
        _origBlock = origBlock;
      }

      // The origin counts as the crane's spreader only when the carry CHE is automated equipment
      // and the execution is in the carry-underway stage. A missing CHE or execution means the
      // slot branch is used.
      boolean isAsc = (carryChe != null) && CheKind.isAutomatedEquipment(carryChe.getCheKind());
      if (isAsc &&
          (workExecution != null) &&
          WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum())) {
        // Origin on the spreader: the bay type becomes SPREADER, bay, cell, tier and truck
        // position become "0", and the vehicle type becomes NONE.
        _origBayType = AscBayType.SPREADER.getName();
        _origBay = "0";
        _origCell = "0";
        _origTier = "0";
        _origPosTruck = "0";
        _origVehicleType = AscVehicleType.NONE.getName();
      }
      else {
        // Each slot part from the from-position replaces the current value only when non-null. A
        // null part keeps the earlier value, which is null for a freshly built builder.
        String origBayType = _fromPosition.getBayType();
        if (origBayType != null) {
          _origBayType = origBayType;
        }
        String origBay = _fromPosition.getRow();
        if (origBay != null) {
          _origBay = origBay;
        }
        String origCell = _fromPosition.getCol();
        if (origCell != null) {
          _origCell = origCell;
        }
        String origTier = _fromPosition.getTier();
        if (origTier != null) {
          _origTier = origTier;
        }

        // Truck position and vehicle are reset first, so they keep "0" and NONE unless the origin
        // is a landside bay.
        _origPosTruck = "0";
        _origVehicleType = AscVehicleType.NONE.getName();
        if (AscBayType.LANDSIDE.getName().equals(_fromPosition.getBayType())) {
          // A non-blank gate position wins, trimmed. Otherwise the length-based truck position is
          // used, for example when the gate position is empty or only spaces.
          if (StringUtils.isNotBlank(gatePositionOnTruck)) {
            _origPosTruck = gatePositionOnTruck.trim();
          }
          else {
            _origPosTruck = positionOnTruckByContainerLength;
          }
          if ((vehicleType != null)) {
            _origVehicleType = vehicleType.getName();
          }
        }
      }

      // The destination has no spreader case; its parts always come from the to-position, again
      // only when non-null.
      String destBlock = _toPosition.getStackBlock();
      if (destBlock != null) {
        _destBlock = destBlock;
      }
      String destBayType = _toPosition.getBayType();
      if (destBayType != null) {
        _destBayType = destBayType;
      }
      String destBay = _toPosition.getRow();
      if (destBay != null) {
        _destBay = destBay;
      }
      String destCell = _toPosition.getCol();
      if (destCell != null) {
        _destCell = destCell;
      }
      String destTier = _toPosition.getTier();
      if (destTier != null) {
        _destTier = destTier;
      }

      _destPosTruck = "0";
      _destVehicleType = AscVehicleType.NONE.getName();
      // The same landside rule as for the origin decides the destination truck position and
      // vehicle type.
      if (AscBayType.LANDSIDE.getName().equals(_toPosition.getBayType())) {
        if (StringUtils.isNotBlank(gatePositionOnTruck)) {
          _destPosTruck = gatePositionOnTruck.trim();
        }
        else {
          _destPosTruck = positionOnTruckByContainerLength;
        }
        if ((vehicleType != null)) {
          _destVehicleType = vehicleType.getName();
        }
      }
    }

    /**
     * Setters store the value as given unless noted. Time setters copy their argument, so later
     * changes by the caller do not reach the builder.
     */
    public Builder setToGkey(@NotNull String inToGkey) {
      this._toGkey = inToGkey;
      return this;
    }

    public Builder setCqGkey(@NotNull String inCqGkey) {
      this._cqGkey = inCqGkey;
      return this;
    }

    public Builder setToStatus(@NotNull String inToStatus) {
      this._toStatus = inToStatus;
      return this;
    }

    public Builder setCheId(@NotNull String inCheId) {
      this._cheId = inCheId;
      return this;
    }

    public Builder setContainerId(@NotNull String inContainerId) {
      this._containerId = inContainerId;
      return this;
    }

    /**
     * Copies the time; a null argument throws NullPointerException when getTime() is called.
     */
    public Builder setPta(Timestamp inPta) {
      this._pta = new Timestamp(inPta.getTime());
      return this;
    }

    public Builder setContainerLengthCm(int inContainerLengthCm) {
      this._containerLengthCm = inContainerLengthCm;
      return this;
    }

    public Builder setContainerHeightCm(int inContainerHeightCm) {
      this._containerHeightCm = inContainerHeightCm;
      return this;
    }

    public Builder setContainerISO(@NotNull String inContainerISO) {
      this._containerISO = inContainerISO;
      return this;
    }

    /**
     * The only string setter marked to accept null.
     */
    public Builder setContainerDoorDirection(@Nullable String inContainerDoorDirection) {
      this._containerDoorDirection = inContainerDoorDirection;
      return this;
    }

    public Builder setOrigBlock(@NotNull String inOrigBlock) {
      this._origBlock = inOrigBlock;
      return this;
    }

    public Builder setOrigBayType(@NotNull String inOrigBayType) {
      this._origBayType = inOrigBayType;
      return this;
    }

    public Builder setOrigBay(@NotNull String inOrigBay) {
      this._origBay = inOrigBay;
      return this;
    }

    public Builder setOrigCell(@NotNull String inOrigCell) {
      this._origCell = inOrigCell;
      return this;
    }

    public Builder setOrigTier(@NotNull String inOrigTier) {
      this._origTier = inOrigTier;
      return this;
    }

    public Builder setOrigFloorHeightCm(int inOrigFloorHeightCm) {
      this._origFloorHeightCm = inOrigFloorHeightCm;
      return this;
    }

    public Builder setOrigVehicleType(@NotNull String inOrigVehicleType) {
      this._origVehicleType = inOrigVehicleType;
      return this;
    }

    public Builder setOrigPosTruck(@NotNull String inOrigPosTruck) {
      this._origPosTruck = inOrigPosTruck;
      return this;
    }

    public Builder setDestBlock(@NotNull String inDestBlock) {
      this._destBlock = inDestBlock;
      return this;
    }

    public Builder setDestBayType(@NotNull String inDestBayType) {
      this._destBayType = inDestBayType;
      return this;
    }

    public Builder setDestBay(@NotNull String inDestBay) {
      this._destBay = inDestBay;
      return this;
    }

    public Builder setDestCell(@NotNull String inDestCell) {
      this._destCell = inDestCell;
      return this;
    }

    public Builder setDestTier(@NotNull String inDestTier) {
      this._destTier = inDestTier;
      return this;
    }

    public Builder setDestFloorHeightCm(int inDestFloorHeightCm) {
      this._destFloorHeightCm = inDestFloorHeightCm;
      return this;
    }

    public Builder setDestVehicleType(@NotNull String inDestVehicleType) {
      this._destVehicleType = inDestVehicleType;
      return this;
    }

    public Builder setDestPosTruck(@NotNull String inDestPosTruck) {
      this._destPosTruck = inDestPosTruck;
      return this;
    }

    public Builder setMovePurpose(@NotNull String inMovePurpose) {
      this._movePurpose = inMovePurpose;
      return this;
    }
    
    public Builder setChassisId(@NotNull String inChassisId) {
      this._chassisId = inChassisId;
      return this;
    }

    public Builder setChassisLengthCm(int inChassisLengthCm) {
      this._chassisLengthCm = inChassisLengthCm;
      return this;
    }

    public Builder setChassisHeightCm(int inChassisHeightCm) {
      this._chassisHeightCm = inChassisHeightCm;
      return this;
    }

    public Builder setTrkChassisTEU(int inTrkChassisTEU) {
      this._trkChassisTEU = inTrkChassisTEU;
      return this;
    }

    public Builder setTrkChassisCrane(boolean inTrkChassisCrane) {
      this._trkChassisCrane = inTrkChassisCrane;
      return this;
    }

    public Builder setTrkChassis2TEU(int inTrkChassis2TEU) {
      this._trkChassis2TEU = inTrkChassis2TEU;
      return this;
    }


    public Builder setTrkChassis2Crane(boolean inTrkChassis2Crane) {
      this._trkChassis2Crane = inTrkChassis2Crane;
      return this;
    }


    public Builder setTrkChassisLengthOACm(int inTrkChassisLengthOACm) {
      this._trkChassisLengthOACm = inTrkChassisLengthOACm;
      return this;
    }

    /**
     * Clones the timestamp, which keeps its nanoseconds, unlike the other time setters, which copy
     * only milliseconds.
     */
    public Builder setCreated(@NotNull Timestamp inCreated) {
      //noinspection RedundantCast
      this._created = (Timestamp) inCreated.clone();
      return this;
    }

    public Builder setUpdated(@NotNull Timestamp inUpdated) {
      this._updated = new Timestamp(inUpdated.getTime());
      return this;
    }

    /**
     * Supplying an acknowledgement here makes getAck() non-null on the built order.
     */
    public Builder setAck(@NotNull Timestamp inAck) {
      this._ack = new Timestamp(inAck.getTime());
      return this;
    }

    public Builder setTranGkey(@NotNull Long inTranGkey) {
      this._tranGkey = inTranGkey;
      return this;
    }

    /**
     * Each call makes a new order from the current builder values. Changing the builder afterwards
     * does not affect orders already built.
     */
    public AscTransportOrder build() {
      return new AscTransportOrder(this);
    }
  }

  /**
   * Compile-time constants, so the Builder's map constructor can use them even though they are
   * declared after it.
   */
  private static final String CHASSIS1_LENGTH_CM = "CHASSIS1_LENGTH_CM";
  private static final String CHASSIS1_HEIGHT_CM = "CHASSIS1_HEIGHT_CM";

  /**
   * Used by updateWorkInstructionAttributes to log flipped positions at info level and the
   * container details at debug level.
   */
  private static final Logger LOGGER = Logger.getLogger(AscTransportOrder.class);
}
