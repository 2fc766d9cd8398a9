package com.talbero.ecn4.xmlrdt.impl;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.jetbrains.annotations.NotNull;

/**
 * MINA socket decoder for XMLRDT messages.
 */
public final class XmlRdtProtocolDecoder extends CumulativeProtocolDecoder {
    /**
     * Splits the accumulated socket bytes into complete XMLRDT envelopes.
     * CumulativeProtocolDecoder keeps unconsumed bytes for the next read.
     */
    public XmlRdtProtocolDecoder() {
    }

    /**
     * <p>{@inheritDoc}</p>
     * <p/>
     * One byte buffer with multiple XMLRDT envelopes/messages get parsed out as a list of messages.
     * <p/>
     * Output is pushed through the inDecoderOutput, and the return value controls additional decoding.
     * true results in another decode being scheduled.  false stops depending on whether there is pending
     * data.
     *
     * @param inSession session
     * @param inByteBuffer input bytes
     */
    protected boolean doDecode(@NotNull final IoSession inSession, 
                            @NotNull final IoBuffer inByteBuffer, 
                            @NotNull final ProtocolDecoderOutput inDecoderOutput) throws Exception {
        LOGGER.debug("Entered decode XMLRDT bytes into XmlRdtEnvelope ...");
        // Counts only complete envelopes, so a partial trailing message is left in the buffer
        // untouched.
        final int fullXmlRdtEnvelopesInBuffer = XmlRdtEnvelope.getNumberOfXmlRdtEnvelopesInBuffer(inByteBuffer);
        // Returning false without consuming bytes makes the base class wait for more data instead
        // of looping.
        if (fullXmlRdtEnvelopesInBuffer == 0) {
            // We don't have a full message, try calling it again later
            return false;
        }

        final SocketAddress socketAddress = inSession.getRemoteAddress();

        final List<XmlRdtEnvelope> requestEnvelopes = new ArrayList<>();
        // Each fromByteBuffer call advances the buffer position past one envelope. The count must
        // therefore match exactly, or a read would start mid-message.
        for (int index = 0; index < fullXmlRdtEnvelopesInBuffer; index++) {
            final XmlRdtEnvelope requestEnvelope = new XmlRdtEnvelope();
            requestEnvelope.setSocketInfo(String.format("%s", socketAddress));
            requestEnvelope.fromByteBuffer(inByteBuffer);
            requestEnvelopes.add(requestEnvelope);
        }

        // All envelopes from one read go downstream as a single List, not one write per envelope.
        inDecoderOutput.write(requestEnvelopes);

        // Returning true after consuming bytes lets the base class call again on any remaining
        // data.
        return true;
    }
    
    private static final Logger LOGGER = Logger.getLogger(XmlRdtProtocolDecoder.class);
}
