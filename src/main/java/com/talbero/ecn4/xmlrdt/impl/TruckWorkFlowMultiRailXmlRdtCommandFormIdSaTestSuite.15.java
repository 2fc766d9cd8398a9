package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * Helpers that drive the multi-rail truck workflow through XML messages:
 * moving containers between chassis and cranes, logging in and preparing RMG
 * cranes, and setting up the moves and work instructions the scenarios rely on.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
  // Completes the drop of TEST0000001 from truck 724 onto slot MYCAR1.AB1, with action C. The RMG
  // returns to idle, and 724 is told by broadcast to go truck idle because it is now empty.
  private void completeRailMoveToRailCar(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='C'>" +
      "    <container EQID='TEST0000001'>" +
      "      <position PPOS='MYCAR1.AB1' CHID='724' JPOS='FWD'/>" +
      "    </container>" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_IDLE"), inContext);

    // container now at the MYCAR1.AB1 slot
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
    assertNotNull(container);
    assertEquals("MYCAR1.AB1", container.getContainerPosition().getLocSlot());
  }

  // The RMG lifts TEST0000001 onto truck 724 with no slot (NO_SLOT). The truck then becomes laden
  // and heads toward the row to drop the container.
  private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='C'>" +
      "    <container EQID='TEST0000001'>" +
      "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
      "    </container>" +
      "  </che>" +
      "</message>";

    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
    assertNotNull(che);
    assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
  }

  // Sends the same pick request as pickTruckJobOn720 but checks only that the dispatch form comes
  // back.
  private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='A'>" +
      "    <container EQID='TEST0000001'/>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
  }

  // Picks a job for TEST0000001 on CHE 720. It expects a dispatch form and exactly one work
  // instruction in the current assignment, and that instruction must be _wi. This holds only after
  // prepareMoves, where _wi has move number 1.
  private void pickTruckJobOn720(@NotNull IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +   // client-specified message id
      "  <che CHID='720' action='A'>" +
      "    <container EQID='TEST0000001'/>" +
      "  </che>" +
      "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(liftChe);
    WorkAssignment wa = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CHE_720_NK, inContext);
    assertNotNull(wa);
    List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wa, inContext);
    assertNotNull(workInstructions);
    // Only one instruction is expected even though _wi2 also targets this container, so just the
    // first move is assigned at a time.
    Assert.assertEquals(1L, workInstructions.size());
    WorkInstruction firstWorkInstruction =  workInstructions.get(0);
    IKeyHolder<WorkInstruction> firstWIKey = firstWorkInstruction.getKeyHolder();
    Assert.assertEquals(firstWIKey.getKey(), _wi.getKey());
  }

  // Turns CHE 720 into an RMG that requires a handler and clears its pow link, then logs it in and
  // makes it available. The workflow helpers that pick and complete jobs on 720 assume this has
  // already run.
  private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    assertNotNull(liftChe);

    // Override the test environment's CHE settings.
    Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
    // These fields are stored as longs, so each enum goes in as its ordinal cast to long.
    // Reordering CheKind or CheOperatingMode changes the stored value.
    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
    Ecn4Util.setValue(liftChe, "_powRef", null);
    Ecn4Util.setValue(liftChe, "_pow", 0L);

    // Login has to come before becoming available. The availability message is sent from
    // FORM_UNAVAILABLE, the form a logged-in CHE is expected to be on.
    loginRMG(inContext, liftChe.getShortName());
    becomeAvailableRMG(inContext, liftChe.getShortName());
  }

  private void loginRMG(@NotNull IEcn4Context inContext, String inCheId) {
    loginEquipment(inCheId, inContext);
  }

  private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
    final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +   // client-specified message id
      "  <che CHID='" + inCheId + "'>" +
      "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";
    // Only the presence of a reply is checked here, not which form it returns.
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
    final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +   // client-specified message id
      "  <che CHID='" + inEqid + "'>" +
      "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
      "      <pool name='UNASSIGNED'/>" +
      "    </user>" +
      "  </che>" +
      "</message>";
    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  // Sets up two chained moves for TEST0000001. _wi is a YARD move numbered 1 in the yard-Admin
  // queue. _wi2 is a rail load-on-deck move numbered 2 to MYCAR1.AB1 in the Rail Queue. The move
  // numbers fix their order.
  private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
    WorkFlowTestUtil.prepareMove(_containerId, "331A04.C", _wi, "R01-73", inContext);

    WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
      WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
    assertNotNull(workQueue);
    DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()),
      inContext);
    DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
    DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), inContext);


    // _wi2 is bound to the same container as _wi, with both gkey and pkey set to its key. Then the
    // rail car slot is prepared, so the container's second move goes onto the car.
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
    assertNotNull(workInstruction);
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
    // This is a Java assert, so it is skipped unless assertions are enabled. Without them a null
    // container would fail at the next line instead.
    assert container != null;
    Map<MetafieldId, Object> values = new HashMap<>();
    values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
    values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
    values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
    values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0D);
    DomainModelTestUtil.update(workInstruction, values, inContext);
    WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);

    // Set move kind to RAIL Load On Deck.
    WorkQueue workQueue2 =
      DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
    assertNotNull(workQueue2);
    DomainModelTestUtil.update(_wi2,
      Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

    // The rail location type is set as well as the RLOD move kind, so the destination is treated
    // as a rail slot.
    DomainModelTestUtil.update(_wi2,
      Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE,
        AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

    DomainModelTestUtil.update(_wi2,
      Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
  }

  // Container and chassis natural keys from the test data. Message strings in this class hardcode
  // TEST0000001, so they must stay in step with _containerId.
  private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _container2Id = ContainerNaturalKey.get("TEST0000003");

  private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _chassis2Id = ContainerNaturalKey.get("TEST0000004");
  // Fixed work instruction keys. They must match instructions that already exist in the loaded
  // test data.
  private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _wi3 = WorkInstructionKeyHolder.get(-1126586080L);
  private final IKeyHolder<WorkInstruction> _wi4 = WorkInstructionKeyHolder.get(50000L);
}
