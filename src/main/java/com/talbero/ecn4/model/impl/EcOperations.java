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
import com.google.common.collect.Sets;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.xpscache.constants.HasTrailer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import com.google.common.collect.ImmutableList;
import com.talbero.community.bento.BentoInstant;
import com.talbero.ecn4.mapper.api.ITbdUnitMapper;
import com.talbero.ecn4.mapper.api.IWorkAssignmentMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.model.api.IUnit;
import java.util.HashSet;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.model.api.IPositionRefiner;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;
import org.apache.commons.lang.StringUtils;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.talbero.ecn4.equipment.impl.AbstractChassisValidator;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterators;
import com.talbero.ecn4.util.QuadrupleValue;
import com.talbero.ecn4.xmlrdt.impl.CheTrailerPayload;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Iterator;
import com.talbero.ecn4.esb.impl.AscEcEventGenerator;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.xpscache.yardmodel.api.IXpsYardSection;
import com.talbero.xpscache.yardmodel.impl.XpsYardStack;
import com.google.common.collect.Lists;
import com.talbero.community.bento.datatypes.Point3D;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlock;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtActionType;
import com.talbero.framework.util.time.TimeUtils;
import java.util.regex.Matcher;
import com.talbero.ecn4.xmlrdt.states.IEcEventGenerator;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneBlock;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import java.util.concurrent.TimeUnit;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPosition;
import com.talbero.ecn4.util.IKeyGenerator;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.xpscache.constants.CheLane;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBlock;
import com.talbero.ecn4.util.restapi.impl.RestMessengerUtil;
import com.talbero.ecn4.util.PositionHandler;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtChe;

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
     * Runs the extra truck state handling, first waiting for completion of the work execution when
     * the discharge placed nothing on an ITV.
     */
    private class TruckStateCaller implements Runnable {
        @NotNull
        private final List<WorkInstruction> _workInstructions;
        @NotNull
        private final DischargeInfo _dischargeInfo;
        @NotNull
        private final List<String> _tkposes;
        @NotNull
        private final EcOperations _ecOperations;

        TruckStateCaller(@NotNull final List<WorkInstruction> inWorkInstructions, @NotNull final DischargeInfo inDischargeInfo,
                         @NotNull final List<String> inTkposes, EcOperations inEcOperations) {
            // Instructions are replicated at depth 1 and positions copied so the runnable keeps
            // its own data when it runs later.
            _workInstructions = DomainObjectHandler.replicate(inWorkInstructions, 1);
            _dischargeInfo = inDischargeInfo;
            _tkposes = new ArrayList<String>(inTkposes);
            _ecOperations = inEcOperations;
        }

        @Override
        public void run() {
            Set<CheNaturalKey> placedOnITVKeys = _dischargeInfo.getPlacedOnItvNaturalKeys();
            if (placedOnITVKeys.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Waiting for SPARCS to set work Execution MS to be COMPLETE for %s", Ecn4Util.concatenateLogStrings(_workInstructions)));
                }

                // Blocks until the instructions' work execution is complete, so the truck state
                // changes that follow see the finished move.
                Ecn4Util.waitForWorkExecutionCompletionBySPARCS(_workInstructions, _context);
            }

            _ecOperations.handleExtraTruckStateChanges(_dischargeInfo, _tkposes);
        }
    }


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

    /**
     * Returns the equipment queue of the crane POW that a TT or straddle is loading to. It returns
     * null when the CHE is unknown, is another kind, has no work assignment, or whose first
     * instruction is not a LOAD. It also returns null when that instruction has no POW or the
     * POW's CHE is not a crane.
     */
    @Nullable
    public IEquipmentQueue getEquipmentQueueFromChe(@NotNull final CheNaturalKey inCheName) {

        AbstractAction<IEquipmentQueue> getEquipmentQueueAction = new AbstractReadAction<IEquipmentQueue>(_context) {
            @Override
            protected void run(@NotNull ActionResult<IEquipmentQueue> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheName);
                if (che == null) {
                    LOGGER.error(String.format("Did not find che with key %s", inCheName));
                    inResult.setResultValue(null);
                    return;
                }

                if (!CheKind.isTT(che.getCheKind()) && !CheKind.isStrad(che.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is a not a TT or straddle, no equipment queue", che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                WorkAssignment cheWorkAssignment = che.getCurrentWorkAssignment(_context);
                if (cheWorkAssignment == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s does not have any work assignment, no equipment queue", che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                // Only the first work instruction decides, so a later LOAD in the same assignment
                // does not produce a queue.
                WorkInstruction firstCheWorkInstruction = cheWorkAssignment.getFirstWorkInstruction(_context);
                if (firstCheWorkInstruction == null || firstCheWorkInstruction.getMoveKindEnum() != WorkInstructionMoveKind.LOAD) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s is not handling a load move, no equipment queue", che.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                PointOfWork pointOfWork = firstCheWorkInstruction.getCurrentPow(_context);
                if (pointOfWork == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s dispatched to %s is not under a pow, no equipment queue", che.toLogString(), firstCheWorkInstruction.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                Long craneID = pointOfWork.getCheId();
                Che craneChe = _cheHandler.getCheByCheID(craneID);
                if (craneChe == null || craneChe.getCheKindEnum() != CheKind.CRANE) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s dispatched to %s is not a crane POW, no equipment queue", che.toLogString(), firstCheWorkInstruction.toLogString()));
                    }
                    inResult.setResultValue(null);
                    return;
                }

                IEquipmentQueue equipmentQueue = _context.getEquipmentQueueManager().getQueue(pointOfWork, _context);

                inResult.setResultValue(equipmentQueue);
            }
        };
        ActionResult<IEquipmentQueue> actionResult = getEquipmentQueueAction.execute();
        actionResult.throwExceptionIfExists();
        return actionResult.getResultValue();
    }

    /**
     * Runs the update inside a read action on the context and a nested read action on the queue
     * itself, so both are read-scoped while the messages are updated. An exception from either
     * level is rethrown.
     */
    public void updateEquipmentQueueUserMessagesInContext(@NotNull final IEquipmentQueue inEquipmentQueue) {

        AbstractAction<Void> readAction = new AbstractReadAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                AbstractAction<Void> equipmentQueueReadAction = new AbstractReadAction<Void>(inEquipmentQueue) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        updateEquipmentQueueUserMessages(inEquipmentQueue);
                    }
                };
                ActionResult<Void> equipmentQueueResult = equipmentQueueReadAction.execute();
                equipmentQueueResult.throwExceptionIfExists();
            }
        };
        ActionResult<Void> equipmentQueueResult = readAction.execute();
        equipmentQueueResult.throwExceptionIfExists();
    }

    /**
     * Marks the CHE WORKING and IDLE and stamps the availability time. For a TT it also records
     * trailer state. The job step is recomputed from the first current work assignment, if any.
     */
    public void becomeAvailable(@NotNull final Che inChe, @Nullable final Pool inPool, final HasTrailer inHasTrailer, @Nullable final String inTrailerID) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s in %s becomes available", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // Changes go to the current stored version rather than the passed-in instance,
                // which may be stale.
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);

                CheECState ecState = currentChe.getECState();
                ecState.setCheStatusEnum(CheStatus.WORKING);
                ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                ecState.setTimeAvailableUnavailable(new Date());
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                if (CheKind.isTT(inChe.getCheKind())) {
                    // The chassis ID is kept only for a specific trailer. Otherwise it is cleared
                    // to an empty string, so no stale ID survives.
                    String chassisID = (HasTrailer.HAS_SPECIFIC_TRAILER.equals(inHasTrailer)) ? inTrailerID : "";
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Setting %s chassis >%s< on %s", inHasTrailer, chassisID, currentChe.toLogString()));
                    }
                    ecState.setHasTrailerEnum(inHasTrailer);
                    ecState.setAttachedChassisId(chassisID);

                    // The assignments are read from inChe, the caller's instance, not from
                    // currentChe.
                    List<WorkAssignment> workAssignments = inChe.getCurrentWorkAssignments(_context);
                    if (!workAssignments.isEmpty()) {
                        // Set the job step state, then we have a job to do.
                        WorkAssignment workAssignment = workAssignments.get(0);
                        JobStepStatus newState = _cheHandler.getCurrentJobStepState(inChe, workAssignment);
                        ecState.setJobStepStateEnum(newState);
                    }

                    // A specific chassis may belong to only one TT. Any other TT that holds the
                    // same ID drops back to a non-specific trailer.
                    if (HasTrailer.HAS_SPECIFIC_TRAILER.equals(inHasTrailer) && inTrailerID != null) {
                        //Now wipe that trailer assignment in all other TT
                        List<Che> otherChes = _context.getCheMapper().getByFilter(new CheHandler.FilterForOthersWithSameChassisIdAsUs(inChe, ContainerNaturalKey.get(inTrailerID)));
                        for (Che otherChe : otherChes) {
                            CheECState otherCheECState = otherChe.getCheECState();
                            otherCheECState.setHasTrailerEnum(HasTrailer.HAS_A_TRAILER);
                            otherCheECState.setAttachedChassisId("");
                            cheECStateMapper.update(otherCheECState);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s used to have chassis id %s now setting it to have non specific chassis", otherChe.toLogString(), inTrailerID));
                            }
                        }
                    }
                }
                // Written last so the trailer and job-step changes go in one update. For a CHE
                // that is not a TT, only status, step and time change.
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();

        // Failures are logged and rethrown as Ecn4Exception with a fixed message, and the cause is
        // kept.
        if (actionResult.hasException()) {
            String message = "Error becoming available";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    /**
     * Marks the CHE unavailable before the write action runs. The status update is therefore not
     * rolled back if undoing the work assignment fails.
     */
    public void becomeUnavailable(@NotNull final Che inChe, @Nullable final Pool inPool) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s in %s becomes unavailable", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }

        _cheHandler.updateCheEcStateUnavailable(inChe);
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);
                WorkAssignment currentWorkAssignment = currentChe.getCurrentWorkAssignment(_context);
                if (currentWorkAssignment != null) {
                    undoWorkAssignment(currentWorkAssignment, false);
                    // Records which assignment was undone, so it can be found again later through
                    // its natural key.
                    currentChe.setCurrentEcEventWANaturalKey(currentWorkAssignment.getNaturalKey());
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();

        if (actionResult.hasException()) {
            String message = "Error becoming unavailable";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    /**
     * Sets only the WANT_TO_QUIT status. The current work assignment is left in place.
     */
    public void becomePendingUnavailable(@NotNull final Che inChe, @Nullable final Pool inPool) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("%s in %s becomes pending unavailable", inChe.toLogString(), nullSafePoolLogString(inPool)));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);

                CheECState ecState = currentChe.getECState();
                ecState.setCheStatusEnum(CheStatus.WANT_TO_QUIT);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(ecState);
            }
        };
        ActionResult<Void> actionResult = action.execute();

        if (actionResult.hasException()) {
            String message = "Error becoming pending unavailable";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
    }

    public void dispatchWorkInstructionsToStraddle(@Nullable DischargeInfo inDischargeInfo,
                                                   @Nullable Map<Long, List<Container>> inContainers)
            throws Ecn4Exception {

        // A null or empty input is logged and ignored rather than thrown, so callers get no signal
        // that nothing was dispatched.
        if (inDischargeInfo == null) {
            LOGGER.error("Discharge info is null. Cannot dispatch.");
            return;
        }

        // Only one CHE is dispatched. With several keys the first one from the set's iterator is
        // used, and which one that is depends on the set's iteration order.
        Set<CheNaturalKey> targetCheNaturalKeys = inDischargeInfo.getPlacedOnItvNaturalKeys();
        if (targetCheNaturalKeys.isEmpty()) {
            LOGGER.error("There is no che natural key. Can't dispatch CHE.");
            return;
        } else {
            CheNaturalKey cheNaturalKey = targetCheNaturalKeys.iterator().next();

            if (targetCheNaturalKeys.size() > 1 && LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("There are >%d< CHE natural keys. Using the first one >%s<",
                        targetCheNaturalKeys.size(),
                        cheNaturalKey.toString()));
            }

            // Get the key holders based on the container set.
            List<IKeyHolder<WorkInstruction>> workInstructionKeyHolders =
                    getWorkInstructionKeyHolders(inContainers);

            if (workInstructionKeyHolders.isEmpty()) {
                LOGGER.warn(String.format("There are now work instruction key holders. " +
                                "Can't dispatch CHE with natural key>%s<.",
                        cheNaturalKey.toString()));
                return;
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Dispatching CHE >%s< to work instruction >%s<",
                            cheNaturalKey.toString(), workInstructionKeyHolders.toString()));
                }

                CheHandler cheHandler = new CheHandler(_context);
                Che straddle = cheHandler.getChe(cheNaturalKey);

                checkForLift(straddle, workInstructionKeyHolders);
            }
        }
    }

    /**
     * Flattens all container lists from the map, ignoring its keys, and resolves their work
     * instruction key holders. A null map gives an empty, mutable list.
     */
    @NotNull
    private List<IKeyHolder<WorkInstruction>> getWorkInstructionKeyHolders(
            @Nullable Map<Long, List<Container>> inContainers) {

        List<IKeyHolder<WorkInstruction>> iKeyHolders = new ArrayList<>();

        if (inContainers != null) {
            Collection<List<Container>> containerList = inContainers.values();

            List<Container> containers = new ArrayList<>();
            for (List<Container> aContainerList : containerList) {
                containers.addAll(aContainerList);
            }
            iKeyHolders = _containerHandler.getWorkInstructionKeyHolders(containers);
        }

        return iKeyHolders;
    }

    /**
     * Decides how a lift is handled. With no current work assignment, a new one is forced from the
     * selected instructions. With an assignment, the selection must match what is dispatched, or
     * an Ecn4Exception is thrown. When it matches, the dispatched containers are pushed as a
     * forced lift.
     */
    public void checkForLift(@NotNull Che inChe, List<IKeyHolder<WorkInstruction>> inWiNaturalKeys) throws Ecn4Exception {

        TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> liftData = getLiftData(inChe, inWiNaturalKeys);
        WorkAssignment workAssignment = liftData.getFirst();
        List<WorkInstruction> selectedWorkInstructions = liftData.getSecond();
        List<WorkInstruction> dispatchedWorkInstructions = liftData.getThird();

        if (selectedWorkInstructions == null) {
            throw new IllegalArgumentException("Selected Work Instructions for CHE >" + inChe.toErrorString() + "< cannot be null");
        }

        if (workAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("No existing workassignment found for Che %s", inChe));
            }
            processForcedLiftCreateNewWorkAssignment(inChe, selectedWorkInstructions);
        } else {
            // A null dispatched list is treated as a mismatch, so the error path also covers an
            // assignment whose instructions could not be read.
            if (dispatchedWorkInstructions == null || !isDispatchedSameAsSelected(selectedWorkInstructions, dispatchedWorkInstructions)) {
                List<Container> selectedContainers = _workInstructionHandler.getContainers(selectedWorkInstructions);
                // The error text still needs a dispatched list when none exists, so an empty list
                // stands in for null here.
                List<Container> dispatchedContainers = dispatchedWorkInstructions == null ? Collections.<Container>emptyList() : _workInstructionHandler.getContainers(dispatchedWorkInstructions);
                XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.CANNOT_LIFT__DISPATCHED_TO_DIFFERENT_JOB, null,
                        inChe.toErrorString(),
                        Ecn4Util.concatenateNaturalKeys(dispatchedContainers),
                        Ecn4Util.concatenateNaturalKeys(selectedContainers)
                );
                throw new Ecn4Exception(xmlRdtError.getDescription());
            }

            // This only runs when the dispatched list is non-null and matched the selection.
            // Containers come from the dispatched instructions, not the selected ones.
            List<Container> containers = _workInstructionHandler.getContainers(dispatchedWorkInstructions);
            if (!containers.isEmpty()) {
                CheNaturalKey inCheNaturalKey = inChe.getNaturalKey();
                pushForceLift(inCheNaturalKey, containers);
            }
        }
    }

    /**
     * Returns true when every selected key is also among the dispatched keys. It compares the sets
     * only one way, so dispatched instructions that were not selected do not make the result
     * false. Duplicate keys collapse in the sets. An empty selection is always "same".
     */
    private boolean isDispatchedSameAsSelected(@NotNull List<WorkInstruction> inSelectedWorkInstructions, @NotNull List<WorkInstruction> inDispatchedWorkInstructions) {
        List<IKeyHolder<WorkInstruction>> selectedWorkInstructionKeys = new ArrayList<>();
        List<IKeyHolder<WorkInstruction>> dispatchedWorkInstructionKeys = new ArrayList<>();
        for (WorkInstruction wi : inSelectedWorkInstructions) {
            selectedWorkInstructionKeys.add(wi.getKeyHolder());
        }
        for (WorkInstruction wi : inDispatchedWorkInstructions) {
            dispatchedWorkInstructionKeys.add(wi.getKeyHolder());
        }

        // Sets.difference keeps the selected keys that have no dispatched counterpart. An empty
        // difference means the selection is a subset of the dispatched set.
        boolean isSame = Sets.difference(Sets.newHashSet(selectedWorkInstructionKeys), Sets.newHashSet(dispatchedWorkInstructionKeys)).isEmpty();

        if (LOGGER.isTraceEnabled()){
            LOGGER.trace(String.format("selected WI keys %s and dispatched WI keys %s are %s same"
                    , Ecn4Util.concatenateKeys(selectedWorkInstructionKeys)
                    , Ecn4Util.concatenateKeys(dispatchedWorkInstructionKeys)
                    , isSame ? "" : "NOT"));
        }

        return isSame;
    }

    /**
     * Reads the current assignment, the selected instructions and the dispatched instructions
     * inside one read action. It returns replicas, so the caller works on copies detached from
     * that action. The first and third entries are null when the CHE has no current work
     * assignment.
     */
    private TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> getLiftData(@NotNull final Che inChe, final List<IKeyHolder<WorkInstruction>> inWiNaturalKeys) {
        AbstractAction<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>> action = new AbstractReadAction<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>>(_context) {
            @Override
            protected void run(ActionResult<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>> inResult) {
                List<WorkInstruction> selectedWorkInstructionslist = _workInstructionHandler.getWorkInstructionsFromNaturalKeys(inWiNaturalKeys);
                Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);
                WorkAssignment dispatchedWorkAssignment = currentChe.getCurrentWorkAssignment(_context);
                // Replicating here lets checkForLift use the objects after the read action has
                // ended.
                WorkAssignment workAssignmentReplicant = dispatchedWorkAssignment != null ? (WorkAssignment) dispatchedWorkAssignment.replicate(0) : null;
                List<WorkInstruction> dispatchedWorkInstructions = dispatchedWorkAssignment != null ? dispatchedWorkAssignment.getWorkInstructions(_context) : null;
                List<WorkInstruction> dispatchedWorkInsructionsReplecant = dispatchedWorkInstructions != null ? DomainObjectHandler.replicate(dispatchedWorkInstructions, 0) : null;

                TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> result = new TripleValue<>(workAssignmentReplicant, DomainObjectHandler.replicate(selectedWorkInstructionslist, 0), dispatchedWorkInsructionsReplecant);
                inResult.setResultValue(result);
            }
        };
        TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>> liftData;
        ActionResult<TripleValue<WorkAssignment, List<WorkInstruction>, List<WorkInstruction>>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        liftData = actionResult.getResultValue();
        return liftData;
    }

    /**
     * This method is called when the dispatching Client logic requests an WorkAssignment to be dispatched to a Che.
     *
     * @param inWorkAssignment the work assignment to be dispatched
     * @param inWorkInstructionKeys keys of the work instructions to be dispatched
     * @param inManuallyDispatched true if manually dispatched; otherwise false
     * @throws Ecn4Exception If the dispatch action fails.
     */
    public void dispatchWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                       @NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                       final Boolean inManuallyDispatched) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dispatching " + inWorkAssignment.toLogString() + "...");
        }
        final AbstractWriteAction<Void> dispatchAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // The work assignment is read again inside the write action so that its CHE and
                // state come from the current version, not the caller's copy. An exception thrown
                // here makes the action fail, and it is then raised as an Ecn4Exception below.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set",
                                                                            currentWorkAssignment.toErrorString()));
                }

                List<WorkInstruction> workInstructions = _workInstructionHandler.getActiveWorkInstructions(inWorkInstructionKeys);
                if (workInstructions.isEmpty()) {
                    throw new IllegalArgumentException(String.format("%s has no WorkInstruction set",
                                                                            currentWorkAssignment.getNaturalKey()));
                }

                // Only a dispatch to a CHE that is not a TT clears the finish and step times of
                // the truck linked to the work instructions. A TT dispatch sets its own times
                // below.
                if (!CheKind.isTT(che.getCheKind())) {
                    updateDispatchTruckChe(workInstructions);
                }

                CheECState ecState = che.getECState();
                // The dispatch time stamped here is the one copied into every work execution
                // history entry in dispatchWorkInstruction, so it has to be set before that loop
                // runs.
                ecState.setTimeDispatch(new Date());

                // Qualifiers are the location type followed by a space.
                Character locType = workInstructions.get(0).getLocType();
                if (locType != null) {
                    ecState.setCheQualifiers(locType + " ");
                }

                // Set the anticipated distances, times etc.
                Long distanceToStart = _cheHandler.calcDistanceToJobStart(che, currentWorkAssignment);
                ecState.setToJobDistance(distanceToStart);

                Long distanceToCarry = _cheHandler.calcDistanceOfJobCarry(che, currentWorkAssignment);
                ecState.setJobDistance(distanceToCarry);

                Date liftTime = _cheHandler.calcEstimatedJobLiftTime(che, currentWorkAssignment);
                ecState.setTimeLift(liftTime);

                Date finishTime = _cheHandler.calcFinishTime(che, currentWorkAssignment);
                ecState.setTimeFinish(finishTime);

                Date jobStepCompleteTime = _cheHandler.calcJobStepCompleteTime(che, currentWorkAssignment);
                ecState.setJobStepCompleteTime(jobStepCompleteTime);

                boolean cheNeedsOHFrame = _cheHandler.calcIfCheNeedsOHFrame(che, currentWorkAssignment);
                ecState.setHasOverheightGear(cheNeedsOHFrame);

                // The flag is only ever set to true here and never cleared on dispatch, so a job
                // once dispatched manually keeps the CHE marked against swaps until something else
                // resets it.
                if(inManuallyDispatched){ //Setting the manual dispatch flag, so that it would not be swaped by other job
                    ecState.setManualDispatch(inManuallyDispatched);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Setting ManualDispatch attribute for CheEcState of Che %s this should prevent swaps", che.toLogString()));
                    }
                }

                // A TT gets the handler that belongs to it
                CheHandler cheHandler = CheKind.isTT(che.getCheKind()) ? CheHandler.getCheHandler(che, _context) : _cheHandler;
                JobStepStatus newState = cheHandler.getCurrentJobStepState(che, currentWorkAssignment);
                ecState.setJobStepStateEnum(newState);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                // The CHE state is stored before the work instructions are dispatched, because
                // each dispatch reads the dispatch time back from the current CHE.
                cheECStateMapper.update(ecState);

                // Each work instruction is dispatched within the same write action. A failure in
                // any of them fails the whole dispatch.
                for (WorkInstruction workInstruction : workInstructions) {
                    dispatchWorkInstruction(workInstruction, che);
                }
            }
        };

        ActionResult<Void> actionResult = dispatchAction.execute();

        // Failures inside the action are returned in the result rather than thrown, so they are
        // logged and rethrown here.
        if (actionResult.hasException()) {
            final String message = "Error dispatching work assignment";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(("...dispatched %s"), inWorkAssignment.toLogString()));
        }
    }

    /**
     * Invalidates TFNS and JBST of the TT carrying the given work instructions so that the dispatching client
     * recalculates them.
     *
     * @param inWorkInstructions the work instructions being dispatched
     */
    private void updateDispatchTruckChe(List<WorkInstruction> inWorkInstructions) {
        // The loop stops at the first work instruction that has no open ITV assignment or whose
        // truck is not a TT. A missing truck CHE on an open ITV assignment fails the dispatch.
        for (WorkInstruction workInstruction : inWorkInstructions) {
            WorkExecution we = workInstruction.getWorkExecution();
            WorkAssignment itvWA = we.getItvWorkAssignment();
            if (itvWA == null) {
                return;
            }

            if (itvWA.isFinalized()) {
                return;
            }

            Che truckChe = itvWA.getChe();
            if (truckChe == null) {
                throw new IllegalArgumentException(String.format("%s has no truck Che set",
                        itvWA.toErrorString()));
            }

            if (!CheKind.isTT(truckChe.getCheKind())) {
                return;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Invalidating %s TFNS and JBST for %s dspatching client will recalculate",
                        truckChe.toLogString(), workInstruction.toLogString()));
            }

            // A date that never occurs effectively clears the value
            Date neverOccurredDate = BentoInstant.convertMillisToDate(Long.MAX_VALUE);

            ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
            CheECState ecState = truckChe.getECState();
            ecState.setTimeFinish(neverOccurredDate);
            ecState.setJobStepCompleteTime(neverOccurredDate);
            cheECStateMapper.update(ecState);
        }
    }

    /**
     * This method dispatches a work instruction to a Che. It's not meant to be called by anything outside this service.
     *
     * @param inWorkInstruction the work instruction to be dispatched
     * @param inChe the Che the work instruction should be assigned to
     */
    @SuppressWarnings({"ConstantConditions", "UnusedParameters"})
    private void dispatchWorkInstruction(@NotNull final WorkInstruction inWorkInstruction,
                                         @NotNull final Che inChe) {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Dispatching " + inWorkInstruction.toLogString() + " to " + inChe.toLogString() + "...");
        }
        // Both the work instruction and the CHE are reloaded to their current versions before the
        // work execution is changed.
        WorkInstruction currentWorkInstruction = _workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
        Che currentChe = _cheHandler.getRequiredCurrentVersion(inChe);

        WorkExecution workExecution = currentWorkInstruction.getWorkExecution();
        CheECState ecState = currentChe.getCheECState();
        CheOperatingMode currentCheOperatingMode = currentChe.getCheOperatingModeEnum();
        // A missing operating mode is treated as UNKNOWN and a missing move kind as OTHR. Both
        // fall into the default cases, which add no history entries beyond the dispatch time.
        CheOperatingMode operatingMode = (currentCheOperatingMode != null ? currentCheOperatingMode : CheOperatingMode.UNKNOWN);
        WorkInstructionMoveKind moveKind = (currentWorkInstruction.getMoveKindEnum() != null ?
                                                   currentWorkInstruction.getMoveKindEnum() : WorkInstructionMoveKind.OTHR);


        // A TT dispatch marks the ITV dispatch and the fetch. Other CHEs mark the EC dispatch and
        // are recorded as FETCH, except for RECV moves.
        if (CheKind.isTT(inChe.getCheKind())) {
            workExecution.setEcStateItvDispatch(true);
            workExecution.setSetFetch(currentWorkInstruction, _context);
        } else {
            workExecution.setEcStateDispatch(true);
            if (!WorkInstructionMoveKind.RECV.equals(moveKind)) {
                workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
            }
        }
        workExecution.setHistoryDispatchTime(ecState.getTimeDispatch());

        switch (operatingMode) {
            case REQUIRE_HANDLER:
            case CRANE:
                // Carry equipment, or a crane moving within its own block, is the carry CHE
                if (CheKind.isCarryEquipment(inChe.getCheKind()) || currentWorkInstruction.isPlannedToSameBlock(_context)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                }

                // Before the carry is underway the CHE is the FETCH, afterwards it is the PUT
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // A null move stage counts as not before CARRY_UNDERWAY, so the CHE falls through
                // to the PUT branch. RECV moves also go to PUT even when the carry has not
                // started.
                if ((moveStage != null && moveStage.isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY))
                        && !WorkInstructionMoveKind.RECV.equals(moveKind)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
                    // A carry CHE id of 0 means no carry CHE has been set. The extra PUT entry for
                    // an ASC is only written once one exists.
                    if (workExecution.getCarryCheId() != 0L) {
                        // An ASC is also the PUT once a carry CHE is set
                        if (CheKind.ASC.equals(inChe.getCheKindEnum())) {
                            workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                        }
                    }
                }
                else {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                }
                break;

            // A truck records only the carry dispatch time. No history CHE is set for it.
            case TRUCK:
                // Only the carry dispatch time is recorded
                workExecution.setCarryCheDispatchTime(ecState.getTimeDispatch());
                break;

            case SELF_COMPLETE:
                workExecution.setCarryCheDispatchTime(ecState.getTimeDispatch());
                // For a rail or vessel discharge, the CHE is both the PUT and the CARRY. Vessel
                // equipment on a DSCH move is also the FETCH.
                if (moveKind.isRailOrVesselDischarge()) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), false);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    if (CheKind.isVesselEquipment(inChe.getCheKind()) && WorkInstructionMoveKind.DSCH.equals(moveKind)) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), true);
                    }
                }
                else if (WorkInstructionMoveKind.LOAD.equals(moveKind) || WorkInstructionMoveKind.RLOD.equals(moveKind)) {

                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    if (CheKind.isVesselEquipment(inChe.getCheKind()) && WorkInstructionMoveKind.LOAD.equals(moveKind)) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                    }
                }
                else if (WorkInstructionMoveKind.DLVR.equals(moveKind)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), true);

                    // Carry equipment is also the carry CHE
                    if (CheKind.isCarryEquipment(inChe.getCheKind())) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    }
                }
                else if (WorkInstructionMoveKind.RECV.equals(moveKind)) {
                    // RECV as a PUT
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                    // Carry equipment is also the carry CHE
                    if (CheKind.isCarryEquipment(inChe.getCheKind())) {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                    }
                }
                else {
                    // For move kinds not handled above, the old put and fetch distances and
                    // dispatch times are cleared first. The CHE is then recorded as FETCH, PUT and
                    // CARRY for the whole move.
                    workExecution.setHistoryPutCheDistance(0L);
                    workExecution.setPutCheDispatchTime(null);

                    workExecution.setHistoryFetchCheDistance(0L);
                    workExecution.setFetchCheDispatchTime(null);

                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inChe, ecState.getTimeDispatch(), false);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inChe, ecState.getTimeDispatch(), true);
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inChe, ecState.getTimeDispatch(), false);
                }
                break;

            default:
                break;
        }

        // The anticipated CHEs are guessed after all history entries are set, so the guess can use
        // them.
        workExecution.guessAnticipatedChes(currentWorkInstruction, inChe, _context);
        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
        workExecutionMapper.update(workExecution);
        // The set flags are reset only after the mapper update, so the update still sees which
        // fields changed during this dispatch.
        workExecution.resetSetBooleans();

        // This runs after the work execution has been written, so the TBD unit is marked only once
        // the dispatch history is stored.
        if (currentWorkInstruction.isDispatchedToTbdUnit()) {
            processTBDUnitDispatch(inChe, currentWorkInstruction);
        }
        registerDispatchECEvent(currentChe, currentWorkInstruction);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...dispatched " + inWorkInstruction.toLogString() + " to " + inChe.toLogString());
        }
    }

    /**
     * Marks the unit as considered by the particular crane or ITV
     * @param inChe Crane or ITV
     * @param inCurrentWorkInstruction Dispatched work instruction
     */
    private void processTBDUnitDispatch(@NotNull Che inChe, @NotNull WorkInstruction inCurrentWorkInstruction) {
        // The cast assumes that a work instruction dispatched to a TBD unit always carries a
        // TbdUnit. A null unit is only logged, and the dispatch still goes on.
        TbdUnit tbdUnit = (TbdUnit)inCurrentWorkInstruction.getUnit();
        if (tbdUnit == null) {
            LOGGER.error(String.format("%s is dispatched to a null TBD unit", inCurrentWorkInstruction.toErrorString()));
            return;
        }
        tbdUnit.setIsConsideredByChe(inChe);
        ITbdUnitMapper tbdUnitMapper = _context.getTbdUnitMapper();
        tbdUnitMapper.update(tbdUnit);
    }

    public void completeWorkAssignmentResetRequest(@NotNull final WorkAssignment inWorkAssignment) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
        }

        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che workChe = currentWorkAssignment.getChe();

                // The CHE may be missing. Completion still goes ahead, and the state reset to IDLE
                // at the end is skipped.
                CheECState ecState = (workChe != null ? workChe.getECState() : null);

                final Date currentTime = new Date();
                List<WorkAssignment.CompletionData> completionData = currentWorkAssignment.getCompletionData();
                if (workChe == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s",
                                                     currentWorkAssignment.toLogString()));
                }

                List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(_context);

                // Missing work instructions are only logged.
                if (currentWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s",
                                                     currentWorkAssignment.toLogString()));
                }

                // REJECTED and COMPLETED assignments are only logged as warnings. They are still
                // marked COMPLETED and their work instructions are completed again.
                WorkAssignmentStatus status = currentWorkAssignment.getStatusEnum();
                if (status != null && status.equals(WorkAssignmentStatus.REJECTED)) {
                    LOGGER.warn(String.format("Handle Exception Case: Work assignment %s being cancelled is REJECTED",
                                                     currentWorkAssignment.toLogString()));
                }
                if (status != null && status.equals(WorkAssignmentStatus.COMPLETED)) {
                    LOGGER.warn(String.format("Handle Exception Case: Work assignment %s being cancelled is COMPLETED",
                                                     currentWorkAssignment.toLogString()));
                }

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Validation of all %d completion data elements successful", completionData.size()));
                }

                currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);

                // Completion is done without a put position or unit data, and with an empty list,
                // using a single timestamp for all the work instructions.
                completeWorkInstructions(currentWorkInstructions, workChe, null, null, ImmutableList.of(), currentTime);

                // Remove the remaining associations of promoted work instructions.
                removePromotedWorkInstructions(workChe, currentWorkInstructions);

                IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                workAssignmentMapper.update(currentWorkAssignment);
                for (WorkInstruction workInstruction : currentWorkInstructions) {
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    // Each work execution is forced to COMPLETE, whatever stage it had reached.
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                }

                if (ecState != null) {
                    // Put the CHE back into idle
                    ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                    final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);
                }

            }
        };

        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error completing " + inWorkAssignment.toErrorString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
        }
    }

    /**
     * Frees the ITV from which a handler lifted its carried work instructions: carries underway are set to
     * CARRY_COMPLETE and the extra truck state changes are handled.
     *
     * @param inWorkAssignment the work assignment of the handler
     * @param inUnits the units involved
     * @throws Ecn4Exception If the action fails.
     */
    public void freeTruckFromWorkInstruction(@NotNull WorkAssignment inWorkAssignment, @NotNull List<IUnit> inUnits) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Freeing Truck from WI %s...", inWorkAssignment.toLogString()));
        }

        // A new CheHandler is created for this call, and the action uses it to find the carried
        // work instructions.
        final CheHandler cheHandler = new CheHandler(_context);

        final AbstractAction<DoubleValue<DischargeInfo, List<String>>> action = new AbstractWriteAction<DoubleValue<DischargeInfo, List<String>>>(_context) {

            @Override
            protected void run(final ActionResult<DoubleValue<DischargeInfo, List<String>>> inResult) {
                WorkAssignment workCheWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che workChe = workCheWorkAssignment.getChe();

                if (workChe == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", workCheWorkAssignment.toLogString()));
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null, Collections.<String>emptyList()));
                    return;
                }

                // Only a CHE in REQUIRE_HANDLER mode frees a truck. Every other case returns a
                // null DischargeInfo, so the extra truck state changes below are skipped.
                if (!CheOperatingMode.REQUIRE_HANDLER.equals(workChe.getCheOperatingModeEnum())) {
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null, Collections.<String>emptyList()));
                    return;
                }


                List<WorkInstruction> carriedWorkInstructions = cheHandler.getCheCarriedWorkInstructions(workChe);

                if (carriedWorkInstructions.isEmpty()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Handle Exception Case: No work instruction(s) associated with %s",
                                                          workCheWorkAssignment.toLogString()));
                    }
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null, Collections.<String>emptyList()));
                    return;
                }

                // The set of source ITVs is passed to the DischargeInfo empty. It is not filled
                // here.
                Set<CheNaturalKey> sourceItvs = new HashSet<CheNaturalKey>();
                Che liftedFromItv = getLiftedFromItv(workChe, carriedWorkInstructions, _context);

                if(liftedFromItv != null) {
                    List<String> tkposes = new ArrayList<String>();
                    DischargeInfo dischargeInfo = new DischargeInfo(null, liftedFromItv.getNaturalKey(), inUnits, sourceItvs);

                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();

                    for (WorkInstruction workInstruction : carriedWorkInstructions) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // Only carries that are underway move to CARRY_COMPLETE. Work instructions
                        // at any other stage are left unchanged.
                        if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum())) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("Setting %s to have ms CARRY_COMPLETE", workInstruction.toLogString()));
                            }

                            workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
                            workExecutionMapper.update(workExecution);
                        }
                    }

                    // The position list returned here is empty. It is still passed on with the
                    // DischargeInfo.
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(dischargeInfo , tkposes));
                } else {
                    inResult.setResultValue(new DoubleValue<DischargeInfo, List<String>>(null , Collections.<String>emptyList()));
                }
            }
        };

        final ActionResult<DoubleValue<DischargeInfo, List<String>>> actionResult = action.execute();

        if (actionResult.hasException()) {
            final String message = "Error freeing truck " + inWorkAssignment.toErrorString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        final DoubleValue<DischargeInfo, List<String>> retVal = actionResult.getResultValue();
        assert retVal != null;
        final DischargeInfo dischargeInfo = retVal.getFirst();

        if(dischargeInfo != null) {
            final List<String> tkposes = retVal.getSecond();
            assert tkposes != null;
            // The extra truck state changes run after the write action has finished, and only when
            // an ITV was found.
            handleExtraTruckStateChanges(dischargeInfo, tkposes);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...freed truck %s", inWorkAssignment.toLogString()));
            }
        }
    }

    /**
     * Builds the caller that updates the truck state after a work assignment is completed,
     * or returns null when no ITV is involved.
     * For moves to or from a CARMG block the ITV location is not updated.
     */
    @Nullable
    private TruckStateCaller getTruckStateCaller(@NotNull final List<WorkInstruction> inCurrentWorkInstructions,
                                                 @Nullable final CheNaturalKey inTargetCheNaturalKey,
                                                 @NotNull final Set<CheNaturalKey> inSourceItvs,
                                                 @Nullable final Che inLiftedFromItv,
                                                 @NotNull final List<String> inTkposes,
                                                 final boolean inNoItvInvolved,
                                                 @NotNull final List<IUnit> inUnits) {
        // No ITV was placed on and none holds a non-finalized assignment, so there is no truck
        // state to refresh and the caller gets null.
        if (inNoItvInvolved) {
            return null;
        }
        final CheNaturalKey liftedFromItvNaturalKey = (inLiftedFromItv != null) ? inLiftedFromItv.getNaturalKey() : null;
        final DischargeInfo dischargeInfo = new DischargeInfo(inTargetCheNaturalKey, liftedFromItvNaturalKey, inUnits, inSourceItvs);
        final CARMGHandler carmgHandler = new CARMGHandler(_context);
        final EcOperations ecOperationsToUse;
        // A CARMG move gets an anonymous subclass whose updateITVLocation does nothing, so the
        // truck state caller still refreshes the ITVs but leaves their location untouched; every
        // other move uses this instance as is.
        if (!carmgHandler.getMoveDirection(inCurrentWorkInstructions).equals(CarmgDirectionKind.NotToOrFromCARMGBlock)) {
            ecOperationsToUse = new EcOperations(_context) {
                @Override
                protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction,
                                                 @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
                }
            };
        } else {
            ecOperationsToUse = this;
        }
        return new TruckStateCaller(inCurrentWorkInstructions, dischargeInfo, inTkposes, ecOperationsToUse);
    }

    /**
     * Completes the given work assignment: validates and processes its completion data, handles placement on an
     * OTR or ITV, completes the associated work instructions and updates the mappers within a write action,
     * then runs the resulting truck state caller, if any.
     *
     * @param inWorkAssignment       - the work assignment to complete; its current version is looked up before processing
     * @param inUnitAndPositions     - the units and positions reported for the completion
     * @param inPositionRefiner      - optional refiner for the reported positions
     * @throws Ecn4Exception if the completion fails
     */
    public void completeWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                       @NotNull final List<UnitAndPosition> inUnitAndPositions,
                                       @Nullable final IPositionRefiner inPositionRefiner)
            throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
        }
        // All domain changes happen inside this write action; the truck state caller it returns is
        // run only after the action has finished, so truck updates never take place within the
        // write.
        final AbstractAction<TruckStateCaller> action = new AbstractWriteAction<TruckStateCaller>(_context) {
            @Override
            protected void run(final ActionResult<TruckStateCaller> inResult)
                    throws Ecn4Exception {
                // Works on the current stored version of the assignment, not the instance passed
                // in, so every later step sees up-to-date state.
                final WorkAssignment workCheWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                final Che workChe = workCheWorkAssignment.getChe();
                final CheECState workCheECState = (workChe != null) ? workChe.getECState() : null;

                final Date currentTime = new Date();
                final List<WorkAssignment.CompletionData> completionData = workCheWorkAssignment.getCompletionData();
                // A missing che is only logged; the che-specific steps below are guarded by null
                // checks, so completion still goes on.
                if (workChe == null) {
                	LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", workCheWorkAssignment.toLogString()));
                }
                final List<WorkInstruction> currentWorkInstructions = workCheWorkAssignment.getWorkInstructions(_context);
                if (currentWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", workCheWorkAssignment.toLogString()));
                }
                // Must run before any state changes, so a finalized assignment fails before
                // anything is modified.
                validateWorkAssignmentInNonFinalizedState(workCheWorkAssignment);
                // For an ASC, resolve the original work instructions
                List<WorkInstruction> originalWorkInstructions = getOriginalWorkInstructions(workChe,currentWorkInstructions);
                // Only the first reported unit and position is used to decide the ITV, the truck
                // license and the truck position.
                UnitAndPosition unitAndPositionWithItv = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0) : null;
                Che placedOnITV = unitAndPositionWithItv != null ? unitAndPositionWithItv.getItv() : null;
                if(originalWorkInstructions.isEmpty()){
                	LOGGER.warn(String.format("Handle Exception Case: no workInstructions found " +
                            " with che %s and workassignment %s", workChe,workCheWorkAssignment.toLogString()));
                }
                // An empty original list counts as not a delivery, and the first instruction
                // stands for the whole assignment.
                boolean isDeliveryMoveKind = !originalWorkInstructions.isEmpty() && WorkInstructionMoveKind.DLVR.equals(originalWorkInstructions.get(0).getMoveKindEnum());
                String placeOnOTRFromWorkInstruction = !originalWorkInstructions.isEmpty() ? getTruckLicenseFromDlvrWorkInstruction(originalWorkInstructions.get(0), unitAndPositionWithItv) : null;
                // A non-blank truck license reported with the position takes priority over the one
                // taken from the delivery work instruction.
                String placedOnOTR = unitAndPositionWithItv != null && StringUtils.isNotBlank(unitAndPositionWithItv.getTrkl()) ? unitAndPositionWithItv.getTrkl() : placeOnOTRFromWorkInstruction;
                if(LOGGER.isDebugEnabled()){
                	LOGGER.debug(String.format("place on OTR with truck license no check %s moveKind isDeliver %s", placedOnOTR, isDeliveryMoveKind));
                }
                // Validate all completion data
                validateCompletionData(completionData, inUnitAndPositions, inPositionRefiner, workChe);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Validation of all %d completion data elements successful", completionData.size()));
                }
                if (workChe != null) {
                    workChe.setCurrentEcEventWANaturalKey(workCheWorkAssignment.getNaturalKey());
                    if (placedOnITV != null) {
                        processPartnerWI(originalWorkInstructions, placedOnITV);
                    }
                }
                //set raw status
                updateWorkAssignmentRawStatus(unitAndPositionWithItv, workCheWorkAssignment, currentTime);
                final Set<CheNaturalKey> sourceItvs = new HashSet<CheNaturalKey>();
                final List<String> tkposes = new ArrayList<String>();
                final Che liftedFromItv;
                final Che nonFinalizedWAItv;
                // Placement on an OTR takes priority over an ITV; in both of these cases neither a
                // lifted-from ITV nor a non-finalized ITV is looked up.
                if(placedOnOTR != null){
                	 processPlacedOnOTR(originalWorkInstructions, placedOnOTR, inUnitAndPositions);
                	 liftedFromItv = null;
                	 nonFinalizedWAItv = null;
                } else if (placedOnITV != null) {
                    processPlacedOnITV(originalWorkInstructions, placedOnITV, sourceItvs, inUnitAndPositions);
                    liftedFromItv = null;
                    nonFinalizedWAItv = null;
                } else {
                    if (unitAndPositionWithItv != null) {
                        // With no OTR or ITV, a reported truck position is still saved as the che
                        // dispatch order of the first work instruction.
                        final String truckPosition = XmlRdtJposType.getPositionFromPositionType(unitAndPositionWithItv.getTkps());
                        if (StringUtils.isNotBlank(truckPosition)) {
                            // Assumes at least one original work instruction here; if the list is
                            // empty this throws and the write action fails.
                            final WorkInstruction firstWorkInstruction = originalWorkInstructions.get(0);
                            if (firstWorkInstruction.getContainer() != null) {
                                final WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                                // The truck position must be numeric, for example "2" gives
                                // dispatch order 2; any non-numeric text throws
                                // NumberFormatException and fails the action.
                                workExecution.setCheDispatchOrder(Long.parseLong(truckPosition));
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("...setting " + firstWorkInstruction.getContainer().toLogString() + " at truck position >" + truckPosition);
                                }
                                processContainerMovementUpdateTkpsValues(truckPosition, unitAndPositionWithItv.getLocOrientation(), firstWorkInstruction.getContainer());
                            }
                        }
                    }
                    liftedFromItv = getLiftedFromItv(workChe, currentWorkInstructions, _context);
                    nonFinalizedWAItv = getNonFinalizedWAItv(workChe, currentWorkInstructions, _context);
                }
                workCheWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                // Only the ITV placed on and the non-finalized ITV count here; the lifted-from ITV
                // has no effect on this flag.
                final boolean noItvInvolved = ((placedOnITV == null) &&
                        (nonFinalizedWAItv == null));
                // For an ASC move without an ITV, move the original work instructions to CARRY_READY
                if (noItvInvolved && workChe != null && CheKind.ASC.equals(workChe.getCheKindEnum())) {
                	processOriginalWorkInstruction(workChe, currentWorkInstructions);
                }
                // completes all work instructions associated with the work assignment
                if (workChe != null) {
                    completeWorkInstructions(currentWorkInstructions, workChe, placedOnITV, liftedFromItv, inUnitAndPositions, currentTime);
                }
                // remove promoted work instructions
                removePromotedWorkInstructions(workChe, currentWorkInstructions);
                final List<IUnit> units = processCompletionData(completionData, workCheWorkAssignment, currentWorkInstructions, inUnitAndPositions, inPositionRefiner);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Processing of all %d completion data elements successful", completionData.size()));
                }
                // Assumes at least one current work instruction; an empty list, which is only
                // warned about above, throws here.
                final WorkExecutionMoveStage executionMoveStage = currentWorkInstructions.get(0).getWorkExecution().getMoveStageEnum();
                final Che itv;
                if (nonFinalizedWAItv != null) {
                    // Before CARRY_UNDERWAY the ITV is only refreshed; from that stage on it is
                    // passed as the lifted-from ITV so that a drop message can be sent.
                    if (WorkExecutionMoveStage.CARRY_UNDERWAY.isAfter(executionMoveStage)) {
                        // move not yet underway: only refresh the ITV
                        sourceItvs.add(nonFinalizedWAItv.getNaturalKey());
                        itv = null;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Che %s added to refresh Itv list, since MoveStage is %s", nonFinalizedWAItv.toErrorString(), executionMoveStage));
                        }
                    } else {
                        itv = nonFinalizedWAItv;
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Che %s considered to send drop message, since MoveStage is %s", nonFinalizedWAItv.toErrorString(), executionMoveStage));
                        }
                    }
                } else {
                    itv = null;
                }

                // An ITV that is UNAVAILABLE is not given as the target, so the truck state caller
                // will not update it as the discharge target.
                final boolean placedOnITVAvailable = (placedOnITV != null)
                                                     &&
                                                     (!CheStatus.UNAVAILABLE.equals(placedOnITV.getCheECState().getCheStatusEnum()));
                final TruckStateCaller truckStateCaller = getTruckStateCaller(currentWorkInstructions,
                        (placedOnITVAvailable ? placedOnITV.getNaturalKey() : null),
                        sourceItvs,
                        itv,
                        tkposes,
                        noItvInvolved, units);
                // When the position gives no ITV validity, the ITV is taken as valid.
                final boolean validItv = unitAndPositionWithItv != null && unitAndPositionWithItv.isItvValid() != null ? unitAndPositionWithItv.isItvValid() : true;
                if (workCheECState != null) {
                    if (validItv) {
                        processITVWorkChe(workChe, currentTime, currentWorkInstructions, units);
                    }
                    // Completing an assignment always turns manual dispatch off for the work che.
                    if (workCheECState.getManualDispatch()) {
                        workCheECState.setManualDispatch(false);
                    }
                }
                // include the target work instructions whose rehandle count was updated
                final List<WorkInstruction> currentAndTargetWorkInstructions = new ArrayList<WorkInstruction>(currentWorkInstructions);
                // Target instructions of shift moves are added so that their higher rehandle
                // counts are saved as well.
                currentAndTargetWorkInstructions.addAll(updateTargetWIRehandleCount(currentWorkInstructions));
                updateDomainObjectsToMappers(workCheWorkAssignment, currentAndTargetWorkInstructions, units);
                inResult.setResultValue(truckStateCaller);
            }

            /*
             * updates the work assignment, the work executions, the che EC state and the container positions through their mappers
             */
            private void updateDomainObjectsToMappers(@NotNull final WorkAssignment inWorkCheWorkAssignment,
                                                      @NotNull final List<WorkInstruction> inCurrentWorkInstructions,
                                                      @NotNull final List<IUnit> inUnits) {
                final Che workChe = inWorkCheWorkAssignment.getChe();
                final CheECState workCheECState = (workChe != null) ? workChe.getECState() : null;

                final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                workAssignmentMapper.update(inWorkCheWorkAssignment);
                final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                for (WorkInstruction workInstruction : inCurrentWorkInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    workExecutionMapper.update(workExecution);
                }
                if (workCheECState != null) {
                    final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(workCheECState);
                }
                for (IUnit unit : inUnits) {
                    // Only containers have positions saved through the mapper; other units are
                    // skipped.
                    if (!unit.isAContainer()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Bypassing container movement for %s", unit.toLogString()));
                        }
                    } else {
                        final Container container = (Container) unit;
                        IContainerPositionMapper containerPositionMapper = _context.getContainerPositionMapper();
                        final ContainerPosition containerPosition = container.getPosition();
                        containerPositionMapper.update(containerPosition);
                    }
                }
            }
            /*
                * increments the rehandle count of the target work instruction of each shift move
                *
                * @return the updated target work instructions
                */
            @NotNull
            private List<WorkInstruction> updateTargetWIRehandleCount(@NotNull final List<WorkInstruction> inCurrentWorkInstructions) {
                final List<WorkInstruction> targetWorkInstructions = new ArrayList<WorkInstruction>(inCurrentWorkInstructions.size());
                for (final WorkInstruction workInstruction : inCurrentWorkInstructions) {
                    if (WorkInstructionMoveKind.SHFT.equals(workInstruction.getMoveKindEnum())) {
                        final WorkInstruction targetWorkInstruction = _workInstructionHandler.getTargetWorkInstruction(workInstruction);
                        // On the first shift without a target this returns at once, so later shift
                        // targets keep their old rehandle count and are not saved.
                        if(targetWorkInstruction == null){
                        	LOGGER.error(String.format("No target WorkInstruction associated with %s %s", workInstruction.getMoveKindEnum(),workInstruction.toLogString()));
                        	return targetWorkInstructions;
                        }
                        final WorkExecution targetWorkExecution = targetWorkInstruction.getWorkExecution();
                        targetWorkExecution.increaseHistoryRehandleCount();
                        targetWorkInstructions.add(targetWorkInstruction);
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug(String.format("Rehandle count of Target %s is updated to %s ", targetWorkExecution.toLogString(), targetWorkExecution.getHistoryRehandleCount()));
                    }
                }
                return targetWorkInstructions;
            }

            /*
             * set a raw status on the work assignment depending on whether the unit landed on a truck or a chassis
             */
            private void updateWorkAssignmentRawStatus(@Nullable final UnitAndPosition inUnitAndPositionWithItv,
                                                       @NotNull final WorkAssignment inWorkCheWorkAssignment,
                                                       @NotNull final Date inCurrentTime) {
                if (inUnitAndPositionWithItv == null) {
                    return;
                }
                // A truck ITV comes before a chassis; if there is neither, the raw status and its
                // timestamp stay as they were.
                if (inUnitAndPositionWithItv.getItv() != null && CheKind.isTT(inUnitAndPositionWithItv.getItv().getCheKind())) {
                    inWorkCheWorkAssignment.setRawStatus("LANDED_ON_TRUCK");
                    inWorkCheWorkAssignment.setLastRawStatusUpdate(inCurrentTime);
                } else if (inUnitAndPositionWithItv.getChassis() != null) {
                    inWorkCheWorkAssignment.setRawStatus("LANDED_ON_CHASSIS");
                    inWorkCheWorkAssignment.setLastRawStatusUpdate(inCurrentTime);
                }
            }

            /*
             * returns the original work instructions if input che is an Asc, otherwise returns the current work instructions
             */
            @NotNull
            private List<WorkInstruction> getOriginalWorkInstructions(@Nullable final Che inWorkChe,
                                                                      @NotNull final List<WorkInstruction> inCurrentWorkInstructions) {
                if (inWorkChe != null && CheKind.ASC.equals(inWorkChe.getCheKindEnum())) {
                    // Copies the list so each instruction is resolved just once; a null element
                    // stays null, and one without a unit or a drop instruction stays as it is.
                    final ImmutableList<WorkInstruction> workInstructionList = ImmutableList.copyOf(
                            Iterables.transform(inCurrentWorkInstructions, new Function<WorkInstruction, WorkInstruction>() {

                                @Nullable
                                @Override
                                public WorkInstruction apply(@Nullable WorkInstruction inWorkInstruction) {
                                    if (inWorkInstruction == null) {
                                        return null;
                                    }
                                    final IUnit unit = inWorkInstruction.getUnit();
                                    final String inModule = AscUtil.getWorkInstructionModule(inWorkInstruction, _context);
                                    final WorkInstruction ascDropWI = unit != null ? getWIForAscDrop(inModule, unit) : null;
                                    return ascDropWI != null ? ascDropWI : inWorkInstruction;
                                }
                            }));
                    return workInstructionList;
                }
                return inCurrentWorkInstructions;
            }
        };
        // run the write action, then update the truck state outside of it
        final ActionResult<TruckStateCaller> actionResult = action.execute();
        // Any failure inside the action is logged and thrown again as Ecn4Exception, and the truck
        // state caller is not run.
        if (actionResult.hasException()) {
            final String message = "Error completing " + inWorkAssignment.toErrorString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        final TruckStateCaller truckStateCaller = actionResult.getResultValue();
        if (truckStateCaller != null) {
            truckStateCaller.run();
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
        }
    }

    /*
    * For each current work instruction whose unit has an original ASC drop work instruction, sets the move stage
    * of that original work instruction to CARRY_READY, unless it is an intra ASC block move, it starts in a
    * LANDSIDE transfer zone or a protected bin, and records the work che as PUT che.
    * Stops at the first suspended original work instruction.
    */
    private void processOriginalWorkInstruction(@NotNull Che inWorkChe,
                                                @NotNull List<WorkInstruction> inCurrentWorkInstructions) {
    	final List<WorkInstruction> originalWorkInstructions = new ArrayList<WorkInstruction>();
        for (final WorkInstruction currentWorkInstruction : inCurrentWorkInstructions) {
        	final IUnit unit = currentWorkInstruction.getUnit();
        	// An instruction without a unit is logged and skipped, so the rest are still
        	// processed.
        	if (unit == null) {
                LOGGER.error(String.format("Found a workinstruction with no unit %s", currentWorkInstruction.toErrorString()));
                continue;
            }
            final String inModule = AscUtil.getWorkInstructionModule(currentWorkInstruction, _context);
            final WorkInstruction ascDropWI = getWIForAscDrop(inModule, unit);
            if(ascDropWI != null) {
                originalWorkInstructions.add(ascDropWI);
            }
        }

        final Date now = new Date();

        for (final WorkInstruction originalWorkInstruction : originalWorkInstructions) {
            // Intra ASC block moves are skipped entirely: their move stage, PUT che and mapper are
            // left unchanged.
            if (!AscUtil.isIntraAscBlockMove(originalWorkInstruction, _context)) {
                final CheKind cheKindEnum = inWorkChe.getCheKindEnum();
                // Returns instead of continuing, so original instructions after a suspended one
                // are not processed either.
                if (CheKind.ASC.equals(cheKindEnum) && originalWorkInstruction.isSuspended()) { //Dont change move stage to carry ready in case of suspended workinstruction
                    LOGGER.warn(String.format("Move Stage for job >%s< is not set to CARRY_READY becasue it is suspended",
                            originalWorkInstruction.toLogString()));
                    return;
                }

                // The yard model is needed for the transfer zone lookup; without it the whole
                // completion fails.
                IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
                if (theYard == null) {
                    throw new IllegalStateException("Invalid yard model");
                }

                final WorkExecution workExecution = originalWorkInstruction.getWorkExecution();
                final TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(originalWorkInstruction.getFromLocSlot());
                final IXpsYardBin fromSlotBin = Ecn4Util.getBinFromSlot(originalWorkInstruction.getFromLocSlot(), _context);

                /*
                * Do not set MoveStage to CARRY_READY if plan is associated with a transferZoneKind of LANDSIDE
                */
                if (!TransferZoneKind.LANDSIDE.equals(transferZoneKind) &&
                        (fromSlotBin == null || !fromSlotBin.isProtectedBin())) { //nor if the from slot is in a protected bin
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                } else if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Move Stage for job >%s< is not set to CARRY_READY because it is associated with Landside transfer zone (or) IntraBlock Move",
                            originalWorkInstruction.toLogString()));
                }
                // The PUT che is recorded and the execution saved even when the move stage is not
                // changed, so the info log below is written in that case too.
                workExecution.setHistoryChe(WorkExecutionHistoryCheKind.PUT, inWorkChe, now, true);
                _context.getWorkExecutionMapper().update(workExecution);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Move Stage for job >%s< set to CARRY_READY", originalWorkInstruction.toLogString()));
                }
            }
        }
    }

    /**
     * Returns the next work instruction of a unit that has more than one active work instruction, if that work
     * instruction starts from an ASC module; otherwise returns null.
     */
    @Nullable
    private WorkInstruction getWIForAscDrop(@Nullable final String inModule,
                                            @NotNull final IUnit inUnit) {
        final List<WorkInstruction> workInstructionsByMovStageAndMovNum = inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
        // A unit with only one active instruction has no later drop instruction.
        if (workInstructionsByMovStageAndMovNum.size() > 1) {
            WorkInstruction workInstruction = getNextWorkInstruction(inModule, workInstructionsByMovStageAndMovNum);
            if (workInstruction != null) {
                final String ascModuleString = AscUtil.getWorkInstructionFromPositionModule(workInstruction, _context);
                // The next instruction is returned only if its from position lies in an ASC
                // module; otherwise the result is null.
                if (StringUtils.isNotBlank(ascModuleString)) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Multiple plans for %s associated with transfer zones, returning %s as the original plan", inUnit.toLogString(), workInstruction.toLogString()));
                    }
                    return workInstruction;
                }
            }
        }
        return null;
    }


    // ----------------------------------------------- Place on ITV ----------------------------------------------------

    @Nullable
    private WorkInstruction getNextWorkInstruction(@Nullable String inModule, List<WorkInstruction> inWorkInstructions) {
        // The instructions are scanned in list order, and the first planned or carry-ready one
        // whose from-position module equals inModule wins. A null inModule never matches.
        for (WorkInstruction workInstruction : inWorkInstructions) {
            // Skip (potentially already completed) WorkInstructions.
            if (!workInstruction.isPlanned() && !workInstruction.isCarryReady()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("The Work Instruction %s is not in planned / carry ready stage", workInstruction.toLogString()));
                }
                continue;
            }
            String workModule = AscUtil.getWorkInstructionFromPositionModule(workInstruction, _context);
            if (workModule == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("The Work Instruction module is null"));
                }
                continue;
            }
            if (workModule.equals(inModule)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Next Work Instruction for the move is %s", workInstruction.toLogString()));
                }
                return workInstruction;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("No other active job for the container is available"));
        }
        return null;
    }

    @NotNull
    public WorkAssignment createNewWorkAssignment(@NotNull Che inChe, boolean inCheCanBeUnavailable, @NotNull Set<IKeyHolder<WorkInstruction>> inWIKeys) throws Ecn4Exception {
        // The keys are copied into a list in the set's iteration order, so the dispatch order
        // follows that set.
        WorkAssignment newWorkAssignment = _dispatcher.dispatchWorkInstructions(
                inChe.getNaturalKey(), inCheCanBeUnavailable, ImmutableList.copyOf(inWIKeys), null, false);
        updateJobStepState(inChe, newWorkAssignment);
        return newWorkAssignment;
    }

    public void updateJobStepState(@NotNull Che inChe, @NotNull WorkAssignment inNewWorkAssignment) throws Ecn4Exception {
        String cheLastPosition = inChe.getECState().getLastPosition();
        if (cheLastPosition == null) {
            LOGGER.error(String.format("Skipping updating the last known position for %s because the cheECState Position is null", inChe.toLogString()));
            return;
        }
        // Only a position that is wholly "Y:" plus word characters counts, case-insensitive. For
        // "Y:A01" the stored position is "A01"; any other form, such as a bare slot or "Y:A-01",
        // leaves the work assignment's CHE location untouched.
        if (POS_WITH_YARD_QUAL_PATTERN.matcher(cheLastPosition).matches()) {
            // Yard-qualified position: strip the "Y:" qualifier and set it as the last known position.
            String filteredLastPosition = cheLastPosition.substring(2);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Setting last pos for %s to be %s", inChe.toLogString(), filteredLastPosition));
            }
            updateCheLocation(inNewWorkAssignment, filteredLastPosition);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Skipping setting Che Last Position for %s to %s", inChe.toLogString(), cheLastPosition));
            }
        }
    }

    /**
     * Everything up to and including the chassis marry runs inside one write action. The truck
     * state caller runs only after the action has finished and raised no exception.
     */
    public void processPlacedOnITVFromExternalASC(@NotNull final Che inChe, @NotNull final Container inContainer, @NotNull final String inLocSlot) {
        // Process the place action onto the ITV. The container is expected to have a planned/carry-ready work
        // instruction for the ITV to place it.

        AbstractAction<TruckStateCaller> action = new AbstractWriteAction<TruckStateCaller>(_context) {
            @Override
            protected void run(ActionResult<TruckStateCaller> inResult) throws Ecn4Exception {
                // Look for the next work instruction for the ITV to place the container.
                Optional<WorkInstruction> optionalFoundWorkInstruction = Iterables.tryFind(inContainer.getWorkInstructionsByMoveNumber(EcOperations.this._context), new Predicate<WorkInstruction>() {
                    @Override
                    public boolean apply(WorkInstruction inWorkInstruction) {
                        WorkExecution we = inWorkInstruction.getWorkExecution();
                        // This assumes every work instruction has a work execution; a null one
                        // would throw here.
                        return EnumSet.of(WorkExecutionMoveStage.PLANNED, WorkExecutionMoveStage.CARRY_READY).contains(we.getMoveStageEnum());
                    }
                });
                if (!optionalFoundWorkInstruction.isPresent()) {
                    inResult.setException(new Ecn4Exception(String.format("No planned/carry-ready ITV work instruction found for container >%s< on drop to ITV >%s< at transfer zone locSlot >%s<", inContainer.toLogString(), inChe.toLogString(), inLocSlot)));
                    inResult.setResultValue(null);
                    return;
                }
                final WorkInstruction sourceWorkInstruction = optionalFoundWorkInstruction.get();
                UnitAndPosition.Builder unitAndPositionBuilder = new UnitAndPosition.Builder(inContainer, inLocSlot, null, inChe, EcOperations.this._context);

                // The carriage position is passed on only when the container has one.
                if (inContainer.getPosOnCarriage() != null) {
                    unitAndPositionBuilder.tkps(inContainer.getPosOnCarriage().toString());
                }

                Container chassis = ChassisOperations.getChassisFromCheOrWorkInstruction(sourceWorkInstruction, inChe, EcOperations.this._context);
                if (chassis != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Appending %s to unit and positions", chassis.toLogString()));
                    }
                    unitAndPositionBuilder.chassis(chassis.getNaturalKey().toString());
                }

                UnitAndPosition unitAndPosition = unitAndPositionBuilder.build();

                Set<CheNaturalKey> inOutCheNaturalKeys = new HashSet<CheNaturalKey>();
                processPlacedOnITV(sourceWorkInstruction, inChe, inOutCheNaturalKeys, Arrays.asList(unitAndPosition));

                TruckStateCaller truckStateCaller = getTruckStateCaller(Arrays.asList(sourceWorkInstruction), inChe.getNaturalKey(), inOutCheNaturalKeys, inChe, ImmutableList.of(), false, Arrays.<IUnit>asList(inContainer));

                // updateJobStepStatus is called right before CheECState.update().
                _cheHandler.updateJobStepStatus(inChe);

                CheECState ecState = inChe.getECState();
                ICheECStateMapper cheECStateMapper = EcOperations.this._context.getCheECStateMapper();
                // The CHE state is saved before the chassis marry, so the drop onto the chassis
                // sees the updated state.
                cheECStateMapper.update(ecState);

                if (chassis != null) {
                    XmlRdtError xmlRdtError = ChassisOperations.dropContainerOntoChassis(chassis.getEquipmentId(), Arrays.<Container>asList(inContainer), inChe, AbstractChassisValidator.ValidationType.DROP_FROM_CHE, EcOperations.this._context);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Chassis Marry %d-%s", xmlRdtError.getId(), xmlRdtError.getDescription()));
                    }
                }

                inResult.setResultValue(truckStateCaller);
            }
        };
        ActionResult<TruckStateCaller> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        TruckStateCaller truckStateCaller = actionResult.getResultValue();
        if (truckStateCaller != null) {
            truckStateCaller.run();
        }
    }

    /**
     * Process a place on ITV event.
     */
    public void processPlacedOnITV(@NotNull List<WorkInstruction> inPlacedWorkInstructions, @NotNull Che inTargetChe, @NotNull Set<CheNaturalKey> inSourceCheKeyRefreshScreens, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
        // With an empty list this returns early, which also keeps the get(0) calls below from
        // failing. A non-empty inUnitAndPositions is still required.
        if (inPlacedWorkInstructions.isEmpty()) {
            LOGGER.error(String.format("Placed null work instructions on %s", inTargetChe.toErrorString()));
            return;
        }

        for (WorkInstruction sourceWorkInstruction : inPlacedWorkInstructions) {
            processPlacedOnITV(sourceWorkInstruction, inTargetChe, inSourceCheKeyRefreshScreens, inUnitAndPositions);
        }

        WorkInstruction firstWorkInstruction = inPlacedWorkInstructions.get(0);
        UnitAndPosition firstUnitAndPosition = inUnitAndPositions.get(0);

        // The ITV location comes only from the first instruction and first unit/position, even
        // when several were placed.
        updateITVLocation(inTargetChe, firstWorkInstruction, firstUnitAndPosition.getPosition(), XmlRdtPositionFormatType.FROM_POSITION);

        // updateJobStepStatus is called right before CheECState.update()
        _cheHandler.updateJobStepStatus(inTargetChe);
        CheECState ecState = inTargetChe.getECState();

        // The chassis status must be applied to ecState before the single update below, which
        // saves it.
        ChassisOperations.updateITVChassisStatusFromPlace(inTargetChe, ecState, inUnitAndPositions, _context);

        ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
        cheECStateMapper.update(ecState);
    }

    public void completeITVWorkAssignmentWithoutPositionRefiner(@NotNull WorkAssignment inWorkAssignment, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
        completeITVWorkAssignment(inWorkAssignment, inUnitAndPositions, null);
    }

    public void completeITVWorkAssignment(@NotNull WorkAssignment inWorkAssignment,
                                          @NotNull final List<UnitAndPosition> inUnitAndPositions,
                                          @Nullable final IPositionRefiner inPositionRefiner)
            throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Completing %s...", inWorkAssignment.toLogString()));
        }
        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                // The passed-in work assignment reference may be outdated; work on the current version.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);

                Che workChe = currentWorkAssignment.getChe();
                CheECState ecState = workChe != null ? workChe.getECState() : null;
                List<WorkAssignment.CompletionData> completionData = currentWorkAssignment.getCompletionData();

                if (workChe == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                }

                List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(EcOperations.this._context);
                if (currentWorkInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", currentWorkAssignment.toLogString()));
                }

                // If the work assignment is already in a finalized state, completion is not permitted.
                validateWorkAssignmentInNonFinalizedState(currentWorkAssignment);

                if (workChe != null) {
                    // This is skipped when the assignment has no CHE; the completion still goes
                    // ahead with a null ecState.
                    workChe.setCurrentEcEventWANaturalKey(currentWorkAssignment.getNaturalKey());
                }

                // Falls back to "" when no unit/position is given or the first position is null,
                // so later yard lookups get a non-null position. The first entry's position is
                // taken as the parking position for the whole assignment.
                final String chassisParkingPosition = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0).getPosition() != null ? inUnitAndPositions.get(0).getPosition() : "" : "";

                // need to update work assignment for bare chassis parks before processing the work instruction
                final boolean isParkingBareChassis = updateWorkAssignmentForBareChassisPark(currentWorkAssignment, workChe, ecState, chassisParkingPosition, inUnitAndPositions);

                List<IUnit> units = processITVWorkCheAndGetUnits(currentWorkAssignment, workChe, ecState, completionData, currentWorkInstructions);

                // The status is set to COMPLETED only after completion data has been processed. An
                // exception thrown earlier leaves the stored assignment unchanged inside this
                // write action.
                currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.COMPLETED);
                IWorkAssignmentMapper workAssignmentMapper = EcOperations.this._context.getWorkAssignmentMapper();
                workAssignmentMapper.update(currentWorkAssignment);

                setWorkExecutionFlags(currentWorkInstructions, isParkingBareChassis, inUnitAndPositions, chassisParkingPosition);

                if (ecState != null) {
                    ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                    ICheECStateMapper cheECStateMapper = EcOperations.this._context.getCheECStateMapper();

                    // With no work instructions, the last work instruction reference is left as it
                    // was.
                    if (!currentWorkInstructions.isEmpty()) {
                        WorkInstruction firstWI = currentWorkInstructions.get(0);
                        ecState.setLastWorkInstructionReference(firstWI.getKey());
                    }
                    // One timestamp is used for both fields so that they stay equal.
                    Date now = new Date();
                    ecState.setLastTime(now);
                    ecState.setTimeCompleteLastJob(now);
                    if (ecState.getManualDispatch()) {
                        ecState.setManualDispatch(false);
                    }
                    cheECStateMapper.update(ecState);
                }
                updateContainerPosition(units);
            }

            private void updateContainerPosition(@NotNull List<IUnit> inUnits) {
                // Update each container's orientation from its next work instruction.
                IContainerPositionMapper containerPositionMapper = EcOperations.this._context.getContainerPositionMapper();
                for (IUnit unit : inUnits) {
                    if (!unit.isAContainer()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Bypassing container movement for %s", unit.toLogString()));
                        }
                        continue;
                    }
                    Container container = (Container) unit;
                    ContainerPosition containerPosition = container.getPosition();
                    final Long prevSerialValue = containerPosition.getLocOrientation();
                    // This assumes the stored orientation is never null; intValue() would throw on
                    // a missing value.
                    LocOrientation prevLocOrientation = LocOrientation.fromSerialValue(prevSerialValue.intValue());
                    WorkInstruction workInstruction = container.getNextWorkInstruction(EcOperations.this._context);
                    if (workInstruction != null) {
                        LocOrientation locOrientation = workInstruction.getLocOrientationEnum();
                        // The orientation is only changed when the next work instruction gives one
                        // that differs. The position is saved either way.
                        if (locOrientation != null && locOrientation != prevLocOrientation) {
                            containerPosition.setLocOrientation((long) locOrientation.toSerialValue());
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("LocOrientation updated from >%s< to >%s< for >%s<", prevLocOrientation != null ? prevLocOrientation.toDisplayString() : "null", locOrientation.toDisplayString(), workInstruction.toLogString()));
                            }
                        }
                    }
                    containerPositionMapper.update(containerPosition);
                }
            }

            @NotNull
            private List<IUnit> processITVWorkCheAndGetUnits(WorkAssignment inCurrentWorkAssignment, Che inWorkChe, CheECState inEcState, List<WorkAssignment.CompletionData> inCompletionData, List<WorkInstruction> inCurrentWorkInstructions) throws Ecn4Exception {
                // Completion data is only validated and processed when the first entry carries a
                // container. Otherwise no units come back, and updateContainerPosition does
                // nothing.
                if (!inUnitAndPositions.isEmpty() && inUnitAndPositions.get(0).getContainer() != null) {
                    validateCompletionData(inCompletionData, inUnitAndPositions, inPositionRefiner, inWorkChe);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Validation of all %d completion data elements successful", inCompletionData.size()));
                    }

                    UnitAndPosition unitAndPositionWithItv = !inUnitAndPositions.isEmpty() ? inUnitAndPositions.get(0) : null;
                    // Process the completion data
                    List<IUnit> units = processCompletionData(inCompletionData, inCurrentWorkAssignment, inCurrentWorkInstructions, inUnitAndPositions, inPositionRefiner);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Processing of all %d completion data elements successful", inCompletionData.size()));
                    }

                    Boolean validItv;
                    // A null validity flag, or no first entry at all, counts as a valid ITV. Only
                    // an explicit false skips processITVWorkChe.
                    if (unitAndPositionWithItv != null && unitAndPositionWithItv.isItvValid() != null) {
                        validItv = unitAndPositionWithItv.isItvValid();
                    } else {
                        // No ITV validity reported: treat the ITV as valid.
                        validItv = true;
                    }

                    if (inEcState != null && validItv) {
                        // At this point, completion data must be valid.
                        Date currentTime = new Date();

                        processITVWorkChe(inWorkChe, currentTime, inCurrentWorkInstructions, units);
                    }
                    return units;
                } else {
                    return Collections.emptyList();
                }
            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error completing " + inWorkAssignment.toErrorString();
            Throwable actionException = actionResult.getException();
            // State-transition exceptions are rethrown as they are, so callers can tell them
            // apart. Every other failure is logged and wrapped in an Ecn4Exception with the
            // assignment in the message.
            if (actionException instanceof XmlRdtStateTransitionException) {
                actionResult.throwExceptionIfExists();
            }
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        } else {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...completed %s", inWorkAssignment.toLogString()));
            }

        }
    }

    public void setWorkExecutionFlags(@NotNull List<WorkInstruction> inCurrentWorkInstructions,
                                      boolean inParkingBareChassis,
                                      @NotNull List<UnitAndPosition> inUnitAndPositions,
                                      @NotNull final String inChassisParkingPosition) {
        // for each of the work instructions referred to in this work assignment, do the following.
        for (WorkInstruction workInstruction : inCurrentWorkInstructions) {
            WorkExecution workExecution = workInstruction.getWorkExecution();
            IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
            // A missing yard model stops processing for this and all remaining work instructions.
            // Their work executions are neither changed nor saved.
            if (theYard == null) {
                LOGGER.error("... Invalid yard model");
                return;

            }
            // One parking position applies to every work instruction, so the transfer zone kind is
            // the same on each pass through the loop.
            TransferZoneKind transferZoneKind = theYard.getTransferZoneKind(inChassisParkingPosition);
            if (inParkingBareChassis) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Detected bare chassis park for %s at position %s", workInstruction.toLogString(), inUnitAndPositions.get(0).getPosition()));
                }
                if (TransferZoneKind.RAIL.equals(transferZoneKind)) {
                    // At a rail transfer zone, mark the prior rail discharge for fetch.
                    WorkInstruction priorRailDischargeWI = getPriorRailDischarge(workInstruction);
                    if (priorRailDischargeWI != null) {
                        markForFetch(priorRailDischargeWI);
                    }

                }
            } else {
                // Prepare the unit's next work instruction depending on the transfer zone kind.
                IUnit unit = workInstruction.getUnit();
                if (unit != null) {
                    List<WorkInstruction> workInstructions = unit.getWorkInstructionsByMoveNumber(_context);
                    if (TransferZoneKind.RAIL.equals(transferZoneKind)) {
                        // Only a unit with exactly two moves has its second move marked for fetch
                        // at a rail transfer zone.
                        if (workInstructions.size() == 2) {
                            WorkInstruction secondWI = workInstructions.get(1);
                            markForFetch(secondWI);
                        }
                    } else if (TransferZoneKind.LANDSIDE.equals(transferZoneKind)) {
                        // In a wheeled landside bin, set the move stage back to PLANNED for block type 7.
                        IXpsYardBin tzBin = theYard.getBin(inChassisParkingPosition);
                        if (tzBin != null) {
                            IXpsYardBlock tzBlock = tzBin.getBlock();
                            if (tzBlock != null && tzBlock.isWheeled()) {
                                int blockType = AscUtil.getBlockType(workInstruction.getLocSlot(), _context);
                                // Only block type 7 is reset to PLANNED in a wheeled landside bin;
                                // other block types keep their current move stage.
                                if (7 == blockType) {
                                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                                }
                            }
                        }

                    } else if (TransferZoneKind.NOT_A_TRANSFERZONE.equals(transferZoneKind)) {
                        IXpsYardBin theYardBin = theYard.getBin(inChassisParkingPosition);
                        if (theYardBin != null) {
                            IXpsYardBlock theYardBinBlock = theYardBin.getBlock();
                            if (theYardBinBlock != null && theYardBinBlock.isWheeled()) {
                                workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                            }
                        }
                    }
                }
            }
            // Every processed work execution loses its truck and ITV dispatch flag, whatever the
            // transfer zone kind.
            workExecution.setTruckChe(0L);
            workExecution.setEcStateItvDispatch(false);
            IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
            workExecutionMapper.update(workExecution);

            // Clear boolean for the rest of the operation
            workExecution.resetSetBooleans();
        }
    }

	public boolean updateWorkAssignmentForBareChassisPark(@NotNull WorkAssignment inCurrentWorkAssignment, @NotNull Che inWorkChe,
														  @Nullable CheECState inEcState, @Nullable String inChassisParkingPosition, @NotNull List<UnitAndPosition> inUnitAndPositions) {
		boolean isParkingBareChassis;
		// Only the first unit is checked. A bare park needs an attached trailer, at least one
		// unit, and a bare chassis first in the list.
		if (inEcState != null && inEcState.isTrailerAttached() && !inUnitAndPositions.isEmpty() && inUnitAndPositions.get(0).isBareChassis()) {
			// An empty or null parking position counts as not parking, and the work assignment
			// status is left untouched.
			if (StringUtils.isNotEmpty(inChassisParkingPosition)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s Set parked bare chassis %s at %s", inWorkChe.toLogString(), inEcState.getAttachedChassisId(), inChassisParkingPosition));
				}
				isParkingBareChassis = true;
				// The raw status and its timestamp are set together, so the time always matches
				// the latest status change.
				inCurrentWorkAssignment.setRawStatus("PARKED_BARE_CHASSIS");
				inCurrentWorkAssignment.setLastRawStatusUpdate(new Date());
			} else {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("%s Empty or invalid parking position for %s", inWorkChe.toLogString(), inEcState.getAttachedChassisId()));
				}
				isParkingBareChassis = false;
			}
		} else {
			// The values for the log are worked out only when debug is on. Either the unit list or
			// the EC state may be missing here, hence the "undefined" fallbacks.
			if (LOGGER.isDebugEnabled()){
				String chassisStatus;
				String chassisID;
				String parkingPosition;
				String trailerStatus;
				if (!inUnitAndPositions.isEmpty() && inEcState != null){
					chassisStatus = inUnitAndPositions.get(0).isBareChassis() ? "is bare Chassis" : "not bare";
					chassisID = inEcState.getAttachedChassisId();
					parkingPosition = inUnitAndPositions.get(0).getPosition();
					trailerStatus = inEcState.isTrailerAttached() ? "attached" : "not attached";
				} else {
					chassisStatus = "undefined";
					chassisID = "undefined";
					parkingPosition = "undefined";
					trailerStatus = "undefined";
				}
				LOGGER.debug(String.format("Assuming not bare park: Trailer is %s, unit and position %s and %s, %s, chassis %s", trailerStatus,
					inUnitAndPositions.isEmpty() ? "empty" : "not empty at " + parkingPosition,
					chassisStatus, inWorkChe.toLogString(), chassisID));
			}
			isParkingBareChassis = false;
		}
		return isParkingBareChassis;
	}

	protected void setITVLastPosition(@NotNull Che inWorkChe, @NotNull Container inContainer, @NotNull List<WorkInstruction> inCurrentWorkInstructions) {
		String toLocSlot = inContainer.getPosition().getLocSlot();
		Character toQual = inContainer.getPosition().getLocType();
		CheECState workCheECState = inWorkChe.getECState();
		if (toQual != null && AbstractXpsYardBin.LOC_TYPE_YARD.equals(toQual)) {
			//Only update the last yard position when the move is not to or from a CARMG block
			CARMGHandler carmgHandler = new CARMGHandler(_context);
			if (carmgHandler.getMoveDirection(inCurrentWorkInstructions).equals(CarmgDirectionKind.NotToOrFromCARMGBlock)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting last yard pos of %s to be %s", inWorkChe.toLogString(), toLocSlot));
				}
				workCheECState.setLastYardPosition(toLocSlot);
				// Last put is taken from the last position before that position is updated, so it
				// keeps the previous value.
				workCheECState.setLastPut(workCheECState.getLastPosition());
			}
		} else {
			// The move is not to the yard. If it came from the yard, that source slot becomes the
			// last yard position and the destination becomes the last put.
			ContainerPosition position = inContainer.getContainerPosition();
			Character fromQual = position.getPreviousLocType();
			if (fromQual != null && AbstractXpsYardBin.LOC_TYPE_YARD.equals(fromQual)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Container position %s is not a yard position, updating %s to container from position %s", toLocSlot, inWorkChe.toLogString(), position.getPreviousLocSlot()));
				}
				workCheECState.setLastYardPosition(position.getPreviousLocSlot());
				workCheECState.setLastPut(toLocSlot);
			}
		}
	}

	private void processITVWorkChe(@NotNull Che inWorkChe, @NotNull Date inCurrentTime, @NotNull List<WorkInstruction> inCurrentWorkInstructions,
									@NotNull List<IUnit> inUnits) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Completing " + inWorkChe.toLogString());
		}
		CheECState workCheECState = inWorkChe.getECState();
		// The CHE is set to idle first. A CHE that asked to quit is made unavailable only after
		// its last job has been recorded.
		workCheECState.setJobStepStateEnum(JobStepStatus.IDLE);
		if (!inUnits.isEmpty()) {
			IUnit firstUnit = inUnits.get(0);
			if (firstUnit.isAContainer()) {
				Container firstContainer = (Container) firstUnit;
				// Only a container as the first unit updates the last positions. Bare chassis and
				// other non-container units leave them unchanged.
				setITVLastPosition(inWorkChe, firstContainer, inCurrentWorkInstructions);
			}
		}
		if (!inCurrentWorkInstructions.isEmpty()) { //Only set the reference when there's a WI to reference
			WorkInstruction firstWI = inCurrentWorkInstructions.get(0);
			workCheECState.setLastWorkInstructionReference(firstWI.getKey());
		}
		workCheECState.setTimeCompleteLastJob(inCurrentTime);
		if (workCheECState.getCheStatusEnum() == CheStatus.WANT_TO_QUIT) {
			workCheECState.setCheStatusEnum(CheStatus.UNAVAILABLE);
		}
		workCheECState.setLastTime(inCurrentTime);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("...successfully completed " + inWorkChe.toLogString());
		}
	}

	// Returns null unless the WI is a vessel load with a twin companion for the put that holds a
	// container.
	private WorkInstruction getValidVesselLoadTwinContainer(@NotNull WorkInstruction inWorkInstruction) {
		if (!WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum())) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...Not a vessel load move %s..", inWorkInstruction.toLogString()));
			}
			return null;
		}
		WorkInstruction twinCompanionWI = _workInstructionHandler.getTwinCompanionForPut(inWorkInstruction);
		if (twinCompanionWI == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...No Twinned WorkInstruction found %s..", inWorkInstruction.toLogString()));
			}
			return null;
		}
		Container twinnedContainer = twinCompanionWI.getContainer();
		if (twinnedContainer == null) {
			if (LOGGER.isTraceEnabled()) {
				LOGGER.trace(String.format("...No twinned Companion container is null for the WI %s..", inWorkInstruction.toLogString()));
			}
			return null;
		}
		return twinCompanionWI;
	}

	private void processPlacedOnITV(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull Che inTargetChe,
								  @NotNull Set<CheNaturalKey> inSourceCheKeyRefreshScreen, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
		Container chassis = getChassisFromUnitAndPositions(inUnitAndPositions, inTargetChe);
		// The payload is built around the chassis when one can be resolved from the first unit.
		// Otherwise it is built around the CHE itself.
		CheTrailerPayload targetPayload = chassis != null ? CheTrailerPayload.getInstanceBasedOnChassis(chassis, inTargetChe, _context) : CheTrailerPayload.getInstanceBasedOnChe(inTargetChe, _context);
		targetPayload.add(inSourceWorkInstruction);
		WorkAssignment targetWorkAssignment = targetPayload.getWorkAssignment();
		if (inSourceWorkInstruction.getUnit() != null) {
			for (UnitAndPosition unitAndPosition : inUnitAndPositions) {
				// Only units whose container id matches the source WI's container get their
				// carriage position (tkps) updated.
				if (unitAndPosition.getContainer() != null && inSourceWorkInstruction.getContainer().isAContainer() &&
					inSourceWorkInstruction.getContainer().getEquipmentId().equals(unitAndPosition.getContainer().getEquipmentId())) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Request to update the tkps value %s  for container id %s", unitAndPosition.getTkps(), unitAndPosition.getContainer().getEquipmentId()));
					}
					processContainerPositionOnCarriage(inSourceWorkInstruction.getUnit(), inSourceWorkInstruction, unitAndPosition, inTargetChe);
				}
			}
		}
		// When the WI is already planned on the target payload, nothing needs moving between
		// assignments, so the swap and undispatch steps are skipped.
		if (targetPayload.plannedKeysView().contains(inSourceWorkInstruction.getKeyHolder())) {
			//The WI is already planned on the target payload; just move it into carried state
			markAsCarried(inSourceWorkInstruction, inTargetChe);
			return;
		}
		WorkAssignment sourceWorkAssignment = _workAssignmentHandler.getWorkAssignment(inSourceWorkInstruction, true);
		SwapOperations swapOperations = new SwapOperations(_context);
		if (sourceWorkAssignment != null) {
			// Source and target are the same assignment, so there is nothing to swap. This return
			// comes before markAsCarried, so the WI is not marked carried on this path.
			if (sourceWorkAssignment.equalsByKey(targetWorkAssignment)) {
				return;
			}
			Container sourceChassis = getChassisFromWorkAssignment(sourceWorkAssignment);
			CheTrailerPayload sourcePayload = sourceChassis != null ? CheTrailerPayload.getInstanceBasedOnChassis(sourceChassis, sourceWorkAssignment.getChe(), _context) : CheTrailerPayload.getInstanceBasedOnChe(sourceWorkAssignment.getChe(), _context);
			//Remove the WI from the source payload before the swap
			Iterators.removeIf(sourcePayload.getPlanned().iterator(), new Predicate<WorkInstruction>() {
				@Override
				public boolean apply(@Nullable WorkInstruction inWorkInstruction) {
					return inWorkInstruction != null && inWorkInstruction.equalsByKey(inSourceWorkInstruction);
				}
			});
			// Checking the target CHE comes before any undispatch, so a failure here leaves the
			// source assignment as it was.
			_dispatcher.validateCheAvailable(targetPayload.getChe(), true);
			undispatchWorkInstructionLeaveMoveStage(sourceWorkAssignment, inSourceWorkInstruction);
			// The flag is named for the new case but holds SWAP_TO_EXISTING_WA when the target
			// already has an assignment, and SWAP_TO_NEW_WA when one is created just below.
			boolean swapToNewAssignment = targetWorkAssignment != null ? SwapOperations.SWAP_TO_EXISTING_WA : SwapOperations.SWAP_TO_NEW_WA;
			if (targetWorkAssignment == null) {
				targetWorkAssignment = createNewWorkAssignment(targetPayload.getChe(), true, targetPayload.placedKeysView());
			} else {
				validateAndDispatchITVWorkAssignment(targetWorkAssignment, inSourceWorkInstruction);
			}
			swapOperations.resetWorkAssignmentDetails(sourceWorkAssignment, targetWorkAssignment, swapToNewAssignment, SwapOperations.PLANNED_WORK_ASSIGNMENT);
			//Move source WI's from source payload to target payload
			moveSourceWorkInstructions(targetPayload, targetWorkAssignment, sourceWorkAssignment, sourcePayload);
			markAsCarried(inSourceWorkInstruction, inTargetChe);
			// The source assignment may be left with no work after the move. It is undone only
			// after the swap and carry, so the target already holds everything it needs.
			if (shouldUndoWorkAssignment(sourceWorkAssignment.getChe(), sourceWorkAssignment, targetWorkAssignment)) {
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Undoing Work Assignment %s", sourceWorkAssignment.toLogString()));
				}
				undoWorkAssignment(sourceWorkAssignment, false);
			}
			// Both the source and target CHE screens are queued for refresh, because the move
			// changed what each one shows.
			CheNaturalKey cheNaturalKey = sourcePayload.getChe().getNaturalKey();
			inSourceCheKeyRefreshScreen.add(cheNaturalKey);
			inSourceCheKeyRefreshScreen.add(targetWorkAssignment.getChe().getNaturalKey());
		} else {
			if (targetWorkAssignment != null) {
				if (targetPayload.carriedKeysView().isEmpty()) {
					//First carry onto this payload: start a new work assignment, keeping a vessel load twin companion if there is one
					WorkInstruction twinCompanionWI = getValidVesselLoadTwinContainer(inSourceWorkInstruction);
					// Without a vessel load twin companion the old target assignment is undone.
					// With one it is kept, and its planned WIs are moved onto the new assignment
					// below.
					if (twinCompanionWI == null) {
						undoWorkAssignment(targetWorkAssignment, true);
					}
					//Limit the new assignment to the ASC drop WI if a truck is required for it
					String inModule = AscUtil.getWorkInstructionModule(inSourceWorkInstruction, _context);
					IUnit unit = inSourceWorkInstruction.getUnit();
					WorkInstruction ascDropWI = unit != null ? getWIForAscDrop(inModule, unit) : null;
					boolean truckRequiredForJob = ascDropWI != null && isTruckRequiredForJob(ascDropWI);
					// When a truck is required for the ASC drop, the new assignment covers only
					// that WI's key. Otherwise it covers every WI already placed on the payload.
					WorkAssignment newWorkAssignment = createNewWorkAssignment(targetPayload.getChe(), true, truckRequiredForJob
							? ImmutableSet.of(ascDropWI.getKeyHolder())
							: targetPayload.placedKeysView());
					if (twinCompanionWI != null) {
						// The iterator's remove is used so the planned list can shrink while it is
						// being walked. Each entry is then undispatched before the twin companion
						// is dispatched.
						Iterator<WorkInstruction> it = targetPayload.getPlanned().iterator();
						while (it.hasNext()) {
							WorkInstruction targetWorkInstruction = it.next();
							it.remove();
							undispatchWorkInstruction(newWorkAssignment, targetWorkInstruction);
						}
						dispatchToITVWorkAssignment(newWorkAssignment, twinCompanionWI);
					}
				} else {
					//This code path is for Tandem Twin lifts.
					Che dispatchedChe = targetWorkAssignment.getChe();
					// Check to see if the Che is in a location where it is allowed to perform a tandem twin lift.
					validateTTEligible(inSourceWorkInstruction, dispatchedChe);
					// Every planned WI is cleared off the assignment so that only the newly
					// carried WI of the tandem twin stays dispatched.
					Iterator<WorkInstruction> it = targetPayload.getPlanned().iterator();
					while (it.hasNext()) {
						WorkInstruction targetWorkInstruction = it.next();
						it.remove();
						undispatchWorkInstruction(targetWorkAssignment, targetWorkInstruction);
					}
					dispatchToITVWorkAssignment(targetWorkAssignment, inSourceWorkInstruction);
				}
			} else {
				WorkAssignment newWorkAssignment = createNewWorkAssignment(targetPayload.getChe(), true, targetPayload.placedKeysView());
				swapOperations.resetWorkAssignmentDetails(null, newWorkAssignment, SwapOperations.SWAP_TO_NEW_WA, SwapOperations.NO_PLANNED_WORK_ASSIGNMENT);
			}
			markAsCarried(inSourceWorkInstruction, inTargetChe);
		}
	}

	public void processPlacedOnOTR(@NotNull List<WorkInstruction> inPlacedWorkInstructions, @NotNull String inTruckLicense, @NotNull List<UnitAndPosition> inUnitAndPositions) throws Ecn4Exception {
		// An empty list is logged and ignored. The unit positions are not used on the OTR path.
		if (inPlacedWorkInstructions.isEmpty()) {
			LOGGER.error(String.format("Placed null work instructions on %s", inTruckLicense));
			return;
		}
		for (WorkInstruction sourceWorkInstruction : inPlacedWorkInstructions) {
			processPlacedOnOTR(sourceWorkInstruction, inTruckLicense);
		}
	}

	private void processPlacedOnOTR(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull String inTargetChe) {
		markAsOTVCarried(inSourceWorkInstruction, inTargetChe);
	}

	@Nullable
	private Container getChassisFromWorkAssignment(@NotNull WorkAssignment inSourceWorkAssignment) {
		Che sourceITV = inSourceWorkAssignment.getChe();
		//Only tractor-trailers have an attached chassis
		if (sourceITV != null && CheKind.isTT(sourceITV.getCheKind())) {
			CheECState cheECState = sourceITV.getECState();
			String chassisID = cheECState.getAttachedChassisId();
			if (chassisID != null && !chassisID.isEmpty()) {
				return _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
			} else {
				return null;
			}
		}
		return null;
	}
	
	@Nullable
	private Container getChassisFromUnitAndPositions(@NotNull List<UnitAndPosition> inUnitAndPositions, @NotNull Che inTargetChe) {
		if (inUnitAndPositions.isEmpty()) {
			return null;
		}
		UnitAndPosition firstUnitAndPosition = inUnitAndPositions.get(0);
		String chassisID = _cheHandler.getChassisId(firstUnitAndPosition, inTargetChe);
		if (chassisID != null && !chassisID.isEmpty()) {
			return _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisID));
		} else {
			return null;
		}
	}

	protected void updateITVLocation(@NotNull Che inITV, @NotNull WorkInstruction inSourceWorkInstruction, @Nullable String inSlot, @NotNull XmlRdtPositionFormatType inPosition) {
		WorkExecution sourceWorkExecution = inSourceWorkInstruction.getWorkExecution();
		WorkAssignment sourceWorkAssignment = sourceWorkExecution.getItvWorkAssignment();
		if (sourceWorkAssignment == null) {
			LOGGER.error(String.format("Cannot Set ITV location - Place onto %s , %s has no ITV work assignment", inITV.toErrorString(), sourceWorkExecution.toErrorString()));
			return;
		}
		boolean isComplete = sourceWorkExecution.isComplete();
		boolean checkFromPosition = XmlRdtPositionFormatType.FROM_POSITION.equals(inPosition);
		String slot;
		Character locType;
		// The XOR picks the move's source when exactly one holds: a from-position on an incomplete
		// move, or a to-position on a complete move. Both true or both false falls through to the
		// requested position.
		if (checkFromPosition ^ isComplete) {
			//From position on an incomplete move, or to position on a complete one: use the source of the move
			slot = inSourceWorkInstruction.getFromLocSlot(_context);
			locType = inSourceWorkInstruction.getFromLocType();
		} else {
			//Otherwise take the slot and loc type for the requested position from the WI
			QuadrupleValue<String, Character, String, EquipBasicLengthEnum> positionRet = _workInstructionHandler.getSlotAndLocType(inSourceWorkInstruction, inPosition);
			slot = positionRet.getFirst();
			locType = positionRet.getSecond();
		}
		// Truck and CHE slots are swapped for the quay position on a discharge, or for the
		// container's slot otherwise. A missing container gives an empty string.
		String tweakedSlot = tweakSlotIfOnChe(slot, locType, inSourceWorkInstruction);

		String ppos = WorkInstructionHandler.getPPOsWithoutCraneLane(inSourceWorkInstruction, tweakedSlot, locType, null, _context);

		if (ppos == null) {
            LOGGER.error(String.format("Cannot Set ITV location - Place onto %s , has null ppos", inITV.toErrorString()));
            return;
        }
		// A slot passed in as an ASC transfer zone position takes priority over the computed ppos.
		String tzPosition = TruckOperations.isASCTransferZonePosition(inSlot, _context) ? inSlot : ppos;
		if (tzPosition == null) {
			LOGGER.error(String.format("Unable to apply location update for %s because the supplied slot was null", inITV.toErrorString()));
			return;
		}
		// A yard location is not applied when it lands on a protected position.
		if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType) && AscUtil.isProtectedPosition(tzPosition, _context)) {
			LOGGER.error(String.format("Cannot update ITV %s location to protected location %s", inITV.toErrorString(), tzPosition));
			return;
		}
		applyLocationUpdate(inITV, sourceWorkAssignment, tzPosition);
	}

	private String tweakSlotIfOnChe(@NotNull String inSlot, @NotNull Character inLocType, @NotNull WorkInstruction inSourceWorkInstruction) {
		if (!AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocType) && !AbstractXpsYardBin.LOC_TYPE_CHE.equals(inLocType)) {
			return inSlot;
		}
		if (WorkInstructionMoveKind.DSCH.equals(inSourceWorkInstruction.getMoveKindEnum())) {
			//Use the fully qualified quay position if the slot is on an ITV
			return _workInstructionHandler.getQuayPosName(inSourceWorkInstruction, _context);
		} else {
			Container container = inSourceWorkInstruction.getContainer();
			//Use the container location if this is an ITV or Truck slot
			return container != null ? container.getLocSlot() : "";
		}
	}

	protected void applyLocationUpdate(@NotNull Che inITV, @NotNull WorkAssignment inSourceWorkAssignment, @NotNull String inTZPosition) {
		CheHandler cheHandler = CheHandler.getCheHandler(inITV, _context);
		// Job step state is deliberately not changed here. Only the location is updated.
		cheHandler.applyLocationUpdateDontSetJBSS(inITV, inSourceWorkAssignment, inTZPosition);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s last position set to be %s", inITV.toLogString(), inTZPosition));
		}
	}

    /**
     * Swaps planned WorkInstructions between the source and target WorkAssignments, then undispatches
     * jobs from the target while its payload is over capacity.
     * @param inTargetPayload payload of inTargetWorkAssignment
     * @param inTargetWorkAssignment the target work assignment
     * @param inSourceWorkAssignment the source work assignment
     * @param inSourcePayload payload of inSourceWorkAssignment
     * @throws com.talbero.ecn4.Ecn4Exception thrown from rollbackExistingAndDispatchToNewWorkAssignment(WorkAssignment, WorkAssignment, WorkInstruction)
     */
    private void moveSourceWorkInstructions(@NotNull CheTrailerPayload inTargetPayload,
                                            @NotNull WorkAssignment inTargetWorkAssignment, @NotNull WorkAssignment inSourceWorkAssignment,
                                            @NotNull CheTrailerPayload inSourcePayload) throws Ecn4Exception {
        //Move from source to target
        Iterator<WorkInstruction> it = inSourcePayload.getPlanned().iterator();
        // Each planned job the target accepts is taken out of the source payload through the
        // iterator, which avoids a concurrent modification, and is then re-dispatched to the
        // target assignment. Jobs the target refuses stay on the source.
        while (it.hasNext()) {
            WorkInstruction sourceWorkInstruction = it.next();
            boolean offeredSuccessfully = inTargetPayload.offer(sourceWorkInstruction);
            if (offeredSuccessfully) {
                it.remove();
                rollbackExistingAndDispatchToNewWorkAssignment(inSourceWorkAssignment, inTargetWorkAssignment, sourceWorkInstruction);
            }
        }
        //Move from target to source
        it = inTargetPayload.getPlanned().iterator();
        while (it.hasNext()) {
            WorkInstruction targetWorkInstruction = it.next();
            boolean offeredSuccessfully = inSourcePayload.offer(targetWorkInstruction);
            if (offeredSuccessfully) {
                it.remove();
                // A non-empty completion data list on the source is treated here as the source
                // already having a carry underway.
                final boolean isCarryUnderwayExistInSourceWorkAssignment = !inSourceWorkAssignment.getCompletionData().isEmpty();
                final boolean isDischWorkInstructionBeforeCarryUnderway = WorkInstructionMoveKind.DSCH.equals(targetWorkInstruction.getMoveKindEnum()) &&
                        targetWorkInstruction.getWorkExecution().getMoveStageEnum() != null &&
                        targetWorkInstruction.getWorkExecution().getMoveStageEnum().isBefore(WorkExecutionMoveStage.CARRY_UNDERWAY);
                // A discharge job still before CARRY_UNDERWAY that would return to a source with
                // completion data is undispatched rather than rolled back. In every other case it
                // goes back to the source through rollback and dispatch.
                if (isCarryUnderwayExistInSourceWorkAssignment && isDischWorkInstructionBeforeCarryUnderway) {
                    //The source already has completion data and this discharge job has not reached the carry stage:
                    //undispatch it instead of rolling it back to the source.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Skip rollback %s to %s on discharge ", targetWorkInstruction.toLogString(), inSourceWorkAssignment.toLogString()));
                    }
                    undispatchWorkInstruction(inSourceWorkAssignment, targetWorkInstruction);
                } else {
                    rollbackExistingAndDispatchToNewWorkAssignment(inTargetWorkAssignment, inSourceWorkAssignment, targetWorkInstruction);
                }
            }
        }
        //Too many jobs
        while (inTargetPayload.isOverCapacity()) {
            Iterator<WorkInstruction> it2 = inTargetPayload.getPlanned().iterator();
            if (!it2.hasNext()) {
                LOGGER.error(String.format("Prevent infinite loop with overCapacity CHE for %s", inTargetPayload.toString()));
                break;
            }
            // The first planned job is removed each pass, so jobs are undispatched in the
            // payload's own iteration order until capacity is met.
            WorkInstruction targetWorkInstruction = it2.next();
            it2.remove();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Removing %s from %s because the che has too many jobs", targetWorkInstruction.toLogString(), inTargetWorkAssignment.toLogString()));
            }
            undispatchWorkInstruction(inTargetWorkAssignment, targetWorkInstruction);
        }
    }

    /**
     * Marks the WorkInstruction as being carried by the target CHE.
     *
     * @param inSourceWorkInstruction to be transfered
     * @param inTargetChe             receiving che
     */
    public void markAsCarried(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull Che inTargetChe) {
        WorkExecution workExecution = inSourceWorkInstruction.getWorkExecution();
        // The carry history entry is stamped with the current time.
        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, inTargetChe, new Date(), true);
        // The stage is set to CARRY_UNDERWAY before the mapper update, so both the history entry
        // and the stage are saved together.
        workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
        _context.getWorkExecutionMapper().update(workExecution);
    }

    /**
     * The stage moves straight to PUT_COMPLETE and is not saved through the mapper here. The truck
     * license is not used.
     */
    public void markAsOTVCarried(@NotNull WorkInstruction inSourceWorkInstruction, @NotNull String inTruckLicense) {
        WorkExecution workExecution = inSourceWorkInstruction.getWorkExecution();
        workExecution.setMoveStageEnum(WorkExecutionMoveStage.PUT_COMPLETE, true);
    }

    /**
     * Pushes the truck state changes that result from a discharge:
     *      trucks that units were placed on get an ITV lift for those units,
     *      previously dispatched trucks get a CHE refresh,
     *      trucks that units were lifted from get an ITV set for those units.
     */
    public void handleExtraTruckStateChanges(@NotNull DischargeInfo inDischargeInfo, @NotNull List<String> inTkposes) {
        // The three passes run in a fixed order: lift from the trucks that received units, then
        // refresh the previously dispatched trucks, then set on the trucks units were lifted from.
        // A truck with no units for its key gets no lift or set.
        Set<CheNaturalKey> placedOnItvs = inDischargeInfo.getPlacedOnItvNaturalKeys();
        for (CheNaturalKey cheNaturalKey : placedOnItvs) {
            List<IUnit> units = inDischargeInfo.getUnitsForChe(cheNaturalKey);
            if (!units.isEmpty()) {
                pushITVLift(cheNaturalKey, units, inTkposes);
            }
        }

        Set<CheNaturalKey> oldITVNaturalKeys = inDischargeInfo.getOldDispatchedItvNaturalKeys();
        for (CheNaturalKey cheNaturalKey : oldITVNaturalKeys) {
            pushCheRefresh(cheNaturalKey);
        }

        Set<CheNaturalKey> liftedFromItvs = inDischargeInfo.getLiftedFromItvNaturalKeys();
        for (CheNaturalKey cheNaturalKey : liftedFromItvs) {
            List<IUnit> units = inDischargeInfo.getUnitsForChe(cheNaturalKey);
            if (!units.isEmpty()) {
                pushITVSet(cheNaturalKey, units, inTkposes);
            }
        }
    }

    private void removePromotedWorkInstructions(@Nullable Che inChe, @NotNull List<WorkInstruction> inWorkInstructions) {
        // Passing no CHE means there are no promotions to clear, so nothing happens.
        if (inChe == null) {
            return;
        }
        IExtensionManager<IWorkInstructionPromoter> workInstructionPromoterManager = _context.getExtensionManagerRegistry().getWorkInstructionPromoterManager();
        IWorkInstructionPromoter jobPromoter = workInstructionPromoterManager.getDefault(_context);

        //clear CHE promotions
        jobPromoter.clearPromotedWorkInstructions(inChe, inWorkInstructions.toArray(new WorkInstruction[inWorkInstructions.size()]));
    }

    /**
     * Determines whether or not this job will need to be dispatched to an ITV.
     * No ITV is required when:
     * * the job is already dispatched to an ITV
     * * the move stage or move kind is invalid for ITV dispatch
     * * the move is to or from an outer bin
     * * men are working in the from-position
     * * from and to are in the same yard section
     * * from and to are covered by a single RMG
     *
     * @param inWorkInstruction The proposed assignment
     * @return true if it is required for assignment to any ITV, false otherwise
     */
    public boolean isTruckRequiredForJob(@NotNull WorkInstruction inWorkInstruction) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Processing %s...", inWorkInstruction.toLogString()));
        }
        WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
        // A missing move stage or move kind is rejected with IllegalArgumentException rather than
        // returning false, so callers must pass a fully formed instruction.
        if (workExecutionMoveStage == null) {
            throw new IllegalArgumentException("Work Execution has invalid move stage:" + workExecution.toErrorString());
        }
        WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
        if (moveKind == null) {
            throw new IllegalArgumentException("Work Execution has invalid move kind:" + workExecution.toErrorString());
        }

        //Quick and easy rejects
        if (_workInstructionHandler.isAlreadyDispatchedToITV(inWorkInstruction)) {
            return false;
        }
        if (isMoveStageInvalidForITVDispatch(inWorkInstruction, workExecutionMoveStage)) {
            return false;
        }
        if (isMoveKindInvalidForITVDispatch(moveKind, inWorkInstruction)) {
            return false;
        }

        //More precise (long running) rejects
        IUnit unit = inWorkInstruction.getUnit();
        if (unit == null) {
            throw new IllegalArgumentException("Work instruction has null unit" + inWorkInstruction.toErrorString());
        }
        PositionableHandler positionableHandler = new PositionableHandler(_context);
        IXpsYardBin fromPositionBin = positionableHandler.getUnitBin(unit);
        IXpsYardBin toPositionBin = positionableHandler.getBin(inWorkInstruction);

        if (isMoveToOrFromOuterBin(inWorkInstruction, fromPositionBin, toPositionBin, _context)) {
            return false;
        }
        // Only a yard stack can report men working. Other bin kinds skip this check.
        if (fromPositionBin instanceof XpsYardStack) {
            XpsYardStack xpsYardStack = (XpsYardStack) fromPositionBin;
            StackStatusHandler stackStatusHandler = new StackStatusHandler(_context);
            if (stackStatusHandler.areMenWorking(xpsYardStack)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...rejecting %s: men are working in from position", inWorkInstruction.toLogString()));
                }
                return false;
            }
        }
        // The same-section reject needs both ends to be yard stacks. Mixed or null bins go on to
        // the RMG check.
        if ((fromPositionBin instanceof XpsYardStack) && (toPositionBin instanceof XpsYardStack)) {
            XpsYardStack toYardStack = (XpsYardStack) toPositionBin;
            XpsYardStack fromYardStack = (XpsYardStack) fromPositionBin;
            IXpsYardSection toYardSection = toYardStack.getSection();
            IXpsYardSection fromYardSection = fromYardStack.getSection();
            if (toYardSection.equals(fromYardSection)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...rejecting %s: is in the same yard section", inWorkInstruction.toLogString()));
                }
                return false;
            }
        }

        //CHE jobs in Hybrid RMGs
        if (fromPositionBin != null && toPositionBin != null &&
                isFromAndToCoveredBySingleRMG(moveKind, inWorkInstruction, _context, fromPositionBin, toPositionBin)) {
            return false;
        }
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("...Truck is required for %s", inWorkInstruction.toLogString()));
        }
        return true;
    }

    private void registerDispatchECEvent(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction) {
        CheKind cheKind = inChe.getCheKindEnum();
        // A CHE with no kind gets no event. Only ASC machines produce an ASC_DISPATCH event, which
        // carries this instruction's single unit and the CHE's login name.
        if (cheKind == null) {
            return;
        }
        if (cheKind.equals(CheKind.ASC)) {
            AscEcEventGenerator ecEvent = new AscEcEventGenerator();
            List<IUnit> units = new ArrayList<IUnit>();
            units.add(inWorkInstruction.getUnit());
            CheECState ecState = inChe.getCheECState();
            String cheUser = ecState.getLoginName();
            ecEvent.createEcEvent("ASC_DISPATCH", inChe, units, cheUser, _context);
        }
    }

    /**
     * Make sure that all pre-requisites for setting the position are met. At least that the position is valid and that that position is
     * not protected.
     *
     * @param inCompletionData the completion data list
     * @param inUnitAndPositions a list of unit and position combos which, contains the unit's original position
     * @param inPositionRefiner optional position refiner
     * @param inWorkChe the che that performed the job
     */
    private void validateCompletionData(@NotNull List<WorkAssignment.CompletionData> inCompletionData, @NotNull List<UnitAndPosition> inUnitAndPositions, @Nullable IPositionRefiner inPositionRefiner, @Nullable Che inWorkChe) throws Ecn4Exception {
        // Collects the TKPS values already used by earlier elements of this completion batch. A
        // repeat across elements is rejected in validateForTruck.
        List<String> existingTKPS = new ArrayList<String>(); // used to check for duplicate TKPS numbers

        for (WorkAssignment.CompletionData completionDataElement : inCompletionData) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Validating " + completionDataElement + "...");
            }
            String equipmentId = completionDataElement.getContainerEQID();

            // Elements without an equipment ID, or whose container cannot be found, are skipped
            // with a warning and do not fail the whole batch.
            if (equipmentId == null) {
                LOGGER.warn(String.format("%s has no equipmentID set", completionDataElement));
                continue;
            }

            Container container = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(equipmentId));

            if (container == null) {
                LOGGER.warn(String.format("Cannot find container for equipmentID >%s<", equipmentId));
                continue;
            }

            UnitAndPosition unitAndPosition = UnitAndPosition.findForUnit(container, inUnitAndPositions);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("position from unitAndPosition %s", unitAndPosition));
            }

            Character locType = completionDataElement.getLocationType();
            final String locationSlot = completionDataElement.getLocationSlot();

            final Che itv = unitAndPosition == null ? null : unitAndPosition.getItv();
            if (itv != null && LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("completing the container %s on to itv %s", container.getEquipmentId(), itv.toLogString()));
            }

            // prefer the position from the unit and position, fall back to the completion data's location slot
            String position = unitAndPosition == null || StringUtils.isBlank(unitAndPosition.getPosition()) ? locationSlot : unitAndPosition.getPosition();

            // only ASC may complete a job into a protected yard position
            if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType) && StringUtils.isNotBlank(position)) {
                if (isValidYardSlotPosition(position)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("%s is a valid yard slot", position));
                    }
                    // With no work CHE the protected-position check is skipped. The error reports
                    // locationSlot even when the position came from the unit match.
                    if (inWorkChe != null && !CheKind.ASC.equals(inWorkChe.getCheKindEnum()) && AscUtil.isProtectedPosition(position, _context)) {
                        LOGGER.error(String.format("che kind %s completing the job in protected position %s", inWorkChe.getCheKindEnum(), position));
                        throw new XmlRdtStateTransitionException(XmlRdtError.create(XmlRdtErrorCode.CONTAINER_MOVEMENT_NOT_ALLOWED_PROTECTED_BIN, null, locationSlot), true);
                    }
                }
            }

            List<WorkInstruction> workInstructions = container.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);

            WorkInstruction firstWorkInstruction;
            // With no active instruction the element is still validated, using only the completion
            // data. The vessel move-kind rule then does not apply.
            if (workInstructions.isEmpty()) {
                LOGGER.warn(String.format("Cannot find work instruction for %s and will fall back to %s", container.toLogString(), completionDataElement));
                firstWorkInstruction = null;
            } else {
                firstWorkInstruction = workInstructions.get(0);
            }

            final String inSlot = unitAndPosition != null ? unitAndPosition.getPosition() : null;
            TripleValue<Character, String, String> positionAttributes = getPositionAttributes(completionDataElement, workInstructions, inSlot, inPositionRefiner);
            Character locationType = positionAttributes.getFirst();
            // Completing onto a vessel requires that the first active instruction be a LOAD or
            // SHOB move.
            if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locationType) && (firstWorkInstruction != null)) {
                WorkInstructionMoveKind moveKind = firstWorkInstruction.getMoveKindEnum();
                if (!WorkInstructionMoveKind.LOAD.equals(moveKind) && !WorkInstructionMoveKind.SHOB.equals(moveKind)) {
                    throw new Ecn4Exception("Completion to Vessel is only allowed for VESSEL_LOAD or SHOB moves");
                }
            }

            // validateForTruck returns true only when a truck completion has no ITV. The
            // "validated" debug line is logged in every other case.
            if (!validateForTruck(existingTKPS, equipmentId, unitAndPosition, locationType)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("...validated " + completionDataElement);
                }
            }
        }
    }

    /**
     * Checks the twin companions of the given WIs. If no error state is set on the ITV and a companion is being
     * carried by another ITV, a twin split error is set and thrown; otherwise an existing twin split error state is cleared.
     * @param inCurrentWorkInstructions the work instructions to check
     * @param inPlacedOnITV the ITV the work instructions were placed on
     * @throws com.talbero.ecn4.Ecn4Exception
     */
    private void processPartnerWI(List<WorkInstruction> inCurrentWorkInstructions, Che inPlacedOnITV) throws Ecn4Exception {
        for (WorkInstruction sourceWorkInstruction : inCurrentWorkInstructions) {

            // The error state is re-read on each pass because a TWIN_SPLIT set on an earlier pass
            // throws at once. The loop therefore only reaches the clear branch when an error state
            // already existed on entry.
            if (XmlRdtHelper.getErrorState(inPlacedOnITV.getNaturalKey(), _context) == null) {
                WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForYardChe(sourceWorkInstruction);
                if (relatedWorkInstruction != null && relatedWorkInstruction.isCarryUnderway()) {
                    WorkAssignment relatedWorkInstructionWorkAssignment = relatedWorkInstruction.getWorkExecution().getItvWorkAssignment();
                    // A twin split is a companion that is being carried on a different ITV's
                    // assignment. A companion on this same ITV is fine.
                    if (relatedWorkInstructionWorkAssignment != null && !relatedWorkInstructionWorkAssignment.getChe().equalsByKey(inPlacedOnITV)) {
                        XmlRdtError xmlError = XmlRdtError.create(XmlRdtErrorCode.TWIN_SPLIT, null, relatedWorkInstruction.getContainer().toLogString(), relatedWorkInstruction.getWorkExecution().getCarryCheName());
                        XmlRdtHelper.setErrorState(inPlacedOnITV.getNaturalKey(), xmlError, _context);
                        throw new XmlRdtStateTransitionException(xmlError, true);
                    }
                }
            } else {
                XmlRdtError errorState = XmlRdtHelper.getErrorState(inPlacedOnITV.getNaturalKey(), _context);
                // Only a TWIN_SPLIT error is cleared. Any other error state on the ITV is left in
                // place.
                if (errorState != null && errorState.getId() == XmlRdtErrorCode.TWIN_SPLIT.getId()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Clearing error state %s for twin split partner wis", inPlacedOnITV.getNaturalKey()));
                    }
                    XmlRdtHelper.clearErrorState(inPlacedOnITV.getNaturalKey(), _context);
                }
            }
        }
    }

    private boolean validateForTruck(@NotNull List<String> inExistingTKPS, @NotNull String inEquipmentId, @Nullable UnitAndPosition inUnitAndPosition, @Nullable Character inLocationType)
            throws Ecn4Exception {
        // Only truck completions are checked. Every other location type passes and returns false.
        if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocationType)) {
            Che che = inUnitAndPosition != null ? inUnitAndPosition.getItv() : null;

            // A truck completion with no ITV matched is logged and reported as true instead of
            // throwing.
            if (che == null) {
                LOGGER.warn(String.format("Cannot find CHE for equipmentID >%s<", inEquipmentId));
                return true;
            }

            ItvContainerAvailability utrContainerAvailability = _cheHandler.isLooselyAbleToReceiveContainer(che);
            switch (utrContainerAvailability) {
                case NOT_A_TRUCK:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< because it is not a truck", inEquipmentId, che.getShortName()));
                case NOT_RIGHT_STATE:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< because it is not in the right state", inEquipmentId, che.getShortName()));
                case LADEN_OR_LOGGEDOUT:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< because it is already laden or is logged out", inEquipmentId, che.getShortName()));
                case UNKNOWN:
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< for an un-known reason.", inEquipmentId, che.getShortName()));
                // The availability values not listed here are accepted, and the TKPS check comes
                // next.
                default:
                    // pass through
            }
            // inUnitAndPosition cannot be null here, because the che null check above returns
            // first in that case.
            String tkps = inUnitAndPosition.getTkps();
            if (StringUtils.isNotBlank(tkps)) {
                // A TKPS value can be used by only one container per batch. The first use is
                // recorded, and a later duplicate throws.
                if (inExistingTKPS.contains(tkps)) {
                    throw new Ecn4Exception(String.format("Cannot place >%s< on >%s< tkps %s already used", inEquipmentId, che.getShortName(), tkps));
                }
                inExistingTKPS.add(tkps);
            }
        }
        return false;
    }

    private List<IUnit> processCompletionData(@NotNull List<WorkAssignment.CompletionData> inCompletionData, @NotNull WorkAssignment inWorkAssignment,
                                              @NotNull List<WorkInstruction> inCurrentWorkInstructions, @NotNull List<UnitAndPosition> inUnitAndPositions, @Nullable IPositionRefiner inPositionRefiner)
            throws Ecn4Exception {
        List<IUnit> units = new ArrayList<IUnit>();
        for (WorkAssignment.CompletionData completionDataElement : inCompletionData) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Processing %s...", completionDataElement));
            }
            String equipmentId = completionDataElement.getContainerEQID();

            if (equipmentId == null) {
                LOGGER.error("Completion data has no equipment ID " + completionDataElement);
                continue;
            }

            final IUnit unit = getUnitFromEquipmentID(equipmentId);
            if (unit == null) {
                LOGGER.error("Completion Data equipment ID does not point at a valid unit " + equipmentId);
                continue;
            }
            // The matching instruction is the first current instruction whose unit equals this
            // unit by key. If none matches, it is null and still passed on.
            WorkInstruction workInstruction = Iterables.tryFind(inCurrentWorkInstructions, new Predicate<WorkInstruction>() {
                @Override
                public boolean apply(@NotNull WorkInstruction inCandidate) {
                    return unit.equalsByKey(inCandidate.getUnit());
                }
            }).orNull();
            // Outside standalone mode, completion data for an already COMPLETE instruction is
            // ignored so it is not applied twice. In standalone mode it is processed again.
            if (!_standalone && workInstruction != null && WorkExecutionMoveStage.COMPLETE.equals(workInstruction.getWorkExecution().getMoveStageEnum())) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not processing completion data for %s because it is already complete", workInstruction.toErrorString()));
                }
                continue;
            }
            // The units returned for every processed element are added to the result in input
            // order.
            units.addAll(processSingleCompletionData(inWorkAssignment, inUnitAndPositions, inPositionRefiner, completionDataElement, unit, workInstruction));
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("...processed %s", completionDataElement));
            }
        }
        return units;
    }

	private List<IUnit> processSingleCompletionData(
			@NotNull final WorkAssignment inWorkAssignment,
			@NotNull final List<UnitAndPosition> inUnitAndPositions, @Nullable IPositionRefiner inPositionRefiner,
			@NotNull final WorkAssignment.CompletionData inCompletionDataElement, @NotNull final IUnit inUnit,
			@NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
		boolean vsLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD));
		Che completingChe = inWorkAssignment.getChe();
		boolean rlLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_LOAD));
		UnitAndPosition unitAndPosition = UnitAndPosition.findForUnit(inUnit, inUnitAndPositions);
		String slot = unitAndPosition == null ? null : unitAndPosition.getPosition();
		WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
		Point3D cartesianPoint = unitAndPosition == null ? null : unitAndPosition.getCartesianPosition();
		LocOrientation locOrientation = unitAndPosition == null ? null : unitAndPosition.getLocOrientation();
		boolean isCheOnJobListMode = Ecn4Util.isCheInJobListMode(completingChe, _context);
		Set<WorkInstruction> workInstructionOnJoblist = workInstructionHandler.getWorkInstructionsForSpecificUnitInJobList(inUnit, inWorkAssignment);

		// Standalone mode reads all work instructions of the unit, otherwise only the active ones;
		// both are ordered by move stage and move number, which the index 0 and 1 lookups below
		// rely on.
		List<WorkInstruction> workInstructions = _standalone ? inUnit.getWorkInstructionsByMoveStageAndMoveNumber(_context) : inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);

		// In job list mode with exactly one selected job for this unit, that job replaces the
		// unit's full work instruction list, so all follow-on checks below see a one-element list.
		if (isCheOnJobListMode && !_standalone && workInstructionOnJoblist.size() == 1) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Processing single completion with the currently selected job from joblist filter");
			}
			Iterator<WorkInstruction> iterator = workInstructionOnJoblist.iterator();
			workInstructions = Lists.newArrayList(iterator.next());
		}
		TripleValue<Character, String, String> positionAttributes = getPositionAttributes(inCompletionDataElement, workInstructions, slot, inPositionRefiner);
		Character locationType = positionAttributes.getFirst();
		String locationID = positionAttributes.getSecond();
		boolean directVesselLoad = AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locationType) && vsLoad;
		// A direct vessel load (vessel location with VS_LOAD on) keeps the planned slot of the
		// work instruction instead of the reported position.
		String locationSlot = directVesselLoad ? inWorkInstruction.getLocSlot() : positionAttributes.getThird();

		Che itv = unitAndPosition == null ? null : unitAndPosition.getItv();
		boolean isPlacedOnITV = unitAndPosition != null && unitAndPosition.isOnePositionTruck();
		boolean isDeliveryMoveKind = !workInstructions.isEmpty() && WorkInstructionMoveKind.DLVR.equals(workInstructions.get(0).getMoveKindEnum());
		String placeOnOTRFromWorkInstruction = !workInstructions.isEmpty() ? (getTruckLicenseFromDlvrWorkInstruction(workInstructions.get(0), unitAndPosition)) : null;
		// A truck license reported with the position wins over one derived from a delivery work
		// instruction.
		String placedOnOTR = (unitAndPosition != null && StringUtils.isNotBlank(unitAndPosition.getTrkl())) ? unitAndPosition.getTrkl() : placeOnOTRFromWorkInstruction;
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("in processSingleCompletionData place on OTR with truck license no %s check moveKind isDeliver %s", placedOnOTR, isDeliveryMoveKind));
		}

		//Carry complete has already been reported.
		boolean isRailLoadCarryPhaseComplete = AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locationType) && !rlLoad && !isPlacedOnITV;
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new IllegalStateException("Unable to process single completion without a yard model");
		}

		//Determine if drop was made to a chassis like position, or a carry phase drop
		// If the bin cannot be found from direct slot to bin query (and the CHE is not an ASC)
		// look the bin up from the slot.
		IXpsYardBin yardBinDropped = theYard.getBin(locationSlot);
		// Non-ASC CHEs whose slot is not itself a bin name fall back to a slot-to-bin lookup; for
		// an ASC a null bin stays null, so the transfer zone kind becomes NOT_A_TRANSFERZONE.
		IXpsYardBin binDropped = (!CheKind.ASC.equals(inWorkAssignment.getChe().getCheKindEnum())) && (yardBinDropped == null) ? theYard.getBinFromSlot(locationSlot) : yardBinDropped;
		boolean dropInRamp = getIsDropInRamp(binDropped,inUnit);
		boolean followOnRailLoad = getHasFollowOnRailLoadAndSlotIsRail(workInstructions, locationSlot);
		TransferZoneKind transferZoneKind = binDropped != null ? theYard.getTransferZoneKind(binDropped) : TransferZoneKind.NOT_A_TRANSFERZONE;
		boolean isVesselLoadCarryPhaseComplete =  isVesselLoadCarryPhaseComplete(locationType, vsLoad, transferZoneKind,isPlacedOnITV, inWorkInstruction);
		boolean parkInRailTransferZone = TransferZoneKind.RAIL.equals(transferZoneKind);
		boolean isRailLoadCarryCompleteInRampOrWheeledSlot =  getIsRailLoadCarryComplete(inWorkInstruction, dropInRamp, parkInRailTransferZone);

		boolean parkLadenChassisInAscTransferZone = TransferZoneKind.IS_ASC_TRANSFER_ZONE.contains(transferZoneKind) && !CheKind.isStrad(completingChe.getCheKind());
		boolean isInOtherTransferZone = TransferZoneKind.OTHER.equals(transferZoneKind);

		// if a container exists on a truck (chassis) in a collector then check if work instruction is yard and it is only move number in plan
		// if this is truck pre positioning of bare chassis then need to complete carry move if the movement is to a rail Transfer Zone (rail collector)
		//Need to make sure the container is being pre-positioned onto a bare chassis
		boolean truckPrePositioningBareChassis = isTruckPrepositioningBareChassisInRailTZ(inWorkInstruction, transferZoneKind);

		//OTHER is part of the shouldUpdate, but it is also part of the logic to know which move stage and type of container update to make.
		//If it is detected as OTHER, just update the position, don't complete the move.
		boolean shouldUpdateContainerPosition = isRailLoadCarryCompleteInRampOrWheeledSlot ||
				isInOtherTransferZone || followOnRailLoad || truckPrePositioningBareChassis;

		// The move stage stays unchanged for OTHER transfer zones and for drops to a rail transfer
		// point with a follow-on rail load.
		boolean shouldUpdateMoveStage = !isInOtherTransferZone && !getHasFollowOnRailLoadAndDropBinIsRailTp(inUnit, binDropped);

		if (LOGGER.isDebugEnabled())
			LOGGER.debug(String.format("shouldUpdateMoveStage(%s) = !isInOtherTransferZone(%s) && !getHasFollowOnRailLoadAndDropBinIsRailTp(%s).",
					shouldUpdateMoveStage, isInOtherTransferZone, (getHasFollowOnRailLoadAndDropBinIsRailTp(inUnit, binDropped))));

		// Non-crane CHEs complete the carry phase here; WSVGC and ASC skip this branch and fall
		// through to the other cases even when a carry flag is set.
		if ((isRailLoadCarryPhaseComplete || shouldUpdateContainerPosition || isVesselLoadCarryPhaseComplete || truckPrePositioningBareChassis) && !CRANE_CHES.contains(completingChe.getCheKindEnum())) {
			return processCarryCompleteLoadCompletionData(inWorkAssignment, inUnit, inWorkInstruction,
					locationType, locationID, locationSlot, locOrientation, cartesianPoint, shouldUpdateContainerPosition, shouldUpdateMoveStage);
		} else if (parkLadenChassisInAscTransferZone) {
			return processPlannedLadenChassisToAscTZData(inWorkAssignment, inUnit, inWorkInstruction, locationType, locationID, locationSlot, locOrientation, cartesianPoint);
		} else if (itv != null && AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(locationType)) {
			return processContainerPositionOnCarriage(inUnit, inWorkInstruction, unitAndPosition, itv);
		} else if (StringUtils.isNotBlank(placedOnOTR)) {
			processPlacedOnOTR(inUnit, inWorkInstruction, unitAndPosition, placedOnOTR);
			return Arrays.asList(inUnit);
		} else if ((isRailDischargeAndHasFollowOnYard(workInstructions, locationSlot) && !isFollowOnDispatchedToIgnored(workInstructions))
				|| isFollowOnASCDispatchMove(workInstructions)
				|| WorkInstructionHandler.isSingleMoveRailDischargeBeingDroppedToNotConnectedChassis(workInstructions, locationSlot, _context)) {
			// No return here: after marking the follow-on move carry ready, processing continues
			// to the default completion.
			setFollowOnMoveCarryReady(workInstructions);
		}

		// A one-position lift into a block of type 3 resets the move stage before the default
		// completion.
		if (unitAndPosition != null && unitAndPosition.isOnePositionLift() && 3 == AscUtil.getBlockType(inWorkInstruction.getLocSlot(), _context)) {
			resetMoveStage(inWorkInstruction);
		}

		return processDefaultCompletionData(inWorkAssignment, inUnit, inWorkInstruction, locationType, locationID, locationSlot, locOrientation, cartesianPoint);
	}

	/**
	 * True only for a chassis-like unit (or a non-container unit) planned as a yard move to a yard
	 * location in a rail transfer zone, with exactly one work instruction in its whole plan.
	 */
	public boolean isTruckPrepositioningBareChassisInRailTZ(@NotNull final WorkInstruction inWorkInstruction, @NotNull final TransferZoneKind inTransferZoneKind) {
		final IUnit unit = inWorkInstruction.getUnit();

		if (null == unit) {
			LOGGER.error("Work instruction is not associated with any unit, this is not bare chassis preposition");
			return false;
		}

		if (unit instanceof Container && !((Container) unit).isChassisLike()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Unit is not chassis like so this is not bare chassis work instruction");
			}
			return false;
		}

		if (!TransferZoneKind.RAIL.equals(inTransferZoneKind)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Plan transfer >%s< zone kind is not rail transfer zone", inTransferZoneKind.toLogString()));
			}
			return false;
		}

		if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("This is not bare chassis preposition, plan is not a yard move");
			}
			return false;
		}

		if (!WorkInstructionMoveKind.YARD.equals(inWorkInstruction.getMoveKindEnum())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Work instruction move kind >%s< is not a yard move kind", inWorkInstruction.getMoveKind()));
			}
			return false;
		}

		// The unit's full plan is read inside a read action; any exception it raised is rethrown
		// before the result is used.
		final AbstractAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<List<WorkInstruction>> inResult) {
				inResult.setResultValue(unit.getWorkInstructionsByMoveStageAndMoveNumber(EcOperations.this._context));
			}
		};

		final ActionResult<List<WorkInstruction>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();

		final List<WorkInstruction> workInstructions = actionResult.getResultValue();

		// A null result counts as not a preposition, and so does a plan of more than one move.
		return workInstructions != null && workInstructions.size() == 1;
	}

	/**
	 * Sets the truck dispatch order from the mapped truck position, then places the unit at its
	 * yard position if that validates, else on the truck license; non-container units are left
	 * untouched.
	 */
	private void processPlacedOnOTR(@NotNull IUnit inUnit, @NotNull WorkInstruction inWorkInstruction, UnitAndPosition inUnitAndPosition, String inTruckLicense) {
		String mappedTruckPosition = XmlRdtJposType.getPositionFromPositionType(inUnitAndPosition.getTkps());
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("retrieved mapped position type %s  for  position on truck %s with license %s", mappedTruckPosition, inUnitAndPosition.getTkps(), inTruckLicense));
		}
		// A mapped position must parse as a long greater than zero; a non-numeric value throws
		// NumberFormatException.
		boolean isPositionOnTruck = StringUtils.isNotBlank(mappedTruckPosition) && Long.parseLong(mappedTruckPosition) > 0;
		if (!inUnit.isAContainer()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("unit %s is not a container type  hence skipping the position update for OTR ", inUnit.toLogString()));
			}
			return;
		}
		LocOrientation locOrientation = inUnitAndPosition.getLocOrientation();
		if (isPositionOnTruck) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			// The truck position doubles as the CHE dispatch order, e.g. mapped position "2" gives
			// dispatch order 2.
			workExecution.setCheDispatchOrder(Long.parseLong(mappedTruckPosition));
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("...setting " + inUnit.toLogString() + " at truck position >" + mappedTruckPosition + "< on external truck with license no %s" + inUnitAndPosition.getTrkl());
			}

			processContainerMovementUpdateTkpsValues(mappedTruckPosition, locOrientation, (Container) inUnit);
		}

		//If validations fail, set the container position on truck license.
		String position = inUnitAndPosition.getPosition();
		// The yard position takes precedence; the truck license is used only when the position is
		// blank or fails validation.
		if (StringUtils.isNotBlank(position) && validateYardPosition(position, inWorkInstruction)) {
			_containerHandler.setContainerPosition(inUnit, inWorkInstruction, locOrientation, position, AbstractXpsYardBin.LOC_TYPE_YARD);
		} else if (StringUtils.isNotBlank(inTruckLicense)) {
			_containerHandler.setContainerPosition(inUnit, inWorkInstruction, locOrientation, inTruckLicense, AbstractXpsYardBin.LOC_TYPE_TRUCK);
		}
	}


	/**
	 * Sets the follow-on move (the second work instruction, or the only one if there is just one) to carry ready.
	 */
	private void setFollowOnMoveCarryReady(@NotNull List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.isEmpty()) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Couldn't find follow on move to set the move stage to carry ready");
			return;
		}
		if (inWorkInstructions.size() == 1 && LOGGER.isTraceEnabled()) {
			LOGGER.trace("Resetting Move Stage for single rail discharge move to Carry Ready by thread: " + Thread.currentThread().getName());
		}
		// With a single work instruction that one move is the follow-on, e.g. a single-move rail
		// discharge; otherwise index 1 is taken.
		WorkInstruction secondWorkInstruction = inWorkInstructions.size() == 1 ? inWorkInstructions.get(0) : inWorkInstructions.get(1);
		WorkExecution workExecution = secondWorkInstruction.getWorkExecution();
		// The stage change is persisted at once through the work execution mapper.
		workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
		IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
		workExecutionMapper.update(workExecution);
	}

	/**
	 * Sets fetch on the work execution of this work instruction and persists it.
	 */
	private void markForFetch(@NotNull WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		workExecution.setSetFetch(inWorkInstruction, _context);
		IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
		workExecutionMapper.update(workExecution);
	}

	/**
	 * True for a known slot and a plan of at least two moves whose first is a rail discharge.
	 */
	private boolean isRailDischargeAndHasFollowOnYard(@NotNull List<WorkInstruction> inWorkInstructions, @Nullable String inSlot) {

		return inSlot != null && getRailDischargeWI(inWorkInstructions) != null;
	}



	/**
	 * True only when the first two planned moves both end in protected bins of the same named
	 * block; fewer than two moves, unknown bins or unnamed blocks give false.
	 */
	private boolean isFollowOnASCDispatchMove(List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.size() < 2) {
			return false;
		}

		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new IllegalStateException("Unable to screen for follow-on ASC moves without a yard model");
		}

		//Get Planned Destination for 1st Work Instruction
		WorkInstruction wi1 = inWorkInstructions.get(0);
		IXpsYardBin bin1 = theYard.getBinFromSlot(wi1.getLocSlot());

		//Get Planned Destination for 2nd Work Instruction
		WorkInstruction wi2 = inWorkInstructions.get(1);
		IXpsYardBin bin2 = theYard.getBinFromSlot(wi2.getLocSlot());

		//If both locations are protected bins and they're in the same block, true.
		if (bin1 != null && bin2 != null) {

			if (!bin1.isProtectedBin() || !bin2.isProtectedBin())
				return false;

			String blockName1 = bin1.getBlock() == null ? null : bin1.getBlock().getBlockName();
			String blockName2 = bin2.getBlock() == null ? null : bin2.getBlock().getBlockName();

			return blockName1 != null && blockName1.equals(blockName2);
		}

		return false;
	}

	/**
	 * Needs at least two moves; only the second one is checked.
	 */
	private boolean isFollowOnDispatchedToIgnored(List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.size() < 2) {
			return false;
		}

		WorkInstruction secondWorkInstruction = inWorkInstructions.get(1);
		return _workInstructionHandler.isDispatchedToIgnoredByECN4(secondWorkInstruction);
	}

	@Nullable
	private WorkInstruction getRailDischargeWI(@NotNull List<WorkInstruction> inWorkInstructions) {
		if (inWorkInstructions.size() < 2) {
			return null;
		}

		WorkInstruction firstWorkInstruction = inWorkInstructions.get(0);
		if (!firstWorkInstruction.isOfMoveKind(WorkInstructionMoveKind.RDSC)) {
			//In this case we're talking about some other type of move.  Do nothing.
			return null;
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Detected at least a 2 WI rail discharge, assuming the follow on move should be carry ready. Follow on move is of type %s",
					inWorkInstructions.get(1).getMoveKindEnum()));
		}
		return firstWorkInstruction;
	}

	@Nullable
	private WorkInstruction getPriorRailDischarge(@NotNull WorkInstruction inWorkInstruction) {
		final IUnit unit = inWorkInstruction.getUnit();
		if (unit != null && unit.isAContainer()) {
			List<WorkInstruction> workInstructions = unit.
					getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
			return getRailDischargeWI(workInstructions);
		}
		return null;
	}

	/**
	 * Rail load carry is complete only for an RLOD move dropped in a ramp or a rail transfer zone;
	 * a null work instruction gives false.
	 */
	private boolean getIsRailLoadCarryComplete(@Nullable WorkInstruction inWorkInstruction, boolean inDropInRamp, boolean inParkInRailTransferZone) {
		if (inWorkInstruction == null) {
			return false;
		}
		return WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum()) && (inDropInRamp || inParkInRailTransferZone);
	}

	/**
	 * A drop is in a ramp only when the bin is a logical block whose purpose name equals the RAMP
	 * purpose name.
	 */
	private boolean getIsDropInRamp(@Nullable IXpsYardBin inBinDropped, @NotNull IUnit inUnit) {
		if (inBinDropped == null) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Drop to null bin for %s assuming not a drop in ramp", inUnit.toLogString()));
			}
			return false;
		}
		XpsLogicalBlock lBlock = inBinDropped.isLogicalBlock() ? (XpsLogicalBlock) inBinDropped : null;
		if (lBlock != null && XpsLogicalBlockPurpose.RAMP.getName().equals(lBlock.getLogicalBlockPurpose())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("received drop in RAMP: %s", inUnit.toLogString()));
			}
			return true;
		}
		return false;
	}

	@NotNull
	private List<IUnit> processCarryCompleteLoadCompletionData(@NotNull WorkAssignment inWorkAssignment, @NotNull IUnit inUnit,
																  @Nullable WorkInstruction inWorkInstruction,
																  @NotNull Character inLocationType, @NotNull String inLocationID,
																  @NotNull String inLocationSlot, @Nullable LocOrientation inLocOrientation,
																  @Nullable Point3D inCartesianPoint, boolean inUpdateContainerPosition,
																  boolean inUpdateMoveStage) {
		if (inWorkInstruction != null) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			if (inUpdateMoveStage) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Setting %s to have ms CARRY_COMPLETE", inWorkInstruction.toLogString()));
				}
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
			}
			if (inUpdateContainerPosition) {
				// Only containers get a movement update; other units are still returned.
				if (inUnit.isAContainer()) {
					processContainerMovement(inWorkAssignment, (Container)inUnit, inWorkInstruction, inLocationType, inLocationID, inLocationSlot, inLocOrientation, inCartesianPoint);
				}

				return Arrays.asList(inUnit);
			}
		}
		return Collections.emptyList();
	}

	@NotNull
	private List<IUnit> processPlannedLadenChassisToAscTZData(@NotNull final WorkAssignment inWorkAssignment,
															  @NotNull final IUnit inUnit,
															 @Nullable final WorkInstruction inWorkInstruction,
															 @NotNull final Character inLocationType,
															 @NotNull final String inLocationID,
															 @NotNull final String inLocationSlot,
															 @Nullable final LocOrientation inLocOrientation,
															  @Nullable final Point3D inCartesianPoint) {

		// Without a work instruction nothing is changed and the result is empty.
		if (inWorkInstruction != null) {
			WorkExecution workExecution = inWorkInstruction.getWorkExecution();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Setting %s to have ms PLANNED", inWorkInstruction.toLogString()));
			}
			// The move stage is set back to PLANNED before the container position is updated.
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
			if (inUnit.isAContainer()){
				processContainerMovement(inWorkAssignment,(Container)inUnit,inWorkInstruction,
						inLocationType,inLocationID,inLocationSlot,inLocOrientation,inCartesianPoint);
			}
			return Arrays.asList(inUnit);
		}
		return Collections.emptyList();
	}

	@NotNull
	private List<IUnit> processContainerPositionOnCarriage(@NotNull IUnit inUnit,
														   @Nullable WorkInstruction inWorkInstruction,
														   @NotNull UnitAndPosition inUnitAndPosition,
														   @NotNull Che inItv) {
		if (inWorkInstruction != null) {

			String truckPosition ;
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("tkps value from inUnitAndPosition %s and container id %s ",
						inUnitAndPosition.getTkps(), inUnit.getEquipmentId()));
			}


			String tkps = XmlRdtJposType.getPositionFromPositionType(inUnitAndPosition.getTkps());

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("retrieved respective position type %s for  %s ", tkps, inUnit.toLogString()));
			}

			// A position of "" or "0" counts as no position, and the slot on the truck is worked
			// out from TRK_SSQ instead. The value -1 turns that lookup off, so the truck position
			// stays blank and nothing is updated.
			if (tkps.isEmpty() || tkps.equals("0")) {
				// No position given: derive it from the TRK_SSQ parameter
				SharedParameterHandler sharedParameterHandler = new SharedParameterHandler(_context);
				int trkSSQInt = sharedParameterHandler.getIntEcParameterDefaultZero(EcParameter.TRK_SSQ);
				if (trkSSQInt != -1) {
					truckPosition = TruckOperations.
							getPositionOnTruckByEcParamTRKSSQ(inItv, null, inUnit, _context);
				} else {
					truckPosition = "";
					LOGGER.info(String.format("Skipped to update Truck position since EcParameter >%s< value is >%s<",
							EcParameter.TRK_SSQ.getLiteral(), trkSSQInt));
				}

			}
			else {
				truckPosition = tkps;
			}

			// The position must be numeric from here on. It is parsed as a long for both the
			// dispatch order and the slot on the carriage, so for example "2" gives dispatch order
			// 2 and carriage slot 2.
			if (StringUtils.isNotBlank(truckPosition)) {
				WorkExecution workExecution = inWorkInstruction.getWorkExecution();
				workExecution.setCheDispatchOrder(Long.parseLong(truckPosition));
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("...setting " + inUnit.toLogString() + " at truck position >" +
							truckPosition + "< on " + inItv.toLogString());
				}
				if (inUnit.isAContainer()){
					processContainerMovementUpdateTkpsValues(truckPosition, inUnitAndPosition.getLocOrientation(),(Container)inUnit);
				}
			}
		}
		// The unit is returned even when no work instruction was given and nothing was updated.
		return Arrays.asList(inUnit);
	}

	/**
	 * Records a carriage slot and an optional orientation on the container and attaches a movement
	 * that carries no move info. The mapper hook runs last, so it sees the finished position.
	 */
	private void processContainerMovementUpdateTkpsValues( @NotNull String inTkps,
														  @Nullable LocOrientation inLocOrientation,
														  @NotNull Container inContainer) {

		final ContainerPosition containerPosition = inContainer.getContainerPosition();

		containerPosition.setLocSlotOnCarriage(Long.parseLong(inTkps));
		ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
		containerMovement.setPosition(containerPosition);
		containerMovement.setCorrectionOnly(false);
		containerMovement.setHasMoveInfo(false);

		containerPosition.setMovement(containerMovement);

		if (inLocOrientation != null) {
			containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
		}

		updateContainerPositionMapper(containerPosition);
	}

	/**
	 * Does nothing here. It is a hook for subclasses that need to persist the updated position.
	 */
	protected void updateContainerPositionMapper( @NotNull ContainerPosition inContainerPosition) {
	}

	@NotNull
	private List<IUnit> processDefaultCompletionData(@NotNull final WorkAssignment inWorkAssignment,
													 @NotNull final IUnit inUnit,
													 @NotNull final WorkInstruction inWorkInstruction,
													 @NotNull final Character inLocationType,
													 @NotNull final String inLocationID,
													 @NotNull final String inLocationSlot,
													 @Nullable final LocOrientation inLocOrientation,
													 @Nullable final Point3D inCartesianPoint) {


		if (inUnit.isAContainer()){
			processContainerMovement(inWorkAssignment,(Container)inUnit,inWorkInstruction,
					inLocationType,inLocationID,inLocationSlot,inLocOrientation,inCartesianPoint);
		}
		return Arrays.asList(inUnit);
	}

	public List<IUnit> inventoryLadenChassisLocation( @Nullable final WorkAssignment inITVWorkAssignment,
														@Nullable final IUnit inChassisOrContainer,
														@NotNull final WorkInstruction inWorkInstruction,
														@NotNull final Character inLocationType,
														@NotNull final String inLocationID,
														@NotNull final String inLocationSlot,
														@Nullable final LocOrientation inLocOrientation,
														@Nullable final String inAction) {

		// Both the assignment and the unit are needed. Without them nothing is updated and an
		// empty list is returned.
		if (inITVWorkAssignment != null && inChassisOrContainer != null) {
			Che completingChe = inITVWorkAssignment.getChe();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Request to complete the inventory update for the chekind %s of che %s  ",
						completingChe.getCheKindEnum(), completingChe.toLogString()));
			}

			Container chassisOrContainer = (Container) inChassisOrContainer;
			// Every member of the chassis and unit combo is handled, not only the unit that was
			// passed in.
			List<Container> chassisMatchingUnitCombo = ChassisOperations.validateChassisAndUnitCombo(chassisOrContainer);

			IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();

			final IXpsYardBin yardBin = xpsYardModel != null ? xpsYardModel.getBinFromSlot(inLocationSlot) : null;

			final IXpsYardBlock block = yardBin != null ? yardBin.getBlock() : null;
			final boolean isWheeledSlot = block != null && block.isWheeled();

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"validation for wheeled location %s for the slot %s  on action %s",
						isWheeledSlot, inLocationSlot,inAction));
			}
			List<IUnit> unitsList = new ArrayList<>();

			for (Container chassisCombo : chassisMatchingUnitCombo) {
				// Members already in CITC are skipped unless the action is PARK_CHASSIS, so a
				// later completion does not move them again.
				if (!(XpsLogicalBlockPurpose.CITC.name().equals(chassisCombo.getLocSlot()))
						|| XmlRdtActionType.PARK_CHASSIS.getName().equals(inAction)) {

					// The reported slot is used when the action is PARK_CHASSIS, or when the
					// completing CHE is not a truck and this combo member is a chassis not already
					// in CITC. Otherwise the member is placed in the CITC logical block. The &&
					// conditions bind tighter than ||, so PARK_CHASSIS alone is enough to pick the
					// reported slot.
					String locationSlot = (StringUtils.isNotBlank(inAction) &&
							XmlRdtActionType.PARK_CHASSIS.getName().equals(inAction)) ||
							(!CheKind.TRUCK.equals(completingChe.getCheKindEnum()))
									&& !XpsLogicalBlockPurpose.CITC.toString().equals(chassisCombo.getLocSlot())
									&& chassisCombo.isChassisLike()
									? inLocationSlot : XpsLogicalBlockPurpose.CITC.name();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("updating the location as %s for equipment %s " +
										"with che job step  action %s  for che "  +  "%s ",
								locationSlot, chassisCombo.getEquipmentId(), inAction, completingChe.getNaturalKey()));
					}
					// Each member is reloaded by its equipment id. Members that cannot be found
					// are left out of the returned list.
					final Container ladenChassis = _containerHandler.getContainerByNaturalKey(ContainerNaturalKey.get(chassisCombo.getEquipmentId()));

					if (ladenChassis != null) {

						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Found the chassis %s  for the che %s and unit combo value for chassis is %s ",
									ladenChassis.getEquipmentId(), completingChe.toLogString(), ladenChassis.getUnitCombo()));
						}
						processContainerMovement(inITVWorkAssignment,ladenChassis,inWorkInstruction,
								inLocationType,inLocationID,
								locationSlot,inLocOrientation,null);

						unitsList.add(ladenChassis);
					}
				} else if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("container %s of type chassis %s is already inventoried to logical block so skipping further update ",
							chassisOrContainer.getEquipmentId(), chassisOrContainer.isChassisLike()));
				}
			}
			return unitsList;
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format(
						"Not able to update the location CIT for chassis as no workassignments found for the workinstruction %s  ",
						inWorkInstruction.toLogString()));
			}
		}

		return Collections.emptyList();
	}


	public void inventoryLocationForBareChassis( @Nullable final WorkAssignment inITVWorkAssignment, final Container inChassis,@Nullable final WorkInstruction inWorkInstruction,
							@NotNull final Character inLocationType,
							@NotNull final String inLocationSlot) {
		// The position update and the mapper write run inside one write action. Any exception
		// raised inside it is rethrown to the caller by throwExceptionIfExists.
		AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(ActionResult<Void> inResult) {


				IXpsYardModel xpsYardModel = EcOperations.this._context.getStorageIndexManager().getYardModel();
				// Without a yard model the location id becomes an empty string.
				String yardCode = xpsYardModel != null ? xpsYardModel.getYardCode() : "";
				if (EcOperations.LOGGER.isDebugEnabled()) {
					EcOperations.LOGGER.debug(String.format("Found yard code %s and yard model %s while updating chassis %s location ",
							yardCode, xpsYardModel, inChassis.getEquipmentId()));
				}
				EcOperations.this.processContainerMovement(inITVWorkAssignment, inChassis, inWorkInstruction,
						inLocationType, yardCode, inLocationSlot, null,null);

				IContainerPositionMapper containerPositionMapper = EcOperations.this._context.getContainerPositionMapper();
				ContainerPosition containerPosition = inChassis.getPosition();
				containerPositionMapper.update(containerPosition);
			}

		};
		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}



	private void processContainerMovement(
			WorkAssignment inWorkAssignment,
			Container inContainer,
			WorkInstruction inWorkInstruction,
			Character inLocationType,
			String inLocationID,
			String inLocationSlot,
			LocOrientation inLocOrientation,
			Point3D inCartesianPoint) {

		final ContainerPosition containerPosition = inContainer.getPosition();
		// Location type, id, slot, coordinates, assignment key and orientation change only when a
		// real slot is given. The movement below is built either way, so a NO SLOT completion
		// still records who put the unit and when.
		if (!NO_SLOT_PATTERN.matcher(inLocationSlot).matches()) {
			containerPosition.setLocType(inLocationType);

			containerPosition.setLocId(inLocationID);
			containerPosition.setLocSlot(inLocationSlot);
			containerPosition.setLocPdsCoordinates(inCartesianPoint);
			if (inWorkAssignment != null) {
				containerPosition.setWorkAsssignmentPkey(inWorkAssignment.getAllFields().getPKey());
			}
			updateLocOrientation(inLocOrientation, inWorkInstruction, containerPosition);
		}
		ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
		containerMovement.setPosition(containerPosition);
		containerMovement.setCorrectionOnly(false);
		containerMovement.setHasMoveInfo(false);
		Che che = inWorkAssignment != null ? inWorkAssignment.getChe() : null;
		containerMovement.setCompletedByAutomatedEquipment(che != null &&
				CheKind.isAutomatedEquipment(che.getCheKind()));
		// With a work instruction, the movement takes its move details from that instruction.
		// Without one, the put CHE, the put time and the point of work are filled in here.
		if (inWorkInstruction != null) {
			containerMovement.setHasMoveInfo(true);
			containerMovement.setWorkInstruction(inWorkInstruction, _context);
		} else {
			if (che != null) {
				containerMovement.setCheIndexPut(che.getCheId());
			}
			containerMovement.setTimePut(TimeUtils.getCurrentTime());
			PointOfWork pow = che != null ? che.getPow() : null;
			if (pow != null) {
				containerMovement.setWiPow(pow.getName());
			} else if (che != null) {
				Pool pool = che.getPool();
				List<PointOfWork> pows = pool.getPointOfWorks(_context);
				// A pool's point of work is used only when it is unambiguous. With zero or
				// several, the movement gets no point of work.
				if (pows.size() == 1) {
					containerMovement.setWiPow(pows.get(0).getName());
				}
			}
		}
		containerPosition.setMovement(containerMovement);
	}

	/**
	 * An orientation given by the caller always wins. Without one, the work instruction's
	 * orientation is used only once its confirmed stage is at or after PUT_COMPLETE. The position
	 * is changed only when there is a new value that differs from the stored one.
	 */
	private void updateLocOrientation(@Nullable LocOrientation inLocOrientation,
									  @Nullable WorkInstruction inWorkInstruction,
									  @NotNull ContainerPosition inContainerPosition) {
		Long updateLongLocOrientation = null;
		// Orientation is taken from the instruction only after the put is confirmed. Before that,
		// the instruction's orientation may not yet describe where the unit actually is.
		if (inLocOrientation == null) {
			if ((inWorkInstruction != null) &&
					(WorkExecutionMoveStage.PUT_COMPLETE.isBeforeOrEqual(inWorkInstruction.getWorkExecution().getConfMoveStageEnum()))) {
				updateLongLocOrientation = inWorkInstruction.getLocOrientation();
			}
		} else {
			updateLongLocOrientation = (long) inLocOrientation.toSerialValue();
		}
		Long previousLongLocOrientation = inContainerPosition.getLocOrientation();
		if ((updateLongLocOrientation != null) &&
				(updateLongLocOrientation != previousLongLocOrientation)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("LocOrientation updated from >%s< to >%s< for >%s<",
						previousLongLocOrientation != null ? previousLongLocOrientation : "null",
						updateLongLocOrientation,
						inWorkInstruction.toLogString()
				));
			}
			inContainerPosition.setLocOrientation(updateLongLocOrientation);
		}
	}

	/**
	 * Records a put that has no work instruction. The CHE, if given, supplies the put CHE, the
	 * point of work and the automated-equipment flag. The put time is always the current time.
	 */
	public void processUndispatchedContainerMovement(
			Che inChe,
			Container inContainer,
			Character inLocationType,
			String inLocationID,
			String inLocationSlot,
			LocOrientation inLocOrientation,
			Point3D inCartesianPoint) {

		final ContainerPosition containerPosition = inContainer.getPosition();
		if (!NO_SLOT_PATTERN.matcher(inLocationSlot).matches()) {
			containerPosition.setLocType(inLocationType);
			// A "???" slot reported with the truck location type is placed in the yard instead
			final String NO_SLOT = "???";
			if (NO_SLOT.equals(inLocationSlot) && AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inLocationType)) {
				LOGGER.warn(String.format("Setting the location Type as Yard for the NO_SLOT park .. Originally location type as %s",containerPosition.getLocType()));
				containerPosition.setLocType(AbstractXpsYardBin.LOC_TYPE_YARD);
			}
			containerPosition.setLocId(inLocationID);
			containerPosition.setLocSlot(inLocationSlot);
			containerPosition.setLocPdsCoordinates(inCartesianPoint);
			if (inLocOrientation != null) {
				containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
			}
		}
		ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
		containerMovement.setPosition(containerPosition);
		containerMovement.setCorrectionOnly(false);
		containerMovement.setHasMoveInfo(false);
		Che che = inChe != null ? inChe : null;
		containerMovement.setCompletedByAutomatedEquipment(che != null &&
				CheKind.isAutomatedEquipment(che.getCheKind()));
		if (che != null) {
			containerMovement.setCheIndexPut(che.getCheId());
		}
		containerMovement.setTimePut(TimeUtils.getCurrentTime());
		PointOfWork pow = che != null ? che.getPow() : null;
		if (pow != null) {
			containerMovement.setWiPow(pow.getName());
		} else if (che != null) {
			Pool pool = che.getPool();
			List<PointOfWork> pows = pool.getPointOfWorks(_context);
			if (pows.size() == 1) {
				containerMovement.setWiPow(pows.get(0).getName());
			}
		}
		containerPosition.setMovement(containerMovement);
	}

	/**
	 * Container lookup comes first, then TBD unit. Returns null and logs an error when neither is
	 * found.
	 */
	@Nullable
	private IUnit getUnitFromEquipmentID(@NotNull final String inEquipmentID){
		final Container container = _containerHandler.
				getContainerByNaturalKey(ContainerNaturalKey.get(inEquipmentID));
		if(container != null){
			return container;
		}
		final TbdUnit tbdUnit = _tbdUnitHandler.getTbdUnitByNaturalKey(TbdUnitNaturalKey.get(inEquipmentID));
		if(tbdUnit != null){
			return tbdUnit;
		}
		LOGGER.error(String.format("Could not find container or TBD unit from equipment ID %s", inEquipmentID));
		return null;
	}

	/**
	 * Builds the location type, id and slot. The starting values come from the first work
	 * instruction if there is one, otherwise from the completion data, and the type defaults to
	 * yard. A reported slot then overrides them in this order: valid yard position, NO SLOT,
	 * VESSEL, VESSEL???, rail follow-on, rail car slot, and finally a reroute check.
	 */
	private TripleValue<Character, String, String> getPositionAttributes(
			@NotNull final WorkAssignment.CompletionData inCompletionDataElement,
			@NotNull final List<WorkInstruction> inWorkInstructions,
			@Nullable final String inSlot,
			@Nullable final IPositionRefiner inPositionRefiner) throws Ecn4Exception {
		WorkInstruction firstWorkInstruction = inWorkInstructions.isEmpty() ? null : inWorkInstructions.get(0);

		Character locationType = firstWorkInstruction != null ? firstWorkInstruction.getLocType() : inCompletionDataElement.getLocationType();
		String locationID = firstWorkInstruction != null ? firstWorkInstruction.getLocId() : inCompletionDataElement.getLocationID();
		String locationSlot = firstWorkInstruction != null ? firstWorkInstruction.getLocSlot() : inCompletionDataElement.getLocationSlot();
		if (locationType == null) {
			locationType = AbstractXpsYardBin.LOC_TYPE_YARD;
		}

		if (inSlot != null) {
			if (validateYardPosition(inSlot, firstWorkInstruction)) {
				// A rail car slot stays rail only if the starting type was already rail. Otherwise
				// the slot is treated as yard.
				if (_carHandler.isValidRailCarSlot(inSlot) && AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locationType)) {
					locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
				} else {
					locationType = AbstractXpsYardBin.LOC_TYPE_YARD;

					IXpsYardBin bin = getYardBinFromSlot(inSlot);

					PositionableHandler positionableHandler = new PositionableHandler(_context);
					// A logical block with a known purpose takes its location type from that
					// purpose rather than plain yard.
					if (!positionableHandler.isBinOfLogicalPurposeType(bin, XpsLogicalBlockPurpose.UNKNOWN) && bin instanceof XpsLogicalBlock) {
						XpsLogicalBlock xpsLogicalBlock = (XpsLogicalBlock) bin;
						final String logicalBlockPurpose = xpsLogicalBlock.getLogicalBlockPurpose();
						locationType = XpsLogicalBlockPurpose.getLocationTypeFromName(logicalBlockPurpose);
					}
				}
			} else if (NO_SLOT_PATTERN.matcher(inSlot).matches()) {
				// This second match only repeats the check above, and it always succeeds at this
				// point.
				Matcher m = NO_SLOT_PATTERN.matcher(inSlot);
				if(m.matches()){
					locationType = AbstractXpsYardBin.LOC_TYPE_TRUCK;
				}
			}
			else if (VESSEL_PATTERN.matcher(inSlot).matches()){
				// Keep the position taken from the work instruction or the completion data
				return new TripleValue<>(locationType, locationID, locationSlot);
			}else if ("VESSEL???".equalsIgnoreCase(inSlot)){
				if(LOGGER.isDebugEnabled() && firstWorkInstruction != null){
					LOGGER.debug("Updating position of " + firstWorkInstruction.getContainer().toLogString() + " to VESSEL???");
				}
				return new TripleValue<>(locationType, locationID, "VESSEL???");
			} else if (getHasFollowOnRailLoadAndSlotIsRail(inWorkInstructions, inSlot) && !AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locationType)) {
				// Assume the slot is a rail car position
				if (LOGGER.isDebugEnabled() && firstWorkInstruction != null) {
					LOGGER.debug(String.format("Slot position %s assumed to be completing to rail car pos for %s",inSlot,
							firstWorkInstruction.getContainer().toLogString()));
				}
				locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
			} else if (_carHandler.isValidRailCarSlot(inSlot)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Slot position completing to rail car position %s", inSlot));
				}
				locationType = AbstractXpsYardBin.LOC_TYPE_RAIL;
			} else {
				// Reached when the slot is none of the recognised forms; the check happens before
				// the slot is stored.
				validateReroute(locationType, inSlot);
			}

			// Every branch that falls through here stores the reported slot as given.
			locationSlot = inSlot;

			// A yard slot always takes the current yard code as its id, when a yard model is
			// loaded.
			if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locationType)) {
				IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
				if (theYard != null) {
					locationID = theYard.getYardCode();
				}
			}
		}

		// The refiner runs last, so it sees the final slot whether that slot came from the report
		// or from the starting values.
		if (inPositionRefiner != null) {
			locationSlot = inPositionRefiner.refine(locationSlot);
		}
		TripleValue<Character, String, String> positionAttributes = new TripleValue<Character, String, String>(locationType, locationID, locationSlot);
		return positionAttributes;
	}

	/**
	 * True only when there are at least two instructions, the second goes to a rail location and
	 * the slot names a known rail car; a null slot always gives false.
	 */
	private boolean getHasFollowOnRailLoadAndSlotIsRail(@NotNull final List<WorkInstruction> inWorkInstructions,
	                                                    @Nullable final String inSlot) {
		if (inSlot == null) {
			return false;
		}
		if (inWorkInstructions.size() < 2) {
			return false;
		}
		WorkInstruction secondWorkInstruction = inWorkInstructions.get(1);
		if (!AbstractXpsYardBin.LOC_TYPE_RAIL.equals(secondWorkInstruction.getLocType())) {
			return false;
		}
		PositionableHandler positionableHandler = new PositionableHandler(_context);
		return positionableHandler.getRailCar(inSlot) != null;
	}

	/**
	 * Standalone mode looks at all work instructions, while connected mode looks only at active
	 * ones; the second instruction must be a rail load and the drop bin must be a rail transfer
	 * zone.
	 */
	private boolean getHasFollowOnRailLoadAndDropBinIsRailTp(@NotNull final IUnit inUnit,
	                                                         @Nullable final IXpsYardBin inDropBin) {
		if (inDropBin == null) {
			return false;
		}

		List<WorkInstruction> workInstructions;
		if (!_standalone) {
			workInstructions = inUnit.getActiveWorkInstructionsByMoveStageAndMoveNumber(_context);
		} else {
			workInstructions = inUnit.getWorkInstructionsByMoveStageAndMoveNumber(_context);
		}
		if (workInstructions.size() < 2) {
			return false;
		}
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			return false;
		}

		WorkInstruction secondWorkInstruction = workInstructions.get(1);
		if (!AbstractXpsYardBin.LOC_TYPE_RAIL.equals(secondWorkInstruction.getLocType())) {
			return false;
		}
		return TransferZoneKind.RAIL.equals(theYard.getTransferZoneKind(inDropBin));
	}

	/**
	 * Instructions and unit positions are matched by index; an instruction without a matching
	 * position is completed with a null position. Exactly two instructions are treated as a twin.
	 */
	private void completeWorkInstructions(@NotNull final List<WorkInstruction> inWorkInstructions,
	                                      @NotNull final Che inWorkChe,
	                                      @Nullable final Che inPlacedOnItv,
	                                      @Nullable final Che inLiftedFromItv,
	                                      @NotNull final List<UnitAndPosition> inUnitAndPositions,
	                                      @NotNull final Date inCurrentTime) {
		final CheOperatingMode cheOperatingMode = inWorkChe.getCheOperatingModeEnum();
		boolean isCompletedAsTwin = inWorkInstructions.size() == 2;
		for (int i = 0; i < inWorkInstructions.size(); i++) {
			final WorkInstruction workInstruction = inWorkInstructions.get(i);
			final UnitAndPosition unitAndPosition;
			if (i < inUnitAndPositions.size()) {
				unitAndPosition = inUnitAndPositions.get(i);
			} else {
				unitAndPosition = null;
			}
			final WorkExecution workExecution = workInstruction.getWorkExecution();
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Completing " + workInstruction.toLogString() + "...");
			}
			workExecution.setEcStateDispatch(false);
			boolean plannedToSameBlock = workInstruction.isPlannedToSameBlock(_context);

			// Execute the completion

			final WorkExecutionMoveStage moveStage =
					cheOperatingMode.createCompletionStrategy(
							inWorkChe,
							inCurrentTime,
							unitAndPosition,
							workInstruction,
							inPlacedOnItv,
							inLiftedFromItv,
							plannedToSameBlock,
							_context).execute();

			_workInstructionHandler.setTwinCompletionFlags(inWorkChe, workInstruction, isCompletedAsTwin);
			final boolean completeTbdUnit = workInstruction.isDispatchedToTbdUnit();
			// A TBD-dispatched instruction not placed on an ITV stops at CARRY_COMPLETE; in that
			// case the standalone full completion does not run.
			if (completeTbdUnit && inPlacedOnItv == null) {
				// Work instruction dispatched to a TBD unit: complete up to CARRY_COMPLETE.
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_COMPLETE, true);
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Completing for a TBD unit, setting CARRY_COMPLETE %s" +
							workInstruction.toLogString());
				}
			} else if (_standalone) {
				// See if we need to complete the whole thing for standalone EC
				setCompleteForStandAlone(inWorkChe, inPlacedOnItv, workInstruction, moveStage);
			}
			// The event covers all instructions in the list, so a twin may raise the same event
			// once per instruction.
			if (isEcEventNeeded(workInstruction, inWorkChe)) {
				createLoadOrDischargeEvent(inWorkInstructions, inWorkChe);
			}
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("...successfully completed " + workInstruction.toLogString());
			}
		}
	}

	/**
	 * In standalone mode a move is finished here because no other process will complete it; a
	 * PUT_COMPLETE stage is turned into COMPLETE, and any other stage is written back unchanged.
	 */
	private void setCompleteForStandAlone(@Nullable final Che inWorkChe,
	                                      @Nullable final Che inPlacedOnItv,
	                                      @NotNull final WorkInstruction inWorkInstruction,
	                                      WorkExecutionMoveStage inMoveStage) {
		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		// A self-complete CHE other than a WSVGC, working a plan outside the yard, is left at the
		// stage set by its completion strategy.
		if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(inWorkInstruction.getLocType())) {
			if (inWorkChe != null &&
					CheOperatingMode.SELF_COMPLETE.equals(inWorkChe.getCheOperatingModeEnum()) &&
					!CheKind.WSVGC.equals(inWorkChe.getCheKindEnum())) {
				// Short circuit: do not set complete for a self complete WI outside of the yard
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("ECN4 is running in standalone mode and this is self complete che with plan outside of yard %s " +
							"not completing this move", inWorkInstruction.toLogString()));
				}
				return;
			}
		}
		// A move placed on an ITV is completed here only by automated equipment; for other CHEs
		// the ITV carries the move on.
		if (inPlacedOnItv == null || (inWorkChe != null && (CheKind.isAutomatedEquipment(inWorkChe.getCheKind())))) {
			WorkExecutionMoveStage moveStage = inMoveStage == WorkExecutionMoveStage.PUT_COMPLETE ? WorkExecutionMoveStage.COMPLETE : inMoveStage;
			workExecution.setMoveStageEnum(moveStage, true);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("ECN4 is running in standalone mode and will set %s move stage to %s",
						inWorkInstruction.toLogString(), moveStage));
			}
		}
	}

	/*
	 * An EC event is needed for a WSVGC, for a put-completed vessel discharge/load when VS_LOAD is set,
	 * or for a put-completed rail discharge/load when RL_LOAD is set.
	 */
	private boolean isEcEventNeeded(@NotNull final WorkInstruction inWorkInstruction,
	                                @NotNull final Che inWorkChe) {
		if (CheKind.WSVGC.equals(inWorkChe.getCheKindEnum())) {
			return true;
		}
		final WorkExecution inWorkExecution = inWorkInstruction.getWorkExecution();
		final boolean vsLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD));
		if (vsLoad && WorkExecutionMoveStage.PUT_COMPLETE.equals(inWorkExecution.getMoveStageEnum()) &&
				(WorkInstructionMoveKind.DSCH.equals(inWorkInstruction.getMoveKindEnum()) ||
						WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum()))) {
			return true;
		}
		final boolean rlLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.RL_LOAD));
		return rlLoad && WorkExecutionMoveStage.PUT_COMPLETE.equals(inWorkExecution.getMoveStageEnum()) &&
				(WorkInstructionMoveKind.RDSC.equals(inWorkInstruction.getMoveKindEnum()) ||
						WorkInstructionMoveKind.RLOD.equals(inWorkInstruction.getMoveKindEnum()));
	}

	/**
	 * The move kind of the first instruction decides the event for the whole list: QCPL for a rail
	 * or vessel discharge, QCFL for a vessel or rail load, and no event otherwise.
	 */
	private void createLoadOrDischargeEvent(@NotNull final List<WorkInstruction> inWorkInstructions,
	                                        @NotNull final Che inWorkChe) {
		final IEcEventGenerator ecEventGenerator = new EcEventGenerator();

		final WorkInstruction firstWi = inWorkInstructions.get(0);
		final String loginName = inWorkChe.getShortName();
		final List<IUnit> units;
		units = ImmutableList.copyOf(Iterables.transform(inWorkInstructions, new Function<WorkInstruction, IUnit>() {
			@Nullable
			@Override
			public IUnit apply(@Nullable WorkInstruction inWorkInstruction) {
				if (inWorkInstruction == null) {
					return null;
				}
				return inWorkInstruction.getUnit();
			}
		}));

		WorkInstructionMoveKind firstWIMoveKind = firstWi.getMoveKindEnum();
		if (firstWIMoveKind != null && firstWIMoveKind.isRailOrVesselDischarge()) {
			ecEventGenerator.createEcEvent("QCPL", inWorkChe, units, loginName, _context);
			// A WSVGC has no separate fetch step, so the fetch CHE and discharge time are recorded
			// here for each instruction.
			if (CheKind.WSVGC.equals(inWorkChe.getCheKindEnum())) {
				for (WorkInstruction theWI : inWorkInstructions) {
					WorkExecution we = theWI.getWorkExecution();
					we.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, inWorkChe, TimeUtils.getCurrentTime(), true);
					we.setHistoryDischargeTime(TimeUtils.getCurrentTime());
				}
			}
		} else if (WorkInstructionMoveKind.LOAD.equals(firstWi.getMoveKindEnum()) ||
				WorkInstructionMoveKind.RLOD.equals(firstWi.getMoveKindEnum())) {
			ecEventGenerator.createEcEvent("QCFL", inWorkChe, units, loginName, _context);
		}
	}

	public void cancelWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
	                                 @NotNull final CheResetStyle inResetStyle)
			throws Ecn4Exception {
		// The defaults apply only when the assignment carries no text of its own; an empty string
		// tells the overload below to leave the existing error details or raw status unchanged.
		final String errorDetails =
				StringUtils.isNotBlank(inWorkAssignment.getErrorDetails())
						? "": String.format("Resetstyle %s", inResetStyle);
		final String rawStatus =
				StringUtils.isNotBlank(inWorkAssignment.getRawStatus())
						? "" : WorkAssignmentStatus.REJECTED.name();
		cancelWorkAssignment(inWorkAssignment, inResetStyle, rawStatus, errorDetails);
	}

	public void cancelWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
	                                 @NotNull final CheResetStyle inResetStyle,
	                                 @NotNull final String inRawStatus,
	                                 @NotNull final String inErrorDetails)
			throws Ecn4Exception {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Cancelling %s...", inWorkAssignment.toLogString()));
		}

		registerEcEvent(inWorkAssignment, inResetStyle);

		final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(final ActionResult<Void> inResult) {

				// The assignment is reloaded inside the write action so the changes apply to its
				// current version and not to the caller's possibly stale copy.
				final WorkAssignment currentWorkAssignment =
						_workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
				final Che che = currentWorkAssignment.getChe();

				final CheECState ecState = che != null ? che.getECState() : null;
				final Date currentTime = new Date();

				final boolean cheIsUnknown = (che == null);
				if (cheIsUnknown) {
					// Cancel of a work assignment without a CHE
					LOGGER.warn(String.format("Handle Exception Case: No che associated with %s",
							currentWorkAssignment.toLogString()));
				}

				List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(_context);
				if (workInstructions.isEmpty()) {
					// Cancel of a work assignment without work instructions
					LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s",
							currentWorkAssignment.toLogString()));
				}

				// Validation runs after the warnings for a missing CHE or missing instructions, so
				// those cases are still logged before a finalized assignment is rejected.
				validateWorkAssignmentInNonFinalizedState(currentWorkAssignment);

				currentWorkAssignment.setStatusEnum(WorkAssignmentStatus.REJECTED);
				currentWorkAssignment.setLastStatusUpdate(currentTime);
				// Blank values are skipped so that existing raw status, its timestamp and error
				// details survive a cancel that supplies none.
				if (StringUtils.isNotBlank(inRawStatus)) {
					currentWorkAssignment.setRawStatus(inRawStatus);
					currentWorkAssignment.setLastRawStatusUpdate(currentTime);
				}
				if (StringUtils.isNotBlank(inErrorDetails)) {
					currentWorkAssignment.setErrorDetails(inErrorDetails);
				}

				boolean isAscUnderWay = false;
				if (LOGGER.isDebugEnabled()){
					LOGGER.debug(String.format("check for currentWorkAssignment %s has workinstructions %s ", currentWorkAssignment.toLogString(), workInstructions.isEmpty()));
				}
				for (WorkInstruction workInstruction : workInstructions) {
					final WorkExecution workExecution = workInstruction.getWorkExecution();

					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Cancelling " + workInstruction.toLogString() + "...");
					}
					// An ASC whose move is CARRY_UNDERWAY is left untouched: its dispatch flag,
					// assignment link and move stage stay as they are, and the flag set here also
					// keeps the CHE state from being reset to IDLE below.
					if (!cheIsUnknown && (CheKind.ASC.equals(che.getCheKindEnum()) &&
							WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workExecution.getMoveStageEnum()))) {
						isAscUnderWay = true;
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("...ASC is underway, did not cancel " + workInstruction.toLogString());
						}
					} else {
						workExecution.setEcStateDispatchByCheKind(che, false);

						// ABORT keeps the link between the work execution and the assignment;
						// every other reset style clears it.
						if (!CheResetStyle.ABORT.equals(inResetStyle)) {
							workExecution.setWorkAssignmentByCheKind(che, null);
						}
			/*
			 * Roll back the move stage if:
			 *   - The CHE is unknown, or
			 *   - The CHE is a TT and the work instruction is not dispatched, or
			 *   - The CHE is not a TT and the work instruction is not ITV dispatched
			 */
                        boolean allowRollback;
                        if (cheIsUnknown) {
                            allowRollback = true;
                        } else if (CheKind.isTT(che.getCheKind())) {
                            allowRollback = !workExecution.getEcStateDispatch();
                        } else {
                            allowRollback = !workExecution.getEcStateItvDispatch();
                            // An ITV-dispatched instruction is not rolled back, but its dispatched
                            // truck is still updated through updateDispatchTruckChe.
                            if (workExecution.getEcStateItvDispatch()) {
                                List<WorkInstruction> wiList = Arrays.asList(workInstruction);
                                updateDispatchTruckChe(wiList);
                            }
                        }
                        if (!allowRollback) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug(String.format(".. did not cancel %s because it was dispatched to another CHE ", workInstruction.toLogString()));
							}
							// Skipping rather than breaking lets the other instruction of a twin
							// still be cancelled when only one of the pair was dispatched to
							// another CHE.
							continue; /* in case of twin load, we have to continue */
						}

						// For ABANDON_JOB the move stage is first reset to a restart point, and
						// then rollbackMoveStage runs on top of that reset stage.
						if (CheResetStyle.ABANDON_JOB.equals(inResetStyle)) {
							resetMoveStageForAbandonedJob(workInstruction, che);
						}
						_workInstructionHandler.rollbackMoveStage(workInstruction);
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("...successfully canceled " + workInstruction.toLogString());
						}
					}
				}

				if (!isAscUnderWay) {
					if (ecState != null) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Cancelling " + che.toLogString());
						}

						ecState.setJobStepStateEnum(JobStepStatus.IDLE);

						// A CHE that wanted to quit becomes unavailable.
						if (ecState.getCheStatusEnum() == CheStatus.WANT_TO_QUIT) {
							ecState.setCheStatusEnum(CheStatus.UNAVAILABLE);
						}
						ecState.setLastTime(currentTime);

						// A truck with a nominated chassis drops the nomination and the chassis fetch request
						if (CheKind.isTT(che.getCheKind()) && ecState.getHasTrailerEnum() == HasTrailer.HAS_NOMINATED_TRAILER) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Clearing nominated chassis information, and chassis fetch bit for " + che.toLogString());
							}
							ecState.setAttachedChassisId("");
							ecState.setHasTrailerEnum(HasTrailer.DOES_NOT_HAVE_TRAILER);
							ecState.setChassisFetchReq(false);
						}
						if (ecState.getManualDispatch()) {
							ecState.setManualDispatch(false);
						}
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("...successfully canceled " + che.toLogString());
						}
					}
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("...ASC is underway, did not cancel " + che.toLogString());
					}
				}

				// Update OBJECTs
				IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
				// Every instruction's work execution is persisted, including ones skipped above as
				// underway or dispatched elsewhere.
				workAssignmentMapper.update(currentWorkAssignment);
				for (WorkInstruction workInstruction : workInstructions) {
					WorkExecution workExecution = workInstruction.getWorkExecution();
					IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
					workExecutionMapper.update(workExecution);
				}
				if (ecState != null) {
					ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
					cheECStateMapper.update(ecState);
				}
			}
		};
		// The write action runs inside execute(); any exception it throws is captured in the
		// result rather than propagated, so it is logged here and rethrown as Ecn4Exception, and
		// no CHE or assignment changes count as done.
		final ActionResult<Void> actionResult = action.execute();
		if (actionResult.hasException()) {
			final String message = "Error canceling work assignment";
			final Throwable actionException = actionResult.getException();
			LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
			throw new Ecn4Exception(message, actionException);
		}
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("...canceled %s", inWorkAssignment.toLogString()));
		}
	}

	/**
	 * For a rail or vessel discharge, a truck goes back to PLANNED and any other CHE goes back to
	 * CARRY_READY where that applies; every other move kind goes back to PLANNED.
	 */
	private void resetMoveStageForAbandonedJob(@NotNull final WorkInstruction inWorkInstruction,
	                                           @NotNull final Che inChe) {
		final WorkInstructionMoveKind workInstructionMoveKind = inWorkInstruction.getMoveKindEnum();
		final WorkExecution workExecution = inWorkInstruction.getWorkExecution();

		if (workInstructionMoveKind != null && workInstructionMoveKind.isRailOrVesselDischarge()) {
			if (CheKind.isTT(inChe.getCheKind())) {
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info(String.format("Reverting plan to %s for cancelled %s of %s",
							WorkExecutionMoveStage.PLANNED,
							inWorkInstruction.toLogString(),
							inChe.toLogString()));
				}
				return;
			}
			resetMoveStageToCarryReadyForAbandonedJob(inWorkInstruction);
		} else {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Reverting plan to %s for cancelled %s",
						WorkExecutionMoveStage.PLANNED,
						inWorkInstruction.toLogString()));
			}
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
		}
	}

	private void resetMoveStageToCarryReadyForAbandonedJob(@NotNull final WorkInstruction inWorkInstruction) {
		WorkExecution workExecution = inWorkInstruction.getWorkExecution();
		final WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();

		// Move stage at or after Carry Ready: revert to Carry Ready
		if (workExecutionMoveStage != null && WorkExecutionMoveStage.CARRY_READY.isBeforeOrEqual(workExecutionMoveStage)) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Reverting plan to %s for cancelled %s " +
								"because plan was already after Carry Ready",
						WorkExecutionMoveStage.CARRY_READY,
						inWorkInstruction.toLogString()));
			}
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
			return;
		}
		// Otherwise revert to Carry Ready only if the container sits in a transfer zone stack
		Container container = inWorkInstruction.getContainer();
		PositionableHandler positionableHandler = new PositionableHandler(_context);
		IXpsYardBin fromBin = positionableHandler.getBin(container);
		// Only a container in a yard stack within a transfer zone block is moved up to
		// CARRY_READY; any other source bin leaves the stage unchanged.
		if (!(fromBin instanceof XpsYardStack)) {
			return;
		}
		IXpsYardBlock fromBlock = fromBin.getBlock();
		if (fromBlock instanceof XpsTransferZoneBlock) {
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info(String.format("Reverting plan to %s for cancelled %s " +
								"because plan originates from transfer zone stack block",
						WorkExecutionMoveStage.CARRY_READY,
						inWorkInstruction.toLogString()));
			}
			workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
		}
	}

    /**
     * Runs as one write action; any failure is logged and rethrown as Ecn4Exception, and then the
     * end of undo is not logged.
     */
    public void undoWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                   final boolean inApplyDispatchLock) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Undoing %s...", inWorkAssignment.toLogString()));
        }
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                // Works on the current stored version, not on the possibly stale argument.
                final WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                final Che che = currentWorkAssignment.getChe();
                final CheECState ecState = (che != null) ? che.getECState() : null;
                // One timestamp taken before the loop is used as the che state's last time.
                final Date currentTime = new Date();
                if (che == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                }
                // An empty list is only logged; the che state reset and the removal still run.
                List<WorkInstruction> workInstructions = currentWorkAssignment.getWorkInstructions(_context);
                if (workInstructions.isEmpty()) {
                    LOGGER.warn(String.format("Handle Exception Case: No work instruction(s) associated with %s", currentWorkAssignment.toLogString()));
                }
                for (final WorkInstruction workInstruction : workInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Undoing " + workInstruction.toLogString() + "...");
                    }
                    // Each instruction's move stage is rolled back before its dispatch flag and
                    // assignment link for the che kind are cleared.
                    _workInstructionHandler.rollbackMoveStage(workInstruction);
                    if (che != null) {
                        workExecution.setEcStateDispatchByCheKind(che, false);
                        workExecution.setWorkAssignmentByCheKind(che, null);
                    }
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("...successfully undid " + workInstruction.toLogString());
                    }
                }
                // A logged out che keeps its job step state; any other state is reset to IDLE.
                if (ecState != null && JobStepStatus.LOGGED_OUT != ecState.getJobStepStateEnum()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Undoing " + che.toLogString());
                    }
                    ecState.setJobStepStateEnum(JobStepStatus.IDLE);
                    ecState.setLastTime(currentTime);
                    // clear nominated chassis and chassis fetch bit for truck tractors
                    if (CheKind.isTT(che.getCheKind()) && ecState.getHasTrailerEnum() == HasTrailer.HAS_NOMINATED_TRAILER) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Clearing nominated chassis information, and chassis fetch bit for " + che.toLogString());
                        }
                        ecState.setHasTrailerEnum(HasTrailer.DOES_NOT_HAVE_TRAILER);
                        ecState.setAttachedChassisId("");
                        ecState.setChassisFetchReq(false);
                    }
                    // inApplyDispatchLock sets manual dispatch on the che so the che can hold off
                    // further automatic dispatch after the undo.
                    ecState.setManualDispatch(inApplyDispatchLock);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("...successfully undid " + che.toLogString());
                    }
                }
                //Update all changes we've made to objects.
                for (final WorkInstruction workInstruction : workInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                    workExecutionMapper.update(workExecution);
                }
                final IWorkAssignmentMapper workAssignmentMapper = _context.getWorkAssignmentMapper();
                // The assignment is removed even when it has no che or no instructions, both of
                // which are only logged.
                workAssignmentMapper.remove(currentWorkAssignment);
                if (ecState != null) {
                    final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);
                }
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        // The error is logged here before being wrapped, so callers need not log it again.
        if (actionResult.hasException()) {
            final String message = "Error undoing work assignment";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...undid %s", inWorkAssignment.toLogString()));
        }
    }

    /**
     * Detaches the work instruction from the work assignment, leaving its move stage unchanged.
     */
    public void undispatchWorkInstructionLeaveMoveStage(@NotNull final WorkAssignment inWorkAssignment,
                                                        @NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Detaching %s from %s leaving the move stage unchanged...", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
        // TRUE means the move stage is left unchanged.
        undispatchWorkInstruction(inWorkAssignment, inWorkInstruction, Boolean.TRUE);
    }

    /**
     * Detaches the work instruction from the work assignment, rolls back its move stage and updates
     * completion data for the work assignment. A carry underway move is reset to PLANNED, or to
     * CARRY_READY for a rail or vessel discharge sitting in a transfer zone.
     */
    public void undispatchWorkInstruction(@NotNull final WorkAssignment inWorkAssignment,
                                          @NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Detaching %s from %s...", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
        undispatchWorkInstruction(inWorkAssignment, inWorkInstruction, Boolean.FALSE);
    }

    /**
     * Runs as one write action; a failure is logged and rethrown as Ecn4Exception.
     */
    private void undispatchWorkInstruction(@NotNull final WorkAssignment inWorkAssignment,
                                           @NotNull final WorkInstruction inWorkInstruction,
                                           final boolean inIgnoreMoveStage) throws Ecn4Exception {
        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                // The current version is used for the work execution, but the move kind and
                // container are read from the argument.
                final WorkInstruction currentWorkInstruction = _workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                final WorkExecution workExecution = currentWorkInstruction.getWorkExecution();
                final Che che = currentWorkAssignment.getChe();
                if (che == null) {
                    LOGGER.warn(String.format("Handle Exception Case: No che associated with %s", currentWorkAssignment.toLogString()));
                }
                // The public overload passes TRUE here to skip both the CARRY_UNDERWAY reset and
                // rollbackMoveStage; only the assignment links and dispatch flags are cleared.
                if (inIgnoreMoveStage == false) {
                    if (WorkExecutionMoveStage.CARRY_UNDERWAY == workExecution.getMoveStageEnum()) {
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                        final WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum();
                        if (moveKind != null && moveKind.isRailOrVesselDischarge()) {
                            final Container container = inWorkInstruction.getContainer();
                            final PositionableHandler positionableHandler = new PositionableHandler(_context);
                            final IXpsYardBin fromBin = positionableHandler.getBin(container);
                            // The CARRY_READY override applies only when the container sits in a
                            // yard stack whose block is a transfer zone block; any other bin
                            // leaves the stage at PLANNED.
                            if (fromBin instanceof XpsYardStack) {
                                final IXpsYardBlock fromBlock = fromBin.getBlock();
                                if (fromBlock instanceof XpsTransferZoneBlock) {
                                    // The second setMoveStageEnum call replaces the PLANNED set
                                    // just above, so order matters: PLANNED must come first as the
                                    // default.
                                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                                }
                            }
                        }
                    }
                    // Runs after the CARRY_UNDERWAY handling, so the rollback sees the stage
                    // already reset to PLANNED or CARRY_READY.
                    _workInstructionHandler.rollbackMoveStage(currentWorkInstruction);
                }
                // A null che clears both the ITV and the che side, since the kind of the detached
                // assignment cannot be told; otherwise only the side matching the che kind is
                // cleared.
                if (che == null || CheKind.isTT(che.getCheKind())) {
                    workExecution.setItvWorkAssignment(null);
                    workExecution.setEcStateItvDispatch(false);
                }
                if (che == null || !CheKind.isTT(che.getCheKind())) {
                    workExecution.setCheWorkAssignment(null);
                    workExecution.setEcStateDispatch(false);
                }
                final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                workExecutionMapper.update(workExecution);
                // Completion data is recomputed after the detach so the assignment no longer
                // counts this instruction.
                currentWorkAssignment.updateCompletionData(_context);
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error detaching work instruction from work assignment";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...detached %s from %s", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
    }

    private void dispatchToITVWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                             @NotNull final WorkInstruction inWorkInstruction) {
        // Runs inside the caller's action; it writes nothing to the mappers itself.
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        workExecution.setItvWorkAssignment(inWorkAssignment);
        final Che dispatchedChe = inWorkAssignment.getChe();
        dispatchWorkInstruction(inWorkInstruction, dispatchedChe);
        inWorkAssignment.updateCompletionData(_context);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...assigned and dispatched %s to %s", inWorkInstruction.toLogString(), inWorkAssignment.toLogString()));
        }
    }

    /**
     * The eligibility check runs before any field is changed, so a rejected che leaves the
     * instruction as it was.
     */
    private void validateAndDispatchITVWorkAssignment(@NotNull final WorkAssignment inWorkAssignment,
                                                      @NotNull final WorkInstruction inWorkInstruction) {
        final Che dispatchedChe = inWorkAssignment.getChe();
        validateTTEligible(inWorkInstruction, dispatchedChe);
        dispatchToITVWorkAssignment(inWorkAssignment, inWorkInstruction);
    }

    /**
     * Eligibility of the new che is checked before the old assignment is touched, so a failing
     * check leaves the instruction on its old assignment.
     */
    private void rollbackExistingAndDispatchToNewWorkAssignment(@NotNull final WorkAssignment inRollBackWorkAssignment,
                                                                @NotNull final WorkAssignment inNewWorkAssignment,
                                                                @NotNull final WorkInstruction inWorkInstruction) throws Ecn4Exception {
        final Che dispatchedChe = inNewWorkAssignment.getChe();
        // if the new itv candidate has too many open jobs, then do not proceed
        validateTTEligible(inWorkInstruction, dispatchedChe);
        undispatchWorkInstruction(inRollBackWorkAssignment, inWorkInstruction);
        dispatchToITVWorkAssignment(inNewWorkAssignment, inWorkInstruction);
    }


    /**
     * The trailing 0 is passed through to the dispatcher's max dispatch check unchanged.
     */
    private void validateTTEligible(@NotNull final WorkInstruction inWorkInstruction,
                                    @NotNull final Che inChe) {
        _dispatcher.doMaxAllowedDispatchesCheck(inWorkInstruction, inChe,
                _dispatcher.getMaximumNumberOfDispatchedJobs(), 0);
    }


    /**
     * Reset the move stage of the given work instruction to PLANNED, unconditionally
     */
    public void resetMoveStage(@NotNull final WorkInstruction inWorkInstruction) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Resetting move stage %s..", inWorkInstruction.toLogString()));
        }
        AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(_context) {
            @Override
            protected void run(final ActionResult<Boolean> inResult) {
                final IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                final WorkInstruction latestWorkInstruction = _workInstructionHandler.getRequiredCurrentVersion(inWorkInstruction);
                final WorkExecution workExecution = latestWorkInstruction.getWorkExecution();
                // PLANNED is set whatever the current stage is, unlike undispatchWorkInstruction,
                // which resets only CARRY_UNDERWAY.
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.PLANNED, true);
                workExecutionMapper.update(workExecution);
            }
        };
        final ActionResult<Boolean> result = action.execute();
        // Failures are rethrown as is, without the logging and wrapping used by the other
        // operations.
        result.throwExceptionIfExists();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("....Successfully reset move stage %s...", inWorkInstruction.toLogString()));
        }
    }

    /**
     * Returns null when the container has no next instruction, belongs to a twin fetch or is not
     * dispatched to a che assignment.
     */
    @Nullable
    private WorkAssignment getWorkAssignmentIfDispatchedAsSingle(@NotNull final Container inContainer) throws Ecn4Exception {
        final AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(_context) {
            @Override
            protected void run(ActionResult<WorkAssignment> inResult) {
                final Container currentContainer = _containerHandler.getRequiredCurrentVersion(inContainer);
                final WorkInstruction currentWorkInstruction = currentContainer.getNextWorkInstruction(_context);
                if (currentWorkInstruction == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has no work instruction", currentContainer.toLogString()));
                    }
                    return;
                }
                final WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForFetch(currentWorkInstruction);
                // Twin moves are never reported as single, even when dispatched.
                if (relatedWorkInstruction != null) {
                    //This is an instruction part of a Twin Instruction Order.
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("twin discharge for %s", currentContainer.toLogString()));
                    }
                    return;
                }
                final WorkExecution currentWorkExecution = currentWorkInstruction.getWorkExecution();
                final WorkAssignment currentWorkAssignment = currentWorkExecution.getCheWorkAssignment();
                if (currentWorkAssignment == null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s has not been dispatched", currentWorkInstruction.toLogString()));
                    }
                    return;
                }
                // Replicated so the result can be used outside the read action.
                inResult.setResultValue(DomainObjectHandler.replicate(currentWorkAssignment, 0));
            }
        };
        ActionResult<WorkAssignment> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Unable to extract work instruction from " + inContainer.toLogString();
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        final WorkAssignment outWorkAssignment = actionResult.getResultValue();
        return outWorkAssignment;
    }

    /**
     * Finds dispatched work assignments whose containers were discharged at a point of work other than
     * the planned one, waits for the work instructions to move to the new queue, then cancels the
     * assignment on the che and undoes it.
     */
    public void checkForDischargeFromWrongPow(@NotNull final List<Container> inDischargeContainers) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for Discharge from Wrong pow for " + Ecn4Util.concatenateLogStrings(inDischargeContainers));
        }
        final AbstractReadAction<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>> action = new AbstractReadAction<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>>(_context) {
            @Override
            protected void run(final ActionResult<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>> inResult) {
                // Containers with no current version are dropped silently.
                final List<Container> currentContainers = new ArrayList<>();
                for (Container container : inDischargeContainers) {
                    container = _containerHandler.getCurrentVersion(container);
                    if (container != null) {
                        currentContainers.add(container);
                    }
                }
                List<WorkAssignment> retWorkAssignment = new ArrayList<>();
                List<WorkInstruction> retWorkInstructions = new ArrayList<>();
                List<Long> retFetchCheIds = new ArrayList<>();
                final List<WorkInstruction> workInstructions = _containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);
                for (final WorkInstruction workInstruction : workInstructions) {
                    final WorkExecution workExecution = workInstruction.getWorkExecution();
                    final WorkAssignment workAssignment = workExecution.getCheWorkAssignment();
                    if (workAssignment == null) {
                        // only proceed if the instruction is work assigned
                        continue;
                    }
                    final Long fetchCheID = workExecution.getFetchCheId();
                    // A fetch che id of 0 means the container has no fetch che and is skipped; a
                    // null value here would throw on unboxing.
                    if (fetchCheID.longValue() == 0) {
                        // no fetch che, exclude this container.
                        continue;
                    }
                    final WorkQueue workQueue = workInstruction.getQueue();
                    if (workQueue == null) {
                        continue;
                    }
                    PointOfWork currentPointOfWork = workQueue.getCurrentPointOfWork(_context);
                    if (currentPointOfWork == null) {
                        // no current point of work, leave as is.
                        continue;
                    }
                    // Only a point of work whose che differs from the fetch che counts as a
                    // discharge at the wrong pow.
                    if (currentPointOfWork.getCheId().equals(fetchCheID)) {
                        // the fetch is at the planned pow, leave as is.
                        continue;
                    }
                    final Che che = workAssignment.getChe();
                    // A work assignment is collected once even if several of its instructions
                    // qualify, keeping the three result lists aligned one entry per assignment.
                    if (che == null || retWorkAssignment.contains(workAssignment)) {
                        // no che, or the work assignment was already collected, leave as is.
                        continue;
                    }
                    retWorkAssignment.add(workAssignment);
                    retWorkInstructions.add(workInstruction);
                    retFetchCheIds.add(fetchCheID);
                    if (LOGGER.isDebugEnabled()) {
                        final Container container = workInstruction.getContainer();
                        final PointOfWork newPointOfWork = _pointOfWorkHandler.getPOWByCheID(fetchCheID);
                        final String newPointOfWorkName = (newPointOfWork != null) ? newPointOfWork.getName() : "";
                        LOGGER.debug(String.format("Found dispatched container %s planned discharged in pow %s actually discharged on %s reset che %s ",
                                container.getEquipmentId(), currentPointOfWork.getName(), newPointOfWorkName, che.getNaturalKey()));
                    }
                }
                // Results are replicated so they can be used after the read action ends.
                inResult.setResultValue(new TripleValue<>(DomainObjectHandler.replicate(retWorkAssignment, 0),
                        DomainObjectHandler.replicate(retWorkInstructions, 0), retFetchCheIds));
            }
        };
        final ActionResult<TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>>> actionResult = action.execute();
        if (actionResult.hasException()) {
            final String message = "Error Detecting Discharge from wrong POW";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }
        final TripleValue<List<WorkAssignment>, List<WorkInstruction>, List<Long>> result = actionResult.getResultValue();
        assert result != null;
        final List<WorkAssignment> workAssignments = result.getFirst();
        // The list is always set by the read action, so this return is reached only if it yields
        // null.
        if (workAssignments == null) {
            return;
        }
        final List<WorkInstruction> workInstructions = result.getSecond();
        assert workInstructions != null;
        final List<Long> fetchCheIDs = result.getThird();
        assert fetchCheIDs != null;

        // Blocks until each collected instruction shows up in a queue at one of the fetch che
        // points of work, or until its 5 second gate expires, before any cancel is pushed.
        waitForWorkInstructionUpdatefromXPS(workInstructions, fetchCheIDs);
        for (final WorkAssignment workAssignment : workAssignments) {
            final Che che = workAssignment.getChe();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Pushing cancel of %s to %s", workAssignment.toLogString(), che.toLogString()));
            }
            // The cancel goes to the che before the assignment is undone and removed from the
            // store.
            pushCancel(che.getNaturalKey(), CheResetStyle.ABANDON_JOB, ImmutableList.of());
            // Passing false leaves manual dispatch off on the che state after the undo.
            undoWorkAssignment(workAssignment, false);
        }
    }

    private void waitForWorkInstructionUpdatefromXPS(@NotNull final List<WorkInstruction> inWorkInstructions,
                                                     @NotNull final List<Long> inFetchCheIDs) {
        // A set because the same fetch che id can appear once per collected instruction.
        final Set<Long> fetchCheIDs = new HashSet<>(inFetchCheIDs);
        final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(_context);
        for (final WorkInstruction workInstruction : inWorkInstructions) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Waiting for %s to be updated to new queue by SPARCS...", workInstruction.toLogString()));
            }
            // Each instruction gets its own 5 second wait, so n instructions can take up to 5n
            // seconds in total.
            gate.waitFor(5, TimeUnit.SECONDS, WorkInstruction.class, new IDomainObjectFilter() {
                @Override
                public boolean accept(@NotNull IDomainObject inCandidate) {
                    final WorkInstruction workInstructionCandidate = (WorkInstruction) inCandidate;
                    if (workInstructionCandidate.equalsByKey(workInstruction) == false) {
                        return false;
                    }
                    final WorkQueue workQueue = workInstructionCandidate.getQueue();
                    if (workQueue == null) {
                        return false;
                    }
                    PointOfWork currentPointOfWork = workQueue.getCurrentPointOfWork(_context);
                    if (currentPointOfWork == null) {
                        return false;
                    }
                    // Accepts when the instruction's current point of work belongs to any
                    // collected fetch che, not necessarily its own.
                    if (currentPointOfWork.getCheId() != null && fetchCheIDs.contains(currentPointOfWork.getCheId())) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("...received update for WI moving queue, %s was moved to %s", workInstruction.toLogString(), workInstructionCandidate.toLogString()));
                        }
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Checks if work assignment is for twins, which is suspicious if the user discharged
     * a single container, and un-dispatches the work instruction for the other
     * (un-discharged) container, if suspicion is confirmed.
     */
    public void checkForSingleInsteadOfTwin(@NotNull Container inContainer) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for single container discharged instead of twin: " +
                    inContainer.toLogString());
        }

        AbstractAction<DoubleValue<WorkAssignment, List<WorkInstruction>>> action =
                new AbstractReadAction<DoubleValue<WorkAssignment, List<WorkInstruction>>>(_context) {
                    @Override
                    protected void run(ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> inResult) {

                        // Work with the current version of the container
                        Container currentContainer = _containerHandler.getRequiredCurrentVersion(inContainer);

                        // The next work instruction of the current container version is used, not
                        // the passed-in copy, because the passed-in version may be stale.
                        WorkInstruction currentWorkInstruction = currentContainer.getNextWorkInstruction(_context);

                        if (currentWorkInstruction == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s has no work instruction",
                                        currentContainer.toLogString()));
                            }
                            return;
                        }
                        WorkExecution currentWorkExecution = currentWorkInstruction.getWorkExecution();

                        // A work instruction without a che work assignment has not been
                        // dispatched, so there is no twin to break up.
                        WorkAssignment currentWorkAssignment = currentWorkExecution.getCheWorkAssignment();
                        if (currentWorkAssignment == null) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format("%s has not been dispatched",
                                        currentWorkInstruction.toLogString()));
                            }
                            return;
                        }


                        List<WorkInstruction> currentAssignmentWorkInstructions =
                                currentWorkAssignment.getWorkInstructions(_context);

                        // The work assignment and its instructions are replicated because they are
                        // used after this read action ends, in a separate write action.
                        inResult.setResultValue(new DoubleValue<WorkAssignment, List<WorkInstruction>>(
                                DomainObjectHandler.replicate(currentWorkAssignment, 0),
                                DomainObjectHandler.replicate(currentAssignmentWorkInstructions, 0)));
                    }
                };

        ActionResult<DoubleValue<WorkAssignment, List<WorkInstruction>>> readActionResult
                = action.execute();

        if (readActionResult.hasException()) {
            String message = "Unable to extract work instructions from " + inContainer.toLogString();
            Throwable actionException = readActionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        DoubleValue<WorkAssignment, List<WorkInstruction>> resultValue = readActionResult.getResultValue();
        // A null result means the read action returned early: no work instruction or no work
        // assignment.
        if (resultValue == null) {
            return;
        }
        final WorkAssignment workAssignment = resultValue.getFirst();
        if (workAssignment == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... no work assignment for discharged container");
            }
            return;
        }

        final List<WorkInstruction> dispatchedWorkInstructions = resultValue.getSecond();
        // A work assignment holding one instruction or fewer is not a twin; only two or more show
        // a twin that was discharged as a single.
        if (dispatchedWorkInstructions ==null || dispatchedWorkInstructions.size() <= 1) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... the work assignment was not for a twin");
            }
            return;
        }

        // Undispatch the work instructions of the other containers in a separate write action
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("... detected single container discharged instead of twin: " +
                    inContainer.toLogString());
        }

        // Undispatching happens in its own write action, after the read has finished, using the
        // replicated objects.
        AbstractAction<Void> actionUndispatch =
                new AbstractWriteAction<Void>(_context) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
                        for (WorkInstruction workInstruction : dispatchedWorkInstructions) {
                            // Containers are matched by natural key because the replicated
                            // instructions are separate objects from inContainer; every
                            // instruction except the discharged container's own is undispatched.
                            if (!workInstruction.getContainer().getNaturalKey().equals(inContainer.getNaturalKey())) {
                                if (LOGGER.isDebugEnabled()) {
                                    Che che = workAssignment.getChe();
                                    LOGGER.debug(String.format("... Undispatching undischarged work instruction for container %s from %s",
                                            inContainer.toLogString(), che.toLogString()));
                                }
                                undispatchWorkInstruction(workAssignment, workInstruction);
                            }
                        }
                    }
                };

        // The result of this action is not checked, so a failure to undispatch does not reach the
        // caller as an exception.
        actionUndispatch.execute();
    }

    /**
     * If a twin was discharged instead of a single, this will push a cancel to the che and
     * undo the work assignment of the single.
     */
    public void checkForTwinInsteadOfSingle(@NotNull List<Container> inDischargeContainers) throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for twin containers discharged instead of single: " +
                    Ecn4Util.concatenateLogStrings(inDischargeContainers));
        }
        // With fewer than two containers no twin was discharged, so there is nothing to check.
        if (inDischargeContainers.size() < 2) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("... there are less than two containers");
            }
            return;
        }

        for (Container inDischargeContainer : inDischargeContainers) {
            // A non-null result means this container's work assignment was dispatched as a single
            // while it came off as part of a twin.
            WorkAssignment workAssignment = getWorkAssignmentIfDispatchedAsSingle(inDischargeContainer);
            if (workAssignment == null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("... the work assignment is not for a single");
                }
                continue;
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("... detected twin containers discharged instead of single: %s",
                        inDischargeContainer.toLogString()));
            }

            Che che = workAssignment.getChe();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Pushing cancel of %s to %s", workAssignment.toLogString(), che.toLogString()));
            }
            // The cancel is pushed to the che before the work assignment is undone.
            pushCancel(che.getNaturalKey(), CheResetStyle.ABANDON_JOB, ImmutableList.of());
            undoWorkAssignment(workAssignment, false);
        }
    }


    /**
     * Checks two discharged containers for twins dispatched out of sequence, and moves their
     * work instructions so that the twins are dispatched together. Work assignments left
     * without work instructions are cancelled and undone.
     */
    public void checkForOutOfSequenceTwins(@NotNull  final List<Container> inDischargeContainers)
                                           throws Ecn4Exception {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Checking for out of sequence twins for containers: " +
                    Ecn4Util.concatenateLogStrings(inDischargeContainers));
        }
        // Out of sequence twins are only looked for with exactly two containers; three or more are
        // not treated as a twin pair.
        final int numberContainersGrouped = 2;
        if (inDischargeContainers.size()  != numberContainersGrouped) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "No out of sequence twins for %s, only applies if there are %d, containers only %d in this case",
                        Ecn4Util.concatenateLogStrings(inDischargeContainers), numberContainersGrouped, inDischargeContainers.size()));
            }
            return;
        }

        final AbstractAction<List<WorkAssignment>> action =
                new AbstractWriteAction<List<WorkAssignment>>(_context) {
                    @Override
                    protected void run(ActionResult<List<WorkAssignment>> inResult) throws Ecn4Exception {


                        // Work with the current versions of the containers
                        final List<Container> currentContainers = new ArrayList<Container>();

                        for (final Container container : inDischargeContainers) {
                            // Containers without a current version are dropped, so fewer than two
                            // may remain; the count check below then ends the action.
                            Container currentVersion = _containerHandler.getCurrentVersion(container);
                            if (currentVersion != null) {
                                currentContainers.add(currentVersion);
                            }

                        }


                        final List<WorkAssignment> workAssignmentList = new ArrayList<WorkAssignment>();
                        final List<WorkInstruction> workInstructions =
                                    _containerHandler.getFirstNextWorkInstructionsFromContainers(currentContainers);

                        // Both containers need a next work instruction, otherwise no pair can be
                        // rearranged.
                        if (workInstructions.size() != numberContainersGrouped) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(String.format(
                                        "Could not process out of sequence twins, because only %d WIs found for %d containers %s",
                                        workInstructions.size(), numberContainersGrouped,
                                        Ecn4Util.concatenateLogStrings(inDischargeContainers)));
                            }
                            return;
                        }

                        WorkInstruction firstWorkInstruction = workInstructions.get(0);
                        WorkExecution firstWorkExecution = firstWorkInstruction.getWorkExecution();
                        WorkAssignment firstWorkAssignment = firstWorkExecution.getCheWorkAssignment();
                        Che firstWAChe = firstWorkAssignment != null ? firstWorkAssignment.getChe() : null;
                        // A che that cannot twin-lift does not block the swap; it is only logged,
                        // since the driver splits the twins at the quay.
                        if (firstWAChe != null && !firstWAChe.getTwinLiftCapable()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(
                                        "Out of sequence twins - %s, %s can't twinlift but allowing swap, driver will break twins at quay",
                                        Ecn4Util.concatenateLogStrings(inDischargeContainers), firstWAChe.toLogString()));
                            }
                        }
                        if (firstWorkAssignment != null) {
                            workAssignmentList.add(firstWorkAssignment);
                        }

                        // Index 0 is the reference instruction, so only the second of the two is
                        // walked; the loop runs at most once and every branch that acts ends it.
                        for (WorkInstruction currentWorkInstruction : workInstructions.subList(1, workInstructions.size())) {
                            final WorkExecution currentWorkExecution = currentWorkInstruction.getWorkExecution();
                            final WorkAssignment currentWorkAssignment = currentWorkExecution.getCheWorkAssignment();
                            if (currentWorkAssignment != null) {
                                workAssignmentList.add(currentWorkAssignment);
                            }

                            // Neither instruction is dispatched, so there is no work assignment to
                            // join and nothing to move.
                            if (firstWorkAssignment == null && currentWorkAssignment == null) {
                                break;
                            }
                            // The first instruction is dispatched but the second is not; the
                            // undispatched one joins the first's work assignment, which stays.
                            if (firstWorkAssignment != null && currentWorkAssignment == null && currentWorkInstruction.isTwinnedForCarry()) {
                                putSecondUndispatchedContainerWithTwin(
                                        firstWorkInstruction, firstWorkAssignment, currentWorkInstruction);
                                break;
                            }
                            // Reached only when the second instruction has a work assignment,
                            // since the case where both lack one already broke out, so
                            // currentWorkAssignment is not null here.
                            if (firstWorkAssignment == null && firstWorkInstruction.isTwinnedForCarry()) {
                                // The undispatched first work instruction joins the current work assignment
                                final Che currentChe = currentWorkAssignment.getChe();
                                if (currentChe != null && !currentChe.getTwinLiftCapable()) {
                                    if (LOGGER.isDebugEnabled()) {
                                        LOGGER.debug(String.format(
                                                "Out of sequence twins - %s, %s can't twinlift but allowing swap, driver will break twins at quay",
                                                firstWorkInstruction.toLogString(), currentChe.toLogString()));
                                    }
                                }
                                putSecondUndispatchedContainerWithTwin(
                                        currentWorkInstruction, currentWorkAssignment, firstWorkInstruction);
                                break;
                            }

                            // Both instructions are dispatched, but to different work assignments,
                            // which is the out of sequence case; equal keys mean they already ride
                            // together and nothing changes.
                            if (firstWorkAssignment != null && currentWorkAssignment != null &&
                                    !firstWorkAssignment.equalsByKey(currentWorkAssignment)) {
                                final Che firstChe = firstWorkAssignment.getChe();
                                Che currentChe = currentWorkAssignment.getChe();
                                final CheHandler cheHandler = CheHandler.getCheHandler(currentChe, _context);
                                // The swap is allowed if either che could lift both containers,
                                // because after the swap both containers end up on the first che's
                                // work assignment.
                                final Boolean allowSwap = cheHandler.canCheLiftTheseContainers(currentContainers, currentChe) ||
                                        cheHandler.canCheLiftTheseContainers(currentContainers, firstChe);
                                if (allowSwap) {
                                    swapOutOfSequenceTwins(firstWorkInstruction, firstWorkAssignment,
                                            currentWorkInstruction, currentWorkExecution, currentWorkAssignment);
                                } else {
                                    // Neither che passes the lift check, so both work assignments
                                    // are left as they are and only a warning is written.
                                    LOGGER.warn(String.format("Out of sequence twins - %s & %s violate che max weight. Do not consider swaps",
                                            firstWorkInstruction.toLogString(), currentWorkInstruction.toLogString()));
                                }
                            }

                        }
                        // The result holds every work assignment that was looked at, not only
                        // changed ones; each is checked again afterwards and cancelled if left
                        // empty.
                        inResult.setResultValue(workAssignmentList);
                    }


                    private void swapOutOfSequenceTwins(@NotNull final WorkInstruction inFirstWorkInstruction,
                                                        @NotNull final WorkAssignment inFirstWorkAssignment,
                                                        @NotNull final WorkInstruction inCurrentWorkInstruction,
                                                        @NotNull final WorkExecution inCurrentWorkExecution,
                                                        @NotNull final WorkAssignment inCurrentWorkAssignment)
                            throws Ecn4Exception {

                        // The first instruction's old carry companion, if it is not the current
                        // instruction, must leave the first work assignment so the current
                        // instruction can take its place.
                        WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForCarry(
                                inFirstWorkInstruction, _context);
                        if (relatedWorkInstruction != null && !relatedWorkInstruction.equalsByKey(inCurrentWorkInstruction)) {
                            undispatchWorkInstruction(inFirstWorkAssignment, relatedWorkInstruction);

                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(
                                        "...removed and undispatched %s from its companion %s",
                                        relatedWorkInstruction.toLogString(), inFirstWorkInstruction.toLogString()));
                            }
                        }
                        // The current instruction is removed from its own work assignment before
                        // being re-pointed, so it is never counted in two assignments at once.
                        undispatchWorkInstruction(inCurrentWorkAssignment, inCurrentWorkInstruction);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(
                                        "...removed and undispatched %s from its companion", inCurrentWorkInstruction.toLogString()));
                        }


                        // The work execution is re-pointed and saved before completion data is
                        // recomputed, so the recount sees the new member.
                        inCurrentWorkExecution.setCheWorkAssignment(inFirstWorkAssignment);
                        IWorkExecutionMapper workExecMapper = _context.getWorkExecutionMapper();
                        workExecMapper.update(inCurrentWorkExecution);
                        inFirstWorkAssignment.updateCompletionData(_context);
                        final Che firstChe = inFirstWorkAssignment.getChe();
                        dispatchWorkInstruction(inCurrentWorkInstruction, firstChe);
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format(
                                    "...assigned and dispatched %s as a new companion of %s",
                                    inCurrentWorkInstruction.toLogString(), inFirstWorkInstruction.toLogString()));
                        }

                        // The displaced companion is handed to the current work assignment, so the
                        // two work assignments trade instructions instead of one being stranded.
                        if (relatedWorkInstruction != null && !relatedWorkInstruction.equalsByKey(inCurrentWorkInstruction)) {
                            relatedWorkInstruction.getWorkExecution().setCheWorkAssignment(
                                inCurrentWorkAssignment);
                            workExecMapper.update(relatedWorkInstruction.getWorkExecution());
                            inCurrentWorkAssignment.updateCompletionData(_context);
                            final Che currentChe = inCurrentWorkAssignment.getChe();
                            dispatchWorkInstruction(relatedWorkInstruction, currentChe);
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug(String.format(
                                        "...assigned and dispatched %s as a new companion",
                                        relatedWorkInstruction.toLogString()));
                            }
                        }
                    }
                };
        final ActionResult<List<WorkAssignment>> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error checking for out of sequence twins";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(
                    "Error checking for out of sequence twins", actionException), actionException);
            throw new Ecn4Exception("Error checking for out of sequence twins", actionException);
        }

        // The result is null when the write action returned early, for example when two work
        // instructions were not found, and then nothing is cancelled.
        final List<WorkAssignment> workAssignments = actionResult.getResultValue();
        if (workAssignments != null) {
            for (final WorkAssignment assignment : workAssignments) {
                // Each assignment is checked in its own action after the swap has committed, so
                // the instruction count reflects the moves.
                final AbstractAction<Boolean> writeAction  = new AbstractWriteAction<Boolean>(_context) {
                    @Override
                    protected void run(ActionResult<Boolean> inResult) {
                        // True only when the work assignment has no work instructions left; only
                        // then is it cancelled and undone.
                        inResult.setResultValue(assignment.getWorkInstructions(_context).size() < 1);
                    }
                };
                ActionResult<Boolean> writeActionResult = writeAction.execute();
                final Boolean result = writeActionResult.getResultValue();
                // A null result, from a failed action, is treated like a non-empty assignment, so
                // nothing is cancelled.
                if (result != null && result) {
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format(
                                "Pushing cancel of %s to %s", assignment.toLogString(),
                                assignment.getChe().toLogString()));
                    }
                    pushCancel(assignment.getChe().getNaturalKey(), CheResetStyle.ABANDON_JOB, ImmutableList.of());
                    undoWorkAssignment(assignment, false);
                }
            }
        }

    }

    /**
     * Moves the moving work instruction into the staying work assignment as the new companion of the
     * staying work instruction, undispatching the staying work instruction's other companions first.
     */
    private void putSecondUndispatchedContainerWithTwin(@NotNull final WorkInstruction inStayingWorkInstruction,
                                                        @NotNull final WorkAssignment inStayingWorkAssignment,
                                                        @NotNull final WorkInstruction inMovingWorkInstruction)
            throws Ecn4Exception {

        WorkInstruction relatedWorkInstruction = _workInstructionHandler.getTwinCompanionForFetch(
                inStayingWorkInstruction);
        // The staying instruction's fetch companion is removed unless it is already the moving
        // instruction.
        if (relatedWorkInstruction != null &&
                !relatedWorkInstruction.equalsByKey(inMovingWorkInstruction)) {
            undispatchWorkInstruction(inStayingWorkAssignment, relatedWorkInstruction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "...removed and undispatched %s from its companion %s",
                        relatedWorkInstruction.toLogString(), inStayingWorkInstruction.toLogString()));
            }
        }
        List<WorkInstruction> stayingWorkInstructionList =
                inStayingWorkAssignment.getWorkInstructions(_context);
        // Any other instruction still in the staying work assignment is undispatched too, so
        // afterwards it holds only the staying and moving instructions.
        for (WorkInstruction workInstruction : stayingWorkInstructionList) {
            if (workInstruction.equalsByKey(inStayingWorkInstruction)) {
                continue;
            }
            undispatchWorkInstruction(inStayingWorkAssignment, workInstruction);
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format(
                        "...removed and undispatched %s from its previous companion %s",
                        workInstruction.toLogString(), inStayingWorkInstruction.toLogString()));
            }
        }

        WorkExecution movingWorkExecution = inMovingWorkInstruction.getWorkExecution();
        // The moving work execution is re-pointed and saved before completion data is recomputed
        // and the instruction dispatched to the staying che.
        movingWorkExecution.setCheWorkAssignment(inStayingWorkAssignment);
        IWorkExecutionMapper workExecMapper = _context.getWorkExecutionMapper();
        workExecMapper.update(movingWorkExecution);
        inStayingWorkAssignment.updateCompletionData(_context);
        Che dispatchedChe = inStayingWorkAssignment.getChe();
        dispatchWorkInstruction(inMovingWorkInstruction, dispatchedChe);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format(
                    "...assigned and dispatched %s as a new companion of %s",
                    inMovingWorkInstruction.toLogString(), inStayingWorkInstruction.toLogString()));
        }

    }

    /**
     * Updates the current location of a che against its current work assignment, and records its
     * position coordinates when given.
     * @throws com.talbero.ecn4.Ecn4Exception thrown if updated fails
     */
    public void updateCheLocation(@NotNull final Che inChe, @NotNull final String inLocation,
                                  @Nullable final XmlRdtPosition inXmlRdtPosition,
                                  @NotNull final Boolean inUpdateJobStepState) throws Ecn4Exception {
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug(String.format("Updating progress of %s at location %s...",
                    inChe.toLogString(), inLocation));
        }

        final AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {
                final CheHandler cheHandler = CheHandler.getCheHandler(inChe, _context);
                // The current version of the che is used, not the passed-in copy, which may be
                // stale.
                final Che che = cheHandler.getRequiredCurrentVersion(inChe);
                final WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(_context);
                CheECState ecState = che.getECState();
                // When inUpdateJobStepState is false, the location is applied without setting the
                // job step state.
                if (inUpdateJobStepState) {
                    cheHandler.applyLocationUpdate(che, currentWorkAssignment, inLocation);
                } else {
                    cheHandler.applyLocationUpdateDontSetJBSS(che, currentWorkAssignment, inLocation);
                }
                // Coordinates are recorded only when a position with an XY point is given;
                // otherwise the earlier coordinates stay.
                if (inXmlRdtPosition != null) {
                    Point3D xyPos = inXmlRdtPosition.getXYPosition();
                    if (xyPos != null) {
                        ecState.setCheLocPDSCoordinates(xyPos);
                    }

                }
                final ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                // The EC state is saved even when no coordinates changed, because the location
                // update may have changed it.
                cheECStateMapper.update(ecState);
                // Fetch or put ready time is updated last, after the location and state are
                // applied.
                TruckOperations.updateFetchOrPutReadyTime(che, _context);
            }
        };
        final ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message =  "Error updating work assignment progress";
            final Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(
                    "Error updating work assignment progress", actionException), actionException);
            throw new Ecn4Exception("Error updating work assignment progress", actionException);
        }
        if ( LOGGER.isDebugEnabled() ) {
            LOGGER.debug(String.format("...updated progress of %s at location %s",
                    inChe.toLogString(), inLocation));
        }

    }
    
    public void updateCheLocation(@NotNull final WorkAssignment inWorkAssignment, @NotNull final String inLocation) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Updating progress of %s at location %s...", inWorkAssignment.toLogString(), inLocation));
        }

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                // The work assignment is re-read inside the write action, so a stale caller copy
                // is not what gets updated.
                WorkAssignment workWA = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                Che che = workWA.getChe();
                if (che == null) {
                    throw new IllegalArgumentException(String.format("%s has no Che set", workWA.toErrorString()));                    
                }
                // The Che state is read before the location is applied. The same object is then
                // persisted after applyLocationUpdate.
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(workWA);
                CheECState ecState = che.getECState();
                _cheHandler.applyLocationUpdate(che, currentWorkAssignment, inLocation);
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(ecState);

                // This runs after the state is persisted and inside the same write action.
                TruckOperations.updateFetchOrPutReadyTime(che, _context);
            }
        };
        ActionResult<Void> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error updating work assignment progress";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...updated progress of %s at location %s", inWorkAssignment.toLogString(), inLocation));
        }
    }

    public boolean updateCheJobStepStatus(@NotNull final CheNaturalKey inChe) {
        AbstractAction<Boolean> action = new AbstractWriteAction<Boolean>(_context) {

            @Override
            protected void run(final ActionResult<Boolean> inResult) {

                // An unknown CHE is logged and reported as false instead of throwing.
                Che che = _cheHandler.getCheByNaturalKey(inChe);
                if (che == null) {
                    LOGGER.error(String.format("Tried to set the job step status on null che %s", inChe));
                    inResult.setResultValue(false);
                    return;
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                List<WorkInstruction> cheWorkInstructions = _cheHandler.getCheWorkInstructions(che);
                // A handler is built from this CHE's work instructions, which may differ from the
                // shared _cheHandler.
                CheHandler cheHandler = CheHandler.getCheHandler(cheWorkInstructions, _context);
                boolean jobStepChanged = cheHandler.updateJobStepStatus(che, workAssignment);
                if (jobStepChanged) {
                    CheECState ecState = che.getCheECState();
                    ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                    cheECStateMapper.update(ecState);
                }
                inResult.setResultValue(jobStepChanged);
            }
        };

        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean retval = actionResult.getResultValue();
        // A missing result counts as "no job step change".
        return retval != null ? retval : false;
    }

    public void processLiftForCarryAction(@NotNull final WorkAssignment inWorkAssignment,
                                          final String inChePosition,
                                          final List<IKeyHolder<WorkInstruction>> inWorkInstructions) throws Ecn4Exception {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Lifting %s...", inWorkAssignment.toLogString()));
        }

        // Update the work executions and the CheECState in one write action
        AbstractAction<Che> action = new AbstractWriteAction<Che>(_context) {

            boolean _isRequireHandler;
            Che _che;

            @Override
            protected void run(ActionResult<Che> inResult) {
                WorkAssignment currentWorkAssignment = _workAssignmentHandler.getRequiredCurrentVersion(inWorkAssignment);
                _che = currentWorkAssignment.getChe();
                if (_che == null) {
                    throw new IllegalArgumentException(String.format("%s has no CHE set", currentWorkAssignment.toErrorString()));
                }
                // The result holds a replica of the CHE so the caller can still use its natural
                // key after the write action ends.
                inResult.setResultValue(DomainObjectHandler.replicate(_che, 0));
                // The operating mode is read once per lift. It decides for every WI whether the
                // move stage moves to CARRY_UNDERWAY.
                _isRequireHandler = CheOperatingMode.REQUIRE_HANDLER.equals(_che.getCheOperatingModeEnum());
                List<WorkInstruction> workAssignmentWorkInstructions = currentWorkAssignment.getWorkInstructions(_context);
                if (workAssignmentWorkInstructions.isEmpty()) {
                    throw new IllegalArgumentException(String.format("%s is not linked to any work instructions", inWorkAssignment.toErrorString()));
                }

                // Reject the lift of vessel work instructions that have not been discharged yet
                for (WorkInstruction workInstruction : workAssignmentWorkInstructions) {
                    // Skip validation on TBD WIs
                    if (workInstruction.isDispatchedToTbdUnit()) {
                        continue;
                    }

                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    Character fromQual = workInstruction.getFromLocType(_context);
                    WorkExecutionMoveStage currMoveStage = workExecution.getMoveStageEnum();

                    if (fromQual == null) {
                        throw new IllegalArgumentException(String.format("%s has a null from qual", workInstruction.toErrorString()));
                    }
                    if (currMoveStage == null) {
                        throw new IllegalArgumentException(String.format("%s has a null from WorkExecutionMoveStage", workInstruction.toErrorString()));
                    }

                    boolean vsLoad = Ecn4Util.toPrimitiveDefaultFalse(_sharedParameterHandler.getEcParameterAsBoolean(EcParameter.VS_LOAD));

                    // A vessel-sourced WI may be lifted only while its move stage is at or after
                    // CARRY_READY and before COMPLETE, that is after discharge and before
                    // completion. The check is waived when the VS_LOAD parameter is true or the
                    // CHE kind is WSVGC.
                    if (fromQual == 'V' && (!currMoveStage.isAfterOrEqual(WorkExecutionMoveStage.CARRY_READY) || !currMoveStage.isBefore(WorkExecutionMoveStage.COMPLETE)) &&
                            !vsLoad && !CheKind.WSVGC.equals(_che.getCheKindEnum())) {
                        throw new IllegalArgumentException(String.format("%s has not been discharged yet", workInstruction.toErrorString()));
                    }
                }

                // Update the move stage of the modified wis and the CheECState
                // A subset of the work assignment work instructions may be given to update. If this set is empty, we update them all
                List<WorkInstruction> workInstructionsToUpdate = inWorkInstructions.isEmpty() ? workAssignmentWorkInstructions : ImmutableList.copyOf(
                        Iterables.transform(inWorkInstructions, new Function<IKeyHolder<WorkInstruction>, WorkInstruction>() {
                            @Override
                            public WorkInstruction apply(@Nullable IKeyHolder<WorkInstruction> inWorkinstructionKey) {
                                if (inWorkinstructionKey == null) {
                                    return null;
                                }
                                return _workInstructionHandler.get(inWorkinstructionKey);
                            }
                        }));

                for (WorkInstruction workInstruction : workInstructionsToUpdate) {
                    updateWorkExecution(workInstruction);
                    // The CHE state is recalculated and persisted once per WI, so its estimates
                    // reflect the work assignment after each work execution update.
                    updateCheECState(currentWorkAssignment);
                }

            }

            private void updateWorkExecution(@NotNull WorkInstruction inWorkInstruction) {
                // A WI with no move kind is handled as OTHR, so it never counts as a RECV move and
                // its fetch history is always set.
                WorkInstructionMoveKind moveKind = inWorkInstruction.getMoveKindEnum() != null ? inWorkInstruction.getMoveKindEnum() : WorkInstructionMoveKind.OTHR;

                updateMoveStateAndPutChe(inWorkInstruction, moveKind);

                // This reads the raw move kind, so a WI with no move kind counts as not a road
                // move and gets a carry CHE.
                boolean isRoadMove = inWorkInstruction.getMoveKindEnum() != null && inWorkInstruction.getMoveKindEnum().isRoadMove();

                WorkExecution workExecution = inWorkInstruction.getWorkExecution();

                // We do not want to backfill this history for recv moves
                if (!WorkInstructionMoveKind.RECV.equals(moveKind)) {
                    workExecution.setHistoryChe(WorkExecutionHistoryCheKind.FETCH, _che, TimeUtils.getCurrentTime(), false);
                }

                // Set the carry CHE only if this WI is NOT a road move
                Che carryChe = _cheHandler.getCheByCheID(workExecution.getCarryCheId());
                if (!isRoadMove) {
                    // Detect an ITV<->ITV lift swap
                    if (carryChe != null && carryChe.getCheKind().equals(_che.getCheKind())) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(String.format("Detected a swap on lift for %s, overwriting carryChe from %s to %s", inWorkInstruction.toLogString(), carryChe.toLogString(), _che.toLogString()));
                        }
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, _che, TimeUtils.getCurrentTime(), true);
                    } else {
                        workExecution.setHistoryChe(WorkExecutionHistoryCheKind.CARRY, _che, TimeUtils.getCurrentTime(), false);
                    }
                }

                IWorkExecutionMapper workExecMapper = _context.getWorkExecutionMapper();
                workExecMapper.update(workExecution);
            }

            private void updateMoveStateAndPutChe(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkInstructionMoveKind inMoveKind) {
                WorkExecution workExecution = inWorkInstruction.getWorkExecution();

                // A CHE that requires a handler keeps its current move stage and put CHE, so the
                // lift records only history for it.
                if (_isRequireHandler) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("%s not set to CARRY_UNDERWAY because %s requires a handler (check operating mode)", inWorkInstruction.toLogString(),
                                _che.toLogString()));
                    }
                    return;
                }

                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);

                // Check the operating mode of the CHE and if it is self completing and not the anticipated put CHE,
                // then update the putChe on the workExecution at the moment of the lift

                boolean isSelfComplete = CheOperatingMode.SELF_COMPLETE.equals(_che.getCheOperatingModeEnum());
                // This is true when the work execution has no put CHE id or names a different CHE
                // than the one lifting.
                boolean isLiftedByUnAnticipatedChe = !_che.getCheId().equals(workExecution.getPutCheId());
                if (isSelfComplete && isLiftedByUnAnticipatedChe) {
                    // For rail or vessel discharge the lifting CHE becomes the put CHE
                    if (inMoveKind.isRailOrVesselDischarge()) {
                        workExecution.setPutCheId(_che.getCheId());
                        workExecution.setPutCheName(_che.getShortName());
                    } else {
                        workExecution.guessAnticipatedPutChe(inWorkInstruction, _context);
                    }
                } else {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("PutChe of %s not updated because %s operating mode is %s and not a swap on lift", workExecution.toLogString(),
                                _che.toLogString(), _che.getCheOperatingModeEnum()));
                    }
                }
            }

            private void updateCheECState(@NotNull WorkAssignment inCurrentWorkAssignment) {
                CheECState cheECState = _che.getCheECState();
                Date liftTime = _cheHandler.calcEstimatedJobLiftTime(_che, inCurrentWorkAssignment);
                cheECState.setTimeLift(liftTime);
                Date jobStepCompleteTime = _cheHandler.calcJobStepCompleteTime(_che, inCurrentWorkAssignment);
                cheECState.setJobStepCompleteTime(jobStepCompleteTime);
                boolean cheNeedsOHFrame = _cheHandler.calcIfCheNeedsOHFrame(_che, inCurrentWorkAssignment);
                cheECState.setHasOverheightGear(cheNeedsOHFrame);

                // Persist the updated CheECState
                ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
                cheECStateMapper.update(cheECState);
            }
        };
        ActionResult<Che> actionResult = action.execute();
        if (actionResult.hasException()) {
            String message = "Error processing lift for work assignment";
            Throwable actionException = actionResult.getException();
            LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
            throw new Ecn4Exception(message, actionException);
        }

        // Update the CHE position
        if (inChePosition != null) {
            updateCheLocation(inWorkAssignment, inChePosition);
        } else {
            // Position was not supplied, so only the jobStepStatus is updated
            Che che = actionResult.getResultValue();
            if (che != null) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Updating jobStepStatus but not updating the CHE position %s because it is null", inWorkAssignment.toLogString()));
                }
                updateCheJobStepStatus(che.getNaturalKey());
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Not jobStepStatus or CHE position %s because it is null", inWorkAssignment.toLogString()));
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("...lifted %s", inWorkAssignment.toLogString()));
        }
    }

    /**
     * The selected WIs are re-dispatched to the CHE as a new work assignment. Their containers are
     * then sent to the device as a force lift in dispatch order.
     */
    public void processForcedLiftCreateNewWorkAssignment(@NotNull final Che inChe,
			@NotNull List<WorkInstruction> inSelectedWorkInstructions)
			throws Ecn4Exception {
		// 1. Create ContainerNaturalKeys in the order we choose to be in the
		// work assignment
		ContainerNaturalKey[] containerNaturalKeys = new ContainerNaturalKey[inSelectedWorkInstructions
				.size()];
		for (int i = 0; i < inSelectedWorkInstructions.size(); i++) {
			WorkInstruction workInstruction = inSelectedWorkInstructions.get(i);
			Container container = workInstruction.getContainer();
			// Key order fixes the order of WIs in the new work assignment, and that order later
			// decides FWD or AFT placement.
			containerNaturalKeys[i] = container.getNaturalKey();

		}

		// 2. Call the dispatcher and create the new work assignment
		WorkAssignment workAssignment = _dispatcher.dispatchContainer(
				inChe.getNaturalKey(), containerNaturalKeys);
		if (LOGGER.isInfoEnabled()) {
			LOGGER.info(String.format("Dispatched %s",
					workAssignment.toLogString()));
		}

		// 3. Get the containers from newly dispatched Work
		// Instruction(s), in the order they were dispatched in
		final CheNaturalKey inCheNaturalKey = inChe.getNaturalKey();
		AbstractAction<List<Container>> action = new AbstractReadAction<List<Container>>(
				_context) {
			@Override
			protected void run(ActionResult<List<Container>> inResult) {
				List<Container> containers = new ArrayList<Container>();
				List<WorkInstruction> dispatchedWorkInstructions = workAssignment
						.getWorkInstructions(_context);
				for (WorkInstruction dispatchedWorkInstruction : dispatchedWorkInstructions) {
					@SuppressWarnings("TypeMayBeWeakened")
					IDomainObject containerObj = dispatchedWorkInstruction
							.getContainer().replicate(0);
					containers.add((Container) containerObj);
				}
				inResult.setResultValue(containers);
			}
		};

		// 4. Send the forceLift instructions to ITV
		ActionResult<List<Container>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		List<Container> containers = actionResult.getResultValue();
		// If the containers are null, nothing is pushed.
		if (containers != null) {
			pushForceLift(inCheNaturalKey, containers);
		}
	}

    private NominalLength getContainerNominalLength(@NotNull Container inContainer) {
        AbstractAction<NominalLength> action = new AbstractReadAction<NominalLength>(_context) {
            @Override
            protected void run(ActionResult<NominalLength> inResult) {
                NominalLength nominalLength = inContainer.getNominalLength(_context);
                inResult.setResultValue(nominalLength);
            }};
        ActionResult<NominalLength> result = action.execute();
        result.throwExceptionIfExists();
        NominalLength nominalLength = result.getResultValue();
        // A null nominal length falls back to OTHER, which later selects spreader position "4".
        if (nominalLength == null) {
            LOGGER.warn(String.format("Nominal length of %s was null, returning length=OTHER=40", inContainer.toLogString()));
            return NominalLength.OTHER;
        }
        return nominalLength;
    }

    private void pushITVLift(CheNaturalKey inCheNaturalKey, @NotNull List<? extends IUnit> inUnits, @NotNull List<String> inTkposes) {
        // "L" marks a lift set, while pushITVSet sends "D" for a drop set.
        pushITVLiftSet(inCheNaturalKey, inUnits, inTkposes, "L");
    }

    protected void updateITVSetData(@NotNull final CheNaturalKey inCheNaturalKey,
                                    @NotNull final List<IUnit> inUnits) {

        Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
        if (che == null) {
            LOGGER.error(String.format("Attempt to drop containers from a null che %s", inCheNaturalKey));
            return;
        }
        // An empty unit list is logged and skipped, so no position is updated.
        if (inUnits.isEmpty()) {
            LOGGER.error(String.format("Attempt to drop null containers for %s", inCheNaturalKey));
            return;
        }

        // We only set the position on the first drop, lets get the first unit

        IUnit firstUnit = inUnits.get(0);

        WorkInstruction firstCompletedWorkInstruction = firstUnit.getLastWorkInstruction(_context);
        // Without a last WI the position and CHE state are left as they are, and only an error is
        // logged.
        if (firstCompletedWorkInstruction == null) {
            LOGGER.error(String.format("%s dropped %s by WI not found", inCheNaturalKey, firstUnit.toLogString()));
        } else {
            updateITVLocation(che,
                    firstCompletedWorkInstruction, null, XmlRdtPositionFormatType.TO_POSITION);

            CheECState ecState = che.getECState();
            ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
            cheECStateMapper.update(ecState);
        }
    }

    public void pushITVSet(@NotNull final CheNaturalKey inCheNaturalKey,
                           @NotNull final List<IUnit> inUnits,
                           @NotNull final List<String> inTkposes) {

        AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(final ActionResult<Void> inResult) {

                // Failures here are logged and return, so the drop set below is still pushed.
                updateITVSetData(inCheNaturalKey, inUnits);
            }
        };

        // Execute the write action.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();

        // Push the drop set to the ITV
        pushITVLiftSet(inCheNaturalKey, inUnits, inTkposes, "D");

    }

    private void pushITVLiftSet(CheNaturalKey inCheNaturalKey, @NotNull List<? extends IUnit> inIUnits, @NotNull List<String> inTkposes, @NotNull String inAction) {
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
        // Lift sets, drop sets, refreshes and force lifts all use message type 2630. Each message
        // takes its own id from the key generator.
        String messageType = "2630";
        String messageId = String.valueOf(keyGenerator.nextKey());


        // Unit keys, the CHE key and positions are put into the XML unescaped.
        StringBuilder inputMsg = new StringBuilder("<message type='" + messageType + "' MSID='" + messageId + "'>\n" +
                                                           "  <che CHID='" + inCheNaturalKey + "' action='" + inAction + "'>\n");

        // For drop set, the tkps has to be associated with appropriate unit natural key with position "NO_SLOT"
        int tkpsIndex = 0;
        for (IUnit unit : inIUnits) {
            // Create the container tag
            inputMsg.append("<container EQID='");
            inputMsg.append(unit.getNaturalKey());
            inputMsg.append("'>\n");

            // Position entries pair with units by index. Units beyond the list, or with an empty
            // entry, get no position element.
            if (inTkposes.size() > tkpsIndex) {
                String tkps = inTkposes.get(tkpsIndex);
                tkpsIndex++;
                if (!StringUtils.isEmpty(tkps)) {
                    inputMsg.append("<position PPOS='NO_SLOT'\n");
                    inputMsg.append(" TKPS='");
                    inputMsg.append(tkps);
                    inputMsg.append("'/>\n");
                }
            }
            inputMsg.append("</container>\n");
        }

        inputMsg.append("  </che>\n" +
                                "</message>");

        XmlRdtHelper.broadcastMessage(inputMsg.toString(), _context);
    }

    /**
     * Send a message to the device to refresh its batch list.
     *
     * @param inCheNaturalKey CHE's natural key
     */
    public void pushCheRefresh(CheNaturalKey inCheNaturalKey) {
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
        String messageType = "2630";
        String messageId = String.valueOf(keyGenerator.nextKey());


        XmlRdtHelper.broadcastMessage("<message type='" + messageType + "' MSID='" + messageId + "'>\n" +
                                              "  <che CHID='" + inCheNaturalKey + "' action='Refresh'/>\n" +
                                              "</message>", _context);
    }

    public void pushForceLift(CheNaturalKey inCheNaturalKey, @NotNull List<Container> inContainers) throws Ecn4Exception {
		String jpos = "CTR";
		String spreaderPos;
		switch (inContainers.size()) {
		case 1:
			Container container = inContainers.get(0);
			// A single container uses spreader position "2" only when its nominal length is NOM20;
			// every other length, including the OTHER fallback for a null length, gets "4".
			NominalLength nominalLength = getContainerNominalLength(container);
			spreaderPos = nominalLength.equals(NominalLength.NOM20) ? "2" : "4";
			break;

		// Two containers are lifted in tandem: the first position is marked FWD and, by the
		// reassignment at the end of the loop, the second AFT.
		case 2:
			spreaderPos = "T";
			jpos = "FWD";
			break;
		// Only one or two containers can be force lifted; an empty list or more than two fails
		// before any message id is taken or any message is sent.
		default:
			throw new Ecn4Exception(
					String.format(
							"For Che %s it is not possible to force lift %d containers",
							inCheNaturalKey, inContainers.size()));
		}

		IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
		IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();
		String messageType = "2630";
		String messageId = String.valueOf(keyGenerator.nextKey());

		StringBuilder inputMsg = new StringBuilder("<message type='"
				+ messageType + "' MSID='" + messageId + "'>\n"
				+ "  <che CHID='" + inCheNaturalKey
				+ "' action='ecn4:forceLift' SPOS='");
		inputMsg.append(spreaderPos);
		inputMsg.append("'>\n");

		for (Container container : inContainers) {
			inputMsg.append("<position PPOS='");
			inputMsg.append(container.getLocSlot());
			inputMsg.append("' JPOS='");
			inputMsg.append(jpos);
			inputMsg.append("'/>\n");
			// Every container after the first is placed AFT, so list order decides which container
			// goes forward.
			jpos = "AFT";
		}
		inputMsg.append("  </che>\n" + "</message>");
		// The force lift is pushed, while lift and drop sets and refreshes are broadcast.
		XmlRdtHelper.pushMessage(inputMsg.toString(), _context);
	}

  /**
   * Records inventory for a list of containers in the database
   *
   * @param inChe               Equipment inventorying the containers
   * @param inContainers        Inventoried containers
   * @param inLocSlot           Inventory location slot
   * @param inLocOrientation    Inventory orientation
   * @param inCartesianPoint    Inventory position
   * @param inMoveKind          RowAdjust, JobMove, or null (if not enough information to determine move information)
   * @param inIgnoreInvalidPosition If true, no error is thrown if the slot is invalid
   * @throws Ecn4Exception if the position is invalid or the inventory update is not allowed
   */
  @SuppressWarnings("boxing")
  public void inventoryContainer(@NotNull final Che inChe,
                                 @NotNull final List<Container> inContainers,
                                 @NotNull final String inLocSlot,
                                 @Nullable final LocOrientation inLocOrientation,
                                 @Nullable final Point3D inCartesianPoint,
                                 @Nullable final WorkInstructionMoveKind inMoveKind,
                                 final boolean inIgnoreInvalidPosition) throws Ecn4Exception {
    AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
      @Override
      protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
        boolean isValidRailPosition = _carHandler.isValidRailCarSlot(inLocSlot);
        // Rail validity depends only on the slot, so it is computed once outside the loop. Each
        // container is still checked in turn, and the first failure throws, which rolls back the
        // whole write action for every container in the list.
        for (Container inContainer : inContainers) {
          // With inIgnoreInvalidPosition set, a slot that is neither a valid yard cell nor a rail
          // car slot is still inventoried, and it falls through to the yard branch below.
          if (!inIgnoreInvalidPosition) {
            WorkInstruction workInstruction = inContainer.getNextWorkInstruction(_context);
            // Yard validation takes the container's next work instruction into account, so the
            // same slot can pass for one container and fail for another in the same list.
            boolean isValidYardPosition = validateYardPosition(inLocSlot, workInstruction);
            if (!isValidYardPosition && !isValidRailPosition) {
              // Not valid for rail car or yard cell
              LOGGER.error("Invalid yard or rail position for inventory update: " + inLocSlot);
              throw new Ecn4Exception("Invalid yard position: " + inLocSlot);
            }
          }
          boolean isInventoryAllowed = validateInventoryUpdateAllowed(inContainer, inChe, inLocSlot);
          if (!isInventoryAllowed) {
            CheKind cheKind = inChe.getCheKindEnum();
            // Active work instruction for the container
            WorkInstruction activeWI = inContainer.getActiveWorkInstruction(_context) == null ?
                null : inContainer.getActiveWorkInstruction(_context);
            // An ASC with no active work instruction for the container returns from run() without
            // error. This ends the whole loop, so any containers after this one are left
            // uninventoried.
            if (activeWI == null && CheKind.ASC.equals(cheKind)) {
              return;
            }
            LOGGER.error(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
            throw new Ecn4Exception(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
          }

          // Rail takes precedence: a slot that is a valid rail car slot is recorded as rail even
          // if it is also a valid yard position.
          if (isValidRailPosition) {
            String trainName = _carHandler.getRailTrainName(inLocSlot, inMoveKind);
            inventoryContainer(inChe, inContainer,
                AbstractXpsYardBin.LOC_TYPE_RAIL, trainName,
                inLocSlot, inLocOrientation, inCartesianPoint, inMoveKind);
          } else {
            IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
            assert theYard != null;

            // The APRON slot is stored with the apron logical block purpose as its location ID;
            // every other yard slot uses the yard code.
            inventoryContainer(inChe, inContainer,
                AbstractXpsYardBin.LOC_TYPE_YARD, APRON.equals(inLocSlot) ? XpsLogicalBlockPurpose.APRON.toString() : theYard.getYardCode(),
                inLocSlot, inLocOrientation, inCartesianPoint, inMoveKind);
          }
        }
      }
    };
    ActionResult<Void> actionResult = action.execute();
    // Exceptions thrown inside run() come back through the action result; they are logged and
    // rethrown here wrapped with a context message.
    if (actionResult.hasException()) {
      final String message = "Error updating container inventory";
      Throwable actionException = actionResult.getException();
      LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
      throw new Ecn4Exception(message, actionException);
    }
  }

  /**
   * Records inventory for containers on the vessel in the database.
   *
   * @param inChe               Equipment inventorying the container
   * @param inContainer         Inventoried container
   * @param inLocSlot           Inventory location slot
   * @param inLocOrientation    Inventory orientation
   * @param inMoveKind          RowAdjust, JobMove, or null (if not enough information to determine move information)
   */
  @SuppressWarnings("boxing")
  public void inventoryContainerOnVessel(@NotNull final Che inChe,
                                         @NotNull final Container inContainer,
                                         @NotNull final String inLocSlot,
                                         @Nullable final LocOrientation inLocOrientation,
                                         @Nullable final WorkInstructionMoveKind inMoveKind) throws Ecn4Exception {

    AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
      @Override
      protected void run(ActionResult<Void> inResult) throws Ecn4Exception {

        // Vessel inventory has no ASC exemption. Any disallowed update fails the action.
        boolean isInventoryAllowed = validateInventoryUpdateAllowed(inContainer, inChe, inLocSlot);
        if (!isInventoryAllowed) {
          LOGGER.error(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
          throw new Ecn4Exception(String.format("Inventory update for the container %s is not allowed", inContainer.toErrorString()));
        }

        IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
        assert theYard != null;

        // A container with no location ID is recorded with an empty vessel location ID rather than
        // null, because the location ID parameter must not be null.
        String locID = inContainer.getLocId() != null ? inContainer.getLocId() : "";
        assert locID != null;
        // Vessel moves carry no cartesian position, so the stored coordinates are set to null.
        inventoryContainer(inChe, inContainer, AbstractXpsYardBin.LOC_TYPE_VESSEL, locID,
            inLocSlot, inLocOrientation, null, inMoveKind);
      }
    };
    ActionResult<Void> actionResult = action.execute();
    if (actionResult.hasException()) {
      final String message = "Error updating container inventory on vessel";
      Throwable actionException = actionResult.getException();
      LOGGER.error(Ecn4Util.buildErrorMessage(message, actionException), actionException);
      throw new Ecn4Exception(message, actionException);
    }
  }

  /**
   * Records inventory for a container in the database
   *
   * @param inChe               ECN4 Active Equipment inventorying the container
   * @param inContainer         Inventoried container
   * @param inLocType           Inventory location type code
   * @param inLocId             Inventory location ID
   * @param inLocSlot           Inventory location slot
   * @param inLocOrientation    Inventory orientation
   * @param inCartesianPosition Inventory position
   * @param inMoveKind          RowAdjust, JobMove, or null (if not enough information to determine move information)
   */
  @SuppressWarnings("boxing")
  private void inventoryContainer(@NotNull final Che inChe,
                                  @NotNull final Container inContainer,
                                  @NotNull final Character inLocType,
                                  @NotNull final String inLocId,
                                  @NotNull final String inLocSlot,
                                  @Nullable final LocOrientation inLocOrientation,
                                  @Nullable final Point3D inCartesianPosition,
                                  @Nullable final WorkInstructionMoveKind inMoveKind) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s inventories %s in slot >%s<", inChe.toLogString(), inContainer.toLogString(), inLocSlot));
    }

    CheECState ecState = inChe.getECState();

    // The container's own position object is changed in place before it is persisted, so callers
    // holding the container see the new location even if the later update fails.
    ContainerPosition containerPosition = inContainer.getPosition();
    containerPosition.setLocType(inLocType);
    containerPosition.setLocId(inLocId);
    containerPosition.setLocSlot(inLocSlot);
    // Coordinates are always overwritten, so a null position clears any earlier coordinates.
    // Orientation, by contrast, is only changed when one is given.
    containerPosition.setLocPdsCoordinates(inCartesianPosition);
    if (inLocOrientation != null) {
      containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());
    }

    ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
    containerMovement.setPosition(containerPosition);
    boolean correctionOnly = false;
    // An explicit move kind always marks a real move. Only an unknown move kind can turn into a
    // correction, and only when the position reports the container as not moved.
    if (inMoveKind == null) {
      // Without a move kind, the update is only a correction if the container did not move
      correctionOnly = !containerPosition.isContainerMoved();
    }
    containerMovement.setCorrectionOnly(correctionOnly);
    containerMovement.setHasMoveInfo(false);
    containerMovement.setCompletedByAutomatedEquipment(CheKind.isAutomatedEquipment(inChe.getCheKind()));
    containerMovement.setMoveKind((inMoveKind != null ? inMoveKind.name() : null));
    containerMovement.setCheIndexPut(inChe.getCheId());
    containerMovement.setTimePut(TimeUtils.getCurrentTime());
    PointOfWork pow = inChe.getPow();
    // Without a point of work on the che, one is taken from its pool only when the pool has
    // exactly one. With zero or several, the movement is left without a point of work.
    if (pow != null) {
      containerMovement.setWiPow(pow.getName());
    } else {
      Pool pool = inChe.getPool();
      List<PointOfWork> pows = pool.getPointOfWorks(_context);
      if (pows.size() == 1){
        containerMovement.setWiPow(pows.get(0).getName());
      }
    }

    containerPosition.setMovement(containerMovement);

    // Warning message if rehandled container is landed in the invalid "???" slot
    if ("???".equalsIgnoreCase(inLocSlot)) {
      XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.CONTAINER_REHANDLE_TO_NO_SLOT, null, inContainer.getEquipmentId());
      XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, _context);
      LOGGER.warn(String.format("Rehandled container > %s < placed in NO_SLOT.", inContainer.getEquipmentId()));
    }

    // Update the last reported location
    if (updateCheLocation()) {
      ecState.setLastYardPosition(inLocSlot);
      ecState.setLastTime(new Date());
      // Persist the updated EC state
      ICheECStateMapper cheECStateMapper = _context.getCheECStateMapper();
      cheECStateMapper.update(ecState);
    }

    // Perform the update
    IContainerPositionMapper containerPositionMapper = _context.getContainerPositionMapper();
    containerPositionMapper.update(containerPosition);
  }

  /**
   * Whether inventorying a container also updates the che's last reported location. Subclasses may override.
   */
  protected boolean updateCheLocation() {
    return true;
  }

  /**
   * Update container orientation only.
   *
   * @param inContainer Inventoried container
   * @param inLocOrientation Inventory orientation
   * @param inContext Ecn4 context
   */
  public void updateContainerLocOrientation(@NotNull final Container inContainer,
                                            @NotNull final LocOrientation inLocOrientation,
                                            @NotNull final IEcn4Context inContext) {
    // Unlike full inventory, this action changes only the orientation. Type, ID, slot and
    // coordinates are left as they are, and a non-correction movement is recorded.
    AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();

        ContainerPosition containerPosition = inContainer.getPosition();

        // Update the location orientation of Container Position
        containerPosition.setLocOrientation((long) inLocOrientation.toSerialValue());

        ContainerMovement containerMovement = new ContainerMovement(containerPosition.getKey());
        containerMovement.setPosition(containerPosition);

        containerMovement.setCorrectionOnly(false);
        containerMovement.setHasMoveInfo(false);
        containerMovement.setLocOrientation((long) inLocOrientation.toSerialValue());

        containerPosition.setMovement(containerMovement);

        containerPositionMapper.update(containerPosition);
      }
    };
    ActionResult<Void> actionResult = action.execute();
    // Failures are rethrown as they come, without the extra logging that the inventory methods do.
    actionResult.throwExceptionIfExists();

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("Update Container %s to Loc Orientation %s", inContainer.toLogString(), inLocOrientation.toString()));
    }
  }

  /**
   * Updates the user commands targeted at equipment session in the queue specified
   *
   * @param inEquipmentQueue Equipment queue
   */
  public void updateEquipmentQueueUserMessages(@NotNull final IEquipmentQueue inEquipmentQueue) {

    List<Che> cheList = inEquipmentQueue.viewNextEquipment();
    if (cheList.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s equipment queue is empty", inEquipmentQueue.toLogString()));
      }
      return;
    }
    // The kind of the first che in the queue selects the messaging scheme for the whole queue.
    // Members of another kind are handled inside each scheme.
    Che che = cheList.get(0);
    if (CheKind.isStrad(che.getCheKind())) {
      updateStraddleEquipmentQueueUserMessages(inEquipmentQueue);
    } else if (CheKind.isTT(che.getCheKind())) {
      updateITVEquipmentQueueUserMessages(inEquipmentQueue);
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("Equipment user messages not supported for che %s types (Equipment Queue: %s)",
            che.getShortName(), inEquipmentQueue.toLogString()));
      }
    }
  }

  /**
   * Updates user messages targeted at TT sessions in the equipment queue.
   *
   * @param inEquipmentQueue Equipment queue for ITVs
   */
  private void updateITVEquipmentQueueUserMessages(@NotNull final IEquipmentQueue inEquipmentQueue) {
    // Queue order matters: each truck is told to follow the last truck before it in a lane it
    // would be blocked by. A truck with no such predecessor is told it is next.
    Che lastITVBlockingLandside = null;
    Che lastITVBlockingWaterside = null;
    Che lastITVBlockingAll = null;

    for (List<Che> itvInQueueGroup : inEquipmentQueue) {
      for (Che itvInQueue : itvInQueueGroup) {
        // A non-truck in the queue has its message cleared and does not become a blocker for later
        // trucks.
        if (!CheKind.isTT(itvInQueue.getCheKind())) {
          LOGGER.error(String.format("%s is not a truck in %s queue Clearing its user message",
              itvInQueue.toLogString(), inEquipmentQueue.toLogString()));
          XmlRdtHelper.clearUserMessage(itvInQueue.getNaturalKey(), _context);
          XmlRdtHelper.broadcastCurrentCheState(itvInQueue.getNaturalKey(), _context);
          continue;
        }
        CheECState itvECState = itvInQueue.getCheECState();
        boolean isWaiting = itvECState.getWaitingForTruckInsert();
        CheLane curCheLane = itvInQueue.getCheLaneEnum();
        assert curCheLane != null;
        // A waiting truck gets the wait message and is not recorded as a blocker, so trucks behind
        // it do not follow it.
        if (isWaiting) {
          XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.WAIT_FOR_TRUCK, null);
          XmlRdtHelper.setUserMessage(itvInQueue.getNaturalKey(), xmlRdtUserMessage, _context);
          XmlRdtHelper.broadcastCurrentCheState(itvInQueue.getNaturalKey(), _context);
          continue;
        }

        boolean cheWithCorrespondingLaneFound = false;
        // A landside or waterside truck is blocked only by a truck in its own lane or by one in an
        // unknown lane. An unknown-lane truck is blocked by any earlier truck.
        if ((CheLane.LANDSIDE.equals(curCheLane) && lastITVBlockingLandside != null) ||
            (CheLane.WATERSIDE.equals(curCheLane) && lastITVBlockingWaterside != null) ||
            (CheLane.UNKNOWN.equals(curCheLane) && lastITVBlockingAll != null)) {

          cheWithCorrespondingLaneFound = true;
        }
        if (!cheWithCorrespondingLaneFound) {
          XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.YOURE_NEXT, null);
          XmlRdtHelper.setUserMessage(itvInQueue.getNaturalKey(), xmlRdtUserMessage, _context);
        } else {
          Che previousITV = (CheLane.LANDSIDE.equals(curCheLane) ? lastITVBlockingLandside : (CheLane.WATERSIDE.equals(curCheLane) ? lastITVBlockingWaterside : lastITVBlockingAll));
          assert previousITV != null;
          String containerIDs = getITVCSVUnits(previousITV, _context);
          XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.FOLLOW_TRUCK, null, previousITV.getShortName(), containerIDs);
          XmlRdtHelper.setUserMessage(itvInQueue.getNaturalKey(), xmlRdtUserMessage, _context);
        }
        XmlRdtHelper.broadcastCurrentCheState(itvInQueue.getNaturalKey(), _context);

        // Example: a queue of L1, W1, U1, L2 gives "next" to L1 and to W1. U1 is told to follow
        // W1, the last truck in any lane. L2 is told to follow U1, because an unknown lane blocks
        // both sides.
        if (CheLane.LANDSIDE.equals(curCheLane)) {
          lastITVBlockingLandside = itvInQueue;
          lastITVBlockingAll = itvInQueue;
        } else if (CheLane.WATERSIDE.equals(curCheLane)) {
          lastITVBlockingWaterside = itvInQueue;
          lastITVBlockingAll = itvInQueue;
        } else if (CheLane.UNKNOWN.equals(curCheLane)) {
          lastITVBlockingWaterside = itvInQueue;
          lastITVBlockingLandside = itvInQueue;
          lastITVBlockingAll = itvInQueue;
        }
      }
    }

  }

  /**
   * Updates user messages targeted at straddle sessions in the equipment queue, if VMT messaging is enabled.
   *
   * @param inEquipmentQueue Equipment queue for Straddles
   */
  private void updateStraddleEquipmentQueueUserMessages(@NotNull final IEquipmentQueue inEquipmentQueue) {
    // The setting defaults to false, so straddle messages are sent only when it is explicitly
    // enabled.
    if (!_context.getAppSettings().getSetting("com.talbero.ecn4.equipment.USE_VMT_MESSAGING").booleanValue(false)) {
      return;
    }
    for (List<Che> straddleGroup : inEquipmentQueue) {
      for (Che workStrad : straddleGroup) {
        // The current version of each straddle is used, because the queue may hold stale copies.
        Che stradInGroup = _cheHandler.getRequiredCurrentVersion(workStrad);
        if (!CheKind.isStrad(stradInGroup.getCheKind())) {
          LOGGER.error(String.format("%s is not a straddle in %s queue; clearing its user message",
              stradInGroup.toLogString(), inEquipmentQueue.toLogString()));
          XmlRdtHelper.clearUserMessage(stradInGroup.getNaturalKey(), _context);
          XmlRdtHelper.broadcastCurrentCheState(stradInGroup.getNaturalKey(), _context);
          continue;
        }
        // clear user message if the strad carries no moves
        List<WorkInstruction> straddleWIList = _cheHandler.getCheCarriedWorkInstructions(stradInGroup);
        if (straddleWIList.isEmpty()) {
          LOGGER.error(String.format("Straddle %s in equipment queue %s has no moves; clearing its user message",
              stradInGroup.toLogString(), inEquipmentQueue.toLogString()));
          XmlRdtHelper.clearUserMessage(stradInGroup.getNaturalKey(), _context);
          XmlRdtHelper.broadcastCurrentCheState(stradInGroup.getNaturalKey(), _context);
          continue;
        }
        // perform messaging based on the next work queue move
        WorkInstruction cheWI = straddleWIList.get(0);
        WorkQueue cheWIWorkQueue = cheWI.getQueue();
        // A straddle whose move has no work queue is skipped without its message being cleared, so
        // any earlier message stays in place.
        if (cheWIWorkQueue == null) {
          LOGGER.error(String.format("%s work instruction %s has no work queue",
              stradInGroup.getShortName(), cheWI.toLogString()));
          continue;
        }
        // A straddle to follow takes priority over the load sequence messages
        Che followChe = this.getStraddleToFollow(inEquipmentQueue, cheWIWorkQueue, stradInGroup, cheWI);
        // If there is a straddle to follow, tell this one to follow it
        if (followChe != null) {
          updateStraddleUserMessage(stradInGroup, followChe, XmlRdtErrorCode.FOLLOW_CHE);
        } else if (isNextLoadQueueWorkInstruction(cheWIWorkQueue, cheWI)) {
          // Example: if this straddle holds the next load move and is the only queue member for
          // that work queue, it is sent to the crane. If it shares the work queue with other
          // straddles, it is told it is next.
          if (getEquipmentQueueCheCountForWorkQueue(inEquipmentQueue, cheWIWorkQueue) == 1) {
            updateStraddleUserMessage(stradInGroup, null, XmlRdtErrorCode.GO_TO_CRANE);
          } else {
            updateStraddleUserMessage(stradInGroup, null, XmlRdtErrorCode.YOURE_NEXT);
          }
        } else {
          // If a strad is not the next strad for a load move, the strad will get a pull-up message
          updateStraddleUserMessage(stradInGroup, null, XmlRdtErrorCode.PULL_UP_AND_WAIT);
        }
      }
    }
  }

  /**
   * Posts the user message to the strad session with the specified error message code.
   *
   * @param inChe       Che data
   * @param inFollowChe Che
   * @param inErrorCode XmlrdtErrorCode
   */
  private void updateStraddleUserMessage(@NotNull final Che inChe, @NotNull final Che inFollowChe, XmlRdtErrorCode inErrorCode) {
    XmlRdtError xmlRdtUserMessage;
    if (XmlRdtErrorCode.PULL_UP_AND_WAIT.equals(inErrorCode)) {
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.PULL_UP_AND_WAIT, null);
    } else if (XmlRdtErrorCode.GO_TO_CRANE.equals(inErrorCode)) {
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.GO_TO_CRANE, null);
    } else if (XmlRdtErrorCode.YOURE_NEXT.equals(inErrorCode)) {
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.YOURE_NEXT, null);
    } else if (XmlRdtErrorCode.FOLLOW_CHE.equals(inErrorCode)) {
      // A follow che with no short name is shown as "???".
      String followCheName = inFollowChe.getShortName() == null ? "???" : inFollowChe.getShortName();
      xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.FOLLOW_CHE, null, followCheName);
    } else {
      LOGGER.error(String.format("Invalid message code %s specified for che session %s",
              inErrorCode.name(), inChe.getShortName()));
      return;
    }
    XmlRdtHelper.setUserMessage(inChe.getNaturalKey(), xmlRdtUserMessage, _context);
    XmlRdtHelper.broadcastCurrentCheState(inChe.getNaturalKey(), _context);
  }


  /**
   * Returns true if the WI is the next uncompleted move in the work queue
   *
   * @param inWorkQueue     Work queue for the WI
   * @param inWI            Candidate WI for evaluation
   * @return True if WI is the next in the load sequence
   */
  private boolean isNextLoadQueueWorkInstruction(@NotNull final WorkQueue inWorkQueue,
                                                 @NotNull WorkInstruction inWI) {
    // The current version of the candidate is compared by key with the head of the uncompleted
    // list. An empty work queue means no instruction is next.
    final WorkInstruction candidateWI = _workInstructionHandler.getRequiredCurrentVersion(inWI);

    AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
      @Override
      protected void run(@NotNull ActionResult<List<WorkInstruction>> inResult) {
        List<WorkInstruction> wiList = _workInstructionHandler.getUncompletedWorkInstructionsForQueue(inWorkQueue, _context);
        inResult.setResultValue(wiList);
      }
    };
    ActionResult<List<WorkInstruction>> actionResult = action.execute();
    actionResult.throwExceptionIfExists();
    List<WorkInstruction> wqMoveList = actionResult.getResultValue();

    String inWorkQueueName = inWorkQueue.getName() == null ? "<unknown WQ>" : inWorkQueue.getName();
    if (wqMoveList.isEmpty()) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s is not the next load move for %s (WQ is empty)",
            candidateWI.toLogString(), inWorkQueueName));
      }
      return false;
    }
    WorkInstruction firstWI = wqMoveList.get(0);
    if (firstWI.equalsByKey(candidateWI)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s is the next load move for %s",
            candidateWI.toLogString(), inWorkQueueName));
      }
      return true;
    } else {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug(String.format("%s is not the next load move for %s",
            candidateWI.toLogString(), inWorkQueueName));
      }
      return false;
    }
  }

	/**
	 * Given a straddle calculation work queue and a work instruction, look at the pending moves in the straddle calculation queue.  Return the
	 * straddle that has the peceding move.
	 *
	 * @return null means the work instruction is the first or we're not sure so return a random straddle. Else a specific straddle to follow
	 */
	@Nullable
	private Che getStraddleToFollow(@NotNull final IEquipmentQueue inEquipmentQueue,
									@NotNull final WorkQueue inWorkQueue,
									@NotNull final Che inStraddleChe,
									@NotNull final WorkInstruction inCheWI) {

		// Both lookups resolve the current versions, so indexOf and equalsByKey compare against
		// up-to-date records rather than the caller's copies.
		final WorkInstruction baseWI = _workInstructionHandler.getRequiredCurrentVersion(inCheWI);
		final Che baseChe = _cheHandler.getRequiredCurrentVersion(inStraddleChe);

		// The uncompleted moves are read inside a read action; any exception raised there is
		// rethrown by throwExceptionIfExists before the list is used.
		AbstractReadAction<List<WorkInstruction>> action = new AbstractReadAction<List<WorkInstruction>>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<List<WorkInstruction>> inResult) {

				List<WorkInstruction> wiList = _workInstructionHandler.getUncompletedWorkInstructionsForQueue(inWorkQueue, _context);
				inResult.setResultValue(wiList);
			}
		};
		final ActionResult<List<WorkInstruction>> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		final List<WorkInstruction> wqMoveList = actionResult.getResultValue();

		// no uncompleted moves, so there is no preceding move
		if (wqMoveList == null || wqMoveList.isEmpty()) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s has no uncompleted moves.", inWorkQueue.getName()));
			}
			return null; // Allow assign straddle to choose a random strad.
		}

		// Look back through the preceding moves for one dispatched to another straddle
		final int wiIndex = wqMoveList.indexOf(baseWI);
		// An instruction absent from its own queue gives no position to look back from, so no
		// straddle is chosen.
		if (wiIndex < 0) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Work instruction %s is not in work queue %s", baseWI.toLogString(), inWorkQueue.getName()));
			}
			return null;
		}
		final int prevWiIndex = wiIndex - 1;
		Che prevChe = null;

		// Walks backwards from the move just before this work instruction toward the head of the
		// queue. If the instruction is first (index 0), the loop does not run and null is
		// returned.
		for (int counter = prevWiIndex; counter >= 0; counter--) {
			WorkInstruction workWI = wqMoveList.get(counter);
			// A null entry stops the scan entirely rather than being skipped, so any earlier
			// dispatched move is never considered.
			if (workWI == null) {
				LOGGER.error(String.format("Work instruction reference error in work queue %s", inWorkQueue.getName()));
				break;
			}
			final WorkInstruction prevWI = _workInstructionHandler.getRequiredCurrentVersion(workWI);
			final WorkExecution prevWE = prevWI.getWorkExecution();
			final WorkAssignment prevWA = prevWE.getCheWorkAssignment();
			if (prevWA == null) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Preceding move %s is not dispatched.", prevWI.toLogString()));
				}
				// The walk stops at the first undispatched move; moves before it are not examined,
				// so a gap in dispatching falls back to a random straddle.
				break; // Allow assign straddle to choose a random strad.
			}
			final Che prevWAChe = prevWA.getChe();
			if (prevWAChe == null) {
				LOGGER.error(String.format("Work Assignment reference %s has an invalid che reference", prevWA.toLogString()));
				break;
			}
			// Moves already carried by the same straddle are skipped, so the walk continues back
			// until it reaches a move dispatched to a different che.
			if (!prevWAChe.equalsByKey(baseChe)) { // if not the same strad; so we're good
				prevChe = prevWAChe;
				break;
			}
		}
		if (prevChe != null) {
			// A preceding move held by a non-straddle che gives no straddle to follow, so the
			// caller picks one itself.
			if (!CheKind.isStrad(prevChe.getCheKind())) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Preceding che us bit a straddle (%s).", prevChe.getShortName()));
				}
				return null; // Allow assign straddle to choose a random strad.
			}
			// The followed straddle must also be present in the equipment queue; otherwise null is
			// returned.
			if (inEquipmentQueue.indexOf(prevChe) < 0) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Straddle %s is not included in equipment queue %s", prevChe.getShortName(), inEquipmentQueue.toLogString()));
				}
				return null;
			}
		}
		return prevChe;
	}

	/**
	 * Count how many entries in the equipment queue are for the given work queue
	 */
	private int getEquipmentQueueCheCountForWorkQueue(@NotNull IEquipmentQueue inEquipmentQueue, @NotNull WorkQueue inWorkQueue) {
		 int retCount = 0;
		// The equipment queue is a list of straddle groups; every che in every group is checked,
		// and ches with no moves or no queue are logged and left out of the count.
		for (List<Che> straddleGroup : inEquipmentQueue) {
			for (Che workStrad : straddleGroup) {
				final Che stradInGroup = _cheHandler.getRequiredCurrentVersion(workStrad);
				List<WorkInstruction> straddleWIList = _cheHandler.getCheCarriedWorkInstructions(stradInGroup);
				if (straddleWIList.isEmpty()) {
					LOGGER.error(String.format("Che %s in equipment queue %s has no moves", stradInGroup.toLogString(),	inEquipmentQueue.toLogString()));
					// keep scanning
					continue;
				}
				// Assume only one per Che
				WorkInstruction cheWI = straddleWIList.get(0);
				WorkQueue cheWIWorkQueue = cheWI.getQueue();
				if (cheWIWorkQueue == null) {
					LOGGER.error(String.format("Che %s work instruction %s has no work queue", stradInGroup.getShortName(), cheWI.toLogString()));
					// keep scanning
					continue;
				}
				if (cheWIWorkQueue.equalsByKey(inWorkQueue)) {
					retCount++;
				}
			}
		}
		return retCount;
	}


	/**
	 * This routine validates that we should do the update inventory service based on the container,
	 * work instruction and this new location
	 */
	public boolean validateInventoryUpdateAllowed(@NotNull Container inContainer, @NotNull Che inChe, @NotNull String inLocSlot) {
        Character locType = inContainer.getLocType();

		// Yard targets: ASC equipment may always update, while any other che is refused for
		// protected positions.
		if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(locType)) {
			CheKind cheKind = inChe.getCheKindEnum();

			if (CheKind.ASC.equals(cheKind)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Allowing inventory update for ASC for %s to %s", inContainer.toLogString(), inLocSlot));
				}
				return true;
			} else if (AscUtil.isProtectedPosition(inLocSlot, _context)) {
				LOGGER.warn(String.format("Prevent inventory update to protected position for %s to %s", inContainer.toLogString(), inLocSlot));
				return false;
			}
			return true;
		} else if (CheKind.WSVGC.equals(inChe.getCheKindEnum()) && AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType)) {
			return true;

			// Rail location updated by rail equipment
		} else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locType) &&
				CheKind.isRailEquipment(inChe)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Allowing rail inventory update for for %s to %s by che %s", inContainer.toLogString(), inLocSlot, inChe.getFullName()));
			}
			return true;
		}
		// Direct vessel load of a transship container to an apron slot
		else if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType) &&
				_positionableHandler.isBinApron(inLocSlot) && _sharedParameterHandler.getEcParameterAsBoolean(EcParameter.DVS_LLD) &&
				QCategoryType.TRANSSHIP.getQCatType().equals(inContainer.getQCategory())) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Direct Vessel Load flag enabled, Tying to discharge transship container %s to %s Slot", inContainer.toLogString(), inLocSlot));
			}
			return true;
		} else if (!AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(locType) && !AbstractXpsYardBin.LOC_TYPE_RAIL.equals(locType) && !AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(locType)) {
			LOGGER.warn(String.format("Preventing inventory update for %s to %s by che %s", inContainer.toLogString(), inLocSlot, inChe.getFullName()));
			return false;
		}

		WorkInstruction activeWI = (inContainer.getActiveWorkInstruction(_context) == null ? null
                : inContainer.getActiveWorkInstruction(_context));
        if (activeWI == null) {
			LOGGER.warn("activeWI is NULL");
			return false;
		}
		// the update is only allowed when the active work instruction is going to the yard
		if (!AbstractXpsYardBin.LOC_TYPE_YARD.equals(activeWI.getLocType())) {
			LOGGER.warn(String.format("activeWI location type is not YARD, loc type >%s<", activeWI.getLocType().toString()));
			return false;
		}
		return true;
	}

	/**
	 * Checks whether a move may be rerouted, based on the planned location type and the invalid slot.
	 * Yard positions are only allowed when the slot is unknown, vessel positions are accepted,
	 * rail positions are accepted and truck positions must be in a grid area.
	 *
	 * @param inPlannedLocationType
	 * @param inInvalidYardSlot
	 * @throws Ecn4Exception when the reroute is not allowed
	 */
	void validateReroute(@NotNull Character inPlannedLocationType, @NotNull String inInvalidYardSlot) throws Ecn4Exception {
		if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inPlannedLocationType)) {
			// A yard plan may be rerouted only when the slot is one of the two unknown-slot
			// markers; any other yard slot is rejected.
			if (!"???".equals(inInvalidYardSlot) && !"ASC???".equals(inInvalidYardSlot)) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Unable to complete move because of invalid yard position: " + inInvalidYardSlot);
				}
				throw new Ecn4Exception("Invalid yard position: " + inInvalidYardSlot);
			}
		} else if (AbstractXpsYardBin.LOC_TYPE_RAIL.equals(inPlannedLocationType)) {
			// A slot that does not match the rail car pattern is only logged; rail reroutes are
			// never rejected here.
			if (!CarHandler.RAIL_CAR_PATTERN.matcher(inInvalidYardSlot).matches()) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Rerouting permitted to invalid rail car position: " + inInvalidYardSlot);
				}
			}
		} else if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inPlannedLocationType)) {
			// Vessel positions are accepted
		} else if (AbstractXpsYardBin.LOC_TYPE_TRUCK.equals(inPlannedLocationType)) {
			// For truck plans, the slot must resolve to a grid area, or the reroute is refused.
			AreaType straddleTruckAreaType = AreaType.forLocType(inPlannedLocationType, inInvalidYardSlot, _context);
			if (!AreaType.Grid.equals(straddleTruckAreaType)) {
				throw new Ecn4Exception("Invalid Area Type >" + inPlannedLocationType + "< or Location: >" + inInvalidYardSlot + "<");
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Unable to complete move because of invalid  planned location type: " + inPlannedLocationType);
			}
			throw new Ecn4Exception("Invalid planned location type: " + inPlannedLocationType);
		}
	}

	/**
	 * This method was written to deal with a difficulty in OCCS with respect to setting position name
	 * where no slot is specified. In OCCS we pass in 'AR-No Slot-21'.  And when OCCS do this, it will set
	 * the POW name for the WorkInstruction as AR-No Slot-21 (instead of what is should be, which is NO_SLOT).
	 * This routine will check for multiple patterns that look like POW name and return false with logging.
	 *
	 * @param inSlot - can be slot-full slotLess of INVALID_SLOT
	 * @return false when inSlot looks like name of POW.  GIGO
	 */
	public boolean validateYardPosition(@NotNull final String inSlot, @Nullable final WorkInstruction inWorkInstruction) {

		final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) {
				if (inWorkInstruction == null) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Skipping Equals POW name validation for %s, since the WorkInstruction is null", inSlot));
					}
				} else {
					// The POW name check is done only for LOAD moves; other move kinds go straight
					// to the yard bin lookup.
					if (WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum()) && inWorkInstruction.isLocationSlotEqualsPowName(inSlot, _context)) {
						LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because it maches with POW name", inSlot));
						inResult.setResultValue(false);
						return;
					}
				}

				IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
				if (theYard == null) {
					LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because the yard model could not be found", inSlot));
					inResult.setResultValue(false);
				} else {
					// A slot such as "NO SLOT", "NO_SLOT" or "noslot" is rejected even when the
					// yard model resolves it to a bin.
					Matcher m = NO_SLOT_PATTERN.matcher(inSlot);
					// When OCCS sees AR NO_SLOT it will label it as "AR-No Slot-21" or "AR No Slot-21" which is their DISPLAY name
					IXpsYardBin bin = theYard.getBinFromSlot(inSlot);
					if (bin == null || m.matches()) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Validated that position %s is NOT a valid yard spot", inSlot));
						}
						inResult.setResultValue(false);
					} else {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug(String.format("Validated that position %s is a valid yard spot", inSlot));
						}
						inResult.setResultValue(true);
					}
				}


			}
		};

		final ActionResult<Boolean> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		final Boolean validYardPos = actionResult.getResultValue();
		// A missing result counts as not valid.
		return Ecn4Util.toPrimitiveDefaultFalse(validYardPos);

	}

	/**
	 * True only when the slot resolves to a single stack; block or section level positions and
	 * unresolvable slots give false. Unlike the other checks, an exception from the action is not
	 * rethrown, and a missing result yields false.
	 */
	public boolean isSlotFullyQualifiedStackName(@NotNull final String inLocSlot) {

		AbstractAction<Boolean> stackAction = new AbstractReadAction<Boolean>(_context) {
			@Override
			protected void run(@NotNull final ActionResult<Boolean> inResult) {
				IXpsYardBin xpsYardBin = Ecn4Util.getBinFromSlot(inLocSlot, _context);
				if (xpsYardBin == null) {
					if(LOGGER.isInfoEnabled()) {
						LOGGER.info("Yard bin cannot be resolved for location slot " + inLocSlot);
					}
					inResult.setResultValue(Boolean.FALSE);
					return;
				}
				if (xpsYardBin instanceof IXpsYardStack) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Yard bin resolved for location slot %s", inLocSlot));
					}
					inResult.setResultValue(Boolean.TRUE);
					return;
				}

				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format("Yard bin cannot be resolved for location slot >%s<. A section or Block level "
							+ "position is not supported", inLocSlot));
				}
				inResult.setResultValue(Boolean.FALSE);
			}
		};
		ActionResult<Boolean> resultValue = stackAction.execute();
		return resultValue.getResultValue() != null ? resultValue.getResultValue() : false;
	}

	/**
	 * Delegates to the yard model; a missing yard model counts as not valid.
	 */
	public boolean isValidYardSlotPosition(@NotNull final String inSlot) {
		final AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) {

				IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
				if (theYard == null) {
					LOGGER.error(String.format("Assuming that position %s is NOT a valid yard spot because the yard model could not be found", inSlot));
					inResult.setResultValue(false);
				} else {
					boolean isValidYardSlot = theYard.isValidYardSlot(inSlot);
					inResult.setResultValue(isValidYardSlot);
				}

			}
		};
		final ActionResult<Boolean> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
		final Boolean validYardPos = actionResult.getResultValue();
		return Ecn4Util.toPrimitiveDefaultFalse(validYardPos);
	}

	/**
	 * Returns false only when both slots are yard stacks whose blocks have different, non-blank
	 * first code characters. A missing yard model, non-stack bins, other block types or a blank
	 * first character all allow the placement.
	 */
	public boolean compareBlockAffiliationCharacters(@NotNull final String inSlot, @NotNull final WorkInstruction inWorkInstruction) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("Comparing Block Affiliation when placing %s at %s", inSlot, inWorkInstruction.toLogString()));
		}

		final IXpsYardModel xpsYardModel = _context.getStorageIndexManager().getYardModel();
		if (xpsYardModel == null) {
			LOGGER.error(String.format("The yard model is null when working out the block affiliation for %s to %s", inSlot, inWorkInstruction.toLogString()));
			return true;
		}
		final IXpsYardBin placedBin = xpsYardModel.getBinFromSlot(inSlot);
		final PositionableHandler positionableHandler = new PositionableHandler(_context);
		final IXpsYardBin plannedBin = positionableHandler.getBin(inWorkInstruction);
		if (placedBin instanceof XpsYardStack && plannedBin instanceof XpsYardStack) {
			final IXpsYardBlock placedBlock = placedBin.getBlock();
			final IXpsYardBlock plannedBlock = plannedBin.getBlock();
			if (placedBlock instanceof AbstractXpsYardBlock && plannedBlock instanceof AbstractXpsYardBlock) {
				final AbstractXpsYardBlock abstractPlacedBlock = (AbstractXpsYardBlock) placedBlock;
				final AbstractXpsYardBlock abstractPlannedBlock = (AbstractXpsYardBlock) plannedBlock;
				final String placedCodeChars = abstractPlacedBlock.getCodeChars();
				final String plannedCodeChars = abstractPlannedBlock.getCodeChars();
				// Assumes non-empty code strings; an empty string would throw here.
				final char placedCodeChar = placedCodeChars.charAt(0);
				final char plannedCodeChar = plannedCodeChars.charAt(0);
				if (placedCodeChar == ' ' || plannedCodeChar == ' ') {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Placed or planned block char is blank for %s", inWorkInstruction.toLogString()));
					}
					return true;
				}
				if (placedCodeChar == plannedCodeChar) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Placed location for %s block %c matches planned", inWorkInstruction.toLogString(), placedCodeChar));
					}
					return true;
				} else {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug(String.format("Placed location for %s block %c does not match planned %c", inWorkInstruction.toLogString(), placedCodeChar, plannedCodeChar));
					}
					return false;
				}
			} else {
				LOGGER.error(String.format("Either the placed or the planned block is not inherited from AbstractXpsYardBlock for %s", inWorkInstruction.toLogString()));
				return true;
			}
		} else {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("Either the placed or the planned stack is not a yard stack for %s", inWorkInstruction.toLogString()));
			}
			return true;
		}
	}

	@NotNull
	private IXpsYardBin getYardBinFromSlot(@NotNull String inSlot) throws Ecn4Exception {
		IXpsYardModel theYard = _context.getStorageIndexManager().getYardModel();
		if (theYard == null) {
			throw new Ecn4Exception("No yard model can be found from the context.");
		}
		IXpsYardBin bin = theYard.getBinFromSlot(inSlot);
		if (bin == null) {
			throw new Ecn4Exception("Location Slot Does not specify a yard position");
		}
		return bin;
	}

	/**
	 * Update SetSystemBypass field for all WIs present in the provided WA's workInstructions
	 * Throw Ecn4Exception when encountered.
	 *
	 * @param inWorkAssignment Work Assignment's workInstructions
	 * @param inContext        Input context
	 */
	public void systemBypassWorkInstructions(@NotNull final WorkAssignment inWorkAssignment, @NotNull final IEcn4Context inContext) throws Ecn4Exception {
		AbstractAction<Void> action = new AbstractWriteAction<Void>(_context) {
			@Override
			protected void run(final ActionResult<Void> inResult) {
				try {
					final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
					List<WorkInstruction> workInstructions = inWorkAssignment.getWorkInstructions(inContext);
					for (WorkInstruction workInstruction : workInstructions) {
						WorkExecution workExecution = workInstruction.getWorkExecution();
						// Each execution is saved right after its flag is set. resetSetBooleans
						// then clears the set markers, so the next update starts clean.
						workExecution.setSetSystemBypass(workInstruction, inContext);
						workExecutionMapper.update(workExecution);
						workExecution.resetSetBooleans();
					}
				} catch (Exception e) {
					String message = String.format(
							"Error setting SetSystemBypass for WI associated with %s",
							inWorkAssignment.toLogString());
					LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
					inResult.setException(e);
				}
			}
		};
		ActionResult<Void> actionResult = action.execute();
		actionResult.throwExceptionIfExists();
	}

    public void resetCheAndSetBypass(@NotNull final Che inChe,
                                     @NotNull CheResetStyle inResetStyle,
                                     @NotNull final List<IKeyHolder<WorkInstruction>> inKeyHolders) throws Ecn4Exception {

        // Runs inside a read action so that the work instruction keys are gathered before
        // ResetOperations runs. The bypass step further down uses this list, not whatever is
        // assigned after the reset.
        AbstractAction<List<IKeyHolder<WorkInstruction>>> action = new AbstractReadAction<List<IKeyHolder<WorkInstruction>>>(_context) {
            @Override
            protected void run(ActionResult<List<IKeyHolder<WorkInstruction>>> inResult) {
                try {
                    List<IKeyHolder<WorkInstruction>> workInstructionsKeys = new ArrayList<IKeyHolder<WorkInstruction>>();

                    // The current assignment is consulted only when the caller passed no keys.
                    // Otherwise this action's result stays an empty list and the caller's keys are
                    // used later.
                    if (inKeyHolders.isEmpty()) {
                        //Need to get WI's from current work assignment
                        WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(_context);
                        if (workAssignment != null) {
                            List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
                            for (WorkInstruction workInstruction : workInstructions) {
                                workInstructionsKeys.add(workInstruction.getKeyHolder());
                            }
                        }
                    }
                    inResult.setResultValue(workInstructionsKeys);
                } catch (Exception e) {
                    String message = String.format("Error getting WI Keys associated with %s", inChe.toLogString());
                    LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                    inResult.setException(e);
                }
            }
        };
        ActionResult<List<IKeyHolder<WorkInstruction>>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        final List<IKeyHolder<WorkInstruction>> workInstructionKeys = actionResult.getResultValue();

        ResetOperations resetOperations = new ResetOperations(_context);
        // Receives the caller's original key list, which may be empty, not the keys collected
        // above.
        resetOperations.resetChe(inChe, inResetStyle, inKeyHolders);


        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Reset for " + inChe.toLogString() + " style " + inResetStyle.name());
        }

        //The bypass is set only for resets that change work instructions, or when a straddle abandons its job.
        if (inResetStyle.isWorkInstructionChangingReset() ||
            ((inResetStyle == CheResetStyle.ABANDON_JOB) && (inChe.getCheKindEnum() == CheKind.STRAD))) {

            AbstractAction<Void> action2 = new AbstractWriteAction<Void>(_context) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    try {
                        List<WorkInstruction> workInstructionsForChe = Collections.emptyList();
                        // Caller-supplied keys take priority. The keys captured before the reset
                        // are used only when the caller passed none.
                        if (!inKeyHolders.isEmpty()) {
                            workInstructionsForChe = _workInstructionHandler.getActiveWorkInstructions(inKeyHolders);
                        } else {
                            if (workInstructionKeys != null) {
                                workInstructionsForChe = _workInstructionHandler.getActiveWorkInstructions(workInstructionKeys);
                            }
                        }
                        IWorkExecutionMapper workExecutionMapper = _context.getWorkExecutionMapper();
                        for (WorkInstruction workInstructionToHandle : workInstructionsForChe) {
                            WorkExecution workExecution = workInstructionToHandle.getWorkExecution();
                            //get move stage from the work execution.
                            WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                            // For ABORT, the only work instructions that are not skipped are those
                            // at CARRY_UNDERWAY on a CHE that is not a TT. Every other reset style
                            // always gets past this check.
                            if ((CheResetStyle.ABORT.equals(inResetStyle))
                                    && ((!CheResetStyle.ABORT.equals(inResetStyle)) ||
                                    (!(WorkExecutionMoveStage.CARRY_UNDERWAY.equals(moveStage)) || (CheKind.isTT(inChe.getCheKind()))))) {
                                continue;
                            }
                            if (CheResetStyle.CLEAR_JOB.equals(inResetStyle)) {
                                //Here we roll back the MoveStage for the Container (that's CLEAR_JOB)
                                //from CARRY_UNDERWAY to CARRY_READY
                                workExecution.setMoveStage((long) WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal());
                                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format
                                            ("Rolling back the Move Stage to  CARRY_READY for %s, the CHE  is set out of Service and Container is Reset CLEAR_JOB and job already CARRY_UNDERWAY",
                                                    workInstructionToHandle.toLogString()
                                            )
                                    );
                                }
                            } else {
                                RestMessengerUtil.setByPassWorkInstruction(workInstructionToHandle, _context);
                                if (LOGGER.isDebugEnabled()) {
                                    LOGGER.debug(String.format("Setting bypass for %s", workInstructionToHandle.toLogString()));
                                }
                            }
                            // Each work execution is persisted inside the write action, whichever
                            // branch ran, rolled back or bypassed.
                            workExecutionMapper.update(workExecution);
                            // Clears the change flags after the update, so the next update on this
                            // object starts from a clean set.
                            workExecution.resetSetBooleans();
                        }
                    } catch (Exception e) {
                        String message = String.format("Error setting SetBypass for WI associated with %s", inChe.toLogString());
                        LOGGER.error(Ecn4Util.buildErrorMessage(message, e), e);
                        inResult.setException(e);
                    }
                }
            };

            ActionResult<Void> actionResult2 = action2.execute();
            actionResult2.throwExceptionIfExists();

        }
    }

    //Fetch proper keys to push xmlrdt for work instruction
    public void pushCancel
            (
                    @NotNull CheNaturalKey inCheNaturalKey,
                    @NotNull CheResetStyle inResetStyle,
                    @NotNull List<IKeyHolder<WorkInstruction>> inRequestArg
            ) throws Ecn4Exception {
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("pushCancel for che %s, with reset style %s, and args %s", inCheNaturalKey.toString(), inResetStyle.toString(), inRequestArg));
        }
        // An empty argument list means every job on the CHE is cancelled or abandoned, not none.
        if (inRequestArg.isEmpty()) { //cancel all jobs for che
            pushCancelAllWIs(inCheNaturalKey, inResetStyle);
        } else {
            // For CANCEL_JOB all keys are joined into the one WIID attribute of a single
            // workinstruction element. The abandon path below writes one element per key instead.
            String keyHolders = Ecn4Util.concatenateKeys(inRequestArg);
            if (CheResetStyle.CANCEL_JOB.equals(inResetStyle)) {
				/*
				<message type='2630'  MSID='<mid>'>
				 	<che CHID='xxx' action='X'>
						<workinstruction WIID='xxxx'/>
				 	</che>
			   </message>
				*/
                XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'><workinstruction WIID='%s'/></che></message>",
                        keyGenerator.nextKey(),
                        inCheNaturalKey,
                        "X",
                        keyHolders), _context);
            } else {
                // Any reset style other than CANCEL_JOB is sent as an abandon.
                XmlRdtHelper.pushMessage(buildWIXmlRDTString(inCheNaturalKey, inRequestArg, "ecn4:abandonJob"), _context);
            }
        }
    }

    @NotNull
    private String buildWIXmlRDTString(@NotNull CheNaturalKey inCheNaturalKey, @NotNull List<IKeyHolder<WorkInstruction>> inRequestArg, String inAction) {
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        // Each call takes a fresh message id from the key generator, so no two messages built here
        // share an MSID.
        String startTags = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'>",
                keyGenerator.nextKey(),
                inCheNaturalKey,
                inAction);

        StringBuffer xmlRDT = new StringBuffer(startTags);
        for (IKeyHolder<WorkInstruction> instructionIKeyHolder : inRequestArg) {
            xmlRDT.append(String.format("<workinstruction WIID='%s'/>", instructionIKeyHolder.getKey()));
        }
        xmlRDT.append("</che></message>");
        return xmlRDT.toString();
    }

    private void pushComplete
            (
                    @NotNull CheNaturalKey inCheNaturalKey,
                    @NotNull IKeyHolder<WorkInstruction> inRequestArg
            ) {
        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("pushComplete for che %s, and args %s", inCheNaturalKey.toString(), inRequestArg));
        }
		/*
				<message type='2630'  MSID='<mid>'>
				 	<che CHID='xxx' action='ecn4:completeJob'>
						<workinstruction WIID='xxxx'/>
				 	</che>
			   </message>
		 */
        XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='ecn4:completeJob'><workinstruction WIID='%s'/></che></message>",
                keyGenerator.nextKey(),
                inCheNaturalKey,
                inRequestArg), _context);
    }

    private void pushCancelAllWIs
            (
                    @NotNull final CheNaturalKey inCheNaturalKey, @NotNull final CheResetStyle inResetStyle
            ) throws Ecn4Exception {
        // Returns true only for automated equipment. The caller then stops without pushing
        // anything. An unknown CHE raises IllegalArgumentException inside the action.
        AbstractAction<Boolean> action = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (che == null) {
                    String message = "Unknown che id >" + inCheNaturalKey + "<";
                    throw new IllegalArgumentException(message);
                }
                if (CheKind.isAutomatedEquipment(che.getCheKind())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Invalid pushCancel for automated che %s", inCheNaturalKey.toString()));
                    }
                    inResult.setResultValue(true);
                    return;
                }
                inResult.setResultValue(false);
            }
        };
        ActionResult<Boolean> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        Boolean resultValue = actionResult.getResultValue();
        if (resultValue != null && resultValue) {
            return;
        }

        // Snapshot taken before the push, so the count can be compared afterwards to detect that
        // nothing was cancelled.
        List<WorkInstruction> beforeCancelWorkInstructions = getCheWorkInstructions(inCheNaturalKey);
        if (beforeCancelWorkInstructions.isEmpty()) {
            LOGGER.warn
                    (String.format
                            ("Cancel is being called when %s has no work instructions reset style %s",
                                    inCheNaturalKey, inResetStyle));
        }

        IKeyGenerator keyGenerator = _context.getXmlRdtManager().getKeyGenerator();
        //For cancel jobs the action is X.
        if (CheResetStyle.CANCEL_JOB.equals(inResetStyle)) {
            XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'/></message>",
                    keyGenerator.nextKey(),
                    inCheNaturalKey,
                    "X"), _context);
        } else { //For abandon jobs the action is 'ecn4:abandonJob'
            XmlRdtHelper.pushMessage(String.format("<message type='2630' MSID='%s'><che CHID='%s' action='%s'/></message>",
                    keyGenerator.nextKey(),
                    inCheNaturalKey,
                    "ecn4:abandonJob"), _context);
        }

        List<WorkInstruction> afterCancelWorkInstructions = getCheWorkInstructions(inCheNaturalKey);
        // Fails only when the CHE had work instructions before the push and the count is unchanged
        // afterwards. A CHE that started with none only produces the warning above.
        if (!beforeCancelWorkInstructions.isEmpty() && beforeCancelWorkInstructions.size() == afterCancelWorkInstructions.size()) {
            throw new Ecn4Exception("Abandon Job has failed: Not all unladen jobs were cancelled");
        }
    }


    @NotNull
    public List<WorkInstruction> getCheWorkInstructions(CheNaturalKey inCheNaturalKey) {
        AbstractAction<List<WorkInstruction>> readAction = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                Che che = _cheHandler.getCheByNaturalKey(inCheNaturalKey);
                if (null == che) {
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                    return;
                }
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                if (null == workAssignment) {
                    inResult.setResultValue(Collections.<WorkInstruction>emptyList());
                    return;
                }
                List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);

                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };
        ActionResult<List<WorkInstruction>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> retval = actionResult.getResultValue();
        if (retval == null) {
            return Collections.emptyList();
        }
        return retval;
    }

    //this will complete work assignment by WI with default arguments
    public void manuallyCompleteJob(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        // Completes at the work instruction's own slot. The other builder arguments are left null.
        String toPosition = inWorkInstruction.getLocSlot();
        final Container container = inWorkInstruction.getContainer();
        completeWorkAssignment(inWorkAssignment, Arrays.asList(new UnitAndPosition.Builder(container, toPosition, null, null, _context).build()), null);
    }

    public void manuallyCompleteJobShift(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment, String inOverrideSlot) throws Ecn4Exception {
        String toPosition;
        // A non-null override slot replaces the work instruction's slot as the destination.
        if (inOverrideSlot != null) {
            toPosition = inOverrideSlot;
        } else {
            toPosition = inWorkInstruction.getLocSlot();
        }
        final Container container = inWorkInstruction.getContainer();
        completeWorkAssignment(inWorkAssignment, Arrays.asList(new UnitAndPosition.Builder(container, toPosition, null, _context).build()), null);
    }

    public void manuallyCompleteHandlerJob(@NotNull WorkInstruction inWorkInstruction, @NotNull final Che inChe) throws Ecn4Exception {
        IKeyHolder<WorkInstruction> workInstructionKeyHolder = inWorkInstruction.getKeyHolder();

        // Only the natural key leaves the read action, so the CHE is updated outside it.
        AbstractAction<WorkAssignmentNaturalKey> action = new AbstractReadAction<WorkAssignmentNaturalKey>(_context) {
            @Override
            protected void run(ActionResult<WorkAssignmentNaturalKey> inResult) {
                WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(_context);
                if (workAssignment != null) {
                    inResult.setResultValue(workAssignment.getNaturalKey());
                } else {
                    inResult.setResultValue(null);
                }
            }
        };
        ActionResult<WorkAssignmentNaturalKey> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        WorkAssignmentNaturalKey waKey = actionResult.getResultValue();
        // The event work assignment key is set before the complete message is pushed. With no
        // current assignment, the previous value is left as it is.
        if (waKey != null) {
            inChe.setCurrentEcEventWANaturalKey(waKey);
        }
        pushComplete(inChe.getNaturalKey(), workInstructionKeyHolder);
    }

    /**
     * Uses the ITV CHE from the assignment. A missing CHE is an error before any message is built.
     */
    public void manuallyCompleteTTJob(@NotNull final WorkInstruction inWorkInstruction, @NotNull WorkAssignment inItvWorkAssignment) throws Ecn4Exception {
        Che itvChe = inItvWorkAssignment.getChe();
        if (itvChe == null) {
            throw new Ecn4Exception
                    (String.format
                            (
                                    "che not found for %s",
                                    inItvWorkAssignment.toLogString()
                            )
                    );
        }

        final Container container = inWorkInstruction.getContainer();
        List<IUnit> units = Arrays.asList(new IUnit[]{container});
        List<String> noTkPoses = Collections.emptyList();
        CheNaturalKey cheNaturalKey = itvChe.getNaturalKey();
        final WorkExecution workExecution = inWorkInstruction.getWorkExecution();
        AbstractAction<Che> action = new AbstractReadAction<Che>(_context) {
            @Override
            protected void run(ActionResult<Che> inResult) {
                // Looks up the CHE that puts the container, from the work execution's put CHE id,
                // to decide whether this is an ASC drop onto the ITV.
                Che che = _cheHandler.getCheByCheID(workExecution.getPutCheId());
                inResult.setResultValue(DomainObjectHandler.replicate(che, 0));
            }
        };
        ActionResult<Che> actionResult = action.execute();
        Che workChe = actionResult.getResultValue();
        // No ITV set is pushed when the ASC drops onto the ITV
        if (!TruckOperations.isAscDropOnItv(inWorkInstruction, workChe, itvChe, _context)) {
            pushITVSet(cheNaturalKey, units, noTkPoses);
        }
    }

    public void completeTTJobToApronOrRamp(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        Che che = inWorkAssignment.getChe();
        if (che == null) {
            throw new Ecn4Exception
                    (String.format
                            (
                                    "che not found for %s",
                                    inWorkAssignment.toLogString()
                            )
                    );
        }
        CheNaturalKey cheNaturalKey = che.getNaturalKey();
        // Non-TT CHEs only produce a warning. The message is still pushed.
        if (!(CheKind.isTT(che.getCheKind()))) {
            LOGGER.warn(String.format("Divert being ignored for non TT che %s", cheNaturalKey));
        }
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();

        IKeyHolder<WorkInstruction> workInstructionKeyHolder = inWorkInstruction.getKeyHolder();
        AbstractAction<String> action = new AbstractReadAction<String>(_context) {
            @Override
            protected void run(ActionResult<String> inResult) {
                // The position is resolved inside a read action. Only the resulting PPOS string is
                // used afterwards.
                QuadrupleValue<String, Character, String, EquipBasicLengthEnum> positionRet = _workInstructionHandler.getSlotAndLocType(inWorkInstruction, XmlRdtPositionFormatType.TO_POSITION);
                String slot = positionRet.getFirst();
                Character locType = positionRet.getSecond();
                String ppos = WorkInstructionHandler.getPPOS(inWorkInstruction, slot, locType, _context);
                inResult.setResultValue(ppos);
            }
        };
        ActionResult<String> result = action.execute();
        result.throwExceptionIfExists();
        String ppos = result.getResultValue();
        String messageId = String.valueOf(keyGenerator.nextKey());
        //<message type='2630' MSID='2431'><che CHID='TT04' action='ecn4:landInApronOrRamp'><workinstruction WIID='ifscl.WorkInstruction-0000029'/><position PPOS='500503'/></che></message>
        String inputMsg = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='ecn4:landInApronOrRamp'><workinstruction WIID='%s'/><position PPOS='%s'/></che></message>", messageId, cheNaturalKey, workInstructionKeyHolder, ppos);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Pushing message %s", inputMsg));
        }
        XmlRdtHelper.pushMessage(inputMsg, _context);
    }

    public void dropToGriddedQCL(@NotNull WorkInstruction inWorkInstruction, @NotNull WorkAssignment inWorkAssignment) throws Ecn4Exception {
        Che che = inWorkAssignment.getChe();
        if (che == null) {
            throw new Ecn4Exception
                    (String.format
                            (
                                    "che not found for %s",
                                    inWorkAssignment.toLogString()
                            )
                    );
        }
        CheNaturalKey cheNaturalKey = che.getNaturalKey();
        IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        IKeyGenerator keyGenerator = xmlRdtManager.getKeyGenerator();

        String messageId = String.valueOf(keyGenerator.nextKey());
        //<message type='2630' MSID='2431'><che CHID='TT04' action='Set'><position PPOS='500503' JPOS='CTR'/></che></message>
        //Pushes a Set at the from-position of the work instruction to trigger completion of the quay job
        String inputMsg = String.format("<message type='2630' MSID='%s'><che CHID='%s' action='Set'><position PPOS='%s' JPOS='CTR'/></che></message>", messageId, cheNaturalKey, inWorkInstruction.getFromLocSlot());
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Internal Drop Pushing message %s", inputMsg));
        }
        XmlRdtHelper.pushMessage(inputMsg, _context);
    }

    @NotNull
    public List<Container> resolveContainersFromPDS(@Nullable XmlRdtChe inXmlChe) {
        if (inXmlChe == null) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Could not find PDS containers from a null che");
            }
            return Collections.emptyList();
        } else {
            final List<XmlRdtPosition> xmlRdtPositions = inXmlChe.getPositions();
            if (xmlRdtPositions.isEmpty()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Could not find PDS containers for %s with null positions", inXmlChe));
                }
                return Collections.emptyList();
            } else {

                AbstractAction<List<Container>> readAction
                        = new AbstractReadAction<List<Container>>(_context) {
                    @SuppressWarnings("unchecked")
                    @Override
                    protected void run(ActionResult<List<Container>> inResult) {
                        List<Container> retContainers = new ArrayList<Container>();

                        XmlRdtPosition xmlRdtFirstPosition = xmlRdtPositions.get(0);
                        if (xmlRdtFirstPosition != null) {
                            String firstPosition = xmlRdtPositions.get(0).getPositionName();
                            // Matches "NOSLOT", "NO SLOT", "NO_SLOT" and "NO|SLOT" in any letter
                            // case; only the first position decides whether the NOSLOT rules
                            // apply.
                            Matcher m = NO_SLOT_PATTERN.matcher(firstPosition);
                            if (m.matches()) {
                                String cheID = xmlRdtPositions.get(0).getCheId();
                                String locationSlotOnTruck = PositionHandler.getPositionOnCarriageFromRequest(xmlRdtFirstPosition);
                                // if location slot on truck or truck number is available, resolve by the transaction ID or  truck number
                                if (StringUtils.isNotBlank(locationSlotOnTruck) || StringUtils.isNotBlank(xmlRdtFirstPosition.getTruckLicense())) {
                                    if (LOGGER.isInfoEnabled()) {
                                        LOGGER.info(String.format("Request to resolve the containers based on container position on truck %s "
                                                + " and  truck license number %s for the truck %s",
                                                locationSlotOnTruck,
                                                xmlRdtFirstPosition.getTruckLicense(),
                                                xmlRdtFirstPosition.getCheId()));
                                    }
                                    retContainers.addAll(
                                            _containerHandler.resolveContainersFromTKPS(locationSlotOnTruck,
                                                    xmlRdtFirstPosition.getCheId(),
                                                    xmlRdtFirstPosition.getTruckLicense(),
                                                    firstPosition, _context));
                                    // The truck-slot or license lookup returns here with its own
                                    // replicated list, skipping the null filtering and
                                    // per-container copy done at the end of the action.
                                    inResult.setResultValue(DomainObjectHandler.replicate(retContainers, 0));
                                    return;
                                    // otherwise resolve by the CHE's current work assignment
                                } else if (StringUtils.isNotBlank(cheID)) {
                                    CheHandler cheHandler = new CheHandler(_context);
                                    assert cheID != null;
                                    Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get(cheID));
                                    if (che == null) {
                                        // An unknown CHE id is treated as invalid input rather
                                        // than an empty result.
                                        throw new IllegalArgumentException(String.format("Che %s in lift transition is invalid", cheID));
                                    }
                                    WorkAssignment workAssignment = che.getCurrentWorkAssignment(_context);
                                    if (workAssignment != null) {
                                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(_context);
                                        for (WorkInstruction workInstruction : workInstructions) {
                                            // Only instructions whose move is currently being
                                            // carried count as containers held by this CHE.
                                            if (WorkExecutionMoveStage.CARRY_UNDERWAY.equals(workInstruction.getWorkExecution().getMoveStageEnum())) {
                                                retContainers.add(workInstruction.getContainer());
                                            }
                                        }
                                    }

                                } else {
                                    String truckLicense = xmlRdtFirstPosition.getTruckLicense();
                                    if (StringUtils.isNotBlank(truckLicense)) {
                                        List<Container> truckContainers = _containerHandler.getContainersByTruck(truckLicense);
                                        for (Container container : truckContainers) {
                                            WorkInstruction workInstruction = container.getActiveWorkInstruction(_context);
                                            // Containers on the truck are taken only when their
                                            // active instruction is a receive move.
                                            if (workInstruction != null &&
                                                    WorkInstructionMoveKind.RECV.equals(workInstruction.getMoveKindEnum())) {
                                                retContainers.add(container);
                                            }
                                        }
                                    }
                                }

                                // A single NOSLOT position must resolve to exactly one container;
                                // zero or several matches yield an empty result rather than
                                // letting the caller pick one, while multiple positions fall
                                // through and return every match.
                                if (xmlRdtPositions.size() == 1 && retContainers.size() != 1) {
                                    // If the containers are not resolved to exactly one using NOSLOT,
                                    // return an empty list so we don't auto decide on a container
                                    try {
                                        inResult.setResultValue(Collections.<Container>emptyList());
                                    } catch (Exception e) {
                                        LOGGER.error("Error while handling XMLRDTPostion", e);
                                    }
                                    return;
                                }
                            } else {
                                for (XmlRdtPosition xmlRdtPosition : xmlRdtPositions) {
                                    retContainers.addAll(_containerHandler.getContainerListFromLocSlot(xmlRdtPosition.getPositionName(), _context));
                                }
                            }
                        }
                        // Each container is replicated at depth 0 so the returned objects are
                        // detached copies; null entries pass through as null and make
                        // ImmutableList.copyOf throw.
                        List<Container> containers = ImmutableList.copyOf(Iterables.transform(retContainers,
                                new Function<Container, Container>() {
                                    @Override
                                    @Nullable
                                    public Container apply(@Nullable Container inContainer) {
                                        if (inContainer == null) {
                                            return null;
                                        }

                                        return DomainObjectHandler.replicate(inContainer, 0);
                                    }
                                }));

                        inResult.setResultValue(containers);
                    }
                };

                ActionResult<List<Container>> actionResult = readAction.execute();
                List<Container> containers = actionResult.getResultValue();
                // A null result, including one left unset by an action that failed, becomes an
                // empty list so callers never receive null.
                return containers != null ? containers : Collections.<Container>emptyList();
            }
        }

    }

    @Nullable
    public Container resolveContainerFromPDS(@Nullable XmlRdtChe inXmlChe) {
        List<Container> containers = resolveContainersFromPDS(inXmlChe);
        if (inXmlChe != null) {
            // Uses the same first position that resolveContainersFromPDS examines.
            String positionOnTruck = inXmlChe.getPositions().size() > 0 ? inXmlChe.getPositions().get(0).getPositionOnTruck() : null;
            // The position on the truck narrows the choice only when more than one container was
            // resolved; otherwise the first container, or null when none, is returned.
            if (StringUtils.isNotBlank(positionOnTruck) && containers.size() > 1) {
                return _containerHandler.getContainerByPositionOnCarriage(positionOnTruck, containers);
            }
        }
        return !containers.isEmpty() ? containers.get(0) : null;
    }

    /**
     * Reads the current version of each container and stops at the first next instruction already
     * dispatched to an ITV; an empty list gives false.
     */
    public boolean isAnyContainerDispatchedToITV(@NotNull final List<Container> inContainers) {
        AbstractAction<Boolean> readAction
                = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                for (Container container : inContainers) {
                    Container currentContainer = _containerHandler.getRequiredCurrentVersion(container);
                    WorkInstruction wi = currentContainer.getNextWorkInstruction(_context);
                    if (wi != null) {
                        if (_workInstructionHandler.isAlreadyDispatchedToITV(wi)) {
                            inResult.setResultValue(Boolean.TRUE);
                            return;
                        }
                    }
                }
                inResult.setResultValue(Boolean.FALSE);
            }
        };

        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        Boolean cntrDispatchedToCheKind = actionResult.getResultValue();
        // A missing result counts as not dispatched.
        return cntrDispatchedToCheKind != null ? cntrDispatchedToCheKind.booleanValue() : false;

    }

    /**
     * True as soon as one container's next instruction is not dispatched externally; containers
     * with no next instruction are skipped.
     */
    public boolean isAnyContainerDischargedForECN4(@NotNull final List<Container> inContainers) {
        AbstractAction<Boolean> readAction
                = new AbstractReadAction<Boolean>(_context) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                for (Container container : inContainers) {
                    Container currentContainer = _containerHandler.getRequiredCurrentVersion(container);
                    WorkInstruction wi = currentContainer.getNextWorkInstruction(_context);
                    if (wi != null) {
                        if (!wi.isDispatchedExternally(_context)) {
                            inResult.setResultValue(Boolean.TRUE);
                            return;
                        }
                    }
                }
                inResult.setResultValue(Boolean.FALSE);
            }
        };

        ActionResult<Boolean> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        Boolean ecn4Responsible = actionResult.getResultValue();
        // Unlike the ITV check, a missing result defaults to true.
        return ecn4Responsible != null ? ecn4Responsible.booleanValue() : true;

    }

    @NotNull
    public List<WorkInstruction> getCheWorkInstructions(@NotNull final Che inChe) {
        AbstractAction<List<WorkInstruction>> readAction
                = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                List<WorkInstruction> workInstructions = _cheHandler.getCheWorkInstructions(inChe);
                // Instructions are replicated at depth 0 so they can be used after the read action
                // ends.
                inResult.setResultValue(DomainObjectHandler.replicate(workInstructions, 0));
            }
        };

        ActionResult<List<WorkInstruction>> actionResult = readAction.execute();
        actionResult.throwExceptionIfExists();
        List<WorkInstruction> workInstructions = actionResult.getResultValue();
        return workInstructions != null ? workInstructions : Collections.<WorkInstruction>emptyList();
    }


    /**
     * Only ABANDON_JOB and CANCEL_JOB produce an event; any other reset style, or a work
     * assignment with no CHE, is logged and no event is created.
     */
    private void registerEcEvent(@NotNull final WorkAssignment inWorkAssignment, @NotNull final CheResetStyle inResetStyle) {

        String ecEventString = null;
        if (inResetStyle.equals(CheResetStyle.ABANDON_JOB)) {
            ecEventString = EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheAbandonJob);
        } else if (inResetStyle.equals(CheResetStyle.CANCEL_JOB)) {
            ecEventString = EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheCancelJob);
        }

        if (ecEventString == null) {
            LOGGER.error(String.format("Error during EC event generation: cannot generate event for CHE reset style %s", inResetStyle.toString()));
            return;
        }

        Che inChe = inWorkAssignment.getChe();
        if (inChe == null) {
            LOGGER.error(String.format("Error during EC event generation: missing CHE reference for WA %s", inWorkAssignment.toString()));
            return;
        }

        List<IUnit> units = new ArrayList<IUnit>();
        // One unit is collected per work instruction of the CHE, so duplicates and null units are
        // passed on as returned.
        List<WorkInstruction> cheWIs = getCheWorkInstructions(inChe);
        for (WorkInstruction wi : cheWIs) {
            IUnit unit = wi.getUnit();
            units.add(unit);
        }
        CheECState ecState = inChe.getCheECState();
        String cheUser = ecState.getLoginName();
        _ecEventGenerator.createEcEvent(ecEventString, inChe, units, cheUser, _context);
    }


    /**
     * A load counts as carry complete when it reached a vessel location while not a vessel load
     * and not placed on an ITV, or when dropped in a yard vessel transfer zone for a block other
     * than its planned one. Other move kinds always return false.
     */
    private boolean isVesselLoadCarryPhaseComplete(@Nullable Character inLocationType, boolean inVsLoad, @NotNull TransferZoneKind inTransferZoneKind, boolean inIsPlacedOnITV, @NotNull final WorkInstruction inWorkInstruction) {
        if (WorkInstructionMoveKind.LOAD.equals(inWorkInstruction.getMoveKindEnum())) {
            if (AbstractXpsYardBin.LOC_TYPE_VESSEL.equals(inLocationType) && !inVsLoad && !inIsPlacedOnITV) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Vessel load for %s is carry complete because move has completed to quay", inWorkInstruction.toLogString()));
                }
                return true;
            }
            if (AbstractXpsYardBin.LOC_TYPE_YARD.equals(inLocationType) && TransferZoneKind.VESSEL.equals(inTransferZoneKind) && !inWorkInstruction.isPlannedToSameBlock(_context)) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Vessel load for %s is carry complete because move was dropped in Vessel Transfer Zone", inWorkInstruction.toLogString()));
                }
                return true;
            }
        }
        return false;
    }


    @Nullable
    private String getTruckLicenseFromDlvrWorkInstruction(@NotNull final WorkInstruction inWorkInstruction, UnitAndPosition inUnitAndPosition) {
        if (!WorkInstructionMoveKind.DLVR.equals(inWorkInstruction.getMoveKindEnum())) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("finding the truck license from workInstruction movekind is not delivery hence returning null %s ", inWorkInstruction.getMoveKind()));
            }
            return null;
        }
        String placeOnOTRFromWorkInstruction = StringUtils.isNotBlank(inWorkInstruction.getGateTruckLicense()) && inUnitAndPosition.getItv() == null
                && StringUtils.isBlank(inUnitAndPosition.getPosition()) ? inWorkInstruction.getGateTruckLicense() : null;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("found truck license %s from workInstruction  %s ", placeOnOTRFromWorkInstruction, inWorkInstruction.toLogString()));
        }
        return placeOnOTRFromWorkInstruction;
    }

    /**
     * The source assignment is undone unless it has instructions and both CHEs have pools with the
     * same key; a missing source CHE, pool or target CHE means undo.
     */
    private boolean shouldUndoWorkAssignment(@Nullable final Che inSourceChe, @NotNull final WorkAssignment inSourceWA, @NotNull WorkAssignment inTargetWA) {
        AbstractAction<List<WorkInstruction>> sourceWAWorkInstructions
                = new AbstractReadAction<List<WorkInstruction>>(_context) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                inResult.setResultValue(inSourceWA.getAllWorkInstructions(_context));
            }
        };

        ActionResult<List<WorkInstruction>> readResult = sourceWAWorkInstructions.execute();
        readResult.throwExceptionIfExists();
        List<WorkInstruction> sourceWIList = readResult.getResultValue();
        if (sourceWIList == null || sourceWIList.isEmpty()) {
            return true;
        }
        final Pool sourceChePool = inSourceChe != null ? inSourceChe.getPool() : null;
        if (sourceChePool == null) {
            return true;
        }
        Che targetChe = inTargetWA.getChe();
        Pool targetChePool = targetChe != null ? targetChe.getPool() : null;
        if (targetChePool == null) {
            return true;
        }
        // if the source and target WA CHEs belong to the same pool, there is no need to undo the source WA
        return !sourceChePool.equalsByKey(targetChePool);

    }
}
