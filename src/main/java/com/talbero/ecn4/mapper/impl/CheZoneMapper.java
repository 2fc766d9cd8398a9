/*
 * Stores CheZone objects in memory and routes each public mutation through the inherited overload
 * that records Updater.ECN4 as the source of the change, while getOwner names XPS as the
 * originator. Any lookups are inherited, since only mutations and getOwner are defined here.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements a CRUD mapper for the <code>CheZone</code> model aspect.
 */
public final class CheZoneMapper extends AbstractDomainObjectMapper<CheZone> implements ICheZoneMapper {

    public CheZoneMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        // A fresh store object is built for each mapper instance and handed to the base class
        // along with the context and protector.
        super(new MemoryDomainObjectStore<CheZone>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final CheZone inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final CheZone inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final CheZone inDomainObject) {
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
