package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE Audio/Video Output Request Control
 * 
 * CMRS -> ECN3 Define a request to allocate a new Lane Audio/Video Output request and initialize a session (LAVSType) handling to process Lane audio/video streaming messages (LAVCType).
 * 
 * <p>
 * Java class for LAVCType complex type.
 * 
 * <pre>
 * &lt;complexType name="LAVCType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneControlMessage">
 *       &lt;sequence>
 *         &lt;element name="Connect" type="{http://www.w3.org/2001/XMLSchema}boolean" minOccurs="0"/>
 *         &lt;element name="URI" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LAVCType", namespace = "http://www.aps-technology.com", propOrder = {"connect", "uri"})
public class LAVCType extends LaneControlMessage implements Serializable {

    // A boxed Boolean because the element is optional. Null leaves it out, whereas false writes an
    // explicit false.
    @XmlElement(name = "Connect", namespace = "http://www.aps-technology.com")
    protected Boolean connect;
    // The Java field is uri, while the element and accessors use the name URI.
    @XmlElement(name = "URI", namespace = "http://www.aps-technology.com")
    protected String uri;

    /**
     * Gets the value of the connect property.
     * 
     * @return possible object is {@link Boolean }
     * 
     */
    public Boolean isConnect() {
        // Returns a Boolean that may be null, so unboxing it directly can throw a
        // NullPointerException.
        return connect;
    }

    /**
     * Sets the value of the connect property.
     * 
     * @param value allowed object is {@link Boolean }
     * 
     */
    public void setConnect(Boolean value) {
        this.connect = value;
    }

    /**
     * Gets the value of the uri property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getURI() {
        return uri;
    }

    /**
     * Sets the value of the uri property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setURI(String value) {
        this.uri = value;
    }

}
