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
        // putIfAbsent is atomic, so when two first calls for one PoW race, both receive the
        // queue that was stored first.
        Long pointOfWorkKey = inPointOfWork.getKey();
        IEquipmentQueue queue = _queues.get(pointOfWorkKey);
        if (queue != null) {
            return queue;
        }
        EquipmentQueue newQueue = new EquipmentQueue(inPointOfWork, inContext);
        IEquipmentQueue existing = _queues.putIfAbsent(pointOfWorkKey, newQueue);
        return existing != null ? existing : newQueue;
    }

    @NotNull
    private final ConcurrentHashMap<Long, IEquipmentQueue> _queues = new ConcurrentHashMap<Long, IEquipmentQueue>();
}
