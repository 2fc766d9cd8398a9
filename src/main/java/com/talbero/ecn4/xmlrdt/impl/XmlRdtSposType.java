/*
 * Maps each spos type to the string that stands for it in XmlRdt messages, and finds a type from
 * that string by scanning values() in declaration order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The spos types known to XmlRdt messages.
 */
public enum XmlRdtSposType
{
  TWIN("T"),
  TWENTY_ONLY("2"),
  FORTY_ONLY("4"),
  FORTYFIVE_ONLY("5"),
  UNKNOWN("Unknown");

  //~ Constructors -------------------------------------------------------------

  XmlRdtSposType(@NotNull String inXmlRdtString)
  {
    _xmlRdtString = inXmlRdtString;
  }

  //~ Methods ------------------------------------------------------------------

  @NotNull
  public String getXmlRdtString()
  {
    return _xmlRdtString;
  }

  @Nullable
  public static XmlRdtSposType fromXmlRdtString(@Nullable String inXmlRdtString)
  {
    XmlRdtSposType[] xmlRdtJposTypes = XmlRdtSposType.values();
    for (XmlRdtSposType xmlRdtJposType : xmlRdtJposTypes)
    {
      // equals is called on the constant's string, so null input matches nothing and yields null
      // instead of throwing; matching is exact and case-sensitive, so "4" gives FORTY_ONLY and "t"
      // gives null.
      if (xmlRdtJposType.getXmlRdtString().equals(inXmlRdtString))
      {
        return xmlRdtJposType;
      }
    }
    // Unrecognised input returns null, not UNKNOWN; UNKNOWN is returned only for the exact string
    // "Unknown".
    return null;
  }

  //~ Variables ----------------------------------------------------------------

  /**
   * The type as represented in XmlRdt messages.
   */
  @NotNull
  private final String _xmlRdtString;

}
