/*
 * Orders work instructions for a job list through one MultiComparator built in the constructor
 * from a fixed list of comparators: promotion, rehandling, prioritization, point-of-work job list
 * priority, move kind, queue then sequence, and natural key. compare only delegates to that chain.
 * getName looks up the display name under its key in the joblistSorters bundle for the locale from
 * CheLocale.get(), while toLogString returns a fixed string for logs.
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
 * A complex sort which utilizes several comparators, see the final compare in this class to get a feel for
 * what it's doing.
 *
 */


public class MoveKindSequenceJobListSort extends BaseJobListSort {

    @Override
    public void init() {
        super.init();
    }

    /**
     * The underscored comparators come from BaseJobListSort and are already set when this body
     * runs; their position in the list fixes which rule the chain consults first, with the natural
     * key consulted last.
     */
    public MoveKindSequenceJobListSort() {
        List<Comparator<WorkInstruction>> comparators = Arrays.asList(
            _compareByPromoted,
            WorkInstructionComparators.COMPARE_IF_REHANDLED,
            WorkInstructionComparators.COMPARE_BY_PRIORITIZATION,
            _compareByPowJobListPriority,
            _compareByMVKD,
            WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE,
            WorkInstructionComparators.COMPARE_BY_NATURAL_KEY
        );

        _compareByMVKDandSequence = new MultiComparator<WorkInstruction>(comparators);
    }

    @Override
    public int compare(@NotNull final WorkInstruction inWorkInstructionA, @NotNull final WorkInstruction inWorkInstructionB) {
        return _compareByMVKDandSequence.compare(inWorkInstructionA, inWorkInstructionB);
    }

    @Override @NotNull
    public String toLogString() {
        return SORT_NAME;
    }

    @Override @NotNull
    public String getName() {
        return ResourceBundleLoader.INSTANCE.getString("joblistSorters", CheLocale.get(), MVKD_SEQUENCE_JOBLIST_SORT_NAME_PROPERTY);
    }

    /**
     * Set once in the constructor, so the order rules cannot change after the sorter is built.
     */
    @NotNull
    private final MultiComparator<WorkInstruction> _compareByMVKDandSequence;
    private static final String MVKD_SEQUENCE_JOBLIST_SORT_NAME_PROPERTY = "name.movekind_sequence";
    private static final String SORT_NAME = "MoveKind and Sequence";

}
