/*
 * Sends "CheResetRequest" Bento nodes through CheResetRequestProcessor inside a CacheTemplate
 * bootstrapped from a test configuration, then checks the "CheResetResponse" node and the domain
 * state that follows. The short cases cover a valid ABORT reset, an unknown che, a request with no
 * reset style, and automated che 51 under the default configuration and under the local AEMS
 * configuration. The long case drives RMG 720 and truck 721 through an XML message workflow until
 * the truck is laden. It then sends an ABORT reset followed by a CANCEL_JOB reset, expecting the
 * first to keep the work assignment and the second to clear it and roll the move stage back to
 * PLANNED. The two final fields hold the container key and work instruction key that the workflow
 * steps share.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The group applies to every test method in the class, and each method creates and runs its own
 * CacheTemplate.
 */
@Test(groups = "core")
public class CheResetRequestProcessorSaTestSuite extends BaseAscTestCase {

    @Test
    public void testProcess() {
        // All three helper checks run inside one template, so they share one bootstrapped context;
        // the successful reset runs first and outside the suppressor.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                resetOk(inBootstrap);
                // Only the two requests expected to produce error responses run inside the
                // LoggingSuppressor built with the processor and Dispatcher classes.
                LoggingSuppressor loggingSuppressor = new LoggingSuppressor(CheResetRequestProcessor.class, Dispatcher.class) {
                    @Override
                    protected void execute() {
                        resetContentNotOk(inBootstrap);
                        resetFormatNotOk(inBootstrap);
                    }
                };
                loggingSuppressor.initAndExecute();
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testResetAscN4Automation() {
        // With TestConfiguration.DEFAULT the reset of automated che 51 is expected to be refused,
        // and the error text names EmptyAemsServiceBuilder.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("51"), inBootstrap.getContext());
                assertNotNull(che);
                //Con navisN4 The Automation Does Not Support CheReset
                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                // "M27" is a fixed sub-stack value; the same value is used in every request here
                // that sends this field.
                requestNode.addString("cheSubStack", "M27");
                // cheId is narrowed to a short, so the request carries only the low 16 bits of the
                // che id.
                requestNode.addShort("cheId", che.getCheId().shortValue());
                // The reset style is sent as the enum ordinal cast to short, so reordering
                // CheResetStyle constants would change the value each request sends.
                requestNode.addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal());

                logNode(requestNode, "Bento request");

                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inBootstrap.getContext());
                // The node is wrapped in an envelope before processing, and getMessage on the
                // processor's result gives the response node that is checked below.
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

                logNode(responseNode, "Bento response");

                assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertErrorResponse(responseNode);
                // The exact message text is compared, so any wording change in the processor's
                // refusal breaks this assertion.
                assertEquals("Cannot reset Automated equipment when EmptyAemsServiceBuilder configured", responseNode.getString("error-message"));
                Map<CheNaturalKey, StateMachine> stateMachines = inBootstrap.getContext().getXmlRdtManager().getStateMachines();
                StateMachine ascStateMachine = stateMachines.get(che.getNaturalKey());
                // No state machine is registered for che 51 after the refused reset.
                assertNull(ascStateMachine);
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testResetAscAems() {
        // The same ABORT request for che 51 under DPWA_LOCAL_AEMS is expected to succeed, unlike
        // in testResetAscN4Automation.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("51"), inBootstrap.getContext());
                assertNotNull(che);

                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                requestNode.addString("cheSubStack", "M27");
                requestNode.addShort("cheId", che.getCheId().shortValue());
                requestNode.addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal());

