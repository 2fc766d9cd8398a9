/*
 * Runs one end-to-end yard move through the database interface and checks how an ASC that switches
 * to MANUAL in mid-carry affects it. Inside a cache template it seeds the container and both work
 * instructions, then logs truck 724 in and makes it available. It then sends the truck's CHE XML
 * messages and checks each reply form and job-step state. The ASC's progress is played by writing
 * rows into the status and asc_command_queue tables, and transfer_point_status is polled to see
 * the lane as the ASC side sees it. The steps share the context, the _db handle and the key
 * fields, and must run in the order given.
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
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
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
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/*
Server Action Tests for AscCheStatusMessageProcessor
*/

@Test(groups = {"dbintf_functional_flows"})
public class AscCheStatusMessageProcessorSaTestSuite extends BaseAscTestCase {

    // Only builds the cache template and starts it at the end; nothing in the anonymous execute
    // body runs until initAndExecute is called.
    @Test
    public void testAscManualStatus() throws IOException {
        // The anonymous subclass binds the scenario to the DPWA_LOCAL_DBINTF configuration; its
        // private step methods get the context as a parameter and share the _db handle assigned at
        // the start of execute.
        CacheTemplate ct = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // This one context is passed to every helper, so all lookups and updates act on
                // the same cache instance.
                IEcn4Context inContext = inBootstrap.getContext();

                // _db has to be set before any step that polls transfer_point_status or runs
                // batchUpdate against the ASC tables.
                _db = AscDbTestHelper.getDbHandler();
                // Registers M27 as a stack block with L27 as its transfer-zone block; later steps
                // expect the truck to work at L27 for a container that sits at M27F35.A.
                setTransferZoneAssociation("M27", "L27", inContext);

                // Add a chassis
                addChassisDetails(null, "CHASSIS1", null,
                        "   <chassisDetails>\n" +
                                "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                                "    </chassisDetails>",
                        inContext);

                // Clear the chassis assignment of the container.
                Map<MetafieldId, Object> values = new HashMap<>();
                // The map holds null as a real value under CHASSIS; the later
                // transfer_point_status checks expect CHASSIS1_ID=null.
                values.put(ContainerArgoBizMetafield.CHASSIS, null);
                // Applied to container TEST0000001 through its natural key.
                DomainModelTestUtil.update(_containerNaturalKey1, values, inContext);

                // Configure initial WorkInstruction.
                values = new HashMap<>();
                // Work instruction 1 gets move number 2.0, while work instruction 2 is created
                // below with 1.0.
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                values.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                // A new map is used here so the container's CHASSIS entry is not carried over to
                // the work instruction update.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);

                // Disable the GEN_CHS parameter.
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", inContext);

                // Prepares the move of TEST0000001 from M27F35.A to 303A01.A under work
                // instruction 1; this is the job later dispatched to the truck.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", inContext);
                // Creates work instruction 2 for the same container, with key 1L, move number 1.0
                // and target L27A01.A; the ASC is dispatched with this one in
                // handleASCDispatchToSet.
                WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1L, 1.0, "L27A01.A", inContext);

                // The truck must be logged in and available before the dispatch form is checked in
                // the next step.
                prepareAndLoginTruck(_cheTruckNaturalKey, inContext);

