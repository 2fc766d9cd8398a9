package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * A device (type and id) occupying an area. Any reference field may be null.
 */
public class Wstype_Device implements Serializable {
    private Wstype_TEDeviceType type;
    private String id;

    public Wstype_Device() {
    }

    public Wstype_Device(
           Wstype_TEDeviceType type,
           String id) {
           this.type = type;
           this.id = id;
    }


    /**
     * Gets the type value for this Wstype_Device.
     * 
     * @return type
     */
    public Wstype_TEDeviceType getType() {
        return type;
    }


    /**
     * Sets the type value for this Wstype_Device.
     * 
     * @param type
     */
    public void setType(Wstype_TEDeviceType type) {
        this.type = type;
    }


    /**
     * Gets the id value for this Wstype_Device.
     * 
     * @return id
     */
    public String getId() {
        return id;
    }


    /**
     * Sets the id value for this Wstype_Device.
     * 
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Re-entry guard for equals. A nested call on this instance returns true only for the object
     * already being compared.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_Device)) return false;
        Wstype_Device other = (Wstype_Device) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Type and id must both match, and null matches only null.
        _equals = true && 
            ((this.type==null && other.getType()==null) || 
             (this.type!=null &&
              this.type.equals(other.getType()))) &&
            ((this.id==null && other.getId()==null) || 
             (this.id!=null &&
              this.id.equals(other.getId())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // The sum of 1 and the non-null field hashes, so equal devices get equal hashes.
        int _hashCode = 1;
        if (getType() != null) {
            _hashCode += getType().hashCode();
        }
        if (getId() != null) {
            _hashCode += getId().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}
