package com.talbero.ecn4;

import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.metafields.MetafieldIdFactory;

/**
 * BizMetafield for ECN4 classes
 * <p/>
 */
public interface Ecn4BizMetafield {
    /**
     * Identifies a task.
     */
    public static final MetafieldId TASK_ID = MetafieldIdFactory.valueOf("taskId");

    /**
     * Refers to a task group.
     */
    public static final MetafieldId GROUP_ID = MetafieldIdFactory.valueOf("groupId");

    /**
     * Refers to the task name.
     */
    public static final MetafieldId TASK_NAME = MetafieldIdFactory.valueOf("taskName");

    /**
     * Polling interval.
     */
    public static final MetafieldId POLLING_INTERVAL = MetafieldIdFactory.valueOf("pollingInterval");

    /**
     * The last time the task was executed.
     */
    public static final MetafieldId LAST_TASK_EXECUTION = MetafieldIdFactory.valueOf("lastTaskExecution");

    /**
     * The state of the task's execution.
     */
    public static final MetafieldId EXECUTION_STATE = MetafieldIdFactory.valueOf("executionState");
}
