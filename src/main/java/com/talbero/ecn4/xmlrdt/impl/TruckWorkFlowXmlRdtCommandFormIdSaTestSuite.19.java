package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerMovement;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite that drives truck work flows through XML RDT messages and checks which form the
 * server answers with. Each test runs inside a CacheTemplate, so the setup methods below act on
 * the cache that the template boots.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
	private final WorkQueueNaturalKey _workQueue = WorkQueueNaturalKey.get("Rail Queue");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	/**
	 * Negative keys keep these test work instructions apart from keys that the loaded
	 * configuration may already hold. Both tests reuse the same two holders.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testTruckWorkFlowMFiiyard() {
		// MFII configuration. The steps below must run in order: the rail car and the rail move
		// exist before the truck logs in, and the truck must be dispatched before it can send the
		// empty-to-origin form.
		CacheTemplate template = new CacheTemplate(TestConfiguration.MFII) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				createRailCar(inBootstrap.getContext());

				prepareRailMoves(inBootstrap.getContext());

				prepareTrucks(inBootstrap.getContext());

				assertReceiveJobOnTT301RequiringChassisPark(inBootstrap.getContext());

				assertDrive724EmptyToRow(inBootstrap.getContext());
			}

			// Turns the named equipment into a chassis at 289A02.A. Setting the type to 40CZ and
			// the Q type to 'C' together is what makes isChassis true, and that is asserted right
			// after.
			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

				TestCase.assertTrue(container.isChassis());

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);

				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				List<ContainerNaturalKey> containersNK = Arrays.asList(_containerNaturalKey1);
				for (ContainerNaturalKey key : containersNK) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			// Builds a rail car through the bundle factory and adds it to the cache mapper. G_KEY
			// and P_KEY share -5001. The car ID also serves as the entity name.
			private void createRailCar(IEcn4Context inContext) {
				IBundle<Car> carBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carBundle);
				IDomainObjectFactory<Car> carFactory = carBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "325145408656");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "325145408656");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
				XpsObject xpsCar = carFactory.createXpsObject(values);

				// The task queue has to be processed before the object is added. If it is not,
				// tasks queued during createDomainObject would still be pending when the mapper
				// sees the car.
				ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();

				// Adding to the mapper has to happen inside a write action. The result is
				// rethrown, so a failed add fails the test rather than being dropped silently.
				AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};

				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}

			// Puts TEST0000001 on a rail slot and makes it a rail discharge (RDSC) move in the
			// rail queue. CHE 724 is tied to POW K33. GEN_CHS is set to "0" before anything else.
			private void prepareRailMoves(IEcn4Context inContext) {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "315145408656.1B3", inContext);
				ContainerPosition containerPos = container.getContainerPosition();
				TestCase.assertNotNull(containerPos);
				// Forces the position's location type to rail directly, because the position
				// string alone is not relied on to set it.
				Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
				TestCase.assertNotNull(pointOfWork);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				//Prepare Container work instruction
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "315145408656.1B3", _workInstructionKeyHolder1, "GEN", inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
				TestCase.assertNotNull(railQueue);

				// The queue reference is only set after prepareMove, because the work instruction
				// does not exist before that call.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// The WI location type is set to unknown, unlike the container position, which was
				// forced to rail above.
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_UNKNOWN), inContext);

				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

			}

			private void prepareTrucks(IEcn4Context inContext) {
				final String[] truckEquipmentIDsA = new String[]{
						"724"};

				for (String eqid : truckEquipmentIDsA) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// The kind and mode are written as ordinal longs straight into the fields, so
					// the CHE acts as a truck before it logs in.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());

					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					// Login has to come before becoming available, because the availability
					// message assumes a logged-in user.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Once the WI is dispatched to 724, the form it gets back must be
			// FORM_TRUCK_EMPTY_TO_ORIGIN.
			private void assertReceiveJobOnTT301RequiringChassisPark(IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
			}

			// Action 'B' with PPOS RAIL reports the truck at the rail origin. The 2609 poll that
			// follows must return FORM_TRUCK_EMPTY_AT_ORIGIN.
			private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='RAIL'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
				String outputStr = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";

				assertMessageRequestResponseXPath(outputStr, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			// TRAL='Y' marks the chassis as attached, and AVAL='A' makes the truck available in
			// the UNASSIGNED pool.
			private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testJobSelectionFromTruckJobListWithRehandlesWorkFlow() {
		// Two stacked containers: TEST0000002 at 331A04.C sits above TEST0000001 at 331A04.B.
		// Lifting the first one needs TEST0000002 rehandled first. Only WI 1 carries gate truck
		// and BAT data.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C", _workInstructionKeyHolder2, "303A16.A", context);

				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRUCKX");
				map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				// Ordering matters here. The truck is prepared and dispatched, the RMG 721
				// searches by truck 720, the job is dispatched, the rehandle runs, and then the
				// job completes. Each step expects the form left by the step before it.
				prepareTrucks(context, "720");
				assertReceiveJobOn720(context);

				assertDrive720EmptyToRow(context);

				prepareLiftRmgChe721ForSingle(context);

				pickLiftJobOnRmgChe721ByTruck(context);
				assertDispatchJob(context);
				assertAutoRehandle(context);
				assertCompleteJob(context);
			}

			// After the rehandle of TEST0000002 to 331A05.A, 721 goes back to dispatch for
			// TEST0000001, and WI 1 history shows exactly one rehandle.
			private void assertAutoRehandle(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    " +
						"    <container EQID='TEST0000002'>" +
						"       <position PPOS='331A05.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				String outputStr = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(outputStr, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				assertHistoryRehandleCount(1, _workInstructionKeyHolder1.getKey(), inContext);
			}

			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				// The objects cache listener is taken off the container position mapper before
				// completion. The loop removes while it iterates the listener collection, so it
				// relies on getDomainModelListeners returning something that tolerates that.
				removeObjectsCacheDomainModelListener(inContext);
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertHistoryRehandleCount(1, _workInstructionKeyHolder1.getKey(), inContext);
				Container key1Container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(key1Container);
				ContainerPosition containerPosition = key1Container.getPosition();
				TestCase.assertNotNull(containerPosition);
				ContainerMovement containerMovement = containerPosition.getMovement();
				TestCase.assertNotNull(containerMovement);
				// The rehandle count has to land on the container's movement as well as in the WI
				// history, with the value 1 in both places.
				TestCase.assertEquals(1L, containerMovement.getRehandleCount().longValue());
			}

			private void removeObjectsCacheDomainModelListener(IEcn4Context inContext) {
				IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
				for (IDomainModelEventListener domainModelEventListener : containerPositionMapper.getDomainModelListeners()) {
					if(domainModelEventListener instanceof ObjectsCacheDomainModelListener) {
						containerPositionMapper.removeDomainModelListener(domainModelEventListener);
					}
				}
			}

			// Picking TEST0000001 must lead to FORM_AUTO_REHANDLE, with the blocking TEST0000002
			// offered as the job's container and TEST0000001 as its target.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				String outputStr = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(outputStr, "/message/che/work/job[@target='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(outputStr, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
			}

			// A search with TRKL='720' should list the jobs for truck 720, and the display message
			// must report 'No Error'.
			private void pickLiftJobOnRmgChe721ByTruck(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='Search' TRKL='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				String outputStr = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(outputStr, "//displayMsg[contains(.,'No Error')]", inContext);
			}

		};
		template.initAndExecute();
	}

}
