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
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import java.util.Arrays;
import java.util.List;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Tests the straddle carrier work flow over the XML RDT command form ids: login, becoming
 * available, receiving a job, the position updates and the container lift and drop,
 * followed by checks on the recorded events.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);

    @Test
    public void testStraddleWorkFlow() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            /**
             * Implement this method inside each distinct test
             * @param inBootstrap bootstrap
             */
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Sets up the single move the flow works through: the container in 331A04.C is to
                // go to 303A16.A under the work instruction held by _workInstructionKeyHolder1.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A16.A", context);
                //GET EVENTS
                final EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(null, context);
                // The listener must be attached before login, or the LGON and AVAL events asserted
                // later would not be captured.
                listener.attach();

                doLogin(context);
                assertBecomeAvailable(context);
                assertReceiveJob(context);
                assertReceivePositionUpdateEnRoute(context);
                assertReceivePositionUpdateAtRow(context);
                assertLiftContainer(context);
                assertReceivePositionUpdateEnRouteForLadenToRow(context);
                assertReceivePositionUpdateToRow(context);
                assertDropContainer(context);

                //GET EVENTS
                boolean result = Ecn4Util.waitForEvent(new IEventCheck() {
                    public boolean eventOccured() {
                        List<EcEvent> events = listener.getEcEvents();
                        int size = events.size();
                        return size == 9;
                    }
                }, 100, 1000L);
                TestCase.assertTrue("EcEventsSize", result);
                // Detaching before reading fixes the list, so the index checks see the same nine
                // events the wait counted.
                listener.detach();
                List<EcEvent> events = listener.getEcEvents();
                // The order of the nine events is fixed by the step order above: login, available,
                // dispatch, two empty moves, two laden moves, idle and drop. Reordering or adding
                // a step shifts every index below.
                EcEvent event = events.get(0);
                TestCase.assertEquals("LGON", event.getTypeDescription());
                event = events.get(1);
                TestCase.assertEquals("AVAL", event.getTypeDescription());
                event = events.get(2);
                TestCase.assertEquals("DSPT", event.getTypeDescription());
                // The dispatch event carries only the row of the CHE's last reported position,
                // 303A from the idle position update, while the unladen slot is the pick-up slot
                // of the move.
                TestCase.assertEquals("303A", event.getLocSlot());
                TestCase.assertEquals("331A04.C", event.getUnladenLocSlot());
                event = events.get(3);
                TestCase.assertEquals("ETRW", event.getTypeDescription());
                event = events.get(4);
                TestCase.assertEquals("EARW", event.getTypeDescription());
                event = events.get(5);
                TestCase.assertEquals("LTRW", event.getTypeDescription());
                event = events.get(6);
                TestCase.assertEquals("LARW", event.getTypeDescription());
                event = events.get(7);
                // IDLE is recorded before DROP even though the drop message is the one that
                // returns the CHE to idle, so this order is part of what the test pins down.
                TestCase.assertEquals("IDLE", event.getTypeDescription());
                event = events.get(8);
                TestCase.assertEquals("DROP", event.getTypeDescription());
                TestCase.assertEquals("331A04.C", event.getLadenLocSlot());
                // The drop is reported at 303A15.A, the slot sent in the drop message, not the
                // planned 303A16.A given to prepareMove; the test expects the actual drop position
                // to win.
                TestCase.assertEquals("303A15.A", event.getLocSlot());
            }

            // This helper is not called by the test; the flow logs in through doLogin instead, so
            // a change here does not affect testStraddleWorkFlow.
            private void assertLogin(IEcn4Context inContext) throws Exception {
                //Login Request to CHS
                String inputMsg;
                inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + "720" + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Become Available Request to CHS
                inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + "720" + "'>" +
                        "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                //Position Update while idle
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            private void assertReceiveJob(IEcn4Context inContext) throws Exception {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // Assigns the work instruction to CHE 720 directly, so the following 2609 request
                // finds a job to hand out instead of waiting on the optimizer.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(new IKeyHolder[]{_workInstructionKeyHolder1}), null);

                String inputMsg;
                //<<Inbound Request Received>>  location 331A, Container TEST0000001
                inputMsg = "<message type='2609' " +
                        " MSID='8'>" +
                        "  <che CHID='" + "720" + "'/>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // The same request is sent a second time to check the container in the returned
                // job; this relies on a repeated 2609 returning the same job rather than a new
                // one.
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

            }

            private void assertReceivePositionUpdateEnRoute(IEcn4Context inContext) throws Exception {
                String inputMsg;
                // These two values and outputMsg1 describe the full expected response with the age
                // attribute blanked out, but only the form id is actually asserted below.
                String replaceXPath = "message/che/work/job/@age";
                String replaced = "anyValue";

                //Position Update while move EMPTY_TO_ROW
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='311A'/>" +
                        "  </che>" +
                        "</message>";
                String outputMsg1 = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
                        "  <che CHID='720' equipType='STRAD' twinCapable='N' status='Working' locale='en_US' userID='" + "1234" + "'>" +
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
                        "      <job MVKD='YARD' pow='UNASSIGNED' age='" + replaced + "' priority='N' shift='0' moveStage='PLANNED'>" +
                        "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC='' " +
                        "         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
                        "        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
                        "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
                        "      </job>" +
                        "    </work>" +
                        "    <displayMsg msgID='0'>No Error</displayMsg>" +
                        "  </che>" +
                        "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
            }

            private void assertReceivePositionUpdateAtRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Position Update at row
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='331A04.C'/>" +
                        "  </che>" +
                        "</message>";
                // Reaching the from row 331A04.C moves the job step to EMPTY_AT_ROW.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertLiftContainer(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Lift Container at row
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='L'>" +
                        "    <position PPOS='331A04.C' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                // After the lift the CHE is laden and heading to the destination row, so the step
                // is LADEN_TO_ROW.
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateEnRouteForLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg1;
                //Position Update on way to final destination
                inputMsg1 = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='301A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg1, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());

                String inputMsg2;
                //Position Update on way to final destination
                inputMsg2 = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='302A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg2, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
                che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertReceivePositionUpdateToRow(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Position Update to final destination
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='B'>" +
                        "    <position PPOS='303A'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.LADEN_AT_ROW, che.getCheECState().getJobStepStateEnum());
            }

            private void assertDropContainer(IEcn4Context inContext) throws Exception {
                String inputMsg;
                //Drop Container to Destination
                inputMsg = "<message type='2630' MSID='8'>" +
                        "  <che CHID='" + "720" + "' action='D'>" +
                        "    <position PPOS='303A15.A' JPOS='CTR'/>" +
                        "  </che>" +
                        "</message>";
                // The container is read before the drop to show it still sits in its pick-up slot;
                // the same object is checked afterwards, so its location must be updated in place
                // by the drop.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                TestCase.assertEquals("331A04.C", container.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // After the drop the container location follows the reported drop slot, not the
                // planned one.
                TestCase.assertEquals("303A15.A", container.getLocSlot());
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
            }

        };
        // Runs execute inside the cache template set up from the default test configuration.
        template.initAndExecute();
    }
}
