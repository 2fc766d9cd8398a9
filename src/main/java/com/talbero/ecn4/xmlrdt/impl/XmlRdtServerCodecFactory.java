package com.talbero.ecn4.xmlrdt.impl;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.jetbrains.annotations.NotNull;

/**
 * Creates References to the protocol encoder/decoder.
 */
public final class XmlRdtServerCodecFactory implements ProtocolCodecFactory
{

  //~ Public methods -----------------------------------------------------------

  public ProtocolEncoder getEncoder(@NotNull IoSession inSession)
  {
    // The same encoder and decoder instances are handed to every session, so they are shared
    // across all sessions.
    return _responseEncoder;
  }

  public ProtocolDecoder getDecoder(@NotNull IoSession inSession)
  {
    return _requestDecoder;
  }

  //~ Variables ----------------------------------------------------------------

  /**
   * The encoder is returned for all XmlRdtEnvelope objects send to the client.
   */
  @NotNull
  private final ProtocolEncoder _responseEncoder = new XmlRdtProtocolEncoder();
  /**
   * The decoder is used for all messages received from the client.
   */
  private final ProtocolDecoder _requestDecoder = new XmlRdtProtocolDecoder();
}
