/*
 * Pairs empty straddle carriers waiting at the ship with discharged containers ready at the quay,
 * one pairing per point of work, and hands each pair to SwapOperations. execute passes the current
 * time to checkForSwaps. checkForSwaps returns early when the configured interval is 0 and
 * otherwise acts only once the stored next-run time has been reached. Inside a read action,
 * getPowStraddleMap picks one waiting straddle per point of work, and
 * getPowDischargeSwappableWIMap, through the nested filter, collects sorted, twin-compatible
 * discharge instructions for each. The swaps run after the read action returns, and the next-run
 * time is then pushed forward by the interval read from the settings.
 */
package com.talbero.ecn4.model.impl.backgroundtasks;

import com.google.common.base.Predicate;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkInstructionFilter;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.MultiComparator;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/*
 * Scheduled task that, for each discharge point of work, finds the longest waiting empty straddle at the ship
 * and the swappable discharged containers at the quay, and swaps those containers to that straddle.
 */
public class CheckSwappingTask extends AbstractTask {

    /**
     * Group and display name handed to the AbstractTask constructor together with the task id and
     * interval.
     */
    static final String TASK_GROUP = "CheckSwap";
    static final String TASK_NAME = "-task to check for CHE swaps at Quay-";
    /**
     * Static so the nested filter class logs through the same logger.
     */
    private static final Logger LOGGER = Logger.getLogger(CheckSwappingTask.class);

    /**
     * Supplies settings and the work instruction mapper, and is handed to every handler this task
     * creates.
     */
    @NotNull
    private final IEcn4Context _context;
    /**
     * Epoch-millisecond moment before which checkForSwaps does nothing; read and written only
     * through the synchronized accessors, so a value set from another thread is seen here.
     */
    private long _nextRunTime;

    /**
     * inNextRunTime sets the first moment checkForSwaps will act, and the interval in milliseconds
     * goes only to the base class; after the first run, the spacing between runs comes from the
     * interval read from the settings.
     */
    CheckSwappingTask(@NotNull String inUniqueTaskId, long inScheduledExecutionIntervalInMs, long inNextRunTime, @NotNull IEcn4Context inContext) {

        super(inUniqueTaskId, TASK_GROUP, TASK_NAME, inScheduledExecutionIntervalInMs);
        _context = inContext;
        setNextRunTime(inNextRunTime);
    }

    @Override
    public void execute() {

        // The clock is read once here for the gate in checkForSwaps; the next-run time is later
        // computed from a fresh clock reading taken after the work is done.
        long theCurrentTime = System.currentTimeMillis();
        checkForSwaps(theCurrentTime);
    }

    private void checkForSwaps(long inCurrentTime) {

        // Read before the time check so that an interval of 0 stops all work even when the
        // next-run time has passed; the stored next-run time is left as is, so work resumes on the
        // first call after the interval becomes non-zero.
        final int theScheduledExecutionIntervalInSeconds = getScheduledExecutionIntervalInSeconds();
        if (theScheduledExecutionIntervalInSeconds == 0) {
        // scheduled execution interval setting being turned off temporarily.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Check Swapping Task is temporarily disabled scheduled execution interval is 0");
            }
            return;
        }

        // We should run the task
        if (inCurrentTime >= getNextRunTime()) {

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Started Executing CheckSwap. Next run time: " + EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(getNextRunTime()));
            }
            // Created per run and used only after the read action has completed, so the swaps are
            // not performed inside the read action.
            final SwapOperations theSwapOperations = new SwapOperations(_context);

