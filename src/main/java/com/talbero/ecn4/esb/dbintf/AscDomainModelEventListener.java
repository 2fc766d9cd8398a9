/*
 * Turns domain model update events into ASC interface messages. attach() creates the ASC
 * operations object and registers this listener with four mappers, so it must run before any event
 * is handled. Only UPDATE events are acted on, and they are routed by the type of their source
 * object. A completed work execution whose put CHE is an ASC sends an update transport order. A
 * rejected ASC work assignment sends a cancel order unless its raw status is already an abort. A
 * container position change is classified by AscUtil.determineDirection and sends transfer point
 * or transfer point status messages. Mule and Ecn4 failures are logged and not rethrown.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatus;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AscTransportOrder;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.impl.ContainerByContainerPositionIndexer;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.WorkInstructionByWorkExecutionIndexer;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.TruckOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.TripleNotNullableValue;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;

/**
 * Listens for updates of work executions, work assignments and container positions and forwards them to the ASC.
 *
 */
final class AscDomainModelEventListener implements IDomainModelEventListener {

    /**
     * The ASC operations object is not created here; it stays null until attach() builds it from
     * the factory.
     */
    AscDomainModelEventListener(@NotNull final ICheOperationsFactory inOperationsFactory,
                                @NotNull final IEcn4Context inContext) {
        _operationsFactory = inOperationsFactory;
        _context = inContext;
        // One CheHandler is built from the context and reused to resolve the put CHE of every
        // completed work execution.
        _cheHandler = new CheHandler(_context);
    }

    /**
     * Forwards update events to the type-specific handlers.
     *
     * @param inEvent updates to mapped objects
     */
    @Override
    public void domainModelChanged(@NotNull final DomainModelEvent inEvent) {
        // Events of any type other than UPDATE are ignored.
        final IDomainObject source = inEvent.getSource();
        if (inEvent.getType() == DomainModelEvent.DomainModelEventType.UPDATE) {
            handleComponentUpdates(source, inEvent.getUpdater());
        }
    }

    /**
     * Delegates event updates to type-specific handlers for ASC messaging.
     *
     * @param inSource  - the source of the update
     * @param inUpdater - the names of the updater
     */
    private void handleComponentUpdates(@NotNull final IDomainObject inSource, @NotNull final Updater inUpdater) {
        // Each instanceof check runs on its own rather than as an else-if chain; the transfer
        // point flag only guards the container position branch.
        if (inSource instanceof WorkExecution) {
            final WorkExecution workExecution = (WorkExecution) inSource;
            handleWorkExecutionUpdate(workExecution);
        }

        if (inSource instanceof WorkAssignment) {
            final WorkAssignment workAssignment = (WorkAssignment) inSource;
            handleWorkAssignmentUpdate(workAssignment);
        }

        if (inSource instanceof ContainerPosition) {
            // When the ASC service has transfer points disabled, container position updates send
            // nothing.
            if (!_context.getAscService().isTransferPointEnabled()) { return; }

            final ContainerPosition containerPosition = (ContainerPosition) inSource;
            handleContainerPositionUpdate(containerPosition, inUpdater);
        }
    }

