package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048l);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136l);

    @Test
    public void testStraddleRefIDManualRehandleJobListWorkFlow() {
        // Everything runs inside one cache bootstrap, so the steps share state and must stay in
        // this order: data setup, login, available, job list, lift, set.
        CacheTemplate cacheTemplate =
            new CacheTemplate(TestConfiguration.DEFAULT) {
                @Override
                protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                    IEcn4Context context = inBootstrap.getContext();
                    prepareData(context);
                    assertLogin(context);
                    assertBecomeAvailable(context);
                    assertJobList(context);
                    assertLiftOtherContainer(context);
                    assertDropContainer(context);

                }

                private void assertLogin(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                            "      <pool name='UNASSIGNED'/>" +
                            "    </user>" +
                            "  </che>" +
                            "</message>";
                    // Logging in with AVAL L leaves the CHE unavailable; the next step must send
                    // AVAL A to reach FORM_IDLE.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                }

                private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                    String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                }

                private void assertJobList(IEcn4Context inContext) throws Exception {
                    // Requests a job list starting from the first container with a page size of 1.
                    String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                            "  <che CHID='720'>" +
                            "    <joblist fromEQID='TEST0000001' size='1'/>" +
                            "  </che>" +
                            "</message>";
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>", "//joblist[@totalCnt='1']", inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    CheECState ecState = che.getECState();
                    // Opening the job list changes the CHE status to WORKING while the job step
                    // stays IDLE.
                    TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                    TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
                }

                private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                    // Lift by refID only: PPOS is empty, so the position is resolved from the
                    // refID (row 331, slot 02, tier A) rather than a slot string.
                    String inputMsg = "<message type='2635' MSID='8'>" +
                            "  <che CHID='720' action='Lift' SPOS='2'>" +
                            "    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
                            "  </che>" +
                            "</message>";
                    // Lifting a container other than the one in the job list must produce
                    // FORM_REHANDLE.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>", "//work[@count='1']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>", "//container[@EQID='TEST0000002']", inContext);
                    assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                            "  <che CHID='720'/>" +
                            "</message>", "//position[@PPOS='331A02.A']", inContext);
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                }

                private void assertDropContainer(IEcn4Context inContext) throws Exception {
                    // Set by refID: Y.MAIN:AG.303.12.A is expected to resolve to slot 303A12.A.
                    final String inputMsg = "<message type='2635' MSID='8'>" +
                            "  <che CHID='720' action='Set'>" +
                            "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
                            "  </che>" +
                            "</message>";
                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    TestCase.assertNotNull(container);
                    // Guards that prepareData placed the container before the set, so the later
                    // equality proves a move actually happened.
                    TestCase.assertEquals("331A02.A", container.getLocSlot());

                    // The journal variant expects FORM_JOB_LIST after the set because the CHE
                    // entered through the job list; the plain variant expects FORM_IDLE for the
                    // same message.
                    assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                    // The same container instance is read before and after the set, so this
                    // assertion relies on the handler updating the cached object in place; a fresh
                    // lookup is not made.
                    TestCase.assertEquals("303A12.A", container.getLocSlot());

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                    TestCase.assertNotNull(che);
                    // After the set the CHE must be back at IDLE job step, whichever form is
                    // returned.
                    TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                }

                private void prepareData(IEcn4Context inContext) {

                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                    TestCase.assertNotNull(che);
                    Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pool);
                    // The CHE joins the UNASSIGNED pool, matching the pool name sent in the login
                    // message.
                    DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                    PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                    TestCase.assertNotNull(pointOfWork);
                    DomainModelTestUtil.update(pointOfWork,
                            Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                    Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                    // A CHE zone must exist before moves are prepared; keep this call ahead of
                    // prepareMove.
                    DomainModelTestUtil.createNewCheZone(inContext);
                    // The first container gets a move from 331A04.A to 303A16.A, so the lift at
                    // 331A02.A picks up a different container than the one with planned work,
                    // which is what drives the rehandle form.
                    WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                    // Gives the first work instruction a prioritization value of 'D' before any
                    // messages are sent.
                    WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                    Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                    TestCase.assertNotNull(container);
                    Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                    // Places the second container at 331A02.A, the slot named by the lift refID
                    // Y.MAIN:AG.331.02.A; the later PPOS and getLocSlot checks depend on this
                    // value.
                    mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                    DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                    final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                    TestCase.assertNotNull(workInstruction);
                    Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                    // Zeroing both container keys on the second work instruction detaches it from
                    // any container, leaving only the first instruction tied to a real container
                    // for this flow.
                    map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                    map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                    DomainModelTestUtil.update(workInstruction, map, inContext);
                }
            };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testStraddleRefIDManualRehandleWorkFlow() {
        // Same setup as the journal test without the job list step, so the set ends in FORM_IDLE
        // instead of FORM_JOB_LIST.
        CacheTemplate cacheTemplate =
                new CacheTemplate(TestConfiguration.DEFAULT) {
                    @Override
                    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                        IEcn4Context context = inBootstrap.getContext();
                        prepareData(context);
                        assertLogin(context);
                        assertBecomeAvailable(context);
                        assertLiftOtherContainer(context);
                        assertDropContainer(context);

                    }

                    private void assertLogin(IEcn4Context inContext) throws Exception {
                        String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                    }

                    private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                                "  <che CHID='720'>" +
                                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                    }

                    private void assertLiftOtherContainer(IEcn4Context inContext) throws Exception {
                        String inputMsg = "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Lift' SPOS='2'>" +
                                "    <position PPOS=''  refID='Y.MAIN:AG.331.02.A' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_REHANDLE']", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//work[@count='1']", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//container[@EQID='TEST0000002']", inContext);
                        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                                "  <che CHID='720'/>" +
                                "</message>", "//position[@PPOS='331A02.A']", inContext);
                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                    }
                    private void assertDropContainer(IEcn4Context inContext) throws Exception {
                        final String inputMsg = "<message type='2635' MSID='8'>" +
                                "  <che CHID='720' action='Set'>" +
                                "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR'  />" +
                                "  </che>" +
                                "</message>";
                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                        TestCase.assertNotNull(container);
                        TestCase.assertEquals("331A02.A", container.getLocSlot());
                        // Without an open job list, the CHE returns to idle after setting the
                        // rehandled container.
                        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                        // Relies on the cached container object being updated in place by the set.
                        TestCase.assertEquals("303A12.A", container.getLocSlot());

                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                        TestCase.assertNotNull(che);
                        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                    }
                    private void prepareData(IEcn4Context inContext) {

                        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey, inContext);
                        TestCase.assertNotNull(che);
                        Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                        TestCase.assertNotNull(pool);
                        DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                        PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                        TestCase.assertNotNull(pointOfWork);
                        DomainModelTestUtil.update(pointOfWork,
                                Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                        Long.valueOf(PowDispatchMode.MANUAL.ordinal())), inContext);
                        DomainModelTestUtil.createNewCheZone(inContext);
                        WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"331A04.A", _workInstructionKeyHolder1, "303A16.A", inContext);
                        WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', inContext);

                        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                        TestCase.assertNotNull(container);
                        Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                        // The lift refID targets this slot; changing it breaks the PPOS and slot
                        // checks.
                        mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A02.A");
                        DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                        final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
                        TestCase.assertNotNull(workInstruction);
                        Map<MetafieldId, Object> map = new HashMap<MetafieldId, Object>();
                        // Detaches the second work instruction from any container, as in the other
                        // test.
                        map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                        map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                        DomainModelTestUtil.update(workInstruction, map, inContext);
                    }
                };
        cacheTemplate.initAndExecute();
    }
}
