package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test driving commands using command form Ids
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testParkLadenChassisPlanToASCInWrongWheeledBlockWorkFlow() {
        final CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The second work instruction has its container gkey and pkey set to 0 before any
                // move or chassis is prepared. Only the first instruction is dispatched later, so
                // this runs first to keep the second one's container fields from feeding into that
                // setup.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000002", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M21A01.1", context);

                prepareTrucks(context);
                // The job is dispatched to 150 before the RMGs exist. The truck must already be in
                // FORM_TRUCK_EMPTY_TO_ORIGIN when the lift is picked.
                assertReceiveJobOn150(context);
                prepareRMGs(context);
                setMoveKindsAllowed("L22B01", "TTTTTTTTTT", context);

                // RMG 720 lifts TEST0000001 from FORM_IDLE. The reply must be FORM_DISPATCH before
                // the container can be placed on the truck.
                pickLiftJobOnRmgChe720(context);
                // The RMG places the container on truck 150 with no chassis id given. The test
                // relies on the truck's attached chassis being used, and the truck must move on to
                // FORM_TRUCK_LADEN_TO_DEST.
                assertplaceContainerOn150DontSpecifyChassis(context);
                // Parking on L22B01 succeeds here even though the test name calls it the wrong
                // block. L22B01 was opened with setMoveKindsAllowed just before, so changing the
                // order of these calls changes what is being tested.
                assertParkLadenContainerInWrongTZ(context);
                // L21B01 is opened only after the park. This lets the later pull run against a
                // second block without affecting how the park was handled.
                setMoveKindsAllowed("L21B01", "TTTTTTTTTT", context);
                // The pull is sent from FORM_TRUCK_IDLE, the state the park left truck 150 in.
                // Running it before the park would send it from a different form id.
                pullChassis(context);
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                final String[] eqids = new String[]{"150"};
                for (final String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    // The kind and operating mode are written as ordinals cast to long through
                    // setValue, so reordering these enums changes what is stored.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void prepareRMGs(final IEcn4Context inContext) throws Exception {
                final String[] eqids = new String[]{"720", "721"};
                for (final String eqid : eqids) {
                    final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(liftChe);
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    // The lift CHEs are put in REQUIRE_HANDLER mode before they log in.
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // The lift CHEs get a null pow reference and a pow of 0 before login.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    // Each lift CHE is logged in and made available by its short name, not by the
                    // eqid used to look it up.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                }
            }

            private void pickLiftJobOnRmgChe720(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_DISPATCH']",
                        inContext);
            }

            private void pullChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2633' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "      <container EQID='TEST0000001'>" +
                        "          <position PPOS='L22B01'/>" +
                        "      </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                final String trail1 = che1.getCheECState().getAttachedChassisId();
                // Pulling brings back a specific trailer on 150, and its id must match the chassis
                // prepared at the start of the test.
                TestCase.assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailer1);
                TestCase.assertEquals("TEST0000002", trail1);

            }

            private void assertplaceContainerOn150DontSpecifyChassis(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='150' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                assertBroadcastMessageReceived(
                        CheNaturalKey.get("150"),
                        StateId.get("FORM_TRUCK_LADEN_TO_DEST"),
                        inContext);
            }

            private void assertParkLadenContainerInWrongTZ(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2633' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "      <container EQID='TEST0000001'>" +
                        "          <position PPOS='L22B01'/>" +
                        "      </container>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_TRUCK_IDLE']",
                        inContext);
                // This follow-up request reads the status display for 150. It must report no
                // error, so a park that returns the idle form but leaves an error message still
                // fails.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//displayMsg[contains(., 'No Error')]",
                        inContext);

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che1);
                final HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                final String trail1 = che1.getCheECState().getAttachedChassisId();
                // After parking laden, truck 150 no longer has a trailer. The attached chassis id
                // reads back as an empty string, not null, and the assertion depends on that.
                TestCase.assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                TestCase.assertEquals("", trail1);

                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                final ContainerPosition position = container.getContainerPosition();
                final String positionStr = position.getLocSlot();
                // The container's slot must now be the park position. This shows the park moved
                // the container together with the chassis.
                TestCase.assertEquals("L22B01", positionStr);
            }

            private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the first work instruction is dispatched to truck 150. The null third
                // argument is passed as shown.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

                // The dispatch must be seen as a broadcast to 150 that moves it into
                // FORM_TRUCK_EMPTY_TO_ORIGIN.
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
                // The login result is only checked for a non-null reply. No form id or status is
                // asserted.
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid + "'>    <user AVAL='L' PGRM='CHE' LOGN='1111'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        testTemplate.initAndExecute();
    }

    @Test
    public void testEarlyParkChassisWorkFlow() {
        final CacheTemplate testTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // The same reset of the second work instruction as in the other test. It must come
                // before prepareChassis and prepareMove so those steps see the updated
                // instruction.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

                prepareChassis("TEST0000002", context);
                // The block type for AF is set before prepareMove, so the move to 331A01.A is
                // planned against that block type.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                prepareTrucks(context);
                assertReceiveJobOn150(context);
                // The empty truck drives to row 303A, matching the origin 303A01.A of the prepared
                // move, so that it reaches FORM_TRUCK_EMPTY_AT_ORIGIN, where Park is sent.
                assertDrive150EmptyToRow(context);
                // Invalid, blank and valid locations are tried in this order. The two rejected
                // parks must leave the assignment INITIAL and the chassis attached, so the valid
                // park starts from an unchanged state.
                assertEarlyParkChassisInvalidLocation(context);
                assertEarlyParkChassisBlankLocation(context);
                assertEarlyParkChassis(context);
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                final String[] eqids = new String[]{"150"};
                for (final String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    TestCase.assertNotNull(che);
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void assertEarlyParkChassisInvalidLocation(final IEcn4Context inContext) throws Exception {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='crap'/>" +
                        "  </che>" +
                        "</message>";
                // A slot that cannot be resolved is rejected with a message that echoes the given
                // position back.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Invalid position crap for park')]",
                        inContext);
                // A rejected park must leave the truck in FORM_TRUCK_EMPTY_AT_ORIGIN, so the
                // driver can retry.
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                // The chassis must still be attached to 150 after the rejected park.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']",
                        inContext);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
            }

            private void assertEarlyParkChassisBlankLocation(final IEcn4Context inContext) throws Exception {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS=''/>" +
                        "  </che>" +
                        "</message>";
                // An empty PPOS gets its own message, and unlike an invalid one it contains no
                // position text.
                assertMessageRequestResponseXPath(
                        inputMsg,
                        "//displayMsg[contains(., 'Invalid position for park')]",
                        inContext);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='150'/></message>",
                        "//che[@CHASSIS='TEST0000002']",
                        inContext);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);
            }

            private void assertEarlyParkChassis(final IEcn4Context inContext) throws Exception {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                TestCase.assertNotNull(che);
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.INITIAL, inContext);

                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='211A01'/>" +
                        "  </che>" +
                        "</message>";
                // A reply to the valid park is only checked for non-null. The outcome is verified
                // by the broadcast and the model state that follow.
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);

                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_IDLE"), inContext);
                // A valid early park completes the ITV assignment even though no container was
                // picked. The truck then goes to IDLE.
                assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // The parked chassis is looked up as a container by its natural key. Its slot must
                // be the park position.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                final ContainerPosition position = container.getContainerPosition();
                final String positionStr = position.getLocSlot();
                TestCase.assertEquals("211A01", positionStr);
            }

            // This checks the ITV work assignment of the first work instruction, the only one
            // dispatched. It fails if the instruction or its ITV assignment is missing.
            private void assertITVWorkAssignmentStatus(final WorkAssignmentStatus inWorkAssignmentStatus, final IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                final WorkExecution workExecution = workInstruction.getWorkExecution();
                final WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
                TestCase.assertNotNull(workAssignment);
                TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
            }

            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
            }

            private void assertReceiveJobOn150(final IEcn4Context inContext) throws Exception {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>  <che CHID='" + inEqid + "'>    <user AVAL='L' PGRM='CHE' LOGN='1111'>      <pool name='UNASSIGNED'/>    </user>  </che></message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
        };
        testTemplate.initAndExecute();
    }

}
