/*
 * Exercises the AREA_STATUS database interface in two ways. testAreaStatus writes the available
 * flag and an updated timestamp for three fixed cells (M27/RMG, L27/LANDSIDE and W27/WATERSIDE,
 * each bay 01, cell A) using SQL built by buildSqlArray. It alternates 0 and 1 over four phases of
 * five repeated batches, reading every row back after each batch and comparing its string form.
 * testAreaStatusConvertToStackStatusArea builds AreaStatus objects from a column map and checks
 * how AreaStatusMessageProcessor maps each AvailableStatus to a StackStatusArea category setting.
 * The database test depends on system properties set by setDbProperties before its template and
 * removed by clearDbProperties afterwards.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.dbintf.impl.AreaStatus;
import com.talbero.ecn4.esb.dbintf.impl.AvailableStatus;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.util.DoubleNotNullableValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test cases for testing AREA_STATUS table DB interface.
 */
@Test(groups = {"core"})
public class AreaStatusSaTestSuite extends BaseAscTestCase {

    // Expected values from the conversion test: STATUS is the category for every case, TEMPBLOCK
    // the setting for unavailable states and CLEAR the setting for available ones.
    private static final String CATEGORY_STATUS = "STATUS";
    private static final String CATEGORY_SETTING_TEMPBLOCK = "TEMPBLOCK";
    private static final String CATEGORY_SETTING_CLEAR = "CLEAR";

    private static final String BLOCK = "BLOCK";
    private static final String BAY = "BAY";
    private static final String BAY_TYPE = "BAY_TYPE";
    private static final String CELL = "CELL";
    private static final String AVAILABLE = "AVAILABLE";


