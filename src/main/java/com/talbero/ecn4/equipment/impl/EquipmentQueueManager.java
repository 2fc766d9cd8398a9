package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.equipment.api.IEquipmentQueueManager;
import com.talbero.ecn4.model.impl.PointOfWork;

import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

/**
 * Reference implementation, which is backed by {@link java.util.Map}
 *
 */
public final class EquipmentQueueManager implements IEquipmentQueueManager {

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IEquipmentQueue getQueue(@NotNull final PointOfWork inPointOfWork, @NotNull final IEcn4Context inContext) {
        // A lookup followed by a separate put is not atomic, so two concurrent first calls for one
        // PoW may each create a queue and the later put wins.
        Long pointOfWorkKey = inPointOfWork.getKey();
        IEquipmentQueue queue = _queues.get(pointOfWorkKey);
        if (queue != null) {
            return queue;
        }
        EquipmentQueue newQueue = new EquipmentQueue(inPointOfWork, inContext);
        _queues.put(pointOfWorkKey, newQueue);
        return newQueue;
    }

    @NotNull
    private final ConcurrentHashMap<Long, IEquipmentQueue> _queues = new ConcurrentHashMap<Long, IEquipmentQueue>();
}
