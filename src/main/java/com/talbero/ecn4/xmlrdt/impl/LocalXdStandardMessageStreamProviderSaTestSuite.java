package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt"})
public class LocalXdStandardMessageStreamProviderSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private static final String CHE_720 = "720";
    private static final String CHE_721 = "721";


    /*
     * This test shows a complete straddle carrier job moving a
     * container with one auto rehandle.
     */
    @Test
    public void testStraddleWorkFlowAutoRehandle() {
        // CacheTemplate runs execute inside a prepared bootstrap; initAndExecute starts it. The
        // helpers are declared in the anonymous class so they can use the test's keys and
        // constants.
        new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                Map<String, ArrayList<String>> positionMap = new HashMap<String, ArrayList<String>>();
                // The position response under key "3" supplies 303A14.A, the slot offered for the
                // rehandled container; assertDriveEmptyToRow checks that this value comes back in
                // the response.
                positionMap.put("3", Lists.newArrayList("303A14.A"));
                // This must run before the work flow starts, because the rehandle form is built
                // from this response when the carrier reaches the row.
                setBentoResponseMessagePosition(inBootstrap, positionMap);
                // The job container starts at 331A04.A and is planned to 303A16.A; the later lift
                // and drop messages use exactly these two slots, so changing either here means
                // changing them there too.
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",  _workInstructionKeyHolder1, "303A16.A",  context);
                // Login and becoming available must come before dispatch, because a job is only
                // sent to a carrier that is logged in and available.
                assertLogin(context, CHE_720);
                assertBecomeAvailable(context, CHE_720);
                assertReceiveJob(context);
                // The blocking container is placed in the slot just above the job container's
                // origin 331A04.A, which makes the first empty drive offer FORM_AUTO_REHANDLE
                // instead of a plain lift; it is moved only after the job is received, so the job
                // starts without a blocker.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);
                // The false flag is passed for the blocking container before the drive, while it
                // still sits in its original slot.
                assertContainerPlan(_containerNaturalKey2, false, context);
                assertDriveEmptyToRow(context);
                assertFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            private void assertReceiveJob(@NotNull IEcn4Context inContext) throws SAXException,
                IOException, XpathException, Ecn4Exception {
                // Check that work instruction is waiting to be dispatched
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Dispatch work instructions
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The work instruction goes to carrier 720 on its own, and the third argument is
                // left null.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Check the straddle carrier received job, check response
                String inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_TO_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW,che.getCheECState().getJobStepStateEnum());

                // Check the container is not yet inventoried on the strad carrier
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                // The blocker is not yet on any carrier; assertDriveEmptyToRow expects it to
                // become inventoried, which shows that the pick-up happens during the drive.
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Drive to row, check response message for form FORM_AUTO_REHANDLE
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check the blocking container's position and that it is inventoried on the Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                // The blocker is still reported at its yard slot 331A04.B while it is inventoried
                // on the carrier, so its position only changes when it is set down.
                TestCase.assertEquals("331A04.B", locSlot);
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            private void assertFirstAutoRehandle(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message for auto rehandle, resulting in form FORM_EMPTY_AT_ORIGIN
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "        <container EQID='TEST0000002'>" +
                    "       <position PPOS='304A16.A'/>" +
                    "    </container>" +
                    "   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Check response message contains the original job container
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                // The step state stays EMPTY_AT_ROW after the rehandle, because the carrier is
                // back at the origin row with no load and still has to lift the job container.
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check container has new position and is not inventoried on Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("304A16.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            private void assertLiftContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to lift the container, result in form FORM_LADEN_TO_DEST
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='L'>" +
                    "    <position PPOS='331A04.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException{
                // Drive to row, check response message for form FORM_LADEN_AT_DEST
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            private void assertDropContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to drop the container, result in form FORM_IDLE
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='303A16.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // Check the container has been dropped at its destination
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                // This checks the move was recorded in inventory, not only that the form changed.
                TestCase.assertEquals("303A16.A", locSlot);

            }

        }.initAndExecute();

    }

    /*
     * The same straddle carrier job with one auto rehandle, run with the time frame test configuration.
     */
    @Test
    public void testStraddleWorkFlowRequestRefineCurrentTimeFrame() {
        // This test repeats the same steps under the time frame configuration; only the
        // configuration differs from the test above, so a change to the flow must be made in both.
        new CacheTemplate(TestConfiguration.DEFAULT_TIME_FRAME_TEST) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, Ecn4Exception, SAXException, XpathException {
                final IEcn4Context context = inBootstrap.getContext();
                Map<String,ArrayList<String>> bentoResponseMap = new HashMap<String,ArrayList<String>>();
                bentoResponseMap.put("3",Lists.newArrayList("303A14.A"));
                // As in the first test, the offered rehandle slot has to be registered before any
                // message is sent.
                setBentoResponseMessagePosition(inBootstrap, bentoResponseMap);


                // prepare for work flow
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.A",  _workInstructionKeyHolder1, "303A16.A",  context);


                assertLogin(context, CHE_720);
                assertBecomeAvailable(context, CHE_720);
                assertReceiveJob(context);

                // The blocker is placed above the origin slot only after dispatch, so the job is
                // received without a blocker.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331A04.B", context);

                assertContainerPlan(_containerNaturalKey2, false, context);
                assertDriveEmptyToRow(context);
                assertFirstAutoRehandle(context);
                assertLiftContainer(context);
                assertDriveLadenToRow(context);
                assertDropContainer(context);
            }

            private void assertReceiveJob(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException, Ecn4Exception {
                // Check that work instruction is waiting to be dispatched
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);

                // Dispatch work instructions
                DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
                // The dispatch is the same as in the first test; the carrier must already be
                // logged in and available.
                dispatcherDelegate.dispatchWorkInstructions(CHE_720_NK, Arrays.asList(_workInstructionKeyHolder1), null);

                // Check the straddle carrier received job, check response
                String inputMsg = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_TO_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_TO_ROW,che.getCheECState().getJobStepStateEnum());

                // Check the container is not yet inventoried on the strad carrier
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    ContainerNaturalKey.get("TEST0000002"), inContext);
                TestCase.assertNotNull(container);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Drive to row, check response message for form FORM_AUTO_REHANDLE
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='331A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_AUTO_REHANDLE']", inContext);
                // The offered slot in the response comes from the map set at the start of this
                // test.
                assertMessageRequestResponseXPath(inputMsg, "//position[@PPOS='303A14.A']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check the blocking container's position and that it is inventoried on the Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("331A04.B", locSlot);
                TestCase.assertNotNull("che should currently inventory picked container", container.getInventoriedByChe());
            }

            private void assertFirstAutoRehandle(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message for auto rehandle, resulting in form FORM_EMPTY_AT_ORIGIN
                String inputMsg = "<message type='2630' formId='FORM_AUTO_REHANDLE' MSID='8'>" +
                    "  <che CHID='720' action='C'>" +
                    "        <container EQID='TEST0000002'>" +
                    "       <position PPOS='304A16.A'/>" +
                    "    </container>" +
                    "   </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_EMPTY_AT_ORIGIN']", inContext);

                // Check response message contains the original job container
                assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);

                // Check Strad is now in JobStepState EMPTY_AT_ROW
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(CHE_720), inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.EMPTY_AT_ROW, che.getCheECState().getJobStepStateEnum());

                // Check container has new position and is not inventoried on Strad
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                // The slot the operator sent, 304A16.A, wins over the offered 303A14.A, just as
                // under the default configuration.
                TestCase.assertEquals("304A16.A", locSlot);
                TestCase.assertNull("no che should currently inventory container", container.getInventoriedByChe());
            }

            private void assertLiftContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to lift the container, result in form FORM_LADEN_TO_DEST
                String inputMsg = "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
                    "  <che CHID='720' action='L'>" +
                    "    <position PPOS='331A04.A' JPOS='CTR' />" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
            }

            private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException{
                // Drive to row, check response message for form FORM_LADEN_AT_DEST
                String inputMsg = "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che></message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
            }

            private void assertDropContainer(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
                // Send message to drop the container, result in form FORM_IDLE
                String inputMsg = "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
                    "  <che CHID='720' action='D'>" +
                    "    <position PPOS='303A16.A' JPOS='CTR' />" +
                    "  </che></message>";
                // The final form must be FORM_IDLE under this configuration too, and the job
                // container must be at 303A16.A.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

                // Check the container has been dropped at its destination
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
                TestCase.assertNotNull(container);
                String locSlot = container.getPosition().getLocSlot();
                TestCase.assertEquals("303A16.A", locSlot);
            }
        }.initAndExecute();
    }
}
