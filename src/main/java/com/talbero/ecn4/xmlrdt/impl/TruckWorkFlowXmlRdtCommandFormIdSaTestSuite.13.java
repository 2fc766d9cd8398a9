package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.CheResetRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.util.BentoMessageAssert;

import junit.framework.TestCase;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG suite that drives truck CHE 720 through login, availability, trailer selection, a laden
 * move and a handler reset, checking that the truck resumes its laden job after logging in again.
 */
@Test(groups = "xmlrdt2")
public class TruckWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

    @Test
    public void testResetHandlerWhileLaden() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                // Setup yard with containers for all kind of workflows
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1,
                    "303A14.A", context);
                WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2,
                    "303A16.A", context);

                // Setup Che 720 as a truck for testing
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, context);
                TestCase.assertNotNull(che);
                // The kind and operating mode are written as long ordinals through reflection, so
                // reordering the CheKind or CheOperatingMode constants changes the stored value.
                Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
                Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
                
                // The other trucks must exist before any login or job dispatch, since the flows
                // below expect CHE 720 to be one of several trucks.
                prepareTrucks(context, "723", "714", "743", "722");

                // Login to truck
                assertLogin(context);
                // Logging out and back in checks that FORM_LOGIN is reached from
                // FORM_TRUCK_UNAVAILABLE and that a second login behaves like the first.
                assertLogOut(context);
                assertLogin(context);                
                
                // Become available from require trailer YN
                // We Test the dropping from Y to N and back 
                // and vice versa.
                assertBecomeRequireTrailerYN(context);
                // Dropping back to unavailable from trailer selection and then choosing again
                // covers both directions between the two forms.
                assertBecomeUnAvailableFromRequireTrailerYN(context);
                assertBecomeRequireTrailerYN(context);
                assertBecomeAvailableFromCheSelection(context);
                
                // Become unavailable
                assertBecomeUnAvailable(context);               
                assertBecomeAvailableDirectly(context);               
                assertLogoutFromIdle(context);

                // Login again and pick up a container to test a reset when laden
                assertLoginAttached(context);
                assertBecomeAvailableDirectly(context);               
                
                // prepare truck 720 
                assertReceiveJobOn720(context);
                // The truck must be driving empty to the row before the RMG can place the
                // container on it; otherwise the place step finds no carrier.
                assertDrive720EmptyToRow(context);

                // prepare rmg che 721 with a lift job
                prepareLiftRmgChe721(new String[]{"331A04.C", "331A06.C"}, context);
                pickLiftJobOnRmgChe721(context);
                placeContainerOnTruck(context);

                
                assertDriveLadenToRow(context);

                // Reset handler
                resetOk("720", context);

                // Login again after the reset and become available while laden
                assertLoginAttached(context);
                // After the reset and a fresh login, becoming available must return the truck
                // straight to FORM_TRUCK_LADEN_AT_DEST for the same container and destination, not
                // to the idle form.
                assertBecomeAvailableAndLaden("720", "TEST0000001", "303A14.A",
                    "Y.MAIN:AG.303.14.A", "303A", "A", context);

                // now prepare rmg che 725 with a set
                prepareSetRmgChe725(context);
                // The set by 725 only succeeds if the truck still carries TEST0000001 after the
                // reset, so this step also checks that the reset kept the load.
                pickSetJobOnRMG725(context);
                placeContainerInYard(context);
            }

            private void assertLogin(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                // A successful login lands the truck on FORM_TRUCK_UNAVAILABLE, not on the idle
                // form; availability is a separate step.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                // Each 2609 request re-reads the current form and requires 'No Error', so a state
                // change that also raised an error still fails the test.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }
            
            // The messages are the same as assertLogin; after a reset the job is expected to be
            // restored only on the later availability step.
            private void assertLoginAttached(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                    "      <pool name='UNASSIGNED'/>" +
                    "    </user>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertLogOut(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='X'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LOGIN']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertBecomeRequireTrailerYN(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";

                // AVAL='A' without a TRAL attribute leads to trailer selection, and the trailer
                // must still be detached at this point.
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_TRAILER_SELECTION']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertFalse(che.getCheECState().isTrailerAttached());
            }

            private void assertBecomeAvailableFromCheSelection(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                    "  <che CHID='720' TRAL='Y'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertTrue(che.getCheECState().isTrailerAttached());
            }

            private void assertBecomeUnAvailableFromRequireTrailerYN(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='U' PGRM='CHE'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void assertBecomeUnAvailable(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2632' formId='FORM_TRUCK_IDLE' MSID='8'>" +
                    "  <che CHID='720'>" +
                    "    <user AVAL='U' PGRM='CHE'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);
            }

            private void placeContainerOnTruck(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='721' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='NO_SLOT' CHID='720'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='721'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // The truck receives its new form by broadcast, because the request came from CHE
                // 721 and not from the truck.
                assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                // The work execution must now record 721 as fetch and 720 as carry; the put CHE is
                // checked only after the yard set.
                TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
            }

            private void placeContainerInYard(IEcn4Context inContext) throws Exception {

                String inputMsg = "<message type='2630' MSID='8'>" +
                    "  <che CHID='725' action='C'>" +
                    "    <container EQID='TEST0000001'>" +
                    "      <position PPOS='303A14.A' JPOS='CTR'  />" +
                    "    </container>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='725'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                // Completing the set from 725 must return the truck to FORM_TRUCK_IDLE.
                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "/message[@formId='FORM_TRUCK_IDLE']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                    WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
                TestCase.assertNotNull(workInstruction);
                WorkExecution workExecution = workInstruction.getWorkExecution();
                String fetchChe = workExecution.getFetchCheName();
                TestCase.assertEquals("721", fetchChe);
                String carryChe = workExecution.getCarryCheName();
                TestCase.assertEquals("720", carryChe);
                String putChe = workExecution.getPutCheName();
                // All three handlers must be recorded on the one work execution after the full
                // move: fetch 721, carry 720, put 725.
                TestCase.assertEquals("725", putChe);
            }

            /*******************************************************************************************************
            Drives the laden truck from FORM_TRUCK_LADEN_TO_DEST to FORM_TRUCK_LADEN_AT_DEST
             *******************************************************************************************************/

            private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
                String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
                    "  <che CHID='720' action='B'>" +
                    "    <position PPOS='303A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
                TestCase.assertNotNull(che);
                TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
            }

            // Sends an ABORT reset directly to CheResetRequestProcessor instead of going through
            // an RDT message, and requires a successful CheResetResponse.
            private void resetOk(@NotNull String inChe, @NotNull IEcn4Context inContext) {

                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                    CheNaturalKey.get(inChe), inContext);
                TestCase.assertNotNull(che);
                BentoNode requestNode = new BentoNode("CheResetRequest");
                requestNode.addString("cheNaturalKey", che.getNaturalKey().value());
                // The CHE id is sent as a short, so this depends on CHE ids fitting in 16 bits.
                requestNode.addShort("cheId", che.getCheId().shortValue());
                requestNode.addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal());

                IBentoRequestProcessor bentoRequestProcessor = new CheResetRequestProcessor(inContext);
                BentoNode responseNode =
                    bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 2)).getMessage();

                TestCase.assertEquals("CheResetResponse", responseNode.getName());
                BentoMessageAssert.assertSuccessResponse(responseNode);
            }
            
            // Only inChe is placed in the request, and the error check is fixed to CHE 720; the
            // container, position, reference, area and door arguments are not compared with the
            // response.
            private void assertBecomeAvailableAndLaden(@NotNull String inChe, String inContainerEqid, String inToPos, 
                String inToRefId, String inToArea, String inDoorDirection, @NotNull IEcn4Context inContext) throws Exception{
                String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
                    "  <che CHID='" + inChe + "' TRAL='Y'>" +
                    "    <user AVAL='A'/>" +
                    "  </che>" +
                    "</message>";

                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

                assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                    "  <che CHID='720'/>" +
                    "</message>", "//displayMsg[contains(.,'No Error')]", inContext);

            }
        };

        // Builds the cache from TestConfiguration.DEFAULT and runs execute() against it, so each
        // test method starts from a fresh setup.
        template.initAndExecute();
    }

}
