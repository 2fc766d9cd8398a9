/*
 * MINA decoder that turns accumulated bytes into BentoNodeEnvelope objects, one frame per doDecode
 * call, with the server name used only to label debug logs.
 */
package com.talbero.ecn4.bento;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.jetbrains.annotations.NotNull;

public final class BentoNodeEnvelopeDecoder extends CumulativeProtocolDecoder {
    @Override
    protected boolean doDecode(@NotNull final IoSession inSession, @NotNull final IoBuffer inByteBuffer,
                               @NotNull final ProtocolDecoderOutput inDecoderOutput) throws IOException {
        BentoNodeEnvelope requestEnvelope;

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Entered decoding " + _serverName + " client request...");
        }
        // Returning false tells CumulativeProtocolDecoder to keep the bytes and call again once
        // more data arrives, so a frame split across reads is decoded only when whole.
        if (!BentoNodeEnvelope.isFullRequestAvailable(inByteBuffer)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...aborted decoding incomplete " + _serverName + " client request");
            }
            return false;
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...full " + _serverName + " client request available for decoding...");
            }
            // Reading the envelope advances the buffer past the bytes it read; returning true
            // makes CumulativeProtocolDecoder call doDecode again while bytes remain.
            requestEnvelope = BentoNodeEnvelope.fromByteBuffer(inByteBuffer);
            inDecoderOutput.write(requestEnvelope);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...finished decoding " + _serverName + " client request");
            }
            return true;
        }
    }

    /**
     * Constructor.
     *
     * @param inServerName Label for server.
     */
    public BentoNodeEnvelopeDecoder(@NotNull final String inServerName) {
        _serverName = inServerName;
    }

    @NotNull
    private final String _serverName;
    private static final Logger LOGGER = Logger.getLogger(BentoNodeEnvelopeDecoder.class);


}
