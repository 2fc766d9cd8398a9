package com.talbero.ecn4.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * Provides an interface for getting streams which may be needed for data exchanges.
 */

public interface IStreamProvider {

    /**
     * These streams are valid until close is called.
     */
    @NotNull
    public OutputStream getOutputStream() throws IOException;

    @NotNull
    public InputStream getInputStream() throws IOException;

    public void close() throws IOException;
}
