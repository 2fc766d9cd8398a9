/*
 * Supplies MINA with the APS decoder and encoder. One instance of each is created with the factory
 * and handed out for every session.
 */
package com.talbero.ecn4.ocr.protocol.aps;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.jetbrains.annotations.NotNull;

public final class ApsServerCodecFactory implements ProtocolCodecFactory
{
  @NotNull
  private final ApsProtocolDecoder _apsProtocolDecoder;
  @NotNull
  private final ApsProtocolEncoder _apsProtocolEncoder;

  public ApsServerCodecFactory() {
    // One decoder can serve all sessions because it has no per-connection fields;
    // CumulativeProtocolDecoder keeps leftover bytes in the session itself.
    _apsProtocolDecoder = new ApsProtocolDecoder();
    _apsProtocolEncoder = new ApsProtocolEncoder();
  }

  @NotNull
  public ProtocolEncoder getEncoder(@NotNull IoSession inSession)  {
    return _apsProtocolEncoder;
  }

  @NotNull
  public ProtocolDecoder getDecoder(@NotNull IoSession inSession) {
    return _apsProtocolDecoder;
  }
}
