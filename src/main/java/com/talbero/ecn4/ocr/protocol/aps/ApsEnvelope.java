/*
 * Holds one APS message as a character encoding, a Headers set and raw payload bytes, and serves
 * them as text or bytes. The nested Builder collects header lines and a payload, and build() fixes
 * them into an envelope. Header lines come either from a raw header block split by
 * addMessageHeaders, or one at a time through header() from the decoder. Text views decode with
 * the stored encoding, which is US-ASCII unless builder(String) names another.
 * getFullMessageAsByteArray puts the header bytes before the payload, and that is what the encoder
 * writes.
 */
package com.talbero.ecn4.ocr.protocol.aps;

import com.google.common.primitives.Bytes;
import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.mina.core.buffer.IoBuffer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ApsEnvelope implements IOcrEnvelope
{
  @NotNull
  private final String _characterEncoding;
  @NotNull
  private final Headers _messageHeaders;
  @NotNull
  private final byte[] _messagePayloadAsByteArray;

  private ApsEnvelope(@NotNull String inCharacterEncoding, @NotNull Headers inMessageHeaders, @NotNull  byte[] inMessagePayload) {
    _characterEncoding = inCharacterEncoding;
    _messageHeaders = inMessageHeaders;
    _messagePayloadAsByteArray = inMessagePayload;
  }

  @NotNull
  @Override
  public String getCharacterEncoding() {
    return _characterEncoding;
  }

  @NotNull
  @Override
  public String getMessageHeaders() {
    try {
      byte[] completeHeaders = _messageHeaders.completeHeaders();
      return new String(completeHeaders, _characterEncoding);
    }
    catch (IOException ioe) {
      // UnsupportedEncodingException is an IOException raised when the stored encoding name is
      // unknown; it is rethrown unchecked because the interface methods declare no exceptions.
      throw new RuntimeException(String.format("%s unsupported character encoding", _characterEncoding), ioe);
    }
  }

  @NotNull
  @Override
  public byte[] getMessageHeadersAsByteArray() {
    byte[] completeHeaders = _messageHeaders.completeHeaders();
    byte[] payloadCopy = new byte[completeHeaders.length];
    System.arraycopy(completeHeaders, 0, payloadCopy, 0, completeHeaders.length);
    return  payloadCopy;
  }

  @NotNull
  @Override
  public String getMessagePayload() {
    try {
      return new String(_messagePayloadAsByteArray, _characterEncoding);
    }
    catch (IOException ioe) {
      throw new RuntimeException(String.format("%s unsupported character encoding", _characterEncoding), ioe);
    }
  }

  @NotNull
  @Override
  public byte[] getMessagePayloadAsByteArray() {
    // The payload is copied, so a caller changing the returned array cannot change the envelope.
    byte[] payloadCopy = new byte[_messagePayloadAsByteArray.length];
    System.arraycopy(_messagePayloadAsByteArray, 0, payloadCopy, 0, _messagePayloadAsByteArray.length);
    return payloadCopy;
  }

  @Override
  @NotNull
  public byte[] getFullMessageAsByteArray() {
    final byte[] completeHeaders = _messageHeaders.completeHeaders();
    final byte[] fullMessage = Bytes.concat(completeHeaders, _messagePayloadAsByteArray);
    return fullMessage;
  }

  @NotNull
  @Override
  public String toLogString() {
    String logMessage = String.format("Headers:\n%sPayload:\n%s", getMessageHeaders(), getMessagePayload());
    return logMessage;
  }

  /**
   * Used only by Builder.addNewMessagePayload to read another envelope's headers.
   */
  private Headers headers() {
    return _messageHeaders;
  }

  public static ApsEnvelope.Builder builder() {
    return new ApsEnvelope.Builder("US-ASCII"); //NON-NLS
  }

  public static ApsEnvelope.Builder builder(@NotNull String inCharacterEncoding) {
    return new ApsEnvelope.Builder(inCharacterEncoding);
  }

  public static class Builder {
    @NotNull
    private final Headers.Builder _headerBuilder;
    @NotNull
    private final String _characterEncodingString;
    @NotNull
    private byte[] _messagePayloadAsByteArray;

    private Builder(@NotNull String inCharacterEncoding) {
      _characterEncodingString = inCharacterEncoding;
      this._headerBuilder = Headers.builder();
    }

    Headers.Builder header() {
      return _headerBuilder;
    }

    /**
     * Splits a raw header block into CRLF-terminated lines, each kept with its CRLF. For "A:
     * 1\r\nB: 2\r\n\r\n" it adds the 6-byte lines "A: 1\r\n" and "B: 2\r\n"; the last two-byte
     * line is compared with Headers.EOH and skipped when equal. Bytes after the last CRLF are
     * never added.
     */
    public void addMessageHeaders(@NotNull byte[] inMessageHeaders)
    {
      /*
       startIndex keeps the index of the current header beginning, i.e.
       Content-length: 125\r\n partial example expected input
       ^--- startIndex

       currentIndex advances on each iteration until a CRLF completes a header;
       the empty end-of-headers line is not added
       */
      int startIndex = 0;
      byte previousByte = 0;
      for (int currentIndex = 0; currentIndex < inMessageHeaders.length; currentIndex++) {
        final byte currentByte = inMessageHeaders[currentIndex];
        if ((previousByte == Headers.CR) && (currentByte == Headers.LF)) {
          //process header
          int currentIndexOffset = (currentIndex + 1) - startIndex;
          final byte[] currentHeader = new byte[currentIndexOffset];
          System.arraycopy(inMessageHeaders, startIndex, currentHeader, 0, currentIndexOffset);
          if (!Arrays.equals(currentHeader, Headers.EOH)) {
            _headerBuilder.add(currentHeader);
          }
          startIndex = currentIndex +1;
        }
        previousByte = currentByte;
      }
    }

    /**
     * Copies capacity bytes from the current position, so capacity must not exceed the remaining
     * bytes. The decoder passes a slice cut to exactly the payload, whose capacity equals the
     * payload length.
     */
    public void addMessagePayload(@NotNull IoBuffer inByteBuffer) {
      final int capacity = inByteBuffer.capacity();
      _messagePayloadAsByteArray = new byte[capacity];
      inByteBuffer.get(_messagePayloadAsByteArray, 0, capacity);
    }

    /**
     * Replaces the payload for a reply derived from inApsEnvelope. The header builder receives
     * that envelope's headers together with the new payload length, and a non-blank name is also
     * set. The array is stored as given, not copied.
     */
    public void addNewMessagePayload(@NotNull ApsEnvelope inApsEnvelope, @Nullable String inMessageName, @NotNull byte[] inMessagePayload) {
      Headers headers = inApsEnvelope.headers();
      final int newContentLength = inMessagePayload.length;
      _headerBuilder.contentLength(headers, newContentLength);
      if (StringUtils.isNotBlank(inMessageName)) {
        _headerBuilder.name(inMessageName);
      }
      _messagePayloadAsByteArray = inMessagePayload;
    }

    @NotNull
    public IOcrEnvelope build() {
      // One of the payload methods must run before build, since the payload field has no default
      // value.
      Headers headers = _headerBuilder.build();
      return new ApsEnvelope(_characterEncodingString, headers, _messagePayloadAsByteArray);
    }
  }


}
