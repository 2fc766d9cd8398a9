package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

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
 *         &lt;element ref="{http://www.aps-technology.com}Gate"/>
 *         &lt;element ref="{http://www.aps-technology.com}Location" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}Move"/>
 *         &lt;element ref="{http://www.aps-technology.com}Weight" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}Driver" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}LPR" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}HazardPlacard" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}Chassis" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://www.aps-technology.com}MatchMaker" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "gate", "location", "move", "weight", "driver", "lpr", "hazardPlacard", "chassis", "matchMaker" })
@XmlRootElement(name = "GODA", namespace = "http://www.aps-technology.com")
public class GODA extends OCREventMessage implements Serializable {

	// Required by the schema, but JAXB does not enforce this on unmarshal without schema
	// validation, so a missing Gate element leaves this field null.
	@XmlElement(name = "Gate", namespace = "http://www.aps-technology.com", required = true)
	protected Gate gate;
	// Optional element; the field stays null when the Location element is absent.
	@XmlElement(name = "Location", namespace = "http://www.aps-technology.com")
	protected LocationType location;
	// Required like gate, and likewise left null rather than rejected if the Move element is
	// missing and no schema is set.
	@XmlElement(name = "Move", namespace = "http://www.aps-technology.com", required = true)
	protected Move move;
	// Optional; null means no Weight element was present, which is different from a weight of
	// zero.
	@XmlElement(name = "Weight", namespace = "http://www.aps-technology.com")
	protected Weight weight;
	@XmlElement(name = "Driver", namespace = "http://www.aps-technology.com")
	protected Driver driver;
	// LPR and HazardPlacard share ScanElemType but bind to different element names, so swapping
	// the two fields' annotations would silently exchange their data.
	@XmlElement(name = "LPR", namespace = "http://www.aps-technology.com")
	protected ScanElemType lpr;
	@XmlElement(name = "HazardPlacard", namespace = "http://www.aps-technology.com")
	protected ScanElemType hazardPlacard;
	// Zero or more Chassis elements; the list may be null until first accessed through getChassis.
	@XmlElement(name = "Chassis", namespace = "http://www.aps-technology.com")
	protected List<Chassis> chassis;
	// Optional MatchMaker element; null when absent.
	@XmlElement(name = "MatchMaker", namespace = "http://www.aps-technology.com")
	protected GateMMScanElemType matchMaker;

	/**
	 * Gets the value of the gate property.
	 *
	 * @return possible object is
	 * {@link Gate }
	 */
	public Gate getGate() {
		return gate;
	}

	/**
	 * Sets the value of the gate property.
	 *
	 * @param value allowed object is
	 *              {@link Gate }
	 */
	public void setGate(Gate value) {
		this.gate = value;
	}

	/**
	 * Gets the value of the location property.
	 *
	 * @return possible object is
	 * {@link LocationType }
	 */
	public LocationType getLocation() {
		return location;
	}

	/**
	 * Sets the value of the location property.
	 *
	 * @param value allowed object is
	 *              {@link LocationType }
	 */
	public void setLocation(LocationType value) {
		this.location = value;
	}

	/**
	 * Gets the value of the move property.
	 *
	 * @return possible object is
	 * {@link Move }
	 */
	public Move getMove() {
		return move;
	}

	/**
	 * Sets the value of the move property.
	 *
	 * @param value allowed object is
	 *              {@link Move }
	 */
	public void setMove(Move value) {
		this.move = value;
	}

	/**
	 * Gets the value of the weight property.
	 *
	 * @return possible object is
	 * {@link Weight }
	 */
	public Weight getWeight() {
		return weight;
	}

	/**
	 * Sets the value of the weight property.
	 *
	 * @param value allowed object is
	 *              {@link Weight }
	 */
	public void setWeight(Weight value) {
		this.weight = value;
	}

	/**
	 * Gets the value of the driver property.
	 *
	 * @return possible object is
	 * {@link Driver }
	 */
	public Driver getDriver() {
		return driver;
	}

