package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;

import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

/**
 * Test suite covering workflow steps on a truck CHE which parks its chassis,
 * then pulls a laden chassis (with container) and parks it at a wheeled spot.
 */
@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Work instruction 1 carries container TEST0000001 and is the only one dispatched to truck
    // 150; work instruction 2 has its container keys zeroed in execute so it is not tied to that
    // container.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testPullAndParkChassisOnlyChassisIDWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // Detach the container from the second work instruction
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, (Object) 0L), context);
                // Both the GKEY and the PKEY are zeroed, so the second work instruction no longer
                // points at the container by either key; the dispatch to 150 then carries only
                // work instruction 1, which the count of 1 in the 2609 checks relies on.
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, (Object) 0L), context);

                // TEST0000002 becomes the chassis the truck starts with, which is why the first
                // job demands that it be parked before the laden chassis TEST0000004 can be
                // pulled.
                prepareChassis("TEST0000002", context);
                // Blocks AF, CF and AG are all set to the same block type so the yard positions
                // used by this flow resolve the same way; the wheeled destination 269C is checked
                // later through AREA_TYPE='YardRowWheeled'.
                WorkFlowTestUtil.setYardBlockType("AF", 3, context);
                WorkFlowTestUtil.setYardBlockType("CF", 3, context);
                WorkFlowTestUtil.setYardBlockType("AG", 3, context);

                // Work instructions must exist before the trucks log in and become available,
                // since becoming available may trigger job matching against the planned moves.
                prepareWorkInstructions(context);
                // 300A01 is where the truck parks its own chassis; without every move kind allowed
                // there, the park step would not be accepted.
                setMoveKindsAllowed("300A01", "TTTTTTTTTT", context); // allow all moves
                prepareTrucks(context);

                // Receive a job to move TEST0000001
                assertReceiveJobOn150RequiringChassisPark(context);
                assert150AcknowledgesParkingChassis(context);

                // Drive empty to 286A01 and pull the laden chassis there
                assertDrive150EmptyToRow(context);
                assert150PullLadenChassisFromSpot(context);

                // Drive laden to the wheeled row
                assertDriveLadenToWheeledRow(context);

                // 269C01 is unlocked only now, just before the final park, so the earlier steps
                // run with this spot's move kinds untouched.
                setMoveKindsAllowed("269C01", "TTTTTTTTTT", context); // allow all moves
                assert150ParkLadenChassisAtSpot(context); // park the laden chassis at 269C01
            }

            // Sends the arrival at 286A01 from FORM_TRUCK_EMPTY_TO_ORIGIN and expects
            // FORM_TRUCK_EMPTY_AT_ORIGIN, then polls with 2609 to confirm the single job still
            // names TEST0000001 at 286A01.
            private void assertDrive150EmptyToRow(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_EMPTY_TO_ORIGIN' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='B'>" +
                        "    <position PPOS='286A01'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='286A01']", inContext);
            }

            // Final step: parking TEST0000004 at 269C01 must detach it, leaving the truck IDLE
            // with no trailer and an empty attached chassis id.
            private void assert150ParkLadenChassisAtSpot(final IEcn4Context inContext) throws Exception {

                final Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(cheBefore);
                // The preconditions are read before the message is sent, so a failure here points
                // at the pull step rather than the park.
                HasTrailer trailerBefore = cheBefore.getCheECState().getHasTrailerEnum();
                String trailBefore = cheBefore.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailerBefore);
                assertEquals("TEST0000004", trailBefore);

                String inputMsg = "<message type='2630' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='269C01' CHASSIS='TEST0000004'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                CheECState cheECState = che.getCheECState();
                String chassisID = cheECState.getAttachedChassisId();
                assertEquals("", chassisID);

                // Fetched again to check the trailer flag, which must be cleared together with the
                // chassis id.
                final Che cheAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(cheAfter);
                HasTrailer trailerAfter = cheAfter.getCheECState().getHasTrailerEnum();
                String trailAfter = cheAfter.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailerAfter);
                assertEquals("", trailAfter);
            }

            // The truck reaches 286A01 without a trailer after parking TEST0000002, then pulls
            // TEST0000004 with the container on it. After that the job must show the container
            // riding on the truck, with position 150 in area ITV, and a destination of row 269C in
            // a wheeled yard row.
            private void assert150PullLadenChassisFromSpot(final IEcn4Context inContext) throws Exception {

                final Che che1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che1);
                HasTrailer trailer1 = che1.getCheECState().getHasTrailerEnum();
                String trail1 = che1.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.DOES_NOT_HAVE_TRAILER, trailer1);
                assertEquals("", trail1);

                String inputMsg = "<message type='2630' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='Pull'>" +
                        "    <position PPOS='286A01' CHASSIS='TEST0000004'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000004']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                // While laden, the container's position is the truck itself, so PPOS is the CHE id
                // 150 rather than a yard slot.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='150']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@AREA_TYPE='ITV']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='269C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@AREA_TYPE='YardRowWheeled']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                // After the pull the step is heading to drop the container, no longer to collect
                // it.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                final Che cheAfter = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(cheAfter);
                HasTrailer trailerAfter = cheAfter.getCheECState().getHasTrailerEnum();
                String trailAfter = cheAfter.getCheECState().getAttachedChassisId();
                assertEquals(HasTrailer.HAS_SPECIFIC_TRAILER, trailerAfter);
                assertEquals("TEST0000004", trailAfter);
            }

            // Each row is container, from slot, work instruction, destination row; adding rows
            // stages more moves with the same setup.
            private void prepareWorkInstructions(final IEcn4Context inContext) {
                Object[][] positionMap = {
                        {_containerNaturalKey1, "286A01", _workInstructionKeyHolder1, "269C"},
                };
                for (Object o : Arrays.asList(positionMap)) {
                    Object[] single = (Object[]) o;
                    ContainerNaturalKey containerNaturalKey = (ContainerNaturalKey) single[0];
                    String fromPos = (String) single[1];
                    IKeyHolder<WorkInstruction> workInstructionKeyHolder = (IKeyHolder<WorkInstruction>) single[2];
                    String toPos = (String) single[3];

                    // Set up container
                    final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, inContext);
                    assertNotNull(container);
                    // Container TEST0000001 is given equipment type 4200 and chassis TEST0000004,
                    // the chassis the truck later pulls from 286A01. The pull message and the
                    // later checks name that chassis by id.
                    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "4200"), inContext);
                    DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.CHASSIS, "TEST0000004"), inContext); // Setup a default chassis to be used
                    DomainModelTestUtil.updateContainerPosition(containerNaturalKey, fromPos, inContext);
                    // The container must already be planned, or the dispatch would carry no move
                    // for it.
                    assertContainerPlan(containerNaturalKey, true, inContext);

                    WorkFlowTestUtil.prepareSingleWorkInstruction(workInstructionKeyHolder, toPos, inContext);
                }
            }

            private void prepareTrucks(final IEcn4Context inContext) {
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // Turn the CHE into a truck
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    loginEquipment(eqid, inContext);
                    // The truck becomes available with a chassis attached (TEST0000002), which
                    // forces the park-trailer step on the first job.
                    becomeAvailableTruckEquipmentChassisAttached(eqid, inContext);
                }
            }

            private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                final Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Parking TEST0000002 at 300A01 moves the flow on to driving empty to 286A01, while
            // the step stays TO_ROW_TO_COLLECT_CNTR. The chassis must now sit in slot 300A01.
            private void assert150AcknowledgesParkingChassis(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' " +
                        "formId='FORM_TRUCK_PARK_TRAILER' " +
                        "MSID='8'>" +
                        "  <che CHID='150' action='Park'>" +
                        "    <position PPOS='300A01'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='286A01']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='269C']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), inContext);
                assertNotNull(chassis);
                assertEquals("300A01", chassis.getLocSlot());
            }

            private void assertReceiveJobOn150RequiringChassisPark(final IEcn4Context inContext) throws Exception {

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only work instruction 1 is dispatched. Because the truck still holds a chassis,
                // the broadcast must open FORM_TRUCK_PARK_TRAILER rather than a drive form.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);

                // Before parking, the poll still shows TEST0000002 as the attached chassis, with
                // the pick at 286A01 and the drop at 269C.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000002']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='286A01']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='150'/>" +
                        "</message>", "//position[@PPOS='269C']", inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }
}
