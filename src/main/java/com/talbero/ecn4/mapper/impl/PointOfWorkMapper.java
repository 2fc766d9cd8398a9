/*
 * Handles PointOfWork objects by handing storage to a private in-memory store and all change logic
 * to AbstractDomainObjectMapper. Each interface change method forwards to the base overload with
 * Updater.ECN4 as the updater, so callers of IPointOfWorkMapper cannot choose a different updater
 * through these methods.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IPointOfWorkMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PointOfWorkMapper extends AbstractDomainObjectMapper<PointOfWork> implements IPointOfWorkMapper {
    public PointOfWorkMapper(@NotNull final IEcn4Context inContext, @NotNull IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<PointOfWork>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull PointOfWork inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull PointOfWork inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull PointOfWork inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * The owner name "XPS" is looked up through Originator.valueOf every time this is called.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
