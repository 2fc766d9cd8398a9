/*
 * Maps TransferPoint objects with the shared AbstractDomainObjectMapper logic over an in-memory
 * store created for this instance. The interface change methods differ from the base overloads
 * only by adding Updater.ECN4, so a change to how updaters are handled belongs in the base class,
 * not here.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ITransferPointMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.TransferPoint;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransferPointMapper extends AbstractDomainObjectMapper<TransferPoint> implements ITransferPointMapper {
    public TransferPointMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<TransferPoint>(), inContext, inProtector );
    }

    @Override
    public void add(@NotNull final TransferPoint inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final TransferPoint inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final TransferPoint inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Reports "XPS" as owner, the same as most mappers in this package.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
