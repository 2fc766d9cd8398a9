package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LERSType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="LERSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="BarcodeType" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Data" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LERSType", namespace = "http://www.aps-technology.com", propOrder = {
    "barcodeType",
    "data"
})
public class LERSType
    extends LaneStatusMessage
    implements Serializable
{

    // Both fields are optional (minOccurs=0), so either may be null after reading and is left out
    // when null.
    @XmlElement(name = "BarcodeType", namespace = "http://www.aps-technology.com")
    protected String barcodeType;
    // Kept as a plain string with no decoding. Its meaning depends on barcodeType.
    @XmlElement(name = "Data", namespace = "http://www.aps-technology.com")
    protected String data;

    /**
     * Gets the value of the barcodeType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBarcodeType() {
        // Null means the element was absent, not an empty barcode type.
        return barcodeType;
    }

    /**
     * Sets the value of the barcodeType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBarcodeType(String value) {
        this.barcodeType = value;
    }

    /**
     * Gets the value of the data property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getData() {
        // Null when absent. An empty element gives an empty string, which is different from null.
        return data;
    }

    /**
     * Sets the value of the data property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setData(String value) {
        // Setting null removes the Data element from the output.
        this.data = value;
    }

}
