/*
 * Runs three end-to-end TestNG scenarios in which trucks move containers on chassis to and from
 * the L27 transfer zone served by an ASC crane. The checks cover form replies, CHE job-step
 * states, work-instruction flags and the rows written to the transfer_point_status and
 * asc_transport_orders tables. Each test builds an anonymous CacheTemplate whose execute method
 * seeds data in its own prepareData, logs equipment in, and then calls private step helpers in a
 * fixed order, each step relying on the state the previous one left. The crane's side is simulated
 * by batches of SQL updates that advance its status and command-queue rows. Instance fields hold
 * the keys every scenario shares.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "dbintf_functional_flows")
public class ChassisASCWorkflowSaTestSuite extends BaseAscTestCase {

    /**
     * Crane CHE that the dispatch helpers send work to. The SQL that fakes its progress targets
     * the row with che_id 'ASC051', and the transfer-point rows expect CHE_ID=ASC051 once this CHE
     * has the job.
     */
    private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
    /**
     * Truck 724 is the main truck in all three tests. Truck 725 takes part only in the second and
     * third tests. prepareAndLoginTruck receives these keys, while the step helpers look the
     * trucks up through the inherited CHE_724_NK and CHE_725_NK constants. The expected
     * transfer-point rows name them SC724 and SC725.
     */
    private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
    private final CheNaturalKey _cheTruckNaturalKey1 = CheNaturalKey.get("725");
    /**
     * Lifting CHE with CHID 720. prepareAndLoginRMG turns it into an RMG, and selectAndLiftJob and
     * placeContainerOnTruck then send messages as this machine to load a container onto a truck's
     * chassis.
     */
    private final CheNaturalKey _cheRMGNaturalKey = CheNaturalKey.get("720");
    /**
     * TEST0000001 travels in every scenario and TEST0000002 only in the second. TEST0000003
     * appears only in the third, where it is linked to the same chassis as TEST0000001 so that a
     * second work instruction can ask for that chassis.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

    /**
     * Chassis units. prepareData creates them as container records and prepareChassis retypes them
     * so that isChassis() holds. Only the second test creates CHZ00000002.
     */
    private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("CHZ00000001");
    private final ContainerNaturalKey _chassisNaturalKey2 = ContainerNaturalKey.get("CHZ00000002");

    /**
     * Fixed keys of work instructions that prepareData updates in place and the dispatch calls
     * refer to. Holder 1 is used in all tests, holder 2 in the second and third, and holder 3 only
     * in the third. The transfer holder is filled by WorkFlowTestUtil.createWorkInstruction in the
     * second and third tests and is then dispatched to the crane.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _transferWorkInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-999999L);

    /**
     * Chassis dimensions passed to addChassisDetails. The transfer-point rows later expect
     * CHASSIS1_LENGTH_CM=1219 and CHASSIS1_HEIGHT_CM=259. These match the 12192 mm and 2591 mm
     * here divided by ten with the fraction dropped, so changing these values means changing every
     * expected row string.
     */
    private static final String CHASSIS_1_DETAILS =
        "   <chassisDetails>\n" +
        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHZ00000001'/>\n" +
        "    </chassisDetails>";

    /**
     * Attached to CHZ00000002 in testASCtoChassisWorkflow. It carries the same 2591 mm by 12192 mm
     * sizes, which is why the rows naming that chassis also expect 1219 and 259 centimetres.
     */
    private static final String CHASSIS_2_DETAILS =
        "   <chassisDetails>\n" +
        "        <chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHZ00000001'/>\n" +
        "    </chassisDetails>";

    /**
     * Used only at info level. It dumps each polled transfer-point row and each transport-order
     * query, which is the main way to see why a polled string comparison keeps failing.
     */
    private static final Logger LOGGER = Logger.getLogger(ChassisASCWorkflowSaTestSuite.class);

    /**
     * Scenario: truck 724 fetches chassis CHZ00000001 and gets TEST0000001 loaded onto it by RMG
     * 720. It then parks the laden chassis at L27A01. After that the crane is dispatched to lift
     * the container off, and the test checks each stage of the crane's progress.
     */
    @Test
    public void testChassisToASCWorkflow() throws IOException {

        // The anonymous subclass keeps the scenario's helpers private to this test, so the other
        // tests can reuse the same helper names with different messages. Nothing in execute runs
        // until initAndExecute is called at the end of the method, and that call is given the
        // DPWA_LOCAL_DBINTF configuration.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                // Prepare truck 724
                prepareAndLoginTruck(_cheTruckNaturalKey, context);

                // GEN_CHS is set to "1" here after the truck login but before the first dispatch.
                // In the second test it is set at the start of prepareData instead. Either way, it
                // is in place before assertReceiveJobOn724RequiringChassisFetch triggers the
                // dispatch.
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS,"1",context);
                assertReceiveJobOn724RequiringChassisFetch(context);

                // Driver 724 Acknowledges pulling chassis
                assert724AcknowledgesPullingChassis(context);

                // Drive empty to row
                //EC updates to Truck to At-Row to collect Chassis.
                assertDriveEmptyToRow(context);

                // Prepare RMG
                prepareAndLoginRMG(_cheRMGNaturalKey, context);
                // From here the order is strict. The RMG must put the container on 724's chassis
                // before the truck can report a laden arrival. The move kinds at L27A01 must be
                // allowed before the park. The crane dispatch needs the laden chassis parked and
                // WI1 flagged for auto CHE fetch.
                selectAndLiftJob(context);
                placeContainerOnTruck(context);
                assertDriveLadenToRow(context);
                // All ten flags are set to T. In testASCtoChassisWorkflow, the flag string
                // TTTFTTTTTT makes the park at this slot reply with "not allowed for move kind :
                // YARD", and so does a park made before this call. Here the park is expected to
                // succeed.
                setMoveKindsAllowed("L27A01","TTTTTTTTTT", context);
                assertParkLadenChassisAtSpot(context);
                handleASCDispatchToLift(context);
            }

            // Seeds the state for the lift scenario. Chassis CHZ00000001 is created and described,
            // TEST0000001 is linked to it, and WI1 is given a move from 303A01.A to M27F05.A.
            // Finally the helper checks that WI1 starts without the auto CHE fetch flag. The
            // transfer-zone association is added first, before any move that refers to block M27.
            private void prepareData(IEcn4Context inContext) {
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M27","L27", inContext);

                Map<MetafieldId, Object> wiValues = new HashMap<>();

                // Reset transaction gkey to null
                wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                // Only TRAN_GKEY is cleared here. The third test also gives this work instruction
                // a move number, and the second test gives it a move number and an assigned
                // chassis.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);

                // The chassis starts out as an ordinary container record with gkey 9998L at PARK2.
                // prepareChassis must run next to retype it, and addChassisDetails needs that
                // record to exist.
                WorkFlowTestUtil.createNewContainer(inContext, 9998L,_chassisNaturalKey1, "PARK2");
                prepareChassis(_chassisNaturalKey1, inContext);
                addChassisDetails(null, _chassisNaturalKey1.value(),null, CHASSIS_1_DETAILS, inContext);

                Map<MetafieldId, Object> containerValues = new HashMap<>();
                // Links TEST0000001 to the chassis by its plain value. The later form replies are
                // checked for CHASSIS='CHZ00000001', and the transfer-point row expects
                // CHASSIS1_ID=CHZ00000001.
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());

                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);

                // Plans TEST0000001 from 303A01.A to M27F05.A under WI1. Truck 724 later drives
                // empty to 303A01.A and drops the laden chassis at L27A01, the transfer slot that
                // setTransferZoneAssociation pairs with M27.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "M27F05.A", inContext);

                // Baseline for the flag. assertParkLadenChassisAtSpot expects it to be true after
                // the park, so this check shows that the flow sets the flag, not the setup.
                validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

            }

            // Dispatches WI1 to truck 724 and expects the FETCH_TRAILER form. The job step goes
            // straight to TO_ROW_TO_COLLECT_CNTR, the same state the acknowledgement step then
            // checks again.
            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                // Dispatcher sends 'FORM_TRUCK_FETCH_TRAILER' to truck 724
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                // Check truck 724 job step status
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The driver answers the trailer form with action 'U' and the chassis id. Two XPaths
            // are applied to the same message: one for the next form and one for the chassis
            // echoed in the reply. The job step is expected to stay TO_ROW_TO_COLLECT_CNTR,
            // because only the arrival at the row changes it.
            private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>  <che CHID='724' action='U'>    <position PPOS='303A' CHASSIS='CHZ00000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='CHZ00000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Reports arrival at 303A01.A on the empty-to-origin form. The reply must move to
            // EMPTY_AT_ORIGIN and still carry the chassis, and the job step becomes
            // AT_ROW_TO_COLLECT_CNTR. That state is what lets the RMG place the container next.
            private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='724' action='B'>    <position PPOS='303A01.A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='CHZ00000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


            }

            // RMG 720 picks TEST0000001 from its job list with action 'A'. The FORM_DISPATCH reply
            // confirms the lift was accepted. Without this step, the placement message below has
            // no job to complete.
            private void selectAndLiftJob(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

            }

            // Action 'C' sets the container down with PPOS='NO_SLOT' on truck 724, chassis
            // CHZ00000001, JPOS='FWD'. The RMG returns to its job list, and truck 724 must receive
            // LADEN_TO_DEST by broadcast, since it did not send this message itself.
            private void placeContainerOnTruck(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='C'>    <container EQID='TEST0000001'>      <position PPOS='NO_SLOT' CHID='724' CHASSIS='CHZ00000001' JPOS='FWD'  />    </container>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // Validate truck 724 receives the laden-to-destination form
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // A type 2609 request for the RMG's job list is expected to report totalCnt='3'.
                // The truck's job step is read from the che object fetched above, after these
                // exchanges.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "/message[che/joblist/@totalCnt='3']", inContext);

                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // The truck arrives at the transfer slot L27A01 laden. The reply switches to
            // LADEN_AT_DEST and the step to AT_ROW_TO_DROP_CNTR, which the park below requires.
            private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='724' action='B'>    <position PPOS='L27A01'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The park at L27A01 ends the truck's part. The truck goes idle, its ITV work
            // assignment is completed, WI1 becomes flagged for auto CHE fetch while its execution
            // is still PLANNED, and the container's slot becomes L27A01. The crane-side row must
            // then show the laden chassis.
            private void assertParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>  <che CHID='724' action='Park'>    <container EQID='TEST0000001'>      <position PPOS='L27A01'/>    </container>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                // Validate truck 724 gets the idle form
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // Validate that work instruction for driver has completed
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // The ITV work assignment hangs off the work execution, not the instruction. Its
                // status being COMPLETED is what distinguishes a finished truck job from the still
                // planned crane move checked just below.
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                assertNotNull(itvWorkAssignment);
                WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);

                // Validate the work instruction is marked for auto CHE fetch
                WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi);
                // This flips the baseline from prepareData. Parking the laden chassis in the
                // transfer zone is the step between them that sets the auto CHE fetch flag. The
                // move stage stays PLANNED because the crane has not been dispatched yet.
                validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
                WorkExecution wiWe = wi.getWorkExecution();
                assertEquals(WorkExecutionMoveStage.PLANNED, wiWe.getMoveStageEnum());

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                // getLocSlot returns the slot without the ".A" suffix used in prepareMove, so the
                // expected value is "L27A01".
                assertEquals("L27A01", positionStr);

                // The cell check runs on the calling thread, so this method waits for it before
                // returning.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // waitForEvent keeps calling eventOccured until it returns true or
                        // waitForEvent stops, and its result is then asserted. The comparison is
                        // done on the whole toString of the query result. Any change in the
                        // selected columns, their order or a single value breaks the match even
                        // when the data are equivalent.
                        boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                            @Override
                            public boolean eventOccured() {
                                String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("TPS:\n" + allAscOrders);
                                }
                                // The expected row after the park: container TEST0000001 on
                                // chassis CHZ00000001, STATUS=3, CHE_ID=SC724, VEHICLE_TYPE=UTR.
                                // The 1219 and 259 are the chassis details' millimetres divided by
                                // ten, rounded down.
                                return "[{CONTAINER1_ID=TEST0000001, STATUS=3, CHE_ID=SC724, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                            }
                        }, 500, 5000);
                        assertTrue(isTestSuccess);
                    }
                });
                thread.run();
            }

            // Simulates the crane lifting TEST0000001 off the parked chassis. The crane's status
            // row is put online first, then WI1 is dispatched, and the fake progress is written
            // step by step. The work execution must be CARRY_UNDERWAY in transit and COMPLETE at
            // the end, and the transfer-point row must show the chassis left behind.
            private void handleASCDispatchToLift(final IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
                final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
                assertNotNull(cheAsc);
                // Puts ASC051 in AUTO and WAITING FOR INSTRUCTION before dispatch. Dispatching
                // first would find the crane not yet in that state.
                batchUpdate(new String[] {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Dispatch

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
                keyHolders.add(_workInstructionKeyHolder1);
                // The positions are passed with the trailing space exactly as written. The third
                // test dispatches the transfer instruction with "L27A01 " and "M27F35 " in the
                // same argument places. The boolean and null arguments are the same in every
                // dispatch here.
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "M27F05 ", "L27A01 ");

                // wait on ASC Transport Order, START -> Entered
                TimeUnit.SECONDS.sleep(10);
                // Waits a fixed 10 seconds, then expects exactly one transport order with
                // TO_GKEY=0, for TEST0000001 in ENTERED. The later SQL refers to key 0 for both
                // the transport order and the command queue, so a second order with that key would
                // make the list assertion fail.
                String allAscOrders = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", allAscOrders);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + allAscOrders);
                }

                // Advance command queue and ASC status
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Stamps pickup_time on the command queue entry in the same batch that reports
                // HOISTING CONTAINER. The pick-up happens here, between LANDED and TRAVELING TO
                // DESTINATION.
                batchUpdate(new String[] {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 10, LOGGER);

                // Finds the crane's work assignment by its identifier through a filter that scans
                // WorkAssignment objects and keeps the first one that matches. If none matches, wa
                // is null.
                final String waIdentifier = "dbintf:0";
                WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }
                }, inContext);
                // The relation from assignment to first instruction to execution is read inside an
                // AbstractReadAction run with this context. The execution it yields is taken out
                // through the ActionResult.
                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext){

                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
                        // These are Java assert statements, so they run only when the JVM has
                        // assertions enabled. Without that, a missing assignment or instruction
                        // shows up as a NullPointerException on the next line instead.
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();
                assert we != null;
                // After TRAVELING TO DESTINATION the execution is expected to be CARRY_UNDERWAY.
                // The fixed 5 second sleep that follows comes before polling the transfer point.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                TimeUnit.SECONDS.sleep(5);

                boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {

                    @Override
                    public boolean eventOccured() {
                        String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + allAscOrders);
                        }
                        // Once the container is hoisted, the row keeps the chassis but has
                        // CONTAINER1_ID=null, STATUS=2 and CHE_ID=ASC051, since the crane now
                        // holds the container.
                        return "[{CONTAINER1_ID=null, STATUS=2, CHE_ID=ASC051, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                    }
                }, 500, 5000);
                assertTrue(isTestSuccess);

                // Complete the command queue entry
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                }, 10, LOGGER);

                // Reads the move stage from the same WorkExecution object fetched before the
                // completion batch. The test expects that object to show COMPLETE after the
                // command-queue entry is marked COMPLETE.
                assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

                // Polls again with exactly the same expected row as before completion. Finishing
                // the command therefore must not change the transfer point's chassis entry.
                isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS,CHE_ID,VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + allAscOrders);
                        }
                        return "[{CONTAINER1_ID=null, STATUS=2, CHE_ID=ASC051, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                    }
                }, 500, 5000);
                assertTrue(isTestSuccess);

            }
        };
        // Starts the template, which runs execute above with the bootstrap it builds from the
        // configuration.
        cacheTemplate.initAndExecute();
    }

    /**
     * Scenario: truck 724 parks bare chassis CHZ00000001 at L27A01 and the crane sets TEST0000001
     * onto it. 724 then pulls the laden chassis and takes it to 303A01. Meanwhile truck 725
     * fetches CHZ00000002, gets TEST0000002 from RMG 720 and parks it at L27A01. Move-kind rules
     * are checked at both parks.
     */
    @Test
    public void testASCtoChassisWorkflow() throws IOException {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                // Prepare trucks 724 and 725
                prepareAndLoginTruck(_cheTruckNaturalKey, context);
                // Both trucks are logged in and available before the first dispatch. Truck 725's
                // job, WI2, is only dispatched after 724 has pulled the laden chassis away from
                // L27A01.
                prepareAndLoginTruck(_cheTruckNaturalKey1, context);

                assertReceiveJobOn724RequiringChassisFetch(context);

                // Driver 724 Acknowledges pulling chassis
                assert724AcknowledgesPullingChassis(context);

                // Drive empty to row
                //EC updates to Truck to At-Row to collect Chassis.
                assertDriveEmptyToRow(context);

                // Park bare Chassis
                assertParkBareChassisAtSpot(context,"Park position L27A01 is not allowed for move kind : YARD");
                // The first park attempt, made before any move kinds are set, must be refused with
                // the YARD move-kind message. The second, after all flags are set to T, must
                // succeed. Passing an empty message selects the success branch.
                setMoveKindsAllowed("L27A01","TTTTTTTTTT", context);
                assertParkBareChassisAtSpot(context,"");

                // The crane moves TEST0000001 onto the bare chassis under the transfer
                // instruction. WI1 itself stays PLANNED until truck 724 comes back for it.
                handleASCDispatchToSet(context);

                // Redispatching WI1 to 724 now yields EMPTY_AT_ORIGIN directly, not FETCH_TRAILER.
                // This step depends on the chassis and container already being at L27A01.
                assertReceiveJobOn724FromTZ(context);

                assert724EmptyToRowTZ(context);

                // Pull loaded chassis
                assertPullLadenChassisFromSpot(context);

                assertReceiveJobOn725RequiringChassisFetch(context);

                assert725AcknowledgesPullingChassis(context);

                assertDriveEmptyToRow725(context);

                // Prepare RMG
                prepareAndLoginRMG(_cheRMGNaturalKey, context);
                selectAndLiftJob(context);
                placeContainerOnTruck(context);
                assertDriveLadenToRow725(context);
                // With the fourth flag F, 725's park is refused with the YARD message. Restoring
                // all T before retrying is required for the success branch to pass.
                setMoveKindsAllowed("L27A01","TTTFTTTTTT", context);
                assertParkLadenChassisAtSpotBy725(context, "Park position L27A01 is not allowed for move kind : YARD");

                setMoveKindsAllowed("L27A01","TTTTTTTTTT", context);

                assertParkLadenChassisAtSpotBy725(context, "");

                // 724 still holds TEST0000001 in TO_ROW_TO_DROP_CNTR from the pull. Its drive to
                // 303A01 and park close WI1 only after 725 has used the transfer slot.
                assertDriveLadenToRow724(context);

                assertParkLadenChassisAtSpotBy724(context);

            }

            // Seeds two chassis, two planned truck moves and one crane transfer. WI1 takes
            // TEST0000001 from M27F35.A to 303A01.A on chassis 1, and the transfer instruction
            // places the same container at L27A01.A. WI2 takes TEST0000002 from 303B01.A to
            // M27F05.A on chassis 2.
            private void prepareData(IEcn4Context inContext) {
                DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS,"1",inContext);
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M27","L27", inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9998L,_chassisNaturalKey1, "PARK2");
                prepareChassis(_chassisNaturalKey1, inContext);
                addChassisDetails(null, _chassisNaturalKey1.value(),null, CHASSIS_1_DETAILS, inContext);


                // The second chassis gets its own gkey, 9997L. Reusing 9998L would collide with
                // the first chassis created just above.
                WorkFlowTestUtil.createNewContainer(inContext, 9997L,_chassisNaturalKey2, "PARK2");
                prepareChassis(_chassisNaturalKey2, inContext);
                addChassisDetails(null, _chassisNaturalKey2.value(),null, CHASSIS_2_DETAILS, inContext);

                Map<MetafieldId, Object> wiValues = new HashMap<>();
                // Move numbers are given as doubles: 2.0 for WI1 here and 3.0 for WI2 below. The
                // third test gives WI1 the same 2.0.
                wiValues.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                // Reset transaction gkey to null
                wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                // The chassis is named on the instruction itself, as well as through prepareMove.
                // WI2 gets CHZ00000002 the same way, so each truck is sent to a different chassis.
                wiValues.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", inContext);

                // The flag is expected to be false right after planning.
                // assertParkBareChassisAtSpot later expects true once the bare chassis is parked.
                validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);


                // Creates the crane's transfer instruction for TEST0000001 to L27A01.A, with the
                // two integer arguments 1 and 1. It must exist before handleASCDispatchToSet
                // dispatches its key holder.
                WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1,1, 1,"L27A01.A", inContext);

                // Create 2nd WI
                Map<MetafieldId, Object> wiValues2 = new HashMap<>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 3.0);
                // Reset transaction gkey to null
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000002");

                DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303B01.A", _workInstructionKeyHolder2, "M27F05.A", inContext);

                Map<MetafieldId, Object> containerValues = new HashMap<>();
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey2.value());

                // The container-to-chassis link is set after prepareMove, for TEST0000002 only.
                // TEST0000001 is not linked here, since it reaches its chassis through the crane
                // transfer.
                DomainModelTestUtil.update(_containerNaturalKey2, containerValues, inContext);


            }

            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                // Dispatcher sends 'FORM_TRUCK_FETCH_TRAILER' to truck 724
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                // Check truck 724 job step status
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>  <che CHID='724' action='U'>    <position PPOS='303A' CHASSIS='CHZ00000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Arrives at L27A01.A, the transfer slot, not a yard row, since here the bare chassis
            // is to be parked there. The fixed 5 second sleep gives whatever runs after this
            // arrival time to settle before the park.
            private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='724' action='B'>    <position PPOS='L27A01.A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);


                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
                TimeUnit.SECONDS.sleep(5);
            }

            // A non-blank inErrorMsg means the park is expected to be refused. The reply then
            // stays on EMPTY_AT_ORIGIN with a displayMsg containing the text. A blank or empty
            // message runs the success checks: the truck goes idle, WI1 is flagged for auto fetch,
            // and the transfer-point row shows the bare chassis.
            private void assertParkBareChassisAtSpot(IEcn4Context inContext,String inErrorMsg) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='724' action='Park'>      <position PPOS='L27A01'/>  </che></message>";
                if(StringUtils.isNotBlank(inErrorMsg)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                    // The message is placed inside single quotes in an XPath contains() call. Text
                    // containing a single quote would break the expression.
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'"+inErrorMsg+"')]", inContext);

                } else {

                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                    validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                    assertNotNull(che);
                    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                    TimeUnit.SECONDS.sleep(5);

                    boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("TPS:\n" + allAscOrders);
                            }
                            // After the bare park the row holds only the chassis:
                            // CONTAINER1_ID=null, STATUS=2, CHE_ID=SC724.
                            return "[{CONTAINER1_ID=null, STATUS=2, CHE_ID=SC724, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                        }
                    }, 500, 5000);
                    assertTrue(isTestSuccess);
                }

            }

            // Same fake crane progress as the lift scenario, but the dispatch sends the transfer
            // instruction with the positions "L27A01 " and "M27F35 ". It also checks the transport
            // order moving from ENTERED to WORKING and COMPLETE, and that WI1 stays PLANNED after
            // the transfer finishes.
            private void handleASCDispatchToSet(final IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
                final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
                assertNotNull(cheAsc);
                batchUpdate(new String[] {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Dispatch

                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
                keyHolders.add(_transferWorkInstructionKeyHolder1);
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

                // wait on ASC Transport Order, START -> Entered
                TimeUnit.SECONDS.sleep(10);
                String allAscOrders = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", allAscOrders);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + allAscOrders);
                }

                // Advance command queue and ASC status
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 10, LOGGER);

                final String waIdentifier = "dbintf:0";
                WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }
                }, inContext);
                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext){

                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();
                assert we != null;
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

                String allAscOrders2 = _db.queryForList("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // While the crane is carrying, the transport order must show TO_GKEY=0, CQ_GKEY=0
                // and TO_STATUS=WORKING. These are the keys the batches above wrote into the
                // status row.
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=WORKING}]", allAscOrders2);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO2:\n" + allAscOrders2);
                }

                // Complete the command queue entry
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                }, 10, LOGGER);

                assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

                // Completing the crane's transfer instruction must leave the truck's WI1 at
                // PLANNED. That instruction is separate, and its execution only moves once 724
                // pulls the chassis.
                WorkInstruction workInstructionOrig = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assert workInstructionOrig != null;
                WorkExecution workExecutionOrg = workInstructionOrig.getWorkExecution();
                assertEquals(WorkExecutionMoveStage.PLANNED, workExecutionOrg.getMoveStageEnum());

                boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID,VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + allAscOrders);
                        }
                        // With the container set down, the row shows TEST0000001 on CHZ00000001
                        // with STATUS=3 and CHE_ID=ASC051. Compare SC724 in the lift scenario's
                        // equivalent row.
                        return "[{CONTAINER1_ID=TEST0000001, STATUS=3, CHE_ID=ASC051, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                    }
                }, 500, 5000);
                assertTrue(isTestSuccess);

                String allAscOrders3 = _db.queryForList("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                // The final transport-order check expects TO_STATUS=COMPLETE for the same keys,
                // after the COMPLETE written to the command queue.
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=COMPLETE}]", allAscOrders3);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO3:\n" + allAscOrders3);
                }
            }

            // WI1 is redispatched to 724 once the transfer is done. The reply is EMPTY_AT_ORIGIN
            // and the job step AT_ROW_TO_COLLECT_CNTR immediately, so assert724EmptyToRowTZ only
            // confirms that state.
            private void assertReceiveJobOn724FromTZ(IEcn4Context inContext) throws Exception {
                // Dispatcher sends 'FORM_TRUCK_EMPTY_AT_ORIGIN' to truck 724 for the job from the transfer zone
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Sends the empty-to-origin arrival at L27A01.A again. The reply and job step must be
            // the same as they were after dispatch.
            private void assert724EmptyToRowTZ(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='724' action='B'>    <position PPOS='L27A01.A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Action 'Pull' with the container at L27A01 moves the truck to LADEN_TO_DEST and its
            // step to TO_ROW_TO_DROP_CNTR. After a fixed 5 second sleep, the row must show
            // TEST0000001 with STATUS=0 and CHE_ID=SC724.
            private void assertPullLadenChassisFromSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='724' action='Pull'>      <container EQID='TEST0000001'>          <position PPOS='L27A01'/>      </container>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                TimeUnit.SECONDS.sleep(5);

                boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + allAscOrders);
                        }
                        return "[{CONTAINER1_ID=TEST0000001, STATUS=0, CHE_ID=SC724, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000001, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                    }
                }, 500, 5000);
                assertTrue(isTestSuccess);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

            }


            // Now that 724 has left the transfer slot, WI2 is dispatched to 725, which is asked to
            // fetch chassis CHZ00000002.
            private void assertReceiveJobOn725RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                // Dispatcher sends 'FORM_TRUCK_FETCH_TRAILER' to truck 725
                assertFormAfterDispatchXpath(CHE_725_NK, Arrays.asList(_workInstructionKeyHolder2), "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                // Check truck 725 job step status
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Same acknowledgement as truck 724's, with action 'U' at 303A, but for CHZ00000002.
            // Both the form and the echoed chassis are checked.
            private void assert725AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>  <che CHID='725' action='U'>    <position PPOS='303A' CHASSIS='CHZ00000002'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='CHZ00000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // 725 arrives at 303B01.A, where prepareData planned TEST0000002 to start. This
            // arrival is what lets the RMG place that container on 725's chassis.
            private void assertDriveEmptyToRow725(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='725' action='B'>    <position PPOS='303B01.A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='CHZ00000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Selects TEST0000002 this time. The RMG's job list must still offer it after the
            // earlier dispatches.
            private void selectAndLiftJob(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000002'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

            }
            private void placeContainerOnTruck(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='C'>    <container EQID='TEST0000002'>      <position PPOS='NO_SLOT' CHID='725' CHASSIS='CHZ00000002' JPOS='FWD'  />    </container>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);

                // Validate truck 725 receives the laden-to-destination form
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                // The same placement message is given again, this time with an XPath on the RMG's
                // job list count, which is expected to be totalCnt='3'.
                assertMessageRequestResponseXPath("<message type='2630' MSID='8'>  <che CHID='720' action='C'>    <container EQID='TEST0000002'>      <position PPOS='NO_SLOT' CHID='725' CHASSIS='CHZ00000002' JPOS='FWD'  />    </container>  </che></message>", "/message[che/joblist/@totalCnt='3']", inContext);

                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveLadenToRow725(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='725' action='B'>    <position PPOS='L27A01'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);

                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Two-branch park for 725, like the bare-chassis park. The error branch expects the
            // reply to stay on LADEN_AT_DEST. The success branch checks idle, WI2's completed ITV
            // assignment, the container slot L27A01, and a row with TEST0000002 on CHZ00000002
            // under SC725.
            private void assertParkLadenChassisAtSpotBy725(IEcn4Context inContext,String inErrorMsg) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>  <che CHID='725' action='Park'>    <container EQID='TEST0000002'>      <position PPOS='L27A01'/>    </container>  </che></message>";

                if(StringUtils.isNotBlank(inErrorMsg)) {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                    assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'"+inErrorMsg+"')]", inContext);

                } else {
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                    // Validate truck 725 gets the idle form
                    assertBroadcastMessageReceived(CHE_725_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                    assertNotNull(che);

                    assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                    // Validate that work instruction for driver has completed
                    WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                    assertNotNull(workInstruction);
                    WorkExecution workExecution = workInstruction.getWorkExecution();
                    WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                    assertNotNull(itvWorkAssignment);
                    WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                    assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    assertNotNull(container);
                    ContainerPosition position = container.getContainerPosition();
                    String positionStr = position.getLocSlot();
                    assertEquals("L27A01", positionStr);

                    boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                        @Override
                        public boolean eventOccured() {
                            String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info("TPS:\n" + allAscOrders);
                            }
                            return "[{CONTAINER1_ID=TEST0000002, STATUS=3, CHE_ID=SC725, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000002, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                        }
                    }, 500, 5000);
                    assertTrue(isTestSuccess);
                }
            }

            // 724 reaches 303A01, the destination planned for WI1 in prepareData, and must be
            // AT_ROW_TO_DROP_CNTR before parking.
            private void assertDriveLadenToRow724(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>  <che CHID='724' action='B'>    <position PPOS='303A01'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Parking at 303A01 completes WI1's ITV assignment and puts TEST0000001 in slot
            // 303A01. The transfer point still shows 725's chassis and container, since 724 left
            // L27A01 earlier.
            private void assertParkLadenChassisAtSpotBy724(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>  <che CHID='724' action='Park'>    <container EQID='TEST0000001'>      <position PPOS='303A01'/>    </container>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                // Validate truck 724 gets the idle form
                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);

                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // Validate that work instruction for driver has completed
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                WorkAssignment itvWorkAssignment = workExecution.getItvWorkAssignment();
                assertNotNull(itvWorkAssignment);
                WorkAssignmentStatus workAssignmentStatus = itvWorkAssignment.getStatusEnum();
                assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);


                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container);

                ContainerPosition position = container.getContainerPosition();
                String positionStr = position.getLocSlot();
                assertEquals("303A01", positionStr);

                boolean isTestSuccess = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        String allAscOrders = _db.queryForList("SELECT CONTAINER1_ID,STATUS, CHE_ID, VEHICLE_TYPE,CHASSIS1_ID,CHASSIS1_LENGTH_CM,CHASSIS1_HEIGHT_CM FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info("TPS:\n" + allAscOrders);
                        }
                        return "[{CONTAINER1_ID=TEST0000002, STATUS=3, CHE_ID=SC725, VEHICLE_TYPE=UTR, CHASSIS1_ID=CHZ00000002, CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259}]".equals(allAscOrders);
                    }
                }, 500, 5000);
                assertTrue(isTestSuccess);
            }


        };
        cacheTemplate.initAndExecute();


    }


    /**
     * Scenario: 724 parks bare chassis CHZ00000001 at L27A01 and the crane starts setting
     * TEST0000001 onto it. While the crane is still carrying, WI3 is given the same chassis and
     * truck 725 is sent to pull it from L27A01. The crane's execution must still reach COMPLETE.
     */
    @Test
    public void testASCStealChassisWorkflow() throws IOException {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();

                prepareData(context);
                // Prepare trucks 724 and 725
                prepareAndLoginTruck(_cheTruckNaturalKey, context);
                prepareAndLoginTruck(_cheTruckNaturalKey1, context);

                assertReceiveJobOn724RequiringChassisFetch(context);

                // Driver 724 Acknowledges pulling chassis
                assert724AcknowledgesPullingChassis(context);

                // Drive empty to row
                //EC updates to Truck to At-Row to collect Chassis.
                assertDriveEmptyToRow(context);

                // Park bare Chassis
                setMoveKindsAllowed("L27A01","TTTTTTTTTT", context);
                // This variant has no error branch. Move kinds are set to all T just before the
                // park, which must succeed.
                assertParkBareChassisAtSpot(context);

                // Truck 725's dispatch and pull happen inside this helper, between CARRY_UNDERWAY
                // and the completion batch. That placement is why the step is not a separate call
                // in execute.
                handleASCDispatchToSet(context);
            }

            // Seeds one chassis, CHZ00000001, linked to both TEST0000001 and TEST0000003. WI1
            // moves TEST0000001 from M27F35.A to 303A01.A, and WI3 moves TEST0000003 from 313A01.A
            // to 303A05.A. The transfer instruction targets L27A01.A. WI2's container keys are set
            // to 0L, and WI2 is not dispatched here.
            private void prepareData(IEcn4Context inContext) {
                _db = AscDbTestHelper.getDbHandler();
                setTransferZoneAssociation("M27","L27", inContext);

                Map<MetafieldId, Object> wiValues = new HashMap<>();

                // Reset transaction gkey to null
                wiValues.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues, inContext);

                WorkFlowTestUtil.createNewContainer(inContext, 9998L,_chassisNaturalKey1, "PARK2");

                prepareChassis(_chassisNaturalKey1, inContext);
                addChassisDetails(null,_chassisNaturalKey1.value(),null, CHASSIS_1_DETAILS, inContext);


                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), inContext);

                Map<MetafieldId, Object> containerValues = new HashMap<>();
                containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());

                DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);
                // The same one-entry map is applied to both containers, so both refer to chassis
                // CHZ00000001. That shared chassis is what lets WI3 later ask for it.
                DomainModelTestUtil.update(_containerNaturalKey3, containerValues, inContext);

                Map<MetafieldId, Object> wiValues2 = new HashMap<>();
                wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
                // Reset transaction gkey to null
                wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
                // WI1 is updated a second time, with MOVE_NUMBER 2.0 and TRAN_GKEY cleared again,
                // before its move is prepared.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues2, inContext);


                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "313A01.A", _workInstructionKeyHolder3, "303A05.A", inContext);

                WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1,1, 1,"L27A01.A", inContext);
                // WI1's assigned chassis is set last, after the transfer instruction exists. It
                // uses _chassisNaturalKey1.toString(), where the other tests use value() or a
                // literal.
                DomainModelTestUtil.update(_workInstructionKeyHolder1,  Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _chassisNaturalKey1.toString()), inContext);
            }

            private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {
                // Dispatcher sends 'FORM_TRUCK_FETCH_TRAILER' to truck 724
                assertFormAfterDispatchXpath(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                // Check truck 724 job step status
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>  <che CHID='724' action='U'>    <position PPOS='303A' CHASSIS='CHZ00000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='CHZ00000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDriveEmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>  <che CHID='724' action='B'>    <position PPOS='L27A01.A'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "/message[che/@CHASSIS='CHZ00000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertParkBareChassisAtSpot(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>  <che CHID='724' action='Park'>      <position PPOS='L27A01'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Runs the crane transfer as in testASCtoChassisWorkflow. It stops at CARRY_UNDERWAY
            // to check the EC dispatch flag and send truck 725 for CHZ00000001, and only then
            // writes the completion batch and expects COMPLETE.
            private void handleASCDispatchToSet(final IEcn4Context inContext) throws Exception {
                final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
                assertNotNull(cheAsc);
                batchUpdate(new String[] {
                        "update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                // Dispatch
                Dispatcher dispatcher = new Dispatcher(inContext);
                List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
                keyHolders.add(_transferWorkInstructionKeyHolder1);
                dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

                // wait on ASC Transport Order, START -> Entered
                TimeUnit.SECONDS.sleep(10);
                String allAscOrders = _db.queryForList("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0").toString();
                assertEquals("[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]", allAscOrders);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("TO:\n" + allAscOrders);
                }

                // Advance command queue and ASC status
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set to_gkey = 0, cq_gkey = 0, work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 5, LOGGER);

                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
                }, 10, LOGGER);

                final String waIdentifier = "dbintf:0";
                final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
                    @Override
                    public boolean accept(WorkAssignment inCandidate) {
                        return waIdentifier.equals(inCandidate.getIdentifier());
                    }
                }, inContext);

                WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {

                    @Override
                    protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
                        assert wa != null;
                        WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
                        assert firstWorkInstruction != null;
                        inResult.setResultValue(firstWorkInstruction.getWorkExecution());
                    }
                }.execute().getResultValue();
                assert we != null;
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
                // Besides CARRY_UNDERWAY, the execution must report getEcStateDispatch() as true
                // at this point, before truck 725 is involved.
                assertTrue(we.getEcStateDispatch());

                assertReceiveJobOn725RequiringChassisFetch(inContext);

                assert725AcknowledgesPullingChassis(inContext);

                // Complete the command queue entry
                batchUpdate(new String[] {
                        "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0",
                        "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = 0"
                }, 10, LOGGER);

                assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
            }

            // WI3 receives chassis CHZ00000001 only now, while the crane is still carrying onto
            // it, and is then dispatched to 725. 725 is expected to get FETCH_TRAILER and
            // TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOn725RequiringChassisFetch(IEcn4Context inContext) throws Exception {

                // Update chassis id for work instruction 3
                DomainModelTestUtil.update(_workInstructionKeyHolder3,  Collections.singletonMap(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, _chassisNaturalKey1.toString()), inContext);

                // Dispatcher sends 'FORM_TRUCK_FETCH_TRAILER' to truck 725
                assertFormAfterDispatchXpath(CHE_725_NK, Arrays.asList(_workInstructionKeyHolder3), "/message[@formId='FORM_TRUCK_FETCH_TRAILER']", inContext);

                // Check truck 725 job step status
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assert725AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
                // Unlike the 'U' acknowledgements elsewhere, 725 answers the trailer form with
                // action 'Pull' at L27A01 for CHZ00000001. The reply must still be
                // EMPTY_TO_ORIGIN, and the step stays TO_ROW_TO_COLLECT_CNTR.
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>  <che CHID='725' action='Pull'>    <position PPOS='L27A01' CHASSIS='CHZ00000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        cacheTemplate.initAndExecute();
    }

    
    /**
     * Turns a container record into a chassis. It sets EQUIPMENT_TYPE to "40CZ" and
     * Q_EQUIPMENT_TYPE to 'C' in two updates, then asserts isChassis() on the same object. It must
     * run after WorkFlowTestUtil.createNewContainer, since it fails on a missing record.
     */
    private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
        assertNotNull(container);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
        DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
        assertTrue(container.isChassis());
    }


    /**
     * Three steps in order: force the CHE's kind and mode, log in, then send the became-available
     * message. The availability message is sent after the login message.
     */
    private void prepareAndLoginTruck(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        prepareTruck(inEqid, inContext);
        loginEquipment(inEqid, inContext);
        becomeAvailableTruckEquipmentNoChassisAttached(inEqid, inContext);
    }

    private void prepareTruck(CheNaturalKey inEqid, IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
        assertNotNull(che);
        // Writes the fields named "_cheKind" and "_cheOperatingMode" directly through
        // Ecn4Util.setValue, storing enum ordinals cast to long. Reordering the CheKind or
        // CheOperatingMode constants would therefore change what is stored here.
        Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
    }

    private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
        // The CHID comes from the natural key's string form. The logon id and pool are the same
        // fixed values for every CHE. The test only requires a non-null reply document, not a
        // particular form.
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

    private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull CheNaturalKey inEqid, IEcn4Context inContext) {
        // Sent on FORM_TRUCK_UNAVAILABLE with AVAL='A' and TRAL='N'. Each truck therefore starts
        // available with no trailer attribute set, and has to fetch its chassis through the
        // trailer form.
        String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='N'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }


    /**
     * Forces CHE 720 to RMG kind with REQUIRE_HANDLER mode and clears "_powRef" and "_pow". It
     * then logs in, becomes available and requests its job list. The job list request must return
     * FORM_JOB_LIST before selectAndLiftJob can pick a container.
     */
    private void prepareAndLoginRMG(@NotNull CheNaturalKey inRmgNaturalKey, @NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inRmgNaturalKey, inContext);
        assertNotNull(liftChe);

        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);

        loginRMG(inRmgNaturalKey, inContext);
        becomeAvailableRMG(inRmgNaturalKey, inContext);
        joblistRMG(inRmgNaturalKey, inContext);
    }

    private void loginRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
        loginEquipment(inCheId, inContext);
    }

    private void becomeAvailableRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
        // Uses the generic FORM_UNAVAILABLE form rather than the truck one, and sends no trailer
        // attribute.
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

    /**
     * A type 2724 message with an empty joblist element from FORM_IDLE. The reply is expected to
     * be the FORM_JOB_LIST form.
     */
    private void joblistRMG(@NotNull CheNaturalKey inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    /**
     * Loads the work instruction by key and compares isMarkedForAutoCheFetch() with the expected
     * value. If there is no instruction for the key, assertNotNull fails first.
     */
    private void validateAutoCheFetch(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1, boolean inRequiredvalue, IEcn4Context inContext) {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        final boolean autoCheFetch = workInstruction.isMarkedForAutoCheFetch();
        // On failure, the message names the instruction's log string with the expected and actual
        // flags, for example "expected autocheFetch true but was false".
        assertEquals(String.format("For %s expected autocheFetch %s but was %s", workInstruction.toLogString(), inRequiredvalue ? "true" : "false", autoCheFetch ? "true" : "false"), inRequiredvalue, autoCheFetch);
    }

    /**
     * Pairs a stack block with a transfer-zone block in the yard model's association manager.
     * Every prepareData calls it with "M27" and "L27" before planning moves that start or end in
     * M27 and use L27A01.
     */
    private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
        IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
        assert yardModel != null;
        IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
        XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
        // A new XpsTransferZoneAssociation is added on each call, and all three tests call this.
        tzAssocManager.addRecord(xpsTransferZoneAssociation);
    }

}
