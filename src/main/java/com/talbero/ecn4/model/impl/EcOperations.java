package com.talbero.ecn4.model.impl;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.mapper.api.ICheZoneMapper;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.ICheZoneManager;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.XmlRdtPositionFormatType;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.states.EcEventGenerator;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EcOperations {
    @NonNls
    public static final String UNKNOWN_POSITION = "???";
    public static final String UNKNOWN_VESSEL_POSITION = "VESSEL???";
    public static final String SIMPLE_LOGGING_TIME_FORMAT_STRING = "HH:mm:ss,SSS";
    @Deprecated
    public static final SimpleDateFormat SIMPLE_LOGGING_TIME_FORMAT =
            new SimpleDateFormat(SIMPLE_LOGGING_TIME_FORMAT_STRING);

    public static final Collection<CheKind> CRANE_CHES =
            EnumSet.of(CheKind.WSVGC, CheKind.ASC);

    public static final String PUSH_COMPLETE
            = "<message type='2630' MSID='%s'>" +
            "<che CHID='%s' action='ecn4:completeJob'>" +
            "<workinstruction WIID='%s'/>" +
            "</che>" +
            "</message>";
    public static final String PUSH_CANCEL_WI
            = "<message type='2630' MSID='%s'>" +
            "<che CHID='%s' action='%s'>" +
            "<workinstruction WIID='%s'/>" +
            "</che>" +
            "</message>";
    private static final String PUSH_CANCEL
            = "<message type='2630' MSID='%s'>" +
            "<che CHID='%s' action='%s'/>" +
            "</message>";
    private static final String PUSH_DROP
            = "<message type='2630' MSID='%s'>" +
            "<che CHID='%s' action='Set'>" +
            "<position PPOS='%s' JPOS='CTR'/>" +
            "</che>" +
            "</message>";
    /**
     * Matches NOSLOT, NO SLOT, NO_SLOT and also NO|SLOT, since '|' inside the brackets is taken
     * literally; matching ignores case.
     */
    @Language("RegExp")
    private static final String NO_SLOT_REGX = "^NO[ |_]?SLOT$";
    public static final Pattern NO_SLOT_PATTERN = Pattern.compile(NO_SLOT_REGX, Pattern.CASE_INSENSITIVE);
    private static final String VESSEL_REGX = "^VESSEL$";
    public static final Pattern VESSEL_PATTERN = Pattern.compile(VESSEL_REGX, Pattern.CASE_INSENSITIVE);
    /**
     * Used without anchors, so a find() matches "Y:" followed by word characters anywhere in the
     * position string.
     */
    private static final String YARD_POS_QUAL = "Y:\\w+";
    public static final String APRON = "APRON";
    public static final Pattern POS_WITH_YARD_QUAL_PATTERN = Pattern.compile(YARD_POS_QUAL, Pattern.CASE_INSENSITIVE);

    private static final Logger LOGGER = Logger.getLogger(EcOperations.class);



    @NotNull
    protected final IEcn4Context _context;
    @NotNull
    private final CarHandler _carHandler;
    @NotNull
    private final CheHandler _cheHandler;
    @NotNull
    private final ContainerHandler _containerHandler;
    @NotNull
    private final EcUserHandler _ecUserHandler;
    @NotNull
    private final TbdUnitHandler _tbdUnitHandler;
    @NotNull
    private final WorkInstructionHandler _workInstructionHandler;
    @NotNull
    private final WorkAssignmentHandler _workAssignmentHandler;
    @NotNull
    private final PointOfWorkHandler _pointOfWorkHandler;
    @NotNull
    private final SharedParameterHandler _sharedParameterHandler;
    @NotNull
    private final PositionableHandler _positionableHandler;
    @NotNull
    private final Dispatcher _dispatcher;

    private final boolean _standalone;

    private final EcEventGenerator _ecEventGenerator = new EcEventGenerator();


    /**
     * @param inContext general context
     */
    public EcOperations(@NotNull IEcn4Context inContext) {
        _context = inContext;
        _carHandler = new CarHandler(_context);
        _cheHandler = new CheHandler(_context);
        _containerHandler = new ContainerHandler(_context);
        _tbdUnitHandler = new TbdUnitHandler(_context);
        _workInstructionHandler = new WorkInstructionHandler(_context);
        _workAssignmentHandler = new WorkAssignmentHandler(_context);
        _ecUserHandler = new EcUserHandler(_context);
        _pointOfWorkHandler = new PointOfWorkHandler(_context);
        _sharedParameterHandler = new SharedParameterHandler(_context);
        _positionableHandler = new PositionableHandler(_context);

        // Read once at construction; the setting must exist and be a Boolean, otherwise unboxing
        // it throws here.
        _standalone = _context.getAppSettings().getSetting("com.talbero.ecn4.STANDALONE").booleanValue();
        _dispatcher = new Dispatcher(inContext);
    }

    private static String nullSafePoolLogString(@Nullable Pool inPool) {
        return inPool == null ? "Pool null" : inPool.toLogString();
    }

    @Nullable
    private static Che getLiftedFromItv(Che inChe, List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        return getNonFinalizedWAItv(inChe, inWorkInstructions, true, inContext);
    }

    @Nullable
    private static Che getNonFinalizedWAItv(Che inChe, List<WorkInstruction> inWorkInstructions, @NotNull IEcn4Context inContext) {
        return getNonFinalizedWAItv(inChe, inWorkInstructions, false, inContext);
    }

    /**
     * Returns the ITV of the first work instruction whose ITV work assignment exists, has a
     * non-null CHE, is not finalized, is not inChe itself and is not an ASC drop onto that ITV.
     * The list order decides which ITV wins when several qualify; null means none did.
     */
    @Nullable
    private static Che getNonFinalizedWAItv(Che inChe, List<WorkInstruction> inWorkInstructions, boolean inIslifted, @NotNull IEcn4Context inContext) {
        for (WorkInstruction workInstruction : inWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
            if (itvWorkAssignment == null) {
                continue;
            }
            WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
            // When looking for a lifted ITV, skip instructions whose move stage is still before
            // CARRY_UNDERWAY; a null stage is not skipped and falls through to the remaining
            // checks.
            if (inIslifted && moveStage != null && WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(workExecution.getMoveStageEnum())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("%s has ITV Wa %s with MoveStage %s do not process any further",
                            workInstruction.toErrorString(), itvWorkAssignment.toErrorString(), workExecution.getMoveStageEnum()));
                }
                continue;
            }
            Che itv = itvWorkAssignment.getChe();
            if (itv == null) {
                LOGGER.error(String.format("%s has ITV Wa %s with null ITV",
                        workInstruction.toErrorString(), itvWorkAssignment.toErrorString()));
                continue;
            }

            if (itvWorkAssignment.isFinalized()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("In %s ITV's WA %s is finalized do not process any further", workInstruction.toErrorString(), itvWorkAssignment.toErrorString()));
                }
                continue;
            }

            // The CHE asking is never returned as its own partner ITV.
            if (itv.equalsByKey(inChe)) {
                continue;
            }
            if (TruckOperations.isAscDropOnItv(workInstruction, inChe, itv, inContext)) {
                continue;
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("From %s successfully found the %s from ITV %s",
                        workInstruction.toLogString(), inIslifted ? "Lifted" : "Non finalized", itv.toLogString()));
            }
            return itv;
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("From %s did not find the %s from ITV", Ecn4Util.concatenateLogStrings(inWorkInstructions), inIslifted ? "Lifted" : "Non finalized"));
        }

        return null;
    }

    /**
     * Only YARD, RLOD and RDSC moves can count as handled by a single RMG; every other move kind
     * returns false without looking at zone coverage.
     */
    private static boolean isFromAndToCoveredBySingleRMG(WorkInstructionMoveKind inMoveKind, WorkInstruction inWorkInstruction, IEcn4Context inContext, @NotNull IXpsYardBin inFromPositionBin, @NotNull IXpsYardBin inToPositionBin) {

        switch (inMoveKind) {

            case YARD:
            case RLOD:
            case RDSC: {

                DoubleValue<Boolean, CheKind> overlappingZoneCoverageStatue = findOverlappingZoneCoverage(inContext, inFromPositionBin, inToPositionBin, inWorkInstruction);

                boolean hasOverlappingZoneCoverage = overlappingZoneCoverageStatue.getFirst();
                return hasOverlappingZoneCoverage;
            }
            default: {

                return false;
            }
        }


    }

    /**
     * Returns true, meaning the move is rejected, when either end is a GQ or TQ bin, or when the
     * origin is a COMMUNITY bin. The loop tests the from bin first (i == 0) and then the to bin.
     */
    private static boolean isMoveToOrFromOuterBin(@NotNull WorkInstruction inWorkInstruction, IXpsYardBin inFromPositionBin, IXpsYardBin inToPositionBin, @NotNull IEcn4Context inContext) {

        //Exclude moves originating or destined to outside TQ

        PositionableHandler positionableHandler = new PositionableHandler(inContext);


        for (int i = 0; i < 2; i++) {
            IXpsYardBin bin = i == 0 ? inFromPositionBin : inToPositionBin;
            String binDescription = i == 0 ? "Originated from" : "Planned to";
            if (positionableHandler.isBinOfLogicalPurposeType(bin, XpsLogicalBlockPurpose.GQ)) {
                if (LOGGER.isTraceEnabled()) {

                    LOGGER.trace(String.format("...rejecting %s: Is %s Outer Gate bin", inWorkInstruction.toLogString(), binDescription));
                }
                return true;
            }
            if (positionableHandler.isBinOfLogicalPurposeType(bin, XpsLogicalBlockPurpose.TQ)) {
                if (LOGGER.isTraceEnabled()) {

                    LOGGER.trace(String.format("...rejecting %s: Is %s Outer Gate bin truck queue", inWorkInstruction.toLogString(), binDescription));
                }
                return true;
            }
        }

        //Cannot dispatch when the container is currently in the community
        if (positionableHandler.isBinOfLogicalPurposeType(inFromPositionBin, XpsLogicalBlockPurpose.COMMUNITY)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: container is currently in community", inWorkInstruction.toLogString()));
            }
            return true;
        }


        return false;
    }

    private static boolean isMoveStageInvalidForITVDispatch(WorkInstruction inWorkInstruction, WorkExecutionMoveStage inWorkExecutionMoveStage) {
        // Rejects any stage at or after CARRY_UNDERWAY, because only moves not yet being carried
        // can get an ITV dispatched.
        if (!inWorkExecutionMoveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY)) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: existing Move stage is CARRY_UNDERWAY or greater",
                        inWorkInstruction.toLogString()));
            }
            return true;
        }
        if (inWorkInstruction.isSuspended()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("...rejecting %s: work instruction is suspended", inWorkInstruction.toLogString()));
            }
            return true;
        }
        return false;
    }

    /**
     * RECV, DLVR and SHOB moves are never given an ITV; every other kind passes this check.
     */
    private static boolean isMoveKindInvalidForITVDispatch(@NotNull WorkInstructionMoveKind inMoveKind, @NotNull WorkInstruction inWorkInstruction) {
        switch (inMoveKind) {
            case RECV:
            case DLVR:
            case SHOB:
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...rejecting %s: Move kind %s is invalid for truck dispatch", inWorkInstruction.toLogString(), inMoveKind));
                }
                return true;
            default:
                return false;
        }
    }

    private static DoubleValue<Boolean, CheKind> findOverlappingZoneCoverage(IEcn4Context inContext, IXpsYardBin inFromPositionBin, @NotNull IXpsYardBin inToPositionBin, @NotNull WorkInstruction inWorkInstruction) {

        CheHandler cheHandler = new CheHandler(inContext);
        ICheZoneMapper cheZoneMapper = inContext.getCheZoneMapper();
        ICheZoneManager cheZoneManager = inContext.getCheZoneManager();
        // Scans every CHE zone and returns on the first CHE that is in REQUIRE_HANDLER mode,
        // available, covers both bins, and finds both bins in blocks with the same name. The
        // returned pair holds true and that CHE's kind, or false and UNKNOWN when nothing matches.
        for (CheZone cheZone : cheZoneMapper.getAll()) {
            Long cheId = cheZone.getCheId();
            Che che = cheHandler.getCheByCheID(cheId);
            if (che == null) {
                // A zone pointing at a CHE that cannot be found is logged and skipped, so one bad
                // zone does not stop the search.
                LOGGER.error(String.format("Che Zone %s is associated with invalid che %d:", cheZone, cheId));
                continue;
            }
            if (!CheOperatingMode.REQUIRE_HANDLER.equals(che.getCheOperatingModeEnum())) {
                continue;
            }
            CheECState cheECState = che.getCheECState();

            if (cheECState.isAvailable() &&
                    (cheZoneManager.isBinCoveredByChe(inFromPositionBin, che, inContext) &&
                            cheZoneManager.isBinCoveredByChe(inToPositionBin, che, inContext))) {
                IXpsYardBlock fromYardBlock = inFromPositionBin.getBlock();
                IXpsYardBlock toYardBlock = inToPositionBin.getBlock();
                //as long as both From and To are in a block only
                if (fromYardBlock != null && toYardBlock != null) {
                    String fromYardBlockName = fromYardBlock.getBlockName();
                    String toYardBlockName = toYardBlock.getBlockName();

                    // Both bins being covered by one CHE is not enough: they must also be in the
                    // same named block.
                    if (fromYardBlockName.equals(toYardBlockName)) {

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("...rejecting %s, from and to pos in block %s are covered by the same CHE %s ", inWorkInstruction.toLogString(), toYardBlockName, che.toLogString()));
                        }
                        return new DoubleValue<Boolean, CheKind>(true, che.getCheKindEnum());
                    }
                }
            }
        }
        return new DoubleValue<Boolean, CheKind>(false, CheKind.UNKNOWN);
    }

    @NotNull
    private static String getITVCSVUnits(@NotNull Che inItv, @NotNull IEcn4Context inContext) {
        CheHandler cheHandler = new CheHandler(inContext);
        WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
        // Runs in a read action. A missing current CHE, a missing current work assignment, or no
        // related active instructions all give a null result, which becomes an empty string below.
        AbstractAction<String> addTruckToThePowQueue = new AbstractReadAction<String>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<String> inResult) {
                Che currentEquipmentInFront = cheHandler.getCurrentVersion(inItv);
                WorkAssignment lastCheWA = currentEquipmentInFront == null ? null : currentEquipmentInFront.getCurrentWorkAssignment(inContext);
                if (lastCheWA == null) {
                    inResult.setResultValue(null);
                    return;
                }

                List<WorkInstruction> workInstructions =
                        workInstructionHandler.getRelatedActiveWorkInstructions(Arrays.asList(lastCheWA));
                if (workInstructions.isEmpty()) {
                    inResult.setResultValue(null);
                    return;
                }
                String containerIDs = workInstructionHandler.getUnitIDs(workInstructions);
                inResult.setResultValue(containerIDs);
            }
        };
        ActionResult<String> actionResult = addTruckToThePowQueue.execute();
        // Rethrows any failure raised inside the read action instead of returning a partial list.
        actionResult.throwExceptionIfExists();
        String containerIDs = actionResult.getResultValue();
        return containerIDs != null ? containerIDs : "";
    }

    /**
     * Throws IllegalStateException when the assignment is already finalized; the message includes
     * its final status.
     */
    public static void validateWorkAssignmentInNonFinalizedState(@NotNull WorkAssignment inWorkAssignment) {
        if (inWorkAssignment.isFinalized()) {
            throw new IllegalStateException(String.format("%s has already been %s", inWorkAssignment.toErrorString(), inWorkAssignment.getStatusEnum()));
        }
    }


    /**
     * Only NotToOrFromCARMGBlock gets the plain operations; every other direction kind, null
     * included, gets the subclass that skips location updates.
     */
    @NotNull
    public static EcOperations getECOperations(CarmgDirectionKind inCarmgDirectionKind, IEcn4Context inContext) {
        EcOperations operations;
        if (CarmgDirectionKind.NotToOrFromCARMGBlock.equals(inCarmgDirectionKind)) {
            operations = new EcOperations(inContext);
        } else {//CARMG move is detected, do not perform operations on the CART position
            // For CARMG moves this subclass turns off CHE and ITV location updates, so callers get
            // the same operations without touching the cart position.
            operations = new EcOperations(inContext) {
                @Override
                protected boolean updateCheLocation() {
                    return false;
                }

                @Override
                protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction, @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
                }

            };
        }
        return operations;
    }

    public void loginUserToChe(@NotNull final Che inChe,
                               @NotNull final EcUser inUser,
                               @Nullable final Pool inPool,
                               @NotNull final XmlRdtProgramType inXmlRDTProgramType) throws Ecn4Exception {

        // The time is taken once, outside the write action, so the debug log line and the stored
        // login time show the same instant.
        final Date timeNow = new Date(); // used for login to achieve synchronized logging
        if (LOGGER.isDebugEnabled()) {
            // A new formatter is built for each call because SimpleDateFormat is not thread-safe;
            // the shared static SIMPLE_LOGGING_TIME_FORMAT is deprecated.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(SIMPLE_LOGGING_TIME_FORMAT_STRING);
            LOGGER.debug(String.format("Login %s to %s in %s with Program >%s< at %s",
                    inUser.toLogString(), inChe.toLogString(), nullSafePoolLogString(inPool), inXmlRDTProgramType, simpleDateFormat.format(timeNow)));
        }
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // Works on the current versions of the CHE and user inside the write action, not
                // on the caller's copies.
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);
                EcUser currentUser = _ecUserHandler.getRequiredCurrentVersion(inUser);
                CheECState ecState = currentChe.getECState();
                ecState.setInProgramEnum(inXmlRDTProgramType);
                ecState.setLoginName(currentUser.getUserId());
                ecState.setTimeLogInOut(timeNow);
                // Login leaves the CHE UNAVAILABLE and IDLE and resets overheight gear;
                // availability has to be set somewhere else.
                ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
                ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                ecState.setHasOverheightGear(false);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        // A failed write action is logged and then rethrown as Ecn4Exception with the original
        // cause attached.
        if (actionResult.hasException()) {
            final String message = "Error logging in user";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    public void logoffUserFromChe(@NotNull final Che inChe, @Nullable final Pool inPool) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("logoff ECUser from %s in %s", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {


                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);
                CheECState ecState = currentChe.getECState();
                ecState.setInProgramEnum(XmlRdtProgramType.NOT_LOGGED_IN);
                ecState.setLoginName("");
                ecState.setTimeLogInOut(new Date());
                ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
                // Logout writes the same fields as login but with NOT_LOGGED_IN, an empty login
                // name and LOGGED_OUT, so both paths must be kept in line with each other.
                ecState.setJobStepStateEnum(JobStepStatus.LOGGED_OUT);
                ecState.setHasOverheightGear(false);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(ecState);


                //Clean any state attribute if they are associated with logged in user
                XmlRdtHelper.clearStateAttribute(currentChe.getNaturalKey(), StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, _context);
                // These clears run in the same write action as the state update, so per-user
                // filter, sort, locale and message settings do not carry over to the next user.
                XmlRdtHelper.clearStateAttribute(currentChe.getNaturalKey(), StateAttributeKey.JOB_LIST_SORT_TYPE_NAME, _context);
                XmlRdtHelper.clearStateAttribute(currentChe.getNaturalKey(), StateAttributeKey.LOCALE, _context);
                XmlRdtHelper.clearStateAttribute(currentChe.getNaturalKey(), StateAttributeKey.CHE_MESSAGE, _context);

            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error logging out user";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }
}
