/*
 * Checks DefaultDomainModelQueryInput with one name holding two values and another holding one,
 * covering the name set, first-value lookup, full value lists and an unknown name.
 */
package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.Ecn4TestCase;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.testng.annotations.Test;

/**
 * Test suite for the {@link DefaultDomainModelQueryInput}.
 *
 */
@Test(groups = "core")
public class DefaultDomainModelQueryInputSaTestSuite extends Ecn4TestCase {

// -------------------------- OTHER METHODS --------------------------

    /**
     * Test parameter view of the object.
     */
    @Test
    public void testParameters() {
        final DefaultDomainModelQueryInput input = new DefaultDomainModelQueryInput();
        input.addParameter("animal", "dog");
        input.addParameter("animal", "horse");
        input.addParameter("flower", "sunflower");

        assertEquals(new HashSet<String>(Arrays.asList("animal", "flower")), input.getParameterNames());
        // Both values of "animal" are kept in the order they were added, so getParameter returns
        // the first one, "dog".
        assertEquals("dog", input.getParameter("animal"));
        assertEquals("sunflower", input.getParameter("flower"));

        assertEquals(Arrays.asList("dog", "horse"), input.getParameterValues("animal"));
        assertEquals(Arrays.asList("sunflower"), input.getParameterValues("flower"));

        // An unknown name yields an empty list rather than null, and getParameter relies on this
        // when it checks isEmpty before taking the first value.
        assertEquals(Collections.<String>emptyList(), input.getParameterValues("unknown"));
    }

}
