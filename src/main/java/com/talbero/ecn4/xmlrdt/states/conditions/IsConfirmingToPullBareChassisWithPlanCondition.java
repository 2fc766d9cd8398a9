/*
 * Decides whether a state transition may fire for a message in which a terminal-tractor CHE
 * confirms pulling a chassis. It takes the context and message from the state context and resolves
 * the CHE, rejecting non-TT kinds with an exception. It then requires exactly one position, a
 * resolvable chassis-like container and no containers mounted on it. Only after that does it run a
 * read action that fetches the chassis's active work instruction and the tractor's job step state.
 * It accepts only when a work instruction exists and that state is IDLE.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Checks if the message is sent for a bare Chassis which has an active plan and the ITV pulling it is idle
 */
public class IsConfirmingToPullBareChassisWithPlanCondition extends AbstractStateTransitionCondition
{

	/**
	 * A missing context, message or CHE, or a non-TT CHE, ends in IllegalArgumentException; every
	 * other unmet requirement is logged and returns false, so callers see a plain rejection rather
	 * than an error.
	 */
	@Override
	public boolean accept(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid CONTEXT attribute");
		}
		final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid MESSAGE attribute");
		}
		XmlRdtChe xmlChe = message.getChe();
		if (xmlChe == null) {
			throw new IllegalArgumentException("inStateContext does not have a valid CHE attribute");
		}
		CheHandler cheHandler = new CheHandler(context);
		final Che itv  = cheHandler.getChe(xmlChe);
		// Only terminal tractors may pull here; any other kind is treated as a malformed request
		// rather than answered with false.
		if (!CheKind.isTT(itv.getCheKind())) {
			throw new IllegalArgumentException("Can't process pull transition with a non-TT CHE");
		}
		List<XmlRdtPosition> xmlRdtPositions = xmlChe.getPositions();
		// Exactly one position is required because the chassis ID fallback below reads position 0;
		// with two or more positions, each is logged and the transition is refused.
		if (xmlRdtPositions.isEmpty()) {
			LOGGER.warn("No positions found on the message ");
			return false;
		} else if (xmlRdtPositions.size() > 1) {
			for (XmlRdtPosition aPos : xmlRdtPositions) {
				LOGGER.warn(String.format("More than one CHE position found %s", aPos.toLogString()));
			}
			return false;
		}
		// A chassis ID on the message wins over the one on the position: with the message ID null
		// and the position ID set, the position's ID is used; if both are null or blank, the check
		// below returns false.
		String chassisID = message.getChassisID() != null ? message.getChassisID() : xmlRdtPositions.get(0).getChassisID();
		if (StringUtils.isBlank(chassisID)) {
			LOGGER.warn("No equipment id is supplied");
			return false;
		}
		final Container chassis = ChassisOperations.getContainerFromNaturalKey(ContainerNaturalKey.get(chassisID), context);
		// A container that exists but is not chassis-like is handled the same as an unknown ID.
		if ((chassis == null) || !chassis.isChassisLike()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Couldn't find Chassis from the supplied Chassis id %s", chassisID));
			}
			return false;
		}else {
			List<Container> mountedContainers = ChassisOperations.getContainersFromChassis(chassisID, context);
			// Any container mounted on the chassis means it is not bare, so a pull of a laden
			// chassis never passes this condition.
			if (!mountedContainers.isEmpty()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Chassis found from the supplied Chassis id %s is not bare chassis", chassisID));
				}
				return false;
			}else {
				// Got a bare chassis, read its active WI and whether the ITV is idle.
				AbstractAction<DoubleValue<WorkInstruction, Boolean>>readAction = new AbstractReadAction<DoubleValue<WorkInstruction, Boolean>>(context) {
					@Override
					protected void run(ActionResult<DoubleValue<WorkInstruction, Boolean>> inResult) {

						// Both the work instruction and the job step state are read inside the
						// read action, and the work instruction goes through replicate before it
						// is placed in the result that leaves the action.
						WorkInstruction workInstruction = chassis.getActiveWorkInstruction(context);
						JobStepStatus jobStepStatus = itv.getCheECState().getJobStepStateEnum();
						inResult.setResultValue(new DoubleValue<WorkInstruction, Boolean>(DomainObjectHandler.replicate(workInstruction, 0), JobStepStatus.IDLE.equals(jobStepStatus)));
					}
				};
				ActionResult<DoubleValue<WorkInstruction, Boolean>> result = readAction.execute();
				// Surfaces any exception the action recorded before the result value is read.
				result.throwExceptionIfExists();
				DoubleValue<WorkInstruction,Boolean> chassisWorkInstructionResult = result.getResultValue();
				if (chassisWorkInstructionResult == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("No plan information is found for the pulled chassis %s", chassisID));
					}
					return false;
				}
				WorkInstruction chassisWorkInstruction = chassisWorkInstructionResult.getFirst();
				Boolean isItvPullingFromIdle = chassisWorkInstructionResult.getSecond();
				// A chassis without an active work instruction fails here even when the tractor is
				// idle.
				if (chassisWorkInstruction == null || isItvPullingFromIdle == null){
					return false;
				}
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Found bare chassis %s with valid plan %s and is eligible to get dispatched and pulled by %s", 
																					chassis.toLogString(),
																					chassisWorkInstruction.toLogString(),
																					xmlChe.toLogString()));
				}
				// Once a plan is found, the answer rests only on the tractor being IDLE; a tractor
				// in any other job step state gets false even for a planned bare chassis.
				return isItvPullingFromIdle.booleanValue();
			}
		}
	}


	private static final Logger LOGGER = Logger.getLogger(IsConfirmingToPullBareChassisWithPlanCondition.class);
}
