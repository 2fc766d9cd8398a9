/*
 * Changes the positionUpdate handling for clients without job steps in two ways. The job
 * advancement check is an empty override. Before the che location is updated, the reported
 * position is checked against allowed transfer zone blocks. updateCheLocation first calls
 * verifyPositionUpdate, which runs a read action. That action loads the current che version, its
 * current work assignment and the active work instructions, then collects the allowed CARMG
 * transfer zone block names for those instructions. When that list is not empty, the position name
 * must match one of the names. EcOperations.updateCheLocation runs only if verification returns
 * normally. getWorkInstructionBlock selects the yard block for each instruction from its move
 * stage.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Extends the positionUpdate message handling for clients that do not use job steps. This handler does not
 * verify job advancement.
 */
public class PositionUpdateWithoutJobStepStateTransitionEvent extends PositionUpdateTransitionEvent {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void verifyJobAdvancementMessage(
            @NotNull final IEcn4Context inContext, @NotNull final StateId inTo,
            final boolean inIsPdsMessage, @NotNull final String inPositionName, @NotNull final Che inChe,
            @NotNull final WorkAssignment inWorkAssignment) throws XmlRdtStateTransitionException, RejectedStateTransitionException {
        /* job advancement is not verified here */
    }

    /**
     * Verifies the position against the allowed transfer zone blocks of the active work instructions and updates the che location.
     *
     * @param inContext         the ecn4 context
     * @param inPositionName    the position name
     * @param inXmlRdtPosition  xmlrdt position
     * @param inChe             the current che
     * @throws XmlRdtStateTransitionException see handleExecutionException
     */
    @Override
    protected void updateCheLocation(
            @NotNull final IEcn4Context inContext,
            @NotNull final String inPositionName,
            @Nullable final XmlRdtPosition inXmlRdtPosition,
            @NotNull final Che inChe) throws XmlRdtStateTransitionException{
        // Verification comes first, so a position that is rejected never reaches the location
        // update.
        try {
            verifyPositionUpdate(inPositionName, inChe, inContext);
            EcOperations ecOperations = new EcOperations(inContext);
            ecOperations.updateCheLocation(inChe, inPositionName, inXmlRdtPosition, false);
        } catch (Ecn4Exception e) {
            // An Ecn4Exception from verification or from the update is passed to
            // handleExecutionException with CANNOT_UPDATE_POSITION.
            handleExecutionException(e, "Error handling positionUpdate message", XmlRdtErrorCode.CANNOT_UPDATE_POSITION, LOGGER);
        }
    }

