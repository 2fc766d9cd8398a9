/*
 * Stores SharedParameter objects in memory through AbstractDomainObjectMapper, which receives the
 * store, context and access protector from the constructor. Every change made through the
 * ISharedParameterMapper methods here is forwarded with Updater.ECN4, including removal by key,
 * where a null key is accepted and passed on unchanged.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ISharedParameterMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.SharedParameter;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SharedParameterMapper extends AbstractDomainObjectMapper<SharedParameter> implements ISharedParameterMapper {
    public SharedParameterMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<SharedParameter>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final SharedParameter inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final SharedParameter inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull SharedParameter inDomainObject) {
        remove( inDomainObject, Updater.ECN4 );
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Owner is "XPS", matching most of the other mappers in this package.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
