package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.LocalXdStandardMessageStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.xpscache.CheECStateBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests that drive a straddle carrier through the XML RDT command forms
 * and check the resulting container and che state.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	/**
	 * All tests share this work instruction key; prepareMove binds it to the job container in each
	 * test.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testStraddleWorkFlowAutoRehandleJobListMode() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// The job container sits at 331A04.A with a work instruction that moves it to
				// 303A16.A; later assertions depend on these slots.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertJobList(context);
				// Two containers are stacked over the job container at 331A04.A, giving two
				// rehandles before the real move; assertContainerPlan with false requires that
				// neither has a plan of its own.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", context);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey3, false, context);
				// The steps below depend on their order: each message carries the formId the
				// previous response returned, and each completion changes which container comes
				// next.
				assertDispatchAndAutoRehandle(context);
				assertCompleteFirstAutoRehandle(context);
				assertCompleteSecondAutoRehandle(context);
				assertCompleteJob(context);
			}

			// Login and becoming available set up che 720 for dispatch; the login uses the
			// UNASSIGNED pool.
			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);

			}

			// The job list request is sent in FORM_IDLE; it must return the job list form and
			// leave the che IDLE and WORKING, which the later dispatch relies on.
			private void assertJobList(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='' size='6'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				final CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE,ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING,ecState.getCheStatusEnum());
			}

			private void assertDispatchAndAutoRehandle(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatching the job for TEST0000001 at 331A04.A triggers auto rehandle because
				// TEST0000002 and TEST0000003 sit above it in the same stack, tiers B and C.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				// The 2609 request is sent twice, once per XPath; the second send must still
				// return the rehandle form, so the che must stay in REHANDLING between them.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext);
				// The first rehandle offered is the top container, TEST0000003 at tier C, so the
				// rehandle order runs from the highest tier down.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000003']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
			}

			private void assertCompleteFirstAutoRehandle(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000003'> " +
						"      <position PPOS='321B04.A'/>" +
						"    </container> " +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext);

				assertMessageRequestResponseXPath(
						inputMsg,
						"//container[@EQID='TEST0000002']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

				// After the first rehandle is completed, TEST0000003 is placed at 321B04.A and
				// released, while TEST0000002 is picked next and stays unmoved at 331A04.B until
				// its own completion.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("321B04.A", locSlot);
				TestCase.assertNull("no che should currently inventory container",container.getInventoriedByChe());


				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNotNull("che should currently inventory picked container",container2.getInventoriedByChe());
			}

			private void assertCompleteSecondAutoRehandle(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"        <container EQID='TEST0000002'> " +
						"      <position PPOS='321A04.A'/>" +
						"    </container> " +
						"  </che>" +
						"</message>";
				// Completing the last rehandle ends the rehandling phase, so the response moves on
				// to the dispatch form for the original job container TEST0000001.
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']",
						inContext);

				assertMessageRequestResponseXPath(
						inputMsg,
						"//container[@EQID='TEST0000001']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("321A04.A", locSlot2);
				TestCase.assertNull("no che should currently inventory container",container2.getInventoriedByChe());
			}

			// Completing the dispatch form for TEST0000001 at its target 303A16.A ends the job,
			// and the che returns to the job list because it is in job list mode.
			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>\n" +
						"      <position PPOS='303A16.A' JPOS='CTR'/>\n" +
						"    </container>\n" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
			}
		};
		template.initAndExecute();
	}




	/**
	 * Only one container, TEST0000002, sits above the job container here, and the rehandle is
	 * cancelled instead of completed; the che then goes on to fetch the job container.
	 */
	@Test
	public void testSingleAutoRehandleAndCancel() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
				AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, context);
				// The last position is set to row 331A, the same row as the job container, so the
				// che is treated as already at the row once the job arrives.
				prepareStraddle(context);
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJobAndAutoRehandle(context);
				assertAutoRehandleCancelAndEmptyAtOrgin(context);
				assertLiftContainer(context);
				assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// This helper is not called in the shown tests; it swaps the stubbed Bento response
			// map of the local stream provider, clearing the old entries before setting the new
			// ones.
			private void setBentoResponseMessagePosition(Ecn4Bootstrap inBootstrap, Map<String, ArrayList<String>> inBentoResponseMessagePosition) throws IOException {
				IStandardMessenger standardMessenger = inBootstrap.getContext().getStandardMessageManager().getStandardMessenger();
				IStreamProviderFactory xdStreamProviderFactory = standardMessenger.getXdStreamProviderFactory();
				// The cast holds only while the test configuration supplies the local stream
				// provider; another provider would throw ClassCastException here.
				LocalXdStandardMessageStreamProvider streamProvider = (LocalXdStandardMessageStreamProvider) xdStreamProviderFactory.createStreamProvider();
				streamProvider.resetBentoRequestMessageMap();
				streamProvider.setBentoRequestMessageMap(inBentoResponseMessagePosition);
			}

			private void prepareStraddle(final IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getECState();
				TestCase.assertNotNull(cheECState);
				DomainModelTestUtil.update(cheECState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "331A"), inContext);
			}

			private void assertLogin(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);

			}

			private void assertReceiveJobAndAutoRehandle(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_AUTO_REHANDLE']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				// Because the che is already at row 331A, the job step goes straight to
				// EMPTY_AT_ROW, and TEST0000002 counts as picked by the che.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
				TestCase.assertNotNull(container);
				TestCase.assertNotNull("che should currently inventory container",container.getInventoriedByChe());
			}

			// Cancelling with action X must drop the che's hold on TEST0000002 and leave it at
			// 331A04.B, and the flow goes on to the empty-at-origin form for TEST0000001.
			private void assertAutoRehandleCancelAndEmptyAtOrgin(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='720' action='X'>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath(
						inputMsg,
						"//container[@EQID='TEST0000001']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				TestCase.assertNotNull(container2);
				final String locSlot2 = container2.getPosition().getLocSlot();
				TestCase.assertEquals("331A04.B", locSlot2);
				TestCase.assertNull("no che should currently inventory container",container2.getInventoriedByChe());
			}

			// Lifting at 331A04.A, the job container's slot, moves the che from empty at origin to
			// laden to destination.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);
			}

			// Dropping at 303A16.A, the work instruction's target, finishes the job and returns
			// the che to the idle form; the container slot then has to match that target.
			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				final String locSlot = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A16.A", locSlot);
			}


		};
		template.initAndExecute();
	}

}
