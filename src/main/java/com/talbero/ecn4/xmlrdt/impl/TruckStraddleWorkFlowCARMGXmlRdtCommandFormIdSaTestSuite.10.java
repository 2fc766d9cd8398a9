package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite  extends AbstractXmlRdtCommandFormIdTest {

    // Target truck states, each with the number of WIs dispatched per truck
    private enum TruckState {
        /**
         * The count is how many WIs each truck gets and so how many it takes from its two-key
         * block. It must stay within 0 to 2.
         */
        Not_Exist(0),
        Dispatched_1(1),
        Dispatched_1_NotAtTZ(1),
        Dispatched_2(2),
        Dispatched_2_Laden_1(2);

        private final int _numberWIsPerTruck;

        TruckState(int inNumberOfWisPerTruck) {
            _numberWIsPerTruck = inNumberOfWisPerTruck;
        }

        public int getNumberWIsPerTruck() {
            return _numberWIsPerTruck;
        }
    }

    // The four key holders are ordered in pairs, two per truck, and dispatch slices them by
    // position. Changing their order changes which truck gets which WI.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126587081L);
    private static final Logger LOGGER = Logger.getLogger(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);

    private class LoadCacheTemplate extends CacheTemplate
    {
        // Delegates to the enclosing test suite's straddle login.
        @Override
        protected void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginStraddles(inStartCheNum, inNumberofChes, inContext);
        }

        private void joblistStradDriveEmptyStradDispatched(IEcn4Context inContext, int inNumberStraddles, int inNumberTTs) throws SAXException, IOException, XpathException {

            // Temporarily set lane prioritization of the second WI to 'X'; it is set back to 'D' below,
            // before the final straddle is asked for work.
            WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'X', inContext);

            // Trucks and straddles share numbers: truck Tnnn pairs with straddle Snnn and chassis
            // Cnnn. Straddles above inNumberStraddles are never asked and never checked.
            for (int cheNumber = 1; cheNumber <= inNumberTTs; ++cheNumber) {
                // Ask each straddle for jobs, starting with 1, but only as many as there are logged in straddles.
                if (cheNumber <= inNumberStraddles) {
                    assertJobListStraddle(cheNumber, inContext);
                }

                // Check whether the truck is expected to be at its TZ slot.
                boolean isTruckAtTZ = getIsTruckAtTZ(cheNumber);
                String truckName = String.format("T%03d", cheNumber);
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
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(truckName), "//displayMsg[contains(.,'No Error')]", inContext);
                }

                // Double check the dispatched state of the truck; a truck not at its TZ slot is still on its way to the row.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckName), inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                // A truck that is not at its TZ slot must still be driving to the row. Any other
                // step state fails the test.
                TestCase.assertEquals(isTruckAtTZ ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR: JobStepStatus.TO_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());

                // At the TZ slot the last position is the truck's own lane slot.
                if (isTruckAtTZ)
                {
                    int lane = cheNumber;
                    // The TZ slot name comes from the lane number, which equals the truck number;
                    // truck 3 is expected at "Y:TTX03".
                    TestCase.assertEquals(String.format("Y:TTX%02d", lane), cheECState.getLastPosition());
                }

                // While the truck is in that TZ slot, our straddle should be dispatched.
                // Verify a broadcast was made, and that the straddle still responds to a client ping.
                if (cheNumber <= inNumberStraddles) {
                    String cheId = String.format("S%03d", cheNumber);
                    assertBroadcastMessageReceived(CheNaturalKey.get(cheId), StateId.get("FORM_DISPATCH"), inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(cheId), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
                    // Exactly one work item must be assigned to each dispatched straddle at this
                    // point.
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
            // Only truck 2 can be away from the TZ, and only in the Dispatched_1_NotAtTZ target
            // state. Every other truck and state counts as arrived.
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


        protected void assertPDSLiftRehandleContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {
            String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + inStradleId + "' action='L'>" +
                    "       <position PPOS='" + inPpos + "' JPOS='CTR'  />" +
                    "  </che>" +
                    "</message>";

            // The response is not checked.
            sendRequest(inputMsg, inContext);
        }

        private void assertJobListStraddle(int inCheNumber, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // Ask straddle for jobs, to dispatch it.
            String straddleName = String.format("S%03d", inCheNumber);
            String inputMsg = "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                    "  <che CHID='" + straddleName + "'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";
            // Reporting the straddle as available ('A') should bring up the job list, and that is
            // what dispatches it.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        }

         // Run a check on truck state. The truck's 'to' position must be area K31 of area type Vessel.
         protected void validateTruckState(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, InterruptedException {
            // The 'to' position is checked twice, once for the area and once for the area type.
            // Both are read from truck T001 only.
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", inContext);

        }

        protected void moveContainerToVesselSlot(@NotNull String inContainerId, @NotNull IEcn4Context inContext) {
            // Each of the two containers gets its own vessel slot.
            String vesselSlot;
            // Only "TEST0000001" goes to slot 05082. Any other container id goes to 05083, so a
            // third container would share that slot.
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
            // The move stage metafield takes a Long. The double cast boxes the int ordinal as a
            // Long rather than an Integer, which a raw int would autobox to.
            DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (Long) (long) WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), Updater.XPS_EXCH_LANE_RCVL, inContext);
        }

        protected void sleepOne() {
            try {
                TimeUnit.SECONDS.sleep(1);
            } catch (InterruptedException inE) {
                inE.printStackTrace();
            }
        }
        protected void loadContainerToVessel(int inCheNumber, boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            String chassisName = String.format("C%03d", inCheNumber);
            String truckID = String.format("T%03d", inCheNumber);

            // container still married here.
            validateMarriedState(inContainerId, chassisName, true, inContext);

            moveContainerToVesselSlot(inContainerId, inContext);
            // The one-second pauses give the server time to process each update before the next
            // check. Removing them can make the following assertions race the update.
            sleepOne();

            verifyTTIdle(inIsFirstContainer, inContext, truckID);

            sleepOne();

            // The first container only checks that the truck is idle. The second also checks the
            // unmarried state and the load bento, then marks the move complete and re-checks
            // idleness.
            if (!inIsFirstContainer) {
                validateMarriedState(inContainerId, chassisName, false, inContext);

                sleepOne();

                validateLoadBento(inContext, inContainerId);

                verifyTTIdle(inIsFirstContainer, inContext, truckID);

                // We must set the move stage complete!
                sleepOne();
                // Without a complete move stage the work execution stays open, so the idle check
                // that follows would not hold.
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

            // Driving to K31 must land the truck laden at its destination, with the step state at
            // the ship ready to drop the container.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
            TestCase.assertNotNull(che);
            TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
        }

        protected String getStraddleDropMessage(int inCheID){
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inCheID);

            // The drop names the truck as the target instead of a yard slot, so the container is
            // placed onto that truck's chassis.
            return "<message type='2630' MSID='8'>"
                    + "  <che CHID='" + straddleName + "' action='D'>"
                    + "    <position PPOS='NO_SLOT' CHID='" + ttName + "' JPOS='CTR' />"
                    + "  </che>"
                    + "</message>";
        }

        // The straddle drops on the truck.
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, @NotNull String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inCheID);
            String chassisName = String.format("C%03d", inCheID);

            // container not married yet.

            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID);

            // After the drop the straddle is expected to be back on its job list.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            assertMessageRequestResponseXPath(getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);


            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            validateMarriedState(inContainerID, chassisName, true, inContext);


            // Double check that the chassis is at the CITC slot.
            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition;
            chassisPosition = chassis.getPosition();
            // The chassis must be on the CITC slot once the container is married to it. A null
            // chassis here would throw instead of failing the assertion.
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());

        }

        protected void validateContainerMarriedState(@NotNull String inContainerName, @NotNull String inChassisName, boolean inValidateMarried, @NotNull IEcn4Context inContext) {

            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inContainerName), inContext);
            TestCase.assertNotNull(container);
            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassisName), inContext);
            TestCase.assertNotNull(chassis);

            // Married: the container names the chassis and has a unit combo.
            TestCase.assertTrue(container.getChassis().equals(chassis.getNaturalKey().toString()) ^ !inValidateMarried);

            // The unit combo is non-zero exactly when married is expected. For example, combo 0
            // with inValidateMarried false gives true XOR false, which passes.
            TestCase.assertTrue(container.getUnitCombo() == 0 ^ inValidateMarried);
        }

        protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            // The truck is expected to be laden to destination, for the first and the second container alike.
            assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        }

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

            int[] wisPerTruck = getWIsPerTruck();

            List<IKeyHolder<WorkInstruction>> keyHolders = Arrays.asList(
                    _workInstructionKeyHolder1, _workInstructionKeyHolder2, _workInstructionKeyHolder3, _workInstructionKeyHolder4
            );

            for (int cheNumber = 1; cheNumber <= inNumberTTs; ++cheNumber) {
                String ttName = String.format("T%03d", cheNumber);
                // Each truck owns a block of two key holders: truck 1 gets indices 0-1 and truck 2
                // gets 2-3. With 2 WIs per truck, truck 2 takes subList(2, 4); this assumes no
                // more than two trucks, or the index passes the four key holders.
                int numWIsPerTruck = wisPerTruck[cheNumber - 1];
                if (numWIsPerTruck > 0) {
                    // The stride is fixed at 2 whatever the WI count, so a truck with one WI still
                    // skips its second slot; truck 2 with one WI gets index 2, not 1.
                    int arrayIndex = (cheNumber - 1) * 2;
                    dispatchRequestProcessor.dispatch(
                            CheNaturalKey.get(ttName),
                            keyHolders.subList(arrayIndex, arrayIndex + numWIsPerTruck),
                            null
                    );

                    // The laden truck holds two WIs, and the second one in its block (arrayIndex +
                    // 1) is the one marked as laden. Its move stage is written straight into the
                    // field, bypassing the updater, and only after the dispatch.
                    if (truckLadenWith1(cheNumber)) {
                        IKeyHolder<WorkInstruction> ladenWIKey = keyHolders.get(arrayIndex + 1);
                        WorkInstruction ladenWI = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, ladenWIKey.getKey(), inContext);
                        WorkExecution ladenWE = ladenWI.getWorkExecution();
                        // The value goes in as a long, so 2 must stay 2L to match the field's
                        // type.
                        Ecn4Util.setValue(ladenWE, "_moveStage", 2L);
                    }
                }
            }
        }
        // Dispatches the given work instructions to a single truck.
        protected void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {

            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            try {
                // A failed dispatch is swallowed, so callers must check the truck's state
                // themselves to notice it.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inTT), inKeyHolders, null);
            } catch (Ecn4Exception inE) {
                // dispatch failures are ignored
            }
        }
    }


}
