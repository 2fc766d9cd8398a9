package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type
 * <p>
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}OCREventMessage">
 *       &lt;sequence>
 *         &lt;element ref="{http://www.aps-technology.com}ValidationReference" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}LPR"/>
 *         &lt;element ref="{http://www.aps-technology.com}Chassis"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "validationReference", "lpr", "chassis" })
@XmlRootElement(name = "GOVA", namespace = "http://www.aps-technology.com")
public class GOVA extends OCREventMessage implements Serializable {

	// The only optional child here; LPR and Chassis are required.
	@XmlElement(name = "ValidationReference", namespace = "http://www.aps-technology.com")
	protected ValidationReference validationReference;
	// Uses the nested LPR type, which holds just a number, not the ScanElemType used by GODA.
	@XmlElement(name = "LPR", namespace = "http://www.aps-technology.com", required = true)
	protected LPR lpr;
	// A single Chassis here, unlike the list in GODA.
	@XmlElement(name = "Chassis", namespace = "http://www.aps-technology.com", required = true)
	protected Chassis chassis;

	/**
	 * Gets the value of the validationReference property.
	 *
	 * @return possible object is
	 * {@link ValidationReference }
	 */
	public ValidationReference getValidationReference() {
		return validationReference;
	}

	/**
	 * Sets the value of the validationReference property.
	 *
	 * @param value allowed object is
	 *              {@link ValidationReference }
	 */
	public void setValidationReference(ValidationReference value) {
		this.validationReference = value;
	}

	/**
	 * Gets the value of the lpr property.
	 *
	 * @return possible object is
	 * {@link LPR }
	 */
	public LPR getLPR() {
		return lpr;
	}

	/**
	 * Sets the value of the lpr property.
	 *
	 * @param value allowed object is
	 *              {@link LPR }
	 */
	public void setLPR(LPR value) {
		this.lpr = value;
	}

	/**
	 * Gets the value of the chassis property.
	 *
	 * @return possible object is
	 * {@link Chassis }
	 */
	public Chassis getChassis() {
		return chassis;
	}

	/**
	 * Sets the value of the chassis property.
	 *
	 * @param value allowed object is
	 *              {@link Chassis }
	 */
	public void setChassis(Chassis value) {
		this.chassis = value;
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
	 *         &lt;element ref="{http://www.aps-technology.com}Container" maxOccurs="unbounded"/>
	 *         &lt;element ref="{http://www.aps-technology.com}GenSet"/>
	 *       &lt;/sequence>
	 *       &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}positiveInteger" />
	 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "container", "genSet" })
	public static class Chassis implements Serializable {

		// At least one Container is expected by the schema, but the list may still be empty if the
		// input omits them.
		@XmlElement(name = "Container", namespace = "http://www.aps-technology.com", required = true)
		protected List<GateScanValElemType> container;
		@XmlElement(name = "GenSet", namespace = "http://www.aps-technology.com", required = true)
		protected GensetScanValElemType genSet;
		// positiveInteger has no upper bound, hence BigInteger; zero or a negative value is not
		// rejected by this class.
		@XmlAttribute(name = "sequence", required = true)
		@XmlSchemaType(name = "positiveInteger")
		protected BigInteger sequence;
		@XmlAttribute(name = "number", required = true)
		protected String number;

		/**
		 * Gets the value of the container property.
		 *
		 * @return possible object is
		 * {@link GateScanValElemType }
		 */
		public List<GateScanValElemType> getContainer() {
			// Lazy creation; this class has no setter, so the list is filled through the returned
			// reference.
			if (container == null) {
				container = new ArrayList<>();
			}
			return this.container;
		}

		/**
		 * Gets the value of the genSet property.
		 *
		 * @return possible object is
		 * {@link GensetScanValElemType }
		 */
		public GensetScanValElemType getGenSet() {
			return genSet;
		}

		/**
		 * Sets the value of the genSet property.
		 *
		 * @param value allowed object is
		 *              {@link GensetScanValElemType }
		 */
		public void setGenSet(GensetScanValElemType value) {
			this.genSet = value;
		}

		/**
		 * Gets the value of the sequence property.
		 *
		 * @return possible object is
		 * {@link BigInteger }
		 */
		public BigInteger getSequence() {
			return sequence;
		}

		/**
		 * Sets the value of the sequence property.
		 *
		 * @param value allowed object is
		 *              {@link BigInteger }
		 */
		public void setSequence(BigInteger value) {
			this.sequence = value;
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


	/**
	 * <p>Java class for anonymous complex type
	 * <p>
	 * <p>The following schema fragment specifies the expected content contained within this class.
	 * <p>
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;attribute name="number" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class LPR implements Serializable {

		@XmlAttribute(name = "number", required = true)
		protected String number;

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


	/**
	 * <p>Java class for anonymous complex type
	 * <p>
	 * <p>The following schema fragment specifies the expected content contained within this class.
	 * <p>
	 * <pre>
	 * &lt;complexType>
	 *   &lt;complexContent>
	 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
	 *       &lt;attribute name="gatepassid" type="{http://www.w3.org/2001/XMLSchema}unsignedShort" />
	 *       &lt;attribute name="datasource" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class ValidationReference implements Serializable {

		/**
		 * unsignedShort (0 to 65535) exceeds the range of short, hence Integer; null when the
		 * attribute is absent.
		 */
		@XmlAttribute(name = "gatepassid")
		@XmlSchemaType(name = "unsignedShort")
		protected Integer gatepassid;
		/**
		 * Required attribute; null if missing without validation.
		 */
		@XmlAttribute(name = "datasource", required = true)
		protected String datasource;

		/**
		 * Gets the value of the gatepassid property.
		 *
		 * @return possible object is
		 * {@link Integer }
		 */
		public Integer getGatepassid() {
			return gatepassid;
		}

		/**
		 * Sets the value of the gatepassid property.
		 *
		 * @param value allowed object is
		 *              {@link Integer }
		 */
		public void setGatepassid(Integer value) {
			this.gatepassid = value;
		}

		/**
		 * Gets the value of the datasource property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getDatasource() {
			return datasource;
		}

		/**
		 * Sets the value of the datasource property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setDatasource(String value) {
			this.datasource = value;
		}

	}

}
