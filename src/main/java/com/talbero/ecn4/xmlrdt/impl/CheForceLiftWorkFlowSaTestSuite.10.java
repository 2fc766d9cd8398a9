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
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;
import java.util.Collections;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Walks one truck through carrying three containers placed by force lift, then has RMG 725 put
 * each one into the yard in turn. Each step checks both the screen returned to the device and the
 * stored domain state.
 */
@Test(groups = {"xmlrdt"})
public class CheForceLiftWorkFlowSaTestSuite extends AbstractXmlRdtCommandFormIdTest
{
	private final CheNaturalKey _che720NaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
  private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
  private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");

	// These keys are handed to prepareMove below and later used in the force-lift requests, so
	// each holder must stay paired with the container of the same index.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
  private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);

  public static final String CHE_ID = "cheId";

	@Test
	public void testTruckPlaceMultipleContainersOnTruckWorkFlow() {
		// The whole flow runs inside one template so every step shares the bootstrap context built
		// from the default configuration.
		CacheTemplate template = new CacheTemplate( TestConfiguration.DEFAULT ) {
			@Override
			protected void execute( @NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//
				// First - create 3 containers that are to be moved by the driver
				//
				WorkFlowTestUtil.prepareMove( _containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", context );
				// Each container gets its own source slot and destination so the three moves stay
				// distinct work instructions.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "321A04.C", _workInstructionKeyHolder2, "323A14.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "311A04.C", _workInstructionKeyHolder3, "313A14.A", context);

				// Ensure that the truck exist and is in the required state
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, context);
				TestCase.assertNotNull(che);
				// The kind and mode are written as the enum ordinal widened to long, so reordering
				// CheKind or CheOperatingMode changes what is stored.
				Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());

				//
				// Prepare the truck
				//
				prepareTruck(context);

				//
				// place container 1 on the truck via force lift
				//
				placeContainer1OnTruckViaForceLift(context);


				// check that drivers screen changed
				assertContainer1PlacedTruck(context);

				//
				// place container 2 on the truck via force lift
				//
				placeContainer2OnTruckViaForceLift(context);

				// check that drivers screen changed
				assertContainer2PlacedTruck(context);

				//
				// place container 3 on the truck via force lift
				//
				placeContainer3OnTruckViaForceLift(context);


				// check that drivers screen changed
				assertContainer3PlacedTruck(context);

				//
				// drive to the row
				//
				assertDriveLadenToRow(context);

				//
				// prepare rmg
				//
				prepareSetRmgChe725(context);
				// The RMG can only be handed job 1 after the truck has reported arriving at the
				// row in assertDriveLadenToRow.
				pickSetJob1OnRMG725(context, "720");

				//
				// Place the first container in yard
				//
				placeContainer1InYard(context);

				//
				// Pick and place the second container
				//
				pickSetJob2OnRMG725(context, "720");
				// Containers 2 and 3 go through the same pick then put pair. Each put expects the
				// truck to be left carrying the remaining containers.
				placeContainer2InYard(context);

				//
				// Pick and place the third container
				//
				pickSetJob3OnRMG725(context, "720");
				placeContainer3InYard(context);

			}

			// Logs the given equipment in with user 1234 into the UNASSIGNED pool. Only a non-null
			// reply is checked, not its form.
			private void loginEquipment(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// The truck must be logged in before the availability message is sent. The kind and
			// mode are set again here so this method also works on its own.
			private void prepareTruck(@NotNull IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long)CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long)CheOperatingMode.TRUCK.ordinal());

				loginEquipment(_che720NaturalKey.toString(), inContext);

				// TRAL='Y' in the message marks the truck as having its chassis attached, which
				// the later force lifts rely on.
				becomeAvailableTruckEquipmentChassisAttached(_che720NaturalKey.toString(), inContext);
			}

			// Moves the logged-in truck out of FORM_TRUCK_UNAVAILABLE by sending AVAL='A'. Only a
			// non-null reply is checked.
			private void becomeAvailableTruckEquipmentChassisAttached(@NotNull String inEqid, @NotNull IEcn4Context inContext) {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			// Force-lifts container 1 onto the FWD slot. Containers 2 and 3 use CTR and AFT, so
			// the three loads never claim the same slot.
			private void placeContainer1OnTruckViaForceLift(IEcn4Context inContext) {
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);

				BentoNode requestNode = new BentoNode("ForceLiftRequest");
				requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
				// The CHE key is narrowed to a short for this field. A key outside the short range
				// would be sent truncated.
				requestNode.addShort(CHE_ID, che.getKey().shortValue());
				requestNode.addString("workInstructionPKey", _workInstructionKeyHolder1.getKey().toString());
				requestNode.addString("position", "FWD");
				IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
				// Only the envelope's message is read back, so only the response node's name and
				// success status are asserted.
				BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
				BentoNode responseNode = responseEnvelope.getMessage();
				TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

      private void placeContainer2OnTruckViaForceLift(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);

        BentoNode requestNode = new BentoNode("ForceLiftRequest");
        requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString("workInstructionPKey", _workInstructionKeyHolder2.getKey().toString());
        requestNode.addString("position", "CTR");
        IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
        BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
        BentoNode responseNode = responseEnvelope.getMessage();
        TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      private void placeContainer3OnTruckViaForceLift(IEcn4Context inContext) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);

        BentoNode requestNode = new BentoNode("ForceLiftRequest");
        requestNode.addString("cheNaturalKey", _che720NaturalKey.value());
        requestNode.addShort(CHE_ID, che.getKey().shortValue());
        requestNode.addString("workInstructionPKey", _workInstructionKeyHolder3.getKey().toString());
        requestNode.addString("position", "AFT");
        IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
        BentoNodeEnvelope responseEnvelope = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5));
        BentoNode responseNode = responseEnvelope.getMessage();
        TestCase.assertEquals("ForceLiftResponse", responseNode.getName());
        BentoMessageAssert.assertSuccessResponse(responseNode);
      }

      // Puts container 1 at its planned slot with RMG 725, then checks the truck still carries
      // containers 2 and 3.
      private void placeContainer1InYard(IEcn4Context inContext) throws Exception {
        // Enter put location and receive job list
        String message = "<message type='2630' MSID='8'>" +
            "  <che CHID='725' action='C'>" +
            "    <container EQID='TEST0000001'>" +
            "      <position PPOS='303A14.A' JPOS='CTR' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        // Only the form id of the reply is matched, not its whole body.
        String responseXPath = "/message[@formId='FORM_JOB_LIST']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath(
            "<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        //
        // Driver screen should be dropping
        //
        assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
            , inContext);

        // The carry is still underway because two containers remain on the truck.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>"
            , "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        // Containers remain on the truck, so its job step stays at driving to the row to drop.
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        // After the put, the execution records 720 as the carrying CHE and 725 as the putting CHE.
        WorkExecution workExecution = workInstruction.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
        String putChe = workExecution.getPutCheName();
        TestCase.assertEquals("725", putChe);
      }

      // Same checks as for container 1, except that only container 3 should remain, so the work
      // count drops to 1.
      private void placeContainer2InYard(IEcn4Context inContext) throws Exception {
        // Enter put location and receive job list
        String message = "<message type='2630' MSID='8'>" +
            "  <che CHID='725' action='C'>" +
            "    <container EQID='TEST0000002'>" +
            "      <position PPOS='323A14.A' JPOS='CTR' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        String responseXPath = "/message[@formId='FORM_JOB_LIST']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
            "  <che CHID='725'/>" +
            "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        //
        // Driver screen should be dropping
        //
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
			      "  <che CHID='720'/>" +
				    "</message>",
				  "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
                , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
        String putChe = workExecution.getPutCheName();
        TestCase.assertEquals("725", putChe);
      }

      // The last put is compared against the full expected reply rather than an XPath, so any
      // added attribute or element breaks it.
      private void placeContainer3InYard(IEcn4Context inContext) throws Exception {
        // Enter put location and receive job list
        String message = "<message type='2630' MSID='8'>" +
            "  <che CHID='725' action='C'>" +
            "    <container EQID='TEST0000003'>" +
            "      <position PPOS='313A14.A' JPOS='CTR' />" +
            "    </container>" +
            "  </che>" +
            "</message>";
        // With nothing left to handle, the RMG job list must be empty (totalCnt='0') and its
        // location is the slot just filled.
        String responseMessage = "<message formId='FORM_JOB_LIST' ack='Y' MSID='8'>" +
            "  <che CHID='725' equipType='RMG' MTEU='2' DSTA='IDLE' OPMD='REQUIRE_HANDLER' status='Working' locale='en_US' userID='1234' location='313A14.A'>" +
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
            "    <joblist totalCnt='0' sortType='priority' filterType='default'/>" +
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";

        assertMessageRequestResponse(inContext, message, responseMessage);

        // Get the screen of the truck
        message = "<message type='2609'  MSID='8'>" +
            "  <che CHID='720'/>" +
            "</message>";

        // The empty truck returns to FORM_TRUCK_IDLE with no work element, still on pool K31.
        String truckResponseMessage = "<message formId='FORM_TRUCK_IDLE' ack='Y' MSID='8'>" +
            "  <che CHID='720' equipType='TRUCK' CHASSIS='BOMBCART' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31' status='Working' locale='en_US' userID='1234' location='313A14.A'>" +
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
            "    <displayMsg msgID='0'>No Error</displayMsg>" +
            "  </che>" +
            "</message>";
        // The idle broadcast must arrive before the truck's screen is requested.
        assertBroadcastMessageReceived(_che720NaturalKey, StateId.get("FORM_TRUCK_IDLE"), inContext);

        // Any job age attribute is replaced with a fixed value before comparing, so the result
        // does not depend on its actual value.
        String replacementXPath = "message/che/work/job/@age";
        assertMessageRequestResponse(inContext, message, truckResponseMessage, "anyValue", replacementXPath);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        // Only after the third drop does the truck's job step return to IDLE.
        TestCase.assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        TestCase.assertNotNull(workInstruction);

        WorkExecution workExecution = workInstruction.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
        String putChe = workExecution.getPutCheName();
        TestCase.assertEquals("725", putChe);
      }

			// Only this first load asserts the broadcast. The loads of containers 2 and 3 are
			// checked by polling the screen alone.
			private void assertContainer1PlacedTruck(IEcn4Context inContext) throws Exception {
				assertBroadcastMessageReceived(CheNaturalKey.get("720"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
								, inContext);

				// The work count grows by one with each load: 1 here, 2 after container 2, 3 after
				// container 3.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//work[@count='1']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//work[@moveStage='CARRY_UNDERWAY']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//container[@EQID='TEST0000001']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
						"//displayMsg[text()=\"No Error\"]"
								, inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				// Loading a container moves the truck's job step to driving to the row to drop.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

				WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);

				WorkExecution workExecution = workInstruction.getWorkExecution();
				String carryChe = workExecution.getCarryCheName();
				TestCase.assertEquals("720", carryChe);
			}

      // Both containers must be listed and both instructions must exist. Only the newest one's
      // carrier is checked.
      private void assertContainer2PlacedTruck(IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
            , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='2']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction1 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction1);

        WorkInstruction workInstruction2 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);

        WorkExecution workExecution = workInstruction2.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
      }

      // All three containers must be listed, and the work count must be 3.
      private void assertContainer3PlacedTruck(IEcn4Context inContext) throws Exception {
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//message[@formId='FORM_TRUCK_LADEN_TO_DEST']"
            , inContext);

        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='3']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
        TestCase.assertNotNull(che);
        TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

        WorkInstruction workInstruction1 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
        TestCase.assertNotNull(workInstruction1);

        WorkInstruction workInstruction2 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
        TestCase.assertNotNull(workInstruction2);

        WorkInstruction workInstruction3 =
            DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder3.getKey(), inContext);
        TestCase.assertNotNull(workInstruction3);

        WorkExecution workExecution = workInstruction3.getWorkExecution();
        String carryChe = workExecution.getCarryCheName();
        TestCase.assertEquals("720", carryChe);
      }

			// Reports arrival at row 303A, which is the row of container 1's destination 303A14.A.
			// The truck's form changes to FORM_TRUCK_LADEN_AT_DEST.
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String message = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A'/>" +
						"  </che>" +
						"</message>";
				String responseXPath = "//message[@formId='FORM_TRUCK_LADEN_AT_DEST']";

				assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // At the row, the work element shows count 1 and names container 1, the first to be
        // dropped.
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//container[@EQID='TEST0000001']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='720'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_che720NaturalKey, inContext);
				TestCase.assertNotNull(che);
				// The job step must now be AT_ROW_TO_DROP_CNTR, which the RMG pick step relies on.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Selects container 1 from the RMG job list (action A), which must lead to
			// FORM_DISPATCH. The RMG then shows one carry underway for that container.
			private void pickSetJob1OnRMG725(IEcn4Context inContext, String inFromPos) throws Exception {
				// Send pickup info to the RMG
				String message = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='725' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				String responseXPath = "//message[@formId='FORM_DISPATCH']";

				assertMessageRequestResponseXPath(message, responseXPath, inContext);

				// Get the joblist from the RMG
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//work[@count='1']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//work[@moveStage='CARRY_UNDERWAY']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//container[@EQID='TEST0000001']"
								, inContext);
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
						"//displayMsg[text()=\"No Error\"]"
								, inContext);
			}

      // Same as job 1, but for container 2. This must run after container 1's put has completed.
      private void pickSetJob2OnRMG725(IEcn4Context inContext, String inFromPos) throws Exception {
        // Send pickup info to the RMG
        String message = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='725' action='A'>" +
            "    <container EQID='TEST0000002'/>" +
            "  </che>" +
            "</message>";
        String responseXPath = "//message[@formId='FORM_DISPATCH']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//container[@EQID='TEST0000002']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);
      }

      // Same as job 1, but for container 3. This must run after container 2's put has completed.
      private void pickSetJob3OnRMG725(IEcn4Context inContext, String inFromPos) throws Exception {
        // Send pickup info to the RMG
        String message = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
            "  <che CHID='725' action='A'>" +
            "    <container EQID='TEST0000003'/>" +
            "  </che>" +
            "</message>";
        String responseXPath = "//message[@formId='FORM_DISPATCH']";

        assertMessageRequestResponseXPath(message, responseXPath, inContext);

        // Get the joblist from the RMG
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@count='1']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//work[@moveStage='CARRY_UNDERWAY']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//container[@EQID='TEST0000003']"
            , inContext);
        assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
                "  <che CHID='725'/>" +
                "</message>",
            "//displayMsg[text()=\"No Error\"]"
            , inContext);
      }

      // Sends AVAL='A' from FORM_UNAVAILABLE for the RMG. Only a non-null reply is checked.
      private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
        String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
            "  <che CHID='" + inCheId + "'>" +
            "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
            "      <pool name='UNASSIGNED'/>" +
            "    </user>" +
            "  </che>" +
            "</message>";

        Document outputMessage = sendRequest(inputMsg, inContext);
        TestCase.assertNotNull(outputMessage);
      }

      // Requests the job list from FORM_IDLE. The reply must be FORM_JOB_LIST before the picks
      // start.
      private void joblistRMG(IEcn4Context inContext, String inCheID) throws Exception {
        String message = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
            "  <che CHID='" + inCheID + "'>" +
            "    <joblist/>" +
            "  </che>" +
            "</message>";
        String responseXPath = "//message[@formId='FORM_JOB_LIST']";
        assertMessageRequestResponseXPath(message, responseXPath, inContext);
      }

      // Sets up RMG 725 in order: a zone for CHE 720 first, then its kind and mode, then login,
      // availability and the job list.
      private void prepareSetRmgChe725(@NotNull IEcn4Context inContext) throws Exception {
        // Ensure that the set che exist and is in the required state
        Che setChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("725"), inContext);
        TestCase.assertNotNull(setChe);

        // Add a che zone for che 720
        DomainModelTestUtil.createNewCheZone(Collections.singletonMap(CheZoneBizMetafield.CHE_ID, 720L), inContext);

        Ecn4Util.setValue(setChe, "_cheKind", (long)CheKind.RMG.ordinal());
        Ecn4Util.setValue(setChe, "_cheOperatingMode", (long)CheOperatingMode.REQUIRE_HANDLER.ordinal());
        loginEquipment(setChe.getShortName(), inContext);
        becomeAvailableRMG(inContext, setChe.getShortName());
        joblistRMG(inContext, setChe.getShortName());
      }
		};
		// Runs execute above. Any failing assertion inside it fails this test.
		template.initAndExecute();
	}

}
