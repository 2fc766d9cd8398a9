package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    @Test
    public void testStraddleWorkFlowAutoRehandleOutOfSequence() {

        // Everything in execute() works on the context of this single bootstrap, so state carries
        // over from one step to the next.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                Assert.assertNotNull(che);

                // Only machine 720 is made twin-lift capable here. Machine 721 keeps whatever
                // capability the configuration gives it.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.TRUE), context);
                // Work instructions and queue links must exist before any machine logs in and
                // becomes available. Otherwise the later dispatches have nothing to hand out.
                prepareWI(context);

                // Each machine logs in first and only then reports itself available. The same
                // order is kept for both machines.
                for (String eqip : Arrays.asList("720", "721")) {
                    loginEquipment(eqip, context);
                    assertBecomeAvailable(eqip, context);
                }

                assertReceiveJob720(context);
                assertReceiveJob721(context);

                // The machines drive to the row in the reverse of the order they received their
                // jobs: 721 first, then 720. This reversed order is the out-of-sequence case named
                // by the test, so swapping these two calls changes what is being tested.
                assertDriveEmptyToRow721(context);
                assertDriveEmptyToRow720(context);

            }

            private void prepareWI(IEcn4Context inContext) {


                // Each container is placed at the yard slot that is later passed for its work
                // instruction: 331A04.A/331A05.A for the first twin, then the B slots for the
                // second. Keep the two sets of positions in step.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A05.A", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "331A04.A", _workInstructionKeyHolderD2, "331A05.A", inContext);
                // The second pair below passes 3 here, while this pair passes 1. The two twin
                // pairs are prepared with different values.
                WorkFlowTestUtil.prepareYardTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1, inContext);
                // The queue is read from D1's work instruction, so this call must stay after D1
                // has been prepared. All four work instructions are then pointed at this same
                // queue.
                final WorkQueue workQueue = getActiveQueue(inContext);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD1);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD2);

                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.B", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331A05.B", AbstractXpsYardBin.LOC_TYPE_YARD, Updater.ECN4, inContext);

                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD3, "331A04.B", _workInstructionKeyHolderD4, "331A05.B", inContext);
                WorkFlowTestUtil.prepareYardTwins(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4, 3, inContext);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD3);
                setQueueRef(inContext, workQueue, _workInstructionKeyHolderD4);
            }

            private WorkQueue getActiveQueue(IEcn4Context inContext) {
                Map<MetafieldId, Boolean> updateInactiveQueue = Collections.singletonMap(
                        WorkQueueBizMetafield.Q_IS_BLUE, true);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkQueue workQueue = workInstruction.getQueue();
                TestCase.assertNotNull(workQueue);
                // Sets Q_IS_BLUE to true on the shared queue before any instruction is dispatched,
                // so both machines work from a queue with that flag set.
                DomainModelTestUtil.update(workQueue, updateInactiveQueue, inContext);
                return workQueue;
            }

            private void setQueueRef(IEcn4Context inContext, WorkQueue inWorkQueue, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) {

                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                TestCase.assertNotNull(workInstruction1);
                // The queue reference is written by reflection into the field named "_queueRef".
                // Renaming that field in WorkInstruction is not caught at compile time and only
                // shows up when this test runs.
                Ecn4Util.setValue(workInstruction1, "_queueRef", inWorkQueue);
            }


            private void assertReceiveJob720(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
                Assert.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
                Assert.assertNotNull(workInstruction2);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Both halves of the twin are dispatched together to 720, with no extra argument.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

                // The same 2609 request is sent three times. Each call is a separate
                // request/response that checks one XPath: first the form, then each container of
                // the twin. A response must contain both containers for the job to count as a
                // twin.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",

                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']", inContext
                );
            }

            private void assertReceiveJob721(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD3.getKey(), inContext);
                Assert.assertNotNull(workInstruction1);
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD4.getKey(), inContext);
                Assert.assertNotNull(workInstruction2);

                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The second twin, D3 and D4, goes to 721 in the same way that D1 and D2 went to
                // 720.
                dispatcherDelegate.dispatchWorkInstructions(CHE_721_NK, Arrays.asList(_workInstructionKeyHolderD3, _workInstructionKeyHolderD4), null);

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",

                        "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000003']", inContext
                );

                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='721'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000004']", inContext
                );
            }

            private void assertDriveEmptyToRow720(IEcn4Context inContext) throws Exception {
                // Action B with PPOS 331A reports the machine at row 331A. The form is expected to
                // move from FORM_EMPTY_TO_ORIGIN to FORM_EMPTY_AT_ORIGIN.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg,

                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext
                );

                // After the form change, the machine's next response must still carry both of its
                // containers. The job stays assigned even though 721 reached the row first.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>"+
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']", inContext
                );

assertMessageRequestResponseXPath(
        "<message type='2609'  MSID='8'>"+
                "  <che CHID='720'/>" +
                "</message>",
                "//container[@EQID='TEST0000002']", inContext
        );
    }

    private void assertDriveEmptyToRow721(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='721' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        // Runs before the matching step for 720, while 720 still shows FORM_EMPTY_TO_ORIGIN.
        assertMessageRequestResponseXPath(
                inputMsg,

                "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext
        );

        // 721's containers, TEST0000003 and TEST0000004, must still be present after its form
        // change.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>"+
                        "  <che CHID='721'/>" +
                        "</message>",
                "//container[@EQID='TEST0000003']", inContext
        );

        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>"+
                        "  <che CHID='721'/>" +
                        "</message>",
                "//container[@EQID='TEST0000004']", inContext
        );
    }
};

// Runs execute() against the DPWA_LOCAL_WS_DISCHARGE configuration. Every step above happens
// inside this call.
template.initAndExecute();

    }

    // Logs the machine in with a fixed login and the UNASSIGNED pool. The only check is that some
    // response document comes back.
    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    // Moves the machine from FORM_UNAVAILABLE to available (AVAL='A'). The response is not
    // checked, so a failure here only shows up in later steps.
    private void assertBecomeAvailable(@NotNull String inEqid, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Container IDs TEST0000001 to TEST0000004 must match the EQID values in the XPath checks
    // above.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey3a = ContainerNaturalKey.get("TEST0000033");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey5a = ContainerNaturalKey.get("TEST0000055");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
    private final ContainerNaturalKey _containerNaturalKey6a = ContainerNaturalKey.get("TEST0000066");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080);

    // The D-holders are the instructions used by the test above, in twin pairs: D1 with D2, and D3
    // with D4. The numeric keys are used only as lookup keys.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2a = WorkInstructionKeyHolder.get(-1453920992);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3 = WorkInstructionKeyHolder.get(-172339424);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD3a = WorkInstructionKeyHolder.get(-172339424);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD4 = WorkInstructionKeyHolder.get(-672996064);

    static final String XPS_CONTAINER_EQID = "containerEqId";
    static final String YARD_MEASURED_WEIGHT = "yardMeasuredWeight";

    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_2 = TbdUnitNaturalKey.get("TBD_000052");

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("701");
    private static final String YC_REQUEST_FIND_POS_FOR_YARD_SHIFT = "3";
    private static final String CHE_MSG = "This is a test che message";
    private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("UNASSIGNED");
    private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("UNASSIGNED");
    private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
    private static final Logger LOGGER = Logger.getLogger(StraddleWorkFlowXmlRdtCommandFormIdSaTestSuite.class);

}
