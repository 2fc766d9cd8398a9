package com.talbero.ecn4.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Compares two objects using a list of comparators. The first non neutral comparison, in list order,
 * between the objects is returned.
 *
 * @param <T> element type of the comparator
 *
 * @see Comparator
 */
public final class MultiComparator<T> implements Comparator<T> {
    @NotNull
    private final List<Comparator<T>> _comparators;

    /**
     * Creates a new MultiComparator that compares two objects using the supplied list of comparators.
     *
     * @param inComparators The list of comparators used to compare the objects.
     */
    public MultiComparator(@NotNull final List<Comparator<T>> inComparators) {
        // Copies the list, so later changes to the caller's list do not affect ordering.
        _comparators = Collections.unmodifiableList(new ArrayList<Comparator<T>>(inComparators));
    }

    @Override
    public int compare(final T inA, final T inB) {
        // Comparators run in list order; later ones only break ties left by earlier ones.
        for (Comparator<T> comparator : _comparators) {
            int result = comparator.compare(inA, inB);
            if (result != 0) {
                return result;
            }
        }

        // Zero when every comparator ties, including an empty list.
        return 0;
    }
}
