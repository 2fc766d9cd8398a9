/*
 * Narrows and annotates a truck CHE's work instructions for dispatch forms.
 * filterOutCarryCompleteWorkInstructions edits the caller's list in place: it drops instructions
 * at or past CARRY_COMPLETE, unless that would drop all of them. filterMovesToCarmgBlock returns a
 * new list, cut to a single instruction when the move goes to or from a CARMG block.
 * setUserMessageForLadenTruck posts a LOADED_CONTAINERS user message for such a move when every
 * instruction is carry underway. The last two both read the yard model through a read action and
 * ask CARMGHandler for the move direction, and both leave lists of fewer than two instructions
 * alone.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.impl.CARMGHandler;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractTruckXmlRdtFormHandler extends DispatchXmlRdtFormHandler {
    /**
     * @param inChe                   The CHE at the focus
     * @param inOutWorkInstructionList The list of work instructions to be filtered
     */
    protected void filterOutCarryCompleteWorkInstructions(@NotNull Che inChe, @NotNull List<WorkInstruction> inOutWorkInstructionList) {
        // Starts true and only a move stage before CARRY_COMPLETE clears it; an empty list, or one
        // where every instruction has a null stage, keeps it true, so the method returns with the
        // list unchanged.
        boolean allAtMoveStage = true;
        for (WorkInstruction workInstruction : inOutWorkInstructionList) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            // An instruction with no move stage is logged and skipped, so it neither clears the
            // flag nor gets removed later.
            if (workExecutionMoveStage == null) {
                LOGGER.error(String.format("Che %s has an invalid move stage for wi %s",
                        inChe.toLogString(),
                        workInstruction.toErrorString()
                ));
                continue;
            }
            // One instruction before CARRY_COMPLETE is enough to know filtering will leave
            // something, so the scan stops there.
            if (!workExecutionMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_COMPLETE)) {
                allAtMoveStage = false;
                break;
            }
        }
        // If every instruction with a stage is at or past CARRY_COMPLETE, filtering would remove
        // all of them; the list is kept whole and only a warning is logged. Example: stages
        // [CARRY_COMPLETE, null] keep both entries.
        if(allAtMoveStage){
            LOGGER.warn(String.format("Che %s is not supposed to have all its jobs %s for %s",
                    inChe.toLogString(),
                    WorkExecutionMoveStage.CARRY_COMPLETE,
                    Ecn4Util.concatenateLogStrings(inOutWorkInstructionList)
            ));
            return;
        }
        // Do the actual filtering
        Iterator<WorkInstruction> iterator = inOutWorkInstructionList.iterator();
        // Removal goes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException; the caller must pass a modifiable list.
        while (iterator.hasNext()) {
            WorkInstruction workInstruction = iterator.next();
            WorkExecution workExecution = workInstruction.getWorkExecution();
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            if (workExecutionMoveStage == null) {
                continue;
            }
            if (workExecutionMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_COMPLETE)) {
                iterator.remove();
            }
        }
    }

    /**
     * Every fallback path returns a fresh ArrayList copy of the input, but the filtered path
     * returns a fixed-size single-element list, so callers must not add to or remove from the
     * result.
     */
    @NotNull
    /**
     * @param inWorkInstructions The complete list of all work instructions for this CHE at its location
     *                           This list will not be modified
     * @param inContext          The context in which to work
     * @return The list of work instructions to show on the CHE
     */
    protected List<WorkInstruction> filterMovesToCarmgBlock(@NotNull List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        // With zero or one instruction there is nothing to choose between, so a copy is returned
        // before any yard model lookup.
        if (inWorkInstructions.size() < 2) {
            return new ArrayList<>(inWorkInstructions);
        }
        CARMGHandler carmgHandler = new CARMGHandler(inContext);

        // if this is not going from a CARMG Block or going to a CARMG block, return the original list
        IXpsYardModel xpsYardModel = getYardModel(inContext);
        if (xpsYardModel == null) {
            LOGGER.error("Could not find yard model.");
            return new ArrayList<>(inWorkInstructions);
        }
        // The direction is worked out from the whole list against the yard model; directions that
        // do not involve a CARMG block skip filtering.
        final CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(inWorkInstructions, xpsYardModel);
        if (!CarmgDirectionKind.isGoingToOrFromACARMGBlock(carmgDirectionKind)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is not going to or from a CARMG block - no need to filter",
                        Ecn4Util.concatenateLogStrings(inWorkInstructions)
                ));
            }
            return new ArrayList<>(inWorkInstructions);
        }
        // First, isolate the candidates. They should have already been sorted cab first
        List<WorkInstruction> filteredList = ImmutableList.copyOf(Iterables.filter(inWorkInstructions, new Predicate<WorkInstruction>() {
            @Override
            public boolean apply(WorkInstruction inCandidate) {
                // Moving out of a CARMG block keeps planned or carry-ready instructions; any other
                // CARMG direction keeps only carry-underway ones. Example: from a block, [A
                // planned, B carry underway, C carry ready] gives [A, C].
                if (CarmgDirectionKind.FromCARMGBlock.equals(carmgDirectionKind)) {
                    return inCandidate.isPlanned() || inCandidate.isCarryReady();
                }
                return inCandidate.isCarryUnderway();
            }
        }));
        // If no instruction matches the direction's stage rule, the full list is returned as a
        // copy rather than an empty form.
        if (filteredList.isEmpty()) {
            LOGGER.error(String.format("No Work instructions found for move - assuming all WIs should be present on the form"));
            return new ArrayList<>(inWorkInstructions);
        }
        boolean isCabFirst = carmgHandler.isCabfirst(carmgDirectionKind);
        // Relies on the input order: cab first takes the first candidate, otherwise the last.
        // Example: candidates [A, C] give A when cab first, C when not.
        WorkInstruction activeWorkInstruction = filteredList.get(isCabFirst ? 0 : filteredList.size() - 1);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "Choosing %s from %s as %s cab first",
                    activeWorkInstruction.toLogString(),
                    Ecn4Util.concatenateLogStrings(filteredList),
                    isCabFirst ? "is" : "is not"
            ));
        }
        return Arrays.asList(activeWorkInstruction);
    }

    /**
     * @param inChe              The the CHE at the focus
     * @param inWorkInstructions The list of work instructions
     * @param inContext          The context in which to work
     */
    protected void setUserMessageForLadenTruck(@NotNull Che inChe, @NotNull List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        // The yard model is checked before the size test, so a missing model is logged even for a
        // single instruction.
        CARMGHandler carmgHandler = new CARMGHandler(inContext);
        IXpsYardModel xpsYardModel = getYardModel(inContext);
        if (xpsYardModel == null) {
            LOGGER.error("Could not find yard model.");
            return;
        }
        if (inWorkInstructions.size() < 2) {
            return;
        }
        final CarmgDirectionKind carmgDirectionKind = carmgHandler.getMoveDirection(inWorkInstructions, xpsYardModel);
        if (!CarmgDirectionKind.isGoingToOrFromACARMGBlock(carmgDirectionKind)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is not going to or from a CARMG block - no need to set message",
                        Ecn4Util.concatenateLogStrings(inWorkInstructions)
                ));
            }
            return;
        }
        // The list is non-empty only when every instruction is carry underway, so the message is
        // set only for a truck carrying all its moves.
        List<Container> inContainers = getContainersFromWIs(inWorkInstructions);
        if (!inContainers.isEmpty()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Set user message as the UTR is laden with more than one WI"));
            }
            // The message lists the containers' natural keys and is stored against the CHE's
            // natural key.
            XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.LOADED_CONTAINERS, null, Ecn4Util.concatenateNaturalKeys(inContainers));
            XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtError, inContext);
        }
    }

    /**
     * All or nothing: collects each instruction's container in list order, but the first
     * instruction that is not carry underway makes it return an empty list. An empty input yields
     * an empty ArrayList.
     */
    private static List<Container> getContainersFromWIs(List<WorkInstruction> inWorkInstructions) {
        List<Container> inContainers = new ArrayList<>();
        for (WorkInstruction inWorkInstruction : inWorkInstructions) {
            if (inWorkInstruction.isCarryUnderway()) {
                inContainers.add(inWorkInstruction.getContainer());
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Return empty list as not all the WI are carry underway"));
                }
                return Collections.emptyList();
            }
        }
        return inContainers;
    }

    @Nullable
    private IXpsYardModel getYardModel(@NotNull IEcn4Context inContext) {
        // Reads the yard model from the context's storage index manager inside a read action and
        // returns the action's result value; callers treat a null result as a missing model.
        return new AbstractReadAction<IXpsYardModel>(inContext) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                //noinspection ConstantConditions
                inResult.setResultValue(inContext.getStorageIndexManager().getYardModel());
            }
        }.execute().getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(AbstractTruckXmlRdtFormHandler.class);

}
