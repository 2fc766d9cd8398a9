/*
 * Holds one parsed header as three byte arrays: its name, its value and the complete header line.
 * Each is available as bytes, returned as the stored array itself rather than a copy, or as a
 * string decoded with US-ASCII regardless of the envelope's encoding.
 */
package com.talbero.ecn4.ocr.protocol.aps;

import java.io.UnsupportedEncodingException;

import org.jetbrains.annotations.NotNull;

final class HeaderValue
{
  @NotNull
  private final byte[] _headerName;
  @NotNull
  private final byte[] _headerValue;
  @NotNull
  private final byte[] _completeHeader;

  HeaderValue(@NotNull byte[] inHeaderName, @NotNull byte[] inHeaderValue, @NotNull byte[] inCompleteHeader) {
    _headerName = inHeaderName;
    _headerValue = inHeaderValue;
    _completeHeader = inCompleteHeader;
  }

  @NotNull
  public byte[] nameAsByteArray() {
    return _headerName;
  }

  @NotNull
  public String nameAsString() {
    try {
      // US-ASCII is a charset every Java platform must support, so this catch is not expected to
      // run; the same holds for the other two string getters.
      return new String(_headerName, "US-ASCII"); //NON-NLS
    }
    catch (UnsupportedEncodingException uee) {
      throw new RuntimeException(String.format("encoding >%s< not supported", "US-ASCII"), uee); //NON-NLS
    }
  }

  @NotNull
  public byte[] valueAsByteArray()
  {
    return _headerValue;
  }

  @NotNull
  public String valueAsString()
  {
    try
    {
      return new String(_headerValue, "US-ASCII"); //NON-NLS
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new RuntimeException(String.format("encoding >%s< not supported", "US-ASCII"), uee); //NON-NLS
    }
  }

  @NotNull
  public byte[] completeHeaderAsByteArray() { return _completeHeader; }

  @NotNull
  public String completeHeaderAsString()
  {
    try
    {
      return new String(_completeHeader, "US-ASCII"); //NON-NLS
    }
    catch (UnsupportedEncodingException uee)
    {
      throw new RuntimeException(String.format("encoding >%s< not supported", "US-ASCII"), uee); //NON-NLS
    }
  }
}
