/*
 * Drives the XML RDT form flow for trucks (UTRs) working the CARMG transfer zones from start to
 * finish. Each scenario builds containers and work instructions in the cache, dispatches them to
 * CHE 701 or 702, sends type 2630 progress messages and type 2609 requests, and asserts the
 * returned form ids, XPath content, job step states and last yard positions. Each test runs one or
 * more CacheTemplate instances whose execute method holds the scenario, usually in this order:
 * prepare moves, dispatch, report positions, complete moves. CarmgCacheTemplate replays a
 * two-container job once per data row, and its inbound and outbound subclasses supply the forms,
 * states and completion steps for each direction. The non-final _tailContainerNaturalKey is shared
 * state that the templates read when they run; some tests reassign it and then restore it. System
 * properties set here stay set for the rest of the JVM.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import java.util.Date;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.constants.EqUnitRoleEnum;
import com.talbero.xpscache.constants.HasTrailer;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.xpscache.yardmodel.impl.XpsLogicalBlockPurpose;
import java.util.Collections;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.google.common.collect.ImmutableMap;
import java.util.Map;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import org.apache.log4j.Logger;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.model.CarmgDirectionKind;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.util.XmlTree;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import org.jetbrains.annotations.Nullable;
import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.custommonkey.xmlunit.XpathEngine;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentHandler;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import org.jdom.Document;
import com.talbero.ecn4.mapper.api.ICheMapper;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.CheStatus;


/**
 *  Test case - command form id test suite for truck work flows on the CARMG configuration
 *
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	// The UTR that CarmgCacheTemplate, completeInboundMove, progressUpdateToInvalidTP,
	// assertTruckRegistersInTTX and the outer verification helpers always act on, whatever truck a
	// caller names elsewhere.
	private static final CheNaturalKey CHE_701_NK	= CheNaturalKey.get("701");
	// Holder for work instruction key -500, the cab move. It must match CAB_1_KEY, because some
	// checks look up the raw -500 and others use this holder.
	private static final IKeyHolder<WorkInstruction> CAB_1_KEY_HOLDER = WorkInstructionKeyHolder.get(-500L);
	// Second UTR. It is used where two trucks compete for one transfer point or swap containers,
	// and as the truck parked at TTX01 in the TTX blocking tests.
	private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
	// Holder for work instruction key -501, the tail move; it must match TAIL_2_KEY.
	private static final IKeyHolder<WorkInstruction> TAIL_2_KEY_HOLDER = WorkInstructionKeyHolder.get(-501l);
	// Equipment id of the cab container. prepareMoves always binds it to the first move in its
	// list, and the cab XPath checks search for it by this id.
	private static final ContainerNaturalKey CAB_CONTAINER_NATURAL_KEY = ContainerNaturalKey.get("CAB00000001");
	// Tail container key. It is left non-final because the logical 2x20 tests switch it between
	// the entries of TAIL_CONTAINER_NATURAL_KEYS. prepareMoves, the inner templates and many XPath
	// checks read it only when they run, so every reassignment must be undone afterwards.
	private ContainerNaturalKey _tailContainerNaturalKey = ContainerNaturalKey.get("TAIL0000001");
	// Cassette that the cassette tests attach to CHE 701, and that discharged containers are
	// married to through a shared unit combo value.
	private static final ContainerNaturalKey CASSETTE_NATURAL_KEY = ContainerNaturalKey.get("CASS000001");
    // Third container, bound to the third move passed to prepareMoves. prepareMoves never creates
    // it, so the tests that use it look it up and assert that the configuration already holds it.
    private final ContainerNaturalKey _thirdContainerNaturalKey =
            ContainerNaturalKey.get("TEST0000003");
    // Cassette given to CHE 702 in test2x20OutboundBlockingWithCassette, so that both competing
    // trucks carry one.
    private static final ContainerNaturalKey CASSETTE_NATURAL_KEY2 = ContainerNaturalKey.get("CASS000002");

    // Expected UTR behaviour once the first container of a two-container job is done: stay at the
    // current transfer point, drive to another slot in the same zone, or leave the zone and enter
    // it again. CarmgCacheTemplate and several tests branch on it. Some use switch fall-through,
    // where the exit case also runs the drive and stay steps.
    private static enum WhatShouldHappen {
        UtrRemainAtExistingTP,
        UtrDriveToNewTPSlot,
        UtrExitTZCompletely
    };

    // Used only for the debug traces that name the row under test.
    private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);
	// Tail keys that the logical 2x20 tests run over. The first entry equals the default value of
	// _tailContainerNaturalKey, which those tests put back when they finish.
	private static final ContainerNaturalKey[] TAIL_CONTAINER_NATURAL_KEYS = new ContainerNaturalKey[]{
			ContainerNaturalKey.get("TAIL0000001"),
			ContainerNaturalKey.get("DAIL0000001")
	};

	/**
	 * Cache template for a 2x20 truck move in the CARMG transfer zone, run once per test data row.
	 */
	private abstract class CarmgCacheTemplate extends CacheTemplate {
		/**
		 * Rows of {cab to-position String, WhatShouldHappen}. execute casts the elements in that
		 * order, so a row with another shape throws ClassCastException.
		 */
		private final Object[][] _testData;
		/**
		 * To-position of the tail move, such as A03A.1. The tail's zone block and lane are derived
		 * from it.
		 */
		private final String _tailContainerToPos;
		/**
		 * Transfer point where the UTR parks for the tail, such as AL03. Characters 2 and 3 give
		 * the lane, so the value needs at least four characters.
		 */
		private final String _tailContainerTZParkPos;
		/**
		 * Transfer slot derived from _tailContainerToPos: A03A.1 gives AL03. The inbound checks
		 * expect the tail to be inventoried there before it is dropped.
		 */
		private final String _tailContainerFromTZPos;
		private final int _deckingRowTolerance = 0;
		/**
		 * Traffic flow that execute applies to the AW, AL, DW and DL blocks before the rows run.
		 */
		private final Character _drivingDirection;

		/**
		 * Form id of the truck driving toward the zone: laden-to-destination inbound,
		 * empty-to-origin outbound. It is also sent as the existing form when the truck reports a
		 * zone block.
		 */
		protected abstract String getFormTruckTo();

		/**
		 * Form id the truck must show once it stands at the transfer point.
		 */
		protected abstract String getFormTruckAt();

		/**
		 * Move stage expected on the cab job once the tail has completed, in the drive and exit
		 * cases.
		 */
		protected abstract WorkExecutionMoveStage cabContainerMoveStageWhenTailContainerCompleted();

		/**
		 * Form id that must be broadcast to CHE 701 once both containers are finished.
		 */
		protected abstract String getOverallSuccessForm();

		/**
		 * Final check on the 2609 response after both moves; the outbound version accepts any
		 * response.
		 */
		protected abstract void verifyOverallSuccess(@NotNull XmlTree inXmlTree) throws SAXException, IOException,
				XpathException;

		/**
		 * Sets the direction of every move and dispatch. When true, the UTR is dispatched laden
		 * with both containers already on it.
		 */
		protected abstract boolean isInbound();

		/**
		 * Value written to the TRK_SSQ shared parameter before the rows run.
		 */
		protected abstract String getTrkSSQ();

		/**
		 * Stores the rows and derives the tail transfer slot once. All rows share the tail
		 * positions and differ only in the cab position and the expected outcome.
		 */
		private CarmgCacheTemplate(@NotNull TestConfiguration inTestConfiguration, @NotNull Object[][] inTestData,
								   @NotNull String inTailContainerToPos, @NotNull String inTailContainerTZParkPos,
								   Character inDrivingDirection) {
			super(inTestConfiguration);
			_testData = inTestData;
			_tailContainerToPos = inTailContainerToPos;
			_tailContainerFromTZPos = getTPSlotFromToPos(_tailContainerToPos);
			_tailContainerTZParkPos = inTailContainerTZParkPos;
			_drivingDirection = inDrivingDirection;
		}


        /**
         * Sets up the zone blocks and shared parameters once, then runs every data row in turn on
         * the same bootstrap. Each row therefore relies on cleanUpDataForNextIteration to finish
         * off the previous row's work. Each row runs these steps in order: prepare and dispatch,
         * drive to the tail transfer point, check, complete the tail, check, reposition if the row
         * requires it, complete the cab, check, clean up.
         */
        @Override
        protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            // DW and DL are set as well, so that rows whose cab goes to a D-row position such as
            // D03A.1 have a DL zone to drive to.
            for (String carmgTZBlock : new String[]{"AW","AL","DW","DL"}) {
                // The block type value 19 is the same one every test here applies to the zones it
                // uses.
                WorkFlowTestUtil.setYardBlockType(carmgTZBlock, 19, inBootstrap.getContext());
                WorkFlowTestUtil.setDriveDirection(carmgTZBlock, _drivingDirection, inBootstrap.getContext());
            }
            // GEN_CHS is written as 0 in the ECPRM1 shared parameters before any dispatch, as in
            // the other tests here.
            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                    "ECPRM1",
                    EcParameter.GEN_CHS.getLiteral(), "0");
            // Sets the move-kind flag string on DL02 before any dispatch.
            setMoveKindsAllowed("DL02", "TTTTTTTTTT", context);
            // The subclass decides TRK_SSQ: 0 for inbound, 1 for outbound.
            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                    "ECPRM1",
                    EcParameter.TRK_SSQ.getLiteral(), getTrkSSQ());
            // ASC_DRT is set to 0 here; other tests raise it to 1 or 2 for their own scenarios.
            DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(),
                    "ECPRM1",
                    EcParameter.ASC_DRT.getLiteral(), Integer.toString(0));

            // Work instruction keys count down by two per row. The first row uses -500 for the cab
            // and -501 for the tail, the second -502 and -503, and so on, so no row reuses a key.
            long wiIndex = -500;
            for(Object[] testData : _testData) {
                int item = 0;
                // item advances through the row, so the cab position must come first and the
                // expected outcome second.
                String cabContainerToPos = (String) testData[item++];
                WhatShouldHappen whatShouldHappen = (WhatShouldHappen) testData[item++];
                // The format call is skipped unless debug logging is on.
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Testing: %s  Cab Container Pos: %s   Happen:  %s", getTemplateName(), cabContainerToPos, whatShouldHappen.toString()));
                }

                // The cab key is taken first. The order matters because prepareMoves binds the
                // first key to the cab container and the second to the tail container.
                IKeyHolder<WorkInstruction> cabKey = WorkInstructionKeyHolder.get(wiIndex--);
                // The tail key is one below the cab key, for example -501 after -500.
                IKeyHolder<WorkInstruction> tailKey = WorkInstructionKeyHolder.get(wiIndex--);

                // Make the Moves and Dispatch the UTRs
                prepareDataAndTruck(cabContainerToPos, _tailContainerToPos, Arrays.asList(cabKey, tailKey), context);

                // 2609 request for CHE 701, reused by the checks that follow. Inbound, the tail
                // job must already be CARRY_UNDERWAY here; outbound it is still PLANNED.
                String pingMessage = "<message type='2609' MSID='8'><che CHID='"+CHE_701_NK+"'/></message>";

                 // Require the tail container to have a work
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "']" + "[@moveStage='" + (isInbound() ? "CARRY_UNDERWAY" : "PLANNED")+ "']", context);


                // Zone block of the tail: A03A.1 gives AL.
                String tailContainerTZBlock = getTZBlockFromToPos(_tailContainerToPos);

                // Drives the UTR into the tail's zone block. Afterwards the che's last yard
                // position is the block itself, such as AL, which progressUpdateToTP requires as
                // the starting position below.
                progressUpdate(CHE_701_NK, tailContainerTZBlock, getFormTruckTo(), isInbound(), context);

                // Lane taken from the park position: AL03 gives 03.
                String lane = getLaneFromParkPos(_tailContainerTZParkPos);
                // Confirms the tail park position as a final step (inIsLast true), expecting the
                // che to start from the zone block. The cab key is passed as the work instruction
                // whose move stage progressUpdateToTP reads.
                progressUpdateToTP(CHE_701_NK, _tailContainerTZParkPos, lane, _tailContainerTZParkPos, tailContainerTZBlock, isInbound(), true, cabKey, context);
                // Checks the truck while it stands at the tail park position with both jobs still
                // open.
                additionalCheValidationsWhileLadenAtDestNumber1(CHE_701_NK, whatShouldHappen, _tailContainerTZParkPos, context);
                // Completes the tail with TKPS value 1. Inbound this inventories the container
                // into the yard; outbound it puts the container on the UTR at the park position.
                completeMove(tailKey, 1, _tailContainerTZParkPos, context);
                // Slot the UTR must reach for the cab: A09A.1 gives AL09.
                String cabContainerTpSlot = getTPSlotFromToPos(cabContainerToPos);

                // The tail park position fills the parameter named for the cab's park position,
                // because the UTR is still parked there when the tail is finished.
                additionalCheValidationsAfterTailContainerCompleted(CHE_701_NK, whatShouldHappen, _tailContainerTZParkPos, cabContainerTpSlot, tailKey, context);


                // Cab lane: A09A.1 gives 09.
                String cabLane = getLaneFromToPos(cabContainerToPos);
                // Cab zone block: A09A.1 gives AL, D03A.1 gives DL.
                String cabTZBlock = getTZBlockFromToPos(cabContainerToPos);

                // Moves the UTR only as far as the row's expected outcome demands.
                moveUtrToSecondPositionIfRequired(CHE_701_NK, whatShouldHappen, cabLane, cabContainerTpSlot, cabKey, cabTZBlock, context);

                // Completes the cab with TKPS value 3 at the cab slot, after the tail, which used
                // TKPS value 1.
                completeMove(cabKey, 3, cabContainerTpSlot, context);


                // validations for the job completing after all work instructions are moved ie Update One full progress update
                String finalChePosition = cabContainerTpSlot;
                // The UTR's final expected position is the cab slot, since the cab was the last
                // container handled.
                additionalCheValidationsAfterBothContainerCompleted(CHE_701_NK, finalChePosition, Arrays.asList(cabKey, tailKey), context);
                // Must run before the next row, which dispatches new keys to the same truck.
                cleanUpDataForNextIteration(Arrays.asList(cabKey, tailKey), context);
            }
        }

        /**
         * Must leave the row's work finished, so that the next row, which dispatches new keys to
         * the same CHE 701, starts from a clear truck.
         */
        protected abstract void cleanUpDataForNextIteration(@NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders, @NotNull final IEcn4Context inContext);

        /**
         * Builds the two moves with the cab on B20A.1 and the tail on B20B.1 at the far end:
         * inbound they are the from-positions, outbound the to-positions. It then dispatches both
         * moves to CHE 701 in one call. Inbound the dispatch is laden, so prepareAndDispatchUTRs
         * puts the cab on carriage position 1 and the tail on position 3.
         */
        private void prepareDataAndTruck(@NotNull final String inFirstContainerToPos, @NotNull final String inSecondContainerToPos, final List<IKeyHolder<WorkInstruction>> inWorkInstructions, @NotNull final IEcn4Context inContext) throws Ecn4Exception {
            // Inbound moves run from the B20 slots to the A-row positions; outbound moves run the
            // other way.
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
            // The laden flag is the direction: true inbound, so the containers start on the truck.
            prepareAndDispatchUTRs(Arrays.asList(
                    new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(inWorkInstructions.get(0), CHE_701_NK, isInbound()),
                    new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(inWorkInstructions.get(1), CHE_701_NK, isInbound())
            ), inContext);
        }

        /**
         * Default completion ignores the slot and delegates to the three-argument form. The
         * outbound template overrides it to put the container on the UTR at the given slot
         * instead.
         */
        void completeMove(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder, final int inTkps, @NotNull final String inContainerLocSlot, @NotNull final IEcn4Context inContext) throws InterruptedException {
            completeMove(inWi1KeyHolder, inTkps,inContext);
        }
        /**
         * Default completion inventories the container through completeInboundMove; inTkps is not
         * used.
         */
        void completeMove(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder, final int inTkps, @NotNull final IEcn4Context inContext) {
            completeInboundMove(inWi1KeyHolder, inContext);
        }

        /**
         * Joins zone block and lane: A03A.1 gives AL + 03 = AL03, and D03A.1 gives DL03.
         */
        @NotNull
        private String getTPSlotFromToPos(@NotNull final String inToPos) {
            return getTZBlockFromToPos(inToPos) + getLaneFromToPos(inToPos);
        }

        /**
         * Takes the first character and appends L, so A03A.1 and A09B.1 both give AL and D03A.1
         * gives DL. An empty string throws StringIndexOutOfBoundsException.
         */
        @NotNull
        private String getTZBlockFromToPos(@NotNull final String inToPos) {
            return inToPos.substring(0, 1) + "L";
        }

        /**
         * Characters 1 and 2, the row: A03A.1 gives 03. Strings shorter than three characters
         * throw.
         */
        @NotNull
        private String getLaneFromToPos(@NotNull final String inToPos) {
            return inToPos.substring(1, 3);
        }

        /**
         * Characters 2 and 3 of a park position: AL03 gives 03.
         */
        @NotNull
        String getLaneFromParkPos(@NotNull final String inParkPos) {
            return inParkPos.substring(2, 4);
        }

        /**
         * Repositions CHE 701 for the cab according to the row. It does nothing for stay; for
         * drive, it confirms the cab slot directly from the tail park position; for exit, it first
         * reports the cab's zone block and then confirms the slot from that block.
         */
        private void moveUtrToSecondPositionIfRequired(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final WhatShouldHappen inWhatShouldHappen, @NotNull final String inLane, @NotNull final String inCabTpSlot, @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inTZBlock, @NotNull final IEcn4Context inContext) throws Exception {
            // The truck stays where it parked for the tail, so the cab is completed there.
            if (WhatShouldHappen.UtrRemainAtExistingTP.equals(inWhatShouldHappen)) {
                return;
            }
            // Example: the tail parked at AL03 and the cab goes to A09A.1, so the UTR confirms
            // AL09 while its last position is still AL03.
            if (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen)) {
                // The last three arguments make this confirmation final and read the cab's work
                // execution, since the tail is already done.
                progressUpdateToTP(inCheNaturalKey, inCabTpSlot, inLane, inCabTpSlot, _tailContainerTZParkPos, isInbound(), true, inWorkInstructionIKeyHolder, inContext);
            }
            // Exit and drive are checked separately, so a row matches at most one branch.
            if (WhatShouldHappen.UtrExitTZCompletely.equals(inWhatShouldHappen)) {
                // Entering the cab's zone block first, such as DL for D03A.1, changes the che's
                // last position to that block. The confirmation below expects it as the starting
                // position.
                progressUpdate(CHE_701_NK, inTZBlock, getFormTruckTo(), isInbound(), inContext);
                // The expected starting position is the zone block just reported, not the old park
                // position.
                progressUpdateToTP(inCheNaturalKey, inCabTpSlot, inLane, inCabTpSlot, inTZBlock, isInbound(), true, inWorkInstructionIKeyHolder, inContext);
            }
        }

        /**
         * Checks CHE 701 while it sits at the tail park position with both jobs still open: last
         * yard position, the inventoried slots of its containers (inbound), form id, move stages,
         * and the positions in the job XML. The checks for the row's expected outcome follow.
         */
        private void additionalCheValidationsWhileLadenAtDestNumber1(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final WhatShouldHappen inWhatShouldHappen, @NotNull final String inFirstParkPos, @NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // The che is always CHE 701 here, whatever key the caller passes.
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertNotNull(ecState);

            String pingMessage = "<message type='2609' MSID='8'><che CHID='"+inCheNaturalKey+"'/></message>";


            // The last position must equal the park position confirmed just before, for example
            // AL03.
            TestCase.assertEquals(inFirstParkPos, ecState.getLastYardPosition());
            EcOperations ecOperations = new EcOperations(inContext);
            // Collects every work instruction currently dispatched to the che.
            List<WorkInstruction> cheWorkInstructions = ecOperations.getCheWorkInstructions(che);
            // Sorting by sequence puts the cab before the tail. On the first row the cab has
            // sequence 1 and the tail 2, so index 0 is the cab and index 1 the tail.
            Collections.sort(cheWorkInstructions, WorkInstructionComparators.COMPARE_BY_SEQUENCE_THEN_EQ_THEN_NATURAL_KEY);
            // Maps each work instruction to its container's location slot. An empty string stands
            // in for a missing work instruction, container or slot, so the list never holds null.
            List<String> containerLocSlots = ImmutableList.copyOf(Iterables.transform(cheWorkInstructions, new Function<WorkInstruction, String>() {
                @Override
                public String apply(@Nullable WorkInstruction inWorkInstruction) {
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
            // Inbound only. get(0) and get(1) require at least two work instructions on the che.
            if (isInbound()) {
                // The cab may still be reported at its start, B20A.1, or already at the park
                // position. Either value passes; any other value fails.
                String expPos = containerLocSlots.get(0).equals("B20A.1") ? "B20A.1" : _tailContainerTZParkPos;
                TestCase.assertEquals(String.format("Container 1 Inventoried to %s expected %s", containerLocSlots.get(0), expPos), expPos, containerLocSlots.get(0));
                // The tail must be inventoried at the transfer slot derived from its to-position,
                // for example AL03.
                TestCase.assertEquals(String.format("Container 2 Inventoried to %s expected %s", containerLocSlots.get(1), _tailContainerFromTZPos), _tailContainerFromTZPos, containerLocSlots.get(1));
            }
            // The root message must carry the subclass's form id for a truck at the transfer
            // point.
            assertMessageRequestResponseXPath(pingMessage, "/message[@formId = '" + getFormTruckAt() + "']", inContext);


            // At this point the work element as a whole must still be PLANNED.
            assertMessageRequestResponseXPath(pingMessage, "//work[@moveStage='PLANNED']", inContext);

             // Require the tail container Has not moved
            assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "'][@moveStage='PLANNED']", inContext);

            // Inbound only, because outbound the container comes from the yard, not the truck.
            if (isInbound()) {
                // Require that the from position is from the truck
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "']/position[@type='from'][@PPOS='" + _tailContainerFromTZPos + "']", inContext);
            }

            // Require that the job start position is the tail container's park position
            assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "']/position[@type='" + getJobStartString() + "'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);

            // Now we do the checks which depend on  which case we are checking
            TestCase.assertEquals(getAtJobStepState(), ecState.getJobStepStateEnum());
            // In the stay case both jobs remain with the truck, so the count is 2 and both
            // positions point at the park position.
            if (WhatShouldHappen.UtrRemainAtExistingTP.equals(inWhatShouldHappen)) {
                // Require that the work has a count = 2
                assertMessageRequestResponseXPath(pingMessage, "//work[@count='2']", inContext);
                // Require the tail container job to still be planned
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + _tailContainerNaturalKey + "'][@moveStage='PLANNED']", inContext);
                // The following-sibling axis ties the position to the job holding the tail
                // container, not merely to any job in the response.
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
            // For drive and exit rows inbound, the work instruction with key -500 must still be
            // present.
            if (isInbound() && (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen) || WhatShouldHappen.UtrExitTZCompletely.equals(inWhatShouldHappen))) {
                // Require that the first work instruction still exists
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -500L, inContext);
                TestCase.assertNotNull(workInstruction);

            }

        }

        /**
         * Position type that marks the job's transfer point in the XML: to inbound, from outbound.
         */
        protected abstract String getJobStartString();

        /**
         * Label used only in the debug trace.
         */
        protected abstract String getTemplateName();

        // Methods that need to be implemented specifying what the states should be at each point of the form flow
        protected abstract JobStepStatus getAtJobStepState();
        /**
         * Job step expected while the truck is heading to a row, which the drive and exit cases
         * reach.
         */
        protected abstract JobStepStatus getToJobStepState();


        /**
         * XPath boolean expression that is polled until the tail counts as moved.
         */
        protected abstract String getXPathToKnowTailContainerHasMoved();

        /**
         * Waits until the 2609 response shows the tail as moved, then confirms that the tail's
         * work execution is CARRY_UNDERWAY. Finally it checks the broadcast form, the job step
         * state and the cab job's positions for the row's expected outcome.
         */
        private void additionalCheValidationsAfterTailContainerCompleted(@NotNull CheNaturalKey inCheNaturalKey, @NotNull WhatShouldHappen inWhatShouldHappen, @NotNull final String inCabParkPos, @NotNull final String inCabTpSlot, @NotNull  IKeyHolder<WorkInstruction> inTailKey, @NotNull final IEcn4Context inContext) throws SAXException, IOException, XpathException {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertNotNull(ecState);
            // The che has not moved since the tail park confirmation, so its last position is
            // still that park position.
            TestCase.assertEquals(inCabParkPos, ecState.getLastYardPosition());
            final String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
            // Read once, so every poll evaluates the same expression.
            final String xPathToKnowTailContainerHasMoved = getXPathToKnowTailContainerHasMoved();
            // One XPath engine is built before polling and reused by every attempt.
            final XpathEngine simpleXpathEngine = XMLUnit.newXpathEngine();
            // Poll the CHE until the ping response shows that the tail container has moved
            boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
                @Override
                public boolean eventOccured() {
                    // Each attempt sends a fresh request, so the check sees the state after any
                    // asynchronous updates.
                    XmlTree xmlTree = processRequest(pingMessage, inContext);
                    String outputMsg = xmlTree.getTreeString();

                    try {
                        org.w3c.dom.Document inDocument = XMLUnit.buildControlDocument(outputMsg);
                        // evaluate returns the XPath result as text, so a boolean expression gives
                        // "true" or "false".
                        String retVal = simpleXpathEngine.evaluate(xPathToKnowTailContainerHasMoved, inDocument);
                        return "true".equals(retVal);
                    } catch (SAXException | IOException | XpathException ignored) {
                        ignored.printStackTrace();
                    }
                    return false;
                }
            }, 500, 10000);
            // False means the check never passed within the wait, which fails the row.
            TestCase.assertTrue(success);

            // The work execution shares the tail work instruction's key.
            WorkExecution tailWE = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, inTailKey.getKey(), inContext);
            // In both directions the tail's work execution must have reached CARRY_UNDERWAY once
            // its completion shows.
            TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, tailWE.getMoveStageEnum());
            // Stay case: the at form is broadcast again, and the cab job still starts from the
            // tail park position and is still PLANNED.
            if (WhatShouldHappen.UtrRemainAtExistingTP.equals(inWhatShouldHappen)) {
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get(getFormTruckAt()), inContext);
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='" + getJobStartString() + "'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);
                assertMessageRequestResponseXPath(pingMessage, "//work[@moveStage='PLANNED']", inContext);
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "'][@moveStage='PLANNED']", inContext);
                if (isInbound()) {
                    assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='from'][@PPOS='" + _tailContainerTZParkPos + "']", inContext);
                }
                TestCase.assertEquals(getAtJobStepState(), ecState.getJobStepStateEnum());
            } else if (WhatShouldHappen.UtrDriveToNewTPSlot.equals(inWhatShouldHappen)) {
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_CONFIRM_TRUCK_LANE"), inContext);
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='" + getJobStartString() + "'][@PPOS='" + inCabTpSlot + "']", inContext);
                TestCase.assertEquals(getToJobStepState(), ecState.getJobStepStateEnum());
                // The subclass decides whether the cab job is CARRY_UNDERWAY (inbound) or PLANNED
                // (outbound) at this point.
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "'][@moveStage='" + cabContainerMoveStageWhenTailContainerCompleted() + "']", inContext);
                if (isInbound()) {
                    // Inbound, the cab is now expected to come from the truck itself, PPOS 701.
                    assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='from'][@PPOS='701']", inContext);
                }
            } else if (WhatShouldHappen.UtrExitTZCompletely.equals(inWhatShouldHappen)) {
                // The broadcast form is the same one the truck showed while driving into the zone.
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get(getFormTruckTo()), inContext);
                TestCase.assertEquals(getToJobStepState(), ecState.getJobStepStateEnum());
                assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "'][@moveStage='" + cabContainerMoveStageWhenTailContainerCompleted() + "']", inContext);
                if (isInbound()) {
                    assertMessageRequestResponseXPath(pingMessage, "//job[container/@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']/position[@type='from'][@PPOS='701']", inContext);
                }
            }
        }

        /**
         * Final checks for a row: every listed work execution is CARRY_UNDERWAY, CHE 701 stands at
         * the expected slot, the subclass's success form was broadcast, and the final response
         * passes verifyOverallSuccess.
         */
        private void additionalCheValidationsAfterBothContainerCompleted(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inExpectedUtrLastPosition, @NotNull List<IKeyHolder<WorkInstruction>> inWiKeyHolders, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWiKeyHolders) {
                // Despite the variable name, this runs for each key in the list, cab and tail
                // alike.
                WorkExecution tailWE = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, workInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, tailWE.getMoveStageEnum());
            }
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            TestCase.assertNotNull(che);
            CheECState ecState = che.getECState();
            TestCase.assertNotNull(ecState);
            // For a row whose cab went to AL09, the last position must be AL09.
            TestCase.assertEquals(inExpectedUtrLastPosition, ecState.getLastYardPosition());
            assertBroadcastMessageReceived(inCheNaturalKey, StateId.get(getOverallSuccessForm()), inContext );
            String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
            // The response is kept as an XmlTree so that the subclass can run its own XPath
            // checks.
            XmlTree outputMessage = processRequest(pingMessage, inContext);
            verifyOverallSuccess(outputMessage);
        }
	}

    // Inbound variant: the UTR arrives laden from B20A.1 and B20B.1, and each completion
    // inventories one container into the yard through completeInboundMove.
    private  class InBoundCacheTemplate extends CarmgCacheTemplate {
        private InBoundCacheTemplate(@NotNull TestConfiguration inTestConfiguration, @NotNull Object[][] inTestData, @NotNull String inTailContainerToPos, @NotNull String inTailContainerTZParkPos, Character inDrivingDirection) {
            super(inTestConfiguration, inTestData, inTailContainerToPos, inTailContainerTZParkPos, inDrivingDirection);
        }

        @Override
        protected String getFormTruckTo() {
            return "FORM_TRUCK_LADEN_TO_DEST";
        }

        @Override
        protected String getFormTruckAt() {
            return "FORM_TRUCK_LADEN_AT_DEST";
        }

        @Override
        protected String getOverallSuccessForm() {
            // The inbound truck ends idle once both containers are in the yard.
            return "FORM_TRUCK_IDLE";
        }

        @Override
        protected WorkExecutionMoveStage cabContainerMoveStageWhenTailContainerCompleted() {
            // Inbound the cab is already on the truck, so it stays CARRY_UNDERWAY after the tail
            // is done.
            return WorkExecutionMoveStage.CARRY_UNDERWAY;
        }

        @Override
        protected void verifyOverallSuccess(@NotNull XmlTree inOutputMessage) throws SAXException, IOException, XpathException {
            // The idle truck's response must contain no work element at all.
            XMLAssert.assertXpathNotExists("//work", inOutputMessage.getTreeString());
        }

        @Override
        protected boolean isInbound() {
            return true;
        }

        @Override
        protected String getTrkSSQ() {
            // TRK_SSQ 0 inbound, against 1 in the outbound template.
            return "0";
        }

        @Override
        protected void cleanUpDataForNextIteration(@NotNull final List<IKeyHolder<WorkInstruction>> inWorkInstructions, @NotNull final IEcn4Context inContext) {
            AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructions) {
                        // A key with no work instruction would fail here with a
                        // NullPointerException, which the action result rethrows below.
                        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionIKeyHolder.getKey(), inContext);
                        WorkExecution workExecution = wi.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();

                        workExecutionMapper.update(workExecution, Updater.CACHE);
                    }
                }
            };
            ActionResult<Void> result = action.execute();
            // Rethrows any failure raised inside run, so a broken cleanup fails the row at this
            // point.
            result.throwExceptionIfExists();
        }


        @Override
        protected String getJobStartString() {
            // Inbound, the transfer point appears as the job's to position.
            return "to";
        }

        @Override
        protected String getTemplateName() {
            return "Inbound";
        }

        @Override
        protected JobStepStatus getAtJobStepState() {
            // At the row to drop, because the inbound truck delivers.
            return JobStepStatus.AT_ROW_TO_DROP_CNTR;
        }

        @Override
        protected JobStepStatus getToJobStepState() {
            // Heading to the row to drop.
            return JobStepStatus.TO_ROW_TO_DROP_CNTR;
        }

        @Override
        protected void completeMove(@NotNull IKeyHolder<WorkInstruction> inWi1KeyHolder, int inTkps, @NotNull IEcn4Context inContext) {
            super.completeMove(inWi1KeyHolder, inTkps, inContext);
        }


        @Override
        protected String getXPathToKnowTailContainerHasMoved() {
            return "//work[@count='1'] or //work[@count='1']";
        }


    }

    // Outbound variant: the UTR arrives empty, collects the containers from the A rows through
    // completeMoveOntoUTR, and leaves laden toward B20A.1 and B20B.1. Cleanup moves the containers
    // off the truck and waits for the truck to go idle.
    private class OutboundCacheTemplate extends CarmgCacheTemplate {

        @Override
        protected String getFormTruckTo() {
            // Outbound the truck drives empty toward the origin.
            return "FORM_TRUCK_EMPTY_TO_ORIGIN";
        }

        @Override
        protected String getFormTruckAt() {
            return "FORM_TRUCK_EMPTY_AT_ORIGIN";
        }

        @Override
        protected WorkExecutionMoveStage cabContainerMoveStageWhenTailContainerCompleted() {
            // Outbound the cab is still waiting in the yard, so its job stays PLANNED after the
            // tail is loaded.
            return WorkExecutionMoveStage.PLANNED;
        }

        @Override
        protected boolean isInbound() {
            return false;
        }

        @Override
        protected String getTrkSSQ() {
            // TRK_SSQ 1 outbound, against 0 in the inbound template.
            return "1";
        }

        @Override
        protected String getOverallSuccessForm() {
            // Outbound success is the truck leaving laden, not going idle.
            return "FORM_TRUCK_LADEN_TO_DEST";
        }

        @Override
        protected void verifyOverallSuccess(@NotNull XmlTree inOutputMessage) throws SAXException, IOException, XpathException {
        }

        @Override
        protected String getXPathToKnowTailContainerHasMoved() {
            // Outbound the tail counts as moved when the work count drops to 1 or the tail job
            // itself turns CARRY_UNDERWAY.
            return "//work[@count='1'] or " +
                    "//job[container/@EQID='" + _tailContainerNaturalKey + "'][@moveStage='CARRY_UNDERWAY']";
        }

        private OutboundCacheTemplate(@NotNull TestConfiguration inTestConfiguration,
                                      @NotNull Object[][] inTestData,
                                      @NotNull String inTailContainerToPos,
                                      @NotNull String inTailContainerTZParkPos,
                                      Character inDrivingDirection) {

            // Passes everything to CarmgCacheTemplate, which derives the tail transfer slot.
            super(inTestConfiguration,
                    inTestData,
                    inTailContainerToPos,
                    inTailContainerTZParkPos,
                    inDrivingDirection);
        }

        @Override
        protected String getJobStartString() {
            // Outbound, the transfer point appears as the job's from position.
            return "from";
        }

        @Override
        protected String getTemplateName() {
            return "Outbound";
        }

        @Override
        protected JobStepStatus getAtJobStepState() {
            // At the row to collect, because the outbound truck picks up.
            return JobStepStatus.AT_ROW_TO_COLLECT_CNTR;
        }

        @Override
        protected JobStepStatus getToJobStepState() {
            // Heading to the row to collect.
            return JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
        }

        @Override
        protected void completeMove(@NotNull IKeyHolder<WorkInstruction> inWi1KeyHolder,
                                    int inTkps,
                                    @NotNull IEcn4Context inContext) {
            AbstractWriteAction<IUnit> action = new AbstractWriteAction<IUnit>(inContext) {
                @Override
                protected void run(ActionResult<IUnit> inResult) {
                    WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                            WorkInstruction.class,
                            inWi1KeyHolder.getKey(),
                            inContext);
                    WorkExecution workExecution = wi.getWorkExecution();
                    workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY,
                            true);
                    IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                    // This update call passes no Updater, unlike the cache updates elsewhere in
                    // the file.
                    workExecutionMapper.update(workExecution);
                    // The unit leaves the action through the result so the reflective call below
                    // can use it after the action has returned.
                    inResult.setResultValue(wi.getUnit());
                }
            };

            ActionResult<IUnit> result = action.execute();
            result.throwExceptionIfExists();

            // The cast assumes the work instruction's unit is a container.
            Container unit = (Container) result.getResultValue();

            // The method is looked up by name alone, so any overload with that name may be
            // returned.
            Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(
                    EcOperations.class,
                    "processContainerMovementUpdateTkpsValues");
            processContainerMovementUpdateTkpsValues.setAccessible(true);
            // Operations for the FromCARMGBlock direction, as in completeMoveOntoUTR.
            EcOperations ecOperations = EcOperations.getECOperations(
                    CarmgDirectionKind.FromCARMGBlock,
                    inContext);

            // IllegalAccessException and InvocationTargetException are caught and dropped; the che
            // refresh below runs either way.
            try {
                processContainerMovementUpdateTkpsValues.invoke(
                        ecOperations,
                        Integer.toString(inTkps),
                        unit);
            } catch (IllegalAccessException | InvocationTargetException e) {
            }
            // Pushes a refresh to CHE 701 so the truck receives its updated state.
            ecOperations.pushCheRefresh(CHE_701_NK);
        }

        @Override
        protected void completeMove(@NotNull IKeyHolder<WorkInstruction> inWi1KeyHolder,
                                    int inTkps,
                                    @NotNull String inContainerLocSlot,
                                    @NotNull IEcn4Context inContext) throws InterruptedException {
            completeMoveOntoUTR(inWi1KeyHolder, inTkps, inContainerLocSlot, inContext);
        }

        @Override
        protected void cleanUpDataForNextIteration(@NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructions,
                                                   @NotNull IEcn4Context inContext) {
            AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                @Override
                protected void run(ActionResult<Void> inResult) {
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructions) {
                        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class,
                                workInstructionIKeyHolder.getKey(),
                                inContext);

                        Container container = wi.getContainer();

                        // Work instructions without a container are skipped.
                        if (container == null) {
                            continue;
                        }

                        // The update is recorded with Updater.XPS_EXCH_LANE_RCVL as its source,
                        // not the cache updater used elsewhere.
                        DomainModelTestUtil.updateContainerPosition(
                                container.getNaturalKey(),
                                "05083",
                                AbstractXpsYardBin.LOC_TYPE_YARD,
                                Updater.XPS_EXCH_LANE_RCVL,
                                inContext);
                    }
                }
            };

            ActionResult<Void> result = action.execute();
            result.throwExceptionIfExists();

            // The idle broadcast must arrive before the work executions are completed.
            assertBroadcastMessageReceived(CHE_701_NK,
                    StateId.get("FORM_TRUCK_IDLE"),
                    inContext);

            // Each pass of the loop overwrites the result, so only the last work instruction's ITV
            // assignment is returned, passed through DomainObjectHandler.replicate with 0.
            AbstractWriteAction<WorkAssignment> workAssignmentAction = new AbstractWriteAction<WorkAssignment>(inContext) {
                @Override
                protected void run(ActionResult<WorkAssignment> inResult) {
                    for (IKeyHolder<WorkInstruction> workInstructionIKeyHolder : inWorkInstructions) {
                        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class,
                                workInstructionIKeyHolder.getKey(),
                                inContext);

                        WorkExecution workExecution = wi.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE,
                                true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        // The cache updater is used, as in the inbound cleanup.
                        workExecutionMapper.update(workExecution, Updater.CACHE);

                        WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                        inResult.setResultValue(DomainObjectHandler.<WorkAssignment>replicate(workAssignment, 0));
                    }
                }
            };

            ActionResult<WorkAssignment> workAssignmentResult = workAssignmentAction.execute();
            workAssignmentResult.throwExceptionIfExists();

            final WorkAssignment workAssignment = workAssignmentResult.getResultValue();

            // One handler serves every poll below.
            final WorkAssignmentHandler workAssignmentHandler = new WorkAssignmentHandler(inContext);

            // With no assignment there is nothing to wait for.
            if (workAssignment != null) {
                Ecn4Util.waitForEvent(
                        new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                // Each poll reads the assignment's current version inside a read
                                // action and reports whether its status is COMPLETED.
                                AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>(inContext) {
                                    @Override
                                    protected void run(ActionResult<Boolean> inResult) {
                                        WorkAssignment latestWorkAssignment =
                                                workAssignmentHandler.getRequiredCurrentVersion(workAssignment);
                                        WorkAssignmentStatus workAssignmentStatus = latestWorkAssignment.getStatusEnum();
                                        inResult.setResultValue(WorkAssignmentStatus.COMPLETED.equals(workAssignmentStatus));
                                    }
                                };
                                ActionResult<Boolean> result = action.execute();
                                // A missing result counts as not completed yet.
                                return result.getResultValue() != null ? result.getResultValue() : false;
                            }
                        },
                        100L,
                        1000L);
            }
        }
    }
  // Raw key of the cab work instruction, equal to the value in CAB_1_KEY_HOLDER. prepareMoves also
  // uses it as the key for a newly created cab container.
  private static final long CAB_1_KEY = -500L;
  // Raw key of the tail work instruction, also used as the tail container key in prepareMoves.
  private static final long TAIL_2_KEY = -501L;
  // Initial location of a newly created cab container, before prepareMoves puts it at its
  // from-slot.
  private static final String UN_USED_POSITION_1 = "B20A.1";
  // Initial location of a newly created tail container.
  private static final String UN_USED_POSITION_2 = "B20B.1";
  private static final String UN_USED_POSITION_3 = "B20C.1";
  private static final String UN_USED_MANUAL_YARD_POSITION_1 = "5W03A.1";
  // Straddle name pattern: 1 gives S001.
  private static final String STRADDLE_PATTERN = "S%03d";
  private static final String TTX_PATTERN = "TTX%02d";
  // Name pattern for the chassis that createChes builds for trucks: 1 gives C001.
  private static final String CHASSIS_PATTERN = "C%03d";
  private static final String LANE_ONE = "01";
  // Key for creating the first cassette container.
  private static final long CASSETTE_KEY = -502L;
  // Key for the second cassette, the one given to CHE 702.
  private static final long CASSETTE_KEY2 = -503L;

	// Runs the base setup first, then sets the extensions-enabled system property to false. The
	// property stays set for the rest of the JVM.
	@Override
	@BeforeMethod(alwaysRun = true)
	protected void setUp() throws Exception {
		super.setUp();
		// Extensions are disabled for these test cases
		System.setProperty("com.talbero.ecn4.extensions.ENABLED", "false");
	}

	// Runs the full single-truck flow twice, empty and then laden, each time in a new template.
	@Test(enabled =  true)
	public void testSingleUTR() {
		// false comes first, so the outbound (empty) flow runs before the inbound one.
		for (boolean isLaden : new boolean[] { false, true }) {
			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();
					// GEN_CHS is written as 0 in the shared parameters before the flow.
					DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
					// Calls the outer handleSingleUTR, which also covers the wrong-block,
					// invalid-lane and occupied-lane steps.
					handleSingleUTR(isLaden, context);
				}
			};
			// initAndExecute runs the template immediately, so the two passes run one after the
			// other.
			template.initAndExecute();
		}
	}

	// Laden single move in which the conf move stage is reset to PLANNED partway through the flow.
	// The position checks that follow show the job as the system presents it after that reset.
	@Test(enabled =  true)
	public void testSingleUTRUpdateConfMoveStage() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				// Always laden, so the move is inbound from B20A.1.
				handleSingleUTR(true, context);
			}

			// Shadows the outer handleSingleUTR inside this template. It differs by updating the
			// conf move stage once the truck reaches the lane prompt.
			private void handleSingleUTR(boolean inIsladen, IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				// Laden means inbound from B20A.1 to A01A.1; empty means outbound from A01A.1 to
				// B20A.1.
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = !inIsladen ?
						new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1") :
						new TripleValue<>(CAB_1_KEY_HOLDER, "B20A.1", "A01A.1");

				prepareMoves(Arrays.asList(move), inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
				// Reports the zone block AL under the form matching the load state.
				progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				// At this stage update the conf move stage and verify the system uses it
				updateConfMoveStageAndVerifySystemUsesMoveStage(inIsladen, inContext);

				// Row A01 gives transfer point AL01; the position type is to when laden and from
				// when empty.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (inIsladen ? "to" : "from")
						+ "'][@PPOS='AL01']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

				// Lane 02 is where the valid confirmation sequence below ends up.
				String validLane = "02";
				String position = "AL" + validLane;

				// Every invalid attempt must leave the truck at AL in the lane prompt.
				progressUpdateInvalidTP(inIsladen, inContext);

				// Occupy the valid position - force trailer position
				progressUpdateToValidTpOccupiedByContainer(inIsladen, "AL01", validLane, inContext);

				// progress one more time after valid slot is where a container is to designate valid slot prompt
				progressUpdateToValidTP(inIsladen, inContext);
				verifyContainerPositionAndWiPlanForInbound(inIsladen, position, inContext);
				verifyCheJobStepStateForOutbound(inIsladen, position, inContext);

				// simulate eventing for position confirmation from mainframe
				simulateCompleteJobForInbound(inIsladen, inContext);
			}

			// Sets the conf move stage to PLANNED, waits until it is visible in the cache and, for a laden move,
			// checks the positions the che is given
			private void updateConfMoveStageAndVerifySystemUsesMoveStage(final boolean inIsladen, final IEcn4Context inContext) throws SAXException, IOException, XpathException {
				// Writes PLANNED to the conf move stage of work execution -500 through the cache
				// updater.
				AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, -500L, inContext);
						workExecution.setConfMoveStageEnum(WorkExecutionMoveStage.PLANNED);
						IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
						workExecutionMapper.update(workExecution, Updater.CACHE);
					}
				};
				ActionResult<Void> actionResult = action.execute();
				// Rethrows any failure from inside the write action.
				actionResult.throwExceptionIfExists();
				// Polls until the cache shows the PLANNED conf stage, and fails the test if it
				// never does.
				boolean waitResult = Ecn4Util.waitForEvent(new IEventCheck() {

					@Override
					public boolean eventOccured() {
						WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, -500L, inContext);
						TestCase.assertNotNull(workExecution);
						WorkExecutionMoveStage workExecutionMoveStage = workExecution.getConfMoveStageEnum();
						return WorkExecutionMoveStage.PLANNED == workExecutionMoveStage;
					}

				}, 500L, 5000L);
				TestCase.assertTrue(waitResult);
				// When laden, the job must still name the truck, 701, as the from position, with
				// area type ITV.
				if(inIsladen) {
					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='from'][@PPOS='701']", inContext);
					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (inIsladen ? "from" : "to")
							+ "'][@AREA_TYPE='ITV']", inContext);
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * Runs the simple single UTR flow for a laden move with the Peel test bootstrap
	 */
	@Test(enabled =  false)
	public void testSimpleSingleUTRWithExtensions() {
		// Loops over laden true only; its annotation disables the test.
		for (boolean isLaden : new boolean[] { true }) {
			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected Ecn4Bootstrap createBootStrap() {
					// Replaces the default bootstrap with one built from this template.
					return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
				}
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();
					DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
					// Calls the outer handleSimpleSingleUTR.
					handleSimpleSingleUTR(isLaden, context);
				}
			};
			template.initAndExecute();
		}
	}


	/**
	 * Outbound move from A01A.1 to the manual position 5W03A.1 through the TTX lane.
	 *
	 * Steps
	 *
	 * - Work instruction CAB00000001 dispatched to truck 701, which is given lane AL01
	 * - Container is loaded onto truck 701, which drives to TTX01
	 * - Straddle S001 logs in, lifts the container at TTX01 and drops it at 5W03A.1
	 */
	@Test(enabled =  true)
	public void testCarmgOutboundMovesToManualYardThrTtx() {
		// Uses a bootstrap built from this template, as the other manual-yard and TTX tests do.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
                                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
					}
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				// Only the empty outbound direction is run.
				handleSimpleSingleUTR(false, context);
			}

			// Runs the empty outbound path: dispatch for A01A.1 to 5W03A.1, confirm AL01, load the
			// truck, drive to TTX lane 1, then hand over to straddle S001 for the drop at 5W03A.1.
			private void handleSimpleSingleUTR(boolean inIsladen, IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				// The destination is the manual yard slot 5W03A.1, not a B20 slot.
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = !inIsladen ?
						new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "5W03A.1") :
						new TripleValue<>(CAB_1_KEY_HOLDER, "5W03A.1", "A01A.1");

				prepareMoves(Arrays.asList(move), inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

				progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (inIsladen ? "to" : "from")
						+ "'][@PPOS='AL01']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

				String validLane = "01";
				String position = "AL" + validLane;
				// Confirms AL01 as a final step, with the che expected to come from the zone block
				// AL.
				progressUpdateToTP(CHE_701_NK, position, position, position, "AL", inIsladen, true, CAB_1_KEY_HOLDER, inContext);

				// Loads the truck, so it heads toward 5W03A.1 through TTX.
				verifyCheJobStepStateForOutbound(inIsladen, position, inContext);
				// Lane 1 at TTX must give TTX01.
				assertDriveTruckToDest(inIsladen, "1", inContext);
				assertStraddlePdsLift(inIsladen, inContext);
				straddlePDSCompletes(inContext);
			}

			// Reports the laden truck at PPOS TTX with the given lane. The response form must
			// contain AT_DEST, the job's to position becomes TTX01, and the che's last yard
			// position TTX01.
			private void assertDriveTruckToDest(boolean inIsladen, final @NotNull String inLane, final @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
						+"  <che CHID='" + CHE_701_NK + "' action='B'>"
						+ "    <position PPOS='TTX' lane='"+inLane+"'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg , "/message[contains(@formId, 'AT_DEST')]", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//displayMsg[contains(.,'No Error')]", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='TTX01']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getCheECState();
				TestCase.assertEquals("TTX01", ecState.getLastYardPosition());
			}

			// Creates and logs in one straddle, S001 with key 2000 + 1 = 2001. It expects S001 to
			// be dispatched from TTX01 to 5W03A.1, lifts at TTX01, and expects the lifted form and
			// the message naming the cab container.
			private void assertStraddlePdsLift(boolean inIsladen, final @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final int numberStraddles = 1;
				// String.format with 1 gives S001; the next line gives TTX01.
				final String plannedStraddleID = String.format("S%03d", numberStraddles);
				final String targetPosition = String.format("TTX%02d", numberStraddles);

				// The name pattern and the key offset 2000 decide the straddle's name and key.
				createChes(1, inContext,2000L, "S%03d",CheKind.STRAD);
				loginStraddles(1, 1,inContext);

				String straddleName = String.format("S%03d", numberStraddles);
				//All straddles dispatched immediately
				assertStraddleDispatched(straddleName, inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//position[@type=\'from\'][@PPOS='TTX01']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//position[@type=\'to\'][@PPOS='5W03A.1']", inContext);

				String inputMsg = "<message type='2630' MSID='8'>"
						+"  <che CHID='"+ plannedStraddleID +"' action='L'>"
						+ "    <position PPOS='"+ targetPosition +"' JPOS='CTR'/>"
						+ "  </che>"
						+ "</message>";
				// A lift (action L) must answer with the dispatch-lifted form.
				assertMessageRequestResponseXPath(inputMsg , "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//displayMsg[contains(.,'Lifted CAB00000001')]", inContext);

			}

			// Drops at 5W03A.1 (action D). The straddle returns to its job list, and its message
			// may read either 'set to' or 'No Error'.
			private void straddlePDSCompletes(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "<message type='2630' MSID='8'>"
						+"  <che CHID='S001' action='D'>"
						+ "    <position PPOS='5W03A.1' JPOS='CTR'/>"
						+ "  </che>"
						+ "</message>";
				assertMessageRequestResponseXPath(inputMsg , "/message[@formId='FORM_JOB_LIST']", inContext);
				assertMessageRequestResponseXPath(getclientPingMessage("S001"), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
			}

			// Empty case only: loading the cab at the given slot must send the truck laden toward
			// 5W03A.1, through area TTX, in a wheeled yard row.
			private void verifyCheJobStepStateForOutbound(boolean inIsladen, String inLocSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				if (!inIsladen) {
					// Complete the move onto the truck and verify the che is heading to the row to drop the container
					completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, inLocSlot, inContext);
					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
					assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='5W03A.1']", inContext);
					assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA='TTX']", inContext);
					assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA_TYPE='YardRowWheeled']", inContext);
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
					TestCase.assertNotNull(che);
					CheECState ecState = che.getECState();
					TestCase.assertNotNull(ecState);
					TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
				}
			}
		};
		template.initAndExecute();
	}



    // Laden inbound counterpart of the TTX test: straddle S001 brings the cab from 5W03A.1 to
    // TTX01, where the truck receives it, and the truck takes it to AL01.
    @Test(enabled = true)
    public void testCarmgInboundMovesFromManualYardThrTtx() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                // Only the laden (inbound) direction runs.
                handleSimpleSingleUTR(true, context);

            }

            // Shadows the outer handleSimpleSingleUTR inside this template.
            private void handleSimpleSingleUTR(boolean inIsladen,
                                               IEcn4Context inContext) throws Exception {
                WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Laden means the move starts at the manual slot 5W03A.1.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move = inIsladen
                        ? new TripleValue<>(CAB_1_KEY_HOLDER, "5W03A.1", "A01A.1")
                        : new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "5W03A.1");
                prepareMoves(Arrays.asList(move), inContext);
                //Create and dispatch the UTRs
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
                prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

                // First report: with laden true the truck reports block 5W with lane 01 under the
                // empty-to-origin form, so the inner progressUpdate expects it at TTX01.
                progressUpdate(CHE_701_NK, inIsladen ? "5W" : "AL", inIsladen ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", inIsladen, inIsladen ? "01" : "", inContext);
                // The straddle lifts at 5W03A.1 because the move is laden.
                assertStraddlePdsLift(inIsladen, inContext);
                straddlePDSCompletes(inIsladen, inContext);
                // Second report: block AL with an empty lane under the laden form, so the inner
                // progressUpdate expects the lane prompt.
                progressUpdate(CHE_701_NK, !inIsladen ? "5W" : "AL", !inIsladen ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", inIsladen, !inIsladen ? "01" : "", inContext);
                String verifyDuplicateArrivalMessage = "<message type='2609'  MSID='8'>  <che CHID='701'/></message>";
                assertMessageRequestResponseXPath(verifyDuplicateArrivalMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath(verifyDuplicateArrivalMessage, "//position[@type='" +(inIsladen?"to":"from")+"'][@PPOS='AL01']", inContext);
                assertMessageRequestResponseXPath(verifyDuplicateArrivalMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
                String validLane = "01";
                String position = "AL01";
                // Confirms AL01 from the zone block AL as a final step.
                progressUpdateToTP(CHE_701_NK, "AL01", "AL01", "AL01", "AL", inIsladen, true, CAB_1_KEY_HOLDER, inContext);
                // The cab must now sit at AL01 with its work execution PLANNED.
                verifyContainerPositionAndWiPlanForInbound(inIsladen, "AL01", inContext);
                verifyCheJobStepStateForOutbound(inIsladen, "AL01", inContext);
                // Laden, so the job completion is simulated.
                simulateCompleteJobForInbound(inIsladen, inContext);

            }

            // Shadows the outer version inside this template. Besides the RMG, it creates and logs
            // in the straddle before dispatch, checks that a laden job starts at 5W03A.1 in a TTX
            // wheeled row, and never puts containers on the truck. So even a laden dispatch must
            // broadcast FORM_TRUCK_EMPTY_TO_ORIGIN.
            private void prepareAndDispatchUTRs(
                    @NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch,
                    @NotNull IEcn4Context inContext
            ) throws SAXException, IOException, XpathException, Ecn4Exception {

                prepareRMG(inContext);
                prepareStraddle(inContext);

                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails
                        = inDispatch.get(0);
                // The first entry's truck receives every key in the list.
                CheNaturalKey utrNK = firstDispatchDetails.getSecond();
                TestCase.assertNotNull(utrNK);
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
                TestCase.assertNotNull(utr);
                //Get the UTR in and Activated
                prepareUTR(utr, inContext);
                //Dispatch the UTR
                List<IKeyHolder<WorkInstruction>> wiKeys
                        = ImmutableList.copyOf(Iterables.transform(inDispatch,
                        new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>,
                                IKeyHolder<WorkInstruction>>() {
                            public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inDispatchEntry) {
                                return inDispatchEntry.getFirst();
                            }
                        }));
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // All keys go to the truck in one dispatch call.
                dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);
                boolean isLaden = firstDispatchDetails.getThird();
                // Laden dispatch must show the manual-yard origin in three separate position
                // checks.
                if (isLaden) {
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='from'][@PPOS='5W03A.1']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='from'][@AREA='TTX']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='from'][@AREA_TYPE='YardRowWheeled']", inContext);
                }
                //Check the status of the WI and then place the containers on it
                for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
                    IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
                    TestCase.assertNotNull(workInstructionIKey);
                    TestCase.assertNotNull(placeOnUtrLoop.getThird());
                    // Calls this template's two-argument placeContainerOntoUTR, which puts nothing
                    // on the truck.
                    if (isLaden) {
                        placeContainerOntoUTR(workInstructionIKey, inContext);
                    }
                }
                // Empty-to-origin is expected whatever the laden flag, since nothing was placed on
                // the truck.
                assertBroadcastMessageReceived(utrNK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            // Only looks up the work instruction and asserts it exists; the assert statement runs
            // only with assertions enabled. No state changes.
            protected void placeContainerOntoUTR(IKeyHolder<WorkInstruction> inWorkInstructionIKey, IEcn4Context inContext) {
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKey.getKey(), inContext);
                assert wi != null;

            }

            // Six-argument variant with a lane. A non-empty lane means a TTX arrival: the form
            // must become FORM_TRUCK_EMPTY_AT_ORIGIN, with from position and last position both
            // TTX01. An empty lane means a zone block arrival, expecting the lane prompt and a
            // position starting with inPosition. A null lane throws.
            private void progressUpdate(
                    @NotNull CheNaturalKey inCheNaturalKey,
                    @NotNull String inPosition,
                    @NotNull String inExistingForm,
                    boolean inIsLaden,
                    String inLane,
                    @NotNull IEcn4Context inContext) throws Exception {
                // The lane attribute is always written, even as lane=''.
                String inputMsg = "<message type='2630' "+(StringUtils.isNotBlank(inExistingForm)?"formId='"+ inExistingForm +"'":"")+" MSID='8'>  <che CHID='" + inCheNaturalKey + "' action='B'>"
                        + "    <position PPOS='" + inPosition + "' lane='" + inLane + "'/>  </che></message>";
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertNotNull(ecState);
                // The job step must already be the to-row state for the load before the message is
                // sent.
                TestCase.assertEquals(inIsLaden ? "is Laden" : "is not laden", inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                assertMessageRequestResponseXPath(inputMsg, !inLane.isEmpty() ? "/message[@formId = 'FORM_TRUCK_EMPTY_AT_ORIGIN']" : "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);
                String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
                assertMessageRequestResponseXPath(pingMessage, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(pingMessage, !inLane.isEmpty() ? "//position[@type='from'][@PPOS='TTX01']" : "//position/@PPOS[starts-with(., '"+inPosition+"')]", inContext);
                TestCase.assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                // Example: lane 01 expects TTX01, while an empty lane with AL expects AL.
                TestCase.assertEquals(!inLane.isEmpty() ? "TTX01" : inPosition, ecState.getLastYardPosition());
            }

            private void assertDriveTruckToDest(
                    boolean inIsladen,
                    @NotNull String inLane,
                    @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='" + CHE_701_NK
                        + "' action='B'>    <position PPOS='TTX' lane='" + inLane + "'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[contains(@formId, 'AT_DEST')]", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='TTX01']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getCheECState();
                TestCase.assertEquals("TTX01", ecState.getLastYardPosition());
            }

            // Creates straddle S001 with key 2001 from CHE 150 and logs it in; it must exist
            // before dispatch.
            private void prepareStraddle(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                int numberStraddles = 1;
                createChes(numberStraddles, inContext, 2000, "S%03d", CheKind.STRAD);
                loginStraddles(1, 1, inContext);
            }

            // Expects S001 dispatched from 5W03A.1 to TTX01. A laden move lifts at 5W03A.1,
            // otherwise at TTX01.
            private void assertStraddlePdsLift(
                    boolean inIsladen,
                    @NotNull IEcn4Context inContext
            ) throws SAXException, IOException, XpathException {
                String straddleName = String.format("S%03d", 1);
                assertStraddleDispatched(straddleName, inContext);
                //Select the loaded container
                assertMessageRequestResponseXPath(
                        getclientPingMessage(straddleName),
                        "//position[@type='from'][@PPOS='5W03A.1']", inContext);
                assertMessageRequestResponseXPath(
                        getclientPingMessage(straddleName),
                        "//position[@type='to'][@PPOS='TTX01']", inContext);
                String plannedStraddleID = String.format("S%03d", 1);
                String targetPosition = String.format("TTX%02d", 1);
                // The lift position follows the load state.
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='" + plannedStraddleID
                        + "' action='L'>    <position PPOS='" +
                        (inIsladen ? "5W03A.1" : targetPosition) +
                        "' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddleID), "//displayMsg[contains(.,'Lifted CAB00000001')]", inContext);
            }

            // A laden move drops at TTX01, otherwise at 5W03A.1.
            private void straddlePDSCompletes(boolean inIsladen, IEcn4Context inContext)
                    throws SAXException, IOException, XpathException {
                String plannedStraddleID = String.format("S%03d", 1);
                String targetPosition = String.format("TTX%02d", 1);
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='" + plannedStraddleID
                        + "' action='D'>"
                        + "    <position PPOS='" +
                        (inIsladen ? targetPosition
                                : "5W03A.1") +
                        "' JPOS='CTR'/>  "
                        + "</che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage("S001"), "//displayMsg[contains(.,'set to') or contains(.,'No Error')]", inContext);
            }

            private void verifyCheJobStepStateForOutbound(boolean inIsladen, String inLocSlot, @NotNull IEcn4Context inContext)
                    throws SAXException, IOException, XpathException {
                if (!inIsladen) {
                    completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, inLocSlot, inContext);
                    assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@PPOS='5W03A.1']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA='TTX']", inContext);
                    assertMessageRequestResponseXPath(getclientPingMessage(CHE_701_NK.toString()), "//position[@type='to'][@AREA_TYPE='YardRowWheeled']", inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                    TestCase.assertNotNull(che);
                    CheECState ecState = che.getECState();
                    TestCase.assertNotNull(ecState);
                    TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
                }
            }
        };
        template.initAndExecute();
    }

	/**
	 * Single empty UTR dispatched while already at the origin lane.
	 */
	@Test(enabled = true)
	public void testSingleUTRTruckAlreadyAtOrigin() {

		// This template's prepareUTR starts the truck at Y:AL02 instead of Y:, so an empty
		// dispatch brings it straight to the at-origin form without driving.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				// Empty only, so the load step in verifyCheJobStepStateForOutbound runs.
				handleSingleUTR(false, context);
			}
			// Shadows the outer handleSingleUTR inside this template.
			private void handleSingleUTR(boolean inIsladen, IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				//make sure all WIs available for dispatching
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
				prepareMoves(Arrays.asList(move), inContext);

				//dispatch the UTR to the move
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

				// AL02 is the slot the truck was placed at before dispatch.
				String position = "AL02";
				verifyCheJobStepStateForOutbound(inIsladen, position, inContext);

			}

			// Local dispatch: RMG, the local prepareUTR, one dispatch call for every key, and
			// containers on positions 1, 3, 5 when laden. Empty expects FORM_TRUCK_EMPTY_AT_ORIGIN
			// because of the preset position.
			private void prepareAndDispatchUTRs(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, @NotNull IEcn4Context inContext) throws Ecn4Exception {
				//the RMG has to be prepared before dispatch
				prepareRMG(inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
				CheNaturalKey utrNK = firstDispatchDetails.getSecond();
				TestCase.assertNotNull(utrNK);

				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
				TestCase.assertNotNull(utr);

				// Resolves to this template's prepareUTR, with the preset AL02 position.
				prepareUTR(utr, inContext);

				List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
					@Override
					public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
						return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
					}
				}));
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

				//get laden state
				boolean isLaden = firstDispatchDetails.getThird();
				// Positions start at 1 and step by 2, giving 1, 3, 5 for three keys.
				final int utrCapacity = 1;
				int nextPositionOnCarriage = utrCapacity;

				for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
					IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
					TestCase.assertNotNull(workInstructionIKey);
					TestCase.assertNotNull(placeOnUtrLoop.getThird());
					if (isLaden) {
						placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage/*PosOnCarriage*/, utrNK, inContext);
						nextPositionOnCarriage += 2; //advance two positions on the carriage
					}
				}
				// A laden truck goes toward its destination; an empty one is already at the
				// origin.
				assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
			}

			// Same as the outer prepareUTR except for the last position, Y:AL02.
			private void prepareUTR(Che inUtr, IEcn4Context inContext) {
				CheNaturalKey utrNK = inUtr.getNaturalKey();

				Ecn4Util.setValue(inUtr, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(inUtr, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				CheECState cheECState = inUtr.getCheECState();
				// Written straight into the field, bypassing any setter or mapper.
				Ecn4Util.setValue(cheECState, "_lastPosition", "Y:AL02");
				loginEquipment(utrNK, inContext);
				becomeAvailableTruckEquipment(utrNK, inContext);
			}

			// Loading at AL02 must send the truck laden to its destination, both by broadcast and
			// in the 2609 response.
			private void verifyCheJobStepStateForOutbound(boolean inIsladen, String inLocSlot, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				if (!inIsladen) {
					completeMoveOntoUTR(CAB_1_KEY_HOLDER, /*PosOnCarriage*/1, inLocSlot, inContext);

					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
					TestCase.assertNotNull(che);
					CheECState ecState = che.getECState();
					TestCase.assertNotNull(ecState);
					TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());

				}
			}
		};

		template.initAndExecute();

	}

	/**
	 * Aborts the job of the first UTR, then completes its move onto the second UTR parked at the origin.
	 *
	 * @throws Exception
	 */
	@Test(enabled = true)
	public void testAbandonJobAndNewUTRPark() throws Exception {

		// 701 is driven to AL01 before its job is aborted; 702, dispatched to another move from
		// the same row, is driven to AL01 only afterwards.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Prepares and dispatches each truck separately.
				setUpUTRs(context);

				moveUtrEmptyAtOrigin(CHE_701_NK, context);
				//abort the job of 701
				resetChe(CHE_701_NK, context);

				moveUtrEmptyAtOrigin(CHE_702_NK, context);

				// CAB, dispatched to 701, is completed at AL01, where 702 now stands.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, /*PosOnCarriage*/1, "AL01", context);

				//702 is now laden and heading to its destination
				assertBroadcastMessageReceived(CHE_702_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

			}

			// Sends a CheResetRequest with the ABORT style through CheResetRequestProcessor,
			// asserts a successful CheResetResponse, and expects the truck to be sent back to
			// FORM_LOGIN.
			private void resetChe(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				BentoNode requestNode = new BentoNode("CheResetRequest");
				requestNode.addString("cheNaturalKey",inCheNaturalKey.value());
				requestNode.addString("cheSubStack","M27");
				// The CHE id is sent as a short.
				requestNode.addShort("cheId",che.getCheId().shortValue());
				// The reset style travels as its ordinal, cast to short.
				requestNode.addShort("cheResetStyle",(short) CheResetStyle.ABORT.ordinal());
				IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,2)).getMessage();
				// The response node's name must match the request type.
				TestCase.assertEquals("CheResetResponse",responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);

				assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_LOGIN"), inContext);

			}

			// Drives the given truck empty into AL, checks the lane prompt for AL01, and confirms
			// AL01 as a final step.
			private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", /*laden*/false, inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='AL01']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

				//move the UTR to its parking position
				progressUpdateToTP(inCheNaturalKey, "AL01", "AL01", "AL01", "AL", false, true,  CAB_1_KEY_HOLDER, inContext);

			}

			// Two outbound moves, A01A.1 and A01C.1, both to B20A.1, dispatched to different
			// trucks in separate calls. Both starting positions are in row 01, so both trucks are
			// sent to AL01.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {

				// GEN_CHS is written through updateEcParameter rather than the shared parameter
				// helper.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				//make sure all WIs available for dispatching
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
				//make sure all WIs available for dispatching
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, "A01C.1", "B20A.1");
				prepareMoves(Arrays.asList(move1, move2), inContext);

				//dispatch each UTR to one move
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, false/*laden*/);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER, CHE_702_NK, false/*laden*/);
				// Two calls, so each truck goes through prepareUTR and gets only its own key.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);

			}
		};

		template.initAndExecute();
	}

	/**
	 * Two UTRs at the origin lane; a move is completed onto the UTR it was not dispatched to.
	 *
	 * @throws Exception
	 */
	@Test(enabled = true)
	public void testTwoUtrsPlaceOnWrongUTR() throws Exception {

		//try both UTRs, completing the work onto the UTR it was not assigned to
		for (CheNaturalKey utr1NaturalKey : Arrays.asList(CHE_701_NK, CHE_702_NK)) {
			// utr2 is the other truck, the one that should end up laden.
			CheNaturalKey utr2NaturalKey = utr1NaturalKey.equals(CHE_701_NK) ? CHE_702_NK : CHE_701_NK;

			// A new template for each order, so each run starts from the same set-up.
			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
					IEcn4Context context = inBootstrap.getContext();

					setUpUTRs(context);

					// 701 parks at AL03, from A03A.1.
					moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
					// 702 parks at AL06, from A06A.1.
					moveUtrEmptyAtOrigin(CHE_702_NK, _stopPosTwo, context);

					// When 701 is first, CAB (dispatched to 701) is completed at AL06 under 702.
					// When 702 is first, TAIL (dispatched to 702) is completed at AL03 under 701.
					IKeyHolder<WorkInstruction> firstJobToComplete = utr1NaturalKey.equals(CHE_701_NK) ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER;

					String firstPositionToDrop = utr1NaturalKey.equals(CHE_701_NK) ? _stopPosTwo : _stopPosOne;
					// TKPS value 1, the first carriage position.
					completeMoveOntoUTR(firstJobToComplete, /*PosOnCarriage*/1, firstPositionToDrop, context);

					// The truck standing at the completion slot must become laden, whoever the job
					// was dispatched to.
					assertBroadcastMessageReceived(utr2NaturalKey, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

				}

				// Drives the truck empty into AL and confirms the given park position as a final
				// step.
				private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
					progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", /*laden*/false, inContext);

					String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
					assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

					//move the UTR to its parking position
					progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
				}

				// Rows 03 and 06 send the trucks to AL03 and AL06.
				private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {

					DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
					WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

					//make sure all WIs available for dispatching
					TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
					//make sure all WIs available for dispatching
					TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");
					prepareMoves(Arrays.asList(move1, move2), inContext);

					//dispatch each UTR to one move
					TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
					TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
					prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
					prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
				}

				// Row 03 gives AL03.
				private final String _fromPosOne = "A03A.1";
				private final String _stopPosOne = "AL03";
				// Row 06 gives AL06.
				private final String _fromPosTwo = "A06A.1";
				private final String _stopPosTwo = "AL06";

			};

			template.initAndExecute();

		}

	}

	// Both trucks target AL03, since A03A.1 and A03B.1 share row 03. 702 is refused while empty
	// 701 holds the slot, and accepted once 701 is laden.
	@Test(enabled = true)
	public void testSlotNotBlockedByLadenUTR() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTRs(context);

				// 701 takes AL03 first.
				moveUtrEmptyAtOrigin(CHE_701_NK, "AL03", context);
				// 702 asks for the same slot and must be refused.
				failTomoveUtr2EmptyAtOrigin(CHE_702_NK, "AL03", context);
				// Loads 701 by event, not by completing a move.
				putContainerOntoUTR(context);
				// Now 702 can take AL03, though 701 has not moved.
				moveUtrEmptyAtOrigin(CHE_702_NK, "AL03", context);
			}

			// Sends a vesselDischarge EcEvent naming the cab container and CHE 701, so 701 becomes
			// laden without a lift message. The event's response is not checked; the broadcast and
			// the CARRY_UNDERWAY stage are.
			private void putContainerOntoUTR(@NotNull IEcn4Context inContext) throws Exception {
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
					"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K31");
				requestNode.addString("eventUser", "K31");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
				subjectNode.addString("eventChe", CHE_701_NK.toString());
				subjectsNode.addChildNode(subjectNode);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// The envelope's reply is read but not asserted.
				bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();


				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				//Asserting CAB WI state will be CARRY_UNDERWAY.
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
					CAB_1_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution workExecution = wi.getWorkExecution();
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
			}

			// Drives the truck empty into AL and confirms the given park position as a final step.
			private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey,
											  @NotNull final String inParkPos,
											  @NotNull final IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage,
					"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@AREA_TYPE='YardTransTZ']", inContext);

				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
			}

			// Same steps as moveUtrEmptyAtOrigin up to the lane prompt, then sends the slot
			// confirmation itself and expects the occupied-by-CHE message instead of the at-origin
			// form.
			private void failTomoveUtr2EmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inParkPos,
													 @NotNull final IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage,
					"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
					"//position[@AREA_TYPE='YardTransTZ']", inContext);

				// The confirmation carries the requesting truck's own CHID and JPOS CTR, as in
				// progressUpdateToTP.
				String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>  <che CHID='"
					+ inCheNaturalKey + "' action='B'>    <position PPOS='" + inParkPos + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>  "
					+ "</che></message>";
				assertMessageRequestResponseXPath(inputMsg,
					"//displayMsg[contains(.,'is already occupied by CHE')]",
					inContext);
			}

			// Rows 03 for both moves, so both trucks are pointed at AL03.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
					CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
					TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");

				prepareMoves(Arrays.asList(move1, move2), inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
					new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						CAB_1_KEY_HOLDER, CHE_701_NK, false);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
					new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						TAIL_2_KEY_HOLDER, CHE_702_NK, false);

				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
			}

			private final String _fromPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			private final String _fromPosTwo = "A03B.1";

		};
		template.initAndExecute();
	}

	// 702 is parked at TTX01 and never moved again. 701, dispatched empty to a vessel load, must
	// then be refused lane 1 at TTX because 702 still holds TTX01.
	@Test(enabled = true)
	public void testTTXSlotBlockedForUTRVesselLoad() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// GEN_CHS is written as 0 in the shared parameters first.
				DomainObjectHandlerTestUtil.setSharedParameterValue(
					inBootstrap.getContext(), "ECPRM1",
					EcParameter.GEN_CHS.getLiteral(), "0");
				assertBlockingUTR(context);
			}


			private void assertBlockingUTR(final IEcn4Context inContext) throws Exception {
				//VL to VL - assert that slot with other UTR is blocked by gen_chs
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

				Che utrInTTX = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
				TestCase.assertNotNull(utrInTTX);

				// prepareUTRInTTX logs 702 in with last position TTX01.
				prepareUTRInTTX(utrInTTX, inContext);

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
					CAB_1_KEY_HOLDER, "5W03A.1", "050282");

				// Vessel load of the cab from 5W03A.1 to 050282.
				prepareVesselMove(move, CAB_1_KEY, CAB_CONTAINER_NATURAL_KEY, true, inContext);

				boolean isLaden = false;
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
					new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						CAB_1_KEY_HOLDER, CHE_701_NK, isLaden);

				// Only 701 goes through prepareUTR here, so 702 keeps TTX01.
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

				CheECState cheECState = utrInTTX.getCheECState();
				// 702 must still be at TTX01 after 701's dispatch.
				TestCase.assertEquals("TTX01", cheECState.getLastYardPosition());

				// 701 tries TTX lane 1 and must be refused.
				assertTruckRegistersInTTX("FORM_TRUCK_EMPTY_TO_ORIGIN", "1", /*shouldTruckRegister*/ false, inContext);

			}
		};
		template.initAndExecute();
	}


	// Discharge counterpart: 701 collects the cab from the vessel at K31 and, laden, is refused
	// TTX01 while 702 still holds it.
	@Test(enabled = true)
	public void testTTXSlotBlockedForUTRVesselDsch() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				assertBlockingUTR(context);
			}

			private void assertBlockingUTR(IEcn4Context inContext) throws Exception {
				WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				Che utrInTTX = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
				TestCase.assertNotNull(utrInTTX);
				// 702 is parked at TTX01.
				prepareUTRInTTX(utrInTTX, inContext);

				//Vessel Move

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move = new TripleValue(CAB_1_KEY_HOLDER, "5W03A.1","5W03A.1");
				// DSCH move with 5W03A.1 as both its from- and to-slot.
				prepareVesselMove(move, CAB_1_KEY, CAB_CONTAINER_NATURAL_KEY, false, inContext);

				//Vessel Discharge
				DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
				// Prepares 701 and attaches the cassette before the truck gets the job.
				prepareDispatchUTR(CHE_701_NK, inContext);

				boolean isLaden = false;
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue(CAB_1_KEY_HOLDER, CHE_701_NK, false);
				// dispatchUTR skips prepareRMG and prepareUTR and only dispatches and checks the
				// broadcast.
				dispatchUTR(Arrays.asList(dispatch), inContext);
				assertDriveEmptyToQuay(inContext, CHE_701_NK);
				// Discharges onto carriage slot 1.
				singleDischargeToTT(CAB_CONTAINER_NATURAL_KEY, "1", inContext);
				// Marries the cab to the cassette, as in the other discharge tests.
				marryUnitsAndChassis(CAB_CONTAINER_NATURAL_KEY, inContext);
				assertWiDischarged(inContext);

				CheECState cheECState = utrInTTX.getCheECState();
				TestCase.assertEquals("TTX01", cheECState.getLastYardPosition());
				// The laden truck is refused TTX01.
				assertTruckRegistersInTTX("FORM_TRUCK_LADEN_TO_DEST", "1", false, inContext);
			}

			// Discharge EcEvent for one container onto CHE 701, lane 1, at the given carriage
			// slot. Unlike putContainerOntoUTR elsewhere, the response must be a success.
			private void singleDischargeToTT(@NotNull ContainerNaturalKey inNaturalKey, @NotNull String inPosOnTrk, IEcn4Context inContext) throws Ecn4Exception {
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K31");
				requestNode.addString("eventUser", "K31");

				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode cabSubjectNode = new BentoNode("eventSubject");
				cabSubjectNode.addString("eventEquipment", inNaturalKey.toString());
				cabSubjectNode.addString("eventLane", "1");
				cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
				cabSubjectNode.addString("eventSlotOnCarriage", inPosOnTrk);

				subjectsNode.addChildNode(cabSubjectNode);
				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			// The laden form broadcast and the cab's CARRY_UNDERWAY stage show that the discharge
			// reached the truck.
			private void assertWiDischarged(IEcn4Context inContext) {
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
				TestCase.assertNotNull(wi);
				WorkExecution workExecution = wi.getWorkExecution();
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
			}

			// Gives the cassette and the container the same unit combo value, 123, with roles
			// CARRIAGE and PRIMARY. It then blanks the container's q-equipment type and sets its
			// chassis to the cassette.
			private void marryUnitsAndChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) throws Ecn4Exception {
				Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(chassis);
				Ecn4Util.setValue(chassis, "_unitCombo", 123L);
				Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

				// Cab
				Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
				TestCase.assertNotNull(cabContainer);

				Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
				Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());
				// Goes through DomainModelTestUtil.update, unlike the reflective field writes just
				// above.
				DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
				// update chassis to cab container
				DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
			}

			// Creates the cassette if needed, marks it with q-equipment type K, and records it on
			// CHE 701's EC state as the attached chassis with HAS_SPECIFIC_TRAILER.
			private void makeUtrHaveCassette(@NotNull IEcn4Context inContext) {
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CASSETTE_KEY, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
				Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(cassette);
				Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');

				// update attached chassis in CHECECState
				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(utr);

				CheECState cheECState = utr.getCheECState();
				Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
				Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
			}

			// Runs prepareUTR and then attaches the cassette, always to CHE 701.
			private void prepareDispatchUTR(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) throws Ecn4Exception {
				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(utr);
				prepareUTR(utr, inContext);
				makeUtrHaveCassette(inContext);
			}

			// Dispatch without prepareRMG or prepareUTR: every key goes to the first entry's
			// truck, containers go on positions 1, 3, 5 when laden, and the broadcast matches the
			// load state.
			private void dispatchUTR(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, @NotNull IEcn4Context inContext) throws Ecn4Exception {
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
				CheNaturalKey utrNK = firstDispatchDetails.getSecond();
				TestCase.assertNotNull(utrNK);

				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
				TestCase.assertNotNull(utr);

				List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
					@Override
					public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
						return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
					}
				}));

				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);

				Boolean isLaden = firstDispatchDetails.getThird();
				TestCase.assertNotNull(isLaden);
				// Carriage positions start at 1.
				int nextPositionOnCarriage = 1;
				for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
					IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
					TestCase.assertNotNull(workInstructionIKey);
					TestCase.assertNotNull(placeOnUtrLoop.getThird());
					if (isLaden) {
						placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, utrNK, inContext);
						nextPositionOnCarriage += 2; // leave a gap of one carriage position between containers
					}
				}
				assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

		};
		template.initAndExecute();
	}

	// Counterpart to the blocked load test. Here 702 is also dispatched through
	// prepareAndDispatchUTRs, whose prepareUTR rewrites its last position to Y:. TTX01 is
	// therefore no longer held when 701 registers.
	@Test(enabled = true)
	public void testTTXSlotNotBlockedForUTRVesselLoad() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				assertBlockingUTR(context);
			}

			private void assertBlockingUTR(IEcn4Context inContext) throws Exception {
				Che utrInTTX = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
				TestCase.assertNotNull(utrInTTX);
				// 702 starts at TTX01.
				prepareUTRInTTX(utrInTTX, inContext);

				//Vessel Move

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move701 = new TripleValue(CAB_1_KEY_HOLDER, "5W03A.1", "050282");
				// Vessel load for the cab, dispatched to 701.
				prepareVesselMove(move701, CAB_1_KEY, CAB_CONTAINER_NATURAL_KEY, true, inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch701 = new TripleValue(CAB_1_KEY_HOLDER, CHE_701_NK, false);
				prepareAndDispatchUTRs(Arrays.asList(dispatch701), inContext);

				CheECState cheECState = utrInTTX.getCheECState();

				// At this point 702 is still at TTX01, since only 701 has been prepared.
				TestCase.assertEquals("TTX01", cheECState.getLastYardPosition());
				//Vessel Move Tail

				TripleValue<IKeyHolder<WorkInstruction>, String, String> move702 = new TripleValue(TAIL_2_KEY_HOLDER, "5W03A.1", "5W03A.1");
				// Discharge move for the tail, later dispatched to 702.
				prepareVesselMove(move702, TAIL_2_KEY, _tailContainerNaturalKey, false, inContext);

				//Vessel Discharge Tail
				DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch = new TripleValue(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
				// This call runs prepareUTR on 702, which moves it away from TTX01.
				prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);
				// 701 must now register at TTX01.
				assertTruckRegistersInTTX("FORM_TRUCK_EMPTY_TO_ORIGIN", "1", true, inContext);
			}
		};
		template.initAndExecute();
	}

    // Discharge version of the non-blocked test: 701 is loaded at the quay first, then 702 gets
    // the tail through prepareAndDispatchUTRs, which clears its TTX01 position, so laden 701 can
    // register.
    @Test (enabled = true)
    public void testTTXSlotNotBlockedForUTRVesselDsch(){
        CacheTemplate cacheTemplate  = new CacheTemplate(TestConfiguration.PEELPORT_CARMG){

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                assertBlockingUTR(context);
            }

            private void assertBlockingUTR(final IEcn4Context inContext) throws Exception {
                WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                Che utr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
                TestCase.assertNotNull(utr2);
                // 702 starts at TTX01.
                prepareUTRInTTX(utr2, inContext);
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER,
                        "5W03A.1", "5W03A.1");
                // DSCH move for the cab with 5W03A.1 as both slots.
                prepareVesselMove(move1, CAB_1_KEY, CAB_CONTAINER_NATURAL_KEY, false, inContext);
                DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                // Prepares 701 and attaches the cassette before the truck gets the job.
                prepareDispatchUTR(CHE_701_NK, inContext);

                final boolean isLaden = false;//empty truck
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch701 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, isLaden);
                // Dispatch without preparing the RMG or the truck again.
                dispatchUTR(Arrays.asList(dispatch701), inContext);

                assertDriveEmptyToQuay(inContext, CHE_701_NK);
                singleDischargeToTT(CAB_CONTAINER_NATURAL_KEY, "1", inContext);
                marryUnitsAndChassis(CAB_CONTAINER_NATURAL_KEY, inContext);
                assertWiDischarged(inContext);
                Thread.sleep(2000);
                CheECState cheECState2 = utr2.getCheECState();
                // 702 still holds TTX01 at this point.
                TestCase.assertEquals("TTX01", cheECState2.getLastYardPosition());

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER,
                        "5W03A.1", "5W03A.1");
                prepareVesselMove(move2, TAIL_2_KEY, _tailContainerNaturalKey, false, inContext);
                DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "050282", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                final boolean isLaden2 = false;//empty truck
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_702_NK, isLaden2);
                // Runs prepareUTR on 702, which rewrites its last position away from TTX01.
                prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);
                // Laden 701 now registers successfully.
                assertTruckRegistersInTTX("FORM_TRUCK_LADEN_TO_DEST", "1", true, inContext);

            }

            // Same discharge event as in the blocked discharge test: one container onto CHE 701,
            // lane 1, at the given slot, with a success response required.
            private void singleDischargeToTT(@NotNull ContainerNaturalKey inNaturalKey, @NotNull String inPosOnTrk, final IEcn4Context inContext) throws Ecn4Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode cabSubjectNode = new BentoNode("eventSubject");
                cabSubjectNode.addString("eventEquipment", inNaturalKey.toString());
                cabSubjectNode.addString("eventLane", "1");
                cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
                cabSubjectNode.addString("eventSlotOnCarriage", inPosOnTrk);
                subjectsNode.addChildNode(cabSubjectNode);
                requestNode.addChildNode(subjectsNode);

                final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode msg = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                BentoMessageAssert.assertSuccessResponse(msg);
            }

            // The laden broadcast and the cab's CARRY_UNDERWAY stage confirm the discharge.
            private void assertWiDischarged(final IEcn4Context inContext) {
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                final WorkInstruction updatedWi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(updatedWi);
                WorkExecution workExecution = updatedWi.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
            }

            // Same marriage as in the blocked test, with unit combo 123.
            private void marryUnitsAndChassis(@NotNull ContainerNaturalKey inNaturalKey, final IEcn4Context inContext) throws Ecn4Exception {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(chassis);
                Ecn4Util.setValue(chassis, "_unitCombo", 123L);
                Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
                TestCase.assertNotNull(cabContainer);
                Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
                Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());
                DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
                DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
            }

            // Attaches the cassette to CHE 701 with q-equipment type K.
            private void makeUtrHaveCassette(@NotNull final IEcn4Context inContext){
                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CASSETTE_KEY, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
                Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(cassette);
                Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(utr);
                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
            }

            // Prepares the truck, then attaches the cassette.
            private void prepareDispatchUTR(@NotNull CheNaturalKey inCheNaturalKey,
                                            @NotNull final IEcn4Context inContext) throws Ecn4Exception {
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(utr);
                prepareUTR(utr, inContext);
                makeUtrHaveCassette(inContext);
            }

            // Same dispatch without preparation as in the blocked discharge test.
            private void dispatchUTR(@NotNull final List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch,
                                     @NotNull final IEcn4Context inContext) throws Ecn4Exception {
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
                CheNaturalKey utrNK = firstDispatchDetails.getSecond();
                TestCase.assertNotNull(utrNK);
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
                TestCase.assertNotNull(utr);
                List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(Iterables.transform(inDispatch, new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
                    @Override
                    public IKeyHolder<WorkInstruction> apply(final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
                        return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
                    }
                }));
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);
                Boolean isLaden = firstDispatchDetails.getThird();
                TestCase.assertNotNull(isLaden);

                int nextPositionOnCarriage = 1;
                for (final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
                    final IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
                    TestCase.assertNotNull(workInstructionIKey);
                    TestCase.assertNotNull(placeOnUtrLoop.getThird());

                    if (isLaden) {
                        placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, utrNK, inContext);
                        nextPositionOnCarriage = nextPositionOnCarriage + 2;
                    }
                }
                assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

	// Laden twin inbound on 701 with TRK_SSQ 1. After the cab is marked CARRY_READY and placed at
	// A03A.1, the truck must still show one job and stay at its destination.
	@Test(enabled = true)
	public void test2x20InboundSimple() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Both moves are dispatched to 701 as a laden truck.
				setUpUTRs(context);

				//Now the UTR is at destination
				moveUtrLadenAtDest(CHE_701_NK, "AL03", context);
                //make the move carry ready
                setMoveStageCarryReady(CAB_1_KEY_HOLDER, context);
				// completeMoveOntoUTR here only writes A03A.1 as the cab's slot and sets TKPS
				// value 1; the write goes through the cache updater.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, _toPosOne, context);
				// The cab's work instruction must now count as complete.
				DomainModelTestUtil.assertCompleteWorkInstruction(CAB_1_KEY_HOLDER, context);


				Thread.sleep(4 * 1000);
				String clientPingMessage = "<message type='2609'  MSID='8'>" +
				                           "<che CHID='" + CHE_701_NK + "'/>" +
				                           "</message>";

				//Ping again and check that the truck has one job left, still laden at destination
				assertMessageRequestResponseXPath(clientPingMessage, "//work[@count='1']", context);

				// Still at destination, because the tail has not been dropped.
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				                                  context);
			}

            // Reads the work instruction outside the action, then inside a write action sets
            // CARRY_READY and hands an UPDATE event straight to a new ManualJobCompletionListener,
            // without going through a mapper.
            private void setMoveStageCarryReady(IKeyHolder<WorkInstruction> inCab1KeyHolder, IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        inCab1KeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }
                };

                // Rethrows any failure from inside run.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
            }

            // Laden counterpart of moveUtrEmptyAtOrigin: the prompt must show a to position at the
            // park slot, and the final form is FORM_TRUCK_LADEN_AT_DEST.
            private void moveUtrLadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull
			String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey,
				               "AL",
				               "FORM_TRUCK_LADEN_TO_DEST",
				               true,
				               inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" +
				                           inCheNaturalKey + "'/>" + "</message>";
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@type='to'][@PPOS='" + inParkPos +
				                                  "']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@AREA_TYPE='YardTransTZ']",
				                                  inContext);

				// Confirms the slot as a final step, with the che coming from AL.
				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", true, true, CAB_1_KEY_HOLDER, inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				                                  inContext);
			}


			// TRK_SSQ 1. Both moves go to 701 in one laden dispatch, so the cab lands on carriage
			// position 1 and the tail on 3.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				DomainModelTestUtil.updateEcParameter(EcParameter.TRK_SSQ, "1", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
						CAB_1_KEY_HOLDER,
						"B20A.1",
						_toPosOne);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
						TAIL_2_KEY_HOLDER,
						"B20B.1",
						_toPosTwo);
				prepareMoves(Arrays.asList(move1, move2), inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						CAB_1_KEY_HOLDER,
						CHE_701_NK,
						true);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
						TAIL_2_KEY_HOLDER,
						CHE_701_NK,
						true);
				prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
			}

			// Row 03 puts the cab's transfer point at AL03.
			private final String _toPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			private final String _toPosTwo = "A03B.1";



		};
		template.initAndExecute();
	}

	// 701 carries cab and tail, and 702 carries the third container for A03C.1, in the same row 03
	// as 701's cab. 702 is refused AL03 while 701 is there, and accepted once 701's cab has been
	// placed.
	@Test(enabled = true)
	public void test2x20InboundNonBlocking() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTRs(context);

				//Now the UTR is at destination
				moveUtrLadenAtDest(CHE_701_NK, "AL03", context);
				// 702 asks for AL03 while 701 is there and must be refused.
				failTomoveUtr2LadenAtDest(CHE_702_NK, "AL03", context);
				// After this only 701's tail remains, bound for B03B.1 rather than row A03.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, "A03A.1", context);
                DomainModelTestUtil.assertCompleteWorkInstruction(CAB_1_KEY_HOLDER, context);

				// 702 now confirms AL03 while 701 still holds its tail.
				moveUtrLadenAtDest(CHE_702_NK, "AL03", context);
			}

			// Laden arrival and confirmation, ending at FORM_TRUCK_LADEN_AT_DEST.
			private void moveUtrLadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull
			String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey,
				               "AL",
				               "FORM_TRUCK_LADEN_TO_DEST",
				               true,
				               inContext);

				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" +
				                           inCheNaturalKey + "'/>" + "</message>";
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@type='to'][@PPOS='" + inParkPos +
				                                  "']",
				                                  inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@AREA_TYPE='YardTransTZ']",
				                                  inContext);

				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", true, true, CAB_1_KEY_HOLDER, inContext);
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']",
				                                  inContext);
			}

			// Laden version of the refused confirmation: the prompt and positions are checked,
			// then the slot confirmation must produce the occupied message.
			private void failTomoveUtr2LadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey,
			                                                                    @NotNull
			                                       String inParkPos, @NotNull IEcn4Context inContext)
					throws Exception {
				progressUpdate(inCheNaturalKey,
				               "AL",
				               "FORM_TRUCK_LADEN_TO_DEST",
				               true,
				               inContext);


				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" +
				                           inCheNaturalKey + "'/>" + "</message>";
				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "/message[@formId='FORM_CONFIRM_TRUCK_LANE']",
				                                  inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@type='to'][@PPOS='" + inParkPos +
				                                  "']",
				                                  inContext);

				assertMessageRequestResponseXPath(clientPingMessage,
				                                  "//position[@AREA_TYPE='YardTransTZ']",
				                                  inContext);

				String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' " +
				                  "MSID='8'>" + "  <che CHID='" + inCheNaturalKey +
				                  "' action='B'>" + "    <position PPOS='" + inParkPos +
				                  "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" + "  </che>" +
				                  "</message>";

				//The lane is still held by the first truck, so confirming it must be refused
				assertMessageRequestResponseXPath(inputMsg,
				                                  "//displayMsg[contains(.,'is already occupied')]",
				                                  inContext);
			}

			// TRK_SSQ 1. Three laden moves: cab and tail on 701, the third container on 702.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				DomainModelTestUtil.updateEcParameter(EcParameter.TRK_SSQ, "1", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
								CAB_1_KEY_HOLDER,
								"B20A.1",
								_toPosOne);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
								TAIL_2_KEY_HOLDER,
								"B20B.1",
								_toPosTwo);
				//Add a third move, dispatched to the second truck
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                                _thirdContainerNaturalKey,
                                inContext
                        );
                TestCase.assertNotNull(container);
                // Takes the container's existing next work instruction rather than a new key, so
                // its key depends on the configuration.
                WorkInstruction thirdWI = getNextWorkInstruction(container, inContext);

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move3 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(
                        thirdWI.getKeyHolder(),
                        "B20C.1",
                        _toPosThree);

                // The third move binds to _thirdContainerNaturalKey by its place in the list.
                prepareMoves(Arrays.asList(move1, move2, move3), inContext);

				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
								CAB_1_KEY_HOLDER,
								CHE_701_NK,
								true);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
								TAIL_2_KEY_HOLDER,
								CHE_701_NK,
								true);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch3 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(
                                thirdWI.getKeyHolder(),
                                CHE_702_NK,
                                true);
                // Two dispatch calls: the first prepares 701 and puts cab and tail on carriage
                // positions 1 and 3, the second prepares 702 and puts the third container on
                // position 1.
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                prepareAndDispatchUTRs(Arrays.asList(dispatch3), inContext);
            }


            // Reads the container's current version and its next work instruction inside a read
            // action, and returns that work instruction through DomainObjectHandler.replicate with
            // 0.
            private WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull final IEcn4Context inContext) {
                final ContainerHandler containerHandler = new ContainerHandler(inContext);
                AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkInstruction> inResult) {
                        Container container = containerHandler.getRequiredCurrentVersion(inContainer);
                        WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(inContext);
                        inResult.setResultValue(DomainObjectHandler.<WorkInstruction>replicate(nextWorkInstruction, 0));
                    }
                };

                ActionResult<WorkInstruction> result = action.execute();
                // A failure inside the action is not rethrown here, so the caller sees only a null
                // result.
                return result.getResultValue();
            }

			// Row 03 for the cab.
			private final String _toPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";
			// The tail's destination is in row B03, not A03.
			private final String _toPosTwo = "B03B.1";
            // The third container also goes to row 03, on A03C.1.
            private final String _toPosThree = "A03C.1";

        };

		template.initAndExecute();
	}

    /**
     * Tests blocking of the second truck's move to the same lane when both trucks carry a cassette.
     * The second truck is rejected while the lane is occupied and may move there once the first truck is loaded.
     */
    @Test(enabled = true)
    public void test2x20OutboundBlockingWithCassette() throws Exception {
        // Moves here run from the A rows to B20A.1, B20B.1 and B20C.1, so the fields named as
        // to-positions hold the pickup slots.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTRs(context);

                // Each truck gets its own cassette with its own key.
                makeUtrHaveCassette(CHE_701_NK, CASSETTE_KEY, CASSETTE_NATURAL_KEY, context);
                makeUtrHaveCassette(CHE_702_NK, CASSETTE_KEY2, CASSETTE_NATURAL_KEY2, context);

                // 701 takes AL03.
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                // 702 is refused AL03 while 701 holds it.
                failTomoveUtr2EmptyAtOrigin(CHE_702_NK, _stopPosOne, context);
                // 701 gets the cab by event, which leaves it still owing the tail.
                putContainerOntoUTR(context);
                // 702 now confirms AL03.
                moveUtrEmptyAtOrigin(CHE_702_NK, _stopPosOne, context);
            }

            // Creates the given cassette if needed, marks it with q-equipment type K, and attaches
            // it to the given truck's EC state with HAS_SPECIFIC_TRAILER.
            private void makeUtrHaveCassette(@NotNull CheNaturalKey inCheNaturalKey,
                                             @NotNull long inCassetteKey,
                                             @NotNull ContainerNaturalKey inCassetteNaturalKey,
                                             @NotNull IEcn4Context inContext) {

                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, inCassetteKey, inCassetteNaturalKey, XpsLogicalBlockPurpose.CITC.getName());
                Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCassetteNaturalKey, inContext);
                TestCase.assertNotNull(cassette);
                Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');

                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(utr);

                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", inCassetteNaturalKey.toString());
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
            }

            // Drives the truck empty into AL and confirms the park position as a final step.
            private void moveUtrEmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {

                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

                String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

                progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
            }

            @SuppressWarnings({"ConstantConditions"})
            private void putContainerOntoUTR(@NotNull IEcn4Context inContext) throws Exception {
                String someMsg = "<message type='2609'  MSID='8'>  <che CHID='701'/></message>";
                assertMessageRequestResponseXPath(someMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                // SEND VESSEL DISCHARGE of the cab container onto CHE 701
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");

                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
                subjectNode.addString("eventChe", CHE_701_NK.toString());
                subjectsNode.addChildNode(subjectNode);

                requestNode.addChildNode(subjectsNode);

                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());

            }

            // Refused confirmation: the lane prompt is checked, then the slot confirmation must
            // produce the occupied message.
            private void failTomoveUtr2EmptyAtOrigin(@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inParkPos, @NotNull IEcn4Context inContext) throws Exception {
                progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

                String clientPingMessage = "<message type='2609'  MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";

                assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
                assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

                String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>"
                                  + "  <che CHID='"
                                  + inCheNaturalKey + "' action='B'>" + "    <position PPOS='"
                                  + inParkPos + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" + "  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'is already occupied')]", inContext);
            }

            @SuppressWarnings({"ConstantConditions"})
            private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
                DomainModelTestUtil.updateEcParameter(EcParameter.TRK_SSQ, "0", inContext);

                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<>(CAB_1_KEY_HOLDER, _toPosOne,
                                                                                                   "B20A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<>(TAIL_2_KEY_HOLDER, _toPosTwo,
                                                                                                   "B20B.1");
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_thirdContainerNaturalKey, inContext);
                TestCase.assertNotNull(container);
                // Uses the third container's existing next work instruction.
                WorkInstruction thirdWI = getNextWorkInstruction(container, inContext);
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move3 = new TripleValue<>(thirdWI.getKeyHolder(), _toPosThree,
                                                                                                   "B20C.1");

                prepareMoves(Arrays.asList(move1, move2, move3), inContext);

                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(CAB_1_KEY_HOLDER,
                                                                                                                CHE_701_NK,
                                                                                                                false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(TAIL_2_KEY_HOLDER,
                                                                                                                CHE_701_NK,
                                                                                                                false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch3 = new TripleValue<>(thirdWI.getKeyHolder(),
                                                                                                                CHE_702_NK,
                                                                                                                false);

                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                prepareAndDispatchUTRs(Arrays.asList(dispatch3), inContext);
            }

            // Same lookup as in test2x20InboundNonBlocking: the current version's next work
            // instruction, returned through replicate with 0.
            private WorkInstruction getNextWorkInstruction(@NotNull final Container inContainer, @NotNull IEcn4Context inContext) {

                final ContainerHandler containerHandler = new ContainerHandler(inContext);
                AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkInstruction> inResult) {
                        Container container = containerHandler.getRequiredCurrentVersion(inContainer);
                        WorkInstruction nextWorkInstruction = container.getNextWorkInstruction(inContext);
                        inResult.setResultValue(DomainObjectHandler.replicate(nextWorkInstruction, 0));
                    }
                };
                ActionResult<WorkInstruction> result = action.execute();
                return result.getResultValue();
            }

            private final String _toPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            private final String _toPosTwo = "B03B.1";
            private final String _toPosThree = "A03C.1";
        };
        template.initAndExecute();
    }

	// Each row gets a new template. CHE 701 delivers the cab to A03A.1 at AL03 and goes idle, then
	// is dispatched an outbound tail job from the row's position. It should stay at the origin
	// only when that position is in row 03.
	@Test(enabled = true)
	public void testDualCylingWRTCARMGBlock() throws Exception {
		//(fromLoc of 2nd, Where should utr locate - _toPosOne=A03A.1, _stopPosOne=AL03)
		final Object testDatas[][] = new Object[][]{
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP}, // If 2nd utr's fromLoc is same as 1st toPos, utr should not traverse to new TP
				{"A07B.1", WhatShouldHappen.UtrExitTZCompletely}, // If 2nd utr's fromLoc is not same as 1st toPos, utr should exit tz completely
				{"A01B.1", WhatShouldHappen.UtrExitTZCompletely}, // If 2nd utr's fromLoc is not same as 1st toPos, utr should exit tz completely
		};

		// One run per row; each run uses a new key-free template that captures fromPos2 and
		// whatShouldHappen.
		for (Object[] testData : testDatas) {
			int item = 0;

			final String fromPos2 = (String) testData[item++]; // Used at [  _fromPosTwo, _toPosOne ] containers' pairing during dispatch
			// Only stay and exit rows appear; the drive case is not exercised here.
			final WhatShouldHappen whatShouldHappen = (WhatShouldHappen) testData[item++];

			CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
				@Override
				protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
					final IEcn4Context context = inBootstrap.getContext();
					DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
					// Only the cab is dispatched at first.
					setUpUTR(context);
					// The cab is put on the truck by event, turning the empty dispatch into a
					// laden one.
					putContainerOntoUTR(context);
					moveUtrLadenAtDest(CHE_701_NK, _stopPosOne, context);
					// completeInboundMove does not update the che location, so AL03 is expected
					// both before and after it.
					verifyLastUtrPosition(context);
					// Inventories the cab at A03A.1.
					completeInboundMove(CAB_1_KEY_HOLDER, context);
					verifyLastUtrPosition(context);

					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_IDLE"), context);

					// Dispatches the tail and checks where the truck is sent.
					assertDispatchOutboundJob(context);

				}


				// Asserts inside a read action that CHE 701's last yard position is AL03.
				private void verifyLastUtrPosition(@NotNull IEcn4Context inContext) {
					final CheHandler cheHandler = new CheHandler(inContext);
					final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
						@Override
						protected void run(ActionResult<Void> inResult) {
							final Che che = cheHandler.getCheByNaturalKey(CHE_701_NK);
							final CheECState cheECState = che.getCheECState();
							final String lastYardPosition = cheECState.getLastYardPosition();
							TestCase.assertEquals(_stopPosOne, lastYardPosition);
						}
					};

					final ActionResult<Void> result = action.execute();
					result.throwExceptionIfExists();
				}

				// Dispatches the tail to the now idle 701. A03B.1 keeps the truck at its transfer
				// point, giving FORM_TRUCK_EMPTY_AT_ORIGIN and AT_ROW_TO_COLLECT_CNTR. A07B.1 and
				// A01B.1 send it back to FORM_TRUCK_EMPTY_TO_ORIGIN and TO_ROW_TO_COLLECT_CNTR.
				private void assertDispatchOutboundJob(@NotNull IEcn4Context inContext) throws Ecn4Exception {
					final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
					// A dispatch of only the tail key.
					dispatchRequestProcessor.dispatch(CHE_701_NK, Arrays.asList(TAIL_2_KEY_HOLDER), null);

					final String expectedTruckForm = WhatShouldHappen.UtrRemainAtExistingTP.equals(whatShouldHappen) ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_EMPTY_TO_ORIGIN";
					final JobStepStatus expectedJobStepStatus = WhatShouldHappen.UtrRemainAtExistingTP.equals(whatShouldHappen) ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
					assertBroadcastMessageReceived(CHE_701_NK, StateId.get(expectedTruckForm), inContext);
					verifyJobStepState(expectedJobStepStatus, inContext);
				}

				// Asserts inside a read action that CHE 701 has the expected job step state.
				private void verifyJobStepState(@NotNull final JobStepStatus inExpectedJobStepStatus, @NotNull final IEcn4Context inContext) {
					final CheHandler cheHandler = new CheHandler(inContext);
					final AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
						@Override
						protected void run(ActionResult<Void> inResult) {
							final Che che = cheHandler.getCheByNaturalKey(CHE_701_NK);
							final CheECState cheECState = che.getCheECState();
							final JobStepStatus existingJobStepStatus = cheECState.getJobStepStateEnum();
							TestCase.assertEquals(inExpectedJobStepStatus, existingJobStepStatus);
						}
					};

					final ActionResult<Void> result = action.execute();
					result.throwExceptionIfExists();
				}

				// Discharge event for the cab onto 701; the truck must then head laden to its
				// destination.
				private void putContainerOntoUTR(@NotNull final IEcn4Context inContext) {
					final BentoNode requestNode = new BentoNode("EcEvent");
					requestNode.addString("eventType", "vesselDischarge");
					requestNode.addInstant("eventTime", new Date());
					requestNode.addString("eventChe", "K31");
					requestNode.addString("eventUser", "K31");
					final BentoNode subjectsNode = new BentoNode("eventSubjects");
					final BentoNode subjectNode = new BentoNode("eventSubject");
					subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
					subjectNode.addString("eventChe", CHE_701_NK.toString());
					subjectsNode.addChildNode(subjectNode);
					requestNode.addChildNode(subjectsNode);

					final IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
					bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

					assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				}

				// Drives the laden truck into AL and confirms the park position as a final step.
				private void moveUtrLadenAtDest(
						@NotNull final CheNaturalKey inCheNaturalKey,
						@NotNull String inParkPos,
						@NotNull final IEcn4Context inContext) throws Exception {

					progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_LADEN_TO_DEST", true, inContext);

					String clientPingMessage;
					//Next there will be a Position fail based on keyed position. truck moves to destPark position
					clientPingMessage = "<message type='2609'  MSID='8'>" +
							"<che CHID='" + inCheNaturalKey + "'/>" +
							"</message>";
					assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='to'][@PPOS='" + inParkPos + "']", inContext);
					assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

					//Next there will be a Position OK step, based on the position guess.
					progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", true, true, CAB_1_KEY_HOLDER, inContext);
				}

				// Only the cab is dispatched, as an empty truck (laden false), so the discharge
				// event is what loads it. The tail move is prepared here but dispatched later.
				private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
					WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
					final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", _toPosOne);
					// The tail's pickup position comes from the row.
					final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, fromPos2, "B20B.1");//Dispatched Second
					prepareMoves(Arrays.asList(move1, move2), inContext);

					final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, Boolean.FALSE);
					prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				}

				// Row 03 of the cab sets the park position AL03.
				private final String _toPosOne = "A03A.1";
				private final String _stopPosOne = "AL03";
			};

			template.initAndExecute();
		}
	}

	// The cab is completed at AL09, where neither truck stands. Neither 701 at AL03 nor 702 at
	// AL06 takes it, so both stay at the origin.
	@Test(enabled = true)
	public void testDropContainerToUnOccupiedSlot() throws Exception {

		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				setUpUTRs(context);
				moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
				moveUtrEmptyAtOrigin(CHE_702_NK, _stopPosTwo, context);

				// AL09 matches neither parked truck.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, "AL09", context);

				String clientPingMessage;
				//Truck should be able to do another job
				clientPingMessage = "<message type='2609'  MSID='8'>" +
						"<che CHID='" + CHE_701_NK + "'/>" +
						"</message>";
				// 701 still waits at its transfer point.
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);
				clientPingMessage = "<message type='2609'  MSID='8'>" +
						"<che CHID='" + CHE_702_NK + "'/>" +
						"</message>";
				// 702 also still waits.
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", context);

			}

			// Drives the truck empty into AL and confirms the park position as a final step.
			private void moveUtrEmptyAtOrigin(
					@NotNull final CheNaturalKey inCheNaturalKey,
					@NotNull String inParkPos,
					@NotNull final IEcn4Context inContext) throws Exception {

				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);

				String clientPingMessage;
				//Next there will be a Position fail based on keyed position. truck moves to origin park position
				clientPingMessage = "<message type='2609'  MSID='8'>" +
						"<che CHID='" + inCheNaturalKey + "'/>" +
						"</message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inParkPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);

				//Next there will be a Position OK step, based on the position guess.
				progressUpdateToTP(inCheNaturalKey, inParkPos, inParkPos, inParkPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
			}

			// Two empty outbound moves from rows 03 and 06, dispatched to different trucks in
			// separate calls.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);

				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");//Dispatched First
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20A.1");//Dispatched Second
				prepareMoves(Arrays.asList(move1, move2), inContext);

				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, Boolean.FALSE);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_702_NK, Boolean.FALSE);
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
				prepareAndDispatchUTRs(Arrays.asList(dispatch2), inContext);

			}

			// Row 03 gives AL03.
			private final String _fromPosOne = "A03A.1";
			private final String _stopPosOne = "AL03";

			// Row 06 gives AL06.
			private final String _fromPosTwo = "A06A.1";
			private final String _stopPosTwo = "AL06";
		};

		template.initAndExecute();
	}

    // The cab is completed with TKPS value 3 at AL02, instead of position 1 at AL03. The truck
    // must still list the tail container.
    @Test(enabled = true)
    public void testOutBoundFromCARMGPlaceOnWrongUTRCarriagePos() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTR(context);
                // 701 waits at AL03 for both containers.
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                //Place the container at the wrong carriage position on the UTR
                completeMoveOntoUTR(CAB_1_KEY_HOLDER, 3, _oneLessFromStopPos, context);
                // The tail stays in the response after the cab's completion.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='701'/>"
                                + "</message>",
                        "//container[@EQID='TAIL0000001']",
                        context);

            }

            // Cab and tail are both dispatched empty to 701 in one call.
            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0",inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Prepare the UTR.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20B.1");
                prepareMoves(Arrays.asList(move1, move2), inContext);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);

                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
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

            // Row 03 sets the park position.
            private final String _fromPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            // One row before the park position.
            private final String _oneLessFromStopPos = "AL02";
            private final String _fromPosTwo = "A05A.1";
        };
        template.initAndExecute();

    }

    // Only the cab is dispatched to 701, but the undispatched tail is completed onto it at AL03.
    // The truck must then leave laden with the tail in its response.
    @Test(enabled = true)
    public void testOutBoundFromCARMGDifferentUnDispatchedOnUTR() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTR(context);
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                //Place a different container on the UTR
                completeMoveOntoUTR(TAIL_2_KEY_HOLDER, 1, _stopPosOne, context);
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

            // Prepares both moves but dispatches only the cab.
            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0",inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Prepare the UTR.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20B.1");
                prepareMoves(Arrays.asList(move1, move2), inContext);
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
            private final String _fromPosTwo = "A05A.1";
        };
        template.initAndExecute();
    }

    // 701 carries a cassette. Completing the cab onto it must marry the cab, changing its unit
    // combo from zero to non-zero.
    @Test(enabled = true)
    public void testOutBoundFromCARMGPlaceOnItvWithCassette() throws Exception {
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                setUpUTR(context);
                makeUtrHaveCassette(context);
                moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);
                // No marriage before the load.
                validateMarriedStatus(false, context);
                //Place the container on the UTR with cassette
                completeMoveOntoUTR(CAB_1_KEY_HOLDER, 3, _oneLessFromStopPos, context);
                // Married after the load.
                validateMarriedStatus(true, context);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"
                                + "  <che CHID='701'/>"
                                + "</message>",
                        "//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']",
                        context);

            }

            // Polls the cab container until its unit combo matches the expected state, non-zero
            // when married and zero when not. The test fails if the wait ends first.
            private void validateMarriedStatus(final boolean inMarried, @NotNull final IEcn4Context inContext) {
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                                                     @Override
                                                     public boolean eventOccured() {
                                                         // Both list entries are the cab key, so only the cab
                                                         // container is checked.
                                                         for (ContainerNaturalKey unitNaturalKey : Arrays.asList(CAB_CONTAINER_NATURAL_KEY,CAB_CONTAINER_NATURAL_KEY)) {
                                                             Container unit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(unitNaturalKey, inContext);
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

            // Creates the cassette if needed and attaches it to CHE 701.
            private void makeUtrHaveCassette(@NotNull final IEcn4Context inContext) {
                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CASSETTE_KEY, CASSETTE_NATURAL_KEY
                        , XpsLogicalBlockPurpose.CITC.getName());
                Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(cassette);
                Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(utr);
                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
            }

            // Dispatches only the cab to 701, empty.
            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0",inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                // Prepare the UTR.
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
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

            // Row 03 sets the park position AL03.
            private final String _fromPosOne = "A03A.1";
            private final String _stopPosOne = "AL03";
            private final String _oneLessFromStopPos = "AL02";
        };
        template.initAndExecute();
    }

	@Test(enabled = false)
	public void notAtestInBoundToCARMGLiftFromItvWithCassette() throws Exception {
		// Disabled. Would unload a cab married to a cassette (both with unit combo 3000) from a
		// truck at BW20, and expect the marriage to end.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTR(context);
				//Attach the cassette to the UTR and marry it with the cab
				makeUtrHaveCassette(context);
				//Move the UTR laden to BW20 and expect the lane confirmation form
				moveUtrLadenAtDest(CHE_701_NK, "BW20", context);
				validateMarriedStatus(true, context);
				//Complete the lift of the cab
				completeInboundMove(CAB_1_KEY_HOLDER, context);
				validateMarriedStatus(false, context);
				//Ask UTR to respond with the container position
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
						"//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']", context);
			}

			private void validateMarriedStatus(boolean inMarried, @NotNull IEcn4Context inContext) {
				TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						List<ContainerNaturalKey> containerNaturalKeyList = Arrays.asList(
								CAB_CONTAINER_NATURAL_KEY, CAB_CONTAINER_NATURAL_KEY);
						for (final ContainerNaturalKey unitNaturalKey : containerNaturalKeyList) {
							Container unit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(unitNaturalKey, inContext);
							if (inMarried && unit.getUnitCombo() == 0L) {
								return false;
							} else if (!inMarried && unit.getUnitCombo() != 0L) {
								return false;
							}
						}
						return true;
					}
				}, 500L, 30000L));
			}

			private void makeUtrHaveCassette(@NotNull IEcn4Context inContext) {
				// make sure that cassette is created and available
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CASSETTE_KEY, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
				Container cassette = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
				TestCase.assertNotNull(cassette);
				Ecn4Util.setValue(cassette, "_qEquipmentType", 'K');
				// The cassette and the cab are married by writing the same unit combo, 3000,
				// directly.
				Ecn4Util.setValue(cassette, "_unitCombo", 3000L);

				//Cab
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, inContext);
				TestCase.assertNotNull(container);

				Ecn4Util.setValue(container, "_unitCombo", 3000L);
				//UTR attached with Cassette
				Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(utr);
				CheECState cheECState = utr.getCheECState();
				Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
				Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
			}

			private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
				prepareMoves(Arrays.asList(move1), inContext);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, true);
				prepareAndDispatchUTRs(Arrays.asList(dispatch1), inContext);
			}

			// Drives the laden truck into BW and confirms the given slot from BW.
			private void moveUtrLadenAtDest(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inStopPos, @NotNull final IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "BW", "FORM_TRUCK_LADEN_TO_DEST", true, inContext);
				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='to'][@PPOS='" + inStopPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
				progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "BW", true, true, CAB_1_KEY_HOLDER, inContext);
			}

			private final String _fromPosOne = "A03A.1";

		};
		template.initAndExecute();
	}


	//Vessel load dispatched to UTR 702 is placed on UTR 701, which was dispatched with a spare move
	@Test(enabled = true)
	public void testOutboundSingleOfVesselLoadPlacedOnDifferentDispatchedUTR() throws Exception {

		// 701 is dispatched only the spare container. When 702's cab is completed at AL03 under
		// 701, 701 stays empty at the origin and starts listing the tail.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTR(context);

				// 701 parks at AL03, which the spare's row 03 selects.
				moveUtrEmptyAtOrigin(CHE_701_NK, _stopPosOne, context);

				// CAB belongs to 702 but is completed at 701's slot.
				completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, _stopPosOne, context);


				// UTR is back in FORM_TRUCK_EMPTY_AT_ORIGIN
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), context);

				//Expect Tail to be reported
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" + "  <che CHID='701'/></message>",
						"//container[@EQID='" + _tailContainerNaturalKey + "']", context);

			}

			// Row 03 of the spare's pickup gives AL03.
			private final String _stopPosOne = "AL03";
			private final ContainerNaturalKey _spareContainerNaturalKey = ContainerNaturalKey.get("SPAR0000001");
			private final String _fromPosOne = "A03A.1";
			private final String _fromPosTwo = "A02A.1";

			private final String _sparePosOne = "A03C.1";
			private final String _sparePosTwo = "B03C.1";
			// Key for both the spare container and its work instruction.
			private static final long SPARE_KEY = -503L;
			private final IKeyHolder<WorkInstruction> _spareKeyHolder = WorkInstructionKeyHolder.get(SPARE_KEY);

			// ASC_DRT 1. Cab and tail go to 702, the spare to 701.
			private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				DomainModelTestUtil.updateEcParameter(EcParameter.ASC_DRT, "1", inContext);

				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, _fromPosOne, "B20A.1");
				TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
						new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, _fromPosTwo, "B20B.1");
				prepareMoves(Arrays.asList(move1, move2), inContext);
				// Create a spare container and dispatch it to another UTR
				WorkFlowTestUtil.createNewContainerIfNotExist(inContext, SPARE_KEY, _spareContainerNaturalKey, _sparePosOne);
				Container sparceContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_spareContainerNaturalKey, inContext);
				assert sparceContainer != null;
				//Create and associate current operation
				DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, _spareKeyHolder.getKey(), WorkExecution.class);
				DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, _spareKeyHolder.getKey(), WorkInstruction.class);

				//Set work instruction container gkey
				DomainModelTestUtil.update(_spareKeyHolder,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, sparceContainer.getKey()), inContext);

				//Set work instruction container pkey
				DomainModelTestUtil.update(_spareKeyHolder,
						Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, sparceContainer.getKey()), inContext);

				// Plans the spare from A03C.1 to B03C.1.
				WorkFlowTestUtil.prepareMove(_spareContainerNaturalKey, _sparePosOne, _spareKeyHolder, _sparePosTwo, inContext);
				// Assign CAB and TAIL to UTR - 702
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_702_NK, false);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
				TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch3 =
						new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(_spareKeyHolder, CHE_701_NK, false);
				// 702 receives cab and tail in one call.
				prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
				// 701 receives only the spare.
				prepareAndDispatchUTRs(Arrays.asList(dispatch3), inContext);
			}

			// Drives the truck empty into AL and confirms the park position as a final step.
			private void moveUtrEmptyAtOrigin(@NotNull final CheNaturalKey inCheNaturalKey, @NotNull final String inStopPos, @NotNull final IEcn4Context inContext) throws Exception {
				progressUpdate(inCheNaturalKey, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, inContext);
				String clientPingMessage = "<message type='2609'  MSID='8'>" + "<che CHID='" + inCheNaturalKey + "'/></message>";
				assertMessageRequestResponseXPath(clientPingMessage, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@type='from'][@PPOS='" + inStopPos + "']", inContext);
				assertMessageRequestResponseXPath(clientPingMessage, "//position[@AREA_TYPE='YardTransTZ']", inContext);
				progressUpdateToTP(inCheNaturalKey, inStopPos, inStopPos, inStopPos, "AL", false, true, CAB_1_KEY_HOLDER, inContext);
			}
		};
		template.initAndExecute();
	}

	@Test(enabled = true)
	public void testInBoundToCARMGContainersStartOnWrongUTRCarriagePos() throws Exception {
		// Twin inbound with the cab on carriage slot 3 and the tail on slot 1. The truck delivers
		// the cab at AL09, then the tail at AL03, and goes idle.
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// GEN_CHS and ASC_DRT are both written as 0 here.
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
				DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "0");
				IEcn4Context context = inBootstrap.getContext();



				setUpUTR(context);
				putContainersOntoUTRInWrongSlots(context);
				// LOAD FIRST CONTAINER FROM B20A TO A09
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']", context);

				// Row 09 of the cab's destination gives AL09.
				driveTruckLadenToRow("AL09", context);
				// VERIFY AT ROW
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']", context);

				// Inventories the cab at A09A.1.
				completeInboundMove(CAB_1_KEY_HOLDER, context);

				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

				// LOAD TAIL
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", context);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//container[@EQID='" + _tailContainerNaturalKey.toString() + "']", context);
				// DRIVE TO AL03
				driveTruckLadenToRow("AL03", context);
				// Inventories the tail at A03A.1.
				completeInboundMove(TAIL_2_KEY_HOLDER, context);
				assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_IDLE"), context);
			}

			// Twin moves, dispatched empty in one call, so the discharge event below is what loads
			// them.
			private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
				WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
						new TripleValue<>(CAB_1_KEY_HOLDER, "B20A.1", _toPosTwo);

				final TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
						new TripleValue<>(TAIL_2_KEY_HOLDER, "B20B.1", _toPosOne);
				prepareMoves(Arrays.asList(move1, move2), inContext);
				// Marks the two work instructions as twins with their destinations.
				WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, _toPosTwo, TAIL_2_KEY_HOLDER,
						_toPosOne, inContext);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<>(
						CAB_1_KEY_HOLDER, CHE_701_NK, false);
				final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<>(
						TAIL_2_KEY_HOLDER, CHE_701_NK, false);

				prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
			}

			// Two messages: PPOS AL gives the lane prompt, then the slot confirms the lane and the
			// truck is at its destination in AT_ROW_TO_DROP_CNTR.
			private void driveTruckLadenToRow(final String inTPSlot,
											  @NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
						+ "  <che CHID='701' action='B'>"
						+ "    <position PPOS='AL'/>"
						+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//displayMsg[contains(.,'No Error')]", inContext);

				String inputMsg1 = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>"
						+ "  <che CHID='701' action='B'>"
						+ "    <position PPOS='" + inTPSlot + "'/>"
						+ "  </che></message>";
				assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// One discharge event carries both containers, the cab on slot 3 and the tail on slot
			// 1.
			private void putContainersOntoUTRInWrongSlots(@NotNull final IEcn4Context inContext) throws Exception {
				BentoNode requestNode = new BentoNode("EcEvent");

				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K31");
				requestNode.addString("eventUser", "K31");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
				subjectNode.addString("eventChe", CHE_701_NK.toString());
				subjectNode.addString("eventSlotOnCarriage", "3");
				subjectsNode.addChildNode(subjectNode);

				BentoNode subjectNode1 = new BentoNode("eventSubject");
				subjectNode1.addString("eventEquipment", _tailContainerNaturalKey.toString());
				subjectNode1.addString("eventChe", CHE_701_NK.toString());
				subjectNode1.addString("eventSlotOnCarriage", "1");
				subjectsNode.addChildNode(subjectNode1);

				requestNode.addChildNode(subjectsNode);

				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

				Thread.sleep(4000);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
								+ "  <che CHID='701'/>"
								+ "</message>",
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

			}

			// Destination of the tail.
			private final String _toPosOne = "A03A.1";
			// Destination of the cab.
			private final String _toPosTwo = "A09A.1";
		};
		template.initAndExecute();

	}

    /**
     * Twin inbound move on one UTR:
     * <p/>
     * CAB00000001 (slot 3): B20A.1 -> A09A.1
     * TAIL0000001 (slot 1): B20B.1 -> A03A.1
     * <p/>
     * After the truck confirms the first lane, the second unit keeps its position until the first move completes.
     */
    @Test(enabled = true)
    @SuppressWarnings({"AnonymousInnerClass"})
    public void testInBoundToCARMGSecondUnitPositionRemainsSameWhenTTConfirms1stLane() throws Exception {

        // After the cab lane is confirmed, the cab is at AL09 and PLANNED while the tail stays at
        // B20B.1 and CARRY_UNDERWAY. Only after the cab completes and AL03 is confirmed does the
        // tail move to AL03.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                // do not generate chassis event for not generating Vessel Load/Discharge Events
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                //The start of the tail can be in  pickable
                DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "1");
                IEcn4Context context = inBootstrap.getContext();

                // Twin inbound moves dispatched empty to 701.
                setUpUTR(context);
                // One event puts the cab on slot 3 and the tail on slot 1.
                putContainersOntoUTRInRightSlots(context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']",
                        context);

                //Now confirm lane
                driveTruckLadenToRow("AL09", context);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//container[@EQID='" + CAB_CONTAINER_NATURAL_KEY + "']",
                        context);

                //Validating that CHE is confirming lane
                final String validLane = "09";
                final String position = "AL" + validLane;
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, context);
                // Key -500 is the cab's work instruction and -501 the tail's.
                verifyContainerPositionAndWiPlanForInbound(true, position, container, -500L, WorkExecutionMoveStage.PLANNED, context);
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_tailContainerNaturalKey, context);
                // The tail keeps its starting slot while the cab is handled.
                verifyContainerPositionAndWiPlanForInbound(true, "B20B.1" , container, -501L, WorkExecutionMoveStage.CARRY_UNDERWAY, context);

                //On completing first unit of twin, CHE will confirm the lane on which tail needs to be moved.
                completeInboundMove(CAB_1_KEY_HOLDER, context);

                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//container[@EQID='" + _tailContainerNaturalKey.toString() + "']",
                        context);

                driveTruckLadenToRow("AL03", context);
                // container still refers to the tail fetched above, now expected at AL03 and
                // PLANNED.
                verifyContainerPositionAndWiPlanForInbound(true, "AL03", container, -501L, WorkExecutionMoveStage.PLANNED, context);

                completeInboundMove(TAIL_2_KEY_HOLDER, context);

                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_IDLE"), context);
            }

            // Twin inbound moves from B20A.1 and B20B.1 to A09A.1 and A03A.1, dispatched empty in
            // one call.
            private void setUpUTR(IEcn4Context inContext) throws Ecn4Exception {
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 =
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", "A09A.1");
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 =
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "B20B.1", "A03A.1");
                prepareMoves(Arrays.asList(move1, move2), inContext);
                WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, "A09A.1", TAIL_2_KEY_HOLDER, "A03A.1", inContext);

                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);

            }

            // Same two-step arrival as in the wrong-slot test: block AL, then the slot, ending at
            // AT_ROW_TO_DROP_CNTR.
            private void driveTruckLadenToRow(String inTPSlot, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='AL'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//displayMsg[contains(.,'" + "No Error" + "')]", inContext);

                String inputMsg1 = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                        "  <che CHID='701' action='B'>" +
                        "    <position PPOS='" + inTPSlot + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "//displayMsg[contains(.,'" + "No Error" + "')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // One discharge event with cab on slot 3 and tail on slot 1, followed by a check for
            // the laden form.
            private void putContainersOntoUTRInRightSlots(@NotNull IEcn4Context inContext) throws Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
                subjectNode.addString("eventChe", CHE_701_NK.toString());
                subjectNode.addString("eventSlotOnCarriage", "3");
                subjectsNode.addChildNode(subjectNode);
                BentoNode subjectNode1 = new BentoNode("eventSubject");
                subjectNode1.addString("eventEquipment", _tailContainerNaturalKey.toString());
                subjectNode1.addString("eventChe", CHE_701_NK.toString());
                subjectNode1.addString("eventSlotOnCarriage", "1");
                subjectsNode.addChildNode(subjectNode1);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                Thread.sleep(4 * 1000);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);
            }

            private final String _toPosOne = "A03A.1";
            private final String _toPosTwo = "A09A.1";
        };

        template.initAndExecute();
    }


  // Twin discharge to CHE 701 with a cassette where only the cab is discharged. The truck must
  // wait at the origin with two jobs until it reports, then leave with one.
  @Test(enabled = true)
  public void testTwinDischInboundToCARMGNSingleDischargeEvent() throws Exception {

    // Create the cache template
    CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
      @Override
      protected Ecn4Bootstrap createBootStrap() {
        return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
      }

      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootStrap) throws Exception {
        IEcn4Context context = inBootStrap.getContext();
        // TRK_SSQ and GEN_CHS 0, with block types and move-kind flags for AL05 and AW05.
        setUpUTRs(context);

        // The UTR needs an attached cassette for this test.
        makeUtrHaveCassette(context);

        // At this point we have nothing before we prepare moves and create work instructions.
        prepareTwinVesselDischarge(context);

        //Dispatch to Truck701
        dispatchTwinsToTT(context);
        // The truck reports K31 and reaches the at-origin form.
        assertDriveEmptyToQuay(context, CHE_701_NK);

        // Discharges only the cab.
        singleDischargeToTT(context);
        // Marries the cab and checks that only the cab is underway.
        marryUnitsAndChassis(context);

        Thread.sleep(2000L);
        // The three arguments after the first are not read by the method.
        utrLadenAtQCButWaiting("AW05", _tailContainerNaturalKey, TAIL_2_KEY_HOLDER, context);
      }


      // Writes the parameters as shared values, then sets block types and the move-kind flag
      // strings for AL05 and AW05.
      private void setUpUTRs(final IEcn4Context inContext) throws Ecn4Exception {
        //Tests require these params to be '0'
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), "0");
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
        setMoveKindsAllowed("AL05", "FFFFFFFFF", inContext);
        setMoveKindsAllowed("AW05", "TTTTTTTFF", inContext);
      }

      // Creates the cassette if needed and attaches it to CHE 701; q-equipment type K is set after
      // the attachment.
      private void makeUtrHaveCassette(@NotNull final IEcn4Context inContext) {
        WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CASSETTE_KEY, CASSETTE_NATURAL_KEY,
            XpsLogicalBlockPurpose.CITC.getName());
        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(chassis);
        Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        TestCase.assertNotNull(utr);
        CheECState cheECState = utr.getCheECState();
        Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
        Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
        Ecn4Util.setValue(chassis, "_qEquipmentType", 'K');
      }

      // Tail destination.
      private final String _toPosOne = "A05C.1";
      // Cab destination.
      private final String _toPosTwo = "A05D.1";
      private final String _stopPosOne = "AW05";

      // Cab from 05083 to A05D.1 and tail from 05082 to A05C.1. The two are made twins, both plans
      // are asserted, both containers are put on the vessel, and both are dispatched to 701 as an
      // empty truck.
      private void prepareTwinVesselDischarge(final IEcn4Context inContext) throws Exception {
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "05083", _toPosTwo);
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "05082", _toPosOne);
        prepareMoves(Arrays.asList(move1, move2), inContext);

        WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, _toPosTwo, TAIL_2_KEY_HOLDER, _toPosOne, inContext);
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);

        // Check both plans, then place both containers on the vessel.
        assertContainerPlan(CAB_CONTAINER_NATURAL_KEY, true, inContext);
        assertContainerPlan(_tailContainerNaturalKey, true, inContext);

        // The container positions move to the vessel only after their plans have been checked.
        DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "05083", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
        DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "05082", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);

        prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
      }

      // Dispatches both keys to 701 again, directly through DispatchRequestProcessor, and expects
      // the empty-to-origin broadcast.
      private void dispatchTwinsToTT(final IEcn4Context inContext) throws Ecn4Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get(CHE_701_NK.toString()), Arrays.asList(CAB_1_KEY_HOLDER, TAIL_2_KEY_HOLDER), null);
        //OK Dispatch completed.
        assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        TestCase.assertNotNull(che);
      }

      // The truck reports K31 under the empty-to-origin form and must reach the at-origin form.
      private void assertDriveEmptyToQuay(final IEcn4Context inContext, final CheNaturalKey inCheNaturalKey) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        String cheID = inCheNaturalKey.value();

        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='" + cheID + "' action='B'>" +
            "    <position PPOS='K31'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
      }

      // Rewrites both work instructions to DSCH with vessel location type first, then sends one
      // discharge event for the cab only, on slot 1 and lane 1.
      private void singleDischargeToTT(final IEcn4Context inContext) throws Ecn4Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        // The move kind goes through the domain model update; the location type is written
        // straight into the field.
        DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
        Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
        WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);
        DomainModelTestUtil.update(workInstruction2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
        Ecn4Util.setValue(workInstruction2, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);

        BentoNode requestNode = new BentoNode("EcEvent");
        requestNode.addString("eventType", "vesselDischarge");
        requestNode.addInstant("eventTime", new Date());
        requestNode.addString("eventChe", "K31");
        requestNode.addString("eventUser", "K31");
        BentoNode subjectsNode = new BentoNode("eventSubjects");
        BentoNode cabSubjectNode = new BentoNode("eventSubject");
        cabSubjectNode.addString("eventEquipment", CAB_CONTAINER_NATURAL_KEY.toString());
        cabSubjectNode.addString("eventLane", "1");
        cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
        cabSubjectNode.addString("eventSlotOnCarriage", "1");
        subjectsNode.addChildNode(cabSubjectNode);
        requestNode.addChildNode(subjectsNode);
        IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);

        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
        BentoMessageAssert.assertSuccessResponse(responseNode);

      }/*singleDischargeToTT*/

      // Marries the cab to the cassette with unit combo 123. Only the cab was discharged, so the
      // tail must stay PLANNED, the cab must be CARRY_UNDERWAY, and the truck must stay at the
      // origin.
      private void marryUnitsAndChassis(final IEcn4Context inContext) throws Ecn4Exception {

        Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
        TestCase.assertNotNull(chassis);
        Ecn4Util.setValue(chassis, "_unitCombo", 123L);
        Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

        Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, inContext);
        TestCase.assertNotNull(cabContainer);
        Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
        Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());
        DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
        DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
        assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(wi);
        WorkExecution workExecution = wi.getWorkExecution();
        WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
        TestCase.assertNotNull(wi2);
        WorkExecution workExecution2 = wi2.getWorkExecution();
        TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
        TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution2.getMoveStageEnum());
      }

      // The truck must be in AT_SHIP_TO_COLLECT_CNTR with two jobs. A bare action B from the
      // at-origin form must send it laden to its destination with one job left.
      private void utrLadenAtQCButWaiting(@NotNull final String inParkPos,
                                          final ContainerNaturalKey inCntrNaturalKey,
                                          @NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder,
                                          @NotNull final IEcn4Context inContext) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        TestCase.assertNotNull(che);

        CheECState ecState = che.getECState();
        TestCase.assertNotNull(ecState);
        TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", "//work[@count='2']", inContext);

        // The che element carries no position, only action B.
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
            "  <che CHID='" + CHE_701_NK.toString() + "' action='B'/></message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='701'/>" +
            "</message>", "//work[@count='1']", inContext);
      }

  };

    template.initAndExecute();

}

    // Same twin set-up, discharged by two events instead of one: the cab on slot 1, then the tail
    // on slot 3. After both, each work execution is CARRY_UNDERWAY and the truck is laden.
    @Test(enabled = true)
	public void testTwinDischInboundToCARMGN2SingleDischargeEvents() throws Exception {
		CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				setUpUTRs(context);
				makeUtrHaveCassette(context);

				prepareTwinVesselDischarge(context);
				dispatchTwinsToTT(context);
				assertDriveEmptyToQuay(context, CHE_701_NK);

				singleDischargeToTT(CAB_CONTAINER_NATURAL_KEY, "1", context);
				marryUnitsAndChassis(CAB_CONTAINER_NATURAL_KEY, context);
				// After the first event only the cab is underway.
				assertOneWiDischarged(context);
				Thread.sleep(2000);

				// The truck waits at the origin with two jobs.
				utrLadenAtQCButWaiting(context);
				// The tail goes on slot 3, leaving slot 2 between the containers.
				singleDischargeToTT(_tailContainerNaturalKey, "3", context);
				marryUnitsAndChassis(_tailContainerNaturalKey, context);
				// Both work executions are now underway.
				assertBothWiDischarged(context);

				utrLadenToDestWithMultipleUnits(context);
			}

			// Same parameters and block set-up as the single-event test.
			private void setUpUTRs(IEcn4Context inContext) throws Ecn4Exception
            {
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), "0");
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
                WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);
                setMoveKindsAllowed("AL05", "FFFFFFFFF", inContext);
                setMoveKindsAllowed("AW05", "TTTTTTTFF", inContext);
            }

            // attach a cassette / chassis to the truck
            private void makeUtrHaveCassette(@NotNull IEcn4Context inContext) {
                WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CASSETTE_KEY, CASSETTE_NATURAL_KEY, XpsLogicalBlockPurpose.CITC.getName());
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(chassis);
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(utr);
                CheECState cheECState = utr.getCheECState();
                Ecn4Util.setValue(cheECState, "_attachedChassisId", CASSETTE_NATURAL_KEY.toString());
                Ecn4Util.setValue(cheECState, "_hasTrailer", (long) HasTrailer.HAS_SPECIFIC_TRAILER.ordinal());
                Ecn4Util.setValue(chassis, "_qEquipmentType", 'K');
            }

			// Same twin preparation, except that the DSCH move kind and vessel location type are
			// written after dispatch, not just before the discharge.
			private void prepareTwinVesselDischarge(IEcn4Context inContext) throws Exception {
                //MOVES
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "05083", _toPosTwo);
                TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "05082", _toPosOne);
                prepareMoves(Arrays.asList(move1, move2), inContext);
                WorkFlowTestUtil.prepareTwinWorkInstructions(CAB_1_KEY_HOLDER, _toPosTwo, TAIL_2_KEY_HOLDER, _toPosOne, inContext);

				//DISPATCH
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, false);
                assertContainerPlan(CAB_CONTAINER_NATURAL_KEY, true, inContext);
                assertContainerPlan(_tailContainerNaturalKey, true, inContext);
                DomainModelTestUtil.updateContainerPosition(CAB_CONTAINER_NATURAL_KEY, "05083", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey, "05082", AbstractXpsYardBin.LOC_TYPE_VESSEL, Updater.ECN4, inContext);
                prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
                Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
                workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
                Ecn4Util.setValue(workInstruction, "_locType", AbstractXpsYardBin.LOC_TYPE_VESSEL);
			}

            // Dispatches both keys to 701 again and expects the empty-to-origin broadcast.
            private void dispatchTwinsToTT(IEcn4Context inContext) throws Ecn4Exception
            {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(CHE_701_NK.toString()), Arrays.asList(CAB_1_KEY_HOLDER, TAIL_2_KEY_HOLDER), null);
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
            }

            // The truck reports K31 and must reach the at-origin form.
            private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                String cheID = inCheNaturalKey.value();
                String _BPOS = "K31";
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='" + cheID + "' action='B'>" +
                    "    <position PPOS='" + _BPOS + "'/>" +
                    "  </che>" +
                    "</message>";
                String outputMsg = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
            }

            // Discharge event for one container onto 701, lane 1, at the given slot; the response
            // must be a success.
            private void singleDischargeToTT(@NotNull ContainerNaturalKey inNaturalKey, @NotNull String inPosOnTrk, IEcn4Context inContext) throws Ecn4Exception
            {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType", "vesselDischarge");
                requestNode.addInstant("eventTime", new Date());
                requestNode.addString("eventChe", "K31");
                requestNode.addString("eventUser", "K31");
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode cabSubjectNode = new BentoNode("eventSubject");
                cabSubjectNode.addString("eventEquipment", inNaturalKey.toString());
                cabSubjectNode.addString("eventLane", "1");
                cabSubjectNode.addString("eventChe", CHE_701_NK.toString());
                cabSubjectNode.addString("eventSlotOnCarriage", inPosOnTrk);
                subjectsNode.addChildNode(cabSubjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // combine the unit with the cassette as its carriage
            private void marryUnitsAndChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) throws Ecn4Exception
            {
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CASSETTE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(chassis);
                Ecn4Util.setValue(chassis, "_unitCombo", 123L);
                Ecn4Util.setValue(chassis, "_eqUnitRole", (long) EqUnitRoleEnum.CARRIAGE.toSerialValue());

                Container cabContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
                TestCase.assertNotNull(cabContainer);
                Ecn4Util.setValue(cabContainer, "_unitCombo", 123L);
                Ecn4Util.setValue(cabContainer, "_eqUnitRole", (long) EqUnitRoleEnum.PRIMARY.toSerialValue());

                DomainModelTestUtil.update(cabContainer, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, ' '), inContext);
                DomainModelTestUtil.update(cabContainer.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, CASSETTE_NATURAL_KEY.toString()), inContext);
            }

		   // After the first event: the form is at-origin, the tail PLANNED and the cab
		   // CARRY_UNDERWAY.
		   private void assertOneWiDischarged(IEcn4Context inContext)
			{
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                WorkExecution workExecution2 = wi2.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution2.getMoveStageEnum());
			}

			// The truck is in AT_SHIP_TO_COLLECT_CNTR with two jobs listed.
			private void utrLadenAtQCButWaiting(@NotNull IEcn4Context inContext) throws Exception
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertNotNull(ecState);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
                String inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='701'/>" +
                    "</message>";
                String outputMsg = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);

                String inputMsg2 = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='701'/>" +
                    "</message>";
                String outputMsg2 = "//work[@count='2']";
                assertMessageRequestResponseXPath(inputMsg2, outputMsg2, inContext);
			}

			// After the second event: laden broadcast, and both work executions CARRY_UNDERWAY.
			private void assertBothWiDischarged(IEcn4Context inContext)
			{
                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, TAIL_2_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, CAB_1_KEY_HOLDER.getKey(), inContext);
                TestCase.assertNotNull(wi2);
                WorkExecution workExecution2 = wi2.getWorkExecution();
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution2.getMoveStageEnum());
			}

            // The final job step is AT_ROW_TO_DROP_CNTR while the form is laden-to-destination.
            private void utrLadenToDestWithMultipleUnits(@NotNull IEcn4Context inContext) throws Exception
            {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertNotNull(ecState);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
                String inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='701'/>" +
                    "</message>";
                String outputMsg = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, outputMsg, inContext);
            }

            private final String _toPosOne = "A05C.1";
            private final String _toPosTwo = "A05D.1";
            private final String _stopPosOne = "AW05";
		};
		template.initAndExecute();
	}


    @Test(enabled = false)
    public void testSingleOutboundSwapUTR() {

        // Disabled. Two trucks at the origin swap containers: the tail, dispatched to 702, is
        // loaded onto 701 at AL07, after which 702 takes over the cab job. The row decides where
        // 702 goes next.
        Object testDatas[][] = new Object[][]{
                {"A04A.1", "AL04", WhatShouldHappen.UtrDriveToNewTPSlot},
                {"A10A.1", "AL10", WhatShouldHappen.UtrExitTZCompletely},
                {"A07B.1", "AL05", WhatShouldHappen.UtrRemainAtExistingTP},
        };
        // The form 702 must broadcast after the swap, for each outcome.
        final Map<WhatShouldHappen,String> newT2FormAfterPlace = ImmutableMap.of(WhatShouldHappen.UtrDriveToNewTPSlot,"FORM_CONFIRM_TRUCK_LANE",WhatShouldHappen.UtrExitTZCompletely,"FORM_TRUCK_EMPTY_TO_ORIGIN",WhatShouldHappen.UtrRemainAtExistingTP,"FORM_TRUCK_EMPTY_AT_ORIGIN");
        for (Object[] testData : testDatas) {
            int item = 0;
            final String c2FromPos = (String) testData[item++];
            final String t2ParkPosition = (String) testData[item++];
            final WhatShouldHappen whatShouldHappenToT2 = (WhatShouldHappen) testData[item++];
            CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
                @Override
                protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {


                    final IEcn4Context context = inBootstrap.getContext();

                    DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", context);
                    // ASC_DRT 2 for this scenario.
                    DomainObjectHandlerTestUtil.setSharedParameterValue(inBootstrap.getContext(), "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "2");
                    WorkFlowTestUtil.setYardBlockType("AW", 19, context);
                    WorkFlowTestUtil.setYardBlockType("AL", 19, context);

                    TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = new TripleValue(CAB_1_KEY_HOLDER, "A07A.1", "B20A.1");
                    TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = new TripleValue(TAIL_2_KEY_HOLDER, c2FromPos, "B20B.1");

                    prepareMoves(Arrays.asList(move1, move2), context);

                    TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 = new TripleValue(CAB_1_KEY_HOLDER, CHE_701_NK, false);
                    TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 = new TripleValue(TAIL_2_KEY_HOLDER, CHE_702_NK, false);
                    // Each truck gets its own dispatch call and prepareUTR.
                    prepareAndDispatchSeperateUTRs(Arrays.asList(dispatch1, dispatch2), context);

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

                    // 701 parks at AL07 from A07A.1.
                    progressUpdateToTP(CHE_701_NK, "AL07", "AL07", "AL07", "AL", false, true, CAB_1_KEY_HOLDER, context);
                    // 702 parks at the row's slot.
                    progressUpdateToTP(CHE_702_NK, t2ParkPosition, t2ParkPosition, t2ParkPosition, "AL", false, true, TAIL_2_KEY_HOLDER, context);

                    // The tail belongs to 702 but is completed under 701.
                    completeMoveOntoUTR(TAIL_2_KEY_HOLDER, 1, "AL07", context);

                    assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), context);

                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='701'/>" +
                            "</message>", "//container[@EQID='TAIL0000001']", context);

                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='702'/>" +
                            "</message>", "//container[@EQID='CAB00000001']", context);

                    // Looks up the form expected for the row's outcome.
                    String newT2Form = newT2FormAfterPlace.get(whatShouldHappenToT2);
                    assertBroadcastMessageReceived(CHE_702_NK, StateId.get(newT2Form), context);


                    // the cases fall through on purpose: each scenario runs its own steps and those of the cases below it
                    switch (whatShouldHappenToT2) {

                        case UtrExitTZCompletely:
                            // Exit case: 702 re-enters AL before confirming.
                            assertBroadcastMessageReceived(CHE_702_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);
                            progressUpdate(CHE_702_NK, "AL", "FORM_TRUCK_EMPTY_TO_ORIGIN", false, context);
                        case UtrDriveToNewTPSlot:
                            // In the exit case 702 is expected to come from the block AL, in the
                            // drive case from its park position; both confirm AL05.
                            progressUpdateToTP(CHE_702_NK, "AL05", "AL05", "AL05", whatShouldHappenToT2.equals(WhatShouldHappen.UtrDriveToNewTPSlot) ? t2ParkPosition : "AL", false, true, CAB_1_KEY_HOLDER, context);
                        case UtrRemainAtExistingTP:
                            // The cab is completed at AL05, so 702 becomes laden.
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

        // Runs every row outbound and inbound, sixteen templates in all.
        for (boolean isOutBound : new boolean[] { true, false }) {
            for (Object[] testData : testDatas) {
                int item = 0;
                // item advances through the row in the column order of the table above.
                final boolean ascending = "Ascend".equals(testData[item++]);
                final String from1 = (String) testData[item++]; //note these are pos slot prefixes, not actual slots #s
                final String from2 = (String) testData[item++];
                final boolean inCab = "Cab ".equals(testData[item++]);
                final String validParkPos1 = (String) testData[item++];
                final String validParkPos2 = (String) testData[item++];
                final WhatShouldHappen whatShouldHappen = (WhatShouldHappen) testData[item++];

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(String.format("Testing: %s %s %s %s %s %s %s %s", isOutBound ? "outbound" : "inbound", ascending ? "Ascending" :"decending", from1, from2, inCab ? "cab" : "tail", validParkPos1, validParkPos2, whatShouldHappen.toString()));
                }

                // Each row gets a new template.
                CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();

                        // Sets the parameters and traffic flow, then prepares and dispatches both
                        // moves.
                        setUpTest(context);

                        //we just started the test, so no form, then 701 signs on
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='" + (isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST") + "']", context);
                        // The container named first in the row (cab or tail) must be PLANNED
                        // outbound and CARRY_UNDERWAY inbound.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[container/@EQID='" + (inCab ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey) + "']" +
                                                                           "[@moveStage='" + (isOutBound ? "PLANNED" : "CARRY_UNDERWAY") + "']", context);
                        //second container scanned in will be an actionable message
                        if (!isOutBound) {
                            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//displayMsg[contains(.,'Set CAB00000001, TAIL0000001')]", context);
                        }

                        // Reports block AL with the load state that matches the direction.
                        progressUpdate(CHE_701_NK, "AL", isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", !isOutBound, context);
                        //move should of been assigned, and drive> screen
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", context);
                        // The first container's slot appears as a from position outbound and a to
                        // position inbound.
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//position[@type='" + (isOutBound ? "from" : "to") + "'][@PPOS='" + validParkPos1 + "']", context);
                        // Confirms the first slot as a final step.
                        progressUpdateToTP(CHE_701_NK, validParkPos1, validParkPos1, validParkPos1, "AL", !isOutBound, true,
                                           inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context);
                        String expectedChePosition = validParkPos1; //this where the driver is, but we are about to go 'exited tz' it doesn't matter what this says (outbound)
                        //we are now some place (at the tp we will exit or go to, move is underway
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='" + (isOutBound ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_LADEN_AT_DEST") + "']", context);
                        if (isOutBound) { //pickup the first container
                            // Outbound pickup uses carriage position 1 for a cab-first row and 3
                            // for a tail-first row.
                            completeMoveOntoUTR(inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, inCab ? 1 : 3, validParkPos1, context); //now either tail or done, depending on nonsenseness
                        } else {
                            // Inbound, the first container is inventoried into the yard.
                            completeInboundMove(inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context); //now either tail or done, depending on nonsenseness
                        }
                        // Exit runs all three blocks, drive runs the last two, stay runs only the
                        // last.
                        switch (whatShouldHappen) {
                            case UtrExitTZCompletely: {
                                assertBroadcastMessageReceived(CHE_701_NK, StateId.get(isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST"), context);
                                //make progress toward exiting
                                expectedChePosition = "AL";
                                // The position expected by the next confirmation becomes the block
                                // AL.
                                progressUpdate(CHE_701_NK, expectedChePosition, isOutBound ? "FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", !isOutBound, context);
                            } // note it fallthrough to the next case
                            case UtrDriveToNewTPSlot: {

                                //move stage to tube
                                assertBroadcastMessageReceived(CHE_701_NK, StateId.get("FORM_CONFIRM_TRUCK_LANE"), context);
                                // The second container is now the open job.
                                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[container/@EQID='" + (!inCab ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey) + "']" +
                                                                                   "[@moveStage='" + (isOutBound ? "PLANNED" : "CARRY_UNDERWAY") + "']", context);

                                //now make progress to the TP of the second container
                                progressUpdateToTP(CHE_701_NK, validParkPos2, validParkPos2, validParkPos2, expectedChePosition, !isOutBound, true,
                                                   !inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context);
                            }
                            // note it fallthrough to the next case
                            case UtrRemainAtExistingTP: {
                                // Every path ends with the truck at the transfer point and the
                                // second job PLANNED.
                                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "/message[@formId='" + (isOutBound ? "FORM_TRUCK_EMPTY_AT_ORIGIN" : "FORM_TRUCK_LADEN_AT_DEST") + "']", context);
                                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='701'/></message>", "//job[container/@EQID='" + (!inCab ? CAB_CONTAINER_NATURAL_KEY : _tailContainerNaturalKey) + "']" +
                                                                                   "[@moveStage='PLANNED']", context);
                            } break;
                        }

                        // Outbound, the second container is put on the truck at the second slot.
                        if (isOutBound) { //pickup the second container
                            completeMoveOntoUTR(!inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, inCab ? 1 : 3, validParkPos2, context); //now either tail or done, depending on nonsenseness
                        } else {
                            completeInboundMove(!inCab ? CAB_1_KEY_HOLDER : TAIL_2_KEY_HOLDER, context); //now either tail or done, depending on nonsenseness
                        }

                        // The truck ends laden outbound and idle inbound.
                        assertBroadcastMessageReceived(CHE_701_NK, StateId.get(isOutBound ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_IDLE"), context);

                    }

                    // Example: a tail-first outbound row has inCab false and isOutBound true, so
                    // TRK_SSQ is 1; a cab-first outbound row gives 0.
                    private void setUpTest(@NotNull IEcn4Context inContext) throws Ecn4Exception {



                        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.GEN_CHS.getLiteral(), "0");
                        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.ASC_DRT.getLiteral(), "0");
                        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.TRK_SSQ.getLiteral(), (inCab ^ isOutBound) ? "1" : "0");

                        for (String carmgTZBlock : new String[]{"AW", "AL"}) {
                            WorkFlowTestUtil.setYardBlockType(carmgTZBlock, 19, inContext);
                            // Ascend rows use the logical traffic flow, Decend rows the
                            // anti-logical one.
                            WorkFlowTestUtil.setDriveDirection(carmgTZBlock, ascending ? IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL : IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL, inContext);
                        }

                        // prepare the cab and tail moves, outbound or inbound
                        TripleValue<IKeyHolder<WorkInstruction>, String, String> move1 = isOutBound
                                                                                          ? new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, from1, "B20A.1")
                                                                                          : new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", from1);
                        // Outbound moves pick up at the row positions; inbound moves deliver to
                        // them.
                        TripleValue<IKeyHolder<WorkInstruction>, String, String> move2 = isOutBound
                                                                                          ? new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, from2, "B20B.1")
                                                                                          : new TripleValue<IKeyHolder<WorkInstruction>, String, String>(TAIL_2_KEY_HOLDER, "B20B.1", from2);

                        prepareMoves(Arrays.asList(move1, move2), inContext);

                        // sequence the cab move before the tail move
                        DomainModelTestUtil.update(CAB_1_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE,
                                         Long.valueOf(1)), inContext);
                        // Sets the tail after the cab, so the cab has sequence 1 and the tail 2.
                        DomainModelTestUtil.update(TAIL_2_KEY_HOLDER, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE,
                                         Long.valueOf(2)), inContext);

                        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch1 =
                          new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, !isOutBound);

                        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch2 =
                        new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(TAIL_2_KEY_HOLDER, CHE_701_NK, !isOutBound);

                        // Both moves go to 701 in one call. Inbound the truck is laden, so cab and
                        // tail sit on carriage positions 1 and 3.
                        prepareAndDispatchUTRs(Arrays.asList(dispatch1, dispatch2), inContext);
                    }
                };

                template.initAndExecute();

            }
        }
    }

	/**
	 * Verify truck dispatch to the transfer points at both ends of the CARMG block, for inbound and
	 * outbound moves, cab and tail positions and both driving directions.
	 */
	@Test(enabled = true)
	public void testSingleExtremeUTRCases() {
		//1st column is the driving direction
		//2nd column is the handled yard position
		//3rd column is the cab or tail position on the truck
		//4th column is the valid park position
		//5th column is an invalid park position
		Object[][] testDatas = new Object[][]{
				{"Ascend", "A01A.1", "Cab ", "AL01", "AL02"},
				{"Ascend", "A01A.1", "Tail", "AL01", "AL02"},
				{"Ascend", "A32A.1", "Cab ", "AL32", "AL31"},
				{"Ascend", "A32A.1", "Tail", "AL32", "AL31"},
				{"Decend", "A01A.1", "Cab ", "AL01", "AL02"},
				{"Decend", "A01A.1", "Tail", "AL01", "AL02"},
				{"Decend", "A32A.1", "Cab ", "AL32", "AL31"},
				{"Decend", "A32A.1", "Tail", "AL32", "AL31"},
		};

		//Different vehicle arrivals
		for (boolean isOutBound : new boolean[]{true, false}) {
			//Different handled pos
			for (Object[] testData : testDatas) {
				// item advances through the row in the column order listed above.
				int item = 0;
				final boolean ascending = "Ascend".equals(testData[item++]);
				final String from = (String) testData[item++];
				final boolean inCab = "Cab ".equals(testData[item++]);
				final String validParkPos = (String) testData[item++];
				final String invalidParkPos = (String) testData[item++];
				// Example: an outbound Tail row with A32A.1 gets TRK_SSQ 1. The truck is sent
				// empty into AL, AL31 is rejected with the hint AL32, and AL32 is then confirmed.
				CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {

					@Override
					protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
						IEcn4Context context = inBootstrap.getContext();

						//Dispatch GenCHS = 0
						DomainObjectHandlerTestUtil.setSharedParameterValue(
								inBootstrap.getContext(), "ECPRM1",
								EcParameter.GEN_CHS.getLiteral(), "0");

						//Dispatch Ascend = 0
						DomainObjectHandlerTestUtil.setSharedParameterValue(
								inBootstrap.getContext(), "ECPRM1",
								EcParameter.ASC_DRT.getLiteral(), "0");

						//Dispatch TrkSSQ = 1 when exactly one of cab and outbound holds
						DomainObjectHandlerTestUtil.setSharedParameterValue(
								inBootstrap.getContext(), "ECPRM1",
								EcParameter.TRK_SSQ.getLiteral(), (inCab ^ isOutBound) ? "1" : "0");

						// Sets block type and traffic flow for both AW and AL.
						for (String carmgTZBlock : new String[]{"AW", "AL"}) {
							WorkFlowTestUtil.setYardBlockType(
									carmgTZBlock, 19, inBootstrap.getContext());

							WorkFlowTestUtil.setDriveDirection(
									carmgTZBlock, (ascending) ?
											IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL :
											IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL,
									inBootstrap.getContext());
						}

						//Prepare the move
						TripleValue<IKeyHolder<WorkInstruction>, String, String> move;
						if (isOutBound) {
							//From handled pos to "B20A.1"
							move = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, from, "B20A.1");
						} else {
							//From "B20A.1" to handled pos
							move = new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", from);
						}
						prepareMoves(Arrays.asList(move), context);

						//Dispatch the work instruction to CHE 701
						TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
								new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, !isOutBound);
						// One move dispatched to 701, laden when inbound.
						prepareAndDispatchUTRs(Arrays.asList(dispatch), context);

						//Progress the truck to the AL block
						progressUpdate(CHE_701_NK, "AL", isOutBound ?
								"FORM_TRUCK_EMPTY_TO_ORIGIN" : "FORM_TRUCK_LADEN_TO_DEST", !isOutBound, context);
						assertMessageRequestResponseXPath(
								"<message type='2609'  MSID='8'>" +
										"  <che CHID='701'/>" +
										"</message>",
								"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", context);

						// The prompt must already suggest the valid park position.
						assertMessageRequestResponseXPath(
								"<message type='2609'  MSID='8'>" +
										"  <che CHID='701'/>" +
										"</message>",
								"//position[@type='" + ((isOutBound) ? "from" : "to") +
										"'][@PPOS='" + validParkPos + "']", context);

						// The error text names the rejected slot and the valid one.
						progressUpdateToInvalidTP(CHE_701_NK, invalidParkPos, invalidParkPos, "FORM_CONFIRM_TRUCK_LANE", !isOutBound,
								"'" + invalidParkPos + "' is Invalid, Try: '" + validParkPos + "'", context);

						//Confirm position
						progressUpdateToTP(CHE_701_NK, validParkPos, validParkPos, validParkPos,
								"AL", !isOutBound, true, CAB_1_KEY_HOLDER, context);
					}
				};
				template.initAndExecute();
			}
		}
	}

	/**
	 * Verify dispatching utr to an inbound 2x20 with the block in logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20InboundUTRLogical() {
		//Inbound 2x20
		final String tailContainerToPos = "A03A.1";
		// The tail goes to A03A.1 and parks at AL03 on every row; the rows vary only the cab
		// destination and the expected outcome.
		final String tailContainerTzParkPos = "AL03";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A09A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. TZ moved outside landside track.
				//UTR not on.
				{"A02B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. TZ made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely},

		};

		// Runs the rows once per tail key. The template reads _tailContainerNaturalKey when it
		// executes, so assigning the field after construction still takes effect.
		for (ContainerNaturalKey tailContainerNaturalKey : TAIL_CONTAINER_NATURAL_KEYS) {
			CarmgCacheTemplate template = new InBoundCacheTemplate(
					TestConfiguration.PEELPORT_CARMG,
					testDatas, tailContainerToPos,
					tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL);
			// Must be set before initAndExecute, which starts the rows.
			_tailContainerNaturalKey = tailContainerNaturalKey;
			template.initAndExecute();
		}
		// Restores the default tail key for other tests that read the field.
		_tailContainerNaturalKey = TAIL_CONTAINER_NATURAL_KEYS[0];
	}

	/**
	 * Verify dispatching utr to an inbound 2x20 with the block in anti-logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20InboundUTRAntiLogical() {
		//Inbound 2x20
		final String tailContainerToPos = "A03A.1";
		// Same tail positions as the logical inbound test.
		final String tailContainerTzParkPos = "AL03";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A01A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. TZ moved outside landside track.
				//UTR not on.
				{"A04B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. TZ moved outside landside track.
				{"A04B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 5. TZ made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely}
		};

		// A single run with the default tail key, in anti-logical flow.
		CarmgCacheTemplate template = new InBoundCacheTemplate(
				TestConfiguration.PEELPORT_CARMG,
				testDatas, tailContainerToPos, tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL);
		template.initAndExecute();
	}

	/**
	 * Verify dispatching utr to an outbound 2x20 with the block in logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20OutboundUTRLogical() {
		//Outbound 2x20
		//Set CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL to 0
		System.setProperty(
				"com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL",
				"0");

		// The tail is picked up from A04B.1 at AL04 on every row.
		final String tailContainerToPos = "A04B.1";
		// The property set above is not cleared afterwards.
		final String tailContainerTzParkPos = "AL04";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A04A.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A09A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. Both TZ and container have made it outside landside track - UTR not on.
				{"A02B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. Both TZ and container have made it outside landside track.
				{"A03B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 5. Both TZ and container have made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely}

		};

		// Runs the rows once per tail key, as in the inbound logical test.
		for (ContainerNaturalKey tailContainerNaturalKey : TAIL_CONTAINER_NATURAL_KEYS) {
			CarmgCacheTemplate template = new OutboundCacheTemplate(
					TestConfiguration.PEELPORT_CARMG,
					testDatas, tailContainerToPos,
					tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_LOGICAL);
			_tailContainerNaturalKey = tailContainerNaturalKey;
			template.initAndExecute();
		}
		// Restores the default tail key.
		_tailContainerNaturalKey = TAIL_CONTAINER_NATURAL_KEYS[0];
	}

	/**
	 * Verify dispatching utr to an outbound 2x20 with the block in anti-logical driving direction.
	 */
	@Test(enabled = true)
	public void test2x20OutboundUTRAntiLogical() {
		//Outbound 2x20
		final String tailContainerToPos = "A03A.1";
		// The tail is picked up from A03A.1 at AL03 on every row.
		final String tailContainerTzParkPos = "AL03";

		Object[][] testDatas = new Object[][]{
				//Test case 1. TZ still exists but no valid pos behind, PARKED required.
				{"A03B.1", WhatShouldHappen.UtrRemainAtExistingTP},

				//Test case 2. TZ exists but requires driving to the next tier- UTR not on.
				{"A01A.1", WhatShouldHappen.UtrDriveToNewTPSlot},

				//Test case 3. TZ moved outside landside track.
				//UTR not on.
				{"A04B.1", WhatShouldHappen.UtrExitTZCompletely},

				//Test case 4. TZ made it past the yard block map - sanity test case.
				{"D03A.1", WhatShouldHappen.UtrExitTZCompletely}
		};

		// A single run with the default tail key.
		CarmgCacheTemplate template = new OutboundCacheTemplate(
				TestConfiguration.PEELPORT_CARMG,
				testDatas, tailContainerToPos, tailContainerTzParkPos, IXpsYardBlock.BLOCK_TRAFFIC_FLOW_ANTI_LOGICAL);
		template.initAndExecute();
	}

	// Simulates a container arriving on a UTR. Inside a write action it sets the container's slot
	// to inContainerLocSlot through the cache. It then calls
	// EcOperations.processContainerMovementUpdateTkpsValues reflectively with the TKPS value as a
	// string, null, and the unit. Which truck ends up laden follows from that slot, as the
	// wrong-UTR tests show.
	protected void completeMoveOntoUTR(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder,
									   final int inTkps, @NotNull final String inContainerLocSlot,
									   @NotNull final IEcn4Context inContext) {
		Container unit;
		AbstractWriteAction<IUnit> action = new AbstractWriteAction<IUnit>(inContext) {
			@Override
			protected void run(ActionResult<IUnit> inResult) {
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				IUnit unit = wi.getUnit();
				// A unit that is not a container is returned without any position change.
				if(unit != null && unit.isAContainer()){
					Container container = (Container) unit;
					ContainerPosition containerPosition = container.getContainerPosition();
					IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
					containerPosition.setLocSlot(inContainerLocSlot);
					containerPositionMapper.update(
							containerPosition, Updater.CACHE);
				}
				// The unit leaves the action through the result, for the reflective call below.
				inResult.setResultValue(wi.getUnit());
			}
		};
		ActionResult<IUnit> result = action.execute();
		// Rethrows any failure from inside the write action.
		result.throwExceptionIfExists();
		// The cast assumes the unit is a container.
		unit = (Container) result.getResultValue();
		// The TKPS update is not public, so it is invoked reflectively
		Method processContainerMovementUpdateTkpsValues =
				Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
		processContainerMovementUpdateTkpsValues.setAccessible(true);

		// Operations for the FromCARMGBlock direction.
		EcOperations ecOperations =
				EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, inContext);
		// IllegalAccessException and InvocationTargetException are caught and dropped, so their
		// effect shows only through later assertions.
		try {
			processContainerMovementUpdateTkpsValues.invoke(ecOperations,
					Integer.toString(inTkps), null, unit);
		} catch (IllegalAccessException | InvocationTargetException e) {
		}
	}

	// Inventories the work instruction's container into its planned slot. It sets CARRY_UNDERWAY
	// through the cache, then calls inventoryContainer on an EcOperations subclass that always
	// allows the update and skips updating the che location, always for CHE 701.
	protected void completeInboundMove(@NotNull final IKeyHolder<WorkInstruction> inWi1KeyHolder,
									   @NotNull final IEcn4Context inContext) {
		AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(ActionResult<Void> inResult) throws Ecn4Exception {
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWi1KeyHolder.getKey(), inContext);
				WorkExecution workExecution = wi.getWorkExecution();
				workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, true);
				IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
				workExecutionMapper.update(workExecution, Updater.CACHE);
				// The cast assumes the unit is a container; the assertions below catch null.
				Container cntr = (Container) wi.getUnit();

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertNotNull(cntr);
				// The destination is the work instruction's own slot, such as A03A.1.
				String slot = wi.getLocSlot();
				TestCase.assertNotNull(slot);

				EcOperations operations = new EcOperations(inContext) {
					@Override
					public boolean validateInventoryUpdateAllowed(@NotNull Container inContainer, @NotNull Che inChe, @NotNull String inLocSlot) {
						// Allows every inventory update, whatever container, che or slot.
						return true;
					}

					@Override
					protected boolean updateCheLocation() {
						// Returning false keeps the che's last position unchanged, which the tests
						// rely on when they expect the truck still at its park slot.
						return false;
					}
				};
				// Inventories as a YARD move with the container list and slot; the two nulls and
				// false are passed as shown.
				operations.inventoryContainer(che, Arrays.asList(cntr), slot, null, null, WorkInstructionMoveKind.YARD, false);
			}
		};
		// Rethrows any failure from the write action.
		ActionResult<Void> result = action.execute();
		result.throwExceptionIfExists();
	}

    // Full single-move flow used by testSingleUTR: block AW is rejected twice, then AL is
    // reported, the lane prompt offers AL01, invalid lanes and an occupied lane are tried, a
    // series of valid confirmations ends at AL02, and the completion for the direction follows.
    private void handleSingleUTR(boolean inIsladen,
                                 IEcn4Context inContext) throws Exception {
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

        // Laden means inbound from B20A.1 to A01A.1.
        TripleValue<IKeyHolder<WorkInstruction>, String, String> move =
                inIsladen ?
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", "A01A.1") :
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
        prepareMoves(Arrays.asList(move), inContext);

        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

        // The first wrong-block report carries the current form id.
        progressUpdateToWrongTzBlock(CHE_701_NK, "AW", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);
        // The second report has a null form, so progressUpdateToWrongTzBlock leaves the formId
        // attribute out.
        progressUpdateToWrongTzBlock(CHE_701_NK, "AW", null, inIsladen, inContext);
        progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@type='" + (inIsladen ? "to" : "from") + "'][@PPOS='AL01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

        String validLane = "02";
        String position = "AL02";

        // Every attempt must leave the truck at AL.
        progressUpdateInvalidTP(inIsladen, inContext);

        // PPOS AL01 with lane 02 targets row 02, where the tail container is placed first.
        progressUpdateToValidTpOccupiedByContainer(inIsladen, "AL01", "02", inContext);

        // The final confirmation lands on AL02.
        progressUpdateToValidTP(inIsladen, inContext);

        // Laden only: the cab must be at AL02 and PLANNED.
        verifyContainerPositionAndWiPlanForInbound(inIsladen, "AL02", inContext);

        // Empty only: the load sends the truck toward its destination.
        verifyCheJobStepStateForOutbound(inIsladen, "AL02", inContext);

        // Laden only: simulates the completion.
        simulateCompleteJobForInbound(inIsladen, inContext);
    }

    // Shorter flow used by the disabled extensions test: straight to AL, confirm AL01, then
    // complete.
    private void handleSimpleSingleUTR(boolean inIsladen,
                                       IEcn4Context inContext) throws Exception {
        WorkFlowTestUtil.setYardBlockType("AW", 19, inContext);
        WorkFlowTestUtil.setYardBlockType("AL", 19, inContext);

        TripleValue<IKeyHolder<WorkInstruction>, String, String> move =
                inIsladen ?
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "B20A.1", "A01A.1") :
                        new TripleValue<IKeyHolder<WorkInstruction>, String, String>(CAB_1_KEY_HOLDER, "A01A.1", "B20A.1");
        prepareMoves(Arrays.asList(move), inContext);

        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatch =
                new TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>(CAB_1_KEY_HOLDER, CHE_701_NK, inIsladen);
        prepareAndDispatchUTRs(Arrays.asList(dispatch), inContext);

        progressUpdate(CHE_701_NK, "AL", inIsladen ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN", inIsladen, inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@type='" + (inIsladen ? "to" : "from") + "'][@PPOS='AL01']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "//position[@AREA_TYPE='YardTransTZ']", inContext);

        String validLane = "01";
        String position = "AL01";
        progressUpdateToTP(CHE_701_NK, "AL01", position, "AL01", "AL", inIsladen, true, CAB_1_KEY_HOLDER, inContext);

        verifyContainerPositionAndWiPlanForInbound(inIsladen, "AL01", inContext);

        verifyCheJobStepStateForOutbound(inIsladen, "AL01", inContext);

        simulateCompleteJobForInbound(inIsladen, inContext);
    }

    // Laden only. Setting work execution -500 to CARRY_UNDERWAY must remove one domain model
    // listener from the work execution mapper and leave the truck idle. After the container is put
    // at A01A.1, the work execution must not return to PLANNED, so the wait is expected to run to
    // its limit of 20000.
    private void simulateCompleteJobForInbound(boolean inIsladen,
                                               @NotNull final IEcn4Context inContext) {
        if (!inIsladen) {
            return;
        }

        // The listener count before the update.
        int originalNumberOfListeners = getNumberDomainModelListeners(inContext);

        // A4 completes the move.
        simulateA4SettingMoveStageCarryUnderway(inContext);

        // Example: 5 listeners before must leave 4 after.
        int newNumberListeners = getNumberDomainModelListeners(inContext);

        // Assert that there is one less listener.
        assertEquals(newNumberListeners, originalNumberOfListeners - 1);

        assertBroadcastMessageReceived(CHE_701_NK,
                StateId.get("FORM_TRUCK_IDLE"),
                inContext);

        // A4 completes the container position update.
        simulateA4UpdatingContainerPosition(inContext);

        // The wait returns true only if the work execution returns to PLANNED, which this test
        // expects not to happen.
        boolean waitResult = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                WorkExecution currentWorkExecution = DomainObjectHandlerTestUtil.
                        getDomainObjectByKey(WorkExecution.class,
                                -500L,
                                inContext);
                WorkExecutionMoveStage workExecutionMoveStage = currentWorkExecution.getMoveStageEnum();
                return workExecutionMoveStage == WorkExecutionMoveStage.PLANNED;
            }
        },
        500L,
        20000L);

        // Assert that we have timed out. The work execution is still not planned.
        assertFalse(waitResult);

    }


    // Writes A01A.1 as the cab container's slot through the cache updater.
    private void simulateA4UpdatingContainerPosition(@NotNull final IEcn4Context inContext) {
         AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                Container container = DomainObjectHandlerTestUtil.
                        getDomainObjectByNaturalKey(
                                CAB_CONTAINER_NATURAL_KEY,
                                inContext);
                ContainerPosition containerPosition = container.getContainerPosition();
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                containerPosition.setLocSlot("A01A.1");
                containerPositionMapper.update(containerPosition, Updater.CACHE);
            }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    // Counts the listeners registered on the work execution mapper.
    private int getNumberDomainModelListeners(@NotNull final IEcn4Context inContext) {
        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
        return workExecutionMapper.getDomainModelListeners().length;
    }


    // Sets work execution -500 to CARRY_UNDERWAY through the cache updater.
    private void simulateA4SettingMoveStageCarryUnderway(@NotNull final IEcn4Context inContext) {
        AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkExecution.class,
                        -500L,
                        inContext);
                workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY,
                        true);
                IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                workExecutionMapper.update(workExecution, Updater.CACHE);
            }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }


    // Empty case only: loading the cab at the slot with TKPS value 1 must make CHE 701 laden, with
    // job step TO_ROW_TO_DROP_CNTR.
    private void verifyCheJobStepStateForOutbound(boolean inIsladen,
                                                  String inLocSlot,
                                                  @NotNull IEcn4Context inContext) {
        if (!inIsladen) {
            completeMoveOntoUTR(CAB_1_KEY_HOLDER, 1, inLocSlot, inContext);

            assertBroadcastMessageReceived(CHE_701_NK,
                    StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                    inContext);

            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
            assertNotNull(che);

            CheECState ecState = che.getECState();
            assertNotNull(ecState);

            assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
        }
    }

    // Puts the tail container in AL02, expects the confirmation to be refused with the
    // occupied-by-container message, then moves the tail to AW12 and checks that it is there.
    private void progressUpdateToValidTpOccupiedByContainer(boolean inIsladen,
                                                            String inPosition,
                                                            String inLane,
                                                            IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        // The three-argument updateContainerPosition is used here, without location type or
        // updater.
        DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey,
                "AL02",
                inContext);

        progressUpdateToInvalidTP(CHE_701_NK,
                inPosition,
                inLane,
                "FORM_CONFIRM_TRUCK_LANE",
                inIsladen,
                "Row '02' is already occupied by Container '" + _tailContainerNaturalKey.toString() + "'",
                inContext);

        // Moving the tail away frees row 02 for the valid confirmations that follow.
        DomainModelTestUtil.updateContainerPosition(_tailContainerNaturalKey,
                "AW12",
                inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_tailContainerNaturalKey, inContext);
        assertNotNull(container);
        String locSlot = container.getLocSlot();
        assertNotNull(locSlot);
        assertEquals("AW12", locSlot);
    }


    private void progressUpdateToValidTpOccupiedByUTR(boolean inIsladen,
                                                      String inPosition,
                                                      String inLane,
                                                      IEcn4Context inContext)
            throws SAXException, IOException, XpathException {

        Che blockingChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_702_NK, inContext);
        assertNotNull(blockingChe);

        prepareUTR(blockingChe, inContext);

        CheECState cheECState = blockingChe.getCheECState();

        DomainModelTestUtil.update(cheECState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "AL02"), inContext);

        progressUpdateToInvalidTP(CHE_701_NK,
                                  inPosition,
                                  inLane,
                                  "FORM_CONFIRM_TRUCK_LANE",
                                  inIsladen,
                                  "Row '02' is already occupied by CHE '702'",
                                  inContext);

        DomainModelTestUtil.update(cheECState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "AW10"), inContext);
    } //Cab Truck Work Instruction.


    // Confirms seven position and lane combinations in turn; each row gives PPOS, lane and
    // expected position. Example: PPOS AL05 with lane 2 expects AL02, so the lane decides the row,
    // and a null lane leaves the lane attribute out. progressUpdateToTP rolls back all but the
    // last, so only AL02 remains.
    private void progressUpdateToValidTP (boolean inIsladen, IEcn4Context inContext ) throws SAXException, IOException, XpathException {
        // ASC_DRT 2 applies to these confirmations and stays set afterwards.
        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.ASC_DRT.getLiteral(), Integer.toString(2));
        Object[] validPositions = {
                Arrays.asList("AL01", "02", "AL02"),
                Arrays.asList("AL05", "03", "AL03"),
                Arrays.asList("AL05", "2", "AL02"),
                Arrays.asList("AL05", "AL03", "AL03"),
                Arrays.asList("AL05", "AL02.1", "AL02"),
                Arrays.asList("AL03", null, "AL03"),
                Arrays.asList("AL02.1", null, "AL02")
        };
        int index = 0;
        for (Object validPosition : validPositions) {
            index++;
            @SuppressWarnings("unchecked")
            List<String> validPositionList = (List<String>) validPosition;
            String pPos = validPositionList.get(0);
            String lane = validPositionList.get(1);
            String expectedPosition = validPositionList.get(2);
            // isLast is true only for the seventh row.
            boolean isLast = index == validPositions.length;
            // The truck is expected to start from AL each time, which the rollback after each
            // earlier attempt restores.
            progressUpdateToTP(CHE_701_NK, pPos, lane, expectedPosition, "AL", inIsladen, isLast, CAB_1_KEY_HOLDER, inContext);
        }
    }

    // Sends eleven invalid position and lane combinations, each with its expected error text. None
    // of them may change the truck's position, which stays AL.
    private void progressUpdateInvalidTP (boolean inIsladen, IEcn4Context inContext) throws SAXException, IOException, XpathException {
        Object[] invalidPositions = {
                Arrays.asList("AL01", "05", "'AL05' is Invalid, Try: 'AL01,AL02'"),
                Arrays.asList("AL01", "bad", "'bad' is an invalid lane"),
                Arrays.asList("AL02", "", "'' is an invalid lane"),
                Arrays.asList("AL02", " ", "' ' is an invalid lane"),
                Arrays.asList("", "AW02", "'AW02' is an invalid lane"),
                Arrays.asList("AW02", null, "'AW02' is an invalid lane"),
                Arrays.asList("AL05", null, "'AL05' is Invalid, Try: 'AL01,AL02'"),
                Arrays.asList("bad", null, "'bad' is an invalid lane"),
                Arrays.asList("A01A.1", null, "'A01A.1' is an invalid lane"),
                Arrays.asList(" ", null, "' ' is an invalid lane"),
                Arrays.asList("", null, "'' is an invalid lane"),
        };
        for (Object invalidPosition : invalidPositions) {
            @SuppressWarnings("unchecked")
            List<String> invalidPositionList = (List<String>) invalidPosition;
            String pPos = invalidPositionList.get(0);
            String lane = invalidPositionList.get(1);
            String errorString = invalidPositionList.get(2);
            // Every attempt runs from the lane prompt form.
            progressUpdateToInvalidTP(CHE_701_NK, pPos, lane, "FORM_CONFIRM_TRUCK_LANE", inIsladen, errorString, inContext);
        }
    }

    // Laden only: the cab container must be at the given slot, and work execution -500 must be
    // PLANNED.
    private void verifyContainerPositionAndWiPlanForInbound(final boolean inIsladen, final String inPosition, IEcn4Context inContext) {
        if(inIsladen) {
            Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CAB_CONTAINER_NATURAL_KEY, inContext);
            assertNotNull(container);
            assertEquals(inPosition, container.getLocSlot());
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -500L, inContext);
            assertNotNull(workInstruction);
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            assertNotNull(workExecutionMoveStage);
            assertEquals(WorkExecutionMoveStage.PLANNED, workExecutionMoveStage);
        }
    }

    // General version for any container and key: the container's slot and the work execution's
    // stage must match, when laden.
    private void verifyContainerPositionAndWiPlanForInbound(final boolean inIsladen, final String inPosition, Container inContainer, Long inWiGkey, WorkExecutionMoveStage inExpectedMoveStage, IEcn4Context inContext) {
        if(inIsladen) {
            assertNotNull(inContainer);
            assertEquals(inPosition, inContainer.getLocSlot());
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWiGkey, inContext);
            assertNotNull(workInstruction);
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
            assertNotNull(workExecutionMoveStage);
            assertEquals(inExpectedMoveStage, workExecutionMoveStage);
        }
    }
    // Reports the given position with action B, adding formId only when the form is not blank. The
    // truck must be in the to-row state for its load before and after, receive the lane prompt,
    // show a work count of 1 and a position starting with inPosition, and end with last position
    // inPosition, such as AL.
    private void progressUpdate (@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @NotNull String inExistingForm, boolean inIsLaden, @NotNull IEcn4Context inContext)
            throws Exception {
        String inputMsg = "<message type='2630' "+ (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") +" MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + "'/>" +
                "  </che>" +
                "</message>";

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        assertEquals(inIsLaden ? "is Laden" : "is not laden", inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        // Any position report handled here must lead to the lane prompt.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);

        String pingMessage = "<message type='2609' MSID='8'><che CHID='" + inCheNaturalKey + "'/></message>";
        assertMessageRequestResponseXPath(pingMessage, "//work[@count='1']", inContext);
        // starts-with lets the block AL match a slot such as AL03.
        assertMessageRequestResponseXPath(pingMessage, "//position/@PPOS[starts-with(., '" + inPosition + "')]", inContext);

        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals(inPosition, ecState.getLastYardPosition());
    }

    // Reports a wrong zone block for CHE 701. It expects the invalid-zone error for AW, the
    // unchanged to form, the unchanged job step and the unchanged last position.
    private void progressUpdateToWrongTzBlock (@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @Nullable String inExistingForm, boolean inIsLaden, @NotNull IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        // The position before the report is saved, to show that the rejection does not move the
        // truck.
        final String existingLastPosition = ecState.getLastYardPosition();
        String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + "'/>" +
                "  </che>" +
                "</message>";
        // The error text names AW, so callers must pass AW.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Invalid transfer zone AW: Drive to supplied TZ block')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId = '" + (inIsLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN") + "']", inContext);
        Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che2);
        final CheECState ecState2 = che.getECState();
        assertNotNull(ecState2);
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState2.getJobStepStateEnum());
        assertEquals(ecState2.getLastYardPosition(), existingLastPosition);
    }

    // Confirms a transfer point from the lane prompt. It checks the starting state, expects the
    // at-destination or at-origin form, and checks that the job and the che now show
    // inExpectedPosition with the at-row job step. When inIsLast is false, it then puts everything
    // back so that another confirmation can be tried.
    private void progressUpdateToTP(@NotNull CheNaturalKey inCheNaturalKey,
                                    @NotNull String inPosition,
                                    @Nullable String inLane,
                                    @NotNull String inExpectedPosition,
                                    @NotNull String inExpectedChePosition,
                                    boolean inIsLaden,
                                    boolean inIsLast,
                                    @NotNull IKeyHolder<WorkInstruction> inFirstWorkInstruction,
                                    @NotNull IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        // The current state is captured before the confirmation so that it can be restored for the
        // next attempt.
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheNaturalKey);
        StateId currentState = stateMachine.getCurrentState();
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inFirstWorkInstruction.getKey(), inContext);
        WorkExecution workExecution = wi.getWorkExecution();
        // The move stage is saved for the same rollback.
        Long existingMoveStage = workExecution.getMoveStage();
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        // Example: after progressUpdate to AL, inExpectedChePosition must be AL.
        assertEquals(String.format("Expected position %s but was %s", inExpectedChePosition, ecState.getLastYardPosition()), inExpectedChePosition, ecState.getLastYardPosition());
        String inputMsg = "<message type='2630' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + (inLane != null ? "' lane='" + inLane : "") + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // A laden truck reaches its destination, an empty one its origin.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId = '" + (inIsLaden ? "FORM_TRUCK_LADEN_AT_DEST" : "FORM_TRUCK_EMPTY_AT_ORIGIN") + "']", inContext);
        // Only 701 and 702 are covered; any other key gets the 702 request.
        String xmlRdtPingMessage = inCheNaturalKey.equals(CheNaturalKey.get("701")) ?
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>" :
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='702'/>" +
                        "</message>";
        // Example: PPOS AL05 with lane 2 must show AL02.
        assertMessageRequestResponseXPath(xmlRdtPingMessage, "//position[@PPOS='" + inExpectedPosition + "']", inContext);
        assertEquals(inIsLaden ? JobStepStatus.AT_ROW_TO_DROP_CNTR : JobStepStatus.AT_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        // The che's last position must be the confirmed slot.
        assertEquals(String.format("Expected position was %s but was %s", inExpectedPosition, ecState.getLastYardPosition()), inExpectedPosition, ecState.getLastYardPosition());
        if(inIsLaden) {
            wi.getContainer();
        }

        // When more attempts follow, it restores the state from before the confirmation: last
        // position AL, the to-row job step, the saved state machine state, and both saved move
        // stages. It then waits for the lane form broadcast.
        if (!inIsLast) {
            // The fields are written directly, so no mapper update or event is produced.
            Ecn4Util.setValue(ecState, "_lastPosition", "AL");
            JobStepStatus desiredJobStepStatus = inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR;
            Ecn4Util.setValue(ecState, "_jobStepState", (long) desiredJobStepStatus.ordinal());
            Ecn4Util.setValue(stateMachine, "_currentState", currentState);
            Ecn4Util.setValue(workExecution, "_moveStage", existingMoveStage);
            Ecn4Util.setValue(workExecution, "_confMoveStage", existingMoveStage);
            assertBroadcastMessageReceived(inCheNaturalKey, StateId.get("FORM_CONFIRM_TRUCK_LANE"), inContext);

        }
    }

    // Sends a confirmation that must be rejected. The state checks and the follow-up request
    // always use CHE 701, which must be at AL in the to-row state before and after, still showing
    // the lane prompt.
    private void progressUpdateToInvalidTP (@NotNull CheNaturalKey inCheNaturalKey, @NotNull String inPosition, @Nullable String inLane, @NotNull String inExistingForm, boolean inIsLaden, @NotNull String inErrorString, @NotNull IEcn4Context inContext)
            throws SAXException, IOException, XpathException {
        // A null lane leaves the lane attribute out; an empty string sends lane=''.
        String inputMsg = "<message type='2630' " + (StringUtils.isNotBlank(inExistingForm) ? "formId='" + inExistingForm + "'" : "") + " MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey + "' action='B'>" +
                "    <position PPOS='" + inPosition + (inLane != null ? "' lane='" + inLane : "") + "' CHID='" + inCheNaturalKey + "' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();
        assertNotNull(ecState);
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals("AL", ecState.getLastYardPosition());

        // The XPath literal uses double quotes because the error texts contain single quotes, such
        // as 'bad' is an invalid lane. An error text containing a double quote would break the
        // expression.
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,\"" + inErrorString + "\")]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>", "/message[@formId = 'FORM_CONFIRM_TRUCK_LANE']", inContext);
        assertEquals(inIsLaden ? JobStepStatus.TO_ROW_TO_DROP_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, ecState.getJobStepStateEnum());
        assertEquals("AL", ecState.getLastYardPosition());
    }

    // Dispatches each work instruction alone to its own truck. prepareUTR runs only when the truck
    // differs from the previous entry's, so [701, 702] prepares both and [701, 701] prepares 701
    // once. No containers are placed and no broadcast is checked.
    private void prepareAndDispatchSeperateUTRs(@NotNull final List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, final @NotNull IEcn4Context inContext) throws Ecn4Exception {
        prepareRMG(inContext);
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey previousNaturalKey = null;
        for (final TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> dispatchDetail : inDispatch) {
            final CheNaturalKey utrNK = dispatchDetail.getSecond();
            assertNotNull(utrNK);
            // Only consecutive entries are compared, so [701, 702, 701] prepares 701 twice.
            if(previousNaturalKey == null || !previousNaturalKey.equals(utrNK)) {
                Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
                assertNotNull(utr);
                prepareUTR(utr, inContext);
            }
            IKeyHolder<WorkInstruction> wiKey = dispatchDetail.getFirst();
            dispatchRequestProcessor.dispatch(utrNK, Arrays.asList(wiKey), null);
            previousNaturalKey = utrNK;
        }
    }

    // Prepares the RMG and the first entry's truck, then dispatches every key in the list to that
    // truck in one call; later entries' trucks are ignored. When the first entry is laden, the
    // containers are placed on carriage positions 1, 3, 5 and so on. Finally the broadcast
    // matching the load state is checked. An empty list throws.
    private void prepareAndDispatchUTRs(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>> inDispatch, final @NotNull IEcn4Context inContext) throws Ecn4Exception {
        prepareRMG(inContext);
        TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> firstDispatchDetails = inDispatch.get(0);
        CheNaturalKey utrNK = firstDispatchDetails.getSecond();
        assertNotNull(utrNK);
        final Che utr = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(utrNK, inContext);
        assertNotNull(utr);
        prepareUTR(utr, inContext);
        List<IKeyHolder<WorkInstruction>> wiKeys = ImmutableList.copyOf(
                Iterables.transform(inDispatch,
                        new Function<TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean>, IKeyHolder<WorkInstruction>>() {
                            @Override
                            public IKeyHolder<WorkInstruction> apply(TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> inIKeyHolderCheNaturalKeyBooleanTripleValue) {
                                return inIKeyHolderCheNaturalKeyBooleanTripleValue.getFirst();
                            }
                        })
        );
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        dispatchRequestProcessor.dispatch(utrNK, wiKeys, null);
        // The first entry's flag decides the load for the whole list.
        boolean isLaden =  firstDispatchDetails.getThird();
        int nextPositionOnCarriage = 1;
        for (TripleValue<IKeyHolder<WorkInstruction>, CheNaturalKey, Boolean> placeOnUtrLoop : inDispatch) {
            IKeyHolder<WorkInstruction> workInstructionIKey = placeOnUtrLoop.getFirst();
            assertNotNull(workInstructionIKey);
            assertNotNull(placeOnUtrLoop.getThird());
            if(isLaden) {
                placeContainerOntoUTR(workInstructionIKey, nextPositionOnCarriage, utrNK, inContext);
                // Example: two keys give positions 1 and 3.
                nextPositionOnCarriage += 2;
            }
        }
        assertBroadcastMessageReceived(utrNK, StateId.get(isLaden ? "FORM_TRUCK_LADEN_TO_DEST" : "FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
    }

    // Loads a container onto the UTR through CHE 720: a type 2630 message with action A from
    // FORM_IDLE names the container, and one with action C gives position NO_SLOT with the UTR's
    // CHID and JPOS FWD. The TKPS update then runs reflectively with the carriage position.
    protected void placeContainerOntoUTR(IKeyHolder<WorkInstruction> inWorkInstructionIKey, int inNextPositionOnCarriage, CheNaturalKey inUtrNaturalKey, IEcn4Context inContext) {
        Method processContainerMovementUpdateTkpsValues = Ecn4Util.findMethod(EcOperations.class, "processContainerMovementUpdateTkpsValues");
        processContainerMovementUpdateTkpsValues.setAccessible(true);
        // Operations for the FromCARMGBlock direction.
        EcOperations ecOperations = EcOperations.getECOperations(CarmgDirectionKind.FromCARMGBlock, inContext);
        WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKey.getKey(), inContext);
        assert (wi != null);
        Container container = wi.getContainer();
        String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='" + container.getEquipmentId() + "'/>" +
                "  </che>" +
                "</message>";
        // Only a non-null reply is required; its content is not checked.
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
        inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID='" + container.getEquipmentId() + "'>" +
                "      <position PPOS='NO_SLOT' CHID='" + inUtrNaturalKey.toString() + "' JPOS='FWD'  />" +
                "    </container>" +
                "  </che>" +
                "</message>";
        final Document outputMessage1 = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage1);
        // The carriage position travels as a string, for example "3".
        try {
            processContainerMovementUpdateTkpsValues.invoke(ecOperations, Integer.toString(inNextPositionOnCarriage), null, container);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Ignore exception
        }
    }

  // Turns the CHE into a truck by writing kind and operating mode ordinals into its fields, sets
  // its last position to Y:, then logs it in and makes it available. Calling it on a truck parked
  // elsewhere, such as TTX01, moves that truck's recorded position away.
  private void prepareUTR(Che inUtr, IEcn4Context inContext) {
    //Get UTR Name
    CheNaturalKey utrNK = inUtr.getNaturalKey();

    //Make UTR as Truck as well as add operating mode as Truck
    Ecn4Util.setValue(inUtr, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
    Ecn4Util.setValue(inUtr, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));

    //Set the last position as Y:
    CheECState cheECState = inUtr.getCheECState();
    Ecn4Util.setValue(cheECState, "_lastPosition", "Y:");
    
    // login the truck UTR and make it available
    loginEquipment(utrNK, inContext);
    becomeAvailableTruckEquipment(utrNK, inContext);
  }

  // Same as prepareUTR, except that the last position is TTX01, so the truck holds that slot.
  private void prepareUTRInTTX(Che inUtr, IEcn4Context inContext) {
    //Get UTR Name
    CheNaturalKey utrNK = inUtr.getNaturalKey();

    //Make UTR as Truck as well as add operating mode as Truck
    Ecn4Util.setValue(inUtr, "_cheKind", Long.valueOf(CheKind.TRUCK.ordinal()));
    Ecn4Util.setValue(inUtr, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));

    //Set the last position as TTX01
    CheECState cheECState = inUtr.getCheECState();
    Ecn4Util.setValue(cheECState, "_lastPosition", "TTX01");
    
    // login the truck UTR and make it available
    loginEquipment(utrNK, inContext);
    becomeAvailableTruckEquipment(utrNK, inContext);
  }

  // Sends the type 2632 availability message from FORM_TRUCK_UNAVAILABLE with AVAL A and TRAL Y;
  // only a non-null reply is required.
  private void becomeAvailableTruckEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
    String inputMsg = "<message type=\'2632\' formId=\'FORM_TRUCK_UNAVAILABLE\' MSID=\'8\'>" +
        "  <che CHID=\'" + inEqid + "\' TRAL=\'Y\'>" +
        "    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'>" +
        "      <pool name=\'UNASSIGNED\'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * @param inMoves List of "WorkInstructionKey",  "FromSlot", and "ToSlot".
   */
  private void prepareMoves(@NotNull List<TripleValue<IKeyHolder<WorkInstruction>, String, String>> inMoves, @NotNull IEcn4Context inContext) {
    //Create Cab and Tail Containers
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, CAB_1_KEY, CAB_CONTAINER_NATURAL_KEY, UN_USED_POSITION_1);
    // Both containers are created at their unused starting positions if absent; the third
    // container is never created here.
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, TAIL_2_KEY, _tailContainerNaturalKey, UN_USED_POSITION_2);

    // Moves are bound to containers by their place in the list, not by key: the first to the cab,
    // the second to the tail, the third to the third container. A fourth move would throw
    // ArrayIndexOutOfBoundsException.
    ContainerNaturalKey[] containerNaturalKeys = new ContainerNaturalKey[]{CAB_CONTAINER_NATURAL_KEY, _tailContainerNaturalKey, _thirdContainerNaturalKey};
    int index = -1;
    for (TripleValue<IKeyHolder<WorkInstruction>, String, String> move : inMoves) {
      index = index + 1;

      ContainerNaturalKey containerNaturalKey = containerNaturalKeys[index];
      Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
      assert container != null;
      IKeyHolder<WorkInstruction> workInstructionIKey = move.getFirst();
      assert workInstructionIKey != null;
      String fromSlot = move.getSecond();
      assert fromSlot != null;
      String toSlot = move.getThird();
      assert toSlot != null;
      // The work execution and the work instruction are created under the same key.
      DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkExecution.class);
      DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkInstruction.class);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);
      // The sequence is (-key % 25) + 1. Key -500 gives 500 % 25 = 0, so 1; -501 gives 2; -502
      // gives 3. Keys 25 apart share a sequence.
      long sequence = (-workInstructionIKey.getKey() % 25) + 1;
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1)), inContext);
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, toSlot), inContext);
      // Every move prepared here is a YARD move.
      DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
      // The container is put at its from-slot in the yard before prepareMove plans it to the
      // to-slot.
      DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromSlot, AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);
      WorkFlowTestUtil.prepareMove(containerNaturalKey, fromSlot, workInstructionIKey, toSlot, inContext);
      
    }
  }

  /**
   * @param inMove      One work-instruction "WorkInstructionKey",  "FromSlot", and "ToSlot".
   */
  private void prepareVesselMove(@NotNull TripleValue<IKeyHolder<WorkInstruction>, String, String> inMove, long inContainerGkey, @NotNull ContainerNaturalKey inContainerNaturalKey, boolean inIsVesselLoad, @NotNull IEcn4Context inContext) {
    //Create the Container
    WorkFlowTestUtil.createNewContainerIfNotExist(inContext, inContainerGkey, inContainerNaturalKey, UN_USED_POSITION_1);

    // Prepares one vessel move for any container key, with the same sequence rule as prepareMoves.
    // It does not move the container to the from-slot, so callers of discharge moves set the
    // vessel position themselves.
    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
    assert container != null;
    IKeyHolder<WorkInstruction> workInstructionIKey = inMove.getFirst();
    assert workInstructionIKey != null;
    String fromSlot = inMove.getSecond();
    assert fromSlot != null;
    String toSlot = inMove.getThird();
    assert toSlot != null;
    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkExecution.class);
    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, workInstructionIKey.getKey(), WorkInstruction.class);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey()), inContext);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey()), inContext);
    long sequence = (-workInstructionIKey.getKey() % 25) + 1;
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, sequence), inContext);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, Double.valueOf(1)), inContext);
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, toSlot), inContext);
    // A load gets move kind LOAD, anything else DSCH.
    DomainModelTestUtil.update(workInstructionIKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inIsVesselLoad ? WorkInstructionMoveKind.LOAD.name() : WorkInstructionMoveKind.DSCH.name()), inContext);
    WorkFlowTestUtil.prepareMove(inContainerNaturalKey, fromSlot, workInstructionIKey, toSlot, inContext);
  }

  /**
   * Login the equipment
   */
  private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
    // Sends a type 2632 FORM_LOGIN message with AVAL L; only a non-null reply is required.
    String inputMsg = "<message type=\'2632\' formId=\'FORM_LOGIN\' MSID=\'8\'>"
        + "  <che CHID=\'" + inEqid.toString() + "\'>"
        + "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>"
        + "      <pool name=\'UNASSIGNED\'/>"
        + "    </user>"
        + "  </che>"
        + "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /**
   * Prepare CHE 720 as an RMG, log it in and make it available.
   */
  private void prepareRMG(@NotNull IEcn4Context inContext) {
    //Get CHE720's handle
    Che che720 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
    // CHE 720 becomes an RMG that requires a handler, with its pow reference cleared and pow set
    // to 0, and is then logged in and made available. placeContainerOntoUTR sends its messages as
    // CHID 720.
    assertNotNull(che720);
    Ecn4Util.setValue(che720, "_cheKind", Long.valueOf(CheKind.RMG.ordinal()));
    Ecn4Util.setValue(che720, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
    Ecn4Util.setValue(che720, "_powRef", null);
    Ecn4Util.setValue(che720, "_pow", 0L);

    // login the CHE (RMG720) and make it available
    loginRMG(inContext, che720.getShortName());
    // Uses the short name as the CHID in both messages.
    becomeAvailableRMG(inContext, che720.getShortName());
  }

  // Logs in by short name through loginEquipment.
  private void loginRMG(@NotNull IEcn4Context inContext, @NotNull String inCheId) {
    loginEquipment(CheNaturalKey.get(inCheId), inContext);
  }

  // Sends the type 2632 availability message from FORM_UNAVAILABLE; only a non-null reply is
  // required.
  private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
    String inputMsg = "<message type=\'2632\' formId=\'FORM_UNAVAILABLE\' MSID=\'8\'>" +
        "  <che CHID=\'" + inCheId + "\'>" +
        "    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'>" +
        "      <pool name=\'UNASSIGNED\'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    Document outputMessage = sendRequest(inputMsg, inContext);
    assertNotNull(outputMessage);
  }

  /*
    Logs in the straddles numbered from inStartCheNum up to inNumberofChes.
  */
  private void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
    // The second argument is the last number, not a count: (1, 1) logs in S001 only, and (2, 3)
    // logs in S002 and S003.
    for (int cheNumber = inStartCheNum; cheNumber <= inNumberofChes; cheNumber++) {
      CheNaturalKey cheId = CheNaturalKey.get(String.format(STRADDLE_PATTERN, cheNumber));
      assertloginStraddle(inContext, cheId);
    }
  }

  private void assertloginStraddle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws SAXException, IOException, XpathException {
    String cheID = inCheNaturalKey.value();
    // first, login,
    String inputMsg = "<message type=\'2632\' MSID=\'2\' formId=\'FORM_LOGIN\'>" +
        "  <che CHID=\'" + cheID + "\'>" +
        "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>" +
        "      <pool name=\'UNASSIGNED\'/>" +
        "    </user>" +
        "  </che>" +
        "</message>";

    // Login must give the unavailable form.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId=\'FORM_UNAVAILABLE\']", inContext);

    // second, become available,
    String inputMsg1 = "<message type=\'2632\' MSID=\'8\' formId=\'FORM_UNAVAILABLE\'>" +
        "  <che CHID=\'" + cheID + "\'>" +
        "    <user AVAL=\'A\'/>" +
        "  </che>" +
        "</message>";

    // Becoming available must give the job list.
    assertMessageRequestResponseXPath(inputMsg1, "/message[@formId=\'FORM_JOB_LIST\']", inContext);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);

    CheECState ecState = che.getECState();
    // The straddle must end IDLE and WORKING.
    assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
    assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
  }

  // Expects a FORM_DISPATCH broadcast, no error, and exactly one work item for the CHE.
  protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
    assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_DISPATCH"), inContext);
    assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "//displayMsg[contains(.,\'No Error\')]", inContext);
    assertMessageRequestResponseXPath(getclientPingMessage(inCheID), "/message/che/work[@count=\'1\']", inContext);
  }

  // Builds the 2609 request for the given CHID.
  private String getclientPingMessage(@NotNull String inTTId) {
    return "<message type=\'2609\'  MSID=\'8\'>" +
        "  <che CHID=\'" + inTTId + "\'/>" +
        "</message>";
  }


  // Creates inNumberofChes copies of CHE 150 of the given kind; trucks also get a chassis.
  private void createChes(final int inNumberofChes, IEcn4Context inContext, final long inPKeyOffset, final String inNamePattern, final CheKind inCheKind) {
    // Uses CHE 150 as a template. It converts CHE 150's own kind and operating mode, then adds
    // inNumberofChes copies with keys offset+n and names from the pattern: offset 2000 with S%03d
    // gives S001 with key 2001. Each copy gets its own CheECState, and trucks also get a chassis.
    AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
      @Override
      protected void run(ActionResult<Void> inResult) {
        CheHandler cheHandler = new CheHandler(inContext);
        final Che che = cheHandler.getCheByNaturalKey(CheNaturalKey.get("150"));
        TestCase.assertNotNull("che does not exist", che);
        DomainModelTestUtil.convertCheKind(che.getNaturalKey(), inCheKind, inContext);
        // Straddles require a handler; trucks get the truck mode; other kinds keep their mode.
        if (CheKind.STRAD.equals(inCheKind)) {
          Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.REQUIRE_HANDLER.ordinal()));
        } else if (CheKind.TRUCK.equals(inCheKind)) {
          Ecn4Util.setValue(che, "_cheOperatingMode", Long.valueOf(CheOperatingMode.TRUCK.ordinal()));
        }

        ICheMapper cheMapper = inContext.getCheMapper();
        for (int cheNumber = 1; cheNumber <= inNumberofChes; cheNumber++) {
          // Each copy is made from the converted CHE 150 through replicate with 0.
          IDomainObject newChe = che.replicate(0);
          long pKey = inPKeyOffset + cheNumber;
          Ecn4Util.setValue(newChe, "_key", Long.valueOf(pKey));
          String cheName = String.format(inNamePattern, cheNumber);
          Ecn4Util.setValue(newChe, "_entityName", cheName);
          Ecn4Util.setValue(newChe, "_shortName", cheName);
          Ecn4Util.setValue(newChe, "_fullName", cheName);
          // The replicated flag is cleared before the copy is added.
          Ecn4Util.setValue(newChe, "_replicated", false);
          cheMapper.add((Che) newChe, Updater.ECN4);
          // The EC state shares the copy's key and is linked to it through a field write.
          CheECState cheECState = DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, pKey, CheECState.class);
          Ecn4Util.setValue(newChe, "_cheECStateRef", cheECState);
          if (CheKind.TRUCK.equals(inCheKind)) {
            String chassisName = String.format(CHASSIS_PATTERN, cheNumber);
            ContainerNaturalKey chassisNaturalKey = ContainerNaturalKey.get(chassisName);
            // The chassis key is the truck key plus 100, for example 2101, and the chassis starts
            // at TTX01.
            WorkFlowTestUtil.createNewContainer(inContext, pKey + 100, ContainerNaturalKey.get(chassisName), "TTX01");
            prepareChassis(chassisNaturalKey, inContext);
          }
        }
      }

      // Gives the container equipment type 40CZ and q-equipment type C, then asserts that it now
      // counts as a chassis.
      private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext2) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext2);
        TestCase.assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext2);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext2);
        TestCase.assertTrue(container.isChassis());
      }
    };
    ActionResult<Void> result = creatChes.execute();
    result.throwExceptionIfExists();
  }

  // Sends CHE 701 to PPOS TTX with the given lane under the given form. On success the reply must
  // carry no error and location TTX01, and the truck's last position must be TTX01. On refusal the
  // message must name 702 as the holder of TTX01, and the last position must differ.
  private void assertTruckRegistersInTTX(@NotNull String inFormState, @NotNull String inLane, boolean inRegisterSuccess, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
    String inputMsg = "<message type=\'2630\' formId=\'" + inFormState + "\' MSID=\'8\'>" +
        "  <che CHID=\'" + CHE_701_NK + "\' action=\'B\'>" +
        "    <position PPOS=\'TTX\' lane=\'" + inLane + "\'/>" +
        "  </che>" +
        "</message>";
    XmlTree outputMessage = processRequest(inputMsg, inContext);
    assertNotNull(outputMessage);

    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_701_NK, inContext);
    assertNotNull(che);
    // Read after the request, so it reflects the outcome.
    CheECState ecState = che.getCheECState();

    if (inRegisterSuccess) {
      assertXPath("//displayMsg[contains(.,'No Error')]", outputMessage.getTreeString());
      assertXPath("//che[@location=\'TTX01\']", outputMessage.getTreeString());
      assertEquals("TTX01", ecState.getLastYardPosition());
    } else {
      assertXPath("//displayMsg[contains(.,'The slot TTX01 is already occupied by 702')]", outputMessage.getTreeString());
      assertNotEquals("TTX01", ecState.getLastYardPosition());
    }
  }

  // Reports the truck at K31 under the empty-to-origin form, which must give the at-origin form.
  private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
    assertNotNull(che);
    String cheID = inCheNaturalKey.value();
    // drive empty to the quay position
    String inputMsg = "<message type=\'2630\' formId=\'FORM_TRUCK_EMPTY_TO_ORIGIN\' MSID=\'8\'>" +
        "  <che CHID=\'" + cheID + "\' action=\'B\'>" +
        "    <position PPOS=\'K31\'/>" +
        "  </che>" +
        "</message>";
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId=\'FORM_TRUCK_EMPTY_AT_ORIGIN\']", inContext);
  }
}
