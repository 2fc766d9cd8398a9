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

@Test(groups = { "xmlrdt" })
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    // Containers 3 to 6 are the ones this suite stacks over the vessel-load boxes TEST0000001 and
    // TEST0000002, so they become the rehandle candidates.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
    // Each key id here must match the work instruction id passed to
    // createContainerAndWorkInstruction below, e.g. 9997L for container 4, or the twin pairing
    // finds no instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase32() throws IOException {
        // The whole scenario runs inside one cache template, so all state set up below lives only
        // for this execute call.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe721 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe721);

                joblistRMG(liftChe721.getShortName(), context);

                // The two load containers sit at tier 1 of the same rows, so anything placed at
                // tier 2 or 3 of those rows must be rehandled before they can be lifted.
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // Moving container 3 onto MC10517.2 puts it directly above the first load
                // container, making it the second box to rehandle in that row.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // Pairing 3 and 4 as twins gives them planned positions elsewhere; this must
                // follow the creation of both containers, since the pairing needs their work
                // instructions.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);

                // Containers 5 and 6 sit at tier 3, above 3 and 4, so they are dug out first; that
                // order drives the expected sequence in the assertions below.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // Order matters: 5 is rehandled first, then 3 is expected next, then cancelling
                // the auto-rehandle form must move on to 6, and finally 4 completes the dig-out.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
                assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
                assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
                assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
                // Empty arguments send no container ids; this final call runs after the rehandles
                // and is not followed by any assertion.
                placeContainerOnTruck("", "", context);
            }

            // Selecting a load container on the job list while boxes are stacked on it must switch
            // the client to the auto-rehandle form rather than dispatch.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" + "  <che CHID='721' action='A'>" + "    <container EQID='" + inSelContainer + "'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Each 2609 poll checks one part of the same pending reply; the target stays the
                // twin load pair throughout the rehandles.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Confirms one rehandle: the form must stay on auto-rehandle, offer the next container
            // to move, and the moved container's slot must equal the confirmed position.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" + "    <container EQID='" + inRehandledContainerId + "'>" + "      <position PPOS='" + inRehandlePos + "'/>" + "    </container>" + "   </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot=container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Differs from the second-container check in that the last rehandle must leave the
            // form and return to dispatch, showing both load containers again.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" + "  <che CHID='721' action='C'>" + "    <container EQID='" + inRehandledContainerId + "'>" + "      <position PPOS='" + inRehandlePos + "'/>" + "    </container>" + "   </che>" + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='721'/></message>",
                        "//displayMsg[text()=\"No Error\"]", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot=container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();

                // After the last rehandle the machine must be back on its load job, laden toward
                // the row and still working, not idle.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }


        };
        template.initAndExecute();
    }

}
