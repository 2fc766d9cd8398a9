package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheFilter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * This class provides the logic for updating user messages regarding straddle
 * carriers that are waiting at or dispatched to a row.
 */
public class DynamicVMTMessageHandler {

    public DynamicVMTMessageHandler(@NotNull final IEcn4Context inContext) {
        _context = inContext;
        _cheHandler = new CheHandler(_context);
    }

    /**
     * Entry point to the various message handling/processing strategies. The
     * update strategies will be invoked whenever the USE_VMT_MESSAGING
     * setting is enabled.
     *
     * @param inStradChe the straddle carrier used for looking up each
     *                   corresponding message handler.
     */
    public void updateDynamicVMTMessages(@NotNull final Che inStradChe) {

        // This setting defaults to false, so no messages change unless it is turned on.
        if (!_context.getAppSettings().getSetting(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING).booleanValue(false)) {
            return;
        }

        // check each message handler because the handler will have its own
        // conditions that will dictate what actions will be taken
        if (shouldUpdateStraddleAtRowMessages(inStradChe)) {
            updateStradDispatchUserMessages(inStradChe);
        }
    }

    /**
     * Update all messages for Straddle carriers that are waiting at the row and
     * are dispatched to this row. Derive the row/block from the current
     * straddle bin and find each list of active straddle carriers that are
     * dispatched to this particular block. Look through the dispatch list and
     * look for those that are waiting at the row. For each of those, add a
     * message to wait for the SC at row to clear.
     * <p/>
     * Only Straddle Carriers should be passed into this method. No CHE type
     * validation is done here.
     *
     * @param inStradChe - an Straddle carrier that can be used to look up other
     *                   straddles.
     */
    private void updateStradDispatchUserMessages(@NotNull final Che inStradChe) {
        String cheName = inStradChe.getShortName() == null ? "<unknown SC>" : inStradChe.getShortName();
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("(At-Row): Event SC %s", cheName));
        }

        // find the current bin: if there is a WI, the bin is the FROM bin;
        // otherwise, the bin is the last yard position
        AbstractReadAction<IXpsYardBin> action = new AbstractReadAction<IXpsYardBin>(_context) {
            @Override
            protected void run(ActionResult<IXpsYardBin> inResult) {

                // get the WIs for the straddle carrier
                List<WorkInstruction> cheWIList = _cheHandler.getCheWorkInstructions(inStradChe);
                IXpsYardBin cheBin;

                // set the straddle lane position as either the from bin of the
                // first WI or the last yard position for the che ecstate
                if (cheWIList.isEmpty()) {
                    // idle SC (no WIs)
                    CheECState cheECState = inStradChe.getCheECState();
                    // With no WIs the SC's last yard position stands for where it is; a null
                    // result is caught below and ends processing with an error log.
                    cheBin = Ecn4Util.getBinFromSlot(cheECState.getLastYardPosition(), _context);
                } else {
                    // dispatched SC
                    WorkInstruction workInstruction = cheWIList.get(0);
                    // Only the first WI counts: its FROM slot is where the SC is headed to pick
                    // up, and later WIs are ignored.
                    cheBin = Ecn4Util.getBinFromSlot(workInstruction.getFromLocSlot(), _context);
                }
                inResult.setResultValue(cheBin);
            }
        };

        ActionResult<IXpsYardBin> actionResult = action.execute();
        // Rethrows any failure raised inside the read action, so a failed lookup does not fall
        // through as a null bin.
        actionResult.throwExceptionIfExists();
        IXpsYardBin inStradPosBin = actionResult.getResultValue();
        if (inStradPosBin == null) {
            LOGGER.error(String.format("(At-Row): Invalid CHE bin for SC %s", cheName));
            return;
        }

        // without a block there is nothing to wait on, so skip processing
        // altogether and just return
        IXpsYardBlock block = inStradPosBin.getBlock();
        if (block == null) {
            if (LOGGER.isDebugEnabled()) {
                String workStr = inStradPosBin.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");
                String binName = workStr == null ? "<unknown BIN name>" : workStr;
                LOGGER.debug(String.format("(At-Row): No yard block for SC %s CHE bin %s", cheName, binName));
            }
            return;
        }

        // only blocks of type 18 and type 5 are valid for this method
        if ((5 != block.getBlockType()) && (18 != block.getBlockType())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("(At-Row): Invalid block type >%d< for SC %s", block.getBlockType(), cheName));
            }
            return;
        }

        // get the SCs currently blocking the lane
        List<Che> blockingStradList = getStraddleBlockingPositionList(inStradPosBin);
        // Only the head of the blocking list matters; its order is whatever the CHE mapper's
        // filter returns, so which SC counts as first follows that order.
        Che firstBlockingStradChe = blockingStradList.isEmpty() ? null : blockingStradList.get(0);

        // get list of SCs that are going to this position
        List<Che> stradCheList = getStraddleDispatchToPositionList(inStradPosBin);

        // process each item updating the messages
        for (Che straddleChe : stradCheList) {
            // Each dispatched SC is compared only with the first blocking SC, so with several SCs
            // parked in the area all others are told to wait on that one, and it gets a cleared
            // message. When nobody is blocking, every dispatched SC is cleared.
            if (firstBlockingStradChe == null || firstBlockingStradChe.getCheId().equals(straddleChe.getCheId())) {
                // empty blocking list or the first blocking SC (may be self) -
                // clear the message
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("(At-Row): %s >> Clear message <<", cheName));
                }
                XmlRdtHelper.clearReqUserMessage(straddleChe.getNaturalKey(), _context);
            } else {
                // first entry in blocking SC list indicates this SC (straddle)
                // should wait for the next SC to clear
                String blockingCheName = firstBlockingStradChe.getShortName() == null ? "<unknown SC>" : firstBlockingStradChe.getShortName();
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("(At-Row): %s (Wait For %s)", cheName, blockingCheName));
                }
                // The wait message names the blocking SC by short name, with a placeholder when
                // that name is null, so the text can still be built.
                XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.WAIT_FOR_STRADDLE_TO_CLEAR, null, blockingCheName);
                XmlRdtHelper.setUserMessage(straddleChe.getNaturalKey(), xmlRdtUserMessage, _context);
            }
            // The state is broadcast on both branches, so a cleared message reaches the device as
            // surely as a new wait message does.
            XmlRdtHelper.broadcastCurrentCheState(straddleChe.getNaturalKey(), _context);
        }

    }

    /**
     * True only for an active straddle whose job step is at row or grid; this is the test for
     * being a blocker.
     */
    private boolean isStradWaitingAtRow(@NotNull final Che inStradChe) {
        if (!isStradActive(inStradChe)) {
            return false;
        }

        CheECState cheECState = inStradChe.getCheECState();
        JobStepStatus cheJobStepStatus = cheECState.getJobStepStateEnum();
        if (cheJobStepStatus.isAtRowOrGrid()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is waiting-at-row", inStradChe.getShortName()));
            }
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not waiting-at-row", inStradChe.getShortName()));
        }

        return false;
    }

    /**
     * True only for an active straddle whose job step is traveling to row or grid; this is the
     * test for being dispatched.
     */
    private boolean isStradTravelingToRow(@NotNull final Che inStradChe) {
        if (!isStradActive(inStradChe)) {
            return false;
        }

        CheECState cheECState = inStradChe.getCheECState();
        JobStepStatus cheJobStepStatus = cheECState.getJobStepStateEnum();
        if (cheJobStepStatus.isTravelingToRowOrGrid()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is traveling-to-row", inStradChe.getShortName()));
            }
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not traveling-to-row", inStradChe.getShortName()));
        }

        return false;
    }

    private boolean isStradTravelingToQuay(@NotNull final Che inStradChe) {
        if (!isStradActive(inStradChe)) {
            return false;
        }

        CheECState cheECState = inStradChe.getCheECState();
        JobStepStatus cheJobStepStatus = cheECState.getJobStepStateEnum();
        if (cheJobStepStatus.isLadenToShip()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is traveling-to-quay", inStradChe.getShortName()));
            }
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not traveling-to-quay", inStradChe.getShortName()));
        }

        return false;
    }

    /**
     * Public and static so that the WI listener can test a CHE without holding a handler instance.
     */
    public static boolean isStradLadenAtQuay(@NotNull final Che inStradChe) {
        if (!isStradActive(inStradChe)) {
            return false;
        }

        CheECState cheECState = inStradChe.getCheECState();
        JobStepStatus cheJobStepStatus = cheECState.getJobStepStateEnum();
        if (cheJobStepStatus.isLadenAtShip()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is laden-at-quay", inStradChe.getShortName()));
            }
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not laden-at-quay", inStradChe.getShortName()));
        }

        return false;
    }

    /**
     * Every state test goes through this check first, so non-straddles and SCs with a null status
     * always count as inactive.
     */
    private static boolean isStradActive(@NotNull final Che inStradChe) {
        if (!CheKind.STRAD.equals(inStradChe.getCheKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is not a straddle carrier", inStradChe.getShortName()));
            }
            return false;
        }

        CheECState cheECState = inStradChe.getCheECState();
        CheStatus cheStatus = cheECState.getCheStatusEnum();
        if (cheStatus != null && cheStatus.isActiveChe()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is active/available", inStradChe.getShortName()));
            }
            return true;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is not active/available", inStradChe.getShortName()));
        }

        return false;
    }

    private boolean isStradIdle(@NotNull final Che inStradChe) {
        if (!isStradActive(inStradChe)) {
            return false;
        }

        CheECState cheECState = inStradChe.getCheECState();
        JobStepStatus cheJobStepStatus = cheECState.getJobStepStateEnum();
        if (!JobStepStatus.IDLE.equals(cheJobStepStatus)) {
            // not Idle
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("%s is not idle", inStradChe.getShortName()));
            }
            return false;
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s is idle", inStradChe.getShortName()));
        }
        return true;
    }

    /**
     * Logical checks to determine if the event would warrant an update of the
     * messages for the target straddle carrier.
     *
     * @param inStradChe to which the operational conditions will be applied.
     * @return true if the straddle carrier is traveling to row, is waiting at
     * row, is traveling to quay, is not active or is idle. False
     * otherwise.
     */
    private boolean shouldUpdateStraddleAtRowMessages(@NotNull final Che inStradChe) {
        // Returns true for any SC moving to or waiting at a row or heading to the quay, and also
        // for an inactive or idle SC, because that change can free a row. Only an active SC in any
        // other job step is skipped.
        if (!isStradTravelingToRow(inStradChe)
                && !isStradWaitingAtRow(inStradChe)
                && !isStradTravelingToQuay(inStradChe)) {
            // SC is not traveling to row, not waiting at row and not traveling
            // to quay
            if (!isStradActive(inStradChe) || isStradIdle(inStradChe)) {
                // inactive or idle SC: update the messages
                return true;
            }
            // else - SC is active and not idle; return false
        } else {
            // whether the target SC is idle or active, any changes to the
            // moving straddles are important here
            return true;
        }

        return false;
    }

    /**
     * Find the active straddle carriers that are currently parked (waiting) in the
     * area of the specified bin.
     *
     * @param inStradPosBin is the bin in the current operating context.
     * @return the list of straddle carriers; never null.
     */
    @NotNull
    public List<Che> getStraddleBlockingPositionList(@NotNull final IXpsYardBin inStradPosBin) {

        final String inStradPosBinName = inStradPosBin.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");

        AbstractReadAction<List<Che>> action = new AbstractReadAction<List<Che>>(_context) {
            @Override
            protected void run(ActionResult<List<Che>> inResult) {

                // find SC's that are active and in the specified straddle lane
                // and blocking
                List<Che> blockingStradList = _context.getCheMapper().getByFilter(new ICheFilter() {

                    @Override
                    public boolean accept(@NotNull final Che inCandidate) {
                        // active SC's that are parked (waiting); if the position
                        // is the same, then it is blocking
                        if (!isStradWaitingAtRow(inCandidate)) {
                            // not active or not waiting at row then skip
                            return false;
                        }

                        CheECState cheECState = inCandidate.getCheECState();
                        String stradCheArea = Ecn4Util.getAreaNameForYardSlot(cheECState.getLastYardPosition(), EquipBasicLengthEnum.BASIC20, _context);
                        // The target area does not depend on the candidate but is worked out on
                        // every call to accept; a null candidate area never matches, so that SC is
                        // not blocking.
                        String inStradPosArea = Ecn4Util.getAreaNameForYardSlot(inStradPosBinName, EquipBasicLengthEnum.BASIC20, _context);
                        if (stradCheArea != null && stradCheArea.equals(inStradPosArea)) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s is blocking position %s", inCandidate.getShortName(), stradCheArea));
                            }
                            return true;
                        }

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is not blocking position %s", inCandidate.getShortName(), stradCheArea));
                        }
                        return false;
                    }

                });

                inResult.setResultValue(blockingStradList);
            }

        };

        // process the action and get the result
        ActionResult<List<Che>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<Che> cheList = actionResult.getResultValue();

        if (cheList == null || cheList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No SCs blocking position %s", inStradPosBinName));
            }
            // Any null or empty result becomes an empty list, so callers may call isEmpty and
            // get(0) without a null check.
            return Collections.emptyList();
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("(%d) SCs blocking position %s", cheList.size(), inStradPosBinName));
            }
            return cheList;
        }

    }

    /**
     * Looks for Straddles carriers (SCs) that are traveling to the area of the
     * specified bin, either to or from it according to their first WI, and
     * are not yet in that area.
     *
     * @param inStradPosBin is the bin in the current operating context.
     * @return the list of straddle carriers. If there are no SCs that are
     * dispatched to this position, then the list will be empty;
     * a null list is never returned.
     */
    @NotNull
    private List<Che> getStraddleDispatchToPositionList(@NotNull final IXpsYardBin inStradPosBin) {

        final String inStradPosBinStr = inStradPosBin.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");

        AbstractReadAction<List<Che>> action = new AbstractReadAction<List<Che>>(_context) {
            @Override
            protected void run(ActionResult<List<Che>> inResult) {

                // find SC's that are active and traveling to the specified
                // straddle lane
                List<Che> blockingStradList = _context.getCheMapper().getByFilter(new ICheFilter() {

                    @Override
                    public boolean accept(@NotNull final Che inCandidate) {
                        // only active SC's that are traveling to the row
                        if (!isStradTravelingToRow(inCandidate)) {
                            // not active/traveling
                            return false;
                        }

                        List<WorkInstruction> cheWIs = _cheHandler.getCheWorkInstructions(inCandidate);
                        if (cheWIs.isEmpty()) {
                            // CHE has no WIs
                            return false;
                        }

                        WorkInstruction wi = cheWIs.get(0);
                        // The target area is looked up again for every candidate; a null area
                        // rejects them all, so the dispatch list is empty and nothing is updated.
                        String inStradPosArea = Ecn4Util.getAreaNameForYardSlot(inStradPosBinStr, EquipBasicLengthEnum.BASIC20, _context);
                        if (inStradPosArea == null) {
                            // position unknown
                            return false;
                        }

                        String wiToArea = Ecn4Util.getAreaNameForYardSlot(wi.getLocSlot(), EquipBasicLengthEnum.BASIC20, _context);
                        String wiFromArea = Ecn4Util.getAreaNameForYardSlot(wi.getFromLocSlot(), EquipBasicLengthEnum.BASIC20, _context);
                        // A WI counts if either its destination or its source lies in the target
                        // area, so SCs coming to drop off and to pick up both qualify.
                        if (!inStradPosArea.equals(wiToArea) && !inStradPosArea.equals(wiFromArea)) {
                            // WI does not involve this position
                            return false;
                        }

                        // SC not currently at the position, but is the SC being
                        // dispatched to the position
                        CheECState cheECState = inCandidate.getCheECState();
                        String stradCheArea = Ecn4Util.getAreaNameForYardSlot(cheECState.getLastYardPosition(), EquipBasicLengthEnum.BASIC20, _context);
                        // SCs already in the area are left out here; when they wait at the row
                        // they show up in the blocking list instead.
                        if (inStradPosArea.equals(stradCheArea)) {
                            // already there
                            return false;
                        }

                        return true;
                    }

                });

                // return the list
                inResult.setResultValue(blockingStradList);
            }

        };

        // process the action and get the result
        ActionResult<List<Che>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        // The placeholder is used only in log text; the filter above still works with the raw
        // value, which may be null.
        String msgPosStr = inStradPosBinStr == null ? "<unknown SC position>" : inStradPosBinStr;
        List<Che> cheList = actionResult.getResultValue();

        if (cheList == null || cheList.isEmpty()) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No SCs dispatched to area %s", msgPosStr));
            }
            return Collections.emptyList();
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("(%d) SCs dispatched to area %s", cheList.size(), msgPosStr));
            }
            return cheList;
        }

    }

    @NotNull private final IEcn4Context _context;
    @NotNull private final CheHandler _cheHandler;

    public static final String COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING = "com.talbero.ecn4.equipment.USE_VMT_MESSAGING";

    private static final Logger LOGGER = Logger.getLogger(DynamicVMTMessageHandler.class);
}
