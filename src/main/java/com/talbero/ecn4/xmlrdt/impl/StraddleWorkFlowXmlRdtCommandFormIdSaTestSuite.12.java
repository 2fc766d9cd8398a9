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
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    // Runs the full delivery path: login, become available, dispatch, drive empty, lift, drive
    // laden, drop onto the truck.
    @Test
    public void testStraddleWorkFlowToTruck() {
        // Each test builds its own cache from the default configuration, so the steps run against
        // fresh state in the order listed.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The container starts in slot 331A04.A with the destination PARK2.1; later
                // messages and assertions use these same slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "PARK2.1", context);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                // These fields turn the move into a truck delivery; the last two are asserted
                // later in the laden-at-destination response as TRKL and TRNS.
                values.put(WorkInstructionBizMetafield.LOC_ID, "@97934");
                values.put(WorkInstructionBizMetafield.LOC_TYPE, 'T');
                values.put(WorkInstructionBizMetafield.MOVE_KIND, "DLVR");
                values.put(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS2");
                values.put(WorkInstructionBizMetafield.GATE_BAT_NUMBER, "1773");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, values, context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            /**
             * Login.
             *
             * @throws Exception if there is problems
             */
            private void assertLogin(IEcn4Context inContext) throws Exception {
                // A login with AVAL='L' is sent without checking the reply; the availability step
                // after it relies on this session.
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Become available.
             *
             * @throws Exception if there is problems
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' is sent from the unavailable form and the CHE has to be available
                // before any job is dispatched to it.
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Assign a work instruction to the CHE.
             *
             * @throws Exception if there is problems
             */
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                //Check the work instruction exists.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                //Dispatch wi to che.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The work instruction must exist before dispatch; no third argument is given.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //Send a 2609 msg and expect the empty to origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //Check the container is in the response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.A'/>" +
                        "  </che>" +
                        "</message>";
                // Arriving at the origin row moves the form on to empty-at-origin, which the lift
                // step below expects as its current form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // The position here uses a dash while the drop below uses the slot PARK2.1; the
                // form change is all that is checked.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='PARK2-1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

                // Each 2609 request fetches the current form again, so the truck licence and batch
                // number are checked in separate round trips.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TRKL='JLRWLS2']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@TRNS='1773']", inContext);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                //Drop container succeeded.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='PARK2.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // Checked before sending the drop so the later slot assertion proves the drop
                // moved the container from its origin.
                TestCase.assertEquals("331A04.A", container.getLocSlot());
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // The same Container reference read before the drop now shows the new slot, so the
                // drop updates this object in place rather than replacing it.
                TestCase.assertEquals("PARK2.1", container.getLocSlot());
                // The location id and type come from the values written onto the work instruction
                // at setup, so the drop carries the truck location onto the container.
                TestCase.assertEquals("@97934", container.getLocId());
                TestCase.assertEquals(Character.valueOf('T'), container.getLocType());
            }
        };
        template.initAndExecute();
    }

    // Goes unavailable at each stage. Before the lift the job is taken back and dispatched again;
    // after the lift the job stays until the drop.
    @Test
    public void testStraddleWorkFlowBecomeUnavailable() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // This flow drops into yard slot 303A16.A instead of a truck, so no truck location
                // fields are set on the work instruction.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_TO_ORIGIN", context);
                // After becoming unavailable the assignment is dropped, and the stored last yard
                // position is cleared so the next dispatch starts from the same state as the first
                // one.
                resetLastYardPosition(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                // Only the row is sent as the position, and sendRequest does not check the reply,
                // so the steps that follow show whether the CHE reached the origin.
                assertDriveEmptyToRow(context);
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_AT_ORIGIN", context);
                resetLastYardPosition(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertDriveEmptyToRow(context);
                assertLiftContainer(context);
                assertBecomeUnavailableAfterLift(context);
                assertDriveLadenToRow(context);
                assertBecomeUnavailableBeforeDrop(context);
                assertDropContainerAndBecomeUnavailable(context);
            }

            // Sets the CHE's last yard position to an empty string on its EC state, which the
            // following assertReceiveJob relies on to get the empty-to-origin form again.
            private void resetLastYardPosition(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getCheECState();
                ecState.setLastYardPosition("");
            }

            // Going unavailable before the lift must answer with the unavailable form and remove
            // the current work assignment; the form id sent is the one the CHE is on when it asks.
            private void assertBecomeUnavailableBeforeLift(String inCurrentFormId, IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='" + inCurrentFormId + "' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                // An assignment must exist beforehand, otherwise the null check after the request
                // would pass without anything being undone.
                WorkAssignment workAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(workAssignment);

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);

                //The assignment is removed.
                WorkAssignment workAssignmentUndone = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                TestCase.assertNull(workAssignmentUndone);
            }

            /**
             * Login.
             *
             * @throws Exception if there is problems
             */
            private void assertLogin(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Become available.
             *
             * @throws Exception if there is problems
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            /**
             * Assign a work instruction to the CHE.
             *
             * @throws Exception if there is problems
             */
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                //Check the work instruction exists.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                //Dispatch wi to che.
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                //Send a 2609 msg and expect the empty to origin form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //Check the container is in the response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
            }

            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                //Drive empty to row 331A
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Once the container is lifted, the unavailable request is answered with the
            // laden-to-destination form again, so the CHE must keep the job.
            private void assertBecomeUnavailableAfterLift(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                //Drive laden to 303A
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // The same rule applies at the destination: with the container still lifted, the CHE
            // stays on the laden-at-destination form.
            private void assertBecomeUnavailableBeforeDrop(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            // The earlier unavailable request takes effect only after the drop, which ends the job
            // on the unavailable form instead of idle.
            private void assertDropContainerAndBecomeUnavailable(IEcn4Context inContext) throws Exception {
                //Drop the container and expect the unavailable form.
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }
        };
        template.initAndExecute();
    }
}
