/*
 * Wraps a JDOM tbdunit element as an XmlRdtUnit whose position is taken from its position child
 * element, and it never reports itself as a container.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

        /**
         * XmlRdtTbdUnit represents the "tbdunit" XML element within an XML unit.
         */
public final class XmlRdtTbdUnit extends XmlRdtUnit {

  @NonNls
  static final String ELEMENT_NAME = "tbdunit";

  @Nullable
  public static XmlRdtTbdUnit create(@Nullable final Element inElement) {
    // A null element yields null, so callers can pass a getChild result straight in.
    XmlRdtTbdUnit xmlRdtTbdUnit = inElement == null ? null : new XmlRdtTbdUnit(inElement);
    return xmlRdtTbdUnit;
  }

  private XmlRdtTbdUnit(@NotNull final Element inElement) {
          super(inElement, XmlRdtContainerPosition.create(inElement.getChild("position")));
          XmlRdtContainerPosition.create(inElement.getChild("position"));
  }

  public boolean isAContainer() {
    return false;
  }

  /**
   * The string form shows only EQID and position.
   */
  public String toString() {
          ToStringBuilder builder = new ToStringBuilder(this);
          builder.append("EQID", getEquipmentId());
          builder.append("position", getPosition());
          return builder.toString();
  }
}
