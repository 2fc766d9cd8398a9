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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class StraddlePdsRehandleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * These keys only need to be distinct from other work instructions in the cache; the shift
     * test wires instruction 2's execution to instruction 1 through them.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testStraddleUnplannedLift() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The lift below names 331A04.A, so the container must be there first or the lift
                // finds nothing at that position.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);
            }

            // login with a action of Login
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // A fresh login leaves the che unavailable, so the reply must be the unavailable
                // form before the availability step can run.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            //set the che status to Available
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // An available che with no dispatched work goes idle.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // an unplanned lift puts the che into rehandling
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                // There is no formId and no work instruction for this container, so the lift is
                // unplanned.
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // The job step stays idle because no planned job was started; only the che status
                // changes to rehandling.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }
        };
        // initAndExecute builds the cache from the default configuration and then runs execute, so
        // every test starts from its own cache state.
        template.initAndExecute();
    }

    public void testStraddleTargetForShiftWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                // The third container is placed but gets no work instruction; it only occupies a
                // slot in the yard.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A01.A", context);

                // Both moves start from the positions just set, so each origin here must match the
                // updateContainerPosition call above or the plan will not line up with the yard.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A03.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "330A05.A", context);
                //For WorkInstruction 2 move kind is ShiftMove
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.<String, Object>singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // Pointing the shift move's work execution at the first work instruction is what
                // makes the dispatch report TEST0000001 as the job target and its origin 331A04.A
                // as the target position.
                DomainModelTestUtil.update(workExecution, Collections.<String, Object>singletonMap(WorkExecutionBizMetafield.YARD_SHIFT_TARGET, _workInstructionKeyHolder1.getKey()), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertDispatchJob(context);

            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                //che process with a form id of idle and 'A' as action
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                // Dispatching the shift container answers with the empty-to-origin form, meaning
                // the straddle must drive empty to the container's origin before lifting.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // Target Container Entity
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@target='TEST0000001']", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@targetPosition='331A04.A']", inContext);

            }

            // login with a action of Login
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Only sends the message without checking the reply, so a failed login surfaces
                // later as a wrong form in assertDispatchJob rather than here.
                sendRequest(inputMsg, inContext);
            }

            //set the che status to Available
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }
        };
        template.initAndExecute();
    }
}
