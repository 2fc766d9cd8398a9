package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
  private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
  private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);


  // Runs the full twin flow: the truck takes a chassis trailer, work is dispatched, the RMG lifts
  // twin containers, and they are dropped into truck slots 1 and 3.
  @Test
  public void testRMGPdsTwinDropWithTKPSOnTruck() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Che 721 is set up as an RTG here but drives the RMG job list and the twin lift and drop
        // below.
        prepareChe(context, true, CheKind.RTG, "721");
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
        TestCase.assertNotNull(liftChe);

        // This runs before container 3 is turned into a chassis. The third work instruction then
        // has container gkey 0 by the time TEST0000003 becomes the trailer.
        DomainModelTestUtil.update(WORK_INSTRUCTION_KEY_HOLDER_3, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        prepareChassis(CONTAINER_NATURAL_KEY_3.toString(), context);
        prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);
        joblistRMG(liftChe.getShortName(), context);
        prepareTrucks(context, "720");
        doLogin("720", context);
        // Order matters: the truck must exist, be typed as a truck and be logged in before it can
        // become available and take a trailer.
        assertBecomeAvailableEnterTrailer("720", "TEST0000003", context);
        verifyBothcontainerAreDispatched(context, "TEST0000002");
        assertPdsLiftContainer(context);

        assertDropContainerOnTruck(context);
      }

      // The login only checks that some reply comes back. The pool is UNASSIGNED, so no pool
      // assignment is relied on later.
      private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
        TestCase.assertNotNull(container);
        // Equipment type and its qualifier are set in two separate updates. isChassis is only
        // asserted after both have been applied.
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        // This fails fast if the updates did not make TEST0000003 a chassis, because the trailer
        // selection below depends on it.
        TestCase.assertTrue(container.isChassis());
      }

      private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);
          // The kind and mode are written as raw ordinals cast to long. Reordering the constants
          // of CheKind or CheOperatingMode changes the value stored here.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          // Both fields must be set; the truck forms used later expect an equipment that is a
          // truck by kind and by operating mode.
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        }
      }

      private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

        String trailerSelectionInputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";
        Document trailerSelectionOutputMessage = sendRequest(trailerSelectionInputMsg, inContext);
        TestCase.assertNotNull(trailerSelectionOutputMessage);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(truck);
        // The trailer must be attached before dispatch, otherwise the dispatch check of the
        // trailer state below has nothing to confirm.
        TestCase.assertTrue(truck.getCheECState().isTrailerAttached());

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Dispatch goes only to the truck and only for work instructions 1 and 2, so the RMG job
        // list built earlier carries exactly two jobs. The third container travels as the trailer
        // and is never dispatched.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2), null);

        // Dispatch must push FORM_TRUCK_EMPTY_TO_ORIGIN to the truck, with the job step at
        // TO_ROW_TO_COLLECT_CNTR.
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertTrue(che.getCheECState().isTrailerAttached());
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "' action='B' >" +
                "       <position PPOS='UNASSIGNED'/>" +
                "  </che>" +
                "</message>";

        // Action B on the empty-to-origin form must answer with FORM_TRUCK_EMPTY_AT_ORIGIN. The
        // job step stays at TO_ROW_TO_COLLECT_CNTR, since no container has been lifted yet.
        assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
        TestCase.assertNotNull(che2);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
      }

      private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='721' action='L' SPOS='T'>" +
                "       <position PPOS='MC10317.1' JPOS='FWD'/>" +
                "       <position PPOS='MC10517.1' JPOS='AFT'/>" +
                "  </che>" +
                "</message>";

        // Before the lift, job 1 is TEST0000001 at MC10517.1 with JPOS FWD, and job 2 is
        // TEST0000002 at MC10317.1 with JPOS AFT. Each XPath goes out as a separate request, so
        // every one re-reads the current job list.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@PPOS='MC10517.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@PPOS='MC10317.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']",
                inContext);
        // The lift lists MC10317.1 as FWD and MC10517.1 as AFT. The same position-to-container
        // pairs, read again after the lift, must come back with job order and JPOS swapped.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']",
                inContext);
        // After the lift, TEST0000002 (MC10317.1) becomes job 1 with JPOS FWD, and TEST0000001
        // (MC10517.1) becomes job 2 with JPOS AFT. That is the reverse of the order checked before
        // the lift.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@PPOS='MC10317.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@PPOS='MC10517.1']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']",
                inContext);

      }

      // The drop names both slots on truck 720 in one message: TKPS 1 takes the FWD job and TKPS 3
      // the AFT job. Both moves must then be CARRY_UNDERWAY, and both containers must show on the
      // truck's own work list.
      private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='721' action='D'>" +
                "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        TestCase.assertNotNull(fwdWorkInstruction);
        WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);
        WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
        TestCase.assertNotNull(aftWorkInstruction);
        WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
        WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);


        // Once both containers are on it, the truck is told to go laden to its destination.
        assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']",
                inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']",
                inContext);


        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che);
        // With both containers handed off, the RMG has no step left and returns to IDLE, while the
        // truck moves on to TO_SHIP_TO_DROP_CNTR.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(truck);
        TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
      }
    };
    // The anonymous template body only runs here, inside the HPC test configuration.
    template.initAndExecute();
  }

}
