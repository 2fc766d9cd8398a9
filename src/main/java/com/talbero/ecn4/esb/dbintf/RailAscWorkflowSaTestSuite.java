/*
 * Runs one end-to-end scenario: truck 724 fetches chassis CHZ00000001, parks it bare at landside
 * slot L27A01, the CHE keyed "51" carries container TEST0000001 there, and the truck pulls the
 * laden chassis toward a rail destination. The test method builds an anonymous CacheTemplate whose
 * execute calls private steps in a fixed order, each checking the job-step state the previous step
 * left. Truck-side steps send XML form messages and check the reply's formId by XPath. Crane-side
 * steps write SQL through the shared handler _db and then poll the transfer_point_status and
 * asc_transport_orders tables. Keys and fixed IDs are final fields of the outer class.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.StorageIndex;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"dbintf_functional_flows"})
public class RailAscWorkflowSaTestSuite extends BaseAscTestCase {

    /**
     * Tests RAIL ASC Workflow for Export Containers on Chassis
     *
     * @throws IOException if an I/O error occurred
     */
    @Test
    public void testASCtoRailWorkflow() throws IOException {

        // The anonymous subclass holds the whole scenario in execute. The steps share one context
        // and the outer fields, so a step cannot be moved or dropped without breaking the state
        // checks of the steps after it.
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Every step below gets this same context, so domain lookups and messages all go
                // through one bootstrap.
                final IEcn4Context context = inBootstrap.getContext();

                // + setup test data
                prepareData(context);

                // + prepare and login trucks in Ecn4
                prepareAndLoginTruck(_cheTruckNaturalKey, context);
                // Truck 725 is prepared and logged in the same way as 724, but no later step sends
                // messages as it.
                prepareAndLoginTruck(_cheTruckNaturalKey1, context);

                // + assert 724 TO's for fetching a trailer from bleed location
                assertReceiveJobOn724RequiringChassisFetch(context);

                // + assert 724 Acknowledges Pull chassis and spawns drive empty to row
                assert724AcknowledgesPullingChassis(context);

                //+ assert 724 Acknowledged Drive Empty To Row
                assertDriveEmptyToRow(context);

                // + Set up Transfer Zone utility stuff, move kinds allowed, etc.
                setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);

                // + assert 724 Park Bare Chassis at Spot
                assertParkBareChassisAtSpot(context);

                // + handle ASC Dispatch to Set
                handleASCDispatchToSet(context);

                // + assert 724, Get Trailer from TZ to Bleed
                assertReceiveJobOn724FromTZ(context);

                // + assert 724 Drive Empty to Row from TZ
                assert724EmptyToRowTZ(context);

                // + assert 724 Pull Laden Chassis from Spot
                assertPullLadenChassisFromSpot(context);
            }

            // Order matters here. _db must be set before any later step queries the database, and
            // the chassis container must exist before prepareChassis looks it up, because that
            // method asserts the lookup is non-null.
            private void prepareData(IEcn4Context inContext) {
                // Sets the GEN_CHS parameter to "1" before any chassis or work instruction is set
                // up.
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "1", inContext);

                // + Set up the database handler
                _db = AscDbTestHelper.getDbHandler();

                // Links stack block M27 to block L27. The container's planned move starts at
                // M27F35.A, and the transfer below targets L27A01.A.
                setTransferZoneAssociation("M27", "L27", inContext);

                //set up a chassis
                WorkFlowTestUtil.createNewContainer(inContext, 9998L, _chassisNaturalKey1, "PARK2");
                // prepareChassis finds the container just created under _chassisNaturalKey1 and
                // turns it into a chassis. Without the previous line its not-null assertion fails.
                prepareChassis(_chassisNaturalKey1, inContext);
                // The millimetre sizes in CHASSIS_1_DETAILS (12192 by 2591) are what the later
                // transfer_point_status checks expect as CHASSIS1_LENGTH_CM=1219 and
                // CHASSIS1_HEIGHT_CM=259, the centimetre values with the fraction dropped.
                addChassisDetails(null, _chassisNaturalKey1.value(), null, CHASSIS_1_DETAILS, inContext);

                // Rail Destination work instruction for tran number = 2
                Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
                // Move number 2 is stored as a double. The transfer instruction created below uses
                // 1D, so it is the first move of the two.
                wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
                wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                // Location type 'R' with location OUT0101 and move kind RLOD form the destination
                // of this instruction. The final step expects the truck to reach
                // TO_RAIL_TO_DROP_CNTR.
                wiValues1.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                wiValues1.put(WorkInstructionBizMetafield.LOC_ID, "OUT0101");
                wiValues1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
                // Binds the instruction to the same chassis ID that the truck messages later send
                // in their CHASSIS and EQID attributes.
                wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);
                // Plans the move of TEST0000001 from stack slot M27F35.A under this work
                // instruction, passing "Indigo.1" as given.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "Indigo.1", inContext);

                // transfer work instruction for tran number = 1
                WorkFlowTestUtil.createWorkInstruction(
                        _containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1L, 1D, "L27A01.A", inContext);

            }

            // Tests for Deck Away Chassis in TPS
            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                // Dispatch work instruction to cheNaturalKey
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                // After the dispatch returns FORM_TRUCK_FETCH_TRAILER, the truck is read back by
                // natural key, and its job step must be TO_ROW_TO_COLLECT_CNTR.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
                // Acts as the truck acknowledging the fetch with action 'U' at 303A, carrying
                // chassis CHZ00000001. The reply must switch the truck to the
                // FORM_TRUCK_EMPTY_TO_ORIGIN form.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='303A' CHASSIS='CHZ00000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The job step is still TO_ROW_TO_COLLECT_CNTR after the pull. It changes only
                // when the next message arrives at the row.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Tests for Drive Empty Chassis to Origin mid-way on chassis fetch
            private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
                // Action 'B' at L27A01.A moves the truck onto the FORM_TRUCK_EMPTY_AT_ORIGIN form.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='L27A01.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                // A fixed five-second pause with no polling. setMoveKindsAllowed on L27A01 runs
                // only after it.
                TimeUnit.SECONDS.sleep(5L);
            }

            private void assertParkBareChassisAtSpot(IEcn4Context inContext) throws Exception {
                // Parking at L27A01 ends the truck's job. The reply must be FORM_TRUCK_IDLE, and
                // the job step must be IDLE.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "      <position PPOS='L27A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                TimeUnit.SECONDS.sleep(5L);

                // success holds waitForEvent's result for this check, called with 500L and 5000L,
                // and is asserted true afterward. The check wants the single L27 landside cell
                // 01/A/A with no container, STATUS=2, CHE SC724 and the chassis sizes. The
                // comparison is against the whole toString of the returned row list, so column
                // order, value rendering or any extra row makes it fail.
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, " +
                                "VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM " +
                                "FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND " +
                                "TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + result);
                        }
                        return ("[{CONTAINER1_ID=null, STATUS=2, CHE_ID=SC724, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, " +
                                "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]").equals(result);
                    }
                }, 500L, 5000L);
                assertTrue(success);

            }

            // Tests for Transfer Zone Things

            private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
                // The CHE under key "51" must exist. The SQL below always addresses its status row
                // as che_id 'ASC051'.
                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
                assertNotNull(cheAsc);

                // Put ASC online
                batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // Dispatches only the transfer instruction to the CHE keyed "51". The bin names
                // come from that instruction's to-slot and from-slot.
                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
                keyHolders.add(_transferWorkInstructionKeyHolder1);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _transferWorkInstructionKeyHolder1.getKey(), inContext);
                assert wi != null;
                // A null slot is replaced with "" before StorageIndex.getBinNameForSlot, so that
                // method never receives null here.
                String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
                String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
                assert toSlot != null;
                assert fromSlot != null;
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, StorageIndex.getBinNameForSlot(toSlot), StorageIndex.getBinNameForSlot(fromSlot));
                // Waits ten seconds, then checks the transport order once, with no polling.
                TimeUnit.SECONDS.sleep(10L);

                // assert transport order 0 in asc_transport_orders is ENTERED
                String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // The dispatch must have produced exactly one transport order with TO_GKEY 0 for
                // TEST0000001 in ENTERED status.
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + result);
                }

                // + ASC waits for instruction and then Drops chassis to origin
                // asc_command_queue to working and status to working
                String[] ascCommandQueueUpdate = {"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"};
                // Acts as the crane taking command 0. Its status row gets to_gkey and cq_gkey 0,
                // which the completion update below depends on, because that update selects the
                // status row by cq_gkey = 0 rather than by che_id. The batches that follow replay
                // LANDED, HOISTING CONTAINER (setting pickup_time) and TRAVELING TO DESTINATION in
                // that order. Each call is given 5 or 10 and LOGGER.
                batchUpdate(ascCommandQueueUpdate, 5, LOGGER);

                // + ASC lands
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // + ASC Pick-ups chassis
                batchUpdate(new String[]{"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // + ASC Travels to Bleed
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 10, LOGGER);

                // assert the transfer work execution is carrying
                WorkExecution we = null;
                // The filter accepts only a work assignment whose identifier is exactly
                // "dbintf:0". getFirstDomainObjectByFilter returns the first match, or null, which
                // the read action's assert then rejects.
                final String waIdentifier = "dbintf:0";

                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
                        WorkAssignment.class,
                        new IDomainObjectFilter<WorkAssignment>() {
                            @Override
                            public boolean accept(WorkAssignment inCandidate) {
                                return waIdentifier.equals(inCandidate.getIdentifier());
                            }
                        }, inContext);

                // Reads the assignment's first work instruction and its work execution inside an
                // AbstractReadAction. The value comes back through ActionResult, from
                // execute().getResultValue().
                we = new AbstractReadAction<WorkExecution>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
                        // These are Java assert statements, so they are checked only when
                        // assertions are enabled in the JVM. Otherwise a null shows up later as an
                        // exception.
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();
                assert we != null;
                // After the TRAVELING TO DESTINATION update, the transfer execution must be
                // CARRY_UNDERWAY.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                result = _db.queryForList("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // The transport order now shows CQ_GKEY 0 and TO_STATUS WORKING.
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=WORKING}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO2:\n" + result);
                }

                // Set complete
                String[] asc_command_queue_update2_temp = {"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"};
                // Marks command 0 COMPLETE and sets the status row matched by cq_gkey = 0 to IDLE.
                // That is the ASC051 row only because of the earlier update that set its cq_gkey
                // to 0.
                batchUpdate(asc_command_queue_update2_temp, 10, LOGGER);

                // Checks the same WorkExecution object read before completion, without fetching it
                // again, and expects COMPLETE.
                assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

                //assert work instruction and work execution changed appropriately for chassis anchorage
                WorkInstruction workInstructionOrig = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assert workInstructionOrig != null;
                WorkExecution workExecutionOrg = workInstructionOrig.getWorkExecution();
                // The rail-destination instruction's execution is still PLANNED once the transfer
                // is done. Only the transfer has moved.
                assertEquals(WorkExecutionMoveStage.PLANNED, workExecutionOrg.getMoveStageEnum());
                // Now the L27 cell must hold TEST0000001 on chassis CHZ00000001, with STATUS=3 and
                // CHE_ID ASC051. The polling and string comparison are the same as in the earlier
                // transfer_point_status check.
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID," +
                                "VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM " +
                                "FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND " +
                                "TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + result);
                        }
                        return ("[{CONTAINER1_ID=TEST0000001, STATUS=3, CHE_ID=ASC051, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, " +
                                "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]").equals(result);
                    }
                }, 500L, 5000L);
                assertTrue(success);
                result = _db.queryForList("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // The transport order ends in COMPLETE, checked once after the polled check above
                // succeeds.
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=COMPLETE}]", result);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO3:\n" + result);
                }
            }

            // get the truck moved from the TZ
            private void assertReceiveJobOn724FromTZ(IEcn4Context inContext) throws Exception {
                // Dispatch work instruction to cheNaturalKey
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                // Dispatching the rail instruction again now returns FORM_TRUCK_EMPTY_AT_ORIGIN
                // instead of the fetch form, and the truck is AT_ROW_TO_COLLECT_CNTR.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert724EmptyToRowTZ(IEcn4Context inContext) throws Exception {
                // The same message as in assertDriveEmptyToRow. Here it is sent after the
                // container has been placed, and it must again produce FORM_TRUCK_EMPTY_AT_ORIGIN.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='L27A01.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertPullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                // Action 'Pull' names container TEST0000001 at L27A01. The reply must move the
                // truck onto the FORM_TRUCK_LADEN_TO_DEST form.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull'>" +
                        "      <container EQID='TEST0000001'>" +
                        "          <position PPOS='L27A01'/>" +
                        "      </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                //wait for the transfer

                TimeUnit.SECONDS.sleep(5L);
                // The cell must now show TEST0000001 with STATUS=0 and CHE_ID SC724. This check
                // starts only after a fixed five-second pause.
                boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, " +
                                "VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM " +
                                "FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND " +
                                "TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + result);
                        }
                        return ("[{CONTAINER1_ID=TEST0000001, STATUS=0, CHE_ID=SC724, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, " +
                                "CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]").equals(result);
                    }
                }, 500L, 5000L);
                assertTrue(success);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The scenario ends with the truck in TO_RAIL_TO_DROP_CNTR, heading to the rail
                // location set in prepareData.
                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Starts the template. Everything in execute above runs from this call.
        cacheTemplate.initAndExecute();
    }

    // Turns an existing container into a chassis with two separate updates, equipment type "40CZ"
    // and then Q_EQUIPMENT_TYPE 'C'. isChassis must then be true, otherwise the test stops here.
    private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
    }

    // The order is prepare, then log in, then become available. The last message uses the same
    // LOGN and pool as the login.
    private void prepareAndLoginTruck(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        prepareTruck(inEqid, inContext);
        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentNoChassisAttached(inEqid, inContext);
    }

    private void prepareTruck(CheNaturalKey inEqid, IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
        assertNotNull(che);
        // The field names are passed as strings, so renaming _cheKind or _cheOperatingMode is not
        // caught at compile time. The values are enum ordinals widened to long, so reordering
        // CheKind or CheOperatingMode changes what is stored.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    }

    private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        // CHID is built by string concatenation with inEqid, so it uses that key's toString. Only
        // the presence of a reply document is asserted, not what it contains.
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull CheNaturalKey inEqid, IEcn4Context inContext) {
        // Uses the FORM_TRUCK_UNAVAILABLE form with AVAL='A' and TRAL='N', where the login used
        // AVAL='L'. Again only a non-null reply is required.
        final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Adds one stack-to-block association record to the yard model's association manager. Repeated
    // calls with the same blocks each add a record.
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        // The Java assert runs only with assertions enabled. Without them, a null yard model fails
        // on the next line instead.
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);

        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    // This key is used for the dispatch and lookups, while every SQL statement addresses the same
    // equipment as 'ASC051'.
    private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");

    // CHE_724_NK, used by the steps, and the CHID '724' in the XML messages refer to the same
    // truck that this key prepares and logs in.
    private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
    private final CheNaturalKey _cheTruckNaturalKey1 = CheNaturalKey.get("725");
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("CHZ00000001");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    // prepareData updates the instruction behind the first key and creates the transfer
    // instruction under the second. The dispatch and later lookups use these same two keys.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _transferWorkInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-999999L);

    // Passed to addChassisDetails for CHZ00000001. Its id attribute must match the chassis natural
    // key.
    private static final String CHASSIS_1_DETAILS =
            "   <chassisDetails>\n" +
                    "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHZ00000001'/>\n" +
                    "    </chassisDetails>";

    // Used by the polling checks and transport-order steps to log query results at INFO level, and
    // passed to batchUpdate.
    private static final Logger LOGGER = Logger.getLogger(RailAscWorkflowSaTestSuite.class);
}
