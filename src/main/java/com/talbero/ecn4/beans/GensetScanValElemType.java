package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GensetScanValElemType complex type
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="GensetScanValElemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="position" type="{http://www.aps-technology.com}GensetPositionType" />
 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GensetScanValElemType", namespace = "http://www.aps-technology.com")
public class GensetScanValElemType implements Serializable {

	/**
	 * Optional position; null when the attribute is absent.
	 */
	@XmlAttribute(name = "position")
	protected GensetPositionType position;
	/**
	 * Required genset number; null if missing and no schema validation is used.
	 */
	@XmlAttribute(name = "number", required = true)
	protected String number;

	/**
	 * Gets the value of the position property.
	 *
	 * @return possible object is
	 * {@link GensetPositionType }
	 */
	public GensetPositionType getPosition() {
		return position;
	}

	/**
	 * Sets the value of the position property.
	 *
	 * @param value allowed object is
	 *              {@link GensetPositionType }
	 */
	public void setPosition(GensetPositionType value) {
		this.position = value;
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
