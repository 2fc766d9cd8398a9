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
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.impl.ECN4TestDataSource;
import com.talbero.ecn4.mapper.api.IContainerFilter;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.mapper.api.IWorkInstructionMapper;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import org.jdom.Document;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.xpscache.util.CacheHelper;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.ContainerMovement;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import org.junit.Assert;


@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1;
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2;
    private static final Logger LOGGER = Logger.getLogger(TruckWorkFlowXmlRdtCommandFormIdSaTestSuite.class);
    @NonNls
    private static final String CHE_RESET_REQUEST = "CheResetRequest";
    @NonNls
    private static final String CHE_RESET_STYLE = "cheResetStyle";
    @NonNls
    private static final String CHE_RESET_RESPONSE = "CheResetResponse";
  private final com.talbero.ecn4.model.impl.ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    /**
     * The EQID asserted in the TBD search must equal this natural key.
     */
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
    private final PointOfWorkNaturalKey _pointOfWorkK33Key = PointOfWorkNaturalKey.get("K33");

    private final WorkQueueNaturalKey _workQueue = WorkQueueNaturalKey.get("Rail Queue");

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

    /**
     * Drives one container from row 331A to row 303A with coupled trucks: truck 720 is dispatched,
     * machine 721 lifts the container onto it, the truck drives laden, and machine 725 sets it in
     * the yard. The steps must run in this order because each one needs the state the previous one
     * left behind.
     */
    @Test
    public void testTruckCoupledWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Two moves are prepared, but only the first container and work instruction are
                // checked through to the yard.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are written as ordinals cast to long through
                // reflection on the field names, so reordering CheKind or CheOperatingMode, or
                // renaming these fields, changes or breaks this setup without a compile error.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK_COUPLED.ordinal());

                // Prepares the other trucks for coupled mode after 720 has been switched to the
                // truck kind and coupled mode by hand.
                prepareTrucksCoupledOperatingMode(context, "723", "714", "743", "722");

                assertLogin(context);
                assertLoginAttachedToChassis(context);
                assertBecomeAvailableDirectly(context);
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // The lift machine is prepared with both source slots, although only the first
                // container is placed in this test.
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);
                assertDriveLadenToRow(context);
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // login
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Right after login the truck is expected on its unavailable form; the 2609
                // request that follows polls the form and checks it gives no error.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Sends the same login messages and expects the same unavailable form as the plain
            // login step.
            private void assertLoginAttachedToChassis(final IEcn4Context inContext) throws Exception {
                // login
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOnTruck(final IEcn4Context inContext) throws Exception {
                // put on chassis
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                Date start = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
                // Wait for broadcast message to Truck
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The 750 ms window is measured from before the pick request, so it covers the
                // request, the status poll and the wait for the broadcast to truck 720; a slower
                // broadcast path fails here even if the final form is right.
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(start, 750, TimeUnit.MILLISECONDS));
                // after broadcast send request to check current form
                final String inputMsg3 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The form is checked again by polling after the broadcast, so the pushed state
                // and the state returned on request must agree.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg3, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Once the container is on the chassis, the truck's job step moves to heading for
                // the drop row.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                // Verify WorkExecution assignment
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Fetch is credited to the lifting machine 721 and carry to truck 720, matching
                // the CHID values in the put message.
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void placeContainerInYard(final IEcn4Context inContext) throws Exception {
                // put in yard
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='725' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                Date start = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);
                // Wait for broadcast message from Che instance
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                // Same 750 ms budget as the truck pickup step, counted from before the yard put
                // request through the broadcast that returns truck 720 to idle.
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(start, 750, TimeUnit.MILLISECONDS));
                // after broadcast send request to check current form
                final String inputMsg3 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg3, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // Verify WorkExecution assignments
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                // The put is credited to 725, the machine that sent the yard placement, while
                // fetch and carry keep their earlier values.
                String putChe = workExecution.getPutCheName();
                TestCase.assertEquals("725", putChe);
            }

            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                final Date start = new Date();

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // Here the window covers only the single drive request, since no broadcast is
                // awaited on this step.
                TestCase.assertTrue("Truck did not cycle in 750 ms", WorkFlowTestUtil.isCurrTimeInDelta(start, 750, TimeUnit.MILLISECONDS));

                final String inputMsg2 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
                // The last position is stored with a "Y:" prefix in front of the row sent in PPOS,
                // so "303A" becomes "Y:303A".
                TestCase.assertEquals("Y:303A", cheECState.getLastPosition());
            }
        }.initAndExecute();
    }


    /**
     * Dispatches the same work instruction first to CHE 720 and then to CHE 723, and checks that
     * 723 takes over the job while 720 goes back to idle.
     */
    @Test
    public void testTruckWorkFlowTransferWorkAssignment() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");
                // 720 gets the job first and must reach the collect step before the same
                // instruction is dispatched to 723.
                assertReceiveJobOn720(context);
                assertReceiveJobOn723(context);
            }

            private void assertReceiveJobOn720(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceiveJobOn723(final IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CheNaturalKey.get("723"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("723"), inContext);
                TestCase.assertNotNull(che);

                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // The current work assignment is read inside a read action rather than directly on
                // the test thread.
                AbstractAction<WorkAssignment> readAction = new AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(@NotNull final ActionResult<WorkAssignment> inResult) {
                        inResult.setResultValue(che.getCurrentWorkAssignment(inContext));
                    }
                };
                ActionResult<WorkAssignment> actionResult = readAction.execute();
                // Rethrows any failure raised inside the action so it fails the test instead of
                // leaving a null result for the size check.
                actionResult.throwExceptionIfExists();
                WorkAssignment workAssignment = actionResult.getResultValue();

                // Exactly one completion entry is expected on 723's current assignment after the
                // same instruction was dispatched twice.
                TestCase.assertEquals(workAssignment.getCompletionData().size(), 1);
                // The transfer is observed from the old truck's side: 720 must get a pushed idle
                // form, not just change state when it polls.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                Che oldChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(oldChe);
                TestCase.assertEquals(JobStepStatus.IDLE, oldChe.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

    @Test
    public void testTruckWorkFlowWithPlanToFTDClearMessagewhenAssingedProperLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Sets yard block AG before the move is prepared, so the plan to FLD is made
                // against that block setup.
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);
                // The container starts at 331A04.C and is planned to FLD. Every step below expects
                // message 555 about that FLD plan until the location is changed.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "FLD", context);
                // Trucks are prepared without a trailer, which leaves CHE 720 free to receive the
                // work instruction directly.
                prepareTrucksNoTrailer(context, "720");

                assertReceiveJob(context);

                assertDriveEmptyToRow(context);

                assertPullContainer(context);

                assertDriveLadenToRow(context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                // Moves the plan from the row the container came from, 331A04.C, to 330A04.C while
                // the truck is at FLD. The next request checks that the earlier "planned to FLD"
                // message is cleared once the location is set properly.
                Ecn4Util.setValue(workInstruction, "_locSlot", "330A04.C");
                // The same poll must keep the truck on the laden-at-destination form. The second
                // poll below then expects the display message to have reset to 'No Error'.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", context);
            }

            //720 gets container 1
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches the single work instruction to 720 before the poll, so the first form
                // returned is the empty-to-origin form rather than an idle one.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1), null);

                String outputMsg = processRequest("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);
            }

            //720 drives empty to A04-Row C
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = processRequest(inputMsg, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the truck arrives at the origin row, its job step must be waiting at the
                // row to collect.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            //720 picks up container 1
            private void assertPullContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='Pull' >" +
                        "    <container EQID='TEST0000001'>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = processRequest(inputMsg, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // A successful pull moves the job step to driving to the drop row.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            //720 drives laden to FLD
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='FLD'/>" +
                        "  </che>" +
                        "</message>";

                String outputMsg = processRequest(inputMsg, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", outputMsg);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", outputMsg);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Arriving at FLD moves the job step to being at the row to drop.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testDispatchTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // Forces CHE 720 to the truck kind and operating mode by writing the ordinals
                // straight into its fields, stored as long, so this depends on the enum
                // declaration order staying the same.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                // Must stay in step with the kind set above, so that the truck flow, and not the
                // flow of whatever kind the CHE was loaded with, handles requests for 720.
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                // The listener is attached before the trucks and the RMG are prepared, so their
                // logon and availability events are captured too. Attaching it later would drop
                // the first events and break the count of seven.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();
                prepareTrucks(context, "720");
                // CHE 721 must be logged on as a single-lift RMG before it can dispatch a
                // container to 720.
                prepareLiftRmgChe721ForSingle(context);

                dispatchTT(context);
                // Runs after the dispatch, because 720 only gets the job once 721 has assigned it.
                assertReceiveJobOn720(context);

                validateECEvents(listener);
            }

            private void validateECEvents(@NotNull final EcEventDomainModelListener inListener) {

                // Events may arrive after the requests return, so this polls with 100 and 1000 as
                // its two timing arguments instead of reading the list at once. It is true only
                // when exactly seven events are present, and an extra event also fails it.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        List<EcEvent> events = inListener.getEcEvents();
                        return events.size() == 7;
                    }
                }, 100, 1000);

                TestCase.assertTrue("EcEventsSize", eventsSet);
                // Detaching before reading keeps later events from changing the list while the
                // order is checked.
                inListener.detach();

                List<EcEvent> events = inListener.getEcEvents();
                // The expected order is logon and availability for 720, then the same for 721,
                // then the dispatch by 721, then two TYCO events for 720. All of these refer to
                // TEST0000001 where a unit is involved, so reordering the setup or dispatch steps
                // changes this sequence.
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("LGON", event1.getTypeDescription());
                TestCase.assertEquals("720", event1.getCheName());
                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());
                TestCase.assertEquals("720", event2.getCheName());


                EcEvent event3 = events.get(2);
                TestCase.assertEquals("LGON", event3.getTypeDescription());
                TestCase.assertEquals("721", event3.getCheName());
                EcEvent event4 = events.get(3);
                TestCase.assertEquals("AVAL", event4.getTypeDescription());
                TestCase.assertEquals("721", event4.getCheName());
                EcEvent event5 = events.get(4);
                TestCase.assertEquals("DSPT", event5.getTypeDescription());
                TestCase.assertEquals("721", event5.getCheName());
                TestCase.assertEquals("TEST0000001", event5.getUnitIdName());


                EcEvent event6 = events.get(5);
                TestCase.assertEquals("TYCO", event6.getTypeDescription());
                TestCase.assertEquals("720", event6.getCheName());
                TestCase.assertEquals("TEST0000001", event6.getUnitIdName());

                EcEvent event7 = events.get(6);
                TestCase.assertEquals("TYCO", event7.getTypeDescription());
                TestCase.assertEquals("720", event7.getCheName());
                TestCase.assertEquals("TEST0000001", event7.getUnitIdName());

            }

            //TT gets TEST0000001
            private void dispatchTT(IEcn4Context inContext) throws Exception {
                // Action A on 721 selects TEST0000001 on the dispatch form. The follow-up poll
                // confirms that no error is pending.
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                String inputMsg2 = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='I'>" +
                        "    <container EQID='TEST0000001' CHID='720'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

        };
        template.initAndExecute();
    }
    
    @Test
    public void testTruckWorkFlowCompleteWhileOnToForms() {
        // The STANDALONE property is set to "false" for the whole JVM and is never restored, so
        // later tests in the same run see it too.
        System.setProperty("com.talbero.ecn4.STANDALONE", "false");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _fromPos, _workInstructionKeyHolder1, _toPos,
                                             context);

                /** turn CHE 720 into a truck */
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are stored as ordinals widened to long, so this
                // depends on the declaration order of CheKind and CheOperatingMode.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode",
                                  (long)CheOperatingMode.TRUCK.ordinal() );
                // The event listener must be attached before the truck is prepared and the job is
                // dispatched, so that the broadcast messages checked later are recorded.
                EcEventDomainModelListener domainModelListener = WorkFlowTestUtil.createEcEventDomainModelListener(null,
                                                                                                            context);
                domainModelListener.attach();
                prepareTrucks(context, "720");
                // The job must be dispatched to the truck before either RMG lifts or sets the
                // container. The lift and set messages refer to CHE 720 as the carrier.
                assertReceiveJobOn720(context);

                // The same origin slot is passed twice, once for each position the lift
                // preparation takes.
                prepareLiftRmgChe721(new String[]{_fromPos, _fromPos}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);

                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
                Che truckBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckBefore != null;
                CheECState cheECState = truckBefore.getCheECState();
                // Before the lift, the truck's last yard position must be an empty string, not
                // null. The lift is expected to fill it with the origin slot.
                String lastYardPosition = cheECState.getLastYardPosition();
                assert lastYardPosition != null;
                TestCase.assertTrue(lastYardPosition.isEmpty());
                /* lift container from slot to trailer */
                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                // Once the container is on the trailer, the truck is expected to move to the laden
                // "to destination" form.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);              
                
                Che truckAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckAfter != null;
                CheECState truckECStateAfter = truckAfter.getCheECState();                

                String lastYardPosition1 = truckECStateAfter.getLastYardPosition();
                assert lastYardPosition1 != null;
                // After the lift, the truck's last yard position is the slot the container was
                // lifted from, which is _fromPos.
                TestCase.assertTrue(lastYardPosition1.equals(_fromPos));
            }

            private void placeContainerInYard(IEcn4Context inContext) throws Exception {
                Che truckBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckBefore != null;
                CheECState cheECState = truckBefore.getCheECState();
                String lastYardPosition = cheECState.getLastYardPosition();  
                // The listener must be registered before the set-down message is sent, so that the
                // completion is applied while that message is being processed.
                assertAttachDomainModelListener(inContext);
                
                /** set container down in the slot */
                String inputMsg = "<message type='2635' MSID='8'>" +
                    "  <che CHID='725' action='D'>" +
                    "    <position PPOS='303A14.A' JPOS='CTR' />" +
                    "  </che>" +
                    "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);   
                // After the set-down, the truck is expected to return to its idle form.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                
                Che truckAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assert truckAfter != null;
                CheECState truckECStateAfter = truckAfter.getCheECState();                

                String lastYardPosition1 = truckECStateAfter.getLastYardPosition();
                
                // The expected value is the destination slot, which is also the PPOS in the
                // set-down message above, even though the listener reset _locSlot to _fromPos.
                TestCase.assertEquals(_toPos, lastYardPosition1);  
            }

            private void assertAttachDomainModelListener(IEcn4Context inContext) {
                IDataSource dataSource = new ECN4TestDataSource(inContext) {
                    @Override
                    public void update(@NotNull XpsObject inXpsObject) {
                        super.update(inXpsObject);
                        final IXpsObjectMetadata meta = inXpsObject.meta();
                        // Only container-position rows (table id 100) are handled here; every
                        // other update is passed to the base data source and left unchanged.
                        if (meta.getTableId() != 100) {
                            return;
                        }
                        // The position row's gkey identifies its container. A container with no
                        // G_KEY value is compared as 0 in the filter below, so it is matched only
                        // if the position gkey is also 0.
                        final long containerPositionGkey = ((XpsObjectMetadata) meta).getGkey();
                        /** find the container whose gkey matches the updated object */
                        ContainerHandler containerHandler = new ContainerHandler(inContext);
                        Container container = containerHandler.getContainerByFilter(new IContainerFilter() {
                            @Override
                            public boolean accept(Container inCandidate) {
                                final Object candidateGKeyObject = inCandidate.getValue(XpsObjectSharedBizMetafield.G_KEY);
                                final long candidateGKey = candidateGKeyObject != null ? (Long)candidateGKeyObject : 0L;
                                return containerPositionGkey == candidateGKey;
                            }
                        });
                        assert container != null;
                        WorkInstruction workInstruction = container.getLastWorkInstruction(inContext);
                        assert workInstruction != null;

                        // The work instruction's _locSlot is set back to the origin slot before
                        // the move is marked complete. placeContainerInYard then expects the
                        // truck's last yard position to equal _toPos, so this checks that the
                        // truck's position comes from the set-down message and not from the work
                        // instruction slot.
                        Field workInstructionLocSlotField = Ecn4Util.findField(WorkInstruction.class, "_locSlot");
                        workInstructionLocSlotField.setAccessible(true);
                        try {
                            workInstructionLocSlotField.set(workInstruction, _fromPos);
                        } catch (IllegalAccessException e) {
                        }
                        IWorkInstructionMapper workInstructionMapper = inContext.getWorkInstructionMapper();
                        // The work instruction is written back through its mapper before the work
                        // execution changes, so the instruction already holds the new slot when
                        // the move is completed.
                        workInstructionMapper.update(workInstruction);
                        /** set the work execution move stage to complete */
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // The work execution is marked COMPLETE while the container-position
                        // update is still being processed. This simulates the move finishing while
                        // the truck is on its "to" forms.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        workExecutionMapper.update(workExecution);
                    }
                };
                // This listener replaces nothing. It is added next to whatever listeners the
                // container-position mapper already has, so it is called on every later position
                // update for the rest of the test.
                ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, inContext);
                IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
                containerPositionMapper.addDomainModelListener(domainModelListener);
            }

            // These fields are declared after execute() but are still set before it runs, because
            // instance field initializers run when the anonymous template is constructed.
            final private String _fromPos = "331A06.C";
            final private String _toPos = "303A14.A";            
        };
        template.initAndExecute();
    }
    
    /**
     * This test case covers truck dispatch when the truck is already at the origin position.
     */
    @Test
    public void testTruckDispatchedWhenAlreadyAtOrigin() {
        System.setProperty("com.talbero.ecn4.STANDALONE", "false");

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, _fromPos, _workInstructionKeyHolder1, _toPos,
                                             context);

                /** turn CHE 720 into a truck */
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode",
                                  (long)CheOperatingMode.TRUCK.ordinal() );

                CheECState cheECState = che.getCheECState();
                // The truck's last position is given a "Y:" prefix followed by the origin slot, so
                // the dispatcher sees the truck as already standing at the origin.
                Ecn4Util.setValue(cheECState, "_lastPosition", "Y:"+_fromPos);
                prepareTrucks(context, "720");
                assertReceiveJobOn720(context);                
            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {                
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                                                                                   _workInstructionKeyHolder1
                                                                                                       .getKey(),
                                                                                                   inContext);
                TestCase.assertNotNull(workInstruction);

                /** dispatch job onto the Che */
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                                                            Arrays.asList(_workInstructionKeyHolder1),
                                                            null);

                /** Get Truck job */
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>",
                                                  "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",                                                    
                                                  inContext);

                // A second request for the same job is expected to succeed without an error.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>",
                                                  "//displayMsg[contains(.,'No Error')]",
                                                  inContext);                                  

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Because the truck is already at the origin, the job step skips the travel stage
                // and starts at collecting the container.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            final private String _fromPos = "331A06.C";
            final private String _toPos = "303A14.A";            
        };
        template.initAndExecute();
    }
     
    @Test
    public void testTruckNoTrailerDischargeDispatch() {
        // Unlike the two tests above, this test leaves the STANDALONE property as it is.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareVesselDischarge(context);
                // The truck is prepared without a trailer, so the first form expected is the
                // fetch-trailer form instead of a travel or collect form.
                prepareTrucksNoTrailer(context, "720");
                assertTruckDispatch(context);
            }

            private void assertTruckDispatch(@NotNull IEcn4Context inContext) throws Exception {
                /** dispatch job onto the Che */
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                                                            Arrays.asList(_workInstructionKeyHolder1),
                                                            null);

                /** Get Truck job */
                String outputMsg = processRequest("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>", inContext)
                    .getTreeString();

                assertXPath("/message[@formId='FORM_TRUCK_FETCH_TRAILER']",
                            outputMsg);
                // The job is requested again to check that, even before a trailer is fetched, the
                // response still names the container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                                      "  <che CHID='720'/>" +
                                                      "</message>",
                                                  "//container[@EQID='TEST0000001']",                                                    
                                                  inContext);
            }


            private void prepareVesselDischarge(IEcn4Context inContext) {
                // The move starts at a vessel location and ends at yard slot "331A04.A". The
                // position type and id are overwritten below to make the origin a vessel.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "05082", _workInstructionKeyHolder1, "331A04.A",
                           inContext);
                // The prioritization value 'D' is set together with the "DSCH" move kind below, so
                // the instruction is dispatched as a discharge.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                Map<MetafieldId, Object> map = new HashMap<>();
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1,
                                                                                              inContext);
                TestCase.assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // LOC_TYPE is stored as a Character and LOC_ID as a String, in one update, so the
                // position changes its type and id together.
                map.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                map.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(position, map, inContext);

                Map<MetafieldId, Object> map2 = new HashMap<>();
                map2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                // The move kind is updated through the key holder and not on a loaded object, so
                // the cached work instruction gets the change.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map2, inContext);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testForkPlacesDischargeFromApronOnTruckDispatch() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                prepareVesselDischargeInApron(ecn4Context);
                prepareTrucks(ecn4Context, "720");
                prepareLiftRSChe721(ecn4Context);
                pickLiftJobOnRmgChe721(ecn4Context);
                placeContainerOnTruck(ecn4Context);
            }

            private void joblist(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
                // The job list is requested for the given CHE, but the 2609 follow-up below always
                // polls CHE 721.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheID + "'>    <joblist/>  </che></message>";
                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
            }


            private void prepareLiftRSChe721(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // The field is written by name and stores the enum ordinal as a long, so renaming
                // the field or reordering CheKind changes what this test sets up.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                // REQUIRE_HANDLER uses the same ordinal-as-long encoding, so reordering
                // CheOperatingMode silently changes the mode.
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                /* LOGIN RMG TO UNASSIGNED POOL */
                loginRMG(inContext, liftChe.getShortName());


                /* BECOME AVAILABLE AND GET FORM_JOB_LIST */
                becomeAvailableRMG(inContext, liftChe.getShortName());

                joblist(liftChe.getShortName(), inContext);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>  " +
                        "<che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                // The truck must have been sent the laden form before 720 polls, because the 2609
                // reply only reflects the state the broadcast already set.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // After the lift places the box on the truck, the truck's job step moves straight
                // to dropping at a row. If it were still waiting, the hand-off failed.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                // The work execution must record both machines: 721 as the fetch CHE and 720 as
                // the carry CHE.
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            // The container starts in APRON, with the work instruction pointing at slot 331A04.A.
            private void prepareVesselDischargeInApron(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
                        "APRON",
                        _workInstructionKeyHolder1,
                        "331A04.A",
                        inContext);
                // This prioritization value is set before the move kind update, and both apply to
                // the same work instruction.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                Map<MetafieldId, Object> moveKindValues = new HashMap<MetafieldId, Object>();
                // Marking the move as DSCH makes this a vessel discharge, which is what the apron
                // fork test exercises.
                moveKindValues.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, moveKindValues, inContext);
            }

        };
        template.initAndExecute();
    }


    @Test
    public void testTruckLadenContainerPosUpdateLeavesTruckUnladen() {
        // The mock data source is required. The cast to MuleTestDataSource in execute fails with
        // ClassCastException under any other configuration.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context ecn4Context = inBootstrap.getContext();
                prepareTrucks(ecn4Context, "720");
                prepareDataAndTruckState(ecn4Context);

                // The truck must already hold the job before the RMG is prepared; otherwise the
                // lift has nothing to hand to 720.
                assertReceiveJobOn720(ecn4Context);
                // The RMG works the 331A04.C and 331A06.C slots, apart from the yard slot the
                // container is later moved to.
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, ecn4Context);
                pickLiftJobOnRmgChe721(ecn4Context);
                placeContainerOnTruck(ecn4Context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, ecn4Context);
                TestCase.assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), ecn4Context);

                Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), ecn4Context);
                TestCase.assertNotNull(containerBefore);
                ContainerPosition position = containerBefore.getContainerPosition();
                Map<MetafieldId, Object> values = position.getValues();
                // A copy is edited so the cached position is not changed directly. The new slot
                // should reach the cache only through the data source update.
                Map<MetafieldId, Object> valuesCopy = new HashMap<MetafieldId, Object>(values);
                // A yard slot (LOC_TYPE 'Y') takes the container off truck 720. The truck should
                // then fall back to idle.
                valuesCopy.put(ContainerPositionBizMetafield.LOC_SLOT, "331B04.A");
                valuesCopy.put(ContainerPositionBizMetafield.LOC_TYPE, Character.valueOf('Y'));

                // move the container off the truck into a yard slot through a data source update
                IBundle<ContainerPosition> bundle = ecn4Context.getBundleManager().getBundleByDomainObjectClass(ContainerPosition.class);
                assert bundle != null;
                XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);
                // mockUpdate feeds the object in as an external change, the same path a host
                // update would take.
                MuleTestDataSource dataSource = (MuleTestDataSource) inBootstrap.getDataSource();
                dataSource.mockUpdate(xpsObject);
                // The update is processed asynchronously, so the test waits before checking for
                // the resulting broadcast.
                CacheHelper.sleep(5);
                // Losing the container returns the truck to FORM_TRUCK_IDLE, not to the laden or
                // empty-to-origin forms.
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_IDLE"), ecn4Context);
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), ecn4Context);
                TestCase.assertNotNull(workInstruction1);
                // The job was undone externally, so the move stage must return to PLANNED rather
                // than stay at a carry stage.
                TestCase.assertEquals("MoveStage should be reverted", WorkExecutionMoveStage.PLANNED, workInstruction1.getWorkExecution().getMoveStageEnum());
            }
            private void prepareDataAndTruckState(IEcn4Context inContext) throws Exception {
                // Login puts 720 in the UNASSIGNED pool. It must reply FORM_TRUCK_IDLE before
                // dispatch can push a job to it.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                String xpath = "/message[@formId='FORM_TRUCK_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                // Dispatching the single work instruction sends the truck to the origin empty, the
                // precondition for the lift to place onto it.
                assertFormAfterDispatchXpath(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
            }

            // This copy duplicates the one in the first test, so a change to one does not affect
            // the other.
            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>  " +
                        "<che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                xpath = "//displayMsg[contains(.,'No Error')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testTruckWorkFlowWithPlanToFTD() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context theEcn4Context = inBootstrap.getContext();
                // Block "AG" is given type 3 before the move is planned, so the origin and
                // destination slots resolve against that block configuration.
                WorkFlowTestUtil.setYardBlockType("AG", 3, theEcn4Context);
                // The work instruction starts at slot 331A04.C and is planned to "FLD". The
                // container and instruction keys are the shared fields, so both tests build the
                // same move with different slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "FLD", theEcn4Context);

                prepareTrucksNoTrailer(theEcn4Context, "720");

                assertReceiveJob(theEcn4Context);
                assertDriveEmptyToRow(theEcn4Context);
                //execute pullContainer
                assertPullContainer(theEcn4Context);
                assertDriveLadenToRow(theEcn4Context);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception{
                WorkInstruction theWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(theWorkInstruction);


                DispatcherDelegate theDispatcherDelegate = new DispatcherDelegate(inContext);
                // The instruction is dispatched to CHE 720 before the 2609 job request, otherwise
                // the truck would receive no job and the reply would not be
                // FORM_TRUCK_EMPTY_TO_ORIGIN.
                theDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                String theMessage = "" + "<message type='2609'" + "  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", theResult);
                // The destination "FLD" is not a yard slot, so every reply in this flow carries
                // message 555 asking the driver to contact the operator. The later steps assert
                // that the message persists.
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception{
                // Action 'B' reports arrival at the given position, and the position must match
                // the planned origin for the state to become AT_ROW_TO_COLLECT_CNTR.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='720' action='B'>" + "    <position PPOS='331A04.C'/>" + "  </che>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", theResult);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());


            }

            private void assertPullContainer(IEcn4Context inContext) throws Exception{
                // This pull sends only the container id, with no position. In this flow a single
                // message moves the truck straight to FORM_TRUCK_LADEN_TO_DEST, unlike the
                // two-step pull in the park test.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" + "  <che CHID='720' action='Pull' >" + "    <container EQID='TEST0000001'>" + "    </container>" + "  </che>" + "</message>", theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", theResult);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception{
                // Driving laden to "FLD" still arrives at the destination form even though it is
                // not a slot. The job step moves to AT_ROW_TO_DROP_CNTR.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" + "  <che CHID='720' action='B'>" + "    <position PPOS='FLD'/>" + "  </che>" + "</message>", theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", theResult);
                assertXPath("//displayMsg[@msgID='555'][contains(., \"Container 'TEST0000001' planned to 'FLD' Contact Operator\")]", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());

            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testTruckWorkFlowPullAndPark() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context theEcn4Context = inBootstrap.getContext();
                WorkFlowTestUtil.setYardBlockType("AG", 3, theEcn4Context);
                // Here the origin is 303A16.A and the destination is a real slot, 331A04.A, so no
                // operator message is expected and the truck can park instead of deliver.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.A", theEcn4Context);

                prepareTrucksNoTrailer(theEcn4Context, "720");

                assertReceiveJob(theEcn4Context);
                assertDriveEmptyToRow(theEcn4Context);
                //execute pullContainer
                assertPullContainer(theEcn4Context);
                assertParkContainer(theEcn4Context);
                WorkInstruction theWi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), theEcn4Context);
                TestCase.assertNotNull(theWi);
                // After a park the container is still reported at its origin slot and the move
                // stage is back to PLANNED, so parking releases the job instead of completing it.
                TestCase.assertEquals("303A16.A", theWi.getContainer().getLocSlot());
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, theWi.getWorkExecution().getMoveStageEnum());

            }

            // Accepts several truck ids, and each one is converted, logged in and made available
            // in turn.
            private void prepareTrucksNoTrailer(IEcn4Context inContext, String... inTruckIDs) {

                // Each id must already exist as a CHE, because the lookup is asserted non-null
                // before its kind is changed.
                for (String eqid : inTruckIDs) {
                    // Make the CHE a truck before logging it in
                    Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(theCheEntity);
                    // The CHE is forced to truck kind and truck operating mode before login, so
                    // the login and availability messages that follow are handled as truck traffic
                    // and later replies use the FORM_TRUCK_* forms.
                    Ecn4Util.setValue(theCheEntity, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(theCheEntity, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login comes after the kind change and before the availability message. The
                    // availability step expects a logged-in truck.
                    loginEquipment(eqid, inContext);

                    becomeAvailableTruckEquipmentNoTrailer(eqid, inContext);

                }

            }

            private void becomeAvailableTruckEquipmentNoTrailer(@NotNull String inEqid, IEcn4Context inContext) {
                     // TRAL='N' marks the truck as having no trailer. AVAL='A' moves it out of
                     // FORM_TRUCK_UNAVAILABLE, and the pool is UNASSIGNED so the dispatch below
                     // can target it directly.
                     String theMessage = "" + "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" + "  <che CHID='" + inEqid + "' TRAL='N'>"  + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" + "      <pool name='UNASSIGNED'/>" + "    </user>" + "  </che>" + "</message>";
                Document theResultDoc = sendRequest(theMessage, inContext);
                TestCase.assertNotNull(theResultDoc);

            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception{
                WorkInstruction theWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(theWorkInstruction);


                DispatcherDelegate theDispatcherDelegate = new DispatcherDelegate(inContext);
                theDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                String theMessage = "" + "<message type='2609'" + "  MSID='8'>" + "  <che CHID='720'/>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", theResult);

            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception{
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" + "  <che CHID='720' action='B'>" + "    <position PPOS='303A16.A'/>" + "  </che>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());


            }

            private void assertPullContainer(IEcn4Context inContext) throws Exception{
                String theMessage1 = "" + "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" + "  <che CHID='720' action='Pull' >" + "    <position PPOS='303.A16.A'/>" + "  </che>" + "</message>";
                // The pull takes two steps here. The first message only asks for confirmation, and
                // the second names the container and its truck position. The second must be sent
                // after the first reply, because the EMPTY_AT_ORIGIN form does not accept it.
                String theMessage2 = "" + "<message type='2630' formId='FORM_CONFIRM_CONTAINER_PULLED' MSID='8'>" + "  <che CHID='720' action='Pull' >" + "<container EQID='TEST0000001' JPOS='CTR'>" + "    <position PPOS='303.A16.A'/></container>" + "  </che>" + "</message>", theResult = processRequest(theMessage1, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_CONFIRM_CONTAINER_PULLED']", theResult);

                theResult = processRequest(theMessage2, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, theCheEntity.getCheECState().getJobStepStateEnum());
            }

            private void assertParkContainer(IEcn4Context inContext) throws Exception{
                // The first park attempt uses a malformed position and must be rejected with
                // "Invalid position" while the form stays FORM_TRUCK_LADEN_TO_DEST. That proves a
                // bad park leaves the truck still laden and en route.
                String theMessage = "" + "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" + "  <che CHID='720' action='Park' >" + "    <position PPOS='303A.16A'/>" + "  </che>" + "</message>";
                assertMessageRequestResponseXPath(theMessage, "//displayMsg[contains(., \"Invalid position\")]", inContext);
                assertMessageRequestResponseXPath(theMessage, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // Only the well-formed position is accepted for a park, and the truck drops to
                // FORM_TRUCK_IDLE without reaching the planned destination.
                theMessage = "" + "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" + "  <che CHID='720' action='Park' >" + "    <position PPOS='303.A16.A'/>" + "  </che>" + "</message>";
                String theResult = processRequest(theMessage, inContext).getTreeString();
                assertXPath("/message[@formId='FORM_TRUCK_IDLE']", theResult);

                Che theCheEntity = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(theCheEntity);
                TestCase.assertEquals(JobStepStatus.IDLE, theCheEntity.getCheECState().getJobStepStateEnum());


            }

        };

        cacheTemplate.initAndExecute();
    }

  {
    // These keys are paired with the containers in prepareMove, first with first and second with
    // second; swapping them would attach each move to the other container.
    _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  }

  // End-to-end flow for one truck carrying two 20-foot containers: truck 720 collects both from
  // row 331A via RMG 721 and drops both in row 303A via RMG 725, ending idle.
  @Test
  public void test2x20TruckWorkFlow() {
    // The flow runs inside a CacheTemplate so each step shares one bootstrapped context; the
    // template only acts once initAndExecute is called.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Both moves must exist before the trucks are prepared, since the first assertion expects
        // truck 720 to receive both jobs at once.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
        // Step order below is the scenario itself: each helper asserts the truck state the
        // previous step leaves behind, so reordering or dropping a step breaks the ones after it.
        prepareTrucks(context, "720", "723", "714", "743", "722");
        assertReceiveJobOn720(context);
        assertDrive720EmptyToRow(context);
        // The lift crane is given both source slots so it can pick both containers without a
        // second preparation.
        prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
        pickLiftJobOnRmgChe721(context);
        placeContainerOn720(context);
        // The second lift runs only after the first container is placed; placing the first leaves
        // 720 at the row, and only the second placement sends it laden to its destination.
        pick2ndLiftJobOnRmgChe721(context);
        place2ndContainerOn720(context);
        assertDriveLadenToRow(context);
        // The set crane is prepared only once the truck is at the destination row, after
        // assertDriveLadenToRow.
        prepareSetRmgChe725(context);
        pickSetJobOnRMG725(context);
        place1stContainerInYardWithRMG725(context);
        pick2ndSetJobOnRMG725(context);
        place2ndContainerInYardWithRMG725(context);
      }

      // Checks that truck 720 is dispatched with both planned moves and ends up heading empty to
      // the row to collect.
      private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
        // Expected push is unacknowledged (ack='N', MSID='-1'); the ping reply below is the same
        // form, acknowledged, with the MSID of the 2609 request ('8').
        String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>"
                + "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' APOW='K31' OPMD='TRUCK' CHASSIS='BOMBCART'"
                + " status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "    </work>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";
        String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
                + "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' APOW='K31' OPMD='TRUCK' CHASSIS='BOMBCART'"
                + " status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <work count='2' moveStage='PLANNED' planningIntent='SINGLE'>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "             TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'"
                + "            TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''"
                + "  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'  DWTS='0'/>"
                + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "    </work>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";

        // Push, ping request and ping reply are passed in that order; the list names the work
        // instructions expected to be dispatched to 720.
        assertFormAfterDispatch(CHE_720_NK,
                Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                outputMsgPush,
                "<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>",
                outputMsgPing, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

        // The first work instruction must still be loadable after dispatch.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
      }

      // Reports 720 at the source position; the form moves from EMPTY_TO_ORIGIN to EMPTY_AT_ORIGIN
      // and the step state to AT_ROW_TO_COLLECT_CNTR.
      private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                + "  <che CHID='720' action='B'>"
                + "    <position PPOS='331A04.C'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        // The 2609 request re-queries 720's current form, and its reply must report no error.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Action 'A' on the job list selects TEST0000001 for crane 721 and must open the dispatch
      // form.
      private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Crane 721 completes ('C') the placement of the first container on truck 720 at the forward
      // position.
      private void placeContainerOn720(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000001'>"
                + "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // After one container the truck stays at origin, so the broadcast to 720 is still
        // EMPTY_AT_ORIGIN.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

        String inputMsg2 = "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Second lift selects TEST0000002 on crane 721 after the first container is on the truck.
      private void pick2ndLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='TEST0000002'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Places the second container at AFT, which completes the load and sends 720 laden to its
      // destination.
      private void place2ndContainerOn720(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000002'>"
                + "      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // With both containers aboard, the broadcast to 720 switches to LADEN_TO_DEST.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        // The same completion is sent a second time; it must still return the job list form and
        // leave 720 in TO_ROW_TO_DROP_CNTR.
        String inputMsg2 = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000002'>"
                + "      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />"
                + "    </container>"
                + "  </che>"
                + "</message>";

        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // The reported position is the row 303A alone, not a slot; that is enough to reach
      // LADEN_AT_DEST and AT_ROW_TO_DROP_CNTR.
      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                + "  <che CHID='720' action='B'>"
                + "    <position PPOS='303A'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Crane 725 sets the first container into its planned slot, 303A14.A.
      private void place1stContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='725' action='C'>"
                + "    <container EQID='TEST0000001'>"
                + "      <position PPOS='303A14.A' JPOS='AFT'   />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // One container is still aboard, so 720 stays in LADEN_AT_DEST and AT_ROW_TO_DROP_CNTR.
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_AT_DEST"), inContext);

        String inputMsg2 = "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
      }

      // Selects the second set job on 725 only after the first container has been placed in the
      // yard.
      private void pick2ndSetJobOnRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='725' action='A'>"
                + "    <container EQID='TEST0000002'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
      }

      // Setting the last container empties the truck; 720 must then broadcast and report
      // FORM_TRUCK_IDLE with step state IDLE.
      private void place2ndContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='725' action='C'>"
                + "    <container EQID='TEST0000002'>"
                + "      <position PPOS='303A16.A' JPOS='AFT'  />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

        String inputMsg2 = "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(inputMsg2, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    // Bootstraps the cache context and runs execute; an exception from any step fails the test.
    template.initAndExecute();
  }

	/**
	 * Tests the xml rdt messages of a truck driver scenario in which two containers are lifted
	 * from the yard onto truck 720 by RMG 721 and the first one is set at its destination by RMG 725.
	 */
	@Test
	public void test2x20TruckWorkFlowFromToDifferentBlocks() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Each move ties a container, its yard position and a work instruction to a
				// destination; the PPOS values sent later for truck 720 must match these origins
				// and destinations, e.g. 329A04.C, then 303A14.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "329A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "305A16.A", context);
				prepareTrucks(context, "720");
				// The steps below run in a fixed order, and each assertion expects the form and
				// work count left by the step before it. Reordering or skipping a step breaks
				// every later check.
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				// RMG 721 is set up at 331A04.C and 331A06.C, while the truck was told to drive to
				// 329A04.C for its first container.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				pickLiftJobOnRmgChe721(context);
				// Container 1 goes on the truck at JPOS FWD and container 2 at AFT, so both
				// 20-foot boxes share the one truck.
				placeContainerOn720(context);
				assertDrive720EmptyToRow2(context);
				pick2ndLiftJobOnRmgChe721(context);
				place2ndContainerOn720(context);
				assertDriveLadenToRow(context);
				prepareSetRmgChe725(context);
				pickSetJobOnRMG725(context);
				place1stContainerInYardWithRMG725(context);
			}
			private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				//lets send some WI's
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
				//first assert the ECS msg and Response
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
			}

			private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='329A04.C'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				// The 2630 reply must already be FORM_TRUCK_EMPTY_AT_ORIGIN. The 2609 query that
				// follows reuses MSID 8 and expects one work item once the truck is at the row.
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

			private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";

				String expected = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);

				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

			}

			// After the first lift the truck is still empty-to-origin, because a second container
			// is pending. Its work count goes back up to 2.
			private void placeContainerOn720(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String expected = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

				// The broadcast to truck 720 is triggered by RMG 721's place message, not by a
				// message from the truck itself.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
			}

			private void assertDrive720EmptyToRow2(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A06.C'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

			private void pick2ndLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000002'/>" +
						"  </che>" +
						"</message>";

				String expected = "/message[@formId='FORM_DISPATCH']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);

				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
			}

			private void place2ndContainerOn720(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000002'>" +
						"      <position PPOS='NO_SLOT' CHID='720' JPOS='AFT' />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String expected = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				// With both containers on board the truck switches to FORM_TRUCK_LADEN_TO_DEST,
				// and its work list still shows both items.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='2']", inContext);
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A14.A'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']";
				// Arriving at 303A14.A, the first container's destination, narrows the work to 1,
				// the job for that destination.
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

			// RMG 725 sets only container 1. The truck stays laden-to-dest because container 2 is
			// still on board, with one work item left.
			private void place1stContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='725' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='303A14.A' JPOS='AFT'   />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				String expected = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='725'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
				//and test it at 720 too..
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				//moe on 720 should be 1.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}

		};
		// Creates the cache and then calls execute; nothing in the anonymous class runs before
		// this call.
		template.initAndExecute();

	}

	/**
	 * Dispatches two jobs to truck 720 one after the other, then marks the first container as damaged
	 * and checks that the truck reaches the row with the container flagged as damaged.
	 */
	@Test
	public void testTruckAddOnDispatchEmptyToWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Both containers start in row 331 and go to different slots in row 303, so two
				// separate dispatches can be combined onto one truck.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
				// Checks that both containers are planned before any dispatch. Without this, the
				// single-WA assertion later could pass for the wrong reason.
				assertContainerPlan(_containerNaturalKey1, true, context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				prepareTrucks(context, "720");
				assertReceiveJobOn720(context);
				// The damage flag is set after dispatch but before the truck reports at the row.
				// The arrival response must show the updated state, isDamage='Y'.
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.DAMAGE, Boolean.TRUE), context);
				assertDrive720EmptyToRow(context);
			}

			private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				//lets send some WI's
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
				// The second dispatch is sent as its own call on a truck that already has work.
				// The later checks expect it to be added to the existing assignment, giving 2 work
				// items but only 1 work assignment.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
				//lets assert that 720 has the WI's
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='2']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step is read directly from the domain object, as well as through the XML
				// form, to confirm both agree.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

				// getCurrentWorkAssignments is called inside a read action with the context. Any
				// assertion failure inside run is held in the ActionResult and only surfaces
				// through throwExceptionIfExists.
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
						TestCase.assertNotNull(workAssignments);
						// If the add-on dispatch created a second WA instead of adding to the
						// first one, this count would be 2.
						TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				//input this message with given MSID.
				String expected = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expected, inContext);
				//assert the outgoing message. with the given input message signature. (MSID is important here)
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

				// The damage flag must show up in the truck's 2609 view after arrival. Only a
				// container carrying isDamage='Y' matches this XPath.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@isDamage='Y']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Driving to the origin moves the job step from TO_ROW_TO_COLLECT_CNTR to
				// AT_ROW_TO_COLLECT_CNTR, even though the container is now flagged as damaged.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

		};
		template.initAndExecute();
	}

    @Test
    public void testTruckAddOnDispatchEmptyAtWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The first argument after the container is its origin position, which the drive
                // message in assertDrive720EmptyToRow reports as PPOS. If you change it here,
                // change it there too.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A16.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Order matters: the add-on dispatch must come after the truck has reported at the
                // first origin. That is the only thing that tells this test apart from dispatching
                // both jobs up front.
                prepareTrucks(context, "720");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                assertReceiveSecondJobOn720(context);
            }

            private void assertReceiveSecondJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
                // The truck is already at the origin, so adding the second job keeps the at-origin
                // form rather than sending it back to the to-origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                // Both containers are now listed in the work count, but the next check still
                // expects a single work assignment. The add-on joins the existing assignment
                // rather than opening a second one.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='2']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The add-on dispatch must not reset the job step. The truck stays at the row it
                // reached for the first container.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                // The assignments are read inside a read action, not directly on the test thread.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA",1,workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                // Failed assertions inside run() are captured in the action result. Without this
                // rethrow they would not fail the test.
                actionResult.throwExceptionIfExists();
            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
                // With a single job and the truck not yet moved, the truck is expected on the
                // to-origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA",1,workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                // This message reports the truck arriving at the first container's origin. The
                // response is expected to switch to the at-origin form.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                // The follow-up messages carry no formId. They poll the truck's current screen, so
                // they observe the state left by the drive message above.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                // Only the first job is expected before the add-on, so the count must still be 1
                // here.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testTruckAddOnDispatchEmptyToHeapWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Block AG gets its block type before the moves are planned, so both containers
                // use the bare block name "AG" as their origin instead of a full slot position.
                WorkFlowTestUtil.setYardBlockType("AG", 11, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AG", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AG", _workInstructionKeyHolder2, "303A16.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // The truck is prepared without a trailer, unlike the row test.
                prepareTrucksNoTrailer(context, "720");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
            }

            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1), null);
                // Here both jobs are dispatched before the truck moves. Both are still expected
                // under one work assignment, in the to-origin state.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder2), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='2']", inContext);
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA",1,workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                // PPOS is the block name, matching the origin used in prepareMove above. The truck
                // reports the block, not a slot.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='AG'/>" +
                        "  </che>" +
                        "</message>";
                // Only the form, the message text and the job step are checked after arrival here.
                // The container and work count checks are not repeated.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Two work instructions dispatched one after the other to truck 720, which has no trailer:
    // after the first job 720 drives empty to the heap, and the second job must be added to its
    // current assignment instead of resetting the job step back to driving to origin.
    @Test
    public void testTruckAddOnDispatchEmptyAtHeapWorkFlow() {
        CacheTemplate bootstrap = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Block "AG" gets a block type here before the moves are planned from it, so the
                // moves below start from a heap rather than from a stack slot.
                WorkFlowTestUtil.setYardBlockType("AG", 11, context);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "AG", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "AG", _workInstructionKeyHolder2, "303A16.A", context);

                assertContainerPlan(_containerNaturalKey1, true, context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Truck 720 is prepared without a trailer. The tests below that use prepareTrucks
                // start from a different truck setup.
                prepareTrucksNoTrailer(context, "720");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // Order matters: this step needs 720 to be already at the row, so it must follow
                // assertDrive720EmptyToRow. Otherwise the form would be EMPTY_TO_ORIGIN and the
                // job step TO_ROW_TO_COLLECT_CNTR.
                assertReceiveSecondJobOn720(context);

            }

            @SuppressWarnings("ConstantConditions")
            private void assertReceiveSecondJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the second work instruction is passed here. The first one is already
                // assigned to 720 by assertReceiveJobOn720.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder2}),
                        null);

                String inputMsg;
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='2']", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // The work assignments are read inside a read action rather than directly. Any
                // assertion failure thrown in run is captured in the result and only rethrown by
                // throwExceptionIfExists, so that call must not be dropped.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //Check Jobs added
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            @SuppressWarnings("ConstantConditions")
            private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}),
                        null);

                String inputMsg;
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        //Check Jobs added
                        List<WorkAssignment> workAssignments = che.getCurrentWorkAssignments(inContext);
                        TestCase.assertNotNull(workAssignments);
                        TestCase.assertEquals("There should only be 1 WA", 1, workAssignments.size());
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            @SuppressWarnings("ConstantConditions")
            private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='AG'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                // The arrival reply is checked only for its form id. The rest is checked by
                // polling again with a type 2609 request for 720.
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CheNaturalKey.get("720"),
                        inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        bootstrap.initAndExecute();
    }


    @Test
    public void testSetToTruckWhichWasNotDispatchedJobAndIsIdle() {
        CacheTemplate bootstrap = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                prepareTrucks(context, "720", "723", "714", "743", "722");

                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn723(context);
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYardWithRMG725(context);

            }

            // Action 'A' on the job list picks TEST0000001 for RMG 721, so the reply must switch
            // to FORM_DISPATCH.
            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='TEST0000001'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
            }


        };

        bootstrap.initAndExecute();
    }

    @Test
    public void testSetToTruckWhichWasNotDispatchedJobAndIsLoggedOut() {
        CacheTemplate bootstrap = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                // 723 is left out of prepareTrucks here, because it is set up by hand below and
                // then logged in and out.
                prepareTrucks(context, "720", "714", "743", "722");

                // Che 723 is forced to the TRUCK kind and operating mode by writing the ordinals
                // straight into its fields, so the login and truck forms below apply to it. Both
                // values are written as long ordinals, so the enum order of CheKind and
                // CheOperatingMode must stay unchanged.
                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_723_NK, context);
                TestCase.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                assertLogin723(context);
                assertLogOut723(context);

                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn723(context);

                // After logging in again, 723 already carries the container and a trailer, so it
                // can become available with the job and drive laden without any new dispatch.
                assertLogin723AlreadyWithTrailer(context);
                assertBecomeAvailableWithJob723(context);
                assertDriveLadenToRow(context);

                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYardWithRMG725(context);


            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='TEST0000001'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // The container is set onto 723 at the CTR position with no yard slot. The RMG goes
            // back to the job list, and the idle truck 720 must not pick up this job. The
            // logged-out 723 still shows FORM_LOGIN and keeps the LOGGED_OUT step.
            private void placeContainerOn723(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' MSID='8'>  <che CHID='721' action='C'>    <container EQID='TEST0000001'>      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />    </container>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LOGGED_OUT, che.getCheECState().getJobStepStateEnum());

            }


            // Action 'B' with position "303A" is the arrival at the destination row. It moves 723
            // to LADEN_AT_DEST and the AT_ROW_TO_DROP_CNTR step, ready for RMG 725 to set the
            // container.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='723' action='B'>    <position PPOS='303A'/>  </che></message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.<Che>getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


        };

        bootstrap.initAndExecute();
    }

    @Test
    public void testSetToTruckWhichWasNotDispatchedJobSpecifyTrailAndIsLoggedOut() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                prepareTrucks(context, "720", "714", "743", "722");

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are stored as long ordinals, so both must be written
                // together; a truck kind left in another operating mode would not follow the truck
                // form flow asserted below.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // Logging 723 in and straight out leaves it logged out before the container is
                // placed on it, which is the condition this test name describes.
                assertLogin723(context);
                assertLogOut723(context);
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn723(context);
                // Order matters: 723 must already carry the container when it logs in again, so
                // the login is expected to see the trailer as occupied.
                assertLogin723AlreadyWithTrailer(context);
                assertBecomeAvailableSpecifyTrailWithJob723(context);
                assertDriveLadenToRow(context);
                // A second RMG, 725, takes the set job; 721 only lifts, so the drop into the yard
                // is checked on a different machine.
                prepareSetRmgChe725(context);
                pickSetJobOnRMG725(context);
                placeContainerInYardWithRMG725(context);

            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                // Action 'A' on the job list form accepts the job for TEST0000001; the reply must
                // switch 721 to the dispatch form.
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // A 2609 message only polls the current state of a CHE; it is used after each step
                // to confirm no error was raised.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }

            private void placeContainerOn723(IEcn4Context inContext) throws Exception {
                // Action 'C' completes the lift by naming the carrier; PPOS 'NO_SLOT' with CHID
                // 723 places the container on the truck instead of a yard slot.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // Truck 720 was never dispatched here, so it must still be idle after the
                // container goes onto 723.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);


                // Even with the container on board, 723 stays on the login form because it was
                // logged out when the job reached it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LOGGED_OUT, che.getCheECState().getJobStepStateEnum());

            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // Action 'B' reports the truck's position; row 303A is the row of the target slot
                // 303A14.A, so the truck is expected to arrive at its destination.
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='723' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='723'/></message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
                TestCase.assertNotNull(che);
                // Arriving laden at the target row moves the job step to waiting for the container
                // to be dropped.
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testSetToTruck1ThenSetToTruck2() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                // Only two trucks are prepared, 720 and 714, since the container is first set on
                // one and then moved to the other.
                prepareTrucks(context, "720", "714");
                // The two arrays are read in parallel: each from-position has a matching reference
                // id, and no transport is assigned to either.
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, new String[] {"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"},
                        new String[] {null, null}, context);

                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                pickLiftJob2OnRmgChe721(context);
                placeContainerOn714(context);
            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // Only a non-null reply is required here; the form returned at this point is not
                // part of what the test checks.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void pickLiftJob2OnRmgChe721(IEcn4Context inContext) throws Exception {

                // Before the second pick the instruction must still be in carry: the container
                // sits on 720 and is not yet in the yard.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction1.getWorkExecution().getMoveStageEnum());

                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Picking the same container again must not be refused; the dispatch form is
                // returned so the RMG can set it on another truck.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // The instruction is read again to show the second pick leaves the move stage
                // unchanged.
                WorkInstruction workInstruction1a = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1a);
                TestCase.assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction1a.getWorkExecution().getMoveStageEnum());
            }

            private void placeContainerOn720(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                // Placing the container on 720 has to push the laden-to-destination form to that
                // truck without any request from it.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
            }

            private void placeContainerOn714(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='714' JPOS='CTR' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                // After the container is moved to 714 the RMG has no further work, so it goes to
                // the idle form instead of the job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                //Truck 714 is laden
                assertBroadcastMessageReceived(CHE_714_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                //Truck 720 is idle
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                // Moving the container between trucks keeps the same work instruction in carry; no
                // new move is started.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                TestCase.assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction1.getWorkExecution().getMoveStageEnum());
            }

            // The from-reference and transport arrays are accepted but not used here; only the CHE
            // kind, mode, login and availability are set.
            private void prepareLiftRmgChe721(@NotNull String[] inFromPos,
                                              @NotNull String[] inFromRefId,
                                              @NotNull String[] inTransports,
                                              @NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // 721 is made an RMG that requires a handler, which sends its lifted containers on
                // to a truck.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                loginRMG(inContext, liftChe.getShortName());
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }
        };

        template.initAndExecute();
    }

    /*
       Tests RMG PDS form workflow with truck.
     */
    @Test
    public void testRMGPDSJobListToTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // 720 is configured as a truck before prepareTrucks; it is the truck given the job
                // first.
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                // The truck has to reach the row empty before the RMG lift, so the container can
                // be dropped straight onto it.
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                assertPDSLiftContainer(context);
                assertReceivePositionUpdateAfterPDSLift(context);
                assertDropContainerToTruck(context);
            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                // Action 'L' reports a PDS lift at the source slot 331A04.C; the display must then
                // name the lifted container.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);

            }

            private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
                // A position update while the container is still held must leave the RMG on the
                // lifted form, not finish the job.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='301A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'Lifted TEST0000001')]", inContext);

            }

            private void assertDropContainerToTruck(IEcn4Context inContext) throws Exception {
                // Action 'D' drops onto a carrier without naming one; with 720 waiting at the row
                // the drop completes and the RMG returns to its job list.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }
        };

        template.initAndExecute();
    }

	@Test
	public void testSetInsteadToNewYardLocation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.C", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A06.C", context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "303A16.A", context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// The CHE is forced into truck kind and mode by writing the enum ordinal as a long
				// straight into the fields, so reordering CheKind or CheOperatingMode changes what
				// is stored here.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTrucks(context, "720", "723", "714", "743", "722");
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				// Both lift positions match the positions given to the two containers above; a
				// mismatch would leave the RMG without a lift job to pick.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				pickLiftJobOnRmgChe721(context);
				assertPDSLiftContainer(context);
				// A position update arriving after the lift must keep the CHE on the lifted form
				// with the same container; this is checked before the drop so the drop starts from
				// the lifted state.
				assertReceivePositionUpdateAfterPDSLift(context);
				// The drop goes to a slot other than either work instruction's planned slot, which
				// is what "instead" refers to; truck 720 is then expected to be told it is idle.
				assertDropContainerToNewPosition(context);
			}

			// Lifts the first container by PDS position alone, with no EQID, so the container has
			// to be resolved from the position.
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='L'>" +
								"    <position PPOS='331A04.C' JPOS='CTR'  />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>";

				// The 2609 request reads back the display message for CHE 721 and proves the lift
				// was applied to the expected container.
				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'Lifted TEST0000001')]",
						inContext);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
			}

			private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
				// Action 'B' carries only a block-level position, with no JPOS.
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='B'>" +
								"    <position PPOS='301A'/>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_DISPATCH_LIFTED']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'Lifted TEST0000001')]",
						inContext);
			}


			// Drops the lifted container at a position reported by the PDS, with no container id
			// in the message.
			private void assertDropContainerToNewPosition(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='D'>" +
								"    <position PPOS='303A12.A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
			}
		};

		template.initAndExecute();
	}

	// Disabled through the annotation; the method name also keeps it from being picked up as a
	// test.
	@Test (enabled = false)
	public void notAtestCompleteToYardInsteadOfRail() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

				IEcn4Context context = inBootstrap.getContext();
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.C", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder1, "303A14.A", context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				// Only truck 720 is prepared here, while the final step expects a broadcast to
				// CHE_723_NK.
				prepareTrucks(context, "720");
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				pickLiftJobOnRmgChe721(context);
				placeContainerOnTruck(context);
				prepareSetRmgChe725(context);
				pickSetJobOnRMG725(context);

				// The work instruction's location type and slot are changed after the set job is
				// picked, so the yard placement below runs against a changed destination.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				String locId = "BLUE.AB1";
				char locType = 'R';
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf(locType)), context);
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, locId), context);

				placeContainerInYardWithRMG725(context);
			}

			private void placeContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='725' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='303A14.A' JPOS='CTR'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='725'/>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				assertBroadcastMessageReceived(CHE_723_NK, StateId.find("FORM_TRUCK_IDLE"), inContext);
			}

			private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
				// The container is placed onto truck 720 through the position's CHID, with no yard
				// slot, which should move the truck to the laden-to-destination form.
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='721' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);

				inputMsg =
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"//displayMsg[contains(.,'No Error')]",
						inContext);

				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testResetHandlerWhileLaden() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Setup yard with containers for all kind of workflows
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                    "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2,
                    "303A16.A", context);

                // Setup Che 720 as a truck for testing
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are written as long ordinals through reflection, so
                // reordering the CheKind or CheOperatingMode constants changes the stored value.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                
                // The other trucks must exist before any login or job dispatch, since the flows
                // below expect CHE 720 to be one of several trucks.
                prepareTrucks(context, "723", "714", "743", "722");

                // Login to truck
                assertLogin(context);
                // Logging out and back in checks that FORM_LOGIN is reached from
                // FORM_TRUCK_UNAVAILABLE and that a second login behaves like the first.
                assertLogOut(context);
                assertLogin(context);                
                
                // Become available from require trailer YN
                // We Test the dropping from Y to N and back 
                // and vice versa.
                assertBecomeRequireTrailerYN(context);
                // Dropping back to unavailable from trailer selection and then choosing again
                // covers both directions between the two forms.
                assertBecomeUnAvailableFromRequireTrailerYN(context);
                assertBecomeRequireTrailerYN(context);
                assertBecomeAvailableFromCheSelection(context);
                
                // Become unavailable
                assertBecomeUnAvailable(context);               
                assertBecomeAvailableDirectly(context);               
                assertLogoutFromIdle(context);

                // Login again and pick up a container to test a reset when laden
                assertLoginAttached(context);
                assertBecomeAvailableDirectly(context);               
                
                // prepare truck 720 
                assertReceiveJobOn720(context);
                // The truck must be driving empty to the row before the RMG can place the
                // container on it; otherwise the place step finds no carrier.
                assertDrive720EmptyToRow(context);

                // prepare rmg che 721 with a lift job
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);

                
                assertDriveLadenToRow(context);

                // Reset handler
                resetOk("720", context);

                // Login again after the reset and become available while laden
                assertLoginAttached(context);
                // After the reset and a fresh login, becoming available must return the truck
                // straight to FORM_TRUCK_LADEN_AT_DEST for the same container and destination, not
                // to the idle form.
                assertBecomeAvailableAndLaden("720", "TEST0000001", "303A14.A",
                    "Y.MAIN:AG.303.14.A", "303A", "A", context);

                // now prepare rmg che 725 with a set
                prepareSetRmgChe725(context);
                // The set by 725 only succeeds if the truck still carries TEST0000001 after the
                // reset, so this step also checks that the reset kept the load.
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                // A successful login lands the truck on FORM_TRUCK_UNAVAILABLE, not on the idle
                // form; availability is a separate step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                // Each 2609 request re-reads the current form and requires 'No Error', so a state
                // change that also raised an error still fails the test.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }
            
            // The messages are the same as assertLogin; after a reset the job is expected to be
            // restored only on the later availability step.
            private void assertLoginAttached(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertLogOut(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='X'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertBecomeRequireTrailerYN(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";

                // AVAL='A' without a TRAL attribute leads to trailer selection, and the trailer
                // must still be detached at this point.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(che.getCheECState().isTrailerAttached());
            }

            private void assertBecomeAvailableFromCheSelection(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                    "  <che CHID='720' TRAL='Y'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(che.getCheECState().isTrailerAttached());
            }

            private void assertBecomeUnAvailableFromRequireTrailerYN(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='U' PGRM='CHE'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertBecomeUnAvailable(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='U' PGRM='CHE'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' CHID='720'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // The truck receives its new form by broadcast, because the request came from CHE
                // 721 and not from the truck.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // The work execution must now record 721 as fetch and 720 as carry; the put CHE is
                // checked only after the yard set.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void placeContainerInYard(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='725' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='725'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // Completing the set from 725 must return the truck to FORM_TRUCK_IDLE.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                String putChe = workExecution.getPutCheName();
                // All three handlers must be recorded on the one work execution after the full
                // move: fetch 721, carry 720, put 725.
                TestCase.assertEquals("725", putChe);
            }

            /*******************************************************************************************************
            Drives the laden truck from FORM_TRUCK_LADEN_TO_DEST to FORM_TRUCK_LADEN_AT_DEST
             *******************************************************************************************************/

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Sends an ABORT reset directly to CheResetRequestProcessor instead of going through
            // an RDT message, and requires a successful CheResetResponse.
            private void resetOk(@NotNull String inChe, @NotNull IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    CheNaturalKey.get(inChe), inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                // The CHE id is sent as a short, so this depends on CHE ids fitting in 16 bits.
                requestNode.addShort("cheId", che.getCheId().shortValue());
                requestNode.addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal());

                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
                BentoNode responseNode =
                    bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

                TestCase.assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }
            
            // Only inChe is placed in the request, and the error check is fixed to CHE 720; the
            // container, position, reference, area and door arguments are not compared with the
            // response.
            private void assertBecomeAvailableAndLaden(@NotNull String inChe, String inContainerEqid, String inToPos, 
                String inToRefId, String inToArea, String inDoorDirection, @NotNull IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='" + inChe + "' TRAL='Y'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }
        };

        // Builds the cache from TestConfiguration.DEFAULT and runs execute() against it, so each
        // test method starts from a fresh setup.
        template.initAndExecute();
    }

    @Test
    public void testLogoutWhileLaden() {
        final CacheTemplate ct = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Steps are order dependent: each helper sends a form ID that is valid only in the
                // state left by the previous step, so reordering or skipping one makes the
                // expected response form fail to match.
                prepareChesAndMoves(context);
                assertTruckLogin("1234", context);
                assertTruckBecomeRequireTrailerYN(context);
                assertTruckBecomeAvailableFromTrailerSelection(context);
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);

                //LiftJob
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);
                //logout while laden, then login again
                assertTruckLogOutFromLandTo(context);
                assertTruckLogin("1111", context);
                // After a laden logout the new login still lands on FORM_TRUCK_UNAVAILABLE, but
                // going available must skip trailer selection and idle and return straight to the
                // laden form, because the container is still on the truck.
                assertTruckDirectlyBecomeLadenTo(context);

                assertTruckDriveLadenToRow(context);

                assertTruckLogOutFromLandAt(context);
                assertTruckLogin("3333", context);
                // This second logout happens at the destination, so the resumed state must be the
                // at-destination laden form, not the to-destination one restored after the first
                // logout.
                assertTruckDirectlyBecomeLadenAt(context);

                //SetJob
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void prepareChesAndMoves(@NotNull IEcn4Context inContext) throws Exception {
                // Each move pairs a container with a work instruction key, a source slot and a
                // destination slot; only the first container is carried through the flow, and the
                // second one only gives the RMG lift setup a second slot.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // The kind and operating mode are written as long ordinals through the field
                // names, so renaming those fields or reordering CheKind or CheOperatingMode breaks
                // this setup without a compile error.
                Ecn4Util.setValue(che, "_cheKind",           (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                prepareTrucks(inContext, "723", "714", "743", "722");
                // The lift RMG is primed with both source slots so that container 1 can be picked
                // from 331A04.C.
                prepareLiftRmgChe721(new String[] {"331A04.C", "331A06.C"}, inContext);
                prepareSetRmgChe725(inContext);
            }

            // Every login is sent from CHE 720 with the UNASSIGNED pool and must answer with
            // FORM_TRUCK_UNAVAILABLE; the login ID given must then appear as the state machine's
            // user name, which shows that each re-login replaced the previous user.
            private void assertTruckLogin(@NotNull String inLoginId, IEcn4Context inContext) throws Exception {
                String loginMessage =
                          "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                          "  <che CHID='720'>" +
                          "    <user AVAL='L' PGRM='CHE' LOGN='" + inLoginId + "'>" +
                          "      <pool name='UNASSIGNED'/>" +
                          "    </user>" +
                          "  </che>" +
                          "</message>";
                assertMessageRequestResponseXPath(loginMessage, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
                String ackMessage =
                          "<message type='2609'  MSID='8'>" +
                          "  <che CHID='720'/>" +
                          "</message>";
                // Each request is followed by a 2609 acknowledgement from the same CHE; the test
                // expects 'No Error' before it goes on, so the next message is handled in a
                // settled state.
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
                TestCase.assertNotNull(xmlRdtManager);
                StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720_NK);
                TestCase.assertNotNull(stateMachine);
                IStateContext stateContext = stateMachine.getStateContext();
                TestCase.assertNotNull(stateContext);
                TestCase.assertEquals(inLoginId, (String) stateContext.getAttribute(StateAttributeKey.USER_NAME));
            }

            private void assertTruckLogOutFromLandTo(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_LOGIN']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                CheECState cheECState = che.getCheECState();
                TestCase.assertNotNull(cheECState);
                // Logout clears the login name to an empty string instead of leaving the previous
                // user, which is how the test tells that the logout took effect while the job was
                // still active.
                TestCase.assertEquals("", cheECState.getLoginName());
            }

            private void assertTruckLogOutFromLandAt(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_LOGIN']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Going available from unavailable on a fresh login first asks for a trailer choice;
            // the trailer flag must still be false here and becomes true only after TRAL='Y' is
            // sent on the selection form.
            private void assertTruckBecomeRequireTrailerYN(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(che.getCheECState().isTrailerAttached());
            }

            private void assertTruckBecomeAvailableFromTrailerSelection(IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                        "  <che CHID='720' TRAL='Y'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(che.getCheECState().isTrailerAttached());
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
                String link =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(link, "/message[@formId='FORM_JOB_LIST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
                // Placing the container on the truck from the RMG's side is what moves 720 into
                // FORM_TRUCK_LADEN_TO_DEST; the truck sends nothing itself, so the new form
                // arrives only as a broadcast.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The broadcast to 720 must be acknowledged by 720 itself before its state is
                // read; the ack is the same message with the CHID swapped from the RMG to the
                // truck.
                assertMessageRequestResponseXPath(ackMessage.replace("721", "720"), "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // Once the container is on the truck, the job step is TO_ROW_TO_DROP_CNTR, and the
                // work execution records 721 as the fetch CHE and 720 as the carry CHE.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void assertTruckDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String moveMessage =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='" + "303A" + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(moveMessage, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The TRAL='Y' attribute is sent again here; the trailer choice is repeated on the
            // unavailable form and not taken from the earlier session.
            private void assertTruckDirectlyBecomeLadenTo(@NotNull IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' TRAL='Y'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertTruckDirectlyBecomeLadenAt(@NotNull IEcn4Context inContext) throws Exception {
                String inputMessage =
                        "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720' TRAL='Y'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMessage, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Putting the container down at its planned slot 303A14.A completes the move: the
            // truck is broadcast back to FORM_TRUCK_IDLE and all three CHE names are kept on the
            // work execution.
            private void placeContainerInYard(IEcn4Context inContext) throws Exception {
                String link =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='725' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(link, "/message[@formId='FORM_JOB_LIST']", inContext);
                String ackMessage =
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='725'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(ackMessage, "//displayMsg[contains(.,'No Error')]", inContext);
                // After the put, 720 goes to IDLE with no new job, so one later job or broadcast
                // would also show up here.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath(ackMessage.replace("725", "720"), "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                String putChe = workExecution.getPutCheName();
                TestCase.assertEquals("725", putChe);
            }
        };

        // The whole scenario runs inside a freshly set up cache built from the default test
        // configuration, so all the CHE and move setup above lives only for this run.
        ct.initAndExecute();

    }

  @Test
  public void testTruckSelectionFromJobListWorkFlow() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "MEENA");
        map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");

        // Only WI1 gets the license "MEENA" and BAT "1773", so searches by either value should
        // match just TEST0000001.
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
        TestCase.assertNotNull(che);
        // make CHE 720 a truck working in truck mode
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

        // Trucks 720, 714, 743 and 722 are prepared before any dispatch; the later checks on 720
        // and 714 rely on this.
        prepareTrucks(context, "720", "714", "743", "722");

        assertReceiveJobOn720(context);
        assertDrive720EmptyToRow(context);

        // 721 is set up as the RMG lifting from the two source slots of WI1 and WI2, so its job
        // list holds both containers.
        prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);

        // Search order matters: after 720 comes a search by WI1's license and BAT, then 714 takes
        // both jobs, and the search for 714 expects 2.
        pickLiftJobOnRmgChe721ByTruck(context);
        pickLiftJobOnRmgChe721ByLicense(context);
        pickLiftJobOnRmgChe721ByBAT(context);
        assertReceiveJobOn714(context);
        pickLiftJobOnRmgChe721ByTruck714(context);
        pickLiftJobOnRmgChe721ByBadLicense(context);
        assertSelectJobListFilter(context);
        assertSearchTruckFromJobListFilter(context);
        // An empty TRKL returns the 'default' filter with no filterUserParameter; the count of 3
        // is WI1, WI2 and one more job visible to 721, and must be kept in step with the moves
        // prepared above.
        assertEmptyTruckSearch(context, 3l);

        // Prepares a third move, for TEST0000003 from row 298, used by the searches that follow;
        // both empty searches around it expect 3 jobs.
        planOutsideCheRange(context);
        assertOutOfCheRangeJobOnRmgChe721ByLicense(context);
        assertEmptyTruckSearch(context, 3l);
        // Moving 721 into pool K31 is what drops the empty-search count from 3 to 0 below, so this
        // must come after the second empty search.
        assignRMGToOtherPool(context);
        assertEmptyTruckSearch(context, 0l);
        // Even with 721 in the other pool, a search by license still finds TEST0000003, while the
        // empty search just before finds nothing.
        assertRMG721NotAssignedToPoolAndSearchByTruckLicense(context);
      }

      private void assertReceiveJobOn714(IEcn4Context inContext) throws Exception {

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='714'/>" +
                        "</message>";

        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

        // Both work instructions are dispatched to 714 in turn; the search by truck 714 later
        // expects totalCnt 2 because of this.
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("714"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);
        dispatchRequestProcessor.dispatch(CheNaturalKey.get("714"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder2}), null);
        // A client ping (type 2609) reads the form the CHE now shows; after the dispatch 714 must
        // be on the empty-to-origin form.
        assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("714"), inContext);
        TestCase.assertNotNull(che);
        // After dispatch the truck's job step is on the way to the row to collect the container.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
      }


      private void assertSelectJobListFilter(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2727' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "  <option-list name='filterType' pivot='' size='6'/>" +
                        "  </che>" +
                        "</message>";

        // The filter option list sent with size 6 should come back as 6 options, one of them
        // 'Truck'.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_SELECT_JOB_LIST_FILTER']", inContext);

        String clientPing =
          "<message type='2609'  MSID='8'>" +
            "  <che CHID='721'/>" +
            "</message>";

        assertMessageRequestResponseXPath(clientPing, "//option-list[@count='6']" ,inContext);
        assertMessageRequestResponseXPath(clientPing,"//option[@name='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"),inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Opening the filter form leaves 721 idle and working; it is not given a job.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING  , ecState.getCheStatusEnum());
      }

      private void pickLiftJobOnRmgChe721ByLicense(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='MEENA'>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        // The license search matches only WI1, so one job, shown under the 'Truck' filter.
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//container[@EQID='TEST0000001']", inContext);
      }

      private void pickLiftJobOnRmgChe721ByBAT(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='1773'>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";


        // The ping checks results of the previous search, and the input message is sent only in
        // the last assertion; the BAT value travels in TRKL like a license.
        assertMessageRequestResponseXPath(clientPing, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void pickLiftJobOnRmgChe721ByTruck(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='720'/>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        // Truck 720 has only one job here, so the search by truck gives a count of 1.
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//displayMsg[contains(.,'No Error')]", inContext);
      }

      private void pickLiftJobOnRmgChe721ByTruck714(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'  action='Search' TRKL='714'>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='2']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
      }

      private void pickLiftJobOnRmgChe721ByBadLicense(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='AAAAAA'>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
        // An unknown license gives an empty list, but the search text is still echoed as
        // filterUserParameter.
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='0']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterUserParameter='AAAAAA']", inContext);
      }

      private void assertSearchTruckFromJobListFilter(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'>" +
                        "  <che CHID='721'  action='Search' TRKL='714'>" +
                        "       <joblist fromEQID='' size='6' filterType='Truck' filterUserParameter='714'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='2']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterUserParameter='714']", inContext);
      }

      // inTotalJobs is joined into the XPath as text, so 3L gives totalCnt='3'.
      private void assertEmptyTruckSearch(IEcn4Context inContext, @NotNull Long inTotalJobs) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL=''>" +
                        "  </che>" +
                        "</message>";

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='default']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='" +  inTotalJobs +"']", inContext);
        // Only an empty search has no filterUserParameter at all; searches with a value echo it.
        assertMessageRequestResponseXPath(clientPing, "//joblist[not(@filterUserParameter)]", inContext);
      }

      // Same search as the out-of-range case, run after 721 moved to pool K31; SAM's job must
      // still be the only match.
      private void assertRMG721NotAssignedToPoolAndSearchByTruckLicense(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='SAM'>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//container[@EQID='TEST0000003']", inContext);
      }

      // WI3 is planned from row 298, away from the rows of the other moves, yet the search by its
      // license "SAM" still lists it as one job.
      private void assertOutOfCheRangeJobOnRmgChe721ByLicense(IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='SAM'>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        String clientPing =
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";

        assertMessageRequestResponseXPath(clientPing, "//joblist[@totalCnt='1']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//joblist[@filterType='Truck']" ,inContext);
        assertMessageRequestResponseXPath(clientPing, "//container[@EQID='TEST0000003']", inContext);
      }

      private void assignRMGToOtherPool(IEcn4Context inContext) {
        Che che721 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        TestCase.assertNotNull(che721);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K31"), inContext);
        // The pool is set straight on the field by reflection, with no other state of 721 changed.
        Ecn4Util.setValue(che721, "_poolRef", pool);
      }

      private void planOutsideCheRange(IEcn4Context inContext) {
        // WI3 takes license "SAM" and BAT "1774", values not used by WI1, so searches for them
        // find TEST0000003 only.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "298A04.C", _workInstructionKeyHolder3, "303A15.A", inContext);

        Map<MetafieldId, Object> wiMap = new HashMap<MetafieldId, Object>();
        wiMap.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAM");
        wiMap.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1774");
        DomainModelTestUtil.update(_workInstructionKeyHolder3, wiMap, inContext);
      }

    };
    // Builds the cache from the default test configuration and runs execute; every step above
    // shares that one context.
    template.initAndExecute();

  }

    /**
     * Tests selecting TBD job on RMG on Truck720
     */
    @Test
    public void testTruckSelectionFromJoblistForTBD() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareTBD(context);
                prepareTrucks(context, "720");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                assertSearchTBDJobInRMG721UsingTruck720(context);
            }

            private void createTbdUnit(@NotNull String inLineOperator,
                                       @NotNull IEcn4Context inContext) {

                // Serial ranges are set to an empty string, and the line operator comes from the
                // caller; prepareTBD passes "MSC" so it matches the container's line operator set
                // later.
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
            }

            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                                     @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey,
                                                     @NotNull IEcn4Context inContext) {

                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                TestCase.assertNotNull(tbdUnit);

                Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
                // Both container keys are cleared and the TBD keys are set, so the instruction now
                // points at the TBD unit, not at the container. The asserts below check this swap.
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));

                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

                TestCase.assertNull(inWorkInstruction.getContainer());
                TestCase.assertNotNull(inWorkInstruction.getTbd());
            }

            private void setContainerLineOperator(@NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLineOperator, @NotNull IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                TestCase.assertNotNull(container);

                Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
                DomainModelTestUtil.update(container, updateLineOp, inContext);
            }

            private void setTbdFromPosToBeAGBlock(TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                // The TBD unit's yard position is set to the same slot where prepareMove placed
                // the container, so the RMG 721 search can find the TBD job at that position.
                map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "331A04.A");
                DomainModelTestUtil.update(inTbdUnitNaturalKey, map, inContext);
            }

            private void assertSearchTBDJobInRMG721UsingTruck720(IEcn4Context inContext) throws Exception {
                //XMl RDT search TBD job for Truck 720
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'  action='Search' TRKL='720'>" +
                        "  </che>" +
                        "</message>";
                // The first message is the search request and the second fetches the resulting
                // form. The XPath checks on the follow-up response confirm a Truck filter with
                // exactly one TBD job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts 1
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist/job/tbdunit[@EQID='TBD_000051']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='Truck']", inContext);
            }

            private void prepareTBD(IEcn4Context inContext) throws Exception {
                createTbdUnit("MSC", inContext);
                // The move is created first, and its work instruction is then loaded by key and
                // re-pointed at the TBD unit. The TBD unit must already exist from createTbdUnit,
                // or the natural-key lookup fails its assertNotNull.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);

                WorkInstruction tbdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(tbdWorkInstruction);
                mapWorkInstructionToTbdUnit(tbdWorkInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

                // The container's line operator is set to the same "MSC" as the TBD unit, which
                // keeps the TBD job and its container consistent for the search.
                setContainerLineOperator(_containerNaturalKey1, "MSC", inContext);
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Tests Restoring JobListFilter on Search Truck Job.
     */
    @Test
    public void testRestoreJobListFilterOnCompleteOrCancelTruckJob() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP");
                // Moving the first work instruction to the SAMP license makes the delivery a road
                // move, so the Road Moves filter and the license search each find exactly one job.
                map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

                //Get the CHE 720
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The CHE kind and operating mode are written by field name as long ordinals, so
                // reordering the CheKind or CheOperatingMode enums changes the stored values.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                // Several trucks are prepared, but the searches filter on the SAMP license and
                // 721, so only the first work instruction should match the license filter.
                prepareTrucks(context, "720", "714", "743", "722");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                assertSelectJobListFilter(context);
                assertRoadFilterFromJobListFilter(context);
                assertFilterByLicense(context, 1);
                // Picking the lift job and then cancelling it checks that the job returns to the
                // truck-filtered list, and that the list still shows the Truck filter afterwards.
                pickLiftJobOnRmgChe721(context);
                assertCancelJob(context);
                // After the cancel, the filter is switched to default; the license search
                // afterwards still counts the single SAMP job.
                assertSelectJobListFilter(context);
                assertDefaultFilterFromJobListFilter(context);
                assertFilterByLicense(context, 1);
                assertIdle(context);
                assertJoblist(context);
                assertFilterByLicense(context, 1);
                pickLiftJobOnRmgChe721(context);
                // Completing the placement onto truck 720 returns the default-filtered list; the
                // job then no longer appears under the license filter.
                placeContainerOn720(context);
                assertFilterByLicense(context, 0);
            }

            private void assertFilterByLicense(IEcn4Context inContext, int inTotalCount) throws Exception {
                //XMl RDT search job list using TRKL as filter
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='Search' TRKL='SAMP'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts inTotalCount
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='" + inTotalCount + "']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='Truck']", inContext);
                // The EQID check is skipped for an empty list, where no container element is
                // expected.
                if (inTotalCount != 0) {
                    assertMessageRequestResponseXPath(outputMsg, "//container[@EQID='TEST0000001']", inContext);
                }
            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                String outputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertCancelJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='721' action='X'>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //assert Truck filtered Joblist Size
                String outputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@filterType='Truck']", inContext);
                assertMessageRequestResponseXPath(outputMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOn720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                //assert default filtered Joblist Size
                String outputMessage = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@filterType='default']", inContext);
                // Two jobs remain in the default list here: the placed job is gone, and the second
                // prepared move stays.
                assertMessageRequestResponseXPath(outputMessage, "//joblist[@totalCnt='2']", inContext);
                assertMessageRequestResponseXPath(outputMessage, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertSelectJobListFilter(IEcn4Context inContext) throws Exception {
                String selectJobListFilter = "<message type='2727' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "  <option-list name='filterType' pivot='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(selectJobListFilter, "/message[@formId='FORM_SELECT_JOB_LIST_FILTER']", inContext);

                //FORM_SELECT_JOB_LIST_FILTER option list displayed which counts 6
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // The request asks for an option list of size 6, and the response must report 6
                // filter options.
                assertMessageRequestResponseXPath(outputMsg, "//option-list[@count='6']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertRoadFilterFromJobListFilter(IEcn4Context inContext) throws Exception {
                String selectFilterByRoadMoves = "<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'>" +
                        "  <che CHID='721'  action='Search'>" +
                        "       <joblist fromEQID='' size='6' filterType='Road Moves' filterUserParameter=''/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(selectFilterByRoadMoves, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts 1
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='Road Moves']", inContext);
            }

            private void assertDefaultFilterFromJobListFilter(IEcn4Context inContext) throws Exception {
                String selectFilterByRoadMoves = "<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'>" +
                        "  <che CHID='721'  action='Search'>" +
                        "       <joblist fromEQID='' size='6' filterType='default' filterUserParameter=''/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(selectFilterByRoadMoves, "/message[@formId='FORM_JOB_LIST']", inContext);

                //FORM_JOB_LIST joblist displayed which counts 3
                String outputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // The default filter counts 3 jobs at this point, compared with 1 under Road
                // Moves, because the default filter is not limited to the DLVR job.
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@totalCnt='3']", inContext);
                assertMessageRequestResponseXPath(outputMsg, "//joblist[@filterType='default']", inContext);
            }
        };
        template.initAndExecute();
    }
	@Test
	public void testRestoreJobListFilterOnTruckFilterItTwice()
	{
		new CacheTemplate(TestConfiguration.DEFAULT)
		{
			private void prepareMoves (IEcn4Context inContext)
			{
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", inContext);

				Map<MetafieldId, Object> mapForWI1 = new HashMap<MetafieldId, Object>();
				// Give the two moves different licences and gate numbers, so a search by either
				// licence matches a single work instruction.
				mapForWI1.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP1");
				mapForWI1.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
				// Both moves are deliveries; the truck-licence filter is exercised here only on
				// DLVR work instructions.
				mapForWI1.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder1, mapForWI1, inContext);

				Map<MetafieldId, Object> mapForWI2 = new HashMap<MetafieldId, Object>();
				mapForWI2.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP2");
				mapForWI2.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1774");
				mapForWI2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder2, mapForWI2, inContext);
			}

			private void assertFilterByLicense(IEcn4Context inContext, String inTruckLicense) throws Exception
			{
				String form = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='Search' TRKL='" + inTruckLicense + "'>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@totalCnt='1']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						inContext);
			}

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				prepareMoves(context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// Setting the kind and operating mode by field name makes CHE 720 act as a truck
				// before the truck setup and dispatch run, and the enum ordinal is stored as a
				// long.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				// Truck setup runs after the mode change, so it sees CHE 720 as a truck.
				prepareTrucks(context, "720");

				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				// CHE 721 must be positioned to lift at both source slots before the job-list
				// searches, because the filters are queried from 721's job list.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);

				// Searching by one licence and then by the other checks that a second search
				// replaces the first filter instead of combining with it, since each search must
				// find exactly one job.
				assertFilterByLicense(context, "SAMP1");
				assertFilterByLicense(context, "SAMP2");

				assertIdle(context);
				assertJoblist(context);
			}
		}.initAndExecute();
	}

	@Test
	public void testRestoreDefaultJobListFilterOnCompleteTruckJob()
	{
		new CacheTemplate(TestConfiguration.DEFAULT)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				IEcn4Context context = inBootstrap.getContext();

				// prepare moves

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// Only the first work instruction gets a licence, gate number and move kind here;
				// the second keeps the values from prepareMove.
				map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "SAMP");
				map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
				map.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name());

				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long)  CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTrucks(context, "720");

				assertReceiveTwoJobOsn720(context);
				assertDrive720EmptyToRow(context);
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);

				// Expects three jobs on CHE 721 before any filter is applied, while the truck
				// filter below narrows the list to the two containers dispatched to truck 720.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@totalCnt='3']",
						context);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='default']",
						context);

				// A search on TRKL='720' switches the list to the Truck filter with both
				// dispatched containers listed, and later 2609 polls keep returning that filter
				// until the dispatched list empties.
				assertFilterByTruck(context, 2);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						context);

				// Drop the first container at 303A14.A, the destination its move was prepared
				// with, and confirm the filter stays on Truck because the second dispatched
				// container is still outstanding.
				dispatchLiftJobOnRmgChe721(context, "TEST0000001");
				pdsLiftJobOnRmgChe721(context, "TEST0000001");
				pdsDropDispatchedContainer(context, "TEST0000001", "303A14.A");

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						context);

				dispatchLiftJobOnRmgChe721(context, "TEST0000002");
				pdsLiftJobOnRmgChe721(context, "TEST0000002");
				pdsDropDispatchedContainer(context, "TEST0000002", "303A15.A");

				// now dispatched container list is empty and it will be default view
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='default']",
						context);
			}

			private void dispatchLiftJobOnRmgChe721(IEcn4Context inContext, String inContainerKey) throws Exception
			{
				// Action 'A' on the job list dispatches the named container and must lead to
				// FORM_DISPATCH with no error shown.
				String form = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='" + inContainerKey + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_DISPATCH']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);

			}

			private void pdsLiftJobOnRmgChe721(IEcn4Context inContext, String inContainerKey) throws Exception
			{
				// Action 'L' lifts the dispatched container, and the display message must name
				// that container.
				String form = "<message type='2630'  MSID='8'>" +
						"  <che CHID='721' action='L'>" +
						"    <container EQID='" + inContainerKey + "'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_DISPATCH_LIFTED']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//displayMsg[contains(.,'Lifted " + inContainerKey + "')]",
						inContext);
			}

			private void pdsDropDispatchedContainer(IEcn4Context inContext, String inContainerKey, String inDropLocation) throws Exception
			{
				// Action 'D' drops at the given position and returns to the job list, which is
				// where the filter type is checked next.
				String form = "<message type='2630' MSID='12'>" +
						"  <che CHID='721' action='D'>" +
						"    <position PPOS='" + inDropLocation + "' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						form,
						"/message[@formId='FORM_JOB_LIST']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//displayMsg[contains(.,'Container(s) " + inContainerKey + " set to " + inDropLocation + "')]",
						inContext);
			}

			private void assertReceiveTwoJobOsn720(IEcn4Context inContext) throws Exception
			{
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				// dispatch both work instructions to CHE 720
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Both work instructions go to CHE 720 in one call, which makes both containers
				// appear under the truck filter for 720.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, (Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2)), null);

				// After the dispatch, the first poll from CHE 720 must show the empty-to-origin
				// form, meaning the truck is heading out empty to collect.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				// The step state confirms the truck is on its way to the row to collect a
				// container, which the drive and lift steps that follow rely on.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertFilterByTruck(IEcn4Context inContext, int inTotalCount) throws Exception
			{
				// This form string is never sent; the call below sends an identical literal, so a
				// change here has no effect unless the call is changed too.
				String form = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='Search' TRKL='720'>" +
						"  </che>" +
						"</message>";

				// The search must answer with FORM_JOB_LIST before the follow-up polls read the
				// filtered list.
				assertMessageRequestResponseXPath(
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='721' action='Search' TRKL='720'>" +
								"  </che>" +
								"</message>",
						"/message[@formId='FORM_JOB_LIST']",
						inContext);
				// Each 2609 poll re-reads the current screen for CHE 721, so each XPath check sees
				// the state left by the last 2630 action.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@totalCnt='" + inTotalCount + "']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='721'/>" +
								"</message>",
						"//joblist[@filterType='Truck']",
						inContext);

				// A count of zero skips the per-container checks, because an empty filtered list
				// has no container elements to match.
				if(inTotalCount != 0)
				{
					assertMessageRequestResponseXPath(
							"<message type='2609'  MSID='8'>" +
									"  <che CHID='721'/>" +
									"</message>",
							"//container[@EQID='TEST0000001']",
							inContext);
					assertMessageRequestResponseXPath(
							"<message type='2609'  MSID='8'>" +
									"  <che CHID='721'/>" +
									"</message>",
							"//container[@EQID='TEST0000002']",
							inContext);
				}
			}

		}.initAndExecute();
	}


    // Flow: a reach stacker logs in, becomes available, takes a job list, is dispatched, then
    // tries to complete a yard move into M27F35.A and must be refused with a protection message.
    @Test
    public void testRSCompleteJobToProtectedBin() {
        // The anonymous CacheTemplate supplies execute(); initAndExecute() at the end builds the
        // bootstrap and runs it, so every step shares one context.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Moves come before prepareRS because logging in reads the CHE state, and the
                // CHE's point of work K33 is set in prepareMoves.
                prepareMoves(inBootstrap.getContext());
                prepareRS(inBootstrap.getContext());
                doBecomeAvailable(inBootstrap.getContext());
                doJobList(inBootstrap.getContext());
                // Dispatch needs the job list requested by doJobList; sending action 'A' for
                // TEST0000001 earlier would not find the job.
                assertDispatchJob(inBootstrap.getContext());
                // Completion is checked last and expected to fail, so the CHE stays on
                // FORM_DISPATCH.
                assertCompleteJob(inBootstrap.getContext());

            }


            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' marks the logged-in CHE available after FORM_LOGIN in prepareRS.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>" +
                      "  <che CHID='724'>" +
                      "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                      "  </che>" +
                      "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // action='A' accepts the listed container's job; the reply is checked as a
                // broadcast to CHE 724, not as the direct response.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='4'>" +
                      "  <che CHID='724' action='A'>" +
                      "    <container EQID='TEST0000001'/>" +
                      "  </che>" +
                      "</message>";

                sendRequest(inputMsg, inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_DISPATCH"), inContext);
            }


            // Not called from execute(); it expects an empty PPOS to be refused with "No position
            // specified".
            private void assertCompleteJobWithEmptySpace(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                      "  <che CHID='724' action='C'>" +
                      "    <container EQID='TEST0000001'> <position PPOS='' JPOS='CTR'/></container>" +
                      "  </che>" +
                      "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No position specified\"]", inContext);
            }

            // The message gives no position, so the planned target M27F35.A from prepareMoves is
            // used and has to be rejected as protected.
            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                      "  <che CHID='724' action='C'>" +
                      "    <container EQID='TEST0000001'/>" +
                      "  </che>" +
                      "</message>";

                // The same request is sent twice, once per XPath, so both asserts see a refused
                // completion.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Unable to complete job: Position(s) 'M27F35.A' protected, movement not allowed 'Contact Operator'\"]", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                // size='1' asks for one job starting from TEST0000001, the only container with a
                // work instruction here.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
                      "  <che CHID='724'>" +
                      "    <joblist fromEQID='TEST0000001' size='1'/>" +
                      "  </che>" +
                      "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Not called from execute(). It makes the container a 40CZ chassis at 289A02.A and
            // sets line operator MSK on TEST0000001.
            private void prepareChassis(@NotNull String inEquipmentID,
                                        IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // Both the equipment type and its qualifier 'C' are set so that isChassis() passes
                // the next assert.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(container.isChassis());
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareMoves(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container is placed at GEN, then its location type is forced to yard so the
                // work instruction counts as a yard-to-yard move.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "GEN", inContext);
                ContainerPosition containerPos = container.getContainerPosition();
                TestCase.assertNotNull(containerPos);
                // _locType is set by reflection because the container position is changed in
                // place, not through an update call.
                Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
                // The work instruction moves TEST0000001 from 289A02.A to M27F35.A; M27F35.A is
                // the position named in the expected refusal text.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder1, "M27F35.A", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                TestCase.assertNotNull(workQueue);
                // The instruction is tied to "Rail Queue" so it can be listed and dispatched to
                // the CHE.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Location type and move kind both say yard, matching the container position set
                // above.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
            }

            private void prepareRS(IEcn4Context inContext) {
                String[] eqids = new String[]{"724"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // Kind and mode are stored as long ordinals through reflection, so reordering
                    // CheKind or CheOperatingMode changes what is written.
                    Ecn4Util.setValue(che, "_cheKind", (long)CheKind.REACHSTACKER.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // Each CHE logs in right after its kind is set, so the login already sees a
                    // reach stacker.
                    loginEquipment(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull String inEqid,
                                        IEcn4Context inContext) {
                // AVAL='L' logs in user 1111 to pool UNASSIGNED; the same MSID '8' is also used by
                // the dispatch messages.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                      "  <che CHID='" + inEqid + "'>" +
                      "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                      "      <pool name='UNASSIGNED'/>" +
                      "    </user>" +
                      "  </che>" +
                      "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

	@Test
	public void testTruckWorkFlowMFiiyard() {
		// MFII configuration. The steps below must run in order: the rail car and the rail move
		// exist before the truck logs in, and the truck must be dispatched before it can send the
		// empty-to-origin form.
		CacheTemplate template = new CacheTemplate(TestConfiguration.MFII) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				createRailCar(inBootstrap.getContext());

				prepareRailMoves(inBootstrap.getContext());

				prepareTrucks(inBootstrap.getContext());

				assertReceiveJobOnTT301RequiringChassisPark(inBootstrap.getContext());

				assertDrive724EmptyToRow(inBootstrap.getContext());
			}

			// Turns the named equipment into a chassis at 289A02.A. Setting the type to 40CZ and
			// the Q type to 'C' together is what makes isChassis true, and that is asserted right
			// after.
			private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

				TestCase.assertTrue(container.isChassis());

				DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);

				DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, inEquipmentID), inContext);
				List<ContainerNaturalKey> containersNK = Arrays.asList(_containerNaturalKey1);
				for (ContainerNaturalKey key : containersNK) {
					DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
				}
			}

			// Builds a rail car through the bundle factory and adds it to the cache mapper. G_KEY
			// and P_KEY share -5001. The car ID also serves as the entity name.
			private void createRailCar(IEcn4Context inContext) {
				IBundle<Car> carBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
				TestCase.assertNotNull(carBundle);
				IDomainObjectFactory<Car> carFactory = carBundle.getFactory();
				Map<MetafieldId, Object> values = new HashMap<>();
				values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
				values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
				values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "325145408656");
				values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
				values.put(CarBizMetafield.CAR_ID, "325145408656");
				values.put(CarBizMetafield.SLOT, "3");
				values.put(CarBizMetafield.TRACK, "4");
				values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);
				XpsObject xpsCar = carFactory.createXpsObject(values);

				// The task queue has to be processed before the object is added. If it is not,
				// tasks queued during createDomainObject would still be pending when the mapper
				// sees the car.
				ITaskQueue taskQueue = new TaskQueue(inContext);
				final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
				taskQueue.process();

				// Adding to the mapper has to happen inside a write action. The result is
				// rethrown, so a failed add fails the test rather than being dropped silently.
				AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
					@Override
					protected void run(@NotNull ActionResult<Void> inResult) {
						carBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
					}
				};

				ActionResult<Void> actionResult = testAction.execute();
				actionResult.throwExceptionIfExists();
				TestCase.assertNotNull(xpsCar);
			}

			// Puts TEST0000001 on a rail slot and makes it a rail discharge (RDSC) move in the
			// rail queue. CHE 724 is tied to POW K33. GEN_CHS is set to "0" before anything else.
			private void prepareRailMoves(IEcn4Context inContext) {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "0", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
				TestCase.assertNotNull(che);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "315145408656.1B3", inContext);
				ContainerPosition containerPos = container.getContainerPosition();
				TestCase.assertNotNull(containerPos);
				// Forces the position's location type to rail directly, because the position
				// string alone is not relied on to set it.
				Ecn4Util.setValue(containerPos, "_locType", AbstractXpsYardBin.LOC_TYPE_RAIL);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
				TestCase.assertNotNull(pointOfWork);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

				//Prepare Container work instruction
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "315145408656.1B3", _workInstructionKeyHolder1, "GEN", inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
				TestCase.assertNotNull(railQueue);

				// The queue reference is only set after prepareMove, because the work instruction
				// does not exist before that call.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				// The WI location type is set to unknown, unlike the container position, which was
				// forced to rail above.
				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_UNKNOWN), inContext);

				DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);

			}

			private void prepareTrucks(IEcn4Context inContext) {
				final String[] truckEquipmentIDsA = new String[]{
						"724"};

				for (String eqid : truckEquipmentIDsA) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);

					// The kind and mode are written as ordinal longs straight into the fields, so
					// the CHE acts as a truck before it logs in.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());

					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					// Login has to come before becoming available, because the availability
					// message assumes a logged-in user.
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
				}
			}

			// Once the WI is dispatched to 724, the form it gets back must be
			// FORM_TRUCK_EMPTY_TO_ORIGIN.
			private void assertReceiveJobOnTT301RequiringChassisPark(IEcn4Context inContext) throws Exception {
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
			}

			// Action 'B' with PPOS RAIL reports the truck at the rail origin. The 2609 poll that
			// follows must return FORM_TRUCK_EMPTY_AT_ORIGIN.
			private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='RAIL'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
				String outputStr = "<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";

				assertMessageRequestResponseXPath(outputStr, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
			}

			// TRAL='Y' marks the chassis as attached, and AVAL='A' makes the truck available in
			// the UNASSIGNED pool.
			private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testJobSelectionFromTruckJobListWithRehandlesWorkFlow() {
		// Two stacked containers: TEST0000002 at 331A04.C sits above TEST0000001 at 331A04.B.
		// Lifting the first one needs TEST0000002 rehandled first. Only WI 1 carries gate truck
		// and BAT data.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.C", _workInstructionKeyHolder2, "303A16.A", context);

				Map<MetafieldId, Object> map = new HashMap<>();
				map.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRUCKX");
				map.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				// Ordering matters here. The truck is prepared and dispatched, the RMG 721
				// searches by truck 720, the job is dispatched, the rehandle runs, and then the
				// job completes. Each step expects the form left by the step before it.
				prepareTrucks(context, "720");
				assertReceiveJobOn720(context);

				assertDrive720EmptyToRow(context);

				prepareLiftRmgChe721ForSingle(context);

				pickLiftJobOnRmgChe721ByTruck(context);
				assertDispatchJob(context);
				assertAutoRehandle(context);
				assertCompleteJob(context);
			}

			// After the rehandle of TEST0000002 to 331A05.A, 721 goes back to dispatch for
			// TEST0000001, and WI 1 history shows exactly one rehandle.
			private void assertAutoRehandle(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    " +
						"    <container EQID='TEST0000002'>" +
						"       <position PPOS='331A05.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				String outputStr = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(outputStr, "/message/che/work/job/container[@EQID='TEST0000001']", inContext);
				assertHistoryRehandleCount(1, _workInstructionKeyHolder1.getKey(), inContext);
			}

			private void assertCompleteJob(IEcn4Context inContext) throws Exception {
				// The objects cache listener is taken off the container position mapper before
				// completion. The loop removes while it iterates the listener collection, so it
				// relies on getDomainModelListeners returning something that tolerates that.
				removeObjectsCacheDomainModelListener(inContext);
				String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertHistoryRehandleCount(1, _workInstructionKeyHolder1.getKey(), inContext);
				Container key1Container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(key1Container);
				ContainerPosition containerPosition = key1Container.getPosition();
				TestCase.assertNotNull(containerPosition);
				ContainerMovement containerMovement = containerPosition.getMovement();
				TestCase.assertNotNull(containerMovement);
				// The rehandle count has to land on the container's movement as well as in the WI
				// history, with the value 1 in both places.
				TestCase.assertEquals(1L, containerMovement.getRehandleCount().longValue());
			}

			private void removeObjectsCacheDomainModelListener(IEcn4Context inContext) {
				IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
				for (IDomainModelEventListener domainModelEventListener : containerPositionMapper.getDomainModelListeners()) {
					if(domainModelEventListener instanceof ObjectsCacheDomainModelListener) {
						containerPositionMapper.removeDomainModelListener(domainModelEventListener);
					}
				}
			}

			// Picking TEST0000001 must lead to FORM_AUTO_REHANDLE, with the blocking TEST0000002
			// offered as the job's container and TEST0000001 as its target.
			private void assertDispatchJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
				String outputStr = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(outputStr, "/message/che/work/job[@target='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(outputStr, "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
			}

			// A search with TRKL='720' should list the jobs for truck 720, and the display message
			// must report 'No Error'.
			private void pickLiftJobOnRmgChe721ByTruck(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='721' action='Search' TRKL='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				String outputStr = "<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>";
				assertMessageRequestResponseXPath(outputStr, "//displayMsg[contains(.,'No Error')]", inContext);
			}

		};
		template.initAndExecute();
	}

    private void assertLogin723(IEcn4Context inContext) throws Exception {
        // Step 0: login[truck 723]
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='723'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertLogin723AlreadyWithTrailer(IEcn4Context inContext) throws Exception {
        // Step 0.1: login[truck 723] already with trailer
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='723'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertLogOut723(IEcn4Context inContext) throws Exception {
        // Step 0.1: logout[truck 723] from unavailable state
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='723'>    <user AVAL='X'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_LOGIN']", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertBecomeAvailableWithJob723(IEcn4Context inContext) throws Exception {
        assertBecomeAvailableWithJob723(false, inContext);
    }

    private void assertBecomeAvailableSpecifyTrailWithJob723(IEcn4Context inContext) throws Exception {
        assertBecomeAvailableWithJob723(true, inContext);
    }

    // Drives truck 723 from unavailable to available. The truck is expected to already carry a
    // container, so it lands on FORM_TRUCK_LADEN_TO_DEST rather than idle. TRAL='Y' is sent only
    // when inSpecifyTrail is true, yet a trailer is asserted attached in both cases, so the
    // trailer must already be recorded on the truck otherwise.
    private void assertBecomeAvailableWithJob723(boolean inSpecifyTrail, IEcn4Context inContext) throws Exception {
        // Step 2: become available[truck 723]
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='723' "
                + (
                        inSpecifyTrail ? "TRAL='Y'" : ""
                ) + ">    <user AVAL='A'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        // Message type 2609 with only CHID re-reads the current screen of that CHE; it is used
        // throughout to check that the previous step left no error text behind.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        // The truck state must agree with the laden form: a container on board means the next step
        // is driving to a row to drop it.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, ecState.getJobStepStateEnum());
        assertTrue(ecState.isTrailerAttached());
    }

    // Truck 720 becomes available with a trailer and no pending work, so it is expected on the
    // idle form.
    private void assertBecomeAvailableDirectly(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='720' TRAL='Y'>    <user AVAL='A'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    private void assertLogoutFromIdle(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_IDLE' MSID='8'>  <che CHID='720'>    <user AVAL='X'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_LOGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // The job is pushed to truck 720 through the dispatcher, not by an RDT message. The following
    // 2609 poll is what shows the new form to the truck, so the dispatch has to happen first. The
    // truck must be available, and it is sent to a row to collect a container.
    private void assertReceiveJobOn720(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                _workInstructionKeyHolder1.getKey(), inContext);

        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    private void assertDrive720EmptyToRow(IEcn4Context inContext) throws Exception {
        // Step 4: send truck to row to collect container
        String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A04.C'/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, cheECState.getJobStepStateEnum());
        // The stored last position keeps the block and row ("331A") with a "Y:" prefix and drops
        // the ".C" slot suffix of the PPOS sent. Compare placeContainerOn723, where the full slot
        // "331A04.C" is kept.
        assertEquals("Y:331A", cheECState.getLastPosition());
    }

    // Kind and operating mode are written straight into the domain fields as ordinals widened to
    // long; they must be set before login so the login and availability messages are handled as
    // truck messages. Each truck is left logged in and available with a trailer. The outcome of
    // login and availability is only checked for a non-null reply.
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);

            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Same as prepareTrucks, but the trucks run in TRUCK_COUPLED operating mode.
    private void prepareTrucksCoupledOperatingMode(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK_COUPLED.ordinal());
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    // Same as prepareTrucks, but the trucks become available with TRAL='N', i.e. without a
    // trailer.
    private void prepareTrucksNoTrailer(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);

            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);

            becomeAvailableTruckEquipmentNoTrailer(eqid, inContext);
        }
    }

    /**
     * 1. change kind and operating mode of rmg 721
     * 2. login rmg 721
     * 3. become available rmg 721
     * 4. joblist rmg 721
     *
     * @param inContext - IEcn4Context
     */
    private void prepareLiftRmgChe721(@NotNull String[] inFromPos, @NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        joblistRMG(liftChe.getShortName(), inContext);
    }

    private void prepareLiftRmgChe721ForSingle(@NotNull IEcn4Context inContext)
            throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        joblistRMGForSingle(liftChe.getShortName(), inContext);
    }


    private void prepareSetRmgChe725(@NotNull IEcn4Context inContext) throws Exception {
        Che setChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
        assertNotNull(setChe);
        // Add a CheZone for che 720
        DomainModelTestUtil.createNewCheZone(Collections.singletonMap(CheZoneBizMetafield.CHE_ID, 720L), inContext);

        Ecn4Util.setValue(setChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(setChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

        loginRMG(inContext, setChe.getShortName());
        becomeAvailableRMG(inContext, setChe.getShortName());
        joblistRMG(setChe.getShortName(), inContext);
    }

    private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        // RMG machines use the generic FORM_UNAVAILABLE form, not the truck one, and the
        // credentials are sent again with the availability request.
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='" + inCheId
                + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid
                + "'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid
                + "' TRAL='Y'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    private void becomeAvailableTruckEquipmentNoTrailer(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid
                + "' TRAL='N'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // inCheID is used for the job list request, but the follow-up check always polls CHE 721.
    // Called for 725, it therefore checks 721's screen, not 725's.
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheID
                + "'>    <joblist/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // Its body is identical to joblistRMG.
    private void joblistRMGForSingle(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='" + inCheID
                + "'>    <joblist/>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // RMG 721 takes the job for container TEST0000001 from its job list, which moves it to the
    // dispatch form. A job list must already have been shown by prepareLiftRmgChe721.
    private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
        // Step 4. pickup job 721[ Truck 723 ]
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='721' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // RMG 721 completes the lift by putting the container on truck 723 (PPOS NO_SLOT with CHID
    // 723, centre position). Afterwards 721 goes back to its job list, 720 stays idle, and 723
    // gets a broadcast moving it to the laden form.
    private void placeContainerOn723(IEcn4Context inContext) throws Exception {
        // Step 5. place container[on TRUCK 723]
        String inputMsg = "<message type='2630' MSID='8'>  <che CHID='721' action='C'>    <container EQID='TEST0000001'>      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR'  />    </container>  </che></message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        // The broadcast is checked before 723 is polled, so the form change is pushed to the truck
        // rather than produced by the poll.
        assertBroadcastMessageReceived(CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='723'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
        assertNotNull(che);
        CheECState cheECState = che.getCheECState();
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, cheECState.getJobStepStateEnum());
        // The last position keeps the full slot the container was picked from, "331A04.C".
        assertEquals("Y:331A04.C", cheECState.getLastPosition());
    }

    // RMG 725 takes the same container TEST0000001 off truck 723 at the yard end. This relies on
    // placeContainerOn723 having loaded it first.
    private void pickSetJobOnRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='725' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='725'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    // Grounding the container at 303A14.A empties truck 723, which is sent back to idle by
    // broadcast. Its last position becomes the full drop slot.
    private void placeContainerInYardWithRMG725(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>  <che CHID='725' action='C'>    <container EQID='TEST0000001'>      <position PPOS='303A14.A' JPOS='CTR'  />    </container>  </che></message>";
        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='725'/></message>",
                "//displayMsg[contains(.,'No Error')]", inContext);

        // StateId.find is used here while placeContainerOn723 uses StateId.get for the same kind
        // of lookup.
        assertBroadcastMessageReceived(CHE_723_NK, StateId.find("FORM_TRUCK_IDLE"), inContext);
        Che truck = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_723_NK, inContext);
        assertNotNull(truck);
        CheECState cheECState = truck.getCheECState();
        assertEquals("Y:303A14.A", cheECState.getLastPosition());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(che);
        // Truck 720 was never involved in this move and must still be idle.
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    // A reach stacker completes a delivery job whose container ends up on an external truck
    @Test
    public void testRSCompleteJobToExternalTruck() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The order matters: moves and chassis are prepared before login, the CHE becomes
                // available before it asks for a job list, and the job is dispatched before it is
                // completed.
                prepareMoves(inBootstrap.getContext());
                prepareChassis("TEST0000001", "TEST0000002", inBootstrap.getContext());
                prepareRS(inBootstrap.getContext());
                doBecomeAvailable(inBootstrap.getContext());
                doJobList(inBootstrap.getContext());
                assertDispatchJob(inBootstrap.getContext());
                assertCompleteJob(inBootstrap.getContext());

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inBootstrap.getContext());
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("TRKLIC1", container1.getLocSlot());
                // Both sides are compared as strings, so the check does not depend on how the loc
                // type object implements equality.
                TestCase.assertEquals(AbstractXpsYardBin.LOC_TYPE_TRUCK.toString(), container1.getLocType().toString());

            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' marks the already logged-in CHE 724 as available; this is sent from the
                // unavailable form.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>" +
                        "  <che CHID='724'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                // action='C' completes the job from the dispatch form, and the reply must return
                // the CHE to the job list form.
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>" +
                        "  <che CHID='724' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // action='A' accepts the job for TEST0000001 on the job list form, and the reply
                // must switch to the dispatch form.
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='724' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // Each 2609 query must report exactly one work item, and that item must be
                // TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                // Asks for a single job starting from TEST0000001, so the dispatched job is the
                // prepared move.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='3'>" +
                        "  <che CHID='724'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inChassis, IEcn4Context inContext) {
                //Prepare chassis
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
                TestCase.assertNotNull(chassis);
                // Both the equipment type and the 'C' qualifier are set before isChassis is
                // asserted, so the assertion depends on these two updates.
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                TestCase.assertTrue(chassis.isChassis());

                //Switch container on chassis
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container1);
                // The container sits in slot 1 of the carriage and is linked to the chassis by
                // equipment id, which gives the container-on-chassis pairing.
                DomainModelTestUtil.update(container1.getContainerPosition(), Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L), inContext);
                DomainModelTestUtil.update(container1.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis.getEquipmentId()), inContext);

                // Both the container and the chassis get the same line operator.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key, Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareMoves(final IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                // The container begins at GEN rather than on the chassis; prepareChassis runs
                // later and moves it to 289A02.A, so prepareMoves must run before prepareChassis.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "GEN", inContext);
                // The position is set to GEN, then the loc type is written straight into the field
                // so the container starts in the yard; the completed job is later expected to move
                // it to a truck.
                Ecn4Util.setValue(container.getContainerPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);

                // The move targets 289A02.A, the same slot the container is placed in when it is
                // switched onto the chassis, so both steps refer to one position.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", _workInstructionKeyHolder1, "FLIP", inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                TestCase.assertNotNull(workQueue);
                // This license is the slot checked after completion: the container is expected at
                // "TRKLIC1" with a truck loc type.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                // Loc type and move kind are set on the instruction after the move exists; the
                // truck destination and DLVR kind make this an external truck delivery.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_TRUCK), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
            }

            private void prepareRS(IEcn4Context inContext) {
                String[] eqids = {"724"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);

                    // The CHE kind and operating mode are stored as long ordinals, so reordering
                    // either enum's constants changes what these values mean to the cache.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                    loginEquipment(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                // Logs the CHE in to the UNASSIGNED pool; only a non-null reply is checked here.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        }.initAndExecute();
    }


    @Test
    public void testRSCompleteJobFromExternalTruckReceival() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Order matters: moves and positions must exist before the CHE logs in, and the
                // CHE must be available and have a job list before a job can be dispatched and
                // completed.
                prepareMoves(inBootstrap.getContext());
                prepareChassis("TEST0000001", "TEST0000002", inBootstrap.getContext());
                prepareRS(inBootstrap.getContext());
                doBecomeAvailable(inBootstrap.getContext());
                doJobList(inBootstrap.getContext());
                assertDispatchJob(inBootstrap.getContext());
                assertCompleteJob(inBootstrap.getContext());

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inBootstrap.getContext());
                TestCase.assertNotNull(container1);
                // After completion the container is expected at the work instruction's target slot
                // 289A02.A, the slot given to prepareMove, as a yard location.
                TestCase.assertEquals("289A02.A", container1.getLocSlot());
                TestCase.assertEquals(AbstractXpsYardBin.LOC_TYPE_YARD.toString(), container1.getLocType().toString());
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='2'>"
                                + "  <che CHID='724'>"
                                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                                + "  </che>"
                                + "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                                + "  <che CHID='724' action='C'>"
                                + "    <container EQID='TEST0000001'/>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                                + "  <che CHID='724' action='A'>"
                                + "    <container EQID='TEST0000001'/>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // Type 2609 re-reads the current state of CHE 724; exactly one job must be
                // dispatched, and it must be TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>"
                        + "  <che CHID='724'/>"
                        + "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>"
                        + "  <che CHID='724'/>"
                        + "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='3'>"
                                + "  <che CHID='724'>"
                                + "    <joblist fromEQID='TEST0000001' size='1'/>"
                                + "  </che>"
                                + "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void prepareChassis(@NotNull String inEquipmentID, @NotNull String inChassis, IEcn4Context inContext) {
                // TEST0000002 is turned into a chassis: setting both the equipment type and the
                // Q_EQUIPMENT_TYPE code to 'C' is what makes isChassis() true, checked just below.
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inChassis), inContext);
                TestCase.assertNotNull(chassis);
                DomainModelTestUtil.update(chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"),
                        inContext);
                DomainModelTestUtil.update(chassis,
                        Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'),
                        inContext);
                TestCase.assertTrue(chassis.isChassis());
                // The container is placed at 289A02.A, slot 1 on the carriage, and linked to the
                // chassis, so it is on the chassis at the same slot the move targets.
                DomainModelTestUtil.updateContainerPosition(ContainerNaturalKey.get(inEquipmentID), "289A02.A", inContext);
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                TestCase.assertNotNull(container1);
                DomainModelTestUtil.update(container1.getContainerPosition(),
                        Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, 1L),
                        inContext);
                DomainModelTestUtil.update(container1.getNaturalKey(),
                        Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, chassis.getEquipmentId()),
                        inContext);
                // Both the container and its chassis get the same line operator.
                for (ContainerNaturalKey key : Arrays.asList(_containerNaturalKey1, _containerNaturalKey2)) {
                    DomainModelTestUtil.update(key,
                            Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"),
                            inContext);
                }
            }

            private void prepareMoves(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                TestCase.assertNotNull(che);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);

                // The position is moved to GEN, and its location type is then forced to yard by
                // setting the field directly, because updateContainerPosition alone is not relied
                // on to set it.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "GEN", inContext);
                Ecn4Util.setValue(container.getContainerPosition(), "_locType", AbstractXpsYardBin.LOC_TYPE_YARD);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_pointOfWorkK33Key, inContext);
                TestCase.assertNotNull(pointOfWork);

                // Assigning point of work K33 to CHE 724 ties the CHE to the work that is set up
                // below.
                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()),
                        inContext);
                // The gate truck license on the work instruction must match the "TRKLIC1" value
                // passed to prepareMove, so that the move is seen as an external truck receival.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TRKLIC1", _workInstructionKeyHolder1, "289A02.A", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueue, inContext);
                TestCase.assertNotNull(workQueue);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "TRKLIC1"),
                        inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()),
                        inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // Location type yard and move kind RECV make this a receival from the truck into
                // the yard.
                DomainModelTestUtil.update(wi1,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD),
                        inContext);
                DomainModelTestUtil.update(wi1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()),
                        inContext);
            }

            // The CHE is switched to a reach stacker in REQUIRE_HANDLER mode before login, so the
            // login runs with that kind and mode. Both are stored as the ordinal cast to long.
            private void prepareRS(IEcn4Context inContext) {
                String[] eqids = {"724"};
                for (String eqid : eqids) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    loginEquipment(eqid, inContext);
                }
            }

            // Logs the CHE in to the UNASSIGNED pool; only checks that some reply came back.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1111'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che>"
                        + "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testMaxNumberOfDispatchedJobsWithoutLoginTruck() {
        // Both dispatcher properties are set JVM-wide before the template runs and are never
        // cleared here, so later tests in the same JVM see a limit of 2 dispatched jobs per truck.
        System.setProperty("com.talbero.ecn4.dispatcher.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.dispatcher.MAX_NUMBER_OF_DISPATCHED_JOBS", "2");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {            @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            // Three moves to separate yard targets; all are loaded onto the same truck 720 so that
            // the dispatched-job limit is hit on the third.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A14.A", _workInstructionKeyHolder1, "331A06.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A13.A", _workInstructionKeyHolder2, "331A05.A", context);
            WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A12.A", _workInstructionKeyHolder3, "331A04.A", context);
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
            TestCase.assertNotNull(che);
            // Kind and mode are set to TRUCK, so 720 counts as a truck for the dispatched-job
            // limit.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            prepareLiftRmgChe721ForSingle(context);
            placeOnTruckSuccess("TEST0000001", "720", context);
            placeOnTruckSuccess("TEST0000002", "720", context);
            // The third placement on truck 720 must fail: 720 already holds two dispatched jobs
            // from the two placements above, and the limit set at the start of this method is 2.
            placeOnTruckSuccessFailure("TEST0000003", "720", context);
            // Completing the first container at the RMG frees one of truck 720's dispatched-job
            // slots, so the retried third placement below is expected to succeed.
            dispatchContainerToRMG721("TEST0000001", context);

            assertCompleteJob721("TEST0000001", "331A06.A", context);
            // Same container that failed above; this passes only because completing TEST0000001
            // dropped truck 720 below the limit of 2.
            placeOnTruckSuccess("TEST0000003", "720", context);
        }

            private void dispatchContainerToRMG721(String inContainer, IEcn4Context inEcn4Context) throws IOException, SAXException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='721' action='A'>"
                        + "    <container EQID='" + inContainer + "'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inEcn4Context);
            }

            // First dispatches the container to RMG 721, then completes it onto truck 720 with no
            // slot (NO_SLOT) in the center position (CTR); success returns 721 to its job list.
            private void placeOnTruckSuccess(String inContainer, String inChe, IEcn4Context inEcn4Context) throws IOException, SAXException, XpathException {
                dispatchContainerToRMG721(inContainer, inEcn4Context);
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721'  action='C'>"
                        + "    <container EQID='" + inContainer + "'>"
                        + "      <position PPOS='NO_SLOT' CHID='" + inChe + "' JPOS='CTR'  />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inEcn4Context);
            }

            private void placeOnTruckSuccessFailure(String inContainer, String inChe, IEcn4Context inEcn4Context) throws IOException, SAXException, XpathException {
                dispatchContainerToRMG721(inContainer, inEcn4Context);
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721'  action='C'>"
                        + "    <container EQID='" + inContainer + "'>"
                        + "      <position PPOS='NO_SLOT' CHID='" + inChe + "' JPOS='CTR'  />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                // The expected text carries the CHE id 720 and the limit 2; changing either the
                // truck or the MAX_NUMBER_OF_DISPATCHED_JOBS property set in this test requires
                // changing this string too.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Unable to complete job: Cannot handle because Che 720 reached maximum of 2 dispatched jobs at a time')]", inEcn4Context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "/message[@formId='FORM_DISPATCH']", inEcn4Context);
                // Action X cancels the pending dispatch so RMG 721 returns to its job list;
                // otherwise the failed job would stay open on 721 and block the next dispatch.
                String inputMsgCancel = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721' action='X'>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsgCancel, "/message[@formId='FORM_JOB_LIST']", inEcn4Context);
                // After the cancel, the 2609 reply for 721 must no longer carry the earlier
                // failure text.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inEcn4Context);
            }

            // Completing at a yard position unloads the container from the truck, which is what
            // releases one of the truck's dispatched-job slots.
            private void assertCompleteJob721(String inContainer, String inPosition, IEcn4Context inEcn4Context) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>"
                        + "  <che CHID='721' action='C'>"
                        + "    <container EQID='" + inContainer + "'>"
                        + "      <position PPOS='" + inPosition + "' />\n"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inEcn4Context);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inEcn4Context);
            }

        };
        template.initAndExecute();
    }

	@Test(enabled = true)
	public void testTruckPlace40ftDefaultTKPS() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// prepare
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
				TestCase.assertNotNull(che);
				// The CHE kind and operating mode are stored as long ordinals, so the enums are
				// converted before being set on the fields.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
				// The order matters: the move must exist before the trucks and lift are set up,
				// and each workflow step depends on the state left by the one before it.
				prepare40ftContainerMove(context);
				prepareTrucks(context, "720");
				// The lift works the two rows 331A04.C and 331A06.C, and the first is the
				// container's source row.
				prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
				assertReceiveJobOn720(context);
				assertDrive720EmptyToRow(context);
				pickLiftJobOnRmgChe721(context);
				placeContainerOnTruck(context);
			}

			private void prepare40ftContainerMove(IEcn4Context inContext) {
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				Assert.assertNotNull(container);
				//40ft type
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40ST"), inContext);
				// The container is moved from 331A04.C to 303A14.A under work instruction holder
				// 1, which placeContainerOnTruck later reloads.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
			}

			private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {
				// Action C from lift 721 places the container on truck 720; NO_SLOT leaves slot
				// choice to the server and JPOS CTR asks for the center position on the carriage.
				final String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='721' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='720' JPOS='CTR' />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// A type 2609 refresh of 721 must show no error after the placement, so a
				// placement that returns the job list with an error fails here.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='721'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				// Placing the container sends state broadcasts to both machines: the truck goes to
				// the laden-to-destination form and the lift returns to its job list.
				assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_JOB_LIST"), inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(che);
				// After the lift, truck 720 must have moved on to the step of driving to the row
				// to drop the container, not stay at a pickup step.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				Assert.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				Assert.assertNotNull(containerPosition);
				// The container lands in carriage slot 2 after the CTR placement on truck 720;
				// this checks the slot the center job position resolved to.
				TestCase.assertEquals(2L, containerPosition.getLocSlotOnCarriage().longValue());
			}

		};

		// Nothing runs until this call; the steps above are only defined inside the template.
		template.initAndExecute();
	}

	/**
	 * Sends a type 2632 availability update with AVAL A from the job list and expects CHE 721 to
	 * be moved to the idle form.
	 */
	private void assertIdle(IEcn4Context inContext) throws SAXException, XpathException, IOException {
		final String inputMsg = "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='721'>" +
				"    <user AVAL='A'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
	}

	/**
	 * Requests a job list of six entries from the idle form with an empty start EQID, then checks
	 * that the refreshed list uses the default filter.
	 */
	private void assertJoblist(IEcn4Context inContext) throws SAXException, XpathException, IOException {
		final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='721'>" +
				"       <joblist fromEQID='' size='6'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='721'/>" +
				"</message>", "//joblist[@filterType='default']", inContext);
	}
}
