/*
 * Asks XD, through the standard messenger, for rehandle, drop-floating, refine and dispatch-deck
 * positions for containers carried by a CHE, and writes accepted slot names back onto work
 * instructions. The public entry points first load the CHE and its work instructions inside a read
 * action and get back replicas. They then choose between a drop request and a refine request from
 * the stack contents at the planned tier. Replies are rejected when they hold a blank name, "???"
 * or the wrong number of names; otherwise setContainerDeckingPositions writes each slot, by list
 * position, to the matching container's next work instruction inside a write action. Rehandle
 * positions are stored instead as a CHE state-request attribute.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.StowedTier;
import com.talbero.ecn4.model.impl.StowedTierIterator;
import com.talbero.ecn4.model.impl.TimeFrame;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.util.IOUtil;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helper methods for just bits of communication with XD.
 */
public class ExpertDeckingHelper {

    /**
     * Application-setting key that getXDRequestDelayThresholdMillis reads for the delay, in
     * milliseconds, before doRefine sends a refine request for a SELF_COMPLETE CHE.
     */
    public static final String COM_NAVIS_ECN4_REFINE_DELAY_THRESHOLD_MILLIS = "com.talbero.ecn4.refine.DELAY_THRESHOLD_MILLIS";

    /**
     * Fallback passed to integerValue when the delay setting is read, so a SELF_COMPLETE CHE waits
     * 300 ms before refine requests that pass doRefine's checks, unless configured otherwise.
     */
    public static final int DEFAULT_REFINE_DELAY_THRESHOLD_MILLIS = 300;

    /**
     * Private constructor to prevent instantiation of this utility class
     */
    private ExpertDeckingHelper() {
    }

    /**
     * <pre>
     * Retrieves the ReHandle position from XD and stores in the CHE AttributeMap, to be used later or overwritten by the latest value
     * </pre>
     *
     * @param inContainer
     * @param inChe
     * @param aContext
     * @param inLogger
     */
    public static void performReHandleDecking(@NotNull final Container inContainer, @NotNull final Che inChe, @NotNull final IEcn4Context aContext,
                                              @NotNull final Logger inLogger) {
        /*Use XD service to retrieve the REHandle slotname*/
        final String reHandleSlotName = retrieveReHandlePosition(inContainer, inChe, aContext, inLogger);
        /*Put the re_handle position to CHE Attributemap*/
        AbstractReadAction<Void> xdAction = new AbstractReadAction<Void>(aContext) {
            @Override
            protected void run(ActionResult<Void> aResult) {
                // The first slot name is fetched before this read action starts, and everything
                // below runs inside it. A missing yard model ends the action without a store, so
                // any REHANDLE_SLOT_NAME stored earlier stays in place.
                IXpsYardModel xpsYardModel = aContext.getStorageIndexManager().getYardModel();
                if (xpsYardModel == null) {
                    inLogger.error("There is an error is retrieving XPS yard model");
                    return;
                }
                // validate the reh slot name
                if (!validateYardStack(xpsYardModel, reHandleSlotName, inContainer, inLogger)) {
                    // An invalid first slot ends the action without storing anything;
                    // validateYardStack has already logged the reason.
                    return;
                }
                // check for the availability of container on REHandle slot name
                ContainerHandler containerHandler = new ContainerHandler(aContext);
                // addAll returns true only when the lookup added at least one unit, so
                // slotHasContainers means the suggested slot is already occupied; the list itself
                // is kept only for the log message.
                List<IUnit> unitsOnLocSlot = Lists.newArrayList();
                boolean slotHasContainers = unitsOnLocSlot.addAll(containerHandler.getContainerListFromLocSlot(reHandleSlotName, aContext));
                if (slotHasContainers) {
                    /*Retrieve the rehandle slot name again since the first one is occupied*/
                    String reHandleSlotName2 = retrieveReHandlePosition(inContainer, inChe, aContext, inLogger);
                    // XD is asked a second time for the same container and CHE. A second answer
                    // that is a valid yard stack replaces the first; otherwise control falls
                    // through and the first slot name is stored below, even though it is occupied.
                    if (validateYardStack(xpsYardModel, reHandleSlotName2, inContainer, inLogger)) {
                        /*Store the latest rehandle slot name*/
                        XmlRdtHelper.setStateRequestAttribute(inChe.getNaturalKey(), StateRequestAttributeKey.REHANDLE_SLOT_NAME, reHandleSlotName2, aContext);
                        if (inLogger.isInfoEnabled()) {
                            inLogger.info(String.format("< REHANDLE_SLOT_NAME from XD >%s< is occupied by the containers >%s<   Re-Retrived LATEST_REHANDLE_SLOT_NAME >%s<",
                                    reHandleSlotName, unitsOnLocSlot, reHandleSlotName2));
                        }
                        // Returning here keeps the later store of the first slot name from
                        // overwriting the second one.
                        return;
                    }
                }
                if (inLogger.isInfoEnabled()) {
                    inLogger.info(String.format("Container >%s< REHANDLE_SLOT_NAME from XD >%s<", inContainer.toLogString(), reHandleSlotName));
                }
                /*Store the first rehandle slot name*/
                XmlRdtHelper.setStateRequestAttribute(inChe.getNaturalKey(), StateRequestAttributeKey.REHANDLE_SLOT_NAME, reHandleSlotName, aContext);
            }
        };
        // The action runs now, and throwExceptionIfExists is called so that an exception recorded
        // in the result reaches the caller instead of staying in the result.
        ActionResult<Void> xdActionResult = xdAction.execute();
        xdActionResult.throwExceptionIfExists();

    }

    /**
     * This method should retrieve the REHandle slot position from XD
     *
     * @param inContainer
     * @param inChe
     * @param aContext
     * @param inLogger
     * @return Rehandle slot name in the yard stack
     */
    private static String retrieveReHandlePosition(@NotNull final Container inContainer, @NotNull final Che inChe, @NotNull final IEcn4Context aContext,
                                                   @NotNull final Logger inLogger) {
        // Sends a single-container list with the CHE id, TimeFrame.CURRENT, false and an empty
        // string, and returns XD's slot name as received. A ValidationException or IOException is
        // logged and becomes an empty string, which callers pass to validateYardStack like any
        // other answer.
        IStandardMessageManager standardMessageManager = aContext.getStandardMessageManager();
        IStandardMessenger messenger = standardMessageManager.getStandardMessenger();
        try {
            return messenger.sendXDRequestRehandle(Arrays.asList(inContainer), inChe.getCheId(), TimeFrame.CURRENT, false, "");

        } catch (ValidationException ve) {
            inLogger.error("XDRehandleRequest request has not been set: " + ve.getMessage(), ve);
        } catch (IOException ioe) {
            inLogger.fatal("Unable to send XDRehandleRequest request: " + ioe.getMessage(), ioe);
        }
        return "";
    }

