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

/**
 * Two scenarios share the same yard setup: two twin vessel-load moves on CHE 721, each lift slot
 * buried under two containers. They differ only in how the last two rehandles are finished.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");

    /**
     * Holders 4 to 6 use the same ids later passed to createContainerAndWorkInstruction (9997,
     * 9998, 9999), so a change to one side must be matched on the other. Holder 3's id is not
     * created in this class, so the earlier setup steps must already have made it.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_5 = WorkInstructionKeyHolder.get(9998L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_6 = WorkInstructionKeyHolder.get(9999L);

    /**
     * Case 29: TEST0000005 and TEST0000003 are confirmed through the cancel-style helper.
     * TEST0000006 is confirmed with a position, and dispatch follows.
     */
    @Test
    // HP multiple rehandles when rmg is on twin dispatch
    // dual-cycle vessel load. pick the shorter lift move, drive as empty from lane
    // and pick to row.
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase29() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // Moving TEST0000003 to tier 2 of MC10517 and creating TEST0000005 at tier 3
                // stacks two containers over the MC10517.1 pick. TEST0000004 and TEST0000006 do
                // the same over MC10717.1. This stacking is what forces the rehandles checked
                // below, and the expected order is top tier first: 5, then 3, then 6, then 4.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                // The ids 9997, 9998 and 9999 must match WORK_INSTRUCTION_KEY_HOLDER_4, _5 and _6.
                // Otherwise prepareTwinWorkInstructions pairs work instructions that do not belong
                // to these containers.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);
                // Pairs the rehandled containers 3 and 4 as twins with their own targets.
                // Containers 5 and 6 are paired at line 63. The rehandles therefore run while the
                // RMG is on twin dispatch.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                // Selecting TEST0000002 from the job list must open the rehandle form for
                // TEST0000005. That container is the topmost one over the lift slot, not the
                // container selected.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
                // rehandled TEST0000005, now TEST0000003 will be rehandled
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
                // rehandled TEST0000003, now TEST0000006 will be rehandled
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
                // rehandled TEST0000006 and move on
                assertAutoReHandleSecondContainer(context, "TEST0000006", "MC10118.1", "TEST0000004");
                // Once the last rehandle is confirmed, the form must be FORM_DISPATCH. The null
                // arguments skip the container, position and target checks.
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
                placeContainerOnTruck("", "", context);
            }


            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";
                // Action 'A' on FORM_JOB_LIST is expected to answer with FORM_AUTO_REHANDLE rather
                // than a dispatch, because the selected container is buried.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Each 2609 request is a separate round trip for CHE 721. Every XPath is checked
                // against a fresh response, not one shared document.
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Confirms a rehandle with action 'C' and an explicit PPOS. The response must stay on
            // FORM_AUTO_REHANDLE and offer the next container, so this is only valid when at least
            // one more rehandle remains.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
                // The server reply alone is not enough: the domain object must also have moved to
                // the confirmed slot.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

        };
        // Runs execute above against a fresh HPC cache. All setup and assertions happen inside
        // that call.
        template.initAndExecute();
    }


    /**
     * Case 30: the first three rehandles use the cancel-style helper, and the fourth, TEST0000004,
     * is completed at MC10118.1.
     */
    @Test
    // HP multiple rehandles when rmg is on twin dispatch
    // dual-cycle vessel load. pick the shorter lift move, drive as empty from lane
    // and pick to row.
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase30() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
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
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_5, "MC09910.1", WORK_INSTRUCTION_KEY_HOLDER_6, "MC10010.1", context);
                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

                // rehandled TEST0000005, now TEST0000003 will be rehandled
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
                // Unlike case 29, TEST0000006 goes back to MC10717.3 through the same helper,
                // which leaves TEST0000004 as the final rehandle.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000006", "TEST0000002 TEST0000001");
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000006", "MC10717.3", "TEST0000004", "TEST0000002 TEST0000001");
                // The last rehandle is confirmed here, so the reply must switch to FORM_DISPATCH
                // instead of offering another container.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.1");
                placeContainerOnTruck("", "", context);
            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Only valid for the final rehandle. After it, both twins, TEST0000001 and
            // TEST0000002, must appear in the dispatch reply, and the CHE state must have
            // advanced.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' " +
                        "MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                // Unlike assertAutoReHandleSecondContainer, the expected form here is
                // FORM_DISPATCH. Calling this with rehandles still pending would fail.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // With all rehandles done, the CHE must be LADEN_TO_ROW and WORKING, ready for the
                // truck placement that follows.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        template.initAndExecute();
    }

}
