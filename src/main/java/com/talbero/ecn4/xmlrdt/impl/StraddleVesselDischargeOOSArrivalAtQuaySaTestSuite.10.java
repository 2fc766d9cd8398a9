package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
	private static final Logger LOGGER = Logger.getLogger(StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite.class);

	/*
		Two straddles are dispatched; CHE 701 arrives empty at the row, after which
		the work instructions are swapped between CHE 701 and CHE 702.
	 */
	@Test
	public void testOutOfSequenceArrivalAtRowSwapForLoad() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// 1. Preparation

				prepareCrane(context, POW_K31_NK);

				// containers
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "331A04.B", WI_TEST0000001_NK, "321A04.C", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "331A04.C", WI_TEST0000002_NK, "321A04.B", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);

				// straddles prep
				prepareStraddles(context, CHE_701_NK, CHE_702_NK);

				// 2. Login

				assertLogin(context, CHE_701_NK);

				assertBecomeAvailable(context, CHE_701_NK);

				assertLogin(context, CHE_702_NK);

				assertBecomeAvailable(context, CHE_702_NK);

				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);
				assertDispatch(context, CHE_702_NK, CTR_TEST0000002_NK);

				// 3. GetWork(WI_00001 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
				assertCarryChe(context, CHE_701_NK, WI_TEST0000001_NK);

				// 5.  GetWork(WI_00002 executed by CHE 702)

				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000002_NK);
				// This re-checks CHE 701 rather than CHE 702. It confirms that dispatching and
				// assigning work to CHE 702 left CHE 701's carry unchanged.
				assertCarryChe(context, CHE_701_NK, WI_TEST0000001_NK);

				// 8. Arrive at row

				assertDriveEmptyToRow(context, CHE_701_NK);

				// 9. Get work(WI_00001)

				assertWorkInstructionsAssignedToCHE(context, CHE_702_NK, WI_TEST0000001_NK);
				assertCarryChe(context, CHE_702_NK, WI_TEST0000001_NK);


				// 10. GetWork(WI_00002 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
				// This is the second half of the swap: CHE 701 now carries instruction 2. Both
				// carry name and carry id have moved, so a partial swap fails here.
				assertCarryChe(context, CHE_701_NK, WI_TEST0000002_NK);


			}

			// The CHE must already be in EMPTY_TO_ROW before the arrival form is sent. Calling
			// this in any other job step fails the first assertion, before any message goes out.
			private void assertDriveEmptyToRow(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) throws Exception {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				String cheID = inCheNaturalKey.value();
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// The reply must carry formId FORM_EMPTY_AT_ORIGIN. Any other form in the response
				// fails the XPath assertion.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				// The ping comes between the arrival message and the state check below. The state
				// is only read after this round trip.
				assertPing(inContext, inCheNaturalKey);


				final CheHandler cheHandler = new CheHandler(inContext);
				// The job step is read again inside a read action through the handler's current
				// version. The Che fetched above may still hold the EMPTY_TO_ROW state it had
				// before the message.
				final AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(final ActionResult<Void> inResult) {
						Che currentChe = cheHandler.getRequiredCurrentVersion(che);
						JobStepStatus jobStepStatus = currentChe.getCheECState().getJobStepStateEnum();
						TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, jobStepStatus);
					}
				};
				ActionResult<Void> actionResult1 = action1.execute();
				// Assertion failures raised inside run() are held in the result. Without this call
				// they would be lost and the test would pass.
				actionResult1.throwExceptionIfExists();
			}


			// The carry name and id on the instruction's work execution must both match the given
			// CHE. A missing instruction or work execution fails before the comparison.
			private void assertCarryChe(final IEcn4Context inContext, final CheNaturalKey inCHEid, final IKeyHolder<WorkInstruction> inWIKeyHolder) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(che.getShortName(), workExecution.getCarryCheName());
				TestCase.assertEquals(che.getCheId(), workExecution.getCarryCheId());

			}

		};

		template.initAndExecute();
	}

	/*
		A single straddle swaps to WI002 after arriving at the row; after a CHE reset
		it logs in again and repeats the same sequence.
	 */

	@Test
	public void testSwapAfterResetHandlerForLoad() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// 1. Preparation

				prepareCrane(context, POW_K31_NK);

				// containers
				WorkFlowTestUtil.prepareMove(CTR_TEST0000001_NK, "331A04.B", WI_TEST0000001_NK, "321A04.C", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000001_NK, 'D', context);

				WorkFlowTestUtil.prepareMove(CTR_TEST0000002_NK, "331A04.C", WI_TEST0000002_NK, "321A04.B", context);
				WorkFlowTestUtil.setPrioritizationValue(WI_TEST0000002_NK, 'D', context);

				// straddles prep
				prepareStraddles(context, CHE_701_NK);

				// 2. Login

				assertLogin(context, CHE_701_NK);
				assertBecomeAvailable(context, CHE_701_NK);

				assertDispatch(context, CHE_701_NK, CTR_TEST0000001_NK);

				// 3. GetWork(WI_00001 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000001_NK);
				assertCarryChe(context, CHE_701_NK, WI_TEST0000001_NK);

				// 6. Arrive at row

				assertDriveEmptyToRow(context, CHE_701_NK);

				// 9. Get work(WI_00002)

				assertWorkInstructionsAssignedToCHE(context, CHE_701_NK, WI_TEST0000002_NK);
				assertCarryChe(context, CHE_701_NK, WI_TEST0000002_NK);

				// 10. test Reset Handler

				assertResetHandler(CHE_701_NK, JobStepStatus.LOGGED_OUT, 0, context);

				//11. Swap again

				assertSwapAgain(context);

			}

			// This repeats the login, dispatch, arrival and swap sequence after the reset. It
			// shows the reset left nothing that blocks the same swap from happening a second time.
			private void assertSwapAgain(final IEcn4Context inContext) throws Exception {

				assertLogin(inContext, CHE_701_NK);
				assertBecomeAvailable(inContext, CHE_701_NK);

				// Dispatch again uses container 1. This only passes if the reset made instruction
				// 1 available to CHE 701 again.
				assertDispatch(inContext, CHE_701_NK, CTR_TEST0000001_NK);

				// Get work (WI_00001 executed by CHE 701)

				assertWorkInstructionsAssignedToCHE(inContext, CHE_701_NK, WI_TEST0000001_NK);
				assertCarryChe(inContext, CHE_701_NK, WI_TEST0000001_NK);

				assertDriveEmptyToRow(inContext, CHE_701_NK);

				// Get work(WI_00002)

				assertWorkInstructionsAssignedToCHE(inContext, CHE_701_NK, WI_TEST0000002_NK);
				assertCarryChe(inContext, CHE_701_NK, WI_TEST0000002_NK);

			}

			private void assertDriveEmptyToRow(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) throws Exception {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

				String cheID = inCheNaturalKey.value();
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + cheID + "' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				assertPing(inContext, inCheNaturalKey);


				final CheHandler cheHandler = new CheHandler(inContext);
				final AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(final ActionResult<Void> inResult) {
						Che currentChe = cheHandler.getRequiredCurrentVersion(che);
						JobStepStatus jobStepStatus = currentChe.getCheECState().getJobStepStateEnum();
						TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, jobStepStatus);
					}
				};
				ActionResult<Void> actionResult1 = action1.execute();
				actionResult1.throwExceptionIfExists();
			}


			private void assertCarryChe(final IEcn4Context inContext, final CheNaturalKey inCHEid, final IKeyHolder<WorkInstruction> inWIKeyHolder) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
				TestCase.assertNotNull(che);

				TestCase.assertEquals(che.getShortName(), workExecution.getCarryCheName());
				TestCase.assertEquals(che.getCheId(), workExecution.getCarryCheId());

			}

		};

		template.initAndExecute();
	}

	private void assertResetHandler(final CheNaturalKey inCheNaturalKey,
									final JobStepStatus inExpectedJobStepStatus,
									final int inExpectedBentoResult,
									final IEcn4Context inContext) {
		Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(cheBefore);

		// The CHE id is narrowed to short because the request field is a short. An id outside the
		// short range would be sent truncated.
		resetCheMessageInBento(cheBefore.getNaturalKey(), cheBefore.getCheId().shortValue(), inExpectedBentoResult, inContext);

		// The CHE is fetched fresh because the state must reflect the reset. cheBefore was read
		// before the reset ran.
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		assertEquals(inExpectedJobStepStatus, che.getCheECState().getJobStepStateEnum());
	}

	private BentoNode resetCheMessageInBento(final CheNaturalKey inCheNaturalKey,
											 final short inShortId,
											 final int inExpectedBentoResult,
											 @NotNull final IEcn4Context inContext) {
		BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
		bentoRequestNode.addString("cheNaturalKey", inCheNaturalKey.value());
		bentoRequestNode.addShort("cheId", inShortId);
		// An empty instruction key is sent because the reset applies to the whole CHE, not to one
		// instruction.
		bentoRequestNode.addString("workInstructionPKey", "");
		// The style is sent as the enum's ordinal. Reordering CheResetStyle changes the value on
		// the wire.
		bentoRequestNode.addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal());

		logBento(bentoRequestNode, "Bento Request");

		IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
		BentoNode responseNode = bentoRequestProcessor
				.process(
						BentoNodeEnvelope.fromMessage(
								bentoRequestNode,
								2))
				.getMessage();
		logBento(responseNode, "Bento response");

		assertEquals("CheResetResponse", responseNode.getName());
		// A non-matching result code fails the test, so a caller passing 0 requires the reset
		// processor to return 0.
		assertEquals(inExpectedBentoResult, responseNode.getInteger("result"));

		return responseNode;
	}

	private static void logBento(@NotNull final BentoNode inBentoRequestNode, @NotNull final String inMessage) {
		Element element = inBentoRequestNode.toXmlElement();
		String bentoXml = Ecn4Util.buildString(element);
		LOGGER.info(inMessage + ": " + bentoXml);
	}

}
