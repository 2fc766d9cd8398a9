package com.talbero.ecn4.equipment.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This suite tests Dynamic VMT Handler for a Straddle Carrier.
 */
@Test(groups = "xmlrdt")
public class DynamicVMTHandlerSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * 720 fetches from 331A04.C and 721 fetches from 331A01.C. 720 reaches its origin first and is
     * left EMPTY_AT_ROW. 721's arrival is then held with "Wait for 720 to clear row" until 720
     * lifts its container. Each helper checks a reply that depends on the form the previous helper
     * left the CHE on, so they run in this order.
     */
    @Test
    public void testVMTMessageWaitForStradEmptyAtRow() {
        // Both properties are set before the template is built, so they are in place for the whole
        // run. System properties are JVM-wide and this test does not clear them, but every test in
        // the suite sets the same two values itself, so none relies on another test having run
        // first.
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        // The strategy is named by a fully qualified class name inside a string, and the compiler
        // does not check it. If that class is renamed or moved, this value and the matching line
        // in every other test must change with it.
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        // The scenario lives in the overridden execute. Its helpers are private methods of this
        // anonymous subclass, so each test has its own copies. Helpers with the same name in
        // different tests are not always identical, for example in the number of arrival reports
        // or in the XPaths they check.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // This context is passed to every helper, to DispatcherDelegate and to every
                // domain lookup, so all messages and state reads in the scenario go through the
                // same cache.
                IEcn4Context context = inBootstrap.getContext();
                // The arguments are the container key, the origin position, the work instruction
                // key holder and the destination. The later messages confirm this order: 720
                // drives empty to 331A04.C to lift, and in the laden test it carries from the
                // second argument to the fourth.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // 721's origin, 331A01.C, shares the 331A prefix with 720's origin, 331A04.C. The
                // wait text checked later names 720 and a row, which ties the two moves together.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);

                // Login leaves each CHE on FORM_UNAVAILABLE and becoming available moves it to
                // FORM_IDLE. The dispatch checks in assertReceiveJob then expect
                // FORM_EMPTY_TO_ORIGIN, so these first three calls set up the forms the later
                // steps are compared against.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assert720DriveEmptyToRow(context);
                // 721 reports at its origin while 720 is still EMPTY_AT_ROW, which is the state
                // assert720DriveEmptyToRow leaves and checks.
                assert721WaitForSC720(context);
                // 720 lifts its container here. After that, 721's display is read again, but 721
                // does not send another arrival.
                assert721WaitForSC720Cleared(context);

            }

            // Each CHE sends an AVAL='L' login with the same LOGN and pool. The CHID is the only
            // difference between the two messages. The reply is expected to put each CHE on
            // FORM_UNAVAILABLE, which is the form assertBecomeAvailable then answers from.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // The XPath is anchored at the root, so it matches only when the reply's top-level
                // message element carries this formId. The same form on a nested element would not
                // match.
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // inputMsg and xPath are reused for 721. Each pair is consumed by the assert call
                // right after it, so overwriting them afterwards does not affect the earlier
                // check.
                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // The AVAL='A' request names FORM_UNAVAILABLE as its formId, which is the form login
            // left the CHE on. A FORM_IDLE reply is what the dispatch step builds on for both
            // CHEs.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // FORM_IDLE is the form each CHE must be on here. The first read after dispatch in
                // assertReceiveJob expects FORM_EMPTY_TO_ORIGIN instead.
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches work instruction 1 to 720 and reads it back before dispatching work
            // instruction 2 to 721. 720's job is therefore already on its CHE when 721 gets its
            // own. Each dispatch is checked by two separate requests, one for the form and one for
            // the container id.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Fetching the instruction by its fixed key and asserting it is non-null confirms
                // prepareMove stored it under that key. Without this check, a missing instruction
                // would first show up as a confusing form mismatch further on.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // One delegate bound to this context is reused for both dispatches in this helper.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The cast makes Arrays.asList build a List<IKeyHolder> rather than a list typed
                // by IKeyHolder<WorkInstruction>. The one-element list carries only 720's
                // instruction.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // A type-2609 message that carries only the CHID is used here to read the CHE's
                // current reply. After dispatch, the root form is expected to be
                // FORM_EMPTY_TO_ORIGIN.
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The identical request is sent a second time because each assert call sends its
                // own request and checks one XPath. The // search matches a container element
                // anywhere in the reply, and TEST0000001 is the id held in _containerNaturalKey1.
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                // 721 is dispatched only after 720's reply already shows FORM_EMPTY_TO_ORIGIN with
                // container TEST0000001.
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // TEST0000002 matches _containerNaturalKey2, the container prepareMove put on work
                // instruction 2. This shows 721 got the second move and not the first.
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 sends an action='B' report at 331A04.C while on FORM_EMPTY_TO_ORIGIN. PPOS
            // equals work instruction 1's origin, and the reply moves 720 to FORM_EMPTY_AT_ORIGIN.
            private void assert720DriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                // The Che is looked up by natural key "720", the same id as the CHID in the
                // messages.
                TestCase.assertNotNull(che);
                // EMPTY_AT_ROW is the state the next helper relies on. 721 is held only while 720
                // sits at the row in this state.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // 721 reports at its own origin, 331A01.C. Unlike 720, it stays on
            // FORM_EMPTY_TO_ORIGIN, is shown "Wait for 720 to clear row", and stays EMPTY_TO_ROW.
            // The report is then sent a second time with the same results, showing that a repeated
            // arrival does not move 721 on while 720 stays at the row.
            private void assert721WaitForSC720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                // The reply keeps 721 on the form it sent, FORM_EMPTY_TO_ORIGIN, rather than
                // moving it to FORM_EMPTY_AT_ORIGIN as 720's arrival did.
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // text() must equal the whole string exactly. Any change to the display wording,
                // spacing or the CHE name breaks this match. The inner double quotes are escaped
                // Java quotes inside the XPath.
                xPath = "//displayMsg[text()=\"Wait for 720 to clear row\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                // EMPTY_TO_ROW, not EMPTY_AT_ROW, shows that the held arrival was not recorded as
                // reaching the row.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                // The second, identical arrival report. It is expected to give the same held reply
                // as the first.
                inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Wait for 720 to clear row\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // The Che is looked up again rather than reusing the earlier reference. The
                // assertion reads the state as stored after the repeated report.
                che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // 720 sends action='L' at 331A04.C with JPOS='CTR' and moves on to FORM_LADEN_TO_DEST.
            // 721 then reads "No Error" without sending a new arrival. This helper checks only
            // that the wait text is gone. It does not check 721's form or job step state.
            private void assert721WaitForSC720Cleared(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // After 720 has left the row laden, 721's display text is expected to have changed
                // from the wait message to this text.
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }
        };
        // The property writes above run before this call, so the whole scenario, from setup
        // onward, sees them.
        template.initAndExecute();
    }

    /**
     * Same moves and first four steps as testVMTMessageWaitForStradEmptyAtRow. The difference is
     * that the dynamic override parameter is written first. With it, 721's arrival while 720 is
     * EMPTY_AT_ROW is accepted rather than held.
     */
    @Test
    public void testVMTMessageWaitForStradEmptyAtRowDynamicOverride() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Turn on Dynamic overrides
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DYN_OVR.getLiteral(), "1");

                // The parameter is written before any move is prepared or message sent, so every
                // reply in this scenario is produced with it on.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assert720DriveEmptyToRow(context);
                // This is where the scenario departs from its base test. 721 is expected to reach
                // its origin instead of waiting for 720.
                assert721EntersRowWith720(context);

            }

            // Same login exchange as the base test: both CHEs end on FORM_UNAVAILABLE.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Moves both CHEs from FORM_UNAVAILABLE to FORM_IDLE, the form dispatch starts from.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Same dispatch and read-back as the base test. 720 gets work instruction 1 with
            // TEST0000001 before 721 gets work instruction 2 with TEST0000002.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Leaves 720 EMPTY_AT_ROW at 331A04.C. In the base test, this is the state that makes
            // 721 wait.
            private void assert720DriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // With overrides on, 721's arrival at 331A01.C gives FORM_EMPTY_AT_ORIGIN, the "No
            // Error" display and EMPTY_AT_ROW. Both CHEs are then recorded at the row together.
            // The base test instead expects FORM_EMPTY_TO_ORIGIN, the wait text and EMPTY_TO_ROW.
            private void assert721EntersRowWith720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                // Both 720 and 721 now hold EMPTY_AT_ROW. The base scenario never reaches this
                // combination.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * 720 carries a container into the 331A area, to 331A04.A, while 721 is sent to fetch from
     * 331A01.C. Once 720 is LADEN_AT_ROW, 721's arrival is held with the same wait text as in the
     * empty case. The hold clears after 720 drops and goes idle.
     */
    @Test
    public void testVMTMessageWaitForStradLadenAtRow() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // This move runs the other way from the empty-row tests. Work instruction 1 starts
                // at 303A16.A and ends at 331A04.A, so 720 enters the 331A row laden.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);

                // Login and availability are combined in one helper here, unlike the first two
                // tests.
                assertLoginAvailable(context);
                assert720LadenToRow(context);
                assert721EmptyToRow(context);
                assert720LadenAtRow(context);
                // 721's arrival is tried only after 720 is already LADEN_AT_ROW. The drop that
                // follows is what releases the hold.
                assert721WaitForSC720(context);

                // 720 drops its container
                assert720DropContainer(context);

            }

            // Sends AVAL='L' and then AVAL='A' for each CHE. Both CHEs are logged in before either
            // is made available, and both end on FORM_IDLE.
            private void assertLoginAvailable(IEcn4Context inContext) throws Exception {

                // Test login message
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Test available message
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches work instruction 1 to 720, reads it back, drives 720 to its origin
            // 303A16.A, lifts the container, and reads the display. 720 leaves this helper on
            // FORM_LADEN_TO_DEST, heading for 331A04.A.
            private void assert720LadenToRow(IEcn4Context inContext) throws Exception {

                // Dispatch WI
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);

                // Message to move
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Drive empty to load ref. Pick up container
                inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A16.A'/>" +
                        "  </che>" +
                        "</message>";
                // PPOS 303A16.A is work instruction 1's origin in this test, so the arrival gives
                // FORM_EMPTY_AT_ORIGIN.
                xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // The lift names the form the previous reply gave and adds JPOS='CTR'. A
                // FORM_LADEN_TO_DEST reply means 720 now carries the container toward its
                // destination.
                inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // 720's display is read once it is laden, before 721 has any job.
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Only dispatches work instruction 2 to 721 and reads it back. No position report is
            // sent here, so 721 stays on FORM_EMPTY_TO_ORIGIN. Its "No Error" display is read
            // while 720 is still laden on the way and not yet at the row.
            private void assert721EmptyToRow(IEcn4Context inContext) throws Exception {
                // A new delegate is created because this helper is separate from the one that
                // dispatched 720.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatch to 721.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                // At this point 720 is not at the row, so nothing holds 721 and its display shows
                // no wait text.
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 reports at its destination, 331A04.A, and moves to FORM_LADEN_AT_DEST.
            // LADEN_AT_ROW is the state that then holds 721. 720's own display is expected to stay
            // clear.
            private void assert720LadenAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.A'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Verify state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The job step state is checked here, not just the form, because the hold on 721
                // is expected to depend on 720 being at the row.
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721's arrival at 331A01.C, sent twice, is held exactly as in the empty-row test. It
            // stays on FORM_EMPTY_TO_ORIGIN with "Wait for 720 to clear row" and EMPTY_TO_ROW.
            // This time the blocker is laden rather than empty.
            private void assert721WaitForSC720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Wait for 720 to clear row\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

                // The repeated report shows that a second arrival does not get past the laden 720
                // either.
                inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Wait for 720 to clear row\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // 720 sends action='D' with JPOS='CTR' at 331A04.A and returns to FORM_IDLE. Both
            // displays then read "No Error". 721 does not send a new arrival, so only its display
            // is checked, not its form or job step state.
            private void assert720DropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                // FORM_IDLE after the drop means 720's move is finished. The next read checks that
                // 721's wait text has gone with it.
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }
        };
        // Runs the laden-row scenario built above.
        template.initAndExecute();
    }

    /**
     * The laden-row scenario with the dynamic override parameter written first. It ends with 721
     * reaching the row while 720 is LADEN_AT_ROW, instead of waiting and then dropping.
     */
    @Test
    public void testVMTMessageWaitForStradLadenAtRowDynamicOverride() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Turn on Dynamic overrides
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.DYN_OVR.getLiteral(), "1");

                // The override parameter is written just above, before the moves are prepared, so
                // all replies in this test see it.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "331A04.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);

                assertLoginAvailable(context);
                assert720LadenToRow(context);
                assert721EmptyToRow(context);
                assert720LadenAtRow(context);
                // This replaces the base test's wait-and-drop steps. No drop by 720 is needed for
                // 721 to get in.
                assert721EntersRowWith720(context);
            }

            // Same combined login and availability as the base laden test.
            private void assertLoginAvailable(IEcn4Context inContext) throws Exception {
                // Test login message
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Test available message
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Takes 720 from dispatch to FORM_LADEN_TO_DEST with container TEST0000001, exactly as
            // in the base test.
            private void assert720LadenToRow(IEcn4Context inContext) throws Exception {

                // Dispatch WI
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);

                // Message to move
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Drive empty to load ref. Pick up container
                inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A16.A'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches work instruction 2 to 721 without a position report. 721 stays on
            // FORM_EMPTY_TO_ORIGIN with no wait text.
            private void assert721EmptyToRow(IEcn4Context inContext) throws Exception {
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Dispatch to 721.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Puts 720 on FORM_LADEN_AT_DEST and LADEN_AT_ROW at 331A04.A. In the base test, this
            // is the state that blocks 721.
            private void assert720LadenAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.A'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Verify state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // With overrides on, 721's arrival at 331A01.C gives FORM_EMPTY_AT_ORIGIN, "No Error"
            // and EMPTY_AT_ROW even though 720 is still LADEN_AT_ROW. The base test expects the
            // wait text and EMPTY_TO_ROW at this point.
            private void assert721EntersRowWith720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                // EMPTY_AT_ROW for 721 alongside LADEN_AT_ROW for 720 shows both recorded at the
                // row together.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * Same moves and steps as testVMTMessageWaitForStradEmptyAtRow, except that login and
     * availability are combined and 721's held arrival is sent only once. 720 reaches 331A04.C
     * first, 721 waits, and the wait clears when 720 lifts.
     */
    @Test
    public void testVMTMessageWaitForRehandleAtRow() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Same origins and destinations as the first test: 720 from 331A04.C and 721 from
                // 331A01.C.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);

                assertLoginAvailable(context);
                assertReceiveJob(context);
                assert720DriveEmptyToRow(context);
                // A single arrival report from 721 here, against two in the first test.
                assert721WaitForSC720(context);
                assert721WaitForSC720Cleared(context);
            }

            // Logs in both CHEs and then makes both available, ending with each on FORM_IDLE.
            private void assertLoginAvailable(IEcn4Context inContext) throws Exception {
                // Test login message
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Test available message
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches and reads back 720's job and then 721's. 721's job is only dispatched
            // after 720's reply shows container TEST0000001.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                // Dispatch to 720
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);

                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Leaves 720 on FORM_EMPTY_AT_ORIGIN and EMPTY_AT_ROW at 331A04.C, the condition the
            // next helper expects to hold 721.
            private void assert720DriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // One arrival by 721 at 331A01.C. It stays on FORM_EMPTY_TO_ORIGIN with the wait text
            // and EMPTY_TO_ROW.
            private void assert721WaitForSC720(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Wait for 720 to clear row\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Verify the job step state got updated for the CHE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // 720 lifts at 331A04.C with JPOS='CTR' and moves to FORM_LADEN_TO_DEST. 721's display
            // is then expected to read "No Error" with no further report from 721.
            private void assert721WaitForSC720Cleared(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * Sets up load moves to a vessel served by crane K31. 720 is the only CHE logged in, and its
     * is the only job dispatched. After 720 lifts and reaches K31 laden, its display is expected
     * to read "Go to crane". The work execution is checked to name 720 for fetch and carry and K31
     * for put.
     */
    @Test
    public void testVMTMessageGoToCrane() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // prepareData runs before prepareCrane here, and the other crane tests vary this
                // order. The two touch different fields of the work queue (TYPE and
                // FIRST_RELATED_SHIFT), so neither overwrites the other's value.
                prepareData(context);
                // POW_K31_NK names the point of work. prepareCrane also uses its value as the
                // crane CHE's name.
                prepareCrane(context, POW_K31_NK);

                // Only 720 logs in and becomes available in this scenario. Work instruction 2 is
                // prepared but never dispatched.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assert720GoToCrane(context);

            }

            // This login reply is only checked for being non-null. Its form is not tested here,
            // unlike the row tests.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // sendRequest returns the parsed reply as a JDOM Document. A null here means no
                // reply was produced.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                // As with login, only the presence of a reply is checked after the availability
                // request.
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            // Dispatches work instruction 1 to 720, reads the form and container back, then checks
            // the CHE names on the instruction's work execution.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // workInstruction was fetched before dispatch. These checks rely on that same
                // object showing the names the dispatch set.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertEquals("720", workExecution.getFetchCheName());
                // "K31" is the name of the crane CHE that prepareCrane linked to point of work
                // K31. This shows the put step is assigned to that crane.
                TestCase.assertEquals("K31", workExecution.getPutCheName());
                TestCase.assertEquals("720", workExecution.getCarryCheName());
            }

            // 720 reaches 331A04.C empty, and the reply moves it to FORM_EMPTY_AT_ORIGIN.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // The lift at 331A04.C with JPOS='CTR' puts 720 on FORM_LADEN_TO_DEST, heading for the
            // crane.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 reports at K31, which is used as a position, while laden. It gets
            // FORM_LADEN_AT_DEST and then the "Go to crane" display. No other CHE is at the crane,
            // so nothing holds 720 back.
            private void assert720GoToCrane(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Go to crane\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

            }
            // Prepares both moves and turns them into load moves for vessel TESTVSL with sequences
            // 1 and 2. It also sets the work queue's TYPE. The crane tests rely on this data to
            // order 720 ahead of 721 at K31.
            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "VESSEL???", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "VESSEL???", inContext);

                // Each instruction gets prioritization 'D' before its other fields are written,
                // and both instructions get the same value.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                // The four fields go into one map so that each instruction is updated in a single
                // call.
                Map <MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // Sequence 1 for work instruction 1 and 2 for work instruction 2. In the two-CHE
                // crane tests, 721, which carries work instruction 2, is told to pull up and wait
                // or to follow 720.
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                // TESTVSL matches the VESSEL_CODE that prepareCrane writes on the crane. That link
                // ties these load moves to crane K31.
                values.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                Map <MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
                values2.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values2.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values2.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values2, inContext);

                // The work queue is found by the _workQueueNaturalKey field and its TYPE is set to
                // 1L. prepareCrane later sets a different field on the same queue.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, 1L), inContext);

            }
        };
        template.initAndExecute();
    }


    /**
     * Both CHEs lift and head to crane K31. 721 arrives first and is told "Pull up and wait". When
     * 720 arrives, 720 gets "You're Next!" and 721 gets "Follow CHE 720". A drop attempt by 721 at
     * K31 is then expected to leave it on FORM_LADEN_AT_DEST, still following.
     */
    @Test
    public void testVMTMessagePullUpAndWaitYouAreNext() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Here the crane is prepared before the move data, the reverse of
                // testVMTMessageGoToCrane.
                prepareCrane(context, POW_K31_NK);

                prepareData(context);

                assertLoginAvailable(context);
                assertReceiveJob(context);
                assert720EmptyToRow(context);
                assert720LiftContainer(context);
                assert721EmptyToRow(context);
                assert721LiftContainer(context);

                // Runs last, once both CHEs are laden and 721 is already waiting at K31.
                assert720YouAreNext(context);

            }

            // Logs in both CHEs, then makes both available. Each ends on FORM_IDLE.
            private void assertLoginAvailable(IEcn4Context inContext) throws Exception {
                // Test login message
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Test available message
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches work instruction 1 to 720 and work instruction 2 to 721. Each is checked
            // for FORM_EMPTY_TO_ORIGIN and its own container id before the next step.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Dispatch to 720
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Dispatch to 721.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 reaches 331A04.C and gets FORM_EMPTY_AT_ORIGIN. No job step state is checked
            // here.
            private void assert720EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 lifts with JPOS='CTR' and is put on FORM_LADEN_TO_DEST. It does not travel to
            // the crane until assert720YouAreNext.
            private void assert720LiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 reaches 331A01.C and gets FORM_EMPTY_AT_ORIGIN. 720 has already lifted and left
            // its origin, so no row wait is expected.
            private void assert721EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 lifts and goes on to K31 before 720 does. It is expected to show "Pull up and
            // wait" at the crane while 720, whose instruction has sequence 1, is still on its way.
            private void assert721LiftContainer(IEcn4Context inContext) throws Exception {
                // Lift the container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A01.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // Bring to crane
                inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                // Reaching K31 still gives FORM_LADEN_AT_DEST, even though 721 is not yet allowed
                // to go first.
                xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Pull up and wait\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 arrives at K31 after 721. 720 is told "You're Next!" and 721 switches to "Follow
            // CHE 720". 721 then sends action='D' at K31 without a JPOS attribute. The reply keeps
            // it on FORM_LADEN_AT_DEST and it is still told to follow 720.
            private void assert720YouAreNext(IEcn4Context inContext) throws Exception {
                // Bring to crane
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The apostrophe in the display text sits inside an XPath string that uses double
                // quotes, so it needs no escaping there.
                xPath = "//displayMsg[text()=\"You're Next!\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Follow CHE 720\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Drop container
                inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                // FORM_LADEN_AT_DEST after the drop request shows 721 is still on the
                // laden-at-destination form. The override variant instead expects FORM_IDLE for a
                // drop that also carries JPOS='CTR'.
                xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Follow CHE 720\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Same load-move fields as the other crane tests. The difference is that prepareMove
            // is given 303A16.A and 303A12.A as destinations rather than "VESSEL???".
            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", inContext);

                // Both instructions get the same prioritization value, so the sequence numbers
                // below are what set them apart.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map <MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                Map <MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
                values2.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values2.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values2.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values2, inContext);

                // The work queue's TYPE is set after prepareCrane has already linked a shift to
                // this queue, because prepareCrane runs first in this test.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, 1L), inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * The pull-up scenario with the dynamic override parameter written inside prepareData. It
     * reaches the same "You're Next!" and "Follow CHE 720" displays. After that, 721's drop at K31
     * with JPOS='CTR' is accepted and 721 goes idle while 720 is still at the crane.
     */
    @Test
    public void testVMTMessagePullUpAndWaitYouAreNextDynamicOverride() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareCrane runs before prepareData, so the override parameter written in
                // prepareData is set after the crane is configured but before any message is sent.
                prepareCrane(context, POW_K31_NK);

                prepareData(context);

                // The helpers up to assert721LiftContainer follow the base pull-up test exactly.
                // Only the final step differs.
                assertLoginAvailable(context);
                assertReceiveJob(context);
                assert720EmptyToRow(context);
                assert720LiftContainer(context);
                assert721EmptyToRow(context);
                assert721LiftContainer(context);

                // With dynamic overrides on, 721 may drop while 720 is still at the crane.
                assert721DropsBefore720(context);
            }

            // Logs in both CHEs, then makes both available, leaving both on FORM_IDLE.
            private void assertLoginAvailable(IEcn4Context inContext) throws Exception {
                // Test login message
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                //Test available message
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches and reads back both jobs, 720's first. The checks are the same as the
            // base test's.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Dispatch to 720
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Dispatch to 721.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 reaches 331A04.C and gets FORM_EMPTY_AT_ORIGIN.
            private void assert720EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 lifts with JPOS='CTR' and moves to FORM_LADEN_TO_DEST.
            private void assert720LiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 reaches 331A01.C and gets FORM_EMPTY_AT_ORIGIN.
            private void assert721EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 lifts, arrives at K31 ahead of 720, and is told "Pull up and wait". The override
            // parameter does not change this step.
            private void assert721LiftContainer(IEcn4Context inContext) throws Exception {
                // Lift the container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A01.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // Bring to crane
                inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Pull up and wait\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720's arrival gives the same displays as in the base test. 721's drop at K31
            // includes JPOS='CTR' and, with overrides on, moves 721 to FORM_IDLE with "No Error".
            // The base test expects 721 to stay on FORM_LADEN_AT_DEST and keep following 720.
            private void assert721DropsBefore720(IEcn4Context inContext) throws Exception {
                // 720 arrives at the crane
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"You're Next!\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Follow CHE 720\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Drop container
                inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='K31'  JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // FORM_IDLE means 721 finished its move while 720, whose instruction has sequence
                // 1, had not yet dropped.
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Writes the dynamic override parameter first, then builds the same load-move data as
            // the base test. The destinations passed to prepareMove here are "VESSEL???".
            private void prepareData(IEcn4Context inContext) {
                // Turn on Dynamic overrides
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.DYN_OVR.getLiteral(), "1");

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "VESSEL???", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "VESSEL???", inContext);

                // Both instructions share prioritization 'D', so SEQUENCE 1 and 2 are what order
                // 720 ahead of 721.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map <MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                Map <MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
                values2.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values2.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values2.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values2, inContext);

                // The work queue's TYPE is written after prepareCrane has linked a shift to the
                // queue. The two updates set different fields.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, 1L), inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * 720 lifts and arrives at K31 first. 721 then lifts and arrives at K31 and is told "Follow
     * CHE 720". 720's own display is not checked.
     */
    @Test
    public void testVMTMessageFollowSC() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData runs before prepareCrane here, as in testVMTMessageGoToCrane.
                prepareData(context);
                prepareCrane(context, POW_K31_NK);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assert720LadenAtQuay(context);
                assert721EmptyToRow(context);
                assert721LiftContainer(context);
                // The last step only reads 721's display after its arrival. No drop is attempted
                // in this base test.
                assert721FollowSC720(context);

            }

            // Logs in both CHEs. Each reply is expected on FORM_UNAVAILABLE.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Moves both CHEs from FORM_UNAVAILABLE to FORM_IDLE.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches work instruction 1 to 720, then work instruction 2 to 721. Each is
            // checked for FORM_EMPTY_TO_ORIGIN and for its own container id.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Dispatch to 720
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Dispatch to 721.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Takes 720 through its origin, the lift and the arrival at K31 in one helper. Each
            // step checks only the form, ending on FORM_LADEN_AT_DEST. No display is read, so
            // 720's crane message is not tested here.
            private void assert720LadenAtQuay(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // Lift the container
                inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // Bring to crane
                inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                // 720 is at K31 laden before 721 has even reached its origin, so 721 arrives
                // second.
                xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 reaches 331A01.C and gets FORM_EMPTY_AT_ORIGIN. 720 has already left the row.
            private void assert721EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 lifts with JPOS='CTR' and moves to FORM_LADEN_TO_DEST. It reports at the crane
            // only in the next helper.
            private void assert721LiftContainer(IEcn4Context inContext) throws Exception {
                // Lift the container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A01.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 reports at K31 and gets FORM_LADEN_AT_DEST. Its display is "Follow CHE 720"
            // because 720, with sequence 1, is already at the crane.
            private void assert721FollowSC720(IEcn4Context inContext) throws Exception {
                // Bring to Crane (720's position)
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Follow CHE 720\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Same load-move data as testVMTMessageGoToCrane: "VESSEL???" destinations,
            // prioritization 'D', sequences 1 and 2, location TESTVSL, and work queue TYPE 1L.
            private void prepareData(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "VESSEL???", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "VESSEL???", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map <MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                Map <MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
                values2.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values2.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values2.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values2, inContext);

                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, 1L), inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * The follow scenario with the dynamic override parameter written in prepareData. 721 is still
     * told to follow 720 at K31, but its drop with JPOS='CTR' is accepted. 721 goes idle ahead of
     * 720.
     */
    @Test
    public void testVMTMessageFollowSCDynamicOverride() {
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING, "true");
        System.setProperty(COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY, "com.talbero.ecn4.equipment.impl.LoadSequenceStraddleQueuingStrategy");
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // prepareData writes the override parameter before prepareCrane and before any
                // message, so every reply in this test sees it.
                prepareData(context);
                prepareCrane(context, POW_K31_NK);

                // The steps up to assert721LiftContainer repeat the base follow test. Only the
                // final helper differs.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assert720LadenAtQuay(context);
                assert721EmptyToRow(context);
                assert721LiftContainer(context);

                // With dynamic overrides on, 721 drops its container ahead of 720.
                assert721DropsAheadOf720(context);
            }

            // Logs in both CHEs and expects FORM_UNAVAILABLE for each.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Makes both CHEs available. Each reply is expected on FORM_IDLE.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                //Test success
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Dispatches and reads back 720's job and then 721's, checking containers TEST0000001
            // and TEST0000002.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {

                // Dispatch to 720
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder1), null);


                //Test success
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Dispatch to 721.
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList((IKeyHolder)_workInstructionKeyHolder2), null);

                //Test success
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 720 reaches its origin, lifts and arrives at K31. Each step checks only the form,
            // and 720 ends on FORM_LADEN_AT_DEST.
            private void assert720LadenAtQuay(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // Lift the container
                inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // Bring to crane
                inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 reaches 331A01.C and gets FORM_EMPTY_AT_ORIGIN.
            private void assert721EmptyToRow(IEcn4Context inContext) throws Exception {
                // Drive empty to container ref.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 lifts with JPOS='CTR' and moves to FORM_LADEN_TO_DEST.
            private void assert721LiftContainer(IEcn4Context inContext) throws Exception {
                // Lift the container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='L'>" +
                        "    <position PPOS='331A01.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // 721 arrives at K31 and is told "Follow CHE 720", as in the base test. It then sends
            // action='D' with JPOS='CTR'. With overrides on, it moves to FORM_IDLE with "No Error"
            // while 720 is still laden at the crane.
            private void assert721DropsAheadOf720(IEcn4Context inContext) throws Exception {
                // Bring to Crane (720's position)
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='K31'/>" +
                        "  </che>" +
                        "</message>";
                String xPath = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"Follow CHE 720\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);

                // Drop container
                inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='721' action='D'>" +
                        "    <position PPOS='K31' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // FORM_IDLE after the drop is the override-only outcome that the base follow test
                // never reaches.
                xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>";
                xPath = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Writes the override parameter before preparing the moves, then builds the same
            // load-move data as the base test.
            private void prepareData(IEcn4Context inContext) {
                // Turn on Dynamic overrides
                DomainObjectHandlerTestUtil.setSharedParameterValue(inContext, "ECPRM1", EcParameter.DYN_OVR.getLiteral(), "1");

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "VESSEL???", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "VESSEL???", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Map <MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);

                Map <MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
                values2.put(WorkInstructionBizMetafield.SEQUENCE, 2L);
                values2.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
                values2.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
                values2.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(_workInstructionKeyHolder2, values2, inContext);

                // The work queue is looked up by the shared natural key, and its TYPE is updated
                // before prepareCrane runs in this test.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
                DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.TYPE, 1L), inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * Sets point of work K31 to the OPTIMIZE dispatch mode. It also gives the crane CHE named
     * after the point of work that point of work and vessel code TESTVSL. Finally, it starts the
     * first work shift owned by the point of work now and links it to the work queue. If the point
     * of work or crane is missing, the method fails at its assertNotNull. If no shift matches, it
     * returns without linking one.
     */
    private void prepareCrane(IEcn4Context inContext, PointOfWorkNaturalKey inPointOfWorkNaturalKey) {

        // The point of work is looked up first because both the crane update and the shift match
        // below use it.
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inPointOfWorkNaturalKey, inContext);
        assertNotNull(pointOfWork);
        // The mode is stored as the enum ordinal cast to long. The number written therefore
        // depends on OPTIMIZE's position in PowDispatchMode, and reordering that enum changes it.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.OPTIMIZE.ordinal()), inContext);

        // The crane CHE is found by the point of work's own value, so for POW_K31_NK it is the CHE
        // named "K31". That is the name the go-to-crane test expects as the put CHE.
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);
        // The point of work's key and the vessel code are written in two separate single-field
        // updates. The vessel code must match the LOC_ID "TESTVSL" that prepareData writes on the
        // instructions.
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.POW, pointOfWork.getKey()), inContext);
        DomainModelTestUtil.update(crane, Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"), inContext);


        // The mapper is held in a final local so the anonymous action below can use it.
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
        // The read runs inside run, which puts the list of all shifts into the result. Nothing is
        // read until execute is called further down.
        AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        // The work queue is looked up and asserted before the shifts are read, so a missing queue
        // fails before any shift is changed.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_workQueueNaturalKey, inContext);
        assertNotNull(workQueue);

        // throwExceptionIfExists comes before getResultValue, so a failure inside the action
        // surfaces here rather than as a missing or null list.
        ActionResult<List<WorkShift>> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        List<WorkShift> shifts = actionResult.getResultValue();
        WorkShift workShift;
        Date shiftStartTime;

        // When the read returns null, or no shift is owned by this point of work, no shift gets a
        // start time and the queue gets no FIRST_RELATED_SHIFT. The method still returns normally.
        if (shifts != null) {
            // Start the first shift owned by the crane's point of work now and link it to the work queue
            for (WorkShift shift : shifts) {
                // equalsByKey compares the shift's owning point of work to K31 by key rather than
                // by object identity.
                if (pointOfWork.equalsByKey(shift.getOwnerPow())){
                    workShift = shift;
                    // The start time is taken from the clock at setup, so the shift begins when
                    // the test runs.
                    shiftStartTime = new Date();

                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, shiftStartTime), inContext);
                    // Start time and duration are written in separate updates on the same shift.
                    // The duration value is 3600L.
                    DomainModelTestUtil.update(workShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);

                    // Links the queue to the shift by the shift's key. This field is separate from
                    // the TYPE field that prepareData sets on the same queue.
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);
                    // Only the first shift owned by the point of work is started and linked. Any
                    // later matches are left unchanged.
                    break;
                }
            }
        }
    }

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Fixed work instruction keys. Every test passes them to prepareMove and then looks the
     * instructions up and dispatches them by these same keys.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    /**
     * The work queue's natural key. prepareData sets its TYPE and prepareCrane links it to the
     * started shift.
     */
    private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");

    /**
     * The point of work used as the crane in the crane tests. Its value also names the crane CHE
     * and appears as PPOS='K31' in the arrival messages.
     */
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");

    /**
     * Key of the system property holding the queuing strategy class name. Every test sets it to
     * LoadSequenceStraddleQueuingStrategy.
     */
    private static final String COM_NAVIS_ECN4_EQUIPMENT_QUEUING_STRATEGY = "com.talbero.ecn4.equipment.QUEUING_STRATEGY";
    /**
     * Key of the system property that every test sets to "true" before running its scenario.
     */
    private static final String COM_NAVIS_ECN4_EQUIPMENT_USE_VMT_MESSAGING = "com.talbero.ecn4.equipment.USE_VMT_MESSAGING";
}
