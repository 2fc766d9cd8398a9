package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Direction in which a device passed a detection point. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TEDetectDirection implements Serializable {
    private final String _value_;
    /**
     * Declared before In and Out on purpose: static fields initialize top to bottom, and both
     * constructors write into this map.
     */
    private static final HashMap<String, Wstype_TEDetectDirection> _table_ = new HashMap<String, Wstype_TEDetectDirection>();

    protected Wstype_TEDetectDirection(String value) {
        _value_ = value;
        _table_.put(_value_, this);
    }

    public static final String _In = "In";
    public static final String _Out = "Out";

    public static final Wstype_TEDetectDirection In = new Wstype_TEDetectDirection(_In);
    public static final Wstype_TEDetectDirection Out = new Wstype_TEDetectDirection(_Out);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TEDetectDirection fromValue(String value) throws IllegalArgumentException {
        Wstype_TEDetectDirection enumeration = _table_.get(value);
        // Lookup is exact and case-sensitive, so "in" or a null value ends up here.
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TEDetectDirection value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TEDetectDirection fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        return (obj == this);
    }

    public int hashCode() {
        // Built from the value text, which agrees with identity equals because one instance exists
        // per value.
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
