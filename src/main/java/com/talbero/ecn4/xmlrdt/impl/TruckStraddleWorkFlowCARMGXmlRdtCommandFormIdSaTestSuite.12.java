package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Fixed keys of the two load work instructions that the swap cases trade between trucks.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    private class LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate extends SwapLoadTemplate {
        LoadSingleStraddleTwoITVBothParkedSwapCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            // Every template builds its context from the same shared bootstrap for this test
            // configuration.
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
            int numberStraddles = 1;
            int numberTTs = 2;

            final IEcn4Context context = inBootstrap.getContext();
            // Straddle ids start from 2000 and truck ids from 4000, so the two kinds of CHE do not
            // collide.
            createChes(1, context, 2000L, "S%03d", CheKind.STRAD);
            createChes(2, context, 4000L, "T%03d", CheKind.TRUCK);

            // Test data and the K31 crane must exist before any CHE logs in or is dispatched.
            prepareData(context);
            prepareCrane(context, POW_K31_NK);

            loginStraddles(1, 1, context);
            loginTrucks(2, context);

            // Each truck is dispatched with exactly one work instruction, which leaves a single
            // candidate for the swap.
            dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1));
            dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder2));

            jobListStraddle(context, "S001");
            // The drop lane has to match the row lane the truck was sent to, or the drop assertion
            // below would target the wrong spot.
            String lane = "3";
            assertDriveTTEmptyToRow(context, "T001", "5W", lane);
            assertStraddleDispatched("S001", context);
            assertDriveTTEmptyToRow(context, "T002", "5W", "5");

            // Lifting the second container swaps the work instructions of both parked trucks
            assertPDSLiftContainer(context, "TEST0000002", "S001", "5W07D.1");
            // The same swap as in the two-straddle case, but one straddle serves both parked
            // trucks. Only T001 then receives a drop and is loaded.
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder2, false, context);

            assertDropContainerToTruck("TEST0000002", context, 1, lane, false);

            // drive empty to Vessel
            assertDriveEmptyToRow(context, "T001");

            // Load vessel. Send a clientPing and check Pos update messages
            String assertPingMsg0 = getclientPingMessage("T001");
            // The first ping after the empty drive must report the crane point of work K31 as the
            // destination. The second ping must report a Vessel area, so both pings are needed and
            // their order matters.
            assertMessageRequestResponseXPath(assertPingMsg0, "//position[@type='to'][@AREA='K31']", context);
            String assertPingMsg1 = getclientPingMessage("T001");
            assertMessageRequestResponseXPath(assertPingMsg1, "//position[@type='to'][@AREA_TYPE='Vessel']", context);
            // Load vessel
            loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder1);
        }
    }

    @Test(enabled = true)
    public void testLoadSingleStraddleSingleItvSwapCase() {
        LoadSingleStraddleSingleItvSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadSingleStraddleSingleItvSwapCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }

    /**
     * Point of work for the crane used by every case in this suite.
     */
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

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

    private void assertRehandleComplete(String inContainerId, String inChe, String inPosition, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
        // A 2630 message with action C reports that the straddle has completed the rehandle and
        // set the container down at the given position. PPOS is the new yard slot, for example
        // 5W12D.1.
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='" + inChe + "' action='C'>" +
                "   <container EQID='" + inContainerId + "'> " +
                "      <position PPOS='" + inPosition + "' JPOS='CTR'  /> " +
                "  </container>" +
                "  </che>" +
                "</message>";
        // After a rehandle the straddle may be sent either straight to its next dispatch or back
        // to its job list, so either form is accepted.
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
        LoadTwoStraddleTwoItvSwapCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadTwoStraddleTwoItvSwapCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }

    private class LoadTwoStraddleTwoItvSwapCaseCacheTemplate extends SwapLoadTemplate {
        LoadTwoStraddleTwoItvSwapCaseCacheTemplate(@NotNull TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
            // Each job list push is held back by 3000 ms for this case, so both trucks are parked
            // and cached for swapping before a straddle starts its lift. The value is a JVM-wide
            // system property and is never cleared here, so it also applies to any case that runs
            // later in the same JVM.
            System.setProperty("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "3000");
        }

        @Override
        protected Ecn4Bootstrap createBootStrap() {
            return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
        }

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

            // Each call logs in exactly one straddle, starting at its own number, so S001 and S002
            // are logged in separately before their trucks are dispatched.
            dispatchItvAndChe(1, 1, "T001", "S001", "3", _workInstructionKeyHolder1, context);
            dispatchItvAndChe(2, 2, "T002", "S002", "5", _workInstructionKeyHolder2, context);

            assertPDSLiftContainer(context, "TEST0000002", "S001", "5W07D.1");
            // Lifting TEST0000002 with S001 exchanges the two trucks' work instructions. This
            // check must run before any drop, because both drops below assume the swapped pairing.
            assertWorkInstructionsSwapped("T001", _workInstructionKeyHolder1, "T002", _workInstructionKeyHolder2, false, context);

            // This waits until S002 has been told about TEST0000001, so its lift is only sent
            // after the swap has reached it.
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

            loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder2);
            // After the swap, T001 carries TEST0000002 under the second work instruction and T002
            // carries TEST0000001 under the first. The key holders passed here are crossed to
            // match.
            loadContainerToVessel(2, false, "TEST0000001", context, _workInstructionKeyHolder1);
        }


        private void assertStraddleHasContainer(@NotNull final String inCheID, @NotNull final String inEQID, final IEcn4Context inContext) {
            Che straddle = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheID), inContext);
            TestCase.assertNotNull(straddle);
            // The condition is polled every 500 ms for at most 5000 ms, about ten tries. The test
            // fails only if it is still false at the end of that window.
            TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                @Override
                public boolean eventOccured() {
                    // The check passes as soon as the straddle's last response mentions the
                    // container id anywhere in its text, so an id that is a prefix of another id
                    // would also match.
                    String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(inCheID), StateAttributeKey.LAST_RESPONSE, "", inContext);
                    return lastResponseMessage.contains(inEQID);
                }
            }, 500L, 5000L));
        }

        /**
         * The truck and straddle ids are expected to match the CHEs created by createChes with the
         * patterns T%03d and S%03d. For example, 1 gives T001 and S001.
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
        LoadTwoStraddleTwoItvSwapOnDropSingleCaseCacheTemplate loadSwapCaseCacheTemplate = new LoadTwoStraddleTwoItvSwapOnDropSingleCaseCacheTemplate(TestConfiguration.PEELPORT_CARMG);
        loadSwapCaseCacheTemplate.initAndExecute();
    }

}
