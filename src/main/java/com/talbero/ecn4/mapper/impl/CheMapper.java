/*
 * Mapper for Che objects backed by a MemoryDomainObjectStore; each one-argument CRUD method
 * forwards to its two-argument counterpart, stamping the change as coming from Updater.ECN4. The
 * owning originator returned by getOwner is XPS.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheMapper extends AbstractDomainObjectMapper<Che> implements ICheMapper {

    public CheMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<Che>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final Che inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final Che inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final Che inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        // A null key is passed through unchanged, so how it is treated is decided by the
        // two-argument removeByKey.
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("XPS");
    }
}
