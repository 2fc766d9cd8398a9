/*
 * Drives CHE 701, set up as a straddle, through TBD-unit job steps by sending XML requests to the
 * XML RDT layer and checking both the XML responses and the domain objects afterwards. Each test
 * builds a CacheTemplate whose execute override runs a fixed sequence. createTbdUnit sets the line
 * operator and container positions, and preparePlan turns a work instruction into a planned move
 * attached to TBD_000051. prepareStraddles logs the CHE in, a dispatch helper assigns work
 * instruction 1A, and step helpers then send lift, drop and arrival actions. The steps share state
 * only through the IEcn4Context and the CHE's state machine, and most step requests carry the
 * formId the previous step is expected to leave, so the helpers must run in the order the tests
 * use.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.AbstractUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Unqualified helpers such as assertMessageRequestResponseXPath, sendRequest, createStackStatus
 * and assertNotNull are not defined here and resolve through AbstractXmlRdtCommandFormIdTest. Each
 * assertMessageRequestResponseXPath call is given a request and an XPath the response is expected
 * to match.
 */
@Test(groups = "xmlrdt")
public class TbdUnitJobStepStraddleWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
    /**
     * Baseline path with line operator MSC: dispatch, arrive at MAIN, lift TBD_000051, arrive at
     * block 331A, drop at 331A01.A and end IDLE. Each step's request names the form the previous
     * step must have produced.
     */
    @Test
    public void testTbdUnitStraddleJobStepWorkFlow()
    {
        // The context taken from the bootstrap passed to execute is handed to every helper, so all
        // steps of one test act on the same cache.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSC", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                straddleAtOriginMSC(context);
                straddleLift(context);
                straddleAtDestMSC(context);
                straddleDrop(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Same path as the baseline test; only the final drop differs, carrying a TRKL attribute, and
     * it must still lead to FORM_IDLE.
     */
    @Test
    public void testTbdUnitTRKPLStraddleJobStepWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSC", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                straddleAtOriginMSC(context);
                straddleLift(context);
                straddleAtDestMSC(context);
                straddleDropWithTruckLicense(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Leaves out the destination arrival. After the lift leaves the CHE at FORM_LADEN_TO_DEST, a
     * drop with no formId is sent and FORM_IDLE is still expected.
     */
    @Test
    public void testTbdUnitPDSDropByStraddle()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSC", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                straddleAtOriginMSC(context);
                straddleLift(context);
                straddlePDSDrop(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * The TBD units get yard position 303A, and a stack status is created for 303A01 before
     * planning. The dispatch and origin-arrival steps then expect a MEN_WORKING warning on the
     * from position, and arrival is sent for 303A rather than MAIN.
     */
    @Test
    public void testTbdUnitStraddleJobStepWorkFlowWithMenWorking()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnitWithPosition("MSC", "303A", context);
                // The arguments go to the inherited createStackStatus as they stand; this test
                // relies only on the later MEN_WORKING warning in the responses.
                createStackStatus(100L, "303A01 ", "XXXMXX", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddleMenWorking(context);
                straddleAtOriginMSCMenWorking(context);
                straddleLift(context);
                straddleAtDestMSC(context);
                straddleDrop(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Uses DEFAULT_MULE_TEST and line operator MSK. MSK is the operator the mismatch text in
     * testTbdUnitPDSUnResolveMultipleStraddleWorkFlow reports for TEST0000001, so merging
     * TEST0000001 is allowed here. The flow rejects TEST0000003, merges TEST0000001 by entering
     * its ID at origin, lifts at 303A01.A, then arrives at 331A and drops.
     */
    @Test
    public void testTbdUnitStraddleJobStepMergeBeforeLiftWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                // Puts a user message into CHE 701's state context after planning and before the
                // CHE is logged in and dispatched.
                setUserMsgToStateContext(context, "701");
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                straddleAtOriginMSK(context);
                assertEnterInvalidContainerID(context);
                assertEnterValidContainerID(context);
                assertStradPDSLiftMergableContainer(context);
                straddleAtDestContainer(context);
                straddleDrop(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Same setup as the merge-before-lift test, but the valid container is entered after the CHE's
     * maximum height is set to 100. The merge is refused with a height message, the CHE stays
     * EMPTY_AT_ROW and the test ends without a lift or drop.
     */
    @Test
    public void testTbdUnitStraddleJobStepMergeWithValidContainerAndInvalidChe()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                setUserMsgToStateContext(context, "701");
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                straddleAtOriginMSK(context);
                assertEnterInvalidContainerID(context);
                // Lowers the CHE height itself before sending the entry, so no separate setup step
                // is needed here.
                assertEnterValidContainerIDwithInvalidCheHeight(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Here the merge happens on the lift itself. A lift at 303A04.A picks up the planned
     * TEST0000003 as a rehandle, and dropping it at 303A10.A returns to FORM_EMPTY_TO_ORIGIN. A
     * second lift at 303A01.A then merges TEST0000001 into the TBD job.
     */
    @Test
    public void testTbdUnitPDSStraddleJobStepMergeOnLiftWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                straddleAtOriginMSK(context);
                // Runs after straddleAtOriginMSK;
                // testTbdUnitPDSStraddleJobStepMergeOnLiftEarlyWorkFlow sends the same lift
                // without the arrival.
                assertPDSLiftInvalidTbdUnit(context);
                assertPDSDropRehandle(context);
                assertStradPDSLiftAndMergeContainer(context);
                straddleAtDestContainer(context);
                straddleDrop(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Without arriving at origin, a lift at 303A04.A puts the CHE in FORM_REHANDLE. The action K
     * request must then keep FORM_REHANDLE and leave the display message at "No Error".
     */
    @Test
    public void testTbdUnitPDSStraddleJobStepRehandleLiftClearMsgWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                assertPDSLiftInvalidTbdUnit(context);
                // Expects the form to stay FORM_REHANDLE, so this request is checked through its
                // display message rather than through a change of form.
                clearMsg(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Like the merge-on-lift test but without straddleAtOriginMSK, so the rehandle lift is sent
     * while the form is still FORM_EMPTY_TO_ORIGIN.
     */
    @Test
    public void testTbdUnitPDSStraddleJobStepMergeOnLiftEarlyWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                assertPDSLiftInvalidTbdUnit(context);
                // This anonymous class declares no method of this name, so the call resolves to
                // the outer assertPDSDropRehandleEarly.
                assertPDSDropRehandleEarly(context);
                assertStradPDSLiftAndMergeContainer(context);
                straddleAtDestContainer(context);
                straddleDrop(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * enabled=false, so TestNG skips it. Its sequence is: lift at 303A08.A to get the confirm
     * form, confirm TEST0000003 and land in rehandle, drop, lift again, confirm TEST0000001, then
     * drop at 303A14.A, expecting WORK_INSTRUCTION_KEY_HOLDER_1 to become COMPLETE.
     */
    @Test(enabled=false)
    public void notAtestTBDPDSStraddleJobStepConfirmTbdUnitWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                setUserMsgToStateContext(context, "701");
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                straddleAtOriginMSK(context);
                assertPDSLift(context);
                assertConfirmUnmergableContainerID(context);
                assertPDSDropRehandle(context);
                assertPDSLift(context);
                assertConfirmValidContainerID(context);
                assertPDSDropTbdUnitJob(context);
            }
        };
        template.initAndExecute();
    }

    /**
     * Also skipped through enabled=false; same sequence as the test above but without the arrival
     * at origin.
     */
    @Test(enabled=false)
    public void notAtestTBDPDSStraddleJobStepConfirmTbdUnitEarlyWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSK", context);
                preparePlan(context);
                setUserMsgToStateContext(context, "701");
                prepareStraddles(context);
                dispatchTBDToStraddleMSK(context);
                assertPDSLift(context);
                assertConfirmUnmergableContainerID(context);
                // Inside this anonymous class the call resolves to its own private
                // assertPDSDropRehandleEarly, which hides the outer method of the same signature.
                assertPDSDropRehandleEarly(context);
                assertPDSLift(context);
                assertConfirmValidContainerID(context);
                assertPDSDropTbdUnitJob(context);
            }

            // Sends the same drop at 303A10.A as the outer method and expects the same
            // FORM_EMPTY_TO_ORIGIN.
            private void assertPDSDropRehandleEarly(@NotNull IEcn4Context inContext) throws Exception
            {
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='D'>" +
                        "    <position PPOS='303A10.A' JPOS='CTR'   />" +
                        "  </che>" +
                        "</message>";
                String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
            }
        };
        template.initAndExecute();
    }

    /**
     * MSC TBD unit with TEST0000002 also moved to 303A01.A, where preparePlan has already put
     * TEST0000001. The lift there asks the CHE to confirm a container, and confirming TEST0000001
     * is refused because the operators differ.
     */
    @Test
    public void testTbdUnitPDSUnResolveMultipleStraddleWorkFlow()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                createTbdUnit("MSC", context);
                setUserMsgToStateContext(context, "701");
                preparePlan(context);
                // Must follow preparePlan, which sets TEST0000001 to 303A01.A; this puts
                // TEST0000002 in the same slot, replacing the 303A03.A that createTbdUnit gave it.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "303A01.A", context);
                prepareStraddles(context);
                dispatchTBDToStraddle(context);
                straddleAtOriginMSC(context);
                // No drop follows; the test ends by checking the rehandle state.
                straddlePDSLiftMultiple(context);
            }

            // Lift at the shared slot 303A01.A with SPOS 2. The first response must be
            // FORM_TBDUNIT_CONFIRM_CONTAINER, and the follow-up request must show the confirmation
            // prompt.
            private void straddlePDSLiftMultiple(IEcn4Context inContext) throws Exception
            {
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='701' action='L' SPOS='2'>" +
                        "    <position PPOS='303A01.A' JPOS='CTR'  />" +
                        "  </che>" +
                        "</message>";
                String pickMessage = "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']";
                assertMessageRequestResponseXPath(inputMsg, pickMessage, inContext);
                String cheMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>";
                String cheMessageXPath = "//displayMsg[text()=\"Please confirm container to be lifted\"]";
                assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);

                // The confirmation is expected to move the CHE to FORM_REHANDLE instead of
                // merging.
                inputMsg = "" +
                        "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
                        "  <che CHID='701'>" +
                        "    <container EQID='TEST0000001' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                pickMessage = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, pickMessage, inContext);

                cheMessage = "" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='701'/>" +
                        "</message>";
                // The expected text names both units with their operators: TEST0000001 with MSK
                // and TBD_000051 with MSC, the operator createTbdUnit was given in this test.
                cheMessageXPath = "//displayMsg[text()=" +
                        "\"Merge not allowed since line operator for 'TEST0000001' (MSK) and 'TBD_000051' (MSC) do not match\"]";
                assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);
                cheMessageXPath = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);
                cheMessageXPath = "//che[@status='Rehandling']";
                assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
                TestCase.assertNotNull(che);
                // The job step state stays EMPTY_AT_ROW even though the form is FORM_REHANDLE.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());


            }
        };
        template.initAndExecute();
    }

    /**
     * Confirms TEST0000003, which preparePlan gave its own planned move through
     * WORK_INSTRUCTION_KEY_HOLDER_3. The test expects FORM_REHANDLE and a message that merging a
     * planned container is refused.
     */
    private void assertConfirmUnmergableContainerID(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='701'>" +
                "    <container EQID='TEST0000003' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_REHANDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[contains(., \"Merge not allowed for planned container TEST0000003\")]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
    }

    /**
     * Confirms TEST0000001 after a lift. It expects FORM_LADEN_TO_DEST, a merge-on-lift message,
     * and both 303A01.A and the planned slot 331A01.A in the follow-up response. The TBD unit
     * should then report no work instructions, and the CHE should be LADEN_TO_ROW and WORKING.
     */
    private void assertConfirmValidContainerID(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2631' formId='FORM_TBDUNIT_CONFIRM_CONTAINER' MSID='8'>" +
                "  <che CHID='701'>" +
                "    <container EQID='TEST0000001' JPOS='CTR' />" +
                "  </che>" +
                "</message>";

        // Read before the request so that getWorkInstructions can query this same object after the
        // merge.
        TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                TbdUnitNaturalKey.get("TBD_000051"), inContext);
        assertNotNull(tbdUnitBeforeMerge);
        String outputXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        String outputXPath3 = "//container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        String outputXPathFromYardPos = "//position[@PPOS='303A01.A']";
        assertMessageRequestResponseXPath(inputMessage, outputXPathFromYardPos, inContext);
        String outputXPathDestYardPos = "//position[@PPOS='331A01.A']";
        assertMessageRequestResponseXPath(inputMessage, outputXPathDestYardPos, inContext);

        // An empty list is what the merge is expected to leave for the TBD unit fetched before it.
        List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
        assertEquals(0, tbdUnitWorkInstructions.size());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get("TEST0000001"), inContext);
        assertNotNull(container);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
    }


    /**
     * Drop at 303A14.A that must end at FORM_IDLE with the CHE IDLE and WORKING and the work
     * execution COMPLETE; only the disabled tests call it.
     */
    private void assertPDSDropTbdUnitJob(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "    <position PPOS='303A14.A' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        // WORK_INSTRUCTION_KEY_HOLDER_1 is built from the same long as the 1A holder that the
        // dispatch helpers use.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals(WorkExecutionMoveStage.COMPLETE, workExecution.getMoveStageEnum());
    }

    /**
     * Lift at 303A08.A sent with no formId; the only expected outcome is the confirm-container
     * form.
     */
    private void assertPDSLift(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='L'>" +
                "    <position PPOS='303A08.A' JPOS='CTR'  />" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_TBDUNIT_CONFIRM_CONTAINER']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
    }


    /**
     * Drop at 303A10.A with no formId, expecting a return to FORM_EMPTY_TO_ORIGIN; the enabled
     * early-merge test reaches this method.
     */
    private void assertPDSDropRehandleEarly(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "    <position PPOS='303A10.A' JPOS='CTR'   />" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
    }

    /**
     * Same drop and expectation as assertPDSDropRehandleEarly; used after the CHE has first
     * arrived at origin.
     */
    private void assertPDSDropRehandle(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "    <position PPOS='303A10.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
    }

    /**
     * Action K carries no position. The form must stay FORM_REHANDLE, and the display text checked
     * through the follow-up request must contain "No Error".
     */
    private void clearMsg(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='K'/>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_REHANDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[contains(., \"No Error\")]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
    }

    /**
     * Lift at 303A04.A, the slot preparePlan gives TEST0000003. It must yield FORM_REHANDLE with a
     * message that TEST0000003 was lifted as a rehandle because its merge is refused.
     */
    private void assertPDSLiftInvalidTbdUnit(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='L'>" +
                "    <position PPOS='303A04.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_REHANDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);

        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[contains(., " +
                "\"Lifted rehandle(s) TEST0000003 because Merge not allowed for planned container TEST0000003\")]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
    }

    /**
     * Origin arrival at MAIN for the MSK setup. The follow-up response must show No Error,
     * TBD_000051 and operator MSK, and the CHE must be EMPTY_AT_ROW.
     */
    private void straddleAtOriginMSK(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='MAIN'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()=\"No Error\"]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        // Each XPath check passes the type 2609 request again, so every attribute is checked
        // against its own response.
        String outputXPath3 = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        String outputXPath4 = "//tbdunit[@LOPR='MSK']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath4, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Entering TEST0000001 together with TBD_000051 at origin keeps FORM_EMPTY_AT_ORIGIN but
     * reports the merge. The TBD unit is left with no work instructions, and the CHE stays
     * EMPTY_AT_ROW and WORKING because nothing has been lifted yet.
     */
    private void assertEnterValidContainerID(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='G'>" +
                "    <container EQID='TEST0000001'/>" +
                "    <tbdunit EQID='TBD_000051'/>" +
                "  </che>" +
                "</message>";
        // Captured before the merge because the assertions below query this object's work
        // instructions after it.
        TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                TbdUnitNaturalKey.get("TBD_000051"), inContext);
        assertNotNull(tbdUnitBeforeMerge);
        String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()='Success: TEST0000001 merged to TBD job']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        String outputXPath3 = "//container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        String outputXPathFromYardPos = "//position[@PPOS='303A01.A']";
        assertMessageRequestResponseXPath(inputMessage, outputXPathFromYardPos, inContext);
        String outputXPathDestYardPos = "//position[@PPOS='331A01.A']";
        assertMessageRequestResponseXPath(inputMessage, outputXPathDestYardPos, inContext);

        // Zero work instructions for the pre-merge TBD unit is the expected result of the merge.
        List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
        assertEquals(0, tbdUnitWorkInstructions.size());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get("TEST0000001"), inContext);
        assertNotNull(container);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

    }

    /**
     * Same entry as assertEnterValidContainerID but with the CHE maximum height set to 100 first.
     * The expected refusal text gives the limit as "100 cm".
     */
    private void assertEnterValidContainerIDwithInvalidCheHeight(@NotNull IEcn4Context inContext) throws Exception
    {
        // This reference is read before the height update and is the one whose EC state is checked
        // at the end.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        // The Long 100 reappears in the expected refusal text as "( 100 cm )".
        DomainModelTestUtil.update(CheNaturalKey.get("701"), Collections.singletonMap(CheBizMetafield.MAXIMUM_HEIGHT,
                Long.valueOf(100)), inContext);

        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='G'>" +
                "    <container EQID='TEST0000001'/>" +
                "    <tbdunit EQID='TBD_000051'/>" +
                "  </che>" +
                "</message>";
        TbdUnit tbdUnitBeforeMerge = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                TbdUnitNaturalKey.get("TBD_000051"), inContext);
        assertNotNull(tbdUnitBeforeMerge);
        String outputXPath = "//displayMsg[contains(.," +
                "\"Unable to dispatch container 'TEST0000001': " +
                "701 CHE lift Over height( 100 cm ) is too short to fetch this container TEST0000001\")]";

        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()='No Error']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);

        String outputXPath3 = "//container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        String outputXPathFromYardPos = "//position[@PPOS='303A01.A']";
        assertMessageRequestResponseXPath(inputMessage, outputXPathFromYardPos, inContext);
        String outputXPathDestYardPos = "//position[@PPOS='331A01.A']";
        assertMessageRequestResponseXPath(inputMessage, outputXPathDestYardPos, inContext);

        // The TBD unit is expected to report no work instructions here as well, and the CHE stays
        // EMPTY_AT_ROW and WORKING.
        List<WorkInstruction> tbdUnitWorkInstructions = getWorkInstructions(inContext, tbdUnitBeforeMerge);
        assertEquals(0, tbdUnitWorkInstructions.size());
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                ContainerNaturalKey.get("TEST0000001"), inContext);
        assertNotNull(container);

        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.EMPTY_AT_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

    }

    /**
     * Arrival at block 331A after a merge. The follow-up response must list TEST0000001 instead of
     * the TBD unit, and the state must be LADEN_AT_ROW.
     */
    private void straddleAtDestContainer(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//container[@EQID='TEST0000001']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Lift at 303A01.A that merges TEST0000001 on the lift. It expects FORM_LADEN_TO_DEST, a
     * success message, the CHE LADEN_TO_ROW and WORKING, and work instruction 1 in CARRY_UNDERWAY.
     */
    private void assertStradPDSLiftAndMergeContainer(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='L'>" +
                "    <position PPOS='303A01.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()='Success Lifted: TEST0000001 merged to TBD job']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
    }

    /**
     * Same lift as assertStradPDSLiftAndMergeContainer, but the merge has already been done by
     * entering the ID at origin. The display text is therefore expected to be "No Error" rather
     * than a merge message.
     */
    private void assertStradPDSLiftMergableContainer(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='L'>" +
                "    <position PPOS='303A01.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()='No Error']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
    }

    /**
     * Entering TEST0000003 at origin must leave the form at FORM_EMPTY_AT_ORIGIN and report that
     * its merge is refused because the container is planned.
     */
    private void assertEnterInvalidContainerID(@NotNull IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='G'>" +
                "    <container EQID='TEST0000003'/>" +
                "    <tbdunit EQID='TBD_000051'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()=\"Merge not allowed for planned container TEST0000003\"]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
    }

    /**
     * Arrival at block 331A for the unmerged MSC unit. The follow-up response must still show
     * TBD_000051 with operator MSC, and the state must be LADEN_AT_ROW.
     */
    private void straddleAtDestMSC(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='331A'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_LADEN_AT_DEST']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//tbdunit[@LOPR='MSC']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        String outputXPath3 = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Drop at 331A01.A with an extra TRKL attribute on the position; the expected end state is the
     * same as straddleDrop.
     */
    private void straddleDropWithTruckLicense(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "    <position PPOS='331A01.A' JPOS='CTR' TRKL='LIC132'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

    }

    /**
     * Drop at 331A01.A sent with no formId, while the CHE is still on FORM_LADEN_TO_DEST;
     * FORM_IDLE and IDLE are still expected.
     */
    private void straddlePDSDrop(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "    <position PPOS='331A01.A' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

    }

    /**
     * Drop at 331A01.A, the LOC_SLOT preparePlan writes, sent from FORM_LADEN_AT_DEST and expected
     * to end IDLE.
     */
    private void straddleDrop(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                "  <che CHID='701' action='D'>" +
                "    <position PPOS='331A01.A' JPOS='CTR' />" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_IDLE']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Lifts the TBD unit itself by its ID at MAIN with SPOS 2. It expects FORM_LADEN_TO_DEST, the
     * CHE LADEN_TO_ROW and work instruction 1A in CARRY_UNDERWAY.
     */
    private void straddleLift(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='L' SPOS='2'>" +
                "    <container EQID='TBD_000051' JPOS='CTR'>" +
                "    <position PPOS='MAIN'/>" +
                "    </container>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()=\"No Error\"]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        String outputXPath3 = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
        // Looked up through holder 1A, the same key the dispatch helpers pass to the dispatcher.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                WORK_INSTRUCTION_KEY_HOLDER_1A.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, workExecution.getMoveStageEnum());
    }

    /**
     * Origin arrival at MAIN for the MSC setup, checked the same way as straddleAtOriginMSK but
     * expecting operator MSC.
     */
    private void straddleAtOriginMSC(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='MAIN'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()=\"No Error\"]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        String outputXPath3 = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        String outputXPath4 = "//tbdunit[@LOPR='MSC']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath4, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Arrival at 303A, the yard position createTbdUnitWithPosition gives the TBD units, instead of
     * MAIN.
     */
    private void straddleAtOriginMSCMenWorking(IEcn4Context inContext) throws Exception
    {
        String inputMsg = "" +
                "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                "  <che CHID='701' action='B'>" +
                "    <position PPOS='303A'/>" +
                "  </che>" +
                "</message>";
        String outputXPath = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, outputXPath, inContext);
        String inputMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        String outputXPath2 = "//displayMsg[text()=\"No Error\"]";
        assertMessageRequestResponseXPath(inputMessage, outputXPath2, inContext);
        String outputXPath3 = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath3, inContext);
        String outputXPath4 = "//tbdunit[@LOPR='MSC']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath4, inContext);
        // Requires a from position marked MEN_WORKING, which this test relates to the stack status
        // created for 303A01.
        String outputXPath5 = "//position[@type='from'][@warning='MEN_WORKING']";
        assertMessageRequestResponseXPath(inputMessage, outputXPath5, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("701"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }


    /**
     * A single straddle, 701, which matches the CHID every request in this class uses.
     */
    private void prepareStraddles(IEcn4Context inContext)
    {
        String[] stradles = new String[]{"701"};
        prepareEquipment(stradles, CheKind.STRAD, inContext);
    }

    /**
     * Dispatches holder 1A to CHE 701; the first work instruction fetched is only checked to
     * exist. The follow-up response must be FORM_EMPTY_TO_ORIGIN with TBD_000051 and operator MSK,
     * and the CHE must be EMPTY_TO_ROW.
     */
    private void dispatchTBDToStraddleMSK(IEcn4Context inContext) throws Exception
    {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class,
                inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A),
                null);
        String cheMessageXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        String cheMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);
        String tbdOPRXPath = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(cheMessage, tbdOPRXPath, inContext);
        String linseOPRPath = "//tbdunit[@LOPR='MSK']";
        assertMessageRequestResponseXPath(cheMessage, linseOPRPath, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Same dispatch and checks as dispatchTBDToStraddleMSK, except that the expected operator is
     * MSC.
     */
    private void dispatchTBDToStraddle(IEcn4Context inContext) throws Exception
    {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class,
                inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A),
                null);
        String cheMessageXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        String cheMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);
        String tbdOPRXPath = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(cheMessage, tbdOPRXPath, inContext);
        String linseOPRPath = "//tbdunit[@LOPR='MSC']";
        assertMessageRequestResponseXPath(cheMessage, linseOPRPath, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * Same as dispatchTBDToStraddle, plus a required MEN_WORKING warning on the from position.
     */
    private void dispatchTBDToStraddleMenWorking(IEcn4Context inContext) throws Exception
    {
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class,
                inContext);
        assertNotNull(workInstruction);
        DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
        dispatcherDelegate.dispatchWorkInstructions(CHE_NATURAL_KEY, Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1A),
                null);
        String cheMessageXPath = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
        String cheMessage = "" +
                "<message type='2609'  MSID='8'>" +
                "  <che CHID='701'/>" +
                "</message>";
        assertMessageRequestResponseXPath(cheMessage, cheMessageXPath, inContext);
        String tbdOPRXPath = "//tbdunit[@EQID='TBD_000051']";
        assertMessageRequestResponseXPath(cheMessage, tbdOPRXPath, inContext);
        String linseOPRPath = "//tbdunit[@LOPR='MSC']";
        assertMessageRequestResponseXPath(cheMessage, linseOPRPath, inContext);
        // Checked on the dispatch response as well, before the CHE reaches origin.
        String outputXPath5 = "//position[@type='from'][@warning='MEN_WORKING']";
        assertMessageRequestResponseXPath(cheMessage, outputXPath5, inContext);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_TO_ROW, che.getCheECState().getJobStepStateEnum());
    }

    /**
     * For each ID, looks up the CHE, sets its kind and operating mode, then sends login and
     * availability requests. A missing CHE fails the assertNotNull.
     */
    private void prepareEquipment(String[] inStraddleIDs, CheKind inCheKind, IEcn4Context inContext)
    {
        for (String eqid : inStraddleIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // Stores the enum ordinal widened to long, so the stored value depends on the
            // declaration order of CheKind and CheOperatingMode.
            Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
            // The login and availability requests name CHE 701, the only ID prepareStraddles
            // passes. Login is sent before availability on each pass.
            loginEquipment(inContext);
            becomeAvailableEquipment(inContext);
        }
    }

    /**
     * Logs user 1234 into CHE 701 from FORM_LOGIN in pool UNASSIGNED; only the presence of a
     * response is checked.
     */
    private void loginEquipment(IEcn4Context inContext)
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='701'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Sends FORM_UNAVAILABLE with AVAL A for the same user and pool; as with login, only the
     * presence of a response is checked.
     */
    private void becomeAvailableEquipment(IEcn4Context inContext)
    {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='701' TRAL='Y'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Reads the unit's work instructions inside a read action on the context and returns the list
     * the callable produces.
     */
    @NotNull
    private List<WorkInstruction> getWorkInstructions(@NotNull IEcn4Context inContext, @NotNull final AbstractUnit inUnit)
    {
        // The anonymous Callable reads inUnit, declared final, and inContext, which is never
        // reassigned, so both can be captured.
        List<WorkInstruction> workInstructions = inContext.runReadAction(
                new Callable<List<WorkInstruction>>() {
                    @Override
                    public List<WorkInstruction> call() throws Exception {
                        return inUnit.getWorkInstructionsByMoveStageAndMoveNumber(inContext);
                    }
                });
        return workInstructions;
    }

    /**
     * Must run after createTbdUnit. It plans TEST0000003's move, places TEST0000001, turns the
     * first work instruction into a planned, non-twin move to 331A01.A, and finally attaches it to
     * TBD_000051.
     */
    static void preparePlan(@NotNull IEcn4Context inContext)
    {
        // This planned move from 303A04.A is why lifting at 303A04.A produces a rehandle and why
        // merging TEST0000003 is refused as a planned container.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_3, "303A04.A", WORK_INSTRUCTION_KEY_HOLDER_3, "303A12.C", inContext);
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
        // Whichever instruction getFirstDomainObject returns is the one edited here; it is not
        // looked up through a key holder.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class, inContext);
        // The stage is reset to PLANNED before the field update and the TBD mapping; the later
        // lift steps expect CARRY_UNDERWAY.
        workInstruction.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.PLANNED, false);
        Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        // The twin fields and LOC_SLOT are applied in one update. 331A01.A is the slot the closing
        // drop steps target and that merge responses report as destination.
        changedValues.put(WorkInstructionBizMetafield.TWIN_WITH, 'X');
        changedValues.put(WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, false);
        changedValues.put(WorkInstructionBizMetafield.LOC_SLOT, "331A01.A");
        DomainModelTestUtil.update(workInstruction, changedValues, inContext);
        // Runs last so that the TBD keys are written onto the work instruction already updated
        // above.
        mapWorkInstructionToTbdUnit(workInstruction, TBD_UNIT_NATURAL_KEY_1, inContext);
    }

    /**
     * Switches the work instruction from a container to the given TBD unit by clearing the
     * container keys and copying the unit's G_KEY and P_KEY. It then checks that getContainer is
     * null and getTbd is not.
     */
    static void mapWorkInstructionToTbdUnit(@NotNull WorkInstruction inWorkInstruction,
                                            @NotNull TbdUnitNaturalKey inTbdUnitNaturalKey, @NotNull IEcn4Context inContext)
    {
        TbdUnit tbdUnit = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inTbdUnitNaturalKey, inContext);
        assertNotNull(tbdUnit);
        Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        // Both container keys are cleared together with the TBD keys set in the same update, so
        // the instruction refers to the TBD unit alone.
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_GKEY, null);
        changedValues.put(WorkInstructionBizMetafield.CONTAINER_PKEY, null);
        // Values are read from the TBD unit fetched above, which must exist or the assertNotNull
        // fails first.
        changedValues.put(WorkInstructionBizMetafield.TBD_GKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.G_KEY));
        changedValues.put(WorkInstructionBizMetafield.TBD_PKEY, tbdUnit.getValue(XpsObjectSharedBizMetafield.P_KEY));
        DomainModelTestUtil.update(inWorkInstruction, changedValues, inContext);
        assertNull(inWorkInstruction.getContainer());
        assertNotNull(inWorkInstruction.getTbd());
    }

    /**
     * Places TEST0000002 at 303A03.A and TEST0000001 at 303A01.A. It then gives both TBD units the
     * same line operator and serial-range value in separate updates.
     */
    static void createTbdUnit(@NotNull String inLineOperator, @NotNull IEcn4Context inContext)
    {
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_2, "303A03.A", inContext);
        DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "303A01.A", inContext);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(TbdUnitBizMetafield.TBDU_LINE_OPERATOR, inLineOperator);
        map.put(TbdUnitBizMetafield.TBDU_SERIAL_RANGES, "");
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
    }

    /**
     * Runs createTbdUnit first, then writes the same yard position to both TBD units in a second
     * update.
     */
    static void createTbdUnitWithPosition(@NotNull String inLineOperator, @NotNull String inPosition, @NotNull IEcn4Context inContext)
    {
        createTbdUnit(inLineOperator, inContext);
        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
        map.put(TbdUnitBizMetafield.TBDU_YARD_POSITION, inPosition);
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_1, map, inContext);
        DomainModelTestUtil.update(TBD_UNIT_NATURAL_KEY_2, map, inContext);
    }

    /**
     * Puts an XmlRdtError with code DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE into the CHE's
     * state context under CONTAINER_MESSAGE. The error is created with a null second argument.
     */
    private static void setUserMsgToStateContext(IEcn4Context inContext, String inCheId){
        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        StateMachine stateMachine = xmlRdtManager.getStateMachine(CheNaturalKey.get(inCheId));
        IStateContext stateContext = stateMachine.getStateContext();
        XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.DETWIN_OF_TWIN_TBDUNIT_CONTAINER_INFO_FOR_MERGE, null);
        stateContext.setAttribute(StateAttributeKey.CONTAINER_MESSAGE, xmlRdtUserMessage);
    }

    /**
     * CHE key used by the dispatcher and the state lookups; its ID matches the CHID in every
     * request.
     */
    private static final CheNaturalKey                        CHE_NATURAL_KEY                  = CheNaturalKey.get("701");
    /**
     * Holders 1 and 1A are built from the same long, so lookups through either pass the same key.
     */
    private static final IKeyHolder<WorkInstruction>          WORK_INSTRUCTION_KEY_HOLDER_1    =
            WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction>          WORK_INSTRUCTION_KEY_HOLDER_3    =
            WorkInstructionKeyHolder.get(-1126586080L);
    private static final IKeyHolder<WorkInstruction>          WORK_INSTRUCTION_KEY_HOLDER_1A   =
            WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * TEST0000001 is the mergeable container, TEST0000002 shares its slot in the multiple-unit
     * test, and TEST0000003 carries its own planned move.
     */
    private static final ContainerNaturalKey                  CONTAINER_NATURAL_KEY_1          =
            ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey                  CONTAINER_NATURAL_KEY_2          =
            ContainerNaturalKey.get("TEST0000002");
    private static final ContainerNaturalKey                  CONTAINER_NATURAL_KEY_3          =
            ContainerNaturalKey.get("TEST0000003");
    /**
     * TBD_000051 is the unit the work instruction is mapped to and the one named in the responses;
     * TBD_000052 only receives the operator and position updates.
     */
    private static final TbdUnitNaturalKey                    TBD_UNIT_NATURAL_KEY_1           =
            TbdUnitNaturalKey.get("TBD_000051");
    private static final TbdUnitNaturalKey                    TBD_UNIT_NATURAL_KEY_2           =
            TbdUnitNaturalKey.get("TBD_000052");

}
