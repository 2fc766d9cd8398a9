/*
 * Completes a container lift for a dispatched CHE. doPerform receives the lifted work-instruction
 * keys, the reported and planned payloads, and their difference. If the swappable-payload
 * condition accepts, it re-plans the work assignment around the reported instructions; otherwise,
 * if the reduced-payload condition accepts, it detaches the remaining payload. It then reads the
 * CHE kind in a read action. For a PDS message on an RMG or RTG that reports one container of a
 * twin, it undispatches the other instruction. It finishes with handleLift, the job step
 * transition and the lifted user message, in that order.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.IsReducedPayloadCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsSelectOneWIFromTwinWICondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsSwappablePayloadCondition;

import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DispatchLiftedTransitionEvent extends BaseLiftContainerTransitionEvent {

	@Override
	void doPerform(@NotNull StateId inTo, @NotNull StateId inFrom, 
                   @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                   @NotNull XmlRdtPayloadView inReported, @NotNull WorkAssignmentPayloadView inPlanned,
                   @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                   @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext) 
        throws XmlRdtStateTransitionException {
	    XmlRdtMessageWrapper xmlRdtMessage =	(XmlRdtMessageWrapper)
	                                               inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (xmlRdtMessage == null) {
            throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
        }
        
        // A blank form id is treated as a PDS message. This flag gates the twin-undispatch branch
        // below.
        String formId = xmlRdtMessage.getFormId();
        boolean isPdsMessage = StringUtils.isBlank(formId);
        
        if(!isPdsMessage && LOGGER.isDebugEnabled()){
            LOGGER.debug(String.format("No PDS message found %s ", isPdsMessage));
        }
        // The swap check takes priority; the reduced-payload detach is tried only when the payload
        // is not swappable, so at most one of the two runs.
        if (isSwappable(inTo, inFrom, inLiftedWIKeys, inReported, inPlanned, 
                        inLiftedVsPlannedDiff, inStateContext, inContext)) {
            swapWorkAssignments(inReported, inPlanned, inContext);
        } else if (IS_REDUCED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, 
                                                         inLiftedVsPlannedDiff, inStateContext, 
                                                         inContext,inFrom, inTo)) {
            detachRemainingPayload(inReported, inPlanned, inContext, LOGGER);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("doPerform: inTo = " + inTo);
            }
        }
    
        // Built before the swap or detach result is re-read, so the log text names the work
        // assignment as originally planned.
        String message = String.format("Lifting %s for CHE %s", inPlanned.getWorkAssignment(), inReported.getCheName());
        final CheNaturalKey cheName = inReported.getCheName();
        // The planned payload is rebuilt from the CHE name only after the swap or detach step has
        // run. The later lift and undispatch steps use this object, not inPlanned.
        WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheName, inContext);
        
        //get che kind for the given Che name.
        AbstractAction<CheKind> readAction = new AbstractReadAction<CheKind>(inContext) {
            @Override
            protected void run(ActionResult<CheKind> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(cheName);
                // The CHE kind is returned through the action result and read back after the
                // exception check below.
                inResult.setResultValue(che.getCheKindEnum());
            } 
        };
        ActionResult<CheKind> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        
        CheKind cheKind = actionResult.getResultValue();
        
        //In case twins are dispatched to the RMG/RTG and a PDS lift message reports only one of them,
        //the other WorkInstruction of the twin is undispatched.
        List<ContainerNaturalKey> containerIds = getContainerIds(inReported);
        // All four conditions must hold. For example, a PDS lift on an RTG that names exactly one
        // container of a dispatched twin enters; the same message on a CHE kind outside
        // TWIN_JOBLIST_CHE_KINDS, or one naming two containers, does not.
        if (isPdsMessage && TWIN_JOBLIST_CHE_KINDS.contains(cheKind) && IS_SLECTED_ONE_WI_FROM_TWIN_WIS_CONDITION.isSelectedSingleWiFromTwin(inContext, cheName, containerIds)
            && !containerIds.isEmpty() && containerIds.size()==1) {
            
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("For pds lift message, incase twins are dipatched, pds lift msg send to lift any one of the twins for che");
            }
            List<WorkInstruction> workInstructions = REMOVE_ONE_WI_FROM_TWIN_W_IS_TRANSITION_EVENT.getDetwinWorkInstructionsForPds(inContext, cheName, containerIds);
            // The detwin list must hold at least two entries with a non-null second one. The
            // instruction at index 1 is treated as the twin partner to undispatch, while index 0
            // stays on the lift.
            if(workInstructions != null && !workInstructions.isEmpty() && workInstructions.size() > 1 &&  workInstructions.get(1)!= null){
                try {
                    //Undispatch the WI and leave it in the move stage.
                    EcOperations ecOperations = new EcOperations(inContext);
                    // The partner instruction leaves the new planned work assignment but stays in
                    // its move stage.
                    ecOperations.undispatchWorkInstructionLeaveMoveStage(newPlannedPayload.getWorkAssignment(), workInstructions.get(1));
                } catch (Ecn4Exception e) {
                    // An Ecn4Exception from the undispatch is passed to the shared handler with
                    // the CANNOT_LIFT_CONTAINER error code.
                    AbstractStateTransitionEvent.handleExecutionException(e,
                                                                          "Error handling liftContainer message", 
                                                                          XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, LOGGER);
                    
                }
            }
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(message);
        }
        // handleLift, the job step transition and the user message run in this order, all driven
        // by the rebuilt planned payload.
        handleLift(cheName, inReported, newPlannedPayload, inContext, LOGGER); 
        markJobStepStateTransition(cheName,inContext);
        setLiftedUserMessage(cheName, inStateContext, inContext, newPlannedPayload);
	}
	
    protected boolean isSwappable(@NotNull StateId inTo, @NotNull StateId inFrom, 
                                  @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys, 
                                  @NotNull XmlRdtPayloadView inReported, @NotNull WorkAssignmentPayloadView inPlanned, 
                                  @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                                  @NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext) {
        return IS_SWAPPABLE_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff, 
                                                       inStateContext, inContext,inFrom, inTo);
    }
    
    /**
     * Passes the reported instructions to handleUnplannedWorkInstructions against the planned
     * assignment. It logs whether the resulting assignment differs by key from the original, with
     * "not" inserted when they are key-equal.
     */
    protected void swapWorkAssignments(@NotNull XmlRdtPayloadView inReported, 
                                       @NotNull WorkAssignmentPayloadView inPlanned, @NotNull IEcn4Context inContext) {
        WorkAssignment original = inPlanned.getWorkAssignment();
        WorkAssignment resultWorkAssignment = handleUnplannedWorkInstructions(inPlanned.getWorkAssignment(), 
                                                                              inReported.asWIs().values(), inContext);
        String message = String.format("Work assignment is %s swapped, %s with new %s for CHE %s, proceed with lift", 
                                       (resultWorkAssignment.equalsByKey(original) ? "not" : ""), inPlanned.getWorkAssignment(), resultWorkAssignment, 
                                       inReported.getCheName());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("doPerform: message = " + message);
        }
    }

	/**
	 * Supplies this class's logger to the shared lift base class.
	 */
	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

    private static final IsReducedPayloadCondition IS_REDUCED_PAYLOAD_CONDITION = new IsReducedPayloadCondition();
	private static final IsSwappablePayloadCondition IS_SWAPPABLE_PAYLOAD_CONDITION = new IsSwappablePayloadCondition();
	private static final IsSelectOneWIFromTwinWICondition IS_SLECTED_ONE_WI_FROM_TWIN_WIS_CONDITION = new IsSelectOneWIFromTwinWICondition();
	private static final RemoveOneWIFromTwinWIsTransitionEvent REMOVE_ONE_WI_FROM_TWIN_W_IS_TRANSITION_EVENT = new RemoveOneWIFromTwinWIsTransitionEvent();
	/**
	 * Only RMG and RTG CHE kinds take part in the twin-undispatch branch of doPerform.
	 */
	private static final EnumSet<CheKind> TWIN_JOBLIST_CHE_KINDS = EnumSet.of(CheKind.RMG, CheKind.RTG);
	private static final Logger LOGGER = Logger.getLogger(DispatchLiftedTransitionEvent.class);
}
