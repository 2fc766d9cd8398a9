/*
 * Orders work instructions for a job list. compare delegates to a move-kind comparator that ranks
 * LOAD, DSCH, RECV, DLVR and YARD ahead of every other kind. In that comparator a shift (SHFT)
 * move with a target work instruction is ranked by its target's move kind, and moves in the same
 * stack go upper tier first. The constructor also builds comparators for promotion, estimated move
 * time, carry dispatch time and point-of-work priority, and keeps them in protected fields; both
 * time comparators share compareByTime, which places missing times last. The promoter and the two
 * handlers that these comparators read are assigned only in init, so init must run before any
 * comparison.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PositionableHandler;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.CheLocale;

import java.util.Comparator;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds five comparators built once per instance. Its own compare uses only _compareByMVKD; the
 * other four are exposed as protected fields.
 */
public class BaseJobListSort extends AbstractJobListSorter {

    /**
     * Every comparison path logs its decision at trace level, guarded by isTraceEnabled so the
     * message strings are built only when tracing is on.
     */
    private static final Logger LOGGER = Logger.getLogger(BaseJobListSort.class);
    /**
     * Move-kind comparator with shift-target and same-stack tier handling. compare delegates to
     * it.
     */
    protected final Comparator<WorkInstruction> _compareByMVKD;
    /**
     * Puts promoted instructions before unpromoted ones, as judged by _defaultPromoter.
     */
    protected final Comparator<WorkInstruction> _compareByPromoted;
    /**
     * Orders by carry dispatch time, substituting a shift's target's dispatch time for the shift's
     * own when a target exists.
     */
    protected final Comparator<WorkInstruction> _compareByDispatchTimeShiftsWithTarget;
    /**
     * Orders by estimated move time, substituting a shift's target's move time for the shift's own
     * when a target exists.
     */
    protected final Comparator<WorkInstruction> _compareByMoveTimeShiftsWithTarget;
    /**
     * Orders by the job list priority of each instruction's current point of work, highest first.
     */
    protected final Comparator<WorkInstruction> _compareByPowJobListPriority;

    /**
     * This constant and TIME_TYPE_MOVE are passed to compareByTime only as labels for trace
     * messages and never affect the ordering.
     */
    @NotNull
    public static final String TIME_TYPE_DISPATCH = "dispatchtime";
    public static final String TIME_TYPE_MOVE = "estmovetime";

    /**
     * Key that getName looks up in the "joblistSorters" resource bundle for the current CheLocale.
     */
    private static final String MVKD_DISPATCHIME_JOBLIST_SORT_NAME_PROPERTY = "name.base_sort";
    private static final String SORT_NAME = "Base Sort";

    /**
     * This field and the two handlers below stay null until init runs, and the comparators
     * dereference them at compare time.
     */
    private IWorkInstructionPromoter           _defaultPromoter;
    private WorkInstructionHandler _workInstructionHandler;
    private PositionableHandler _positionableHandler;

    /**
     * Returns the getTime() value of the carry CHE dispatch time, or 0 when it is unset;
     * compareByTime treats 0 as a missing time. The work execution itself is dereferenced, so it
     * must not be null.
     */
    public static long getDispatchTime(WorkExecution inWeA) {
        return inWeA.getCarryCheDispatchTime() == null ? 0 : inWeA.getCarryCheDispatchTime().getTime();
    }

