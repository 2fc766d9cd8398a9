/*
 * Handles a Lift command for a CHE in the XML RDT state machine by matching the reported payload
 * against the planned work assignment and then carrying out the lift. doPerform first moves a
 * Rehandling CHE to Working in its own write action. It then takes one branch: with no planned WA
 * it undoes existing WAs on the reported WIs and creates a new one; a swappable payload goes
 * through handleUnplannedWorkInstructions; a reduced payload has its remainder detached.
 * Afterwards it handles any direct vessel load swap, reloads the planned payload by CHE name,
 * passes it to handleLift, and then marks the job step, clears accept-container attributes and
 * refreshes dynamic VMT messages.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.MapDifference;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.impl.DynamicVMTMessageHandler;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.IsReducedPayloadCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IsSwappablePayloadCondition;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Represents a transition event that is triggered while a Lift command is
 * received.
 * </p>
 *
 */
public final class LiftTransitionEvent extends BaseLiftContainerTransitionEvent {

    /**
     * The WA may be created or swapped along the way, so the steps after the branches work from a
     * payload reloaded by CHE name, not from inPlanned. Failures in the write actions reach the
     * caller as XmlRdtStateTransitionException.
     */
    @Override
    void doPerform(@NotNull StateId inTo,
                   @NotNull StateId inFrom,
                   @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys,
                   @NotNull XmlRdtPayloadView inReported,
                   @NotNull WorkAssignmentPayloadView inPlanned,
                   @NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDiff,
                   @NotNull IStateContext inStateContext,
                   @NotNull IEcn4Context inContext)
            throws XmlRdtStateTransitionException {

        final EcOperations ecOperations = new EcOperations(inContext);
		final CheHandler cheHandler = new CheHandler(inContext);

        // This status change runs in its own write action and is executed and checked before any
        // of the WA branches below.
        AbstractAction<Void> setCheWorkingAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                Che liftChe = cheHandler.getCheByNaturalKey(inReported.getCheName());
                // The assert is checked only when assertions are enabled; otherwise a CHE that is
                // not found fails on the next line with a NullPointerException.
                assert liftChe != null;

                // set the CHE status to 'Working' if it is 'Rehandling'
                CheECState cheECState = liftChe.getCheECState();
                CheStatus cheStatus = cheECState.getCheStatusEnum();
                // A null status, and every status other than REHANDLING, is left as it is, so a
                // CHE that is already WORKING is not written again.
                if (cheStatus != null && cheStatus.equals(CheStatus.REHANDLING)) {
                    cheECState.setCheStatusEnum(CheStatus.WORKING);
                    ICheECStateMapper cheECStateMapper = inContext.getCheECStateMapper();
                    cheECStateMapper.update(cheECState);
                }

            }
        };

        ActionResult<Void> cheWorkingActionResult = setCheWorkingAction.execute();
        // Any exception stored by the status action is rethrown here, so the lift stops before any
        // WA is created or changed.
        cheWorkingActionResult.throwExceptionIfExists();

        WorkAssignment workAssignment = inPlanned.getWorkAssignment();
        // If there is no WA assigned to this che, create a WA and lift.
        if (workAssignment == null) {
        							
			// Errors inside this write action are stored on inResult rather than thrown, and they
			// are examined after execute returns.
			AbstractAction<Void> newWorkAssignmentAction = new AbstractWriteAction<Void>(inContext) {

				@Override
				protected void run(ActionResult<Void> inResult) {
					
					Che liftChe = cheHandler.getCheByNaturalKey(inReported.getCheName());
					assert liftChe != null;
					
					// Undo any existing WA of this CHE's kind on the reported WIs before creating the new one.
					Collection<WorkInstruction> reportedWorkInstructions = inReported.asWIs().values();

					try {
						boolean createNewWorkAssignment = true;
						if (!reportedWorkInstructions.isEmpty()) {
				            for (WorkInstruction workInstruction : reportedWorkInstructions) {
				                WorkExecution workExecution = workInstruction.getWorkExecution();
				                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
				                // The loop stops at the first WI whose move stage is carry
				                // underway or later; a WI with a null stage counts as not yet
				                // underway, so its WA is still undone.
				                if (workExecutionMoveStage != null && WorkExecutionMoveStage.CARRY_UNDERWAY.isBeforeOrEqual(workExecutionMoveStage)) {
				                	// Cannot create a new WA once the WI has reached carry underway.
				                	createNewWorkAssignment = false;
				                	String message = String.format("%s is %s", workInstruction.getContainer().getEquipmentId(), workExecutionMoveStage.getXmlRdtString());
				                	// The error is stored rather than thrown, and the break leaves
				                	// the WIs after this one untouched; WAs of earlier WIs in the
				                	// loop have already been undone by this point.
				                	inResult.setException(new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, null, message)));
									break;
				                }
								WorkAssignment existingWorkAssignment = workExecution.getWorkAssignmentByCheKind(liftChe);
	                            if (existingWorkAssignment != null) {                                
	                                ecOperations.undoWorkAssignment(existingWorkAssignment, false);
	                            }							
				            }
			            }
			            
						if (createNewWorkAssignment) {
							SwapOperations swapOperations = new SwapOperations(inContext);
							WorkAssignment newWorkAssignment = ecOperations.createNewWorkAssignment(liftChe, false, inReported.asWIKeys().values());										
							// No WA was planned, so the reset gets a null previous WA and the
							// no-planned-WA flag; the new WA is built from the keys of all
							// reported WIs.
							swapOperations.resetWorkAssignmentDetails(null, newWorkAssignment, SwapOperations.SWAP_TO_NEW_WA, SwapOperations.NO_PLANNED_WORK_ASSIGNMENT);
						}
					} catch (Ecn4Exception e) {
						// An Ecn4Exception is stored here and is turned into CANNOT_LIFT_CONTAINER
						// after execute returns.
						inResult.setException(e);
					}		
				}
			};

			ActionResult<Void> actionResult = newWorkAssignmentAction.execute();
			if (actionResult.hasException()) {
				// An XmlRdtStateTransitionException, such as the carry underway error set in the
				// loop, is rethrown unchanged below; any other failure is logged and wrapped as
				// CANNOT_LIFT_CONTAINER with the cause attached.
				if (!XmlRdtStateTransitionException.class.isInstance(actionResult.getException())) {
					final String message = "Could not create Work Assignment";
					final Throwable actionException = actionResult.getException();
					LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
					throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, actionException, message));
				}
				actionResult.throwExceptionIfExists();
			}

        } else if (IS_SWAPPABLE_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff,
                inStateContext, inContext, inFrom, inTo)) {

            final WorkAssignment original = inPlanned.getWorkAssignment();

            Collection<WorkInstruction> workInstructionList = inReported.asWIs().values();

            if (!workInstructionList.isEmpty()) {

                final WorkAssignment resultWorkAssignment =
                        this.handleUnplannedWorkInstructions(inPlanned.getWorkAssignment(), inReported.asWIs().values(), inContext);

                // Example: if the returned WA has the same key as the original, the text reads
                // "Work assignment is not swapped"; otherwise the inserted word is empty.
                final String message = String.format("Work assignment is %s swapped, %s with new %s for CHE %s, proceed with lift",
                        resultWorkAssignment.equalsByKey(original) ? "not" : "", inPlanned.getWorkAssignment().toLogString(), resultWorkAssignment.toLogString(), inReported.getCheName());

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("doPerform: message = " + message);
                }

            }

        } else if (IS_REDUCED_PAYLOAD_CONDITION.doAccept(inLiftedWIKeys, inReported, inPlanned, inLiftedVsPlannedDiff,
                inStateContext, inContext, inFrom, inTo)) {

            // This branch is reached only when a WA is planned and the payload is reduced but not
            // swappable; if neither condition holds, no payload change is made.
            this.detachRemainingPayload(inReported, inPlanned, inContext, LOGGER);

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("doPerform: inTo = " + inTo);
            }

        }


        // This call runs after every branch, including the case where neither condition matched.
        this.handleDirectVesselLoadSwap(inReported.getCheName(), inContext);

        final CheNaturalKey cheName = inReported.getCheName();

        // Reload the planned payload, which may now hold a new or swapped WA.
        final WorkAssignmentPayloadView newPlannedPayload = new WorkAssignmentPayloadView(cheName, inContext);

        // If no WA is planned even after the reload, String.format prints the WA as null.
        final String message = String.format("Lifting %s for CHE %s", newPlannedPayload.getWorkAssignment(),
                inReported.getCheName());

        if (LOGGER.isInfoEnabled()) {

            LOGGER.info(message);

        }

        // The reloaded payload is passed instead of inPlanned, so the lift works against any WA
        // created or swapped above.
        this.handleLift(cheName, inReported, newPlannedPayload, inContext, LOGGER);


        // Extension hook to mark jobstep state transition
        this.markJobStepStateTransition(cheName, inContext);
        
        AcceptContainerOperations.clearAcceptContainerAttributes(cheName, inContext);

        // Update the dynamic VMT messages for the CHE
        Che che = this.getChe(inContext, cheName);
        // VMT messages are refreshed last, using the CHE as it is looked up after the lift.
        DynamicVMTMessageHandler msgHandler = new DynamicVMTMessageHandler(inContext);
        msgHandler.updateDynamicVMTMessages(che);
     }


    @Override
    protected Logger getLogger() {
        return LOGGER;
    }


    // //////////////
    // Constants //
    // //////////////

    private static final IsReducedPayloadCondition IS_REDUCED_PAYLOAD_CONDITION = new IsReducedPayloadCondition();

    /**
     * The conditions are checked only when a WA is planned, with swappable first, so a payload
     * that is both swappable and reduced is handled as a swap.
     */
    private static final IsSwappablePayloadCondition IS_SWAPPABLE_PAYLOAD_CONDITION =
            new IsSwappablePayloadCondition();

    private static final Logger LOGGER = Logger.getLogger(LiftTransitionEvent.class);
}
