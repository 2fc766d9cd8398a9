package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle work flow tests for the XML RDT form flow: twin containers are moved through login,
 * availability, job receipt, driving, lifting and dropping steps, and the resulting events and
 * container positions are checked.
 */
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Testing scenario:
     * <li>login</li>
     * <li>become available</li>
     * <li>receive twin job</li>
     * <li>drive to origin</li>
     * <li>lift twin containers</li>
     * <li>drive to destination</li>
     * <li>drop twin containers with only one position (stays at destination form)</li>
     * <li>drop twin containers</li>
     */
    @Test
    public void testStraddleWorkFlowTwin() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // Containers are placed at the origin slots that the lift step later names as
                // PPOS, 331A04.A forward and 331B04.B aft; the two must stay in step.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);

                // Destination slots 303A16.A and 305A16.A must match the PPOS values used in the
                // drop steps.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A",
                        _workInstructionKeyHolder2, "305A16.A", context);

                // The listener is attached before the first request, so the login event is the
                // first one recorded.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                // Order matters: each step sends the formId that the step before it left the CHE
                // on, from login through to the final drop.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftTwinContainers(context);
                assertDriveLadenToRow(context);
                assertDropTwinContainersWithOnlyOnePosition(context);
                assertDropTwinContainers(context);

                // Events arrive through the listener, so the count is polled every 100 ms for up
                // to 1000 ms. Nine is one event per step: LGON, AVAL, DSPT, ETRW, EARW, LTTR,
                // LTRW, IDLE and DROP. A step that adds or removes an event changes this total and
                // the indexed checks below.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    public boolean eventOccured() {
                        final List<EcEvent> events = listener.getEcEvents();
                        return events.size() == 9;
                    }
                }, 100L, 1000L);
                TestCase.assertTrue("EcEventsSize", eventsSet);
                // The listener is detached only after the count is reached, so the event list read
                // below is the one the wait observed.
                listener.detach();

                List<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("LGON", event1.getTypeDescription());

                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());

                EcEvent event3 = events.get(2);
                TestCase.assertEquals("DSPT", event3.getTypeDescription());
                // The dispatch event carries both unit ids joined by a comma, in the order of the
                // natural keys declared above.
                TestCase.assertEquals("TEST0000001,TEST0000002", event3.getUnitIdName());
                TestCase.assertTrue(event3.getIsTwinMove());

                EcEvent event4 = events.get(3);
                TestCase.assertEquals("ETRW", event4.getTypeDescription());
                TestCase.assertTrue(event4.getIsTwinMove());

                EcEvent event5 = events.get(4);
                TestCase.assertEquals("EARW", event5.getTypeDescription());
                TestCase.assertTrue(event5.getIsTwinMove());

                EcEvent event6 = events.get(5);
                TestCase.assertEquals("LTTR", event6.getTypeDescription());
                TestCase.assertTrue(event6.getIsTwinMove());

                EcEvent event7 = events.get(6);
                TestCase.assertEquals("LTRW", event7.getTypeDescription());
                TestCase.assertTrue(event7.getIsTwinMove());

                EcEvent event8 = events.get(7);
                // The IDLE and DROP events are not checked for the twin flag; only the dispatch,
                // drive and lift events are.
                TestCase.assertEquals("IDLE", event8.getTypeDescription());

                EcEvent event9 = events.get(8);
                TestCase.assertEquals("DROP", event9.getTypeDescription());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Fetch, carry and put must all be marked as executed twin, which shows that the
                // one-position drop did not split the move.
                TestCase.assertTrue(workExecution.getTwinExecutedFetch());
                TestCase.assertTrue(workExecution.getTwinExecutedCarry());
                TestCase.assertTrue(workExecution.getTwinExecutedPut());
            }

            // AVAL='L' logs the CHE in; becoming available follows as a separate form.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both work instructions are dispatched together to CHE 720 so they form one twin
                // job; the request that follows must return the empty-to-origin form listing both
                // containers.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays
                        .asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                String msg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // The same poll message is sent three times, once for each XPath check, so each
                // check sees its own response.
                String expression = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(msg, expression, inContext);

                String xPath1 = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(msg, xPath1, inContext);

                String xPath2 = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(msg, xPath2, inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                // SPOS='T' together with two positions tagged FWD and AFT marks the lift as twin.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDropTwinContainersWithOnlyOnePosition(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // A drop naming only one position for a twin carry must leave the form at
                // FORM_LADEN_AT_DEST; only the following two-position drop moves the flow on to
                // FORM_IDLE.
                String expression = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, expression, inContext);
            }

            private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                TestCase.assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331B04.B", container2.getLocSlot());

                // Container locations are checked before the final drop is sent, so they must
                // still be the origin slots set at the start; the checks after the request prove
                // the drop itself moved them.
                String expression = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, expression, inContext);

                // The drop crosses the planned slots: the FWD position 305A16.A goes to the first
                // container and AFT 303A16.A to the second, the reverse of the order in which the
                // work instructions were prepared.
                TestCase.assertEquals("305A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A16.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the full drop the CHE job step state must be IDLE, matching the FORM_IDLE
                // response.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

}
