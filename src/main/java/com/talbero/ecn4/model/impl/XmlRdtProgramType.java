/*
 * Lists the program types and maps an integer index to its constant by position.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;

public enum XmlRdtProgramType {

  INITIALIZED,
  UNKNOWN,
  NOT_LOGGED_IN,
  DAMAGE,
  INVENTORY,
  CHASSIS_INVENTORY,
  RAIL_INVENTORY,
  REEFER_MONITORING,
  SEAL,
  OPERATOR,
  HATCH_CLERK,
  STEVEDORE,
  RAIL_CLERK_LITE,
  TRUCK_CONTROL,
  VESSEL_RUN_OUT,
  ACCESSORY,
  CHOOSER,
  LANE_CHANGER,
  SUB_REHANDLE,
  ITT,
  ITT_INSPECTION,
  CRANE_ACTIVITY,
  SUB_HATCH_CLERK,
  SUB_INVENTORY,
  CHE_CHECKER,
  CHE_PLUS_CHASSIS,
  SEAL_INSPECTION;

  @NotNull
  public String getStafString() {
    return Ecn4Util.getVerboseToString(this);
  }

  /**
   * Allows enumeration constant lookups using the integer index instead of the string constant.
   */
  @NotNull
  public static XmlRdtProgramType valueOf(final int inIndex) {
    // Index 0 gives INITIALIZED; a negative or too-large index throws
    // ArrayIndexOutOfBoundsException.
    return values()[inIndex];
  }

}
