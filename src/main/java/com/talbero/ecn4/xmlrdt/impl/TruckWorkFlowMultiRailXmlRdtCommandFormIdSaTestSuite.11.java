package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test suite for a rail discharge flow with two work instructions. Rail-mounted crane 720 lifts a
 * container off a railcar onto a chassis that truck 724 has fetched and early-parked in the rail
 * transfer zone.
 */
@Test(groups = "xmlrdt")
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Container discharged from the rail car by _wi. It is also linked to _wi2 in prepareMoves, so
     * both work instructions move the same unit.
     */
    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    /**
     * Chassis that truck 724 pulls from 269A01 and parks at R0173. The dispatch request passes it
     * as the chassis to use.
     */
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
    /**
     * Rail discharge work instruction (RDSC, move number 1). It ends in R0173 and must be executed
     * by RMG 720.
     */
    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Follow-on yard move (YARD, move number 2) to 331A04.C. This is the only work instruction
     * dispatched to truck 724.
     */
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailDischarge2WorkInstructionsUTRChassisToTz() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
                // Moves must exist before trucks are prepared and dispatched. The dispatch step
                // looks up _wi2, and the later steps check both work instructions.
                prepareMoves(inBootstrap, context);
                prepareChassis(context);
                prepareTrucks(context, new String[]{"724"});
                prepareRMG(context);
                // The steps below follow the truck's form states in order: FETCH_TRAILER, then
                // EMPTY_TO_ORIGIN, then EMPTY_AT_ORIGIN, then IDLE. Each message is only valid in
                // the form reached by the step before it.
                dispatchTruckToEarlyParkCassette(context);
                truckPullChassis(context);
                truckArrivesAtRailTZWithChassis(context);
                // sending chassis to ITV parking
                truckEarlyParksChassisInRailTz(context, StringUtils.EMPTY);
                // The crane can only lift the container once the chassis has been parked at R0173,
                // since the placement targets that chassis.
                pickLiftJobOnRmgChe720(context);
                placeContainerOnChassis(context);
            }

            // Parks the chassis at R0173 and ends the truck's ITV assignment. A non-blank inError
            // expects the truck to stay on FORM_TRUCK_EMPTY_AT_ORIGIN with that text in
            // displayMsg. A blank inError expects the full success path.
            private void truckEarlyParksChassisInRailTz(@NotNull IEcn4Context inContext, String inError) throws SAXException, IOException, XpathException {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                // Before parking, the truck's assignment on _wi2 must still be INITIAL, and _wi
                // must not yet be marked for fetch.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                TestCase.assertFalse(workInstruction.isMarkedForFetch());
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='Park'>" +
                        "    <position PPOS='R0173'/>" +
                        "  </che>" +
                        "</message>";
                // On error the same message is sent twice, once per XPath, so the park request is
                // processed two times.
                if (StringUtils.isNotBlank(inError)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'" + inError + "')]", inContext);
                }
                // On success the truck goes idle, the ITV dispatch flag on _wi2 is cleared, the
                // chassis slot becomes R0173, and the rail move becomes fetchable by the crane.
                if (StringUtils.isBlank(inError)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                    assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
                    WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction1);
                    WorkExecution workExecution = workInstruction1.getWorkExecution();
                    TestCase.assertFalse(workExecution.getEcStateItvDispatch());
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                    TestCase.assertNotNull(container);
                    TestCase.assertEquals("R0173", container.getLocSlot());
                    // This uses the workInstruction read before the park message. The assertion
                    // therefore depends on that object reflecting the update made by the park.
                    TestCase.assertTrue(workInstruction.isMarkedForFetch());
                }
            }

            // Checks the status of the ITV work assignment attached to _wi2's execution, which is
            // the assignment created by dispatching truck 724.
            private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }

            // Action 'B' at the rail area R01 is expected to move the truck form to
            // FORM_TRUCK_EMPTY_AT_ORIGIN.
            private void truckArrivesAtRailTZWithChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='R01'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }

            // Action 'U' confirms the chassis pickup, and the reply must echo the CHASSIS. Two
            // 2609 queries then confirm the truck form is now EMPTY_TO_ORIGIN and that the
            // destination is still R0173.
            private void truckPullChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
                        "  <che CHID='724' action='U'>" +
                        "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//che[@CHASSIS='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//position[@PPOS='R0173']", inContext);
            }

            // Dispatches only _wi2 to truck 724 with the chassis. The truck must be told to fetch
            // the trailer: the work carries chassis position 269A01 (slot 269A01.A, from
            // prepareChassis), the drop position R0173, and the final yard position 331A04.C.
            private void dispatchTruckToEarlyParkCassette(@NotNull IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi2), _chassisId);
                TestCase.assertNotNull(workAssignment);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//work[@chassisPos='269A01']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//position[@PPOS='R0173']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//position[@PPOS='331A04.C']", inContext);
            }

            // Crane 720 confirms the drop (action 'C') of the container onto the chassis at R0173,
            // in the FWD slot. Afterwards _wi is COMPLETE, the container sits at R0173, and _wi2
            // is CARRY_READY for the yard carry.
            private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R0173' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction);
                WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition containerPosition = container.getContainerPosition();
                String position = containerPosition.getLocSlot();
                TestCase.assertEquals("container position should have been updated", "R0173", position);

                WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction1);
                WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
                WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, moveStage1);
            }

            // Sets up _wi as a rail discharge from MYCAR1.AB1 to R0173 and _wi2 as a yard move of
            // the same container to 331A04.C. Move numbers 1.0 and 2.0 order them, so the rail
            // lift comes first.
            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);
                // Move kind and queue are set in separate single-field updates, one metafield per
                // call.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

                // The cast to Object keeps the map type as Map<MetafieldId, Object> rather than
                // Map<MetafieldId, Double>.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, (Object) 1.0), inContext);
                // A blank fetch state is set here because _wi must not be marked for fetch until
                // the truck parks the chassis.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                // GKEY and PKEY both point at the container, so _wi2 carries the same unit that
                // _wi discharges.
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(workInstruction, values, inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
                // This overwrites the "Rail Queue" reference set on _wi above, so _wi ends up on
                // the yard-Admin queue. The rail queue lookup now only serves as a check that it
                // exists.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    //set che kind to truck
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Each truck is logged in first, then made available. The availability message
                    // is sent from FORM_TRUCK_UNAVAILABLE, so the order matters.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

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

            // Marks TEST0000002 as a 40ft chassis ('C' equipment class) parked at 269A01.A. This
            // is where the truck is sent to fetch it.
            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                DomainModelTestUtil.updateContainerPosition(_chassisId, "269A01.A", inContext);
            }

            /**
             * Pick for a job fetch
             */
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                // Action 'A' on FORM_IDLE picks the container job and must move crane 720 to
                // FORM_DISPATCH.
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // The crane's current assignment is read inside a read action, which is where
                // domain objects are read from the context. It must contain exactly one work
                // instruction, the rail move _wi, and not _wi2.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        TestCase.assertEquals(1, workInstructions.size());
                        WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                // Rethrows any assertion failure raised inside run, so it fails this test instead
                // of being kept in the result.
                actionResult.throwExceptionIfExists();
            }

        }.initAndExecute();
    }

}
