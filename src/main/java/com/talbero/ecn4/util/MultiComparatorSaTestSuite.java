/*
 * Checks that MultiComparator passes over comparators returning 0 and lets the first deciding one
 * fix the order, so later comparators never override it.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4TestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class MultiComparatorSaTestSuite extends Ecn4TestCase {

    @Test
    public void testCompare() {

        Comparator<String> ascendingComparator = new Comparator<String>() {
            @Override
            public int compare(final String inA, final String inB) {
                return inA.compareTo(inB);
            }
        };

        Comparator<String> descendingComparator = new Comparator<String>() {
            @Override
            public int compare(final String inA, final String inB) {
                return inB.compareTo(inA);
            }
        };

        // Returning 0 for every pair means this comparator never decides, pushing the
        // MultiComparator on to the next one.
        Comparator<String> neutralComparator = new Comparator<String>() {
            @Override
            public int compare(final String inA, final String inB) {
                return 0;
            }
        };

        List<String> elements = Arrays.asList("Gamma", "Alpha", "Beta");
        // Neutral first, then ascending: ascending decides every pair of distinct strings, so
        // descending is never reached and the sort gives Alpha, Beta, Gamma.
        List<Comparator<String>> comparators = Arrays.asList(neutralComparator, ascendingComparator, descendingComparator);
        MultiComparator<String> multiComparator = new MultiComparator<String>(comparators);
        Collections.sort(elements, multiComparator);
        assertEqualCollectionElements(Arrays.asList("Alpha", "Beta", "Gamma"), elements);

        elements = Arrays.asList("Gamma", "Alpha", "Beta");
        // Same strings with the last two comparators swapped; descending now decides first, giving
        // Gamma, Beta, Alpha and showing that list order matters.
        comparators = Arrays.asList(neutralComparator, descendingComparator, ascendingComparator);
        multiComparator = new MultiComparator<String>(comparators);
        Collections.sort(elements, multiComparator);
        assertEqualCollectionElements(Arrays.asList("Gamma", "Beta", "Alpha"), elements);
    }
}
