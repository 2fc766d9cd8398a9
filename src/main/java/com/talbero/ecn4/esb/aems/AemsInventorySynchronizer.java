/*
 * Keeps the AEMS stack inventory aligned with the ECN4 in-memory domain model. On start it
 * attaches a domain model listener, pings AEMS and logs its version. When enabled, it then clears
 * all AEMS stack data and replays every container whose slot lies in the ASC stack or the WS
 * transfer zone. After that, the inner listener reacts to container inserts and removals,
 * container position updates and work execution move-stage changes: it queries AEMS for the
 * container currently recorded at a position and queues asynchronous setDbStack writes or clears.
 * Every remote call creates its own TosAemsOperations from the factory and turns Axis faults,
 * remote faults and non-zero result codes into Ecn4Exception.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.ICheAsynchronousNotifier;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.impl.AscAsynchronousNotifierHandler;
import com.talbero.ecn4.esb.impl.AscContainer;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerMovement;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;

import java.rmi.RemoteException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.obbedor.aems.TosAemsOperations;
import nl.obbedor.aems.types.Wstype_ContainerData;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEDoorDirection;
import nl.obbedor.aems.types.Wstype_VersionInfoResult;
import nl.obbedor.aems.types.holders.Wstype_ContainerDataHolder;
import nl.obbedor.aems.types.holders.Wstype_ResultHolder;

import org.apache.axis.AxisFault;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * ASC inventory synchronizer.
 */
final class AemsInventorySynchronizer extends AbstractService implements IInventorySynchronizer {

    /**
     * Gives access to the mappers the listener registers with and reads from, and to the ASC
     * service that synchronizeDataModels calls through.
     */
    @NotNull
    private final IEcn4Context _context;
    /**
     * Asked for a new TosAemsOperations at the start of every remote call, so no operations
     * instance is kept between calls.
     */
    @NotNull
    private final ICheOperationsFactory _tosAemsOperationsFactory;
    /**
     * When false, synchronize() returns at once: AEMS is neither cleared nor refilled, while ping,
     * version lookup and the live listener still run.
     */
    private final boolean _synchronizeInventory;
    /**
     * Converts ECN4 slots and containers into AEMS positions and container data, and decides
     * whether a slot is in the ASC stack or the WS transfer zone.
     */
    @NotNull
    private final AemsDataConverter _aemsDataConverter;
    /**
     * Holds the inner listener instance; attach and detach register and unregister this same
     * reference with the mappers.
     */
    @NotNull
    private final IDomainModelEventListener _aemsDomainObjectListener;

