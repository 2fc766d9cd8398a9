/*
 * TestNG tests for XmlRdtHelper. Three of them run inside a CacheTemplate built from the default
 * test configuration: storing a CHE message and reading it back as a state attribute, clearing it
 * with an empty string, and rejecting unknown or automated CHEs with RuntimeExceptions that carry
 * exact messages. The last test checks that parseLocale splits underscore-separated locale strings
 * into language, country and variant. It needs no bootstrap.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;

import java.util.Locale;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The group name lets a run include or exclude this suite by selecting the xmlrdt2 group.
 */
@Test(groups = "xmlrdt2")
public class XmlRdtHelperSaTestSuite extends Ecn4TestCase {

    private static final String DISPLAY_MESSAGE = "This is a test Message";
    /**
     * An empty message is used to check that setting it wipes the stored value instead of storing
     * an empty string.
     */
    private static final String EMPTY_DISPLAY_MESSAGE = "";

    @Test
    public void testSetCheMessage() {

        // initAndExecute prepares the bootstrap from the configuration and then calls the execute
        // override below with it.
        new CacheTemplate(TestConfiguration.DEFAULT) {

            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // CHE 720 must exist in the default test data; the assertNotNull makes a missing
                // fixture fail here rather than inside the helper.
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inBootstrap.getContext());
                TestCase.assertNotNull(che);
                CheNaturalKey cheNaturalKey = che.getNaturalKey();
                IEcn4Context context = inBootstrap.getContext();
                // The helper takes the natural key and the context, not the Che object. The
                // message is stored as per-CHE state.
                XmlRdtHelper.setCheMessage(cheNaturalKey, DISPLAY_MESSAGE, inBootstrap.getContext());

                // getStateAttribute is not typed as String, hence the cast. The CHE_MESSAGE key is
                // the one setCheMessage writes.
                String expectedResult = (String)XmlRdtHelper.getStateAttribute(cheNaturalKey, StateAttributeKey.CHE_MESSAGE, context);
                TestCase.assertEquals(DISPLAY_MESSAGE, expectedResult);

                // test wiping
                XmlRdtHelper.setCheMessage(cheNaturalKey, EMPTY_DISPLAY_MESSAGE, inBootstrap.getContext());

                String expectedNullResult = (String)XmlRdtHelper.getStateAttribute(cheNaturalKey, StateAttributeKey.CHE_MESSAGE, context);
                // Setting "" leaves no attribute, so the read returns null rather than the empty
                // string.
                TestCase.assertNull(expectedNullResult);
            }
        }.initAndExecute();
    }


    @Test
    public void testSetCheMessageUnknownChe() {

        new CacheTemplate(TestConfiguration.DEFAULT) {

            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("this che is not defined");
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
                TestCase.assertNull(che);
                IEcn4Context context = inBootstrap.getContext();
                try {
                    XmlRdtHelper.setCheMessage(cheNaturalKey, DISPLAY_MESSAGE, context);
                    TestCase.fail("should throw an illegal argument exception for automated CHE");
                } catch (RuntimeException iae) {
                    // The message must match exactly, including the > and < around the key's
                    // string form.
                    TestCase.assertEquals(iae.getMessage(), "No che found with natural key >" + cheNaturalKey + "<");
                }
            }
        }.initAndExecute();
    }

    @Test
    public void testSetCheMessageAutomatedEquipment() {

        new CacheTemplate(TestConfiguration.DEFAULT) {

            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // CHE 54 exists in the test data but is automated, so the helper must refuse it
                // even though the lookup succeeds.
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
                TestCase.assertNotNull(che);
                IEcn4Context context = inBootstrap.getContext();
                try {
                    XmlRdtHelper.setCheMessage(cheNaturalKey, DISPLAY_MESSAGE, context);
                    TestCase.fail("should throw an illegal argument exception for automated CHE");
                } catch (RuntimeException iae) {
                    // The expected text uses the same >key< delimiters as the unknown-CHE case.
                    TestCase.assertEquals(iae.getMessage(), "The che >" + cheNaturalKey + "< is automated equipment");
                }
            }
        }.initAndExecute();
    }

    @Test
    public void testGetLocaleFromString() {

        String testLocaleString = "en";
        Locale locale = XmlRdtHelper.parseLocale(testLocaleString);
        // The assert keyword only runs when assertions are enabled. If locale were null, the
        // assertEquals calls would still fail on it.
        assert (locale != null);
        assertEquals("en", locale.getLanguage());
        // For "en", the country and variant are empty strings, not null.
        assertEquals("", locale.getCountry());
        assertEquals("", locale.getVariant());

        testLocaleString = "en_US";
        locale = XmlRdtHelper.parseLocale(testLocaleString);
        assert (locale != null);
        assertEquals("en", locale.getLanguage());
        assertEquals("US", locale.getCountry());
        assertEquals("", locale.getVariant());

        testLocaleString = "en_US_WIN";
        locale = XmlRdtHelper.parseLocale(testLocaleString);
        assert (locale != null);
        assertEquals("en", locale.getLanguage());
        assertEquals("US", locale.getCountry());
        // "en_US_WIN" traces to language en, country US and variant WIN, one part for each
        // underscore-separated segment.
        assertEquals("WIN", locale.getVariant());
    }


}
