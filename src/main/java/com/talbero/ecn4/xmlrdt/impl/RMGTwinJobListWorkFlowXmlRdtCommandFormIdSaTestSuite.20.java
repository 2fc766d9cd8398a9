package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
    // Work instruction keys 9997 to 9999 match the ids passed to createContainerAndWorkInstruction
    // below. Pairing them as twins needs those instructions to exist first.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase31() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);

                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // Pairs 3 and 4 as twin work instructions. This must run after line 58 creates
                // instruction 9997, or the holder for 4 has nothing to resolve.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);


                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

                // The second twin pair also depends on lines 64 and 67 having created instructions
                // 9998 and 9999.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // Selecting TEST0000002 must open the auto rehandle form with TEST0000005 offered
                // first.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");


                // The rehandles chain in a fixed order: completing 3 offers 6, and completing 6
                // offers 4. Reordering these calls breaks the expected next container.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000006");

                assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");

                // TEST0000004 is the last container to rehandle, so completing it must leave the
                // rehandle flow.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.1");

                // Runs only after the rehandles finish and the CHE is back on the dispatch form.
                placeContainerOnTruck("", "", context);
            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che></message>";
                // The reply must stay on FORM_AUTO_REHANDLE, showing that the selected container
                // still needs a rehandle first.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

                // The job target stays the twin pair TEST0000002 TEST0000001 while rehandles are
                // in progress.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Completes one rehandle at inRehandlePos, then checks that inNextRehandledContainerId
            // is offered and the container's stored slot changed.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che></message>";
                // A form id of FORM_AUTO_REHANDLE in the reply means more rehandles remain, unlike
                // the last step, which expects FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                // Each intermediate rehandle must leave the original twin target unchanged.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                // Checks the domain model, not only the reply, so a move that is acknowledged but
                // not stored still fails.
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

            }

            // Final rehandle. Unlike the second-container helper, it expects the flow to hand back
            // to dispatch with both twin containers in the work.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che></message>";
                // FORM_DISPATCH here is what signals that no further rehandle is pending.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Once the blockers are cleared, the CHE must move on to carrying the twin load to
                // the row while staying WORKING.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }
        };

        // execute runs only through initAndExecute on the template, so the assertions above run in
        // the configured HPC cache context.
        template.initAndExecute();
    }

}
