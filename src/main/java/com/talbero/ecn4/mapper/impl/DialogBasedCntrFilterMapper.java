/*
 * Keeps DialogBasedCntrFilter objects in an in-memory store and routes each single-argument
 * mutation to the inherited two-argument form with Updater.ECN4 as the updater. getOwner reports
 * XPS as the originator for these objects.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.api.IAccessProtector;
import com.talbero.ecn4.mapper.api.IDialogBasedCntrFilterMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.DialogBasedCntrFilter;
import com.talbero.xpscache.Originator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DialogBasedCntrFilterMapper extends AbstractDomainObjectMapper<DialogBasedCntrFilter> implements IDialogBasedCntrFilterMapper {

    public DialogBasedCntrFilterMapper(@NotNull final IEcn4Context inContext, @NotNull final IAccessProtector inProtector) {
        // A new in-memory store is built for each instance and handed to the base class together
        // with the context and access protector.
        super(new MemoryDomainObjectStore<DialogBasedCntrFilter>(), inContext, inProtector);
    }

    @Override
    public void add(@NotNull final DialogBasedCntrFilter inDomainObject) {
        add(inDomainObject, Updater.ECN4);
    }

    @Override
    public void update(@NotNull final DialogBasedCntrFilter inDomainObject) {
        update(inDomainObject, Updater.ECN4);
    }

    @Override
    public void remove(@NotNull final DialogBasedCntrFilter inDomainObject) {
        remove(inDomainObject, Updater.ECN4);
    }

    @Override
    public void removeByKey(@Nullable final Long inKey) {
        // The key may be null; it is forwarded as is.
        removeByKey(inKey, Updater.ECN4);
    }

    @Override
    @NotNull
    public Originator getOwner() {
        return Originator.valueOf("XPS");
    }
}
