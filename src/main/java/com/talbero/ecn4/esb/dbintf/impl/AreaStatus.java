/*
 * Holds one snapshot of an area's block, bay, bay type, cell, availability and update time. A
 * Builder is filled from a map of named values and may then be adjusted with its chained setters.
 * build() passes the builder to the constructor, which copies each value across. The update
 * timestamp is copied on the way in and again on each getUpdated call, so no caller shares the
 * stored Timestamp.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.esb.dbintf.api.IAreaStatus;

import java.sql.Timestamp;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class AreaStatus implements IAreaStatus {

  /**
   * Reads the builder once, so later builder changes do not affect this instance. The timestamp is
   * read from the builder's field because the builder has no getter for it.
   */
  public AreaStatus(@NotNull Builder inBuilder) {
    _block = inBuilder.getBlock();
    _bay = inBuilder.getBay();
    _bayType = inBuilder.getBayType();
    _cell = inBuilder.getCell();
    _available = inBuilder.getAvailableStatus();
    _updated = new Timestamp(inBuilder._updated.getTime());
  }

  @Override
  public String getBlock() {
    return _block;
  }

  @Override
  public String getBay() {
    return _bay;
  }

  @Override
  public String getBayType() {
    return _bayType;
  }

  @Override
  public String getCell() {
    return _cell;
  }

  @Override
  public AvailableStatus getAvailable() {
    return _available;
  }

  /**
   * Returns a fresh copy each call, so calling setTime on the result leaves this status unchanged.
   */
  @Override
  public Timestamp getUpdated() {
    return new Timestamp(_updated.getTime());
  }

  private final String _block;

  private final String _bay;

  private final String _bayType;

  private final String _cell;

  private final AvailableStatus _available;

  private Timestamp _updated = new Timestamp(System.currentTimeMillis());

  private static final String BLOCK = "BLOCK";

  private static final String BAY = "BAY";

  private static final String BAY_TYPE = "BAY_TYPE";

  private static final String CELL = "CELL";

  private static final String AVAILABLE = "AVAILABLE";

  private static final String UPDATED = "UPDATED";

  public static class Builder {

    /**
     * Each key is optional, and an absent key leaves its field null. A present value must match
     * the cast type or the cast throws ClassCastException. AVAILABLE is an Integer used as an
     * index into AvailableStatus.values(), so 1 selects the second constant. An index out of range
     * throws ArrayIndexOutOfBoundsException, and a null there fails on unboxing.
     */
    public Builder(@NotNull Map<String, Object> inMap) {
      if (inMap.containsKey(BLOCK)) {
        _block = (String) inMap.get(BLOCK);
      }
      if (inMap.containsKey(BAY)) {
        _bay = (String) inMap.get(BAY);
      }
      if (inMap.containsKey(BAY_TYPE)) {
        _bayType = (String) inMap.get(BAY_TYPE);
      }
      if (inMap.containsKey(CELL)) {
        _cell = (String) inMap.get(CELL);
      }
      if (inMap.containsKey(AVAILABLE)) {
        _availableStatus = AvailableStatus.values()[(Integer) inMap.get(AVAILABLE)];
      }
      final Timestamp statusUpdated = inMap.containsKey(UPDATED) ? (Timestamp) inMap.get(UPDATED) : null;
      // A missing or null UPDATED falls back to the current time.
      _updated = statusUpdated != null ? new Timestamp(statusUpdated.getTime()) : new Timestamp(System.currentTimeMillis());
    }

    public Builder setBlock(String inBlock) {
      _block = inBlock;
      return this;
    }

    public Builder setBay(String inBay) {
      _bay = inBay;
      return this;
    }

    public Builder setBayType(String inBayType) {
      _bayType = inBayType;
      return this;
    }

    public Builder setCell(String inCell) {
      _cell = inCell;
      return this;
    }

    public Builder setAvailableStatus(AvailableStatus inAvailableStatus) {
      _availableStatus = inAvailableStatus;
      return this;
    }

    public AreaStatus build() {
      return new AreaStatus(this);
    }

    public String getBlock() {
      return _block;
    }

    public String getBay() {
      return _bay;
    }

    public String getBayType() {
      return _bayType;
    }

    public String getCell() {
      return _cell;
    }

    public AvailableStatus getAvailableStatus() {
      return _availableStatus;
    }

    /**
     * No setter writes this field, so it comes only from the map constructor.
     */
    private Timestamp _updated = new Timestamp(System.currentTimeMillis());

    private String _block;

    private String _bay;

    private String _bayType;

    private String _cell;

    private AvailableStatus _availableStatus;
  }

  @Override
  public String toString() {
    return "AreaStatus{" +
            "_block='" + _block + '\'' +
            ", _bay='" + _bay + '\'' +
            ", _bayType='" + _bayType + '\'' +
            ", _cell='" + _cell + '\'' +
            ", _available=" + _available + " " + AvailableStatus.getAvailableStatusString(_available) +
            ", _updated=" + _updated +
            '}';
  }

  /**
   * Compares all six fields, including the update time, so two statuses that differ only in when
   * they were read are not equal.
   */
  @Override
  public boolean equals(final Object inO) {
    if (this == inO) return true;
    if (inO == null || getClass() != inO.getClass()) return false;

    final AreaStatus that = (AreaStatus) inO;

    if (_available != that._available) return false;
    if (_bay != null ? !_bay.equals(that._bay) : that._bay != null) return false;
    if (_bayType != null ? !_bayType.equals(that._bayType) : that._bayType != null) return false;
    if (_block != null ? !_block.equals(that._block) : that._block != null) return false;
    if (_cell != null ? !_cell.equals(that._cell) : that._cell != null) return false;
    if (_updated != null ? !_updated.equals(that._updated) : that._updated != null) return false;

    return true;
  }

  /**
   * Mixes the same six fields as equals, multiplying by 31 at each step and counting null as 0, so
   * equal objects hash alike.
   */
  @Override
  public int hashCode() {
    int result = _block != null ? _block.hashCode() : 0;
    result = 31 * result + (_bay != null ? _bay.hashCode() : 0);
    result = 31 * result + (_bayType != null ? _bayType.hashCode() : 0);
    result = 31 * result + (_cell != null ? _cell.hashCode() : 0);
    result = 31 * result + (_available != null ? _available.hashCode() : 0);
    result = 31 * result + (_updated != null ? _updated.hashCode() : 0);
    return result;
  }

  private static final Logger LOGGER = Logger.getLogger(AreaStatus.class);
}