	/**
	 * Sets the value of the driver property.
	 *
	 * @param value allowed object is
	 *              {@link Driver }
	 */
	public void setDriver(Driver value) {
		this.driver = value;
	}

	/**
	 * Gets the value of the lpr property.
	 *
	 * @return possible object is
	 * {@link ScanElemType }
	 */
	public ScanElemType getLPR() {
		return lpr;
	}

	/**
	 * Sets the value of the lpr property.
	 *
	 * @param value allowed object is
	 *              {@link ScanElemType }
	 */
	public void setLPR(ScanElemType value) {
		this.lpr = value;
	}

	/**
	 * Gets the value of the hazardPlacard property.
	 *
	 * @return possible object is
	 * {@link ScanElemType }
	 */
	public ScanElemType getHazardPlacard() {
		return hazardPlacard;
	}

	/**
	 * Sets the value of the hazardPlacard property.
	 *
	 * @param value allowed object is
	 *              {@link ScanElemType }
	 */
	public void setHazardPlacard(ScanElemType value) {
		this.hazardPlacard = value;
	}

	/**
	 * Gets the value of the chassis property.
	 * <p>
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the chassis property.
	 * <p>
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getChassis().add(newItem);
	 * </pre>
	 * <p>
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link GODA.Chassis }
	 */
	public List<Chassis> getChassis() {
		// Creates the list on first access so callers never see null, even when the message
		// carried no Chassis elements.
		if (chassis == null) {
			chassis = new ArrayList<>();
		}
		// Returns the live list; additions and removals change what is marshalled for this
		// message.
		return this.chassis;
	}

	/**
	 * Gets the value of the matchMaker property.
	 *
	 * @return possible object is
	 * {@link GateMMScanElemType }
	 */
	public GateMMScanElemType getMatchMaker() {
		return matchMaker;
	}

