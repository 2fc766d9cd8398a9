package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Verifies what's supposed to happen for a manned truck / manned straddle flow
 * that might include re-handles or might include marrying.
 */
@SuppressWarnings({"unchecked",
        "FieldCanBeLocal",
        "UnnecessaryLocalVariable",
        "HardcodedFileSeparator",
        "JavadocReference"})
@Test(groups = {"xmlrdt"}, enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Shared key for the single work instruction the load scenario marks move-stage complete; the
    // number is only a key value and must match the work instruction that the load data creates.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    // Checks run after a swap or rehandle scenario. inNumberStraddles comes from
    // StraddleState.getNumberStraddles, so implementations skip straddle checks that need a second
    // or third straddle when fewer exist.
    private interface ValidateTest {

        void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException;
    }


    @Test(enabled = true)
    public void testVesselLoadMSCompleteDoesNotDivorce() {
        CacheTemplate cacheTemplate = new LoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void loadContainerToVessel(int inCheNumber, @NotNull boolean inIsFirstContainer, @NotNull String inContainerId, @NotNull IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder) {
                // Truck IDs are "C" plus the number padded to three digits, e.g. 7 gives "C007".
                String truckID = String.format("C%03d", inCheNumber);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState("TEST0000001", truckID, true, inContext);
                setMoveStageComplete(inContext, _workInstructionKeyHolder1);
                try {
                    // The fixed four-second wait gives asynchronous processing of the completion
                    // time to run before the second married-state check. Shortening it could let
                    // that check pass before any divorce could have happened.
                    TimeUnit.SECONDS.sleep(4);
                } catch (InterruptedException e) {
                    // Ignore
                }
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.validateMarriedState("TEST0000001", truckID, true, inContext);
                moveContainerToVesselSlot("TEST0000001", inContext);
                // The pause lets the vessel-slot move be processed before the idle check on T001.
                sleepOne();
                // The same work instruction key is used for every truck number, so only T001 is
                // checked for idleness.
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.verifyTTIdle(false, inContext, "T001");
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithRequiringStraddleRehandle() {
        CacheTemplate cacheTemplate = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void prepareData(IEcn4Context inContext) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareData(inContext);
                // Container that has to be rehandled before the load
                ContainerNaturalKey test4 = ContainerNaturalKey.get("TEST0000004");
                // 9004L is the key passed for this container. It must not clash with keys created
                // by the shared prepareData.
                WorkFlowTestUtil.createNewContainer(inContext, 9004L, test4, "5W03A.2");
            }

            @Override
            protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // The rehandle form must be broadcast before the pings are checked. The response
                // must report no error and hold exactly one work item, which is the rehandle
                // itself.
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_AUTO_REHANDLE"), inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "//displayMsg[contains(.,'No Error')]", inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);
                // The straddle lifts TEST0000004 from its original slot and drops it at 5W03H.2,
                // clear of the load target.
                assertPDSLiftContainer(inContext, "TEST0000004", "S001", "5W03A.2");
                assertPDSDropContainer(inContext, "S001", "5W03H.2");
                // The parent's dispatch checks run only after the rehandle has been verified, so
                // the load dispatch is asserted as the step that follows it.
                super.assertStraddleDispatched(inCheID, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithRequiringStraddleRehandleDriverManuallyCompletes() {
        CacheTemplate cacheTemplate = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void prepareData(IEcn4Context inContext) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareData(inContext);
                // Container that has to be rehandled before the load
                ContainerNaturalKey test4 = ContainerNaturalKey.get("TEST0000004");
                WorkFlowTestUtil.createNewContainer(inContext, 9004L, test4, "5W03A.2");
            }

            @Override
            protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_AUTO_REHANDLE"), inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "//displayMsg[contains(.,'No Error')]", inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);
                // Driver completes the rehandle by hand
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='" + inCheID
                        + "' action='C'>    <container EQID='TEST0000004'>       <position PPOS='5W03H.2'/>    </container>   </che></message>";
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                super.assertStraddleDispatched(inCheID, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselLoadWithRequiringStraddleRehandleDriverCancelsRehandle() {
        CacheTemplate cacheTemplate = new RehandleLoadCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected void prepareData(IEcn4Context inContext) {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.prepareData(inContext);
                // Container that has to be rehandled before the load
                ContainerNaturalKey test4 = ContainerNaturalKey.get("TEST0000004");
                WorkFlowTestUtil.createNewContainer(inContext, 9004L, test4, "5W03A.2");
            }

            @Override
            protected void assertStraddleDispatched(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertBroadcastMessageReceived(CheNaturalKey.get(inCheID), StateId.get("FORM_AUTO_REHANDLE"), inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "//displayMsg[contains(.,'No Error')]", inContext);
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.getclientPingMessage(inCheID), "/message/che/work[@count='1']", inContext);
                // Driver cancels the rehandle
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='" + inCheID
                        + "' action='X' />    </message>";
                TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                super.assertStraddleDispatched(inCheID, inContext);
            }
        };
        cacheTemplate.initAndExecute();
    }

    // Truck setups for scenarios. Each value carries the number of work instructions per truck.
    // Dispatched_1 and Dispatched_1_NotAtTZ both carry 1, and Dispatched_2 and
    // Dispatched_2_Laden_1 both carry 2, so only the name tells those pairs apart.
    private enum TruckState {
        Not_Exist(0),

        Dispatched_1(1),

        Dispatched_1_NotAtTZ(1),

        Dispatched_2(2),

        Dispatched_2_Laden_1(2);

        private final int _numberWIsPerTruck;

        TruckState(int inNumberOfWisPerTruck){
            _numberWIsPerTruck = inNumberOfWisPerTruck;
        }

        public int getNumberWIsPerTruck() {
            return _numberWIsPerTruck;
        }
    }

    // The count includes the planned straddle S001, so Not_Exist still means one straddle.
    // Dispatched adds S002 and TwoTargetStraddles adds S003.
    private enum StraddleState {
        Not_Exist(1),

        Dispatched(2),

        TwoTargetStraddles(3);

        private final int _numberStraddles;

        StraddleState(int inNumberOfStraddles){
            _numberStraddles = inNumberOfStraddles;
        }

        public int getNumberStraddles() {
            return _numberStraddles;
        }
    }

    // Passes when the planned straddle S001 ends on the rehandle form after lifting TEST0000003,
    // and planned truck T001 is waiting at its row.
    private class PlannedStraddleGoesToRehandle implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // Verify the requested straddle did the rehandle
            String plannedStraddle = String.format("S%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "/message[@formId='FORM_REHANDLE']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "//displayMsg[contains(.,'Lifted rehandle(s) TEST0000003')]", inContext);
            // Now, make sure the requested truck is at its row to collect the next container
            String plannedTruck = String.format("T%03d", 1);
            Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(plannedTruck), inContext);
            TestCase.assertNotNull(truck);
            CheECState truckECState = truck.getCheECState();
            TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, truckECState.getJobStepStateEnum());
        }

    }

    // S001 has lifted TEST0000003. Only T001 must be at its row showing empty at origin; T002 must
    // still be travelling to its row.
    private class TargetTruckJBSSDoesNotChange implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            String plannedStraddle = String.format("S%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "//displayMsg[contains(.,'Lifted TEST0000003')]", inContext);
            // Now, make sure the target straddle is dispatched to lift the target again
            if (inNumberStraddles >= 2) {
                String targetStraddle = String.format("S%03d", 2);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
            }
            // Make sure both trucks are still dispatched.
            for (int truckNumber = 1; truckNumber <= 2; truckNumber++) {
                String truckID = String.format("T%03d", truckNumber);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckID), inContext);
                TestCase.assertNotNull(truck);
                CheECState truckECState = truck.getCheECState();
                TestCase.assertEquals(truckNumber == 1 ? JobStepStatus.AT_ROW_TO_COLLECT_CNTR : JobStepStatus.TO_ROW_TO_COLLECT_CNTR, truckECState.getJobStepStateEnum());
                if (truckNumber == 1) {
                    // Also, verify that the first one is displaying Truck Empty at Origin.
                    TestCase.assertEquals(String.format("Che last position was %s", truckECState.getLastPosition()), String.format("Y:TTX%02d", truckNumber), truckECState.getLastPosition());
                    assertMessageRequestResponseXPath(getclientPingMessage(truckID), "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                }
            }

        }
    }

    // Common base for the swap checks. Unlike TargetTruckJBSSDoesNotChange, it requires both
    // trucks to be at their rows and both to show empty at origin.
    private abstract class BaseValidateTest implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            String plannedStraddle = String.format("S%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedStraddle), "//displayMsg[contains(.,'Lifted TEST0000003')]", inContext);
            // Now, make sure the target straddle is dispatched to lift the target again
            if (inNumberStraddles >= 2) {
                String targetStraddle = String.format("S%03d", 2);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
            }
            // Make sure both trucks are still dispatched.
            for (int truckNumber = 1; truckNumber <= 2; truckNumber++) {
                String truckID = String.format("T%03d", truckNumber);
                Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(truckID), inContext);
                TestCase.assertNotNull(truck);
                CheECState truckECState = truck.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, truckECState.getJobStepStateEnum());
                TestCase.assertEquals(String.format("Che last position was %s", truckECState.getLastPosition()), String.format("Y:TTX%02d", truckNumber), truckECState.getLastPosition());
                // Also, both should display Truck Empty at Origin
                assertMessageRequestResponseXPath(getclientPingMessage(truckID), "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
            }

        }
    }

    // Adds a check that the trucks exchanged containers as well as the straddles.
    private class TrucksAndStraddlesSwap extends BaseValidateTest {

        private TrucksAndStraddlesSwap() {
            super();
        }

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);
            // Trucks swap, too. Make sure T001 now has TEST0000003 and T002 has TEST0000001
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck), "//container[@EQID='TEST0000003']", inContext);
            String targetTruck = String.format("T%03d", 2);
            assertMessageRequestResponseXPath(getclientPingMessage(targetTruck), "//container[@EQID='TEST0000001']", inContext);
        }
    }

    // Adds a check that the planned truck T001 also carries TEST0000004, so it holds two
    // containers after the swap.
    private class PlannedTruckSwapsToBoth extends TrucksAndStraddlesSwap {

        private PlannedTruckSwapsToBoth() {
            super();
        }

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);
            // Planned truck also has TEST0000004
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck), "//container[@EQID='TEST0000004']", inContext);
        }
    }

    // Requires S003 to exist, so it is only meaningful with TwoTargetStraddles. No count guard is
    // applied here.
    private class ValidateSecondStraddleKeepsJob extends PlannedTruckSwapsToBoth {

        private ValidateSecondStraddleKeepsJob() {
            super();
        }

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            super.doValidate(inNumberStraddles, inContext);
            // Second target straddle is dispatched to lift TEST0000004
            String targetStraddle = String.format("S%03d", 3);
            assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message[@formId='FORM_DISPATCH']", inContext);
            assertMessageRequestResponseXPath(getclientPingMessage(targetStraddle), "/message/che/work/job/container[@EQID='TEST0000004']", inContext);
        }
    }

    // Unlike the swap checks, this one requires the trucks to keep their own assignments and
    // examines only the truck containers.
    private class TargetTruckKeepsOne implements ValidateTest {

        @Override
        public void doValidate(int inNumberStraddles, @NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
            // No truck swap. Target truck has TEST0000003 and planned truck has TEST0000001
            String targetTruck = String.format("T%03d", 2);
            assertMessageRequestResponseXPath(getclientPingMessage(targetTruck), "//container[@EQID='TEST0000003']", inContext);
            String plannedTruck = String.format("T%03d", 1);
            assertMessageRequestResponseXPath(getclientPingMessage(plannedTruck), "//container[@EQID='TEST0000001']", inContext);
        }
    }
}