    /**
     * Runs the checks inside a read action. A failure raised in run is stored in the ActionResult
     * and rethrown by throwExceptionIfExists at the end.
     */
    private void verifyPositionUpdate(@NotNull final String inPositionName, @NotNull final Che inChe, @NotNull final IEcn4Context inContext){
        final CheHandler cheHandler = new CheHandler(inContext);
        final AbstractReadAction<Void> abstractReadAction = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) throws XmlRdtStateTransitionException {
                // The work assignment comes from the current stored version of the che, not from
                // the instance that was passed in.
                Che currentChe = cheHandler.getRequiredCurrentVersion(inChe);
                WorkAssignment currentWorkAssignment = currentChe.getCurrentWorkAssignment(inContext);

                // A che with no current work assignment cannot be checked, so the update fails
                // with CANNOT_FIND_WA_FOR_CHE and the che's natural key.
                if (currentWorkAssignment == null) {
                    throw new XmlRdtStateTransitionException(XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inChe.getNaturalKey()));
                }
                List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(inContext);
                // Only active instructions limit where the che may report.
                List<WorkInstruction> workInstructions = cheHandler.getCheActiveWorkInstructions(currentWorkInstructions);
                List<String> carmgBlocks = getCARMGTZBlocks(workInstructions);
                // An empty list means no active instruction restricts the position, so any
                // position name is accepted.
                if (carmgBlocks.isEmpty()) {
                    return;
                }
                // The match ignores case, so a position "tz01" is accepted when the list holds
                // "TZ01".
                final Optional<String> foundBlock = Iterables.tryFind(carmgBlocks, new Predicate<String>() {
                    @Override
                    public boolean apply(@Nullable String inCandidate) {
                        return inPositionName.equalsIgnoreCase(inCandidate);
                    }
                });
                if (foundBlock.isPresent()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Found %s for %s", foundBlock.get(), inChe.toLogString()));
                    }
                } else {
                    // No match rejects the update with INVALID_TRANSFER_ZONE_FOR_JOB and the
                    // reported position name.
                    throw new XmlRdtStateTransitionException(
                            XmlRdtError.create(XmlRdtErrorCode.INVALID_TRANSFER_ZONE_FOR_JOB, null, inPositionName),
                            true);
                }
            }

            // Maps each work instruction to its allowed CARMG transfer zone block names and joins
            // the results. An instruction adds nothing when it is null, has no resolvable block,
            // is not planned to a protected bin, or has an unknown move kind.
            @NotNull
            private List<String> getCARMGTZBlocks(@NotNull List<WorkInstruction> inWorkInstructions) {
                final PositionableHandler positionableHandler = new PositionableHandler(inContext);
                @SuppressWarnings("unchecked")
                List<List<String>> carmgBlocks =
                    ImmutableList.copyOf(
                    Iterables.transform(
                        inWorkInstructions,
                        new Function<WorkInstruction, List<String>>() {
                            @Override
                            public List<String> apply(@Nullable WorkInstruction inWorkInstruction) {
                                if (inWorkInstruction == null) {
                                    LOGGER.error("Found a null workInstuction in the CARMG list");
                                    return Collections.emptyList();
                                }

                                final IXpsYardBlock block = getWorkInstructionBlock(inWorkInstruction, inContext);
                                if (block == null) {
                                    LOGGER.error(String.format("%s has null block", inWorkInstruction.toErrorString()));
                                    return Collections.emptyList();
                                }

                                if (!block.isProtectedBin()) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug(String.format("%s is not planned to a protected bin", inWorkInstruction));
                                    }
                                    return Collections.emptyList();
                                }

                                WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
                                if (workInstructionMoveKind == null) {
                                    LOGGER.warn(String.format(
                                            "Work instruction move kind is not known for WI >%s<",
                                            inWorkInstruction.toLogString()));
                                    return Collections.emptyList();
                                }
                                // Block names come from the positionable handler for this move
                                // kind and block.
                                return ImmutableList.copyOf(positionableHandler.getAllAllowedCarmgTzBlockName(workInstructionMoveKind, block));
                            }
                        }));
                return  flattenList(carmgBlocks);
            }


            // Joins the lists in order and keeps duplicates, so [[A,B],[],[A]] becomes [A,B,A].
            @NotNull
            private List<String> flattenList(List<List<String>> inListOfLists) {
                List<String> newList = new ArrayList<String>();
                for (List<String> singleList : inListOfLists) {
                    newList.addAll(singleList);
                }
                return newList;
            }
        };
        final ActionResult<Void> actionResult = abstractReadAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Figures out which XpsYardBlock should be used from the workInstruction, based on whether the move stage is at or after carry underway.
     */
    @Nullable
    private IXpsYardBlock getWorkInstructionBlock(
            @NotNull WorkInstruction inWorkInstruction,
            @NotNull IEcn4Context inContext) {
        // The move stage decides which slot of the instruction identifies its block.
        WorkExecutionMoveStage workExecutionMoveStage =
                inWorkInstruction.getWorkExecution().getMoveStageEnum();
        String slot;
        // A null move stage yields no block, so this instruction adds no allowed names.
        if (workExecutionMoveStage == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("WorkExecutionMoveStage is null. Assuming non ASC move.");
            }
            return null;
        }
        // At CARRY_UNDERWAY or later the slot comes from getLocSlot. At any earlier stage it comes
        // from getFromLocSlot.
        if (workExecutionMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            slot = inWorkInstruction.getLocSlot();
        } else {
            slot = inWorkInstruction.getFromLocSlot();
        }

        // The slot is turned into a bin name and resolved. If no bin is found the result is null,
        // and the caller logs an error and skips the instruction.
        IXpsYardBin bin = Ecn4Util.getBin(StorageIndex.getBinNameForSlot(slot), inContext);
        if (bin != null) {
            return bin.getBlock();
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(PositionUpdateWithoutJobStepStateTransitionEvent.class);
}
