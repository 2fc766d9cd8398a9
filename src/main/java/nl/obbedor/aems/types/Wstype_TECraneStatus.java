package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Work status of an ASC. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TECraneStatus implements Serializable {
    private final String _value_;
    /**
     * Must stay above the constants: static fields initialize in textual order, and each
     * constant's constructor puts itself into this map.
     */
    private static final HashMap<String, Wstype_TECraneStatus> _table_ = new HashMap<String, Wstype_TECraneStatus>();

    protected Wstype_TECraneStatus(String value) {
        _value_ = value;
        // Registering here is what lets fromValue find the instance; a later instance with the
        // same value replaces the earlier one in the map.
        _table_.put(_value_, this);
    }

    public static final String _Undefined = "Undefined";
    public static final String _Idle = "Idle";
    public static final String _Suspended = "Suspended";
    public static final String _WaitingForOtherASC = "WaitingForOtherASC";

    public static final Wstype_TECraneStatus Undefined = new Wstype_TECraneStatus(_Undefined);
    public static final Wstype_TECraneStatus Idle = new Wstype_TECraneStatus(_Idle);
    public static final Wstype_TECraneStatus Suspended = new Wstype_TECraneStatus(_Suspended);
    public static final Wstype_TECraneStatus WaitingForOtherASC = new Wstype_TECraneStatus(_WaitingForOtherASC);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TECraneStatus fromValue(String value) throws IllegalArgumentException {
        // Lookup is exact and case-sensitive; a null value finds nothing and throws below.
        Wstype_TECraneStatus enumeration = _table_.get(value);
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TECraneStatus value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TECraneStatus fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        // Identity is enough because each value has one instance; readResolve keeps that true
        // after deserialization.
        return (obj == this);
    }

    public int hashCode() {
        return toString().hashCode();
    }

    public String toString() {
        return _value_;
    }

    /**
     * Keeps the one-instance-per-value rule for deserialized copies.
     */
    public Object readResolve() throws ObjectStreamException {
        return fromValue(_value_);
    }
}
