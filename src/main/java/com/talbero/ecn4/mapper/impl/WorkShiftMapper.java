/*
 * Maps WorkShift domain objects through the shared mapper base class using its own in-memory
 * store. Add, update, remove and removeByKey all delegate to the base class overloads with
 * Updater.ECN4 supplied, and getOwner identifies the XPS originator.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkShiftMapper extends AbstractDomainObjectMapper<WorkShift> implements IWorkShiftMapper {

    public WorkShiftMapper(@NotNull IEcn4Context inContext, @NotNull IAccessProtector inProtector) {
        // The store is created per mapper instance and handed to the base class along with the
        // context and protector.
        super(new MemoryDomainObjectStore<>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull WorkShift inDomainObject) {
        // Callers that need a different updater must use the two-argument overload, since this one
        // always passes ECN4.
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull WorkShift inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull WorkShift inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("XPS");
    }
}
