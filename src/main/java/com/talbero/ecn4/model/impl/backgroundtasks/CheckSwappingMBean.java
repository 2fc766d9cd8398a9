package com.talbero.ecn4.model.impl.backgroundtasks;

/**
 * Management interface for starting, stopping and inspecting the single check swapping task.
 */
public interface CheckSwappingMBean {
  public static final String MBEAN_NAME = "com.talbero.ecn4.model.impl.backgroundtasks.CheckSwapping:type=CheckSwap";

  /**
   * Get scheduled execution interval for the check swapping task
   *
   * @return the interval in seconds
   */
  int getScheduledExecutionInterval();

  /**
   * Get next run time for last executed task
   *
   * @return the next run time, or 0 if no task is active
   */
  long getLastExecutedTaskNextRunTime();

  /**
   * Stop existing task and start a new one.
   */
  void startCheckSwappingTask();

  /**
   * remove task from task scheduler
   */
  void stopCheckSwappingTask();
}
