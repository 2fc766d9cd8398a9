/*
 * Keeps EcUser objects in an in-memory store and sends every one-argument add, update, remove and
 * removeByKey through the inherited overload that records Updater.ECN4 as the updater. The owner
 * reported by getOwner is XPS.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IEcUserMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.EcUser;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EcUserMapper extends AbstractDomainObjectMapper<EcUser> implements IEcUserMapper {

    public EcUserMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        super(new MemoryDomainObjectStore<EcUser>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final EcUser inDomainObject) {
        // The updater is fixed here, so every add made through this method is attributed to ECN4.
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final EcUser inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final EcUser inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        // A null key is forwarded unchanged to the two-argument form.
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("XPS");
    }
}
