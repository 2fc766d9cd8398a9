/*
 * After a state transition, activates moves for a terminal truck CHE that is parked at a transfer
 * zone slot, when those moves go into or out of the yard block linked to that slot. postProcess
 * checks the request attributes and loads the CHE. It then reads the yard model and resolves the
 * block for the CHE's last yard position. Next it collects work instructions: from the message's
 * container keys, or failing that from the chassis or the truck itself. Finally, a single write
 * action filters them with the yard or rail rules and updates each qualifying work execution. Each
 * lookup runs in its own AbstractReadAction, and each action result goes through
 * throwExceptionIfExists before its value is used.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.axis.utils.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Post event with no instance state beyond the static logger, so one instance can serve repeated
 * transitions.
 */
public class MarkTransferZoneMovesPostEvent extends AbstractPostEvent {

    /**
     * A missing CONTEXT, MESSAGE or message CHE raises IllegalArgumentException. A non-TT CHE, an
     * unknown position or a slot with no associated block returns without touching any work
     * instruction.
     */
    @Override
    public void postProcess(@NotNull StateId inFrom, @NotNull StateId inTo, @NotNull IStateContext inStateContext) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Performing MarkTransferZoneMovesPostEvent action from [%s] to [%s]", inFrom, inTo));
        }

        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("State context does not have a valid CONTEXT attribute");
        }

        XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("State context does not have a valid MESSAGE attribute");
        }

        XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
        }
        // Fails with an exception when the natural key resolves to no CHE, so che is non-null from
        // here on.
        Che che = getChe(xmlRdtChe.getCheId(), context);
        String cheName = StringUtils.isEmpty(che.getFullName()) ? "<unknown CHE name>" : che.getFullName();
        // Only CHEs whose kind passes CheKind.isTT go on to marking. Every other kind returns
        // here, logging only at trace level.
        if (!CheKind.isTT(che.getCheKind())) {
            if (LOGGER.isTraceEnabled()) {
                String cheKindName = che.getCheKindEnum() == null ? "<unknown che kind>" : che.getCheKindEnum().name();
                LOGGER.trace(String.format("Move marking is not performed for Che >%s< of kind >%s<", cheName, cheKindName));
            }

            return;
        }

        // The last yard position name is the key later used to find the transfer zone's associated
        // block. It must be checked before that lookup because an empty name cannot be resolved.
        String chePositionName = che.getCheECState().getLastYardPosition();
        if (StringUtils.isEmpty(chePositionName)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Cannot determine last position of Che >%s< for marking moves", cheName));
            }

            return;
        } else if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Che >%s< parked in slot >%s< for marking moves", cheName, chePositionName));
        }

        // If this truck was assigned chassis, keep track of it
        final String chassisID = message.getChassisID();
        // chassisID may be null or empty. It only steers the WI search when the message has no
        // container ids.
        if (LOGGER.isDebugEnabled() && !StringUtils.isEmpty(chassisID)) {
            LOGGER.debug(String.format("Che >%s< attached to chassis >%s< for marking moves", cheName, chassisID));
        }

        // Get the yard model
        AbstractAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(context) {

            @Override
            protected void run(@NotNull ActionResult<IXpsYardModel> inResult) {
                IXpsYardModel yard = context.getStorageIndexManager().getYardModel();
                inResult.setResultValue(yard);
            }
        };
        ActionResult<IXpsYardModel> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        IXpsYardModel theYard = actionResult.getResultValue();
        if (theYard == null) {
            throw new IllegalStateException("Mark work instructions could not retrieve a yard model");
        }

        // A null block means the CHE's slot is not a transfer zone tied to any yard block. In that
        // case there is nothing to compare moves against, so marking stops.
        IXpsYardBlock associatedBlock = getBlockAssociatedToTransferZone(chePositionName, theYard);
        if (associatedBlock == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No moves to mark as >%s< is not a transfer zone associated with a yard block", chePositionName));
            }

            return;
        } else if (LOGGER.isTraceEnabled()) {
            String blockName = associatedBlock.getBlockName() != null ? associatedBlock.getBlockName() : "<unknown TZ block name>";
            LOGGER.trace(String.format("Marking moves for Che >%s< at transfer zone slot >%s< associated with block >%s<", cheName, chePositionName, blockName));
        }

        // Get work instructions by container identifiers, or by chassis or truck if none are given
        List<WorkInstruction> wiList;
        // Container ids in the message take priority. When any are present, the chassis and the
        // truck are not consulted at all.
        List<ContainerNaturalKey> cntrList = message.getContainerIds();
        if (cntrList.isEmpty()) {
            wiList = getWorkInstructionsToMarkByChassisOrTruck(chassisID, che, context);
        } else {
            wiList = getWorkInstructionsToMarkByContainerKeys(cntrList, context);
        }

        // Mark our lucky WIs for action
        markWorkInstructions(wiList, associatedBlock, context);
    }

    @NotNull
    private List<WorkInstruction> getWorkInstructionsToMarkByContainerKeys(@NotNull List<ContainerNaturalKey> inCntrList, @NotNull IEcn4Context inContext) {
        final ContainerHandler cntrHandler = new ContainerHandler(inContext);
        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {

            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> wiList = new ArrayList<WorkInstruction>();
                for (ContainerNaturalKey cntrKey : inCntrList) {
                    Container cntr = cntrHandler.getContainerByNaturalKey(cntrKey);
                    if (cntr != null) {
                        if (cntr.getActiveWorkInstruction(inContext) != null) {
                            wiList.add(cntr.getActiveWorkInstruction(inContext));
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Container natural key >%s< has no moves for marking.", cntrKey.toString()));
                            }
                        }
                    } else {
                        LOGGER.error(String.format("Invalid container natural key >%s< detected for move marking.", cntrKey.toString()));
                    }
                }

                inResult.setResultValue(wiList);
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        return workInstructions;
    }

    @NotNull
    private List<WorkInstruction> getWorkInstructionsToMarkByChassisOrTruck(@Nullable final String inChassisID,
                                                                            @NotNull final Che inTruckChe,
                                                                            @NotNull final IEcn4Context inContext) {
        final WorkInstructionHandler handler = new WorkInstructionHandler(inContext);

        AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(inContext) {

            @Override
            protected void run(@NotNull ActionResult<List<WorkInstruction>> inResult) {

                List<WorkInstruction> wiList;

                // If the truck had a chassis, use the chassis instead of the truck to mine for WIs
                if (!StringUtils.isEmpty(inChassisID)) {
                    wiList = handler.getActiveWorkInstructionsAssociatedWithChassis(inChassisID, inContext);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Finding mark moves by chassis >%s<.", inChassisID));
                    }
                } else {
                    wiList = handler.getActiveWorkInstructionsAssociatedWithTruckChe(inTruckChe, inContext);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Finding mark moves by truck che >%s<.", inTruckChe.getFullName()));
                    }
                }

                inResult.setResultValue(wiList);
            }
        };

        ActionResult<List<WorkInstruction>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> workInstructionList = actionResult.getResultValue();
        // A null handler result is turned into an empty list, keeping the @NotNull contract for
        // the caller.
        if (workInstructionList == null) {
            return Collections.emptyList();
        } else {
            return workInstructionList;
        }
    }

    /**
     * Returns true if the given work instruction is bound for the block representing our TZ position or coming from
     * it.  If neither then we cannot mark it
     */
    private boolean canMarkWorkInstruction(@NotNull WorkInstruction inWorkInstruction, @NotNull IXpsYardBlock inBlockAssociatedWithTZ, @NotNull IEcn4Context inContext) {

        // A null move kind counts as a yard move. Rail moves are judged by rail car slots only and
        // ignore the transfer zone block entirely.
        boolean isRailMove = inWorkInstruction.getMoveKindEnum() != null && inWorkInstruction.getMoveKindEnum().isRailMove();
        if (isRailMove) {
            return canMarkRailWorkInstruction(inWorkInstruction, inContext);
        } else {
            return canMarkYardWorkInstruction(inWorkInstruction, inBlockAssociatedWithTZ, inContext);
        }
    }

    /**
     * Accepts a yard move only when exactly one end lies in the associated block. Example with
     * block "A": a move from a slot in B to a slot in A is inbound, giving true. A move from A to
     * B is outbound, giving true. A move from A to A, or one touching neither block, gives false.
     */
    private boolean canMarkYardWorkInstruction(@NotNull WorkInstruction inWorkInstruction, @NotNull IXpsYardBlock inBlockAssociatedWithTZ, @NotNull IEcn4Context inContext) {
        String targetBlockName = inBlockAssociatedWithTZ.getBlockName();
        if (StringUtils.isEmpty(targetBlockName)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot mark yard move (undefined associated block");
            }

            return false;
        }

        // getBlockName returns null for empty or unresolvable slots. Since targetBlockName is
        // non-empty here, equals against null is simply false rather than an error.
        String toBlockName = getBlockName(inWorkInstruction.getLocSlot(), inContext);
        boolean toSlotMatchesBlock = targetBlockName.equals(toBlockName);

        String fromBlockName = getBlockName(inWorkInstruction.getFromLocSlot(), inContext);
        boolean fromSlotMatchesBlock = targetBlockName.equals(fromBlockName);

        String message;
        boolean retVal;

        // If one or the other matches the block we're interested in
        if (toSlotMatchesBlock && !fromSlotMatchesBlock) {
            message = String.format("Can mark inbound (to %s) yard move: %s", targetBlockName, inWorkInstruction.toLogString());
            retVal = true;
        } else if (!toSlotMatchesBlock && fromSlotMatchesBlock) {
            message = String.format("Can mark outbound (from %s) yard move: %s", targetBlockName, inWorkInstruction.toLogString());
            retVal = true;
        } else {
            message = String.format("Cannot mark yard move (%s): %s", targetBlockName, inWorkInstruction.toLogString());
            retVal = false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(message);
        }

        return retVal;
    }

    /**
     * Accepts a rail move only when exactly one of the to and from slots is a valid rail car slot.
     * If both are rail car slots, or neither is, the method returns false. A null slot counts as
     * not being a rail slot.
     */
    private boolean canMarkRailWorkInstruction(@NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inContext) {
        ContainerHandler cntrHandler = new ContainerHandler(inContext);

        boolean toRailLocSlot = inWorkInstruction.getLocSlot() != null && cntrHandler.isValidRailCarSlot(inWorkInstruction.getLocSlot());
        boolean fromRailLocSlot = inWorkInstruction.getFromLocSlot() != null && cntrHandler.isValidRailCarSlot(inWorkInstruction.getFromLocSlot());

        String message;
        boolean retVal;

        // If one or the other is a rail car slot
        if (toRailLocSlot && !fromRailLocSlot) {
            String toRailSlot = inWorkInstruction.getLocSlot() == null ? "<unknown to-rail slot>" : inWorkInstruction.getLocSlot();
            message = String.format("Can mark (to %s) rail move: %s", toRailSlot, inWorkInstruction.toLogString());
            retVal = true;
        } else if (!toRailLocSlot && fromRailLocSlot) {
            String fromRailSlot = inWorkInstruction.getFromLocSlot() == null ? "<unknown from-rail slot>" : inWorkInstruction.getFromLocSlot();
            message = String.format("Can mark (from %s) rail move: %s", fromRailSlot, inWorkInstruction.toLogString());
            retVal = true;
        } else {
            message = String.format("Cannot mark rail move: %s", inWorkInstruction.toLogString());
            retVal = false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(message);
        }

        return retVal;
    }

    /**
     * All updates happen inside one write action. Each WI is reloaded through getCurrentVersion so
     * the yard and rail check and the update use its current state, not the copy gathered by the
     * earlier read action.
     */
    private void markWorkInstructions(@NotNull final List<WorkInstruction> inWIiList,
                                      @NotNull final IXpsYardBlock inAssociatedBlock,
                                      @NotNull final IEcn4Context inContext) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

                for (WorkInstruction markWI : inWIiList) {
                    WorkInstruction wi = workInstructionHandler.getCurrentVersion(markWI);
                    // A WI whose current version cannot be found is logged and skipped. The loop
                    // continues with the remaining instructions instead of aborting the write
                    // action.
                    if (wi == null) {
                        LOGGER.error(String.format("Error retrieving current version of WI >%s<", markWI.toLogString()));
                    } else if (canMarkWorkInstruction(wi, inAssociatedBlock, inContext)) {
                        WorkExecution we = wi.getWorkExecution();
                        // Sets the auto CHE fetch field on the WI's work execution, then persists
                        // that execution through the context's mapper.
                        we.setSetAutoCheFetch(wi, inContext);

                        // Update
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        workExecutionMapper.update(we);
                        we.resetSetBooleans(); // clean up the boolean flags

                        if (LOGGER.isInfoEnabled()) {
                            String fromPos = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "<unknown from-pos>";
                            String toPos = wi.getLocSlot() != null ? wi.getLocSlot() : "<unknown to-pos>";
                            LOGGER.info(String.format("ACTIVATED move from:%s to:%s - %s", fromPos, toPos, wi.toLogString()));
                        }
                    } else {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("Cannot mark WI >%s<", wi.toLogString()));
                        }
                    }
                }
            }
        };

        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    @Nullable
    private String getBlockName(@Nullable final String inLocSlot, @NotNull final IEcn4Context inContext) {
        if (StringUtils.isEmpty(inLocSlot)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Cannot get block name: empty yard slot evaluated");
            }

            return null;
        }

        AbstractAction<String> action = new AbstractReadAction<String>(inContext) {

            @Override
            protected void run(ActionResult<String> inResult) {
                IXpsYardBin yardBin = Ecn4Util.getBinFromSlot(inLocSlot, inContext);
                if (yardBin == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Cannot get block name: slot >%s< did not resolve to a valid yard bin", inLocSlot));
                    }
                    // Returning without setResultValue leaves the action result without a value,
                    // and the caller reads that as no block name.
                    return;
                }

                IXpsYardBlock yardBlock = yardBin.getBlock();
                String yardBlockName = yardBlock == null ? null : yardBlock.getBlockName();
                if (StringUtils.isEmpty(yardBlockName)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Cannot get block name: slot >%s< did not resolve to valid yard block", inLocSlot));
                    }
                    return;
                }

                inResult.setResultValue(yardBlockName);
            }
        };
        ActionResult<String> actionResult = action.execute();
        assert (actionResult != null);
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    @Nullable
    private IXpsYardBlock getBlockAssociatedToTransferZone(@NotNull String inPositionName, @NotNull IXpsYardModel inYardModel) {
        IXpsTransferZoneAssociationManager tzManager = inYardModel.getTZAssociationManager();
        return tzManager.getAssociatedBlock(inPositionName, inYardModel);
    }

    @NotNull
    private Che getChe(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final IEcn4Context inContext) {
        AbstractAction<Che> action = new AbstractReadAction<Che>(inContext) {

            @Override
            protected void run(ActionResult<Che> inResult) {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
                }

                inResult.setResultValue((Che) che.replicate(0));
            }
        };
        ActionResult<Che> actionResult = action.execute();
        assert (actionResult != null);
        actionResult.throwExceptionIfExists();

        return actionResult.getResultValue();
    }

    private static final Logger LOGGER = Logger.getLogger(MarkTransferZoneMovesPostEvent.class);
}
