package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;
import java.util.Collections;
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

	@Test(enabled = false)
	public void notAtestInBoundToCARMGLiftFromItvWithCassette() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTR(context);
				//Attach the cassette to the UTR and marry it with the cab
				makeUtrHaveCassette(context);
				//Move the UTR laden to BW20 and expect the lane confirmation form
				moveUtrLadenAtDest(CHE_701_NK, "BW20", context);
				// The cab must still be married to the cassette while it sits on the UTR at the
				// stop position.
				validateMarriedStatus(true, context);
				//Complete the lift of the cab
				completeInboundMove(CAB_1_KEY_HOLDER, context);
				// After the cab is lifted off, the combo must be cleared, otherwise the cab would
				// stay married to the cassette left on the UTR.
				validateMarriedStatus(false, context);
				//Ask UTR to respond with the container position
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
						"//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']", context);
			}

			private void validateMarriedStatus(boolean inMarried, @NotNull IEcn4Context inContext) {
				// Polls every 500 ms for up to 30 s, since the combo state changes asynchronously
				// after the lift is reported.
				TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						// The list names the cab key twice, so only the cab's combo is checked;
						// the cassette's combo is not examined here.
						List<ContainerNaturalKey> containerNaturalKeyList = Arrays.asList(
								CAB_CONTAINER_NATURAL_KEY, CAB_CONTAINER_NATURAL_KEY);
						for (final ContainerNaturalKey unitNaturalKey : containerNaturalKeyList) {
							Container unit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(unitNaturalKey, inContext);
							// A unit counts as married when its unit combo is non-zero; zero means
							// it is not part of any combo.
							if (inMarried && unit.getUnitCombo() == 0L) {
								return false;
							} else if (!inMarried && unit.getUnitCombo() != 0L) {
								return false;
							}
						}
						return true;
					}
				}, 500L, 30000L));
			}

			private void makeUtrHaveCassette(@NotNull IEcn4Context inContext) {
				// make sure that cassette is created and available
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -502L, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
				Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(cassette);
				// The cassette is forced to equipment type 'K' through reflection-style field
				// setting rather than through the domain API.
				Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');
				// The cab and the cassette get the same combo value 3000 so that they read as
				// married; the value only has to be non-zero and shared by both units.
				Ecn4Util.setValue(cassette, "_unitCombo", 3000L);

				//Cab
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);

				Ecn4Util.setValue(container, "_unitCombo", 3000L);
				//UTR attached with Cassette
				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(utr);
				CheECState cheECState = utr.getCheECState();
				// The UTR's attached chassis id is set to the cassette's natural key, so the
				// cassette rides on the UTR as its trailer.
				Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
				// The trailer flag is stored as the ordinal of the enum widened to long;
				// reordering HasTrailer constants would change the stored value.
				Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
			}

			private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
				// GEN_CHS is set to "0" before the moves are prepared so that the work flow does
				// not use generated chassis.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				// Block "AL" is given yard block type 19 so that stops there are treated as a
				// transfer zone; the lane assertions below expect AREA_TYPE YardTransTZ.
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
				prepareMoves(Arrays.asList(move1), inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, true);
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
			}

			private void moveUtrLadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inStopPos, @NotNull final IEcn4Context inContext) throws Exception {
				// The UTR has to report laden to destination before it is pinged, because the lane
				// confirmation form only appears in that state.
				progressUpdate(inCheNaturalKey, "BW", "FORM_TRUCK_LADEN_TO_DEST", true, inContext);
				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='to'][@PPOS='" + inStopPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
				// The stop position is passed three times as the reported position; the final
				// flags mark the UTR as laden.
				progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "BW", true, true, CAB_1_KEY_HOLDER, inContext);
			}

			// This field is declared after its use in setUpUTR; it is final and holds a constant,
			// so it is already set when execute runs.
			private final String _fromPosOne = "A03A.1";

		};
		template.initAndExecute();
	}


	//Vessel load dispatched to UTR 702 is placed on UTR 701, which was dispatched with a spare move
	@Test(enabled = true)
	public void testOutboundSingleOfVesselLoadPlacedOnDifferentDispatchedUTR() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTR(context);

				moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);

				// The cab is put on UTR 701 even though it was dispatched to 702, which is the
				// mismatch this test covers.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, _stopPosOne, context);


				// UTR is back in FORM_TRUCK_EMPTY_AT_ORIGIN
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), context);

				//Expect Tail to be reported
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='701'/></message>",
						"//container[@EQID='" + _tailContainerNaturalKey + "']", context);

			}

			private final String _stopPosOne = "AL03";
			private final ContainerNaturalKey _spareContainerNaturalKey = ContainerNaturalKey.get("SPAR0000001");
			private final String _fromPosOne = "A03A.1";
			private final String _fromPosTwo = "A02A.1";

			private final String _sparePosOne = "A03C.1";
			private final String _sparePosTwo = "B03C.1";
			private static final long SPARE_KEY = -503L;
			private final IKeyHolder<WorkInstruction> _spareKeyHolder = WorkInstructionKeyHolder.get(SPARE_KEY);

			private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				// ASC_DRT is set to "1" in addition to GEN_CHS for this outbound scenario.
				DomainModelTestUtil.updateEcParameter(EcParameter.ASC_DRT, "1", inContext);

				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20B.1");
				// Both cab and tail moves are prepared before any dispatch, so they exist when UTR
				// 702 receives them.
				prepareMoves(Arrays.asList(move1, move2), inContext);
				// Create a spare container and dispatch it to another UTR
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, SPARE_KEY, _spareContainerNaturalKey, _sparePosOne);
				Container sparceContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_spareContainerNaturalKey, inContext);
				assert sparceContainer != null;
				//Create and associate current operation
				DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, _spareKeyHolder.getKey(), WorkExecution.class);
				DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, _spareKeyHolder.getKey(), WorkInstruction.class);

				//Set work instruction container gkey
				DomainModelTestUtil.update(_spareKeyHolder,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, sparceContainer.getKey()), inContext);

				//Set work instruction container pkey
				DomainModelTestUtil.update(_spareKeyHolder,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, sparceContainer.getKey()), inContext);

				WorkFlowTestUtil.prepareMove(_spareContainerNaturalKey, _sparePosOne, _spareKeyHolder, _sparePosTwo, inContext);
				// Assign CAB and TAIL to UTR - 702
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_702_NK, false);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch3 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(_spareKeyHolder, CHE_701_NK, false);
				// Cab and tail go to UTR 702 first; the spare goes to UTR 701 in a separate
				// dispatch so that 701 holds only the spare move.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch3), inContext);
			}

			private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inStopPos, @NotNull final IEcn4Context inContext) throws Exception {
				// The UTR reports empty to origin in block AL; the response must name the stop as
				// a "from" position.
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);
				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inStopPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
				// The progress update is reported against the cab's work instruction; the flags
				// mark the UTR as empty.
				progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
			}
		};
		template.initAndExecute();
	}
}
