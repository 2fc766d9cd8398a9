package com.talbero.ecn4.xmlrdt.states;

import org.jetbrains.annotations.NotNull;

/**
 * Named enum whose instances register themselves by name through the commons-lang Enum base class;
 * new names can also be added at runtime through get().
 */
public final class StateId extends org.apache.commons.lang.enums.Enum {

    /**
     * Constructs a new instance.
     *
     * @param inName get the name of this enum
     */
    private StateId(@NotNull final String inName) {
        // Registration happens in the superclass constructor, so each name should be constructed
        // at most once.
        super(inName);
    }

    /**
     * @param inName arg
     *
     * @return StateId
     */
    public static StateId find(@NotNull final String inName) {
        //noinspection TypeMayBeWeakened
        StateId stateId;
        // Unlike get(), find() never creates an instance; an unregistered name throws
        // IllegalArgumentException.
        synchronized (LOCK) {
            stateId = (StateId) getEnum(StateId.class, inName);
            if (stateId == null) {
                throw new IllegalArgumentException("Unknown state id: " + inName);
            }
        }

        return stateId;
    }

    /**
     * Get or at JVM runtime create and persist a new StateId.
     *
     * @param inName name of StateId
     *
     * @return StateId
     */
    public static StateId get(@NotNull final String inName) {
        final StateId id;
        // Lookup and creation share one lock so that two threads cannot both construct the same
        // new name.
        synchronized (LOCK) {
            final StateId stateId = (StateId) getEnum(StateId.class, inName);
            if (stateId == null) {
                // Constructing the instance registers it, so later find() calls with this name
                // succeed.
                id = new StateId(inName);
            } else {
                id = stateId;
            }
        }
        return id;
    }

    /**
     * Declared before LOCK, so these constructors run before LOCK is initialised; they call the
     * constructor directly and never touch LOCK.
     */
    public static final StateId INITIAL = new StateId("INITIAL");

    /** Immediately jump to the prior state if possible */
    public static final StateId PREVIOUS = new StateId("PREVIOUS");

    /** Used in WildCard StateTransitions, to match any (or no) state */
    public static final StateId ANY = new StateId("ANY");

    public static final String FORM_ID_LOGIN = "FORM_LOGIN";

    // lock for synchronizing on
    private static final Object LOCK = new Object();

}
