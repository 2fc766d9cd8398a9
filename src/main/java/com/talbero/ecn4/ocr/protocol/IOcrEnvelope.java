/*
 * Contract for one OCR protocol message: its header block and XML payload, either as text decoded
 * with getCharacterEncoding or as bytes, plus the whole message as bytes for sending.
 */
package com.talbero.ecn4.ocr.protocol;

import com.talbero.ecn4.util.ILogable;

import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;

public interface IOcrEnvelope extends ILogable
{
  @NotNull String getCharacterEncoding();

  @NotNull String getMessageHeaders();

  @NotNull byte[] getMessageHeadersAsByteArray();

  @NotNull @Language("XML") String getMessagePayload();

  @NotNull byte[] getMessagePayloadAsByteArray();

  @NotNull byte[] getFullMessageAsByteArray();
}
