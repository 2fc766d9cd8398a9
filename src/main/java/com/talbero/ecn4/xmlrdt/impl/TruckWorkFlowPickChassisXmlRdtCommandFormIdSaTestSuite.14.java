package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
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
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testEarlyParkWhileEmptyToChassisWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Clears the container link of the second work instruction so that TEST0000002 can
                // serve as the truck's chassis without also being that instruction's container.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                // The chassis has to exist before the trucks become available, because
                // becomeAvailableTruckEquipmentChassisAttached reports a chassis attached to truck
                // 150.
                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                prepareTrucks(context);

                // The dispatch must come first: the Park message below uses formId
                // FORM_TRUCK_EMPTY_TO_ORIGIN, which only matches the truck's state once it has the
                // job.
                assertReceiveJobOn150(context);
                assertEarlyParkChassisFromEmptyTo(context);
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The kind and operating mode are stored as the enum ordinal boxed in a Long,
                    // so reordering CheKind or CheOperatingMode changes the stored value.
                    Ecn4Util.setValue(che, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
                    Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
                    // Login has to come before becoming available, and both run after the kind and
                    // mode are set, so the truck comes online already marked as a truck.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            // Parks the empty truck at 211A01 before it reaches the origin. The ITV assignment
            // should go from INITIAL to COMPLETED, the truck should return to idle, and the
            // chassis it carried should now sit in slot 211A01.
            private void assertEarlyParkChassisFromEmptyTo(IEcn4Context inContext) throws Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);

                // Checks the status before the Park message, so a COMPLETED status afterwards
                // shows the Park caused it.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL,inContext);

                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "    <position PPOS='211A01'/>" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);

                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                ContainerPosition  position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                // The chassis gets the park position even though the message names no chassis. It
                // is only linked to the truck through
                // becomeAvailableTruckEquipmentChassisAttached.
                TestCase.assertEquals("211A01", positionStr);

            }
            // Looks up the ITV assignment through work instruction 1 on each call instead of
            // keeping a reference, so the status read after a message is the current one.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());

            }

           private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The null third argument is passed to DispatchRequestProcessor.dispatch
                // unchanged. The test only checks that truck 150 then receives the empty-to-origin
                // form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

            }

          // Logs in to pool UNASSIGNED as user 1111. This only asserts that some response came
          // back, not what form it holds.
          private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='"+ inEqid +"'>" +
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

    public void testParkLadenConfirmTruckLane() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                prepareChassis("TEST0000002", context);
                // Both the load and the chassis get the same UNIT_COMBO value, which groups them
                // as one unit. The final check that the chassis lands in the container's slot
                // depends on this.
                DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), context);
                DomainModelTestUtil.update(_containerNaturalKey2, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), context);
                // The destination M21A01.1 is changed by the driver's messages. The truck is sent
                // to L21A01 and parked at L21B01, so the container ends up away from its planned
                // slot.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);
                prepareTrucks(context);

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), context);
                TestCase.assertNotNull(chassis);
                // Before any move, the chassis is expected in the CITC logical block, the location
                // prepareChassis leaves it in.
                TestCase.assertEquals(XpsLogicalBlockPurpose.CITC.name(), chassis.getLocSlot());

                assertReceiveJobOn150(context);
                prepareRMGs(context);
                // Order matters. The job has to be dispatched to the truck and the RMGs logged in
                // before RMG 720 can pick the lift job and put the container on truck 150.
                pickLiftJobOnRmgChe720(context);
                assertplaceContainerOn150DontSpecifyChassis(context);
                // Allowing all move kinds at L21B01 lets the Park at that slot be accepted. L21B01
                // differs from the planned destination.
                setMoveKindsAllowed("L21B01","TTTTTTTTTT",context);
                assertDriveLadenToRow(context);
                assertParkLadenContainer(context);
            }

            private void assertParkLadenContainer(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2633' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='150' action='Park'>" +
                    "      <container EQID='TEST0000001'>" +
                    "          <position PPOS='L21B01'/>" +
                    "      </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(itvWorkAssignment);
                WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                TestCase.assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // The move stage is expected back at PLANNED, not completed. Parking away from the
                // planned slot leaves the instruction still to be moved.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition  position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("L21B01", positionStr);
                // The chassis is expected in the same slot as the container
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(chassis);
                TestCase.assertEquals("L21B01", chassis.getLocSlot());
                // After an off-plan park, the instruction should be flagged for a machine to fetch
                // it later.
                TestCase.assertTrue(workInstruction.isMarkedForAutoCheFetch());
            }

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='L21A01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
            }

          private void assertplaceContainerOn150DontSpecifyChassis(IEcn4Context inContext) throws Exception {
                // This message has no formId. The RMG puts the container on truck 150 at JPOS FWD
                // with PPOS NO_SLOT and names no chassis, so the chassis has to come from the
                // truck itself.
                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' CHID='150' JPOS='FWD'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // Putting the container down turns truck 150 laden. The broadcast confirms the
                // truck was moved to the laden-to-destination form without any message from it.
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

           private void pickLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
               String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                   "  <che CHID='720' action='A'>" +
                   "    <container EQID='TEST0000001'/>" +
                       "  </che>" +
                       "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }

            // Both 720 and 721 are set up as RMGs in REQUIRE_HANDLER mode. The _powRef and _pow
            // fields are cleared, so neither lift machine belongs to a point of work.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            // Same as prepareTrucks in the other test. Each anonymous template keeps its own copy,
            // so changing one does not change the other.
            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
                    Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='"+ inEqid +"'>" +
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

}
