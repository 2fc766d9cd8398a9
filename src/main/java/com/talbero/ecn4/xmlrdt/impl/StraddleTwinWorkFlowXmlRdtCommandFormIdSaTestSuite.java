/*
 * Drives straddle twin-container workflows for CHE 720 from start to finish through XML RDT
 * messages, then checks the replies and the cached domain objects. Each test builds an anonymous
 * CacheTemplate whose execute method follows the same order: place TEST0000001 and TEST0000002 at
 * origin slots, prepare twin work instructions under the two fixed key holders, then log in,
 * become available, dispatch, drive empty, lift, drive laden and drop or complete. Each message
 * names the form the previous step should have left, so the steps must run in this order. Shared
 * steps are private methods of the outer class. A test that needs different checks declares a
 * private method of the same name inside its anonymous class, and that method hides the outer one
 * for unqualified calls. The steps share state only through the context's cache and the CHE's
 * current form, which type-2609 queries read back.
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
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.DomainModelEvent;
import com.talbero.ecn4.memory.impl.ManualJobCompletionListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Twin Workflow using command and from id data for SA. Need to pass in the subset of attributes that we need.
 */
@Test(groups="xmlrdt")
public class StraddleTwinWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Import - twin  origin 331A04.A and 331B04.B
     */
    @Test
    public void testStraddleWorkFlowTwin() {

        //Test container and container2 are in slots 331A04.A and 331B04.B

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Every step below reads and writes the same context, so each step relies on the cache
            // and form the one before it left. This test has no inner login, availability,
            // dispatch or drive-empty methods, so those calls reach the outer versions. The lift,
            // drive-laden and both drop steps are declared in this anonymous class.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The origin slots and a passing plan check must be in place before the
                // instructions are prepared, because each later lift and drop check compares
                // against 331A04.A and 331B04.B.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                // The first key holder's instruction gets destination 303A16.A and the second gets
                // 305A16.A. The drop step later shows that these planned slots do not decide where
                // each container lands.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // 1. Login
                doLogin(context);
                // 1. Logon (implicitly become available)
                assertBecomeAvailable(context);
                // 2. Receive Job (which will have twin workflow)
                assertReceiveJob(context);
                // 3. Drive to Twin (work item anchor)
                assertDriveEmptyToRow(context);
                // 4. Lift Twin from given source
                assertLiftTwinContainers(context);
                // 5. Drive Laden to destination
                assertDriveLadenToRow(context);
                // 6. Drop Twin on the designated slot
                assertDropTwinContainersWithOnlyOnePosition(context);
                // 7. Now call the expected drop
                assertDropTwinContainers(context);
            }



            // Reports a twin lift (SPOS='T') with TEST0000001's slot 331A04.A as FWD and
            // TEST0000002's slot 331B04.B as AFT. The message has no formId and its reply is not
            // checked. The JPOS values given here are what the final drop step uses to pair drop
            // slots with containers.
            private void assertLiftTwinContainers(final IEcn4Context inContext) throws Exception {

                // Manually simulate a Twin pickup request
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Moves the laden CHE to row 303A without checking the reply. The next step, which
            // must find FORM_LADEN_AT_DEST, is the first place a failed drive would show.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                //Drive to destination
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }


            // Sends a drop that names one position for a load of two containers. It then checks
            // that the server refuses the drop and keeps the job open, so the full drop that
            // follows still has both containers to place.
            private void assertDropTwinContainersWithOnlyOnePosition(final IEcn4Context inContext) throws Exception {

                //Complete the twin container moves when xml rdt message is incorrect, having just one position, expect an error
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // contains(., ...) matches the text anywhere inside a displayMsg element. Extra
                // wording around the message still passes, but any change to the two counts or to
                // the phrase fails.
                String xpathQuery = "//displayMsg[contains(., '1 position(s) specified to complete move for 2 container(s)')]";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery,inContext);

                // This query carries only the CHE id, so its reply shows whatever form and work
                // the server now holds for CHE 720. The same string is reused for the three checks
                // below.
                final String inputMsgPing = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // Just make sure that the form being returned is FORM_LADEN_AT_DEST (still doing the complete that twin drop)
                xpathQuery = "/message[@formId='FORM_LADEN_AT_DEST']";
                // FORM_LADEN_AT_DEST still showing proves the rejected drop did not move the job
                // step. The full drop that follows names this same form, so it depends on it.
                assertMessageRequestResponseXPath(inputMsgPing, xpathQuery, inContext);

                // Both containers still being listed shows that the partial drop did not complete
                // or split off either work instruction.
                xpathQuery = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsgPing, xpathQuery, inContext);

                xpathQuery = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsgPing, xpathQuery, inContext);

            }




            // Drop slots are paired with containers by JPOS, not by each instruction's planned
            // destination. TEST0000001 was lifted FWD, so it takes the FWD slot 305A16.A even
            // though its instruction was prepared for 303A16.A. TEST0000002 was lifted AFT, so it
            // takes 303A16.A.
            private void assertDropTwinContainers(final IEcn4Context inContext) throws Exception {

                /**
                 * TEST: Drop the twin container, correct SPOS and JPOS
                 */
                //Complete the twin
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='305A16.A' JPOS='FWD' />" +
                        "    <position PPOS='303A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";


                // Read before the drop to prove the container still sits at its origin. The same
                // object is read again after the reply, so the later slot checks pass only if this
                // instance shows the move.
                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container2);
                assertEquals("331B04.B", container2.getLocSlot());

                // FORM_IDLE as the reply means one message completed both moves and left the CHE
                // with no work.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertEquals("305A16.A", container1.getLocSlot());
                assertEquals("303A16.A", container2.getLocSlot());

                // CheNaturalKey.get("720") points to the same CHE as CHID='720' in every message.
                // Its job step must come back to IDLE together with the form.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


            }
        };
        // Only this call hands the anonymous template to CacheTemplate. The execute override above
        // has no other caller in this class.
        template.initAndExecute();
    }

    /**
     * Need to get container jobs completed.
     */
    @Test
    public void testJobStepStateUponUnladenStraddleTwinComplete() {

        //Test container and container2 are in slots 331A04.A and 331B04.B

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Stops after the drive-empty step and sends no lift or drop message. Both work
            // instructions are then completed through the domain model, and the CHE job step is
            // checked between the two completions.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // 1. Login
                doLogin(context);
                // 1. Logon (implicitly become available)
                assertBecomeAvailable(context);
                // 2. Receive Job (which will have twin workflow)
                assertReceiveJob(context);
                // 3. Drive to Twin (work item anchor)
                assertDriveEmptyToRow(context);

                // Completion here bypasses the RDT lift and drop messages. The job-step changes
                // checked below come only from the manual completion path.
                assertJobStepStateUponCompleteJobs(context);

            }


            // Completes the two instructions one at a time. With the first done and the second
            // still open, the CHE must still be EMPTY_AT_ROW. Only after the second completes must
            // it be IDLE.
            private void assertJobStepStateUponCompleteJobs(IEcn4Context inContext) throws Exception {
                assertManuallyCompleteWI(inContext, _workInstructionKeyHolder1);

                // CHE_720_NK is inherited and points to the same CHE as CHID='720'. The same che
                // object is read again after the second completion, so the final check relies on
                // this instance showing the new job step.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());


                //Complete the second container
                assertManuallyCompleteWI(inContext, _workInstructionKeyHolder2);

                // If the second completion left any work on the CHE, this check fails while the
                // first one above still passes. That is how the test tells a partial completion
                // from a full one.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Marks one instruction's work execution COMPLETE inside an AbstractWriteAction. It
            // then hands a hand-built UPDATE event for that execution to a new
            // ManualJobCompletionListener. This path never sends an RDT message.
            private void assertManuallyCompleteWI(final IEcn4Context inContext, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder) throws Exception {
                // The lookup runs outside the action. The anonymous action can capture
                // workInstruction only because the variable is effectively final. A null here
                // fails before any action is built.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                assertNotNull(workInstruction);
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        WorkExecution workExecution = workInstruction.getWorkExecution();
                        // The second argument true is passed to setMoveStageEnum as it is. The
                        // event below is built for this same work execution, so the listener is
                        // told about the execution whose stage just changed.
                        workExecution.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);

                        ManualJobCompletionListener manualJobCompletionListener = new ManualJobCompletionListener(inContext);
                        DomainModelEvent evt = new DomainModelEvent(
                                workExecution,
                                DomainModelEvent.DomainModelEventType.UPDATE,
                                Updater.CACHE);
                        // domainModelChanged is called directly inside run, so the listener sees
                        // the event before the action returns to execute.
                        manualJobCompletionListener.domainModelChanged(evt);
                    }
                };
                // execute returns an ActionResult and does not throw. throwExceptionIfExists is
                // where a failure inside run reaches the test, before the pause and the job-step
                // checks.
                ActionResult<Void> result = action.execute();
                result.throwExceptionIfExists();
                // A fixed two-second pause comes before the caller reads the CHE job step. Each of
                // the two calls adds two seconds to the test.
                TimeUnit.SECONDS.sleep(2);
            }
        };
        template.initAndExecute();
    }

    /**
     * SA Twin laden to row corrected.
     */
    @Test
    public void testStraddleWorkFlowDeTwin() {

        //Test container and container2 are in slots 331A04.A and 331B04.B

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            // The only test here that uses TestConfiguration.DEFAULT_MULE_TEST. The CHE lifts at a
            // slot that belongs to neither instruction, is asked to confirm a container, and
            // confirms only TEST0000001. It then finishes a single move, which breaks the twin up
            // partway through.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // 1. Login
                doLogin(context);
                // Unqualified calls in this execute reach the private methods declared inside this
                // anonymous class, which hide the outer methods of the same name. doLogin has no
                // inner version, so it still reaches the outer one.
                assertBecomeAvailable(context);
                // 2. Receive Job which will have both twin and single workflow
                assertReceiveJob(context);
                // 3. Drive-Empty to Container1
                assertDriveEmptyToRow(context);
                // Lift at a position that is not in the job, expect a confirm container message
                assertLiftAtWrongRow(context);
                // Assert the fact you confirmed container - but to position that doesn't exist in wi (e.g. SA pick up empty but twin was expected)
                assertConfirmContainer(context);
                // 5. Drive-Laden
                assertDriveLadenToRow(context);
                // 6.  Drop in
                assertCompleteSingleContainer(context);
            }

            // Sends the same message as the outer assertBecomeAvailable, but this copy hides it. A
            // change to the outer method does not reach this test.
            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Matches the outer assertReceiveJob line for line. Both key holders are dispatched to
            // CHE_720_NK, and the follow-up query must show FORM_EMPTY_TO_ORIGIN listing both
            // containers.
            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                // The type-2609 query with only the CHE id reads back the form the dispatch left.
                // It is sent once for each of the three XPath checks.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002']", inContext);
            }

            // Unlike the outer version, this checks the reply. After reporting row 331A the CHE
            // must be at FORM_EMPTY_AT_ORIGIN with both containers still listed, and the wrong-row
            // lift that follows depends on that state.
            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                // sendRequest returns the reply as a JDOM Document. Only its presence is checked
                // here; the XPath assertions below check the content.
                Document actualMessage = sendRequest(inputMsg, inContext);
                assertNotNull(actualMessage);
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002']", inContext);
            }




            /**
             * Given the container is at the wrong position,
             * Then return an error msg that has a confirm contnr form to try again
             * @param inContext
             * @throws Exception
             */
            private void assertLiftAtWrongRow(final IEcn4Context inContext) throws Exception {
                // Lifts at 331C01.C, a slot holding neither job container, with SPOS='2' rather
                // than the twin 'T' and JPOS CTR. The expected reply is a display text asking for
                // a container confirmation, not a message that ends the job.
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331C01.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // The reply must carry this text before the follow-up query is sent. Without it,
                // the form check below could not tell a confirmation request from some other form
                // change.
                String xpathQuery = "//displayMsg[contains(., 'Please confirm container to be lifted')]";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                // ping again to make sure the confirm container form is accurate
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The follow-up query must show FORM_CONFIRM_CONTAINER and still list both
                // containers. The unknown lift changed the form but left the twin job whole.
                xpathQuery = "/message[@formId='FORM_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                xpathQuery = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                xpathQuery = "//container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

            }

            // Confirms only TEST0000001 at JPOS CTR in a type-2631 message sent from
            // FORM_CONFIRM_CONTAINER. The reply must go straight to FORM_LADEN_TO_DEST, so no
            // separate lift message follows the confirmation.
            private void assertConfirmContainer(final IEcn4Context inContext) throws Exception {

                // Force the client to detwin in this case TEST0000001
                String inputMsg = "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                Document actualMessage = sendRequest(inputMsg, inContext);
                assertNotNull(actualMessage);
                String xpathQuery = "/message[@formId='FORM_LADEN_TO_DEST']";
                // The reply to the confirmation moves straight to the laden form. The drive-laden
                // step after this sends a message from FORM_LADEN_TO_DEST, so it depends on this.
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                // ping again to make sure the audit is accurate now that the twin pickup is now resolved
                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // Only container1 is left in the work
                xpathQuery = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                // work count='1' shows the second container was removed from the CHE's work, not
                // only left out of the listed containers.
                xpathQuery = "//work[@count='1']";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                //  Need to make sure that wi that has only 1 container to pick up does not
                //  allow them to go to the drop-off location
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction1);
                // Once the first instruction is carried alone, it may keep neither twin carry
                // position (FWD or AFT) nor the intended-twin flag.
                assertFalse( workInstruction1.isTwinCarryFwd() ||  workInstruction1.isTwinCarryAft() );
                assertFalse( workInstruction1.getTwinIntendedCarry() );
                // The first instruction must still belong to the CHE's work assignment, because
                // the remaining drive and drop steps complete it.
                assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

                // WI2 should no longer be part of the twin nor of the work assignment
                WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(),inContext);
                assertNotNull(workInstruction2);
                assertFalse( workInstruction2.isTwinCarryFwd() ||  workInstruction2.isTwinCarryAft());
                assertFalse( workInstruction2.getTwinIntendedCarry() );
                // The second instruction still exists but has lost its CHE work assignment. Its
                // twin flags are checked above on the same terms as the first one's.
                assertNull("WA should not have WI2 anymore",workInstruction2.getWorkExecution().getCheWorkAssignment());


            }


            // Drives laden to row 303A, then checks that the reply moved to FORM_LADEN_AT_DEST
            // with only TEST0000001 in a work list of one.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                //Drive to destination
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                Document actualMessage = sendRequest(inputMsg, inContext);
                assertNotNull(actualMessage);
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//work[@count='1']", inContext);
            }

            // Drops the lone container at 331C01.A, which is not the planned 303A16.A. The
            // container's slot must follow the reported PPOS, and because the second instruction
            // was already removed, the CHE must reach FORM_IDLE after this one drop.
            private void assertCompleteSingleContainer(final IEcn4Context inContext) throws Exception {

                //Complete the single container move
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());


                // The slot check after this reply reads the container1 object fetched before it.
                // It therefore passes only if that instance shows the move to 331C01.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertEquals("331C01.A", container1.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


        };
        // Runs under DEFAULT_MULE_TEST, the configuration given to this template above.
        template.initAndExecute();
    }

    /**
     * SA: only the first work instruction of the twin is dispatched, and a single lift is done at 331A04.A.
     * 1. FORM_EMPTY_TO_ORIGIN -> FORM_EMPTY_AT_ORIGIN
     * 2. Lift at the position of the single container -> FORM_LADEN_TO_DEST
     * 3. Drop at destination of single pickup
     */
    public void testStraddleWorkInconsistentTwinDispatch() {

        //Test container and container2 are in slots 331A04.A and 331B04.B
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // This method has no @Test of its own. The class-level @Test(groups="xmlrdt") makes
            // TestNG run every public method of the class, so this one runs too. Login comes from
            // the outer doLogin; every later step is declared inside this anonymous class.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // 1. Login
                doLogin(context);
                // 1. Logon (implicitly become available)
                assertBecomeAvailable(context);
                // 2. Receive Job (only the first work instruction is dispatched)
                assertReceiveJob(context);
                // 3. Drive to Twin (work item anchor)
                assertDriveEmptyToRow(context);
                // 4. Lift Twin from given source which is a single source
                assertLiftSingleToDetwin(context);
                // 5. Drive Laden to destination
                assertDriveLadenToRow(context);
                // 6. Drop Single on the designated slot
                assertCompleteSingleContainer(context);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Dispatches only the first key holder, even though both instructions were prepared as
            // a twin. The reply must still open at FORM_EMPTY_TO_ORIGIN and list TEST0000001.
            // TEST0000002 is not checked.
            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // A list of one key holder is the only difference from the dispatch in the other
                // tests. The rest of the test shows how the server handles half of a prepared
                // twin.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
            }

            // Sends the drive-empty message only through the XPath assertion. The reply must be
            // FORM_EMPTY_AT_ORIGIN for the single-container lift that follows.
            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            }


            // A lift at 331A04.A, where TEST0000001 sits, with SPOS='2' and JPOS CTR matches the
            // one dispatched instruction. Unlike the wrong-row lift in the de-twin test, no
            // confirmation step comes between the lift and the laden form.
            private void assertLiftSingleToDetwin(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                // FORM_LADEN_TO_DEST right after the lift means the server accepted it as the
                // single dispatched move.
                String xpathQuery = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, xpathQuery, inContext);

                // The first instruction is only checked to still exist after the lift. Its twin
                // flags and work assignment are not checked here.
                WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction1);
            }
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }
            // Drops with JPOS FWD on a single carry. The slot still follows PPOS, so TEST0000001
            // must end at 331C01.A and the CHE must reach IDLE.
            private void assertCompleteSingleContainer(final IEcn4Context inContext) throws Exception {

                //Complete the single container move
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='331C01.A' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());


                // FORM_IDLE after this drop shows that the second prepared instruction, never
                // dispatched, left no work on the CHE.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertEquals("331C01.A", container1.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        template.initAndExecute();
    }


    /**
     * Setup twin containers at origin
     * Login, become available, receive job.
     * Drive-empty to origin.
     * Lift the twin with reversed JPOS, drive laden and drop the twin.
     */
    @Test
    public void testStraddleWorkFlowTwinCorrectedPayload() {

        //Test container and container2 are in slots 331A04.A and 331B04.B

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Uses the same setup as the first test, but the lift reports the JPOS values swapped
            // and the drop lists 303A16.A FWD and 305A16.A AFT. The final slots match the first
            // test, which shows that lift JPOS and drop JPOS are paired.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                // Same destinations as the first test: 303A16.A for the first key holder and
                // 305A16.A for the second. The drop step's expected slots are checked against
                // these plans.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A",context);

                // 1. Login
                doLogin(context);
                // 1. Logon (implicitly become available)
                assertBecomeAvailable(context);
                // 2. Receive Job (which will have twin workflow)
                assertReceiveJob(context);
                // 3. Drive to Twin (work item anchor)
                assertDriveEmptyToRow(context);
                // 4. Lift Twin from given source
                assertLiftTwinContainersReversedPositions(context);
                // 5. Drive Laden to destination
                assertDriveLadenToRow(context);
                // 6. Drop Twin on the designated slot
                assertDropTwinContainers(context);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002']", inContext);
            }

            // Only sends the drive-empty message. This copy hides the outer one with the same
            // behaviour, and the lift step does not check the reply either.
            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }


            // TEST0000001 at 331A04.A is reported AFT and TEST0000002 at 331B04.B FWD, the reverse
            // of the first test. The reply is not checked; the drop step shows the effect.
            private void assertLiftTwinContainersReversedPositions(final IEcn4Context inContext) throws Exception {

                // PPOS seq doesnt matter, how does JPOS matter?
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='AFT' />" +
                        "    <position PPOS='331B04.B' JPOS='FWD' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }
            // Trace: after the swapped lift, TEST0000002 is FWD and TEST0000001 is AFT. The drop
            // gives FWD 303A16.A and AFT 305A16.A, so TEST0000002 ends at 303A16.A and TEST0000001
            // at 305A16.A. Each ends at the slot planned for the other instruction, as in the
            // first test.
            private void assertDropTwinContainers(final IEcn4Context inContext) throws Exception {


                //Complete the twin
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='FWD' />" +
                        "    <position PPOS='305A16.A' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";



                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container2);
                assertEquals("331B04.B", container2.getLocSlot());

                // Both containers must move in this one reply. The two slot checks after it read
                // the objects fetched above, so they pass only if those instances show the drop.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertEquals("305A16.A", container1.getLocSlot());
                assertEquals("303A16.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


            }
        };
        template.initAndExecute();
    }


    /**
     * Setup twin containers at origin
     * Login, become available, receive job.
     * Drive-empty to origin.
     * Lift the twin with the JPOS of the two containers reversed.
     */
    @Test
    public void testStraddleWorkFlowTwinCorrectedPayloadJPOS() {

        //Test container and container2 are in slots 331A04.A and 331A06.A

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Both containers share row 331A, at slots 331A04.A and 331A06.A, and go to 303A14.A
            // and 303A16.A. The test stops after the lift and checks only the JPOS values and job
            // order the server reports.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                // This test and the next put TEST0000002 at 331A06.A, not at 331B04.B as the other
                // tests do. The two containers sit in one row so that a single drive-empty to 331A
                // reaches both.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A06.A", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A14.A", _workInstructionKeyHolder2, "303A16.A",context);

                // 1. Login
                login(context);
                // 1. Logon (implicitly become available)
                becomeAvailable(context);
                // 2. Receive Job (which will have twin workflow)
                receiveJob(context);
                // 3. Drive to Twin (work item anchor)
                assertDriveEmptyToRow(context);
                // 4. Lift Twin from given source
                assertLiftTwinContainersReversedJPOS(context);
            }

            /**
             * Login ECN
             */
            private void login(final IEcn4Context inContext) throws Exception {
                // Sends the same login as the outer doLogin under another name. AVAL='L' and pool
                // UNASSIGNED are sent as they stand, and the reply is not checked.
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void becomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // Dispatches through DispatchRequestProcessor.dispatch instead of DispatcherDelegate
            // and checks nothing afterwards. The drive-empty step is the first to show that the
            // job arrived.
            private void receiveJob(final IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            }


            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                // Before any lift, the dispatch order makes TEST0000001 FWD. In the XPath
                // [@JPOS='FWD' ], the space before ] does not change the attribute comparison.
                String xpathQuery = "//container[@EQID='TEST0000001'][@JPOS='FWD' ]";
                assertMessageRequestResponseXPath(inputMsg,xpathQuery, inContext);
                // job[1] is XPath's first job element, counted from 1. This check fixes
                // TEST0000001 as the first job before the lift changes it.
                xpathQuery = "//work/job[1]/container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",xpathQuery, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);

            }

            // Reports the JPOS values reversed from what was dispatched. The three checks then
            // confirm the attribute change, the new job order and the other container's new JPOS.
            private void assertLiftTwinContainersReversedJPOS(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='AFT' />" + // TEST0000001
                        "    <position PPOS='331A06.A' JPOS='FWD' />" + // TEST0000002
                        "  </che>" +
                        "</message>";

                // The reported JPOS wins: TEST0000002 is now FWD and first in the work
                String xpathQuery = "//container[@EQID='TEST0000002'][@JPOS='FWD' ]";
                assertMessageRequestResponseXPath(inputMsg,xpathQuery, inContext);
                // The swap must also reorder the jobs, so TEST0000002 must now be the first job
                // element and not only carry FWD.
                xpathQuery = "//work/job[1]/container[@EQID='TEST0000002']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",xpathQuery, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001'][@JPOS='AFT' ]", inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * Setup twin containers at origin
     * Login, become available, receive job.
     * Drive-empty to origin.
     * Lift the twin with the JPOS of the two containers as dispatched.
     */
    @Test
    public void testStraddleWorkFlowTwinGoodPayloadJPOS() {

        // Mirrors the reversed-JPOS test with the same slots and destinations. The difference is
        // that the lift reports each JPOS as dispatched but lists the two position elements in
        // reverse order.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Already at designated locations (for RM to confirm that we dont look inside the slot when JPOS known
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A06.A", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A14.A", _workInstructionKeyHolder2, "303A16.A",context);

                // 1. Login
                login(context);
                // 1. Logon (implicitly become available)
                becomeAvailable(context);
                // 2. Receive Job (which will have twin workflow)
                receiveJob(context);
                // 3. Drive to Twin (work item anchor)
                assertDriveEmptyToRow(context);
                // 4. Lift Twin from given source
                assertLiftTwinContainerGoodJPOS(context);
            }

            /**
             * Login ECN
             */
            private void login(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void becomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void receiveJob(final IEcn4Context inContext) throws Exception {
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                dispatchRequestProcessor.dispatch(cheNaturalKey, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            }


            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                String xpathQuery = "//container[@EQID='TEST0000001'][@JPOS='FWD' ]";
                assertMessageRequestResponseXPath(inputMsg,xpathQuery, inContext);
                xpathQuery = "//work/job[1]/container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",xpathQuery, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);

            }

            // TEST0000002's position element comes first in this message, but its JPOS stays AFT.
            // Only the element order differs from what was dispatched.
            private void assertLiftTwinContainerGoodJPOS(final IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A06.A' JPOS='AFT' />" + // TEST0000002
                        "    <position PPOS='331A04.A' JPOS='FWD' />" + // TEST0000001
                        "  </che>" +
                        "</message>";

                // The order of the positions does not change the JPOS of the containers
                String xpathQuery = "//container[@EQID='TEST0000001'][@JPOS='FWD' ]";
                assertMessageRequestResponseXPath(inputMsg,xpathQuery, inContext);
                // TEST0000001 stays the first job element, so reordering the position elements
                // leaves the dispatched job order unchanged.
                xpathQuery = "//work/job[1]/container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>",xpathQuery, inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);

            }
        };
        template.initAndExecute();
    }

    /**
     * SA Twin Reroute from LADEN_TO_DEST.
     *
     * Part 1. Twin Import, at twin origin 331A04.A and 331B04.B.
     * Reroute positions used are 331C01.A and 331C02.A
     * Steps:
     * 1. Receive Job - Twin Moves
     * 2. Drive-Empty to twin Import
     * 3. Lift Twin Import at origin
     * 4. Drive-Laden toward original destination
     * 5. Reroute to be completed away
     * 6. Complete both containers at the specified positions
     */
    @Test
    public void testStraddleWorkFlowTwinReroute() {

        //Test container and container2 are in slots 331A04.A and 331B04.B

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Reroutes a laden twin by making the CHE unavailable, then completes both containers
            // at slots chosen in the message. Every step after dispatch is declared inside this
            // anonymous class.
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey1, true, context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
                assertContainerPlan(_containerNaturalKey2, true, context);
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

                // 1. Login
                doLogin(context);
                // 1. Logon (implicitly become available)
                assertBecomeAvailable(context);
                // 2. Receive Job (which will have twin workflow)
                assertReceiveJob(context);
                // 3. Drive-empty to Twin Import at origin
                assertDriveEmptyToRow(context);
                // 4. Lift twin req from first container
                assertLiftTwinContainers(context);
                // 5. Drive laden
                assertDriveLadenToRow(context);
                // 6. Reroute here
                assertBecomePendingUnavailable(context);
                // 7. Complete the rerouted containers to specified position
                assertCompleteTwinContainers(context);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002']", inContext);
            }

            private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void assertLiftTwinContainers(final IEcn4Context inContext) throws Exception {

                // Manually simulate a Twin pickup request
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD' />" +
                        "    <position PPOS='331B04.B' JPOS='AFT' />" +
                        "  </che>" +
                        "</message>";

                sendRequest(inputMsg, inContext);
            }

            // Drives laden to 331A, the origin row, not the planned row 303A. When the CHE is
            // rerouted, it is at neither planned destination.
            private void assertDriveLadenToRow(final IEcn4Context inContext) throws Exception {
                //Drive laden to row 331A
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            // AVAL='U' with formId FORM_LADEN_AT_DEST asks for unavailability while the CHE still
            // carries both containers. The reply is not checked, and the next message still names
            // FORM_LADEN_AT_DEST.
            private void assertBecomePendingUnavailable(final IEcn4Context inContext) throws Exception {

                //Make che unavailable while laden
                String inputMsg = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }
            // Completes by container rather than by carry position. Each container element names
            // its EQID and its own PPOS, so TEST0000001 pairs with 331C01.A and TEST0000002 with
            // 331C02.A without any JPOS.
            private void assertCompleteTwinContainers(final IEcn4Context inContext) throws Exception {

                // Now complete the two containers at specified positions
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720' action='C'>" +
                        "    <container EQID='TEST0000001'>" +  // server has locslot of 331A04.A for this container
                        "      <position PPOS='331C01.A'/>" +
                        "    </container>" +
                        "    <container EQID='TEST0000002'>" + // server has locslot of 331B04.B for this container
                        "      <position PPOS='331C02.A'/>" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";


                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                assertNotNull(container1);
                assertEquals("331A04.A", container1.getLocSlot());

                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                assertNotNull(container2);
                assertEquals("331B04.B", container2.getLocSlot());

                // The reply must be FORM_UNAVAILABLE, matching the earlier AVAL='U', while the job
                // step checked below must still be IDLE. The form and the job step are checked
                // separately.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertEquals("331C01.A", container1.getLocSlot());
                assertEquals("331C02.A", container2.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // IDLE here shows that completing both containers cleared the twin job even though
                // the CHE's form stayed unavailable.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());


            }
        };
        template.initAndExecute();
    }


    /**
     * TEST0000001 and TEST0000002 are the EQID values that every message and XPath query uses, so
     * these keys must match them. As instance fields, they are set when the test object is built,
     * and the anonymous templates read them through the enclosing instance.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Fixed work-instruction keys passed to prepareTwinWorkInstructions and to every dispatch and
     * lookup. The de-twin test shows the first key paired with TEST0000001: after TEST0000001
     * alone is confirmed, the first instruction keeps its work assignment and the second loses it.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Login ECN
     */
    private void doLogin(final IEcn4Context inContext) throws Exception {
        // Logs CHE 720 in with AVAL='L' into pool UNASSIGNED without checking the reply. Every
        // test except the two JPOS tests calls it; those use an inner copy named login.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    /**
     * Only the first two tests reach this method; the others declare their own. It sends AVAL='A'
     * from FORM_UNAVAILABLE without checking the reply.
     */
    private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    /**
     * Fetches the first instruction first, so a failed preparation fails here before dispatch. It
     * then dispatches both key holders to CHE_720_NK and checks that a type-2609 query shows
     * FORM_EMPTY_TO_ORIGIN with both containers.
     */
    private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000001']", inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>","//container[@EQID='TEST0000002']", inContext);
    }

    /**
     * Reports PPOS='331A', the leading part of TEST0000001's origin slot 331A04.A. Only the first
     * two tests reach this version, and it ignores the reply, so those tests learn whether the CHE
     * arrived only through their later checks.
     */
    private void assertDriveEmptyToRow(final IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";

        sendRequest(inputMsg, inContext);
    }



}
