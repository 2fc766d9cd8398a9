package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for yardPointType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "yardPointType")
public class YardPointType {

  /**
   * Each coordinate is an optional XML attribute; a null field means the attribute was absent, so
   * callers must null-check rather than unbox directly.
   */
  @XmlAttribute(name = "latDeg")
  protected Double latDeg;
  @XmlAttribute(name = "longDeg")
  protected Double longDeg;
  @XmlAttribute(name = "orientationDeg")
  protected Double orientationDeg;
  /**
   * The cartesian triple travels beside the lat/long/orientation values and is serialized
   * independently, so a point may carry either set, both or neither.
   */
  @XmlAttribute(name = "cartesianX")
  protected Double cartesianX;
  @XmlAttribute(name = "cartesianY")
  protected Double cartesianY;
  @XmlAttribute(name = "cartesianZ")
  protected Double cartesianZ;

  /**
   * Gets the value of the latDeg property.
   *
   * @return possible object is {@link Double }
   */
  public Double getLatDeg() {
    // Returns null when the latDeg attribute was not present in the unmarshalled document.
    return latDeg;
  }

  /**
   * Sets the value of the latDeg property.
   *
   * @param value allowed object is {@link Double }
   */
  public void setLatDeg(Double value) {
    // Passing null removes the latDeg attribute from the marshalled output.
    this.latDeg = value;
  }

  /**
   * Gets the value of the longDeg property.
   *
   * @return possible object is {@link Double }
   */
  public Double getLongDeg() {
    return longDeg;
  }

  /**
   * Sets the value of the longDeg property.
   *
   * @param value allowed object is {@link Double }
   */
  public void setLongDeg(Double value) {
    this.longDeg = value;
  }

  /**
   * Gets the value of the orientationDeg property.
   *
   * @return possible object is {@link Double }
   */
  public Double getOrientationDeg() {
    return orientationDeg;
  }

  /**
   * Sets the value of the orientationDeg property.
   *
   * @param value allowed object is {@link Double }
   */
  public void setOrientationDeg(Double value) {
    this.orientationDeg = value;
  }

  /**
   * Gets the value of the cartesianX property.
   *
   * @return possible object is {@link Double }
   */
  public Double getCartesianX() {
    // Returns null when no cartesianX attribute was supplied; the class never derives it from
    // latDeg or longDeg.
    return cartesianX;
  }

  /**
   * Sets the value of the cartesianX property.
   *
   * @param value allowed object is {@link Double }
   */
  public void setCartesianX(Double value) {
    this.cartesianX = value;
  }

  /**
   * Gets the value of the cartesianY property.
   *
   * @return possible object is {@link Double }
   */
  public Double getCartesianY() {
    return cartesianY;
  }

  /**
   * Sets the value of the cartesianY property.
   *
   * @param value allowed object is {@link Double }
   */
  public void setCartesianY(Double value) {
    this.cartesianY = value;
  }

  /**
   * Gets the value of the cartesianZ property.
   *
   * @return possible object is {@link Double }
   */
  public Double getCartesianZ() {
    return cartesianZ;
  }

  /**
   * Sets the value of the cartesianZ property.
   *
   * @param value allowed object is {@link Double }
   */
  public void setCartesianZ(Double value) {
    this.cartesianZ = value;
  }

}
