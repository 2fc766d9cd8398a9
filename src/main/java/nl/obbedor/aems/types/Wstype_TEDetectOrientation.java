package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Orientation of a detected device. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TEDetectOrientation implements Serializable {
    private final String _value_;
    private static final HashMap<String, Wstype_TEDetectOrientation> _table_ = new HashMap<String, Wstype_TEDetectOrientation>();

    protected Wstype_TEDetectOrientation(String value) {
        _value_ = value;
        _table_.put(_value_, this);
    }

    public static final String _Unknown = "Unknown";
    public static final String _Forwards = "Forwards";
    public static final String _Backwards = "Backwards";

    public static final Wstype_TEDetectOrientation Unknown = new Wstype_TEDetectOrientation(_Unknown);
    public static final Wstype_TEDetectOrientation Forwards = new Wstype_TEDetectOrientation(_Forwards);
    public static final Wstype_TEDetectOrientation Backwards = new Wstype_TEDetectOrientation(_Backwards);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TEDetectOrientation fromValue(String value) throws IllegalArgumentException {
        Wstype_TEDetectOrientation enumeration = _table_.get(value);
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TEDetectOrientation value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TEDetectOrientation fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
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
