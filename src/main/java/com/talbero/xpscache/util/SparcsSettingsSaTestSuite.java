/*
 * Tests SparcsSettings, which parses tab-separated text into sections, looked up by
 * SparcsSettingSectionKey, whose rows are read as SparcsSetting values by attribute. One test
 * loads a fixture file from the classpath. The others pass inline strings through createFromStream
 * to check which sections are kept and how row columns map to attributes.
 */
package com.talbero.xpscache.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import junit.framework.TestCase;

import org.testng.annotations.Test;

@Test(groups = {"core"})
public class SparcsSettingsSaTestSuite extends TestCase {

  public SparcsSettingsSaTestSuite(final String inName) {
    super(inName);
  }

  @Test
  public void testCreateFromFile() throws URISyntaxException {
    // getResource returns null if the fixture is missing, so the toURI call would then throw
    // NullPointerException.
    URL settingsURL = SparcsSettingsSaTestSuite.class.getResource("/lpc_sparcs_settings.txt");
    File settingsFile = new File(settingsURL.toURI());
    SparcsSettings sparcsSettings = SparcsSettings.createFromFile(settingsFile);

    List<SparcsSetting> logBlockSettings = sparcsSettings.getSettings(SparcsSettingSectionKey.LOG_BLOCK);
    // The fixture's LOG BLOCK section must hold 11 rows, which makes index 10 the last row.
    assertEquals(11, logBlockSettings.size());

    SparcsSetting firstSetting = logBlockSettings.get(0);
    assertEquals("EQPC", firstSetting.getValue(SparcsSettingAttribute.LOG_BLOCK_PURPOSE));
    assertEquals("1", firstSetting.getValue(SparcsSettingAttribute.LOG_BLOCK_ICON_ID));

    SparcsSetting lastSetting = logBlockSettings.get(10);
    assertEquals("RAIL", lastSetting.getValue(SparcsSettingAttribute.LOG_BLOCK_PURPOSE));
    assertEquals("14", lastSetting.getValue(SparcsSettingAttribute.LOG_BLOCK_ICON_ID));
  }

  @Test
  public void testCreateFromStreams() {
    // Asterisk lines separate three sections. Each begins with a '#' header row that names the
    // section and its columns, and its data rows start with a tab. Only LOG BLOCK maps to a known
    // key, so the parser should drop the other two sections and keep just the FLIP row.
    final String testContent = "**************************************************************\t\t\t\t\n" +
            "#NONEXISTING SECTION\tcategories\ttitle\t# chars\tstyle\n" +
            "\tLOPR\tLine\t\t" +
            "**************************************************************\t\t\t\t\t\t\n" +
            "#LOG BLOCK\tcode\tcode name\tname\ticon ID\t\t\n" +
            "\tFLIP\tFLIP\tFlip\t43\t402\t272\n" +
            "**************************************************************\t\t\t\t\t\t\n" +
            "#ANOTHER NONEXISTING SECTION\tcategories\ttitle\t# chars\tstyle\n" +
            "\tLOPR\tLine\t\t\n";
    InputStream inputStream = new ByteArrayInputStream(testContent.getBytes());


    SparcsSettings sparcsSettings = SparcsSettings.createFromStream(inputStream);
    // getSectionCount is expected to count only recognised sections, so it returns 1 here, not 3.
    assertEquals("the other 2 sections are not supported", 1, sparcsSettings.getSectionCount());

    List<SparcsSetting> settingList = sparcsSettings.getSettings(SparcsSettingSectionKey.LOG_BLOCK);
    assertEquals(1, settingList.size());

  }


  @Test
  public void testSettingsWithBlanksAndAdditionalColumns() {
    // No separator line comes before the header, so the section must be recognised from its '#'
    // row alone.
    final String testContent = "#LOG BLOCK\tcode\tcode name\tname\ticon ID\t\t\n" +
            "\tcol1\tcol2\tcol3 with spaces\tcol4\tcol5\tcol6\n";
    InputStream inputStream = new ByteArrayInputStream(testContent.getBytes());


    SparcsSettings sparcsSettings = SparcsSettings.createFromStream(inputStream);

    List<SparcsSetting> settingList = sparcsSettings.getSettings(SparcsSettingSectionKey.LOG_BLOCK);
    SparcsSetting setting = settingList.get(0);
    // Columns map by position. The leading tab leaves the first cell empty, as in the header's
    // section-name cell, so col1 to col4 line up with code, code name, name and icon ID. Spaces
    // inside a value are kept, and the extra col5 and col6 must not cause an error.
    assertEquals("col3 with spaces", setting.getValue(SparcsSettingAttribute.LOG_BLOCK_NAME));
    assertEquals("col4", setting.getValue(SparcsSettingAttribute.LOG_BLOCK_ICON_ID));
  }

}
