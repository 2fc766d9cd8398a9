// Stand-in for the maker's messaging library frame header check (not served by any registry).
package com.talbero.community.message;

import java.io.DataInputStream;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Checks a frame header after {@link Message#receive} has read it and before the body is read.
 */
public interface IMessageHeaderValidator {

    /**
     * @param inMessageDataLength the body length from the header
     * @param inMessageId the message id from the header
     * @param inInputStream the stream, positioned at the start of the body
     * @throws IOException to reject the frame
     */
    void validateHeader(int inMessageDataLength, int inMessageId, @NotNull DataInputStream inInputStream)
        throws IOException;
}
