/*
 * Drives job-promotion scenarios end to end by sending XML request strings through the inherited
 * request helpers and checking the replies with XPath expressions. Each test method builds an
 * anonymous CacheTemplate whose execute method does the work. Most tests first seed the cache: a
 * pool and point of work for che 720, a che zone, and work instructions with a move kind, a gate
 * truck license and a prioritization value. They then walk one or two ches through login, becoming
 * available and asking for a job list, and finally send a PromoteJob request. The steps share the
 * bootstrap's context, and their order matters because each request names the screen the step
 * before it should have reached.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheZone;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Groups these scenarios under xmlrdt. Every test uses che 720 as its main machine except
 * testJobPromotionInternalTruck, which works with truck 150 and RMG 151 instead. The request and
 * XPath helpers called throughout come from AbstractXmlRdtCommandFormIdTest, and each scenario
 * keeps its own copies of the small login and job-list helpers inside its template.
 */
@Test(groups = "xmlrdt")
public class JobListPromotionWorkFlowXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Natural key of the che that each prepareData looks up and puts into the UNASSIGNED pool. The
     * XML messages refer to the same machine as CHID '720', so a change here must be matched in
     * every message string.
     */
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    /**
     * Container moved by the first work instruction in every test. Its id, TEST0000001, is the
     * value the XPath checks look for in job lists and dispatch screens.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * Second container. Only the multiple-receival test and
     * testDoesNotPromoteDispatchedMultipleJobsWorkFlow prepare a move for it, and replies show it
     * as TEST0000002.
     */
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
    /**
     * Fixed key for the first work instruction. prepareMove creates the instruction under this
     * key, and the same key is then used to fetch it, update its fields and set its prioritization
     * value, so the key ties those calls together.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    /**
     * Fixed key for the second work instruction. It is paired with CONTAINER_NATURAL_KEY_2 in the
     * same way the first key is paired with the first container.
     */
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    /**
     * Single DLVR move for truck license 1111 on che 720. After login, becoming available and a
     * one-entry job list, a PromoteJob for that license is expected to mark the job as promoted at
     * index 1.
     */
    @Test
    public void testSunnyDayDeliveryWorkFlow() {

        // The anonymous template holds the whole scenario. Its private helpers belong to this test
        // only, so the near-identical helpers in the other tests can be edited without affecting
        // this one.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Takes the context from the bootstrap and shares it with every helper. Data is seeded
            // before prepareRMG and before any message is sent, so the work instruction already
            // exists by the time the job list is requested.
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Seeding has to come first. Every later step reads the che, pool and work
                // instruction that prepareData sets up.
                prepareData(context);
                // Che 720 is looked up here by a freshly built natural key rather than
                // CHE_NATURAL_KEY. Both are built from the same string "720".
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                // The order is login, then availability, then job list, then promotion. Each
                // request's formId is the screen the step before should have left che 720 on, so
                // swapping two calls would send a request from the wrong screen.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPromotedJob(context);
            }

            // Sends a login for che 720 with AVAL 'L', user 1234 and pool UNASSIGNED, the same
            // pool prepareData gave the che. Only a non-null reply document is checked, not its
            // content.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                // sendRequest returns the reply as a JDOM Document. A null result fails the test,
                // but the screen it names is not inspected.
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Sends AVAL 'A' from the FORM_UNAVAILABLE screen so the che becomes available. As
            // with login, only the presence of a reply is asserted.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Asks for a job list starting at container TEST0000001 with size 1 and expects the
            // FORM_JOB_LIST screen. It then re-reads che 720 three times to find the container and
            // both of its positions.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The idle-screen request itself must answer with FORM_JOB_LIST. The content
                // checks below are made on separate re-reads.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // A bare type 2609 request carrying only CHID 720 fetches a fresh reply. Each
                // XPath here is therefore checked against the che's current screen rather than
                // against the job-list reply above.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                // TIP and 331A04.A are the two positions passed to prepareMove. Both must appear
                // for the listed job.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                // Third re-read for the other end of the move. A move prepared with different
                // positions would fail here first.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // PromoteJob carries truck license 1111, the value prepareData stored as
            // GATE_TRUCK_LICENSE on the work instruction. The reply is still expected to be the
            // job list.
            private void assertPromotedJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='720' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // The reply to the promotion request is only checked for its form. The promoted
                // flag and index are verified on the re-read that follows.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //Now job[1] is promoted
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[1][@promoted='Y' and @index='1']/container[@EQID='TEST0000001']", inContext);
            }

            // Seeds the cache in the order later steps need. Che 720 joins the UNASSIGNED pool,
            // that pool's point of work switches to manual dispatch, a che zone is added, and then
            // one move is prepared and turned into a DLVR with truck license 1111 and
            // prioritization D.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                // The che is linked to the pool by the pool's key, so this update depends on the
                // pool lookup above having succeeded.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                // The point of work is looked up by the same UNASSIGNED name as the pool.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // Dispatch mode is stored as the MANUAL enum ordinal widened to long, not as the
                // enum value itself.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // Adds the default che zone through the shared utility.
                // testDoesNotPromoteJobNotOnJoblistWorkFlow leaves this call out and expects an
                // empty list.
                DomainModelTestUtil.createNewCheZone(inContext);

                // For the delivery, 331A04.A is passed before the key and TIP after it. The
                // receival tests pass the same two positions in the opposite order.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                // The work instruction is fetched by the fixed key that prepareMove was given. Its
                // fields are then changed with one update call per field.
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                // MOVE_KIND is stored as the enum name string, whereas DISPATCH_MODE above is
                // stored as an ordinal.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                // This license must equal the TRKL sent with PromoteJob. For example,
                // testDoesNotPromoteJobWithBadTruckLicenseWorkFlow stores 1111 here but sends 1112
                // and expects the job to stay unpromoted.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                // For a delivery, location type 'T' is set on the work instruction itself. The
                // receival tests set it on the container's position instead.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                // Prioritization D is applied after all the field updates on this instruction.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        // Runs the anonymous template. The helpers above are reached only through its execute
        // method.
        template.initAndExecute();
    }

    /**
     * Same flow as the delivery test but for a RECV move. The positions are swapped, and location
     * type 'T' goes on the container position rather than the work instruction.
     */
    @Test
    public void testSunnyDayReceivalWorkFlow() {

        // Like the delivery template, this template keeps its own helper copies, so edits to it
        // stay local to the receival scenario.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // All helpers in this template share the context taken from the bootstrap here.
                final IEcn4Context context = inBootstrap.getContext();
                // prepareData again runs before prepareRMG, so the RECV work instruction exists
                // before che 720 is prepared and logged in.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPromotedJob(context);
            }

            // Same login as in the delivery test: user 1234, pool UNASSIGNED, with only the
            // reply's presence checked.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Makes che 720 available from FORM_UNAVAILABLE with AVAL 'A'.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Expects the same container and positions as the delivery test even though the move
            // direction is reversed. The job entry is checked for both positions, not for their
            // order.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // The list is again requested from TEST0000001 with size 1, so the single entry
                // must be the RECV job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // This test expects the RECV job to be promoted by license 1111 in the same way the
            // DLVR job is, with the same expected XPath.
            private void assertPromotedJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='720' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // Only the form of the promotion reply is checked here. Index and flag are read
                // back on the next request.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //Now job[1] is promoted
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[1][@promoted='Y' and @index='1']/container[@EQID='TEST0000001']", inContext);
            }

            // Seeds the same pool, dispatch mode and che zone as the delivery setup, then prepares
            // a RECV move whose location type sits on the container's position.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // Positions are given as TIP, then the key, then 331A04.A, the reverse of the
                // delivery setup.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                // The container is fetched after prepareMove and must already have a position
                // object. A null position fails the test here, before any message is sent.
                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container1);
                final ContainerPosition containerPosition = container1.getContainerPosition();
                assertNotNull(containerPosition);
                // Location type 'T' is set on the ContainerPosition here, not on the work
                // instruction as in the delivery setup.
                DomainModelTestUtil.update(containerPosition, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                // RECV is stored by its enum name. No LOC_TYPE update is made on the work
                // instruction in this setup.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                // The license 1111 here is what the later PromoteJob request matches with TRKL
                // '1111'.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);

                // Prioritization D is set last, after the move kind and license.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        // Starts the receival run through the template's execute method.
        template.initAndExecute();
    }

    /**
     * Two RECV moves, both for truck license 1111. A single PromoteJob is expected to promote them
     * together at indices 1 and 2.
     */
    @Test
    public void testSunnyDayMultipleReceivalSameTruckPromotedWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Both moves are created inside prepareData before che 720 is prepared, so its
                // first job list can hold two entries.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPromotedJob(context);
            }

            // Same login and pool as the single-move tests. The second work instruction does not
            // change the login step.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // The job list is requested without fromEQID or size, unlike the single-move tests, so
            // the list is not narrowed to TEST0000001.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                // The idle-screen reply must be FORM_JOB_LIST before either container is looked
                // for.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                // Both containers must appear in the re-read, showing that the list holds the two
                // prepared moves.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000002']", inContext);
            }

            // One PromoteJob for license 1111 is expected to promote both jobs, because both work
            // instructions carry that same license.
            private void assertPromotedJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='720' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // Index 1 must hold TEST0000001 and index 2 must hold TEST0000002, which matches
                // the order in which prepareData created the two moves.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //Now both are promoted
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@promoted='Y' and @index='1']/container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[@promoted='Y' and @index='2']/container[@EQID='TEST0000002']", inContext);
            }

            // Repeats the receival setup twice, once for each container and work-instruction key
            // pair, after seeding the shared pool, dispatch mode and che zone once.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // The first RECV move uses TIP and 331A04.A in the same order as the single
                // receival test.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "TIP",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "331A04.A", inContext);

                final Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                assertNotNull(container1);
                final ContainerPosition containerPosition = container1.getContainerPosition();
                assertNotNull(containerPosition);
                DomainModelTestUtil.update(containerPosition, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);

                // Prioritization for the first instruction is set before the second move is
                // prepared.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);


                //work on container 2
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "TIP",
                        WORK_INSTRUCTION_KEY_HOLDER_2, "331A04.A", inContext);

                // Container 2 gets the same position type, move kind, license and prioritization
                // as container 1, so the two jobs differ only in their container and key.
                final Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                assertNotNull(container2);
                final ContainerPosition containerPosition2 = container2.getContainerPosition();
                assertNotNull(containerPosition2);
                // As for the first container, location type 'T' goes on the position object of the
                // container.
                DomainModelTestUtil.update(containerPosition2, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                // Fetched by the second fixed key, which prepareMove used just above.
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);

                // Both instructions end with prioritization D, so neither job is set apart by this
                // value.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * Che 720 promotes the job for license 1111 first. Che 721 then logs in and must not see
     * TEST0000001 in its own list. After 721 sends its own PromoteJob, it takes the promotion and
     * 720's job is left unpromoted.
     */
    @Test
    public void testDoubleDeliveryPromotionTwoCheWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // prepareData only touches che 720's pool and the single DLVR move. Che 721 is
                // prepared by prepareRMG below.
                prepareData(context);
                // Both 720 and 721 are prepared before any message is sent, since 721 logs in
                // later in the same run.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);

                // The first four steps repeat the single delivery test for 720, so 720 holds the
                // promotion before 721 appears.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPromotedJob(context);

                // 721 logs in only after 720 holds the promotion, so its first job list reflects
                // the state left by 720's PromoteJob.
                assertLoginOtherChe(context);
                assertNotPromotedForOtherChe(context);

                // 721 promotes last, which lets the final check see whether 720's promotion was
                // taken away.
                assertPromotedJobOtherChe(context);
            }

            // Expects 721's list to start with the promoted TEST0000001, followed by unpromoted
            // TEST0000003 and TEST0000002. It then re-reads 720 and expects the same container
            // there without the promoted attribute.
            private void assertPromotedJobOtherChe(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='721' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // TEST0000002 and TEST0000003 are not prepared by this test's prepareData, so
                // those list entries depend on the cache's starting contents.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //job[1] is promoted and is in the index 1 (and it contains container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//job[1][@promoted='Y' and @index='1']/container[@EQID='TEST0000001']", inContext);
                //job[2] is not promoted and is in the index 2 (and it contains container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//job[2][ not(@promoted) and @index='2']/container[@EQID='TEST0000003']", inContext);

                //job[3] is not promoted and is in the index 3 (and it contains container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//job[3][ not(@promoted) and @index='3']/container[@EQID='TEST0000002']", inContext);
                //In main che 720 the job is no longer promoted
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[1][ not(@promoted) and @index='1']/container[@EQID='TEST0000001']", inContext);
            }

            // Sends the idle job-list request for 721 twice. The first reply must be
            // FORM_JOB_LIST.
            private void assertNotPromotedForOtherChe(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                // Checks the screen first, so the content check below runs against a job list and
                // not some other form.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // The same request is sent again rather than a type 2609 re-read. The new reply
                // must contain at least one job entry whose text does not include TEST0000001.
                assertMessageRequestResponseXPath(inputMsg, "//job[not(contains(., 'TEST0000001'))]", inContext);
            }

            // Logs 721 in and makes it available with the same user and pool as 720. It does not
            // ask for a job list, because assertNotPromotedForOtherChe does that next.
            private void assertLoginOtherChe(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                // The second message moves 721 from unavailable to available. Its reply is only
                // checked for presence.
                String inputMsg2 = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage2 = sendRequest(inputMsg2, inContext);
                assertNotNull(outputMessage2);
            }

            // Login for 720 with pool UNASSIGNED, matching the pool prepareData assigned.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Makes 720 available before its job list is requested.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Narrows 720's list to one entry starting at TEST0000001 and checks the container and
            // both positions.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // Same promotion step as the single delivery test. Afterwards 720 must show
            // TEST0000001 promoted at index 1.
            private void assertPromotedJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='720' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // The reply must stay on the job list screen. The promoted entry is confirmed on
                // the re-read.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //Now only job[1] is promoted
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[1][@promoted='Y' and @index='1']/container[@EQID='TEST0000001']", inContext);
            }

            // Same single DLVR setup as the delivery test. Only che 720 is put into the UNASSIGNED
            // pool here.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                // Manual dispatch is set on the pool's point of work before any che logs in.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                // TEST0000001 moves with 331A04.A and TIP in the delivery order.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                // Prioritization D is set after the DLVR fields.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * The job for TEST0000001 is dispatched to che 720 before 721 tries to promote by license
     * 1111. The dispatched job must not be promoted, and 720 must stay on its dispatch screen.
     */
    @Test
    public void testDoesNotPromoteDispatchedJobWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);

                // 720 reaches its job list first, because the dispatch request below is sent from
                // FORM_JOB_LIST.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);

                // 721 logs in after 720's job list but before the dispatch, so 721 is already on
                // its job list when it sends PromoteJob.
                assertLoginOtherChe(context);

                // Dispatch comes before the promotion attempt. Reversing the two would promote a
                // job that is not yet dispatched.
                assertDispatchJob(context);
                assertDoesNotPromoteJob(context);
            }

            // Unlike the other-che helper in the two-che test, this one also opens 721's job list
            // and expects FORM_JOB_LIST.
            private void assertLoginOtherChe(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                String inputMsg2 = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage2 = sendRequest(inputMsg2, inContext);
                assertNotNull(outputMessage2);

                // Third message: 721 asks for an unnarrowed job list from the idle screen.
                String inputMsg3 = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                // Leaves 721 on FORM_JOB_LIST, the screen its later PromoteJob request is sent
                // from.
                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // Type 2630 from FORM_JOB_LIST with action 'A' for container TEST0000001 is expected
            // to move 720 to FORM_DISPATCH. A re-read must then show one piece of work with that
            // container and both of its positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                // The dispatch reply itself must already be FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                //The Job is dispatched to che 720
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }


            // Login for 720 with user 1234 and pool UNASSIGNED, as in the other scenarios.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Makes 720 available so its job list can be opened.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Opens 720's list narrowed to TEST0000001 with size 1, then checks the container and
            // both positions.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // 721 promotes license 1111 after the job has gone to 720. The reply and 720's
            // re-reads must show no promotion, and 720 must still be on FORM_DISPATCH.
            private void assertDoesNotPromoteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='721' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                //No jobs are promoted
                assertMessageRequestResponseXPath(inputMsg, "//job[not(contains(., 'promoted'))]", inContext);
                //This job is assigned to CHE 720 and not currently promoted
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[not(@promoted)]/container[@EQID='TEST0000001']", inContext);


            }

            // Same DLVR setup as the delivery test, plus a second che zone built by the local
            // helper right after the default one.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // The second zone is created by hand through the local overloads below, not
                // through DomainModelTestUtil.
                createNewCheZone2(inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

            // Creates the second zone with only the built-in field values by passing an empty
            // override map.
            private void createNewCheZone2(@NotNull IEcn4Context inContext) {
                createNewCheZone2(Collections.emptyMap(), inContext);
            }

            // Builds a CheZone as a field map and adds it to the mapper through the cache updater.
            // Caller values are applied last, so any key present in inValues replaces the matching
            // default below.
            private void createNewCheZone2(@NotNull Map<MetafieldId, ?> inValues, @NotNull final IEcn4Context inContext) {
                Map<MetafieldId, Object> values = new HashMap<>();

                // Identity and version fields shared by cached objects. The values are fixed, so
                // each call supplies the same key 2 unless inValues overrides it.
                values.put(XpsObjectSharedBizMetafield.G_KEY, 2L);
                values.put(XpsObjectSharedBizMetafield.TABLE_ID, 39L);
                values.put(XpsObjectSharedBizMetafield.P_KEY, -2L);
                values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "Che Zone");
                values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
                // Zone fields: che id 51, block AG, and row and column bounds for selection and
                // ordering.
                values.put(CheZoneBizMetafield.CHE_ID, 51L);
                values.put(CheZoneBizMetafield.SEL_BLOCK, "AG");
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 332L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 329L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 3L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 6L);
                // Ordering bounds run from row 329 to 332 and column 3 to 6, with track 0 to 0.
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 329L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 332L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 3L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 6L);
                values.put(CheZoneBizMetafield.ORD_FIRST_TRACK, 0L);
                values.put(CheZoneBizMetafield.ORD_LAST_TRACK, 0L);


                // putAll after the defaults is what lets caller entries win. Moving it above the
                // puts would let the defaults overwrite them.
                values.putAll(inValues);

                // Registers the map as a new CheZone through Updater.CACHE, rather than through
                // the update helper used for existing objects.
                DomainModelTestUtil.addToMapper(values, CheZone.class, Updater.CACHE, inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * Prepares a DLVR move but skips the che zone and the prioritization value. Che 720's job list
     * is then expected to be empty, and a PromoteJob for license 1111 must leave it empty.
     */
    @Test
    public void testDoesNotPromoteJobNotOnJoblistWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // prepareData here adds neither a che zone nor a prioritization, which sets this
                // scenario apart from the delivery test.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDoesNotPromoteJob(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Requests an unnarrowed job list, so an empty result cannot come from a fromEQID
            // filter.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                // The screen must still be FORM_JOB_LIST even when the list has no entries.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//joblist[@totalCnt='0']", inContext);
            }

            // Promotion is attempted with the matching license 1111, so the expected empty list is
            // not caused by a license mismatch.
            private void assertDoesNotPromoteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='720' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // The promotion reply must itself report totalCnt 0, meaning no job was added by
                // the attempt.
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='0']", inContext);
            }

            // Differs from the delivery setup only by leaving out createNewCheZone and
            // setPrioritizationValue.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                // The move and its DLVR fields match the delivery test, so only the two omitted
                // calls separate the outcomes.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * PromoteJob names CHID 7200, a che that never logs in here. The reply is expected to be
     * FORM_LOGIN, while 720 stays on its job list with its job unpromoted.
     */
    @Test
    public void testDoesNotPromoteJobWithBadCheWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Only che 720 is prepared and logged in. The id 7200 used later has no setup in
                // this test.
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDoesNotPromoteJob(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Opens an unnarrowed list for 720 and checks that TEST0000001 is present before the
            // promotion attempt.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // For example, the request sends CHID 7200 instead of 720 with the correct license
            // 1111. FORM_LOGIN is expected in reply, and 720 is then re-read to check that it was
            // left untouched.
            private void assertDoesNotPromoteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='7200' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // The reply names the login screen, which the later checks on 720 do not depend
                // on.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_JOB_LIST']", inContext);

                // The entry at index 1 must still hold TEST0000001 and carry no promoted
                // attribute.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[1][ not(@promoted) and @index='1']/container[@EQID='TEST0000001']", inContext);
            }

            // Same single DLVR setup with license 1111 and prioritization D as the delivery test,
            // so only the CHID in the request differs.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * The stored license is 1111 but the sent license is 1112. The reply is still FORM_JOB_LIST,
     * yet TEST0000001 must stay unpromoted at index 1.
     */
    @Test
    public void testDoesNotPromoteJobWithBadTruckLicenseWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertDoesNotPromoteJob(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Unnarrowed job list for 720. TEST0000001 must be listed before promotion is tried.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

            // Same request as the successful delivery case except TRKL '1112'.
            private void assertDoesNotPromoteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='720' action='PromoteJob'>" +
                        "    <truck TRKL='1112'/>" +
                        "  </che>" +
                        "</message>";

                // A mismatched license does not move the che off the job list screen.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//job[1][ not(@promoted) and @index='1']/container[@EQID='TEST0000001']", inContext);
            }

            // Stores license 1111, one digit away from the 1112 sent later.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                // This is the value the request's TRKL is compared against in this scenario.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * Two DLVR moves with license 1111. TEST0000001 is dispatched to 720, and then 721's
     * PromoteJob is expected to promote TEST0000002, the job still waiting in the list.
     */
    @Test
    public void testDoesNotPromoteDispatchedMultipleJobsWorkFlow() {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);

                assertLogin(context);
                assertBecomeAvailable(context);
                // 721 logs in and reads its list before 720 asks for its list, the reverse of the
                // order in testDoesNotPromoteDispatchedJobWorkFlow.
                assertLoginOtherChe(context);
                assertJobList(context);
                // The dispatch must come after 720's job list, because the dispatch request is
                // sent from FORM_JOB_LIST.
                assertDispatchJob(context);
                assertDoesNotPromoteJob(context);
            }

            // Logs 721 in, makes it available and opens its job list, so it can later send
            // PromoteJob from that screen.
            private void assertLoginOtherChe(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);

                String inputMsg2 = "" +
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage2 = sendRequest(inputMsg2, inContext);
                assertNotNull(outputMessage2);

                String inputMsg3 = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='721'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            // Dispatches TEST0000001 to 720 with action 'A'. The re-reads expect one piece of work
            // with that container and both of its positions.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                //The Job is dispatched to che 720
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Unnarrowed job list for 720, checked for TEST0000001 and both of its positions.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='TIP']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "//position[@PPOS='331A04.A']", inContext);
            }

            // Expects 721 to get FORM_JOB_LIST, 720 to stay on FORM_DISPATCH, and 721's list to
            // show TEST0000002 promoted first and unpromoted TEST0000003 second.
            private void assertDoesNotPromoteJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='721' action='PromoteJob'>" +
                        "    <truck TRKL='1111'/>" +
                        "  </che>" +
                        "</message>";

                // The promotion is sent for 721 while 720 holds the dispatched job.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>", "/message[@formId='FORM_DISPATCH']", inContext);
                //job[1] is promoted and is in the index 1 (and it contains container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//job[1][@promoted='Y' and @index='1']/container[@EQID='TEST0000002']", inContext);
                //job[2] is not promoted and is in the index 2 (and it contains container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>", "//job[2][ not(@promoted) and @index='2']/container[@EQID='TEST0000003']", inContext);
            }

            // Two DLVR moves for license 1111 with prioritization D: TEST0000001 uses 331A04.A and
            // TIP, and TEST0000002 uses 331A03.A and TIP.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                assertNotNull(che);
                final Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get
                        ("UNASSIGNED"), inContext);
                assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                DomainModelTestUtil.createNewCheZone(inContext);

                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "TIP", inContext);
                final WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), inContext);
                assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                // The second move uses 331A03.A, so the two jobs differ in position as well as
                // container.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A03.A",
                        WORK_INSTRUCTION_KEY_HOLDER_2, "TIP", inContext);
                final WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                assertNotNull(wi2);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.name()), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "1111"), inContext);
                DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }

        };

        template.initAndExecute();
    }

    /**
     * The job of an internal truck on the RMG joblist gets promoted.
     */
    @Test
    public void testJobPromotionInternalTruck() {

        // The truck is dispatched first, so RMG 151, prepared afterwards, lists a job already tied
        // to truck 150. PromoteJob then names that truck by CHID instead of TRKL.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                // No prepareData here: the pool, point of work and che zone set up by the other
                // tests are not touched.
                final IEcn4Context context = inBootstrap.getContext();
                // The move uses AF211 and 329A01.A and gets prioritization D straight away, with
                // no move kind or truck license set.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "AF211",
                        WORK_INSTRUCTION_KEY_HOLDER_1, "329A01.A", context);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', context);
                // Truck 150 is logged in and made available before the dispatch below.
                prepareTrucks(context);
                // The dispatch and its checks happen before any RMG is set up.
                assertReceiveJobOn150(context);

                // RMGs are prepared only after the dispatch, so 151's first job list already
                // includes the dispatched job.
                prepareRMGs(context);
                assertInternalTruckPromotion(context);
            }

            // Che 151 promotes using truck CHID 150. The job for TEST0000001 must lead 151's list
            // as promoted, followed by unpromoted TEST0000003.
            private void assertInternalTruckPromotion(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2535' MSID='8'>" +
                        "  <che CHID='151' action='PromoteJob'>" +
                        "    <truck CHID='150'/>" +
                        "  </che>" +
                        "</message>";

                // The reply must stay FORM_JOB_LIST. The entries are read back on che 151 below.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                //job[1] is promoted and is in the index 1 (and it contains TEST0000001 container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>", "//job[1][@promoted='Y' and @index='1']/container[@EQID='TEST0000001']", inContext);
                //job[2] is not promoted and is in the index 2 (and it contains TEST0000003 container)
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>", "//job[2][ not(@promoted) and @index='2']/container[@EQID='TEST0000003']", inContext);
            }

            // Dispatches directly through DispatchRequestProcessor rather than an XML message,
            // then checks the broadcast to 150 and its job step state.
            private void assertReceiveJobOn150(IEcn4Context inContext) throws Exception {
                //A job is dispatched to truck 150
                DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
                // The instruction list holds one key, and null is passed as the third argument.
                dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), null);
                //Then Truck 150 is broadcasted to a form that fetches trailer
                assertBroadcastMessageReceived(CheNaturalKey.get("150"), StateId.get("FORM_TRUCK_FETCH_TRAILER"), inContext);
                // Che 150 is re-read after the broadcast check so its current state object is
                // inspected.
                Che che150 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
                assertNotNull(che150);
                // The expected job step is TO_ROW_TO_COLLECT_CNTR, read from the che's state
                // object.
                assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che150.getCheECState().getJobStepStateEnum());
            }

            // Turns each listed che into a truck by writing _cheKind and _cheOperatingMode as long
            // ordinals, then logs it in and makes it available with no chassis attached. Only 150
            // is listed.
            private void prepareTrucks(IEcn4Context inContext) {
                // Adding an id here puts another che through the same truck setup.
                String[] eqids = {"150"};
                for (String eqid : eqids) {
                    Che container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(container);
                    // The field is named as a string, so renaming the field on Che would not be
                    // caught at compile time.
                    Ecn4Util.setValue(container, "_cheKind", (long) CheKind.TRUCK.ordinal());
                    Ecn4Util.setValue(container, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                    // Login comes before availability for the truck, as it does for the RMGs.
                    loginEquipment(eqid, inContext);
                    becomeAvailableTruckEquipmentNoChassisAttached(eqid, inContext);
                }
            }

            // Makes the truck available from FORM_TRUCK_UNAVAILABLE with TRAL 'N' and pool
            // UNASSIGNED. Only a non-null reply is checked.
            private void becomeAvailableTruckEquipmentNoChassisAttached(@NotNull final String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inEqid + "' TRAL='N'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Logs in any che id with user 1111. The id is inserted into the CHID attribute as it
            // is, and only the presence of a reply is asserted.
            private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inEqid + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1111'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Turns 151 into an RMG that requires a handler, sets _powRef to null and _pow to 0,
            // then logs it in, makes it available and opens its job list.
            private void prepareRMGs(IEcn4Context inContext) throws Exception {
                String[] eqids = {"151"};
                for (String eqid : eqids) {
                    Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
                    assertNotNull(liftChe);
                    // Kind and operating mode are written as long ordinals, the same way as in
                    // prepareTrucks.
                    Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
                    Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                    // These two field writes are made before login, so the che logs in with them
                    // already changed.
                    Ecn4Util.setValue(liftChe, "_powRef", null);
                    Ecn4Util.setValue(liftChe, "_pow", 0L);
                    // The short name from the che object is used as CHID, so the messages go to
                    // the che that was just changed.
                    loginEquipment(liftChe.getShortName(), inContext);
                    becomeAvailableRMG(inContext, liftChe.getShortName());
                    // Opening the job list last leaves 151 on FORM_JOB_LIST, the screen
                    // assertInternalTruckPromotion expects in its reply.
                    joblistRMG(inContext, liftChe.getShortName());
                }
            }

            // Sends AVAL 'A' with pool UNASSIGNED from FORM_UNAVAILABLE for the given che id.
            private void becomeAvailableRMG(IEcn4Context inContext, final String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                assertNotNull(outputMessage);
            }

            // Opens the job list for the given id but re-reads che 151 by a fixed id. Since 151 is
            // the only id passed in, the list must report totalCnt 3 and include TEST0000001.
            private void joblistRMG(IEcn4Context inContext, final String inCheID) throws Exception {
                String inputMsg = "" +
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <joblist/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // totalCnt 3 counts the dispatched move plus two entries this test does not
                // create.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>", "//joblist[@totalCnt='3']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='151'/>" +
                        "</message>", "//container[@EQID='TEST0000001']", inContext);
            }

        };

        // Runs the internal-truck scenario through the template's execute method.
        template.initAndExecute();
    }

}
