package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * These container keys and work instruction keys are shared by both tests. Each test builds
     * its own cache through CacheTemplate, so the same ids are reused.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRMGPdsJobListNoSlotSetTruckInDifferentPoolWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The lift CHE is an RTG driven through the RMG job list flow. The test depends on
                // this pairing, so the kind should stay as it is.
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                //update the pool to unassigned
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);
                // The lift CHE goes into the UNASSIGNED pool while the truck later goes into K31,
                // so the drop has to match a truck in a different pool.
                DomainModelTestUtil.update(liftChe, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        context);
                //update PointOfWork dispatch mode
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal cast to long. Reordering
                // PowDispatchMode would silently change the value written here.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), context);
                // The truck is created after the lift CHE is already in its pool and before the
                // moves exist, so no job is offered to it up front.
                prepareTrucks(context, "720");
                //update the truck pool
                Pool truckPool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), context);
                TestCase.assertNotNull(truckPool);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(truck);
                DomainModelTestUtil.update(truck, Collections.singletonMap(CheBizMetafield.POOL, truckPool.getKey()), context);
                // Two load moves from adjacent source slots form the twin pair. Key holder 1 and
                // slot 330A04.A become FWD, key holder 2 and slot 331A04.A become AFT, matching
                // the JPOS values sent later.
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
                        CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2);
                joblistRMG(liftChe.getShortName(), context);
                // TEST0000002 is the second container of the twin. Confirming it is dispatched
                // checks that the pair went out as one job.
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                // Both containers must be lifted before the drop message is sent. The drop assumes
                // the lift CHE is carrying the pair.
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertDropContainerNoSlot(context);
            }

            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                // Both positions carry CHID='720', naming the truck even though it sits in pool
                // K31 and the lift CHE sits in UNASSIGNED. TKPS 1 and 3 put FWD and AFT on
                // separate truck positions.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals("330A04.A", fwdContainer.getLocSlot());
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals("331A04.A", aftContainer.getLocSlot());
                // Drops are sent only after checking both containers still sit in their source
                // slots, so the assertions below show the move came from this message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(fwdWorkExecution);
                // After a NO_SLOT drop each work execution is expected at CARRY_UNDERWAY, meaning
                // the container has moved onto the truck and not into a yard slot.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdWorkExecution.getMoveStageEnum());
                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(aftWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftWorkExecution.getMoveStageEnum());
                //verify drop on truck
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                // The lift CHE returns to IDLE once both containers are dropped, while the truck
                // moves on to drop them at the ship.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testRMGPdsJobListNoSlotConfirmTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Here the truck comes first and walks through receive-job, drive-empty and
                // at-row. It is therefore bound to the moves before the lift CHE asks for its job
                // list.
                prepareTrucks(context, "720");
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                prepareTwoLoadMovesVesselLoad(context, "330A04.A", "331A04.A", "05082", "05083",
                        CONTAINER_NATURAL_KEY_1,
                        CONTAINER_NATURAL_KEY_2,
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        WORK_INSTRUCTION_KEY_HOLDER_2);
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "330A04.A", "331A04.A");
                // The row codes are the slot prefixes of 330A04.A and 331A04.A, where the truck
                // waits under the lift CHE.
                assertDriveEmptyAtRow(context, "330A", "331A", "720");
                joblistRMG(liftChe.getShortName(), context);
                verifyBothcontainerAreDispatched(context, "TEST0000002");
                assertPdsLiftContainer(context, "330A04.A", "331A04.A", false, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2, "721");
                assertNoSlotDropOnTruck(context);
            }

            private void assertNoSlotDropOnTruck(IEcn4Context inContext) throws Exception {
                // Unlike the pooled test, no position names a truck CHID. The drop has to resolve
                // truck 720 from the job it already confirmed through the drive-to-row steps.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(fwdWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdWorkExecution.getMoveStageEnum());
                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(aftWorkExecution);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftWorkExecution.getMoveStageEnum());
                //verify drop on truck
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }
}
