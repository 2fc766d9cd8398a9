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
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Arrays;
import java.util.Collections;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test class for the Straddle XML RDT Command/XML response when at PDS
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    // These keys must match the instructions made by prepareMove below; the tests fetch and
    // dispatch them by these keys.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = (WorkInstructionKeyHolder.get(-1599022048L));
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = (WorkInstructionKeyHolder.get(-203975136L));

    @Test
    public void testStraddleShiftWorkFlow() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                final IEcn4Context context = inBootstrap.getContext();
                // Both containers sit in the same stack 331A04 (tiers A and B), so the second box
                // lies in the way of the first; the shift step later depends on this layout.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A04.B", _workInstructionKeyHolder2, "303A13.A", context);

                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), context);
                // Changing the second instruction to SHFT here, before login and dispatch, is what
                // makes the at-row reply carry a shift job; without it the row reply would hold an
                // ordinary yard move.
                DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.SHFT.name()), context);

                doLogin(context);
                assertBecomeAvailable(context);

                // Order matters: the job must be dispatched before the position updates, which
                // move the CHE from en-route to at-row for that job.
                assertReceiveJob(context);
                assertReceivePositionUpdateEnRoute(context);
                assertReceivePositionUpdateAtRow(context);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                // Login leaves the CHE unavailable; this message makes it available, and the reply
                // must be the idle form since no work is dispatched yet.
                String unavailableMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                String unavailableResponsePattern = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(unavailableMsg, unavailableResponsePattern, inContext);

                // A position update at 303A before any dispatch must also keep the CHE idle.
                String queryMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                String queryResponsePattern = "/message[@formId='FORM_IDLE']";
                assertMessageRequestResponseXPath(queryMsg, queryResponsePattern, inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                final DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Only the first instruction is dispatched to CHE 720; the second reaches the
                // device later as a shift tied to the first container.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                String requestMsg = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                String responsePattern = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                // The same request is sent twice, once to check the form and once to check that
                // the first container is in the job.
                assertMessageRequestResponseXPath(requestMsg, responsePattern, inContext);

                String responsePattern1 = "//container[@EQID='TEST0000001']";
                assertMessageRequestResponseXPath(requestMsg, responsePattern1, inContext);
            }

            private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
                String ageReplacementPath = "message/che/work/job/@age";

                String queryMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='311A'/>" +
                        "  </che>" +
                        "</message>";
                // This full expected reply is built but only the formId is checked below; the 311A
                // position is still short of the origin row, so the CHE stays en route.
                String expectedResponse = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // Only the form is asserted here because the reply's age and other details are not
                // fixed at this point.
                String responsePattern = "/message[@formId='FORM_EMPTY_TO_ORIGIN']";
                assertMessageRequestResponseXPath(queryMsg, responsePattern, inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {

                String queryMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A04.A'/>" +
                        "  </che>" +
                        "</message>";
                // The at-row reply must name both containers: it carries the second move (SHFT,
                // from 331A04.B) whose target is TEST0000001 at 331A04.A, so the shift of the
                // blocking box is served before the first job's pickup.
                String expectedResponse = "<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' location='331A' userID='1234' ManuallyDispatched='Y'> " +
                        "    <pool name='UNASSIGNED'>" +
                        "      <list count='6' type='pow'>" +
                        "        <pow name='K32' mode='Manual'/>" +
                        "        <pow name='K33' mode='Manual'/>" +
                        "        <pow name='K34' mode='Manual'/>" +
                        "        <pow name='K35' mode='Manual'/>" +
                        "        <pow name='K36' mode='Manual'/>" +
                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                        "      </list>" +
                        "    </pool>" +
                        "    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>" +
                        "      <job MVKD='SHFT' pow='UNASSIGNED' target=\"TEST0000001\" targetPosition='331A04.A' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000002' EQTP='2000'  QCAT=\"E\" LNTH='20' HGHT='2590' QWGT='30000' MNRS='' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR'/>" +
                        "        <position PPOS='331A04.B' refID='Y.MAIN:AG.331.04.B' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
                        "        <position PPOS='303A13.A' refID='Y.MAIN:AG.303.13.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";
                // The job age depends on elapsed time, so it is replaced with "anyValue" on both
                // sides before the whole reply is compared.
                String ageReplacementPath = "message/che/work/job/@age";
                // Position 331A04.A is the first job's origin, so after this update the CHE is
                // expected to be at its row and the reply moves from FORM_EMPTY_TO_ORIGIN to
                // FORM_EMPTY_AT_ORIGIN.
                assertMessageRequestResponse(inContext, queryMsg, expectedResponse, "anyValue", ageReplacementPath);

                final String messageQuery = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";
                // A plain job request must now return the same at-origin reply, showing the state
                // was stored and not only reported once.
                assertMessageRequestResponse(inContext, messageQuery, expectedResponse, "anyValue", ageReplacementPath);

                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // The stored job step must match the at-origin form sent back to the device.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }
        }.initAndExecute();
    }

}
