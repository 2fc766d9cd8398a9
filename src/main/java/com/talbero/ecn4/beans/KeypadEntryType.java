package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Keypad Entry Message Type
 * 
 * <p>
 * Java class for KeypadEntryType complex type.
 * 
 *         <pre>
 * &lt;complexType name="KeypadEntryType">
 *   &lt;simpleContent>
 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>boolean">
 *       &lt;attribute name="fontSize" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
 *       &lt;attribute name="passwordchar" use="required" type="{http://www.w3.org/2001/XMLSchema}byte" />
 *     &lt;/extension>
 *   &lt;/simpleContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KeypadEntryType", namespace = "http://www.aps-technology.com", propOrder = "value")
public class KeypadEntryType implements Serializable {

    /**
     * The boolean is the element's own text content, while the two fields below are its
     * attributes.
     */
    @XmlValue
    protected boolean value;
    /**
     * Stored as a short because the schema's unsignedByte runs from 0 to 255, which does not fit a
     * signed byte. For example, 200 is kept as 200 here.
     */
    @XmlAttribute(name = "fontSize", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short fontSize;
    /**
     * A signed byte ranging from -128 to 127. A primitive, so it defaults to 0 when unset.
     */
    @XmlAttribute(name = "passwordchar", required = true)
    protected byte passwordchar;

    /**
     * Gets the value of the value property.
     * 
     */
    public boolean isValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     */
    public void setValue(boolean value) {
        this.value = value;
    }

    /**
     * Gets the value of the fontSize property.
     * 
     */
    public short getFontSize() {
        return fontSize;
    }

    /**
     * Sets the value of the fontSize property.
     * 
     */
    public void setFontSize(short value) {
        this.fontSize = value;
    }

    /**
     * Gets the value of the passwordchar property.
     * 
     */
    public byte getPasswordchar() {
        return passwordchar;
    }

    /**
     * Sets the value of the passwordchar property.
     * 
     */
    public void setPasswordchar(byte value) {
        this.passwordchar = value;
    }

}
