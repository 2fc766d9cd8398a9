package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings({"unchecked", "UnusedParameters", "PMD.MethodArgumentCouldBeFinal"})
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");

	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

	@Test(enabled = true)
	public void testSlotNotBlockedByLadenUTR() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTRs(context);

				// The order matters: 701 parks empty at AL03 first, so 702 is refused that slot
				// while 701 stands there empty; once 701 is laden, 702 must be accepted at the
				// same slot.
				moveUtrEmptyAtOrigin(CHE_701_NK, "AL03", context);
				// Asserts the lane confirmation for 702 answers with an "already occupied by CHE"
				// message, because the empty UTR 701 is still in AL03.
				failTomoveUtr2EmptyAtOrigin(CHE_702_NK, "AL03", context);
				// Loading the container onto 701 is what frees the slot for 702; without this step
				// the next call would hit the same occupied message.
				putContainerOntoUTR(context);
				moveUtrEmptyAtOrigin(CHE_702_NK, "AL03", context);
			}

			private void putContainerOntoUTR(@NotNull IEcn4Context inContext) throws Exception {
				// Pinging 701 first confirms it is still parked empty at origin before the
				// container is placed on it.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
					"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K31");
				requestNode.addString("eventUser", "K31");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
				subjectNode.addString("eventChe", CHE_701_NK.toString());
				subjectsNode.addChildNode(subjectNode);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// Sends a vesselDischarge event that puts the CAB container onto CHE 701; the
				// envelope code 20010 is passed as given.
				bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();


				// After the discharge, 701 must be broadcast into the laden-to-destination form
				// and its CAB work execution must stand at CARRY_UNDERWAY.
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				//Asserting CAB WI state will be CARRY_UNDERWAY.
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
					CAB_1_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution workExecution = wi.getWorkExecution();
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
			}

			// Drives a UTR from empty-to-origin through lane confirmation and parks it at
			// inParkPos; the response must name the park position as the from position and must
			// carry a YardTransTZ area.
			private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey,
											  @NotNull final String inParkPos,
											  @NotNull final IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage,
					"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@AREA_TYPE='YardTransTZ']", inContext);

				// This always parks against CAB_1_KEY_HOLDER, even when called for 702, so it runs
				// the TAIL move's truck through the CAB work instruction.
				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
			}

			// Runs the same pings as moveUtrEmptyAtOrigin, but then sends a manual lane
			// confirmation (action 'B', JPOS CTR) and expects it to be rejected.
			private void failTomoveUtr2EmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inParkPos,
													 @NotNull final IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage,
					"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@AREA_TYPE='YardTransTZ']", inContext);

				String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>  <che CHID='"
					+ inCheNaturalKey + "' action='B'>    <position PPOS='" + inParkPos + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>  "
					+ "</che></message>";
				assertMessageRequestResponseXPath(inputMsg,
					"//displayMsg[contains(.,'is already occupied by CHE')]",
					inContext);
			}

			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				// With GEN_CHS at "0" the slot check applies to the UTRs; both tests set this
				// value before any moves are prepared.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				// Both moves target "B20A.1" but start from different rows, so the two UTRs are
				// sent to the same truck lane AL03.
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
					CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
					TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");

				prepareMoves(Arrays.asList(move1, move2), inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
					new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						CAB_1_KEY_HOLDER, CHE_701_NK, false);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
					new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						TAIL_2_KEY_HOLDER, CHE_702_NK, false);

				// The two UTRs are dispatched in separate calls, one list each, rather than
				// together in a single list.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
			}

			private final String _fromPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			private final String _fromPosTwo = "A03B.1";

		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void testTTXSlotBlockedForUTRVesselLoad() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				// The Peel bootstrap is used here so that CHE 702 already exists and can be placed
				// in TTX01.
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// The shared parameter set ECPRM1 is changed directly here, unlike the other test,
				// which uses updateEcParameter.
				DomainObjectHandlerTestUtil.setSharedParameterValue(
					inBootstrap.getContext(), "ECPRM1",
					EcParameter.GEN_CHS.getLiteral(), "0");
				assertBlockingUTR(context);
			}


			private void assertBlockingUTR(final IEcn4Context inContext) throws Exception {
				//VL to VL - assert that slot with other UTR is blocked by gen_chs
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				Che utrInTTX = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
				TestCase.assertNotNull(utrInTTX);

				// 702 is parked in TTX first, so its last yard position must read TTX01 before 701
				// is dispatched.
				prepareUTRInTTX(utrInTTX, inContext);

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
					CAB_1_KEY_HOLDER, "5W03A.1", "050282");

				// The id -500L matches CAB_1_KEY_HOLDER, so the vessel move and the dispatch both
				// refer to the same work instruction.
				prepareVesselMove(move, -500L, CAB_CONTAINER_NATURAL_KEY, true, inContext);

				boolean isLaden = false;
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
					new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						CAB_1_KEY_HOLDER, CHE_701_NK, isLaden);

				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

				CheECState cheECState = utrInTTX.getCheECState();
				TestCase.assertEquals("TTX01", cheECState.getLastYardPosition());

				// The empty UTR 701 must not be able to register in the TTX slot while 702
				// occupies it.
				assertTruckRegistersInTTX("FORM_TRUCK_EMPTY_TO_ORIGIN", "1", /*shouldTruckRegister*/ false, inContext);

			}
		};
		template.initAndExecute();
	}
}
