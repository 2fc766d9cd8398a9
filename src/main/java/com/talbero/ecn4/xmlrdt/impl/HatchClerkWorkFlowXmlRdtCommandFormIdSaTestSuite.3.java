package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(
        groups = {"xmlrdt"}
)
public class HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite extends BaseAscTestCase {

    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
    private final PointOfWorkNaturalKey _pointOfWorkNaturalKey = PointOfWorkNaturalKey.get("K32");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
    // Holders 4 to 6 use the same keys as the work instructions created in prepareTwinData.
    // Holders 1 to 3 refer to instructions that already exist in the cache.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9998L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);

    // Steps run in a fixed order. Each request depends on the form and job state left by the step
    // before it: login, available, job list, dispatch, lift, confirms, final confirm, drop.
    @Test
    public void testTieredQuayConfirmContainerWorkFlowTwin() {
        // All setup and requests run inside execute, which the template invokes from
        // initAndExecute. The cache is therefore available only within this anonymous class.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // prepareData must run before prepareTwinData. It assigns the pool, the point of
                // work and the shift that the twin work instructions are dispatched under.
                prepareData(context);
                prepareTwinData(context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertLiftTwinContainers(context);

                assertConfirmContainerContainer1(context);

                assertConfirmContainerContainer2(context);

                assertConfirmContainerContainer3(context);

                assertConfirmContainerContainer4(context);

                assertConfirmContainerContainer(context);

                assertDropTwinContainers(context);

            }

            // This logs in user 1234 on CHE 720 into pool UNASSIGNED, which every later message
            // addresses.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // login
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // become available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // fetch job list
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"No Error\"]",
                        inContext);

