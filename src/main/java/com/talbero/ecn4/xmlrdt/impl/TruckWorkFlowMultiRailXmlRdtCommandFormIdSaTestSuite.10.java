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
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");
    // Keys of the two work instructions; both are read back by key after the RMG messages are
    // sent.
    private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRailDischarge2WorkInstructionsDontSetCarryReadyIfDispatchedToAGV() {
        // The whole scenario runs inside the cache template's bootstrap, so every helper below
        // works against the same context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMoves(inBootstrap, context);

                prepareChassis(context);
                prepareTrucks(context, "724");

                prepareRMG(context);
                dispatch2ndMoveToTruck(context);

                // This runs after dispatch, so the assignment to 724 was made while it was a
                // truck; only the kind changes afterwards.
                convertTheTruckToAnAGV(context, "724");

                pickLiftJobOnRmgChe720(context);
                placeContainerOnChassis(context);
            }

            private void convertTheTruckToAnAGV(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Only the kind is switched to AGV; the TRUCK operating mode and the login set
                    // up earlier stay in place.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.AGV.ordinal());
                }
            }

            private void dispatch2ndMoveToTruck(IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the second instruction goes to truck 724, so the first one stays free for
                // the RMG to pick up.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(new IKeyHolder[]{_wi2}), null);
            }

            // Sends the place (action C) of the container onto the chassis at R01-73, then checks
            // that the first move finished while the second did not.
            private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // After the place, the RMG is expected to return to the idle form.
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
                TestCase.assertEquals("container position should have been updated", "R01-73", position);

                // The second instruction, dispatched to the AGV, must not have been advanced by
                // the first move's completion.
                WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(firstWorkInstruction1);
                WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
                WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
                // PLANNED here shows that carry-ready was not set for the move dispatched to an
                // AGV.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage1);
            }

            private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                // The first move is a rail discharge of the container to R01-73, queued on the
                // rail queue as move 1.
                WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R01-73", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue);

                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);


                // The second instruction is tied to the same container by both GKEY and PKEY, with
                // sequence 1 and move number 2, so it follows the first.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                DomainModelTestUtil.update(workInstruction, values, inContext);

                // The second move is a yard move to 331A04.C with a yard location type.
                WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                TestCase.assertNotNull(workQueue2);


                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);

                // The first instruction is moved onto the yard-Admin queue after the move kind and
                // number were set against the rail queue.
                DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);


            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are stored as ordinals in long fields, so they are
                    // written through setValue rather than setters.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // The truck must be logged in before it can report itself available.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // AVAL='A' on the unavailable form marks the truck available in the UNASSIGNED
                // pool, so the dispatcher can assign work to it.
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

            private void prepareChassis(IEcn4Context inContext) {
                IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
                TestCase.assertNotNull(chassis);
                // The type 40CZ with qualifier 'C' makes this unit a chassis that the container
                // can be placed onto.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

                // The chassis is put at R01-73, the same slot the place message later reports.
                DomainModelTestUtil.updateContainerPosition(_chassisId, "R01-73", inContext);
            }


            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Lifting the container (action A) from the idle form should move the RMG to the
                // dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);



                // The check runs inside a read action so that CHE and assignment lookups happen
                // within the context.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) throws Throwable {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        TestCase.assertNotNull(workAssignment);
                        List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
                        // Exactly one instruction is expected, because the second one was already
                        // dispatched to truck 724.
                        TestCase.assertEquals(1, workInstructions.size());
                        WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
                        Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                // Assertion failures inside run() are captured in the result, so they must be
                // rethrown here for the test to fail.
                actionResult.throwExceptionIfExists();

            }


        };
        template.initAndExecute();
    }
}
