/*
 * Supplies the Bento encoder and decoder for MINA's codec filter, both labelled with the same
 * server name.
 */
package com.talbero.ecn4.bento;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.jetbrains.annotations.NotNull;

public final class BentoServerCodecFactory implements ProtocolCodecFactory {
    @NotNull
    public ProtocolEncoder getEncoder(@NotNull final IoSession inSession) {
        // The session is ignored: every session gets the same encoder instance built in the
        // constructor, and getDecoder likewise shares one decoder.
        return _responseEncoder;
    }

    @NotNull
    public ProtocolDecoder getDecoder(@NotNull final IoSession inSession) {
        return _requestDecoder;
    }

    /**
     * Constructor.
     *
     * @param inServerName Label for server.
     */
    public BentoServerCodecFactory(@NotNull final String inServerName) {
        // Both instances are created once here and held in final fields.
        _responseEncoder = new BentoNodeEnvelopeEncoder(inServerName);
        _requestDecoder = new BentoNodeEnvelopeDecoder(inServerName);
    }

    @NotNull
    private final ProtocolEncoder _responseEncoder;
    @NotNull
    private final ProtocolDecoder _requestDecoder;
}
