/*
 * Exercises the database interface that keeps the ASC command-queue and transport-order tables in
 * step with the container and work-instruction model. It writes rows into those tables and checks
 * what the running system makes of them. Most tests share one shape: build a CacheTemplate for the
 * DPWA_LOCAL_DBINTF configuration, call setDbProperties, run initAndExecute, under which the
 * overridden execute receives the bootstrap, then call clearDbProperties. Inside execute a test
 * prepares container positions, work instructions and chassis data, and feeds SQL from the
 * string-array fields through batchUpdate. It then polls with Ecn4Util.waitForEvent or
 * waitForResult until the expected rows appear, and finally reads container slots through
 * AbstractReadAction subclasses.
 */
package com.talbero.ecn4.esb.dbintf;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.staf.command.simulated.TmgeReportStafCommand;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkAssignmentBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import ognl.Ognl;
import ognl.OgnlException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"core", "dbintf_functional_flows"})
public class AscSynchronizerSaTestSuite extends BaseAscTestCase {

    // Loads _refDataSql as reference data before the system starts, then writes _inCompleteSql
    // after startup and checks the transport-order count at once, with no polling. The expected
    // count of 4 equals the one transport-order row inserted by _inCompleteSql plus the three
    // command-queue rows in _refDataSql. Changing either array therefore means changing the
    // expected text.
    @SuppressWarnings({"OverlyLongMethod"})
    @Test
    public void testStartupSequence() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // _db is assigned at the top of execute because the statements and polling checks
                // that follow read it, and each test sets its own handle before using it.
                _db = AscDbTestHelper.getDbHandler();
                batchUpdate(_inCompleteSql, 10, LOGGER);

                // The count query runs as a report command. Its result text wraps the row list in
                // an extra pair of brackets, which is why the expected value reads [[{C1=4}]]
                // rather than the [{C1=...}] form used with waitForResult further down.
                TmgeReportStafCommand queryCommand = TmgeReportStafCommand.create(
                    ImmutableList.of("select COUNT(*) from asc_transport_orders"));

                String expected = "[[{C1=4}]]";

