package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Runs a straddle carrier's rehandle workflow for a vessel load dropped in the yard,
 * checking each XML-RDT exchange against the domain state.
 */
public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    
    @Test
    public void testStraddleRequireHandlerVesselLoadDropInYardWorkFlow() {
        // The flow runs inside a CacheTemplate on the default test configuration, so each step
        // sees the state left by the step before it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Order matters: the CHE must be logged in and available before it can ask for a
                // job list, and a job must be dispatched before it can be completed.
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertCompleteToYard(context);
            }

            // Sends a complete ('C') to slot 331C01.A, a slot other than the one the container
            // came from, without any lift or drive step first.
            private void assertCompleteToYard(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='331C01.A'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the request, so this proves the container is still at its planned
                // origin slot at that point.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // The reply is expected to return the CHE to its job list rather than to a laden
                // or delivery form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The move stage is still PLANNED after the complete, so the yard drop does not
                // count as finishing the vessel load.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());

                // The same CHE is passed for each history role, because one straddle carrier held
                // every role in this flow.
                WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);

            }

            // Not called by execute; it and the two helpers below cover drive, lift and
            // drive-laden steps that this flow leaves out.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A lift for a vessel load is expected to move the CHE to LADEN_TO_SHIP, not a
                // yard state.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Asks for a job list starting from TEST0000001 with size 1, then checks with a 2609
            // request that the container is listed.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                // Status WORKING with step IDLE means the CHE has been assigned work but has not
                // started a job step.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Action 'A' accepts the listed container and should open the dispatch form; the 2609
            // request then checks the job is still attached to the CHE.
            private void assertDispatchJob(IEcn4Context context) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH']", context);

                String inputMsg3 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg3, "//container[@EQID='TEST0000001']", context);
            }

            // Logs in with AVAL='L'; only a non-null reply is checked here, because later steps
            // rely on the state the login leaves behind.
            private void assertLogin(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, context);
                TestCase.assertNotNull(outputMessage);
            }

            // AVAL='A' moves the CHE out of the unavailable form so that it can ask for work.
            private void assertBecomeAvailable(IEcn4Context context) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, context);
                TestCase.assertNotNull(outputMessage);
            }

            // Sets the fixture before any message is sent: CHE 720 joins pool UNASSIGNED, that
            // point of work dispatches manually, a CHE zone exists, and container TEST0000001 gets
            // a vessel LOAD work instruction sourced from yard slot 331A04.A.
            private void prepareData(IEcn4Context context) {
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(_cheNaturalKey, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // Dispatch mode is stored as the enum's ordinal boxed as a Long, so reordering
                // PowDispatchMode constants changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);
                DomainModelTestUtil.createNewCheZone(context);
                // Prioritization is set once before prepareMove and again after it, so the value
                // 'D' holds whether or not prepareMove resets it.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
                Map<MetafieldId,Object> map = new HashMap<MetafieldId, Object>();
                // LOC_TYPE 'V', MOVE_KIND LOAD and LOC_ID TESTVSL make this a load onto vessel
                // TESTVSL, which gives the dispatched job a ship destination.
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);
                // Operating mode is applied last, after the work instruction is in place; like
                // dispatch mode it is stored as a Long ordinal.
                DomainModelTestUtil.update(_cheNaturalKey, ImmutableMap.of(CheBizMetafield.CHE_OPERATING_MODE, Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal())), context);
            }
        };
        template.initAndExecute();
    }
}
