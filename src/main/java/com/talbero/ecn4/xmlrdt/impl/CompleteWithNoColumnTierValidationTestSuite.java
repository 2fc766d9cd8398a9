/*
 * Integration tests that drive XML request and response messages through the request handling code
 * to check how a dispatched container move is completed. Each test runs inside a CacheTemplate
 * with the PPA configuration and follows the same sequence: it prepares a move for container
 * MEDU1073642, puts equipment STR01 in the UNASSIGNED pool with a manual-dispatch point of work,
 * logs the equipment in as an RMG and makes it available, requests a job list, selects the
 * container to get a dispatch, and then completes the job. The first test completes without a
 * position and expects the container to end up in the transfer zone slot. The second test
 * completes with an explicit transfer zone position and also checks the work execution move stage.
 * All helpers share the context handed to execute and the static keys at the end of the class, and
 * must run in the order the tests call them, because each step relies on the state the previous
 * one left.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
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
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;

import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "PPA")
public class CompleteWithNoColumnTierValidationTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Origin slot of the planned move in both tests; the dispatch assertions check it as the
     * literal 'R1179A.1'.
     */
    private static final String RTG_LOC                             = "R1179A.1";
    /**
     * Destination of the plan in the same-block test; the matching dispatch check writes this
     * value as a literal.
     */
    private static final String RTG_LOC_1                           = "R1111C.1";
    /**
     * Slot the container must occupy after completion in both tests; the second test also sends it
     * as the PPOS of the completion message.
     */
    private static final String RTG_TZ_LOC                          = "R1W179";
    /**
     * Destination of the plan in the first test; after completion the container is still expected
     * at RTG_TZ_LOC rather than here.
     */
    private static final String STRAD_LOC                           = "S109T.1";

    /**
     * Completes the job without giving a position and asserts that the container lands at
     * RTG_TZ_LOC, not at the planned STRAD_LOC.
     */
    @Test
    public void testDropToRTGTransferZoneFlow() {

        // The steps live in execute, which receives the bootstrap whose context every helper uses;
        // prepareRTG is given CHE_NATURAL_KEY's value so that the equipment prepared is the same
        // one the later messages name.
        CacheTemplate template = new CacheTemplate(TestConfiguration.PPA) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                doPrepareData(CHE_NATURAL_KEY, context);
                prepareRTG(context, false, CheKind.RMG, CHE_NATURAL_KEY.value());
                joblistRMG(CHE_NATURAL_KEY.value(), context);
                assertDispatchJob(CHE_NATURAL_KEY, context);
                assertCompleteJobToTZ(CHE_NATURAL_KEY, context);
            }
        };
        template.initAndExecute();

    }

    /**
     * Runs the same flow with a plan whose destination is RTG_LOC_1; the completion names R1W179
     * explicitly, and the test then checks that the work execution reaches CARRY_READY.
     */
    @Test
    public void testDropToRTGTransferZonePlaninSameBlock() {

        CacheTemplate template = new CacheTemplate(TestConfiguration.PPA) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                doPrepareDataForPlanWithinSameBlock(CHE_NATURAL_KEY, context);
                prepareRTG(context, false, CheKind.RMG, CHE_NATURAL_KEY.value());
                joblistRMG(CHE_NATURAL_KEY.value(), context);
                assertDispatchJobForPlanWithinSameBlcok(CHE_NATURAL_KEY, context);
                assertMoveStageAfterCompleteTo(context);
            }
        };
        template.initAndExecute();

    }
    /**
     * Puts the equipment in the UNASSIGNED pool, switches the UNASSIGNED point of work to manual
     * dispatch, and creates a move for the container from RTG_LOC to STRAD_LOC under
     * WORK_INSTRUCTION_KEY_HOLDER_1 with prioritization 'D'. Each lookup is asserted non-null, so
     * missing seed data fails here rather than in a later message.
     */
    private void doPrepareData(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);

        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pointOfWork);

        // The dispatch mode is passed as the enum ordinal boxed as a Long in the update map.
        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, RTG_LOC, WORK_INSTRUCTION_KEY_HOLDER_1, STRAD_LOC, inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D',inContext);
    }

    /**
     * Identical to doPrepareData except that the move's destination is RTG_LOC_1 instead of
     * STRAD_LOC.
     */
    private void doPrepareDataForPlanWithinSameBlock(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);

        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pointOfWork);

        DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, RTG_LOC, WORK_INSTRUCTION_KEY_HOLDER_1, RTG_LOC_1, inContext);
        WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D',inContext);
    }

    /**
     * Sets the twin-lift flag, forces the equipment kind and operating mode, and then sends the
     * login and availability messages. Login must come first, because the availability message
     * uses the same user and pool.
     */
    private void prepareRTG(@NotNull IEcn4Context inContext, boolean inIsTwinCap, @NotNull CheKind inCheKind, @NotNull String inCheId) {
        CheNaturalKey cheNaturalKey = CheNaturalKey.get(inCheId);
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
        assertNotNull(che);
        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.TWIN_LIFT_CAPABLE, Boolean.valueOf(inIsTwinCap)), inContext);

        // Kind and mode are written by field name with Ecn4Util.setValue, as ordinals cast to
        // long, rather than through the update map used for TWIN_LIFT_CAPABLE.
        Ecn4Util.setValue(che, "_cheKind", (long) inCheKind.ordinal());
        Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
        loginEquipment(che.getShortName(), inContext);
        becomeAvailableRMG(inContext, che.getShortName());
    }

    /**
     * Sends FORM_LOGIN with AVAL 'L' for user Test1 in pool UNASSIGNED, and checks only that a
     * reply document comes back.
     */
    private void loginEquipment(@NotNull String inEqid, IEcn4Context inContext) {
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inEqid + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='Test1'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Sends FORM_UNAVAILABLE with AVAL 'A' for the same user and pool; like the login, it asserts
     * only a non-null reply.
     */
    private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='Test1'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
        Document outputMessage = sendRequest(inputMsg, inContext);
        assertNotNull(outputMessage);
    }

    /**
     * Requests the job list from FORM_IDLE and expects a FORM_JOB_LIST reply, then sends the ping
     * and expects a display message containing 'No Error'. This must run before assertDispatchJob,
     * whose request is sent from FORM_JOB_LIST.
     */
    private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {

        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheID + "'>" +
                "    <joblist/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[contains(.,'No Error')]", inContext);
    }

    /**
     * Job list request whose joblist element also carries fromEQID and size attributes; it checks
     * only the reply form.
     */
    private void doJobList(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    /**
     * Selects the container with action 'A' from FORM_JOB_LIST and expects FORM_DISPATCH. The job
     * details are then checked on ping replies: one work item, the container, and both the RTG_LOC
     * and STRAD_LOC positions, written here as literals.
     */
    private void assertDispatchJob(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "' action='A'>" +
                "    <container EQID='MEDU1073642'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='MEDU1073642']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//position[@PPOS='R1179A.1']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//position[@PPOS='S109T.1']", inContext);
    }

    /**
     * Makes the same selection as assertDispatchJob; only the last check differs, expecting the
     * destination R1111C.1, which is RTG_LOC_1.
     */
    private void assertDispatchJobForPlanWithinSameBlcok(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                "  <che CHID='" + inCheNaturalKey.value() + "' action='A'>" +
                "    <container EQID='MEDU1073642'/>" +
                "  </che>" +
                "</message>";

        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//work[@count='1']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='MEDU1073642']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//position[@PPOS='R1179A.1']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//position[@PPOS='R1111C.1']", inContext);
    }

    /**
     * Completes with action 'C' and no position element, expects a return to FORM_JOB_LIST, then
     * reads the container back and requires its slot to be R1W179. The CHID is written literally
     * as STR01, so inCheNaturalKey does not shape this message.
     */
    private void assertCompleteJobToTZ(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='STR01' action='C'>" +
                "    <container EQID='MEDU1073642'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        // text()= requires the display text to be exactly 'No Error', while joblistRMG accepts any
        // text containing it.
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);


        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        assertEquals(RTG_TZ_LOC, locSlot);
    }

    /**
     * Completes with an explicit position R1W179 and checks the same reply and container slot as
     * assertCompleteJobToTZ. It then loads the work instruction through
     * WORK_INSTRUCTION_KEY_HOLDER_1 and requires its work execution to be at CARRY_READY.
     */
    private void assertMoveStageAfterCompleteTo(IEcn4Context inContext) throws Exception {
        String inputMsg = "<message type='2630' MSID='27' formId='FORM_DISPATCH'>" +
                "  <che CHID='STR01' action='C'>" +
                "    <container EQID='MEDU1073642'>\n" +
                "      <position PPOS='R1W179'/>" +
                "    </container> " +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
        assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

        final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        String locSlot = container.getPosition().getLocSlot();
        assertEquals(RTG_TZ_LOC, locSlot);

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);
        assertEquals(WorkExecutionMoveStage.CARRY_READY, workExecution.getMoveStageEnum());
    }
    /**
     * These constants are declared after the methods, but as static fields they are initialized
     * when the class loads, before any test runs. CHE_NATURAL_KEY must stay equal to the STR01
     * written into CLIENT_PING_MSG and the completion messages.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("MEDU1073642");
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1197034208L);
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("STR01");
    /**
     * Message whose replies the tests inspect after each request; it names STR01 literally.
     */
    private static final String CLIENT_PING_MSG = "<message type='2609'  MSID='8'>" +
            "  <che CHID='STR01'/>" +
            "</message>";

}
