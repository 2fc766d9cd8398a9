package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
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
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.Assert;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Runs one end-to-end vessel discharge with one straddle and one truck: dispatch, drive empty to
 * ship, discharge onto the chassis, drive laden to a TTX lane, then straddle completion.
 */
@Test(groups = { "xmlrdt" }, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey                _containerNaturalKey1        = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey                _containerNaturalKey2        = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey                _containerNaturalKey3        = ContainerNaturalKey.get("TEST0000003");
    // Each work instruction key pairs with the container of the same suffix in prepareData;
    // dispatchJobToTT and assertPlaceContainerOnTT depend on that pairing.
    private final IKeyHolder<WorkInstruction>        _workInstructionKeyHolder1   = WorkInstructionKeyHolder.get(-1599022048);
    private final IKeyHolder<WorkInstruction>        _workInstructionKeyHolder2   = WorkInstructionKeyHolder.get(-203975136);
    private final IKeyHolder<WorkInstruction>        _workInstructionKeyHolder3   = WorkInstructionKeyHolder.get(-1126586080);
    private final WorkQueueNaturalKey                _workQueueNaturalKey         = WorkQueueNaturalKey.get("yard-Admin");

    private static final PointOfWorkNaturalKey       POW_K31_NK                   = PointOfWorkNaturalKey.get("K31");

    // Sets up the scenario by overriding the counts and bootstrap of CacheTemplate; the truck and
    // straddle loops in execute use these counts.
    private class DischargeCacheTemplate extends CacheTemplate {

        DischargeCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        protected int getNumberStraddles() {
            return 1;
        }

        protected int getNumberTTs() {
            return 1;
        }

        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }
        
        /**
         * The order matters: CHEs and moves must exist before the crane's shift and queue are
         * linked, and login must come before dispatch so the trucks can take jobs.
         */
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            IEcn4Context context = inBootstrap.getContext();

            //Creates default set of straddles and trucks
            createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
            // Trucks get names T001.. and straddles S001..; later steps rebuild these names with
            // the same format.
            createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
            prepareData(context);
            //Prepare Crane
            prepareCrane(context, POW_K31_NK);
            //login straddles and trucks
            loginStraddles(1, getNumberStraddles(), context);
            loginTrucks(getNumberTTs(), context);
            // Both pings check that the from-position already points at the vessel area of K31
            // before the truck moves.
            dispatchJobToTT(context);
            // Pings to figure out what gets displayed
            for (int truckID = 1; truckID <= getNumberTTs(); truckID++) {
                String ttName = String.format("T%03d", truckID);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='from'][@AREA='K31']", context);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='from'][@AREA_TYPE='Vessel']", context);
                // Drive the TTs empty to ship
                assertDriveTTEmptyToShip(context, ttName, "5W");
                // Discharge the container onto the truck's chassis
                assertPlaceContainerOnTT(context, truckID);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='to'][@AREA='TTX']", context);
                assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//position[@type='to'][@AREA_TYPE='YardRowWheeled']", context);
                // Drive the TTs laden to dest
                assertDriveTTLadenToDest(context, ttName, "5W03", Integer.toString(truckID));
                // The straddle paired with each truck shares its index, so S001 serves T001; with
                // more trucks than straddles this name would not exist.
                String straddleName = String.format("S%03d", truckID);
                jobListStraddle(context, straddleName);
                assertStraddleDispatched(straddleName, context);
            }
            // Only the first container is completed, so this check holds just while getNumberTTs
            // returns 1.
            doComplete(context, 1);
        }

        /**
         * Completion must clear the marriage made at discharge; the state is checked both before
         * and after the retap.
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
            // The retap completes TEST0000001 for S001 and should leave the straddle on its job
            // list form.
            assertMessageRequestResponseXPath(retap, "/message[@formId='FORM_JOB_LIST']", inContext);
            // T001 is expected to stay non-idle after the straddle completes the job.
            verifyTTIdle(false, inContext, "T001");
            // the container is no longer married to the chassis
            validateMarriedState(_containerNaturalKey1.toString(), chassisName, false, inContext);
        }

        /**
         * Truck 1 gets container 1 and every other truck gets container 2; this matches the work
         * instructions chosen in dispatchJobToTT.
         */
        protected void assertPlaceContainerOnTT(IEcn4Context inContext, int inTTId) throws SAXException, IOException, XpathException {
            String ttName = String.format("T%03d", inTTId);
            String chassisName = String.format("C%03d", inTTId);
            ContainerNaturalKey containerKey = inTTId == 1 ? _containerNaturalKey1 : _containerNaturalKey2;
            // The container must not be married to the chassis before discharge, so the later true
            // check proves that the discharge itself made the link.
            validateMarriedState(containerKey.toString(), chassisName, false, inContext);
            //Discharge the container onto the truck
            assertBentoDischarge(inContext, null, ttName, 0, containerKey);
            // A successful discharge moves the truck to the laden-to-destination form.
            assertBroadcastMessageReceived(CheNaturalKey.get(ttName), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            //The truck's ping should report no error
            assertMessageRequestResponseXPath(getclientPingMessage(ttName), "//displayMsg[contains(.,'No Error')]", inContext);
            validateMarriedState(containerKey.toString(), chassisName, true, inContext);
        }
        
        /**
         * The lane drives the expected location: lane "1" gives TTX01 via %02d, so inLane must
         * parse as an integer.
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

        private void assertDriveTTEmptyToShip(IEcn4Context inContext, String inTTId, String inPpos) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='" + inTTId + "' action='B'>" +
                    "    <position PPOS='" + inPpos + "'/>" +
                    "  </che>" +
                    "</message>";
            // Reaching the empty-at-origin form means the position was accepted.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(inTTId), "//displayMsg[contains(.,'No Error')]", inContext);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
            TestCase.assertNotNull(che);
            CheECState cheECState = che.getCheECState();
            // The truck should wait at the ship to collect, and its last position is stored with a
            // Y: prefix on the given PPOS.
            TestCase.assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
            TestCase.assertEquals("Y:5W", cheECState.getLastPosition());
        }

        /**
         * Truck 1 gets the first work instruction and the rest get the second; the third
         * instruction is never dispatched.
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
         * Puts K31 in OPTIMIZE dispatch mode, ties the crane to the vessel and gives the
         * yard-Admin queue an active shift, so its moves can be dispatched.
         */
        private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
            PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
            TestCase.assertNotNull(pointOfWork);
            // The dispatch mode is stored as the ordinal wrapped in a Long, so reordering
            // PowDispatchMode would change the stored value.
            DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                    new Long(PowDispatchMode.OPTIMIZE.ordinal())), inContext);
            DomainModelTestUtil.update(pointOfWork, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

            // The crane CHE has the same name as the point of work.
            Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
            TestCase.assertNotNull(crane);
            DomainModelTestUtil.update(crane, Collections.<MetafieldId, Object>singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);
            final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
            // The shifts are read inside a read action; throwExceptionIfExists turns a failed read
            // into a test failure.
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
                for (WorkShift workShift : workShifts) {
                    // Only the first shift owned by this point of work is updated; it starts now
                    // and runs for 3600 seconds, so the work is current during the test.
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
         * Three discharge moves are prepared with the same priority, but only the first two are
         * dispatched; the third stays in the queue.
         */
        private void prepareData(IEcn4Context inContext) {
            //Prepare the moves
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "05083", _workInstructionKeyHolder1, "5W03A.1", inContext);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "05082", _workInstructionKeyHolder2, "5W07D.1", inContext);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "05081", _workInstructionKeyHolder3, "5W07E.1", inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', inContext);
            Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
            // All three instructions share the same update map, so each gets LOC_TYPE 'Y', move
            // kind DSCH and location TESTVSL.
            map.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
            map.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
            map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
            DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            DomainModelTestUtil.update(_workInstructionKeyHolder2, map, inContext);
            DomainModelTestUtil.update(_workInstructionKeyHolder3, map, inContext);
            // Each container position is set to LOC_TYPE 'V', so the containers start on the
            // vessel for the discharge.
            updateContainer(_containerNaturalKey1, inContext);
            updateContainer(_containerNaturalKey2, inContext);
            updateContainer(_containerNaturalKey3, inContext);
        }
    }

    private void updateContainer(ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        Assert.assertNotNull(container);
        ContainerPosition position = container.getContainerPosition();
        DomainModelTestUtil.update(position, Collections.<MetafieldId, Object>singletonMap(ContainerPositionBizMetafield.LOC_TYPE, new Character('V')), inContext);
    }

    @Test(enabled = true)
    public void testVesselDischargeWithCustomJobListAndFormHandler(){
        // This sets a JVM-wide system property before the cache starts, so it also affects any
        // later test in the same JVM.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        // The empty braces make an anonymous subclass with no extra behaviour.
        CacheTemplate cacheTemplate = new DischargeCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
        };
        cacheTemplate.initAndExecute();
    }

}
