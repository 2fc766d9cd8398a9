/*
 * Resets the rehandle count that is tracked for a CHE's current job when a state transition fires.
 * preProcess reads the CONTEXT and MESSAGE request attributes from the state context and takes the
 * CHE name from the message. It then hands that name to initiateWorkInstructionRehandleCount. That
 * method runs a write action which resolves the CHE, its work assignment and the first work
 * instruction. It sets the instruction's work execution history rehandle count to 0 and writes it
 * back through the work execution mapper. An unknown CHE fails the transition, while a missing
 * assignment or instruction is only logged.
 */
package com.talbero.ecn4.xmlrdt.states.pre;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Resets the rehandle count of the work execution of the CHE's first work instruction to zero.
 */
public class AutoRehandleStateTransitionPreEvent extends AbstractPreEvent {

    /**
     * inFrom and inTo are used only in the debug message. The three checks run in order (context,
     * message, CHE name), and each missing value throws IllegalArgumentException before any lookup
     * or write takes place.
     */
    @Override
    public void preProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) throws StateMachineException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming complete rehandle transition action from [%s] to [%s]...", inFrom, inTo));
        }
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        CheNaturalKey cheName = message.getCheName();
        if (cheName == null) {
            throw new IllegalArgumentException("State context does not have a valid CHE attribute");
        }
        initiateWorkInstructionRehandleCount(cheName, context);
    }


    /**
     * The lookup and the update both happen inside run of an AbstractWriteAction, so they share
     * the one action started by execute(). Calling throwExceptionIfExists on the returned result
     * is how a failure inside run, such as the UNKNOWN_CHE exception, reaches this method's
     * caller.
     */
    protected void initiateWorkInstructionRehandleCount(@NotNull final CheNaturalKey inCheNaturalKey, final IEcn4Context inContext) throws XmlRdtStateTransitionException {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    // An unknown CHE is the only case in run that throws. The error carries the
                    // natural key so the reply can name the CHE.
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey), true);
                }
                WorkAssignment workAssignment = Ecn4Util.lookupCheWorkAssigment(che, inContext);
                // A missing assignment is only logged. The ternary on the next line then leaves
                // workInstruction null, so no count is changed and the action ends normally.
                if (workAssignment == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work assignment found for the Che > %s", inCheNaturalKey));
                    }
                }
                WorkInstruction workInstruction = workAssignment != null ? workAssignment.getFirstWorkInstruction(inContext) : null;
                if (workInstruction == null) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("No work instruction found for the Che > %s", inCheNaturalKey));
                    }
                }
                else {
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    // The count is reset in memory and then persisted through the mapper within
                    // the same write action. Setting the value alone is not followed by any other
                    // save in this method.
                    workExecution.setHistoryRehandleCount(0L);
                    IWorkExecutionMapper workExecMapper = inContext.getWorkExecutionMapper();
                    workExecMapper.update(workExecution);
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("Successful Rehandle operation found , Initializing the Rehanlde Count Che > %s as 0", inCheNaturalKey));
                    }
                }
            }
        };

        // execute() is what actually runs the anonymous action; constructing it does nothing by
        // itself.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    //-------------------------------
    // private static final members
    //-------------------------------

    private static final Logger LOGGER = Logger.getLogger(AutoRehandleStateTransitionPreEvent.class);
}
