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
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite
        extends AbstractXmlRdtCommandFormIdTest {
    // ------------------------------------------------------------------------
    // INTERNAL OBJECTS
    // ------------------------------------------------------------------------

    // Natural keys
    private final PointOfWorkNaturalKey _pointOfWorkK33Key
            = PointOfWorkNaturalKey.get("K33");
    private final WorkQueueNaturalKey _workQueue
            = WorkQueueNaturalKey.get("Rail Queue");
    private final ContainerNaturalKey _containerNaturalKey1
            = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2
            = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3
            = ContainerNaturalKey.get("TEST0000003");

    // Keys
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1
            = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2
            = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3
            = WorkInstructionKeyHolder.get(-1126586080L);


    @Test
    public void testRSCompleteJobFromExternalTruckReceival() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Order matters: moves and positions must exist before the CHE logs in, and the
                // CHE must be available and have a job list before a job can be dispatched and
                // completed.
                prepareMoves(inBootstrap.getContext());
                prepareChassis("TEST0000001", "TEST0000002", inBootstrap.getContext());
                prepareRS(inBootstrap.getContext());
                doBecomeAvailable(inBootstrap.getContext());
                doJobList(inBootstrap.getContext());
                assertDispatchJob(inBootstrap.getContext());
                assertCompleteJob(inBootstrap.getContext());

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inBootstrap.getContext());
                TestCase.assertNotNull(container1);
                // After completion the container is expected at the work instruction's target slot
                // 289A02.A, the slot given to prepareMove, as a yard location.
                TestCase.assertEquals("289A02.A", container1.getLocSlot());
                TestCase.assertEquals(AbstractXpsYardBin.LOC_TYPE_YARD.toString(), container1.getLocType().toString());
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>"
                                + "  <che CHID='724'>"
                                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                                + "  </che>"
                                + "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                                + "  <che CHID='724' action='C'>"
                                + "    <container EQID='TEST0000001'/>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                                + "  <che CHID='724' action='A'>"
                                + "    <container EQID='TEST0000001'/>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // Type 2609 re-reads the current state of CHE 724; exactly one job must be
                // dispatched, and it must be TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>"
                        + "  <che CHID='724'/>"
                        + "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>"
                        + "  <che CHID='724'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='3'>"
                                + "  <che CHID='724'>"
                                + "    <joblist fromEQID='TEST0000001' size='1'/>"
                                + "  </che>"
                                + "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inChassis, IEcn4Context inContext) {
                // TEST0000002 is turned into a chassis: setting both the equipment type and the
                // Q_EQUIPMENT_TYPE code to 'C' is what makes isChassis() true, checked just below.
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext);
                DomainModelTestUtil.update(chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext);
                TestCase.assertTrue(chassis.isChassis());
                // The container is placed at 289A02.A, slot 1 on the carriage, and linked to the
                // chassis, so it is on the chassis at the same slot the move targets.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container1.getContainerPosition(),
                        Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L),
                        inContext);
                DomainModelTestUtil.update(container1.getNaturalKey(),
                        Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis.getEquipmentId()),
                        inContext);
                // Both the container and its chassis get the same line operator.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key,
                            Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),
                            inContext);
                }
            }

            private void prepareMoves(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                // The position is moved to GEN, and its location type is then forced to yard by
                // setting the field directly, because updateContainerPosition alone is not relied
                // on to set it.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "GEN", inContext);
                Ecn4Util.setValue(container.getContainerPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);

                // Assigning point of work K33 to CHE 724 ties the CHE to the work that is set up
                // below.
                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()),
                        inContext);
                // The gate truck license on the work instruction must match the "TRKLIC1" value
                // passed to prepareMove, so that the move is seen as an external truck receival.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TRKLIC1", _workInstructionKeyHolder1, "289A02.A", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"),
                        inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
                        inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Location type yard and move kind RECV make this a receival from the truck into
                // the yard.
                DomainModelTestUtil.update(wi1,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD),
                        inContext);
                DomainModelTestUtil.update(wi1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()),
                        inContext);
            }

            // The CHE is switched to a reach stacker in REQUIRE_HANDLER mode before login, so the
            // login runs with that kind and mode. Both are stored as the ordinal cast to long.
            private void prepareRS(IEcn4Context inContext) {
                String[] eqids = {"724"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            // Logs the CHE in to the UNASSIGNED pool; only checks that some reply came back.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testMaxNumberOfDispatchedJobsWithoutLoginTruck() {
        // Both dispatcher properties are set JVM-wide before the template runs and are never
        // cleared here, so later tests in the same JVM see a limit of 2 dispatched jobs per truck.
        System.setProperty("com.talbero.ecn4.dispatcher.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.dispatcher.MAX_NUMBER_OF_DISPATCHED_JOBS", "2");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {            @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            // Three moves to separate yard targets; all are loaded onto the same truck 720 so that
            // the dispatched-job limit is hit on the third.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A14.A", _workInstructionKeyHolder1, "331A06.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A13.A", _workInstructionKeyHolder2, "331A05.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A12.A", _workInstructionKeyHolder3, "331A04.A", context);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
            TestCase.assertNotNull(che);
            // Kind and mode are set to TRUCK, so 720 counts as a truck for the dispatched-job
            // limit.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            prepareLiftRmgChe721ForSingle(context);
            placeOnTruckSuccess("TEST0000001", "720", context);
            placeOnTruckSuccess("TEST0000002", "720", context);
            // The third placement on truck 720 must fail: 720 already holds two dispatched jobs
            // from the two placements above, and the limit set at the start of this method is 2.
            placeOnTruckSuccessFailure("TEST0000003", "720", context);
            // Completing the first container at the RMG frees one of truck 720's dispatched-job
            // slots, so the retried third placement below is expected to succeed.
            dispatchContainerToRMG721("TEST0000001", context);

            assertCompleteJob721("TEST0000001", "331A06.A", context);
            // Same container that failed above; this passes only because completing TEST0000001
            // dropped truck 720 below the limit of 2.
            placeOnTruckSuccess("TEST0000003", "720", context);
        }

            private void dispatchContainerToRMG721(String inContainer, IEcn4Context inEcn4Context) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='721' action='A'>"
                        + "    <container EQID='" + inContainer + "'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inEcn4Context);
            }

            // First dispatches the container to RMG 721, then completes it onto truck 720 with no
            // slot (NO_SLOT) in the center position (CTR); success returns 721 to its job list.
            private void placeOnTruckSuccess(String inContainer, String inChe, IEcn4Context inEcn4Context) throws IOException, SAXException, XpathException {
                dispatchContainerToRMG721(inContainer, inEcn4Context);
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721'  action='C'>"
                        + "    <container EQID='" + inContainer + "'>"
                        + "      <position PPOS='NO_SLOT' CHID='" + inChe + "' JPOS='CTR'  />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inEcn4Context);
            }

            private void placeOnTruckSuccessFailure(String inContainer, String inChe, IEcn4Context inEcn4Context) throws IOException, SAXException, XpathException {
                dispatchContainerToRMG721(inContainer, inEcn4Context);
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721'  action='C'>"
                        + "    <container EQID='" + inContainer + "'>"
                        + "      <position PPOS='NO_SLOT' CHID='" + inChe + "' JPOS='CTR'  />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                // The expected text carries the CHE id 720 and the limit 2; changing either the
                // truck or the MAX_NUMBER_OF_DISPATCHED_JOBS property set in this test requires
                // changing this string too.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Unable to complete job: Cannot handle because Che 720 reached maximum of 2 dispatched jobs at a time')]", inEcn4Context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "/message[@formId='FORM_DISPATCH']", inEcn4Context);
                // Action X cancels the pending dispatch so RMG 721 returns to its job list;
                // otherwise the failed job would stay open on 721 and block the next dispatch.
                String inputMsgCancel = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721' action='X'>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsgCancel, "/message[@formId='FORM_JOB_LIST']", inEcn4Context);
                // After the cancel, the 2609 reply for 721 must no longer carry the earlier
                // failure text.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inEcn4Context);
            }

            // Completing at a yard position unloads the container from the truck, which is what
            // releases one of the truck's dispatched-job slots.
            private void assertCompleteJob721(String inContainer, String inPosition, IEcn4Context inEcn4Context) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721' action='C'>"
                        + "    <container EQID='" + inContainer + "'>"
                        + "      <position PPOS='" + inPosition + "' />\n"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inEcn4Context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inEcn4Context);
            }

        };
        template.initAndExecute();
    }

}
