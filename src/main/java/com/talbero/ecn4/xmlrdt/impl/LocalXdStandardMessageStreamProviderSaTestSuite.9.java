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
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    //  ------------------ Sample test data
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * The same container and work instruction keys are shared by both tests, and each test builds
     * its own context through CacheTemplate.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRTGCarryUnderwayYardMoveJobListWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // This call runs after prepareData, so its target 303A16.B replaces the 303A16.A
                // set there, and the job list is expected to show 303A16.B.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.B", context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // The bento response for position index "5" is 303A16.A, which replaces the B slot
                // given to the first prepareMove, so the dispatch assertions expect 303A16.A
                // rather than 303A16.B.
                positionMap.put("5", Lists.newArrayList("303A16.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                // Login and becoming available must come before the job list request, which
                // expects a FORM_IDLE CHE.
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                assertJobList(context);
                assertDispatchJob(context);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                // Each follow-up 2609 request for CHE 720 returns the current form, and one XPath
                // is checked on each response.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.B']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // After the job list request the CHE must still be IDLE in its job step while its
                // status is already WORKING.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                            "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                // Exactly one work item is expected on the dispatch form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='331A04.A']", inContext);
                // 303A16.A comes from the bento response set before login, not from the move
                // prepared in execute, which still targets 303A16.B.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
            }

            private void prepareData(IEcn4Context inContext) {
                //  Get the Che first
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                // The CHE must exist before its kind is converted, because its key and id are used
                // below for the pool and zone.
                TestCase.assertNotNull(che);

                // change the che kind to RTG
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //  Move this RTG to the UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // convertCheKind runs before this lookup, so the che object read earlier is the
                // one updated here.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //  Set the point of work dispatch mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode constants changes the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //  Give the che a che zone
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                // The selection and ordering zones both cover rows 301 to 304 and columns 15 to
                // 18, which contain the 303A16 target slots.
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, (long) 15);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, (long) 18);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, (long) 15);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, (long) 18);
                DomainModelTestUtil.createNewCheZone(values, inContext);
                // The first move is prepared with target 303A16.A. execute prepares it again with
                // 303A16.B afterwards.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // The location type is set to 'Y' after prepareMove, because the updates here need
                // the container and work instruction that prepareMove sets up.
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'Y'), inContext);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                // The move kind is stored as the enum name, not the ordinal used for the dispatch
                // mode.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
                // Only the move stage changes here, after all persisted updates, so the CHE sees
                // the move as already in progress when the job list is requested.
                wi1.getWorkExecution().setMoveStageEnum(WorkExecutionMoveStage.CARRY_UNDERWAY, false);
            }
            
        }.initAndExecute();
    }

    @Test
    public void testRTGDropFloatingAutoDispatch() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                // prepareRMG runs after prepareData here, but the first test runs it after the
                // move has been prepared.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi1);
                Map<String, ArrayList<String>> positionMap = new HashMap<>();
                // The bento response for position index "5" is 303A14.A, a slot other than the
                // work instruction's target, so the dispatch response is expected to carry this
                // position.
                positionMap.put("5", Lists.newArrayList("303A14.A"));
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");
                // The move is prepared again after login and availability, so the container starts
                // at 303A16.A (the target from prepareData's first move) and the work instruction
                // now targets 301A14.B.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A14.B", context);
                // prepareMove is followed by resetting the move kind to YARD on the instruction
                // fetched earlier, because that fetched object is reused after the move is
                // prepared again.
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);
                assertJobList(context);
                assertDropFloatingDispatchJob(context);
            }

            private void prepareData(IEcn4Context inContext) {
                //  Get the Che first
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // change the che kind to RTG
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);
                //  Move this RTG to the UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                //  Set the point of work dispatch mode to MANUAL
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                //  Give the che a che zone
                Map<MetafieldId, Object> values = new HashMap<>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                // Columns 14 to 18 are used here, one wider than the first test, so the zone takes
                // in the 303A14 and 301A14 slots used below.
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, (long) 14);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, (long) 18);
                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, (long) 301);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, (long) 304);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, (long) 14);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, (long) 18);
                DomainModelTestUtil.createNewCheZone(values, inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

            }

            private void assertDropFloatingDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <workinstruction WIID='" + _workInstructionKeyHolder1.getKey() + "'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A16.A']", inContext);
                // The position 303A14.A comes only from the bento response set earlier, so this
                // checks that the dispatch form carries it.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//position[@PPOS='303A14.A']", inContext);
            }
        }.initAndExecute();
    }

}
