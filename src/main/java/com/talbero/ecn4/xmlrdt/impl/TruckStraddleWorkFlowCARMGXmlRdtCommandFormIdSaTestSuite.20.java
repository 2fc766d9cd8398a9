package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        // OPTIMIZE is written as its ordinal in a Long, so reordering PowDispatchMode changes the
        // stored value.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap((MetafieldId) PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())), inContext);

        // The POW field is a CheBizMetafield, yet it is updated on the pointOfWork object itself.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap((MetafieldId) CheBizMetafield.POW, pointOfWork.getKey()), inContext);

        // set the vessel code for the crane
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

        // start the first shift of this POW now and relate it to the work queue
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }

        };

        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
        assertNotNull(workQueue);
        // The read runs only after the work queue is known to exist, so the shift loop can always
        // link it.
        ActionResult<List<WorkShift>> actionResult1 = action.execute();
        actionResult1.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult1.getResultValue();
        // A null or empty shift list leaves no shift started and the queue unlinked, and this
        // happens without any error.
        if (workShifts != null) {
            for (WorkShift shift : workShifts) {
                // Only the first shift owned by this POW is started, for 3600 seconds, and linked
                // as the queue's first related shift. The break skips any later shifts.
                if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();
                    DomainModelTestUtil.update(shift, Collections.singletonMap((MetafieldId) WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift, Collections.singletonMap((MetafieldId) WorkShiftBizMetafield.DURATION, 3600l), inContext);
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap((MetafieldId) WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }


    private void prepareData(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A.1", _workInstructionKeyHolder1, "05083", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5W03B.1", _workInstructionKeyHolder2, "05082", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "5W03H.1", _workInstructionKeyHolder3, "05081", inContext);
        // All three moves get the same prioritization value, so their order comes from other
        // attributes.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
        // Change the move kind and loc-type to load.
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
        DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
    }

    private void validateMarriedState(
            @NotNull String inContainerName, @NotNull String inChassisName,
            boolean inIsMarried, @NotNull IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainerName), inContext);
        assertNotNull(container);
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisName), inContext);
        assertNotNull(chassis);
        //Verify Container Chassis Id
        assertTrue(container.getChassis().equals(chassis.getNaturalKey().toString()) ^ !inIsMarried);
        //Verify UnitCombo
        assertTrue((container.getUnitCombo() == 0) ^ inIsMarried);
        // Marriage means both units carry a nonzero unit combo, and single units carry zero. The
        // XOR flips the check, so one helper covers both the married and the unmarried case.
        assertTrue((chassis.getUnitCombo() == 0) ^ inIsMarried);
    }

    //  Generate CHEs and also Trucks if the che is of a Truck type.
    private void createChes(int inNumberofChes, IEcn4Context inContext, final long inPKeyOffset, final String inNamePattern, final CheKind inCheKind) {
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("150"));
                TestCase.assertNotNull("che does not exist", che);
                DomainModelTestUtil.convertCheKind(che.getNaturalKey(), inCheKind, inContext);

                // set the operating mode for the che kind
                if (CheKind.STRAD.equals(inCheKind)) {
                    // Only STRAD and TRUCK get an operating mode. Any other kind keeps whatever
                    // mode CHE 150 already had.
                    Ecn4Util.setValue(che, "_cheOperatingMode",
                            Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
                } else if (CheKind.TRUCK.equals(inCheKind)) {
                    Ecn4Util.setValue(che, "_cheOperatingMode",
                            Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
                }


                // clone the che
                ICheMapper cheMapper = inContext.getCheMapper();

                for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
                    // Every clone comes from CHE 150 after its kind and operating mode have been
                    // changed, so all clones inherit that kind and mode.
                    IDomainObject newChe = che.replicate(0);
                    // Primary keys are inPKeyOffset + 1 up to inPKeyOffset + inNumberofChes.
                    // Callers must pick offsets whose ranges do not collide.
                    long pKey = inPKeyOffset + cheNumber;
                    Ecn4Util.setValue(newChe, "_key", pKey);
                    // inNamePattern gets the 1-based CHE number, so "T%03d" yields T001, T002, and
                    // so on. Login and dispatch build their names the same way and must match
                    // this.
                    String cheName = String.format(inNamePattern, cheNumber);
                    Ecn4Util.setValue(newChe, "_entityName", cheName);
                    Ecn4Util.setValue(newChe, "_shortName", cheName);
                    Ecn4Util.setValue(newChe, "_fullName", cheName);
                    // The clone is added as a normal CHE rather than a replica before it is put
                    // into the mapper.
                    Ecn4Util.setValue(newChe, "_replicated", false);
                    cheMapper.add((Che) newChe, Updater.ECN4);
                    // The EC state is created with the CHE's own key and then attached, so later
                    // getECState calls find it.
                    CheECState cheECState = DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, pKey, CheECState.class);
                    Ecn4Util.setValue(newChe, "_cheECStateRef", cheECState);

                    if (CheKind.TRUCK.equals(inCheKind)) {
                        // create a new chassis for the truck
                        String chassisName = String.format("C%03d", cheNumber);
                        ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(chassisName);
                        // Chassis keys are the truck key plus 100. Truck ranges wider than 100
                        // would collide with chassis keys.
                        WorkFlowTestUtil.createNewContainer(inContext, pKey + 100, ContainerNaturalKey.get(chassisName), "TTX01");
                        prepareChassis(chassisNaturalKey, inContext);
                    }
                }
            }

            private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext2) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext2);
                TestCase.assertNotNull(container);
                // make the container a chassis
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext2);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext2);
                TestCase.assertTrue(container.isChassis());

            }

        };
        ActionResult<Void> result = creatChes.execute();
        result.throwExceptionIfExists();
    }

    private void verifyTTIdle(boolean inIsFirstContainer, @NotNull IEcn4Context inContext, String inTruckID) {
        // On the first container the truck is expected at the ship, laden and waiting to drop.
        // Otherwise it should be back to idle.
        String formId = inIsFirstContainer ? "FORM_TRUCK_LADEN_AT_DEST" : "FORM_TRUCK_IDLE";
        JobStepStatus jobStepStatus = inIsFirstContainer ? JobStepStatus.AT_SHIP_TO_DROP_CNTR : JobStepStatus.IDLE;
        assertBroadcastMessageReceived(CheNaturalKey.get(inTruckID), StateId.get(formId), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
        assertNotNull(che);
        assertEquals(jobStepStatus, che.getCheECState().getJobStepStateEnum());
    }

    private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        // The upper bound is inclusive and is compared as an absolute CHE number, not as a count
        // from inStartCheNum. Starting at 3 with 5 logs in S003 to S005.
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
            CheNaturalKey cheId = CheNaturalKey.get(String.format("S%03d", cheNumber));
            assertloginStraddle(inContext, cheId);
        }
    }

    private void loginTrucks(int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
            assertloginTruck(inContext, cheNumber);
        }
    }


    private void dispatchTrucks(int inNumberChes, int inNumberWIsPerChe, long inPKeyOffset, IEcn4Context inContext) {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        for (int cheNumber = 0; cheNumber < inNumberChes; cheNumber++) {
            CheNaturalKey cheId = CheNaturalKey.get(String.format("T%03d", cheNumber + 1));
            List<IKeyHolder<WorkInstruction>> wiKeys = new ArrayList<IKeyHolder<WorkInstruction>>();
            for (int wisPerCheIterator = 0; wisPerCheIterator < inNumberWIsPerChe; wisPerCheIterator++) {
                // Each truck takes WI keys from inPKeyOffset + cheNumber*2, counting up by
                // wisPerCheIterator. With an offset of 1000 and two WIs per truck, T001 gets 1000
                // and 1001, and T002 gets 1002 and 1003. If inNumberWIsPerChe is more than 2, key
                // ranges of neighbouring trucks overlap.
                wiKeys.add(WorkInstructionKeyHolder.get(inPKeyOffset + cheNumber * 2 + wisPerCheIterator));
            }
            try {
                // The dispatch outcome is not judged by the exception. The ping asserts that
                // follow check what the truck actually received.
                dispatchRequestProcessor.dispatch(cheId, wiKeys, null);
            } catch (Ecn4Exception e) {
                //noinspection EmptyCatchBlock
            }
            // The ping is retried for up to 1000, so the dispatched work can appear after the call
            // has returned.
            assertMessageRequestRetryResponseXPath(getclientPingMessage(cheId.toString()), "//work[@count='" + inNumberWIsPerChe + "']", 1000, inContext);
            // each dispatched WI is planned
            for (int workIndex = 1; workIndex <= inNumberWIsPerChe; workIndex++) {
                // XPath positions start at 1, so workIndex runs from 1 to inNumberWIsPerChe
                // inclusive.
                assertMessageRequestRetryResponseXPath(getclientPingMessage(cheId.toString()), "//work/job[" + workIndex + "][@moveStage='PLANNED']", 1000, inContext);
            }
        }

    }

    private void assertStraddlesDispatched(int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(String.format("S%03d", cheNumber));
            String cheID = cheNaturalKey.value();
            assertStraddleDispatched(cheID, inContext);
        }
    }

  
    private void jobListStraddles(int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(String.format("S%03d", cheNumber));
            String cheID = cheNaturalKey.value();
            jobListStraddle(inContext, cheID);
        }
    }

    //form_login_
    private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
        String cheID = inCheNaturalKey.value();
        // Login leaves the straddle in FORM_UNAVAILABLE, and only the later AVAL='A' message
        // brings it to the job list. The two messages must be sent in this order.
        String inputMsg2 = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                "  <che CHID='" + cheID + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg2,
                "/message[@formId='FORM_UNAVAILABLE']", inContext);

        String inputMsg3 =
                "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // Once it is available, the straddle must be idle and working.
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }


    private void jobListStraddle(
            @NotNull IEcn4Context inContext, @NotNull String inCheID) throws SAXException, IOException, XpathException {
        // The job list request is sent from FORM_IDLE and must answer with FORM_JOB_LIST.
        String inMessage0 =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inMessage0,
                "/message[@formId='FORM_JOB_LIST']", inContext);


    }

    protected void assertStraddleDispatched(
            @NotNull String inCheID,
            @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);

        assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
                "//displayMsg[contains(.,'No Error')]",
                inContext);
        // A dispatched straddle is expected to hold exactly one work item.
        assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
                "/message/che/work[@count='1']", inContext);


    }

    //truck_login
    private void assertloginTruck(IEcn4Context inContext, int inCheNumber) throws SAXException, IOException, XpathException {
        CheNaturalKey cheNaturalKey = CheNaturalKey.get(String.format("T%03d", inCheNumber));
        String chassisID = String.format("C%03d", inCheNumber);
        String cheID = cheNaturalKey.value();
        // Truck login follows the same two-step order as straddle login, but uses the truck forms.
        String inputMsg2 = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                "  <che CHID='" + cheID + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg2,
                "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

        String inputMsg3 =
                "<message type='2632' MSID='8' formId='FORM_TRUCK_UNAVAILABLE'>" +
                        "  <che CHID='" + cheID + "' TRAL='" + chassisID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg3,
                "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisID), inContext);
        ContainerPosition chassisPosition = chassis.getPosition();
        // After login the truck's chassis must sit in a slot named after the CITC block purpose.
        assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
    }

    //PING DISPATCH
    private String getclientPingMessage(@NotNull String inTTId) {
        // This is a ping message carrying only the CHE id. Its reply shows the current work and
        // any display messages.
        String inputMsg1 =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + inTTId + "'/>" +
                        "</message>";
        return inputMsg1;
    }

    /**
     * Interface for testing multiple Ch{es}
     */
    private interface ValidateTest {
        void doValidate(int inCheNumber, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException;
    }

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126587081L);
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    private static final CheNaturalKey CHE_150_NK = CheNaturalKey.get("150");
    private static final CheNaturalKey CHE_151_NK = CheNaturalKey.get("151");
    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    private final ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
    // These are fixed negative keys for the cab and tail work instructions. The other WI key
    // holders are also negative.
    private static final long CAB_1_KEY = -500;
    private static final long TAIL_2_KEY = -501;
    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(CAB_1_KEY);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(TAIL_2_KEY);
    private static final String UN_USED_POSITION_1 = "B20A.1";
    private static final String UN_USED_POSITION_2 = "B20B.1";
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");


    private static final Logger LOGGER = Logger.getLogger(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);
}