    /**
     * Creates the inventory synchronizer.
     *
     * @param inContext                 the ECN4 context.
     * @param inTosAemsOperationsFactory the factory to create ASC operations.
     * @param inSynchronize             whether to synchronize data.
     */
    AemsInventorySynchronizer(@NotNull final IEcn4Context inContext, @NotNull final ICheOperationsFactory inTosAemsOperationsFactory, boolean inSynchronize) {
        // The context is assigned first because the converter and the inner listener both read it
        // while they are being built.
        _context = inContext;
        _tosAemsOperationsFactory = inTosAemsOperationsFactory;
        _synchronizeInventory = inSynchronize;
        _aemsDataConverter = new AemsDataConverter(_context);
        // The listener is only created here; it starts receiving events once initService calls
        // attach.
        _aemsDomainObjectListener = new AemsSynchronizerDomainModelEventListener();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void initService() {
        // The listener is attached before the bulk synchronization, so domain events raised while
        // it runs already reach the listener.
        _aemsDomainObjectListener.attach();
        // Any failure surfaces as an IllegalStateException thrown out of initService; the listener
        // stays attached in that case.
        synchronizeDataModels();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void destroyService() {
        // Besides unregistering from the three mappers, detach terminates the listener's
        // asynchronous notifier handler.
        _aemsDomainObjectListener.detach();
    }

    /**
     * Synchronizes data models between ECN4 and ASC. This performs three operations:
     * <ul>
     * <li>ping the webservice to verify we can talk to it</li>
     * <li>check which version of the webservice we can talk to</li>
     * <li>synchronize inventory in ECN4 with the ASC system</li>
     * </ul>
     *
     * @throws IllegalStateException if the synchronization fails.
     * @see ICheOperationsFactory
     */
    private void synchronizeDataModels() {
        // The three steps call the synchronizer held by the AemsManager behind the context's ASC
        // service, not this instance directly; the cast fails with ClassCastException if that
        // service is a different type.
        final IInventorySynchronizer synchronizer = ((AemsManager) _context.getAscService()).getInventorySynchronizer();

        // Step 1 - Ping and retrieve version
        try {
            // Verify that we can connect
            synchronizer.ping();

        } catch (Ecn4Exception e) {
            // Each step turns its Ecn4Exception into an IllegalStateException, so a failed ping
            // stops the version lookup and the inventory synchronization.
            String errorMessage = "Cannot ping the ASC service. Make sure the ASC service is running and the ASC component is configured properly in ECN4.";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, e), e);

            throw new IllegalStateException(errorMessage, e);
        }

        try {
            // Retrieve the version
            String ascVersion = synchronizer.getDescription();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("ASC service version >%s<", ascVersion));
            }

        } catch (Ecn4Exception e) {
            String errorMessage = "Cannot connect to the ASC service to retrieve version information." +
                    "Make sure the ASC service is running and the ASC component is configured properly in ECN4.";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, e), e);

            throw new IllegalStateException(errorMessage, e);
        }

        // Step 2 - Synchronize data models between ECN4 and ASC
        try {
            // Runs the clear and replay; with synchronization disabled this returns without
            // contacting AEMS.
            synchronizer.synchronize();

        } catch (Ecn4Exception e) {
            String errorMessage = "Cannot synchronize data models";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, e), e);

            throw new IllegalStateException(errorMessage, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void synchronize()
            throws Ecn4Exception {

        // Skipping here also skips the clear, so whatever AEMS already holds stays in place.
        if (!_synchronizeInventory) {
            LOGGER.info("Skipping inventory synchronization");
            return;
        }

        // Clear the AEMS memory
        TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
        try {
            // The clear command is a setDbStack call with fixed command data and a fixed position,
            // sent before any container is replayed.
            final Wstype_ContainerData containerData = new Wstype_ContainerData("DBSTACK=clear", 20, 0, 0.0f, Wstype_TEDoorDirection.Unknown);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("About to send command to AEMS to clear all stack data...");
            }
            final Wstype_Result result = tosAemsOperations.setDbStack("M21X00X", containerData);
            final int value = result.getValue();
            // A non-zero result value means AEMS refused the command; the message combines value,
            // info code and info, so value 3 with info code 12 reads "3.12: <info>".
            if (value != 0) {
                String errorMessage = String.format("Cannot clear the stack data - %s.%s: %s", result.getValue(), result.getInfoCode(), result.getInfo());
                LOGGER.warn(errorMessage);
                // This Ecn4Exception is not caught by the two handlers below, so it leaves the
                // method unchanged.
                throw new Ecn4Exception(errorMessage);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...successfully sent command to AEMS to clear all stack data");
            }

        } catch (AxisFault afe) {
            String errorMessage = "Axis error resetting stack data on AEMS through setDbStack";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);

        } catch (RemoteException re) {
            String errorMessage = "General error resetting stack data on AEMS through setDbStack";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }

        // The replay runs as a read action over the context; an exception thrown from run ends up
        // in the ActionResult checked after execute, not thrown directly.
        final AbstractAction<Void> action = new AbstractReadAction<Void>(_context) {

            @Override
            protected void run(ActionResult<Void> inResult)
                    throws Ecn4Exception {
                // Every container in the mapper is read and then filtered, so the debug count
                // gives an upper bound, not the number actually sent.
                List<Container> containers = _context.getContainerMapper().getAll();

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Synchronizing potentially %d containers with AEMS...", containers.size()));
                }

                int synchronizedContainersCount = 0;
                for (Container container : containers) {
                    String locSlot = container.getLocSlot();
                    // Only containers in the ASC stack or the WS transfer zone are sent; every
                    // other slot is skipped and not counted.
                    boolean doSynchronize = AemsInventorySynchronizer.this._aemsDataConverter.isInAscStack(locSlot) ||
                            AemsInventorySynchronizer.this._aemsDataConverter.isInWSTransferZone(locSlot);
                    if (!doSynchronize) {
                        continue;
                    }

                    synchronizedContainersCount++;

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Synchronizing container #%d", synchronizedContainersCount));
                    }

                    // A blank position from the converter makes setDbStack log a warning and skip
                    // the container instead of failing the replay.
                    String position = _aemsDataConverter.getPosition(container);
                    final Wstype_ContainerData containerData = _aemsDataConverter.getContainerData(container);
                    // The first failing setDbStack ends the loop; containers after it are not
                    // sent, although AEMS has already been cleared.
                    setDbStack(position, containerData);
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...synchronized %d containers with AEMS", synchronizedContainersCount));
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        // The captured exception is wrapped in a new Ecn4Exception, so callers see one failure
        // type for both the clear and the replay.
        if (actionResult.hasException()) {
            String message = "Error synchronizing domain model data with AEMS";
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionResult.getException()), actionResult.getException());
            throw new Ecn4Exception(message, actionResult.getException());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public AscContainer getContainerAtPosition(@NotNull String inSlot)
            throws Ecn4Exception {
        // The slot is converted to an AEMS position before the query; the slot and the position
        // both appear in the debug logs.
        String position = _aemsDataConverter.getPosition(inSlot);

        // The two holders are out-parameters filled by getDbStack: one receives the container
        // data, the other the call status.
        Wstype_ContainerDataHolder containerDataResult = new Wstype_ContainerDataHolder();
        Wstype_ResultHolder callResult = new Wstype_ResultHolder();
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("About to query AEMS for stack data at slot >" + inSlot + "<, i.e. position >" + position + "<...");
            }
            final TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
            tosAemsOperations.getDbStack(position, containerDataResult, callResult);
            // Only the status holder is checked; a zero value counts as success even when no
            // container data came back.
            final Wstype_Result result = callResult.value;
            final int value = result.getValue();
            if (value != 0) {
                String errorMessage = String.format("Cannot get the stack data for position >%s< - %s.%s: %s", position, result.getValue(), result.getInfoCode(), result.getInfo());
                LOGGER.warn(errorMessage);
                // Thrown inside the try but not matched by the catch clauses, so callers receive
                // this exception as it is.
                throw new Ecn4Exception(errorMessage);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("...successfully queried AEMS for stack data at slot >" + inSlot + "<, i.e. position >" + position + "<");
            }

        } catch (AxisFault afe) {
            String errorMessage = "Axis error getting stack data from AEMS through getDbStack";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);

        } catch (RemoteException re) {
            String errorMessage = "General error getting stack data from AEMS through getDbStack";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }

        // A null data holder value gives null, which callers such as isContainerKnownByAems treat
        // as no container recorded at that position.
        AscContainer ascContainer = containerDataResult.value != null ? _aemsDataConverter.convertToAscContainer(containerDataResult.value) : null;
        return ascContainer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setContainerAtPosition(@NotNull AscContainer inContainer, @NotNull String inSlot)
            throws Ecn4Exception {
        // Same conversion path as the bulk replay, so a blank position is logged and skipped
        // rather than raising an error.
        String position = _aemsDataConverter.getPosition(inSlot);
        final Wstype_ContainerData containerData = _aemsDataConverter.getContainerData(inContainer);
        setDbStack(position, containerData);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void ping()
            throws Ecn4Exception {
        TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();
        // The current nanoTime is used as an echo token; with token 123456789, success requires
        // AEMS to answer 123456789.
        long pingData = System.nanoTime();
        long pingResult;

        try {
            pingResult = tosAemsOperations.ping(pingData);

        } catch (AxisFault afe) {
            String errorMessage = "Axis error pinging AEMS";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);

        } catch (RemoteException re) {
            String errorMessage = "General error pinging AEMS";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }

        // A reply that arrives but differs from the token is still a failure, reported with both
        // values.
        if (pingData != pingResult) {
            String errorMessage = String.format("Ping to AEMS was answered, but with wrong result %d instead of %d.", pingResult, pingData);
            LOGGER.error(errorMessage);
            throw new Ecn4Exception(errorMessage);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDescription()
            throws Ecn4Exception {
        // The description takes the form "<version> : <environment>"; a null field is formatted as
        // the text null.
        TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();

        try {
            final Wstype_VersionInfoResult versionInfoResult = tosAemsOperations.getVersionInfo();
            // A missing version result gives null instead of an exception, so
            // synchronizeDataModels still goes on to the inventory step.
            if (versionInfoResult == null) {
                LOGGER.debug("Unable to retrieve AEMS version information. AEMS returned an empty value.");
                return null;
            }
            final String version = versionInfoResult.getVersion();
            final String environment = versionInfoResult.getEnvironment();
            String description = String.format("%s : %s", version, environment);
            return description;

        } catch (AxisFault afe) {
            String errorMessage = "Axis error finding the AEMS version";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);

        } catch (RemoteException re) {
            String errorMessage = "General error finding the AEMS version";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }
    }

    /**
     * Sets the specified data at the specified AEMS position. Does nothing if the position is blank.
     *
     * @param inAemsPosition   the position of the container on AEMS.
     * @param inContainerData the container at that position
     * @throws Ecn4Exception if AEMS rejects the data or an Axis or communication error occurs.
     */
    private void setDbStack(@Nullable String inAemsPosition, @Nullable Wstype_ContainerData inContainerData)
            throws Ecn4Exception {
        // Null, empty or whitespace-only positions return after a warning, so callers never get an
        // exception for an unmapped slot.
        if (StringUtils.isBlank(inAemsPosition)) {
            // The container id is only used for the log and is null when no container data was
            // passed, as in the listener's clear tasks.
            String containerId = inContainerData != null ? inContainerData.getId() : null;
            LOGGER.warn(String.format("Unable to send command to AEMS to set stack data with empty position for container >%s<", containerId));
            return;
        }

        final TosAemsOperations tosAemsOperations = (TosAemsOperations) _tosAemsOperationsFactory.create();

        try {
            if (LOGGER.isDebugEnabled()) {
                String containerId = inContainerData != null ? inContainerData.getId() : null;
                LOGGER.debug(String.format("About to send command to AEMS to set stack data for container >%s< for position >%s<", containerId, inAemsPosition));
            }

            // The listener passes null container data when it vacates a position, so the same call
            // both fills and clears AEMS positions.
            final Wstype_Result result = tosAemsOperations.setDbStack(inAemsPosition, inContainerData);
            final int value = result.getValue();
            // A non-zero value becomes an Ecn4Exception carrying the position and the AEMS result
            // details.
            if (value != 0) {
                String errorMessage = String.format("Cannot set stack data for position >%s< - %s.%s: %s",
                        inAemsPosition,
                        result.getValue(), result.getInfoCode(), result.getInfo());
                LOGGER.warn(errorMessage);
                throw new Ecn4Exception(errorMessage);
            }
            if (LOGGER.isDebugEnabled()) {
                String containerId = inContainerData != null ? inContainerData.getId() : null;
                LOGGER.debug(String.format("...successfully sent command to AEMS to set stack data for container >%s< for position >%s<", containerId, inAemsPosition));
            }

        } catch (AxisFault afe) {
            String errorMessage = "Axis error setting container data on AEMS through setDbStack";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, afe), afe);
            throw new Ecn4Exception(errorMessage, afe);

        } catch (RemoteException re) {
            String errorMessage = "General error setting container data on AEMS through setDbStack";
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, re), re);
            throw new Ecn4Exception(errorMessage, re);
        }
    }

    /**
     * Listens to domain model changes and synchronizes ECN4 data with AEMS data.
     */
    private final class AemsSynchronizerDomainModelEventListener implements IDomainModelEventListener {
        /**
         * Maps each container's natural key to the last (previous slot, current slot) pair
         * recorded as handled; the map is synchronized because both the event path and tasks run
         * by the asynchronous handler write to it.
         */
        @NotNull
        private final Map<ContainerNaturalKey, DoubleValue<String, String>> _containerPositionUpdates = Collections.synchronizedMap(new HashMap<ContainerNaturalKey, DoubleValue<String, String>>());
        /**
         * Receives the notifier tasks queued by updateAemsInventoryIfNeeded; it is created with
         * the listener and terminated in detach.
         */
        @NotNull
        private final AscAsynchronousNotifierHandler _ascAsynchronousNotifierHandler = new AscAsynchronousNotifierHandler(AemsInventorySynchronizer.this._context);

        /**
         * Attaches this listener.
         */
        @Override
        public void attach() {
            // The three mappers match the three source types handled in domainModelChanged: work
            // executions, containers and container positions.
            AemsInventorySynchronizer.this._context.getWorkExecutionMapper().addDomainModelListener(AemsInventorySynchronizer.this._aemsDomainObjectListener);
            AemsInventorySynchronizer.this._context.getContainerMapper().addDomainModelListener(AemsInventorySynchronizer.this._aemsDomainObjectListener);
            AemsInventorySynchronizer.this._context.getContainerPositionMapper().addDomainModelListener(AemsInventorySynchronizer.this._aemsDomainObjectListener);
        }

        /**
         * Detaches this listener.
         */
        @Override
        public void detach() {
            // Removes the listener from the same three mappers it was added to in attach.
            AemsInventorySynchronizer.this._context.getWorkExecutionMapper().removeDomainModelListener(AemsInventorySynchronizer.this._aemsDomainObjectListener);
            AemsInventorySynchronizer.this._context.getContainerMapper().removeDomainModelListener(AemsInventorySynchronizer.this._aemsDomainObjectListener);
            AemsInventorySynchronizer.this._context.getContainerPositionMapper().removeDomainModelListener(AemsInventorySynchronizer.this._aemsDomainObjectListener);

            // Terminate the notifier handler
            _ascAsynchronousNotifierHandler.terminate();
        }

        /**
         * Returns the description of this listener.
         *
         * @return the description of this listener.
         */
        @Override
        @NotNull
        public String describe() {
            return "forwards inventory changes to the ASC";
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void domainModelChanged(@NotNull final DomainModelEvent inEvent) {
            // Each event is routed by its type and then by its source class; sources that are not
            // handled fall through without action.
            IDomainObject source = inEvent.getSource();
            switch (inEvent.getType()) {
                // An inserted container is treated as moving from no slot to its current slot, and
                // the last-update map is left untouched.
                case INSERT:
                    if (source instanceof Container) {
                        // When a container flexes in, explicitly notify ASC
                        Container container = (Container) source;
                        ContainerPosition containerPosition = container.getPosition();
                        updateAemsInventoryIfNeeded(container, null, containerPosition.getLocSlot(), false);
                    }
                    break;

                case UPDATE:
                    if (source instanceof ContainerPosition) {
                        // When the position of the container changes, notify ASC
                        ContainerPosition containerPosition = (ContainerPosition) source;
                        // The position's key is used to look up the container, so a position
                        // without a matching container is logged and ignored.
                        long containerKey = containerPosition.getKey();
                        Container container = AemsInventorySynchronizer.this._context.getContainerMapper().getByKey(containerKey);
                        if (container == null) {
                            LOGGER.error(String.format("Unable to find container with key >%s<", containerKey));
                            return;
                        }

                        String previousPosition = containerPosition.getPreviousLocSlot();
                        String currentPosition = containerPosition.getLocSlot();
                        DoubleValue<String, String> lastPositionUpdate = getLastContainerPositionUpdate(container.getNaturalKey());
                        // Suppresses a repeat: if the last recorded pair is ("A","B") and this
                        // event again reports A to B, nothing is sent, while A to C is handled;
                        // ObjectUtils.equals treats two nulls as equal.
                        boolean positionUpdateAlreadySent = lastPositionUpdate != null &&
                                ObjectUtils.equals(lastPositionUpdate.getFirst(), previousPosition) &&
                                ObjectUtils.equals(lastPositionUpdate.getSecond(), currentPosition);
                        if (!positionUpdateAlreadySent) {
                            // Passing true records the pair once the update is handled, so the
                            // check above can recognise the same move next time.
                            updateAemsInventoryIfNeeded(container, previousPosition, currentPosition, true);
                        }
                    } else if (source instanceof WorkExecution) {
                        // When the carry of a container gets underway, remove the container from its slot in the ASC inventory
                        WorkExecution workExecution = (WorkExecution) source;
                        // The work execution's key is used to look up the work instruction;
                        // without one the event is logged and dropped.
                        long containerKey = workExecution.getKey();
                        WorkInstruction workInstruction = AemsInventorySynchronizer.this._context.getWorkInstructionMapper().getByKey(containerKey);
                        if (workInstruction == null) {
                            LOGGER.error(String.format("Unable to find work instruction with key >%s<", containerKey));
                            return;
                        }
                        Container container = workInstruction.getContainer();
                        // A work instruction with no container produces no AEMS update.
                        if (container == null) {
                            return;
                        }

                        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                        WorkExecutionMoveStage previousMoveStage = workExecution.getPreviousMoveStageEnum();
                        // Only the transition into CARRY_UNDERWAY counts; further updates while
                        // the carry is already underway are ignored.
                        if (moveStage == WorkExecutionMoveStage.CARRY_UNDERWAY && previousMoveStage != WorkExecutionMoveStage.CARRY_UNDERWAY) {
                            // The container's current slot becomes the previous slot and the new
                            // slot is null, so the update follows the clear-previous-position
                            // branch.
                            updateAemsInventoryIfNeeded(container, container.getLocSlot(), null, false);
                        }
                    }
                    break;

                // A removed container is treated as leaving its slot for no slot, which also leads
                // to the clear branch.
                case REMOVE:
                    if (source instanceof Container) {
                        // When a container flexes out, explicitly notify ASC
                        Container container = (Container) source;
                        ContainerPosition containerPosition = container.getPosition();
                        updateAemsInventoryIfNeeded(container, containerPosition.getLocSlot(), null, false);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Synchronize the current container position, unless the movement was completed by automated equipment, when:
         * - The container has a position update from a slot in the transfer zone
         * - The container has a position update to a slot in the transfer zone
         * - The container has a position update to a slot on the ASC stack
         * <p/>
         * If the new slot is neither on the ASC stack nor in the transfer zone, and AEMS reports that this particular container occupies the previous position, that position is cleared on AEMS.
         * <p/>
         * To avoid race conditions between completing the asynchronous task and thus updating the last container position update, we set the last container position update in the asynchronous task as well
         *
         * @param inContainer                     the container that changed position
         * @param inPreviousLocSlot               the previous slot of the container
         * @param inCurrentLocSlot                the current slot of the container
         * @param inSetLastContainerPositionUpdate whether to set the last container position update
         */
        private void updateAemsInventoryIfNeeded(@NotNull final Container inContainer, @Nullable final String inPreviousLocSlot, @Nullable final String inCurrentLocSlot, final boolean inSetLastContainerPositionUpdate) {
            ContainerPosition containerPosition = inContainer.getPosition();
            ContainerMovement containerMovement = containerPosition.getMovement();

            // Relevant moves are those out of or into the WS transfer zone or into the ASC stack;
            // for example, ASC stack to a slot in neither area passes none of the three checks and
            // is not sent.
            boolean hasPositionMovedInOrOutOfWSTZOrIsInASCStack = _aemsDataConverter.isInWSTransferZone(inPreviousLocSlot) ||
                    _aemsDataConverter.isInWSTransferZone(inCurrentLocSlot) ||
                    _aemsDataConverter.isInAscStack(inCurrentLocSlot);
            // A missing movement counts as not automated; the area check above runs before this
            // one, so both have to pass before AEMS is contacted.
            boolean completedByAutomatedEquipment = containerMovement != null && containerMovement.isCompletedByAutomatedEquipment();

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Observed position update from >%s< to >%s<...", inPreviousLocSlot, inCurrentLocSlot));
            }
            if (!hasPositionMovedInOrOutOfWSTZOrIsInASCStack) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...position update does not involve WSTZ or ASC Stack and is not required to be sent to AEMS"));
                }
                return;
            } else if (completedByAutomatedEquipment) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...position update completed by ASC and is not required to be sent to AEMS"));
                }
                return;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...position update required to be sent to AEMS"));
                }
            }

            try {
                // Container data is built before the branches, so a conversion error is caught and
                // logged below even when a position is only being cleared.
                final Wstype_ContainerData containerData = _aemsDataConverter.getContainerData(inContainer);

                // When the new slot is in either area, the container is written to its new AEMS
                // position unless AEMS already records it there.
                if (_aemsDataConverter.isInWSTransferZone(inCurrentLocSlot) || _aemsDataConverter.isInAscStack(inCurrentLocSlot)) {
                    String position = _aemsDataConverter.getPosition(inCurrentLocSlot);
                    // Check if this position update has already been sent to AEMS
                    boolean currentPositionUpdateKnownByAems = isContainerKnownByAems(inContainer.getNaturalKey(), position);
                    if (!currentPositionUpdateKnownByAems) {
                        // The task captures position, data and flag; the last-update map is
                        // written only after setDbStack succeeds, because an exception from
                        // setDbStack skips that step.
                        ICheAsynchronousNotifier task = new ICheAsynchronousNotifier() {
                            public void notifyChe()
                                    throws Ecn4Exception {
                                setDbStack(position, containerData);
                                if (inSetLastContainerPositionUpdate) {
                                    setLastContainerPositionUpdate(inContainer.getNaturalKey(), inPreviousLocSlot, inCurrentLocSlot);
                                }
                            }
                        };
                        this._ascAsynchronousNotifierHandler.addAscAsynchronousNotifier(task);

                    } else {
                        // When AEMS already has the container there, the pair is recorded at once
                        // so a repeated event is suppressed by the UPDATE check.
                        if (inSetLastContainerPositionUpdate) {
                            setLastContainerPositionUpdate(inContainer.getNaturalKey(), inPreviousLocSlot, inCurrentLocSlot);
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...AEMS already knows about container >%s< being at position >%s< and update is not required to be sent to AEMS again", inContainer.getNaturalKey(), position));
                        }
                    }

                } else {
                    // Here the new slot is in neither area, so the filter above means the previous
                    // slot was in the WS transfer zone; that previous position is the one
                    // examined.
                    String position = _aemsDataConverter.getPosition(inPreviousLocSlot);
                    // Check if the previous position update is known to AEMS
                    boolean previousPositionKnownByAems = isContainerKnownByAems(inContainer.getNaturalKey(), position);
                    // The previous position is cleared only when AEMS shows this same container
                    // there, so a position now held by another container is left alone.
                    if (previousPositionKnownByAems) {
                        ICheAsynchronousNotifier task = new ICheAsynchronousNotifier() {
                            public void notifyChe()
                                    throws Ecn4Exception {
                                // Null container data clears the position through setDbStack.
                                setDbStack(position, null);
                                if (inSetLastContainerPositionUpdate) {
                                    setLastContainerPositionUpdate(inContainer.getNaturalKey(), inPreviousLocSlot, inCurrentLocSlot);
                                }
                            }
                        };
                        this._ascAsynchronousNotifierHandler.addAscAsynchronousNotifier(task);

                    } else {
                        if (inSetLastContainerPositionUpdate) {
                            setLastContainerPositionUpdate(inContainer.getNaturalKey(), inPreviousLocSlot, inCurrentLocSlot);
                        }
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...AEMS does not know about container >%s< being at position >%s< and update must not be sent to AEMS", inContainer.getNaturalKey(), position));
                        }
                    }
                }
            } catch (Ecn4Exception ecn4Ex) {
                LOGGER.error(String.format("Error notifying AEMS about position update of %s from >%s< to >%s<", inContainer.toLogString(), inPreviousLocSlot, inCurrentLocSlot), ecn4Ex);
            }
        }

        /**
         * Returns the last container update for the specified container.
         *
         * @param inContainerNaturalKey the natural key of the container.
         * @return the last container update.
         */
        @Nullable
        private DoubleValue<String, String> getLastContainerPositionUpdate(@NotNull final ContainerNaturalKey inContainerNaturalKey) {
            // A plain lookup in the synchronized map; null means no update has been recorded for
            // that container.
            DoubleValue<String, String> lastPositionUpdate = this._containerPositionUpdates.get(inContainerNaturalKey);

            if (lastPositionUpdate != null && LOGGER.isDebugEnabled()) {
                String previousPosition = lastPositionUpdate.getFirst();
                String currentPosition = lastPositionUpdate.getSecond();
                LOGGER.debug(String.format("Found last container update for >%s< with previous position >%s< and current position >%s<", inContainerNaturalKey, previousPosition, currentPosition));
            }

            return lastPositionUpdate;
        }

        /**
         * Sets the last container update for the specified container.
         *
         * @param inContainerNaturalKey the natural key of the container.
         * @param inPreviousLocSlot     the previous slot of the container.
         * @param inCurrentLocSlot      the current slot of the container.
         */
        private void setLastContainerPositionUpdate(@NotNull final ContainerNaturalKey inContainerNaturalKey, @Nullable final String inPreviousLocSlot, @Nullable final String inCurrentLocSlot) {
            // Each container keeps one pair only, so a new record replaces the earlier one.
            DoubleValue<String, String> lastPositionUpdate = new DoubleValue<String, String>(inPreviousLocSlot, inCurrentLocSlot);
            this._containerPositionUpdates.put(inContainerNaturalKey, lastPositionUpdate);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Setting last container update for >%s< with previous position >%s< and current position >%s<", inContainerNaturalKey, inPreviousLocSlot, inCurrentLocSlot));
            }
        }

        /**
         * Checks whether AEMS knows about the specified container at the specified position.
         *
         * @param inContainerNaturalKey the natural key of the container.
         * @param inPosition            the position to check.
         * @return <tt>true</tt> if AEMS knows about the container at the specified position.
         * @throws Ecn4Exception if communication with AEMS is not possible.
         */
        private boolean isContainerKnownByAems(@NotNull final ContainerNaturalKey inContainerNaturalKey, @Nullable final String inPosition)
                throws Ecn4Exception {
            // A null position answers false without contacting AEMS; otherwise AEMS is queried and
            // any call failure propagates to the caller.
            AscContainer ascContainer = inPosition != null ? getContainerAtPosition(inPosition) : null;
            ContainerNaturalKey containerId = ascContainer != null ? ascContainer.getContainerId() : null;
            // True only when AEMS returns a container whose id equals the given natural key; an
            // empty position or a different container gives false.
            boolean positionUpdateAlreadySent = containerId != null && ObjectUtils.equals(inContainerNaturalKey, containerId);
            return positionUpdateAlreadySent;
        }
    }

    /**
     * One logger shared by the outer class, its inner listener and the anonymous action and
     * notifier tasks.
     */
    private static final Logger LOGGER = Logger.getLogger(AemsInventorySynchronizer.class);
}
