/*
 * Handles an ABORT_01 command queue update by raising an abort event for the affected unit and
 * then cancelling its work assignment. execute first runs a read action that resolves the work
 * assignment from the to-gkey, the CHE from the CHE id, and the work instruction chosen from the
 * assignment's list. It hands them out as one triple of replicate(0) results. If all three are
 * found, it raises the EC event under the CHE's login name; updateWorkAssignment then cancels the
 * assignment in a write action, and waitForWorkAssignmentUpdate waits until the domain model shows
 * the CQ status or the configured timeout passes. A miss at any step is logged and ends processing
 * with the results map.
 */
package com.talbero.ecn4.esb.dbintf.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.AscOperationalStatus;
import com.talbero.ecn4.esb.impl.AscEcEventGenerator;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.TripleValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Abort01 extends AbstractCommandQueueUpdate {

    public Abort01(@NotNull Map<String, Object> inResults) {
        super(inResults);
    }

    @Override
    /**
     * This implementation finds the work assignment referenced by the command queue update,
     * raises the abort event for its work instruction and cancels the work assignment.
     */
    public Map<String, Object> execute(@NotNull IEcn4Context inContext) {

        // The level check comes first so the log string is only built when INFO is enabled.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(getLogString(AscOperationalStatus.ABORT_01));
        }

        String toGkey = getToGkey();

        // A null to-gkey means the update references no work assignment, so it is treated as a
        // manual operation and ignored without touching the domain model.
        if (toGkey == null) {
            LOGGER.warn( String.format("Ignoring abort for manual operation with CQ_GKEY: %s", getCqGkey() ));
            return _resultsMap;
        }

        // Handlers and the CHE id are set up here because the anonymous action's run method reads
        // them as effectively final locals.
        final CheHandler cheHandler = new CheHandler(inContext);
        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        final String ascId = getCheId();

        AbstractAction<TripleValue<WorkAssignment, WorkInstruction, Che>> action = new AbstractReadAction<TripleValue<WorkAssignment, WorkInstruction, Che>>(inContext) {
            @Override
            protected void run(ActionResult<TripleValue<WorkAssignment, WorkInstruction, Che>> inResult) {
                WorkAssignment workAssignmentByIdentifier = workAssignmentHandler.getWorkAssignmentByIdentifier(toGkey);
                // Each not-found case sets an all-null triple instead of throwing, so execute can
                // stop quietly once the action returns.
                if( workAssignmentByIdentifier == null ) {
                    String message = String.format("Cannot find WA for identifier: %s", toGkey);
                    LOGGER.warn(message);
                    inResult.setResultValue(new TripleValue<>(null, null, null));
                    return;
                }
                // The looked-up assignment is resolved to its required current version before its
                // work instructions are read.
                WorkAssignment workAssignment = workAssignmentHandler.getRequiredCurrentVersion(workAssignmentByIdentifier);
                // The CHE is matched by full name against the CHE id carried by the update.
                Che che = cheHandler.getCheByFilter(new CheHandler.FilterByFullName(ascId));
                if(che == null) {
                    String  message = String.format("Unable find che by FullName %s", ascId);
                    LOGGER.warn(message);
                    inResult.setResultValue(new TripleValue<>(null, null, null));
                    return;
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                WorkInstruction workInstruction = getAssociatedWorkInstruction(workInstructions);
                if(workInstruction == null) {
                    String message = String.format("Unable find work instruction associated with %s", workAssignment.toLogString());
                    LOGGER.warn(message);
                    inResult.setResultValue(new TripleValue<>(null, null, null));
                    return;
                }

                // The replicate(0) results, not the objects read inside the action, are what the
                // later event and cancel steps work with.
                inResult.setResultValue(new TripleValue<>((WorkAssignment) workAssignment.replicate(0),
                        (WorkInstruction) workInstruction.replicate(0), (Che) che.replicate(0)));
            }
        };

        ActionResult<TripleValue<WorkAssignment, WorkInstruction, Che>> actionResult = action.execute();

        // If there's any exception, rethrow it.
        actionResult.throwExceptionIfExists();

        // The value is non-null here because every normal return from run sets it, and any
        // exception was rethrown just above.
        TripleValue<WorkAssignment, WorkInstruction, Che> resultValue = actionResult.getResultValue();
        assert resultValue != null;
        WorkAssignment currentWorkAssignment = resultValue.getFirst();
        WorkInstruction workInstruction = resultValue.getSecond();
        Che che = resultValue.getThird();
        // An all-null triple from any not-found branch skips both the event and the cancellation.
        if(currentWorkAssignment == null || workInstruction == null || che == null) {
            return _resultsMap;
        }

        // The event is attributed to the user logged in on the CHE, with the work instruction's
        // unit as its only unit.
        CheECState ecState  = che.getCheECState();
        String cheUser =  ecState.getLoginName();
        IUnit unit = workInstruction.getUnit();
        assert unit != null;
        List<IUnit> units = new ArrayList<>();
        units.add(unit);
        AscEcEventGenerator ecEvent = new AscEcEventGenerator();
        ecEvent.createEcEvent(AscOperationalStatus.ABORT_01.getStatus(), che, units, cheUser, inContext);

        // Cancellation runs only after the event has been raised; an exception from its write
        // action is rethrown from here.
        updateWorkAssignment(currentWorkAssignment, inContext);


        return _resultsMap;
    }

    /**
     * Delegates unchanged to the base class selection; a null result is treated by execute as "no
     * associated work instruction".
     */
    @Override
    @Nullable
    protected WorkInstruction getAssociatedWorkInstruction(List<WorkInstruction> inWorkInstructions) {
        return super.getAssociatedWorkInstruction(inWorkInstructions);
    }

    /**
     * Re-reads the current version inside a write action, since the passed assignment came from
     * the earlier read action, cancels it, and then waits for the change to appear in the domain
     * model.
     */
    private void updateWorkAssignment(final WorkAssignment inCurrentWorkAssignment, IEcn4Context inContext) {
        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(inContext) {
            @Override
            protected void run(ActionResult<WorkAssignment> inResult) throws Ecn4Exception {
                WorkAssignment workAssignment = workAssignmentHandler.getRequiredCurrentVersion(inCurrentWorkAssignment);
                // For example, CQ status X with no work status gives "Error X: Status Not
                // Available".
                String errorDetails = String.format( "Error %s: %s",
                        getCqStatus(),
                        getWorkStatus() != null ? getWorkStatus() : "Status Not Available" );
                EcOperations ecOperations = new EcOperations(inContext);

                // ABANDON_JOB is the reset style, and the CQ status is passed both as its own
                // argument and inside the error details.
                ecOperations.cancelWorkAssignment(workAssignment,
                        CheResetStyle.ABANDON_JOB,
                        getCqStatus(),
                        errorDetails);
                inResult.setResultValue((WorkAssignment) workAssignment.replicate(0));
            }
        };

        ActionResult<WorkAssignment> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        // The same CQ status given to cancelWorkAssignment is the raw status the wait expects to
        // see on the work assignment.
        waitForWorkAssignmentUpdate(actionResult.getResultValue(), getCqStatus(), inContext);
    }

    /**
     * Waits up to the configured timeout for a work assignment with the same natural key and the
     * expected raw status; it returns at once for a null assignment, and a timeout is only logged.
     */
    private void waitForWorkAssignmentUpdate(
            @Nullable // null if context work assignment not found
            final WorkAssignment inWorkAssignment,
            @NotNull final String inRawStatus,
            @NotNull final IEcn4Context inContext) {
        if (inWorkAssignment == null) {
            return; // nothing to do
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Waiting for %s in domain model through XPS cache update...", inWorkAssignment.toLogString()));
        }

        // Dereference our app setting.
        Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
        // The timeout is read in milliseconds, with 5000 as the fallback passed to longValue.
        long delay = inContext.getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);

        // Await our work assignment.  Ensure that it's naturalKey matches, and that its status is as expected.
        WorkAssignment expectedWorkAssignment = gate.waitFor(delay, TimeUnit.MILLISECONDS, WorkAssignment.class,
                new IDomainObjectFilter() {
                    @Override
                    public boolean accept(@NotNull IDomainObject inCandidate) {
                        WorkAssignment workAssignment = (WorkAssignment) inCandidate;
                        // Does the naturalKey match?
                        if (!workAssignment.getNaturalKey().equals(inWorkAssignment.getNaturalKey())) {
                            return false;
                        }

                        // Does the raw status match?
                        String rawStatus = workAssignment.getRawStatus();
                        // inRawStatus is the receiver, so a null status on the candidate is simply
                        // a mismatch.
                        if (!inRawStatus.equals(rawStatus)) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format("...Found %s in domain model but still not updated.", workAssignment.toLogString()));
                            }
                            return false;
                        }

                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("...Found %s. Now in domain model.", workAssignment.toLogString()));
                        }

                        // yes!
                        return true;
                    }
                }
        );

        // A null result means no matching candidate was accepted within the delay; processing
        // continues either way.
        if (expectedWorkAssignment == null && LOGGER.isInfoEnabled()) {
            String infoMessage = String.format("...Awaited %s in domain model through XPS cache update, but did not find it", inWorkAssignment.toLogString());
            LOGGER.info(infoMessage);
        }

    }

    private static final Logger LOGGER = Logger.getLogger(Abort01.class);
}
