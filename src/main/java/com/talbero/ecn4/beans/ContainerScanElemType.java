/*
 * Holds one container scan result. It has an optional Images wrapper of ImageElemType entries plus
 * attributes for length, size type, number, scan result, expected match, confidence, scan time and
 * ghost ID. It is the mapped base of the gate, rail and crane scan types named in @XmlSeeAlso,
 * which add their own fields. Fields are bound directly and the accessors only pass values
 * through.
 */
package com.talbero.ecn4.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContainerScanElemType",
        namespace = "http://www.aps-technology.com",
        propOrder = {"images"})
@XmlSeeAlso({
    GateContainerScanElemType.class,
    RailContainerScanElemType.class,
    CraneContainerScanElemType.class
})
public class ContainerScanElemType
        implements Serializable {

    @XmlElement(name = "Images", namespace = "http://www.aps-technology.com")
    protected Images images;
    @XmlAttribute(name = "length", required = true)
    protected String length;
    @XmlAttribute(name = "sizeType")
    protected String sizeType;
    @XmlAttribute(name = "number", required = true)
    protected String number;
    @XmlAttribute(name = "scan", required = true)
    protected ScanResultType scan;
    @XmlAttribute(name = "expected", required = true)
    protected ScanMatchType expected;
    // Primitive long: a missing attribute reads as 0, the same as a real zero, and the attribute
    // is always written on output.
    @XmlAttribute(name = "confidence", required = true)
    protected long confidence;
    // Scan time stays as unparsed text.
    @XmlAttribute(name = "scantime", required = true)
    protected String scantime;
    @XmlAttribute(name = "ghostID")
    protected String ghostID;

    public Images getImages() {
        return images;
    }

    public void setImages(Images value) {
        this.images = value;
    }

    public String getLength() {
        return length;
    }

    public void setLength(String value) {
        this.length = value;
    }

    public String getSizeType() {
        return sizeType;
    }

    public void setSizeType(String value) {
        this.sizeType = value;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public ScanResultType getScan() {
        return scan;
    }

    public void setScan(ScanResultType value) {
        this.scan = value;
    }

    public ScanMatchType getExpected() {
        return expected;
    }

    public void setExpected(ScanMatchType value) {
        this.expected = value;
    }

    public long getConfidence() {
        return confidence;
    }

    public void setConfidence(long value) {
        this.confidence = value;
    }

    public String getScantime() {
        return scantime;
    }

    public void setScantime(String value) {
        this.scantime = value;
    }

    public String getGhostID() {
        return ghostID;
    }

    public void setGhostID(String value) {
        this.ghostID = value;
    }

    // Wrapper so images appear as Images holding repeated Image children; a null images field
    // leaves out the wrapper, while an empty Images still writes it.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {"image"})
    public static class Images
            implements Serializable {

        @XmlElement(name = "Image", namespace = "http://www.aps-technology.com")
        protected List<ImageElemType> image;

        // Lazily creates and returns the live list, never null; callers add images to it directly.
        public List<ImageElemType> getImage() {
            if (image == null) {
                image = new ArrayList<ImageElemType>();
            }
            return this.image;
        }

    }

}
