/*
 * Maps WorkQueue domain objects through the shared mapper base class over a per-instance in-memory
 * store. Every single-argument mutation forwards to its base class overload with Updater.ECN4
 * fixed as the updater, and getOwner reports the XPS originator.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IWorkQueueMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkQueueMapper extends AbstractDomainObjectMapper<WorkQueue> implements IWorkQueueMapper {

    public WorkQueueMapper(@NotNull IEcn4Context inContext, @NotNull IAccessProtector inProtector) {
        // A fresh store is built here, so two WorkQueueMapper objects never hold the same store
        // instance.
        super(new MemoryDomainObjectStore<>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull WorkQueue inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull WorkQueue inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull WorkQueue inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable Long inKey) {
        // A null key is passed through unchanged, so how null is handled is left to the base class
        // overload.
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("XPS");
    }
}
