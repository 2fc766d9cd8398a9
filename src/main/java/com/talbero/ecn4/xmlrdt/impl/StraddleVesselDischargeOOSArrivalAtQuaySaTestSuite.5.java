package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class StraddleVesselDischargeOOSArrivalAtQuaySaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
    private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");


    /*****************************************
     * Three straddles (701, 702 and 720) arrive at the quay; 701 lifts,
     * then 702 and 720 each perform a swap check.
     */
    @Test
    public void testThreeStraddlesSwapCheck() {
        // A zero interval makes the scheduled swap-check execution run without delay, so the swap
        // checks below see its result at once.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareStraddles(context, CHE_701_NK, CHE_702_NK, CHE_720_NK);
                loginStraddles(context);
                prepareMoves(context);
                dispatchJobs(context);
                arriveThreeStraddlesAtTheQuay(context);
                // Each straddle must hold exactly two jobs before any lift, so the lift and swap
                // checks that follow start from a known split.
                verifyInitialCheStates(context);

                //lift container with 701
                assertDispatchedContainerLift(context, CHE_701_NK, CTR_TEST0000004_NK);
                verifyCheAfterLift(context);

                // perform swap check with 702
                performSwapCheck(context, CHE_702_NK);
                verifyCheAfterFirstSwapCheck(context);

                // perform swap check with 720
                performSwapCheck(context, CHE_720_NK);
                verifyCheAfterSecondSwapCheck(context);
            }
        };
        template.initAndExecute();
    }




    /*****************************************
     *  Lift two unconfirmed containers at the quay with 701, then confirm them
     */
    @Test
    public void testConfirmContainerAtQuay() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The container list size is set before any straddle is prepared. It has to be set
                // in this test because the lift below depends on the option list offering the two
                // unconfirmed lane containers.
                System.setProperty("com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SIZE", "4");
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareStraddles(context, CHE_701_NK, CHE_702_NK, CHE_720_NK);
                loginStraddles(context);
                prepareMoves(context);
                dispatchJobs(context);

                assertDriveEmptyToQuay(context, CHE_701_NK);

                doLiftUnConfirmedContainer(context, CHE_701_NK);

                confirmContainer1Then2(context, CHE_701_NK);
            }

            private void doLiftUnConfirmedContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();

                // Check that when we press "LIFT" now, we are asked to confirm first
                String inputMsg = "<message type='2630' MSID='6'>" +
                        "  <che CHID='" + cheID + "' action='L' SPOS='T'>" +
                        "    <position PPOS='NO_SLOT' JPOS='FWD' />" +
                        "    <position PPOS='NO_SLOT' JPOS='AFT' />" +
                        "  </che></message>";
                // A lift request with no slot on either position must bring up the
                // confirm-container form instead of starting the lift.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

                // In the option list TEST0000002 comes first on AFT and TEST0000001 second on FWD,
                // following the actual sequence.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[1]/container[@JPOS='AFT']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[2]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//option-list/unit[2]/container[@JPOS='FWD']", inContext);
            }

            private void confirmContainer1Then2(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();

                // confirm both containers
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <container EQID='TEST0000002' JPOS='FWD'  />" +
                        "    <container EQID='TEST0000001' JPOS='AFT'  />" +
                        "  </che></message>";
                // A successful confirmation moves the straddle on to the laden-to-destination form
                // with message id 0.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']/che/displayMsg[@msgID='0']", inContext);

                // once confirmed, the jobs list the containers in the confirmed order
                //check containers' locations
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[1]/container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[1]/container[@JPOS='FWD']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[2]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[2]/container[@JPOS='AFT']", inContext);

            }

            private void prepareMoves(IEcn4Context inContext) {
                // Containers 4 to 6 are created here first, before the table below refers to them.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000004_NK.getKey(), 4L, 1L, CTR_TEST0000004_NK, "338C15.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000005_NK.getKey(), 5L, 1L, CTR_TEST0000005_NK, "338C14.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, WI_TEST0000006_NK.getKey(), 6L, 1L, CTR_TEST0000006_NK, "338C13.A");

                final boolean isDischarged = true;
                final boolean notDischarge = false;

                // Columns after the fromPos are the sequence, the actual sequence, the lane, the
                // tier and whether the container is discharged. Only TEST0000001 and TEST0000002
                // start on the lane. Their actual sequences, 2 and 1, put TEST0000002 ahead of
                // TEST0000001, and the confirm form lists them in that order.
                TestConfig[] testConfigs = {
                        new TestConfig(CTR_TEST0000001_NK, WI_TEST0000001_NK, "303A01.A", "01.01.82",     1L, 	2, 		1,			1, 		true ),
                        new TestConfig(CTR_TEST0000002_NK, WI_TEST0000002_NK, "303A02.A", "01.03.82",     2L, 	1, 		1,			1, 		true ),
                        new TestConfig(CTR_TEST0000003_NK, WI_TEST0000003_NK, "303A03.A", "01.05.82",     3L, 	4, 		2,			1, 		notDischarge ),
                        new TestConfig(CTR_TEST0000004_NK, WI_TEST0000004_NK, "303A04.A", "01.07.82",     4L, 	5, 		2,			1, 		notDischarge ),
                        new TestConfig(CTR_TEST0000005_NK, WI_TEST0000005_NK, "303A05.A", "01.09.82",     5L, 	6, 		3,			1, 		notDischarge ),
                        new TestConfig(CTR_TEST0000006_NK, WI_TEST0000006_NK, "303A06.A", "01.11.82",     6L, 	7, 		3,			1, 		notDischarge )
                };

                boolean forward = true;
                for (TestConfig testConfig : testConfigs) {
                    int laneInt = testConfig.getLaneInt();
                    int laneTier = testConfig.getTier();
                    // Lane and tier become a position on crane K31; lane 2, tier 1 gives
                    // "K31-2.1". Containers 1 and 2 share lane 1, 3 and 4 share lane 2, and 5 and
                    // 6 share lane 3.
                    String laneString = String.format("K31-%d.%d", laneInt, laneTier);
                    WorkFlowTestUtil.prepareMove(testConfig.getContainerNaturalKey(), laneString, testConfig.getWorkInstructionKeyHolder(), testConfig.getPlannedPos(), inContext);
                    // Every work instruction gets discharge prioritization 'D' before its
                    // discharge state is set up, so both the discharged and the planned moves are
                    // ordered as discharge work.
                    WorkFlowTestUtil.setPrioritizationValue(testConfig.getWorkInstructionKeyHolder(), 'D', inContext);
                    prepareDischargeOnVesselWorkInstruction(testConfig.getWorkInstructionKeyHolder(), testConfig.getFromPos(), inContext);

                    long sequence = testConfig.getSequence();
                    // The planned sequence and the actual sequence are written in separate
                    // updates, each as a single-entry map.
                    Map<MetafieldId, ?> updateValue = Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, (Object) sequence);
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    long actualSequence = testConfig.getActualSequence();
                    updateValue = Collections.singletonMap(WorkInstructionBizMetafield.ACTUAL_SEQUENCE, actualSequence);
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    // Twin partners alternate through the table: TEST0000001 is 'N', TEST0000002
                    // is 'P', TEST0000003 is 'N' and so on. This pairs each odd-numbered container
                    // with the next one, so reordering testConfigs changes which containers are
                    // twinned.
                    updateValue = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, (Object) (forward ? 'N' : 'P'));
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    // The flip must come after the TWIN_WITH update and once per entry; skipping
                    // or repeating it shifts every later pairing by one.
                    forward = !forward;

                    updateValue = Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, (Object) (true));
                    DomainModelTestUtil.update(testConfig.getWorkInstructionKeyHolder(), updateValue, inContext);

                    if (testConfig.isDischarged()) {
                        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, testConfig.getWorkInstructionKeyHolder().getKey(), inContext);
                        TestCase.assertNotNull(workInstruction);

                        dischargeSingleContainerToLaneTierViaBento(inContext, testConfig.getWorkInstructionKeyHolder(), CHE_K31_NK, testConfig.getLaneInt(), testConfig.getTier());
                        WorkExecution we = workInstruction.getWorkExecution();
                        TestCase.assertNotNull(we);
                        // A container discharged to a lane tier must be ready for a straddle to
                        // carry it, so the move stage is CARRY_READY.
                        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_READY, we.getMoveStageEnum());
                    } else {
                        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, testConfig.getWorkInstructionKeyHolder().getKey(), inContext);
                        TestCase.assertNotNull(workInstruction);

                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POW_K31_NK, inContext);
                        TestCase.assertNotNull(pointOfWork);

                        // The crane's dispatch mode is switched to A4 before each non-discharged
                        // move. With this mode the bento discharge below leaves the work execution
                        // at PLANNED instead of CARRY_READY, which the assertion after it checks.
                        updateValue = Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Object) (long) (PowDispatchMode.A4.ordinal()));
                        DomainModelTestUtil.update(pointOfWork, updateValue, inContext);


                        dischargeSingleContainerToLaneTierViaBento(inContext, testConfig.getWorkInstructionKeyHolder(), CHE_K31_NK, testConfig.getLaneInt(), testConfig.getTier());
                        WorkExecution we = workInstruction.getWorkExecution();
                        TestCase.assertNotNull(we);
                        TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());
                    }
                }
            }
        };
        template.initAndExecute();
    }

    // Verify the initial jobs of each CHE (<job> entries)


    private void verifyInitialCheStates(IEcn4Context inContext) throws SAXException, IOException, XpathException {

        // Straddle 701 starts with TEST0000003 and TEST0000004, 702 with TEST0000001 and
        // TEST0000002, and 720 with TEST0000005 and TEST0000006.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[che/work/@count='2']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message/che/work/job/container[@EQID='TEST0000003']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message/che/work/job/container[@EQID='TEST0000004']", inContext );

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>", "/message[che/work/@count='2']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>", "/message/che/work/job/container[@EQID='TEST0000001']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='702'/></message>", "/message/che/work/job/container[@EQID='TEST0000002']", inContext );

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[che/work/@count='2']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000005']", inContext );
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message/che/work/job/container[@EQID='TEST0000006']", inContext );
    }
}
