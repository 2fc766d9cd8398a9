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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Exercises one CHE (CHID 721) doing twin-container PDS work: lift two boxes, drop them, dispatch
 * the next pair, then lift and drop the same pair again from where they were put down.
 */
@Test(groups = {"xmlrdt"})
public class RMGPdsTwinContainerWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    // Work instruction keys must match the keys the setup helpers create, because the asserts look
    // work instructions up by these keys. The fourth key equals the 9904L passed to
    // createContainerAndWorkInstruction in the test body.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9904L);

    @Test
    public void testRMGPdsSwapOnLiftTwiceJobListWorkFlow() {
        // Every step runs inside one CacheTemplate, so all messages and lookups share the same
        // bootstrap context and in-memory state.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE is prepared as an RTG even though the flow is RMG-style. Every message
                // below addresses CHID 721, so this short name must stay "721".
                prepareChe(context, true, CheKind.RTG, "721");
                Che liftChe = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // The first pair (containers 1 and 2, work instructions 1 and 2) is set up first.
                // It is the pair expected to be dispatched later by assertDispatchJob.
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A", "05082", "05083",
                        CONTAINER_NATURAL_KEY_1, CONTAINER_NATURAL_KEY_2, WORK_INSTRUCTION_KEY_HOLDER_1, WORK_INSTRUCTION_KEY_HOLDER_2);


                // Container 4 and work instruction 9904 are created explicitly before the second
                // pair is prepared, so that key holder 4 resolves to an existing work instruction.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9904L, 4L, 1L,
                        CONTAINER_NATURAL_KEY_4, "331A02.A");
                // The second pair (containers 3 and 4) starts at 334A02.A and 335A02.A. These are
                // the exact positions the PDS lift below reports.
                prepareTwoLoadMovesVesselLoad(context, "334A02.A", "335A02.A", "05084", "05085",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4, WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);
                joblistRMG(liftChe.getShortName(), context);
                // Called before the lift, so both containers must already be dispatched after the
                // job list is requested.
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // message type=2635 : pds lift
                assertPdsLiftContainer(context, "334A02.A", "335A02.A");

                // Drops pair 3 and 4 at 338A02.A and 337A02.A. The helper first asserts that the
                // containers still sit at their lift slots 334 and 335, then checks that they
                // moved.
                assertDropContainer(context, "338A02.A", "337A02.A", "334A02.A", "335A02.A",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4);
                // Dispatching container 2 must bring the first pair back onto the CHE's work list.
                // The helper expects work instructions 1 and 2 to stay PLANNED.
                assertDispatchJob(context, "TEST0000002");

                // The lift-same and drop-same steps rely on the slots 338A02.A and 337A02.A left
                // by the drop above. Reordering these calls would break the slot asserts.
                assertLiftSameContainer(context);

                assertDropSameContainer(context);
            }

            /*****************************
             * message type=2635 : drop, drops the containers lifted at 338A02.A 337A02.A to 331A02.A 330A02.A
             */
            private void assertDropSameContainer(IEcn4Context inContext) throws Exception {
                // The lift positions passed here must equal the slots where
                // assertLiftSameContainer left the containers, otherwise the pre-drop slot asserts
                // fail.
                assertDropContainer(inContext, "331A02.A", "330A02.A", "338A02.A", "337A02.A",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4);

            }

            /*****************************
             * message type=2635 : lift
             * Lift from the same position as dropped  ie.338A02.A 337A02.A
             */
            private void assertLiftSameContainer(IEcn4Context inContext) throws Exception {
                // After the first drop, the work executions of pair 3 and 4 are not in a liftable
                // stage. Resetting MOVE_STAGE to PLANNED lets the same containers be lifted again.
                WorkInstruction fwdWorkInstruction = (WorkInstruction) DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_3.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(fwdWorkExecution);
                // The stage is stored through the XPS ordinal wrapped as a Long, because the
                // metafield update map takes the raw field value rather than the enum.
                DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);

                WorkInstruction aftWorkInstruction = (WorkInstruction) DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_4.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                TestCase.assertNotNull(aftWorkExecution);
                DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);
                // Re-prepares pair 3 and 4 with 338A02.A and 337A02.A as their lift positions,
                // matching the slots they were dropped into.
                prepareTwoLoadMovesVesselLoad(inContext, "338A02.A", "337A02.A", "05084", "05085",
                        CONTAINER_NATURAL_KEY_3, CONTAINER_NATURAL_KEY_4, WORK_INSTRUCTION_KEY_HOLDER_3, WORK_INSTRUCTION_KEY_HOLDER_4);
                // SPOS='2' together with two positions marks a twin lift. FWD and AFT map to the
                // first and second container respectively.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='338A02.A' JPOS='FWD' />" +
                        "    <position PPOS='337A02.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // A successful lift answers with FORM_DISPATCH_LIFTED. Each following 2609 status
                // poll checks one separate detail of the CHE's work.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='338A02.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='337A02.A']", inContext);
                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
            }

            /************************************
             * message type=2630 : dispatch job
             */
            private void assertDispatchJob(IEcn4Context inContext, String inSelContainer) throws Exception {
                // Dispatch is requested from the job list form with action 'A' and one selected
                // container. For a twin job, both containers are expected to appear in the work
                // list.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";
                // If the dispatch fails, no error text like 'No Error' is shown, so the displayMsg
                // check catches failures the form id alone would miss.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);

                WorkInstruction fwdWorkInstruction = (WorkInstruction) DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWiWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdWiMoveStage = fwdWiWorkExecution.getMoveStageEnum();
                // This uses a Java assert, which only runs when the JVM has assertions enabled.
                // Without them, these move-stage checks are skipped.
                assert WorkExecutionMoveStage.PLANNED.equals(fwdWiMoveStage);

                WorkInstruction aftWorkInstruction = (WorkInstruction) DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWiWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftWiMoveStage = aftWiWorkExecution.getMoveStageEnum();
                assert WorkExecutionMoveStage.PLANNED.equals(aftWiMoveStage);

                // The XPaths are absolute here, so both containers must sit under
                // /message/che/work/job. A descendant match anywhere in the response would not
                // satisfy them.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
            }

            /************************************
             * message type=2635 : pds lift
             */
            private void assertPdsLiftContainer(IEcn4Context inContext, @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos) throws Exception {

                // Both lift positions are passed in, so the same PDS lift check can be reused for
                // any pair of slots.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='2'>" +
                        "    <position PPOS='" + inFwdContainerLiftPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerLiftPos + "' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                // Lifting a twin must leave exactly two work entries on the CHE. Both containers
                // and both lift positions must be reported.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inFwdContainerLiftPos + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//position[@PPOS='" + inAftContainerLiftPos + "']", inContext);
                // The displayMsg text must contain 'Lifted' to confirm the CHE's state, not just
                // the form id.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Lifted')]", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext, @NotNull String inFwdContainerDropPos, @NotNull String inAftContainerDropPos,
                                             @NotNull String inFwdContainerLiftPos, @NotNull String inAftContainerLiftPos,
                                             @NotNull ContainerNaturalKey inFistContainerId, @NotNull ContainerNaturalKey inSecondContainerId
            ) throws Exception {
                // The drop message carries no SPOS. Only the lift message in this file sets it.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='" + inFwdContainerDropPos + "' JPOS='FWD' />" +
                        "    <position PPOS='" + inAftContainerDropPos + "' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // The containers are fetched before the drop, and the same objects are checked
                // after it. This assumes the lookup returns the live cached instances that the
                // message handler updates.
                Container fwdContainer = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inFistContainerId, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertEquals(inFwdContainerLiftPos, fwdContainer.getLocSlot());

                Container aftContainer = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inSecondContainerId, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertEquals(inAftContainerLiftPos, aftContainer.getLocSlot());

                // A completed drop returns the CHE to FORM_JOB_LIST, and its job step must then be
                // IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                TestCase.assertEquals(inFwdContainerDropPos, fwdContainer.getLocSlot());
                TestCase.assertEquals(inAftContainerDropPos, aftContainer.getLocSlot());

                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        // initAndExecute builds the cache from TestConfiguration.DEFAULT and then runs execute().
        // Any exception thrown inside fails the test.
        template.initAndExecute();
    }
}
