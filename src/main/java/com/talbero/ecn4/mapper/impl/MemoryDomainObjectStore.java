/*
 * Keeps domain objects in a HashMap keyed by each object's getKey value, giving the mappers in
 * this package their in-memory storage.
 */
package com.talbero.ecn4.mapper.impl;

import com.talbero.ecn4.mapper.api.IDomainObjectStore;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MemoryDomainObjectStore<T extends IDomainObject> implements IDomainObjectStore<T> {

    @NotNull
    private final Map<Long, T> _domainObjects = new HashMap<Long, T>();

    /**
     * Package-private, so only classes in this package, such as the mappers, can create a store.
     */
    MemoryDomainObjectStore() {
    }

    @Override
    public void put(@NotNull final T inDomainObject ) {
        final Long domainObjectKey = inDomainObject.getKey();
        _domainObjects.put( domainObjectKey, inDomainObject);
    }

    @Nullable
    @Override
    public T remove(@Nullable final Long inKey) {
        // An absent key returns null and leaves the map unchanged.
        final T domainObject = _domainObjects.remove( inKey );
        return domainObject;
    }

    @NotNull
    @Override
    public Collection<T> values() {
        return Collections.unmodifiableCollection( _domainObjects.values() );
    }

    @NotNull
    @Override
    public Set<Long> keySet() {
        return Collections.unmodifiableSet( _domainObjects.keySet());
    }

    @Override
    public int size() {
        return _domainObjects.size();
    }

    @Nullable
    @Override
    public T getByDomainObjectKey(@Nullable final Long inKey) {
        return _domainObjects.get( inKey );
    }
}
