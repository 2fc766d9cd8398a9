package nl.obbedor.aems.types;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Status of a module at a time: the status of each of its areas. Any reference field may be null.
 */
public class Wstype_ModuleStatus implements Serializable {
    private Calendar time;
    private String moduleid;
    private Wstype_ModuleAreaStatus[] areaStatus;

    public Wstype_ModuleStatus() {
    }

    public Wstype_ModuleStatus(
           Calendar time,
           String moduleid,
           Wstype_ModuleAreaStatus[] areaStatus) {
           this.time = time;
           this.moduleid = moduleid;
           this.areaStatus = areaStatus;
    }


    /**
     * Gets the time value for this Wstype_ModuleStatus.
     * 
     * @return time
     */
    public Calendar getTime() {
        return time;
    }


    /**
     * Sets the time value for this Wstype_ModuleStatus.
     * 
     * @param time
     */
    public void setTime(Calendar time) {
        this.time = time;
    }


    /**
     * Gets the moduleid value for this Wstype_ModuleStatus.
     * 
     * @return moduleid
     */
    public String getModuleid() {
        return moduleid;
    }


    /**
     * Sets the moduleid value for this Wstype_ModuleStatus.
     * 
     * @param moduleid
     */
    public void setModuleid(String moduleid) {
        this.moduleid = moduleid;
    }


    /**
     * Gets the areaStatus value for this Wstype_ModuleStatus.
     * 
     * @return areaStatus
     */
    public Wstype_ModuleAreaStatus[] getAreaStatus() {
        // Returns the stored array itself. Writes through setAreaStatus(int, ...) change what
        // callers holding it see.
        return areaStatus;
    }


    /**
     * Sets the areaStatus value for this Wstype_ModuleStatus.
     * 
     * @param areaStatus
     */
    public void setAreaStatus(Wstype_ModuleAreaStatus[] areaStatus) {
        this.areaStatus = areaStatus;
    }

    /**
     * Throws NullPointerException when no array is set and ArrayIndexOutOfBoundsException for an
     * index outside 0 to length - 1.
     */
    public Wstype_ModuleAreaStatus getAreaStatus(int i) {
        return this.areaStatus[i];
    }

    public void setAreaStatus(int i, Wstype_ModuleAreaStatus _value) {
        this.areaStatus[i] = _value;
    }

    /**
     * Re-entry guard for equals. A nested call on this instance returns true only for the object
     * already under comparison.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_ModuleStatus)) return false;
        Wstype_ModuleStatus other = (Wstype_ModuleStatus) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        // Time uses Calendar.equals. The area statuses are compared element by element in order
        // with Arrays.equals, so the same entries in another order do not match.
        _equals = true && 
            ((this.time==null && other.getTime()==null) || 
             (this.time!=null &&
              this.time.equals(other.getTime()))) &&
            ((this.moduleid==null && other.getModuleid()==null) || 
             (this.moduleid!=null &&
              this.moduleid.equals(other.getModuleid()))) &&
            ((this.areaStatus==null && other.getAreaStatus()==null) || 
             (this.areaStatus!=null &&
              Arrays.equals(this.areaStatus, other.getAreaStatus())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getTime() != null) {
            _hashCode += getTime().hashCode();
        }
        if (getModuleid() != null) {
            _hashCode += getModuleid().hashCode();
        }
        // Adds each non-null element's hash and skips nested array elements. Because it is a sum,
        // the same elements in any order give the same hash, even though equals is
        // order-sensitive.
        if (getAreaStatus() != null) {
            for (int i=0;
                 i<Array.getLength(getAreaStatus());
                 i++) {
                Object obj = Array.get(getAreaStatus(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        __hashCodeCalc = false;
        return _hashCode;
    }

}
