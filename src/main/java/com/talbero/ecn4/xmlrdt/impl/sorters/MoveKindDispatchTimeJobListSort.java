package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.MultiComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A complex sort which utilizes several comparators, see the final compare in this class to get a feel for
 * what it's doing.
 *
 */

public class MoveKindDispatchTimeJobListSort extends BaseJobListSort {


    @Override
    public void init() {
        super.init();
    }

    public MoveKindDispatchTimeJobListSort() {

        // Gives the point-of-work job list priority a say only when at least one instruction has a
        // dispatch time.
        Comparator<WorkInstruction> compareByPowJobListPriorityIfDTExists = new Comparator<WorkInstruction>() {
            public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {

                // Fetch POW JobListPriorities
                PointOfWork powA = inWorkInstructionA.getCurrentPow(getContext());
                // A missing point of work counts as priority 0.
                long wiAPowPriority = (powA == null ? 0 : powA.getJobListPriority());

                PointOfWork powB = inWorkInstructionB.getCurrentPow(getContext());
                long wiBPowPriority = (powB == null ? 0 : powB.getJobListPriority());

                // Fetch WorkExecution Dispatch Times
                WorkExecution workExecutionA = inWorkInstructionA.getWorkExecution();
                WorkExecution workExecutionB = inWorkInstructionB.getWorkExecution();
                // Dispatch times are read before the early returns, so both are fetched even when
                // the priorities are equal.
                long dispatchTimeA = BaseJobListSort.getDispatchTime(workExecutionA);
                long dispatchTimeB = BaseJobListSort.getDispatchTime(workExecutionB);

                // Don't need to compare if pow job list priorities are the same
                if (wiAPowPriority == wiBPowPriority) return 0;

                // If dispatch times are both zero, no need to sort anything
                if (dispatchTimeA == 0 && dispatchTimeB == 0) return 0;

                // If a dispatch time is zero, clearly push that one to the back in JobList order
                if (dispatchTimeA == 0) return 1;
                // From here on both dispatch times are nonzero, which means the higher priority
                // sorts first: for example, 5 versus 3 gives -1.
                if(dispatchTimeB == 0) return -1;

                // If we got this far, compare pow job list priorities and return accordingly
                return (wiAPowPriority < wiBPowPriority ? 1 : -1);
            }
        };


        // The order matters, because later comparators only break ties left by earlier ones, and
        // natural key comes last as the final tie-break.
        List<Comparator<WorkInstruction>> comparators = Arrays.asList(
            _compareByPromoted,
            WorkInstructionComparators.COMPARE_IF_REHANDLED,
            WorkInstructionComparators.COMPARE_BY_PRIORITIZATION,
            compareByPowJobListPriorityIfDTExists,
            _compareByMVKD,
            _compareByDispatchTimeShiftsWithTarget,
            WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE,
            WorkInstructionComparators.COMPARE_BY_NATURAL_KEY
        );

        _compareByMVKDandDispatchTime = new MultiComparator<WorkInstruction>(comparators);
    }

    @Override
    public int compare(@NotNull final WorkInstruction inWorkInstructionA, @NotNull final WorkInstruction inWorkInstructionB) {
        return _compareByMVKDandDispatchTime.compare(inWorkInstructionA, inWorkInstructionB);
    }

    @Override @NotNull
    public String toLogString() {
        return SORT_NAME;
    }

    @Override @NotNull
    public String getName() {
        return ResourceBundleLoader.INSTANCE.getString("joblistSorters", CheLocale.get(), MVKD_DISPATCHIME_JOBLIST_SORT_NAME_PROPERTY);
    }

    @NotNull
    private final MultiComparator<WorkInstruction> _compareByMVKDandDispatchTime;
    private static final String MVKD_DISPATCHIME_JOBLIST_SORT_NAME_PROPERTY = "name.movekind_dispatchtime";
    private static final String SORT_NAME = "MoveKind and Dispatch Time";

}
