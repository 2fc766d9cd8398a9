package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

@Test(groups = { "xmlrdt" })
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);


    @Test
    public void testRMGPdsJobListNoSlotConfirmTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Must run before the truck and RMG are prepared. It attaches CHE 720 to the
                // UNASSIGNED pool and creates the move for TEST0000001, which the later job list
                // and dispatch steps look up.
                prepareData(context);
                // Truck 724 carries the container after the RMG lifts it. It must exist before the
                // push for that work instruction is checked.
                prepareTruck(context, "724");
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"),context);
                // The truck receives the job first, so it is already heading to the origin row
                // when the RMG drops the container onto it.
                assertReceiveJobOnTruck724(context);
                // The order login, available, job list, dispatch, lift, drop follows the RMG form
                // flow. Each request is sent from the form the previous response left the CHE on.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertDropContainerNoSlot(context);

            }

            // Checks that dispatching the move pushes FORM_TRUCK_EMPTY_TO_ORIGIN to truck 724
            // unacknowledged (ack='N'). A 2609 poll then returns the same form with ack='Y' and
            // the request MSID 8.
            private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {
                String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK'    CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E'" +
                        "            EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
                        "            RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A'" +
                        "            AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                //pingResponse
                String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
                        "    status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000'" +
                        "        MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N'" +
                        "            ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
                        "      <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +

                        "      <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                assertFormAfterDispatch(CHE_724_NK, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), outputMsgPush,
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        outputMsgPing, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The truck is now travelling to the from-row 331A04.A to collect the container.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Logs CHE 720 in as user 1234 into the UNASSIGNED pool (AVAL='L'). Only a non-null
            // response is checked, not the resulting form.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

            }

            // Moves CHE 720 from FORM_UNAVAILABLE to available (AVAL='A'). This makes it eligible
            // for the job list request that follows.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Requests a job list of size 1 starting from TEST0000001. Each follow-up 2609 poll
            // re-reads the current form and checks one part of it: the total count, the container,
            // the from position and the to position.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                // Showing the job list does not start a job step. The RMG stays IDLE, while its
                // CHE status is already WORKING.
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


            }

            // Accepts (action='A') the listed job for TEST0000001 and expects FORM_DISPATCH in
            // response.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);

                // Calendar months are zero-based, so 3 is April. Yard-in is 23 April 2008 and, two
                // days later, yard-out is 25 April 2008. Both are written into private fields by
                // reflection before the dispatch request reads the container.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

            }


            // Reports the lift at the planned from position 331A04.A, centre job position. The
            // response must switch to FORM_DISPATCH_LIFTED, and the work, container and both
            // positions stay visible on polls.
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
            }

            // Drops the container at NO_SLOT onto truck position 1 (TKPS='1') instead of a yard
            // slot. The RMG returns to FORM_JOB_LIST and the move continues on the truck.
            private void assertDropContainerNoSlot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' TKPS='1' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);

                WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                // After the drop onto the truck, the move is in the carry stage, not finished. The
                // yard placement at 303A16.A is still ahead.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage);

                //assert broadcast message for 724 LADEN TO DEST
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // With the container handed to the truck, the RMG has no job step left and goes
                // back to IDLE.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                assertNotNull(truck);
                // The truck now heads to the to-row 303A16.A to drop the container. This matches
                // the FORM_TRUCK_LADEN_TO_DEST broadcast checked above.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, truck.getCheECState().getJobStepStateEnum());
            }


            // Sets up the shared data for the flow. It puts CHE 720 in the UNASSIGNED pool and
            // sets the UNASSIGNED point of work to manual dispatch. It then creates a CHE zone and
            // a move of TEST0000001 from 331A04.A to 303A16.A under work instruction key
            // -1599022048.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal in a Long. Reordering
                // PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                // Gives the work instruction prioritization value 'D' before any CHE asks for
                // work, so it is set when the truck push and job list are built.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        // Builds the cache, runs execute() against it, and tears it down. Every step below relies
        // on state left by the earlier steps in that same run.
        template.initAndExecute();
    }



}
