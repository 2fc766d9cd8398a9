package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.framework.util.time.TimeUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {    
    
    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);
    
    @NotNull
    protected final IEcn4Context _context;
    @NotNull
    private final CheHandler _cheHandler;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;
    @NotNull
    private final SharedParameterHandler _sharedParameterHandler;
    @NotNull
    private final Dispatcher _dispatcher;
    
    public void updateCheLocation(@NotNull final WorkAssignment inWorkAssignment, @NotNull final String inLocation) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Updating progress of %s at location %s...", inWorkAssignment.toLogString(), inLocation));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The work assignment is re-read inside the write action, so a stale caller copy
                // is not what gets updated.
                WorkAssignment workWA = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che che = workWA.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set", workWA.toErrorString()));                    
                }
                // The Che state is read before the location is applied. The same object is then
                // persisted after applyLocationUpdate.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(workWA);
                CheECState ecState = che.getECState();
                _cheHandler.applyLocationUpdate(che, currentWorkAssignment, inLocation);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(ecState);

                // This runs after the state is persisted and inside the same write action.
                TruckOperations.updateFetchOrPutReadyTime(che, _context);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error updating work assignment progress";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...updated progress of %s at location %s", inWorkAssignment.toLogString(), inLocation));
        }
    }

    public boolean updateCheJobStepStatus(@NotNull final CheNaturalKey inChe) {
        AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(_context) {

            @Override
            protected void run(final ActionResult<Boolean> inResult) {

                // An unknown CHE is logged and reported as false instead of throwing.
                Che che = _cheHandler.getCheByNaturalKey(inChe);
                if (che == null) {
                    LOGGER.error(String.format("Tried to set the job step status on null che %s", inChe));
                    inResult.setResultValue(false);
                    return;
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                List<WorkInstruction> cheWorkInstructions = _cheHandler.getCheWorkInstructions(che);
                // A handler is built from this CHE's work instructions, which may differ from the
                // shared _cheHandler.
                CheHandler cheHandler = CheHandler.getCheHandler(cheWorkInstructions, _context);
                boolean jobStepChanged = cheHandler.updateJobStepStatus(che, workAssignment);
                if (jobStepChanged) {
                    CheECState ecState = che.getCheECState();
                    ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);
                }
                inResult.setResultValue(jobStepChanged);
            }
        };

        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean retval = actionResult.getResultValue();
        // A missing result counts as "no job step change".
        return retval != null ? retval : false;
    }

    public void processLiftForCarryAction(@NotNull final WorkAssignment inWorkAssignment,
                                          final String inChePosition,
                                          final List<IKeyHolder<WorkInstruction>> inWorkInstructions) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Lifting %s...", inWorkAssignment.toLogString()));
        }

        // Update the work executions and the CheECState in one write action
        AbstractAction<Che> action = new AbstractWriteAction<Che>(_context) {

            boolean _isRequireHandler;
            Che _che;

            @Override
            protected void run(ActionResult<Che> inResult) {
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                _che = currentWorkAssignment.getChe();
                if (_che == null) {
                    throw new IllegalArgumentException(String.format("%s has no CHE set", currentWorkAssignment.toErrorString()));
                }
                // The result holds a replica of the CHE so the caller can still use its natural
                // key after the write action ends.
                inResult.setResultValue(DomainObjectHandler.replicate(_che, 0));
                // The operating mode is read once per lift. It decides for every WI whether the
                // move stage moves to CARRY_UNDERWAY.
                _isRequireHandler = CheOperatingMode.REQUIRE_HANDLER.equals(_che.getCheOperatingModeEnum());
                List<WorkInstruction> workAssignmentWorkInstructions = currentWorkAssignment.getWorkInstructions(_context);
                if (workAssignmentWorkInstructions.isEmpty()) {
                    throw new IllegalArgumentException(String.format("%s is not linked to any work instructions", inWorkAssignment.toErrorString()));
                }

                // Reject the lift of vessel work instructions that have not been discharged yet
                for (WorkInstruction workInstruction : workAssignmentWorkInstructions) {
                    // Skip validation on TBD WIs
                    if (workInstruction.isDispatchedToTbdUnit()) {
                        continue;
                    }

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    Character fromQual = workInstruction.getFromLocType(_context);
                    WorkExecutionMoveStage currMoveStage = workExecution.getMoveStageEnum();

                    if (fromQual == null) {
                        throw new IllegalArgumentException(String.format("%s has a null from qual", workInstruction.toErrorString()));
                    }
                    if (currMoveStage == null) {
                        throw new IllegalArgumentException(String.format("%s has a null from WorkExecutionMoveStage", workInstruction.toErrorString()));
                    }

                    boolean vsLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD));

                    // A vessel-sourced WI may be lifted only while its move stage is at or after
                    // CARRY_READY and before COMPLETE, that is after discharge and before
                    // completion. The check is waived when the VS_LOAD parameter is true or the
                    // CHE kind is WSVGC.
                    if (fromQual == 'V' && (!currMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_READY) || !currMoveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) &&
                            !vsLoad && !CheKind.WSVGC.equals(_che.getCheKindEnum())) {
                        throw new IllegalArgumentException(String.format("%s has not been discharged yet", workInstruction.toErrorString()));
                    }
                }

                // Update the move stage of the modified wis and the CheECState
                // A subset of the work assignment work instructions may be given to update. If this set is empty, we update them all
                List<WorkInstruction> workInstructionsToUpdate = inWorkInstructions.isEmpty() ? workAssignmentWorkInstructions : ImmutableList.copyOf(
                        Iterables.transform(inWorkInstructions, new Function<IKeyHolder<WorkInstruction>, WorkInstruction>() {
                            @Override
                            public WorkInstruction apply(@Nullable IKeyHolder<WorkInstruction> inWorkinstructionKey) {
                                if (inWorkinstructionKey == null) {
                                    return null;
                                }
                                return _workInstructionHandler.get(inWorkinstructionKey);
                            }
                        }));

                for (WorkInstruction workInstruction : workInstructionsToUpdate) {
                    updateWorkExecution(workInstruction);
                    // The CHE state is recalculated and persisted once per WI, so its estimates
                    // reflect the work assignment after each work execution update.
                    updateCheECState(currentWorkAssignment);
                }

            }

            private void updateWorkExecution(@NotNull WorkInstruction inWorkInstruction) {
                // A WI with no move kind is handled as OTHR, so it never counts as a RECV move and
                // its fetch history is always set.
                WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum() != null ? inWorkInstruction.getMoveKindEnum() : WorkInstructionMoveKind.OTHR;

                updateMoveStateAndPutChe(inWorkInstruction, moveKind);

                // This reads the raw move kind, so a WI with no move kind counts as not a road
                // move and gets a carry CHE.
                boolean isRoadMove = inWorkInstruction.getMoveKindEnum() != null && inWorkInstruction.getMoveKindEnum().isRoadMove();

                WorkExecution workExecution = inWorkInstruction.getWorkExecution();

                // We do not want to backfill this history for recv moves
                if (!WorkInstructionMoveKind.RECV.equals(moveKind)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, _che, TimeUtils.getCurrentTime(), false);
                }

                // Set the carry CHE only if this WI is NOT a road move
                Che carryChe = _cheHandler.getCheByCheID(workExecution.getCarryCheId());
                if (!isRoadMove) {
                    // Detect an ITV<->ITV lift swap
                    if (carryChe != null && carryChe.getCheKind().equals(_che.getCheKind())) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("Detected a swap on lift for %s, overwriting carryChe from %s to %s", inWorkInstruction.toLogString(), carryChe.toLogString(), _che.toLogString()));
                        }
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, _che, TimeUtils.getCurrentTime(), true);
                    } else {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, _che, TimeUtils.getCurrentTime(), false);
                    }
                }

                IWorkExecutionMapper workExecMapper = _context.getWorkExecutionMapper();
                workExecMapper.update(workExecution);
            }

            private void updateMoveStateAndPutChe(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstructionMoveKind inMoveKind) {
                WorkExecution workExecution = inWorkInstruction.getWorkExecution();

                // A CHE that requires a handler keeps its current move stage and put CHE, so the
                // lift records only history for it.
                if (_isRequireHandler) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s not set to CARRY_UNDERWAY because %s requires a handler (check operating mode)", inWorkInstruction.toLogString(),
                                _che.toLogString()));
                    }
                    return;
                }

                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);

                // Check the operating mode of the CHE and if it is self completing and not the anticipated put CHE,
                // then update the putChe on the workExecution at the moment of the lift

                boolean isSelfComplete = CheOperatingMode.SELF_COMPLETE.equals(_che.getCheOperatingModeEnum());
                // This is true when the work execution has no put CHE id or names a different CHE
                // than the one lifting.
                boolean isLiftedByUnAnticipatedChe = !_che.getCheId().equals(workExecution.getPutCheId());
                if (isSelfComplete && isLiftedByUnAnticipatedChe) {
                    // For rail or vessel discharge the lifting CHE becomes the put CHE
                    if (inMoveKind.isRailOrVesselDischarge()) {
                        workExecution.setPutCheId(_che.getCheId());
                        workExecution.setPutCheName(_che.getShortName());
                    } else {
                        workExecution.guessAnticipatedPutChe(inWorkInstruction, _context);
                    }
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("PutChe of %s not updated because %s operating mode is %s and not a swap on lift", workExecution.toLogString(),
                                _che.toLogString(), _che.getCheOperatingModeEnum()));
                    }
                }
            }

            private void updateCheECState(@NotNull WorkAssignment inCurrentWorkAssignment) {
                CheECState cheECState = _che.getCheECState();
                Date liftTime = _cheHandler.calcEstimatedJobLiftTime(_che, inCurrentWorkAssignment);
                cheECState.setTimeLift(liftTime);
                Date jobStepCompleteTime = _cheHandler.calcJobStepCompleteTime(_che, inCurrentWorkAssignment);
                cheECState.setJobStepCompleteTime(jobStepCompleteTime);
                boolean cheNeedsOHFrame = _cheHandler.calcIfCheNeedsOHFrame(_che, inCurrentWorkAssignment);
                cheECState.setHasOverheightGear(cheNeedsOHFrame);

                // Persist the updated CheECState
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(cheECState);
            }
        };
        ActionResult<Che> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error processing lift for work assignment";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        // Update the CHE position
        if (inChePosition != null) {
            updateCheLocation(inWorkAssignment, inChePosition);
        } else {
            // Position was not supplied, so only the jobStepStatus is updated
            Che che = actionResult.getResultValue();
            if (che != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Updating jobStepStatus but not updating the CHE position %s because it is null", inWorkAssignment.toLogString()));
                }
                updateCheJobStepStatus(che.getNaturalKey());
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not jobStepStatus or CHE position %s because it is null", inWorkAssignment.toLogString()));
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...lifted %s", inWorkAssignment.toLogString()));
        }
    }

    /**
     * The selected WIs are re-dispatched to the CHE as a new work assignment. Their containers are
     * then sent to the device as a force lift in dispatch order.
     */
    public void processForcedLiftCreateNewWorkAssignment(@NotNull final Che inChe,
			@NotNull List<WorkInstruction> inSelectedWorkInstructions)
			throws Ecn4Exception {
		// 1. Create ContainerNaturalKeys in the order we choose to be in the
		// work assignment
		ContainerNaturalKey[] containerNaturalKeys = new ContainerNaturalKey[inSelectedWorkInstructions
				.size()];
		for (int i = 0; i < inSelectedWorkInstructions.size(); i++) {
			WorkInstruction workInstruction = inSelectedWorkInstructions.get(i);
			Container container = workInstruction.getContainer();
			// Key order fixes the order of WIs in the new work assignment, and that order later
			// decides FWD or AFT placement.
			containerNaturalKeys[i] = container.getNaturalKey();

		}

		// 2. Call the dispatcher and create the new work assignment
		WorkAssignment workAssignment = _dispatcher.dispatchContainer(
				inChe.getNaturalKey(), containerNaturalKeys);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Dispatched %s",
					workAssignment.toLogString()));
		}

		// 3. Get the containers from newly dispatched Work
		// Instruction(s), in the order they were dispatched in
		final CheNaturalKey inCheNaturalKey = inChe.getNaturalKey();
		AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(
				_context) {
			@Override
			protected void run(ActionResult<List<Container>> inResult) {
				List<Container> containers = new ArrayList<Container>();
				List<WorkInstruction> dispatchedWorkInstructions = workAssignment
						.getWorkInstructions(_context);
				for (WorkInstruction dispatchedWorkInstruction : dispatchedWorkInstructions) {
					@SuppressWarnings("TypeMayBeWeakened")
					IDomainObject containerObj = dispatchedWorkInstruction
							.getContainer().replicate(0);
					containers.add((Container) containerObj);
				}
				inResult.setResultValue(containers);
			}
		};

		// 4. Send the forceLift instructions to ITV
		ActionResult<List<Container>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		List<Container> containers = actionResult.getResultValue();
		// If the containers are null, nothing is pushed.
		if (containers != null) {
			pushForceLift(inCheNaturalKey, containers);
		}
	}

    private NominalLength getContainerNominalLength(@NotNull Container inContainer) {
        AbstractAction<NominalLength> action = new AbstractReadAction<NominalLength>(_context) {
            @Override
            protected void run(ActionResult<NominalLength> inResult) {
                NominalLength nominalLength = inContainer.getNominalLength(_context);
                inResult.setResultValue(nominalLength);
            }};
        ActionResult<NominalLength> result = action.execute();
        result.throwExceptionIfExists();
        NominalLength nominalLength = result.getResultValue();
        // A null nominal length falls back to OTHER, which later selects spreader position "4".
        if (nominalLength == null) {
            LOGGER.warn(String.format("Nominal length of %s was null, returning length=OTHER=40", inContainer.toLogString()));
            return NominalLength.OTHER;
        }
        return nominalLength;
    }

    private void pushITVLift(CheNaturalKey inCheNaturalKey, @NotNull List<? extends IUnit> inUnits, @NotNull List<String> inTkposes) {
        // "L" marks a lift set, while pushITVSet sends "D" for a drop set.
        pushITVLiftSet(inCheNaturalKey, inUnits, inTkposes, "L");
    }

    protected void updateITVSetData(@NotNull final CheNaturalKey inCheNaturalKey,
                                    @NotNull final List<IUnit> inUnits) {

        Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
            LOGGER.error(String.format("Attempt to drop containers from a null che %s", inCheNaturalKey));
            return;
        }
        // An empty unit list is logged and skipped, so no position is updated.
        if (inUnits.isEmpty()) {
            LOGGER.error(String.format("Attempt to drop null containers for %s", inCheNaturalKey));
            return;
        }

        // We only set the position on the first drop, lets get the first unit

        IUnit firstUnit = inUnits.get(0);

        WorkInstruction firstCompletedWorkInstruction = firstUnit.getLastWorkInstruction(_context);
        // Without a last WI the position and CHE state are left as they are, and only an error is
        // logged.
        if (firstCompletedWorkInstruction == null) {
            LOGGER.error(String.format("%s dropped %s by WI not found", inCheNaturalKey, firstUnit.toLogString()));
        } else {
            updateITVLocation(che,
                    firstCompletedWorkInstruction, null, XmlRdtPositionFormatType.TO_POSITION);

            CheECState ecState = che.getECState();
            ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
            cheECStateMapper.update(ecState);
        }
    }

    public void pushITVSet(@NotNull final CheNaturalKey inCheNaturalKey,
                           @NotNull final List<IUnit> inUnits,
                           @NotNull final List<String> inTkposes) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {

                // Failures here are logged and return, so the drop set below is still pushed.
                updateITVSetData(inCheNaturalKey, inUnits);
            }
        };

        // Execute the write action.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();

        // Push the drop set to the ITV
        pushITVLiftSet(inCheNaturalKey, inUnits, inTkposes, "D");

    }

    private void pushITVLiftSet(CheNaturalKey inCheNaturalKey, @NotNull List<? extends IUnit> inIUnits, @NotNull List<String> inTkposes, @NotNull String inAction) {
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
        // Lift sets, drop sets, refreshes and force lifts all use message type 2630. Each message
        // takes its own id from the key generator.
        String messageType = "2630";
        String messageId = String.valueOf(keyGenerator.nextKey());


        // Unit keys, the CHE key and positions are put into the XML unescaped.
        StringBuilder inputMsg = new StringBuilder("<message type='" + messageType + "' MSID='" + messageId + "'>\n" +
                                                           "  <che CHID='" + inCheNaturalKey + "' action='" + inAction + "'>\n");

        // For drop set, the tkps has to be associated with appropriate unit natural key with position "NO_SLOT"
        int tkpsIndex = 0;
        for (IUnit unit : inIUnits) {
            // Create the container tag
            inputMsg.append("<container EQID='");
            inputMsg.append(unit.getNaturalKey());
            inputMsg.append("'>\n");

            // Position entries pair with units by index. Units beyond the list, or with an empty
            // entry, get no position element.
            if (inTkposes.size() > tkpsIndex) {
                String tkps = inTkposes.get(tkpsIndex);
                tkpsIndex++;
                if (!StringUtils.isEmpty(tkps)) {
                    inputMsg.append("<position PPOS='NO_SLOT'\n");
                    inputMsg.append(" TKPS='");
                    inputMsg.append(tkps);
                    inputMsg.append("'/>\n");
                }
            }
            inputMsg.append("</container>\n");
        }

        inputMsg.append("  </che>\n" +
                                "</message>");

        XmlRdtHelper.broadcastMessage(inputMsg.toString(), _context);
    }

    /**
     * Send a message to the device to refresh its batch list.
     *
     * @param inCheNaturalKey CHE's natural key
     */
    public void pushCheRefresh(CheNaturalKey inCheNaturalKey) {
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
        String messageType = "2630";
        String messageId = String.valueOf(keyGenerator.nextKey());


        XmlRdtHelper.broadcastMessage("<message type='" + messageType + "' MSID='" + messageId + "'>\n" +
                                              "  <che CHID='" + inCheNaturalKey + "' action='Refresh'/>\n" +
                                              "</message>", _context);
    }

    public void pushForceLift(CheNaturalKey inCheNaturalKey, @NotNull List<Container> inContainers) throws Ecn4Exception {
		String jpos = "CTR";
		String spreaderPos;
		switch (inContainers.size()) {
		case 1:
			Container container = inContainers.get(0);
			// A single container uses spreader position "2" only when its nominal length is NOM20;
			// every other length, including the OTHER fallback for a null length, gets "4".
			NominalLength nominalLength = getContainerNominalLength(container);
			spreaderPos = nominalLength.equals(NominalLength.NOM20) ? "2" : "4";
			break;

		// Two containers are lifted in tandem: the first position is marked FWD and, by the
		// reassignment at the end of the loop, the second AFT.
		case 2:
			spreaderPos = "T";
			jpos = "FWD";
			break;
		// Only one or two containers can be force lifted; an empty list or more than two fails
		// before any message id is taken or any message is sent.
		default:
			throw new Ecn4Exception(
					String.format(
							"For Che %s it is not possible to force lift %d containers",
							inCheNaturalKey, inContainers.size()));
		}

		IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
		IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
		String messageType = "2630";
		String messageId = String.valueOf(keyGenerator.nextKey());

		StringBuilder inputMsg = new StringBuilder("<message type='"
				+ messageType + "' MSID='" + messageId + "'>\n"
				+ "  <che CHID='" + inCheNaturalKey
				+ "' action='ecn4:forceLift' SPOS='");
		inputMsg.append(spreaderPos);
		inputMsg.append("'>\n");

		for (Container container : inContainers) {
			inputMsg.append("<position PPOS='");
			inputMsg.append(container.getLocSlot());
			inputMsg.append("' JPOS='");
			inputMsg.append(jpos);
			inputMsg.append("'/>\n");
			// Every container after the first is placed AFT, so list order decides which container
			// goes forward.
			jpos = "AFT";
		}
		inputMsg.append("  </che>\n" + "</message>");
		// The force lift is pushed, while lift and drop sets and refreshes are broadcast.
		XmlRdtHelper.pushMessage(inputMsg.toString(), _context);
	}
}
