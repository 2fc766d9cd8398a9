package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Technical condition of an ASC. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TETechnicalStatus implements Serializable {
    private final String _value_;
    /**
     * Must precede Undefined through Red1, because their constructors put themselves in this map
     * during static initialization.
     */
    private static final HashMap<String, Wstype_TETechnicalStatus> _table_ = new HashMap<String, Wstype_TETechnicalStatus>();

    protected Wstype_TETechnicalStatus(String value) {
        _value_ = value;
        _table_.put(_value_, this);
    }

    public static final String _Undefined = "Undefined";
    public static final String _Green = "Green";
    public static final String _Yellow = "Yellow";
    public static final String _Red1 = "Red1";

    public static final Wstype_TETechnicalStatus Undefined = new Wstype_TETechnicalStatus(_Undefined);
    public static final Wstype_TETechnicalStatus Green = new Wstype_TETechnicalStatus(_Green);
    public static final Wstype_TETechnicalStatus Yellow = new Wstype_TETechnicalStatus(_Yellow);
    public static final Wstype_TETechnicalStatus Red1 = new Wstype_TETechnicalStatus(_Red1);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TETechnicalStatus fromValue(String value) throws IllegalArgumentException {
        Wstype_TETechnicalStatus enumeration = _table_.get(value);
        // Exact, case-sensitive match on the value text; an unregistered value or null throws.
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TETechnicalStatus value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TETechnicalStatus fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        // Same instance means same value; this holds only while each value is constructed once.
        return (obj == this);
    }

    public int hashCode() {
        // Derived from the value text so that it agrees with equals and is stable between runs.
        return toString().hashCode();
    }

    public String toString() {
        return _value_;
    }

    /**
     * Keeps the one-instance-per-value rule for deserialized copies.
     */
    public Object readResolve() throws ObjectStreamException {
        // Keeps deserialized statuses identical to the constants so that == comparisons still
        // match.
        return fromValue(_value_);
    }
}