    /**
     * Builds the comparators for promotion, move time, dispatch time, move kind and point-of-work job list priority.
     */
    public BaseJobListSort() {

        // Returns 0 when both or neither instruction is promoted, which leaves them tied.
        Comparator<WorkInstruction> compareByJobPromotion
                = new Comparator<WorkInstruction>() {
            @Override
            public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {

                boolean isWorkInstructionAPromoted = _defaultPromoter.isWorkInstructionPromoted(inWorkInstructionA);
                boolean isWorkInstructionBPromoted = _defaultPromoter.isWorkInstructionPromoted(inWorkInstructionB);

                if (isWorkInstructionAPromoted && !isWorkInstructionBPromoted) {
                    return -1;
                } else if (!isWorkInstructionAPromoted && isWorkInstructionBPromoted) {
                    return 1;
                }

                return 0;
            }
        };

        // A shift with a target work instruction stands in with its target's estimated move time.
        // For example, a shift whose target moves at 1000 against a non-shift at 2000 gives
        // compareByTime(…, 1000, 2000) = -1, so the shift goes first.
        Comparator<WorkInstruction> compareByMoveTimeShifts
                = new Comparator<WorkInstruction>() {
            @Override
            public int compare(WorkInstruction inA, WorkInstruction inB) {

                //
                // There must be target jobs for each shift job in order to be able apply
                // the special compare for estimated move time order; otherwise, apply the
                // default compare.
                //
                WorkInstructionMoveKind jobMoveKindA = inA.getMoveKindEnum();
                WorkInstructionMoveKind jobMoveKindB = inB.getMoveKindEnum();

                // If both are shifts but either target is null, neither one-shift branch below
                // matches either, so control reaches the default compare on the shifts' own move
                // times.
                if (WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for estimated move time, both shifts
                    WorkInstruction targetA = _workInstructionHandler.getTargetWorkInstruction(inA);
                    WorkInstruction targetB = _workInstructionHandler.getTargetWorkInstruction(inB);

                    if (targetA != null && targetB != null) {
                        long targetA_moveTime = getMoveTime(targetA);
                        long targetB_moveTime = getMoveTime(targetB);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            targetA.toLogString() + " target using moveTime compare target " + targetB.toLogString() + " targetA: " + targetA_moveTime + " targetB: " + targetB_moveTime));
                        }

                        return compareByTime(inA, inB, targetA_moveTime, targetB_moveTime, TIME_TYPE_MOVE);
                    }
                }

