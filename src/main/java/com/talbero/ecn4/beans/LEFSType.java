package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * 
 * LANE EOL Status
 * 
 * CMRS -> ECN3 Define a status of the EOL event from the local (ECN3) EOL responder. Note that the EOL confirmation/rejection is received from the CMRS in a separate RTDG (LKSType) query
 * message with the LTDTK action code.
 * 
 * <p>
 * Java class for LEFSType complex type.
 * 
 * <pre>
 * &lt;complexType name="LEFSType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://www.aps-technology.com}LaneStatusMessage">
 *       &lt;sequence>
 *         &lt;element name="SiteID" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
 *         &lt;element name="SiteName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="UserID" type="{http://www.w3.org/2001/XMLSchema}unsignedInt" minOccurs="0"/>
 *         &lt;element name="UserName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="Status" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LEFSType", namespace = "http://www.aps-technology.com", propOrder = {"siteID", "siteName", "userID", "userName", "status"})
public class LEFSType extends LaneStatusMessage implements Serializable {

    // A Long because unsignedInt goes up to 4294967295, which is beyond int. Null means the
    // element was omitted.
    @XmlElement(name = "SiteID", namespace = "http://www.aps-technology.com")
    @XmlSchemaType(name = "unsignedInt")
    protected Long siteID;
    // Optional element. Null leaves it out of the output.
    @XmlElement(name = "SiteName", namespace = "http://www.aps-technology.com")
    protected String siteName;
    // Widened to Long for the same unsignedInt range as siteID. Negative values are not rejected
    // here.
    @XmlElement(name = "UserID", namespace = "http://www.aps-technology.com")
    @XmlSchemaType(name = "unsignedInt")
    protected Long userID;
    // Optional element, null when absent.
    @XmlElement(name = "UserName", namespace = "http://www.aps-technology.com")
    protected String userName;
    // The only required element in this type. The optional site and user fields come before it in
    // the output.
    @XmlElement(name = "Status", namespace = "http://www.aps-technology.com", required = true)
    protected String status;

    /**
     * Gets the value of the siteID property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getSiteID() {
        // Returns null when no site was given, so unboxing without a check can throw.
        return siteID;
    }

    /**
     * Sets the value of the siteID property.
     * 
     * @param value allowed object is {@link Long }
     * 
     */
    public void setSiteID(Long value) {
        this.siteID = value;
    }

    /**
     * Gets the value of the siteName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getSiteName() {
        return siteName;
    }

    /**
     * Sets the value of the siteName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setSiteName(String value) {
        this.siteName = value;
    }

    /**
     * Gets the value of the userID property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getUserID() {
        // May be null, the same as siteID.
        return userID;
    }

    /**
     * Sets the value of the userID property.
     * 
     * @param value allowed object is {@link Long }
     * 
     */
    public void setUserID(Long value) {
        this.userID = value;
    }

    /**
     * Gets the value of the userName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getUserName() {
        return userName;
    }

    /**
     * Sets the value of the userName property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setUserName(String value) {
        this.userName = value;
    }

    /**
     * Gets the value of the status property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the value of the status property.
     * 
     * @param value allowed object is {@link String }
     * 
     */
    public void setStatus(String value) {
        this.status = value;
    }

}
