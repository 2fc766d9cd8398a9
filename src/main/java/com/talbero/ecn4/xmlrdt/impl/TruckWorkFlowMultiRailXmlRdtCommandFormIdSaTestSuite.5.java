package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _container2Id = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _chassis2Id = ContainerNaturalKey.get("TEST0000004");
	private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);

	private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

	private final IKeyHolder<WorkInstruction> _wi3 = WorkInstructionKeyHolder.get(-1126586080L);

	private final IKeyHolder<WorkInstruction> _wi4 = WorkInstructionKeyHolder.get(50000L);

	@Test
	public void testRailLoadTruckPullingFromDifferentWheeledSlot() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				createRailCar(context);

				// Yard blocks AF and CF are set to type 3 and AG to type 8 before any entity
				// setup. Later steps depend on this block configuration, so keep these calls
				// first.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);
				WorkFlowTestUtil.setYardBlockType("CF", 3, context);
				WorkFlowTestUtil.setYardBlockType("AG", 8, context);

				addEntitiesToDomainModel(inBootstrap);
				prepareChassis(context);
				// Each setup step reads what the previous ones created: entities first, then
				// chassis and containers, the RMG, work instructions, and trucks last. Trucks are
				// logged in and made available last so that dispatch sees the finished work
				// instructions.
				TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite.this.prepareRMG(context);
				prepareWorkInstructions(context);
				prepareTrucks(context);

				assertReceiveJobOn150(context);
				assertDrive150EmptyToRow(context);

                // These tests check that the truck picks up the chassis from a different wheeled spot.
                assert150PullLadenChassisFromDifferentSpot(context);
                assert150DriveLadenChassis(context);

                //RMG 720 takes the lift job for the second container
                pickLiftJobOnRmgChe720(context);

                //Complete the rail move onto the rail car
                completeRailMoveToRailCar(context);
			}

            private void createRailCar(IEcn4Context inContext) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
                TestCase.assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, 5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, 5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, "MYCAR1");
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");
                // The car is created with its direction flipped. The rail slot names such as
                // MYCAR1.AB1 and MYCAR1.AC1 used in this test sit on this car.
                values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
                XpsObject xpsCar = carFactory.createXpsObject(values);

                // The domain object is built through a task queue, and the queue is processed
                // before the car is added to the cache, so the car reaches the mapper fully built.
                ITaskQueue taskQueue = new TaskQueue(inContext);
                Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();
                // Add the new car to the cache within a write action
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();
                TestCase.assertNotNull(xpsCar);
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                // Dispatch and verify receive job on truck 150
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"),
                        Arrays.asList(_wi), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
                WorkAssignment wa = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                TestCase.assertNotNull(wa);
                List<WorkInstruction> workInstructions = DomainObjectHandlerTestUtil.getWorkAssignmentWorkInstructions(wa, inContext);
                TestCase.assertNotNull(workInstructions);
                Assert.assertEquals(1L, workInstructions.size());
                WorkInstruction firstWorkInstruction = workInstructions.get(0);
                // The RMG's only assigned instruction must be _wi3, the yard move of TEST0000003,
                // not _wi, because the truck swapped containers at the pickup row.
                Assert.assertEquals(firstWorkInstruction.getKey(), _wi3.getKey());
                Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che720);
            }

            private void completeRailMoveToRailCar(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='MYCAR1.AC1' CHID='150' JPOS='FWD' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
                TestCase.assertNotNull(container);
                // The container's slot must now be the rail car slot, proving the rail load was
                // applied to TEST0000003.
                TestCase.assertEquals("MYCAR1.AC1", container.getLocSlot());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                // Drive laden and verify job in truck 150
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromDifferentSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000003'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(.,'Container TEST0000001 is swapped with TEST0000003 yard-Admin 3 1')]",
                        inContext);
                // A type 2609 message for truck 150 re-reads its current form, confirming it moved
                // to FORM_TRUCK_LADEN_TO_DEST after the swap.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                //Confirm Che has new Job.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to the pickup row
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che150);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            private void prepareTrucks(IEcn4Context inContext) {
				// Prepare Trucks
				String[] eqids = new String[] {"150"};
				for (String eqid : eqids) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid),inContext);
					TestCase.assertNotNull(che);
					// The kind and operating mode are stored as the ordinal widened to long and
					// written reflectively into these fields. Reordering CheKind or
					// CheOperatingMode would change the values written here.
					Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					// Login must precede the availability message, which is sent from
					// FORM_TRUCK_UNAVAILABLE.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = String.format("" +
						"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='%s' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>", inEqid);

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = String.format("" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='%s'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>", inEqid);

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}


			private void prepareChassis(IEcn4Context inContext) {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId,inContext);
				TestCase.assertNotNull(chassis);
				// Setting the equipment type to 40CZ and the Q type to 'C' is what makes isChassis
				// true. Each chassis is then placed at the row its container's yard move starts
				// from: 289A02.A for the first, 289A06.A for the second.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis.isChassis());
				DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId,inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				// Mounts each container on its own chassis by natural key, giving two laden
				// chassis at different wheeled spots.
				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);

				Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassis2Id,inContext);
				TestCase.assertNotNull(chassis2);
				DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis2, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(chassis2.isChassis());
				DomainModelTestUtil.updateContainerPosition(_chassis2Id, "289A06.A", inContext);

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id,inContext);
				TestCase.assertNotNull(container2);
				DomainModelTestUtil.update(container2, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
				DomainModelTestUtil.update(container2.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _chassis2Id.toString()), inContext);


				// All four units get the same line operator, so the swap between the two laden
				// chassis is not rejected on operator grounds.
				for(ContainerNaturalKey key : Arrays.asList(_containerId, _chassisId, _container2Id, _chassis2Id)) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			private void prepareWorkInstructions(IEcn4Context inContext) {
				// _wi and _wi3 are yard moves with move number 1.0, and _wi2 and _wi4 are rail
				// loads with move number 2.0. This pairs each container's yard move with its
				// follow-on rail move.
				WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "R01-73", inContext);
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

				// _wi2 is repointed at TEST0000001 by both its GKEY and its PKEY, each set to that
				// container's key.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite.this._containerId, inContext);
				assert (container != null);
				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
				TestCase.assertNotNull(workQueue2);
				// The rail queue is marked blue before the rail instructions are attached to it.
				DomainModelTestUtil.update(workQueue2.getNaturalKey(), Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true),inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
				WorkFlowTestUtil.prepareMove(_container2Id, "289A06.A", _wi3, "R01-75", inContext);
				WorkQueue workQueue3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue3);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue3.getKey()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

				WorkInstruction workInstruction4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi4.getKey(), inContext);
				TestCase.assertNotNull(workInstruction4);
				// _wi4 is repointed at TEST0000003, replacing the container keys it was cloned
				// with during createWorkInstructionDomainObject.
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite.this._container2Id, inContext);
				assert (container2 != null);
				Map<MetafieldId, Object> value = new HashMap<MetafieldId, Object>();
				value.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container2.getKey());
				value.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container2.getKey());
				value.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				value.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction4, value, inContext);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi4, "MYCAR1.AC1", inContext);
				WorkQueue workQueue4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
				TestCase.assertNotNull(workQueue4);
				DomainModelTestUtil.update(_wi4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
				DomainModelTestUtil.update(_wi4, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
				DomainModelTestUtil.update(_wi4, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue4.getKey()), inContext);
			}

			private void addEntitiesToDomainModel(Ecn4Bootstrap inEcn4Bootstrap) {
				IEcn4Context context = inEcn4Bootstrap.getContext();
				MuleTestDataSource dataSource = (MuleTestDataSource) inEcn4Bootstrap.getDataSource();
				// Containers go in before work instructions, and addEntitiesToDomainModel runs
				// before prepareChassis and prepareWorkInstructions, which assert that TEST0000004
				// and the key-50000 instruction exist.
				createContainerDomainObject(context, dataSource);
                createWorkInstructionDomainObject(context, dataSource);
			}

            private void createWorkInstructionDomainObject(IEcn4Context inContext, MuleTestDataSource inDataSource) {
                IBundle<WorkInstruction> workInstructionIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
                // Clones the values of the work instruction keyed -1126586080 (the same key as
                // _wi3) and overrides only the identity fields, so the new row keeps every other
                // field of that instruction. Its P_KEY of 50000 is the key _wi4 holds, and
                // prepareWorkInstructions later looks it up and fails if this insert has not
                // reached the cache.
                TestCase.assertNotNull(workInstructionIBundle);
                IDomainObjectFactory<WorkInstruction> workInstructionFactory = workInstructionIBundle.getFactory();

                IBundle<WorkExecution> workExecutionIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
                TestCase.assertNotNull(workExecutionIBundle);
                IDomainObjectFactory<WorkExecution> workExecutionFactory = workExecutionIBundle.getFactory();

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -1126586080L, inContext);
                TestCase.assertNotNull(workInstruction1);
                Map<MetafieldId, Object> workInstructionValues = new HashMap<MetafieldId, Object>(workInstruction1.getValues());
                workInstructionValues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                workInstructionValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 32L);
                workInstructionValues.put(XpsObjectSharedBizMetafield.P_KEY, 50000L);
                workInstructionValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "WI");
                workInstructionValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                workInstructionValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                workInstructionValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 1000L);
                workInstructionValues.put(WorkInstructionBizMetafield.WORK_EXECUTION_GKEY, 0L);
                XpsObject workInstruction = workInstructionFactory.createXpsObject(workInstructionValues);

                Map<MetafieldId, Object> workExecutionValues = new HashMap<MetafieldId, Object>(workInstruction1.getValues());
                workExecutionValues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                workExecutionValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 108L);
                workExecutionValues.put(XpsObjectSharedBizMetafield.P_KEY, 50000L);
                workExecutionValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                XpsObject workExecution = workExecutionFactory.createXpsObject(workExecutionValues);

                inDataSource.mockInsert(workInstruction);
                inDataSource.mockInsert(workExecution);
                // The mock inserts reach the cache asynchronously; this short sleep gives them
                // time to land before prepareChassis and prepareWorkInstructions look the new
                // objects up by key.
                CacheHelper.sleep(5);
            }

            private void createContainerDomainObject(IEcn4Context inContext, MuleTestDataSource inDataSource) {
                IBundle<Container> containerIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Container.class);
                TestCase.assertNotNull(containerIBundle);
                IDomainObjectFactory<Container> containerFactory = containerIBundle.getFactory();
                IBundle<ContainerPosition> containerPositionIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                TestCase.assertNotNull(containerPositionIBundle);
                IDomainObjectFactory<ContainerPosition> containerPositionFactory = containerPositionIBundle.getFactory();

                // The new container row is cloned from TEST0000001's values, then given P_KEY 1000
                // and equipment id TEST0000004. That P_KEY matches the CONTAINER_PKEY of 1000 that
                // createWorkInstructionDomainObject puts on the instruction with key 50000, and
                // the equipment id is the one _chassis2Id is later read by.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                Map<MetafieldId, Object> container1Values = new HashMap<MetafieldId, Object>(container.getValues());
                container1Values.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                container1Values.put(XpsObjectSharedBizMetafield.TABLE_ID, 34L);
                container1Values.put(XpsObjectSharedBizMetafield.P_KEY, 1000L);
                container1Values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
                container1Values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 0L);
                container1Values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                XpsObject chassis = containerFactory.createXpsObject(container1Values);

                Map<MetafieldId, Object> positionValues = new HashMap<MetafieldId, Object>();
                positionValues.put(XpsObjectSharedBizMetafield.G_KEY, 0L);
                positionValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 100L);
                positionValues.put(XpsObjectSharedBizMetafield.P_KEY, 100L);
                positionValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1.AB1");
                positionValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                XpsObject position = containerPositionFactory.createXpsObject(positionValues);

                // Both rows are inserted before the wait below, so they are in the cache together
                // when the chassis setup reads TEST0000004.
                inDataSource.mockInsert(chassis);
                inDataSource.mockInsert(position);
                CacheHelper.sleep(5);
            }
        };
		template.initAndExecute();
	}
}