    @SuppressWarnings({"unchecked"})
    @Test
    public void testAreaStatus() {
        // Sets the base DB properties plus AREA_STATUS_ENABLED before the template runs;
        // clearDbProperties at the end is not in a finally block, so a failed assertion leaves
        // them set.
        setDbProperties();
        // Uses the DPWA_LOCAL_DBINTF configuration, unlike the conversion test, which uses
        // DEFAULT; all database checks live inside the overridden execute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // The handler is stored in the inherited _db field, which every query below reads
                // through.
                _db = AscDbTestHelper.getDbHandler();

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[AREASTATUS] Setting 'TEMPBLOCK'...");
                }
                // Argument 0 is written straight into the available column, so all three cells
                // should read AVAILABLE=0; the second element is the one timestamp written into
                // updated by all three statements.
                DoubleNotNullableValue<String[], String> setTempBlockValue = buildSqlArray(0);
                String[] setTempBlock = setTempBlockValue.getFirst();
                String nowDate = setTempBlockValue.getSecond();
                // The same three statements run five times and the rows are checked after each
                // run, so repeating an identical update must leave the row state unchanged.
                for (int i = 0; i < 5; i++) {
                    batchUpdate(setTempBlock, 1, LOGGER);

                    String query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                    String resultS = _db.queryForList(query).toString();
                    // The comparison is on the text of the result list, so it passes only when
                    // exactly one row matches and its map prints the columns in SELECT order, as
                    // in [{BLOCK=M27, BAY_TYPE=RMG, BAY=01, CELL=A, AVAILABLE=0}].
                    TestCase.assertEquals("[{BLOCK=M27, BAY_TYPE=RMG, BAY=01, CELL=A, AVAILABLE=0}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='L27' AND bay_type='LANDSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, AVAILABLE=0}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='W27' AND bay_type='WATERSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, AVAILABLE=0}]", resultS);

                }
                // UPDATED is read once, after the loop, and compared against nowDate, which came
                // from the same buildSqlArray call as the statements just run.
                String query = "SELECT UPDATED FROM area_status " +
                        "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                String resultS = _db.queryForList(query).toString();
                TestCase.assertTrue(StringUtils.containsAny(resultS, nowDate));

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[AREASTATUS] Removing 'TEMPBLOCK'...");
                }
                // Argument 1 writes AVAILABLE=1 into the same three rows, and nowDate is replaced
                // with the fresh timestamp so the following UPDATED check uses the reset
                // statements' value.
                DoubleNotNullableValue<String[], String> resetTempBlockValue = buildSqlArray(1);
                String[] resetTempBlock = resetTempBlockValue.getFirst();
                nowDate = resetTempBlockValue.getSecond();
                for (int i = 0; i < 5; i++) {
                    batchUpdate(resetTempBlock, 1, LOGGER);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=M27, BAY_TYPE=RMG, BAY=01, CELL=A, AVAILABLE=1}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='L27' AND bay_type='LANDSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, AVAILABLE=1}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='W27' AND bay_type='WATERSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, AVAILABLE=1}]", resultS);

                }
                query = "SELECT UPDATED FROM area_status " +
                        "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                resultS = _db.queryForList(query).toString();
                TestCase.assertTrue(StringUtils.containsAny(resultS, nowDate));

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[AREASTATUS] Setting 'TEMPBLOCK' again...");
                }
                // The third phase sets the temp block again after a reset, checking that the rows
                // move back from 1 to 0 and not only from their initial state.
                setTempBlockValue = buildSqlArray(0);
                setTempBlock = setTempBlockValue.getFirst();
                nowDate = setTempBlockValue.getSecond();
                for (int i = 0; i < 5; i++) {
                    batchUpdate(setTempBlock, 1, LOGGER);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=M27, BAY_TYPE=RMG, BAY=01, CELL=A, AVAILABLE=0}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='L27' AND bay_type='LANDSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, AVAILABLE=0}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='W27' AND bay_type='WATERSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, AVAILABLE=0}]", resultS);

                }
                query = "SELECT UPDATED FROM area_status " +
                        "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                resultS = _db.queryForList(query).toString();
                TestCase.assertTrue(StringUtils.containsAny(resultS, nowDate));

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("[AREASTATUS] Removing 'TEMPBLOCK' again...");
                }
                // The final phase clears the block again, so a passing run leaves all three rows
                // at AVAILABLE=1.
                resetTempBlockValue = buildSqlArray(1);
                resetTempBlock = resetTempBlockValue.getFirst();
                nowDate = resetTempBlockValue.getSecond();
                for (int i = 0; i < 5; i++) {
                    batchUpdate(resetTempBlock, 1, LOGGER);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=M27, BAY_TYPE=RMG, BAY=01, CELL=A, AVAILABLE=1}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='L27' AND bay_type='LANDSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, AVAILABLE=1}]", resultS);

                    query = "SELECT BLOCK, BAY_TYPE, BAY, CELL, AVAILABLE FROM area_status " +
                            "WHERE (block='W27' AND bay_type='WATERSIDE' AND bay='01' AND cell = 'A')";
                    resultS = _db.queryForList(query).toString();
                    TestCase.assertEquals("[{BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, AVAILABLE=1}]", resultS);

                }
                query = "SELECT UPDATED FROM area_status " +
                        "WHERE (block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')";
                resultS = _db.queryForList(query).toString();
                TestCase.assertTrue(StringUtils.containsAny(resultS, nowDate));
            }
        };
        template.initAndExecute();

        clearDbProperties();
    }

    @Test
    public void testAreaStatusConvertToStackStatusArea() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // One map is reused for every case; only AVAILABLE is replaced before each build,
                // so BLOCK, BAY, BAY_TYPE and CELL stay M27, 01, RMG and A throughout.
                Map<String, Object> areaStatusMap = new HashMap<>();
                IEcn4Context context = inBootstrap.getContext();
                StackStatusArea stackStatusArea;

                areaStatusMap.put("BLOCK", "M27");
                areaStatusMap.put("BAY", "01");
                areaStatusMap.put("BAY_TYPE", "RMG");
                areaStatusMap.put("CELL", "A");

                // AVAILABLE holds the enum ordinal, not its name, so the stored value and the
                // mapping checked here depend on the declaration order of AvailableStatus.
                areaStatusMap.put("AVAILABLE", AvailableStatus.UNAVAILABLE.ordinal());
                AreaStatus.Builder builder = new AreaStatus.Builder(areaStatusMap);
                AreaStatus areaStatus = builder.build();
                stackStatusArea = AreaStatusMessageProcessor.convertToStackStatusArea(areaStatus, context);
                TestCase.assertNotNull(stackStatusArea);
                TestCase.assertEquals(CATEGORY_STATUS, stackStatusArea.getCategory());
                TestCase.assertEquals(CATEGORY_SETTING_TEMPBLOCK, stackStatusArea.getCategorySetting());
                // With BLOCK M27, CELL A and BAY 01, the expected M27A01 is block, then cell, then
                // bay; from and to carry the same single-cell value.
                TestCase.assertEquals("M27A01", stackStatusArea.getTo());
                TestCase.assertEquals("M27A01", stackStatusArea.getFrom());

                // For the remaining states only the category setting is checked: AVAILABLE gives
                // CLEAR, UNAVAILABLE_SC_OCCUPIED gives TEMPBLOCK, and AVAILABLE_SC_OCCUPIED and
                // AVAILABLE_ASC_ASSIGNED give CLEAR.
                areaStatusMap.put("AVAILABLE", AvailableStatus.AVAILABLE.ordinal());
                areaStatus = new AreaStatus.Builder(areaStatusMap).build();
                stackStatusArea = AreaStatusMessageProcessor.convertToStackStatusArea(areaStatus, context);
                TestCase.assertNotNull(stackStatusArea);
                TestCase.assertEquals(CATEGORY_SETTING_CLEAR, stackStatusArea.getCategorySetting());

                areaStatusMap.put("AVAILABLE", AvailableStatus.UNAVAILABLE_SC_OCCUPIED.ordinal());
                areaStatus = new AreaStatus.Builder(areaStatusMap).build();
                stackStatusArea = AreaStatusMessageProcessor.convertToStackStatusArea(areaStatus, context);
                TestCase.assertNotNull(stackStatusArea);
                TestCase.assertEquals(CATEGORY_SETTING_TEMPBLOCK, stackStatusArea.getCategorySetting());

                areaStatusMap.put("AVAILABLE", AvailableStatus.AVAILABLE_SC_OCCUPIED.ordinal());
                areaStatus = new AreaStatus.Builder(areaStatusMap).build();
                stackStatusArea = AreaStatusMessageProcessor.convertToStackStatusArea(areaStatus, context);
                TestCase.assertNotNull(stackStatusArea);
                TestCase.assertEquals(CATEGORY_SETTING_CLEAR, stackStatusArea.getCategorySetting());

                areaStatusMap.put("AVAILABLE", AvailableStatus.AVAILABLE_ASC_ASSIGNED.ordinal());
                areaStatus = new AreaStatus.Builder(areaStatusMap).build();
                stackStatusArea = AreaStatusMessageProcessor.convertToStackStatusArea(areaStatus, context);
                TestCase.assertNotNull(stackStatusArea);
                TestCase.assertEquals(CATEGORY_SETTING_CLEAR, stackStatusArea.getCategorySetting());
            }
        };
        template.initAndExecute();
    }

    // Builds three UPDATE statements, one per test cell, that write inTempBlockReset into
    // available and a shared timestamp into updated, and returns them paired with that timestamp.
    // The value is inserted with %d and not range-checked; the tests pass 0 to set the temp block
    // and 1 to clear it, matching the AVAILABLE values they assert.
    protected DoubleNotNullableValue<String[], String> buildSqlArray(int inTempBlockReset) {
        List<String> list = new ArrayList<>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Formatted once with pattern yyyy-MM-dd HH:mm:ss.SSS, so all three statements and the
        // returned second element carry the identical string.
        String nowDate = sdf.format(new Date());
        list.add(String.format("update area_status set available = %d,updated = '%s' where " +
                "(block='M27' AND bay_type='RMG' AND bay='01' AND cell = 'A')", inTempBlockReset, nowDate));
        list.add(String.format("update area_status set available = %d,updated = '%s' where " +
                "(block='L27' AND bay_type='LANDSIDE' AND bay='01' AND cell = 'A')", inTempBlockReset, nowDate));
        list.add(String.format("update area_status set available = %d,updated = '%s' where " +
                "(block='W27' AND bay_type='WATERSIDE' AND bay='01' AND cell = 'A')", inTempBlockReset, nowDate));
        // The array holds the statements in insertion order, M27 then L27 then W27, the same order
        // the tests read the rows back.
        return new DoubleNotNullableValue<>(list.toArray(new String[list.size()]), nowDate);
    }

    // Adds AREA_STATUS_ENABLED=true as a JVM-wide system property on top of the base settings; it
    // stays set until clearDbProperties removes it.
    @Override
    protected void setDbProperties() {
        super.setDbProperties();
        System.setProperty("com.talbero.ecn4.asc.dbintf_local.AREA_STATUS_ENABLED", "true");
    }

    // Reverses setDbProperties: the base properties first, then the AREA_STATUS_ENABLED property,
    // so the flag does not carry over into later tests.
    @Override
    protected void clearDbProperties() {
        super.clearDbProperties();
        System.clearProperty("com.talbero.ecn4.asc.dbintf_local.AREA_STATUS_ENABLED");
    }

    // Used for the phase progress messages, each guarded by isInfoEnabled, and also passed to
    // every batchUpdate call.
    private static final Logger              LOGGER  = Logger.getLogger(AreaStatusSaTestSuite.class);
}
