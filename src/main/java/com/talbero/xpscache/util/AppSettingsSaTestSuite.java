/*
 * Tests how AppSetting turns a configured value into a resource or a file under a settings
 * directory. That directory comes from a separate AppSetting whose default value is test/data.
 * Each test first expects an IllegalArgumentException, with a fixed message prefix, for a setting
 * that names a missing file or has no value. It then expects the same file to resolve without
 * error when written as a bare name, as a ./ relative path, and as a classpath: URL.
 */
package com.talbero.xpscache.util;

import com.talbero.framework.configuration.setting.AppSetting;

import java.io.File;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.testng.annotations.Test;

@Test(groups = {"core"})
public class AppSettingsSaTestSuite extends TestCase {

  // The name is passed to the JUnit TestCase constructor.
  public AppSettingsSaTestSuite(final String inName) {
    super(inName);
  }


  @Test
  public void testAsResourceWithSettingsPath() {
    // This directory is the base for every lookup below; with its default value it is test/data.
    File settingsDir = ECN4_SETTINGS_SYS_PROPERTY.asFile();
    try {
      // sampleSettings1.xml is expected to be absent, so asResource must reject it with a message
      // starting with "Missing required resource".
      SETTING_SAMPLE_NON_EXISTANT_FILE.asResource(settingsDir);
      fail("Should not accept undefined settings file");
    } catch (IllegalArgumentException e) {
      assertTrue(StringUtils.startsWithIgnoreCase(e.getMessage(), "Missing required resource"));
    }
    
    // The same file written three ways (bare name, ./ prefix, classpath: prefix) must each
    // resolve; any IllegalArgumentException fails the test.
    try {
      SETTING_SAMPLE_FILE.asResource(settingsDir);
    } catch (IllegalArgumentException e){
      fail(String.format("Required Resource is missing in absolute path %s", SETTING_SAMPLE_FILE.getValue()));
    }

    try {
      SETTING_SAMPLE_FILE_RELATIVE_PATH.asResource(settingsDir);
    } catch (IllegalArgumentException e){
      fail(String.format("Required Resource is missing in relative path %s", SETTING_SAMPLE_FILE_RELATIVE_PATH.getValue()));
    }

    try {
      SETTING_SAMPLE_FILE_CLASSPATH.asResource(settingsDir);
    } catch (IllegalArgumentException e){
      fail(String.format("Required Resource is missing in classpath %s", SETTING_SAMPLE_FILE_CLASSPATH.getValue()));
    }
  }

  @Test
  public void testAsFileWithSettingsPath() {
    final String sampleFile1 = "sample_settings1.xml";
    File settingsDir = ECN4_SETTINGS_SYS_PROPERTY.asFile();
    try {
      // This setting's default is null. The call must still fail with "Missing required file" even
      // though a file name is passed as the second argument.
      SETTING_SAMPLE_FILE_NOT_DEFINED.asFile(settingsDir, sampleFile1);
      fail("Should not accept undefined settings file");
    } catch (IllegalArgumentException e) {
      assertTrue(StringUtils.startsWithIgnoreCase(e.getMessage(), "Missing required file"));
    }

    try {
      SETTING_SAMPLE_FILE.asFile(settingsDir, SETTING_SAMPLE_FILE.getValue());
    } catch (IllegalArgumentException e){
      fail(String.format("Missing required file %s: %s", SETTING_SAMPLE_FILE.getSystemProperty(), SETTING_SAMPLE_FILE.getValue()));
    }

    try {
      SETTING_SAMPLE_FILE_RELATIVE_PATH.asFile(settingsDir, SETTING_SAMPLE_FILE_RELATIVE_PATH.getValue());
    } catch (IllegalArgumentException e){
      fail(String.format("Missing required file %s: %s", SETTING_SAMPLE_FILE_RELATIVE_PATH.getSystemProperty(), SETTING_SAMPLE_FILE_RELATIVE_PATH.getValue()));
    }

    try {
      SETTING_SAMPLE_FILE_CLASSPATH.asFile(settingsDir, SETTING_SAMPLE_FILE_CLASSPATH.getValue());
    } catch (IllegalArgumentException e){
      fail(String.format("Missing required file %s: %s", SETTING_SAMPLE_FILE_NOT_DEFINED.getSystemProperty(),
                         SETTING_SAMPLE_FILE_CLASSPATH.getValue()));
    }
  }

  // Parent key passed to every AppSetting below. All five sample settings share the key
  // sampleSettings and differ only in their default value.
  private static final String PARENT_SYS_PROPERTY = "com.talbero.ecn4test";
  private static final AppSetting ECN4_SETTINGS_SYS_PROPERTY = new AppSetting("com.talbero.ecn4.settings.ECN4_DIR", "test/data", PARENT_SYS_PROPERTY);
  private static final AppSetting SETTING_SAMPLE_FILE_NOT_DEFINED = new AppSetting("sampleSettings", null, PARENT_SYS_PROPERTY);
   
  private static final AppSetting SETTING_SAMPLE_FILE = new AppSetting("sampleSettings", "sample_settings.xml", PARENT_SYS_PROPERTY);
  private static final AppSetting SETTING_SAMPLE_FILE_RELATIVE_PATH = new AppSetting("sampleSettings", "./sample_settings.xml", PARENT_SYS_PROPERTY);
  private static final AppSetting SETTING_SAMPLE_FILE_CLASSPATH = new AppSetting("sampleSettings", "classpath:/sample_settings.xml", PARENT_SYS_PROPERTY);
  private static final AppSetting SETTING_SAMPLE_NON_EXISTANT_FILE = new AppSetting("sampleSettings", "sampleSettings1.xml", PARENT_SYS_PROPERTY);

  
}
