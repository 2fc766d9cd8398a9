package com.talbero.ecn4.memory.api;

/**
 * This interface is used to provide a mechanism as a queue for tasks that need the in memory store to be ready.
 *
 */
public interface ITaskQueue {
  /**
   * Add a task to run when the resource is ready.
   *
   * @param inTask The task to be added.
   */
  void add(final ITask inTask);

  /**
   * This method is used to process all the tasks in the task queue until there are no more tasks left. It assumes that
   * the bento model is in a state ready for tasks to operate on it.
   */
  void process();
}
