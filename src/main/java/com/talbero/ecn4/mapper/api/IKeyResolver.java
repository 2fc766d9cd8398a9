package com.talbero.ecn4.mapper.api;

import com.talbero.ecn4.model.api.IDomainObject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Resolves foreign keys from a dependent object; callers must handle a null result when resolution
 * fails.
 */
public interface IKeyResolver {

    /**
     * Return a foreign key value if it can be resolved. Otherwise the {@code null} is returned.
     *
     * @param reference of a dependent DO
     * @return foreign key or {@code null}
     */
    @Nullable
    Long getContextualForeignKey(@NotNull IDomainObject reference);
}
