/*
 * Handles a lift-container message from a handheld device as one step of a state-machine
 * transition. perform checks the request and the che, then merges the payload reported in the
 * message with the payload cached in the state context. It stores the merged keys and weights back
 * into that context and passes them, along with the planned payload and their difference, to the
 * subclass's doPerform. Subclasses then use the shared helpers to run the lift, detach planned
 * work instructions that were not lifted, swap work assignments, set the lifted user message and
 * complete discharge moves swapped into vessel-load work. Database work runs inside read or write
 * action objects, whose results carry either a value or a stored exception.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.BiMap;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.AbstractNaturalKey;
import com.talbero.ecn4.model.impl.AcceptContainerOperations;
import com.talbero.ecn4.model.impl.ChassisOperations;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentPayloadView;
import com.talbero.ecn4.model.impl.WorkAssignmentSwapState;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.IJposConfigTransition;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainer;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtContainerPosition;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtDoorDirection;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPayloadView;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.measure.quantity.Mass;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

public abstract class BaseLiftContainerTransitionEvent extends AbstractStateTransitionEvent {

	/**
	 * Maps an unordered pair of job-position sets (planned and lifted) to the transition that
	 * reconciles them. Because the key is a set, a pair is found whichever of the two sets is
	 * planned and which is lifted. If both sets are equal, ImmutableSet.of collapses them into a
	 * one-element set, which matches no entry.
	 */
	static final ImmutableMap<ImmutableSet<EnumSet<XmlRdtJposType>>, ? extends IJposConfigTransition> JPOS_CONFIG_TRANSITION_MAP;

	static {
		// Each entry pairs the single-position set with a multi-position set, with FWD alone or
		// with AFT alone, and all three map to a DetwinConfigTransition.
		final ImmutableMap.Builder<ImmutableSet<EnumSet<XmlRdtJposType>>, IJposConfigTransition> builder = new ImmutableMap.Builder<ImmutableSet<EnumSet<XmlRdtJposType>>, IJposConfigTransition>();
		builder.put(ImmutableSet.of(XmlRdtPayloadView.MULTI_JPOS_TYPES, XmlRdtPayloadView.SINGLE_JPOS_TYPES), new DetwinConfigTransition());
		builder.put(ImmutableSet.of(EnumSet.of(XmlRdtJposType.FWD), XmlRdtPayloadView.SINGLE_JPOS_TYPES), new DetwinConfigTransition());
		builder.put(ImmutableSet.of(EnumSet.of(XmlRdtJposType.AFT), XmlRdtPayloadView.SINGLE_JPOS_TYPES), new DetwinConfigTransition());
		JPOS_CONFIG_TRANSITION_MAP = builder.build();
	}

	/**
	 * The class's own logger, used by the static helpers and most instance methods; perform and
	 * the subclasses log through getLogger instead.
	 */
	private static final Logger LOGGER = Logger.getLogger(BaseLiftContainerTransitionEvent.class);


	@Override
	@SuppressWarnings("unchecked")
	public void perform(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull final IStateContext inStateContext) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
		// Preconditions: the state context must carry the CONTEXT and MESSAGE request attributes,
		// otherwise IllegalArgumentException is thrown before any database work is done.
		if (getLogger().isDebugEnabled()) {
			getLogger().debug(String.format("Checking if container needs to be confirmed before liftContainer transition action from [%s] to [%s]", inFrom, inTo));
		}

		final IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		XmlRdtMessageWrapper contextMessage = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (contextMessage == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		// A message with no form id switches off the che F1 delay check when the job-step interval
		// is validated below.
		final boolean ignoreCheF1Delay = contextMessage.getFormId() == null;

		final XmlRdtPayloadView reported = new XmlRdtPayloadView(contextMessage, context);
		final CheNaturalKey cheName = reported.getCheName();

		// Loads the che inside a read action; a missing che throws inside run, and a null result
		// value afterwards is reported as UNKNOWN_CHE.
		AbstractReadAction<Che> action = new AbstractReadAction<Che>(context) {
			@Override
			protected void run(ActionResult<Che> inResult) {
				final CheHandler cheHandler = new CheHandler(context);
				final Che resultChe = cheHandler.getCheByNaturalKey(cheName);
				if (resultChe == null) {
					throw new IllegalArgumentException("No che found with natural key >" + cheName + "<");
				}
				inResult.setResultValue(resultChe);
			}
		};

		ActionResult<Che> actionResult = action.execute();
		Che che = actionResult.getResultValue();
		if (che == null) {
			throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, cheName), true);
		}

		// The job-step interval check runs in its own read action, and handleInputException turns
		// any failure it records into a CANNOT_LIFT_CONTAINER error before the payload is touched.
		AbstractAction<Void> validateJobStepIntervalAction = new AbstractReadAction<Void>(context) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
				checkJobStepStateTransition(cheName, ignoreCheF1Delay, context);
			}
		};

		ActionResult<Void> validateJobStepIntervalActionResult = validateJobStepIntervalAction.execute();
		handleInputException(validateJobStepIntervalActionResult, "Error processing liftContainer request", XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, getLogger());

		// The planned payload is read from the che's current work assignment, before doPerform
		// changes anything.
		final WorkAssignmentPayloadView planned = new WorkAssignmentPayloadView(cheName, context);

		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Performing transition");
		}
		
		/*
		  * New Approach For calculating Payload can be obtained in below order:
		  * 1) From reported Payload
		  * 2) From StateContext ( which has initially planned Payload Values Cached)
		  */
		final BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> reportedKeys = reported.asWIKeys();
		final Map<XmlRdtJposType, IKeyHolder<WorkInstruction>> storedKeys = PayloadSummary.getPayloadWorkInstructionKeys(inStateContext);
		final Map<XmlRdtJposType, Amount<Mass>> storedWeights = PayloadSummary.getPayloadContainerWeight(inStateContext);
		
		final BiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> liftedWIKeys = HashBiMap.create();
		final Map<XmlRdtJposType, Amount<Mass>> liftedWeights = new HashMap<>();
		// Starts from the cached payload so that positions missing from this message keep their
		// earlier values; the reported entries then override it position by position.
		liftedWIKeys.putAll(storedKeys);
		liftedWeights.putAll(storedWeights);
		
		for(Map.Entry<XmlRdtJposType, IKeyHolder<WorkInstruction>> entry : reportedKeys.entrySet()) {
			final XmlRdtJposType jposType = entry.getKey();
			final IKeyHolder<WorkInstruction> value = entry.getValue();
			// forcePut also removes any other position already holding the same work-instruction
			// key, so a container reported at a new position moves rather than appearing twice.
			// Example: cached {FWD→k1, AFT→k2} merged with reported {AFT→k1} gives {AFT→k1}; FWD
			// is dropped and k2 is lost because AFT is overwritten.
			liftedWIKeys.forcePut(jposType, value);
		}
		
		for(Map.Entry<XmlRdtJposType, Amount<Mass>>  entry: reported.getPayloadWeightAttributes().entrySet()) {
			final XmlRdtJposType jposType = entry.getKey();
			final Amount<Mass> value = entry.getValue();
			// Weights are kept per position; equal weights at different positions are allowed.
			liftedWeights.put(jposType, value);
		}
		
		// Immutable copies are stored in the state context so that later reads of the cached
		// payload cannot change what this transition used.
		final ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> immutableLiftedWIKeys = ImmutableBiMap.copyOf(liftedWIKeys);
		final ImmutableMap<XmlRdtJposType, Amount<Mass>> immutableLiftedWeights = ImmutableMap.copyOf(liftedWeights);
		/*
		 * Store Calculated State for lifted Payload against stateContext
		 */
		PayloadSummary.setPayloadWorkInstructionKeys(immutableLiftedWIKeys, inStateContext);
		PayloadSummary.setPayloadContainerWeight(immutableLiftedWeights, inStateContext);
		
		// The difference compares lifted and planned keys by position and key; doPerform uses it
		// to tell matching, extra and missing positions apart.
		final MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> liftedVsPlannedDifference = Maps.difference(immutableLiftedWIKeys, planned.asWIKeys());

		// An IOException from doPerform is only logged, so perform returns normally in that case;
		// the other checked exceptions propagate to the caller.
		try {
			doPerform(inTo, inFrom, immutableLiftedWIKeys, reported, planned, liftedVsPlannedDifference, inStateContext, context);
		} catch (IOException ioErr) {
			LOGGER.error(String.format("IOException during base container lift: %s", ioErr.getMessage()));
		}
	}

	/**
	 * Runs the concrete lift handling with the merged lifted keys, the raw reported payload, the
	 * planned payload and their difference. The merged keys have already been written to
	 * inStateContext when this is called.
	 */
	abstract void doPerform(@NotNull StateId inTo, @NotNull StateId inFrom, @NotNull ImmutableBiMap<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedWIKeys, 
			@NotNull XmlRdtPayloadView inReported, @NotNull WorkAssignmentPayloadView inPlanned,
			@NotNull MapDifference<XmlRdtJposType, IKeyHolder<WorkInstruction>> inLiftedVsPlannedDifference,
			@NotNull IStateContext inStateContext, @NotNull IEcn4Context inContext)
			throws IOException, RejectedStateTransitionException, XmlRdtStateTransitionException;

	
	/**
	 * Looks up the transition for the planned and lifted job-position sets and runs it on the
	 * lifted work instructions and on the planned ones whose key holder is not among the lifted
	 * keys. An unlisted combination, including identical sets, raises INVALID_PAYLOAD_TRANSITON
	 * with the pair as detail.
	 */
	protected static void detachRemainingPayload(@NotNull XmlRdtPayloadView inLifted, @NotNull WorkAssignmentPayloadView inPlanned,
	        @NotNull IEcn4Context inContext, @NotNull Logger inLogger) throws  XmlRdtStateTransitionException {
	    final EnumSet<XmlRdtJposType> plannedJobPositions = EnumSet.copyOf(inPlanned.asWIKeys().keySet());
	    final EnumSet<XmlRdtJposType> liftedJobPositions = EnumSet.copyOf(inLifted.asWIKeys().keySet());

	    final ImmutableSet<EnumSet<XmlRdtJposType>> configsKey = ImmutableSet.of(plannedJobPositions, liftedJobPositions);
	    final IJposConfigTransition configTransition = JPOS_CONFIG_TRANSITION_MAP.get(configsKey);
	    if (configTransition == null) {
	        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.INVALID_PAYLOAD_TRANSITON, null, configsKey), true);
	    }

	    final Collection<WorkInstruction> liftedWorkInstructions = inLifted.asWIs().values();
	    final Set<IKeyHolder<WorkInstruction>> liftedWIKeys = inLifted.asWIKeys().values();
	    // Collections2.filter returns a live view, so the predicate is evaluated when
	    // configTransition iterates it, not here.
	    final Collection<WorkInstruction> unliftedWorkInstructions = Collections2.filter(inPlanned.asWIs().values(), new Predicate<WorkInstruction>() {
	        @Override
	        public boolean apply(@NotNull WorkInstruction inPlannedWI) {
	            return  !liftedWIKeys.contains(inPlannedWI.getKeyHolder());
	        }
	    });
	    configTransition.execute(liftedWorkInstructions, unliftedWorkInstructions, inPlanned, inContext, inLogger);
	}


	/**
	 * In one write action, asks SwapOperations whether lifting the new work instructions calls for
	 * a work-assignment swap. It returns a replicate of either the swapped assignment or the
	 * original one. An Ecn4Exception is stored in the action result and raised by
	 * throwExceptionIfExists after execute, so the caller receives it instead of a value.
	 */
	@NotNull
	protected static WorkAssignment handleUnplannedWorkInstructions(@NotNull final WorkAssignment inWorkAssignment, @NotNull final Collection<WorkInstruction> inNewWorkInstructions, 
			@NotNull final IEcn4Context inContext) {
		AbstractAction<WorkAssignment> writeAction = new AbstractWriteAction<WorkAssignment>(inContext) {
			@Override
			protected void run(ActionResult<WorkAssignment> inResult) {
				SwapOperations swpOperations = new SwapOperations(inContext);
				try {
					WorkAssignmentSwapState waState = swpOperations.checkForSwapOnLift(inWorkAssignment, inNewWorkInstructions);
					if(WorkAssignmentSwapState.isSwappable(waState)) 
					{
					   WorkAssignment  swapWorkAssignment =  swpOperations.swapWorkAssignmentOnLift(inWorkAssignment, inNewWorkInstructions, waState);
					   if(LOGGER.isInfoEnabled())
					   {
						   LOGGER.info(String.format("WorkAssigment Swapped on lift from %s to %s",inWorkAssignment.toLogString(), swapWorkAssignment.toLogString() ) );
					   }				   
					   inResult.setResultValue((WorkAssignment) swapWorkAssignment.replicate(0));
				   }
				   else
				   {
					   if(LOGGER.isInfoEnabled())
					   {
						   LOGGER.info(String.format("WorkAssigment not Swapped on lift fallback to original WA %s",inWorkAssignment.toLogString() ) );
					   }
					   inResult.setResultValue((WorkAssignment) inWorkAssignment.replicate(0));
				   }
				}
				catch(Ecn4Exception e){
					inResult.setException(e);
				}
			}
		};
		ActionResult<WorkAssignment> result = writeAction.execute();
		result.throwExceptionIfExists();
		WorkAssignment workAssignment = result.getResultValue();
		return workAssignment;
	}

	
	/**
	 * When PDS messages are off, only the accept-container attributes are cleared. Otherwise it
	 * builds a CONTAINER_LIFTED message listing the unit natural keys of the new planned payload,
	 * sets it on the che and stores it under CONTAINER_MESSAGE in the state context, then clears
	 * the attributes the same way.
	 */
	public void setLiftedUserMessage(CheNaturalKey inCheNaturalKey, final IStateContext inStateContext, IEcn4Context inContext, WorkAssignmentPayloadView inNewPlannedPayload) {
		if(!Ecn4Util.isPDSMessageEnabled(inContext)) {
			if(LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("Pds user message is disabled for lift"));
			}
			AcceptContainerOperations.clearAcceptContainerAttributes(inCheNaturalKey, inContext);
			return;
		}
		final Map<XmlRdtJposType, WorkInstruction> newPlannedPayloadMap = inNewPlannedPayload.asWIs();
		// Maps.transformValues is a lazy view; the function runs when its values are copied into
		// the list below, and a work instruction without a unit is logged and yields null.
		final Map<XmlRdtJposType, AbstractNaturalKey<? extends IDomainObject>> liftedContainerNaturalKeys = Maps.transformValues(newPlannedPayloadMap, new Function<WorkInstruction, AbstractNaturalKey<? extends IDomainObject>>() {
			@Nullable
			@Override
			public AbstractNaturalKey<? extends IDomainObject> apply(@NotNull WorkInstruction inWorkInstruction) {
				IUnit unit = inWorkInstruction.getUnit();
				if (unit == null) {
					LOGGER.error(String.format("Cache corruption %s has no unit associated with it", inWorkInstruction));
					return null;
				}
				return unit.getNaturalKey();
			}
		});
		
		final Joiner joiner = Joiner.on(", ");
		final List<AbstractNaturalKey<? extends IDomainObject>> naturalKeyCollection = new ArrayList<>(liftedContainerNaturalKeys.values());
		// The keys are joined in the reverse of the payload map's iteration order, separated by ",
		// ".
		Collections.reverse(naturalKeyCollection);
		final XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_LIFTED, null, joiner.join(naturalKeyCollection));
		XmlRdtHelper.setUserMessage(inCheNaturalKey, xmlRdtUserMessage, inContext);
		inStateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
		//Also clearing the pds PDS User Attributes.
		AcceptContainerOperations.clearAcceptContainerAttributes(inCheNaturalKey, inContext);
	}

	
	/**
	 * Carries out the lift in a fixed order: the EC lift for the planned work assignment,
	 * divorcing lifted containers from chassis, freeing the truck, updating container weights, and
	 * finally marking transfer points unoccupied and updating door orientation. Ecn4Exceptions
	 * from the first group go to handleExecutionException as CANNOT_LIFT_CONTAINER.
	 */
	@SuppressWarnings("unchecked")
	protected void handleLift(@NotNull CheNaturalKey inCheName, @NotNull XmlRdtPayloadView inReported, @NotNull WorkAssignmentPayloadView inPlanned,
							  @NotNull IEcn4Context inContext, @NotNull Logger inLogger) throws XmlRdtStateTransitionException {
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Lifting payload %s", Ecn4Util.concatenateLogStrings(inPlanned.asWIs().values())));
		}

		final EcOperations ecOperations = getEcOperations(inContext);

		// Resolved before the EC calls; getLocationSlot needs at least one planned work
		// instruction.
		final String locSlot = getLocationSlot(inPlanned, inReported);
		try {
			ecOperations.processLiftForCarryAction(inPlanned.getWorkAssignment(), locSlot, Collections.EMPTY_LIST);
			List<Container> containers = getContainers(inReported);
			List<IUnit> units = getUnits(inReported);
			ChassisOperations.divorceContainersIfNeeded(containers, null, inContext);
			ecOperations.freeTruckFromWorkInstruction(inPlanned.getWorkAssignment(), units);
		} catch (Ecn4Exception e) {
			handleExecutionException(e, "Error handling liftContainer message", XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, inLogger);
		}
		// Re-reads the planned payload after the lift operations so that the weights update sees
		// the che's assignment as it is now.
		Map<XmlRdtJposType, WorkInstruction> plannedMap = new WorkAssignmentPayloadView(inCheName, inContext).asWIs();
		// Update container weight.
		IStateContext stateContext = XmlRdtHelper.getStateContext(inCheName, inContext);
		updateContainerWeight(plannedMap, inReported, LOGGER, inContext);
		// When exactly one planned work instruction remains and weights are cached in the state
		// context, those cached weights are cleared.
		if (plannedMap.size() == 1 && !PayloadSummary.getPayloadContainerWeight(stateContext).isEmpty()) {
			PayloadSummary.clearPayloadContainerWeight(stateContext);
		}
		
		/**
		 *  Update TPOints 
		 */
		final XmlRdtMessageWrapper message = inReported.getMessage();
		final List<XmlRdtPosition> xmlRdtPositions = message.getChePositions();
		final List<XmlRdtContainer> xmlRdtContainers =  message.getContainers();
		final Map<XmlRdtJposType, WorkInstruction> payload = inReported.asWIs();
		final ImmutableBiMap<XmlRdtJposType, IUnit> unitsPayload = inReported.asUnits();
		
		// For each reported che position, the unit comes from the reported work instruction at
		// that job position, or else from the reported units; the transfer point update itself
		// ignores null and non-container units.
		for(XmlRdtPosition xmlRdtPosition : xmlRdtPositions) {
			final String positionName = xmlRdtPosition.getPositionName();
			final XmlRdtJposType jPosType = xmlRdtPosition.getJobPositionEnum();
			WorkInstruction workInstruction  = !payload.isEmpty()? payload.get(jPosType): null;
			
			IUnit unitReported = !unitsPayload.isEmpty()?  unitsPayload.get(jPosType): null;
			final IUnit unit = workInstruction != null? workInstruction.getUnit(): unitReported;
			updateTransferPointOnLift(unit,workInstruction, positionName, inContext);
			// Update the container's door orientation from the reported position
			if(unit != null && unit.isAContainer()) {
				final XmlRdtDoorDirection xmlRdtDoorDirection  = xmlRdtPosition.getDoorDirection();
				// A container position without a door direction keeps its current orientation, and
				// the loop moves on to the next position.
				if(xmlRdtDoorDirection == null) {
					continue;
				}
				final LocOrientation locOrientation = LocOrientation.fromString(xmlRdtDoorDirection.getXmlRdtString());
				ecOperations.updateContainerLocOrientation((Container) unit, locOrientation, inContext);	
			}
			
		}
		
		// Update transfer points from the reported containers
		for(XmlRdtContainer xmlRdtContainer : xmlRdtContainers)
		{
			// Containers reported without a recognised job position on the spreader are skipped
			// with a warning.
			final XmlRdtJposType jPosType = XmlRdtJposType.fromXmlRdtString(xmlRdtContainer.getJobPositionOnSpread());
			if(jPosType == null) {
				LOGGER.warn(String.format("Skipped TransferPoint update for %s as JPOS is missing!",xmlRdtContainer.getEquipmentId()));
				continue;
			}
			
			final XmlRdtContainerPosition xmlRdtContainerPosition = xmlRdtContainer.getPosition();
			final String xmlPositionName = xmlRdtContainerPosition !=null?xmlRdtContainerPosition.getPositionName():null;
			
			WorkInstruction workInstruction  = !payload.isEmpty()? payload.get(jPosType): null;

			IUnit unitReported = !unitsPayload.isEmpty()?  unitsPayload.get(jPosType): null;
			IUnit unit = workInstruction != null? workInstruction.getUnit(): unitReported;
			
			// The position name falls back to the container's current slot when the message gives
			// none; if neither exists, the container is skipped with a warning.
			final String unitCurrentPos = unit != null && unit.isAContainer() ? unit.getLocSlot(inContext):null;
			final String positionName = StringUtils.isNotBlank(xmlPositionName)?xmlPositionName:unitCurrentPos;

			if(positionName == null) {
				LOGGER.warn(String.format("Skipped TransferPoint update for %s as container POSITION information is missing!",xmlRdtContainer.getEquipmentId()));
				continue;
			}
			
			updateTransferPointOnLift(unit,workInstruction, positionName, inContext);
		}
	}

	
	/**
	 * Factory for the EC operations used by handleLift; a subclass can override it to supply
	 * another instance.
	 */
	@NotNull
	protected EcOperations getEcOperations(@NotNull final IEcn4Context inContext) {
		return new EcOperations(inContext);
	}

	/**
	 * Marks the named transfer point UnOccupied for the container and work instruction, inside a
	 * read action. Null or non-container units return without any change. Any exception, from the
	 * action or raised by throwExceptionIfExists, is passed to handleExecutionException as
	 * CANNOT_LIFT_CONTAINER.
	 */
	private void updateTransferPointOnLift(final @Nullable IUnit inUnit,final @Nullable WorkInstruction inWorkInstruction, final @NotNull String inPositionName, 
			IEcn4Context inContext) throws XmlRdtStateTransitionException {
		if (inUnit == null) {
			return;
		}
		if (!inUnit.isAContainer()) {
			return;
		}

		try {
			AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
				@Override
				protected void run(ActionResult<Void> inResult) throws Throwable {
					// update new WI on TPoint
					AscUtil.updateTransferPoint(inWorkInstruction, (Container) inUnit, inPositionName, AscTransferPointStatusEnum.UnOccupied, inContext);
				}
			};
			ActionResult<Void> actionResult = action.execute();
			actionResult.throwExceptionIfExists();
		} catch (Exception e) {
			handleExecutionException(e, "Error updating transfer point status", XmlRdtErrorCode.CANNOT_LIFT_CONTAINER, LOGGER);
		}
	}

	/**
	 * Keeps only the reported units that are containers, cast to Container, in the order of the
	 * reported unit map.
	 */
	private List<Container> getContainers(XmlRdtPayloadView inReported) {
		Collection<IUnit> units = inReported.asUnits().values();
		List<Container> containers = new ArrayList<>();

		for (IUnit unit : units) {
			if (unit.isAContainer()) {
				Container container = (Container)unit;
				containers.add(container);
			}
		}

		return containers;
	}

	@NotNull
	protected List<ContainerNaturalKey> getContainerIds(@NotNull final XmlRdtPayloadView inReported) {
		final List<Container> xmlRdtContainers = getContainers(inReported);
		if (xmlRdtContainers.isEmpty()) {
			return Collections.emptyList();
		} else {
			final List<ContainerNaturalKey> containerIds = new ArrayList<>();
			for (final Container xmlRdtContainer : xmlRdtContainers) {
				final ContainerNaturalKey containerId = ContainerNaturalKey.get(xmlRdtContainer.getEquipmentId());
				containerIds.add(containerId);
			}
			return containerIds;
		}
	}

	/**
	 * Copies every reported unit, containers and non-containers alike, into a new mutable list.
	 */
	private List<IUnit> getUnits(XmlRdtPayloadView inReported) {
		Collection<IUnit> units = inReported.asUnits().values();
		List<IUnit> unitsToReturn =new  ArrayList<>();

		for (IUnit unit : units) {
			unitsToReturn.add(unit);
		}

		return unitsToReturn;
	}


	/**
	 * Precondition: the planned payload holds at least one work instruction, since
	 * iterator().next() throws NoSuchElementException on an empty map. The result is null when the
	 * message's che has no positions or its first position name is null or empty, and a message
	 * without a che throws IllegalArgumentException.
	 */
	private String getLocationSlot(@NotNull WorkAssignmentPayloadView inPlanned, @NotNull XmlRdtPayloadView inXmlRdtPayloadView) throws IllegalArgumentException {
		// Take the from-slot of the first planned work instruction
		final String locSlot = inPlanned.asWIs().values().iterator().next().getFromLocSlot();
		if (locSlot != null && !locSlot.isEmpty()) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Lift message from %s", locSlot));
			}
			return locSlot;
		}
		// Otherwise fall back to the first position reported in the lift message
		XmlRdtMessageWrapper xmlRdtMessageWrapper = inXmlRdtPayloadView.getMessage();
		XmlRdtChe xmlRdtChe = xmlRdtMessageWrapper.getChe();
		if (xmlRdtChe == null) {

			throw new IllegalArgumentException(String.format("Lift message does not specify che %s", xmlRdtMessageWrapper.getMessage().toString()));
		}
		final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
		if (xmlRdtPositions.isEmpty()) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Lift message for unit has no reported position %s" , xmlRdtChe.toString()));
			}
			return null;
		}
		final String liftedPos = xmlRdtPositions.get(0).getPositionName();
		if (liftedPos != null && !liftedPos.isEmpty()) {
			if (LOGGER.isDebugEnabled()){
				LOGGER.debug(String.format("Lift from pos taken from lift message %s for %s", liftedPos, xmlRdtChe.toString()));
			}

			return liftedPos;
		}

		if (LOGGER.isDebugEnabled()){
			LOGGER.debug(String.format("Lift from pos taken from lift message was null for %s", xmlRdtChe.toString()));
		}
		return null;
	}


	/**
	 * Check if Load swap enable for a Transshipment Load  for direct load,
	 * Which was on Truck and now lifted, in that case Respond completing the issued Discharge WID,
	 * with a new Answer for which Load WID will be issued.
	 *
	 * @param inLiftCheNaturalKey
	 * @param inContext
	 */
	protected void handleDirectVesselLoadSwap(@NotNull final CheNaturalKey inLiftCheNaturalKey, @NotNull final IEcn4Context inContext) {
		// Reads the che and an immutable copy of its work instructions in one read action; an
		// unknown che is stored as an UNKNOWN_CHE exception and raised by throwExceptionIfExists.
		final CheHandler cheHandler = new CheHandler(inContext);
		AbstractReadAction<DoubleValue<Che, List<WorkInstruction>>> action = new AbstractReadAction<DoubleValue<Che, List<WorkInstruction>>>(inContext) {
			@Override
			protected void run(ActionResult<DoubleValue<Che, List<WorkInstruction>>> inResult) {
				Che che = cheHandler.getCheByNaturalKey(inLiftCheNaturalKey);
				if (che == null) {
					XmlRdtStateTransitionException unknownChe = new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inLiftCheNaturalKey), true);
					inResult.setException(unknownChe);
					return;
				}
				List<WorkInstruction> currentWIs = ImmutableList.copyOf(cheHandler.getCheWorkInstructions(che));
				inResult.setResultValue(new DoubleValue<>(che, currentWIs));
			}
		};

		final ActionResult<DoubleValue<Che, List<WorkInstruction>>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();


		final DoubleValue<Che, List<WorkInstruction>> doubleValueResult = actionResult.getResultValue();
		Che liftChe = doubleValueResult == null ? null : doubleValueResult.getFirst();
		if (liftChe == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("..Trying to validate if a transhipment direct vessel load, eligible for swap, Lift Che %s is invalid", inLiftCheNaturalKey.toString()));
			}
			return;
		}
		List<WorkInstruction> currentWIs = doubleValueResult.getSecond();
		if (currentWIs == null || currentWIs.isEmpty()) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("..Trying to validate if a transhipment direct vessel load, eligible for swap, No Work Instruction found for the Lift Che %s", liftChe.getNaturalKey().toString()));
			}
			return;
		}
		//Check if there is any discharge wi assigned to the lift che
		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final List<IKeyHolder<WorkInstruction>> loadWorkInstructionsTobeSwapped = new ArrayList<>();
		final List<WorkInstruction> dischargeWorkInstructionsTobeCompleted = new ArrayList<>();
		// Collects pairs of a discharge work instruction and the load work instruction found for
		// its container. Work instructions without a container are skipped. A work instruction
		// dispatched to a TBD unit stops the scan but keeps the pairs already found. Any container
		// that is not a direct vessel load, or one with no load work instruction, ends the method
		// with no swap at all.
		for (final WorkInstruction workInstruction : currentWIs) {
			//If a given lifted WI, for Discharge  corresponds to a valid Transshipment container,
			// check if same container is planned for load queue associated to a ship out
			//if so suspend, complete Discharge and get issued Load WID in questions

			if (workInstruction.getContainer() == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(".not a  valid transhipment Container is>null< for Direct vessel load eligible for load queue swap for the Lift Che >%s<",
							inLiftCheNaturalKey.toString()));
				}
				continue;
			}

			if (workInstruction.isDispatchedToTbdUnit()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("..WI is dispatched to TBD,Not a  valid transhipment Unit >%s<  for Direct vessel load eligible for load queue swap for the Lift Che >%s<",
							workInstruction.getContainer().toLogString(), inLiftCheNaturalKey.toString()));
				}
				break;
			}

			// The container is replicated before the handler call, so the lookup works on a copy
			// rather than on the work instruction's own container object.
			final Container container = (Container) workInstruction.getContainer().replicate(0);
			final DoubleValue<Boolean, WorkInstruction> resultValue = containerHandler.gatherDirectVesselLoadTranshipmentContainerInfo(container.getNaturalKey(), inContext);
			// A null result from the handler leaves this work instruction out without ending the
			// scan.
			if(resultValue != null){
				boolean isDirectVesselLoadContainer = resultValue.getFirst() == null ? Boolean.FALSE : resultValue.getFirst();
				if (!isDirectVesselLoadContainer) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("..Not a  valid transhipment Container >%s<  for Direct vessel load eligible for load queue swap for the Lift Che >%s<",
								container.toLogString(), inLiftCheNaturalKey.toString()));
					}
					return;
				}
				WorkInstruction loadWorkInstruction = resultValue.getSecond();
				//ReDouble check if found a valid work instruction
				if (loadWorkInstruction == null) {
					LOGGER.error(String.format("..A valid transhipment Container %s for Direct vessel load found not a valid inWorkInstruction >%s<",
								container.toLogString(), inLiftCheNaturalKey.toString()));
					return;
				}
				loadWorkInstructionsTobeSwapped.add(loadWorkInstruction.getKeyHolder());
				dischargeWorkInstructionsTobeCompleted.add(workInstruction);
			}
		}
		//There are eligible load work instruction lifted completed, and swapped with the eligible discharge work
		if (!loadWorkInstructionsTobeSwapped.isEmpty()) {
			// A failure while completing the swap is logged and not rethrown, so the lift carries
			// on.
			try {
				completeDischargeSwapLoadMove(liftChe, dischargeWorkInstructionsTobeCompleted, loadWorkInstructionsTobeSwapped, inContext);
			} catch (Ecn4Exception err) {
				LOGGER.error(String.format("Exception while completing, a valid transhipment Container(s) for Direct vessel load using Che  >%s< during direct vessel load: >%s<",
						inLiftCheNaturalKey.toString(), err.getMessage()));
			}
		}
	}
	
	/**
	 * In a single write action, completes each discharge work instruction's current work
	 * execution, writes it through the mapper and inventories its container to APRON as a DSCH
	 * move. It then creates a new work assignment on the che from the load work-instruction keys
	 * and resets it as a swap to a new assignment. A failure inside the action is raised by
	 * throwExceptionIfExists.
	 */
	public void completeDischargeSwapLoadMove(@NotNull final Che inLiftChe,@NotNull final List<WorkInstruction> inDischargeWorkInstructions,
			@NotNull final List<IKeyHolder<WorkInstruction>> inLoadWorkInstructionsKeyHolder,
			@NotNull final IEcn4Context inContext) throws Ecn4Exception   {
		final EcOperations ecOperations = new EcOperations(inContext);
		final SwapOperations swapOperations = new SwapOperations(inContext);
		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		
		AbstractAction<Void>  completeDischargeSwapLoadAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) throws Ecn4Exception  {
		       for(WorkInstruction inWorkInstruction : inDischargeWorkInstructions) {
		    	 // The current version is fetched so that the completed work execution is the
		    	 // latest stored one, not the one held by the caller's possibly older copy.
		    	 WorkInstruction currentVersion = workInstructionHandler.getCurrentVersion(inWorkInstruction);
		    	 final Container container = (Container) inWorkInstruction.getContainer().replicate(0);
		    	 IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
		    	 final WorkExecution dischargeWorkExecution = currentVersion.getWorkExecution();
		    	 dischargeWorkExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,true);
		    	 workExecutionMapper.update(dischargeWorkExecution);
		    	 ecOperations.inventoryContainer(inLiftChe, Arrays.asList(container), "APRON", null, null, WorkInstructionMoveKind.DSCH, true);
		    	 if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("...Completing the >%s< and Inventoried the Container >%s< to >%s< as Swapping to the Load WorkQueue is true..",
							  inWorkInstruction.toLogString(),container.toLogString(), "APRON"));
				   }
		       }
		       final WorkAssignment  newWorkAssignment = ecOperations.createNewWorkAssignment(inLiftChe, false, ImmutableSet.copyOf(inLoadWorkInstructionsKeyHolder));
		       swapOperations.resetWorkAssignmentDetails(null, newWorkAssignment, SwapOperations.SWAP_TO_NEW_WA, SwapOperations.NO_PLANNED_WORK_ASSIGNMENT);
			}
		};
		ActionResult<Void> result = completeDischargeSwapLoadAction.execute();
		result.throwExceptionIfExists();
}

	/**
	 * Obtain the logger of the concrete transition event.
	 * @return the logger
	 */
	protected abstract Logger getLogger();

}
