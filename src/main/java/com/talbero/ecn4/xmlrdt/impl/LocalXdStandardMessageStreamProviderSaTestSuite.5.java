package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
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
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test suite for Standard Message Stream Provider to test WIF flows with
 * straddle actions: refine twin positions, drop at a floating position
 *
 */
@Test(groups = {"xmlrdt"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// Both tests share these keys: the first container is always the one whose work instruction is
	// checked for a refined slot and, in the drop test, dropped.
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	// The work instruction keys are negative literals; each test looks its instructions up by
	// these exact values, so prepareMove must register them under the same keys.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testStraddleWorkFlowRequestRefineTwinPos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {

				IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> inBentoResponseMessagePosition = new HashMap<String, ArrayList<String>>();
				// Key "2" maps to the two slots returned for a twin refine; the lift step expects
				// both 332B04.A and 332B03.A to come back, so adding or removing one breaks
				// assertLift.
				inBentoResponseMessagePosition.put("2", Lists.newArrayList("332B04.A", "332B03.A"));
				setBentoResponseMessagePosition(inBootstrap, inBentoResponseMessagePosition);

				// Origins 331A04.A and 331A05.A are adjacent in row 331A, which the later twin
				// lift reports as the FWD and AFT positions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "334A05.A", context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "334A06.A", context);

				// Both instructions are marked not definite, so their planned destinations
				// (334A05.A, 334A06.A) can be replaced by the refined slots the lift step checks.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				// Login, available, receive job, drive to row and lift must run in this order,
				// since each step asserts the form left by the previous one.
				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLift(context);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Both instructions are dispatched together to CHE 720, so one machine carries the
				// pair as a twin; the request checks then expect both containers.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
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
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After dispatch the CHE must already be in EMPTY_TO_ROW, before any position
				// message is sent.
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Action 'B' with only the row 331A as position moves the CHE from
				// FORM_EMPTY_TO_ORIGIN to FORM_EMPTY_AT_ORIGIN.
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
			}

			// A twin lift with both containers should move to FORM_LADEN_TO_DEST and offer the two
			// refined positions; the first instruction's slot must become 332B04.A.
			private void assertLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='FWD' />" +
						"    <position PPOS='331A05.A' JPOS='AFT' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='332B04.A']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='332B03.A']",
						inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// These are Java assert statements, so they only check anything when assertions
				// are enabled in the test JVM.
				assert workInstruction != null;
				assert "332B04.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

		};
		template.initAndExecute();
	}

	@Test
	public void testStraddleWorkFlowRequestDropFloatingPos() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {

				IEcn4Context context = inBootstrap.getContext();
				Map<String, ArrayList<String>> inBentoResponseMessagePosition = new HashMap<String, ArrayList<String>>();
				// Key "5" yields a single slot, matching the one-container lift and the floating
				// drop tested below.
				inBentoResponseMessagePosition.put("5", Lists.newArrayList("332B04.A"));
				setBentoResponseMessagePosition(inBootstrap, inBentoResponseMessagePosition);

				// The planned destinations 331A05.A and 331A06.A sit in the origin row; the test
				// still expects the first container to end up at 332B04.A from the stubbed
				// response.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A05.A", context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A05.A", _workInstructionKeyHolder2, "331A06.A", context);

				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				// Two CHEs log in here because each container is dispatched to its own machine,
				// not as a twin.
				assertLogin(context, "721");
				assertBecomeAvailable(context, "720");
				assertBecomeAvailable(context, "721");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLift(context);
				assertDropContainer(context);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Only the first instruction goes to CHE 720; the second is dispatched separately
				// to CHE 721, so each request shows only its own container.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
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

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che721 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che721);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che721.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Unlike the twin test, these messages state the form they are sent from,
				// FORM_EMPTY_TO_ORIGIN.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Arriving at the row moves the job step from EMPTY_TO_ROW to EMPTY_AT_ROW; both
				// CHEs are checked for this.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

				String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='721' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>",
						"//container[@EQID='TEST0000002']",
						inContext);
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
				TestCase.assertNotNull(che2);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che2.getCheECState().getJobStepStateEnum());

			}

			// A single lift at JPOS CTR should go straight to FORM_LADEN_AT_DEST, not
			// FORM_LADEN_TO_DEST as in the twin case.
			private void assertLift(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Only CHE 720 lifts and later drops; CHE 721 is left at EMPTY_AT_ROW for the rest
				// of the test.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//position[@PPOS='332B04.A']",
						inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null;
				assert "332B04.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}

			// Dropping at the refined slot 332B04.A should return the CHE to FORM_IDLE and put the
			// first container at that slot.
			private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='332B04.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The container's own position is checked, not only the work instruction, to show
				// the drop moved it.
				String locSlot = (container.getPosition().getLocSlot());
				TestCase.assertEquals("332B04.A", locSlot);
			}
		};
		template.initAndExecute();
	}

}
