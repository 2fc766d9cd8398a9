package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.util.TripleValue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite
        extends AbstractXmlRdtCommandFormIdTest {

    private static enum WhatShouldHappen {
        UtrRemainAtExistingTP,
        UtrDriveToNewTPSlot,
        UtrExitTZCompletely
    };

    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");

    private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");



    private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);




    private abstract class CarmgCacheTemplate extends CacheTemplate {

        private final Object[][] _testData;
        private final String _tailContainerToPos;
        private final String _tailContainerTZParkPos;
        private final String _tailContainerFromTZPos;
        private final Character _drivingDirection;


        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            // All four carmg blocks get type 19 and the configured driving direction before any
            // move is prepared, so the position helpers' "L" blocks resolve to configured zones.
            for (String carmgTZBlock : new String[]{"AW","AL","DW","DL"}) {
                WorkFlowTestUtil.setYardBlockType(carmgTZBlock, 19, inBootstrap.getContext());
                WorkFlowTestUtil.setDriveDirection(carmgTZBlock, _drivingDirection, inBootstrap.getContext());
            }
            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                    "ECPRM1",
                    EcParameter.GEN_CHS.getLiteral(), "0");
            setMoveKindsAllowed("DL02", "TTTTTTTTTT", context);
            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                    "ECPRM1",
                    EcParameter.TRK_SSQ.getLiteral(), getTrkSSQ());
            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                    "ECPRM1",
                    EcParameter.ASC_DRT.getLiteral(), Integer.toString(0));

            // Keys count down from -500 and each row takes two, so every iteration gets fresh work
            // instruction keys (-500/-501, then -502/-503). The key -500 checked in
            // additionalCheValidationsWhileLadenAtDestNumber1 is therefore the cab instruction of
            // the first row only.
            long wiIndex = -500;
            for(Object[] testData : _testData) {
                int item = 0;
                // Each test data row is read positionally: element 0 is the cab container
                // to-position (String) and element 1 is the expected outcome (WhatShouldHappen). A
                // row with a different shape fails with a ClassCastException or index error.
                String cabContainerToPos = (String) testData[item++];
                WhatShouldHappen whatShouldHappen = (WhatShouldHappen) testData[item++];
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Testing: %s  Cab Container Pos: %s   Happen:  %s", getTemplateName(), cabContainerToPos, whatShouldHappen.toString()));
                }

                // The cab key is taken before the tail key, and prepareDataAndTruck relies on this
                // order: index 0 is the cab (B20A.1) and index 1 the tail (B20B.1).
                IKeyHolder<WorkInstruction> cabKey = WorkInstructionKeyHolder.get(wiIndex--);
                IKeyHolder<WorkInstruction> tailKey = WorkInstructionKeyHolder.get(wiIndex--);

                // Make the Moves and Dispatch the UTRs
                prepareDataAndTruck(cabContainerToPos, _tailContainerToPos, Arrays.asList(cabKey, tailKey), context);

                String pingMessage = "<message type='2609' MSID='8'><che CHID='"+CHE_701_NK+"'/></message>";

                 // Require the tail container to have a work
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "']" + "[@moveStage='" + (isInbound() ? "CARRY_UNDERWAY" : "PLANNED")+ "']", context);


                String tailContainerTZBlock = getTZBlockFromToPos(_tailContainerToPos);

                // The truck must first be progressed into the tail container's transfer-zone block
                // before it can be sent to the park position on the next step.
                progressUpdate(CHE_701_NK, tailContainerTZBlock, getFormTruckTo(), isInbound(), context);

                String lane = getLaneFromParkPos(_tailContainerTZParkPos);
                progressUpdateToTP(CHE_701_NK, _tailContainerTZParkPos, lane, _tailContainerTZParkPos, tailContainerTZBlock, isInbound(), true, cabKey, context);
                additionalCheValidationsWhileLadenAtDestNumber1(CHE_701_NK, whatShouldHappen, _tailContainerTZParkPos, context);
                // The tail container is completed before the cab, so the per-case checks below can
                // observe whether the UTR stays, moves to a new slot, or leaves the zone.
                completeMove(tailKey, 1, _tailContainerTZParkPos, context);
                String cabContainerTpSlot = getTPSlotFromToPos(cabContainerToPos);

                additionalCheValidationsAfterTailContainerCompleted(CHE_701_NK, whatShouldHappen, _tailContainerTZParkPos, cabContainerTpSlot, tailKey, context);


                String cabLane = getLaneFromToPos(cabContainerToPos);
                String cabTZBlock = getTZBlockFromToPos(cabContainerToPos);

                // For UtrRemainAtExistingTP nothing is sent, so the cab completes at the position
                // the truck already holds.
                moveUtrToSecondPositionIfRequired(CHE_701_NK, whatShouldHappen, cabLane, cabContainerTpSlot, cabKey, cabTZBlock, context);

                completeMove(cabKey, 3, cabContainerTpSlot, context);


                // validations for the job completing after all work instructions are moved ie Update One full progress update
                String finalChePosition = cabContainerTpSlot;
                additionalCheValidationsAfterBothContainerCompleted(CHE_701_NK, finalChePosition, Arrays.asList(cabKey, tailKey), context);
                // Each iteration reuses CHE 701, so the subclass must remove the data left by this
                // row before the next one is prepared.
                cleanUpDataForNextIteration(Arrays.asList(cabKey, tailKey), context);
            }
        }

        protected abstract void cleanUpDataForNextIteration(@NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders, @NotNull final IEcn4Context inContext);

        private void prepareDataAndTruck(@NotNull final String inFirstContainerToPos, @NotNull final String inSecondContainerToPos, final List<IKeyHolder<WorkInstruction>> inWorkInstructions, @NotNull final IEcn4Context inContext) throws Ecn4Exception {
            // Inbound moves go from the truck slots B20A.1/B20B.1 to the yard positions; outbound
            // moves reverse from and to.
            if(isInbound()) {
                prepareMoves(
                        Arrays.asList(
                                new TripleValue<IKeyHolder<WorkInstruction>, String, String>(inWorkInstructions.get(0), "B20A.1", inFirstContainerToPos),
                                new TripleValue<IKeyHolder<WorkInstruction>, String, String>(inWorkInstructions.get(1), "B20B.1", inSecondContainerToPos)
                        ),
                        inContext
                );
            } else {
                prepareMoves(
                        Arrays.asList(
                                new TripleValue<IKeyHolder<WorkInstruction>, String, String>(inWorkInstructions.get(0), inFirstContainerToPos, "B20A.1"),
                                new TripleValue<IKeyHolder<WorkInstruction>, String, String>(inWorkInstructions.get(1), inSecondContainerToPos, "B20B.1")
                        ),
                        inContext
                );
            }
            prepareAndDispatchUTRs(Arrays.asList(
                    new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(inWorkInstructions.get(0), CHE_701_NK, isInbound()),
                    new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(inWorkInstructions.get(1), CHE_701_NK, isInbound())
            ), inContext);
        }

        void completeMove(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder, final int inTkps, @NotNull final String inContainerLocSlot, @NotNull final IEcn4Context inContext) throws InterruptedException {
            completeMove(inWi1KeyHolder, inTkps,inContext);
        }
        /**
         * The transfer-point count and slot are not used here; both directions complete through
         * completeInboundMove unless a subclass overrides this.
         */
        void completeMove(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder, final int inTkps, @NotNull final IEcn4Context inContext) {
            completeInboundMove(inWi1KeyHolder, inContext);
        }

        @NotNull
        private String getTPSlotFromToPos(@NotNull final String inToPos) {
            // Block plus lane forms the transfer-point slot the UTR is sent to, e.g. "A05" gives
            // "AL" + "05" = "AL05".
            return getTZBlockFromToPos(inToPos) + getLaneFromToPos(inToPos);
        }

        @NotNull
        private String getTZBlockFromToPos(@NotNull final String inToPos) {
            // Keeps only the first character of the to-position and appends "L", so every cab or
            // tail target maps to the lane-side transfer-zone block, e.g. "A05" gives "AL". The
            // to-position must have at least one character.
            return inToPos.substring(0, 1) + "L";
        }

        @NotNull
        private String getLaneFromToPos(@NotNull final String inToPos) {
            // Takes characters 1 and 2 of the to-position as the lane, e.g. "A05" gives "05". The
            // to-position must have at least three characters or substring throws.
            return inToPos.substring(1, 3);
        }

        @NotNull
        String getLaneFromParkPos(@NotNull final String inParkPos) {
            // Park positions carry the lane at characters 2 and 3, unlike to-positions, e.g. a
            // park position "AL05" gives "05". It needs at least four characters.
            return inParkPos.substring(2, 4);
        }

        private void moveUtrToSecondPositionIfRequired(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final WhatShouldHappen inWhatShouldHappen, @NotNull final String inLane, @NotNull final String inCabTpSlot, @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inTZBlock, @NotNull final IEcn4Context inContext) throws Exception {
            if (WhatShouldHappen.UtrRemainAtExistingTP.equals(inWhatShouldHappen)) {
                return;
            }
            // For UtrDriveToNewTPSlot only a transfer-point update is sent, passing the tail park
            // position as the block argument, because the truck stays inside the transfer zone.
            if (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen)) {
                progressUpdateToTP(inCheNaturalKey, inCabTpSlot, inLane, inCabTpSlot, _tailContainerTZParkPos, isInbound(), true, inWorkInstructionIKeyHolder, inContext);
            }
            // For UtrExitTZCompletely the truck is first progressed back into the cab's block and
            // then to its slot, as it has left the transfer zone.
            if (WhatShouldHappen.UtrExitTZCompletely.equals(inWhatShouldHappen)) {
                progressUpdate(CHE_701_NK, inTZBlock, getFormTruckTo(), isInbound(), inContext);
                progressUpdateToTP(inCheNaturalKey, inCabTpSlot, inLane, inCabTpSlot, inTZBlock, isInbound(), true, inWorkInstructionIKeyHolder, inContext);
            }
        }

        private void additionalCheValidationsWhileLadenAtDestNumber1(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final WhatShouldHappen inWhatShouldHappen, @NotNull final String inFirstParkPos, @NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertNotNull(ecState);

            String pingMessage = "<message type='2609' MSID='8'><che CHID='"+inCheNaturalKey+"'/></message>";


            TestCase.assertEquals(inFirstParkPos, ecState.getLastYardPosition());
            EcOperations ecOperations = new EcOperations(inContext);
            List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(che);
            // Sorting by sequence, then equipment, then natural key fixes the order, so indexes 0
            // and 1 compare with the cab and tail containers.
            Collections.sort(cheWorkInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY);
            List<String> containerLocSlots = ImmutableList.copyOf(Iterables.transform(cheWorkInstructions, new Function<WorkInstruction, String>() {
                @Override
                public String apply(@Nullable WorkInstruction inWorkInstruction) {
                    // Null instructions, containers and slots map to "" so the comparisons fail
                    // with a message instead of a NullPointerException.
                    if (inWorkInstruction == null) {
                        return "";
                    }
                    Container container = inWorkInstruction.getContainer();
                    if (container == null) {
                        return "";
                    }
                    String locSlot = container.getLocSlot();
                    return locSlot != null ? locSlot : "";
                }
            }));
            if (isInbound()) {
                // Inbound, the first container may still be on the truck at B20A.1 or already at
                // the tail park position; either is accepted.
                String expPos = containerLocSlots.get(0).equals("B20A.1") ? "B20A.1" : _tailContainerTZParkPos;
                TestCase.assertEquals(String.format("Container 1 Inventoried to %s expected %s", containerLocSlots.get(0), expPos), expPos, containerLocSlots.get(0));
                // The second container must still be at its from-position in the transfer zone
                // while the truck is laden at the first destination.
                TestCase.assertEquals(String.format("Container 2 Inventoried to %s expected %s", containerLocSlots.get(1), _tailContainerFromTZPos), _tailContainerFromTZPos, containerLocSlots.get(1));
            }
            assertMessageRequestResponseXPath(pingMessage, "/message[@formId = '" + getFormTruckAt() + "']", inContext);


            assertMessageRequestResponseXPath(pingMessage, "//work[@moveStage='PLANNED']", inContext);

             // Require the tail container Has not moved
            assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "'][@moveStage='PLANNED']", inContext);

            if (isInbound()) {
                // Require that the from position is from the truck
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "']/position[@type='from'][@PPOS='" + _tailContainerFromTZPos + "']", inContext);
            }

            // Require that the job start position is the tail container's park position
            assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "']/position[@type='" + getJobStartString() + "'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);

            // Now we do the checks which depend on  which case we are checking
            TestCase.assertEquals(getAtJobStepState(), ecState.getJobStepStateEnum());
            // When the UTR stays put both containers remain on one work item (count 2); driving to
            // a new slot leaves only one (count 1).
            if (WhatShouldHappen.UtrRemainAtExistingTP.equals(inWhatShouldHappen)) {
                // Require that the work has a count = 2
                assertMessageRequestResponseXPath(pingMessage, "//work[@count='2']", inContext);
                // Require the tail container job to still be planned
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "'][@moveStage='PLANNED']", inContext);
                if (isInbound()) {
                    // Require that the from position is the tail container's park position
                    assertMessageRequestResponseXPath(pingMessage, "//job/container[@EQID='" + _tailContainerNaturalKey + "']/following-sibling::position[@type='from'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);
                }

                // Require that the job start position is the tail container's park position
                assertMessageRequestResponseXPath(pingMessage, "//job/container[@EQID='" + _tailContainerNaturalKey + "']/following-sibling::position[@type='" + getJobStartString() + "'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);
            } else if (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen)) {
                // Require that the work has a count = 1
                assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);

            }
            if (isInbound() && (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen) || WhatShouldHappen.UtrExitTZCompletely.equals(inWhatShouldHappen))) {
                // Require that the first work instruction still exists
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -500L, inContext);
                TestCase.assertNotNull(workInstruction);

            }

        }

        protected abstract String getJobStartString();

        protected abstract String getTemplateName();

        // Methods that need to be implemented specifying what the states should be at each point of the form flow
        protected abstract JobStepStatus getAtJobStepState();
        protected abstract JobStepStatus getToJobStepState();


        protected abstract String getXPathToKnowTailContainerHasMoved();

    }


}
