package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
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

@Test(groups = {"xmlrdt",})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private enum WhatShouldHappen {
		UtrRemainAtExistingTP,
		UtrDriveToNewTPSlot,
		UtrExitTZCompletely,;
	}

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");

	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

	@Test(enabled = true)
	public void testDualCylingWRTCARMGBlock() throws Exception {
		//(fromLoc of 2nd, Where should utr locate - _toPosOne=A03A.1, _stopPosOne=AL03)
		final Object testDatas[][] = new Object[][]{
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP}, // If 2nd utr's fromLoc is same as 1st toPos, utr should not traverse to new TP
				{"A07B.1", WhatShouldHappen.UtrExitTZCompletely}, // If 2nd utr's fromLoc is not same as 1st toPos, utr should exit tz completely
				{"A01B.1", WhatShouldHappen.UtrExitTZCompletely}, // If 2nd utr's fromLoc is not same as 1st toPos, utr should exit tz completely
		};

		for (Object[] testData : testDatas) {
			int item = 0;

			// Each row holds two values in this order: the second move's from position, then the
			// expected outcome. The index counter restarts at zero on every pass, so a new column
			// must be added in the same position in every row.
			final String fromPos2 = (String) testData[item++]; // Used at [  _fromPosTwo, _toPosOne ] containers' pairing during dispatch
			final WhatShouldHappen whatShouldHappen = (WhatShouldHappen) testData[item++];

			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
					final IEcn4Context context = inBootstrap.getContext();
					// The GEN_CHS shared parameter is forced to "0" before any moves are built, so
					// every case starts from the same setting.
					DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
					setUpUTR(context);
					putContainerOntoUTR(context);
					// The order matters: the truck must be laden at its stop position before the
					// inbound move completes, and its last yard position is checked both before
					// and after that completion so that completing the move is shown not to change
					// it.
					moveUtrLadenAtDest(CHE_701_NK, _stopPosOne, context);
					verifyLastUtrPosition(context);
					completeInboundMove(CAB_1_KEY_HOLDER, context);
					verifyLastUtrPosition(context);

					// The truck must be idle before the second job is dispatched; the expected
					// form after dispatch depends only on where the idle truck already stands.
					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_IDLE"), context);

					assertDispatchOutboundJob(context);

				}


				private void verifyLastUtrPosition(@NotNull IEcn4Context inContext) {
					final CheHandler cheHandler = new CheHandler(inContext);
					final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
						@Override
						protected void run(ActionResult<Void> inResult) {
							final Che che = cheHandler.getCheByNaturalKey(CHE_701_NK);
							final CheECState cheECState = che.getCheECState();
							final String lastYardPosition = cheECState.getLastYardPosition();
							TestCase.assertEquals(_stopPosOne, lastYardPosition);
						}
					};

					final ActionResult<Void> result = action.execute();
					result.throwExceptionIfExists();
				}

				private void assertDispatchOutboundJob(@NotNull IEcn4Context inContext) throws Ecn4Exception {
					final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
					// Only the second work instruction is dispatched, and it goes to the same
					// truck 701, which is what creates the dual-cycling situation under test.
					dispatchRequestProcessor.dispatch(CHE_701_NK, Arrays.asList(TAIL_2_KEY_HOLDER), null);

					// Only the case where the second move's from position equals the first move's
					// to position (A03B.1 against A03A.1) leaves the truck parked, so it goes
					// straight to empty at origin; the other two cases send it back out, so empty
					// to origin.
					final String expectedTruckForm = WhatShouldHappen.UtrRemainAtExistingTP.equals(whatShouldHappen) ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_EMPTY_TO_ORIGIN";
					// The job step status follows the same rule as the form above, so these two
					// expectations have to stay consistent with each other and with the testDatas
					// table.
					final JobStepStatus expectedJobStepStatus = WhatShouldHappen.UtrRemainAtExistingTP.equals(whatShouldHappen) ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
					assertBroadcastMessageReceived(CHE_701_NK, StateId.get(expectedTruckForm), inContext);
					verifyJobStepState(expectedJobStepStatus, inContext);
				}

				private void verifyJobStepState(@NotNull final JobStepStatus inExpectedJobStepStatus, @NotNull final IEcn4Context inContext) {
					final CheHandler cheHandler = new CheHandler(inContext);
					final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
						@Override
						protected void run(ActionResult<Void> inResult) {
							final Che che = cheHandler.getCheByNaturalKey(CHE_701_NK);
							final CheECState cheECState = che.getCheECState();
							final JobStepStatus existingJobStepStatus = cheECState.getJobStepStateEnum();
							TestCase.assertEquals(inExpectedJobStepStatus, existingJobStepStatus);
						}
					};

					final ActionResult<Void> result = action.execute();
					result.throwExceptionIfExists();
				}

				private void putContainerOntoUTR(@NotNull final IEcn4Context inContext) {
					final BentoNode requestNode = new BentoNode("EcEvent");
					requestNode.addString("eventType", "vesselDischarge");
					requestNode.addInstant("eventTime", new Date());
					requestNode.addString("eventChe", "K31");
					requestNode.addString("eventUser", "K31");
					final BentoNode subjectsNode = new BentoNode("eventSubjects");
					final BentoNode subjectNode = new BentoNode("eventSubject");
					subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
					subjectNode.addString("eventChe", CHE_701_NK.toString());
					subjectsNode.addChildNode(subjectNode);
					requestNode.addChildNode(subjectsNode);

					final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
					// The processor's reply is read and discarded; success is judged only by the
					// broadcast check on the next line.
					bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				}

				private void moveUtrLadenAtDest(
						@NotNull final CheNaturalKey inCheNaturalKey,
						@NotNull String inParkPos,
						@NotNull final IEcn4Context inContext) throws Exception {

					// The truck is driven into block AL laden. The ping that follows should report
					// a position failure against the keyed position and offer the park position as
					// the "to" position.
					progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_LADEN_TO_DEST", true, inContext);

					String clientPingMessage;
					//Next there will be a Position fail based on keyed position. truck moves to destPark position
					clientPingMessage = "<message type='2609'  MSID='8'>" +
							"<che CHID='" + inCheNaturalKey + "'/>" +
							"</message>";
					assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='to'][@PPOS='" + inParkPos + "']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

					//Next there will be a Position OK step, based on the position guess.
					progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", true, true, CAB_1_KEY_HOLDER, inContext);
				}

				private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
					WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
					// The first move's to position is _toPosOne (A03A.1), and the testDatas rows
					// compare the second move's from position against it. Changing this value
					// changes which row expects the truck to stay put.
					final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", _toPosOne);
					final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, fromPos2, "B20B.1");//Dispatched Second
					prepareMoves(Arrays.asList(move1, move2), inContext);

					final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, Boolean.FALSE);
					// Only the first instruction is dispatched here; the second is kept back for
					// assertDispatchOutboundJob, so the truck reaches the transfer point with a
					// single job.
					prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				}

				// These fields are declared after the methods that use them. They are still
				// initialised before execute runs, because initAndExecute is only called after the
				// object has been built.
				private final String _toPosOne = "A03A.1";
				private final String _stopPosOne = "AL03";
			};

			template.initAndExecute();
		}
	}

	@Test(enabled = true)
	public void testDropContainerToUnOccupiedSlot() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				setUpUTRs(context);
				moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
				moveUtrEmptyAtOrigin(CHE_702_NK, _stopPosTwo, context);

				// Only the first truck's load completes, and it is taken from AL09, a slot other
				// than either truck's park position. Both trucks are then expected to be empty at
				// origin, so the drop must not disturb the second truck.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, "AL09", context);

				String clientPingMessage;
				//Truck should be able to do another job
				clientPingMessage = "<message type='2609'  MSID='8'>" +
						"<che CHID='" + CHE_701_NK + "'/>" +
						"</message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);
				clientPingMessage = "<message type='2609'  MSID='8'>" +
						"<che CHID='" + CHE_702_NK + "'/>" +
						"</message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);

			}

			private void moveUtrEmptyAtOrigin(
					@NotNull final CheNaturalKey inCheNaturalKey,
					@NotNull String inParkPos,
					@NotNull final IEcn4Context inContext) throws Exception {

				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage;
				//Next there will be a Position fail based on keyed position. truck moves to origin park position
				clientPingMessage = "<message type='2609'  MSID='8'>" +
						"<che CHID='" + inCheNaturalKey + "'/>" +
						"</message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

				//Next there will be a Position OK step, based on the position guess.
				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
			}

			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);

				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");//Dispatched First
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");//Dispatched Second
				prepareMoves(Arrays.asList(move1, move2), inContext);

				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, Boolean.FALSE);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_702_NK, Boolean.FALSE);
				// The two dispatches are made as separate calls so that 701 receives its job
				// before 702. The trucks then park in that order at AL03 and AL06.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);

			}

			// The two from positions lie in different rows (A03 and A06), giving each truck its
			// own transfer point stop, AL03 and AL06 respectively.
			private final String _fromPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";

			private final String _fromPosTwo = "A06A.1";
			private final String _stopPosTwo = "AL06";
		};

		template.initAndExecute();
	}

}
