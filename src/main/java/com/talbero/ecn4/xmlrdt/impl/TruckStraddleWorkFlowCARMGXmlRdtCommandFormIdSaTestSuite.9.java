package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);


    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    private void doTestTwinVesselDischargeConfirmTTLane(final boolean inTrkSSQ) {

        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();

                // The shared TRK_SSQ parameter must be set before setupData. Dispatch and lift
                // order depend on it, so setting it afterwards would not affect this run.
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                        "ECPRM1",
                        EcParameter.TRK_SSQ.getLiteral(),
                        inTrkSSQ ? "1" : "0");

                setupData(context);


                // Straddle is dispatched
                assertStraddleDispatched("S001", context);


                // Container IDs are zero-padded to three digits, so job 1 gives "TEST0001001" and
                // job 2 gives "TEST0001002". These match the IDs created in setupData and placed
                // on the truck there.
                String container1 = String.format("TEST0001%03d", 1);
                String container2 = String.format("TEST0001%03d", 2);

                // First lift
                straddlePDSLifts(inTrkSSQ ? container1 : container2, false, context);
                straddlePDSCompletes(1, false, context);

                // Second lift
                straddlePDSLifts(inTrkSSQ ? container2 : container1, true, context);
                straddlePDSCompletes(2, true, context);


            }

            private void straddlePDSLifts(String inLiftedContainerID, boolean inTruckGoesIdle, IEcn4Context inContext) throws SAXException, IOException, XpathException {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("T001"), inContext);

                assertNotNull(che);
                final CheECState cheECState = che.getCheECState();
                String truckLastPositionBeforeLift = cheECState.getLastYardPosition();
                // The truck must already be at the transfer lane TTX01 before the straddle lifts.
                // This position is set during setupData.
                assertEquals(String.format("Truck position was %s", truckLastPositionBeforeLift), truckLastPositionBeforeLift, "TTX01");
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='S001' action='L'>" +
                        "    <position PPOS='TTX01' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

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

                // When the truck goes idle, both container and chassis must have a zero unit
                // combo. Otherwise the chassis must keep a non-zero combo, because the other
                // container is still on it.
                if (inTruckGoesIdle) {
                    assertEquals(JobStepStatus.IDLE, cheECState1.getJobStepStateEnum());

                    assertContainerDivorced(container, chassis, true);
                } else {
                    assertNotEquals(JobStepStatus.IDLE, cheECState1.getJobStepStateEnum());
                    assertContainerDivorced(container, chassis, false);
                }


                String truckLastPositionAfterLift = cheECState1.getLastYardPosition();
                // A straddle lift must not move the truck. The truck's last yard position must
                // stay at TTX01, as it was before the lift.
                assertEquals(truckLastPositionAfterLift, truckLastPositionBeforeLift);


            }

            private void assertContainerDivorced(@Nullable Container inContainer, @Nullable Container inChassis, boolean inIsIdle) {
                assertNotNull(inContainer);
                assertNotNull(inChassis);
                // After divorce the lifted container must have an empty chassis field and a zero
                // unit combo, whichever container was lifted.
                assertEquals("Chassis should be empty after divorce", "", inContainer.getChassis());
                assertEquals("Unit combo should be zero after divorce", 0L, inContainer.getUnitCombo().longValue());
                if (inIsIdle) {
                    assertEquals("Unit combo should be also be zero for chassis after divorce", 0L, inChassis.getUnitCombo().longValue());
                } else {
                    assertNotEquals(0L, inChassis.getUnitCombo());
                }
            }

            private void straddlePDSCompletes(int inContainerNumber, boolean inCompletes, IEcn4Context inContext) {
                // The drop position is built from the completion count. Count 1 gives "5V01A.1"
                // and count 2 gives "5V02A.1", so each container goes to its own slot.
                String containerLoc = String.format("5V%02dA.1", inContainerNumber);
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='S001' action='D'>" +
                        "    <position PPOS='" + containerLoc + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                org.jdom.Document outputMessage = sendRequest(inputMsg, inContext);

                assertNotNull(outputMessage);

                // After the first drop the straddle is dispatched to the next job. After the final
                // drop it returns to its job list.
                assertBroadcastMessageReceived(CheNaturalKey.get("S001"), StateId.get(inCompletes ? "FORM_JOB_LIST" : "FORM_DISPATCH"), inContext);
            }


            // data setup

            private void setupData(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                int numberJobs = 2;
                int numberChes = 1;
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

            private void placeContainerOnTruckIfRequired(int inNumberJobs, @NotNull WorkInstructionMoveKind inInstructionMoveKind, @NotNull IEcn4Context inContext) {
                // Only discharge work puts containers on the truck at the crane. For any other
                // move kind this step is skipped.
                if (!WorkInstructionMoveKind.DSCH.equals(inInstructionMoveKind)) return;
                final String truckID = String.format("T%03d", 1);

                for (int jobNumber = 1; jobNumber <= inNumberJobs; jobNumber++) {
                    ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get(String.format("TEST0001%03d", jobNumber));
                    // Carriage slots are odd numbers: job 1 goes in slot 1 and job 2 in slot 3.
                    // The slot in between is left free on the twin carriage.
                    int locSlotOnCarriage = jobNumber * 2 - 1;

                    assertBentoDischarge(inContext, null, truckID, locSlotOnCarriage, containerNaturalKey);
                    // Every placement except the last leaves the truck waiting at the origin. Only
                    // the last one, when jobNumber equals inNumberJobs, sends it laden to its
                    // destination.
                    assertBroadcastMessageReceived(CheNaturalKey.get(truckID),
                            StateId.get(jobNumber != inNumberJobs ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST"), inContext);

                }
            }

        };
        template.initAndExecute();
    }

    // This builds a vesselDischarge EcEvent from crane K31, with one subject per container key.
    // The slot on the carriage is only sent together with a truck ID. If the truck ID is null,
    // inLocSlotOnCarriage is ignored.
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
            // The loc slot is optional. If it is null, the element is left out of the subject.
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

        // The request is wrapped in an envelope with the number 20010. The test fails if the reply
        // is not a successful "response" node.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

        assertEquals("response", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
    }

    private class LoadSwapCacheTemplate extends LoadCacheTemplate {

        LoadSwapCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // The loop runs from inStartCheNum up to inNumberofChes inclusive. Note that the
            // second argument is used as the end index, not as a count.
            for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
                String cheId = String.format("S%03d", cheNumber);
                String inputMsg = "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                        "  <che CHID='" + cheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // In this swap setup, logging a straddle into the UNASSIGNED pool must return the
                // unavailable form rather than a job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

            }
        }

        @Override
        protected int getNumberStraddles() {
            return 2;
        }

        @Override
        protected int getNumberTTs() {
            // A second truck is used only when the second entry of the per-truck work-instruction
            // counts is non-zero.
            return getWIsPerTruck()[1] == 0 ? 1 : 2;
        }

        @Override
        protected void assertPDSLiftContainer(IEcn4Context inContext, String inContainerID, String inStradleId, String inPpos) throws SAXException, IOException, XpathException {

            // This override always lifts TEST0000003, whatever container ID is passed in. The ping
            // replies must then show that this container was lifted.
            String containerToLift = String.format("TEST0000%03d", 3);
            String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='" + inStradleId + "' action='L'>" +
                    "   <container EQID='TEST0000003' />" +
                    "  </che>" +
                    "</message>";
            sendRequest(inputMsg, inContext);

            assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'Lifted')]", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(inStradleId), "//displayMsg[contains(.,'TEST0000003')]", inContext);
        }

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

        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception, InterruptedException {
            IEcn4Context context = inBootstrap.getContext();

            createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
            createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
            prepareData(context);
            prepareCrane(context, POW_K31_NK);
            loginStraddles(1, getNumberStraddles(), context);
            loginTrucks(getNumberTTs(), context);
            // Only the single work instruction held by _workInstructionKeyHolder1 is dispatched to
            // T001. This sets up the rehandle path for one container.
            dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
            jobListStraddle(context, "S001");
            final String lane = "3";

            assertDriveTTEmptyToRow(context, "T001", "5W", lane);

            assertStraddleDispatched("S001", context);
            // Strad lifts
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");

            // Here the truck is in lane "3", matching the lane used for the empty drive to row 5W.
            // The plain load template uses lane "1" instead.
            assertDropContainerToTruck("TEST0000001", context, 1, "3", false);
            assertDriveEmptyToRow(context, "T001");

            // After the drop, the truck's destination must be the vessel area K31, of type Vessel,
            // before the load step runs.
            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);

            assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            loadContainerToVessel(1, false, "TEST0000001", context, _workInstructionKeyHolder1);


        }

    }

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

        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception, InterruptedException {
            IEcn4Context context = inBootstrap.getContext();

            // The straddles and trucks are numbered from 1, which is why "S001" and "T001" are
            // used further down. Their count comes from the overridable getters, so subclasses can
            // change the fleet size.
            createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
            createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
            prepareData(context);
            prepareCrane(context, POW_K31_NK);
            loginStraddles(1, getNumberStraddles(), context);
            loginTrucks(getNumberTTs(), context);
            dispatchJobToTT(context, getNumberTTs());
            joblistStradDriveEmptyStradDispatched(context, getNumberStraddles(), getNumberTTs());

            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");

            assertDropContainerToTruck("TEST0000001", context, 1, "1", false);
            assertDriveEmptyToRow(context, "T001");

            validateTruckState(context);

            loadContainerToVessel(1, false, "TEST0000001", context, _workInstructionKeyHolder1);

        }
    }


}
