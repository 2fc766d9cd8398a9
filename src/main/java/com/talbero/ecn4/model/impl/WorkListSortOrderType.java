package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

public enum WorkListSortOrderType {
  UNKNOWN,

  /**
   * Based on assigned priority.
   */
  PRIORITY,

  /**
   * Based on the distance to all locations in the work instruction
   */
  DISTANCE,

  /**
   * Based on locations of work instructions currently marked IN PROGRESS.
   */
  IN_PROGRESS,

  /**
   * Based on the relative positions of all locations on the work instruction on the path home.
   */
  POSITION,

  STANDARD_29_STYLE,

  BY_POSITION_ON_TRUCK,

  BY_YARD_IMPACT_TIME;


  @NotNull
  public String getStafString() {
    return Ecn4Util.getVerboseToString(this);
  }

  /**
   * Allows enumeration constant lookups using the integer index instead of the string constant.
   */
  @NotNull
  public static WorkListSortOrderType valueOf(final int inIndex) {
    return values()[inIndex];
  }
}
