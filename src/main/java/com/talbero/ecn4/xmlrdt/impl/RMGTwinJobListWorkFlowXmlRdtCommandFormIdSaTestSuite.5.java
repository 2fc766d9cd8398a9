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
 * RMG twin job-list workflow test cases that drive rehandle, dispatch and
 * auto-rehandle scenarios through XML messages.
 */
@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final
        IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    private static final
        IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);

    /**
     * dispatch:
     * (MT), turn3(LD), turn7(LD)
     * tkps 7 aft - (LD),[fwd]
     * tkps 8 fwd - (),[aft]
     * FORM_REHANDLE 1st time work instruction
     */
    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase2() throws IOException {
        // Each test runs inside a CacheTemplate for HPC so the domain objects and message handling
        // share one bootstrapped context. initAndExecute runs execute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The CHE is prepared as an RTG but then driven through the RMG job list, matching
                // the RMG twin workflow under test.
                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                // generate two load for fwd and back tandem

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                // first con is load aft

                // assert both containers on fwd and aft
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // reset Tkps to the first of one of the other tandem
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                // The container placed on tier 2 must keep its plan so the server still treats it
                // as a planned move while it blocks the load below.
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                assertRehandle(context);

                // FORM_REHANDLE to complete
                assertCompleteRehandle(context);

            }

            /**
             * Perform the rehandle
             */
            private void assertRehandle(IEcn4Context inContext) throws Exception {
                // The empty first EQID with TEST0000003 in the second place asks to move the
                // blocking container instead of a tandem load. The reply must switch the form to
                // FORM_REHANDLE.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='721' action='M'>" +
                                  "    <container EQID=''/>" +
                                  "    <container EQID='TEST0000003'/>" +
                                  "  </che>" +
                                  "</message>";
                // Both tandem loads must still exist before the rehandle, otherwise the later
                // auto-dispatch checks would be meaningless.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(fwdContainer);
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(aftContainer);
                // Each request/response assertion sends a real message, so the order of these
                // calls is the order of the workflow and must not be shuffled.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                // Exactly one work entry is expected while rehandling, so the tandem dispatch is
                // set aside until the rehandle completes.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work[@count='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // During the rehandle the job step stays LADEN_TO_ROW and only the CHE status
                // changes to REHANDLING. Completion then restores WORKING.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }

            /**
             * Complete the rehandle
             */
            private void assertCompleteRehandle(IEcn4Context inContext) throws Exception {
                // The PPOS slot given here must match the locSlot asserted below, which is
                // MC10317.1.
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                                  "  <che CHID='721' action='C'>" +
                                  "    <container EQID='TEST0000003'>" +
                                  "      <position PPOS='MC10317.1'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";
                // A successful completion returns the CHE to FORM_DISPATCH, and the tandem loads
                // are dispatched again automatically.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // assert auto dispatch for tandem
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[text()=\"No Error\"]", inContext);



                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("MC10317.1", locSlot);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // should have returned to laden to row
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                // should be original status
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }

    /**
     * dispatch: (MT), turn3(LD), turn7(LD)
     * tkps 7 aft - (LD),[fwd]
     * tkps 8 fwd - (),[aft]
     * FORM_REHANDLE 1st time work instruction, but error on performing rehandle
     */
    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase3() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                // generate two load for fwd and back tandem, the order is aft
                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // reset Tkps to the first of one of the other tandem
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                assertRehandle(context);
            }

            private void assertRehandle(IEcn4Context inContext) throws Exception {
                // Both EQIDs are empty here, so no container is named to rehandle. This case
                // drives the error path.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                                  "  <che CHID='721' action='M'>" +
                                  "    <container EQID=''/>" +
                                  "    <container EQID=''/>" +
                                  "  </che>" +
                                  "</message>";
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(fwdContainer);
                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(aftContainer);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);

                // The same empty-EQID dispatch request is sent a second time, now while the CHE is
                // already in rehandle; the reply must carry error 203 rather than another
                // FORM_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message/che/errmsg[@msgID='203']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                // Status is still WORKING, unlike the successful case, so the rejected request
                // left the CHE outside REHANDLING and the job step unchanged.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }

    /**
     * dispatch:
     * (MT), turn3(LD), turn7(LD)
     * tkps 7 aft   - (), [aft on mt] ([fwd in track])
     * tkps 8 fwd - (), [fwd on Chassis]
     * FORM_REHANDLE 1st time work instruction
     *
     * to complete tandem again for 4 (hence careful to check container twin twin position during completion)
     */
    @Test
    public void testSingleRehandleWhileOnTwinRmgDispatchCase4() throws IOException {
        CacheTemplate template = new CacheTemplate(TestConfiguration.HPC) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                prepareChe(context, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), context);

                prepareTwoLoadMovesVesselLoad(context, "MC10517.1", "MC10717.1");

                // Stacking TEST0000003 on tier 2 above the load slot MC10517.1 is what forces a
                // rehandle before the planned load can be picked.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", context);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, context);

                // TEST0000004 is stacked on tier 2 above the second load slot, MC10717.1, so both
                // tandem slots are blocked and two rehandles are needed in sequence.
                WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4,
                        "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, context);

                // WORK_INSTRUCTION_KEY_HOLDER_4 uses the key 9997 just given to
                // createContainerAndWorkInstruction, so the twin pairing links the newly created
                // container's work instruction with the one for TEST0000003.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", context);

                prepareTrucks(context, "720");

                // receive job on truck
                assertReceiveJobOnTruck(context);

                // TKPS place both, then place one, then other
                assertDriveEmptyToRow(context, "MC10517.1", "MC10717.1");

                // land aft container,  FORM_AUTO_REHANDLE to complete tandem

                assertAutoReHandleFirstContainer(context, "TEST0000002");
                // Completing the first rehandle keeps the form at FORM_AUTO_REHANDLE because
                // TEST0000004 still blocks the other tandem slot.
                assertAutoReHandleSecondContainer(context, "TEST0000003", "MC10117.1");

                // The second rehandle completion must move TEST0000004 off the second tandem slot;
                // only after that does the CHE return to FORM_DISPATCH.
                assertCompleteRehandle(context, "TEST0000004", "MC10217.1");

                // Empty identifiers place nothing specific on the truck and only close out the
                // cycle after the tandem has been dispatched.
                placeContainerOnTruck("", "", context);

            }

            // Picks the aft load from the job list and expects an automatic rehandle of the
            // container above it. The job target lists both tandem loads, aft first.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer) throws Exception {
                String inputMsg;

                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                           "  <che CHID='721' action='A'>" +
                           "    <container EQID='" + inSelContainer + "'/>" +
                           "  </che>" +
                           "</message>";
                // Selecting the aft load from the job list while it is buried leads straight to
                // FORM_AUTO_REHANDLE, not to a dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // assert that no error message
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[contains(.,'No Error')]", inContext);                 // (LD),(MT)
                // assert it is aft
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext);
                // confirm work instruction on right container
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }


            // Completes the rehandle of the first blocking container. The form stays at
            // FORM_AUTO_REHANDLE, the next job is TEST0000004, and the advisory target still names
            // both tandem loads.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext,
                                                           String inRehandledContainerId,
                                                           String inRehandlePos) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                                  "  <che CHID='721' action='C'>" +
                                  "    <container EQID='" + inRehandledContainerId + "'>" +
                                  "      <position PPOS='" + inRehandlePos + "'/>" +
                                  "    </container> " +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                // assert the next work instruction and that there is no error message
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000004']", inContext); // next work instruction
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                // assert that the next advisory job is the other container of the tandem
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Completes the last rehandle of the tandem. The reply must switch back to
            // FORM_DISPATCH with both planned loads, the moved container must sit at
            // inRehandlePos, and the CHE must again be WORKING and LADEN_TO_ROW.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                String inputMsg;

                inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                           "  <che CHID='721' action='C'>" +
                           "    <container EQID='" + inRehandledContainerId + "'>" +
                           "      <position PPOS='" + inRehandlePos + "'/>" +
                           "    </container> " +
                           "  </che>" +
                           "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // assert auto dispatch for tandem
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//container[@EQID='TEST0000002']", inContext);
                // assert that not error message
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                  "  <che CHID='721'/>" +
                                                  "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_4, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // should have returned to laden to row
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                // should be original status
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };
        template.initAndExecute();
    }

}
