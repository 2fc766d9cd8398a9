package com.talbero.ecn4.cache.impl;

/**
 * Management view exposing the pending event count and the configured batch size.
 */
public interface QueuingDataSourceListenerMBean {

    /**
     * Returns size of the queue
     */
    int getQueueSize();

    /**
     * Returns size of the batch
     */
    int getBatchSize();
}
