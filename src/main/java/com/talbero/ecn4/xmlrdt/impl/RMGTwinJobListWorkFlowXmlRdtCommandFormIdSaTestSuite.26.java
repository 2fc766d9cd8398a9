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

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

@Test(groups = "xmlrdt")
public class RMGTwinJobListWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

    /**
     * These keys must match the work instructions that prepareTwoLoadMovesVesselLoad creates, with
     * key 1 for TEST0000001 (FWD) and key 2 for TEST0000002 (AFT).
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testswapOnPositionForPdsInDispatchForm() throws IOException {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The CHE is prepared as an RTG here, while the second test uses RMG; both then
                // use the same RMG job list login.
                prepareChe(context,true,CheKind.RTG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
                assertNotNull(liftChe);

                // Login to Rmg
                joblistRMG(liftChe.getShortName(), context);

                //Preapre twin container Move
                prepareTwoLoadMovesVesselLoad(context, "331A04.A", "332A04.A");

                // The truck is created only after the load moves exist, so that the job it
                // receives covers both twin containers.
                prepareTrucks(context, "720");

                assertReceiveJobOnTruck(context);
                assertDriveEmptyToRow(context, "331A04.A", "332A04.A");

                // Job order and truck slots are asserted before the swap so the later checks in
                // swapOnSpeader prove that the swap alone changed them.
                assertPdsLiftContainer(context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']", context);
                swapOnSpeader(context);
                assertDropContainerOnTruck(context);
            }

            // Lifts both containers in one twin lift from 331A04.A (FWD) and 332A04.A (AFT); the
            // form must stay FORM_DISPATCH_LIFTED and the work list must still hold exactly two
            // jobs with their original order and positions.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L' SPOS='T'>" +
                        "       <position PPOS='331A04.A' JPOS='FWD' />" +
                        "       <position PPOS='332A04.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//work[@count='2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@PPOS='332A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", inContext);
            }

            // The swap is sent with formId FORM_DISPATCH_LIFTED and action 'T' while the
            // containers are still on the spreader; afterwards the job order flips so TEST0000002
            // becomes job 1 at FWD with TKPS 1 and TEST0000001 becomes job 2 at AFT with TKPS 3,
            // but the truck slots themselves stay 1 and 3.
            private void swapOnSpeader(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='12'>" +
                        "  <che CHID='721' action='T'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                //assert work instruction after swap
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Swapped TEST0000002 is FWD and TEST0000001 is AFT')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/position[@TKPS='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/position[@TKPS='3']", inContext);
            }

            // After the swap, the forward work instruction (key holder 1) and the aft one (key
            // holder 2) must both reach CARRY_UNDERWAY, the truck must hold TEST0000002 in slot 1
            // and TEST0000001 in slot 3, the lifting CHE 721 must return to IDLE and truck 720
            // must move to TO_SHIP_TO_DROP_CNTR.
            private void assertDropContainerOnTruck(IEcn4Context inContext) throws Exception {

                // Both positions use PPOS NO_SLOT and name truck 720 as the target, so the drop is
                // onto the carriage slots TKPS 1 and 3 and not into a yard slot.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT'  TKPS='1' CHID='720' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT'  TKPS='3' CHID='720' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                // Dropping both containers in one message returns the CHE to FORM_JOB_LIST, which
                // shows that the twin move is treated as complete and not left half done.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(fwdWorkInstruction);

                WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage fwdMoveStage = fwdWorkExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, fwdMoveStage);

                WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(aftWorkInstruction);

                WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
                WorkExecutionMoveStage aftMoveStage = aftWorkExecution.getMoveStageEnum();
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, aftMoveStage);

                // Truck 720 must receive a broadcast to FORM_TRUCK_LADEN_TO_DEST once both
                // containers are dropped, so it does not wait on a separate request.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The truck's job list mirrors the swapped order, with TEST0000002 first and
                // TEST0000001 second.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000001']", inContext);

                // The container named by key 2 is checked in slot 1 because the swap moved it to
                // the forward position; a drop that ignored the swap would leave it in slot 3.
                Container fwdContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(fwdContainer);
                assertNotNull(fwdContainer.getContainerPosition());
                assertNotNull(fwdContainer.getContainerPosition().getLocSlotOnCarriage());
                assertEquals("1", fwdContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Container aftContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(aftContainer);
                assertNotNull(aftContainer.getContainerPosition());
                assertNotNull(aftContainer.getContainerPosition().getLocSlotOnCarriage());
                assertEquals("3", aftContainer.getContainerPosition().getLocSlotOnCarriage().toString());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(truck);
                assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * A twin discharge first dispatches both containers together; scanning one container on its
     * own must reduce the work to a single job, and cancelling that choice must restore the twin
     * dispatch.
     */
    @Test
    public void testTwinFlagIsBlankOnDispatchForm() throws IOException {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareChe(context, true, CheKind.RMG);

                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_721_NK, context);
                assertNotNull(liftChe);

                prepareVesselDischargeMoves(context, "331A04.A", "332A04.A");

                //Login RMG on Jobfeeder
                joblistRMG(liftChe.getShortName(), context);

                // Dispatching from TEST0000001 must bring in its twin as well, giving two jobs
                // with TEST0000001 at FWD and TEST0000002 at AFT.
                verifyBothcontainerAreDispatched(context, "TEST0000001");

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='2']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@EQID='TEST0000002']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[2]/container[@JPOS='AFT']", context);

                //Now scan 2nd container as a single container to dispatch
                dispatchSingleContainerFromFormDischarge(context, "TEST0000002", "05083");

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='1']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000002']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='AFT']", context);

                // Now cancel the DM for selected container
                cancelDischargeMoveForSelectedContainer("TEST0000001","TEST0000002",context);

                //Again verify both container should be dispatch,

                verifyBothcontainerAreDispatched(context, "TEST0000001");

                // Now scan 01st container to dispatch
                dispatchSingleContainerFromFormDischarge(context, "TEST0000001", "05082");

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work[@count='1']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@EQID='TEST0000001']", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message/che/work/job[1]/container[@JPOS='FWD']", context);
            }
        };
        cacheTemplate.initAndExecute();
    }


}
