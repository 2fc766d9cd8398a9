/*
 * Defines eight fixed ASC operating modes as shared instances of a string-valued enumeration type.
 * Each constructor call registers its instance in a static table keyed by its text, and fromValue
 * searches that table. Equality is by identity. readResolve maps deserialized copies back to the
 * registered instance, so identity equality still holds after deserialization.
 */
package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Operational mode of an ASC. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TEAscOperationalStatus implements Serializable {
    private final String _value_;
    /**
     * Declared before the instance constants because static fields initialize in textual order;
     * otherwise the constructors would find the table still null.
     */
    private static final HashMap<String, Wstype_TEAscOperationalStatus> _table_ = new HashMap<String, Wstype_TEAscOperationalStatus>();

    protected Wstype_TEAscOperationalStatus(String value) {
        _value_ = value;
        // A second instance with the same text would replace the first in the table, so fromValue
        // would then return the newer one.
        _table_.put(_value_, this);
    }

    public static final String _Undefined = "Undefined";
    public static final String _Automatic = "Automatic";
    public static final String _SemiAutomatic = "SemiAutomatic";
    public static final String _ManualCrane = "ManualCrane";
    public static final String _ManualRCC = "ManualRCC";
    public static final String _Offline = "Offline";
    public static final String _Maintenance = "Maintenance";
    public static final String _Emergency = "Emergency";

    public static final Wstype_TEAscOperationalStatus Undefined = new Wstype_TEAscOperationalStatus(_Undefined);
    public static final Wstype_TEAscOperationalStatus Automatic = new Wstype_TEAscOperationalStatus(_Automatic);
    public static final Wstype_TEAscOperationalStatus SemiAutomatic = new Wstype_TEAscOperationalStatus(_SemiAutomatic);
    public static final Wstype_TEAscOperationalStatus ManualCrane = new Wstype_TEAscOperationalStatus(_ManualCrane);
    public static final Wstype_TEAscOperationalStatus ManualRCC = new Wstype_TEAscOperationalStatus(_ManualRCC);
    public static final Wstype_TEAscOperationalStatus Offline = new Wstype_TEAscOperationalStatus(_Offline);
    public static final Wstype_TEAscOperationalStatus Maintenance = new Wstype_TEAscOperationalStatus(_Maintenance);
    public static final Wstype_TEAscOperationalStatus Emergency = new Wstype_TEAscOperationalStatus(_Emergency);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TEAscOperationalStatus fromValue(String value) throws IllegalArgumentException {
        Wstype_TEAscOperationalStatus enumeration = _table_.get(value);
        // This covers both unknown text and null: HashMap allows a null key, but none is stored,
        // so get(null) yields null. Lookup is case-sensitive, so "automatic" fails while
        // "Automatic" returns Automatic.
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TEAscOperationalStatus value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TEAscOperationalStatus fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    public boolean equals(Object obj) {
        // Identity suffices because each value has one registered instance; hashCode uses the
        // text, which stays consistent with this.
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
        // Throws IllegalArgumentException if the stream carries text that matches no constant.
        return fromValue(_value_);
    }
}
