/*
 * MINA encoder that serializes each outgoing BentoNodeEnvelope to its framed bytes and writes them
 * as one buffer, logging each step under the server name at debug level.
 */
package com.talbero.ecn4.bento;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.jetbrains.annotations.NotNull;

public final class BentoNodeEnvelopeEncoder extends ProtocolEncoderAdapter {
    public void encode(@NotNull final IoSession inSession, @NotNull final Object inMessage,
                       @NotNull final ProtocolEncoderOutput inEncoderOutput) throws IOException {
        BentoNodeEnvelope responseEnvelope;
        byte[] fullMessage;
        IoBuffer buffer;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered encoding " + _serverName + " server response...");
        }
        // Only BentoNodeEnvelope objects can be encoded; anything else written to the session
        // fails here with ClassCastException.
        responseEnvelope = (BentoNodeEnvelope)inMessage;
        fullMessage = responseEnvelope.getFullMessageAsByteArray();
        // Heap buffer sized to the exact frame, so the put fills it completely.
        buffer = IoBuffer.allocate(fullMessage.length, false);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...encoded " + _serverName + " server response into buffer...");
        }
        buffer.put(fullMessage);
        // Flipping sets the limit to the written length and the position to zero; without it the
        // output would see no remaining bytes.
        buffer.flip();
        inEncoderOutput.write(buffer);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...finished encoding " + _serverName + " server response");
        }
    }

    /**
     * Constructor.
     *
     * @param inServerName Label for server.
     */
    public BentoNodeEnvelopeEncoder(@NotNull final String inServerName) {
        _serverName = inServerName;
    }

    @NotNull
    private final String _serverName;
    private static final Logger LOGGER = Logger.getLogger(BentoNodeEnvelopeEncoder.class);

}
