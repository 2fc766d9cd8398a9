/*
 * Plays a straddle CHE through twin-lift scenarios by sending XML request strings and checking the
 * replies with XPath. Most tests place two containers in yard slots, prepare and dispatch a pair
 * of work instructions, then step the CHE through login, becoming available, driving empty,
 * lifting, driving laden and dropping. Between moves a bare type-2609 request for CHE 720 is
 * re-sent to read back the form, the listed containers, job order, JPOS, move count and moveStage,
 * and the domain model is read for twin flags, work-assignment membership, slots and job-step
 * state. Steps run in a fixed order, each expecting the form the previous one left. One test
 * reports a discharge through a bento event processor instead, and one listens to published bento
 * events to check container weights.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IBentoEventListener;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WeightUnitType;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByKey;
import static com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey;

@Test(groups = {"xmlrdt"})
public class StraddlePartialTwinLiftXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {



     /**
     * Basic Scenario - non-detwin.
     *
     */
   @Test
   public void testStraddleWorkPartialTwinLift() {
      // The anonymous CacheTemplate subclass holds the whole scenario: initAndExecute at the end
      // of the block runs it, execute receives the bootstrap, and the private step methods are
      // declared inside this subclass. Each test therefore keeps its own copy of every step, and
      // editing a step in one test does not change the same-named step in another.
      new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            // One context is taken from the bootstrap and handed to every step, so lookups and
            // requests in later steps see the container, work-instruction and CHE state that
            // earlier steps built.
            IEcn4Context context = inBootstrap.getContext();
            // Setup order matters: each container is put into its start slot before
            // assertContainerPlan checks it with true, and only then are the two work instructions
            // prepared. The slots 331A04.A and 331B04.B are the ones the lift requests later name
            // in PPOS, and the first drop check expects them before the drop.
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            // Pairs work instruction 1 with 303A16.A and work instruction 2 with 305A16.A; these
            // two slots are the ones named in the final drop request, where each is paired with a
            // JPOS.
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            // The eight steps run strictly in sequence. Each one checks for the form the previous
            // step should have left, for example assertDriveEmptyToRow expects
            // FORM_EMPTY_AT_ORIGIN only after assertReceiveJob produced FORM_EMPTY_TO_ORIGIN, so
            // reordering or removing a step makes the later XPath checks fail.
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);
            assertLiftSecondOfTwin(context);
            assertDriveLadenToRow(context);
            assertCompleteSingleContainer(context);
         }

         // Sends the FORM_LOGIN request for CHE 720 with AVAL='L' and the UNASSIGNED pool, and
         // discards the returned document; a problem here shows only through an exception or
         // through a later form check. The @Language annotation only marks the string as XML for
         // the IDE and has no runtime effect.
         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // The reply is not inspected, so login success is proven only indirectly by the
            // dispatch step reaching FORM_EMPTY_TO_ORIGIN.
            sendRequest(inputMsg, inContext);
         }

         // Sends AVAL='A' from FORM_UNAVAILABLE so the logged-in CHE can receive work; it must
         // follow login and precede the dispatch, and like login its reply is not checked.
         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
         }

         // Confirms work instruction 1 exists in the domain model, dispatches both prepared work
         // instructions to CHE 720, then polls three times to see FORM_EMPTY_TO_ORIGIN listing
         // both containers.
         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            // The lookup must succeed before dispatch; a null here means
            // prepareTwinWorkInstructions did not leave work instruction 1 in the context.
            assertNotNull(workInstruction);

            // Both key holders go into one list so the pair is dispatched together in a single
            // call; the null third argument is passed as it stands.
            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            // Each check re-sends the same bare request and evaluates one XPath, so three round
            // trips are made; //container[@EQID=...] matches a container element at any depth of
            // the reply, so position in the tree is not checked here.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         // Drives the empty CHE with action='B' to PPOS '331A', a prefix of the 331A04.A start
         // slot, and requires the reply to the move itself to carry FORM_EMPTY_AT_ORIGIN.
         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

            // After arriving, the poll must still list both containers, so the pair is still
            // offered as one job before any lift.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            // Lifts only TEST0000001 from 331A04.A with JPOS='FWD' and SPOS='T'; no position is
            // given for 331B04.B, which is what leaves the twin half lifted.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
            // contains(., text) tests the string value of displayMsg, so surrounding text still
            // matches; the expected sentence names TEST0000001 as lifted and TEST0000002 as
            // remaining, so a different pairing would fail here.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                                              inContext);

            // Partial twin lift form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
            // Both containers must still appear on the partial-lift form, showing the second
            // container stays part of the work after the first is lifted.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
            // Assert the move count and moveStage
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // With one of two lifted, the work still reports count 2 and moveStage PLANNED; after
            // the second lift the same poll expects CARRY_UNDERWAY with count still 2.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='PLANNED']", inContext);
         }

         /**
          * Partial twin lift, second of twin.  This really isn't lifting a partial twin anymore for the CHE.
          * After the lift, it is close enough to laden and can go to drive twin.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
            // Completes the twin by lifting TEST0000002 from 331B04.B at JPOS='AFT', the opposite
            // side from the first lift, so the FWD/AFT layout seen after the drive is kept.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331B04.B' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
            // The direct reply must carry a 'No Error' display message; the change of form is then
            // read by polling.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

            // Laden to destination form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            // Both containers stay listed on the laden form, so the completed twin travels as one
            // two-container work.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
            // Assert the move count and moveStage
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // moveStage advances from PLANNED to CARRY_UNDERWAY once both are lifted.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='CARRY_UNDERWAY']", inContext);
            // Assert the twin carry status
            WorkInstruction workInstruction1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction1);
            // The side flags must match the JPOS values sent in the lifts: FWD for work
            // instruction 1 and, below, AFT for work instruction 2, with both intended-carry flags
            // true.
            assertTrue(workInstruction1.isTwinCarryFwd());
            assertTrue(workInstruction1.getTwinIntendedCarry());
            // The work instruction must still be reachable from a CHE work assignment through its
            // work execution; a null assignment here would mean it was taken out of the CHE's work
            // by the second lift.
            assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());
            WorkInstruction workInstruction2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(workInstruction2);
            assertTrue(workInstruction2.isTwinCarryAft());
            assertTrue(workInstruction2.getTwinIntendedCarry());
            assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
         }

         // Drives the laden CHE with action='B' to PPOS '303A', a prefix of the 303A16.A
         // destination, and requires FORM_LADEN_AT_DEST in the direct reply.
         private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

            // Both containers must still be listed after the drive, so the pair is dropped
            // together in the next step.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

        // Drops both containers in one action='D' request naming 303A16.A at JPOS AFT and 305A16.A
        // at JPOS FWD. Slots are read before and after the request so the test shows that the drop
        // itself moved them.
        private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='AFT' />" +
                "    <position PPOS='305A16.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";

            // These Container references are kept and read again after the drop; before it they
            // must still report their lift slots, 331A04.A and 331B04.B.
            Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container1);
            assertEquals("331A04.A", container1.getLocSlot());
            Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container2);
            assertEquals("331B04.B", container2.getLocSlot());

            // IDLE  at ROW message
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            // The references read before the drop must now report new slots without a fresh
            // lookup. Trace: container 1 was lifted FWD and 305A16.A was dropped at FWD, container
            // 2 was lifted AFT and 303A16.A was dropped at AFT, so each lands in the slot whose
            // JPOS matches its carry side.
            assertEquals("305A16.A", container1.getLocSlot());
            assertEquals("303A16.A", container2.getLocSlot());
            // Completing the drop must return CHE 720 to the IDLE job step, agreeing with the
            // FORM_IDLE reply.
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }
      }.initAndExecute();
   }

   /**
    * Twin lift with all the CHE and yard stack details, and causing the twin being swapped.  Leaves the lifts
    * to be twin-to-twin, even though the locations are swapped from the plan.
    */
  @Test
   public void testStraddleWorkPartialTwinLiftSwapSpreader() {
      // Same setup and step order as the basic scenario, but the lifts report JPOS values opposite
      // to the ones shown after the drive, and the checks follow which container is first in the
      // job list and which side each reports.
      new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            // Start slots and planned destinations are identical to the basic scenario, so any
            // difference in the replies comes only from the JPOS values in the lift requests.
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            // Reorders nothing relative to the basic scenario; only the bodies of the lift, drive
            // and drop steps differ.
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);
            assertLiftSecondOfTwin(context);
            assertDriveLadenToRow(context);
            assertCompleteSingleContainer(context);
         }

         // Same login request as the other tests; the reply is not inspected.
         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
         }

         // Same availability request; it has to follow login so the dispatch below reaches an
         // available CHE.
         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            sendRequest(inputMsg, inContext);
         }

         // Dispatches both work instructions as a pair and polls for FORM_EMPTY_TO_ORIGIN and both
         // container ids, as in the basic scenario.
         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Both holders are dispatched in one call, so the CHE starts the swap scenario with
            // the twin intact.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         // Drives empty to PPOS '331A'; here the direct reply is only required to exist, and the
         // arrival form is read by a separate poll.
         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // sendRequest returns the parsed reply as a JDOM Document; only non-null is asserted,
            // so the form check is left to the poll that follows.
            Document actualMessage = sendRequest(inputMsg, inContext);
            assertNotNull(actualMessage);
            // The poll must show FORM_EMPTY_AT_ORIGIN, proving the drive was accepted even though
            // its reply was not checked by XPath.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            // Lifts TEST0000001 at JPOS='AFT', although after the drive it was listed as FWD; this
            // is the first half of the spreader swap.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
            // The partial-lift message is the same as in the basic scenario, so the unexpected
            // side does not change what the CHE is told to do next.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                                              inContext);

            // Partial twin lift form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
            // The partial-lift form still shows count 2 and, below, moveStage PLANNED.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='PLANNED']", inContext);
            // Verify the job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            // job[1] selects the first job element, so this pins TEST0000001 as the first job.
            // Together with the FWD check above, the reply after the AFT lift still shows the
            // original order and sides.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            // TEST0000002 still reports AFT while TEST0000001 reports FWD, so the AFT value sent
            // by the first lift has not changed the reply yet.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
         }

         /**
          * Partial twin lift, second of twin.  This really isn't lifting a partial twin anymore for the CHE.
          * After the lift, it is close enough to laden and can go to drive twin.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
            // Lifts TEST0000002 at JPOS='FWD', the side the first container was shown on; with the
            // earlier AFT lift this completes a twin whose sides are swapped.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331B04.B' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
            // The second lift is accepted without error even though both lifts disagree with the
            // sides shown before.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

            // Laden to destination form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            // Verify the swapped job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='AFT' ]", inContext);
            // Trace: after the AFT lift then the FWD lift, TEST0000001 reports AFT, TEST0000002
            // reports FWD and becomes job[1], so the first job now follows the FWD container
            // rather than the original order.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000002']", inContext);
            // TEST0000002 must report FWD, completing the swap seen on the laden form.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='FWD' ]", inContext);
            // Assert the move count and moveStage
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // moveStage reaches CARRY_UNDERWAY and, above, count stays 2, so the swapped pair is
            // still carried as one twin.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='CARRY_UNDERWAY']", inContext);
            // Assert the twin carry status
            WorkInstruction workInstruction1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction1);
            // Only the intended-carry flags and assignment membership are checked for the swapped
            // pair; the FWD and AFT side flags are not asserted in this test.
            assertTrue(workInstruction1.getTwinIntendedCarry());
            assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());
            // Work instruction 2 must also keep its work assignment, so the swap does not split
            // the pair.
            WorkInstruction workInstruction2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(workInstruction2);
            assertTrue(workInstruction2.getTwinIntendedCarry());
            assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
         }

         // Drives laden to PPOS '303A'; the direct reply must carry 'No Error' and the arrival
         // form is read by a poll.
         private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
            // Laden at destination form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            // Verify the swapped job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='AFT' ]", inContext);
            // The swapped order survives the drive: TEST0000002 stays job[1] and FWD, and
            // TEST0000001 stays AFT.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000002']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='FWD' ]", inContext);
         }

        // Drops with 303A16.A at FWD and 305A16.A at AFT, the reverse of the basic scenario's JPOS
        // pairing, matching the sides the containers now report.
        private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='FWD' />" +
                "    <position PPOS='305A16.A' JPOS='AFT' />" +
                "  </che>" +
                "</message>";

            // Before the drop the two containers must still be in their lift slots.
            Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container1);
            assertEquals("331A04.A", container1.getLocSlot());
            Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container2);
            assertEquals("331B04.B", container2.getLocSlot());

            // IDLE  at ROW message
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            // The expected end slots equal the basic scenario's. Trace: container 1 reports AFT
            // and 305A16.A was dropped at AFT, container 2 reports FWD and 303A16.A was dropped at
            // FWD, so each again lands in the slot whose JPOS matches its reported side.
            assertEquals("305A16.A", container1.getLocSlot());
            assertEquals("303A16.A", container2.getLocSlot());
            // The CHE must be IDLE after the drop, as in the basic scenario.
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }
      }.initAndExecute();
   }

   /**
    * Basic Scenario, but with gross weights.  Make sure that both are weighed, so that drive twin is selected.
    *
    */
  @Test
   public void testStraddleWorkPartialTwinLiftGrossWeights() {
      // Repeats the basic scenario with CHE 720 set up to weigh, checking job order and JPOS at
      // every stage rather than only container presence.
      new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            // SCALE_ON and SENDS_PDS_WEIGHT are set to true before login, so these attributes are
            // already on the CHE when any request is handled.
            DomainModelTestUtil.updateCheAttr(_cheNaturalKey, CheBizMetafield.SCALE_ON, true, context);
            DomainModelTestUtil.updateCheAttr(_cheNaturalKey, CheBizMetafield.SENDS_PDS_WEIGHT, true, context);
            // The unit is stored as the QL constant's ordinal widened to long, so reordering the
            // WeightUnitType constants would change the stored number.
            DomainModelTestUtil.updateCheAttr(_cheNaturalKey, CheBizMetafield.SCALE_WEIGHT_UNIT, (long) WeightUnitType.QL.ordinal(), context);
            // From here on the setup matches the basic scenario: same start slots, same plan
            // checks and same destinations.
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);
            assertLiftSecondOfTwin(context);
            assertDriveLadenToRow(context);
            assertCompleteSingleContainer(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected, as in the other tests.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected; the next step's FORM_EMPTY_TO_ORIGIN poll is the
            // first check.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Dispatches the pair together, as in the basic scenario.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // The direct reply to the drive must be FORM_EMPTY_AT_ORIGIN.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            // The first lift uses JPOS='FWD' at 331A04.A, matching the side shown after the drive,
            // so no swap occurs in this test.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
            // Same partial-lift message as the basic scenario; enabling the scale does not change
            // it.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                                              inContext);

            // Partial twin lift form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
            // Verify the job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            // TEST0000001 remains job[1] after the partial lift.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            // TEST0000002 remains AFT, so the layout is unchanged after lifting one container.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            // Assert 2 in the moveCount
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // Count 2 and moveStage PLANNED confirm the second container is still pending.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='PLANNED']", inContext);
         }

         /**
          * Partial twin lift, second of twin.  This really isn't lifting a partial twin anymore for the CHE.
          * After the lift, it is close enough to laden and can go to drive twin, with both twin carries and
          * intended carries set.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
            // Second lift at JPOS='AFT' on 331B04.B; here the direct reply must already be
            // FORM_LADEN_TO_DEST, instead of a 'No Error' message followed by a poll.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331B04.B' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
            // Laden to destination form
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            // Verify the job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            // With no swap, TEST0000001 stays FWD and job[1], and TEST0000002 stays AFT.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
            // Assert the twin carry status is set
            WorkInstruction workInstruction1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction1);
            // Both side flags and both intended-carry flags must be true after the second lift, so
            // the pair goes on as a twin carry with the scale enabled.
            assertTrue(workInstruction1.isTwinCarryFwd());
            assertTrue(workInstruction1.getTwinIntendedCarry());
            // Both work instructions keep their CHE work assignment.
            assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());
            WorkInstruction workInstruction2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(workInstruction2);
            assertTrue(workInstruction2.isTwinCarryAft());
            assertTrue(workInstruction2.getTwinIntendedCarry());
            assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
         }

         // Drives laden to PPOS '303A' and requires FORM_LADEN_AT_DEST in the direct reply.
         private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

            // Verify the job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            // The job order from the lifts is kept through the drive.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
         }

        // Drops with 303A16.A at AFT and 305A16.A at FWD, the same pairing as the basic scenario.
        private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='AFT' />" +
                "    <position PPOS='305A16.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";

            Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container1);
            assertEquals("331A04.A", container1.getLocSlot());
            Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container2);
            assertEquals("331B04.B", container2.getLocSlot());

            // IDLE  at ROW message
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            // Same end slots as the basic scenario: container 1 in 305A16.A and container 2 in
            // 303A16.A, read through the references fetched before the drop.
            assertEquals("305A16.A", container1.getLocSlot());
            assertEquals("303A16.A", container2.getLocSlot());
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The CHE must end IDLE.
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }
      }.initAndExecute();
   }

    // Runs through the class-level @Test. It stops after the second lift: work instruction 2 is
    // undispatched between the two lifts, and the second lift is then expected to be handled as a
    // rehandle of TEST0000002 rather than completing the twin. No drive laden or drop follows.
    public void testStraddleWorkPartialTwinLiftUndispatchedWorkInstruction() {
      new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();

            // Same start slots and plan checks as the basic scenario.
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            // Both work instructions are prepared as twins and, in assertReceiveJob, dispatched
            // together, so the undispatch below acts on a pair that is already assigned.
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);

            // Runs after the partial lift, while the CHE holds TEST0000001 on
            // FORM_PARTIAL_TWIN_LIFT, and removes work instruction 2 from its CHE work assignment
            // through the static helper below.
            undispatchWorkInstruction(_workInstructionKeyHolder2, context);

            // The next lift of TEST0000002 is then checked against the rehandle outcome.
            assertLiftSecondOfTwin(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Both work instructions are dispatched; only later is the second one undispatched.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // The direct reply to the drive must be FORM_EMPTY_AT_ORIGIN.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

            // After arriving, TEST0000001 is FWD and job[1] and TEST0000002 is AFT, the layout the
            // two lifts use.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
            // The partial-lift message still names TEST0000002 as remaining, since the undispatch
            // happens only after this step.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                                              inContext);

            // Partial twin lift form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            // Both containers are still listed before the undispatch.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
            // Assert the move count and moveStage
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // Count 2 and PLANNED, as in the basic scenario.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='PLANNED']", inContext);
         }

         /**
          * Partial twin lift, second of twin.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
            // Lifts TEST0000002 with the same request as the basic scenario; since its work
            // instruction was undispatched, the reply must instead report it as a lifted rehandle.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331B04.B' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
            // Rehandle lift message
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted rehandle(s) TEST0000002')]",
                                              inContext);
            // Rehandle lift form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']", inContext);
            // The rehandle form lists TEST0000002, the container just lifted.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
            // Assert the carry is a SHFT job
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//job[@MVKD='SHFT']", inContext);
            // Assert the work assignment status
            WorkInstruction workInstruction1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            // Work instruction 1 keeps its CHE work assignment after the rehandle.
            assertNotNull(workInstruction1);
            assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());
            WorkInstruction workInstruction2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(workInstruction2);
            // Work instruction 2 must have no CHE work assignment, consistent with the undispatch
            // done before this lift.
            assertNull("WA should not have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
         }
      }.initAndExecute();
    }

    // Also runs through the class-level @Test. It repeats the swapped-lift flow, with the drive's
    // reply checked for 'No Error', the twin side flags asserted after the swap, and a failure
    // message on the final slot assertions.
    public void testStraddleWorkPartialTwinLiftCorrectedPayload() {
      new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            // Setup is identical to the swap test, so the replies differ from it only through the
            // extra checks.
            IEcn4Context context = inBootstrap.getContext();
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            // Full step sequence through the drop, unlike the undispatch test.
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);
            assertLiftSecondOfTwin(context);
            assertDriveLadenToRow(context);
            assertCompleteSingleContainer(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Dispatches both work instructions together.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // The direct reply to the drive must contain 'No Error'; the arrival form is read by
            // the poll that follows.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

            // Empty AT ROW message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            // After arriving, TEST0000001 is FWD and job[1] and TEST0000002 is AFT.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            // Lifts TEST0000001 at JPOS='AFT', opposite to the FWD it was shown on, starting the
            // swap.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='AFT' />" +
                "  </che>" +
                "</message>";
            // The partial-lift message is unchanged by the unexpected side.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                                              inContext);

            // LIFT_PARTIAL_TWIN message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            // Both containers are still listed after the first lift.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
            // Assert the move count and moveStage
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // Count 2 and PLANNED before the second lift.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='PLANNED']", inContext);
         }

         /**
          * Partial twin lift, second of twin.  This really isn't lifting a partial twin anymore for the CHE.
          * After the lift, it is close enough to laden and can go to drive twin.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
            // Lifts TEST0000002 at JPOS='FWD', completing the swap.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331B04.B' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
            // The second lift is accepted without error.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);

            // Laden to destination form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            // Verify the swapped job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='AFT' ]", inContext);
            // Trace as in the swap test: after AFT then FWD, TEST0000002 becomes job[1] at FWD and
            // TEST0000001 is AFT.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000002']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='FWD' ]", inContext);
            // Assert the twin carry status
            WorkInstruction workInstruction1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction1);
            // Although the polls show TEST0000001 at AFT and TEST0000002 at FWD, the side flags
            // expected here are isTwinCarryFwd for work instruction 1 and isTwinCarryAft for work
            // instruction 2, the sides shown after the drive.
            assertTrue(workInstruction1.isTwinCarryFwd());
            assertTrue(workInstruction1.getTwinIntendedCarry());
            assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());
            WorkInstruction workInstruction2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(workInstruction2);
            assertTrue(workInstruction2.isTwinCarryAft());
            // Both intended-carry flags stay set after the swap.
            assertTrue(workInstruction2.getTwinIntendedCarry());
            assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
         }

         private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            // The direct reply to the drive must contain 'No Error'.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'No Error')]", inContext);
            // Laden at destination form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            // Verify the swapped job positions
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='AFT' ]", inContext);
            // TEST0000002 stays job[1] through the drive.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000002']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='FWD' ]", inContext);
         }

        // Drops with 303A16.A at FWD and 305A16.A at AFT, pairing each slot with the side its
        // container now reports.
        private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='FWD' />" +
                "    <position PPOS='305A16.A' JPOS='AFT' />" +
                "  </che>" +
                "</message>";

            Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container1);
            // Lift slots are confirmed before the drop.
            assertEquals("331A04.A", container1.getLocSlot());
            Container container2 = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container2);
            assertEquals("331B04.B", container2.getLocSlot());

            // IDLE  at ROW message
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            // The first argument is the failure message, so a mismatch names the getter that
            // disagreed; trace: container 1 at AFT lands in 305A16.A (AFT), container 2 at FWD
            // lands in 303A16.A (FWD).
            assertEquals("container1.getLocSlot()", "305A16.A", container1.getLocSlot());
            assertEquals("container2.getLocSlot()", "303A16.A", container2.getLocSlot());
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The CHE must end IDLE.
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }
      }.initAndExecute();
    }

     /**
     * Partial twin lift followed by lifting the first container as a single, which detwins the pair.
     */
    @Test
   public void testStraddleWorkPartialTwinLiftDetwin() {
      // Runs under DEFAULT_MULE_TEST instead of DEFAULT. After the partial twin lift the CHE lifts
      // the same container again as a single, and the work shrinks to one carry of TEST0000001
      // that is dropped in a slot outside the twin plan.
      new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            // The pair is prepared and dispatched as twins, so the detwin below starts from a
            // two-container work.
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);
            // Replaces the second-of-twin lift used in the other tests.
            assertLiftSingleToDetwin(context);
            assertDriveLadenToRow(context);
            assertCompleteSingleContainer(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Both work instructions are dispatched; work instruction 2 is expected to lose its
            // assignment later.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // The direct reply to the drive must be FORM_EMPTY_AT_ORIGIN.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

            // After arriving, TEST0000001 is FWD and job[1] and TEST0000002 is AFT.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='FWD' />" +
                "  </che>" +
                "</message>";
            // The partial lift behaves as in the basic scenario.
            assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(., 'Lifted TEST0000001, proceed to lift remaining TEST0000002')]",
                                              inContext);

            // Partial twin lift form
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
            // Assert the move count and moveStage
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='2']", inContext);
            // Count 2 and PLANNED before the detwin lift.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@moveStage='PLANNED']", inContext);
         }

         /**
          * Lift the same container in the single slot.  But this is a detwin operation, where the container is
          * moving from one slot to another.  If that happens, the twin flags get cleared.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertLiftSingleToDetwin(IEcn4Context inContext) throws Exception {
            // Same slot 331A04.A as the partial lift, but with SPOS='2' and JPOS='CTR' instead of
            // SPOS='T' and a FWD or AFT side.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='2'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            // The direct reply must already be FORM_LADEN_TO_DEST, so the CHE goes laden without
            // lifting TEST0000002.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

            // Only one carry to represent the move from twin to single
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
            // TEST0000001 stays job[1], now at CTR; with count 1 below, the work holds a single
            // carry.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            // Assert the moveCount
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='1']", inContext);
            // Assert that the twin intended carried are cleared.
            WorkInstruction workInstruction1 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction1);
            // Neither side flag may remain set; the || makes the assertion fail if either FWD or
            // AFT is still true.
            assertFalse(workInstruction1.isTwinCarryFwd() || workInstruction1.isTwinCarryAft());
            // The intended-carry flag is cleared as well.
            assertFalse(workInstruction1.getTwinIntendedCarry());
            // Check that the assignment is still normal
            assertNotNull("WA should still have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

            WorkInstruction workInstruction2 = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
            assertNotNull(workInstruction2);
            // The companion loses its side flags and, below, its intended-carry flag, not only the
            // lifted one.
            assertFalse(workInstruction2.isTwinCarryFwd() || workInstruction2.isTwinCarryAft());
            assertFalse(workInstruction2.getTwinIntendedCarry());
            // Check that WI2 is no longer assigned
            assertNull("WA should not have WI2 anymore", workInstruction2.getWorkExecution().getCheWorkAssignment());
         }

         private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            // The drive is checked for FORM_LADEN_AT_DEST, then CTR, job[1] and count 1 are
            // confirmed again.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='CTR']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            // Count stays 1 after the drive.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work[@count='1']", inContext);
         }

        // Drops the single container at 331C01.A with JPOS='CTR', a slot outside the twin plan;
        // only container 1 is checked.
        private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='331C01.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";

            Container container1 = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container1);
            // Before the drop container 1 is still in its lift slot.
            assertEquals("331A04.A", container1.getLocSlot());

            // IDLE  at ROW message
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            // The same reference now reports 331C01.A, the slot named in the drop.
            assertEquals("331C01.A", container1.getLocSlot());
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The CHE must end IDLE after the single drop.
            assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
         }
      }.initAndExecute();
    }

    // The CHE scale attributes are not set here; weights arrive through separate updateUnitWeight
    // requests after each lift. The test ends with the CHE laden, without a drive or drop.
    @Test
    public void testStraddleWorkPartialTwinLiftGrossWeightExtension() {
      new CacheTemplate(TestConfiguration.DEFAULT) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            // Same setup as the basic scenario.
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertPartialTwinLift(context);
            // Each weight update follows the lift of the container it weighs, FWD after the first
            // lift and AFT after the second.
            assertReceiveContainerWeightUpdateFwd(context);
            assertLiftSecondOfTwin(context);
            assertReceiveContainerWeightUpdateAft(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Both work instructions are dispatched together.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // Only the form is checked after the drive; container order is not checked in this
            // test.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
         }

         /**
          * Partial twin lift.  Don't provide the second Container.
          *
          * @param inContext
          * @throws Exception
          */
         private void assertPartialTwinLift(IEcn4Context inContext) throws Exception {
            // The partial lift carries QWGT='285' on the FWD position.
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='FWD' QWGT='285'/>" +
                "  </che>" +
                "</message>";
            // Only the form is checked, so the lift with a weight is expected to leave the CHE on
            // FORM_PARTIAL_TWIN_LIFT.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_PARTIAL_TWIN_LIFT']", inContext);
         }

         // Sends an updateUnitWeight action naming only the carry side FWD and weight 145, with an
         // empty PPOS, so the side is the only locator given for the container.
         private void assertReceiveContainerWeightUpdateFwd(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='updateUnitWeight'>" +
                "       <position JPOS='FWD' PPOS='' QWGT='145'/>" +
                "  </che>" +
                "</message>";
            Container container = getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
            assertNotNull(container);
            // Before the update the yard-measured weight must read 0 even though the lift sent
            // QWGT='285', so the test expects only the updateUnitWeight request to set it; the
            // helper below then expects the published weight as the string 145.0.
            assertEquals("Weight should be zero now", 0L, container.getWeightYardMeasured().longValue());
            // This looks a bit complicated, because it has to subscribe to the outbound XPS message
            verifyContainerWeightUpdate(inContext,inputMsg, "145.0", "/message[@formId='FORM_PARTIAL_TWIN_LIFT']",_containerNaturalKey1);
            // Now check that the Che state is good
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The weight update must leave the CHE on EMPTY_AT_ROW, and the helper call above
            // required the reply to keep FORM_PARTIAL_TWIN_LIFT, so a weight update does not move
            // the partial lift forward.
            assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
         }

         private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331B04.B' JPOS='AFT' QWGT='285'/>" +
                "  </che>" +
                "</message>";
            // Second lift at AFT with QWGT='285'; the direct reply must be FORM_LADEN_TO_DEST.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            // These absolute paths require both containers under /message/che/work/job, so both
            // sit in the same laden work.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message/che/work/job/container[@EQID='TEST0000002']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message/che/work/job/container[@EQID='TEST0000001']", inContext);

         }

         // The AFT update carries 152 for the second container.
         private void assertReceiveContainerWeightUpdateAft(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='updateUnitWeight'>" +
                "       <position JPOS='AFT' PPOS='' QWGT='152'/>" +
                "  </che>" +
                "</message>";
            Container container = getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
            assertNotNull(container);
            // TEST0000002 must also read 0 before its update, although its lift sent QWGT='285'.
            assertEquals("Weight should be zero now", 0L, container.getWeightYardMeasured().longValue());
            // This looks a bit complicated, because it has to subscribe to the outbound XPS message
            verifyContainerWeightUpdate(inContext,inputMsg, "152.0", "/message/che/displayMsg[@msgID='0']", _containerNaturalKey2);
            // After the weight reply, a poll confirms the CHE is still on FORM_LADEN_TO_DEST.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            // Now check that the Che state is good
            Che che = getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
            assertNotNull(che);
            // The CHE job step must be LADEN_TO_ROW after the update, so the weight update neither
            // advances nor resets the laden step.
            assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
         }
      }.initAndExecute();
    }

    /**
     * Tests a twin lift where the CHE lifts one container and not the other.
     */
   @Test
   public void testStraddleWorkFlowLiftSingleInsteadOfTwin() {
      // Runs under DEFAULT_MULE_TEST. Only work instruction 1 is dispatched although both are
      // prepared as twins; the middle steps use sendRequest without checks, and only the drop's
      // FORM_IDLE reply is asserted.
      new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();

            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
            assertContainerPlan(_containerNaturalKey1, true, context);
            DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
            assertContainerPlan(_containerNaturalKey2, true, context);
            // Both are prepared as twins, so the single dispatch below leaves the CHE with one
            // half of a planned pair.
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);
            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertLiftSingleInsteadOfTwinContainers(context);
            assertDriveLadenToRow(context);
            assertDropContainer(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // The list holds only holder 1, so the CHE receives just TEST0000001 and the polls
            // below check only that container.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);
            // Drive empty FROM row message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
         }

         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
            // Drives to PPOS '331A'; the reply is not checked.
            sendRequest(inputMsg, inContext);
         }

         private void assertLiftSingleInsteadOfTwinContainers(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L' SPOS='T'>" +
                "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            // SPOS='T' is sent as in the twin lifts, but with JPOS='CTR' and one position; the
            // reply is not checked.
            sendRequest(inputMsg, inContext);
         }

         private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
            // Drives laden to PPOS '303A'; the reply is not checked.
            sendRequest(inputMsg, inContext);
         }

         private void assertDropContainer(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='720' action='D'>" +
                "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
            // The single drop at 303A16.A with JPOS='CTR' must bring the CHE to FORM_IDLE, the
            // only assertion on the RDT flow in this test.
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
         }
      }.initAndExecute();
    }

     /**
      * Test scenario where the container discharged is part of a twin, but it is discharged as a single.
      * In this case, the superfluous twin gets removed from the work assignment.
      */
    @Test
    public void testStraddleWorkFlowSingleInsteadOfTwin() {
      // Uses the DPWA_LOCAL_WS_DISCHARGE configuration and the D1 and D2 key holders, with no
      // container positions set first. The discharge of one container is reported through a bento
      // EcEvent rather than an RDT request.
      new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
         @Override
         protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
            IEcn4Context context = inBootstrap.getContext();

            // Destinations are 303A16.A and 303A15.A.
            WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
            // Applies prepareVesselDischargeTwins to the same pair of holders with 1L, after the
            // twin work instructions are prepared.
            WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);

            assertLogin(context);
            assertBecomeAvailable(context);
            assertReceiveJob(context);
            assertDriveEmptyToRow(context);
            assertSingleDischargeInsteadOfTwin(context);
         }

         private void assertLogin(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
            // Login reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
            // Availability reply not inspected.
            sendRequest(inputMsg, inContext);
         }

         private void assertReceiveJob(IEcn4Context inContext) throws Exception {
            // Dispatching step here should get suppressed on the RDT side, but it should be visible
            // in DomainModel.
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
            assertNotNull(workInstruction);

            DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
            // Both D holders are dispatched together, so the work assignment contains both before
            // the event.
            dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);
            // Drive empty to origin message
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002']", inContext);
         }

         // Drives to PPOS 'K31', the same string later sent as eventChe.
         private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
            @Language("XML")
            String inputMsg =
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='K31'/>" +
                "  </che>" +
                "</message>";
            // twin container message
            assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
            // The twin layout, TEST0000001 FWD and first, TEST0000002 AFT, must be in place before
            // the discharge event is sent.
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000001'][@JPOS='FWD' ]", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//work/job[1]/container[@EQID='TEST0000001']", inContext);
            assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                              "  <che CHID='720'/>" +
                                              "</message>",
                                              "//container[@EQID='TEST0000002'][@JPOS='AFT' ]", inContext);
         }

          /**
           * Test discharging the twins as singles.  A discharge of one Container should remove the other from the
           * work assignment.
           */
          private void assertSingleDischargeInsteadOfTwin(IEcn4Context inContext) throws Exception {
            // Create and fill our bento node object
            //
            BentoNode requestNode = new BentoNode("EcEvent");

            // Event type. What type of event are we processing?
            requestNode.addString("eventType", "vesselDischarge");

            // The vital time of the event
            requestNode.addInstant("eventTime", new Date());

            // Create the event subjects bento node. There may be one or
            // many subjects since this is a yard operation and
            // we will specify the lane numbers for each event subject.
            //
            requestNode.addString("eventChe", "K31");
            // Builds EcEvent, then eventSubjects, then one eventSubject; only TEST0000001 is
            // listed, with lane '1', so the event reports a single container of the twin.
            BentoNode subjectsNode = new BentoNode("eventSubjects");
            BentoNode subjectNode = new BentoNode("eventSubject");
            subjectNode.addString("eventEquipment", "TEST0000001");
            subjectNode.addString("eventLane", "1");
            subjectsNode.addChildNode(subjectNode);
            requestNode.addChildNode(subjectsNode);

            // Send the message to our request processor implementation.
            //
            IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
            // The request node is wrapped by BentoNodeEnvelope.fromMessage with 20010, handled by
            // an EcEventMessageProcessor bound to this context, and the response node is taken
            // back out of the returned envelope.
            BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();

            // Make sure we got a successful result
            //
            assertEquals("response", responseNode.getName()); // every response starts with a common root

            // The response node is then handed to BentoMessageAssert.assertSuccessResponse.
            BentoMessageAssert.assertSuccessResponse(responseNode);

            // Make sure the designated carry is still in the work assignment
            WorkInstruction workInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
            assertNotNull(workInstruction);
            // The assignment is read from D1's work execution and kept final so both anonymous
            // read actions below can capture it; each membership check runs inside an action's run
            // method, started by execute().
            final WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
            new AbstractReadAction<Void>(inContext) {
               @Override
               protected void run(ActionResult<Void> inResult) {
                  // D1, the container named in the event, must still be in the assignment.
                  assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
               }
            }.execute();

            // and that the companion is no longer in it
            WorkInstruction companionWorkInstruction = getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
            // The companion D2 must still exist as a domain object.
            assertNotNull(companionWorkInstruction);
            new AbstractReadAction<Void>(inContext) {
               @Override
               protected void run(ActionResult<Void> inResult) {
                  // D2 must no longer be contained in the same assignment after the single
                  // discharge.
                  assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
               }
            }.execute();
         }
      }.initAndExecute();
    }

    // Looks up the work instruction through the key holder, follows its work execution to the CHE
    // work assignment, and passes both to EcOperations to undispatch it. The assignment is read
    // first because the undispatch call takes both the assignment and the instruction.
    private static void undispatchWorkInstruction(IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey, IEcn4Context inContext) throws Ecn4Exception {
      WorkInstruction workInstructionToUndispatch = getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
      // The work instruction must exist; the Java assert checks this only when assertions are
      // enabled, otherwise a null lookup fails at the next line.
      assert workInstructionToUndispatch != null;
      WorkAssignment workAssignment = workInstructionToUndispatch.getWorkExecution().getCheWorkAssignment();
      new EcOperations(inContext).undispatchWorkInstruction(workAssignment, workInstructionToUndispatch);
   }

   // Registers a listener on the context's bento publisher, sends the request and checks the reply
   // with the given XPath, then removes the listener. For each published node the listener
   // compares containerEqId with the key's toString() and yardMeasuredWeight with the expected
   // text, for example QWGT='145' is expected to publish 145.0.
   private void verifyContainerWeightUpdate(IEcn4Context inContext, String inInputMsg, String inExpectedWeight,
                                                   String inXpath, final ContainerNaturalKey inContainerNaturalKey) throws IOException, SAXException, XpathException {
            //
            // Subscribe to the outbound bento events to check the published container weight
            //
            IBentoEventListener testListener = new IBentoEventListener() {
                  @Override
                  public void put(BentoNode inBentoNode) {
                     // The container id is compared as a string against the key's toString().
                     assertEquals(inContainerNaturalKey.toString(), inBentoNode.getString(XPS_CONTAINER_EQID));
                     // The weight is compared as text, so 145 and 145.0 are different values here.
                     assertEquals(inExpectedWeight, inBentoNode.getString(YARD_MEASURED_WEIGHT));
                  }
               };
            // Registration must happen before the request so events published while it is handled
            // reach the listener.
            inContext.getBentoPublisher().addBentoEventListener(testListener);
            // Send it.  This should invoke the callback above before it returns
            assertMessageRequestResponseXPath(inInputMsg, inXpath, inContext);
            //
            // Remove our test listener from the publisher
            //
            inContext.getBentoPublisher().removeBentoEventListener(testListener);
         }

    // Key of CHE 720, used by the gross-weight test to set scale attributes; other lookups build
    // CheNaturalKey.get("720") inline.
    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");

    // Natural keys for the two test containers
    private final ContainerNaturalKey _containerNaturalKey1 =ContainerNaturalKey.get("TEST0000001");
    // TEST0000001 and TEST0000002 are the EQID values the XPath checks look for.
    private final ContainerNaturalKey _containerNaturalKey2 =ContainerNaturalKey.get("TEST0000002");

    // Key holders for the work instructions for these Containers
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Holders 1 and 2 serve every test except testStraddleWorkFlowSingleInsteadOfTwin, which uses
    // D1 and D2.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    // Used only by the discharge test.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);

    // Field names read from each published bento node in verifyContainerWeightUpdate.
    private static final String XPS_CONTAINER_EQID = "containerEqId";
    private static final String YARD_MEASURED_WEIGHT = "yardMeasuredWeight";

}
