package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

  private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1a = WorkInstructionKeyHolder.get(9998L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);
  // Built from the same key as _workInstructionKeyHolderD2, so both holders refer to one work
  // instruction.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2A = WorkInstructionKeyHolder.get(-1453920992L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 = WorkInstructionKeyHolder.get(-172339424L);
  // Built from the same key as _workInstructionKeyHolderD3, so both holders refer to one work
  // instruction.
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3A = WorkInstructionKeyHolder.get(-172339424L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 = WorkInstructionKeyHolder.get(-672996064L);

  private static final String XPS_CONTAINER_EQID = "containerEqId";

  private static final String YARD_MEASURED_WEIGHT = "yardMeasuredWeight";

  private static final String COM_NAVIS_ECN4_UTIL_ECN4_UTIL = "com.talbero.ecn4.util.Ecn4Util";
  private static final String COM_NAVIS_ECN_4_PDSUSERMESSAGES_ENABLED = "COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED";


  /**
   * Script for executing the same sequence as this manual transaction:
   * <pre>
   * 1) FORM_LOGIN
   *
   * 2) FORM_UNAVAILABLE
   *
   * 3) Assign WI to CHE
   *
   * 4) Receives pre-assigned job list
   *
   * 5) lifts container at 331A04.A
   *
   * 6) drops container without a slot
   *
   * </pre>
   */
  @Test
  public void testStraddleVesselLoadNoSlotDrop() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Data must be prepared before login so the work instruction exists when it is dispatched
        // in assertReceiveJob.
        prepareData(context);

        // The steps depend on their order. Each request is sent from the form the previous
        // response left the CHE on: login, then available, then job, then empty to row, lift,
        // laden to row and drop.
        doLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);

        assertDriveEmptyToRow(context);
        assertLiftContainer(context);

        assertDriveLadenToRow(context);
        assertDropContainer(context);

        // After a drop with no slot, the server leaves a user message for CHE 720. This is what
        // proves the drop was handled as an exception and not as a normal put.
        XmlRdtError error = XmlRdtHelper.getUserMessage(CheNaturalKey.get("720"), context);

        Assert.assertNotNull(error);
        // The expected text, including its trailing space, must match exactly.
        Assert.assertEquals("Container(s) TEST0000001 set ", error.getDescription());
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";

        // Checked before the drop. The container must still be at its origin slot 331A04.A,
        // because the unslotted drop below is expected to leave its position unconfirmed.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A04.A", container.getLocSlot());

        // There is no formId in this drop message. The server must still return the CHE to
        // FORM_IDLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // Driving empty to a row is reported as EMPTY_AT_ROW, while the response form is
        // FORM_EMPTY_AT_ORIGIN.
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // The work instruction is a vessel load, set in prepareData, so after the lift the CHE is
        // laden toward the ship and not toward a yard slot.
        assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        // PPOS is given as UNASSIGNED and not as a real slot. This sets up the no-slot drop that
        // follows.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='UNASSIGNED'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The job is assigned directly through the dispatcher with no third argument. The client
        // ping below then has to pick it up.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1), null);

        final String clientPingMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // The same ping is sent twice. The first checks the form the CHE is placed on, and the
        // second checks that the dispatched container appears in the response.
        assertMessageRequestResponseXPath(clientPingMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='TEST0000001']", inContext);

        // A straddle carrier both fetches and carries the container. The put CHE stays empty
        // because the drop goes to the vessel side.
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals("720", workExecution.getFetchCheName());
        assertEquals("", workExecution.getPutCheName());
        assertEquals("720", workExecution.getCarryCheName());
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        // Only checks that some response comes back; the form it returns is not asserted here.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void prepareData(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);

        // 'D' is the prioritization value given to the move; setPrioritizationValue is called with
        // it again in doPrepareData.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

        Map<MetafieldId, Object> metafieldIdObjectMap = new HashMap<MetafieldId, Object>();
        // These fields turn the prepared move into a vessel load: location type 'V', move kind
        // LOAD and vessel TESTVSL. These are what make the laden state LADEN_TO_SHIP.
        metafieldIdObjectMap.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        metafieldIdObjectMap.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        metafieldIdObjectMap.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, metafieldIdObjectMap, inContext);
      }
    };

    template.initAndExecute();
  }


  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheNaturalKey.value() + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
    // Unlike the inner assertBecomeAvailable, this version requires the response to move the CHE
    // to FORM_IDLE.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  private void assertReceiveJob(IEcn4Context inContext,
                                CheNaturalKey inCheNaturalKey,
                                IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                ContainerNaturalKey inContainerNaturalKey) throws Exception {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);

    DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
    dispatcherDelegate.dispatchWorkInstructions(inCheNaturalKey, Arrays.<IKeyHolder<WorkInstruction>>asList(inWorkInstructionKeyHolder), null);

    String clientPingMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='" + inCheNaturalKey.value() + "'/>" +
            "</message>";
    assertMessageRequestResponseXPath(clientPingMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
    // The XPath is built from the container key, so the response must list exactly that EQID.
    assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + inContainerNaturalKey.value() + "']", inContext);
  }

  private void waitBeforeTransitioning() {
    try {
      // Pauses for a fixed four seconds so that time-dependent state can move on before the next
      // message is sent.
      TimeUnit.SECONDS.sleep(4);
    } catch (final InterruptedException e) {
    }
  }

  private void verifyContainerWeightUpdate(IEcn4Context inContext, String inInputMsg, final String inExpectedWeight, String inXpath, final
                                           ContainerNaturalKey inContainerNaturalKey) throws IOException, SAXException, XpathException {

    // Runs for each event published while it is registered. It checks that the event names this
    // container and carries the expected measured weight, compared as a string.
    IBentoEventListener testListener = inBentoNode -> {
      assertEquals(inContainerNaturalKey.toString(), inBentoNode.getString(XPS_CONTAINER_EQID));

      assertEquals(inExpectedWeight, inBentoNode.getString(YARD_MEASURED_WEIGHT));
    };

    // Registered before the request so that events raised while that request is handled reach the
    // listener.
    inContext.getBentoPublisher().addBentoEventListener(testListener);

    assertMessageRequestResponseXPath(inInputMsg, inXpath, inContext);

    // Removed after the assertion so that later requests in the same context are not checked
    // against this container and weight. If the XPath assertion above throws, this line is skipped
    // and the listener stays registered.
    inContext.getBentoPublisher().removeBentoEventListener(testListener);
  }

  private void doPrepareData(IEcn4Context inContext) {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
    assertNotNull(che);

    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pool);
    // The CHE is put into the UNASSIGNED pool, which matches the pool named in the login messages.
    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pointOfWork);
    // The dispatch mode is stored as the enum ordinal converted to long. Reordering
    // PowDispatchMode would change the stored value.
    DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

    // A CHE zone is created before the move is prepared.
    DomainModelTestUtil.createNewCheZone(inContext);

    // Unlike prepareData, this move goes to yard slot 303A16.A and not to a vessel.
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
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

  private void doJobList(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void doDispatchJob(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void doPDSLiftContainer(IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + inCheNaturalKey.value() + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    // After login the CHE is expected on FORM_UNAVAILABLE. It only becomes idle once an
    // availability message is sent.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
  }

}
