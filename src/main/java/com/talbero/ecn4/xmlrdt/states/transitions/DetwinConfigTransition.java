/*
 * Detwins a lifted and an unlifted container during a configuration transition, then undispatches
 * the unlifted one. execute first reads the CHE's work instructions in a read action to work out
 * the planning intent. Only when that intent is TWIN does it ask the standard messenger to unset
 * the twin carry. It then waits until both work instructions show in the domain model that they
 * are no longer twin-intended. Undispatch follows in every case. Failures while detaching become
 * XmlRdtStateTransitionException with CANNOT_LIFT_CONTAINER, and undispatch failures go to the
 * shared AbstractStateTransitionEvent handler.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.AbstractWaitForFilter;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkElementPlanningIntentKind;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.xmlrdt.impl.IJposConfigTransition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Implements the detwinning transition
 * 
 */
public final class DetwinConfigTransition implements IJposConfigTransition {
    /* (non-Javadoc)
     * @see com.talbero.ecn4.xmlrdt.impl.IJposConfigTransition#execute(
     * java.util.Collection, java.util.Collection, com.talbero.ecn4.model.impl.WorkAssignmentPayloadView, com.talbero.ecn4.IEcn4Context, org.apache.log4j.Logger)
     */
    @Override
    public void execute(
            @NotNull final Collection<WorkInstruction> inLiftedWorkInstructions,
            @NotNull final Collection<WorkInstruction> inUnliftedWorkInstructions,
            @NotNull final WorkAssignmentPayloadView inPlanned,
            @NotNull final IEcn4Context inContext,
            @NotNull final Logger inLogger)
        throws XmlRdtStateTransitionException {
        // Validate the lifted and unlifted container
        final WorkInstruction liftedWorkInstruction = Iterables.getOnlyElement(inLiftedWorkInstructions);
        // Each collection must hold exactly one work instruction: Guava's getOnlyElement throws
        // NoSuchElementException when a collection is empty and IllegalArgumentException when it
        // has more than one, so this happens before any domain work is done.
        final WorkInstruction unliftedWorkInstruction = Iterables.getOnlyElement(inUnliftedWorkInstructions);

        // Undispatch the unlifted container
        final EcOperations ecOperations = new EcOperations(inContext);

        // A missing work assignment and an assignment without a CHE both end up as a null che,
        // which is rejected just below.
        final Che che = inPlanned.getWorkAssignment() != null ? inPlanned.getWorkAssignment().getChe() : null;
        if (che == null) {
            inLogger.error(String.format("Unknown NULL CHE"));
            // This is an unchecked exception rather than an XmlRdtStateTransitionException, and
            // its message begins with the UNKNOWN_CHE error code.
            throw new IllegalArgumentException(XmlRdtErrorCode.UNKNOWN_CHE + " Che  null ");
        }
        // The twin check runs inside a read action on the context, and che is captured from the
        // enclosing method as a final local.
        AbstractAction<WorkElementPlanningIntentKind> action = new AbstractReadAction<WorkElementPlanningIntentKind>(inContext) {
            @Override
            protected void run(final ActionResult<WorkElementPlanningIntentKind> inResult) {
                final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                final CheHandler cheHandler = new CheHandler(inContext);
                List<WorkInstruction> cheWorkInstructions = cheHandler.getCheWorkInstructions(che);
                // The intent is worked out from every work instruction currently on the CHE, not
                // only from the lifted and unlifted pair.
                inResult.setResultValue(workInstructionHandler.checkForTwinWorkInstructions(che, cheWorkInstructions));
            }
        };
        final ActionResult<WorkElementPlanningIntentKind> actionResult = action.execute();
        // Any failure recorded while the action ran is rethrown here, before the result value is
        // read.
        actionResult.throwExceptionIfExists();
        final WorkElementPlanningIntentKind planningIntentKind = actionResult.getResultValue();
        if (inLogger.isInfoEnabled()) {
            inLogger.info(String.format("planningintentkind found as >%s< for WIs liftedWI >%s< unliftedWI >%s< and che >%s< before detwin",
                    planningIntentKind,
                    liftedWorkInstruction.toLogString(), unliftedWorkInstruction.toLogString(),
                    che.toLogString()));
        }
        // A null intent or any kind other than TWIN skips detachment, but the unlifted work
        // instruction is still undispatched below.
        if (planningIntentKind != null && planningIntentKind.equals(WorkElementPlanningIntentKind.TWIN)) {
            detachUnliftedWorkInstruction(liftedWorkInstruction, unliftedWorkInstruction, inContext, inLogger);
        }
        try {
            // When detachment was needed, this runs only after both work instructions have been
            // seen as detwinned, because detachUnliftedWorkInstruction returns only after both
            // waits.
            ecOperations.undispatchWorkInstruction(inPlanned.getWorkAssignment(), unliftedWorkInstruction);
        }
        catch (final Ecn4Exception e) {
            // The exception, the message and the CANNOT_LIFT_CONTAINER code are passed to the
            // shared handler, which decides whether the transition fails.
            AbstractStateTransitionEvent.handleExecutionException(
                  e, 
                  "Error handling liftContainer message",
                  XmlRdtErrorCode.CANNOT_LIFT_CONTAINER,
                  inLogger);
  
        }
    }

