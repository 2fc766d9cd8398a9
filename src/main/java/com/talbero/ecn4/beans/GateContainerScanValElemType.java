package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GateContainerScanValElemType complex type
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="GateContainerScanValElemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="length" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GateContainerScanValElemType", namespace = "http://www.aps-technology.com")
@XmlSeeAlso({ GateScanValElemType.class })
public class GateContainerScanValElemType implements Serializable {

	// Optional length, kept as text; null when absent.
	@XmlAttribute(name = "length")
	protected String length;
	// Required number; subclass GateScanValElemType inherits it.
	@XmlAttribute(name = "number", required = true)
	protected String number;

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

}
