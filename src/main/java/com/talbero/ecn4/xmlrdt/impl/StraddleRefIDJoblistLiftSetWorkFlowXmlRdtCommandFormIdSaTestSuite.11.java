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

@Test(groups = "xmlrdt")
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * This CHE key matches the CHID '720' used in every request message.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * This is a fixed work instruction key, shared by prepareData and the final checks in
     * assertDropContainer.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


    @Test
    public void testStradRefIDJobListVesselLoadCarryCompleteWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The steps run in a fixed order, and each one depends on the CHE state left by
                // the one before. First the data is set up, then login, then becoming available.
                // Next comes the job list, then dispatch, then the lift, and finally the drop.
                // Reordering them breaks the expected form transitions.
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Login
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                                "  </che>" +
                                "</message>";

                // Requesting the job list from an idle CHE with fromEQID and size 1 should switch
                // the form to FORM_JOB_LIST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // A type 2609 message is a read-only query of the CHE's current state. The same
                // query is repeated after each step to inspect the result.
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // Exactly one job is expected, because prepareData creates a single work
                // instruction.
                assertMessageRequestResponseXPath(qryMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // While it is viewing the job list, the CHE is still IDLE in its job step but
                // WORKING in its status.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // Action 'A' on the job list dispatches the chosen container, and the response
                // form must be FORM_DISPATCH.
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // After the dispatch, the listing shows work with a count of 1 rather than a job
                // list total.
                assertMessageRequestResponseXPath(qryMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // A Lift with an empty PPOS and a refID naming the yard block. This checks that
                // the position is resolved from refID alone. The query afterwards must still show
                // both 331A04.A and UNASSIGNED-0.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Lift' SPOS='2'>" +
                                "    <position PPOS=''  refID='Y.MAIN:AG.331.04.A' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";
                // A successful lift changes the form to FORM_DISPATCH_LIFTED. The work count stays
                // at 1 until the container is set down.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(qryMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(qryMsg, "//position[@PPOS='UNASSIGNED-0']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // Both PPOS and refID are empty here. The drop is expected to succeed anyway and
                // return the CHE to FORM_JOB_LIST with a total count of 0.
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set' SPOS='2'>" +
                                "    <position PPOS='' refID='' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // The container must still report slot 331A04.A after the Set, both before and
                // after the drop. So the drop completes the carry stage without moving the
                // container's recorded slot away from its yard position.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                String qryMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(qryMsg, "//joblist[@totalCnt='0']", inContext);

                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(),
                        inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The work instruction is expected to stop at CARRY_COMPLETE, not a later stage,
                // after the drop. This is checked through its work execution.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop, the CHE's job step returns to IDLE, ready for another job.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // The CHE is assigned to the UNASSIGNED pool before login, which matches the pool
                // named in the login message.
                DomainModelTestUtil.update(
                        che,
                        Collections.singletonMap(
                                CheBizMetafield.POOL,
                                pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long. Reordering
                // PowDispatchMode constants would silently change the stored value.
                DomainModelTestUtil.update(
                        pointOfWork,
                        Collections.singletonMap(
                                PointOfWorkBizMetafield.DISPATCH_MODE,
                                (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // This creates the move for TEST0000001 from slot 331A04.A under the fixed work
                // instruction key. The later lookups by _workInstructionKeyHolder1 depend on this
                // key.
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1,
                        "331A04.A",
                        _workInstructionKeyHolder1,
                        "05082",
                        inContext);
                // A prioritization value of 'D' is set before the load fields below are applied.
                // The job list query relies on this instruction being listed.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                // These fields turn the prepared move into a vessel LOAD onto TESTVSL. They are
                // applied after prepareMove so they overwrite whatever it set.
                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            }
        };
        // This initializes the cache with the default test configuration and then runs execute
        // inside it.
        template.initAndExecute();
    }

}
