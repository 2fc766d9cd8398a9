/*
 * Mapper for StackStatus objects: the base class does the work against a per-instance
 * MemoryDomainObjectStore, and this class only fixes the updater and the owner. The four
 * one-argument change methods call their base overloads with Updater.ECN4, so any checks on those
 * operations come from the base class.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IStackStatusMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StackStatusMapper extends AbstractDomainObjectMapper<StackStatus> implements IStackStatusMapper {
    public StackStatusMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<StackStatus>(), inContext, inProtector );
    }

    @Override
    public void add(@NotNull final StackStatus inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final StackStatus inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final StackStatus inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Returns the Originator named "XPS" on each call.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