                // From here the steps form one chain: each input message and assertion assumes the
                // form and job-step state left by the step before, so reordering or dropping a
                // step breaks the ones after it.
                assertReceiveJobOnTruck(inContext);
                assertDriveEmptyToRow(inContext);
                // Sets the allowed move kinds for L27A01 from a flag string before the truck
                // confirms its lane there.
                setMoveKindsAllowed("L27A01", "TTTTTTTFF", inContext);
                assertConfirmLane(inContext);
                // Plays the ASC side of the move, including the switch to MANUAL, before the truck
                // is expected to be sent on laden.
                handleASCDispatchToSet(inContext);
                assertDriveLadenToRow(inContext);
                assertDriveLadenAtRow(inContext);
            }

            // Checks the form pushed when work instruction 1 is dispatched to truck 724, then the
            // form sent back for a type 2609 request. After that, the truck's job step must be
            // TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
                // Truck724 receives a dispatch of TEST0000001 to be picked up at M27F35.A and delivered to 303A01.A. Original Sequence FORM_TRUCK_EMPTY_TO_ORIGIN.
                String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' userID='1234' locale='en_US'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' ingress='HIGH'  ingressTierwise='L2H0'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' QCAT='E' MNRS='' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
                        "          RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0' />" +
                        "        <position PPOS='L27A01' refID='Y.MAIN:L27.01.A.A' AREA='L2701' AREA_TYPE='YardLSTZ' type='from' DOOR='A'/>\n" +
                        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Matches the pushed form except for ack='Y' and MSID='8', the same MSID the 2609
                // request carries.
                String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' userID='1234' locale='en_US'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' ingress='HIGH'  ingressTierwise='L2H0'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' QCAT='E' MNRS='' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                        "          JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
                        "        <position PPOS='L27A01' refID='Y.MAIN:L27.01.A.A' AREA='L2701' AREA_TYPE='YardLSTZ' type='from' DOOR='A'/>\n" +
                        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The arguments are, in order: the truck key, a one-element list holding work
                // instruction 1, the expected pushed form, a type 2609 request for CHID 724, and
                // the form the reply is checked against.
                assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
                        outputMsgPush,
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        outputMsgPing, inContext);

                // Re-read from the context after the exchange, so the job step checked is the one
                // the message handling left.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The truck reports position L27 with a type 2630 message. The reply form must be
            // FORM_CONFIRM_TRUCK_LANE, and the job step must stay TO_ROW_TO_COLLECT_CNTR.
            private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
                // Truck drives to L27 row. Sequence moves FORM_CONFIRM_TRUCK_LANE.
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='L27'/>" +
                                "  </che>" +
                                "</message>";
                // Only the reply's formId is checked through the XPath; the rest of the reply is
                // not compared.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                // Reporting the row alone leaves the job step unchanged; it moves on only after
                // the lane is confirmed in assertConfirmLane.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The truck confirms lane A at L27 with a type 2633 message. This must turn work
            // instruction 1's auto CHE fetch flag from false to true, and the lane's transfer
            // point must show an empty UTR.
            private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
                // Truck Confirms LANE A. Sequence Moves FORM_TRUCK_EMPTY_AT_ORIGIN.
                // ASC detects Truck at L27 in LANE A.
                String inputMsg =
                        "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR' />" +
                                "  </che>" +
                                "</message>";
                // Checked before the message is sent, so the true value asserted at the end of
                // this method is known to come from this lane confirmation.
                validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                // The yard position is stored bare as L27A01, while lastPosition carries the "Y:"
                // prefix, giving Y:L27A01.
                TestCase.assertEquals("L27A01", che.getCheECState().getLastYardPosition());
                TestCase.assertEquals("Y:L27A01", che.getCheECState().getLastPosition());

                // The check is handed to waitForEvent together with 500 and 5 * 1000L = 5000. The
                // row has to reach the expected text before waitForEvent returns, since success is
                // asserted right after.
                boolean success = Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                // Reads the one transfer point for block L27, landside bay 01,
                                // tier A, cell A. The list is compared as text with a fixed
                                // string, so the column list here and the expected string must
                                // stay in step.
                                String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                                if (LOGGER.isInfoEnabled()) {
                                    // Logs every poll's result, so a timeout shows the last row
                                    // content that was seen.
                                    LOGGER.info("TPS:\n" + result);
                                }
                                // Expects no container, STATUS 2, vehicle type UTR and no chassis,
                                // meaning the truck is registered at the lane but still empty.
                                return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                            }
                        },
                        500, 5 * 1000L);
                TestCase.assertTrue(success);

                // Auto CHE fetch is checked only after the transfer point row has appeared.
                validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
            }

            // Plays ASC051 through one move of work instruction 2 by writing its progress rows
            // directly. The work execution must reach CARRY_UNDERWAY while the crane is in AUTO,
            // and it must still reach COMPLETE after the crane goes MANUAL before the command
            // completes.
            private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
                // ASC moves container to L27A01A.

                Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
                // The ASC object with natural key 51 is the dispatch target below, so it must
                // exist.
                TestCase.assertNotNull(cheAsc);

                // ASC starts WI 2

                batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // The Dispatcher is built on the same context, so its dispatch acts on the cache
                // the assertions read.
                Dispatcher dispatcher = new Dispatcher(inContext);
                // The list holds only work instruction 2; work instruction 1 stays with the truck.
                List<IKeyHolder<WorkInstruction>> holders = new ArrayList<>();
                holders.add(_workInstructionKeyHolder2);

                // Work instruction 2 is read only to get its to and from slots for the dispatch
                // call.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assert wi != null;
                // A null slot is swapped for an empty string, so getBinNameForSlot is never called
                // with null.
                String shiftedYardLoc = wi.getLocSlot() != null ? wi.getLocSlot() : "";
                String shiftedYardFromLoc = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
                assert shiftedYardLoc != null;
                assert shiftedYardFromLoc != null;
                // Dispatches with the ASC's natural key, false, the one-holder list, null,
                // CheMovePurpose.Unknown, and the bin names of the to slot and the from slot, in
                // that order.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, holders, null, CheMovePurpose.Unknown,
                        StorageIndex.getBinNameForSlot(shiftedYardLoc), StorageIndex.getBinNameForSlot(shiftedYardFromLoc));

                // A fixed ten-second sleep, with no polling, gives the dispatch time to write its
                // transport order before the single query below.
                TimeUnit.SECONDS.sleep(10);
                // Key 0 is the same value the following batches write into status.to_gkey and use
                // as cq_gkey.
                String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // Exactly one order for TEST0000001, in status ENTERED, must exist.
                TestCase.assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + result);
                }

                // Links the ASC051 status row to to_gkey 0 and cq_gkey 0, so the completion update
                // below, which selects by cq_gkey = 0, reaches this row.
                batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // Each batch moves sequence_status one step on and stamps UPDATED in both tables.
                batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // pickup_time is set in the same batch that reports HOISTING CONTAINER.
                batchUpdate(new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

                // This batch passes 10 instead of 5 as batchUpdate's second argument.
                batchUpdate(new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 10, LOGGER);

                // The filter below picks the work assignment whose identifier equals this string.
                final String waIdentifier = "dbintf:0";
                WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class,
                        new IDomainObjectFilter<WorkAssignment>() {
                            @Override
                            public boolean accept(WorkAssignment inCandidate) {
                                // The constant is the receiver of equals, so a candidate with a
                                // null identifier is simply rejected.
                                return waIdentifier.equals(inCandidate.getIdentifier());
                            }
                        }, inContext);

                // Reads the work execution of the assignment's first work instruction inside a
                // read action and returns it through the ActionResult.
                AbstractReadAction<WorkExecution> act = new AbstractReadAction<WorkExecution>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
                        assert wa != null;
                        WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
                        assert wi != null;
                        inResult.setResultValue(wi.getWorkExecution());
                    }
                };
                // Runs the action and takes its result; the same work execution object is checked
                // again after completion.
                WorkExecution we = act.execute().getResultValue();
                assert we != null;
                // After TRAVELING TO DESTINATION, the move must be in CARRY_UNDERWAY.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                // The ASC switches to MANUAL mid-carry, and the CHE status must follow.
                batchUpdate(new String[]{"update status set online_status = 'MANUAL',UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);
                // Reads the cheAsc object fetched at the start of this method rather than fetching
                // it again.
                TestCase.assertEquals(CheStatus.MANUAL, cheAsc.getCheECState().getCheStatusEnum());

                // Marks command 0 COMPLETE and sets the status row with cq_gkey 0 to IDLE, with 10
                // as the second argument.
                batchUpdate(new String[]{"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"},
                        10, LOGGER);
                // The move must still reach COMPLETE even though the crane went MANUAL before the
                // command finished.
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
            }

            // After the ASC move, the truck must get the FORM_TRUCK_LADEN_TO_DEST broadcast with
            // job step TO_ROW_TO_DROP_CNTR, and the L27 transfer point must now list TEST0000001.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) {
                // Truck Laden before found at 303A. FORM_TRUCK_LADEN_TO_DEST. TEST0000001 Dispatched to Truck724
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                boolean success = Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("TPS:\n" + result);
                                }
                                // Same transfer point, but the container is now on the truck and
                                // STATUS is 3.
                                return "[{CONTAINER1_ID=TEST0000001, STATUS=3, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                            }
                        },
                        500, 5 * 1000L);
                TestCase.assertTrue(success);
            }

            // The truck reports reaching row 303A. The reply must be FORM_TRUCK_LADEN_AT_DEST, and
            // the job step must be AT_ROW_TO_DROP_CNTR.
            private void assertDriveLadenAtRow(IEcn4Context inContext) throws Exception {
                // Truck arrives at 303A. Sequence moves FORM_TRUCK_LADEN_AT_DEST.
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
                // The position is the bare row 303A sent in PPOS, with the "Y:" prefix added.
                TestCase.assertEquals("Y:303A", cheECState.getLastPosition());

                boolean success = Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("TPS:\n" + result);
                                }
                                // The L27 row still names TEST0000001, but STATUS is now 0.
                                return "[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                            }
                        },
                        500, 5 * 1000L);
                TestCase.assertTrue(success);
            }
        };
        // Starts the template; the whole execute body above runs from this call.
        ct.initAndExecute();
    }

    // Forces the truck's kind and operating mode to TRUCK, then logs it in and makes it available.
    // Login has to come before the availability message.
    private void prepareAndLoginTruck(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
        assertNotNull(che);
        // Sets the field named _cheKind directly, using the enum ordinal widened to long; the
        // string must match that field's name.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        loginEquipment(inEqid, inContext);

        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }

    // Sends a type 2632 FORM_LOGIN with AVAL='L', login 1234 and pool UNASSIGNED. The CHID comes
    // from the natural key's string form.
    private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        //LOG_IN
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        // Only checks that a reply came back; its content is not examined.
        assertNotNull(outputMessage);
    }

    // Reads the work instruction by key and fails unless its auto CHE fetch flag equals the
    // expected value.
    private void validateAutoCheFetch(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1, boolean inRequiredvalue, IEcn4Context inContext) {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        boolean autoCheFetch = workInstruction.isMarkedForAutoCheFetch();

        // For example, the message reads "For <wi> expected autocheFetch true but was false" when
        // the flag is still unset.
        assertEquals(
                String.format("For %s expected autocheFetch %s but was %s",
                        workInstruction.toLogString(), inRequiredvalue ? "true" : "false", autoCheFetch ? "true" : "false"), inRequiredvalue, autoCheFetch);
    }

    // Sends a type 2632 FORM_TRUCK_UNAVAILABLE with TRAL='Y' and AVAL='A' for login 1234. As with
    // login, only a non-null reply is checked.
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        //TRUCK_EQUIPMENT_CHASSIS_ATTACHED
        String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Adds one association record to the yard model's transfer-zone association manager; this file
    // never removes it.
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        // The yard model is taken from the same context used by the rest of the scenario.
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

    // The ASC's natural key is 51, while the database rows the test writes use che_id 'ASC051'.
    private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
    // Truck 724 is the CHID used in every truck message above.
    private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Key holder for work instruction 1, the truck's job; it is used in dispatch, auto CHE fetch
    // and update calls.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Key holder for work instruction 2, the one the ASC is dispatched with.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-999999L);

    // Shared by the polling checks and every batchUpdate call.
    private static final Logger LOGGER = Logger.getLogger(AscCheStatusMessageProcessorSaTestSuite.class);
}
