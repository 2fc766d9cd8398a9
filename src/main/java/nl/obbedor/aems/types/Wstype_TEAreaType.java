package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Type of an area within a module. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TEAreaType implements Serializable {
    private final String _value_;
    /**
     * Must be declared before the instance constants below. Their constructors put into this map
     * during class initialization, and a later declaration would leave it null at that point.
     */
    private static final HashMap<String, Wstype_TEAreaType> _table_ = new HashMap<String, Wstype_TEAreaType>();

    protected Wstype_TEAreaType(String value) {
        _value_ = value;
        // A second instance with an existing value replaces the earlier entry, and fromValue then
        // returns the newer one.
        _table_.put(_value_, this);
    }

    public static final String _Module = "Module";
    public static final String _IZls = "IZls";
    public static final String _IZws = "IZws";

    public static final Wstype_TEAreaType Module = new Wstype_TEAreaType(_Module);
    public static final Wstype_TEAreaType IZls = new Wstype_TEAreaType(_IZls);
    public static final Wstype_TEAreaType IZws = new Wstype_TEAreaType(_IZws);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TEAreaType fromValue(String value) throws IllegalArgumentException {
        // Lookup is exact and case-sensitive. Null and unknown text both miss and throw, so
        // "module" fails.
        Wstype_TEAreaType enumeration = _table_.get(value);
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TEAreaType value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TEAreaType fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        // Identity comparison matches the rule of one instance per value.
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
