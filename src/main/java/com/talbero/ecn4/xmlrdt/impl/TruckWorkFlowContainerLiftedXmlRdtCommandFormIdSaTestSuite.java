/*
 * Drives equipment workflows end to end by feeding XML request strings to the inherited message
 * handlers, then checking replies by XPath, checking each che's broadcasts, and checking job step
 * and move stage in the domain objects. Each test builds an anonymous CacheTemplate whose
 * execute() prepares moves, configures and logs in a truck and RMGs 720 and 721, then replays the
 * steps in a fixed order: dispatch, drive empty, RMG pick, place on truck, drive laden, signal
 * lifted. Steps share state only through the cache context and the key fields below, so each step
 * relies on the one before it. Helpers declared inside a template shadow class-level helpers of
 * the same name for that test.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.ECN4UtilSaTestHelper;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import com.talbero.xpscache.util.CacheHelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class TruckWorkFlowContainerLiftedXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Use case:
     * - 2 moves, same block, container lifted
     * - Truck
     * - Drive to row, signal lifted at row
     * Test models the following at the RDT:
     * - Do 2 moves, same block, container lifted
     */
    @Test
    public void testSingleContainerLiftedWorkFlow() {

        // All scenario steps live in execute(). Declaring the template does nothing by itself; the
        // scenario runs only when initAndExecute is called at the end of the test method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // One context is fetched here and handed to every step, so all steps read and
                // change the same cache state.
                IEcn4Context context = inBootstrap.getContext();

                //prepare 2 moves with same from block
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                // Two moves share from block 303A and to block 331A, keyed by work instruction
                // holders 1 and 2. The class-level assertReceiveJobOnTruck724 dispatches only WI1,
                // which leaves WI2 free for dispatch724ToNextJob at the end.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                //prepare truck
                prepareTruck(context, "724");

                //Assert new job received assignment created
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // make RMGs 720 and 721 available
                prepareRMGs(context);

                //Pick lift job on RMG720
                pickLiftJobOnRmgChe720(context);

                //Place container on 724
                placeContainerOn724(context);

                // assert drive laden to dest
                assertDriveLadenToRow(context);

                //Truck 724 signal lifted
                truck724SignalsContainerLifted(context);

                // dispatch truck
                dispatch724ToNextJob(context);
            }

            // Runs after the truck has gone idle on WI1. It dispatches WI2 straight through
            // DispatchRequestProcessor instead of through an RDT message, then checks that the
            // truck is pushed back to the empty-to-origin form for the new job.
            private void dispatch724ToNextJob(IEcn4Context inContext) throws Ecn4Exception {

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // Only WI2 is passed, and the third argument is null. A null WorkAssignment here
                // means the dispatch created no assignment.
                WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);
                assertNotNull(workAssignment);
                // FORM_TRUCK_EMPTY_TO_ORIGIN is expected, not EMPTY_AT_ORIGIN. The truck last
                // reported row 331A, while WI2 is collected from 303A02.A.
                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

            }

        };

        // Starts the template. Every helper call in execute() happens inside this call.
        template.initAndExecute();
    }


    /**
     * Use case
     * - Single container lifted work flow with a pool and POW assigned to the RMG che.
     * Test models the following at the RDT:
     * - Do single container lifted work flow from rmg to truck.
     */
    @Test
    public void testContainerLiftedWorkFlowDedicatedPOWAssignedToChe() {
        // Same flow as the single-container test, except that RMG 720 gets pool K32 and POW
        // UNASSIGNED before its pick. The last check confirms that RMG 720's reply still lists
        // container 1 after placing it on the truck.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Context shared by every step of this scenario.
                IEcn4Context context = inBootstrap.getContext();

                //prepare 2 moves with same from block
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                // WI2 is prepared but never dispatched in this test; only WI1 is sent to the truck
                // by the class-level receive helper.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                //prepare truck
                prepareTruck(context, "724");

                //Assert new job received assignment created
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // make RMGs 720 and 721 available
                prepareRMGs(context);

                //assign pool and POW to RMG720
                setPowPoolInfo(context);

                //Pick lift job on RMG720
                pickLiftJobOnRmgChe720(context);

                //Place container on 724
                placeContainerOn724(context);

                // assert RMG720 still lists the container
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']"
                        , context);

            }

            // Looks up che 720, the UNASSIGNED point of work and pool K32, then writes the pool
            // and POW keys onto the che. It must run after prepareRMGs, which sets _powRef to null
            // and _pow to 0 on both RMGs; in the opposite order those resets would wipe this
            // assignment.
            private void setPowPoolInfo(@NotNull IEcn4Context inContext) {
                // CHE_720_NK is the static key field declared at the foot of the class, so this
                // resolves che 720.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(che);

                // Each lookup is asserted non-null, so a missing fixture fails here rather than as
                // a null key in the update below.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);

                // Pool K32 is also the first POW name in the list that the truck's dispatch form
                // is expected to carry.
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("K32"), inContext);
                assertNotNull(pool);

                // Pool and POW go in as two separate updates, each with a one-entry map keyed by
                // the che metafield. The value stored is the related object's key, not the object
                // itself.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL,pool.getKey()), inContext);
                // Second update, applied after the pool update.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POW,pointOfWork.getKey()), inContext);
            }

        };

        // Runs the scenario defined above.
        template.initAndExecute();
    }

    /**
     * Use case
     * -2 moves, separate destination blocks
     * Test models the following at the RDT:
     * - Do 2 moves with different blocks
     * Assert for both operations :
     * 1: receipt of job on truck
     * 2: driving empty
     * 3: drive laden
     * 4: truck idle
     */
    @Test
    public void testTwoContainerLiftedDifferentBlocksWorkFlow() {
        // Three moves are prepared, but the truck takes WI1 and WI2, bound for different blocks:
        // 331A01.A and 291A11.A. The truck collects both containers at 303A, drops container 1 at
        // 331A, then drives on to 291A for container 2.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                //prepare 3 moves with same from block

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                // WI2's destination 291A11.A lies in a different block from WI1's, which is why
                // there are two drive-laden steps later.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "291A11.A", context);
                // WI3 is prepared but not dispatched; the dispatch helper in this template lists
                // only holders 1 and 2.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                //prepare truck
                prepareTruck(context, "724");

                //Assert new job received assignment created
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // make RMGs 720 and 721 available
                prepareRMGsTwoBlocks(context);

                //Pick lift job on RMG720
                pickLiftJobOnRmgChe720(context);

                //Place container on 724
                placefirstContainerOn724(context);

                //Pick lift job2 on RMG720
                pickSecondJobOnRmgChe720(context);

                //Place container on 724
                placeSecondContainerOn724(context);

                // assert drive laden to dest
                assertDriveLadenToRow(context);

                //Truck 724 signal lifted
                truck724SignalsContainerLifted(context);

                // Second laden leg, after the first signal-lifted step put the truck back on
                // FORM_TRUCK_LADEN_TO_DEST.
                assertDriveLadenToRow2(context);

                //Truck 724 signal lifted
                truck724SignalsContainer2Lifted(context);

            }

            // Shadows the class-level helper of the same name within this template. It dispatches
            // WI1 and WI2 together in one call and checks only the form by XPath, not the full
            // pushed document.
            private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {

                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // Right after dispatch the truck is heading to the row to collect.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Reports the truck at 303A01.A with action 'B' from FORM_TRUCK_EMPTY_TO_ORIGIN.
            // Unlike the class-level version, it checks that both assigned containers appear in
            // the truck's reply. It does not check the fetch-ready time.
            private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='303A01.A'/>" +
                                "  </che>" +
                                "</message>";
                // The response to the position report must carry FORM_TRUCK_EMPTY_AT_ORIGIN.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                // Each container gets its own request and XPath check, so a failure names the
                // missing EQID.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // At the row the step becomes AT_ROW_TO_COLLECT_CNTR and stays there until both
                // containers are on board.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // RMG 720 places container 1 on truck 724 with action 'C', position NO_SLOT and JPOS
            // FWD. Container 2 is still to be collected, so the truck stays on
            // FORM_TRUCK_EMPTY_AT_ORIGIN. In the single-container flow it would move on to
            // laden-to-destination.
            private void placefirstContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // The RMG's own reply returns it to its job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // The broadcast to the truck repeats the at-origin form instead of a laden form.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                // The same form must also come back when the truck's state is requested afresh.
                // The next request checks for the 'No Error' display message.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);
                // check error code
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

                // Job step is unchanged after the first placement: still AT_ROW_TO_COLLECT_CNTR.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // RMG 720 picks container 2 from its job list with action 'A'. It must reach
            // FORM_DISPATCH, and the truck's reply must list container 2 as part of its work.
            private void pickSecondJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // FORM_DISPATCH is the RMG form expected after any pick in this suite.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // The check is made on truck 724's reply, not the RMG's.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);
            }

            // With container 2 on board both jobs are loaded. The truck is now broadcast
            // FORM_TRUCK_LADEN_TO_DEST, lists both containers, and moves to TO_ROW_TO_DROP_CNTR.
            private void placeSecondContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // As with the first placement, the RMG's response returns it to FORM_JOB_LIST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Only this second placement switches the truck to the laden form, because it
                // completes the load.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // Both containers must be listed after loading, one request per EQID.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The truck is now driving to the drop row.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Second laden leg to area 291A, the block of WI2's destination 291A11.A. The position
            // carries the area only, no slot. A reply listing container 2 with step
            // AT_ROW_TO_DROP_CNTR confirms arrival.
            private void assertDriveLadenToRow2(@NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='291A'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival at the second drop row yields FORM_TRUCK_LADEN_AT_DEST again.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Truck signals container 2 lifted from FORM_TRUCK_LADEN_AT_DEST. With no cargo left,
            // the truck must go to FORM_TRUCK_IDLE and step IDLE, and both work instructions must
            // end CARRY_COMPLETE.
            private void truck724SignalsContainer2Lifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // The final signal ends the assignment, so the response is the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Step IDLE confirms that the che's state was cleared along with the form.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // WI1 was already completed by the first signal; this confirms that the later
                // signal left it unchanged.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);
                // WI2 is completed by this signal.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, wi2.getWorkExecution().getMoveStageEnum());

            }

            // First laden leg to area 331A for container 1. It shadows the class-level version and
            // does not check the put-ready time.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='331A'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival response must carry FORM_TRUCK_LADEN_AT_DEST.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // Container 1 must still be listed on the truck on arrival.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Truck signals only container 1 lifted. Container 2 remains on board, so the truck
            // returns to FORM_TRUCK_LADEN_TO_DEST rather than idle. WI1 becomes CARRY_COMPLETE
            // while WI2 stays CARRY_UNDERWAY.
            private void truck724SignalsContainerLifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                // Partial unload: the response form goes back to laden-to-destination.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // The remaining container must still appear on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Step drops back from AT_ROW to TO_ROW_TO_DROP_CNTR, since another drop row lies
                // ahead.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // The container named in the signal has finished its carry.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);
                // The other container is still being carried until its own signal arrives.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, wi2.getWorkExecution().getMoveStageEnum());

            }

        };

        // Runs the two-block scenario.
        template.initAndExecute();
    }

    /**
     * Use case
     * -2 moves, to two different blocks from same section
     * Test models the following at the RDT:
     * - Do 2 moves with different blocks from same section
     * Assert for both operations :
     * 1: receipt of job on truck
     * 2: driving empty
     * 3: drive laden
     * 4: truck idle
     */
    @Test
    public void testTwoContainerLiftedDifferentSectionWorkFlow() {
        // Same shape as the two-block test, but the destinations are 303B01.A and 313B01.A. The
        // drop legs report 303B and then 313B, while the origin rows stay in 303A.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Shared context for all steps.
                IEcn4Context context = inBootstrap.getContext();

                //prepare 2 moves with same from section
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "303B01.A", context);
                // WI2 ends at 313B01.A, a different block from WI1's 303B01.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "313B01.A", context);

                //prepare truck
                prepareTruck(context, "724");

                //Assert new job received assignment created
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // make RMGs 720 and 721 available
                prepareRMGsTwoBlocks(context);

                //Pick lift job on RMG720
                pickLiftJobOnRmgChe720(context);

                //Place container on 724
                placefirstContainerOn724(context);

                //Pick lift job2 on RMG720
                pickSecondJobOnRmgChe720(context);

                //Place container on 724
                placeSecondContainerOn724(context);

                // assert drive laden to dest
                assertDriveLadenToRow(context);

                //Truck 724 signal lifted
                truck724SignalsContainerLifted(context);

                // Second laden leg, toward 313B.
                assertDriveLadenToRow2(context);

                //Truck 724 signal lifted
                truck724SignalsContainer2Lifted(context);

            }

            // Dispatches WI1 and WI2 together to truck 724 and checks the resulting form by XPath.
            // It shadows the class-level single-WI version.
            private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {

                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The state right after dispatch is driving to collect.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Truck reports position 303A01.A. Both assigned containers must then show in its
            // reply and the step must be AT_ROW_TO_COLLECT_CNTR.
            private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='303A01.A'/>" +
                                "  </che>" +
                                "</message>";
                // Position report answered with the at-origin form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                // Container 1 listed.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                // Container 2 listed as well, though neither has been loaded yet.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Arrival at the collection row.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // First placement from RMG 720. The truck keeps the at-origin form and collection step
            // because a second container is still due.
            private void placefirstContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // RMG returns to its job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // No laden broadcast yet; the truck is still at origin.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                // A fresh state request must agree with the broadcast form.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
                        inContext);
                // check error code
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

                // Step unchanged after one of two loads.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // RMG 720 picks container 2 from FORM_JOB_LIST. It expects FORM_DISPATCH, then checks
            // that truck 724's reply lists container 2.
            private void pickSecondJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // The pick moves the RMG to its dispatch form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // The container must be visible on the truck's side.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);
            }

            // Second placement completes the load. The truck is broadcast laden-to-destination,
            // lists both containers and heads to the drop row.
            private void placeSecondContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // RMG back on its job list after placing.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // This placement triggers the laden form because no collection remains.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // Both containers checked on the truck, one request per EQID.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Truck now driving to drop.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Drive to area 313B, the block of WI2's destination 313B01.A. Expects the
            // at-destination form, container 2 listed, and step AT_ROW_TO_DROP_CNTR.
            private void assertDriveLadenToRow2(@NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='313B'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // Container 2 must still be on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // At the second drop row.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Last signal-lifted step, for container 2. The truck goes idle and both work
            // instructions end CARRY_COMPLETE.
            private void truck724SignalsContainer2Lifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // No cargo left, so the idle form comes back.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Step mirrors the form.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // WI1 stays complete from the earlier signal.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);
                // WI2 completes with this signal.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, wi2.getWorkExecution().getMoveStageEnum());

            }

            // First laden leg, to area 303B for container 1.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='303B'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // Container 1 still listed on arrival.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // At the first drop row.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Signal lifted for container 1 only. The truck returns to laden-to-destination
            // because container 2 is still aboard.
            private void truck724SignalsContainerLifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";

                // Partial unload keeps the truck on the laden form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

                // The container still to drop must remain listed.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // The step goes back to driving toward a drop row.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // Container 1's carry is finished.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);
                // Container 2 is still in transit.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_UNDERWAY, wi2.getWorkExecution().getMoveStageEnum());

            }

        };

        // Runs the two-section scenario.
        template.initAndExecute();
    }

    /**
     * Use case
     * -2 moves from the same block, carried together on one truck
     * Test models the following at the RDT:
     * - Do 2 moves lifted onto the same truck
     * Assert for both operations :
     * 1: receipt of job on truck
     * 2: driving empty
     * 3: drive laden
     * 4: truck idle
     */
    @Test
    public void testTwoContainerLiftedWorkFlow() {
        // Both dispatched moves run from 303A to block 331A (331A01.A and 331A02.A). One laden leg
        // to 331A is enough, and a single signal-lifted message naming both containers completes
        // them together. Read actions check the origin, the destination and the ready times of
        // every work instruction in the assignment.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Shared context.
                IEcn4Context context = inBootstrap.getContext();

                //prepare 3 moves with same from block

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                // WI2's destination lies in the same block as WI1's, unlike in the two-block and
                // two-section tests.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
                // WI3 is prepared but not part of the dispatch below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                //prepare truck
                prepareTruck(context, "724");

                //Assert new job received assignment created
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // make RMGs 720 and 721 available
                prepareRMGs(context);

                //Pick lift job on RMG720
                pickLiftJobOnRmgChe720(context);

                //Place container on 724
                placefirstContainerOn724(context);

                //Pick lift job2 on RMG720
                pickSecondJobOnRmgChe720(context);

                //Place container on 724
                placeSecondContainerOn724(context);

                // assert drive laden to dest
                assertDriveLadenToRow(context);

                //Truck 724 signal lifted
                truck724SignalsContainerLifted(context);

            }

            // Dispatches WI1 and WI2 together, shadowing the class-level version that dispatches
            // only WI1.
            private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {

                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // State right after dispatch.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Position report at 303A01.A, then checks of the form, both containers and the job
            // step. A read action then confirms that the current assignment holds exactly two work
            // instructions, each with the truck at origin and a fetch-ready time later than
            // baseDate.
            private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {

                // Captured before the request, so any fetch-ready time set while handling it must
                // fall strictly after this instant. Date.before throws NullPointerException when
                // passed null, so an unset time fails with an exception, not with the assertion
                // message.
                Date baseDate = new Date();
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='303A01.A'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival at origin.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                // Container 1 listed on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                // Container 2 listed on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // At the collection row.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // Pause between the message checks above and the domain reads below; the argument
                // is passed through as 3.
                CacheHelper.sleep(3);

                // Reads the domain model inside an AbstractReadAction. Asserts in run() are
                // surfaced through the ActionResult below.
                AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkAssignment> inResult) {

                        // che is the local fetched above and captured by the anonymous class; its
                        // current assignment must exist.
                        WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(inContext);
                        assertNotNull(currentWorkAssignment);

                        List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(inContext);
                        // Exactly two instructions, matching the two holders dispatched earlier. A
                        // third would mean WI3 had joined.
                        assertEquals(2, currentWorkInstructions.size());

                        // CheHandler answers the origin check for each instruction.
                        CheHandler cheHandler = new CheHandler(inContext);

                        // Each instruction is checked on its own, so a failure points to the first
                        // instruction not at origin or without a time.
                        for (WorkInstruction workInstruction : currentWorkInstructions) {
                            WorkExecution workExecution = workInstruction.getWorkExecution();

                            // The truck's reported position must count as the origin of every
                            // dispatched instruction.
                            assertTrue(cheHandler.isCheAtOrigin(che, workInstruction));
                            // The time must be later than baseDate, so a value left over from
                            // before the position report fails.
                            assertTrue("Che-CARRY Fetch-ready time is not set.", baseDate.before(workExecution.getCarryCheFetchReadyTime()));
                        }

                        // The assignment is stored as the result value but not read back by this
                        // helper.
                        inResult.setResultValue(currentWorkAssignment);
                    }
                };
                // Runs the read action synchronously; the exception it captured is rethrown on the
                // next line.
                ActionResult<WorkAssignment> actionResult = action.execute();
                // The action's exception is rethrown here, so asserts that fail inside run()
                // fail the test.
                actionResult.throwExceptionIfExists();

            }

            // First placement. The truck stays on the at-origin form with both containers listed,
            // and its step stays AT_ROW_TO_COLLECT_CNTR.
            private void placefirstContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // RMG response after placing.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Truck still at origin, since the load is incomplete.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

                // Both containers are listed on the truck, one placed and one still due.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);

                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Collection step unchanged.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            private void pickSecondJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // Pick of container 2 must reach FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                // In this version the check reads RMG 720's reply, not the truck's.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

            }

            // Second placement. Container 2 must still appear in RMG 720's reply, the truck must
            // be broadcast laden-to-destination with both containers listed, and its step must
            // become TO_ROW_TO_DROP_CNTR.
            private void placeSecondContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // RMG back on its job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Container 2 is still listed in the RMG's reply after being placed.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);
                // Load complete, so the laden broadcast goes out.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // Container 1 still on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                // Container 2 now on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Truck heads to the drop row.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Drive to area 331A, the shared destination block. A read action then confirms that
            // both instructions count the truck as at destination and have a put-ready time later
            // than baseDate.
            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {

                // Taken before the request so that only a put-ready time set by this report
                // passes.
                Date baseDate = new Date();
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='331A'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // Container 1 listed on arrival.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000001']",
                        inContext);
                // Container 2 listed on arrival.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // At the drop row.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                // Domain check inside a read action, mirroring the origin check made on the empty
                // leg.
                AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkAssignment> inResult) {

                        WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(inContext);
                        assertNotNull(currentWorkAssignment);

                        List<WorkInstruction> currentWorkInstructions = currentWorkAssignment.getWorkInstructions(inContext);
                        // Still two instructions; nothing has been completed yet.
                        assertEquals(2, currentWorkInstructions.size());

                        CheHandler cheHandler = new CheHandler(inContext);
                        for (WorkInstruction workInstruction : currentWorkInstructions) {
                            WorkExecution workExecution = workInstruction.getWorkExecution();
                            // Area 331A must count as the destination for both 331A01.A and
                            // 331A02.A.
                            assertTrue(cheHandler.isCheAtDestination(che, workInstruction));
                            // Put-ready time must be later than baseDate; a null value throws from
                            // Date.before.
                            assertTrue("Che-CARRY Put-ready time is not set.", baseDate.before(workExecution.getCarryChePutReadyTime()));

                        }

                        // Result stored but unused here.
                        inResult.setResultValue(currentWorkAssignment);
                    }
                };
                // Executes the read; the next line rethrows any failure captured in run().
                ActionResult<WorkAssignment> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
            }

            // One signal-lifted message lists both containers. It must take the truck straight to
            // idle and leave both work instructions CARRY_COMPLETE.
            private void truck724SignalsContainerLifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // Both drops handled by one message, so the response is the idle form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                // Step IDLE.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // WI1 complete.
                assertEquals("WI should be carry complete", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);
                // WI2 complete from the same message.
                assertEquals("WI should be carry complete", WorkExecutionMoveStage.CARRY_COMPLETE, wi2.getWorkExecution().getMoveStageEnum());

            }

        };

        // Runs the same-block two-container scenario.
        template.initAndExecute();
    }

    /**
     * Truck carries a container from 303A to 331A, then gets a second job
     * that takes a container from 331A back to 303A.
     * Test models the following at the RDT:
     * - Do two container lifted work flows from rmg to truck, one in each direction.
     */
    @Test
    public void testContainerLoopbackWorkFlow() {
        // WI1 runs from 303A to 331A and WI2 from 331A back to 303A. After dropping container 1 at
        // 331A, the truck is dispatched WI2 and is already at that job's origin row. It then
        // carries container 2 back to 303A and goes idle.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Shared context.
                IEcn4Context context = inBootstrap.getContext();

                //prepare 3 moves, the second one going back from 331A to 303A

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                // The reversed move: from 331A02.A to 303A02.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A02.A", _workInstructionKeyHolder2, "303A02.A", context);
                // WI3 is prepared but not dispatched in this test.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "303A03.A", _workInstructionKeyHolder3, "331A03.A", context);

                //prepare truck
                prepareTruck(context, "724");
                // Class-level helper: dispatches WI1 alone and compares the full pushed and
                // requested documents.
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // prepare RMG 720 and RMG 721 as "available"
                prepareRMGs(new String[]{null, "724", null}, context);

                // pick lift job on RMG
                // place on truck
                pickLiftJobOnRmgChe720(context);
                // Class-level placement: single job loaded, so the truck goes
                // laden-to-destination.
                placeContainerOn724(context);

                // assert drive laden to dest
                assertDriveLadenToRow(context);

                //Truck 724 signal lifted
                truck724SignalsContainerLifted(context);

                // Dispatch of WI2 happens after the truck is idle at 331A.
                assertReceiveJob2OnTruck724(context);

                // RMG 720 picks container 2.
                pickLiftJob2OnRmgChe720(context);

                // Places container 2 on the truck.
                placeContainer2On724(context);

                // Laden leg back to 303A.
                assertDrive2LadenToRow(context);

                //Truck 724 signal lifted
                truck724Signals2ContainerLifted(context);

            }

            // Sends an empty joblist request for the given che from FORM_IDLE and requires the
            // reply to carry FORM_JOB_LIST. The class-level joblistRMG only checks for a non-null
            // reply.
            private void joblistRMG(@NotNull String inCheID, @NotNull String inTransports[], @NotNull IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='" + inCheID + "'>" +
                                "    <joblist/>" +
                                "  </che>" +
                                "</message>";

                // Form check on the job-list reply.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            // Same configuration as the class-level prepareRMGs, but it finishes with this
            // template's stricter job-list helper. For each of 720 and 721 it sets kind and mode,
            // clears the POW fields, logs in, becomes available, then requests the job list, in
            // that order.
            private void prepareRMGs(@NotNull String[] inTransports, @NotNull IEcn4Context inContext) throws Exception {
                // Both RMG ids are configured, though only 720 is used for picks in this test.
                String[] eqids = {"720", "721"};
                for (String eqid : eqids) {
                    // Each che must already exist in the cache; the assertion stops the loop on
                    // the first missing one.
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    // Kind and operating mode are stored as the enum ordinal widened to long.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // remove POW
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    // _pow is zeroed here, after _powRef is set to null on the line above.
                    Ecn4Util.setValue(liftChe, "_pow", 0L);

                    // Login precedes becoming available, which precedes the job list; each message
                    // assumes the form the previous one left behind.
                    loginRMG(inContext, liftChe.getShortName());
                    becomeAvailableRMG(liftChe.getShortName(), inContext);

                    // Ends with the che on FORM_JOB_LIST, the form the later pick messages claim.
                    joblistRMG(liftChe.getShortName(), inTransports, inContext);
                }
            }


            // Places container 1 on truck 724. Unlike the class-level version, it also requires
            // RMG 720's reply to carry 'No Error' before checking the truck.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // RMG response after placing.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Error check on RMG 720's side.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

                // The truck gets the laden form because its assignment holds only WI1.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // Same broadcast check again, keyed by the natural key read from the che object
                // instead of the constant; both refer to che 724.
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // A fresh request for the truck's state must return the same laden form.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);
                // The truck reports no error.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);
                // The step is read from the che object fetched before the two state requests.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }


            // Dispatches WI2 directly while the truck sits idle at 331A, the origin row of WI2.
            // The broadcast is therefore FORM_TRUCK_EMPTY_AT_ORIGIN and the step is
            // AT_ROW_TO_COLLECT_CNTR with no drive-empty leg. The fetch-ready time of the new
            // execution must still be null.
            private void assertReceiveJob2OnTruck724(@NotNull IEcn4Context inContext) throws Exception {

                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);

                // The returned assignment is not kept; the state checks below verify the dispatch
                // instead.
                dispatchRequestProcessor.dispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder2), null);

                // At-origin form straight away, not the empty-to-origin form.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // Collection step without any position report from the truck.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

                // Created outside the read action and captured by it.
                CheHandler cheHandler = new CheHandler(inContext);
                // Reads the current assignment and its first instruction inside a read action and
                // returns that instruction's execution.
                AbstractAction<WorkExecution> action = new AbstractReadAction<WorkExecution>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) {
                        WorkAssignment wa = che.getCurrentWorkAssignment(inContext);
                        assertNotNull(wa);
                        // only a single WI is expected here
                        WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
                        assertNotNull(wi);

                        // The truck's existing position must count as WI2's origin.
                        assertTrue(cheHandler.isCheAtOrigin(che, wi));
                        WorkExecution we = wi.getWorkExecution();
                        inResult.setResultValue(we);

                    }
                };
                ActionResult<WorkExecution> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                // The result value is read only after any exception captured in run() has been
                // rethrown.
                WorkExecution workExecution = actionResult.getResultValue();
                // A null execution means run() never set a result.
                assertNotNull(workExecution);
                //carry che fetch ready time should NOT be set yet.
                assertNull(workExecution.getCarryCheFetchReadyTime());
            }

            // RMG 720 picks container 2 with action 'A' from FORM_JOB_LIST. It must reach
            // FORM_DISPATCH with 'No Error'.
            private void pickLiftJob2OnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // Pick response form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // No error on RMG 720's side.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

            }

            // Places container 2 on truck 724. RMG 720's reply must still list container 2, and
            // the truck must go laden-to-destination with step TO_ROW_TO_DROP_CNTR.
            private void placeContainer2On724(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000002'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // RMG back on its job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Container 2 still listed in RMG 720's reply after placing.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='TEST0000002']",
                        inContext);

                // Truck switches to the laden form.
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // Broadcast check repeated through the che's own natural key.
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // A fresh state request agrees with the broadcast.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                        inContext);
                // No error on the truck.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

                // Step read from the che fetched before the state requests.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Laden leg to area 303A, WI2's destination block. After the at-destination form, 'No
            // Error' and step AT_ROW_TO_DROP_CNTR, a read action returns the first instruction's
            // execution, whose put-ready time must be later than baseDate.
            private void assertDrive2LadenToRow(@NotNull IEcn4Context inContext) throws Exception {
                // Timestamp taken before the position report.
                Date baseDate = new Date();
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='724' action='B'>" +
                                "    <position PPOS='303A'/>" +
                                "  </che>" +
                                "</message>";

                // Arrival response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                // No error after arrival.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // At the drop row.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

                // Returns the execution of the assignment's first instruction for the time check
                // made outside the action.
                AbstractAction<WorkExecution> action = new AbstractReadAction<WorkExecution>(inContext) {
                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) {
                        WorkAssignment wa = che.getCurrentWorkAssignment(inContext);
                        assertNotNull(wa);
                        // only a single WI is expected here
                        WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
                        assertNotNull(wi);

                        // Only the execution is handed back; the time check happens after the
                        // action ends.
                        WorkExecution we = wi.getWorkExecution();
                        inResult.setResultValue(we);

                    }
                };
                // Runs the read; failures are rethrown on the next line.
                ActionResult<WorkExecution> actionResult = action.execute();
                actionResult.throwExceptionIfExists();
                WorkExecution workExecution = actionResult.getResultValue();
                assertNotNull(workExecution);
                // Date.before throws on null, so an unset put-ready time fails with an exception.
                assertTrue("Che-CARRY Put-ready time is not set.", baseDate.before(workExecution.getCarryChePutReadyTime()));
            }

            // Signal lifted for container 2 from the at-destination form. The truck must go idle
            // with no error and WI2 must be CARRY_COMPLETE.
            private void truck724Signals2ContainerLifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='724' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TEST0000002'/>" +
                                "  </che>" +
                                "</message>";

                // Idle form after the last drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                // No error after the signal.
                assertMessageRequestResponseXPath(
                        "<message type='2609' MSID='8'>" +
                                "  <che CHID='724'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // Step IDLE.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(workInstruction);
                // WI2 completes. WI1 was completed earlier by the class-level signal helper.
                assertEquals("WI should be carry complete", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

            }

        };

        // Runs the loopback scenario.
        template.initAndExecute();
    }

    /**
     * Verify we can process a pickOfTbdUnit job and set get the signal lifted status for the signalLifted message received from a Truck.
     */
    @Test
    public void testTruckSignalsTbdUnitLifted() {

        // Uses TestConfiguration.DEFAULT_MULE_TEST instead of DEFAULT. Here che 720 is the truck
        // and 721 the RMG. WI1 is relinked from container 1 to TBD unit TBD_000051 and dispatched
        // through a raw bento request instead of an RDT message.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // Shared context.
                IEcn4Context context = inBootstrap.getContext();

                // Runs before preparePlan, whose relinking step looks up this TBD unit by key and
                // asserts it is present.
                createTbdUnit("MSC", context);

                // The only move prepared in this test; its instruction is later relinked to the
                // TBD unit.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);

                // Sets the instruction back to PLANNED and points it at the TBD unit.
                preparePlan(context);

                // Gives container 3 line operator MSC, the same operator written onto the TBD
                // unit.
                setContainerLineOperator(_containerNaturalKey3, "MSC", context);

                // Writes yard position AG onto the TBD unit.
                setTbdFromPosToBeAGBlock(TBD_UNIT_NATURAL_KEY_1, context);

                //prepare truck
                prepareTruck(context, "720");

                // Che 720 acts as the truck in this test; the local is named itv.
                Che itv = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), context);
                assertNotNull(itv);

                //Dispatch TBD workInstruction to ITV
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                // Fetched by WI1's key, the same instruction relinked in preparePlan.
                assertNotNull(workInstruction);
                // Dispatch by bento message; this test does not use assertFormAfterDispatch.
                bentoDispatchTBDToITV(itv, workInstruction, context);

                // The dispatched truck is pushed the empty-to-origin form.
                assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), context);

                // prepare RMGS 721 as a container lift RMG
                prepareRMGs("721", context);

                // pick lift tbd job on RMG721
                // place tbdunit on itv
                pickLiftJobOnRmgChe721(TBD_UNIT_NATURAL_KEY_1.toString(), context);
                // Places the TBD unit on truck 720.
                placeTBDUnitOn720(context);

                // assert drive laden to dest
                assertTruckDrivesLadenAtRow(context);

                //Truck 720 signal lifted
                assertSignalLifted(context);

            }

            // Builds a dispatch request as a BentoNode tree, runs it through
            // DispatchRequestProcessor.process, and requires a success response whose node name
            // matches the processor's response name. Node and field names for the request, WI
            // child, WI version, nominated chassis and response come from
            // DispatchRequestProcessor, fetched by constant name through ECN4UtilSaTestHelper.
            void bentoDispatchTBDToITV(@NotNull Che inChe, @NotNull WorkInstruction inWorkInstruction, @NotNull IEcn4Context inIEcn4Context) {

                // Root node name fetched by the constant name DISPATCH_REQUEST.
                BentoNode requestNode = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_REQUEST"));
                // The che is identified twice, by natural-key string and by its key narrowed to
                // short.
                requestNode.addString("cheNaturalKey", inChe.getNaturalKey().value());
                requestNode.addShort("cheId", inChe.getKey().shortValue());
                // Purpose Unknown, passed as the enum's string form.
                requestNode.addString("cheMovePurpose", CheMovePurpose.Unknown.toString());
                // Marks the request as not manually dispatched.
                requestNode.addBoolean("ManuallyDispatched", false);
                // One WI child node describes the instruction to dispatch.
                BentoNode wi1Node = new BentoNode(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI"));
                // The instruction's object version is sent as an int under the field named by
                // WI_VERSION.
                wi1Node.addInteger(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_VERSION"), inWorkInstruction.getObjectVersion().intValue());
                // The instruction is identified by its pkey as an int.
                wi1Node.addInteger("workInstructionPKey", inWorkInstruction.getPkey().intValue());
                // Both position fields are sent as empty strings.
                wi1Node.addString("workInstructionToPosition", "");
                wi1Node.addString("workInstructionFromPosition", "");
                // The WI node is attached under the request before the chassis field is added.
                requestNode.addChildNode(wi1Node);
                // Nominated chassis sent as an empty string.
                requestNode.addString(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "WI_NOMINATED_CHASSIS"), "");
                // Held through the IBentoRequestProcessor interface, so process() is called as any
                // bento request would be.
                IBentoRequestProcessor bentoRequestProcessor = new DispatchRequestProcessor(inIEcn4Context);
                // The request is wrapped in an envelope with 1 as its second argument, and the
                // reply node is taken from the returned envelope.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 1)).getMessage();
                // The reply must be a dispatch response, not some other node.
                assertEquals(ECN4UtilSaTestHelper.getHiddenStringValue(DispatchRequestProcessor.class, "DISPATCH_RESPONSE"), responseNode.getName());
                // BentoMessageAssert checks the reply for success.
                BentoMessageAssert.assertSuccessResponse(responseNode);

            }

            // Updates the TBD unit with yard position AG, the same segment that appears in the
            // position refIDs of the expected dispatch documents.
            void setTbdFromPosToBeAGBlock(TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext) {

                // Mutable map with one entry.
                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, "AG");

                // Uses the update overload that takes a natural key instead of a domain object.
                DomainModelTestUtil.update(inTbdUnitNaturalKey, map, inContext);
            }

            // Fetches the container, asserts it exists, then writes the given line operator
            // through a one-entry map.
            void setContainerLineOperator(@NotNull ContainerNaturalKey inContainerNaturalKey, @NotNull String inLineOperator, @NotNull IEcn4Context inContext){
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                assertNotNull(container);
                // Map typed with a wildcard value, matching what the update accepts.
                Map<MetafieldId, ?> updateLineOp = Collections.singletonMap(ContainerArgoBizMetafield.LINE_OPERATOR, inLineOperator);
                DomainModelTestUtil.update(container, updateLineOp, inContext);
            }

            // Writes the line operator and an empty serial-range string onto the TBD unit keyed
            // TBD_000051 through the natural-key update.
            void createTbdUnit(@NotNull String inLineOperator, @NotNull IEcn4Context inContext) {

                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
                // Serial ranges given as an empty string.
                map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");

                DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
            }

            // Prepares the TBD move: sets the instruction's move stage to PLANNED, writes twin
            // settings and slot 331A01.A, then relinks it from its container to the TBD unit.
            void preparePlan(@NotNull IEcn4Context inContext){

                // Takes whichever WorkInstruction getFirstDomainObject returns; in this test a
                // single move was prepared before this call.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
                // Stage set directly on the execution, with false passed as the second argument.
                workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
                Map<MetafieldId, Object> changedValues = new HashMap<>();
                // TWIN_WITH takes the Character 'X', TWIN_INTENDED_CARRY false.
                changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
                changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
                // LOC_SLOT set to 331A01.A, the destination used when the move was prepared.
                changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
                DomainModelTestUtil.update(workInstruction, changedValues, inContext);
                // Relinking happens after the plan fields are written, in a separate update.
                mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);

            }

            // Moves the instruction's link from container to TBD unit in one update: container
            // gkey and pkey set to null, TBD gkey and pkey copied from the unit. The assertions
            // then confirm that the instruction resolves to no container and to a TBD unit.
            private void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction, @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext){

                TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
                assertNotNull(tbdUnit);

                Map<MetafieldId, Object> changedValues = new HashMap<>();
                // Both container keys are nulled in the same map, so the update never leaves the
                // instruction linked to both.
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
                changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
                // Keys are read from the TBD unit through the shared G_KEY and P_KEY metafields.
                changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
                changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
                // All four key changes are applied together.
                DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);

                // getContainer must now be null, and getTbd non-null, as checked on the next line.
                assertNull(inWorkInstruction.getContainer());
                assertNotNull(inWorkInstruction.getTbd());
            }

            // Truck 720 signals lifted from the at-destination form. The TBD unit's id goes in a
            // container element here, whereas the pick and place messages use a tbdunit element.
            // The truck must go idle and WI1 must be CARRY_COMPLETE.
            private void assertSignalLifted(@NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                                "  <che CHID='720' action='ecn4web:signalLifted'>" +
                                "    <container EQID='TBD_000051'/>" +
                                "  </che>" +
                                "</message>";

                // Idle form after the drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(che);
                // Step IDLE on che 720.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // WI1, now linked to the TBD unit, is complete.
                assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());

            }

            // Truck 720 reports area 331A from the laden form. The response must be the
            // at-destination form, and the truck's state must list the unit as a tbdunit element.
            private void assertTruckDrivesLadenAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A'/>" +
                                "  </che>" +
                                "</message>";
                // Arrival response.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                // The load appears under tbdunit, not container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//tbdunit[@EQID='TBD_000051']",
                        inContext);

            }

            // RMG 721 places the TBD unit on truck 720 with action 'C'. The RMG's response form is
            // FORM_IDLE, and the truck is broadcast laden-to-destination with a job at moveStage
            // CARRY_UNDERWAY that lists the unit.
            private void placeTBDUnitOn720(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='721' action='C'>" +
                                "    <tbdunit EQID='TBD_000051'>" +
                                "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD' />" +
                                "    </tbdunit>" +
                                "  </che>" +
                                "</message>";

                // The RMG returns to FORM_IDLE, not FORM_JOB_LIST; this test's prepareRMGs never
                // requested a job list.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // The truck switches to the laden form.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                // The truck's job reports CARRY_UNDERWAY once loaded.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//job[@moveStage='CARRY_UNDERWAY']",
                        inContext);

                // The unit is on the truck as a tbdunit element.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//tbdunit[@EQID='TBD_000051']",
                        inContext);

            }

            // RMG 721 picks the unit with action 'A' from FORM_IDLE and must reach FORM_TBDUNIT.
            // The EQID is built from the argument, here the TBD unit key's toString().
            private void pickLiftJobOnRmgChe721(String inContainerID, IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <tbdunit EQID='" + inContainerID + "'/>" +
                                "  </che>" +
                                "</message>";

                // The expected form after a TBD pick differs from the FORM_DISPATCH expected after
                // container picks.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TBDUNIT']", inContext);

            }

            // Configures one che as an RMG: kind RMG, mode REQUIRE_HANDLER, POW fields cleared,
            // then login and becoming available. Unlike the class-level version, it sends no
            // job-list request.
            private void prepareRMGs(String inCheID, IEcn4Context inContext) throws Exception {
                Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheID), inContext);
                assertNotNull(liftChe);
                Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                // remove POW
                Ecn4Util.setValue(liftChe, "_powRef", null);
                Ecn4Util.setValue(liftChe, "_pow", 0L);

                loginRMG(inContext, liftChe.getShortName());
                // Resolves to the class-level overload that takes the context first; both
                // overloads send the same availability message.
                becomeAvailableRMG(inContext, liftChe.getShortName());
            }

        };

        // Runs the TBD scenario.
        template.initAndExecute();
    }

    /**
     * WI1 is dispatched to truck 724 and loaded. Then RMG 720 picks container 2 and tries to place
     * it on the same truck. The placement must be refused with the max-dispatched-jobs message,
     * leaving container 2 with the RMG, WI2 outside the truck's assignment and still PLANNED.
     */
    @Test
    public void testMaxDispatchToSameTruck() {
        // These system properties are set before the cache template is built, so the dispatcher
        // starts with dispatching enabled and a limit of one dispatched job per truck. Their
        // previous values are restored once the test ends.
        String previousEnabled = System.getProperty("com.talbero.ecn4.dispatcher.ENABLED");
        String previousMaxJobs = System.getProperty("com.talbero.ecn4.dispatcher.MAX_NUMBER_OF_DISPATCHED_JOBS");
        System.setProperty("com.talbero.ecn4.dispatcher.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.dispatcher.MAX_NUMBER_OF_DISPATCHED_JOBS", "1");

        // Built after the properties are set.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Shared context.
                IEcn4Context context = inBootstrap.getContext();

                //prepare 2 moves with same from block

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
                // Two moves from block 303A to block 331A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);

                //prepare RMGs and truck
                prepareRMGs(context);
                // Here the RMGs are prepared before the truck, the reverse of the order in the
                // other tests.
                prepareTruck(context, "724");
                // Class-level dispatch of WI1 alone.
                assertReceiveJobOnTruck724(context);

                //assert driving to row
                assertDrive724EmptyToRow(context);

                // RMG 720 picks container 1.
                pickLiftJobOnRmgChe720(context);
                // Container 1 loaded; the truck goes laden with its single job.
                placeContainerOn724(context);

                // The container key's value is used as the EQID.
                pickLiftJob2OnRmgChe720(_containerNaturalKey2.value(), context);

                // This placement must be refused.
                placeContainer2On724(_containerNaturalKey2.value(), context);


            }


            // Same as the fixed pick of container 1, with the EQID taken from the argument. The
            // pick itself succeeds with FORM_DISPATCH and 'No Error'; the refusal only comes at
            // placement.
            private void pickLiftJob2OnRmgChe720(@NotNull String inContainerKey, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='720' action='A'>" +
                                "    <container EQID='" + inContainerKey + "'/>" +
                                "  </che>" +
                                "</message>";

                // Pick response form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // No error on RMG 720 after the pick.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//displayMsg[contains(.,'No Error')]",
                        inContext);

            }


            // Tries to place the given container on truck 724. The RMG must stay on FORM_DISPATCH
            // with the message saying che 724 reached its maximum of 1 dispatched job. The
            // container must remain in RMG 720's reply, WI2 must be absent from the truck's
            // current assignment, and WI2's execution must still be PLANNED.
            private void placeContainer2On724(@NotNull String inContainerKey, @NotNull IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='" + inContainerKey + "'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";

                // One XPath checks both the form and the full refusal text.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']//displayMsg[contains(.,'Unable to complete job: Cannot handle because Che 724 reached maximum of 1 dispatched jobs at a time.')]", inContext);

                // After the refusal, RMG 720's reply still lists the container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>",
                        "//container[@EQID='" + inContainerKey + "']",
                        inContext);
                // Truck 724, whose assignment is read inside the action below.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                // WI2 is fetched by its holder key for the membership and stage checks.
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);

                // Answers inside a read action whether the truck's current assignment contains
                // WI2.
                AbstractAction<Boolean> readAction = new AbstractReadAction<Boolean>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<Boolean> inResult) {
                        WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                        // The Boolean from containsWorkInstruction becomes the action's result
                        // value.
                        inResult.setResultValue(workAssignment.containsWorkInstruction(wi2, inContext));
                    }
                };
                // The result is read straight from execute() and must be false.
                assertFalse(readAction.execute().getResultValue());

                // The execution is read outside any action.
                WorkExecution we2 = wi2.getWorkExecution();
                assertNotNull(we2);

                // The move was never started; it stays PLANNED.
                assertEquals(WorkExecutionMoveStage.PLANNED, we2.getMoveStageEnum());

            }

        };

        // The finally block restores both properties even when the scenario throws.
        try {
            template.initAndExecute();
        } finally {
            // Each property is restored separately, through the helper below.
            restoreSystemProperty("com.talbero.ecn4.dispatcher.ENABLED", previousEnabled);
            restoreSystemProperty("com.talbero.ecn4.dispatcher.MAX_NUMBER_OF_DISPATCHED_JOBS", previousMaxJobs);
        }
    }

    /**
     * Puts a system property back to a saved value. A null saved value means the property was
     * absent, so it is cleared. System.setProperty throws NullPointerException on a null value.
     */
    private static void restoreSystemProperty(@NotNull String inName, String inValue) {
        if (inValue == null) {
            System.clearProperty(inName);
        } else {
            System.setProperty(inName, inValue);
        }
    }


    /**
     * Sends RMG 720's pick of container 1 from FORM_JOB_LIST, requires FORM_DISPATCH, then
     * requires 'No Error' in RMG 720's reply.
     */
    private void assertRMGLift720(@NotNull IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
        // The request text is written out in the call, identical to inputMsg above.
        this.assertMessageRequestResponseXPath("<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>",
                "/message[@formId='FORM_DISPATCH']", inContext);
        // Error check on RMG 720.
        this.assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * Overload taking the context first. It sends the same availability request as
     * becomeAvailableRMG(String, IEcn4Context) and checks only that a reply came back.
     */
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        // Sent from FORM_UNAVAILABLE with AVAL='A', whereas loginEquipment sends FORM_LOGIN with
        // AVAL='L'. The pool is UNASSIGNED in both.
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // Only the presence of a reply is checked; its form is not.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    /**
     * Turns the che into a truck and brings it online: kind and mode TRUCK, login, then
     * availability with TRAL='Y'. It must run before the dispatch check, whose expected document
     * carries equipType TRUCK, OPMD TRUCK and status Working for this che.
     */
    private void prepareTruck(@NotNull IEcn4Context inContext, String inEqid) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inEqid), inContext);
        assertNotNull(che);
        // Kind and mode are stored as enum ordinals widened to long.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
        // Login must come before the availability message.
        loginEquipment(inEqid, inContext);
        // The truck-specific availability message, sent from FORM_TRUCK_UNAVAILABLE.
        becomeAvailableTruckEquipmentChassisAttached(inEqid, inContext);
    }

    /**
     * Dispatches WI1 alone to truck 724 and compares two complete documents: the pushed form and
     * the reply to a 2609 request for the truck. It then checks that WI1's carry che id is still 0
     * and that the truck is driving to collect.
     */
    private void assertReceiveJobOnTruck724(@NotNull IEcn4Context inContext) throws Exception {


        // Expected push: pool UNASSIGNED with a six-entry POW list, one PLANNED job for
        // TEST0000001 of kind YARD, and from/to positions 303A01.A and 331A01.A, matching the
        // prepared move.
        String outputMsgPush =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK=''" +
                        "        JPOS='CTR' PUTJPOS='CTR' DWTS='0' />" +
                        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
        // Same content as the push document, except ack='Y' and MSID='8' instead of ack='N' and
        // MSID='-1'; MSID 8 is the value used in the requests.
        String outputMsgPing =
                "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'" +
                        "        DWTS='0'/>" +
                        "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
                        "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

        // Arguments in order: che, instructions to dispatch, expected push, the request to send,
        // and the document expected in reply to it.
        assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1),
                outputMsgPush,
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                outputMsgPing, inContext);

        // Che re-read after the dispatch for the step check.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        // Right after dispatch, before any position report, the carry che id on WI1's execution is
        // 0.
        assertEquals(0, workInstruction.getWorkExecution().getCarryCheId().longValue());
        // Step after dispatch.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Reports truck 724 at 303A01.A from the empty-to-origin form. It requires the at-origin form
     * and 'No Error', then step AT_ROW_TO_COLLECT_CNTR. A read action confirms that the truck is
     * at the first instruction's origin and that the fetch-ready time is later than baseDate.
     */
    private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
        // Captured before the report so that only a time set by it passes.
        Date baseDate = new Date();
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='303A01.A'/>" +
                        "  </che>" +
                        "</message>";
        // Arrival response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        // No error on the truck.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);

        // At the collection row.
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


        // Created outside the action and captured by it.
        CheHandler cheHandler = new CheHandler(inContext);
        // Returns the first instruction's execution after checking the origin inside the read.
        AbstractAction<WorkExecution> action = new AbstractReadAction<WorkExecution>(inContext) {
            @Override
            protected void run(ActionResult<WorkExecution> inResult) {
                WorkAssignment wa = che.getCurrentWorkAssignment(inContext);
                assertNotNull(wa);
                // only a single WI is expected here
                WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
                assertNotNull(wi);

                // The reported row must count as the origin of the dispatched instruction.
                assertTrue(cheHandler.isCheAtOrigin(che, wi));
                WorkExecution we = wi.getWorkExecution();
                inResult.setResultValue(we);

            }
        };
        // Executes the read; the next line rethrows any captured failure.
        ActionResult<WorkExecution> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        // The value is read only after the rethrow check.
        WorkExecution workExecution = actionResult.getResultValue();
        assertNotNull(workExecution);
        // Date.before throws NullPointerException on null, so an unset time fails as an exception.
        assertTrue("Che-CARRY Fetch-ready time is not set.", baseDate.before(workExecution.getCarryCheFetchReadyTime()));

    }

    /**
     * RMG 720 picks container 1 with action 'A'. The request claims FORM_JOB_LIST, the form the
     * RMG reached through the job-list request in prepareRMGs or prepareRMGsTwoBlocks. It requires
     * FORM_DISPATCH and 'No Error'.
     */
    private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

        // Pick response form.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        // No error on RMG 720.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]",
                inContext);
    }

    /**
     * RMG 720 places container 1 on truck 724. With a one-job assignment the truck goes straight
     * to laden-to-destination, reports no error, and moves to TO_ROW_TO_DROP_CNTR. The
     * two-container templates shadow this with versions that keep the truck at origin.
     */
    private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

        // RMG returns to its job list.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // Laden broadcast to the truck.
        assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);

        // Broadcast checked again through the che's own natural key.
        assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        // A fresh state request agrees with the broadcast form.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
                inContext);
        // No error on the truck.
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]",
                inContext);

        // Step read from the che fetched before the state requests.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

    }

    /**
     * Reports truck 724 at area 331A from the laden form. It requires the at-destination form, 'No
     * Error' and AT_ROW_TO_DROP_CNTR, then checks that the first instruction's put-ready time is
     * later than baseDate.
     */
    private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
        // Captured before the report.
        Date baseDate = new Date();
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='724' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
        // Arrival response.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // At the drop row.
        assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        // Returns the first instruction's execution; there is no destination check here, unlike
        // the two-container version.
        AbstractAction<WorkExecution> action = new AbstractReadAction<WorkExecution>(inContext) {
            @Override
            protected void run(ActionResult<WorkExecution> inResult) {
                WorkAssignment wa = che.getCurrentWorkAssignment(inContext);
                assertNotNull(wa);
                // only a single WI is expected here
                WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
                assertNotNull(wi);

                WorkExecution we = wi.getWorkExecution();
                inResult.setResultValue(we);

            }
        };
        // Executes the read; failures are rethrown on the next line.
        ActionResult<WorkExecution> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
        WorkExecution workExecution = actionResult.getResultValue();
        assertNotNull(workExecution);
        // Date.before throws on a null time.
        assertTrue("Che-CARRY Put-ready time is not set.", baseDate.before(workExecution.getCarryChePutReadyTime()));
    }

    /**
     * Truck 724 signals container 1 lifted. It requires the idle form, 'No Error', step IDLE and
     * WI1 CARRY_COMPLETE. The two-container templates replace this with versions where the truck
     * stays laden.
     */
    private void truck724SignalsContainerLifted(@NotNull IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='724' action='ecn4web:signalLifted'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

        // Idle form after the only drop.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609' MSID='8'>" +
                        "  <che CHID='724'/>" +
                        "</message>",
                "//displayMsg[contains(.,'No Error')]",
                inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        // Step IDLE.
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        // WI1 complete.
        assertEquals("WA should have WI1", WorkExecutionMoveStage.CARRY_COMPLETE, workInstruction.getWorkExecution().getMoveStageEnum());
    }

    /**
     * Configures RMGs 720 and 721 in turn: kind RMG, mode REQUIRE_HANDLER, POW fields cleared,
     * login, availability, then a job-list request. Tests that assign a POW afterwards depend on
     * the clearing happening here first.
     */
    private void prepareRMGs(@NotNull IEcn4Context inContext) throws Exception {
        // Both RMGs are prepared even when only 720 is used.
        String[] eqids = {"720", "721"};
        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            // Ordinal widened to long.
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            // Operating mode REQUIRE_HANDLER, also as an ordinal.
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            // remove POW
            Ecn4Util.setValue(liftChe, "_powRef", null);
            // POW number zeroed after the reference is nulled.
            Ecn4Util.setValue(liftChe, "_pow", 0L);
            // Login uses the che's short name, not the loop's eqid string.
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(liftChe.getShortName(), inContext);

            // This job-list helper checks only that a reply arrived.
            joblistRMG(liftChe.getShortName(), inContext);
        }
    }

    /**
     * Same setup as prepareRMGs, except the job-list step requires a FORM_JOB_LIST reply for each
     * RMG.
     */
    private void prepareRMGsTwoBlocks(@NotNull IEcn4Context inContext) throws Exception {
        String[] eqids = {"720", "721"};
        for (String eqid : eqids) {
            Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(liftChe);
            Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
            Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
            // remove POW
            Ecn4Util.setValue(liftChe, "_powRef", null);
            Ecn4Util.setValue(liftChe, "_pow", 0L);
            loginRMG(inContext, liftChe.getShortName());
            becomeAvailableRMG(liftChe.getShortName(), inContext);

            // Stricter job-list helper.
            joblistRMGTwoBlocks(liftChe.getShortName(), inContext);
        }
    }

    /**
     * Logs in an RMG through the shared equipment login. The parameter order is context first.
     */
    private void loginRMG(@NotNull IEcn4Context inContext, @NotNull String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    /**
     * Sends the availability request from FORM_UNAVAILABLE for the given che with pool UNASSIGNED,
     * and checks only for a non-null reply.
     */
    private void becomeAvailableRMG(@NotNull String inCheId, @NotNull IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // The reply's form is not inspected.
        Document outputMessage = sendRequest(inputMsg, inContext);

        assertNotNull(outputMessage);
    }

    /**
     * Sends the FORM_LOGIN request with AVAL='L' and LOGN 1234 in pool UNASSIGNED. The userID 1234
     * in the truck's expected dispatch documents matches this LOGN.
     */
    private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        // Only a non-null reply is required.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Truck availability request from FORM_TRUCK_UNAVAILABLE, with TRAL='Y' on the che element; it
     * checks only for a reply.
     */
    private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        // No form check on the reply.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    /**
     * Job-list request from FORM_IDLE that requires FORM_JOB_LIST in the reply.
     */
    private void joblistRMGTwoBlocks(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
        // Form check on the reply.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

    }

    /**
     * Same job-list request, checking only that a reply came back.
     */
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {

        String inputMsg =
                "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";
        // Sent without an XPath check.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);

    }

    /**
     * Container keys used in prepareMove and, by the same EQID strings, in the XML messages.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Container 3 is prepared in several tests but never carried.
     */
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * Fixed work instruction keys passed to WorkFlowTestUtil.prepareMove with the container keys.
     * Their getKey() values are later used to fetch each WorkInstruction for stage checks.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    /**
     * Holder 3 pairs with container 3 in prepareMove.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

    /**
     * Static keys for truck 724 and RMG 720; che 720 is the truck in the TBD test.
     */
    private static final CheNaturalKey CHE_724_NK = CheNaturalKey.get("724");
    /**
     * Used by setPowPoolInfo and the TBD test's idle check.
     */
    private static final CheNaturalKey CHE_720_NK = CheNaturalKey.get("720");

    /**
     * Key of the TBD unit; the XML messages spell the same id, TBD_000051, as a literal.
     */
    private static final TbdUnitNaturalKey TBD_UNIT_NATURAL_KEY_1 = TbdUnitNaturalKey.get("TBD_000051");

}
