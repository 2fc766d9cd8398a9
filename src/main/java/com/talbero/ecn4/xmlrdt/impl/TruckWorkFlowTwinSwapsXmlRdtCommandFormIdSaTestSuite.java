/*
 * Drives trucks and yard cranes through swap, twin-load and dispatch scenarios by sending XML
 * requests and checking the XML replies, the broadcasts and the stored job-step state of each CHE.
 * Each test builds an anonymous CacheTemplate whose execute method does the work. It seeds
 * containers and work instructions, logs in trucks 724 and 725 and RMGs 720 and 721, and
 * dispatches jobs to the trucks. RMG 720 then picks a container and places it on a truck. The
 * central scenario dispatches TEST0000002 and TEST0000004 to 724 but places both on 725, then
 * checks that 725 leaves laden while 724 waits empty at the row. The helpers share the container
 * keys, work-instruction key holders and truck keys declared at the end of the class, and each
 * step asserts the form the previous step left, so the calls run in a fixed order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowTwinSwapsXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * Work Flow:
   *  1. prepare work instructions and two trucks
   *  2. send trk1 and trk2 joblist, expect TO_ROW_TO_COLLECT_CNTR
   *  3. send trk1 and trk2 empty at row, expect AT_ROW_TO_COLLECT_CNTR
   *  4. pick first transport list
   *  5. place loaded at trk2, expect trk1 posted empty at origin and trk2 posted loaded to destination
   */
  @Test
  public void testTwinTruckSwapWorkFlow() {

    // The scenario lives in the overridden execute of an anonymous CacheTemplate built on
    // TestConfiguration.DEFAULT; the test method itself only builds the template and calls
    // initAndExecute.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        // The context from the bootstrap is passed to every step below, and both the seeding
        // helpers and the message asserts work through it.
        IEcn4Context context = inBootstrap.getContext();
        // Seeds four yard moves, TEST0000001 to TEST0000004, from 303A01.A to 303A04.A with
        // destinations 331A01.A to 331A04.A, bound to work instructions 1 to 4; the fourth reuses
        // the 9998 records created first.
        prepareWorkInstructions(context);
        // Marks CHEs 724 and 725 as trucks, logs them in and makes them available; the dispatch
        // asserts that follow address these two CHIDs.
        prepareTrucks(context, "724", "725");
        // 724 gets work instructions 2 and 4 and is checked first; its expected push carries MSID
        // -1, while the push for 725 checked next carries MSID -2.
        assertReceiveJobOn724(context);
        // 725 gets work instructions 1 and 3; the job for TEST0000003 is expected with priority Y.
        assertReceiveJobOn725(context);
        // Each truck reports empty at the from slot of its first job, 303A02.A for 724 and
        // 303A01.A for 725, and must reach AT_ROW_TO_COLLECT_CNTR.
        assertDrive724EmptyToRow(context);
        assertDrive725EmptyToRow(context);
        // The RMGs are set up only after both trucks wait at their rows; the array is handed on to
        // joblistRMG for each of 720 and 721.
        prepareRMGs( new String[]{"725","725","724","724"}, context);
        // Resolves to the class-level helper, because this anonymous class declares no method of
        // that name; RMG 720 picks TEST0000004, a container dispatched to 724.
        pickLiftJobOnRmgChe720(context);
        // The swap: TEST0000004, dispatched to 724, is put on 725 at FWD, and 724 is expected to
        // stay empty at the row.
        placeContainerFor724On725(context);
        // RMG 720 then picks TEST0000002, the other container on 724's list.
        pick2ndLiftJobOnRmgChe720(context);
        // TEST0000002 goes on 725 at AFT, after which 725 should head laden to its destination and
        // 724 should be told it is empty at origin.
        place2ndContainerOn725(context);
      }

      // Runs after placeContainerFor724On725 has put TEST0000004 on 725 at FWD, so this placement
      // gives 725 both containers dispatched to 724.
      private void place2ndContainerOn725(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='NO_SLOT' CHID='725' JPOS='AFT' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        // Placing with action C must return RMG 720 to FORM_JOB_LIST, and a follow-up type 2609
        // request for 720 must report No Error.
        assertMessageRequestResponseXPath( inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext );
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
        // With both containers on board, 725 must have been sent FORM_TRUCK_LADEN_TO_DEST, and a
        // later type 2609 request for 725 must still return that form.
        assertBroadcastMessageReceived(CHE_725_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='725'/>" +
            "</message>",
            "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
            inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='725'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
        // The stored CHE is read after the messages; loaded with both containers, 725 is expected
        // in TO_ROW_TO_DROP_CNTR.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        // 724 gave up both its containers to 725, so it is expected to be sent
        // FORM_TRUCK_EMPTY_AT_ORIGIN.
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);

        // 724 stays in AT_ROW_TO_COLLECT_CNTR, the state it reached when it arrived empty at the
        // row.
        Che originalChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(originalChe);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, originalChe.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testTwinTruckSwapWorkFlowPlaceContainer() {

    // Twin vessel-load scenario on one truck: 724 is dispatched the twin pair of work instructions
    // 1 and 2, and RMG 720 then places TEST0000004, from the second pair, on it.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // First twin pair: TEST0000001 and TEST0000002 sit at MC10517.1 and MC10518.1 and are
        // planned to 05082 and 05083 under forward instruction 1 and aft instruction 2.
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10518.1", "05082", "05083",
                _containerNaturalKey1, _containerNaturalKey2, _workInstructionKeyHolder1, _workInstructionKeyHolder2);

        // Creates the 9998 position, container TEST0000004, work execution and work instruction
        // between the two pairs; the second call then updates that container and that instruction
        // through _containerNaturalKey4 and _workInstructionKeyHolder4.
        createWorkInstr(context);

        // Second twin pair: TEST0000003 and TEST0000004 at MC10317.1 and MC10117.1, planned to
        // 03082 and 03083 under forward instruction 3 and aft instruction 4; this pair is never
        // dispatched to a truck.
        prepareTwoLoadMovesVesselLoad(context, "MC10317.1", "MC10117.1", "03082", "03083",
                _containerNaturalKey3, _containerNaturalKey4, _workInstructionKeyHolder3, _workInstructionKeyHolder4);

        prepareTrucks(context, "724", "725");
        // Only 724 receives work here; 725 is logged in and available but gets no job.
        assertReceiveTwinJobOn724(context);
        // The two positions passed are the current slots of the two containers dispatched to 724.
        assertDriveEmptyToRow(context, "MC10517.1", "MC10518.1");
        // Every element is null; the array is only handed on to joblistRMG.
        prepareRMGs(new String[]{null, null, null, null}, context);
        // Resolves to the copy declared in this anonymous class, which shadows the class-level
        // method of the same name and sends the same pick of TEST0000004.
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context);
      }

      // Dispatches work instructions 1 and 2 to 724 and checks only that the reply names
      // FORM_TRUCK_EMPTY_TO_ORIGIN rather than comparing full XML; the truck must then be in
      // TO_ROW_TO_COLLECT_CNTR.
      private void assertReceiveTwinJobOn724(final IEcn4Context inContext) throws Exception {
        assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
            "/message[@formId = 'FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Both PPOS values go into one action B request. Unlike the single-position drives
      // elsewhere, 724 is expected to answer FORM_TRUCK_EMPTY_AT_ORIGIN yet still be in
      // TO_ROW_TO_COLLECT_CNTR.
      private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext, @NotNull String inFirstContainerPos,
                                         @NotNull String inSecondContainerpos ) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='724' action='B'>" +
            "    <position PPOS='"+ inFirstContainerPos+ "'/>" +
            "    <position PPOS='"+ inSecondContainerpos+ "'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,
            "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']",
            inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Turns two containers into a twin load bound for a vessel. It sets each container's slot
      // and asserts it is planned, creates the forward and aft twin instructions with their
      // destinations, flags both as twin intended put, sets their prioritization and marks both as
      // LOAD moves to TESTVSL. For the first call, TEST0000001 goes to MC10517.1 and is planned to
      // 05082 through _workInstructionKeyHolder1 as the forward instruction.
      private void prepareTwoLoadMovesVesselLoad(IEcn4Context inContext, @NotNull String inFirstContainerPos,
                                                 @NotNull String inSecondContainerPos,
                                                 @NotNull String inFirstContainerToPos,
                                                 @NotNull String inSecondContainerToPos,
                                                 @NotNull ContainerNaturalKey inFistContainerId,
                                                 @NotNull ContainerNaturalKey inSecondContainerId,
                                                 @NotNull IKeyHolder<WorkInstruction> inFwdWorkInstructionId,
                                                 @NotNull IKeyHolder<WorkInstruction> inAftWorkInstructionId) {
        // The slot is set before the plan is asserted, and the same true flag is passed for both
        // containers.
        DomainModelTestUtil.updateContainerPosition(inFistContainerId, inFirstContainerPos, inContext);
        assertContainerPlan(inFistContainerId, true,inContext);

        DomainModelTestUtil.updateContainerPosition(inSecondContainerId, inSecondContainerPos, inContext);
        assertContainerPlan(inSecondContainerId, true, inContext);

        // The fetches below look up both instructions by key right after this call and assert that
        // each one is non-null.
        WorkFlowTestUtil.prepareTwinWorkInstructions(inFwdWorkInstructionId, inFirstContainerToPos,
            inAftWorkInstructionId, inSecondContainerToPos, inContext );

        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, inFwdWorkInstructionId.getKey(), inContext);
        assertNotNull(fwdWorkInstruction);
        // The (Object) cast widens the singleton map's value type to Object; the same
        // TWIN_INTENDED_PUT flag is then written to the aft instruction below.
        DomainModelTestUtil.update(fwdWorkInstruction,
            Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object)Boolean.TRUE),
            inContext);

        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, inAftWorkInstructionId.getKey(), inContext);
        assertNotNull(aftWorkInstruction);
        DomainModelTestUtil.update(aftWorkInstruction,
            Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_PUT, (Object)Boolean.TRUE),
            inContext);

        // Both instructions get prioritization value D, passed as a char.
        WorkFlowTestUtil.setPrioritizationValue(inFwdWorkInstructionId, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(inAftWorkInstructionId, 'D', inContext);
        // One map carrying LOC_TYPE, MOVE_KIND and LOC_ID is applied to both instructions by key;
        // LOC_TYPE is stored as the Character 'V', while MOVE_KIND and LOC_ID are Strings.
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL" );
        DomainModelTestUtil.update(inFwdWorkInstructionId, map,inContext);
        DomainModelTestUtil.update(inAftWorkInstructionId, map, inContext);
      }

      // Identical to the class-level pick helper; because it is declared in this anonymous class,
      // the calls in this execute use this copy.
      private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000004'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
      }

      // Puts TEST0000004, which is not on 724's dispatched list, onto 724 at FWD. 724 is expected
      // to keep its empty-to-origin form, and its reply is expected to include TEST0000003, the
      // other half of the second twin pair.
      private void placeContainerOn724(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000004'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext );
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
        // The CHE is looked up before the broadcast check, and its natural key is used for that
        // check.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);

        // Uses the key read from the stored CHE rather than CHE_724_NK; both name truck 724.
        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>",
            "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
            inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
        // TEST0000003 shares the second twin pair with TEST0000004 as forward instruction 3
        // against aft instruction 4, and it must appear in the reply to this 2609 request for 724.
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>",
            "//container[@EQID='TEST0000003']",
            inContext);

        // 724 is expected to remain in TO_ROW_TO_COLLECT_CNTR after this placement, unlike the
        // undispatched case, which ends in TO_ROW_TO_DROP_CNTR.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testTwinTruckSwapWorkFlowPlaceUndispatchedContainer() {

    // Places a container on a truck that was never dispatched: work is seeded and both trucks are
    // logged in, but no job is sent and no truck drives to a row before RMG 720 acts.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareWorkInstructions(context);
        prepareTrucks(context, "724", "725");
        // No truck waits at a row here; the RMGs still reach FORM_JOB_LIST through joblistRMG.
        prepareRMGs(new String[]{null, null, null, null}, context);
        pickLiftJobOnRmgChe720(context);
        placeContainerOn724(context, "724", "E.MAIN:724...");
      }

      private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000004'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath( inputMsg,"/message[@formId='FORM_DISPATCH']", inContext );
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
      }

      // With no prior dispatch, putting TEST0000004 on 724 at FWD is expected to send 724 straight
      // to FORM_TRUCK_LADEN_TO_DEST and into TO_ROW_TO_DROP_CNTR.
      private void placeContainerOn724(final IEcn4Context inContext, String inFromPos, String inFromRefId)
          throws Exception
      {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='C'>" +
            "    <container EQID='TEST0000004'>" +
            "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext );
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);

        // The broadcast to 724 and the form in the reply to the next 2609 request must both be
        // FORM_TRUCK_LADEN_TO_DEST.
        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>",
            "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
            inContext);
        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
            "  <che CHID='724'/>" +
            "</message>",
            "//displayMsg[contains(.,'No Error')]",
            inContext);

        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  // One truck, two jobs: the expected job list puts TEST0000002, with JPOS AFT, ahead of
  // TEST0000004, with JPOS FWD. Only 724 is prepared, and only containers 2 and 4 are seeded.
  @Test
  public void testTruckTwinDispatchBasedOnSequenceNotJpos() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Seeds the 9998 records for TEST0000004, then moves for containers 2 and 4 through
        // prepareMoveCntr2 and prepareMoveCntr4.
        prepareWorkInstructionsForTruck724(context);
        prepareTrucks(context, "724");
        assertReceiveJobOnTruck724(context);
        assertDriveTruck724EmptyToRow(context);
      }
    };
    template.initAndExecute();
  }

  // Dispatches work instructions 2 and 4 to 724 and compares both the pushed form and the reply to
  // a 2609 request against the full documents built here; the two documents differ only in ack and
  // MSID.
  private void assertReceiveJobOnTruck724(IEcn4Context inContext) throws Exception {
    // Expected push: two PLANNED YARD jobs under pool UNASSIGNED, TEST0000002 from 303A02.A to
    // 331A02.A with JPOS AFT, then TEST0000004 from 303A04.A to 331A04.A with JPOS FWD, both with
    // PUTJPOS CTR.
    String outputMsgPush =
        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''            JPOS='AFT' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''                JPOS='FWD' PUTJPOS='CTR'   DWTS='0'/>" +
        "        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "    </work>" +
        "    <displayMsg msgID='0'>No Error</displayMsg>" +
        "  </che>" +
        "</message>";

    // Expected reply to the 2609 request: the same content with ack Y and MSID 8, the MSID the
    // request itself carries.
    final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''                 JPOS='AFT' PUTJPOS='CTR'   DWTS='0'/>" +
        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''                    JPOS='FWD' PUTJPOS='CTR'   DWTS='0'/>" +
        "        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "    </work>" +
        "    <displayMsg msgID='0'>No Error</displayMsg>" +
        "  </che>" +
        "</message>";

    // Work instruction 2 is passed before 4, and the expected jobs list container 2 before
    // container 4.
    assertFormAfterDispatch(CHE_724_NK,
        ImmutableList.of(_workInstructionKeyHolder2, _workInstructionKeyHolder4),
        outputMsgPush,
        "<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        outputMsgPing,
        inContext);

    // After dispatch the stored CHE must be in TO_ROW_TO_COLLECT_CNTR.
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Reports 724 empty at 303A02.A, the from slot of TEST0000002; the reply must be
  // FORM_TRUCK_EMPTY_AT_ORIGIN and the state then AT_ROW_TO_COLLECT_CNTR.
  private void assertDriveTruck724EmptyToRow(IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
        "  <che CHID='724' action='B'>" +
        "    <position PPOS='303A02.A'/>" +
        "  </che>" +
        "</message>";

    assertMessageRequestResponseXPath(inputMsg,
        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
        inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);

    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Same 9998 seeding as prepareWorkInstructions, but only containers 2 and 4 get moves, through
  // the prepareMoveCntr2 and prepareMoveCntr4 helpers instead of prepareMove.
  private void prepareWorkInstructionsForTruck724(@NotNull IEcn4Context inContext) {
    // One gkey, 9998, ties the position at slot 303A04.A to container TEST0000004, its work
    // execution and its work instruction; _workInstructionKeyHolder4 holds the same key.
    DomainModelTestUtil.createNewContainerPosition(inContext, 9998L,
        Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303A04.A"));

    Map<MetafieldId, Object> values1 = new HashMap<>();
    values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
    values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, (Object) 9998L);


    DomainModelTestUtil.createNewContainer(inContext, 9998L, values1);
    DomainModelTestUtil.createNewWorkExecution(inContext, 9998L);

    Map<MetafieldId, Object> values2 = new HashMap<>();
    values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998L);
    values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998L);
    // SEQUENCE and MOVE_NUMBER are stored as a Long 4 and a Double 1.0, following the types of the
    // literals.
    values2.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
    values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
    DomainModelTestUtil.createNewWorkInstruction(inContext, 9998L, values2);

    // Container 2 starts at 303A02.A with destination 331A02.A; container 4 starts at 303A04.A,
    // the slot already held by position 9998, with destination 331A04.A.
    WorkFlowTestUtil.prepareMoveCntr2(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", inContext);
    WorkFlowTestUtil.prepareMoveCntr4(_containerNaturalKey4, "303A04.A", _workInstructionKeyHolder4, "331A04.A", inContext);
  }

  // Used by the swap scenario: dispatches work instructions 2 and 4 to 724 and checks both full
  // documents. Here both jobs carry JPOS CTR, unlike the single-truck sequence scenario.
  private void assertReceiveJobOn724(IEcn4Context inContext) throws Exception {
    String outputMsgPush =
        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "    </work>" +
        "    <displayMsg msgID='0'>No Error</displayMsg>" +
        "  </che>" +
        "</message>";

    final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
        "        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A04.A' refID='Y.MAIN:AG.303.04.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "    </work>" +
        "    <displayMsg msgID='0'>No Error</displayMsg>" +
        "  </che>" +
        "</message>";

    // The same ping document is checked after the push, so both must show the two CTR jobs in
    // order 2 then 4.
    assertFormAfterDispatch(CHE_724_NK,
        ImmutableList.of(_workInstructionKeyHolder2, _workInstructionKeyHolder4),
        outputMsgPush,
        "<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        outputMsgPing,
        inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Dispatches work instructions 1 and 3 to 725. The jobs list TEST0000001 from 303A01.A and
  // TEST0000003 from 303A03.A, the second with priority Y, and both end at their matching 331
  // slots.
  private void assertReceiveJobOn725(IEcn4Context inContext) throws Exception {
    // The expected push carries MSID -2, where 724's push, checked just before in the swap
    // scenario, carries -1.
    String outputMsgPush =
        "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-2'>" +
        "  <che CHID='725' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''              ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
        "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A03.A' refID='Y.MAIN:AG.303.03.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
        "        <position PPOS='331A03.A' refID='Y.MAIN:AG.331.03.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "    </work>" +
        "    <displayMsg msgID='0'>No Error</displayMsg>" +
        "  </che>" +
        "</message>";

    final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
        "  <che CHID='725' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
        "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''              ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
        "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='PLANNED'>" +
        "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>" +
        "        <position PPOS='303A03.A' refID='Y.MAIN:AG.303.03.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='U'/>" +
        "        <position PPOS='331A03.A' refID='Y.MAIN:AG.331.03.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
        "      </job>" +
        "    </work>" +
        "    <displayMsg msgID='0'>No Error</displayMsg>" +
        "  </che>" +
        "</message>";

    assertFormAfterDispatch(CHE_725_NK,
        ImmutableList.of(_workInstructionKeyHolder1, _workInstructionKeyHolder3),
        outputMsgPush,
        "<message type='2609'  MSID='8'>" +
        "  <che CHID='725'/>" +
        "</message>",
        outputMsgPing,
        inContext);

    // 725 must end in TO_ROW_TO_COLLECT_CNTR, the same state 724 reaches after its dispatch.
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // 724 reports empty at 303A02.A, where TEST0000002, the first job on its list, starts.
  private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
        "  <che CHID='724' action='B'>" +
        "    <position PPOS='303A02.A'/>" +
        "  </che>" +
        "</message>";

    assertMessageRequestResponseXPath(inputMsg,
        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
        inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // 725 reports empty at 303A01.A, the from slot of TEST0000001, its first job.
  private void assertDrive725EmptyToRow(IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
        "  <che CHID='725' action='B'>" +
        "    <position PPOS='303A01.A'/>" +
        "  </che>" +
        "</message>";

    assertMessageRequestResponseXPath(inputMsg,
        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
        inContext);

    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
        "  <che CHID='725'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // RMG 720 takes TEST0000004 from its job list with action A; the reply must switch 720 to
  // FORM_DISPATCH, and a follow-up 2609 request must show No Error. The swap scenario uses this
  // class-level copy, while the other scenarios declare identical copies of their own.
  private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
        "  <che CHID='720' action='A'>" +
        "    <container EQID='TEST0000004'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
        "  <che CHID='720'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);
  }

  // RMG 720 puts TEST0000004, dispatched to 724, onto 725 at FWD. 720 must return to
  // FORM_JOB_LIST, 724 must be sent FORM_TRUCK_EMPTY_AT_ORIGIN, and 724 must still be in
  // AT_ROW_TO_COLLECT_CNTR; 725's state is checked later by place2ndContainerOn725.
  private void placeContainerFor724On725(final IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +
        "  <che CHID='720' action='C'>" +
        "    <container EQID='TEST0000004'>" +
        "      <position PPOS='NO_SLOT' CHID='725' JPOS='FWD'  />" +
        "    </container>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_JOB_LIST']", inContext );
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
        "  <che CHID='720'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);
    assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
    assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
        "  <che CHID='724'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Same pick as pickLiftJobOnRmgChe720 but for TEST0000002, the other container dispatched to
  // 724; it runs after placeContainerFor724On725 has brought 720 back to FORM_JOB_LIST, the form
  // this request names.
  private void pick2ndLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
        "  <che CHID='720' action='A'>" +
        "    <container EQID='TEST0000002'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
        "  <che CHID='720'/>" +
        "</message>",
        "//displayMsg[contains(.,'No Error')]",
        inContext);
  }

  // For each CHID given, stores kind TRUCK and operating mode TRUCK, then logs the CHE in and
  // makes it available; with no IDs it does nothing. Both enums are stored as their ordinal
  // widened to long, so the stored values follow the enum declaration order.
  private void prepareTrucks(final IEcn4Context inContext, final String... inTruckIDs) {
    for (String eqid : inTruckIDs) {
      Map<MetafieldId, Object> values = new HashMap<>();
      values.put(CheBizMetafield.CHE_KIND, (long) CheKind.TRUCK.ordinal());
      values.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.TRUCK.ordinal());
      DomainModelTestUtil.update(CheNaturalKey.get(eqid), values, inContext);
      loginEquipment(eqid,inContext);
      becomeAvailableTruckEquipment(eqid, inContext);
    }
  }

  // Sets up RMGs 720 and 721 whatever the argument holds. Each gets kind RMG, operating mode
  // REQUIRE_HANDLER and POW 0, is logged in, made available and brought to its job list. The same
  // inTransports array is passed to joblistRMG for both cranes.
  private void prepareRMGs(@NotNull String[] inTransports, @NotNull final IEcn4Context inContext) throws Exception {
    String[] eqids = {"720", "721"};
    for (String eqid : eqids) {
      Map<MetafieldId, Object> values = new HashMap<>();
      values.put(CheBizMetafield.CHE_KIND, (long) CheKind.RMG.ordinal());
      values.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
      values.put(CheBizMetafield.POW, 0L);

      // The CHE returned by the update supplies the short name used as CHID in the following
      // messages.
      Che liftChe = DomainModelTestUtil.update(CheNaturalKey.get(eqid), values, inContext);
      loginRMG(inContext, liftChe.getShortName());
      becomeAvailableRMG(inContext, liftChe.getShortName());
      joblistRMG(liftChe.getShortName(), inTransports, inContext);
    }
  }

  // RMGs log in through the same FORM_LOGIN request as trucks.
  private void loginRMG(final IEcn4Context inContext, String inCheId) {
    loginEquipment(inCheId, inContext);
  }

  // Sends a type 2632 request on FORM_UNAVAILABLE with AVAL A and pool UNASSIGNED; only a non-null
  // reply is checked, not the form it names.
  private void becomeAvailableRMG(final IEcn4Context inContext, String inCheId) {
    final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inCheId + "'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Shared login for trucks and RMGs: a type 2632 request on FORM_LOGIN with AVAL L and user 1234,
  // where only a non-null reply is checked.
  private void loginEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
    final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
        "  <che CHID='" + inEqid + "'>" +
        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Truck counterpart of becomeAvailableRMG: it sends on FORM_TRUCK_UNAVAILABLE and adds TRAL Y to
  // the che element.
  private void becomeAvailableTruckEquipment(@NotNull String inEqid, final IEcn4Context inContext) {
    final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
        "      <pool name='UNASSIGNED'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Sends an empty joblist request for the RMG on FORM_IDLE and expects FORM_JOB_LIST. It then
  // sends the request built as clientPing twice, expecting FORM_JOB_LIST the first time and No
  // Error the second.
  private void joblistRMG(@NotNull String inCheID, @NotNull String[] inTransports, @NotNull final IEcn4Context inContext)
      throws Exception
  {
    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
        "  <che CHID='" + inCheID + "'>" +
        "    <joblist/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

    String clientPing = "<message type='2609' MSID='8'>" +
        "  <che CHID='" + inCheID + "'/>" +
        "</message>";
    // The same request string is sent twice, and each reply is checked against its own XPath.
    assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
    assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);
  }


  // Seeds the swap scenario's four yard moves after building the 9998 records for TEST0000004.
  private void prepareWorkInstructions(@NotNull IEcn4Context inContext) {
    // Gkey 9998 is used for the position at slot 303A04.A, the container, its work execution and
    // its work instruction, and the container points at the position through
    // CONTAINER_POSITION_GKEY 9998.
    DomainModelTestUtil.createNewContainerPosition(inContext, 9998L,
        Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303A04.A"));

    Map<MetafieldId, Object> values1 = new HashMap<>();
    values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
    values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, (Object) 9998L);

    DomainModelTestUtil.createNewContainer(inContext, 9998L, values1);
    DomainModelTestUtil.createNewWorkExecution(inContext, 9998L);

    Map<MetafieldId, Object> values2 = new HashMap<>();
    values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998L);
    values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998L);
    values2.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
    values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
    DomainModelTestUtil.createNewWorkInstruction(inContext, 9998L, values2);

    // Each prepareMove puts a container at a 303 slot with a 331 destination under one work
    // instruction, for example TEST0000001 from 303A01.A to 331A01.A through
    // _workInstructionKeyHolder1; the last one uses key 9998, created above.
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", inContext);
    WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", inContext);
    WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", inContext);
    WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "303A04.A", _workInstructionKeyHolder4, "331A04.A", inContext);
  }


  // Creates only the 9998 records, with no moves; the twin vessel-load scenario plans its
  // containers through prepareTwoLoadMovesVesselLoad instead.
  private void createWorkInstr(@NotNull IEcn4Context inContext) {
    DomainModelTestUtil.createNewContainerPosition(inContext, 9998L,
        Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, (Object) "303A04.A"));

    Map<MetafieldId, Object> values1 = new HashMap<>();
    values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
    values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, (Object) 9998L);

    DomainModelTestUtil.createNewContainer(inContext, 9998L, values1);
    DomainModelTestUtil.createNewWorkExecution(inContext, 9998L);

    Map<MetafieldId, Object> values2 = new HashMap<>();
    values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998L);
    values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998L);
    values2.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
    values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
    DomainModelTestUtil.createNewWorkInstruction(inContext, 9998L, values2);
  }

  // Instance fields used by every scenario; the anonymous templates reach them through the
  // enclosing test instance. Each key matches an EQID in the XML used above.
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

  // Work-instruction keys for containers 1 to 4; only the fourth, 9998, is also the gkey created
  // by the seeding helpers.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9998L);

  // Natural keys of the two trucks, used for the broadcast checks and the stored-CHE lookups.
  private static final CheNaturalKey CHE_725_NK = CheNaturalKey.get("725");
  private static final CheNaturalKey CHE_724_NK = CheNaturalKey.get("724");
}
