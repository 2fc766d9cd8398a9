/*
 * Turns one outgoing XmlRdtEnvelope into a single MINA buffer that holds its complete byte form,
 * and hands that buffer on in one write.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.jetbrains.annotations.NotNull;

/**
 * MINA socket encoder for XMLRDT messages.
 */
public final class XmlRdtProtocolEncoder extends ProtocolEncoderAdapter {
    public XmlRdtProtocolEncoder() {
    }
    
    /**
     * <p>{@inheritDoc}</p>
     *
     * Writes the full response envelope/message out as one byte buffer.
     *
     * @param inSession Session.
     * @param inMessage Response including envelope/message.
     */
    public void encode(@NotNull final IoSession inSession,
                            @NotNull final Object inMessage,
                            @NotNull final ProtocolEncoderOutput inEncoderOutput) {
        LOGGER.debug("Entered encode XMLRDT response into bytes ...");

        // Any other message type fails here with a ClassCastException, so only envelopes may be
        // written to a session that uses this encoder.
        final XmlRdtEnvelope responseEnvelope = (XmlRdtEnvelope) inMessage;
        final byte[] fullMessage = responseEnvelope.getFullMessageAsByteArray();

        // The buffer is a heap buffer, not a direct one, sized exactly to the message bytes.
        final IoBuffer buffer = IoBuffer.allocate(fullMessage.length, false);
        buffer.put(fullMessage);
        // flip sets the limit to the bytes just put and moves the position back to zero. Without
        // it the buffer would show nothing remaining and no bytes would be sent.
        buffer.flip();
        inEncoderOutput.write(buffer);
    }

    private static final Logger LOGGER = Logger.getLogger(XmlRdtProtocolEncoder.class);
}
