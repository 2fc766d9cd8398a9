package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for DisplayInstructionsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="DisplayInstructionsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="InstructionLine" type="{http://www.aps-technology.com}InstructionLineType" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="fontSize" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DisplayInstructionsType", namespace = "http://www.aps-technology.com", propOrder = {
    "instructionLine"
})
public class DisplayInstructionsType
    implements Serializable
{

    // The schema requires at least one InstructionLine. Nothing here enforces that, so an empty
    // list marshals with no lines at all.
    @XmlElement(name = "InstructionLine", namespace = "http://www.aps-technology.com", required = true)
    protected List<String> instructionLine;
    // The value is an unsignedByte (0 to 255) held in a short, because a Java byte cannot reach
    // 255. The primitive type defaults to 0 when unset.
    @XmlAttribute(name = "fontSize", required = true)
    @XmlSchemaType(name = "unsignedByte")
    protected short fontSize;

    /**
     * Gets the value of the instructionLine property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the instructionLine property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInstructionLine().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getInstructionLine() {
        // The list is created lazily on first access. Callers add to this live list instead of
        // using a setter.
        if (instructionLine == null) {
            instructionLine = new ArrayList<String>();
        }
        return this.instructionLine;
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
        // No range check is made here. A value such as 300 or -1 is stored, even though it lies
        // outside the unsignedByte range.
        this.fontSize = value;
    }

}
