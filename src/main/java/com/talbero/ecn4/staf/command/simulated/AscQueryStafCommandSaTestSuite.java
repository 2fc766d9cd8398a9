/*
 * Seeds reference rows into the DBINTF command-queue and transport-order tables, starts the
 * database test helper, waits, then runs a report command built from two SELECT statements. It
 * checks the command's result against the string form of a list holding one single-row result per
 * statement. The steps run in a fixed order: database properties, then reference data, then start,
 * and at the end stop, then clear properties.
 */
package com.talbero.ecn4.staf.command.simulated;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.esb.dbintf.AscDbTestHelper;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

/**
 * Query command test simulation suite.
 */
@Test(groups = {"staf"})
public class AscQueryStafCommandSaTestSuite extends BaseAscTestCase {

  @Test
  public void testTmgeQueryStafCommand() throws SQLException, IOException {
    // The database properties are set before the helper is given reference data or started, so
    // that start sees them.
    setDbProperties();

    AscDbTestHelper.setReferenceData(_refDataSql);
    AscDbTestHelper.start();

    // TODO: See if there's a way to force simulators to finish processing before we query
    //Give the simulators a chance to run the reference data before we query the results
    try {
      // A fixed five-second pause gives the simulators time to apply the reference data before the
      // queries run.
      TimeUnit.SECONDS.sleep(5);
    } catch (InterruptedException e) {
      //ignore
    }

    //Passes an array of SQL strings to the Query command
    List<String> cmdString = ImmutableList.<String>of("select cq_status from dbintf.asc_command_queue where container_id = 'TEST0000001'","select to_status from dbintf.asc_transport_orders where container_id = 'TEST0000001'");
    // The command gets both statements in list order, and its result keeps that order, one inner
    // list per statement.
    TmgeReportStafCommand command = TmgeReportStafCommand.create(cmdString);

    // Verify that the appropriate result was received
    String expected = ImmutableList.of(Collections.singletonList(ImmutableMap.of("CQ_STATUS", "COMPLETE")),
            Collections.singletonList(ImmutableMap.of("TO_STATUS", "COMPLETE"))).toString();
    // The comparison is on strings, so column-name case and statement order matter: expected is
    // "[[{CQ_STATUS=COMPLETE}], [{TO_STATUS=COMPLETE}]]", because each query matches exactly one
    // seeded row for TEST0000001.
    assertEquals(expected, command.execute());

    // Teardown runs in reverse of setup: the helper is stopped first, then the properties are
    // cleared.
    AscDbTestHelper.stop();
    clearDbProperties();
  }

  // Only the TEST0000001 rows are selected by the queries; the other command-queue rows carry
  // different container ids and do not appear in the result.
  private final String[] _refDataSql = {
            "INSERT INTO DBINTF.ASC_TRANSPORT_ORDERS(TO_GKEY, CQ_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (0, 0, 'COMPLETE' , 'ASC050', 'TEST0000001', '2008-08-08 20:08:06.100','2008-08-08 20:08:05.100')",
            "INSERT INTO DBINTF.ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (0, 0, 'COMPLETE', 'ASC050', 'TEST0000001', '2008-08-08 20:00:06.000', '2008-08-08 20:00:05.000')",
            "INSERT INTO DBINTF.ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (NULL, NULL, 'COMPLETE', 'ASC050', 'TEST0000002', '2008-08-08 20:08:08.235', '2008-08-08 20:08:07.235')",
            "INSERT INTO DBINTF.ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (NULL, NULL, 'ABORT_01', 'ASC050', 'TEST0000003', '2008-08-08 20:08:10.235', '2008-08-08 20:08:09.235')",
            "INSERT INTO DBINTF.ASC_COMMAND_QUEUE(TO_GKEY, CQ_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, UPDATED, CREATED) "+
                    "VALUES (NULL, NULL, 'ABORT_02', 'ASC050', 'TEST0000004', '2008-08-08 20:08:12.235', '2008-08-08 20:08:11.235')"
  };
}
