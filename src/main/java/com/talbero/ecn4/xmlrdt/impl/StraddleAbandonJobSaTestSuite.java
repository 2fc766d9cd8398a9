/*
 * Checks what abandoning a straddle carrier's job does at each stage of a self-complete move of
 * container TEST0000001 from 331A04.C to 303A14.A. Each test runs its body inside a CacheTemplate:
 * it plans the move, configures and logs in the carrier through prepareStraddles, then drives it
 * through XPath-checked 2630 form submissions and 2609 polls. Finally assertCancelJob sends an
 * ABANDON_JOB CheMessageRequest through CheResetRequestProcessor and checks both the result code
 * and the carrier's job step. The stage helpers must run in order (receive, drive empty, lift,
 * position update), because each one asserts the job step the previous one left. The container
 * keys and the work instruction key holder are instance fields shared by all helpers.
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
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Arrays;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Checks Cancel/Abandon for straddle jobs
 */
@Test(groups = "xmlrdt")
public class StraddleAbandonJobSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
    @Test
    public void testCancelFromEmptyToOriginFlow()
    {
        // The anonymous subclass supplies the test body through execute, and initAndExecute at the
        // end of the method runs it against the default test configuration; every test below
        // repeats this pattern.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Plans the move of TEST0000001 from 331A04.C to 303A14.A under work instruction
                // -1599022048; the position messages in the helpers report these same two slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                // Must come before assertReceiveJob, because dispatch expects a straddle carrier
                // that is already logged in and available.
                prepareStraddles(context, CHE_720_NK);

                assertReceiveJob(CHE_720_NK, context);

                // Abandoning while the carrier is still driving empty to the origin returns it to
                // IDLE, with Bento result 0.
                assertCancelJob(CHE_720_NK, JobStepStatus.IDLE, 0, context);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testCancelFromEmptyAtOriginFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStraddles(context, CHE_720_NK);

                assertReceiveJob(CHE_720_NK, context);

                // With the carrier at EMPTY_AT_ROW, the abandon still lands on IDLE with result 0.
                assertDriveEmptyToRow(CHE_720_NK, context);

                assertCancelJob(CHE_720_NK, JobStepStatus.IDLE, 0, context);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testCancelFromConfirmContainerFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStraddles(context, CHE_720_NK);

                assertReceiveJob(CHE_720_NK, context);

                assertDriveEmptyToRow(CHE_720_NK, context);

                // Calls this anonymous class's own assertLiftOthers, which reports an unknown
                // slot, so the job stops at confirm-container instead of becoming laden.
                assertLiftOthers(CHE_720_NK, context);

                assertCancelJob(CHE_720_NK, JobStepStatus.IDLE, 0, context);

                // the work instruction should be planned again after the abandon
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                // The move stage is read from the work instruction's WorkExecution; PLANNED here
                // shows the abandon released the execution, not only the carrier.
                WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
                TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);
            }

            // Lifts with SPOS Unknown and PPOS NO_SLOT instead of the origin slot; the server then
            // asks for confirmation with an UNKNOWN option list, and a following poll returns
            // display message 521 until the container is confirmed.
            private void assertLiftOthers(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
                String cheID = inCheNaturalKey.value();
                String inputMsg = "<message type='2630' MSID='6' formId='FORM_EMPTY_AT_ORIGIN'>" +
                        "  <che CHID='" + cheID + "' action='L' SPOS=\"Unknown\">" +
                        "    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']" +
                        "/che/option-list[@type=\"UNKNOWN\" ]", inContext);

                // next form should be blocked till container is confirmed
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message/che/displayMsg[@msgID='521']",inContext);

            }
        };
        template.initAndExecute();
    }


    @Test
    public void testCancelFromLadenToDestFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStraddles(context, CHE_720_NK);

                assertReceiveJob(CHE_720_NK, context);

                assertDriveEmptyToRow(CHE_720_NK, context);

                // From here on the carrier is laden, so it is expected to behave differently when
                // abandoned.
                assertLiftContainer(CHE_720_NK, context);

                // Once laden, the reset returns -1 and the job step stays LADEN_TO_ROW, unlike the
                // empty stages, which fall back to IDLE.
                assertCancelJob(CHE_720_NK, JobStepStatus.LADEN_TO_ROW, -1, context);
            }
        };
        template.initAndExecute();
    }


    @Test
    public void testCancelFromLadenAtDestFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStraddles(context, CHE_720_NK);

                assertReceiveJob(CHE_720_NK, context);

                assertDriveEmptyToRow(CHE_720_NK, context);

                assertLiftContainer(CHE_720_NK, context);

                // Reports arrival at 303A14.A, moving the carrier to LADEN_AT_ROW before the
                // cancel.
                assertReceivePositionUpdateToRow(CHE_720_NK, context);

                // As in the laden-to-destination case, the result is -1 and the job step is left
                // at LADEN_AT_ROW.
                assertCancelJob(CHE_720_NK, JobStepStatus.LADEN_AT_ROW, -1, context);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testCancelFromIdleFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context);

                prepareStraddles(context, CHE_720_NK);

                // No job is dispatched, so the carrier is already idle; the reset still answers 0
                // and leaves it IDLE.
                assertCancelJob(CHE_720_NK, JobStepStatus.IDLE, 0, context);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testCancelFromAutoRehandleFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();

                // Here the planned container starts at 331A04.B, while TEST0000002 is put at
                // 331A04.C, the slot the carrier reports in the drive-empty message below.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.B", _workInstructionKeyHolder1, "303A14.A", context);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.C", context);
                assertContainerPlan(_containerNaturalKey2, false, context);

                prepareStraddles(context, CHE_720_NK);

                // Receiving the job is unaffected by the second container; it still expects
                // FORM_EMPTY_TO_ORIGIN and EMPTY_TO_ROW.
                assertReceiveJob(CHE_720_NK, context);

                // Resolves to this anonymous class's own assertDriveEmptyToRow, whose name hides
                // the outer helper; that version expects the auto-rehandle form instead of
                // FORM_EMPTY_AT_ORIGIN.
                assertDriveEmptyToRow(CHE_720_NK, context);


                // Cancel job and verify should work
                assertCancelJob(CHE_720_NK, JobStepStatus.IDLE, 0, context);

            }

            /**
             * Verifies drive empty to row, which leads to an auto rehandle
             */
            private void assertDriveEmptyToRow(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception
            {
                // Same arrival message as the outer helper, but because TEST0000002 occupies
                // 331A04.C the reply is FORM_AUTO_REHANDLE, and the poll lists TEST0000002 instead
                // of the planned container.
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext); // there should be next form

                assertMessageRequestResponseXPath(
                    "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>",
                    "//container[@EQID='TEST0000002']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey , inContext);
                TestCase.assertNotNull(che);
                // Even with the rehandle form showing, the job step is EMPTY_AT_ROW, the same as
                // after a plain drive to the row, so the cancel below is expected to reach IDLE.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        };

        template.initAndExecute();
    }

    /**
     * Logs in the equipment
     */
    private void loginEquipment(CheNaturalKey inCheNaturalKey, IEcn4Context inContext)
    {
        // Login
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";

        // Logs in with AVAL='L', user 1234 and pool UNASSIGNED; only the presence of a reply
        // document is asserted, not its contents.
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Accepts any number of carrier keys and runs the same configure, login, available sequence on
     * each in turn; an empty call does nothing.
     */
    private void prepareStraddles(IEcn4Context inContext,
                                  CheNaturalKey... inCheNaturalKeys)
    {
        // make sure equipment is ready
        for(CheNaturalKey cheNaturalKey : inCheNaturalKeys)
        {
            // Fails at once if the natural key does not resolve to a carrier in the context.
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
            assertNotNull(che);
            // Fields are written by name through Ecn4Util.setValue, with enums stored as long
            // ordinals, so reordering the CheKind or CheOperatingMode constants changes what is
            // stored here.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            // Both twin flags are cleared, so the carrier is set up to handle one container per
            // move.
            Ecn4Util.setValue(che, "_twinLiftCapable", false);
            Ecn4Util.setValue(che, "_twinCarryCapable", false);

            // Login has to come first, since the availability message that follows is submitted
            // from FORM_UNAVAILABLE by the same user.
            loginEquipment(cheNaturalKey, inContext);

            becomeAvailableEquipment(cheNaturalKey, inContext);
        }
    }

    /**
     * Makes the equipment available
     */
    private void becomeAvailableEquipment(@NotNull CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
        // Repeats the login user and pool but with AVAL='A', switching the logged-in carrier to
        // available.
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "   <che CHID='" + inCheNaturalKey.value() + "'>" +
                "       <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "           <pool name='UNASSIGNED'/>" +
                "       </user>" +
                "     </che>" +
                "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Verifies the equipment receives the job
     */
    private void assertReceiveJob(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws
            Exception
    {
        // Dispatches only _workInstructionKeyHolder1 to the carrier and expects the first form to
        // be FORM_EMPTY_TO_ORIGIN.
        assertFormAfterDispatchXpath(inCheNaturalKey, Arrays.asList(_workInstructionKeyHolder1),
                "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        // Confirms that the server side recorded the dispatch as well as the form: the carrier is
        // now EMPTY_TO_ROW.
        assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }


    /**
     * Verifies drive empty to row
     */
    private void assertDriveEmptyToRow(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws
            Exception
    {
        // Action B with PPOS 331A04.C reports the carrier has arrived at the planned origin slot.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "' action='B'>" +
                "    <position PPOS='331A04.C'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

        // The poll names CHID 720 literally rather than taking it from the key argument, and
        // expects the planned container TEST0000001 to appear in its reply.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                "//container[@EQID='TEST0000001']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Verifies cancel/abandon expectations
     */
    private void assertCancelJob(CheNaturalKey inCheNaturalKey, JobStepStatus inExpectedJobStepStatus,
                                 int inExpectedBentoResult, IEcn4Context inContext)
    {
        // The carrier is read first only to get the natural key and numeric id that the reset
        // request needs.
        Che cheBefore = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(cheBefore);

        // Cancel the job first
        resetCheMessageInBento(cheBefore.getNaturalKey(), cheBefore.getCheId().shortValue(),
                inExpectedBentoResult, inContext);

        // Fetched again after the reset, so the asserted job step is the one left by
        // CheResetRequestProcessor.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        assertEquals(inExpectedJobStepStatus, che.getCheECState().getJobStepStateEnum()); // Cancel job works
    }

    /**
     * Verifies lift container
     */
    private void assertLiftContainer(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception
    {
        // Action L at the origin slot with JPOS CTR reports a single centred lift of the planned
        // container.
        String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "' action='L'>" +
                "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        // A correct lift moves straight on to FORM_LADEN_TO_DEST, unlike the unknown-slot lift,
        // which asks for container confirmation.
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']",inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

    }

    /**
     * Verifies that receive position update
     */
    private void assertReceivePositionUpdateToRow(CheNaturalKey inCheNaturalKey, @NotNull IEcn4Context inContext) throws Exception
    {

        // Action B with PPOS 303A14.A reports arrival at the planned destination with the
        // container still on board.
        String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "' action='B'>" +
                "    <position PPOS='303A14.A'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Abandons the current job of the equipment and verifies the Bento result
     */
    private BentoNode resetCheMessageInBento(CheNaturalKey inCheNaturalKey, short inShortId,
                                             int inExpectedBentoResult, @NotNull IEcn4Context inContext)
    {
        // Request
        final String workInstructionPKey = "-1599022048";
        final String cheTestMessage = "Test Message";
        // The request holds the carrier's key and id, a fixed text message, the work instruction
        // key (the same number as _workInstructionKeyHolder1, written as a string) and the reset
        // style.
        BentoNode bentoRequestNode = new BentoNode("CheMessageRequest");
        bentoRequestNode.addString("cheNaturalKey", inCheNaturalKey.value());
        bentoRequestNode.addShort("cheId", inShortId);
        bentoRequestNode.addString("cheMessageText", cheTestMessage);
        bentoRequestNode.addString("workInstructionPKey", workInstructionPKey);
        // The reset style is sent as the ABANDON_JOB ordinal cast to short, so it depends on the
        // order of the CheResetStyle constants.
        bentoRequestNode.addShort("cheResetStyle", (short)CheResetStyle.ABANDON_JOB.ordinal());
        logBento(bentoRequestNode, "Bento Request");

        // Process
        IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
        // The processor is built against the test context and called directly, with the request
        // wrapped in an envelope by BentoNodeEnvelope.fromMessage.
        BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(bentoRequestNode, (short)2));

        // Response
        BentoNode responseNode = responseEnvelope.getMessage();
        logBento(responseNode, "Bento response");
        assertEquals("CheResetResponse", responseNode.getName());
        // The callers pass 0 for idle and empty stages and -1 for laden stages; any other value
        // fails the test here, before the job step is checked.
        assertEquals(inExpectedBentoResult, responseNode.getInteger("result"));

        return responseNode;
    }

    private static void logBento(@NotNull BentoNode inBentoRequestNode, @NotNull String inMessage)
    {
        // Converts the node to a JDOM element and then to a string, so both the request and the
        // response appear in the log as XML.
        Element element = inBentoRequestNode.toXmlElement();
        String bentoXml = Ecn4Util.buildString(element);
        LOGGER.info(inMessage + ": " + bentoXml);
    }

    private static final Logger LOGGER = Logger.getLogger(StraddleAbandonJobSaTestSuite.class);

    /**
     * These EQIDs are the values the 2609 poll XPaths look for: TEST0000001 for the planned move,
     * TEST0000002 for the container placed at the origin in the auto-rehandle test.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * The same key number is written as a string literal in resetCheMessageInBento, so the two
     * have to be changed together.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
