/*
 * Holds ContainerMovement objects in an in-memory store and forwards every one-argument mutation
 * to the inherited overload tagged with Updater.ECN4. Its owner is the ECN4 originator, so both
 * the updater passed on and the reported owner name ECN4.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IContainerMovementMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.ContainerMovement;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerMovementMapper extends AbstractDomainObjectMapper<ContainerMovement> implements IContainerMovementMapper {

    public ContainerMovementMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<ContainerMovement>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final ContainerMovement inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final ContainerMovement inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final ContainerMovement inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        // The owner is looked up from the string ECN4 on every call, matching the Updater.ECN4
        // value used by the mutation methods above.
        return Originator.valueOf("ECN4");
    }
}
