/*
 * Handles the transition that makes a CHE available and sets its trailer status from the incoming
 * message. It then runs a write action that tries to record an attached chassis on the CHE's EC
 * state. perform first checks the message and context, then applies the trailer status through the
 * inherited step, and only after that calls updateChassisId. The chassis step applies only to CHEs
 * whose kind passes CheKind.isTT and that have no attached chassis id yet. Any failure inside that
 * action is logged at debug level and not rethrown, so the transition still completes.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Transition event that marks the CHE available with the trailer status the message reports, then
 * tries to record the chassis it is carrying on the CHE's EC state.
 */
public final class BecomeAvailableAndSetTrailerStatusStateTransitionEvent extends AbstractBecomeAvailableStateTransitionEvent {
    @Override
    public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext)
            throws XmlRdtStateTransitionException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Peforming become available and set trailer status transition action from [%s] to [%s]...", inFrom, inTo));
        }
        // Must run before the MESSAGE and CONTEXT attributes are read and cast below, since they
        // are taken from the state context without further null checks here.
        validateMessageAndContext(inStateContext);
        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper)inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        IEcn4Context context = (IEcn4Context)inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

        // A message with no CHE name is refused with IllegalArgumentException before any state is
        // changed.
        CheNaturalKey cheNaturalKey = message.getCheName();
        if (cheNaturalKey == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid CHE attribute");
        }

        // The trailer status the message reports (TRAL) is the one set.
        perform(message.getHasTrailer(), inStateContext);
        // Runs after the trailer status step, so the chassis lookup sees the CHE once it has been
        // made available.
        updateChassisId(cheNaturalKey,context);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...performed become available and set trailer status transition action from [%s] to [%s]", inFrom, inTo));
        }
    }

    /**
     * Wraps the chassis lookup and EC state update in an AbstractWriteAction, so the update is
     * carried out through execute() and its ActionResult rather than directly.
     */
    private void updateChassisId(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext){
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                CheHandler cheHandler = new CheHandler(inContext);
                ContainerHandler containerHandler = new ContainerHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    // Thrown inside run, so it ends up in the ActionResult checked after execute()
                    // and is not seen by the caller of perform.
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheNaturalKey),true);
                }

                CheECState ecState = che.getECState();
                String attachedChassisId = ecState.getAttachedChassisId();
                // The negated isNotEmpty is true for both a null and an empty attached chassis id.
                // A CHE that already has a chassis id, or that is not a TT kind, is left untouched
                // and not persisted.
                if (CheKind.isTT(che.getCheKind()) && (!StringUtils.isNotEmpty(attachedChassisId))){
                    java.util.List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                    if (! workAssignments.isEmpty() ) {
                        // Only this CHE's own carry-underway instructions are considered.
                        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                        // The list goes to filterWIListByMoveStage, and the emptiness check and
                        // get(0) below read that same list object.
                        List<WorkInstruction> workInstructions = workInstructionHandler.getRelatedActiveWorkInstructions(workAssignments);
                        workInstructionHandler.filterWIListByMoveStage(workInstructions, WorkExecutionMoveStage.CARRY_UNDERWAY);

                        if ( ! workInstructions.isEmpty()){
                            // Look up the chassis related to the container being carried
                            Container chassis = containerHandler.getRelatedChassis(workInstructions.get(0).getContainer(),inContext);
                            if (chassis != null) {
                                ContainerNaturalKey chassisNaturalKey = chassis.getNaturalKey();
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info(String.format("chassisId >%s< is set to ecState of the che >%s<",chassisNaturalKey.toString(),che.toLogString()));
                                }
                                // The chassis natural key is stored in string form, and the
                                // trailer enum is switched to HAS_SPECIFIC_TRAILER on the same EC
                                // state object.
                                ecState.setAttachedChassisId(chassisNaturalKey.toString());
                                ecState.setHasTrailerEnum(HasTrailer.HAS_SPECIFIC_TRAILER);
                            }
                        }
                    }
                    // Update and Persist the ECState
                    ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                    // Runs for every TT CHE without a chassis id, even when there are no work
                    // assignments or no chassis was found. In that case the EC state is persisted
                    // unchanged.
                    cheECStateMapper.update(ecState);
                }
            }
        };

        ActionResult<Void> actionResult = action.execute();
        // The failure is only logged at debug level. With debug logging off it leaves no trace,
        // and the chassis id simply stays unset.
        if (actionResult.hasException()){
            if (LOGGER.isDebugEnabled()){
                LOGGER.debug(String.format("Error while updating the chassis Id...."));
            }
        }
    }

    private static final Logger LOGGER = Logger.getLogger(BecomeAvailableAndSetTrailerStatusStateTransitionEvent.class);
}