	/**
	 * Sets the value of the matchMaker property.
	 *
	 * @param value allowed object is
	 *              {@link GateMMScanElemType }
	 */
	public void setMatchMaker(GateMMScanElemType value) {
		this.matchMaker = value;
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
	 *         &lt;element ref="{http://www.aps-technology.com}Images" minOccurs="0"/>
	 *         &lt;element ref="{http://www.aps-technology.com}Container" maxOccurs="unbounded" minOccurs="0"/>
	 *         &lt;element ref="{http://www.aps-technology.com}GenSet" minOccurs="0"/>
	 *       &lt;/sequence>
	 *       &lt;attribute name="sequence" use="required" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
	 *       &lt;attribute name="number" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *       &lt;attribute name="scan" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *       &lt;attribute name="expected" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *       &lt;attribute name="confidence" type="{http://www.w3.org/2001/XMLSchema}unsignedByte" />
	 *       &lt;attribute name="scantime" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "images", "container", "genSet" })
	public static class Chassis implements Serializable {

		// Optional image list for this chassis; null when the Images element is absent.
		@XmlElement(name = "Images", namespace = "http://www.aps-technology.com")
		protected GateImageListElemType images;
		// Unbounded Container elements; the list stays null until getContainer creates it.
		@XmlElement(name = "Container", namespace = "http://www.aps-technology.com")
		protected List<GateContainerScanElemType> container;
		@XmlElement(name = "GenSet", namespace = "http://www.aps-technology.com")
		protected ScanElemType genSet;
		// The schema type is unsignedByte (0 to 255), held in a short because byte cannot hold
		// values above 127; this field is not range-checked.
		@XmlAttribute(name = "sequence", required = true)
		@XmlSchemaType(name = "unsignedByte")
		protected short sequence;
		@XmlAttribute(name = "number")
		protected String number;
		@XmlAttribute(name = "scan")
		protected String scan;
		@XmlAttribute(name = "expected")
		protected String expected;
		// Boxed so that an absent confidence attribute stays null instead of becoming 0; the
		// schema range is 0 to 255.
		@XmlAttribute(name = "confidence")
		@XmlSchemaType(name = "unsignedByte")
		protected Short confidence;
		// Holds the xs:dateTime text as given; it is never parsed here, so format errors surface
		// only where it is read.
		@XmlAttribute(name = "scantime")
		protected String scantime;

		/**
		 * Gets the value of the images property.
		 *
		 * @return possible object is
		 * {@link GateImageListElemType }
		 */
		public GateImageListElemType getImages() {
			return images;
		}

		/**
		 * Sets the value of the images property.
		 *
		 * @param value allowed object is
		 *              {@link GateImageListElemType }
		 */
		public void setImages(GateImageListElemType value) {
			this.images = value;
		}

		/**
		 * Gets the value of the container property.
		 * <p>
		 * <p>
		 * This accessor method returns a reference to the live list,
		 * not a snapshot. Therefore any modification you make to the
		 * returned list will be present inside the JAXB object.
		 * This is why there is not a <CODE>set</CODE> method for the container property.
		 * <p>
		 * <p>
		 * For example, to add a new item, do as follows:
		 * <pre>
		 *    getContainer().add(newItem);
		 * </pre>
		 * <p>
		 * <p>
		 * Objects of the following type(s) are allowed in the list
		 * {@link GateContainerScanElemType }
		 */
		public List<GateContainerScanElemType> getContainer() {
			// Creates the list lazily so an empty result is an empty list, not null.
			if (container == null) {
				container = new ArrayList<>();
			}
			// Returns the live list; changes to it are written on marshal.
			return this.container;
		}

		/**
		 * Gets the value of the genSet property.
		 *
		 * @return possible object is
		 * {@link ScanElemType }
		 */
		public ScanElemType getGenSet() {
			return genSet;
		}

		/**
		 * Sets the value of the genSet property.
		 *
		 * @param value allowed object is
		 *              {@link ScanElemType }
		 */
		public void setGenSet(ScanElemType value) {
			this.genSet = value;
		}

		/**
		 * Gets the value of the sequence property.
		 */
		public short getSequence() {
			return sequence;
		}

		/**
		 * Sets the value of the sequence property.
		 */
		public void setSequence(short value) {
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

		/**
		 * Gets the value of the scan property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getScan() {
			return scan;
		}

		/**
		 * Sets the value of the scan property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setScan(String value) {
			this.scan = value;
		}

		/**
		 * Gets the value of the expected property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getExpected() {
			return expected;
		}

		/**
		 * Sets the value of the expected property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setExpected(String value) {
			this.expected = value;
		}

		/**
		 * Gets the value of the confidence property.
		 *
		 * @return possible object is
		 * {@link Short }
		 */
		public Short getConfidence() {
			return confidence;
		}

		/**
		 * Sets the value of the confidence property.
		 *
		 * @param value allowed object is
		 *              {@link Short }
		 */
		public void setConfidence(Short value) {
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
	 *         &lt;element ref="{http://www.aps-technology.com}Name" minOccurs="0"/>
	 *         &lt;element ref="{http://www.aps-technology.com}ID" minOccurs="0"/>
	 *       &lt;/sequence>
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "name", "id" })
	public static class Driver implements Serializable {

		// Both driver elements are optional, so either getter may return null.
		@XmlElement(name = "Name", namespace = "http://www.aps-technology.com")
		protected String name;
		@XmlElement(name = "ID", namespace = "http://www.aps-technology.com")
		protected String id;

		/**
		 * Gets the value of the name property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the value of the name property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setName(String value) {
			this.name = value;
		}

		/**
		 * Gets the value of the id property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getID() {
			return id;
		}

		/**
		 * Sets the value of the id property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setID(String value) {
			this.id = value;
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
	 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Gate implements Serializable {

		/**
		 * Required attribute, but null if absent and no schema validation is applied.
		 */
		@XmlAttribute(name = "name", required = true)
		protected String name;

		/**
		 * Gets the value of the name property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getName() {
			return name;
		}

		/**
		 * Sets the value of the name property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setName(String value) {
			this.name = value;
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
	 *       &lt;attribute name="starttime" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
	 *       &lt;attribute name="endtime" use="required" type="{http://www.w3.org/2001/XMLSchema}dateTime" />
	 *       &lt;attribute name="movetype" use="required" type="{http://www.aps-technology.com}GateMoveType" />
	 *       &lt;attribute name="trucktype" type="{http://www.aps-technology.com}GateTruckType" />
	 *     &lt;/restriction>
	 *   &lt;/complexContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Move implements Serializable {

		/**
		 * Kept as raw xs:dateTime text; comparing starttime with endtime needs parsing first.
		 */
		@XmlAttribute(name = "starttime", required = true)
		protected String starttime;
		@XmlAttribute(name = "endtime", required = true)
		protected String endtime;
		/**
		 * Binds to the GateMoveType enum; a value that is not ENTRY or EXIT cannot be mapped to a
		 * constant.
		 */
		@XmlAttribute(name = "movetype", required = true)
		protected GateMoveType movetype;
		/**
		 * Optional; null when the truck type is not reported.
		 */
		@XmlAttribute(name = "trucktype")
		protected GateTruckType trucktype;

		/**
		 * Gets the value of the starttime property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getStarttime() {
			return starttime;
		}

		/**
		 * Sets the value of the starttime property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setStarttime(String value) {
			this.starttime = value;
		}

		/**
		 * Gets the value of the endtime property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getEndtime() {
			return endtime;
		}

		/**
		 * Sets the value of the endtime property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setEndtime(String value) {
			this.endtime = value;
		}

		/**
		 * Gets the value of the movetype property.
		 *
		 * @return possible object is
		 * {@link GateMoveType }
		 */
		public GateMoveType getMovetype() {
			return movetype;
		}

		/**
		 * Sets the value of the movetype property.
		 *
		 * @param value allowed object is
		 *              {@link GateMoveType }
		 */
		public void setMovetype(GateMoveType value) {
			this.movetype = value;
		}

		/**
		 * Gets the value of the trucktype property.
		 *
		 * @return possible object is
		 * {@link GateTruckType }
		 */
		public GateTruckType getTrucktype() {
			return trucktype;
		}

		/**
		 * Sets the value of the trucktype property.
		 *
		 * @param value allowed object is
		 *              {@link GateTruckType }
		 */
		public void setTrucktype(GateTruckType value) {
			this.trucktype = value;
		}

	}


	/**
	 * <p>Java class for anonymous complex type
	 * <p>
	 * <p>The following schema fragment specifies the expected content contained within this class.
	 * <p>
	 * <pre>
	 * &lt;complexType>
	 *   &lt;simpleContent>
	 *     &lt;extension base="&lt;http://www.w3.org/2001/XMLSchema>int">
	 *       &lt;attribute name="units" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
	 *     &lt;/extension>
	 *   &lt;/simpleContent>
	 * &lt;/complexType>
	 * </pre>
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = { "value" })
	public static class Weight implements Serializable {

		// Element text content bound as an int; primitive, so an absent value reads as 0.
		@XmlValue
		protected int value;
		// Required unit label for value; value carries no meaning without it.
		@XmlAttribute(name = "units", required = true)
		protected String units;

		/**
		 * Gets the value of the value property.
		 */
		public int getValue() {
			return value;
		}

		/**
		 * Sets the value of the value property.
		 */
		public void setValue(int value) {
			this.value = value;
		}

		/**
		 * Gets the value of the units property.
		 *
		 * @return possible object is
		 * {@link String }
		 */
		public String getUnits() {
			return units;
		}

		/**
		 * Sets the value of the units property.
		 *
		 * @param value allowed object is
		 *              {@link String }
		 */
		public void setUnits(String value) {
			this.units = value;
		}

	}

}