    /**
     * Detach the two work instructions
     * @param inLiftedWorkInstruction
     * @param inUnliftedWorkInstruction
     * @param inContext
     * @param inLogger
     * @throws XmlRdtStateTransitionException
     */
    private static void detachUnliftedWorkInstruction(
            @NotNull final WorkInstruction inLiftedWorkInstruction, 
            @NotNull final WorkInstruction inUnliftedWorkInstruction,
            @NotNull final IEcn4Context inContext,
            @NotNull final Logger inLogger) throws XmlRdtStateTransitionException {
        final IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
        final IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
        // A single unsetTwinCarry is sent, for the lifted work instruction only, and then each
        // work instruction is waited for separately. Each wait has its own timeout, so with the
        // 5000 ms default this can take up to about 10 seconds.
        try {
            // Tell Bento / EC to detach the container
              standardMessenger.unsetTwinCarry(inLiftedWorkInstruction);
            // Wait for the container to be detwinned
            waitForDetachment(inLiftedWorkInstruction, inContext, inLogger);
            // The unlifted work instruction is checked second, so both sides of the twin must have
            // cleared their flag before the method returns.
            waitForDetachment(inUnliftedWorkInstruction, inContext, inLogger);
        }
        catch (final Ecn4Exception e) {
              // This covers an Ecn4Exception from the messenger or from a wait on the gate,
              // wrapped under CANNOT_LIFT_CONTAINER.
              throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_LIFT_CONTAINER,
                            e,
                            "Error updating Bento for detwin"));
              
        }
        catch (final IOException e) {
              // An IOException raised while sending the detwin request is wrapped in the same way,
              // with a different message.
              throw new XmlRdtStateTransitionException(
                    XmlRdtError.create(
                          XmlRdtErrorCode.CANNOT_LIFT_CONTAINER,
                          e,
                          "Error handling detwin message"));
        }

    }

    /**
     * Called to wait for a container to be detached
     * @param inWorkInstruction - the detwinned work instruction
     * @param inContext - the context
     * @param inLogger - the logger to write trace messages
     * @throws Ecn4Exception - if we can't wait for the detached container
     */
    private static void waitForDetachment(
            @NotNull final WorkInstruction inWorkInstruction,
            @NotNull final IEcn4Context inContext,
            @NotNull final Logger inLogger) throws Ecn4Exception {
        final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);
        // We get the timeout from configuration or default to 5 seconds
        final long delay = inContext.getAppSettings().getSetting("com.talbero.ecn4.cache.UPDATE_TIMEOUT").longValue(5000L);
        // Blocks for up to delay milliseconds, for example 5000 when the setting is absent, until
        // the filter accepts a WorkInstruction. A timeout or any other failure surfaces as the
        // declared Ecn4Exception.
        gate.waitForRequired(delay,  TimeUnit.MILLISECONDS, WorkInstruction.class, new AbstractWaitForFilter() {
            @Override
            @NotNull
            public String describe() {
                // This text names the condition being waited for and uses the target work
                // instruction's log string.
                return String.format("de-twinned %s", inWorkInstruction.toLogString());
            }
            @Override
            public boolean accept(@NotNull IDomainObject inCandidate) {
                // The cast relies on the gate having been asked only for WorkInstruction.class.
                final WorkInstruction workInstruction = (WorkInstruction)inCandidate;
                // See if the keys match
                if (!workInstruction.equalsByKey(inWorkInstruction)) {
                    // Updates to any other work instruction are ignored and do not end the wait.
                    return false;
                }
                // Check the flag
                if (workInstruction.getTwinIntendedCarry() == true) {
                    // The reason for rejecting the matching instruction is recorded through the
                    // filter before returning false, and the wait carries on.
                    reject(workInstruction.toErrorString(), "still twinned");
                    if (inLogger.isInfoEnabled()) {
                        inLogger.info(String.format("Found %s. But still twinned in domain model.", workInstruction.toLogString()));
                    }
                    return false;
                }
                else {
                    if (inLogger.isInfoEnabled()) {
                            inLogger.info(String.format("Found %s. Now de-twinned in domain model.", workInstruction.toLogString()));
                    }
                    // The matching instruction now has twinIntendedCarry false, which ends the
                    // wait.
                    return true;
                }
            }
            
        }, false);
        
    }
}
