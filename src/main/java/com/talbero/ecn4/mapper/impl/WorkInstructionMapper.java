/*
 * Maps WorkInstruction domain objects on top of the shared mapper base class, backed by an
 * in-memory store. The one-argument add, update, remove and removeByKey each forward to the base
 * class overload that takes an Updater, always passing Updater.ECN4, and getOwner names the XPS
 * originator.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WorkInstructionMapper extends AbstractDomainObjectMapper<WorkInstruction> implements IWorkInstructionMapper {

    public WorkInstructionMapper(@NotNull IEcn4Context inContext, @NotNull IAccessProtector inProtector) {
        // Each mapper instance gets its own newly created store rather than a shared one.
        super(new MemoryDomainObjectStore<>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull WorkInstruction inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull WorkInstruction inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull WorkInstruction inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        // The originator is resolved by name on every call rather than held in a field.
        return Originator.valueOf("XPS");
    }
}
