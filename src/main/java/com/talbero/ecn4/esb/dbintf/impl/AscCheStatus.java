/*
 * Holds one status record for a CHE: its id, online, work, sequence and ECN4 status, two container
 * fields, two gkeys, a block, bay type and bay location, and an update time. A Builder reads these
 * from a map of named values, and its chained setters can then override them. build() hands the
 * builder to the constructor, which copies each value. The getters turn blank location parts into
 * empty strings and return the update time as a new Date.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.esb.dbintf.api.IAscCheStatus;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Impl class that is storing data for the internal API to access the Che status data
 */
public class AscCheStatus implements IAscCheStatus {

  /**
   * _cqGkey is boxed from the builder's primitive long, so it is never null and unboxes safely in
   * getCQkey.
   */
  public AscCheStatus(@NotNull Builder inBuilder) {
    _cheId = inBuilder._cheId;
    _onlineStatus = inBuilder._onlineStatus;
    _workStatus = inBuilder._workStatus;
    _toGkey = inBuilder._toGkey;
    _cqGkey = inBuilder._cqGkey;
    _locBlock = inBuilder._locBlock;
    _locBayType = inBuilder._locBayType;
    _locBay = inBuilder._locBay;
    _updated = new Timestamp(inBuilder._updated.getTime());
    _sequenceStatus = inBuilder._sequenceStatus;
    _container1 = inBuilder._container1;
    _container2 = inBuilder._container2;
    _ecn4CheStatus = inBuilder._ecn4CheStatus;
  }

  @Override
  public String getCheId() {
    return _cheId;
  }

  @Override
  public String getOnlineStatus() {
    return _onlineStatus;
  }

  @Override
  public String getWorkStatus() {
    return _workStatus;
  }

  @Override
  public long getTOGkey() {
    return _toGkey;
  }

  @Override
  public long getCQkey() {
    return _cqGkey;
  }

  /**
   * Blank means null, empty or whitespace only. Each of the three location getters returns "" in
   * that case, so none of them returns null.
   */
  @Override
  public String getLocBlock() {
    return StringUtils.isBlank(_locBlock) ? "" : _locBlock;
  }

  @Override
  public String getLocBayType() {
    return StringUtils.isBlank(_locBayType) ? "" : _locBayType;
  }

  @Override
  public String getLocBay() {
    return StringUtils.isBlank(_locBay) ? "" : _locBay;
  }

  @Override
  public Date getUpdated() {
    return new Date(_updated.getTime());
  }

  @Override
  public String getSequenceStatus() {
    return _sequenceStatus;
  }

  @Override
  public String getContainer1() {
    return _container1;
  }

  @Override
  public String getContainer2() {
    return _container2;
  }

  @Override
  public String getEcn4CheStatus() {
    return _ecn4CheStatus;
  }

  /**
   * Joins block and bay with no separator and leaves out the bay type. Block "A1" and bay "07"
   * give "A107", and if both are blank the result is "".
   */
  @Override
  public String getLocPos() {
    return String.format("%s%s", this.getLocBlock(), this.getLocBay());
  }

  /**
   * Fields appear in the order id, online, work, sequence and ECN4 status, first container, TO
   * gkey, CQ gkey, then update time. The second container and the location are left out.
   */
  @Override
  public String toString() {
    return String.format("%s,%s,%s,%s,%s,%s,%d,%d,%s", _cheId, _onlineStatus, _workStatus, _sequenceStatus, _ecn4CheStatus, _container1, _toGkey, _cqGkey, _updated.toString());
  }

  private final String _cheId;

  private final String _onlineStatus;

  private final String _workStatus;

  private final long _toGkey;

  private final Long _cqGkey;

  private final String _locBlock;

  private final String _locBayType;

  private final String _locBay;

  private Timestamp _updated = new Timestamp(System.currentTimeMillis());

  private final String _sequenceStatus;
  private final String _container1;
  private final String _container2;
  private final String _ecn4CheStatus;

  private static final String LOC_BLOCK = "LOC_BLOCK";

  private static final String CHE_ID = "CHE_ID";

  private static final String ONLINE_STATUS = "ONLINE_STATUS";

  private static final String WORK_STATUS = "WORK_STATUS";

  private static final String TO_GKEY = "TO_GKEY";

  private static final String CQ_GKEY = "CQ_GKEY";

  private static final String LOC_BAY_TYPE = "LOC_BAY_TYPE";

  private static final String LOC_BAY = "LOC_BAY";

  private static final String UPDATED = "UPDATED";

  private static final String SEQUENCE_STATUS = "SEQUENCE_STATUS";
  private static final String CONTAINER_1 = "CONTAINER_1";
  private static final String CONTAINER_2 = "CONTAINER_2";
  private static final String ECN4_CHE_STATUS = "ECN4_CHE_STATUS";

