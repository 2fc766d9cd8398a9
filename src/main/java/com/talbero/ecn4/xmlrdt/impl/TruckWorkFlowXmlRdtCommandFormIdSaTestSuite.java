package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowXmlRdtCommandFormIdSaTestSuite.class);
    @NonNls
    private static final String CHE_RESET_REQUEST = "CheResetRequest";
    @NonNls
    private static final String CHE_RESET_STYLE = "cheResetStyle";
    @NonNls
    private static final String CHE_RESET_RESPONSE = "CheResetResponse";

    /**
     * Runs the whole truck workflow inside one cache template, so all steps share one context and
     * the state each step leaves behind.
     */
    public void testTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //Prepare two active moves
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The CHE fields hold the enum ordinal as a long. Reordering CheKind or
                // CheOperatingMode changes the stored value.
                Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
                // The listener is attached before the trucks are prepared, so their LGON and AVAL
                // events are part of the 32 counted later.
                EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();
                // Each step below sends a message from the form the previous step left 720 on.
                // Moving or removing a step breaks the formId of the next one.
                prepareTrucks(context, "723", "714", "743", "722");
                assertLogin(context);
                assertLogOut(context);
                assertLogin(context);
                assertBecomeRequireTrailerYN(context);
                assertBecomeUnAvailableFromRequireTrailerYN(context);
                // Going back to trailer selection after becoming unavailable is needed, because
                // assertBecomeAvailableFromCheSelection sends from FORM_TRUCK_TRAILER_SELECTION.
                assertBecomeRequireTrailerYN(context);
                assertBecomeAvailableFromCheSelection(context);
                assertBecomeUnAvailable(context);
                assertBecomeAvailableDirectly(context);
                assertLogoutFromIdle(context);
                assertLoginAttachedToChassis(context);
                assertBecomeAvailableDirectly(context);
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // The two slots are the origins given to prepareMove for the two containers.
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);
                assertInvalidDispatchCheNotOnANY(context);
                assertDriveLadenToRow(context);
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
                validateECEvents(listener);
                validateHistoryChes(context);
            }

            // Checks that the execution of the first move recorded 721 as fetch, 720 as carry and
            // 725 as put CHE.
            private void validateHistoryChes(@NotNull IEcn4Context inContext) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class,
                  _workInstructionKeyHolder1.getKey(),
                  inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                Che fetchChe = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(fetchChe);
                Che carryChe = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(carryChe);
                Che putChe = DomainObjectHandlerTestUtil
                  .getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                TestCase.assertNotNull(putChe);
                WorkFlowTestUtil.validateHistoryChes(workExecution, fetchChe, carryChe, putChe);
            }

            // Dispatching the second work instruction to 720 while it is laden with the first is
            // expected to be refused. Only the resulting state and screen are checked, so any
            // RuntimeException from dispatch is ignored.
            private void assertInvalidDispatchCheNotOnANY(IEcn4Context inContext) throws Exception {
                try {
                    DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                    dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
                      Arrays.asList(new IKeyHolder[] {_workInstructionKeyHolder2}), null);
                } catch (RuntimeException e){
                    //swallow
                }
                //Sleep for a couple seconds and then validate 720 is not on ANY
                TimeUnit.SECONDS.sleep(2);
                IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720_NK);
                StateId state = stateMachine.getCurrentState();
                // After the refused dispatch, 720 must not be in ANY and must still show the
                // laden-to-destination form.
                TestCase.assertFalse(StateId.ANY.equals(state));
                //Validate Truck screen
                String expected2609 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(expected2609,
                  "/message[@formId = 'FORM_TRUCK_LADEN_TO_DEST']", inContext);
            }

            private void validateEventAndChe(@NotNull List<EcEvent> inEvents,
                                             int inEventIndex,
                                             @NotNull String inExpectedEventTypeDesc,
                                             @NotNull String inExpectedCheName) {
                // Throws IndexOutOfBounds if fewer events arrived than the index expects. The size
                // check in validateECEvents guards against that.
                EcEvent event = inEvents.get(inEventIndex);
                boolean expctedResult = inExpectedEventTypeDesc.equals(event.getTypeDescription()) &&
                  inExpectedCheName.equals(event.getCheName());
                // On a mismatch, the whole ordered list is logged before the assert fails, so the
                // log shows where the sequence shifted.
                if (!expctedResult) {
                    StringBuilder sb = new StringBuilder("All events received in order : \n");
                    int index = 0;
                    for (EcEvent ecEvent : inEvents) {
                        sb.append("Index : " + index + " : " +ecEvent.getTypeDescription()
                          + " for " + ecEvent.getCheName() + "\n");
                        index++;
                    }
                    LOGGER.error(sb.toString());
                }
                TestCase.assertTrue("Expected event @ index " + inEventIndex + " to have type " + inExpectedEventTypeDesc
                  + " for " + inExpectedCheName
                  + " but found " + event.getTypeDescription()
                  + " for " + event.getCheName(), expctedResult);
            }

            // Waits for exactly 32 events in total, so any extra or missing event on any CHE fails
            // here before the per-index checks run. Per CHE that is 714: 2, 720: 16, 721: 4, 722:
            // 2, 723: 2, 725: 4, 743: 2, which sums to 32.
            private void validateECEvents(@NotNull final EcEventDomainModelListener inListener) {
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        List<EcEvent> events = inListener.getEcEvents();
                        return events.size() == 32;
                    }
                },100, 1000);
                // Detaching only after the count is reached keeps events that arrive late from
                // being dropped before the check.
                TestCase.assertTrue("EcEventsSize", eventsSet);
                inListener.detach();
                List<EcEvent> events = inListener.getEcEvents();
                //Sort by CHE name so that events of different CHEs are grouped
                Collections.sort(events, new Comparator<EcEvent>() {
                    @Override
                    public int compare(@NotNull EcEvent inEvent1, @NotNull EcEvent inEvent2) {
                        // The names are compared as strings, so the groups come out in the order
                        // 714, 720, 721, 722, 723, 725, 743. This only matches numeric order while
                        // all names have the same length.
                        return inEvent1.getCheName().compareTo(inEvent2.getCheName());
                    }
                });
                validateEventAndChe(events, 0, "LGON", "714");
                validateEventAndChe(events, 1, "AVAL", "714");
                // Indices 2 to 17 are 720's events. They follow the order of the steps in execute,
                // so reordering those steps means reordering these checks too.
                validateEventAndChe(events, 2, "LGON", "720");
                validateEventAndChe(events, 3, "LGOF", "720");
                validateEventAndChe(events, 4, "LGON", "720");
                validateEventAndChe(events, 5, "UNAV", "720");
                validateEventAndChe(events, 6, "AVAL", "720");
                validateEventAndChe(events, 7, "UNAV", "720");
                validateEventAndChe(events, 8, "AVAL", "720");
                validateEventAndChe(events, 9, "LGOF", "720");
                validateEventAndChe(events, 10, "LGON", "720");
                validateEventAndChe(events, 11, "AVAL", "720");
                // Events 12 to 15 and 17 belong to the job for TEST0000001 carried by 720. They
                // must name that unit, the yard-Admin queue and the UNASSIGNED pool and POW.
                EcEvent event12 = events.get(12);
                validateEventAndChe(events, 12, "TYCO", "720");
                TestCase.assertEquals("TEST0000001", event12.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event12.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event12.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event12.getPowName());
                EcEvent event13 = events.get(13);
                validateEventAndChe(events, 13, "AYCO", "720");
                TestCase.assertEquals("TEST0000001", event13.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event13.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event13.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event13.getPowName());
                EcEvent event14 = events.get(14);
                validateEventAndChe(events, 14, "TYDR", "720");
                TestCase.assertEquals("TEST0000001", event14.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event14.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event14.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event14.getPowName());
                EcEvent event15 = events.get(15);
                validateEventAndChe(events, 15, "AYDR", "720");
                TestCase.assertEquals("TEST0000001", event15.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event15.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event15.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event15.getPowName());
                // The IDLE event at index 16 carries no unit, so only its type and CHE are
                // checked.
                validateEventAndChe(events, 16, "IDLE", "720");
                EcEvent event17 = events.get(17);
                validateEventAndChe(events, 17, "CMPL", "720");
                TestCase.assertEquals("TEST0000001", event17.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event17.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event17.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event17.getPowName());
                validateEventAndChe(events, 18, "LGON", "721");
                validateEventAndChe(events, 19, "AVAL", "721");
                EcEvent event20 = events.get(20);
                validateEventAndChe(events, 20, "DSPT", "721");
                TestCase.assertEquals("TEST0000001", event20.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event20.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event20.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event20.getPowName());
                EcEvent event21 = events.get(21);
                validateEventAndChe(events, 21, "CMPL", "721");
                TestCase.assertEquals("TEST0000001", event21.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event21.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event21.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event21.getPowName());
                validateEventAndChe(events, 22, "LGON", "722");
                validateEventAndChe(events, 23, "AVAL", "722");
                validateEventAndChe(events, 24, "LGON", "723");
                validateEventAndChe(events, 25, "AVAL", "723");
                validateEventAndChe(events, 26, "LGON", "725");
                validateEventAndChe(events, 27, "AVAL", "725");
                EcEvent event28 = events.get(28);
                validateEventAndChe(events, 28, "DSPT", "725");
                TestCase.assertEquals("TEST0000001", event28.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event28.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event28.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event28.getPowName());
                EcEvent event29 = events.get(29);
                validateEventAndChe(events, 29, "CMPL", "725");
                TestCase.assertEquals("TEST0000001", event29.getUnitIdName());
                TestCase.assertEquals("yard-Admin", event29.getWorkQueue());
                TestCase.assertEquals("UNASSIGNED", event29.getPoolName());
                TestCase.assertEquals("UNASSIGNED", event29.getPowName());
                validateEventAndChe(events, 30, "LGON", "743");
                validateEventAndChe(events, 31, "AVAL", "743");
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Send ChePresent for Login
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                  "      <pool name='UNASSIGNED'/>" +
                  "    </user>" +
                  "  </che>" +
                  "</message>";
                //Validate Unavailable Screen Map
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                //Validate Unavailable Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // This sends the same login as assertLogin. The trailer stays attached from the
            // earlier selection, which assertBecomeAvailableDirectly relies on.
            private void assertLoginAttachedToChassis(IEcn4Context inContext) throws Exception {
                //Send ChePresent for Login
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                  "      <pool name='UNASSIGNED'/>" +
                  "    </user>" +
                  "  </che>" +
                  "</message>";
                //Validate Unavailable Screen Map
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                //Validate Unavailable Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);

            }

            private void assertLogOut(IEcn4Context inContext) throws Exception {
                //Send ChePresent for Logout
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='X'/>" +
                  "  </che>" +
                  "</message>";
                //Validate Login Screen Map
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_LOGIN']", inContext);
                //Validate Login Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // No TRAL attribute is sent, so the truck must land on trailer selection with no
            // trailer attached.
            private void assertBecomeRequireTrailerYN(IEcn4Context inContext) throws Exception {
                //Send ChePresent for Become Available
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='A'/>" +
                  "  </che>" +
                  "</message>";
                //Validate FORM_TRUCK_TRAILER_SELECTION Map
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
                //Validate FORM_TRUCK_TRAILER_SELECTION Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
                //Check Domain
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(che.getCheECState().isTrailerAttached());
             }

            private void assertBecomeAvailableFromCheSelection(IEcn4Context inContext) throws Exception {
                //Send ChePresent for Become Available
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                  "  <che CHID='720' TRAL='Y'>" +
                  "    <user AVAL='A'/>" +
                  "  </che>" +
                  "</message>";
                //Validate Idle Screen
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                //Check Idle Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
                //Check Domain
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(che.getCheECState().isTrailerAttached());
            }

            private void assertBecomeUnAvailableFromRequireTrailerYN(IEcn4Context inContext) throws Exception {
                //Send ChePresent for UnAvailable
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='U' PGRM='CHE'/>" +
                  "  </che>" +
                  "</message>";
                //Validate Unavailable Screen Map
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                //Check Unavailable Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertBecomeUnAvailable(IEcn4Context inContext) throws Exception {
                //Send ChePresent for Become Idle to UnAvailable
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='U' PGRM='CHE'/>" +
                  "  </che>" +
                  "</message>";
                //Validate Unavailable Screen Map
                assertMessageRequestResponseXPath(inputMsg,
                  "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                //Check Unavailable Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
                //Send ChePresented to 721
                String inputMsg = "<message type='2630' MSID='8'>" +
                  "  <che CHID='721' action='C'>" +
                  "    <container EQID='TEST0000001'>" +
                  "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
                  "    </container>" +
                  "  </che>" +
                  "</message>";
                // The time is taken before the message is sent, so the 750 ms limit covers the
                // whole request plus the broadcasts.
                Date baseDate = new Date();
                //Validate Job List Map
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //Check Job List Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='721'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
                //Validate land broadcast to 720
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                //Validate land broadcast to 721
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_JOB_LIST"), inContext);
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(baseDate, 750, TimeUnit.MILLISECONDS));
                //Validate Truck Screen
                String truck2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(truck2609,
                  "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                //Check Laden Screen
                assertMessageRequestResponseXPath(truck2609, "//displayMsg[contains(.,'No Error')]", inContext);
                //Validate State Machine
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // After the lift, the truck must be heading to the row to drop the container.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                //Validate Execution
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class,
                  _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The fetch and carry CHE names are recorded on the execution as soon as the
                // container is on the truck. The put CHE is only checked after the yard placement.
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void placeContainerInYard(IEcn4Context inContext) throws Exception {
                //Send ChePresented to 725
                String inputMsg = "<message type='2630' MSID='8'>" +
                  "  <che CHID='725' action='C'>" +
                  "    <container EQID='TEST0000001'>" +
                  "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                  "    </container>" +
                  "  </che>" +
                  "</message>";
                Date baseDate = new Date();
                //Validate FORM_JOB_LIST Map
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //Validate Truck Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
                //Validate Broadcast
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(baseDate, 750, TimeUnit.MILLISECONDS));
                //Validate Idle Map
                assertMessageRequestResponseXPath(expected2609,
                  "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                //Validate Idle Screen
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);

                //Validate State Machine
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Once the container is set, the truck's job step returns to IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                //Validate Execution
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                  WorkInstruction.class,
                  _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                String putChe = workExecution.getPutCheName();
                TestCase.assertEquals("725", putChe);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                //Send ChePresented to 720 for driving laden to 303A
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='303A'/>" +
                  "  </che>" +
                  "</message>";
                Date baseDate = new Date();
                //Validate Truck Laden Screen
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(baseDate, 750, TimeUnit.MILLISECONDS));
                //Check Laden Screen
                String expected2609 = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
                assertMessageRequestResponseXPath(expected2609, "//displayMsg[contains(.,'No Error')]", inContext);
                //Validate State Machine
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
                // The last position is stored with a "Y:" prefix before the reported row.
                TestCase.assertEquals("Y:303A", cheECState.getLastPosition());
            }
        };
        template.initAndExecute();
    }
}
