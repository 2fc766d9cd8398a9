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

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

  @Test
  public void testParkChassisInInvalidSlotTwice() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        IEcn4Context context = inBootstrap.getContext();

        // Clearing both container keys on the second work instruction detaches it from any
        // container, so only the first work instruction can be dispatched and the work count seen
        // later stays at one.
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

        prepareChassis("TEST0000002", context);

        // Blocks AF, CF and AG are all set to the same type before the work instructions are
        // built, so positions resolved inside them follow that block type when planned and parked.
        WorkFlowTestUtil.setYardBlockType("AF", 3, context);
        WorkFlowTestUtil.setYardBlockType("CF", 3, context);
        WorkFlowTestUtil.setYardBlockType("AG", 3, context);

        // Order matters here: work instructions must exist before the trucks log in and become
        // available, and the truck must be available before a job is dispatched to it.
        prepareWorkInstructions(context);
        prepareTrucks(context);

        // Each step below expects the job step left by the one before it: TO_ROW_TO_COLLECT_CNTR,
        // then AT_ROW_TO_COLLECT_CNTR, then TO_ROW_TO_DROP_CNTR, then the rejected park.
        assertReceiveJobOn150(context);
        assertDrive150EmptyToRow(context);
        assert150PullLadenChassisFromSpot(context);
        assert150ParkLadenChassisAtSpot(context);
      }


      private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='B'>" +
                "    <position PPOS='211A'/>" +
                "  </che>" +
                "</message>";


        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Pulling the laden chassis from 211A02 is what moves the form to FORM_TRUCK_LADEN_TO_DEST;
      // the container position here has to match the one set by prepareWorkInstructions.
      private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='150' action='Pull' >" +
                "    <container EQID='TEST0000001'>" +
                "      <position PPOS='211A02' />" +
                "    </container>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assert150ParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {


        // This message carries no formId, unlike the earlier steps; the park is judged from the
        // truck's current job step, which the previous pull left at TO_ROW_TO_DROP_CNTR.
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='150' action='Park'>" +
                "      <position PPOS='A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Invalid position A for park')]", inContext);

        // The identical request is sent a second time on purpose: the rejection must repeat, so
        // the first invalid park must leave the truck in a state that still accepts a park and
        // still rejects position A.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Invalid position A for park')]", inContext);
      }


      // Each row is {container key, from position, work instruction key, to position}; the casts
      // below depend on that exact column order.
      private void prepareWorkInstructions(IEcn4Context inContext) {
        Object[][] positionMap = new Object[][]{
                {_containerNaturalKey1, "211A02", _workInstructionKeyHolder1, "241A02"}
        };

        for (Object inObject : Arrays.asList(positionMap)) {
          Object[] single = (Object[]) inObject;
          ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
          String fromPos = (String) single[1];
          IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
          String toPos = (String) single[3];


          Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
          TestCase.assertNotNull(container);

          // The equipment type and chassis are set before the position update and plan check, so
          // both run against the container as already mounted on chassis TEST0000003.
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
          DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);

          DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);

          assertContainerPlan(containerNaturalKey, true, inContext);

          WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
        }
      }

      private void prepareTrucks(IEcn4Context inContext) {
        String[] eqids = {"150"};

        for (String eqid : eqids) {
          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
          TestCase.assertNotNull(che);

          // The kind and operating mode are written straight into the fields as long ordinals, so
          // reordering CheKind or CheOperatingMode changes the stored values.
          Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
          Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

          loginEquipment(eqid, inContext);

          becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);

        }
      }


      // The login reply is only checked for being non-null; whether the login succeeded is shown
      // later by the truck reaching the expected job step.
      private void loginEquipment(@org.jetbrains.annotations.NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);

      }

      private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Only the first work instruction is dispatched; the three 2609 queries below then check
        // that the truck sees one job, its container, and both its from and to positions.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

        assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//work[@count='1']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//container[@EQID='TEST0000001']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='211A02']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='150'/>" +
                "</message>", "//position[@PPOS='241A02']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


      }

    };

    template.initAndExecute();
  }
}
