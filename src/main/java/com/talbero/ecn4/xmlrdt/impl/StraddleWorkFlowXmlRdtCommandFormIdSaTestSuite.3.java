package com.talbero.ecn4.xmlrdt.impl;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Straddle workflow tests for two carriers, CHE 720 and CHE 721, sharing one yard row. Each step
 * sends an XML RDT request and asserts the form returned by XPath.
 */
@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    // Each key holder is paired with one container in prepareMove below. Keys 1 and 2 are
    // dispatched; key 3 only gives TEST0000003 a move, and that container is the one both carriers
    // try to rehandle.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L); //"331A04.C" -> "303A16.A"
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L); // 331A01.C -> "303A12.A"
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L); // 331A02.C -> "303A11.A"

    // Checks that a container being rehandled by one carrier cannot also be picked up by the
    // other, and that cancelling releases it to the other carrier.
    @Test
    public void testStraddleAvoidRehandlingSameContainerWorkFlow() {
        // Each straddle carrier works on separate work instruction

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // All steps share this context, so the later assertions rely on the state left by
                // the earlier ones.
                IEcn4Context context = inBootstrap.getContext();
                // container TEST0000001 "331A04.C", destination 303A16.A
                // container TEST0000002 "331A01.C", destination 303A12.A
                // container TEST0000003 "331A02.C", destination 303A11.A
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                // The containers sit at 331A04.C, 331A01.C and 331A02.C. The rehandle steps later
                // move TEST0000003 to 331A05.A or 331A02.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A01.C", _workInstructionKeyHolder2, "303A12.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A02.C", _workInstructionKeyHolder3, "303A11.A", context);


                // The order is required: a CHE must be logged in before it can become available,
                // and it must be idle before a dispatched job reaches it.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);

                // Both carriers must be at origin (FORM_EMPTY_AT_ORIGIN) before they scan, because
                // the inventory steps send from that form.
                assertDriveEmptyToRow(context);
                assertStrad1Inventory(context);
                assertStrad1CompleteInventory(context);

                // Drives both carriers to the row again before the cancel scenario, which also
                // starts from FORM_EMPTY_AT_ORIGIN.
                assertDriveEmptyToRow(context);
                assertStrad1InventoryCancel(context);
            }

            // Both CHEs log in with the same LOGN. After login each is expected on
            // FORM_UNAVAILABLE, not idle.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                // Login alone leaves the CHE unavailable; the separate AVAL='A' request in
                // assertBecomeAvailable is needed to reach FORM_IDLE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);


                String inputMsg2 = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // Switches each CHE from AVAL='L' to AVAL='A', which moves it from FORM_UNAVAILABLE to
            // FORM_IDLE so it can receive work.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);


                String inputMsg2 = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Dispatches one work instruction to each CHE: key 1 to 720 and key 2 to 721. Each CHE
            // then polls with a type 2609 message to pick up its job.
            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                // Guards against prepareMove not having created the instruction; dispatching a
                // missing key would give a less clear failure.
                TestCase.assertNotNull(workInstruction);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);

                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);


                // The first poll checks that the form moved to FORM_EMPTY_TO_ORIGIN.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // The second poll checks that the response carries the dispatched container, so
                // the job is bound to the right unit.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);

                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction2);


                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolder2), null);


                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // Each CHE confirms arrival at the origin slot of its own job (action B). 720 goes to
            // 331A04.C and 721 to 331A01.C.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                // not sure why it is confirming and not FORM_EMPTY_TO_DESTINATION
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='B'>" +
                        "    <position PPOS='331A01.C'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            // Core check: 720 scans TEST0000003 by a partial EQID and gets FORM_REHANDLE. When 721
            // then scans the same container, it stays on FORM_EMPTY_AT_ORIGIN because 720 already
            // holds the rehandle.
            private void assertStrad1Inventory(IEcn4Context inContext) throws Exception {

                // Have not present full message. Assumed that container will be visible in list of unassigned container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg2 = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                // This expected form is the "avoid rehandling same container" rule. If it changed
                // to FORM_REHANDLE, both carriers would own one container.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }

            // 720 completes the rehandle (action C) by putting TEST0000003 down at 331A05.A. This
            // returns it to FORM_EMPTY_TO_ORIGIN and releases the container.
            private void assertStrad1CompleteInventory(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='331A05.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //check position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // value may change - please confirm that presently calling code is ok with that
                String positionStr = position.getLocSlot();
                // Reading the stored slot confirms that the completion updated the model, not only
                // the form shown on the RDT.
                TestCase.assertEquals("331A05.A", positionStr);

            }


            private void assertStrad2Inventory(IEcn4Context inContext) throws Exception {

                // Have not present full message. Assumed that container will be visible in list of unassigned container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg2 = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='331A03.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                //check position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // value may change - please confirm that presently calling code is ok with that
                String positionStr = position.getLocSlot();
                TestCase.assertEquals("331A03.A", positionStr);

            }

            // 720 takes the rehandle and then cancels it (action X). After the cancel, 721 must be
            // able to take and complete the same container.
            private void assertStrad1InventoryCancel(IEcn4Context inContext) throws Exception {

                // Have not present full message. Assumed that container will be visible in list of unassigned container
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                // The container was released by the earlier completion, so 720 can take it again
                // here.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg2 = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='720' action='X'>" +
                        "  </che>" +
                        "</message>";
                // The cancel returns 720 to FORM_EMPTY_AT_ORIGIN without moving the container.
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Now it will try to scan new container, meaning back to origin with container on board

                String inputMsg3 = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='721' action='M'>" +
                        "    <container EQID='0000003'/>" +
                        "  </che>" +
                        "</message>";
                // 721 getting FORM_REHANDLE here, unlike in assertStrad1Inventory, shows that the
                // cancel released the hold of 720.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_REHANDLE']", inContext);


                String inputMsg4 = "<message type='2630' formId='FORM_REHANDLE' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000003'>" +
                        "      <position PPOS='331A02.A'/>" +
                        "    </container>" +
                        "   </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg4, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);


                //check position
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                // value may change - please confirm that presently calling code is ok with that
                String positionStr = position.getLocSlot();
                // 331A02.A is the slot sent in the completion by 721, so the last rehandle is the
                // one stored.
                TestCase.assertEquals("331A02.A", positionStr);

            }


        };

        // Runs execute above against a bootstrap built from TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

}
