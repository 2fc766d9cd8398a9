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
	// Container IDs and work instruction keys are shared between the setup calls and the literal
	// XML below. The keys are passed to prepareMove and the IDs appear inside the message strings,
	// so each must be changed in both places.
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_1 = WorkInstructionKeyHolder.get(-1599022048L);
	private static final IKeyHolder<WorkInstruction> WORK_INSTRUCTION_KEY_HOLDER_2 = WorkInstructionKeyHolder.get(-203975136L);

	@Test
	public void testRMGPdsLiftWithTKPSAndTruckLicense() {
		// Each test runs inside a cache template, and every helper below shares the context from
		// its bootstrap. The steps only pass in the order called in execute, because each one
		// assumes the CHE states left by the one before.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();

				// Two moves are prepared, but only the first is dispatched to truck 724. The
				// second keeps one job on 720's list after the lift, which the final work count of
				// 1 depends on.
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_1, "303A01.A", WORK_INSTRUCTION_KEY_HOLDER_1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(CONTAINER_NATURAL_KEY_2, "303A02.A", WORK_INSTRUCTION_KEY_HOLDER_2, "331A02.A", context);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WORK_INSTRUCTION_KEY_HOLDER_1.getKey(), context);
				TestCase.assertNotNull(workInstruction);
				// The truck license set here is the value the lift message later sends as
				// TRKL='LIC1832'. If this line goes or the two strings differ, the final lift is
				// checked against a work instruction with a different license.
				Ecn4Util.setValue(workInstruction, "_gateTruckLicense", "LIC1832");

				prepareTruck(context, "724");
				assertReceiveJobOn724(context);

				assertDrive724EmptyToRow(context);
				// The crane is set up only after truck 724 reaches the pickup row. The job list
				// that 720 then asks for is expected to show the move for TEST0000001 with its
				// truck in place.
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOn724(context);
				assertDriveLadenToRow(context);
				// Runs last because the lift needs truck 724 already at the destination row in
				// AT_ROW_TO_DROP_CNTR, with the container it received on tray position 3 in
				// placeContainerOn724.
				assertLiftWithTKPSAndTruckLicense(context);
			}

			// Action 'A' with the container ID picks that job from 720's list. The reply has to be
			// the dispatch form.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
						"  <che CHID='720' action='A'>" +
						"    <container EQID='TEST0000001'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_DISPATCH']", inContext);
			}

			private void prepareRMG(@NotNull IEcn4Context inContext) throws Exception {
				Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
				TestCase.assertNotNull(liftChe);
				// The kind and mode are stored as the ordinal cast to long. Reordering either enum
				// silently changes what these stored values mean.
				Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
				Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
				// Clearing the pool reference and setting it to 0 leaves 720 unbound to any pool,
				// so the login below can put it in the UNASSIGNED pool.
				Ecn4Util.setValue(liftChe, "_powRef", null);
				Ecn4Util.setValue(liftChe, "_pow", 0L);
				// The order login, become available, request job list matters. The job-list
				// request is sent from FORM_IDLE, which 720 reaches only after leaving
				// FORM_UNAVAILABLE.
				loginRMG(inContext);
				assertBecomeAvailable(inContext);
				joblistRMG(inContext);
			}

			private void joblistRMG(@NotNull IEcn4Context inContext) throws Exception {
				final String formId = "FORM_IDLE";
				String fratnMessage = "" +
						"<message type='2724' formId='" + formId + "' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_JOB_LIST']", inContext);
			}

			private void loginRMG(IEcn4Context inContext) throws Exception {
				final String formId = "FORM_LOGIN";
				final String loginName = "1234";
				String fratnMessage = "" +
						"<message type='2632' formId='" + formId + "' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='" + loginName + "'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(fratnMessage, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				final String formId = "FORM_UNAVAILABLE";
				final String loginName = "1234";
				String frunaMessage = "" +
						"<message type='2632' formId='" + formId + "' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='" + loginName + "'/>" +
						"  </che>" +
						"</message>";
				Document outputMessage = sendRequest(frunaMessage, inContext);
				TestCase.assertNotNull(outputMessage);
			}

			private void assertReceiveJobOn724(@NotNull IEcn4Context inContext) throws Exception {
				// Only the first work instruction is dispatched to truck 724. It has to arrive in
				// the empty-to-origin form, heading to the row to collect.
				assertFormAfterDispatchXpath(CheNaturalKey.get("724"), Arrays.asList(WORK_INSTRUCTION_KEY_HOLDER_1), "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDrive724EmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String frupnMessage = "" +
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='303A01.A'/>" +
						"  </che>" +
						"</message>";

				String frzeoMessage = "" +
						"<message formId='FORM_TRUCK_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' " +
						" MTEU='2' DSTA='ICAY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
						"   " +
						" status='Working' locale='en_US' userID='1234' location='303A'>" +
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
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP=''" +
						"            GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR'/>\n" +
						"        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>\n" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>\n" +
						"      </job>\n" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// The job age depends on the time of the run, so this path is compared against the
				// placeholder "anyValue" instead of a fixed value.
				String udfName = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, frupnMessage, frzeoMessage, "anyValue", udfName);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void placeContainerOn724(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000001'>" +
						"      <position PPOS='NO_SLOT' CHID='724' TKPS='3' JPOS='FWD' " +
						" />" +
						"    </container>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_JOB_LIST']", inContext);
				// The follow-up 2609 request for 720 checks that the put onto the truck raised no
				// error, because the response to the put only shows which form was returned.
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//displayMsg[contains(.,'No Error')]", inContext);
				String fratnMessage2 = "" +
						"<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' " +
						" MTEU='2' DSTA='IDTY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
						"   " +
						" status='Working' locale='en_US' userID='1234' location='303A01.A'>" +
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
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' " +
						"           EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' " +
						"                  DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' " +
						"                   GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' " +
						"               AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Truck 724 is moved to FORM_TRUCK_LADEN_TO_DEST by a broadcast caused by the
				// crane's put, not by its own request. The broadcast is checked first, then the
				// truck's current form is fetched with a 2609 request.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				String fraszMessage2 = "" +
						"<message type='2609'" +
						" MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>";
				String udfName = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, fraszMessage2, fratnMessage2, "anyValue", udfName);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				// After the put, the truck still has to drive laden, so its step is TO_ROW, not
				// AT_ROW.
				TestCase.assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";

				String frdtlMessage = "" +
						"<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' " +
						" MTEU='2' DSTA='IDAY' OPMD='TRUCK' CHASSIS='BOMBCART'" +
						"       " +
						" status='Working' locale='en_US' userID='1234' location='331A'>" +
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
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' " +
						"           ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='724' refID='E.MAIN:724...' AREA='724' AREA_TYPE='ITV' type='from' DOOR='A' TKPS='3' />" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' " +
						"               AREA_TYPE='YardRow' type='to' DOOR='Y' TKPS='3' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String udfName = "message/che/work/job/@age";
				assertMessageRequestResponse(inContext, fratnMessage, frdtlMessage, "anyValue", udfName);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				TestCase.assertNotNull(che);
				TestCase.assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// The lift names no container and gives the truck by license and tray position.
			// TKPS='3' must match the position used when the container was put on 724, and TRKL
			// must match the license set on the first work instruction. The check that one job
			// remains shows only the second move is still listed for 720.
			private void assertLiftWithTKPSAndTruckLicense(@NotNull IEcn4Context inContext) throws Exception {
				String fratnMessage = "" +
						"<message type='2635'" +
						" MSID='8'>" +
						"  <che CHID='720' action='Lift' >" +
						"    <position PPOS='NO_SLOT' TRKL='LIC1832' TKPS='3'  JPOS='AFT'/>" +
						"  </che>" +
						"</message>";
				assertMessageRequestResponseXPath(fratnMessage, "/message[@formId='FORM_DISPATCH_LIFTED']", inContext);
				assertMessageRequestResponseXPath("" +
						"<message type='2609' " +
						" MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", "//work[@count='1']", inContext);
			}
		};
		template.initAndExecute();
	}
}
