/*
 * Runs handheld scenarios in which CHE 720 moves container TEST0000001 to, from and within a
 * gridded QCL, by sending XML RDT messages that carry form IDs and checking both the formId in
 * each response and the domain state it leaves behind. Each test builds a CacheTemplate on
 * TestConfiguration.GRIDDED_QCL, and its execute override does two things in turn. First it seeds
 * data through prepareVesselLoadData, prepareCrane plus discharge staging, or WorkFlowTestUtil
 * moves. Then it walks the CHE through login, availability, job receipt, driving, lifting and
 * dropping, in that fixed order, because each step expects the CHE state the previous one left.
 * Class-level private helpers hold the default step messages; anonymous subclasses declare
 * same-named helpers that win inside their own execute. Check-tool tests end by moving the
 * container with the XPS check tool updater and asserting the resulting work execution move stage
 * and CHE job step.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 *Test suite executing moves to, from and within a gridded QCL using XML commands with a form ID field
 *
 */
@Test (groups = "xmlrdt")
public class GriddedQCLXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // The one container every scenario moves; prepare methods, drop checks and the Bento discharge
    // event all refer to it through this key.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // The work instruction that each scenario stages, dispatches to CHE 720 in assertReceiveJob
    // and whose work execution stage is asserted afterwards.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    // Only passed to WorkFlowTestUtil.prepareSingleWorkInstruction with slot Q0011.1, in the two
    // tests whose move ends inside the QCL.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_3 = WorkInstructionKeyHolder.get(-1126586080L);
    // Same CHE the XML messages address with CHID='720'; the helpers that look it up by this key
    // and those that call CheNaturalKey.get("720") inline reach the same object.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    // Padded with spaces; prepareCrane trims it before the lookup, so the work queue is found
    // under the natural key "yard-Admin".
    private static final String QUEUE = " yard-Admin ";
    // Point of work used as the crane in the discharge tests; prepareCrane switches it to OPTIMIZE
    // dispatch and ties work shifts and the queue to it.
    private static final PointOfWorkNaturalKey POW_K31_NK = PointOfWorkNaturalKey.get("K31");
    // Crane CHE sharing the value K31 with POW_K31_NK; the Bento discharge names it as the fetch
    // CHE of the work execution.
    private static final CheNaturalKey CHE_K31_NK = CheNaturalKey.get("K31");

    // Full vessel-load flow: the container is carried from yard slot J209B.1 and the CHE arrives
    // at UNASSIGNED, expecting LADEN_AT_SHIP, with no drop step.
    @Test
    public void testDropToGriddedQCLonVesselLoad() {

        // The anonymous subclass holds the scenario in execute; TestConfiguration.GRIDDED_QCL
        // selects the data set with the gridded QCL these messages refer to.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup container move from mcp to griddedQCL to be loaded on the vessel
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Must run before login: it sets the CHE pool that the login message names and
                // turns the UNASSIGNED point of work into the vessel-load destination.
                prepareVesselLoadData(ecn4Context);


                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // drive empty to row
                assertDriveEmptyToRow(ecn4Context);

                // lift container
                assertLiftContainer(ecn4Context);

                // Resolves to this anonymous class's assertDriveLadenToRow, the only definition of
                // that name reachable here; the class-level helpers have no laden drive.
                assertDriveLadenToRow(ecn4Context);

            }

            // Reports arrival at position UNASSIGNED, the point of work prepared for the load; the
            // expected state is LADEN_AT_SHIP rather than a row state because the move is a vessel
            // load.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                // XPath run against the response; it matches only when the root message element
                // carries formId FORM_LADEN_AT_DEST.
                String responsePattern = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                // Read after the response, so the assertion sees the state the request just
                // produced.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }


        };

        // Runs the execute override above; nothing in the test happens until this call.
        cacheTemplate.initAndExecute();
    }

    // Logs user 1234 onto CHE 720 in pool UNASSIGNED; the pool has to match the one
    // prepareVesselLoadData assigns in the load tests. Only sends the request, and no response
    // pattern or domain state is checked here.
    private void assertLogin(IEcn4Context inContext) {
        final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // sendRequest takes no expected pattern, unlike assertMessageRequestResponseXPath used by
        // the later steps.
        sendRequest(inputMsg, inContext);
    }

    // Sends AVAL='A' with formId FORM_UNAVAILABLE, the form the CHE shows before it becomes
    // available; like assertLogin it checks nothing in the reply.
    private void assertBecomeAvailable(IEcn4Context inContext) {
        // become available
        final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        // Has to follow assertLogin, since it refers to the same LOGN value on the same CHE.
        sendRequest(inputMsg, inContext);
    }

    // Dispatches work instruction 1 to CHE 720 and then checks twice, with the same request, that
    // the handheld shows FORM_EMPTY_TO_ORIGIN and lists container TEST0000001.
    private void assertReceiveJob(IEcn4Context inContext) throws Exception {
        // Fails fast if the prepare step did not create the work instruction, before any dispatch
        // is attempted.
        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
        assertNotNull(workInstruction);

        // Dispatch goes through the domain layer directly, not through an XML message, so the CHE
        // sees the job only on its next request.
        DispatcherDelegate dispatcher = new DispatcherDelegate(inContext);

        // dispatch work
        dispatcher.dispatchWorkInstructions(CHE_720_NK,
                Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), null);

        // The first request confirms the form after dispatch; the second sends the identical
        // request to check the container element, since each call matches a single XPath.
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                ("/message[@formId='FORM_EMPTY_TO_ORIGIN']"), inContext);

        // There should be a new Container reflecting the handheld on the job
        assertMessageRequestResponseXPath(
                "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                ("//container[@EQID='TEST0000001']"), inContext);
    }

    // Default empty drive: reporting position J209 must yield FORM_EMPTY_AT_ORIGIN and job step
    // EMPTY_AT_ROW. It applies to tests whose anonymous class does not declare its own version,
    // that is, the vessel-load tests.
    private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='B'>" +
                "    <position PPOS='J209'/>" +
                "  </che>" +
                "</message>";
        final String responsePattern = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
        assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
    }

    // Default lift at J209B.1 with JPOS CTR; it expects LADEN_TO_SHIP because the shared callers
    // move the container towards the vessel. The yard and in-QCL tests replace it with versions
    // expecting LADEN_TO_ROW.
    private void assertLiftContainer(IEcn4Context inContext) throws Exception {
        final String inputMsg = "<message type='2630' MSID='8'>" +
                "  <che CHID='720' action='L'>" +
                "    <position PPOS='J209B.1' JPOS='CTR'/>" +
                "  </che>" +
                "</message>";
        final String responsePattern = "/message[@formId='FORM_LADEN_TO_DEST']";
        assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

        // ensure Che state is as expected
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        assertEquals(JobStepStatus.LADEN_TO_SHIP, che.getCheECState().getJobStepStateEnum());
    }

    // Turns work instruction 1 into a load onto vessel TESTVSL, then places the container at
    // J209B.1 with a move that uses that instruction.
    private void prepareVesselLoadMove(IEcn4Context inContext) {
        Map<MetafieldId, Object> updates = new HashMap<>();
        // LOC_TYPE is stored as a char, whereas MOVE_KIND and LOC_ID are strings; TESTVSL recurs
        // as the crane vessel code and the Bento event vessel ref.
        updates.put(WorkInstructionBizMetafield.LOC_TYPE, 'V');
        updates.put(WorkInstructionBizMetafield.MOVE_KIND, "LOAD");
        updates.put(WorkInstructionBizMetafield.LOC_ID, "TESTVSL");

        // The load fields go onto the instruction first; prepareMove below then stages the move
        // from J209B.1 to 050882 with it.
        DomainModelTestUtil.update(
                WORK_INSTRUCTION_KEY_HOLDER_1,
                updates,
                inContext);

        // The slot J209B.1 here is the slot the shared assertLiftContainer reports, so the lift
        // matches the container's position.
        WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "J209B.1",
                WORK_INSTRUCTION_KEY_HOLDER_1, "050882", inContext);
        // The container must exist once the move is prepared; later steps look it up by the same
        // key.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
                inContext);
        assertNotNull(container);
    }

    // Seeds the vessel-load scenario. It puts CHE 720 into pool UNASSIGNED, sets point of work
    // UNASSIGNED to MANUAL dispatch, creates a CHE zone, then stages the load move.
    private void prepareVesselLoadData(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(che);

        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                PoolNaturalKey.get("UNASSIGNED"), inContext);
        assertNotNull(pool);

        // Stores the pool's key, not the pool object, in the CHE's POOL field.
        DomainModelTestUtil.update(che,
            Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

        // Dispatch mode is written as the enum ordinal widened to long, so the stored number
        // depends on where MANUAL sits in PowDispatchMode.
        DomainModelTestUtil.update(PointOfWorkNaturalKey.get("UNASSIGNED"),
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                inContext);

        // Creates the CHE zone before the move is prepared; the order of these seeding steps is
        // kept as written.
        DomainModelTestUtil.createNewCheZone(inContext);

        // The last seeding step; it needs the CHE and pool setup above to have succeeded.
        prepareVesselLoadMove(inContext);
    }

    // Check tool moves the container to Q0011.1 while the CHE is only logged in and available,
    // with no job dispatched. The load move is still expected to reach CARRY_COMPLETE, with the
    // CHE IDLE.
    @Test
    public void testNonDispatchCheckToolToQCLonVesselLoad() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup container move from mcp to griddedQCL to be loaded on the vessel
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Same seeding as the full load flow, so the check-tool results can be compared
                // across the three load variants.
                prepareVesselLoadData(ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // assert data on the cache server

                assertDomainModelAfterCheckToolIt(WorkExecutionMoveStage.CARRY_COMPLETE, JobStepStatus.IDLE, ecn4Context);
            }
        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }


    // Like the non-dispatch case but the job has been dispatched; the check-tool move still
    // completes the carry and leaves the CHE IDLE.
    @Test
    public void testDispatchedCheckToolToQCLonVesselLoad() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup container move from mcp to griddedQCL to be loaded on the vessel
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // The seeding puts the container at J209B.1; the check tool later moves it
                // straight to Q0011.1.
                prepareVesselLoadData(ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // assert data on the cache server

                assertDomainModelAfterCheckToolIt(WorkExecutionMoveStage.CARRY_COMPLETE, JobStepStatus.IDLE, ecn4Context);
            }


        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }


    // The CHE has lifted the container, and only then does the check tool move it to Q0011.1; the
    // load is still expected to reach CARRY_COMPLETE and the CHE to drop back to IDLE.
    @Test
    public void testLadenCheckToolToQCLonVesselLoad() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup container move from mcp to griddedQCL to be loaded on the vessel
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Seeding uses the shared helpers, so the lift happens at J209B.1 and leaves
                // LADEN_TO_SHIP before the check-tool move.
                prepareVesselLoadData(ecn4Context);


                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // drive empty to row
                assertDriveEmptyToRow(ecn4Context);

                // lift container
                assertLiftContainer(ecn4Context);

                // assert data on the cache server

                assertDomainModelAfterCheckToolIt(WorkExecutionMoveStage.CARRY_COMPLETE, JobStepStatus.IDLE, ecn4Context);
            }

        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }

    // Discharge variant with no dispatch: the check-tool move to Q0011.1 leaves the execution at
    // CARRY_READY, not CARRY_COMPLETE, and the CHE IDLE.
    @Test
    public void testNonDispatchCheckToolToQCLonVesselDischarge() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup prerequisites
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Prepares crane K31 before the move so that its point of work dispatches in
                // OPTIMIZE mode and has an active work shift.
                prepareCrane(ecn4Context, POW_K31_NK);

                // The direction is the reverse of the load tests: from 050882 to J209B.1 using
                // work instruction 1.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "050882",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "J209B.1", ecn4Context);

                // Marks the instruction DSCH and resets both move stages to PLANNED, overriding
                // whatever prepareMove left.
                prepareDischargeWorkInstructionOnVessel(CONTAINER_NATURAL_KEY_1,
                        WORK_INSTRUCTION_KEY_HOLDER_1, ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // assert data on the cache server

                assertDomainModelAfterCheckToolIt(WorkExecutionMoveStage.CARRY_READY, JobStepStatus.IDLE, ecn4Context);
            }
        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }

    // Discharge variant with a dispatched job but no CHE movement; the expected result matches the
    // non-dispatch discharge case.
    @Test
    public void testDispatchedCheckToolToQCLonVesselDischarge() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup prerequisites
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Same crane preparation as the other discharge tests; the order before
                // prepareMove is kept.
                prepareCrane(ecn4Context, POW_K31_NK);

                // The same reverse move as the other discharge tests.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "050882",
                    WORK_INSTRUCTION_KEY_HOLDER_1, "J209B.1", ecn4Context);

                // Stage reset to PLANNED happens before login, so dispatch sees a planned
                // discharge.
                prepareDischargeWorkInstructionOnVessel(CONTAINER_NATURAL_KEY_1,
                        WORK_INSTRUCTION_KEY_HOLDER_1, ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // assert data on the cache server

                assertDomainModelAfterCheckToolIt(WorkExecutionMoveStage.CARRY_READY, JobStepStatus.IDLE, ecn4Context);
            }



        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }

    // Laden discharge: the crane discharges the container into Q0011.1 through a Bento event, then
    // the CHE lifts it there. The check tool then leaves the carry at CARRY_UNDERWAY with the CHE
    // LADEN_TO_ROW.
    @Test
    public void testLadenCheckToolToQCLonVesselDischarge() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup prerequisites
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Crane K31 must be prepared because the Bento event below names it as the fetch
                // CHE.
                prepareCrane(ecn4Context, POW_K31_NK);

                // The reverse move, as in the other discharge tests.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "050882",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "J209B.1", ecn4Context);

                // Puts the instruction into a PLANNED discharge before the CHE receives it.
                prepareDischargeWorkInstructionOnVessel(CONTAINER_NATURAL_KEY_1,
                        WORK_INSTRUCTION_KEY_HOLDER_1, ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // drive empty to row
                assertDriveEmptyToRow(ecn4Context);

                // Has to come after the empty drive and before the lift, so the container sits in
                // the QCL when the CHE lifts it.
                dischargeSingleContainerToGriddedQCLViaBento(
                        ecn4Context,
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        CHE_K31_NK);

                // Places the container at Q0011.1 with the CACHE updater so the lift message
                // below, reporting PPOS Q0011.1, matches its position.
                DomainModelTestUtil.updateContainerPosition(CONTAINER_NATURAL_KEY_1, "Q0011.1",
                        Updater.CACHE, ecn4Context);

                // lift container
                assertLiftContainer(ecn4Context);

                // assert data on the cache server

                assertDomainModelAfterCheckToolIt(WorkExecutionMoveStage.CARRY_UNDERWAY, JobStepStatus.LADEN_TO_ROW, ecn4Context);
            }

            // Overrides the default inside this test: the CHE reports QCL row Q-1 and is expected
            // to still show FORM_EMPTY_TO_ORIGIN with job step EMPTY_TO_SHIP, not EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='Q-1'/>" +
                        "  </che>" +
                        "</message>";
                // Expects the same form the CHE showed after dispatch, so the form stays unchanged
                // after the drive.
                final String responsePattern = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                // Looks up the CHE with an inline key equal to CHE_NATURAL_KEY.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_TO_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Overrides the default lift: the container is picked up at Q0011.1, where the Bento
            // discharge and the CACHE update placed it, and the job step becomes LADEN_TO_ROW.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='Q0011.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The form is the same as in the default lift; only the position and the expected
                // job step differ.
                final String responsePattern = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                // ensure Che state is as expected
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }


    // Yard-to-QCL move: lift at J209B.1, drive laden to row Q-1, drop at Q0011.1, and expect
    // FORM_IDLE with the container in that slot.
    @Test
    public void testMoveFromYardToGriddedQCL() {
        // No prepareVesselLoadData here, so login relies on whatever pool the GRIDDED_QCL
        // configuration already gives CHE 720.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            // The overridden execute and the helpers below form one anonymous class, so its four
            // assert helpers hide the class-level ones of the same names.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                // Context shared by every step of this scenario.
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Stages work instruction 1 to carry the container from J209B.1 to Q0011.1.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "J209B.1",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "Q0011.1", ecn4Context);

                // A second instruction targeting Q0011.1 is staged beside the move; only
                // instruction 1 is dispatched.
                WorkFlowTestUtil.prepareSingleWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_3, "Q0011.1", ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // drive empty to row
                assertDriveEmptyToRow(ecn4Context);

                // lift container
                assertLiftContainer(ecn4Context);

                // drive laden to row
                assertDriveLadenToRow(ecn4Context);

                // drop container
                assertDropContainer(ecn4Context);
            }

            // Same body as the class-level version (J209, EMPTY_AT_ROW), declared here next to the
            // other overrides.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='J209'/>" +
                        "  </che>" +
                        "</message>";
                // Response must show FORM_EMPTY_AT_ORIGIN after arriving at J209.
                final String responsePattern = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lift at J209B.1 but the expected job step is LADEN_TO_ROW, since the destination is
            // a QCL slot, not a ship.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='J209B.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Same form as the load lift; only the job step assertion tells the two
                // destinations apart.
                final String responsePattern = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Reports QCL row Q-1; the CHE must show FORM_LADEN_AT_DEST and job step LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='Q-1'/>" +
                        "  </che>" +
                        "</message>";
                // Response must show FORM_LADEN_AT_DEST after reaching row Q-1.
                final String responsePattern = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }


            // Drops with action Set at Q0011.1. The container is looked up before the request and
            // its slot read after the response, which must be FORM_IDLE; the CHE then has to be
            // IDLE.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='Q0011.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Fetched before the drop; the assertion below reads its slot only after the
                // response has been handled.
                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);

                // FORM_IDLE confirms the CHE has no further step for this job.
                final String responsePattern = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                // The slot must be exactly Q0011.1, the position sent in the Set message.
                assertEquals("Q0011.1", container.getLocSlot());

                // The job step must be IDLE after the drop, matching the FORM_IDLE response.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }


    // Move inside the QCL: from slot Q0012.1, reached through row Q-2, to slot Q0011.1 through row
    // Q-1.
    @Test
    public void testCompleteMoveWithinGriddedQCL() {
        // Same configuration as the other tests; both slots belong to the gridded QCL.
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                // Context shared by every step of this scenario.
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // prepare a move between two slots of the gridded QCL
                WorkFlowTestUtil.prepareMove(
                        CONTAINER_NATURAL_KEY_1,
                        "Q0012.1",
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        "Q0011.1",
                        ecn4Context);

                // As in the yard test, a second instruction for Q0011.1 is staged but never
                // dispatched.
                WorkFlowTestUtil.prepareSingleWorkInstruction(WORK_INSTRUCTION_KEY_HOLDER_3, "Q0011.1", ecn4Context);

                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // drive empty to row
                assertDriveEmptyToRow(ecn4Context);

                // lift container
                assertLiftContainer(ecn4Context);

                // drive laden to row
                assertDriveLadenToRow(ecn4Context);

                // drop container
                assertDropContainer(ecn4Context);
            }

            // Empty drive to row Q-2, where the source slot Q0012.1 lies; expects EMPTY_AT_ROW.
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='Q-2'/>" +
                        "  </che>" +
                        "</message>";
                final String responsePattern = "/message[@formId='FORM_EMPTY_AT_ORIGIN']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                // ensure Che state is as expected
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Lift at Q0012.1 with JPOS CTR; expects LADEN_TO_ROW as the destination is another
            // QCL slot.
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='Q0012.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                final String responsePattern = "/message[@formId='FORM_LADEN_TO_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Laden drive to row Q-1 for the destination slot; expects LADEN_AT_ROW.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='Q-1'/>" +
                        "  </che>" +
                        "</message>";
                final String responsePattern = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Drop at Q0011.1; checks the form, the container slot and the CHE state in the same
            // way as the yard-to-QCL drop.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='Q0011.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Fetched before the request; the slot is checked against Q0011.1 once the
                // response is handled.
                final Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);
                final String responsePattern = "/message[@formId='FORM_IDLE']";
                // The response must carry FORM_IDLE before the slot and CHE state are checked.
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);
                assertEquals("Q0011.1", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }

    // The container is loaded as far as the QCL, dropped at Q0011.1 so the load reaches
    // CARRY_COMPLETE, then lifted again. With the work already complete, the second lift must
    // produce FORM_REHANDLE and CHE status REHANDLING.
    @Test
    public void testUnplannedLiftFromGriddedQCLonVesselLoad() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.GRIDDED_QCL) {
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                //  setup container move from mcp to griddedQCL to be loaded on the vessel
                IEcn4Context ecn4Context = inBootstrap.getContext();

                // Vessel-load seeding, so the first drive and lift use the shared J209 helpers.
                prepareVesselLoadData(ecn4Context);


                // perform operator login
                assertLogin(ecn4Context);

                // become available
                assertBecomeAvailable(ecn4Context);

                // receive job
                assertReceiveJob(ecn4Context);

                // drive empty to row
                assertDriveEmptyToRow(ecn4Context);

                // lift container
                assertLiftContainer(ecn4Context);

                // Resolves to the override below, which reports UNASSIGNED and expects
                // LADEN_AT_SHIP.
                assertDriveLadenToRow(ecn4Context);


                // drop container
                assertDropContainer(ecn4Context);

                // lift container from QCL
                assertLiftContainerFromQCL(ecn4Context);

            }

            // Declares the exact checked exceptions of the XPath assertion instead of Exception;
            // the behaviour matches the load test's laden drive.
            private void assertDriveLadenToRow(IEcn4Context inContext) throws XpathException, IOException, SAXException {
                String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='UNASSIGNED'/>" +
                        "  </che>" +
                        "</message>";
                String responsePattern = "/message[@formId='FORM_LADEN_AT_DEST']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.LADEN_AT_SHIP, che.getCheECState().getJobStepStateEnum());
            }

            // Drops at Q0011.1 and checks the container slot, the CHE IDLE state and that work
            // instruction 1 has reached CARRY_COMPLETE, the state the next lift starts from.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='Q0011.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // Unlike the other drop helpers, the container is fetched only after the response.
                final String responsePattern = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                // Looked up after the drop so its slot reflects the Set request.
                Container container =
                        DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container);
                assertEquals("Q0011.1", container.getLocSlot());

                // Uses the CHE_NATURAL_KEY constant instead of an inline key; both resolve to CHE
                // 720.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

                // The instruction is fetched again to reach its work execution and check the
                // stage.
                WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                                WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertNotNull(workExecution);
                // Checked once, with no waiting, unlike assertMoveStage.
                assertEquals(
                        WorkExecutionMoveStage.CARRY_COMPLETE,
                        workExecution.getMoveStageEnum());
            }

            // Lifts again at Q0011.1 after the job is complete. The system must answer with
            // FORM_REHANDLE, keeping the job step IDLE while setting CHE status REHANDLING.
            private void assertLiftContainerFromQCL(IEcn4Context inContext) throws Exception {
                final String inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='Q0011.1' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // FORM_REHANDLE is what tells this lift apart from a normal lift of a planned
                // move.
                final String responsePattern = "/message[@formId='FORM_REHANDLE']";
                assertMessageRequestResponseXPath(inputMsg, responsePattern, inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                // Reads getECState rather than getCheECState, and checks the CHE status as well as
                // the job step from it.
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.REHANDLING, ecState.getCheStatusEnum());
            }

        };
        // Runs the scenario above.
        cacheTemplate.initAndExecute();
    }

    // Shared ending of the check-tool tests. It moves the container to Q0011.1 with
    // Updater.XPS_CHECK_TOOL and confirms the slot. It then waits for work instruction 1 to reach
    // the expected stage and checks the CHE job step, for example CARRY_COMPLETE with IDLE for
    // loads and CARRY_UNDERWAY with LADEN_TO_ROW for the laden discharge.
    private void assertDomainModelAfterCheckToolIt(final WorkExecutionMoveStage inWorkExecutionMoveStage,
                                                   JobStepStatus inJobStepStatus, final IEcn4Context inContext) {
        // move the container
        DomainModelTestUtil.updateContainerPosition(
                CONTAINER_NATURAL_KEY_1, "Q0011.1", Updater.XPS_CHECK_TOOL, inContext);

        // The slot is confirmed right after the update, before waiting on the move stage.
        Container container =
                DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
        assertNotNull(container);
        assertEquals("Q0011.1", container.getLocSlot());

        // Waits here, since the stage change may not be visible at once after the check-tool
        // update.
        assertMoveStage(WORK_INSTRUCTION_KEY_HOLDER_1, inWorkExecutionMoveStage, inContext);

        // The CHE state is read only after the stage wait, so it reflects the same update.
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
        assertNotNull(che);
        assertEquals(inJobStepStatus, che.getCheECState().getJobStepStateEnum());
    }

    // Asserts that a work instruction's execution reaches a given move stage. It passes
    // Ecn4Util.waitForEvent a check that re-reads the instruction on each evaluation, then fails
    // with the expected and actual stage if the check was never met.
    private void assertMoveStage(
            @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
            @NotNull final WorkExecutionMoveStage inWorkExecutionMoveStage,
            final @NotNull IEcn4Context inContext) {
        // The anonymous IEventCheck fetches the instruction afresh each time, so each evaluation
        // sees the latest stored stage.
        boolean moveStageSet = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                WorkInstruction workInstruction =
                        DomainObjectHandlerTestUtil.getDomainObjectByKey(
                                WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                assertNotNull(workExecution);

                // Compares enums with equals; the expected stage is the receiver, so a null actual
                // stage yields false instead of an exception.
                return inWorkExecutionMoveStage.equals(workExecution.getMoveStageEnum());
            }
        }, 100, 2000);

        // Fetched again after the wait only to put the actual stage and the instruction's log
        // string into the failure message.
        WorkInstruction workInstruction =
                DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
        assertNotNull(workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);

        // The failure message is built before the check, so it is formatted even when moveStageSet
        // is true.
        assertTrue(
                String.format(
                        "Expected %s but was %s for %s", inWorkExecutionMoveStage, workExecution.getMoveStageEnum(), workInstruction.toLogString()),
                moveStageSet);

    }

    // Turns a point of work into an active crane. It sets OPTIMIZE dispatch, links the CHE of the
    // same name to the point of work and to vessel TESTVSL, then starts the first work shift owned
    // by that point of work and attaches it to the yard-Admin queue.
    private void prepareCrane(final IEcn4Context inContext, final PointOfWorkNaturalKey inPointOfWorkNaturalKey) {
        // The point of work is fetched first; its key is needed for the crane link and the shift
        // owner comparison.
        PointOfWork pow = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                inPointOfWorkNaturalKey, inContext);
        assertNotNull(pow);

        // Like MANUAL in prepareVesselLoadData, the mode is stored as its ordinal widened to long.
        DomainModelTestUtil.update(pow,
                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.OPTIMIZE.ordinal()),
                inContext);

        // The crane CHE is found by reusing the point of work's natural key value, for example K31
        // for POW_K31_NK.
        Che crane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                CheNaturalKey.get(inPointOfWorkNaturalKey.value()), inContext);
        assertNotNull(crane);

        // POW and VESSEL_CODE are applied as two separate updates, each with a one-entry map.
        DomainModelTestUtil.update(crane,
                Collections.singletonMap(CheBizMetafield.POW, pow.getKey()),
                inContext);

        // The vessel code matches the load location and the Bento event vessel ref TESTVSL.
        DomainModelTestUtil.update(crane,
                Collections.singletonMap(CheBizMetafield.VESSEL_CODE, "TESTVSL"),
                inContext);

        // The mapper is captured here so the read action below can call it inside run.
        final IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();

        // Reading all shifts is wrapped in an AbstractReadAction, so the mapper call runs through
        // the action's execute instead of directly.
        AbstractAction<List<WorkShift>> allWorkShiftsAction = new AbstractReadAction<List<WorkShift>>(inContext) {
            @Override
            protected void run(final ActionResult<List<WorkShift>> inResult) {
                inResult.setResultValue(workShiftMapper.getAll());
            }
        };

        // The queue is resolved before any shift is touched, so a missing queue fails before
        // anything changes.
        WorkQueue workQueue =
                DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        WorkQueueNaturalKey.get(QUEUE.trim()), inContext);
        assertNotNull(workQueue);

        // Runs the read; throwExceptionIfExists rethrows any failure recorded in the result before
        // it is used.
        ActionResult<List<WorkShift>> result = allWorkShiftsAction.execute();
        result.throwExceptionIfExists();

        List<WorkShift> allWorkShifts = result.getResultValue();

        // A null list skips the shift setup without error, leaving the queue with no related
        // shift.
        if (allWorkShifts != null) {
            for (WorkShift workShift : allWorkShifts) {
                // Only shifts whose owner point of work has the same key as the prepared one are
                // changed.
                if (pow.equalsByKey(workShift.getOwnerPow())) {
                    // Starts the shift now; with the duration below it covers the next 3600 (60 *
                    // 60) units of the DURATION field.
                    Date workShiftStart = new Date();

                    DomainModelTestUtil.update(workShift,
                            Collections.singletonMap(WorkShiftBizMetafield.START_TIME, workShiftStart),
                            inContext);
                    // 60 * 60L is a long so it matches the type the update expects for DURATION,
                    // not an int.
                    DomainModelTestUtil.update(workShift,
                            Collections.singletonMap(WorkShiftBizMetafield.DURATION, 60 * 60L),
                            inContext);

                    // Links the queue to this shift by key, making it the queue's first related
                    // shift.
                    DomainModelTestUtil.update(workQueue, Collections.singletonMap(
                            WorkQueueBizMetafield.FIRST_RELATED_SHIFT, workShift.getKey()), inContext);

                    // Stops at the first matching shift, so at most one shift and one queue link
                    // are updated.
                    break;
                }
            }
        }
    }

    // Changes the work instruction's move kind to DSCH and resets its work execution to PLANNED.
    // Both MOVE_STAGE and CONF_MOVE_STAGE are set, so the discharge starts unconfirmed from the
    // planned stage.
    private void prepareDischargeWorkInstructionOnVessel(
            @NotNull final ContainerNaturalKey inContainerNaturalKey,
            @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
            @NotNull final IEcn4Context inContext) {
        Container container =
                DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
        assertNotNull(container);

        // A mutable map, although it holds one entry, like the one in prepareVesselLoadMove.
        Map<MetafieldId, Object> tmsMetafieldIdObjectMap2 = new HashMap<MetafieldId, Object>();
        // DSCH replaces whatever move kind the earlier prepareMove set.
        tmsMetafieldIdObjectMap2.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
        DomainModelTestUtil.update(
                inWorkInstructionNaturalKey,
                tmsMetafieldIdObjectMap2,
                inContext);

        // The instruction is fetched again after the update to reach its work execution.
        WorkInstruction workInstruction =
                DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
        assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);

        // Uses the XPS ordinal of PLANNED, not the Java ordinal used for dispatch modes.
        long planedStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
        Map<MetafieldId, Object> executionFields = new HashMap<MetafieldId, Object>();
        // The same value goes into both fields so the stage and the confirmed stage agree.
        executionFields.put(WorkExecutionBizMetafield.MOVE_STAGE, planedStage);
        executionFields.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, planedStage);

        // Both fields go in one update to the work execution, not to the instruction.
        DomainModelTestUtil.update(
                workExecution,
                executionFields
                ,
                inContext);
    }

    // Simulates the crane discharging the container into slot Q0011.1 through a Bento EcEvent. It
    // first records the crane as fetch CHE on the work execution, then sends a vesselDischarge
    // event for the container and asserts that the processor answers with success.
    private void dischargeSingleContainerToGriddedQCLViaBento(
            IEcn4Context inContext,
            IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
            CheNaturalKey inCrane) {
        // The instruction must already have a work execution and a container; each is asserted
        // before use.
        WorkInstruction workInstruction =
                DomainObjectHandlerTestUtil.getDomainObjectByKey(
                        WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
        assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull(workExecution);

        // The container comes from the instruction itself, so the event always names the container
        // the job refers to.
        Container container = workInstruction.getContainer();
        assertNotNull(container);

        // The crane CHE named by inCrane must exist; its short name and ID are written onto the
        // execution.
        Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCrane, inContext);
        assertNotNull(fetchChe);

        // Fetch CHE name and ID are set in two separate updates before the event is built.
        DomainModelTestUtil.update(workExecution, Collections.singletonMap(
                WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
        DomainModelTestUtil.update(workExecution, Collections.singletonMap(
                WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);

        // The root node is named EcEvent; the fields below follow the form the
        // EcEventMessageProcessor reads.
        final BentoNode bentoRequestMessage = new BentoNode("EcEvent");

        // Event-level fields name the event type, time, crane CHE, user 1234 (the login used in
        // assertLogin) and vessel TESTVSL.
        bentoRequestMessage.addString("eventType", "vesselDischarge");
        bentoRequestMessage.addInstant("eventTime", new Date());
        bentoRequestMessage.addString("eventChe", fetchChe.getShortName());
        bentoRequestMessage.addString("eventUser", "1234");
        bentoRequestMessage.addString("eventVesselRef", "TESTVSL");

        // One eventSubject inside eventSubjects carries the equipment and its target location.
        BentoNode subjectsNode = new BentoNode("eventSubjects");
        BentoNode subjectNode = new BentoNode("eventSubject");
        // The equipment ID is the container natural key value, here TEST0000001.
        subjectNode.addString("eventEquipment", container.getNaturalKey().value());
        // Location type Y with slot Q0011.1 puts the container in the QCL grid, the slot the
        // caller then confirms with a CACHE update.
        subjectNode.addString("eventLocType", "Y");
        // The slot must match the one the overriding assertLiftContainer reports, or the later
        // lift would not find the container.
        subjectNode.addString("eventLocSlot", "Q0011.1");
        // The subject is attached to its parent before the parent is attached to the root.
        subjectsNode.addChildNode(subjectNode);
        bentoRequestMessage.addChildNode(subjectsNode);

        // Both the request and the response are logged with logNode.
        logNode(bentoRequestMessage, "Bento request");

        // The processor is called in process, without a transport.
        IBentoRequestProcessor processor = new EcEventMessageProcessor(inContext);

        // The envelope is built from the message together with the number 20010 before processing.
        BentoNodeEnvelope responseEnvelope = processor.process(
                BentoNodeEnvelope.fromMessage(bentoRequestMessage, 20010));

        BentoNode responseMessage = responseEnvelope.getMessage();
        logNode(responseMessage, "Bento response");

        // Fails the test unless the response message is a success response.
        BentoMessageAssert.assertSuccessResponse(responseMessage);
    }
}
