package com.talbero.ecn4.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * The action to perform for an inventory item entry. Set to ADD to add an item to the inventory list. Set to REMOVE to remove an item from the inventory list.
 * </p>
 * <p>
 * Java class for InventoryActionType.
 * 
 *         <pre>
 * &lt;simpleType name="InventoryActionType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="ADD"/>
 *     &lt;enumeration value="REMOVE"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "InventoryActionType", namespace = "http://www.aps-technology.com")
@XmlEnum
public enum InventoryActionType {

    /**
     * Constant names are written to XML as they stand, so renaming one changes the wire format.
     */
    ADD,
    REMOVE;

    public String value() {
        return name();
    }

    /**
     * Uses valueOf, so only the exact uppercase names "ADD" and "REMOVE" are accepted. Anything
     * else throws.
     */
    public static InventoryActionType fromValue(String v) {
        return valueOf(v);
    }

}
