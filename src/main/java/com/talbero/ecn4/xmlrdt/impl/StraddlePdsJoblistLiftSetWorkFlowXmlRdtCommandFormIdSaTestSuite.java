/*
 * Drives the CHE with id 720 through scripted sequences of XML request messages inside a
 * CacheTemplate run. After each step it checks the reply's formId and content with XPath, then
 * reads the Che, Container, WorkInstruction and WorkExecution objects back from the context. Each
 * test builds an anonymous CacheTemplate whose execute method calls private steps in a fixed
 * order: setup, login, become available, then job list, dispatch, lift and drop variants such as
 * rehandles, unknown or invalid slot drops and auto rehandles. The steps share state only through
 * the context, so each step expects the form and CHE state left by the one before it.
 */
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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.ArrayList;
import java.util.Collections;
import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.HashMap;
import java.util.Map;
import java.io.IOException;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.xml.sax.SAXException;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import org.jdom.Document;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import java.util.Arrays;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.xpscache.ContainerArgoBizMetafield;


/**
 * Walks a straddle carrier through login, availability, job list, dispatch,
 * lift and drop, then checks the resulting events and domain state.
 */
@Test(groups = "xmlrdt")
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Natural key of the CHE whose id 720 appears as CHID in every message. Each setup looks the
     * CHE up through this key and asserts it is not null, so the CHE must already exist in the
     * data that TestConfiguration.DEFAULT loads. Otherwise every test stops in setup before any
     * message is sent.
     */
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

    /**
     * Container TEST0000001 is the one each test plans a move for through prepareMove. The job
     * list requests name it in fromEQID, the dispatch requests select it by EQID, and most XPath
     * checks expect it in the reply to the type 2609 message.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * Holds the key of the first work instruction. prepareMove is given this holder when planning
     * container 1's move. Later checks call getKey on it to fetch that WorkInstruction and read
     * its WorkExecution, so the lookups always land on container 1's move.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
            WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Container TEST0000002 is the second container in the swap, rehandle and auto rehandle tests.
     * In the swap test it gets its own planned move. In the rehandle tests only its slot is set,
     * to 331A02.A, and its work instruction's container keys are overwritten.
     */
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Key of the second work instruction. Only the swap test plans a move under it. The rehandle
     * tests fetch it directly by this key and assert it is not null, so the instruction must
     * already exist in the loaded data for those tests to pass setup.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  /**
   * Used only by the bad inventory test. There it is placed at 331A04.B and is later offered as
   * the second auto rehandle, after container 4.
   */
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
  /**
   * Used only by the bad inventory test. createContainerIfNotInDatabase creates it at 331A04.C,
   * and it is the first container the auto rehandle sequence offers.
   */
  private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

    /**
     * This is the only test in the file that also collects EcEvents. It follows the full path with
     * an explicit job selection: login, availability, job list, dispatch, lift at the planned
     * origin and drop at the planned destination. It then checks the event types in order.
     */
    @Test
    public void testStradPdsLiftSetJobListWorkFlow() {
        // The anonymous subclass defines the steps, and nothing runs until initAndExecute at the
        // end of the method. The helpers are private to this subclass, so each test carries its
        // own copy of login, availability and the other steps, and changing one test's step does
        // not affect the others.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // The context is the only object handed to each step. Every message send and every
                // domain lookup below goes through it.
                IEcn4Context context = inBootstrap.getContext();
                // Preperations
                prepareData(context);
                // attach EcEvent transaction hooks
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                // attach is called after prepareData, so the pool, dispatch mode, zone and move
                // changes happen before the listener is attached. Only the work from the login
                // message onward happens while it listens.
                listener.attach();

                // Set CHE State to -- login
                assertLogin(context);

                // Set CHE State to -- become available
                assertBecomeAvailable(context);

                // Get Joblist
                assertJobList(context);

                // Dispatch Job
                assertDispatchJob(context);

                // do Pds lift
                assertPdsLiftContainer(context);

                // do drop
                assertDropContainer(context);

                // Wait for the events
                final boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        // The check passes only when exactly five events have been recorded, one
                        // for each expected type. With fewer it keeps returning false, and
                        // waitForEvent keeps polling until its limits run out.
                        return events.size() == 5;
                    }
                }, 100, 1000);
                // eventsSet is false when the check never returned true within waitForEvent's
                // limits. This assertion then fails before the list is indexed, instead of the
                // test failing with an index error on events.get.
                TestCase.assertTrue("EcEventsSize", eventsSet);
                // The listener is detached after the wait and before the list is read. Nothing new
                // can then be appended while the five entries are checked by position.
                listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();

                // Events:LGON, AVAL, DSPT, LIFT, DROP
                EcEvent event1 = events.get(0);
                // The events are checked by index, so the assertions fix their order as well as
                // their presence. The job list request produces no entry of its own between AVAL
                // and DSPT; otherwise the count of five would not be reached with these types.
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                TestCase.assertEquals("DSPT", event3.getTypeDescription());

                EcEvent event4 = events.get(3);
                TestCase.assertEquals("LIFT", event4.getTypeDescription());

                EcEvent event5 = events.get(4);
                TestCase.assertEquals("DROP", event5.getTypeDescription());
            }


            // Sends the login request with AVAL='L' and pool UNASSIGNED, the same pool prepareData
            // gave the CHE. The reply must carry formId FORM_UNAVAILABLE, which is the formId the
            // next step puts on its own request.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                // The helper is given the request, an XPath and the context. This XPath is
                // absolute, anchored on /message, so it tests only the root element's formId. The
                // // forms used later match an element anywhere in the reply.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            // Same user and LOGN as the login message, now with AVAL='A'. The expected FORM_IDLE
            // reply is the formId the job list request carries next, so these steps only make
            // sense in this order.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            // Asks for a job list starting from TEST0000001 with size 1 and expects FORM_JOB_LIST.
            // The CHE must then be WORKING overall while its job step is still IDLE, because no
            // job has been selected yet.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <joblist fromEQID='TEST0000001' size='1'/>" +   // fromEQID is input
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);

                // The same variable is reused for the short type 2609 message that carries only
                // the CHID. The following XPath checks run against the reply to that message, not
                // against the job list reply above.
                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // totalCnt of 1 matches the single move prepareData plans for container 1. If
                // setup planned more moves visible to this CHE, this check would have to change.
                assertMessageRequestResponseXPath(inputMsg,
                        "//joblist[@totalCnt='1']",
                        inContext);

                // The CHE is fetched again by natural key after the messages instead of reusing
                // the object from prepareData. The job step and status assertions therefore read
                // what the handlers left in the context.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Selects TEST0000001 from the job list with action='A' and expects FORM_DISPATCH. The
            // type 2609 replies must then show one work item for that container, with the origin
            // 331A04.A and the destination 303A16.A that prepareMove was given.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // Each XPath is checked in its own request and reply round, so the four checks
                // confirm presence only. None of them proves that the two positions sit inside the
                // same work element.
                assertMessageRequestResponseXPath(inputMsg,
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//position[@PPOS='331A04.A']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//position[@PPOS='303A16.A']",
                        inContext);
            }

            // Lifts at the planned origin 331A04.A with SPOS='2' and JPOS='CTR' and gets
            // FORM_DISPATCH_LIFTED. The unknown lift tests lift at EA0502.1 instead, which no
            // setup names, and get FORM_CONFIRM_CONTAINER.
            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // After the lift the reply still holds one work item with the same container and
                // both slots. The lift therefore leaves the move open, and it only ends with the
                // drop.
                assertMessageRequestResponseXPath(inputMsg,
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//position[@PPOS='331A04.A']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//position[@PPOS='303A16.A']",
                        inContext);

                // After the lift this test only checks that the CHE still resolves. No job step is
                // asserted at this point, unlike
                // testStradPdsUnknownLiftConfirmRehandleJobListWorkFlow, which expects
                // LADEN_TO_ROW after a lift at the origin.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }    private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                // The container is read before the drop so its slot can be asserted to still be
                // the origin. The same instance is asserted again after the drop without a new
                // lookup, so the second check relies on this object reflecting the update.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // A job list was read earlier in this run, and the drop answers FORM_JOB_LIST.
                // testStraddlePdsManualRehandleWorkFlow never reads a job list, and its drop
                // answers FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                // The work instruction is looked up by the key in the holder that prepareMove
                // received. It is therefore the instruction for container 1's move, and its
                // WorkExecution records who handled each stage.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                String fetchCheName = workExecution.getFetchCheName();
                // CHE 720 both lifted and dropped the container, so fetch, carry and put are each
                // expected to name 720.
                TestCase.assertEquals("720", fetchCheName);
                String carryCheName = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryCheName);
                String putCheName = workExecution.getPutCheName();
                TestCase.assertEquals("720", putCheName);
            }


            // Setup runs before the listener is attached and before any message. It moves CHE 720
            // into pool UNASSIGNED, sets the UNASSIGNED point of work to MANUAL dispatch, creates
            // a CHE zone, plans container 1 from 331A04.A to 303A16.A and sets that instruction's
            // prioritization to 'D'.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // Change pool to Unassigned.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pow);
                // DISPATCH_MODE is given the enum ordinal cast to long. The stored number
                // therefore follows the declaration order of the PowDispatchMode constants, and
                // reordering that enum would change what MANUAL writes here.
                DomainModelTestUtil.update(pow,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // Each prepareData in this file calls createNewCheZone after the pool and dispatch
                // mode updates and before prepareMove.
                DomainModelTestUtil.createNewCheZone(inContext);

                // prepareMove takes the container key, the origin slot, the work instruction
                // holder and the destination slot. Every later lift, drop and XPath in this test
                // names these same two slots, so changing them here means changing those messages
                // too.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);


            }

        };

        // Nothing in the template body runs until this call. initAndExecute drives the overridden
        // execute, which runs the steps above in order.
        template.initAndExecute();
    }

    /**
     * Same route as the first test, but no job selection message is sent. After the job list the
     * CHE lifts straight away at 331A04.A and still gets FORM_DISPATCH_LIFTED. No events are
     * collected, and no WorkExecution is checked.
     */
    @Test
    public void testStradPdsLiftCtrJobListWithoutDispatchWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                // The setup here is the same as in the first test, so only the missing dispatch
                // step separates the two runs.
                prepareData(context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                // The lift follows the job list step directly. It is the first message after the
                // job list that names container 1's origin slot.
                assertPdsLiftContainer(context);

                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                // che logs in
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // che becomes available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // che requests a job list
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // there exist a joblist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);

                // che state is working, jobStepState is idle
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                // che lift action to position
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // No type 2630 selection was sent in this test, yet the lift at the planned origin
                // gets the same FORM_DISPATCH_LIFTED reply as in the test that selected the job
                // first.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // there exist a work. work count = 1
                // there exist a work container
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                // Only the origin is checked after this lift. The destination 303A16.A is not
                // asserted in this test's lift step.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);

                // che is still present
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // container is still at its original slot 331A04.A
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // che drop move action to position
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The drop gives the same FORM_JOB_LIST reply as in the first test, even though
                // this CHE never sent the job selection message.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // container slot location is change, container is new dest slot 303A16.A

                TestCase.assertEquals("303A16.A", container.getLocSlot());

                // che jobStepState is idle
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // This test ends at the job step. The WorkExecution stage names that the first
                // test checks are not read here.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Plans a single move, so the job list step can expect totalCnt 1. The pool, dispatch
            // mode and zone changes are made in the same order as in the first test's setup.
            private void prepareData(final IEcn4Context inContext) {
                // set che Pool to UNASSIGNED pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // set up unassigned point of work dispatch mode to MANUAL
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // create new Che zone
                DomainModelTestUtil.createNewCheZone(inContext);

                // create move from 331A04.A to 303A16.A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                // set Prioritization value to D
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

    /**
     * Swap test. Container 1 is dispatched, but the CHE then lifts container 2 at 331A02.A. The
     * replies switch to container 2's own planned move to 303A12.A. After container 2 is dropped
     * there, the job list still reports one job.
     */
    @Test
    public void testStradPdsSwapOnLiftJobListWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                // Two moves are planned here, one per work instruction holder. The later steps
                // read which of them the single work item shows.
                prepareData(context);

                assertLogin(context);

                assertBecomeAvailable(context);

                // assertJobList still expects totalCnt 1 even though prepareData plans two moves
                // in this test.
                assertJobList(context);

                assertDispatchJob(context);

                assertLiftOtherContainer(context);

                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                // che logs in
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // che becomes available
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // che requests a job list
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // there exist a joblist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);

                // che state is working, jobStepState is idle
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                // select job
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // The dispatch step selects container 1, not container 2. The later lift at
                // 331A02.A is what brings container 2 into play.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // there exist a work, work count = 1
                // there exist a work container
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                // lift other container to position
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The lifted container is not the dispatched one, yet the reply is
                // FORM_DISPATCH_LIFTED rather than a rehandle. Container 2 has its own move
                // planned by prepareMove in this test.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // there exist a work. work count = 1
                // there exist a work container
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                // The single work item now names TEST0000002 and both of its planned slots,
                // 331A02.A and 303A12.A. It has taken container 1's place while the count stays at
                // 1.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A02.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A12.A']", inContext);

                // che is still present
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // container is still at its original slot 331A02.A
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                // The slot checked before the drop is the one container 2 reached through its
                // prepareMove call; this test makes no separate slot update.
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                // che drop move action to position
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A12.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // After dropping container 2 at its destination the reply is the job list again,
                // not idle. One of the two planned moves is still open.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // there exist a joblist
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);

                // container slot location is change, container is new dest slot 303A12.A

                TestCase.assertEquals("303A12.A", container.getLocSlot());

                // che jobStepState is idle
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The job step returns to IDLE even though the dispatched container 1 was never
                // lifted.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Plans both moves, container 1 from 331A04.A to 303A16.A and container 2 from
            // 331A02.A to 303A12.A, each under its own holder. Both instructions get
            // prioritization 'D' after both moves exist.
            private void prepareData(final IEcn4Context inContext) {
                // set che Pool to UNASSIGNED pool
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // set up unassigned point of work dispatch mode to MANUAL
                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // create new Che zone
                DomainModelTestUtil.createNewCheZone(inContext);

                // create moves from 331A04.A to 303A16.A and from 331A02.A to 303A12.A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                // The second move uses the second key holder. The lift and drop messages later
                // name exactly 331A02.A and 303A12.A, which must match these arguments.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A02.A", _workInstructionKeyHolder2, "303A12.A", inContext);

                // set Prioritization value to D
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Both instructions get the same 'D' value, so nothing in this setup separates
                // them by prioritization.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder2, 'D', inContext);
            }
        };

        template.initAndExecute();
    }

  /**
   * Manual rehandle after a job list. Container 2 is placed at 331A02.A without a planned move,
   * and the second instruction's container keys are overwritten. Lifting at 331A02.A then gives
   * FORM_REHANDLE, and dropping at 303A12.A returns FORM_JOB_LIST. Container 1's listed job is
   * never dispatched.
   */
  @Test
  public void testStraddlePdsManualRehandleJobListWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        // A job list is read but no job is selected. The next message is a lift of a different
        // container.
        assertJobList(context);
        assertLiftOtherContainer(context);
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

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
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
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//joblist[@totalCnt='1']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        CheECState ecState = che.getECState();
        TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
      }

      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A02.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        // In the swap test container 2 had a move planned through prepareMove, and the same lift
        // got FORM_DISPATCH_LIFTED. Here its slot is set directly and no move is planned for it,
        // and the reply is FORM_REHANDLE.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);
        // The reply shows the rehandle work with container 2 and its current slot only. No
        // destination XPath is checked, since setup planned no destination for it.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='331A02.A']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A12.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);

        TestCase.assertNotNull(container);
        // Container 2 must still be at 331A02.A, the slot written through its ContainerPosition in
        // prepareData, until the drop is sent.
        TestCase.assertEquals("331A02.A", container.getLocSlot());
        // The drop target 303A12.A is chosen by the message itself, since setup planned no
        // destination for container 2. After the drop the reply is the job list that was read
        // earlier.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        // The same container instance now reports the drop slot, so the rehandle drop writes the
        // slot given in the message.
        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Plans container 1's move as in the other tests. It then puts container 2 at 331A02.A
      // through its ContainerPosition and writes 0L into both container key fields of the second
      // work instruction, without planning any move for container 2.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
        // The slot is a field of the ContainerPosition, so the update is applied to
        // container.getContainerPosition() rather than to the Container. The assertions later read
        // it back through container.getLocSlot().
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
        map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
        // Both key fields are written in one update call from the same map.
        DomainModelTestUtil.update(workInstruction, map, inContext);
      }
    };
    template.initAndExecute();
  }

  /**
   * Same setup and lift as testStraddlePdsManualRehandleJobListWorkFlow, but without the job list
   * step. The drop of container 2 at 303A12.A then answers FORM_IDLE instead of FORM_JOB_LIST.
   */
  @Test
  public void testStraddlePdsManualRehandleWorkFlow() {
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepareData(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        // The rehandle lift comes straight after availability, with no job list or dispatch in
        // between.
        assertLiftOtherContainer(context);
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

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='720'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
      }

      private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='L' SPOS='2'>" +
            "    <position PPOS='331A02.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        // FORM_REHANDLE is reached here without any job list having been read, so that step is not
        // needed before this lift.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>", "//position[@PPOS='331A02.A']", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2635' MSID='8'>" +
            "  <che CHID='720' action='D'>" +
            "    <position PPOS='303A12.A' JPOS='CTR'/>" +
            "  </che>" +
            "</message>";
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);

        TestCase.assertNotNull(container);
        TestCase.assertEquals("331A02.A", container.getLocSlot());
        // The only difference from the job list variant's drop is the expected form. Here it is
        // FORM_IDLE, because this run never asked for a job list.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        TestCase.assertEquals("303A12.A", container.getLocSlot());
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
        // The job step ends at IDLE, the same as in the job list variant.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
      }

      // Identical to the setup of testStraddlePdsManualRehandleJobListWorkFlow: container 1
      // planned, container 2 placed at 331A02.A, and the second instruction's container keys
      // written as 0L.
      private void prepareData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
        TestCase.assertNotNull(che);
        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pool);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        TestCase.assertNotNull(pointOfWork);
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

        DomainModelTestUtil.createNewCheZone(inContext);
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
        TestCase.assertNotNull(container);
        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
        map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
        DomainModelTestUtil.update(workInstruction, map, inContext);
      }
    };
    template.initAndExecute();
  }

    /**
     * Rehandle during a dispatched job. Container 1 is dispatched, container 2 is lifted and gets
     * FORM_REHANDLE, and a drop at M21A01.1 is refused with an inventory message. The drop at
     * 303A12.A then returns FORM_DISPATCH, leaving the CHE EMPTY_TO_ROW for the still dispatched
     * container 1.
     */
    @Test
    public void testStraddlePdsManualRehandleFromDispatchWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertLiftOtherContainer(context);
                // The refused drop must run while container 2 is still held in the rehandle,
                // because it expects FORM_REHANDLE before and after. Moving it after the real drop
                // would break those checks.
                assertDropContainerToProtectedPosition(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID=\'720\'>" +
                        "    <user AVAL=\'L\' PGRM=\'CHE\' LOGN=\'1234\'>" +
                        "      <pool name=\'UNASSIGNED\'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // \' inside a Java string literal is the same character as ', so these messages
                // match the unescaped ones in the other tests character for character.
                String xpath = "/message[@formId=\'FORM_UNAVAILABLE\']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID=\'720\'>" +
                        "    <user AVAL=\'A\' PGRM=\'CHE\' LOGN=\'1234\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId=\'FORM_IDLE\']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID=\'720\'>" +
                        "    <joblist fromEQID=\'TEST0000001\' size=\'1\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                // The separate variables here hold identical text. Each is sent once, and only the
                // XPath differs between the calls.
                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath2 = "//joblist[@totalCnt='1']";
                assertMessageRequestResponseXPath(inputMsg2, xpath2, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE,ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING,ecState.getCheStatusEnum());
            }
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID=\'720\' action=\'A\'>" +
                        "    <container EQID=\'TEST0000001\'/>" +
                        "  </che>" +
                        "</message>";
                String xpath = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath2 = "//work[@count='1']";
                assertMessageRequestResponseXPath(inputMsg2, xpath2, inContext);

                String inputMsg3 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath3 = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg3, xpath3, inContext);

                String inputMsg4 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath4 = "//position[@PPOS='331A04.A']";
                assertMessageRequestResponseXPath(inputMsg4, xpath4, inContext);

                String inputMsg5 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath5 = "//position[@PPOS='303A16.A']";
                assertMessageRequestResponseXPath(inputMsg5, xpath5, inContext);
            }

            private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID=\'720\' action=\'L\' SPOS=\'2\'>" +
                        "    <position PPOS='331A02.A' JPOS=\'CTR\'/>" +
                        "  </che>" +
                        "</message>";
                // Even with container 1 dispatched, lifting container 2 at 331A02.A gives
                // FORM_REHANDLE, the same as in the tests without a dispatch.
                String xpath = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);

                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath2 = "//work[@count='1']";
                assertMessageRequestResponseXPath(inputMsg2, xpath2, inContext);

                String inputMsg3 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath3 = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg3, xpath3, inContext);

                String inputMsg4 = "<message type=\'2609\'  MSID=\'8\'>" +
                        "  <che CHID=\'720\'/>" +
                        "</message>";
                String xpath4 = "//position[@PPOS='331A02.A']";
                assertMessageRequestResponseXPath(inputMsg4, xpath4, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID=\'720\' action=\'D\'>" +
                        "    <position PPOS='303A12.A' JPOS=\'CTR\'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                // After the rehandle drop the reply goes back to FORM_DISPATCH for the dispatched
                // job, not to the job list or to idle.
                String xpath = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                // The container was read before the drop and now reports 303A12.A, the slot named
                // in the drop message.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The job step is EMPTY_TO_ROW here. After the same drop, the tests without a
                // dispatched job end in IDLE.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Tries a drop that must be refused and checks that nothing changes. The type 2609
            // reply is FORM_REHANDLE both before and after, the drop reply carries the inventory
            // display message, and container 2 stays at 331A02.A.
            private void assertDropContainerToProtectedPosition(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String xpathFormRehandle = "/message[@formId='FORM_REHANDLE']";
                String inputMsg2 = "<message type=\'2609\'  MSID=\'8\'>"+
                        "  <che CHID=\'720\'/>"+
                        "</message>";
                // This confirms the CHE is in the rehandle form before the drop is tried. The
                // matching check after the drop then shows the form was kept.
                assertMessageRequestResponseXPath(inputMsg2, xpathFormRehandle, inContext);
                String inputMsg = "<message type='2635' MSID='8'>"+
                        "  <che CHID=\'720\' action=\'D\'>"+
                        "    <position PPOS=\'M21A01.1\' JPOS=\'CTR\'/>"+
                        "  </che>"+
                        "</message>";
                // contains(., ...) tests the displayMsg element's whole string value. The check
                // passes when this text appears anywhere in it, so extra text before or after the
                // phrase does not break it.
                String xpath = "//displayMsg[contains(., 'Unable to update inventory: Inventory update for the container Container')]";
                assertMessageRequestResponseXPath(inputMsg, xpath, inContext);
                String inputMsg3 = "<message type=\'2609\'  MSID=\'8\'>"+
                        "  <che CHID=\'720\'/>"+
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg3, xpathFormRehandle, inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                // A freshly fetched container still reports 331A02.A, so the refused drop wrote no
                // new slot.
                TestCase.assertEquals("331A02.A", container.getLocSlot());
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey,inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"),inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // Long.valueOf boxes the ordinal explicitly, where the other setups cast it to
                // long. Both put the same Long into the map.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                Map<MetafieldId,Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                // Container 2's slot is written through its ContainerPosition, as in the other
                // rehandle setups.
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                // clear the container references of the second work instruction
                Map<MetafieldId,Object> map = new HashMap<MetafieldId, Object>();
                // 0l with a lower case l is the same long literal as 0L.
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0l);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY,0l);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * The CHE lifts at EA0502.1, which no setup names, and is asked to confirm the container. It
     * names TEST0000002 and gets a rehandle. It drops container 2 at 303A16.A and is sent back to
     * the dispatched job, then lifts and drops container 1 at its planned slots.
     */
    @Test
    public void testStradPdsUnknownLiftConfirmRehandleJobListWorkFlow() {
        // The template is created and run in one expression, with initAndExecute chained after the
        // anonymous class body instead of being called through a variable.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
                // The confirm step must follow the unknown lift, because it sends formId
                // FORM_CONFIRM_CONTAINER, the form that lift answers with.
                assertConfirmContainerContainer(context);
                assertDropRehandleContainer(context);
                assertPdsLiftPlannedContainer(context);
                assertDropPlannedContainer(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                //response test
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                //response test
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                //response test: response form is FORM_JOB_LIST
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //response test: only one work assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);

                //model test: mode should be WORKING|IDLE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void assertDispatchJob(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                //response test: response form is PDS FORM_DISPATCH
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                //response test: only one work assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                //response test: container and its positions
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPDSLiftContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='EA0502.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                //response test: response form is FORM_CONFIRM_CONTAINER
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
                //response test: only one option assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//option-list[@count='1']", inContext);
                //response test: container and its positions
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                //model test: che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertConfirmContainerContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000002' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                //response test: response form is FORM_REHANDLE
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                //response test: only one work assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                //response test: container and its position
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
                // Only the origin of the rehandle is checked. No destination is set up for
                // container 2.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A02.A']", inContext);


                //model test: che
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropRehandleContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                //model test: position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                // Container 2 is still at the slot written in setup. The unknown lift and the
                // confirmation did not move it.
                TestCase.assertEquals("331A02.A", container.getLocSlot());

                //response test: response form is FORM_DISPATCH
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                //response test: only one work assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);

                //response test: container and its positions
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                //model test: position
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                //model test: che job step state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // EMPTY_TO_ROW, because container 1's dispatched move has not been lifted yet.
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());

            }

            private void assertPdsLiftPlannedContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                //response test: response form is FORM_DISPATCH_LIFTED
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                //response test: only one work assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                //response test: container and its positions
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                //model test: che job step state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After lifting the planned container the job step is LADEN_TO_ROW, compared with
                // EMPTY_TO_ROW after the rehandle drop.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }


            private void assertDropPlannedContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                //model test: position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Container 1 is still at its origin, so the rehandle drop at 303A16.A moved only
                // container 2.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                //response test: response form is FORM_JOB_LIST
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //response test: no work assigned
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);

                //model test: position
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                //model test: che job step state
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            // The same setup as the manual rehandle tests. Container 2 sits at 331A02.A, and its
            // work instruction's container keys are written as 0L.
            private void prepareData(IEcn4Context inContext) {
                // modify pool to be UNASSIGNED
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }
        }
                .initAndExecute();

    }

	/**
	 * Unknown lift at EA0502.1 followed by confirmation of the dispatched container TEST0000001
	 * itself. The confirmation yields FORM_DISPATCH_LIFTED, and the drop at 303A16.A completes the
	 * only planned move.
	 */
	@Test
	/**
	 * 					login with PDS STRAD	<
						Become available		<
						Jobs list				<
						select job				<
						JOB setup				<
						PDS lift				<
						confirm					<
						drop enabled			<
 */
	public void testStradPdsUnknownLiftJobListWorkFlow() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				
				// Before start , prepare Current Data
				prepareData(context);

				//Log-in and to the STRAD
				assertLogin(context);

				//Unavailable to available
				assertBecomeAvailable(context);

				//Send job list
				assertJobList(context);
				
				//Verify job setup
				assertDispatchJob(context);
				
				//Lift container
				assertPDSLiftContainer(context);
				
				//Confirm container
				assertConfirmContainerContainer(context);
				
				//Drop container
				assertDropContainer(context);
			}

			private void assertLogin(IEcn4Context inContext) throws Exception { 				
				//Send login message
	    		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
	    		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);				

	    	}
			
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception{
				String inputMsg =  "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";	    				
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_IDLE']",inContext);		
			}
			
			private void assertJobList(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_JOB_LIST']",inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
					"  <che CHID='720'/>" +
					"</message>","//joblist[@totalCnt='1']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				CheECState ecState = che.getECState();
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
			}
			
			
			private void assertDispatchJob(IEcn4Context inContext) throws Exception{
							String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
	    				"  <che CHID='720' action='A'>" +
	    				"    <container EQID='TEST0000001'/>" +
	    				"  </che>" +
	    				"</message>";
	    		assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH']", inContext);
	    		
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//work[@count='1']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//container[@EQID='TEST0000001']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='331A04.A']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='303A16.A']", inContext);
			}
			
			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2635' MSID='8'>" +
	    				"  <che CHID='720' action='L' SPOS='2'>" +
	    				"    <position PPOS='EA0502.1' JPOS='CTR'/>" +
	    				"  </che>" +
	    				"</message>";
	    		// The same unknown lift as in the confirm rehandle variant, with the same
	    		// FORM_CONFIRM_CONTAINER reply and one option.
	    		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//option-list[@count='1']", inContext);
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//container[@EQID='TEST0000001']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='331A04.A']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='303A16.A']", inContext);
				
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);

				
			}
			
			private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// Confirming the dispatched container gives FORM_DISPATCH_LIFTED, the form a lift
				// at the planned origin gives directly. The following checks show the same single
				// work item.
				assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				
	    		
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//work[@count='1']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
	    				"  <che CHID='720'/>" +
	    				"</message>","//container[@EQID='TEST0000001']", inContext);

	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='331A04.A']", inContext);
				
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//position[@PPOS='303A16.A']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
			}
			
			
			private void assertDropContainer(IEcn4Context inContext) throws Exception{
				String inputMsg = "<message type='2635' MSID='8'>" +
	    				"  <che CHID='720' action='D'>" +
	    				"    <position PPOS='303A16.A' JPOS='CTR'/>" +
	    				"  </che>" +
	    				"</message>";
				
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);
				// Confirmation did not move the container. It is still at its origin until the
				// drop.
				TestCase.assertEquals("331A04.A", container.getLocSlot());
				
	    		// After the drop the reply is the job list, and the type 2609 reply reports
	    		// totalCnt 0, since the single planned move is done.
	    		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
	    		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>","//joblist[@totalCnt='0']", inContext);
	    		
	    		
	    		TestCase.assertEquals("303A16.A", container.getLocSlot());
	    		
	    		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				TestCase.assertNotNull(che);
				// The job step returns to IDLE once the only planned move is done.
				TestCase.assertEquals(JobStepStatus.IDLE,che.getCheECState().getJobStepStateEnum());
				
				
				
			}
			
		    
			
			private void prepareData(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
				TestCase.assertNotNull(che);
				
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pool);
				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
				
				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
				TestCase.assertNotNull(pointOfWork);
				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
				
				DomainModelTestUtil.createNewCheZone(inContext);
				
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
		
			}

			
		};

		template.initAndExecute();
		
				
	}

    /**
     * Straddle carrier. Login. Becomes available. Requests job list. Dispatches job on the PDS.
     * Container is lifted, then dropped to the slot NO_SLOT.
     */
    @Test
    public void testStradPdsJobListNoSlotSetWorkFlow() {
        // Same route as the first test up to the lift, but the drop names NO_SLOT. The work still
        // completes and the job list is empty.
        final CacheTemplate _test = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainerToInvalidSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {


                final String inputMsg =
                    "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {

                //--Request job list --
                final String inputMsg =
                    "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//joblist[@totalCnt='1']", inContext);

                // -- Check che --
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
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

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='331A04.A']", inContext);

                //destination
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

                final String inputMsg =
                    "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // The lift is the same as in the first test. The difference lies only in the drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='331A04.A']", inContext);

                //destination
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='303A16.A']", inContext);

                // -- Check che --
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerToInvalidSlot(IEcn4Context inContext) throws Exception {

                final String inputMsg =
                    "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";


                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container is read before the drop and must still be at its origin. The same
                // instance is checked again after the drop.
                TestCase.assertEquals("331A04.A", container.getLocSlot()); //before drop

                // A drop at NO_SLOT still answers FORM_JOB_LIST and leaves totalCnt 0. The same
                // container instance then reports its slot as the literal "???", not 303A16.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//joblist[@totalCnt='0']", inContext);

                // -- Check container --

                TestCase.assertEquals("???", container.getLocSlot()); //after drop
            }

            private void prepareData(IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The trailing comment marks this value as MANUAL dispatch, the same setting every
                // prepareData here writes.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                    inContext); //manual mode

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

            }
        };
        _test.initAndExecute();
    }


    /**
     * Straddle carrier. Login. Becomes available. Requests job list. Dispatches job on the PDS.
     * Container is lifted, then dropped to the unknown slot XXX.XX.
     */
    @Test
    public void testStradPdsJobListUnknownSetWorkFlow() {
        // Same as the NO_SLOT test, but the drop names XXX.XX. The expected outcome is identical:
        // FORM_JOB_LIST, totalCnt 0, and slot "???".
        final CacheTemplate _test = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPdsLiftContainer(context);
                assertDropContainerToInvalidSlot(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {


                final String inputMsg =
                    "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg =
                    "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {

                //--Request job list --
                final String inputMsg =
                    "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//joblist[@totalCnt='1']", inContext);

                // -- Check che --
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                final CheECState ecState = che.getECState();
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

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='331A04.A']", inContext);

                //destination
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='303A16.A']", inContext);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {

                final String inputMsg =
                    "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//work[@count='1']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//container[@EQID='TEST0000001']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='331A04.A']", inContext);

                //destination
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//position[@PPOS='303A16.A']", inContext);

                // -- Check che --
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainerToInvalidSlot(IEcn4Context inContext) throws Exception {

                final String inputMsg =
                    "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='XXX.XX' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The slot is asserted as the origin before the drop to the unknown position, and
                // the same instance is asserted again afterwards.
                TestCase.assertEquals("331A04.A", container.getLocSlot()); //before drop

                // An unknown slot name is not rejected. The drop still answers FORM_JOB_LIST and
                // empties the job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // -- check looker output --
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                    "//joblist[@totalCnt='0']", inContext);

                // -- Check container --

                TestCase.assertEquals("???", container.getLocSlot()); //after drop
            }

            private void prepareData(IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                final PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                    inContext); //manual mode

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

            }
        };
        _test.initAndExecute();
    }

    /**
     * The container is lifted at its origin and dropped back at the same slot. The work stays
     * open: the reply is FORM_DISPATCH, the move stage is CARRY_UNDERWAY and the CHE is
     * LADEN_TO_ROW.
     */
    @Test
    public void testStradPdsJobListLiftAndDropSameSlotWorkFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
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
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            /**
             * Tests become available
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            /**Tests get jobList
             */
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='1']", inContext);
                // Here the job list reply is also checked for the container and both planned
                // slots, which the earlier tests only check after dispatch.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            /**
             * Tests dispatch job
             */
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // The container is fetched only to assert it exists before dispatch. Its slot is
                // not read in this step.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
            }

            /**
             * Tests LiftCntr from a PDS position
             */
            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            /**
             * Tests DropContainer from a PDS position
             */
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The drop carries SPOS='2' like the lift, and names the origin 331A04.A instead
                // of the destination.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container must be at its origin before the drop. No slot is asserted after
                // it, since the drop goes back to the same slot.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // FORM_DISPATCH rather than FORM_JOB_LIST, and the work item still lists both
                // slots. Putting the container back where it was lifted leaves the move open.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='303A16.A']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // CARRY_UNDERWAY after this drop, while the NO_SLOT drops in the vessel and rail
                // load tests end in CARRY_COMPLETE.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE stays LADEN_TO_ROW after the drop, the state the planned lift leads to
                // in the other tests.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareData(IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                        inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

	/**
	 * Straddle carrier workflow: log in, become available, read the job list,
	 * dispatch a vessel load job, lift and drop the container.
	 */
	@Test
	public void testStradPdsJobListVesselLoadCarryCompleteWorkFlow() {
		// A vessel load move. Container 1 is planned to 05082, and its work instruction is then
		// given LOC_TYPE 'V', MOVE_KIND LOAD and LOC_ID TESTVSL. The replies then show the
		// destination as UNASSIGNED-0. A NO_SLOT drop completes the carry without changing the
		// container's slot.
		CacheTemplate ectemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				prepareData(context);

				assertLogin(context);

				assertBecomeAvailable(context);

				assertJobList(context);

				assertDispatchJob(context);

				assertPDSLiftContainer(context);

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

				// sendRequest returns the reply as a JDOM Document. This test only checks that one
				// came back and does not pin the form at login or availability.
				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			private void assertJobList(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist fromEQID='TEST0000001' size='1'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);


				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				// The destination is reported as UNASSIGNED-0 rather than 05082. The rail load
				// test passes the same 05082 to prepareMove but a different location type and move
				// kind, and its replies show 05082.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='UNASSIGNED-0']", inContext);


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

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				// Dispatch shows the same two positions as the job list did, origin 331A04.A and
				// UNASSIGNED-0.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='UNASSIGNED-0']", inContext);

			}

			private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331A04.A' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='331A04.A']", inContext);

				// The UNASSIGNED-0 destination still appears after the lift, so the lift did not
				// change what the work shows.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//position[@PPOS='UNASSIGNED-0']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

				TestCase.assertNotNull(che);
			}

			private void assertDropContainer(IEcn4Context inContext) throws Exception {
				// The drop names NO_SLOT with SPOS='2'. In this test it counts as the end of the
				// carry.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='D' SPOS='2'>" +
						"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
						"  </che>" +
						"</message>";

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				TestCase.assertNotNull(container);

				// The container is at its origin before the drop.
				TestCase.assertEquals("331A04.A", container.getLocSlot());

				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// After the drop the job list is empty, so the vessel load move is no longer
				// offered.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//joblist[@totalCnt='0']", inContext);


				// The container is fetched again by natural key instead of reusing the instance
				// above, and it still reads 331A04.A. testStradPdsJobListNoSlotSetWorkFlow, whose
				// move has no vessel fields, ends with the slot "???" after the same NO_SLOT drop.
				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);

				TestCase.assertNotNull(container2);
				TestCase.assertEquals("331A04.A", container2.getLocSlot());

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
						_workInstructionKeyHolder1.getKey(), inContext);

				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				TestCase.assertNotNull(workExecution);

				// CARRY_COMPLETE even though the container's slot did not change.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);

				TestCase.assertNotNull(che);

				TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


			}

			private void prepareData(IEcn4Context inContext) {

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);

				TestCase.assertNotNull(che);

				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);

				TestCase.assertNotNull(pool);

				DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey())
						, inContext);

				PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
						PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);

				TestCase.assertNotNull(pointOfWork);

				DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)
						PowDispatchMode.MANUAL.ordinal()), inContext);

				DomainModelTestUtil.createNewCheZone(inContext);

				// 05082 is passed to prepareMove as the destination as it stands. The location
				// fields written below change how the replies report it.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);
				WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

				Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
				// The map mixes a boxed Character with Strings. update is called with the key
				// holder rather than a fetched WorkInstruction, on the instruction prepareMove
				// created under that holder.
				map.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
				map.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
				map.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");
				DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
			}
		};

		ectemplate.initAndExecute();
	}

    /**
     * Rail counterpart of the vessel load test: LOC_TYPE 'R', MOVE_KIND RLOD and LOC_ID KGM01,
     * with the destination shown as 05082. The container's yard-in and yard-out times are set just
     * before dispatch. The NO_SLOT drop again gives CARRY_COMPLETE with the slot unchanged.
     */
    @Test
    public void testStradPdsJobListRailLoadCarryCompleteWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDispatchJob(context);
                assertPDSLiftContainer(context);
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
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "/message[@formId='FORM_JOB_LIST']", inContext);
                // inputMsg is replaced by the type 2609 message, and the four checks below all
                // send that same message.
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='331A04.A']", inContext);
                // Unlike in the vessel load test, the destination appears as 05082, the value
                // given to prepareMove.
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='05082']", inContext);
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

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // The Calendar is mutated by add, so yardInTime has to be taken with getTime
                // before the add. Otherwise both dates would be the later one. The yard-out time
                // is two days after the yard-in time.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Both times are written to the container before the dispatch message, so the
                // dispatch and every later reply see them.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DATE, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                // Dispatch still answers FORM_DISPATCH once the yard times are set.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='05082']", inContext);

            }

            private void assertPDSLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg,  "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg,  "//position[@PPOS='05082']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // The NO_SLOT drop here also carries a refID attribute and SPOS='2'.
                String inputMsg = "<message type='2635' MSID='8'>" +
                "  <che CHID='720' action='D' SPOS='2'>" +
                "    <position PPOS='NO_SLOT' refID='' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
                // The job list is empty after this drop as well.
                assertMessageRequestResponseXPath(inputMsg,  "//joblist[@totalCnt='0']", inContext);
                // The local variable is reassigned from a fresh lookup, so the check reads the
                // stored state instead of the instance held before the drop.
                container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);
                // The carry is complete even though the container still reports 331A04.A.
                TestCase.assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "05082", inContext);

                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                // The same three location fields as in the vessel test, with rail values, applied
                // through the key holder after prepareMove.
                Map<MetafieldId, Object> map = new  HashMap<MetafieldId, Object>();
                map.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
                map.put(WorkInstructionBizMetafield.MOVE_KIND, "RLOD");
                map.put(WorkInstructionBizMetafield.LOC_ID, "KGM01");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, map, inContext);
            }
        };
        template.initAndExecute();
    }

  /**
   * Tests a straddle carrier PDS joblist workflow with auto rehandles and a drop without an inventoried container.
   */
  @Test(
      enabled = true
  )
  public void testStraddleBadInvertoryWorkFlow() {

    // The system property is set before the CacheTemplate is built and run, so it is already
    // present when the template starts.
    System.setProperty("com.talbero.ecn4.gc.CHECK_SWAPPING_SCHEDULED_EXECUTION_INTERVAL", "0");

    // Unlike the other setups, this one changes neither the CHE's pool nor the point of work's
    // dispatch mode. The job is handed over through DispatcherDelegate instead of a job list, and
    // the messages use type 2630 with action L, D or ProgressUpdate.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
        IEcn4Context context = inBootstrap.getContext();
        prepare(context);
        assertLogin(context);
        assertBecomeAvailable(context);
        assertReceiveJob(context);
        // The steps below walk three auto rehandle rounds, then a drop with nothing lifted, then
        // the real lift, confirm and drop of container 1.
        assertDriveEmptyToRow(context);
        assertLiftFirstAutoRehandle(context);
        assertDropFirstAutoRehandle(context);
        assertLiftSecondAutoRehandle(context);
        assertDropSecondAutoRehandle(context);
        assertDropBadInventory(context);
        assertLiftContainer(context);
        // Confirm runs after the lift and before the laden progress update, although its method is
        // declared last in this class.
        assertConfirmContainerContainer(context);
        assertDriveLadenToRow(context);
        assertDropContainer(context);
      }

      // Puts container 1's planned origin and containers 2, 3 and 4 into the slots 331A04.A,
      // 331A04.B and 331A04.C, with a plan only for container 1. It then raises the CHE's
      // MAXIMUM_HEIGHT.
      private void prepare(IEcn4Context inContext) {

        // container 1 has a planned move from 331A04.A to 303A16.A
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,
            "331A04.A",
            _workInstructionKeyHolder1,
            "303A16.A",
            inContext
        );
        // assert container 1 has a plan
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey1, true, inContext);

        // container 2 will need to be handled and has no plan
        DomainModelTestUtil.updateContainerPosition(
            _containerNaturalKey2,
            "331A04.A",
            inContext
        );
        // Container 2 is placed at 331A04.A, the same slot as container 1's planned origin. The
        // plan check with false runs before any message is sent.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey2, false, inContext);

        // container 3 will need to be handled and has no plan
        DomainModelTestUtil.updateContainerPosition(
            _containerNaturalKey3,
            "331A04.B",
            inContext
        );
        // Container 3 goes to 331A04.B and also has no plan.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey3, false, inContext);

        // container 4 is created if missing, will need to be handled and has no plan
        createContainerIfNotInDatabase(_containerNaturalKey4, "331A04.C", 44, inContext);
        // Container 4 is created at 331A04.C with key 44 and must likewise have no plan.
        AbstractXmlRdtCommandFormIdTest.assertContainerPlan(_containerNaturalKey4, false, inContext);

        // set che max height to reach the third tier
        long maxHeightToReach3rdTier = 1050L;
        // The cast to Object makes singletonMap's value type Object so the map matches what update
        // expects. The value goes into CHE 720's MAXIMUM_HEIGHT through the natural key overload
        // of update.
        DomainModelTestUtil.update(_cheNaturalKey, Collections.singletonMap(CheBizMetafield.MAXIMUM_HEIGHT, (Object) maxHeightToReach3rdTier),
            inContext);
      }

      private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // The reply is not checked. Later steps depend only on the state the login leaves.
        sendRequest(inputMsg, inContext);
      }

      private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        // As with login, only the side effect of the request matters here.
        sendRequest(inputMsg, inContext);
      }

      private void assertReceiveJob(IEcn4Context inContext) throws Exception {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
            WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        // dispatch the work instruction to the che
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        // The first work instruction is dispatched straight to CHE 720's natural key, with a
        // one-element list and null as the third argument. No job list or selection message is
        // involved.
        dispatcherDelegate.dispatchWorkInstructions(
            CHE_720_NK,
            Arrays.asList(_workInstructionKeyHolder1),
            null
        );

        // empty to container origin
        String inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        // Right after dispatch the type 2609 reply is FORM_EMPTY_TO_ORIGIN naming container 1.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // The job step is EMPTY_TO_ROW before any progress update.
        TestCase.assertEquals(
            JobStepStatus.EMPTY_TO_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        // another container, which is not the one it needs to pick is not currently inventoried
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000002"), inContext
        );
        TestCase.assertNotNull(container);

        // Before any progress update or lift, no CHE holds container 2 in inventory. Later steps
        // show containers becoming inventoried as soon as the auto rehandle targets them.
        TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='ProgressUpdate'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        // The progress update names only 331A. The reply is FORM_AUTO_REHANDLE, with container 4
        // at 331A04.C to move first, rather than the pick of container 1.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000004']", inContext);

        // correct in progress work
        // should still be the original empty to row since is actually in row but needs to do an auto rehandle for the real pick up
        assertMessageRequestResponseXPath(inputMsg, "//job[@target='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // The job step moves from EMPTY_TO_ROW to EMPTY_AT_ROW with this progress update.
        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        TestCase.assertNotNull(container);

        TestCase.assertEquals("331A04.C", container.getPosition().getLocSlot());
        // Container 4 is already inventoried by CHE 720 before any lift message, so the auto
        // rehandle assigns it on its own.
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
        TestCase.assertEquals("720", container.getInventoriedByChe().getShortName());
      }

      private void assertLiftFirstAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Lifting container 4 keeps FORM_AUTO_REHANDLE, and the job target is still container 1.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000004']", inContext);

        // correct in progress work
        // should still be the original empty to row since is actually in row but needs to do an auto rehandle for the real pick up
        assertMessageRequestResponseXPath(inputMsg, "//job[@target='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
        TestCase.assertNotNull(container);

        // The slot stays 331A04.C after the lift, and the container is still inventoried. Position
        // changes show only on the drop.
        TestCase.assertEquals("331A04.C", container.getPosition().getLocSlot());
        TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
      }

      private void assertDropFirstAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Dropping container 4 at 321B04.A, a slot chosen by the message, moves the auto rehandle
        // on to container 3.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped to rehandle
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );

        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
        TestCase.assertNotNull(container);

        // Container 3 is still at 331A04.B and is already inventoried, as container 4 was when it
        // was targeted. Container 4's new slot is not asserted.
        TestCase.assertEquals("331A04.B", container.getPosition().getLocSlot());
        TestCase.assertNotNull("che should currently inventory container", container.getInventoriedByChe());
      }

      private void assertLiftSecondAutoRehandle(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.B' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Lifting container 3 keeps the auto rehandle form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped to rehandle
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000003']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // should still be empty at row
        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );
      }

      private void assertDropSecondAutoRehandle(IEcn4Context inContext) throws Exception {
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.B' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // After container 3 is dropped at 321B04.B the next rehandle named is container 2, so the
        // order so far is 331A04.C, then 331A04.B, then the container at 331A04.A.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // next rehandle is container 2
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );
      }

      private void assertDropBadInventory(IEcn4Context inContext) throws Exception {

        // drop without an inventoried container goes back to empty at origin
        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='321B04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // No lift of container 2 is sent before this drop at 321B04.C. The reply is
        // FORM_EMPTY_AT_ORIGIN, and the job shown returns to container 1. Container 2's slot is
        // not checked, so only the form and the job step are pinned here.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped back to container 1
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);

        // The CHE stays EMPTY_AT_ROW, ready to lift container 1.
        TestCase.assertEquals(
            JobStepStatus.EMPTY_AT_ROW,
            che.getCheECState().getJobStepStateEnum()
        );
      }

      private void assertLiftContainer(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Lifting at container 1's origin gives FORM_LADEN_TO_DEST, a different form from the
        // FORM_DISPATCH_LIFTED of the PDS lift tests.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        // position same
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
      }

      private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='ProgressUpdate'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
        // The progress update naming 303A moves the form from FORM_LADEN_TO_DEST to
        // FORM_LADEN_AT_DEST.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";

        // container flipped
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
      }

      private void assertDropContainer(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // The final drop at the planned destination answers FORM_IDLE. No job list was ever
        // requested in this test.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

        // actually moved to the right location
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        TestCase.assertNotNull(container);

        // The slot is read through getPosition on a fresh lookup. It must be the planned
        // destination 303A16.A.
        TestCase.assertEquals("303A16.A", container.getPosition().getLocSlot());
      }

      private void assertConfirmContainerContainer(IEcn4Context inContext) throws Exception {

        String inputMsg =
            "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <container EQID='TEST0000001' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // Confirming container 1 after the lift keeps FORM_LADEN_TO_DEST. The reply shows one work
        // item, that container and the destination 303A16.A.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

        // only one work item
        inputMsg =
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);

        // correct container
        assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

        // correct position
        assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        TestCase.assertNotNull(che);
      }
    };

    template.initAndExecute();
  }

	/**
	 * Creates a container position at the given slot and a container on it, both under the given key,
	 * then checks that the stored position has that slot.
	 */
	private void createContainerIfNotInDatabase(ContainerNaturalKey inCntrNatKey, String inLocStr, long inPkey, IEcn4Context inContext) {
		// The same inPkey serves as the position's key, the container's key and the container's
		// CONTAINER_POSITION_GKEY, which links the two. With 44, as the bad inventory setup
		// passes, all three are 44. The position is created first so the container can refer to
		// it.
		DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, inLocStr));
		Map<MetafieldId, Object> values = new HashMap<>();
		// EQUIPMENT_ID is set from the natural key's value, so later lookups by inCntrNatKey find
		// this container.
		values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
		values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
		DomainModelTestUtil.createNewContainer(inContext, inPkey, values);
		// The position is read back by inPkey, and its slot is compared with inLocStr.
		ContainerPosition containerPosition = DomainObjectHandlerTestUtil.getDomainObjectByKey(ContainerPosition.class, inPkey, inContext);
		assert containerPosition != null;
		assertEquals(containerPosition.getLocSlot(), inLocStr);
	}
}
