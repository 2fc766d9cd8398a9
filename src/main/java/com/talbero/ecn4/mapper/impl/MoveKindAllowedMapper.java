/*
 * Mapper for MoveKindAllowed objects built on AbstractDomainObjectMapper with a fresh
 * MemoryDomainObjectStore per instance, so each mapper holds its own map. Its single-argument
 * change methods are thin wrappers that tag every add, update, remove and key removal with
 * Updater.ECN4 before the base class handles it.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IMoveKindAllowedMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.MoveKindAllowed;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MoveKindAllowedMapper extends AbstractDomainObjectMapper<MoveKindAllowed> implements IMoveKindAllowedMapper {
    public MoveKindAllowedMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super( new MemoryDomainObjectStore<MoveKindAllowed>(), inContext, inProtector );
    }

    @Override
    public void add(@NotNull final MoveKindAllowed inDomainObject) { add( inDomainObject, Updater.ECN4 ); }

    @Override
    public void update(@NotNull final MoveKindAllowed inDomainObject) { update( inDomainObject, Updater.ECN4 ); }

    @Override
    public void remove(@NotNull final MoveKindAllowed inDomainObject) { remove( inDomainObject, Updater.ECN4 ); }

    @Override
    public void removeByKey(@Nullable final Long inKey) { removeByKey( inKey, Updater.ECN4 ); }

    /**
     * Reports "XPS" as owner, resolved through Originator.valueOf on each call.
     */
    @Override
    @NotNull
    public Originator getOwner() { return Originator.valueOf( "XPS" ); }
}
