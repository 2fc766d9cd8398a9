package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // The order of the keys sets the twin positions: key 1 and work instruction 1 are FWD, key 2
    // and work instruction 2 are AFT.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    // Fixed negative keys keep these work instructions apart from any others, and every test uses
    // the same pair, so the FWD and AFT lookups always match.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Twin vessel load lifted by crane 721 from the job list, then dropped to the same slots.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Send a drop request and check containers, work instructions and the crane's job step.
     */
    @Test
    public void testRMGPdsJobListLiftAndDropSameSlotWorkFlow() {
        // This test runs under the HPC configuration; the others use DEFAULT.
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                // The first slot pairs with container 1 and the second with container 2, so the
                // drop later has to name the positions in the same FWD then AFT order.
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10317.1", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                // Only the second container ID is passed; the helper is expected to confirm the
                // whole twin was dispatched from it.
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // The lift check takes the same slots and crane used in the setup; the false flag
                // is kept as it stands.
                assertPdsLiftContainer(context, "MC10517.1","MC10317.1", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                assertDropContainer(context);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // A type 2635 message with action 'D' for crane 721; JPOS marks which position is
                // FWD and which is AFT in the twin.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='MC10517.1' JPOS='FWD' />" +
                        "    <position PPOS='MC10317.1' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // Both containers must still be at their vessel slots before the drop, so the drop
                // is checked against the lifted state.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(fwdContainer);
                assertEquals( "MC10517.1", fwdContainer.getLocSlot());
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(aftContainer);
                assertEquals( "MC10317.1", aftContainer.getLocSlot());

                // check PDS response message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // check dispatched work instructions.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                assertNotNull(fwdWorkExecution);
                // After the drop both work executions are still expected to be PLANNED, so
                // dropping to the planned slots does not move them to a later stage.
                assertEquals(WorkExecutionMoveStage.PLANNED, fwdWorkExecution.getMoveStageEnum());

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                assertNotNull(aftWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, aftWorkExecution.getMoveStageEnum());

                // check the crane's job step state.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(che);
                // The crane is expected at LADEN_TO_ROW after this drop.
                assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    /**
     * Twin vessel load lifted by crane 721 from the job list.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Drop both containers to a position without a slot.
     */
    @Test
    public void testRMGPdsJobListVesselLoadCarryCompleteWorkFlow() {
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                // Same flow as the vessel case with slot form "330A04.A", ending with a drop that
                // gives no slot instead of the same slot.
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                // drop both containers to a position without a slot.
                assertDropContainerToNoSlotPosition(context);

            }

        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    /**
     * Twin rail load lifted by crane 721 from the job list.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Drop both containers to a position without a slot.
     */
    @Test(enabled = false)
    public void notAtestRMGPdsJobListRailLoadCarryCompleteWorkFlow() {
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                prepareTwoLoadMovesRailLoad(context, "330A04.A", "331A04.A", "05082", "05083", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                // drop both containers to a position without a slot.
                assertDropContainerToNoSlotPosition(context);

            }

        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }

    /**
     * Twin rail load to rail cars 331 and 332, lifted by crane 721 from the job list.
     * - step 1. Job list at Lift for the crane.
     * - step 2. Both containers must be dispatched.
     * - step 3. Send a drop request and check containers, work instructions and the crane's job step.
     */
    @Test(enabled = false)
    public void notAtestRMGPdsJobListRailLoadWorkFlow() {
        CacheTemplate jobListRdtFormIdTestTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();


                // The RL_LOAD shared parameter is set to "1" before the cars and moves are built,
                // so the rail load setup below sees it switched on.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.RL_LOAD.getLiteral(), "1");

                // The rail cars come before the moves because the planned positions "331.A11" and
                // "332.A11" name these cars.
                createRailCar(context, "331");
                createRailCar(context, "332");

                // prepare a crane
                prepareChe(context, true, CheKind.RTG, "721");

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                assertNotNull(liftChe);

                prepareTwoLoadMovesRailLoad(context, "330A04.A", "331A04.A", "331.A11", "332.A11", CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);

                joblistRMG(liftChe.getShortName(), context);

                verifyBothcontainerAreDispatched(context, "TEST0000002");

                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");

                assertDropContainer(context);

            }

            // This drop check is separate from the vessel one above because it sends refID and
            // expects a different form, slots and crane state.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='331.A11' refID='' JPOS='FWD' />" +
                        "    <position PPOS='332.A11' refID='' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // check the scenario is going to container JobList
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(fwdContainer);
                // The FWD box is expected at "331.A11.A" while the AFT box is expected at
                // "332.A11", exactly as sent, so the two slots are held to different forms.
                assertEquals("331.A11.A", fwdContainer.getLocSlot());
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(aftContainer);
                assertEquals("332.A11", aftContainer.getLocSlot());

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                assertNotNull(fwdWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, fwdWorkExecution.getMoveStageEnum());

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                assertNotNull(aftWorkExecution);
                assertEquals(WorkExecutionMoveStage.PLANNED, aftWorkExecution.getMoveStageEnum());

                // check the crane's job step state.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(che);
                // After the rail drop the crane is expected IDLE, while the vessel drop leaves it
                // at LADEN_TO_ROW.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            private void createRailCar(IEcn4Context inContext, String inCarId) {
                IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);

                assertNotNull(carIBundle);
                IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

                // create a new carriage object and adds it to cache.
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, inCarId);
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                values.put(CarBizMetafield.CAR_ID, inCarId);
                values.put(CarBizMetafield.SLOT, "3");
                values.put(CarBizMetafield.TRACK, "4");

                XpsObject xpsCar = carFactory.createXpsObject(values);

                ITaskQueue taskQueue = new TaskQueue(inContext);

                // The factory takes the task queue, and the queue is processed right after, so any
                // follow-up work the new car queued is done before it goes into the cache.
                final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
                taskQueue.process();

                // The cache mapper add runs inside a write action, so the car is added under the
                // same action handling as other cache writes.
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
                    }
                };

                // The action gathers its failure into the result instead of throwing, so it is
                // rethrown here to fail the test where the insert went wrong.
                ActionResult<Void> actionResult = testAction.execute();
                actionResult.throwExceptionIfExists();

                // xpsCar was already used to build the car, so this only asserts it was set.
                assertNotNull(xpsCar);
            }
        };

        jobListRdtFormIdTestTemplate.initAndExecute();
    }
}
