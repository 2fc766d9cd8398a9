package com.talbero.ecn4.model.impl;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkInstructionHandler extends PositionableHandler {

    private static final Logger LOGGER = Logger.getLogger(WorkInstructionHandler.class);

    /**
     * True only for exactly two instructions that are both discharges; the order they come in
     * makes no difference.
     */
    public boolean isTwinDischargeWorkInstuctionSet(@NotNull Collection<WorkInstruction> inWorkInstructions) {
        if (inWorkInstructions.size() != 2) {
            return false;
        }
        WorkInstruction workInstruction1 = Iterables.get(inWorkInstructions, 0);
        WorkInstruction workInstruction2 = Iterables.get(inWorkInstructions, 1);
        return WorkInstructionMoveKind.DSCH.equals(workInstruction1.getMoveKindEnum())
                && WorkInstructionMoveKind.DSCH.equals(workInstruction2.getMoveKindEnum());
    }

    /**
     * Always returns a value, either a position, a point-of-work name, "TIP" or an empty string.
     * Rail and vessel locations are resolved through the queue's current point of work.
     */
    @NotNull
    private String getStraddleTruckArea(@NotNull WorkInstruction inWorkInstruction, @NotNull IUnit inUnit, @Nullable String inSlot,
                                        @Nullable Character inLocType) {

        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
        // For a yard slot the area comes from the slot and the unit's basic length; an empty
        // string means no area was found.
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocType)) {
            EquipBasicLengthEnum basicLength = inUnit.getNominalLength(_context).getBasicLength();
            String uiFullPositionWithTier = Ecn4Util.getAreaNameForYardSlot(inSlot, basicLength, _context);
            if (uiFullPositionWithTier != null) {
                return uiFullPositionWithTier;
            }

            // A work instruction dispatched to a TBD unit keeps the slot when it matches the unit's position
            boolean isTbdUnit = inWorkInstruction.isDispatchedToTbdUnit();
            if (isTbdUnit && inSlot != null) {
                // This cast relies on the instruction being dispatched to a TBD unit, so the unit
                // passed in must be a TbdUnit whenever isDispatchedToTbdUnit is true.
                TbdUnit tbdUnit = (TbdUnit) inUnit;
                String fromPos = tbdUnit.getLocSlot(_context);
                if (inSlot.equals(fromPos)) {
                    return inSlot;
                }
            }
            return "";

        } else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inLocType)) {
            WorkQueue workQueue = inWorkInstruction.getQueue();
            PointOfWork pointOfWork = workQueue != null ? workQueue.getCurrentPointOfWork(_context) : null;
            return pointOfWork != null ? pointOfWork.getName() : "";
        }

        String fromLocSlot = inWorkInstruction.getFromLocSlot();

        // A discharge not yet carried from its source slot is shown under its point of work
        if (WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum())
                && WorkExecutionMoveStage.isBeforeCarryUnderway(moveStage) && inSlot != null && fromLocSlot != null
                && fromLocSlot.toLowerCase().startsWith(inSlot.toLowerCase())) {
            String powName = inWorkInstruction.getPowName(_context);
            if (StringUtils.isBlank(powName)) {
                LOGGER.error(String.format("%s is not under a valid pow - assuming blank Area", inWorkInstruction.toErrorString()));
                return "";
            }
            return powName;
        }
        if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocType)) {
            WorkQueue workQueue = inWorkInstruction.getQueue();
            PointOfWork pointOfWork = workQueue != null ? workQueue.getCurrentPointOfWork(_context) : null;
            return pointOfWork != null ? pointOfWork.getName() : "";
        }
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType)) {
            // Truck positions are shown with '-' in place of '.'
            String stradPosition = StringUtils.replaceChars(inSlot, '.', '-');
            // A null slot shows as "TIP"; replaceChars returns null only when its input is null.
            return stradPosition != null ? stradPosition : "TIP";
        }
        if (AbstractXpsYardBin.LOC_TYPE_CHE.equals(inLocType)) {
            return inSlot != null ? inSlot : "";
        }

        return "";
    }

    @NotNull
    public String getStraddleTruckArea(@NotNull WorkInstruction inWorkInstruction, @Nullable String inSlot,
                                       @Nullable Character inLocType) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Find the straddle or truck Area for %s...",
                    inWorkInstruction.toLogString()));
        }
        // Without a unit no area can be worked out, so an empty string is returned.
        IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...Did not find straddle or truck area for %s because it has invalid unit",
                        inWorkInstruction.toLogString()));
            }
            return "";
        }
        String straddleTruckArea = getStraddleTruckArea(inWorkInstruction, unit, inSlot, inLocType);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...Found straddle or truck area %s for %s", straddleTruckArea,
                    inWorkInstruction.toLogString()));
        }
        return straddleTruckArea;
    }

    @NotNull
    public List<WorkInstruction> getRelatedActiveWorkInstructions(@NotNull List<WorkAssignment> inWorkAssignments) {
        List<WorkInstruction> retList = new ArrayList<WorkInstruction>();
        for (WorkAssignment workAssignment : inWorkAssignments) {
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
            for (WorkInstruction workInstruction : workInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                // "Active" means the carry is not yet complete; an instruction with no move stage
                // is left out.
                if (workExecutionMoveStage != null && workExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_COMPLETE)) {
                    retList.add(workInstruction);
                }
            }
        }
        return retList;
    }

    @NotNull
    public List<WorkInstruction> getRelatedNonCompleteWorkInstructions(
            @NotNull List<WorkAssignment> inWorkAssignments) {
        List<WorkInstruction> retList = new ArrayList<WorkInstruction>();
        for (WorkAssignment workAssignment : inWorkAssignments) {
            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
            for (WorkInstruction workInstruction : workInstructions) {
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                // The only difference from getRelatedActiveWorkInstructions is the later cutoff,
                // so an instruction whose carry is done but whose move is not complete is kept
                // here.
                if (workExecutionMoveStage != null && workExecutionMoveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) {
                    retList.add(workInstruction);
                }
            }
        }
        return retList;
    }

    // Two slots match when their blocks, or the blocks associated with them through a transfer zone, are equal
    private boolean isBlockMatch(@Nullable String inLocPosition1, @Nullable String inLocPosition2) {
        // Any missing slot, bin, block or yard model makes the match false and never throws.
        if ((inLocPosition1 == null) || (inLocPosition2 == null)) {
            return false;
        }
        IXpsYardBin wiYardBin1 = Ecn4Util.getBinFromSlot(inLocPosition1, _context);
        IXpsYardBin wiYardBin2 = Ecn4Util.getBinFromSlot(inLocPosition2, _context);
        if ((wiYardBin1 == null) || (wiYardBin2 == null)) {
            return false;
        }
        IXpsYardBlock block1 = wiYardBin1.getBlock();
        IXpsYardBlock block2 = wiYardBin2.getBlock();
        if ((block1 == null) || (block2 == null)) {
            return false;
        }
        IXpsYardModel yardModel = _context.getStorageIndexManager().getYardModel();
        if (yardModel == null) {
            return false;
        }
        IXpsTransferZoneAssociationManager tzManager = yardModel.getTZAssociationManager();

        // A protected bin is compared as its own block; any other block is replaced by the block
        // its transfer zone maps to, so two transfer-zone blocks that lead to the same yard block
        // still match.
        IXpsYardBlock wiYardBin1Block = block1.isProtectedBin() ? block1 : tzManager.getAssociatedBlock(block1, yardModel);
        IXpsYardBlock wiYardBin2Block = block2.isProtectedBin() ? block2 : tzManager.getAssociatedBlock(block2, yardModel);
        // If either block has no association the slots do not match, even when both raw blocks are
        // equal.
        return (wiYardBin1Block != null) && (wiYardBin2Block != null) && wiYardBin1Block.equals(wiYardBin2Block);
    }

    @Nullable
    public WorkInstruction getWorkInstructionForContainer(final long inKey) {
        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(_context) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                // The lookup runs inside a read action, and the handler built here takes its
                // context from the outer handler.
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(WorkInstructionHandler.this._context);
                WorkInstruction workInstruction = workInstructionHandler.getWorkInstructionByFilter(new IWorkInstructionFilter() {
                    @Override
                    public boolean accept(@NotNull WorkInstruction inCandidate) {
                        if (inCandidate.getContainer() != null) {
                            // The key is boxed here, so the match goes through equals on the
                            // container's key and not through reference equality.
                            return inCandidate.getContainer().getKey().equals(inKey);
                        }
                        return false;
                    }
                });
                inResult.setResultValue(workInstruction);
            }
        };
        ActionResult<WorkInstruction> result = action.execute();
        // Any failure raised inside the action is thrown again here; a null result only means that
        // no instruction holds this container.
        result.throwExceptionIfExists();
        WorkInstruction workInstruction = result.getResultValue();
        return workInstruction;
    }

    @NotNull
    public List<WorkInstruction> getActiveWorkInstructionsAssociatedWithChassis(@NotNull final String inChassisID,
                                                                                @NotNull IEcn4Context inContext) {
        IWorkInstructionMapper wiMapper = inContext.getWorkInstructionMapper();
        List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                return inChassisID.equals(inCandidate.getAssignedChassId());
            }
        });

        // The filter step keeps only instructions whose move stage comes before COMPLETE.
        filterWIListBeforeMoveStage(workInstructions, WorkExecutionMoveStage.COMPLETE);

        return workInstructions;
    }

    /**
     * Returns the work instructions, not yet complete, whose ITV work assignment is on the given truck che.
     *
     * @param inTruckChe truck Che
     * @param inContext context used to look up the work instructions
     * @return List of Work Instruction
     */
    @NotNull
    public List<WorkInstruction> getActiveWorkInstructionsAssociatedWithTruckChe(@NotNull final Che inTruckChe, @NotNull IEcn4Context inContext) {
        IWorkInstructionMapper wiMapper = inContext.getWorkInstructionMapper();
        List<WorkInstruction> workInstructions = wiMapper.getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                WorkExecution we = inCandidate.getWorkExecution();
                WorkAssignment itvWa = we.getItvWorkAssignment();
                if (itvWa == null) {
                    return false;
                }
                Che itvChe = itvWa.getChe();

                // Trucks are matched by key, not by reference, and an instruction with no ITV
                // assignment or no ITV che is never included.
                return itvChe != null && inTruckChe.getKey().equals(itvChe.getKey());
            }
        });

        filterWIListBeforeMoveStage(workInstructions, WorkExecutionMoveStage.COMPLETE);

        return workInstructions;
    }

    @NotNull
    public List<WorkInstruction> getWorkInstructionsByTruckPos(@NotNull WorkInstruction inWorkInstruction) {
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        Long gateTruckVisitGkey = inWorkInstruction.getGateTruckVisitGkey();

        // Only road moves can have a position on a gate truck, so every other move kind gets an
        // empty list.
        if (!moveKind.isRoadMove()) {
            return Collections.emptyList();
        }
        // A gkey of zero is treated the same as no gkey.
        if (gateTruckVisitGkey == null || gateTruckVisitGkey == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("No truck visit gkey found"));
            }
            return Collections.emptyList();
        } else {
            IWorkInstructionMapper workInstructionMapper = _context.getWorkInstructionMapper();
            List<WorkInstruction> workInstructionsByFilter = workInstructionMapper.getByFilter(new IWorkInstructionFilter() {
                @Override
                public boolean accept(WorkInstruction inCandidate) {

                    // Candidates must belong to the same gate truck visit as the given
                    // instruction; the null and zero gkeys are rejected before the mapper is
                    // queried, so this comparison only runs on a real visit key.
                    if (!inWorkInstruction.getGateTruckVisitGkey().equals(inCandidate.getGateTruckVisitGkey())) {
                        return false;
                    }

                    WorkInstructionMoveKind moveKindEnum = inWorkInstruction.getMoveKindEnum();
                    if (moveKindEnum != null && !moveKindEnum.equals(inCandidate.getMoveKindEnum())) {
                        return false;
                    }

                    // Block matching applies only to DLVR and RECV; any other road move kind
                    // shares the truck visit and move kind and is accepted without comparing
                    // slots.
                    boolean blockMatch = true;
                    // For a delivery the unit leaves the yard, so an unfinished instruction is
                    // compared by its from slot and a complete or put-complete one by its current
                    // slot, which shows where it now sits.
                    if (WorkInstructionMoveKind.DLVR.equals(moveKindEnum)) {
                        if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.1 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        } else if (inCandidate.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.2 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        } else if (inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.3 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        } else {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.D.4 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        }
                    } else if (WorkInstructionMoveKind.RECV.equals(moveKindEnum)) {
                        if (inCandidate.isCompleteOrPutComplete() && inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.1 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        } else if (inCandidate.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getFromLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.2 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getFromLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        } else if (inWorkInstruction.isCompleteOrPutComplete()) {
                            blockMatch = isBlockMatch(inWorkInstruction.getFromLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.3 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getFromLocSlot(),
                                        blockMatch));
                            }
                        } else {
                            blockMatch = isBlockMatch(inWorkInstruction.getLocSlot(), inCandidate.getLocSlot());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("TKP.R.4 %s:%s<->%s:%s = %s",
                                        inCandidate.toLogString(), inCandidate.getLocSlot(),
                                        inWorkInstruction.toLogString(), inWorkInstruction.getLocSlot(),
                                        blockMatch));
                            }
                        }
                    }
                    return blockMatch;
                }
            });

            // The matches are returned in order of their gate position on the truck.
            Collections.sort(workInstructionsByFilter, WorkInstructionComparators.COMPARE_BY_GATE_POSITION_ON_TRUCK);
            return workInstructionsByFilter;
        }
    }
}
