/*
 * Builds EcEvent records when a CHE's state machine takes a transition. The context-based
 * createEcEvent first asks isEcEventRequired. It then reads, in one read transaction, the Che and
 * the de-duplicated units of its current or recorded work assignment, and passes both on to the
 * second createEcEvent. That method opens a write transaction and re-fetches current versions. It
 * takes move data from the first unit's last work instruction and adds one EcEvent per
 * comma-separated parameter to the context's EcEvent mapper, with the event type set through
 * setUniqueEcEventData, which concrete generators such as EcEventGenerator supply. After the loop
 * the Che's recorded EC event work-assignment key is cleared.
 */
package com.talbero.ecn4.xmlrdt.states;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IEcEventMapper;
import com.talbero.ecn4.memory.impl.WorkAssignmentNaturalKeyIndexer;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventFactory;
import com.talbero.ecn4.model.impl.EcEventSubType;
import com.talbero.ecn4.model.impl.EcEventType;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.framework.util.time.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * EcEventGenerators are used to create EcEvents.
 */
public abstract class AbstractEcEventGenerator implements IEcEventGenerator {

    /**
     * Override this method to decide if an EcEvent is required for this state transition.
     *
     * @param inEcEventGeneratorArg Arguments (string) for decision making, from state model xml.
     * @param inContext             This state context
     * @return True if an EcEvent is to be created.
     */
    @Override
    public boolean isEcEventRequired(@NotNull String inEcEventGeneratorArg, @NotNull IStateContext inContext) {
        // Default rule: any non-empty argument from the state model asks for an event, and an
        // empty string means no event; subclasses may override to add conditions.
        return !inEcEventGeneratorArg.isEmpty();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createEcEvent(@NotNull String inEcEventGeneratorParameter, IStateContext inContext) {

        // Both transactions below need this context; the assert only checks it when assertions are
        // enabled.
        final IEcn4Context ecn4Context = (IEcn4Context) inContext.getAttribute(StateAttributeKey.ECN4_CONTEXT);
        assert (ecn4Context != null);

        List<StateTransition> stateTransitionHistory = inContext.getStateTransitionHistory();
        int historySize = stateTransitionHistory.size();
        assert (historySize > 0) : "State Transition History has to be greater than 0";
        // The last history entry is the transition just taken and is used only in log messages;
        // with assertions disabled, an empty history fails here at get(-1) with
        // IndexOutOfBoundsException.
        StateTransition lastStateTransition = stateTransitionHistory.get(historySize - 1);

        // The check comes after the history lookup so the debug message can name the from and to
        // states.
        if (!isEcEventRequired(inEcEventGeneratorParameter, inContext)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("EcEvent is not required for transition from [%s] to [%s] parameter %s",
                        lastStateTransition.getFrom(), lastStateTransition.getTo(), inEcEventGeneratorParameter));
            }
            return;
        }

        // Without a CHE key there is nothing to attach the event to, so no transaction is started.
        final CheNaturalKey cheNaturalKey = (CheNaturalKey) inContext.getAttribute(StateAttributeKey.CHE_ID);
        if (cheNaturalKey == null) {
            LOGGER.error(String.format("Invalid CHE from statecontext for state transition [%s] to [%s] parameter %s",
                    lastStateTransition.getFrom(), lastStateTransition.getTo(), inEcEventGeneratorParameter));
            return;
        }

        // Start a transaction to read the Che and UnitStub
        final CheHandler cheHandler = new CheHandler(ecn4Context);

