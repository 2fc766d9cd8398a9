/*
 * Maps sort types to and from their wire strings and integer positions.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.util.Ecn4Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum XmlRdtSortType {

  PRIORITY("priority");

  @NotNull
  private final String _type;

  /**
   * The string given here is returned by both getType and getXmlRdtString.
   */
  private XmlRdtSortType(@NotNull final String inType){
    _type = inType;
  }

  @NotNull
  public String getType(){
    return _type;
  }

  @NotNull
  public String getXmlRdtString() {
    return _type;
  }

  @NotNull
  public String getStafString() {
    return Ecn4Util.getVerboseToString(this);
  }

  @Nullable
  public static XmlRdtSortType fromXmlRdtString(@Nullable String inXmlRdtString) {
    final XmlRdtSortType[] xmlRdtSortTypes = values();
    for (XmlRdtSortType xmlRdtSortType : xmlRdtSortTypes) {
      if(xmlRdtSortType.getXmlRdtString().equals(inXmlRdtString)) {
        return xmlRdtSortType;
      }
    }

    return null;
  }

  /**
   * Allows enumeration constant lookups using the integer index instead of the string constant.
   */
  @NotNull
  public static XmlRdtSortType valueOf(final int inIndex) {
    // Only index 0 is valid, giving PRIORITY; any other index throws
    // ArrayIndexOutOfBoundsException.
    return values()[inIndex];
  }

}
