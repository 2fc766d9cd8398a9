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
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;

import java.io.IOException;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {



    @Test
    public void testswapOnPositionInDispatchForm() throws IOException {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // The machine is prepared with kind RTG, although the suite and the job list call
                // refer to RMG.
                prepareChe(context, true, CheKind.RTG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(liftChe);
                // The job list call uses the short name of CHE 721, so 721 is the lifting machine
                // and 720 is the truck throughout.
                joblistRMG(liftChe.getShortName(), context);


                // Two vessel-load moves are set up, one from 331A04.A and one from 332A04.A. These
                // are the twin jobs that the swap and drop steps rely on.
                prepareTwoLoadMovesVesselLoad(context, "331A04.A","332A04.A");
                prepareTrucks(context, "720");
                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context,"331A04.A","332A04.A");

                // The check that both jobs are dispatched is made before any job-order assertion,
                // so the order checked below is the one given at dispatch.
                verifyBothcontainerAreDispatched(context, "TEST0000002");

                // Each 2609 request fetches the current work list of CHE 721 again, and each XPath
                // checks a single attribute of job 1 or job 2.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000001']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000002']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        context);


                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@TKPS='1']",
                        context);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@TKPS='3']",
                        context);

                // The swap must run before the drop: the drop message lists TKPS 1 as FWD and TKPS
                // 3 as AFT, and the final asserts expect TEST0000002 forward, which holds only
                // after the swap.
                swapOnSpeader(context);
                assertDropContainerOnTruck(context);
            }

            // Sends a dispatch-form action 'T' for CHE 721 and checks that the two jobs trade
            // places. Before the swap, job 1 is TEST0000001 at FWD on truck slot 1 and job 2 is
            // TEST0000002 at AFT on slot 3. After it, the containers are exchanged while each job
            // keeps its JPOS and TKPS.
            private void swapOnSpeader(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='12'>" +
                                "  <che CHID='721' action='T'/>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);


                // The display message names the new order, TEST0000002 FWD and TEST0000001 AFT, so
                // a change to the swap wording breaks this XPath match.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'Swapped TEST0000002 is FWD and TEST0000001 is AFT')]",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                        inContext);


                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@JPOS='FWD']",
                        inContext);


                // Truck slots stay with the job position, not the container: job 1 is still slot 1
                // after the swap.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[1]/position[@TKPS='1']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@JPOS='AFT']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "/message/che/work/job[2]/position[@TKPS='3']",
                        inContext);

            }

            // Drops both containers on truck 720 in one 2635 message with action 'D', one position
            // element per slot. It then checks the reply form, the move stages, the truck's job
            // list, each container's carriage slot and the job-step state of both machines.
            private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='721' action='D'>" +
                                "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                                "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                                "  </che>" +
                                "</message>";

                // After a successful twin drop, the lift machine's reply switches to the job list
                // form.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);


                // Work instruction keys are fixed negative ids; they must match the records
                // created by prepareTwoLoadMovesVesselLoad, or the lookup returns null and the
                // assertNotNull fails.
                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                TestCase.assertNotNull(fwdWorkInstruction);
                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
                // Both work executions must have reached CARRY_UNDERWAY; if only one advanced, the
                // twin drop was handled as a single move.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(aftWorkInstruction);
                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);


                // Truck 720 should be told by broadcast to move on to FORM_TRUCK_LADEN_TO_DEST;
                // the truck does not request this itself.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The truck's job order follows the swapped order, with TEST0000002 first.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[1]/container[@EQID='TEST0000002']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message/che/work/job[2]/container[@EQID='TEST0000001']",
                        inContext);


                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(fwdContainer);
                TestCase.assertNotNull(fwdContainer.getContainerPosition());
                TestCase.assertNotNull(fwdContainer.getContainerPosition().getLocSlotOnCarriage());
                // Slot numbers are compared as strings through toString, so TEST0000002 must
                // report "1" and TEST0000001 must report "3", matching the swapped FWD and AFT
                // positions.
                TestCase.assertEquals("1", fwdContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(aftContainer);
                TestCase.assertNotNull(aftContainer.getContainerPosition());
                TestCase.assertNotNull(aftContainer.getContainerPosition().getLocSlotOnCarriage());
                TestCase.assertEquals("3", aftContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                // Once its jobs are handed to the truck, the lift machine goes back to IDLE, while
                // the truck moves on to TO_SHIP_TO_DROP_CNTR.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(truck);
                TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());

            }

        };

        // initAndExecute runs execute() against a fresh bootstrap; the test's assertions are all
        // made inside it.
        template.initAndExecute();


    }

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey
            .get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey
            .get("TEST0000002");

    // The fixture keys every lookup below on these exact values, so changing the vessel-load setup
    // means updating both ids.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136l);


}
