/*
 * Management interface for starting, stopping and inspecting the work-instruction garbage
 * collector, registered under MBEAN_NAME.
 */
package com.talbero.ecn4.gc;

public interface WIGarbageCollectorMBean {

    String MBEAN_NAME = "com.talbero.ecn4.gc.WIGarbageCollector:type=GC";

    int getLastRemovedEntitiesCount();

    int getBatchSize();

    int getScheduledExecutionInterval();

    void startGarbageCollector();

    void stopGarbageCollector();
}
