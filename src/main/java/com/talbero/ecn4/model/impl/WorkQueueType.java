package com.talbero.ecn4.model.impl;

import org.jetbrains.annotations.NotNull;

public enum WorkQueueType {
  DISCHARGE_WORK_QUEUE,
  LOAD_WORK_QUEUE,
  YARD_WORK_QUEUE;

  /**
   * Allows enumeration constant lookups using the integer index instead of the string constant.
   */
  @NotNull
  public static WorkQueueType valueOf(final int inIndex) {
    return values()[inIndex];
  }
}
