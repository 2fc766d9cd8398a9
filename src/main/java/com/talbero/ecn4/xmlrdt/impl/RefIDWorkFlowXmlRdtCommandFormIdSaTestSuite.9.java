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
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {


    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    // The negative key is a fixed work instruction key. prepareMove and setPrioritizationValue
    // both use it to refer to the same instruction.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testRMGRefIDRehandleNoWIDispatchedJobListWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);


                // Must run after prepareData, because the login reply depends on the pool and the
                // point-of-work dispatch mode set there.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                // These steps depend on each other and must run in this order: login, become
                // available, job list, lift, drop. Each one expects the form state left by the
                // step before it.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                assertPDSLiftContainerWithoutBeingDispatched(context);
                assertDropContainer(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>"
                                + "  <che CHID='720'>"
                                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>"
                                + "      <pool name='UNASSIGNED'/>"
                                + "    </user>"
                                + "  </che>"
                                + "</message>";
                // Only the formId is checked by XPath. The full expected reply is kept for
                // reference and is never compared.
                String outputMsg =
                        "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>"
                                + "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>"
                                + "    <pool name='UNASSIGNED'>"
                                + "      <list count='6' type='pow'>"
                                + "        <pow name='K32' mode='Manual'/>"
                                + "        <pow name='K33' mode='Manual'/>"
                                + "        <pow name='K34' mode='Manual'/>"
                                + "        <pow name='K35' mode='Manual'/>"
                                + "        <pow name='K36' mode='Manual'/>"
                                + "        <pow name='UNASSIGNED' mode='Manual'/>"
                                + "      </list>"
                                + "    </pool>"
                                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>"
                                + "  <che CHID='720'>"
                                + "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>"
                                + "  </che>"
                                + "</message>";
                String outputMsg =
                        "<message formId='FORM_IDLE' ack='Y' MSID='8'>"
                                + "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working'  locale='en_US' userID='1234'>"
                                + "    <pool name='UNASSIGNED'>"
                                + "      <list count='6' type='pow'>"
                                + "        <pow name='K32' mode='Manual'/>"
                                + "        <pow name='K33' mode='Manual'/>"
                                + "        <pow name='K34' mode='Manual'/>"
                                + "        <pow name='K35' mode='Manual'/>"
                                + "        <pow name='K36' mode='Manual'/>"
                                + "        <pow name='UNASSIGNED' mode='Manual'/>"
                                + "      </list>"
                                + "    </pool>"
                                + "    <displayMsg msgID='0'>No Error</displayMsg>"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>"
                                + "  <che CHID='720'>"
                                + "    <joblist fromEQID='TEST0000001' size='1'/>"
                                + "  </che>"
                                + "</message>";
                // The fromEQID must name the container prepared in prepareData. Otherwise the list
                // requested with size 1 would not hold the single move that totalCnt='1' checks
                // next.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//joblist[@totalCnt='1']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Sends a Lift by refID while the CHE has no dispatched work instruction. The server
            // must still answer with FORM_DISPATCH_LIFTED and report exactly one work item for
            // TEST0000001.
            private void assertPDSLiftContainerWithoutBeingDispatched(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>"
                                + "  <che CHID='720' action='Lift' SPOS='2'>"
                                + "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR' />"
                                + "  </che>"
                                + "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//position[@PPOS='331A04.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2635' MSID='8'>"
                                + "  <che CHID='720' action='Set' SPOS='2'>"
                                + "    <position PPOS='' refID='Y.MAIN:AG.303.12.A' JPOS='CTR' />"
                                + "  </che>"
                                + "</message>";
                // The container is read before the Set message so the same object can be checked
                // at both slots: still at the lift slot "331A04.A" here, then at "303A12.A" after
                // the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>"
                        + "  <che CHID='720'/>"
                        + "</message>"
                        , "//joblist[@totalCnt='0']", inContext);

                // The container's slot now matches the drop refID "Y.MAIN:AG.303.12.A", which is
                // given in the form "303A12.A". This check relies on the Set message having
                // updated the object fetched above.
                TestCase.assertEquals("303A12.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The CHE returns to IDLE once the drop completes, the same job step state it had
                // before the lift.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Sets up the data before the RMG is prepared. The CHE joins the UNASSIGNED pool, the
            // UNASSIGNED point of work is set to manual dispatch, a CHE zone is created, and one
            // move is created for the container.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the ordinal of the enum. Reordering
                // PowDispatchMode would change the stored value.
                DomainModelTestUtil.update(pointOfWork, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);

                // Creates one move for the container, from "331A04.A" to "303A16.A". The later
                // drop goes to a different slot ("303A12.A"), so the test covers a drop that is
                // not at the planned destination.
                WorkFlowTestUtil.prepareMove(
                        CONTAINER_NATURAL_KEY_1,
                        "331A04.A",
                        WORK_INSTRUCTION_KEY_HOLDER_1,
                        "303A16.A",
                        inContext
                );
                // Sets the prioritization value 'D' on the move's work instruction.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
            }
        };
        template.initAndExecute();
    }
}
