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
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckPullsChassisWorkFlowXmlRdtCommandSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testTruckPullDifferentDispatchedChassisToDispatchedHouseKeepingChassis() {
        // Every step below runs inside one CacheTemplate context. The order matters because each
        // step asserts the job-step state left by the step before it.
        new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
                    throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException
            {
                IEcn4Context context = inBootstrap.getContext();

                // Block types are set before chassis positions are assigned, so that the 289A rows
                // are known when the chassis and trucks reference them.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 8, context);

                // Chassis must exist before prepareWorkInstructions builds moves for them, and
                // trucks are made available last so that no dispatch happens without work.
                prepareChassis(context);
                prepareWorkInstructions(context);
                prepareTrucks(context);

                // Dispatching each truck to exactly one instruction should yield the
                // empty-to-origin form and the TO_ROW_TO_COLLECT_CNTR state.
                assertReceiveJobOn150(context);

                assertReceiveJobOn151(context);

                // Both trucks must reach AT_ROW_TO_COLLECT_CNTR before 150 tries to pull the other
                // truck's chassis.
                assertDrive150EmptyToRow(context);

                assertDrive151EmptyToRow(context);

                // Truck 150 was dispatched for TEST0000002's move but TEST0000001 is offered here,
                // so this step relies on the swap prompt and its confirmation. prepareChassis must
                // have given both chassis the same line operator first.
                assert150PullLadenChassisFromDifferentSpot(context);

                assert150DriveLadenChassis(context);
            }


            private void assertReceiveJobOn150(IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("150"),
                        Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn151(IEcn4Context inContext) throws Ecn4Exception, IOException, SAXException, XpathException, JDOMException {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("151"),
                        Arrays.asList(_workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150DriveLadenChassis(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // CTM driver (150) is hooked on laden chassis and drives it to the destination
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // The status stays TO_ROW_TO_DROP_CNTR after the driver reports leaving with the
                // laden chassis, while the returned form is already FORM_TRUCK_LADEN_AT_DEST.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert150PullLadenChassisFromDifferentSpot(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // CTM driver (150) is already at Yard, hooked onto Laden chassis and asked to pull - swap warning is triggered.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Pull' >" +
                        "    <container EQID='TEST0000002'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // The swap prompt must name TEST0000001 first and TEST0000002 second, followed by
                // the work queue "yard-Admin" and the two "1" values. Changing either move number
                // or the queue name in prepareWorkInstructions changes this expected text.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(.,'Container TEST0000001 is swapped with TEST0000002 yard-Admin 2 1')]",
                        inContext);


                // CTM driver (150) is already at Yard, hooked onto Laden chassis, substitution confirms
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                // After the substitution is confirmed, truck 150 has collected a chassis and is
                // heading to drop it, so the step status moves from collecting to dropping.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive150EmptyToRow(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // Drive 150 on the way to the row
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='289A02.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                // 150 is at the row (to collect laden Chassis)
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive151EmptyToRow(IEcn4Context inContext) throws IOException, SAXException, XpathException {

                // Drive 151 on the way to the row
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='151' action='B'>" +
                        "    <position PPOS='289A06.A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);

                // 151 is at the row (to collect laden Chassis)
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareTrucks(IEcn4Context inContext) {

                String[] eqids = new String[]{"150", "151"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The enum ordinals are stored as long values in the raw fields, so reordering
                    // CheKind or CheOperatingMode would change what is written here.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // Login must come before the availability message, because each one is sent as
                    // a separate request.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // TRAL='N' reports the truck as having no trailer when it becomes available.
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

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Turns TEST0000002 and TEST0000001 into 40CZ chassis with Q_EQUIPMENT_TYPE 'C' and
            // places them at 289A02.A and 289A06.A. Each chassis is checked with isChassis()
            // before it is positioned.
            private void prepareChassis(IEcn4Context inContext) {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(
                        chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext
                );
                DomainModelTestUtil.update(
                        chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext
                );
                TestCase.assertTrue(chassis.isChassis());
                // This position must match the origin used in prepareMove and the PPOS sent by
                // truck 150 in assertDrive150EmptyToRow.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "289A02.A", inContext);

                Container chassis2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(chassis2);
                DomainModelTestUtil.update(
                        chassis2,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext
                );
                DomainModelTestUtil.update(
                        chassis2,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext
                );
                TestCase.assertTrue(chassis2.isChassis());
                // This position must match the origin of the second work instruction and the PPOS
                // sent by truck 151.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "289A06.A", inContext);


                // set same line operator for Substitution
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey2, _containerNaturalKey1)) {
                    DomainModelTestUtil.update(
                            key,
                            Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),
                            inContext
                    );
                }
            }


            // Builds two yard moves in the "yard-Admin" queue, both with move number 1.0:
            // instruction 1 moves TEST0000002 from 289A02.A to R01-73, and instruction 2 moves
            // TEST0000001 from 289A06.A to R01-75. The queue name and move numbers appear in the
            // swap text asserted later.
            private void prepareWorkInstructions(IEcn4Context inContext) {

                // prepareMove must run before the updates below, because they address the work
                // instruction through its key holder.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "289A02.A", _workInstructionKeyHolder1, "R01-73", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()),
                        inContext);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
                        inContext);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
                        inContext);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A06.A", _workInstructionKeyHolder2, "R01-75", inContext);
                // This looks up the same "yard-Admin" queue again, so both instructions share one
                // queue reference.
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
                TestCase.assertNotNull(workQueue2);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()),
                        inContext);

                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()),
                        inContext);
                DomainModelTestUtil.update(
                        _workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0),
                        inContext);
            }
        }.initAndExecute();
    }

    // Reads the container's next work instruction inside a read action and returns whatever that
    // action produces.
    private WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
        AbstractAction <WorkInstruction> getNextWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                inResult.setResultValue(inContainer.getNextWorkInstruction(inContext));
            }
        };
        ActionResult<WorkInstruction> actionResult = getNextWorkInstruction.execute();
        return actionResult.getResultValue();
    }

    private void prepareTrucks(IEcn4Context inContext) {

        String[] eqids = new String[]{"724", "720"};
        for (String eqid : eqids) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
        }
    }

    private void assertReceiveHousekeepingJob(IEcn4Context inContext) throws Ecn4Exception {

        // Dispatch is called directly with a null chassis, so no trailer is nominated and truck
        // 720 is expected to have none.
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

        dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);

        assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che1);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
    }

    private void assertReceiveNominatedChassisJob(IEcn4Context inContext) throws Ecn4Exception {

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        // Passing TEST0000003 as the chassis nominates it, so the truck is sent to fetch that
        // trailer first instead of driving empty to the origin.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), _containerNaturalKey3);

        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);

        Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che1);
        HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
        String trail1 = che1.getCheECState().getAttachedChassisId();
        assertEquals(HasTrailer.HAS_NOMINATED_TRAILER, trailer1);
        // The attached chassis id must equal the nominated chassis key passed to dispatch.
        assertEquals("TEST0000003", trail1);
    }


    private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
            String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='" + inEqid + "' TRAL='N'>" +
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
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Unlike becomeAvailableTruckEquipmentNoChassisAttached, this message sends no TRAL attribute,
    // pool or login.
    private void unavailableEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }



}
