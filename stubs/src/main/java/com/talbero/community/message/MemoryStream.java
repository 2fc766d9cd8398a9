// Stand-in for the maker's messaging library in-memory stream (not served by any registry).
package com.talbero.community.message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * An output stream that keeps what is written in memory, to be read back with {@link #getReadStream()}.
 * Closing it keeps the content (a read stream can still be fetched); {@link #reset()} empties it.
 */
public final class MemoryStream extends OutputStream {

    @Override
    public synchronized void write(final int inByte) {
        _buffer.write(inByte);
    }

    @Override
    public synchronized void write(@NotNull final byte[] inBytes, final int inOffset, final int inLength) {
        _buffer.write(inBytes, inOffset, inLength);
    }

    /**
     * Discards everything written so far.
     */
    public synchronized void reset() {
        _buffer.reset();
    }

    /**
     * @return a stream over a copy of the bytes written so far (later writes do not show in it)
     */
    @NotNull
    public synchronized DataInputStream getReadStream() {
        return new DataInputStream(new ByteArrayInputStream(_buffer.toByteArray()));
    }

    /**
     * @return the number of bytes written since the last reset
     */
    public synchronized int size() {
        return _buffer.size();
    }

    @Override
    public void close() {
        // The content stays available for getReadStream.
    }

    @NotNull
    private final ByteArrayOutputStream _buffer = new ByteArrayOutputStream();
}
