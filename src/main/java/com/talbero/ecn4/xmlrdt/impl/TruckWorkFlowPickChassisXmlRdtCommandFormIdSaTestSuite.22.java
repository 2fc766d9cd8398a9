package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.util.Arrays;
import java.util.Collections;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class TruckWorkFlowPickChassisXmlRdtCommandFormIdSaTestSuite
		extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(
			-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(
			-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(
			-1126586080L);

	/**
	 * Two trucks pull chassis and an RMG places containers on them.
	 */
	@Test
	public void testRMGPickChassisAlreadyInUse() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap)
					throws Exception {
				// Get context
				final IEcn4Context context = inBootstrap.getContext();

				// Create container
				createContainer4(context);

				// Clear the container gkey and pkey of the third work instruction
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_GKEY, 0L), context);
				// The third work instruction keeps no link to a container once both its container
				// gkey and pkey are set to 0, so only the first two work instructions carry
				// containers in this scenario.
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(
						WorkInstructionBizMetafield.CONTAINER_PKEY, 0L), context);

				// Create chassis
				prepareChassis("TEST0000003", context);
				prepareChassis("TEST0000004", context);

				// Prepare move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A",
											 context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A",
											 context);

				// Prepare trucks
				prepareTrucks(context);

				// Order matters from here on. Truck 725 has to hold its chassis before 724 fetches
				// TEST0000004. The RMG can only pick a container after both trucks are ready.
				prepare725Truck(context);

				// TRAL='Y' names no chassis id, so 725 comes on duty pulling a chassis that is not
				// a specific one.
				pullNonSpecificChassisOn725(context);

				receiveJobOn724RequiringChassisFetch(_workInstructionKeyHolder2, context);

				// Truck 724 fetches chassis TEST0000004 by id. The name "already in use" in the
				// test points at this chassis: it is the one later named for 725 too.
				pullSpecificChassis("724", context);

				prepareRMGs(context);

				// Containers are lifted and placed one at a time in this order. TEST0000002 goes
				// to 724 before TEST0000001 goes to 725, so the second placement names a chassis
				// that is already carrying a container.
				pickLiftJobOnRmgChe720("TEST0000002", context);

				placeContainerOn724ValidChassis(context);

				pickLiftJobOnRmgChe720("TEST0000001", context);

				// This step only passes when the response shows 'No Error', even though
				// TEST0000004 already carries TEST0000002.
				placeContainerOn725ValidChassis(context);
			}

			// Only a non-null response is checked here. The placement's result is not checked; the
			// final placement on 725 holds the real assertion.
			private void placeContainerOn724ValidChassis(IEcn4Context inContext) {
				// RMG 720 places TEST0000002 on truck 724 with chassis TEST0000004
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='C'>" +
								  "    <container EQID='TEST0000002'>" +
								  "      <position PPOS='NO_SLOT' CHID='724' CHASSIS='TEST0000004' JPOS='FWD' />" +
								  "    </container>" +
								  "  </che>" +
								  "</message>";
				// sendRequest returns the parsed response document, so a null means no reply came
				// back.
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void pullNonSpecificChassisOn725(final IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
								  "  <che CHID='725' TRAL='Y'>" +
								  "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
								  "      <pool name='UNASSIGNED'/>" +
								  "    </user>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void prepareRMGs(final IEcn4Context inContext) throws Exception {
				// Both 720 and 721 are set up the same way, but only 720 is sent jobs later in
				// this scenario.
				for (String eqid : new String[]{"720", "721"}) {
					final Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
							CheNaturalKey.get(eqid), inContext);
					assertNotNull(liftChe);
					// Setting the field directly makes this crane an RMG for the test, whatever
					// kind the loaded data gave it. The enum ordinal is stored as a long, so
					// reordering CheKind would change the stored value.
					Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
					// The mode is stored as an ordinal too. Every step the RMG takes later in this
					// scenario runs under this mode.
					Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
					// Clearing both the point-of-work reference and its key detaches the crane
					// from any point of work before it logs in.
					Ecn4Util.setValue(liftChe, "_powRef", null);
					Ecn4Util.setValue(liftChe, "_pow", 0L);

					// The crane must log in before it can become available, and it must be
					// available before it can be given a lift job through FORM_IDLE.
					loginRMG(inContext, liftChe.getShortName());
					becomeAvailableRMG(inContext, liftChe.getShortName());
				}
			}

			private void pullSpecificChassis(@NotNull final String inEqid, final IEcn4Context inContext) throws
					Exception {
				// action='U' on FORM_TRUCK_FETCH_TRAILER, with a YARD position and a CHASSIS id,
				// tells the server which chassis the truck has taken.
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								  "  <che CHID='" + inEqid + "' action='U'>" +
								  "    <position PPOS='YARD' CHASSIS='TEST0000004' />" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void pickLiftJobOnRmgChe720(final String inContainerID, final IEcn4Context inContext) throws
					Exception {
				// action='A' on FORM_IDLE picks the lift job for the named container onto crane
				// 720.
				String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='" + inContainerID + "'/>" +
								  "  </che>" +
								  "</message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				assertNotNull(outputMessage);
			}

			private void placeContainerOn725ValidChassis(final IEcn4Context inContext) throws Exception {
				// RMG 720 places TEST0000001 on truck 725 with chassis TEST0000004; no error is expected
				String inputMsg = "<message type='2630' MSID='8'>" +
								  "  <che CHID='720' action='C'>" +
								  "    <container EQID='TEST0000001'>" +
								  "      <position PPOS='NO_SLOT' CHID='725' CHASSIS='TEST0000004' JPOS='FWD' />" +
								  "    </container>" +
								  "  </che>" +
								  "</message>";
				// The XPath must match the displayMsg text exactly, so any change in its wording
				// fails this test.
				assertMessageRequestResponseXPath(inputMsg, "//displayMsg[text()='No Error']", inContext);
			}
		};

		// initAndExecute sets up the cache from TestConfiguration.DEFAULT and then runs execute
		// above.
		template.initAndExecute();
	}

	private void pullSpecificChassis(@NotNull final String inEqid, final IEcn4Context inContext) throws
			Exception {
		// This version sends FORM_TRUCK_UNAVAILABLE with a TRAL value that is a container id, not
		// 'Y'.
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						  "  <che CHID='" + inEqid + "' TRAL='" + "TEST0000001" + "'>" +
						  "    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						  "      <pool name='UNASSIGNED'/>" +
						  "    </user>" +
						  "  </che>" +
						  "</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Checks the dispatch of work instruction 1 to truck 724. The push is matched against
	// outputMsgPush and the 2609 poll against outputMsgPing. The two differ only in ack and MSID:
	// the push carries ack='N' and MSID -1, and the ping echoes MSID 8.
	private void assertReceiveJobOn724RequiringChassisFetch(final IEcn4Context inContext) throws Exception {
		final String outputMsgPush = "<message formId='FORM_TRUCK_FETCH_TRAILER' ack='N' MSID='-1'>" +
									 "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' status='Working' locale='en_US' userID='1234'>" +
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
									 "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
									 "      TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR'" +
									 " PUTJPOS='CTR' DWTS='0'/>" +
									 "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
									 "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
									 "      </job>" +
									 "    </work>" +
									 "    <displayMsg msgID='0'>No Error</displayMsg>" +
									 "  </che>" +
									 "</message>";
		final String outputMsgPing = "<message formId='FORM_TRUCK_FETCH_TRAILER' ack='Y' MSID='8'>" +
									 "  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' status='Working' locale='en_US' userID='1234'>" +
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
									 "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
									 "      TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR'" +
									 " PUTJPOS='CTR' DWTS='0'/>" +
									 "        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
									 "        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
									 "      </job>" +
									 "    </work>" +
									 "    <displayMsg msgID='0'>No Error</displayMsg>" +
									 "  </che>" +
									 "</message>";
		// The job list holds only work instruction 1, so the form must show TEST0000001 moving
		// from 303A01.A to 331A01.A.
		assertFormAfterDispatch(CheNaturalKey.get("724"),
								Arrays.asList(_workInstructionKeyHolder1),
								outputMsgPush,
								"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
								outputMsgPing,
								inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		// Even while fetching a chassis, the truck's job step is expected to be
		// TO_ROW_TO_COLLECT_CNTR.
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	private void assertReceiveJobOn150RequiringChassisPark(final IEcn4Context inContext) throws Exception {
		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		// The null third argument is passed as the shown code gives it. Dispatching straight to
		// 150 skips the push form comparison, which is why only the broadcast form id is asserted.
		dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

		assertBroadcastMessageReceived(CheNaturalKey.get("150"),
									   StateId.get("FORM_TRUCK_PARK_TRAILER"), inContext);
		// Each 2609 poll below checks a single XPath, so any one missing attribute is reported on
		// its own.
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//che[@CHASSIS='BOMBCART']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//container[@EQID='TEST0000001']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//position[@PPOS='AF211']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
										  "  <che CHID='150'/>" +
										  "</message>",
										  "//position[@PPOS='269C']",
										  inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	private void assertReceiveWheeledJobOn150(final IEcn4Context inContext) throws Exception {
		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		dispatchRequestProcessor.dispatch(CheNaturalKey.get("150"), Arrays.asList(_workInstructionKeyHolder1), null);

		// A wheeled job is expected to go straight to FORM_TRUCK_EMPTY_TO_ORIGIN, without a
		// trailer form first.
		assertBroadcastMessageReceived(CheNaturalKey.get("150"),
									   StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"),
									   inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("150"), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	private void assert724AcknowledgesPullingChassis(final IEcn4Context inContext) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
						  "  <che CHID='724' action='U'>" +
						  "  </che>" +
						  "</message>";
		// After the truck acknowledges the fetch with action 'U' and no position, it must move on
		// to FORM_TRUCK_EMPTY_TO_ORIGIN.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//che[@CHASSIS='BOMBCART']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//container[@EQID='TEST0000001']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@PPOS='303A01.A']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@AREA_TYPE='YardRow']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@PPOS='331A01.A']",
										  inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
										  "  <che CHID='724'/>" +
										  "</message>",
										  "//position[@AREA_TYPE='YardRow']",
										  inContext);
		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("724"), inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}
}
