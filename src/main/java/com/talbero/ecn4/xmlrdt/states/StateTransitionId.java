/*
 * Provides named transition events as a commons-lang Enum, so each name maps to one registered
 * instance that the Enum lookup by class and name can find. find accepts only names already
 * registered, while get registers a new id on first use. Both look up under a shared lock.
 */
package com.talbero.ecn4.xmlrdt.states;

import org.jetbrains.annotations.NotNull;

public final class StateTransitionId extends org.apache.commons.lang.enums.Enum {

    private StateTransitionId(@NotNull final String inName) {
        super(inName);
    }

    public static StateTransitionId find(@NotNull final String inName) {
        synchronized (LOCK) {
            final StateTransitionId stateTransitionId = (StateTransitionId) getEnum(StateTransitionId.class, inName);
            if (stateTransitionId == null) {
                throw new IllegalArgumentException("Unknown state transition id: " + inName);
            } else {
                return stateTransitionId;
            }
        }
    }

    /**
     * The lock makes lookup and creation one step, so two threads asking for the same new name do
     * not both construct it.
     */
    public static StateTransitionId get(@NotNull final String inName) {
        synchronized (LOCK) {
            final StateTransitionId stateTransitionId = (StateTransitionId) getEnum(StateTransitionId.class, inName);
            return stateTransitionId == null ? new StateTransitionId(inName) : stateTransitionId;
        }
    }

    private static final Object LOCK = new Object();

    public static final StateTransitionId ANY = new StateTransitionId("any");

    public static final StateTransitionId RESET = new StateTransitionId("reset");

}
