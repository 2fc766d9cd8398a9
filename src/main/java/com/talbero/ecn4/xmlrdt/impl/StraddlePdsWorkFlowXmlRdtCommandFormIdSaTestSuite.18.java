package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  /**
   * Work instruction planned by prepareMove for container TEST0000001; the first test dispatches
   * it and then changes its move number.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  /**
   * Second work instruction for the same container, created in the second test with key 9998,
   * sequence 2 and move number 2.0; only that test dispatches it.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1a = WorkInstructionKeyHolder.get(9998L);

  @Test
  public void testStraddleWorkDropAfterWIsTweaked() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

        //Arrange
        doLogin(context);
        doBecomeAvailable(context);
        doReceiveJob(context);
        doDriveEmptyToRow(context);
        doLiftSingleContainer(context);
        doDriveLadenToRow(context);

        // Runs while the container is laden and before the drop, so the drop below checks that a
        // move-number change on an in-progress instruction does not break completion.
        doChangeSeqNumber(context);

        //Act & assert
        assertDropAfterWISeqChange(context);
      }


      private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doReceiveJob(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

        dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
      }

      private void doDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doLiftSingleContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }


      private void doChangeSeqNumber(IEcn4Context inContext) throws Exception {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The value is a Double, matching the 2.0 used when planning the second instruction; a
        // value of another numeric type may not be accepted for this field.
        map.put(WorkInstructionBizMetafield.MOVE_NUMBER, 12.0);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
      }

      private void assertDropAfterWISeqChange(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        String expectedMessage = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A16.A' locale='en_US' userID='1234'>" +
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
            "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A16.A</displayMsg>" +
            "  </che>" +
            "</message>";


        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        // Before the drop the container still reports its pick slot, so the lift alone does not
        // move it in the model.
        TestCase.assertEquals("331A04.A", container1.getLocSlot());

        // The job age changes from run to run, so this attribute is replaced by "anyValue" before
        // the comparison.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, expectedMessage, "anyValue", replacementXPath);
        // the monitor idle request gets the same response
        String monitorIdleMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // The same expected message is reused, so the monitor request must report the same idle
        // state and location after the drop.
        assertMessageRequestResponse(inContext, monitorIdleMsg, expectedMessage, "anyValue", replacementXPath);

        // The same container1 reference now reports the drop slot, so the update must be visible
        // through the object fetched before the drop.
        TestCase.assertEquals("303A16.A", container1.getLocSlot()); //drop location
        // now Che is IDLE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the drop the CHE must be back to IDLE, which matches DSTA='IDLE' in the response.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testStraddleWorkDrop2PlanUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Creates the container at 331A04.A and the first instruction toward 303A16.A; the second
        // instruction below reuses this container.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);

        // This is a Java assert, so it only runs when assertions are enabled; without them a null
        // container would fail with a NullPointerException on the next lines.
        assert container != null;
        //Plan second unit for the same container
        DomainModelTestUtil.createNewWorkExecution(context, 9998L);

        Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        // Both the GKEY and the PKEY point at the same container, so both instructions refer to
        // one unit.
        values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
        values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
        values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
        values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
        // The key 9998 must match the work execution created above and
        // _workInstructionKeyHolder1a; if the keys differ, the dispatch in doReceiveJob cannot
        // find the instruction.
        DomainModelTestUtil.createNewWorkInstruction(context, 9998L, values2);

        //Arrange
        doLogin(context);
        doBecomeAvailable(context);
        doReceiveJob(context);
        doDriveEmptyToRow(context);
        doLiftSingleContainer(context);
        doDriveLadenToRow(context);

        //Act & assert
        assertDrop(context);
      }

      private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);

      }

      private void doReceiveJob(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

        // Unlike the first test, this dispatches the second instruction, not the one from
        // prepareMove.
        dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1a), null);

      }

      private void doDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);

      }

      private void doLiftSingleContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);

      }

      private void doDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);

      }


      private void assertDrop(IEcn4Context inContext) throws Exception {
        // The drop is at 303A14.A rather than the planned 303A16.A, so the test checks that a drop
        // at a slot other than the planned one is still accepted.
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A14.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The location and displayMsg follow the actual drop slot 303A14.A, not the planned
        // destination.
        String expectedMessage = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A14.A' locale='en_US' userID='1234'>" +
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
            "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
            "  </che>" +
            "</message>";

        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        TestCase.assertEquals("331A04.A", container1.getLocSlot());

        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, expectedMessage, "anyValue", replacementXPath);
        // the monitor idle request gets the same response
        String monitorIdleMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponse(inContext, monitorIdleMsg, expectedMessage, "anyValue", replacementXPath);



        // The container ends at the actual drop slot, not the planned 303A16.A.
        TestCase.assertEquals("303A14.A", container1.getLocSlot()); //drop location
        // now Che is IDLE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }
}
