package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class RMGRecvDlvrPDSWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Fixed key of the single work instruction that prepareMove creates. assertDropContainerNoSlot
     * looks the instruction up again by this key.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);


    @Test
    public void testRMGRecvPdsJobListNoSlotDropNoLiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Data must be prepared before the RMG setup and before the login. Each assert
                // step depends on the state left by the step before it, so their order must not
                // change.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertDropContainerNoSlot(context);
            }

            // Logs in CHE 720 with AVAL='L'. Only a non-null response is checked.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                        "  <che CHID='720'>" +
                                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                        "      <pool name='UNASSIGNED'/>" +
                                        "    </user>" +
                                        "  </che>" +
                                  "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Sends AVAL='A' from FORM_UNAVAILABLE to make the CHE available before it asks for
            // jobs.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                        "  <che CHID='720'>" +
                                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                        "  </che>" +
                                  "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Asks for a job list of size 1 starting from TEST0000001. The response must be
            // FORM_JOB_LIST, and the follow-up job request must show the planned move from TIP to
            // 331A04.A.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                       "  <che CHID='720'>" +
                                       "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                       "  </che>" +
                                 "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Job request message
                String inputMsgForJobRequest = "<message type='2609'  MSID='8'>" +
                                        "  <che CHID='720'/>" +
                                        "</message>";
                // 1 Wi found
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Listing jobs alone must leave the CHE IDLE but WORKING, because no job has been
                // dispatched yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Action 'A' on FORM_JOB_LIST dispatches the chosen container. The follow-up request
            // must then show exactly one work item, count='1', with the same positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // dispatch Container Eqid
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Job request message
                String inputMsgForJobRequest = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // 1 Wi found
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//position[@PPOS='331A04.A']", inContext);
            }

            // Drops the carried container at PPOS NO_SLOT, a drop that names no real slot. The
            // response must send the CHE back to FORM_JOB_LIST, and a later job request must
            // report an empty job list.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                                       "  <che CHID='720' action='D'>" +
                                       "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                                       "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Job request message
                String inputMsgForJobRequest = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsgForJobRequest, "//joblist[@totalCnt='0']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                // After the NO_SLOT drop the container's slot must read "???" rather than the
                // planned 331A04.A.
                TestCase.assertEquals("???", container.getLocSlot());

                // The work instruction must still exist after a NO_SLOT drop, so this check fails
                // if that drop deletes it.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE must end IDLE after the drop, with no lift expected.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Builds the data for one RMG receive move: container TEST0000001 moving from TIP to
            // 331A04.A. Every lookup is asserted non-null so that missing data fails here and not
            // in a later step.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Assigns the CHE to the UNASSIGNED pool, the same pool named in the login message
                // in assertLogin.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum's ordinal in a Long. Reordering
                // PowDispatchMode would change the stored value, so this must stay MANUAL's
                // ordinal. Manual mode is what lets assertDispatchJob pick the container from the
                // job list.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP", WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // Sets the container position's loc type to 'T' after prepareMove, so this value
                // replaces whatever prepareMove set. It must run after the container exists, or
                // the lookup returns null.
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('T')), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Sets the move kind to RECV, which makes this a receive move and not the default
                // kind left by prepareMove.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

                // Gives the work instruction a prioritization value of 'D'. This runs last, after
                // the move kind is set.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }
}
