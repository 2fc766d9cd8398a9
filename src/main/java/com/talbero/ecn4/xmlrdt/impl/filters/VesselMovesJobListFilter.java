/*
 * Decides whether a work instruction shows on the vessel moves job list by chaining two checks: a
 * DefaultJobListFilter must accept it first, and only then must its move kind be LOAD, DSCH or
 * SHOB. init must run before accept, since it builds the delegate and hands it this filter's
 * context, and accept would find no delegate without it. The display name is read from a resource
 * bundle for the CHE locale, while the log name is a fixed string.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.CheLocale;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
* Returns work instructions in the proper move state for the vessel moves panel under the
* rules of the default filter and then adds the restriction of only picking up on
* Load, Discharge, and Shifts and only doing those Shift moves that are Onboard.
*/
public class VesselMovesJobListFilter extends AbstractJobListFilter {

    /**
     * Initializes the filter to a known state.
     */
    @Override
    public void init() {
        // The base class is initialized first, so its state is set before the delegate is given
        // the context.
        super.init();
        // A new delegate is built on every init call and is handed the context this filter holds.
        _defaultJobListFilter = new DefaultJobListFilter();
        _defaultJobListFilter.setContext(getContext());
        // The delegate is initialized only after it has a context, the same order the test uses
        // for this filter.
        _defaultJobListFilter.init();
    }

    @Override
    @NotNull
    public String getName() {
        // Looked up on each call under key name.VesselMoves in bundle joblistFilters, using the
        // current CHE locale.
        return ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), FILTER_NAME_PROPERTY);
    }

    @Override
    @NotNull
    public String toLogString() {
        // A fixed string, so log output is the same in every locale.
        return JOBLIST_FILTER_BY_VESSEL_MOVE;
    }

    @Override
    public boolean accept(@NotNull Che inChe,
                          @NotNull WorkInstruction inWorkInstruction,
                          @NotNull List<PointOfWork> inPointOfWorkList){

        // Logging below only reports this result and never changes it.
        boolean shouldAccept = isVesselMoveToShow(inChe, inWorkInstruction, inPointOfWorkList);
        // Trace lines are written only when both the info and trace levels are enabled.
        if (LOGGER.isInfoEnabled()) {
            if (shouldAccept) {
                if (LOGGER.isTraceEnabled())
                LOGGER.trace(String.format("...added %s: of correct move type for joblist", inWorkInstruction.toLogString()));
            } else {
                if (LOGGER.isTraceEnabled())
                LOGGER.trace(String.format("...rejecting %s: WI MoveKind is null.", inWorkInstruction.toLogString()));
            }
        }
        return shouldAccept;
    }

    private boolean isMoveKindAllowed(@NotNull WorkInstruction inWorkInstruction){
        // A null move kind matches none of the three allowed kinds and is rejected, logged as
        // "null movekind".
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        // Decision is based on the move kinds allowed for this joblist, currently LOAD, DISCH, and SHOB only
        if (!(WorkInstructionMoveKind.LOAD.equals(moveKind) ||
                WorkInstructionMoveKind.DSCH.equals(moveKind) ||
                WorkInstructionMoveKind.SHOB.equals(moveKind))) {
            if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("...rejecting %s: WI MoveKind %s is not LOAD, DISCH, SHOB.", inWorkInstruction.toLogString(), moveKind != null?moveKind.toString():"null movekind"));
            return false;
        }
        return true;
    }

    private boolean isVesselMoveToShow(@NotNull Che inChe,
                          @NotNull WorkInstruction inWorkInstruction,
                          @NotNull List<PointOfWork> inPointOfWorkList){
        // If the default filter rejects, the move kind is never examined.
        if (!_defaultJobListFilter.accept(inChe, inWorkInstruction, inPointOfWorkList)) {
            if (LOGGER.isTraceEnabled()) LOGGER.trace(String.format("...rejecting %s: VesselMovesJobListFilter rejected", inWorkInstruction.toLogString()));
            return false;
        }

        // For example, a SHFT or RDSC move is rejected here even when the default filter accepted
        // it.
        if (!isMoveKindAllowed(inWorkInstruction))
            return false;

        return true;
    }

    private static final org.apache.log4j.Logger LOGGER = Logger.getLogger(VesselMovesJobListFilter.class);

    private static final String FILTER_NAME_PROPERTY = "name.VesselMoves";
    private static final String JOBLIST_FILTER_BY_VESSEL_MOVE = "Vessel Moves";

    /**
     * Set in init and null until init runs.
     */
    private DefaultJobListFilter _defaultJobListFilter;
}
