/*
 * Completes a drop into the transfer zone for the work instruction whose key a state sets under
 * TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY. postProcess reads that key and, if present, checks the
 * CONTEXT and MESSAGE request attributes. A read action then finds the work instruction's work
 * execution. A separate write action sets that execution's move stage to CARRY_READY and saves it
 * through the work execution mapper. The key is removed from the state context on every exit.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class DropToTransferZonePostEvent extends AbstractPostEvent
{

    private static final Logger LOGGER = Logger.getLogger(DropToTransferZonePostEvent.class);

    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
    {
        try {
            // A missing key is not an error: it is logged at info level and the method returns,
            // with the finally block still clearing the attribute.
            Long workInstructionKey = (Long) inStateContext.getAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY);
            if (workInstructionKey == null) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Unable to process DropToTransferZonePostEvent, work instruction does not exist");
                }
                return;
            }
            final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
            if (context == null) {
                throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
            }
            final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
            // The message is only checked for presence; nothing else in this method reads it.
            if (message == null) {
                throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
            }

            AbstractReadAction<WorkExecution> readAction = new AbstractReadAction<WorkExecution>(context) {
                @Override
                protected void run(ActionResult<WorkExecution> inResult)
                {
                    WorkInstruction workInstruction = context.getWorkInstructionMapper().getByKey(workInstructionKey);
                    if (workInstruction == null) {
                        // An unknown key is recorded on the action result as a state transition
                        // exception with UNKNOWN_WORKINSTRUCTION and the key, instead of being
                        // thrown inside the action.
                        XmlRdtStateTransitionException unknownWorkInstruction = new XmlRdtStateTransitionException(XmlRdtError.create(
                                XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION, null, workInstructionKey
                        ), true);
                        inResult.setException(unknownWorkInstruction);
                        return;
                    }
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    inResult.setResultValue(workExecution);
                }
            };

            ActionResult<WorkExecution> workExecutionActionResult = readAction.execute();
            // Rethrows the unknown work instruction error, so the write action below runs only for
            // a work execution that was found.
            workExecutionActionResult.throwExceptionIfExists();
            final WorkExecution workExecution = workExecutionActionResult.getResultValue();

            AbstractWriteAction<Void> updateWorkExecutionAction = new AbstractWriteAction<Void>(context) {
                @Override
                protected void run(ActionResult<Void> inResult)
                {
                    // The lookup happens in the read action above; the stage change and the mapper
                    // update run together in this write action.
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                    IWorkExecutionMapper workExecMapper = context.getWorkExecutionMapper();
                    workExecMapper.update(workExecution);
                }
            };
            ActionResult<Void> result = updateWorkExecutionAction.execute();
            result.throwExceptionIfExists();

        } finally {
            // Clearing in finally covers success, early return and exceptions alike, so a later
            // transition never reuses this key.
            inStateContext.clearAttribute(StateAttributeKey.TRANSFER_ZONE_DROP_WORK_INSTRUCTION_KEY);
        }
    }
}
