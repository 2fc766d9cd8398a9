package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Joiner;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.util.BentoMessageAssert;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Drives one straddle carrier through a twin force-lift, using XML RDT form messages and a Bento
 * force-lift request against one cache built from the default test configuration.
 */
@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /*
     * Force-lifts a twin pair on a straddle carrier that has no dispatched work instruction,
     * then drives laden to the row and drops both containers.
     */
    @Test
    public void testStraddleForceLiftTwinsNoDispatchedWI() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);

                // The two moves must be paired as twins before the force-lift, since the request
                // below names both work instructions and the drop step sends one position per
                // container.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "303A15.A", context);

                assertLogin(context);
                assertBecomeAvailable(context);
                // The carrier has to be logged in and idle first; the later checks expect it to go
                // from IDLE to LADEN_TO_ROW to LADEN_AT_ROW and back to IDLE.
                forceLift(context);

                assertLiftedContainer(context);

                assertDriveLadenToRow(context);

                assertDropContainer(context);
            }

            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                // The cheId comes from the live CHE key cut down to a short, so it has to match
                // the CHE looked up by natural key, not a fixed number.
                requestNode.addShort("cheId", che.getKey().shortValue());
                // Both work instruction keys go in one comma-joined string, in the same order as
                // the prepared twins, so a single request lifts the pair.
                requestNode.addString("workInstructionPKey",
                        Joiner.on(",").join(_workInstructionKeyHolder1.getKey(), _workInstructionKeyHolder2.getKey()));
                // FWD is the lifted position given for the pair; the drop step later sends FWD for
                // the first container's slot and AFT for the second's.
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,
                        5))
                        .getMessage();
                // Only the response name and success flag are checked here; the state the lift
                // leaves behind is checked by the message exchange that follows.
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);


            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // A login from the UNASSIGNED pool is expected to land on the unavailable form,
                // not the idle one, so becoming available is a separate step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // assert CHE user is set and state is IDLE
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                final CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // After a force-lift with no dispatched work instruction, the carrier is expected to
            // go straight to the laden-to-destination form carrying both containers.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                // assert laden-to-destination form
                String inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // Each XPath check sends the same request again; the checks depend on this
                // read-back message leaving the state unchanged.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                // assert new form
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                // assert new form
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='FWD'  />" +
                        "    <position PPOS='303A15.A' JPOS='AFT'  />" +
                        "  </che>" +
                        "</message>";
                // Container slots are read before the drop to prove they still show the original
                // yard slots, so the checks after the drop show a real move.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331A03.C", container2.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                // assert last display message
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // The same container objects fetched before the drop are checked again here, so
                // these asserts expect the cached objects to be updated in place by the drop.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A15.A", container2.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // After the drop the CHE must be back to IDLE, ready for new work, with both
                // containers in their planned slots.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        // Nothing in the template body runs until this call, so every step shares one context and
        // the cached state carries over from step to step.
        template.initAndExecute();
    }

}
