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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * SA = straddle ECN4
 */

@Test(groups = "xmlrdt")
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
	/**
	 * This is the container the CHE is dispatched to in every test. It must match the EQID in the
	 * request messages below.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * One container and one work-instruction key are shared by every test. Each template prepares
	 * the move again for this same key, so every test starts from its own prepared state.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testWorkFlowRequestRefinePos() {
		// This configuration lets a refine request move the instruction to the slot from the
		// canned reply. Compare it with REFINE_TENTATIVE_ONLY in the next test.
		CacheTemplate ecn4Template = new CacheTemplate(TestConfiguration.REFINE_XDREFINE) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);
				// The move is marked definite here, yet the refine below still changes the slot,
				// so under this configuration a refine request takes effect whether or not the
				// move is definite.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, true), context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// This CHE is switched to the fork kind by writing the field directly. It must
				// happen before login and the fork availability step, because these tests expect a
				// select from idle to go straight to FORM_DISPATCH with the job step already
				// LADEN_TO_ROW.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

				assertLogin(context, "720");
				assertBecomeAvailableFork(context, "720");
				assertSelectJob(context);
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A16.A"));
				// The canned position reply is installed only after the job is selected, so the
				// selection step still reports the planned slot 303A16.C. Only the later refine
				// picks up 303A16.A under key "2".
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				assertRefine(context);
			}

			// Selecting the job from idle must open FORM_DISPATCH, track the planned slot
			// 303A16.C, leave the instruction at that slot, and put the CHE in LADEN_TO_ROW.
			private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']";
				// The 2609 request asks for the CHE's tracking data, and the reply is checked only
				// for a position element with the expected slot.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// A refine request from the dispatch form keeps the CHE on FORM_DISPATCH in
			// LADEN_TO_ROW, and must move both the tracked position and the stored instruction
			// slot to 303A16.A.
			private void assertRefine(IEcn4Context inContext) throws	SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='ecn4web:refineJob'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		ecn4Template.initAndExecute();
	}

	/**
	 * Refine pos request should respect definite move as well i.e. a definite WI should not be refined.
	 *
	 */

	@Test
	public void testWorkFlowRequestRefinePosRespectDefiniteMove() {
		CacheTemplate ecn4Template = new CacheTemplate(TestConfiguration.REFINE_TENTATIVE_ONLY) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);
				// Marking the move definite is the point of this test: under the tentative-only
				// configuration, a definite instruction must keep its planned slot when a refine
				// is requested.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, true), context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

				assertLogin(context, "720");
				assertBecomeAvailableFork(context, "720");
				assertSelectJob(context);
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				positionMap.put("2", Lists.newArrayList("303A16.A"));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				assertRefine(context);
			}

			// Here selection behaves exactly as in the first test. The refine step below is what
			// differs.
			private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// The request sent here is identical to the one in the first test. Only the expected
			// slot differs: 303A16.C stays in both the tracking reply and the stored instruction.
			private void assertRefine(IEcn4Context inContext) throws	SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='ecn4web:refineJob'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				// Unlike the test that ends in 303A16.A, the dispatch form still tracks 303A16.C
				// after the refine request, because this configuration refines only tentative
				// moves and the instruction was marked definite.
				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']"; // Should not be refined
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		ecn4Template.initAndExecute();
	}

	@Test
	public void testStraddleWorkFlowRequestRefineOnDisp() {
		final CacheTemplate ecn4Template = new CacheTemplate(
				TestConfiguration.DEFAULT_MULE_TEST
		) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				HashMap<String, ArrayList<String>> stringArrayListHashMap = new HashMap<String, ArrayList<String>>();
				stringArrayListHashMap.put("4", Lists.newArrayList("303A11.A"));
				// This test installs the canned reply before the move is prepared, because the
				// slot is resolved as soon as the job is received. The move targets "ECPC", not a
				// slot, and is tentative, so receiving the job must already place it at 303A16.A
				// under key "4".
				setBentoResponseMessagePosition(inBootstrap, stringArrayListHashMap);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "ECPC", context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);

				assertLogin(context, "720");
				assertBecomeAvailable(context, "720");
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				// The call is qualified with the outer class because the step is defined on the
				// test suite, not inside this template.
				LocalXdStandardMessageStreamProviderSaTestSuite.this.assertDriveLadenToRow(context);
				assertDropContainer(context);
			}

			// For a straddle carrier that is not switched to fork, receiving the job opens
			// FORM_EMPTY_TO_ORIGIN, and the CHE starts in EMPTY_TO_ROW.
			private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				// This checks that receiving the job has already replaced the "ECPC" target with
				// the slot from the canned reply, before the CHE has picked anything up.
				assert workInstruction != null && "303A11.A".equals(workInstruction.getLocSlot());

				final String expectedGuiTrackingResponse = "//container[@EQID='TEST0000001']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Lifting at the origin slot 331A04.A moves the form to FORM_LADEN_TO_DEST and the job
			// step to LADEN_TO_ROW. The destination stays at the refined slot.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
							+ "  <che CHID='720' action='L'>"
							+ "    <position PPOS='331A04.A' JPOS='CTR' />"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A11.A']";
				// This resends the same laden pickup message, rather than a 2609 tracking request,
				// and checks that the reply carries the refined destination 303A11.A.
				assertMessageRequestResponseXPath("<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>"
						+
						"  <che CHID='720' action='L'>    <position PPOS='331A04.A' JPOS='CTR" +
						"\' />  </che></message>"
						, expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A11.A".equals(workInstruction.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// Dropping at the refined slot must complete the job and return the CHE to FORM_IDLE.
			private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>"
							+ "  <che CHID='720' action='D'>"
							+ "    <position PPOS='303A11.A' JPOS='CTR' />"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// After the drop, the container's own position must match the refined slot. This
				// shows that the slot chosen at dispatch is the one the drop is completed against.
				final String posNK = container.getPosition().getLocSlot();
				TestCase.assertEquals("303A11.A", posNK);
			}
		};
		ecn4Template.initAndExecute();
	}

	@Test
	public void testWorkFlowRequestRefinePosTentativeOnly() {
		CacheTemplate ecn4Template = new CacheTemplate(TestConfiguration.REFINE_TENTATIVE_ONLY) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);
				// The move is left tentative so that the tentative-only configuration is allowed
				// to refine it. This is the counterpart to the definite-move test, which uses the
				// same configuration.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), context);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());

				assertLogin(context, "720");
				assertBecomeAvailableFork(context, "720");
				assertSelectJob(context);
				Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
				// The array form builds the same single-element list as the other tests.
				positionMap.put("2", Lists.newArrayList(new String[]{"303A16.A"}));
				setBentoResponseMessagePosition(inBootstrap, positionMap);
				assertRefine(context);
			}

			private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>"
							+ "  <che CHID='720' action='A'>"
							+ "    <container EQID='TEST0000001'/>"
							+ "  </che>"
							+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.C']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			// The refine succeeds here because the move is tentative: tracking and the stored slot
			// both become 303A16.A.
			private void assertRefine(IEcn4Context inContext) throws	SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
						+ "  <che CHID='720' action='ecn4web:refineJob'>"
						+ "    <container EQID='TEST0000001'/>"
						+ "  </che>"
						+ "</message>";

				final String expectedResponse = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expectedResponse, inContext);

				final String expectedGuiTrackingResponse = "//position[@PPOS='303A16.A']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+
						"  <che CHID='720'/></message>", expectedGuiTrackingResponse, inContext);

				//Now, to verify the work instruction.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assert workInstruction != null && "303A16.A".equals(workInstruction.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}
		};
		ecn4Template.initAndExecute();
	}

}