    /**
     * If the ASC is the put che for a complete WorkExecution,
     * then get the related WIs/WAs and send an update transport order CCP interface message to the ASC.
     *
     * @param inWorkExecution the updated work execution
     */
    private void handleWorkExecutionUpdate(@NotNull final WorkExecution inWorkExecution) {
        // A work execution with no resolvable move stage is logged as an error and dropped; only
        // COMPLETE goes any further.
        final WorkExecutionMoveStage moveStageEnum = inWorkExecution.getMoveStageEnum();
        if (moveStageEnum == null) {
            LOGGER.error(String.format("Unknown moveStage %s", inWorkExecution.toLogString()));
            return;
        }

        if (WorkExecutionMoveStage.COMPLETE.equals(moveStageEnum)) {
            // The put CHE decides the case; an unknown id is logged and dropped, and a CHE of any
            // kind other than ASC is ignored.
            final Che che = _cheHandler.getCheByCheID(inWorkExecution.getPutCheId());
            if (che == null) {
                LOGGER.error(String.format("Unknown cheId %d", inWorkExecution.getPutCheId()));
                return;
            }
            if (CheKind.ASC.equals(che.getCheKindEnum())) {
                try {
                    // The indexer is looked up by name and cast, so the registered name must map
                    // to a WorkInstructionByWorkExecutionIndexer.
                    final WorkInstructionByWorkExecutionIndexer workExecutionIndexer =
                            (WorkInstructionByWorkExecutionIndexer) _context.getIndexer("WorkInstructionByWorkExecution");
                    final List<WorkInstruction> workInstructions = workExecutionIndexer.getDomainObjects(inWorkExecution.getKey());
                    if (!workInstructions.isEmpty()) {
                        // Only the first work instruction for the execution is used to build the
                        // order.
                        final WorkInstruction workInstruction = workInstructions.get(0);
                        final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(_context);
                        // Only the first entry of the finalized assignment list for this CHE is
                        // checked, as the latest assignment.
                        final List<WorkAssignment> workAssignments = workAssignmentHandler.getRelatedFinalizedWorkAssignmentsForChe(che);
                        if (!workAssignments.isEmpty()) {
                            final WorkAssignment lastWorkAssignment = workAssignments.get(0);
                            // The order is sent only if all three checks pass: that assignment is
                            // COMPLETED, it belongs to the same put CHE, and its completion data
                            // names this work instruction's key; otherwise only a warning is
                            // logged.
                            if (WorkAssignmentStatus.COMPLETED.equals(lastWorkAssignment.getStatusEnum()) &&
                                    lastWorkAssignment.getChe().getCheId().equals(inWorkExecution.getPutCheId()) &&
                                    containsWorkInstruction(lastWorkAssignment, workInstruction)) {
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info(String.format("sending UPDATE TRANSPORT ORDER %s", inWorkExecution.toLogString()));
                                }
                                // Needs _operations, so attach() must have run first.
                                _operations.updateOrder(new AscTransportOrder.Builder(lastWorkAssignment, workInstruction, _context).build());
                            } else {
                                LOGGER.warn(String.format("Skipped UPDATE TRANSPORT ORDER as it may be triggered by manual interaction: %s", workInstruction.toLogString()));
                            }
                        } else {
                            LOGGER.warn(String.format("Unable to get WA for %s from WA history", che.toLogString()));
                        }
                    } else {
                        LOGGER.warn(String.format("Unable to find WI for %s", inWorkExecution.toLogString()));
                    }
                } catch (final MuleException e) {
                    LOGGER.error(String.format("Mule Error updating Transport Order Status for ASC %s, key %s",
                            che.getNaturalKey(), inWorkExecution.toLogString()), e);
                } catch (final Ecn4Exception e) {
                    LOGGER.error(String.format("Ecn4 Error updating Transport Order Status for ASC %s, key %s",
                            che.getNaturalKey(), inWorkExecution.toLogString()), e);
                }
            }
        }
    }

    /**
     * Scans the assignment's completion data in order and returns true on the first entry whose WI
     * key equals the instruction's key; an empty list gives false.
     */
    private static boolean containsWorkInstruction(@NotNull final WorkAssignment inWorkAssignment,
                                                   @NotNull final WorkInstruction inWorkInstruction) {
        final List<WorkAssignment.CompletionData> completionDataList = inWorkAssignment.getCompletionData();
        for (final WorkAssignment.CompletionData completionData : completionDataList) {
            // equals is called on the instruction's key, so a completion entry with no WI key just
            // fails to match.
            if (inWorkInstruction.getKey().equals(completionData.getWiKey())) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the Che is an ASC, the WA has been rejected and its rawStatus is not ABORTED,
     * then send a cancellation CCP interface message to the ASC.
     *
     * @param inWorkAssignment the updated work assignment
     */
    private void handleWorkAssignmentUpdate(@NotNull final WorkAssignment inWorkAssignment) {
        // Only assignments whose CHE is an ASC are considered, and of those only ones with status
        // REJECTED.
        final Che che = inWorkAssignment.getChe();
        if (CheKind.ASC == che.getCheKindEnum()) {
            final String identifier = inWorkAssignment.getIdentifier();
            final WorkAssignmentStatus workAssignmentStatus = inWorkAssignment.getStatusEnum();
            if (WorkAssignmentStatus.REJECTED.equals(workAssignmentStatus)) {
                try {
                    // When the raw status already reads as an abort, no cancel is sent, so an
                    // order the ASC has already aborted is not cancelled a second time.
                    if (!AscOperationalStatus.isAbort(inWorkAssignment.getRawStatus())) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("sending CANCEL TRANSPORT ORDER %s", inWorkAssignment.toLogString()));
                        }
                        // The cancel is keyed by the assignment identifier alone.
                        _operations.cancelOrder(identifier);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Skipping >%s< >%s< Cancel Update because it is already ABORTED!",
                                    inWorkAssignment.toLogString(), identifier));
                        }
                    }
                } catch (final MuleException e) {
                    LOGGER.error(String.format("Mule Error sending Transport Order Cancellation for ASC %s, key %s",
                            che.getNaturalKey(), identifier), e);
                }
            }
        }
    }

    /**
     * Determines the transfer point direction of a container position update and sends the
     * matching transfer point message to the ASC. XPS gate updates are skipped; Mule errors are logged.
     *
     * @param inContainerPosition the updated container position
     * @param inUpdater           the updater of the position
     */
    private void handleContainerPositionUpdate(@NotNull final ContainerPosition inContainerPosition, @NotNull final Updater inUpdater) {
        // Gate lane delivery and receival updates from XPS are dropped before the direction is
        // worked out, so they never reach the transfer point handlers.
        final boolean isXpsGateUpdate = XPS_GATE_UPDATERS.contains(inUpdater);
        if (isXpsGateUpdate) {
            if (LOGGER.isDebugEnabled()) {
                // The null fallbacks only affect the debug text.
                final String cntrPos = (inContainerPosition.getLocSlot() == null) ? "<unknown pos>" : inContainerPosition.getLocSlot();
                final String updater = (inUpdater.toString() == null) ? "<unknown updater>" : inUpdater.toString();
                LOGGER.debug(String.format("[TPS] Skipped XPS-gate update %s at position %s", updater, cntrPos));
            }
            return;
        }

        try {
            // The triple holds the current slot first, the direction second and the previous slot
            // third; the debug line prints it as direction @ previous->current.
            final TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> direction =
                    AscUtil.determineDirection(inContainerPosition, _context);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("[TPS] Container is %s @ %s->%s {Updater: %s}",
                        direction.getSecond().name(), direction.getThird(), direction.getFirst(), inUpdater.toString()));
            }

            // Each pair of landside and waterside directions goes to one handler; any other
            // direction is logged at info level and skipped.
            if (EnumSet.of(AscUtil.TransferPointDirection.INTRA_LANDSIDE_TRANSFER_POINT_CHANGE,
                    AscUtil.TransferPointDirection.INTRA_WATERSIDE_TRANSFER_POINT_CHANGE).contains(direction.getSecond())) {
                onIntraTPChange(inContainerPosition, direction, inUpdater);
            } else if (EnumSet.of(AscUtil.TransferPointDirection.ENTERING_LANDSIDE_TRANSFER_POINT,
                    AscUtil.TransferPointDirection.ENTERING_WATERSIDE_TRANSFER_POINT).contains(direction.getSecond())) {
                onEnteringLTPorWTP(inContainerPosition, direction, inUpdater);
            } else if (EnumSet.of(AscUtil.TransferPointDirection.LEAVING_LANDSIDE_TRANSFER_POINT,
                    AscUtil.TransferPointDirection.LEAVING_WATERSIDE_TRANSFER_POINT).contains(direction.getSecond())) {
                onLeavingLTPorWTP(inContainerPosition, direction, inUpdater);
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("[TPS] Skipped TRANSFER POINT update at %s", inContainerPosition.toLogString()));
                }
            }
        } catch (final MuleException e) {
            LOGGER.error(String.format("Mule Error updating Transfer Point Status @ %s", inContainerPosition.getNaturalKey()), e);
        }
    }

    /**
     * True only when both slots are ASC transfer zone positions and the current slot's block
     * differs from the previous one. Example: current slot in block A, previous in block B gives
     * true. A current slot with no bin or block gives false, while a resolved current block
     * against an unresolved previous one gives true.
     */
    private boolean isInterAscTransferZoneUpdate(final String inCurrentLocSlot, final String inPreviousLocSlot) {
        boolean retVal = false;
        if (TruckOperations.isASCTransferZonePosition(inCurrentLocSlot, _context) &&
                TruckOperations.isASCTransferZonePosition(inPreviousLocSlot, _context)) {
            final IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
            if (theYard == null) {
                // Thrown only once both slots have passed the transfer zone test; if either fails,
                // the yard model is never read.
                throw new IllegalStateException("Error retrieving yard model for determining interstack TZ move.");
            }

            final IXpsYardBin locSlotBin = theYard.getBinFromSlot(inCurrentLocSlot);
            final IXpsYardBin previousLocSlotBin = theYard.getBinFromSlot(inPreviousLocSlot);

            final IXpsYardBlock locBlock = (locSlotBin != null) ? locSlotBin.getBlock() : null;
            final IXpsYardBlock prevBlock = (previousLocSlotBin != null) ? previousLocSlotBin.getBlock() : null;

            if (locBlock != null) {
                retVal = !locBlock.equals(prevBlock);
            }
        }

        return retVal;
    }

    /**
     * Mirror of the inter-zone test: true only when both slots are transfer zone positions whose
     * bins resolve to the same block. If the current block cannot be resolved, the result is false
     * even when both are unresolved.
     */
    private boolean isIntraAscTransferZoneUpdate(final String inCurrentLocSlot, final String inPreviousLocSlot) {
        boolean retVal = false;
        if (TruckOperations.isASCTransferZonePosition(inCurrentLocSlot, _context) &&
                TruckOperations.isASCTransferZonePosition(inPreviousLocSlot, _context)) {
            final IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
            if (theYard == null) {
                throw new IllegalStateException("Error retrieving yard model for determining intrastack TZ move.");
            }

            final IXpsYardBin locSlotBin = theYard.getBinFromSlot(inCurrentLocSlot);
            final IXpsYardBin previousLocSlotBin = theYard.getBinFromSlot(inPreviousLocSlot);

            final IXpsYardBlock locBlock = (locSlotBin != null) ? locSlotBin.getBlock() : null;
            final IXpsYardBlock prevBlock = (previousLocSlotBin != null) ? previousLocSlotBin.getBlock() : null;

            if (locBlock != null) {
                retVal = locBlock.equals(prevBlock);
            }
        }

        return retVal;
    }

    /**
     * Handles a container entering a landside or waterside transfer point. An allowed XPS updater
     * moving it between transfer zones of different blocks is treated as a check tool move. A move
     * into a transfer zone from an unprotected slot, or any allowed XPS update, takes the inbound
     * path. Any other move is only logged.
     */
    private void onEnteringLTPorWTP(@NotNull final ContainerPosition inContainerPosition,
            @NotNull final TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> inDirection,
            @NotNull final Updater inUpdater)
            throws MuleException {
        final String currentLocSlot = inDirection.getFirst();
        final String previousLocSlot = inDirection.getThird();
        final boolean isXpsUpdate = XPS_ALLOWED_UPDATERS.contains(inUpdater);
        if (isXpsUpdate && isInterAscTransferZoneUpdate(currentLocSlot, previousLocSlot)) { // Check tool Case
            handleCheckToolUpdate(inContainerPosition, currentLocSlot, previousLocSlot);
        } else if ((TruckOperations.isASCTransferZonePosition(currentLocSlot, _context) &&
                !AscUtil.isProtectedPosition(previousLocSlot, _context))  || isXpsUpdate){
            // Inbound case: only road moves (or XPS updates) are forwarded
            boolean isRoadMove = false;
            // The road move test reads the next work instruction of the first container at the
            // position; with no container or no next instruction, the update counts as not a road
            // move.
            final ContainerByContainerPositionIndexer containerPositionIndexer =
                    (ContainerByContainerPositionIndexer) _context.getIndexer("ContainerByContainerPosition");
            final List<Container> containers = containerPositionIndexer.getDomainObjects(inContainerPosition.getKey());
            if (!containers.isEmpty()) {
                final Container container = containers.get(0);
                final WorkInstruction workInstruction = container.getNextWorkInstruction(_context);
                if (workInstruction != null) {
                    final WorkInstructionMoveKind moveKindEnum = workInstruction.getMoveKindEnum();
                    isRoadMove = ROAD_MOVES.contains(moveKindEnum);
                }
            }

            // Allowed XPS updates are sent even when the next move is not RECV or DLVR, because
            // isXpsUpdate is checked alongside isRoadMove.
            if (isRoadMove || isXpsUpdate) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("[TPS] Update3 TRANSFER POINT at %s", inContainerPosition.toLogString()));
                }
                final AscTransferPointStatus transferPointStatus =
                        new AscTransferPointStatus.Builder(inContainerPosition, null , inDirection, _context).build();
                _operations.updateTransferPoint(transferPointStatus);
            } else if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("[TPS] Skipped3 TRANSFER POINT update at %s", currentLocSlot));
            }
        } else if (LOGGER.isInfoEnabled()) { // If position has changed originated not from AscTransferZone Position
            LOGGER.info(String.format("[TPS] Skipped3 TRANSFER POINT update at %s as position update is originated from %s", currentLocSlot, previousLocSlot));
        }
    }


    /**
     * Handles a container leaving a transfer point: a check tool move between blocks as on entry,
     * an outbound move from a transfer zone to an unprotected slot or any allowed XPS update, or
     * else only a log line.
     */
    private void onLeavingLTPorWTP(@NotNull final ContainerPosition inContainerPosition,
            @NotNull final TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> inDirection,
            @NotNull final Updater inUpdater)
            throws MuleException {

        final String currentLocSlot = inDirection.getFirst();
        final String previousLocSlot = inDirection.getThird();
        final boolean isXpsUpdater = XPS_ALLOWED_UPDATERS.contains(inUpdater);
        if (isXpsUpdater && isInterAscTransferZoneUpdate(currentLocSlot, previousLocSlot)) { // Check tool Case
            handleCheckToolUpdate(inContainerPosition, currentLocSlot, previousLocSlot);
        } else if ((TruckOperations.isASCTransferZonePosition(previousLocSlot, _context) &&
                !AscUtil.isProtectedPosition(currentLocSlot, _context)) || isXpsUpdater) {
            //Outbound case
            AscTransferPointStatusEnum statusEnum = AscTransferPointStatusEnum.UnOccupied;
            String cheId = null;

            boolean isRoadMove = false;
            final ContainerByContainerPositionIndexer containerPositionIndexer =
                    (ContainerByContainerPositionIndexer) _context.getIndexer("ContainerByContainerPosition");
            final List<Container> containers = containerPositionIndexer.getDomainObjects(inContainerPosition.getKey());
            if (!containers.isEmpty()) {
                final Container container = containers.get(0);
                final WorkInstruction lastWorkInstruction = container.getLastWorkInstruction(_context);
                // Waterside exits never compute a CHE id or road move, so they are sent only for
                // allowed XPS updaters, with UnOccupied and a null CHE id.
                if (lastWorkInstruction != null && AscUtil.TransferPointDirection.LEAVING_LANDSIDE_TRANSFER_POINT.equals(inDirection.getSecond())) {
                    cheId = AscUtil.getCarrierId(lastWorkInstruction, _context);
                    final WorkInstructionMoveKind moveKindEnum = lastWorkInstruction.getMoveKindEnum();
                    isRoadMove = ROAD_MOVES.contains(moveKindEnum);
                    if (isRoadMove) {
                        final List<WorkInstruction> allWorkInstructionList = AscUtil.getWorkInstructions(lastWorkInstruction, true, _context);
                        // Only a list with more than one move can have uncompleted moves besides the current one
                        final boolean areThereUncompletedMoves = (allWorkInstructionList.size() > 1) &&
                                AscUtil.areThereAnyUncompletedMoves(allWorkInstructionList);
                        statusEnum = AscUtil.getTransferPointStatusByVehicleType(AscVehicleType.OTR, !areThereUncompletedMoves);
                    }
                }

                // XPS updates are forwarded even if the move is not a road move
                if (isRoadMove || isXpsUpdater) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("[TPS] Update2 TRANSFER POINT STATUS Status=%s cheId=%s at %s",
                                statusEnum, cheId, inContainerPosition.toLogString()));
                    }
                    final AscTransferPointStatus.Builder builder = new AscTransferPointStatus.Builder(inContainerPosition, statusEnum, inDirection, _context);
                    builder.setCheId(cheId);
                    _operations.updateTransferPointStatus(builder.build());
                } else if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("[TPS] Skipped2 TRANSFER POINT STATUS update at %s", currentLocSlot));
                }
            } else {
                LOGGER.error(String.format("Unable to find Container at %s", inContainerPosition.toLogString()));
            }
        } else if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("[TPS] Skipped TRANSFER POINT STATUS update at %s as position update not originated from TP %s", currentLocSlot, previousLocSlot));
        }
    }

    /**
     * Moves within one transfer point area are sent only for allowed XPS updaters, and only when
     * both slots are transfer zones of the same block; they are then handled as check tool moves.
     */
    private void onIntraTPChange(@NotNull final ContainerPosition inContainerPosition,
            @NotNull final TripleNotNullableValue<String, AscUtil.TransferPointDirection, String> inDirection,
            @NotNull final Updater inUpdater)
            throws MuleException {
        final String currentLocSlot = inDirection.getFirst();
        final String previousLocSlot = inDirection.getThird();
        final boolean isXpsUpdate = XPS_ALLOWED_UPDATERS.contains(inUpdater);
        if (!isXpsUpdate) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("[TPS] Skipped1 TRANSFER POINT STATUS update at %s ", currentLocSlot));
            }
            return;
        }

        if (isIntraAscTransferZoneUpdate(currentLocSlot, previousLocSlot)) {
            handleCheckToolUpdate(inContainerPosition, currentLocSlot, previousLocSlot);
        } else if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("[TPS] Skipped1 TRANSFER POINT STATUS update at %s as position update not originated to or from TP %s", currentLocSlot, previousLocSlot));
        }
    }

    /**
     * Sends two transfer point messages in order: first the previous slot as UnOccupied, then the
     * current slot with a status derived from the container. The next work instruction may be null
     * and is passed to both builders as it is.
     */
    private void handleCheckToolUpdate(@NotNull final ContainerPosition inContainerPosition,
            @NotNull final String inCurrentLocSlot, @NotNull final String inPreviousLocSlot) throws MuleException {
        final ContainerByContainerPositionIndexer containerPositionIndexer =
                (ContainerByContainerPositionIndexer) _context.getIndexer("ContainerByContainerPosition");
        final List<Container> containers = containerPositionIndexer.getDomainObjects(inContainerPosition.getKey());
        // With no container at the position, nothing is sent; the vacated slot is not released
        // either.
        if (containers.isEmpty()) {
            LOGGER.error(String.format("Unable to find Container at %s", inContainerPosition.toLogString()));
            return;
        } else {
            final Container container = containers.get(0);

            // When container moves from a check tool, it goes to Unoccupied
            final WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(_context);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("[TPS] Update4 %s TRANSFER POINT STATUS Status=%s at %s",
                        container.getNaturalKey(), AscTransferPointStatusEnum.UnOccupied, inPreviousLocSlot));
            }
            _operations.updateTransferPoint(new AscTransferPointStatus.Builder(nextWorkInstruction, container,
                    inPreviousLocSlot, AscTransferPointStatusEnum.UnOccupied, _context).build());

            // A chassis-like container, or a box married to a non-blank chassis, gives vehicle
            // type UTR; otherwise the type stays null for now.
            final boolean chassisLike = container.isChassisLike();
            AscVehicleType vehicleType = null;
            if (!chassisLike) {
                final String marriedChassis = container.getChassis();
                if (!StringUtils.isBlank(marriedChassis)) {
                    vehicleType = AscVehicleType.UTR;
                }
            } else {
                vehicleType = AscVehicleType.UTR;
            }

            // We'll find the vehicle type from the WI only if we don't have marriage information
            AscTransferPointStatusEnum statusEnum;
            // The work instruction is used only when there is no marriage information and a next
            // instruction exists: DLVR or RECV gives OTR and any other kind leaves null. Unlike
            // the leaving case, this status call has no size guard on the instruction list.
            if (vehicleType == null && nextWorkInstruction != null) {
                final WorkInstructionMoveKind moveKindEnum = nextWorkInstruction.getMoveKindEnum();
                vehicleType = (WorkInstructionMoveKind.DLVR.equals(moveKindEnum) || WorkInstructionMoveKind.RECV.equals(moveKindEnum)) ?
                        AscVehicleType.OTR : null;

                final List<WorkInstruction> allWorkInstructionList = AscUtil.getWorkInstructions(nextWorkInstruction, true, _context);
                final boolean areThereUncompletedMoves = AscUtil.areThereAnyUncompletedMoves(allWorkInstructionList);
                statusEnum = AscUtil.getTransferPointStatusByVehicleType(vehicleType, !areThereUncompletedMoves);
            } else {
                // Here the second argument is the chassis-like flag. Example: a bare chassis gives
                // (UTR, true), a married box gives (UTR, false), and an unmarried box with no next
                // instruction gives (null, false).
                statusEnum = AscUtil.getTransferPointStatusByVehicleType(vehicleType, chassisLike);
            }

            // Destination
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("[TPS] Update5 %s TRANSFER POINT STATUS Status=%s at %s",
                        container.getNaturalKey(), statusEnum, inCurrentLocSlot));
            }
            // The destination message goes out after the release of the previous slot, so the
            // vacated slot is updated before the new one.
            _operations.updateTransferPoint(new AscTransferPointStatus.Builder(nextWorkInstruction, container,
                    inCurrentLocSlot, statusEnum, _context).build());
        }
    }

    /**
     * The factory result is cast to AscOperations, so a factory of another type fails here with
     * ClassCastException before any listener is registered.
     */
    @Override
    public void attach() {
        _operations = (AscOperations) _operationsFactory.create();
        // Registers on the work instruction mapper as well, but an update whose source is a work
        // instruction matches none of the branches in handleComponentUpdates.
        _context.getWorkExecutionMapper().addDomainModelListener(this);
        _context.getWorkAssignmentMapper().addDomainModelListener(this);
        _context.getContainerPositionMapper().addDomainModelListener(this);
        _context.getWorkInstructionMapper().addDomainModelListener(this);
    }

    /**
     * Unregisters from the same four mappers as attach(); _operations is kept.
     */
    @Override
    public void detach() {
        _context.getWorkExecutionMapper().removeDomainModelListener(this);
        _context.getWorkAssignmentMapper().removeDomainModelListener(this);
        _context.getContainerPositionMapper().removeDomainModelListener(this);
        _context.getWorkInstructionMapper().removeDomainModelListener(this);
    }

    @Override
    @NotNull
    public String describe() {
        return "intercepts updates of various entities and forwards it to the ASC";
    }

	// member data ----------------------------------------------------------

    private static final Logger LOGGER = Logger.getLogger(AscDomainModelEventListener.class);

    /**
     * Updaters allowed through the check tool and XPS paths: their updates skip the road move test
     * and are the only ones accepted for moves within one transfer point.
     */
    public static final Collection<Updater> XPS_ALLOWED_UPDATERS = EnumSet.of(Updater.XPS_CHECK_TOOL, Updater.XPS_MANUAL_MOVE_COMPLETION);
    /**
     * XPS gate lane updaters whose container position updates are dropped before direction
     * handling.
     */
    protected static final Collection<Updater> XPS_GATE_UPDATERS = EnumSet.of(Updater.XPS_EXCH_LANE_DLVR, Updater.XPS_EXCH_LANE_RCVL);
    /**
     * Move kinds that count as road moves when deciding whether to forward entering or leaving
     * updates.
     */
    public static final Collection<WorkInstructionMoveKind> ROAD_MOVES = EnumSet.of(WorkInstructionMoveKind.RECV, WorkInstructionMoveKind.DLVR);

    private final IEcn4Context _context;
    @NotNull
    private final CheHandler _cheHandler;
    private final ICheOperationsFactory _operationsFactory;
    /**
     * Non-final because attach() assigns it after construction; every send path needs it to be
     * set.
     */
    private AscOperations _operations;
	
}