        // The read transaction returns a pair: a null Che with an empty list means the CHE key did
        // not resolve, and a Che with an empty list means it has no work assignment; both values
        // go through DomainObjectHandler.replicate before leaving the transaction.
        AbstractAction<DoubleValue<Che, List<IUnit>>> readAction = new AbstractReadAction<DoubleValue<Che, List<IUnit>>>(ecn4Context) {
            @Override
            protected void run(ActionResult<DoubleValue<Che, List<IUnit>>> inResult) {
                Che che = cheHandler.getCheByNaturalKey(cheNaturalKey);

                if (che == null) {
                    LOGGER.error(String.format("Invalid CHE [%s] for state transition [%s] to [%s] parameter %s",
                            cheNaturalKey, lastStateTransition.getFrom(), lastStateTransition.getTo(), inEcEventGeneratorParameter));
                    inResult.setResultValue(new DoubleValue<Che, List<IUnit>>(null, Collections.<IUnit>emptyList()));
                    return;
                }
                // Uses the CHE's current work assignment, or else the one recorded under its EC
                // event natural key.
                WorkAssignment workAssignment = getEcEventCheWorkAssignment(che, ecn4Context);
                if (workAssignment == null) {
                    inResult.setResultValue(new DoubleValue<Che, List<IUnit>>(DomainObjectHandler.replicate(che, 0),
                            Collections.<IUnit>emptyList()));
                    return;
                }
                List<IUnit> units = new ArrayList<IUnit>();
                List<WorkInstruction> workAssignmentWorkInstructions = workAssignment.getWorkInstructions(ecn4Context);
                if (workAssignmentWorkInstructions.isEmpty() && LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("No workinstructions %s found from the workassignment %s", workAssignmentWorkInstructions.size(), workAssignment.toLogString()));
                }
                // When the assignment has no work instructions, the fallback yields at most the
                // last work instruction of its first target container, so units can still be
                // found.
                List<WorkInstruction> workInstructions = workAssignmentWorkInstructions.isEmpty() ? getCompletedWorkinstructions(workAssignment, ecn4Context) : workAssignmentWorkInstructions;
                for (WorkInstruction workInstruction : workInstructions) {
                    IUnit unit = workInstruction.getUnit();
                    if (unit == null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("%s has no valid unit", workInstruction));
                        }
                        continue;
                    }
                    // Units are de-duplicated with equalsByKeyUnit and kept in first-seen order;
                    // for example, two work instructions for the same unit add it once.
                    boolean addEntry = true;
                    for (IUnit existingUnit : units) {
                        if (existingUnit.equalsByKeyUnit(unit)) {
                            addEntry = false;
                            break;
                        }
                    }
                    if (addEntry) {
                        units.add(unit);
                    }
                }

                inResult.setResultValue(new DoubleValue<Che, List<IUnit>>(
                        DomainObjectHandler.replicate(che, 0),
                        DomainObjectHandler.replicate(units, 0)));
            }
        };

        // execute runs the transaction, and any exception captured during it is rethrown here
        // before the result is used.
        ActionResult<DoubleValue<Che, List<IUnit>>> readActionResult = readAction.execute();
        readActionResult.throwExceptionIfExists();
        DoubleValue<Che, List<IUnit>> resultValue = readActionResult.getResultValue();
        assert (resultValue != null);

        Che che = resultValue.getFirst();
        // A null Che is the marker set inside the read action when the CHE key did not resolve.
        if (che == null) {
            LOGGER.error(String.format("eventChe attribute not found in bento for %s", inEcEventGeneratorParameter));
            return;
        }
        List<IUnit> units = resultValue.getSecond();
        if (units == null) {
            LOGGER.error(String.format("Invalid units array after bento for %s", inEcEventGeneratorParameter));
            return;
        }
        String contextLoginName = (String) inContext.getAttribute(StateAttributeKey.USER_NAME);
        // The context's user name wins when non-empty; for a null or "" attribute the login name
        // stored on the Che's EC state is used instead.
        String loginName = StringUtils.isEmpty(contextLoginName) ? che.getECState().getLoginName() : contextLoginName;

        createEcEvent(inEcEventGeneratorParameter, che, units, loginName, ecn4Context);
    }

    /**
     * Returns a list of zero or one entries: the last work instruction of the assignment's first
     * target container, or an empty list when there are no target containers or that container has
     * no last work instruction.
     */
    public List<WorkInstruction> getCompletedWorkinstructions(@NotNull WorkAssignment inWorkAssignment, IEcn4Context inContext) {
        final List<WorkInstruction> completedworkInstructionslist = new ArrayList<WorkInstruction>();
        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);
        final List<Container> targetContainers = workAssignmentHandler.getTargetContainers(inWorkAssignment);

        if (targetContainers.isEmpty()) {
            LOGGER.warn(String.format("container not found from the completion data of the workassignment %s", inWorkAssignment.toLogString()));
            return completedworkInstructionslist;
        }
        //assuming all workinistructions belong to the same container
        WorkInstruction workInstruction = targetContainers.get(0).getLastWorkInstruction(inContext);
        if (workInstruction == null) {
            LOGGER.warn(String.format("Workinstruction not found from the completion data of the workassignment %s", inWorkAssignment.toLogString()));
            return completedworkInstructionslist;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Found  workinstruction %s from the completion data of the workassignment %s", workInstruction.toLogString(), inWorkAssignment.toLogString()));
        }

        completedworkInstructionslist.add(workInstruction);

        return completedworkInstructionslist;
    }

    /**
     * Writes the events in a write transaction, using the Che and units read earlier by the
     * context-based createEcEvent.
     */
    @Override
    public void createEcEvent(@NotNull final String inEcEventGeneratorParameter, @NotNull final Che inChe,
                              @NotNull final List<IUnit> inUnits, @Nullable final String inLoginName, final IEcn4Context inContext) {
        final CheHandler cheHandler = new CheHandler(inContext);
        final ContainerHandler containerHandler = new ContainerHandler(inContext);

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                // The Che and units passed in come from an earlier read transaction, so their
                // current versions are fetched inside this write transaction before use.
                final Che che = cheHandler.getRequiredCurrentVersion(inChe);
                Pool pool = che.getPool();

                final List<IUnit> units = containerHandler.getRequiredCurrentVersions(inUnits);
                // The emptiness check is made on the passed-in list, and the first element of the
                // refreshed list is taken; an empty list gives a null first unit, and every
                // derived move value then stays null or zero.
                IUnit firstUnit = !inUnits.isEmpty() ? units.get(0) : null;

                if (firstUnit == null && LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Tried to create EC Event with null unit.");
                }

                // The move data is taken from the last work instruction of the first unit.
                WorkInstruction firstWorkInstruction = firstUnit != null ? firstUnit.getLastWorkInstruction(inContext) : null;

                if (firstUnit != null && firstWorkInstruction == null && LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Tried to create EC Event %s for %s but it had no work instruction",
                            inEcEventGeneratorParameter, firstUnit.toLogString()));
                }

                // Move kind, work queue and point of work all come from the first unit's last work
                // instruction; each is null when any earlier link is missing.
                WorkInstructionMoveKind workInstructionMoveKind = firstWorkInstruction != null ?
                        firstWorkInstruction.getMoveKindEnum() : null;

                WorkQueue workQueue = firstWorkInstruction != null ? firstWorkInstruction.getQueue() : null;
                PointOfWork pointOfWork = workQueue != null ? workQueue.getCurrentPointOfWork(inContext) : null;

                // Computed once and shared by every event created in the loop below.
                boolean isTwinMove = isTwinMove(units);

                WorkExecution firstWorkExecution = firstWorkInstruction != null ?
                        firstWorkInstruction.getWorkExecution() : null;

                long startDistance = firstWorkInstruction != null ? firstWorkInstruction.getHistoryStartDistance() : 0;
                // Carry distance is read only when the work instruction has a work execution;
                // otherwise it is 0.
                long carryDistance = firstWorkExecution != null ? firstWorkInstruction.getHistoryCarryDistance() : 0;

                // Create EcEvent for any generator parameter that has multiple descriptions
                // Some parameters from the stateModel.xml have multiple descriptions associated with them.
                for (String eventArgument : inEcEventGeneratorParameter.split(",")) {
                    // One event per comma-separated argument, all sharing the data derived above;
                    // for example, "DSPT,LIFT" creates two events, and split does not trim, so
                    // "DSPT, LIFT" passes " LIFT".
                    final EcEvent ecEvent = EcEventFactory.createEcEvent(inContext);
                    ecEvent.setTimestamp(TimeUtils.getCurrentTime());
                    ecEvent.setCheId(che.getCheId());
                    ecEvent.setCheName(che.getShortName());
                    if (workInstructionMoveKind != null) {
                        ecEvent.setMoveKind(workInstructionMoveKind.toString());
                    }
                    if (pool != null) {
                        ecEvent.setPoolName(pool.getName());
                    }
                    if (workQueue != null) {
                        ecEvent.setWorkQueue(workQueue.getName());
                    }
                    if (pointOfWork != null) {
                        ecEvent.setPowName(pointOfWork.getName());
                    }
                    ecEvent.setIsTwinMove(isTwinMove);
                    if (inLoginName != null) {
                        ecEvent.setOperatorName(inLoginName);
                    }

                    // Fills the unit id name from all units; see setEventEquipmentID for the
                    // format.
                    setEventEquipmentID(ecEvent, units);

                    // Set Fuel and Distance Data
                    ecEvent.setStartDistance(startDistance > 0 ? startDistance : 0);
                    // Start distance is clamped to at least 0 just above, but the travel distance
                    // is stored as read.
                    ecEvent.setTravelDistance(carryDistance);

                    // Looked up again inside the write transaction; the gkey and identifier are
                    // set only when an assignment is found.
                    WorkAssignment wa = getEcEventCheWorkAssignment(che, inContext);
                    if (wa != null) {
                        ecEvent.setWorkAssignmentGkey(wa.getGKey());
                        ecEvent.setWorkAssignmentId(wa.getIdentifier());
                    }

                    // Calls concrete methods to define ECEvent specific data
                    setUniqueEcEventData(eventArgument, ecEvent,
                            workInstructionMoveKind != null ? workInstructionMoveKind : WorkInstructionMoveKind.OTHR, che, isTwinMove);

                    // Position data is set after the type data, so the position step sees an event
                    // whose type is already filled.
                    setUniquePositionData(eventArgument, ecEvent, firstWorkInstruction, che);

                    IEcEventMapper ecEventMapper = inContext.getEcEventMapper();
                    // Each event is handed to the context's EcEvent mapper inside the write
                    // transaction.
                    ecEventMapper.add(ecEvent);

                    if (LOGGER.isDebugEnabled()) {
                        // Only for logging: the numeric type and subtype are turned back into
                        // their enum names; nothing is logged if no type was set.
                        Long eventType = ecEvent.getType();
                        if (eventType != null) {
                            EcEventType type = EcEventType.getEcEventTypeByOrdinal(eventType);
                            EcEventSubType subType = EcEventSubType.getEcEventSubTypeByOrdinal(ecEvent.getSubType());
                            LOGGER.debug(String.format("EcEvent [%s] created for parameter %s",
                                    EcEventSubType.getStringByTypeSubType(type, subType), inEcEventGeneratorParameter));

                        }
                    }
                }
                // The recorded key is cleared once after all events, so every event in the loop
                // could use it as the work-assignment fallback, and later events cannot.
                che.setCurrentEcEventWANaturalKey(null);
            }
        };

        // Runs the write transaction; any exception it captured is rethrown on the next line.
        ActionResult<Void> actionResult = action.execute();

        // Throw any encountered exceptions, after committing or rolling back the transaction.
        actionResult.throwExceptionIfExists();
    }

    /**
     * The loc slot is set from the CHE's last yard position whenever one is known; DSPT or DISP
     * also add the work instruction's from-slot as the unladen slot, and CMPL or DROP add the
     * container's previous loc slot as the laden slot.
     */
    @Override
    public void setUniquePositionData(@NotNull String inEcEventGeneratorArg, @NotNull final EcEvent inEcEvent,
                                      @Nullable final WorkInstruction inWorkInstruction, Che inChe) {
        CheECState ecState = inChe.getCheECState();
        String lastKnownPosition = ecState.getLastYardPosition();
        if (lastKnownPosition != null) {
            inEcEvent.setLocSlot(lastKnownPosition);
        }

        // Without a work instruction only the loc slot above is set.
        if (inWorkInstruction != null && ("DSPT".equals(inEcEventGeneratorArg) || "DISP".equals(inEcEventGeneratorArg))) {
            String unladenPosition = inWorkInstruction.getFromLocSlot();
            if (unladenPosition != null) {
                inEcEvent.setUnladenLocSlot(unladenPosition);
            }
        }
        // For drop, set the laden location slot
        if (inWorkInstruction != null && ("CMPL".equals(inEcEventGeneratorArg) || "DROP".equals(inEcEventGeneratorArg))) {
            Container container = inWorkInstruction.getContainer();
            if (container != null) {
                // The previous loc slot is used because, at a drop or complete, it is the slot the
                // container was laden from.
                String ladenPosition = container.getContainerPosition().getPreviousLocSlot();

                if (ladenPosition != null) {
                    inEcEvent.setLadenLocSlot(ladenPosition);
                }
            }
        }
    }

    /**
     * Determine if the move is a twin move.
     *
     * @param inUnits The associated unitstubs
     * @return True if more than one container or more than one non-container unit is moved
     */
    private boolean isTwinMove(@NotNull List<IUnit> inUnits) {
        // Counts containers and other units separately; for example, two containers give true,
        // while one container plus one chassis gives false.
        int containerCount = 0;
        int tbdUnitCount = 0;

        for (IUnit unit : inUnits) {
            if (unit.isAContainer()) {
                containerCount++;
            } else {
                tbdUnitCount++;
            }
        }
        return containerCount > 1 || tbdUnitCount > 1;
    }

    /**
     * Set the Equipment ID for this EC Event
     *
     * @param inEcEvent The EC Event to update
     * @param inUnits   The associated unitstubs
     */
    private void setEventEquipmentID(@NotNull EcEvent inEcEvent, @NotNull List<IUnit> inUnits) {

        // Builds the unit id name with containers first and other units in parentheses; for
        // example, containers A and B with chassis C give "A,B(C)", only C gives "(C)", and an
        // empty list gives "".
        boolean hasContainers = false;
        boolean hasTBDUnits = false;
        for (IUnit unit : inUnits) {
            if (unit.isAContainer()) {
                hasContainers = true;
            } else {
                hasTBDUnits = true;
            }
        }

        StringBuilder equipmentIDSB = new StringBuilder();

        // First all the containers
        for (IUnit unit : inUnits) {
            if (unit.isAContainer()) {
                equipmentIDSB.append(unit.getEquipmentId()).append(",");
            }
        }

        // Remove the trailing comma, then add the opening parentheses for the TBD case
        if (hasContainers) {
            // Trimming the length by 1 removes only the trailing comma, and the flag guarantees at
            // least one container was appended.
            equipmentIDSB.setLength(equipmentIDSB.length() - 1);
        }

        if (hasTBDUnits) {
            equipmentIDSB.append("(");
        }

        // Then any non-containers (units, chassis)
        for (IUnit unit : inUnits) {
            if (!unit.isAContainer()) {
                equipmentIDSB.append(unit.getEquipmentId()).append(",");
            }
        }
        // Again, remove the trailing comma, then add the closing parentheses
        if (hasTBDUnits) {
            // Same trim for the non-container part, then the parenthesis opened above is closed.
            equipmentIDSB.setLength(equipmentIDSB.length() - 1);
            equipmentIDSB.append(")");
        }
        inEcEvent.setUnitIdName(equipmentIDSB.toString());
    }

    /**
     * Sets type, subtype and description from one event string; the type uses the enum's
     * getEventID, the subtype its ordinal, and no check for an unknown type is made here.
     */
    protected void setTypeSubTypeAndDescriptionByString(@NotNull EcEvent inEcEvent, @NotNull String inEventString) {
        EcEventType ecEventType = EcEventSubType.getTypeByString(inEventString);
        EcEventSubType ecEventSubType = EcEventSubType.getSubTypeByString(inEventString);

        inEcEvent.setType(ecEventType.getEventID());
        inEcEvent.setSubType((long) ecEventSubType.ordinal());
        inEcEvent.setTypeDescription(inEventString);
    }

    /**
     * Looks up the WorkAssignment for an EC Event
     *
     * @param inChe        The che involved in the move/transaction
     * @param inEcn4Context The ECN4 Context
     */
    @Nullable
    private WorkAssignment getEcEventCheWorkAssignment(@NotNull Che inChe, @NotNull IEcn4Context inEcn4Context) {
        // Prefers the CHE's current work assignment; otherwise looks up its recorded EC event
        // natural key in the "WorkAssignmentByNaturalKey" indexer and takes the first match, or
        // returns null.
        WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(inEcn4Context);
        if (workAssignment == null) {
            WorkAssignmentNaturalKey waNaturalKey = inChe.getCurrentEcEventWANaturalKey();

            if (waNaturalKey != null) {
                WorkAssignmentNaturalKeyIndexer workAssignmentNaturalKeyIndexer = (WorkAssignmentNaturalKeyIndexer)
                        inEcn4Context.getIndexer("WorkAssignmentByNaturalKey");
                List<WorkAssignment> waList = workAssignmentNaturalKeyIndexer.getDomainObjects(waNaturalKey);
                if (!waList.isEmpty()) {
                    workAssignment = waList.get(0);
                }
            }
        }

        return workAssignment;
    }

    /**
     * Shared by all subclasses.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractEcEventGenerator.class);

}
