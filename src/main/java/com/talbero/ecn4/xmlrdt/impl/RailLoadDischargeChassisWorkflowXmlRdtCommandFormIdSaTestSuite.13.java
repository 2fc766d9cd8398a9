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
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

import static com.talbero.ecn4.model.impl.DomainModelTestUtil.update;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;
import static com.talbero.ecn4.util.Ecn4Util.setValue;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

/**
 * Rail discharge onto a chassis whose line operator differs from the container's. The chassis may
 * be recorded on the truck, but it must not be written onto the container.
 */
@Test(groups = {"xmlrdt"})
public class RailLoadDischargeChassisWorkflowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");


    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    @Test
    public void testRailDischargeToWrongPoolAttachedChassis() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap bootstrap) throws Exception {
                final IEcn4Context context = bootstrap.getContext();
                // Moves, the chassis and line operators are prepared first because the RMG and
                // truck steps that follow read them.
                prepareMoves(context);
                prepareRMG(context);
                // The truck kind and operating mode must be set before the login below. Otherwise
                // the truck logs in with its old kind.
                prepareTrucks(context, "721");
                doLogin("721", context);
                // detach work instruction 3 from its container and give the chassis another line operator
                update(_workInstructionKeyHolder3, singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
                // Both the gkey and the pkey are zeroed, so work instruction 3 no longer refers to
                // TEST0000003 by either key. The chassis is then only a piece of equipment the
                // truck carries as its trailer.
                update(_workInstructionKeyHolder3, singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);
                // Runs after prepareMoves, which sets both containers to MSK, so the chassis ends
                // up with MSC and the later placement sees a line operator mismatch. Reordering
                // these steps removes the mismatch this test depends on.
                update(_containerNaturalKey3, singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSC"), context);

                // Runs after the key and line operator changes, so the truck takes TEST0000003 as
                // its trailer with those values already in place.
                assertBecomeAvailableEnterTrailer("721", _containerNaturalKey3.toString(), context);
                rmgJoblist(context, "720");

                // TEST0000001 is the container that work instruction 1 moves. Handler 720 lifts it
                // here before setting it down on the truck's chassis.
                pickLiftJobOnRmgChe720("TEST0000001", context);
                assertPlaceContainerOnChassis(context);
            }

            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // setValue writes the stored field directly, which holds the enum as a long
                    // ordinal rather than the enum value. Reordering CheKind or CheOperatingMode
                    // changes what is stored here.
                    setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                }
            }

            private void doLogin(@NotNull String inCheId, @NotNull IEcn4Context inContext) throws Exception {
                // Log in
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailableEnterTrailer(String inCheId, String inTrailerID, IEcn4Context inContext) throws Exception {
                // Become available
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                String inputMsg2 = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' TRAL='" + inTrailerID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage2 = sendRequest(inputMsg2, inContext);
                assertNotNull(outputMessage2);

                // Dispatch the rail discharge work instruction to the truck
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only the rail discharge work instruction 1 is dispatched to the truck. Work
                // instruction 3 is never part of the job.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), asList(_workInstructionKeyHolder1), null);

                // Assert that CHE is instructed to travel to the Origin. Also check that CHE has a trailer attached and job step state
                assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
                Che che = getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che);
                // The trailer was attached by the trailer selection message sent above, and the
                // dispatch must keep it.
                assertTrue(che.getCheECState().isTrailerAttached());
                assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


                // Arrive Empty at Origin
                String inputMsg3 = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' action='B' >" +
                        "       <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                // The response to arriving at the origin must carry the empty-at-origin form, and
                // the stored job step must move from travelling to at-rail.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                Che che2 = getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
                assertNotNull(che2);
                assertEquals(JobStepStatus.AT_RAIL_TO_COLLECT_CNTR, che2.getCheECState().getJobStepStateEnum());
            }

            private void prepareRMG(IEcn4Context inContext) throws Exception {

                // Set CHE kind and operating modes for RMGs
                final String[] eqids = new String[]{"720"};
                    for (String eqid : eqids) {
                        Che liftChe = getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                        assertNotNull(liftChe);

                        // Modify attributes directly
                        setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                        setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                        // The pow reference and key are both cleared, so the RMG is not tied to
                        // any pool of work before it logs in and becomes available.
                        setValue(liftChe, "_powRef", null);
                        setValue(liftChe, "_pow", 0L);

                        // Login CHEs on Rail RMGs
                        loginRMG(inContext, liftChe.getShortName());
                        becomeAvailableRMG(inContext, liftChe.getShortName());
                    }

            }

            private void loginRMG(IEcn4Context inContext, String inCheId) {
                loginEquipment(inCheId, inContext);
            }

            private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void pickLiftJobOnRmgChe720(String inContainerID, IEcn4Context inContext) throws Exception {
                // Pick up the container
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                // The response is only checked for being non-null. The effect of the lift shows up
                // later, in the placement response.
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void rmgJoblist(IEcn4Context inContext, String inCheID) throws Exception {
                // Look for new job
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
                // Handler 720 asks for its job list so the dispatched rail discharge is offered
                // before it picks TEST0000001.
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void prepareMoves(IEcn4Context inContext) {
                // The yard block and move are set up first because the lookups of work instruction
                // 1 and the container below need them to exist.
                WorkFlowTestUtil.setYardBlockType("AG", 8, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "203A14.A", inContext);
                WorkQueue workQueue = getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin".trim()), inContext);
                assertNotNull(workQueue);
                WorkInstruction wi1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);

                // Set location type to 'R'
                Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);
                // A location type of 'R' puts the container at a rail position, which matches the
                // RDSC move kind set below. Together they make this a rail discharge.
                update(container.getContainerPosition(), singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'R'), inContext);

                // Set the WI move kind
                update(wi1, singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);


                // Turn TEST0000003 into a chassis
                prepareChassis(_containerNaturalKey3.toString(), inContext);
                Container chassis = getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertNotNull(chassis);

                // Set Container line operator
                for (ContainerNaturalKey key : asList(_containerNaturalKey1, _containerNaturalKey3)) {
                    update(key, singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, "MSK"), inContext);
                }
            }

            private void prepareChassis(@NotNull final String inEquipmentID, IEcn4Context inContext) {
                final Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEquipmentID), inContext);
                assertNotNull(container);

                // Change equipment type to 40CZ
                update(container, singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
                // The equipment type and its qualifier 'C' are both changed before isChassis is
                // checked, and the assertion confirms the pair marks the unit as a chassis.
                update(container, singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
                assertTrue(container.isChassis());
            }

            private void assertPlaceContainerOnChassis(IEcn4Context inContext) throws Exception {
                // assert flex string not set
                Container containerBefore = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(containerBefore);
                // The container's chassis field must start empty so that the check at the end
                // shows the mismatched placement did not fill it.
                assertEquals("", containerBefore.getValue(ContainerArgoBizMetafield.CHASSIS));

                // Place TEST0000001 on top of TEST0000003
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='721' CHASSIS='TEST0000003' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

                String response = assertMessageRequestResponse(inputMsg, inContext);

                // Expect a line operator mismatch message and the dispatch form
                assertXPath("//displayMsg[contains(., 'Line Operator Mismatch')]", response);
                assertXPath("/message[@formId='FORM_DISPATCH']", response);
                // The truck is told to stay in the empty-at-origin state, so the rejected
                // placement does not move its job step forward.
                assertBroadcastMessageReceived(CheNaturalKey.get("721"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

                //check chassis updated but flexstring not set
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//che[@CHASSIS='TEST0000003']", inContext);
                Container container = getDomainObjectByNaturalKey(ContainerNaturalKey.get(_containerNaturalKey1.toString()), inContext);
                assertNotNull(container);
                // After the mismatch the truck still records the chassis, as the query just above
                // shows, but the container's chassis field stays empty.
                assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));
            }
        };
        template.initAndExecute();
    }
}
