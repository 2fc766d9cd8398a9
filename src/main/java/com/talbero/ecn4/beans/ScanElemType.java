package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ScanElemType complex type.
 *<p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ScanElemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Images" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Image" type="{http://www.aps-technology.com}ImageElemType" maxOccurs="unbounded"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="position" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="scan" use="required" type="{http://www.aps-technology.com}ScanResultType" />
 *       &lt;attribute name="expected" use="required" type="{http://www.aps-technology.com}ScanMatchType" />
 *       &lt;attribute name="confidence" use="required" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="scantime" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="ghostID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ScanElemType", namespace = "http://www.aps-technology.com", propOrder = {
    "images"
})
public class ScanElemType
    implements Serializable
{

    // Images is optional (minOccurs 0), so this stays null when the element is absent.
    @XmlElement(name = "Images", namespace = "http://www.aps-technology.com")
    protected ScanElemType.Images images;
    // Position is the only optional attribute besides ghostID; both stay null when absent.
    @XmlAttribute(name = "position")
    protected String position;
    @XmlAttribute(name = "number", required = true)
    protected String number;
    @XmlAttribute(name = "scan", required = true)
    protected ScanResultType scan;
    @XmlAttribute(name = "expected", required = true)
    protected ScanMatchType expected;
    // A primitive long, so a missing attribute reads as 0; the code puts no bound on the value.
    @XmlAttribute(name = "confidence", required = true)
    protected long confidence;
    // Scan time is kept as an unparsed String.
    @XmlAttribute(name = "scantime", required = true)
    protected String scantime;
    // Optional, and null when absent.
    @XmlAttribute(name = "ghostID")
    protected String ghostID;

    /**
     * Gets the value of the images property.
     * 
     * @return
     *     possible object is
     *     {@link ScanElemType.Images }
     *     
     */
    public ScanElemType.Images getImages() {
        return images;
    }

    /**
     * Sets the value of the images property.
     * 
     * @param value
     *     allowed object is
     *     {@link ScanElemType.Images }
     *     
     */
    public void setImages(ScanElemType.Images value) {
        this.images = value;
    }

    /**
     * Gets the value of the position property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPosition() {
        return position;
    }

    /**
     * Sets the value of the position property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPosition(String value) {
        this.position = value;
    }

    /**
     * Gets the value of the number property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getNumber() {
        return number;
    }

    /**
     * Sets the value of the number property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setNumber(String value) {
        this.number = value;
    }

    /**
     * Gets the value of the scan property.
     * 
     * @return
     *     possible object is
     *     {@link ScanResultType }
     *     
     */
    public ScanResultType getScan() {
        return scan;
    }

    /**
     * Sets the value of the scan property.
     * 
     * @param value
     *     allowed object is
     *     {@link ScanResultType }
     *     
     */
    public void setScan(ScanResultType value) {
        this.scan = value;
    }

    /**
     * Gets the value of the expected property.
     * 
     * @return
     *     possible object is
     *     {@link ScanMatchType }
     *     
     */
    public ScanMatchType getExpected() {
        return expected;
    }

    /**
     * Sets the value of the expected property.
     * 
     * @param value
     *     allowed object is
     *     {@link ScanMatchType }
     *     
     */
    public void setExpected(ScanMatchType value) {
        this.expected = value;
    }

    /**
     * Gets the value of the confidence property.
     * 
     */
    public long getConfidence() {
        return confidence;
    }

    /**
     * Sets the value of the confidence property.
     * 
     */
    public void setConfidence(long value) {
        this.confidence = value;
    }

    /**
     * Gets the value of the scantime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getScantime() {
        return scantime;
    }

    /**
     * Sets the value of the scantime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setScantime(String value) {
        this.scantime = value;
    }

    /**
     * Gets the value of the ghostID property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getGhostID() {
        return ghostID;
    }

    /**
     * Sets the value of the ghostID property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setGhostID(String value) {
        this.ghostID = value;
    }


    /**
     * <p>Java class for anonymous complex type.
     * 
     * <p>The following schema fragment specifies the expected content contained within this class.
     * 
     * <pre>
     * &lt;complexType>
     *   &lt;complexContent>
     *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
     *       &lt;sequence>
     *         &lt;element name="Image" type="{http://www.aps-technology.com}ImageElemType" maxOccurs="unbounded"/>
     *       &lt;/sequence>
     *     &lt;/restriction>
     *   &lt;/complexContent>
     * &lt;/complexType>
     * </pre>
     * 
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "image"
    })
    public static class Images
        implements Serializable
    {

        // Null until getImage() is called; the schema requires at least one Image if Images is
        // present.
        @XmlElement(name = "Image", namespace = "http://www.aps-technology.com", required = true)
        protected List<ImageElemType> image;

        /**
         * Gets the value of the image property.
         * 
         * <p>This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the image property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getImage().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ImageElemType }
         * 
         * 
         */
        public List<ImageElemType> getImage() {
            // Lazy creation means the getter never returns null, and it returns the live list.
            if (image == null) {
                image = new ArrayList<ImageElemType>();
            }
            return this.image;
        }

    }

}
