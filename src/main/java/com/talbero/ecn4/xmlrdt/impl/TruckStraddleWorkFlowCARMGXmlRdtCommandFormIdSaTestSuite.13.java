package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends
                                                                      AbstractXmlRdtCommandFormIdTest {


    // Fixed keys pick out the three prepared work instructions. Instruction 1 belongs to T001, 2
    // to T002, and 3 to T002's twin job.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    private final static PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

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
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.createChes(2, context, (long) 4000, "T%03d", CheKind.TRUCK);

            //Prep the data.
            prepareData(context);
            // Sets up the crane at K31. The later checks expect both trucks to head to that area.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareCrane(context, POW_K31_NK);

            //Login the trucks.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginTrucks(2, context);

            // Logs in one straddle starting at number 1, dispatches instruction 1 to T001 and
            // sends T001 to lane "3".
            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1);
            // Starts at straddle number 2 so that S002 is logged in. T002 is sent to lane "5", a
            // different lane from T001.
            dispatchItvAndChe(2, 2, "T002", "S002", "5", context, _workInstructionKeyHolder2);


            //Lift the containers with the straddles.
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            assertPDSLiftContainer(context, "TEST0000002", "S002", "5W07D.1");

            //Drop the second straddle's container onto the first truck
            assertDropContainerToTruck("TEST0000002", context, 2, 1, "3", false);


            //Sleep
            sleepOne();

            // The first drop put S002's container on T001 instead of T002, so the two trucks' work
            // instructions must now be swapped. Check this before the next drop, which relies on
            // T002 having taken T001's instruction.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertWorkInstructionsSwapped("T002", _workInstructionKeyHolder2, "T001", _workInstructionKeyHolder1, true, context);

            // After the swap T002 receives TEST0000001 in lane "5", which is T002's own lane from
            // dispatch, not the "3" that T001 was sent to.
            assertDropContainerToTruck("TEST0000001", context, 1, 2, "5", false);


            assertDriveEmptyToRow(context,"T002");
            assertDriveEmptyToRow(context,"T001");

            // Once empty-to-row is done, each truck's next destination must be the vessel at K31.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);


            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T002"), "//position[@type='to'][@AREA='K31']", context);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage("T002"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

            // After the swap TEST0000002 is on T001 (1) and TEST0000001 is on T002 (2), so the
            // truck numbers are crossed against the instruction numbers.
            loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(2, false, "TEST0000001", context, _workInstructionKeyHolder1);
        }

        protected void assertMatchingTruckPow(@NotNull final String inFirstTruckId, @NotNull final String inSecondTruckId, @NotNull final IEcn4Context inContext) {
            final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFirstTruckId), inContext);
            TestCase.assertNotNull(che1);
            PointOfWork chePow1 = che1.getPow();
            TestCase.assertNotNull(chePow1);

            final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inSecondTruckId), inContext);
            TestCase.assertNotNull(che2);
            PointOfWork chePow2 = che2.getPow();
            TestCase.assertNotNull(chePow2);

            // Both trucks must be assigned to the same point of work. Keys are compared with
            // equals rather than by identity.
            TestCase.assertTrue(chePow1.getKey().equals(chePow2.getKey()));


        }

        protected String getStraddleDropMessage(int inCheID, int inTruckID) {
            // With 2 and 1 this produces CHID 'S002' with a position on 'T001'. PPOS is NO_SLOT
            // because the target is a truck, not a yard slot.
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
            // A first container leaves the truck waiting at origin for its second one. Any other
            // drop should send it laden toward its destination.
            if (inIsFirstContainer) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

        /**
         * Drives one straddle drop onto a truck. It checks the married state before and after, the
         * job list reply, the truck's form and the chassis slot.
         */
        protected void assertDropContainerToTruck(@NotNull final String inContainerID, final IEcn4Context inContext, final int inCheID, final int inTruckID, @NotNull final String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            // The chassis name is built from the truck number, so truck 2 gives "C002". This
            // assumes each truck's chassis follows that naming.
            String chassisName = String.format("C%03d", inTruckID);

            // The container must not yet be married to the truck's chassis before the drop. After
            // the drop the same pair must be married.
            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            // Either display text counts as success for the straddle after the drop.
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);

            //Validate the truck that got the container
            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState(inContainerID, chassisName, true, inContext);

            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);
            ContainerPosition chassisPosition = chassis.getPosition();
            // After the drop the chassis must report the CITC logical block purpose name as its
            // slot.
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        /*
        Log in the straddles, dispatch the jobs to the truck and check that truck and straddle are sent out
         */
        @SafeVarargs
        private final void dispatchItvAndChe(final int inNumberStraddles, int inStartCheNum, final String inTruck, final String inStraddle, final String inLane, final IEcn4Context inContext, final IKeyHolder<WorkInstruction> ... inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
            //Login the Straddle
            loginStraddles(inStartCheNum, inNumberStraddles, inContext);
            // Instructions reach the truck in the order given to the varargs. With a twin job the
            // first one is listed first.
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.jobListStraddle(inContext, inStraddle);


            // Row "5W" is the row holding the lift slots used later, such as "5W03A.1" and
            // "5W07D.1".
            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);

            assertStraddleDispatched(inStraddle, inContext);

        }
    }


    //Case: swap on drop with a single and a twin job, then load to ship
    @Test(enabled = false)
    public void testLoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCase() {
        LoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoItvSwapOnDropSingleWithTwinCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }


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
            // T002 gets a twin job (instructions 2 and 3), so it can take two containers. T001
            // keeps a single job.
            dispatchItvAndChe(2, 2, "T002", "S002", "5", context, _workInstructionKeyHolder2, _workInstructionKeyHolder3);


            //Lift the containers with the straddles.
            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            assertPDSLiftContainer(context, "TEST0000002", "S002", "5W07D.1");

            //Drop the second straddle's container onto the second truck as its first container
            assertDropContainerToTruck("TEST0000002", context, 2, 2, "5", true);

            //Sleep
            sleepOne();

            // T001's container is dropped on T002 as its second container. T002 is then full, and
            // T001's single instruction has been taken by T002.
            assertDropContainerToTruck("TEST0000001", context, 1, 2, "5", false);

            // Here the swap pairs instruction 1 with instruction 3, not 2. T001 now holds the
            // unfilled twin half, and T002 keeps instruction 2 plus instruction 1.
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

            // The first argument matches the truck that holds the container after the swaps.
            // TEST0000002 and TEST0000001 ride on T002 (2), and TEST0000003 rides on T001 (1).
            loadContainerToVessel(2, true, "TEST0000002", context, _workInstructionKeyHolder2);
            loadContainerToVessel(2, false, "TEST0000001", context, _workInstructionKeyHolder1);
            loadContainerToVessel(1, false, "TEST0000003", context, _workInstructionKeyHolder3);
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
        protected void validateTTAfterContainerPlaced(@NotNull final CheNaturalKey inChe, @NotNull final String inLane, @NotNull final IEcn4Context inContext, boolean inIsFirstContainer) {
            if (inIsFirstContainer) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            } else {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }
        }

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
            dispatchJobToTT(inContext, inTruck, Arrays.asList(inWorkInstructionKeyHolder));

            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.jobListStraddle(inContext, inStraddle);


            TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertDriveTTEmptyToRow(inContext, inTruck, "5W", inLane);

            assertStraddleDispatched(inStraddle, inContext);

        }
    }


    @Test(enabled = false)
    public void testLoadSingleStraddleTwoItvSwapOnDropTwinCase() {
        LoadSingleStraddleTwoItvSwapOnDropTwinCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoItvSwapOnDropTwinCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }

}
