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
 * <p>Java class for CraneMMScanElemType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CraneMMScanElemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="Images" minOccurs="0">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;sequence>
 *                   &lt;element name="Image" type="{http://www.aps-technology.com}ImageElemType" maxOccurs="unbounded" minOccurs="0"/>
 *                 &lt;/sequence>
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="twistlock" type="{http://www.aps-technology.com}TwistlockStateType" />
 *       &lt;attribute name="length" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="direction" use="required" type="{http://www.aps-technology.com}MatchMakerDirectionType" />
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="scan" use="required" type="{http://www.aps-technology.com}ScanResultType" />
 *       &lt;attribute name="expected" use="required" type="{http://www.aps-technology.com}ScanMatchType" />
 *       &lt;attribute name="confidence" type="{http://www.w3.org/2001/XMLSchema}long" />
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
@XmlType(name = "CraneMMScanElemType", namespace = "http://www.aps-technology.com", propOrder = {
    "images"
})
public class CraneMMScanElemType
    implements Serializable
{

    // The Images wrapper element is optional. When this field is null, no Images element is
    // written. The Image list inside the wrapper can also be empty.
    @XmlElement(name = "Images", namespace = "http://www.aps-technology.com")
    protected CraneMMScanElemType.Images images;
    // With FIELD access, JAXB reads and writes these fields directly and bypasses the setters. Any
    // check added to a setter will not run during unmarshalling.
    @XmlAttribute(name = "twistlock")
    protected TwistlockStateType twistlock;
    @XmlAttribute(name = "length")
    protected String length;
    @XmlAttribute(name = "direction", required = true)
    protected MatchMakerDirectionType direction;
    @XmlAttribute(name = "number", required = true)
    protected String number;
    @XmlAttribute(name = "scan", required = true)
    protected ScanResultType scan;
    @XmlAttribute(name = "expected", required = true)
    protected ScanMatchType expected;
    // A wrapper Long is used so a missing confidence attribute stays null instead of reading as 0.
    @XmlAttribute(name = "confidence")
    protected Long confidence;
    // A required flag records the schema rule, but nothing in this class stops the value from
    // being null.
    @XmlAttribute(name = "scantime", required = true)
    protected String scantime;
    // The ghostID attribute is optional. It stays null when the attribute is absent from the XML.
    @XmlAttribute(name = "ghostID")
    protected String ghostID;

    /**
     * Gets the value of the images property.
     * 
     * @return
     *     possible object is
     *     {@link CraneMMScanElemType.Images }
     *     
     */
    public CraneMMScanElemType.Images getImages() {
        return images;
    }

    /**
     * Sets the value of the images property.
     * 
     * @param value
     *     allowed object is
     *     {@link CraneMMScanElemType.Images }
     *     
     */
    public void setImages(CraneMMScanElemType.Images value) {
        this.images = value;
    }

    /**
     * Gets the value of the twistlock property.
     * 
     * @return
     *     possible object is
     *     {@link TwistlockStateType }
     *     
     */
    public TwistlockStateType getTwistlock() {
        return twistlock;
    }

    /**
     * Sets the value of the twistlock property.
     * 
     * @param value
     *     allowed object is
     *     {@link TwistlockStateType }
     *     
     */
    public void setTwistlock(TwistlockStateType value) {
        this.twistlock = value;
    }

    /**
     * Gets the value of the length property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLength() {
        return length;
    }

    /**
     * Sets the value of the length property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLength(String value) {
        this.length = value;
    }

    /**
     * Gets the value of the direction property.
     * 
     * @return
     *     possible object is
     *     {@link MatchMakerDirectionType }
     *     
     */
    public MatchMakerDirectionType getDirection() {
        return direction;
    }

    /**
     * Sets the value of the direction property.
     * 
     * @param value
     *     allowed object is
     *     {@link MatchMakerDirectionType }
     *     
     */
    public void setDirection(MatchMakerDirectionType value) {
        this.direction = value;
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
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getConfidence() {
        return confidence;
    }

    /**
     * Sets the value of the confidence property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setConfidence(Long value) {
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
     *         &lt;element name="Image" type="{http://www.aps-technology.com}ImageElemType" maxOccurs="unbounded" minOccurs="0"/>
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

        // Each list entry maps to one Image element, written in list order. The field stays null
        // until getImage is first called.
        @XmlElement(name = "Image", namespace = "http://www.aps-technology.com")
        protected List<ImageElemType> image;

        /**
         * Gets the value of the image property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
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
            // The list is created on first access, so callers never receive null. A missing list
            // and an empty list both marshal to no Image elements.
            if (image == null) {
                image = new ArrayList<ImageElemType>();
            }
            return this.image;
        }

    }

}
