package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for ImageType.
 * 
 *         <pre>
 * &lt;simpleType name="ImageType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="UNKNOWN"/>
 *     &lt;enumeration value="IMAGE"/>
 *     &lt;enumeration value="VIDEO"/>
 *     &lt;enumeration value="DAMAGE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "ImageType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum ImageType {

    /**
     * The type of the URL reference is unknown or not supported by the client.
     * 
     */
    UNKNOWN,
    /**
     * The URL references ECN4 video image.
     * 
     */
    IMAGE,
    /**
     * The URL references ECN4 video content.
     * 
     */
    VIDEO,
    /**
     * The URL references ECN4 image of container damage.
     * 
     */
    DAMAGE;

    /**
     * Constant names equal the schema strings, so name() is the XML value.
     */
    public String value() {
        return name();
    }

    /**
     * Delegates to valueOf, so null throws NullPointerException and an unknown or differently
     * cased string throws IllegalArgumentException.
     */
    public static ImageType fromValue(String v) {
        return valueOf(v);
    }

}
