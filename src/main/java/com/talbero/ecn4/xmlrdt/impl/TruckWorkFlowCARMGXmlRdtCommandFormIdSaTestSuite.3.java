package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500l);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501l);

	/**
	 * Single empty UTR dispatched while already at the origin lane.
	 */
	@Test(enabled = true)
	public void testSingleUTRTruckAlreadyAtOrigin() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// GEN_CHS is set to 0 for this case before any move is prepared.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				handleSingleUTR(false, context);
			}
			private void handleSingleUTR(boolean inIsladen, IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				//make sure all WIs available for dispatching
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
				prepareMoves(Arrays.asList(move), inContext);

				//dispatch the UTR to the move
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

				String position = "AL02";
				verifyCheJobStepStateForOutbound(inIsladen, position, inContext);

			}

			private void prepareAndDispatchUTRs(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, @NotNull IEcn4Context inContext) throws Ecn4Exception {
				//the RMG has to be prepared before dispatch
				prepareRMG(inContext);

				// Only the first entry's UTR and laden flag are used, so every entry in the list
				// is taken to share one UTR and one laden state; an empty list fails here with an
				// index error.
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
				CheNaturalKey utrNK = firstDispatchDetails.getSecond();
				TestCase.assertNotNull(utrNK);

				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
				TestCase.assertNotNull(utr);

				prepareUTR(utr, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
					@Override
					public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
						return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
					}
				}));
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Dispatch happens before any container is placed, so a laden UTR reaches the
				// laden form only after the placements below.
				dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

				//get laden state
				boolean isLaden = firstDispatchDetails.getThird();
				final int utrCapacity = 1;
				// Starts at 1 and steps by 2, giving positions 1, 3, 5 for successive laden
				// containers; with a capacity of 1 only position 1 is used for a single move.
				int nextPositionOnCarriage = utrCapacity;

				for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
					IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
					TestCase.assertNotNull(workInstructionIKey);
					TestCase.assertNotNull(placeOnUtrLoop.getThird());
					// An empty UTR gets nothing placed and is expected to show the empty-at-origin
					// form instead.
					if (isLaden) {
						placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage/*PosOnCarriage*/, utrNK, inContext);
						nextPositionOnCarriage += 2; //advance two positions on the carriage
					}
				}
				assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			private void prepareUTR(Che inUtr, IEcn4Context inContext) {
				CheNaturalKey utrNK = inUtr.getNaturalKey();

				// Kind and operating mode are written as ordinals because the fields hold long
				// values, not the enums.
				Ecn4Util.setValue(inUtr, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(inUtr, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				CheECState cheECState = inUtr.getCheECState();
				// Puts the UTR's last position in lane AL02, so it is treated as already at the
				// origin lane before login.
				Ecn4Util.setValue(cheECState, "_lastPosition", "Y:AL02");
				// Login must come before the UTR becomes available, or it cannot take work.
				loginEquipment(utrNK, inContext);
				becomeAvailableTruckEquipment(utrNK, inContext);
			}

			private void verifyCheJobStepStateForOutbound(boolean inIsladen, String inLocSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				if (!inIsladen) {
					// Only the empty case completes the lift onto the UTR here; a laden UTR
					// already carries its container from dispatch.
					completeMoveOntoUTR(CAB_1_KEY_HOLDER, /*PosOnCarriage*/1, inLocSlot, inContext);

					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

					// The client ping must also return the laden form, not just the broadcast.
					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
					TestCase.assertNotNull(che);
					CheECState ecState = che.getECState();
					TestCase.assertNotNull(ecState);
					// After the container is on the UTR, its job step moves on to driving to the
					// row to drop it.
					TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());

				}
			}
		};

		template.initAndExecute();

	}

	/**
	 * Aborts the job of the first UTR, then completes its move onto the second UTR parked at the origin.
	 *
	 * @throws Exception
	 */
	@Test(enabled = true)
	public void testAbandonJobAndNewUTRPark() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				setUpUTRs(context);

				moveUtrEmptyAtOrigin(CHE_701_NK, context);
				//abort the job of 701
				resetChe(CHE_701_NK, context);

				// 702 is taken to its stop with CAB_1 as the job passed to the stop update, not
				// its own TAIL_2.
				moveUtrEmptyAtOrigin(CHE_702_NK, context);

				// Dropping at AL01, where 702 now waits, proves the aborted job can be finished on
				// a different UTR.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, /*PosOnCarriage*/1, "AL01", context);

				//702 is now laden and heading to its destination
				assertBroadcastMessageReceived(CHE_702_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

			}

			private void resetChe(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				BentoNode requestNode = new BentoNode("CheResetRequest");
				requestNode.addString("cheNaturalKey",inCheNaturalKey.value());
				requestNode.addString("cheSubStack","M27");
				// The che id is sent as a short, so it must fit in 16 bits.
				requestNode.addShort("cheId",che.getCheId().shortValue());
				requestNode.addShort("cheResetStyle",(short) CheResetStyle.ABORT.ordinal());
				IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
				// The request is wrapped in an envelope with a value of 2 before processing.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,2)).getMessage();
				TestCase.assertEquals("CheResetResponse",responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);

				assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_LOGIN"), inContext);

			}

			private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", /*laden*/false, inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				// Every UTR is expected to be sent to AL01 first, the single origin slot in this
				// test.
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='AL01']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

				//move the UTR to its parking position
				progressUpdateToTP(inCheNaturalKey, "AL01", "AL01", "AL01", "AL", false, true,  CAB_1_KEY_HOLDER, inContext);

			}

			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				//make sure all WIs available for dispatching
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
				//make sure all WIs available for dispatching
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, "A01C.1", "B20A.1");
				prepareMoves(Arrays.asList(move1, move2), inContext);

				//dispatch each UTR to one move
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, false/*laden*/);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER, CHE_702_NK, false/*laden*/);
				// Dispatched one at a time, since prepareAndDispatchUTRs uses only the first
				// entry's UTR.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);

			}
		};

		template.initAndExecute();
	}

	/**
	 * Two UTRs at the origin lane; a move is completed onto the UTR it was not dispatched to.
	 *
	 * @throws Exception
	 */
	@Test(enabled = true)
	public void testTwoUtrsPlaceOnWrongUTR() throws Exception {

		//try both UTRs, completing the work onto the UTR it was not assigned to
		for (CheNaturalKey utr1NaturalKey : Arrays.asList(CHE_701_NK, CHE_702_NK)) {
			// Picks the other of the two UTRs, so each loop pass swaps which UTR receives the
			// misplaced container.
			CheNaturalKey utr2NaturalKey = utr1NaturalKey.equals(CHE_701_NK) ? CHE_702_NK : CHE_701_NK;

			// A fresh template per loop pass, so the state left by one pass never carries into the
			// next.
			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();

					setUpUTRs(context);

					moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
					moveUtrEmptyAtOrigin(CHE_702_NK, _stopPosTwo, context);

					// The job to complete always belongs to utr1, so on the second pass TAIL_2
					// (dispatched to 702) is completed onto 701.
					IKeyHolder<WorkInstruction> firstJobToComplete = utr1NaturalKey.equals(CHE_701_NK) ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER;

					// The drop slot is the other UTR's parking stop, so the container lands on the
					// UTR it was not dispatched to; with 701 first, CAB_1 (dispatched to 701) is
					// dropped at AL06 where 702 waits.
					String firstPositionToDrop = utr1NaturalKey.equals(CHE_701_NK) ? _stopPosTwo : _stopPosOne;
					completeMoveOntoUTR(firstJobToComplete, /*PosOnCarriage*/1, firstPositionToDrop, context);

					// The UTR parked at the drop slot becomes laden, not the one named in the
					// dispatch, so the test expects utr2 to move to the laden form.
					assertBroadcastMessageReceived(utr2NaturalKey, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

				}

				private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
					progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", /*laden*/false, inContext);

					String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
					assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

					//move the UTR to its parking position
					progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
				}

				private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {

					DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
					WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

					//make sure all WIs available for dispatching
					TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
					//make sure all WIs available for dispatching
					TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");
					prepareMoves(Arrays.asList(move1, move2), inContext);

					//dispatch each UTR to one move
					TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
					TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
					prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
					prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
				}

				// Each move's origin row and its stop lane share the same number (03 and 06),
				// keeping the two UTRs at separate lane slots.
				private final String _fromPosOne = "A03A.1";
				private final String _stopPosOne = "AL03";
				private final String _fromPosTwo = "A06A.1";
				private final String _stopPosTwo = "AL06";

			};

			template.initAndExecute();

		}

	}
}
