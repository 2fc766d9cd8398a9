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
 * Both tests build the same twin load from rows MC10517 and MC10717 and then rehandle containers
 * 3, 4 and 5 off them. They differ only in where container 5 is stacked, which changes the order
 * in which the rehandles are offered.
 */
@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite  extends AbstractXmlRdtCommandFormIdTest {

    // Containers 3, 4 and 5 are the blockers stacked on the twin pair TEST0000001/TEST0000002.
    // That pair's positions are set by prepareTwoLoadMovesVesselLoad.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    // This key matches the work instruction id 9997L that createContainerAndWorkInstruction gives
    // container 4. It must stay equal to that id, or the twin pairing here will not reach
    // container 4's instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_4 = WorkInstructionKeyHolder.get(9997L);



    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase6() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(final @NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context inContext = inBootstrap.getContext();

                // The job list, the load moves and the trucks must be set up before any form
                // message is sent. Later steps read the state of CHE 721.
                prepareChe(inContext, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), inContext);
                prepareTwoLoadMovesVesselLoad(inContext, "MC10517.1", "MC10717.1");

                // Container 3 goes on tier 2 of the first load row, so it sits on top of a twin
                // load container and forces a rehandle.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                // Container 4 goes on tier 2 of the second load row, blocking the other twin
                // container.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                // Containers 3 and 4 are paired as a twin so that rehandling them happens while a
                // twin dispatch is in progress.
                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", inContext);

                // In this case container 5 is on tier 3 of the first row, above container 3. So 5
                // must be rehandled first, then 3, then 4.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10517.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                prepareTrucks(inContext, "720");

                assertReceiveJobOnTruck(inContext);

                assertDriveEmptyToRow(inContext, "MC10517.1", "MC10717.1");

                // The order of the rehandle steps must follow the stacking: each step checks that
                // the next container offered is the one on top of what remains.
                assertAutoReHandleFirstContainer(inContext, "TEST0000002", "TEST0000005");

                // After 5 is moved to MC10117.1, container 3 is exposed and offered next.
                assertAutoReHandleSecondContainer(inContext, "TEST0000005", "MC10117.1", "TEST0000003");

                assertAutoReHandleSecondContainer(inContext, "TEST0000003", "MC10117.2", "TEST0000004");

                // Container 4 is the last blocker, so completing it returns to the dispatch form
                // instead of the rehandle form.
                assertCompleteRehandle(inContext, "TEST0000004", "MC10118.1");

                placeContainerOnTruck("", "", inContext);

            }

            // Sends a job list select for inSelContainer and expects the auto rehandle form.
            // inRehandleContainerId must be the topmost blocker. The job target must still be the
            // original twin pair.
            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                // Selecting a blocked container from the job list opens the auto rehandle form
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='" + inSelContainer + "'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // The poll messages (type 2609) read the current form state after the action. Each
                // poll checks one XPath.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            // Completes the rehandle of inRehandledContainerId to inRehandlePos and expects to
            // stay on the rehandle form. inNextRehandledContainerId must be the next blocker. It
            // also checks that the moved container's slot was updated to exactly inRehandlePos.
            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                // Completing one rehandle stays on the auto rehandle form and shows the next container
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                // The twin target must not change while rehandles are in progress.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            // Completes the final rehandle and expects the dispatch form with both twin containers
            // listed. The CHE must then be WORKING in LADEN_TO_ROW.
            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                // Completing the last rehandle returns to the dispatch form
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // LADEN_TO_ROW here shows that finishing the rehandles moves the CHE straight on
                // to the twin load job.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };

        cacheTemplate.initAndExecute();

    }


    @Test
    public void testMultipleRehandlesWhileOnTwinRmgDispatchCase7() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.HPC) {

            @Override
            protected void execute(final @NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context inContext = inBootstrap.getContext();

                prepareChe(inContext, true, CheKind.RTG);
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                joblistRMG(liftChe.getShortName(), inContext);
                prepareTwoLoadMovesVesselLoad(inContext, "MC10517.1", "MC10717.1");

                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "MC10517.2", inContext);
                assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "MC10717.2");
                assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(WORK_INSTRUCTION_KEY_HOLDER_3, "MC10112.1", WORK_INSTRUCTION_KEY_HOLDER_4, "MC10312.1", inContext);

                // Unlike case 6, container 5 is on tier 3 of the second row, above container 4. So
                // the first row is cleared first (3), then 5, then 4.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "MC10717.3");
                assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                prepareTrucks(inContext, "720");

                assertReceiveJobOnTruck(inContext);

                assertDriveEmptyToRow(inContext, "MC10517.1", "MC10717.1");

                // The first blocker offered is 3, because the first row now holds only container 3
                // above the load container.
                assertAutoReHandleFirstContainer(inContext, "TEST0000002", "TEST0000003");

                // Moving 3 leaves the second row, where container 5 is on top of container 4.
                assertAutoReHandleSecondContainer(inContext, "TEST0000003", "MC10117.1", "TEST0000005");

                assertAutoReHandleSecondContainer(inContext, "TEST0000005", "MC10117.2", "TEST0000004");

                // Container 4 is again the last blocker, so this step ends on the dispatch form.
                assertCompleteRehandle(inContext, "TEST0000004", "MC10118.1");

                placeContainerOnTruck("", "", inContext);

            }

            private void assertAutoReHandleFirstContainer(IEcn4Context inContext, String inSelContainer, String inRehandleContainerId) throws Exception {
                // Selecting a blocked container from the job list opens the auto rehandle form
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='" + inSelContainer + "'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job/container[@EQID='" + inRehandleContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);
            }

            private void assertAutoReHandleSecondContainer(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos, String inNextRehandledContainerId) throws Exception {
                // Completing one rehandle stays on the auto rehandle form and shows the next container
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='" + inNextRehandledContainerId + "']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "/message/che/work/job[@target='TEST0000002 TEST0000001']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);
            }

            private void assertCompleteRehandle(IEcn4Context inContext, String inRehandledContainerId, String inRehandlePos) throws Exception {
                // Completing the last rehandle returns to the dispatch form
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='721' action='C'>    <container EQID='" + inRehandledContainerId + "'>      <position PPOS='" + inRehandlePos + "'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inRehandledContainerId), inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals(inRehandlePos, locSlot);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };

        cacheTemplate.initAndExecute();
    }

}