                logNode(requestNode, "Bento request");

                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inBootstrap.getContext());
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

                logNode(responseNode, "Bento response");

                assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);

                CheECState ecState = che.getECState();
                // A successful reset is expected to leave the che UNAVAILABLE.
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
                Map<CheNaturalKey, StateMachine> stateMachines = inBootstrap.getContext().getXmlRdtManager().getStateMachines();
                StateMachine ascStateMachine = stateMachines.get(che.getNaturalKey());
                // Even after a successful reset, no state machine entry exists for che 51.
                assertNull(ascStateMachine);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testResetHandlerLadenTruckAndResetContainer() {
        // The no-argument CacheTemplate constructor is used here, unlike the other tests, which
        // pass a TestConfiguration.
        CacheTemplate cacheTemplate = new CacheTemplate() {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // The steps must run in this order: the RMG is logged in and available before the
                // move exists, the job list and dispatch precede truck setup, and the truck must
                // be laden before the resets.
                prepareRMG(context);
                prepareData(context);

                assertRMGJobList(context);

                assertRMGDispatchJob(context);
                // The truck is only made a logged-in, available truck after the RMG has dispatched
                // the job, and the next step expects the truck to hold that job.
                prepareTrucks(context, "721");

                assertReceiveJobOnTruck(context);

                assertDriveTruckToEmptyToRow(context);

                assertRMGPlaceContainerOnTruck(context);

                // ABORT must run before CANCEL_JOB, because the cancel step expects the work
                // assignment and work instruction that the abort step checks are still present.
                assertResetTruck(context);
                assertResetContainerAndRollBackMoveStage(context);
            }

            // Puts che 720 in the UNASSIGNED pool, sets the UNASSIGNED point of work to MANUAL
            // dispatch, creates a che zone, then prepares the move of TEST0000001 between 331A04.C
            // and 303A14.A under the shared work instruction key.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);

                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(
                        PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // 331A04.C is the position the truck later drives to and where the RMG picks up
                // the container.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);

                // The prioritization value 'D' is set on the same work instruction that the later
                // dispatch and reset steps use.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }

            // Each listed che is looked up by natural key, forced to TRUCK kind and operating
            // mode, then logged in and made available, in that order.
            private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
                for (String eqid : inTruckIDs) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(che);
                    // Kind and operating mode are written by field name as long ordinals, so they
                    // track the order of the CheKind and CheOperatingMode constants.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipment(eqid, inContext);
                }
            }

            // Only checks that a reply document comes back; unlike assertLogin, the form in the
            // reply is not checked.
            private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='" + inEqid + "'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // The che element carries TRAL='Y', and AVAL='A' asks for the truck to become
            // available from FORM_TRUCK_UNAVAILABLE.
            private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='" + inEqid + "' TRAL='Y'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che></message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // After dispatch with the shared work instruction, truck 721 is expected to show
            // FORM_TRUCK_EMPTY_TO_ORIGIN and be in TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOnTruck(IEcn4Context inContext) throws Exception {
                assertFormAfterDispatchXpath(CHE_721_NK,
                        Arrays.asList(_workInstructionKeyHolder1),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Reports the truck at 331A04.C with action B, expects FORM_TRUCK_EMPTY_AT_ORIGIN,
            // then checks the reply for the container and both move positions.
            private void assertDriveTruckToEmptyToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>"
                        + "  <che CHID='721' action='B'>"
                        + "    <position PPOS='331A04.C'/>"
                        + "  </che></message>";
                String xPath = "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                // The same bare message for che 721 is sent three times, each time checked against
                // a different XPath.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                assertNotNull(che);
                // Arriving at the origin row moves the truck from TO_ROW_TO_COLLECT_CNTR to
                // AT_ROW_TO_COLLECT_CNTR.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // RMG 720 with action C puts TEST0000001 on truck 721 at NO_SLOT in the FWD position;
            // the RMG returns to FORM_JOB_LIST and the truck gets a FORM_TRUCK_LADEN_TO_DEST
            // broadcast.
            private void assertRMGPlaceContainerOnTruck(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>"
                        + "  <che CHID='720' action='C'>"
                        + "    <container EQID='TEST0000001'>"
                        + "      <position PPOS='NO_SLOT' CHID='721' JPOS='FWD'  />"
                        + "    </container>"
                        + "  </che></message>";
                String xPath = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='721'/></message>", "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                assertNotNull(che);
                // Once laden the truck is in TO_ROW_TO_DROP_CNTR, which is the state the ABORT
                // reset then acts on.
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void prepareRMG(IEcn4Context inContext) throws Exception {
                // prepareRMG in WorkFlowTestUtil sets up che 720 before the login and availability
                // messages are sent.
                WorkFlowTestUtil.prepareRMG(CHE_720_NK, inContext);
                // Login must come first: it is expected to lead to FORM_UNAVAILABLE, the form that
                // assertBecomeAvailable then sends from.
                assertLogin(inContext);
                assertBecomeAvailable(inContext);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                        + "      <pool name='UNASSIGNED'/>"
                        + "    </user>"
                        + "  </che></message>";
                String xPath = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // AVAL='A' sent from FORM_UNAVAILABLE is expected to bring the RMG to FORM_IDLE,
                // the form the job list request starts from.
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                        + "  </che></message>";
                String xPath = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
            }

            // Asks for a job list of size 1 starting from TEST0000001 and expects exactly one job,
            // the prepared move with both its positions.
            private void assertRMGJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                        + "  <che CHID='720'>"
                        + "    <joblist fromEQID='TEST0000001' size='1'/>"
                        + "  </che></message>";
                String xPath = "/message[@formId='FORM_JOB_LIST']";

                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                // Listing jobs leaves the job step IDLE while the che status is already WORKING.
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Action A on TEST0000001 from the job list is expected to reach FORM_DISPATCH with a
            // single unit of work covering the same container and positions.
            private void assertRMGDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>"
                        + "  <che CHID='720' action='A'>"
                        + "    <container EQID='TEST0000001'/>"
                        + "  </che></message>";
                String xPath = "/message[@formId='FORM_DISPATCH']";
                assertMessageRequestResponseXPath(inputMsg, xPath, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.C']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A14.A']", inContext);
            }

            // Sends an ABORT reset to laden truck 721 and expects success, an UNAVAILABLE che, a
            // kept work assignment, and the work instruction still at CARRY_UNDERWAY.
            private void assertResetTruck(@NotNull IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                assertNotNull(che);
                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                requestNode.addString("cheSubStack", "M27");
                requestNode.addShort("cheId", che.getCheId().shortValue());
                requestNode.addShort("cheResetStyle", ((short) CheResetStyle.ABORT.ordinal()));

                logNode(requestNode, "Bento request");

                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

                logNode(responseNode, "Bento response");

                assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
                CheECState ecState = che.getECState();
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

                // The current work assignment is read through an AbstractReadAction whose run
                // stores the value in the ActionResult.
                AbstractAction<WorkAssignment> readAction = new AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<WorkAssignment> inResult) {
                        inResult.setResultValue(che.getCurrentWorkAssignment(inContext));
                    }
                };
                ActionResult<WorkAssignment> actionResult = readAction.execute();
                // Any exception recorded on the result is raised here, before getResultValue is
                // read and before the null check.
                actionResult.throwExceptionIfExists();
                WorkAssignment workAssignment = actionResult.getResultValue();

                // ABORT keeps the assignment: a null here means the reset dropped the truck's job.
                assertNotNull("Che has No WorkAssignment", workAssignment);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                // The move stage stays CARRY_UNDERWAY because the container is still on the truck
                // after the abort.
                assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workInstruction.getWorkExecution().getMoveStageEnum());
            }

            // Sends a CANCEL_JOB reset naming the shared work instruction and expects success, an
            // UNAVAILABLE che, no work assignment, and the move stage rolled back to PLANNED.
            private void assertResetContainerAndRollBackMoveStage(@NotNull IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, inContext);
                assertNotNull(che);
                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                requestNode.addString("cheSubStack", "M27");
                requestNode.addShort("cheId", che.getCheId().shortValue());
                // Only this request carries workInstructionPKey, sent as the string form of the
                // shared key.
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());

                requestNode.addShort("cheResetStyle", ((short) CheResetStyle.CANCEL_JOB.ordinal()));

                logNode(requestNode, "Bento request");

                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

                logNode(responseNode, "Bento response");

                assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
                CheECState ecState = che.getECState();
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

                AbstractAction<WorkAssignment> readAction = new AbstractReadAction<WorkAssignment>(inContext) {
                    @Override
                    protected void run(@NotNull ActionResult<WorkAssignment> inResult) {
                        inResult.setResultValue(che.getCurrentWorkAssignment(inContext));
                    }
                };
                ActionResult<WorkAssignment> actionResult = readAction.execute();
                actionResult.throwExceptionIfExists();
                WorkAssignment workAssignment = actionResult.getResultValue();

                // Unlike after ABORT, a non-null assignment here fails the test.
                assertNull("Che has WorkAssignment", workAssignment);

                WorkInstruction rollBackedWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(rollBackedWorkInstruction);
                // The stage goes from CARRY_UNDERWAY, as seen after the abort, back to PLANNED.
                assertEquals(WorkExecutionMoveStage.PLANNED, rollBackedWorkInstruction.getWorkExecution().getMoveStageEnum());
            }
        };
        cacheTemplate.initAndExecute();
    }

    /**
     * A success case for che 701 whose request carries no cheSubStack field, so that field is not
     * needed for a successful response.
     */
    private void resetOk(Ecn4Bootstrap inBootstrap) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inBootstrap.getContext());
        assertNotNull(che);

        BentoNode requestNode = new BentoNode("CheResetRequest");
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addShort("cheId", che.getCheId().shortValue());
        requestNode.addShort("cheResetStyle", ((short) CheResetStyle.ABORT.ordinal()));

        logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

        logNode(responseNode, "Bento response");

        assertEquals("CheResetResponse", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
    }

    /**
     * Natural key "9999" and cheId 9999 both name a che the test expects to be unknown, so an
     * error response is required.
     */
    private void resetContentNotOk(Ecn4Bootstrap inBootstrap) {
        BentoNode requestNode = new BentoNode("CheResetRequest");
        requestNode.addString("cheNaturalKey", "9999");
        requestNode.addShort("cheId", (short) 9999);
        requestNode.addShort("cheResetStyle", ((short) CheResetStyle.ABORT.ordinal()));

        logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

        logNode(responseNode, "Bento response");

        assertEquals("CheResetResponse", responseNode.getName());
        BentoMessageAssert.assertErrorResponse(responseNode);
    }

    /**
     * Che 54 is found, but its request omits cheResetStyle, and that missing field alone is
     * expected to produce the error response.
     */
    private void resetFormatNotOk(Ecn4Bootstrap inBootstrap) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("54"), inBootstrap.getContext());
        assertNotNull(che);

        BentoNode requestNode = new BentoNode("CheResetRequest");
        requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
        requestNode.addShort("cheId", che.getCheId().shortValue());

        logNode(requestNode, "Bento request");

        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inBootstrap.getContext());
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

        logNode(responseNode, "Bento response");

        assertEquals("CheResetResponse", responseNode.getName());
        BentoMessageAssert.assertErrorResponse(responseNode);
    }

    /**
     * Container used by prepareData and matched by EQID in the workflow messages and XPath checks.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Work instruction key shared by prepareMove, the dispatch checks, and both reset requests,
     * which look the instruction up again by this key.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
