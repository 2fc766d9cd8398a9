/*
 * Works out from a CHE's work instructions whether the move goes to a CARMG block, comes from one,
 * or neither, and picks which instruction to handle first. getMoveDirection maps each instruction
 * to a direction by testing a slot's position kind in the yard model, then returns the first
 * result in sort order; the one-argument overload takes the yard model from the context.
 * getFirstWorkInstructionToUse keeps the instructions whose move stage matches that direction,
 * then takes the first or the last according to isCabfirst. The only state is the context given at
 * construction.
 */
package com.talbero.ecn4.model.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.ChePositionKindType;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CARMGHandler {

    public CARMGHandler(@NotNull final IEcn4Context inContext){
        _context = inContext;
    }
    @NotNull
    public CarmgDirectionKind getMoveDirection(@NotNull final List<WorkInstruction> inCheWorkInstructions,
                                               @NotNull final IXpsYardModel inIXpsYardModel){
        // Lists.transform returns a lazy view. Copying it into an ArrayList applies the function
        // once per instruction and gives Collections.sort a mutable list.
        List<CarmgDirectionKind> directionKinds = new ArrayList<CarmgDirectionKind>(Lists.transform(inCheWorkInstructions,
            new Function<WorkInstruction, CarmgDirectionKind>() {
                @Override
                public CarmgDirectionKind apply(@Nullable final WorkInstruction inWorkInstruction) {
                    if(inWorkInstruction == null){
                        LOGGER.error("Found null work instruction assuming not to or FromCARMG block");
                        return CarmgDirectionKind.NotToOrFromCARMGBlock;
                    }
                    WorkExecutionMoveStage moveStage = inWorkInstruction.getWorkExecution().getMoveStageEnum();
                    // Once the carry is underway or later, only one slot is examined and only
                    // ToCARMGBlock can result. For a COMPLETE stage that slot is the from slot;
                    // otherwise it is the current loc slot.
                    if(WorkExecutionMoveStage.isCarryUnderwayOrGreater(moveStage)){
                        final String toPosLocSlot = WorkExecutionMoveStage.COMPLETE.equals(moveStage) ?
                            inWorkInstruction.getFromLocSlot():
                            inWorkInstruction.getLocSlot();
                        return getDirectionKindBasedOnLocSlot(toPosLocSlot, CarmgDirectionKind.ToCARMGBlock, inWorkInstruction);

                    } else {
                        // Before the carry is underway, the source slot is tested first. Only if
                        // it is not a CARMG position is the destination tested, so a move between
                        // two CARMG positions yields FromCARMGBlock.
                        final String fromLocSlot = inWorkInstruction.getFromLocSlot();
                        CarmgDirectionKind carmgDirectionKind = getDirectionKindBasedOnLocSlot(fromLocSlot, CarmgDirectionKind.FromCARMGBlock, inWorkInstruction);
                        if(CarmgDirectionKind.FromCARMGBlock.equals(carmgDirectionKind)){
                            return carmgDirectionKind;
                        } else {
                            final String toPosLocSlot = inWorkInstruction.getLocSlot();
                            return getDirectionKindBasedOnLocSlot(toPosLocSlot, CarmgDirectionKind.ToCARMGBlock, inWorkInstruction);
                        }
                    }
                }

                @NotNull
                private CarmgDirectionKind getDirectionKindBasedOnLocSlot(@Nullable final String inPosLocSlot, @NotNull final CarmgDirectionKind inDesiredDirectionKind,
                                                                          @NotNull final WorkInstruction inCandidateWorkInstruction) {

                    // A null or blank slot cannot be classified, so it is logged and the
                    // instruction counts as neither direction.
                    if(StringUtils.isBlank(inPosLocSlot)){
                        LOGGER.error(String.format("Can not find the direction for %s direction as the from loc slot is either null or empty",
                            inCandidateWorkInstruction.toErrorString()));
                        return CarmgDirectionKind.NotToOrFromCARMGBlock;
                    }

                    // A slot counts as CARMG only when its position kind, resolved without a CHE,
                    // equals UTR_CARMG.
                    if(ChePositionKindType.UTR_CARMG.equals(ChePositionKindType.getChePositionTypeWithoutChe(inPosLocSlot, inIXpsYardModel))){
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Found that position %s is to/From a CARMG block", inPosLocSlot));
                        }
                        return inDesiredDirectionKind;
                    }
                    return CarmgDirectionKind.NotToOrFromCARMGBlock;
                }
            }));
        // Take the first direction kind in sort order
        Collections.sort(directionKinds);
        // An empty instruction list gives NotToOrFromCARMGBlock. Otherwise the list was sorted in
        // CarmgDirectionKind's natural order, so when instructions disagree the earliest kind in
        // that order wins.
        if(directionKinds.isEmpty()){
            return CarmgDirectionKind.NotToOrFromCARMGBlock;
        } else{
            return directionKinds.get(0);
        }
    }
    @NotNull
    public CarmgDirectionKind getMoveDirection(@NotNull final List<WorkInstruction> inCheWorkInstructions){
        IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
        // Throws IllegalStateException instead of calling the two-argument overload without a yard
        // model.
        if(xpsYardModel == null){
            throw new IllegalStateException("Unable to find planned direction without a yard model");
        }
        return getMoveDirection(inCheWorkInstructions, xpsYardModel);
    }

    @Nullable
    public WorkInstruction getFirstWorkInstructionToUse(@NotNull final List<WorkInstruction> inCheWorkInstructions,
                                                        @NotNull final CarmgDirectionKind inCarmgDirectionKind){
        // Returns null before any filtering when the move neither starts nor ends at a CARMG
        // block.
        if (CarmgDirectionKind.NotToOrFromCARMGBlock.equals(inCarmgDirectionKind)){
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is not going to or from a CARMG block", Ecn4Util.concatenateLogStrings(inCheWorkInstructions)));
            }
            return null;
        }
        List<WorkInstruction> filteredCheWorkInstructions = getFilterWorkInstructionsForCorrectMoveStage(inCheWorkInstructions, inCarmgDirectionKind);
        if (filteredCheWorkInstructions.isEmpty()) {
            // Move stages are collected only for the error message; a null instruction adds a null
            // entry.
            List<WorkExecutionMoveStage> moveStages = new ArrayList<WorkExecutionMoveStage>(
                Lists.transform(inCheWorkInstructions, new Function<WorkInstruction, WorkExecutionMoveStage>(){
                    @Nullable
                    @Override
                    public WorkExecutionMoveStage apply(@Nullable final WorkInstruction inWorkInstruction) {
                        if(inWorkInstruction == null){
                            return null;
                        }
                        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
                        return workExecution.getMoveStageEnum();
                    }
                }));

            LOGGER.error(String.format("No work instructions are valid for the move %s, %s", Ecn4Util.concatenateLogStrings(inCheWorkInstructions), moveStages));
            return null;
        }

        boolean cabfirst = isCabfirst(inCarmgDirectionKind);
        // Filtering keeps the input order. For example, with three matching instructions a
        // cab-first move returns index 0 and any other returns index 2.
        return cabfirst ? filteredCheWorkInstructions.get(0):
            filteredCheWorkInstructions.get((filteredCheWorkInstructions.size() - 1));
    }

    /**
     * For ToCARMGBlock this returns the TRK_SSQ parameter as is, and for any other kind it returns
     * the negation. If TRK_SSQ is true, ToCARMGBlock gives true and FromCARMGBlock gives false.
     */
    public boolean isCabfirst(@NotNull final CarmgDirectionKind inCarmgDirectionKind) {
        // A new SharedParameterHandler is made on each call, so the parameter is read at the time
        // of the call.
        SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
        return CarmgDirectionKind.ToCARMGBlock.equals(inCarmgDirectionKind) ?
            sharedParameterHandler.getEcParameterAsBoolean(EcParameter.TRK_SSQ) :
            !sharedParameterHandler.getEcParameterAsBoolean(EcParameter.TRK_SSQ);
    }

    @NotNull
    private ImmutableList<WorkInstruction> getFilterWorkInstructionsForCorrectMoveStage(List<WorkInstruction> inCheWorkInstructions, final CarmgDirectionKind inCarmgDirection) {
        return ImmutableList.copyOf(
            Iterables.filter(inCheWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(WorkInstruction inWorkInstruction) {
                    if(inWorkInstruction == null){
                        return false;
                    }
                    WorkExecutionMoveStage desiredMoveStage = inWorkInstruction.getWorkExecution().getMoveStageEnum();
                    // FromCARMGBlock keeps instructions still PLANNED, and any other kind keeps
                    // those in CARRY_UNDERWAY. Null instructions and null stages are dropped,
                    // which also keeps ImmutableList.copyOf from receiving nulls.
                    return desiredMoveStage != null && desiredMoveStage.equals(
                            CarmgDirectionKind.FromCARMGBlock.equals(inCarmgDirection) ?
                                WorkExecutionMoveStage.PLANNED :
                                WorkExecutionMoveStage.CARRY_UNDERWAY);
                }
            }));
    }

    private static final Logger LOGGER = Logger.getLogger(CARMGHandler.class);

    /**
     * Source of the yard model and shared parameters, held for the handler's lifetime.
     */
    @NotNull private final IEcn4Context _context;
}
