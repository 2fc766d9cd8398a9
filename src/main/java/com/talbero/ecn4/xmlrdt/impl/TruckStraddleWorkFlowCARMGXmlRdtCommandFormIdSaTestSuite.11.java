package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

// Truck and straddle carrier work flow tests: straddle load cases with two trucks and the cache templates that drive them.
@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Each constant carries how many work instructions every truck holds in that state.
	 * Dispatched_1 and Dispatched_1_NotAtTZ share 1, and Dispatched_2 and Dispatched_2_Laden_1
	 * share 2, so the count alone cannot tell those states apart.
	 */
	private enum TruckState {
		Not_Exist(0), Dispatched_1(1), Dispatched_1_NotAtTZ(1), Dispatched_2(2), Dispatched_2_Laden_1(2);

		private final int _numberWIsPerTruck;

		TruckState(final int inNumberOfWisPerTruck) {
			_numberWIsPerTruck = inNumberOfWisPerTruck;
		}

		public int getNumberWIsPerTruck() {
			return _numberWIsPerTruck;
		}

	}

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder
			.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder
			.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder
			.get(-1126586080L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder
			.get(-1126587081L);
	private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");

	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

	private class LoadCacheTemplate extends CacheTemplate {

		/**
		 * Puts the point of work into OPTIMIZE dispatch, links the crane named like the point of
		 * work to TESTVSL, and starts the point of work's shift now. Both the point of work and
		 * the crane must already exist in the cache, or the asserts fail.
		 */
		private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

			final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					inPointOfWorkNaturalKey, inContext);
			TestCase.assertNotNull(pointOfWork);

			//Set dispatch mode to OPTIMIZE
			DomainModelTestUtil.update(pointOfWork,
					Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
							Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())),
					inContext);

			DomainModelTestUtil.update(pointOfWork,
					Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

			// The crane is found by reusing the point of work name as its CHE id, so for K31 a CHE
			// named K31 must exist.
			final Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);

			TestCase.assertNotNull(crane);

			DomainModelTestUtil.update(crane,
					Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
			final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

			final AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
				@Override
				protected void run(ActionResult<List<WorkShift>> inResult) {
					inResult.setResultValue(workShiftMapper.getAll());
				}
			};

			final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

			TestCase.assertNotNull(workQueue);

			final ActionResult<List<WorkShift>> actionResult = action.execute();
			actionResult.throwExceptionIfExists();
			final List<WorkShift> workShifts = actionResult.getResultValue();
			// A null shift list is tolerated and leaves the shift and work queue untouched.
			if (workShifts != null) {
				for (WorkShift shift : workShifts) {
					if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
						// We have a shift at this PROW

						final Date now = new Date();

						// The shift starts at the current time and its DURATION is set to 3600, so
						// it is active while the test runs.
						DomainModelTestUtil.update(shift,
								Collections.<MetafieldId, Object>singletonMap(
										WorkShiftBizMetafield.START_TIME, now), inContext);

						DomainModelTestUtil.update(shift,
								Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION,
										3600L), inContext);

						// The work queue is tied to this shift so that its work falls inside the
						// active shift.
						DomainModelTestUtil.update(workQueue,
								Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
										shift.getKey()), inContext);

						// Only the first shift owned by this point of work is updated; any later
						// ones keep their times.
						break;
					}
				}
			}
		}

		/**
		 * The prepareData() method begins by creating a WI for moving a container from yard to vessel.
		 *
		 */
		protected void prepareData(IEcn4Context inContext) {

			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A.1", _workInstructionKeyHolder1,
					"05083", inContext);
			WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5W07D.1", _workInstructionKeyHolder2,
					"05082", inContext);
			WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "5W07E.1", _workInstructionKeyHolder3,
					"05081", inContext);

			//create the fourth container with its work instruction and place it in the yard
			WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder4.getKey(), 3L, 1L, _containerNaturalKey4, "5W03C.1");

			DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "5W03C.1", inContext);

			WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "5W03C.1", _workInstructionKeyHolder4, "05085", inContext);
			// All four instructions get the same prioritization value, so their dispatch order
			// does not come from priority.
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

			// One map is shared by all four updates and turns every instruction into a LOAD onto
			// vessel TESTVSL. The vessel code must match the one set on the crane in prepareCrane.
			final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
			map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
			map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
			map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

			DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder4, map, inContext);


		}

		/**
		 * This method asserts that the straddle is dispatched and shows one job.
		 */
		protected void assertStraddleDispatched(@NotNull final String inCheID, @NotNull final IEcn4Context inContext)
				throws SAXException, IOException, XpathException {
			assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);
			// Either display text counts as a successful dispatch.
			assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
			// The straddle must show exactly one job.
			assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);

		}

		/**
		 * Sends a vesselLoad event from crane K31 to TESTVSL and requires a success response. The
		 * slot is always 05083, whichever container is passed in.
		 */
		protected void validateLoadBento(@NotNull final IEcn4Context inContext, final String inContainerId) {
			BentoNode requestNode = new BentoNode("EcEvent");
			requestNode.addString("eventType", "vesselLoad");
			requestNode.addInstant("eventTime", new Date());
			requestNode.addString("eventChe", "K31");
			requestNode.addString("eventVesselRef", "TESTVSL");
			final BentoNode subjectsNode = new BentoNode("eventSubjects");
			final BentoNode subjectNode = new BentoNode("eventSubject");
			subjectNode.addString("eventEquipment", inContainerId);
			subjectNode.addString("eventLocType", "V");
			subjectNode.addString("eventLocSlot", "05083");
			subjectsNode.addChildNode(subjectNode);
			requestNode.addChildNode(subjectsNode);
			logNode(requestNode, "Bento request");

			final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
			final BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
			logNode(responseNode, "Bento response");
			TestCase.assertEquals("response", responseNode.getName());
			BentoMessageAssert.assertSuccessResponse(responseNode);
		}

		protected TruckState getTargetTruckState() {
			return TruckState.Dispatched_1;
		}

		/**
		 * One work instruction for each of the two trucks, matching the Dispatched_1 target state.
		 */
		protected int[] getWIsPerTruck() {
            final int[] retVal = {1,1};
			return retVal;
		}

		protected boolean truckLadenWith1(final int inTruckNumber) {
			return false;
		}
	}

	@Test(enabled = true)
	public void testLoadSingleStraddleTwoItvSwapCase() {
		final LoadSingleStraddleTwoITVSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoITVSwapCaseCacheTemplate(
				TestConfiguration.PEELPORT_CARMG);
		loadSwapCaseCacheTemplate.initAndExecute();
	}

	private class SwapLoadTemplate extends LoadCacheTemplate {
		SwapLoadTemplate(@NotNull final TestConfiguration inTestConfiguration) {
			super(inTestConfiguration);
		}

		@Override
		protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
			//PDS lift by the straddle at the given position
			final String inputMsg = "<message type='2630' MSID='8'>" +
					"  <che CHID='" + inStradleId + "' action='L'>" +
					"       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
					"  </che>" +
					"</message>";

			sendRequest(inputMsg, inContext);

			assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted')]", inContext);
			assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'" + inContainerID + "')]", inContext);

		}
	}

	private class LoadSingleStraddleTwoITVSwapCaseCacheTemplate extends SwapLoadTemplate {
		LoadSingleStraddleTwoITVSwapCaseCacheTemplate(@NotNull final TestConfiguration inTestConfiguration) {
			super(inTestConfiguration);
		}
		@Override
		protected Ecn4Bootstrap createBootStrap(){

			return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
		}

		@Override
		protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

			// CHEs are created before prepareData and prepareCrane because both look up cache
			// objects by name, such as S001, T001 and K31. The logins come after that setup.
			final int numberStraddles = 1;
			final int numberTTs = 2;
			final IEcn4Context context = inBootstrap.getContext();
			// Straddles are numbered from S001 and trucks from T001, the ids used in the steps
			// below.
			createChes(numberStraddles, context, 2000, "S%03d", CheKind.STRAD);
			createChes(numberTTs, context, 4000, "T%03d", CheKind.TRUCK);
			prepareData(context);
			prepareCrane(context, POW_K31_NK);
			loginStraddles(numberStraddles, 1, context);
			loginTrucks(numberTTs, context);

			//Dispatch job to TT1
			dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

			//Dispatch job to TT2
			dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));

			//Job list for the straddle
			jobListStraddle(context, "S001");

			// T001 is told to drive empty to row 5W, lane 3
			final String row = "3";
			// T001 is sent empty to row 5W, lane 3, before the straddle picks anything up.
			assertDriveTTEmptyToRow(context, "T001", "5W", "3");

			//Straddle is dispatched
			assertStraddleDispatched("S001", context);

			// The straddle lifts container 2 at 5W07D.1, which belongs to T002's instruction,
			// while T001 is the truck at the row. This is the situation that should cause the
			// swap.
			final String containerIDToBeLifted = "TEST0000002";
			// PDS lift of the second container
			assertPDSLiftContainer(context, containerIDToBeLifted, "S001", "5W07D.1");

			// A swap happens
			assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder2, false, context);

			// The lifted container goes onto truck 1 in lane 3, which only fits if the swap above
			// took place.
			assertDropContainerToTruck("TEST0000002", context, 1, "3", false);

			// T001 is sent to the vessel at K31
			assertDriveEmptyToRow(context, "T001");
			// T001 must now be routed to point of work K31, an area of type Vessel.
			assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
			assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

			// The load is completed against the first key holder, which T001 held before the swap.
			loadContainerToVessel(1, false, containerIDToBeLifted, context, _workInstructionKeyHolder1);
		}
	}

	@Test(enabled = true)
	public void testLoadSingleStraddleTwoItvBothParkedSwapCase() {
		final LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate(
				TestConfiguration.PEELPORT_CARMG);
		loadSwapCaseCacheTemplate.initAndExecute();
	}
}
