/*
 * Holds a point's x, y and z as three optional XML attributes with no child elements; JAXB binds
 * the fields directly.
 */
package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cartesianPointType")
public class CartesianPointType {

    /**
     * Each coordinate is a boxed Double, so an attribute left out of the XML stays null rather
     * than becoming 0.0; callers must check for null before unboxing.
     */
    @XmlAttribute(name = "cartesianX")
    protected Double cartesianX;
    @XmlAttribute(name = "cartesianY")
    protected Double cartesianY;
    @XmlAttribute(name = "cartesianZ")
    protected Double cartesianZ;

    public Double getCartesianX() {
        return cartesianX;
    }

    public void setCartesianX(Double value) {
        this.cartesianX = value;
    }

    public Double getCartesianY() {
        return cartesianY;
    }

    public void setCartesianY(Double value) {
        this.cartesianY = value;
    }

    public Double getCartesianZ() {
        return cartesianZ;
    }

    public void setCartesianZ(Double value) {
        this.cartesianZ = value;
    }

}
