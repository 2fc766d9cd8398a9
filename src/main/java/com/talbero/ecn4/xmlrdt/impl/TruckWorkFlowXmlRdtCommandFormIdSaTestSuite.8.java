package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs only with the "xmlrdt2" TestNG group; each test builds its own cache through a
 * CacheTemplate, so state from one test does not carry into the other.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	// These work instruction keys are shared by both tests; each test passes them to
	// WorkFlowTestUtil.prepareMove before any dispatch refers to them.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Tests the xml rdt messages of a truck driver scenario in which two containers are lifted
	 * from the yard onto truck 720 by RMG 721 and the first one is set at its destination by RMG 725.
	 */
	@Test
	public void test2x20TruckWorkFlowFromToDifferentBlocks() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Each move ties a container, its yard position and a work instruction to a
				// destination; the PPOS values sent later for truck 720 must match these origins
				// and destinations, e.g. 329A04.C, then 303A14.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "329A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "305A16.A", context);
				prepareTrucks(context, "720");
				// The steps below run in a fixed order, and each assertion expects the form and
				// work count left by the step before it. Reordering or skipping a step breaks
				// every later check.
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				// RMG 721 is set up at 331A04.C and 331A06.C, while the truck was told to drive to
				// 329A04.C for its first container.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				pickLiftJobOnRmgChe721(context);
				// Container 1 goes on the truck at JPOS FWD and container 2 at AFT, so both
				// 20-foot boxes share the one truck.
				placeContainerOn720(context);
				assertDrive720EmptyToRow2(context);
				pick2ndLiftJobOnRmgChe721(context);
				place2ndContainerOn720(context);
				assertDriveLadenToRow(context);
				prepareSetRmgChe725(context);
				pickSetJobOnRMG725(context);
				place1stContainerInYardWithRMG725(context);
			}
			private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				//lets send some WI's
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				//first assert the ECS msg and Response
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='329A04.C'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				// The 2630 reply must already be FORM_TRUCK_EMPTY_AT_ORIGIN. The 2609 query that
				// follows reuses MSID 8 and expects one work item once the truck is at the row.
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

			private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				String expected = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);

				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

			}

			// After the first lift the truck is still empty-to-origin, because a second container
			// is pending. Its work count goes back up to 2.
			private void placeContainerOn720(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String expected = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

				// The broadcast to truck 720 is triggered by RMG 721's place message, not by a
				// message from the truck itself.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
			}

			private void assertDrive720EmptyToRow2(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A06.C'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

			private void pick2ndLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";

				String expected = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);

				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
			}

			private void place2ndContainerOn720(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000002'>" +
						"      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String expected = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				// With both containers on board the truck switches to FORM_TRUCK_LADEN_TO_DEST,
				// and its work list still shows both items.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A14.A'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				// Arriving at 303A14.A, the first container's destination, narrows the work to 1,
				// the job for that destination.
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

			// RMG 725 sets only container 1. The truck stays laden-to-dest because container 2 is
			// still on board, with one work item left.
			private void place1stContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='725' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='303A14.A' JPOS='AFT'   />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String expected = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='725'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
				//and test it at 720 too..
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				//moe on 720 should be 1.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

		};
		// Creates the cache and then calls execute; nothing in the anonymous class runs before
		// this call.
		template.initAndExecute();

	}

	/**
	 * Dispatches two jobs to truck 720 one after the other, then marks the first container as damaged
	 * and checks that the truck reaches the row with the container flagged as damaged.
	 */
	@Test
	public void testTruckAddOnDispatchEmptyToWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Both containers start in row 331 and go to different slots in row 303, so two
				// separate dispatches can be combined onto one truck.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
				// Checks that both containers are planned before any dispatch. Without this, the
				// single-WA assertion later could pass for the wrong reason.
				assertContainerPlan(_containerNaturalKey1, true, context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOn720(context);
				// The damage flag is set after dispatch but before the truck reports at the row.
				// The arrival response must show the updated state, isDamage='Y'.
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.DAMAGE, Boolean.TRUE), context);
				assertDrive720EmptyToRow(context);
			}

			private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				//lets send some WI's
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
				// The second dispatch is sent as its own call on a truck that already has work.
				// The later checks expect it to be added to the existing assignment, giving 2 work
				// items but only 1 work assignment.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
				//lets assert that 720 has the WI's
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='2']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step is read directly from the domain object, as well as through the XML
				// form, to confirm both agree.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

				// getCurrentWorkAssignments is called inside a read action with the context. Any
				// assertion failure inside run is held in the ActionResult and only surfaces
				// through throwExceptionIfExists.
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
						TestCase.assertNotNull(workAssignments);
						// If the add-on dispatch created a second WA instead of adding to the
						// first one, this count would be 2.
						TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

				// The damage flag must show up in the truck's 2609 view after arrival. Only a
				// container carrying isDamage='Y' matches this XPath.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@isDamage='Y']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Driving to the origin moves the job step from TO_ROW_TO_COLLECT_CNTR to
				// AT_ROW_TO_COLLECT_CNTR, even though the container is now flagged as damaged.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

		};
		template.initAndExecute();
	}

}
