package com.talbero.ecn4.staf.command.simulated;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.testng.annotations.Test;

/**
 * Progress command test simulation suite.
 */
@Test(groups = {"staf"})
public class AscProgressStafCommandSaTestSuite extends BaseAscTestCase {

  @Test
  public void testTmgePollerStatus() {
    // Checks the simulator status, disables it, checks the status again, re-enables it
    // and finally checks that the status is ENABLED once more.
    setDbProperties();
    AscDbTestHelper.setReferenceData(_refDataSql);
    AscDbTestHelper.start();
    _db = AscDbTestHelper.getDbHandler();

    try {
      // The fixed five-second pause gives the started helper time to load the reference data; an
      // interrupt only shortens the wait and is not treated as a failure.
      TimeUnit.SECONDS.sleep(5);
    } catch (InterruptedException e) {
      //ignore
    }

    // The same status command is executed three times below, so one instance must be reusable and
    // report the current state on each call.
    TmgeProgressCommand statusCommand = TmgeProgressCommand.create(ImmutableList.<String>of("SIMULATOR=STATUS"));
    String statusCommandResult1 = statusCommand.execute();

    //check to see that the simulator starts off as ENABLED
    assertEquals("SIMULATOR=ENABLED", statusCommandResult1);

    TmgeProgressCommand disableCommand = TmgeProgressCommand.create(
            ImmutableList.<String>of("SIMULATOR=DISABLED"));
    String disabledCommandResult = disableCommand.execute();

    //we successfully disabled the simulator
    assertEquals("DISABLED=SUCCESS", disabledCommandResult);

    //now we make sure it's actually disabled
    //by checking the simulator status again (it should now be disabled)
    String statusCommandResult2 = statusCommand.execute();

    // This status check only passes if the DISABLED request has taken effect before the command
    // returns, with no wait in between.
    assertEquals("SIMULATOR=DISABLED", statusCommandResult2);

    //now we will re-enable the simulator
    //so just as before, we check to make sure the 'enabled' was successful,
    //then do a status check to ensure that as well
    TmgeProgressCommand enableCommand = TmgeProgressCommand.create(
            ImmutableList.<String>of("SIMULATOR=ENABLED"));
    String enabledCommandResult = enableCommand.execute();

    //make sure the simulator was re-enabled successfully
    assertEquals("ENABLED=SUCCESS", enabledCommandResult);

    String statusCommandResult3 = statusCommand.execute();

    // and let's make sure that it is really enabled this time
    assertEquals("SIMULATOR=ENABLED", statusCommandResult3);

    try {
      TimeUnit.SECONDS.sleep(5);
    } catch (InterruptedException e) {
      //ignore
    }

    // Stop and clear run only when every assertion passes; a failed assertion leaves the helper
    // running and the properties set for later tests.
    AscDbTestHelper.stop();
    clearDbProperties();
  }

  @Test
  public void testTmgeProgressStafCommand() throws SQLException, InterruptedException, IOException {
    setDbProperties();

    AscDbTestHelper.setReferenceData(_refDataSql);
    AscDbTestHelper.start();
    _db = AscDbTestHelper.getDbHandler();

    // TODO: See if there's a way to force simulators to finish processing before we query
    //Give the simulators a chance to run the reference data before we query the results
    try {
      TimeUnit.SECONDS.sleep(5);
    } catch (InterruptedException e) {
      //ignore
    }

    // Verify that the reference data is in place
    String cqStatus = _db.queryForList("select CQ_STATUS from asc_command_queue where container_id = 'TEST0000001'").toString();
    // The toString form of a single-row, single-column result is compared, so an extra row or
    // column in the reference data makes this fail.
    assertEquals("[{CQ_STATUS=UPDATE_THIS}]", cqStatus);

    // The raw SQL update is passed as the command parameter; the assertion below checks its effect
    // in the database rather than the returned text.
    TmgeProgressCommand command = TmgeProgressCommand.create(ImmutableList.<String>of("update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where container_id = 'TEST0000001'"));
    String completeCommandResult = command.execute();
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Complete Command Result: " + completeCommandResult);
    }

    // Verify that the command queue has been updated
    String cqStatus2 = _db.queryForList("select CQ_STATUS from asc_command_queue where container_id = 'TEST0000001'").toString();
    // The row must change from UPDATE_THIS to COMPLETE; any other status shows the update did not
    // reach the shared database.
    assertEquals("[{CQ_STATUS=COMPLETE}]", cqStatus2);

    AscDbTestHelper.stop();
    clearDbProperties();
  }

  // Only TEST0000001 is queried, and it has one row in each table; adding a second row for it
  // changes the expected list output.
  private final String[] _refDataSql = {
            "INSERT INTO ASC_TRANSPORT_ORDERS(TO_GKEY, CQ_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (0, 0, 'COMPLETE' , 'ASC053', 'TEST0000001', '2008-08-08 20:08:06.100','2008-08-08 20:08:05.100')",
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (0, 0, 'UPDATE_THIS', 'ASC053', 'TEST0000001', '2008-08-08 20:00:06.000', '2008-08-08 20:00:05.000')",
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (NULL, NULL, 'COMPLETE', 'ASC053', 'TEST0000002', '2008-08-08 20:08:08.235', '2008-08-08 20:08:07.235')",
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (NULL, NULL, 'ABORT_01', 'ASC053', 'TEST0000003', '2008-08-08 20:08:10.235', '2008-08-08 20:08:09.235')",
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (NULL, NULL, 'ABORT_02', 'ASC053', 'TEST0000004', '2008-08-08 20:08:12.235', '2008-08-08 20:08:11.235')"
  };

  private static final Logger LOGGER = Logger.getLogger(AscProgressStafCommandSaTestSuite.class);
}
