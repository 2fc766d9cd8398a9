/*
 * Decides whether none of the positions the CHE reports carries usable PPOS and lane information.
 * It reads the CONTEXT and MESSAGE attributes from the state context and checks each reported
 * position in turn. For each one, a read action loads the CHE's containers and maps each
 * container's active work instruction to a yard block. It then requires the PPOS to contain the
 * name of a transfer-zone block tied to that block, and checks the lane against the PPOS's own
 * bin. The first position that passes makes accept return false. If no position passes, including
 * when there are no positions, it returns true.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link IStateTransitionCondition} that asserts whether information about Lane and PPos is unknown
 */
public class IsLaneInfoUnknownCondition extends AbstractStateTransitionCondition {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean accept(@NotNull StateId inFrom,
                          @NotNull StateId inTo,
                          @NotNull IStateContext inStateContext) {

        // A missing attribute is a setup error, so it throws instead of counting as unknown lane
        // info.
        IEcn4Context context = (IEcn4Context) inStateContext.getRequestAttribute(StateRequestAttributeKey.CONTEXT);
        if (context == null) {
            throw new IllegalArgumentException("StateContext does not have a valid CONTEXT attribute");
        }
        final XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) inStateContext.getRequestAttribute(StateRequestAttributeKey.MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("StateContext does not have a valid MESSAGE attribute");
        }

        XmlRdtChe xmlRdtChe = message.getChe();
        if (xmlRdtChe == null) {
            throw new IllegalArgumentException("MESSAGE does not have a valid che attribute");
        }

        // Every position is checked against this one CHE key.
        CheNaturalKey cheNaturalKey = xmlRdtChe.getCheId();

        // An empty position list skips the loop and yields true.
        List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();

        for (XmlRdtPosition xmlRdtPosition : xmlRdtPositions) {
            String ppos = xmlRdtPosition.getPositionName();
            String lane = xmlRdtPosition.getLane();
            // A blank lane is only logged here; the position is still checked and can pass when
            // the PPOS bin is a stack.
            if (StringUtils.isBlank(lane) && LOGGER.isDebugEnabled()) {
                LOGGER.debug("Lane info is not provided, now checking if PPOS is valid");
            }

            // Each position runs its own read action, which looks up the CHE and its containers
            // again.
            boolean validPpos = validatePPOSAndLaneInfo(ppos, lane, cheNaturalKey, context);

            //since we already have valid ppos it does not matter
            if (validPpos) {
                // One valid position is enough, so the remaining positions are not checked.
                return false;
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("PPOS and Lane info provided are invalid");
        }

        //If we reached here it means we need to return the lane info is unknown
        return true;
    }

    /**
     * Runs the container checks inside a read action and returns its result, treating an unset
     * result as false.
     */
    private boolean validatePPOSAndLaneInfo(@NotNull String inPpos,
                                            @Nullable String inLane,
                                            @NotNull CheNaturalKey inCheNaturalKey,
                                            @NotNull IEcn4Context inContext) {

        final CheHandler cheHandler = new CheHandler(inContext);
        AbstractAction<Boolean> blockAction = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Boolean> inResult) {

                //Get Che
                Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                // A CHE that cannot be found fails with a NullPointerException carrying the key,
                // not a false result.
                Preconditions.checkNotNull(che, String.format("Che not found for che natural key >%s<", inCheNaturalKey));
                List<Container> containers = cheHandler.getCheContainers(che);

                // With no containers there is no plan to check the PPOS against, so the position
                // is invalid.
                if (containers.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Job Accept action with no containers");
                    }

                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                IXpsYardModel yardModel = inContext.getStorageIndexManager().getYardModel();
                if (yardModel == null) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace("Job Accept action with no yard model");
                    }

