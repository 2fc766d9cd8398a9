/*
 * Moves a truck through the stages of a two-container move by sending XML form messages, then
 * sends a Bento che reset with the ABANDON_JOB style and checks the truck's JobStepStatus. Each
 * test builds an anonymous CacheTemplate whose execute prepares two moves, turns the listed ches
 * into logged-in, available trucks, and calls its step methods in a fixed order. The empty-leg
 * tests expect the reset to clear 720's work assignment and leave it IDLE. The laden-leg tests
 * expect the job step to stay unchanged. Laden tests also set che 721 up as an RMG that places
 * TEST0000001 on 720.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests a truck abandoning its job at the different steps of a move.
 */

@Test(groups = "xmlrdt")
public class TruckAbandonJobSaTestSuite extends AbstractXmlRdtCommandFormIdTest {



    /**
     * Empty-to-origin case: the reset is sent while 720 is still on its way to the pickup row,
     * straight after dispatch. It must leave the truck IDLE with no current work assignment.
     */
    @Test
    public void testTruckCancelFromEmptyToOriginFlow() {

        // Every template in this class uses TestConfiguration.DEFAULT. Nothing runs until
        // initAndExecute below, and every step receives the context taken from the bootstrap
        // handed to execute.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // This one context is passed to every prepare and assert step, so moves, che
                // fields and logins written by one step are what the following steps read.
                IEcn4Context context = inBootstrap.getContext();
                // Create workflow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                // Two moves are prepared: TEST0000001 from 331A04.C to 303A14.A and TEST0000002
                // from 331A06.C to 303A16.A. Both work instruction keys are later offered to 720
                // together at dispatch.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                // Five ches are set up as available trucks. Of these, only 720 receives any
                // further message in this class.
                prepareTrucks(context, "720", "723", "714", "743", "722");

                // The dispatch must run first so that 720 is in TO_ROW_TO_COLLECT_CNTR before the
                // reset. Otherwise the IDLE check after the reset would not follow an active job.
                assertReceiveJobOn720(context);
                assertCancelJob720(context);
            }

            // Dispatches both work instructions to 720 and expects the FORM_TRUCK_EMPTY_TO_ORIGIN
            // form. It then reads the che by natural key and expects job step
            // TO_ROW_TO_COLLECT_CNTR.
            private void assertReceiveJobOn720(IEcn4Context inContext)
                    throws Exception {
                // The list order puts the first move's key before the second's. The same pair is
                // passed in every test of this class.
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("720"),
                        Arrays.asList(
                                _workInstructionKeyHolder1,
                                _workInstructionKeyHolder2
                        ),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // getCheECState().getJobStepStateEnum() is the value every step in this class
                // checks to tell which leg of the move 720 is on.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Captures 720's natural key and short id and sends the ABANDON_JOB reset through
            // Bento. It then reads the che again and expects no current work assignment and the
            // IDLE job step.
            private void assertCancelJob720(IEcn4Context inContext)
                    throws Exception {

                Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(cheBefore);

                // getCheId() is narrowed with shortValue() because the Bento request stores cheId
                // with addShort.
                resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // On the empty leg the reset must remove the work assignment, not only change the
                // job step; both are asserted.
                assertNull(che.getCurrentWorkAssignment(inContext));
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Runs the template. The step methods above belong to this anonymous class and are called
        // only from its execute.
        template.initAndExecute();
    }


    /**
     * Empty-at-origin case: 720 first reports arrival at 331A04.C, which moves it to
     * AT_ROW_TO_COLLECT_CNTR. The reset from there must still end in IDLE with no work assignment.
     */
    @Test
    public void testTruckCancelFromEmptyAtOriginFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Create workflow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                // Must follow the dispatch step, because the arrival message carries formId
                // FORM_TRUCK_EMPTY_TO_ORIGIN, the form the dispatch left on 720.
                assertDrive720EmptyToRow(context);
                assertCancelJob720(context);
            }

