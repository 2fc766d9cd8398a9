/*
 * Decides whether a work instruction belongs on a CHE's job list. accept runs its checks in a
 * fixed order: a promoted instruction is accepted at once, failed preconditions reject, an
 * instruction this CHE has set aside for rehandling is accepted, one outside coverage is rejected,
 * and the Rail TZ move check decides the rest. The checks themselves are inherited from
 * AbstractJobListFilter. getName is localized, while toLogString stays fixed for logs.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.CheLocale;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DefaultJobListFilter extends AbstractJobListFilter {
    /**
     * Only delegates, so the base class setup still runs.
     */
    @Override
    public void init() {
        super.init();
    }

    @Override
    public boolean accept(final @NotNull Che inChe,
                          final @NotNull WorkInstruction inWorkInstruction,
                          final @NotNull List<PointOfWork> inPointOfWorkList) {
        // The guard avoids building the message string when trace logging is off.
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Processing %s...", inWorkInstruction.toLogString()));

        }
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        final WorkQueue workQueue = inWorkInstruction.getQueue();

        // This check comes before the preconditions, so a promoted instruction is accepted even if
        // the preconditions would reject it.
        if (isPromotedWorkInstructionOnJobList(inChe, inWorkInstruction, moveStage)) {
            return true;
        }
        if (!doesPassPreConditions(inChe, inWorkInstruction)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("..rejecting %s: failed preConditions", inWorkInstruction.toLogString()));
            }
            return false;
        }

        // From here on the queue and move stage are taken as non-null; the asserts check this only
        // when assertions are enabled.
        assert workQueue != null;
        assert moveStage != null;


        //A work instruction that this che has set aside and that is being rehandled is accepted without checking whether the che can perform the Rail TZ move.
        if (workExecution.getIsBeingRehandled() && inWorkInstruction.getIntendedCheId().equals(inChe.getCheId())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...added %s: che has set it aside and it is being rehandled", inWorkInstruction.toLogString()));
            }
            return true;
        }

        //deeper checks based on MoveStage + WorkQueue
        if (isOutsideOfCoverage(inChe, inWorkInstruction, inPointOfWorkList, moveStage, workQueue)) {
            // A coverage rejection is final, and the Rail TZ check is reached only for
            // instructions inside coverage.
            return false;
        }
        // The result of the Rail TZ move check is the final answer.
        return canPerformRailTZMove(inChe, inWorkInstruction);
    }


    /**
     * Returns the filter name as a string for logging purposes.
     *
     * @return Name as a string.
     */
    @Override
    @NotNull
    public String toLogString() {
        return FILTER_NAME;
    }

    @Override
    @NotNull
    public String getName() {
        // The name is looked up on each call in the "joblistFilters" bundle for the current CHE
        // locale.
        return ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), FILTER_NAME_PROPERTY);
    }

    private static final Logger LOGGER = Logger.getLogger(DefaultJobListFilter.class);
    private static final String FILTER_NAME = "default";
    @NotNull
    private static final String FILTER_NAME_PROPERTY = "name.default";
}
