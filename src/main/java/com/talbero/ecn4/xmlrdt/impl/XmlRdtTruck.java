/*
 * Wraps a JDOM truck element of a message, reading its TRKL attribute as the truck license and its
 * CHID attribute as the internal truck id once, at construction.
 */
package com.talbero.ecn4.xmlrdt.impl;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Truck
 * encapsulates XML Element <truck/> within XML <message/> document.
 */
public final class XmlRdtTruck extends AbstractXmlRdtMessage {

  @Nullable
  private final String _truckLicense;
  @Nullable
  private final String _internalTruckId;

  @NonNls
  static final String ATTRIBUTE_CHID = "CHID";
  @NonNls
  static final String ATTRIBUTE_TRKL = "TRKL";

  @NonNls
  static final String ELEMENT_NAME = "truck";

  @Nullable
  public static XmlRdtTruck create(@Nullable final Element inElement) {
    // A null element yields null rather than an empty truck.
    XmlRdtTruck xmlRdtTruck = inElement == null ? null : new XmlRdtTruck(inElement);
    return xmlRdtTruck;
  }

  private XmlRdtTruck(@NotNull final Element inElement) {
    super(inElement);
    // getAttributeValue returns null for a missing attribute, so both fields and their getters may
    // be null.
    _truckLicense = inElement.getAttributeValue(ATTRIBUTE_TRKL);
    _internalTruckId = inElement.getAttributeValue(ATTRIBUTE_CHID);
  }

  public String getTruckLicense() {
    return _truckLicense;
  }

  public String getInternalTruckId() {
    return _internalTruckId;
  }

  /**
   * The string form shows only the license, not the internal id.
   */
  public String toString() {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("TRKL", _truckLicense);
    return builder.toString();
  }
}
