/*
 * Test helpers that drive the ASC database interface directly through a JdbcTemplate. Callers
 * write rows in the status table keyed by CHE_ID, run raw batches, poll a query until its result
 * matches, point the dbintf system properties at a local HSQL database, and register chassis
 * details in LocalAscService's map. Every write method re-fetches the handler into the shared _db
 * field. waitForResult reads that field without fetching it, so a write call must come first.
 */
package com.talbero.ecn4;

import com.google.common.base.Joiner;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;
import com.talbero.ecn4.esb.dbintf.LocalAscService;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Base class for ASC dbintf operations.
 */
public class BaseAscTestCase extends Ecn4MuleTestCase {

    /**
     * Each update method fetches the handler from AscDbTestHelper again, stores it in _db and
     * stamps UPDATED with the database's CURRENT_TIME. A CHE_ID with no status row makes the
     * update touch nothing, and no error is raised.
     */
    protected void updateCheStatusGkeys(@NotNull final String inCheFullName, @NotNull final String inToGkey,
                                        @NotNull final String inCqGkey) {
        _db = AscDbTestHelper.getDbHandler();
        _db.update("UPDATE status SET TO_GKEY=?, CQ_GKEY=?, UPDATED=CURRENT_TIME WHERE CHE_ID= ?",
                   new Object[]{inToGkey, inCqGkey, inCheFullName});
    }

    protected void updateCheStatusLocations(@NotNull final String inCheFullName, @NotNull final String inLocBlock,
                                              @NotNull final String inLocBay, @NotNull final String inLocBayType) {
        _db = AscDbTestHelper.getDbHandler();
        _db.update("UPDATE status SET LOC_BLOCK=?, LOC_BAY=?, LOC_BAY_TYPE=?, UPDATED=CURRENT_TIME WHERE CHE_ID= ?",
                   new Object[]{inLocBlock, inLocBay, inLocBayType, inCheFullName});
    }

    protected void updateCheStatus(@NotNull final String inCheFullName, @NotNull final String inOnlineStatus,
                                   @NotNull final String inWorkStatus, @NotNull final String inSequenceStatus,
                                   @NotNull final String inContainerId) {
        _db = AscDbTestHelper.getDbHandler();
        _db.update("UPDATE status SET ONLINE_STATUS=?, WORK_STATUS=?, SEQUENCE_STATUS=?, CONTAINER_1=?"
                   + ", UPDATED=CURRENT_TIME WHERE CHE_ID= ?",
                   new Object[]{inOnlineStatus, inWorkStatus, inSequenceStatus, inContainerId, inCheFullName});
    }

    protected void updateOnlineStatus(@NotNull final String inCheFullName, @NotNull final String inOnlineStatus) {
        _db = AscDbTestHelper.getDbHandler();
        _db.update("UPDATE status SET ONLINE_STATUS=?, UPDATED=CURRENT_TIME WHERE CHE_ID=?",
                   new Object[]{inOnlineStatus, inCheFullName});
    }

    protected void updateWorkStatus(@NotNull final String inCheFullName, @NotNull final String inWorkStatus) {
        _db = AscDbTestHelper.getDbHandler();
        _db.update("UPDATE status SET WORK_STATUS=?, UPDATED=CURRENT_TIME WHERE CHE_ID=?",
                   new Object[]{inWorkStatus, inCheFullName});
    }

    protected void updateSequenceStatus(@NotNull final String inCheFullName, @NotNull final String inSequenceStatus) {
        _db = AscDbTestHelper.getDbHandler();
        _db.update("UPDATE status SET SEQUENCE_STATUS=?, UPDATED=CURRENT_TIME WHERE CHE_ID=?",
                   new Object[]{inSequenceStatus, inCheFullName});
    }

    /**
     * Returns JdbcTemplate's per-statement update counts. The statements are logged only after
     * they have run, and only when a logger is given and INFO is on. The sleep of inSleepTime
     * seconds then gives the system under test time to react. An interrupt just ends the sleep
     * early.
     */
    protected int[] batchUpdate(@NotNull final String[] inSQLStatements, final int inSleepTime,
                                @Nullable final Logger inLogger) {
        _db = AscDbTestHelper.getDbHandler();
        int[] retval = _db.batchUpdate(inSQLStatements);
        if(inLogger != null && inLogger.isInfoEnabled()) {
            for(String sql : inSQLStatements) {
                inLogger.info(sql);
            }
        }
        try {
            TimeUnit.SECONDS.sleep(inSleepTime);
        } catch(InterruptedException ignored) {
            // ignored
        }
        return retval;
    }

    /**
     * A plain pause in whole seconds. An interrupt cuts it short without an error.
     */
    protected void testSleep(final int inSleepTimeInSeconds) {
        try {
            TimeUnit.SECONDS.sleep(inSleepTimeInSeconds);
        } catch(InterruptedException ignored) {
            // ignored
        }
    }

