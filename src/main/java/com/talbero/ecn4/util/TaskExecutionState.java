package com.talbero.ecn4.util;

/**
 * An enumeration of possible task execution states. 
 */
public enum TaskExecutionState {
  /**
   * The task has been created, but not yet scheduled for execution. 
   */
  INITIAL,
  
  /**
   * The task is scheduled for execution.
   */
  ALIVE,
  
  /**
   * The task has been executed.
   */
  DONE,
  
  /**
   * The task was aborted.
   */
  ABORTED;
}
