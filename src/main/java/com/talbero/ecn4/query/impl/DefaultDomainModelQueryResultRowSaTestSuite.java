/*
 * Checks that DefaultDomainModelQueryResultRow returns a value stored with setAttribute and null
 * for a name that was never set.
 */
package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

/**
 * Tests the {@link DefaultDomainModelQueryResultRow}.
 *
 */
@Test(groups = "core")
public class DefaultDomainModelQueryResultRowSaTestSuite extends Ecn4TestCase {

// -------------------------- OTHER METHODS --------------------------

    /**
     * Test parameter view of the object.
     */
    @Test
    public void testParameters() {
        final DefaultDomainModelQueryResultRow row = new DefaultDomainModelQueryResultRow();
        row.setAttribute("animal", "dog");

        assertEquals("dog", row.getAttribute("animal"));
        // A name that was never set is not in the row's map, so the lookup returns null.
        assertEquals(null, row.getAttribute("unknown"));
    }

}
