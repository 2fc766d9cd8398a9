/*
 * Drives straddle-and-truck container workflows end to end against an in-memory context. It sends
 * XML request strings for each machine, feeds crane events through the BentoNode event processor,
 * and asserts on reply XPaths, broadcast forms and domain-object state. Each test builds a
 * CacheTemplate whose execute method creates CHEs by cloning che 150, prepares work instructions
 * and the K31 crane, logs the machines in, dispatches trucks directly through
 * DispatchRequestProcessor, and then steps trucks and straddles through their forms. The inner
 * template classes hold the discharge, load, rehandle and swap flows, and tests change single
 * steps by overriding them. The instance key holders and container keys are shared by all
 * templates, and every flow follows the order prepareData, prepareCrane, login, dispatch.
 */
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
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertFalse;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.framework.configuration.setting.AppSettings;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import junit.framework.Assert;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.xpscache.util.BentoMessageAssert;
import org.jetbrains.annotations.Nullable;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.concurrent.TimeUnit;
import org.apache.log4j.Logger;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import org.jdom.output.Format;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.CheHandler;
import java.util.ArrayList;
import java.util.Iterator;


/**
 * Each test builds a CacheTemplate subclass and calls initAndExecute on it. System properties set
 * by the tests are JVM-global and stay set for later tests. setUp resets the job-list push delay
 * and the extension flag before every method, but it does not reset the swap-check interval that
 * several discharge tests set to "0".
 */
