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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test the XML RDT command form IDs for straddle.
 */
@SuppressWarnings({"TypeMayBeWeakened", "InstanceVariableNamingConvention", "FeatureEnvy", "ClassWithTooManyMethods", "MagicNumber"})
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	// This fixed key must match the work instruction created by prepareMove and later loaded and
	// dispatched.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testStraddleHazardWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//1. Prepare move for sa
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						"331A04.C",
						_workInstructionKeyHolder1,
						"303A16.A",
						context);


				//Set one to be hazardous
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1,
						context);
				TestCase.assertNotNull(container);

				ArrayList<String> hazArray = new ArrayList<String>();
				hazArray.add("3");
				// The hazard list holds a single entry, and the later ISHZ='Y' checks depend on
				// this update being applied before the job is dispatched.
				Map<MetafieldId, ArrayList<String>> updateHazard = Collections.singletonMap(
						(MetafieldId) ContainerArgoBizMetafield.HAZARDS,
						(ArrayList<String>) hazArray
				);
				// This runs before login and dispatch so that every job message sent to CHE 720
				// already carries the hazardous flag.
				DomainModelTestUtil.update(container,
						updateHazard,
						inBootstrap.getContext());
				// Login has to come before the availability message, because that message assumes
				// the user is already set up.
				doLogin(context);


				// The CHE has to become available and reach FORM_IDLE before work can be
				// dispatched to it.
				assertBecomeAvailable(context);

				// The steps must run in this order, because each one asserts the form that follows
				// from the state left by the step before it.
				assertReceiveJob(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftContainer(context);

				assertDropContainer(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				//Assume the required users have already been setup.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The work instruction is dispatched directly to CHE 720 and the later null
				// argument is passed as is; the CHE then sees it as FORM_EMPTY_TO_ORIGIN.
				dispatcherDelegate.dispatchWorkInstructions(
						CHE_720_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						null);


				// Each 2609 request asks again for the current job form; the three calls check the
				// form id, the container id and the hazard flag separately against the same state.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);
			}

			// This step is never called from execute, so the en-route position update to row 311A
			// is not part of this workflow.
			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
				String refNodePath = "message/che/work/job/@age";
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);

			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				// A position update at the exact origin slot must move the CHE to EMPTY_AT_ROW; an
				// update to a bare row such as 311A would leave it en route.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				// A lift from the origin row moves the job step to LADEN_TO_ROW, even though the
				// form returned is FORM_LADEN_TO_DEST.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1,
						inContext);
				TestCase.assertNotNull(container);

				// The container still reports its origin slot here, so this assertion proves the
				// move has not happened before the drop message is sent.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				// The same container instance is read again after the drop, so this passes only if
				// the drop updates the cached object in place to the destination slot given to
				// prepareMove.
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testStraddleWorkFlowSPOS2() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//1. Prepare move for sa
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						"331A04.C",
						_workInstructionKeyHolder1,
						"303A16.A",
						context);

				doLogin(context);


				assertBecomeAvailable(context);

				assertReceiveJob(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftContainer(context);
				// Arriving at the destination row moves the CHE to LADEN_AT_ROW before the drop, a
				// step the hazard workflow skips.
				assertReceivePositionUpdateToRow(context);
				assertDropContainer(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				//Assume the required users have already been setup.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(
						CHE_720_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						null);


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

			}


			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'  SPOS='2'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

			}

			private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				// A bare row position, 303A, is enough here to move from the laden-to-destination
				// form to FORM_LADEN_AT_DEST.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2' >" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1,
						inContext);
				TestCase.assertNotNull(container);

				// The slot must still be the origin after the lift and the row arrival; only the
				// drop moves the container.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}


		};
		template.initAndExecute();
	}


}
