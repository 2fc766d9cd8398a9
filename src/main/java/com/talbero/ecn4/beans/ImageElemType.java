package com.talbero.ecn4.beans;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies the image type and ECN4 image store unique identifier for URL retreival.
 * 
 * <p>
 * Java class for ImageElemType complex type.
 * 
 *         <pre>
 * &lt;complexType name="ImageElemType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="view" type="{http://www.aps-technology.com}CameraViewType" />
 *       &lt;attribute name="camera" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="type" use="required" type="{http://www.aps-technology.com}ImageType" />
 *       &lt;attribute name="confidence" type="{http://www.w3.org/2001/XMLSchema}long" />
 *       &lt;attribute name="distance" use="required" type="{http://www.w3.org/2001/XMLSchema}double" />
 *       &lt;attribute name="url" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ImageElemType", namespace = "http://www.aps-technology.com")
public class ImageElemType implements Serializable {

    /**
     * Optional attribute, so view stays null when the element omits it.
     */
    @XmlAttribute(name = "view")
    protected CameraViewType view;
    @XmlAttribute(name = "camera")
    protected String camera;
    /**
     * Marked required for the schema, yet nothing here checks it, so type can still be null when
     * an object is built in code.
     */
    @XmlAttribute(name = "type", required = true)
    protected ImageType type;
    /**
     * A boxed Long, so an absent confidence can be told apart from zero.
     */
    @XmlAttribute(name = "confidence")
    protected Long confidence;
    /**
     * A primitive double, so an absent distance reads as 0.0 and cannot be told apart from a real
     * zero.
     */
    @XmlAttribute(name = "distance", required = true)
    protected double distance;
    /**
     * Required by the schema but only enforced when the document is validated. Otherwise url may
     * be null.
     */
    @XmlAttribute(name = "url", required = true)
    protected String url;

    /**
     * Gets the value of the view property.
     * 
     * @return
     *         possible object is {@link CameraViewType }
     * 
     */
    public CameraViewType getView() {
        return view;
    }

    /**
     * Sets the value of the view property.
     * 
     * @param value
     *            allowed object is {@link CameraViewType }
     * 
     */
    public void setView(CameraViewType value) {
        this.view = value;
    }

    /**
     * Gets the value of the camera property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getCamera() {
        return camera;
    }

    /**
     * Sets the value of the camera property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setCamera(String value) {
        this.camera = value;
    }

    /**
     * Gets the value of the type property.
     * 
     * @return
     *         possible object is {@link ImageType }
     * 
     */
    public ImageType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     * 
     * @param value
     *            allowed object is {@link ImageType }
     * 
     */
    public void setType(ImageType value) {
        this.type = value;
    }

    /**
     * Gets the value of the confidence property.
     * 
     * @return
     *         possible object is {@link Long }
     * 
     */
    public Long getConfidence() {
        return confidence;
    }

    /**
     * Sets the value of the confidence property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setConfidence(Long value) {
        this.confidence = value;
    }

    /**
     * Gets the value of the distance property.
     * 
     */
    public double getDistance() {
        return distance;
    }

    /**
     * Sets the value of the distance property.
     * 
     */
    public void setDistance(double value) {
        this.distance = value;
    }

    /**
     * Gets the value of the url property.
     * 
     * @return
     *         possible object is {@link String }
     * 
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the value of the url property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setUrl(String value) {
        this.url = value;
    }

}
