package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for GateContainerScanElemType complex type
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="GateContainerScanElemType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}ContainerScanElemType">
 *       &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}int" />
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GateContainerScanElemType", namespace = "http://www.aps-technology.com")
public class GateContainerScanElemType extends ContainerScanElemType implements Serializable {

	/**
	 * Primitive int, so a missing attribute reads as 0, which is indistinguishable from an
	 * explicit 0.
	 */
	@XmlAttribute(name = "sequence", required = true)
	protected int sequence;

	/**
	 * Gets the value of the sequence property.
	 *
	 * @return possible object is
	 * {@link Integer }
	 */
	public int getSequence() {
		return sequence;
	}

	/**
	 * Sets the value of the sequence property.
	 *
	 * @param value allowed object is
	 *              {@link Integer }
	 */
	public void setSequence(int value) {
		this.sequence = value;
	}

}
