/*
 * TestNG tests for CheLocale's per-thread value, built on JUnit's TestCase hooks, which clear the
 * current thread's locale before and after each test so a value set in one test cannot leak into
 * the next.
 */
package com.talbero.ecn4.util;

import java.util.Locale;

import junit.framework.TestCase;

import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@Test
public class CheLocaleSaTestSuite extends TestCase {
    /**
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();

        // Ensure we have a clean slate
        CheLocale.remove();
    }

    /**
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
    @AfterMethod
    protected void tearDown() throws Exception {
        CheLocale.remove();

        super.tearDown();
    }

    @Test
    public void testSetAndClearLocale() {
        // Expects ResourceBundleLoader.DEFAULT_LOCALE to equal Locale.US.
        assertEquals("Uninitialized locale default to be US english", Locale.US, CheLocale.get());
        CheLocale.set(Locale.CANADA_FRENCH);
        assertEquals(Locale.CANADA_FRENCH, CheLocale.get());

        // Checks that passing null keeps CANADA_FRENCH rather than reverting to the default.
        CheLocale.set(null);
        assertEquals(Locale.CANADA_FRENCH, CheLocale.get());

        CheLocale.remove();
        assertEquals("Uninitialized locale default to be US english", Locale.US, CheLocale.get());
    }
}
