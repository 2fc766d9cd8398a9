package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}OCREventMessage">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.aps-technology.com}Gate"/>
 *         &lt;element ref="{http://www.aps-technology.com}Move"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "gate", "move" })
@XmlRootElement(name = "GODS", namespace = "http://www.aps-technology.com")
public class GODS extends OCREventMessage implements Serializable {

	// Required Gate element; this message carries only gate and move.
	@XmlElement(name = "Gate", namespace = "http://www.aps-technology.com", required = true)
	protected Gate gate;
	// Required Move element; null if absent when no schema validation is used.
	@XmlElement(name = "Move", namespace = "http://www.aps-technology.com", required = true)
	protected Move move;

	/**
	 * Gets the value of the gate property.
	 *
	 * @return
	 *     possible object is
	 *     {@link Gate }
	 *
	 */
	public Gate getGate() {
		return gate;
	}

	/**
	 * Sets the value of the gate property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link Gate }
	 *
	 */
	public void setGate(Gate value) {
		this.gate = value;
	}

	/**
	 * Gets the value of the move property.
	 *
	 * @return
	 *     possible object is
	 *     {@link Move }
	 *
	 */
	public Move getMove() {
		return move;
	}

	/**
	 * Sets the value of the move property.
	 *
	 * @param value
	 *     allowed object is
	 *     {@link Move }
	 *
	 */
	public void setMove(Move value) {
		this.move = value;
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
	 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 *
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Gate implements Serializable {

		/**
		 * Required name attribute, read as a string and left null if absent.
		 */
		@XmlAttribute(name = "name", required = true)
		protected String name;

		/**
		 * Gets the value of the name property.
		 *
		 * @return
		 *     possible object is
		 *     {@link String }
		 *
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the value of the name property.
		 *
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *
		 */
		public void setName(String value) {
			this.name = value;
		}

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
	 *       &lt;attribute name="starttime" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
	 *       &lt;attribute name="movetype" use="required" type="{http://www.aps-technology.com}GateMoveType" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 *
	 *
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Move implements Serializable {

		/**
		 * Start time kept as xs:dateTime text, unparsed.
		 */
		@XmlAttribute(name = "starttime", required = true)
		protected String starttime;
		/**
		 * Enum-bound move type; a value other than ENTRY or EXIT has no matching constant.
		 */
		@XmlAttribute(name = "movetype", required = true)
		protected GateMoveType movetype;

		/**
		 * Gets the value of the starttime property.
		 *
		 * @return
		 *     possible object is
		 *     {@link String }
		 *
		 */
		public String getStarttime() {
			return starttime;
		}

		/**
		 * Sets the value of the starttime property.
		 *
		 * @param value
		 *     allowed object is
		 *     {@link String }
		 *
		 */
		public void setStarttime(String value) {
			this.starttime = value;
		}

		/**
		 * Gets the value of the movetype property.
		 *
		 * @return
		 *     possible object is
		 *     {@link GateMoveType }
		 *
		 */
		public GateMoveType getMovetype() {
			return movetype;
		}

		/**
		 * Sets the value of the movetype property.
		 *
		 * @param value
		 *     allowed object is
		 *     {@link GateMoveType }
		 *
		 */
		public void setMovetype(GateMoveType value) {
			this.movetype = value;
		}

	}

}
