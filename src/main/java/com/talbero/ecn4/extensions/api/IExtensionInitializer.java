package com.talbero.ecn4.extensions.api;

import org.jetbrains.annotations.NotNull;

/**
 * Callback for initialising extensions before they can be used.
 *
 */
public interface IExtensionInitializer<T extends IExtension> {
    /**
     * Prepares a found extension for use; managers call it before handing the extension back.
     */
    void init(@NotNull T inExtension);
}
