/*
 * A store that keeps nothing: put discards its argument, remove and getByDomainObjectKey return
 * null for any key, and values, keySet and size report an empty store.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.mapper.api.IDomainObjectStore;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TransientDomainObjectStore<T extends IDomainObject> implements IDomainObjectStore<T> {

    @Override
    public void put(@NotNull final T inDomainObject ) {
    }

    @Override
    public T remove(@Nullable final Long inKey) {
        return null;
    }

    @NotNull
    @Override
    public Collection<T> values() {
        return Collections.emptyList();
    }

    @NotNull
    @Override
    public Set<Long> keySet() {
        return Collections.emptySet();
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public T getByDomainObjectKey(@Nullable final Long inKey) {
        return null;
    }
}
