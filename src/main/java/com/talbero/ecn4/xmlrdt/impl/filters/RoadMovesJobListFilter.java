/*
 * Decides whether a work instruction is shown on a CHE's job list under the road-moves filter.
 * accept passes the decision to isRoadMoveToShow and logs the result at info level.
 * isRoadMoveToShow requires three things in turn: an inner DefaultJobListFilter must accept the
 * instruction, the move kind must be DLVR or RECV, and, when the user parameter is not blank, the
 * from slot or the to slot must start with it, ignoring case. The inner filter is created only in
 * init, so init must run before accept.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.CheLocale;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RoadMovesJobListFilter extends AbstractJobListFilter {

    @Override
    @NotNull
    public String getName() {
        // The display name is looked up in the "joblistFilters" bundle under the name.RoadMoves
        // key, for the current CHE locale, so it is translated.
        return ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), FILTER_NAME_PROPERTY);
    }

    @NotNull
    @Override
    public String toLogString() {
        // A fixed label used in logs, which does not change with the locale.
        return JOBLIST_FILTER_BY_ROAD_MOVE;
    }

    @Override
    public void init() {
        super.init();
        // Each call to init builds a new inner default filter, replacing any earlier one.
        _defaultJobListFilter = new DefaultJobListFilter();
        // The inner filter gets this filter's context before its own init runs, so that its
        // initialisation can use the context.
        _defaultJobListFilter.setContext(getContext());
        _defaultJobListFilter.init();
    }

    @Override
    public boolean accept(@NotNull final Che inChe,
                          @NotNull final WorkInstruction inWorkInstruction,
                          @NotNull final List<PointOfWork> inPointOfWorkList) {
        // The decision is made once here, and the logging below only reports it.
        boolean shouldAccept = isRoadMoveToShow(inChe, inWorkInstruction, inPointOfWorkList);

        if (LOGGER.isInfoEnabled()) {
            if (shouldAccept) {
                LOGGER.info(String.format("Will display %s on joblist", inWorkInstruction.toLogString()));
            } else {
                LOGGER.info(String.format("Not displaying %s on joblist", inWorkInstruction.toLogString()));
            }
        }
        return shouldAccept;
    }

    /**
     * @param inWorkInstruction current instruction
     * @return true if work instruction has move kind DLVR or RECV
     */
    private boolean isMoveKindAllowed(@NotNull final WorkInstruction inWorkInstruction) {
        // Only accept DLVR or RECV.
        final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();

        // Equality is tested from the enum constants, so a null move kind fails both tests and is
        // rejected without an exception.
        if (!WorkInstructionMoveKind.DLVR.equals(moveKind) && !WorkInstructionMoveKind.RECV.equals(moveKind)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: WI MoveKind %s is not DLVR or RECV",
                        inWorkInstruction.toLogString(),
                        moveKind != null ? moveKind.toString() : "null movekind"));
            }
            return false;
        }
        return true;
    }

    private boolean isRoadMoveToShow(@NotNull final Che inChe,
                                     @NotNull final WorkInstruction inWorkInstruction,
                                     @NotNull final List<PointOfWork> inPointOfWorkList) {

        // The default filter's checks run first and short-circuit, so the move-kind and location
        // checks only see instructions the default filter has already accepted.
        if (!_defaultJobListFilter.accept(inChe, inWorkInstruction, inPointOfWorkList)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: RoadMovesJobListFilter rejected", inWorkInstruction.toLogString()));
            }
            return false;
        } else if (!isMoveKindAllowed(inWorkInstruction)) {
            return false;
        } else {
            // A blank parameter (null, empty or whitespace) means there is no location
            // restriction, so every DLVR or RECV move that reaches this point is accepted.
            final String location = getUserParameter();

            if (StringUtils.isNotBlank(location)) {
                return isCurrentOrIntendedLocationToShow(inWorkInstruction);
            } else {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("accepting %s: is Road move and location is empty", inWorkInstruction.toLogString()));
                }
                return true;
            }
        }
    }

    private boolean isCurrentOrIntendedLocationToShow(@NotNull final WorkInstruction inWorkInstruction) {
        // The parameter is read again here and not passed in by the caller; the caller has already
        // checked that it is not blank.
        final String location = getUserParameter();
        final String fromLocSlot = inWorkInstruction.getFromLocSlot();
        // check the start slot first
        if (StringUtils.isNotBlank(fromLocSlot) && StringUtils.startsWithIgnoreCase(fromLocSlot, location)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("accepting %s: current location %s is start with %s", inWorkInstruction.toLogString(), fromLocSlot, location));
            }
            return true;
        }
        // check the end slot
        final String toLocSlot = inWorkInstruction.getLocSlot();
        // The to slot is checked only when the from slot did not match, so either end of the move
        // can make the instruction visible.
        if (StringUtils.isNotBlank(toLocSlot) && StringUtils.startsWithIgnoreCase(toLocSlot, location)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("accepting %s: intended location %s is start with %s", inWorkInstruction.toLogString(), toLocSlot, location));
            }
            return true;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("rejecting %s: current or intended location is not start with %s",
                    inWorkInstruction.toLogString(), location));
        }
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(RoadMovesJobListFilter.class);
    private static final String FILTER_NAME_PROPERTY = "name.RoadMoves";
    private static final String JOBLIST_FILTER_BY_ROAD_MOVE = "Road Moves";
    /**
     * Stays null until init runs, and is used by every accept call after that.
     */
    private DefaultJobListFilter _defaultJobListFilter;

}
