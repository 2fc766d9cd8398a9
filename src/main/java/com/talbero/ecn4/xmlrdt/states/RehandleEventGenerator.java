package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class RehandleEventGenerator extends AbstractEcEventGenerator {
	
	@NotNull
	private IEcn4Context _context;

	/**
	 * Create an EcEvent and push it onto the basket to be persisted later.
	 *
	 * @param inEcEventGeneratorParameter String parameter that is defined on the state transition
	 * @param inChe {@link Che} to which the container is managed (used in creating an EcEvent for the instance of the state machine managing the rehandled container)
	 * @param inRehandle {@link Container} that has been rehandled
	 * @param inContext {@link IStateContext} manager of the current state machine
	 */
	public void createRehandleEcEvent(@NotNull final String inEcEventGeneratorParameter,
									  @NotNull Che inChe,
	                                  @NotNull Container inRehandle, @NotNull IStateContext inContext){
		IEcn4Context ecn4Context = (IEcn4Context) inContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);

		assert ecn4Context != null;
		// Stored in a field so setUniqueEcEventData, which is called later through createEcEvent,
		// can open its read action. That later call uses whichever context was stored last.
		_context = ecn4Context;

		List<StateTransition> stateTransitionHistory = inContext.getStateTransitionHistory();
		int historySize = stateTransitionHistory.size();
		// The last transition is read before the required check, so an empty history fails here,
		// or on get when assertions are disabled, even if no event would be created.
		assert(historySize > 0) : "State Transition History has to be greater than 0";
		StateTransition lastStateTransition = stateTransitionHistory.get(historySize -1);

		if(!isEcEventRequired(inEcEventGeneratorParameter, inContext)){
			if(LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format(
						"EcEvent is not required for transition from [%s] to [%s] parameter %s",
						lastStateTransition.getFrom(), lastStateTransition.getTo(), inEcEventGeneratorParameter));
			}
			return;
		}
		
		String contextLoginName = (String) inContext.getAttribute(StateAttributeKey.USER_NAME);
		// A null or empty user name on the state context falls back to the login name on the CHE's
		// EC state.
		String loginName = StringUtils.isEmpty(contextLoginName) ? inChe.getECState().getLoginName() : contextLoginName;

		createEcEvent(inEcEventGeneratorParameter, inChe, Arrays.asList((IUnit)inRehandle), loginName, ecn4Context);

	}

	/**
	 * Complete the implementation required for an EcEvent object.
	 *
	 * @param inEcEventGeneratorArg {@link String} ATRH or MNRH
	 * @param inEcEvent {@link EcEvent}
	 * @param inMoveKind {@link WorkInstructionMoveKind}
	 */
	@Override
	public void setUniqueEcEventData(@NotNull final String inEcEventGeneratorArg, @NotNull final EcEvent inEcEvent, @NotNull WorkInstructionMoveKind inMoveKind,
									 Che inChe, boolean inIsTwinMove) {
		//{@link WorkInstructionMoveKind} for the parameter that was set on the {@link StateTransition}
		WorkInstructionMoveKind workInstructionMoveKind;
		// ATRH maps to SHFT and MNRH maps to YARD. Any other argument is logged and returns before
		// anything is set on the event.
		if("ATRH".equals(inEcEventGeneratorArg)){
			workInstructionMoveKind = WorkInstructionMoveKind.SHFT;
		}else if("MNRH".equals(inEcEventGeneratorArg)){
			workInstructionMoveKind = WorkInstructionMoveKind.YARD;
		}else{
			LOGGER.error(String.format("Invalid Event Argument %s", inEcEventGeneratorArg));
			return;
		}
		//set the correct move kind
		inEcEvent.setMoveKind(workInstructionMoveKind.toString());

		//Set type, subtype and description from the event argument
		setTypeSubTypeAndDescriptionByString(inEcEvent, inEcEventGeneratorArg);

		//set the pow and queue
		if(inChe == null){
			return;
		}

		// The lookup runs inside a read action. The queue and POW are replicated inside it so they
		// can be used after the action ends.
		AbstractAction<DoubleValue<WorkQueue, PointOfWork>> action = new AbstractReadAction<DoubleValue<WorkQueue, PointOfWork>>(_context) {
			@Override
			protected void run(ActionResult<DoubleValue<WorkQueue, PointOfWork>> inResult) {
				WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(RehandleEventGenerator.this._context);

				// A null at any step of assignment to first WI to queue to POW leaves the later
				// values null, and the matching event fields are not set.
				WorkInstruction workInstruction = (workAssignment != null) ? workAssignment.getFirstWorkInstruction(RehandleEventGenerator.this._context) : null;
				WorkQueue workQueue = workInstruction != null ? workInstruction.getQueue() : null;
				PointOfWork pointOfWork = (workQueue != null) ? workQueue.getCurrentPointOfWork(RehandleEventGenerator.this._context) : null;
				
				inResult.setResultValue(new DoubleValue<WorkQueue, PointOfWork>(DomainObjectHandler.replicate(workQueue, 0), DomainObjectHandler.replicate(pointOfWork, 0)));
			}
		};
		ActionResult<DoubleValue<WorkQueue, PointOfWork>> actionResult = action.execute();
		// Any exception raised inside the read action is rethrown here, before the event is
		// changed.
		actionResult.throwExceptionIfExists();
		DoubleValue<WorkQueue, PointOfWork> resultValue = actionResult.getResultValue();
		WorkQueue workQueue = resultValue != null ? resultValue.getFirst() : null;
		PointOfWork pointOfWork = resultValue != null ? resultValue.getSecond() : null;


		if(workQueue != null) {
			inEcEvent.setWorkQueue(workQueue.getName());
		}
		if(pointOfWork != null){
			inEcEvent.setPowName(pointOfWork.getName());
		}

	}

	private static final Logger LOGGER = Logger.getLogger(RehandleEventGenerator.class);

}
