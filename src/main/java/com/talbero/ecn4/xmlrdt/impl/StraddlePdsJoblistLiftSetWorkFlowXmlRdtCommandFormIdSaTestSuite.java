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

/**
 * Walks a straddle carrier through login, availability, job list, dispatch,
 * lift and drop, then checks the resulting events and domain state.
 */
@Test(groups = "xmlrdt")
public class StraddlePdsJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 =
            WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStradPdsLiftSetJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Preperations
                prepareData(context);
                // attach EcEvent transaction hooks
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                // Attach happens after prepareData, so the domain updates made while preparing
                // data produce no EcEvents and do not count toward the five expected.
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
                        // Exactly five events are expected: LGON, AVAL, DSPT, LIFT and DROP. A
                        // missing event, or an extra one, keeps the check false until the wait
                        // gives up, and then the assertion below fails.
                        return events.size() == 5;
                    }
                }, 100, 1000);
                // The listener stays attached until the wait has finished, so events published
                // after the drop reply are still captured before the list is read.
                TestCase.assertTrue("EcEventsSize", eventsSet);
                listener.detach();
                ArrayList<EcEvent> events = listener.getEcEvents();

                // Events:LGON, AVAL, DSPT, LIFT, DROP
                EcEvent event1 = events.get(0);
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


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                // Logging in with AVAL='L' leaves the che unavailable, and that unavailable form
                // is what the next step sends from.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                // Sending AVAL='A' from the unavailable form makes the che idle, which the job
                // list request needs as its starting form.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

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

                // A second 2609 message with no formId asks for the che's current state. The job
                // list must then report totalCnt 1, which matches size='1' in the request above.
                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg,
                        "//joblist[@totalCnt='1']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Requesting the job list leaves the job step IDLE, but the che status is already
                // WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                // Action 'A' on the listed container dispatches it, and the reply shows the
                // dispatch form.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // The same state request is sent once for each XPath, so every check is made
                // against a fresh reply for a single attribute.
                assertMessageRequestResponseXPath(inputMsg,
                        "//work[@count='1']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//container[@EQID='TEST0000001']",
                        inContext);

                // Both positions of the move are expected in the dispatch reply.
                assertMessageRequestResponseXPath(inputMsg,
                        "//position[@PPOS='331A04.A']",
                        inContext);

                assertMessageRequestResponseXPath(inputMsg,
                        "//position[@PPOS='303A16.A']",
                        inContext);
            }

            private void assertPdsLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='L' SPOS='2'>" +
                                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                // The lift names only the fetch position 331A04.A, and the reply moves the form to
                // the lifted state.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_DISPATCH_LIFTED']",
                        inContext);

                inputMsg =
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>";
                // After the lift the che still holds that one work item, with both of its
                // positions.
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

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }    private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='D'>" +
                                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                                "  </che>" +
                                "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Before the drop reply the container still reports its fetch slot, because the
                // lift alone does not move its location to the put slot.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                // The drop finishes the only job, and the reply is expected to return the che to
                // the job list form.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_JOB_LIST']",
                        inContext);
                // The same Container instance is read before and after the drop, so this passes
                // only if handling the drop message updates that object in place to the put
                // position.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Once the drop is done the che's job step goes back to IDLE.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                // The work instruction is fetched by the same key passed to prepareMove, so the
                // WorkExecution checked here belongs to this move.
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi);
                WorkExecution workExecution = wi.getWorkExecution();
                String fetchCheName = workExecution.getFetchCheName();
                // One straddle carrier does fetch, carry and put, so all three che names are
                // expected to be the same "720".
                TestCase.assertEquals("720", fetchCheName);
                String carryCheName = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryCheName);
                String putCheName = workExecution.getPutCheName();
                TestCase.assertEquals("720", putCheName);
            }


            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                // Change pool to Unassigned.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pow);
                DomainModelTestUtil.update(pow,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                // A che zone is created here before the move is prepared.
                DomainModelTestUtil.createNewCheZone(inContext);

                // The move is created for container TEST0000001 from 331A04.A to 303A16.A under
                // the fixed work instruction key. The dispatch, lift and drop messages and the
                // slot assertions all use these same two positions.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                // The prioritization value 'D' is set on the same work instruction that the drop
                // step later looks up by key.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);


            }

        };

        // This runs prepareData, the message steps and the event checks inside the template's
        // context.
        template.initAndExecute();
    }

}
