/*
 * Drives CHE 720 through rehandle workflows and checks the outcome of each step. It feeds XML RDT
 * request messages into a cached test context, then checks reply form ids, XPath content and the
 * resulting domain state. Each test builds an anonymous CacheTemplate whose execute seeds
 * containers, work instructions and yard position replies, then replays messages in the order a
 * driver would send them. Every reply depends on the CHE state left by the previous message. The
 * outer helpers log in, make available and install the position map; the instance fields at the
 * bottom hold the container and work instruction keys the tests share.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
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
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.LocalXdStandardMessageStreamProvider;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertNull;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Test class for auto and manual rehandle decking workflows
 *
 */

@Test(groups = {"xmlrdt"})
public class AutoAndManualRehandleDeckingXmlRdtWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Sent as the CHID in the first test's login, availability and dispatch steps; the other tests
    // write '720' directly into their message strings.
    private static final String CHE_720 = "720";

    /**
     * A straddle move is dispatched where another container sits in the pick up row,
     * so the straddle has to rehandle it automatically before lifting its own container
     *
     */
    @Test
    public void testStraddleDeckInAutoRehandleWorkFlow() {
        // Uses the DEFAULT_MULE_TEST configuration, while the other two tests use DEFAULT.
        CacheTemplate fixture = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            /**
             * {@inheritDoc}
             */
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                //Set scenario for modal RH(Automatic idle pause)
                IEcn4Context context = inBootstrap.getContext();

                // Keys are request ids and values are candidate slots; here the yard shift
                // position request is answered with 303A14.A, which later appears as the suggested
                // rehandle slot in the drive-empty reply.
                Map<String, ArrayList<String>> positionMap = new HashMap();
                positionMap.put(YC_REQUEST_FIND_POS_FOR_YARD_SHIFT, Lists.newArrayList("303A14.A"));  // Available position (Drop)

                // Installed before any message is sent, so the position reply is already in place
                // when the workflow asks for a yard shift position.
                setBentoResponseMessagePosition(inBootstrap, positionMap);

                // Work instruction 1 moves TEST0000001 from 331A04.A to 303A16.A; the later lift
                // and drop messages send exactly these two slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                assertLogin(context, CHE_720);
                assertBecomeAvailable(context, CHE_720);
                assertReceiveJob(context);

                //Here pretend that the other straddle had dropped the container from its source position
                //so we set the pick position to empty as if it had been correctly executed in parallel
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                // Container 2 now sits at 331A04.B in row 331A, the row the CHE is about to drive
                // to, which is what makes an auto rehandle necessary.
                assertContainerPlan(_containerNaturalKey2, false, context);

                // Each input below names the form returned by the previous reply: empty to origin,
                // auto rehandle, empty at origin, laden to dest, laden at dest, then idle.
                // Reordering the calls breaks that chain.
                assertDriveEmptyToRow(context);
                assertFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            // Dispatches the job and checks the CHE's view of it before it moves.
            private void assertReceiveJob(IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,_workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only work instruction 1 is dispatched, with a null third argument; the follow-up
                // message carries nothing but the CHID and must return the empty-to-origin form
                // naming TEST0000001.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                // Before the CHE reaches the row, container 2 must not yet be held by any CHE.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                assertNotNull(container);
                //Assuming 2nd straddle crane has done its job correctly
                assertNull("no che should currently inventory container", container.getInventoriedByChe());

            }

            // Reports arrival (action B) at row 331A; because container 2 blocks it, the reply
            // switches to the auto-rehandle form and suggests 303A14.A, the slot supplied by the
            // position map.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='331A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);//rh location

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // After arrival the state is EMPTY_AT_ROW; container 2 is still at 331A04.B but is
                // now recorded as inventoried by a CHE.
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                assertEquals("331A04.B", locSlot);
                assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            // The driver reports putting container 2 at 304A16.A instead of the suggested
            // 303A14.A. The checks below show the reported slot is what gets stored, and the reply
            // goes back to the empty-at-origin form for TEST0000001.
            private void assertFirstAutoRehandle(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>  <che CHID='720' action='C'>        <container EQID='TEST0000002'>       <position PPOS='304A16.A'/>    </container>   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);//next rehandle

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                assertEquals("304A16.A", locSlot);
                // After the rehandle drop, container 2 is released and the CHE stays EMPTY_AT_ROW.
                assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            // Lifts (action L) at 331A04.A, the pick slot set by prepareMove, at the centre
            // position; the reply moves on to laden-to-destination.
            private void assertLiftContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='331A04.A' JPOS='CTR' />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            // Reports arrival at row 303A, the row of the destination slot 303A16.A.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>  <che CHID='720' action='B'>    <position PPOS='303A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            // Drops at 303A16.A; the reply returns the CHE to idle and container 1's stored slot
            // must equal that destination.
            private void assertDropContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='303A16.A' JPOS='CTR' />  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                assertEquals("303A16.A", locSlot);

            }
        };

        // Starts the fixture, which runs the execute scenario defined above.
        fixture.initAndExecute();
    }

    /**
     * Test ability to do manual rehandle
     *
     */
    @Test()
    public void testStraddleLiftAndManualRehandleDecking() {
        CacheTemplate fixture = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                //set scenario for modal RH
                IEcn4Context context = inBootstrap.getContext();
                // Work instruction 1 picks from 331A04.C here; container 2 is moved into that same
                // slot just below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, context);
                assertNotNull(container);
                // Writes LOC_SLOT directly on container 2's position object, so 331A04.C is the
                // slot recorded for it.
                Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
                DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
                // Visit state is stored as the enum ordinal widened to long, the same form the
                // reach stacker fields use in the third test.
                Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
                DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());
                // These calls resolve to the one-argument helpers declared in this anonymous
                // class; they shadow the outer two-argument ones and also assert the reply form.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertLiftUnknownContainer(context);
                assertDropWarningWhenStraddleIdle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='720'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='720'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Lifts at 331A04.C from idle without any dispatched job; the reply is the rehandle
            // form and the CHE status becomes REHANDLING.
            private void assertLiftUnknownContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='L'>    <position PPOS='331A04.C' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            // Dropping back at the same slot 331A04.C ends the manual rehandle and returns the CHE
            // to idle.
            private void assertDropWarningWhenStraddleIdle(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>  <che CHID='720' action='D'>    <position PPOS='331A04.C' JPOS='CTR'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }
        };
        fixture.initAndExecute();
    }

    /**
     * Test that a reach stacker selecting a yard job from the job list is sent
     * to auto rehandle the blocking shift container first
     *
     */
    @Test()
    public void testCompleteRehandleShiftAvailable() {
        CacheTemplate fixture = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // CHE 150 is converted to RTG kind before any work is set up.
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
                DomainModelTestUtil.convertCheKind(cheNaturalKey, CheKind.RTG, context);
                //setup work instruction
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "328B08.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "328B08.B", context);

                // Work instruction 1 targets 328B12.A and work instruction 2 targets 328B11.A; the
                // second destination is what the rehandle reply must show at the end.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "328B08.A", _workInstructionKeyHolder1, "328B12.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "328B08.B", _workInstructionKeyHolder2, "328B11.A", context);

                Map<String, ArrayList<String>> positionMap = new HashMap();
                positionMap.put(YC_REQUEST_FIND_POS_FOR_YARD_SHIFT, Lists.newArrayList("303A14.A"));  // Available position (Drop)

                setBentoResponseMessagePosition(inBootstrap, positionMap);

                // Move kinds are written as enum names through toString, unlike the ordinal values
                // used for other fields: instruction 1 becomes YARD and instruction 2 becomes
                // SHFT.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.toString()), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.toString()), context);
                // Order matters: the CHE must be a logged-in, available reach stacker before it
                // can request a job list and select from it.
                prepareReachStacker(context);
                doJobList(context);
                assertAutoRehandleUponDispatch(context);
            }

            private void prepareReachStacker(IEcn4Context inContext) {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(liftChe);
                // Writes the named fields directly with enum ordinals as longs, making CHE 720 a
                // reach stacker in self-complete mode before it logs in.
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.REACHSTACKER.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                loginReachStacker(inContext, liftChe.getShortName());
                becomeAvailableReachStacker(inContext, liftChe.getShortName());
            }

            // Reuses the outer two-argument login, which sends the message and ignores the reply.
            private void loginReachStacker(IEcn4Context inContext, String inCheId) {
                assertLogin(inContext, inCheId);
            }

            // Unlike the outer availability helper, this message includes the UNASSIGNED pool, and
            // only a non-null reply is checked.
            private void becomeAvailableReachStacker(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='" + inCheId + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Requests a job list of size 1 starting at TEST0000001; the reply is not checked, but
            // the server-side job list state it creates is what the selection below relies on.
            private void doJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='3'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                sendRequest(inputMsg, inContext);

            }

            // Selecting TEST0000001 (action A) from the job list must first send the CHE to
            // auto-rehandle the container blocking it.
            private void assertAutoRehandleUponDispatch(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                final String input2609 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                // The follow-up reply lists one piece of work and names TEST0000002, the container
                // to rehandle, rather than the selected one.
                assertMessageRequestResponseXPath(input2609, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(input2609, "//container[@EQID='TEST0000002']", inContext);//the one to rehandle, not which one to dispatch
                // The suggested slot 328B11.A is work instruction 2's destination, not the
                // 303A14.A from the position map, so the blocking container's own shift
                // instruction decides where it goes.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='328B11.A']", inContext);
            }

        };
        fixture.initAndExecute();
    }

    // Sends a login for the given CHE and ignores the reply; callers rely only on the state
    // change.
    private void assertLogin(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inCheId + "'>    <user AVAL='L' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
        sendRequest(inputMsg, inContext);
    }

    // Sends the availability message without a pool and ignores the reply.
    private void assertBecomeAvailable(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>  <che CHID='" + inCheId + "'>    <user AVAL='A' PGRM='CHE' LOGN='1234'/>  </che></message>";
        sendRequest(inputMsg, inContext);
    }

    // Installs canned position replies on the local XD stream provider; the map is reset and then
    // replaced with the given one.
    private void setBentoResponseMessagePosition(Ecn4Bootstrap inBootstrap, Map<String, ArrayList<String>> inBentoResponseMessagePosition) throws IOException {
        IStandardMessenger standardMessenger = inBootstrap.getContext().getStandardMessageManager().getStandardMessenger();
        IStreamProviderFactory xdStreamProviderFactory = standardMessenger.getXdStreamProviderFactory();
        // The cast assumes the factory creates a LocalXdStandardMessageStreamProvider; any other
        // provider type throws ClassCastException here.
        LocalXdStandardMessageStreamProvider streamProvider = (LocalXdStandardMessageStreamProvider) xdStreamProviderFactory.createStreamProvider();
        streamProvider.resetBentoRequestMessageMap();
        streamProvider.setBentoRequestMessageMap(inBentoResponseMessagePosition);

    }

    // Instance fields are read by the anonymous CacheTemplate classes through the enclosing test
    // instance.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);



    // Key of the position map entry used by both tests that install canned position replies.
    private static final String YC_REQUEST_FIND_POS_FOR_YARD_SHIFT = "3";
}
