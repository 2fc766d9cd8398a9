package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import junit.framework.TestCase;
import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The number is how many work instructions the truck is dispatched with. Dispatched_1_NotAtTZ
     * and Dispatched_2_Laden_1 reuse the counts 1 and 2 and differ only in where the truck is or
     * what it already carries.
     */
    private enum TruckState {
        Not_Exist(0),
        Dispatched_1(1),
        /**
         * Used only for the target truck in use case 21, which expects the target truck's job step
         * state to stay unchanged.
         */
        Dispatched_1_NotAtTZ(1),
        Dispatched_2(2),
        /**
         * Row 20 is the only row using Not_Exist, for the target truck, which gets no work
         * instructions.
         */
        Dispatched_2_Laden_1(2);

        TruckState(int inNumberOfWisPerTruck) {
            _numberWIsPerTruck = inNumberOfWisPerTruck;
        }

        private final int _numberWIsPerTruck;
        public int getNumberWIsPerTruck() {
            return _numberWIsPerTruck;
        }
    }

    /**
     * The number is how many straddles are created, so Not_Exist still creates one straddle: the
     * planned straddle, with no target straddle.
     */
    private enum StraddleState {
        Not_Exist(1),
        Dispatched(2),
        TwoTargetStraddles(3);

        StraddleState(int inNumberOfStraddles) {
            _numberStraddles = inNumberOfStraddles;
        }

        private final int _numberStraddles;
        public int getNumberStraddles() {
            return _numberStraddles;
        }
    }

    private interface ValidateTest {
        void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException;

    }

    /**
     * Adds to TargetTruckKeepsOne a check that the target truck, T002, is still sent to
     * TEST0000004.
     */
    private class TargetTruckKeepsTwo extends TargetTruckKeepsOne {
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);

            // the target truck keeps going to TEST0000004
            String targetTruck = String.format("T%03d", 2);
            assertMessageRequestResponseXPath(getclientPingMessage(targetTruck),
                    "//container[@EQID='TEST0000004']", inContext);
        }
    }

    /**
     * Adds to the swap checks a check that the planned truck, T001, now also goes to TEST0000004,
     * so it has both jobs.
     */
    private class PlannedTruckSwapsToBoth extends TrucksAndStraddlesSwap {
            public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                super.doValidate(inNumberStraddles, inContext);  // this takes care of the straddle swap

            // assert that plan T1 is going to container TEST0000004
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck),
                    "//container[@EQID='TEST0000004']", inContext);
        }
    }

    /**
     * Three fixed work instruction keys; 1 and 2 are dispatched together as the twin on T001, and
     * 3 is dispatched alone to T002 in the single-straddle case.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1            = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2            = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3            = WorkInstructionKeyHolder.get(-1126586080L);

    private static final PointOfWorkNaturalKey POW_K31_NK                           = PointOfWorkNaturalKey.get("K31");

    private static final Logger LOGGER  = Logger.getLogger(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.class);

    /*
     * Each row: use case, planned truck state, target straddle state, target truck state, validation.
     */
    @Test(enabled = true)
    public void testVesselLoadWithStraddleLiftDoingSwap() {
        Object[][] testDatas = {
                {1, TruckState.Dispatched_1, StraddleState.Dispatched, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {2, TruckState.Dispatched_1, StraddleState.Dispatched, TruckState.Dispatched_2, new PlannedTruckSwapsToBoth()
                },
                {3, TruckState.Dispatched_1, StraddleState.TwoTargetStraddles, TruckState.Dispatched_2, new ValidateSecondStraddleKeepsJob()
                },
                {4, TruckState.Dispatched_1, StraddleState.Dispatched, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {5, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {6, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_2, new PlannedTruckSwapsToBoth()
                },
                {7, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {8, TruckState.Dispatched_2, StraddleState.Dispatched, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {9, TruckState.Dispatched_2, StraddleState.Dispatched, TruckState.Dispatched_2, new PlannedTruckSwapsToBoth()
                },
                {10, TruckState.Dispatched_2, StraddleState.Dispatched, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {11, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Dispatched_1, new TrucksAndStraddlesSwap()
                },
                {12, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Dispatched_2, new TrucksAndStraddlesSwap()
                },
                {13, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {14, TruckState.Dispatched_2_Laden_1, StraddleState.Dispatched, TruckState.Dispatched_1, new PlannedStraddleGoesToRehandle()
                },
                {15, TruckState.Dispatched_2_Laden_1, StraddleState.Dispatched, TruckState.Dispatched_2, new PlannedStraddleGoesToRehandle()
                },
                {16, TruckState.Dispatched_2_Laden_1, StraddleState.Dispatched, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {17, TruckState.Dispatched_2_Laden_1, StraddleState.Not_Exist, TruckState.Dispatched_1, new PlannedStraddleGoesToRehandle()
                },
                {18, TruckState.Dispatched_2_Laden_1, StraddleState.Not_Exist, TruckState.Dispatched_2, new PlannedStraddleGoesToRehandle()
                },
                {19, TruckState.Dispatched_2_Laden_1, StraddleState.Not_Exist, TruckState.Dispatched_2_Laden_1, new PlannedStraddleGoesToRehandle()
                },
                {20, TruckState.Dispatched_2, StraddleState.Not_Exist, TruckState.Not_Exist, new PlannedStraddleGoesToRehandle()
                },
                {21, TruckState.Dispatched_1, StraddleState.Not_Exist, TruckState.Dispatched_1_NotAtTZ, new TargetTruckJBSSDoesNotChange()
                }
        };

        // Each row is read by position: use case, planned truck state, target straddle state,
        // target truck state, validation. Reordering the columns in a row breaks the casts below
        // with a ClassCastException.
        for(Object[] testData: testDatas){
            int item = 0;
            final Integer useCase = (Integer) testData[item++];
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Starting use case %d", useCase));
            }
            final TruckState plannedTruckState = (TruckState) testData[item++];

            final StraddleState targetStraddleState = (StraddleState) testData[item++];
            final TruckState targetTruckState = (TruckState) testData[item++];
            // The last column is read without incrementing, so any extra column after the
            // validation is ignored.
            final ValidateTest validateTest = (ValidateTest) testData[item];

            // A fresh template is built for every row, so each use case starts from its own cache
            // and no straddle, truck or work instruction state leaks from one row into the next.
            CacheTemplate template = new LoadSwapCacheTemplate(TestConfiguration.PEELPORT_CARMG) {

                @Override
                protected int getNumberStraddles() {
                    return targetStraddleState.getNumberStraddles();
                }

                @Override
                protected int[] getWIsPerTruck() {
                    // For example, row 4 gives {1, 2}: the planned truck carries one work
                    // instruction and the target truck two, one of them already laden.
                    int plannedTruckNumWIs = plannedTruckState.getNumberWIsPerTruck();
                    int targetTruckNumWIs = targetTruckState.getNumberWIsPerTruck();

                    // The planned truck is always first and the target truck second, matching the
                    // T001 and T002 names used by the validations.
                    int[] retVal = {plannedTruckNumWIs, targetTruckNumWIs};
                    return retVal;
                }

                @Override
                protected TruckState getTargetTruckState() {
                    return targetTruckState;
                }

                @Override
                protected boolean truckLadenWith1(int inTruckNumber) {
                    // Truck 1 is the planned truck and every other number is the target truck; a
                    // truck counts as laden with one container only when its state is
                    // Dispatched_2_Laden_1.
                    if (inTruckNumber == 1) {
                        if(TruckState.Dispatched_2_Laden_1.equals(plannedTruckState)) {
                            return true;
                        }
                    } else if (TruckState.Dispatched_2_Laden_1.equals(targetTruckState)) {
                        return true;
                    }
                    return false;
                }

                @Override
                protected void validateTruckState(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, InterruptedException {
                    // The pause gives the server time to broadcast the state changes from the swap
                    // before the pings in the validation read them; without it the asserts can see
                    // the state from before the swap.
                    Thread.sleep(3 * 1000);
                    validateTest.doValidate(getNumberStraddles(), inContext);
                }
            };
            template.initAndExecute();
        }
    }



    @Test(enabled = false)
    public void test2X20VesselLoadWhenTkpsNotSupplied() {
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                // Straddles and trucks get separate numeric ranges from 2000 and 4000 and names
                // such as S001 and T001, which the literal ids below rely on.
                createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
                createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
                prepareData(context);
                prepareCrane(context, POW_K31_NK);
                loginStraddles(1, getNumberStraddles(), context);
                loginTrucks(getNumberTTs(), context);

                // Both twin work instructions go to T001 before any straddle lifts, so the
                // straddle job list holds both containers.
                dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                jobListStraddle(context, "S001");

                final String lane = "3";
                assertDriveTTEmptyToRow(context, "T001", "5W", lane);

                // the first lift and drops to the truck...
                assertStraddleDispatched("S001", context);
                assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
                // The first drop uses lane 3 and is flagged as the first container; the second
                // uses lane 1 and is not, which picks the empty-at-origin or laden-to-dest
                // broadcast check.
                assertDropContainerToTruck("TEST0000001", context, 1, "3", true);
                assertStraddleDispatched("S001", context);
                assertPDSLiftContainer(context, "TEST0000002", "S001", "5W03B.1");
                assertDropContainerToTruck("TEST0000002", context, 1, "1", false);

                // Drive to destination
                assertDriveEmptyToRow(context, "T001");

                // make sure this zone pings correctly..
                assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA='K31']", context);
                assertMessageRequestResponseXPath(getclientPingMessage("T001"), "//position[@type='to'][@AREA_TYPE='Vessel']", context);

                // Both loads use key holder 1 even for TEST0000002.
                loadContainerToVessel(1, true, "TEST0000001", context, _workInstructionKeyHolder1);
                loadContainerToVessel(1, false, "TEST0000002", context, _workInstructionKeyHolder1);

            }

            @Override
            protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, @NotNull boolean inIsFirstContainer) {
                // After the first container the truck should still be at origin waiting for the
                // second; after the second it should be laden and heading to the destination.
                if (inIsFirstContainer) {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                } else {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                }
            }

            // Sends a position update placing the truck at K31, the crane prepared earlier, and
            // expects both the laden-at-destination form and the AT_SHIP_TO_DROP_CNTR job step.
            @Override
            protected void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) throws SAXException, IOException, XpathException {
                // Drive to destination
                String inputMsg = "<message type='2630' MSID='2'>" +
                "  <che CHID='" + inTTId + "' action='B'>" +
                "    <position PPOS='K31' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inTTId), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_SHIP_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }


    @Test(enabled = false)
    public void test2X20VesselLoad() {
        CacheTemplate template = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException, Ecn4Exception, InterruptedException {
                super.execute(inBootstrap);
            }

            @Override
            protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) {
                if (inIsFirstContainer) {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                } else {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                }
            }

            @Override
            protected void dispatchJobToTT(IEcn4Context inContext, String inTT, @NotNull List<IKeyHolder<WorkInstruction>> inKeyHolders) {
                // The key holders passed in are ignored; the twin 1 and 2 is always dispatched to
                // whichever truck is named.
                super.dispatchJobToTT(inContext, inTT, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));
            }

            @Override
            protected void assertDropContainerToTruck(@NotNull String inContainerID, IEcn4Context inContext, int inCheID, @NotNull String inLane, @NotNull boolean inIsFirstContainer) throws SAXException, IOException, XpathException {
                // The arguments are ignored and the whole twin sequence runs from this one call,
                // so the base flow does both drops through a single call.
                super.assertDropContainerToTruck("TEST0000001", inContext, 1, "1", true);
                assertStraddleDispatched("S001", inContext);
                assertPDSLiftContainer(inContext, "TEST0000002", "S001", "5W03B.1");
                super.assertDropContainerToTruck("TEST0000002", inContext, 1, "1", false);
            }

            @Override
            protected void assertDriveEmptyToRow(IEcn4Context inContext, String inTTId) { }

            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) throws SAXException, IOException, XpathException {
                // Both loads run from one call with fixed containers, whatever the arguments.
                super.loadContainerToVessel(1, true, "TEST0000001", inContext, inWorkInstructionKeyHolder);
                super.loadContainerToVessel(1, false, "TEST0000002", inContext, inWorkInstructionKeyHolder);
            }
        };
        template.initAndExecute();
    }

    /*
     * One straddle serves two trucks: after the first drop a second truck is dispatched and the straddle
     * does a rehandle.
     */
    @Test(enabled = true)
    public void testLoadSingleStraddleTwoItvTwinVesselLoadSwapCase() {
        CacheTemplate template = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                createChes(getNumberStraddles(), context, 2000, "S%03d", CheKind.STRAD);
                createChes(getNumberTTs(), context, 4000, "T%03d", CheKind.TRUCK);
                prepareData(context);
                prepareCrane(context, POW_K31_NK);
                loginStraddles(1, getNumberStraddles(), context);
                loginTrucks(getNumberTTs(), context);

                dispatchJobToTT(context, "T001", Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2));

                jobListStraddle(context, "S001");

                final String lane = "3";
                assertDriveTTEmptyToRow(context, "T001", "5W", lane);

                // the first lift and drops to the truck...
                assertStraddleDispatched("S001", context);
                assertPDSLiftContainer(context, "TEST0000001", "S001", "5W03A.1");
                // T002 is dispatched after the lift but before the drop; that ordering is what
                // makes the straddle do the rehandle after dropping TEST0000001.
                dispatchJobToTT(context, "T002", Arrays.asList(_workInstructionKeyHolder3));
                assertDropContainerToTruck("TEST0000001", context, 1, "3", true);

                // second truck has been dispatched, do the rehandle.
                assertPDSLiftRehandleContainer(context, "TEST0000003", "S001", "5W07E.1");
                assertRehandleComplete("TEST0000003", "S001", "5W12D.1", context);
            }

            @Override
            protected void loginStraddles(int inStartCheNum, int inNumberofChes, IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Calls the suite's own loginStraddles rather than the template's, so logging in
                // follows the suite's version.
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.loginStraddles(inStartCheNum, inNumberofChes, inContext);
            }

            @Override
            protected void validateTTAfterContainerPlaced(@NotNull CheNaturalKey inChe, @NotNull String inLane, @NotNull IEcn4Context inContext, boolean inIsFirstContainer) {
                if (inIsFirstContainer) {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                } else {
                    TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(inChe, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                }
            }
        };
        template.initAndExecute();
    }
}
