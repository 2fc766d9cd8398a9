/*
 * Serializable value type with no fields: equals is true for any two instances of this class, and
 * hashCode is 1 for each.
 */
package nl.obbedor.aems.types;

import java.io.Serializable;

/**
 * Driving time of an order. No fields are known yet.
 */
public class Wstype_DrivingTimeResult implements Serializable {
    public Wstype_DrivingTimeResult() {
    }

    private Object __equalsCalc = null;
    public synchronized boolean equals(Object obj) {
        if (!(obj instanceof Wstype_DrivingTimeResult)) return false;
        Wstype_DrivingTimeResult other = (Wstype_DrivingTimeResult) obj;
        if (obj == null) return false;
        if (this == obj) return true;
        // A call made while this instance is already comparing answers true only for the object
        // already under comparison.
        if (__equalsCalc != null) {
            return (__equalsCalc == obj);
        }
        __equalsCalc = obj;
        boolean _equals;
        _equals = true;
        __equalsCalc = null;
        return _equals;
    }

    private boolean __hashCodeCalc = false;
    public synchronized int hashCode() {
        // A call made while a hash is still being computed on this instance returns 0.
        if (__hashCodeCalc) {
            return 0;
        }
        __hashCodeCalc = true;
        int _hashCode = 1;
        __hashCodeCalc = false;
        return _hashCode;
    }

}
