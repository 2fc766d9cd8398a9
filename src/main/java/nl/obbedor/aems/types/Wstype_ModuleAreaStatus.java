/*
 * Describes the state of one area: its id, its Wstype_Area bounds, the devices occupying it, the
 * device types blocked from it and the last device detected there. The two arrays are stored and
 * returned by reference, so changes a caller makes to an array it passed in or got back show in
 * this object. Equality compares the arrays element by element and hashing adds up element hashes,
 * both guarded by per-object flags against recursion through nested objects.
 */
package nl.obbedor.aems.types;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Arrays;

public class Wstype_ModuleAreaStatus implements Serializable {
    private String areaid;
    private nl.obbedor.aems.types.Wstype_Area area;
    /**
     * May be null; the constructor and setOccupiedDevices keep the caller's array itself rather
     * than a copy.
     */
    private nl.obbedor.aems.types.Wstype_Device[] occupiedDevices;
    private nl.obbedor.aems.types.Wstype_TEDeviceType[] blockedDeviceTypes;
    private nl.obbedor.aems.types.Wstype_DetectedDevice lastDetectedDevice;

    public Wstype_ModuleAreaStatus() {
    }

    public Wstype_ModuleAreaStatus(
           String areaid,
           nl.obbedor.aems.types.Wstype_Area area,
           nl.obbedor.aems.types.Wstype_Device[] occupiedDevices,
           nl.obbedor.aems.types.Wstype_TEDeviceType[] blockedDeviceTypes,
           nl.obbedor.aems.types.Wstype_DetectedDevice lastDetectedDevice) {
           this.areaid = areaid;
           this.area = area;
           this.occupiedDevices = occupiedDevices;
           this.blockedDeviceTypes = blockedDeviceTypes;
           this.lastDetectedDevice = lastDetectedDevice;
    }


    /**
     * Gets the areaid value for this Wstype_ModuleAreaStatus.
     * 
     * @return areaid
     */
    public String getAreaid() {
        return areaid;
    }


    /**
     * Sets the areaid value for this Wstype_ModuleAreaStatus.
     * 
     * @param areaid
     */
    public void setAreaid(String areaid) {
        this.areaid = areaid;
    }


    /**
     * Gets the area value for this Wstype_ModuleAreaStatus.
     * 
     * @return area
     */
    public nl.obbedor.aems.types.Wstype_Area getArea() {
        return area;
    }


    /**
     * Sets the area value for this Wstype_ModuleAreaStatus.
     * 
     * @param area
     */
    public void setArea(nl.obbedor.aems.types.Wstype_Area area) {
        this.area = area;
    }


    /**
     * Gets the occupiedDevices value for this Wstype_ModuleAreaStatus.
     * 
     * @return occupiedDevices
     */
    public nl.obbedor.aems.types.Wstype_Device[] getOccupiedDevices() {
        return occupiedDevices;
    }


    /**
     * Sets the occupiedDevices value for this Wstype_ModuleAreaStatus.
     * 
     * @param occupiedDevices
     */
    public void setOccupiedDevices(nl.obbedor.aems.types.Wstype_Device[] occupiedDevices) {
        this.occupiedDevices = occupiedDevices;
    }

    /**
     * Reads one element directly, so it throws NullPointerException when the array is null and
     * ArrayIndexOutOfBoundsException when i is outside 0 to length-1.
     */
    public nl.obbedor.aems.types.Wstype_Device getOccupiedDevices(int i) {
        return occupiedDevices[i];
    }

    /**
     * Overwrites one slot of the existing array and cannot grow it, so the whole array must be set
     * first. The change also shows in any reference to that array the caller holds.
     */
    public void setOccupiedDevices(int i, nl.obbedor.aems.types.Wstype_Device _value) {
        this.occupiedDevices[i] = _value;
    }


    /**
     * Gets the blockedDeviceTypes value for this Wstype_ModuleAreaStatus.
     * 
     * @return blockedDeviceTypes
     */
    public nl.obbedor.aems.types.Wstype_TEDeviceType[] getBlockedDeviceTypes() {
        return blockedDeviceTypes;
    }