                // retrieve che from cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Dispatching TEST0000001 and TEST0000002 together needs both containers to be in the
            // job list. That requires prepareTwinData to have run before this step.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // dispatch selected job
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        command,
                        "//work[@count='2']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"No Error\"]",
                        inContext);
            }

            // SPOS='T' with one FWD and one AFT position requests a twin lift. The response must
            // move the form to FORM_CONFIRM_CONTAINER, with one option-list entry for each
            // prepared twin pair.
            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                // lift twin containers
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='T'>" +
                        "    <position PPOS='NO_SLOT' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // the twin option list must have 3 entries
                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // The confirm steps cycle the option-list pivot through the three twin pairs. Pivot
            // TEST0000002 shows the pair 5/6, pivot 6 shows 3/4, pivot 4 shows 1/2, and pivot 2
            // shows 5/6 again. The expected count of 3 holds only while exactly three twin pairs
            // are prepared.
            private void assertConfirmContainerContainer1(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000005']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000006']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // The pivot is the last container of the pair shown before (5/6), and the next pair
            // expected is 3/4.
            private void assertConfirmContainerContainer2(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000006' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000003']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000004']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // The pivot is taken from the previous pair (3/4), and the list wraps back to the
            // dispatched pair 1/2.
            private void assertConfirmContainerContainer3(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000002']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // This is the same pivot as the first confirm step, so the same pair 5/6 must appear
            // again. That shows the cycling repeats rather than stopping.
            private void assertConfirmContainerContainer4(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000002' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        command,
                        "//option-list[@count='3']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000005']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000006']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Please confirm container to be lifted\"]",
                        inContext);
            }

            // The pair confirmed here is 5/6, not the dispatched pair 1/2, so the lift has to
            // switch the jobs to those containers. The expected work therefore lists TEST0000005
            // and TEST0000006 with moveStage CARRY_UNDERWAY.
            private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {
                // confirm container
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000005' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000006' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_DISPATCH_LIFTED' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='Y' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='2' moveStage='CARRY_UNDERWAY' planningIntent='TWIN'>" +
                        "      <job MVKD='DSCH' pow='K32' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
                        "        <container EQID='TEST0000005' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD' />" +
                        "        <position PPOS='K32-1.3' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='303C16.A' refID='Y.MAIN:CG.303.16.A' AREA='303C' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' pow='K32' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
                        "        <container EQID='TEST0000006' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT' />" +
                        "        <position PPOS='K32-1.3' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='305C16.A' refID='Y.MAIN:CG.305.16.A' AREA='305C' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='517'>Lifted TEST0000005, TEST0000006</displayMsg>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The response form alone is not enough, so the client model is also checked for
                // the carry stage, the two jobs and the lifted message.
                assertMessageRequestResponseXPath(
                        command,
                        "//work[@moveStage='CARRY_UNDERWAY']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//work[@count='2']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000005']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//container[@EQID='TEST0000006']",
                        inContext);
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"Lifted TEST0000005, TEST0000006\"]",
                        inContext);

                // retrieve che from cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // Setting both positions in a single message drops the twin pair together. The CHE
            // must then return to FORM_JOB_LIST with job step IDLE.
            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303C16.A' JPOS='FWD'  />" +
                        "    <position PPOS='305C16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='Y' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <joblist totalCnt='4' sortType='priority' filterType='default'>" +
                        "      <job MVKD='DSCH' index='1'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.1' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' index='2'>" +
                        "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.1' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='F'/>" +
                        "        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' index='3'>" +
                        "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.2' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='U'/>" +
                        "        <position PPOS='303B16.A' refID='Y.MAIN:BG.303.16.A' AREA='303B' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "      <job MVKD='DSCH' index='4'>" +
                        "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />" +
                        "        <position PPOS='K32-1.2' refID='Y.MAIN:???...' AREA='K32' AREA_TYPE='YardBlock' type='from' DOOR='A'/>" +
                        "        <position PPOS='305B16.A' refID='Y.MAIN:BG.305.16.A' AREA='305B' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </joblist>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Both containers are fetched and checked at their tier slot before the drop
                // request, and the same references are checked again afterwards. The later
                // assertions therefore rely on these cached objects being updated in place by the
                // drop.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_5, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("K32-1.3", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_6, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("K32-1.3", container2.getLocSlot());

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // check client model
                String command = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        command,
                        "//displayMsg[text()=\"No Error\"]",
                        inContext);

                // After the drop, each container must sit in the slot sent for its job position:
                // FWD at 303C16.A and AFT at 305C16.A. These match the targets given to
                // prepareTwinWorkInstructions for holders 5 and 6.
                TestCase.assertEquals("303C16.A", container1.getLocSlot());
                TestCase.assertEquals("305C16.A", container2.getLocSlot());

                // retrieve che from cache
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // This binds CHE 720 to pool UNASSIGNED and point of work K32, which is switched to
            // manual dispatch. It also opens a shift for K32 and creates a new CHE zone. A missing
            // CHE, pool or point of work fails the test at once.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                // Shifts are read inside a read action. Any exception raised there is rethrown
                // before the result is used.
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {

                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();

                // assign the first work shift owned by the point of work
                if (workShifts != null) {
                    for (WorkShift workShift : workShifts) {
                        if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {

                            Date now = new Date();
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600L)), inContext);

                            // When the work queue is not found, the shift is still started but is
                            // not linked as its first related shift.
                            if (workQueue != null) {
                                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            }
                            break;
                        }
                    }
                }

                // Create new zone
                DomainModelTestUtil.createNewCheZone(inContext);
            }

            // This marks the CHE as twin-lift capable and builds three twin pairs, all discharging
            // from K32: 1/2 at K32-1.1, 3/4 at K32-1.2, and 5/6 at K32-1.3. Each container is
            // asserted to be planned after it is moved.
            private void prepareTwinData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.valueOf(true)), inContext);

                // Create target container 4
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "303B10.C");
                // Create target container 5
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "303C10.C");
                // Create target container 6
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "303D10.C");

                // Set container 1 position to K32-1.1
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "K32-1.1", inContext);
                // Confirm that container 1 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_1, true, inContext);

                // Set container 2 position to K32-1.1
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "K32-1.1", inContext);
                // Confirm that container 2 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_2, true, inContext);

                // Each pair is built the same way: twin instructions with FWD and AFT targets,
                // then prepareHCTwinWIs, then prioritization value 'D' on both halves. The three
                // pairs differ only in their keys, targets and the numeric arguments passed to
                // prepareHCTwinWIs.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", inContext);
                prepareHCTwinWIs(_workInstructionKeyHolder1, _workInstructionKeyHolder2, 1L, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                // Set container 3 position to K32-1.2
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "K32-1.2", inContext);
                // Confirm that container 3 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);

                // Set container 4 position to K32-1.2
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4, "K32-1.2", inContext);
                // Confirm that container 4 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3, "303B16.A", _workInstructionKeyHolder4, "305B16.A", inContext);
                prepareHCTwinWIs(_workInstructionKeyHolder3, _workInstructionKeyHolder4, 3L, 1L, 2L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

                // Set container 5 position to K32-1.3
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_5, "K32-1.3", inContext);
                // Confirm that container 5 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);

                // Set container 6 position to K32-1.3
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_6, "K32-1.3", inContext);
                // Confirm that container 6 is plan
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder5, "303C16.A", _workInstructionKeyHolder6, "305C16.A", inContext);
                prepareHCTwinWIs(_workInstructionKeyHolder5, _workInstructionKeyHolder6, 5L, 1L, 3L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder5, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder6, 'D', inContext);
            }
        };
        template.initAndExecute();
    }
}
