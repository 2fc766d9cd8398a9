/*
 * Base for extension tests: after the inherited setup, each test method gets system properties
 * that enable extensions and give their directory.
 */
package com.talbero.ecn4.extensions;

import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.BeforeMethod;

/**
 * Base class for test suites with extension enabled.
 */
public class ExtensionManagerTestCase extends Ecn4TestCase {

    public static final String COM_NAVIS_ECN4_EXTENSION_ENABLED = "com.talbero.ecn4.extensions.ENABLED";
    public static final String COM_NAVIS_ECN4_EXTENSION_DIRECTORY = "com.talbero.ecn4.extensions.DIRECTORY";

    /**
     * {@inheritDoc}
     */
    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        // super.setUp() runs first. The two properties are JVM-wide and stay set after the test
        // ends, which is why subclasses need no further setup to load extensions.
        super.setUp();

        // enable extensions in test cases
        String ecn4HomePath = ecn4HomePath();

        String extensionDirectoryPath = ecn4HomePath + "/build/extensions";

        System.setProperty(COM_NAVIS_ECN4_EXTENSION_ENABLED, "true");
        System.setProperty(COM_NAVIS_ECN4_EXTENSION_DIRECTORY, extensionDirectoryPath);
    }
}
