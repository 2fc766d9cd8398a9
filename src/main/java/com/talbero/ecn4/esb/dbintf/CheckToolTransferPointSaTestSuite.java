/*
 * End-to-end TestNG checks that moving containers, chassis and trucks in and out of transfer zones
 * updates rows of the transfer_point_status table. Each test builds an anonymous CacheTemplate
 * whose execute method gets the context, pairs stack blocks with transfer zone blocks, creates or
 * prepares units, then moves a unit by position string, pauses, and compares the printed query
 * result with an exact expected string. The key and holder fields and the static helpers at the
 * bottom are shared by all tests. Within one test each step starts from where the previous step
 * left the unit, so call order matters.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Puts every test of the class into the dbintf_functional_flows group. Across the asserts, a
 * position such as W27A01.A reads back as BLOCK W27, CELL A, BAY 01 and TIER A. W blocks show
 * BAY_TYPE WATERSIDE and L blocks show LANDSIDE, so L27B01.A reads back as BLOCK L27, CELL B, BAY
 * 01. Positions in M blocks, such as M27A01.A, are the stack side of a pairing. Yard slots such as
 * K2-1.1 or 303A01.A sit outside any checked row.
 */
@Test(groups = "dbintf_functional_flows")
public class CheckToolTransferPointSaTestSuite extends BaseAscTestCase {

