package com.talbero.ecn4.model.api;

/**
 * The garbage collector interface. Used to collect and remove objects from the central manager.
 */
public interface IGarbageCollector {

    /**
     * This collects unused objects and unregisters them from the caches.
     *
     * @param targetCollectionSize the size to which to reduce the collection at most.
     * @param maxTimeToLiveSeconds the max time to live of an object in seconds
     * @return the number of removed objects
     */
    int collectObjects(int targetCollectionSize, int maxTimeToLiveSeconds);
}
