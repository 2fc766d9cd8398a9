package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.io.IOException;
import java.util.Arrays;
import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * TestNG suite for the truck/straddle workflow under the CARMG configuration; each test builds its
 * own cache template and drives it with XML RDT messages, asserting on responses, broadcasts and
 * domain state.
 */
@Test(groups = "xmlrdt", enabled = true)
public class TruckStraddleWorkFlowCARMGXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    /**
     * Work instruction keys must match the ones in the discharge test data; the twin test
     * dispatches key 1 alone to T001 and keys 2 and 3 together to T002.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test(enabled = true)
    public void testVesselDischargeTTSignalsContainerLifted() {
        final int numberJobs = 1;
        // Setting the interval to zero before the template is built makes the property visible to
        // the bootstrap; later tests in this class set it again, so none depends on test order.
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                setupPeelFlow(1, context);
                assertStraddleDispatched("S001", context);
                signalLifted(context);

            }

            private void signalLifted(IEcn4Context inContext) throws SAXException, IOException, XpathException {


                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='T001' action='ecn4web:signalLifted'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The truck reports the lift itself, so the expected reply is the idle form,
                // meaning the truck no longer holds the job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

            }
        };
        template.initAndExecute();
    }

    @Test(enabled = true)
    public void testVesselDischargeStraddlePDSLifts() {
        final int numberJobs = 1;
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new CacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return PeelWorkFlowTestUtil.getPeelTestBootstrap(this);
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                setupPeelFlow(1, context);
                assertStraddleDispatched("S001", context);
                straddlePDSLifts(context);
                assertChassisDivorced(context);
            }

            // Divorce is checked on both sides: the container's chassis becomes the empty string
            // and both unit combo values drop to zero.
            private void assertChassisDivorced(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get("TEST0001001"), inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        ContainerNaturalKey.get("C001"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNotNull(chassis);
                // An empty string, not null, is expected here, so a null chassis fails this
                // assertion.
                TestCase.assertEquals("Chassis should be empty after divorce", "", container.getChassis());
                TestCase.assertEquals("Unit combo should be zero after divorce", 0L, container.getUnitCombo().longValue());
                TestCase.assertEquals("Unit combo should be zero after divorce", 0L, chassis.getUnitCombo().longValue());
            }

            // The straddle lifts from lane position TTX01 with JPOS CTR; the truck T001 waiting
            // there must be told it is idle.
            private void straddlePDSLifts(IEcn4Context inContext) throws SAXException, IOException, XpathException {


                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='S001' action='L'>" +
                        "    <position PPOS='TTX01' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // The lift frees truck T001, which must receive the idle form by broadcast, since
                // it sent no message of its own.
                assertBroadcastMessageReceived(CheNaturalKey.get("T001"), StateId.get("FORM_TRUCK_IDLE"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("T001"), inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                // The truck's last position is recorded with a Y: prefix on the lane name, for
                // example "Y:TTX01".
                TestCase.assertEquals("Y:TTX01", cheECState.getLastPosition());

            }
        };
        template.initAndExecute();
    }

    /**
     * Test case to assert Straddle lifting container from Different truck
     */
    @Test(enabled = true)
    public void testVesselDischargeLiftFromDifferentTruck() {
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        // Two straddles and two trucks let the straddle planned for one truck lift from the other
        // truck's lane.
        CacheTemplate template = new DischargeCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected int getNumberStraddles() {
                return 2;
            }

            @Override
            protected int getNumberTTs() {
                return 2;
            }

            @Override
            protected void doComplete(IEcn4Context inContext, int inCheID) throws SAXException, IOException, XpathException {
                int plannedTruckID = 2;
                int targetTruckID = 1;
                String plannedStraddleID = String.format("S%03d", plannedTruckID);
                String targetPosition = String.format("TTX%02d", targetTruckID);

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + plannedStraddleID + "' action='L'>" +
                        "    <position PPOS='" + targetPosition + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                final String targetContainerID = "TEST0000001";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='" + targetContainerID + "']", inContext);
                final String targetStraddle = String.format("S%03d", 1);
                final String plannedContainerID = "TEST0000002";
                // The swap is checked by polling: straddle S001 must next be offered TEST0000002,
                // polled every 500 ms for up to 5000 ms. Lowering the timeout can make this fail
                // on slow machines.
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetStraddle), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains(plannedContainerID);
                    }
                }, 500, 5000));
                final String targetTruck = String.format("T%03d", 2);
                // Truck T002 must now show TEST0000002, the container that straddle S002 was
                // planned to take.
                TestCase.assertTrue(String.format("Container swap %s not happened for Truck %s", plannedContainerID, targetTruck), Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains(plannedContainerID);
                    }
                }, 500, 5000));

                final String plannedTruck = String.format("T%03d", 1);
                // Truck T001's container has been lifted, so it must end in the idle form.
                TestCase.assertTrue("Target truck is not idle " + plannedTruck, Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(plannedTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains("FORM_TRUCK_IDLE");
                    }
                }, 500, 5000));
            }
        };
        template.initAndExecute();
    }

    /**
     * Test case to assert Straddle lifting container from different truck for twin vessel
     */
    @Test(enabled = true)
    public void testTwinVesselDischargeLiftFromDifferentTruck() {
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        CacheTemplate template = new DischargeCacheTemplate(TestConfiguration.PEELPORT_CARMG) {
            @Override
            protected int getNumberStraddles() {
                return 2;
            }

            @Override
            protected int getNumberTTs() {
                return 2;
            }

            @Override
            protected void assertPlaceContainerOnTT(IEcn4Context inContext, int inTTId) throws SAXException, IOException, XpathException {
                final String ttName = String.format("T%03d", inTTId);
                final String chassisName = String.format("C%03d", inTTId);
                if (inTTId == 1) {
                    placeOnTT(inContext, ttName, chassisName, _containerNaturalKey1);
                } else {
                    placeOnTT(inContext, ttName, chassisName, _containerNaturalKey2, _containerNaturalKey3);
                }
            }

            private void placeOnTT(IEcn4Context inContext, String inTtName, String inChassisName, ContainerNaturalKey... inContainerKeys) throws IOException, SAXException, XpathException {
                // Varargs must hold at least one key, or index 0 throws.
                ContainerNaturalKey containerKey = inContainerKeys[0];
                //Verify Married state
                validateMarriedState(containerKey.toString(), inChassisName, false, inContext);

                assertBentoDischarge(inContext, null, inTtName, 0, inContainerKeys);

                //Assert, laden-to-destination message broadcasted to the Truck
                assertBroadcastMessageReceived(CheNaturalKey.get(inTtName),
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                //Assert, no displays for the Truck.
                assertMessageRequestResponseXPath(getclientPingMessage(inTtName), "//displayMsg[contains(.,'No Error')]", inContext);

                //Verify Married state
                validateMarriedState(containerKey.toString(), inChassisName, true, inContext);
            }


            @Override
            protected void dispatchJobToTT(IEcn4Context inContext) {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                for (int truckID = 1; truckID <= getNumberTTs(); truckID++) {
                    String ttName = String.format("T%03d", truckID);
                    try {
                        dispatchRequestProcessor.dispatch(CheNaturalKey.get(ttName), (truckID == 1) ?
                                Arrays.asList(_workInstructionKeyHolder1) :
                                Arrays.asList(_workInstructionKeyHolder2, _workInstructionKeyHolder3), null);
                    } catch (Ecn4Exception e) {

                    }
                }
            }

            @Override
            protected void doComplete(IEcn4Context inContext, int inCheID) throws SAXException, IOException, XpathException {
                int plannedTruckID = 2;
                int targetTruckID = 1;
                String plannedStraddleID = String.format("S%03d", plannedTruckID);
                String targetPosition = String.format("TTX%02d", targetTruckID);

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + plannedStraddleID + "' action='L'>" +
                        "    <position PPOS='" + targetPosition + "' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Formats to "TEST0000001"; index 2 below gives "TEST0000002", matching the
                // natural keys in the fields.
                final String targetContainerID = String.format("TEST0000%03d", 1);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='" + targetContainerID + "']", inContext);
                final String targetStraddle = String.format("S%03d", 1);
                final String plannedContainerID = String.format("TEST0000%03d", 2);
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetStraddle), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains(plannedContainerID);
                    }
                }, 500, 5000));
                final String targetTruck = String.format("T%03d", 2);
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(targetTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        // Truck 2 still holds one container of its twin pair, so it stays laden
                        // rather than going idle.
                        return lastResponseMessage.contains("FORM_TRUCK_LADEN_AT_DEST");
                    }
                }, 500, 5000));

                final String plannedTruck = String.format("T%03d", 1);
                TestCase.assertTrue(Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String lastResponseMessage = XmlRdtHelper.getStateAttribute(CheNaturalKey.get(plannedTruck), StateAttributeKey.LAST_RESPONSE, "", inContext);
                        return lastResponseMessage.contains("FORM_TRUCK_IDLE");
                    }
                }, 500, 5000));
                // After the swap, each truck must be the carry CHE recorded on the work execution
                // of the container it actually transported: T002 for WI 2 and T001 for WI 1.
                assertCarryChe(inContext, CheNaturalKey.get(targetTruck), _workInstructionKeyHolder2);
                assertCarryChe(inContext, CheNaturalKey.get(plannedTruck), _workInstructionKeyHolder1);
            }

            // Compares the CHE's id with the carry CHE id on the work instruction's execution; the
            // instruction, its execution and the CHE must all exist.
            private void assertCarryChe(IEcn4Context inContext, CheNaturalKey inCHEid, IKeyHolder<WorkInstruction> inWIKeyHolder) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCHEid, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(che.getCheId(), workExecution.getCarryCheId());
            }
        };
        template.initAndExecute();
    }


    @Test(enabled = true)
    public void testTwinVesselDischargeConfirmTTLane() {
        System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");
        // Run with true and then with false, both in the same test method; the flag's meaning
        // belongs to the helper.
        doTestTwinVesselDischargeConfirmTTLane(true);

        doTestTwinVesselDischargeConfirmTTLane(false);


    }


}
