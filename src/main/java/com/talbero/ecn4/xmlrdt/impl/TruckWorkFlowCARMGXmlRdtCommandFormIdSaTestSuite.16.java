package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.ImmutableMap;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private enum WhatShouldHappen {
        UtrRemainAtExistingTP,
        UtrDriveToNewTPSlot,
        UtrExitTZCompletely,
    }

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
    private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
    private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501L);


    @Test(enabled = false)
    public void testSingleOutboundSwapUTR() {

        // Each row holds the tail container's yard position, the transfer point where UTR 702
        // parks, and what 702 must do once the first swap completes.
        Object testDatas[][] = new Object[][]{
                {"A04A.1", "AL04", WhatShouldHappen.UtrDriveToNewTPSlot},
                {"A10A.1", "AL10", WhatShouldHappen.UtrExitTZCompletely},
                {"A07B.1", "AL05", WhatShouldHappen.UtrRemainAtExistingTP},
        };
        // Maps each expected outcome to the form the tail UTR (702) must be broadcast right after
        // the first placement; the switch below then runs the remaining steps for that outcome.
        final Map<WhatShouldHappen,String> newT2FormAfterPlace = ImmutableMap.of(WhatShouldHappen.UtrDriveToNewTPSlot,"FORM_CONFIRM_TRUCK_LANE",WhatShouldHappen.UtrExitTZCompletely,"FORM_TRUCK_EMPTY_TO_ORIGIN",WhatShouldHappen.UtrRemainAtExistingTP,"FORM_TRUCK_EMPTY_AT_ORIGIN");
        for (Object[] testData : testDatas) {
            // Read order must match the column order of testDatas; the counter advances one column
            // per cast.
            int item = 0;
            final String c2FromPos = (String) testData[item++];
            final String t2ParkPosition = (String) testData[item++];
            final WhatShouldHappen whatShouldHappenToT2 = (WhatShouldHappen) testData[item++];
            // A fresh cache is built for each row so state from one scenario cannot leak into the
            // next.
            CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {


                    final IEcn4Context context = inBootstrap.getContext();

                    // These parameters and the AW/AL block types must be set before any move is
                    // prepared, since preparation and dispatch read them.
                    DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
                    DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "2");
                    WorkFlowTestUtil.setYardBlockType("AW", 19, context);
                    WorkFlowTestUtil.setYardBlockType("AL", 19, context);

                    // The cab move starts at A07A.1 for every row; only the tail's origin changes
                    // with the row.
                    TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue(CAB_1_KEY_HOLDER, "A07A.1", "B20A.1");
                    TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue(TAIL_2_KEY_HOLDER, c2FromPos, "B20B.1");

                    prepareMoves(Arrays.asList(move1, move2), context);

                    TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                    TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
                    prepareAndDispatchSeperateUTRs(Arrays.asList(dispatch1, dispatch2), context);

                    // Each UTR must first report empty-to-origin toward block AL before the
                    // container and confirm-lane queries below can return what they assert.
                    progressUpdate(CHE_701_NK, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, context);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='701'/>" +
                            "</message>", "//container[@EQID='CAB00000001']", context);

                    progressUpdate(CHE_702_NK, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, context);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='702'/>" +
                            "</message>", "//container[@EQID='TAIL0000001']", context);

                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='701'/>" +
                            "</message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", context);

                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='702'/>" +
                            "</message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", context);

                    // 701 always parks at AL07; 702 parks at the row's position, which decides
                    // whether it stays, moves or leaves.
                    progressUpdateToTP(CHE_701_NK, "AL07", "AL07", "AL07", "AL", false, true, CAB_1_KEY_HOLDER, context);
                    progressUpdateToTP(CHE_702_NK, t2ParkPosition, t2ParkPosition, t2ParkPosition, "AL", false, true, TAIL_2_KEY_HOLDER, context);

                    completeMoveOntoUTR(TAIL_2_KEY_HOLDER, 1, "AL07", context);

                    assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='701'/>" +
                            "</message>", "//container[@EQID='TAIL0000001']", context);

                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='702'/>" +
                            "</message>", "//container[@EQID='CAB00000001']", context);

                    String newT2Form = newT2FormAfterPlace.get(whatShouldHappenToT2);
                    assertBroadcastMessageReceived(CHE_702_NK, StateId.get(newT2Form), context);


                    // the cases fall through on purpose: each scenario runs its own steps and those of the cases below it
                    switch (whatShouldHappenToT2) {

                        // Exiting the transfer zone first sends 702 back to empty-to-origin, then
                        // re-enters it through the drive step below.
                        case UtrExitTZCompletely:
                            assertBroadcastMessageReceived(CHE_702_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);
                            progressUpdate(CHE_702_NK, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, context);
                        case UtrDriveToNewTPSlot:
                            // Only the drive-to-new-slot case keeps the parked position as the
                            // origin; when falling through from the exit case the UTR arrives from
                            // the general AL area instead.
                            progressUpdateToTP(CHE_702_NK, "AL05", "AL05", "AL05", whatShouldHappenToT2.equals(WhatShouldHappen.UtrDriveToNewTPSlot) ? t2ParkPosition : "AL", false, true, CAB_1_KEY_HOLDER, context);
                        case UtrRemainAtExistingTP:
                            // Every scenario ends here: the cab move is completed onto 702 at AL05
                            // and 702 must then be told it is laden.
                            completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, "AL05", context);
                            assertBroadcastMessageReceived(CHE_702_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);
                            break;
                        default:
                            break;
                    }
                }
            };
            template.initAndExecute();
        }
    }

}
