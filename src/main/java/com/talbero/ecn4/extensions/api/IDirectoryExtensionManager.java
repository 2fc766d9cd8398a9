package com.talbero.ecn4.extensions.api;

import org.jetbrains.annotations.NotNull;

/**
 * Directory manager working off URLs in the classpath.
 *
 */
public interface IDirectoryExtensionManager<T> {
    /**
     * This will reload the internal Iterable of items, and should be called when a classloader refresh is required.
     */
    void reload();

    /**
     * This will return the Iterator, it should still be able to return the iterator even though there is nothing in it.
     * @return the items, possibly empty
     */
    @NotNull
    Iterable<T> getIterator();

    @NotNull
    String toLogString();
}
