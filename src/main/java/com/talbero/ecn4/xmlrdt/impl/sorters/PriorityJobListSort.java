/*
 * Orders work instructions by a fixed chain of comparators held in one MultiComparator: promotion,
 * rehandling, prioritization, point-of-work job list priority, queue order, sequence number and
 * natural key. Unlike MoveKindSequenceJobListSort it has no move kind step and compares queue
 * order and sequence number as two separate comparators. compare delegates to the chain; getName
 * reads the display name from the joblistSorters bundle and toLogString returns the fixed string
 * "priority".
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.extensions.ResourceBundleLoader;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.MultiComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * A sort which orders work instructions by priority, then queue order and sequence number.
 */

public final class PriorityJobListSort extends BaseJobListSort {

    public PriorityJobListSort() {

        // The underscored comparators come from BaseJobListSort and are already set when this body
        // runs; COMPARE_BY_NATURAL_KEY is consulted last.
        List<Comparator<WorkInstruction>> priorityComparators = Arrays.asList(
            _compareByPromoted,
            WorkInstructionComparators.COMPARE_IF_REHANDLED,
            WorkInstructionComparators.COMPARE_BY_PRIORITIZATION,
            _compareByPowJobListPriority,
            WorkInstructionComparators.COMPARE_BY_QUEUE_ORDER,
            WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER,
            WorkInstructionComparators.COMPARE_BY_NATURAL_KEY
        );
        _compareByPriority = new MultiComparator<WorkInstruction>(priorityComparators);
    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public int compare(@NotNull final WorkInstruction inWorkInstructionA, @NotNull final WorkInstruction inWorkInstructionB) {
        return _compareByPriority.compare(inWorkInstructionA, inWorkInstructionB);
    }

    @Override @NotNull
    public String toLogString() {
        return SORT_NAME;
    }

    @Override @NotNull
    public String getName() {
        return ResourceBundleLoader.INSTANCE.getString("joblistSorters", CheLocale.get(), PRIORITY_JOBLIST_SORT_NAME_PROPERTY);
    }

    @NotNull
    private final MultiComparator<WorkInstruction> _compareByPriority;
    private static final String PRIORITY_JOBLIST_SORT_NAME_PROPERTY = "name.priority";
    private static final String SORT_NAME = "priority";

}
