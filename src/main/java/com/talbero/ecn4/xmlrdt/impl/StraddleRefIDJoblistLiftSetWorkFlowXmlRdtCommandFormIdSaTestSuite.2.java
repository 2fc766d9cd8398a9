package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;

import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * The EQID in the job and lift messages must match this key, or the lift will not find the
     * container.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

    /**
     * The same key is given to prepareMove and to the dispatch step, so the dispatched job is the
     * prepared move.
     */
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleSelectCntrIDInsteadOfRefIDWorkFlow() {
        // The anonymous template runs the whole workflow against one bootstrap context, so state
        // carries from one step to the next.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

                final IEcn4Context context = inBootstrap.getContext();
                // The container starts in slot 331A04.C with a planned move to 303A16.A; the drop
                // step checks the container against both slots.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A",
                        context);

                // Each step expects the form the previous one left behind, so the order must stay
                // login, available, job, at row, lift, to row, drop.
                assertLogin(context);
                
                assertBecomeAvailable(context);

                assertReceiveJob(context);
                
                assertReceivePositionUpdateAtRow(context);

                assertLiftContainerUsingContainer(context);

                assertReceivePositionUpdateToRow(context);

                assertDropContainer(context);
            }

            private void assertLogin(final IEcn4Context inContext) throws Exception {
                // AVAL L logs the CHE in but leaves it unavailable; the next step sends AVAL A to
                // move it to FORM_IDLE.
                final String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_UNAVAILABLE']",
                        inContext);
            }

            private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);
            }

            private void assertReceiveJob(final IEcn4Context inContext) throws Exception {
                // The job carries PPOS and refID for both the from and to positions, so the later
                // steps can match on refID alone.
                final String outputMsgPush =
                        "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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

                final String outputMsgPing =
                        "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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

                // The push goes out with MSID -1 and ack N when dispatch hands over the work
                // instruction; the same form then comes back with the request's MSID 8 and ack Y
                // in answer to the 2609 message.
                assertFormAfterDispatch(
                        CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1),
                        outputMsgPush,
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        outputMsgPing,
                        inContext);
            }

            private void assertReceivePositionUpdateAtRow(final IEcn4Context inContext) throws Exception {

                // The empty PPOS leaves the refID as the only position given; it matches the job's
                // origin refID, which moves the CHE to EMPTY_AT_ROW.
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='' refID='Y.MAIN:AG.331.04.C'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_EMPTY_AT_ORIGIN']",
                        inContext);

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // The lift names the container by EQID alone, with no position or refID; this is the
            // case the test method is named for, so the lift must resolve the job from the
            // container ID.
            private void assertLiftContainerUsingContainer(final IEcn4Context inContext) throws Exception {
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <container EQID='TEST0000001'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_TO_DEST']",
                        inContext);

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(final IEcn4Context inContext) throws Exception {

                // The refID names only the block and row with empty bay and tier parts, under a
                // different yard prefix than the job's destination refID; the CHE still reaches
                // LADEN_AT_ROW, so a row-level match is enough for this step.
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='' refID='Y.AGW:AG.303..'/>" +
                        "  </che>" +
                        "</message>";

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_LADEN_AT_DEST']",
                        inContext);

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(final IEcn4Context inContext) throws Exception {
                // The drop refID uses the same prefix as the row update rather than the job's own,
                // yet the container must land in slot 303A16.A as planned.
                final String inputMsg =
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position refID='Y.AGW:AG.303.16.A' JPOS='CTR'   PPOS=''/>" +
                        "  </che>" +
                        "</message>";

                // verify container not moved yet.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        _containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                // The slot must still be the origin before the drop, so the later check proves the
                // drop message itself moved the container rather than an earlier step.
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                StraddleRefIDJoblistLiftSetWorkFlowXmlRdtCommandFormIdSaTestSuite.this.assertMessageRequestResponseXPath(
                        inputMsg,
                        "/message[@formId='FORM_IDLE']",
                        inContext);

                // verify container moved
                TestCase.assertEquals("303A16.A", container.getLocSlot());

                // verify CHE state
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }
        };

        // run template
        template.initAndExecute();
    }
}
