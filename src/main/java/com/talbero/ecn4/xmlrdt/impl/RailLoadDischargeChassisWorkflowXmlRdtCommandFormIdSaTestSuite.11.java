package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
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
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.util.CacheHelper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Test Bento event Rail Load: FROM WHEELED SLOT (LIVE LOAD)
     */

    @Test()
    public void testRailLoadBentoFromWheeledSlotLiveLoad() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
                // Clear the container keys of the second work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // Set up data
                prepareChassis(_containerNaturalKey2.toString(), context);
                // Yard block types are set before the work instructions and trucks are prepared,
                // because the later steps resolve positions in blocks AF, CF and AG.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);
                // Order matters: the chassis must exist and be placed before the work instruction
                // refers to container 1, and trucks log in last so dispatch sees the finished
                // plan.
                prepareWorkInstructions(context);
                prepareTrucks(context);
                //Work Instruction: Park the attached chassis
                assertReceiveJobOn150RequiringChassisPark(context);

                //Work Instruction: Driver acknowledges parking a chassis on spot
                assert150AcknowledgesParkingChassis(context);

                //Work Instruction: Appears Drive chassis without a container to row
                assertDrive150EmptyToRow(context);

                //Work Instruction: Truck driver pulls the laden chassis from the row
                assert150PullLadenChassisFromSpot(context);

                // Work Instruction: Truck operator acknowledges AtRailToDropCntr
                assert150DriveLadenChassis(context);

                // This repeats the laden drive step and asserts the same AT_RAIL_TO_DROP_CNTR
                // state, so sending a second drive message from the at-destination state must
                // leave the truck there.
                assertDriveLadenToWheeledRow(context);

                assertBentoRailLoadDivorceChassis(context, dataSource);
            }

            private void assertBentoRailLoadDivorceChassis(IEcn4Context inContext, MuleTestDataSource inDataSource)
                    throws Exception {
                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerBefore);
                // prepareWorkInstructions overwrote the chassis that prepareChassis had set, so
                // container 1 now sits on the chassis keyed by container 3, not container 2.
                assertEquals(_containerNaturalKey3.toString(), containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // update the move stage of the work instruction's work execution
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                Map<MetafieldId, Object> valuesWE = workExecution.getValues();
                // The values map is copied so the live map held by the work execution is never
                // changed directly; the new state enters the cache only through createXpsObject.
                Map<MetafieldId, Object> valuesCopyWE = new HashMap<MetafieldId, Object>(valuesWE);
                // Move stage 4 is written into a copy of the work execution values and fed back
                // through the bundle factory, so the cached work execution is at this stage before
                // the railLoad event is processed.
                valuesCopyWE.put(WorkExecutionBizMetafield.MOVE_STAGE, 4L);
                IBundle<WorkExecution> bundleWe = inContext.getBundleManager().getBundleByDomainObjectClass(WorkExecution.class);
                assert bundleWe != null;
                bundleWe.getFactory().createXpsObject(valuesCopyWE);
                // update container position
                ContainerPosition position = containerBefore.getContainerPosition();
                Map<MetafieldId, Object> values = position.getValues();
                Map<MetafieldId, Object> valuesCopy = new HashMap<MetafieldId, Object>(values);
                valuesCopy.put(ContainerPositionBizMetafield.LOC_SLOT, "303A14.A");
                valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, 'R');

                IBundle<ContainerPosition> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                assert bundle != null;
                // The rebuilt position puts container 1 at rail slot 303A14.A with location type
                // 'R', the same slot and type the railLoad event carries below and that the work
                // instruction was given in prepareWorkInstructions.
                XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
                // The data source mock is updated as well as the cache, so the position change
                // also arrives through the data source path.
                inDataSource.mockUpdate(xpsObject);

                // wait for services to respond
                CacheHelper.sleep(5);
                // send Bento EcEventMessage
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "railLoad");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", "TEST0000001");
                subjectNode.addString("eventLocId", "R");
                subjectNode.addString("eventLocSlot", "303A14.A");

                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The message is wrapped with 20010 as the second envelope argument; the response
                // is expected to be named "response" and to report success.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                assertEquals("response", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerAfter);
                // Reads containerBefore rather than containerAfter, so the empty CHASSIS check
                // holds only if the lookup returns the same cached instance that the railLoad
                // event updated.
                assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // See that a broadcast form message is sent to the truck
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_LADEN_AT_DEST"), inContext);

                // and check that truck 150 is still the fetch and carry CHE
                assertEquals("150", workExecution.getFetchCheName());
                assertEquals("150", workExecution.getCarryCheName());
            }

            private void assertDriveLadenToWheeledRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // The truck must stay at rail waiting to drop after the repeated laden-drive
                // message.
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                // Truck operator pulls the laden chassis
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                // Pulling container 1 moves the truck from collecting at the row to heading for
                // the rail drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws Exception {
                // Chassis loaded with container. Drive to rail
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "   " +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn150RequiringChassisPark(IEcn4Context inContext) throws Exception {
                // Dispatching work instruction 1 to a truck that has a chassis attached should
                // first ask the driver to park that trailer.
                assertFormAfterDispatchXpath(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_PARK_TRAILER']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";
                // The reply reaches the at-origin form once PPOS names row 289A02.A, where both
                // the chassis and container 1 were placed.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150AcknowledgesParkingChassis(IEcn4Context inContext) throws Exception {
                // Truck operator acknowledges parking a chassis on spot
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_PARK_TRAILER' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='300A02'/>" +
                        "  </che>" +
                        "</message>";
                // After the park is acknowledged the truck is sent empty to the origin row, but
                // its job step state stays TO_ROW_TO_COLLECT_CNTR.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareChassis(@NotNull String inEquipmentID, final IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(chassis);
                // The equipment type and Q type 'C' together must make isChassis true, or later
                // chassis handling would treat this unit as a plain container.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
                assertTrue(chassis.isChassis());
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // Container 1 is first mounted on this chassis by natural key;
                // prepareWorkInstructions later replaces the chassis value.
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);

                //Setting up LINE_OPERATOR for container 1 and container 2
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    // Both containers get the same line operator "MSK"; the workflow is expected
                    // to need a line operator on each.
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareWorkInstructions(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, _containerNaturalKey3.toString()), inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A02.A", inContext);

                // Container 1 must already have a plan before its work instruction is set up.
                assertContainerPlan(_containerNaturalKey1, true, inContext);

                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                // Location type 'R' and move kind RLOD make work instruction 1 a rail load to slot
                // 303A14.A.
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
                DomainModelTestUtil.update(wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);

            }

            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    //Transform machine to truck
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // The CHE kind and operating mode are written as the enum ordinals cast to
                    // long, so reordering either enum would change what is stored.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // The login has to come before the availability message, which also attaches
                    // chassis container 2 through TRAL.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='" + _containerNaturalKey2.toString() + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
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
                assertNotNull(outputMessage);
            }
        };
        // initAndExecute sets up the cache and then runs execute, the body of the whole workflow.
        cacheTemplate.initAndExecute();
    }

}
