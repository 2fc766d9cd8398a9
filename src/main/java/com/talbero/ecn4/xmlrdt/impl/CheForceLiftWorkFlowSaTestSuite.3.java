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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;

import junit.framework.TestCase;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * Che 151 is the che every XML message below targets through CHID='151'; a change here must be
     * matched in those strings.
     */
    private final CheNaturalKey _cheNaturalKey2 = CheNaturalKey.get("151");

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    /**
     * The force-lift request sends this key as a string, so it must match the key prepareMove
     * gives the work instruction.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testForkForceLiftNoDispatchedWI() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            // Ping with no form id; each response check after a request pings again to read the
            // che's current screen.
            @NonNls
            private static final String CLIENT_PING_MSG =
                    "<message type='2609'  MSID='8'>" +
                    "  <che CHID='151'/>" +
                    "</message>";

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // change che kind
                DomainModelTestUtil.convertCheKind(_cheNaturalKey2, CheKind.FORK, context);

                // preparing the test data
                WorkFlowTestUtil.prepareMove(
                        _containerNaturalKey1, "331A04.C",
                        _workInstructionKeyHolder1, "303A16.A",
                        context);

                // Setting the UNASSIGNED pool to manual dispatch keeps the system from sending the
                // che a job itself, so the only work it holds comes from the force-lift request.
                PointOfWork pointOfWork = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(PointOfWorkNaturalKey.get("UNASSIGNED"), context);
                TestCase.assertNotNull(pointOfWork);
                DomainModelTestUtil.update(
                        pointOfWork,
                        Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()),
                        context);

                // The steps run in this order because each one sends a form id the previous step's
                // response must have shown on the device.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertJobList(context);
                // Force-lift is sent straight to the processor, not as an RDT message, after the
                // job list is shown; the next step expects the che to already hold the lifted
                // container.
                forceLift(context);
                assertLiftedContainer(context);
                assertCompleteJob(context);
            }

            // Builds and sends a ForceLiftRequest for che 151 and the prepared work instruction at
            // the FWD position; a non-success response fails the test.
            private void forceLift(IEcn4Context inContext) {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheNaturalKey2, inContext);
                TestCase.assertNotNull(che);

                BentoNode requestNode = new BentoNode("ForceLiftRequest");
                requestNode.addString("cheNaturalKey", _cheNaturalKey2.value());
                // The che id is sent as a short, so the che key must fit in 16 bits.
                requestNode.addShort("cheId", che.getKey().shortValue());
                requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
                requestNode.addString("position", "FWD");
                IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
                BentoNode responseNode = bentoRequestProcessor
                        .process(BentoNodeEnvelope.fromMessage(requestNode, 5))
                        .getMessage();
                TestCase.assertEquals("ForceLiftResponse", responseNode.getName());

                BentoMessageAssert.assertSuccessResponse(responseNode);
            }

            // Logs in user 1234 to the UNASSIGNED pool as not available, which must leave the che
            // idle and UNAVAILABLE on FORM_UNAVAILABLE.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
            }

            // Switching AVAL from L to A from FORM_UNAVAILABLE must move the che to FORM_IDLE and
            // WORKING while its job step stays IDLE.
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals("1234", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Asks for the job list from TEST0000001; three jobs are expected, and listing them
            // must not take one, so the job step stays IDLE.
            private void assertJobList(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
                        "  <che CHID='151'>" +
                        "    <joblist fromEQID='TEST0000001' size='1'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(
                        inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//joblist[@totalCnt='3']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // After the force-lift, the che must show FORM_DISPATCH_LIFTED carrying TEST0000001,
            // and its job step must be LADEN_TO_ROW.
            private void assertLiftedContainer(IEcn4Context inContext) throws Exception {
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), inContext);
                TestCase.assertNotNull(container);
                // Renaming either field or changing its type breaks this step at run time only,
                // since the value is written by reflection.
                Calendar calendar = new GregorianCalendar(2008, 3, 23);
                Date yardInTime = calendar.getTime();
                // Yard-in and yard-out times are set by field name before the pings so the lifted
                // form has fixed dates to render; GregorianCalendar months start at zero, so 3 is
                // April, and out-time is two days later.
                Ecn4Util.setValue(container, "_yardInTime", yardInTime);
                calendar.add(Calendar.DAY_OF_MONTH, 2);
                Date yardOutTime = calendar.getTime();
                Ecn4Util.setValue(container, "_yardOutTime", yardOutTime);

                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='TEST0000001']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"Lifted TEST0000001\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Action C on the lifted container completes the move; the che goes back to the job
            // list, where TEST0000003 now appears, and returns to IDLE.
            private void assertCompleteJob(IEcn4Context inContext) throws Exception {
                String inputMsg =
                        "<message type='2630' formId='FORM_DISPATCH_LIFTED' MSID='8'>" +
                        "  <che CHID='151' action='C'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//container[@EQID='TEST0000003']", inContext);
                assertMessageRequestResponseXPath(CLIENT_PING_MSG, "//displayMsg[text()=\"No Error\"]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("151"), inContext);
                TestCase.assertNotNull(che);

                CheECState ecState = che.getECState();
                TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        // Sets up the cache from the default test configuration and then runs execute once.
        template.initAndExecute();
    }
}
