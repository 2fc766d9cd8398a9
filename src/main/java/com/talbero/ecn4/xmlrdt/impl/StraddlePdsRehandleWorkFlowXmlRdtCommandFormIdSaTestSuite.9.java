package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends
		AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	/**
	 * Key of the single planned move, from 331A04.A to 303A16.A. It is dispatched to machine 720
	 * in assertReceiveJob and also names the move prepared for container 1.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testStraddleWorkFlowAutoRehandle() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap)
					throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// configure - container 1 driving straddle

				// Pick/Drop location
				String pickLocation = "331A04.A";
				// Destination
				String dropLocation = "303A16.A";

				// Places container 1 at the pick slot and builds the work instruction that moves
				// it to the drop slot. The rehandle containers are added later, so the plan holds
				// no rehandles.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						pickLocation, _workInstructionKeyHolder1, dropLocation, context);

				// Does rehandles

				assertLogin(context);
				// The device must be logged in and marked available, in that order, before a job
				// can be dispatched to it.
				assertBecomeAvailable(context);
				assertReceiveJob(context);

				// Configure the second Container
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B",
				                                            context);
				// Containers 2 and 3 are given no planned move, so their only reason to move is
				// that they sit above container 1.
				assertContainerPlan(_containerNaturalKey2, false, context);
				// Configure the third Container
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C",
				                                            context);
				assertContainerPlan(_containerNaturalKey3, false, context);

				// Rows 331A04.B and .C are filled only after the job is received, so container 1
				// at 331A04.A sits under two others when the straddle arrives; driving to row 331A
				// must therefore answer with the auto rehandle form, not the empty-at-origin form.
				assertDriveEmptyToRow(context);
				// Rehandles go top down: container 3 at slot C is offered first, then container 2
				// at slot B, and only then container 1. Changing this order breaks the EQID checks
				// in each step below.
				assertLiftFirstAutoRehandle(context);
				// Each step depends on the state the step before it left behind, so these calls
				// must run in this sequence.
				assertDropFirstAutoRehandle(context);
				assertLiftSecondAutoRehandle(context);
				assertDropSecondAutoRehandle(context);
				assertLiftContainer(context);

				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
				final WorkInstruction
						workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
								WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				final DispatcherDelegate
						dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatch goes straight to machine 720 through the delegate, not through a device
				// message. The trailing null is passed as it stands.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
				                                            Arrays.asList(_workInstructionKeyHolder1), null);

				String inputMsg;
				String expectedResponseMsg;
				// The system should respond with a "send empty container to origin" job.
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// The same request is sent twice. The first reply is matched on its form id and
				// the second on the container it carries, and both must hold.
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After dispatch the straddle is driving empty toward the row, and container 2 is
				// not yet held by any machine, since no rehandle has begun.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
			}

			private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should respond with an auto rehandle job.

				inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000003']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// On arrival at the row the first rehandle is for container 3, the top of the
				// stack at 331A04.C. It is booked to the straddle at this point, before any lift,
				// while its slot stays unchanged.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.C", locSlot);
				TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
			}

			private void assertLiftFirstAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should respond with the next auto rehandle job.
				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000003']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step stays EMPTY_AT_ROW for the whole rehandle sequence. Lifting a
				// rehandle container does not count as carrying the planned move.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.C", locSlot);
				TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
				// This checks that container 3 is held by machine 720 in particular, and not just
				// by some machine.
				TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				// Container 2 is not yet claimed while container 3 is still on the machine. Only
				// one rehandle container is held at a time.
				TestCase.assertNull("no che should currently inventory container", container2.getInventoriedByChe());
			}

			private void assertDropFirstAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// Action D is a drop. The slot given is where the container is recorded to be
				// afterwards.
				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='" + "321B04.A" + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000002']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				// Dropping container 3 at 321B04.A moves its slot there and releases it from the
				// straddle. The next rehandle, container 2, is claimed at the same moment.
				TestCase.assertEquals("321B04.A", locSlot);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());
			}

			private void assertLiftSecondAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should stay in the auto rehandle form.
				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_AUTO_REHANDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000002']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("321B04.A", locSlot);
				TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				// The slot only changes on drop. After the lift, container 2 still reports
				// 331A04.B even though the straddle now holds it.
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNotNull("che should currently inventory picked container", container2.getInventoriedByChe());
			}
			private void assertDropSecondAutoRehandle(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"        <position PPOS='" + "321A04.A" + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// With both containers above it removed, the flow leaves auto rehandle and goes
				// back to the empty-at-origin form, so container 1 is shown again.
				expectedResponseMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step still reads EMPTY_AT_ROW here. The move to the laden state comes
				// only when container 1 itself is lifted.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());


				final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				// Container 2 ends up at 321A04.A, not at 321B04.A where container 3 went. Each
				// rehandle drop records the position the device reports.
				TestCase.assertEquals("321A04.A", locSlot2);
				TestCase.assertNull("no che should currently inventory container", container2.getInventoriedByChe());

			}


			private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				// The system should respond with a laden to destination job.
				inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Lifting the planned container moves the flow to laden travel toward 303A16.A.
				expectedResponseMsg = "/message[@formId='FORM_LADEN_TO_DEST']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);
			}

			private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {

				String inputMsg;
				String expectedResponseMsg;

				// The system will advance to laden at destination.
				inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				expectedResponseMsg = "/message[@formId='FORM_LADEN_AT_DEST']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				expectedResponseMsg = "//container[@EQID='TEST0000001']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);
			}

			private void assertDropContainer(final IEcn4Context inContext) throws Exception {
				String inputMsg;
				String expectedResponseMsg;

				inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Dropping at the planned destination ends the job, and the device returns to
				// idle.
				expectedResponseMsg = "/message[@formId='FORM_IDLE']";

				assertMessageRequestResponseXPath(inputMsg, expectedResponseMsg, inContext);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A16.A", locSlot);
			}
		};
		// Sets up the cache for the default test configuration and runs execute against it.
		template.initAndExecute();
	}
}
