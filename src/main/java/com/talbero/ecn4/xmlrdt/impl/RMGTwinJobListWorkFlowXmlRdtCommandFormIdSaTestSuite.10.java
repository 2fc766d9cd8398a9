package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * SA-specific test cases for RMG twin job-list workflows: auto rehandle flows.
 */
@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");

    // Work instruction keys shared with the setup helpers. Key 9997 matches the key used in
    // createContainerAndWorkInstruction for container 4, so both refer to the same work
    // instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997l);

    /**
     * Auto rehandle move top container rehandle then cancel US8.
     *
     * @throws IOException
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase8() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE is set up as an RTG kind even though the flow under test is the RMG job
                // list.
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                // Moves container 3 to tier 2 above the load move at MC10517.1. Selecting
                // TEST0000002 then triggers an auto rehandle of this blocking container.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // Creates container 4 at tier 2 above the second load position MC10717.1. It
                // becomes the next rehandle after container 3 is cancelled or moved.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");

                // Cancels the first rehandle on the auto-rehandle form. Container 3 is expected to
                // stay at MC10517.2, with container 4 offered next.
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");

                // Completes the remaining rehandle of container 4 to MC10118.2 after the cancel.
                assertCompleteRehandle(context, "TEST0000004", "MC10118.2");

                //Finishing..
                placeContainerOnTruck("", "", context);
            }

        };
        // Runs execute inside the cache set up for the HPC configuration. Each test builds its own
        // template, so state is not shared between tests.
        template.initAndExecute();
    }

    /**
     * Auto rehandle move top container rehandle then cancel US9.
     *
     * @throws IOException
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase9() throws IOException {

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

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000003", "TEST0000002 TEST0000001");

                //Cancel
                assertFirstAutoRehandleCancel(context, "FORM_AUTO_REHANDLE", "TEST0000003", "MC10517.2", "TEST0000004", "TEST0000002 TEST0000001");

                //Cancel
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

                //Finishing..
                placeContainerOnTruck("", "", context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Auto rehandle move top container rehandle then cancel US10.
     *
     * @throws IOException
     */
    @Test
    public void testRmgWorkFlowAutoRehandleMoveTopContainerAndCancelUseCase10() throws IOException {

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

                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997l, 4l, 1l, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // Adds a second twin pair of work instructions alongside the load moves. This must
                // come before creating container 5 under work instruction key 9998.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);
                // Puts a third container on the stack above container 3 (tier 3 over tier 2 at
                // MC10517) so that a three-step rehandle is needed.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9998l, 5l, 1l, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, context);

                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);

                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // Container 5 sits on top at MC10517.3, so it is the first rehandle offered, ahead
                // of container 3 below it.
                assertAutoReHandleFirstContainer(context, "TEST0000002", "TEST0000005");

                //Second
                assertAutoReHandleSecondContainer(context, "TEST0000005", "MC10117.1", "TEST0000003");

                //Third
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.2", "TEST0000004");

                //Cancel
                assertFirstAutoRehandleCancel(context, "FORM_DISPATCH", null, null, null, null);

                //Finishing..
                placeContainerOnTruck("", "", context);
            }

            // Local overload used only by the third test. It takes two ids, unlike the
            // four-argument call in the first two tests. The expected target "TEST0000002
            // TEST0000001" is fixed here, so only the scenario in which those two containers form
            // the twin pick can pass.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='" + inSelContainer + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                final String verifyString = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(verifyString, "//displayMsg[contains(.,'No Error')]", inContext);

                assertMessageRequestResponseXPath(verifyString, "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);

                assertMessageRequestResponseXPath(verifyString, "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Completes one auto-rehandle step with action 'C', sending the container to the given
            // position. It then asserts that the form stays FORM_AUTO_REHANDLE and that the twin
            // target is unchanged.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='" + inRehandledContainerId + "'>" +
                        "      <position PPOS='" + inRehandlePos + "'/>" +
                        "    </container> " +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                final String verifyString = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

                // Checks that after the rehandle the next container to move is offered. This lets
                // the cases chain: each call's third argument becomes the next call's first.
                assertMessageRequestResponseXPath(verifyString, "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);

                assertMessageRequestResponseXPath(verifyString, "//displayMsg[text()=\"No Error\"]", inContext);

                assertMessageRequestResponseXPath(verifyString, "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                // Looks the container up again by its id to see where the completed rehandle
                // actually put it in the model, not just what the response says.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);

                String locSlot = container.getPosition().getLocSlot();
                // The stored slot must equal the PPOS sent in the request. For example,
                // TEST0000005 sent to "MC10117.1" must read back as "MC10117.1".
                TestCase.assertEquals(inRehandlePos, locSlot);
            }
        };
        template.initAndExecute();
    }
}
