package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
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
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@SuppressWarnings({"SameParameterValue", "ConstantConditions"})
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);
	// Holds the same key as _workInstructionKeyHolderD2, so both resolve to one work instruction.
	// The separate holder is used only after the twins are re-paired, which keeps the new pairing
	// visible in the calls.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2a = WorkInstructionKeyHolder.get(-1453920992L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 = WorkInstructionKeyHolder.get(-172339424L);
	// Holds the same key as _workInstructionKeyHolderD3. After re-pairing it names D3 in its new
	// role as companion of D1.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3a = WorkInstructionKeyHolder.get(-172339424L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 = WorkInstructionKeyHolder.get(-672996064L);


	@SuppressWarnings("AbstractMethodCallInConstructor")
	@Test
	public void testStraddleWorkFlowOutOfSequenceTwins()
	{
		// The test runs against the local discharge workstation configuration. Everything inside
		// execute shares one bootstrap context.
		final CacheTemplate t = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				// Before we start with xmlForm message processing we set CHE720 twin lift capable
				final IEcn4Context context = inBootstrap.getContext();
				// CHE 720 must be twin-lift capable before the twin work instructions are prepared
				// and dispatched. Otherwise twin handling would not apply to it.
				final Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
				TestCase.assertNotNull(che);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);
				// Ensure that we generate work instruction for twins
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD3, "303A16.C", _workInstructionKeyHolderD4, "303A15.C", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3L, context);
				//Start actual form processing
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertTwinDischargeOutOfSequence(context);
				// Re-pair the twins for the out of sequence job flow
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD3, 1L, context);
				// D3 now sits in slot 303A16.C next to D1's 303A16.A, which matches the FWD and
				// AFT positions sent when the twins are completed.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD3a, "303A16.C", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD2, _workInstructionKeyHolderD4, 3L, context);
				// D4 moves to 303A16.D so that it does not collide with slot 303A16.C, which is
				// now given to D3.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD2a, "303A15.A", _workInstructionKeyHolderD4, "303A16.D", context);
				// Continue actual form processing
				assertLiftTwinContainer(context);
				assertConfirmTwinContainer(context);
				assertDriveLadenToRow(context);
				assertCompleteTwinContainer(context);
			}


			// Each form request is sent as CHE 720 with the same MSID. The order login, available,
			// receive job is required because each form's reply leads to the next.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}


			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}


			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Only the first pair, D1 and D2, is dispatched. D3 reaches the CHE later through
				// the discharge event.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);
				// send query to receive job, xmlForm must return formId='FORM_EMPTY_TO_ORIGIN'
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// Each 2609 query re-polls the CHE's current job. Both containers must still be
				// listed after every step.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000002']", inContext);
			}


			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='K31'/>" +
						"  </che>" +
						"</message>";
				// Arriving at the origin moves the form from FORM_EMPTY_TO_ORIGIN to
				// FORM_EMPTY_AT_ORIGIN.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000002']", inContext);
			}


			// Simulates the crane reporting TEST0000001 and TEST0000003 discharged together as
			// twins, although D1 was dispatched paired with D2. The assignment must then hold D1
			// and D3 but no longer D2.
			private void assertTwinDischargeOutOfSequence(IEcn4Context inContext) throws Exception {
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				// K31 is the same position the CHE was driven to in assertDriveEmptyToRow.
				requestNode.addString("eventChe", "K31");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", "TEST0000001");
				subjectNode.addString("eventLane", "1");
				subjectsNode.addChildNode(subjectNode);

				BentoNode subjectNode2 = new BentoNode("eventSubject");
				subjectNode2.addString("eventEquipment", "TEST0000003");
				subjectNode2.addString("eventLane", "1");
				subjectsNode.addChildNode(subjectNode2);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// 20010 is the envelope message type that EcEventMessageProcessor handles here. A
				// non-success response fails the test before any assignment check runs.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				TestCase.assertEquals("response", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// Captured once, so the three checks below all test the same assignment that D1
				// belonged to after the event.
				final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
				// The assignment contents are read inside a read action, so
				// containsWorkInstruction runs with the context's read access.
				final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
				{

					@Override
					protected void run(ActionResult<Void> inResult)
					{
						TestCase.assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
					}
				};
				action.execute();

				WorkInstruction companionWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
				TestCase.assertNotNull(companionWorkInstruction);
				final AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext)
				{

					@Override
					protected void run(ActionResult<Void> inResult)
					{
						TestCase.assertTrue(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
					}
				};
				action2.execute();

				WorkInstruction companionWorkInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
				TestCase.assertNotNull(companionWorkInstruction2);
				final AbstractAction<Void> action3 = new AbstractReadAction<Void>(inContext)
				{

					@Override
					protected void run(ActionResult<Void> inResult)
					{
						// D2 is the twin that was displaced by the out-of-sequence discharge. It
						// must have left the assignment.
						TestCase.assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction2, inContext));
					}
				};
				action3.execute();
			}


			private void assertLiftTwinContainer(IEcn4Context inContext) throws Exception {
				// SPOS='T' reports a twin lift. The FWD and AFT positions carry the two containers
				// of the re-paired twins.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='T'>" +
						"    <position PPOS='051682' JPOS='FWD' />" +
						"    <position PPOS='051482' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000003']", inContext);
				//after picking up twins the linked work instructions are carried as twins
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// Either carry flag is accepted, because which end D1 ends up on depends on how
				// the pair was resolved.
				TestCase.assertTrue(workInstruction.isTwinCarryFwd() || workInstruction.isTwinCarryAft());
				TestCase.assertTrue(workInstruction.getTwinIntendedFetch());
				//check that WA still holds WI1 and WI2
				TestCase.assertNotNull("WA should still have WI1", workInstruction.getWorkExecution().getCheWorkAssignment());

				// Read through the D3a holder, which points at the same instruction as D3. D3 must
				// stay assigned after the lift.
				workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3a.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				TestCase.assertNotNull("WA should still have WI2 anymore", workInstruction.getWorkExecution().getCheWorkAssignment());
			}


			private void assertConfirmTwinContainer(IEcn4Context inContext) throws Exception {
				// Confirms the lift with the container IDs at FWD and AFT. A correct confirmation
				// advances the form to FORM_LADEN_TO_DEST.
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='T'>" +
						"    <container EQID='TEST0000001' JPOS='FWD'  />" +
						"    <container EQID='TEST0000003' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000003']", inContext);
				//after picking up twins the linked work instructions are carried as twins
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				TestCase.assertTrue(workInstruction.isTwinCarryFwd() || workInstruction.isTwinCarryAft());
				TestCase.assertTrue(workInstruction.getTwinIntendedFetch());

				//check that WA still holds WI1 and WI2
				TestCase.assertNotNull("WA should still have WI1", workInstruction.getWorkExecution().getCheWorkAssignment());

				workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3a.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				TestCase.assertNotNull("WA should still have WI2 anymore", workInstruction.getWorkExecution().getCheWorkAssignment());
			}


			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000003']", inContext);
			}


			private void assertCompleteTwinContainer(IEcn4Context inContext) throws Exception {
				// Action D drops the twins at the slots given for D1 and D3 after re-pairing.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='FWD' />" +
						"    <position PPOS='303A16.C' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				// The container must not already be in the target slot. Otherwise the equality
				// check after the drop would pass without the drop having moved it.
				assertNotEquals("303A16.A", container1.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				// The same container object is read again after the request. This relies on it
				// reflecting the location the drop wrote.
				TestCase.assertEquals("303A16.A", container1.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After both twins are put down, the CHE has no job step left and must return to
				// IDLE.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		t.initAndExecute();
	}


}
