package com.talbero.ecn4.model.api;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for identifying and comparing objects.
 */
public interface IIdentifiable {

    /**
     * Compares the identifiable with another identifiable by their natural keys.
     */
    boolean equalsByKey(@Nullable IIdentifiable other);

    /**
     * Returns the object's transient key.
     */
    @NotNull
    Long getKey();

    /**
     * Returns the object's persistent key.
     */
    @NotNull
    Object getUKey();
}
