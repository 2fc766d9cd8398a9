/*
 * Keeps CheECState objects in an in-memory store and funnels every single-argument add, update,
 * remove and removeByKey call into the inherited two-argument overload with Updater.ECN4 as the
 * updater, so callers never pass an updater themselves. getOwner reports the XPS originator for
 * this aspect.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CheECStateMapper extends AbstractDomainObjectMapper<CheECState> implements ICheECStateMapper {

    public CheECStateMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<CheECState>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final CheECState inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final CheECState inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final CheECState inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        // The originator is resolved from its name on every call rather than held in a field.
        return Originator.valueOf("XPS");
    }
}
