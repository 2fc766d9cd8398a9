package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Position of the container on the truck. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TETruckPosition implements Serializable {
    private final String _value_;
    /**
     * Declared ahead of Undefined, Front, Aft and Centre, which register here from the constructor
     * as the class initializes.
     */
    private static final HashMap<String, Wstype_TETruckPosition> _table_ = new HashMap<String, Wstype_TETruckPosition>();

    protected Wstype_TETruckPosition(String value) {
        _value_ = value;
        // The last instance registered for a value wins the lookup; the protected constructor lets
        // subclasses add entries.
        _table_.put(_value_, this);
    }

    public static final String _Undefined = "Undefined";
    public static final String _Front = "Front";
    public static final String _Aft = "Aft";
    public static final String _Centre = "Centre";

    public static final Wstype_TETruckPosition Undefined = new Wstype_TETruckPosition(_Undefined);
    public static final Wstype_TETruckPosition Front = new Wstype_TETruckPosition(_Front);
    public static final Wstype_TETruckPosition Aft = new Wstype_TETruckPosition(_Aft);
    public static final Wstype_TETruckPosition Centre = new Wstype_TETruckPosition(_Centre);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TETruckPosition fromValue(String value) throws IllegalArgumentException {
        Wstype_TETruckPosition enumeration = _table_.get(value);
        // Looks up the exact text, so "centre" or null is not found.
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TETruckPosition value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TETruckPosition fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        // Identity comparison, relying on one instance per value.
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
        // Substitutes the registered instance for a deserialized copy.
        return fromValue(_value_);
    }
}
