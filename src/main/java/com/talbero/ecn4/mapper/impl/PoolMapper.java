/*
 * Keeps Pool objects in an in-memory store owned by this mapper, with the access protector and
 * context passed through to the base mapper. add, update, remove and removeByKey supply
 * Updater.ECN4 and defer to the base class's two-argument overloads.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IPoolMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PoolMapper extends AbstractDomainObjectMapper<Pool> implements IPoolMapper {
    /**
     * A new store is created per mapper instance, so two PoolMapper objects never share stored
     * pools.
     */
    public PoolMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<Pool>(), inContext, inProtector );
    }

    @Override
    public void add(@NotNull final Pool inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final Pool inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final Pool inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
