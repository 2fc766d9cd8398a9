/*
 * Integration tests that drive a truck (CHE 724), an RMG (CHE 720) and an ASC (CHE 51) through
 * moves between yard rows and landside transfer-zone blocks. They send CHE XML messages and assert
 * on the response forms with XPath. They also check domain state such as job step status, move
 * stage and last positions. The ASC side is simulated by writing SQL straight into the status and
 * asc_command_queue tables, and by reading asc_transport_orders and transfer_point_status. Each
 * test keeps its scenario and private helpers inside an anonymous CacheTemplate, while the
 * class-level helpers and fixed keys at the bottom are shared by all tests. Every step asserts the
 * state left by the step before it, so the call order inside each execute is part of the test.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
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
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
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

/**
 * This test class simulates workflow impacting two CHE RMG and Truck. Emulated in both ITV SAT and CHE SAT mode.
 * Validations on messages sent to CHEs.
 */
@Test(groups = "dbintf_functional_flows")
public class ITVASCWorkflowSaTestSuite extends BaseAscTestCase {

  /**
   * Genarates a ITV to ASC work flow simulating RMG and Truck CHE SATS
   *
   * @throws java.io.IOException
   */
  @Test
  public void testITVtoASCWorkflow() throws IOException {
    // Builds the ITV-to-ASC scenario against the DPWA_LOCAL_DBINTF configuration. The helpers
    // below are declared inside this anonymous template, so they are visible only to this test,
    // and they read the enclosing suite's keys and shared helpers directly.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      // Stages run strictly in sequence. First the data is set up. Then the truck receives the job
      // and reaches row 303A01, and RMG 720 lifts TEST0000001 onto it. The truck drives laden, a
      // confirmation at the wrong lane L26 is rejected and L27 is accepted. Finally the ASC pickup
      // is simulated through SQL. Each stage asserts the CHE state the previous stage left, so
      // reordering or dropping a call makes later assertions fail.
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // Fetched here because the helpers and the anonymous IEventCheck pollers below run their
        // transfer_point_status and asc_transport_orders queries through _db.
        _db = AscDbTestHelper.getDbHandler();

        // The move prepared below targets stack slot M27F05.A, while the truck is later told to go
        // to PPOS L27. That is why this M27-to-L27 association is registered before any work is
        // prepared.
        setTransferZoneAssociation("M27", "L27", context);
        // Registers CHASSIS1 with height 2591 mm and length 12192 mm. The transfer_point_status
        // rows checked later still expect null chassis length and height columns in this flow.
        addChassisDetails(null, "CHASSIS1", null,
                "   <chassisDetails>\n" +
                        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                        "    </chassisDetails>", context);
        // Clears the CHASSIS field on TEST0000001 so that the container starts this scenario
        // without a chassis link.
        Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
        containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
        DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
        // Nulls TRAN_GKEY on work instruction 1 before the move is prepared, so the instruction
        // does not carry a transaction link into the dispatch.
        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);
        // Every test in this suite except the two no-trailer tests sets GEN_CHS to "-1" before
        // preparing moves.
        DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", context);
        // The second argument is the origin and the fourth is the destination. The truck first
        // collects at 303A01.A and later delivers at L27, the transfer zone associated with M27.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M27F05.A", context);
        // Uses the class-level helper, which logs 724 in as a truck that reports TRAL='Y' when it
        // becomes available.
        prepareAndLoginTruck(_cheTruckNaturalKey, context);
        // Dispatch has to happen before the truck reports positions, because each following
        // message is accepted only on the form the previous step produced.
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context);
        // Opens move kinds on L27A01 with the ten-character flag string before the RMG works. The
        // later lane confirmations switch L26A01 and then L27A01 to the nine-character "TTTTTTTFF"
        // pattern.
        setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
        // Logs 720 in as the RMG that lifts the container. Its job list must report exactly three
        // jobs, or this call fails before any lifting starts.
        prepareAndLoginRMG(_cheRMGNaturalKey, new String[]{null, "724", null}, context);
        // The RMG can only pick TEST0000001 after the truck is at the row, which is the state
        // assertDriveEmptyToRow leaves.
        selectAndLiftJob(context);
        placeContainerOnTruck(context);
        assertDriveLadenToRow(context);

        // Move kinds are set on L26A01 just before the truck wrongly confirms lane L26. Keep this
        // call paired with assertConfirmBadPos.
        setMoveKindsAllowed("L26A01", "TTTTTTTFF", context);
        assertConfirmBadPos(context);

        // L27A01 gets the same pattern right before the correct lane confirmation. The
        // confirmation then has to succeed and reach FORM_TRUCK_LADEN_AT_DEST.
        setMoveKindsAllowed("L27A01", "TTTTTTTFF", context);
        assertConfirmLane(context);
        // Runs last, because it needs the transfer point row and the auto-fetch flag that
        // assertConfirmLane has just verified.
        handleASCDispatchToLift(context);
      }

      // Dispatches work instruction 1 to truck 724 through DispatcherDelegate. It then sends two
      // type 2609 requests for 724: the first reply must be on FORM_TRUCK_EMPTY_TO_ORIGIN and the
      // second must contain 'No Error'. Last, it rereads the CHE and expects its EC job step to be
      // TO_ROW_TO_COLLECT_CNTR.
      private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        // The work instruction is only checked for existence here. A null fails the test before
        // anything is dispatched.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // Each assertion is given a complete request message, so testing a second XPath against
        // the same form means sending the request again.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        // contains(.,'No Error') accepts surrounding text. Later steps use text()="No Error",
        // which requires the exact text.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        // The job step is read from the CHE domain object, not from the message, so this also
        // confirms that the dispatch updated the CHE record.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Truck 724 reports action B at PPOS 303A01.A while on FORM_TRUCK_EMPTY_TO_ORIGIN. The reply
      // must move it to FORM_TRUCK_EMPTY_AT_ORIGIN, follow-up requests must show the next position
      // L27 and 'No Error', and the job step must become AT_ROW_TO_COLLECT_CNTR.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A01.A'/>" +
                "  </che>" +
                "</message>";
        // The request names formId FORM_TRUCK_EMPTY_TO_ORIGIN, which matches the form asserted at
        // the end of assertReceiveJobOnTruck. This step therefore has to follow that one.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        // PPOS L27 in the reply is the transfer zone linked to M27 at setup, shown as the truck's
        // next destination after collecting.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//position[@PPOS='L27']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // AT_ROW_TO_COLLECT_CNTR is the state selectAndLiftJob and placeContainerOnTruck build on.
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // RMG 720 picks TEST0000001 from FORM_JOB_LIST with action A and must land on FORM_DISPATCH.
      // Follow-up requests from 720 must list the same container and 'No Error'. This depends on
      // prepareAndLoginRMG having fetched the job list first.
      private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        // The double space inside the message tag is whitespace between attributes, so it does not
        // change the parsed XML.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
      }

      // RMG 720 reports action C for TEST0000001 with a position naming CHE 724, JPOS FWD and PPOS
      // NO_SLOT. 720's reply must return to FORM_JOB_LIST, while 724 must get a broadcast of
      // FORM_TRUCK_LADEN_TO_DEST. The truck's own follow-up replies must carry that form, the
      // container, the destination L27 and 'No Error'.
      private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        // The RMG returns to its job list once it has put the container down, not to a form about
        // this job.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // Checked before the truck sends any request, so the form change must reach 724 as a
        // broadcast and not only as the answer to the truck's next request.
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        // The laden truck is sent to L27, the same transfer zone named while it was empty.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//position[@PPOS='L27']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
      }

      // Truck 724 reports action B at PPOS 331A while laden. The reply must ask it to confirm the
      // truck lane, the work must show move stage CARRY_UNDERWAY, and the job step must become
      // TO_ROW_TO_DROP_CNTR.
      private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
        // CARRY_UNDERWAY here contrasts with PLANNED after the lane confirmation, which is
        // asserted in assertConfirmLane.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Confirms lane A of block L26 instead of the L27 destination. The reply's displayMsg must
      // contain 'Unable to update position'. No CHE state is checked, and the next step sends the
      // same form again with L27.
      private void assertConfirmBadPos(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L26' CHID='724' lane='A' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";
        // The XPath literal is wrapped in double quotes so the message text can be matched with
        // contains.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., \"Unable to update position\")]",
                inContext);
      }

      // Works in four steps. It first requires that work instruction 1 is not marked for auto CHE
      // fetch, then confirms lane A of L27 at JPOS CTR. The reply must be FORM_TRUCK_LADEN_AT_DEST
      // with move stage PLANNED at PPOS L27A01. It then rereads the instruction and its fetch and
      // carry CHEs, waits for the L27 landside transfer point row to show the container, and
      // finally requires the auto-fetch flag to be set.
      private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
        // Checked before the confirmation so that, together with the true check at the end, the
        // confirmation step is pinned as the point where the flag turns on.
        validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
        String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//work[@moveStage='PLANNED']", inContext);
        // The lane-level PPOS L27 sent by the truck comes back resolved to cell L27A01.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//position[@PPOS='L27A01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
        TimeUnit.SECONDS.sleep(5); // This is for TP flush.
        // Reread after the sleep so that the checks run on the instruction's current state.
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi);
        WorkExecution wiWe = wi.getWorkExecution();
        // After the lane is confirmed, the stage drops from CARRY_UNDERWAY back to PLANNED.
        assertEquals(WorkExecutionMoveStage.PLANNED, wiWe.getMoveStageEnum());
        WorkExecution workExecution = wi.getWorkExecution();
        // The work execution records 720 as the fetching CHE and 724 as the carrying CHE from the
        // earlier lift-and-place steps.
        assertEquals("720", workExecution.getFetchCheName());
        assertEquals("724", workExecution.getCarryCheName());
        // queryForList's result is converted with toString and compared as one string. Column
        // order in the SELECT, value formatting and the single-row shape must all match the
        // expected text exactly.
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    // The row is addressed by block L27, bay type
                                                    // LANDSIDE, bay 01, tier A and cell A, which is the
                                                    // cell the truck confirmed as L27A01.
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID," +
                                                        "CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    // The guard avoids building the log string when INFO
                                                    // is disabled, and each poll attempt logs what it
                                                    // saw, so a timeout leaves the last rows in the log.
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    // Expected row: TEST0000001 present, STATUS 3,
                                                    // vehicle UTR and every chassis column null. The
                                                    // connected-chassis test expects TEST0000006 in
                                                    // CHASSIS1_ID at this point instead.
                                                    return "[{CONTAINER1_ID=TEST0000001, STATUS=3, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
            , 500, 5000);
        // Fails when waitForEvent does not report the expected row.
        assertTrue(success);

        // The flag must be set once the transfer point shows the container, which is the state
        // handleASCDispatchToLift starts from.
        validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
      }

      // Simulates the ASC lifting the container out of the transfer zone. It sets ASC051 to AUTO
      // and waiting, dispatches work instruction 1 to ASC CHE 51, and expects an ENTERED transport
      // order at TO_GKEY 0. It then steps the command queue and status rows through lowering,
      // landed, hoisting and travelling, and checks the work execution while it is underway and
      // after completion. It ends with the transfer point row and the truck's last yard position.
      private void handleASCDispatchToLift(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);

        // The ASC must be online in AUTO and waiting for instruction before the dispatch below.
        batchUpdate(
                new String[]{
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        // Dispatches through Dispatcher directly, not through DispatcherDelegate as the truck
        // steps do.
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder1);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assert wi != null;
        // Null slots become empty strings, so StorageIndex.getBinNameForSlot is never handed null.
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        assert toSlot != null;
        assert fromSlot != null;
        // Arguments: the ASC's natural key, false, the one-element key list, null, purpose
        // Unknown, then the bin of the destination slot followed by the bin of the origin slot.
        dispatcher.dispatchWorkInstructions(
                cheAsc.getNaturalKey(),
                false,
                keyHolders,
                null,
                CheMovePurpose.Unknown,
                StorageIndex.getBinNameForSlot(toSlot),
                StorageIndex.getBinNameForSlot(fromSlot));

        // Fixed ten-second wait. The following read is a single query with no retry, so the order
        // must be written within that time.
        TimeUnit.SECONDS.sleep(10);
        // This test expects the order at TO_GKEY 0. The command-queue and status updates below use
        // the same 0, so these ids must stay in step with each other.
        String result = _db.queryForList("SELECT CONTAINER_ID,TO_STATUS FROM " +
                "asc_transport_orders WHERE TO_GKEY=0").toString();
        // One row only: TEST0000001 in status ENTERED.
        assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("TO:\n" + result);
        }
        // Each batchUpdate pairs a command-queue change for cq_gkey 0 with a status change for
        // ASC051. This first one also writes to_gkey 0 and cq_gkey 0 onto the status row, which
        // ties the ASC to the order for the steps that follow.
        batchUpdate(
                new String[]{
                    "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                    "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        // Second stage: the sequence status moves to LANDED while the command stays WORKING.
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        // Third stage: pickup_time is stamped and the ASC reports HOISTING CONTAINER.
        batchUpdate(
                new String[]{
                    "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                    "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        // Fourth stage: TRAVELING TO DESTINATION. The work execution check below expects
        // CARRY_UNDERWAY only after this whole sequence, so keep the four updates in order.
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                10,
                LOGGER);

        // The work assignment for this order is looked up by identifier "dbintf:0", which matches
        // the gkey 0 used in the SQL above.
        final String waIdentifier = "dbintf:0";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
          @Override
          public boolean accept(WorkAssignment inCandidate) {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        }, inContext);

        // now get WE through WI
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
          // Reads the assignment's first work instruction inside an AbstractReadAction and hands
          // its work execution back through the ActionResult. The asserts raise an AssertionError
          // only when JVM assertions are enabled.
          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
            assert wa != null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        // With assertions disabled, a null here surfaces as a NullPointerException on the next
        // call instead.
        assert we != null;
        // While the ASC travels, the move is CARRY_UNDERWAY and names all three machines: 720
        // fetched, 724 carried and 51 puts.
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
        assertEquals("720", we.getFetchCheName());
        assertEquals("724", we.getCarryCheName());
        assertEquals("51", we.getPutCheName());

        TimeUnit.SECONDS.sleep(5); // This is for TP not flushing yet. Wait 5 seconds till it picks up during ASC sequence underway.

        // Now query transfer point status
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  // After the ASC pickup, the L27 landside cell must
                                                  // show no container, STATUS 2 and vehicle UTR, with
                                                  // all chassis columns null.
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID," +
                                                        "CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
            , 100, 5000);
        assertTrue(success);

        // Completes command 0 and idles the status row selected by cq_gkey 0 instead of by che_id.
        // This reaches ASC051 only because the first batch set cq_gkey 0 on that row.
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                },
                10,
                LOGGER);


        // Checked on the WorkExecution instance read earlier, without a fresh lookup.
        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

        // Now query transfer point status again
        success = Ecn4Util.waitForEvent(new IEventCheck() {
                                          // The cell must still read empty with STATUS 2 after
                                          // completion. A container reappearing here would fail
                                          // the test.
                                          public boolean eventOccured() {
                                            String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID," +
                                                "CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                " FROM transfer_point_status" +
                                                " WHERE (" +
                                                "BLOCK='L27' AND " +
                                                "BAY_TYPE='LANDSIDE'" +
                                                " AND BAY='01'" +
                                                " AND TIER='A'" +
                                                " AND CELL='A')").toString();
                                            if (LOGGER.isInfoEnabled()) {
                                              LOGGER.info("TPS:\n" + result);
                                            }
                                            return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                          }
                                        }
            , 100, 5000);
        assertTrue(success);

        // Read again through the domain model after all ASC steps.
        final Che trkChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(trkChe);
        CheECState ecState = trkChe.getCheECState();
        String lastChePosition = ecState.getLastYardPosition();
        // L27A01 is the cell the truck confirmed in assertConfirmLane. Completing the ASC move
        // must leave it unchanged.
        assertEquals("L27A01", lastChePosition);
      }


    };
    // execute is never called directly in this class, so this call is what runs the scenario
    // defined above.
    cacheTemplate.initAndExecute();
  }


  /**
   * Generates a ITV to ASC work flow in ITV SAT mode with a connected chassis and simulating a PATCHY move
   *
   * @throws java.io.IOException
   */
  @Test
  public void testITVWithChassisToASCWorkflow() throws IOException {
    // Repeats the ITV-to-ASC flow with the truck towing chassis TEST0000006. The transfer point
    // rows must then report that chassis in CHASSIS1_ID.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      // Differs from the first test in three ways. It creates and converts the chassis TEST0000006
      // and logs the truck in naming it as its trailer. It skips the move-kind setup before the
      // RMG works. It has no wrong-lane step before the L27 confirmation.
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // _db must be set before any helper polls the database.
        _db = AscDbTestHelper.getDbHandler();

        setTransferZoneAssociation("M27", "L27", context);
        addChassisDetails(null, "CHASSIS1", null,
                "   <chassisDetails>\n" +
                        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                        "    </chassisDetails>", context);
        Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
        containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
        DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);
        DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M27F05.A", context);
        // Creates TEST0000006 at slot 331A03.C, using 66 as the key for both its position and the
        // container. The chassis must exist before prepareChassis looks it up.
        createContainerIfNotInDatabase(context, _containerNaturalKey6, "331A03.C", 66);
        // Turns TEST0000006 into a chassis before the truck login names it as the trailer.
        prepareChassis(_containerNaturalKey6, context);
        // Logs 724 in with TRAL carrying TEST0000006 instead of 'Y'.
        prepareAndLoginTruckConnectedToChassis(_cheTruckNaturalKey, context);
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context);
        prepareAndLoginRMG(_cheRMGNaturalKey, new String[]{null, "724", null}, context);
        selectAndLiftJob(context);
        placeContainerOnTruck(context);
        assertDriveLadenToRow(context);
        setMoveKindsAllowed("L27A01", "TTTTTTTFF", context);
        assertConfirmLane(context);
        handleASCDispatchToLift(context);
      }

      // Creates a container position whose LOC_SLOT is inLocStr and key inPkey, then a container
      // whose EQUIPMENT_ID is the natural key's value and whose CONTAINER_POSITION_GKEY is that
      // same inPkey. The position is created first so that the container's reference already
      // points at an existing record.
      private void createContainerIfNotInDatabase(IEcn4Context inContext, final ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey) {
        // The (Object) cast widens singletonMap's value type from String to Object.
        DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocStr));


        Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
        // value() supplies the raw id string, for example "TEST0000006" for _containerNaturalKey6.
        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
        DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
      }

      // Sets EQUIPMENT_TYPE to "40CZ" and Q_EQUIPMENT_TYPE to 'C' on the same container instance,
      // then requires isChassis to be true. The assertion runs only after both updates.
      private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        // 'C' is a char literal, so the map value is boxed as a Character, not a String.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
      }

      // Same dispatch and checks as the first test's version. It is declared again because helpers
      // inside one anonymous template are not visible to another.
      private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Identical to the first test: the truck reports 303A01.A and must end at
      // AT_ROW_TO_COLLECT_CNTR with L27 as its next position.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A01.A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//position[@PPOS='L27']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Same RMG pick of TEST0000001 as in the first test.
      private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
      }

      // Differs from the first test only in the position element. It names CHASSIS TEST0000006
      // instead of JPOS FWD, so the container is placed on the truck's towed chassis.
      private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000006'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // The broadcast to 724 must arrive exactly as in the first test, even with the chassis
        // attached.
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//position[@PPOS='L27']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
      }

      // Same laden report at 331A and the same expected CARRY_UNDERWAY and TO_ROW_TO_DROP_CNTR
      // state as the first test.
      private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }


      // Follows the first test's lane confirmation. In addition, the transfer point row must carry
      // CHASSIS1_ID TEST0000006, and afterwards the chassis itself must be located in the slot
      // named by XpsLogicalBlockPurpose.CITC.
      private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
        validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
        String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//work[@moveStage='PLANNED']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//position[@PPOS='L27A01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
        TimeUnit.SECONDS.sleep(5); // This is for TP flush.
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(wi);
        WorkExecution wiWe = wi.getWorkExecution();
        assertEquals(WorkExecutionMoveStage.PLANNED, wiWe.getMoveStageEnum());
        WorkExecution workExecution = wi.getWorkExecution();
        assertEquals("720", workExecution.getFetchCheName());
        assertEquals("724", workExecution.getCarryCheName());
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID," +
                                                        "CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    // Same as the first test except CHASSIS1_ID, which
                                                    // must now be TEST0000006. Length and height remain
                                                    // null.
                                                    return "[{CONTAINER1_ID=TEST0000001, STATUS=3, VEHICLE_TYPE=UTR, CHASSIS1_ID=TEST0000006, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
            , 500, 5000);
        assertTrue(success);
        // Reread by natural key after the poll, so the location reflects the lane confirmation.
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey6, inContext);
        assertNotNull(chassis);
        // The chassis is now in the CITC logical block, not in its starting slot 331A03.C.
        assertEquals(XpsLogicalBlockPurpose.CITC.getName(), chassis.getLocSlot());
        validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
      }

      // Same ASC simulation as the first test. The difference is that both transfer point checks
      // expect TEST0000006 to stay recorded in CHASSIS1_ID after the container is lifted off.
      private void handleASCDispatchToLift(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);

        batchUpdate(
                new String[]{
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder1);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assert wi != null;
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        assert toSlot != null;
        assert fromSlot != null;
        dispatcher.dispatchWorkInstructions(
                cheAsc.getNaturalKey(),
                false,
                keyHolders,
                null,
                CheMovePurpose.Unknown,
                StorageIndex.getBinNameForSlot(toSlot),
                StorageIndex.getBinNameForSlot(fromSlot));

        TimeUnit.SECONDS.sleep(10);
        String result = _db.queryForList("SELECT CONTAINER_ID,TO_STATUS FROM " +
                "asc_transport_orders WHERE TO_GKEY=0").toString();
        // The order must again be TO_GKEY 0 for TEST0000001, so this test also depends on the ids
        // starting from 0.
        assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("TO:\n" + result);
        }
        batchUpdate(
                new String[]{
                    "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                    "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                10,
                LOGGER);

        final String waIdentifier = "dbintf:0";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
          @Override
          public boolean accept(WorkAssignment inCandidate) {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        }, inContext);

        // now get WE through WI
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
            assert wa != null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        assert we != null;
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
        assertEquals("720", we.getFetchCheName());
        assertEquals("724", we.getCarryCheName());
        assertEquals("51", we.getPutCheName());

        TimeUnit.SECONDS.sleep(5); // This is for TP not flushing yet. Wait 5 seconds till it picks up during ASC sequence underway.

        // Now query transfer point status
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID," +
                                                        "CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    // Unlike the first test, the chassis stays recorded
                                                    // in the cell once the container has gone.
                                                    return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=TEST0000006, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
            , 100, 5000);
        assertTrue(success);

        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                },
                10,
                LOGGER);


        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

        // Now query transfer point status again
        success = Ecn4Util.waitForEvent(new IEventCheck() {
                                          public boolean eventOccured() {
                                            String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE,CHASSIS1_ID," +
                                                "CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                " FROM transfer_point_status" +
                                                " WHERE (" +
                                                "BLOCK='L27' AND " +
                                                "BAY_TYPE='LANDSIDE'" +
                                                " AND BAY='01'" +
                                                " AND TIER='A'" +
                                                " AND CELL='A')").toString();
                                            if (LOGGER.isInfoEnabled()) {
                                              LOGGER.info("TPS:\n" + result);
                                            }
                                            return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=TEST0000006, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                          }
                                        }
            , 100, 5000);
        assertTrue(success);

        // The truck's last yard position is checked the same way as without a chassis.
        final Che trkChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(trkChe);
        CheECState ecState = trkChe.getCheECState();
        String lastChePosition = ecState.getLastYardPosition();
        assertEquals("L27A01", lastChePosition);
      }

    };
    cacheTemplate.initAndExecute();
  }

  /**
   * Generates a ASC to ITV work flow simulating PATCHY moves in ITV SAT mode
   *
   * @throws java.io.IOException
   */
  @Test
  public void testASCtoITVWorkflow() throws IOException {
    // Reverses the direction. TEST0000001 moves from M27F35.A to yard slot 303A01.A, and a second
    // instruction for the same container targets L27A01.A for the ASC leg. The truck collects at
    // L27 after the ASC has set the container down.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        // The same context feeds every helper below, including the anonymous pollers, through the
        // inContext parameters.
        final IEcn4Context context = inBootstrap.getContext();

        _db = AscDbTestHelper.getDbHandler();

        setTransferZoneAssociation("M27", "L27", context);
        addChassisDetails(null, "CHASSIS1", null,
                "   <chassisDetails>\n" +
                        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                        "    </chassisDetails>", context);
        Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
        containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
        DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        // MOVE_NUMBER is given as a Double (2D) and TRAN_GKEY is cleared, both on instruction 1
        // before its move is prepared.
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, context);
        DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", context);
        // Origin M27F35.A and destination 303A01.A. The job sent to the truck therefore goes from
        // L27A01 to 303A01.A.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", context);
        // Instruction 2 moves the same container to L27A01.A. Later handleASCDispatchToSet
        // dispatches it to the ASC, while instruction 1 goes to the truck.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 1, 1, "L27A01.A", context);
        prepareAndLoginTruck(_cheTruckNaturalKey, context);
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context);
        // Two invalid lanes are tried before any move kinds are set. Both must be rejected by lane
        // validation with the lane value quoted in the message.
        assertConfirmBadLane(context);
        assertConfirmBadLane2(context);
        // Same pairing as in the first test: L26A01 is set just before the wrong-position attempt,
        // and L27A01 just before the valid confirmation.
        setMoveKindsAllowed("L26A01", "TTTTTTTFF", context);
        assertConfirmBadPos(context);
        setMoveKindsAllowed("L27A01", "TTTTTTTFF", context);
        assertConfirmLane(context);
        // The ASC leg runs after the truck is at the transfer zone and before the truck's laden
        // checks, which wait for the ASC to finish.
        handleASCDispatchToSet(context);
        assertDriveLadenToRow(context);
        assertDriveLadenAtRow(context);
      }

      // Compares full expected XML rather than single XPaths. One string is the form pushed after
      // dispatch (ack N, MSID -1). The other is the reply to a type 2609 request (ack Y, MSID 8).
      // Both list the job from L27A01 (type from) to 303A01.A (type to), so any change to pools,
      // container attributes or positions in the truck message must be made in both strings.
      private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY'" +
                " OPMD='TRUCK' CHASSIS='BOMBCART'  status='Working' userID='1234' locale='en_US'>    <pool name='UNASSIGNED'>      <list count='6' type='pow'>" +
                "        <pow name='K32' mode='Manual'/>        <pow name='K33' mode='Manual'/>        <pow name='K34' mode='Manual'/>        <pow name='K35' mode='Manual'/>" +
                "        <pow name='K36' mode='Manual'/>        <pow name='UNASSIGNED' mode='OptimizeStrads'/>      </list>    </pool>    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' ingress='HIGH'  ingressTierwise='L2H0'>" +
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' QCAT='E' MNRS='' EQTP='2000' " +
                "        HGHT='2590' LOPR='MSK' TRKC=''  " +
                "        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' " +
                "         RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0' />        <position PPOS='L27A01' refID='Y.MAIN:L27.01.A.A' " +
                "AREA='L2701' AREA_TYPE='YardLSTZ'         type='from' DOOR='A'/>\n" +
                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow'         type='to' DOOR='Y'/>\n" +
                "      </job>    </work>    <displayMsg msgID='0'>No Error</displayMsg>  </che></message>";
        String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>  <che CHID='724' equipType='TRUCK'" +
                " MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' userID='1234' locale='en_US'>" +
                "    <pool name='UNASSIGNED'>      <list count='6' type='pow'>        <pow name='K32' mode='Manual'/>" +
                "        <pow name='K33' mode='Manual'/>        <pow name='K34' mode='Manual'/>" +
                "        <pow name='K35' mode='Manual'/>        <pow name='K36' mode='Manual'/>" +
                "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>      </list>    </pool>" +
                "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED' ingress='HIGH'  ingressTierwise='L2H0'>" +
                "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' QCAT='E' MNRS='' EQTP='2000'" +
                " HGHT='2590' LOPR='MSK' TRKC=''         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
                " RMRK=''          JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>        <position PPOS='L27A01' refID='Y.MAIN:L27.01.A.A' " +
                "AREA='L2701' AREA_TYPE='YardLSTZ' type='from' DOOR='A'/>\n" +
                "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                "      </job>    </work>    <displayMsg msgID='0'>No Error</displayMsg>  </che></message>";
        // Passes the instruction list, the expected push, the request and the expected reply
        // together. Dispatch and both comparisons happen inside this single call.
        assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), outputMsgPush,
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", outputMsgPing, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // The job step after dispatch is the same as in the ITV-to-ASC direction.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // The truck reports L27 and is asked to confirm its lane straight away. The job step stays
      // TO_ROW_TO_COLLECT_CNTR until assertConfirmLane, where it becomes AT_ROW_TO_COLLECT_CNTR.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        // Trucker acknowledges appointment and authorizes it
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27'/>" +
                "  </che>" +
                "</message>";
        // In this direction the origin is the transfer zone itself, so the truck goes to lane
        // confirmation without an at-origin form first.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Sends lane 'Q' for L27. The displayMsg must contain "'Q' is an invalid lane". The XPath
      // literal is double-quoted so it can contain the single quotes.
      private void assertConfirmBadLane(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27' CHID='724' lane='Q' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., \"'Q' is an invalid lane\")]", inContext);
      }

      // Sends an empty lane attribute. The displayMsg must contain "'' is an invalid lane", which
      // shows an empty value is rejected rather than treated as missing.
      private void assertConfirmBadLane2(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27' CHID='724' lane='' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., \"'' is an invalid lane\")]", inContext);
      }

      // Same wrong-block check as in the ITV-to-ASC test: lane A of L26 must produce 'Unable to
      // update position'.
      private void assertConfirmBadPos(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L26' CHID='724' lane='A' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., \"Unable to update position\")]",
                inContext);
      }

      // Confirms lane A of L27. The truck must reach FORM_TRUCK_EMPTY_AT_ORIGIN and
      // AT_ROW_TO_COLLECT_CNTR, with last yard position L27A01 and last position "Y:L27A01". The
      // L27 landside cell must then read empty with STATUS 2 and UTR, and the auto-fetch flag of
      // instruction 1 must go from false to true across these steps.
      private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
        validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
        String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        // The yard position is the bare cell, while getLastPosition adds the "Y:" prefix to the
        // same cell.
        assertEquals("L27A01", che.getCheECState().getLastYardPosition());
        assertEquals("Y:L27A01", che.getCheECState().getLastPosition());
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE," +
                                                        "CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    // The truck is empty at this point, so no container
                                                    // is expected in the cell yet. The ASC places it in
                                                    // the next step.
                                                    return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
                , 500, 5000);
        assertTrue(success);
        validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
      }

      // Dispatches instruction 2, whose destination is L27A01.A, to ASC 51. It uses the same SQL
      // sequence and gkey 0 as the lift scenario. It checks only the transport order and the move
      // stages, and leaves the transfer point row to assertDriveLadenToRow.
      private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);
        batchUpdate(
                new String[]{
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder2);
        // Instruction 2 is the ASC leg. Its slots supply the bin names for the dispatch.
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assert wi != null;
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        assert toSlot != null;
        assert fromSlot != null;
        dispatcher.dispatchWorkInstructions(
                cheAsc.getNaturalKey(),
                false,
                keyHolders,
                null,
                CheMovePurpose.Unknown,
                StorageIndex.getBinNameForSlot(toSlot),
                StorageIndex.getBinNameForSlot(fromSlot));

        TimeUnit.SECONDS.sleep(10);
        String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM " +
                "asc_transport_orders WHERE TO_GKEY=0").toString();
        // The order holds TEST0000001 in ENTERED, so this leg also expects TO_GKEY 0.
        assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("TO:\n" + result);
        }
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                10,
                LOGGER);


        final String waIdentifier = "dbintf:0";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
          @Override
          public boolean accept(WorkAssignment inCandidate) {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        }, inContext);

        // now get WE through WI
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
            assert wa != null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        assert we != null;
        // No fetch, carry or put names are checked in this direction.
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                },
                10,
                LOGGER);


        // The same WorkExecution instance read above must now report COMPLETE.
        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

    }

     // Sends no request. After the ASC completes, 724 must receive a broadcast of
     // FORM_TRUCK_LADEN_TO_DEST, its job step must be TO_ROW_TO_DROP_CNTR, and the L27 landside
     // cell must hold TEST0000001 with STATUS 3.
     private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) {
       assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

      final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
      assertNotNull(che);
      assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

      // Polls for the ASC having set the container down in the cell the truck confirmed.
      boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE," +
                                                        "CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    return "[{CONTAINER1_ID=TEST0000001, STATUS=3, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
                , 500, 5000);
        assertTrue(success);
      }

      // The truck reports action B at PPOS 303A while laden. The reply must be
      // FORM_TRUCK_LADEN_AT_DEST, the job step AT_ROW_TO_DROP_CNTR and the last position "Y:303A".
      private void assertDriveLadenAtRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
        // The row-level PPOS 303A is stored as sent, with only the "Y:" prefix added.
        assertEquals("Y:303A", cheECState.getLastPosition());

              boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE," +
                                                        "CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    // The cell still names TEST0000001 but now with
                                                    // STATUS 0 rather than the 3 seen before the truck
                                                    // left.
                                                    return "[{CONTAINER1_ID=TEST0000001, STATUS=0, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
                , 500, 5000);
        assertTrue(success);

      }
    };
    cacheTemplate.initAndExecute();
  }

  /**
   * Generates a ASC to ITV work flow for dealing with two 20 ft containers in ITV SAT mode.
   *
   * @throws java.io.IOException
   */
  @Test
  public void test2x20ASCtoITVConfirmTruck() throws IOException {
    // Two inbound moves are offered to one truck: TEST0000001 from M27A01.A to 303A01.A, and
    // TEST0000002 from M26A01.A to 303A03.A. The truck parks its trailer, heads to L26 and
    // confirms there.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();
        setTransferZoneAssociation("M27", "L27", context);
        // Both stack blocks need an association, because the two moves start in M27 and M26.
        setTransferZoneAssociation("M26", "L26", context);
        // L26A01 is opened before the truck confirms lane L26 in assertConfirmSecPos.
        setMoveKindsAllowed("L26A01", "TTTTTTTTTT", context);
        DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", context);

        // two inbounds
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27A01.A", _workInstructionKeyHolder1, "303A01.A", context);
        // The second instruction's key is written inline here and again in dispatchJobTo724. The
        // two literals must stay equal.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M26A01.A", WorkInstructionKeyHolder.get(-203975136L), "303A03.A", context);

        // Resolves to the prepareAndLoginTruck declared inside this template, not the class-level
        // one, because Java looks for the method name in the innermost enclosing class first.
        prepareAndLoginTruck(_cheTruckNaturalKey, context);

        dispatchJobTo724(context);
        assertDriveEmptyToRow(context);
        assertConfirmSecPos(context);
      }

      // Differs from the class-level version only in the availability step, which always sends
      // CHID 724 whatever inEqid is.
      private void prepareAndLoginTruck(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
        assertNotNull(che);
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipment("724", inContext);
      }

      // Sends availability with TRAL='Y' for a CHE id given as a plain string.
      private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }


      // Dispatches both instructions to 724 in one DispatchRequestProcessor call. The next step is
      // the truck parking its trailer.
      private void dispatchJobTo724(IEcn4Context inContext) {
        final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        try {
          dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1, WorkInstructionKeyHolder.get(-203975136L)), null);
        } catch (Ecn4Exception e) {
        }
      }

      // The truck first parks its trailer at 302A06.A with action Park and must come back on
      // FORM_TRUCK_EMPTY_TO_ORIGIN. It then reports L26 and must be asked to confirm its lane
      // while still TO_ROW_TO_COLLECT_CNTR.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
         // park the trailer first
        final String inputMsg1 = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='Park'>" +
                "    <position PPOS='302A06.A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L26'/>" +
                "  </che>" +
                "</message>";
        // L26 is the transfer zone linked to M26, the origin of the second inbound move.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        // Sends the L26 report a second time. The confirm-lane reply must now carry a work element
        // with count 1, even though two instructions were dispatched.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']//work[@count='1']", inContext);
      }


      // Confirms lane A of L26. The truck must reach FORM_TRUCK_EMPTY_AT_ORIGIN with last yard
      // position L26A01 and last position "Y:L26A01".
      private void assertConfirmSecPos(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L26' CHID='724' lane='A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals("L26A01", che.getCheECState().getLastYardPosition());
        assertEquals("Y:L26A01", che.getCheECState().getLastPosition());
      }


    };
    cacheTemplate.initAndExecute();
  }

  /**
   * Same as previous tests but in a 2 x 20 feet mode. Generates a ASC to ITV work flow for dealing with two 20 ft containers in ITV SAT mode.
   *
   * @throws java.io.IOException
   */
  @Test
  public void testASCtoITV2x20Workflow() throws IOException {
    // A twin variant. Two containers are carried on one truck from the L27 transfer zone to
    // 303A01.A and 303A03.A. Each container has a separate ASC leg into L27A01.A, and those legs
    // are run one after the other.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        _db = AscDbTestHelper.getDbHandler();
        setTransferZoneAssociation("M27", "L27", context);
        DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", context);
        addChassisDetails(null, "CHASSIS1", null,
                "   <chassisDetails>\n" +
                        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                        "    </chassisDetails>", context);
        Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
        containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
        DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);

        // Only L27A01 is configured, because every step of this test uses L27.
        setMoveKindsAllowed("L27A01", "TTTTTTTFF", context);

        // two inbounds twin
        prepareTwinMoves(context);

        // Resolves to the class-level prepareAndLoginTruck, because this template declares none of
        // its own.
        prepareAndLoginTruck(_cheTruckNaturalKey, context);
        assertReceiveJobOnTruck(context);
        assertDriveEmptyToRow(context);
        assertConfirmLane(context);
        handleASCDispatchToSet(context);
        // Must follow handleASCDispatchToSet. It skips the ASC status setup and expects the next
        // ids, TO_GKEY 1 and cq_gkey 1.
        handleASCDispatchToSet2(context);
      }

      // Builds four instructions. Instruction 1 takes TEST0000001 from M27F35.A to 303A01.A and
      // instruction 2 takes it to L27A01.A. Instruction 3 takes TEST0000002 from M27F33.A to
      // 303A03.A and instruction 4 takes it to L27A01.A. Instructions 1 and 3 are then paired as
      // twins for the truck, and 2 and 4 are later dispatched to the ASC.
      private void prepareTwinMoves(@NotNull IEcn4Context inContext) {
        Map<MetafieldId, Object> wiValues1 = new HashMap<MetafieldId, Object>();
        wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1D);
        wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", inContext);
        // createWorkInstruction must run before prepareMove is given instruction 2, so that the
        // key exists when the move is prepared.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _workInstructionKeyHolder2, 3, 3, "L27A01.A", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder2, "L27A01.A", inContext);


        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey2, _workInstructionKeyHolder3, 2, 2, "303A03.A", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F33.A", _workInstructionKeyHolder3, "303A03.A", inContext);
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey2, _workInstructionKeyHolder4, 4, 4, "L27A01.A", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F33.A", _workInstructionKeyHolder4, "L27A01.A", inContext);
        // Pairs the two truck legs with their destinations 303A01.A and 303A03.A. The truck
        // dispatch below sends exactly these two instructions.
        WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A01.A", _workInstructionKeyHolder3, "303A03.A", inContext);
      }

      // Dispatches instructions 1 and 3 together. The truck's form must list both TEST0000001 and
      // TEST0000002 with 'No Error', and the job step must be TO_ROW_TO_COLLECT_CNTR.
      private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder3), null);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                "  <che CHID='724'/>" +
                "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Same lane request as the single-container ASC-to-ITV test. Both containers share the L27
      // transfer zone.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        // Trucker acknowledges appointment and authorizes it
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }


      // Auto-fetch must be off for both twin instructions before the confirmation and on for both
      // afterwards. The cell checks and the state checks match the single-container case.
      private void assertConfirmLane(@NotNull IEcn4Context inContext) throws Exception {
        validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
        validateAutoCheFetch(_workInstructionKeyHolder3, false, inContext);
        String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
        assertEquals("L27A01", che.getCheECState().getLastYardPosition());
        assertEquals("Y:L27A01", che.getCheECState().getLastPosition());

        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                                                  public boolean eventOccured() {
                                                    String result = _db.queryForList("SELECT CONTAINER1_ID,STATUS,VEHICLE_TYPE," +
                                                        "CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM" +
                                                        " FROM transfer_point_status" +
                                                        " WHERE (" +
                                                        "BLOCK='L27' AND " +
                                                        "BAY_TYPE='LANDSIDE'" +
                                                        " AND BAY='01'" +
                                                        " AND TIER='A'" +
                                                        " AND CELL='A')").toString();
                                                    if (LOGGER.isInfoEnabled()) {
                                                      LOGGER.info("TPS:\n" + result);
                                                    }
                                                    return "[{CONTAINER1_ID=null, STATUS=2, VEHICLE_TYPE=UTR, CHASSIS1_ID=null, CHASSIS1_LENGTH_CM=null, CHASSIS1_HEIGHT_CM=null}]".equals(result);
                                                  }
                                                }
                , 500, 5000);
        assertTrue(success);
        validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
        validateAutoCheFetch(_workInstructionKeyHolder3, true, inContext);
      }

      // Runs the first ASC leg with instruction 2 for TEST0000001 and ids 0. It finishes by
      // checking the ASC's last yard position.
      private void handleASCDispatchToSet(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);
        batchUpdate(
                new String[]{
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        // Only instruction 2 is sent to the ASC here. Instruction 4 follows in
        // handleASCDispatchToSet2.
        keyHolders.add(_workInstructionKeyHolder2);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        assert wi != null;
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        assert toSlot != null;
        assert fromSlot != null;
        dispatcher.dispatchWorkInstructions(
                cheAsc.getNaturalKey(),
                false,
                keyHolders,
                null,
                CheMovePurpose.Unknown,
                StorageIndex.getBinNameForSlot(toSlot),
                StorageIndex.getBinNameForSlot(fromSlot));

        TimeUnit.SECONDS.sleep(10);
        String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM " +
                "asc_transport_orders WHERE TO_GKEY=0").toString();
        assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("TO:\n" + result);
        }
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                10,
                LOGGER);

        final String waIdentifier = "dbintf:0";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
          @Override
          public boolean accept(WorkAssignment inCandidate) {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        }, inContext);

        // now get WE through WI
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
            assert wa != null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        assert we != null;
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                },
                10,
                LOGGER);


        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
        // cheAsc was read at the start of this method and is checked here after completion.
        CheECState ecState = cheAsc.getCheECState();
        final String locSlot = ecState.getLastYardPosition();
        // The ASC's yard position keeps the tier suffix ".A", unlike the truck's "L27A01".
        assertEquals("L27A01.A", locSlot);
      }


      // Second ASC leg for TEST0000002 using instruction 4. It reuses the status row already set
      // to AUTO by the first leg, and all ids become 1: TO_GKEY 1, cq_gkey 1 and identifier
      // "dbintf:1". The ASC must again end at L27A01.A.
      private void handleASCDispatchToSet2(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
        Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
        assertNotNull(cheAsc);
        Dispatcher dispatcher = new Dispatcher(inContext);
        List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
        keyHolders.add(_workInstructionKeyHolder4);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder4.getKey(), inContext);
        assert wi != null;
        String toSlot = wi.getLocSlot() != null ? wi.getLocSlot() : "";
        String fromSlot = wi.getFromLocSlot() != null ? wi.getFromLocSlot() : "";
        dispatcher.dispatchWorkInstructions(
                cheAsc.getNaturalKey(),
                false,
                keyHolders,
                null,
                CheMovePurpose.Unknown,
                StorageIndex.getBinNameForSlot(toSlot),
                StorageIndex.getBinNameForSlot(fromSlot));

        TimeUnit.SECONDS.sleep(10);
        String result = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM " +
                "asc_transport_orders WHERE TO_GKEY=1").toString();
        // The second order must be the next id, 1, and hold TEST0000002.
        assertEquals("[{CONTAINER_ID=TEST0000002, TO_STATUS=ENTERED}]", result);
        if (LOGGER.isInfoEnabled()) {
          LOGGER.info("TO:\n" + result);
        }
        // Writes to_gkey 1 and cq_gkey 1 onto ASC051's status row. The final idle update selects
        // that row through cq_gkey 1.
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 1",
                        "update status set to_gkey = 1, cq_gkey = 1, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 1",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 1",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                5,
                LOGGER);
        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 1",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                },
                10,
                LOGGER);

        // Must match the gkey 1 used in the SQL for this leg.
        final String waIdentifier = "dbintf:1";
        WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
          @Override
          public boolean accept(WorkAssignment inCandidate) {
            return waIdentifier.equals(inCandidate.getIdentifier());
          }
        }, inContext);

        // now get WE through WI
        WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
          @Override
          protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
            assert wa != null;
            WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
            assert firstWorkInstruction != null;
            inResult.setResultValue(firstWorkInstruction.getWorkExecution());
          }
        }.execute().getResultValue();
        assert we != null;
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

        batchUpdate(
                new String[]{
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 1",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 1"
                },
                10,
                LOGGER);


        assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
        CheECState ecState = cheAsc.getCheECState();
        final String locSlot = ecState.getLastYardPosition();
        // Both containers go to the same cell, so the ASC ends at L27A01.A again.
        assertEquals("L27A01.A", locSlot);
      }

    };
    cacheTemplate.initAndExecute();
  }

  /**
   * A truck without a trailer dispatched to an ASC transfer zone job must first fetch the chassis.
   */
  @Test
  public void testTruckNoTrailerDispatchASCTransferZone() {
    // TEST0000001 is turned into a chassis, and a move from M27F05.A to M25F05.A is prepared for
    // it. The truck logs in with TRAL='N', so its job must first be FORM_TRUCK_FETCH_TRAILER.
    // After the container's position is set to L25, the truck reports pulling chassis TEST0000001
    // at M27 and must move on to FORM_TRUCK_EMPTY_TO_ORIGIN.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Runs first so that the container is a chassis before any move or dispatch refers to it.
        prepareChassis("TEST0000001", context);
        setTransferZoneAssociation("M27", "L27", context);
        setTransferZoneAssociation("M25", "L25", context);
        addChassisDetails(null, "CHASSIS1", null,
                "   <chassisDetails>\n" +
                        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>\n" +
                        "    </chassisDetails>", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "M25F05.A", context);

        // Logs in with TRAL='N', the condition that makes the dispatched job start with a trailer
        // fetch.
        prepareAndLoginTruckNoTrailer(_cheTruckNaturalKey, context);
        assertReceiveJobOnTruckRequiringChassisFetch(context);
        // Changes TEST0000001's position to L25 between the dispatch and the chassis pickup.
        DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(_containerNaturalKey1.toString()), "L25", context);
        assert724AcknowledgesPullingChassis(context);
      }

      // Same conversion as the chassis test's helper, but the container is looked up from an
      // equipment id string.
      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
      }

      private void assertReceiveJobOnTruckRequiringChassisFetch(@NotNull IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // processRequest's result is turned into its tree string and checked with assertXPath. The
        // form must be FORM_TRUCK_FETCH_TRAILER, since the truck logged in without a trailer.
        String outputMsg = processRequest("<message type='2609' MSID='8'>  <che CHID='724'/></message>", inContext).getTreeString();
        assertXPath("/message[@formId='FORM_TRUCK_FETCH_TRAILER']", outputMsg);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000001']", inContext);
      }

      // The truck reports action U at PPOS M27 with CHASSIS TEST0000001 on
      // FORM_TRUCK_FETCH_TRAILER. The first reply must be FORM_TRUCK_EMPTY_TO_ORIGIN, and the che
      // element of the second must carry CHASSIS TEST0000001. The job step must then be
      // TO_ROW_TO_COLLECT_CNTR.
      private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='M27' CHASSIS='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        // The same request is sent again. The reply must show the truck now towing TEST0000001.
        assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  /**
   * A truck without a trailer that is already at the row goes straight to empty-at-origin once it has pulled the chassis.
   */
  @Test
  public void testTruckToEmptyAtIfTruckAlreadyAtRow() {
    // Like the previous test, but the truck's last yard position is set to L27 before login and
    // the job is for instruction 2 (TEST0000002). Pulling the chassis at L27 must take the truck
    // straight to FORM_TRUCK_EMPTY_AT_ORIGIN and AT_ROW_TO_COLLECT_CNTR, not to the to-origin
    // form.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        prepareChassis("TEST0000001", context);
        setTransferZoneAssociation("M27", "L27", context);
        setTransferZoneAssociation("M25", "L25", context);
        // Instruction 2 has to be created before prepareMove refers to it.
        WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey2, _workInstructionKeyHolder2, 2, 2, "303A03.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F05.A", _workInstructionKeyHolder2, "M25F05.A", context);
        // Sets the last yard position to L27 before login, so the truck is already recorded at the
        // origin transfer zone.
        prepareAndLoginTruckNoTrailerSetLastPos(_cheTruckNaturalKey, context);
        assertReceiveJobOnTruckRequiringChassis(context);
        assert724PullingChassis(context);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
      }

      // Dispatches instruction 2. The truck without a trailer must still be sent to fetch one
      // first, with TEST0000002 in the job.
      private void assertReceiveJobOnTruckRequiringChassis(@NotNull IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder2), null);
        String outputMsg = processRequest("<message type='2609' MSID='8'>  <che CHID='724'/></message>", inContext).getTreeString();
        assertXPath("/message[@formId='FORM_TRUCK_FETCH_TRAILER']", outputMsg);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000002']", inContext);
      }

      // the truck pulls the chassis at its current row and is then at the origin
      private void assert724PullingChassis(IEcn4Context inContext) throws Exception {
        // The request has no formId and reports PPOS L27, which equals the last yard position set
        // at login.
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='724' action='U'>" +
                "    <position PPOS='L27' CHASSIS='TEST0000001'/>" +
                "  </che>" +
                "</message>";

        // Compare the previous test. There the truck reported M27 and got
        // FORM_TRUCK_EMPTY_TO_ORIGIN, while here it is already at L27 and arrives at origin
        // directly.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='TEST0000001']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  /**
   * Makes the CHE a truck in TRUCK operating mode, logs it in, then makes it available with
   * TRAL='Y'. The kind and mode are stored as each enum's ordinal widened to long, so reordering
   * CheKind or CheOperatingMode constants changes what gets written.
   */
  private void prepareAndLoginTruck(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
    assertNotNull(che);
    // The field name is passed as a string, so the compiler does not check it against Che.
    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    loginEquipment(inEqid, inContext);
    becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
  }

  /**
   * Same setup as prepareAndLoginTruck, but availability names the chassis TEST0000006 as the
   * trailer.
   */
  private void prepareAndLoginTruckConnectedToChassis(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
    assertNotNull(che);
    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    loginEquipment(inEqid, inContext);
    becomeAvailableTruckWithChassisAttached(inEqid, inContext);
  }

  /**
   * Sets the last yard position to L27 on the EC state before the kind, mode and login steps, then
   * becomes available with no trailer.
   */
  private void prepareAndLoginTruckNoTrailerSetLastPos(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
    assertNotNull(che);
    che.getECState().setLastYardPosition("L27");
    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    loginEquipment(inEqid, inContext);
    becomeAvailableTruckEquipmentNoTrailer(inEqid, inContext);
  }

  /**
   * Same as prepareAndLoginTruck except that availability sends TRAL='N'.
   */
  private void prepareAndLoginTruckNoTrailer(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
    assertNotNull(che);
    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    loginEquipment(inEqid, inContext);
    becomeAvailableTruckEquipmentNoTrailer(inEqid, inContext);
  }

  /**
   * Sends a type 2632 FORM_LOGIN message with AVAL 'L', user 1234 and pool UNASSIGNED. Only a
   * non-null reply is required, so a refused login surfaces later in the first form assertion.
   */
  private void loginEquipment(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + inEqid + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Reads the work instruction by key and requires isMarkedForAutoCheFetch to equal
   * inRequiredvalue. On a mismatch the message quotes the instruction's toLogString and both
   * values.
   */
  private void validateAutoCheFetch(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1, boolean inRequiredvalue, IEcn4Context inContext) {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
    assertNotNull(workInstruction);
    boolean autoCheFetch = workInstruction.isMarkedForAutoCheFetch();
    assertEquals(String.format("For %s expected autocheFetch %s but was %s", workInstruction.toLogString(), inRequiredvalue ? "true" : "false", autoCheFetch ? "true" : "false"), inRequiredvalue, autoCheFetch);
  }

  /**
   * Availability with TRAL='Y'. The three availability helpers differ only in the TRAL value: 'Y',
   * a chassis id, or 'N'.
   */
  private void becomeAvailableTruckEquipmentChassisAttached(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='Y'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * TRAL carries _containerNaturalKey6's string form, so this helper is tied to the chassis that
   * testITVWithChassisToASCWorkflow creates and converts.
   */
  private void becomeAvailableTruckWithChassisAttached(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey6.toString() + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Availability with TRAL='N', which the no-trailer tests rely on to get
   * FORM_TRUCK_FETCH_TRAILER.
   */
  private void becomeAvailableTruckEquipmentNoTrailer(@NotNull final CheNaturalKey inEqid, @NotNull final IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inEqid + "' TRAL='N'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Sets the CHE up as an RMG in REQUIRE_HANDLER mode without a POW, logs it in, makes it available and
   * requests its job list.
   */
  private void prepareAndLoginRMG(@NotNull CheNaturalKey inRmgNaturalKey, @NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
    // The RMG is set to REQUIRE_HANDLER mode and its _powRef and _pow fields are reset before
    // login, so the job list request below runs without a POW.
    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inRmgNaturalKey, inContext);
    assertNotNull(liftChe);
    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
    Ecn4Util.setValue(liftChe, "_powRef", null);
    Ecn4Util.setValue(liftChe, "_pow", 0L);

    loginRMG(inRmgNaturalKey, inContext);
    becomeAvailableRMG(inRmgNaturalKey, inContext);
    // Must be the last step, because the job list is requested from a logged-in, available RMG.
    joblistRMG(inRmgNaturalKey, inTransports, inContext);
  }

  private void loginRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
    loginEquipment(inCheId, inContext);
  }

  private void becomeAvailableRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Sends a type 2724 request on FORM_IDLE with an empty joblist element. The reply's joblist must
   * report totalCnt '3', so a change in the test data's job count breaks every test that logs in
   * the RMG.
   */
  private void joblistRMG(@NotNull final CheNaturalKey inCheID, @NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[che/joblist/@totalCnt='3']", inContext);
  }

  /**
   * Adds an association record between the stack block and the transfer-zone block to the yard
   * model's TZ association manager. Tests call this before preparing moves that start or end in
   * the stack block.
   */
  private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
    IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
    // A missing yard model triggers an AssertionError only when JVM assertions are enabled.
    assert yardModel != null;
    IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
    XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
    tzAssocManager.addRecord(xpsTransferZoneAssociation);

  }

  /**
   * ASC CHE 51. The SQL updates address che_id 'ASC051', and the work execution must report put
   * CHE "51".
   */
  private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
  /**
   * Truck CHE 724. The CHE_724_NK lookups and the CHID '724' messages refer to the same CHE.
   */
  private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
  /**
   * RMG CHE 720, the fetch CHE recorded on the work execution.
   */
  private final CheNaturalKey _cheRMGNaturalKey = CheNaturalKey.get("720");
  /**
   * TEST0000001 is the main container in every test, and the no-trailer tests turn it into a
   * chassis.
   */
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  /**
   * The chassis towed in testITVWithChassisToASCWorkflow. It is created at slot 331A03.C with key
   * 66.
   */
  private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
  /**
   * Instruction 1 is never created by these tests, so it must already exist. Instructions 2 to 4
   * are created with WorkFlowTestUtil.createWorkInstruction in each test before they are used.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-999999L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-999998L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-999997L);

  /**
   * Used by the polling checks and batchUpdate calls. The INFO guards keep result strings from
   * being built when INFO logging is off.
   */
  private static final Logger LOGGER = Logger.getLogger(ITVASCWorkflowSaTestSuite.class);
}
