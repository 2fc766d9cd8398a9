/*
 * Key-indexed collection of domain objects, where each object is stored, removed and looked up by
 * its Long domain key.
 */
package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.api.IDomainObject;

import java.util.Collection;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IDomainObjectStore<T extends IDomainObject> {

    void put(@NotNull T o);

    /**
     * Returns the object that was removed, or null; a null key is permitted by the signature.
     */
    @Nullable
    T remove(@Nullable Long domainObjectKey);

    @NotNull
    Collection<T> values();

    @NotNull
    Set<Long> keySet();

    int size();

    @Nullable
    T getByDomainObjectKey(@Nullable Long domainObjectKey);
}
