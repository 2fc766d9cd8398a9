/*
 * Orders quay crane work instructions by combining three comparators from
 * WorkInstructionComparators in a MultiComparator: quay crane lane, reversed quay crane tier, then
 * sequence, equipment and natural key. Its name methods return the class name or a fixed label.
 */
package com.talbero.ecn4.xmlrdt.impl.sorters;

import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.util.MultiComparator;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class DefaultQuayCraneUnitSort extends AbstractQuayCraneUnitSorter {

    @NotNull
    private final MultiComparator<WorkInstruction> _compareByTierAndLane;

    private static final String QUAY_CRANE_UNIT_SORT_NAME = "QuayCraneUnitSort";

    public DefaultQuayCraneUnitSort() {
        List<Comparator<WorkInstruction>> quayCraneUnitComparators = Arrays.asList(WorkInstructionComparators.COMPARE_BY_QUAY_CRANE_LANE,
                WorkInstructionComparators.REVERSE_COMPARE_BY_QUAY_CRANE_TIER,
                WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY);
        // The comparators are passed in list order: lane, then reversed tier, then sequence,
        // equipment and natural key.
        _compareByTierAndLane = new MultiComparator<>(quayCraneUnitComparators);
    }

    @Override
    public int compare(@NotNull WorkInstruction inWorkInstructionA, @NotNull WorkInstruction inWorkInstructionB) {
        return _compareByTierAndLane.compare(inWorkInstructionA, inWorkInstructionB);
    }

    @Override
    @NotNull
    public String getName() {
        // Returns the fully qualified class name rather than a localized name.
        return this.getClass().getName();
    }

    @Override
    @NotNull
    public String toLogString() {
        return QUAY_CRANE_UNIT_SORT_NAME;
    }
}
