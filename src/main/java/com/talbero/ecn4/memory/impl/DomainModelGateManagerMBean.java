package com.talbero.ecn4.memory.impl;

import java.io.IOException;

/**
 * Management view of the gate's pending queue sizes.
 */
public interface DomainModelGateManagerMBean {

    /**
     * Get insert queue size
     */
    int getInsertQueueSize() throws IOException;

    /**
     * Get delete queue size
     */
    int getDeleteQueueSize() throws IOException;

    /**
     * Get unit queue size
     */
    int getUnitQueueSize() throws IOException;

    /**
     * Get WI queue size
     */
    int getWorkInstructionQueueSize() throws IOException;
}
