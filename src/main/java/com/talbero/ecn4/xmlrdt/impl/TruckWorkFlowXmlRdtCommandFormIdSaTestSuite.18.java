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
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This class tests the truck workflow.
 *
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");

    private final WorkQueueNaturalKey _workQueue = WorkQueueNaturalKey.get("Rail Queue");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
          WorkInstructionKeyHolder.get(-1599022048L);


    // Flow: a reach stacker logs in, becomes available, takes a job list, is dispatched, then
    // tries to complete a yard move into M27F35.A and must be refused with a protection message.
    @Test
    public void testRSCompleteJobToProtectedBin() {
        // The anonymous CacheTemplate supplies execute(); initAndExecute() at the end builds the
        // bootstrap and runs it, so every step shares one context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Moves come before prepareRS because logging in reads the CHE state, and the
                // CHE's point of work K33 is set in prepareMoves.
                prepareMoves(inBootstrap.getContext());
                prepareRS(inBootstrap.getContext());
                doBecomeAvailable(inBootstrap.getContext());
                doJobList(inBootstrap.getContext());
                // Dispatch needs the job list requested by doJobList; sending action 'A' for
                // TEST0000001 earlier would not find the job.
                assertDispatchJob(inBootstrap.getContext());
                // Completion is checked last and expected to fail, so the CHE stays on
                // FORM_DISPATCH.
                assertCompleteJob(inBootstrap.getContext());

            }


            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' marks the logged-in CHE available after FORM_LOGIN in prepareRS.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>" +
                      "  <che CHID='724'>" +
                      "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                      "  </che>" +
                      "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // action='A' accepts the listed container's job; the reply is checked as a
                // broadcast to CHE 724, not as the direct response.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='4'>" +
                      "  <che CHID='724' action='A'>" +
                      "    <container EQID='TEST0000001'/>" +
                      "  </che>" +
                      "</message>";

                sendRequest(inputMsg, inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_DISPATCH"), inContext);
            }


            // Not called from execute(); it expects an empty PPOS to be refused with "No position
            // specified".
            private void assertCompleteJobWithEmptySpace(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                      "  <che CHID='724' action='C'>" +
                      "    <container EQID='TEST0000001'> <position PPOS='' JPOS='CTR'/></container>" +
                      "  </che>" +
                      "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No position specified\"]", inContext);
            }

            // The message gives no position, so the planned target M27F35.A from prepareMoves is
            // used and has to be rejected as protected.
            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                      "  <che CHID='724' action='C'>" +
                      "    <container EQID='TEST0000001'/>" +
                      "  </che>" +
                      "</message>";

                // The same request is sent twice, once per XPath, so both asserts see a refused
                // completion.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Unable to complete job: Position(s) 'M27F35.A' protected, movement not allowed 'Contact Operator'\"]", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                // size='1' asks for one job starting from TEST0000001, the only container with a
                // work instruction here.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
                      "  <che CHID='724'>" +
                      "    <joblist fromEQID='TEST0000001' size='1'/>" +
                      "  </che>" +
                      "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Not called from execute(). It makes the container a 40CZ chassis at 289A02.A and
            // sets line operator MSK on TEST0000001.
            private void prepareChassis(@NotNull String inEquipmentID,
                                        IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // Both the equipment type and its qualifier 'C' are set so that isChassis() passes
                // the next assert.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareMoves(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container is placed at GEN, then its location type is forced to yard so the
                // work instruction counts as a yard-to-yard move.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "GEN", inContext);
                ContainerPosition containerPos = container.getContainerPosition();
                TestCase.assertNotNull(containerPos);
                // _locType is set by reflection because the container position is changed in
                // place, not through an update call.
                Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
                // The work instruction moves TEST0000001 from 289A02.A to M27F35.A; M27F35.A is
                // the position named in the expected refusal text.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder1, "M27F35.A", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                TestCase.assertNotNull(workQueue);
                // The instruction is tied to "Rail Queue" so it can be listed and dispatched to
                // the CHE.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Location type and move kind both say yard, matching the container position set
                // above.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
            }

            private void prepareRS(IEcn4Context inContext) {
                String[] eqids = new String[]{"724"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and mode are stored as long ordinals through reflection, so reordering
                    // CheKind or CheOperatingMode changes what is written.
                    Ecn4Util.setValue(che, "_cheKind", (long)CheKind.REACHSTACKER.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Each CHE logs in right after its kind is set, so the login already sees a
                    // reach stacker.
                    loginEquipment(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull String inEqid,
                                        IEcn4Context inContext) {
                // AVAL='L' logs in user 1111 to pool UNASSIGNED; the same MSID '8' is also used by
                // the dispatch messages.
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
        };
        template.initAndExecute();
    }



}
