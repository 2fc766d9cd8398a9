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
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle request response test suite.
 *
 * This test suite will test
 *   XML RDT movement work flow for a straddle che.
 */
@Test(groups = "xmlrdt")
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Container keys shared by every test. Each test builds its own CacheTemplate, so data
     * prepared in one test does not carry into the next one through these fields.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    /**
     * Work instruction keys used both in WorkFlowTestUtil.prepareMove and in dispatch. The
     * dispatch calls only find the prepared instruction if the same holder is passed to both.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Task: two units prepared in the same slot; driving empty to the row leads to an auto rehandle of the second unit.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleBadInventory() {
        // Every step runs inside execute, against the context of the bootstrap that initAndExecute
        // sets up.
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Both units are prepared in slot 331A04.A, with different destinations. The test
                // expects the auto rehandle to name TEST0000002, so the preparation order of the
                // two moves matters.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.A", _workInstructionKeyHolder2, "303A14.A", context);

                // Login, then becoming available, must come before dispatch. Each step sends the
                // same CHE id, 720, which later lookups use as the natural key.
                login(context);

                becomeAvailable(context);

                // This only dispatches; it checks no response despite its name.
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
            }

            private void login(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";
                sendRequest(inputMsg, inContext);
            }


            private void becomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                // Only the first instruction is dispatched. TEST0000002 stays undispatched, which
                // is why driving to the row is expected to produce a rehandle for it rather than a
                // job.
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), null);
            }

            // Driving empty to row 331A must answer with the auto rehandle form. The following
            // 2609 request must return TEST0000002 as the unit to rehandle.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_AUTO_REHANDLE']";
                // Fails unless the response to the drive-empty message matches FORM_AUTO_REHANDLE.
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                String inputMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                String xpathReHandle = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMessage, xpathReHandle, inContext);
            }
        };
        // Runs execute; an exception thrown in any step fails the test.
        ecnCache.initAndExecute();
    }



    /**
     * Task: one unit to move, require-handler mode, the move needs 1 rehandle, auto rehandle completed.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleJoblistDispatchComplete() {
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The unit to move sits in 331A04.A and is planned to 331A06.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A06.A", context);

                // A second unit is placed in 331A04.B, the other position of the same slot. It is
                // given no plan (checked below), so moving TEST0000001 forces exactly one rehandle
                // of it.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                // Guards the setup: if TEST0000002 had a plan, it could be dispatched as a job
                // instead of being offered as a rehandle.
                assertContainerPlan(_containerNaturalKey2, false, context);

                //switch che 720 to the require-handler operating mode
                Map<MetafieldId, Object> cheOptions = new HashMap<MetafieldId, Object>();
                // The mode is stored as the enum ordinal widened to long. Reordering the
                // CheOperatingMode constants changes which mode this selects.
                cheOptions.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(CheNaturalKey.get("720"), cheOptions, context);

                // Steps are order dependent. The CHE must be logged in and available before the
                // job list, and the job list must leave it IDLE/WORKING before dispatch.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchAndAutoRehandle(context);
                assertCompleteAutoRehandle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                //request job list
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                String joblistXPath = "/message[@formId='FORM_JOB_LIST']";
                // The job list request must be answered with FORM_JOB_LIST. The CHE must then sit
                // idle in WORKING status, which is the state dispatch starts from.
                assertMessageRequestResponseXPath(inputMsg, joblistXPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchAndAutoRehandle(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatches only the first instruction to CHE 720. The receive-dispatches request
                // below must then turn into an auto rehandle, not a plain dispatch.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //ReceiveDispatches
                String inputMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String autoRehandleXPath = "/message[@formId='FORM_AUTO_REHANDLE']";
                // The same 2609 request is sent twice. The first checks the form and the second
                // checks the unit, so the rehandle offer must survive a repeated request.
                assertMessageRequestResponseXPath(inputMessage, autoRehandleXPath, inContext);

                String xpathReHandle = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMessage, xpathReHandle, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the offer, the CHE status must have moved from WORKING to REHANDLING.
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void assertCompleteAutoRehandle(IEcn4Context inContext) throws Exception {
                // Action C completes the rehandle, putting TEST0000002 into 331A05.A. That
                // position is asserted at the end of this method.
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "        <container EQID='TEST0000002'>" +
                        "       <position PPOS='331A05.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                String dispatchxPath = "/message[@formId='FORM_DISPATCH']";
                // Completing the rehandle must lead straight into dispatching the original move of
                // TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, dispatchxPath, inContext);

                String xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Status returns to WORKING once the rehandle is done.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String posNo = container.getPosition().getLocSlot();
                // Confirms the completed rehandle really relocated the blocking unit.
                TestCase.assertEquals("331A05.A", posNo);

            }

        };

        ecnCache.initAndExecute();

    }



    /**
     * Task: one unit to move, require-handler mode, the move needs 1 rehandle, auto rehandle cancelled.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandleJoblistDispatchCancel() {
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Same setup as the completion test; only the final step differs.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "331A06.A", context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                assertContainerPlan(_containerNaturalKey2, false, context);

                //switch che 720 to the require-handler operating mode
                Map<MetafieldId, Object> cheOptions = new HashMap<MetafieldId, Object>();
                // Same ordinal-based mode value as in the completion test.
                cheOptions.put(CheBizMetafield.CHE_OPERATING_MODE, (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                DomainModelTestUtil.update(CheNaturalKey.get("720"), cheOptions, context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchAndAutoRehandle(context);
                assertCancelAutoRehandle(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                //request job list
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='' size='6'/>" +
                        "  </che>" +
                        "</message>";
                String joblistXPath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, joblistXPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchAndAutoRehandle(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //ReceiveDispatches
                String inputMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String autoRehandleXPath = "/message[@formId='FORM_AUTO_REHANDLE']";
                assertMessageRequestResponseXPath(inputMessage, autoRehandleXPath, inContext);

                String xpathReHandle = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMessage, xpathReHandle, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(CheStatus.REHANDLING, che.getCheECState().getCheStatusEnum());
            }

            private void assertCancelAutoRehandle(IEcn4Context inContext) throws Exception {
                // Action X cancels the rehandle without naming a container or position.
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'/>" +
                        "    </message>";
                String dispatchxPath = "/message[@formId='FORM_DISPATCH']";
                // Even after cancelling, the response must be the dispatch of TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, dispatchxPath, inContext);

                String xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Cancelling also returns the CHE status to WORKING.
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String posNo = container.getPosition().getLocSlot();
                // After a cancel the blocking unit must stay at its original 331A04.B.
                TestCase.assertEquals("331A04.B", posNo);

            }

        };

        ecnCache.initAndExecute();

    }



    @Test
    public void testStraddleWorkBadDispatch() {
        CacheTemplate ecnCache = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The work assignment is created with an empty instruction list, so CHE 720 holds
                // an assignment with nothing to work.
                DomainModelTestUtil.createWorkAssignment(CheNaturalKey.get("720"), Collections.emptyList(), context);

                //Now che720 should have a WA even if no associated WIs
                assertCheHasWA(context);

                // Login sends no check of its own; the assertion comes only in the availability
                // step.
                login(context);

                //This should clear the che WA since there are no associated WIs
                assertBecomeAvailable(context);
            }

            private void assertCheHasWA(IEcn4Context inContext) {

                WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(workAssignment);
            }

            private void login(IEcn4Context inContext) throws Exception {
                //login
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //become available
                String inputMsg = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                // With no instructions to dispatch, becoming available must answer with FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                // The empty assignment must be gone once the CHE becomes available.
                TestCase.assertNull(workAssignment);
            }

         };
        ecnCache.initAndExecute();

    }
}
