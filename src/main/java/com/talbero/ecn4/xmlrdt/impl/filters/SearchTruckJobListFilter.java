/*
 * Selects job-list work instructions by truck. accept first calls doesPassPreConditions: the
 * instruction needs a defined move stage that isWrongMoveStage does not reject, an attached unit,
 * a container that passes doesFailContainerPreCondition, and it must not be a truck-queue job
 * according to WorkInstructionHandler. Only then does isTruckMoveToShow compare the user
 * parameter, ignoring case, with the gate truck license, then the gate BAT number, then the short
 * name of the CHE on the ITV work assignment; the first match accepts. A blank parameter accepts
 * every instruction that passes the preconditions.
 */
package com.talbero.ecn4.xmlrdt.impl.filters;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.CheLocale;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class SearchTruckJobListFilter extends AbstractJobListFilter {

    /**
     * Bundle key for the localised filter name, readable from outside the class.
     */
    public static final String FILTER_NAME_PROPERTY = "name.SearchTruck";
    /**
     * A fixed label used in logs, which does not change with the locale.
     */
    private static final String JOBLIST_FILTER_BY_TRUCK = "Truck";

    @Override
    public void init() {
        // Only the base initialisation runs; this filter keeps no state of its own beyond the
        // logger.
        super.init();
    }

    @Override
    @NotNull
    public String getName() {
        // The name comes from the "joblistFilters" bundle for the current CHE locale.
        return ResourceBundleLoader.INSTANCE.getString("joblistFilters", CheLocale.get(), FILTER_NAME_PROPERTY);
    }

    @NotNull
    @Override
    public String toLogString() {
        return JOBLIST_FILTER_BY_TRUCK;
    }

    @Override
    public boolean accept(@NotNull final Che inChe,
                          @NotNull final WorkInstruction inWorkInstruction,
                          @NotNull final List<PointOfWork> inPointOfWorkList) {
        // Firstly pass pre-conditions
        if (!doesPassPreConditions(inChe, inWorkInstruction)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting >%s<: %s rejected", getName(), inWorkInstruction.toLogString()));
            }
            return false;
        }
        // This is reached only when every precondition has passed.
        final boolean shouldAccept = isTruckMoveToShow(inWorkInstruction);
        if (LOGGER.isDebugEnabled()) {
            if (shouldAccept) {
                LOGGER.debug(String.format("Will display %s on joblist", inWorkInstruction.toLogString()));
            } else {
                LOGGER.debug(String.format("Not displaying %s on joblist", inWorkInstruction.toLogString()));
            }
        }
        return shouldAccept;
    }

    @Override
    public boolean doesPassPreConditions(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        final IEcn4Context context = getContext();
        final Container container = inWorkInstruction.getContainer();

        // A new handler is built from the context on each call and is used only for the
        // truck-queue check.
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(context);
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        // The instruction is expected to have a work execution, because its move stage is read
        // without a null check.
        final WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();

        if (moveStage == null) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: move stage not defined", inWorkInstruction.toLogString()));
            }
            return false;
        } else {
            // The stage check is handed to the inherited isWrongMoveStage, which also receives the
            // instruction and the CHE.
            if (isWrongMoveStage(moveStage, inWorkInstruction, inChe)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...rejecting %s: move stage %s is not appropriate", inWorkInstruction.toLogString(), moveStage));
                }
                return false;
            }
        }
        // In case of the move on the TBD Unit, we don't care if container exists or not.
        // All does matter, is there the TBD unit or not?
        final IUnit unit = inWorkInstruction.getUnit();
        // An instruction with neither a container nor a TBD unit is rejected and logged at error
        // level, whatever the trace setting.
        if (unit == null) {
            LOGGER.error(String.format("...rejecting %s: there is no associated Container and TBD", inWorkInstruction.toLogString()));
            return false;
        } else if (doesFailContainerPreCondition(inWorkInstruction)) {
            // Return false in case of failed pre-condition
            return false;
        } else if (workInstructionHandler.isTQJob(inWorkInstruction, context)) {
            // Jobs that the handler reports as truck-queue jobs are excluded from this filter.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Container is in Truck queue >%s<", container.toLogString()));
            }
            return false;
        }
        // The checks run in order: move stage, unit, container state, then truck queue. The first
        // one that fails decides the result.
        return true;
    }

    private boolean isTruckMoveToShow(@NotNull final WorkInstruction inWorkInstruction) {
        // The user parameter is the truck search text typed by the operator.
        final String truck = getUserParameter();
        final String license = inWorkInstruction.getGateTruckLicense();
        final String transaction = inWorkInstruction.getGateBatNumber();

        if (StringUtils.isBlank(truck)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...accepting >%s< as Truck parameter is Empty: %s accepted", getName(), inWorkInstruction.toLogString()));
            }
            return true;
        } else if (license != null && truck.equalsIgnoreCase(license)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...accepting >%s< as Truck parameter is matching with Truck License >%s<: %s rejected", getName(), license, inWorkInstruction.toLogString()));
            }
            return true;
        } else if (transaction != null && truck.equalsIgnoreCase(transaction)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...accepting >%s< as Truck parameter is matching with BAT no >%s<: %s rejected", getName(), transaction, inWorkInstruction.toLogString()));
            }
            return true;
        } else {
            final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
            // When there is no ITV work assignment, nothing more is compared and control falls
            // through to the final rejection.
            final WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
            if (workAssignment != null) {
                // An assignment with no CHE causes an immediate rejection, so the truck name is
                // never read from it.
                if (workAssignment.getChe() == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("...rejecting >%s< as Truck is null for >%s<", inWorkInstruction.toLogString(), workAssignment.toLogString()));
                    }
                    return false;
                }
                final String truckName = workAssignment.getChe().getShortName();
                // The CHE's short name is compared whole, ignoring case, as the last of the three
                // candidates.
                if (truckName != null && truck.equalsIgnoreCase(truckName)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("...accepting >%s< as Truck parameter is matching with Truck name >%s<: %s rejected", getName(), truckName, inWorkInstruction.toLogString()));
                    }
                    return true;
                }
            }
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER
                    .trace(String.format("...rejecting >%s< as Truck parameter >%s< does not match with Truck License/BAT no/Truck name: %s rejected", getName(), truck, inWorkInstruction.toLogString()));
        }
        // Reached when none of the license, BAT number or truck name matched, or when there is no
        // ITV assignment.
        return false;
    }

    /**
     * Container check for truck moves: rejects delivered or retired containers,
     * and is skipped when dispatched to a TBD Unit.
     *
     * @param inWorkInstruction current instruction
     * @return boolean true in case of some failure
     */
    private boolean doesFailContainerPreCondition(@NotNull WorkInstruction inWorkInstruction) {
        final Container container = inWorkInstruction.getContainer();
        // The TBD unit is used only in the trace message of the branch that skips the container
        // checks.
        final TbdUnit tbdUnit = inWorkInstruction.getTbd();
        // Dispatch to a TBD unit skips both container checks. The false return means the
        // precondition passes even if the container is delivered or retired.
        if (inWorkInstruction.isDispatchedToTbdUnit()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...skipping Container validation for %s: It is a TBD unit %s", inWorkInstruction.toLogString(), tbdUnit.toLogString()));
            }
            return false;
        } else if (container.getWasDelivered()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: Container >%s< delivered", inWorkInstruction.toLogString(), container.toLogString()));
            }
            return true;
        } else if (VisitState.isInVisibleToEcn4(container.getVisitStateEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...rejecting %s: Found retired container >%s<", inWorkInstruction.toLogString(), container.toLogString()));
            }
            return true;
        }
        // False means the container passed every check.
        return false;
    }

    private static final Logger LOGGER = Logger.getLogger(SearchTruckJobListFilter.class);
}
