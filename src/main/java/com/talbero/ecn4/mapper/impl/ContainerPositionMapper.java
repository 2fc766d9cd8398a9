/*
 * Mapper for ContainerPosition objects that keeps them in a MemoryDomainObjectStore and passes
 * Updater.ECN4 along with each add, update, remove and removeByKey it receives. The owner reported
 * is N4, the same as for containers, while the updater stays ECN4.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerPositionMapper extends AbstractDomainObjectMapper<ContainerPosition> implements IContainerPositionMapper {

    public ContainerPositionMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        // The context and protector are passed straight to the base class unchanged.
        super(new MemoryDomainObjectStore<ContainerPosition>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final ContainerPosition inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final ContainerPosition inDomainObject) {
        // Updates go through the same kind of two-argument overload as adds; any checks they
        // perform lie with the base class.
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final ContainerPosition inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("N4");
    }
}
