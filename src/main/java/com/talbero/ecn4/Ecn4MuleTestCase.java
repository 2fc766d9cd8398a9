/*
 * Gives each test method an empty message persistence store: after the superclass setup runs, the
 * build/ecn4store directory is deleted and its absolute path is set as the store location system
 * property.
 */
package com.talbero.ecn4;

import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.testng.annotations.BeforeMethod;

public class Ecn4MuleTestCase extends AbstractXmlRdtCommandFormIdTest {

    public static final String COM_NAVIS_ECN4_EXTENSION_ENABLED = "com.talbero.ecn4.extensions.ENABLED";
    public static final String COM_NAVIS_ECN4_EXTENSION_DIRECTORY = "com.talbero.ecn4.extensions.DIRECTORY";

    @Override
    @BeforeMethod(alwaysRun = true)
    protected void setUp() throws Exception {
        super.setUp();

        File queueDir = new File("build/ecn4store");
        FileUtils.deleteDirectory(queueDir);

        System.setProperty("com.talbero.ecn4.esb.PERSISTENCE_STORE", queueDir.getAbsolutePath());
    }
}
