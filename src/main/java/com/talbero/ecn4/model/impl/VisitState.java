package com.talbero.ecn4.model.impl;

import java.util.Collection;
import java.util.EnumSet;

import org.jetbrains.annotations.Nullable;

/**
 * Possible visit states.
 */
public enum VisitState {
    /**
     * No state present.
     */
    VISIT_NONE(0),
    /**
     * Active visit state.
     */
    VISIT_ACTIVE(1),
    /**
     * Visit is ADVISED, not ECN4 visible.
     */
    VISIT_ADVISED(2),
    /**
     * Visit is in DEPARTED state, not ECN4 visible.
     */
    VISIT_DEPARTED(3),
    /**
     * Visit is in RETIRED state, not ECN4 visible.
     */
    VISIT_RETIRED(4);

    /**
     * The XPS numeric code, kept apart from the enum ordinal so that reordering the constants does
     * not change it.
     */
    private final int _xpsOrdinal;

    VisitState(final int inInXpsOrdinal) {
        _xpsOrdinal = inInXpsOrdinal;
    }

    /**
     * Gets the ordinal value given to this state by XPS.
     * @return The state ordinal
     */
    public int getXpsOrdinal() {
        return _xpsOrdinal;
    }

    /**
     * Returns the state corresponding to an XPS ordinal.
     *
     * @param inXpsOrdinal The XPS ordinal
     * @return The matching VisitState or null
     */
    @Nullable
    public static VisitState fromXpsOrdinal(final int inXpsOrdinal) {
        // Linear search over five values; each code must stay unique or the first match wins.
        for (VisitState state : VisitState.values()) {
            if (state.getXpsOrdinal() == inXpsOrdinal) {
                return state;
            }
        }
        // Null for any code with no matching state, e.g. 5 or -1; callers must handle it.
        return null;
    }

    /**
     * Both sets use EnumSet, so contains is a bit test and the sets cannot hold null.
     */
    private static final Collection<VisitState> DEPARTED_RETIRED = EnumSet.of(VISIT_RETIRED, VISIT_DEPARTED);

    private static final Collection<VisitState> INVISIBLE_TO_ECN4 = EnumSet.of(VISIT_RETIRED, VISIT_DEPARTED, VISIT_ADVISED);

    /**
     * Tells if visit is invisible to ecn4
     * @param inVisitState The visit state
     * @return true if the visit is in one of the states
     * VISIT_RETIRED/VISIT_DEPARTED/VISIT_ADVISED; false for null
     */
    public static boolean isInVisibleToEcn4(@Nullable final VisitState inVisitState) {
        // The null check comes first so a null state reports visible.
        return inVisitState != null && INVISIBLE_TO_ECN4.contains(inVisitState);
    }

    /**
     * Gets whether a visit state is retired or departed.
     *
     * @param inVisitState The visit's state
     * @return true if VISIT_RETIRED or VISIT_DEPARTED; false for null
     */
    public static boolean isRetiredOrDeparted(@Nullable final VisitState inVisitState) {
        // Null is treated as neither retired nor departed.
        return inVisitState != null && DEPARTED_RETIRED.contains(inVisitState);
    }
}
