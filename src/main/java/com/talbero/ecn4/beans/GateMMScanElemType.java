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
 * <p>Java class for GateMMScanElemType complex type
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="GateMMScanElemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.aps-technology.com}Images" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="length" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="scan" use="required" type="{http://www.aps-technology.com}ScanResultType" />
 *       &lt;attribute name="expected" use="required" type="{http://www.aps-technology.com}ScanMatchType" />
 *       &lt;attribute name="confidence" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="scantime" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
 *       &lt;attribute name="ghostID" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GateMMScanElemType", namespace = "http://www.aps-technology.com", propOrder = { "images" })
public class GateMMScanElemType implements Serializable {

	// Optional wrapper; null when absent, which is different from a wrapper holding no images.
	@XmlElement(name = "Images", namespace = "http://www.aps-technology.com")
	protected Images images;
	@XmlAttribute(name = "length")
	protected String length;
	@XmlAttribute(name = "number", required = true)
	protected String number;
	// Required enum attribute; an unknown scan value has no constant to map to.
	@XmlAttribute(name = "scan", required = true)
	protected ScanResultType scan;
	// Required enum attribute, with the same mapping rule as scan.
	@XmlAttribute(name = "expected", required = true)
	protected ScanMatchType expected;
	// A long confidence here, unlike the unsignedByte Short used in GODA.Chassis; null when
	// absent.
	@XmlAttribute(name = "confidence")
	protected Long confidence;
	// Required xs:dateTime kept as unparsed text.
	@XmlAttribute(name = "scantime", required = true)
	protected String scantime;
	// Optional attribute; null when absent.
	@XmlAttribute(name = "ghostID")
	protected String ghostID;

	/**
	 * Gets the value of the images property.
	 *
	 * @return possible object is
	 * {@link GateMMScanElemType.Images }
	 */
	public Images getImages() {
		return images;
	}

	/**
	 * Sets the value of the images property.
	 *
	 * @param value allowed object is
	 *              {@link GateMMScanElemType.Images }
	 */
	public void setImages(Images value) {
		this.images = value;
	}

	/**
	 * Gets the value of the length property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getLength() {
		return length;
	}

	/**
	 * Sets the value of the length property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setLength(String value) {
		this.length = value;
	}

	/**
	 * Gets the value of the number property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getNumber() {
		return number;
	}

	/**
	 * Sets the value of the number property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setNumber(String value) {
		this.number = value;
	}

	/**
	 * Gets the value of the scan property.
	 *
	 * @return possible object is
	 * {@link ScanResultType }
	 */
	public ScanResultType getScan() {
		return scan;
	}

	/**
	 * Sets the value of the scan property.
	 *
	 * @param value allowed object is
	 *              {@link ScanResultType }
	 */
	public void setScan(ScanResultType value) {
		this.scan = value;
	}

	/**
	 * Gets the value of the expected property.
	 *
	 * @return possible object is
	 * {@link ScanMatchType }
	 */
	public ScanMatchType getExpected() {
		return expected;
	}

	/**
	 * Sets the value of the expected property.
	 *
	 * @param value allowed object is
	 *              {@link ScanMatchType }
	 */
	public void setExpected(ScanMatchType value) {
		this.expected = value;
	}

	/**
	 * Gets the value of the confidence property.
	 *
	 * @return possible object is
	 * {@link Long }
	 */
	public Long getConfidence() {
		return confidence;
	}

	/**
	 * Sets the value of the confidence property.
	 *
	 * @param value allowed object is
	 *              {@link Long }
	 */
	public void setConfidence(Long value) {
		this.confidence = value;
	}

	/**
	 * Gets the value of the scantime property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getScantime() {
		return scantime;
	}

	/**
	 * Sets the value of the scantime property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setScantime(String value) {
		this.scantime = value;
	}

	/**
	 * Gets the value of the ghostID property.
	 *
	 * @return possible object is
	 * {@link String }
	 */
	public String getGhostID() {
		return ghostID;
	}

	/**
	 * Sets the value of the ghostID property.
	 *
	 * @param value allowed object is
	 *              {@link String }
	 */
	public void setGhostID(String value) {
		this.ghostID = value;
	}


	/**
	 * <p>Java class for anonymous complex type
	 * <p>
	 * <p>The following schema fragment specifies the expected content contained within this class.
	 * <p>
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;sequence>
	 *         &lt;element ref="{http://www.aps-technology.com}Image" maxOccurs="unbounded"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "image" })
	public static class Images implements Serializable {

		// Unbounded images; the list is null until getImage creates it.
		@XmlElement(name = "Image", namespace = "http://www.aps-technology.com")
		protected List<ImageElemType> image;

		/**
		 * Gets the value of the image property.
		 *
		 * @return possible object is
		 * {@link ImageElemType }
		 */
		public List<ImageElemType> getImage() {
			// Creates the list on first call so callers get an empty list rather than null.
			if (image == null) {
				image = new ArrayList<>();
			}
			return this.image;
		}

	}

}
