package com.talbero.ecn4.variform;

/**
 * Holds names of variform tables, used as plain string keys.
 */
public class Ecn4Variforms {
    /**
     * A table with values related to scheduled task control.
     */
    public static final String TABLE_SCHEDULED_TASK_CONTROL = "TABLE_SCHEDULED_TASK_CONTROL";

}
