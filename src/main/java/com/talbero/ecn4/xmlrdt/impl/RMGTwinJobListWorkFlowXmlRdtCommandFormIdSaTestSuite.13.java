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
 * Tests for RMG twin job-list workflows driven by XML RDT commands.
 */
@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Auto rehandle of the top containers above a twin pick, cancelling the first rehandle,
     * completing the second one and then cancelling from the dispatch form.
     *
     * @throws IOException if an IO Errors occurs
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase15() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);
                // The twin pick sits in tier 1 of rows MC10517 and MC10717; the containers placed
                // in tiers 2 and 3 below are what force the auto rehandle steps.
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // TEST0000003 moves onto tier 2 above the first pick, and TEST0000005 is added on
                // tier 3, so the stack over MC10517 is two deep and is rehandled top down.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);


                // The twin work instructions for containers 3 and 4 get MC10112.1 and MC10312.1 as
                // their planned rehandle slots.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                // The numeric arguments 9997L, 4L and 1L for container 4 and 9998L, 5L and 1L here
                // must not clash with the ids used by the twin work instruction holders.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");


                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");
                // Passing FORM_AUTO_REHANDLE with TEST0000005 at MC10517.3 expects the cancel to
                // keep the rehandle form open and move on to TEST0000003, while the job target
                // stays the twin pair TEST0000002 TEST0000001.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005", "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");

                // Completing the rehandle of TEST0000003 to MC10117.2 should bring up TEST0000004
                // as the next container to rehandle, since it sits above the other twin pick at
                // MC10717.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000004");
                // The second call passes FORM_DISPATCH with null container, position and target,
                // so the cancel here is expected to leave the rehandle flow and return the
                // dispatch form.
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);
                placeContainerOnTruck("", "", context);
            }


            // Action 'A' on the job list for TEST0000002 should switch the CHE to the auto
            // rehandle form and offer TEST0000005, the top of the stack over that pick.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // Message 2609 polls the current state of CHE 721; each poll below checks a
                // separate XPath against a fresh response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']",
                        inContext); // EQID is shown here

                // The job target must still name both twin containers after the rehandle starts,
                // proving the twin pick was not split.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }



            // Action 'C' completes the rehandle with PPOS as the chosen slot; the form stays
            // FORM_AUTO_REHANDLE while containers are still left above a pick.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                // The container's slot is read back from the domain model, so this checks that the
                // completion really moved it and not just what the form shows.
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

            }
        };
        template.initAndExecute();

    }



    /**
     * Auto rehandle of the top containers above a twin pick, cancelling two rehandles in a row
     * and then completing the last one, which leads to the dispatch form.
     *
     * @throws IOException if an IO Errors occurs
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase16() throws IOException{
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


                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");


                assertAutoReHandleFirstContainer(context , "TEST0000002", "TEST0000005");
                // Two cancels in a row walk the stack top down: cancelling TEST0000005 at tier 3
                // offers TEST0000003 at tier 2, then cancelling that offers TEST0000004 over the
                // other pick.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000005",  "MC10517.3", "TEST0000003", "TEST0000002 TEST0000001");
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003",  "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");
                // With TEST0000004 moved to MC10118.1 no container is left above either pick, so
                // completion must lead to the dispatch form.
                assertCompleteRehandle(context , "TEST0000004", "MC10118.1");
                placeContainerOnTruck("", "", context);
            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']",
                        inContext); // EQID is shown here

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Unlike the second rehandle in the earlier test, this completion is the last one and
            // expects FORM_DISPATCH, with both twin containers listed.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg2 = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the last rehandle the CHE must be laden to the row and working, which
                // confirms it went back to the twin pick rather than staying idle.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }
        };
        template.initAndExecute();

    }


    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");



    /**
     * This holder and the one for 9997 are the pair passed to prepareTwinWorkInstructions; the ids
     * must match existing work instructions for the twin setup to apply.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080l);

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997l);


}
