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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = { "xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126587081L);
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    @Test(enabled = true)
    public void testVesselLoadWithCustomJobListAndFormHandler() {
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithStraddlePDSDropToSlot() {
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected String getStraddleDropMessage(int inCheID) {
                // The drop is sent with PPOS 'TTX01' and JPOS 'CTR' in place of the default drop
                // message. This exercises a drop straight to a slot.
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
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            // Variant in which the truck signals the lift itself, and the truck answers with the
            // idle form. The married check is expected to read true before the signal and false
            // after it. The truck is expected to stay non-idle through the slot move, the load
            // check and the stage-complete step.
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

            // This override is left empty, so no PDS lift is asserted. The drop message here is a
            // job-done action on the straddle with PPOS 'NO_SLOT' and a target truck, instead of a
            // drop at a slot.
            @Override
            protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) {

            }
        };
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadLoadBentoDoesNotDivorce() {
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) {
                String chassisName = String.format("C%03d", inCheNumber);
                validateMarriedState("TEST0000001", chassisName, true, inContext);
                // The load check alone must leave the married state as it was. The check after
                // sleepOne is expected to read false before the container moves to the vessel
                // slot, and to still read false after that move.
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
            // These counts are not read. The createChes and loginTrucks calls use their own
            // literal 2.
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

            // T001 is given the first two instructions and T002 the other two, listed in the
            // reverse order 4 and 3. This sets up the crossed pairs that the swap asserts below
            // expect.
            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
            dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder4, _workInstructionKeyHolder3));
            assertDriveTTEmptyToRow(context, "T002", "5W", "5");

            // The run drops four containers from one straddle, alternating between T002 (lane "5")
            // and T001 (lane "3"). After each drop it checks which work instructions moved between
            // the two trucks. The order of the asserts follows the order of the drops, so
            // reordering any block changes which instructions are expected to have swapped.
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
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
            // The third drop is the first where the target truck already carries a container, so
            // the swap check expects the laden state (true).
            assertDropContainerToTruck("TEST0000003", context, 1, 1, "3", false);
            assertWorkInstructionsSwapped("T002", _workInstructionKeyHolder3, "T001", _workInstructionKeyHolder4, true, context);

            assertStraddleDispatched("S001", context);
            assertPDSLiftContainer(context,"TEST0000004", "S001", "5W03C.1");
            assertDropContainerToTruck("TEST0000004", context, 1, 2, "5", false);
            assertDriveEmptyToRow(context, "T002");
            assertDriveEmptyToRow(context, "T001");
            // Once all four drops are done, both trucks must report the vessel at K31 as their
            // destination before the vessel loads are simulated.
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T002"), "//position[@type='to'][@AREA='K31']", context);
            assertMessageRequestResponseXPath(getclientPingMessage("T002"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            // The containers are loaded in per-truck order, and the first container on each truck
            // is passed as true. The container to instruction pairing reflects the swaps asserted
            // above.
            loadContainerToVessel(1, true, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(1, false, "TEST0000003", context, _workInstructionKeyHolder3);
            loadContainerToVessel(2, true, "TEST0000001", context, _workInstructionKeyHolder1);
            loadContainerToVessel(2, false, "TEST0000004", context, _workInstructionKeyHolder4);

        }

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
            // After its first container the truck is expected to show the empty-at-origin form,
            // because it still waits for a second container. After its second it shows the
            // laden-to-destination form.
            if (inIsFirstContainer) {
                assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

        /**
         * The container must be off the chassis before the drop and on it afterwards. The chassis
         * name shares its number with the truck, for example truck 2 gives T002 and C002.
         */
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, int inTruckID, @NotNull String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            String chassisName = String.format("C%03d", inTruckID);
            validateContainerMarriedState(inContainerID, chassisName, false, inContext);
            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            // The straddle's ping reply must carry a display message that contains either "set to"
            // or "No Error".
            assertMessageRequestResponseXPath(getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            validateMarriedState(inContainerID, chassisName, true, inContext);
            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition = chassis.getPosition();
            // A chassis that has received a container is expected to sit in the CITC logical block
            // slot.
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        /**
         * The straddles are logged in and the job list is requested before the truck's empty drive
         * to row "5W" and the straddle dispatch are asserted.
         */
        @SafeVarargs
        private final void dispatchItvAndChe(int inNumberStraddles, int inStartCheNum, String inTruck, String inStraddle, String inLane, IEcn4Context inContext, IKeyHolder<WorkInstruction>... inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));
            jobListStraddle(inContext, inStraddle);
            assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);
            assertStraddleDispatched(inStraddle, inContext);
        }

    }

    // Checks that two work instructions ended up on each other's trucks. The truck that originally
    // held inOriginalWIKey must always be back at the row, waiting to collect a container. With a
    // non-null inSwappedTT the two trucks' ITV assignments must have been exchanged. With a null
    // one, only the swapped instruction moved to the original truck, and the original instruction
    // must be left with no ITV assignment.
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
            // The job step of the swapped truck is checked only while its last position contains
            // "TTX". At any other position its step is not asserted, so a truck elsewhere passes
            // this part regardless of inIsTargetTruckLaden.
            if(swappedITVCheECState.getLastPosition().contains("TTX")) {
                JobStepStatus jobStepStateEnum = swappedITVCheECState.getJobStepStateEnum();
                // A laden target truck is expected to head to the ship to drop. An empty one stays
                // at the row to collect its next container.
                if(inIsTargetTruckLaden) {
                    assertEquals(JobStepStatus.TO_SHIP_TO_DROP_CNTR, jobStepStateEnum);
                } else {
                    assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, jobStepStateEnum);
                }
            }
            assertNotNull(originalItvWorkAssignment);

            // The comparison is by key rather than by reference, because each assignment's Che is
            // fetched separately from the one looked up by natural key above.
            assertTrue(originalITV.equalsByKey(swappedItvWorkAssignment.getChe()));
            assertTrue(swappedITV.equalsByKey(originalItvWorkAssignment.getChe()));
        } else {
            assertNull(originalItvWorkAssignment);
            assertTrue(originalITV.equalsByKey(swappedItvWorkAssignment.getChe()));
        }
    }

}
