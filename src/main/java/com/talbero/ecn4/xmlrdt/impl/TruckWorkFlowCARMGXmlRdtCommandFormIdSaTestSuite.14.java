package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Some XPS tests for TruckWorkFlow that use the CARMG yard model.
 */
@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

  private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
  private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
  private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
  private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
  private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);
  private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");


  @Test(enabled = true)
  public void testTwinDischInboundToCARMGNSingleDischargeEvent() throws Exception {

    // Create the cache template
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootStrap) throws Exception {
        IEcn4Context context = inBootStrap.getContext();
        setUpUTRs(context);

        // The UTR needs an attached cassette for this test.
        makeUtrHaveCassette(context);

        // At this point we have nothing before we prepare moves and create work instructions.
        prepareTwinVesselDischarge(context);

        //Dispatch to Truck701
        dispatchTwinsToTT(context);
        assertDriveEmptyToQuay(context, CHE_701_NK);

        singleDischargeToTT(context);
        marryUnitsAndChassis(context);

        // The pause gives asynchronous processing of the discharge and chassis update time to
        // settle before the truck state is checked. Shortening it may make the final checks flaky.
        Thread.sleep(2000L);
        // The tail container and its instruction are passed because the truck must still wait at
        // the quay for the second half of the twin.
        utrLadenAtQCButWaiting("AW05", _tailContainerNaturalKey, TAIL_2_KEY_HOLDER, context);
      }


      private void setUpUTRs(final IEcn4Context inContext) throws Ecn4Exception {
        //Tests require these params to be '0'
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), "0");
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
        // Both blocks AW and AL are given yard block type 19.
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
        // AL05 allows no move kinds (all F). AW05 allows the first seven kinds and not the last
        // two, so the truck is sent to the AW05 stop.
        setMoveKindsAllowed("AL05", "FFFFFFFFF", inContext);
        setMoveKindsAllowed("AW05", "TTTTTTTFF", inContext);
      }

      private void makeUtrHaveCassette(@NotNull final IEcn4Context inContext) {
        // This uses -502L as the key, apart from the -500 and -501 instruction keys, and creates
        // the cassette only when it does not already exist.
        WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -502L, CASSETTE_NATURAL_KEY,
            XpsLogicalBlockPurpose.CITC.getName());
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(chassis);
        Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        TestCase.assertNotNull(utr);
        CheECState cheECState = utr.getCheECState();
        // The cassette is attached to the truck by writing its state fields directly. The trailer
        // flag is stored as the ordinal of HAS_SPECIFIC_TRAILER, widened to long.
        Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
        Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
        // The cassette's equipment type is set to 'K' directly on the container.
        Ecn4Util.setValue(chassis, "_qEquipmentType", 'K');
      }

      private final String _toPosOne = "A05C.1";
      private final String _toPosTwo = "A05D.1";
      private final String _stopPosOne = "AW05";

      private void prepareTwinVesselDischarge(final IEcn4Context inContext) throws Exception {
        // The cab instruction moves from vessel slot 05083 to A05D.1, and the tail moves from
        // 05082 to A05C.1. Each container is also placed at the same vessel slot below, so the
        // slots must stay in step with these pairs.
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "05083", _toPosTwo);
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "05082", _toPosOne);
        prepareMoves(Arrays.asList(move1, move2), inContext);

        WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, _toPosTwo, TAIL_2_KEY_HOLDER, _toPosOne, inContext);
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);

        // Check both plans, then place both containers on the vessel.
        assertContainerPlan(CAB_CONTAINER_NATURAL_KEY, true, inContext);
        assertContainerPlan(_tailContainerNaturalKey, true, inContext);

        // Both containers are placed on the vessel only after their plans are checked, and before
        // the trucks are dispatched.
        DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "05083", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
        DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "05082", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);

        prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
      }

      private void dispatchTwinsToTT(final IEcn4Context inContext) throws Ecn4Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Both twin instructions are dispatched to truck 701 in one call, cab first. Success is
        // shown by the empty-to-origin form broadcast.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(CHE_701_NK.toString()), Arrays.asList(CAB_1_KEY_HOLDER, TAIL_2_KEY_HOLDER), null);
        //OK Dispatch completed.
        assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDriveEmptyToQuay(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        String cheID = inCheNaturalKey.value();

        // This is a button press (action B) on the empty-to-origin form at K31. The reply must
        // switch the truck to the empty-at-origin form.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='" + cheID + "' action='B'>" +
            "    <position PPOS='K31'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
      }

      private void singleDischargeToTT(final IEcn4Context inContext) throws Ecn4Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        // Both instructions are switched to discharge moves from a vessel location before the
        // event is sent, so the vessel discharge event can match them.
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);
        DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
        Ecn4Util.setValue(workInstruction2, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);

        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");
        requestNode.addString("eventUser", "K31");
        BentoNode subjectsNode = new BentoNode("eventSubjects");
        // Only the cab container is listed as an event subject, in slot 1 on truck 701. This makes
        // it a single discharge of a twin pair, and the tail stays on the vessel.
        BentoNode cabSubjectNode = new BentoNode("eventSubject");
        cabSubjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
        cabSubjectNode.addString("eventLane", "1");
        cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
        cabSubjectNode.addString("eventSlotOnCarriage", "1");
        subjectsNode.addChildNode(cabSubjectNode);
        requestNode.addChildNode(subjectsNode);
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);

        // The request goes through the event processor in a Bento envelope, as an inbound event
        // would. The response must be a success, or the discharge never reached the work
        // instructions.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        BentoMessageAssert.assertSuccessResponse(responseNode);

      }/*singleDischargeToTT*/

      private void marryUnitsAndChassis(final IEcn4Context inContext) throws Ecn4Exception {

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(chassis);
        // The cassette and the cab container get the same unit combo value, 123, with the cassette
        // as carriage and the cab as primary. This marries them into one unit.
        Ecn4Util.setValue(chassis, "_unitCombo", 123L);
        Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

        Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, inContext);
        TestCase.assertNotNull(cabContainer);
        Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
        Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());
        // Clearing the equipment type and naming the cassette as chassis runs through the updater
        // rather than reflection, so the change is processed and the truck gets its form
        // broadcast. The reflective writes above only prepare the combo.
        DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
        DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
        // Marrying the chassis must not move the truck off the empty-at-origin form.
        assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(wi);
        WorkExecution workExecution = wi.getWorkExecution();
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(wi2);
        WorkExecution workExecution2 = wi2.getWorkExecution();
        // Only the cab move has been discharged, so the tail work execution must still be PLANNED
        // while the cab execution is already CARRY_UNDERWAY; the twin is half loaded.
        TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution2.getMoveStageEnum());
      }

      private void utrLadenAtQCButWaiting(@NotNull final String inParkPos,
                                          final ContainerNaturalKey inCntrNaturalKey,
                                          @NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder,
                                          @NotNull final IEcn4Context inContext) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        // After the single discharge the truck is still at the ship waiting to collect, not laden,
        // because only one of the two twin moves is done.
        TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        // Both work items are still assigned to the truck at this point, so the work count must be
        // 2.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", "//work[@count='2']", inContext);

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='" + CHE_701_NK.toString() + "' action='B'/></message>";

        // Pressing the button on the at-origin form moves the truck to laden-to-destination.
        // Afterwards only one work item remains, as the next check asserts.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", "//work[@count='1']", inContext);
      }

  };

    // This builds the cache from the CARMG configuration and then runs execute on the bootstrap.
    template.initAndExecute();

}

}/*TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite*/
