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
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Each test drives CHE 720 through a whole hatch clerk cycle, so every step relies on the CHE
 * state and forms left by the step before it.
 */
@Test(groups = "xmlrdt")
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

    /**
     * Holders 1 to 3 refer to work instructions that this suite does not create. Holders 4 to 6
     * must keep the same ids (9997 to 9999) that prepareTwinData passes to
     * createContainerAndWorkInstruction.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9998L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);



    /**
     * Checks that changeListMode on the confirm-container form switches the offered list between
     * the single moves and the twin moves, and that the chosen twin can still be lifted and
     * dropped.
     */
    @Test
    public void testChangeListMode() {

        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // prepareData runs first so the CHE already has its pool, its point of work and an
                // active shift when the twin work instructions are created.
                prepareData(context);

                prepareTwinData(context);

                // The CHE must log in before it can become available, and it must be available
                // before any work is dispatched to it.
                assertLogin(context);
                assertBecomeAvailable(context);

                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftOther(context);
                // changeListMode is sent twice. The second call must bring back the list that was
                // shown before the first, so the two calls cannot be separated or reordered.
                assertChangeListMode1(context);
                assertChangeListMode2(context);
                assertAcceptContainerContainer(context);
                assertLiftTwinContainers(context);
                assertDriveLadenToRow(context);
                assertDropTwinContainers(context);
            }

            // Logs CHE 720 in to the UNASSIGNED pool. prepareData assigns the CHE to that same
            // pool.
            private void assertLogin(IEcn4Context inContext) throws Exception {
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
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Dispatches the twin pair 3 and 4 directly and checks that the CHE is sent empty to
            // the origin with both containers on its job.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(AbstractXmlRdtCommandFormIdTest.CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder3, _workInstructionKeyHolder4), null);

                // Each 2609 message is a new poll for the CHE's current form, so each XPath check
                // is made against a separate response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K32'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

            }

            // A lift is reported with both positions set to NO_SLOT, so no container is
            // identified. The server must therefore ask for confirmation and not complete the
            // lift.
            private void assertLiftOther(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='Unknown'>" +
                        "    <position PPOS='NO_SLOT' JPOS='FWD'  />" +
                        "    <position PPOS='NO_SLOT' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }


            // The first toggle is expected to show the single moves (container TEST0000001 and its
            // partner at K32-1.1) in place of the dispatched twin.
            private void assertChangeListMode1(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='changeListMode'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }


            // The second toggle is expected to return to the twin list, showing containers 3 and 4
            // again.
            private void assertChangeListMode2(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='changeListMode'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000003']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000004']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);
            }

            // Picking pivot TEST0000004 is expected to move the offer on to the second twin pair,
            // containers 5 and 6, which are both staged at K32-1.3.
            private void assertAcceptContainerContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2727' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                            "  <che CHID='720' >" +
                        "    <option-list name='Container' pivot='TEST0000004' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000005']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000006']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"Please confirm container to be lifted\"]", inContext);

            }

            // Confirming both containers in FWD and AFT positions lifts them as one twin, so two
            // work items are expected while the CHE is laden.
            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                            "  <che CHID='720' >" +
                        "       <container EQID='TEST0000005' JPOS='FWD'  />" +
                        "       <container EQID='TEST0000006' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000005']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000006']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

            }

            // Driving to row 303C should leave the CHE at the row and in the LADEN_AT_ROW state,
            // with both work items still present.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000005']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000006']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='2']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

            }

            // The FWD and AFT drop slots match the positions planned for work instructions 5 and 6
            // in prepareTwinData.
            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='303C16.A' JPOS='FWD'  />" +
                        "    <position PPOS='305C16.A' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";


                // Before the drop, both containers are expected to still be at the staging slot
                // K32-1.3, where prepareTwinData placed them.
                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_5,
                        inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("K32-1.3", container1.getLocSlot());

                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_6,
                        inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("K32-1.3", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);


                // After a successful drop, each container is expected to be at its own planned
                // slot, and the CHE should return to IDLE.
                TestCase.assertEquals("303C16.A", container1.getLocSlot());
                TestCase.assertEquals("305C16.A", container2.getLocSlot());


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }


            // Gives the CHE its pool and point of work, and starts a shift so that work can be
            // dispatched.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Stores the key of the pool rather than the pool object itself.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(pointOfWork);

                // set dispatch mode to manual
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                // set che to POW
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };

                // Work shifts are read inside a read action. throwExceptionIfExists makes any
                // failure of that read surface here instead of leaving the result null.
                ActionResult<List<WorkShift>> actionResult1 = action.execute();
                actionResult1.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult1.getResultValue();

                // start the first shift owned by the POW now, for one hour
                if (workShifts != null) {
                    for (WorkShift workShift : workShifts) {
                        // Only the first shift owned by K32 is updated. The break keeps any later
                        // shifts owned by K32 unchanged.
                        if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                            Date startTime = new Date();
                            DomainModelTestUtil.update(workShift, Collections.<WorkShiftBizMetafield,
                                    Object>singletonMap(WorkShiftBizMetafield.START_TIME, startTime), inContext);

                            // The duration is 3600, which gives the shift its one hour.
                            DomainModelTestUtil.update(workShift, Collections.<WorkShiftBizMetafield,
                                    Object>singletonMap(WorkShiftBizMetafield.DURATION, Long.valueOf(3600)), inContext);

                            // The work queue is linked to the started shift only if it exists.
                            if (workQueue != null) {
                                DomainModelTestUtil.update(workQueue, Collections.<WorkQueueBizMetafield,
                                        Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()),
                                        inContext);
                            }
                            break;
                        }
                    }
                }


                DomainModelTestUtil.createNewCheZone(inContext);

            }


            // Builds two single discharge moves at K32-1.1 and two twin discharge pairs, staged at
            // K32-1.2 and K32-1.3. This gives changeListMode two lists to switch between.
            private void prepareTwinData(IEcn4Context inContext) {
                //Set CHE with Capability of Lifting twins
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Without twin lift capability the CHE would not be offered twin pairs.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), inContext);

                //Dummy Containers and WI's
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9997L, 4L, 1L, CONTAINER_NATURAL_KEY_4, "303B10.C");
                // Creates the containers and work instructions behind holders 4, 5 and 6. Their
                // ids must match the holder fields.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9998L, 5L, 1L, CONTAINER_NATURAL_KEY_5, "303C10.C");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9999L, 6L, 1L, CONTAINER_NATURAL_KEY_6, "303D10.C");

                // create single moves
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1,
                        "K32-1.1", _workInstructionKeyHolder1, "303A16.A", inContext);
                // Every move here is given the same prioritization value 'D', so no move outranks
                // another because of that value.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCSingleWI(_workInstructionKeyHolder1, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2,
                        "K32-1.1", _workInstructionKeyHolder2, "303B16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCSingleWI(_workInstructionKeyHolder2, 1L, 1L, "K32", WorkInstructionMoveKind.DSCH, inContext);


                // Both members of a twin must be staged at the same slot, so containers 3 and 4
                // share K32-1.2.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_3, "K32-1.2", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_3, true, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_4, "K32-1.2", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_4, true, inContext);

                //Create Twin Dsch
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder3, "303B16.A", _workInstructionKeyHolder4, "305B16.A", inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCTwinWIs(_workInstructionKeyHolder3, _workInstructionKeyHolder4, 3L, 1L, 2L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

                // Containers 5 and 6 share K32-1.3. assertDropTwinContainers checks this slot
                // before the drop.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_5, "K32-1.3", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_5, true, inContext);
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_6, "K32-1.3", inContext);
                AbstractXmlRdtCommandFormIdTest.assertContainerPlan(CONTAINER_NATURAL_KEY_6, true, inContext);


                //Create second Twin Dsch
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder5, "303C16.A", _workInstructionKeyHolder6, "305C16.A", inContext);
                HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.prepareHCTwinWIs(_workInstructionKeyHolder5, _workInstructionKeyHolder6, 5L, 1L, 3L, "K32", WorkInstructionMoveKind.DSCH, inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder5, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder6, 'D', inContext);

            }


        }.initAndExecute();
    }
}
