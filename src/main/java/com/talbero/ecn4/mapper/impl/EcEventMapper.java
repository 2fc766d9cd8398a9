/*
 * Mapper for EcEvent objects that, unlike the other mappers here, is built on a
 * TransientDomainObjectStore instead of a memory store; each single-argument mutation is forwarded
 * to the inherited overload with Updater.ECN4. getOwner reports XPS.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EcEventMapper extends AbstractDomainObjectMapper<EcEvent> implements IEcEventMapper {

    public EcEventMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        // The store choice is the only difference from the memory-backed mappers; what transient
        // storage retains is decided by TransientDomainObjectStore.
        super(new TransientDomainObjectStore<EcEvent>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final EcEvent inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final EcEvent inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final EcEvent inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("XPS");
    }
}
