/*
 * Decides whether an abandon-job request from a Che may proceed by comparing the work assignment
 * key stored earlier for that Che under ABANDON_WA_KEY with the Che's current work assignment.
 * accept takes the context and message from the state context and loads the current assignment
 * through getWorkAssignment, which runs inside a read action. A missing assignment is rejected. A
 * TT Che kind is accepted, as is a case with no stored key or a matching key. A different key is
 * rejected. Once the try block is entered, the stored key is cleared on every exit, so a stored
 * key is read by at most one check.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Description  : This class provides the condition for validating the Abandon contract
 */
public class IsAbandonJobValidCondition extends AbstractStateTransitionCondition {

    /**
     * Condition check for verifying the abandon job.
     *
     * @param inFrom         - CurentState
     * @param inTo           - Target State
     * @param inStateContext - State context
     * @return - boolean true, when the abandon job is valid else false
     */
    @Override
    public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        //
        // Retrieve the request attributes from the callers context
        //
        final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        final CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CHE name");
        }
        // From here on every return, and any exception including one from getWorkAssignment,
        // passes through the finally block that clears the stored key. The three argument checks
        // above throw before that cleanup can run.
        try {
            final WorkAssignment workAssignment = getWorkAssignment(cheName, context);
            // A null assignment is logged and rejected here, while the unknown-Che and
            // missing-assignment cases inside getWorkAssignment raise
            // XmlRdtStateTransitionException instead.
            if (workAssignment == null) {
                LOGGER.error(String.format("Rejected: No Workassignment found for Che >%s<", cheName));
                return false;
            }
            final Che che = workAssignment.getChe();
            //
            // If TT Che ,then abandon job is always accepted
            if (CheKind.isTT(che.getCheKind())) {
                // TT Che kinds skip the key comparison entirely, but the finally block still
                // clears any stored key for them.
                return true;
            }
            //
            // Get the abandon workassignment key stored for the Che
            WorkAssignmentNaturalKey tbdWAKey = (WorkAssignmentNaturalKey) XmlRdtHelper.getStateAttribute(cheName,
                    StateAttributeKey.ABANDON_WA_KEY, context);
            // With no stored key there is nothing to compare against, so the request is accepted
            // and only logged at trace level.
            if (tbdWAKey == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Accepted: No Abandon workassignment key found for the >%s<",
                            che.toLogString()));
                }
                return true;
            }
            // The keys are compared with equals. For example, a stored key for assignment A and a
            // current assignment A is accepted and logged at debug level, while a stored A against
            // a current B is rejected and logged at info level.
            if (tbdWAKey.equals(workAssignment.getNaturalKey())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Accepted: Abandon workassignment key >%s< matched with the >%s< " +
                                    "current workassignment key >%s< ",
                            tbdWAKey, che.toLogString(), workAssignment.getNaturalKey()));
                }
                return true;
            } else {
                LOGGER.info(String.format("Rejected: Abandon workassignment key >%s< does not matched with the" +
                                ">%s< current workassignment key >%s< ",
                        tbdWAKey, che.toLogString(), workAssignment.getNaturalKey()));
                return false;
            }
        } finally {
            //
            // Reset the abandon workassignment key state variable
            //
            XmlRdtHelper.clearStateAttribute(cheName, StateAttributeKey.ABANDON_WA_KEY, context);
        }

    }

    /**
     * @param inCheNaturalKey -NaturalKey
     * @param inContext       - Ecn4 context
     * @return - workassignment
     */
    private WorkAssignment getWorkAssignment(@NotNull final CheNaturalKey inCheNaturalKey,
                                             @NotNull final IEcn4Context inContext) {

        // Read work assignment
        final ActionResult<WorkAssignment> actionResult = new AbstractReadAction<WorkAssignment>(inContext) {

            // Within the read action, run looks up the Che by its natural key, then its current
            // work assignment and that assignment's work instructions, and stores a replicate of
            // the assignment as the action result. An unknown Che raises UNKNOWN_CHE, and a Che
            // without a current assignment raises CANNOT_FIND_WA_FOR_CHE.
            @Override
            protected void run(final ActionResult<WorkAssignment> inResult) throws XmlRdtStateTransitionException {

                // Get the Che for the name
                final CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey),true);
                }

                // Get the current workassignment
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                if (workAssignment == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheNaturalKey));
                }
                //
                // Get work instructions
                //
                final List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                if (workInstructions.isEmpty()) {
                    LOGGER.error(String.format("No Workinstruction found for >%s<", workInstructions));
                    inResult.setResultValue(null);
                }
                inResult.setResultValue((WorkAssignment) workAssignment.replicate(0));
            }
        }.execute();
        // Any exception recorded in the action result is raised here before the value is returned,
        // so lookup failures reach the caller of accept instead of showing up as a null
        // assignment.
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    final static Logger LOGGER = Logger.getLogger(IsAbandonJobValidCondition.class);
}
