package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import java.util.Arrays;
import java.util.List;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractParentXpsYardBin;
import java.util.Collections;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import java.util.ArrayList;
import java.util.Map;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import java.util.HashMap;
import org.jdom.Document;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Date;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.lang.reflect.Field;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.junit.Assert;
import org.xml.sax.SAXException;


/**
 * xml based rdt work flow test suite.
 */
@SuppressWarnings("JUnitTestClassNamingConvention")
@Test(groups = "xmlrdt")
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The CHID attributes in every message below are the literal '720', so this key and those
     * strings have to change together.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    /**
     * assertConfirmContainer sends this value as EQID, so it must be the same container that
     * prepareMove places for the work instruction.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * The same work instruction key is passed to prepareMove in each test, and each test builds
     * its own context through a fresh CacheTemplate.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    private static final int WAIT_BETWEEN_TRANSITION_SECONDS = 3;
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = (WorkInstructionKeyHolder.get(-203975136L));
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
  /**
   * Second work instruction for the same container, created in the second test with key 9998,
   * sequence 2 and move number 2.0; only that test dispatches it.
   */
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1a = WorkInstructionKeyHolder.get(9998L);

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);
    /**
     * D2A is built from the same key as D2, so both holders refer to the same work instruction;
     * the re-pairing below uses D2A as a second name for it.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2A = WorkInstructionKeyHolder.get(-1453920992L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 = WorkInstructionKeyHolder.get(-172339424L);
    /**
     * D3A is built from the same key as D3, so the twin preparation at line 91 and the lookup in
     * assertConfirmTwinContainer reach the same work instruction as D3.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3A = WorkInstructionKeyHolder.get(-172339424L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 = WorkInstructionKeyHolder.get(-672996064L);
	private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");

  private static final String XPS_CONTAINER_EQID = "containerEqId";

  private static final String YARD_MEASURED_WEIGHT = "yardMeasuredWeight";

  private static final String COM_NAVIS_ECN4_UTIL_ECN4_UTIL = "com.talbero.ecn4.util.Ecn4Util";
  private static final String COM_NAVIS_ECN_4_PDSUSERMESSAGES_ENABLED = "COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED";

    @Test
    @SuppressWarnings({"OverlyNestedMethod", "OverlyLongAnonymousInnerClass", "MethodWithMultipleReturnPoints", "OverlyLongMethod"})
    public void testStraddleLiftBlockPosFromLoginWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Sets up the container's move from 331A04.C to 303A16.A before any RDT message is
                // sent, so the lift below concerns a prepared move.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                // No login message is sent first, so the lift arrives from a CHE without a session
                // and the response must be the login form.
                assertLoginLift(context);
            }

            //lift without being logged in and expect the login form
            private void assertLoginLift(final IEcn4Context inContext) throws Exception {
                // The CHID must match _cheNaturalKey. The position here differs from the RAMP
                // position used in the logged-in lifts.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='AG' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                // Only the formId of the response is checked, not the CHE state.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);

            }

        };

        // Runs execute() inside the cache set up from TestConfiguration.DEFAULT. Assertion
        // failures inside it fail this test.
        template.initAndExecute();
    }

    @Test
    @SuppressWarnings({"OverlyNestedMethod", "OverlyLongAnonymousInnerClass", "MethodWithMultipleReturnPoints", "OverlyLongMethod"})
    public void testStraddleDispatchOnConfirmEvent() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The destination here is "EC", unlike the yard position in the login-lift test.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "EC", context);

                // The steps must run in this order. Each request names the formId returned by the
                // step before it: FORM_UNAVAILABLE after login, then FORM_IDLE, then
                // FORM_CONFIRM_CONTAINER. Moving a step would send a form the server is not
                // expecting.
                doLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);
                // Confirming with the prepared container moves the CHE on to the
                // laden-to-destination form.
                assertConfirmContainer(context, _cheNaturalKey, _containerNaturalKey1);

            }

            //log in and expect the unavailable form
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            //become available and expect the idle form
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                // AVAL='A' moves the CHE from the unavailable form to idle. The formId must name
                // the form that login returned.
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            //lift container and expect the confirm container form
            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                // A lift at RAMP for a logged-in, available CHE is expected to ask for container
                // confirmation.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='RAMP' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                // The CHE is looked up again by the literal "720", which must stay equal to
                // _cheNaturalKey.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the lift the job step is still IDLE, but the CHE status has already turned
                // to WORKING. The job step only advances on confirm.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertConfirmContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                                ContainerNaturalKey inContainerNaturalKey) throws Exception {

                // The CHE and container IDs are taken from the keys, so this message follows any
                // change to the fields. The other messages use literals.
                String cheID = inCheNaturalKey.value();
                String containerID = inContainerNaturalKey.value();
                // The formId must be the one that the lift step returned. This message uses MSID
                // '7', unlike the other requests.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                                  "  <che CHID='" + cheID + "'>" +
                                  "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                // The response form is named LADEN_TO_DEST, while the job step checked below is
                // LADEN_TO_ROW.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Confirming advances the job step to LADEN_TO_ROW, and the CHE stays WORKING.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

        };

        template.initAndExecute();
    }

    @Test
    @SuppressWarnings({"OverlyNestedMethod", "OverlyLongAnonymousInnerClass", "MethodWithMultipleReturnPoints", "OverlyLongMethod"})
    public void testStraddleWorkFlowForEC() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // This is the same setup and message sequence as the dispatch test, but only the
                // response formIds are checked, not the CHE state.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "EC", context);

                doLogin(context);
                assertBecomeAvailable(context);
                assertLiftContainer(context);
                assertConfirmContainer(context, _cheNaturalKey, _containerNaturalKey1);

            }

            //log in and expect the unavailable form
            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                  "      <pool name='UNASSIGNED'/>" +
                                  "    </user>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            //become available and expect the idle form
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            //lift container and expect the confirm container form
            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                // Same lift as in the dispatch test, without the follow-up checks on the CHE
                // state.
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='RAMP' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
            }

            private void assertConfirmContainer(IEcn4Context inContext, CheNaturalKey inCheNaturalKey,
                                                ContainerNaturalKey inContainerNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String containerID = inContainerNaturalKey.value();
                // The formId must be the one the lift step returned, and the EQID must be the
                // prepared container, for the laden form to come back.
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                                  "  <che CHID='" + cheID + "'>" +
                                  "    <container EQID='" + containerID + "' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

        };

        template.initAndExecute();
    }

    @Test
    public void testStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /**
             * Implement this method inside each distinct test
             * @param inBootstrap bootstrap
             */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Sets up the single move the flow works through: the container in 331A04.C is to
                // go to 303A16.A under the work instruction held by _workInstructionKeyHolder1.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                //GET EVENTS
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                // The listener must be attached before login, or the LGON and AVAL events asserted
                // later would not be captured.
                listener.attach();

                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateEnRoute(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateEnRouteForLadenToRow(context);
                assertReceivePositionUpdateToRow(context);
                assertDropContainer(context);

                //GET EVENTS
                boolean result = Ecn4Util.waitForEvent(new IEventCheck() {
                    public boolean eventOccured() {
                        List<EcEvent> events = listener.getEcEvents();
                        int size = events.size();
                        return size == 9;
                    }
                }, 100, 1000L);
                TestCase.assertTrue("EcEventsSize", result);
                // Detaching before reading fixes the list, so the index checks see the same nine
                // events the wait counted.
                listener.detach();
                List<EcEvent> events = listener.getEcEvents();
                // The order of the nine events is fixed by the step order above: login, available,
                // dispatch, two empty moves, two laden moves, idle and drop. Reordering or adding
                // a step shifts every index below.
                EcEvent event = events.get(0);
                TestCase.assertEquals("LGON", event.getTypeDescription());
                event = events.get(1);
                TestCase.assertEquals("AVAL", event.getTypeDescription());
                event = events.get(2);
                TestCase.assertEquals("DSPT", event.getTypeDescription());
                // The dispatch event carries only the row of the CHE's last reported position,
                // 303A from the idle position update, while the unladen slot is the pick-up slot
                // of the move.
                TestCase.assertEquals("303A", event.getLocSlot());
                TestCase.assertEquals("331A04.C", event.getUnladenLocSlot());
                event = events.get(3);
                TestCase.assertEquals("ETRW", event.getTypeDescription());
                event = events.get(4);
                TestCase.assertEquals("EARW", event.getTypeDescription());
                event = events.get(5);
                TestCase.assertEquals("LTRW", event.getTypeDescription());
                event = events.get(6);
                TestCase.assertEquals("LARW", event.getTypeDescription());
                event = events.get(7);
                // IDLE is recorded before DROP even though the drop message is the one that
                // returns the CHE to idle, so this order is part of what the test pins down.
                TestCase.assertEquals("IDLE", event.getTypeDescription());
                event = events.get(8);
                TestCase.assertEquals("DROP", event.getTypeDescription());
                TestCase.assertEquals("331A04.C", event.getLadenLocSlot());
                // The drop is reported at 303A15.A, the slot sent in the drop message, not the
                // planned 303A16.A given to prepareMove; the test expects the actual drop position
                // to win.
                TestCase.assertEquals("303A15.A", event.getLocSlot());
            }

            // This helper is not called by the test; the flow logs in through doLogin instead, so
            // a change here does not affect testStraddleWorkFlow.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Login Request to CHS
                String inputMsg;
                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + "720" + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Become Available Request to CHS
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + "720" + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                //Position Update while idle
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Assigns the work instruction to CHE 720 directly, so the following 2609 request
                // finds a job to hand out instead of waiting on the optimizer.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

                String inputMsg;
                //<<Inbound Request Received>>  location 331A, Container TEST0000001
                inputMsg = "<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='" + "720" + "'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // The same request is sent a second time to check the container in the returned
                // job; this relies on a repeated 2609 returning the same job rather than a new
                // one.
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

            }

            private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
                String inputMsg;
                // These two values and outputMsg1 describe the full expected response with the age
                // attribute blanked out, but only the form id is actually asserted below.
                String replaceXPath = "message/che/work/job/@age";
                String replaced = "anyValue";

                //Position Update while move EMPTY_TO_ROW
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='311A'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg1 = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='" + "1234" + "'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='" + replaced + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC='' " +
                        "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Position Update at row
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                // Reaching the from row 331A04.C moves the job step to EMPTY_AT_ROW.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Lift Container at row
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the lift the CHE is laden and heading to the destination row, so the step
                // is LADEN_TO_ROW.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg1;
                //Position Update on way to final destination
                inputMsg1 = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='301A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

                String inputMsg2;
                //Position Update on way to final destination
                inputMsg2 = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='302A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Position Update to final destination
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Drop Container to Destination
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='D'>" +
                        "    <position PPOS='303A15.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The container is read before the drop to show it still sits in its pick-up slot;
                // the same object is checked afterwards, so its location must be updated in place
                // by the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // After the drop the container location follows the reported drop slot, not the
                // planned one.
                TestCase.assertEquals("303A15.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Runs execute inside the cache template set up from the default test configuration.
        template.initAndExecute();
    }

    // Each step depends on the state the step before it left, so the order in execute() must stay
    // as it is: login, available, job, travel empty, lift, travel laden, arrive, drop.
    @Test
    public void testStraddleWorkFlowNoSlotDrop() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                final CheNaturalKey cheNaturalKey = CHE_720_NK;

                prepareData(context);

                assertLogin(context, cheNaturalKey);

                assertBecomeAvailable(context, cheNaturalKey);

                assertReceiveJob(context, cheNaturalKey, _workInstructionKeyHolder1, _containerNaturalKey1);
                assertReceivePositionUpdateEnRoute(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateEnRouteForLadenToRow(context);
                assertReceivePositionUpdateToRow(context);

                assertDropContainerNoSlot(context);
            }

            private void prepareData(final IEcn4Context inContext) {
                // Moves container TEST0000001 from 331A04.C toward 303A16.A under work instruction
                // -1599022048; the later position messages use these rows (331A at origin, 303A at
                // destination).
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C",
                        _workInstructionKeyHolder1, "303A16.A", inContext);

                DomainModelTestUtil.update(_workInstructionKeyHolder1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()),
                        inContext);

                // Fetched by key after the update so the following updates act on the domain
                // object itself; the not-null check fails early if prepareMove did not create the
                // instruction.
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);

                // MOVE_KIND is set twice, once through the key holder using toString() and once on
                // the fetched object using name(); both must give DLVR for the flow to follow a
                // delivery move.
                DomainModelTestUtil.update(wi1,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()),
                        inContext);
                // LOC_TYPE 'T' on the work instruction goes with the truck location type the
                // container gets after the no-slot drop.
                DomainModelTestUtil.update(wi1,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'),
                        inContext);
            }

            private void assertReceivePositionUpdateEnRoute(final IEcn4Context inContext) throws Exception {
                // replacementXPath is declared but not passed to the assertion.
                final String replacementXPath = "message/che/work/job/@age";
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='311A'/>" +
                        "  </che>" +
                        "</message>";
                // A position in row 311A, not the origin row, keeps the form at
                // FORM_EMPTY_TO_ORIGIN.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                // Reporting the exact origin slot 331A04.C moves the carrier to EMPTY_AT_ROW.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // Action 'L' at the origin slot is the lift; after it the form moves to laden
                // travel and the state to LADEN_TO_GRID.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_GRID, che.getCheECState().getJobStepStateEnum());
            }

            // Two intermediate positions, 301A and 302A, both keep the form at FORM_LADEN_TO_DEST
            // and the state at LADEN_TO_GRID; only reaching row 303A changes the state.
            private void assertReceivePositionUpdateEnRouteForLadenToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg1 = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='301A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che1);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_GRID, che1.getCheECState().getJobStepStateEnum());

                final String inputMsg2 = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='302A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                final Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che2);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_GRID, che2.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                // Arriving in row 303A, which holds the planned slot 303A16.A, gives
                // FORM_LADEN_AT_DEST and LADEN_AT_GRID.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_GRID, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainerNoSlot(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Checked before the drop so the later slot assertion shows a change made by the
                // drop itself, not a value left over from preparation.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // After the drop the carrier has no job left, so the expected form is FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // The drop reports PPOS 'NO_SLOT', so the container ends up with the placeholder
                // slot "???" and a truck location type rather than a yard slot; the same object
                // fetched before the drop is checked here, so this relies on the lookup returning
                // the live instance that the drop updates.
                TestCase.assertEquals("???", container.getLocSlot());
                TestCase.assertEquals(AbstractParentXpsYardBin.LOC_TYPE_TRUCK, container.getLocType());

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // The work instruction must still exist after a no-slot drop.
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
            }
        };
        // Sets up the cache with the default configuration and runs execute(); the assertions all
        // run inside that call.
        template.initAndExecute();
    }

    @Test
    public void testStraddleShiftWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Both containers sit in the same stack 331A04 (tiers A and B), so the second box
                // lies in the way of the first; the shift step later depends on this layout.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A13.A", context);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                // Changing the second instruction to SHFT here, before login and dispatch, is what
                // makes the at-row reply carry a shift job; without it the row reply would hold an
                // ordinary yard move.
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                doLogin(context);
                assertBecomeAvailable(context);

                // Order matters: the job must be dispatched before the position updates, which
                // move the CHE from en-route to at-row for that job.
                assertReceiveJob(context);
                assertReceivePositionUpdateEnRoute(context);
                assertReceivePositionUpdateAtRow(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Login leaves the CHE unavailable; this message makes it available, and the reply
                // must be the idle form since no work is dispatched yet.
                String unavailableMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String unavailableResponsePattern = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(unavailableMsg, unavailableResponsePattern, inContext);

                // A position update at 303A before any dispatch must also keep the CHE idle.
                String queryMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                String queryResponsePattern = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(queryMsg, queryResponsePattern, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only the first instruction is dispatched to CHE 720; the second reaches the
                // device later as a shift tied to the first container.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String requestMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String responsePattern = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                // The same request is sent twice, once to check the form and once to check that
                // the first container is in the job.
                assertMessageRequestResponseXPath(requestMsg, responsePattern, inContext);

                String responsePattern1 = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(requestMsg, responsePattern1, inContext);
            }

            private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
                String ageReplacementPath = "message/che/work/job/@age";

                String queryMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='311A'/>" +
                        "  </che>" +
                        "</message>";
                // This full expected reply is built but only the formId is checked below; the 311A
                // position is still short of the origin row, so the CHE stays en route.
                String expectedResponse = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Only the form is asserted here because the reply's age and other details are not
                // fixed at this point.
                String responsePattern = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(queryMsg, responsePattern, inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {

                String queryMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.A'/>" +
                        "  </che>" +
                        "</message>";
                // The at-row reply must name both containers: it carries the second move (SHFT,
                // from 331A04.B) whose target is TEST0000001 at 331A04.A, so the shift of the
                // blocking box is served before the first job's pickup.
                String expectedResponse = "<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' location='331A' userID='1234' ManuallyDispatched='Y'> " +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='SHFT' pow='UNASSIGNED' target=\"TEST0000001\" targetPosition='331A04.A' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000002' EQTP='2000'  QCAT=\"E\" LNTH='20' HGHT='2590' QWGT='30000' MNRS='' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR'/>" +
                        "        <position PPOS='331A04.B' refID='Y.MAIN:AG.331.04.B' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
                        "        <position PPOS='303A13.A' refID='Y.MAIN:AG.303.13.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                // The job age depends on elapsed time, so it is replaced with "anyValue" on both
                // sides before the whole reply is compared.
                String ageReplacementPath = "message/che/work/job/@age";
                // Position 331A04.A is the first job's origin, so after this update the CHE is
                // expected to be at its row and the reply moves from FORM_EMPTY_TO_ORIGIN to
                // FORM_EMPTY_AT_ORIGIN.
                assertMessageRequestResponse(inContext, queryMsg, expectedResponse, "anyValue", ageReplacementPath);

                final String messageQuery = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // A plain job request must now return the same at-origin reply, showing the state
                // was stored and not only reported once.
                assertMessageRequestResponse(inContext, messageQuery, expectedResponse, "anyValue", ageReplacementPath);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The stored job step must match the at-origin form sent back to the device.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }


  @Test
  public void testStraddleWorkFlowDropWithContainerWeightOnLadenToDest() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Places the container at the origin slot and creates the work instruction for the
        // destination that the later steps drive.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
        EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
        // The listener must be attached before any messages are sent so that it sees the domain
        // events they raise.
        listener.attach();

        doLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        assertReceivePositionUpdateEnRoute(context);
        assertReceivePositionUpdateAtRow(context);
        assertLiftContainer(context);
        assertReceivePositionUpdateEnRouteForLadenToRow(context);
        assertReceivePositionUpdateToRow(context);
        // The steps follow the CHE job lifecycle from idle through lift and drop, and each one
        // depends on the state left by the one before, so they must run in this order.
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        // Both the availability message and the following position update must answer with the
        // idle form, since no job has been dispatched yet.
        final String expectedXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

      }

      private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
        // assert that we find the work instruction
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The job is pushed to CHE 720 here, so the next form request must come back as
        // empty-to-origin and carry the prepared container.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        String expectedXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        String inputMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
        // The same request is sent a second time to check the container id in the job, so the
        // request must be repeatable without changing state.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertReceivePositionUpdateEnRoute(final IEcn4Context inContext) throws Exception {
        String expectedXPath = "message/che/work/job/@age";
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='311A'/>" +
            "  </che>" +
            "</message>";
        // This reassigns the XPath before it is used, so the age path set above is never checked.
        expectedXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
      }

      private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A04.C'/>" +
            "  </che>" +
            "</message>";
        final String expectedXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        // Reaching the origin slot must switch the form to empty-at-origin and the job step to
        // EMPTY_AT_ROW.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.C' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        final String expectedXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        // Lifting at the origin moves the form to laden-to-dest, while the job step becomes
        // LADEN_TO_ROW.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceivePositionUpdateEnRouteForLadenToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='301A'/>" +
            "  </che>" +
            "</message>";
        String expectedXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        // Passing rows that are not the destination must leave both the form and the job step
        // unchanged.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

        inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='302A'/>" +
            "  </che>" +
            "</message>";
        expectedXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A' JPOS='CTR' QWGT='201'/>" +
            "  </che>" +
            "</message>";

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // The weight must still be zero before the update that carries QWGT, so a nonzero value
        // after the send can only come from that message.
        TestCase.assertEquals("Weight should be zero now", 0L, container.getWeightYardMeasured().longValue());
        // listen for the published bento messages carrying the container's measured weight
        IBentoEventListener testListener = new IBentoEventListener() {
          @Override
          public void put(@NotNull final BentoNode inBentoNode) {
            // This put callback asserts on every node published while the listener is registered,
            // so any unrelated node published during the send fails the test too.
            TestCase.assertEquals(_containerNaturalKey1.toString(), inBentoNode.getString("containerEqId"));
            // The yard measured weight published is the QWGT value from the update, 201, rendered
            // as the string "201.0".
            TestCase.assertEquals("201.0", inBentoNode.getString("yardMeasuredWeight"));
          }
        };
        inContext.getBentoPublisher().addBentoEventListener(testListener);
        final String expectedXPath = "/message[@formId='FORM_LADEN_AT_DEST']";
        // Arriving at the destination row with a weight must switch to laden-at-dest and publish
        // the measured weight.
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
        // note we must fail here, at the sending, before the listener is removed.
        inContext.getBentoPublisher().removeBentoEventListener(testListener);

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDropContainer(final IEcn4Context inContext) throws Exception {
        // we've stopped at the row, and make the drop, flipping the container at 331A04.C to 303A15.A
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A15.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // Before the drop the container still sits at the lift slot set up by prepareMove, which
        // shows that lifting alone did not move it.
        TestCase.assertEquals("331A04.C", container.getLocSlot());
        final String expectedXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);
        // The same container object read before the drop now reports the new slot, so the drop
        // updates this instance rather than only a reloaded copy.
        TestCase.assertEquals("303A15.A", container.getLocSlot());

        final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

	// Steps run in a fixed order, and each one expects the form and job step state left by the one
	// before it. Reordering or skipping a step breaks the assertions that follow.
	@Test
	public void testStraddleWorkFlowDropWithContainerWeightOnLadenAtDest(){
		CacheTemplate lTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context lContext = inBootstrap.getContext();
				// Sets up the container at 331A04.C and its work instruction heading to 303A16.A.
				// Every later step relies on these slots and keys.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", lContext);
				// The listener is attached before login and the other steps so that the domain
				// events raised during the workflow reach it.
				EcEventDomainModelListener lEcEventDomainModelListener = WorkFlowTestUtil.createEcEventDomainModelListener(null, lContext);
				lEcEventDomainModelListener.attach();

				doLogin(lContext);

				assertBecomeAvailable(lContext);
				assertReceiveJob(lContext);
				assertReceivePositionUpdateEnRoute(lContext);
				assertReceivePositionUpdateAtRow(lContext);

				assertLiftContainer(lContext);

				assertReceivePositionUpdateEnRouteForLadenToRow(lContext);
				assertReceivePositionUpdateToRow(lContext);
				assertDropContainer(lContext);
			}

			// Takes CHE 720 from FORM_UNAVAILABLE to FORM_IDLE. The follow-up position report must
			// leave it idle, because no job has been dispatched yet.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				final String lInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_IDLE']", inContext);

				String lInputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg2, "/message[@formId='FORM_IDLE']", inContext);

			}

			// The work instruction must exist before dispatch, because prepareMove is what creates
			// it. After dispatching it to CHE 720, a 2609 request must return both the
			// empty-to-origin form and the container from the job.
			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				WorkInstruction lWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(lWorkInstruction);

				DispatcherDelegate lDispatcherDelegate = new DispatcherDelegate(inContext);
				lDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				final String lInputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(lInputMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			// A position away from the origin row keeps the straddle on FORM_EMPTY_TO_ORIGIN.
			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception{
				final String lResult = "message/che/work/job/@age";

				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			// The straddle reaches the origin slot 331A04.C given to prepareMove, so the form and
			// the job step both switch to their empty-at-origin values.
			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			// Action 'L' at the origin slot lifts the container. The form moves to
			// FORM_LADEN_TO_DEST while the job step state becomes LADEN_TO_ROW, so the form name
			// and the state enum differ.
			private void assertLiftContainer(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			// Two position updates in a row, at 301A and then 302A, both away from the destination
			// row. Each must keep the form at FORM_LADEN_TO_DEST and the job step at LADEN_TO_ROW.
			private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe1.getCheECState().getJobStepStateEnum());

				// test on second position
				lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe2.getCheECState().getJobStepStateEnum());
			}

			// Reporting 303A, the row part of the destination, switches the form to
			// FORM_LADEN_AT_DEST. The exact slot is not needed to count as at the row.
			private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A15.A' JPOS='CTR' QWGT='201'/>" +
						"  </che>" +
						"</message>";
				// The container is fetched before the drop so the test can assert its state before
				// and after on the same object. It must still sit at its origin slot with a yard
				// measured weight of zero.
				Container lContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(lContainer);
				TestCase.assertEquals("331A04.C", lContainer.getLocSlot());
				TestCase.assertEquals("Weight should be zero now", 0L, lContainer.getWeightYardMeasured().longValue());

				// Listener is registered only around the drop request and removed right after it.
				// Every Bento node published during the drop must carry this container's id and
				// the QWGT value from the drop message, formatted as a decimal ("201" becomes
				// "201.0").
				IBentoEventListener lBentoEventListener = new IBentoEventListener() {
					@Override
					public void put(@NotNull BentoNode inBentoNode) {
						TestCase.assertEquals(_containerNaturalKey1.toString(), inBentoNode.getString("containerEqId"));
						TestCase.assertEquals("201.0", inBentoNode.getString("yardMeasuredWeight"));
					}
				};
				inContext.getBentoPublisher().addBentoEventListener(lBentoEventListener);
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_IDLE']", inContext);
				inContext.getBentoPublisher().removeBentoEventListener(lBentoEventListener);

				// After the drop, the container slot is the PPOS sent in the drop message,
				// 303A15.A, not the 303A16.A passed to prepareMove. The straddle returns to IDLE
				// once the job is complete.
				TestCase.assertEquals("303A15.A", lContainer.getLocSlot());
				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.IDLE, lChe.getCheECState().getJobStepStateEnum());
			}
		};
		lTemplate.initAndExecute();
	}


	// Follows the same path as the drop test up to the laden leg, then sends weight updates
	// instead of dropping the container. The straddle must stay laden throughout.
	@Test
	public void testStraddleWorkFlowContainerWeightMeasureWhileLaden(){
		CacheTemplate lTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context lContext = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", lContext);
				EcEventDomainModelListener lEcEventDomainModelListener = WorkFlowTestUtil.createEcEventDomainModelListener(null, lContext);
				lEcEventDomainModelListener.attach();

				doLogin(lContext);

				assertBecomeAvailable(lContext);
				assertReceiveJob(lContext);
				assertReceivePositionUpdateEnRoute(lContext);
				assertReceivePositionUpdateAtRow(lContext);

				assertLiftContainer(lContext);

				assertReceivePositionUpdateEnRouteForLadenToRow(lContext);
				assertReceiveContainerWeightUpdate(lContext);

			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				final String lInputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_IDLE']", inContext);

				String lInputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg2, "/message[@formId='FORM_IDLE']", inContext);

			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception{
				WorkInstruction lWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(lWorkInstruction);

				DispatcherDelegate lDispatcherDelegate = new DispatcherDelegate(inContext);
				lDispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				final String lInputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(lInputMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception{
				final String lResult = "message/che/work/job/@age";

				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception{
				String lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe1.getCheECState().getJobStepStateEnum());

				// test on second position
				lInputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(lInputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				Che lChe2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe2.getCheECState().getJobStepStateEnum());
			}


			// Sends the same weight update twice, once with action 'updateUnitWeight' and once
			// with the short action 'Y'. A 2609 request after each one checks that a weight update
			// does not move the straddle off FORM_LADEN_TO_DEST.
			private void assertReceiveContainerWeightUpdate(IEcn4Context inContext) throws Exception{

				// Weight update to the carried container
				String lInputMsgContainerWeight = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='updateUnitWeight'>" +
						"       <position JPOS='CTR' PPOS='' QWGT='145'/>" +
						"  </che>" +
						"</message>";

				String lInputMsgShortAction = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='Y'>" +
						"       <position JPOS='CTR' PPOS='' QWGT='167'/>" +
						"  </che>" +
						"</message>";

				// The measured weight must start at zero, so the later 145.0 and 167.0 values can
				// only come from the update messages. Before the first update, the container still
				// reports the weight set up by prepareMove.
				Container lContainer = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(lContainer);
				TestCase.assertEquals("Weight should be zero now", 0L, lContainer.getWeightYardMeasured().longValue());

				// The second expected value, 167.0, replaces 145.0 rather than adding to it. This
				// shows that each update overwrites the yard measured weight.
				verifyContainerWeightUpdate(inContext, lInputMsgContainerWeight, "145.0", "/message/che/displayMsg[@msgID='0']", _containerNaturalKey1);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
				verifyContainerWeightUpdate(inContext, lInputMsgShortAction, "167.0", "/message/che/displayMsg[@msgID='0']", _containerNaturalKey1);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che lChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(lChe);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, lChe.getCheECState().getJobStepStateEnum());
			}
		};
		lTemplate.initAndExecute();
	}

  /**
   * Work flow test where, while dispatched, we pick up a container that is not on a work instruction.
   */
  @Test
  public void testStraddleWorkFlowLiftOtherWhileDispatched() {

    // Every step runs inside one template execution and shares one context, so each helper relies
    // on the cache state left by the steps before it.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();

        // Initial container positions and ready work instructions

        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
        // TEST0000003 is placed in the same row as TEST0000001 (331A) but in another slot, so it
        // can be lifted while the che waits empty at the origin row.
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);

        WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil
          .getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
        TestCase.assertNotNull(workInstruction3);
        // Marking work instruction 3's work execution COMPLETE leaves TEST0000003 with no active
        // move, so lifting it later counts as a lift of a container not on a work instruction.
        DomainModelTestUtil
          .update(workInstruction3.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE,
            WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), context);

        // Login, dispatch ...

        doLogin(context);

        // <- become available
        assertBecomeAvailable(context);
        // -> form idle
        // <- position update
        // -> form idle

        // <- receive job
        assertReceiveJob(context);
        // -> form FORM_EMPTY_TO_ORIGIN
        // -> display fetch container EQID TEST0000001

        // <- position update at row
        assertReceivePositionUpdateAtRow(context);
        // -> form FORM_EMPTY_AT_ORIGIN

        // <- lift other
        assertLiftOtherContainer(context);
        // -> form FORM_STRADDLE_REHANDLE_LIFT
        // -> cache updated, container TEST0000003 inventoried by che 720

        // <- set down
        assertDropOtherContainer(context);
        // -> form FORM_EMPTY_AT_ORIGIN
        // -> cache updated, container.inventoryChe == null, container.position == 331A03.A

        // <- pick up
        assertLiftContainer(context);
        // -> form FORM_LADEN_TO_DEST

        // <- position update en route
        assertReceivePositionUpdateEnRouteForLadenToRow(context);
        // -> form FORM_LADEN_TO_DEST

        // <- position update at dest row
        assertReceivePositionUpdateToRow(context);
        // -> form FORM_LADEN_AT_DEST

        // <- set down
        assertDropContainer(context);
        // -> form idle
      }

      /**
       * Assert that the user becomes available and the position is set.
       */
      private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        // become available
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
          "  <che CHID='720'>" +
          "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
          "  </che>" +
          "</message>";
        // The che must report itself available before any job is dispatched to it; the expected
        // reply is the idle form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // set position
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='303A'/>" +
          "  </che>" +
          "</message>";
        // A position of 303A matches no job yet, so the che stays idle.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      /**
       * Assert that a job is received and the empty to origin task is displayed.
       */
      private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction =
          DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(),
            inContext);
        TestCase.assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // Dispatches only work instruction 1 to che 720; work instruction 3 is never dispatched in
        // this flow.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

        // assert form and display for job
        String inputMsg =
          "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
        // Sends the same 2609 request a second time to check the display content apart from the
        // form id.
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      /**
       * Assert that we receive a position update en route to the origin row for TEST0000001.
       */
      private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
        String inputMsg;
        String xPath;
        String outputMsg;
        // The age attribute changes between runs, which is why the expected output holds a
        // placeholder for it.
        xPath = "message/che/work/job/@age";
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='311A'/>" +
          "  </che>" +
          "</message>";
        outputMsg = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
          "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
          "    <pool name='UNASSIGNED'>" +
          "      <list count='6' type='pow'>" +
          "        <pow name='K32' mode='Manual'/>" +
          "        <pow name='K33' mode='Manual'/>" +
          "        <pow name='K34' mode='Manual'/>" +
          "        <pow name='K35' mode='Manual'/>" +
          "        <pow name='K36' mode='Manual'/>" +
          "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
          "      </list>" +
          "    </pool>" +
          "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
          "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
          "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
          "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
          "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
          "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
          "      </job>" +
          "    </work>" +
          "    <displayMsg msgID='0'>No Error</displayMsg>" +
          "  </che>" +
          "</message>";
        // Only the form id is checked; outputMsg and xPath are built but never compared, so the
        // job details in outputMsg are not verified.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
      }

      /**
       * Assert that we receive a position update at the origin row for TEST0000001.
       */
      private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
        // position update to origin row
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='331A04.C'/>" +
          "  </che>" +
          "</message>";
        // A position update naming the exact origin slot moves the che from empty-to-origin to
        // empty-at-origin.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that we receive a lift of TEST0000003 at the origin row.
       */
      private void assertLiftOtherContainer(final IEcn4Context inContext) throws Exception {
        // pick up the other container
        String inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A02.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);
        // A type 2609 message re-requests the current form, used here to check that the display
        // now shows the rehandled container.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/></message>", "//container[@EQID='TEST0000003']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        // The job step stays EMPTY_AT_ROW while the che status becomes REHANDLING: lifting another
        // container does not advance the dispatched job.
        TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A02.A", locSlot);
        // While lifted, TEST0000003 keeps its ground slot 331A02.A and is marked as inventoried by
        // che 720 instead of being moved.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
        TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());
      }

      /**
       * Assert that we receive a drop of TEST0000003 at the origin row. TEST0000001 is still scheduled.
       */
      private void assertDropOtherContainer(final IEcn4Context inContext) throws Exception {
        // drop the other container
        String inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='331A03.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
        // After the rehandle, the job display must show TEST0000001 again, not the rehandled
        // container.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
          "  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());


        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A03.A", locSlot);
        // After the set-down at 331A03.A, not the pickup slot 331A02.A, the container is no longer
        // held by any che.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());

        // TEST0000001 must not have moved during the rehandle, so the dispatched job can still
        // pick it up from 331A04.C.
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        locSlot = container.getPosition().getLocSlot();
        TestCase.assertEquals("331A04.C", locSlot);
      }

      /**
       * Assert that we receive a lift of TEST0000001 at the origin row.
       */
      private void assertLiftContainer(final IEcn4Context inContext) throws Exception {
        // pick up
        String inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='L'>" +
          "    <position PPOS='331A04.C' JPOS='CTR'/>" +
          "  </che>" +
          "</message>";
        // Lifting the dispatched container at its origin slot starts the laden leg of the job.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that two position updates en route to the dest row keep the straddle laden to row.
       */
      private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg;
        Che che;

        // first position update en route
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='301A'/>" +
          "  </che>" +
          "</message>";
        // Rows 301A and 302A are not the destination, so the che must stay laden-to-row after each
        // update.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

        // second position update en route
        inputMsg = "<message type='2630' MSID='8'>" +
          "  <che CHID='720' action='B'>" +
          "    <position PPOS='302A'/>" +
          "  </che>" +
          "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that we receive a position update at the dest row.
       */
      private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg;
        String xPath;
        Che che;

        // position update at dest row
        inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";
        // Row 303A is the destination row of work instruction 1 (slot 303A16.A), so reaching it
        // switches the form to laden-at-destination.
        xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      /**
       * Assert that we receive a drop of TEST0000001 at the dest row, and then the work is complete.
       */
      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg;
        Container container;
        Che che;

        // drop container
        inputMsg =
          "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        // Read before sending the drop so the test proves the container is still at its origin
        // slot while laden, and that only the drop moves it to 303A16.A.
        container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.C", container.getLocSlot());

        // Dropping at the planned destination slot completes the only dispatched job, so the che
        // returns to idle.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
        // The same Container instance read before the drop now reports the new slot, so the drop
        // updates the cached object in place rather than replacing it.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    // Sets up the test cache from the default configuration and then runs execute against it.
    template.initAndExecute();
  }

  @Test
  public void testStraddleWorkFlowOnPDSPositionUpdate() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
        @Override
        protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            final IEcn4Context context = inBootstrap.getContext();

            // The move's origin is 331A04.C, so row 331A is the one that later counts as arriving
            // at the origin row; 303A16.A is the destination.
            WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
            doLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            // Position 311A is in a different row from the origin 331A, so the form stays
            // FORM_EMPTY_TO_ORIGIN while the stored state becomes EMPTY_TO_ROW. This step must run
            // before the at-row step to cover that case.
            assertReceivePositionUpdateToRowNoTransition(context);
            assertReceivePositionUpdateAtRow(context);
        }

        private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
          // Logging in leaves the CHE unavailable; this message makes it available, and only then
          // is the idle form expected.
          String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                  "  <che CHID='720'>" +
                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_IDLE']";
          assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

          // A position update with no job assigned yet is expected to leave the CHE on FORM_IDLE.
          String inputMsg2 = "<message type='2630' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='353A'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath2 = "/message[@formId='FORM_IDLE']";
          assertMessageRequestResponseXPath(inputMsg2, outputXPath2, inContext);
        }

        private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
          WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
          TestCase.assertNotNull(wi);

          DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
          // Dispatches the prepared work instruction to CHE 720 directly rather than through an
          // RDT message, so the next request should show the job.
          dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

          String output = "<message type='2609'  MSID='8'>" +
                  "  <che CHID='720'/>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";

          assertMessageRequestResponseXPath(output, outputXPath, inContext);

          // The same request is sent a second time to check that the job's container, TEST0000001,
          // appears in the response.
          String containerXPath = "//container[@EQID='TEST0000001']";
          assertMessageRequestResponseXPath(output, containerXPath, inContext);
        }

        private void assertReceivePositionUpdateToRowNoTransition(final IEcn4Context inContext) throws Exception {
          String inputMsg = "<message type='2630' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='311A'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
          assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);

          TestCase.assertEquals("311A", che.getCheECState().getLastYardPosition());
          TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
        }

        // Reporting 331A, the row of the origin 331A04.C, moves the CHE to EMPTY_AT_ROW and the
        // form to FORM_EMPTY_AT_ORIGIN.
        private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {
          String inputMsg = "<message type='2630' MSID='8'>" +
                  "  <che CHID='720' action='B'>" +
                  "    <position PPOS='331A'/>" +
                  "  </che>" +
                  "</message>";
          String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
          assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

          Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
          TestCase.assertNotNull(che);

          TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
        }
      };
    // Nothing runs until this call; the steps inside execute() run in order and share one context,
    // so each later assertion depends on the CHE state left by the earlier ones.
    template.initAndExecute();
  }

    // Several assertions read state through getters inside assert calls, so the side-effect
    // inspection is suppressed for this test.
    @SuppressWarnings( value = {"AssertWithSideEffects"})
    @Test
    public void testStraddleWorkFlowLiftUnknownContainerWhileDispatched()
    {
        // The whole scenario runs inside one cache bootstrap. The steps share CHE and container
        // state and must run in the order listed, because each step asserts the state left by the
        // one before.
        new CacheTemplate( TestConfiguration.DEFAULT )
        {
            protected void execute( @NotNull Ecn4Bootstrap inBootstrap ) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext( );
                // The planned move is TEST0000001 from 331A04.C to 303A16.A under the first work
                // instruction.
                WorkFlowTestUtil.prepareMove( _containerNaturalKey1,
                                              "331A04.C",
                                              _workInstructionKeyHolder1,
                                              "303A16.A",
                                              context );

                // move second container somewhere else
                DomainModelTestUtil.updateContainerPosition( _containerNaturalKey3, "331A02.A", context );

                // mark "other" WI as completed
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class,
                                                                                                     _workInstructionKeyHolder3.getKey( ),
                                                                                                     context );
                TestCase.assertNotNull( workInstruction3 );
                DomainModelTestUtil.update( workInstruction3.getWorkExecution( ),
                                            Collections.singletonMap( WorkExecutionBizMetafield.MOVE_STAGE, WorkExecutionMoveStage.COMPLETE.getXpsOrdinal( ) ),
                                            context );

                // Once logged in, the CHE goes through these phases in this order: become
                // available, receive the job, arrive at the origin row, rehandle the other
                // container, lift the planned container, travel, arrive at the destination row,
                // and drop.
                doLogin( context );
                assertBecomeAvailable( context );
                assertReceiveJob( context );
                assertReceivePositionUpdateAtRow( context );
                assertLiftOtherContainer( context );
                assertDropOtherContainer( context );
                assertLiftContainer( context );
                assertReceivePositionUpdateEnRouteForLadenToRow( context );
                assertReceivePositionUpdateToRow( context );
                assertDropContainer( context );
            }

            // Puts CHE 720 into the available state; the idle form must come back both for the
            // availability change and for the following position report at row 303A, before any
            // job is dispatched.
            private void assertBecomeAvailable( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                  "  <che CHID='720'>" +
                                  "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                  "  </che>" +
                                  "</message>";
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_IDLE']", inContext );

                String inputMsg2 = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='720' action='B'>" +
                                   "    <position PPOS='303A'/>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg2, "/message[@formId='FORM_IDLE']", inContext );
            }

            // Dispatches the first work instruction to CHE 720 and checks that a job request (type
            // 2609) now returns the empty-to-origin form naming TEST0000001, the container
            // prepared at 331A04.C.
            private void assertReceiveJob( IEcn4Context inContext ) throws Exception
            {
                // The work instruction must exist in the cache before dispatch, otherwise the
                // dispatcher would have nothing to send and the later form checks would fail for
                // the wrong reason.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey( WorkInstruction.class,
                                                                                                    _workInstructionKeyHolder1.getKey( ),
                                                                                                    inContext );
                TestCase.assertNotNull( workInstruction );

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate( inContext );
                dispatcherDelegate.dispatchWorkInstructions( CHE_720_NK, Arrays.asList( _workInstructionKeyHolder1 ), null );

                String inputMsg = "<message type='2609'  MSID='8'>" +
                                  "  <che CHID='720'/>" +
                                  "</message>";
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext );
                assertMessageRequestResponseXPath( inputMsg, "//container[@EQID='TEST0000001']", inContext );
            }

            // Never called by the test flow; outputMsg1 and replacementXPath are built but not
            // compared, so only the form id of the reply is checked.
            private void assertReceivePositionUpdateEnRoute( IEcn4Context inContext ) throws Exception
            {
                String replacementXPath = "message/che/work/job/@age";

                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='311A'/>" +
                                  "  </che>" +
                                  "</message>";

                String outputMsg1 = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                                   "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                                   "    <pool name='UNASSIGNED'>" +
                                   "      <list count='6' type='pow'>" +
                                   "        <pow name='K32' mode='Manual'/>" +
                                   "        <pow name='K33' mode='Manual'/>" +
                                   "        <pow name='K34' mode='Manual'/>" +
                                   "        <pow name='K35' mode='Manual'/>" +
                                   "        <pow name='K36' mode='Manual'/>" +
                                   "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                                   "      </list>" +
                                   "    </pool>" +
                                   "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                                   "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                                   "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                                   "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                                   "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                                   "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                                   "      </job>" +
                                   "    </work>" +
                                   "    <displayMsg msgID='0'>No Error</displayMsg>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext );
            }

            // An exact position report at the origin slot 331A04.C, rather than just a row, moves
            // the CHE to EMPTY_AT_ROW.
            private void assertReceivePositionUpdateAtRow( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='331A04.C'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.EMPTY_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
            }

            // Lifting at 291A11.A, which is not the job's origin 331A04.C, must not advance the
            // job step: the CHE stays EMPTY_AT_ROW and asks the driver to confirm which container
            // was lifted.
            private void assertLiftOtherContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='291A11.A' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.EMPTY_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
                TestCase.assertEquals( CheStatus.WORKING, che.getCheECState( ).getCheStatusEnum( ) );

                // Confirming TEST0000003 switches the CHE into REHANDLING. The container's
                // recorded slot stays at 331A02.A, where the setup put it, rather than the
                // reported lift position, and the CHE now holds it in inventory.
                String inputMsg2 = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
                                   "  <che CHID='720'>" +
                                   "    <container EQID='TEST0000003' JPOS='CTR'/>" +
                                   "  </che>" +
                                   "</message>";

                assertMessageRequestResponseXPath( inputMsg2, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext );
                TestCase.assertEquals( CheStatus.REHANDLING, che.getCheECState( ).getCheStatusEnum( ) );
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey3, inContext );
                TestCase.assertNotNull( container );
                String locSlot = container.getPosition( ).getLocSlot( );
                TestCase.assertEquals( "331A02.A", locSlot );
                TestCase.assertNotNull( "che should currently inventory picked container", container.getInventoriedByChe( ) );
                TestCase.assertEquals( "720", container.getInventoriedByChe( ).getShortName( ) );
            }

            // Dropping the rehandled container at 331A03.A returns to the empty-at-origin form.
            // The planned job for TEST0000001 is still offered, and that container has not moved
            // from 331A04.C.
            private void assertDropOtherContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='D'>" +
                                  "    <position PPOS='331A03.A' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext );
                assertMessageRequestResponseXPath( "<message type='2609'  MSID='8'>" +
                                                   "  <che CHID='720'/>" +
                                                   "</message>", "//container[@EQID='TEST0000001']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.EMPTY_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey3, inContext );
                TestCase.assertNotNull( container );
                String locSlot = container.getPosition( ).getLocSlot( );
                TestCase.assertEquals( "331A03.A", locSlot );
                // After the drop no CHE holds TEST0000003, so the rehandle has been fully closed
                // out before the planned lift.
                TestCase.assertNull( "no che should currently inventory container", container.getInventoriedByChe( ) );
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                locSlot = container.getPosition( ).getLocSlot( );
                TestCase.assertEquals( "331A04.C", locSlot );
            }

            // A lift at the job's origin slot is the planned pick, so the job moves straight to
            // LADEN_TO_ROW without a confirm-container step.
            private void assertLiftContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='L'>" +
                                  "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
            }

            // Position reports at rows 301A and 302A, which are not the destination row 303A, must
            // keep the CHE in LADEN_TO_ROW and on the laden-to-destination form.
            private void assertReceivePositionUpdateEnRouteForLadenToRow( IEcn4Context inContext ) throws Exception
            {
                String inputMsg1 = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='720' action='B'>" +
                                   "    <position PPOS='301A'/>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext );
                Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che1 );
                TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che1.getCheECState( ).getJobStepStateEnum( ) );

                String inputMsg2 = "<message type='2630' MSID='8'>" +
                                   "  <che CHID='720' action='B'>" +
                                   "    <position PPOS='302A'/>" +
                                   "  </che>" +
                                   "</message>";
                assertMessageRequestResponseXPath( inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext );
                Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che2 );
                TestCase.assertEquals( JobStepStatus.LADEN_TO_ROW, che2.getCheECState( ).getJobStepStateEnum( ) );
            }

            // Reaching row 303A, the row of the destination 303A16.A, is what moves the state to
            // LADEN_AT_ROW.
            private void assertReceivePositionUpdateToRow( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='B'>" +
                                  "    <position PPOS='303A'/>" +
                                  "  </che>" +
                                  "</message>";

                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.LADEN_AT_ROW, che.getCheECState( ).getJobStepStateEnum( ) );
            }

            // The container's slot is read before and after the drop on the same object. This
            // shows that completing the drop updates the cached container in place from 331A04.C
            // to 303A16.A, and that the CHE returns to IDLE.
            private void assertDropContainer( IEcn4Context inContext ) throws Exception
            {
                String inputMsg = "<message type='2630' MSID='8'>" +
                                  "  <che CHID='720' action='D'>" +
                                  "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                  "  </che>" +
                                  "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( _containerNaturalKey1, inContext );
                TestCase.assertNotNull( container );
                TestCase.assertEquals( "331A04.C", container.getLocSlot( ) );
                assertMessageRequestResponseXPath( inputMsg, "/message[@formId='FORM_IDLE']", inContext );
                TestCase.assertEquals( "303A16.A", container.getLocSlot( ) );
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey( CheNaturalKey.get( "720" ), inContext );
                TestCase.assertNotNull( che );
                TestCase.assertEquals( JobStepStatus.IDLE, che.getCheECState( ).getJobStepStateEnum( ) );
            }
        }.initAndExecute( );

    }

    // Test RDT Move Steps in a normal flow for a straddle carrier
    // using container that is not set while work instruction is dispatched
    @SuppressWarnings({"OverlyLongMethod"})
    @Test
    public void testStraddleWorkFlowLiftUnknownContainerNoConfirmWhileDispatched() {
        // The flow steps run in order inside execute, and each one depends on the CHE state the
        // step before it left.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // set up entities

                // work instruction with container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // work instruction with unknown container
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A02.A", context);
                // The second work instruction must already be in the cache under its key; the
                // assert fails the setup if it is not.
                WorkInstruction workInstruction3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), context);
                TestCase.assertNotNull(workInstruction3);
                //noinspection ICResolve
                DomainModelTestUtil.update(workInstruction3.getWorkExecution(), Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, (long) WorkExecutionMoveStage.COMPLETE.getXpsOrdinal()), context);

                // text message -> XML response
                doLogin(context);

                // nothing to dispatch, therefore available
                assertBecomeAvailable(context);

                // work instruction is dispatched
                assertReceiveJob(context);

                // CTR driver position update (next to source container)
                assertReceivePositionUpdateAtRow(context);

                // test error message if lifting another container
                assertLiftOtherContainer(context);
                // test error message if dropping another container to the location of an existing container
                assertDropOtherContainer(context);

                // now lift the container as requested
                assertLiftContainer(context);
                // drive off towards row 303
                assertReceivePositionUpdateEnRouteForLadenToRow(context);
                // arrive at row
                assertReceivePositionUpdateToRow(context);
                // now drop the container to reach to dest (IDLE)
                assertDropContainer(context);
            }

            // -------------------------------------------------------------------------
            // XML RDT assertions

            // -------------------------------------------------------------------------

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                            "  </che>" +
                            "</message>";
                    String inputMsg2 = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='303A'/>" +
                            "  </che>" +
                            "</message>";

                    // Both the availability message and the position report at 303A must answer
                    // with FORM_IDLE while nothing is dispatched.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                    assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
                }

                private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                    String expectedRegexMsg1 = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>";
                    String expectedMsg1 = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                    String expectedMsg2 = "//container[@EQID='TEST0000001']";

                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);
                    // The dispatch must come before the refresh requests, or the reply would hold
                    // no job to match.
                    new DispatcherDelegate(inContext).dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                    // The same refresh request is sent twice because each call checks one XPath:
                    // the form id, then the container id.
                    assertMessageRequestResponseXPath(expectedRegexMsg1, expectedMsg1, inContext);
                    assertMessageRequestResponseXPath(expectedRegexMsg1, expectedMsg2, inContext);
                }

                @SuppressWarnings({"UnusedDeclaration", "RedundantThrows", "unused"})
                private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
                    // This method is not called from the flow in execute.
                    String xpath = "message/che/work/job/@age";
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='311A'/>" +
                            "  </che>" +
                            "</message>";
                    String regexMsg = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                    assertMessageRequestResponseXPath(inputMsg, regexMsg, inContext);
                }

                private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='331A04.C'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    // The job step state is read from the CHE after each message, so the form id
                    // and the stored state are checked separately.
                    TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                }

                private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='L'>" +
                            "    <position PPOS='291A11.A' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                    // Lifting at 291A11.A instead of the planned slot must only ask for a
                    // confirmation, with no change to the job step or the CHE status.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
                    TestCase.assertEquals(CheStatus.WORKING, che.getCheECState().getCheStatusEnum());
                }

                private void assertDropOtherContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='D'>" +
                            "    <position PPOS='331A03.A' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";
                    String refreshMsg = "<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>";

                    String expectedMsg1 = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                    String expectedMsg2 = "//container[@EQID='TEST0000001']";

                    // The rejected drop takes the form back to FORM_EMPTY_TO_ORIGIN, and the
                    // refresh must still carry TEST0000001, so the job stays with the driver.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg1, inContext);
                    assertMessageRequestResponseXPath(refreshMsg, expectedMsg2, inContext);

                    // A position report at row 331A then moves the form back to
                    // FORM_EMPTY_AT_ORIGIN, which assertLiftContainer needs as its starting state.
                    String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='331A'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg3 = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                    String expectedMsg4 = "//container[@EQID='TEST0000001']";

                    assertMessageRequestResponseXPath(inputMsg2, expectedMsg3, inContext);
                    assertMessageRequestResponseXPath(refreshMsg, expectedMsg4, inContext);

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                    // container must not have changed position
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    String locSlot = container.getPosition().getLocSlot();
                    // Dropping at 331A03.A, where another container stands, must leave TEST0000001
                    // in its original slot, 331A04.C.
                    TestCase.assertEquals("331A04.C", locSlot);
                }

                private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='L'>" +
                            "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
                    // Lifting at the planned slot 331A04.C moves the job to laden travel toward
                    // the destination.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
                }

                private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
                    String inputMsg1 = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='301A'/>" +
                            "  </che>" +
                            "</message>";
                    String regexMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
                    // Position reports at rows 301A and 302A, short of row 303A, must keep the
                    // form at FORM_LADEN_TO_DEST and the state at LADEN_TO_ROW.
                    assertMessageRequestResponseXPath(inputMsg1, regexMsg, inContext);
                    Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che1);
                    TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che1.getCheECState().getJobStepStateEnum());

                    String inputMsg3 = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='302A'/>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg3, regexMsg, inContext);
                    Che che3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che3);
                    TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che3.getCheECState().getJobStepStateEnum());

                }

                private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='B'>" +
                            "    <position PPOS='303A'/>" +
                            "  </che>" +
                            "</message>";
                    String expectedMsg = "/message[@formId='FORM_LADEN_AT_DEST']";
                    // Reaching row 303A, the destination row of the move, changes the form to
                    // FORM_LADEN_AT_DEST.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
                }

                private void assertDropContainer(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2630' MSID='8'>" +
                            "  <che CHID='720' action='D'>" +
                            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                            "  </che>" +
                            "</message>";

                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                    TestCase.assertNotNull(container);
                    // The container is fetched before the drop and the same reference is checked
                    // again after it, so both checks rely on this object showing the new slot once
                    // the drop is handled.
                    TestCase.assertEquals("331A04.C", container.getLocSlot());

                    String expectedMsg = "/message[@formId='FORM_IDLE']";
                    // Dropping at 303A16.A, the destination slot given in prepareMove, ends the
                    // job and returns the CHE to FORM_IDLE.
                    assertMessageRequestResponseXPath(inputMsg, expectedMsg, inContext);

                    // verify container's new position
                    TestCase.assertEquals("303A16.A", container.getLocSlot());

                    // verify Che's job step state
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    // After the drop the CHE has no job step left and must be IDLE.
                    TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                }
            }
        ;
        // The anonymous template does nothing until initAndExecute runs it.
        template.initAndExecute();
    }

	@Test
	public void testStraddleHazardWorkFlow() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//1. Prepare move for sa
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						"331A04.C",
						_workInstructionKeyHolder1,
						"303A16.A",
						context);


				//Set one to be hazardous
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1,
						context);
				TestCase.assertNotNull(container);

				ArrayList<String> hazArray = new ArrayList<String>();
				hazArray.add("3");
				// The hazard list holds a single entry, and the later ISHZ='Y' checks depend on
				// this update being applied before the job is dispatched.
				Map<MetafieldId, ArrayList<String>> updateHazard = Collections.singletonMap(
						ContainerArgoBizMetafield.HAZARDS,
						hazArray
				);
				// This runs before login and dispatch so that every job message sent to CHE 720
				// already carries the hazardous flag.
				DomainModelTestUtil.update(container,
						updateHazard,
						inBootstrap.getContext());
				// Login has to come before the availability message, because that message assumes
				// the user is already set up.
				doLogin(context);


				// The CHE has to become available and reach FORM_IDLE before work can be
				// dispatched to it.
				assertBecomeAvailable(context);

				// The steps must run in this order, because each one asserts the form that follows
				// from the state left by the step before it.
				assertReceiveJob(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftContainer(context);

				assertDropContainer(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				//Assume the required users have already been setup.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// The work instruction is dispatched directly to CHE 720 and the later null
				// argument is passed as is; the CHE then sees it as FORM_EMPTY_TO_ORIGIN.
				dispatcherDelegate.dispatchWorkInstructions(
						CHE_720_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						null);


				// Each 2609 request asks again for the current job form; the three calls check the
				// form id, the container id and the hazard flag separately against the same state.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);
			}

			// This step is never called from execute, so the en-route position update to row 311A
			// is not part of this workflow.
			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);

			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				// A position update at the exact origin slot must move the CHE to EMPTY_AT_ROW; an
				// update to a bare row such as 311A would leave it en route.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@ISHZ='Y']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				// A lift from the origin row moves the job step to LADEN_TO_ROW, even though the
				// form returned is FORM_LADEN_TO_DEST.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1,
						inContext);
				TestCase.assertNotNull(container);

				// The container still reports its origin slot here, so this assertion proves the
				// move has not happened before the drop message is sent.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				// The same container instance is read again after the drop, so this passes only if
				// the drop updates the cached object in place to the destination slot given to
				// prepareMove.
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}
		};
		template.initAndExecute();
	}

	@Test
	public void testStraddleWorkFlowSPOS2() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//1. Prepare move for sa
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
						"331A04.C",
						_workInstructionKeyHolder1,
						"303A16.A",
						context);

				doLogin(context);


				assertBecomeAvailable(context);

				assertReceiveJob(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftContainer(context);
				// Arriving at the destination row moves the CHE to LADEN_AT_ROW before the drop, a
				// step the hazard workflow skips.
				assertReceivePositionUpdateToRow(context);
				assertDropContainer(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				//Assume the required users have already been setup.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(),
						inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(
						CHE_720_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						null);


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);
			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

			}


			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'  SPOS='2'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

			}

			private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";

				// A bare row position, 303A, is enough here to move from the laden-to-destination
				// form to FORM_LADEN_AT_DEST.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2' >" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						_containerNaturalKey1,
						inContext);
				TestCase.assertNotNull(container);

				// The slot must still be the origin after the lift and the row arrival; only the
				// drop moves the container.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						CheNaturalKey.get("720"),
						inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

			}


		};
		template.initAndExecute();
	}

    // Runs one straddle carrier move from idle to drop with SPOS '4' on lift and drop. The steps
    // share one cache, so each step's expected form depends on the state the previous step left
    // behind.
    @Test
    public void testStraddleWorkFlowSPOS4()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Places TEST0000001 at 331A04.C and creates the work instruction for key
                // -1599022048 with destination 303A16.A. The lift position and the slots asserted
                // in the drop step must match these two values.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                doLogin(context);

                // The order is fixed: idle, job received, at row, lifted, at destination row,
                // dropped. Each step asserts both the returned form and the CHE job step state
                // that the next step starts from.
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateToRow(context);
                assertDropContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
            {
                // Sent with formId FORM_UNAVAILABLE, so CHE 720 is coming from the unavailable
                // form. AVAL='A' with the login asks for the available state, and the reply must
                // be FORM_IDLE.
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception
            {
                // The work instruction must exist in the cache before it is dispatched. A null
                // here means prepareMove did not load it.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                // Dispatch only assigns the instruction to CHE 720. The two 2609 requests below
                // read the resulting form back.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // The same 2609 request is sent twice: once to check the form and once to check
                // that the job carries container TEST0000001. Neither request alone checks both
                // the form and the container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception
            {
                // action 'B' with only a PPOS reports position without lifting. A PPOS equal to
                // the origin slot 331A04.C is what moves the step from EMPTY_TO to EMPTY_AT_ROW.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception
            {
                // action 'L' at the origin slot lifts the container. SPOS='4' is the spreader
                // position reported with the lift, and this test uses it on both lift and drop.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'  SPOS='4'>" +
                                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After a lift, the state is LADEN_TO_ROW, while the form returned is
                // FORM_LADEN_TO_DEST. The names differ, and the test depends on this pairing.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception
            {
                // PPOS '303A' gives only the row of the destination 303A16.A and no slot. That is
                // enough to reach LADEN_AT_ROW and FORM_LADEN_AT_DEST.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D' SPOS='4' >" +
                                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                // The container is fetched before the drop. The same reference is checked again
                // afterwards, so the assertion at 171 depends on the cached object being updated
                // in place by the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

                TestCase.assertNotNull(container);
                // Checks that the lift did not move the container's slot. It stays at the origin
                // until the drop completes.
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                // The drop at 303A16.A completes the move, and the CHE returns to FORM_IDLE with
                // no further job.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Same flow as testStraddleWorkFlowSPOS4, except SPOS='Unknown' on lift and drop. Every form,
    // state and slot must come out the same as with SPOS '4'.
    @Test
    public void testStraddleWorkFlowSPOSUnknown()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Same setup as the SPOS '4' test. It relies on each CacheTemplate run starting
                // from its own initialised cache, since both tests reuse the same container and
                // instruction keys.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                doLogin(context);

                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateToRow(context);
                assertDropContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception
            {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception
            {
                // SPOS='Unknown' is the only difference from the SPOS '4' lift. The lift must
                // still give FORM_LADEN_TO_DEST and LADEN_TO_ROW.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'  SPOS='Unknown'>" +
                                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception
            {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception
            {
                // SPOS='Unknown' is the only difference from the SPOS '4' drop. The container must
                // still end at 303A16.A, with the CHE back to IDLE.
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D' SPOS='Unknown' >" +
                                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";

                // As in the SPOS '4' test, the container reference read before the drop is checked
                // again after it, at 317.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

	@Test
	public void testStraddleWorkFlow2635() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Places the container at the origin slot and builds the work instruction to the
				// destination slot. Every later step relies on these two slots, so they must stay
				// in line with the PPOS values below.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
				doLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertReceivePositionUpdateEnRoute(context);
				assertReceivePositionUpdateAtRow(context);
				assertLiftContainer(context);
				assertReceivePositionUpdateEnRouteForLadenToRow(context);
				assertReceivePositionUpdateToRow(context);
				assertDropContainer(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				// The work instruction must exist before dispatch, or the dispatch has nothing to
				// send and the form checks below fail.
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				// The dispatch only queues the job. A 2609 request from CHE 720 is needed to fetch
				// the form that shows it.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// A second identical 2609 request must return the same job, so fetching the form
				// does not consume the assignment.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
				String replacementXPath = "message/che/work/job/@age";
				//Should not change state
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='311A'/>" +
						"  </che>" +
						"</message>";
				// 311A is not the origin row 331A, so the form stays FORM_EMPTY_TO_ORIGIN.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
			}

			private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
				// The full origin slot is reported here, and it must match the slot given to
				// prepareMove for the state to become EMPTY_AT_ROW.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A04.C'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				// The form alone does not prove the state change, so the job step state is also
				// read from the CHE.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.C' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The form already reads FORM_LADEN_TO_DEST, but the state stays LADEN_TO_ROW
				// because the destination 303A16.A lies in a different row from the origin
				// 331A04.C.
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
				// Positions 301A and 302A lie between the origin and destination rows, so neither
				// may advance the job.
				String inputMsg1 = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='301A'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inputMsg1, expectedOutMsg, inContext);
				Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che1);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che1.getCheECState().getJobStepStateEnum());
				// Type 2630 is sent here instead of 2635 to check that both position message types
				// leave an in-transit laden job unchanged.
				String inputMsg2 = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='302A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg2, expectedOutMsg, inContext);
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che2);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che2.getCheECState().getJobStepStateEnum());
			}

			private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				// Row 303A is the row of the destination slot 303A16.A, so reaching it moves the
				// job to laden at the destination.
				String expectedOutMsg = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// The slot is checked before the drop so the test proves that the lift alone
				// leaves the container recorded at its origin slot, and only the drop moves it.
				TestCase.assertEquals("331A04.C", container.getLocSlot());
				String expectedOutMsg = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				// The same Container instance read before the drop is checked again here, so the
				// drop must update the cached object in place rather than replace it.
				TestCase.assertEquals("303A16.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}

	// Runs the complete job inside one row, from login to drop, against the same container and
	// work instruction keys as the cross-row flow.
	public void testStraddleWorkFlowWithinSameRow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "291A01.A", _workInstructionKeyHolder1, "291A11.A", context);
				// This flow uses its own login check with a full response match instead of the
				// shared doLogin.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftContainer(context);
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Unavail' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Switching to available is not expected yet. Login leaves the CHE in
				// FORM_UNAVAILABLE with status Unavail.
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				// A 2609 refresh after login must return exactly the same message, so the login
				// state persists between requests.
				assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", outputMsg);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// This differs from the login response only in formId and status='Working'. The
				// pool list is expected to be unchanged.
				String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
						"    <pool name='UNASSIGNED'>" +
						"      <list count='6' type='pow'>" +
						"        <pow name='K32' mode='Manual'/>" +
						"        <pow name='K33' mode='Manual'/>" +
						"        <pow name='K34' mode='Manual'/>" +
						"        <pow name='K35' mode='Manual'/>" +
						"        <pow name='K36' mode='Manual'/>" +
						"        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
						"      </list>" +
						"    </pool>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
				// The refresh must repeat the available response word for word.
				assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", outputMsg);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);
			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				// Same-row flow: the first position report is already the origin slot, with no
				// en-route step before it.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='291A01.A'/>" +
						"  </che>" +
						"</message>";
				String expectedOutMsg = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='291A01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Origin 291A01.A and destination 291A11.A share row 291A, so lifting skips the
				// laden-to-row step and goes straight to FORM_LADEN_AT_DEST.
				String expectedOutMsg = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// This contrasts with the cross-row flow, where a lift leaves the state at
				// LADEN_TO_ROW.
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// After the drop the CHE has no further work, so it returns to FORM_IDLE and the
				// IDLE state.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='291A11.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				TestCase.assertEquals("291A01.A", container.getLocSlot());
				String expectedOutMsg = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inputMsg, expectedOutMsg, inContext);
				TestCase.assertEquals("291A11.A", container.getLocSlot());
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testStraddleWorkFlowBecomeUnavailable() {
        CacheTemplate ecn4CacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context ec = inBootstrap.getContext();

                // The from position 331A04.A and to position 303A16.A set here must match the PPOS
                // values in the pushed job and in the lift and drop requests; changing one without
                // the others breaks the flow.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", ec);

                // Login
                doLogin(ec);

                // Prepare the after login scenario, become-available and receives a job
                assertBecomeAvailable(ec);
                assertReceiveJob(-1, ec);
                // The first cycle goes unavailable straight after the job arrives, while the form
                // is still FORM_EMPTY_TO_ORIGIN and before any drive.
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_TO_ORIGIN", ec);

                // Clear the last yard position before the next cycle
                resetLastYardPosition(ec);

                // Drive/lift/become-unavailable/drive/drop/become-unavailable loop
                assertBecomeAvailable(ec);
                assertReceiveJob(-2, ec);
                assertDriveEmptyToRow(ec);
                // The second cycle drives to the pick-up row first, so the unavailable request is
                // sent from FORM_EMPTY_AT_ORIGIN instead.
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_AT_ORIGIN", ec);

                // Clear the last yard position before the next cycle
                resetLastYardPosition(ec);

                // The third cycle runs the full move. Going unavailable after the lift or before
                // the drop keeps the laden form rather than undoing the assignment.
                assertBecomeAvailable(ec);
                assertReceiveJob(-3, ec);
                assertDriveEmptyToRow(ec);
                assertLiftContainer(ec);
                // The expected form after lift is FORM_LADEN_TO_DEST, the same form the request
                // was sent from.
                assertBecomeUnavailableAfterLift(ec);
                assertDriveLadenToRow(ec);
                assertBecomeUnavailableBeforeDrop(ec);
                assertDropContainerAndBecomeUnavailable(ec);

            }

            /**
             * Clear the yard position for the straddle.
             */
            private void resetLastYardPosition(IEcn4Context inContext) {
                // Straddle "720" is the CHID used in every request here, so the state cleared is
                // the one the messages act on.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getCheECState();
                // Sets an empty string rather than null to clear the position.
                ecState.setLastYardPosition("");
            }

            /**
             * With a job assigned, becoming unavailable undoes the work assignment.
             */
            private void assertBecomeUnavailableBeforeLift(String inCurrentFormId, IEcn4Context inContext) throws Exception {
                // Perform become unavailable
                String becomeUnavailableRequest = "<message type='2632' formId='" + inCurrentFormId + "' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                // Assert that scenario has pending assignment
                WorkAssignment workAssignment =
                        DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                // The undo check below means something only if an assignment exists before the
                // request is sent.
                TestCase.assertNotNull(workAssignment);

                // Going unavailable before the lift must move the form to FORM_UNAVAILABLE.
                assertMessageRequestResponseXPath(becomeUnavailableRequest,
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);

                // Verify that the assignment was undone
                WorkAssignment workAssignmentUndone =
                        DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                // A null current assignment after the request shows that becoming unavailable
                // before the lift released the job.
                TestCase.assertNull(workAssignmentUndone);
            }

            /**
             * Become available from unavailable state
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                // Request become-available
                String becomeAvailableRequest = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // The response is not checked here; the later receive-job step shows whether the
                // straddle became available.
                sendRequest(becomeAvailableRequest, inContext);

            }

            /**
             * Assert if the job receive request is accepted
             */
            private void assertReceiveJob(int inAttempt , IEcn4Context inContext) throws Exception {

                // Receive job
                String receiveJobRequestTemplate = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // This push carries ack='N' and MSID set to the attempt number, while the expected
                // response carries ack='Y' and MSID='8'. Each cycle passes a distinct negative
                // attempt (-1, -2, -3), so each push gets its own MSID.
                String pushLiftRequestTemplate = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='" + inAttempt + "'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                        "status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
                        "         JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // pushLiftRequestTemplate is already a String, so toString() yields the same text;
                // the template holds no placeholders to fill in.
                String pushLiftRequest = pushLiftRequestTemplate.toString();

                String pushLiftResponse = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                        "status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
                        "         JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The receive-job request is sent, and the push that follows it must match the
                // expected response for this straddle and the listed work instruction.
                assertFormAfterDispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1), pushLiftRequest, receiveJobRequestTemplate, pushLiftResponse, inContext);

            }

            /**
             * Assert straddle carrier drive to pick-up row
             */
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // This drive request names only the area 331A, not the full slot position.
                String driveToOriginRequest = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(driveToOriginRequest, inContext);
            }

            /**
             * Assert straddle carrier lift container
             */
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String liftRequest = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest (liftRequest, inContext);
            }

            /**
             * Become-unavailable after lift
             */
            private void assertBecomeUnavailableAfterLift(IEcn4Context inContext) throws Exception {
                // The name says response, but this string is the request sent. The XPath checks
                // that the form stays FORM_LADEN_TO_DEST.
                String becomeUnavailableResponse = "<message type='2632' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(becomeUnavailableResponse,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

            }

            /**
             * Assert straddle carrier drive to destination row
             */
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String driveToDestinationRequest = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(driveToDestinationRequest, inContext);

            }

            /**
             * Become-unavailable before start drop
             */
            private void assertBecomeUnavailableBeforeDrop(IEcn4Context inContext) throws Exception {
                String becomeUnavailableBeforeDrop = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                // Before the drop, becoming unavailable keeps FORM_LADEN_AT_DEST, even though the
                // laden drive was sent from FORM_LADEN_TO_DEST.
                assertMessageRequestResponseXPath(becomeUnavailableBeforeDrop,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

            }

            /**
             * Assert container drop and become unavailable
             */
            private void assertDropContainerAndBecomeUnavailable(IEcn4Context inContext) throws Exception {
                // The drop request carries no formId. A drop by a straddle that is marked
                // unavailable is expected to end in FORM_UNAVAILABLE.
                String dropRequest = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(dropRequest,
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);

            }
        };
        // initAndExecute runs execute against a bootstrap built from TestConfiguration.DEFAULT, so
        // all the steps above run inside it.
        ecn4CacheTemplate.initAndExecute();
    }

	@Test
	public void testStraddleWorkFlowAvoidSteppingTooFast() {
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// Stages the container at the origin slot and the work instruction to the
				// destination slot. The rows and slots sent in the later messages must match these
				// two positions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				enableJobStepStateTransitionDelay(context);
				doLogin(context);

				// The steps must run in this order. Each message names the form the CHE is on, and
				// each expected reply is the form reached by the previous step.
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRowWithNoDelay(context);
				assertLiftContainerWithNoDelay(context);
				assertDriveLadenToRowWithNoDelay(context);
				assertDropContainerWithNoDelay(context);
			}

			private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
				// The system property and the shared parameter are both set before login, so the
				// delay is in force from the first job-step transition.
				System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED",
						Boolean.TRUE.toString());
				// The value 3 sets the delay that the expected "Must wait 2 / 1 more seconds"
				// replies count down from. Changing it changes the number of rejected resends each
				// step must see.
				DomainObjectHandlerTestUtil.setSharedParameterValue(
						inContext,
						"ECPRM1",
						EcParameter.CHE_F1_D.getLiteral(),
						Integer.toString(3)
				);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// The message names FORM_UNAVAILABLE as the form it is sent from. Its reply is not
				// checked; the job dispatch that follows is what proves the CHE became available.
				final String _CHE_BECOME_AVAILABLE_SA = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(_CHE_BECOME_AVAILABLE_SA, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Dispatches only this one work instruction to CHE 720. The two 2609 requests that
				// follow must then show the empty-to-origin form and the staged container.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// expect the CHE to be offered the job for the container
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				// The same request is sent again to check the container on the offered job,
				// separately from the form check above.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);

			}

			private void assertDriveEmptyToRowWithNoDelay(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_SA = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// With the delay value 3 from line 52, the first resend is expected to report 2
				// seconds left, the next 1, and only the third to advance. The 3000 passed to each
				// retry bounds how long that expectation is retried.
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_SA,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_SA,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_SA,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Checks the stored job-step state as well as the reply, so a reply on the right
				// form with a state that was not moved on still fails.
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainerWithNoDelay(IEcn4Context inContext)
					throws Exception {
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// Same three-step countdown as the arrival step: the delay restarts after each
				// job-step change, so every transition is rejected twice before it is accepted.
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_LADEN_TO_DEST']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRowWithNoDelay(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_DEST = "" +
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_DEST,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_DEST,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_ARRIVE_AT_DEST,
						"/message[@formId='FORM_LADEN_AT_DEST']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainerWithNoDelay(IEcn4Context inContext)
					throws Exception {
				// Reuses the lift message's variable name, but this is the drop message, action
				// 'D', sent at the destination row.
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 2 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"//displayMsg[contains(., 'Advancing to quickly. Must wait 1 more seconds')]", 3000, inContext);
				assertMessageRequestRetryResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_IDLE']", 3000, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// Dropping the container ends the job, so the CHE must be back at IDLE with the
				// idle form.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

		};

		template.initAndExecute();
	}

	public void testStraddleWorkFlowAllowSteppingTooFastByHavingNoFormID() {

		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
				// Enabled here as in the first test, so that the only difference between the two
				// tests is the missing formId.
				enableJobStepStateTransitionDelay(context);
				doLogin(context);

				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRowWithNoFormID(context);
				assertLiftContainerWithNoFormID(context);
				assertDriveLadenToRowWithNoFormID(context);
				assertDropContainerWithNoFormID(context);
			}

			private void enableJobStepStateTransitionDelay(IEcn4Context inContext) {
				System.setProperty("com.talbero.ecn4.xmlrdt.JOBSTEP_FORM_TRANSITION_DELAY_ENABLED",
						Boolean.TRUE.toString());
				DomainObjectHandlerTestUtil.setSharedParameterValue(
						inContext,
						"ECPRM1",
						EcParameter.CHE_F1_D.getLiteral(),
						Integer.toString(3)
				);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String _CHE_BECOME_AVAILABLE_SA = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(_CHE_BECOME_AVAILABLE_SA, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// expect the CHE to be offered the job for the container
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
						"//container[@EQID='TEST0000001']", inContext);

			}

			private void assertDriveEmptyToRowWithNoFormID(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_SA = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// A single request-response check with no retry: the next form must come back on
				// the first send, even though the delay from line 180 is on.
				assertMessageRequestResponseXPath(_CHE_ARRIVE_AT_SA,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertLiftContainerWithNoFormID(IEcn4Context inContext)
					throws Exception {
				// Only this step waits before sending, because the previous reply came back
				// straight after the job-step change and the delay from line 180 is still on. The
				// other no-form-ID steps pass without a wait, so the test expects messages without
				// a formId to skip the "too fast" rejection.
				waitBeforeTransitioning();
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_LADEN_TO_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRowWithNoFormID(IEcn4Context inContext)
					throws Exception {
				final String _CHE_ARRIVE_AT_DEST = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(_CHE_ARRIVE_AT_DEST,
						"/message[@formId='FORM_LADEN_AT_DEST']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDropContainerWithNoFormID(IEcn4Context inContext)
					throws Exception {
				final String _CHE_LIFT_CONTAINER = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(_CHE_LIFT_CONTAINER,
						"/message[@formId='FORM_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}

		};

		template.initAndExecute();
	}

    /**
     * 1 - Log in
     * 2 - Request job
     * 3 - Drive empty to row
     * 4 - Lift container
     * 5 - Drive laden to row
     * 6 - Drop in the yard
     * ASSERT: drop ok
     */
    @Test
    public void testStraddleVesselLoadDropInYardWorkFlow() {
        // Each test builds its own anonymous template so its helper methods can differ while
        // sharing the container and work instruction keys of this class.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Data must be prepared before login and dispatch, since dispatch and every later
                // form assume the work instruction and container already exist.
                prepareData(context);

                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Switches straddle 720 from unavailable to available; only a non-null reply is
            // checked here.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatch happens after the straddle reports available; a straddle that has not
                // become available would not be offered the job.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder1), null);

                // request che and verify response
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                // A second request is sent rather than reusing the first response, so each XPath
                // is checked against its own fresh reply.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                // Put is empty at this point because no drop has happened yet; it is only checked
                // against 720 after the drop.
                TestCase.assertEquals("", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Driving empty to the source row must leave the straddle empty at row before the
                // lift form will accept action 'L'.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Although the drop below goes into the yard, the state reads LADEN_TO_SHIP
                // because the work instruction was made a vessel load in prepareData.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";

                // PPOS UNASSIGNED is accepted for the laden drive, so arriving at destination does
                // not need a real row.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // container is still in its original slot before the drop
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Checked before the drop so the later slot assertion proves the drop moved the
                // container, not that it was already there.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // drop in a yard slot
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);

                // validate che state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // verify container drop position
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container2);
                // The drop PPOS is taken as the new slot: 331A04.A before, 303A16.A after, even
                // though the driven-to row in the previous step was UNASSIGNED.
                TestCase.assertEquals("303A16.A", container2.getLocSlot());


                // verify work instruction history ches
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The move stage is still PLANNED after the drop because this work instruction is
                // a vessel load and the yard drop is only an intermediate step.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution.getMoveStageEnum());
                // Fetch, carry and put are all the same straddle here, matching the assertions
                // after dispatch where fetch and carry were 720 and put was still empty.
                WorkFlowTestUtil.validateHistoryChes(workExecution, che, che, che);
            }

            private void prepareData(IEcn4Context inContext) {
                // move container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "05082", inContext);

                // set prioritization value to 'D'
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                // make the work instruction a vessel load
                Map<MetafieldId, Object> keyValues = new HashMap<MetafieldId, Object>();
                // These three fields together turn the move into a vessel load; the LADEN_TO_SHIP
                // and LADEN_AT_SHIP states asserted later depend on them.
                keyValues.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                keyValues.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                keyValues.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, keyValues, inContext);
            }

        };
        // Runs execute against a freshly initialised cache for each test, so the two tests do not
        // share straddle or container state.
        template.initAndExecute();
    }

    /*
    * 1 - Log in
    * 2 - Request job
    * 3 - Drive empty to row
    * 4 - Lift invalid container location (X incorrect position)
    * 5 - Confirm container (action=’L’)
    * 6 - Drive laden to row
    * 7 - Drop success
    * ASSERT: drop ok
    */
    @Test
    public void testStraddleWorkUnexpectedLiftInvalidLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // move container
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",
                        _workInstructionKeyHolder1, "303A16.A", context);

                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftAtInvalidLocation(context);
                assertConfirmContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteSingleContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // The reply is not checked in this test; the following job request fails if the
                // straddle did not become available.
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK,
                        Arrays.asList(_workInstructionKeyHolder1), null);

                // request che and verify response
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Here the empty drive gives only a row, 331A, with no slot, and the form still
            // advances to empty at origin.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);


                // Exactly one job must remain on the straddle after reaching the row.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);
            }

            // The message has no formId and an unknown PPOS, so the lift cannot be matched to a
            // slot and the straddle is sent to the confirm-container form instead of failing.
            private void assertLiftAtInvalidLocation(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='rubbish' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'Please confirm container to be lifted')]", inContext);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            // Confirming by EQID with action 'L' completes the lift that the invalid position
            // could not, moving the straddle to the laden-to-destination form.
            private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";

                // request response and validate
                assertMessageRequestResponseXPath(inputMsg,
                        "//displayMsg[contains(., 'No Error')]", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                // The container must still carry JPOS CTR after confirmation, the position given
                // in the confirm message.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//work[@count='1']", inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }


            // The drop slot 331C01.A differs from the planned destination 303A16.A given to
            // prepareMove, and the container still ends up in the slot it was dropped in.
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // container is still in its original slot before the drop
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // drop
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);

                // validate container slot and che state
                TestCase.assertEquals("331C01.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Tests a che that is dispatched to one container, but lifts another container with a planned move
     * and drops it at that container's destination.
     */
    @Test
    public void testStraddleWorkUnexpectedLiftNonMatchingLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Prepare two containers
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                // The second container sits in row 331B but is planned to move into row 331A, the
                // row the che drives to; that overlap is what the unexpected lift relies on.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331B04.B", _workInstructionKeyHolder2, "331A04.C", context);

                doLogin(context);

                assertBecomeAvailable(context);

                assertReceiveJob(context);

                assertDriveEmptyToRow(context);

                // The order matters: the che must be at the origin row before the unexpected lift,
                // and the drop must follow the lift.
                assertLiftOtherContainerLocation(context);

                assertCompleteSingleContainer(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Making the che available first is needed so the dispatch that follows can
                // deliver a job to it.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                // Only the first work instruction is dispatched; the second container's move stays
                // planned but unassigned to this che.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList
                    (_workInstructionKeyHolder1), null);

                // A status request of type 2609 is used after each step to read back the form and
                // job details the che is currently shown.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                    , "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertLiftOtherContainerLocation(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>    <position PPOS='331B04.B' JPOS='CTR'/>  </che></message>";
                // Lifting a container other than the dispatched one skips FORM_LADEN_TO_DEST and
                // goes straight to FORM_LADEN_AT_DEST, because the che already stands at the row
                // of the lifted container's destination, 331A04.C.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                // The job now refers to the lifted container, while the positions checked next
                // cover both its lift slot and its planned destination.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//position[@PPOS='331B04.B']", inContext);
            }
            
            private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>    <position PPOS='331A04.C' JPOS='CTR'/>  </che></message>";

                // Slots are read before the drop so the later checks show which container the drop
                // actually moved.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // container1 and container2 are the objects read before the drop, so these checks
                // rely on the drop updating those same instances: the dispatched container stays
                // at 331A04.A while the lifted one reaches its own planned destination 331A04.C.
                TestCase.assertEquals("331A04.A",  container1.getLocSlot());
                TestCase.assertEquals("331A04.C",  container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the drop the che has no job step left and must report IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // The test body only runs inside the template, which sets up and tears down the cache with
        // the default configuration.
        template.initAndExecute();
    }

    /**
     * Lifts the dispatched container and drops it back at its lift location; the work execution is then
     * expected to be back in the planned stage.
     */
    @Test
    public void testStraddleWorkSetToLiftLocation() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Prepare a container located at 331A04.A with a move to 303A16.A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftSingleContainer(context);
                assertDriveLadenToRow(context);
                assertDropToLiftLocation(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Dispatch the work instruction to the che
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList
                    (_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                    , "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to row 331A
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
            }

            private void assertLiftSingleContainer(IEcn4Context inContext) throws Exception {
                // Lift the container
                String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>    <position PPOS='331A04.A' JPOS='CTR'/>  </che></message>";

                // A lift at the planned slot moves the che to the laden-to-destination form,
                // unlike the lift of the other container in the first test.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);

                // Exactly one unit of work is expected on the che after the lift.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/></message>"
                        , "//work[@count='1']", inContext);

                // The two work instructions differ in setup: only the first is prepared in this
                // test, yet the key of the second is still looked up and expected to exist.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // Neither instruction is expected to be marked for a twin carry after a
                // single-container lift, so each side of the carry flags must be false.
                TestCase.assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
                TestCase.assertFalse(workInstruction1.getTwinIntendedCarry());
                TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
                TestCase.assertFalse(workInstruction2.getTwinIntendedCarry());
                // Only the second work instruction loses its assignment; the dispatched one stays
                // assigned, as checked just above, because it was never lifted.
                TestCase.assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // Drive laden to 303A
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>    <position PPOS='303A'/>  </che></message>";
                // Driving laden to row 303A reaches the destination form, but the drop in the next
                // step goes to the lift slot instead of 303A16.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/></message>"
                        , "//work[@count='1']", inContext);
            }

            private void assertDropToLiftLocation(IEcn4Context inContext) throws Exception {
                // Drop the container back at its lift location 331A04.A
                String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>    <position PPOS='331A04.A' JPOS='CTR'/>  </che></message>";
                // The slot is read before the drop so that the unchanged value afterwards proves
                // the container did not move.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                TestCase.assertEquals("331A04.A",  container1.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkExecutionMoveStage workExecutionMoveStage = workExecution.getMoveStageEnum();
                // Dropping back at the lift location is expected to undo progress on the move, so
                // the work execution returns to PLANNED instead of advancing toward completion.
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, workExecutionMoveStage);
            }


        };
        template.initAndExecute();
    }

  @Test
  public void testStraddleWorkDropAfterWIsTweaked() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

        //Arrange
        doLogin(context);
        doBecomeAvailable(context);
        doReceiveJob(context);
        doDriveEmptyToRow(context);
        doLiftSingleContainer(context);
        doDriveLadenToRow(context);

        // Runs while the container is laden and before the drop, so the drop below checks that a
        // move-number change on an in-progress instruction does not break completion.
        doChangeSeqNumber(context);

        //Act & assert
        assertDropAfterWISeqChange(context);
      }


      private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doReceiveJob(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

        dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
      }

      private void doDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);
      }

      private void doLiftSingleContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }


      private void doChangeSeqNumber(IEcn4Context inContext) throws Exception {
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        // The value is a Double, matching the 2.0 used when planning the second instruction; a
        // value of another numeric type may not be accepted for this field.
        map.put(WorkInstructionBizMetafield.MOVE_NUMBER, 12.0);
        DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
      }

      private void assertDropAfterWISeqChange(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        String expectedMessage = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A16.A' locale='en_US' userID='1234'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A16.A</displayMsg>" +
            "  </che>" +
            "</message>";


        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        // Before the drop the container still reports its pick slot, so the lift alone does not
        // move it in the model.
        TestCase.assertEquals("331A04.A", container1.getLocSlot());

        // The job age changes from run to run, so this attribute is replaced by "anyValue" before
        // the comparison.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, expectedMessage, "anyValue", replacementXPath);
        // the monitor idle request gets the same response
        String monitorIdleMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        // The same expected message is reused, so the monitor request must report the same idle
        // state and location after the drop.
        assertMessageRequestResponse(inContext, monitorIdleMsg, expectedMessage, "anyValue", replacementXPath);

        // The same container1 reference now reports the drop slot, so the update must be visible
        // through the object fetched before the drop.
        TestCase.assertEquals("303A16.A", container1.getLocSlot()); //drop location
        // now Che is IDLE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // After the drop the CHE must be back to IDLE, which matches DSTA='IDLE' in the response.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testStraddleWorkDrop2PlanUnit() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        final IEcn4Context context = inBootstrap.getContext();
        // Creates the container at 331A04.A and the first instruction toward 303A16.A; the second
        // instruction below reuses this container.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);

        // This is a Java assert, so it only runs when assertions are enabled; without them a null
        // container would fail with a NullPointerException on the next lines.
        assert container != null;
        //Plan second unit for the same container
        DomainModelTestUtil.createNewWorkExecution(context, 9998L);

        Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        // Both the GKEY and the PKEY point at the same container, so both instructions refer to
        // one unit.
        values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
        values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
        values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
        values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
        // The key 9998 must match the work execution created above and
        // _workInstructionKeyHolder1a; if the keys differ, the dispatch in doReceiveJob cannot
        // find the instruction.
        DomainModelTestUtil.createNewWorkInstruction(context, 9998L, values2);

        //Arrange
        doLogin(context);
        doBecomeAvailable(context);
        doReceiveJob(context);
        doDriveEmptyToRow(context);
        doLiftSingleContainer(context);
        doDriveLadenToRow(context);

        //Act & assert
        assertDrop(context);
      }

      private void doLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);
      }

      private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);

      }

      private void doReceiveJob(IEcn4Context inContext) throws Exception {
        DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

        // Unlike the first test, this dispatches the second instruction, not the one from
        // prepareMove.
        dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1a), null);

      }

      private void doDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='331A'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);

      }

      private void doLiftSingleContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        sendRequest(inputMsg, inContext);

      }

      private void doDriveLadenToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='303A'/>" +
            "  </che>" +
            "</message>";

        sendRequest(inputMsg, inContext);

      }


      private void assertDrop(IEcn4Context inContext) throws Exception {
        // The drop is at 303A14.A rather than the planned 303A16.A, so the test checks that a drop
        // at a slot other than the planned one is still accepted.
        String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A14.A' JPOS='CTR' />" +
            "  </che>" +
            "</message>";

        // The location and displayMsg follow the actual drop slot 303A14.A, not the planned
        // destination.
        String expectedMessage = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A14.A' locale='en_US' userID='1234'>" +
            "    <pool name='UNASSIGNED'>" +
            "      <list count='6' type='pow'>" +
            "        <pow name='K32' mode='Manual'/>" +
            "        <pow name='K33' mode='Manual'/>" +
            "        <pow name='K34' mode='Manual'/>" +
            "        <pow name='K35' mode='Manual'/>" +
            "        <pow name='K36' mode='Manual'/>" +
            "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
            "      </list>" +
            "    </pool>" +
            "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
            "  </che>" +
            "</message>";

        Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container1);
        TestCase.assertEquals("331A04.A", container1.getLocSlot());

        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, inputMsg, expectedMessage, "anyValue", replacementXPath);
        // the monitor idle request gets the same response
        String monitorIdleMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";
        assertMessageRequestResponse(inContext, monitorIdleMsg, expectedMessage, "anyValue", replacementXPath);



        // The container ends at the actual drop slot, not the planned 303A16.A.
        TestCase.assertEquals("303A14.A", container1.getLocSlot()); //drop location
        // now Che is IDLE
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }
    };
    template.initAndExecute();
  }

	/**
	 * Straddle carrier work flow in which the container is dropped at an unexpected but valid location.
	 */
	@Test
	public void testStraddleWorkDropToUnexpectedLocation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// prepareMove test data
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

				// The steps run in workflow order: each message assumes the form state left by the
				// one before. Reordering them changes the expected formId responses.
				doLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftSingleContainer(context);
				assertDriveLadenToRow(context);
				assertDropToUnexpectedButValidLocation(context);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				// FORM_UNAVAILABLE with AVAL='A' makes CHE 720 available, so a work instruction
				// can be dispatched to it next.
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				// test fetch WI
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				// dispatch WI to CHE 720
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				// Only WI1 is dispatched here. The null third argument is passed through exactly
				// as the dispatcher receives it.
				dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

				// send/receive
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[@formId='FORM_EMPTY_TO_ORIGIN']",
						inContext);

				// The second 2609 request asserts that the response names container TEST0000001,
				// which is the first container prepared for this move.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']",
						inContext);

			}

			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				// Action B reports the CHE at row 331A, the row of the pickup slot 331A04.A, while
				// it is still empty.
				String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_EMPTY_AT_ORIGIN']",
						inContext);
			}

			private void assertLiftSingleContainer(IEcn4Context inContext) throws Exception {
				// Action L lifts at the pickup slot 331A04.A. No formId is given on the request,
				// and the response must move the form to FORM_LADEN_TO_DEST.
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_TO_DEST']",
						inContext);

				WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction1);
				TestCase.assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
				TestCase.assertFalse(workInstruction1.getTwinIntendedCarry());
				TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction2);
				TestCase.assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
				TestCase.assertFalse(workInstruction2.getTwinIntendedCarry());
				// The lift must drop WI2 from CHE 720's work assignment while WI1 stays on it, so
				// the straddle carries one container and makes no twin carry.
				TestCase.assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
			}

			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				// Row 303A matches the planned destination slot 303A16.A, so the response must be
				// FORM_LADEN_AT_DEST before the drop.
				String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_LADEN_AT_DEST']",
						inContext);
			}

			private void assertDropToUnexpectedButValidLocation(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='331C08.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				// The container is read before the drop and checked again afterwards on the same
				// object, so the later assertion depends on that object showing the move.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container1);
				// container should still be at 331A04.A
				TestCase.assertEquals("331A04.A", container1.getLocSlot());

				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_IDLE']",
						inContext);

				// container should have moved to 331C08.A
				TestCase.assertEquals("331C08.A", container1.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// After the drop, the CHE's job step state must be back to IDLE, matching the
				// FORM_IDLE response.
				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};

		template.initAndExecute();
	}

    //////////////////////////////////////////////////////
    //  test out of sequence twins
    //////////////////////////////////////////////////////

    /**
     * A straddle is dispatched the D1/D2 twins; an out-of-sequence vessel discharge event then pairs D1 with D3.
     * After the twin pairs are re-prepared, the straddle lifts, confirms, carries and puts D1 and D3 as twins,
     * and D1 must end up with twin fetch, carry and put executed.
     */
    @Test
    public void testStraddleWorkFlowOutOfSequenceTwins() {
        // All steps run inside the template against the discharge test configuration; nothing runs
        // until initAndExecute is called.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                TestCase.assertNotNull(che);

                // The straddle has to be twin-lift capable, or the dispatch and lift steps would
                // not offer the containers as a twin pair.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, true), context);

                // D1/D2 and D3/D4 start as two separate twin pairs with sequence numbers 1 and 3;
                // the out-of-sequence event later crosses them.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD3, "303A16.C", _workInstructionKeyHolderD4, "303A15.C", context);
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3L, context);

                doLogin(context);
                // The steps run in order, and each one expects the form state left by the step
                // before it.
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);

                assertTwinDischargeOutOfSequence(context);

                // re-pair the twins: D1 with D3A, D2A with D4
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD3, 1L, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD3A, "303A16.C", context);

                // D2 and D4 are paired with the same sequence number, 3, that D3/D4 had, so the
                // displaced instructions stay paired with each other rather than being left
                // single.
                WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD2, _workInstructionKeyHolderD4, 3L, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD2A, "303A15.A", _workInstructionKeyHolderD4, "303A16.D", context);

                assertLiftTwinContainer(context);
                assertConfirmTwinContainer(context);
                assertDriveLadenToRow(context);
                assertCompleteTwinContainer(context);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // All three twin flags must be set on D1, which shows fetch, carry and put were
                // all done as a twin with D3 after the re-pairing.
                TestCase.assertTrue(workExecution.getTwinExecutedFetch());
                TestCase.assertTrue(workExecution.getTwinExecutedCarry());
                TestCase.assertTrue(workExecution.getTwinExecutedPut());
            }

            // FORM_UNAVAILABLE -- become available
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // dispatch the D1/D2 twins ==> FORM_EMPTY_TO_ORIGIN
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);


                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only D1 and D2 are dispatched; D3 reaches this straddle's assignment only
                // through the discharge event.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                String expectedXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(reqMsg, expectedXPath, inContext);
                // The same poll is sent again for each XPath, so each check is made against a
                // fresh response.
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000002']", inContext);

            }

            //  FORM_EMPTY_TO_ORIGIN --> I report bay K31 ==> FORM_EMPTY_AT_ORIGIN
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String expectedXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";

                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // After arriving at the origin, TEST0000001 must be forward and first in the job,
                // and TEST0000002 aft, matching the original D1/D2 pairing.
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//work/job[1]/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);

            }

            private void assertTwinDischargeOutOfSequence(IEcn4Context inContext) throws Exception {
                // vesselDischarge event for TEST0000001 and TEST0000003 together
                BentoNode request = new BentoNode("EcEvent");
                request.addString("eventType", "vesselDischarge");
                request.addInstant("eventTime", new Date());
                request.addString("eventChe", "K31");
                BentoNode subjects = new BentoNode("eventSubjects");
                BentoNode subject = new BentoNode("eventSubject");
                subject.addString("eventEquipment", "TEST0000001");
                subject.addString("eventLane", "1");
                subjects.addChildNode(subject);
                BentoNode subject1 = new BentoNode("eventSubject");
                subject1.addString("eventEquipment", "TEST0000003");
                subject1.addString("eventLane", "1");
                subjects.addChildNode(subject1);
                request.addChildNode(subjects);

                IBentoRequestProcessor requestProcessor = new EcEventMessageProcessor(inContext);
                // The vessel discharge event goes straight through the event processor, not an XML
                // RDT form, which is how an out-of-sequence discharge is simulated while the
                // straddle is still at the origin.
                BentoNode response = requestProcessor.process(BentoNodeEnvelope.fromMessage(request, 20010)).getMessage();
                TestCase.assertEquals("response", response.getName());
                BentoMessageAssert.assertSuccessResponse(response);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // The assignment is read once from D1 and reused by all three checks below, so
                // each check asks whether that one assignment holds a given instruction.
                final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                // containsWorkInstruction runs inside a read action so that it is evaluated within
                // the context's action framework.
                AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
                    }
                };
                action.execute();

                WorkInstruction companionWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
                TestCase.assertNotNull(companionWorkInstruction);
                AbstractAction<Void> action2 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        TestCase.assertTrue(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
                    }
                };
                action2.execute();

                WorkInstruction companionWorkInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                TestCase.assertNotNull(companionWorkInstruction2);
                AbstractAction<Void> action3 = new AbstractReadAction<Void>(inContext) {

                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        // D2 must have left the assignment: the event paired D1 with D3, so the
                        // original twin D2 is dropped from this straddle's work.
                        TestCase.assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction2, inContext));
                    }
                };
                action3.execute();
            }

            // FORM_EMPTY_AT_ORIGIN --> I lift both twins with action L ==> FORM_CONFIRM_CONTAINER
            private void assertLiftTwinContainer(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='051682' JPOS='FWD' />" +          // Lift Front Twin On TOP
                        "    <position PPOS='051482' JPOS='AFT' />" +          // Lift Rear Twin
                        "  </che>" +
                        "</message>";

                Document response = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(response);

                // This string is never sent or compared; only the form id checked below is
                // asserted.
                String expectedMessage = "<message formId='FORM_CONFIRM_CONTAINER' ack='Y' MSID='-1'>\n" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='Y' status='Working' locale='en_US' userID='1234' SPOS='T'>\n" +
                        "    <option-list count='1' name='Container' type='TWIN' maxAllowed='1'>\n" +
                        "      <unit index='1'>\n" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='E' JPOS='FWD' PUTJPOS='FWD' />\n" +
                        "        <position PPOS='K31-1' refID='V.CHINA13:A.05.16.82' AREA='K31' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>\n" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                        "      </unit>\n" +
                        "      <unit index='1'>\n" +
                        "        <container EQID='TEST0000003' LNTH='20' QWGT='10400' MNRS='' QCAT='E' JPOS='AFT' PUTJPOS='AFT' />\n" +
                        "        <position PPOS='K31-1' refID='V.CHINA13:A.05.14.82' AREA='K31' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>\n" +
                        "        <position PPOS='303A16.C' refID='Y.MAIN:AG.303.16.C' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
                        "      </unit>\n" +
                        "    </option-list>\n" +
                        "    <displayMsg msgID='521'>Please confirm container to be lifted</displayMsg>\n" +
                        "  </che>\n" +
                        "</message>";

                // only the form is checked, not the whole expected message
                String expectedXPath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                // The lift request is sent again here; the response from line 223 is only checked
                // for non-null.
                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000003']", inContext);
            }

            // confirm both twins ==> FORM_LADEN_TO_DEST + WI1(TWIN) & WI3(TWIN)
            private void assertConfirmTwinContainer(IEcn4Context inContext) throws Exception {
                //   if fwd, aft is different the work instruction should have twin execution data

                String inputMsg = "<message type='2631' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='FWD'  />" +          // Fwd HCU
                        "    <container EQID='TEST0000003' JPOS='AFT' />" +          // Aft HCU
                        "  </che>" +
                        "</message>";

                // Confirming both containers with different JPOS values is what gives the
                // instructions twin execution data, checked below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000003']", inContext);

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // Either carry flag is accepted, so the check holds whichever position the confirm
                // assigns to D1.
                TestCase.assertTrue(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
                TestCase.assertTrue(workInstruction1.getTwinIntendedFetch());
                TestCase.assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                // D3A shares D3's key, so this checks the instruction lifted as the aft twin.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3A.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                TestCase.assertNotNull("WA should still have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
            }

            // Drive laden to row
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                String expectedXPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                String reqMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(reqMsg, "//container[@EQID='TEST0000003']", inContext);
            }

            // put both twins at 303A16.A / 303A16.C ==> FORM_IDLE
            private void assertCompleteTwinContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.C' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // Checked before the put so that the equality check after it shows the slot was
                // changed by this request and was not already set.
                assertNotEquals("303A16.A", container1.getLocSlot());
                String expectedXPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, expectedXPath, inContext);

                // container1 was fetched before the request, so this check passes only if the put
                // updates that same object.
                TestCase.assertEquals("303A16.A", container1.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The straddle must end idle, with no remaining twin work, once both containers
                // are put.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

  @Test
  public void testStraddlePDSSettingEnabledWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        // Enable PDS user messages
        Class classComKalmarEcn4Util = Class.forName("com.talbero.ecn4.util.Ecn4Util");
        // The property name is read by reflection from the field in Ecn4Util, so this test follows
        // any rename of the value; a rename of the field itself makes getDeclaredField throw
        // NoSuchFieldException.
        Field fieldComKalmarEcn4Util = classComKalmarEcn4Util.getDeclaredField("COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED");
        fieldComKalmarEcn4Util.setAccessible(true);
        // The field is static, so the object passed to get is ignored; the value read is the name
        // of the system property, not the setting.
        String ecn4Setting = (String) fieldComKalmarEcn4Util.get(classComKalmarEcn4Util);
        // The property is set before prepareData and login, and is never cleared afterwards, so it
        // stays set in the JVM for any later test.
        System.setProperty(ecn4Setting, "true");

        final IEcn4Context context = inBootstrap.getContext();
        // The order is fixed: data before login, then each step drives the CHE from one form to
        // the next (unavailable, idle, job list, dispatch, lifted, job list), and each step
        // expects the form left by the one before it.
        prepareData(context);
        doLogin(context);

        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertReceivePositionUpdateAfterPDSLift(context);
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        // An availability message with AVAL='A' must move the CHE from FORM_UNAVAILABLE to
        // FORM_IDLE before a job list can be asked for.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // Type 2609 carries only the CHID and asks for the CHE's current state; it checks that the
        // single container prepared in prepareData is on the list.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Showing the job list leaves the job step IDLE, but the CHE status is already WORKING
        // once it is available.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        // action='A' accepts the listed container, which moves the form to FORM_DISPATCH.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // And also check that Dispatch jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        // action='L' at the pick slot 331A04.A lifts the container. No formId is sent here, unlike
        // the earlier messages.
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // First arrive at PDS Picking location to lift container
        // The Response will contain the user message listing what was lifted so far
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001')]", inContext);

        // and also check that Lifted jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // and also check that Dispatch jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
        // action='B' with only the block-level PPOS '301A' is a position update while loaded; the
        // CHE must stay on FORM_DISPATCH_LIFTED.
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='301A'/>" +
            "  </che>" +
            "</message>";

        // another position update while Lifted some  containers
        // The Response will contain the user message listing what was lifted so far
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001')]", inContext);

        // and also check that Lifted jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        // and also check that Dispatch jobList is correct
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // Now Driver arrive at the drop zone
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        // The container's slot does not change on lift or on the position update; it still reads
        // the pick slot until the drop.
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        // After the drop the CHE returns to FORM_JOB_LIST, and with its only job done the list
        // count is 0.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//joblist[@totalCnt='0']", inContext);
        // The same Container instance fetched before the drop now shows the drop slot, so the drop
        // updates that object in place.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // This reads getCheECState, while assertJobList reads getECState; both expect the job step
        // IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);

        // The CHE is put in the UNASSIGNED pool, and that pool's point of work is set to MANUAL
        // dispatch, so the driver picks the job from the list.
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che,
            Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork unassignedPowForTc7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(unassignedPowForTc7);
        DomainModelTestUtil.update(unassignedPowForTc7,
            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Long) (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        // The container starts at 331A04.A with work instruction -1599022048 bound for 303A16.A;
        // the lift and drop messages below use these same slots, so they must change together.
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

        // This runs after prepareMove, because it works on the work instruction that prepareMove
        // just created.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }
    };
    // initAndExecute builds the cache from TestConfiguration.DEFAULT and runs execute; any failed
    // assertion or exception fails this test.
    cacheTemplate.initAndExecute();
  }

    @Test
  public void testStraddleMessageDisabledJobListWorkFlow() {
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

        // Disable PDS user messages
        Class classComKalmarEcn4Util = Class.forName("com.talbero.ecn4.util.Ecn4Util");
        Field fieldComKalmarEcn4Util = classComKalmarEcn4Util.getDeclaredField("COM_NAVIS_ECN4_PDSUSERMESSAGES_ENABLED");
        fieldComKalmarEcn4Util.setAccessible(true);
        String ecn4Setting = (String) fieldComKalmarEcn4Util.get(classComKalmarEcn4Util);
        // Unlike the first test, this sets the same property to "false", so the lift and
        // position-update responses must show 'No Error' instead of the lifted-container list.
        System.setProperty(ecn4Setting, "false");

        final IEcn4Context context = inBootstrap.getContext();

        prepareData(context);
        doLogin(context);

        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertReceivePositionUpdateAfterPDSLift(context);
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        // Check the Dispatch jobList also
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        // With PDS user messages disabled no lift message is shown
        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

        // Check that the lifted job list form is shown
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);

      }

      private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='B'>" +
            "    <position PPOS='301A'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

        // Check that the lifted job list form is shown
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A16.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A04.A", container.getLocSlot());

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // With messages disabled, the state query after the drop also carries 'No Error'.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//displayMsg[contains(., 'No Error')]", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//joblist[@totalCnt='0']", inContext);

        TestCase.assertEquals("303A16.A", container.getLocSlot());

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che,
            Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        final PointOfWork unassignedPowForTc7 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(unassignedPowForTc7);
        DomainModelTestUtil.update(unassignedPowForTc7,
            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (Long) (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
      }
    };
    cacheTemplate.initAndExecute();
  }

 @Test
  public void testStraddlePDSConfirmContainerWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Changing this bound also changes the expected option-list count below.
        for (int i = 0; i < 100; i++) {
          // Creates 100 containers in slot 269A01.A, which is the count the option list at line 84
          // must report. Ids run from 999 to 1098. Keys are "TEST000000" plus the index, so i=1
          // gives TEST0000001 and i=12 gives TEST00000012.
          WorkFlowTestUtil.createNewContainer(context, i + 999L, ContainerNaturalKey.get("TEST000000" + i), "269A01.A");
        }
        // The steps depend on order: each message carries or expects the form left by the step
        // before it.
        doLogin(context);
        assertBecomeAvailable(context);
        assertPDSLiftContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='" +
                "FORM_UNAVAILABLE" + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_IDLE" + "']",
                                          inContext);
      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='269A01.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        // A lift at the slot holding the 100 containers should lead to the confirm-container form
        // rather than a direct lift.
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_CONFIRM_CONTAINER" + "']",
                                          inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Each assertion call sends the request again and checks a single XPath on its own
        // response.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//option-list[@count='100']",
                                          inContext);
        // The response must also cap the selection at 3.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//option-list[@maxAllowed='3']",
                                          inContext);

      }
    };
    template.initAndExecute();
  }

  @Test
  public void testStraddlePDSJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Data must exist before login so the job list and dispatch can find the prepared move.
        prepareData(context);
        doLogin(context);
        assertBecomeAvailable(context);
        assertJobList(context);
        assertDispatchJob(context);
        assertPDSLiftContainer(context);
        assertReceivePositionUpdateAfterPDSLift(context);
        assertDropContainer(context);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='" +
                "FORM_UNAVAILABLE" + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_IDLE" + "']",
                                          inContext);
      }

      private void assertJobList(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2724' formId='" +
                "FORM_IDLE" + "' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // This request fetches the current screen, which must list the prepared container.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);

        //Check status
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        // Right after the job list is shown, no job step has started yet, though the CHE already
        // counts as working.
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertDispatchJob(IEcn4Context inContext) throws Exception {

        //Dispatch selected job
        String inputMsg =
            "<message type='2630' formId='" +
                "FORM_JOB_LIST" + "' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_DISPATCH" + "']",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);

      }

      private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "//displayMsg[contains(., 'Lifted TEST0000001')]",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_DISPATCH_LIFTED" + "']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);

      }

      // The position update moves the CHE without dropping, so the lifted form and its container
      // must stay.
      private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='301A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "//displayMsg[contains(., 'Lifted TEST0000001')]",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_DISPATCH_LIFTED" + "']",
                                          inContext);
        assertMessageRequestResponseXPath(inputMsg,
                                          "//container[@EQID='TEST0000001']",
                                          inContext);


      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";

        // The container is fetched before the drop so its slot can be checked on both sides of it.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);

        // Before the drop it still sits in the slot set by prepareMove.
        TestCase.assertEquals("331A04.A", container.getLocSlot());
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Once the single prepared job is done, the job list must be empty.
        assertMessageRequestResponseXPath(inputMsg,
                                          "//joblist[@totalCnt='0']",
                                          inContext);
        // The same reference is checked again, so it must show the drop slot 303A16.A from the
        // message.
        TestCase.assertEquals("303A16.A", container.getLocSlot());

        //Check status
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // Completing the drop returns the CHE to the idle job step.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);

        // The CHE is put into the UNASSIGNED pool, paired with the UNASSIGNED point of work below.
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        // The dispatch mode is stored as the enum ordinal in a Long, so reordering PowDispatchMode
        // would silently change this value.
        DomainModelTestUtil.update(pointOfWork,
                                   Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                                   inContext);

        DomainModelTestUtil.createNewCheZone(inContext);

        //Prepare container and move
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        // The priority must be set after prepareMove, since it acts on the work instruction that
        // call sets up.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

      }
    };
    template.initAndExecute();
  }


  @Test(enabled = false)
  public void notAtestStraddlePDSIdleCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // Same sequence as the job-list flow, but it stops after the lift to test cancelling.
        doPrepareData(context);
        doLogin(context);
        doBecomeAvailable(context);
        doJobList(context);
        doDispatchJob(context);
        doPDSLiftContainer(context);
        assertCancelAfterPDSLift(context);


      }

      private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception {
        // A work assignment must exist after the lift, or the cancel below has nothing to remove.
        WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(workAssignment);
        // Action X is sent from the lifted form and should return the CHE to the job list.
        String inputMsg =
            "<message type='2630' formId='" + "FORM_DISPATCH_LIFTED" +
                "' MSID='8'>" +
                "  <che CHID='720' action='X'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);

        //Check work assignment
        WorkAssignment workAssignment1 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        // After the cancel the CHE must hold no current work assignment.
        TestCase.assertNull(workAssignment1);
      }
    };
    template.initAndExecute();
  }

  @Test(enabled = false)
  public void notATestStraddlePDSJobListCancelWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        // This variant dispatches without first requesting the job list.
        doPrepareData(context);
       doLogin(context);
        doBecomeAvailable(context);
        doDispatchJob(context);
        doPDSLiftContainer(context);
        assertCancelAfterPDSLift(context);


      }

      private void assertCancelAfterPDSLift(IEcn4Context inContext) throws Exception {
        WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(workAssignment);
        // Same cancel message and expectations as the idle-cancel flow above.
        String inputMsg =
            "<message type='2630' formId='" + "FORM_DISPATCH_LIFTED" +
                "' MSID='8'>" +
                "  <che CHID='720' action='X'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg,
                                          "/message[@formId='" + "FORM_JOB_LIST" + "']",
                                          inContext);

        //Check work assignment
        WorkAssignment workAssignment1 = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(
            CheNaturalKey.get("720"), inContext);
        // The assignment must be cleared even when the job list was never shown.
        TestCase.assertNull(workAssignment1);
      }
    };
    template.initAndExecute();
  }

	// Straddle Carrier PDS XMLRDT Workflow

	@Test
	public void testStraddlePDSIdleUnexpectedLiftArgo40140() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap bootstrap) throws Exception {
				IEcn4Context context = bootstrap.getContext();
				// The container is created only when absent, so a rerun against the same store
				// does not add a second TEST0000005.
				if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey5, context) == null) {
					// Slot 339A04.A matches the PPOS of the unplanned lift in case 2, so that lift
					// finds TEST0000005 there; 9994 is used both as the position key and as the
					// container key.
					createContainerIfNotInDatabase(context, _containerNaturalKey5, "339A04.A", 9994);
				}
				// Order matters: the pool, dispatch mode and job must exist before login picks the
				// UNASSIGNED pool and before becoming available ends on FORM_IDLE.
				prepareData(context);
				login(context);
				becomeAvailable(context);
				// unexpected pick container Straddle RDT
				unResolvedContainerLiftFromIdle(context);

				// Case 1 - Confirm Planned Container, complete job as LADEN_TO_DEST, LADEN_AT_DEST via Straddle RDT
				confirmPlannedContainer(context);
				// The laden-to-dest and laden-at-dest steps both use slot 321B04.A.
				completePlannedJobLadenToDest(context);
				completePlannedJobLadenAtDest(context);

				// Case 2 - Unexpected Lift after Completing Job via Straddle RDT (unplanned pick/manual rehandle)
				unResolvedContainerLiftUnPlanned(context);
				// The rehandle is confirmed, cancelled back to FORM_CONFIRM_CONTAINER and then
				// confirmed again, so cancelling is shown to return to a state from which the same
				// container can still be confirmed.
				confirmUnPlannedContainer(context);
				cancelManualRehandle(context);
				// The second confirm must again answer FORM_REHANDLE, or completeRehandle below
				// would be sent from the wrong form.
				confirmUnPlannedContainer(context);
				completeRehandle(context);

				// Case 3 - Create Job List, Unexpected Lift in Job List form, Cancel JobList, Complete Planned job via Job List Form
				assertJobList(context);
				// Case 3 repeats the cancel-and-reconfirm pattern from inside the job list; the
				// job list must be built first so the lift carries formId FORM_JOB_LIST.
				unResolvedJobListContainerLift(context);
				assertJobListConfirmContainerContainer(context);
				cancelJoblist(context);
				assertJobListConfirmContainerContainer(context);
				completeJobListPlannedJob(context);

			}

			// Action X from FORM_REHANDLE returns to FORM_CONFIRM_CONTAINER; the message is the
			// same one sent by cancelManualRehandle.
			private void cancelJoblist(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
						"  <che CHID='701' action='X' >" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Action D with SPOS 2 from FORM_REHANDLE is expected to go back to FORM_JOB_LIST, not
			// FORM_IDLE as completeRehandle does outside a job list.
			private void completeJobListPlannedJob(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
						"  <che CHID='701' action='D' SPOS='2'>" +
						"    <position PPOS='303A03.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void login(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// Only a non-null reply is checked here; the form reached after login is not
				// asserted.
				Document outMsg = sendRequest(inMsg, context);
				TestCase.assertNotNull(outMsg);
			}

			private void becomeAvailable(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				// The reply to the availability change is not checked; the following 2609 request
				// must answer FORM_IDLE.
				sendRequest(inMsg, context);
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='701'/>"
						+ "</message>", xpath, context);
			}

			// PPOS 2 is sent as it stands; the only expectation is that an unresolved lift from
			// FORM_IDLE asks for container confirmation.
			private void unResolvedContainerLiftFromIdle(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8' formId='FORM_IDLE'>" +
						"  <che CHID='701' action='L' >" +
						"    <position PPOS='2' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

            // No formId is sent, so this lift is taken from whatever form the CHE is on after the
            // job completes.
            private void unResolvedContainerLiftUnPlanned(IEcn4Context context) throws Exception {
                String inMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' >" +
                        "    <position PPOS='339A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inMsg, xpath, context);
            }

			private void unResolvedJobListContainerLift(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8' formId='FORM_JOB_LIST'>" +
						"  <che CHID='701' action='L' >" +
						"    <position PPOS='2' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// TEST0000001 carries the prepared move, so confirming it leads to FORM_LADEN_TO_DEST
			// instead of a rehandle.
			private void confirmPlannedContainer(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_LADEN_TO_DEST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// TEST0000005 has no prepared move, so confirming it yields FORM_REHANDLE.
			private void confirmUnPlannedContainer(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000005' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_REHANDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void cancelManualRehandle(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
						"  <che CHID='701' action='X' >" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void completePlannedJobLadenToDest(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='701' action='B'>" +
						"    <position PPOS='321B04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_LADEN_AT_DEST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void completePlannedJobLadenAtDest(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='701' action='D'>" +
						"    <position PPOS='321B04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Builds a job list of size 1 starting from TEST0000001, the only container with a
			// prepared move in this test.
			private void assertJobList(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_JOB_LIST']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void completeRehandle(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='701' action='D' SPOS='2'>" +
						"    <position PPOS='303B01.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Here the planned TEST0000001 answers FORM_REHANDLE, unlike confirmPlannedContainer,
			// because the lift came from the job list.
			private void assertJobListConfirmContainerContainer(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='701'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_REHANDLE']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			// Create container and its position in database
			private void createContainerIfNotInDatabase(IEcn4Context context,
			                                            ContainerNaturalKey containerNaturalKey,
			                                            String locSlot, long cntrPositionGkey) {
				// The position is created before the container because the container map refers to
				// it through CONTAINER_POSITION_GKEY.
				DomainModelTestUtil.createNewContainerPosition(context, cntrPositionGkey,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, locSlot));

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				map.put(ContainerArgoBizMetafield.EQUIPMENT_ID, containerNaturalKey.value());
				map.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, cntrPositionGkey);
				DomainModelTestUtil.createNewContainer(context, cntrPositionGkey, map);
			}

			private void prepareData(IEcn4Context context) {
				// The CHE is looked up by key 720, while the messages in this test use CHID 701.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pool);
				// The pool is set before login so the UNASSIGNED pool given in the login message
				// matches the CHE.
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
				PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pow);
				// The ordinal is stored as a long because the dispatch mode field holds a numeric
				// value, not the enum.
				DomainModelTestUtil.update(pow,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
								(long) PowDispatchMode.MANUAL.ordinal()), context);
				DomainModelTestUtil.createNewCheZone(context);
				// Jobs to test with
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A",
						context);
				// The prioritization value is set after prepareMove because it applies to the work
				// instruction created there.
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testStraddlePDIdleUnexpectedLift2ContainersAtLiftLocation() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap bootstrap) throws Exception {
				IEcn4Context context = bootstrap.getContext();
				prepareData(context);
				login(context);
				becomeAvailable(context);
				// assert PDS lifts 2nd container and is told to recover from 2 containers inventory at same slot
				assertPDSLift2ContainerInventoriedAtSlot(context);
			}

			private void login(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outMsg = sendRequest(inMsg, context);
				TestCase.assertNotNull(outMsg);
			}

			private void becomeAvailable(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inMsg, context);
				String xpath = "/message[@formId='FORM_IDLE']";
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
						+ "  <che CHID='720'/>"
						+ "</message>", xpath, context);
			}

			// Lifting at 331A04.B, where two containers have prepared moves, is still expected to
			// ask for container confirmation.
			private void assertPDSLift2ContainerInventoriedAtSlot(IEcn4Context context) throws Exception {
				String inMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.B' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				String xpath = "/message[@formId='FORM_CONFIRM_CONTAINER']";
				assertMessageRequestResponseXPath(inMsg, xpath, context);
			}

			private void prepareData(IEcn4Context context) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, context);
				TestCase.assertNotNull(che);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);
				PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
				TestCase.assertNotNull(pow);
				DomainModelTestUtil.update(pow,
						Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
								(long) PowDispatchMode.MANUAL.ordinal()), context);
				DomainModelTestUtil.createNewCheZone(context);
				// Jobs to test with
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A16.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A14.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A04.A", _workInstructionKeyHolder3, "303A14.A", context);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder3, 'D', context);
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testStraddleWorkFlowGrossWeightExtension() {
        // Each test builds its own CacheTemplate with the default configuration. The steps inside
        // execute share one context, so nothing carries over between test methods.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Places TEST0000001 at 331A04.C with destination 303A16.A. The row update later
                // reports PPOS='331A04.C', so the two positions must stay equal or the CHE will
                // not reach EMPTY_AT_ROW.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);

                // The steps must run in this order. Each request is answered from the form state
                // left by the one before, so reordering changes the expected formId.
                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainerWithWeight(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // Sent from FORM_UNAVAILABLE with AVAL='A'. The answer must switch the CHE to
                // FORM_IDLE before any job can be dispatched to it.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches the instruction straight to CHE 720, bypassing the job list. The null
                // third argument is passed through as is.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

                // The same poll message is sent twice. The first checks the form moved to
                // FORM_EMPTY_TO_ORIGIN, and the second checks the reply names the dispatched
                // container.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Arriving at the origin row moves the CHE's job step to EMPTY_AT_ROW. The lift
                // step below depends on that state.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainerWithWeight(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "<che CHID='720' action='L'>" +
                        "<container EQID='TEST0000001'/>" +
                        "<position PPOS='null' JPOS='CTR' QWGT='285'/>" +
                        "</che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The stored weight must be 30000 after the lift. That is not the 285 sent in
                // QWGT, so this checks the value the lift leaves on the container, not an echo of
                // the message.
                TestCase.assertEquals(30000l, container.getWeight().longValue());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After a laden lift the form shows FORM_LADEN_TO_DEST, while the job step state
                // is LADEN_TO_ROW. Both are asserted because they are tracked separately.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    // Same flow as the gross-weight test. Only the whitespace in the lift message differs, so
    // parsing must ignore the indentation around the elements.
    @Test
    public void testStraddleLiftContainerWithPPOSAsNullQWGTExtension() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainerWithWeight(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainerWithWeight(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "   <che CHID='720' action='L'>" +
                        "       <container EQID='TEST0000001'/>" +
                        "       <position PPOS='null' JPOS='CTR' QWGT='285'/>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals(30000l, container.getWeight().longValue());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testStraddlePDSJobListConfirmTruckWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // prepareData must run before login. It moves the CHE into the UNASSIGNED pool and
                // sets that point of work to manual dispatch, which the job-list flow below relies
                // on.
                prepareData(context);
                doLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                assertReceivePositionUpdateAfterPDSLift(context);
                assertDropContainerToTruck(context);
                assertConfirmTruck(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                // Requesting a job list from FORM_IDLE opens FORM_JOB_LIST. The job step stays
                // IDLE, but the CHE status must already be WORKING.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Action 'A' picks the container from the list. With manual dispatch this is the
                // only way the job reaches the CHE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
            }
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The lift at 331A04.A must match the source position given to prepareMove in
                // prepareData.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertReceivePositionUpdateAfterPDSLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='301A'/>" +
                        "  </che>" +
                        "</message>";
                // A position update while laden must not change the form. It stays
                // FORM_DISPATCH_LIFTED.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainerToTruck(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Dropping with PPOS='NO_SLOT' at a truck destination leads to FORM_CONFIRM_TRUCK,
                // not a finished move.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);
            }

            private void assertConfirmTruck(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2633' formId='FORM_CONFIRM_TRUCK' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <position PPOS='NO_SLOT' CHID='TSTTRK1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The confirm message is sent twice. The first reply is only checked to be
                // non-null, and the second send must return the CHE to FORM_JOB_LIST.
                Document actualMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(actualMessage);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED")
                        , inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED")
                        , inContext);
                TestCase.assertNotNull(pointOfWork);
                // The ordinal is widened to long so the map holds a Long for DISPATCH_MODE.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                        (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A CHE zone is created here for this flow.
                DomainModelTestUtil.createNewCheZone(inContext);
                // The source 331A04.A is checked again by the PDS lift step. The destination set
                // here is replaced by the truck location fields below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "PARK2.1",
                        inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // These four updates turn the move into a truck delivery: LOC_TYPE 'T', move kind
                // DLVR, and the truck license that the confirm message must repeat.
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_ID,
                        "@97934"), inContext);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE,
                        Character.valueOf('T')), inContext);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,
                        "DLVR"), inContext);
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE,
                        "TSTTRK1"), inContext);

                // Sets the instruction's prioritization value to 'D' before the job list is
                // requested.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

	@Test
	public void testStraddlePDSSetToChassis() {

		// Each test runs inside its own CacheTemplate, so the domain objects created here exist
		// only for that run.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
				prepareChassis("TEST0000004", context);

				// Sets the block type used by the straddle workflow. These tests assume this block
				// setup applies to the move's yard positions.
				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				// Builds a move of TEST0000001 from 331A04.A to 269A01.A under the fixed work
				// instruction key. The lift and drop messages must use these same positions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);
				// The login, available, job list and select steps must run in this order, because
				// each message only makes sense once the equipment has reached the state set by
				// the step before.
				doLogin(context);
				doBecomeAvailable(context);
				doRequestJobList(context);
				doSelectJob(context);
				assertLiftContainer(context);
				assertDropContainer(context);
			}


			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doRequestJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				// Asking for a job list while idle must return the job list form, which proves the
				// prepared move was offered.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doSelectJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				// A lift from the source position must move the equipment into the lifted dispatch
				// form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				// After the lift, a status request must report the prepared chassis as the
				// destination; this only holds because prepareChassis turned TEST0000004 into a
				// chassis.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//job/position[@type='to'][@CHASSIS='TEST0000004']", inContext);
				// The destination position must also carry chassis qualifier 'C', which matches
				// the Q_EQUIPMENT_TYPE set in prepareChassis.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//job/position[@type='to'][@chassisQual='C']", inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// The moved container starts with an empty chassis, so the check after the drop
				// proves the drop set it.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='269A01.A' JPOS='CTR' CHASSIS='TEST0000004'/>" +
						"  </che>" +
						"</message>";
				// A completed drop sends the equipment back to the job list form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// After the drop, the chassis named in the drop message is stored on the moved
				// container.
				TestCase.assertEquals("TEST0000004", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}

	// Creates container position 9995 at slot 269A01.A and a container with gkey 9995 linked to
	// it, so the equipment can later be made into a chassis. Reusing 9995 within one cache would
	// collide.
	private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
		//Container Position
		DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
				Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
		//Container
		Map<MetafieldId, Object> values1 = new HashMap<>();
		values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
		values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
		DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
	}


	// Turns an existing container record into chassis equipment. The record must already exist, so
	// createContainerDomainObject has to run first.
	private void prepareChassis(@NotNull String inEquipmentID, IEcn4Context inContext) {
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
			ContainerNaturalKey.get(inEquipmentID), inContext);
		assertNotNull(container);

		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40"), inContext);
		// Both the equipment type and the qualifier are set, and isChassis must be true
		// afterwards; the later chassis assertions depend on this.
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, Character.valueOf('C')), inContext);
		assertTrue(container.isChassis());
	}


	@Test
	public void testStraddlePDSSetToChassisDontSpecifyChassis() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
				prepareChassis("TEST0000004", context);

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);
				doLogin(context);
				doBecomeAvailable(context);
				doRequestJobList(context);
				doSelectJob(context);
				assertLiftContainer(context);
				assertDropContainer(context);
			}

			// This copy hides the outer method of the same name and creates the same container
			// position and container records.
			private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
				//Container Position
				DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
				//Container
				Map<MetafieldId, Object> values1 = new HashMap<>();
				values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
				DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
			}

			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doRequestJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doSelectJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// The container must start with an empty chassis so the equality check after the
				// drop shows what the drop message changed.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='269A01.A' JPOS='CTR' CHASSIS=''/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// With no chassis given on the drop, the chassis stays the empty string rather
				// than falling back to the one offered at lift time.
				TestCase.assertEquals("", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}


	@Test
	public void testStraddlePDSSetToChassisNotOnDispatchLifted() {

		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// The chassis record is created and prepared exactly as in the first test, so only
				// the missing lift differs.
				createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
				prepareChassis("TEST0000004", context);

				WorkFlowTestUtil.setYardBlockType("AF", 3, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);
				doLogin(context);
				doBecomeAvailable(context);
				doRequestJobList(context);
				doSelectJob(context);
				// The lift step is skipped here, so the chassis value can only come from the drop
				// message itself.
				assertDropContainer(context);
			}

			private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
				//Container Position
				DomainModelTestUtil.createNewContainerPosition(inContext, 9995L,
						Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
				//Container
				Map<MetafieldId, Object> values1 = new HashMap<>();
				values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
				values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
				DomainModelTestUtil.createNewContainer(inContext, 9995L, values1);
			}


			private void doLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void doRequestJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void doSelectJob(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				Container containerBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerBefore);
				// The chassis must still be empty before the drop, because no lift came before it
				// to set one.
				TestCase.assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='269A01.A' JPOS='CTR' CHASSIS='TEST0000004'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


				Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
				TestCase.assertNotNull(containerAfter);
				// Even without a lift, the CHASSIS sent on the drop is still stored on the
				// container.
				TestCase.assertEquals("TEST0000004", containerAfter.getValue(ContainerArgoBizMetafield.CHASSIS));
			}
		};
		template.initAndExecute();
	}

    @Test
    public void testStraddlePDSSetToChassisOnFormLadenAtDest() {
        // Each test runs its steps in execute inside a fresh cache built from the default
        // configuration; initAndExecute starts it.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), context);
                // The chassis named in the drop message must exist and be set up before the drop
                // is sent.
                prepareChassis("TEST0000004", context);

                // The yard block type is set before the move is prepared so the move uses it.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                // Moves TEST0000001 from 331A04.A to 269A01.A; the lift and drop messages below
                // use these same slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "269A01.A", context);

                // Login, becoming available and selecting the job must run in this order; each
                // message expects the form state left by the one before it.
                doLogin(context);
                doBecomeAvailable(context);
                doSelectJob(context);
                assertLiftContainer(context);
                assertDropContainer(context);
            }

            private void createContainerDomainObject(ContainerNaturalKey inCntrNatKey, IEcn4Context inContext) {
                // Creates the slot 269A01.A with gkey 9995; the container below links to it
                // through CONTAINER_POSITION_GKEY, so both values must stay equal.
                DomainModelTestUtil.createNewContainerPosition(inContext, 9995L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "269A01.A"));
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
                values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9995L);
                DomainModelTestUtil.createNewContainer(inContext, 9995L, values);
            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doSelectJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                Container domainObject = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(domainObject);
                // Precondition: the container has no chassis before the drop, so a chassis found
                // afterwards can only come from the CHASSIS attribute in the drop message.
                TestCase.assertEquals("", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='269A01.A' JPOS='CTR' CHASSIS='TEST0000004'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                TestCase.assertEquals("TEST0000004", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleLiftFromChassis() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareMarriedContainer(_containerNaturalKey1, context);
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "269A01.A", _workInstructionKeyHolder1, "331A04.A", context);

                doLogin(context);
                doBecomeAvailable(context);
                doSelectJob(context);
                assertDriveToJob(context);
                assertLiftContainer(context);
            }

            private void assertDriveToJob(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='269A01.C'/>" +
                                "  </che>" +
                                "</message>";
                // The reported position 269A01.C is in the same row as the pickup slot 269A01.A,
                // so the CHE is expected to be empty at origin rather than still driving.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            @SuppressWarnings({"ConstantConditions"})
            private void prepareMarriedContainer(@NotNull ContainerNaturalKey inContainerNaturalKey, IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                TestCase.assertNotNull(container);
                // The container starts mounted on chassis TEST0000004, so the lift in
                // assertLiftContainer starts from a loaded chassis.
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS_TYPE, "C"), inContext);
                DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS_LINE_OP, "MSK"), inContext);
                // The chassis needs its own container record and chassis setup before its key can
                // be read for the unit combo.
                createContainerDomainObject(ContainerNaturalKey.get("TEST0000004"), inContext);
                prepareChassis("TEST0000004", inContext);
                Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000004"), inContext);
                TestCase.assertNotNull(chassis);
                // Marks the container and chassis as one unit by giving both the same UNIT_COMBO,
                // the chassis key; the lift from chassis below relies on this pairing.
                long newUnitCombo = chassis.getKey();
                DomainModelTestUtil.update(container.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, newUnitCombo), inContext);
                DomainModelTestUtil.update(chassis.getNaturalKey(), Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, newUnitCombo), inContext);
            }

            private void doLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doSelectJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                sendRequest(inputMsg, inContext);
            }

            @SuppressWarnings({"ConstantConditions"})
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                Container domainObject = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(domainObject);
                // Precondition set by prepareMarriedContainer: the container is still on its
                // chassis before the lift.
                TestCase.assertEquals("TEST0000004", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));

                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L'>" +
                                "    <position PPOS='269A01.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Container containerAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                TestCase.assertNotNull(containerAfter);
                // After the lift the chassis field is expected to be empty, showing the lift took
                // the container off the chassis.
                TestCase.assertEquals("", domainObject.getValue(ContainerArgoBizMetafield.CHASSIS));
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testStraddleDropOnStraddleGridAndWithTRKL() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareStraddle(context);
                assertDispatchStraddle720(context, "TEST0000001");
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateToRow(context);
                // Truck position "2" is sent as TKPS in the drop message.
                placeContainerExternalTruck(context, "2");

                Container container;
                //After the drop, the container should be on the truck with the given license
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);
                // After the drop the container is on the truck whose license came from the work
                // instruction, not in the yard.
                TestCase.assertEquals("T", container.getPosition().getLocType().toString());
                TestCase.assertEquals("LIC1832", container.getPosition().getLocSlot());
            }

            private void prepareData(@NotNull IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                // The work instruction's location type 'T' sends the container to a truck, which
                // the final check on loc type "T" confirms.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
                TestCase.assertNotNull(workInstruction);
                // The gate truck license is written straight into the field; the drop message's
                // TRKL and the final slot check both use the same value LIC1832.
                Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");
                // A delivery move kind makes the drop go to the external truck instead of a yard
                // slot.
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), inContext);
            }

            @SuppressWarnings("ConstantConditions")
            private void assertDispatchStraddle720(@NotNull IEcn4Context inContext, @NotNull String inContainer) throws Exception {
                final String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainer + "'/>" +
                                "  </che>" +
                                "</message>";
                // Selecting the job is expected to send the straddle empty toward the origin row.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";
                // A position update to row 303A, the pickup row, should move the CHE to empty at
                // origin.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='303A01.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A'/>" +
                                "  </che>" +
                                "</message>";
                // Reaching row 331A, the destination row, while laden should give the
                // laden-at-destination form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void prepareStraddle(@NotNull IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(liftChe);
                // Turns CHE 720 into a straddle that requires a handler and has no pow, before it
                // logs in, so the login runs with this setup.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.STRAD.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);
                loginStraddle(inContext);
                assertBecomeAvailable(inContext);
            }

            private void loginStraddle(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void placeContainerExternalTruck(@NotNull IEcn4Context inContext, @NotNull String inTkps) throws Exception {

                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D' ><position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='" + inTkps + "'  />" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }
        };
        template.initAndExecute();
    }


  /**
   * Script for executing the same sequence as this manual transaction:
   * <pre>
   * 1) FORM_LOGIN
   *
   * 2) FORM_UNAVAILABLE
   *
   * 3) Assign WI to CHE
   *
   * 4) Receives pre-assigned job list
   *
   * 5) lifts container at 331A04.A
   *
   * 6) drops container without a slot
   *
   * </pre>
   */
  @Test
  public void testStraddleVesselLoadNoSlotDrop() {
    final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();

        // Data must be prepared before login so the work instruction exists when it is dispatched
        // in assertReceiveJob.
        prepareData(context);

        // The steps depend on their order. Each request is sent from the form the previous
        // response left the CHE on: login, then available, then job, then empty to row, lift,
        // laden to row and drop.
        doLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);

        assertDriveEmptyToRow(context);
        assertLiftContainer(context);

        assertDriveLadenToRow(context);
        assertDropContainer(context);

        // After a drop with no slot, the server leaves a user message for CHE 720. This is what
        // proves the drop was handled as an exception and not as a normal put.
        XmlRdtError error = XmlRdtHelper.getUserMessage(CheNaturalKey.get("720"), context);

        Assert.assertNotNull(error);
        // The expected text, including its trailing space, must match exactly.
        Assert.assertEquals("Container(s) TEST0000001 set ", error.getDescription());
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";

        // Checked before the drop. The container must still be at its origin slot 331A04.A,
        // because the unslotted drop below is expected to leave its position unconfirmed.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        assertNotNull(container);
        assertEquals("331A04.A", container.getLocSlot());

        // There is no formId in this drop message. The server must still return the CHE to
        // FORM_IDLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // Driving empty to a row is reported as EMPTY_AT_ROW, while the response form is
        // FORM_EMPTY_AT_ORIGIN.
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // The work instruction is a vessel load, set in prepareData, so after the lift the CHE is
        // laden toward the ship and not toward a yard slot.
        assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
        // PPOS is given as UNASSIGNED and not as a real slot. This sets up the no-slot drop that
        // follows.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='UNASSIGNED'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);

        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The job is assigned directly through the dispatcher with no third argument. The client
        // ping below then has to pick it up.
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.<IKeyHolder<WorkInstruction>>asList(_workInstructionKeyHolder1), null);

        final String clientPingMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // The same ping is sent twice. The first checks the form the CHE is placed on, and the
        // second checks that the dispatched container appears in the response.
        assertMessageRequestResponseXPath(clientPingMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='TEST0000001']", inContext);

        // A straddle carrier both fetches and carries the container. The put CHE stays empty
        // because the drop goes to the vessel side.
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals("720", workExecution.getFetchCheName());
        assertEquals("", workExecution.getPutCheName());
        assertEquals("720", workExecution.getCarryCheName());
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";

        // Only checks that some response comes back; the form it returns is not asserted here.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
      }

      private void prepareData(IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);

        // 'D' is the prioritization value given to the move; setPrioritizationValue is called with
        // it again in doPrepareData.
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

        Map<MetafieldId, Object> metafieldIdObjectMap = new HashMap<MetafieldId, Object>();
        // These fields turn the prepared move into a vessel load: location type 'V', move kind
        // LOAD and vessel TESTVSL. These are what make the laden state LADEN_TO_SHIP.
        metafieldIdObjectMap.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        metafieldIdObjectMap.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        metafieldIdObjectMap.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
        DomainModelTestUtil.update(_workInstructionKeyHolder1, metafieldIdObjectMap, inContext);
      }
    };

    template.initAndExecute();
  }


  private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheNaturalKey.value() + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
    // Unlike the inner assertBecomeAvailable, this version requires the response to move the CHE
    // to FORM_IDLE.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
  }

  private void assertReceiveJob(IEcn4Context inContext,
                                CheNaturalKey inCheNaturalKey,
                                IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
                                ContainerNaturalKey inContainerNaturalKey) throws Exception {
    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
    assertNotNull(workInstruction);

    DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
    dispatcherDelegate.dispatchWorkInstructions(inCheNaturalKey, Arrays.<IKeyHolder<WorkInstruction>>asList(inWorkInstructionKeyHolder), null);

    String clientPingMsg = "<message type='2609'  MSID='8'>" +
            "  <che CHID='" + inCheNaturalKey.value() + "'/>" +
            "</message>";
    assertMessageRequestResponseXPath(clientPingMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
    // The XPath is built from the container key, so the response must list exactly that EQID.
    assertMessageRequestResponseXPath(clientPingMsg, "//container[@EQID='" + inContainerNaturalKey.value() + "']", inContext);
  }

  private void waitBeforeTransitioning() {
    try {
      // Pauses for a fixed four seconds so that time-dependent state can move on before the next
      // message is sent.
      TimeUnit.SECONDS.sleep(4);
    } catch (final InterruptedException e) {
    }
  }

  private void verifyContainerWeightUpdate(IEcn4Context inContext, String inInputMsg, final String inExpectedWeight, String inXpath, final
                                           ContainerNaturalKey inContainerNaturalKey) throws IOException, SAXException, XpathException {

    // Runs for each event published while it is registered. It checks that the event names this
    // container and carries the expected measured weight, compared as a string.
    IBentoEventListener testListener = inBentoNode -> {
      assertEquals(inContainerNaturalKey.toString(), inBentoNode.getString(XPS_CONTAINER_EQID));

      assertEquals(inExpectedWeight, inBentoNode.getString(YARD_MEASURED_WEIGHT));
    };

    // Registered before the request so that events raised while that request is handled reach the
    // listener.
    inContext.getBentoPublisher().addBentoEventListener(testListener);

    assertMessageRequestResponseXPath(inInputMsg, inXpath, inContext);

    // Removed after the assertion so that later requests in the same context are not checked
    // against this container and weight. If the XPath assertion above throws, this line is skipped
    // and the listener stays registered.
    inContext.getBentoPublisher().removeBentoEventListener(testListener);
  }

  private void doPrepareData(IEcn4Context inContext) {
    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
    assertNotNull(che);

    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pool);
    // The CHE is put into the UNASSIGNED pool, which matches the pool named in the login messages.
    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
    assertNotNull(pointOfWork);
    // The dispatch mode is stored as the enum ordinal converted to long. Reordering
    // PowDispatchMode would change the stored value.
    DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

    // A CHE zone is created before the move is prepared.
    DomainModelTestUtil.createNewCheZone(inContext);

    // Unlike prepareData, this move goes to yard slot 303A16.A and not to a vessel.
    WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
  }

  private void doLogin(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void doBecomeAvailable(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void doJobList(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <joblist fromEQID='TEST0000001' size='1'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void doDispatchJob(IEcn4Context inContext) throws Exception {
    String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='A'>" +
            "    <container EQID='TEST0000001'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void doPDSLiftContainer(IEcn4Context inContext) throws Exception {
    final String inputMsg = "<message type='2630' MSID='8'>" +
            "  <che CHID='720' action='L'>" +
            "    <position PPOS='331A04.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
    sendRequest(inputMsg, inContext);
  }

  private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
            "  <che CHID='" + inCheNaturalKey.value() + "'>" +
            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";
    // After login the CHE is expected on FORM_UNAVAILABLE. It only becomes idle once an
    // availability message is sent.
    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
  }
}
