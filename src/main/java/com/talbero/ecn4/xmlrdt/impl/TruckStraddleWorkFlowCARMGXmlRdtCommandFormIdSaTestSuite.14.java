package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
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

/**
 * TestNG suite driving a CA-RMG load workflow in which one straddle serves two trucks and the
 * trucks' work instructions are swapped when a container is dropped.
 */
@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(-1126587081L);
	private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

	 /**
	  * Flow: the straddle delivers containers alternately to T001 and T002, the work instructions
	  * are swapped after the second drop, and each truck then carries a twin pair to K31.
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

            // Straddle and truck ids must follow these formats, because the drop message and
            // assertions rebuild names as S%03d and T%03d from plain numbers.
            createChes(2, context, 2000L, "S%03d", CheKind.STRAD);

            createChes(2, context, 4000L, "T%03d", CheKind.TRUCK);

            prepareData(context);

            prepareCrane(context, POW_K31_NK); 

            loginTrucks(2, context);
            dispatchItvAndChe(1, 1, "T001", "S001", "3", context, _workInstructionKeyHolder1, _workInstructionKeyHolder2);
            // T002 gets its jobs in the order 4 then 3, which sets up the swap of holder 2 and
            // holder 3 checked below.
            dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder4, _workInstructionKeyHolder3));

            assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
            assertDropContainerToTruck("TEST0000001", context, 1, 1, "3", true);

            assertPDSLiftContainer(context, "TEST0000002", "S001", "5W07D.1");

            assertDriveTTEmptyToRow(context, "T002", "5W", "5");

            // The pauses between the drop, the swap check and the dispatch check give broadcast
            // processing time to finish before the next assertion reads the state.
            sleepOne();
             assertDropContainerToTruck("TEST0000002", context, 1, 2, "5", true);
            sleepOne();
            // After the second drop, T001's holder 2 is expected to have been exchanged with
            // T002's holder 3.
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder2, "T002", _workInstructionKeyHolder3, false, context);

            sleepOne();
            assertStraddleDispatched("S001", context);

            assertPDSLiftContainer(context, "TEST0000003", "S001", "5W07E.1");
            // Passing false here means the truck already carries a container, so it is expected to
            // move to FORM_TRUCK_LADEN_TO_DEST rather than stay empty at origin.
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
            // Each truck is unloaded in pairs, first container with true and second with false;
            // after the swap T002 carries TEST0000002 and TEST0000004.
            loadContainerToVessel(2, false, "TEST0000004", context, _workInstructionKeyHolder4);
            loadContainerToVessel(1, true, "TEST0000001", context, _workInstructionKeyHolder1);
            loadContainerToVessel(1, false, "TEST0000003", context, _workInstructionKeyHolder3);


        }

        // Builds the message for the straddle dropping its container onto the given truck
        protected String getStraddleDropMessage(int inCheID, int inTruckID) {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);

            // PPOS NO_SLOT with the truck's CHID tells the server to place the container on the
            // truck itself rather than in a yard slot.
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
         * The chassis is named from the truck number, so truck 2 uses C002. The container must be
         * unmarried to the chassis before the drop and married to it after.
         */
        protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, int inTruckID, @NotNull String inLane, boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
            String straddleName = String.format("S%03d", inCheID);
            String ttName = String.format("T%03d", inTruckID);
            String chassisName = String.format("C%03d", inTruckID);

            validateContainerMarriedState(inContainerID, chassisName, false, inContext);

            String inputMsg = getStraddleDropMessage(inCheID, inTruckID);

            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            // Either display text is accepted, since both count as a successful drop
            // acknowledgment.
            assertMessageRequestResponseXPath(getclientPingMessage(straddleName), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);

            validateTTAfterContainerPlaced(CheNaturalKey.get(ttName), inLane, inContext, inIsFirstContainer);


            validateMarriedState(inContainerID, chassisName, true, inContext);

            Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(chassisName), inContext);

            ContainerPosition chassisPosition = chassis.getPosition();
            // After the drop the chassis is expected to sit in the CITC logical block slot.
            TestCase.assertEquals(chassisPosition.getLocSlot(), XpsLogicalBlockPurpose.CITC.getName());
        }

        /**
         * Logs in the straddles, hands the instructions to the truck, then checks that the truck
         * is sent to lane inLane of row 5W and the straddle is dispatched. The order matters: the
         * straddle's job list is requested only after the truck holds the jobs.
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

   @Test(enabled = false)
   public void testLoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCase() {
    LoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleTwoItvSwapOnDropTwinSwappingAlternatelyContainerCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
    loadSwapCaseCacheTemplate.initAndExecute();
   }
}
