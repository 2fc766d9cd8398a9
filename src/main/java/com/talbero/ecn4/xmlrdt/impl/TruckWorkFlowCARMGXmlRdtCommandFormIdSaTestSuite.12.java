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
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;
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

	@Test(enabled = true)
	public void testInBoundToCARMGContainersStartOnWrongUTRCarriagePos() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// Both shared parameters are set to "0" before any moves are prepared, so the
				// whole flow below runs under those values.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "0");
				IEcn4Context context = inBootstrap.getContext();



				setUpUTR(context);
				putContainersOntoUTRInWrongSlots(context);
				// LOAD FIRST CONTAINER FROM B20A TO A09
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']", context);

				driveTruckLadenToRow("AL09", context);
				// VERIFY AT ROW
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']", context);

				// The cab move is completed only after the truck has reached AL09.
				completeInboundMove(CAB_1_KEY_HOLDER, context);

				// With the tail still on board, the truck must go back to the laden-to-destination
				// form, not to idle.
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

				// LOAD TAIL
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//container[@EQID='" + _tailContainerNaturalKey.toString() + "']", context);
				// DRIVE TO AL03
				driveTruckLadenToRow("AL03", context);
				completeInboundMove(TAIL_2_KEY_HOLDER, context);
				// Idle is reached only after both moves are completed.
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_IDLE"), context);
			}

			private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
				// Block AL must exist before the moves are prepared, because both drives below
				// target rows in it.
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<>(CAB_1_KEY_HOLDER, "B20A.1", _toPosTwo);

				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
						new TripleValue<>(TAIL_2_KEY_HOLDER, "B20B.1", _toPosOne);
				prepareMoves(Arrays.asList(move1, move2), inContext);
				// The two instructions are paired as twins: the cab goes to A09A.1 and the tail to
				// A03A.1. Both are then dispatched to the same truck, 701.
				WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, _toPosTwo, TAIL_2_KEY_HOLDER,
						_toPosOne, inContext);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(
						CAB_1_KEY_HOLDER, CHE_701_NK, false);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(
						TAIL_2_KEY_HOLDER, CHE_701_NK, false);

				// Both instructions go to 701 with the flag set to false.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
			}

			// The drive takes two steps: first it confirms lane AL, then it confirms the slot row
			// passed in. Each step is followed by a poll that must report no error.
			private void driveTruckLadenToRow(final String inTPSlot,
											  @NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
						+ "  <che CHID='701' action='B'>"
						+ "    <position PPOS='AL'/>"
						+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//displayMsg[contains(.,'No Error')]", inContext);

				String inputMsg1 = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>"
						+ "  <che CHID='701' action='B'>"
						+ "    <position PPOS='" + inTPSlot + "'/>"
						+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(che);
				// A successful drive leaves the truck at the row, ready to drop its container.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// This sends a vessel discharge event for both containers on truck 701, so the truck
			// is laden without going through the quay forms.
			private void putContainersOntoUTRInWrongSlots(@NotNull final IEcn4Context inContext) throws Exception {
				BentoNode requestNode = new BentoNode("EcEvent");

				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K31");
				requestNode.addString("eventUser", "K31");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
				subjectNode.addString("eventChe", CHE_701_NK.toString());
				// The cab container goes on carriage slot 3 and the tail on slot 1. The test then
				// still expects the cab to be offered first and delivered to AL09.
				subjectNode.addString("eventSlotOnCarriage", "3");
				subjectsNode.addChildNode(subjectNode);

				BentoNode subjectNode1 = new BentoNode("eventSubject");
				subjectNode1.addString("eventEquipment", _tailContainerNaturalKey.toString());
				subjectNode1.addString("eventChe", CHE_701_NK.toString());
				// The tail goes on slot 1, while its work instruction plans it for A03A.1.
				subjectNode1.addString("eventSlotOnCarriage", "1");
				subjectsNode.addChildNode(subjectNode1);

				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

				// The four-second pause runs after the discharge event is sent and before the
				// first poll, so the check below expects the laden form only once that pause has
				// passed.
				Thread.sleep(4000);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

			}

			// These initializers run when the anonymous template is built, before execute is
			// called, so setUpUTR always sees both positions set.
			private final String _toPosOne = "A03A.1";
			private final String _toPosTwo = "A09A.1";
		};
		template.initAndExecute();

	}
}
