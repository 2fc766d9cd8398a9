package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.LocOrientation;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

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

/**
 * Drives one truck through a two-instruction rail load: a yard move (_wi) carries the laden
 * chassis, then a rail-load move (_wi2) is meant for an RMG. The truck parks the chassis at a row
 * other than the planned one, and the rail move still has to complete from there.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
    // The two keys must match work instructions in the DEFAULT test configuration; each step looks
    // them up by key and asserts non-null.
    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test(enabled = true)
    public void testRailLoad2WorkInstructionsRMGCompleteWithChassisParkElsewhere() {
        // All helpers are declared inside the anonymous template so they run against the bootstrap
        // context it creates. They are called in the order of the truck's forms, and each
        // message's formId must match the form the previous step produced.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                createRailCar(context);

                prepareTrucks(context, "724");
                prepareRMG(context);
                //set the yard block types
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                assertReceiveJobOnTruck724(context);

                assertDrive724EmptyToRow(context);

                assert724PullLadenChassisFromDifferentSpot(context);

                assert724DriveLadenChassis(context);

                truckParksChassisElsewhere(context);
                pickLiftJobOnRmgChe720(context);
                completeRailMoveToRailCar(context);
            }

            // The container gets two moves. _wi is a yard move with MOVE_NUMBER 1.0 in the Admin
            // queue. _wi2 is a rail-load move with MOVE_NUMBER 2.0 in the Rail Queue. The lower
            // number is what puts _wi ahead of _wi2.
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                //prepare the yard move and the rail load move
                WorkFlowTestUtil.prepareMove(_containerId, "289A02.A", _wi, "R01-73", inContext);
                //get Admin Work Queue
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                // Each field goes through its own update call with a singleton map, so every later
                // update builds on the state the earlier ones left.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);
                // EAST is asserted on the container after the park, so the orientation of _wi is
                // what the container is expected to keep.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(
                        WorkInstructionBizMetafield.LOC_ORIENTATION, LocOrientation.EAST.toSerialValue()), inContext);
                WorkInstruction rmgWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(rmgWorkInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                // Links _wi2 to the same container as _wi. Both GKEY and PKEY take the container
                // key.
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1l);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(rmgWorkInstruction, values, inContext);
                // The rail-car slot is set after the container link and move number are in place;
                // the move kind, location type and queue are applied afterwards.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "MYCAR1.AB1", inContext);

                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(
                        WorkInstructionBizMetafield.LOC_ORIENTATION, LocOrientation.ANY.toSerialValue()), inContext);
            }

            // For each id, kind and operating mode are written straight into the fields as ordinal
            // longs, and then the truck is logged in and made available. A truck that is not
            // available would not receive the dispatch checked in assertReceiveJobOnTruck724.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // The chassis is put at 289A02.A, the same slot the container was prepared at in
            // prepareMoves. Both units carry UNIT_COMBO 25, which ties them together as one
            // laden-chassis combo.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(
                        ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(
                        ContainerArgoBizMetafield.UNIT_COMBO, 25l), inContext);
                DomainModelTestUtil.updateContainerPosition(_chassisId, "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(
                        ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                // These two updates go through the natural key instead of the object.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(
                        ContainerArgoBizMetafield.CHASSIS, _chassisId.toString()), inContext);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(
                        ContainerArgoBizMetafield.UNIT_COMBO, 25l), inContext);
            }

            private void assertReceiveJobOnTruck724(IEcn4Context inContext) throws Exception {
                // After dispatch, truck 724 must be shown the empty-to-origin form for _wi only.
                assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
                        Arrays.asList(_wi), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
            }

            // Sends an availability message with AVAL='A' for the given truck. Only a non-null
            // response is checked, not which form comes back.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Drives empty to 289A02.A, where the chassis stands. The truck must then be at the
            // row, waiting to collect.
            private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
                String msg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(msg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The truck pulls the whole chassis by the container's EQID. It must go straight to
            // laden-to-destination with a drop step still pending, without any lift.
            private void assert724PullLadenChassisFromDifferentSpot(IEcn4Context inContext) throws Exception {
                String inputMessage2 = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage2, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // PPOS='UNASSIGNED' means the truck reports no real position; only the
            // laden-at-destination form is checked.
            private void assert724DriveLadenChassis(IEcn4Context inContext) throws Exception {
                String msg2 = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(msg2, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
            }

            // Before parking, the ITV assignment is still INITIAL and _wi is marked for fetch.
            // Parking at R0173, which differs from _wi's planned R01-73, must leave the truck idle
            // and the ITV assignment COMPLETED.
            private void truckParksChassisElsewhere(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                //WI should still be marked for Fetch
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertTrue(workInstruction1.isMarkedForFetch());

                final String truckParksChassElsewhereMessage = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        truckParksChassElsewhereMessage, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);

                // Completing the yard move by hand stands in for the step that would follow the
                // park. Until it runs, the rail move checked below would still depend on _wi.
                completeFirstWI(inContext);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);

                WorkExecution workExecution = workInstruction2.getWorkExecution();
                // The rail move must not be dispatched to a truck, because the container now sits
                // parked on the chassis.
                TestCase.assertFalse(workExecution.getEcStateItvDispatch());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                // Both container and chassis must take the slot the truck reported, R0173, rather
                // than the planned one.
                TestCase.assertEquals("R0173", container.getLocSlot());
                TestCase.assertEquals(LocOrientation.EAST.toDisplayString(), container.getLocOrientationEnum().toDisplayString());

                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                TestCase.assertEquals("R0173", chassis.getLocSlot());

                //the first WI should still be marked for Fetch
                WorkInstruction workInstruction11 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction11);
                TestCase.assertTrue(workInstruction11.isMarkedForFetch());
            }

            // The stage change runs inside a write action and is then saved through the mapper.
            // Without the mapper update, later lookups would not see COMPLETE.
            private void completeFirstWI(@NotNull IEcn4Context inContext) {
                AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class, _wi.getKey(), inContext);
                        WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                        // The second argument is passed as true to the stage setter.
                        workExecution1.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        workExecutionMapper.update(workExecution1);
                    }
                };
                testAction.execute();
            }

            // Reads the ITV assignment of _wi only, never of _wi2. A missing assignment fails the
            // test instead of throwing.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }
        };
        template.initAndExecute();
    }
}
