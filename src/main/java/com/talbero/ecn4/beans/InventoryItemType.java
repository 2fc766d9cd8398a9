package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for InventoryItemType.
 * 
 *         <pre>
 * &lt;simpleType name="InventoryItemType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="CONTAINER"/>
 *     &lt;enumeration value="CHASSIS"/>
 *     &lt;enumeration value="LPR"/>
 *     &lt;enumeration value="GENSET"/>
 *     &lt;enumeration value="MATCH_MAKER"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "InventoryItemType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum InventoryItemType {

    /**
     * ISO container equipment.
     * 
     */
    CONTAINER,
    /**
     * Chassis equipment.
     * 
     */
    CHASSIS,
    /**
     * Container Number OCR provider.
     * 
     */
    LPR,
    /**
     * Genset equipment.
     * 
     */
    GENSET,
    /**
     * Match Maker application.
     * 
     */
    MATCH_MAKER;

    /**
     * The Java name is the XML value, for example MATCH_MAKER is written as "MATCH_MAKER".
     */
    public String value() {
        return name();
    }

    /**
     * Exact, case-sensitive lookup. Null or an unknown value throws instead of returning null.
     */
    public static InventoryItemType fromValue(String v) {
        return valueOf(v);
    }

}
