/*
 * Declares the fixed set of order-progress values as shared singleton instances that are
 * registered in a static lookup table. Callers turn wire text into the shared instance with
 * fromValue or fromString, and turn an instance back into text with getValue or toString.
 * Comparing instances by identity works only because each value has exactly one instance.
 * readResolve keeps that rule after Java deserialization.
 */
package nl.obbedor.aems.types;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * Progress of an ASC order. Enumeration type: one shared instance per value, looked up with fromValue/fromString;
 * toString and getValue give the value, which is also its text on the wire.
 */
public class Wstype_TEOrderStatus implements Serializable {
    private final String _value_;
    /**
     * Declared before the constants on purpose: static fields initialise in text order, so if this
     * line moved below them the constructors would find a null table and class loading would fail.
     */
    private static final HashMap<String, Wstype_TEOrderStatus> _table_ = new HashMap<String, Wstype_TEOrderStatus>();

    protected Wstype_TEOrderStatus(String value) {
        _value_ = value;
        // Each new instance registers itself under its text. If a subclass created a second
        // instance with the same text, that instance would replace the first one in lookups, and
        // identity equality between the two would break.
        _table_.put(_value_, this);
    }

    public static final String _Undefined = "Undefined";
    public static final String _Accepted = "Accepted";
    public static final String _Planned = "Planned";
    public static final String _Started = "Started";
    public static final String _DrivingOnly = "DrivingOnly";
    public static final String _DrivingToPick = "DrivingToPick";
    public static final String _LoweringToPick = "LoweringToPick";
    public static final String _Picking = "Picking";
    public static final String _LiftingAfterPick = "LiftingAfterPick";
    public static final String _DrivingToDeposit = "DrivingToDeposit";
    public static final String _LoweringToDeposit = "LoweringToDeposit";
    public static final String _Depositing = "Depositing";
    public static final String _LiftingAfterDepositing = "LiftingAfterDepositing";
    public static final String _Finishing = "Finishing";
    public static final String _Finished = "Finished";
    public static final String _Aborted = "Aborted";
    public static final String _Rejected = "Rejected";
    public static final String _Error = "Error";

    /**
     * The table keeps no order, so the order of these constants defines no ranking or sequence
     * between statuses.
     */
    public static final Wstype_TEOrderStatus Undefined = new Wstype_TEOrderStatus(_Undefined);
    public static final Wstype_TEOrderStatus Accepted = new Wstype_TEOrderStatus(_Accepted);
    public static final Wstype_TEOrderStatus Planned = new Wstype_TEOrderStatus(_Planned);
    public static final Wstype_TEOrderStatus Started = new Wstype_TEOrderStatus(_Started);
    public static final Wstype_TEOrderStatus DrivingOnly = new Wstype_TEOrderStatus(_DrivingOnly);
    public static final Wstype_TEOrderStatus DrivingToPick = new Wstype_TEOrderStatus(_DrivingToPick);
    public static final Wstype_TEOrderStatus LoweringToPick = new Wstype_TEOrderStatus(_LoweringToPick);
    public static final Wstype_TEOrderStatus Picking = new Wstype_TEOrderStatus(_Picking);
    public static final Wstype_TEOrderStatus LiftingAfterPick = new Wstype_TEOrderStatus(_LiftingAfterPick);
    public static final Wstype_TEOrderStatus DrivingToDeposit = new Wstype_TEOrderStatus(_DrivingToDeposit);
    public static final Wstype_TEOrderStatus LoweringToDeposit = new Wstype_TEOrderStatus(_LoweringToDeposit);
    public static final Wstype_TEOrderStatus Depositing = new Wstype_TEOrderStatus(_Depositing);
    public static final Wstype_TEOrderStatus LiftingAfterDepositing = new Wstype_TEOrderStatus(_LiftingAfterDepositing);
    public static final Wstype_TEOrderStatus Finishing = new Wstype_TEOrderStatus(_Finishing);
    public static final Wstype_TEOrderStatus Finished = new Wstype_TEOrderStatus(_Finished);
    public static final Wstype_TEOrderStatus Aborted = new Wstype_TEOrderStatus(_Aborted);
    public static final Wstype_TEOrderStatus Rejected = new Wstype_TEOrderStatus(_Rejected);
    public static final Wstype_TEOrderStatus Error = new Wstype_TEOrderStatus(_Error);

    public String getValue() {
        return _value_;
    }

    /**
     * @throws IllegalArgumentException when value is not one of the constants
     */
    public static Wstype_TEOrderStatus fromValue(String value) throws IllegalArgumentException {
        // The lookup is exact and case-sensitive. For example, "Picking" gives Picking, while
        // "picking", an empty string or null finds no entry and throws below.
        Wstype_TEOrderStatus enumeration = _table_.get(value);
        if (enumeration == null) {
            throw new IllegalArgumentException("Unknown Wstype_TEOrderStatus value: " + value);
        }
        return enumeration;
    }

    public static Wstype_TEOrderStatus fromString(String value) throws IllegalArgumentException {
        return fromValue(value);
    }

    /**
     * Identity comparison is enough because fromValue and readResolve always hand out the
     * registered instance and never a new one.
     */
    public boolean equals(Object obj) {
        return (obj == this);
    }

    /**
     * This hash stays consistent with equals, because two equal objects are the same instance and
     * so have the same text.
     */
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
        // Swaps the freshly deserialized object for the registered instance. Text that matches no
        // constant throws IllegalArgumentException here, not an ObjectStreamException.
        return fromValue(_value_);
    }
}
