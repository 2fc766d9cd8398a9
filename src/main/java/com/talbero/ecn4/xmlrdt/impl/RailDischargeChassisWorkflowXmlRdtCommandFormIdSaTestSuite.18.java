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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class RailDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	@Test
	public void testRailDischargeToDecoupledChassisParkedAtTZ() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//Clean up initial RMG's state
				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(rmg);
				CheECState ecState = rmg.getCheECState();
				DomainModelTestUtil.update(ecState,
						Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "203A"),
						context);
				//Create rail car with slot 3 and track 4
				createRailCar(context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("L21", 3, context);
				// create the rail discharge WI and set its metafields
				prepareMoves(inBootstrap, context);
				// make TEST0000003 a chassis
				prepareChassis("TEST0000003", context);
				//Set up the RMG and the truck
				prepareRMGs(context);
				prepareTrucks(context);
				dispatchTruckToMove(context);
				// should go to FORM_TRUCK_EMPTY_AT_ORIGIN for 150
				doDriveEmptyToRow(context);
				//Simulate truck pulled chassis for the job list on TZ
				truckPullChassis(context);
				//Truck arrives at the rail transfer zone with the chassis
				truckArrivesAtRailTZWithChassis(context);
				//Set move kind
				setMoveKindsAllowed("R0173", "TTTTTTTTTT", context);
				// truck 150 parks the unladen chassis at R0173.
				// should go to FORM_TRUCK_IDLE
				assert150ParkUnLadenChassisAtTP(context);
				//Make RMG joblist
				rmgJoblist(context, "720");
				//RMG get job list, choose pick a container, drop to Truck Chassis.
				pickLiftJobOnRmgChe720("TEST0000001", context);
				// RMG confirms the put onto the parked chassis. container should be on chassis TEST0000003
				assertPlaceContainerOnUnattachedChassis(context);

			}

			private void prepareRMGs(final IEcn4Context inContext) throws Exception {
				String[] eqids = new String[]{"720"};
				for(String eqid : eqids){
					Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(liftChe);
					Ecn4Util.setValue(liftChe,"_cheKind",(long)CheKind.RMG.ordinal());
					Ecn4Util.setValue(liftChe,"_cheOperatingMode",(long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
					Ecn4Util.setValue(liftChe,"_powRef",null);
					Ecn4Util.setValue(liftChe,"_pow",0L);
					loginRMG(inContext,liftChe.getShortName());
					becomeAvailableRMG(inContext,liftChe.getShortName());

				}
			}

			private void loginRMG(final IEcn4Context inContext,final String che) {
				loginEquipment(che,inContext);
			}

			private void becomeAvailableRMG(final IEcn4Context inContext,String inCheId) {
				final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
			private void pickLiftJobOnRmgChe720(final String inContainerID, final IEcn4Context inContext)throws Exception{
				final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='" + inContainerID + "'/>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void rmgJoblist(final IEcn4Context inContext, String inCheID)
					throws Exception{
				final String inputMsg =
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='" + inCheID + "'>" +
								"    <joblist/>" +
								"  </che>" +
								"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertPlaceContainerOnUnattachedChassis(IEcn4Context inContext) throws Exception{
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext
				);
				TestCase.assertNotNull(containerBefore);
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='R0173' CHASSIS='TEST0000003' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']",inContext);

				boolean chassisSet = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
						if (container == null) {
							return false;
						}
						String containerLocSlot = container.getLocSlot();
						TestCase.assertEquals("R0173", containerLocSlot);
						String chassisID = (String) container.getValue(ContainerArgoBizMetafield.CHASSIS);
						return _containerNaturalKey3.toString().equals(chassisID);
					}
				}, 100, 1000);
				TestCase.assertTrue("Chassis ID set", chassisSet);
				// check RMG's state is  IDLE
				Che rmg = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(rmg);
				CheECState ecState = rmg.getCheECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
			}

			private void dispatchTruckToMove(@NotNull final IEcn4Context inContext) throws Exception {
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				final WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"),
						Arrays.asList(_workInstructionKeyHolder1), _containerNaturalKey1);

				TestCase.assertNotNull(workAssignment);
				assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
												  "  <che CHID='150'/>" +
												  "</message>",
						"//position[@PPOS='289A02']", inContext);
			}

			private void doDriveEmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								  "  <che CHID='150' action='B'>" +
								  "    <position PPOS='289A02.A'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			private void truckPullChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='150' action='Pull'>" +
						"    <position PPOS='R0173' CHASSIS='TEST0000001' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='150'/>" +
						"</message>","//position[@PPOS='R0173']", inContext);
			}

			//Check that truck arrives with the chassis at L22 and is laden at destination
			private void truckArrivesAtRailTZWithChassis(@NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='150' action='B'>" +
						"    <position PPOS='L22'/>" +
						"  </che>" +
						"</message>";
					assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
			}

			private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container,
						Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"),
						inContext);
				DomainModelTestUtil.update(container,
						Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
						inContext);
				TestCase.assertTrue(container.isChassis());
			}

			@SuppressWarnings({"OverlyLongMethod", "SpellCheckingInspection"})
			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				final ContainerNaturalKey containerPlacedNk = _containerNaturalKey1;
				final String dropPosition = "289A02.A";
				final String pickPosition = "R0173";

				DomainModelTestUtil.updateContainerPosition(containerPlacedNk, dropPosition, inContext);
				WorkFlowTestUtil.prepareMove(containerPlacedNk, dropPosition,
						_workInstructionKeyHolder1, pickPosition, inContext);

				assertContainerPlan(containerPlacedNk, true, inContext);

				final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()),
						inContext
				);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
						inContext
				);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
						inContext
				);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '),
						inContext
				);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assert container != null;

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_workInstructionKeyHolder1,
						Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
						inContext
				);

			}

			private void prepareTrucks(IEcn4Context inContext) {
				String[] eqids = new String[]{"150"};
				for(String eqid : eqids){
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					Ecn4Util.setValue(che,"_cheKind",(long)CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid,inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
					    "  <che CHID='" + inEqid + "' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void createRailCar(IEcn4Context inContext) {
				final IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carIBundle);
				final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
				final Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L); // persisted key
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L); // persisted key
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "MYCAR1");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, true);

				final XpsObject xpsCar = carFactory.createXpsObject(values);

				final ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();
				AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};

				final ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();

				TestCase.assertNotNull(xpsCar);
			}

			private void assert150ParkUnLadenChassisAtTP(IEcn4Context inContext)
					throws Exception {

				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='15'>" +
						"  <che CHID='150' action='Park'>" +
						"      <position PPOS='R0173'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']",inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
				TestCase.assertNotNull(che);
				final CheECState cheECState = che.getCheECState();
				TestCase.assertNotNull(cheECState);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
				final boolean hasTrailer = cheECState.isTrailerAttached();
				TestCase.assertFalse(hasTrailer);
				String truckPosition = che.getCheECState().getLastPosition();
				TestCase.assertEquals("Y:R0173",truckPosition);
			}


		};
		template.initAndExecute();
	}

}