    /**
     * TC: Unit test to validate the e2e entering or leaving a transfer point Waterside.
     *
     * <p/>
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCheckToolContainerWorkflow() throws IOException {
        // The anonymous subclass holds the whole scenario in its overridden execute method.
        // initAndExecute at the end of this test method is the only call made on the template, and
        // every assert runs inside that call.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Pairs stack block M27 with W27 and with L27, creates TEST0000005 at yard slot
            // K2-1.1, then runs five scenarios in a fixed order on that one container. Each
            // scenario starts wherever the previous one left the container. For example,
            // checkToolLTZAndWTZ ends in L27A01.A, so checkToolWTZAndAscStack enters W27 straight
            // from the landside zone rather than from the yard. Reordering the calls changes each
            // scenario's starting point.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // One context serves every helper below. The helpers receive it as a parameter and
                // do not store it.
                final IEcn4Context context = inBootstrap.getContext();

                // Every query in the scenario methods reads through this handle, so it must be
                // assigned before the first scenario runs.
                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "W27", context);
                // Both transfer zone blocks are paired with the same stack block M27. The asserts
                // later expect rows in both W27 and L27 to react to moves of this one container.
                setTransferZoneAssociation("M27", "L27", context);

                //Create TEST0000005
                WorkFlowTestUtil.createNewContainer(context, 9999L, _containerNaturalKey5, "K2-1.1");

                // The first scenario starts at K2-1.1, the position given when TEST0000005 was
                // created.
                checkToolWTZAndYard(context);
                checkToolLTZAndYard(context);
                checkToolLTZAndWTZ(context);
                checkToolWTZAndAscStack(context);
                checkToolLTZAndAscStack(context);
            }

            // Moves TEST0000005 from the yard into W27 bay 01, on to W27 bay 03 in the same zone,
            // then back to yard slot K2-1.1; each update is tagged XPS_CHECK_TOOL. On entry the
            // bay 01 row reads STATUS 1, and it reads 0 once the container moves on. CONTAINER1_ID
            // keeps TEST0000005 in both cases, so leaving a point resets its status but not the
            // recorded container. Bay 03 reads 1 after the second move.
            private void checkToolWTZAndYard(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                // The table is read right after this line, so this one-second pause is the only
                // gap between the position change and the query that checks it.
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Compares the whole printed list, so a single matching row prints as one map in
                // brackets. No row would print [] and two rows would print two maps, and either
                // case fails the assert. Keys appear in SELECT column order, so changing the
                // column list also means changing this string.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                // The isInfoEnabled guard skips building the concatenated message when log4j info
                // output is off. The log only repeats what the assert already checked.
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Leave TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A03.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Moving on to bay 03 only clears STATUS on the bay 01 row; CONTAINER1_ID still
                // reads TEST0000005.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                // A second query on bay 03 of the same zone follows. One move inside a zone
                // therefore touches two rows: the old point is released and the new one is taken.
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                // Bay 03 now holds TEST0000005 with STATUS 1, the same shape the bay 01 row had on
                // entry.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter yard TP */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "K2-1.1", Updater.XPS_CHECK_TOOL, inContext);
                // Pauses after the move from bay 03 back to yard slot K2-1.1, the slot the
                // container was created at.
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // After the return to the yard, bay 01 still reads STATUS 0, the value it already
                // had after the previous move.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }

            // Runs the same yard-to-zone-to-yard walk on the landside. The container enters
            // L27A01.A, moves to L27B01.A (cell A to cell B within bay 01), and then goes to yard
            // slot 331A04.A. The container starts at K2-1.1, where the waterside scenario left it.
            // The rows for cells A and B of bay 01 are read in turn.
            private void checkToolLTZAndYard(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Entering landside cell A gives the same STATUS 1 row shape as the waterside
                // entry, with BAY_TYPE LANDSIDE.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                // A cell change inside the same bay and zone. The two queries that follow read
                // cell A, then cell B, of L27 bay 01.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Cell A drops to STATUS 0 but keeps TEST0000005 as CONTAINER1_ID.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // Cell B is the new entry, with STATUS 1.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
                /* Enter yard TP */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "331A04.A", Updater.XPS_CHECK_TOOL, inContext);
                // Pauses after the move to yard slot 331A04.A, which takes the container out of
                // L27.
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // Leaving for the yard sets cell B to STATUS 0. The container ends this scenario
                // at 331A04.A.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }

            // Moves the container directly between the two transfer zones paired with M27: into
            // L27A01.A, across to W27A03.A, and back into L27A01.A. These queries also select
            // CONTAINER1_TRK_POS, which stays null for a container with no chassis. Each zone's
            // row goes to 1 on entry and 0 on exit. After the last move, landside bay 01 reads 1
            // again and waterside bay 03 reads 0.
            private void checkToolLTZAndWTZ(final IEcn4Context inContext) throws InterruptedException {

                /* Enter LTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // The first entry into the landside zone starts from yard slot 331A04.A, where
                // checkToolLTZAndYard left the container.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter WTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A03.A", Updater.XPS_CHECK_TOOL, inContext);
                // Pauses after the jump from the landside zone into waterside bay 03.
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Crossing to the waterside zone counts as leaving the landside one, so this row
                // drops to 0.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                // The waterside bay 03 row takes the container with STATUS 1, the same as an entry
                // from the yard.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter LTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                // Pauses after re-entering L27A01.A from the waterside.
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Re-entering turns the same landside row from 0 back to 1. The query still prints
                // a single map, so the existing row is reused rather than a second row being
                // added.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);

                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                // The waterside row released by this move returns to 0 and keeps the container ID.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }

            // Enters W27A01.A from L27A01.A, where the previous scenario left the container, then
            // moves into stack position M27A01.A and back into W27A01.A. Only the waterside bay 01
            // row is checked; it toggles 1, 0, 1. The container stays in the waterside zone when
            // this method returns.
            private void checkToolWTZAndAscStack(final IEcn4Context inContext) throws InterruptedException {

                /* Enter WTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Entering waterside bay 01 straight from the landside zone still gives STATUS 1.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter ASC stack */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "M27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                // Pauses after the move into stack block M27, the block this zone is paired with.
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Moving into the paired stack counts as leaving the zone, so the row is zeroed.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter WTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Entering again from the stack sets STATUS back to 1.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }

            // Landside counterpart of the previous scenario. The container enters L27A01.A from
            // W27A01.A, goes into stack position M27A01.A, then returns to L27A01.A. The landside
            // bay 01 row toggles 1, 0, 1, and the container ends the test in the landside zone.
            private void checkToolLTZAndAscStack(final IEcn4Context inContext) throws InterruptedException {

                /* Enter LTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter ASC stack */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "M27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Entering the stack clears the landside row in the same way it cleared the
                // waterside one.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                /* Enter LTZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // The last check of the test: the landside row is back to 1 after re-entry from
                // the stack.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }
        };

        // Starts the template. All scenario work, including every assert, happens inside this
        // call.
        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the e2e entering or leaving a transfer point inside of same Transfer zone in Waterside.
     *
     * <p/>
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCheckToolContainerIntraTransferZoneWorkflow() throws IOException {
        // A separate template run for moves that stay inside one transfer zone, either a cell
        // change or a bay change.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Creates TEST0000004 and TEST0000005 at TIP, then runs the landside check with
            // TEST0000004 and the waterside check with TEST0000005. Because each scenario has its
            // own container, neither depends on where the other leaves its unit. Both use the M27
            // pairings set just below.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "W27", context);
                setTransferZoneAssociation("M27", "L27", context);

                //Create TEST0000004, TEST0000005
                WorkFlowTestUtil.createNewContainer(context, 9998L, _containerNaturalKey4, "TIP");
                WorkFlowTestUtil.createNewContainer(context, 9999L, _containerNaturalKey5, "TIP");
                // A one-second pause between creating the two containers and the first position
                // change.
                TimeUnit.SECONDS.sleep(1);

                checkToolIntraLTZ(context);
                checkToolIntraWTZ(context);
            }

            // After each move, reads both the source cell row and the target cell row. Before the
            // cell change, cell B of L27 bay 01 is empty: CONTAINER1_ID null, STATUS 0. After
            // TEST0000004 moves from cell A to cell B, cell A keeps the ID at STATUS 0 and cell B
            // carries it at STATUS 1.
            private void checkToolIntraLTZ(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action1From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", action1From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-From:\n" + action1From);
                }
                // Reading cell B before the move ensures that its later STATUS 1 can only come
                // from the L27B01.A update, not from the entry into cell A.
                String action1To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", action1To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-To:\n" + action1To);
                }

                // Cell change only: block L27 and bay 01 stay the same, and CELL goes from A to B.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "L27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action2From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // The source cell is released, with STATUS 0, and its CONTAINER1_ID stays
                // TEST0000004.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", action2From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-From:\n" + action2From);
                }

                String action2To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // The target cell now carries TEST0000004 with STATUS 1.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", action2To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-To:\n" + action2To);
                }
            }

            // Waterside counterpart using TEST0000005. Here the move changes the bay, from W27 bay
            // 01 to bay 03 in cell A, rather than the cell.
            private void checkToolIntraWTZ(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action1From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", action1From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-From:\n" + action1From);
                }

                String action1To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                // Bay 03 starts empty, which shows that entering bay 01 did not also fill the
                // neighbouring bay.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", action1To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-To:\n" + action1To);
                }

                // Bay change only: block W27 and cell A stay the same, and BAY goes from 01 to 03.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A03.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action2From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", action2From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-From:\n" + action2From);
                }

                String action2To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                // The new bay holds TEST0000005 with STATUS 1, while bay 01 has just been
                // confirmed at 0.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", action2To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-To:\n" + action2To);
                }
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the e2e entering or leaving the transfer point of same kind in Waterside and landside.
     *
     * <p/>
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCheckToolContainerInterTransferZoneSameKindWorkflow() throws IOException {
        // A separate template run for moves between two different transfer zones of the same kind:
        // landside to landside and waterside to waterside.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Pairs M27 and M25 each with their own waterside and landside blocks, so W27, W25,
            // L27 and L25 all act as transfer zones here. It then creates the two containers at
            // TIP and runs the landside scenario first and the waterside scenario second.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "W27", context);
                setTransferZoneAssociation("M27", "L27", context);
                // The M25 pairs register W25 and L25 as transfer zones. The second move of each
                // scenario lands in one of these blocks.
                setTransferZoneAssociation("M25", "W25", context);
                setTransferZoneAssociation("M25", "L25", context);

                //Create TEST0000004, TEST0000005
                WorkFlowTestUtil.createNewContainer(context, 9998L, _containerNaturalKey4, "TIP");
                WorkFlowTestUtil.createNewContainer(context, 9999L, _containerNaturalKey5, "TIP");
                TimeUnit.SECONDS.sleep(1);

                checkToolInterLTZSameKind(context);
                checkToolInterWTZSameKind(context);
            }

            // Moves TEST0000004 from L27A01.A into another landside zone at L25B01.A. The target
            // row, L25 bay 01 cell B, is read empty first. After the move, the L27 row reads
            // STATUS 0 with the ID kept and the L25 row reads STATUS 1. One move between zones of
            // the same kind therefore updates rows in two blocks.
            private void checkToolInterLTZSameKind(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ1 */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action1From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", action1From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-From:\n" + action1From);
                }
                String action1To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // Checked before the move so that the later L25 entry is attributable to the
                // L25B01.A update alone.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L25, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", action1To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-To:\n" + action1To);
                }

                /* Enter TZ 2 */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "L25B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action2From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Leaving L27 for L25 releases the L27 row in the same way a move to the yard
                // does.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", action2From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-From:\n" + action2From);
                }

                String action2To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // The second zone records the arrival with STATUS 1 under its own block, L25.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=L25, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", action2To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-To:\n" + action2To);
                }
            }

            // Waterside version using TEST0000005: moves from W27 bay 01 cell A to W25 bay 03 cell
            // A and is checked the same way. The target row is read empty first, then both rows
            // are read after the move.
            private void checkToolInterWTZSameKind(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ1 */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action1From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", action1From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-From:\n" + action1From);
                }

                String action1To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W25' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W25, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", action1To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-1-To:\n" + action1To);
                }

                /* Enter TZ 2 */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "W25A03.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(1);

                // Check and verify the tps data from Database
                String action2From = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // The W27 row drops to 0 once the container is in W25, and keeps the container ID.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", action2From);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-From:\n" + action2From);
                }

                String action2To = _db.queryForList("select CONTAINER1_ID,STATUS,CONTAINER1_TRK_POS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W25' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='A')").toString();
                // The W25 bay 03 row now holds TEST0000005 with STATUS 1.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=1, CONTAINER1_TRK_POS=null, VEHICLE_TYPE=null, BLOCK=W25, BAY_TYPE=WATERSIDE, BAY=03, CELL=A, TIER=A}]", action2To);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS-2-To:\n" + action2To);
                }
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the e2e entering or leaving the transfer point Waterside or landside for bare chassis
     *
     * <p/>
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCheckToolBareChassisWorkflow() throws IOException {
        // A template run for a chassis with no container on it. Only M27 with L27 is paired in
        // this run.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Creates the unit CHZ00000001 through the container helper at yard slot 303A01.A.
            // prepareChassis then turns the unit into a chassis, and the CHZ00000001_DETAILS
            // dimensions are attached before the landside scenario runs.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "L27", context);

                //Create Container
                WorkFlowTestUtil.createNewContainer(context, 9998L, _chassisNaturalKey1, "303A01.A");

                //Prepare Chassis
                prepareChassis(_chassisNaturalKey1, context);
                // The second argument is the chassis key's value, which matches the id attribute
                // inside CHZ00000001_DETAILS; the first and third arguments are null. The sizes in
                // the details are in millimetres. Length 12192 mm (1219.2 cm) and height 2591 mm
                // (259.1 cm) later read back as CHASSIS1_LENGTH_CM 1219 and CHASSIS1_HEIGHT_CM
                // 259.
                addChassisDetails(null, _chassisNaturalKey1.value(), null, CHZ00000001_DETAILS, context);

                // Unlike the container tests, this run has only the one landside scenario.
                checkToolLTZAndYard(context);
            }

            // Walks the bare chassis through L27A01.A and L27B01.A, then back to 303A01.A, pausing
            // five seconds after each move. A chassis with no container gives STATUS 2,
            // CONTAINER1_ID null, CHASSIS1_ID set and VEHICLE_TYPE UTR. Leaving still resets
            // STATUS to 0, and the chassis fields and UTR remain on the released row.
            private void checkToolLTZAndYard(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // The expected row shows that the chassis, not a container, fills the point:
                // CONTAINER1_ID is null and the CHASSIS1 columns carry the converted sizes.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=2, CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR, " +
                        "BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
                // Same cell change as the container scenario, from cell A to cell B of bay 01.
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1, "L27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Cell A is released with STATUS 0, but CHASSIS1_ID, the sizes and VEHICLE_TYPE
                // stay on the row.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=0, CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR, " +
                        "BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // The new cell B row reports the same chassis, sizes and UTR as cell A did on
                // entry, with STATUS 2.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=2, CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, " +
                        "VEHICLE_TYPE=UTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                // Returning to 303A01.A, the slot the chassis was created at, takes it out of the
                // zone.
                DomainModelTestUtil.updateContainerPosition(_chassisNaturalKey1, "303A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // Cell B ends at STATUS 0 with the chassis data still present.
                TestCase.assertEquals("[{CONTAINER1_ID=null, STATUS=0, CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, " +
                        "VEHICLE_TYPE=UTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the e2e entering or leaving the transfer point Waterside or landside for laden chassis
     *
     * <p/>
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCheckToolLadenChassisWorkflow() throws IOException {
        // A template run for a container carried on a chassis. Only M27 with L27 is paired in this
        // run.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Creates TEST0000005 at 303A01.A and registers the chassis dimensions under
            // CHZ00000001. It then links the two by writing the chassis key into the container's
            // CHASSIS field. Here the chassis is not passed through prepareChassis; only its
            // details and the link are set.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "L27", context);

                //Create Container
                WorkFlowTestUtil.createNewContainer(context, 9999L, _containerNaturalKey5, "303A01.A");

                //Prepare Chassis
                addChassisDetails(null, _chassisNaturalKey1.value(), null, CHZ00000001_DETAILS, context);

                // Holds just the CHASSIS entry, so that the link is the only field written to
                // TEST0000005 by this update.
                Map<MetafieldId, Object> values = new HashMap<>();

                values.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());
                DomainModelTestUtil.update(_containerNaturalKey5, values, context);

                // The scenario moves TEST0000005; the linked chassis appears in the rows through
                // the CHASSIS field set above.
                checkToolLTZAndYard(context);
            }

            // With a chassis linked, entry gives STATUS 3 and CONTAINER1_TRK_POS 3, alongside the
            // chassis sizes and VEHICLE_TYPE UTR. Leaving gives STATUS 0. The move between cells
            // keeps CONTAINER1_TRK_POS and the chassis fields on both the source row and the
            // target row.
            private void checkToolLTZAndYard(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CONTAINER1_TRK_POS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Both the container ID and the chassis ID are present on one row, which
                // distinguishes this case from the bare chassis row with STATUS 2.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=3, CONTAINER1_TRK_POS=3, " +
                        "CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR, " +
                        "BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CONTAINER1_TRK_POS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                // Cell A is released with STATUS 0; the container, chassis and track-position
                // values stay on the row.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, CONTAINER1_TRK_POS=3, " +
                        "CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR, " +
                        "BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=A, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CONTAINER1_TRK_POS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // Cell B takes the same laden unit with STATUS 3 and CONTAINER1_TRK_POS 3.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=3, CONTAINER1_TRK_POS=3, " +
                        "CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, " +
                        "VEHICLE_TYPE=UTR, BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                // Moving back to 303A01.A takes the laden chassis out of the zone.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "303A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("select CONTAINER1_ID,STATUS, CHASSIS1_ID, CHASSIS1_LENGTH_CM," +
                        "CHASSIS1_HEIGHT_CM, VEHICLE_TYPE," +
                        "BLOCK, BAY_TYPE,BAY, CELL, TIER from transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // This last query leaves CONTAINER1_TRK_POS out of its SELECT, so the expected
                // string has no such key. Adding the column back to the query needs this string
                // updated to match.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, " +
                        "CHASSIS1_ID=CHZ00000001, " +
                        "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, VEHICLE_TYPE=UTR, " +
                        "BLOCK=L27, BAY_TYPE=LANDSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the e2e entering or leaving the transfer point Waterside or landside for OTR.
     *
     * <p/>
     *
     * @throws java.io.IOException
     */
    @Test
    public void testCheckToolOTRWorkflow() throws IOException {
        // A template run for a road truck delivering a container. Only M27 with L27 is paired in
        // this run.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Builds a truck receive. It creates TEST0000005 at TIP with work instruction 9996 and
            // clears the container's chassis. It marks the instruction as a RECV move with a gate
            // truck visit, transaction key, truck position and licence. It then loads truck
            // chassis details under that transaction key, plans the move from TIP to M27A01.A, and
            // sets EC_STATE_FETCH to 'A' before the scenario runs.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "L27", context);

                //Create TEST0000005, Work Instruction and truck visit
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9996L, 1L, 1L, _containerNaturalKey5, "TIP");
                // 9996L is the same key passed to createContainerAndWorkInstruction just above, so
                // this holder reaches the instruction that was just created.
                IKeyHolder<WorkInstruction> recvWIKeyHolder = WorkInstructionKeyHolder.get(9996L);
                Map<MetafieldId, Object> values = new HashMap<>();

                // HashMap accepts a null value, so this entry writes null into CHASSIS and leaves
                // the container with no chassis link.
                values.put(ContainerArgoBizMetafield.CHASSIS, null);
                DomainModelTestUtil.update(_containerNaturalKey5, values, context);

                // A fresh map keeps the CHASSIS entry from being sent along with the work
                // instruction fields that follow.
                values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.toString());
                values.put(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L);
                // 182403423345L must match both the tranGkey attribute in the chassis details and
                // the first argument of addChassisDetails, which are the same digits as a string.
                values.put(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L);
                values.put(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1");
                values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3");
                DomainModelTestUtil.update(recvWIKeyHolder, values, context);

                // Truck chassis profile in metres. overallLength 18.3 reads back as
                // TRK_CHASSIS_LENGTH_OA_CM 1830, which is 18.3 times 100. The first two chassis
                // entries, each with crane true and teu 2, appear as TRK_CHASSIS_1 and
                // TRK_CHASSIS_2 in the row. The third and fourth entries, one of them with an
                // empty teu, fall in no queried column.
                String chassisDetails = "<chassisDetails>\n    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0'" +
                        " lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n        <chassis crane='true' teu='2'/>\n        " +
                        "<chassis crane='true' teu='2'/>\n        <chassis crane='false' teu='3'/>\n        " +
                        "<chassis crane='false' teu=''/>\n    </chassisProfile>\n</chassisDetails>";
                // Here the first argument is the transaction key and the second is null, the
                // reverse of the chassis tests, which pass the chassis key second.
                addChassisDetails("182403423345", null, null, chassisDetails, context);
                // Plans the move from TIP to M27A01.A using the RECV instruction prepared above.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey5, "TIP", recvWIKeyHolder, "M27A01.A", context);

                // Collections.singletonMap builds an immutable one-entry map; the char 'A' is
                // boxed to a Character value.
                DomainModelTestUtil.update(recvWIKeyHolder, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);

                checkToolLTZAndYard(context);
            }

            // Truck rows read VEHICLE_TYPE OTR and STATUS 4 on entry. The cell change from
            // L27A01.A to L27B01.A zeroes cell A and sets cell B to 4 with the same truck chassis
            // values. The move back to TIP then zeroes cell B. Only the CONTAINER1_ID, STATUS,
            // VEHICLE_TYPE and truck chassis columns are selected.
            private void checkToolLTZAndYard(final IEcn4Context inContext) throws InterruptedException {

                /* Enter TZ */
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, TRK_CHASSIS_1_TEU," +
                        "TRK_CHASSIS_1_CRANE, TRK_CHASSIS_2_TEU," +
                        "TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                // The truck columns come from the first two chassis entries and the overall length
                // of the profile, and the vehicle type is OTR rather than UTR.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=4, VEHICLE_TYPE=OTR, TRK_CHASSIS_1_TEU=2, " +
                        "TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, " +
                        "TRK_CHASSIS_LENGTH_OA_CM=1830}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "L27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, TRK_CHASSIS_1_TEU," +
                        "TRK_CHASSIS_1_CRANE, TRK_CHASSIS_2_TEU," +
                        "TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

                // The released cell A keeps the truck values and drops to STATUS 0.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=OTR, TRK_CHASSIS_1_TEU=2, " +
                        "TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, " +
                        "TRK_CHASSIS_LENGTH_OA_CM=1830}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, TRK_CHASSIS_1_TEU," +
                        "TRK_CHASSIS_1_CRANE, TRK_CHASSIS_2_TEU," +
                        "TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();

                // Cell B takes the truck with STATUS 4 and the same chassis values.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=4, VEHICLE_TYPE=OTR, TRK_CHASSIS_1_TEU=2, " +
                        "TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, " +
                        "TRK_CHASSIS_LENGTH_OA_CM=1830}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                // Returning the container to TIP, where it was created, takes the truck out of the
                // zone.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey5, "TIP", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                actualResult = _db.queryForList("SELECT CONTAINER1_ID, STATUS, VEHICLE_TYPE, TRK_CHASSIS_1_TEU," +
                        "TRK_CHASSIS_1_CRANE, TRK_CHASSIS_2_TEU," +
                        "TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status " +
                        "where (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();

                // The final row keeps all truck data at STATUS 0.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000005, STATUS=0, VEHICLE_TYPE=OTR, TRK_CHASSIS_1_TEU=2, " +
                        "TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, " +
                        "TRK_CHASSIS_LENGTH_OA_CM=1830}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the transfer point association to quay cranes or rows for Discharge moves
     */
    @Test
    public void testDischargeMovesWatersideTransferPointStatus() {
        // A template run for crane discharge moves, with single and twin lifts through waterside
        // zone W27.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            // prepareData and prepareDischargeMoves first set up the CHE, the work shift and four
            // discharge instructions. The single-lift pair of checks then runs with TEST0000001,
            // followed by the twin-lift pair with TEST0000003 and TEST0000004. Each enter step
            // must precede its leave step, because each leave assert expects the row that the
            // enter step created.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // prepareData also assigns _db, so it must run before any of the handle methods
                // query the table.
                prepareData(context);
                prepareDischargeMoves(context);
                //test single Lift.
                handleEnterWTZSingleWI(context);
                handleLeavingWTZToASCSingleWI(context);

                //Test twin Lift.
                handleEnterWTZTwinWIs(context);
                handleLeavingWTZToASCTwinWIs(context);
            }

            // TEST0000001 enters W27A01.A, and bay 01 cell A reads STATUS 1 with the container ID.
            private void handleEnterWTZSingleWI(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleLeavingWTZToASCSingleWIActual = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", handleLeavingWTZToASCSingleWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCSingleWIActual);
                }
            }

            // Moving TEST0000001 on to M27A01.A, the destination set by prepareDischargeMoves,
            // zeroes the waterside row.
            private void handleLeavingWTZToASCSingleWI(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "M27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleLeavingWTZToASCSingleWIActual = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", handleLeavingWTZToASCSingleWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCSingleWIActual);
                }
            }

            // The twin containers enter separate bays of W27 in cell B, bays 01 and 03. Each row
            // keeps CONTAINER2_ID null, so each container of the pair is recorded in its own row
            // rather than as the second container of a single row.
            private void handleEnterWTZTwinWIs(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "W27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleEnterWTZTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000003, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", handleEnterWTZTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleEnterWTZTwinWIsWIActual);
                }
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "W27B03.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);
                handleEnterWTZTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", handleEnterWTZTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleEnterWTZTwinWIsWIActual);
                }
            }

            // Moves each twin into the matching bay of stack M27, the destinations given to
            // prepareTwinWorkInstructions. Each waterside row is checked to drop to 0 in turn.
            private void handleLeavingWTZToASCTwinWIs(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "M27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleLeavingWTZToASCTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000003, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", handleLeavingWTZToASCTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCTwinWIsWIActual);
                }

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "M27B03.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                handleLeavingWTZToASCTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", handleLeavingWTZToASCTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCTwinWIsWIActual);
                }
            }

            // Plans TEST0000001 from position K32-1.1 to M27A01.A and gives it crane data: fetch
            // CHE K32, lane 1, tier 1. It creates TEST0000004 with instruction 9997 and places
            // both it and TEST0000003 at K32-1.2. It then pairs instructions 3 and 4 as twins
            // bound for M27B01.A and M27B03.A, with crane data using start sequence 3, lane 1 and
            // tier 2 (giving sequences 3 and 4). It also sets 'D' prioritisation and clears
            // TRAN_GKEY on all four holders.
            private void prepareDischargeMoves(final IEcn4Context inContext) {

                // Prepare an WorkInstruction for a dummy container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "K32-1.1", _workInstructionKeyHolder1, "M27A01.A", inContext);
                // Set Prioritization value
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Prepare Handling Equipment
                prepareHCSingleWI(_workInstructionKeyHolder1, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);

                // Create dummy containers and WorkInstruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4, 1L, _containerNaturalKey4, "K32-1.2");

                // Position the twin containers
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "K32-1.2", inContext);
                // Each twin container is positioned and its plan checked before the twin
                // instructions are built on it.
                assertContainerPlan(_containerNaturalKey3, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "K32-1.2", inContext);
                assertContainerPlan(_containerNaturalKey4, true, inContext);

                // Prepare the twin work instructions
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3, "M27B01.A", _workInstructionKeyHolder4, "M27B03.A", inContext);

                // Prepare Handling Equipment:
                prepareHCTwinWIs(_workInstructionKeyHolder3, _workInstructionKeyHolder4, 3, 1, 2, "K32", WorkInstructionMoveKind.DSCH, inContext);

                // Set Prioritization value
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
                // Both twin instructions receive the same 'D' prioritisation as the single
                // instruction.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);
                // Nullify the truck Gkey
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

                // One map is reused for all four holders; each update writes TRAN_GKEY as null.
                values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, values, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, values, inContext);
            }

            // Prepares CHE 720: makes it twin-lift capable, puts it in pool UNASSIGNED and on
            // point of work K32, and switches K32 to manual dispatch. It then starts the first
            // work shift owned by K32 at the current time with DURATION 3600, links that shift as
            // the first related shift of work queue yard-Admin, and finally creates a CHE zone.
            private void prepareData(final IEcn4Context inContext) {

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "L27", inContext);

                // Stops the test if CHE 720 cannot be found, since the updates below use the
                // object directly.
                Che actualChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(actualChe);
                DomainModelTestUtil.update(actualChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);

                Pool actualPool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(actualPool);

                // The pool is stored by its key, not as the object.
                DomainModelTestUtil.update(actualChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, actualPool.getKey()), inContext);

                PointOfWork actualPow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(actualPow);
                // Stores the enum constant's declaration index as a long, so reordering the
                // PowDispatchMode constants would change the value written.
                DomainModelTestUtil.update(actualPow, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // The CHE is bound to point of work K32 after that point of work's dispatch mode
                // has been set.
                DomainModelTestUtil.update(actualChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, actualPow.getKey()), inContext);

                // Not null-checked: if the queue is missing, only the shift link below is skipped.
                WorkQueue actualWorkQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

                IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // Wraps the mapper read in an AbstractReadAction so that it runs through execute.
                // The captured workShiftMapper is effectively final, as the anonymous class
                // requires.
                AbstractAction<List<WorkShift>> readAction = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };

                ActionResult<List<WorkShift>> result = readAction.execute();
                // Called before getResultValue, so the list is only used after this check on the
                // action's result.
                result.throwExceptionIfExists();

                final List<WorkShift> workShifts = result.getResultValue();

                // Only the first shift whose owner POW equals K32 by key is changed; break ends
                // the loop. With no match or a null list, nothing is updated. For example, with
                // shifts owned by two other POWs followed by one owned by K32, only the third
                // shift gets the current START_TIME and DURATION 3600.
                if (workShifts != null) {
                    for (WorkShift workShift : workShifts) {
                        if (actualPow.equalsByKey(workShift.getOwnerPow())) {
                            // START_TIME is the wall-clock time at setup, so the shift begins as
                            // the test runs.
                            Date date = new Date();
                            DomainModelTestUtil.update(workShift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, date), inContext);
                            DomainModelTestUtil.update(workShift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            if (actualWorkQueue != null) {
                                DomainModelTestUtil.update(actualWorkQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            }
                            break;
                        }
                    }
                }

                // Created last, after the CHE, pool, point of work and shift are in place.
                DomainModelTestUtil.createNewCheZone(inContext);
            }

            // Same steps as the class-level helper. Calls made inside this anonymous template
            // resolve to this copy instead of the outer one.
            private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock, @NotNull final IEcn4Context inContext) {
                IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
                // A Java assert runs only when assertions are enabled. Without them, a null yard
                // model fails on the next line with a NullPointerException.
                assert yardModel != null;
                IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

                XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
                tzAssocManager.addRecord(xpsTransferZoneAssociation);
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the transfer point association to quay cranes or rows for Load moves
     */
    @Test
    public void testLoadMovesWatersideTransferPointStatus() {
        // A template run for crane load moves, the reverse direction of the discharge test.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            // Uses the same order as the discharge test: setup, then single-lift enter and leave,
            // then twin enter and leave. Here the containers start in the stack and end at the K32
            // positions.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // This test's own prepareData assigns _db before any query runs.
                prepareData(context);
                prepareLoadMoves(context);

                handleEnterWTZFromAscSingleWI(context);
                handleLeavingWTZSingleWI(context);
                handleEnterWTZFromAscTwinWIs(context);
                handleLeavingWTZTwinWIs(context);
            }

            // For the load case TEST0000001 is planned from M27A01.A. Moving it to W27A01.A gives
            // STATUS 1 on bay 01 cell A.
            private void handleEnterWTZFromAscSingleWI(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "W27A01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleLeavingWTZToASCSingleWIActual = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", handleLeavingWTZToASCSingleWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCSingleWIActual);
                }
            }

            // Moving on to K32-1.1, the planned destination, zeroes the row while CONTAINER1_ID
            // remains.
            private void handleLeavingWTZSingleWI(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "K32-1.1", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleLeavingWTZToASCSingleWIActual = _db.queryForList("select CONTAINER1_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=A, TIER=A}]", handleLeavingWTZToASCSingleWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCSingleWIActual);
                }
            }

            // The twins leave the stack for W27 bays 01 and 03 in cell B, one row each, with
            // CONTAINER2_ID null.
            private void handleEnterWTZFromAscTwinWIs(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "W27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleEnterWTZTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000003, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", handleEnterWTZTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleEnterWTZTwinWIsWIActual);
                }
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "W27B03.A", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                handleEnterWTZTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", handleEnterWTZTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleEnterWTZTwinWIsWIActual);
                }
            }

            // Both twins move to K32-1.2, and each waterside row is checked to drop to 0.
            private void handleLeavingWTZTwinWIs(final IEcn4Context inContext) throws InterruptedException {
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "K32-1.2", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                // Check and verify the tps data from Database
                String handleLeavingWTZToASCTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000003, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", handleLeavingWTZToASCTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCTwinWIsWIActual);
                }

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "K32-1.2", Updater.XPS_CHECK_TOOL, inContext);
                TimeUnit.SECONDS.sleep(5);

                handleLeavingWTZToASCTwinWIsWIActual = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000004, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", handleLeavingWTZToASCTwinWIsWIActual);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + handleLeavingWTZToASCTwinWIsWIActual);
                }
            }

            // Mirror of the discharge setup. TEST0000001 runs from M27A01.A to K32-1.1, with fetch
            // CHE 720 and move kind LOAD. TEST0000004 is created with instruction 9997.
            // TEST0000003 and TEST0000004 are placed in the stack at M27B01.A and M27B03.A, and
            // both twin instructions target K32-1.2, with start sequence 3, lane 1 and tier 2.
            private void prepareLoadMoves(final IEcn4Context inContext) {

                // Prepare an WorkInstruction for a dummy container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27A01.A", _workInstructionKeyHolder1, "K32-1.1", inContext);
                // Set Prioritization value
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Prepare Handling Equipment
                prepareHCSingleWI(_workInstructionKeyHolder1, 1L, 1L, "720", WorkInstructionMoveKind.LOAD, inContext);

                // Create dummy containers and WorkInstruction
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4, 1L, _containerNaturalKey4, "K32-1.2");
                // Position the twin containers in the ASC stack
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "M27B01.A", inContext);
                // The plan check follows each stack placement, as in the discharge setup.
                assertContainerPlan(_containerNaturalKey3, true, inContext);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "M27B03.A", inContext);
                assertContainerPlan(_containerNaturalKey4, true, inContext);

                // Both twins target K32-1.2, whereas in the discharge setup they target separate
                // stack bays.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3, "K32-1.2", _workInstructionKeyHolder4, "K32-1.2", inContext);

                // Prepare Handling Equipment:
                prepareHCTwinWIs(_workInstructionKeyHolder3, _workInstructionKeyHolder4, 3, 1, 2, "720", WorkInstructionMoveKind.LOAD, inContext);
                // Set Prioritization value
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

                // Nullify the truck Gkey
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();

                // Clears TRAN_GKEY on all four holders, as the discharge setup does.
                values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, values, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder4, values, inContext);
            }

            // Same steps as the discharge test's prepareData; a change made to one copy does not
            // reach the other.
            private void prepareData(final IEcn4Context inContext) {

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M27", "L27", inContext);

                Che actualChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(actualChe);
                DomainModelTestUtil.update(actualChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);

                Pool actualPool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(actualPool);

                DomainModelTestUtil.update(actualChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POOL, actualPool.getKey()), inContext);

                PointOfWork actualPow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(actualPow);
                DomainModelTestUtil.update(actualPow, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.update(actualChe, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, actualPow.getKey()), inContext);

                WorkQueue actualWorkQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

                IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                AbstractAction<List<WorkShift>> readAction = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };

                ActionResult<List<WorkShift>> result = readAction.execute();
                result.throwExceptionIfExists();

                final List<WorkShift> workShifts = result.getResultValue();

                if (workShifts != null) {
                    for (WorkShift workShift : workShifts) {
                        if (actualPow.equalsByKey(workShift.getOwnerPow())) {
                            Date date = new Date();
                            DomainModelTestUtil.update(workShift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, date), inContext);
                            DomainModelTestUtil.update(workShift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            if (actualWorkQueue != null) {
                                DomainModelTestUtil.update(actualWorkQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            }
                            break;
                        }
                    }
                }

                DomainModelTestUtil.createNewCheZone(inContext);
            }

            // Local copy of the association helper. It shadows the class-level one for calls made
            // inside this template.
            private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock, @NotNull final IEcn4Context inContext) {
                IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
                // Checked only when JVM assertions are enabled.
                assert yardModel != null;
                IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

                XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
                tzAssocManager.addRecord(xpsTransferZoneAssociation);
            }
        };

        cacheTemplate.initAndExecute();
    }

    /**
     * TC: Unit test to validate the e2e entering or leaving a waterside transfer point
     * for ShuffleMoves where Twin Pick happens.
     */
    @Test
    public void testWaterSideLongShuffleWorkFlowTwin() {
        // A template run for a waterside shuffle, a twin pick carried out by CHE 720.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            // Pairs M25 with W25 and M27 with W27 and puts TEST0000001 and TEST0000002 in W27 cell
            // B, bays 01 and 03. It plans a twin shuffle to the same bays of W25, then drives CHE
            // 720 through login, availability, dispatch, empty drive, twin lift, laden drive and
            // twin drop. The table is checked after placement, after the lift and after the drop.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context inContext = inBootstrap.getContext();

                _db = AscDbTestHelper.getDbHandler();

                //Set transfer zone association
                setTransferZoneAssociation("M25", "W25", inContext);
                setTransferZoneAssociation("M27", "W27", inContext);

                // Placed by check tool position updates, so both W27 rows read STATUS 1 before any
                // CHE move.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "W27B01.A", Updater.XPS_CHECK_TOOL, inContext);
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "W27B03.A", Updater.XPS_CHECK_TOOL, inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);
                // A two-second pause after both placements, before the first pair of queries.
                TimeUnit.SECONDS.sleep(2);

                // Check and verify the tps data from Database
                String actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                // The second twin sits in bay 03 with its own row, and CONTAINER2_ID is null on
                // both rows.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000002, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                //Prepare twin moves
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "W25B01.A", _workInstructionKeyHolder2, "W25B03.A", inContext);

                //Login CHE720
                assertLogin(inContext);

                // Must follow login, because this request starts from FORM_UNAVAILABLE, the form
                // the login step expects in reply.
                assertBecomeAvailable(inContext);

                // The dispatch of holders 1 and 2 produces FORM_EMPTY_TO_ORIGIN, the form the
                // empty drive starts from.
                assertReceiveJob(inContext);
                // DRIVE_EMPTY empty to W27 row
                assertDriveEmptyToRow(inContext);

                // Lift Twin containers
                assertLiftTwinContainers(inContext);

                // Pauses after the twin lift, before the W27 rows are read again.
                TimeUnit.SECONDS.sleep(2);

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // Lifting both containers onto the CHE leaves both W27 rows at 0, with their IDs
                // kept.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000002, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                // DRIVE_LADEN to W25 row
                assertDriveLadenToRow(inContext);

                // Drop twin containers
                assertDropTwinContainers(inContext);

                // Pauses after the drop, before all four rows are read.
                TimeUnit.SECONDS.sleep(2);

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // After the drop the W27 rows stay at 0; the drop does not touch them again.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W27' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000002, CONTAINER2_ID=null, STATUS=0, VEHICLE_TYPE=null, BLOCK=W27, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W25' AND BAY_TYPE='WATERSIDE' AND BAY='01' AND TIER='A' AND CELL='B')").toString();
                // The W25 rows now hold the twins in the same bay and cell pattern as before, with
                // STATUS 1.
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000001, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W25, BAY_TYPE=WATERSIDE, BAY=01, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }

                actualResult = _db.queryForList("select CONTAINER1_ID,CONTAINER2_ID,STATUS,VEHICLE_TYPE,BLOCK,BAY_TYPE,BAY,CELL,TIER from transfer_point_status " +
                        "where (BLOCK='W25' AND BAY_TYPE='WATERSIDE' AND BAY='03' AND TIER='A' AND CELL='B')").toString();
                TestCase.assertEquals("[{CONTAINER1_ID=TEST0000002, CONTAINER2_ID=null, STATUS=1, VEHICLE_TYPE=null, BLOCK=W25, BAY_TYPE=WATERSIDE, BAY=03, CELL=B, TIER=A}]", actualResult);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TPS:\n" + actualResult);
                }
            }

            // Sends a 2630 message starting from form FORM_LADEN_AT_DEST, with action D and drop
            // positions W25B01.A forward and W25B03.A aft, the twin destinations. It expects
            // FORM_IDLE back, which ends the job.
            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='W25B01.A' JPOS='FWD'  />" +
                        "    <position PPOS='W25B03.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>",
                        "/message[@formId='FORM_IDLE']", inContext);
            }

            // Starts from FORM_LADEN_TO_DEST, the form the lift step returns, and names row W25B.
            // The reply must be FORM_LADEN_AT_DEST, the form the drop step starts from.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='W25B'/>" +
                        "  </che>" +
                        "</message>",
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            // Names each container with its JPOS and a pick position matching where it was placed:
            // TEST0000001 forward at W27B01.A and TEST0000002 aft at W27B03.A. Expects
            // FORM_LADEN_TO_DEST back.
            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD' ><position PPOS='W27B01.A'/></container>" +
                        "    <container EQID='TEST0000002' JPOS='AFT' ><position PPOS='W27B03.A'/></container>" +
                        "  </che>" +
                        "</message>",
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            // Starts from FORM_EMPTY_TO_ORIGIN and names row W27B, where the twins wait. Expects
            // FORM_EMPTY_AT_ORIGIN, the form the lift step starts from.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='W27B'/>" +
                        "  </che>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            // Dispatches the work instructions of holders 1 and 2 to CHE 720, and expects
            // FORM_EMPTY_TO_ORIGIN in the resulting message.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(_cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            // A 2632 message with AVAL A from FORM_UNAVAILABLE; the reply must be FORM_IDLE.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>",
                        "/message[@formId='FORM_IDLE']", inContext);
            }

            // A 2632 message with AVAL L and pool UNASSIGNED from FORM_LOGIN; the reply must be
            // FORM_UNAVAILABLE, the form the availability step starts from.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath(
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>",
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }
        };

        // The whole message dialogue and every table check run inside this call.
        cacheTemplate.initAndExecute();
    }

    /**
     * Adds one pairing of a stack block with a transfer zone block to the yard model's association
     * manager. Each call builds and adds a new XpsTransferZoneAssociation record. The templates
     * that declare no local copy resolve their calls here.
     */
    private void setTransferZoneAssociation(@NotNull final String inStackBlock, @NotNull final String inTZBlock, @NotNull final IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // Enforced only with assertions enabled; otherwise a null yard model fails when the
        // manager is fetched.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();

        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    /**
     * Makes an existing unit count as a chassis by setting EQUIPMENT_TYPE to 40CZ and
     * Q_EQUIPMENT_TYPE to 'C'. It then asserts isChassis as a precondition for the chassis test.
     * assertNotNull and assertTrue are not declared or imported here, so they come from the
     * inherited test base.
     */
    private void prepareChassis(@NotNull final ContainerNaturalKey inNaturalKey, final IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
        assertNotNull(container);

        // Both equipment fields are written before the isChassis check, which reads the updated
        // container.
        DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.<MetafieldId, Object>singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        // pre-condition
        assertTrue(container.isChassis());
    }

    /**
     * Writes crane-side data for a twin pair. The forward instruction gets SEQUENCE
     * inStartSequence and TWIN_WITH 'N'; the aft one gets inStartSequence plus 1 and 'P'. Both are
     * flagged TWIN_INTENDED_FETCH and given the move kind's XML string. Each work execution gets
     * its own key as ENTITY_NAME, CARRY_READY as MOVE_STAGE and CONF_MOVE_STAGE, the lane and
     * tier, and the fetch CHE's short name and id. A call with 3, 1, 2 yields sequences 3 and 4,
     * lane 1, tier 2.
     */
    private static void prepareHCTwinWIs(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2, long inStartSequence, long inLane, long inTier, @NotNull final String inFetchCheName, @NotNull final WorkInstructionMoveKind inMoveKind, @NotNull final IEcn4Context inContext) {
        Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
        // The fetch CHE is looked up by name first, so an unknown name stops the helper before any
        // instruction is changed.
        assertNotNull(fetchChe);
        // Fwd pick Harbor Crane info
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.SEQUENCE, inStartSequence), inContext);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TWIN_WITH, 'N'), inContext);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true), inContext);
        DomainModelTestUtil.update(fwdWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        assertNotNull(fwdWorkExecution);
        // One value serves both move-stage fields of both executions.
        long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();

        // Long.toString of the execution key; for example, key 42 gives the name "42". Only the
        // twin helper sets ENTITY_NAME.
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(fwdWorkExecution.getKey())), inContext);
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), inContext);
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CRANE_LANE, inLane), inContext);
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
        DomainModelTestUtil.update(fwdWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);

        // Aft pick Harbor Crane info
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder2.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        // inStartSequence + 1 places the aft instruction directly after the forward one.
        DomainModelTestUtil.update(aftWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.SEQUENCE, inStartSequence + 1), inContext);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TWIN_WITH, 'P'), inContext);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, true), inContext);
        DomainModelTestUtil.update(aftWorkInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        assertNotNull(aftWorkExecution);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(aftWorkExecution.getKey())), inContext);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), inContext);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CRANE_LANE, inLane), inContext);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
        DomainModelTestUtil.update(aftWorkExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
    }

    /**
     * Single-instruction version of the crane setup. It writes the move kind, CARRY_READY for both
     * move stages, lane, tier and the fetch CHE's short name and id. It sets no sequence, twin
     * flags or ENTITY_NAME.
     */
    private static void prepareHCSingleWI(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, long inLane, long inTier, @NotNull final String inFetchCheName, @NotNull final WorkInstructionMoveKind inMoveKind, @NotNull final IEcn4Context inContext) {
        Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
        assertNotNull(fetchChe);
        // Harbor Crane info
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
        assertNotNull(workInstruction);

        DomainModelTestUtil.update(workInstruction, Collections.<MetafieldId, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        // The same CARRY_READY value is used for both move-stage fields.
        long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();

        DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), inContext);
        DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);
        DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CRANE_LANE, inLane), inContext);
        DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);
        DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
        DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
    }

    /**
     * CHE 720 is the CHID in every CHE message, and it is the fetch CHE for load moves.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
    /**
     * K32 is also the fetch CHE name for discharge moves and the prefix of positions K32-1.1 and
     * K32-1.2.
     */
    private final PointOfWorkNaturalKey _pointOfWorkNaturalKey = PointOfWorkNaturalKey.get("K32");
    /**
     * Its value is also the id inside CHZ00000001_DETAILS, and it is the value written into a
     * container's CHASSIS field in the laden test.
     */
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("CHZ00000001");
    /**
     * Containers 1 to 3 are only looked up and moved in this class, while 4 and 5 are created by
     * the tests that use them.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    /**
     * Work instruction holders built from fixed keys. Holders 2 and 3 are products with -1, giving
     * keys -203975136 and -1126586080. Holder 4 uses 9997, the key given to
     * createContainerAndWorkInstruction for TEST0000004.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(203975136L * -1);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(1126586080L * -1);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
    /**
     * The leading spaces and newlines are part of the string. Sizes are in millimetres: length
     * 12192 and height 2591.
     */
    private static final String CHZ00000001_DETAILS = "   <chassisDetails>\n        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHZ00000001'/>\n    </chassisDetails>";
    /**
     * A single class-level logger; every scenario writes its queried rows to it at info level.
     */
    private static final Logger LOGGER = Logger.getLogger(CheckToolTransferPointSaTestSuite.class);
}