    /**
     * Passes the check, 500 and the time limit to Ecn4Util.waitForEvent and fails the test through
     * assertTrue if the check never returned true.
     */
    protected void waitForResult(@NotNull final String inQuery, @NotNull final String inResult,
                              final long inMaxWaitTimeMillis) {
        final boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                // The whole result list is compared in its toString form, so inResult must be
                // written the way a list of column maps prints, for example [{WORK_STATUS=IDLE}],
                // with exact case, order and spacing.
                final String result = _db.queryForList(inQuery).toString();
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Result: " + result);
                }
                return inResult.equals(result);
            }
        }, 500, inMaxWaitTimeMillis);
        assertTrue(success);
    }

    /**
     * Points the dbintf system properties at an HSQL server on localhost with schema DBINTF. These
     * are JVM-wide, so they stay set for later tests until clearDbProperties runs.
     */
    protected void setDbProperties() {
        String dburi;
        dburi = "com.talbero.ecn4.asc.dbintf.DBURI";
        System.setProperty("com.talbero.ecn4.asc.dbintf.DBURI", "jdbc:hsqldb:hsql://localhost/dbintf");
        System.setProperty("com.talbero.ecn4.asc.dbintf.DBDRIVER", "org.hsqldb.jdbc.JDBCDriver");
        System.setProperty("com.talbero.ecn4.asc.dbintf.DBSCHEMA", "DBINTF");
        System.setProperty("com.talbero.ecn4.asc.dbintf.DBUSERNAME", "sa");
        System.setProperty("com.talbero.ecn4.asc.dbintf.DBPASSWORD", "");
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Set the DB properties including %s with value %s", 
                                       "com.talbero.ecn4.asc.dbintf.DBURI",
                                       System.getProperty("com.talbero.ecn4.asc.dbintf.DBURI")));
        }
    }

    /**
     * Removes the same five properties that setDbProperties sets.
     */
    protected void clearDbProperties() {
        System.clearProperty("com.talbero.ecn4.asc.dbintf.DBURI");
        System.clearProperty("com.talbero.ecn4.asc.dbintf.DBDRIVER");
        System.clearProperty("com.talbero.ecn4.asc.dbintf.DBSCHEMA");
        System.clearProperty("com.talbero.ecn4.asc.dbintf.DBUSERNAME");
        System.clearProperty("com.talbero.ecn4.asc.dbintf.DBPASSWORD");
    }

    /**
     * Adds chassis details to the map in {@link LocalAscService} so the ASC service can fetch chassis
     * details from it.
     *
     * @return The previous value for the given key.
     * @throws IllegalArgumentException If all of <code>inTranGkey</code>, <code>inChassisId</code> or
     * <code>inChassis2Id</code> are <code>null</code> or empty.
     * @see Joiner#join(Iterable)
     * @see LocalAscService#getChassisMap()
     */
    protected String addChassisDetails(@Nullable String inTranGkey, @Nullable String inChassisId,
            @Nullable String inChassis2Id, @NotNull String inValue, @NotNull IEcn4Context inContext) {
        // Nulls are skipped but empty strings are kept. So ("123", null, "C2") gives "123,C2", and
        // (null, "", null) gives an empty key and throws. ("", "", null) gives "," and is
        // accepted.
        String key = Joiner.on(",").skipNulls().join(inTranGkey, inChassisId, inChassis2Id);
        if (StringUtils.isEmpty(key)){
            throw new IllegalArgumentException(
                    "At least one of tranGkey, chassisId or chassis2Id is required");
        }
        // The cast assumes the context's ASC service is a LocalAscService. put returns null when
        // the key was new.
        return ((LocalAscService) inContext.getAscService()).getChassisMap().put(key, inValue);
    }

    /**
     * Shared between the write helpers, which assign it, and waitForResult's polling check, which
     * reads it on each poll.
     */
    protected JdbcTemplate _db;

    /** Contains both chassisProfile and chassis details. */
    protected static final String CHASSIS_DETAILS =
            "<chassisDetails>\n" +
                    "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0'" +
                    " lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                    "        <chassis crane='true' teu='2'/>\n" +
                    "        <chassis crane='true' teu='2'/>\n" +
                    "        <chassis crane='false' teu='3'/>\n" +
                    "        <chassis crane='false' teu=''/>\n" +
                    "    </chassisProfile>\n" +
                    "    <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                    "</chassisDetails>";

    /** Contains only chassisProfile details. */
    protected static final String CHASSIS_182403423345 =
            "<chassisDetails>\n" +
                    "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0'" +
                    " lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
                    "        <chassis crane='true' teu='2'/>\n" +
                    "        <chassis crane='true' teu='2'/>\n" +
                    "        <chassis crane='false' teu='3'/>\n" +
                    "        <chassis crane='false' teu=''/>\n" +
                    "    </chassisProfile>\n" +
                    "</chassisDetails>";

    /**
     * Contains only chassis details, with extra surrounding whitespace.
     */
    protected static final String CHASSIS_ID =
            "   <chassisDetails>\n" +
                    "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                    "    </chassisDetails>";

    private static final Logger LOGGER = Logger.getLogger(BaseAscTestCase.class);
}
