/*
 * Turns accumulated APS bytes into IOcrEnvelope objects for MINA. doDecode scans byte by byte for
 * CRLF-terminated header lines and passes each one to createHeader until it finds a blank line. It
 * then checks the content length, cuts the payload with createPayload, builds the envelope and
 * writes it to the decoder output. Returning false with the position reset to the message start
 * keeps the partial bytes for the next read. Moving the position to the limit discards them.
 */
package com.talbero.ecn4.ocr.protocol.aps;

import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.jetbrains.annotations.NotNull;

public final class ApsProtocolDecoder extends CumulativeProtocolDecoder {

  protected boolean doDecode(@NotNull IoSession inSession, @NotNull IoBuffer inByteBuffer, @NotNull ProtocolDecoderOutput inDecoderOutput) throws Exception {
    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace("Decoding APS message bytes into OCR Envelope ...");
    }
    final int start = inByteBuffer.position();
    try {
    /*
     startIndex keeps the position of the header beginning i.e.
     Content-length: 125\r\n partial example expected input
     ^--- startIndex

     the buffer position advances on each read until a CRLF completes a header;
     a CRLF directly following another CRLF ends the headers
    */
      ApsEnvelope.Builder builder = ApsEnvelope.builder();
      // Headers are built fresh on each call, so a message rewound for more data is parsed again
      // from its first header.
      int startIndex = start;
      byte previousByte = (byte) 0;
      do {
        final byte currentByte = inByteBuffer.get();
        final int bufferPosition = inByteBuffer.position();
        if ((previousByte == Headers.CR) && (currentByte == Headers.LF)) {
          //process header
          final int crOffset = bufferPosition - 4;
          int lfOffset = bufferPosition - 3;
          if ((inByteBuffer.get(crOffset) == Headers.CR) && (inByteBuffer.get(lfOffset) == Headers.LF)) {// END OF HEADERS
            final int payloadSize = builder.header().contentLength();
            // -1 means no Content-length header was seen; this message cannot be decoded, so the
            // buffered bytes are discarded.
            if (payloadSize == -1) {
              LOGGER.error("header >Conten-length< was not sent, can not read the message payload");
              inByteBuffer.position(inByteBuffer.limit());
              return false;
            }
            int remainingBytes = inByteBuffer.remaining();
            // If 3 payload bytes are expected but only "ab" has arrived, remaining is 2, so the
            // whole message is rewound and read again later.
            if (payloadSize > remainingBytes) { // payload not complete yet
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("buffer does not contain complete message payload, will try to read the headers and payload again");
              }
              inByteBuffer.position(start);
              return false;
            }
            // In the example, remaining is 24 - 21 = 3, so bytes 21 to 23 become the payload and
            // the position ends at 24.
            createPayload(inByteBuffer, payloadSize, builder);
            //build envelope
            final IOcrEnvelope envelope = builder.build();
            inDecoderOutput.write(envelope);
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace(String.format("...finished decoding APS message bytes into OCR Envelope\n%s", envelope.toLogString()));
            }

            if (inByteBuffer.hasRemaining()) {
              if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("byte stream contains additional message envelope");
              }
              // Returning true makes the cumulative decoder call again for the next envelope.
              return true; //only one message envelope is built per call
            }
            return true;
          }
          // For the first line of the example this stores bytes 0 to 18, CRLF included, and the
          // next line starts at 19.
          createHeader(inByteBuffer, startIndex, builder);
          startIndex = bufferPosition;
        }
        previousByte = currentByte;
      } while (inByteBuffer.hasRemaining());
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("byte stream does not contain complete message envelope");
      }
      // No blank line has arrived yet, so everything from start is kept for the next read.
      inByteBuffer.position(start);
      return false;
    } catch(Throwable anyException) {
      LOGGER.error(String.format("Unexpected error decoding APS message >%s<", inByteBuffer.toString()), anyException);
      inByteBuffer.position(inByteBuffer.limit());
      return false;
    }
  }

  /**
   * Copies the bytes from inStartIndex up to the current position by narrowing limit and position
   * and slicing. The finally block restores the limit and leaves the position after the CRLF, so
   * scanning continues even if the copy fails.
   */
  private static void createHeader(@NotNull IoBuffer inByteBuffer, int inStartIndex, @NotNull ApsEnvelope.Builder inBuilder) {
    final int limit = inByteBuffer.limit();
    final int currentIndex = inByteBuffer.position();  //End of a header detected by CRLF
    try {
      final int headerLength = currentIndex - inStartIndex;
      byte[] completeHeader = new byte[headerLength];
      inByteBuffer.limit(currentIndex);
      inByteBuffer.position(inStartIndex);
      IoBuffer headerBuffer = inByteBuffer.slice();
      headerBuffer.get(completeHeader, 0, headerLength);
      inBuilder.header().add(completeHeader);
    } finally {
      inByteBuffer.limit(limit);
      inByteBuffer.position(currentIndex);
    }
  }

  /**
   * Narrows the limit to exactly inBytesToRead bytes past the position so the slice holds only the
   * payload. It then restores the limit and moves the position past the payload.
   */
  private static void createPayload(@NotNull IoBuffer inByteBuffer, int inBytesToRead, @NotNull ApsEnvelope.Builder inBuilder) {
    final int totalBytesInBuffer = inByteBuffer.limit();
    final int currentPosition = inByteBuffer.position();
    final int completePayload = currentPosition + inBytesToRead;
    try {
      inByteBuffer.limit(completePayload);
      IoBuffer payloadBuffer = inByteBuffer.slice();
      inBuilder.addMessagePayload(payloadBuffer);
    } finally {
      inByteBuffer.limit(totalBytesInBuffer);
      inByteBuffer.position(completePayload);
    }
  }

  private static final Logger LOGGER = Logger.getLogger(ApsProtocolDecoder.class);
}
