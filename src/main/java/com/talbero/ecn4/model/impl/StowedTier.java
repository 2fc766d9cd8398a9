/*
 * Collects the positionables of one tier of a yard stack whose moves are not underway, computing
 * the set once in the constructor. The constructor runs a read action against the context's
 * storage index. It looks up the storage for the stack and passes its positionables to
 * processPositionables. That method filters them by tier, by requested class and by
 * work-instruction move stage, using getIsMoveUnderway for the stage test. The result is held in
 * _contents and exposed read-only through getContents; nothing is recomputed later, so the list
 * reflects storage as it was at construction.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.ecn4.model.api.IStorageIndex;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents the Positionables in the yard Stack that are stowed in
 * the same tier.
 */
public class StowedTier {

    /**
     * If the stack has no storage, the action returns early and the tier is left empty instead of
     * failing.
     */
    public StowedTier(@NotNull XpsYardStack inStack,
                      int inTier,
                      @NotNull Class<?> inPositionableClass,
                      @NotNull IEcn4Context inContext) {
        _stack = inStack;
        _tier = inTier;
        _context = inContext;
        // Must be created before the action runs because processPositionables appends to it; the
        // anonymous action also reads _stack and _context, so those are assigned first.
        _contents = new LinkedList<IPositionable>();
        AbstractAction<Void> action = new AbstractReadAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IStorageIndex storageIndex = _context.getStorageIndexManager().getStorageIndex();
                IStorage storage = storageIndex.getStorage(_stack);
                if (storage == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("No storage found for yard stack >%s<", _stack));
                    }
                    return;
                }
                Collection<IPositionable> positionables = storage.getPositionables();
                processPositionables(positionables, inPositionableClass);
            }

        };
        // The contents are filled while this action executes, and its result is checked before the
        // constructor returns.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }

    /**
     * Keeps a positionable when its tier equals _tier, it matches the requested class, and its
     * move is not underway. When inPositionableClass is neither Container nor WorkInstruction, no
     * type check happens: workInstruction stays null, the stage defaults to PLANNED and
     * getIsMoveUnderway returns false, so every positionable in the tier is kept.
     */
    private void processPositionables(@NotNull Collection<IPositionable> inPositionables, @NotNull Class<?> inPositionableClass) {
        // One handler is reused to read the tier of each positionable in the loop.
        PositionableHandler positionableHandler = new PositionableHandler(_context);
        for (IPositionable positionable: inPositionables) {
            int tier = positionableHandler.getTier(positionable);
            if (_tier != tier) {
                continue; // Not in the same tier
            }
            WorkInstruction workInstruction;
            if (inPositionableClass.equals(Container.class)) {
                if (!(positionable instanceof  Container)) {
                    continue; // Not a Container
                }
                Container container = (Container) positionable;
                if (VisitState.isInVisibleToEcn4(container.getVisitStateEnum())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Found retired container >%s<", container.toLogString()));
                    }
                    continue; // Skip retired containers.
                }
                // A container with no next work instruction yields null here, is then treated as
                // PLANNED, and so stays in the tier.
                workInstruction = container.getNextWorkInstruction(_context);
            } else if (inPositionableClass.equals(WorkInstruction.class)) {
                if (!(positionable instanceof WorkInstruction)) {
                    continue; // Not a WorkInstruction
                }
                workInstruction = (WorkInstruction) positionable;
            } else {
                workInstruction = null;
            }
            // Defaulting a null workInstruction to PLANNED means getIsMoveUnderway always receives
            // a non-null stage and takes its null-instruction branch.
            WorkExecutionMoveStage moveStage = workInstruction == null ? WorkExecutionMoveStage.PLANNED
                    : workInstruction.getWorkExecution().getMoveStageEnum();
            // A real work instruction with no move stage is skipped rather than passed on, since
            // getIsMoveUnderway requires a non-null stage.
            if (moveStage == null && workInstruction != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Found workInstruction with move stage null: >%s<", workInstruction.toLogString()));
                }
                continue;
            }
            boolean isUnderway = getIsMoveUnderway(moveStage, workInstruction);
            if (isUnderway) {
                continue;
            }
            // this Container/WorkInstruction is not underway, so it stays in the tier.
            _contents.add(positionable);
        }
    }

    /**
     * Returns whether CARRY_READY comes before the stage, with exemptions for CARRY_COMPLETE.
     * Example: a CARRY_COMPLETE move whose stack block is a transfer zone and whose loc type is
     * not the vessel type returns false and stays in the tier; with the vessel loc type it falls
     * through to the stage comparison.
     */
    private boolean getIsMoveUnderway(@NotNull WorkExecutionMoveStage inMoveStage,
                                      @Nullable WorkInstruction inWorkInstruction) {
        if (inWorkInstruction == null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Trying to determine if it is a Move Underway, WorkInstruction is null");
            }
            return false;
        }
        //A move past CARRY_READY counts as underway, except a CARRY_COMPLETE move whose container
        //is in a QC transfer zone, or whose stack is in a transfer zone with a non-vessel loc type.
        if (WorkExecutionMoveStage.CARRY_COMPLETE.equals(inMoveStage)) {
            Container container = inWorkInstruction.getContainer();
            if (container.getContainerPosition().isInQCTransferZone(_context)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Found a CARRY_COMPLETE container >%s< in QCL area >%s< , Skipping the isMoveUnderWay validation ",
                            container.toLogString(),
                            container.getLocSlot()));
                }
                return false;
            }
            // Got here, see if the stack is within a transfer zone
            IXpsYardBlock yardBlock = _stack.getBlock();

            if (yardBlock != null && yardBlock.isTransferZone()) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Found a CARRY_COMPLETE container >%s< in a TransferZone area >%s<",
                            container.toLogString(),
                            container.getLocSlot()));
                }
                //now check if the work instruction's loc type is vessel
                Character locType = inWorkInstruction.getLocType();
                if (!AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format(
                                "Found a CARRY_COMPLETE,  container >%s< ,currently in a Transfer zone area >%s<, LocType not Vessel,Skipping the isMoveUnderWay validation ",
                                container.toLogString(),
                                container.getLocSlot()));
                    }
                    return false;
                }

            }

        }
        // Every other case is underway exactly when CARRY_READY precedes the stage.
        return WorkExecutionMoveStage.CARRY_READY.isBefore(inMoveStage);
    }
    
    public int getTier() {
        return _tier;
    }

    @NotNull
    public List<IPositionable> getContents() {
        // Callers get a read-only view; the list keeps the order in which storage returned the
        // positionables.
        return Collections.unmodifiableList(_contents);
    }

    private @NotNull final XpsYardStack _stack;
    private final int _tier;
    private @NotNull final List<IPositionable> _contents;
    private @NotNull final IEcn4Context _context;
    private static final Logger LOGGER = Logger.getLogger(StowedTier.class);
}
