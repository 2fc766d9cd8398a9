/*
 * Sets up a restow scenario in a test cache and then checks, through XML RDT messages, that the
 * machine with CHID 720 is dispatched to deck position 303A14.A. The data setup comes first. The
 * container gets the restow category with its hold cleared, and the mock response map gets the
 * expected position. Cranes K31 and K32 get a queue, a dispatch mode, a vessel code and a work
 * shift, and the discharge and load work instructions are created and moved to planned. The
 * machine is then turned into a fork. Only then are the messages sent, in a fixed order: login,
 * become available, job list, and finally the dispatch exchange whose replies are asserted.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.QCategoryType;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkQueueType;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.LocalXdStandardMessageStreamProvider;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

/**
 *  Basic Verification of RestowContainer using Xml RDT messages.
 *
 */
@Test(groups = {"xmlrdt"})
public class RestowContainerXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Verify that a restow container on deck is dispatched to the expected position.
     */
    @Test
    public void testReStowContainerDeck() {

        // All setup and message traffic runs inside execute, which is invoked when initAndExecute
        // is called at the end of the test method. Every helper therefore works on the same
        // bootstrap and context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                // This one context is passed to every helper below, so each later step sees the
                // domain changes made by the earlier ones.
                IEcn4Context context = inBootstrap.getContext();

                //Set restow category and clear hold
                updateContainerCategoryHold(CTR_TEST0000001_NK, QCategoryType.RESTOW.getQCatType(), false, context);

                //Update the mock YC response to point to the correct destination
                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // The list here holds the single position 303A14.A. It must match the PPOS value
                // that assertDispatchJob looks for in the dispatch reply, or the final XPath
                // assertion fails.
                positionMap.put(YC_REQUEST_DECK_ON_DISPATCH, Lists.newArrayList("303A14.A"));
                // Installed before any RDT message is sent, so the dispatch request made later
                // finds this entry.
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                // Both cranes are tied to vessel TESTVSL1. K31 gets the discharge queue and K32
                // the load queue, which matches the queues that prepareRestowWorkInstructions
                // attaches to the two work instructions.
                prepareCrane(context, POW_K31_NK, DISCH_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
                prepareCrane(context, POW_K32_NK, LOAD_QUEUE, "TESTVSL1", PowDispatchMode.OPTIMIZE_TRUCKS);
                // Update the work instructions for re-stow
                prepareRestowWorkInstructions(context, CTR_TEST0000001_NK, WI_TEST0000001_KH, WI_TEST0000002_KH, "050882", "050885");
                // CHE 720 is the machine named by CHID in every message that follows, so its kind
                // must be set before the login.
                DomainModelTestUtil.convertCheKind(CHE_720_NK, CheKind.FORK, context);
                // Each request builds on the state left by the one before it, so this order
                // matters: login, then availability, then the job list, then the dispatch
                // assertions.
                doLogin(context);
                doBecomeAvailable(context);
                doJobList(context);
                assertDispatchJob(context);
            }
        };

        template.initAndExecute();
    }

    // Readies one point of work and its crane for dispatch. It sets the dispatch mode, looks up
    // the crane with the same name and gives it the vessel code, and sets the queue's flag and
    // type. It then links the first work shift owned by this point of work to the queue. Each
    // lookup is asserted non-null, so a missing K31 or K32 fails the test right there.
    private void prepareCrane(
            IEcn4Context inContext,
            PointOfWorkNaturalKey inPointOfWorkNaturalKey,
            String inWorkQueue,
            String inVesselCode,
            PowDispatchMode inPowDispatchMode) {

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        // The dispatch mode is stored as its enum ordinal cast to long. Reordering PowDispatchMode
        // would therefore change the stored value.
        DomainModelTestUtil.update(pointOfWork,
                                   Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) inPowDispatchMode.ordinal()),
                                   inContext);
        DomainModelTestUtil.update(pointOfWork,
                                   Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()),
                                   inContext);
        // The crane is found by taking the point of work's natural key string, for example K31,
        // and using it as a CHE natural key. This relies on the crane and the point of work
        // sharing a name.
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        DomainModelTestUtil.update(crane,
                                   Collections.singletonMap(CheBizMetafield.VESSEL_CODE, inVesselCode),
                                   inContext);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // Only built here and not executed until after the queue updates. The mapper is captured
        // in a final local so that the anonymous run method can read all work shifts.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        Long workQueueType;
        // Any queue name other than DISCH_QUEUE falls to the load type. For example, LOAD_QUEUE
        // ("Road Queue") yields LOAD_WORK_QUEUE's ordinal.
        if (inWorkQueue.equals(DISCH_QUEUE)) {
            workQueueType = (long) WorkQueueType.DISCHARGE_WORK_QUEUE.ordinal(); // queue type
        } else {
            workQueueType = (long) WorkQueueType.LOAD_WORK_QUEUE.ordinal(); // queue type
        }

        // The name is trimmed before the natural-key lookup, so stray surrounding spaces in the
        // argument do not cause a miss.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(inWorkQueue.trim()),
                                                                                      inContext);
        assertNotNull(workQueue);
        DomainModelTestUtil.update(workQueue,
                                   Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true),
                                   inContext);
        DomainModelTestUtil.update(workQueue,
                                   Collections.singletonMap(WorkQueueBizMetafield.TYPE, workQueueType),
                                   inContext);
        assertNotNull(workQueue);

        // Runs the read action now. throwExceptionIfExists rethrows any failure from run before
        // the result is used, and a null result simply skips the shift loop.
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();
        if (workShifts != null) {
            for (WorkShift workShift : workShifts) {
                // Only the first shift whose owner POW matches by key is updated, because of the
                // break below. If no shift matches, the queue gets no related shift.
                if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                    Date now = new Date();
                    // The shift starts at the current time with a DURATION of 3600, so it is
                    // active while the test runs.
                    DomainModelTestUtil.update(workShift,
                                               Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now),
                                               inContext);
                    DomainModelTestUtil.update(workShift,
                                               Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L),
                                               inContext);
                    // The shift's VISIT uses the same vessel code that was written to the crane,
                    // keeping the shift, crane and work instructions on one vessel.
                    DomainModelTestUtil.update(workShift,
                                               Collections.singletonMap(WorkShiftBizMetafield.VISIT, inVesselCode),
                                               inContext);
                    // Links the queue to this shift by key. This is done only for a matching
                    // shift, inside the loop.
                    DomainModelTestUtil.update(workQueue,
                                               Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()),
                                               inContext);
                    break;
                }
            }
        }

    }

    // Swaps the messages the local stream provider uses to answer requests. The cast requires the
    // factory to create a LocalXdStandardMessageStreamProvider, and throws ClassCastException
    // otherwise.
    private void setBentoResponseMessagePosition(Ecn4Bootstrap inBootstrap, Map<String, ArrayList<String>> inBentoResponseMessagePosition) throws IOException {
        IStandardMessenger standardMessenger = inBootstrap.getContext().getStandardMessageManager().getStandardMessenger();
        IStreamProviderFactory xdStreamProviderFactory = standardMessenger.getXdStreamProviderFactory();
        LocalXdStandardMessageStreamProvider streamProvider = (LocalXdStandardMessageStreamProvider) xdStreamProviderFactory.createStreamProvider();
        // The map is reset before the new one is set, so entries from an earlier setup are not
        // kept alongside the new position.
        streamProvider.resetBentoRequestMessageMap();
        streamProvider.setBentoRequestMessageMap(inBentoResponseMessagePosition);
    }

    // Sends two requests for CHE 720. The first, on FORM_JOB_LIST with action A for the restow
    // container, must be answered with a message whose formId is FORM_DISPATCH. The second must
    // produce a position element with PPOS 303A14.A, the value fed into the mock map.
    private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        // The EQID comes from CTR_TEST0000001_NK, so it always names the container that was given
        // the restow category.
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='" + CTR_TEST0000001_NK.value() + "'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//position[@PPOS='303A14.A']", inContext);
    }


    // Sends AVAL='A' on FORM_UNAVAILABLE with the same LOGN 1234 used at login, moving the
    // logged-in machine to available. The reply is not checked.
    private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Asks for a job list of size 1 starting at TEST0000001. This literal repeats the value of
    // CTR_TEST0000001_NK. The reply is not checked.
    private void doJobList(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Logs CHE 720 in with AVAL='L' under pool UNASSIGNED. It must run before doBecomeAvailable,
    // which reuses LOGN 1234.
    private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Gives the container a queue category and a value for HOLD_3 in one map update. Before that
    // update, it forces the container position's location type to vessel. The test calls it with
    // the restow category and false, which clears the hold.
    private void updateContainerCategoryHold(ContainerNaturalKey inContainerNaturalKey,
                                             Character inQCategory,
                                             boolean inHold,
                                             IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(ContainerArgoBizMetafield.Q_CATEGORY, inQCategory);
        map.put(ContainerArgoBizMetafield.HOLD_3, inHold);  //Gate Hold
        ContainerPosition containerPos = container.getContainerPosition();
        assertNotNull(containerPos);
        // Sets the field named _locType directly. The string must match the field name on the
        // position object.
        Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        DomainModelTestUtil.update(inContainerNaturalKey, map, inContext);
    }


    // Makes sure the discharge work instruction exists, creating it with 1L and 1.0 if missing,
    // then prepares its move and places it on TESTVSL1. It also attaches it to the discharge queue
    // as not definite, due four hours from now. The load instruction is handled only when both its
    // key and location are non-null: it is created if missing with 2L and 2.0, attached to the
    // load queue, and sent to TESTVSL2.
    private void prepareRestowWorkInstructions(IEcn4Context inContext,
                                               ContainerNaturalKey inContainerNaturalKey,
                                               @NotNull IKeyHolder<WorkInstruction> inDischargeWIKey,
                                               @Nullable IKeyHolder<WorkInstruction> inLoadWIKey,
                                               @NotNull String inDischLoc,
                                               @Nullable String inLoadLoc) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);

        WorkInstruction workInstructionDischarge = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inDischargeWIKey.getKey(),
                                                                                                    inContext);
        if (workInstructionDischarge == null) {
            WorkFlowTestUtil.createWorkInstruction(inContainerNaturalKey, inDischargeWIKey, 1L, 1.0, inDischLoc, inContext);
            workInstructionDischarge = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inDischargeWIKey.getKey(), inContext);
            assertNotNull(workInstructionDischarge);
        }

        // The move runs between the discharge location and the bin EC. The load move below uses EC
        // as its other end, so the container passes through the same bin.
        WorkFlowTestUtil.prepareMove(inContainerNaturalKey, inDischLoc, inDischargeWIKey, "EC", inContext);// EC bin is common for discharge

        prepareDischargeWorkInstructionOnVessel(inContainerNaturalKey, inDischargeWIKey, "TESTVSL1", inContext);

        WorkQueue workQueueDischarge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(DISCH_QUEUE), inContext);
        assertNotNull(workQueueDischarge);

        Calendar estimatedMoveTime = Calendar.getInstance();
        estimatedMoveTime.add(Calendar.HOUR, 4);
        // Falls back to 999 when the container lookup returns null. The value is only used for the
        // load instruction's _containerGkey.
        Object containerGkey = (container != null) ? container.getValue(XpsObjectSharedBizMetafield.G_KEY) : Long.valueOf(999L);
        Ecn4Util.setValue(workInstructionDischarge, "_queueRef", workQueueDischarge);
        Ecn4Util.setValue(workInstructionDischarge, "_isDefiniteMove", false);
        // getTime copies the calendar into a new Date, so adding hours later does not change this
        // instruction's time.
        Ecn4Util.setValue(workInstructionDischarge, "_estimatedMoveTime", estimatedMoveTime.getTime());

        // load
        if (inLoadWIKey != null && inLoadLoc != null) {
            {
                // The calendar already stands at four hours ahead, so the load time becomes seven
                // hours after the call. This keeps the load later than the discharge.
                estimatedMoveTime.add(Calendar.HOUR, 3);  // make 3 hours after discharge
                WorkInstruction workInstructionLoad = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inLoadWIKey.getKey(), inContext);
                if (workInstructionLoad == null) {
                    WorkFlowTestUtil.createWorkInstruction(inContainerNaturalKey, inLoadWIKey, 2L, 2.0, inLoadLoc, inContext);
                    workInstructionLoad = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inLoadWIKey.getKey(), inContext);
                    assertNotNull(workInstructionLoad);
                }
                WorkQueue workQueueLoad = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(LOAD_QUEUE), inContext);
                assertNotNull(workQueueLoad);
                Ecn4Util.setValue(workInstructionLoad, "_queueRef", workQueueLoad);
                Ecn4Util.setValue(workInstructionLoad, "_containerGkey", containerGkey);
                Ecn4Util.setValue(workInstructionLoad, "_estimatedMoveTime", estimatedMoveTime.getTime());
                Ecn4Util.setValue(workInstructionLoad, "_carrierLocId", "TESTVSL2");

                // The arguments are in the mirror order of the discharge call: EC first, then the
                // load location.
                WorkFlowTestUtil.prepareMove(inContainerNaturalKey, "EC", inLoadWIKey, inLoadLoc, inContext);
                prepareLoadWorkInstructionToVessel(inContainerNaturalKey, inLoadWIKey, "TESTVSL2", inContext);
            }
        }

    }

    // Puts the container on the vessel by writing location type 'V' and the vessel ID to its
    // position. It then sets the instruction's move kind to DSCH and sets both the move stage and
    // the confirmed move stage of its work execution to PLANNED's XPS ordinal.
    private void prepareDischargeWorkInstructionOnVessel(@NotNull ContainerNaturalKey inContainerNaturalKey,
                                                         @NotNull IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
                                                         String inVesselID,
                                                         @NotNull IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container);
        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
        mapC.put(ContainerPositionBizMetafield.LOC_ID, inVesselID);

        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

        Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
        map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH"); //Valid move kind

        DomainModelTestUtil.update(inWorkInstructionNaturalKey, map2, inContext);
        //Move the WI stage to planned
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(),
                                                                                           inContext);
        assertNotNull(workInstruction);
        // The work execution is reached through the instruction and asserted non-null, because the
        // stage update below needs it.
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        long moveStage =  WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
        Map<MetafieldId, Object> map3 = new HashMap<MetafieldId, Object>();
        map3.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);   //ToStage
        map3.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);  //ToConfMoveStage

        DomainModelTestUtil.update(workExecution, map3, inContext);

    }

    // The load counterpart of the method above. It puts the container on the yard at EC ('Y'),
    // marks the instruction as a LOAD to vessel location type 'V' with the given vessel ID, and
    // moves its work execution to PLANNED in both stage fields.
    private void prepareLoadWorkInstructionToVessel(@NotNull ContainerNaturalKey inContainerNaturalKey,
                                                    @NotNull IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
                                                    String inVesselID,
                                                    @NotNull IEcn4Context inContext) {

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container);
        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'Y');
        mapC.put(ContainerPositionBizMetafield.LOC_ID, "EC");

        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

        Map<MetafieldId, Object> map2 = new HashMap<MetafieldId, Object>();
        // The move kind is stored as the enum's string form, while the discharge side writes the
        // literal DSCH.
        map2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.toString());
        map2.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map2.put(WorkInstructionBizMetafield.LOC_ID, inVesselID);

        DomainModelTestUtil.update(inWorkInstructionNaturalKey, map2, inContext);
        //Move the WI stage to planned
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(),
                                                                                           inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        long moveStage =  WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
        Map<MetafieldId, Object> map3 = new HashMap<MetafieldId, Object>();
        map3.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);   //ToStage
        map3.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);  //ToConfMoveStage

        DomainModelTestUtil.update(workExecution, map3, inContext);
    }

    // These strings also serve as CHE natural keys in prepareCrane, so a crane named K31 and one
    // named K32 must exist.
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    private static final PointOfWorkNaturalKey POW_K32_NK = PointOfWorkNaturalKey.get("K32");
    private static final String LOAD_QUEUE = "Road Queue";
    // prepareCrane compares against this constant to pick the discharge queue type. Every other
    // name gets the load type.
    private static final String DISCH_QUEUE = "Rail Queue";
    private static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
    // Used as the discharge instruction's key, and the next one as the load instruction's key.
    // Both are created on demand if no instruction with that key exists.
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_KH = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);
    // Key of the mock response map entry whose list supplies the dispatch position.
    private static final String YC_REQUEST_DECK_ON_DISPATCH = "4";
}
