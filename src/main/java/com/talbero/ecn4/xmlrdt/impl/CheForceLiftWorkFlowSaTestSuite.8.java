package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.base.Joiner;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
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
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Drives one straddle carrier through login, job list, force lift and drop of a twin pair, where
 * no work instruction was dispatched beforehand.
 */
@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    /**
     * These keys are passed to prepareMove and prepareTwinWorkInstructions and joined into the
     * force lift request, so all three uses must agree.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testStraddleForceLiftTwinNoDispatchedWIFromJobList() {

        // Create a concrete subclass.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
                TestCase.assertNotNull(che);
                Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pool);

                // The carrier is put into the UNASSIGNED pool so that the pool named in the login
                // message matches its pool.
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), context);

                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                // The point of work is switched to manual dispatch, so the carrier reaches the
                // lift only through the force lift request and not through normal dispatch.
                DomainModelTestUtil.update(pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long)PowDispatchMode.MANUAL.ordinal()), context);
                // We need a che zone
                DomainModelTestUtil.createNewCheZone(context);

                // The target slots given here must match the PPOS values in the drop message,
                // since the final assertions check the containers land on exactly these slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A03.C", _workInstructionKeyHolder2, "303A15.A", context);
                // Twinning both instructions is what later makes the carrier lift two containers
                // at once, which gives the count of 2 and the joined "Lifted" message.
                WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "303A15.A", context);

                // The steps are ordered because each form is reached only from the one before:
                // login gives FORM_UNAVAILABLE, becoming available gives FORM_IDLE, and the job
                // list is requested from FORM_IDLE.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                forceLift(context);
                assertLiftedContainer(context);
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

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                // Each 2609 message polls the carrier, and this checks that the form change just
                // made raised no error.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                // Logging in and becoming available should leave the login name, the pool, an IDLE
                // job step and WORKING status on the carrier state.
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            private void assertJobList(IEcn4Context inContext) throws Exception {
                // -- request job list
                String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <joblist fromEQID='TEST0000001' size='1'/>" +
                    "  </che>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"No Error\"]", inContext);

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());

            }

            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                // Both work instruction keys go in one comma-joined string, so a single force lift
                // request covers the twin pair.
                requestNode.addString("workInstructionPKey", Joiner.on(",").join(_workInstructionKeyHolder1.getKey(), _workInstructionKeyHolder2.getKey()));
                requestNode.addString("position", "FWD");


                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                // The Bento request goes straight to the processor here and not through the XML
                // RDT message path used by the other steps.
                BentoNodeEnvelope nodeEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
                BentoNode responseNode = nodeEnvelope.getMessage();
                // Checking the response name guards against a success check passing on a response
                // of a different type.
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                // Each of these polls checks one part of the lifted state separately: the form,
                // the work count, each container and the display text.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//work[@count='2']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000002']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                inputMsg = "<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>";
                // The display text lists TEST0000001 before TEST0000002, even though the
                // containers were checked above in the opposite order.
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()=\"Lifted TEST0000001, TEST0000002\"]", inContext);

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='303A16.A' JPOS='FWD'  />" +
                    "    <position PPOS='303A15.A' JPOS='AFT'  />" +
                    "  </che>" +
                    "</message>";

                Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container1);
                // The source slots are checked before the drop, so the later slot checks show that
                // the drop message moved the containers.
                TestCase.assertEquals("331A04.C", container1.getLocSlot());
                Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container2);
                TestCase.assertEquals("331A03.C", container2.getLocSlot());

                // The drop names both positions, FWD for the first container and AFT for the
                // second, matching the FWD position sent with the force lift.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                // These checks read from the container objects fetched before the drop, so they
                // rely on the drop updating those same instances.
                TestCase.assertEquals("303A16.A", container1.getLocSlot());
                TestCase.assertEquals("303A15.A", container2.getLocSlot());

                // -- check Che properties
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);

                // After the drop the carrier is expected back at IDLE, and the response form is
                // the job list again.
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }


        };
        // Initialize the template and execute the template method.
        template.initAndExecute();
    }

}
