package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    /**
     * Disabled; the method name also keeps it out of the usual test* naming pattern.
     */
    @Test(enabled = false)
    public void notAtestCompleteJobWhileAutoRehandleCancel() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepare(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                // prepare runs a second time once the CHE is available, so the move and container
                // positions are in place again before the job list is asked for.
                prepare(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertCompleteWI(context);
                // The order matters: the job is completed manually while the CHE is on the
                // auto-rehandle form, so the cancel that follows must take the CHE back to
                // FORM_IDLE rather than to a form for the finished job.
                assertCancleAutoRehandleTEST0000003(context);
            }

            // Puts TEST0000001 at 331A04.A with a planned move to 303A16.A, then stacks
            // TEST0000002 and TEST0000003 at tiers B and C of the same slot, each checked to have
            // a plan.
            private void prepare(IEcn4Context inContext) throws Exception {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", inContext);
                assertContainerPlan(_containerNaturalKey2, true, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.C", inContext);
                assertContainerPlan(_containerNaturalKey3, true, inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown the CHE counts as working but has no job step yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


            private void assertDispatchJob(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Dispatching TEST0000001 must answer with the auto-rehandle form, because
                // TEST0000002 and TEST0000003 were placed above it in the same row during prepare.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Message 2609 is sent for CHE 720, and its reply must list TEST0000003 as a
                // container to rehandle.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);
            }

            private void assertCompleteWI(final IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The move stage is changed inside a write action, so the update happens within a
                // write context.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        // The listener is called directly with an UPDATE event carrying
                        // Updater.CACHE, as if the cache had reported the move stage change;
                        // without this call nothing here reacts to the completion.
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }
                };

                ActionResult<Void> result = action.execute();
                // Any failure inside the write action is rethrown here, so the test stops before
                // the polling begins.
                result.throwExceptionIfExists();
                // Completion is seen asynchronously, so this polls the CHE state until it reads
                // IDLE; the two numbers are handed to Ecn4Util.waitForEvent as they stand, and a
                // false result fails the test.
                boolean cheIdle = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                        // The CHE may not be found yet, and that counts as not idle, so polling
                        // goes on.
                        if (che == null) {
                            return false;
                        }
                        CheECState cheECState = che.getCheECState();
                        JobStepStatus jobStepStatus = cheECState.getJobStepStateEnum();
                        return JobStepStatus.IDLE.equals(jobStepStatus);
                    }
                }, 100L, 1000L);
                TestCase.assertTrue("Che Idle", cheIdle);
            }

            private void assertCancleAutoRehandleTEST0000003(IEcn4Context inContext) throws Exception {
                // Action X on the auto-rehandle form cancels the rehandle.
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

        };
        template.initAndExecute();
    }
}
