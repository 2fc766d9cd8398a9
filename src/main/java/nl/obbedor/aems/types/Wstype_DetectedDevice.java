package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * A device that passed a detection point, with direction and orientation. Any reference field may be null.
 */
public class Wstype_DetectedDevice implements Serializable {
    private Wstype_TEDeviceType type;
    private String id;
    private Wstype_TEDetectDirection direction;
    private Wstype_TEDetectOrientation orientation;

    public Wstype_DetectedDevice() {
    }

    public Wstype_DetectedDevice(
           Wstype_TEDeviceType type,
           String id,
           Wstype_TEDetectDirection direction,
           Wstype_TEDetectOrientation orientation) {
           this.type = type;
           this.id = id;
           this.direction = direction;
           this.orientation = orientation;
    }


    /**
     * Gets the type value for this Wstype_DetectedDevice.
     * 
     * @return type
     */
    public Wstype_TEDeviceType getType() {
        return type;
    }


    /**
     * Sets the type value for this Wstype_DetectedDevice.
     * 
     * @param type
     */
    public void setType(Wstype_TEDeviceType type) {
        this.type = type;
    }


    /**
     * Gets the id value for this Wstype_DetectedDevice.
     * 
     * @return id
     */
    public String getId() {
        return id;
    }


    /**
     * Sets the id value for this Wstype_DetectedDevice.
     * 
     * @param id
     */
    public void setId(String id) {
        this.id = id;
    }


    /**
     * Gets the direction value for this Wstype_DetectedDevice.
     * 
     * @return direction
     */
    public Wstype_TEDetectDirection getDirection() {
        return direction;
    }


    /**
     * Sets the direction value for this Wstype_DetectedDevice.
     * 
     * @param direction
     */
    public void setDirection(Wstype_TEDetectDirection direction) {
        this.direction = direction;
    }


    /**
     * Gets the orientation value for this Wstype_DetectedDevice.
     * 
     * @return orientation
     */
    public Wstype_TEDetectOrientation getOrientation() {
        return orientation;
    }


    /**
     * Sets the orientation value for this Wstype_DetectedDevice.
     * 
     * @param orientation
     */
    public void setOrientation(Wstype_TEDetectOrientation orientation) {
        this.orientation = orientation;
    }

    /**
     * Re-entry guard for equals. While a comparison runs, a nested call on this instance returns
     * true only for the object already under comparison, which stops recursion. It is reset to
     * null once the result is known.
     */
    private Object __equalsCalc = null;
    /**
     * Synchronized so the guard field is used by one caller at a time on each instance.
     */
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_DetectedDevice)) return false;
        Wstype_DetectedDevice other = (Wstype_DetectedDevice) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // All four fields must match. A null field equals only a null field, and non-null fields
        // use the field's own equals.
        _equals = true && 
            ((this.type==null && other.getType()==null) || 
             (this.type!=null &&
              this.type.equals(other.getType()))) &&
            ((this.id==null && other.getId()==null) || 
             (this.id!=null &&
              this.id.equals(other.getId()))) &&
            ((this.direction==null && other.getDirection()==null) || 
             (this.direction!=null &&
              this.direction.equals(other.getDirection()))) &&
            ((this.orientation==null && other.getOrientation()==null) || 
             (this.orientation!=null &&
              this.orientation.equals(other.getOrientation())));
        __equalsCalc = null;
        return _equals;
    }

    /**
     * Re-entry guard for hashCode. A nested call on this instance returns 0 instead of recursing.
     */
    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        // Starts at 1 and adds the hash of each non-null field, wrapping on int overflow. A null
        // field adds nothing, so objects equal under equals get the same sum.
        int _hashCode = 1;
        if (getType() != null) {
            _hashCode += getType().hashCode();
        }
        if (getId() != null) {
            _hashCode += getId().hashCode();
        }
        if (getDirection() != null) {
            _hashCode += getDirection().hashCode();
        }
        if (getOrientation() != null) {
            _hashCode += getOrientation().hashCode();
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}