    /**
     * Simply cannot send a REHandle slot which is not validated and stack is not available anymore
     *
     * @param inXpsYardModel
     * @param inReHandleSlotName
     * @return true if, rehandle postion is a valid yard stack
     */
    private static boolean validateYardStack(IXpsYardModel inXpsYardModel, @NotNull final String inReHandleSlotName, @NotNull final Container inContainer, @NotNull final Logger inLogger) {
        // A slot is accepted only when the yard model maps it to a bin and that bin is an
        // XpsYardStack. No bin, or any other bin kind, is logged as an error and returns false.
        // Only the class of the bin is checked, not how full the stack is.
        IXpsYardBin bin = inXpsYardModel.getBinFromSlot(inReHandleSlotName);
        if (bin == null) {
            inLogger.error(String.format(" RE_HANDLE_SLOT_NAME from XD >%s< Bin info is not valid, for container >%s< ", inReHandleSlotName, inContainer.toLogString()));
            return false;
        }
        if (!(bin instanceof XpsYardStack)) {
            inLogger.error(String.format(" RE_HANDLE_SLOT_NAME from XD >%s< is not a valid Yard Stack , for container >%s< ", inReHandleSlotName, inContainer.toLogString()));
            return false;
        }
        if (inLogger.isInfoEnabled()) {
            inLogger.info(String.format(" RE_HANDLE_SLOT_NAME from XD >%s< is a valid Yard Stack , for container >%s< ", inReHandleSlotName, inContainer.toLogString()));
        }
        return true;
    }

    /**
     * Request XD for a floating position to drop.
     *
     * @param inWorkAssignment used when looking backwards.
     * @param inCheKey         CHE to use if workAssignment is null
     * @param inContext
     * @param inLogger
     */
    public static void requestDropFloatingPositionForStradFromXD(@Nullable final WorkAssignment inWorkAssignment,
                                                                 @NotNull final CheNaturalKey inCheKey, @NotNull final IEcn4Context inContext, @NotNull final Logger inLogger) {

        // Loads the CHE and its work instructions through preRequestAction; when inWorkAssignment
        // is null the CHE's current assignment is used. Any exception from that action is rethrown
        // before the result is examined.
        AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction
                = preRequestAction(inWorkAssignment, inCheKey, inContext);
        ActionResult<DoubleValue<List<WorkInstruction>, Che>> preRequestActionResult = preRequestAction.execute();
        preRequestActionResult.throwExceptionIfExists();
        DoubleValue<List<WorkInstruction>, Che> value = preRequestActionResult.getResultValue();
        // A null result, or a null CHE because the key did not resolve, is logged as an error and
        // nothing is sent to XD.
        if (value == null) {
            inLogger.error("Unable to get drop position workInstructions");
            return;
        }
        List<WorkInstruction> workInstructions = value.getFirst();
        Che che = value.getSecond();
        if (che == null) {
            inLogger.error("Che for requestDropFloatingPositionFromXD is null");
            return;
        }

        if (workInstructions == null) {
            inLogger.error("workInstructions for requestDropFloatingPositionFromXD is null");
            return;
        }
        // An empty list, for example a CHE with no work assignment, is logged only at info level
        // and sends nothing.
        if (workInstructions.isEmpty()) {
            if (inLogger.isInfoEnabled()) {
                inLogger.info("workInstructions for requestDropFloatingPositionFromXD is empty");
            }
            return;
        }
        // Each instruction is tested on its own, but the first one that needs a drop sends one
        // requestDropPosition for the whole list and the loop stops. Example: with two
        // instructions where only the second needs a drop, the first logs at debug and the second
        // sends a single request covering both.
        for (WorkInstruction workInstruction : workInstructions) {
            if (isDropNeededForFloatingContainerForStrad(workInstruction, che, inContext, inLogger)) {
                requestDropPosition(workInstructions, che, inContext, inLogger);
                break;
            } else if (inLogger.isDebugEnabled()) {
                inLogger.debug(String.format("requestDropFloatingPositionFromXD was not called, drop not needed %s", workInstruction.toLogString()));
            }
        }
    }

    /**
     * Request XD for a floating position to drop.
     *
     * @param inWorkAssignment used when looking backwards.
     * @param inCheKey         CHE to use if workAssignment is null
     * @param inContext
     * @param inLogger
     */

    public static void requestDropFloatingPositionFromXD(@Nullable final WorkAssignment inWorkAssignment,
                                                         @NotNull final CheNaturalKey inCheKey, @NotNull final IEcn4Context inContext, @NotNull final Logger inLogger) {

        // Same loading and null checks as requestDropFloatingPositionForStradFromXD, but with no
        // per-instruction drop test: any non-empty list goes straight to requestDropPosition.
        AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction
                = preRequestAction(inWorkAssignment, inCheKey, inContext);
        ActionResult<DoubleValue<List<WorkInstruction>, Che>> preRequestActionResult = preRequestAction.execute();
        preRequestActionResult.throwExceptionIfExists();
        DoubleValue<List<WorkInstruction>, Che> value = preRequestActionResult.getResultValue();
        if (value == null) {
            inLogger.error("Unable to get drop position workInstructions");
            return;
        }

        List<WorkInstruction> workInstructions = value.getFirst();
        Che che = value.getSecond();
        if (che == null) {
            inLogger.error("Che for requestDropFloatingPositionFromXD is null");
            return;
        }

        if (workInstructions == null) {
            inLogger.error("workInstructions for requestDropFloatingPositionFromXD is null");
            return;
        }
        if (workInstructions.isEmpty()) {
            if (inLogger.isInfoEnabled()) {
                inLogger.info("workInstructions for requestDropFloatingPositionFromXD is empty");
            }
            return;
        }
        requestDropPosition(workInstructions, che, inContext, inLogger);
    }