                // Nothing waits before this assertion, so the count must already hold by the time
                // the report command returns.
                assertEquals(expected, queryCommand.execute());
            }
        };

        // Database properties are set before initAndExecute and cleared after it returns, so the
        // configuration is in place for the whole run of the template and its execute body.
        setDbProperties();

        // Reference data is written before initAndExecute, so these rows already exist when the
        // system starts. Most other tests write their rows from inside execute instead.
        AscDbTestHelper.setReferenceData(_refDataSql);

        template.initAndExecute();

        clearDbProperties();
    }

    /**
     * This test simulates state in DB that ASC is not properly up and running at XPS startup (i.e. DB is not
     * updated in a right order and DBINTF synchronizer must work as a catch-up engine).
     */
    @SuppressWarnings({"MethodWithMoreThanThreeNegations"})
    @Test
    public void testStartupSequence2() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                _db = AscDbTestHelper.getDbHandler();
                // Waits for two COMPLETE transport orders for TEST0000001, one for each of its two
                // command rows in _manualMovesSql3: a lift from M27F35.A to the spreader, then a
                // drop from the spreader into M27E35.A. The second wait does the same for
                // TEST0000002.
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                               "container_id = 'TEST0000001' and to_status ='COMPLETE'").size();

                        // The check demands exactly two. A third COMPLETE row for the same
                        // container would keep it false, and assertTrue then fails the test.
                        return nrRecords == 2;
                    }
                }, 100, 10000);

                // assertTrue fails the test unless waitForEvent reported that the check passed.
                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000002' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 2;
                    }
                }, 100, 10000);

                assertTrue(success);

                // The dump of both tables is built only when info logging is enabled, because it
                // runs two extra queries. It is diagnostic output and asserts nothing.
                if (LOGGER.isInfoEnabled()) {

                    String data = _db.queryForList("SELECT TO_GKEY, CQ_GKEY, CONTAINER_ID, ORIG_BAY_TYPE, " +
                                                   "DEST_BAY_TYPE FROM asc_transport_orders order by TO_GKEY").toString();
                    LOGGER.info(data);
                    data = _db.queryForList("SELECT  TO_GKEY, CQ_GKEY, CONTAINER_ID, ORIG_BAY_TYPE, DEST_BAY_TYPE FROM " +
                                                        "asc_command_queue order by CQ_GKEY").toString();
                    LOGGER.info(data);
                }

                // The container is read through a read action, and getResultValue returns whatever
                // run stored. A container that cannot be found therefore reaches the next line as
                // a null value rather than an exception.
                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                // The Java assert keyword only takes effect when assertions are enabled. With them
                // off, a null container would surface as a NullPointerException on the getPosition
                // call below instead.
                assert container != null;

                // The expected slot follows from TEST0000001's last command row. Block M27, cell
                // E, bay 35 and tier A give M27E35.A: block, cell and bay run together, followed
                // by a dot and the tier.
                assertEquals("M27E35.A", container.getPosition().getLocSlot());

                container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey2));
                    }
                }.execute().getResultValue();

                assert container != null;

                // By the same rule, block M27, cell D, bay 35 and tier A from TEST0000002's last
                // row give M27D35.A.
                assertEquals("M27D35.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        // testIntervalManualMoveCopy3 writes these same rows after startup and first moves both
        // containers to their origin slots. This test loads them as reference data instead and
        // sets no container positions.
        AscDbTestHelper.setReferenceData(_manualMovesSql3);

        template.initAndExecute();

        clearDbProperties();
    }

    /**
     * This tests when ASC executes consecutive moves, where each move depends on previous move.
     */
    @Test
    public void testIntervalManualMoveCopy() {


        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {

                _db = AscDbTestHelper.getDbHandler();
                // The context is held in a final local so that the anonymous read action further
                // down can capture it.
                final IEcn4Context context = inBootstrap.getContext();

                // setup assets....
                final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(context);
                // Creates a work assignment for CHE 51 with the same work-instruction key value as
                // _workInstructionKeyHolder1, then sets its identifier to dbintf:0. The trailing 0
                // matches the gkey value 0 that _inCompleteSql uses to link its transport order
                // and command row, and the assertions below expect this assignment to end up
                // COMPLETED.
                final WorkAssignment workAssignment =
                    DomainModelTestUtil.createWorkAssignment(CheNaturalKey.get("51"),
                                                             WorkInstructionKeyHolder.get(-1599022048L), context);
                DomainModelTestUtil.update(workAssignment, ImmutableMap.of(WorkAssignmentBizMetafield.IDENTIFIER, "dbintf:0"), context);

                // _inCompleteSql inserts a WORKING transport order for TEST0000001 from M27F35.A
                // to M27E35.A, plus a COMPLETE command row pointing at it. The wait below
                // therefore expects exactly one COMPLETE transport order once the command row's
                // status is reflected there.
                batchUpdate(_inCompleteSql, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                // The workAssignment object above was built before the rows were written. The
                // action therefore re-reads its current version and fetches its first work
                // instruction in the same read, returning both as one pair.
                AbstractAction<DoubleValue<WorkAssignment, WorkInstruction>> getWAWIAction =
                    new AbstractReadAction<DoubleValue<WorkAssignment, WorkInstruction>>(context) {

                        @Override
                        protected void run(ActionResult<DoubleValue<WorkAssignment, WorkInstruction>> inResult) {

                            WorkAssignment currentWA = workAssignmentHandler.getRequiredCurrentVersion(workAssignment);
                            inResult.setResultValue(new DoubleValue<WorkAssignment, WorkInstruction>(currentWA,
                                                                                                     currentWA.getFirstWorkInstruction(context)));
                        }
                    };

                ActionResult<DoubleValue<WorkAssignment, WorkInstruction>> result = getWAWIAction.execute();
                // Rethrows any exception that run stored in the result. A failure inside the
                // action then fails the test here, rather than showing up only as a null pair on
                // the next line.
                result.throwExceptionIfExists();
                DoubleValue<WorkAssignment, WorkInstruction> waWIValue = result.getResultValue();
                assert waWIValue != null;
                WorkAssignment currentWA = waWIValue.getFirst();
                WorkInstruction currentWI = waWIValue.getSecond();

                assert currentWA != null;
                // Both the assignment status and the move stage of the instruction's work
                // execution are checked. The test expects finishing the transport order to close
                // the assignment and its first instruction together.
                assertEquals("Work assignment transport order is expected to be COMPLETE by DBINTF",
                             WorkAssignmentStatus.COMPLETED,
                             currentWA.getStatusEnum());
                assert currentWI != null;
                assertEquals("Work instruction is expected to be COMPLETE",
                             WorkExecutionMoveStage.COMPLETE, currentWI.getWorkExecution().getMoveStageEnum());

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000001")));
                    }
                }.execute().getResultValue();

                assert container != null;

                // E, 35 and A from the command row's destination give the slot M27E35.A.
                assertEquals("M27E35.A", container.getPosition().getLocSlot());

                // The second phase starts only after the first move is confirmed complete.
                // _manualMovesSql adds one COMPLETE command row for TEST0000002 from M27C35.A to
                // M27D35.A with TO_GKEY NULL. The test expects a COMPLETE transport order to be
                // created for it and the container to land in M27D35.A.
                batchUpdate(_manualMovesSql, 1, LOGGER);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000002' and to_status " +
                                                                    "='COMPLETE'").size();

                        // A count of one is expected here because TEST0000002 has only the single
                        // command row from _manualMovesSql in this test.
                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(ContainerNaturalKey.get("TEST0000002")));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("M27D35.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    /**
     * This tests when ASC executes the second move, where both moves already commanded and
     * existing in transport order and command queue tables.
     */
    @Test
    public void testIntervalManualMoveCopy2() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // TEST0000002 is first placed at M27C35.A, the origin of the lift in
                // _manualMovesSql2. The rows themselves name container -1 with an empty ISO, yet
                // the wait below looks for transport orders with container_id TEST0000002. The
                // test therefore passes only if the container is resolved from that slot.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "M27C35.A", inBootstrap.getContext());

                _db = AscDbTestHelper.getDbHandler();

                // _manualMovesSql2 holds a lift from M27C35.A onto the spreader and a drop from
                // the spreader into M27D35.A, one minute apart, with bay types padded by trailing
                // spaces.
                batchUpdate(_manualMovesSql2, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000002' and to_status " +
                                                                    "='COMPLETE'").size();

                        // Two COMPLETE transport orders are expected, one per command row: the
                        // lift and the drop.
                        return nrRecords == 2;
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey2));
                    }
                }.execute().getResultValue();
                
                assert container != null;

                assertEquals("M27D35.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    /**
     * This tests when ASC executes the second move, where the source for the
     * second move does not match with the resultant destination of the first move
     * ("different container move").
     * Test ensures that DBINTF will process both moves successfully.
     * <p/>
     * Interesting aspect here that DBINTF should consider manual moves to be independent.
     */
    @Test
    public void testIntervalManualMoveCopy3() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // Both containers start at the origin slots of their first command rows in
                // _manualMovesSql3: TEST0000001 at M27F35.A and TEST0000002 at M27C35.A.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "M27F35.A", inBootstrap.getContext());
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "M27C35.A", inBootstrap.getContext());

                _db = AscDbTestHelper.getDbHandler();

                // The four rows are timed one minute apart in this order: TEST0000001 lift,
                // TEST0000001 drop to M27E35.A, TEST0000002 lift, TEST0000002 drop to M27D35.A.
                // The first row's bay type is the unpadded RMG while the third is space-padded, so
                // both forms must be accepted for the waits to pass.
                batchUpdate(_manualMovesSql3, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 2;
                    }
                }, 100, 10000);

                assertTrue(success);

                // The second container is checked only after the first has its two COMPLETE rows,
                // though both sets of rows were written in the same batch.
                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000002' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 2;
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("M27E35.A", container.getPosition().getLocSlot());

                container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey2));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("M27D35.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    /**
     * This tests when ASC executes two move commands very quickly, where the commands carry no container id.
     */
    @Test
    public void testIntervalManualMoveCopy4() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // The starting positions match testIntervalManualMoveCopy3. _manualMovesSql4
                // repeats the same four moves with CONTAINER_ID empty in every row. The waits
                // still look for transport orders naming TEST0000001 and TEST0000002, so they pass
                // only if each row is attributed to the right container without an id.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "M27F35.A", inBootstrap.getContext());
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "M27C35.A", inBootstrap.getContext());

                _db = AscDbTestHelper.getDbHandler();

                batchUpdate(_manualMovesSql4, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        // Two COMPLETE rows per container are required: one for the lift and one
                        // for the drop, even though no row carries the container id.
                        return nrRecords == 2;
                    }
                }, 100, 10000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000002' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 2;
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("M27E35.A", container.getPosition().getLocSlot());

                container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey2));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("M27D35.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Returns its varargs array unchanged, so a caller can pass individual strings where a String
    // array is needed. testHalfUncommandedWTZ uses it to wrap a single statement.
    static String[] toArray(String... inArray) {

        return inArray;
    }

    // Assumes the lift happened already; the command includes the drop into the waterside transfer zone
    @Test
    public void testHalfUncommandedWTZ() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // The container starts in the stack at M27F35.A. The only command row written is
                // the drop from the spreader in W27 into the waterside slot at bay 01, cell A,
                // tier A. The test expects one COMPLETE transport order to come from that drop
                // alone.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "M27F35.A", inBootstrap.getContext());

                _db = AscDbTestHelper.getDbHandler();

                // _halfUnCommandedWTZSql holds exactly one statement, so wrapping element 0 with
                // toArray passes the same single row that the whole array would.
                batchUpdate(toArray(_halfUnCommandedWTZSql[0]), 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        // The transfer-point row is compared as the text form of the query result.
                        // The expected string must therefore list the selected columns in the
                        // order the result renders them, and any change to the select list has to
                        // be mirrored in the expected text.
                        String data =
                            _db.queryForList("select " +
                                             "CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from " +
                                             "transfer_point_status where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND " +
                                             "BAY='01' AND TIER='A' AND CELL='A')").toString();

                        if (LOGGER.isInfoEnabled()) LOGGER.info("TPS:\n" + data);

                        // For a container dropped straight into the waterside zone, the row is
                        // expected with STATUS=1 and a null VEHICLE_TYPE.
                        String expected =
                            "[{CONTAINER1_ID=TEST0000001, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE," +
                            " BAY=01, CELL=A, TIER=A}]";

                        return expected.equals(data);
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                // Block W27, cell A, bay 01 and tier A give the slot W27A01.A.
                assertEquals("W27A01.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Assumes the lift has already occurred; the command includes the drop into the landside transfer zone
    @Test
    public void testHalfUncommandedLTZ() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // Follows the same flow as the waterside test, but _halfUnCommandedLTZSql drops
                // into block L27, bay type LANDSIDE, bay 01, cell A, tier A. Both the
                // transfer-point row and the final slot L27A01.A are checked in that landside
                // block.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "M27F35.A", inBootstrap.getContext());

                _db = AscDbTestHelper.getDbHandler();

                // _halfUnCommandedLTZSql is also written by the chassis and OTR tests below. Each
                // of those expects a different transfer-point row, so the outcome depends on the
                // state prepared before this row arrives.
                batchUpdate(_halfUnCommandedLTZSql, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        String data =
                            _db.queryForList("select " +
                                             "CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from " +
                                             "transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                                             "BAY='01' AND TIER='A' AND CELL='A')").toString();

                        if (LOGGER.isInfoEnabled()) LOGGER.info("TPS:\n" + data);

                        String expected =
                            "[{CONTAINER1_ID=TEST0000001, STATUS=1, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE," +
                            " BAY=01, CELL=A, TIER=A}]";

                        return expected.equals(data);
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("L27A01.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Assumes the lift has already occurred; the container ends up on a chassis in the landside transfer zone
    @Test
    public void testHalfUncommandedChassisLTZ() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                final IEcn4Context context = inBootstrap.getContext();
                // Unlike the plain landside test, the container already sits at its destination
                // L27A01.A before the drop row is written.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);

                _db = AscDbTestHelper.getDbHandler();

                // Pairs stack block M27 with transfer-zone block L27 in the yard model before any
                // row is written. Each landside test with a truck or chassis does the same.
                setTransferZoneAssociation("M27", "L27", context);

                // TRAN_GKEY is cleared on the work instruction. The OTR tests below instead pass a
                // transaction key to addChassisDetails.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

                // Creates a second unit CHZ00000001 at the same slot L27A01.A, turns it into a
                // chassis with prepareChassis, then attaches CHZ00000001_DETAILS to it. The order
                // matters: prepareChassis looks the unit up by natural key and asserts that it
                // exists and is a chassis.
                WorkFlowTestUtil.createNewContainer(context, 9998L, _chassisNaturalKey1, "L27A01.A");
                prepareChassis(_chassisNaturalKey1, context);
                addChassisDetails(null, _chassisNaturalKey1.value(), null, CHZ00000001_DETAILS, context);

                batchUpdate(_halfUnCommandedLTZSql, 1, LOGGER);

                // These waits are passed 1000 and 60000, larger values than the 100 and 10000 used
                // by the other tests.
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 1000, 60000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        // The select adds the chassis columns. CHASSIS1_LENGTH_CM=1219 and
                        // CHASSIS1_HEIGHT_CM=259 trace to CHZ00000001_DETAILS, which gives 12192
                        // mm and 2591 mm. Dividing by ten and dropping the fraction yields 1219
                        // and 259.
                        String data =
                            _db.queryForList("select " +
                                "CONTAINER1_ID,STATUS, CONTAINER1_TRK_POS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                                "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE,BLOCK, BAY_TYPE,BAY, CELL, TIER from " +
                                "transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                                "BAY='01' AND TIER='A' AND CELL='A')").toString();

                        if (LOGGER.isInfoEnabled()) LOGGER.info("TPS:\n" + data);

                        // status is 3 for chassis transfer point
                        String expected =
                            "[{CONTAINER1_ID=TEST0000001, STATUS=3, CONTAINER1_TRK_POS=3, CHASSIS1_ID=CHZ00000001," +
                            " CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR," +
                            " BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]";

                        // The whole text must match, including CONTAINER1_TRK_POS=3 and
                        // VEHICLE_TYPE=UTR, so a change to any one chassis field keeps the wait
                        // from succeeding.
                        return expected.equals(data);
                    }
                }, 1000, 60000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                // The container is expected to stay at L27A01.A, the slot it was given before the
                // drop row, which is also the drop's destination.
                assertEquals("L27A01.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Assumes the lift has already occurred without drop, ending in a receive
    @Test
    public void testHalfUncommandedOTRRecv() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

	            final IEcn4Context context = inBootstrap.getContext();
                // The container is placed at L27A01.A, and the move prepared below starts at TIP
                // and targets M27F05.A. Its position is set again after the work-instruction
                // updates, so it sits in the landside slot when the drop row arrives.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);

                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "M27F05.A", context);

                // Attaches a chassis profile for the key 182403423345, the same value given as
                // tranGkey inside the XML. The profile has an overall length of 18.3 metres and
                // four chassis entries; the first two are crane-capable with 2 TEU each, the third
                // is not crane-capable with 3 TEU, and the fourth has an empty TEU.
                addChassisDetails("182403423345", null, null,
                                  "<chassisDetails>" + "\n" +
                                  "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0'"
                                  +
                                  " lengthUnit='MTR' overallLength='18.3' id='CHPF1'>" + "\n" +
                                  "        <chassis crane='true' teu='2'/>" + "\n" +
                                  "        <chassis crane='true' teu='2'/>" + "\n" +
                                  "        <chassis crane='false' teu='3'/>" + "\n" +
                                  "        <chassis crane='false' teu=''/>" + "\n" +
                                  "    </chassisProfile>" + "\n" +
                                  "</chassisDetails>", context);

                // Marks the instruction as a receive, then sets gate truck visit 100, truck
                // licence JLRWLS3 and fetch state 'A'. Each field goes through its own update
                // call.
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString()),
		                                                            context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                                    Character.valueOf('A')), context);

                // The same landside drop row as the other half-uncommanded tests is written, now
                // with a truck receive prepared.
                batchUpdate(_halfUnCommandedLTZSql, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        // The truck fields trace to the chassis profile. TRK_CHASSIS_1 and
                        // TRK_CHASSIS_2 take the first two entries (teu 2, crane true), and
                        // TRK_CHASSIS_LENGTH_OA_CM is 18.3 m times 100, giving 1830. The third and
                        // fourth entries have no column in this select.
                        String data =
                            _db.queryForList("select CONTAINER1_ID,STATUS, TRK_CHASSIS_1_TEU, TRK_CHASSIS_1_CRANE," + 
                                             " TRK_CHASSIS_2_TEU, TRK_CHASSIS_2_CRANE, TRK_CHASSIS_LENGTH_OA_CM, " +
                                             " VEHICLE_TYPE,BLOCK, BAY_TYPE,BAY, CELL, TIER from " +
                                             "transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                                             "BAY='01' AND TIER='A' AND CELL='A')").toString();

                        if (LOGGER.isInfoEnabled()) LOGGER.info("TPS:\n" + data);

                        // For the receive, the row is expected with STATUS=4 and VEHICLE_TYPE=OTR.
                        String expected =
                            "[{CONTAINER1_ID=TEST0000001, STATUS=4, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true," +
                            " TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830," +
                            " VEHICLE_TYPE=OTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]";

                        return expected.equals(data);
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("L27A01.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Assumes the drop has already occurred, ending in a delivery
    @Test
    public void testHalfUncommandedOTRDlvr() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

	            final IEcn4Context context = inBootstrap.getContext();
                _db = AscDbTestHelper.getDbHandler();

                // Pairs M27 with L27 as in the other landside tests. Unlike
                // testHalfUncommandedOTRDlvr2, this test never sets the container's position to
                // L27A01.A before the drop row is written.
                setTransferZoneAssociation("M27", "L27", context);

                // The container's chassis is cleared. A move is then prepared from M27F35.A to the
                // landside slot L27A01.A.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, map, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);


                // The chassis profile is identical to the receive test's, so the expected truck
                // fields below carry the same values: 2 and true for both chassis, and 1830 cm
                // overall.
                addChassisDetails("182403423345", null, null,
                                  "<chassisDetails>" + "\n" +
                                  "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0'"
                                  +
                                  " lengthUnit='MTR' overallLength='18.3' id='CHPF1'>" + "\n" +
                                  "        <chassis crane='true' teu='2'/>" + "\n" +
                                  "        <chassis crane='true' teu='2'/>" + "\n" +
                                  "        <chassis crane='false' teu='3'/>" + "\n" +
                                  "        <chassis crane='false' teu=''/>" + "\n" +
                                  "    </chassisProfile>" + "\n" +
                                  "</chassisDetails>", context);

                // The work execution is reached through the instruction, and both lookups are
                // asserted non-null before the execution is updated.
                IKeyHolder<WorkInstruction> wiKey = _workInstructionKeyHolder1;
                WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                 wiKey.getKey(), context);
                assertNotNull(instruction);
                WorkExecution execution = instruction.getWorkExecution();
                assertNotNull(execution);
                // The move stage is stored as the XPS ordinal of CARRY_UNDERWAY, held as a long
                // and written into MOVE_STAGE.
                long value = WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal();

                DomainModelTestUtil.update(execution,
                                           Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, value),
                                           context);

                // Marks the instruction as a delivery, then sets gate truck visit 100, licence
                // JLRWLS3 and fetch state 'A', one update per field.
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()),
		                                                              context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)),
		                                                              context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                                    Character.valueOf('A')),  context);

                batchUpdate(_halfUnCommandedLTZSql, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        String data =
                            _db.queryForList("select CONTAINER1_ID,STATUS, TRK_CHASSIS_1_TEU, TRK_CHASSIS_1_CRANE," +
                                             " TRK_CHASSIS_2_TEU, TRK_CHASSIS_2_CRANE, TRK_CHASSIS_LENGTH_OA_CM, " +
                                             " VEHICLE_TYPE,BLOCK, BAY_TYPE,BAY, CELL, TIER from " +
                                             "transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                                             "BAY='01' AND TIER='A' AND CELL='A')").toString();

                        if (LOGGER.isInfoEnabled()) LOGGER.info("TPS:\n" + data);

                        // The chassis values match the receive test, but the delivery is expected
                        // to leave the transfer point with STATUS=0.
                        String expected =
                            "[{CONTAINER1_ID=TEST0000001, STATUS=0, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true," +
                            " TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830," +
                            " VEHICLE_TYPE=OTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]";

                        return expected.equals(data);
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                // The container is expected at L27A01.A, the destination of both the prepared move
                // and the drop row.
                assertEquals("L27A01.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Assumes the drop has already occurred, ending in a delivery
    @Test
    public void testHalfUncommandedOTRDlvr2() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

	            final IEcn4Context context = inBootstrap.getContext();
                // Differs from testHalfUncommandedOTRDlvr only in first setting the container's
                // position to L27A01.A, the slot the drop row targets. Every expectation is the
                // same.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "L27A01.A", context);

                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, map, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "L27A01.A", context);

                addChassisDetails("182403423345", null, null,
                                  "<chassisDetails>" + "\n" +
                                  "    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0'"
                                  +
                                  " lengthUnit='MTR' overallLength='18.3' id='CHPF1'>" + "\n" +
                                  "        <chassis crane='true' teu='2'/>" + "\n" +
                                  "        <chassis crane='true' teu='2'/>" + "\n" +
                                  "        <chassis crane='false' teu='3'/>" + "\n" +
                                  "        <chassis crane='false' teu=''/>" + "\n" +
                                  "    </chassisProfile>" + "\n" +
                                  "</chassisDetails>", context);

                IKeyHolder<WorkInstruction> wiKey = _workInstructionKeyHolder1;
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, wiKey.getKey(), context);
                assertNotNull(workInstruction);
                WorkExecution execution = workInstruction.getWorkExecution();
                assertNotNull(execution);

                // As in the other delivery test, the execution is put at the CARRY_UNDERWAY stage
                // before the drop row is written.
                long value = WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal();
                DomainModelTestUtil.update(execution,
                                           Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, value), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)),
		                           context);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                                   Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"),
		                                                   context);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                                           Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH,
                                                                    Character.valueOf('A')), context);

                batchUpdate(_halfUnCommandedLTZSql, 1, LOGGER);

                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        int nrRecords =
                            _db.queryForList("select * from dbintf" + ".asc_transport_orders where " +
                                                                    "container_id = 'TEST0000001' and to_status " +
                                                                    "='COMPLETE'").size();

                        return nrRecords == 1;
                    }
                }, 100, 10000);

                assertTrue(success);

                success = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        String data =
                            _db.queryForList("select CONTAINER1_ID,STATUS, TRK_CHASSIS_1_TEU, TRK_CHASSIS_1_CRANE," +
                                             " TRK_CHASSIS_2_TEU, TRK_CHASSIS_2_CRANE, TRK_CHASSIS_LENGTH_OA_CM, " +
                                             " VEHICLE_TYPE,BLOCK, BAY_TYPE,BAY, CELL, TIER from " +
                                             "transfer_point_status where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND " +
                                             "BAY='01' AND TIER='A' AND CELL='A')").toString();

                        if (LOGGER.isInfoEnabled()) LOGGER.info("TPS:\n" + data);

                        String expected =
                            "[{CONTAINER1_ID=TEST0000001, STATUS=0, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true," +
                            " TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830," +
                            " VEHICLE_TYPE=OTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]";

                        return expected.equals(data);
                    }
                }, 100, 10000);

                assertTrue(success);

                Container container = new AbstractReadAction<Container>(inBootstrap.getContext()) {

                    @Override
                    protected void run(ActionResult<Container> inResult) {

                        inResult.setResultValue(new ContainerHandler(inBootstrap.getContext()).
                            getContainerByNaturalKey(_containerNaturalKey1));
                    }
                }.execute().getResultValue();

                assert container != null;

                assertEquals("L27A01.A", container.getPosition().getLocSlot());
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    @Test
    public void testUncommandedMove() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

	            final IEcn4Context context = inBootstrap.getContext();
                // The position is set through the overload that also takes Updater.XPS_CHECK_TOOL
                // as the updater; the other tests use the overload without one.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1,
		                                            "M27C35.A",
		                                            Updater.XPS_CHECK_TOOL,
		                                            context);

                _db = AscDbTestHelper.getDbHandler();

                setTransferZoneAssociation("M27", "L27", context);

                // Clears the container's chassis, then reuses map as a fresh HashMap to clear the
                // work instruction's TRAN_GKEY.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey1, map, context);

                map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

                // The prepared move runs from M27C35.A to M27D33.A. The command row in
                // _manualMovesSqlNew instead moves from M27C35.A to M27D35.A, with an empty
                // container id and status ENTERED.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27C35.A", _workInstructionKeyHolder1, "M27D33.A", context);

                batchUpdate(_manualMovesSqlNew, 10, LOGGER);

                // While the command is still ENTERED, no transport order with to_gkey 0 may exist.
                waitForResult(
                    "select COUNT(*) from asc_transport_orders where to_gkey=0",
                    "[{C1=0}]",
                    10000);

                // The status updates address the row as cq_gkey 0, so they affect the inserted
                // command only if it was given that key.
                batchUpdate(
                    new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where " +
                                 "cq_gkey = 0"}, 5, LOGGER);

                // Moving the command to WORKING must still leave no transport order with to_gkey
                // 0.
                waitForResult(
                    "select COUNT(*) from asc_transport_orders where to_gkey=0",
                    "[{C1=0}]",
                    10000);

                batchUpdate(
                    new String[]{"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP " +
                                 "where cq_gkey = 0"}, 5, LOGGER);

                // Only after COMPLETE is the count expected to reach 1.
                waitForResult(
                    "select COUNT(*) from asc_transport_orders where to_gkey=0",
                    "[{C1=1}]",
                    10000);
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    @SuppressWarnings({"OverlyLongMethod"})
    @Test
    public void testCraneCommandedMove() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                // _craneCommandMoveSqlNew inserts two ENTERED commands with container id NONE. The
                // first runs from M27C35.A to M27D35.A with a NULL ISO; the second runs from
                // M27C33.A to M27D33.A with ISO 2000. They are then driven one at a time through
                // the queue statuses.
                batchUpdate(_craneCommandMoveSqlNew, 10, LOGGER);

                // As in testUncommandedMove, the count for command 0 is expected to stay at 0
                // through ENTERED and WORKING and to reach 1 only after COMPLETE.
                waitForResult(
                    "select COUNT(*) from asc_transport_orders where cq_gkey = 0",
                    "[{C1=0}]",
                    10000);

                batchUpdate(
                    new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP " +
                                 "where cq_gkey = 0"}, 5, LOGGER);

                waitForResult(
                    "select COUNT(*) from asc_transport_orders where cq_gkey = 0",
                    "[{C1=0}]",
                    10000);

                batchUpdate(
                    new String[]{"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP " +
                                 "where cq_gkey = 0"}, 5, LOGGER);

                waitForResult(
                    "select COUNT(*) from asc_transport_orders where cq_gkey = 0",
                    "[{C1=1}]",
                    10000);

                // Command 1 is started only after command 0 has produced its transport order, and
                // it must produce none while WORKING.
                batchUpdate(
                    new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP " +
                                 "where cq_gkey = 1"}, 5, LOGGER);

                waitForResult(
                    "select COUNT(*) from asc_transport_orders where cq_gkey = 1",
                    "[{C1=0}]",
                    10000);

                // Command 1 ends in ABORT_02 rather than COMPLETE, and a transport order for
                // cq_gkey 1 is still expected.
                batchUpdate(
                    new String[]{"update asc_command_queue set CQ_STATUS = 'ABORT_02', UPDATED = CURRENT_TIMESTAMP " +
                                 "where cq_gkey = 1"}, 5, LOGGER);

                waitForResult(
                    "select COUNT(*) from asc_transport_orders where cq_gkey = 1",
                    "[{C1=1}]",
                    10000);

                // The table total of 2 means one transport order per command, the completed one
                // and the aborted one, and no others.
                waitForResult(
                        "select COUNT(*) from asc_transport_orders",
                        "[{C1=2}]",
                        10000);
            }
        };

        setDbProperties();

        template.initAndExecute();

        clearDbProperties();
    }

    // Checks how OGNL evaluates map index expressions. A present key yields its value; a key
    // mapped to null and an absent key both yield null; and comparing with == null is true for the
    // null-valued key.
    @Test
    public void testOgnlExpressions() throws OgnlException {

        Map<String, String> testMap = Maps.newHashMap();
        testMap.put("TO_GKEY", "test");
        testMap.put("TO_GKEY2", null);

        // The (Object) cast selects the getValue overload that takes a root object and a result
        // type. Without it, a Map argument would also fit the overload that takes a context map
        // and a root.
        String result  = String.class.cast(Ognl.getValue("['TO_GKEY']", (Object) testMap, String.class));
        String result2 = String.class.cast(Ognl.getValue("['TO_GKEY2']", (Object) testMap, String.class));
        String result3 = String.class.cast(Ognl.getValue("['TO_GKEY3']", (Object) testMap, String.class));

        // special support for "is null"
        boolean result4 = Boolean.class.cast(Ognl.getValue("['TO_GKEY2'] == null", (Object) testMap, Boolean.class));

        assertEquals("test", result);
        assertNull(result2);
        assertNull(result3);
        assertTrue(result4);
    }

    ///////////////////
    // helper methods
    ///////////////////

    private void setTransferZoneAssociation(@NotNull String inStackBlock,
                                            @NotNull String inTZBlock,
		                            @NotNull IEcn4Context inContext) {

        // Registers a pairing of a stack block with a transfer-zone block in the yard model's
        // association manager. The landside truck and chassis tests call it with M27 and L27
        // before writing rows.
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

        XpsTransferZoneAssociation xpsTransferZoneAssociation =
                new XpsTransferZoneAssociation(inStackBlock, inTZBlock);

        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey,
                                IEcn4Context inContext) {

        // Looks up an existing unit by natural key and turns it into a chassis by setting
        // EQUIPMENT_TYPE to 40CZ and Q_EQUIPMENT_TYPE to 'C'. It then asserts isChassis;
        // assertNotNull stops the test first if the unit has not been created.
        Container container =
    	    DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);

        // Setting container attributes
        assertNotNull(container);
        DomainModelTestUtil.update(container,
                                   Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
		                   inContext);
        DomainModelTestUtil.update(container,
                                    Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE,
                                                             Character.valueOf('C')),
		                                                             inContext);
        assertTrue(container.isChassis());
    }

    ///////////////////
    // attributes
    ///////////////////

    private final String[] _manualMovesSql =
        {
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
        "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
               " UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000002', '2000','M27', 'RMG', '35', 'C', 'A', 'M27', 'RMG', '35', 'D', 'A', " +
                    "CURRENT_TIMESTAMP , CURRENT_TIMESTAMP)"
        };

    // Holds a lift of container -1 from M27C35.A onto the spreader and a drop from the spreader
    // into M27D35.A, one minute apart. Both rows are COMPLETE with TO_GKEY NULL and space-padded
    // bay types. Used by testIntervalManualMoveCopy2.
    private final String[] _manualMovesSql2 =
        {
    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', '-1','', 'M27', 'RMG          ', '35', 'C', 'A', " +
    "'M27', 'SPREADER     ', '0', '0', '0', '2008-08-08 20:08:12.235' , '2008-08-08 20:08:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', '-1', '','M27', 'SPREADER     ', '0', '0', '0', " +
    "'M27', 'RMG          ', '35', 'D', 'A', '2008-08-08 20:09:12.235' , '2008-08-08 20:09:12.235')"
        };

    // Holds four COMPLETE rows in time order: TEST0000001 from M27F35.A to the spreader and on to
    // M27E35.A, then TEST0000002 from M27C35.A to the spreader and on to M27D35.A. Loaded as
    // reference data in testStartupSequence2 and written after startup in
    // testIntervalManualMoveCopy3.
    private final String[] _manualMovesSql3 =
        {
    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000001','', 'M27', 'RMG', '35', 'F', 'A', " +
   "'M27', 'SPREADER     ', '0', '0', '0', '2008-08-08 20:08:12.235' , '2008-08-08 20:08:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000001', '','M27', 'SPREADER     ', '0', " +
             "'0', '0', 'M27', 'RMG', '35', 'E', 'A', '2008-08-08 20:09:12.235' , '2008-08-08 20:09:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000002','', 'M27', 'RMG          ', '35', " +
             "'C', 'A', 'M27', 'SPREADER     ', '0', '0', '0', '2008-08-08 20:10:12.235' ," +
             "'2008-08-08 20:10:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000002', '','M27', 'SPREADER     ', '0', " +
             "'0', '0', 'M27', 'RMG          ', '35', 'D', 'A', '2008-08-08 20:11:12.235' , '2008-08-08 20:11:12" +
             ".235')",
        };



    // Holds the same four moves and timings as _manualMovesSql3, with CONTAINER_ID left empty in
    // every row. Used by testIntervalManualMoveCopy4.
    private final String[] _manualMovesSql4 =
        {
    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', '','', 'M27', 'RMG', '35', 'F', 'A', " +
    "'M27', 'SPREADER     ', '0', '0', '0', '2008-08-08 20:08:12.235' , '2008-08-08 20:08:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', '', '','M27', 'SPREADER     ', '0', '0', '0', " +
    "'M27', 'RMG', '35', 'E', 'A', '2008-08-08 20:09:12.235' , '2008-08-08 20:09:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', '','', 'M27', 'RMG          ', '35', 'C', 'A', " +
    "'M27', 'SPREADER     ', '0', '0', '0', '2008-08-08 20:10:12.235' ,'2008-08-08 20:10:12.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', '', '','M27', 'SPREADER     ', '0', '0', '0', " +
    "'M27', 'RMG          ', '35', 'D', 'A', '2008-08-08 20:11:12.235' , '2008-08-08 20:11:12.235')",
        };

    // Holds a single COMPLETE drop of TEST0000001 from the spreader in W27 into the waterside slot
    // at bay 01, cell A, tier A, with no matching lift row.
    private final String[] _halfUnCommandedWTZSql = new String[]{
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000001', '','W27', 'SPREADER     ', '0', '0', '0', 'W27', 'WATERSIDE', '01', 'A', 'A', '2008-08-08 20:09:12.235' , '2008-08-08 20:09:12.235')",
    };

    // Holds a single COMPLETE drop of TEST0000001 from the spreader in L27 into the landside slot
    // at bay 01, cell A, tier A. It is shared by the plain landside, chassis, receive and delivery
    // tests.
    private final String[] _halfUnCommandedLTZSql = new String[]{
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000001', '','L27', 'SPREADER     ', '0', '0', '0', 'L27', 'LANDSIDE', '01', 'A', 'A', '2008-08-08 20:09:12.235' , '2008-08-08 20:09:12.235')",
    };

    // Holds a WORKING transport order for TEST0000001 from M27F35.A to M27E35.A with CQ_GKEY 0,
    // then a COMPLETE command row for the same move with TO_GKEY 0. The command row's UPDATED is
    // CURRENT_TIMESTAMP, so it is newer than the transport order's fixed timestamps.
    private final String[] _inCompleteSql =
        {
    "INSERT INTO ASC_TRANSPORT_ORDERS(CQ_GKEY, TO_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (0, 'WORKING' , 'ASC051', 'TEST0000001', '2000','M27', 'RMG', '35', 'F', 'A', " +
    "'M27', 'RMG', '35', 'E', 'A', '2008-08-08 20:08:05.200','2008-08-08 20:08:05.100')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID,CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
    " UPDATED, CREATED) VALUES (0, 'COMPLETE', 'ASC051', 'TEST0000001','2000', 'M27', 'RMG', '35', 'F', 'A', " +
                                     "'M27', 'RMG', '35', 'E', 'A', CURRENT_TIMESTAMP, '2008-08-08 20:00:05.100')"
        };

    // Holds three command rows loaded before startup in testStartupSequence. The first is a
    // COMPLETE move of TEST0000002 between two tier-B slots. The other two are ABORT_01 and
    // ABORT_02 rows for TEST0000003 and TEST0000004, whose origin and destination are both
    // M27F35.A.
    private final String[] _refDataSql =
        {
    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, " +
             "UPDATED, CREATED) VALUES (NULL, 'COMPLETE', 'ASC051', 'TEST0000002','2000', 'M27', 'RMG', '35', 'F'," +
             " 'B', 'M27', 'RMG', '35', 'E', 'B', '2008-08-08 20:08:08.235', '2008-08-08 20:08:07.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID,CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
    " UPDATED, CREATED) VALUES (NULL, 'ABORT_01', 'ASC051', 'TEST0000003','2000', 'M27', 'RMG', '35', 'F', 'A', " +
             "'M27', 'RMG', '35', 'F', 'A', '2008-08-08 20:08:10.235', '2008-08-08 20:08:09.235')",

    "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
    " UPDATED, CREATED) VALUES (NULL, 'ABORT_02', 'ASC051', 'TEST0000004','2000', 'M27', 'RMG', '35', 'F', 'A', " +
             "'M27', 'RMG', '35', 'F', 'A', '2008-08-08 20:08:12.235', '2008-08-08 20:08:11.235')"
        };

    // Holds one ENTERED command with an empty container id, from M27C35.A to M27D35.A.
    // testUncommandedMove advances its status with later updates.
    private final String[] _manualMovesSqlNew =
        {
            "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
                    "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
                    " UPDATED, CREATED) VALUES (NULL, 'ENTERED', 'ASC051', '', '2000','M27', 'RMG', '35', 'C', 'A', 'M27', 'RMG', '35', 'D', 'A', " +
                    "CURRENT_TIMESTAMP , CURRENT_TIMESTAMP)"
        };

    // Holds two ENTERED commands with container id NONE, one in bay 35 with a NULL ISO and one in
    // bay 33 with ISO 2000. Their queue gkeys are expected to be 0 and 1 in insertion order.
    private final String[] _craneCommandMoveSqlNew =
    {
        "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
            "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
            " UPDATED, CREATED) VALUES (NULL, 'ENTERED', 'ASC051', 'NONE', NULL,'M27', 'RMG', '35', 'C', 'A', 'M27', 'RMG', '35', 'D', 'A', " +
            "CURRENT_TIMESTAMP , CURRENT_TIMESTAMP)",
        "INSERT INTO ASC_COMMAND_QUEUE(TO_GKEY, CQ_STATUS, CHE_ID, CONTAINER_ID, CONTAINER_ISO, ORIG_BLOCK, " +
            "ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER," +
            " UPDATED, CREATED) VALUES (NULL, 'ENTERED', 'ASC051', 'NONE', '2000','M27', 'RMG', '33', 'C', 'A', 'M27', 'RMG', '33', 'D', 'A', " +
            "CURRENT_TIMESTAMP , CURRENT_TIMESTAMP)"
    };

    // Natural keys for the two test containers and the chassis unit. They are shared by every test
    // and must match the container ids written into the SQL rows.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("CHZ00000001");

    // Holds the same key value that testIntervalManualMoveCopy passes to createWorkAssignment.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
        WorkInstructionKeyHolder.get(-1599022048L);

    // Chassis details with height and length given in millimetres. They yield the centimetre
    // values expected by testHalfUncommandedChassisLTZ.
    private static final String CHZ00000001_DETAILS =
        "   <chassisDetails>" + "\n" +
        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHZ00000001'/>" + "\n" +
        "    </chassisDetails>";

    // Logger used for batchUpdate calls and for the transfer-point dumps written when info logging
    // is enabled.
    private static final Logger LOGGER = Logger.getLogger(AscSynchronizerSaTestSuite.class);

}
