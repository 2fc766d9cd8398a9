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
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");
    private final WorkQueueNaturalKey _workQueue = WorkQueueNaturalKey.get("Rail Queue");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    // A reach stacker completes a delivery job whose container ends up on an external truck
    @Test
    public void testRSCompleteJobToExternalTruck() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The order matters: moves and chassis are prepared before login, the CHE becomes
                // available before it asks for a job list, and the job is dispatched before it is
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
                TestCase.assertEquals("TRKLIC1", container1.getLocSlot());
                // Both sides are compared as strings, so the check does not depend on how the loc
                // type object implements equality.
                TestCase.assertEquals(AbstractXpsYardBin.LOC_TYPE_TRUCK.toString(), container1.getLocType().toString());

            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' marks the already logged-in CHE 724 as available; this is sent from the
                // unavailable form.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>" +
                        "  <che CHID='724'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // action='C' completes the job from the dispatch form, and the reply must return
                // the CHE to the job list form.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='724' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // action='A' accepts the job for TEST0000001 on the job list form, and the reply
                // must switch to the dispatch form.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='724' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Each 2609 query must report exactly one work item, and that item must be
                // TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                // Asks for a single job starting from TEST0000001, so the dispatched job is the
                // prepared move.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
                        "  <che CHID='724'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inChassis, IEcn4Context inContext) {
                //Prepare chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
                TestCase.assertNotNull(chassis);
                // Both the equipment type and the 'C' qualifier are set before isChassis is
                // asserted, so the assertion depends on these two updates.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());

                //Switch container on chassis
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container1);
                // The container sits in slot 1 of the carriage and is linked to the chassis by
                // equipment id, which gives the container-on-chassis pairing.
                DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L), inContext);
                DomainModelTestUtil.update(container1.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis.getEquipmentId()), inContext);

                // Both the container and the chassis get the same line operator.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareMoves(final IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                // The container begins at GEN rather than on the chassis; prepareChassis runs
                // later and moves it to 289A02.A, so prepareMoves must run before prepareChassis.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "GEN", inContext);
                // The position is set to GEN, then the loc type is written straight into the field
                // so the container starts in the yard; the completed job is later expected to move
                // it to a truck.
                Ecn4Util.setValue(container.getContainerPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                // The move targets 289A02.A, the same slot the container is placed in when it is
                // switched onto the chassis, so both steps refer to one position.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder1, "FLIP", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                TestCase.assertNotNull(workQueue);
                // This license is the slot checked after completion: the container is expected at
                // "TRKLIC1" with a truck loc type.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                // Loc type and move kind are set on the instruction after the move exists; the
                // truck destination and DLVR kind make this an external truck delivery.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_TRUCK), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
            }

            private void prepareRS(IEcn4Context inContext) {
                String[] eqids = {"724"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    // The CHE kind and operating mode are stored as long ordinals, so reordering
                    // either enum's constants changes what these values mean to the cache.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                    loginEquipment(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // Logs the CHE in to the UNASSIGNED pool; only a non-null reply is checked here.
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
        }.initAndExecute();
    }
}
