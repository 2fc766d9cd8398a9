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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractParentXpsYardBin;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle carrier work-flow test that drives the XML RDT command form flow from login
 * through dropping a container with no slot.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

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
}
