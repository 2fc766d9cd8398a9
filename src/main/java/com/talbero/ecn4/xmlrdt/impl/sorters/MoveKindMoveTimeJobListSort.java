package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.PointOfWork;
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

public class MoveKindMoveTimeJobListSort extends BaseJobListSort {

    @Override
    public void init() {
        super.init();
    }

    public MoveKindMoveTimeJobListSort() {

        // Same rule as the dispatch-time sort, but keyed on estimated move time.
        Comparator<WorkInstruction> compareByPowJobListPriorityIfMTExists = new Comparator<WorkInstruction>() {
            public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {

                // Fetch POW JobListPriorities
                PointOfWork powA = inWorkInstructionA.getCurrentPow(getContext());
                long wiAPowPriority = (powA == null ? 0 : powA.getJobListPriority());

                PointOfWork powB = inWorkInstructionB.getCurrentPow(getContext());
                long wiBPowPriority = (powB == null ? 0 : powB.getJobListPriority());

                // Fetch estimated move times
                inWorkInstructionA.getEstimatedMoveTime();
                // The getEstimatedMoveTime call just above discards its result; the move time
                // actually used comes from getMoveTime.
                long moveTimeA = BaseJobListSort.getMoveTime(inWorkInstructionA);
                long moveTimeB = BaseJobListSort.getMoveTime(inWorkInstructionB);

                // Don't need to compare if pow job list priorities are the same
                if (wiAPowPriority == wiBPowPriority) return 0;

                // If move times are both zero, no need to sort anything
                if (moveTimeA == 0 && moveTimeB == 0) return 0;

                // If a move time is zero, clearly push that one to the back in JobList order
                if (moveTimeA == 0) return 1;
                // Both move times are nonzero here, so the higher priority sorts first.
                if(moveTimeB == 0) return -1;

                // If we got this far, compare pow job list priorities and return accordingly
                return (wiAPowPriority < wiBPowPriority ? 1 : -1);
            }
        };


        // Each comparator only breaks ties left by the ones before it, and natural key settles
        // whatever is still equal.
        List<Comparator<WorkInstruction>> comparators = Arrays.asList(
            _compareByPromoted,
            WorkInstructionComparators.COMPARE_IF_REHANDLED,
            WorkInstructionComparators.COMPARE_BY_PRIORITIZATION,
            compareByPowJobListPriorityIfMTExists,
            _compareByMVKD,
            _compareByMoveTimeShiftsWithTarget,
            WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE,
            WorkInstructionComparators.COMPARE_BY_NATURAL_KEY
        );

        _compareByMVKDandMoveTime = new MultiComparator<WorkInstruction>(comparators);
    }



    @Override
    public int compare(@NotNull final WorkInstruction inWorkInstructionA, @NotNull final WorkInstruction inWorkInstructionB) {
        return _compareByMVKDandMoveTime.compare(inWorkInstructionA, inWorkInstructionB);
    }

    @Override @NotNull
    public String toLogString() {
        return SORT_NAME;
    }

    @Override @NotNull
    public String getName() {
        return ResourceBundleLoader.INSTANCE.getString("joblistSorters", CheLocale.get(), MVKD_MOVETIME_JOBLIST_SORT_NAME_PROPERTY);
    }

    @NotNull
    private final MultiComparator<WorkInstruction> _compareByMVKDandMoveTime;
    private static final String MVKD_MOVETIME_JOBLIST_SORT_NAME_PROPERTY = "name.movekind_Movetime";
    private static final String SORT_NAME = "MoveKind and Est. Move Time";

}
