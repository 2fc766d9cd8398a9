/*
 * Drives rail load and rail discharge work flows end to end through XML RDT form messages. Each
 * test runs inside an anonymous CacheTemplate whose execute method builds the scenario on the
 * bootstrap's context. Setup helpers create rail car MYCAR1 and shape work instructions with move
 * kind, location type and queue. They also turn CHE 724 into a logged-in truck and CHE 720 into a
 * logged-in RMG. Later steps send messages for each CHE and check reply forms, broadcasts, job
 * step states and work execution move stages. Several templates declare private helpers with the
 * same names as outer ones, and inside those templates Java calls the inner copies.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;

/**
 * Every public method runs as a test in the xmlrdt2 group. The request, XPath and broadcast
 * assertions and the CHE natural key constants such as CHE_724_NK come from the base class.
 */
@Test(groups="xmlrdt2")
public class TruckWorkFlowSimpleRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Rail load from a yard row: 724 is dispatched and drives empty to 289A02.A. Then 720 lifts
     * TEST0000001 and places it on 724, which must then head for the rail.
     */
    @Test(enabled=true)
    public void testSimpleRailLoadFromGround() {
        // This template declares no helpers of its own, so every helper call below resolves to the
        // outer class's methods.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)  throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // The car is created first because the work instruction built next names slot
                // MYCAR1.AB1, which carries this car's entity name.
                createRailCar(context);
                prepareRailLoadMoves(_workInstructionKeyHolder1, inBootstrap, context);
                // Both CHEs are logged in and made available before the first dispatch, so the job
                // flow starts with the truck and the RMG ready.
                prepareTrucks(context, "724");
                prepareRMG(context);
                // Sets yard block AG to type 8 through the shared utility. The drop-to-ramp test
                // runs the same flow without this call.
                WorkFlowTestUtil.setYardBlockType("AG", 8,  context);
                // Each step fails the test if its expected form or job step is not reached, so a
                // later step never runs against an unexpected state.
                assertReceiveJobOnTruck724(_workInstructionKeyHolder1, context);
                assertDrive724EmptyToRow(context);
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
            }

        };
        template.initAndExecute();
    }

    /*
     * Verifies the TKPS issued to the RMG for two rail load containers:
     * the first job gets TKPS 1, the second job gets TKPS 3 after the first
     * container has been placed on the truck.
     */
    @Test(enabled=true)
    public void testTKPSForSecondLoadContainerFromGround() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)  throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Unlike the first test, both CHEs are prepared before the work instructions, and
                // a second rail load instruction for TEST0000002 is added.
                createRailCar(context);
                prepareTrucks(context, "724");
                prepareRMG(context);
                WorkFlowTestUtil.setYardBlockType("AG", 8,  context);
                prepareRailLoadMoves(_workInstructionKeyHolder1, inBootstrap, context);
                prepareAnotherRailLoadMoves(_workInstructionKeyHolder2, inBootstrap, context);

                // Both instructions go to truck 724 in turn, and each dispatch must still answer
                // with the empty-to-origin form.
                assertReceiveJobOnTruck724(_workInstructionKeyHolder1, context);
                assertReceiveJobOnTruck724(_workInstructionKeyHolder2, context);
                assertDrive724EmptyToRow(context);
                pickLiftJobOnRmgChe720(context);
                // The request for 720 is sent between the pick and the place, so it reads the
                // first job's to position.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@type='to'][@TKPS='1']", context);
                // This resolves to the template's own placeContainerOn724, which expects the truck
                // back at the row for its second job rather than laden toward the rail.
                placeContainerOn724(context);
                // Runs after the place, so the second pick's reply is read with the first
                // container already on the truck.
                assertLiftJob2AndTKPSByRmgChe720(context, "3");

            }

            // Mirrors the outer prepareRailLoadMoves for TEST0000002, with yard slot 289A01.A and
            // car slot MYCAR1.AB2. Queue, move kind, location type and move number 1 are the same
            // as the first job's.
            private void prepareAnotherRailLoadMoves(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "289A01.A", inWorkInstructionKeyHolder, "MYCAR1.AB2", inContext);
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
                assertNotNull(workQueue);
                DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
                DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
                DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
                DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
            }

            // Picks TEST0000002 on 720 from the idle form and expects the dispatch form. It then
            // matches the TKPS of 720's to position against inExpectedTKPS. The value is spliced
            // into the XPath literal, so it must contain no single quote.
            private void assertLiftJob2AndTKPSByRmgChe720(@NotNull IEcn4Context inContext, @NotNull String inExpectedTKPS) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000002'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']",inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@type='to'][@TKPS='" + inExpectedTKPS + "']" , inContext);
            }

            // Shadows the outer helper in this template. With a second job still queued, the place
            // must broadcast FORM_TRUCK_EMPTY_AT_ORIGIN to 724 and leave its job step at
            // AT_ROW_TO_COLLECT_CNTR.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']",inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }

    /**
     * The same rail load flow without a yard block type, ending with a manual move completion at
     * the ramp.
     */
    @Test(enabled=true)
    public void testDropToRAMP() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)  throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                createRailCar(context);
                prepareRailLoadMoves(_workInstructionKeyHolder1, inBootstrap, context);
                prepareTrucks(context, "724");
                prepareRMG(context);
                assertReceiveJobOnTruck724(_workInstructionKeyHolder1, context);
                assertDrive724EmptyToRow(context);
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);

                // Place to Ramp
                assertContainerPosition(context, "Ramp", Updater.XPS_MANUAL_MOVE_COMPLETION);
                // After the position Ramp is fed in with the XPS_MANUAL_MOVE_COMPLETION updater,
                // this check polls until 724 reports the idle form and then requires
                // CARRY_COMPLETE.
                assertTruckAndMoveStage(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Rail discharge: TEST0000001 sits on car slot MYCAR1.AB1 and is dispatched to 724 directly. A
     * CACHE position update while the carry is underway must send the work execution back to
     * PLANNED and the truck to idle.
     */
    @Test
    public void testRailDischargeCarryUnderWayContainerPositionUpdate() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)  throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareDischargeMoves(context);
                prepareTrucks(context, "724");
                prepareRMG(context);
                // Dispatch happens before the RMG lift, whereas in the load tests the truck first
                // reports arriving at the row.
                assertDispatchContainer(context);
                pickLiftJobOnRmgChe720(context);
                placeContainerOn724(context);
                // The inner placeContainerOn724 is used here. After it, 724's reply must show the
                // laden-to-destination form and still name TEST0000001.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']",context);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000001']",context);
                // The stage is read from work instruction 1's execution via getConfMoveStageEnum;
                // the drop-to-ramp check reads getMoveStageEnum instead.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                Assert.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                Assert.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getConfMoveStageEnum());

                //send the pos Update.
                assertContainerPosition(context, "R01-80", Updater.CACHE);

                // Waits one second before re-reading, because the lookup and assertion below read
                // once with no polling.
                sleepOne();
                //work instruction moves to the plannned Stages.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                Assert.assertNotNull(workInstruction1);
                WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                // Here the CACHE update at R01-80 resets the stage to PLANNED, and 724 must then
                // report the truck idle form.
                Assert.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution1.getConfMoveStageEnum());
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//message[@formId='FORM_TRUCK_IDLE']",context);

            }

            // Creates a work execution and a work instruction with 50000 and the values below.
            // Looks up work instruction 2 and writes the same values to it. Puts TEST0000001 on
            // MYCAR1.AB1 and prepares the instruction with R01-72. Finally marks it RDSC on the
            // Rail Queue with the rail location type.
            private void prepareDischargeMoves(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assert container != null;
                // CONTAINER_GKEY and CONTAINER_PKEY both take the container's key, with sequence 1
                // and move number 2.
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
                DomainModelTestUtil.createNewWorkExecution(inContext, 50000L);
                DomainModelTestUtil.createNewWorkInstruction(inContext, 50000L, values);
                // The lookup and null check fail the test if work instruction 2 cannot be found
                // after the create calls.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                Assert.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, values, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "R01-72", inContext);
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
                Assert.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            }
            // Dispatches work instruction 2 to 724 straight through DispatchRequestProcessor, with
            // null as the third argument. Then checks the empty-to-origin broadcast and that 724's
            // reply names TEST0000001.
            private void assertDispatchContainer( IEcn4Context inContext) throws Exception {
                final DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_workInstructionKeyHolder2), null);

                assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // Same steps as the outer prepareTrucks but with JUnit Assert, and it shadows the
            // outer copy inside this template.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    Assert.assertNotNull(che);
                    // Kind and mode are written as enum ordinals widened to long.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    // Each truck is logged in before its availability message is sent.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // Sends the availability message from the truck-unavailable form with TRAL set. Only a
            // non-null reply is checked, not its form.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid,IEcn4Context inContext) {
                final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                final Document outputMessage = sendRequest(inputMsg, inContext);
                Assert.assertNotNull(outputMessage);
            }

            // Picks TEST0000001 on RMG 720 from the idle form and expects the dispatch form in
            // reply.
            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']",inContext);
            }

            // Discharge variant of the place step. 724 must get FORM_TRUCK_LADEN_TO_DEST with job
            // step TO_ROW_TO_DROP_CNTR, the row-bound state, whereas the outer copy expects
            // TO_RAIL_TO_DROP_CNTR.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']",inContext);

                assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
                Assert.assertNotNull(che);
                Assert.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }



    /**
     * Same discharge position update as above, but 724 is logged in and then logged off before the
     * lift. The truck never takes the job and must stay on the login form throughout.
     */
    @Test
    public void testRailDischargeCarryUnderWayContainerPositionUpdateLoggedOfChe() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap)  throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                createRailCar(context);
                prepareDischargeMoves(context);

                //now switch  the Che To Trucks
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), context);
                Assert.assertNotNull(che);
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());


                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                // Logs 724 in and straight out again, without the availability message that
                // prepareTrucks sends.
                loginEquipment("724", context);
                assertLogoff724(context);

                prepareRMG(context);

                // With 724 logged off, its request must answer with the login form before the RMG
                // steps begin.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//message[@formId='FORM_LOGIN']", context);

                pickLiftJobOnRmgChe720(context);
                // This template's placeContainerOn724 checks only 720's idle reply and asserts
                // nothing about 724's form or job step.
                placeContainerOn724(context);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                Assert.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // Even with the truck logged off, work instruction 1's execution must be at
                // CARRY_UNDERWAY after the place.
                Assert.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getConfMoveStageEnum());

                //send the pos Update.
                assertContainerPosition(context, "R01-80", Updater.CACHE);

                // One-second pause before the single, non-polling re-read below.
                sleepOne();
                //work instruction moves to the plannned Stages.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                Assert.assertNotNull(workInstruction1);
                WorkExecution workExecution1 = workInstruction1.getWorkExecution();
                Assert.assertEquals(WorkExecutionMoveStage.PLANNED, workExecution1.getConfMoveStageEnum());
                // The truck still answers with the login form after the reset to PLANNED.
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//message[@formId='FORM_LOGIN']",context);

            }

            // Same setup as the discharge test's helper of this name: a new instruction at 50000,
            // work instruction 2 marked RDSC on the Rail Queue at R01-72.
            private void prepareDischargeMoves(IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assert container != null;
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
                values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
                values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2D);
                DomainModelTestUtil.createNewWorkExecution(inContext, 50000L);
                DomainModelTestUtil.createNewWorkInstruction(inContext, 50000L, values);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                Assert.assertNotNull(workInstruction);
                DomainModelTestUtil.update(workInstruction, values, inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.AB1", inContext);
                WorkFlowTestUtil.prepareSingleWorkInstruction(_workInstructionKeyHolder2, "R01-72", inContext);
                WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inContext);
                Assert.assertNotNull(workQueue2);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_RAIL), inContext);
                DomainModelTestUtil.update(_workInstructionKeyHolder2,
                        Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
            }

            // Sends the logoff message for 724 and expects the login form, then a No Error display
            // message in 724's reply. Finally checks LOGGED_OUT and UNAVAILABLE on the CHE's EC
            // state.
            private void assertLogoff724(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='724'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//displayMsg[text()=\"No Error\"]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
                Assert.assertNotNull(che);
                CheECState ecState = che.getECState();
                Assert.assertEquals(JobStepStatus.LOGGED_OUT, ecState.getJobStepStateEnum());
                Assert.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
            }

            private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']",inContext);
            }

            // Unlike the other place helpers, this one checks no broadcast and no job step.
            private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                                "  <che CHID='720' action='C'>" +
                                "    <container EQID='TEST0000001'>" +
                                "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
                                "    </container>" +
                                "  </che>" +
                                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']",inContext);
            }

            // Forces the given instruction's work execution to CARRY_READY inside a write action.
            // It then hands a new ManualJobCompletionListener an UPDATE event for that execution
            // with the CACHE updater. Errors collected by the action are rethrown after execute.
            private void setMoveStageCarryReady(IKeyHolder<WorkInstruction> inCab1KeyHolder, IEcn4Context inContext) {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inCab1KeyHolder.getKey(), inContext);
                assertNotNull(workInstruction);

                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(ActionResult<Void> inResult) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.CARRY_READY, true);
                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        manualJobCompletionListener.domainModelChanged(new DomainModelEvent(workExecution, DomainModelEvent.DomainModelEventType.UPDATE, Updater.CACHE));
                    }
                };

                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();

            }
        };
        template.initAndExecute();
    }


    /**
     * Moves TEST0000001 to inPosition through the test utility, then passes a fresh
     * ManualJobCompletionListener an UPDATE event on the container's position carrying inUpdater.
     * Callers expect different outcomes per updater: Ramp with XPS_MANUAL_MOVE_COMPLETION gives
     * CARRY_COMPLETE, and R01-80 with CACHE gives PLANNED.
     */
    private void assertContainerPosition(IEcn4Context inContext, String inPosition, Updater inUpdater) throws Exception {
        DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, inPosition, inContext);
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
        Assert.assertNotNull(container);

        // The container reference is captured by the anonymous action. The listener call runs only
        // when execute is called below.
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                IDomainModelEventListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                manualJobCompletionListener.domainModelChanged(new DomainModelEvent(container.getContainerPosition(), DomainModelEvent.DomainModelEventType.UPDATE, inUpdater));
            }
        };

        // Errors gathered in the ActionResult surface only through throwExceptionIfExists, so the
        // listener call cannot fail silently.
        ActionResult<Void> result = action.execute();
        result.throwExceptionIfExists();
    }

    /**
     * Blocks the calling thread for one second. If interrupted, it prints the stack trace and
     * returns early without rethrowing.
     */
    protected void sleepOne() {
        try {
            TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException inE) {
            inE.printStackTrace();
        }
    }

    /**
     * Waits for 724 to report FORM_TRUCK_IDLE, then requires work instruction 1's execution to be
     * at CARRY_COMPLETE.
     */
    private void assertTruckAndMoveStage(final IEcn4Context inContext) {

        // waitForEvent gets 500 and 3000 as its timing arguments and returns whether the check
        // held; a request that throws counts as not yet idle rather than failing the test.
        boolean truckIdle = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                try {
                    String response = assertMessageRequestResponse("<message type='2609' MSID='8'>  <che CHID='724'/></message>" ,inContext);
                    // A plain substring match on the whole reply text, so FORM_TRUCK_IDLE
                    // appearing anywhere counts.
                    return response.contains("FORM_TRUCK_IDLE");
                } catch (Exception e) {
                    return false;
                }
            }
        }, 500L, 3000L);
        assertTrue("Che Should be Idle", truckIdle);
        // The move stage is read only once the truck has been seen idle.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        assertEquals(WorkExecutionMoveStage.CARRY_COMPLETE, workExecution.getMoveStageEnum());
    }

    /**
     * Builds a rail load: links TEST0000001 to the instruction with yard slot 289A02.A and car
     * slot MYCAR1.AB1. It then writes move kind RLOD, location type 'R', the yard-Admin queue key
     * and move number 1, one metafield per update call.
     */
    private void prepareRailLoadMoves(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
        WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "289A02.A", inWorkInstructionKeyHolder, "MYCAR1.AB1", inContext);
        // The queue is looked up through the bootstrap's context, which is the same context
        // callers pass as inContext.
        WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
        assertNotNull(workQueue);
        DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), inContext);
        DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, Character.valueOf('R')), inContext);
        DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
        DomainModelTestUtil.update(inWorkInstructionKeyHolder,
                Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1D), inContext);
    }

    /**
     * Turns each listed CHE into a truck by writing kind and mode ordinals, then logs it in and
     * makes it available. An unknown id fails at the null check, and an empty list does nothing.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }

    /**
     * Dispatches the given instruction to 724 and expects the empty-to-origin form. The CHE lookup
     * only checks that 724 still exists.
     */
    private void assertReceiveJobOnTruck724(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, IEcn4Context inContext) throws Exception {
        assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(inWorkInstructionKeyHolder), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
    }

    /**
     * Availability message for a truck, using the truck-unavailable form and TRAL. The reply is
     * only checked for null.
     */
    private void becomeAvailableTruckEquipment(@NotNull String inEqid,IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Reports 724 at 289A02.A, the yard slot of the first rail load instruction, and expects the
     * empty-at-origin form. It then requires a TPOS attribute on the job's to position in 724's
     * reply and job step AT_ROW_TO_COLLECT_CNTR.
     */
    private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='724' action='B'>" +
                "    <position PPOS='289A02.A'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

        assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message/che/work/job/position[@type='to']/@TPOS", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Creates car MYCAR1 (slot 3, track 4, keys -5001) from metafield values. It builds the domain
     * object through a TaskQueue and adds it with the CACHE updater through the car bundle's
     * mapper inside a write action.
     */
    private void createRailCar(IEcn4Context inContext) {
        IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
        assertNotNull(carIBundle);
        final IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();
        Map<MetafieldId, Object> values = new HashMap<>();
        values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
        values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
        values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
        values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        values.put(CarBizMetafield.CAR_ID, "MYCAR1");
        values.put(CarBizMetafield.SLOT, "3");
        values.put(CarBizMetafield.TRACK, "4");
        final XpsObject xpsCar = carFactory.createXpsObject(values);
        // The tasks queued by createDomainObject run in process before the car is added to the
        // mapper.
        ITaskQueue taskQueue = new TaskQueue(inContext);
        final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);
        taskQueue.process();
        AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
            }
        };
        // Rethrows any error gathered by the action, so a failed add fails the test.
        ActionResult<Void> actionResult = testAction.execute();
        actionResult.throwExceptionIfExists();
        assertNotNull(xpsCar);
    }

    /**
     * Default place step for rail load: 720 places TEST0000001 onto 724 at FWD and replies with
     * its idle form. 724 must then get FORM_TRUCK_LADEN_TO_DEST with job step
     * TO_RAIL_TO_DROP_CNTR.
     */
    private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD' />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']",inContext);

        assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_RAIL_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Outer pick helper, used by the first and drop-to-ramp tests; the inner copies send the same
     * message.
     */
    private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID='TEST0000001'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']",inContext);
    }

    /**
     * Sets CHE 720 up as an RMG in REQUIRE_HANDLER mode, clears _powRef and sets _pow to 0. It
     * then logs in and makes the CHE available under its short name.
     */
    private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
        final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
        assertNotNull(liftChe);
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        Ecn4Util.setValue(liftChe, "_powRef", null);
        Ecn4Util.setValue(liftChe, "_pow", 0L);
        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
    }

    private void loginRMG(@NotNull IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    /**
     * Availability for the RMG uses FORM_UNAVAILABLE and no TRAL attribute, unlike the truck
     * message. Only a non-null reply is checked.
     */
    private void becomeAvailableRMG(@NotNull IEcn4Context inContext, String inCheId) {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Login message shared by trucks and the RMG, with the CHE id spliced into CHID. Only a
     * non-null reply is checked.
     */
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        final Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Natural keys of the test containers: TEST0000001 appears in every flow, and TEST0000002 only
     * in the TKPS test.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Fixed work instruction keys. Holder 1 is the first rail load and the instruction whose move
     * stage every test checks. Holder 2 is the second load in the TKPS test and the discharge
     * instruction elsewhere.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

}
