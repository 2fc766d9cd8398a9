package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests truck workflows at a CARMG yard under the PEELPORT_CARMG configuration. Each test builds
 * its own anonymous CacheTemplate, so each has its own setup and its own copy of the UTR helpers.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");

    private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
    // Negative keys are used for the test work instructions. Each key holder is shared by every
    // test in the suite.
    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);

    private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");

    @Test(enabled = true)
    public void testOutBoundFromCARMGPlaceOnWrongUTRCarriagePos() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTR(context);
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                //Place the container at the wrong carriage position on the UTR
                completeMoveOntoUTR(CAB_1_KEY_HOLDER, 3, _oneLessFromStopPos, context);
                // After the misplaced drop, the ping response must still list the tail container.
                // Both work instructions were dispatched to 701, so the tail move stays pending.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='701'/>"
                                + "</message>",
                        "//container[@EQID='TAIL0000001']",
                        context);

            }

            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                // GEN_CHS is set before any move is prepared, so the moves are created under this
                // setting.
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0",inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Prepare the UTR.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20B.1");
                // The moves must be prepared before dispatch, because the dispatch triples point
                // at the same work instruction key holders.
                prepareMoves(Arrays.asList(move1, move2), inContext);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);

                // The false flag is passed for every dispatched work instruction in this suite.
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
            }

            // Moves the empty UTR to its origin position.
            private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey,
                                              @NotNull final String inStopPos,
                                              @NotNull final IEcn4Context inContext)
                    throws Exception {
                // The UTR must be in the empty-to-origin form before the ping can answer with the
                // truck lane confirmation.
                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);
                String clientPingMessage = "<message type='2609'  MSID='8'>"
                        + "<che CHID='" + inCheNaturalKey + "'/></message>";
                assertMessageRequestResponseXPath(
                        clientPingMessage,
                        "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
                        inContext);
                // The ping must report the given stop as the from position. If it does not, the
                // later transfer point update would target a different position.
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inStopPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
                // The same stop is passed as all three positions. The cab key holder is used even
                // in tests whose container drop is the tail move.
                progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
            }

            private final String _fromPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            private final String _oneLessFromStopPos = "AL02";
            private final String _fromPosTwo = "A05A.1";
        };
        // This builds the cache from the configuration and then runs execute above.
        template.initAndExecute();

    }

    @Test(enabled = true)
    public void testOutBoundFromCARMGDifferentUnDispatchedOnUTR() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTR(context);
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                //Place a different container on the UTR
                completeMoveOntoUTR(TAIL_2_KEY_HOLDER, 1, _stopPosOne, context);
                // Even so, the UTR must be moved on to the laden-to-destination form.
                assertBroadcastMessageReceived(
                        CHE_701_NK,
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                        context);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='701'/>"
                                + "</message>",
                        "//container[@EQID='TAIL0000001']",
                        context);

            }

            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0",inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Prepare the UTR.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20B.1");
                prepareMoves(Arrays.asList(move1, move2), inContext);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);

                // Only the cab move is dispatched here. The tail move is left prepared but
                // undispatched on purpose for this test.
                prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
            }

            // Moves the empty UTR to its origin position.
            private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey,
                                              @NotNull final String inStopPos,
                                              @NotNull final IEcn4Context inContext)
                    throws Exception {
                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);
                String clientPingMessage = "<message type='2609'  MSID='8'>"
                        + "<che CHID='" + inCheNaturalKey + "'/></message>";
                assertMessageRequestResponseXPath(
                        clientPingMessage,
                        "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
                        inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inStopPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
                progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
            }

            private final String _fromPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            private final String _fromPosTwo = "A05A.1";
        };
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testOutBoundFromCARMGPlaceOnItvWithCassette() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTR(context);
                makeUtrHaveCassette(context);
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                // Before the container is placed, the cassette UTR must not yet hold a combo. This
                // shows that the later married state comes from the move itself.
                validateMarriedStatus(false, context);
                //Place the container on the UTR with cassette
                completeMoveOntoUTR(CAB_1_KEY_HOLDER, 3, _oneLessFromStopPos, context);
                // Placing the cab container onto the cassette-carrying UTR must give it a combo.
                validateMarriedStatus(true, context);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='701'/>"
                                + "</message>",
                        "//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']",
                        context);

            }

            private void validateMarriedStatus(final boolean inMarried, @NotNull final IEcn4Context inContext) {
                // The married state is checked through Ecn4Util.waitForEvent rather than read
                // once. The assertion fails only if the check never returns true within the 500
                // and 30000 values passed below.
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                                                     @Override
                                                     public boolean eventOccured() {
                                                         // The loop looks up each listed container by natural
                                                         // key on every poll, so state changes made after the
                                                         // move are seen.
                                                         for (ContainerNaturalKey unitNaturalKey : Arrays.asList(CAB_CONTAINER_NATURAL_KEY,CAB_CONTAINER_NATURAL_KEY)) {
                                                             Container unit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(unitNaturalKey, inContext);
                                                             // A unit counts as married when its unit combo is
                                                             // nonzero and unmarried when it is zero. Any unit in
                                                             // the wrong state makes the check return false, so
                                                             // the wait goes on.
                                                             if (inMarried && unit.getUnitCombo() == 0) {
                                                                 return false;
                                                             } else if (!inMarried && unit.getUnitCombo() != 0) {
                                                                 return false;
                                                             }
                                                         }
                                                         return true;
                                                     }
                                                 },
                        500L,
                        30000L));
            }

            private void makeUtrHaveCassette(@NotNull final IEcn4Context inContext) {
                // This is created only if it does not already exist, so a rerun on the same cache
                // reuses it. Key -502 is kept apart from the -500 and -501 work instruction keys
                // used by this suite.
                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, -502L, CASSETTE_NATURAL_KEY
                        , XpsLogicalBlockPurpose.CITC.getName());
                Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(cassette);
                // This sets a private field by its name as a string. Renaming _qEquipmentType in
                // Container breaks this only at run time, not at compile time.
                Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(utr);
                CheECState cheECState = utr.getCheECState();
                // The UTR counts as carrying the cassette only through these two fields. The
                // attached chassis id must equal the cassette's natural key created above.
                Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
                // This stores the enum's ordinal as a long. Reordering the HasTrailer constants
                // silently changes the stored value.
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
            }

            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0",inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Prepare the UTR.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
                // Only the cab move exists in this test, so the cassette is the only other unit
                // involved.
                prepareMoves(Arrays.asList(move1), inContext);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);

                prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
            }

            // Moves the empty UTR to its origin position.
            private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey,
                                              @NotNull final String inStopPos,
                                              @NotNull final IEcn4Context inContext)
                    throws Exception {
                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);
                String clientPingMessage = "<message type='2609'  MSID='8'>"
                        + "<che CHID='" + inCheNaturalKey + "'/></message>";
                assertMessageRequestResponseXPath(
                        clientPingMessage,
                        "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
                        inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inStopPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
                progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
            }

            private final String _fromPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            private final String _oneLessFromStopPos = "AL02";
        };
        template.initAndExecute();
    }
}
