/*
 * Turns one command queue row, given as a map from column keys to values, into an immutable
 * ICommandQueue. The Builder's constructor looks up each key constant declared at the bottom of
 * the class, parses numbers and flags, and fills defaults where entries are missing. build then
 * passes the Builder to the private constructor, which copies every value. Time values are held as
 * Timestamps in the Builder and stored as java.sql.Date copies. Each date getter returns a fresh
 * copy, so no caller can alter a stored time.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.esb.dbintf.api.ICommandQueue;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The private constructor means instances come only from Builder.build; every field is final and
 * there are no setters.
 */
public class AscCommandQueue implements ICommandQueue {
  private final int _toGkey;
  private final int _cqGkey;
  private final String _cqStatus;
  private final String _cheId;
  private final String _containerId;
  /**
   * _ata, _created, _updated and _pickupTime hold java.sql.Date values made from the Builder's
   * Timestamps through getTime, so the millisecond instant is kept.
   */
  private final Date _ata;
  private final int _containerLengthCm;
  private final int _containerHeightCm;
  private final String _containerISO;
  private final String _containerDoorDirection;
  private final String _origBlock;
  private final String _origBayType;
  private final String _origBay;
  private final String _origCell;
  private final String _origTier;
  private final int _origFloorHeightInCm;
  private final String _origVehicleType;
  private final String _origPosTruck;
  private final String _destBlock;
  private final String _destBayType;
  private final String _destBay;
  private final String _destCell;
  private final String _destTier;
  private final int _destFloorHeightInCm;
  private final String _destVehicleType;
  private final String _destPosTruck;
  private final String _priority;
  private final Date _created;
  private final Date _updated;
  private final String _operator1;
  private final String _operator2;
  private final boolean _superUser;
  private final Date _pickupTime;
  private final String _measuredWeight;
  private final int _waitForOpr;
  private final int _waitForWs;
  private final int _waitForCrn;
  private final String _chassisId;
  private final int _chassisLengthCm;
  private final int _chassisHeightCm;
  private final int _trkChassisTEU;
  private final boolean _trkChassisCrane;
  private final int _trkChassis2TEU;
  private final boolean _trkChassis2Crane;
  private final int _trkChassisLengthOACm;
  
  /**
   * Copies the Builder field by field. The four time fields are rebuilt from getTime, so later
   * changes to the Builder's Timestamp objects cannot reach this instance. They are never null
   * here, because the Builder starts each one at its own creation time and only ever replaces it
   * with another Timestamp.
   */
  private AscCommandQueue (@NotNull Builder inBuilder){
    _cqGkey = inBuilder._cqGkey;
    _toGkey = inBuilder._toGkey;
    _cqStatus = inBuilder._cqStatus;
    _cheId = inBuilder._cheId;
    _containerId = inBuilder._containerId;
    _ata = new Date(inBuilder._ata.getTime());
    _containerLengthCm = inBuilder._containerLengthCm;
    _containerHeightCm = inBuilder._containerHeightCm;
    _containerISO = inBuilder._containerISO;
    _containerDoorDirection = inBuilder._containerDoorDirection;

    _origBlock = inBuilder._origBlock;
    _origBayType = inBuilder._origBayType;
    _origBay = inBuilder._origBay;
    _origCell = inBuilder._origCell;
    _origTier = inBuilder._origTier;
    _origFloorHeightInCm = inBuilder._origFloorHeightInCm;
    _origVehicleType = inBuilder._origVehicleType;
    _origPosTruck = inBuilder._origPosTruck;

    _destBlock = inBuilder._destBlock;
    _destBayType = inBuilder._destBayType;
    _destBay = inBuilder._destBay;
    _destCell = inBuilder._destCell;
    _destTier = inBuilder._destTier;
    _destFloorHeightInCm = inBuilder._destFloorHeightInCm;
    _destVehicleType = inBuilder._destVehicleType;
    _destPosTruck = inBuilder._destPosTruck;
    _priority = inBuilder._priority;

    _created = new Date(inBuilder._created.getTime());
    _updated  = new Date(inBuilder._updated.getTime());

    _operator1 = inBuilder._operator1;
    _operator2 = inBuilder._operator2;
    _superUser = inBuilder._superUser;
    _pickupTime = new Date(inBuilder._pickupTime.getTime());
    _measuredWeight = inBuilder._measuredWeight;

    _waitForOpr = inBuilder._waitForOpr;
    _waitForWs = inBuilder._waitForWs;
    _waitForCrn = inBuilder._waitForCrn;
    _chassisId = inBuilder._chassisId;
    _chassisLengthCm = inBuilder._chassisLengthCm;
    _chassisHeightCm = inBuilder._chassisHeightCm;
    _trkChassisTEU = inBuilder._trkChassisTEU;
    _trkChassisCrane = inBuilder._trkChassisCrane;
    _trkChassis2TEU = inBuilder._trkChassis2TEU;
    _trkChassis2Crane = inBuilder._trkChassis2Crane;
    _trkChassisLengthOACm = inBuilder._trkChassisLengthOACm;
  }

