package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);


    @Test
    public void testParkChassisInWrongSlotCancelOKWorkFlow() {
        new CacheTemplate(TestConfiguration.DISALLOW_RESERVED_PULL_CONFIRM_HK) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Zeroing both container keys on the second work instruction keeps it from
                // resolving to a container, so only instruction 1 takes part in the workflow.
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // TEST0000002 is prepared as a chassis separately from TEST0000003, the chassis
                // set on the container in prepareWorkInstructions.
                prepareChassis("TEST0000002", context);
                // All three blocks are given the same type 3 so that the rows used by the
                // positions in this test share one block behaviour.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                // Work instructions must exist before the trucks log in and become available,
                // because assertReceiveJobOn150 dispatches instruction 1 to truck 150.
                prepareWorkInstructions(context);
                prepareTrucks(context);
                assertReceiveJobOn150(context);
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);
                assert150ParkLadenChassisAtSpot(context);
                // The cancel must leave the truck in TO_ROW_TO_DROP_CNTR so the following Park at
                // 241A02 is still accepted as the planned drop.
                cancelParkInWrongSpot(context);
                assert150ParkLadenChassisAtCorrectSpot(context);
            }

            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='211A'/>" +
                        "  </che></message>";
                // Reporting position 211A is expected to move the truck to the at-origin form and
                // the AT_ROW_TO_COLLECT_CNTR step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='211A02' />" +
                        "    </container>" +
                        "  </che></message>";
                // Pulling TEST0000001 from 211A02 makes the truck laden and sends it toward the
                // drop row.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='240A02'/>" +
                        "  </che></message>";
                // 240A02 differs from the planned 241A02 set in prepareWorkInstructions, so the
                // server asks for confirmation instead of completing the drop.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Intended spot is 241A02, please confirm wrong park: 240A02 TEST0000001')]", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='sample:FORM_CONFIRM_PARK']", inContext);
                // The confirm form is expected to show the truck's own id, 150, as the position
                // while the wrong park is still pending.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='150']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // An unconfirmed wrong park must not advance the job step; the truck stays laden
                // and heading to drop.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void cancelParkInWrongSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='sample:FORM_CONFIRM_PARK' MSID='8'>" +
                        "  <che CHID='150' action='X'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150ParkLadenChassisAtCorrectSpot(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <position PPOS='241A02'/>" +
                        "  </che></message>";
                // Parking at 241A02, the planned destination, completes the single job, so the
                // next form is idle rather than another job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                // After a completed drop the attached chassis id is expected to be an empty
                // string, not null, so assertEquals against "" fails if the server returns null.
                TestCase.assertEquals("", chassisID);
            }

            private void prepareWorkInstructions(final IEcn4Context inContext) {
                // Each row is {container key, from position, work instruction holder, to
                // position}; the loop casts by index, so adding a row must keep this order and
                // these types.
                final Object[][] positionMap = {
                        {_containerNaturalKey1, "211A02", _workInstructionKeyHolder1, "241A02"},};

                for (Object o : Arrays.asList(positionMap)) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder) single[2];
                    String toPos = (String) single[3];
                    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
                    TestCase.assertNotNull(container);
                    DomainModelTestUtil.update(container,
                            Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                    DomainModelTestUtil.update(container,
                            Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000003"), inContext);
                    DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
                    // The container must already carry a plan before the work instruction is
                    // prepared for toPos.
                    assertContainerPlan(containerNaturalKey, true, inContext);
                    WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
                }
            }

            private void prepareTrucks(IEcn4Context inContext) {
                String[] eqids = new String[]{"150"};
                for (String eqid: eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are stored as long ordinals through reflection, so
                    // reordering CheKind or CheOperatingMode changes the values written here.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    // The truck must come up with a chassis attached for the Pull action in
                    // assert150PullLadenChassisFromSpot to apply.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                // The dispatch is done directly with only instruction 1; passing null as the third
                // argument is the form this test relies on.
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(
                        CheNaturalKey.get("150"),
                        Arrays.asList((IKeyHolder) _workInstructionKeyHolder1),
                        null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                // Each 2609 request re-reads the current form; the four checks together require
                // one job from 211A02 to 241A02 for TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='211A02']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//position[@PPOS='241A02']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }
}
