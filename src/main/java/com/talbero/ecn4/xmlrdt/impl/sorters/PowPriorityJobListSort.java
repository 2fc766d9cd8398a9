/*
 * Orders work instructions with a comparator chain that, after promotion, rehandling and
 * prioritization, puts instructions at the point of work named by the sorter's user parameter
 * ahead of the rest. After that come point-of-work job list priority, queue order, sequence number
 * and natural key. The chain is built once in the constructor and compare delegates to it. The
 * user parameter is read on every comparison, so setting it changes the order of later sorts
 * without rebuilding the chain.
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

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * A complex sort which utilizes several comparators
 *
 */

public class PowPriorityJobListSort extends BaseJobListSort {

    public PowPriorityJobListSort() {

        Comparator<WorkInstruction> compareByPowNamePriority = new Comparator<WorkInstruction>() {
            public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
                // Example: with the parameter "Q1", A at "Q1" and B elsewhere gives -1 so A sorts
                // first, and the reverse gives 1; both or neither at "Q1" give 0, leaving the
                // decision to the next comparator. A null or blank parameter gives 0 for every
                // pair.
                String powName = getUserParameter();
                if (StringUtils.isNotBlank(powName)) {
                    assert powName != null;
                    if (powName.equals(inWorkInstructionA.getPowName(getContext()))) {
                        if (powName.equals(inWorkInstructionB.getPowName(getContext()))) {
                            return 0;
                        }
                        return -1;
                    }
                    if (powName.equals(inWorkInstructionB.getPowName(getContext()))) {
                        return 1;
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
        };

        // The name check sits after prioritization, so it only orders instructions that the three
        // earlier comparators leave tied.
        List<Comparator<WorkInstruction>> powPriorityComparators = Arrays.asList(
            _compareByPromoted,
            WorkInstructionComparators.COMPARE_IF_REHANDLED,
            WorkInstructionComparators.COMPARE_BY_PRIORITIZATION,
            compareByPowNamePriority,
            _compareByPowJobListPriority,
            WorkInstructionComparators.COMPARE_BY_QUEUE_ORDER,
            WorkInstructionComparators.COMPARE_BY_SEQUENCE_NUMBER,
            WorkInstructionComparators.COMPARE_BY_NATURAL_KEY
        );
        _compareByPowPriority = new MultiComparator<WorkInstruction>(powPriorityComparators);

    }

    @Override
    public void init() {
        super.init();
    }

    @Override
    public int compare(@NotNull final WorkInstruction inWorkInstructionA, @NotNull final WorkInstruction inWorkInstructionB) {
        return _compareByPowPriority.compare(inWorkInstructionA, inWorkInstructionB);
    }

    @Override @NotNull
    public String toLogString() {
        return SORT_NAME;
    }

    @Override @NotNull
    public String getName() {
        return ResourceBundleLoader.INSTANCE.getString("joblistSorters", CheLocale.get(), POW_PRIORITY_JOBLIST_SORT_NAME_PROPERTY);
    }

    @NotNull
    private final MultiComparator<WorkInstruction> _compareByPowPriority;
    private static final String POW_PRIORITY_JOBLIST_SORT_NAME_PROPERTY = "name.powpriority";
    private static final String SORT_NAME = "Pow Priority";

}
