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

@Test(groups = {"xmlrdt"})
public class RMGPdsWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testRMGPdsLiftWithTKPSSlot() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Two moves are prepared, but only the first work instruction is dispatched to
				// truck 724 and handled in this flow.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				prepareTruck(context, "724");
				assertReceiveJobOn724(context);
				assertDrive724EmptyToRow(context);

				prepareRMG(context);
				// The order matters. Truck 724 must already be at the row (AT_ROW_TO_COLLECT_CNTR)
				// before the RMG picks the job and places the box on it. Only then is the truck
				// driven laden and the slot lift checked.
				pickLiftJobOnRmgChe720(context);
				placeContainerOn724(context);
				assertDriveLadenToRow(context);
				assertTKPSSlotLift(context);
			}

			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				// Action 'A' selects container TEST0000001 from the RMG job list, and the response
				// must be the dispatch form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);

				// These fields are set by name on the fetched CHE. The enum ordinals are widened
				// to long, so renaming a field or reordering CheKind or CheOperatingMode silently
				// changes what this sets. The CHE is turned into an RMG that requires a handler,
				// and its _powRef and _pow are cleared, before login, so the login and job list
				// below run against that configuration.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);

				loginRMG(inContext);
				assertBecomeAvailable(inContext);
				joblistRMG(inContext);
			}

			private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				// Requesting the job list from the idle form must answer with the job list form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
			}


			private void loginRMG(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				// Only a non-null reply is checked for login and becoming available. The form
				// contents are not asserted.
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);
			}


			private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
				// Dispatching the first work instruction to 724 must show the empty-to-origin
				// form.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"),
						Arrays.asList(new IKeyHolder[] {
								WORK_INSTRUCTION_KEY_HOLDER_1 }),
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Receiving the job puts the truck on its way to the row to collect the container.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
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
						"    </pool>    <work count='1' moveStage='PLANNED' planningIntent='SINGLE'>\n      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>\n        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''  " +
						"        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP=''" +
						"          GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n      </job>\n    </work>    <displayMsg msgID='0'>" +
						"No Error" +
						"</displayMsg>  </che></message>";
				// The job's age attribute changes from run to run, so it is overwritten with
				// "anyValue" in the actual response before the comparison. That is why every
				// expected message carries age='anyValue'. Keep this XPath and the placeholder in
				// step with each other.
				final String replacementXPath = "message/che/work/job/@age";
				// Reporting arrival at 303A01.A must produce the empty-at-origin form, with the
				// truck located in row 303A.
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
				/**
				 * Validate the status of the equipment
				 */
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Arrival at the origin row moves the truck to waiting for the container at the
				// row.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				// After action 'C' places the container on the truck, the RMG is expected to
				// return to its job list.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// A 2609 request for CHE 720 re-reads its current screen. It must show no error
				// after the place.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);

				String outputDispatchedTruckMsg = "<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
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

						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000'" +
						"                    HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'" +
						"                   DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD=''" +
						"                    RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow'" +
						"                    type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>" +
						"No Error" +
						"</displayMsg>" +
						"  </che>" +
						"</message>";

				// The truck's form change arrives as a broadcast triggered by the RMG's place
				// action. It is asserted before 724 is polled with a 2609 request for its full
				// screen.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, "<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						outputDispatchedTruckMsg, "anyValue", replacementXPath);
				/**
				 * Validate the status of the equipment
				 */
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Once loaded, the truck is heading to the drop row.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				String outputMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK'  MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART' " +
						"   status='Working' locale='en_US' userID='1234' location='331A'>" +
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
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3' />" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A'" +
						"                AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>" +
						"No Error" +
						"</displayMsg>" +
						"  </che>" +
						"</message>";
				final String replacementXPath = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
				/**
				 * Validate the status of the equipment
				 */
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);

				TestCase.assertNotNull(che);
				// Arriving at the destination row leaves the truck waiting there for the container
				// to be lifted off.
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertTKPSSlotLift(@NotNull IEcn4Context inContext) throws Exception {
				// The lift names no container. It picks the box by truck CHID 724 and TKPS 3 with
				// PPOS NO_SLOT, so TKPS here must match the slot used in placeContainerOn724.
				String inputMsg = "<message type='2635' MSID='8'>" +
						"  <che CHID='720' action='L' >" +
						"    <position PPOS='NO_SLOT' CHID='724' TKPS='3' />" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				// After the lift, the RMG's refreshed screen must list exactly one work entry.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}
		};
		// This builds the cache from the default test configuration and runs execute against it.
		template.initAndExecute();
	}



}
