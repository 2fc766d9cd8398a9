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

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
	private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);
	private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");

    @Test(enabled = true)
	public void testTwinDischInboundToCARMGN2SingleDischargeEvents() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Order matters from here on. The parameters, block types and cassette must exist
				// before the moves are planned, and the truck must reach the quay before any
				// discharge event is sent.
				setUpUTRs(context);
				makeUtrHaveCassette(context);

				prepareTwinVesselDischarge(context);
				dispatchTwinsToTT(context);
				assertDriveEmptyToQuay(context, CHE_701_NK);

				singleDischargeToTT(CAB_CONTAINER_NATURAL_KEY, "1", context);
				marryUnitsAndChassis(CAB_CONTAINER_NATURAL_KEY, context);
				assertOneWiDischarged(context);
				// The pause separates the two discharge events in time, since each event is
				// stamped with new Date().
				Thread.sleep(2000);

				utrLadenAtQCButWaiting(context);
				// The tail unit goes to carriage slot "3" while the cab unit went to slot "1", so
				// the two events name different slots on the same truck.
				singleDischargeToTT(_tailContainerNaturalKey, "3", context);
				marryUnitsAndChassis(_tailContainerNaturalKey, context);
				assertBothWiDischarged(context);

				utrLadenToDestWithMultipleUnits(context);
			}

			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception
            {
                // With TRK_SSQ and GEN_CHS set to "0" in the shared ECPRM1 parameters, the truck's
                // trailer comes from the cassette attached in makeUtrHaveCassette.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), "0");
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Each move-kind mask has one T/F flag per position. AL05 allows none, and AW05
                // allows the first seven and denies the last two, so the two stacks treat the same
                // moves differently.
                setMoveKindsAllowed("AL05", "FFFFFFFFF", inContext);
                setMoveKindsAllowed("AW05", "TTTTTTTFF", inContext);
            }

            // attach a cassette / chassis to the truck
            private void makeUtrHaveCassette(@NotNull IEcn4Context inContext) {
                // The cassette is created as a container under the CITC purpose, so the truck's
                // chassis reference below can resolve to a domain object.
                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -502L, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(chassis);
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(utr);
                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
                // HasTrailer is stored by ordinal, so reordering that enum changes the value this
                // sets.
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
                // The type code 'K' is set directly on the field and is reset to ' ' on each
                // discharged unit in marryUnitsAndChassis.
                Ecn4Util.setValue(chassis, "_qEquipmentType", 'K');
            }

			private void prepareTwinVesselDischarge(IEcn4Context inContext) throws Exception {
                //MOVES
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "05083", _toPosTwo);
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "05082", _toPosOne);
                prepareMoves(Arrays.asList(move1, move2), inContext);
                WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, _toPosTwo, TAIL_2_KEY_HOLDER, _toPosOne, inContext);

				//DISPATCH
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);
                assertContainerPlan(CAB_CONTAINER_NATURAL_KEY, true, inContext);
                assertContainerPlan(_tailContainerNaturalKey, true, inContext);
                // Units are placed on the vessel at the same slots as their moves, so the
                // discharge events find them where the plan expects.
                DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "05083", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "05082", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The move kind is forced to DSCH after dispatch preparation, and _locType is set
                // to vessel so the work instruction's origin matches the containers' vessel
                // location.
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
                Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
                workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
                Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
			}

            private void dispatchTwinsToTT(IEcn4Context inContext) throws Ecn4Exception
            {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Both work instructions are dispatched to truck 701 in one call, cab first, which
                // makes this a twin job. A fresh key is built from the constant's string form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(CHE_701_NK.toString()), Arrays.asList(CAB_1_KEY_HOLDER, TAIL_2_KEY_HOLDER), null);
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                String cheID = inCheNaturalKey.value();
                // K31 is the quay position the truck reports, and it is the same value used as
                // eventChe and eventUser in singleDischargeToTT.
                String _BPOS = "K31";
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='" + cheID + "' action='B'>" +
                    "    <position PPOS='" + _BPOS + "'/>" +
                    "  </che>" +
                    "</message>";
                String outputMsg = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
            }

            private void singleDischargeToTT(@NotNull ContainerNaturalKey inNaturalKey, @NotNull String inPosOnTrk, IEcn4Context inContext) throws Ecn4Exception
            {
                // The request is built as a vesselDischarge EcEvent with one subject. The lane is
                // always "1", and only the unit and the slot on the carriage vary.
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode cabSubjectNode = new BentoNode("eventSubject");
                cabSubjectNode.addString("eventEquipment", inNaturalKey.toString());
                cabSubjectNode.addString("eventLane", "1");
                cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
                cabSubjectNode.addString("eventSlotOnCarriage", inPosOnTrk);
                subjectsNode.addChildNode(cabSubjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // 20010 is passed as the envelope's message identifier. A non-success response
                // fails the test right away.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // combine the unit with the cassette as its carriage
            private void marryUnitsAndChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) throws Ecn4Exception
            {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(chassis);
                // Chassis and unit share combo 123, with the chassis as CARRIAGE and the unit as
                // PRIMARY. Both discharge calls reuse the same combo, so the second unit joins the
                // first on one carriage.
                Ecn4Util.setValue(chassis, "_unitCombo", 123L);
                Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
                TestCase.assertNotNull(cabContainer);
                Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
                Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());

                // The unit's equipment type is cleared, and its CHASSIS field then points at the
                // cassette. The second update is keyed by natural key rather than by object.
                DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
                DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
            }

		   // After only the cab event, the truck is still shown as empty at origin. The cab's work
		   // instruction is carrying, while the tail's is still PLANNED.
		   private void assertOneWiDischarged(IEcn4Context inContext)
			{
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                WorkExecution workExecution2 = wi2.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution2.getMoveStageEnum());
			}

			private void utrLadenAtQCButWaiting(@NotNull IEcn4Context inContext) throws Exception
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertNotNull(ecState);
                // The truck must still be waiting at the ship for a container, not sent onward
                // with half the twin.
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                String inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='701'/>" +
                    "</message>";
                String outputMsg = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

                // The same 2609 request is sent a second time, and this time the reply must list
                // both jobs, with work count 2.
                String inputMsg2 = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='701'/>" +
                    "</message>";
                String outputMsg2 = "//work[@count='2']";
                assertMessageRequestResponseXPath(inputMsg2, outputMsg2, inContext);
			}

			private void assertBothWiDischarged(IEcn4Context inContext)
			{
                // Once both units are discharged, the broadcast switches to laden-to-destination
                // and both work instructions are carrying.
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                WorkExecution workExecution2 = wi2.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution2.getMoveStageEnum());
			}

            private void utrLadenToDestWithMultipleUnits(@NotNull IEcn4Context inContext) throws Exception
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertNotNull(ecState);
                // With both units aboard, the job step moves on to dropping at the row, and a 2609
                // poll must return the laden-to-destination form.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
                String inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='701'/>" +
                    "</message>";
                String outputMsg = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
            }

            private final String _toPosOne = "A05C.1";
            private final String _toPosTwo = "A05D.1";
            // _stopPosOne is never read in this test.
            private final String _stopPosOne = "AW05";
		};
		template.initAndExecute();
	}
}
