/*
 * Accepts a transition when no instruction of the Che is at CARRY_UNDERWAY, with two earlier
 * exits. An undispatched Che is accepted at once. For a DROP message, isITVDroppingAtASC refuses
 * the transition when a TT at a dropping job step carries a container whose equipment id none of
 * the message's units has. Otherwise the answer is whether the inherited lookup by the
 * CARRY_UNDERWAY move stage comes back empty.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtUnit;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class AllITVContainersAreNotCarryUnderWayCondition extends AbstractITVContainersCondition {

    @Override
    public boolean accept(@NotNull final StateId inFrom, @NotNull final StateId inTo,
                          @NotNull final IStateContext inStateContext) {
        // Unlike the dispatched checks in the other conditions, which return false, an
        // undispatched Che here accepts the transition.
        if(!isCheDispatched(inStateContext)) {
            return true;
        }

        final XmlRdtMessageWrapper message =
                (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }

        final IEcn4Context context =
                (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
        }

        // Only DROP messages get the carried-container check; any other action goes straight to
        // the move stage test.
        if (XmlRdtActionType.DROP.equals(message.getActionEnum())) {

            // A false from the helper ends evaluation; true falls through to the same move stage
            // test as other messages.
            if (!isITVDroppingAtASC(message, context)) {
                return false;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Result value is null after call falling through to WI filter by move stage"));
            }
        }

        List<WorkExecutionMoveStage> filters = new ArrayList<WorkExecutionMoveStage>();
        filters.add(WorkExecutionMoveStage.CARRY_UNDERWAY);

        final List<WorkInstruction> workInstructions = getAllWorkInstructionsByMoveStage(Arrays.
                asList(WorkExecutionMoveStage.CARRY_UNDERWAY), inStateContext);
        return workInstructions.isEmpty();
    }

    /**
     * Returns false only if the che is a TT at dropping that carries a container not listed in the drop message.
     * @param inMessage the drop message
     * @param inContext an instance of a valid {@link IEcn4Context}
     * @return false if the TT carries a container that is not dropped by the message, otherwise true
     */
    private boolean isITVDroppingAtASC(final XmlRdtMessageWrapper inMessage,
                                       final IEcn4Context inContext) {
        // A message without a Che is logged and treated as passing this check rather than refusing
        // the transition.
        if(inMessage.getChe() == null) {
            LOGGER.error("No Che was specified for condition");
            return true;
        }
        AbstractReadAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                final CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getChe(inMessage.getChe());
                // A Che that is not a TT passes this check outright; only TTs are examined for
                // carried containers.
                if (!CheKind.isTT(che.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is not a TT therefor it can not have any ITV containers carry underway", che.toLogString()));
                    }
                    inResult.setResultValue(Boolean.TRUE);
                    return;
                }
                // A missing job step state is logged as an error but still lets the check pass, so
                // it never blocks the transition here.
                if(che.getCheECState().getJobStepStateEnum() == null) {
                    LOGGER.error(String.format("%s has a null jobstep state emnum", che.toLogString()));
                    inResult.setResultValue(Boolean.TRUE);
                    return;
                }

                // Equipment ids of the units in the drop message, compared below with each carried
                // container's id.
                final List<String> dropMessageUnitIds = new ArrayList<>();
                for(XmlRdtUnit unit : inMessage.getUnits()) {
                    dropMessageUnitIds.add(unit.getEquipmentId());
                }

                final IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
                StateMachine aCheStateMachine = xmlRdtManager.getStateMachine(che.getNaturalKey());
                aCheStateMachine.getCurrentState();

                // Example: a TT at dropping that carries containers X and Y gives FALSE when the
                // drop message lists only X, and TRUE when it lists both.
                if (che.getCheECState().getJobStepStateEnum().isTTAtDropping()) {
                    for(Container container : cheHandler.getCheCarriedContainers(che)) {
                        if(!dropMessageUnitIds.contains(container.getEquipmentId())) {
                            inResult.setResultValue(Boolean.FALSE);
                            return;
                        }
                    }
                }

                // Reached for a TT not at a dropping job step, or one whose carried containers are
                // all listed in the message.
                inResult.setResultValue(Boolean.TRUE);
            }
        };

        final ActionResult<Boolean> result = readAction.execute();
        result.throwExceptionIfExists();
        // Only an explicit FALSE refuses; a null result is treated the same as TRUE.
        if(Boolean.FALSE.equals(result.getResultValue())) {
            return result.getResultValue();
        }

        return true;
    }

    /**
     * Shared by both methods for error and guarded debug logging.
     */
    private static final Logger LOGGER = Logger.getLogger(AllITVContainersAreNotCarryUnderWayCondition.class);
}
