package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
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
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.standardmessage.impl.LocalXdStandardMessageStreamProvider;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the reach-stacker dispatch flow in which the stream provider is a
 * LocalXdStandardMessageStreamProvider whose canned responses are supplied per test through
 * setBentoResponseMessagePosition. Each test builds a fresh cache through a CacheTemplate, so data
 * prepared in one test does not carry into the other.
 */
@Test(groups = {"xmlrdt"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
    // The same work instruction key is moved twice per test, once in prepareData and again in
    // prepareMove, so the later call decides the destination the dispatch sees.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testReachStackerCarryUnderwayRefineYardMove() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The order matters: prepareData creates the move toward 303A16.A and marks it as
                // a yard move, then prepareMove points the same work instruction at 303A15.A.
                // Swapping these calls would let the older destination win.
                prepareData(context);
                prepareMove(context);
                WorkFlowTestUtil.prepareReachStacker(CheNaturalKey.get("720"), context);
                HashMap<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // Key "2" maps to a single position, 301A14.C. The dispatch assertion below
                // expects exactly this position in the reply, so changing this entry requires
                // changing the expected PPOS as well.
                positionMap.put("2", Lists.newArrayList("301A14.C"));
                // This must be set before any message that could trigger a request to the stream
                // provider. Otherwise the provider would answer with whatever map it held earlier.
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context);
                assertDispatchJob(context);
            }

            private void prepareMove(IEcn4Context inContext) {
                // This call replaces the destination set in prepareData with 303A15.A. The job
                // list assertions check for that position, not 303A16.A.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.A", inContext);
                // The move is made non-definite so that the dispatch reply can carry the position
                // taken from the stream provider map (301A14.C) instead of the planned one.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false), inContext);
                // Containers 2 and 3 occupy tiers A and B of 301A14. This leaves 301A14.C as the
                // next slot on that stack, and that slot is the one the canned response returns.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "301A14.A", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "301A14.B", inContext);
                assertContainerPlan(_containerNaturalKey2, false, inContext);
                assertContainerPlan(_containerNaturalKey3, false, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each 2609 request re-reads the current form for CHE 720. The three checks
                // confirm that the job list holds container 1 with both its from position and its
                // planned to position.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A15.A']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list is shown, the CHE is expected to be working but still idle in
                // its job step, because no job has been chosen yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Choosing container 1 with action 'A' from the job list must lead to
                // FORM_DISPATCH here. The other test shows that an occupied slot leads to a
                // rehandle form instead.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                // The to position is now 301A14.C, the value supplied through the stream provider
                // map, rather than the 303A15.A that the job list showed.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='301A14.C']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // Although the tests are about reach stackers, the CHE is first converted to RTG
                // here, and prepareReachStacker is only called after the move data is in place.
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal cast to long, so reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                // The selection and order zones both cover rows 301 to 304 and columns 15 to 18.
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // LOC_TYPE 'Y' places container 1 in the yard, which matches the YARD move kind
                // set just below.
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Moving the work execution to CARRY_UNDERWAY here, before the login, makes the
                // CHE pick the job up as a carry already in progress. The false argument is passed
                // as given.
                wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testReachStackerRehandleYardMoveOccupiedSlot() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                prepareMove(context);
                WorkFlowTestUtil.prepareReachStacker(CheNaturalKey.get("720"), context);
                HashMap<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // The map key is "3" here, compared with "2" in the carry test. The position
                // 301A14.A is already held by container 3, so that occupied slot is what this test
                // exercises.
                positionMap.put("3", Lists.newArrayList("301A14.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context);
                assertDispatchJob(context);
            }

            private void prepareMove(IEcn4Context inContext) {
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A15.A", inContext);
                // Container 2 sits at 331A04.B, directly above container 1 at 331A04.A. That is
                // why the dispatch reply names TEST0000002 as the container to rehandle.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", inContext);
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "301A14.A", inContext);
                // Unlike the carry test, this test leaves the move definite, and it checks only
                // container 2's plan.
                assertContainerPlan(_containerNaturalKey2, false, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                // Because another container lies on top of container 1, the dispatch must open
                // FORM_AUTO_REHANDLE instead of FORM_DISPATCH.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                // The work shown after dispatch is the blocking container, not the container that
                // was requested.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000002']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                // The move stage is not set here, so this flow starts from a job that has not been
                // picked up, unlike the carry test.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }

    private void assertLogin(IEcn4Context inContext, String inCheId) {
        // The login puts the CHE into the UNASSIGNED pool, the same pool that prepareData assigns
        // to the CHE.
        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        // Only the request is sent and the reply is not checked, so a failed login would only show
        // up in the later assertions.
        sendRequest(inputMsg, inContext);
    }

    private void assertBecomeAvailableFork(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    private void assertBecomeAvailable(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // The provider is obtained from the factory and cast to the local implementation, so this
    // helper assumes the test configuration is set up with that provider. The map is cleared
    // before the new entries are applied, so entries from earlier calls do not remain.
    private void setBentoResponseMessagePosition(Ecn4Bootstrap inBootstrap, Map<String, ArrayList<String>> inBentoResponseMessagePosition) throws IOException {
        IStandardMessenger standardMessenger = inBootstrap.getContext().getStandardMessageManager().getStandardMessenger();
        IStreamProviderFactory xdStreamProviderFactory = standardMessenger.getXdStreamProviderFactory();
        LocalXdStandardMessageStreamProvider streamProvider = (LocalXdStandardMessageStreamProvider) xdStreamProviderFactory.createStreamProvider();
        streamProvider.resetBentoRequestMessageMap();
        streamProvider.setBentoRequestMessageMap(inBentoResponseMessagePosition);
    }

    // This overload checks only the form of the reply, and it always asks for container
    // TEST0000001 whatever CHE id is passed.
    private void assertJobList(IEcn4Context inContext, String inCheId) throws Exception {
        String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                "  <che CHID='" + inCheId + "'>" +
                "    <joblist fromEQID='TEST0000001' size='1'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
        for (String eqid : inTruckIDs) {
            Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
            assertNotNull(che);
            // The kind and operating mode are written by field name as ordinals cast to long, so
            // renaming those fields or reordering the enums breaks this setup.
            Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
            Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
            // Each truck is logged in and made available within the same loop pass, one truck
            // after another in the order given.
            loginEquipment(eqid, inContext);
            becomeAvailableTruckEquipment(eqid, inContext);
        }
    }
}
