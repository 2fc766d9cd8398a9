package com.talbero.ecn4.xmlrdt.impl;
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

@Test( groups = "xmlrdt" )
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * CHE 720 is the one every request below addresses through CHID='720'; the key and the message
     * ids have to stay in step.
     */
    private final CheNaturalKey _che720NaturalKey =  CheNaturalKey.get("720");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get ( "TEST0000001" );
    /**
     * The same key travels in the force lift request as workInstructionPKey, so it has to match
     * the work instruction built by prepareMove.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleForceLiftNoDispatchedWIFromJobList() {

        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@SuppressWarnings("NullableProblems") @NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
                TestCase.assertNotNull(che);
                //Put CHE into UNASSIGNED pool
                final Pool poolUnassigned = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PoolNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(poolUnassigned);
                DomainModelTestUtil.update(che, Collections.singletonMap(CheBizMetafield.POOL, poolUnassigned.getKey()), context);

                final PointOfWork unassginedPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(unassginedPOW);
				// The dispatch mode is stored as an ordinal wrapped in a Long; the cast to Object
				// lets the singleton map fit the Object-valued update signature. Manual mode
				// matches mode='Manual' in the expected job list.
				DomainModelTestUtil.update(unassginedPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE,
						(Object) Long.valueOf(PowDispatchMode.MANUAL.ordinal())), context);

                DomainModelTestUtil.createNewCheZone( context );

                //create WIs
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.setPrioritizationValue(_workInstructionKeyHolder1, 'D', context);

                // The order matters: login leads to the unavailable form, becoming available leads
                // to idle, and only an idle CHE can ask for a job list before the forced lift and
                // the drop.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                forceLift(context);
                assertLiftedContainer(context);

                assertDropContainer(context);

            }

            // Checks the state after a forced lift: the lifted form, a carry already underway, the
            // container TEST0000001 on board and its "Lifted" display message.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {

                // Messages of type 2609 carry only the CHE id and poll the current form; each poll
                // is checked against one XPath, so the four polls here each verify one part of the
                // lifted state.
                String requestMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId = "/message[@formId='FORM_DISPATCH_LIFTED']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId1 = "//work[@moveStage='CARRY_UNDERWAY']";
                assertMessageRequestResponseXPath(requestMsg1, responseFormId1, inContext);

                String requestMsg2 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String responseFormId2 = "//container[@EQID='TEST0000001']";

                assertMessageRequestResponseXPath(requestMsg2, responseFormId2, inContext);

                String requestMsg3 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                // The escaped double quotes keep the XPath literal apart from the single quotes
                // used inside the XML request strings.
                String responseFormId3 = "//displayMsg[text()=\"Lifted TEST0000001\"]";
                assertMessageRequestResponseXPath(requestMsg3, responseFormId3, inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);

                TestCase.assertNotNull(che);
            }

            // Asks for the job list from the idle form. The CHE must stay IDLE afterwards, because
            // a job list never dispatches. That is why the lift has to be forced instead of
            // following a dispatched work instruction.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                // This expected XML is not asserted; only the formId XPath below is checked
                // against the response.
                String responseXml = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US'>    <pool name='UNASSIGNED'>      <list count='6' type='pow'>        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='Manual'/>      </list>    </pool><joblist totalCnt='1' sortType='priority' filterType='default'><job MVKD='YARD' index='1'><container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' /><position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/><position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/></job></joblist>    <displayMsg msgID='0'>No Error</displayMsg>  </che></message>";

                String responseFormId = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                String xpathForResponseAttribute = "//displayMsg[text()=\"No Error\"]";
                assertMessageRequestResponseXPath(requestMsg1, xpathForResponseAttribute, inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);

                TestCase.assertNotNull(che);

                final CheECState cheECState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum()); // Still IDLE, no dispatch during job list.
                TestCase.assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());
            }

            // Sends the lift through the Bento processor directly, not as an XML RDT message. The
            // CHE key is sent narrowed to a short, so it has to fit in 16 bits.
            private void forceLift(IEcn4Context inContext) {
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                final BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                requestNode.addString("position", "FWD" );
                IBentoRequestProcessor requestProcessor = new ForceLiftRequestProcessor(inContext);
                // The 5 passed to fromMessage is handed to the envelope as is; the test only
                // checks the response name and that it reports success.
                final BentoNodeEnvelope responseNodeEnvelope = requestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
                final BentoNode responseNode = responseNodeEnvelope.getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Logs in with the availability code L and the UNASSIGNED pool. The expected result is
            // the unavailable form, not idle.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                String responseFormId = "/message[@formId='FORM_UNAVAILABLE']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String responseFormId1 = "//displayMsg[text()=\"No Error\"]";

                assertMessageRequestResponseXPath(requestMsg1, responseFormId1, inContext);
            }
            // AVAL='A' moves the CHE from unavailable to idle. The checks then confirm that the
            // login name and pool from the previous step were kept and that the status is WORKING.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                String responseFormId = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                String requestMsg1 = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String responseFormId1 = "//displayMsg[text()=\"No Error\"]";

                assertMessageRequestResponseXPath(requestMsg1, responseFormId1, inContext);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);

                TestCase.assertNotNull(che);

                final CheECState cheECState = che.getECState();
                TestCase.assertEquals("1234", cheECState.getLoginName());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, cheECState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, cheECState.getCheStatusEnum());
            }

            // Drops the carried container at 303A16.A. Before the drop it must still report its
            // from-slot 331A04.A. Afterwards it must report the to-slot, and the CHE returns to
            // IDLE with the job list form.
            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String requestMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR' />" +
                        "  </che>" +
                        "</message>";
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The container keeps its from-slot while it is carried, so this only passes if
                // the lift has not already moved its location.
                TestCase.assertEquals("331A04.A", container.getLocSlot());

                String responseFormId = "/message[@formId='FORM_JOB_LIST']";
                assertMessageRequestResponseXPath(requestMsg, responseFormId, inContext);

                // This reuses the object fetched before the drop, so it relies on the drop
                // updating that same cached instance.
                TestCase.assertEquals("303A16.A", container.getLocSlot());
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };
        // initAndExecute runs the execute body above; none of the assertions run until this call.
        cacheTemplate.initAndExecute();
    }

}
