package com.talbero.ecn4.xmlrdt.impl;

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
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.ArrayList;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Fixed work instruction key. prepareMove registers the instruction under it, and the
     * force-lift request refers to it by the same value.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);

    @Test
    public void testStraddleForceLiftNoDispatchedWI() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The container starts in slot 331A04.C and the work instruction targets 303A16.A.
                // assertDropContainer checks both slots, before and after the drop.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // The listener is attached before any message is sent, so the LGON event from the
                // first step is captured.
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                listener.attach();

                assertLogin(context);
                assertBecomeAvailable(context);
                forceLift(context);
                assertLiftedContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);

                // Events reach the listener asynchronously, so the list is polled rather than read
                // right away. With 100 and 1000, the check runs repeatedly until six events are
                // present or the wait gives up, and the result is asserted next.
                boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        ArrayList<EcEvent> events = listener.getEcEvents();
                        // Exactly six events are expected, one per step: login, become available,
                        // force lift, laden to row, idle and drop. Any other count keeps the poll
                        // waiting until it times out.
                        if (events.size() != 6) {
                            return false;
                        }
                        return true;
                    }
                }, 100, 1000);

                TestCase.assertTrue("EcEventsSize", eventsSet);
                // The listener is detached before the list is read, so no later event can be
                // appended while the order is being checked.
                listener.detach();
                // The order below follows the workflow order in execute: LGON, AVAL, LTRW and LARW
                // come from the force lift and the drive to row. IDLE is recorded before DROP, so
                // the drop's return to idle is logged ahead of the drop itself.
                ArrayList<EcEvent> events = listener.getEcEvents();
                EcEvent event1 = events.get(0);
                TestCase.assertEquals("LGON", event1.getTypeDescription());
                EcEvent event2 = events.get(1);
                TestCase.assertEquals("AVAL", event2.getTypeDescription());
                EcEvent event3 = events.get(2);
                TestCase.assertEquals("LTRW", event3.getTypeDescription());
                EcEvent event4 = events.get(3);
                TestCase.assertEquals("LARW", event4.getTypeDescription());
                EcEvent event5 = events.get(4);
                TestCase.assertEquals("IDLE", event5.getTypeDescription());
                EcEvent event6 = events.get(5);
                TestCase.assertEquals("DROP", event6.getTypeDescription());
            }

            // Lifts the container through a ForceLiftRequest rather than an XML RDT message,
            // because no work instruction has been dispatched to the CHE. The request must carry
            // the CHE natural key and its numeric id, both of which must match CHE 720.
            private void forceLift(IEcn4Context inContext) {
                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                final BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                // The CHE key is narrowed to a short because the request field is a short.
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                requestNode.addString("position", "FWD");
                final IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                // The envelope wraps the request node with the value 5. The response must be named
                // ForceLiftResponse and report success.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5)).getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Login with AVAL='L' leaves the CHE unavailable, so the reply must switch to
            // FORM_UNAVAILABLE. The follow-up 2609 message re-reads the CHE state and expects no
            // error.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
            }

            // Becoming available must lead to FORM_IDLE, with the CHE working, idle and logged in
            // as 1234 in the UNASSIGNED pool. The force lift relies on this idle state.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // After the force lift, each 2609 poll is checked for one part of the reply: the laden
            // form, a carry underway, the lifted container and no error. The CHE must then be
            // laden to row.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Action 'B' with row 303A moves the CHE from laden-to-row to laden-at-row. The carry
            // stays underway, with the same container still held.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@moveStage='CARRY_UNDERWAY']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());

            }

            // Action 'D' drops the container at the instruction's target slot 303A16.A.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                // The container is fetched before the drop. The same object is checked again
                // afterwards, to show its slot changed from 331A04.C to 303A16.A.
                final Container container = (Container) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//displayMsg[text()=\"No Error\"]", inContext);
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                Che che = (Che) DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Runs execute against a cache built from the default test configuration.
        template.initAndExecute();
    }

}