            private void assertReceiveJobOn720(IEcn4Context inContext)
                    throws Exception {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("720"),
                        Arrays.asList(
                                _workInstructionKeyHolder1,
                                _workInstructionKeyHolder2
                        ),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Sends a type 2630 message on FORM_TRUCK_EMPTY_TO_ORIGIN with action B at 331A04.C
            // for 720 and expects FORM_TRUCK_EMPTY_AT_ORIGIN back. It then checks the following
            // short 2609 replies for TEST0000002 and two positions.
            private void assertDrive720EmptyToRow(IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                // The position 331A04.C is the origin given to prepareMove for TEST0000001, the
                // first work instruction in the dispatch list.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                // The same short request for 720 is sent once per XPath because
                // assertMessageRequestResponseXPath takes a single expression per call.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);
                // 331A06.C is the origin of the second move and 303A14.A the destination of the
                // first, so one reply holds positions from both prepared moves.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='331A06.C']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//position[@PPOS='303A14.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // AT_ROW_TO_COLLECT_CNTR is the state the reset starts from in this test.
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }


            // Same reset and expectations as in the empty-to-origin test, now starting from
            // AT_ROW_TO_COLLECT_CNTR.
            private void assertCancelJob720(IEcn4Context inContext)
                    throws Exception {


                Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(cheBefore);

                resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertNull(che.getCurrentWorkAssignment(inContext));
                // Reaching IDLE from the at-row state shows the reset does not depend on whether
                // the truck has arrived at the pickup row.
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }



        };
        template.initAndExecute();
    }


    /**
     * Laden-to-dest case: 721 lifts TEST0000001 onto 720, and 720 leaves the origin row laden. The
     * reset sent during that leg is expected to leave the job step at TO_ROW_TO_DROP_CNTR.
     */
    @Test
    public void testTruckCancelLadenToDestFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Create workflow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                // 721 must be an RMG with its job list open before it can pick TEST0000001. 720
                // must already be waiting at the row before the container is placed on it, so
                // these calls keep this order.
                prepareLiftRmgChe721(context);
                pickLiftJobOnRmgChe721(context);
                // placeContainerOn720 is shared by all laden tests and lives outside the template.
                // After it, 720 is still AT_ROW_TO_COLLECT_CNTR, and only the next step moves it
                // to the drop leg.
                placeContainerOn720(context);
                assertDrive720LadenToRow(context);
                assertCancelJob720(context);
            }

            private void assertReceiveJobOn720(IEcn4Context inContext)
                    throws Exception {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("720"),
                        Arrays.asList(
                                _workInstructionKeyHolder1,
                                _workInstructionKeyHolder2
                        ),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Unlike the empty-at-origin test, this version checks that the follow-up replies name
            // both containers, TEST0000001 and TEST0000002, rather than positions.
            private void assertDrive720EmptyToRow(IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                // The reply form, not the job step, is checked first, so a wrong form fails here
                // before the che is read.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Logs 721 in and marks it available, then sends a FORM_JOB_LIST message from 721 with
            // action A and container TEST0000001. It expects FORM_DISPATCH, then a short 2609
            // reply for 721 that names the same container.
            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg721 =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                loginEquipment("721", inContext);
                becomeAvailableTruckEquipment("721", inContext);

                // formId FORM_JOB_LIST matches the form left on 721 by joblistRMG inside
                // prepareLiftRmgChe721, which runs just before this method.
                assertMessageRequestResponseXPath(inputMsg721,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

            }

            // Sends the departure from the origin (formId FORM_TRUCK_EMPTY_AT_ORIGIN, action B at
            // 331A04.C). It expects FORM_TRUCK_LADEN_TO_DEST and TEST0000001 on 720, then job step
            // TO_ROW_TO_DROP_CNTR.
            private void assertDrive720LadenToRow(IEcn4Context inContext)
                    throws Exception {

                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                // The formId FORM_TRUCK_EMPTY_AT_ORIGIN is the form placeContainerOn720 checked on
                // 720, so this step must come after the container is placed.
                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                // A later short request for 720 must return the same laden form, not only the
                // reply to the departure message.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Here the reset must leave the laden step in place. The assertion expects
            // TO_ROW_TO_DROP_CNTR and, unlike the empty-leg tests, does not check the work
            // assignment.
            private void assertCancelJob720(IEcn4Context inContext)
                    throws Exception {

                Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(cheBefore);

                resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

    /**
     * Laden-at-dest case: 720 goes on from the laden leg to report arrival at 303A14.A. The reset
     * sent there is expected to leave AT_ROW_TO_DROP_CNTR unchanged.
     */
    @Test
    public void testTruckCancelLadenAtDestFlow() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Create workflow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                prepareTrucks(context, "720", "723", "714", "743", "722");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                assertDrive720LadenToRow(context);
                assertCancelJob720(context);
            }

            private void assertReceiveJobOn720(IEcn4Context inContext)
                    throws Exception {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("720"),
                        Arrays.asList(
                                _workInstructionKeyHolder1,
                                _workInstructionKeyHolder2
                        ),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // This variant checks only the FORM_TRUCK_EMPTY_AT_ORIGIN reply and the job step,
            // without the follow-up container checks used in the other laden tests.
            private void assertDrive720EmptyToRow(IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg721 =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                loginEquipment("721", inContext);
                becomeAvailableTruckEquipment("721", inContext);

                assertMessageRequestResponseXPath(inputMsg721,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

            }

            // Runs both laden moves: the departure from 331A04.C, which yields
            // FORM_TRUCK_LADEN_TO_DEST, and then arrival at 303A14.A, which yields
            // FORM_TRUCK_LADEN_AT_DEST. 303A14.A is the destination given to prepareMove for
            // TEST0000001.
            private void assertDrive720LadenToRow(IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                // This message must carry the formId FORM_TRUCK_LADEN_TO_DEST that the departure
                // left on 720, so it cannot be sent before the first message.
                String inputMsg2 =
                        "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='303A14.A'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg2,
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
                // TEST0000001 is still expected on 720 at the destination, so arriving does not by
                // itself drop the container.
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // AT_ROW_TO_DROP_CNTR is the state the reset starts from, and the only state this
                // test's cancel step accepts afterwards.
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Same reset call as in the other tests. The assertion expects the arrival step to
            // survive it unchanged.
            private void assertCancelJob720(IEcn4Context inContext)
                    throws Exception {

                Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(cheBefore);

                resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }


    /**
     * Same laden-to-dest flow with only 720 set up as a truck. After the reset, 720 is logged in
     * and marked available again as the final steps.
     */
    @Test
    public void testTruckCancelLadenToDestFlowWithChassis() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Create workflow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A", context);
                // Only 720 goes through prepareTrucks here. 721 is still set up separately by
                // prepareLiftRmgChe721 later in execute.
                prepareTrucks(context, "720");

                assertReceiveJobOn720(context);
                assertDrive720EmptyToRow(context);
                prepareLiftRmgChe721(context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOn720(context);
                assertDrive720LadenToRow(context);
                assertCancelJob720(context);
                // These two calls come after the reset. The only checks they make are the non-null
                // replies asserted inside the helpers.
                loginEquipment("720", context);
                becomeAvailableTruckEquipment("720", context);
            }

            private void assertReceiveJobOn720(IEcn4Context inContext)
                    throws Exception {
                assertFormAfterDispatchXpath(
                        CheNaturalKey.get("720"),
                        Arrays.asList(
                                _workInstructionKeyHolder1,
                                _workInstructionKeyHolder2
                        ),
                        "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']",
                        inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDrive720EmptyToRow(IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void pickLiftJobOnRmgChe721(IEcn4Context inContext) throws Exception {
                String inputMsg721 =
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                                "  <che CHID='721' action='A'>" +
                                "    <container EQID='TEST0000001'/>" +
                                "  </che>" +
                                "</message>";
                loginEquipment("721", inContext);
                becomeAvailableTruckEquipment("721", inContext);

                assertMessageRequestResponseXPath(inputMsg721,
                        "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='721'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

            }

            private void assertDrive720LadenToRow(IEcn4Context inContext)
                    throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
                                "  <che CHID='720' action='B'>" +
                                "    <position PPOS='331A04.C'/>" +
                                "  </che>" +
                                "</message>";

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);
                assertMessageRequestResponseXPath(
                        "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                        "//container[@EQID='TEST0000001']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            private void assertCancelJob720(IEcn4Context inContext)
                    throws Exception {


                Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(cheBefore);

                resetCheMessageInBento(inContext, cheBefore.getNaturalKey().value(), cheBefore.getCheId().shortValue());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }



    /**
     * Shared by the laden tests. 721 sends action C for TEST0000001 with position NO_SLOT, CHID
     * 720 and JPOS FWD, and must get FORM_JOB_LIST back. Three short 2609 requests for 720 must
     * then show FORM_TRUCK_EMPTY_AT_ORIGIN and both containers.
     */
    private void placeContainerOn720(IEcn4Context inContext) throws Exception {
        String inputMsg =
                "<message type='2630' MSID='8'>" +
                        "  <che CHID='721' action='C'>" +
                        "    <container EQID='TEST0000001'>" +
                        "      <position PPOS='NO_SLOT' CHID='720' JPOS='FWD'  />" +
                        "    </container>" +
                        "  </che>" +
                        "</message>";

        // The FORM_JOB_LIST reply is to 721, the che that sent the message. The checks on 720's
        // side follow through separate requests.
        assertMessageRequestResponseXPath(inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000002']", inContext);
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>  <che CHID='720'/></message>",
                "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        // The job step is still AT_ROW_TO_COLLECT_CNTR after placement. In these tests it changes
        // only when 720 departs in assertDrive720LadenToRow.
        assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * For each id in order, looks the che up, sets its kind and operating mode to TRUCK, then logs
     * it in and makes it available. With no ids the loop does nothing. A missing che fails
     * assertNotNull before its fields are written.
     */
    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Fields are written by name through Ecn4Util.setValue as the enum ordinal widened to
            // long, so reordering CheKind or CheOperatingMode changes the stored value. Both are
            // set before the login and availability messages for that che are sent.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
       }
    }


    /**
     * Turns 721 into an RMG in REQUIRE_HANDLER mode, then logs it in, makes it available and opens
     * its job list. The che's short name is used as CHID in each message.
     */
    private void prepareLiftRmgChe721(@NotNull IEcn4Context inContext) throws Exception {
        Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("721"), inContext);
        assertNotNull(liftChe);
        Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
        Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        loginRMG(inContext, liftChe.getShortName());
        becomeAvailableRMG(inContext, liftChe.getShortName());
        // The job list must be open here because pickLiftJobOnRmgChe721 later sends its action
        // with formId FORM_JOB_LIST.
        joblistRMG(liftChe.getShortName(), inContext);
    }

    /**
     * Sends the same login message as any other che; the RMG setup differs only in its
     * availability message.
     */
    private void loginRMG(IEcn4Context inContext, String inCheId) {
        loginEquipment(inCheId, inContext);
    }

    /**
     * Sends a type 2632 message on FORM_UNAVAILABLE with AVAL='A' for the given CHID. Unlike the
     * truck version, it carries no TRAL attribute.
     */
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        // Only a non-null reply is asserted, not its form, so a rejected availability change would
        // not fail here.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Asks for the job list of the given che and expects FORM_JOB_LIST. It then sends the short
     * 2609 request and expects FORM_JOB_LIST again.
     */
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(
                inputMsg,
                "/message[@formId='FORM_JOB_LIST']", inContext);

        // The id is concatenated into the XML as is, so it must be a plain id without quotes or
        // angle brackets.
        String clientPing = "<message type='2609'  MSID='8'>  <che CHID='" + inCheID + "'/></message>";
        assertMessageRequestResponseXPath(
                clientPing,
                "/message[@formId='FORM_JOB_LIST']", inContext);

    }

    /**
     * Sends a type 2632 message on FORM_LOGIN with AVAL='L', pool UNASSIGNED and LOGN 1234 for the
     * given CHID. The id is concatenated into the XML as is.
     */
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        // sendRequest returns the reply as a JDOM Document. Only its presence is checked.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Same shape as the login, but on FORM_TRUCK_UNAVAILABLE with AVAL='A' and TRAL='Y' on the che
     * element. prepareTrucks calls it right after loginEquipment for each truck.
     */
    private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg =
                "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='Y'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Builds a CheMessageRequest Bento node, hands it to a new CheResetRequestProcessor for the
     * given context, and logs request and response. It asserts the response is named
     * CheResetResponse and returns the request node, not the response.
     */
    @NotNull
    private static BentoNode resetCheMessageInBento(@NotNull IEcn4Context inContext, String inNaturalKey, short inShortId) {
        // Prepare Bento request
        BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
        // Both the natural key and the short id of the che are sent. Callers take them from the
        // same Che object.
        bentoRequestNode.addString("cheNaturalKey", inNaturalKey);
        bentoRequestNode.addShort("cheId", inShortId);
        bentoRequestNode.addString("cheMessageText", DISPLAY_MESSAGE);
        // The key string is the two work instruction keys from the fields below, -1599022048 and
        // -203975136, joined by a comma in that order.
        bentoRequestNode.addString("workInstructionPKey", "-1599022048,-203975136");
        // cheResetStyle is sent as the ordinal of ABANDON_JOB cast to short, so the value depends
        // on the declaration order of CheResetStyle.
        bentoRequestNode.addShort("cheResetStyle", (short)CheResetStyle.ABANDON_JOB.ordinal());

        // The request is logged before processing, so it is recorded even if the processor throws.
        logBento(bentoRequestNode, "Bento Request");
        
        // Make request
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        // The request is wrapped with BentoNodeEnvelope.fromMessage, and the processor's result is
        // unwrapped with getMessage before the name check.
        BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequestNode, 2)).getMessage();
        logBento(responseNode, "Bento response");

        // Verify result
        assertEquals("CheResetResponse", responseNode.getName());

        // No caller uses this return value. The tests check the reset through the che's state
        // instead.
        return bentoRequestNode;
    }


    /**
     * Converts the node to an XML element, renders it with Ecn4Util.buildString and logs it at
     * INFO with the given label.
     */
    private static void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage) {
        Element element = inBentoRequestNode.toXmlElement();
        String bentoXml = Ecn4Util.buildString(element);
        LOGGER.info(inMessage + ": " + bentoXml);
    }

    private static final Logger LOGGER = Logger.getLogger(TruckAbandonJobSaTestSuite.class);

    /**
     * Container keys passed to prepareMove. The same ids also appear as literals TEST0000001 and
     * TEST0000002 in the XML messages and XPaths, so renaming one requires changing those literals
     * too.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    /**
     * Work instruction keys for the two moves. They are in the same order as the comma-separated
     * workInstructionPKey sent in the reset request and are passed together to the dispatch in
     * each test.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Display text sent as cheMessageText in every reset request.
     */
    private static final String DISPLAY_MESSAGE = "Test Message";
}
