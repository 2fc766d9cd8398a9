/*
 * Lists the block kinds a block element may declare in its blockType attribute, each paired with
 * the exact XML text JAXB reads and writes. value() returns that text, and fromValue() maps text
 * back to a constant.
 */
package com.talbero.ecn4.rest.beans;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "blockTypeEnum")
@XmlEnum
public enum BlockTypeEnum {

    @XmlEnumValue("Unknown")
    UNKNOWN("Unknown"),
    @XmlEnumValue("Fork")
    FORK("Fork"),
    @XmlEnumValue("Building")
    BUILDING("Building"),
    @XmlEnumValue("Wheeled")
    WHEELED("Wheeled"),
    @XmlEnumValue("Logical")
    LOGICAL("Logical"),
    @XmlEnumValue("Straddle")
    STRADDLE("Straddle"),
    /**
     * RTG and ASC have no XmlEnumValue, so JAXB uses their constant names, which match their value
     * strings; XML text and fromValue therefore agree for them too.
     */
    RTG("RTG"),
    ASC("ASC"),
    @XmlEnumValue("Rail")
    RAIL("Rail"),
    @XmlEnumValue("StackedHeap")
    STACKED_HEAP("StackedHeap"),
    @XmlEnumValue("BufferHeap")
    BUFFER_HEAP("BufferHeap"),
    @XmlEnumValue("WheeledHeap")
    WHEELED_HEAP("WheeledHeap"),
    @XmlEnumValue("WareHouseStackedInside")
    WARE_HOUSE_STACKED_INSIDE("WareHouseStackedInside"),
    @XmlEnumValue("WareHouseStackedOutside")
    WARE_HOUSE_STACKED_OUTSIDE("WareHouseStackedOutside"),
    @XmlEnumValue("WareHouseHeapInside")
    WARE_HOUSE_HEAP_INSIDE("WareHouseHeapInside"),
    @XmlEnumValue("WareHouseHeapOutside")
    WARE_HOUSE_HEAP_OUTSIDE("WareHouseHeapOutside"),
    @XmlEnumValue("BufferParallel")
    BUFFER_PARALLEL("BufferParallel"),
    @XmlEnumValue("BufferSerial")
    BUFFER_SERIAL("BufferSerial"),
    @XmlEnumValue("Grid")
    GRID("Grid");

    private final String value;

    BlockTypeEnum(String v) {
        this.value = v;
    }

    public String value() {
        return this.value;
    }

    /**
     * Compares with equals, so "fork" does not match FORK; a null or unmatched string throws
     * IllegalArgumentException.
     */
    public static BlockTypeEnum fromValue(String v) {
        for (BlockTypeEnum c : BlockTypeEnum.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
