package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Indicates type of the Inventory list. FULL indicates the full inventory list where each inventory is cleared before processing, UPDATE indicates the inventory list is added to the
 * current inventory list.
 * </p>
 * <p>
 * Java class for InventoryListType.
 * 
 *         <pre>
 * &lt;simpleType name="InventoryListType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="FULL"/>
 *     &lt;enumeration value="UPDATE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "InventoryListType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum InventoryListType {

    /**
     * FULL and UPDATE are written to XML as their Java names.
     */
    FULL,
    UPDATE;

    public String value() {
        return name();
    }

    /**
     * Only "FULL" or "UPDATE" map to a constant. Other input throws from valueOf.
     */
    public static InventoryListType fromValue(String v) {
        return valueOf(v);
    }

}
