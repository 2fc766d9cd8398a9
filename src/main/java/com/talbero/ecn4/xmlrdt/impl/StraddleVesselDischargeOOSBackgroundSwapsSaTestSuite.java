/*
 * Runs TestNG scenarios in which straddle carriers are dispatched to vessel discharge moves at
 * point of work K31. Containers are then reported discharged from the vessel, and after a wait the
 * job each straddle reports is checked against an expected container. Each scenario sets up the
 * crane, queue, shift and a shared parameter, then creates, configures and logs in straddles,
 * creates moves with containers, dispatches straddles, drives some to the quay and sends
 * vesselDischarge events. The order of these steps varies by scenario. Rows are TestConfig
 * records; expectations are SmallTestConfig pairs checked by validateConfig.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * The goal of this suite is to test the functionality out-of-swapping the discharge containers in the straddle.
 *
 */
@Test(groups = "xmlrdt")
public class StraddleVesselDischargeOOSBackgroundSwapsSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Straddle natural keys are numeric strings because createStraddles parses each key's string
     * form with Long.parseLong to get the new Che's id; a non-numeric key would throw
     * NumberFormatException there.
     */
    private static final CheNaturalKey CHE_701_NK = CheNaturalKey.get("701");
    private static final CheNaturalKey CHE_702_NK = CheNaturalKey.get("702");
    private static final CheNaturalKey CHE_703_NK = CheNaturalKey.get("703");
    private static final CheNaturalKey CHE_704_NK = CheNaturalKey.get("704");
    private static final CheNaturalKey CHE_705_NK = CheNaturalKey.get("705");
    private static final CheNaturalKey CHE_706_NK = CheNaturalKey.get("706");
    private static final CheNaturalKey CHE_707_NK = CheNaturalKey.get("707");
    private static final CheNaturalKey CHE_708_NK = CheNaturalKey.get("708");
    /**
     * K31 names the point of work, the crane Che looked up by the same value in prepareCrane and
     * dischargeContainers, the pool assigned in prepareStraddles and the PPOS sent in
     * assertDriveEmptyToQuay.
     */
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    /**
     * The padding is removed with trim() before the work queue lookup in prepareCrane, so only the
     * trimmed text is used as the key.
     */
    private static final String QUEUE = " yard-Admin ";
    /**
     * Each key's long value becomes the id of the WorkInstruction and WorkExecution created for a
     * row, and also the container id when no container with the row's generated natural key exists
     * yet.
     */
    private static final IKeyHolder<WorkInstruction> WI_TEST0000001_NK = WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000002_NK = WorkInstructionKeyHolder.get(-203975136L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000003_NK = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000004_NK = WorkInstructionKeyHolder.get(-1126586084L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000005_NK = WorkInstructionKeyHolder.get(-1126586085L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000006_NK = WorkInstructionKeyHolder.get(-1126586086L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000007_NK = WorkInstructionKeyHolder.get(-1126586087L);
    private static final IKeyHolder<WorkInstruction> WI_TEST0000008_NK = WorkInstructionKeyHolder.get(-1126586088L);

    /**
     * One row of a scenario: the work instruction, its planned and source slots, the planned
     * sequence, the discharge data (actual sequence, crane lane and tier), the straddle to
     * dispatch, the quay arrival time and the twin settings. The preparation methods read rows in
     * array order, and some of them also use the row index.
     */
    private static class TestConfig {

        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder;
        private final String _plannedPos;
        private final String _fromPos;
        /**
         * A sequence of 0 makes dispatchStraddlesAndArriveAtQuay skip the row, so the move is
         * created but never dispatched.
         */
        private final long _sequence;
        /**
         * Used only as a flag: dischargeContainers sends a discharge event just for rows whose
         * actual sequence is non-zero, and the value itself is not written anywhere.
         */
        private final long _actualSequence;
        /**
         * _laneint and _tier are written to the work execution's crane lane and tier and are also
         * sent as eventLane and eventTier in the discharge event.
         */
        private final int _laneint;
        private final int _tier;
        private final CheNaturalKey _dispatchedStraddle;
        /**
         * Stays null when the time string is null or blank; a null time means the straddle is
         * dispatched but not driven to the quay.
         */
        private Date _timeArrivedAtQuay;
        /**
         * When true, the non-manual branch of dispatchStraddlesAndArriveAtQuay skips the row's own
         * dispatch; a twin pair is instead dispatched together from its 'N' row.
         */
        private final boolean _twinIntendedCarry;
        /**
         * Twin role marker compared with 'N' and 'P' during dispatch, with '-' used for single
         * moves. It must not be null, because dispatch calls equals on it.
         */
        private final Character _twinWith;

        /**
         * Arguments follow the column order listed above each testConfigs array; every field
         * except the arrival time is copied unchanged.
         */
        private TestConfig(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                           String inPlannedPos,
                           String inFromPos,
                           long inSequence,
                           long inActualSequence,
                           int inLaneint,
                           int inTier,
                           CheNaturalKey inDispatchedStraddle,
                           String inTimeArrivedAtQuay,
                           boolean inTwinIntendedCarry,
                           Character inTwinWith
                           )
        {
            _workInstructionKeyHolder = inWorkInstructionKeyHolder;
            _plannedPos = inPlannedPos;
            _fromPos = inFromPos;
            _sequence = inSequence;
            _actualSequence = inActualSequence;
            _laneint = inLaneint;
            _tier = inTier;
            _twinIntendedCarry = inTwinIntendedCarry;
            _twinWith = inTwinWith;

            // A blank string such as "     " trims to empty and leaves the time null, so rows
            // without a time skip the quay arrival step.
            if ((inTimeArrivedAtQuay != null) && (!inTimeArrivedAtQuay.trim().isEmpty())) {
                // The result keeps today's date and the seconds of construction; only the hour and
                // minute are replaced. For "12:11" the time becomes today at 12:11.
                _timeArrivedAtQuay = new Date();
                SimpleDateFormat df = new SimpleDateFormat("HH:mm");
                Date dateTemp = new Date();
                // If parsing fails, the stack trace is printed and dateTemp keeps the current
                // time, so the arrival time becomes the hour and minute of construction.
                try {
                    dateTemp = df.parse(inTimeArrivedAtQuay);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                _timeArrivedAtQuay.setHours(dateTemp.getHours());
                _timeArrivedAtQuay.setMinutes(dateTemp.getMinutes());
            }
            _dispatchedStraddle = inDispatchedStraddle;
        }

        public CheNaturalKey getDispatchedStraddle() {
            return _dispatchedStraddle;
        }

        public IKeyHolder<WorkInstruction> getWorkInstructionKeyHolder() {
            return _workInstructionKeyHolder;
        }

        public long getSequence() {
            return _sequence;
        }

        public String getPlannedPos() {
            return _plannedPos;
        }

        public String getFromPos() {
            return _fromPos;
        }

        public Date getTimeArrivedAtQuay() {
            return _timeArrivedAtQuay;
        }

        public long getActualSequence() {
            return _actualSequence;
        }

        public int getLaneint() {
            return _laneint;
        }

        public int getTier() {
            return _tier;
        }

        public boolean getTwinIntendedCarry() {
            return _twinIntendedCarry;
        }

        public Character getTwinWith() {
            return _twinWith;
        }
    }


    /**
     * Expected outcome pair for validateConfig: the straddle whose job in the response must
     * contain the container of the given work instruction.
     */
    private static class SmallTestConfig {

        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder;
        private final CheNaturalKey _dispatchedStraddle;

        private SmallTestConfig(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                CheNaturalKey inDispatchedStraddle)
        {
            _workInstructionKeyHolder = inWorkInstructionKeyHolder;
            _dispatchedStraddle = inDispatchedStraddle;
        }

         public IKeyHolder<WorkInstruction> getWorkInstructionKeyHolder() {
            return _workInstructionKeyHolder;
        }

        public CheNaturalKey getDispatchedStraddle() {
            return _dispatchedStraddle;
        }
    }

    /**
     * Eight straddles each get one discharge move, but only WI4 (actual sequence 1, lane 1, tier
     * 1) is reported discharged. Only 701, 702 and 703 have arrival times (12:11, 12:12, 12:13)
     * and are driven to the quay. After the wait, 704 is expected to carry WI1's container and 701
     * WI4's.
     */
    @Test(enabled = true)
    public void testOOSDischargeContainerAtQuay() {

        // All scenario steps live in the execute override of this anonymous CacheTemplate.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The crane, its queue and shift, and the shared parameter are set before any
                // straddle or move is created.
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            // Only rows with a non-zero actual sequence are discharged, so with this data the
            // discharge step sends exactly one event, for WI4.
            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  6,  0, 0, 0, CHE_701_NK, "12:11", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  0, 0, 0, CHE_702_NK, "12:12", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A03.B", "01.01.82",  3,  0, 0, 0, CHE_703_NK, "12:13", false, '-'),

                                            new TestConfig(WI_TEST0000004_NK, "331A04.C", "01.01.82",  4,  1, 1, 1, CHE_704_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000005_NK, "331A05.B", "01.01.82",  5,  0, 0, 0, CHE_705_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000006_NK, "331A06.B", "01.01.82",  6,  0, 0, 0, CHE_706_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000007_NK, "331A07.B", "01.01.82",  7,  0, 0, 0, CHE_707_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000008_NK, "331A08.B", "01.01.82",  8,  0, 0, 0, CHE_708_NK, "     ", false, '-')
                                            };

                prepareMovesAndStaddles(testConfigs, inContext);
                dischargeContainers(testConfigs, inContext);

                // The fixed 3-second sleep is the only synchronisation with the background swap
                // check; no completion signal is awaited before validation.
                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(3 * 1000L);
                } catch (InterruptedException e) {
                    // An interrupt during the wait fails the scenario instead of going on to
                    // validation.
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                // Only the two exchanged moves are checked; the jobs of the other six straddles
                // are not asserted.
                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_704_NK),
                                            new SmallTestConfig(WI_TEST0000004_NK, CHE_701_NK),
                                            };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }

    /**
     * Same rows as the single-swap scenario, except that WI6 also has actual sequence 1, lane 1
     * and tier 1, so two containers are discharged. Two exchanges are expected: 701 and 704 swap
     * as before, and 702 (arrival 12:12) and 706 swap so that 706 carries WI2's container and 702
     * carries WI6's.
     */
    @Test(enabled = true)
    public void testOOSDischargeContainerAtQuayDoubleSwap() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  6,  0, 0, 0, CHE_701_NK, "12:11", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  0, 0, 0, CHE_702_NK, "12:12", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A03.B", "01.01.82",  3,  0, 0, 0, CHE_703_NK, "12:13", false, '-'),

                                            new TestConfig(WI_TEST0000004_NK, "331A04.C", "01.01.82",  4,  1, 1, 1, CHE_704_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000005_NK, "331A05.B", "01.01.82",  5,  0, 0, 0, CHE_705_NK, "     ", false, '-'),

                                            new TestConfig(WI_TEST0000006_NK, "331A06.B", "01.01.82",  6,  1, 1, 1, CHE_706_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000007_NK, "331A07.B", "01.01.82",  7,  0, 0, 0, CHE_707_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000008_NK, "331A08.B", "01.01.82",  8,  0, 0, 0, CHE_708_NK, "     ", false, '-')
                                            };

                prepareMovesAndStaddles(testConfigs, inContext);
                dischargeContainers(testConfigs, inContext);

                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(3 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                // Both exchanges are asserted in both directions, four pairs in all.
                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_704_NK),
                                            new SmallTestConfig(WI_TEST0000004_NK, CHE_701_NK),

                                            new SmallTestConfig(WI_TEST0000002_NK, CHE_706_NK),
                                            new SmallTestConfig(WI_TEST0000006_NK, CHE_702_NK),

                                            };

                validateConfig(afterSwap, inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * Uses the double-swap data but dispatches every move through the manual-dispatch path. The
     * expected result is that no exchange happens: each of 701, 704, 702 and 706 still carries its
     * own row's container after the wait.
     */
    @Test(enabled = true)
    public void testOOSDischargeContainerAtQuayManualDispatchPreventsSwap() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest1(context);
            }

            private void prepareMovesDischargeAndTest1(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  6,  0, 0, 0, CHE_701_NK, "12:11", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  0, 0, 0, CHE_702_NK, "12:12", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A03.B", "01.01.82",  3,  0, 0, 0, CHE_703_NK, "12:13", false, '-'),

                                            new TestConfig(WI_TEST0000004_NK, "331A04.C", "01.01.82",  4,  1, 1, 1, CHE_704_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000005_NK, "331A05.B", "01.01.82",  5,  0, 0, 0, CHE_705_NK, "     ", false, '-'),

                                            new TestConfig(WI_TEST0000006_NK, "331A06.B", "01.01.82",  6,  1, 1, 1, CHE_706_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000007_NK, "331A07.B", "01.01.82",  7,  0, 0, 0, CHE_707_NK, "     ", false, '-'),
                                            new TestConfig(WI_TEST0000008_NK, "331A08.B", "01.01.82",  8,  0, 0, 0, CHE_708_NK, "     ", false, '-')
                                            };

                // Passing true for manual dispatch is the only setup difference from the
                // double-swap scenario.
                prepareMovesAndManualDispatchStraddles(testConfigs, inContext);
                dischargeContainers(testConfigs, inContext);

                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(3 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_701_NK),
                                            new SmallTestConfig(WI_TEST0000004_NK, CHE_704_NK),

                                            new SmallTestConfig(WI_TEST0000002_NK, CHE_702_NK),
                                            new SmallTestConfig(WI_TEST0000006_NK, CHE_706_NK),

                                            };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }


    /**
     * Twin scenario: WI4 ('N') and WI5 ('P') are both planned to 331A04.C on straddle 704 and go
     * out together in one dispatch. The wait runs before any discharge event is sent. Expected:
     * 704 carries WI1's container, 701 WI4's and 702 WI5's.
     */
    @Test(enabled = false)
    public void notAtestOOSDischargeContainerAtQuayWithTwinDispatchedSwap() {
        //arrange
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "3");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A01.C", "01.01.82",  1,  0, 0, 0, CHE_701_NK, "12:11", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A02.C", "01.01.82",  2,  0, 0, 0, CHE_702_NK, "12:12", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A03.C", "01.01.82",  3,  0, 0, 0, CHE_703_NK, "12:13", false, '-'),

                                            new TestConfig(WI_TEST0000004_NK, "331A04.C", "01.01.82",  4,  1, 1, 1, CHE_704_NK, "     ", true, 'N'),
                                            new TestConfig(WI_TEST0000005_NK, "331A04.C", "01.01.82",  6,  1, 1, 1, CHE_704_NK, "     ", true, 'P'),

                                            new TestConfig(WI_TEST0000006_NK, "331A06.C", "01.01.82",  5,  0, 0, 0, CHE_706_NK, "12:12", false, '-'),
                                            new TestConfig(WI_TEST0000007_NK, "331A07.C", "01.01.82",  7,  0, 0, 0, CHE_707_NK, "12:13", false, '-'),
                                            new TestConfig(WI_TEST0000008_NK, "331A08.C", "01.01.82",  8,  0, 0, 0, CHE_708_NK, "12:13", false, '-')
                                            };

                // Unlike the other scenarios, the background check gets its wait before any
                // discharge event is sent.
                prepareMovesAndStaddles(testConfigs, inContext);

                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(3 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }

                dischargeContainers(testConfigs, inContext);


                // WI5 is expected on 702 rather than staying with its twin on 704.
                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_704_NK),
                                            new SmallTestConfig(WI_TEST0000004_NK, CHE_701_NK),

                                            new SmallTestConfig(WI_TEST0000005_NK, CHE_702_NK),

                                            };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }





    /**
     * Twin pair WI4 ('N', actual sequence 1) and WI5 ('P', actual sequence 0) is dispatched
     * together on 704, but only WI4 is reported discharged. An exchange is expected only between
     * 701 and 704.
     */
    @Test(enabled = false)
    public void notAtestOOSDischargeContainerAtQuayWithTwinUnDischargedSwap() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
            TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  6,  0, 0, 0, CHE_701_NK, "12:11", false, '-'),
                                        new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  0, 0, 0, CHE_702_NK, "12:12", false, '-'),
                                        new TestConfig(WI_TEST0000003_NK, "331A03.B", "01.01.82",  3,  0, 0, 0, CHE_703_NK, "12:13", false, '-'),

                                        new TestConfig(WI_TEST0000004_NK, "331A04.C", "01.01.82",  4,  1, 1, 1, CHE_704_NK, "     ", true, 'N'),
                                        new TestConfig(WI_TEST0000005_NK, "331A04.C", "01.01.82",  4,  0, 0, 0, CHE_704_NK, "     ", true, 'P'),

                                        new TestConfig(WI_TEST0000006_NK, "331A06.B", "01.01.82",  6,  0, 0, 0, CHE_706_NK, "     ", false, '-'),
                                        new TestConfig(WI_TEST0000007_NK, "331A07.B", "01.01.82",  7,  0, 0, 0, CHE_707_NK, "     ", false, '-'),
                                        new TestConfig(WI_TEST0000008_NK, "331A08.B", "01.01.82",  8,  0, 0, 0, CHE_708_NK, "     ", false, '-')
                                        };

                prepareMovesAndStaddles(testConfigs, inContext);
                dischargeContainers(testConfigs, inContext);

                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(3 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                // Only the discharged half of the twin pair is checked.
                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_704_NK),
                                            new SmallTestConfig(WI_TEST0000004_NK, CHE_701_NK)
                                            };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }



    /**
     * All three rows are discharged before the straddles exist. Each straddle is then dispatched
     * and arrives at the quay, at 12:06, 12:00 and 12:04. The expected result is that every
     * straddle keeps its own container.
     */
    @Test(enabled = true)
    public void testOOSDischargeContainerAtQuayCheckSwappingBackroundNoSwap() {
        //arrange
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "5");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  1,  1, 2, 3, CHE_701_NK, "12:06", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  2, 2, 2, CHE_702_NK, "12:00", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A03.B", "01.01.82",  3,  3, 2, 1, CHE_703_NK, "12:04", false, '-')
                                            };

                // The order differs from prepareMovesAndStaddles: moves and containers are created
                // and discharged first, and only then are the straddles created, logged in and
                // dispatched.
                createWorkInstructionsAndContainers(testConfigs, inContext);
                dischargeContainers(testConfigs, inContext);
                createStraddles(testConfigs, inContext);
                prepareStraddles(testConfigs, inContext);
                loginStraddles(testConfigs, inContext);

                dispatchStraddlesAndArriveAtQuay(testConfigs, false, inContext);

                // The wait here is 8 seconds, longer than the 3 seconds used by the scenarios that
                // do not set the interval property.
                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(8 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                // All three straddles must still carry the containers of the rows they were
                // dispatched for.
                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_701_NK),
                                            new SmallTestConfig(WI_TEST0000003_NK, CHE_703_NK),
                                            new SmallTestConfig(WI_TEST0000002_NK, CHE_702_NK)
                                            };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }




    /**
     * 701 and 703 have blank arrival times, so only 702 is driven to the quay, at 12:00. After
     * dispatch, the planned slots of all three moves are overwritten with M27F30 positions, and
     * then all three are discharged. Only WI2 staying on 702 is asserted.
     */
    @Test(enabled = true)
    public void testFailingDischargeContainerPlannedToProtectedSwap1() {
        //arrange
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                  WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  1,  1, 2, 3, CHE_701_NK, "   ", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  2, 2, 2, CHE_702_NK, "12:00", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A04.B", "01.01.82",  3,  3, 2, 1, CHE_703_NK, "   ", false, '-')
                                            };

                // One entry per row, used by index: row 0 gets "M27F30.A", row 1 "M27F30.B" and
                // row 2 "M27F30.C". The array must be at least as long as testConfigs.
                String[] updateProtectedPostions =  {"M27F30.A", "M27F30.B", "M27F30.C"};

                createWorkInstructionsAndContainers(testConfigs, inContext);

                createStraddles(testConfigs, inContext);
                prepareStraddles(testConfigs, inContext);
                loginStraddles(testConfigs, inContext);

                dispatchStraddlesAndArriveAtQuay(testConfigs, false, inContext);
                // Planned slots are overwritten after dispatch and before discharge, so the
                // dispatched straddles hold moves whose destination has already changed when the
                // discharge events arrive.
                updateContainerProtectedPosition(testConfigs, updateProtectedPostions, inContext);

                dischargeContainers(testConfigs, inContext);


                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(5 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                // WI1 and WI3, whose straddles never arrived at the quay, are not asserted.
                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000002_NK, CHE_702_NK) };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }

    /**
     * Same data as the first protected-slot scenario, but all three rows have arrival times and
     * discharge is sent before the straddles are created. Every straddle is expected to keep its
     * own container.
     */
    @Test(enabled = false)
    public void notAtestFailingDischargeContainerPlannedToProtectedSwap2() {
        //arrange
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "4");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                   WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = {new TestConfig(WI_TEST0000001_NK, "331A02.B", "01.01.82",  1,  1, 2, 3, CHE_701_NK, "12:06", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A00.B", "01.01.82",  2,  2, 2, 2, CHE_702_NK, "12:00", false, '-'),
                                            new TestConfig(WI_TEST0000003_NK, "331A04.B", "01.01.82",  3,  3, 2, 1, CHE_703_NK, "12:02", false, '-')
                                            };

                String[] updateProtectedPostions =  {"M27F30.A", "M27F30.B", "M27F30.C"};

                createWorkInstructionsAndContainers(testConfigs, inContext);
                dischargeContainers(testConfigs, inContext);

                createStraddles(testConfigs, inContext);
                prepareStraddles(testConfigs, inContext);
                loginStraddles(testConfigs, inContext);

                dispatchStraddlesAndArriveAtQuay(testConfigs, false, inContext);
                updateContainerProtectedPosition(testConfigs, updateProtectedPostions, inContext);


                try {
                    // Wait for first swap check cycle to kick-in
                    Thread.sleep(5 * 1000L);
                } catch (InterruptedException e) {
                    TestCase.fail(String.format("Failed to complete assertion: %s ", e.getMessage()));
                }


                SmallTestConfig[] afterSwap =  {
                                            new SmallTestConfig(WI_TEST0000001_NK, CHE_701_NK),
                                            new SmallTestConfig(WI_TEST0000002_NK, CHE_702_NK),
                                            new SmallTestConfig(WI_TEST0000003_NK, CHE_703_NK)
                                            };

                validateConfig(afterSwap, inContext);


            }
        };
        template.initAndExecute();
    }

    /**
     * WI2 and WI3 form a twin pair on 702 with sequence 0, so neither is dispatched and 702 never
     * drives to the quay. Only WI1 is dispatched, to 701, which arrives at 12:00. Weights are set
     * before dispatch. WI2 and WI3 (actual sequence 1) are then discharged, but WI1 (actual
     * sequence 0) is not. Validation follows discharge directly, with no wait.
     */
    @Test(enabled = true)
    public void testDispatchValidationOfDischargeContainersBeforeSwap() {
        //arrange
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareCrane(context, POW_K31_NK);
                enableStraddleTierLaneLogic(context);
                prepareMovesDischargeAndTest(context);
            }

            private void prepareMovesDischargeAndTest(IEcn4Context inContext) throws Exception {
                 //                          WorkInstructionKey,  To, From, Sequence, ActualSeq, lane, tier, Straddle, Time, isTwin, twinWith
                TestConfig[] testConfigs = { new TestConfig(WI_TEST0000001_NK, "331A04.B", "01.01.82",  1,  0, 2, 1, CHE_701_NK, "12:00", false, '-'),
                                            new TestConfig(WI_TEST0000002_NK, "331A02.B", "01.01.84",  0,  1, 2, 3, CHE_702_NK, null, true, 'N'),
                                            new TestConfig(WI_TEST0000003_NK, "331A00.B", "01.01.80",  0,  1, 2, 2, CHE_702_NK, null, true, 'P')
                                            };

                // Parallel to testConfigs by index: row i's straddle gets straddleLiftingWeight[i]
                // as its maximum weight and row i's container gets containerWeight[i]. Straddle
                // 702 appears twice, and both writes set 110.
                Long[] straddleLiftingWeight =  {40l, 110l, 110l};
                Long[] containerWeight =  {3000l, 5000l, 5000l};

                createWorkInstructionsAndContainers(testConfigs, inContext);
                createStraddles(testConfigs, inContext);
                prepareStraddles(testConfigs, inContext);
                loginStraddles(testConfigs, inContext);
                updateLiftingWeightDetails(testConfigs, straddleLiftingWeight, containerWeight, inContext);

                dispatchStraddlesAndArriveAtQuay(testConfigs, false, inContext);
                dischargeContainers(testConfigs, inContext);

                // Only WI1 on 701 is asserted; no pair covers 702.
                SmallTestConfig[] afterSwap =  { new SmallTestConfig(WI_TEST0000001_NK, CHE_701_NK)};

                validateConfig(afterSwap, inContext);
            }
        };
        template.initAndExecute();
    }


    /**
     * For each expected pair, sends a type-2609 request for the straddle and asserts that the
     * response lists, under /message/che/work/job, a container whose EQID equals the equipment id
     * of the work instruction's container. A pair fails when the straddle's job holds a different
     * container or no job at all.
     */
    private void validateConfig(@NotNull SmallTestConfig[] inAfterSwap,
                                @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {

        for (SmallTestConfig testConfig : inAfterSwap) {

            String clientMessagePing = String.format("<message type='2609' MSID='8'><che CHID='%s'/></message>" , testConfig.getDispatchedStraddle().toString());
            // The expected EQID comes from the work instruction's own container rather than from
            // the row index, so the check does not depend on how containers were named.
            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, testConfig.getWorkInstructionKeyHolder().getKey(), inContext);
            assertNotNull(workInstruction);

            Container container = workInstruction.getContainer();
            String eqid = container.getEquipmentId();

            String xPathExpression =  String.format("/message/che/work/job/container[@EQID='%s']", eqid);
            assertMessageRequestResponseXPath(clientMessagePing, xPathExpression, inContext);

        }
    }

    /**
     * Sends one vesselDischarge EcEvent for each row with a non-zero actual sequence. Before each
     * event, it updates the move's queue and work execution so that the event refers to crane K31
     * and the row's lane and tier. Every response must be a success response; rows with actual
     * sequence 0 are left undischarged.
     */
    private void dischargeContainers(@NotNull TestConfig[] inTestConfigs,
                                     @NotNull IEcn4Context inContext) {

        for (TestConfig testConfig : inTestConfigs) {
            // Rows with actual sequence 0 keep their move undischarged; in the first scenario that
            // is every row except WI4.
            if (testConfig.getActualSequence() == 0) {
                continue;
            }

            WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, testConfig.getWorkInstructionKeyHolder().getKey(), inContext);
            assertNotNull(workInstruction);
            WorkQueue queue = workInstruction.getQueue();
            // The queue is set to type 0 and flagged with Q_IS_BLUE before the event is sent;
            // these updates apply to whichever queue the work instruction belongs to.
            DomainModelTestUtil.update(queue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, 0l), inContext);
            assertNotNull(queue);
            DomainModelTestUtil.update(queue, Collections.singletonMap(WorkQueueBizMetafield.Q_IS_BLUE, true), inContext);


            // The work instruction must already have its work execution and container, so
            // createWorkInstructionsAndContainers has to run first.
            WorkExecution workExecution = workInstruction.getWorkExecution();
            assertNotNull(workExecution);
            Container container = workInstruction.getContainer();
            assertNotNull(container);

            // The fetching Che is the crane whose natural key is K31. Its short name and id are
            // stored on the work execution, and its short name is also sent as eventChe.
            Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("K31"), inContext);
            assertNotNull(fetchChe);

            // Lane and tier are stored as Long on the work execution but sent as strings in the
            // event. For lane 1 and tier 1, the execution gets 1L and 1L and the event carries "1"
            // and "1".
            Map<MetafieldId, Object> map = new HashMap<>();
            map.put(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(testConfig.getLaneint()));
            map.put(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf((testConfig.getTier())));
            map.put(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName());
            map.put(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId());
            DomainModelTestUtil.update(workExecution, map, inContext);

           // Request shape: an EcEvent node with type, CHE, user and vessel reference, holding an
           // eventSubjects node with one eventSubject for the container. The vessel reference
           // TESTVSL matches the LOC_ID given to every container position and the crane's vessel
           // code.
           BentoNode requestNode = new BentoNode("EcEvent");
           requestNode.addString("eventType", "vesselDischarge");
           requestNode.addString("eventChe", fetchChe.getShortName());
           requestNode.addString("eventUser", "1234");
           requestNode.addString("eventVesselRef", "TESTVSL");

           BentoNode subjectsNode = new BentoNode("eventSubjects");
           BentoNode subjectNode = new BentoNode("eventSubject");
           // The subject is identified by the container's natural key, which is the TEST00000nn
           // name given in createWorkInstructionsAndContainers.
           subjectNode.addString("eventEquipment", container.getNaturalKey().value());
           subjectNode.addString("eventLane", Long.toString(testConfig.getLaneint()));
           subjectNode.addString("eventTier", Long.toString(testConfig.getTier()));
           subjectsNode.addChildNode(subjectNode);
           requestNode.addChildNode(subjectsNode);

           logNode(requestNode, "Bento request");

           // A new processor is built for each event; the envelope wraps the node together with
           // the number 20010, and the message node of the reply is checked.
           IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);

           BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
           logNode(responseNode, "Bento response");

           // A failure response to any single event stops the whole scenario at that row.
           BentoMessageAssert.assertSuccessResponse(responseNode);
        }
    }


    /**
     * Creates one Che and one CheECState per row inside a single write action, both with the id
     * parsed from the straddle key, so each straddle's EC state shares its Che's id.
     */
    private void createStraddles(@NotNull StraddleVesselDischargeOOSBackgroundSwapsSaTestSuite.TestConfig[] inTestConfigs, IEcn4Context inContext) {

        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                for (TestConfig testConfig : inTestConfigs) {
                    long id = Long.parseLong(testConfig.getDispatchedStraddle().toString());

                    Che newChe = DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, id, Che.class);
                    // The short name is the decimal id: key "701" gives id 701 and short name
                    // "701". _replicated is set to false.
                    Ecn4Util.setValue(newChe, "_shortName", String.format("%s", id));
                    Ecn4Util.setValue(newChe, "_replicated", Boolean.FALSE);

                    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, id, CheECState.class);
                }
            }
        };

        // An error raised inside the action is held in the result and rethrown here, so a failed
        // creation stops the scenario.
        ActionResult<Void> result = creatChes.execute();
        result.throwExceptionIfExists();
    }

    /**
     * Logs in and makes available each distinct straddle once, in row order. Straddles shared by
     * twin rows, such as 704 or 702, are handled only once. Login must follow prepareStraddles,
     * and becoming available must follow login, since each message is sent from the form the
     * previous step returned.
     */
    private void loginStraddles(@NotNull StraddleVesselDischargeOOSBackgroundSwapsSaTestSuite.TestConfig[] inTestConfigs, IEcn4Context inContext) throws Exception {

        Set<CheNaturalKey> straddles = new HashSet<>();

        for (TestConfig testConfig : inTestConfigs) {

            CheNaturalKey cheId = testConfig.getDispatchedStraddle();
            // Membership is checked before adding, so the first row for a straddle triggers the
            // login and later rows for it are skipped.
            if (!straddles.contains(cheId)) {
                assertLogin(inContext, cheId);
                assertBecomeAvailable(inContext, cheId);
            }

            straddles.add(cheId);
        }
    }

    /**
     * Straddles are created, configured and logged in before any move exists; moves are then
     * created and dispatched automatically, so dispatch sees both the idle straddles and the work
     * instruction keys.
     */
    private void prepareMovesAndStaddles(@NotNull TestConfig[] inTestConfigs, @NotNull IEcn4Context inContext) throws Exception {
        createStraddles(inTestConfigs, inContext);
        prepareStraddles(inTestConfigs, inContext);
        loginStraddles(inTestConfigs, inContext);

        createWorkInstructionsAndContainers(inTestConfigs, inContext);
        dispatchStraddlesAndArriveAtQuay(inTestConfigs, false, inContext);
    }

    /**
     * Identical to prepareMovesAndStaddles except that dispatch goes through the manual-dispatch
     * path.
     */
    private void prepareMovesAndManualDispatchStraddles(@NotNull TestConfig[] inTestConfigs, @NotNull IEcn4Context inContext) throws Exception {
        createStraddles(inTestConfigs, inContext);
        prepareStraddles(inTestConfigs, inContext);
        loginStraddles(inTestConfigs, inContext);

        createWorkInstructionsAndContainers(inTestConfigs, inContext);
        dispatchStraddlesAndArriveAtQuay(inTestConfigs, true, inContext);
    }

    /**
     * Dispatches each row's move to its straddle. For rows with an arrival time, it also drives
     * the straddle to the quay and sets its last job-step transition to that time. 'N' rows
     * dispatch their twin pair and skip the arrival step. In non-manual mode, 'P' rows with
     * twinIntendedCarry are not dispatched but still get the arrival step if they have a time.
     * inManualDispatch must not be null because it is unboxed.
     */
    private void dispatchStraddlesAndArriveAtQuay(TestConfig[] inTestConfigs, Boolean inManualDispatch, IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

        for (TestConfig testConfig : inTestConfigs) {
            if (testConfig.getSequence() == 0) {
                // Moves with sequence 0 are not dispatched here.
                continue;
            }

            // equals('N') autoboxes the literal, so the marker is compared by value.
            if (testConfig.getTwinWith().equals('N')) {
                dispatchWorkInstructionWithItsTwin(testConfig, inTestConfigs, inContext);
            }

            else {
                if (inManualDispatch) {

                    // The manual path uses the longer overload with CheMovePurpose.Unknown, the
                    // row's source and planned slots and the manual flag. The twin intended carry
                    // flag is not consulted here, so in manual mode a 'P' row is dispatched on its
                    // own.
                    dispatcherDelegate.dispatchWorkInstructions(testConfig.getDispatchedStraddle(),
                                                                Arrays.asList(testConfig.getWorkInstructionKeyHolder()),
                                                                null,
                                                                CheMovePurpose.Unknown,
                                                                testConfig.getFromPos(),
                                                                testConfig.getPlannedPos(),
                                                                inManualDispatch
                                                                );

                } else if (!testConfig.getTwinIntendedCarry()) {
                    // Non-manual dispatch uses the short overload, passing only the straddle, a
                    // one-element key list and null.
                    dispatcherDelegate.dispatchWorkInstructions(testConfig.getDispatchedStraddle(), Arrays.asList(testConfig.getWorkInstructionKeyHolder()), null);
                }
                // Arrival is carried out through real messages first, and then
                // LAST_JOBSTEP_TRANSITION on the straddle's EC state is set to the row's time, for
                // example 12:11 today for 701 in the swap scenarios.
                if (testConfig.getTimeArrivedAtQuay() != null) {
                    assertDriveEmptyToQuay(inContext, testConfig.getDispatchedStraddle());

                    Map<MetafieldId, Object> map = new HashMap<>();
                    map.put(CheECStateBizMetafield.LAST_JOBSTEP_TRANSITION, testConfig.getTimeArrivedAtQuay());
                    Che dispatchedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(testConfig.getDispatchedStraddle(), inContext);
                    CheECState ecState = dispatchedChe.getCheECState();
                    DomainModelTestUtil.update(ecState, map, inContext);
                }
            }
        }
    }

    /**
     * Finds the first 'P' row on the same straddle as the given 'N' row and dispatches both moves
     * in one call, 'N' key first. If no matching 'P' row exists, nothing is dispatched for the 'N'
     * row.
     */
    private void dispatchWorkInstructionWithItsTwin(TestConfig inTestConfig, TestConfig[] inTestConfigs, IEcn4Context inContext) throws Exception {
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        for (TestConfig testConfig : inTestConfigs) {
            if (testConfig.getTwinWith().equals('P') &&
                testConfig.getDispatchedStraddle().equals(inTestConfig.getDispatchedStraddle()))  {
                // The pair is dispatched on the shared straddle, so both twin rows must name the
                // same straddle key to be matched.
                dispatcherDelegate.dispatchWorkInstructions(testConfig.getDispatchedStraddle(), Arrays.asList(inTestConfig.getWorkInstructionKeyHolder(), testConfig.getWorkInstructionKeyHolder()), null);
                break;
            }
        }
    }

    /**
     * In one write action, for each row in order: builds the container natural key from the row
     * index, then either reuses that container and updates its position, or creates a position and
     * container using the work instruction key as id. It then creates the work execution and
     * instruction with that key and sets container, sequence, planned slot, twin fields and move
     * kind DSCH.
     */
    private void createWorkInstructionsAndContainers(TestConfig[] inTestConfigs, IEcn4Context inContext) {
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                int index = 0;
                for (TestConfig testConfig : inTestConfigs) {

                    IKeyHolder<WorkInstruction> wiKey = testConfig.getWorkInstructionKeyHolder();

                    // Names come from index + 1 with two-digit padding: row 0 gives "TEST0000001"
                    // and row 7 gives "TEST0000008". The name depends only on row position, so
                    // rows at the same index in different scenarios get the same container name.
                    ContainerNaturalKey sampleContainerKey = ContainerNaturalKey.get(String.format("TEST00000%02d", (index + 1)));
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(sampleContainerKey, inContext);

                    //create work instruction
                    long id = wiKey.getKey();
                    // An existing container keeps its own key; otherwise the work instruction key
                    // doubles as both container id and container position id.
                    long containerID = (container != null)? container.getKey() : id;

                    // First create container positions and container
                    Map<MetafieldId, Object> values = new HashMap<>();
                    values.put(ContainerPositionBizMetafield.LOC_SLOT, testConfig.getFromPos());
                    // The container is placed on the vessel: the slot is the row's source slot,
                    // the location type is 'V' and the location id is TESTVSL.
                    values.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                    values.put(ContainerPositionBizMetafield.LOC_ID, ("TESTVSL"));
                    if (container != null) {
                        DomainModelTestUtil.updateContainerPosition(sampleContainerKey, values, inContext);
                    } else {
                        DomainModelTestUtil.createNewContainerPosition(inContext, containerID, values);
                    }

                    // The container is created after its position and points to it through
                    // CONTAINER_POSITION_GKEY with the same id.
                    if (container == null) {
                        Map<MetafieldId, Object> values1 = new HashMap<>();
                        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, sampleContainerKey.toString());
                        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, containerID);
                        DomainModelTestUtil.createNewContainer(inContext, containerID, values1);
                    }

                    // WorkExecution and WorkInstruction share the work instruction key as id.
                    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, id, WorkExecution.class);
                    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, id, WorkInstruction.class);
                    // Both container references, GKEY and PKEY, are set to the same container id.
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerID), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, containerID), inContext);
                    // Sequence and planned slot come straight from the row; for example, WI4 gets
                    // sequence 4 and slot 331A04.C.
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, testConfig.getSequence()), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, testConfig.getPlannedPos()), inContext);

                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, testConfig.getTwinIntendedCarry()), inContext);
                    // The twin marker is stored as given, including '-' for single moves.
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, testConfig.getTwinWith()), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), inContext);

                    index++;
                }
            }
        };

        ActionResult<Void> result = creatChes.execute();
        result.throwExceptionIfExists();
    }


    /**
     * Uses the same per-row container naming and id rules as createWorkInstructionsAndContainers,
     * but writes inProtectedPositions[index] as the planned slot and does not touch the container
     * position.
     */
    private void updateContainerProtectedPosition(TestConfig[] inTestConfigs, String[] inProtectedPositions,  IEcn4Context inContext) {
        AbstractAction<Void> creatChes = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                int index = 0;
                for (TestConfig testConfig : inTestConfigs) {

                    IKeyHolder<WorkInstruction> wiKey = testConfig.getWorkInstructionKeyHolder();

                    // Containers are found by the same index-based names, so inTestConfigs must be
                    // in the order used when the containers were created.
                    ContainerNaturalKey sampleContainerKey = ContainerNaturalKey.get(String.format("TEST00000%02d", (index + 1)));
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(sampleContainerKey, inContext);

                    //create work instruction
                    long id = wiKey.getKey();
                    long containerID = (container != null)? container.getKey() : id;

                    if (container == null) {
                        Map<MetafieldId, Object> values = new HashMap<>();
                        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, sampleContainerKey.toString());
                        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, containerID);
                        DomainModelTestUtil.createNewContainer(inContext, containerID, values);
                    }


                    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, id, WorkExecution.class);
                    DomainModelTestUtil.createNewDomainObjectIfNotExist(inContext, id, WorkInstruction.class);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, containerID), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, containerID), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, testConfig.getSequence()), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, inProtectedPositions[index]), inContext);

                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, testConfig.getTwinIntendedCarry()), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, testConfig.getTwinWith()), inContext);
                    DomainModelTestUtil.update(wiKey, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), inContext);

                    index++;
                }
            }
        };

        ActionResult<Void> result = creatChes.execute();
        result.throwExceptionIfExists();
    }

    /**
     * Reads weights by row index from the two parallel arrays, so each array needs at least as
     * many entries as there are rows. A missing container is created with its position id set, in
     * the same way as in createWorkInstructionsAndContainers.
     */
    private void updateLiftingWeightDetails(TestConfig[] inTestConfigs,
                                            Long[] inStraddleLiftingWeight,
                                            Long[] inContainerWeight,
                                            IEcn4Context inContext) {
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {

                int index = 0;
                for (TestConfig testConfig : inTestConfigs) {

                    IKeyHolder<WorkInstruction> wiKey = testConfig.getWorkInstructionKeyHolder();

                    ContainerNaturalKey sampleContainerKey = ContainerNaturalKey.get(String.format("TEST00000%02d", (index + 1)));
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(sampleContainerKey, inContext);

                    long id = wiKey.getKey();
                    long containerID = (container != null)? container.getKey() : id;
                    // The straddle must already exist, so this method runs after createStraddles.
                    Che carryChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(testConfig.getDispatchedStraddle(), inContext);
                    TestCase.assertNotNull(carryChe);

                    if (container == null) {
                        Map<MetafieldId, Object> values = new HashMap<>();
                        values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, sampleContainerKey.toString());
                        values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, containerID);
                        container = DomainModelTestUtil.createNewContainer(inContext, containerID, values);
                    }

                    // Container weight and straddle maximum weight use the same index; for
                    // example, row 0 sets container TEST0000001 to 3000 and straddle 701 to 40.
                    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.WEIGHT, inContainerWeight[index]), inContext);

                    DomainModelTestUtil.update(carryChe, Collections.singletonMap(CheBizMetafield.MAXIMUM_WEIGHT, inStraddleLiftingWeight[index]), inContext);

                    index++;
                }
            }
        };

        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }

    /**
     * Sets the shared parameter STR_TLD under ECPRM1 to "1"; every scenario calls this right after
     * prepareCrane.
     */
    private void enableStraddleTierLaneLogic(IEcn4Context inContext) {

        DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.STR_TLD.getLiteral(), "1");
    }

    /**
     * Puts point of work K31 into OPTIMIZE dispatch mode and gives the crane with the same natural
     * key the vessel code TESTVSL. It sets the yard queue to type 0, starts the first work shift
     * owned by K31 now with duration 3600, and links that shift to the queue as its first related
     * shift.
     */
    private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        // Enum values are stored as their ordinal wrapped in a Long.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.OPTIMIZE.ordinal())), inContext);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);

        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // The read action is only built here; it runs further down, after the queue has been
        // fetched and updated.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        // The queue is fetched before the shift list is read because the matching shift's key is
        // written back onto it.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(QUEUE.trim()), inContext);
        assertNotNull(workQueue);
        DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, Long.valueOf(0l)), inContext);

        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> workShifts = actionResult.getResultValue();
        // A null shift list, or one without a K31-owned shift, leaves the shift and the queue's
        // shift link unchanged; only the first matching shift is updated.
        if (workShifts != null) {
            for (WorkShift shift : workShifts) {
                // Shifts are matched by key equality between the K31 point of work and the shift's
                // owner.
                if (pointOfWork.equalsByKey(shift.getOwnerPow())) {
                    Date now = new Date();
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
                    DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600l), inContext);
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
                    break;
                }
            }
        }
    }

    /**
     * Makes each row's straddle a self-completing straddle carrier that can lift and carry twins,
     * and assigns it to pool K31. Rows sharing a straddle configure it again with the same values.
     * This must run after createStraddles, because the Che is asserted to exist.
     */
    private void prepareStraddles(@NotNull StraddleVesselDischargeOOSBackgroundSwapsSaTestSuite.TestConfig[] inTestConfigs, IEcn4Context inContext) {
        for (TestConfig testConfig : inTestConfigs) {

            CheNaturalKey cheId = testConfig.getDispatchedStraddle();
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheId, inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_shortName", String.format("%s", testConfig.getDispatchedStraddle().toString()));
            // Private fields are set directly through Ecn4Util.setValue, with enum ordinals cast
            // to long.
            Ecn4Util.setValue(che, "_cheKind", (long)CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.SELF_COMPLETE.ordinal());
            Ecn4Util.setValue(che, "_twinLiftCapable", true);
            Ecn4Util.setValue(che, "_twinCarryCapable", true);
            Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
            assertNotNull(pool);
            DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        }
    }

    /**
     * Overwrites the kind of every row's straddle with the given CheKind ordinal and leaves the
     * other settings made by prepareStraddles unchanged.
     */
    private void changeCheType(@NotNull StraddleVesselDischargeOOSBackgroundSwapsSaTestSuite.TestConfig[] inTestConfigs,
                                                                               IEcn4Context inContext,  @NotNull CheKind inChekind) {
        for (TestConfig testConfig : inTestConfigs) {

            CheNaturalKey cheId = testConfig.getDispatchedStraddle();
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheId, inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long)inChekind.ordinal());
        }
    }

    /**
     * Sends a type-2609 request for the straddle and only asserts that the response has a /message
     * root.
     */
    private void assertPing ( IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        final String cheID = inCheNaturalKey.value();

        final String inputMsg =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + cheID + "'/>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message", inContext);
    }


    /**
     * Logs the straddle in as user 1234 with pool UNASSIGNED and expects the FORM_UNAVAILABLE form
     * back; the same user id is sent as eventUser in discharge events.
     */
    private void assertLogin ( IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        final String cheID = inCheNaturalKey.value();

        final String inputMsg =
                "<message type='2632' MSID='2' formId='FORM_LOGIN'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        // Any response without formId FORM_UNAVAILABLE fails the login assertion.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
    }


    /**
     * Answers the unavailable form with AVAL='A' and expects FORM_IDLE, then checks the cached EC
     * state for job step IDLE and status WORKING.
     */
    private void assertBecomeAvailable ( IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        final String cheID = inCheNaturalKey.value();

        final String inputMsg =
                "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        final CheECState ecState = che.getECState();

        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }

    /**
     * Precondition: the straddle is in EMPTY_TO_SHIP, which in these scenarios follows dispatch.
     * Sends a type-2630 message from FORM_EMPTY_TO_ORIGIN with action B at position K31 and
     * expects FORM_EMPTY_AT_ORIGIN, then pings and checks that the job step became EMPTY_AT_SHIP.
     */
    private void assertDriveEmptyToQuay(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        // This check reads the cached EC state before any message is sent.
        assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
        final String cheID = inCheNaturalKey.value();

        final String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + cheID + "' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                inContext);

        assertPing(inContext, inCheNaturalKey);

        // The EMPTY_AT_SHIP check reads the Che captured above inside a read action.
        AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }
        };

        action1.execute();
    }

}
