package com.talbero.ecn4.gc;

/**
 * Represents an MBean that monitors the number of removed entities during execution of garbage collector task and
 * provides a mechanism to control garbage collector task including stopping and starting it while ecn4 server is
 * running.
 */
public interface GarbageCollectorMBean {

    /**
     * Represents the "fully qualified MBean name".
     */
    public static final String MBEAN_NAME = "com.talbero.ecn4.gc.GarbageCollector:type=GC";

    /**
     * Returns the number of entities removed during the last run of the garbage collection.
     *
     * @return count of removed work assignments.
     */
    int getLastRemovedEntitiesCount();

    /**
     * Returns the currently set batch size for all future run of garbage collection.
     * @return batch size i.e., number of entities to remove in each run.
     */
    int getBatchSize();

    /**
     * Returns the time interval between two consecutive runs of the garbage collection.
     * @return scheduled execution interval for garbage collection.
     */
    int getScheduledExecutionInterval();

    /**
     * Returns the configured retention time in hours, read from settings on each call.
     */
    int getObjectRetentionTime();

    /**
     * Replaces any existing collection task with a new one built from the current settings.
     */
    void startGarbageCollector();

    /**
     * Removes the scheduled collection task if present; calling it again does nothing.
     */
    void stopGarbageCollector();

} //GarbageCollectorMBean
