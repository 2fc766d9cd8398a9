package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import java.util.Arrays;

import junit.framework.TestCase;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups= "xmlrdt")
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048l);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136l);

	@Test
	public void testRMGPdsNOSLOTLiftNoJobSelectedAndNOSLOTSetOnTruck() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				//Setup positions and Work Instructions
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				// The second move is set up but never dispatched here; only
				// WORK_INSTRUCTION_KEY_HOLDER_1 is sent to truck 724.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				//Prepare truck 724
				prepareTruck(context, "724");

				// Each step depends on the state left by the previous one, so this order matches
				// the truck and RMG job-step sequence and cannot be rearranged.
				assertReceiveJobOn724(context);
				assertDrive724EmptyToRow(context);

				prepareRMG(context);

				pickLiftJobOnRmgChe720(context);

				// The truck must already be at the origin row, as AT_ROW_TO_COLLECT_CNTR, before
				// the RMG places the container on it; this step then expects the truck to move on
				// to TO_ROW_TO_DROP_CNTR.
				placeContainerOn724(context);
				assertDriveLadenToRow(context);

				// The lift slot is picked only after the truck reports it is at the destination
				// row, so the RMG's NO_SLOT lift happens while the truck is in
				// AT_ROW_TO_DROP_CNTR.
				assertNoLiftSlot(context);

				assertConfirmContainer(context);

				assertNoSlotDropOnTruck(context);

			}

			@SuppressWarnings("Duplicates")
			private void pickLiftJobOnRmgChe720(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 Dispatch message formId="FORM_JOB_LIST"
				String inputMsg = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Choosing the job for TEST0000001 with action 'A' is expected to bring the RMG to
				// FORM_DISPATCH.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull final IEcn4Context inContext) throws Exception {
				// Make che 720 an RMG that requires a handler, with no pow.
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// Kind and operating mode are written as longs holding enum ordinals, so
				// reordering CheKind or CheOperatingMode would change what this RMG is set to.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// Clearing both the pow reference and the pow number leaves the RMG outside any
				// point of work, so it runs under the UNASSIGNED pool it logs into next.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0l);

				// 2632 login for RMG userId = 1234 under unassigned pool
				loginRMG(inContext);

				// The RMG logs in with AVAL='L' first and is then set to available with AVAL='A';
				// this is done before it asks for its job list.
				assertBecomeAvailable(inContext);

				// 2724 Send joblist formId=FORM_IDLE
				joblistRMG(inContext);

			}

			private void joblistRMG(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				// The FORM_IDLE job list request must answer with FORM_JOB_LIST, the form that
				// pickLiftJobOnRmgChe720 then sends from.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void loginRMG(final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
								"      <pool name='UNASSIGNED'/>" +
								"    </user>" +
								"  </che>" +
								"</message>";
				// The login is only checked for having some response; the form it returns is not
				// checked.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(final IEcn4Context inContext) throws Exception {
				final String inputMsg =
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
								"  <che CHID='720'>" +
								"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
								"  </che>" +
								"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertReceiveJobOn724(@NotNull final IEcn4Context inContext) throws Exception {

				// Listen for a broadcast message (to formId FORM_TRUCK_EMPTY_TO_ORIGIN)
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1),
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				// A truck that has received the job but not yet moved is expected to be in
				// TO_ROW_TO_COLLECT_CNTR.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive724EmptyToRow(@NotNull final IEcn4Context inContext) throws Exception {

				// 2630 Drive Truck Empty To Row formId="FORM_TRUCK_EMPTY_TO_ORIGIN"
				String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";

				// The truck location in this response is the row 303A, while the request gave the
				// full position 303A01.A.
				final String outputMsg = "" +
						"<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='303A'>" +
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
						"    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>\n" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n" +
						"        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
						"      </job>\n" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// The job age differs from run to run, so it is overwritten with "anyValue" in the
				// actual response before it is compared with the expected message.
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}
			private void placeContainerOn724(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 to set the status to TO_ROW_TO_DROP_CNTR
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);

				// Check 720 reports no error
				inputMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// A 2609 request for che 720 returns its current form, and any displayMsg other
				// than "No Error" makes this check fail.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'No Error')]", inContext);

				//Verify position on the truck

				String outputDispatchedTruckMsg = "" +
						"<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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
						"    <work count='1' moveStage='CARRY_UNDERWAY'  planningIntent='SINGLE'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590'" +
						"                   LOPR='MSK' TRKC='' ACRR='TRUCK' "  +
						"                   DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"                    RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='1'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='1'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// Check we have the FORM_TRUCK_LADEN_TO_DEST  for 724
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				inputMsg = "" +
						"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				// Same age substitution as when the truck drove empty, since the expected truck
				// message also carries age='anyValue'.
				String replacementXPath = "message/che/work/job/@age";
				// Against the empty-to-origin response, the from position is now the truck itself,
				// the ITV area 724, and both positions carry TKPS='1'.
				assertMessageRequestResponse(inContext, inputMsg, outputDispatchedTruckMsg, "anyValue", replacementXPath);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}


			private void assertDriveLadenToRow(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 Drive Truck Laden To Row formId="FORM_TRUCK_LADEN_TO_DEST"
				String inputMsg = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				final String outputMsg = "" +
						"<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234' location='331A'>" +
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
						"    <work count='1' moveStage='CARRY_UNDERWAY'  planningIntent='SINGLE'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"            RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='1' />" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='1'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// Same age substitution so the laden-at-destination response can be compared as a
				// whole.
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

			}


			/**
			 * Pick the NO_SLOT lift slot and verify the container has to be confirmed.
			 *
			 * @param inContext
			 * @throws Exception
			 */
			private void assertNoLiftSlot(@NotNull final IEcn4Context inContext) throws Exception {
				// 2635 pick the lift slot
				String inputMsg = "" +
						"<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='NO_SLOT' refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// Picking NO_SLOT is expected to move the RMG to container confirmation rather
				// than straight to a lifted state.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				inputMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// After the NO_SLOT pick, the RMG's current form must hold an empty option list.
				assertMessageRequestResponseXPath(inputMsg, "//option-list[@count='0']", inContext);
			}

			/**
			 * Confirm the move with proper container#.
			 *
			 * @param inContext
			 * @throws Exception
			 */
			private void assertConfirmContainer(@NotNull final IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720' >" +
						"    <container EQID='TEST0000001' JPOS='CTR' />" +
						"  </che>" +
						"</message>";

				// The confirmed EQID must be the one placed on the truck, TEST0000001, for the RMG
				// to reach FORM_DISPATCH_LIFTED.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);

				inputMsg = "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";
				// the response holds the lifted container
				assertMessageRequestResponseXPath(inputMsg, "//container[@EQID='TEST0000001']", inContext);
			}

			/**
			 * Verify a NO_SLOT drop asks to confirm the truck.
			 *
			 * @param inContext
			 * @throws Exception
			 */
			private void assertNoSlotDropOnTruck(@NotNull final IEcn4Context inContext) throws Exception {
				// 2630 drop the movable container
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='NO_SLOT'  refID='' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// A NO_SLOT drop is expected to lead to truck confirmation instead of finishing
				// the drop.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_TRUCK']", inContext);

			}
		};

		// The test steps run only when the template is initialised and executed here, inside the
		// bootstrap set up by the CacheTemplate.
		template.initAndExecute();
	}

}
