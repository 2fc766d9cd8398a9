/*
 * Chooses the MINA protocol codec factory for an OCR provider, and returns a new
 * ApsServerCodecFactory for each APS request.
 */
package com.talbero.ecn4.ocr.protocol;

import com.talbero.ecn4.ocr.Providers;
import com.talbero.ecn4.ocr.protocol.aps.ApsServerCodecFactory;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.jetbrains.annotations.NotNull;

public final class ProtocolFactoryProvider {

  private ProtocolFactoryProvider() {
  }

  @NotNull
  public static ProtocolCodecFactory getProtocolCodecFactory(@NotNull Providers inProvider) {
    switch (inProvider) {
      case APS:
        ProtocolCodecFactory protocolCodecFactory = new ApsServerCodecFactory();
        return protocolCodecFactory;
      default:
        // Any provider other than APS fails here, so a new provider needs its own case.
        throw new IllegalArgumentException(String.format("unsupported OCR provider >%s<", inProvider));
    }
  }
}
