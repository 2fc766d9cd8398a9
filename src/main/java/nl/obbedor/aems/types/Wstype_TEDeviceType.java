package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Kind of device moving in a module. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TEDeviceType implements Serializable {
    private final String _value_;
    /**
     * Keep this declaration above Asc through Person; otherwise the constructors run while the map
     * is still null.
     */
    private static final HashMap<String, Wstype_TEDeviceType> _table_ = new HashMap<String, Wstype_TEDeviceType>();

    protected Wstype_TEDeviceType(String value) {
        _value_ = value;
        _table_.put(_value_, this);
    }

    public static final String _Asc = "Asc";
    public static final String _Che = "Che";
    public static final String _Agv = "Agv";
    public static final String _Truck = "Truck";
    public static final String _Person = "Person";

    public static final Wstype_TEDeviceType Asc = new Wstype_TEDeviceType(_Asc);
    public static final Wstype_TEDeviceType Che = new Wstype_TEDeviceType(_Che);
    public static final Wstype_TEDeviceType Agv = new Wstype_TEDeviceType(_Agv);
    public static final Wstype_TEDeviceType Truck = new Wstype_TEDeviceType(_Truck);
    public static final Wstype_TEDeviceType Person = new Wstype_TEDeviceType(_Person);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TEDeviceType fromValue(String value) throws IllegalArgumentException {
        // Matches the wire text exactly, for example "Agv" but not "AGV"; null is not a key and so
        // throws below.
        Wstype_TEDeviceType enumeration = _table_.get(value);
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TEDeviceType value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TEDeviceType fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        return (obj == this);
    }

    public int hashCode() {
        // Hash of the value text; equal objects are the same object, so they always hash alike.
        return toString().hashCode();
    }

    public String toString() {
        return _value_;
    }

    /**
     * Keeps the one-instance-per-value rule for deserialized copies.
     */
    public Object readResolve() throws ObjectStreamException {
        // Swaps a deserialized copy for the registered constant so that == and equals keep
        // working.
        return fromValue(_value_);
    }
}