                // Only A is a shift, so A's target time is compared with B's own time. If A has no
                // target, control falls to the default compare.
                if (WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && !WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for estimated move time, one shift and one non-shift
                    WorkInstruction targetA = _workInstructionHandler.getTargetWorkInstruction(inA);

                    if (targetA != null) {
                        long targetA_moveTime = getMoveTime(targetA);
                        long inB_moveTime = getMoveTime(inB);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            targetA.toLogString() + " target using moveTime compare " + inB.toLogString() + " targetA: " + targetA_moveTime + " inB: " + inB_moveTime));
                        }

                        return compareByTime(inA, inB, targetA_moveTime, inB_moveTime, TIME_TYPE_MOVE);
                    }
                }

                // Mirror of the branch above: A's own time is compared with the time of B's
                // target.
                if (!WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for estimated move time, one non-shift and one shift
                    WorkInstruction targetB = _workInstructionHandler.getTargetWorkInstruction(inB);

                    if (targetB != null) {
                        long inA_moveTime = getMoveTime(inA);
                        long targetB_moveTime = getMoveTime(targetB);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            inA.toLogString() + " using moveTime compare target " + targetB.toLogString() + " inA: " + inA_moveTime + " targetB: " + targetB_moveTime));
                        }

                        return compareByTime(inA, inB, inA_moveTime, targetB_moveTime, TIME_TYPE_MOVE);
                    }
                }

                // default compare for estimated move time
                long inA_moveTime = getMoveTime(inA);
                long inB_moveTime = getMoveTime(inB);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                            String.format(
                                    inA.toLogString() + " using moveTime compare " + inB.toLogString() + " inA: " + inA_moveTime + " inB: " + inB_moveTime));
                }

                return compareByTime(inA, inB, inA_moveTime, inB_moveTime, TIME_TYPE_MOVE);

            }
        };

        // Has the same branch structure as the move-time comparator, but reads carry CHE dispatch
        // times from work executions.
        Comparator<WorkInstruction> compareByDispatchTimeShifts
                = new Comparator<WorkInstruction>() {

            @Override
            public int compare(WorkInstruction inA, WorkInstruction inB) {

                //
                // There must be target jobs for each shift job in order to be able apply
                // the special compare for dispatch time order; otherwise, apply the
                // default compare.
                //
                WorkInstructionMoveKind jobMoveKindA = inA.getMoveKindEnum();
                WorkInstructionMoveKind jobMoveKindB = inB.getMoveKindEnum();
                // Both work executions are read up front for the default and mixed branches. They
                // must be non-null wherever getDispatchTime is called on them.
                WorkExecution weA = inA.getWorkExecution();
                WorkExecution weB = inB.getWorkExecution();

                // Both are shifts: the targets' dispatch times decide the order. If either target
                // is null, control goes to the default compare.
                if (WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for dispatch time, both shifts
                    WorkInstruction targetA = _workInstructionHandler.getTargetWorkInstruction(inA);
                    WorkInstruction targetB = _workInstructionHandler.getTargetWorkInstruction(inB);

                    if (targetA != null && targetB != null) {
                        WorkExecution targetWeA = targetA.getWorkExecution();
                        WorkExecution targetWeB = targetB.getWorkExecution();
                        long targetA_dispatchTime = getDispatchTime(targetWeA);
                        long targetB_dispatchTime = getDispatchTime(targetWeB);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            targetA.toLogString() + " target using carry dispatchTime compare target " + targetB.toLogString() + " targetA: " + targetA_dispatchTime + " targetB: " + targetB_dispatchTime));
                        }

                        return compareByTime(inA, inB, targetA_dispatchTime, targetB_dispatchTime, TIME_TYPE_DISPATCH);
                    }
                }

                // A is a shift with a target: the dispatch time of A's target is compared with B's
                // own dispatch time.
                if (WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && !WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for dispatch time, one shift and one non-shift
                    WorkInstruction targetA = _workInstructionHandler.getTargetWorkInstruction(inA);

                    if (targetA != null) {
                        WorkExecution targetWeA = targetA.getWorkExecution();
                        long targetA_dispatchTime = getDispatchTime(targetWeA);
                        long inB_dispatchTime = getDispatchTime(weB);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            targetA.toLogString() + " target using carry dispatchTime compare " + inB.toLogString() + " targetA: " + targetA_dispatchTime + " inB: " + inB_dispatchTime));
                        }
                        return compareByTime(inA, inB, targetA_dispatchTime, inB_dispatchTime, TIME_TYPE_DISPATCH);
                    }
                }

                // B is a shift with a target: A's own dispatch time is compared with the dispatch
                // time of B's target.
                if (!WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for dispatch time, one non-shift and one shift
                    WorkInstruction targetB = _workInstructionHandler.getTargetWorkInstruction(inB);

                    if (targetB != null) {
                        WorkExecution targetWeB = targetB.getWorkExecution();
                        long inA_dispatchTime = getDispatchTime(weA);
                        long targetB_dispatchTime = getDispatchTime(targetWeB);

                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            inA.toLogString() + " using carry dispatchTime compare target " + targetB.toLogString() + " inA: " + inA_dispatchTime + " targetB: " + targetB_dispatchTime));
                        }
                        return compareByTime(inA, inB, inA_dispatchTime, targetB_dispatchTime, TIME_TYPE_DISPATCH);
                    }
                }

                // default compare for dispatch time
                long inA_dispatchTime = getDispatchTime(weA);
                long inB_dispatchTime = getDispatchTime(weB);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                            String.format(
                                    inA.toLogString() + " using carry dispatchTime compare " + inB.toLogString() + " inA: " + inA_dispatchTime + " inB: " + inB_dispatchTime));
                }

                return compareByTime(inA, inB, inA_dispatchTime, inB_dispatchTime, TIME_TYPE_DISPATCH);
            }
        };

        // Shifts borrow their target's place in the move-kind ranking, and a shift always precedes
        // its own target. Instructions in the same stack or bin are ordered by tier, upper first.
        Comparator<WorkInstruction> compareByMoveKind
                = new Comparator<WorkInstruction>() {

            @Override
            public int compare(WorkInstruction inA, WorkInstruction inB) {

                WorkInstructionMoveKind jobMoveKindA = inA.getMoveKindEnum();
                WorkInstructionMoveKind jobMoveKindB = inB.getMoveKindEnum();

                //
                // There must be target jobs for each shift job in order to be able apply
                // the special compare for movekind order; otherwise, apply the default compare.
                //
                if (WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {

                    // special compare for movekind, both shifts
                    WorkInstruction targetA = _workInstructionHandler.getTargetWorkInstruction(inA);
                    WorkInstruction targetB = _workInstructionHandler.getTargetWorkInstruction(inB);
                    // Two shifts serving the same target, matched by pkey, are ordered by the
                    // tiers of their containers, upper tier first.
                    if (targetA != null && targetB != null && targetA.getPkey().equals(targetB.getPkey())) {
                        return compareTiersSameStack(inA, inB);
                    } else if (targetA != null && targetB != null) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            targetA.toLogString() + " using moveKind compare for targets " + targetB.toLogString()));
                        }

                        // Two shifts with different targets rank as their targets do; for example,
                        // a LOAD target (1) against a DSCH target (2) gives -1.
                        return compareByMoveKind(targetA, targetB);
                    }
                }

                if (WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && !WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for movekind, one shift and one non-shift

                    WorkInstruction targetA = _workInstructionHandler.getTargetWorkInstruction(inA);
                    // When B is the target of shift A, A must go first, so the method returns -1
                    // without looking at move kinds.
                    if (targetA != null && targetA.getPkey().equals(inB.getPkey())) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(inA.toLogString() + " is less than target " + inB.toLogString()));
                        }
                        return -1; // shift a before its target b
                    } else if (targetA != null) {
                        // From here, when the from-location slots of both instructions map to the
                        // same bin name, tier order wins over move kind. A null bin name on either
                        // side skips the tier check.
                        String binA = inA.getFromLocSlot();
                        String binB = inB.getFromLocSlot();
                        String binNameA = StorageIndex.getBinNameForSlot(binA);
                        String binNameB = StorageIndex.getBinNameForSlot(binB);
                        if (binNameA != null && binNameB != null &&
                                binNameA.equals(binNameB)) {
                            return compareTiersSameStack(inA, inB);
                        } else if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            targetA.toLogString() + " target using moveKind compare " + inB.toLogString()));
                        }

                        // A is ranked by its target's move kind against B's own; for example, a
                        // target of YARD (5) against a B of RECV (3) gives 1.
                        return compareByMoveKind(targetA, inB); // a ordered by its target
                    }
                }

                if (!WorkInstructionMoveKind.SHFT.equals(jobMoveKindA)
                        && WorkInstructionMoveKind.SHFT.equals(jobMoveKindB)) {
                    // special compare for movekind, one non-shift and one shift

                    WorkInstruction targetB = _workInstructionHandler.getTargetWorkInstruction(inB);
                    // When A is the target of shift B, B must go first, so the method returns 1.
                    if (targetB != null && targetB.getPkey().equals(inA.getPkey())) {
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(inA.toLogString() + " is greater than target " + inB.toLogString()));
                        }
                        return 1; // shift b before its target a
                    } else if (targetB != null) {
                        // As in the mirrored branch, sharing a bin name sends the pair to the tier
                        // compare instead of the move-kind compare.
                        String binA = inA.getFromLocSlot();
                        String binB = inB.getFromLocSlot();
                        String binNameA = StorageIndex.getBinNameForSlot(binA);
                        String binNameB = StorageIndex.getBinNameForSlot(binB);
                        if (binNameA != null && binNameB != null &&
                                binNameA.equals(binNameB)) {
                            return compareTiersSameStack(inA, inB);
                        } else if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace(
                                    String.format(
                                            inA.toLogString() + " using moveKind compare target " + targetB.toLogString()));
                        }

                        // B is ranked by its target's move kind against A's own.
                        return compareByMoveKind(inA, targetB); // b ordered by its target
                    }
                }

                // default compare for movekind
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(
                            String.format(inA.toLogString() + " using moveKind compare " + inB.toLogString()));
                }
                // Reached for two non-shifts, or when a shift's target was not found; a SHFT
                // itself then ranks 6, after every listed kind.
                return compareByMoveKind(inA, inB);
            }
        };

        // Higher priority sorts first: priorities of 5 and 3 give -1. A missing point of work
        // counts as priority 0, and equal priorities give 0.
        Comparator<WorkInstruction> compareByPowJobListPriority
                = new Comparator<WorkInstruction>() {
            @Override
            public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {

                // getCurrentPow is called with getContext(), so the context from the base class
                // must be available at compare time.
                PointOfWork powA = inWorkInstructionA.getCurrentPow(getContext());
                long wiAPowPriority = powA == null ? 0 : powA.getJobListPriority();

                PointOfWork powB = inWorkInstructionB.getCurrentPow(getContext());
                long wiBPowPriority = powB == null ? 0 : powB.getJobListPriority();

                if (wiAPowPriority == wiBPowPriority) {
                    return 0;
                } else if (wiAPowPriority < wiBPowPriority) {
                    return 1;
                } else {
                    return -1;
                }
            }
        };

        // The anonymous comparators read _workInstructionHandler, _positionableHandler and
        // _defaultPromoter through the enclosing instance when they run. That is why they can be
        // built here, before init assigns those fields.
        _compareByMoveTimeShiftsWithTarget = compareByMoveTimeShifts;
        _compareByDispatchTimeShiftsWithTarget = compareByDispatchTimeShifts;
        _compareByMVKD = compareByMoveKind;
        _compareByPromoted = compareByJobPromotion;
        _compareByPowJobListPriority = compareByPowJobListPriority;
    }

    /**
     * Orders two instructions by the tiers of their containers, higher tier first: tiers 3 and 1
     * give -1, and equal tiers give 0.
     */
    private int compareTiersSameStack(WorkInstruction inA, WorkInstruction inB) {
        int tierA = _positionableHandler.getTier(inA.getContainer());
        int tierB = _positionableHandler.getTier(inB.getContainer());
        if (tierA > tierB) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(
                                inA.toLogString() + " is less than " + inB.toLogString() + " tierA: " + tierA + " tierB: " + tierB));
            }
            return -1;
        } else if (tierB > tierA) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(
                                inA.toLogString() + " is greater than " + inB.toLogString() + " tierA: " + tierA + " tierB: " + tierB));
            }
            return 1;
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(
                    String.format(
                            inA.toLogString() + " is equal to " + inB.toLogString() + " tierA: " + tierA + " tierB: " + tierB));
        }

        return 0;
    }

    /**
     * Returns the getTime() value of the estimated move time, or 0 when it is unset, which
     * compareByTime treats as missing.
     */
    public static long getMoveTime(WorkInstruction inWiA) {
        return inWiA.getEstimatedMoveTime() == null ? 0 : inWiA.getEstimatedMoveTime()
                .getTime();
    }


    /**
     * Compares the move kinds of two work instructions.
     *
     * @param inA first work instruction, may be null
     * @param inB second work instruction, may be null
     * @return -1, 0, or 1 depending on whether the move kind of inA orders before, equal to, or after that of inB.
     */
    protected int compareByMoveKind(@Nullable WorkInstruction inA, @Nullable WorkInstruction inB) {

        // Moves with equal move kind need to be considered equal.

        int priorityMoveKindA = getMoveKindOrder(inA);
        // A null instruction ranks 6, like an unlisted kind, so two nulls or a null against a SHFT
        // compare as equal.
        int priorityMoveKindB = getMoveKindOrder(inB);

        if (priorityMoveKindA < priorityMoveKindB) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format((inA != null ? inA.toLogString() : "NULL") + " is less than movekind " + (inB != null ? inB.toLogString() : "NULL")));
            }
            return -1;
        } else if (priorityMoveKindA > priorityMoveKindB) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format((inA != null ? inA.toLogString() : "NULL") + " is greater than movekind " + (inB != null ? inB.toLogString() : "NULL")));
            }
            return 1;
        } else {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format((inA != null ? inA.toLogString() : "NULL" )+ " is equal to the movekind " + (inB!= null ? inB.toLogString() : "NULL")));
            }
            return 0;
        }
    }

    protected static int getMoveKindOrder(@Nullable WorkInstruction inWorkInstruction) {
        // Rank 6 is returned for a null instruction, a null move kind, and every kind not listed
        // in the switch, SHFT included; lower ranks sort first.
        int defaultMKPriority = 6;
        if (inWorkInstruction == null) {
            return defaultMKPriority;
        }


        WorkInstructionMoveKind jobMoveKind = inWorkInstruction.getMoveKindEnum();

        if (jobMoveKind == null) {
            return defaultMKPriority;
        }

        // LOAD ranks before DSCH, then RECV, DLVR and YARD. For example, LOAD against YARD gives 1
        // < 5, so LOAD sorts first.
        switch (jobMoveKind) {
            case LOAD:
                return 1;
            case DSCH:
                return 2;
            case RECV:
                return 3;
            case DLVR:
                return 4;
            case YARD:
                return 5;
            default:
                return defaultMKPriority;
        }
    }

    /**
     * Orders by time: the earlier time comes first, and a missing (zero) time comes last.
     *
     * @param inA first work instruction
     * @param inB second work instruction
     * @return -1, 0, or 1 depending on whether inA orders before, equal to, or after inB.
     */
    public static int compareByTime(WorkInstruction inA, WorkInstruction inB, long inTimeA, long inTimeB, String inTypeTime) {

        // A time of 0 means missing and sorts after any real time. A pair of 0 and 5000 gives 1,
        // 3000 and 5000 gives -1, and two zeros or two equal times give 0. The instruction
        // arguments are used only in trace messages.
        if (inTimeA == 0 && inTimeB == 0) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(inA.toLogString() + " is equal to the " + inTypeTime + inB.toLogString()));
            }
            return 0;
        } else if (inTimeA == 0) { // if a is 0 then it comes later so must be lower priority
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(inA.toLogString() + " is greater than the " + inTypeTime + " " + inB.toLogString()));
            }
            return 1;
        } else if (inTimeB == 0) { // if b is 0 then b comes later so a is higher priority
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(inA.toLogString() + " is less than the " + inTypeTime + " " + inB.toLogString()));
            }
            return -1;
        } else if (inTimeA < inTimeB) { // earlier time means higher priority
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(inA.toLogString() + " is less than the " + inTypeTime + " " + inB.toLogString()));
            }
            return -1;
        } else if (inTimeA > inTimeB) { // later time means lower priority
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(inA.toLogString() + " is greater than the " + inTypeTime + " " + inB.toLogString()));
            }
            return 1;
        } else { // same time
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(
                        String.format(inA.toLogString() + " is equal to the " + inTypeTime + " " + inB.toLogString()));
            }
            return 0;
        }
    }

    /**
     * Sets up the default promoter and the work instruction and positionable handlers used by the comparators.
     */
    @Override
    public void init() {
        // super.init runs first, because the lines below rely on getContext().
        super.init();

        // The comparators share the registry's default promoter for this context.
        _defaultPromoter =
                getContext().getExtensionManagerRegistry().getWorkInstructionPromoterManager().getDefault(getContext());
        _workInstructionHandler = new WorkInstructionHandler(getContext());
        _positionableHandler = new PositionableHandler(getContext());
    }

    /**
     * Compares the two moves by move kind, taking shift targets into account.
     */
    @Override
    public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
        // Only the move-kind order applies here; the promotion, time and priority comparators are
        // not consulted by this method.
        return _compareByMVKD.compare(inWorkInstructionA, inWorkInstructionB);
    }

    /**
     * @return A shorter name.
     */
    @Override
    @NotNull
    public String toLogString() {
        // Fixed short label used in logs, in place of the localized name from getName.
        return "Base Sort";
    }

    /**
     * @return The localized name of this sort.
     */
    @Override
    @NotNull
    public String getName() {
        // The name is looked up afresh for the locale returned by CheLocale.get() on each call.
        return ResourceBundleLoader.INSTANCE.getString("joblistSorters", CheLocale.get(), MVKD_DISPATCHIME_JOBLIST_SORT_NAME_PROPERTY);
    }
}
