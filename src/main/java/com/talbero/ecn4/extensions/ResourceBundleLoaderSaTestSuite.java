/*
 * Exercises ResourceBundleLoader.INSTANCE against the xmlrdtMessages bundles: each test asks for
 * one key in one locale and asserts the exact text returned. setUp clears the loader's value cache
 * before building the context, so a value cached by an earlier test cannot answer a later one.
 * tearDown resets the loader so that later suites get the context class loader again. The expected
 * strings carry markers such as "EXTENSION BUNDLE en_US_V1" that show which file supplied each
 * value.
 */
package com.talbero.ecn4.extensions;

import java.util.Locale;

import org.jetbrains.annotations.NonNls;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests for ResourceBundleLoader resolving xmlrdtMessages properties from extension and product bundles.
 */
public class ResourceBundleLoaderSaTestSuite extends ExtensionManagerTestCase {

    @NonNls
    public static final String BASE = "xmlrdtMessages";

    @BeforeMethod
    @Override
    protected void setUp() throws Exception {
        super.setUp();
        // Cleared before createEcn4Context because the loader caches by base name, locale and key,
        // so an entry left by another test or suite would otherwise be returned without any bundle
        // lookup.
        ResourceBundleLoader.INSTANCE.clearResourceCache();
        createEcn4Context();
    }

    @AfterMethod
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();

        //Allow subsequent test cases to use the default resource bundle loader behavior
        ResourceBundleLoader.INSTANCE.reset();

        getEcn4Bootstrap().destroy();
    }

    @Test
    public void testPropertyOverride() {
        final String propertyKey = "OK";
        final Locale locale = new Locale("en", "US");
        final String propertyValue = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "OK");
        assertEquals("No Error (EXTENSION BUNDLE en_US)", propertyValue);
    }

    @Test
    public void testPropertyFallback() {
        final String propertyKey = "NO_PROGRAM_SPECIFIED";
        final Locale locale = new Locale("en", "US");
        final String propertyValue = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "NO_PROGRAM_SPECIFIED");
        assertEquals("No program specified", propertyValue);
    }

    @Test
    public void testExtensionBundleGeneralization() {
        final String propertyKey = "OK";
        final Locale locale = new Locale("en", "US", "V1");
        // Locale en_US_V1 gives the lookup candidates en_US_V1, then en_US, then en, and the first
        // of these that holds OK supplies the value.
        final String propertyValue = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "OK");
        assertEquals("No Error (EXTENSION BUNDLE en_US_V1)", propertyValue);

        //A key missing in the en_US_V1 bundle is resolved from the en_US bundle
        final String propertyKeyFromENUS = "TEST_GENERALIZATION";
        final String propertyValueFromEN = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "TEST_GENERALIZATION");
        assertEquals("Test generalization (EXTENSION BUNDLE en_US)", propertyValueFromEN);
    }

    @Test
    public void testExtensionToProductBundleGeneralization() {
        final String propertyKey = "NO_PROGRAM_SPECIFIED";
        final Locale locale = new Locale("en", "US", "V1");
        final String propertyValue = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "NO_PROGRAM_SPECIFIED");
        // The expected text has no EXTENSION BUNDLE marker, so even for a variant locale this key
        // is expected to come from the product's file rather than from an extension file.
        assertEquals("No program specified", propertyValue);
    }

    @Test
    public void testFallbackLocale() {
        final String propertyKey = "OK";
        //French is not supported
        final Locale locale = new Locale("fr");

        // fr has no bundle of its own here, yet the expected value is the en_US extension one,
        // which shows that the lookup falls back to DEFAULT_LOCALE.
        final String propertyValue = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "OK");
        assertEquals("No Error (EXTENSION BUNDLE en_US)", propertyValue);
    }

    @Test
    public void testUTF8EncodingForNonLatinCharset() {
        final String propertyKey = "HEBREW_ALPHABET";
        //Hebrew
        final Locale locale = new Locale("he", "IL");

        // Passes only if ResourceBundleControl reads the properties file as UTF-8; reading the
        // same bytes as ISO-8859-1 would give characters other than these escapes.
        final String propertyValue = ResourceBundleLoader.INSTANCE.getString(BASE, locale, "HEBREW_ALPHABET");
        final String hebrewAlphabet = "\u05d0\u05d1\u05d2\u05d3\u05d4\u05d5\u05d6\u05d7\u05d8\u05d9\u05db\u05dc\u05de\u05e0\u05e1\u05e2\u05e4\u05e6\u05e7\u05e8\u05e9\u05ea";
        assertEquals(hebrewAlphabet, propertyValue);
    }
}
