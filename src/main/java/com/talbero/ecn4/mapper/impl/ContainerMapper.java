/*
 * Mapper for Container objects kept in an in-memory store; the single-argument add, update, remove
 * and removeByKey overrides supply Updater.ECN4 to the inherited two-argument forms. Unlike the
 * Che mappers, getOwner reports N4 as the originator.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IContainerMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ContainerMapper extends AbstractDomainObjectMapper<Container> implements IContainerMapper {

    public ContainerMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<Container>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final Container inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final Container inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final Container inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        // N4 rather than XPS or ECN4 is the owner reported for containers, even though changes
        // made here are still tagged with Updater.ECN4.
        return Originator.valueOf("N4");
    }
}
