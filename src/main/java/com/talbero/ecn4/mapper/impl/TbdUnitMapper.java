/*
 * Holds TbdUnit objects in a mapper-owned in-memory store and routes the add, update, remove and
 * removeByKey calls of ITbdUnitMapper to the base mapper with Updater.ECN4. The context and access
 * protector are not used here directly; they go straight to the AbstractDomainObjectMapper
 * constructor.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TbdUnitMapper extends AbstractDomainObjectMapper<TbdUnit> implements ITbdUnitMapper {
    public TbdUnitMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<TbdUnit>(), inContext, inProtector );
    }

    @Override
    public void add(@NotNull final TbdUnit inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final TbdUnit inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final TbdUnit inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Owner is the Originator named "XPS", resolved via valueOf each time.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