@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * The three work-instruction key holders for the suite's main moves. The prepareData variants
	 * link them with WorkFlowTestUtil.prepareMove to containers TEST0000001 to TEST0000003, and
	 * the dispatch helpers hand them to trucks. Because they are instance fields, every template
	 * created inside one suite instance works on the same three instructions.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Point of work of the crane that every flow loads to or discharges from. prepareCrane also
	 * looks up a che with the same name, "K31", and asserts that both objects exist, so the yard
	 * loaded by the bootstrap has to supply them.
	 */
	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
	/**
	 * Name patterns, each formatted with a one-based machine or job number. For 3 they give
	 * "S003", "T003", "C003", "TTX03", "TEST0000003", "TEST0001003", "5W03A.1" and "5V03A.1". Many
	 * methods write the same pattern strings as literals rather than using these constants, so
	 * changing a pattern here does not change those methods.
	 */
	private static final String STRADDLE_PATTERN = "S%03d";
	private static final String TRUCK_PATTERN = "T%03d";
	private static final String CHASSIS_PATTERN = "C%03d";
	private static final String TTX_PATTERN = "TTX%02d";
	private static final String CONTAINER_PATTERN = "TEST0000%03d";
	private static final String CONTAINER_DISCHARGE_PATTERN = "TEST0001%03d";
	private static final String CONTAINER_LOC_PATTERN = "5W%02dA.1";
	private static final String WI_LOC_PATTERN = "5V%02dA.1";

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001"); // 2x20 vesel load
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    /**
     * Natural key of the work queue. prepareCrane points this queue's first related shift at the
     * crane's current work shift.
     */
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");

    /**
     * Existing ches that tests use directly instead of creating them with createChes. The 2x20 and
     * lift-capacity tests turn them into straddles. createChes also clones che "150" as its
     * template and changes that che's kind on every call, so tests that need 150 as a straddle
     * convert it after creating their trucks.
     */
    private static final CheNaturalKey CHE_151_NK = CheNaturalKey.get("151");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private static final CheNaturalKey CHE_150_NK = CheNaturalKey.get("150");

	// container and tasks/WIs:

	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
	/**
	 * Containers and instructions for testSlotNotBlockedByLadenUTR. prepareMoves creates the cab
	 * and tail containers with keys -500 and -501, which are the same values held by the two key
	 * holders below. The first move in the list gets the cab container and every other move gets
	 * the tail.
	 */
	private final ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

	/**
	 * The two UTRs dispatched in testSlotNotBlockedByLadenUTR: 701 takes the cab move and 702 the
	 * tail move, each in its own dispatch call.
	 */
	private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");

    /**
     * Vessel discharge flow. The containers start on the vessel, and the crane discharges each one
     * onto an empty truck through a BentoNode vesselDischarge event. The truck then drives laden
     * to a yard lane, a straddle is dispatched to collect the container, and doComplete finishes
     * the first job. Straddle and truck counts come from the two overridable getters, so
     * subclasses can run the same loop with two of each and replace doComplete,
     * assertPlaceContainerOnTT or dispatchJobToTT.
     */
    private class DischargeCacheTemplate extends CacheTemplate {

        DischargeCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        protected int getNumberStraddles() {
            return 1;
        }

        /**
         * With the default counts only T001, C001 and S001 are created. A subclass returning 2
         * here also gets T002, which dispatchJobToTT gives work instruction 2 and
         * assertPlaceContainerOnTT gives TEST0000002.
         */
        protected int getNumberTTs() {
            return 1;
        }

        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }
        
        /**
         * Runs the discharge per truck in a fixed order: the pickup ping, the empty drive to the
         * ship, the discharge onto the chassis, the drop-off ping, the laden drive to the lane,
         * and then the straddle's job request. Each straddle asks for work only after its truck is
         * laden at its lane, and its dispatch check then expects a FORM_DISPATCH broadcast with
         * exactly one job.
         */
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            IEcn4Context context = inBootstrap.getContext();

            //Creates default set of straddles and trucks
            createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
            // Straddles get keys 2001 upwards and trucks 4001 upwards, each key being the offset
            // plus the one-based number. Every truck also gets a chassis named C001 upwards, which
            // the marriage checks later rely on.
            createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
            prepareData(context);
            //Prepare Crane
            prepareCrane(context, POW_K31_NK);
            //login straddles and trucks
            loginStraddles(1, getNumberStraddles(), context);
            loginTrucks(getNumberTTs(), context);
            dispatchJobToTT(context);
            // Pings to figure out what gets displayed
            for (int truckID = 1; truckID <= getNumberTTs(); truckID++) {
                // Before the truck moves, its ping must show a 'from' position in area K31 with
                // area type Vessel, which places the pickup at the crane.
                String ttName = String.format("T%03d", truckID);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='from'][@AREA='K31']", context);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='from'][@AREA_TYPE='Vessel']", context);
                // Drive the TTs empty to ship
                assertDriveTTEmptyToShip(context, ttName, "5W");
                // Discharge the container onto the truck's chassis
                assertPlaceContainerOnTT(context, truckID);
                // After the discharge the truck's 'to' position must be the TTX area with type
                // YardRowWheeled, the yard slot it drives to next.
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='to'][@AREA='TTX']", context);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='to'][@AREA_TYPE='YardRowWheeled']", context);
                // Drive the TTs laden to dest
                assertDriveTTLadenToDest(context, ttName, "5W03", Integer.toString(truckID));
                // The lane passed just above is the truck number, so truck 2 ends at TTX02. The
                // straddle with the same number is then asked for work and must be dispatched with
                // a single job.
                String straddleName = String.format("S%03d", truckID);
                jobListStraddle(context, straddleName);
                assertStraddleDispatched(straddleName, context);
            }
            // Only the first job is completed. With more trucks, the other containers stay on
            // their trucks unless a subclass's doComplete deals with them, as the
            // lift-from-different-truck tests do.
            doComplete(context, 1);
        }

        /**
         * Completes the straddle job for TEST0000001 and checks what that does to the truck and
         * chassis. The message hard-codes S001 and TEST0000001; the number argument only chooses
         * the chassis name, so 1 checks C001.
         */
        protected void doComplete(IEcn4Context inContext, int inCheID) throws SAXException, IOException, XpathException {
            String chassisName = String.format("C%03d", inCheID);
            validateMarriedState(_containerNaturalKey1.toString(), chassisName, true,inContext);
            //Complete job
            String retap = "<message type='2635' MSID='8'>" +
                           "  <che CHID='S001' action='C'>" +
                           "    <container EQID='TEST0000001'/>" +
                           "  </che>" +
                           "</message>";
            // When the straddle reports the job complete it returns to FORM_JOB_LIST. T001 must
            // then be broadcast FORM_TRUCK_IDLE with job step IDLE, and the container must no
            // longer be married to the chassis.
            assertMessageRequestResponseXPath(retap, "/message[@formId='FORM_JOB_LIST']", inContext);
            verifyTTIdle(false, inContext, "T001");
            // the container is no longer married to the chassis
            validateMarriedState(_containerNaturalKey1.toString(), chassisName, false, inContext);
        }

        /**
         * Truck 1 receives TEST0000001 and every other truck TEST0000002, matching the
         * instructions dispatchJobToTT gives them. The marriage check before and after the event
         * shows that the discharge event itself married the container to the truck's chassis.
         */
        protected void assertPlaceContainerOnTT(IEcn4Context inContext, int inTTId) throws SAXException, IOException, XpathException {
            String ttName = String.format("T%03d", inTTId);
            String chassisName = String.format("C%03d", inTTId);
            ContainerNaturalKey containerKey = inTTId == 1 ? _containerNaturalKey1 : _containerNaturalKey2;
            validateMarriedState(containerKey.toString(), chassisName, false, inContext);
            //Discharge the container onto the truck
            assertBentoDischarge(inContext, null, ttName, 0, containerKey);
            // The event was sent without a loc slot and with slot on carriage 0. The truck must
            // still be moved to FORM_TRUCK_LADEN_TO_DEST, and its next ping must report no error.
            assertBroadcastMessageReceived(CheNaturalKey.get(ttName), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            //The truck's ping should report no error
            assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//displayMsg[contains(.,'No Error')]", inContext);
            validateMarriedState(containerKey.toString(), chassisName, true, inContext);
        }
        
        /**
         * Reports the laden truck at a yard row with an explicit lane. The reply must be
         * FORM_TRUCK_LADEN_AT_DEST, and the truck's location must become the lane's slot: lane "2"
         * gives TTX02. A lane that is not a number makes Integer.parseInt throw before the
         * location check.
         */
        private void assertDriveTTLadenToDest(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='" + inTTId + "' action='B'>" +
                    "    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
                    "  </che>" +
                    "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
            String ttxPosition = String.format("TTX%02d", Integer.parseInt(inLane));
            assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//che[@location='" + ttxPosition + "']", inContext);
        }

        /**
         * The position carries no lane, so the truck is left TO_SHIP_TO_COLLECT_CNTR with last
         * position "Y:5W", built from the PPOS, even though the reply switches to
         * FORM_TRUCK_EMPTY_AT_ORIGIN.
         */
        private void assertDriveTTEmptyToShip(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='" + inTTId + "' action='B'>" +
                    "    <position PPOS='" + inPpos + "'/>" +
                    "  </che>" +
                    "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
            TestCase.assertNotNull(che);
            CheECState cheECState = che.getCheECState();
            TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
            TestCase.assertEquals("Y:5W", cheECState.getLastPosition());
        }

        /**
         * Truck 1 gets work instruction 1, and every higher truck gets work instruction 2, one
         * instruction per truck. Any Ecn4Exception is caught per truck, so later trucks are still
         * dispatched after one fails.
         */
        protected void dispatchJobToTT(IEcn4Context inContext) {
            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            for (int truckID = 1; truckID <= getNumberTTs(); truckID++) {
                String ttName = String.format("T%03d", truckID);
                try {
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(ttName),
                            Arrays.<IKeyHolder<WorkInstruction>>asList(truckID == 1 ? _workInstructionKeyHolder1 :
                                    _workInstructionKeyHolder2), null);
                } catch (Ecn4Exception inE) {
                    // dispatch failures are ignored
                }
            }
        }

        /**
         * Makes the K31 point of work dispatch in OPTIMIZE mode and gives the crane che the vessel
         * code TESTVSL. It then starts the first work shift owned by that point of work and links
         * the shift to the yard-Admin queue. If no shift belongs to the point of work, nothing
         * after the vessel code is changed.
         */
        private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
            PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
            TestCase.assertNotNull(pointOfWork);
            // The dispatch mode is stored as the enum ordinal boxed as a Long, which is the value
            // type the metafield update receives here.
            DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    new Long(PowDispatchMode.OPTIMIZE.ordinal())), inContext);
            DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

            Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
            TestCase.assertNotNull(crane);
            DomainModelTestUtil.update(crane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
            final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
            // Work shifts are read inside a read action. execute runs it, and
            // throwExceptionIfExists rethrows any failure the action captured, so a mapper error
            // fails the test at that point rather than leaving a null list.
            AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                @Override
                protected void run(ActionResult<List<WorkShift>> inResult) {
                    inResult.setResultValue(workShiftMapper.getAll());
                }
            };
            WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
            TestCase.assertNotNull(workQueue);
            ActionResult<List<WorkShift>> actionResult = action.execute();
            actionResult.throwExceptionIfExists();
            List<WorkShift> workShifts = actionResult.getResultValue();
            if (workShifts != null) {
                // Only the first shift whose owner equals this point of work by key is changed,
                // and then the loop breaks. Its start time becomes the current time and its
                // duration 3600, and the queue's first related shift is set to its key.
                for (WorkShift workShift : workShifts) {
                    if (pointOfWork.equalsByKey(workShift.getOwnerPow())) {
                        Date now = new Date();
                        DomainModelTestUtil.update(workShift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                        DomainModelTestUtil.update(workShift, Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                        DomainModelTestUtil.update(workQueue, Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                        break;
                    }
                }
            }
        }

        /**
         * Builds three discharge moves, from vessel slots 05083, 05082 and 05081 to yard slots
         * 5W03A.1, 5W07D.1 and 5W07E.1, all with prioritisation 'D'. updateContainer then gives
         * each container's position location type 'V', so the containers start on the vessel.
         */
        private void prepareData(IEcn4Context inContext) {
            //Prepare the moves
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "05083", _workInstructionKeyHolder1, "5W03A.1", inContext);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "05082", _workInstructionKeyHolder2, "5W07D.1", inContext);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "05081", _workInstructionKeyHolder3, "5W07E.1", inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
            // One shared map is applied to all three instructions: location type 'Y', move kind
            // DSCH and location id TESTVSL.
            Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
            map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
            map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
            map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
            DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
            DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
            updateContainer(_containerNaturalKey1, inContext);
            updateContainer(_containerNaturalKey2, inContext);
            updateContainer(_containerNaturalKey3, inContext);
        }
    }

    /**
     * Load flow cut down to the lift that causes a swap. Straddles only log in, the lift always
     * takes TEST0000003, and the drop, drive and vessel-load steps do nothing. The only place
     * results are checked is therefore validateTruckState, which
     * testVesselLoadWithStraddleLiftDoingSwap fills in for each table row.
     */
    private class LoadSwapCacheTemplate extends LoadCacheTemplate {

        LoadSwapCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        /**
         * Logs each straddle in and leaves it on FORM_UNAVAILABLE. Availability comes later, from
         * assertJobListStraddle in joblistStradDriveEmptyStradDispatched, one straddle at a time
         * and interleaved with the trucks arriving at their slots.
         */
        @Override
        protected void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
            for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
                String cheId = String.format("S%03d", cheNumber);
                String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                        "  <che CHID='" + cheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

            }
        }

        /**
         * Base straddle count. The table test replaces it per row with the count from
         * StraddleState.
         */
        @Override
        protected int getNumberStraddles() {
            return 2;
        }

        /**
         * A second truck is created only if getWIsPerTruck gives it at least one instruction. With
         * a target state of Not_Exist, which counts 0, there is just T001.
         */
        @Override
        protected int getNumberTTs() {
            return getWIsPerTruck()[1] == 0 ? 1 : 2;
        }

        /**
         * Ignores its container and position arguments and always lifts TEST0000003 by equipment
         * id. S001 was dispatched for truck 1's instruction. Where a second truck exists, its
         * first instruction is number 3, so this lift takes a container that belongs to the other
         * truck's work, and the validators check what the server made of that.
         */
        @Override
        protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {

            String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + inStradleId + "' action='L'>" +
                    "   <container EQID='TEST0000003' />" +
                    "  </che>" +
                    "</message>";
            // The lift's own reply is not checked. Both pings after it must show 'Lifted' and
            // TEST0000003 in their display message.
            sendRequest(inputMsg, inContext);

            assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted')]", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'TEST0000003')]", inContext);
        }

        /**
         * The drop, drive, truck-state and vessel-load steps are blanked, so execute stops right
         * after the lift. The anonymous subclass built per table row provides validateTruckState
         * again.
         */
        @Override
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, @NotNull String inLane, @NotNull boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            // Intentionally empty.
        }

        @Override
        protected void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
            // Intentionally empty.
        }

        @Override
        protected void validateTruckState(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, InterruptedException {
            // Intentionally empty.
        }

        @Override
        protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            // Intentionally empty.

        }
    }

    /**
     * Single-truck load flow in which T001's job is dispatched through the list overload before
     * the straddle asks for work. The three rehandle tests override prepareData to add a blocking
     * container, and override assertStraddleDispatched to expect and carry out the rehandle before
     * the normal dispatch check.
     */
    private class RehandleLoadCacheTemplate extends LoadCacheTemplate {

        RehandleLoadCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected int getNumberStraddles() {
            return 1;
        }

        @Override
        protected int getNumberTTs() {
            return 1;
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        /**
         * Order matters here. The straddle asks for work first, and truck T001 then reaches lane 3
         * (TTX03). Only after that is the straddle checked as dispatched, and the rehandle tests
         * hook their extra steps into that check.
         */
        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception, InterruptedException {
            IEcn4Context context = inBootstrap.getContext();

            createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
            createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
            prepareData(context);
            prepareCrane(context, POW_K31_NK);
            loginStraddles(1, getNumberStraddles(), context);
            loginTrucks(getNumberTTs(), context);
            // Only instruction 1 goes to T001. test2X20VesselLoad overrides this overload so that
            // two instructions are sent whatever list is passed.
            dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
            jobListStraddle(context, "S001");
            final String lane = "3";

            assertDriveTTEmptyToRow(context, "T001", "5W", lane);

            assertStraddleDispatched("S001", context);
            // Strad lifts
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");

            // The lane "3" matches the lane the truck drove to above. After the drop, chassis C001
            // must sit in the CITC slot and be married to TEST0000001.
            assertDropContainerToTruck("TEST0000001", context, 1, "3", false);
            assertDriveEmptyToRow(context, "T001");

            // After the drive to K31, the truck's 'to' position must name the crane K31 in an area
            // of type Vessel.
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);

            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            // false marks this as the truck's only or second container, so the full load sequence
            // runs, down to the truck going idle after the move stage is set to COMPLETE.
            loadContainerToVessel(1, false, "TEST0000001", context, _workInstructionKeyHolder1);


        }

    }

    /**
     * Base vessel-load flow and toolbox. The containers move from yard to vessel: the truck waits
     * at a lane slot, the straddle lifts the container and drops it onto the truck, the truck
     * drives to K31, and the load is confirmed by a slot update, a BentoNode event and a
     * move-stage update. Subclasses override single steps. getWIsPerTruck, getTargetTruckState and
     * truckLadenWith1 steer the multi-truck dispatch used by the swap table.
     */
    private class LoadCacheTemplate extends CacheTemplate {

        LoadCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        protected int getNumberStraddles() {
            return 1;
        }

        protected int getNumberTTs() {
            return 1;
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        /**
         * With the defaults, one straddle and one truck move TEST0000001 from 5W03A.1. The drop
         * uses lane "1" because joblistStradDriveEmptyStradDispatched parks truck n at lane n.
         */
        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception, InterruptedException {
            IEcn4Context context = inBootstrap.getContext();

            createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
            createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
            prepareData(context);
            prepareCrane(context, POW_K31_NK);
            loginStraddles(1, getNumberStraddles(), context);
            loginTrucks(getNumberTTs(), context);
            // Uses the per-truck overload that takes a count. Unlike the list overload, it lets
            // Ecn4Exception propagate out of execute.
            dispatchJobToTT(context, getNumberTTs());
            joblistStradDriveEmptyStradDispatched(context, getNumberStraddles(), getNumberTTs());

            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");

            assertDropContainerToTruck("TEST0000001", context, 1, "1", false);
            assertDriveEmptyToRow(context, "T001");

            // The default check is the K31/Vessel 'to' position. The swap table test replaces it
            // with its ValidateTest.
            validateTruckState(context);

            loadContainerToVessel(1, false, "TEST0000001", context, _workInstructionKeyHolder1);

        }
        // Delegates to the enclosing test suite's straddle login.
        protected void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginStraddles(inStartCheNum, inNumberofChes, inContext);
        }

        /**
         * Interleaves straddle availability and truck arrival for each truck number n. Straddle n
         * asks for work if it exists, and truck n reports at lane n unless it is the second truck
         * in Dispatched_1_NotAtTZ. Its job step is checked, and straddle n must then be dispatched
         * with one job. With two trucks and one straddle: S001 asks, T001 reaches TTX01, S001 is
         * dispatched; T002 then reaches TTX02, but no straddle is checked for it.
         */
        private void joblistStradDriveEmptyStradDispatched(IEcn4Context inContext, int inNumberStraddles, int inNumberTTs) throws SAXException, IOException, XpathException {

            // Temporarily set lane prioritization of the second WI to 'X'; it is set back to 'D' below,
            // before the final straddle is asked for work.
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);

            for (int cheNumber = 1; cheNumber <= inNumberTTs; ++cheNumber) {
                // Ask each straddle for jobs, starting with 1, but only as many as there are logged in straddles.
                if (cheNumber <= inNumberStraddles) {
                    assertJobListStraddle(cheNumber, inContext);
                }

                // Check whether the truck is expected to be at its TZ slot.
                boolean isTruckAtTZ = getIsTruckAtTZ(cheNumber);
                String truckName = String.format("T%03d", cheNumber);
                // The guard means the log text is only formatted when INFO logging is enabled.
                if (LOGGER.isInfoEnabled())
                {
                    LOGGER.info(String.format("Truck %s %s at the TZ slot", truckName, isTruckAtTZ ? "is" : "is not"));
                }
                // Ask the truck for work only when it is at the TZ slot.
                if (isTruckAtTZ)
                {
                    String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                            "  <che CHID='" + truckName + "' action='B'>" +
                            "    <position PPOS='5W' lane='" + Integer.toString(cheNumber) + "'/>" + //Lane doesn't matter, just needs to be there
                            "  </che>" +
                            "</message>";
                    // The truck must move to FORM_TRUCK_EMPTY_AT_ORIGIN and its next ping must
                    // report no error. Only then is its job step read from the domain object.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(truckName), "//displayMsg[contains(.,'No Error')]", inContext);
                }

                // Double check the dispatched state of the truck; a truck not at its TZ slot is still on its way to the row.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckName), inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(isTruckAtTZ ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR: JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

                // At the TZ slot the last position is the truck's own lane slot.
                if (isTruckAtTZ)
                {
                    int lane = cheNumber;
                    // Lane n maps to slot TTX0n with a "Y:" prefix, so truck 2 must show
                    // "Y:TTX02".
                    TestCase.assertEquals(String.format("Y:TTX%02d", lane), cheECState.getLastPosition());
                }

                // While the truck is in that TZ slot, our straddle should be dispatched.
                // Verify a broadcast was made, and that the straddle still responds to a client ping.
                if (cheNumber <= inNumberStraddles) {
                    String cheId = String.format("S%03d", cheNumber);
                    assertBroadcastMessageReceived(CheNaturalKey.get(cheId), StateId.get("FORM_DISPATCH"), inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(cheId), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
                    // A work count of 1 means the straddle holds exactly one job, the one for the
                    // truck that just arrived.
                    assertMessageRequestResponseXPath(getclientPingMessage(cheId), "/message/che/work[@count='1']", inContext);
                }
            }

            // Set it back now, so the third straddle can get the job.
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

            // The last straddle is supposed to verify there is now a job.
            if (inNumberStraddles == 3)
            {
                assertJobListStraddle(inNumberStraddles, inContext);
            }
        }
        // Is the truck actually arrived at TZ? Only truck 2 in the Dispatched_1_NotAtTZ state is not.
        private boolean getIsTruckAtTZ(int inCheNumber) {
            if (inCheNumber == 2)
            {
                TruckState targetTruckState = getTargetTruckState();
                if(TruckState.Dispatched_1_NotAtTZ.equals(targetTruckState))
                {
                    return false;
                }
            }
            return true;
        }


        /**
         * Lifts whatever sits at the position, for a rehandle. No equipment id is sent, so the
         * container argument is not used and the server resolves the container from the slot.
         */
        protected void assertPDSLiftRehandleContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + inStradleId + "' action='L'>" +
                    "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
                    "  </che>" +
                    "</message>";

            // The response is not checked.
            sendRequest(inputMsg, inContext);
        }

        /**
         * Sends availability from FORM_UNAVAILABLE, and the reply must be FORM_JOB_LIST. In
         * LoadSwapCacheTemplate the straddles were only logged in, so this call is also the moment
         * they become available.
         */
        private void assertJobListStraddle(int inCheNumber, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // Ask straddle for jobs, to dispatch it.
            String straddleName = String.format("S%03d", inCheNumber);
            String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                    "  <che CHID='" + straddleName + "'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        }

         // Run a check on truck state. The truck's 'to' position must be area K31 of area type Vessel.
         protected void validateTruckState(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, InterruptedException {
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", inContext);

        }

        /**
         * Writes the container's position directly as a vessel location through the XPS exchange
         * updater, instead of sending a message. TEST0000001 goes to 05082 and any other id to
         * 05083.
         */
        protected void moveContainerToVesselSlot(@NotNull String inContainerId, @NotNull IEcn4Context inContext) {
            // Each of the two containers gets its own vessel slot.
            String vesselSlot;
            if (inContainerId.equals("TEST0000001"))
            {
                vesselSlot = "05082";
            }
            else
            {
                vesselSlot = "05083";
            }
            DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inContainerId),
                    vesselSlot, AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.XPS_EXCH_LANE_RCVL, inContext);
        }

        // Sets the move stage of the work execution to complete.
        protected void setMoveStageComplete(@NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) {

            WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, inWorkInstructionKeyHolder.getKey(), inContext);
            TestCase.assertNotNull(workExecution);
            // The move stage is written as the XPS ordinal of COMPLETE, cast to long and boxed,
            // through the same XPS updater. The work execution is fetched with the work
            // instruction's key.
            DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) (long) WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), Updater.XPS_EXCH_LANE_RCVL, inContext);
        }

        /**
         * Pauses one second between steps so that asynchronous processing can act before the next
         * check. If the thread is interrupted, the stack trace is printed and the flow continues
         * after a shorter pause.
         */
        protected void sleepOne() {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException inE) {
                inE.printStackTrace();
            }
        }
        /**
         * For the first container of a twin, only the slot update and a laden-at-destination check
         * run, because the truck still carries the second container. Otherwise the container must
         * then be divorced from the chassis, the load event must succeed, and the truck must stay
         * idle after the move stage is set to COMPLETE. The key holder is used only for
         * setMoveStageComplete.
         */
        protected void loadContainerToVessel(int inCheNumber, boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            String chassisName = String.format("C%03d", inCheNumber);
            String truckID = String.format("T%03d", inCheNumber);

            // container still married here.
            validateMarriedState(inContainerId, chassisName, true, inContext);

            moveContainerToVesselSlot(inContainerId, inContext);
            // One-second pauses separate the slot update, the idle check and the later updates, so
            // that each reaction can arrive before it is asserted.
            sleepOne();

            verifyTTIdle(inIsFirstContainer, inContext, truckID);

            sleepOne();

            if (!inIsFirstContainer) {
                validateMarriedState(inContainerId, chassisName, false, inContext);

                sleepOne();

                validateLoadBento(inContext, inContainerId);

                verifyTTIdle(inIsFirstContainer, inContext, truckID);

                // We must set the move stage complete!
                sleepOne();
                setMoveStageComplete(inContext, inWorkInstructionKeyHolder);

                sleepOne();
                verifyTTIdle(inIsFirstContainer, inContext, truckID);
            }
        }

        // Drives the truck to K31 and expects it to be at the ship to drop the container.
        protected void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' MSID='2'>" +
                    "  <che CHID='" + inTTId + "' action='B'>" +
                    "    <position PPOS='K31' JPOS='CTR'/>" +
                    "  </che>" +
                    "</message>";

            // The reply must be FORM_TRUCK_LADEN_AT_DEST, and the truck's job step
            // AT_SHIP_TO_DROP_CNTR, meaning the truck is waiting at the crane with its load.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
            TestCase.assertNotNull(che);
            TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
        }

        /**
         * Builds the drop of the straddle's load onto the truck with the same number, addressed by
         * the truck's CHID with PPOS NO_SLOT. For 2 that is S002 dropping onto T002. Tests
         * override this to drop into a slot, or to complete the job instead.
         */
        protected String getStraddleDropMessage(int inCheID){
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inCheID);

            return "<message type='2630' MSID='8'>"
                    + "  <che CHID='" + straddleName + "' action='D'>"
                    + "    <position PPOS='NO_SLOT' CHID='" + ttName + "' JPOS='CTR' />"
                    + "  </che>"
                    + "</message>";
        }

        // The straddle drops on the truck.
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, @NotNull String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            // Straddle, truck and chassis all use the inCheID number. The check before the drop
            // looks only at the container's side of the marriage, so it also holds when the
            // chassis already carries a first container. After the drop, validateMarriedState
            // checks both sides.
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inCheID);
            String chassisName = String.format("C%03d", inCheID);

            // container not married yet.

            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID);

            // After the drop the straddle returns to its job list. Its ping may show either a 'set
            // to' message or 'No Error'.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            assertMessageRequestResponseXPath(getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);


            // Hook for the truck check. The default expects FORM_TRUCK_LADEN_TO_DEST, and
            // twin-aware overrides expect FORM_TRUCK_EMPTY_AT_ORIGIN when the container is the
            // truck's first.
            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            validateMarriedState(inContainerID, chassisName, true, inContext);


            // Double check that the chassis is at the CITC slot.
            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition;
            chassisPosition = chassis.getPosition();
            // The chassis is expected in the slot named by XpsLogicalBlockPurpose.CITC, the same
            // slot assertloginTruck sees at login.
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());

        }

        /**
         * Exclusive-or checks. If married is expected, the container's chassis must equal the
         * chassis name and its unit combo must be non-zero. If not, the names must differ and the
         * combo must be 0. Only the container side is checked, not the chassis's own combo.
         */
        protected void validateContainerMarriedState(@NotNull String inContainerName, @NotNull String inChassisName, boolean inValidateMarried, @NotNull IEcn4Context inContext) {

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainerName), inContext);
            TestCase.assertNotNull(container);
            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisName), inContext);
            TestCase.assertNotNull(chassis);

            // Married: the container names the chassis and has a unit combo.
            TestCase.assertTrue(container.getChassis().equals(chassis.getNaturalKey().toString()) ^ !inValidateMarried);

            TestCase.assertTrue(container.getUnitCombo() == 0 ^ inValidateMarried);
        }

        /**
         * The lane and first-container flag are ignored here. The overrides in the twin templates
         * branch on the flag.
         */
        protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            // The truck is expected to be laden to destination, for the first and the second container alike.
            assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        }

        /**
         * Lifts by equipment id, with the position as a child element of the container. The reply
         * is not asserted; the two pings afterwards must each carry 'Lifted' and the container id
         * in displayMsg.
         */
        protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + inStradleId + "' action='L'>" +
                    "   <container EQID='" + inContainerID + "'>" +
                    "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
                    "   </container>" +
                    "  </che>" +
                    "</message>";

            // The response is not checked here.
            sendRequest(inputMsg, inContext);

            // The straddle's display shows the lift and the container id.
            assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted')]", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'" + inContainerID + "')]", inContext);

        }
        /**
         * Drops the straddle's load at a yard position without checking the reply. The rehandle
         * tests use it to put TEST0000004 down at 5W03H.2.
         */
        protected void assertPDSDropContainer(IEcn4Context inContext, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + inStradleId + "' action='D'>" +
                    "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
                    "  </che>" +
                    "</message>";

            // The response is not checked.
            sendRequest(inputMsg, inContext);
        }

        // Dispatches each truck its share of the work instructions, two slots per truck.
        private void dispatchJobToTT(IEcn4Context inContext, int inNumberTTs) throws Ecn4Exception {
            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

            // getWIsPerTruck holds the instruction counts for truck 1 and truck 2, and each
            // truck's slice of keyHolders starts two places after the previous one. Truck 1 takes
            // from index 0 and truck 2 from index 2, so counts {1,2} give T001 instruction 1 and
            // T002 instructions 3 and 4. A count of 0 skips that truck. A count above 2, or a
            // third truck, would index past the four holders.
            int[] wisPerTruck = getWIsPerTruck();

            List<IKeyHolder<WorkInstruction>> keyHolders = Arrays.asList(
                    _workInstructionKeyHolder1, _workInstructionKeyHolder2, _workInstructionKeyHolder3, _workInstructionKeyHolder4
            );

            for (int cheNumber = 1; cheNumber <= inNumberTTs; ++cheNumber) {
                String ttName = String.format("T%03d", cheNumber);
                int numWIsPerTruck = wisPerTruck[cheNumber - 1];
                if (numWIsPerTruck > 0) {
                    int arrayIndex = (cheNumber - 1) * 2;
                    dispatchRequestProcessor.dispatch(
                            CheNaturalKey.get(ttName),
                            keyHolders.subList(arrayIndex, arrayIndex + numWIsPerTruck),
                            null
                    );

                    // For a truck that truckLadenWith1 selects, the work execution of its second
                    // instruction has _moveStage set to 2 by reflection, directly on the object
                    // and without an update through the helpers.
                    if (truckLadenWith1(cheNumber)) {
                        IKeyHolder<WorkInstruction> ladenWIKey = keyHolders.get(arrayIndex + 1);
                        WorkInstruction ladenWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, ladenWIKey.getKey(), inContext);
                        WorkExecution ladenWE = ladenWI.getWorkExecution();
                        Ecn4Util.setValue(ladenWE, "_moveStage", 2L);
                    }
                }
            }
        }
        // Dispatches the given work instructions to a single truck.
        protected void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {

            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            // A failed dispatch is dropped here. It shows up only later, as a form or job-step
            // assertion that fails.
            try {
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
            } catch (Ecn4Exception inE) {
                // dispatch failures are ignored
            }
        }

		/**
		 * Same crane preparation as the other prepareCrane copies: OPTIMIZE dispatch on K31,
		 * vessel code TESTVSL on the crane, and the first shift of the point of work started now
		 * with duration 3600 and linked to the yard-Admin queue.
		 */
		private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

			final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
					inPointOfWorkNaturalKey, inContext);
			TestCase.assertNotNull(pointOfWork);

			//Set dispatch mode to OPTIMIZE
			DomainModelTestUtil.update(pointOfWork,
					Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
							Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())),
					inContext);

			DomainModelTestUtil.update(pointOfWork,
					Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

			final Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);

			TestCase.assertNotNull(crane);

			DomainModelTestUtil.update(crane,
					Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
			final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

			final AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
				@Override
				protected void run(ActionResult<List<WorkShift>> inResult) {
					inResult.setResultValue(workShiftMapper.getAll());
				}
			};

			final WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);

			TestCase.assertNotNull(workQueue);

			// The shift list is read in one action before any shift is changed. A null list leaves
			// the shifts and the queue untouched.
			final ActionResult<List<WorkShift>> actionResult = action.execute();
			actionResult.throwExceptionIfExists();
			final List<WorkShift> workShifts = actionResult.getResultValue();
			if (workShifts != null) {
				for (WorkShift shift : workShifts) {
					if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
						// We have a shift at this PROW

						final Date now = new Date();

						DomainModelTestUtil.update(shift,
								Collections.<MetafieldId, Object>singletonMap(
										WorkShiftBizMetafield.START_TIME, now), inContext);

						DomainModelTestUtil.update(shift,
								Collections.<MetafieldId, Object>singletonMap(WorkShiftBizMetafield.DURATION,
										3600L), inContext);

						DomainModelTestUtil.update(workQueue,
								Collections.<MetafieldId, Object>singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT,
										shift.getKey()), inContext);

						break;
					}
				}
			}
		}

		/**
		 * The prepareData() method begins by creating a WI for moving a container from yard to vessel.
		 *
		 */
		protected void prepareData(IEcn4Context inContext) {

			// Load moves from yard to vessel: TEST0000001 from 5W03A.1 to 05083, TEST0000002 from
			// 5W07D.1 to 05082 and TEST0000003 from 5W07E.1 to 05081. The fourth container is
			// created below and moved from 5W03C.1 to 05085.
			WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A.1", _workInstructionKeyHolder1,
					"05083", inContext);
			WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5W07D.1", _workInstructionKeyHolder2,
					"05082", inContext);
			WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "5W07E.1", _workInstructionKeyHolder3,
					"05081", inContext);

			//create the fourth container with its work instruction and place it in the yard
			WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, _workInstructionKeyHolder4.getKey(), 3L, 1L, _containerNaturalKey4, "5W03C.1");

			// The fourth container's position is set to 5W03C.1 explicitly before its move is
			// prepared from that slot.
			DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "5W03C.1", inContext);

			WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "5W03C.1", _workInstructionKeyHolder4, "05085", inContext);
			// All four instructions get prioritisation 'D'. joblistStradDriveEmptyStradDispatched
			// later switches instruction 2 to 'X' for a while and then back.
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
			WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder4, 'D', inContext);

			final Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
			// Location type 'V', move kind LOAD and location id TESTVSL make every instruction a
			// load to the test vessel.
			map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
			map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
			map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

			DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
			DomainModelTestUtil.update(_workInstructionKeyHolder4, map, inContext);


		}

		/**
		 * This method asserts that the straddle is dispatched and shows one job.
		 */
		protected void assertStraddleDispatched(@NotNull final String inCheID, @NotNull final IEcn4Context inContext)
				throws SAXException, IOException, XpathException {
			assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);
			// Unlike the suite-level dispatch check, a 'set to' display is accepted as well as 'No
			// Error'.
			assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
			assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);

		}

		/**
		 * Sends a vesselLoad event for crane K31 and vessel TESTVSL with one subject at location
		 * type 'V'. The subject is always at slot 05083, whichever slot moveContainerToVesselSlot
		 * used. The event time is the current time, and the request and response are both logged.
		 */
		protected void validateLoadBento(@NotNull final IEcn4Context inContext, final String inContainerId) {
			BentoNode requestNode = new BentoNode("EcEvent");
			requestNode.addString("eventType", "vesselLoad");
			requestNode.addInstant("eventTime", new Date());
			requestNode.addString("eventChe", "K31");
			requestNode.addString("eventVesselRef", "TESTVSL");
			final BentoNode subjectsNode = new BentoNode("eventSubjects");
			final BentoNode subjectNode = new BentoNode("eventSubject");
			subjectNode.addString("eventEquipment", inContainerId);
			subjectNode.addString("eventLocType", "V");
			subjectNode.addString("eventLocSlot", "05083");
			subjectsNode.addChildNode(subjectNode);
			requestNode.addChildNode(subjectsNode);
			logNode(requestNode, "Bento request");

			final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
			// The request is wrapped by BentoNodeEnvelope.fromMessage with the constant 20010, the
			// same value assertBentoDischarge uses. The reply root must be named "response" and
			// must pass BentoMessageAssert's success check.
			final BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
			logNode(responseNode, "Bento response");
			TestCase.assertEquals("response", responseNode.getName());
			BentoMessageAssert.assertSuccessResponse(responseNode);
		}

		/**
		 * Defaults for the swap table: truck 2 counts as arriving at its slot, each truck takes
		 * one instruction, and no truck is laden in advance. The anonymous subclass in
		 * testVesselLoadWithStraddleLiftDoingSwap overrides all three per row.
		 */
		protected TruckState getTargetTruckState() {
			return TruckState.Dispatched_1;
		}

		protected int[] getWIsPerTruck() {
            final int[] retVal = {1,1};
			return retVal;
		}

		protected boolean truckLadenWith1(final int inTruckNumber) {
			return false;
		}
    }

	/**
	 * Truck set-ups for the swap table. The number is how many work instructions the truck is
	 * dispatched through getWIsPerTruck. Dispatched_1_NotAtTZ dispatches one instruction but stops
	 * truck 2 from reporting at its slot. Dispatched_2_Laden_1 dispatches two and writes a move
	 * stage onto the second.
	 */
	private enum TruckState {
		Not_Exist(0), Dispatched_1(1), Dispatched_1_NotAtTZ(1), Dispatched_2(2), Dispatched_2_Laden_1(2);

		private final int _numberWIsPerTruck;

		TruckState(final int inNumberOfWisPerTruck) {
			_numberWIsPerTruck = inNumberOfWisPerTruck;
		}

		public int getNumberWIsPerTruck() {
			return _numberWIsPerTruck;
		}

	}
    /**
     * Declared after the inner classes that use it. As instance fields, this key holder and
     * _containerNaturalKey4 are set when the suite is constructed, before any template runs.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126587081L);
    private static final Logger LOGGER = Logger.getLogger(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

	/**
	 * Load template whose lift names only a position, so the server has to pick the container at
	 * that slot. The displayMsg checks then confirm which container it chose. The swap templates
	 * below build on this template.
	 */
	private class SwapLoadTemplate extends LoadCacheTemplate {
		SwapLoadTemplate(@NotNull final TestConfiguration inTestConfiguration) {
			super(inTestConfiguration);
		}

		@Override
		protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
			//PDS lift by the straddle at the given position
			final String inputMsg = "<message type='2630' MSID='8'>" +
					"  <che CHID='" + inStradleId + "' action='L'>" +
					"       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
					"  </che>" +
					"</message>";

			sendRequest(inputMsg, inContext);

			assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted')]", inContext);
			assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'" + inContainerID + "')]", inContext);

		}
	}

	/**
	 * One straddle, two trucks. T001 is planned for TEST0000001 and T002 for TEST0000002, but only
	 * T001 reaches a lane. S001 lifts TEST0000002 at 5W07D.1, so the two instructions must swap
	 * with T002 not laden, and T001 takes TEST0000002 to the vessel.
	 */
	private class LoadSingleStraddleTwoITVSwapCaseCacheTemplate extends SwapLoadTemplate {
		LoadSingleStraddleTwoITVSwapCaseCacheTemplate(@NotNull final TestConfiguration inTestConfiguration) {
			super(inTestConfiguration);
		}
		@Override
		protected Ecn4Bootstrap createBootStrap(){

			return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
		}

		@Override
		protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

			final int numberStraddles = 1;
			final int numberTTs = 2;
			final IEcn4Context context = inBootstrap.getContext();
			createChes(numberStraddles, context, 2000, "S%03d", CheKind.STRAD);
			createChes(numberTTs, context, 4000, "T%03d", CheKind.TRUCK);
			prepareData(context);
			prepareCrane(context, POW_K31_NK);
			// Start 1 with count 1, so only S001 is logged in and made available.
			loginStraddles(numberStraddles, 1, context);
			loginTrucks(numberTTs, context);

			//Dispatch job to TT1
			dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

			//Dispatch job to TT2
			dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));

			//Job list for the straddle
			jobListStraddle(context, "S001");

			assertDriveTTEmptyToRow(context, "T001", "5W", "3");

			//Straddle is dispatched
			assertStraddleDispatched("S001", context);

			final String containerIDToBeLifted = "TEST0000002";
			// PDS lift of the second container
			assertPDSLiftContainer(context, containerIDToBeLifted, "S001", "5W07D.1");

			// A swap happens
			assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder2, false, context);

			// After the swap, T001 carries instruction 2, so it receives TEST0000002 at lane 3 as
			// its only container.
			assertDropContainerToTruck("TEST0000002", context, 1, "3", false);

			// T001 is sent to the vessel at K31
			assertDriveEmptyToRow(context, "T001");
			assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
			assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

			// Instruction 1's work execution is the one set to COMPLETE at the end of the load.
			loadContainerToVessel(1, false, containerIDToBeLifted, context, _workInstructionKeyHolder1);
		}
	}

    /**
     * Like the single swap case, but both trucks are parked, at lanes 3 and 5, before S001 lifts
     * TEST0000002. The swap therefore happens between two trucks that are both waiting.
     */
    private class LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate extends SwapLoadTemplate {
        LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;

            final IEcn4Context context = inBootstrap.getContext();
            createChes(1, context, 2000L, "S%03d", CheKind.STRAD);
            createChes(2, context, 4000L, "T%03d", CheKind.TRUCK);

            prepareData(context);
            prepareCrane(context, POW_K31_NK);

            loginStraddles(1, 1, context);
            loginTrucks(2, context);

            dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
            dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));

            jobListStraddle(context, "S001");
            String lane = "3";
            assertDriveTTEmptyToRow(context, "T001", "5W", lane);
            assertStraddleDispatched("S001", context);
            // T002 parks at lane 5 only after S001 has been dispatched, so the straddle's job was
            // chosen while T002 was still driving.
            assertDriveTTEmptyToRow(context, "T002", "5W", "5");

            // Lifting the second container swaps the work instructions of both parked trucks
            assertPDSLiftContainer(context, "TEST0000002", "S001", "5W07D.1");
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder2, false, context);

            assertDropContainerToTruck("TEST0000002", context, 1, lane, false);

            // drive empty to Vessel
            assertDriveEmptyToRow(context, "T001");

            // Load vessel. Send a clientPing and check Pos update messages
            String assertPingMsg0 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg0, "//position[@type='to'][@AREA='K31']", context);
            String assertPingMsg1 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg1, "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            // Load vessel
            loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder1);
        }
    }

    /**
     * One straddle, one truck. S001 first rehandles TEST0000002 from 5W07D.1 to 5W12D.1, then
     * lifts TEST0000001 from 5W03A.1, drops it onto T001 at lane 3, and the truck loads it at K31.
     */
    private class LoadSingleStraddleSingleItvSwapCaseCacheTemplate extends SwapLoadTemplate {
        LoadSingleStraddleSingleItvSwapCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 1;

            final IEcn4Context context = inBootstrap.getContext();
            createChes(1, context, 2000L, "S%03d", CheKind.STRAD);
            createChes(1, context, 4000L, "T%03d", CheKind.TRUCK);

            prepareData(context);
            prepareCrane(context, POW_K31_NK);

            loginStraddles(1, 1, context);
            loginTrucks(1, context);

            dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

            // Straddle CHID S001 job list. This will forward move and rehandle, the drive stopped and moved to Vessel finally
            jobListStraddle(context, "S001");
            String lane = "3";
            assertDriveTTEmptyToRow(context, "T001", "5W", lane);
            assertStraddleDispatched("S001", context);

            // Rehandle
            assertPDSLiftRehandleContainer(context, "TEST0000002", "S001", "5W07D.1");
            // The rehandle completion may be answered with either FORM_DISPATCH or FORM_JOB_LIST.
            assertRehandleComplete("TEST0000002", "S001", "5W12D.1", context);

            // load to TT t01
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            assertDropContainerToTruck("TEST0000001", context, 1, lane, false);

            // drive empty to Vessel
            assertDriveEmptyToRow(context, "T001");


            // Load vessel. Send a clientPing and check Pos update messages
            String assertPingMsg0 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg0, "//position[@type='to'][@AREA='K31']", context);
            String assertPingMsg1 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg1, "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            // Load vessel
            loadContainerToVessel(1, false, "TEST0000001", context, _workInstructionKeyHolder1);
        }
    }

    /**
     * Two straddles and two trucks, each brought in as a pair. S001 lifts TEST0000002, which
     * belongs to T002, and the instructions swap. S002 is then told to fetch TEST0000001 instead,
     * and each truck loads the other's original container.
     */
    private class LoadTwoStraddleTwoItvSwapCaseCacheTemplate extends SwapLoadTemplate {
        LoadTwoStraddleTwoItvSwapCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
            // Sets the same job-list push delay as setUp again when the template is built.
            System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        /**
         * Only forwards to the base implementation.
         */
        @Override
        protected void setMoveStageComplete(@NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) {
            super.setMoveStageComplete(inContext, inWorkInstructionKeyHolder);
        }

        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;

            final IEcn4Context context = inBootstrap.getContext();
            createChes(2, context, 2000L, "S%03d", CheKind.STRAD);
            createChes(2, context, 4000L, "T%03d", CheKind.TRUCK);

            prepareData(context);
            prepareCrane(context, POW_K31_NK);
            loginTrucks(2, context);

            // Pair 1 logs in S001 alone (start 1, count 1) and pair 2 logs in S002 alone (start 2,
            // count 2). Each truck gets one instruction and parks at lane 3 or 5.
            dispatchItvAndChe(1, 1, "T001", "S001", "3", _workInstructionKeyHolder1, context);
            dispatchItvAndChe(2, 2, "T002", "S002", "5", _workInstructionKeyHolder2, context);

            assertPDSLiftContainer(context, "TEST0000002", "S001", "5W07D.1");
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder2, false, context);

            // S002's stored last response must mention TEST0000001, showing it was re-dispatched
            // after the swap, before it lifts that container.
            assertStraddleHasContainer("S002", "TEST0000001", context);
            assertPDSLiftContainer(context, "TEST0000001", "S002", "5W03A.1");

            assertDropContainerToTruck("TEST0000002", context, 1, "3", false);
            assertDropContainerToTruck("TEST0000001", context, 2, "5", false);

            assertDriveEmptyToRow(context, "T001");
            assertDriveEmptyToRow(context, "T002");

            // Load vessel. Send a pings and check Pos update messages.
            String assertPingMsg0 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg0, "//position[@type='to'][@AREA='K31']", context);
            String assertPingMsg1 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg1, "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            String assertPingMsg2 = getclientPingMessage("T002");
            assertMessageRequestResponseXPath(assertPingMsg2, "//position[@type='to'][@AREA='K31']", context);
            String assertPingMsg3 = getclientPingMessage("T002");
            assertMessageRequestResponseXPath(assertPingMsg3, "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            // The loads follow the swap: truck 1 takes TEST0000002 with instruction 2, and truck 2
            // takes TEST0000001 with instruction 1.
            loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(2, false, "TEST0000001", context, _workInstructionKeyHolder1);
        }


        /**
         * Polls the straddle's stored last response until it contains the equipment id, and
         * asserts that waitForEvent reports success. The straddle lookup only asserts that the
         * straddle exists.
         */
        private void assertStraddleHasContainer(@NotNull final String inCheID, @NotNull final String inEQID, final IEcn4Context inContext) {
            Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheID), inContext);
            TestCase.assertNotNull(straddle);
            TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                @Override
                public boolean eventOccured() {
                    String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(inCheID), StateAttributeKey.LAST_RESPONSE, "", inContext);
                    return lastResponseMessage.contains(inEQID);
                }
            }, 500L, 5000L));
        }

        /**
         * Brings one truck and one straddle into play. It logs in straddles numbered inStartCheNum
         * up to inNumberStraddles, dispatches the instruction to the truck, and lets the straddle
         * ask for work. It then parks the truck at the lane, after which the straddle must be
         * dispatched.
         */
        private void dispatchItvAndChe(int inNumberStraddles, int inStartCheNum, String inTruck, String inStraddle, String inLane, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext) throws SAXException, IOException, XpathException {
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));

            // Straddle job list, then the truck drives empty to the row
            jobListStraddle(inContext, inStraddle);
            assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);
            assertStraddleDispatched(inStraddle, inContext);
        }
    }

    /**
     * Swap on drop. S001 lifts TEST0000001 and S002 lifts TEST0000002 as planned, but S002 drops
     * onto T001 instead of T002. The trucks' instructions must then swap with the receiving truck
     * laden, and S001 drops TEST0000001 onto T002.
     */
    private class LoadTwoStraddleTwoItvSwapOnDropSingleCaseCacheTemplate extends SwapLoadTemplate {


        LoadTwoStraddleTwoItvSwapOnDropSingleCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;
            IEcn4Context context = inBootstrap.getContext();

            //Create the CHEs
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.createChes(2, context, (long) 2000, "S%03d", CheKind.STRAD);
            // The outer-class qualifier calls the suite's own helpers explicitly. Trucks get
            // chassis C001 and C002, and che 150 is left as a truck.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.createChes(2, context, (long) 4000, "T%03d", CheKind.TRUCK);

            //Prep the data.
            prepareData(context);
            // Calls the suite-level prepareCrane, which performs the same crane set-up as the
            // template's private copy.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareCrane(context, POW_K31_NK);

            //Login the trucks.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginTrucks(2, context);

            // T001 is paired with S001 at lane 3 and T002 with S002 at lane 5. The trailing
            // arguments are the varargs key holders, one for each truck here.
            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1);
            dispatchItvAndChe(2, 2, "T002", "S002", "5", context, _workInstructionKeyHolder2);


            //Lift the containers with the straddles.
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            // Both straddles now carry their planned containers before any drop happens.
            assertPDSLiftContainer(context, "TEST0000002", "S002", "5W07D.1");

            //Drop the second straddle's container onto the first truck
            assertDropContainerToTruck("TEST0000002", context, 2, 1, "3", false);


            //Sleep
            sleepOne();

            // T002 is checked as the original truck of instruction 2, and T001 as the swapped
            // truck, which is laden after the drop above. After the check each instruction's ITV
            // assignment must name the other truck.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertWorkInstructionsSwapped("T002", _workInstructionKeyHolder2, "T001", _workInstructionKeyHolder1, true, context);

            // S001 then drops onto T002 at lane 5, which completes the cross-over.
            assertDropContainerToTruck("TEST0000001", context, 1, 2, "5", false);


            assertDriveEmptyToRow(context,"T002");
            assertDriveEmptyToRow(context,"T001");

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);


            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T002"), "//position[@type='to'][@AREA='K31']", context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T002"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            // The loads reflect the cross-over: truck 1 takes TEST0000002 with instruction 2, and
            // truck 2 takes TEST0000001 with instruction 1.
            loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(2, false, "TEST0000001", context, _workInstructionKeyHolder1);
        }

        /**
         * Requires both trucks to have a point of work, and requires the two point-of-work keys to
         * be equal.
         */
        protected void assertMatchingTruckPow(@NotNull final String inFirstTruckId, @NotNull final String inSecondTruckId, @NotNull final IEcn4Context inContext) {
            final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFirstTruckId), inContext);
            TestCase.assertNotNull(che1);
            PointOfWork chePow1 = che1.getPow();
            TestCase.assertNotNull(chePow1);

            final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inSecondTruckId), inContext);
            TestCase.assertNotNull(che2);
            PointOfWork chePow2 = che2.getPow();
            TestCase.assertNotNull(chePow2);

            TestCase.assertTrue(chePow1.getKey().equals(chePow2.getKey()));


        }

        /**
         * Drop message with separate straddle and truck numbers: (2, 1) gives S002 dropping onto
         * T001 with PPOS NO_SLOT.
         */
        protected String getStraddleDropMessage(int inCheID, int inTruckID) {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);

            return "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + straddleName + "' action='D'>" +
                    "    <position PPOS='NO_SLOT' CHID='" + ttName + "' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

        }

        /**
         * A first container leaves the truck empty at origin, waiting for the second; any other
         * container must send the truck laden to its destination.
         */
        @Override
        protected void validateTTAfterContainerPlaced(@NotNull final CheNaturalKey inChe, @NotNull final String inLane, @NotNull final IEcn4Context inContext, boolean inIsFirstContainer) {
            if (inIsFirstContainer) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

        /**
         * Like the base drop, except that the straddle number and the truck/chassis number are
         * separate, so a straddle can drop onto another straddle's truck. The marriage and CITC
         * checks apply to the receiving truck's chassis.
         */
        protected void assertDropContainerToTruck(@NotNull final String inContainerID, final IEcn4Context inContext, final int inCheID, final int inTruckID, @NotNull final String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            String chassisName = String.format("C%03d", inTruckID);

            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);

            //Validate the truck that got the container
            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState(inContainerID, chassisName, true, inContext);

            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition = chassis.getPosition();
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        /*
        Log in the straddles, dispatch the jobs to the truck and check that truck and straddle are sent out
         */
        @SafeVarargs
        private final void dispatchItvAndChe(final int inNumberStraddles, int inStartCheNum, final String inTruck, final String inStraddle, final String inLane, final IEcn4Context inContext, final IKeyHolder<WorkInstruction> ... inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            //Login the Straddle
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            // The varargs key holders become one list for a single dispatch, so a truck can be
            // given a twin pair. The method is final so that @SafeVarargs is allowed on it.
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.jobListStraddle(inContext, inStraddle);


            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);

            assertStraddleDispatched(inStraddle, inContext);

        }
    }


    /**
     * T001 has one instruction and T002 has the twin pair 2 and 3. S002 drops TEST0000002 onto
     * T002 as its first container, and S001 drops TEST0000001 onto T002 as well. Instructions 1
     * and 3 must then swap, so S002 is sent for TEST0000003 and drops it onto T001.
     */
    private class LoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCaseCacheTemplate extends SwapLoadTemplate {


        LoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;
            IEcn4Context context = inBootstrap.getContext();

            //Create the CHEs
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.createChes(2, context, (long) 2000, "S%03d", CheKind.STRAD);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.createChes(2, context, (long) 4000, "T%03d", CheKind.TRUCK);

            //Prep the data.
            prepareData(context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareCrane(context, POW_K31_NK);

            //Login the trucks.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginTrucks(2, context);

            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1);
            // T002 is dispatched the twin pair, instructions 2 and 3, in one call.
            dispatchItvAndChe(2, 2, "T002", "S002", "5", context, _workInstructionKeyHolder2, _workInstructionKeyHolder3);


            //Lift the containers with the straddles.
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            assertPDSLiftContainer(context, "TEST0000002", "S002", "5W07D.1");

            //Drop the second straddle's container onto the second truck as its first container
            assertDropContainerToTruck("TEST0000002", context, 2, 2, "5", true);

            //Sleep
            sleepOne();

            // S001's container also goes onto T002, which fills that truck.
            assertDropContainerToTruck("TEST0000001", context, 1, 2, "5", false);

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder3, true, context);

            //Sleep
            sleepOne();

            //Check the straddle is assigned for new JOB.
            assertStraddleDispatched("S002", context);

            assertPDSLiftContainer(context, "TEST0000003", "S002", "5W07E.1");

            //Drop the third container onto the first truck
            assertDropContainerToTruck("TEST0000003", context, 2, 1, "3", false);

            assertDriveEmptyToRow(context,"T002");
            assertDriveEmptyToRow(context,"T001");

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);


            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T002"), "//position[@type='to'][@AREA='K31']", context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T002"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            // T002 loads its first container (true) and then its second. T001 loads TEST0000003
            // with instruction 3.
            loadContainerToVessel(2, true, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(2, false, "TEST0000001", context, _workInstructionKeyHolder1);
            loadContainerToVessel(1, false, "TEST0000003", context, _workInstructionKeyHolder3);
        }


        /**
         * Same drop message builder as the other two-number variants.
         */
        protected String getStraddleDropMessage(int inCheID, int inTruckID) {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);

            return "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + straddleName + "' action='D'>" +
                    "    <position PPOS='NO_SLOT' CHID='" + ttName + "' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";

        }

        @Override
        protected void validateTTAfterContainerPlaced(@NotNull final CheNaturalKey inChe, @NotNull final String inLane, @NotNull final IEcn4Context inContext, boolean inIsFirstContainer) {
            if (inIsFirstContainer) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

        /**
         * Two-number drop onto the receiving truck, with the same checks as the other swap
         * templates.
         */
        protected void assertDropContainerToTruck(@NotNull final String inContainerID, final IEcn4Context inContext, final int inCheID, final int inTruckID, @NotNull final String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            String chassisName = String.format("C%03d", inTruckID);

            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);

            //Validate the truck that got the container
            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState(inContainerID, chassisName, true, inContext);

            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition = chassis.getPosition();
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        /*
        Log in the straddles, dispatch the jobs to the truck and check that truck and straddle are sent out
         */
        @SafeVarargs
        private final void dispatchItvAndChe(final int inNumberStraddles, int inStartCheNum, final String inTruck, final String inStraddle, final String inLane, final IEcn4Context inContext, final IKeyHolder<WorkInstruction> ... inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            //Login the Straddle
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            // The key holders go to the truck as one list, so a twin pair is dispatched in a
            // single call.
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.jobListStraddle(inContext, inStraddle);


            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);

            assertStraddleDispatched(inStraddle, inContext);

        }
    }

	 /**
	  * Twin pairs on both trucks and one straddle: T001 gets instructions 1 and 2, and T002 gets 4
	  * and 3. TEST0000001 goes onto T001 and TEST0000002 onto T002, after which instructions 2 and
	  * 3 must have swapped. S001 then takes TEST0000003 to T001 and TEST0000004 to T002.
	  */
	 private class LoadSingleStraddleTwoItvSwapOnDropTwinCaseCacheTemplate extends SwapLoadTemplate {

        LoadSingleStraddleTwoItvSwapOnDropTwinCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;

            IEcn4Context context = inBootstrap.getContext();

            createChes(2, context, 2000L, "S%03d", CheKind.STRAD);

            createChes(2, context, 4000L, "T%03d", CheKind.TRUCK);

            prepareData(context);

            prepareCrane(context, POW_K31_NK); 

            loginTrucks(2, context);
            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
            // T002 gets its pair without a straddle of its own. It reaches lane 5 only after S001
            // has lifted the second container.
            dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder4, _workInstructionKeyHolder3));

            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            assertDropContainerToTruck("TEST0000001", context, 1, 1, "3", true);

            assertPDSLiftContainer(context, "TEST0000002", "S001", "5W07D.1");

            assertDriveTTEmptyToRow(context, "T002", "5W", "5");

            sleepOne();
             assertDropContainerToTruck("TEST0000002", context, 1, 2, "5", true);
            sleepOne();
            // Target not laden, because T002 carries one of its two containers at this point.
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder2, "T002", _workInstructionKeyHolder3, false, context);

            sleepOne();
            assertStraddleDispatched("S001", context);

            assertPDSLiftContainer(context, "TEST0000003", "S001", "5W07E.1");
            assertDropContainerToTruck("TEST0000003", context, 1, 1, "3", false);

            assertStraddleDispatched("S001", context);

            assertPDSLiftContainer(context, "TEST0000004", "S001", "5W03C.1");
            assertDropContainerToTruck("TEST0000004", context, 1, 2, "5", false);

             assertDriveEmptyToRow(context, "T002");
             assertDriveEmptyToRow(context, "T001");

            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            assertMessageRequestResponseXPath(getclientPingMessage("T002"), "//position[@type='to'][@AREA='K31']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T002"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            //Swap on DROP - Move parkers to VESSEL
            loadContainerToVessel(2, true, "TEST0000002", context, _workInstructionKeyHolder2);
            // Each truck loads a first container (true) and then a second, T002 before T001.
            loadContainerToVessel(2, false, "TEST0000004", context, _workInstructionKeyHolder4);
            loadContainerToVessel(1, true, "TEST0000001", context, _workInstructionKeyHolder1);
            loadContainerToVessel(1, false, "TEST0000003", context, _workInstructionKeyHolder3);


        }

        // Builds the message for the straddle dropping its container onto the given truck
        protected String getStraddleDropMessage(int inCheID, int inTruckID) {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);

            return "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + straddleName + "' action='D'>" +
                    "    <position PPOS='NO_SLOT' CHID='" + ttName + "' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
        }

        @Override
        protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) {
            if (inIsFirstContainer) {
                // Same branch as the other twin-aware overrides.
                assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

        /**
         * Two-number drop with the same checks as the other swap templates.
         */
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, int inTruckID, @NotNull String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            String chassisName = String.format("C%03d", inTruckID);

            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            assertMessageRequestResponseXPath(getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);

            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);


            validateMarriedState(inContainerID, chassisName, true, inContext);

            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);

            ContainerPosition chassisPosition = chassis.getPosition();
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        @SafeVarargs
        private final void dispatchItvAndChe(int inNumberStraddles, int inStartCheNum, String inTruck, String inStraddle, String inLane, IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            // Logs in, dispatches the listed instructions as one list, asks for work, parks the
            // truck and checks the straddle, in that order.
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));
            jobListStraddle(inContext, inStraddle);
            assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);
            assertStraddleDispatched(inStraddle, inContext);
        }
    }

    /**
     * Twin pairs on both trucks with one straddle, and every drop goes to the truck other than the
     * planned one. Instructions therefore swap after each drop: first the pairs 1/3 and 2/4, then
     * 2 with 3, and finally 3 with 4 with the target laden.
     */
    private class LoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCaseCacheTemplate extends SwapLoadTemplate {


        LoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;
            IEcn4Context context = inBootstrap.getContext();
            //create Strads
            createChes(2, context, 2000L, "S%03d", CheKind.STRAD);
            //create TTs
            createChes(2, context, 4000L, "T%03d", CheKind.TRUCK);
            prepareData(context);
            prepareCrane(context, POW_K31_NK);
            loginTrucks(2, context);

            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
            dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder4, _workInstructionKeyHolder3));
            assertDriveTTEmptyToRow(context, "T002", "5W", "5");

            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            // TEST0000001 lands on T002 as that truck's first container, which triggers the two
            // swaps checked next.
            assertDropContainerToTruck("TEST0000001", context, 1, 2, "5", true);
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder3, false, context);
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder2, "T002", _workInstructionKeyHolder4, false, context);
            assertStraddleDispatched("S001", context);
            assertPDSLiftContainer(context,"TEST0000002", "S001", "5W07D.1");
            assertDropContainerToTruck("TEST0000002", context, 1, 1, "3", true);
            assertWorkInstructionsSwapped("T002", _workInstructionKeyHolder2 , "T001", _workInstructionKeyHolder3, false, context);
            sleepOne();
            assertStraddleDispatched("S001", context);

            assertPDSLiftContainer(context,"TEST0000003", "S001", "5W07E.1");
            assertDropContainerToTruck("TEST0000003", context, 1, 1, "3", false);
            // The last swap is checked with T001 laden, since it already carries TEST0000002.
            assertWorkInstructionsSwapped("T002", _workInstructionKeyHolder3, "T001", _workInstructionKeyHolder4, true, context);

            assertStraddleDispatched("S001", context);
            assertPDSLiftContainer(context,"TEST0000004", "S001", "5W03C.1");
            assertDropContainerToTruck("TEST0000004", context, 1, 2, "5", false);
            assertDriveEmptyToRow(context, "T002");
            assertDriveEmptyToRow(context, "T001");
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T002"), "//position[@type='to'][@AREA='K31']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T002"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            loadContainerToVessel(1, true, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(1, false, "TEST0000003", context, _workInstructionKeyHolder3);
            loadContainerToVessel(2, true, "TEST0000001", context, _workInstructionKeyHolder1);
            loadContainerToVessel(2, false, "TEST0000004", context, _workInstructionKeyHolder4);

        }

        protected String getStraddleDropMessage(int inCheID, int inTruckID) {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            // Same drop message builder as the other variants.
            return "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + straddleName + "' action='D'>" +
                    "    <position PPOS='NO_SLOT' CHID='" + ttName + "' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
        }

        @Override
        protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) {
            if (inIsFirstContainer) {
                assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

        /**
         * Two-number drop with the same marriage, job-list and CITC checks.
         */
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, int inTruckID, @NotNull String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            String chassisName = String.format("C%03d", inTruckID);
            validateContainerMarriedState(inContainerID, chassisName, false, inContext);
            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            validateMarriedState(inContainerID, chassisName, true, inContext);
            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition = chassis.getPosition();
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        @SafeVarargs
        private final void dispatchItvAndChe(int inNumberStraddles, int inStartCheNum, String inTruck, String inStraddle, String inLane, IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            // Same pairing helper as in the other twin templates.
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));
            jobListStraddle(inContext, inStraddle);
            assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);
            assertStraddleDispatched(inStraddle, inContext);
        }

    }

    /**
     * Check run at the end of a swap-table row. It receives the number of straddles the row
     * created, so straddles that may not exist are pinged only when they do.
     */
    private interface ValidateTest {

        void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException;
    }

    /**
     * Number of straddles a row creates: S001 alone, S001 plus one target straddle S002, or S001
     * plus two target straddles S002 and S003.
     */
    private enum StraddleState {
        Not_Exist(1),
        Dispatched(2),
        TwoTargetStraddles(3);

        StraddleState(int inNumberOfStraddles) {
            _numberStraddles = inNumberOfStraddles;
        }

        private final int _numberStraddles;
        public int getNumberStraddles() {
            return _numberStraddles;
        }
    }

    /**
     * Outcome expected when no swap takes place. S001's ping must show FORM_REHANDLE and 'Lifted
     * rehandle(s) TEST0000003', and T001 must still be AT_ROW_TO_COLLECT_CNTR.
     */
    private class PlannedStraddleGoesToRehandle implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // Verify the requested straddle did the rehandle
            String plannedStraddle = String.format("S%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "/message[@formId='FORM_REHANDLE']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "//displayMsg[contains(.,'Lifted rehandle(s) TEST0000003')]", inContext);
            // Now, make sure the requested truck is at its row to collect the next container
            String plannedTruck = String.format("T%03d", 1);
            Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(plannedTruck), inContext);
            TestCase.assertNotNull(truck);
            CheECState truckECState = truck.getCheECState();
            TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, truckECState.getJobStepStateEnum());
        }

    }

    /**
     * Outcome expected when truck 2 never reached its slot. S001 keeps the lift, S002 (if present)
     * is sent for TEST0000001, T001 is at TTX01 on FORM_TRUCK_EMPTY_AT_ORIGIN, and T002 is still
     * TO_ROW_TO_COLLECT_CNTR.
     */
    private class TargetTruckJBSSDoesNotChange implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            String plannedStraddle = String.format("S%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "//displayMsg[contains(.,'Lifted TEST0000003')]", inContext);
            // Now, make sure the target straddle is dispatched to lift the target again
            if (inNumberStraddles >= 2) {
                String targetStraddle = String.format("S%03d", 2);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
            }
            // Make sure both trucks are still dispatched.
            for (int truckNumber = 1; truckNumber <= 2; truckNumber++) {
                String truckID = String.format("T%03d", truckNumber);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckID), inContext);
                TestCase.assertNotNull(truck);
                CheECState truckECState = truck.getCheECState();
                TestCase.assertEquals(truckNumber == 1 ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, truckECState.getJobStepStateEnum());
                if (truckNumber == 1) {
                    // Also, verify that the first one is displaying Truck Empty at Origin.
                    TestCase.assertEquals(String.format("Che last position was %s", truckECState.getLastPosition()), String.format("Y:TTX%02d", truckNumber), truckECState.getLastPosition());
                    assertMessageRequestResponseXPath(getclientPingMessage(truckID), "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                }
            }

        }
    }

    /**
     * Shared swap checks. S001 shows a dispatched lift of TEST0000003, and S002 (if created) is
     * dispatched for TEST0000001. Both trucks must be at their rows at TTX01 and TTX02 on
     * FORM_TRUCK_EMPTY_AT_ORIGIN. Subclasses call super first and then add container checks.
     */
    private abstract class BaseValidateTest implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            String plannedStraddle = String.format("S%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "//displayMsg[contains(.,'Lifted TEST0000003')]", inContext);
            // Now, make sure the target straddle is dispatched to lift the target again
            if (inNumberStraddles >= 2) {
                String targetStraddle = String.format("S%03d", 2);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
            }
            // Make sure both trucks are still dispatched.
            for (int truckNumber = 1; truckNumber <= 2; truckNumber++) {
                String truckID = String.format("T%03d", truckNumber);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckID), inContext);
                TestCase.assertNotNull(truck);
                CheECState truckECState = truck.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, truckECState.getJobStepStateEnum());
                TestCase.assertEquals(String.format("Che last position was %s", truckECState.getLastPosition()), String.format("Y:TTX%02d", truckNumber), truckECState.getLastPosition());
                // Also, both should display Truck Empty at Origin
                assertMessageRequestResponseXPath(getclientPingMessage(truckID), "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }

        }
    }

    /**
     * Adds that the trucks swapped as well: T001's ping lists TEST0000003 and T002's lists
     * TEST0000001.
     */
    private class TrucksAndStraddlesSwap extends BaseValidateTest {

        private TrucksAndStraddlesSwap() {
            super();
        }

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);
            // Trucks swap, too. Make sure T001 now has TEST0000003 and T002 has TEST0000001
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck), "//container[@EQID='TEST0000003']", inContext);
            String targetTruck = String.format("T%03d", 2);
            assertMessageRequestResponseXPath(getclientPingMessage(targetTruck), "//container[@EQID='TEST0000001']", inContext);
        }
    }

    /**
     * Adds that T001 also lists TEST0000004, so it took over both of truck 2's instructions.
     */
    private class PlannedTruckSwapsToBoth extends TrucksAndStraddlesSwap {

        private PlannedTruckSwapsToBoth() {
            super();
        }

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);
            // Planned truck also has TEST0000004
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck), "//container[@EQID='TEST0000004']", inContext);
        }
    }

    /**
     * Adds that the second target straddle S003 is dispatched for TEST0000004. The pings address
     * S003, so the row has to create three straddles.
     */
    private class ValidateSecondStraddleKeepsJob extends PlannedTruckSwapsToBoth {

        private ValidateSecondStraddleKeepsJob() {
            super();
        }

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);
            // Second target straddle is dispatched to lift TEST0000004
            String targetStraddle = String.format("S%03d", 3);
            assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message[@formId='FORM_DISPATCH']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message/che/work/job/container[@EQID='TEST0000004']", inContext);
        }
    }

    /**
     * No truck swap: T002 still lists TEST0000003 and T001 still lists TEST0000001.
     */
    private class TargetTruckKeepsOne implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // No truck swap. Target truck has TEST0000003 and planned truck has TEST0000001
            String targetTruck = String.format("T%03d", 2);
            assertMessageRequestResponseXPath(getclientPingMessage(targetTruck), "//container[@EQID='TEST0000003']", inContext);
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck), "//container[@EQID='TEST0000001']", inContext);
        }
    }

    /**
     * Also requires T002 to still list TEST0000004.
     */
    private class TargetTruckKeepsTwo extends TargetTruckKeepsOne {
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);

            // the target truck keeps going to TEST0000004
            String targetTruck = String.format("T%03d", 2);
            assertMessageRequestResponseXPath(getclientPingMessage(targetTruck),
                    "//container[@EQID='TEST0000004']", inContext);
        }
    }
    /**
     * Numeric copies of the cab and tail key values, and two slot names.
     */
    private static final long CAB_1_KEY = -500;
    private static final long TAIL_2_KEY = -501;
    private static final String UN_USED_POSITION_1 = "B20A.1";
    private static final String UN_USED_POSITION_2 = "B20B.1";

	/**
	 * Runs before every test method: the base set-up, then a 3000 job-list push delay and
	 * extensions disabled. Because system properties are global, this also undoes
	 * testSlotNotBlockedByLadenUTR switching extensions on.
	 */
	@Override
	@BeforeMethod
	protected void setUp() throws Exception {
		super.setUp();

		System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
		System.setProperty("com.talbero.ecn4.extensions.ENABLED", "false");
	}

	/**
	 * Three trucks wait at lanes 1 to 3 with one instruction each. A single straddle asking for
	 * work must see all three jobs in its list (totalCnt 3). The bootstrap used here has no form
	 * model.
	 */
	@Test(enabled = true)
	public void testStraddleTruckJobListFilter() {
		final int numberStraddles = 1;
		final int numberTTs = 3;

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
				IEcn4Context context = inBootstrap.getContext();

				createChes(1, context, 2000, STRADDLE_PATTERN, CheKind.STRAD);
				createChes(3, context, 4000, TRUCK_PATTERN, CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginStraddles(1, 1, context);
				loginTrucks(3, context);

				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
				dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));
				dispatchJobToTT(context, "T003", Arrays.asList(_workInstructionKeyHolder3));

				assertDriveTTEmptyToRow(context, "T001", "5W", "1");
				assertDriveTTEmptyToRow(context, "T002", "5W", "2");
				assertDriveTTEmptyToRow(context, "T003", "5W", "3");

				// Only S001 exists, so the job list is requested once.
				jobListStraddles(1, context);

				assertMessageRequestResponseXPath(getclientPingMessage("S001"), "/message/che/joblist[@totalCnt='3']", context);

			}
		};
		template.initAndExecute();
	}

	/**
	 * Checks how an empty-to-origin report is validated. A missing position and lanes 20 and 13
	 * are rejected with the truck left TO_ROW_TO_COLLECT_CNTR. Lane 7 is accepted as TTX07, and a
	 * second truck is refused lane 7 because T001 holds it.
	 */
	@Test(enabled = true)
	public void testLaneValidation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
				final int numberStraddles = 1;
				final int numberTTs = 2;

				IEcn4Context context = inBootstrap.getContext();

				createChes(1, context, 2000, STRADDLE_PATTERN, CheKind.STRAD);
				createChes(2, context, 4000, TRUCK_PATTERN, CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginStraddles(1, 1, context);
				loginTrucks(2, context);

				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
				dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));

				assertDriveTTEmptyToRowWithNoPosition(context, "T001");
				assertDriveTTEmptyToRowWithInvalidLane(context, "T001", "5W03", "20");
				assertDriveTTEmptyToRowWithInvalidLane(context, "T001", "5W03", "13");
				assertDriveTTEmptyToRow(context, "T001", "5W03", "7");
				assertDriveTTEmptyToRowWithOccupiedLane(context, "T002", "5W03", "7");
			}

			// Local login that also makes each straddle available, without the IDLE and WORKING
			// checks of the suite-level version.
			private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
				for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
					CheNaturalKey cheId = CheNaturalKey.get(String.format(STRADDLE_PATTERN, cheNumber));
					assertloginStraddle(inContext, cheId);
				}
			}

			private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
				//login
				String cheID = inCheNaturalKey.value();
				String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

				//make available
				String inputMsg1 = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
						"  <che CHID='" + cheID + "'>" +
						"    <user AVAL='A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			// The reply must contain 'is an invalid lane', and the truck's job step must not
			// change from its dispatched value.
			private void assertDriveTTEmptyToRowWithInvalidLane(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'is an invalid lane')]", inContext);
				//make sure che position does not change
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

			}

			// The che element has no position child, and the reply must say 'No position
			// specified'.
			private void assertDriveTTEmptyToRowWithNoPosition(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'/>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No position specified')]", inContext);
				//make sure che position does not change
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

			}

			// Used only with lane 7 in this test, so the expected last position is fixed at
			// "Y:TTX07".
			private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				//truck move empty to designated row info
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
				TestCase.assertEquals("Y:TTX07", cheECState.getLastPosition());
			}

			// The refusal text names the slot TTX07, the truck holding it, and the lane that was
			// entered.
			private void assertDriveTTEmptyToRowWithOccupiedLane(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				//truck move empty to designated row info
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'The slot TTX07 is already occupied by T001. Please provide different lane, other than entered 7.')]", inContext);
			}

		};
		template.initAndExecute();

	}


    /**
     * Che 151 serves both of T001's instructions in turn as a straddle, and both containers are
     * given carriage slot 1. After the first job completes, the second must be dispatched, and the
     * straddle's 'to' position must report TKPS 3.
     */
    @Test(enabled = true)
    public void test2x20VesselLoadDualCarryPositionOnCarriageOne() {

        int numberTTs = 1 ;
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {

                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                createChes(numberTTs, context, 4000L, "T%03d", CheKind.TRUCK);

                // Che 151 is set up in place: maximum weight 500, status WORKING, kind STRAD, and
                // operating mode REQUIRE_HANDLER written by reflection.
                final Che straddle2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_151_NK, context);
                TestCase.assertNotNull(straddle2);
                // set maximum loaded weight
                DomainModelTestUtil.update(straddle2, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 500L), context);

                straddle2.getECState().setCheStatusEnum(CheStatus.WORKING);
                DomainModelTestUtil.convertCheKind(CHE_151_NK, CheKind.STRAD, context);

                // set the operating mode directly on the field
                long operatingMode = CheOperatingMode.REQUIRE_HANDLER.ordinal();
                Ecn4Util.setValue(straddle2, "_cheOperatingMode", operatingMode);

                prepareData(context);
                prepareCrane(context, POW_K31_NK);

                final WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(instruction);
                Container container = instruction.getContainer();
                TestCase.assertNotNull(container);
                // The slot on carriage is set directly on each container's position object,
                // without a domain update.
                container.getPosition().setLocSlotOnCarriage(1L);

                final WorkInstruction instruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                TestCase.assertNotNull(instruction1);
                Container container1 = instruction1.getContainer();
                TestCase.assertNotNull(container1);
                container1.getPosition().setLocSlotOnCarriage(1L);

                assertloginStraddle(context, CHE_151_NK);
                loginTrucks(numberTTs, context);

                dispatchJobToTT(context, "T001",Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                assertDriveTTEmptyToRow(context, "T001", "5W");
                jobListStraddle(context, "151");

                // The check returns the instruction's dispatched flag, and an exception from
                // isDispatched counts as not yet dispatched. waitForEvent's result must be true.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction.isDispatched();
                        } catch (Exception exp) {
                            return false;
                        }
                    }
                }, 250L, 3000L);
                TestCase.assertTrue(eventsSet);
                assertStraddleDispatched("151", context);

                // Completing TEST0000001 must return 151 to its job list, after which instruction
                // 2 should be dispatched to it.
                doComplete(context, "TEST0000001");

                eventsSet  = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction1.isDispatched();
                        } catch (Exception exp) {
                            return false;
                        }
                    }
                }, 250L, 3000L);
                TestCase.assertTrue(eventsSet);
                assertStraddleDispatched("151", context);

                // With both containers given carriage slot 1, the second job's 'to' position must
                // carry TKPS 3.
                assertMessageRequestResponseXPath(getclientPingMessage("151"), "//position[@type='to'][@TKPS='3']", context);



                doComplete(context, "TEST0000002");

            }

            // Completion by che 151 for the given container; the reply must be FORM_JOB_LIST.
            protected void doComplete(IEcn4Context inContext, @NotNull String inContainerId) throws SAXException, IOException, XpathException {

                final String inputMsg = "<message type='2635' MSID='8'>" + "  <che CHID='151' action='C'>" +
                        "    <container EQID='" + inContainerId + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // Reports the truck at K31. It must then be laden at destination and
            // AT_SHIP_TO_DROP_CNTR.
            private void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='2'>" + "  <che CHID='"+ inTTId + "' action='B'>" +
                        "    <position PPOS='K31' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainerToTruck(IEcn4Context inContext, String inStradleId, String inTTId) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' MSID='8'>" + "  <che CHID='" + inStradleId +
                        "' action='D'>" +
                        "    <position PPOS='NO_SLOT' CHID='" + inTTId + "' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // No lane is sent, so the expected last position is "Y:5W" with job step
            // AT_ROW_TO_COLLECT_CNTR.
            private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='" + inTTId +
                        "' action='B'>" +
                        "    <position PPOS='" + inPpos + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);

                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
                TestCase.assertEquals("Y:5W", cheECState.getLastPosition());
            }
            /**
             * Dispatches the given work instructions directly to the truck.
             * @param inContext
             * @param inTT
             * @param inKeyHolders
             */
            private void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
                // send dispatch message direct
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Dispatch failures are caught and dropped, as in the other local copies.
                try {
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
                } catch (Ecn4Exception e ) {
                    // dispatch failures are ignored
                }
            }

            // Same crane set-up as the other copies, written with un-typed singleton maps.
            private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(pointOfWork);
                // set the dispatch mode to optimize
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,(long)PowDispatchMode.OPTIMIZE.ordinal()), inContext);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW,pointOfWork.getKey()),inContext);
                Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
                TestCase.assertNotNull(crane);
                // set the vessel code on the crane
                DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {
                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                TestCase.assertNotNull(workQueue);
                ActionResult<List<WorkShift>> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult.getResultValue();
                if (workShifts != null) {
                    for (WorkShift shift : workShifts) {
                        if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                            Date now = new Date();
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
                            DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                            break;
                        }
                    }
                }
            }

            // Two load moves, from 5W03A1.A and 5W03B1.A. Instruction 3 is set to 'X' and is not
            // given the load fields.
            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A1.A", _workInstructionKeyHolder1, "05083", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5W03B1.A", _workInstructionKeyHolder2, "05082", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1,
                        'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2,
                        'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3,
                        'X', inContext);
                // set the destinations to a vessel

                Map<MetafieldId, Object> updateFields = new HashMap<>();
                updateFields.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                updateFields.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                updateFields.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, updateFields, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, updateFields, inContext);


            }

        };

        template.initAndExecute();
    }


    /**
     * Two straddles (150 and 151) and one truck holding both instructions, with the containers at
     * 5T26C.2 and 5T26C.1. Instruction 2 starts at 'X', so 151 gets instruction 1 first. Once
     * instruction 2 is switched to 'D', 150 gets it, and each straddle lifts its container and
     * drops it onto T001.
     */
    @Test(enabled = true)
    public void test2x20VesselLoadBothContainersAreInSameYardRow() {
        int numberTTs = 1;
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                // Trucks are created first because createChes leaves che 150 converted to a truck.
                // Che 150 is converted back to a straddle right after.
                createChes(1, context, 4000, "T%03d", CheKind.TRUCK);
                final Che straddle1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(straddle1);
                straddle1.getECState().setCheStatusEnum(CheStatus.WORKING);
                DomainModelTestUtil.convertCheKind(CHE_150_NK, CheKind.STRAD, context);
                Ecn4Util.setValue(straddle1,"_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                final Che straddle2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_151_NK, context);
                TestCase.assertNotNull(straddle2);
                straddle2.getECState().setCheStatusEnum(CheStatus.WORKING);
                DomainModelTestUtil.convertCheKind(CHE_151_NK, CheKind.STRAD, context);
                Ecn4Util.setValue(straddle2,"_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                prepareData(context);
                prepareCrane(context, POW_K31_NK);
                final WorkInstruction instruction = DomainObjectHandlerTestUtil.
                        <WorkInstruction>getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder1.getKey(),context);
                TestCase.assertNotNull(instruction);
                final WorkInstruction instruction1 = DomainObjectHandlerTestUtil.
                        <WorkInstruction>getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder2.getKey(),context);
                TestCase.assertNotNull(instruction1);

                assertloginStraddle(context, CHE_151_NK);
                assertloginStraddle(context, CHE_150_NK);

                loginTrucks(numberTTs,context);

                this.dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                this.assertDriveTTEmptyToRow(context, "T001","5W");
                jobListStraddle(context, "151");

                boolean eventsSet1 = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction.isDispatched();
                        } catch (Exception exp) {
                            return false;
                        }
                    }
                }, 250, 3000);
                TestCase.assertTrue(eventsSet1);
                assertStraddleDispatched("151", context);
                // Instruction 2 becomes eligible only now, after 151 has taken instruction 1.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
                jobListStraddle(context, "150");
                // Here an exception while reading isDispatched counts as the event having
                // occurred.
                boolean eventsSet2 = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        try {
                            return instruction1.isDispatched();
                        } catch (Exception exp) {
                            return true;
                        }
                    }
                }, 250, 3000);
                TestCase.assertTrue(eventsSet2);
                assertStraddleDispatched("150", context);
                assertPDSLiftContainer(context, "TEST0000001", "151", "5T26C.2");
                assertDropContainerToTruck(context, "151", "T001");
                assertPDSLiftContainer(context, "TEST0000002", "150", "5T26C.1");
                assertDropContainerToTruck(context, "150", "T001");
                assertDriveEmptyToRow(context, "T001");
            }


            // Unlike the template versions, the lift's own reply must be FORM_DISPATCH_LIFTED.
            private void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + inStradleId + "' action='L'>" +
                        "   <container EQID='" + inContainerID + "'>" +
                        "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
                        "   </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,\'Lifted " + inContainerID + "\')]", inContext);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {

                String inputMsg = "<message type='2630' MSID='2'>"
                        + "  <che CHID='" + inTTId + "' action='B'>"
                        + "    <position PPOS='K31' JPOS='CTR'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void assertDropContainerToTruck(IEcn4Context inContext, String inStradleId, String inTTId) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + inStradleId + "' action='D'>" +
                        "    <position PPOS='NO_SLOT' CHID='" + inTTId + "' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,\'No Error\')]", inContext);

            }


            // Lane 3 is fixed in the message, whatever position is passed in.
            private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'> " +
                        " <che CHID='" + inTTId + "' action='B'>" +
                        "    <position PPOS='" + inPpos + "' lane='3'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,\'No Error\')]", inContext);
            }

            // Dispatch failures are caught and ignored.
            private void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                try {
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
                } catch (Ecn4Exception e) {
                }

            }

            // Same crane set-up, with the point of work named cranePow.
            private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
                PointOfWork cranePow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
                TestCase.assertNotNull(cranePow);

                DomainModelTestUtil.update(cranePow, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
                DomainModelTestUtil.update(cranePow, Collections.singletonMap(CheBizMetafield.POW, cranePow.getKey()), inContext);
                Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
                TestCase.assertNotNull(crane);
                DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
                final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

                AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
                    @Override
                    protected void run(ActionResult<List<WorkShift>> inResult) {

                        inResult.setResultValue(workShiftMapper.getAll());
                    }
                };
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                TestCase.assertNotNull(workQueue);
                ActionResult<List<WorkShift>> actionResult1 = action.execute();
                actionResult1.throwExceptionIfExists();
                List<WorkShift> workShifts = actionResult1.getResultValue();

                if (workShifts != null) {
                    // only the first shift owned by the crane's point of work is updated
                    for (WorkShift workShift : workShifts) {
                        if (cranePow.equalsByKey(workShift.getOwnerPow())) {
                            Date now = new Date();
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                            DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);

                            DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                            break;
                        }
                    }
                }

            }

            // Instructions 2 and 3 start at 'X', and all three become vessel loads.
            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5T26C.2", _workInstructionKeyHolder1, "05083", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5T26C.1", _workInstructionKeyHolder2, "05082", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "5T23A.1", _workInstructionKeyHolder3, "05081", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', inContext);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
            }
        };
        template.initAndExecute();
    }


  /**
   * Straddle 150 gets maximum weight 400 and 151 gets 500, and container TEST0000001 gets weight
   * 40001. When 150 asks for work the instruction must stay undispatched. When 151 asks, the
   * instruction must be dispatched, lifted and dropped onto T001, which then reaches K31.
   */
  @Test(enabled = true)
  public void testStraddleLiftCapicityWithJobListFilter() {
    final int numberTTs = 1;
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        IEcn4Context context = inBootstrap.getContext();

        createChes(1, context, 4000, "T%03d", CheKind.TRUCK);

        //Prepare the two straddle carriers.
        final Che straddle1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
        assertNotNull(straddle1);
        DomainModelTestUtil.update(straddle1, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 400L), context);
        straddle1.getECState().setCheStatusEnum(CheStatus.WORKING);
        DomainModelTestUtil.convertCheKind(CHE_150_NK, CheKind.STRAD, context);
        Ecn4Util.setValue(straddle1, "_cheOperatingMode", ((long) CheOperatingMode.REQUIRE_HANDLER.ordinal()));
        final Che straddle2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_151_NK, context);
        assertNotNull(straddle2);
        DomainModelTestUtil.update(straddle2, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, 500L), context);
        straddle2.getECState().setCheStatusEnum(CheStatus.WORKING);
        DomainModelTestUtil.convertCheKind(CHE_151_NK, CheKind.STRAD, context);
        Ecn4Util.setValue(straddle2, "_cheOperatingMode", ((long) CheOperatingMode.REQUIRE_HANDLER.ordinal()));

        prepareData(context);
        prepareCrane(context, POW_K31_NK);

        final WorkInstruction instruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
        assertNotNull(instruction);
        Container container = instruction.getContainer();
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, 40001L), context);


        assertloginStraddle(context, CHE_150_NK);
        assertloginStraddle(context, CHE_151_NK);

        loginTrucks(1, context);

        //The first straddle's maximum weight is 400
        dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
        assertDriveTTEmptyToRow(context, "T001", "5W");
        //Job list for the first straddle: the work instruction must not be dispatched to it
        jobListStraddle(context, "150");
        // The check returns isDispatched, or true if it throws, and waitForEvent's result must be
        // false.
        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            try {
              return instruction.isDispatched();
            } catch (Exception exp) {
            }
            return true;
          }
        }, 250, 1000);
        assertFalse(eventsSet);

        //Job list for the second straddle: the work instruction gets dispatched to it
        jobListStraddle(context, "151");
        // Here an exception counts as not dispatched, and the result must be true.
        eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
          @Override
          public boolean eventOccured() {
            try {
              return instruction.isDispatched();
            } catch (Exception exp) {
            }
            return false;
          }
        }, 250, 3000);
        assertTrue(eventsSet);
        assertStraddleDispatched("151", context);
        assertPDSLiftContainer(context, "TEST0000001", "151", "5W03A1.A");
        assertDropContainerToTruck(context, "151", "T001");
        assertDriveEmptyToRow(context, "T001");
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
        //Truck arrives at the crane; it should then be at ship to drop the container
        String inputMsg = "<message type='2630' MSID='2'>" +
          "  <che CHID='" + inTTId + "' action='B'>" +
          "    <position PPOS='K31' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";
        // The truck must be laden at destination and waiting AT_SHIP_TO_DROP_CNTR.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainerToTruck(IEcn4Context inContext, String inStradleId, String inTTId) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='" + inStradleId + "' action='D'>" +
          "    <position PPOS='NO_SLOT' CHID='" + inTTId + "' JPOS='CTR' />" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'No Error')]", inContext);
        // The drop must also send the truck FORM_TRUCK_LADEN_TO_DEST.
        assertBroadcastMessageReceived(CheNaturalKey.get(inTTId), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
      }

      // The display check is fixed to TEST0000001, whatever container id is passed in.
      private void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='" + inStradleId + "' action='L'>" +
          "   <container EQID='" + inContainerID + "'>" +
          "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
          "   </container>" +
          "  </che>" +
          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);
      }

      // No lane is sent, so the truck ends at "Y:5W".
      private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
          "  <che CHID='" + inTTId + "' action='B'>" +
          "    <position PPOS='" + inPpos + "'/>" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
        assertEquals("Y:5W", cheECState.getLastPosition());
      }

      private void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        try {
          dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
        } catch (Ecn4Exception e) {
        }
      }


      // Same crane set-up as the other copies.
      private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()), inContext);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);

        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
          @Override
          protected void run(ActionResult<List<WorkShift>> inResult) {
            inResult.setResultValue(workShiftMapper.getAll());
          }
        };

        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
        assertNotNull(workQueue);
        //Prepare work shift for the crane
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();

        if (workShifts != null) {
          for (WorkShift shift : workShifts) {

            if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
              Date now = new Date();
              DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
              DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);
              DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
              break;
            }
          }
        }


      }

      // Only instruction 1 gets a move and the load fields.
      private void prepareData(IEcn4Context inContext) {

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A1.A", _workInstructionKeyHolder1, "05083", inContext);
        //wi1 gets a different prioritization value than the other two moves
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', inContext);
        Map<MetafieldId, Object> map = new HashMap<>();
        map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
      }

    };
    template.initAndExecute();
  }

  /**
   * Only sets up ten straddles and ten trucks, prepares the three suite moves, and logs everything
   * in. The login helpers' own assertions are the checks.
   */
  @Test(enabled = true)
  public void testCustomFormHandler() {

    final int numberStraddles = 10;
    final int numberTTs = 10;
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        IEcn4Context context = inBootstrap.getContext();
        createChes(numberStraddles, context, 2000, "S%03d", CheKind.STRAD);
        createChes(numberTTs, context, 4000, "T%03d", CheKind.TRUCK);
        prepareData(context);
        loginStraddles(1, numberStraddles, context);//Log in numberStraddles straddle carriers, starting with the first
        loginTrucks(numberTTs, context);//Log in numberTTs trucks
      }
    };
    template.initAndExecute();
  }


	/**
	 * One straddle and one truck at lane 1. Instead of waiting for dispatch, S001 picks
	 * TEST0000001 from its job list itself, and its 'to' position must be slot TTX01.
	 */
	@Test(enabled = true)
	public void testCustomMessageFilter() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

				final int numberStraddles = 1;
				final int numberTTs = 1;

				IEcn4Context context = inBootstrap.getContext();

				createChes(numberStraddles, context, 2000L, "S%03d", CheKind.STRAD);
				createChes(numberTTs, context, 4000L, "T%03d", CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				// Start 1 with count 1, so only S001 is logged in.
				loginStraddles(numberStraddles, 1, context);
				loginTrucks(numberTTs, context);

				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

				assertDriveTTEmptyToRow(context, "T001", "5W", "1");

				jobListStraddle(context, "S001");

				selfDispatchStraddle("S001", ContainerNaturalKey.get("TEST0000001"), context);

				assertStraddleDispatched("S001", context);

			}

			// Sends action 'A' on the job-list form with the container's id; the reply must be
			// FORM_DISPATCH.
			private void selfDispatchStraddle(String inCheId, ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='" + inCheId + "' action='A'>" +
						"    <container EQID='" + inContainerNaturalKey.value() + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);
			}

			// Local dispatch check that also requires the 'to' position PPOS TTX01, the slot of
			// lane 1.
			private void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
						"//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
						"//position[@type='to'][@PPOS='TTX01']", inContext);
			}
		};

		template.initAndExecute();
	}



	/**
	 * Uses a bootstrap without a form model. This test assumes the truck goes empty to origin.
	 */
	@Test(enabled = true)
	public void testTruckCustomMessageFilter() {
		// Uses a bootstrap without a form model. Lane 7 must put the truck's 'from' position at
		// TTX07 and its last position at "Y:TTX07".
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

				final int numberTTs = 1;

				IEcn4Context context = inBootstrap.getContext();

				createChes(numberTTs, context, 4000L, "T%03d", CheKind.TRUCK);

				prepareData(context);
				prepareCrane(context, POW_K31_NK);

				loginTrucks(numberTTs, context);

				dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));

                assertDriveTTEmptyToRow(context, "T001", "5W03", "7");
			}

			private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='" + inTTId + "' action='B'>" +
						"    <position PPOS='" + inPpos + "' lane='" + inLane + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				assertMessageRequestResponseXPath(getclientPingMessage(inTTId),
						"//position[@type='from'][@PPOS='TTX07']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(inTTId),
						"//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
				TestCase.assertNotNull(che);
				CheECState cheECState = che.getCheECState();
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
				TestCase.assertEquals("Y:TTX07", cheECState.getLastPosition());

			}
		};
		template.initAndExecute();
	}

	/**
	 * Two UTRs, 701 and 702, are dispatched to yard moves from A03A.1 and A03B.1, using a
	 * bootstrap with an extension state model. 701 then reports position AL and must be asked to
	 * confirm its lane, with 'from' position AL03 in an area of type YardTransTZ.
	 */
	@Test(enabled = true)
	public void testSlotNotBlockedByLadenUTR() {
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				// Anonymous bootstrap: the state-model files come from the extension folder, and
				// initContext sets extension properties around the parent initialisation.
				return new Ecn4TestBootstrap(getTestConfiguration()) {

					@Override
					@NotNull
					protected List<URL> getStateModelResources(AppSettings inAppSettings) {
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class,
								"COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						File extensionStateModelFolder = new File("../ecn4-extensions/PEEL/tt_position_update_lane_preEvent/conf/runtime/xmlrdt");
						// The state-model setting name is read from a hidden constant in
						// Ecn4Bootstrap, and its component is resolved against the extension
						// folder.
						return inAppSettings.getComponent(ecn4StateModelSetting).toResources(extensionStateModelFolder);
					}

					@Override
					protected void initContext() {
						final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
						// Extensions are switched on globally here; setUp switches them off again
						// before the next test method.
						final String extensionDirectoryPath = ecn4HomePath + "/build/extensions";
						System.setProperty("com.talbero.ecn4.extensions.ENABLED", "true");
						System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
						final String ecn4StateModelSetting = ECN4UtilSaTestHelper.getHiddenStringValue(Ecn4Bootstrap.class,
								"COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES");
						// The extension flag and extension directory properties are set before the
						// parent initialisation runs, so they are in place when it executes. The yard,
						// which it resets to the configuration's, and the site state-model property are
						// set only after it; the yard is loaded later.
						super.initContext();

						System.setProperty("com.talbero.shared.test.files.YARD", "classpath:/yards/peelport_straddle_yard.nyd");
						System.setProperty(ecn4StateModelSetting + ".PEEL", "stateModel_tt_position_update_lane.xml");
					}
				};
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				setUpUTRs(context);

				moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
			}

			// Reports the UTR at AL from FORM_TRUCK_EMPTY_TO_ORIGIN. Its ping must then be
			// FORM_CONFIRM_TRUCK_LANE, with the park position as 'from' and an area of type
			// YardTransTZ.
			private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage ="<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
			}

			// Sends a progress update at the given position, adding the formId attribute only when
			// a form is given. The job step must be TO_ROW_TO_DROP_CNTR if laden or
			// TO_ROW_TO_COLLECT_CNTR if not, both before and after. Afterwards the ping must show
			// one job and a PPOS starting with the position, and the last yard position must equal
			// that position.
			private void progressUpdate(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @NotNull String inExistingForm, boolean inIsLaden, @NotNull IEcn4Context inContext) throws Exception {
				final String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
						"  <che CHID='" + inCheNaturalKey + "' action='B'>" +
						"    <position PPOS='" + inPosition + "'/>" +
						"  </che>" +
						"</message>";
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertNotNull(ecState);

				// The assertion message is the laden flag in words. The EC state object read here
				// is checked again after the update.
				TestCase.assertEquals(inIsLaden ? "is Laden" : "is not laden", inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);
				final String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);
				assertMessageRequestResponseXPath(pingMessage, "//position/@PPOS[starts-with(., '" + inPosition + "')]", inContext);
				TestCase.assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
				TestCase.assertEquals(inPosition, ecState.getLastYardPosition());
			}

			// Cab pick slot, the stop position expected for 701, and tail pick slot.
			private final String _fromPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			private final String _fromPosTwo = "A03B.1";

			// Sets EC parameter GEN_CHS to "0" and the type of block AL, then prepares both moves
			// to B20A.1. Each UTR is dispatched empty in its own call, so prepareRMG runs twice.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");

				prepareMoves(Arrays.asList(move1, move2), inContext);

				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
			}

			// Turns che 720 into an RMG in REQUIRE_HANDLER mode and clears its point of work by
			// reflection. It then logs the che in and makes it available.
			private void prepareRMG(@NotNull IEcn4Context inContext) {
				final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				loginRMG(inContext,  liftChe.getShortName());
				becomeAvailableRMG(inContext, liftChe.getShortName());
			} 
			
			// Login request for any che. Only a non-null reply is required, not a particular form.
			private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid.toString() + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void loginRMG(@NotNull IEcn4Context inContext, @NotNull String inCheId) {
				loginEquipment(CheNaturalKey.get(inCheId), inContext);
			}

			private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
			final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// All entries use the first entry's UTR and laden flag. The UTR is prepared, and every
			// instruction key goes into one dispatch. If laden, each container is placed at
			// carriage positions 1, 3, 5 and so on. The UTR must then receive laden-to-destination
			// or empty-to-origin. A dispatch failure propagates as Ecn4Exception.
			private void prepareAndDispatchUTRs(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, @NotNull IEcn4Context inContext) throws Ecn4Exception {

				prepareRMG(inContext);

				// first confirm the utr is available
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
				final CheNaturalKey utrNK = firstDispatchDetails.getSecond();
				TestCase.assertNotNull(utrNK);
				final Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
				TestCase.assertNotNull(utr);

				prepareUTR(utr, inContext);

				// Guava's transform takes the key holder of each entry, and copyOf builds an
				// immutable list in entry order.
				final List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
					@Override
					public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
						return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
					}
				}));

				// now dispatch here
				final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

				final boolean isLaden = firstDispatchDetails.getThird();

				// Positions step by 2, so three laden containers would get 1, 3 and 5.
				int nextPositionOnCarriage = 1;
				for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
					final IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
					TestCase.assertNotNull(workInstructionIKey);
					TestCase.assertNotNull(placeOnUtrLoop.getThird());

					if (isLaden) {
						placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, inContext);
						nextPositionOnCarriage += 2;
					}
				}
				assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			// Simulates che 720 picking up the instruction's container and completing it onto UTR
			// 701 at FWD. It then calls EcOperations' processContainerMovementUpdateTkpsValues by
			// reflection, passing the carriage position as text. Any reflection failure is caught
			// and dropped.
			void placeContainerOntoUTR(IKeyHolder<WorkInstruction> inWorkInstructionIKey, int inNextPositionOnCarriage, IEcn4Context inContext) {
				final Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
				processContainerMovementUpdateTkpsValues.setAccessible(true);

				final EcOperations ecOperations = EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, inContext);

				final WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKey.getKey(), inContext);
				assert wi != null;
				final Container container = wi.getContainer();

				// Che 720 and UTR 701 are fixed in these messages, whichever UTR the caller
				// dispatched.
				final String inputMsg =
						"<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								"  <che CHID='" + "720" + "' action='A'>" +
								"    <container EQID='" + container.getEquipmentId() + "'/>" +
								"  </che>" +
								"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

				final String inputMsg1 =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='" + "720" + "' action='C'>" +
								"    <container EQID='" + container.getEquipmentId() + "'>" +
								"      <position PPOS='" + "NO_SLOT" + "' CHID='" + CHE_701_NK.toString() + "' JPOS='FWD'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
				outputMessage = sendRequest(inputMsg1, inContext);
				TestCase.assertNotNull(outputMessage);

				try {
					processContainerMovementUpdateTkpsValues.invoke(ecOperations, Integer.toString(inNextPositionOnCarriage), null, container);
				} catch (IllegalAccessException | InvocationTargetException e) {
				}
			}

			// Makes the che a truck in TRUCK mode and seeds its EC state's last position with
			// "Y:". It then logs the che in and makes it available with TRAL 'Y'.
			private void prepareUTR(Che inUtr, IEcn4Context inContext) {

				final CheNaturalKey utrNK = inUtr.getNaturalKey();

				Ecn4Util.setValue(inUtr, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(inUtr, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				final CheECState cheECState = inUtr.getCheECState();
				Ecn4Util.setValue(cheECState, "_lastPosition", "Y:");

				loginEquipment(utrNK, inContext);
				becomeAvailableTruckEquipment(utrNK, inContext);
			}

			private void becomeAvailableTruckEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
				final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				final Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Creates the cab and tail containers if they are absent. For each move it then
			// creates the work execution and instruction, links the container by gkey and pkey,
			// and sets the sequence, move number 1.0, slot B20A.1 and kind YARD. Finally it
			// prepares the move from the from slot to the to slot.
			private void prepareMoves(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, String, String>> inMoves, @NotNull IEcn4Context inContext) {
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -500L, CAB_CONTAINER_NATURAL_KEY, "B20A.1");
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -501L, _tailContainerNaturalKey, "B20B.1");

				for (TripleValue<IKeyHolder<WorkInstruction>, String, String> move : inMoves) {
					// Entries are compared with equals, so a later entry equal to the first would
					// also get the cab container.
					boolean first = move.equals(inMoves.get(0));
					final ContainerNaturalKey containerNaturalKey = (first ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey);
					final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
					assert container != null;
					final IKeyHolder<WorkInstruction> workInstructionIKey = move.getFirst();
					assert workInstructionIKey != null;
					final String fromSlot = move.getSecond();
					assert fromSlot != null;
					final String toSlot = move.getThird();
					assert toSlot != null;

					DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkExecution.class);
					DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkInstruction.class);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);

					// The sequence is derived from the key: -500 gives 500 % 25 = 0, so sequence
					// 1; -501 gives 501 % 25 = 1, so sequence 2.
					final long sequence = (-workInstructionIKey.getKey() % 25) + 1;
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0), inContext);

					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "B20A.1"), inContext);
					DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);

					WorkFlowTestUtil.prepareMove(containerNaturalKey, fromSlot, workInstructionIKey, toSlot, inContext);
				}
			}

		};
		cacheTemplate.initAndExecute();
	}

    /**
     * Sets the location type of the container's position to 'V'. The discharge set-ups use it to
     * put their containers on the vessel.
     */
    private void updateContainer(ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        Assert.assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        DomainModelTestUtil.update(position, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_TYPE, new Character('V')), inContext);
    }

    /**
     * Runs DischargeCacheTemplate unchanged, after setting the swap-check interval property to
     * "0".
     */
    @Test(enabled = true)
    public void testVesselDischargeWithCustomJobListAndFormHandler(){
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate cacheTemplate = new DischargeCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * After the standard discharge set-up for one job, T001 itself signals the lift from the
     * laden-at-destination form and must go to FORM_TRUCK_IDLE.
     */
    @Test(enabled = true)
    public void testVesselDischargeTTSignalsContainerLifted() {
        final int numberJobs = 1;
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                setupPeelFlow(1, context);
                assertStraddleDispatched("S001", context);
                signalLifted(context);

            }

            private void signalLifted(IEcn4Context inContext) throws SAXException, IOException, XpathException {


                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='T001' action='ecn4web:signalLifted'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * S001 lifts from the truck at TTX01. The truck must go idle with its position unchanged, and
     * the container and chassis must be divorced.
     */
    @Test(enabled = true)
    public void testVesselDischargeStraddlePDSLifts() {
        final int numberJobs = 1;
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                setupPeelFlow(1, context);
                assertStraddleDispatched("S001", context);
                straddlePDSLifts(context);
                assertChassisDivorced(context);
            }

            // Divorce means the container names no chassis and both unit combos are 0. TEST0001001
            // and C001 are the first job's container and chassis.
            private void assertChassisDivorced(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get("TEST0001001"), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get("C001"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNotNull(chassis);
                TestCase.assertEquals("Chassis should be empty after divorce", "", container.getChassis());
                TestCase.assertEquals("Unit combo should be zero after divorce", 0L, container.getUnitCombo().longValue());
                TestCase.assertEquals("Unit combo should be zero after divorce", 0L, chassis.getUnitCombo().longValue());
            }

            private void straddlePDSLifts(IEcn4Context inContext) throws SAXException, IOException, XpathException {


                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='S001' action='L'>" +
                        "    <position PPOS='TTX01' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("T001"), StateId.get("FORM_TRUCK_IDLE"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("T001"), inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals("Y:TTX01", cheECState.getLastPosition());

            }
        };
        template.initAndExecute();
    }

    /**
     * Test case to assert Straddle lifting container from Different truck
     */
    @Test(enabled = true)
    public void testVesselDischargeLiftFromDifferentTruck() {
        // Two trucks and two straddles. After both trucks are laden at their slots, S002 lifts
        // from TTX01, T001's slot, instead of from its own truck.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new DischargeCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected int getNumberStraddles() {
                return 2;
            }

            @Override
            protected int getNumberTTs() {
                return 2;
            }

            // The reply must name TEST0000001. S001 must then be re-sent for TEST0000002, T002's
            // last response must mention TEST0000002, and T001 must go idle.
            @Override
            protected void doComplete(IEcn4Context inContext, int inCheID) throws SAXException, IOException, XpathException {
                int plannedTruckID = 2;
                int targetTruckID = 1;
                String plannedStraddleID = String.format("S%03d", plannedTruckID);
                String targetPosition = String.format("TTX%02d", targetTruckID);

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + plannedStraddleID + "' action='L'>" +
                        "    <position PPOS='" + targetPosition + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                final String targetContainerID = "TEST0000001";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='" + targetContainerID + "']", inContext);
                final String targetStraddle = String.format("S%03d", 1);
                final String plannedContainerID = "TEST0000002";
                // Each poll reads a che's stored last response and looks for a piece of text in
                // it.
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetStraddle), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains(plannedContainerID);
                    }
                }, 500, 5000));
                final String targetTruck = String.format("T%03d", 2);
                TestCase.assertTrue(String.format("Container swap %s not happened for Truck %s", plannedContainerID, targetTruck), Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains(plannedContainerID);
                    }
                }, 500, 5000));

                final String plannedTruck = String.format("T%03d", 1);
                TestCase.assertTrue("Target truck is not idle " + plannedTruck, Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(plannedTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains("FORM_TRUCK_IDLE");
                    }
                }, 500, 5000));
            }
        };
        template.initAndExecute();
    }

    /**
     * Test case to assert Straddle lifting container from different truck for twin vessel
     */
    @Test(enabled = true)
    public void testTwinVesselDischargeLiftFromDifferentTruck() {
        // Same swap, but T002 carries the twin TEST0000002 and TEST0000003. After S002 lifts from
        // T001, T002 stays laden at destination, and each instruction's carry che must still be
        // its truck.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new DischargeCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected int getNumberStraddles() {
                return 2;
            }

            @Override
            protected int getNumberTTs() {
                return 2;
            }

            @Override
            protected void assertPlaceContainerOnTT(IEcn4Context inContext, int inTTId) throws SAXException, IOException, XpathException {
                final String ttName = String.format("T%03d", inTTId);
                final String chassisName = String.format("C%03d", inTTId);
                // Truck 1 receives one container and truck 2 the twin pair, in a single event.
                if (inTTId == 1) {
                    placeOnTT(inContext, ttName, chassisName, _containerNaturalKey1);
                } else {
                    placeOnTT(inContext, ttName, chassisName, _containerNaturalKey2, _containerNaturalKey3);
                }
            }

            // Sends one discharge event with all the given containers at carriage slot 0. Only the
            // first container's marriage is checked.
            private void placeOnTT(IEcn4Context inContext, String inTtName, String inChassisName, ContainerNaturalKey... inContainerKeys) throws IOException, SAXException, XpathException {
                ContainerNaturalKey containerKey = inContainerKeys[0];
                //Verify Married state
                validateMarriedState(containerKey.toString(), inChassisName, false, inContext);

                assertBentoDischarge(inContext, null, inTtName, 0, inContainerKeys);

                //Assert, laden-to-destination message broadcasted to the Truck
                assertBroadcastMessageReceived(CheNaturalKey.get(inTtName),
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                //Assert, no displays for the Truck.
                assertMessageRequestResponseXPath(getclientPingMessage(inTtName), "//displayMsg[contains(.,'No Error')]", inContext);

                //Verify Married state
                validateMarriedState(containerKey.toString(), inChassisName, true, inContext);
            }


            @Override
            protected void dispatchJobToTT(IEcn4Context inContext) {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                for (int truckID = 1; truckID <= getNumberTTs(); truckID++) {
                    String ttName = String.format("T%03d", truckID);
                    try {
                        dispatchRequestProcessor.dispatch(CheNaturalKey.get(ttName), (truckID == 1) ?
                                Arrays.asList(_workInstructionKeyHolder1) :
                                Arrays.asList(_workInstructionKeyHolder2, _workInstructionKeyHolder3), null);
                    } catch (Ecn4Exception e) {

                    }
                }
            }

            @Override
            protected void doComplete(IEcn4Context inContext, int inCheID) throws SAXException, IOException, XpathException {
                int plannedTruckID = 2;
                int targetTruckID = 1;
                String plannedStraddleID = String.format("S%03d", plannedTruckID);
                String targetPosition = String.format("TTX%02d", targetTruckID);

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + plannedStraddleID + "' action='L'>" +
                        "    <position PPOS='" + targetPosition + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                final String targetContainerID = String.format("TEST0000%03d", 1);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='" + targetContainerID + "']", inContext);
                final String targetStraddle = String.format("S%03d", 1);
                final String plannedContainerID = String.format("TEST0000%03d", 2);
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetStraddle), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains(plannedContainerID);
                    }
                }, 500, 5000));
                final String targetTruck = String.format("T%03d", 2);
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains("FORM_TRUCK_LADEN_AT_DEST");
                    }
                }, 500, 5000));

                final String plannedTruck = String.format("T%03d", 1);
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(plannedTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains("FORM_TRUCK_IDLE");
                    }
                }, 500, 5000));
                assertCarryChe(inContext, CheNaturalKey.get(targetTruck), _workInstructionKeyHolder2);
                assertCarryChe(inContext, CheNaturalKey.get(plannedTruck), _workInstructionKeyHolder1);
            }

            // The instruction's work execution must name the che's id as its carry che.
            private void assertCarryChe(IEcn4Context inContext, CheNaturalKey inCHEid, IKeyHolder<WorkInstruction> inWIKeyHolder) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(che.getCheId(), workExecution.getCarryCheId());
            }
        };
        template.initAndExecute();
    }


    /**
     * Runs the twin discharge twice, with TRK_SSQ set to 1 and then to 0. The flag decides which
     * container the straddle lifts first.
     */
    @Test(enabled = true)
    public void testTwinVesselDischargeConfirmTTLane() {
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        doTestTwinVesselDischargeConfirmTTLane(true);

        doTestTwinVesselDischargeConfirmTTLane(false);


    }

    /**
     * Twin discharge on one truck. Two containers are placed at carriage slots 1 and 3, then S001
     * lifts twice from TTX01. With TRK_SSQ "1" it lifts TEST0001001 first, and with "0"
     * TEST0001002 first. After the first lift the truck is not idle and only the container side is
     * divorced. After the second the truck is idle and the chassis combo is 0 too.
     */
    private void doTestTwinVesselDischargeConfirmTTLane(final boolean inTrkSSQ) {

        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // The ECPRM1 shared parameter entry for TRK_SSQ is set from the flag before any
                // data is created.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                        "ECPRM1",
                        EcParameter.TRK_SSQ.getLiteral(),
                        inTrkSSQ ? "1" : "0");

                setupData(context);


                // Straddle is dispatched
                assertStraddleDispatched("S001", context);


                String container1 = String.format("TEST0001%03d", 1);
                String container2 = String.format("TEST0001%03d", 2);

                // First lift
                straddlePDSLifts(inTrkSSQ ? container1 : container2, false, context);
                straddlePDSCompletes(1, false, context);

                // Second lift
                straddlePDSLifts(inTrkSSQ ? container2 : container1, true, context);
                straddlePDSCompletes(2, true, context);


            }

            // The truck's last yard position must be TTX01 before the lift and unchanged after it.
            private void straddlePDSLifts(String inLiftedContainerID, boolean inTruckGoesIdle, IEcn4Context inContext) throws SAXException, IOException, XpathException {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("T001"), inContext);

                assertNotNull(che);
                final CheECState cheECState = che.getCheECState();
                String truckLastPositionBeforeLift = cheECState.getLastYardPosition();
                assertEquals(String.format("Truck position was %s", truckLastPositionBeforeLift), truckLastPositionBeforeLift, "TTX01");
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='S001' action='L'>" +
                        "    <position PPOS='TTX01' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // processRequest returns an XmlTree, so the same reply can be checked twice with
                // assertXPath.
                XmlTree outputMessage = processRequest(inputMsg, inContext);


                assertNotNull(outputMessage);
                assertXPath("/message[@formId='FORM_DISPATCH_LIFTED']", outputMessage.getTreeString());
                assertXPath("//container[@EQID='" + inLiftedContainerID + "']", outputMessage.getTreeString());

                assertBroadcastMessageReceived(CheNaturalKey.get("T001"), StateId.get(inTruckGoesIdle ? "FORM_TRUCK_IDLE" : "FORM_TRUCK_LADEN_AT_DEST"), inContext);

                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("T001"), inContext);

                assertNotNull(che1);

                final CheECState cheECState1 = che1.getCheECState();
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inLiftedContainerID), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("C001"), inContext);

                if (inTruckGoesIdle) {
                    assertEquals(JobStepStatus.IDLE, cheECState1.getJobStepStateEnum());

                    assertContainerDivorced(container, chassis, true);
                } else {
                    assertNotEquals(JobStepStatus.IDLE, cheECState1.getJobStepStateEnum());
                    assertContainerDivorced(container, chassis, false);
                }


                String truckLastPositionAfterLift = cheECState1.getLastYardPosition();
                assertEquals(truckLastPositionAfterLift, truckLastPositionBeforeLift);


            }

            // The container must have no chassis and a combo of 0. The chassis combo must be 0
            // only when the truck went idle; otherwise it must be non-zero, because the chassis
            // still carries the other container.
            private void assertContainerDivorced(@Nullable Container inContainer, @Nullable Container inChassis, boolean inIsIdle) {
                assertNotNull(inContainer);
                assertNotNull(inChassis);
                assertEquals("Chassis should be empty after divorce", "", inContainer.getChassis());
                assertEquals("Unit combo should be zero after divorce", 0L, inContainer.getUnitCombo().longValue());
                if (inIsIdle) {
                    assertEquals("Unit combo should be also be zero for chassis after divorce", 0L, inChassis.getUnitCombo().longValue());
                } else {
                    assertNotEquals(0L, inChassis.getUnitCombo());
                }
            }

            // Drops at 5V01A.1 or 5V02A.1 according to the number. The straddle must then get
            // FORM_DISPATCH for more work, or FORM_JOB_LIST when done.
            private void straddlePDSCompletes(int inContainerNumber, boolean inCompletes, IEcn4Context inContext) {
                String containerLoc = String.format("5V%02dA.1", inContainerNumber);
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='S001' action='D'>" +
                        "    <position PPOS='" + containerLoc + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                org.jdom.Document outputMessage = sendRequest(inputMsg, inContext);

                assertNotNull(outputMessage);

                assertBroadcastMessageReceived(CheNaturalKey.get("S001"), StateId.get(inCompletes ? "FORM_JOB_LIST" : "FORM_DISPATCH"), inContext);
            }


            // data setup

            private void setupData(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Two discharge jobs over containers TEST0001001 to TEST0001004, at keys 9000 to
                // 9003. T001 is dispatched keys 9000 and 9001, and both must show as PLANNED. Keys
                // 9001 and 9002 are activated at the end.
                int numberJobs = 2;
                createChes(1, inContext, 2000, "S%03d", CheKind.STRAD);
                createChes(1, inContext, 4000, "T%03d", CheKind.TRUCK);
                createWorkInstructions(2, inContext, 9000, 4, 2, WorkInstructionMoveKind.DSCH); //create discharge container jobs


                prepareCrane(inContext, POW_K31_NK);


                loginStraddles(1, inContext);
                loginTrucks(1, inContext);


                dispatchTrucks(1, 2, 9000, inContext);
                placeContainerOnTruckIfRequired(2, WorkInstructionMoveKind.DSCH, inContext);
                assertDriveTTToDest(1, inContext);
                activateWorkInstructions(2, inContext, 9000);

            }

            // Each job's container goes onto T001: job 1 puts TEST0001001 at slot 1, and job 2
            // puts TEST0001002 at slot 3. The truck stays empty at origin until the last container
            // and then goes laden to its destination.
            private void placeContainerOnTruckIfRequired(int inNumberJobs, @NotNull WorkInstructionMoveKind inInstructionMoveKind, @NotNull IEcn4Context inContext) {
                if (!WorkInstructionMoveKind.DSCH.equals(inInstructionMoveKind)) return;
                final String truckID = String.format("T%03d", 1);

                for (int jobNumber = 1; jobNumber <= inNumberJobs; jobNumber++) {
                    ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(String.format("TEST0001%03d", jobNumber));
                    int locSlotOnCarriage = jobNumber * 2 - 1;

                    assertBentoDischarge(inContext, null, truckID, locSlotOnCarriage, containerNaturalKey);
                    assertBroadcastMessageReceived(CheNaturalKey.get(truckID),
                            StateId.get(jobNumber != inNumberJobs ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST"), inContext);

                }
            }

        };
        template.initAndExecute();
    }

    /**
     * Builds a vesselDischarge event from crane K31, with one subject per container and lane and
     * tier "0". The loc slot is added only when given. With a truck id, every subject names that
     * truck and the same slot on carriage. The event is processed through EcEventMessageProcessor
     * and must get a success response.
     */
    private void assertBentoDischarge(@NotNull final IEcn4Context inContext, @Nullable final String inLocSlot, @Nullable String inTruckId, int inLocSlotOnCarriage, @NotNull ContainerNaturalKey... inContainerNaturalKeys) {

        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");

        BentoNode subjectsNode = new BentoNode("eventSubjects");
        for (ContainerNaturalKey containerNaturalKey : inContainerNaturalKeys) {
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", containerNaturalKey.toString());
            subjectNode.addString("eventLane", "0");
            subjectNode.addString("eventTier", "0");
            if (inLocSlot != null) {
                subjectNode.addString("eventLocSlot", inLocSlot);
            }
            if (inTruckId != null) {
                subjectNode.addString("eventChe", inTruckId);
                subjectNode.addString("eventSlotOnCarriage", Integer.toString(inLocSlotOnCarriage));
            }

            subjectsNode.addChildNode(subjectNode);
        }
        requestNode.addChildNode(subjectsNode);


        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);

        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
    }

	/**
	 * Runs LoadSingleStraddleTwoITVSwapCaseCacheTemplate as defined.
	 */
	@Test(enabled = true)
	public void testLoadSingleStraddleTwoItvSwapCase() {
		final LoadSingleStraddleTwoITVSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoITVSwapCaseCacheTemplate(
				TestConfiguration.PEELPORT_CARMG);
		loadSwapCaseCacheTemplate.initAndExecute();
	}

	/**
	 * Runs the swap with both trucks parked.
	 */
	@Test(enabled = true)
	public void testLoadSingleStraddleTwoItvBothParkedSwapCase() {
		final LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate(
				TestConfiguration.PEELPORT_CARMG);
		loadSwapCaseCacheTemplate.initAndExecute();
	}

    /**
     * Runs the one-truck rehandle-then-load flow.
     */
    @Test(enabled = true)
    public void testLoadSingleStraddleSingleItvSwapCase() {
        LoadSingleStraddleSingleItvSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleSingleItvSwapCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }

    /**
     * Completes a rehandle by naming the container and its new position. Either FORM_DISPATCH or
     * FORM_JOB_LIST is accepted as the next form.
     */
    private void assertRehandleComplete(String inContainerId, String inChe, String inPosition, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='" + inChe + "' action='C'>" +
                "   <container EQID='" + inContainerId + "'> " +
                "      <position PPOS='" + inPosition + "' JPOS='CTR'  /> " +
                "  </container>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH' or @formId='FORM_JOB_LIST']", inContext);
    }


    /**
     * Load two jobs. CHID S001- D.UC, 5W.7D-3A.1, truck t001. CHID S002 e.UC; 5W.3A-6S.1, truck t002
     * <p/>
     * Login straddles. Login t001, dispatch. forward move to 5W.7D to location of D.UC; Truck empty move to 3A to location of e.UC.
     * <p/>
     * etc
     */
    @Test(enabled = true)
    public void testLoadTwoStraddleTwoItvSwapCase()  {
        // Runs the two-straddle, two-truck swap on lift.
        LoadTwoStraddleTwoItvSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadTwoStraddleTwoItvSwapCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }


    /**
     * Normally, when a straddle does a drop trans, we hand off another iTV.
     * This replaces the ITV. In this case, the straddle has to do a drop trans, while their are 2 ITVs in the Swap cache,
     * for each stad.
     * <p/>
     * Load two jobs. CHID S001- D.UC, 5W.7D-3A.1, truck t001. CHID S002 e.UC 5W.3A-6S.1, truck t002
     * <p/>
     * Login both straddles. Login T001 dispatch. forward move to 5W.7D to location of D.UC; TT empty move to 3A to location of e.UC.
     * <p/>
     */
    @Test(enabled = true)
    public void testLoadTwoStraddleTwoItvSwapOnDropSingleCase()  {
        // Runs the swap on drop with single containers.
        LoadTwoStraddleTwoItvSwapOnDropSingleCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadTwoStraddleTwoItvSwapOnDropSingleCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }


    //Case: swap on drop with a single and a twin job, then load to ship
    @Test(enabled = false)
    public void testLoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCase() {
        // Disabled at the TestNG level; the template can still be run directly.
        LoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }


    @Test(enabled = false)
    public void testLoadSingleStraddleTwoItvSwapOnDropTwinCase() {
        // Disabled twin swap on drop.
        LoadSingleStraddleTwoItvSwapOnDropTwinCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoItvSwapOnDropTwinCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }

   @Test(enabled = false)
   public void testLoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCase() {
    // Disabled alternating twin swap.
    LoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
    loadSwapCaseCacheTemplate.initAndExecute();
   }

    @Test(enabled = true)
    public void testVesselLoadWithCustomJobListAndFormHandler() {
        // Runs the base load flow with its defaults: one straddle, one truck and TEST0000001.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithStraddlePDSDropToSlot() {
        // Drops to slot TTX01 instead of onto the truck by id. T001 waits there because truck 1
        // was parked at lane 1.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected String getStraddleDropMessage(int inCheID) {
                String straddleName = String.format("S%03d", inCheID);
                return "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + straddleName + "' action='D'>" +
                        "    <position PPOS='TTX01' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
            }
        };
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithTTSignalLifted() {
        // Replaces the vessel step: T001 signals the lift itself and must go idle, after which the
        // container must be divorced and the slot update, load event and move-stage update keep
        // the truck idle.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
                String chassisName = String.format("C%03d", inCheNumber);
                validateMarriedState("TEST0000001", chassisName, true, inContext);
                validateSignalLifted(inContext);
                verifyTTIdle(false, inContext, "T001");
                validateMarriedState("TEST0000001", chassisName, false, inContext);
                moveContainerToVesselSlot("TEST0000001", inContext);
                sleepOne();
                validateLoadBento(inContext, "TEST0000001");
                verifyTTIdle(false, inContext, "T001");
                sleepOne();
                setMoveStageComplete(inContext, _workInstructionKeyHolder1);
                sleepOne();
                verifyTTIdle(false, inContext, "T001");
            }

            // The signal is sent from FORM_TRUCK_LADEN_AT_DEST, and the reply must be
            // FORM_TRUCK_IDLE.
            private void validateSignalLifted(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='T001' action='ecn4web:signalLifted'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
            }
        };
        template.initAndExecute();
    }
    @Test(enabled = true)
    public void testVesselLoadNonPDSJobDone() {
        // The straddle completes the job with the truck and TKPS 1 instead of dropping, and the
        // lift step is skipped.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected String getStraddleDropMessage(int inCheID) {
                String straddleName = String.format("S%03d", inCheID);
                String ttName = String.format("T%03d", inCheID);
                return "<message type='2630' MSID='8' formId='FORM_DISPATCH'>" +
                        "  <che CHID='" + straddleName + "' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "    <position PPOS='NO_SLOT' CHID='" + ttName + "' TKPS='1'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
            }

            @Override
            protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) {

            }
        };
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadLoadBentoDoesNotDivorce() {
        // After the load event the container must no longer be married to C001, and moving it to
        // the vessel slot must leave the truck idle and the container unmarried.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) {
                String chassisName = String.format("C%03d", inCheNumber);
                validateMarriedState("TEST0000001", chassisName, true, inContext);
                validateLoadBento(inContext, "TEST0000001");
                sleepOne();
                validateMarriedState("TEST0000001", chassisName, false, inContext);
                moveContainerToVesselSlot("TEST0000001", inContext);
                verifyTTIdle(false, inContext, "T001");
                validateMarriedState("TEST0000001", chassisName, false, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Both instructions must exist, the original truck must be AT_ROW_TO_COLLECT_CNTR, and the
     * swapped instruction must have an ITV assignment. With a swapped truck whose last position
     * contains TTX, its job step must be TO_SHIP_TO_DROP_CNTR if laden, else
     * AT_ROW_TO_COLLECT_CNTR. Each instruction's ITV must then be the other truck. With no swapped
     * truck, the original instruction must have no ITV, and the swapped one must point at the
     * original truck.
     */
    private void assertWorkInstructionsSwapped(@NotNull String inOriginalTT, @NotNull IKeyHolder<WorkInstruction> inOriginalWIKey, @Nullable String inSwappedTT, @NotNull IKeyHolder<WorkInstruction> inSwappedWIKey, boolean inIsTargetTruckLaden, @NotNull IEcn4Context inContext) {
        WorkInstruction originalWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inOriginalWIKey.getKey(), inContext);
        WorkInstruction swappedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inSwappedWIKey.getKey(), inContext);
        assertNotNull(originalWorkInstruction);
        assertNotNull(swappedWorkInstruction);

        WorkAssignment originalItvWorkAssignment = originalWorkInstruction.getWorkExecution().getItvWorkAssignment();
        Che originalITV = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inOriginalTT), inContext);
        assertNotNull(originalITV);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, originalITV.getCheECState().getJobStepStateEnum());

        WorkAssignment swappedItvWorkAssignment = swappedWorkInstruction.getWorkExecution().getItvWorkAssignment();
        assertNotNull(swappedItvWorkAssignment);

        if (inSwappedTT != null) {
            Che swappedITV = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inSwappedTT), inContext);
            assertNotNull(swappedITV);
            CheECState swappedITVCheECState = swappedITV.getCheECState();
            if(swappedITVCheECState.getLastPosition().contains("TTX")) {
                JobStepStatus jobStepStateEnum = swappedITVCheECState.getJobStepStateEnum();
                if(inIsTargetTruckLaden) {
                    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, jobStepStateEnum);
                } else {
                    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, jobStepStateEnum);
                }
            }
            assertNotNull(originalItvWorkAssignment);

            assertTrue(originalITV.equalsByKey(swappedItvWorkAssignment.getChe()));
            assertTrue(swappedITV.equalsByKey(originalItvWorkAssignment.getChe()));
        } else {
            assertNull(originalItvWorkAssignment);
            assertTrue(originalITV.equalsByKey(swappedItvWorkAssignment.getChe()));
        }
    }


    @Test(enabled = true)
    public void testVesselLoadMSCompleteDoesNotDivorce() {
        // Setting the move stage to COMPLETE and waiting four seconds must leave the container
        // married. The truck goes idle only after the vessel slot update.
        CacheTemplate cacheTemplate = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) {
                String truckID = String.format("C%03d", inCheNumber);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState("TEST0000001", truckID, true, inContext);
                setMoveStageComplete(inContext, _workInstructionKeyHolder1);
                try {
                    TimeUnit.SECONDS.sleep(4);
                } catch (InterruptedException e) {
                    // Ignore
                }
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState("TEST0000001", truckID, true, inContext);
                moveContainerToVesselSlot("TEST0000001", inContext);
                sleepOne();
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.verifyTTIdle(false, inContext, "T001");
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithRequiringStraddleRehandle() {
        // The rehandle container TEST0000004 (key 9004) sits at 5W03A.2. S001 must first get
        // FORM_AUTO_REHANDLE, lift it and drop it at 5W03H.2, and is then checked as dispatched
        // for the load.
        CacheTemplate cacheTemplate = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void prepareData(IEcn4Context inContext) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareData(inContext);
                // Container that has to be rehandled before the load
                ContainerNaturalKey test4 = ContainerNaturalKey.get("TEST0000004");
                WorkFlowTestUtil.createNewContainer(inContext, 9004L, test4, "5W03A.2");
            }

            @Override
            protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_AUTO_REHANDLE"), inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "//displayMsg[contains(.,'No Error')]", inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);
                assertPDSLiftContainer(inContext, "TEST0000004", "S001", "5W03A.2");
                assertPDSDropContainer(inContext, "S001", "5W03H.2");
                super.assertStraddleDispatched(inCheID, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithRequiringStraddleRehandleDriverManuallyCompletes() {
        // Same set-up, but the driver completes the rehandle with action 'C' at 5W03H.2, and the
        // reply must be FORM_DISPATCH.
        CacheTemplate cacheTemplate = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void prepareData(IEcn4Context inContext) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareData(inContext);
                // Container that has to be rehandled before the load
                ContainerNaturalKey test4 = ContainerNaturalKey.get("TEST0000004");
                WorkFlowTestUtil.createNewContainer(inContext, 9004L, test4, "5W03A.2");
            }

            @Override
            protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_AUTO_REHANDLE"), inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "//displayMsg[contains(.,'No Error')]", inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);
                // Driver completes the rehandle by hand
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='" + inCheID
                        + "' action='C'>    <container EQID='TEST0000004'>       <position PPOS='5W03H.2'/>    </container>   </che></message>";
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                super.assertStraddleDispatched(inCheID, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithRequiringStraddleRehandleDriverCancelsRehandle() {
        // Same set-up, but the driver cancels the rehandle with action 'X', and the reply must
        // still be FORM_DISPATCH.
        CacheTemplate cacheTemplate = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void prepareData(IEcn4Context inContext) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareData(inContext);
                // Container that has to be rehandled before the load
                ContainerNaturalKey test4 = ContainerNaturalKey.get("TEST0000004");
                WorkFlowTestUtil.createNewContainer(inContext, 9004L, test4, "5W03A.2");
            }

            @Override
            protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_AUTO_REHANDLE"), inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "//displayMsg[contains(.,'No Error')]", inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);
                // Driver cancels the rehandle
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='" + inCheID
                        + "' action='X' />    </message>";
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                super.assertStraddleDispatched(inCheID, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    /*
     * Each row: use case, planned truck state, target straddle state, target truck state, validation.
     */
    @Test(enabled = true)
    public void testVesselLoadWithStraddleLiftDoingSwap() {
        // Each row holds the use case number, the planned truck state (truck 1), the straddle
        // state, the target truck state (truck 2) and the check. Row 2, for example, gives T001
        // one instruction, T002 instructions 3 and 4, and two straddles, and expects T001 to end
        // with TEST0000003 and TEST0000004.
        Object[][] testDatas = {
                {1, TruckState.Dispatched_1, StraddleState.Dispatched, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {2, TruckState.Dispatched_1, StraddleState.Dispatched, TruckState.Dispatched_2, new PlannedTruckSwapsToBoth()
                },
                {3, TruckState.Dispatched_1, StraddleState.TwoTargetStraddles, TruckState.Dispatched_2, new ValidateSecondStraddleKeepsJob()
                },
                {4, TruckState.Dispatched_1, StraddleState.Dispatched, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {5, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {6, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_2, new PlannedTruckSwapsToBoth()
                },
                {7, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {8, TruckState.Dispatched_2, StraddleState.Dispatched, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {9, TruckState.Dispatched_2, StraddleState.Dispatched, TruckState.Dispatched_2, new PlannedTruckSwapsToBoth()
                },
                {10, TruckState.Dispatched_2, StraddleState.Dispatched, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {11, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {12, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Dispatched_2, new TrucksAndStraddlesSwap()
                },
                {13, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {14, TruckState.Dispatched_2_Laden_1, StraddleState.Dispatched, TruckState.Dispatched_1, new PlannedStraddleGoesToRehandle()
                },
                {15, TruckState.Dispatched_2_Laden_1, StraddleState.Dispatched, TruckState.Dispatched_2, new PlannedStraddleGoesToRehandle()
                },
                {16, TruckState.Dispatched_2_Laden_1, StraddleState.Dispatched, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {17, TruckState.Dispatched_2_Laden_1, StraddleState.Not_Exist, TruckState.Dispatched_1, new PlannedStraddleGoesToRehandle()
                },
                {18, TruckState.Dispatched_2_Laden_1, StraddleState.Not_Exist, TruckState.Dispatched_2, new PlannedStraddleGoesToRehandle()
                },
                {19, TruckState.Dispatched_2_Laden_1, StraddleState.Not_Exist, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {20, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Not_Exist, new PlannedStraddleGoesToRehandle()
                },
                {21, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_1_NotAtTZ, new TargetTruckJBSSDoesNotChange()
                }
        };

        // Rows run one after another in this method, each with a new template, so the first
        // failing row stops the rest.
        for(Object[] testData: testDatas){
            int item = 0;
            final Integer useCase = (Integer) testData[item++];
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Starting use case %d", useCase));
            }
            final TruckState plannedTruckState = (TruckState) testData[item++];

            final StraddleState targetStraddleState = (StraddleState) testData[item++];
            final TruckState targetTruckState = (TruckState) testData[item++];
            final ValidateTest validateTest = (ValidateTest) testData[item];

            CacheTemplate template = new LoadSwapCacheTemplate(TestConfiguration.PEELPORT_CARMG) {

                @Override
                protected int getNumberStraddles() {
                    return targetStraddleState.getNumberStraddles();
                }

                @Override
                protected int[] getWIsPerTruck() {
                    // Each truck's instruction count comes from its TruckState; Dispatched_2 and
                    // Dispatched_2_Laden_1 both give 2.
                    int plannedTruckNumWIs = plannedTruckState.getNumberWIsPerTruck();
                    int targetTruckNumWIs = targetTruckState.getNumberWIsPerTruck();

                    int[] retVal = {plannedTruckNumWIs, targetTruckNumWIs};
                    return retVal;
                }

                @Override
                protected TruckState getTargetTruckState() {
                    return targetTruckState;
                }

                // Truck 1 counts as laden-with-one when the planned state is Dispatched_2_Laden_1,
                // and truck 2 when the target state is.
                @Override
                protected boolean truckLadenWith1(int inTruckNumber) {
                    if (inTruckNumber == 1) {
                        if(TruckState.Dispatched_2_Laden_1.equals(plannedTruckState)) {
                            return true;
                        }
                    } else if (TruckState.Dispatched_2_Laden_1.equals(targetTruckState)) {
                        return true;
                    }
                    return false;
                }

                @Override
                protected void validateTruckState(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, InterruptedException {
                    // Waits three seconds so that asynchronous dispatch and swap processing can
                    // finish before the row's checks run.
                    Thread.sleep(3 * 1000);
                    validateTest.doValidate(getNumberStraddles(), inContext);
                }
            };
            template.initAndExecute();
        }
    }



    @Test(enabled = false)
    public void test2X20VesselLoadWhenTkpsNotSupplied() {
        // Disabled. T001 gets both instructions, and S001 drops them one after another onto T001
        // before the truck drives to K31 and loads both.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
                createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
                prepareData(context);
                prepareCrane(context, POW_K31_NK);
                loginStraddles(1, getNumberStraddles(), context);
                loginTrucks(getNumberTTs(), context);

                dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                jobListStraddle(context, "S001");

                final String lane = "3";
                assertDriveTTEmptyToRow(context, "T001", "5W", lane);

                // the first lift and drops to the truck...
                assertStraddleDispatched("S001", context);
                assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
                assertDropContainerToTruck("TEST0000001", context, 1, "3", true);
                assertStraddleDispatched("S001", context);
                assertPDSLiftContainer(context, "TEST0000002", "S001", "5W03B.1");
                assertDropContainerToTruck("TEST0000002", context, 1, "1", false);

                // Drive to destination
                assertDriveEmptyToRow(context, "T001");

                // make sure this zone pings correctly..
                assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
                assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

                loadContainerToVessel(1, true, "TEST0000001", context, _workInstructionKeyHolder1);
                loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder1);

            }

            // First container: empty at origin; second container: laden to destination.
            @Override
            protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, @NotNull boolean inIsFirstContainer) {
                if (inIsFirstContainer) {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                } else {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                }
            }

            @Override
            protected void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
                // Drive to destination
                String inputMsg = "<message type='2630' MSID='2'>" +
                "  <che CHID='" + inTTId + "' action='B'>" +
                "    <position PPOS='K31' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }


    @Test(enabled = false)
    public void test2X20VesselLoad() {
        // Disabled. Reuses the rehandle template and overrides dispatch, drop and load so that two
        // containers go onto T001 and both are loaded.
        CacheTemplate template = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception, InterruptedException {
                super.execute(inBootstrap);
            }

            @Override
            protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) {
                if (inIsFirstContainer) {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                } else {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                }
            }

            @Override
            protected void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
                // Always sends instructions 1 and 2, whatever list is passed in.
                super.dispatchJobToTT(inContext, inTT, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));
            }

            @Override
            protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, @NotNull String inLane, @NotNull boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
                super.assertDropContainerToTruck("TEST0000001", inContext, 1, "1", true);
                assertStraddleDispatched("S001", inContext);
                assertPDSLiftContainer(inContext, "TEST0000002", "S001", "5W03B.1");
                super.assertDropContainerToTruck("TEST0000002", inContext, 1, "1", false);
            }

            @Override
            protected void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) { }

            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
                super.loadContainerToVessel(1, true, "TEST0000001", inContext, inWorkInstructionKeyHolder);
                super.loadContainerToVessel(1, false, "TEST0000002", inContext, inWorkInstructionKeyHolder);
            }
        };
        template.initAndExecute();
    }

    /*
     * One straddle serves two trucks: after the first drop a second truck is dispatched and the straddle
     * does a rehandle.
     */
    @Test(enabled = true)
    public void testLoadSingleStraddleTwoItvTwinVesselLoadSwapCase() {
        // One straddle with T001 holding instructions 1 and 2. After the first lift, T002 is
        // dispatched instruction 3. The first container goes onto T001 as a first container, and
        // S001 then rehandles TEST0000003 from 5W07E.1 to 5W12D.1.
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
                createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
                prepareData(context);
                prepareCrane(context, POW_K31_NK);
                loginStraddles(1, getNumberStraddles(), context);
                loginTrucks(getNumberTTs(), context);

                dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                jobListStraddle(context, "S001");

                final String lane = "3";
                assertDriveTTEmptyToRow(context, "T001", "5W", lane);

                // the first lift and drops to the truck...
                assertStraddleDispatched("S001", context);
                assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
                dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder3));
                assertDropContainerToTruck("TEST0000001", context, 1, "3", true);

                // second truck has been dispatched, do the rehandle.
                assertPDSLiftRehandleContainer(context, "TEST0000003", "S001", "5W07E.1");
                assertRehandleComplete("TEST0000003", "S001", "5W12D.1", context);
            }

            @Override
            protected void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Uses the suite login, which also makes each straddle available.
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginStraddles(inStartCheNum, inNumberofChes, inContext);
            }

            @Override
            protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) {
                if (inIsFirstContainer) {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                } else {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                }
            }
        };
        template.initAndExecute();
    }


  /**
   * Dispatches the listed instructions to one truck and drops any Ecn4Exception.
   */
  private void dispatchJobToTT(IEcn4Context inContext,String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
    DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

    try {
      dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT),inKeyHolders,null);
    }catch (Ecn4Exception e) {

    }
  }

  /**
   * Reports the truck empty at a row with a lane. It must be AT_ROW_TO_COLLECT_CNTR with last
   * position "Y:TTX" plus the two-digit lane, so lane "3" gives "Y:TTX03".
   */
  private void assertDriveTTEmptyToRow(IEcn4Context inContext, String inTTId, String inPpos, String inLane) throws SAXException, IOException, XpathException {
    String inputMsg ="<message type='2630'" +
            " formId='FORM_TRUCK_EMPTY_TO_ORIGIN'" +
            " MSID='8'>" +
            "  <che CHID='" + inTTId +
            "' action='B'>" +
            "    <position PPOS='" + inPpos +
            "' lane='" + inLane +
            "'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
    assertMessageRequestResponseXPath(
            getclientPingMessage(inTTId),
            "//displayMsg[contains(.,'No Error')]",
            inContext
    );

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId),inContext);
    assertNotNull(che);
    CheECState cheECState = che.getCheECState();
    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
    int lane = Integer.parseInt(inLane);
    assertEquals(
        String.format("Che last position was %s", cheECState.getLastPosition()),
        String.format("Y:TTX%02d", lane),
        cheECState.getLastPosition()
    );



  }

  @Test(enabled = false)
  public void notAtestAutoDispatchMultipleStraddlesCase4() {

    // Disabled. Fifteen discharge jobs, waiting until all of them are dispatched.
    final int numberJobs = 15;
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();
        setupPeelFlow(15, context);
        boolean eventsSet = Ecn4Util.waitForEvent(
                new IEventCheck() {
                  @Override
                  public boolean eventOccured() {
                    try {
                      return isAllWorkInstructionsDispatched(15, context, 9000L);
                    } catch (Exception exp) {
                      return false;
                    }
                  }
                },
                500,
                5000
        );
        TestCase.assertTrue(eventsSet);
      }



      // Keys here are the offset plus n for n from 1 to the count, so 9001 to 9015. The first
      // undispatched instruction is logged and ends the check with false.
      private boolean isAllWorkInstructionsDispatched(int inNumberofWIs, final IEcn4Context inContext, long inPKeyOffset) {
        for (int cheNumber = 1; cheNumber <= inNumberofWIs; cheNumber++) {
          long pKey = inPKeyOffset + cheNumber;
          WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class, WorkInstructionKeyHolder.get(pKey).getKey(), inContext
          );
          TestCase.assertNotNull(workInstruction);
          if(!workInstruction.isDispatched()) {
            if (LOGGER.isInfoEnabled()) {
              LOGGER.info(String.format(
                      "# of Ches dispatched %d of %d %s is not dispatched",
                      cheNumber,
                      inNumberofWIs,
                      workInstruction.toLogString()
              ));
            }
            return false;
          }
        }
        return true;
      }
    };
    template.initAndExecute();
  }
  /**
   * Discharge set-up with one straddle and one truck per job. It creates twice as many discharge
   * containers as jobs, logs the straddles in with empty job lists, gives each truck one
   * instruction, places a container on each truck, drives the trucks to their lanes, and finally
   * activates the instructions.
   */
  private void setupPeelFlow(int inNumberJobs, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException
  {
    final WorkInstructionMoveKind workInstructionMoveKind = WorkInstructionMoveKind.DSCH;
    createChes(inNumberJobs, inContext, 2000, "S%03d", CheKind.STRAD);
    createChes(inNumberJobs, inContext, 4000, "T%03d", CheKind.TRUCK);

    createWorkInstructions(inNumberJobs, inContext, 9000, 4, 2,workInstructionMoveKind);
    prepareCrane(inContext, POW_K31_NK);

    loginStraddles(inNumberJobs, inContext);
    loginTrucks(inNumberJobs, inContext);
    dispatchTrucks(inNumberJobs, 1, 9000, inContext);
    placeContainerOnTruckIfRequired(inNumberJobs, workInstructionMoveKind, inContext);
    assertDriveTTToDest(inNumberJobs, inContext);

    activateWorkInstructions(inNumberJobs, inContext, 9000);
  }

  /**
   * Logs in and makes available S001 onwards. Each straddle must then receive FORM_JOB_LIST with
   * an empty list, because the instructions are still at 'X'.
   */
  private void loginStraddles(int inNumberofChes, IEcn4Context inContext) throws
          SAXException, IOException, XpathException {
    for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
      String straddleCheId = String.format("S%03d", cheNumber);
      CheNaturalKey cheId = CheNaturalKey.get(straddleCheId);
      assertloginStraddle(inContext, cheId);

      assertJobList(inContext, straddleCheId);
    }
  }
  /**
   * Only DSCH jobs are placed. Truck n receives TEST0001 followed by n as three digits, at
   * carriage slot 2n-1 (1, 3, 5 and so on), and must go laden to its destination.
   */
  private void placeContainerOnTruckIfRequired(int inNumberJobs, @NotNull WorkInstructionMoveKind inInstructionMoveKind, @NotNull IEcn4Context inContext) {
    if(!WorkInstructionMoveKind.DSCH.equals(inInstructionMoveKind)) {
      return;
    }
    for (int jobNumber = 1; jobNumber <= inNumberJobs; jobNumber++) {
      String truckID= String.format("T%03d", jobNumber);
      ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(String.format("TEST0001%03d", jobNumber));
      int locSlotOnCarriage = jobNumber * 2 -1;
      assertBentoDischarge(inContext, null, truckID, locSlotOnCarriage, containerNaturalKey);
      assertBroadcastMessageReceived(CheNaturalKey.get(truckID), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
    }

  }

  /**
   * For each truck, reads its ping and takes the value of the second AREA attribute. The ping must
   * therefore contain at least two, or the index fails. That area is sent as the position with
   * lane n, and the reply form must contain AT_DEST. The last yard position is then set directly
   * to TTX0n, which later lifts at TTX01 rely on.
   */
  private void assertDriveTTToDest(int inNumberJobs, IEcn4Context inContext) throws SAXException, IOException, XpathException {
    for (int jobNumber = 1; jobNumber <= inNumberJobs; jobNumber++) {
      String truckID= String.format("T%03d", jobNumber);
      Document outputMessage = sendRequest(getclientPingMessage(truckID), inContext);
      String message = Ecn4Util.buildString(outputMessage.getRootElement(), Format.getRawFormat());
      String []parsedOnArea =  message.split("AREA=\"");
      String secondPart = parsedOnArea[2];
      String []parsedOnQuote = secondPart.split("\"");
      String secondArea =parsedOnQuote[0];

      String ppos = String.format("TTX%02d", jobNumber);
      String inputMsg ="<message type='2630' " +
              "MSID='8' " +
              "formId=\"FORM_TRUCK_LADEN_TO_DEST\">" +
              "  <che CHID='"+truckID +
              "' action='B'>" +
              "    <position PPOS='" + secondArea +
              "' lane='" + String.format("%d", jobNumber) +
              "'/>" +
              "  </che>" +
              "</message>";
      assertMessageRequestResponseXPath(
              inputMsg,
              "/message[contains(@formId, 'AT_DEST')]",inContext);
      assertMessageRequestResponseXPath(
              getclientPingMessage(truckID),
              "//displayMsg[contains(.,'No Error')]",
              inContext
      );

      Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckID),inContext);
      assertNotNull(che);
      CheECState ecState = che.getCheECState();
      ecState.setLastYardPosition(ppos);
    }
  }

  /**
   * Requires a FORM_JOB_LIST broadcast and a job list with totalCnt 0.
   */
  private void assertJobList(IEcn4Context inContext,String inStraddleCheId) throws SAXException, IOException, XpathException {
    assertBroadcastMessageReceived(
            CheNaturalKey.get(inStraddleCheId), StateId.get("FORM_JOB_LIST"), inContext);
    assertMessageRequestResponseXPath(
            getclientPingMessage(inStraddleCheId),
            "/message/che/joblist[@totalCnt='0']",
            inContext
    );
  }
 // set PRD to make the WI active
  private void activateWorkInstructions(int inNumberofWIs, IEcn4Context inContext, long inPKeyOffset) {
    // Keys are the offset plus n for n from 1 to the count: with 9000 and 2 that gives 9001 and
    // 9002.
    for (int cheNumber = 1; cheNumber <= inNumberofWIs; cheNumber++) {
      long pKey = inPKeyOffset + cheNumber;
      WorkFlowTestUtil.setPrioritizationValue(WorkInstructionKeyHolder.get(pKey), 'D', inContext);
    }
  }

  /**
   * First parks the three main instructions at 'X'. Then, in one write action, it creates twice
   * the count of containers and instructions: for offset 9000 and count 2, keys 9000 to 9003,
   * containers TEST0001001 to TEST0001004 at 5W01A.1 to 5W04A.1, sequences 5 to 8 and move numbers
   * 3 to 6. Each is set to 'X', given the move kind, and staged PLANNED. For DSCH it also gets
   * slot 5V0nA.1 with location type 'Y', and its container goes on the vessel.
   */
  private void createWorkInstructions(int inNumberofWIs, IEcn4Context inContext, long inPKeyOffset,
                                      long inSequenceKeyOffset, long inMoveNumberKeyOffset, WorkInstructionMoveKind inInstructionMoveKind)
  {
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'X', inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);
    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', inContext);

    AbstractAction<Void> creatWis = new AbstractWriteAction<Void>(inContext){

      @Override
      protected void run(ActionResult<Void> inResult)  {
        for (int cheNumber = 1; cheNumber <= inNumberofWIs * 2; cheNumber++) {
          String containerName = String.format("TEST0001%03d", cheNumber);
          ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(containerName);
          String containerLoc = String.format("5W%02dA.1", cheNumber);
          long pKey = inPKeyOffset + cheNumber - 1;
          long sequenceKey = inSequenceKeyOffset + cheNumber;
          long moveNumberKey = inMoveNumberKeyOffset + cheNumber;
          WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, pKey, sequenceKey, moveNumberKey, containerNaturalKey, containerLoc);
          WorkFlowTestUtil.setPrioritizationValue(WorkInstructionKeyHolder.get(pKey), 'X', inContext);
          WorkInstruction wi = DomainModelTestUtil.update(WorkInstructionKeyHolder.get(pKey), Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inInstructionMoveKind.name()), inContext);
          DomainModelTestUtil.update(wi.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(WorkExecutionMoveStage.PLANNED.getXpsOrdinal())), inContext);
          if(inInstructionMoveKind.equals(WorkInstructionMoveKind.DSCH)) {
            String wiLoc = String.format("5V%02dA.1", cheNumber);
            DomainModelTestUtil.update(WorkInstructionKeyHolder.get(pKey), Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, wiLoc), inContext);
            DomainModelTestUtil.update(WorkInstructionKeyHolder.get(pKey), Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('Y')), inContext);
            updateContainer(containerNaturalKey, inContext);
          }
        }
      }
    };
    // The write action runs here, and any failure captured inside it is rethrown.
    ActionResult<Void> result = creatWis.execute();
    result.throwExceptionIfExists();
  }


  /**
   * Three trucks with one instruction each park at lanes 1 to 3. S001 and S002 ask for work and
   * must be dispatched, and all three instructions must then become dispatched.
   */
  @Test(enabled = true)
  public void testAutoDispatchMultipleStraddlesCase1() {


    final int numberStraddles = 3;

    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
        final IEcn4Context context = inBootstrap.getContext();

        createChes(3, context, 2000, "S%03d", CheKind.STRAD);
        createChes(3, context, 4000, "T%03d", CheKind.TRUCK);
        prepareData(context);
        prepareCrane(context, POW_K31_NK);

        loginStraddles(1, 3, context);
        loginTrucks(3, context);

        dispatchJobToTT(context, "T001",
                Arrays.asList(_workInstructionKeyHolder1)
        );
        dispatchJobToTT(context, "T002",
                Arrays.asList(_workInstructionKeyHolder2)
        );
        dispatchJobToTT(context, "T003",
                Arrays.asList(_workInstructionKeyHolder3)
        );

        assertDriveTTEmptyToRow(context, "T001", "5W", "1");
        assertDriveTTEmptyToRow(context, "T002", "5W", "2");
        assertDriveTTEmptyToRow(context, "T003", "5W", "3");

        jobListStraddles(2, context);
        assertStraddlesDispatched(2, context);


        boolean eventsSet = Ecn4Util.waitForEvent(
                new IEventCheck() {
                  @Override
                  public boolean eventOccured() {
                    try {
                      return assertWorkInstructionIsDispatched(context, Arrays.asList(_workInstructionKeyHolder1,
                              _workInstructionKeyHolder2,
                              _workInstructionKeyHolder3));
                    } catch (Exception exp) {
                      return false;
                    }
                  }
                },
                250,
                20000
        );

        TestCase.assertTrue(eventsSet);

      }
    };
    template.initAndExecute();
  }

    @Test(enabled = true)
    public void testAutoDispatchMultipleStraddlesCase2()
  {

    // Twenty straddles are created but only S001 to S003 log in and ask for work before the trucks
    // exist. After the three instructions are dispatched, S004 to S020 log in and must find empty
    // job lists.
    int numberStraddles = 3;
    int remainingStraddles = 20;
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
    
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }


      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        final IEcn4Context context = inBootstrap.getContext();
        createChes(remainingStraddles, context, 2000, "S%03d", CheKind.STRAD);
        
        prepareData(context);
        prepareCrane(context, POW_K31_NK);
        
        loginStraddles(1, 3, context);
        jobListStraddles(3, context);

        createChes(3, context, 4000, "T%03d", CheKind.TRUCK);
        loginTrucks(3, context);

        dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
        dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));
        dispatchJobToTT(context, "T003", Arrays.asList(_workInstructionKeyHolder3));

        assertDriveTTEmptyToRow(context, "T001", "5W", "1");
        assertDriveTTEmptyToRow(context, "T002", "5W", "2");
        assertDriveTTEmptyToRow(context, "T003", "5W", "3");

        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck()
        {
          @Override
          public boolean eventOccured() {
            try {
              return assertWorkInstructionIsDispatched(context, Arrays.asList(_workInstructionKeyHolder1,
                                                                              _workInstructionKeyHolder2,
                                                                              _workInstructionKeyHolder3));
            }
            catch (Exception exp) {
              return false;
            }
          }
        }, 250, 20000);

        // Builds a per-instruction DISPATCHED/NOT summary that becomes the failure message.
        StringBuilder sb = new StringBuilder();
        for (IKeyHolder<WorkInstruction> wiKey : Arrays.asList(_workInstructionKeyHolder1,
                                                               _workInstructionKeyHolder2,
                                                               _workInstructionKeyHolder3)) {
          sb.append(String.format("%s - %s , ",
                                  wiKey.toString(),
                                  assertWorkInstructionIsDispatched(context, Arrays.asList(wiKey)) ? "DISPATCHED"
                                                                                                  : "NOT"));

        }

        assertTrue(sb.toString(), eventsSet);

        loginRemainingStraddles(4, 20, context);
      }

      // Each straddle logs in, asks for work, and must get FORM_JOB_LIST with totalCnt 0.
      private void loginRemainingStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
          String straddleCheId = String.format("S%03d", cheNumber);
          CheNaturalKey cheId = CheNaturalKey.get(straddleCheId);
          assertloginStraddle(inContext, cheId);
          jobListStraddle(inContext, straddleCheId);
          assertMessageRequestResponseXPath(getclientPingMessage(straddleCheId), "/message[@formId='FORM_JOB_LIST']", inContext);
          assertMessageRequestResponseXPath(getclientPingMessage(straddleCheId), "/message/che/joblist[@totalCnt='0']", inContext);
        }
      }
    };

    template.initAndExecute();

  }

    @Test(enabled = true)
    public void testAutoDispatchMultipleStraddlesCase3()
  {
    // Twenty straddles log in while the instructions are at 'X', so every job list is empty. The
    // instructions are then set to 'D', and trucks are created, dispatched and parked, after which
    // all three instructions must be dispatched.
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
    int numberStraddles = 20;
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }


      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        final IEcn4Context context = inBootstrap.getContext();
        createChes(numberStraddles, context, 2000, "S%03d", CheKind.STRAD);
        prepareData(context);
        prepareCrane(context, POW_K31_NK);

        // Set the priorities to 'X' before the straddles log in
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'X', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'X', context);

        loginStraddles(1, numberStraddles, context);

        // Change the priorities to 'D' once the straddles are logged in
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', context);

        createChes(3, context, 4000, "T%03d", CheKind.TRUCK);
        loginTrucks(3, context);


        dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
        dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));
        dispatchJobToTT(context, "T003", Arrays.asList(_workInstructionKeyHolder3));

        assertDriveTTEmptyToRow(context, "T001", "5W", "1");
        assertDriveTTEmptyToRow(context, "T002", "5W", "2");
        assertDriveTTEmptyToRow(context, "T003", "5W", "3");

        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck()
        {
          @Override
          public boolean eventOccured() {
            try {
              return assertWorkInstructionIsDispatched(context, Arrays.asList(_workInstructionKeyHolder1,
                                                                              _workInstructionKeyHolder2,
                                                                              _workInstructionKeyHolder3));
            }
            catch (Exception exp) {
              return false;
            }
          }
        }, 250, 10000);

        assertTrue(eventsSet);
      }

      // Each straddle must show FORM_JOB_LIST with an empty list right after it asks for work.
      private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
          String straddleCheId = String.format("S%03d", cheNumber);
          CheNaturalKey cheId = CheNaturalKey.get(straddleCheId);
          assertloginStraddle(inContext, cheId);
          jobListStraddle(inContext, straddleCheId);
          assertJobList(inContext, straddleCheId);
        }
      }

      private void assertJobList(IEcn4Context inContext, String inStraddleCheId) throws SAXException, IOException, XpathException {
        assertMessageRequestResponseXPath(getclientPingMessage(inStraddleCheId), "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inStraddleCheId), "/message/che/joblist[@totalCnt='0']", inContext);
      }
    };

    template.initAndExecute();

  }

  /**
   * Before login the straddle has no job-list filter attribute. After login the filter name must
   * be StraddleTruckWorkFlowJobListFilter.
   */
  @Test(enabled = true)
  public void testStraddleJobListFilter()
  {

    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG)
    {
      @Override
      protected Ecn4Bootstrap createBootStrap()
      {
        return PeelWorkFlowTestUtil.getPeelTestBootstrapNoFormModel(this);
      }


      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

        int numberStraddles = 1;
        final IEcn4Context context = inBootstrap.getContext();
        createChes(1, context, 2000, "S%03d", CheKind.STRAD);

        CheNaturalKey cheName = CheNaturalKey.get("S001");

        String beforeJobListFilterName = (String) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, context);
        assertNull(beforeJobListFilterName);

        loginStraddles(1, 1, context);
        String afterJobListFilterName = (String) XmlRdtHelper.getStateAttribute(cheName, StateAttributeKey.JOB_LIST_FILTER_TYPE_NAME, context);
        assertNotNull(afterJobListFilterName);
        assertEquals("StraddleTruckWorkFlowJobListFilter", afterJobListFilterName);
      }

      private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
          CheNaturalKey cheId = CheNaturalKey.get(String.format("S%03d", cheNumber));
          assertloginStraddle(inContext, cheId);
        }
      }

      private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
        final String cheID = inCheNaturalKey.value();
        //Login Straddle
        String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                          "  <che CHID='" + cheID + "'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

        //Set Straddle Available
        inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                   "  <che CHID='" + cheID + "'>" +
                   "    <user AVAL='A'/>" +
                   "  </che>" +
                   "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
      }
    };

    template.initAndExecute();

  }

  /**
   * Returns false at the first instruction that is not dispatched, and true once every instruction
   * in the list is dispatched, including for an empty list. Every instruction must exist, or the
   * assertion fails.
   */
  private boolean assertWorkInstructionIsDispatched(IEcn4Context inContext, List<IKeyHolder<WorkInstruction>> inWorkInstructionIKeyHolders)
  {
    for (IKeyHolder<WorkInstruction> key : inWorkInstructionIKeyHolders) {
      final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, key.getKey(), inContext);
      assertNotNull(workInstruction);
      if (!workInstruction.isDispatched()) {
        return false;
      }
    }

    return true;
  }

    /**
     * Suite-level crane set-up, used by the templates whose own copies are private to other
     * classes.
     */
    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())), inContext);

        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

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
        ActionResult<List<WorkShift>> actionResult1 = action.execute();
        actionResult1.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult1.getResultValue();
        if (workShifts != null) {
            for (WorkShift shift : workShifts) {
                if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600l), inContext);
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }


    /**
     * Three load moves from 5W03A.1, 5W03B.1 and 5W03H.1 to vessel slots 05083, 05082 and 05081,
     * all at 'D'.
     */
    private void prepareData(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "5W03A.1", _workInstructionKeyHolder1, "05083", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "5W03B.1", _workInstructionKeyHolder2, "05082", inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "5W03H.1", _workInstructionKeyHolder3, "05081", inContext);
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

    /**
     * Checks both sides of a marriage. The container's chassis name and the unit combos of both
     * container and chassis must agree with the flag: when married the names match and both combos
     * are non-zero, and when not, the names differ and both combos are 0.
     */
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
        assertTrue((chassis.getUnitCombo() == 0) ^ inIsMarried);
    }

    //  Generate CHEs and also Trucks if the che is of a Truck type.
    private void createChes(int inNumberofChes, IEcn4Context inContext, final long inPKeyOffset, final String inNamePattern, final CheKind inCheKind) {
        // In one write action, converts che 150 to the requested kind and sets its operating mode.
        // It then clones it inNumberofChes times, with keys offset+1 upwards and names from the
        // pattern, and gives each clone a new EC state. For trucks it also creates a chassis.
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {

            @Override
            protected void run(ActionResult<Void> inResult) {

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("150"));
                TestCase.assertNotNull("che does not exist", che);
                DomainModelTestUtil.convertCheKind(che.getNaturalKey(), inCheKind, inContext);

                // set the operating mode for the che kind
                if (CheKind.STRAD.equals(inCheKind)) {
                    Ecn4Util.setValue(che, "_cheOperatingMode",
                            Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
                } else if (CheKind.TRUCK.equals(inCheKind)) {
                    Ecn4Util.setValue(che, "_cheOperatingMode",
                            Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
                }


                // clone the che
                ICheMapper cheMapper = inContext.getCheMapper();

                for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
                    // Each clone is given its own key and names by reflection and marked as not
                    // replicated before it is added through the che mapper.
                    IDomainObject newChe = che.replicate(0);
                    long pKey = inPKeyOffset + cheNumber;
                    Ecn4Util.setValue(newChe, "_key", pKey);
                    String cheName = String.format(inNamePattern, cheNumber);
                    Ecn4Util.setValue(newChe, "_entityName", cheName);
                    Ecn4Util.setValue(newChe, "_shortName", cheName);
                    Ecn4Util.setValue(newChe, "_fullName", cheName);
                    Ecn4Util.setValue(newChe, "_replicated", false);
                    cheMapper.add((Che) newChe, Updater.ECN4);
                    CheECState cheECState = DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, pKey, CheECState.class);
                    Ecn4Util.setValue(newChe, "_cheECStateRef", cheECState);

                    if (CheKind.TRUCK.equals(inCheKind)) {
                        // create a new chassis for the truck
                        String chassisName = String.format("C%03d", cheNumber);
                        ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(chassisName);
                        // The chassis for truck n is C00n, with the truck's key plus 100 (T001 key
                        // 4001 gives chassis key 4101), created at TTX01.
                        WorkFlowTestUtil.createNewContainer(inContext, pKey + 100, ContainerNaturalKey.get(chassisName), "TTX01");
                        prepareChassis(chassisNaturalKey, inContext);
                    }
                }
            }

            // Equipment type 40CZ with Q type 'C' makes the container count as a chassis, which is
            // then asserted.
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

    /**
     * First container: the truck must be broadcast FORM_TRUCK_LADEN_AT_DEST and be
     * AT_SHIP_TO_DROP_CNTR, because it still carries the second. Otherwise: FORM_TRUCK_IDLE and
     * IDLE.
     */
    private void verifyTTIdle(boolean inIsFirstContainer, @NotNull IEcn4Context inContext, String inTruckID) {
        String formId = inIsFirstContainer ? "FORM_TRUCK_LADEN_AT_DEST" : "FORM_TRUCK_IDLE";
        JobStepStatus jobStepStatus = inIsFirstContainer ? JobStepStatus.AT_SHIP_TO_DROP_CNTR : JobStepStatus.IDLE;
        assertBroadcastMessageReceived(CheNaturalKey.get(inTruckID), StateId.get(formId), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTruckID), inContext);
        assertNotNull(che);
        assertEquals(jobStepStatus, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Logs in and makes available straddles numbered from inStartCheNum up to inNumberofChes
     * inclusive: (2, 2) logs in only S002, and (3, 1) logs in none.
     */
    private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
            CheNaturalKey cheId = CheNaturalKey.get(String.format("S%03d", cheNumber));
            assertloginStraddle(inContext, cheId);
        }
    }

    /**
     * Logs in T001 up to the count, each with its chassis of the same number.
     */
    private void loginTrucks(int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
            assertloginTruck(inContext, cheNumber);
        }
    }


    /**
     * Truck n (one-based) gets instructions offset + (n-1)*2 + i for i below inNumberWIsPerChe.
     * With offset 9000 and one each, T001 gets 9000 and T002 gets 9002. Each truck's ping must
     * then show the instruction count, with every job PLANNED.
     */
    private void dispatchTrucks(int inNumberChes, int inNumberWIsPerChe, long inPKeyOffset, IEcn4Context inContext) {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        for (int cheNumber = 0; cheNumber < inNumberChes; cheNumber++) {
            CheNaturalKey cheId = CheNaturalKey.get(String.format("T%03d", cheNumber + 1));
            List<IKeyHolder<WorkInstruction>> wiKeys = new ArrayList<IKeyHolder<WorkInstruction>>();
            for (int wisPerCheIterator = 0; wisPerCheIterator < inNumberWIsPerChe; wisPerCheIterator++) {
                wiKeys.add(WorkInstructionKeyHolder.get(inPKeyOffset + cheNumber * 2 + wisPerCheIterator));
            }
            try {
                dispatchRequestProcessor.dispatch(cheId, wiKeys, null);
            } catch (Ecn4Exception e) {
                //noinspection EmptyCatchBlock
            }
            assertMessageRequestRetryResponseXPath(getclientPingMessage(cheId.toString()), "//work[@count='" + inNumberWIsPerChe + "']", 1000, inContext);
            // each dispatched WI is planned
            for (int workIndex = 1; workIndex <= inNumberWIsPerChe; workIndex++) {
                assertMessageRequestRetryResponseXPath(getclientPingMessage(cheId.toString()), "//work/job[" + workIndex + "][@moveStage='PLANNED']", 1000, inContext);
            }
        }

    }

    /**
     * Checks S001 up to the count with assertStraddleDispatched.
     */
    private void assertStraddlesDispatched(int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(String.format("S%03d", cheNumber));
            String cheID = cheNaturalKey.value();
            assertStraddleDispatched(cheID, inContext);
        }
    }

  
    /**
     * Asks S001 up to the count for their job lists.
     */
    private void jobListStraddles(int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(String.format("S%03d", cheNumber));
            String cheID = cheNaturalKey.value();
            jobListStraddle(inContext, cheID);
        }
    }

    //form_login_
    private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
        // Logs the straddle in (reply FORM_UNAVAILABLE) and makes it available (reply
        // FORM_JOB_LIST). It must then be IDLE and WORKING.
        String cheID = inCheNaturalKey.value();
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
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }


    /**
     * Requests the straddle's job list from FORM_IDLE; the reply must be FORM_JOB_LIST.
     */
    private void jobListStraddle(
            @NotNull IEcn4Context inContext, @NotNull String inCheID) throws SAXException, IOException, XpathException {
        String inMessage0 =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inMessage0,
                "/message[@formId='FORM_JOB_LIST']", inContext);


    }

    /**
     * Requires a FORM_DISPATCH broadcast, a 'No Error' display and exactly one job. Some templates
     * override this to accept a 'set to' display or to insert a rehandle first.
     */
    protected void assertStraddleDispatched(
            @NotNull String inCheID,
            @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
        assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);

        assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
                "//displayMsg[contains(.,'No Error')]",
                inContext);
        assertMessageRequestResponseXPath(getclientPingMessage(inCheID),
                "/message/che/work[@count='1']", inContext);


    }

    //truck_login
    private void assertloginTruck(IEcn4Context inContext, int inCheNumber) throws SAXException, IOException, XpathException {
        // Logs truck n in (reply FORM_TRUCK_UNAVAILABLE) and makes it available with chassis C00n
        // as TRAL (reply FORM_TRUCK_IDLE). The truck must then be IDLE and WORKING, with its
        // chassis in the CITC slot.
        CheNaturalKey cheNaturalKey = CheNaturalKey.get(String.format("T%03d", inCheNumber));
        String chassisID = String.format("C%03d", inCheNumber);
        String cheID = cheNaturalKey.value();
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
        assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
    }

    //PING DISPATCH
    private String getclientPingMessage(@NotNull String inTTId) {
        // Builds the client ping request for any che id. Its reply is what most XPath checks in
        // this suite read.
        String inputMsg1 =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + inTTId + "'/>" +
                        "</message>";
        return inputMsg1;
    }
}
