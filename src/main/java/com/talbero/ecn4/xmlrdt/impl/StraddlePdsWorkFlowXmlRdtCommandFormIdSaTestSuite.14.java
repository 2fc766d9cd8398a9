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
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest{

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // The same key holder is passed to prepareMove and to assertFormAfterDispatch, so the
    // dispatched job is expected to name exactly this work instruction.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleWorkFlowBecomeUnavailable() {
        CacheTemplate ecn4CacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context ec = inBootstrap.getContext();

                // The from position 331A04.A and to position 303A16.A set here must match the PPOS
                // values in the pushed job and in the lift and drop requests; changing one without
                // the others breaks the flow.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A", _workInstructionKeyHolder1, "303A16.A", ec);

                // Login
                doLogin(ec);

                // Prepare the after login scenario, become-available and receives a job
                assertBecomeAvailable(ec);
                assertReceiveJob(-1, ec);
                // The first cycle goes unavailable straight after the job arrives, while the form
                // is still FORM_EMPTY_TO_ORIGIN and before any drive.
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_TO_ORIGIN", ec);

                // Clear the last yard position before the next cycle
                resetLastYardPosition(ec);

                // Drive/lift/become-unavailable/drive/drop/become-unavailable loop
                assertBecomeAvailable(ec);
                assertReceiveJob(-2, ec);
                assertDriveEmptyToRow(ec);
                // The second cycle drives to the pick-up row first, so the unavailable request is
                // sent from FORM_EMPTY_AT_ORIGIN instead.
                assertBecomeUnavailableBeforeLift("FORM_EMPTY_AT_ORIGIN", ec);

                // Clear the last yard position before the next cycle
                resetLastYardPosition(ec);

                // The third cycle runs the full move. Going unavailable after the lift or before
                // the drop keeps the laden form rather than undoing the assignment.
                assertBecomeAvailable(ec);
                assertReceiveJob(-3, ec);
                assertDriveEmptyToRow(ec);
                assertLiftContainer(ec);
                // The expected form after lift is FORM_LADEN_TO_DEST, the same form the request
                // was sent from.
                assertBecomeUnavailableAfterLift(ec);
                assertDriveLadenToRow(ec);
                assertBecomeUnavailableBeforeDrop(ec);
                assertDropContainerAndBecomeUnavailable(ec);

            }

            /**
             * Clear the yard position for the straddle.
             */
            private void resetLastYardPosition(IEcn4Context inContext) {
                // Straddle "720" is the CHID used in every request here, so the state cleared is
                // the one the messages act on.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getCheECState();
                // Sets an empty string rather than null to clear the position.
                ecState.setLastYardPosition("");
            }

            /**
             * With a job assigned, becoming unavailable undoes the work assignment.
             */
            private void assertBecomeUnavailableBeforeLift(String inCurrentFormId, IEcn4Context inContext) throws Exception {
                // Perform become unavailable
                String becomeUnavailableRequest = "<message type='2632' formId='" + inCurrentFormId + "' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                // Assert that scenario has pending assignment
                WorkAssignment workAssignment =
                        DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                // The undo check below means something only if an assignment exists before the
                // request is sent.
                TestCase.assertNotNull(workAssignment);

                // Going unavailable before the lift must move the form to FORM_UNAVAILABLE.
                assertMessageRequestResponseXPath(becomeUnavailableRequest,
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);

                // Verify that the assignment was undone
                WorkAssignment workAssignmentUndone =
                        DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("720"), inContext);
                // A null current assignment after the request shows that becoming unavailable
                // before the lift released the job.
                TestCase.assertNull(workAssignmentUndone);
            }

            /**
             * Become available from unavailable state
             */
            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {

                // Request become-available
                String becomeAvailableRequest = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";

                // The response is not checked here; the later receive-job step shows whether the
                // straddle became available.
                sendRequest(becomeAvailableRequest, inContext);

            }

            /**
             * Assert if the job receive request is accepted
             */
            private void assertReceiveJob(int inAttempt , IEcn4Context inContext) throws Exception {

                // Receive job
                String receiveJobRequestTemplate = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>";

                // This push carries ack='N' and MSID set to the attempt number, while the expected
                // response carries ack='Y' and MSID='8'. Each cycle passes a distinct negative
                // attempt (-1, -2, -3), so each push gets its own MSID.
                String pushLiftRequestTemplate = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='" + inAttempt + "'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                        "status='Working' locale='en_US' userID='1234'>" +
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
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='" + "anyValue" + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
                        "         JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // pushLiftRequestTemplate is already a String, so toString() yields the same text;
                // the template holds no placeholders to fill in.
                String pushLiftRequest = pushLiftRequestTemplate.toString();

                String pushLiftResponse = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' " +
                        "status='Working' locale='en_US' userID='1234'>" +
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
                        "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
                        "         JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                // The receive-job request is sent, and the push that follows it must match the
                // expected response for this straddle and the listed work instruction.
                assertFormAfterDispatch(CheNaturalKey.get("720"),
                        Arrays.asList(_workInstructionKeyHolder1), pushLiftRequest, receiveJobRequestTemplate, pushLiftResponse, inContext);

            }

            /**
             * Assert straddle carrier drive to pick-up row
             */
            private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
                // This drive request names only the area 331A, not the full slot position.
                String driveToOriginRequest = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='331A'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(driveToOriginRequest, inContext);
            }

            /**
             * Assert straddle carrier lift container
             */
            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String liftRequest = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                        "  <che CHID='720' action='L'>" +
                        "    <position PPOS='331A04.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest (liftRequest, inContext);
            }

            /**
             * Become-unavailable after lift
             */
            private void assertBecomeUnavailableAfterLift(IEcn4Context inContext) throws Exception {
                // The name says response, but this string is the request sent. The XPath checks
                // that the form stays FORM_LADEN_TO_DEST.
                String becomeUnavailableResponse = "<message type='2632' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(becomeUnavailableResponse,
                        "/message[@formId='FORM_LADEN_TO_DEST']", inContext);

            }

            /**
             * Assert straddle carrier drive to destination row
             */
            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String driveToDestinationRequest = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                        "  <che CHID='720' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";

                sendRequest(driveToDestinationRequest, inContext);

            }

            /**
             * Become-unavailable before start drop
             */
            private void assertBecomeUnavailableBeforeDrop(IEcn4Context inContext) throws Exception {
                String becomeUnavailableBeforeDrop = "<message type='2632' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                        "  <che CHID='720'>" +
                        "    <user AVAL='U' />" +
                        "  </che>" +
                        "</message>";

                // Before the drop, becoming unavailable keeps FORM_LADEN_AT_DEST, even though the
                // laden drive was sent from FORM_LADEN_TO_DEST.
                assertMessageRequestResponseXPath(becomeUnavailableBeforeDrop,
                        "/message[@formId='FORM_LADEN_AT_DEST']", inContext);

            }

            /**
             * Assert container drop and become unavailable
             */
            private void assertDropContainerAndBecomeUnavailable(IEcn4Context inContext) throws Exception {
                // The drop request carries no formId. A drop by a straddle that is marked
                // unavailable is expected to end in FORM_UNAVAILABLE.
                String dropRequest = "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='303A16.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(dropRequest,
                        "/message[@formId='FORM_UNAVAILABLE']", inContext);

            }
        };
        // initAndExecute runs execute against a bootstrap built from TestConfiguration.DEFAULT, so
        // all the steps above run inside it.
        ecn4CacheTemplate.initAndExecute();
    }
}
