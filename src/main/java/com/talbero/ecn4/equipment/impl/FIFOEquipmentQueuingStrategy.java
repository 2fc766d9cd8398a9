/*
 * Queues equipment strictly in arrival order by appending each group to the tail of the given
 * queue, where it gets the tail's position plus 1.0 and never overtakes groups already waiting.
 * Because nothing is ever reordered, integrity updates do no work, and the strategy reports its
 * class name as its name.
 */
package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.model.impl.Che;

import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * First-in-first-out equipment queuing strategy that appends each group to the end of the queue.
 */
@ThreadSafe
public class FIFOEquipmentQueuingStrategy extends AbstractEquipmentQueuingStrategy {


    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("initialized FIFOEquipmentQueuingStrategy...");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void addToQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull List<Che> inEquipmentGroup) {
        // The queue itself rejects the group if any member is already queued.
        inEquipmentQueue.add(inEquipmentGroup);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateQueueIntegrity(@NotNull IEquipmentQueue inEquipmentQueue) {
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getName() {
        // getClass() reports a subclass's own name when this class is extended.
        return getClass().getCanonicalName();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String toLogString() {
        return getName();
    }

    private static final Logger LOGGER = Logger.getLogger(FIFOEquipmentQueuingStrategy.class);
}
