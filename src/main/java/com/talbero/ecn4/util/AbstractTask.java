package com.talbero.ecn4.util;

import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.jetbrains.annotations.NotNull;

/**
 * Base for scheduled tasks. The polling interval fixes the kind: exactly -1 is one-time, any other
 * negative value is indefinite periodic, and zero or more is finite periodic. Subclasses supply
 * only the work.
 */
public abstract class AbstractTask implements ITask
{
  @NotNull
  private final String _taskId;
  @NotNull
  private final String _groupId;
  @NotNull
  private final String _taskName;
  private final long _interval;
  /**
   * Milliseconds of the last run. It stays 0 until setLastExecution is called, and toString prints
   * that 0 as a raw number.
   */
  private long _lastExecution;
  @NotNull
  private TaskExecutionState _executionState;

//------------------------------------------------------------------------------------------------------------------

  private static final int ONE_TIME_TASK_INTERVAL = -1;

//------------------------------------------------------------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  /**
   * Constructs a new task with a given id, group id, and task name. The newly constructed task's polling interval will
   * be set to a value of <code>-1</code> which indicated that the task is to be executed only once. This means that
   * <code>{@link ITask#isOneTimeTask()}</code> will return <code>true</code>.
   *
   * @param inTaskId     task id
   * @param inGroupId    group id
   * @param inTaskName   task name
   */
  protected AbstractTask(@NotNull final String inTaskId, @NotNull final String inGroupId,
                         @NotNull final String inTaskName)
  {
    // Delegates with -1, so isOneTimeTask() returns true. Because -1 is also negative,
    // isIndefinitePeriodicTask() returns true for such a task as well.
    this(inTaskId, inGroupId, inTaskName, ONE_TIME_TASK_INTERVAL);
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * Constructs a new task with a given id, goup id and task name. The given polling interval may either
   * be a positive value, zero, or a negative value other than <code>-1</code>. For the latter, <code>{@link
   * ITask#isIndefinitePeriodicTask()}</code> will return <code>true</code>. For <code>-1</code> ({@link
   * AbstractTask#ONE_TIME_TASK_INTERVAL}), <code>{@link ITask#isOneTimeTask()}</code> will return <code>true</code>.
   * For a value >= <code>0</code>, the newly constructed task is a so-called finite periodic task.
   *
   * @param inTaskId            task id
   * @param inGroupId           group id
   * @param inTaskName          task name
   * @param inPollingInterval   polling interval of the task
   */
  protected AbstractTask(@NotNull final String inTaskId, @NotNull final String inGroupId,
                         @NotNull final String inTaskName, final long inPollingInterval)
  {
    _taskId = inTaskId;
    _groupId = inGroupId;
    _taskName = inTaskName;
    // The value is stored as given, with no range check, so any long is accepted and decides the
    // task kind.
    _interval = inPollingInterval;
    _lastExecution = 0L;
    _executionState = TaskExecutionState.INITIAL;
  }

//------------------------------------------------------------------------------------------------------------------
//---------------------------------------------  ITask  ------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see com.talbero.ecn4.util.ITask#getTaskId()
   */
  @NotNull
  @Override
  public String getTaskId()
  {
    return _taskId;
  }

//------------------------------------------------------------------------------------------------------------------

  @NotNull
  @Override
  public String getGroupId()
  {
    return _groupId;
  }

//------------------------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see com.talbero.ecn4.util.ITask#getTaskName()
   */
  @NotNull
  @Override
  public String getTaskName()
  {
    return _taskName;
  }

//------------------------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see com.talbero.ecn4.util.ITask#getPollingInterval()
   */
  @Override
  public long getPollingInterval()
  {
    return _interval;
  }

//------------------------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see com.talbero.ecn4.util.ITask#getLastExecution()
   */
  @Override
  public long getLastExecution()
  {
    return _lastExecution;
  }

//------------------------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see com.talbero.ecn4.util.ITask#setLastExecution(long)
   */
  @Override
  public void setLastExecution(final long inTimeInMillis)
  {
    _lastExecution = inTimeInMillis;
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @NotNull
  @Override
  public TaskExecutionState getExecutionState()
  {
    return _executionState;
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   */
  @Override
  public void setExecutionState(@NotNull final TaskExecutionState inExecutionState)
  {
    _executionState = inExecutionState;
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   * <p>
   * <b>Implementation note:</b>
   * This implementation simply checks if the polling interval is equal to <code>-1</code> ({@link
   * AbstractTask#ONE_TIME_TASK_INTERVAL}).
   * </p>
   */
  @Override
  public boolean isOneTimeTask()
  {
    return _interval == ONE_TIME_TASK_INTERVAL;
  }

//------------------------------------------------------------------------------------------------------------------

  /**
   * {@inheritDoc}
   * <p>
   * <b>Implementation note:</b>
   * This implementation simply checks if the polling interval is a negative value. See {@link
   * AbstractTask#AbstractTask(String, String, String, long)} for details.
   * </p>
   */
  @Override
  public boolean isIndefinitePeriodicTask()
  {
    // Every negative interval passes this check, -1 included. Callers that must tell the two apart
    // need to test isOneTimeTask() first.
    return _interval < 0L;
  }

//------------------------------------------------------------------------------------------------------------------
//--------------------------------------------  Utils  -------------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  private static String formatInterval(final long inTimeInMilis)
  {
    // -1 is a marker, not a duration, so it is printed as "-1" rather than as a time.
    if (inTimeInMilis == ONE_TIME_TASK_INTERVAL)
    {
      return String.valueOf(inTimeInMilis);
    }

    // Splits the interval into hours, minutes, seconds and millis, each taken from what the larger
    // units leave. For example, 3723004 ms gives 1 h, 2 min, 3 s and 4 ms, printed as
    // "01:02:03.004".
    final long hr = TimeUnit.MILLISECONDS.toHours(inTimeInMilis);
    final long min = TimeUnit.MILLISECONDS.toMinutes(inTimeInMilis - TimeUnit.HOURS.toMillis(hr));
    final long sec = TimeUnit.MILLISECONDS.toSeconds(inTimeInMilis - TimeUnit.HOURS.toMillis(hr) -
      TimeUnit.MINUTES.toMillis(min));
    final long ms = TimeUnit.MILLISECONDS.toMillis(inTimeInMilis - TimeUnit.HOURS.toMillis(hr)
      - TimeUnit.MINUTES.toMillis(min) - TimeUnit.SECONDS.toMillis(sec));

    // Hours are not capped at 24, so long intervals show hour counts above 23. Negative intervals
    // other than -1 come out with signed fields.
    return String.format("%02d:%02d:%02d.%03d", hr, min, sec, ms);
  }

//------------------------------------------------------------------------------------------------------------------

  private static String formatTime(final long inTimeInMilis)
  {
    // 0 means the task has never run, so it is printed as "0" instead of a midnight-looking time.
    if (inTimeInMilis == 0L)
    {
      return Long.toString(inTimeInMilis);
    }

    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
    // pattern shows only time of day, in the default time zone, and no date.
    final SimpleDateFormat simpleDateLoggingFormat = new SimpleDateFormat("HH:mm:ss,SSS");
    return simpleDateLoggingFormat.format(inTimeInMilis);
  }

//------------------------------------------------------------------------------------------------------------------
//-------------------------------------- Object.toString() ---------------------------------------------------------
//------------------------------------------------------------------------------------------------------------------

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString()
  {
    final ToStringBuilder builder = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);

    builder.append("taskId", _taskId);
    builder.append("groupId", _groupId);
    builder.append("taskName", _taskName);
    builder.append("interval", formatInterval(_interval));
    builder.append("lastExecution", formatTime(_lastExecution));
    builder.append("executionState", _executionState);

    return builder.toString();
  }

//------------------------------------------------------------------------------------------------------------------
}