                    inResult.setResultValue(Boolean.FALSE);
                    return;
                }

                // A container that fails any check before the lane check ends the loop with FALSE.
                // Only a failed lane check lets the loop go on. For containers [A, B], if A passes
                // the PPOS check but fails the lane check, B is still checked, and B passing both
                // checks gives TRUE.
                for (Container container : containers) {
                    WorkInstruction workInstruction = container.getActiveWorkInstruction(inContext);
                    if (workInstruction == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("There is no plan for the container, no work instruction");
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    // Once the carry is underway or further along, the work instruction's current
                    // slot is used; before that, its from-slot is used.
                    boolean isMoveStageCarryUnderwayOrGreater = WorkExecutionMoveStage.isCarryUnderwayOrGreater(workExecution.getMoveStageEnum());
                    String locSlot = isMoveStageCarryUnderwayOrGreater ? workInstruction.getLocSlot() : workInstruction.getFromLocSlot();

                    IXpsYardBin fromBin = yardModel.getBinFromSlot(locSlot);
                    if (fromBin == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Job Accept action with no yard bin");
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }

                    IXpsYardBlock yardBlock = fromBin.getBlock();
                    if (yardBlock == null) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Job Accept action with no yard block for the plan");
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }

                    // The PPOS is matched against the transfer-zone blocks associated with the
                    // plan's block, not against that block itself.
                    List<IXpsYardBlock> yardBlocks = yardModel.getTZAssociationManager().getAssociatedTransferZoneBlocks(yardBlock, yardModel);

                    boolean validPPos = isPPOSValid(yardBlocks, inPpos);
                    if (!validPPos) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Supplied PPOS/Lane info is invalid");
                        }
                        inResult.setResultValue(Boolean.FALSE);
                        return;
                    }

                    // This check uses only the PPOS and lane, not the container, so it gives the
                    // same answer for every container that gets this far.
                    boolean validSuppliedLane = isSuppliedLaneValid(inLane,
                            inPpos, inContext);
                    if (validSuppliedLane) {
                        inResult.setResultValue(Boolean.TRUE);
                        return;
                    } else {
                        // An invalid lane for this container does not stop checking the remaining containers
                        inResult.setResultValue(Boolean.FALSE);
                    }
                }
            }
        };

        ActionResult<Boolean> resultValue = blockAction.execute();
        // Treats a null result as false.
        return resultValue.getResultValue() != null ? resultValue.getResultValue() : false;
    }

    /**
     * Checks the lane against the bin named by the PPOS. For a stack bin, a null lane or a
     * non-blank lane is valid. For any other bin, the block name and lane must convert to a
     * non-blank land-side transfer-zone slot.
     */
    private boolean isSuppliedLaneValid(@Nullable String inLane, @NotNull String inPpos, @NotNull final IEcn4Context inContext) {

        final PositionableHandler positionableHandler = new PositionableHandler(inContext);
        IXpsYardBin yardBin = Ecn4Util.getBinFromSlot(inPpos, inContext);

        // A PPOS that names no bin throws instead of returning false.
        Preconditions.checkNotNull(yardBin, "Yard bin must not be null");

        IXpsYardBlock yardBlock = yardBin.getBlock();
        if (yardBlock == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Couldn't get Yard block for the given PPOS: %s", inPpos));
            }

            return false;
        }

        boolean isYardStack = yardBin instanceof IXpsYardStack;

        if (isYardStack) {
            // For a stack bin the lane is valid when it is absent or not blank
            return inLane == null || !StringUtils.isBlank(inLane);
        } else {
            try {
                // A null lane is never converted, so it is invalid for a bin that is not a stack.
                // For a stack bin it is valid.
                String sectionForLane = inLane != null ? positionableHandler.toLandSideTZSlot(yardBlock.getBlockName(), inLane) : null;
                return StringUtils.isNotBlank(sectionForLane);
            } catch (RuntimeException e) {
                // A failed conversion is logged and then falls through to false.
                LOGGER.error(String.format("Unable to get TZ slot from lane: %s", e.getMessage()), e);
            }
        }

        return false;
    }

    /**
     * True when the PPOS contains any associated block name as a substring. For example, block
     * name "A1" matches PPOS "XA12". An empty list returns false at once.
     */
    private boolean isPPOSValid(@NotNull List<IXpsYardBlock> inYardBlocks, @NotNull final String inPositionToCheck) {
        if (inYardBlocks.isEmpty()) {
            return false;
        }

        return Iterables.any(inYardBlocks, new Predicate<IXpsYardBlock>() {
            @Override
            public boolean apply(@NotNull IXpsYardBlock inIXpsYardBlock) {
                return inPositionToCheck.contains(inIXpsYardBlock.getBlockName());
            }
        });
    }

    /**
     * Shared by all instances; used for the debug, trace and error logging above.
     */
    private static final Logger LOGGER = Logger.getLogger(IsLaneInfoUnknownCondition.class);
}
