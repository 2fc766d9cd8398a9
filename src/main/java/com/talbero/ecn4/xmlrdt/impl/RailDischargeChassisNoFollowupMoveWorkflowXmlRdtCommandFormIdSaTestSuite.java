/*
 * Drives truck 150 through a rail-discharge workflow in which it fetches an empty chassis from a
 * yard row and parks it at a rail transfer slot, with no follow-up move. A CacheTemplate runs the
 * scenario in a bootstrapped context. It creates a rail car, plans two work instructions, and
 * readies the chassis, the trucks and the lift equipment. It then sends a chain of XML form
 * messages and asserts each response. Each message depends on the state the previous one left, so
 * the steps must keep their order. Instance fields hold the container and work-instruction keys
 * that the template and the helper methods share.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class RailDischargeChassisNoFollowupMoveWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	/**
	 * Used both to place the chassis and as the row the truck drives to; the dispatch check
	 * expects only the '269A01' part of it.
	 */
	private static final String CHASSIS_YARD_POSITION = "269A01.A";

	/**
	 * Covers one scenario end to end: dispatch, drive empty to the row, pull the chassis, arrive
	 * at the rail slot, then ParkAndWait, which ends with the truck idle and no further move.
	 */
	@Test
	public void testRailDischargeTruckChassisParkAndWaitNoFollowupMove()
	{
		// The scenario runs in the overridden execute, so it sees the context the template built.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// The car must exist before prepareMoves, because the first move's origin slot
				// "MYCAR1.AB1" is on car MYCAR1.
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				prepareMoves(inBootstrap, context);
				// Runs after prepareMoves, so its position update for TEST0000002 comes after the
				// "293A05.A" origin that the second move was given.
				prepareChassis("TEST0000002", CHASSIS_YARD_POSITION, context);
				prepareTrucks(context);
				prepareRMG(context);
				// Each step below checks the response produced by the state the step before it
				// left.
				dispatchTruckToPrePosMove(context);
				doDriveEmptyToRow(CHASSIS_YARD_POSITION, context);
				truckPullsChassis(context);
				truckArrivesAtRailTZWithChassis("R01", context);
				assert150ParkAndWaitUnLadenChassisAtTP(context);
			}

			// Plans two RDSC moves on the "Rail Queue": container 1 from the rail car to 289A01.A
			// as move 1, and container 2 from the yard to R0173 as move 2. Only the second move
			// carries assigned chassis TEST0000002. At the end the first instruction is moved to
			// the "yard-Admin" queue, so only the second one still references the rail queue.
			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				// prepare move
				// prepare the full container
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "MYCAR1.AB1", _workInstructionKeyHolder1, "289A01.A", inContext);

				// check plan
				assertContainerPlan(_containerNaturalKey1, true, inContext);

				// set optimal rail TZ slot
				DomainModelTestUtil.update(_containerNaturalKey1,
				                           Collections.singletonMap(ContainerArgoBizMetafield.N4_OPTIMAL_RAIL_TZ_SLOT, "R0173"),
				                           inContext);
				// set the position location type for destination bin
				Container container1 =
				DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				// Marks container 1's position with the rail location type from
				// AbstractXpsYardBin.
				assertNotNull(container1);
				DomainModelTestUtil.update(container1.getContainerPosition(),
				        Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);

				// prepare 2nd move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "293A05.A", _workInstructionKeyHolder2, "R0173", inContext);

				// check plan
				assertContainerPlan(_containerNaturalKey2, true, inContext);

				//get a rail queue and add to both work instructions
				WorkQueue workQueue =
				DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"),
						inBootstrap.getContext());
				assertNotNull(workQueue);

				// Each update call writes one metafield, so each instruction takes a separate call
				// for move kind, queue, move number and fetch state.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap
						(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
				        WorkInstructionBizMetafield.MOVE_NUMBER, 1d), inContext);
				// The fetch EC state is written as a single blank character, not a string.
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
				                           Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
				                           inContext);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
						WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap
						(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
				        WorkInstructionBizMetafield.MOVE_NUMBER, 2d), inContext);
				// This links move 2 to the chassis that prepareChassis later sets up under the
				// same ID.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(
				        WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "TEST0000002"), inContext);
				DomainModelTestUtil.update(_workInstructionKeyHolder2,
				                           Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
				                           inContext);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				// A Java assert, so this check runs only when the JVM has assertions enabled.
				assert container != null;

				//send WI to yard admin
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get
						("yard-Admin"),	inBootstrap.getContext());
				assertNotNull(workQueue2);

				// Overwrites the rail-queue reference set earlier for the first instruction.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(
						WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			// Sends ParkAndWait at R0173 and expects FORM_TRUCK_IDLE. It then checks that truck
			// 150 is idle and still has chassis TEST0000002 attached, that the second instruction
			// has reached CARRY_COMPLETE, that the chassis sits in slot R0173, and that the
			// truck's last position is "Y:R0173".
			private void assert150ParkAndWaitUnLadenChassisAtTP(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
				        "  <che CHID='150' action='ParkAndWait'>" +
				        "      <position PPOS='R0173'/>" +
				        "  </che>" +
				        "</message>";
				assertMessageRequestResponseXPath(inputMsg,
				         "/message[@formId='FORM_TRUCK_IDLE']",
						  inContext);

				// check the equipment has been marked with a chassis
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				assertNotNull(cheECState);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				boolean hasTrailer = cheECState.isTrailerAttached();
				assertTrue(hasTrailer);
				String chassisID = cheECState.getAttachedChassisId();
				assertEquals("TEST0000002", chassisID);

				// check the WI state
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				assertNotNull(we);
				assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, we.getMoveStageEnum());

				Container chassis = wi.getContainer();
				assertNotNull(chassis);
				// The instruction's container is the chassis itself, so a chassis check applies to
				// it.
				assertTrue(chassis.isChassisLike());
				assertEquals("R0173", chassis.getLocSlot());

				// verify the associated truck has parked
				String truckPosition = che.getCheECState().getLastPosition();
				assertEquals("Y:R0173", truckPosition);
			}
		};

		// Nothing in the scenario runs until this call reaches the overridden execute.
		template.initAndExecute();
	}

	/**
	 * Assigns the second instruction and container TEST0000002 to truck 150 through
	 * DispatchRequestProcessor. It then sends the same 2609 request three times, each time
	 * checking a different XPath in the response: the rail slot R0173, the row 269A01, and a
	 * pullable position.
	 */
	private void dispatchTruckToPrePosMove(@NotNull IEcn4Context inContext) throws Exception {
		DispatchRequestProcessor
				dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(
				CheNaturalKey.get("150"), Arrays.<IKeyHolder<WorkInstruction>>asList(
				_workInstructionKeyHolder2), _containerNaturalKey2);
		assertNotNull(workAssignment);

		// confirm that TRUCK_DRIVE-EMPTY is given
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
		                                          "  <che CHID='150'/>" +
		                                          "</message>",
		                                  "//position[@PPOS='R0173']",
		                                  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
		                                          "  <che CHID='150'/>" +
		                                          "</message>",
		                                  "//position[@PPOS='269A01']",
		                                  inContext);

		// the chassis position can be pulled
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
		                                          "  <che CHID='150'/>" +
		                                          "</message>",
		                                  "//position[@pullable='Y']",
		                                  inContext);
	}

	/**
	 * Reports the truck laden at the given rail slot with action 'B'; the reply must move it to
	 * FORM_TRUCK_LADEN_AT_DEST, which the ParkAndWait message then starts from.
	 */
	private void truckArrivesAtRailTZWithChassis(@NotNull String inRailTzSlot, @NotNull IEcn4Context inContext)
			throws SAXException, IOException, XpathException {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='150' action='B'>" +
				"    <position PPOS='"
				+ inRailTzSlot
				+ "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				 inContext);
	}

	/**
	 * Sends FORM_TRUCK_EMPTY_AT_ORIGIN with action 'U' and the chassis ID. It expects the reply to
	 * name container TEST0000002, a FORM_TRUCK_LADEN_TO_DEST broadcast to truck 150, and a
	 * follow-up 2609 reply whose destination is R0173.
	 */
	private void truckPullsChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
		//broadcast next work
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
										"  <che CHID='150' action='U'>" +
										"    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
										"  </che>" +
										"</message>";
		assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
		assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
		                                          "  <che CHID='150'/>" +
		                                          "</message>",
		                                  "//position[@PPOS='R0173']",
		                                  inContext);

	}

	/**
	 * The reply must switch the form to FORM_TRUCK_EMPTY_AT_ORIGIN, which truckPullsChassis sends
	 * next.
	 */
	private void doDriveEmptyToRow(@NotNull String inOriginLocSlot, @NotNull IEcn4Context inContext) throws Exception {
		// truck arrives at the chassis row
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='150' action='B'>" +
				"    <position PPOS='" + inOriginLocSlot + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext); // truck has arrived at the chassis position
	}

	/**
	 * Builds car MYCAR1 from a metafield map and creates its domain object through a TaskQueue. A
	 * write action then adds it to the Car bundle's mapper with Updater.CACHE, and
	 * throwExceptionIfExists rethrows any failure the action recorded.
	 */
	private void createRailCar(IEcn4Context inContext) {
		IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);

		assertNotNull(carIBundle);
		IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

		// Car
		Map<MetafieldId, Object> values = new HashMap<>();
		// The G_KEY and P_KEY share the same negative value.
		values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
		values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
		values.put(CarBizMetafield.CAR_ID, "MYCAR1");
		values.put(CarBizMetafield.SLOT, "3");
		values.put(CarBizMetafield.TRACK, "4");
		values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

		final XpsObject xpsCar = carFactory.createXpsObject(values);

		// save domain object
		ITaskQueue taskQueue = new TaskQueue(inContext);
		final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
		// Runs the tasks queued while the domain object was created, before the write action adds
		// it to the mapper.
		taskQueue.process();

		final AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				// The mapper is obtained inside run, so the add happens within the write action.
				carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
			}
		};
		final ActionResult<Void> actionResult = testAction.execute();
		actionResult.throwExceptionIfExists();
		assertNotNull(xpsCar);

	}

	/**
	 * Turns an existing container into a chassis by setting equipment type "C40", qualifier 'C'
	 * and the CHASSIS metafield to its own ID. It asserts the result is a chassis, then moves it
	 * to the given slot. A container that is missing fails the first assertion.
	 */
	private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inLocSlot, @NotNull IEcn4Context inContext) {
		Container container =
				DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
		assertNotNull(container);
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "C40"), inContext);
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
		assertTrue(container.isChassis());
		DomainModelTestUtil.updateContainerPosition(container.getNaturalKey(), inLocSlot, inContext);
	}

	/**
	 * Prepares trucks 150 and 151, although only 150 takes part in the flow. Each one is switched
	 * to the TRUCK kind and mode, then logged in and made available, in that order.
	 */
	private void prepareTrucks(IEcn4Context inContext) {
		String[] eqids = {"150", "151"};
		for (String eqid : eqids) {
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(che);

			// Ecn4Util.setValue addresses the fields by name, and the enum ordinals are stored as
			// longs.
			Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
			Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
			loginEquipment(eqid, inContext);
			becomeAvailableTruckEquipment(eqid, inContext);
		}
	}

	/**
	 * Only checks that some response came back; the message sends TRAL='N' together with AVAL='A'
	 * and the UNASSIGNED pool.
	 */
	private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='"+ inEqid +"' TRAL='N'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		Document outputMessage =
				sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Takes the equipment for CHE_720_NK and sets its kind to RMG and its mode to REQUIRE_HANDLER.
	 * It sets _powRef to null and _pow to zero, then logs it in and makes it available under its
	 * short name.
	 */
	private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
		Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(liftChe);
		Ecn4Util.setValue(liftChe, "_cheKind", (long)CheKind.RMG.ordinal());
		Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
		Ecn4Util.setValue(liftChe, "_powRef", null);
		Ecn4Util.setValue(liftChe, "_pow", 0L);

		loginRMG(inContext, liftChe.getShortName());
		becomeAvailableRMG(inContext, liftChe.getShortName());
	}

	/**
	 * Delegates to loginEquipment; the same login message serves trucks and lift equipment.
	 */
	private void loginRMG(@NotNull IEcn4Context inContext, String inCheId) {
		loginEquipment(inCheId, inContext);
	}

	/**
	 * Same as the truck version, but with form FORM_UNAVAILABLE and no TRAL attribute.
	 */
	private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
		String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='"+ inCheId +"'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		Document outputMessage =
				sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Must run before the availability message; AVAL='L' here, against 'A' in the availability
	 * messages.
	 */
	private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='"+ inEqid +"'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		Document outputMessage =
				sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * TEST0000002 is both the container of move 2 and the chassis the truck pulls.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Fixed keys passed to WorkFlowTestUtil.prepareMove; the same keys are later used to update
	 * and look up the instructions.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	private static final Logger LOGGER = Logger.getLogger(RailDischargeChassisNoFollowupMoveWorkflowXmlRdtCommandFormIdSaTestSuite.class);
}
