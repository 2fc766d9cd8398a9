package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import java.util.Arrays;
import java.util.Collections;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private enum WhatShouldHappen {
        UtrRemainAtExistingTP, UtrDriveToNewTPSlot, UtrExitTZCompletely
    }

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");

    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

    private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);
    

    /**
     * Test the in/out tests one more level of UTR behavior possibilities.
     * Some combinations end up being nonsense but the xml rdt is better off having some leniency
     */
    @Test(enabled = true)
    public void test2x20ExtremeUTRCases () {
        /*                                        did 2nd cntr move?                            stay in TZ or                          pos of cnctr 1
            load/ob 1st cntr cur tp    cur tp   where tubby ends up.                            move w/in same tub_des drive to new   pos of pos of
            /unload vessel    tub1st  tub2nd  cab     tail    in/out ob pickup tub2nd? md ended? u tp  u exit tz          pickup cntr cntr2
        */
        Object[][] testDatas = { { "Ascend", "A01A.1", "A02B.1", "Cab ", "AL01", "AL02", WhatShouldHappen.UtrDriveToNewTPSlot},
                                 { "Ascend", "A01A.1", "A02B.1", "Tail", "AL02", "AL01", WhatShouldHappen.UtrExitTZCompletely}, //this one is kind of nonsense, but it must work without breaking
                                 { "Ascend", "A32A.1", "A32B.1", "Cab ", "AL32", "AL32", WhatShouldHappen.UtrRemainAtExistingTP}, //this one is kind of nonsense, but it must work without breaking
                                 { "Ascend", "A32A.1", "A32B.1", "Tail", "AL32", "AL32", WhatShouldHappen.UtrRemainAtExistingTP}, //this one is kind of nonsense, but it must work without breaking

                                 { "Decend", "A01A.1", "A01B.1", "Cab ", "AL01", "AL01", WhatShouldHappen.UtrRemainAtExistingTP}, //this one is kind of nonsense, but it must work without breaking
                                 { "Decend", "A01A.1", "A01B.1", "Tail", "AL01", "AL01", WhatShouldHappen.UtrRemainAtExistingTP}, //this one is kind of nonsense, but it must work without breaking
                                 { "Decend", "A32A.1", "A31B.1", "Cab ", "AL32", "AL31", WhatShouldHappen.UtrDriveToNewTPSlot},
                                 { "Decend", "A32A.1", "A31B.1", "Tail", "AL31", "AL32", WhatShouldHappen.UtrExitTZCompletely}, //this one is kind of nonsense, but it must work without breaking
        };

        // Every row runs once as outbound (pick up from the yard onto the truck) and once as
        // inbound (drop from the truck into the yard), giving 16 scenarios in total.
        for (boolean isOutBound : new boolean[] { true, false }) {
            for (Object[] testData : testDatas) {
                int item = 0;
                // The columns are read in fixed order by a running index, so the row layout above
                // must match these reads exactly.
                final boolean ascending = "Ascend".equals(testData[item++]);
                final String from1 = (String) testData[item++]; //note these are pos slot prefixes, not actual slots #s
                final String from2 = (String) testData[item++];
                // The value "Cab " has a trailing space and must match the table text exactly. Any
                // other value, including "Cab" without the space, means tail.
                final boolean inCab = "Cab ".equals(testData[item++]);
                final String validParkPos1 = (String) testData[item++];
                final String validParkPos2 = (String) testData[item++];
                final WhatShouldHappen whatShouldHappen = (WhatShouldHappen) testData[item++];

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Testing: %s %s %s %s %s %s %s %s", isOutBound ? "outbound" : "inbound", ascending ? "Ascending" :"decending", from1, from2, inCab ? "cab" : "tail", validParkPos1, validParkPos2, whatShouldHappen.toString()));
                }

                // Each scenario builds a fresh cache from the CARMG configuration, so state from
                // one row cannot carry into the next.
                CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();

                        setUpTest(context);

                        //we just started the test, so no form, then 701 signs on
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='" + (isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST") + "']", context);
                        // The first job offered must belong to the container named by inCab, and
                        // the expected stage depends on direction: PLANNED for outbound,
                        // CARRY_UNDERWAY for inbound.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[container/@EQID='" + (inCab ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey) + "']" +
                                                                           "[@moveStage='" + (isOutBound ? "PLANNED" : "CARRY_UNDERWAY") + "']", context);
                        //second container scanned in will be an actionable message
                        if (!isOutBound) {
                            // Inbound only: with both containers already on the truck, sign-on
                            // also yields a display message naming both containers as a set.
                            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//displayMsg[contains(.,'Set CAB00000001, TAIL0000001')]", context);
                        }

                        progressUpdate(CHE_701_NK, "AL", isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", !isOutBound, context);
                        //move should of been assigned, and drive> screen
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", context);
                        // The park position is checked on the "from" side for outbound and the
                        // "to" side for inbound, because the yard slot is the source in one
                        // direction and the target in the other.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (isOutBound ? "from" : "to") + "'][@PPOS='" + validParkPos1 + "']", context);
                        progressUpdateToTP(CHE_701_NK, validParkPos1, validParkPos1, validParkPos1, "AL", !isOutBound, true,
                                           inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context);
                        // This position is used by the UtrDriveToNewTPSlot path as the starting
                        // point. The UtrExitTZCompletely path overwrites it before that point.
                        String expectedChePosition = validParkPos1; //this where the driver is, but we are about to go 'exited tz' it doesn't matter what this says (outbound)
                        //we are now some place (at the tp we will exit or go to, move is underway
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='" + (isOutBound ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_LADEN_AT_DEST") + "']", context);
                        if (isOutBound) { //pickup the first container
                            // The second argument differs between cab and tail pickups (1 versus
                            // 3) and is passed through unchanged. The other container is still to
                            // be picked up, so the truck stays mid-job.
                            completeMoveOntoUTR(inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, inCab ? 1 : 3, validParkPos1, context); //now either tail or done, depending on nonsenseness
                        } else {
                            completeInboundMove(inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context); //now either tail or done, depending on nonsenseness
                        }
                        // The cases rely on fallthrough: UtrExitTZCompletely also runs the
                        // drive-to-new-slot and remain-at-TP checks, and UtrDriveToNewTPSlot also
                        // runs the remain-at-TP checks. Adding a break to either case would skip
                        // the later assertions for that outcome.
                        switch (whatShouldHappen) {
                            case UtrExitTZCompletely: {
                                assertBroadcastMessageReceived(CHE_701_NK, StateId.get(isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST"), context);
                                //make progress toward exiting
                                expectedChePosition = "AL";
                                progressUpdate(CHE_701_NK, expectedChePosition, isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", !isOutBound, context);
                            } // note it fallthrough to the next case
                            case UtrDriveToNewTPSlot: {

                                //move stage to tube
                                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_CONFIRM_TRUCK_LANE"), context);
                                // The job now offered is the other container's. For inbound its
                                // stage is still CARRY_UNDERWAY, because the truck is carrying it
                                // to the second destination.
                                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[container/@EQID='" + (!inCab ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey) + "']" +
                                                                                   "[@moveStage='" + (isOutBound ? "PLANNED" : "CARRY_UNDERWAY") + "']", context);

                                //now make progress to the TP of the second container
                                progressUpdateToTP(CHE_701_NK, validParkPos2, validParkPos2, validParkPos2, expectedChePosition, !isOutBound, true,
                                                   !inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context);
                            }
                            // note it fallthrough to the next case
                            case UtrRemainAtExistingTP: {
                                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='" + (isOutBound ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_LADEN_AT_DEST") + "']", context);
                                // After either path the other container's job must still be
                                // PLANNED, even for inbound, where it was CARRY_UNDERWAY while the
                                // truck was driving to the lane.
                                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[container/@EQID='" + (!inCab ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey) + "']" +
                                                                                   "[@moveStage='PLANNED']", context);
                            } break;
                        }

                        if (isOutBound) { //pickup the second container
                            // The same cab/tail value chosen from inCab is reused here, as in the
                            // first pickup, rather than being recomputed from the second
                            // container's position.
                            completeMoveOntoUTR(!inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, inCab ? 1 : 3, validParkPos2, context); //now either tail or done, depending on nonsenseness
                        } else {
                            completeInboundMove(!inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context); //now either tail or done, depending on nonsenseness
                        }

                        // After both containers are handled, an outbound truck, now loaded, heads
                        // to its destination, and an inbound truck, now empty, goes idle.
                        assertBroadcastMessageReceived(CHE_701_NK, StateId.get(isOutBound ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_IDLE"), context);

                    }

                    private void setUpTest(@NotNull IEcn4Context inContext) throws Ecn4Exception {



                        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "0");
                        // The single/double truck sequence flag is set only when exactly one of
                        // inCab and isOutBound holds. For example, cab-first outbound gives "0"
                        // and tail-first outbound gives "1", so whether the cab or tail job is
                        // offered first follows from this XOR and the inCab column of each row.
                        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), (inCab ^ isOutBound) ? "1" : "0");

                        // Both transfer-zone blocks get the same type and drive direction. The
                        // ascending flag maps to logical traffic flow, and descending maps to
                        // anti-logical.
                        for (String carmgTZBlock : new String[]{"AW", "AL"}) {
                            WorkFlowTestUtil.setYardBlockType(carmgTZBlock, 19, inContext);
                            WorkFlowTestUtil.setDriveDirection(carmgTZBlock, ascending ? IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL : IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL, inContext);
                        }

                        // prepare the cab and tail moves, outbound or inbound
                        TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = isOutBound
                                                                                          ? new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, from1, "B20A.1")
                                                                                          : new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", from1);
                        TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = isOutBound
                                                                                          ? new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, from2, "B20B.1")
                                                                                          : new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "B20B.1", from2);

                        prepareMoves(Arrays.asList(move1, move2), inContext);

                        // sequence the cab move before the tail move
                        DomainModelTestUtil.update(CAB_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE,
                                         Long.valueOf(1)), inContext);
                        DomainModelTestUtil.update(TAIL_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE,
                                         Long.valueOf(2)), inContext);

                        // The Boolean is true for inbound, matching the !isOutBound value passed
                        // to progress updates elsewhere in this test.
                        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
                          new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, !isOutBound);

                        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, !isOutBound);

                        prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                    }
                };

                // This runs the anonymous execute body against the bootstrap; a failed assertion
                // inside it fails this row's scenario.
                template.initAndExecute();

            }
        }
    }
}
