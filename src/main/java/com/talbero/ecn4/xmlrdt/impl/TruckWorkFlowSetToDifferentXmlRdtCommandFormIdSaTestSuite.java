/*
 * Runs truck workflow scenarios against the XML RDT message handling, in which a yard crane puts a
 * container on a truck other than the one it was dispatched to, and then checks what both trucks
 * are told. Each test builds an anonymous CacheTemplate, and its execute method takes the context
 * from the bootstrap and threads it through every step. The steps prepare moves and equipment,
 * send XML request messages in a fixed order, and assert three things: the response form id found
 * by XPath, the broadcasts pushed to a truck, and the truck's job step status. The instance fields
 * hold the container keys and work-instruction key holders that the steps share. A same-named
 * helper inside an anonymous class is found before the class-level helper, so those scenarios run
 * their own version.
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
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests truck workflow set to different scenarios
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowSetToDifferentXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    //<editor-fold desc="TESTS">

    @Test
    public void testTruckSetToDifferentTruckWhichIsIdle() {
        // The scenario sits in execute of an anonymous CacheTemplate built with the default test
        // configuration. The initAndExecute call chained after the class body is what starts it,
        // so the template's setup comes before any step below.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // Every step below gets this same context, so domain lookups, reflective field
                // changes and request messages all work on one shared state.
                final IEcn4Context context = inBootstrap.getContext();
                // Sets up two moves. Container 1 goes from 331A04.C to 303A14.A through holder 1,
                // and container 2 goes from 331A06.C to 303A16.A through holder 2. These positions
                // must match the PPOS values in the expected job messages checked later.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                //assign a work assignment to truck 720 preparing to set container to truck723 and then set to different truck 723 which is idle
                prepareTrucks(context, "720","723","714","743","722");
                // Dispatches only holder 1 to truck 720, so 720 carries container TEST0000001 and
                // ends in TO_ROW_TO_COLLECT_CNTR. Truck 723 stays available with no job, which is
                // the idle case this test covers.
                assertReceiveJobOn720(context);
                // Moves 720 from TO_ROW_TO_COLLECT_CNTR to AT_ROW_TO_COLLECT_CNTR, so it is
                // waiting at 331A04.C when the crane lifts.
                assertDrive720EmptyToRow(context);
                // The three arrays line up by index: index 0 is container 1's source slot and ref
                // id with transport 720, and index 1 is container 2's slot with no transport. The
                // crane must be logged in and available before the pick on the next line.
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},
                        new String[]{"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"},
                        new String[]{"720",null},context);
                // Crane 721 picks TEST0000001, which must produce FORM_DISPATCH. Only after this
                // step can the crane report placing the container.
                pickLiftJobOnRmgChe721(context);
                // This anonymous class defines no placeContainerOn723 of its own, so the
                // class-level helper runs. It expects 720 to be told FORM_TRUCK_IDLE and 723 to be
                // sent FORM_TRUCK_LADEN_TO_DEST with status TO_ROW_TO_DROP_CNTR.
                placeContainerOn723(context);
                // Resolves to the local assertDriveLadenToRow below, which leaves 723 in
                // AT_ROW_TO_DROP_CNTR before the setting crane is prepared.
                assertDriveLadenToRow(context);
                // Index 0 gives truck 723 with ref E.MAIN:723... as the source, so the setting
                // crane sees the container on the truck. Neither entry has a transport.
                prepareSetRmgChe725(new String[]{"723", "331A06.C"},
                        new String[]{"E.MAIN:723...","Y.MAIN:AG.331.06.C"},
                        new String[]{null,null},context);
                // Crane 725 picks TEST0000001, which must produce FORM_DISPATCH. This has to run
                // before the place message, or the crane has no job to complete.
                pickSetJobOnRMG725(context,"723","E.MAIN:723...");
                // Ends the flow by checking that 723 receives a FORM_TRUCK_IDLE broadcast and that
                // truck 720 is IDLE.
                placeContainerInYardWithRMG725(context);
                
            }

            // Sends a drive request from 723 in FORM_TRUCK_LADEN_TO_DEST with action B toward area
            // 303A. It expects FORM_TRUCK_LADEN_AT_DEST and then status AT_ROW_TO_DROP_CNTR.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                //"0",request, "", "Drive to <position>", "5"
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='723' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";
                // The XPath matches only when the root message element carries this exact formId,
                // so any other form fails the step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                // A plain type 2609 message for the same CHID is sent after the request. Its
                // response must contain a displayMsg holding No Error, which confirms that the
                // earlier request left no error. Most steps in this suite repeat this follow-up.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                // The status is read back from the domain model rather than from the reply, so the
                // check covers the stored CHE state and not only what the message said.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


        }.initAndExecute();

    }

    /**
     * Dispatches several jobs to trucks 720 and 723, moves two of 723's jobs to CARRY_UNDERWAY,
     * and then reports a discharge of a 723 container onto truck 720.
     */
    @Test
    public void testSetToDifferentTruckMulti() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Must run before dispatch, because dispatch looks up work instructions by key and
                // they must already exist and belong to the queue.
                prepareMoves(context);
                //assign a work assignment with multipick to truck 720 preparing to set container to truck723 and set truck 720 is full
                prepareTrucks(context, "720","723");
                // Despite its name this step asserts nothing about the responses. It dispatches
                // straight through DispatchRequestProcessor and only checks that the work
                // instructions exist.
                noAssertReceiveJobs(context);
                // Must follow dispatch, because it changes the work executions that the dispatch
                // created for work instructions 9904 and 9905.
                noAssertChangeWEMS(context);
                // Sends a discharge of TEST0000003 naming truck 720. Container 3's work
                // instruction (holder 3) was dispatched to 723, not 720.
                assertDischargeToWrongITV(context);

            }
            // Creates six containers and their work instructions. Containers 1 to 3 go through
            // prepareMove with the fixed holders. Containers 4 to 6 go through
            // createContainerAndWorkInstruction with keys 9904, 9905 and 9906, and those three are
            // then put on the named work queue by setting their queue reference directly.
            private void prepareMoves(final IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A14.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.A", _workInstructionKeyHolder2, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A08.A", _workInstructionKeyHolder3, "303A12.A", inContext);
                // The first number is the work instruction key that the lookups below and in
                // noAssertReceiveJobs use, here 9904 for container 4 at 331A10.A.
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9904L, 4L, 1L, _containerNaturalKey4, "331A10.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9905L, 5L, 1L, _containerNaturalKey5, "331A12.A");
                WorkFlowTestUtil.createContainerAndWorkInstruction(inContext, 9906L, 6L, 1L, _containerNaturalKey6, "331A14.A");

                // Weight 2000 is set on containers 3, 4 and 5. Their work instructions (holder 3,
                // 9904 and 9905) are exactly the three dispatched to truck 723.
                updateContainerWeight(_containerNaturalKey3, inContext);
                updateContainerWeight(_containerNaturalKey4, inContext);
                updateContainerWeight(_containerNaturalKey5, inContext);

                // QUEUE is padded with spaces, so trim turns " yard-Admin " into "yard-Admin"
                // before building the natural key. Without it the lookup would use the padded
                // name.
                WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get(QUEUE.trim()), inContext);
                assertNotNull(workQueue);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(wi1);
                WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                assertNotNull(wi2);
                WorkInstruction wi3 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
                assertNotNull(wi3);
                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, inContext);
                assertNotNull(wi4);
                // Sets the private _queueRef field by name through Ecn4Util, so renaming that
                // field in WorkInstruction breaks this setup without a compile error.
                Ecn4Util.setValue(wi4, "_queueRef", workQueue);
                WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9905L, inContext);
                assertNotNull(wi5);
                Ecn4Util.setValue(wi5, "_queueRef", workQueue);
                WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9906L, inContext);
                assertNotNull(wi6);
                Ecn4Util.setValue(wi6, "_queueRef", workQueue);
            }

            // Looks up the container first so that a missing container fails here with a clear
            // assertion. It then applies the change through DomainModelTestUtil.update, keyed by
            // natural key with a metafield-to-value map.
            private void updateContainerWeight(final ContainerNaturalKey inContainerNaturalKey, final IEcn4Context inContext) {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
                assertNotNull(container);
                final Map<MetafieldId,Object> map = new HashMap<>();
                // The weight is stored as a Long under the WEIGHT metafield, and the map holds
                // only this one entry, so no other field is touched.
                map.put(ContainerArgoBizMetafield.WEIGHT,2000L);
                DomainModelTestUtil.update(inContainerNaturalKey,map,inContext);
            }

            // Two dispatches run back to back. Truck 720 gets holders 1 and 2, and truck 723 gets
            // holder 3 plus work instructions 9904 and 9905. Work instruction 9906 is looked up
            // and asserted but dispatched to no truck.
            private void noAssertReceiveJobs(final IEcn4Context inContext) throws Ecn4Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The third argument is null in both calls. The list order follows holder
                // numbering, and that order is passed to the processor as is.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, inContext);
                assertNotNull(wi4);
                WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9905L, inContext);
                assertNotNull(wi5);
                WorkInstruction wi6 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9906L, inContext);
                assertNotNull(wi6);
                // Key holders for 9904 and 9905 come from the loaded work instructions themselves,
                // while holder 3 comes from the field. All three refer to jobs created in
                // prepareMoves.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("723"), Arrays.asList(_workInstructionKeyHolder3, wi4.getKeyHolder(), wi5.getKeyHolder()), null);


            }


            // Changes the move stage of the work executions for 9904 and 9905 only. Holder 3's
            // execution, also on truck 723, keeps whatever stage dispatch gave it.
            private void noAssertChangeWEMS(final IEcn4Context inContext) {
                //change WEMS to carry underway to prepare set
                WorkInstruction wi4 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9904L, inContext);
                assertNotNull(wi4);
                // getWorkExecution must return a non-null execution here, which depends on the
                // earlier dispatch to 723 having created one.
                changeWorkExecutionMoveStage(inContext, wi4.getWorkExecution(), WorkExecutionMoveStage.CARRY_UNDERWAY);
                WorkInstruction wi5 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, 9905L, inContext);
                assertNotNull(wi5);
                changeWorkExecutionMoveStage(inContext, wi5.getWorkExecution(), WorkExecutionMoveStage.CARRY_UNDERWAY);


            }

            // Wraps the change in an AbstractWriteAction so the stage is set and persisted inside
            // the action's run. The result is then checked, so a failure inside run fails the test
            // instead of being lost.
            private void changeWorkExecutionMoveStage(@NotNull final IEcn4Context inContext, @NotNull final WorkExecution inWorkExecution, @NotNull final WorkExecutionMoveStage inMoveStage) {
                AbstractAction<Void> abstractWriteAction = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        // Sets the stage on the in-memory object first. The mapper update on the
                        // following lines is what writes it back.
                        inWorkExecution.setMoveStageEnum(inMoveStage, false);
                        IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
                        // Persists the changed execution through the context's mapper, so later
                        // lookups by key see the new stage.
                        workExecutionMapper.update(inWorkExecution);
                    }
                };
                // execute returns an ActionResult rather than throwing. Without
                // throwExceptionIfExists, an exception raised in run would go unnoticed.
                ActionResult<Void> actionResult = abstractWriteAction.execute();
                actionResult.throwExceptionIfExists();
            }

            // Builds an EcEvent node of type vesselDischarge from K31 with one subject: equipment
            // TEST0000003 on truck 720. It passes the node to EcEventMessageProcessor, then
            // expects 720 to receive a FORM_TRUCK_EMPTY_AT_ORIGIN broadcast and to show the same
            // form when queried.
            private void assertDischargeToWrongITV(final IEcn4Context inContext) throws Exception {
                BentoNode requestNode = new BentoNode("EcEvent");
                requestNode.addString("eventType","vesselDischarge");
                // The event time is the current time, so the test does not depend on a fixed clock
                // value.
                requestNode.addInstant("eventTime",new Date());
                requestNode.addString("eventChe","K31");
                requestNode.addString("eventUser","K31");
                // The subject node must be nested inside eventSubjects, which in turn is a child
                // of the event. The two addChildNode calls below build that two-level shape.
                BentoNode subjectsNode = new BentoNode("eventSubjects");
                BentoNode subjectNode = new BentoNode("eventSubject");
                subjectNode.addString("eventEquipment","TEST0000003");
                subjectNode.addString("eventChe","720");
                subjectsNode.addChildNode(subjectNode);
                requestNode.addChildNode(subjectsNode);
                IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
                // The processor's reply message is fetched and discarded. The outcome is checked
                // through the broadcast and query that follow.
                bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode,20010)).getMessage();
                // Checks the pushed broadcast to 720, and the next call checks the form 720 sees
                // when it asks, so both delivery paths are covered.
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>", "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);


            }

        }.initAndExecute();

    }


    /**
     * Covers the case where the target truck 723 has logged out before the container is placed on
     * it. It then logs back in, becomes available and carries the job through to the yard.
     */
    @Test
    public void testTruckSetToDifferentTruckWhichLoggedOut() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                //assign a work assignment to truck 720 preparing to set container to truck723 but set to truck logged out and set to  another truck 723
                prepareTrucks(context, "720", "714","743","722");
                //set truck 723 to logged out
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, context);
                assertNotNull(che);
                // Enum ordinals are cast to long because the fields are set as long values.
                // Reordering CheKind or CheOperatingMode would change what is stored.
                Ecn4Util.setValue(che,"_cheKind",(long)CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che,"_cheOperatingMode",(long)CheOperatingMode.TRUCK.ordinal());
                // Login is expected to give FORM_TRUCK_UNAVAILABLE, and the logout that follows is
                // expected to give FORM_LOGIN. The order matters, because logging out needs an
                // existing login.
                assertLogin723(context);
                assertLogOut723(context);
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},
                        new String[]{"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"},
                        new String[]{"720",null},context);
                // Resolves to the local pickLiftJobOnRmgChe721 defined below, which sends the same
                // request and checks as the class-level one.
                pickLiftJobOnRmgChe721(context);
                // Resolves to the local placeContainerOn723, which expects 723 to stay on
                // FORM_LOGIN with status LOGGED_OUT after the container is put on it.
                placeContainerOn723(context);
                // Logging back in gives FORM_TRUCK_UNAVAILABLE again, the same result as before
                // the container was placed.
                assertLogin723AlreadyWithTrailer(context);
                // Becoming available with a trailer must put 723 straight into
                // FORM_TRUCK_LADEN_TO_DEST with TO_ROW_TO_DROP_CNTR, so the job placed while it
                // was logged out is kept.
                assertBecomeAvailableWithJob723(context);
                assertDriveLadenToRow(context);
                prepareSetRmgChe725(new String[]{"723", "331A06.C"},
                        new String[]{"E.MAIN:723...","Y.MAIN:AG.331.06.C"},
                        new String[]{null,null},context);
                pickSetJobOnRMG725(context,"723","E.MAIN:723...");
                placeContainerInYardWithRMG725(context);

            }
            // Crane 721 picks TEST0000001 from its job list, which must give FORM_DISPATCH
            // followed by a No Error check.
            private void pickLiftJobOnRmgChe721(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='721' action='A'>"
                        + "    <container EQID='TEST0000001'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            // Crane 721 puts TEST0000001 on truck 723 in slot NO_SLOT with job position CTR. Truck
            // 720 must go idle, while 723, still logged out, must stay on FORM_LOGIN with status
            // LOGGED_OUT.
            private void placeContainerOn723(final IEcn4Context inContext) throws Exception {
                //cntr EQID="container equipment id" dest id="CHE short name" dest type value="NO_SLOT" jpos value="T0"|"T1"
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='721' action='C'>"
                        + "    <container EQID='TEST0000001'>"
                        + "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                // The idle broadcast to 720 is asserted twice, first with the class constant and
                // then with the key read from the loaded Che, so both key sources resolve to the
                // same truck.
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
                assertNotNull(che);
                assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                // Even with a container now on it, the logged-out truck is pushed FORM_LOGIN, and
                // querying it returns the same form.
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.get("FORM_LOGIN"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che723 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che723);
                // LOGGED_OUT confirms that placing the container did not move 723 into a driving
                // state.
                assertEquals(JobStepStatus.LOGGED_OUT, che723.getCheECState().getJobStepStateEnum());
            }

            // Drives the now available 723 to area 303A and expects AT_ROW_TO_DROP_CNTR, the same
            // as the other scenarios.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                //"0",request, "", "Drive to <position>", "5"
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='723' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


        }.initAndExecute();

    }


    /**
     * Truck 723 has its own job for container 2 and is already waiting at its origin when crane
     * 721 puts container 1 on it, so the two trucks effectively swap work.
     */
    @Test
    public void testTruckSetToDifferentTruckWhichIsEmptyAtOrigin() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                //assign a work assignment to truck 720 preparing to set container to truck723 and set truck 723 is empty at origin
                prepareTrucks(context, "720", "723","714","743","722");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},
                        new String[]{"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"},
                        new String[]{"720",null},context);
                pickLiftJobOnRmgChe721(context);
                // Dispatches holder 2 (container 2) to 723, which leaves 723 in
                // TO_ROW_TO_COLLECT_CNTR.
                assertReceiveJobOnTruck723(context);
                // Moves 723 to 331A06.C, where container 2 is picked up, so it is
                // AT_ROW_TO_COLLECT_CNTR when the crane acts.
                assertDriveEmptyToRowOnTruck723(context);
                // After the swap, 720 must be told FORM_TRUCK_EMPTY_AT_ORIGIN rather than
                // FORM_TRUCK_IDLE, and 723 must head laden to its destination.
                placeContainerOnDifferentTruckDoingSwap(context);
                assertDriveLadenToRow(context);
                // Unlike the idle scenario, index 1 here gives transport 720 for container 2's
                // slot, which matches 720 having taken over that pickup in the swap.
                prepareSetRmgChe725(new String[]{"723", "331A06.C"},
                        new String[]{"E.MAIN:723...","Y.MAIN:AG.331.06.C"},
                        new String[]{null,"720"},context);
                pickSetJobOnRMG725(context,"723","E.MAIN:723...");
                // Resolves to the local placeContainerInYard, which checks that truck 723 ends
                // IDLE instead of checking 720.
                placeContainerInYard(context);

            }

            // Compares the dispatch push and the queried form for 723 against full expected
            // messages for container 2's job, then checks status TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOnTruck723(IEcn4Context inContext) throws Exception {
                // Expected push: ack N with MSID -2, where 720's push uses -1. The CHE attributes
                // carry MTEU 2, matching the _maximumTeu set in prepareTrucks, and they have no
                // APOW attribute, which 720's messages do carry. The job runs from 331A06.C to
                // 303A16.A.
                final String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-2'>"
                        + "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>"
                        + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                        + "      </list>"
                        + "    </pool>"
                        + "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
                        + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                        + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
                        + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />"
                        + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F' />"
                        + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
                        + "      </job>"
                        + "    </work>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>"
                        + "  </che>"
                        + "</message>";

                // Expected reply when 723 is queried: the same content as the push but with ack Y
                // and the request's MSID 8.
                final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
                        + "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>"
                        + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                        + "      </list>"
                        + "    </pool>"
                        + "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
                        + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                        + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
                        + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>"
                        + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                        + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                        + "      </job>"
                        + "    </work>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>"
                        + "  </che>"
                        + "</message>";

                // Passes the truck key, the holders to dispatch (only holder 2), the expected
                // push, the query request and the expected query reply, all in that order.
                assertFormAfterDispatch(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, Arrays.asList(_workInstructionKeyHolder2),
                        outputMsgPush, "<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", outputMsgPing, inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                // TO_ROW_TO_COLLECT_CNTR shows that 723 accepted the job and is driving empty
                // toward its pickup.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


            }

            // Sends the action B drive request for 723 toward 331A06.C from
            // FORM_TRUCK_EMPTY_TO_ORIGIN and expects FORM_TRUCK_EMPTY_AT_ORIGIN.
            private void assertDriveEmptyToRowOnTruck723(final IEcn4Context inContext) throws Exception {
                //"0",request, "", "Drive to <position>", "5"
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='723' action='B'>"
                        + "    <position PPOS='331A06.C'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // The place message is the same one used in the idle scenario. What differs is the
            // expected outcome: 720 goes to FORM_TRUCK_EMPTY_AT_ORIGIN and 723 to
            // FORM_TRUCK_LADEN_TO_DEST with TO_ROW_TO_DROP_CNTR.
            private void placeContainerOnDifferentTruckDoingSwap(final IEcn4Context inContext) throws Exception {
                //cntr EQID="container equipment id" dest id="CHE short name" dest type value="NO_SLOT" jpos value="CTR"
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='721' action='C'>"
                        + "    <container EQID='TEST0000001'>"
                        + "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                // The first truck is told empty-at-origin rather than idle because 723 already had
                // a job, which here becomes 720's.
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Crane 725 puts TEST0000001 at 303A14.A, the destination set in prepareMove. It
            // expects FORM_JOB_LIST for the crane and then idle for 723.
            private void placeContainerInYard(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='725' action='C'>"
                        + "    <container EQID='TEST0000001'>"
                        + "      <position PPOS='303A14.A' JPOS='CTR'/>"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='725'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                // Truck 723's broadcast is checked, and the status checked afterwards is 723's,
                // which differs from the class-level placeContainerInYardWithRMG725.
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.find("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                // IDLE confirms that 723 finished the delivered move and has nothing else
                // assigned.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            // Drives 723 to area 303A and expects FORM_TRUCK_LADEN_AT_DEST with status
            // AT_ROW_TO_DROP_CNTR.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='723' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


        }.initAndExecute();

    }

    //test set Truck to different Truck which is empty to origin
    @Test
    public void testTruckSetToDifferentTruckWhichIsEmptyToOrigin() {
        // Same as the empty-at-origin scenario except that 723 never reports arriving at 331A06.C,
        // so the swap happens while it is still TO_ROW_TO_COLLECT_CNTR.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                //assign a work assignment to truck 720 preparing to set container to truck723
                prepareTrucks(context, "720", "723","714","743","722");
                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"},
                        new String[]{"Y.MAIN:AG.331.04.C", "Y.MAIN:AG.331.06.C"},
                        new String[]{"720",null},context);
                pickLiftJobOnRmgChe721(context);
                // Leaves 723 on its way to pick up container 2. No drive-to-row step follows
                // before the crane places container 1.
                assertReceiveJobOnDifferentTruck(context);
                // The expected results match the at-origin case: 720 empty at origin and 723 laden
                // to destination.
                placeContainerOnDifferentTruckDoingSwap(context);
                assertDriveLadenToRow(context);
                prepareSetRmgChe725(new String[]{"723", "331A06.C"},
                        new String[]{"E.MAIN:723...","Y.MAIN:AG.331.06.C"},
                        new String[]{null,"720"},context);
                pickSetJobOnRMG725(context,"723","E.MAIN:723...");
                placeContainerInYard(context);
            }

            // Expected messages and the final TO_ROW_TO_COLLECT_CNTR status are the same as in the
            // at-origin scenario's dispatch check for holder 2.
            private void assertReceiveJobOnDifferentTruck(IEcn4Context inContext) throws Exception {
                final String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-2'>"
                        + "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>"
                        + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                        + "      </list>"
                        + "    </pool>"
                        + "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
                        + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                        + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
                        + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />"
                        + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F' />"
                        + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
                        + "      </job>"
                        + "    </work>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>"
                        + "  </che>"
                        + "</message>";

                final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
                        + "  <che CHID='723' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>"
                        + "    <pool name='UNASSIGNED'>"
                        + "      <list count='6' type='pow'>"
                        + "        <pow name='K32' mode='Manual'/>"
                        + "        <pow name='K33' mode='Manual'/>"
                        + "        <pow name='K34' mode='Manual'/>"
                        + "        <pow name='K35' mode='Manual'/>"
                        + "        <pow name='K36' mode='Manual'/>"
                        + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                        + "      </list>"
                        + "    </pool>"
                        + "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
                        + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                        + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
                        + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>"
                        + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                        + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                        + "      </job>"
                        + "    </work>"
                        + "    <displayMsg msgID='0'>No Error</displayMsg>"
                        + "  </che>"
                        + "</message>";

                assertFormAfterDispatch(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, Arrays.asList(_workInstructionKeyHolder2),
                        outputMsgPush, "<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", outputMsgPing, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

            }

            // Crane 721 places TEST0000001 on 723 while 723 is still driving empty. It checks the
            // crane, the FORM_TRUCK_EMPTY_AT_ORIGIN broadcast to 720, and 723's
            // FORM_TRUCK_LADEN_TO_DEST with TO_ROW_TO_DROP_CNTR.
            private void placeContainerOnDifferentTruckDoingSwap(final IEcn4Context inContext) throws Exception {
                //cntr EQID="container equipment id" dest id="CHE short name" dest type value="NO_SLOT" jpos value="T0"|"T1"
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='721' action='C'>"
                        + "    <container EQID='TEST0000001'>"
                        + "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='721'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Completes the set at 303A14.A with crane 725, then requires 723 to be told
            // FORM_TRUCK_IDLE and to be stored as IDLE.
            private void placeContainerInYard(@NotNull final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='725' action='C'>"
                        + "    <container EQID='TEST0000001'>"
                        + "      <position PPOS='303A14.A' JPOS='CTR' />"
                        + "    </container>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='725'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


            // Drives 723 laden to area 303A and requires AT_ROW_TO_DROP_CNTR before the setting
            // crane is prepared.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>"
                        + "  <che CHID='723' action='B'>"
                        + "    <position PPOS='303A'/>"
                        + "  </che>"
                        + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='723'/>"
                        + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }


        }.initAndExecute();

    }


    //</editor-fold>

    //<editor-fold desc="HELPERS">
    private void assertLogin723(final IEcn4Context inContext) throws Exception {
        // A login request for 723 with AVAL L, program CHE, user 1234 and pool UNASSIGNED. It must
        // answer FORM_TRUCK_UNAVAILABLE, meaning the truck is logged in but not yet available.
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='723'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='723'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * Sends the same login and expects the same form as assertLogin723. It is called after the
     * container was placed, when 723 already carries it.
     */
    private void assertLogin723AlreadyWithTrailer(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='723'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='723'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * AVAL X from FORM_TRUCK_UNAVAILABLE logs 723 out, and the reply must return it to FORM_LOGIN.
     */
    private void assertLogOut723(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='723'>"
                + "    <user AVAL='X'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='723'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * AVAL A with TRAL Y makes 723 available with a trailer. Because a container was already
     * placed on it, it must go straight to FORM_TRUCK_LADEN_TO_DEST and TO_ROW_TO_DROP_CNTR.
     */
    private void assertBecomeAvailableWithJob723(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='723' TRAL='Y'>"
                + "    <user AVAL='A'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='723'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Dispatches holder 1 to truck 720 and checks both the push and the queried form against full
     * expected messages, then checks that 720 is TO_ROW_TO_COLLECT_CNTR.
     */
    private void assertReceiveJobOn720(final IEcn4Context inContext) throws Exception {
        // Expected push for 720: ack N, MSID -1, APOW K31, and one job moving TEST0000001 from
        // 331A04.C (door A) to 303A14.A. The age attribute holds the text anyValue rather than a
        // number.
        final String outputMsgPush = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>"
                + "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
                + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0' />"
                + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />"
                + "      </job>"
                + "    </work>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";

        // Expected reply when 720 is queried: the same body with ack Y and MSID 8 taken from the
        // query request.
        final String outputMsgPing = "<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>"
                + "  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>"
                + "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''"
                + "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>"
                + "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "    </work>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";

        // Only holder 1 is dispatched here, so 720 carries a single job even though two moves were
        // prepared.
        assertFormAfterDispatch(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1),
                outputMsgPush, "<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", outputMsgPing, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
        assertNotNull(che);
        // The stored status must show 720 driving empty to the pickup row, which
        // assertDrive720EmptyToRow then advances.
        assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

    }


    /**
     * Sends the action B drive request for 720 to 331A04.C and expects FORM_TRUCK_EMPTY_AT_ORIGIN
     * and AT_ROW_TO_COLLECT_CNTR. Crane 721's lift relies on 720 being at the row.
     */
    private void assertDrive720EmptyToRow(final IEcn4Context inContext) throws Exception {
        //"0",request, "", "Drive to <position>", "5"
        final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                + "  <che CHID='720' action='B'>"
                + "    <position PPOS='331A04.C'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * For each truck id, in order, it loads the CHE, which must exist, and sets kind, operating
     * mode and maximum TEU by reflection. It then logs the truck in and makes it available. With
     * no ids it does nothing.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {

        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Kind and mode must be set before login, since the messages that follow act on the
            // equipment as configured here.
            Ecn4Util.setValue(che, "_cheKind",(long)CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());
            // A maximum TEU of 2 matches the MTEU='2' attribute in the expected truck messages.
            Ecn4Util.setValue(che, "_maximumTeu",2L);
            //login and become available each che
            loginEquipment(eqid,inContext);
            becomeAvailableTruckEquipment(eqid,inContext);

        }

    }

    /**
     * Configures CHE 721 as an RMG that requires a handler, logs it in, makes it available and
     * asks for its job list, which must give FORM_JOB_LIST.
     */
    private void prepareLiftRmgChe721(@NotNull final String[] inFromPos, @NotNull final String[] inFromRefId, @NotNull final String[] inTransports,
                                      @NotNull final IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
        assertNotNull(liftChe);

        // Kind and operating mode are stored as long ordinals, the same way as for the trucks.
        Ecn4Util.setValue(liftChe,"_cheKind",(long)CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe,"_cheOperatingMode",(long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
        // The CHE's short name is used as the CHID in the login and availability messages, so it
        // must match the 721 used in later requests.
        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        joblistRMG(liftChe.getShortName(), inFromPos, inFromRefId, inTransports, inContext);

    }

    /**
     * Prepares CHE 725 the same way as 721, after first creating a CHE zone record whose CHE id is
     * 720.
     */
    private void prepareSetRmgChe725(@NotNull final String[] inFromPos, @NotNull final String[] inFromRefId,
                                       @NotNull final String[] inTransports,
                                       @NotNull final IEcn4Context inContext) throws Exception {
        Che setChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
        assertNotNull(setChe);
        //create a cheZone for che 720
        DomainModelTestUtil.createNewCheZone(Collections.singletonMap(CheZoneBizMetafield.CHE_ID, 720L), inContext);

       // Same RMG kind and handler mode as crane 721, applied before login.
       Ecn4Util.setValue(setChe,"_cheKind",(long)CheKind.RMG.ordinal());
       Ecn4Util.setValue(setChe,"_cheOperatingMode",(long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
        loginRMG(inContext, setChe.getShortName());
        becomeAvailableRMG(inContext, setChe.getShortName());
        joblistRMG(setChe.getShortName(), inFromPos, inFromRefId, inTransports, inContext);
    }

    /**
     * Logs the crane in with the same message the trucks use.
     */
    private void loginRMG(final IEcn4Context inContext, final String inCheId) {
        //login rmg
        loginEquipment(inCheId, inContext);
    }


    /**
     * Sends AVAL A from FORM_UNAVAILABLE for the given crane. Only a non-null reply is required,
     * so a reply carrying an error form would still pass here.
     */
    private void becomeAvailableRMG(final IEcn4Context inContext, final String inCheId) {
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='" + inCheId + "'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        // sendRequest returns the reply as a JDOM Document, and only that reply's presence is
        // asserted.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * A login request for any CHE with AVAL L, program CHE, user 1234 and pool UNASSIGNED. The
     * CHID is concatenated into the XML, so an id containing a quote would break the message.
     */
    private void loginEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                + "  <che CHID='" + inEqid + "'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";
        // Only checks that a Document came back. The form that results is asserted in the steps
        // that follow, where it matters.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * AVAL A from FORM_TRUCK_UNAVAILABLE with TRAL Y, so each prepared truck becomes available
     * with a trailer.
     */
    private void becomeAvailableTruckEquipment(@NotNull final String inEqid, final IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                + "  <che CHID='" + inEqid + "' TRAL='Y'>"
                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                + "      <pool name='UNASSIGNED'/>"
                + "    </user>"
                + "  </che>"
                + "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Sends an empty joblist request from FORM_IDLE for the given crane and requires FORM_JOB_LIST
     * back. Only inCheID goes into the message.
     */
    private void joblistRMG(@NotNull final String inCheID, @NotNull final String[] inFromPos, final String[] inFromRefId, @NotNull final String[] inTransports,
                            @NotNull final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                + "  <che CHID='" + inCheID + "'>"
                + "    <joblist/>"
                + "  </che>"
                + "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    /**
     * Crane 721 picks TEST0000001 with action A from FORM_JOB_LIST and must get FORM_DISPATCH,
     * followed by a No Error check.
     */
    private void pickLiftJobOnRmgChe721(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='721' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * Crane 721 places TEST0000001 on 723 with action C, slot NO_SLOT and job position CTR. It
     * then checks the crane's job list, 720 idle, and 723 in FORM_TRUCK_LADEN_TO_DEST with
     * TO_ROW_TO_DROP_CNTR.
     */
    private void placeContainerOn723(final IEcn4Context inContext) throws Exception {
        //cntr EQID="container equipment id" dest id="CHE short name" dest type value="NO_SLOT" jpos value="T0"|"T1"
        final String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='721' action='C'>"
                + "    <container EQID='TEST0000001'>"
                + "      <position PPOS='NO_SLOT' CHID='723' JPOS='CTR' />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        final String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>"
                + "  <che CHID='721' equipType='RMG' MTEU='2' DSTA='L1MD'  status='Working' locale='en_US' userID='1234'>"
                + "    <pool name='UNASSIGNED'>"
                + "      <list count='6' type='pow'>"
                + "        <pow name='K32' mode='Manual'/>"
                + "        <pow name='K33' mode='Manual'/>"
                + "        <pow name='K34' mode='Manual'/>"
                + "        <pow name='K35' mode='Manual'/>"
                + "        <pow name='K36' mode='Manual'/>"
                + "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>"
                + "      </list>"
                + "    </pool>"
                + "    <joblist totalCnt='3' sortType='priority' filterType='default'>"
                + "      <job MVKD='YARD' index='1'>"
                + "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />"
                + "        <position PPOS='M27D35.A' refID='Y.MAIN:M27.35.D.A' AREA_TYPE='YardRow' type='from' DOOR='U'/>"
                + "        <position PPOS='M27D05.A' refID='Y.MAIN:M27.05.D.A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "      <job MVKD='YARD' index='2'>"
                + "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />"
                + "        <position PPOS='723' refID='E.MAIN:723...' AREA_TYPE='ITV' type='from' DOOR='A'/>"
                + "        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "      <job MVKD='YARD' index='3'>"
                + "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' />"
                + "        <position PPOS='331A06.C' refID='Y.MAIN:AG.331.06.C' AREA_TYPE='YardRow' type='from' DOOR='F'/>"
                + "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>"
                + "      </job>"
                + "    </joblist>"
                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                + "  </che>"
                + "</message>";

        // Only the reply's formId is checked with XPath, not the full job list content.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='721'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // Truck 720 lost its job to 723, so it must be pushed FORM_TRUCK_IDLE and its query must
        // report No Error.
        assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='720'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // The broadcast check and the query check that follows must both show
        // FORM_TRUCK_LADEN_TO_DEST for 723.
        assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='723'/>"
                + "</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='723'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, inContext);
        assertNotNull(che);
        // TO_ROW_TO_DROP_CNTR means 723 now owns container 1's move toward 303A14.A.
        assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Crane 725 picks TEST0000001 with action A and must get FORM_DISPATCH. The request is fixed
     * to that container and crane.
     */
    private void pickSetJobOnRMG725(final IEcn4Context inContext, final String inFromPos, final String inFromRefId) throws Exception {
        final String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                + "  <che CHID='725' action='A'>"
                + "    <container EQID='TEST0000001'/>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * Crane 725 puts TEST0000001 at 303A14.A, then checks a FORM_TRUCK_IDLE broadcast to 723 and
     * reads truck 720's stored status, which must be IDLE.
     */
    private void placeContainerInYardWithRMG725(final IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>"
                + "  <che CHID='725' action='C'>"
                + "    <container EQID='TEST0000001'>"
                + "      <position PPOS='303A14.A' JPOS='CTR' />"
                + "    </container>"
                + "  </che>"
                + "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                + "  <che CHID='725'/>"
                + "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
        // The broadcast is checked for 723, which delivered the container.
        assertBroadcastMessageReceived(AbstractXmlRdtCommandFormIdTest.CHE_723_NK, StateId.find("FORM_TRUCK_IDLE"), inContext);
        // The status is read for 720, which went idle when the container was placed on 723.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(AbstractXmlRdtCommandFormIdTest.CHE_720_NK, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    //</editor-fold>

    //<editor-fold desc="FIELDS">
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * The EQID strings TEST0000001 to TEST0000006 in the XML messages must match these keys, since
     * requests refer to containers only by that text.
     */
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    private final ContainerNaturalKey _containerNaturalKey5 = ContainerNaturalKey.get("TEST0000005");
    private final ContainerNaturalKey _containerNaturalKey6 = ContainerNaturalKey.get("TEST0000006");
    /**
     * Leading and trailing spaces are part of the constant, and the queue lookup trims them.
     */
    private static final String QUEUE = " yard-Admin ";
    /**
     * The fixed keys for holders 1 to 3 are passed to prepareMove and dispatch. Holders 4 to 6 use
     * keys 9997 to 9999, while the multi-job test looks up its extra work instructions by 9904 to
     * 9906.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9998L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);
    //</editor-fold>
}
