package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Driver Local Activity
 * 
 * ECN3 -> CMRS Define a Driver transaction message to initiate an autonomous driver transaction based on the input from the local ECN3 operator.
 * 
 * <p>
 * Java class for LDLAType complex type.
 * 
 * <pre>
 * &lt;complexType name="LDLAType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneMessage">
 *       &lt;sequence>
 *         &lt;element name="DisplayTitle" type="{http://www.aps-technology.com}DisplayTitleType"/>
 *         &lt;element name="DisplayInstructions" type="{http://www.aps-technology.com}DisplayInstructionsType"/>
 *         &lt;element name="DisplayOptions" type="{http://www.aps-technology.com}DisplayOptionsType"/>
 *         &lt;element name="KeypadEntry" type="{http://www.aps-technology.com}KeypadEntryType"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LDLAType", namespace = "http://www.aps-technology.com", propOrder = {"displayTitle", "displayInstructions", "displayOptions", "keypadEntry"})
public class LDLAType extends LaneMessage implements Serializable {

    // propOrder fixes the output order as title, instructions, options, then keypad entry. All
    // four are required by the schema.
    @XmlElement(name = "DisplayTitle", namespace = "http://www.aps-technology.com", required = true)
    protected DisplayTitleType displayTitle;
    // Required element. A null here yields output that fails schema validation.
    @XmlElement(name = "DisplayInstructions", namespace = "http://www.aps-technology.com", required = true)
    protected DisplayInstructionsType displayInstructions;
    // Required, the same as the other display elements.
    @XmlElement(name = "DisplayOptions", namespace = "http://www.aps-technology.com", required = true)
    protected DisplayOptionsType displayOptions;
    // Holds the keypad boolean along with its fontSize and passwordchar attributes.
    @XmlElement(name = "KeypadEntry", namespace = "http://www.aps-technology.com", required = true)
    protected KeypadEntryType keypadEntry;

    /**
     * Gets the value of the displayTitle property.
     * 
     * @return possible object is {@link DisplayTitleType }
     * 
     */
    public DisplayTitleType getDisplayTitle() {
        return displayTitle;
    }

    /**
     * Sets the value of the displayTitle property.
     * 
     * @param value allowed object is {@link DisplayTitleType }
     * 
     */
    public void setDisplayTitle(DisplayTitleType value) {
        this.displayTitle = value;
    }

    /**
     * Gets the value of the displayInstructions property.
     * 
     * @return possible object is {@link DisplayInstructionsType }
     * 
     */
    public DisplayInstructionsType getDisplayInstructions() {
        return displayInstructions;
    }

    /**
     * Sets the value of the displayInstructions property.
     * 
     * @param value allowed object is {@link DisplayInstructionsType }
     * 
     */
    public void setDisplayInstructions(DisplayInstructionsType value) {
        this.displayInstructions = value;
    }

    /**
     * Gets the value of the displayOptions property.
     * 
     * @return possible object is {@link DisplayOptionsType }
     * 
     */
    public DisplayOptionsType getDisplayOptions() {
        return displayOptions;
    }

    /**
     * Sets the value of the displayOptions property.
     * 
     * @param value allowed object is {@link DisplayOptionsType }
     * 
     */
    public void setDisplayOptions(DisplayOptionsType value) {
        this.displayOptions = value;
    }

    /**
     * Gets the value of the keypadEntry property.
     * 
     * @return possible object is {@link KeypadEntryType }
     * 
     */
    public KeypadEntryType getKeypadEntry() {
        // May return null when the message was built without a keypad entry.
        return keypadEntry;
    }

    /**
     * Sets the value of the keypadEntry property.
     * 
     * @param value allowed object is {@link KeypadEntryType }
     * 
     */
    public void setKeypadEntry(KeypadEntryType value) {
        this.keypadEntry = value;
    }

}
