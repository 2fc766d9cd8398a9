package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@SuppressWarnings({"deprecation"})
@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{

    // Only CHE 720 is placed in the pool by prepareData; 721 is set up only through prepareRMG and
    // login.
    private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");

    // Fixed work instruction keys let the moves and their prioritization be looked up again later
    // in prepareData.
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testRMGPdsSwapOn2RMGsWorkFlow() throws SAXException, IOException, XpathException {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws SAXException, IOException, XpathException {

                IEcn4Context context = inBootstrap.getContext();
                prepareData(context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("720"), context);
                WorkFlowTestUtil.prepareRMG(CheNaturalKey.get("721"), context);
                // Both CHEs must be logged in and available before an idle dispatch request can
                // return FORM_DISPATCH.
                doLogin(context, "720");
                doLogin(context, "721");
                doBecomeAvailable(context, "720");
                doBecomeAvailable(context, "721");
                // Each CHE is dispatched a different container so the later lift can show the jobs
                // being exchanged.
                doDispatchJob(context, "720", "TEST0000001");
                doDispatchJob(context, "721", "TEST0000002");
                assertLiftOtherContainer(context);
            }

            private void doLogin(IEcn4Context inContext, String inCheID) {
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheID + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doBecomeAvailable(IEcn4Context inContext, String inCheId) {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
            }

            private void doDispatchJob(IEcn4Context inContext, String inCheId, String inContainerID) throws SAXException, IOException, XpathException {
                final String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='" + inCheId + "' action='A'>" +
                        "    <container EQID='" + inContainerID + "'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH']", inContext);
            }


            // Each 2609 request is checked only against one XPath, so the assertions test
            // presence, not the full response; the first two confirm each CHE holds its own job
            // before the swap.
            private void assertLiftOtherContainer(IEcn4Context inContext) throws SAXException, IOException, XpathException {
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>","//container[@EQID='TEST0000002']", inContext);

                // CHE 720 lifts from 331A02.A, where TEST0000002 (dispatched to 721) sits, not its
                // own TEST0000001 at 331A04.A; the checks below expect 720 to take over that move.
                String inputMsg = "<message type='2635' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='2'>" +
                        "    <position PPOS='331A02.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg,"/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                // After the swap 720 should hold exactly one piece of work, the container it
                // actually lifted.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//work[@count='1']", inContext);

                // The lifted container is now the one reported for 720.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//container[@EQID='TEST0000002']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='331A02.A']", inContext);

                // 303A12.A is the destination set for TEST0000002's move, so 720 now carries that
                // move's target.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>","//position[@PPOS='303A12.A']", inContext);

                // 721 loses its job to 720 and is expected to come back on a dispatch form.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>","/message[@formId='FORM_DISPATCH']", inContext);

                // The container 720 left behind is offered to 721, completing the swap between the
                // two RMGs.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                        "  <che CHID='721'/>" +
                        "</message>","//container[@EQID='TEST0000001']", inContext);
            }

            // Seeds the CHE pool, a manual point of work, a CHE zone and two moves; the test
            // method runs this before the RMGs are prepared.
            private void prepareData(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
                TestCase.assertNotNull(che);
                //assign che to UNASSIGNED pool
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pool);
                // Puts CHE 720 in the UNASSIGNED pool, matching the pool named in the login
                // message.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), inContext);
                TestCase.assertNotNull(pointOfWork);
                // The dispatch mode is stored as the enum ordinal widened to long, so reordering
                // PowDispatchMode changes the stored value.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), inContext);
                DomainModelTestUtil.createNewCheZone(inContext);

                // Moves are from row 331 to row 303; the positions asserted above come from these
                // arguments.
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "331A04.A", WORK_INSTRUCTION_KEY_HOLDER_1, "303A16.A", inContext);
                WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "331A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "303A12.A", inContext);
                // Both work instructions get the same prioritization value so neither is favoured
                // when work is picked.
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_1, 'D', inContext);
                WorkFlowTestUtil.setPrioritizationValue(WORK_INSTRUCTION_KEY_HOLDER_2, 'D', inContext);
            }
        }.initAndExecute();
    }

}
