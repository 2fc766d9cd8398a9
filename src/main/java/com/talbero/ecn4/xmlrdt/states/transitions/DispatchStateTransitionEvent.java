/*
 * Handles a dispatch request from an XML RDT message as a state transition. perform reads the
 * context, message and any pre-event error from the state context. It then calls
 * getDispatchDetails, which looks up the che, containers, TBD units, work instructions and chassis
 * inside a read action and hands back replicated copies. handleDispatchDetails then picks one
 * path: work-instruction dispatch, TBD-unit dispatch, container dispatch, or a single container
 * paired with a single TBD unit. Lookup and dispatch failures surface as
 * XmlRdtStateTransitionException carrying an XmlRdtErrorCode, so details must be resolved before
 * any dispatch is tried.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.ecn4.xmlrdt.states.conditions.TbdUnitStateTransitionHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * State transition action run when an RDT message asks for work to be dispatched to a che; it
 * keeps no state of its own between calls.
 */
public final class DispatchStateTransitionEvent
		extends AbstractStateTransitionEvent {

	/**
	 * Result of the read action in getDispatchDetails: each field holds what replicate returned
	 * there, and the constructor stores the lists as given, without copying them again.
	 */
	private class DispatchDetails {

		private final @NotNull Che _che;
		private final @NotNull List<Container> _containers;
		private final @NotNull List<TbdUnit> _tbdUnits;
		private final @NotNull List<WorkInstruction> _workInstructions;
		/**
		 * Null when the message named no chassis, the chassis was not found, or it is not
		 * chassis-like; see getChassis.
		 */
		private final @Nullable Container _chassis;

		private DispatchDetails(@NotNull Che inChe,
		                        @NotNull List<Container> inContainers,
		                        @NotNull List<TbdUnit> inTbdUnits,
		                        @NotNull List<WorkInstruction> inWorkInstructions,
		                        @Nullable Container inChassis) {
			_che = inChe;
			_containers = inContainers;
			_tbdUnits = inTbdUnits;
			_workInstructions = inWorkInstructions;
			_chassis = inChassis;
		}

		@NotNull
		public Che getChe() { return _che; }

		@NotNull
		public List<Container> getContainers() { return _containers; }

		@NotNull
		public List<TbdUnit> getTbdUnits() { return _tbdUnits; }

		@NotNull
		public List<WorkInstruction> getWorkInstructions() { return _workInstructions; }

		@Nullable
		public Container getChassis() { return _chassis; }

	}

	/**
	 * Requires CONTEXT and MESSAGE request attributes, else IllegalArgumentException; a
	 * PRE_EVENT_ERROR attribute aborts the transition before any lookup or dispatch.
	 */
	@Override
	public void perform(@NotNull StateId inFrom,
	                    @NotNull StateId inTo,
	                    @NotNull IStateContext inStateContext)
			throws XmlRdtStateTransitionException {

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Performing dispatch transition action from [%s] to [%s]...",
			                           inFrom, inTo));
		}

		IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
		if (context == null) {
			throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
		}

		XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
		if (message == null) {
			throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
		}

		CheNaturalKey cheName = message.getCheName();
		// Checked only when assertions are enabled; a null name would otherwise reach the che
		// lookup.
		assert cheName != null;

		// The pre-event error is first set as the user message for this che and then thrown with
		// the flag true, the same flag handleDispatchContainerExecutionException passes as
		// inUserError.
		XmlRdtError xmlRdtPreEventError = (XmlRdtError) inStateContext.getRequestAttribute(StateRequestAttributeKey.PRE_EVENT_ERROR);
		if (xmlRdtPreEventError != null) {
			XmlRdtHelper.setUserMessage(cheName, xmlRdtPreEventError, context);
			throw new XmlRdtStateTransitionException(xmlRdtPreEventError, true);
		}

		String chassisName = message.getChassisID();
		// A chassis key is built only when the message carries a chassis ID; null means no chassis
		// was nominated.
		ContainerNaturalKey chassisNaturalKey = chassisName != null ? ContainerNaturalKey.get(chassisName) : null;
		List<ContainerNaturalKey> containerIDs = message.getContainerIds();
		List<TbdUnitNaturalKey> tbdUnitIDs = message.getTbdUnitIds();
		List<IKeyHolder<WorkInstruction>> workInstructionIDs = message.getWorkInstructionKeyHolders();

		DispatchDetails dispatchDetails = getDispatchDetails(
				message,
				cheName,
				containerIDs,
				tbdUnitIDs,
				workInstructionIDs,
				chassisNaturalKey,
				context);
		Che che = dispatchDetails.getChe();
		// Kept as a Boolean, possibly null, and passed unchanged to Dispatcher on the
		// work-instruction paths; the container path passes FALSE instead.
		Boolean isManuallyDispatched = message.isManuallyDispatched();
		handleDispatchDetails(dispatchDetails, containerIDs, isManuallyDispatched, context, inStateContext);
		XmlRdtMessageType messageTypeEnum = message.getMessage().getMessageTypeEnum();
		// TYPE_2631 messages skip markJobStepStateTransition, so no last-transition time is
		// recorded for them; only a debug line is written.
		if (!XmlRdtMessageType.TYPE_2631.equals(messageTypeEnum)) {
			markJobStepStateTransition(che.getNaturalKey(), context);
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("The last transition time is not set for %s ", inFrom));
			}
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...performed dispatch transition action from [%s] to [%s]",
			                           inFrom, inTo));
		}

	}

	/**
	 * Chooses the dispatch path by checking in this order: any work instructions; else no
	 * containers but some TBD units; else no containers at all (error); else no TBD units
	 * (container dispatch); else more than one container (error); else exactly one TBD unit
	 * (paired dispatch); else only a warning. Example: one container and two TBD units reach the
	 * last branch and nothing is dispatched.
	 */
	private void handleDispatchDetails(@NotNull DispatchDetails inDispatchDetails,
	                                   @NotNull List<ContainerNaturalKey> inContainerIDs,
	                                   final Boolean inManuallyDispatched,
	                                   @NotNull IEcn4Context inContext,
	                                   @NotNull IStateContext inStateContext)
			throws XmlRdtStateTransitionException {

		Che che = inDispatchDetails.getChe();

		List<Container> containers = inDispatchDetails.getContainers();
		List<TbdUnit> tbdUnits = inDispatchDetails.getTbdUnits();
		List<WorkInstruction> workInstructions = inDispatchDetails.getWorkInstructions();

		// TBD unit keys go into the state context before the branch is chosen, so they are stored
		// even when a later branch throws.
		if (!tbdUnits.isEmpty()) {
			List<TbdUnitNaturalKey> tbdKeys = new ArrayList<TbdUnitNaturalKey>();
			for(TbdUnit tbdUnit : tbdUnits) {
				tbdKeys.add(tbdUnit.getNaturalKey());
			}
			inStateContext.setAttribute(StateAttributeKey.TBD_UNIT_KEYS, tbdKeys);
		}

		if (!workInstructions.isEmpty()) {

			// Lists.transform returns a lazy view, so getKeyHolder runs each time an element is
			// read downstream; null instructions map to null keys.
			List<IKeyHolder<WorkInstruction>> workInstructionKeys = Lists.transform(
					workInstructions,
					new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
						@Override
						public @Nullable IKeyHolder<WorkInstruction> apply(
								@Nullable WorkInstruction inWorkInstruction) {
							if (inWorkInstruction == null) {
								return null;
							}
							return inWorkInstruction.getKeyHolder();
						}
					});

			// The nominated chassis is only forwarded on this path; the TBD-unit path below always
			// passes null.
			Container chassis = inDispatchDetails.getChassis();
			ContainerNaturalKey chassisNaturalKey = chassis != null ? chassis.getNaturalKey() : null;

			handleWorkInstructionDispatch(che, workInstructionKeys, chassisNaturalKey, inManuallyDispatched, inContext);

			return;

		}
		else if (containers.isEmpty() && !tbdUnits.isEmpty()) {
			// The next work instruction of each TBD unit is looked up afresh; a null list is
			// reported as CANNOT_DISPATCH_TBDUNIT, while an empty list passes and is dispatched
			// with no keys.
			List<WorkInstruction> tbdUnitWI = getWorkInstructionsForTbdUnits(tbdUnits, inContext);
			if(tbdUnitWI == null) {
				throw new XmlRdtStateTransitionException(
						XmlRdtError.create(
								XmlRdtErrorCode.CANNOT_DISPATCH_TBDUNIT,
								null,
								tbdUnits.toString()));
			}

			// A TBD unit already considered by a different che, compared by natural key, blocks
			// the whole request; the first such unit throws with the user flag set.
			for(TbdUnit tbdUnit: tbdUnits) {
				Che consideredByChe = tbdUnit.getConsideredByChe();
				if (consideredByChe != null && !consideredByChe.getNaturalKey().equals(che.getNaturalKey())) {
					throw new XmlRdtStateTransitionException(
							XmlRdtError.create(
									XmlRdtErrorCode.TBD_UNIT_ALREADY_CONSIDERED,
									null,
									tbdUnit.getNaturalKey(),
									consideredByChe.getNaturalKey()), true);
				}
			}

			List<IKeyHolder<WorkInstruction>> workInstructionKeys = Lists.transform(
					tbdUnitWI,
					new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
						@Override
						public @Nullable IKeyHolder<WorkInstruction> apply(
								@Nullable WorkInstruction inWorkInstruction) {
							if (inWorkInstruction == null) {
								return null;
							}
							return inWorkInstruction.getKeyHolder();
						}
					});

			handleWorkInstructionDispatch(che, workInstructionKeys, null, inManuallyDispatched, inContext);
			return;
		} else if (containers.isEmpty()) {
			throw new XmlRdtStateTransitionException(
					XmlRdtError.create(
							XmlRdtErrorCode.UNKNOWN_CONTAINER,
							null,
							inContainerIDs));
		} else if (tbdUnits.isEmpty()) {
			// Containers with no TBD units: dispatch goes through handleContainerDispatch, which
			// may still dispatch by work instruction on a job list che.
			handleContainerDispatch(che, containers, inContext);
			return;

		} else if (containers.size() != 1) {
			throw new XmlRdtStateTransitionException(
					XmlRdtError.create(
							XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER,
							null,
							inContainerIDs));
		} else if (tbdUnits.size() == 1) {
			// One container with one TBD unit: the pairing is delegated to
			// TbdUnitStateTransitionHelper using this che's natural key.
			Container singleContainer = containers.get(0);
			TbdUnitStateTransitionHelper.handleTbdUnitDispatch(che.getNaturalKey(), singleContainer, tbdUnits.get(0), inContext);
		} else {
			// More than one TBD unit with one container is not dispatched; only a warning is
			// logged and the method returns normally.
			LOGGER.warn(String.format("Trying to dispatch a container %s with more than one tbdunit",
					containers.get(0).toLogString()));
		}
	}

	/**
	 * Does every lookup inside one AbstractReadAction and returns replicated objects; the action
	 * result then goes to handleInputException with CANNOT_DISPATCH before its value is read, so
	 * lookup errors come out of this method as exceptions.
	 */
	@NotNull
	private DispatchDetails getDispatchDetails(@NotNull final XmlRdtMessageWrapper inMessage,
	                                           @NotNull final CheNaturalKey inCheName,
	                                           @NotNull final List<ContainerNaturalKey> inContainerIDs,
	                                           @Nullable final List<TbdUnitNaturalKey> inTbdUnitIDs,
	                                           @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionIDs,
	                                           @Nullable final ContainerNaturalKey inChassisNaturalKey,
	                                           @NotNull IEcn4Context inContext)
			throws XmlRdtStateTransitionException {

		final EcOperations ecOperations = new EcOperations(inContext);
		final CheHandler cheHandler = new CheHandler(inContext);
		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		final TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);
		final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
		AbstractAction<DispatchDetails> validateDispatchAction = new AbstractReadAction<DispatchDetails>(inContext) {

			@Override
			protected void run(ActionResult<DispatchDetails> inResult)
					throws XmlRdtStateTransitionException {

				// An unknown che is reported as UNKNOWN_CHE with the user flag set.
				Che che = cheHandler.getCheByNaturalKey(inCheName);
				if (che == null) {
					XmlRdtError xmlRdtError = XmlRdtError.create(
							XmlRdtErrorCode.UNKNOWN_CHE,
							null,
							inCheName);
					throw new XmlRdtStateTransitionException(xmlRdtError, true);
				}

				List<Container> containers =  new ArrayList<Container>();

				XmlRdtChe xmlChe = inMessage.getChe();
				assert xmlChe != null;

				// Containers come from the explicit IDs when any are given; otherwise from the
				// che's positions; if both are empty the list stays empty and
				// handleDispatchDetails decides what that means.
				if (!inContainerIDs.isEmpty()) {

					for (ContainerNaturalKey containerID : inContainerIDs) {
						// Each ID is a partial natural key that may match several containers;
						// doUniqueContainerValidation is run on every match list before the
						// matches are kept.
						List<Container> matchingContainers = containerHandler
								.getContainersByPartialNaturalKey(containerID);
						containerHandler.doUniqueContainerValidation(
								matchingContainers, containerID);
						containers.addAll(matchingContainers);
					}

				} else if (! xmlChe.getPositions().isEmpty()) {

					Container container = ecOperations.resolveContainerFromPDS(xmlChe);
					if(container == null) {
						List<XmlRdtPosition> xmlRdtPositions = xmlChe
								.getPositions();
						// Only the first position is named in the error, and the exception is
						// raised with the user flag false.
						XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);

						XmlRdtError xmlRdtError = XmlRdtError.create(
								XmlRdtErrorCode.CANNOT_FIND_CONTAINER_FOR_JOB_POS,
								null, xmlRdtPosition.getPositionName());
						throw new XmlRdtStateTransitionException(
								xmlRdtError, false);
					}

					containers.add(container);
				}

				// Work instructions are resolved before TBD units because getTBDUnits falls back
				// to the units of these instructions when the message names no TBD units.
				List<WorkInstruction> workInstructions = getWorkInstructions(
						inWorkInstructionIDs,
						workInstructionHandler);

				List<TbdUnit> tbdUnits = getTBDUnits(
						workInstructions,
						inTbdUnitIDs,
						tbdUnitHandler);

				Container chassis = getChassis(inChassisNaturalKey, containerHandler);

				// Every looked-up object goes through replicate with depth 0 before leaving the
				// read action, and only these replicas are handed on to the dispatch steps.
				DispatchDetails dispatchDetails =
						new DispatchDetails(
								(Che) che.replicate(0),
								DomainObjectHandler.replicate(containers, 0),
								DomainObjectHandler.replicate(tbdUnits, 0),
								DomainObjectHandler.replicate(workInstructions, 0),
								DomainObjectHandler.replicate(chassis, 0));
				inResult.setResultValue(dispatchDetails);
			}
		};

		ActionResult<DispatchDetails> actionResult = validateDispatchAction.execute();
		handleInputException(
				actionResult,
				"Error processing dispatch request",
				XmlRdtErrorCode.CANNOT_DISPATCH,
				LOGGER);
		DispatchDetails result = actionResult.getResultValue();
		// The action result is expected to hold a value once handleInputException has returned;
		// this is checked only when assertions are enabled.
		assert result != null;
		return result;
	}

	/**
	 * Returns null in three cases: no key, no container with that key, or a container that is not
	 * chassis-like. The last two are logged as errors but do not stop the dispatch.
	 */
	private @Nullable Container getChassis(@Nullable ContainerNaturalKey inChassisNaturalKey,
	                                       @NotNull ContainerHandler inContainerHandler) {

		Container chassis = null;

		if ( inChassisNaturalKey == null ) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace("Dispatch Request contains no nominated Chassis");
			}
		} else {

			chassis = inContainerHandler.getContainerByNaturalKey(inChassisNaturalKey);
			if (chassis == null) {
				LOGGER.error(String.format("Could not find dispatched chassis with id %s",
				                          inChassisNaturalKey));
			} else if (!chassis.isChassisLike()) {
				LOGGER.error(String.format("Nominated Chassis in dispatch is not a chassis %s",
				                           chassis.toErrorString()));
				chassis = null;
			}
		}
		return chassis;
	}

	/**
	 * Explicit TBD unit IDs take priority, and every ID must resolve or UNKNOWN_TBDUNIT is thrown.
	 * Without IDs, the units of the work instructions that are non-null and not containers are
	 * used. Example: no IDs and three instructions whose units are a container, a TBD unit and
	 * null give a list of one.
	 */
	private @NotNull List<TbdUnit> getTBDUnits(@NotNull List<WorkInstruction> inWorkInstructions,
	                                              @Nullable List<TbdUnitNaturalKey> inTbdUnitIDs,
	                                              @NotNull TbdUnitHandler inTbdUnitHandler)
			throws XmlRdtStateTransitionException {

		List<TbdUnit> tbdUnits = new ArrayList<TbdUnit>();

		if ( inTbdUnitIDs != null && !inTbdUnitIDs.isEmpty() ) {
			for (TbdUnitNaturalKey tbdUnitID : inTbdUnitIDs) {
				TbdUnit tbdUnit = inTbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitID);
				if (tbdUnit == null) {
					XmlRdtError xmlRdtError = XmlRdtError.create(
							XmlRdtErrorCode.UNKNOWN_TBDUNIT,
							null,
							tbdUnitID);
					throw new XmlRdtStateTransitionException(xmlRdtError);
				}
				tbdUnits.add(tbdUnit);
			}
			return tbdUnits;
		}

		// The cast relies on every non-container unit of a work instruction being a TbdUnit.
		for(WorkInstruction workInstruction: inWorkInstructions) {
			IUnit unit = workInstruction.getUnit();
			if(unit != null && !unit.isAContainer()) {
				tbdUnits.add((TbdUnit)unit);
			}
		}
		return tbdUnits;
	}

	/**
	 * Resolves each key in order through the handler; the first missing instruction throws
	 * UNKNOWN_WORKINSTRUCTION, so the result has one entry per key or there is no result.
	 */
	private @NotNull List<WorkInstruction> getWorkInstructions(@NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionIDs,
	                                                              @NotNull WorkInstructionHandler inWorkInstructionHandler)
			throws XmlRdtStateTransitionException {
		List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
		for (IKeyHolder<WorkInstruction> workInstructionID : inWorkInstructionIDs) {
			WorkInstruction workInstruction = inWorkInstructionHandler.get(workInstructionID);
			if (workInstruction == null) {
				XmlRdtError xmlRdtError = XmlRdtError.create(
						XmlRdtErrorCode.UNKNOWN_WORKINSTRUCTION,
						null,
						workInstructionID);
				throw new XmlRdtStateTransitionException(xmlRdtError);
			}

			workInstructions.add(workInstruction);
		}
		return workInstructions;
	}

	/**
	 * Runs in its own read action: each TBD unit is reloaded at its current version before asking
	 * for its next work instruction, and units without one are skipped, so the list can be shorter
	 * than the input. The list is replicated before it is returned.
	 */
	private List<WorkInstruction> getWorkInstructionsForTbdUnits(@NotNull final List<TbdUnit> inTbdUnits,
	                                                             @NotNull final IEcn4Context inContext) {

		final ContainerHandler containerHandler = new ContainerHandler(inContext);
		AbstractAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(inContext) {

			@Override
			protected void run(ActionResult<List<WorkInstruction>> inResult) {
				List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
				for(TbdUnit tbdUnit: inTbdUnits) {
					TbdUnit currentTBDUnit = containerHandler.getRequiredCurrentVersion(tbdUnit);
					WorkInstruction tbdUnitwi = currentTBDUnit.getNextWorkInstruction(inContext);
					if(tbdUnitwi != null) {
						workInstructions.add(tbdUnitwi);
					}
				}
				inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
			}
		};
		ActionResult<List<WorkInstruction>> actionResult = readAction.execute();
		return actionResult.getResultValue();
	}

	/**
	 * Dispatches the given instruction keys to the che with an optional chassis; an Ecn4Exception
	 * is passed to Ecn4Util.handleDispatchExecutionException with CANNOT_DISPATCH_CONTAINER and
	 * the user flag false, and other exceptions propagate unchanged.
	 */
	private void handleWorkInstructionDispatch(@NotNull Che inChe,
	                                           @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders,
	                                           @Nullable ContainerNaturalKey inChassisNaturalKey,
	                                           Boolean inManuallyDispatched,
	                                           @NotNull IEcn4Context inContext)
			throws XmlRdtStateTransitionException {

		try {
			Dispatcher dispatcher = new Dispatcher(inContext);
			WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(
					inChe.getNaturalKey(),
					false,
					inWorkInstructionKeyHolders,
					inChassisNaturalKey,
					inManuallyDispatched);
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Dispatched %s",
				                          workAssignment.toLogString()));
			}
		} catch (Ecn4Exception e) {
			String message = String.format(
					"Error handling workInstruction dispatch message for %s and %s",
					Joiner.on(", ").join(inWorkInstructionKeyHolders),
					inChe.toLogString());

			Ecn4Util.handleDispatchExecutionException(
					e,
					message,
					XmlRdtErrorCode.CANNOT_DISPATCH_CONTAINER,
					inWorkInstructionKeyHolders, false);
		}
	}

	/**
	 * Builds the container keys in list order. On a job list che that has non-twinned work
	 * instructions for these containers, those instructions are dispatched by key; otherwise the
	 * containers themselves are dispatched. Ecn4Exception failures are rethrown through
	 * handleDispatchContainerExecutionException.
	 */
	private void handleContainerDispatch(@NotNull Che inChe,
	                                     @NotNull List<Container> inContainers,
	                                     @NotNull IEcn4Context inContext)
			throws XmlRdtStateTransitionException {

		ContainerNaturalKey[] containerNaturalKeys =
				new ContainerNaturalKey[inContainers.size()];
		for (int i = 0; i < inContainers.size(); i++) {
			Container container = inContainers.get(i);
			containerNaturalKeys[i] = container.getNaturalKey();
		}

		Dispatcher dispatcher = new Dispatcher(inContext);

		List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
		List<IKeyHolder<WorkInstruction>> workInstructionNaturalKeys = new ArrayList<IKeyHolder<WorkInstruction>>();
		WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

		// on joblist che, keep only the non-twinned work instructions
		Optional<List<WorkInstruction>> workInstructionsOnJobListFilter =
				workInstructionHandler.getWorkInstructionsOnJobListFilter(inChe, inContainers);
		// An absent Optional leaves the list empty, which forces the container dispatch below.
		if (workInstructionsOnJobListFilter.isPresent()) {
			workInstructions.addAll(filterNonTwinnedWorkInstructions(workInstructionsOnJobListFilter.get()));
		}

		boolean inIsCheInJoblist = Ecn4Util.isCheInJobListMode(inChe, inContext);

		// if its a twin too, then dispatch w/ container
		if (inIsCheInJoblist && !workInstructions.isEmpty()) {
			// ImmutableList.copyOf takes a fixed snapshot of the lazy transform before the keys
			// are added.
			workInstructionNaturalKeys.addAll(
					ImmutableList.copyOf(
							Iterables.transform(
									workInstructions,
									new Function<WorkInstruction, IKeyHolder<WorkInstruction>>() {
										@Override
										public IKeyHolder<WorkInstruction> apply(@NotNull WorkInstruction inWorkInstruction) {
											if (!inWorkInstruction.isTwinned()) {
												return inWorkInstruction.getKeyHolder();
											}
											return null;
										}
									})));
		}

		try {

			// Empty when the che is not in job list mode or when no non-twinned instructions were
			// found; in both cases the containers are dispatched directly.
			if (!workInstructionNaturalKeys.isEmpty()) {
				WorkAssignment workAssignment = dispatcher.dispatchWorkInstructions(
						inChe.getNaturalKey(),
						Boolean.FALSE,
						workInstructionNaturalKeys,
						null, Boolean.FALSE);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Work Instruction Dispatch. Dispatched %s",
							workAssignment.toLogString()));
				}
			} else {
				WorkAssignment workAssignment = dispatcher.dispatchContainer(
						inChe.getNaturalKey(), containerNaturalKeys);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Container Dispatch. Dispatched %s",
							workAssignment.toLogString()));
				}
			}
		} catch (Ecn4Exception e) {
			String message = String.format(
					"Error handling container dispatch message for %s and %s",
					Ecn4Util.concatenateLogStrings(inContainers),
					inChe.toLogString());

			handleDispatchContainerExecutionException(
					e,
					message,
					XmlRdtErrorCode.CANNOT_DISPATCH_CONTAINER,
					Arrays.asList(containerNaturalKeys), false);
		}
	}

	/**
	 * Logs the exception first. An XmlRdtStateTransitionException is rethrown as is; anything else
	 * is wrapped with the given code, using its cause when present. The keys are joined with ", ",
	 * so keys A and B give "A, B", and the cause's message is appended.
	 */
	private void handleDispatchContainerExecutionException(@NotNull Exception inException,
	                                                       @NotNull String inDescription,
	                                                       @NotNull XmlRdtErrorCode inErrorCode,
	                                                       @NotNull List<ContainerNaturalKey> inNaturalKeys, boolean inUserError)
			throws XmlRdtStateTransitionException {

		Ecn4Util.logException(inException, inDescription, LOGGER);

		if (inException instanceof XmlRdtStateTransitionException) {
			throw (XmlRdtStateTransitionException) inException;
		}

		String naturalKeysString = StringUtils.join(inNaturalKeys, ", ");
		Throwable cause = (inException.getCause() != null) ? inException.getCause() : inException;
		throw new XmlRdtStateTransitionException(
				XmlRdtError.create(
						inErrorCode,
						cause,
						naturalKeysString,
						cause.getMessage()), inUserError);
	}

	/**
	 * Drops null and twinned instructions; an empty result returns Collections.emptyList(),
	 * otherwise the survivors are passed through replicate with depth 0.
	 */
	private @NotNull List<WorkInstruction> filterNonTwinnedWorkInstructions(@NotNull List<WorkInstruction> inWorkInstructionList) {

		List<WorkInstruction> cheWorkInstructions = Lists
				.newArrayList(Iterables.filter(inWorkInstructionList,
						new Predicate<WorkInstruction>() {
							@Override
							public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
								return inWorkInstruction != null && !inWorkInstruction.isTwinned();
							}
						}));

		return cheWorkInstructions.isEmpty() ? Collections.<WorkInstruction>emptyList()
		                                     : DomainObjectHandler.replicate(cheWorkInstructions, 0);
	}

	/**
	 * Shared by all methods here, including the debug, trace, info, warn and error checks.
	 */
	private static final Logger LOGGER = Logger.getLogger(DispatchStateTransitionEvent.class);

}