    /**
     * Sets the blockedDeviceTypes value for this Wstype_ModuleAreaStatus.
     * 
     * @param blockedDeviceTypes
     */
    public void setBlockedDeviceTypes(nl.obbedor.aems.types.Wstype_TEDeviceType[] blockedDeviceTypes) {
        this.blockedDeviceTypes = blockedDeviceTypes;
    }

    public nl.obbedor.aems.types.Wstype_TEDeviceType getBlockedDeviceTypes(int i) {
        return blockedDeviceTypes[i];
    }

    /**
     * Same rules as the indexed device setter: the array must already exist and be long enough for
     * i.
     */
    public void setBlockedDeviceTypes(int i, nl.obbedor.aems.types.Wstype_TEDeviceType _value) {
        this.blockedDeviceTypes[i] = _value;
    }


    /**
     * Gets the lastDetectedDevice value for this Wstype_ModuleAreaStatus.
     * 
     * @return lastDetectedDevice
     */
    public nl.obbedor.aems.types.Wstype_DetectedDevice getLastDetectedDevice() {
        return lastDetectedDevice;
    }


    /**
     * Sets the lastDetectedDevice value for this Wstype_ModuleAreaStatus.
     * 
     * @param lastDetectedDevice
     */
    public void setLastDetectedDevice(nl.obbedor.aems.types.Wstype_DetectedDevice lastDetectedDevice) {
        this.lastDetectedDevice = lastDetectedDevice;
    }

    /**
     * Remembers the object under comparison so that a nested equals call reaching this instance
     * again answers by identity instead of recursing.
     */
    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_ModuleAreaStatus)) return false;
        Wstype_ModuleAreaStatus other = (Wstype_ModuleAreaStatus) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true && 
            ((this.areaid==null && other.getAreaid()==null) || 
             (this.areaid!=null &&
              this.areaid.equals(other.getAreaid()))) &&
            ((this.area==null && other.getArea()==null) || 
             (this.area!=null &&
              this.area.equals(other.getArea()))) &&
            ((this.occupiedDevices==null && other.getOccupiedDevices()==null) || 
             (this.occupiedDevices!=null &&
              Arrays.equals(this.occupiedDevices, other.getOccupiedDevices()))) &&
            ((this.blockedDeviceTypes==null && other.getBlockedDeviceTypes()==null) || 
             (this.blockedDeviceTypes!=null &&
              Arrays.equals(this.blockedDeviceTypes, other.getBlockedDeviceTypes()))) &&
            ((this.lastDetectedDevice==null && other.getLastDetectedDevice()==null) || 
             (this.lastDetectedDevice!=null &&
              this.lastDetectedDevice.equals(other.getLastDetectedDevice())));
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    /**
     * Starts at 1 and adds the hashes of the non-null fields and array elements; a re-entrant call
     * made while this runs returns 0.
     */
    public synchronized int hashCode() {
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        if (getAreaid() != null) {
            _hashCode += getAreaid().hashCode();
        }
        if (getArea() != null) {
            _hashCode += getArea().hashCode();
        }
        if (getOccupiedDevices() != null) {
            // Adds each element's hash, skipping null elements and nested arrays, so order does
            // not change the sum. Two occupied devices with hashes 10 and 20 add 30 in either
            // order, and an array of only nulls adds 0.
            for (int i=0;
                 i<Array.getLength(getOccupiedDevices());
                 i++) {
                java.lang.Object obj = Array.get(getOccupiedDevices(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getBlockedDeviceTypes() != null) {
            for (int i=0;
                 i<Array.getLength(getBlockedDeviceTypes());
                 i++) {
                java.lang.Object obj = Array.get(getBlockedDeviceTypes(), i);
                if (obj != null &&
                    !obj.getClass().isArray()) {
                    _hashCode += obj.hashCode();
                }
            }
        }
        if (getLastDetectedDevice() != null) {
            _hashCode += getLastDetectedDevice().hashCode();
        }
        // Cleared so the next call computes the hash again instead of returning 0.
        __hashCodeCalc = false;
        return _hashCode;
    }

}