  /**
   * Builder for the AscCheStatus
   */
  public static class Builder {
    /**
     * String keys are optional and leave their field null when absent. A present value must be a
     * String or the cast throws ClassCastException. This is the builder's only constructor, so
     * setters can only override values it has read.
     */
    public Builder(@NotNull Map<String, Object> inMap) {
      if (inMap.containsKey(CHE_ID)) {
        _cheId = (String) inMap.get(CHE_ID);
      }
      if (inMap.containsKey(ONLINE_STATUS)) {
        _onlineStatus = (String) inMap.get(ONLINE_STATUS);
      }
      if (inMap.containsKey(WORK_STATUS)) {
        _workStatus = (String) inMap.get(WORK_STATUS);
      }
      // Both gkeys must be stored as Integer and are widened to long. An absent or null entry
      // keeps the default 0.
      final Integer toGkey = (Integer) inMap.get(TO_GKEY);
      if (toGkey != null) {
        _toGkey = toGkey;
      }
      final Integer cqGkey = (Integer) inMap.get(CQ_GKEY);
      if (cqGkey != null) {
        _cqGkey = cqGkey;
      }
      if (inMap.containsKey(LOC_BLOCK)) {
        _locBlock = (String) inMap.get(LOC_BLOCK);
      }
      if (inMap.containsKey(LOC_BAY_TYPE)) {
        _locBayType = (String) inMap.get(LOC_BAY_TYPE);
      }
      if (inMap.containsKey(LOC_BAY)) {
        _locBay = (String) inMap.get(LOC_BAY);
      }
      // A missing or null UPDATED falls back to the current time. A given Timestamp is copied, so
      // the caller's object stays separate.
      final Timestamp statusUpdated = inMap.containsKey(UPDATED) ? (Timestamp) inMap.get(UPDATED) : null;
      _updated = statusUpdated != null ? new Timestamp(statusUpdated.getTime()) : new Timestamp(System.currentTimeMillis());
      if (inMap.containsKey(SEQUENCE_STATUS)) {
        _sequenceStatus = (String) inMap.get(SEQUENCE_STATUS);
      }
      if (inMap.containsKey(CONTAINER_1)) {
        _container1 = (String) inMap.get(CONTAINER_1);
      }
      if (inMap.containsKey(CONTAINER_2)) {
        _container2 = (String) inMap.get(CONTAINER_2);
      }
      // This is normalized only when the key is present. A null, empty or whitespace value becomes
      // "UNAVAIL", and any other value is trimmed, so " IDLE " is stored as "IDLE". When the key
      // is absent the field stays null.
      if (inMap.containsKey(ECN4_CHE_STATUS)) {
        _ecn4CheStatus = (String) inMap.get(ECN4_CHE_STATUS);
        _ecn4CheStatus = StringUtils.isBlank(_ecn4CheStatus) ? "UNAVAIL" : _ecn4CheStatus.trim();
      }
    }

    public Builder setCheId(String inCheId) {
      this._cheId = inCheId;
      return this;
    }

    public Builder setOnlineStatus(String inOnlineStatus) {
      this._onlineStatus = inOnlineStatus;
      return this;
    }

    public Builder setWorkStatus(String inWorkStatus) {
      this._workStatus = inWorkStatus;
      return this;
    }

    public Builder setToGkey(int inToGkey) {
      this._toGkey = inToGkey;
      return this;
    }

    public Builder setCqGkey(long inCqGkey) {
      this._cqGkey = inCqGkey;
      return this;
    }

    public Builder setLocBlock(String inLocBlock) {
      this._locBlock = inLocBlock;
      return this;
    }

    public Builder setLocBayType(String inLocBayType) {
      this._locBayType = inLocBayType;
      return this;
    }

    public Builder setLocBay(String inLocBay) {
      this._locBay = inLocBay;
      return this;
    }

    /**
     * Copies the Date into a new Timestamp; a null argument throws NullPointerException.
     */
    public Builder setUpdated(Date inUpdated) {
      this._updated = new Timestamp(inUpdated.getTime());
      return this;
    }

    public Builder setSequenceStatus(String inSequenceStatus) {
      this._sequenceStatus = inSequenceStatus;
      return this;
    }

    public Builder setContainer1(String inContainer1) {
      this._container1 = inContainer1;
      return this;
    }

    public Builder setContainer2(String inContainer2) {
      this._container2 = inContainer2;
      return this;
    }

    /**
     * Stores the value as given, without the blank-to-"UNAVAIL" and trimming rule that the map
     * constructor applies.
     */
    public Builder setEcn4CheStatus(String inEcn4CheStatus) {
      this._ecn4CheStatus = inEcn4CheStatus;
      return this;
    }

    public AscCheStatus build() {
      return new AscCheStatus(this);
    }

    private String _cheId;

    private String _onlineStatus;

    private String _workStatus;

    private long _toGkey;

    private long _cqGkey;

    private String _locBlock;

    private String _locBayType;

    private String _locBay;

    private Timestamp _updated = new Timestamp(System.currentTimeMillis());

    private String _sequenceStatus;
    private String _container1;
    private String _container2;
    private String _ecn4CheStatus;
  }

  private static final Logger LOGGER = Logger.getLogger(AscCheStatus.class);
}