    /**
     * Tell if another strad is carrying underway to the stack of the given work instruction at the same or a later
     * job step state than the given strad.
     *
     * @param inWorkInstruction
     * @param inStrad
     * @param inContext
     * @param inLogger
     * @return
     */
    public static Boolean isAnotherStradUnderwayToMyStackAheadOfMyJobStep(@NotNull final WorkInstruction inWorkInstruction,
                                                                          @NotNull final Che inStrad, @NotNull final IEcn4Context inContext,
                                                                          @NotNull final Logger inLogger) {
        // Resolves the bin of the given instruction. Only a yard stack can be compared with other
        // instructions, so any other bin, or none, answers false.
        final PositionableHandler positionableHandler = new PositionableHandler(inContext);
        final IXpsYardBin inPosition = positionableHandler.getBin(inWorkInstruction);
        if (!(inPosition instanceof XpsYardStack)) {
            if (inLogger.isDebugEnabled()) {
                inLogger.debug(String.format("Bin is %s for %s", inPosition == null ? "null" : "not a yard stack", inWorkInstruction.toLogString()));
            }
            return false;
        }
        // Filters work instructions through the mapper for those that differ from this one by key,
        // resolve to a stack equal to this one, and whose work execution is in the CARRY_UNDERWAY
        // move stage.
        List<WorkInstruction> workInstructions = inContext.getWorkInstructionMapper().getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                final IXpsYardBin bin = positionableHandler.getBin(inCandidate);
                if (!(bin instanceof XpsYardStack)) {
                    return false;
                }
                IXpsYardStack stack = (XpsYardStack) bin;
                IXpsYardStack inStack = (XpsYardStack) inPosition;
                WorkExecution we = inCandidate.getWorkExecution();
                return !inCandidate.equalsByKey(inWorkInstruction)
                        && stack.equals(inStack)
                        && WorkExecutionMoveStage.CARRY_UNDERWAY.equals(we.getMoveStageEnum());
            }
        });
        // With no other carry underway to this stack no strad can be ahead, so the answer is false
        // without any job step comparison.
        if (workInstructions.isEmpty()) {
            if (inLogger.isDebugEnabled()) {
                inLogger.debug("Found no plans carry underway to this stack " + inPosition.toString());
            }
            return false;
        } else if (inLogger.isDebugEnabled()) {
            if (workInstructions.size() == 1) {
                inLogger.debug("Another Plan " + workInstructions.get(0).toLogString() + " is Carryunderway to this stack "
                        + inPosition.toString());
            } else {
                inLogger.debug("Multiple plans are carryunderway to this stack " + inPosition.toString());
            }
        }

        // Compares this strad's job step state with that of each matching instruction's CHE.
        // Another strad counts as ahead when its state equals ours or when
        // isStraddleJobStepStateBefore reports our state as earlier. Instructions without a CHE
        // work assignment, or a null state on either side, are skipped; the first strad found
        // ahead returns true.
        CheECState cheState = inStrad.getCheECState();
        JobStepStatus stradJBSS = cheState.getJobStepStateEnum();
        for (WorkInstruction workInstruction : workInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            WorkAssignment workAssignment = workExecution.getCheWorkAssignment(); // Can be null, so we test it
            if (workAssignment != null) {
                Che otherStrad = workAssignment.getChe();
                CheECState otherStradState = otherStrad.getCheECState();
                JobStepStatus otherStradJBSS = otherStradState.getJobStepStateEnum();
                if (otherStradJBSS != null && stradJBSS != null &&
                        (stradJBSS.equals(otherStradJBSS) || cheState.isStraddleJobStepStateBefore(otherStradJBSS))) {
                    // Another strad is working this same stack at the same job step state or a later one.
                    if (inLogger.isDebugEnabled()) {
                        inLogger.debug(String.format("Detected %s ahead of %s to stack %s ", otherStrad.toLogString(), inStrad.toLogString(), inPosition.toString()));
                    }
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Tell if, on this call, the caller (EC) should call to XD to get a drop floating position for the container list of workInstructions.
     *
     * @param inWorkInstructions
     * @param inContext
     * @param inLogger
     * @return
     */
    public static Boolean isDropNeededForFloatingContainer(@NotNull final List<WorkInstruction> inWorkInstructions,
                                                           @NotNull final IEcn4Context inContext, @NotNull final Logger inLogger) {
        // Runs in a read action and answers true as soon as one instruction needs a drop or bump;
        // instructions with tier 0 or no bin are passed over. Unlike the strad variant, it does
        // not check for other strads carrying to the same stack.
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                final PositionableHandler positionableHandler = new PositionableHandler(inContext);
                boolean dropNeeded = false;
                for (WorkInstruction workInstruction : inWorkInstructions) {
                    final IXpsYardBin bin = positionableHandler.getBin(workInstruction);
                    final int tier = positionableHandler.getTier(workInstruction);
                    // dropNeeded is reassigned only here, and a true value returns at once, so a
                    // skipped instruction can only carry over false.
                    if (tier != 0 && bin != null) {
                        dropNeeded = isDropNeeded(tier, bin, inContext, inLogger);
                    }
                    if (dropNeeded) {
                        inResult.setResultValue(true);
                        return;
                    }
                }
                inResult.setResultValue(false);
            }
        };
        // Both paths in run set a value, and throwExceptionIfExists rethrows when run failed, so
        // the value is expected to be non-null when it is unboxed on return.
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        Boolean isDropNeededForContainer = result.getResultValue();
        assert isDropNeededForContainer != null;
        return isDropNeededForContainer;
    }

    /**
     * Retrieve if drop is needed for the given stack and tier
     *
     * @param inTier
     * @param inBin
     * @param inContext
     * @param inLogger
     * @return
     */
    private static boolean isDropNeeded(final int inTier, @NotNull final IXpsYardBin inBin,
                                        @NotNull final IEcn4Context inContext, @NotNull final Logger inLogger) {

        // Walks the stack's stowed tiers upward in iterator order to decide whether the container
        // planned for inTier cannot simply be set down there. Example: for inTier 3 with tiers
        // yielded as 1, 2, 3, an empty tier 1 or 2 returns true (hanging), an occupied tier 3
        // returns true (bump), and occupied tiers 1 and 2 with an empty tier 3 return false.
        final StringBuilder logStr = new StringBuilder();
        // The cast needs a yard stack. A bin from PositionableHandler that is not a yard stack
        // has no tiers to check, so no drop is needed for it.
        if (!(inBin instanceof XpsYardStack)) {
            return false;
        }
        StowedTierIterator tierIterator = StowedTierIterator.createUpwardIterator((XpsYardStack) inBin, Container.class, inContext);
        // The loop breaks at inTier, so tiers above it are never read. If the iterator ends before
        // reaching inTier without meeting an empty tier, the method returns false.
        while (tierIterator.hasUp()) {
            StowedTier stowedTier = tierIterator.up();
            List<IPositionable> content = stowedTier.getContents();
            if (stowedTier.getTier() == inTier) {
                if (!content.isEmpty()) {
                    if (inLogger.isDebugEnabled()) {
                        // logStr is filled only when debug is enabled and is passed to debug as
                        // the message object.
                        logStr.append("Need to bump ");
                        logStr.append(inTier);
                        logStr.append(" tier is occupied");
                        inLogger.debug(logStr);
                    }
                    return true;
                }
                break;
            } else if (content.isEmpty()) {
                if (inLogger.isDebugEnabled()) {
                    logStr.append("Need to drop ");
                    logStr.append(inTier);
                    logStr.append(" tier is hanging");
                    inLogger.debug(logStr);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Per-instruction drop test for a strad, run in a read action. It answers false when the tier
     * is 0, when there is no bin, or when isAnotherStradUnderwayToMyStackAheadOfMyJobStep finds
     * another strad carrying to the same stack at the same or a later job step; only past those
     * checks does isDropNeeded decide. The bin's stack kind is checked later, inside those
     * helpers.
     */
    protected static Boolean isDropNeededForFloatingContainerForStrad(@NotNull final WorkInstruction inWorkInstruction,
                                                                      @NotNull final Che inChe, @NotNull final IEcn4Context inContext,
                                                                      @NotNull final Logger inLogger) {
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                final PositionableHandler positionableHandler = new PositionableHandler(inContext);
                final IXpsYardBin bin = positionableHandler.getBin(inWorkInstruction);
                final int tier = positionableHandler.getTier(inWorkInstruction);
                // A tier of 0 leaves nothing to compare against the stack contents, so no drop is
                // requested.
                if (tier == 0) {
                    if (inLogger.isDebugEnabled()) {
                        inLogger.debug("Tier is not defined for position ");
                    }
                    inResult.setResultValue(false);
                    return;
                }
                if (bin == null) {
                    inResult.setResultValue(false);
                    return;
                } else { // We have bin and tier, make sure another strad is not already underway to this stack ahead of us.
                    if (isAnotherStradUnderwayToMyStackAheadOfMyJobStep(inWorkInstruction, inChe, inContext, inLogger)) {
                        // Another strad underway here is ahead of this strad, so we suppress a call to requestDropPosition.
                        if (inLogger.isDebugEnabled()) {
                            inLogger.debug(String.format("Another Plan is Carryunderway to this stack at a later jobstep state, not dropping this move %s", inWorkInstruction.toLogString()));
                        }
                        inResult.setResultValue(false);
                        return;
                    }
                }

                boolean result = isDropNeeded(tier, bin, inContext, inLogger);
                inResult.setResultValue(result);
            }
        };
        ActionResult<Boolean> result = action.execute();
        result.throwExceptionIfExists();
        Boolean isDropNeededForContainer = result.getResultValue();
        assert isDropNeededForContainer != null;
        return isDropNeededForContainer;
    }

    /**
     * Send floating position request to XD and refines the assigned locSlots based on order of inContainers List.
     *
     * @param inWorkInstructions
     * @param inChe
     * @param inContext
     * @param inLogger
     */
    public static void requestDropPosition(@NotNull List<WorkInstruction> inWorkInstructions,
                                           @NotNull Che inChe, IEcn4Context inContext, @NotNull final Logger inLogger) {
        // Besides rejecting an empty list or any instruction that fails
        // isNotValidateWorkInstruction, isInvalidDropRequestArguments trims the caller's list to
        // two entries, so every step below sees at most two work instructions.
        if (isInvalidDropRequestArguments(inWorkInstructions, inLogger)) {
            return;
        }
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        // Containers are derived from the instructions; their order decides which reply slot each
        // container gets in setContainerDeckingPositions.
        final List<Container> containers = workInstructionHandler.getContainers(inWorkInstructions);
        IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
        IStandardMessenger messenger = standardMessageManager.getStandardMessenger();
        // After trimming, more than one instruction means exactly two, and they are sent to XD as
        // twins.
        boolean deckAsTwins = inWorkInstructions.size() > 1;

        // Only the first instruction's planned slot decides the routing below; the second
        // instruction's slot is not examined.
        WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
        String firstWIPlannedLocSlot = firstWorkInstruction.getLocSlot();
        DoubleValue<String, String> refinedSlots = null;
        try {
            // isTransferZone runs its own read action; isForkBlock is only evaluated when the
            // first planned slot is non-null.
            boolean isTzblock = isTransferZone(firstWorkInstruction, inContext);
            boolean isForkBlock = firstWIPlannedLocSlot != null && isForkBlock(firstWIPlannedLocSlot, inContext);

            // Routing example: twins planned into a block that is not a transfer zone, or any move
            // planned into block type 1, go through sendXDRequestRefinePos with TimeFrame.CURRENT
            // and an empty string; a single move, or twins into a transfer-zone block, go through
            // sendXDRequestDropFloatingPos.
            if ((deckAsTwins && (!isTzblock)) || isForkBlock) {
                // Twins outside a transfer zone block, or the planned location of the first wi is a fork lift block
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...found Twinned WorkInstructions or planned location slot %s is ForkLift Block", firstWIPlannedLocSlot));
                }
                // AND send inRequestPositionRefinement as true to XD
                refinedSlots = messenger.sendXDRequestRefinePos(containers, inChe.getCheId(), TimeFrame.CURRENT, deckAsTwins, "", true);

            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("...found planned location slot %s is NOT a ForkLift Block and WorkInstruction is not Twinned",
                            firstWIPlannedLocSlot));
                }
                // Otherwise it will go with normal flow
                refinedSlots =
                        messenger.sendXDRequestDropFloatingPos(containers,
                                inChe.getCheId(), deckAsTwins, true);
            }

        } catch (ValidationException ve) {
            // Each caught failure is logged and leaves refinedSlots null, so the method returns
            // below without touching any work instruction.
            inLogger.error("XDRequestDropFloatingPos request has not been set: " + ve.getMessage(), ve);
        } catch (IOException ioe) {
            inLogger.fatal("Unable to send XDRequestDropFloatingPos request: " + ioe.getMessage(), ioe);
        } catch (BizFailure biz) {
            inLogger.fatal("BizFailure while sending XDRequestDropFloatingPos request: " + biz.getMessage(), biz);
        }

        if (refinedSlots == null) {
            return;
        }
        // A null name from XD becomes an empty string, which validateRefinedSlotStrings then
        // rejects as blank. For a single move only the first name is used and the twin name is
        // ignored.
        final String refineSlotName = refinedSlots.getFirst() != null ? refinedSlots.getFirst() : "";
        final String refineTwinSlotName = refinedSlots.getSecond() != null ? refinedSlots.getSecond() : "";
        final List<String> refinedSlotStrings =
                (!deckAsTwins) ? Arrays.asList(refineSlotName) : Arrays.asList(refineSlotName, refineTwinSlotName);

        // validateRefinedSlotStrings returns true when the reply cannot be used (a blank name,
        // "???", or a count that differs from the containers), and then nothing is written.
        if (validateRefinedSlotStrings(inLogger, containers, refinedSlotStrings)) {
            return;
        }
        setContainerDeckingPositions(refinedSlotStrings, containers, inLogger, inContext);
    }

    /***
     * This method returns true if the to position belongs to TZ block.
     * @param inWi
     * @param inContext
     * @return
     */
    private static boolean isTransferZone(final WorkInstruction inWi, final IEcn4Context inContext) {
        // Looks up the bin for the planned slot in a read action. The result is read without
        // throwExceptionIfExists, so only its value is used. No bin or no block is logged as an
        // error and counts as not a transfer zone, which sends twins down the refine path in
        // requestDropPosition.
        AbstractAction<IXpsYardBin> action = new AbstractReadAction<IXpsYardBin>(inContext) {
            @Override
            protected void run(ActionResult<IXpsYardBin> aResult) throws Throwable {
                final IXpsYardBin toBin = Ecn4Util.getBinFromSlot(inWi.getLocSlot(), inContext);
                aResult.setResultValue(toBin);
            }
        };

        ActionResult<IXpsYardBin> binActionResult = action.execute();
        final IXpsYardBin toBin = binActionResult.getResultValue();
        if (toBin == null) {
            LOGGER.error(String.format("invalid bin position found for the workinstruction %s", inWi.toErrorString()));
            return false;
        }
        IXpsYardBlock toBlock = toBin.getBlock();
        if (toBlock == null) {
            LOGGER.error(String.format("invalid block position found for the toBin %s for %s", toBin, inWi.toErrorString()));
            return false;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Transfer zone block %s for the workinstruction %s", toBlock.isTransferZone(), inWi.toLogString()));
        }
        return toBlock.isTransferZone();
    }

    /***
     * This method returns true if the given slot belongs to fork block type.
     * @param inSlot
     * @param inContext
     * @return
     */
    private static boolean isForkBlock(@NotNull final String inSlot, @NotNull final IEcn4Context inContext) {

        // The block type comes from XmlRdtHelper for the slot; any value other than 1 returns
        // false without logging.
        final int blockType = XmlRdtHelper.getYardBlockTypeForSlot(inSlot, inContext);
        // block type 1 is the fork block type
        if (1 == blockType) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("position >%s< is a Fork block type", inSlot));
            }
            return true;
        }
        return false;
    }

    /***
     * Returning true if the refined slots are empty or ??? or size of given containers not equal to size of the refined slots
     * @param inLogger
     * @param inContainers
     * @param inRefinedSlotStrings
     * @return
     */
    private static boolean validateRefinedSlotStrings(Logger inLogger, List<Container> inContainers, List<String> inRefinedSlotStrings) {
        // A true result means reject. Every name is checked first: a blank name, or "???" in any
        // letter case, rejects the whole list. Then there must be exactly one name per container.
        // Example: two containers with names X and blank give true; one container with one
        // non-blank name gives false; two containers with a single-name list give true.
        for (final String refinedSlotString : inRefinedSlotStrings) {
            if (StringUtils.isBlank(refinedSlotString) || ("???".equalsIgnoreCase(refinedSlotString))) {
                if (inLogger.isDebugEnabled()) {
                    inLogger.debug(Ecn4Util.concatenateLogStrings(inContainers) + " cannot be dropped: XD found no refinement >" + inRefinedSlotStrings + "<");
                }
                return true;
            }
        }

        // A count mismatch is rejected without a log message, unlike the blank or "???" case.
        if (inRefinedSlotStrings.size() != inContainers.size()) {
            return true;
        }
        return false;
    }

    /***
     * Returning true if given arguments are invalid based on few checks. In case of workinstructions size greater than max allowed drops, it removes the extra container/wis
     * @param inWorkInstructions
     * @param inLogger
     * @return
     */
    private static boolean isInvalidDropRequestArguments(List<WorkInstruction> inWorkInstructions, Logger inLogger) {
        // An empty list is invalid outright and logs nothing.
        if (inWorkInstructions.isEmpty()) {
            return true;
        }
        // A deck request covers at most two containers. Extra entries are logged and removed from
        // the caller's list in place through subList(...).clear(), which requires a list that
        // supports removal. Example: five instructions leave the first two, and indices 2 to 4 are
        // cleared.
        final int maxWorkInstructions = 2;
        final int numberofWorkInstructions = inWorkInstructions.size();
        if (numberofWorkInstructions > maxWorkInstructions) {
            inLogger.error(String.format("Request to deck more than %d workinstructions in %s", maxWorkInstructions,
                    Ecn4Util.concatenateLogStrings(inWorkInstructions)));
            inWorkInstructions.subList(maxWorkInstructions, numberofWorkInstructions).clear();
        }
        // Trimming happens before the per-instruction checks, so a third instruction that would
        // fail them no longer blocks the request.
        for (WorkInstruction workInstruction : inWorkInstructions) {
            if (isNotValidateWorkInstruction(workInstruction, inLogger)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set container decking position with care of not overwriting all with same position name
     *
     * @param inRefinedSlotStrings
     * @param inContainers
     * @param inLogger
     */
    private static void setContainerDeckingPositions(final List<String> inRefinedSlotStrings, final List<Container> inContainers,
                                                     @NotNull final Logger inLogger, final IEcn4Context inContext) {

        // This step changes work instructions, so it runs in a write action, unlike the read
        // actions used for lookups elsewhere in the class.
        AbstractAction<Void> xdAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> aResult) {
                IXpsYardModel xpsYardModel = inContext.getStorageIndexManager().getYardModel();
                // With no yard model nothing is written and nothing is logged.
                if (xpsYardModel == null) {
                    return;
                }
                int index = 0;
                // Slots and containers are paired by position: index 0 is the main slot, index 1
                // the twin. A slot that does not resolve to a yard stack is skipped, but index
                // still advances, so the next slot stays paired with the next container.
                for (String refinedSlotString : inRefinedSlotStrings) {
                    IXpsYardBin bin = xpsYardModel.getBinFromSlot(refinedSlotString);
                    if (bin instanceof XpsYardStack) {
                        // The slot goes onto the container's next work instruction, fetched here,
                        // not onto the instruction passed to the public method, and the value is
                        // set through Ecn4Util.setValue using the field name "_locSlot".
                        WorkInstruction workInstruction = inContainers.get(index).getNextWorkInstruction(inContext);
                        Ecn4Util.setValue(workInstruction, "_locSlot", refinedSlotString);
                        if (inLogger.isInfoEnabled()) {
                            inLogger.info(String.format("%s %s from XD is %s updated in %s", inContainers.get(index).toLogString(),
                                    ((index == 0) ? "REFINE_SLOT_NAME" : "TWIN REFINE_SLOT_NAME"), refinedSlotString, workInstruction.toLogString()));
                        }
                    }
                    index++;
                }
            }
        };
        ActionResult<Void> xdActionResult = xdAction.execute();
        xdActionResult.throwExceptionIfExists();
    }

    /**
     * If unit is not container or location type is not yard then make sure it will be returned so that drop request can be avoided
     *
     * @param inWorkInstruction
     * @param inLogger
     * @return
     */
    private static boolean isNotValidateWorkInstruction(WorkInstruction inWorkInstruction, final @NotNull Logger inLogger) {

        // A true result means the instruction cannot be decked: a null unit is logged as an error,
        // while a unit that is not a container (logged as TBD) and a location type other than
        // LOC_TYPE_YARD are debug-level skips.
        IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            inLogger.error(String.format("null unit assigned to %s", inWorkInstruction.toErrorString()));
            return true;
        }
        if (!unit.isAContainer()) {
            if (inLogger.isDebugEnabled()) {
                inLogger.debug(String.format("Requested a drop floating position for a TBD unit %s", inWorkInstruction.toErrorString()));
            }
            return true;
        }
        Character locType = inWorkInstruction.getLocType();
        if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
            if (inLogger.isDebugEnabled()) {
                inLogger.debug(String.format("Requested a drop floating position not for yard %c %s", locType, inWorkInstruction.toErrorString()));
            }
            return true;
        }
        return false;
    }


    /**
     * Refines positions for containers named by natural keys rather than by a work assignment.
     * fetchWorkInstructions resolves each key to its first matching container's active work
     * instruction; an unknown container makes the read action fail with IllegalArgumentException,
     * which throwExceptionIfExists passes to the caller.
     */
    public static void requestPositionRefinementFromXD(CheNaturalKey inCheKey, List<ContainerNaturalKey> inContainerNaturalKeys,
                                                       @NotNull final String inAvoidStack,
                                                       final boolean inRespectDefiniteMoves,
                                                       final IEcn4Context inContext,
                                                       @NotNull final Logger inLogger) {
        AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> fetchWorkInstructions
                = fetchWorkInstructions(inContainerNaturalKeys, inCheKey, inContext);
        ActionResult<DoubleValue<List<WorkInstruction>, Che>> preRequestActionResult = fetchWorkInstructions.execute();
        preRequestActionResult.throwExceptionIfExists();
        DoubleValue<List<WorkInstruction>, Che> value = preRequestActionResult.getResultValue();
        if (value == null) {
            inLogger.error("Unable to get refine position workInstructions");
            return;
        }
        List<WorkInstruction> workInstructions = value.getFirst();
        Che che = value.getSecond();
        // Both checks are needed because fetchWorkInstructions answers an unknown CHE or a null
        // key list with an empty list and a null CHE; in that case no refine is sent.
        if (workInstructions != null && che != null) {
            doRefine(inAvoidStack, inRespectDefiniteMoves, inContext, inLogger, workInstructions, che, TimeFrame.CURRENT);
        }
    }

    /**
     * Request XD for position refinement.
     *
     * @param inWorkAssignment     used when looking backwards.
     * @param inCheKey             CHE to use if workAssignment is null
     * @param inAvoidStack
     * @param inRespectDefiniteMoves
     * @param inContext
     * @param inLogger
     */
    public static void requestPositionRefinementFromXD(@Nullable final WorkAssignment inWorkAssignment,
                                                       final CheNaturalKey inCheKey,
                                                       @NotNull final String inAvoidStack,
                                                       final boolean inRespectDefiniteMoves,
                                                       final IEcn4Context inContext,
                                                       @NotNull final Logger inLogger) {
        // Same flow as the natural-key overload, but the instructions come from the given work
        // assignment, or from the CHE's current one when it is null. There is no drop test:
        // doRefine is called whenever a CHE was found.
        AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction
                = preRequestAction(inWorkAssignment, inCheKey, inContext);
        ActionResult<DoubleValue<List<WorkInstruction>, Che>> preRequestActionResult = preRequestAction.execute();
        preRequestActionResult.throwExceptionIfExists();
        DoubleValue<List<WorkInstruction>, Che> value = preRequestActionResult.getResultValue();
        if (value == null) {
            inLogger.error("Unable to get refine position workInstructions");
            return;
        }
        List<WorkInstruction> workInstructions = value.getFirst();
        Che che = value.getSecond();
        if (workInstructions != null && che != null) {
            doRefine(inAvoidStack, inRespectDefiniteMoves, inContext, inLogger, workInstructions, che, TimeFrame.CURRENT);
        }
    }

    /**
     * Request XD for position refinement.
     *
     * @param inWorkAssignment used when looking backwards.
     * @param inAvoidStack
     * @param inCheKey         CHE to use if workAssignment is null
     * @param inContext
     * @param inLogger
     */
    public static void requestCurrentRefineOrDropPositionFromXD(@Nullable final WorkAssignment inWorkAssignment,
                                                                final CheNaturalKey inCheKey,
                                                                @NotNull final String inAvoidStack,
                                                                final boolean inRespectDefiniteMoves,
                                                                final IEcn4Context inContext,
                                                                @NotNull final Logger inLogger) {

        // Loads instructions like the other entry points and hands them to the list overload. When
        // the key did not resolve, the CHE here is null and the list is empty.
        AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction
                = preRequestAction(inWorkAssignment, inCheKey, inContext);
        ActionResult<DoubleValue<List<WorkInstruction>, Che>> preRequestActionResult = preRequestAction.execute();
        preRequestActionResult.throwExceptionIfExists();
        DoubleValue<List<WorkInstruction>, Che> value = preRequestActionResult.getResultValue();
        if (value == null) {
            inLogger.error("Unable to get refine position workInstructions");
            return;
        }
        List<WorkInstruction> workInstructions = value.getFirst();
        Che che = value.getSecond();

        requestCurrentRefineOrDropPositionFromXD(workInstructions, che, inAvoidStack, inRespectDefiniteMoves, inContext, inLogger);
    }

    /**
     * Request XD for position refinement.
     *
     * @param inAvoidStack
     * @param inContext
     * @param inLogger
     */
    public static void requestCurrentRefineOrDropPositionFromXD(final List<WorkInstruction> inWorkInstructions,
                                                                @NotNull final Che inChe,
                                                                @NotNull final String inAvoidStack,
                                                                final boolean inRespectDefiniteMoves,
                                                                final IEcn4Context inContext,
                                                                @NotNull final Logger inLogger) {

        // A null list does nothing. Otherwise one drop test over all instructions picks the path:
        // if any needs a drop or bump, requestDropPosition runs and no refine is sent; if none
        // does, doRefine asks XD for a refined slot. An empty list reaches doRefine, which does
        // nothing for it, so a null CHE is not dereferenced.
        if (inWorkInstructions != null) {
            Boolean isDropNeeded = isDropNeededForFloatingContainer(inWorkInstructions, inContext, inLogger);
            if (isDropNeeded) {
                requestDropPosition(inWorkInstructions, inChe, inContext, inLogger);
            } else {
                doRefine(inAvoidStack, inRespectDefiniteMoves, inContext, inLogger, inWorkInstructions, inChe, TimeFrame.CURRENT);
            }
        }
    }

    /**
     * Refines the given instructions directly with TimeFrame.CURRENT, with no loading from a work
     * assignment and no drop test. The null checks cover callers that pass null despite the
     * annotations, and a skipped call is logged only at debug level.
     */
    public static void requestPositionRefinementWithCurrentTimeFrame
            (@NotNull final List<WorkInstruction> inWorkInstructions,
             @NotNull final Che inChe,
             @NotNull final String inAvoidStack,
             final boolean inRespectDefiniteMoves,
             @NotNull final IEcn4Context inContext,
             @NotNull final Logger inLogger) {

        if (inWorkInstructions != null && inChe != null) {
            doRefine(inAvoidStack, inRespectDefiniteMoves, inContext, inLogger, inWorkInstructions, inChe, TimeFrame.CURRENT);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Skipping to send Refineposition with Current timeframe, since WI is null or CHE is null"));
            }
        }
    }

    /**
     * Tests that the work instruction goes to a straddle or ASC/CARMG block whose transfer zone kind is RAIL.
     *
     * @param inWi
     * @param inContext
     * @return
     */
    private static boolean isWorkInstructionToStraddleOrTranstainerRailTransferZone(@NotNull final WorkInstruction inWi, @NotNull final IEcn4Context inContext,
                                                                                    @NotNull final Logger inLogger) {
        // Only yard moves are checked; any other location type answers false without starting a
        // read action.
        if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWi.getLocType())) {
            AbstractAction<Boolean> blockAction = new AbstractReadAction<Boolean>(inContext) {
                @Override
                protected void run(@NotNull final ActionResult<Boolean> aResult) {
                    // The bin name is derived from the planned slot, and each lookup step accepts
                    // a null: no yard model, no bin or no block gives a null transfer-zone kind
                    // and so false. Blocks that are neither straddle nor ASC/CARMG are never asked
                    // for their transfer-zone kind.
                    final String binName = StorageIndex.getBinNameForSlot(inWi.getLocSlot());
                    final IXpsYardModel yardModel = inContext.getStorageIndexManager().getYardModel();
                    final IXpsYardBin bin = (yardModel != null) ? Ecn4Util.getBin(binName, inContext) : null;
                    final IXpsYardBlock block = bin != null ? bin.getBlock() : null;
                    final TransferZoneKind wiBlockTzKind = block != null &&
                            (block.isBlockTypeStraddle() || block.isBlockTypeAscOrCarmg()) ?
                            yardModel.getTransferZoneKind(block) : null;
                    // The result is set before a missing yard model or bin is logged, and the log
                    // calls do not change it.
                    Boolean result = TransferZoneKind.RAIL == wiBlockTzKind ? Boolean.TRUE : Boolean.FALSE;
                    aResult.setResultValue(result);
                    if (yardModel == null) {
                        inLogger.error(String.format("No yard model found for %s", inWi.toLogString()));
                    }
                    if (bin == null) {
                        LOGGER.error(String.format("No bin found for %s", inWi.toLogString()));
                    }
                }
            };
            ActionResult<Boolean> resultValue = blockAction.execute();
            // No exception check is made on this action; a null value is read as false.
            return resultValue.getResultValue() != null ? resultValue.getResultValue() : false;
        }
        return false;
    }

    /**
     * <pre>
     * Has inside logic if sending to XD is appropriate.
     * Is a "safeThreadSleep" which is interruptible here.
     * </pre>
     *
     * @param inAvoidStack
     * @param inRespectDefiniteMoves
     * @param inContext
     * @param inLogger
     * @param inWorkInstructions
     * @param inChe
     */
    private static void doRefine(final String inAvoidStack,
                                 final boolean inRespectDefiniteMoves,
                                 @NotNull final IEcn4Context inContext,
                                 @NotNull final Logger inLogger,
                                 @NotNull final List<WorkInstruction> inWorkInstructions,
                                 @NotNull final Che inChe,
                                 @NotNull TimeFrame inTimeFrame) {
        // An empty list sends nothing. Every check below looks only at the first instruction, so
        // the second twin is never checked.
        if (!inWorkInstructions.isEmpty()) {
            // Do not refine definite moves (when respected) or locked moves
            WorkInstruction wi = inWorkInstructions.get(0);
            // A definite move is skipped only when inRespectDefiniteMoves is true; a locked move
            // is skipped in every case.
            if ((inRespectDefiniteMoves && wi.getIsDefiniteMove()) || wi.getIsLocked()) {
                if (inLogger.isDebugEnabled()) {
                    inLogger.debug(wi.toLogString() + " cannot be refined: definite move or Locked move >");
                }
                return;
            }

            IUnit unit = wi.getUnit();
            if (unit == null) {
                inLogger.error(String.format("Requested a position refine for no valid unit %s", wi.toErrorString()));
                return;
            }
            if (!unit.isAContainer()) {
                if (inLogger.isDebugEnabled()) {
                    inLogger.debug(String.format("Requested a refine position for a TBD unit %s", wi.toErrorString()));
                }
                return;
            }
            Character locType = wi.getLocType();
            if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
                if (inLogger.isDebugEnabled()) {
                    inLogger.debug(String.format("Requested a position refine not for yard %c %s", locType, wi.toErrorString()));
                }
                return;
            }
            // This check runs its own read action to find the block's transfer-zone kind.
            if (isWorkInstructionToStraddleOrTranstainerRailTransferZone(wi, inContext, inLogger)) {
                if (inLogger.isDebugEnabled()) {
                    inLogger.debug(String.format("Will not refine position in rail straddle transfer zone for %s", wi.toLogString()));
                }
                return;
            }


            // Any CHE not in SELF_COMPLETE mode gets 0 and is sent without delay. The sleep blocks
            // the calling thread before containers are collected or any message is built. Example:
            // a SELF_COMPLETE CHE with the default setting waits 300 ms; a setting of 0 means no
            // wait.
            int delayThresholdinMs = getXDRequestDelayThresholdMillis(inChe, inContext);
            if (delayThresholdinMs > 0) {
                // Delay the refine request for self-completing CHEs.
                IOUtil.safeThreadSleep(delayThresholdinMs);
            }
            // Containers are taken from every instruction in list order, so the second refined
            // slot maps to the second instruction's container.
            List<Container> containers = new ArrayList<Container>();
            for (WorkInstruction workInstruction : inWorkInstructions) {
                containers.add(workInstruction.getContainer());
            }
            try {
                IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
                IStandardMessenger messenger = standardMessageManager.getStandardMessenger();
                // Twins here mean two or more instructions. Unlike requestDropPosition the list is
                // not trimmed; updateRefinedSlotToWorkInstruction warns when there are more than
                // two containers.
                boolean deckAsTwins = inWorkInstructions.size() > 1;
                DoubleValue<String, String> refinedSlots =
                        messenger.sendXDRequestRefinePos(containers, inChe.getCheId(), inTimeFrame, deckAsTwins, inAvoidStack, true);
                // Both names from the reply are passed on, even for a single move;
                // updateRefinedSlotToWorkInstruction keeps only the first in that case.
                updateRefinedSlotToWorkInstruction(Arrays.asList(refinedSlots.getFirst(), refinedSlots.getSecond()),
                        deckAsTwins, containers, inLogger, inContext);

            } catch (ValidationException ve) {
                // Send failures are logged, no work instruction changes, and nothing is rethrown
                // to the caller.
                inLogger.error("XDRequestRefinePos request has not been set: " + ve.getMessage(), ve);
            } catch (IOException ioe) {
                inLogger.fatal("Unable to send XDRequestRefinePos request: " + ioe.getMessage(), ioe);
            } catch (BizFailure biz) {
                inLogger.fatal("Bizfailure while sending XDRequestRefinePos request: " + biz.getMessage(), biz);
            }

        }

    }

    /**
     * If valid refined slots are found, then update them to the corresponding next work instruction.
     * Otherwise nothing is updated.
     *
     * @param inRefinedSlotList
     * @param inDeckAsTwins
     * @param inContainers
     * @param inLogger
     * @param inContext
     */
    private static void updateRefinedSlotToWorkInstruction(@NotNull final List<String> inRefinedSlotList,
                                                           boolean inDeckAsTwins,
                                                           @NotNull final List<Container> inContainers,
                                                           @NotNull final Logger inLogger,
                                                           @NotNull final IEcn4Context inContext) {

        // More than two containers only produce a warning here; validateRefinedSlotStrings then
        // rejects the update because at most two names are built. Example: three containers decked
        // as twins give two names against three containers, so nothing is written.
        if (inContainers.size() > 2) {
            LOGGER.warn(String.format("More than 2 containers %s found for refined locations %s", Ecn4Util.concatenateNaturalKeys(inContainers), inRefinedSlotList));
        }
        // The list must hold at least two entries because index 1 is read. stripToEmpty trims
        // whitespace and turns null into an empty string, so a missing name is later treated as
        // blank.
        final String refineSlotName = StringUtils.stripToEmpty(inRefinedSlotList.get(0));
        final String refineTwinSlotName = StringUtils.stripToEmpty(inRefinedSlotList.get(1));

        // For a single container only the first name is kept, so a blank twin name does not block
        // its update.
        final List<String> refinedSlotStrings =
                (!inDeckAsTwins) ? Arrays.asList(refineSlotName) : Arrays.asList(refineSlotName, refineTwinSlotName);
        if (validateRefinedSlotStrings(inLogger, inContainers, refinedSlotStrings)) {
            return;
        }
        setContainerDeckingPositions(refinedSlotStrings, inContainers, inLogger, inContext);
    }

    /**
     * Request XD for deck of inContainers for dispatch.
     *
     * @param inChe
     * @param inContext
     * @param inLogger
     * @param inContainers
     * @return
     * @throws XmlRdtStateTransitionException
     */
    public static List<String> requestDeckOnDispatch(@NotNull final Che inChe, @NotNull final List<Container> inContainers,
                                                     @NotNull final IEcn4Context inContext, @NotNull final Logger inLogger) throws XmlRdtStateTransitionException {
        // Uses TimeFrame.UNKNOWN; the overload below holds the logic.
        return requestDeckOnDispatch(inChe, inContainers, inContext, TimeFrame.UNKNOWN, inLogger);
    }

    /**
     * Request XD for deck of inContainers for dispatch.
     *
     * @param inChe
     * @param inContext
     * @param inTimeFrame
     * @param inLogger
     * @param inContainers
     * @return
     * @throws XmlRdtStateTransitionException
     */
    public static List<String> requestDeckOnDispatch(@NotNull final Che inChe, @NotNull final List<Container> inContainers,
                                                     @NotNull final IEcn4Context inContext, @NotNull TimeFrame inTimeFrame, @NotNull final Logger inLogger)
            throws XmlRdtStateTransitionException {
        IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
        IStandardMessenger messenger = standardMessageManager.getStandardMessenger();
        try {
            // The names XD returns are written to the containers' next work instructions before
            // the first name is checked; the update step itself skips any reply it finds unusable.
            List<String> refinedSlotList = messenger.sendXDRequestDeckOnDispatch(inContainers, inChe.getCheId(), inTimeFrame);
            // Deck as twins when two or more containers were requested.
            updateRefinedSlotToWorkInstruction(refinedSlotList, inContainers.size() >= 2, inContainers, inLogger, inContext);

            // A usable first name returns the whole list to the caller. An empty first name or
            // "???" raises XmlRdtStateTransitionException with NO_PLAN_FOR_CONTAINER, which is not
            // among the caught types and so propagates.
            if (!(refinedSlotList.get(0).isEmpty()) && !("???".equalsIgnoreCase(refinedSlotList.get(0)))) {
                if (inLogger.isTraceEnabled()) {
                    inLogger.trace(String.format("Dispatcher State Transition Event retrieving refined slot %s for Container for %s",
                            refinedSlotList.get(0), Ecn4Util.concatenateLogStrings(inContainers)));
                }
                return refinedSlotList;
            } else {
                if (inLogger.isTraceEnabled()) {
                    inLogger.trace(String.format("Dispatcher State Transition Event  refined slot not received or empty for Container for %s",
                            Ecn4Util.concatenateLogStrings(inContainers)));
                }

                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_PLAN_FOR_CONTAINER, null, Ecn4Util.concatenateLogStrings(inContainers));
                throw new XmlRdtStateTransitionException(xmlRdtError, true);
            }
        } catch (BizFailure failure) {
            // Each caught failure is logged and the method returns an empty list, so callers get a
            // list with a usable first name, an empty list, or the state transition exception.
            inLogger.error(String.format("XDRequestDeckOnDispatch request return failed: " + failure.getMessage()));
        } catch (ValidationException ve) {
            inLogger.error("XDRequestDeckOnDispatch request has not been set: " + ve.getMessage(), ve);
        } catch (IllegalArgumentException iae) {
            inLogger.error("XDRequestDeckOnDispatch request has not been set: (Illegal Argument) " + iae.getMessage(), iae);
        } catch (IOException ioe) {
            inLogger.error("Unable to send XDRequestDeckOnDispatch request: " + ioe.getMessage(), ioe);
        }

        return new ArrayList<String>();
    }

    /**
     * For a given CHE, determine the correct workInstruction to be considered for the method in the main flow
     *
     * @param inWorkAssignment
     * @param inCheKey
     * @param inContext
     * @return
     */
    private static AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction(@Nullable final WorkAssignment inWorkAssignment,
                                                                                                @NotNull final CheNaturalKey inCheKey, @NotNull final IEcn4Context inContext) {
        // Builds the read action but does not run it; callers execute it and call
        // throwExceptionIfExists. An unknown CHE yields an empty list with a null CHE, which each
        // caller must check.
        final AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction =
                new AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>>(inContext) {
                    @Override
                    protected void run(final ActionResult<DoubleValue<List<WorkInstruction>, Che>> inResult) {
                        final CheHandler cheHandler = new CheHandler(inContext);
                        final Che che = cheHandler.getCheByNaturalKey(inCheKey);
                        if (che == null) {
                            DoubleValue<List<WorkInstruction>, Che> result = new DoubleValue<List<WorkInstruction>, Che>(Collections.<WorkInstruction>emptyList(), null);
                            inResult.setResultValue(result);
                        } else {
                            // The CHE's current assignment is fetched only when no assignment was
                            // passed, so a given inWorkAssignment always wins. With neither, the
                            // list is empty but the CHE is still returned.
                            final WorkAssignment cheWorkAssignment = (inWorkAssignment == null) ? che.getCurrentWorkAssignment(inContext) : null;
                            final WorkAssignment workAssignment = cheWorkAssignment != null ? cheWorkAssignment : inWorkAssignment;

                            final List<WorkInstruction> workInstructions = workAssignment != null ? workAssignment.getWorkInstructions(inContext) : Collections.<WorkInstruction>emptyList();
                            // The instructions and the CHE are returned as replicas made with
                            // depth 0 through DomainObjectHandler.replicate and Che.replicate, not
                            // as the instances read inside the action.
                            DoubleValue<List<WorkInstruction>, Che> result = new DoubleValue<List<WorkInstruction>, Che>(DomainObjectHandler.replicate(workInstructions, 0), (Che) che.replicate(0));
                            inResult.setResultValue(result);
                        }
                    }
                };
        return preRequestAction;
    }

    /**
     * For a given CHE and list of ContainerNaturalKeys, retrieve the work instruction to be considered for the method in the main flow
     *
     * @param inContainerNaturalKeys
     * @param inCheKey
     * @param inContext
     * @return
     */
    private static AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> fetchWorkInstructions
    (@Nullable final List<ContainerNaturalKey> inContainerNaturalKeys,
     @NotNull final CheNaturalKey inCheKey,
     @NotNull final IEcn4Context inContext) {
        // Builds the read action but does not run it. Work instructions are collected in key
        // order; a matching container without an active work instruction is left out, so the list
        // can be shorter than the key list.
        final AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>> preRequestAction =
                new AbstractReadAction<DoubleValue<List<WorkInstruction>, Che>>(inContext) {
                    @Override
                    protected void run(final ActionResult<DoubleValue<List<WorkInstruction>, Che>> inResult) {
                        final CheHandler cheHandler = new CheHandler(inContext);
                        final Che che = cheHandler.getCheByNaturalKey(inCheKey);
                        if ((che != null) && (inContainerNaturalKeys != null)) {
                            final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                            ContainerHandler containerHandler = new ContainerHandler(inContext);
                            for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
                                // Take the first container matching the partial natural key.
                                final List<Container> containers = containerHandler.getContainersByPartialNaturalKey(containerNaturalKey);
                                if (!containers.isEmpty()) {
                                    final WorkInstruction workInstruction = containers.get(0).getActiveWorkInstruction(inContext);
                                    if (workInstruction != null) { // precautionary
                                        workInstructions.add(workInstruction);
                                    }
                                } else {
                                    // One key with no matching container aborts the whole action
                                    // with IllegalArgumentException, even when earlier keys
                                    // matched.
                                    throw new IllegalArgumentException("unknown container from PDS message");
                                }
                            }
                            DoubleValue<List<WorkInstruction>, Che> result = new DoubleValue<List<WorkInstruction>, Che>(DomainObjectHandler.replicate(workInstructions, 0), (Che) che.replicate(0));
                            inResult.setResultValue(result);
                        } else {
                            // An unknown CHE or a null key list gives an empty list and a null
                            // CHE.
                            DoubleValue<List<WorkInstruction>, Che> result = new DoubleValue<List<WorkInstruction>, Che>(Collections.<WorkInstruction>emptyList(), null);
                            inResult.setResultValue(result);
                        }
                    }
                };
        return preRequestAction;
    }

    /**
     * Returns 0 for any CHE not in SELF_COMPLETE operating mode. Otherwise the value comes from
     * the application setting, with DEFAULT_REFINE_DELAY_THRESHOLD_MILLIS as the fallback, and is
     * returned as configured; doRefine's greater-than-zero test is what turns a zero or negative
     * setting into no delay.
     */
    private static int getXDRequestDelayThresholdMillis(@NotNull final Che inChe, @NotNull final IEcn4Context inContext) {
        if (!CheOperatingMode.SELF_COMPLETE.equals(inChe.getCheOperatingModeEnum())) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("%s is not SELF_COMPLETE, returning 0", inChe.toLogString()));
            }
            return 0;
        }
        AppSettings appSettings = inContext.getAppSettings();
        int delayMs = appSettings.getSetting(COM_NAVIS_ECN4_REFINE_DELAY_THRESHOLD_MILLIS).integerValue(DEFAULT_REFINE_DELAY_THRESHOLD_MILLIS);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("... delaying refine request for %s milliseconds", delayMs));
        }
        return delayMs;
    }


    /**
     * Class logger used by the routing, transfer-zone, block-type and delay code, while most other
     * messages go to the caller's inLogger.
     */
    private static final Logger LOGGER = Logger.getLogger(ExpertDeckingHelper.class);
}