  /**
   * Returns 0 when the row had no nonblank CQ_GKEY, because the Builder then never assigns its int
   * field.
   */
  @Override
  public int getCQkey() {return _cqGkey;}

  /**
   * Returns 0 when TO_GKEY was missing, null or blank.
   */
  @Override
  public int getTOGkey(){
    return _toGkey;
  }

  @Override
  public String getCQStatus(){
    return _cqStatus;
  }

  @Override
  public String getCheId(){
    return _cheId;
  }

  @Override
  public String getContainerId(){
    return _containerId;
  }

  /**
   * Returns a clone rather than the field, so a caller that calls setTime on the result leaves the
   * stored time unchanged. The other date getters get the same effect with new Date.
   */
  @Override
  public Date getATA() {
    return (Date)_ata.clone();
  }

  /**
   * Returns 1219 when the row had no CONTAINER_LENGTH_CM. The height getter below falls back to
   * 259 in the same way.
   */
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
  public String getContainerDoorDirection() {
    return _containerDoorDirection;
  }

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

  /**
   * Returns 0 when ORIG_FLOOR_HEIGHT_CM was missing, and the destination floor height does the
   * same.
   */
  @Override
  public int getOrigFloorHeightCm() {
    return _origFloorHeightInCm;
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
    return _destFloorHeightInCm;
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
  public Date getCreated() {
    return new Date(_created.getTime());
  }

  @Override
  public Date getUpdated() {
    return new Date(_updated.getTime());
  }

  @Override
  public String getPriority() {
    return _priority;
  }

  @Override
  public String getOperator1() {
    return _operator1;
  }

  @Override
  public String getOperator2() {
    return _operator2;
  }

  /**
   * Returns true only when the row held Boolean.TRUE under SUPERUSER.
   */
  @Override
  public boolean isSuperUser() {
    return _superUser;
  }

  @Override
  public Date getPickupTime() {
    return new Date(_pickupTime.getTime());
  }

  @Override
  public String getMeasuredWeight() {
    return _measuredWeight;
  }

  /**
   * Each wait counter is 0 when its key was missing, null or blank.
   */
  @Override
  public int getWaitForOpr() {
    return _waitForOpr;
  }

  @Override
  public int getWaitForWs() {
    return _waitForWs;
  }

  @Override
  public int getWaitForCrn() {
    return _waitForCrn;
  }

  @Override
  public String getChassisId() {
    return _chassisId;
  }

  @Override
  public int getChassisLengthCm() {
    return _chassisLengthCm;
  }

  @Override
  public int getChassisHeightCm() {
    return _chassisHeightCm;
  }

  /**
   * The chassis sizes, TEU counts and overall length are 0 when absent, and the crane flags are
   * false.
   */
  @Override
  public int getTrkChassisTEU() {
    return _trkChassisTEU;
  }

  @Override
  public boolean isTrkChassisCrane() {
    return _trkChassisCrane;
  }

  @Override
  public int getTrkChassis2TEU() {
    return _trkChassis2TEU;
  }

  @Override
  public boolean isTrkChassis2Crane() {
    return _trkChassis2Crane;
  }

  @Override
  public int getTrkChassisLengthOACm() {
    return _trkChassisLengthOACm;
  }

  /**
   * Every field is filled in from one row map by the constructor, and there are no setters. build
   * therefore freezes what the map supplied plus the defaults.
   */
  public static class Builder {
    private String _cqStatus;
    /**
     * Text fields cast the value to String, or take null when the key is absent or maps to null; a
     * value of another type throws ClassCastException. A value that will not parse as an int
     * throws NumberFormatException out of this constructor, so no Builder is produced for that
     * row.
     */
    public Builder(Map<String, Object> inMap){
      // TO_GKEY must be a String: "42" gives 42, while null, "" or "  " give 0. A padded " 42" is
      // not blank, but Integer.parseInt rejects it.
      String strTOGkey = inMap.containsKey(TO_GKEY)? (String) inMap.get(TO_GKEY):null;
      _toGkey = StringUtils.isNotBlank(strTOGkey)? Integer.parseInt(strTOGkey):0;
      String strCQGkey = inMap.containsKey(CQ_GKEY)? (String) inMap.get(CQ_GKEY):null;
      // There is no else branch here, so a blank or missing CQ_GKEY leaves _cqGkey at the int
      // default of 0.
      if(StringUtils.isNotBlank(strCQGkey)){
        _cqGkey = Integer.parseInt(strCQGkey);
      }
      _cqStatus = inMap.containsKey(CQ_STATUS)? (String) inMap.get(CQ_STATUS):null;
      _cheId = inMap.containsKey(CHE_ID)? (String) inMap.get(CHE_ID):null;
      _containerId = inMap.containsKey(CONTAINER_ID)? (String) inMap.get(CONTAINER_ID):null;
      // Timestamps are read with a plain get, so a missing key and a null value both keep the
      // field's initial value. Copying through getTime keeps later changes to the map's Timestamp
      // from reaching the Builder.
      Timestamp sATA = (Timestamp)inMap.get(ATA);
      if(sATA != null){
        _ata = new Timestamp(sATA.getTime());
      }
      // Size fields parse the value's toString, so the Integer 610 and the String "610" both give
      // 610, while "610.5" throws NumberFormatException.
      Object cntrLengthCmObj = inMap.containsKey(CONTAINER_LENGTH_CM) ? inMap.get(CONTAINER_LENGTH_CM) : null;
      _containerLengthCm = cntrLengthCmObj != null ? Integer.parseInt(cntrLengthCmObj.toString()) : 1219; // Setting default length to 40 feet.
      Object cntrHeighthCmObj = inMap.containsKey(CONTAINER_HEIGHT_CM) ? inMap.get(CONTAINER_HEIGHT_CM) : null;
      _containerHeightCm = cntrHeighthCmObj != null ? Integer.parseInt(cntrHeighthCmObj.toString()) : 259;
      _containerISO = inMap.containsKey(CONTAINER_ISO)? (String) inMap.get(CONTAINER_ISO):null;
      _containerDoorDirection = inMap.containsKey(CONTAINER_DOOR_DIRECTION)? (String) inMap.get(CONTAINER_DOOR_DIRECTION):null;

      _origBlock = inMap.containsKey(ORIG_BLOCK)? (String) inMap.get(ORIG_BLOCK):null;
      _origBayType = inMap.containsKey(ORIG_BAY_TYPE)? (String) inMap.get(ORIG_BAY_TYPE):null;
      _origBay = inMap.containsKey(ORIG_BAY)? (String) inMap.get(ORIG_BAY):null;
      _origCell = inMap.containsKey(ORIG_CELL)? (String) inMap.get(ORIG_CELL):null;
      _origTier = inMap.containsKey(ORIG_TIER)? (String) inMap.get(ORIG_TIER):null;
      Object origFloorHeightInCmObj = inMap.containsKey(ORIG_FLOOR_HEIGHT_CM) ? inMap.get(ORIG_FLOOR_HEIGHT_CM) : null;
      // A missing floor height becomes 0, as do the chassis sizes and TEU counts further down.
      _origFloorHeightInCm = origFloorHeightInCmObj != null ? Integer.parseInt(origFloorHeightInCmObj.toString()) : 0;
      _origVehicleType = inMap.containsKey(ORIG_VEHICLE_TYPE)? (String) inMap.get(ORIG_VEHICLE_TYPE):null;
      _origPosTruck = inMap.containsKey(ORIG_POS_TRUCK)? (String) inMap.get(ORIG_POS_TRUCK):null;

      _destBlock = inMap.containsKey(DEST_BLOCK)? (String) inMap.get(DEST_BLOCK):null;
      _destBayType = inMap.containsKey(DEST_BAY_TYPE)? (String) inMap.get(DEST_BAY_TYPE):null;
      _destBay = inMap.containsKey(DEST_BAY)? (String) inMap.get(DEST_BAY):null;
      _destCell = inMap.containsKey(DEST_CELL)? (String) inMap.get(DEST_CELL):null;
      _destTier = inMap.containsKey(DEST_TIER)? (String) inMap.get(DEST_TIER):null;
      Object destFloorHeightCmObj = inMap.containsKey(DEST_FLOOR_HEIGHT_CM) ? inMap.get(DEST_FLOOR_HEIGHT_CM) : null;
      _destFloorHeightInCm = destFloorHeightCmObj != null ? Integer.parseInt(destFloorHeightCmObj.toString()) : 0;
      _destVehicleType = inMap.containsKey(DEST_VEHICLE_TYPE)? (String) inMap.get(DEST_VEHICLE_TYPE):null;
      _destPosTruck = inMap.containsKey(DEST_POS_TRUCK)? (String) inMap.get(DEST_POS_TRUCK):null;
      _priority = inMap.containsKey(PRIORITY)? (String) inMap.get(PRIORITY):null;

      Timestamp sCreated = (Timestamp) inMap.get(CREATED);
      if(sCreated!=null){
        _created = new Timestamp(sCreated.getTime());
      }
      Timestamp sUpdated = (Timestamp) inMap.get(UPDATED);
      // Unlike ATA, CREATED and PICKUP_TIME, a missing UPDATED is set explicitly to the time this
      // line runs rather than left at the field's initial value.
      _updated = sUpdated != null ? new Timestamp(sUpdated.getTime()) : new Timestamp(System.currentTimeMillis());

      _operator1 = inMap.containsKey(OPERATOR1)? (String) inMap.get(OPERATOR1):null;
      _operator2 = inMap.containsKey(OPERATOR2)? (String) inMap.get(OPERATOR2):null;
      Object superUser = inMap.containsKey(SUPERUSER)? inMap.get(SUPERUSER):null;
      // SUPERUSER must hold a Boolean: a missing or null value gives false, and a String such as
      // "true" throws ClassCastException.
      _superUser = superUser!=null?(Boolean)superUser:false;

      Timestamp sPickupTime = (Timestamp) inMap.get(PICKUP_TIME);
      if(sPickupTime != null){
        _pickupTime = new Timestamp(sPickupTime.getTime());
      }
      _measuredWeight = inMap.containsKey(MEASURED_WEIGHT)? (String) inMap.get(MEASURED_WEIGHT):null;

      // The three wait counters are cast to String before parsing, as TO_GKEY is. An Integer value
      // therefore throws ClassCastException here, even though the size fields accept one.
      String strWaitForOpr = inMap.containsKey(WAITFOROPR)? (String) inMap.get(WAITFOROPR):null;
      _waitForOpr = StringUtils.isNotBlank(strWaitForOpr)? Integer.parseInt(strWaitForOpr):0;
      String strWaitForWs = inMap.containsKey(WAITFOROWS)? (String) inMap.get(WAITFOROWS):null;
      _waitForWs = StringUtils.isNotBlank(strWaitForWs)? Integer.parseInt(strWaitForWs):0;
      String strWaitForCrn = inMap.containsKey(WAITFORCRN)? (String) inMap.get(WAITFORCRN):null;
      _waitForCrn = StringUtils.isNotBlank(strWaitForCrn)? Integer.parseInt(strWaitForCrn):0;

      _chassisId = inMap.containsKey(CHASSIS_ID)? (String) inMap.get(CHASSIS_ID):null;
      Object chassisLengthObj = inMap.containsKey(CHASSIS_LENGTH_CM) ? inMap.get(CHASSIS_LENGTH_CM) : null;
      _chassisLengthCm = chassisLengthObj != null ? Integer.parseInt(chassisLengthObj.toString()) : 0;
      Object chassisHeightObj = inMap.containsKey(CHASSIS_HEIGHT_CM) ? inMap.get(CHASSIS_HEIGHT_CM) : null;
      _chassisHeightCm = chassisHeightObj != null ? Integer.parseInt(chassisHeightObj.toString()) : 0;
      Object trkChassis1Teu = inMap.containsKey(TRK_CHASSIS_1_TEU) ? inMap.get(TRK_CHASSIS_1_TEU) : null;
      _trkChassisTEU = trkChassis1Teu != null ? Integer.parseInt(trkChassis1Teu.toString()) : 0;
      Object trkChassis1Crane = inMap.containsKey(TRK_CHASSIS_1_CRANE) ? inMap.get(TRK_CHASSIS_1_CRANE) : null;
      // Both crane flags follow the SUPERUSER rule: the value must be a Boolean, and an absent one
      // means false.
      _trkChassisCrane = trkChassis1Crane != null ? (Boolean) trkChassis1Crane : false;
      Object trkChassis2Teu = inMap.containsKey(TRK_CHASSIS_2_TEU) ? inMap.get(TRK_CHASSIS_2_TEU) : null;
      _trkChassis2TEU = trkChassis2Teu != null ? Integer.parseInt(trkChassis2Teu.toString()) : 0;
      Object trkChassis2Crane = inMap.containsKey(TRK_CHASSIS_2_CRANE) ? inMap.get(TRK_CHASSIS_2_CRANE) : null;
      _trkChassis2Crane = trkChassis2Crane != null ? (Boolean) trkChassis2Crane : false;
      Object trkChassisLengthOACm = inMap.containsKey(TRK_CHASSIS_LENGTH_OA_CM) ? inMap.get(TRK_CHASSIS_LENGTH_OA_CM) : null;
      _trkChassisLengthOACm = trkChassisLengthOACm != null ? Integer.parseInt(trkChassisLengthOACm.toString()) : 0;
    }

    /**
     * Each call makes a new, separate instance from the Builder's current values, with its own
     * date copies.
     */
    public AscCommandQueue build() {
      return new AscCommandQueue (this);
    }

    private int _toGkey;
    private int _cqGkey;

    private String _cheId;
    private String _containerId;
    /**
     * These Timestamp initializers run before the constructor body, so a row without the matching
     * key keeps the moment the Builder was created rather than null.
     */
    private Timestamp _ata = new Timestamp(System.currentTimeMillis());
    private int _containerLengthCm;
    private int _containerHeightCm;
    private String _containerISO;
    private String _containerDoorDirection;
    private String _origBlock;
    private String _origBayType;
    private String _origBay;
    private String _origCell;
    private String _origTier;
    private int _origFloorHeightInCm;
    private String _origVehicleType;
    private String _origPosTruck;
    private String _destBlock;
    private String _destBayType;
    private String _destBay;
    private String _destCell;
    private String _destTier;
    private int _destFloorHeightInCm;
    private String _destVehicleType;
    private String _destPosTruck;
    private String _priority;
    private Timestamp _created = new Timestamp(System.currentTimeMillis());
    private Timestamp _updated = new Timestamp(System.currentTimeMillis());
    private String _operator1;
    private String _operator2;
    private boolean _superUser;
    private Timestamp _pickupTime = new Timestamp(System.currentTimeMillis());
    private String _measuredWeight;
    private int _waitForOpr;
    private int _waitForWs;
    private int _waitForCrn;
    private String _chassisId;
    private int _chassisLengthCm;
    private int _chassisHeightCm;
    private int _trkChassisTEU;
    private boolean _trkChassisCrane;
    private int _trkChassis2TEU;
    private boolean _trkChassis2Crane;
    private int _trkChassisLengthOACm;
  }

  /**
   * These are the keys the Builder looks up. For an ordinary HashMap the row must use these exact
   * spellings, including the lowercase container_id.
   */
  private final static String TO_GKEY = "TO_GKEY";
  private final static String CQ_GKEY = "CQ_GKEY";
  private final static String CHE_ID= "CHE_ID";
  private final static String CQ_STATUS= "CQ_STATUS";
  private final static String CONTAINER_ID = "container_id";
  private final static String ATA = "ATA";
  private final static String CONTAINER_LENGTH_CM = "CONTAINER_LENGTH_CM";
  private final static String CONTAINER_HEIGHT_CM = "CONTAINER_HEIGHT_CM";
  private final static String CONTAINER_ISO = "CONTAINER_ISO";
  private final static String CONTAINER_DOOR_DIRECTION = "CONTAINER_DOOR_DIRECTION";

  private final static String ORIG_BLOCK = "ORIG_BLOCK";
  private final static String ORIG_BAY_TYPE = "ORIG_BAY_TYPE";
  private final static String ORIG_BAY = "ORIG_BAY";
  private final static String ORIG_CELL = "ORIG_CELL";
  private final static String ORIG_TIER = "ORIG_TIER";
  private final static String ORIG_FLOOR_HEIGHT_CM = "ORIG_FLOOR_HEIGHT_CM";
  private final static String ORIG_VEHICLE_TYPE = "ORIG_VEHICLE_TYPE";
  private final static String ORIG_POS_TRUCK = "ORIG_POS_TRUCK";

  private final static String DEST_BLOCK = "DEST_BLOCK";
  private final static String DEST_BAY_TYPE = "DEST_BAY_TYPE";
  private final static String DEST_BAY = "DEST_BAY";
  private final static String DEST_CELL = "DEST_CELL";
  private final static String DEST_TIER = "DEST_TIER";
  private final static String DEST_FLOOR_HEIGHT_CM = "DEST_FLOOR_HEIGHT_CM";
  private final static String DEST_VEHICLE_TYPE = "DEST_VEHICLE_TYPE";
  private final static String DEST_POS_TRUCK = "DEST_POS_TRUCK";
  private final static String PRIORITY = "PRIORITY";

  private final static String CREATED = "CREATED";
  private final static String UPDATED = "UPDATED";

  private final static String OPERATOR1 = "OPERATOR1";
  private final static String OPERATOR2 = "OPERATOR2";
  private final static String PICKUP_TIME = "PICKUP_TIME";
  private final static String SUPERUSER = "SUPERUSER";
  private final static String MEASURED_WEIGHT = "MEASURED_WEIGHT";

  private final static String WAITFOROPR = "WAITFOROPR";
  private final static String WAITFOROWS = "WAITFOROWS";
  private final static String WAITFORCRN = "WAITFORCRN";
  private final static String CHASSIS_ID = "CHASSIS_ID";
  private final static String CHASSIS_LENGTH_CM = "CHASSIS_LENGTH_CM";
  private final static String CHASSIS_HEIGHT_CM = "CHASSIS_HEIGHT_CM";
  private final static String TRK_CHASSIS_1_TEU = "TRK_CHASSIS_1_TEU";
  private final static String TRK_CHASSIS_1_CRANE = "TRK_CHASSIS_1_CRANE";
  private final static String TRK_CHASSIS_2_TEU = "TRK_CHASSIS_2_TEU";
  private final static String TRK_CHASSIS_2_CRANE = "TRK_CHASSIS_2_CRANE";
  private final static String TRK_CHASSIS_LENGTH_OA_CM = "TRK_CHASSIS_LENGTH_OA_CM";

  private final static Logger LOGGER = Logger.getLogger(AscCommandQueue.class);
}
