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
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
	private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);
	private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");


	@Test(enabled = true)
	public void testTTXSlotBlockedForUTRVesselDsch() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// This sets the shared GEN_CHS parameter to "0" before any work is prepared, so
				// chassis handling is in a known state for the flow.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				assertBlockingUTR(context);
			}

			private void assertBlockingUTR(IEcn4Context inContext) throws Exception {
				// Both blocks are set to type 19 before the truck is parked in TTX, so the slot
				// checks that follow run against those block types.
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				Che utrInTTX = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
				TestCase.assertNotNull(utrInTTX);
				prepareUTRInTTX(utrInTTX, inContext);

				//Vessel Move

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue(CAB_1_KEY_HOLDER, "5W03A.1","5W03A.1");
				// The from and to positions are both 5W03A.1, so this is a vessel discharge. The
				// container is then placed at vessel slot 050282 before the dispatch.
				prepareVesselMove(move, -500L, CAB_CONTAINER_NATURAL_KEY, false, inContext);

				//Vessel Discharge
				DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
				prepareDispatchUTR(CHE_701_NK, inContext);

				boolean isLaden = false;
				// The truck is dispatched empty (false) to fetch the discharge. It is expected to
				// drive empty to the quay, not to a destination.
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue(CAB_1_KEY_HOLDER, CHE_701_NK, false);
				dispatchUTR(Arrays.asList(dispatch), inContext);
				assertDriveEmptyToQuay(inContext, CHE_701_NK);
				// "1" is the slot on the carriage. The event is sent with message id 20010, and
				// the container is reported onto truck 701 from the crane K31.
				singleDischargeToTT(CAB_CONTAINER_NATURAL_KEY, "1", inContext);
				marryUnitsAndChassis(CAB_CONTAINER_NATURAL_KEY, inContext);
				assertWiDischarged(inContext);

				// Truck 702 was parked in TTX before the discharge. Its last yard position must
				// still be TTX01, and it is then checked to register in the laden-to-destination
				// form with blocking set to false.
				CheECState cheECState = utrInTTX.getCheECState();
				TestCase.assertEquals("TTX01", cheECState.getLastYardPosition());
				assertTruckRegistersInTTX("FORM_TRUCK_LADEN_TO_DEST", "1", false, inContext);
			}

			private void singleDischargeToTT(@NotNull ContainerNaturalKey inNaturalKey, @NotNull String inPosOnTrk, IEcn4Context inContext) throws Ecn4Exception {
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K31");
				requestNode.addString("eventUser", "K31");

				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode cabSubjectNode = new BentoNode("eventSubject");
				cabSubjectNode.addString("eventEquipment", inNaturalKey.toString());
				cabSubjectNode.addString("eventLane", "1");
				cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
				cabSubjectNode.addString("eventSlotOnCarriage", inPosOnTrk);

				subjectsNode.addChildNode(cabSubjectNode);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// The processor must return a success response. Any failure response fails the
				// test here.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			private void assertWiDischarged(IEcn4Context inContext) {
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution workExecution = wi.getWorkExecution();
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
			}

			// This runs after the discharge event, so the unit is joined to the chassis only once
			// the container is already on truck 701.
			private void marryUnitsAndChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) throws Ecn4Exception {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(chassis);
				// Giving the chassis and the cab container the same unit combo, 123, with the
				// roles CARRIAGE and PRIMARY, joins them into one unit. The two values must match.
				Ecn4Util.setValue(chassis, "_unitCombo", 123L);
				Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

				// Cab
				Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
				TestCase.assertNotNull(cabContainer);

				Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
				Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());
				// The cab's equipment type is cleared before the chassis link is written. The
				// linked chassis then supplies the carriage, which is the cassette typed 'K' in
				// makeUtrHaveCassette.
				DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
				// update chassis to cab container
				DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
			}

			// This creates the cassette only if it is not already there, using key -502, so
			// calling this more than once is harmless. It then records the cassette as truck 701's
			// specific trailer.
			private void makeUtrHaveCassette(@NotNull IEcn4Context inContext) {
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -502L, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
				Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(cassette);
				Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');

				// update attached chassis in CHECECState
				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(utr);

				CheECState cheECState = utr.getCheECState();
				Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
				// HasTrailer is stored by its ordinal, so reordering that enum would change what
				// this stored value means.
				Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
			}

			// The truck is prepared first and then given the cassette. The cassette is always
			// attached to truck 701, whatever truck is passed in.
			private void prepareDispatchUTR(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) throws Ecn4Exception {
				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(utr);
				prepareUTR(utr, inContext);
				makeUtrHaveCassette(inContext);
			}

			private void dispatchUTR(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, @NotNull IEcn4Context inContext) throws Ecn4Exception {
				// The truck is read from the first entry only. All entries are sent in a single
				// dispatch to that truck, so the list must not be empty and every entry is assumed
				// to name the same truck.
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
				CheNaturalKey utrNK = firstDispatchDetails.getSecond();
				TestCase.assertNotNull(utrNK);

				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
				TestCase.assertNotNull(utr);

				// This collects the work instruction keys in list order. The dispatch request and
				// the slot placement below both follow that same order.
				List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
					@Override
					public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
						return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
					}
				}));

				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

				Boolean isLaden = firstDispatchDetails.getThird();
				TestCase.assertNotNull(isLaden);
				int nextPositionOnCarriage = 1;
				for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
					IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
					TestCase.assertNotNull(workInstructionIKey);
					TestCase.assertNotNull(placeOnUtrLoop.getThird());
					// Only the first entry's laden flag is used for the whole list. Each entry's
					// own third value is only checked for null, so a mixed list is placed entirely
					// by the first flag.
					if (isLaden) {
						placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, utrNK, inContext);
						// Containers go into carriage slots 1, 3, 5 and so on, so the second
						// container on the truck is placed in slot 3, not slot 2.
						nextPositionOnCarriage += 2; // leave a gap of one carriage position between containers
					}
				}
				// The expected broadcast form depends on the laden flag. A laden truck goes to
				// FORM_TRUCK_LADEN_TO_DEST and an empty one to FORM_TRUCK_EMPTY_TO_ORIGIN.
				assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void testTTXSlotNotBlockedForUTRVesselLoad() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				assertBlockingUTR(context);
			}

			private void assertBlockingUTR(IEcn4Context inContext) throws Exception {
				Che utrInTTX = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
				TestCase.assertNotNull(utrInTTX);
				prepareUTRInTTX(utrInTTX, inContext);

				//Vessel Move

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move701 = new TripleValue(CAB_1_KEY_HOLDER, "5W03A.1", "050282");
				// The move goes from 5W03A.1 to 050282 and is flagged true, unlike the discharge
				// test, so this is the load direction.
				prepareVesselMove(move701, -500L, CAB_CONTAINER_NATURAL_KEY, true, inContext);

				boolean isLaden701 = false;
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch701 = new TripleValue(CAB_1_KEY_HOLDER, CHE_701_NK, false);
				prepareAndDispatchUTRs(Arrays.asList(dispatch701), inContext);

				CheECState cheECState = utrInTTX.getCheECState();

				// Dispatching truck 701 for the load must not move truck 702 out of TTX01.
				TestCase.assertEquals("TTX01", cheECState.getLastYardPosition());
				//Vessel Move Tail

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move702 = new TripleValue(TAIL_2_KEY_HOLDER, "5W03A.1", "5W03A.1");
				// The tail container uses key -501 and its own key holder, so it does not clash
				// with the cab's work instruction (-500).
				prepareVesselMove(move702, -501L, _tailContainerNaturalKey, false, inContext);

				//Vessel Discharge Tail
				DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
				boolean isLaden702 = false;
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
				// For a tail discharge dispatched to truck 702 while that truck sits in TTX, the
				// TTX slot is expected to register as not blocked (true) in the empty-to-origin
				// form.
				assertTruckRegistersInTTX("FORM_TRUCK_EMPTY_TO_ORIGIN", "1", true, inContext);
			}
		};
		template.initAndExecute();
	}

}
