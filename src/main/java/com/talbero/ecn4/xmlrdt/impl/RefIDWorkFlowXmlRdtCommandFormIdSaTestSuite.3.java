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

/**
 * Runs the whole RMG flow against one cache: a job whose container is blocked is auto-rehandled by
 * reference ID, then the container is lifted and set at a position other than the planned one.
 */
@Test(groups = "xmlrdt")
public class RefIDWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");

    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);


    @Test
    public void testRMGRefIDAutoRehandleJobListWorkFlow() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();

                // The steps below depend on each other's state and must run in this order: login,
                // become available, job list, dispatch, rehandle, lift, drop.
                prepareData(context);

                // Called after prepareData, with the same CHE key as CHE_NATURAL_KEY.
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);

                assertLogin(context);

                assertBecomeAvailable(context);

                assertJobList(context);

                assertDispatchJob(context);

                assertRefIDLiftRehandleContainer(context);

                assertRefIDLiftContainer(context);

                assertDropContainerWithPosition(context);

            }


            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Unavail' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                // Only the form ID of the reply is checked; outputMsg documents the full reply but
                // is not compared.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }


            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' APOW='K31' status='Working' " +
                        " location='303A14.A' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                // Becoming available gives FORM_IDLE; only the form ID is checked here as well.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }


            // The job list is requested starting from the first container with size 1. The 2609
            // query then has to show exactly one job, with its source 331A04.A and its destination
            // 303A16.A.
            private void assertJobList(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);


                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//joblist[@totalCnt='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                // Asking for the job list alone must leave the job step IDLE and the CHE WORKING;
                // dispatch has not happened yet.
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            // Accepting the first container does not go straight to dispatch. Because the second
            // container sits above it at 331A04.B, the reply is FORM_AUTO_REHANDLE and the work
            // shown is the second container.
            private void assertDispatchJob(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='720' action='A'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);
            }

            // Rehandle sequence: lift the blocking container by its reference ID at 331.04.B, send
            // a B action with a partial reference ID, then a D action at 331.02.A. Only after the
            // D action does the CHE move to FORM_DISPATCH and the job return to the first
            // container.
            private void assertRefIDLiftRehandleContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.B' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);

                // The reference ID here ends in empty tier and slot parts. The form stays
                // FORM_AUTO_REHANDLE and the work still points at 331A04.B, so this step must not
                // move the container.
                String inputMsg2 = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='B' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331..' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // These checks reuse inputMsg, the 2609 message, not inputMsg2; the B action is
                // sent once and its effect is read back through the same query message.
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.B']", inContext);

                String inputMsg3 = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='D' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.02.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The container is read before the D action so the same object can be checked
                // after it; the test relies on that reference showing the new slot afterwards.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.B", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg3, "/message[@formId='FORM_DISPATCH']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                // Container changed the slot
                assertNotEquals("331A04.B", container.getLocSlot());
                TestCase.assertEquals("331A02.A", container.getLocSlot());
            }

            // Must run after the rehandle has finished: lifting the first container at 331.04.A
            // now gives FORM_DISPATCH_LIFTED, and the work keeps both its source 331A04.A and its
            // planned destination 303A16.A.
            private void assertRefIDLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Lift' SPOS='2'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='1']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='331A04.A']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A16.A']", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
            }

            // The container is set at 303.14.A, which differs from the planned 303A16.A. The
            // expected reply goes back to an empty job list with message 606 naming the new slot.
            private void assertDropContainerWithPosition(final IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='Set'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.303.14.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                String outputMsg = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' APOW='K31' " +
                        "status='Working' locale='en_US' userID='1234' location='303A14.A' " +
                        "range='AG 332 >> 329 03 >> 06'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <joblist totalCnt='0' sortType='priority' filterType='default'/>" +
                        "    <displayMsg msgID=\"606\">Container(s) TEST0000001 set to 303A14.A</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The slot is checked before the Set message so the change to 303A14.A can be seen
                // on the same object afterwards.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_1,
                        inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                // The job age depends on elapsed time, so this XPath is replaced with "anyValue"
                // before the response is compared.
                String replacementXPath = "message/che/work/job/@age";
                assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

                inputMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // The same expected output is checked for the follow-up 2609 query, so the CHE
                // state must not change between the two messages.
                assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

                // Container changed the slot
                assertNotEquals("303A16.A", container.getLocSlot());
                TestCase.assertEquals("303A14.A", container.getLocSlot());

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The job step returns to IDLE once the drop is done, the same state seen before
                // dispatch in assertJobList.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

            // Runs before the RMG is prepared and before login, so the pool, the point of work
            // mode, the CHE zone and both containers are in place when the first message arrives.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);

                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);

                DomainModelTestUtil.update(che,
                        Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()),
                        inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);

                // The dispatch mode is stored as the enum ordinal wrapped in a Long, so reordering
                // PowDispatchMode constants would change the value written here.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
                                Long.valueOf(PowDispatchMode.MANUAL.ordinal())),
                        inContext);

                DomainModelTestUtil.createNewCheZone(inContext);
                // The first container is moved from 331A04.A to 303A16.A under the first work
                // instruction; later steps check both positions and finally set it at 303A14.A
                // instead of the planned 303A16.A.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_2, inContext);
                TestCase.assertNotNull(container);

                // Placing the second container at 331A04.B, the slot next to the first container's
                // 331A04.A, puts it in the way of that move; this is what later makes dispatch
                // answer FORM_AUTO_REHANDLE instead of a plain dispatch.
                Map<MetafieldId, Object> mapC = new HashMap<>();
                mapC.put(ContainerPositionBizMetafield.LOC_SLOT, "331A04.B");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, inContext);

                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        WORK_INSTRUCTION_KEY_HOLDER_2.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Detaching this work instruction from any container (both container keys set to
                // 0) leaves only the first container's move in the job list, which is why
                // assertJobList expects totalCnt='1'.
                Map<MetafieldId, Object> map = new HashMap<>();
                map.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 0L);
                map.put(WorkInstructionBizMetafield.CONTAINER_PKEY, 0L);
                DomainModelTestUtil.update(workInstruction, map, inContext);
            }


        };

        template.initAndExecute();
    }


}
