package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.IEcn4Context;

/**
 * This is basically a command pattern interface for tasks that are queued in an {@link ITaskQueue}.
 *
 */
public interface ITask  {
  /**
   * This method is used to execute the task.
   *
   * @param inEcn4Context The context to use when executing.
   */
  void execute(final IEcn4Context inEcn4Context);
}
