package com.talbero.ecn4.util;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * This interface is for doing something like this:
 * - an application gets free text parameters from the outside world
 * - application turns these parameters to a "ready to use stream" by means of a factory
 * - application shall know when the terminal shall be closed (a call to the IStreamProvider#close() method)
 */

public interface IStreamProviderFactory {

    /**
     * Each call creates a new provider, and the caller must close it.
     */
    @NotNull
    IStreamProvider createStreamProvider() throws IOException;
}
