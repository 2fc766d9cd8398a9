/*
 * Tests how a truck carrying a twin pair of containers reacts when each container is diverted. In
 * each test, RMG 720 picks containers TEST0000001 and TEST0000002 and places both on truck 724,
 * then a divert event is sent for each container in turn. After each divert the tests check the
 * work-instruction move stages and the form broadcast for truck 724. Each test runs inside a
 * CacheTemplate on the DPWA_IFT configuration, and setup must run in order: work instructions,
 * then trucks, then RMGs, before any workflow message. The final key fields are shared by the
 * setup helpers and the assertion helpers.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowTwinDivertToApronXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Diverts while the truck is still in FORM_TRUCK_LADEN_TO_DEST. The first divert must complete
	 * only work instruction 1 and leave the truck on that form. The second divert must complete
	 * work instruction 2 and return the truck to FORM_TRUCK_IDLE.
	 */
	@Test
	public void testDivertSingleOfTwinToToApron() {
		// The anonymous template's execute body only runs when initAndExecute is called at the end
		// of the test method, so all setup and assertions happen inside that call.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_IFT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Setup comes before any pick message. The picks below name containers TEST0000001
				// and TEST0000002, whose moves are registered by prepareMove inside
				// prepareWorkInstructions.
				prepareWorkInstructions(context);
				prepareTrucks(context, "724", "725");
				prepareRMGs(context);

				// sending message
				pickLiftJobOnRmgChe720("TEST0000001", context);
				// The place for each container follows its own pick, so the second pick is only
				// sent once the first container is already on truck 724.
				placeContainerOn724("TEST0000001", context);
				pickLiftJobOnRmgChe720("TEST0000002", context);
				placeContainerOn724("TEST0000002", context);

				// checking if everything is going right
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, context);
				assertNotNull(che);
				// With both containers placed, truck 724 is expected to be broadcast on
				// FORM_TRUCK_LADEN_TO_DEST before any divert is sent.
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

				// sending divert to apron message
				divertToApron("TEST0000001", context);
				// checking for response message
				assertDivertSingleResponse(context, "FORM_TRUCK_LADEN_TO_DEST");

				// sending divert to apron message
				divertToApron("TEST0000002", context);
				// checking for response message
				assertDivertRemainingResponse(context);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Same twin divert as the other test, except that the truck is first driven to row 303A. The
	 * single divert is then expected to leave it on FORM_TRUCK_LADEN_AT_DEST instead.
	 */
	@Test
	public void testDivertSingleOfTwinAtToApron() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_IFT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				prepareWorkInstructions(context);
				prepareTrucks(context, "724", "725");
				prepareRMGs(context);

				// lifting both containers with the RMG and placing them on the truck
				pickLiftJobOnRmgChe720("TEST0000001", context);
				placeContainerOn724("TEST0000001", context);
				pickLiftJobOnRmgChe720("TEST0000002", context);
				placeContainerOn724("TEST0000002", context);

				// checking that the truck is laden and heading to its destination
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, context);
				assertNotNull(che);
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

				// sending drive to dest message for truck
				assertDriveLadenToRow(context);
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_AT_DEST"), context);

				// sending divert to apron message
				divertToApron("TEST0000001", context);
				// checking for response message
				assertDivertSingleResponse(context, "FORM_TRUCK_LADEN_AT_DEST");

				// sending divert to apron message
				divertToApron("TEST0000002", context);
				// checking for response message
				assertDivertRemainingResponse(context);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Sends action A from FORM_JOB_LIST for CHE 720 naming one container. Only a non-null reply is
	 * checked, so a failed pick shows up later in the form and stage assertions.
	 */
	private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='720' action='A'>" +
				"    <container EQID='" + inContainerID + "'/>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Sent as CHE 720 with action C, giving the container a position on CHID 724 with PPOS
	 * NO_SLOT. This is the step that loads the container onto the truck.
	 */
	private void placeContainerOn724(String inContainerID, IEcn4Context inContext) throws Exception {
		String inputMsg =
				"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='" + inContainerID + "'>" +
						"      <position PPOS='NO_SLOT' CHID='724'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}


	/**
	 * Sends action B for truck 724 from FORM_TRUCK_LADEN_TO_DEST with PPOS 303A. Only the reply's
	 * presence is checked here; callers assert the resulting form.
	 */
	private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='724' action='B'>" +
				"    <position PPOS='303A'/>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest("<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='724' action='B'>" +
				"    <position PPOS='303A'/>" +
				"  </che>" +
				"</message>", inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Builds an EcEvent bento node with one eventSubject for the given container and passes it
	 * straight to an EcEventMessageProcessor rather than through sendRequest. It then requires a
	 * node named "response" that BentoMessageAssert accepts as a success. Each call carries the
	 * current time as eventTime.
	 */
	private void divertToApron(String inContainerID, IEcn4Context inContext) throws Exception {
		BentoNode requestNode = new BentoNode("EcEvent");
		requestNode.addString("eventType", "vesselLoad");
		requestNode.addInstant("eventTime", new Date());
		requestNode.addString("eventChe", "K31");
		BentoNode subjectsNode = new BentoNode("eventSubjects");
		BentoNode subjectNode = new BentoNode("eventSubject");
		subjectNode.addString("eventEquipment", inContainerID);
		subjectNode.addString("eventLocType", "Y");
		subjectNode.addString("eventLocSlot", "BR");
		// The subject node is nested under eventSubjects before that wrapper is attached to the
		// request, so the request holds exactly one subject.
		subjectsNode.addChildNode(subjectNode);
		requestNode.addChildNode(subjectsNode);
		IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
		assertEquals("response", responseNode.getName());
		BentoMessageAssert.assertSuccessResponse(responseNode);
	}

	/**
	 * Checks the state after the first divert. Work instruction 1 must be CARRY_COMPLETE while
	 * work instruction 2 is still CARRY_UNDERWAY, and the truck must stay on inTruckForm because
	 * it still carries the second container.
	 */
	private void assertDivertSingleResponse(IEcn4Context inContext, String inTruckForm) {
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
		assertNotNull(workInstruction);
		assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());
		WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
		assertNotNull(workInstruction2);
		assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction2.getWorkExecution().getMoveStageEnum());
		assertBroadcastMessageReceived(CHE_724_NK, StateId.get(inTruckForm), inContext);
	}

	/**
	 * Checks the state after the second divert: work instruction 2 must be CARRY_COMPLETE and,
	 * with nothing left on board, truck 724 must be broadcast as FORM_TRUCK_IDLE.
	 */
	private void assertDivertRemainingResponse(IEcn4Context inContext) {
		WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
		assertNotNull(workInstruction2);
		assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction2.getWorkExecution().getMoveStageEnum());
		assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
	}


	/**
	 * For each id, the CHE must already exist in the loaded configuration; assertNotNull fails the
	 * test otherwise. Its kind and operating mode are forced to TRUCK before login and
	 * availability messages are sent.
	 */
	private void prepareTrucks(IEcn4Context inContext, String... inEqids) {
		for (String eqid : inEqids) {
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(che);
			// The enum fields are written as the ordinal boxed to Long, not as the enum itself, so
			// the stored value changes if constants in CheKind or CheOperatingMode are reordered.
			Ecn4Util.setValue(che, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
			Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
			loginEquipment(eqid, inContext);
			becomeAvailableTruckEquipment(eqid, inContext);
		}
	}

	/**
	 * Turns CHEs 720 and 721 into RMGs with REQUIRE_HANDLER mode and clears _powRef and _pow. Each
	 * is then logged in, made available and given a job list, in that order, since each later
	 * message names the form the earlier step leads to.
	 */
	private void prepareRMGs(IEcn4Context inContext) throws Exception {
		String[] eqids = new String[]{"720", "721"};
		for (String eqid : eqids) {
			Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(liftChe);
			Ecn4Util.setValue(liftChe, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
			Ecn4Util.setValue(liftChe, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
			Ecn4Util.setValue(liftChe, "_powRef", null);
			Ecn4Util.setValue(liftChe, "_pow", 0L);

			// getShortName supplies the CHID used in the XML messages for this CHE.
			loginRMG(inContext, liftChe.getShortName());
			becomeAvailableRMG(inContext, liftChe.getShortName());
			joblistRMG(liftChe.getShortName(), inContext);
		}
	}

	private void loginRMG(IEcn4Context inContext, String inCheId) {
		loginEquipment(inCheId, inContext);
	}

	/**
	 * Sends type 2632 from FORM_UNAVAILABLE with AVAL='A' for the RMG. The truck variant differs
	 * only in form name and the TRAL attribute.
	 */
	private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
		String inputMsg = "" +
				"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inCheId + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Sends type 2632 from FORM_LOGIN with AVAL='L', login 1234 and pool UNASSIGNED. Both trucks
	 * and RMGs go through this step.
	 */
	private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
		String inputMsg = "" +
				"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='" + inEqid + "'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Like the RMG availability message, but sent from FORM_TRUCK_UNAVAILABLE and with TRAL='Y' on
	 * the che element.
	 */
	private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
		String inputMsg = "" +
				"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='Y'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Sends type 2724 from FORM_IDLE with an empty joblist element, asking for the RMG's job list.
	 */
	private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
		String inputMsg = "" +
				"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='" + inCheID + "'>" +
				"    <joblist/>" +
				"  </che>" +
				"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}


	/**
	 * Builds the fourth container chain by hand, using gkey 9998 for its position, container, work
	 * execution and work instruction. The position is at slot 303A04.A, container TEST0000004
	 * points at position 9998, and the work instruction points at container 9998 with sequence 4
	 * and move number 1.0. prepareMove is then called for all four containers.
	 */
	private void prepareWorkInstructions(@NotNull IEcn4Context inContext) {
		DomainModelTestUtil.createNewContainerPosition(inContext, 9998L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "303A04.A"));
		Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
		values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
		values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
		DomainModelTestUtil.createNewContainer(inContext, 9998L, values);
		DomainModelTestUtil.createNewWorkExecution(inContext, 9998L);
		Map<MetafieldId, Object> metaFieldValues = new HashMap<MetafieldId, Object>();
		metaFieldValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 9998L);
		metaFieldValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 9998L);
		metaFieldValues.put(WorkInstructionBizMetafield.SEQUENCE, 4L);
		metaFieldValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d);
		DomainModelTestUtil.createNewWorkInstruction(inContext, 9998L, metaFieldValues);

		// Container n is moved from yard slot 303A0n.A to 331A0n.A under work-instruction key
		// holder n. For example, TEST0000001 goes from 303A01.A to 331A01.A under holder 1.
		WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", inContext);
		WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", inContext);
		WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", inContext);
		WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "303A04.A", _workInstructionKeyHolder4, "331A04.A", inContext);
	}

	/**
	 * Instance fields shared by setup and assertions. Only holders 1 and 2 are checked by the
	 * divert assertions.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	/**
	 * Uses key 9998, the same gkey given to the work instruction created in
	 * prepareWorkInstructions.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9998L);


	/**
	 * Natural key of the truck whose broadcast forms every test asserts.
	 */
	private static final CheNaturalKey CHE_724_NK = CheNaturalKey.get("724");

	private static final CheNaturalKey CHE_725_NK = CheNaturalKey.get("725");

}
