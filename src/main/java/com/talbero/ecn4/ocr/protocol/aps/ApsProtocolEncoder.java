/*
 * Writes an outgoing IOcrEnvelope to the session as one buffer holding its header bytes followed
 * by its payload.
 */
package com.talbero.ecn4.ocr.protocol.aps;

import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.jetbrains.annotations.NotNull;

public final class ApsProtocolEncoder extends ProtocolEncoderAdapter {

  public void encode(@NotNull IoSession inSession, @NotNull Object inMessage, @NotNull ProtocolEncoderOutput inEncoderOutput) {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Entered encode OCR response into bytes...");
    }
    // Only IOcrEnvelope messages are accepted; any other object fails this cast with
    // ClassCastException.
    IOcrEnvelope responseEnvelope = (IOcrEnvelope) inMessage;
    final byte[] fullMessage = responseEnvelope.getFullMessageAsByteArray();
    IoBuffer buffer = IoBuffer.allocate(fullMessage.length, false);
    buffer.put(fullMessage);
    // Flipping sets the position back to 0 and the limit to the message length, so the output
    // writes exactly the copied bytes.
    buffer.flip();
    inEncoderOutput.write(buffer);
  }

  private static final Logger LOGGER = Logger.getLogger(ApsProtocolEncoder.class);
}