            // Gathers both maps inside one read action and returns them as a pair; only natural
            // keys and key holders leave the action, and the swap step receives those keys rather
            // than model objects.
            final AbstractReadAction<DoubleValue<Map<PointOfWorkNaturalKey, CheNaturalKey>, Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>>> theActionToGetData = new AbstractReadAction<DoubleValue<Map<PointOfWorkNaturalKey, CheNaturalKey>,
                    Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>>>(_context) {
                @Override
                protected void run(ActionResult<DoubleValue<Map<PointOfWorkNaturalKey, CheNaturalKey>,
						Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>>> inResult) {
                //Get the empty straddle carriers waiting at the ship for a discharge pow.
                    final Map<PointOfWorkNaturalKey, CheNaturalKey> powStradMap = getPowStraddleMap();
                    // Starts empty so that, when no straddle is waiting, the pair carries an empty
                    // multimap and the instruction scan through the mapper is skipped.
                    Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>> powDischargedSwappableWIMap = ArrayListMultimap.<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>create();
                    if (powStradMap != null && !powStradMap.isEmpty()) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(String.format("Dispatched Che Arrived at Ship found for POWS %s", powStradMap));
                        }
                    //Get all the discharge work instructions that are swappable.
                        powDischargedSwappableWIMap = getPowDischargeSwappableWIMap();

                    }
                    // Holds the straddle map first and the instruction multimap second, matching
                    // the getFirst and getSecond reads after execute.
                    DoubleValue<Map<PointOfWorkNaturalKey, CheNaturalKey>, Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>> closestTruckPOWMap =
                            new DoubleValue<Map<PointOfWorkNaturalKey, CheNaturalKey>, Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>>(powStradMap, powDischargedSwappableWIMap);
                    inResult.setResultValue(closestTruckPOWMap);
                }
            };


            ActionResult<DoubleValue<Map<PointOfWorkNaturalKey, CheNaturalKey>, Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>>> theResultValue = theActionToGetData.execute();

            // A null result value means nothing is swapped, but the next-run time below is still
            // advanced.
            if (theResultValue.getResultValue() != null) {
                //Get the empty straddle carriers waiting at the ship for a discharge pow.
                Map<PointOfWorkNaturalKey, CheNaturalKey> powStradMap = theResultValue.getResultValue().getFirst();
                //Get all the discharge work instructions that are swappable.
                Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>> powDischargedSwappableWIMap = theResultValue.getResultValue().getSecond();
                // Both maps must be non-empty; a run with waiting straddles but no swappable
                // discharges performs no swap.
                if (powStradMap != null && !powStradMap.isEmpty() &&
                        powDischargedSwappableWIMap != null && !powDischargedSwappableWIMap.isEmpty()) {

                    final Set<PointOfWorkNaturalKey> pointOfWorkNaturalKeys = powStradMap.keySet();
                    // The straddle map holds one straddle per point of work, so each point of work
                    // gets at most one swap call per run.
                    for (PointOfWorkNaturalKey pointOfWorkNaturalKey : pointOfWorkNaturalKeys) {
                        final CheNaturalKey waitingCheStradCheNaturalKey = powStradMap.get(pointOfWorkNaturalKey);
                        final Collection<IKeyHolder<WorkInstruction>> workInstructionIKeyHolder = powDischargedSwappableWIMap.get(pointOfWorkNaturalKey);
                        if (waitingCheStradCheNaturalKey != null && workInstructionIKeyHolder != null) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("About to start to swap discharged container to the oldest waiting che");
                            }
                            // Receives the straddle key and every key holder collected for that
                            // point of work, in the lane, tier and discharge-time order built by
                            // getPowDischargeSwappableWIMap, since an ArrayListMultimap keeps
                            // insertion order per key.
                            theSwapOperations.swapDischargedContainerAtQuayToWaitingStrad(waitingCheStradCheNaturalKey, workInstructionIKeyHolder);
                        } else {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Swappable WI or Dispatched Che Arrived at Ship isn't available, no swapping");
                            }
                        }
                    }
                }
            }
            // set the next execution time to my field
            final long theNextExecutionTime = System.currentTimeMillis() + (getScheduledExecutionIntervalInSeconds() * 1000L);

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("...setting the next execution time to: " + EcOperations.SIMPLE_LOGGING_TIME_FORMAT.format(theNextExecutionTime));
            }
            // Only reached when the gate passed, so calls arriving before the next-run time leave
            // it unchanged.
            setNextRunTime(theNextExecutionTime);
        }
    }

    /**
     * Returns an empty map rather than null when no straddle qualifies; each key maps to exactly
     * one straddle natural key.
     */
    private Map<PointOfWorkNaturalKey, CheNaturalKey> getPowStraddleMap() {
        /*
         * For all straddle carriers that are EMPTY_AT_SHIP, available, not manually dispatched and whose
         * assigned containers are all still planned, keep per discharge point of work the straddle
         * with the oldest last job step transition.
         */
        Map<PointOfWorkNaturalKey, CheNaturalKey> powStraddleMap = new HashMap<PointOfWorkNaturalKey, CheNaturalKey>();
        // Also resolves already-mapped straddles back from their natural keys for the timestamp
        // comparison below.
        final  CheHandler cheHandler = new CheHandler(_context);
        List<Che> listOfAllStraddle = cheHandler.getChesByKind(CheKind.STRAD);

		// Matches an instruction whose move stage is anything other than PLANNED, so with
		// Iterables.any a single moved container disqualifies the whole straddle. It reads the
		// work execution without a null check, so each instruction passed to it is expected to
		// have one.
		final Predicate<WorkInstruction> dischargedContainerPredicate = new Predicate<WorkInstruction>() {
			@Override
			public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
			//  true once the container has moved past the planned stage.
				WorkExecution workExecution = inWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				return (!WorkExecutionMoveStage.PLANNED.equals(moveStage));
			}
		};
        // Checks run in a fixed order: job step, discharge point of work, availability, manual
        // dispatch, work assignment, then assigned containers; the first check that fails skips
        // the straddle.
        for (Che strad : listOfAllStraddle) {
            final CheECState stradECState = strad.getECState();
            final JobStepStatus stradJobStepStatus = stradECState.getJobStepStateEnum();
            if (!(JobStepStatus.EMPTY_AT_SHIP.equals(stradJobStepStatus))) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Pow Straddle Map: %s EC state job step is at %s instead of %s. Skipping...",
                            strad.toLogString(), strad.getECState().getJobStepStateEnum(), JobStepStatus.EMPTY_AT_SHIP
                    ));
                }
            } else {
            //get the point of work associated with the straddle
                PointOfWork pointOfWork = cheHandler.getStradPOWDischargeQueue(strad);
                // Only a straddle with a discharge point of work can be keyed in the map.
                if (pointOfWork == null) {
                //No discharge point of work associated for the straddle carrier, so skip it.
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Generate Pow Straddle Map: %s - status %s discharge Point of Work is Null  Skipping...",
                                strad.toLogString(), strad.getECState().getCheStatusEnum()));
                    }
                } else if (!stradECState.isAvailable()) {
                //Straddle is limited available or not availabe at all, rehandling in process or locked.
                    LOGGER.error(String.format("Generate Pow Straddle Map: %s - status %s is not available, Skipping...",
                            strad.toLogString(), strad.getECState().getCheStatusEnum()));
                } else if (stradECState.getManualDispatch()) {
                //Dispatched by an operator! Dispatch to the assigned container only.
                    LOGGER.error(String.format("Generate Pow Straddle Map: %s - is manually dispatched (%s), Skipping...",
                            strad.toLogString(), strad.getECState().getCheStatusEnum()));
                } else {

                    // A straddle with no current work assignment is logged at error level and
                    // skipped.
                    final WorkAssignment cheWA = strad.getCurrentWorkAssignment(_context);
                    if (cheWA == null) {
                        LOGGER.error(String.format("Generate Pow Straddle Map: %s doesn't have an active work assignment. Skipping...", strad.toLogString()));
                        continue;
                    } else {
                        final List<WorkInstruction> workInstructions = cheWA.getWorkInstructions(_context);
                        // An empty instruction list gives false, so a straddle whose assignment
                        // holds no instructions is still a candidate.
                        final boolean dischargedContainers = Iterables.any(workInstructions, dischargedContainerPredicate);
                        if (dischargedContainers) {
                            if (LOGGER.isTraceEnabled()) {
                                LOGGER.trace(String.format("Generate Pow Straddle Map:Che %s dispatched container is already discharged or carried. Not a candidate. Skipping...", strad.toLogString()));
                            }
                            continue;
                        }
                    }

                    // The stored natural key is turned back into a Che to read its last job step
                    // transition; if that lookup yields null, the current straddle takes the slot.
                    CheNaturalKey staddleNaturalKeyAdded = powStraddleMap.get(pointOfWork.getNaturalKey());
                    Che straddleAdded = (staddleNaturalKeyAdded == null) ? null : cheHandler.getCheByNaturalKey(staddleNaturalKeyAdded);
                    if (straddleAdded == null) {
                    //No straddle assigned to that point of work yet!
                        //Add this straddle carrier to the Map with the age Stamp
                        powStraddleMap.put(pointOfWork.getNaturalKey(), strad.getNaturalKey());
                    } else {
                    //There's a straddle already mapped to the same pointOfWork.
                        //Assign the current one if it has the older timeStamp.
                        if (stradECState.getLastJobstepTransition().before(straddleAdded.getECState().getLastJobstepTransition())) {
                            // Strictly earlier wins, so on equal timestamps the straddle met first
                            // in getChesByKind order keeps the slot. Example: A transitioned at
                            // t=50 s and B at t=20 s; B replaces A because it has waited longer.
                            powStraddleMap.put(pointOfWork.getNaturalKey(), strad.getNaturalKey());
                        }
                    }
                }
            }
        }
        return powStraddleMap;
    }

    /**
     * Builds an ordered group of discharge instructions per point of work: the first instruction
     * met for a point of work seeds its group, and each later one joins only if the group plus it
     * passes both twin checks. Returns an empty multimap rather than null when nothing qualifies.
     */
    private Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>> getPowDischargeSwappableWIMap() {
        Multimap<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>> powDischargeSwappableWIMap = ArrayListMultimap.<PointOfWorkNaturalKey, IKeyHolder<WorkInstruction>>create();

        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(_context);
        // Restricted to straddle carriers, so instructions dispatched to a che of another kind are
        // rejected by the filter.
        final GenerateDischargedWIByChekindFilter dischargedWIFilter = new GenerateDischargedWIByChekindFilter(CheKind.STRAD, _context);
        IWorkInstructionMapper wiMapper = _context.getWorkInstructionMapper();
        // The mapper filter leaves the work execution untouched. The lane/tier comparators below
        // sort every instruction, with a null crane lane or crane tier ordered as -1.
        List<WorkInstruction> dischargedWIList = wiMapper.getByFilter(new IWorkInstructionFilter() {
            @Override
            public boolean accept(WorkInstruction inCandidate) {
                // Delegates to the nested filter, so every acceptance rule lives in
                // GenerateDischargedWIByChekindFilter.
                return dischargedWIFilter.accept(inCandidate);
            }
        });
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Using Crane_lane/Crane_tier/Discharge_time sort for containers at the quay (STRTLD=1)");
        }
        //Sort the work instructions off crane lane, crane tier.
        //Also sort work instructions off discharged time inside a crane tier.
        final List<Comparator<WorkInstruction>> sortByLaneTierDischargeTimeComparators = Arrays.asList(WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_LANE,
                                                                                                       WorkInstructionComparators.REVERSE_COMPARE_BY_QUAY_CRANE_TIER,
                                                                                                       WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_DISCHARGE_TIME);
        // Comparators are given in priority order: crane lane, then crane tier reversed, then
        // discharge time. The order matters below, because the first instruction sorted into a
        // point of work seeds its group and later ones must twin with it.
        Comparator<WorkInstruction> dischargedContainerSorter = new MultiComparator<WorkInstruction>(sortByLaneTierDischargeTimeComparators);
        // Sorts the mapper's list in place; Collections.sort is stable, so instructions equal on
        // all three keys keep the mapper's order.
        Collections.sort(dischargedWIList, dischargedContainerSorter);
        for (WorkInstruction workInstruction : dischargedWIList) {
            // getQueue cannot be null here because the filter rejects instructions without a work
            // queue.
            PointOfWork pointOfWork = workInstruction.getQueue().getCurrentPointOfWork(_context);
            if (pointOfWork == null) {
            //No discharge point of work associated for the container, so skip it.
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Pow Work Instruction Map:  %s discharge Point of Work is Null  Skipping...", workInstruction.getKey()));
                }
            } else {
            //Make sure the discharge container is not already swapped, and about to be lifted.
                final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                // An instruction with no che work assignment passes this check and stays a
                // candidate.
                if (workAssignment != null && JobStepStatus.LADEN_AT_SHIP.equals(workAssignment.getChe().getCheECState().getJobStepStateEnum())) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Generate Pow Straddle Map:  %s Work Instruction already swapped and Che LADEN_AT_ROW, about to lift, so skipping %s...",
                                workInstruction.toLogString(), pointOfWork.getNaturalKey()));
                    }
                } else {
                    // For a point of work not yet seen, ArrayListMultimap.get returns an empty
                    // view rather than null, so the first instruction for each point of work
                    // reaches the isEmpty branch.
                    Collection<IKeyHolder<WorkInstruction>> workInstructionKeyHolders = powDischargeSwappableWIMap.get(pointOfWork.getNaturalKey());
                    List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : workInstructionKeyHolders) {
                        // Each key holder is resolved back to its instruction; a holder that
                        // resolves to null stays in the list as a null entry.
                        workInstructions.add(workInstructionHandler.get(workInstructionIKeyHolder));
                    }
                    // The candidate is appended to the resolved group before the twin checks, so
                    // both checks see the whole prospective set. Example: group [A] and candidate
                    // B are tested as [A, B]; if B joins, a later C is tested as [A, B, C]. If the
                    // first resolved entry is null, neither branch adds the candidate.
                    if (!workInstructions.isEmpty() && workInstructions.get(0) != null) {
                        workInstructions.add(workInstruction);
                        boolean isTargetWorkInstructionSetTwinned = workInstructionHandler.isTwinnedWorkInstructionSet(workInstructions, _context);
                        boolean isTargetDischargeWISetTwinned = workInstructionHandler.isTwinDischargeWorkInstuctionSet(workInstructions);
                        // Both checks must pass; a candidate failing either is dropped for this
                        // run and the group stays unchanged.
                        if (isTargetWorkInstructionSetTwinned && isTargetDischargeWISetTwinned) {
                            powDischargeSwappableWIMap.put(pointOfWork.getNaturalKey(), workInstruction.getKeyHolder());
                        }
                    } else if (workInstructions.isEmpty()) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("Generate Pow Straddle Map:  %s Work Instruction added for Point of Work %s...",
                                workInstruction.toLogString(), pointOfWork.getNaturalKey()));
                        }
                        // Seeds the group with no twin check, so a lone instruction becomes
                        // swappable on its own.
                        powDischargeSwappableWIMap.put(pointOfWork.getNaturalKey(), workInstruction.getKeyHolder());
                    }
                }
            }
        }
        return powDischargeSwappableWIMap;
    }

    /**
     * Read from the settings on every call, so a changed value takes effect at the next check;
     * checkForSwaps treats 0 as off and multiplies the value by 1000 to get milliseconds.
     */
    private int getScheduledExecutionIntervalInSeconds() {
        AppSettings theAppSettings = _context.getAppSettings();
        final int theScheduledExecutionInterval = theAppSettings.getSetting("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL").integerValue(3);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("...Getting Scheduled Execution internal : " + theScheduledExecutionInterval);
        }
        return theScheduledExecutionInterval;
    }

    /**
     * Synchronized with setNextRunTime, so the long is never read half-written and writes from
     * other threads are visible.
     */
    public synchronized long getNextRunTime() {
        return _nextRunTime;
    }

    public synchronized void setNextRunTime(long inNextRunTime) {
        this._nextRunTime = inNextRunTime;
    }


    /**
     * Accepts discharge instructions that are ready to be carried from the quay and may move to a
     * che of the given kind. Rejection checks run in order: null, move stage, queue, move kind,
     * logical block, suspension, point of work, then the dispatched che. An instruction with no
     * dispatched che passes all che checks.
     */
    protected final static class GenerateDischargedWIByChekindFilter implements IWorkInstructionFilter {

        @NotNull
        private final IEcn4Context _currentContext;
        @NotNull
        private final CheKind _cheKind;

        GenerateDischargedWIByChekindFilter(@NotNull final CheKind inChekind, @NotNull final IEcn4Context inContext) {
            _currentContext = inContext;
            _cheKind = inChekind;
        }

        @Override
        public boolean accept(@Nullable WorkInstruction inCandidate) {
            // Null is logged at error level and rejected before any field access.
            if (inCandidate == null) {
                LOGGER.error("Generate Discharged WI List by Che kind : null is not a valid WI..");
                return false;
            }
            // Only CARRY_READY counts as discharged here; any other move stage is rejected.
            if (!WorkExecutionMoveStage.CARRY_READY.equals(inCandidate.getWorkExecution().getMoveStageEnum())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Discharged WI List by Che kind:  %s has not been discharged . skipping ",
                            inCandidate.toLogString()));
                }
                return false;
            }

            // Checked before the point-of-work lookup further down, which needs the queue.
            final WorkQueue workQueue = inCandidate.getQueue();
            if (workQueue == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Discharged WI List by Che kind:  %s has no work queue", inCandidate.toLogString()));
                }
                return false;
            }
            if (!WorkInstructionMoveKind.DSCH.equals(inCandidate.getMoveKindEnum())) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Discharged WI List by Che kind: %s is not a discharge", inCandidate.toLogString()));
                }
                return false;
            }
            // The trace message logs the container's natural key rather than the instruction.
            if (inCandidate.isPlannedToInvalidLogicalBlock(_currentContext)) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Discharged WI List by Che kind: %s is planned to invalid logical block . skipping ",
                            inCandidate.getContainer().getNaturalKey()));
                }
                return false;
            } else if (inCandidate.isSuspended()) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Discharged WI List by Che kind: because %s is suspended . skipping ", inCandidate.toLogString()));
                }
                return false;
            }
            // Must resolve so that getPowDischargeSwappableWIMap can key the instruction by point
            // of work.
            final PointOfWork candidatePOW = workQueue.getCurrentPointOfWork(_currentContext);
            
            if (candidatePOW == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Generate Discharged WI List by Che kind: %s is in not in any POW.. skipping ", inCandidate.toLogString()));
                }
                return false;
            }
            final WorkAssignment candidateWA = inCandidate.getWorkExecution().getCheWorkAssignment();
            // With no work assignment there is no che, and every check below is skipped, so an
            // undispatched instruction is accepted.
            final Che candiateChe = candidateWA != null ? candidateWA.getChe() : null;

            if (candiateChe != null) {
                final CheKind otherCheKind = candiateChe.getCheKindEnum();
                // A che whose kind is null is not rejected by this check.
                if (otherCheKind != null && !otherCheKind.equals(_cheKind)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Generate Discharged WI List by Che kind: %s is dispatched to %s which is a different type than %s",
                                inCandidate.toLogString(), candiateChe.toLogString(), _cheKind.toString()));
                    }
                    return false;
                }

                final CheECState cheECState = candiateChe.getCheECState();
                // If the dispatched che is already EMPTY_AT_SHIP,
                //    the container is left to its original dispatch.
                if (JobStepStatus.EMPTY_AT_SHIP.equals(cheECState.getJobStepStateEnum())) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Generate Discharged WI List by Job Step Status: %s is dispatched to %s which is already" +
                                "Waiting at Quay,,, not a candidate", inCandidate.toLogString(), candiateChe.toLogString()));
                    }
                    return false;
                }
                // DO NOT SWAP A CONTAINER THAT IS ALREADY REHANDLING!!
                final CheStatus candidateCheStatusEnum = cheECState.getCheStatusEnum();
                // Only these two statuses reject; any other status falls through to acceptance.
                if (CheStatus.REHANDLING.equals(candidateCheStatusEnum) || CheStatus.WANT_TO_QUIT.equals(candidateCheStatusEnum)) {
                    if (LOGGER.isTraceEnabled()) {
                        LOGGER.trace(String.format("Generate Discharged WI List by Che status: %s is dispatched to %s which is already" +
                                "Rehandling or Lifting/(wants to quit) at Quay,,, not a candidate", inCandidate.toLogString(), candiateChe.toLogString()));
                    }
                    return false;
                }
            }
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Generate Discharged WI List by Che kind: %s found a valid candidate for Swapping to %s",
                        inCandidate.toLogString(), _cheKind.toString()));
            }
            // Reaching here means every check passed.
            return true;
        }

    }

}
