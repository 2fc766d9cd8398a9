package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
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

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * TestNG suite that drives XML RDT messages through a cached ECN4 context and checks both the
 * reply XML and the resulting domain state for CHE 720 and container TEST0000001.
 */
@Test(groups = {"xmlrdt"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testWorkFlowRequestRefineDropPos() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.REFINE_XDDROP) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {
                IEcn4Context context = inBootstrap.getContext();
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.C", context);

                // Marks the move as definite before the job is selected, so the refine path is the
                // one taken.
                DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.IS_DEFINITE_MOVE, Boolean.valueOf(true)), context);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);

                // Forces the CHE kind to FORK through reflection before login, so the fork
                // availability flow below applies to this CHE.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.FORK.ordinal());
                assertLogin(context, "720");
                assertBecomeAvailableFork(context, "720");

                assertSelectJob(context);
                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                positionMap.put("5", Lists.newArrayList("303A16.A"));
                // Bento replies with 303A16.A under key "5"; refine must move the drop slot from
                // the planned 303A16.C to this value.
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                assertRefine(context);
            }


            private void assertSelectJob(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.C']", inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                // Before refine, the work instruction still targets the original slot 303A16.C.
                assert workInstruction != null && "303A16.C".equals(workInstruction.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertRefine(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                String inputMsg = "<message type='2630' formId='FORM_DISPATCH' MSID='8'>  <che CHID='720' action='ecn4web:refineJob'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                // After refine, the same work instruction now targets the Bento slot 303A16.A, and
                // the CHE stays LADEN_TO_ROW.
                assert workInstruction != null && "303A16.A".equals(workInstruction.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

        };
        template.initAndExecute();
    }

    @Test
    public void testRTGAllMovesJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);

                // Runs after prepareData so that the RTG kind, pool and zone it set are already in
                // place.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), context);
                TestCase.assertNotNull(wi1);

                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                positionMap.put("2", Lists.newArrayList("303A10.A"));
                positionMap.put("4", Lists.newArrayList("303A11.A"));
                positionMap.put("3", Lists.newArrayList("303A12.A"));
                positionMap.put("1", Lists.newArrayList("303A13.A"));
                positionMap.put("5", Lists.newArrayList("303A14.A"));
                // Bento positions are keyed by string; each key maps to one slot, and the dispatch
                // asserts depend on which slot comes back under which key.
                setBentoResponseMessagePosition(inBootstrap, positionMap);

                assertLogin(context, "720");
                assertBecomeAvailable(context, "720");

                //yard move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "ECPC", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);

                assertJobList(context);
                assertDeckOnDispatchRequestDispatchJob(context);
                // Cancel returns the CHE to FORM_JOB_LIST, which the next case's job-list request
                // relies on; removing it would leave the CHE in FORM_DISPATCH.
                assertCancel(context);

                //yard move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);

                // Same yard move kind as the first case, but the destination 301A16.B makes the
                // dispatch offer the floating drop instead of the deck-on position.
                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);

                //yard move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), context);

                // With 298A04.B as the destination of a yard move, only the job list and cancel
                // are checked; no dispatch step is asserted.
                assertJobList(context);
                assertCancel(context);

                //receive move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), context);

                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);


                //load move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.LOAD.name()), context);

                assertJobList(context);
                assertNoXDRequestDispatchJob(context);
                assertCancel(context);

                //discharge move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.name()), context);

                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);

                //rehandle load move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "298A04.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name()), context);

                assertJobList(context);
                assertNoXDRequestDispatchJob(context);
                assertCancel(context);

                //rehandle discharge move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), context);

                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);

                //shift move
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A16.A", _workInstructionKeyHolder1, "301A16.B", context);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                assertJobList(context);
                assertDropFloatingDispatchJob(context);
                assertCancel(context);
            }


            private void assertDropFloatingDispatchJob(IEcn4Context inContext) throws Exception {
                //select job
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                // Both asserts resend the same 2609 request; the reply must list the pickup slot
                // 303A16.A and the floating drop 303A14.A that the Bento map returned for key "5".
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);

            }

            private void assertCancel(IEcn4Context inContext) throws Exception {
                //cancel
                String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='X'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // Asks for a job list of size 1 starting from TEST0000001; the reply form must
                // switch to FORM_JOB_LIST.
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
            }


            private void assertDeckOnDispatchRequestDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                // The drop offered here is 303A11.A, which the Bento map returned under key "4",
                // not the planned destination ECPC; key "5" is used by the floating-drop moves.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A11.A']", inContext);
            }

            private void assertNoXDRequestDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
                inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);
                // For LOAD and RLOD moves no cross-dock position is requested, so the reply must
                // carry the planned destination 298A04.B unchanged.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='298A04.B']", inContext);
            }

            // Sets up CHE 720 as an RTG in the UNASSIGNED pool with a manual-dispatch point of
            // work. It also gives the CHE a zone and a received container at a truck position.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                DomainModelTestUtil.convertCheKind(CheNaturalKey.get("720"), CheKind.RTG, inContext);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The enum ordinal is stored as a long, so reordering PowDispatchMode would change
                // the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);

                Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
                values.put(CheZoneBizMetafield.CHE_ID, che.getCheId());
                // The selection and ordering zones both cover rows 301 to 304 and columns 15 to
                // 18. That range takes in row 303, column 16, which holds the pickup slot
                // 303A16.A.
                values.put(CheZoneBizMetafield.SEL_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.SEL_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.SEL_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.SEL_LAST_COLUMN, 18L);

                values.put(CheZoneBizMetafield.ORD_FIRST_ROW, 301L);
                values.put(CheZoneBizMetafield.ORD_LAST_ROW, 304L);
                values.put(CheZoneBizMetafield.ORD_FIRST_COLUMN, 15L);
                values.put(CheZoneBizMetafield.ORD_LAST_COLUMN, 18L);
                DomainModelTestUtil.createNewCheZone(values, inContext);

                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "TIP", _workInstructionKeyHolder1, "331A04.A", inContext);
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                ContainerPosition position = container.getContainerPosition();
                TestCase.assertNotNull(position);
                // Sets the location type of the container position to 'T', matching the TIP origin
                // given to prepareMove above.
                DomainModelTestUtil.update(position, Collections.singletonMap(ContainerPositionBizMetafield.LOC_TYPE, 'T'), inContext);

                WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(wi1);
                DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RECV.name()), inContext);

                // Gives the work instruction prioritization value 'D'. The job-list request for
                // TEST0000001 depends on this instruction being listed.
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }
}
