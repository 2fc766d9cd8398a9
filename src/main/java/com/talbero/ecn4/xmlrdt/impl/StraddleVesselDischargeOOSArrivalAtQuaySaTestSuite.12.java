package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  /**
   * 1. Change the list mode on the Confirm Container screen
   * 2. Assert Twin option list on FORM_CONFIRM_CONTAINER
   * 3. Send heartbeat, assert Message 521 on FORM_CONFIRM_CONTAINER
   */
  private void assertTwinMode(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String cheID = inCheNaturalKey.value();
    // Change list mode on Confirm Container screen
    String inputMsg = "<message type='2727" +
        "' MSID='6' formId='FORM_CONFIRM_CONTAINER'>" +
        "  <che CHID='" + cheID + "' action='changeListMode'>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"TWIN\" ]",
        inContext
    );
    // Assert Message 521
    assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>",
        "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='521']",
        inContext
    );
  }

  private void assertLiftTwoContainers(
      IEcn4Context inContext,
      ContainerNaturalKey inContainerNaturalKey1,
      ContainerNaturalKey inContainerNaturalKey2,
      CheNaturalKey inCheNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID1 = inContainerNaturalKey1.value();
    String containerID2 = inContainerNaturalKey2.value();
    // Same message type 2631 as the single confirm, but with two container elements instead of one
    // at CTR, which is what makes it a twin lift.
    String inputMsg = "<message type='2631' MSID='8' formId='" +
        "FORM_CONFIRM_CONTAINER'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
        "    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
        "  </che>" +
        "</message>";
    // The reply is expected to move to FORM_LADEN_TO_DEST with a work element holding both
    // containers (count 2), planningIntent SINGLE and jobs at moveStage CARRY_UNDERWAY; the FWD
    // and AFT JPOS values give the order of the pair on the machine.
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_TO_DEST']/che/work[@count='2' and @planningIntent='SINGLE']/job[@moveStage='CARRY_UNDERWAY']",
        inContext
    );
  }

  /**
   * 1. Move the Container option list to the given container
   * 2. Assert Confirm Container
   */
  private void assertCycleThroughContainers(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2727" +
        "' MSID='6' formId='FORM_CONFIRM_CONTAINER'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <option-list name='Container' pivot='" + containerID + "' size='1'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_CONFIRM_CONTAINER']",
        inContext
    );
  }

  /**
   * 1. Enter containerID
   * 2. Assert Laden to Dest
   */
  private void assertConfirmContainer(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2631'" +
        " formId='FORM_CONFIRM_CONTAINER'" +
        " MSID='7'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_TO_DEST']",
        inContext
    );
  }

  /**
   * 1. Enter container id
   * 2. Assert FORM_EMPTY_AT_ORIGIN
   */
  private void assertConfirmContainerAtQuay(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2631'" +
        " formId='FORM_CONFIRM_CONTAINER'" +
        " MSID='7'>" +
        "  <che CHID='" + cheID + "'>" +
        "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
        "  </che>" +
        "</message>";
    // The request is identical to assertConfirmContainer; only the expected form differs, so which
    // form comes back depends on the state set up before the call, not on this message.
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
        inContext
    );
  }

  /**
   * 1. Enter the Destination slot
   * 2. Assert Form Laden at Dest.
   */
  private void assertDriveLadenToRow(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    String cheID = inCheNaturalKey.value();
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
    assertNotNull(container);
    // The slot is read from the container's current position, so this must run after the vessel
    // discharge has placed the container; otherwise the PPOS sent is not the one expected at the
    // destination.
    String containerPosition = container.getPosition().getLocSlot();
    String inputMsg = "<message type='2630'" +
        " formId='FORM_LADEN_TO_DEST'" +
        " MSID='8'>" +
        "  <che CHID='" + cheID + "' action='B'>" +
        "    <position PPOS='" + containerPosition + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_AT_DEST']",
        inContext
    );
  }

  /**
   * 1. Enter the Destination slots
   * 2. Assert Form Laden at Dest.
   */
  private void assertDriveLadenToRow(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey1,
      ContainerNaturalKey inContainerNaturalKey2
  ) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    String cheID = inCheNaturalKey.value();
    Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
    assertNotNull(container1);
    // The two PPOS elements keep the order of the keys passed in, one per container.
    String containerPosition1 = container1.getPosition().getLocSlot();
    Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
    assertNotNull(container2);
    String containerPosition2 = container2.getPosition().getLocSlot();
    String inputMsg = "<message type='2630'" +
        " formId='FORM_LADEN_TO_DEST'" +
        " MSID='8'>" +
        "  <che CHID='" + cheID + "' action='B'>" +
        "    <position PPOS='" + containerPosition1 + "'/>" +
        "    <position PPOS='" + containerPosition2 + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_LADEN_AT_DEST']",
        inContext
    );
  }

  /**
   * The container must already be linked to the work instruction; the position update and the DSCH
   * move kind are applied in two separate updates.
   */
  private void prepareDischargeOnVesselWorkInstruction(
      @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
      @NotNull String inLocSlot,
      @NotNull IEcn4Context inContext
  ) {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
        inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    // Update container position to vessel
    Map<MetafieldId, Object> values = new HashMap<>();
    values.put(ContainerPositionBizMetafield.LOC_SLOT, inLocSlot);
    // LOC_TYPE is set as a char value and LOC_ID as the vessel reference TESTVSL, which must match
    // eventVesselRef in the Bento event sent later.
    values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
    values.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
    Container container = workInstruction.getContainer();
    assertNotNull(container);
    DomainModelTestUtil.update(container.getContainerPosition(), values, inContext);
    // Update move kind to Dsch
    DomainModelTestUtil.update(
        workInstruction,
        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()),
        inContext
    );
  }

  private void assertDispatch(
      IEcn4Context inContext,
      CheNaturalKey inCheNaturalKey,
      ContainerNaturalKey inContainerNaturalKey
  ) throws Exception {
    String cheID = inCheNaturalKey.value();
    String containerID = inContainerNaturalKey.value();
    String inputMsg = "<message type='2630'" +
        " MSID='4'" +
        " formId='FORM_IDLE'>" +
        "  <che CHID='" + cheID + "' action='A'>" +
        "    <container EQID='" + containerID + "'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(
        inputMsg,
        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
        inContext
    );
  }

  /**
   * 1. Prepare Discharge moves for test containers
   */
  private void prepareMovesForOOSDischarges(IEcn4Context inContext) {
    // Prioritize Moves on Vessel for Lane 1 Tier 1, Lane 2 Tier 1 and Lane 3 Tier 1
    WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "K31-1.1", WI_TEST0000001_NK, "303A16.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', inContext);
    WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "K31-2.1", WI_TEST0000002_NK, "303B16.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', inContext);
    WorkFlowTestUtil.prepareMove(CTR_TEST0000003_NK, "K31-3.1", WI_TEST0000003_NK, "303C16.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000003_NK, 'D', inContext);
    // Extra pair of test containers/work instructions
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4L, 1L, CTR_TEST0000004_NK, "338C15.A");
    WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5L, 1L, CTR_TEST0000005_NK, "338C14.A");
    // Prioritize Moves on Vessel for Lane 4 Tier 1 and Lane 5 Tier 1
    WorkFlowTestUtil.prepareMove(CTR_TEST0000004_NK, "K31-4.1", WI_TEST0000004_NK, "338C15.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000004_NK, 'D', inContext);
    WorkFlowTestUtil.prepareMove(CTR_TEST0000005_NK, "K31-5.1", WI_TEST0000005_NK, "338C14.A", inContext);
    WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000005_NK, 'D', inContext);
  }

  private void dischargeContainerOOSFromVessel(IEcn4Context inContext) {
    // Container 5 goes to lane 1 tier 1 and container 4 to lane 2 tier 1, so when both are called
    // the two containers end up in different lanes under crane K31.
    prepareDischargeOnVesselWorkInstruction(WI_TEST0000005_NK, "01.03.82", inContext);
    dischargeSingleContainerToLaneTierViaBento(inContext, WI_TEST0000005_NK, CHE_K31_NK, 1L, 1L);
  }

  private void dischargeNextContainerOOSFromVessel(IEcn4Context inContext) {
    prepareDischargeOnVesselWorkInstruction(WI_TEST0000004_NK, "01.05.82", inContext);
    dischargeSingleContainerToLaneTierViaBento(inContext, WI_TEST0000004_NK, CHE_K31_NK, 2L, 1L);
  }

  /**
   * Writes the crane lane, tier and fetch CHE onto the work execution, then sends a
   * vesselDischarge EcEvent whose subject repeats the same lane and tier, and fails unless the
   * reply is a success.
   */
  private void dischargeSingleContainerToLaneTierViaBento(
      IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
      CheNaturalKey inCrane, long inLane, long inTier
  ) {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
        inWorkInstructionIKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);
    WorkExecution workExecution = workInstruction.getWorkExecution();
    assertNotNull(workExecution);
    Container container = workInstruction.getContainer();
    assertNotNull(container);
    Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCrane, inContext);
    assertNotNull(fetchChe);
    // Update crane lane tier
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)),
        inContext
    );
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)),
        inContext
    );
    // Update Fetch Che Name
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()),
        inContext
    );
    DomainModelTestUtil.update(
        workExecution,
        Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()),
        inContext
    );
    // Build vesselDischarge event with one subject for the container's lane and tier
    BentoNode requestNode = new BentoNode("EcEvent");
    requestNode.addString("eventType", "vesselDischarge");
    // eventTime uses the current clock, so each run sends a different timestamp.
    requestNode.addInstant("eventTime", new Date());
    requestNode.addString("eventChe", fetchChe.getShortName());
    requestNode.addString("eventUser", "1234");
    requestNode.addString("eventVesselRef", "TESTVSL");
    BentoNode subjectsNode = new BentoNode("eventSubjects");
    BentoNode subjectNode = new BentoNode("eventSubject");
    subjectNode.addString("eventEquipment", container.getNaturalKey().value());
    subjectNode.addString("eventLane", Long.toString(inLane));
    subjectNode.addString("eventTier", Long.toString(inTier));
    subjectsNode.addChildNode(subjectNode);
    requestNode.addChildNode(subjectsNode);
    logNode(requestNode, "Bento request");
    IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
    // The number 20010 is passed with the message into the envelope.
    BentoNode responseNode = bentoRequestProcessor.process(
        BentoNodeEnvelope.fromMessage(
            requestNode, 20010
        )
    ).getMessage();
    logNode(responseNode, "Bento response");
    BentoMessageAssert.assertSuccessResponse(responseNode);
  }

  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
  private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
  private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
  /**
   * QUEUE has spaces at both ends, and those spaces are part of its value.
   */
  private static final String QUEUE = " yard-Admin ";
  private static final Logger LOGGER = Logger.getLogger(StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.class);
}
