/*
 * Drives truck 724 (and in one case 725) through the XML RDT form flow when a two-container job
 * ends up carried as a single container, and checks the forms, broadcasts and job-step states the
 * system returns. Each test builds a CacheTemplate with a test configuration, overrides execute
 * with an ordered chain of steps, and starts it with initAndExecute. Every step sends a request,
 * asserts the expected form through an XPath or a full expected message, pings the CHE with a type
 * 2609 request to check for 'No Error', and finally reads the Che to assert its job-step state.
 * The steps depend on order: work instructions must be prepared before trucks are logged in and
 * the job is dispatched, and each later step assumes the state the previous one asserted. The
 * instance fields hold the container natural keys and the work-instruction key holders that all
 * the steps share.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.EcEventMessageProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.impl.ECN4TestDataSource;
import com.talbero.ecn4.mapper.api.IContainerPositionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.ObjectsCacheDomainModelListener;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Puts every public method of the class in the TestNG group xmlrdt. The fields at the end of the
 * class are final and are built when the instance is created, so every test method reads the same
 * keys.
 */
@Test(groups = "xmlrdt")
public class TruckWorkFlowTwinSignalSingleXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Yard-move case: two yard moves are dispatched to 724, which drives to the pick row before
	 * the RMG places only one of the two containers on it.
	 */
	@Test
	public void testSignalSingleWhileEmptyAt() {
		// Runs against the DEFAULT configuration. All the steps below run inside execute, which
		// initAndExecute calls after setting up the template.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Pairs container TEST0000001 with work instruction 1, moving from 303A01.A to
				// 331A01.A. These slots must match the positions in the expected form of the outer
				// assertReceiveTwinJobOn724.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				// The second move, for TEST0000002 from 303A02.A to 331A02.A. This container is
				// the one the RMG later places on the truck.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
				// Only truck 724 is logged in and made available here. The yard-move job in the
				// expected form is dispatched to it.
				prepareTrucks(context, "724");
				// Logs in RMGs 720 and 721, makes them available and opens their job lists. This
				// must happen before pickSingleLiftJobOnRmgChe720, which sends a job-list
				// selection from 720.
				prepareRMGs(context);
				// This anonymous class declares no method of this name, so the call goes to the
				// outer class version. That version expects YARD jobs with planningIntent SINGLE
				// and leaves 724 in TO_ROW_TO_COLLECT_CNTR.
				assertReceiveTwinJobOn724(context);
				// Moves 724 to the row 303A02.A, so it is already AT_ROW_TO_COLLECT_CNTR when the
				// container is placed on it.
				assertDrive724EmptyToRow(context);
				// RMG 720 selects only TEST0000002. TEST0000001 is never lifted, so the truck ends
				// up with a single container.
				pickSingleLiftJobOnRmgChe720(context);
				// The two trailing arguments are passed as given. The placement is fully described
				// by the request built inside the method.
				placeSingleContainerOn724(context, "724", "E.MAIN:724...");
				// The outer version expects FORM_TRUCK_LADEN_TO_DEST, TO_ROW_TO_DROP_CNTR and a
				// last position of Y:303A02.A.
				truck724SignalsCarryUnderway(context);
			}
		};
		// Builds the template and runs execute. Any assertion in the chain ends the test at that
		// step.
		template.initAndExecute();
	}

	/**
	 * Same flow as testSignalSingleWhileEmptyAt but without the drive-to-row step. The truck is
	 * still TO_ROW_TO_COLLECT_CNTR when the RMG places the container on it.
	 */
	@Test
	public void testSignalSingleWhileEmptyTo() {
		// Uses the DEFAULT configuration, like the previous test.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Same two yard moves as the previous test, so the outer assertReceiveTwinJobOn724
				// expected form still matches.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1, "331A01.A", context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A02.A", _workInstructionKeyHolder2, "331A02.A", context);
				// Only truck 724 takes part in this flow.
				prepareTrucks(context, "724");
				// The RMGs must have open job lists before the pick request from 720.
				prepareRMGs(context);
				// Resolves to the outer method, which leaves 724 TO_ROW_TO_COLLECT_CNTR.
				assertReceiveTwinJobOn724(context);
				// Because this anonymous class declares its own pickSingleLiftJobOnRmgChe720, the
				// unqualified call resolves to that local copy and not to the outer method.
				pickSingleLiftJobOnRmgChe720(context);
				// Goes to the outer method. That method asserts AT_ROW_TO_COLLECT_CNTR afterwards,
				// so here the placement itself must move 724 from TO_ROW to AT_ROW, since no drive
				// step came first.
				placeSingleContainerOn724(context, "724", "E.MAIN:724...");
				// Outer version: after the signal, 724 must be laden and heading to 303A02.A's
				// drop, with its last position recorded as Y:303A02.A.
				truck724SignalsCarryUnderway(context);
			}

			// Local copy with the same requests as the outer method, scoped to this test's
			// anonymous class. Changing one copy does not change the other.
			private void pickSingleLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
					// Action A on FORM_JOB_LIST with an EQID selects that container's job on RMG
					// 720. The response must switch 720 to FORM_DISPATCH.
					String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
							"  <che CHID='720' action='A'>" +
							"    <container EQID='TEST0000002'/>" +
							"  </che>" +
							"</message>";
					// Only the form id of the response is checked, not its content.
					assertMessageRequestResponseXPath(inputMsg,
							"/message[@formId='FORM_DISPATCH']",
							inContext);

					// A type 2609 request for 720 re-reads its current form. The XPath requires a
					// displayMsg containing 'No Error', so a rejected selection fails here.
					assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
							"  <che CHID='720'/>" +
							"</message>",
							"//displayMsg[contains(.,'No Error')]",
							inContext);
				}
		};
		template.initAndExecute();
	}

	/**
	 * A twin discharge is dispatched to truck 724, which drives to the ship;
	 * only the first container is then discharged onto it and the truck carries it as a single.
	 */
	@Test
	public void testSignalSingleWhileEmptyAtVessel() {
		// Uses the DPWA_LOCAL_WS_DISCHARGE configuration, which supplies the vessel K34, the
		// point-of-work list and the shift that createShiftAndPOW reads.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Creates the twin work instructions D1 and D2, bound for 303A16.A and 303A15.A.
				// These are the 'to' positions in the local expected forms.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
				// Makes D1 and D2 vessel discharge twins. The 1L argument is passed as given.
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);
				// Must come after the two prepare calls, because it reads D1's work queue and
				// links it to an active shift.
				createShiftAndPOW(context);
				// Only truck 724 is logged in and made available; no RMGs take part in the vessel
				// flow.
				prepareTrucks(context, "724");
				// Resolves to the local method below, which expects DSCH jobs from K34 with
				// planningIntent TWIN.
				assertReceiveTwinJobOn724(context);
				// 724 arrives at K34 and becomes AT_SHIP_TO_COLLECT_CNTR before anything is
				// discharged.
				assertDrive724EmptyToShip(context);
				// Only TEST0000001 is discharged onto 724, which turns the twin into a single
				// carry.
				assertSingleDischargeInsteadOfTwin(context);
				// The local version expects the last position Y:K34, where the outer one expects a
				// yard row.
				truck724SignalsCarryUnderway(context);
			}

			/**
			 * Sends a vessel discharge event for the first container of the twin only;
			 * the companion work instruction must no longer be in the truck's work assignment.
			 */
			private void assertSingleDischargeInsteadOfTwin(final IEcn4Context inContext) throws Exception {
				// The event is processed straight through EcEventMessageProcessor as a Bento node,
				// not as an XML form message. The top-level eventChe names K34 as the source of
				// the event.
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K34");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				final BentoNode subjectNode = new BentoNode("eventSubject");
				// Only TEST0000001 is listed as a subject. TEST0000002 gets no event, which is
				// what leaves the twin half-done.
				subjectNode.addString("eventEquipment", "TEST0000001");
				// The subject-level eventChe ties the discharged container to truck 724.
				subjectNode.addString("eventChe", "724");
				subjectsNode.addChildNode(subjectNode);
				requestNode.addChildNode(subjectsNode);
				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// The envelope is built with the number 20010 exactly as given. getMessage unwraps
				// the reply so its node name and success status can be asserted.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				assertEquals("response", responseNode.getName());
				// A failed or rejected event stops the test here, before any domain state is
				// inspected.
				BentoMessageAssert.assertSuccessResponse(responseNode);

				// D1 is looked up by key. assertNotNull turns a missing work instruction into a
				// clear failure instead of a NullPointerException on the next line.
				final WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				assertNotNull(workInstruction);

				// Taken from D1's work execution, so both checks below look at the same
				// assignment. The variable is captured by the anonymous actions, so it must stay
				// effectively final.
				WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
				// The containment check runs inside a read action on the context. execute on the
				// next statement is what runs it.
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
					}
				};
				action.execute();

				// D2 must still exist after the event; only its membership in the assignment is
				// expected to change.
				final WorkInstruction companionWorkInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
				assertNotNull(companionWorkInstruction);

				// Checks that D2 was removed from D1's assignment, leaving a single carry.
				AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
					};
				};
				action1.execute();
				// 724 is already at the ship here, yet a fresh FORM_TRUCK_EMPTY_AT_ORIGIN
				// broadcast is still expected after the discharge.
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
				// The pinged form must match the broadcast one: FORM_TRUCK_EMPTY_AT_ORIGIN.
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);
				// A second ping only checks that there is no error message. Keeping it separate
				// from the form check makes each failure point to one cause.
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// The discharge does not make the truck laden. The state stays
				// AT_SHIP_TO_COLLECT_CNTR until truck724SignalsCarryUnderway sends action B.
				assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Dispatches D1 and D2 to 724 and compares the pushed form (ack N, MSID -1) and the
			// ping reply (ack Y, MSID 8) with the two strings below. The strings differ only in
			// those two attributes.
			private void assertReceiveTwinJobOn724(IEcn4Context inContext) throws Exception {
				// Both jobs share pow K34 and 'from' slot K34-0 and differ in JPOS (FWD and AFT)
				// and destination. DSTA is ICTV here, where the outer yard-move version has ICTY.
				final String outputMsgPush =
						"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
								"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTV' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
								"<work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.05.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>" +
								"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000002' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.07.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='07A'/>" +
								"        <position PPOS='303A15.A' refID='Y.MAIN:AG.303.15.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"    </work>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				// Same content as the push except ack='Y' and MSID='8', which echo the 2609 ping
				// request.
				final String outputMsgPing =
						"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
								"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTV' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
								"<work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.05.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>" +
								"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000002' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.07.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='07A'/>" +
								"        <position PPOS='303A15.A' refID='Y.MAIN:AG.303.15.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"    </work>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				// The list order D1, D2 matches the job order in the expected XML: TEST0000001
				// (FWD) first, TEST0000002 (AFT) second.
				assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), outputMsgPush,
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						outputMsgPing,
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// Right after dispatch, a discharge job leaves the truck in
				// TO_SHIP_TO_COLLECT_CNTR, not the TO_ROW state seen in the yard-move tests.
				assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Action B on FORM_TRUCK_EMPTY_TO_ORIGIN, with PPOS K34, reports the truck's arrival
			// at the vessel's point of work.
			private void assertDrive724EmptyToShip(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'>" +
						"    <position PPOS='K34'/>" +
						"  </che>" +
						"</message>";
				// The response form must already be FORM_TRUCK_EMPTY_AT_ORIGIN.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);

				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// Confirms the arrival before the discharge event arrives.
				assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Action B on FORM_TRUCK_EMPTY_AT_ORIGIN, with no position, signals that the truck
			// leaves laden.
			private void truck724SignalsCarryUnderway(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'/>" +
						"</message>";
				// A laden truck must be moved to FORM_TRUCK_LADEN_TO_DEST even though it carries
				// one container instead of the planned two.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// After the signal, the job-step moves to dropping the container in the yard.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				String cheLastPosition = che.getCheECState().getLastPosition();
				// The last position is the vessel area K34 with a Y: prefix, exactly as the ECN4
				// state stores it.
				assertEquals("Y:K34", cheLastPosition);
			}
		};
		template.initAndExecute();
	}

	/**
	 * A twin discharge is dispatched to truck 724, which is still on its way to the ship;
	 * only the first container is then discharged onto it and the truck carries it as a single.
	 */
	@Test
	public void testSignalSingleWhileEmptyToVessel() {
		// Same as testSignalSingleWhileEmptyAtVessel but without the drive step. The discharge
		// arrives while 724 is still TO_SHIP_TO_COLLECT_CNTR.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				/**
				 * d1 - fwd twins
				 */
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);
				// Links D1's queue to a current shift so a point of work exists for the dispatch.
				createShiftAndPOW(context);
				// Only 724 is prepared, so the discharge subject's eventChe must name it.
				prepareTrucks(context, "724");
				// Local version: after this call 724 is TO_SHIP_TO_COLLECT_CNTR.
				assertReceiveTwinJobOn724(context);
				// No arrival was reported, so the AT_SHIP_TO_COLLECT_CNTR assertion inside this
				// step shows that the discharge event itself advances the truck.
				assertSingleDischargeInsteadOfTwin(context);
				// The local version expects the last position Y:K34. With no drive step, that
				// position can only come from the discharge event.
				truck724SignalsCarryUnderway(context);
			}

			/**
			 * Sends a vessel discharge event for the first container of the twin only;
			 * the companion work instruction must no longer be in the truck's work assignment.
			 */
			private void assertSingleDischargeInsteadOfTwin(final IEcn4Context inContext) throws Exception {
				// Same event as in the at-vessel test. Here it reaches a truck that has not yet
				// reported its arrival at K34.
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K34");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				final BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", "TEST0000001");
				// The truck is named only at subject level; the top-level eventChe names K34.
				subjectNode.addString("eventChe", "724");
				subjectsNode.addChildNode(subjectNode);
				requestNode.addChildNode(subjectsNode);
				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// 20010 is passed to the envelope as given, the same value the other event tests
				// use.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				assertEquals("response", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);

				final WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				assertNotNull(workInstruction);

				// Captured by both read actions below, so the membership checks run against one
				// assignment object.
				WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						// D1 must stay in the assignment, since it is the container the truck now
						// carries.
						assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
					}
				};
				action.execute();

				final WorkInstruction companionWorkInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
				assertNotNull(companionWorkInstruction);

				AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						// D2 must have been dropped from the assignment by the single discharge.
						assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
					};
				};
				action1.execute();
				// The discharge makes the system push the at-origin form to 724, although the
				// truck never reported its arrival.
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// The truck moved from TO_SHIP to AT_SHIP purely as a result of the event.
				assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Identical to the helper of the same name in testSignalSingleWhileEmptyAtVessel, with
			// its own copy of the expected twin DSCH forms.
			private void assertReceiveTwinJobOn724(IEcn4Context inContext) throws Exception {
				final String outputMsgPush =
						"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
								"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTV' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
								"<work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.05.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>" +
								"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000002' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.07.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='07A'/>" +
								"        <position PPOS='303A15.A' refID='Y.MAIN:AG.303.15.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"    </work>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				final String outputMsgPing =
						"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
								"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTV' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
								"<work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.05.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>" +
								"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000002' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.07.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='07A'/>" +
								"        <position PPOS='303A15.A' refID='Y.MAIN:AG.303.15.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"    </work>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				// Dispatches D1 and D2 together so that the expected work block has count 2 and
				// planningIntent TWIN.
				assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), outputMsgPush,
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						outputMsgPing,
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// Baseline state before the discharge event.
				assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Local copy of the carry-underway step, expecting the vessel area as last position.
			private void truck724SignalsCarryUnderway(IEcn4Context inContext) throws Exception {
				String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
						"  <che CHID='724' action='B'/>" +
						"</message>";
				// A response of FORM_TRUCK_LADEN_TO_DEST confirms the single carry was accepted.
				assertMessageRequestResponseXPath(inputMsg,
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
						inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// After leaving the ship, the truck heads to the yard to drop the container.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
				String cheLastPosition = che.getCheECState().getLastPosition();
				// Y:K34 is recorded as the last position, as in the at-vessel test.
				assertEquals("Y:K34", cheLastPosition);
			}
		};
		template.initAndExecute();
	}

	/**
	 * A twin discharge is dispatched to truck 724, but the first container
	 * is discharged onto truck 725 instead.
	 */
	@Test
	public void testSingleDischargeToWrongITV() {
		// Two trucks are prepared and the twin is dispatched to 724, but the event names 725 as
		// the receiving truck.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Same twin discharge preparation as the other vessel tests.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);
				// Must follow the prepare calls because it reads D1's queue.
				createShiftAndPOW(context);
				// Both trucks are logged in and made available, so 725 can be named in the event.
				prepareTrucks(context, "724", "725");
				// Only 724 receives the dispatch; 725 has no job before the event.
				assertReceiveTwinJobOn724(context);
				// The test ends after the event and does not check 724's state afterwards.
				assertSingleDischargeTo725WrongTruck(context);
			}

			/**
			 * Sends a vessel discharge event of the first container onto truck 725;
			 * the companion work instruction must no longer be in the work assignment.
			 */
			private void assertSingleDischargeTo725WrongTruck(final IEcn4Context inContext) throws Exception {
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				requestNode.addString("eventChe", "K34");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				final BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", "TEST0000001");
				// The only difference from the other single-discharge events: the container is
				// reported onto 725 instead of the dispatched 724.
				subjectNode.addString("eventChe", "725");
				subjectsNode.addChildNode(subjectNode);
				requestNode.addChildNode(subjectsNode);
				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// The processor must accept the event even though 725 was not the truck the job
				// was dispatched to.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				assertEquals("response", responseNode.getName());
				BentoMessageAssert.assertSuccessResponse(responseNode);

				final WorkInstruction workInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
				assertNotNull(workInstruction);

				// Taken from D1's work execution after the event, so the checks apply to whatever
				// assignment now holds D1.
				WorkAssignment workAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						// D1 must still belong to that assignment.
						assertTrue(workAssignment.containsWorkInstruction(workInstruction, inContext));
					}
				};
				action.execute();

				final WorkInstruction companionWorkInstruction =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);
				assertNotNull(companionWorkInstruction);

				AbstractAction<Void> action1 = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) {
						// D2 must not be part of it, so the twin has been reduced to a single.
						assertFalse(workAssignment.containsWorkInstruction(companionWorkInstruction, inContext));
					};
				};
				action1.execute();
				// The broadcast goes to 725, the truck named in the event, not to 724.
				assertBroadcastMessageReceived(CHE_725_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);
				// Pings 725, not 724; the form must be FORM_TRUCK_EMPTY_AT_ORIGIN.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='725'/>" +
								"</message>",
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
						inContext);
				// The error check also targets 725.
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='725'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
				assertNotNull(che);
				// 725 becomes AT_SHIP_TO_COLLECT_CNTR, as a dispatched truck would after a
				// discharge.
				assertEquals(JobStepStatus.AT_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Local copy of the twin-dispatch check for 724 in this test.
			private void assertReceiveTwinJobOn724(IEcn4Context inContext) throws Exception {
				final String outputMsgPush =
						"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
								"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTV' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
								"<work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.05.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>" +
								"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000002' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.07.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='07A'/>" +
								"        <position PPOS='303A15.A' refID='Y.MAIN:AG.303.15.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"    </work>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				final String outputMsgPing =
						"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
								"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTV' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
								"<work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000001' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='FWD' PUTJPOS='FWD'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.05.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='05A'/>" +
								"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"      <job MVKD='DSCH' pow='K34' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
								"        <container EQID='TEST0000002' LNTH='20' QWGT='10400' MNRS='' QCAT='I' EQTP='2000' HGHT='2440' LOPR='NYK' TRKC='' ACRR='' DCRR='TRUCK' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='AFT' PUTJPOS='AFT'  />" +
								"        <position PPOS='K34-0' refID='V.CHINA13:A.07.16.82' AREA='K34' AREA_TYPE='Vessel' type='from' DOOR='U' VBAY='07A'/>" +
								"        <position PPOS='303A15.A' refID='Y.MAIN:AG.303.15.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
								"      </job>" +
								"    </work>" +
								"    <displayMsg msgID='0'>No Error</displayMsg>" +
								"  </che>" +
								"</message>";
				// The twin is dispatched to 724 only; 725 stays without work until the event.
				assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), outputMsgPush,
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						outputMsgPing,
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// Baseline for 724 before the wrong-truck event.
				assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}

	/**
	 * A twin discharge is dispatched to truck 724 and both containers
	 * are then discharged to the apron slot BR.
	 */
	@Test
	public void testDischargeToApronITVIdleLocSlot() {
		// The twin is dispatched to 724, but both containers are reported discharged to slot BR
		// with no truck named. The truck must stay in TO_SHIP and neither work instruction may be
		// suspended.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				/**
				 * d1 - fwd twins
				 */
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolderD1, "303A16.A", _workInstructionKeyHolderD2, "303A15.A", context);
				WorkFlowTestUtil.prepareVesselDischargeTwins(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2, 1L, context);
				// Needed so that the dispatch finds a point of work for D1's queue.
				createShiftAndPOW(context);
				prepareTrucks(context, "724");
				// Dispatches directly through DispatchRequestProcessor and checks the broadcast
				// and move stages, without comparing the full form.
				assertReceiveJobOnITV("724", context);
				// Both containers are placed at BR before the event, so the event reports a slot
				// the containers already hold.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "BR", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "BR", context);
				// Attached only after the two position updates above, so those setup writes do not
				// reach the data source that throws.
				assertAttachDomainModelListener(context);
				// Must run after the listener is attached, so that any update it triggers through
				// the mapper goes through the data source that throws.
				assertDischargeToARPON(context, "BR");
				// Checks the state after the event; the listener from the previous step stays
				// attached until then.
				assertITVandWI(context);
			}

			// Builds one event with two subjects, one per container. Each subject names the slot
			// inElement instead of a truck.
			private void assertDischargeToARPON(IEcn4Context inContext, final String inElement) throws Exception {
				BentoNode requestNode = new BentoNode("EcEvent");
				requestNode.addString("eventType", "vesselDischarge");
				requestNode.addInstant("eventTime", new Date());
				// K34 is the source of the event, as in the single-discharge tests.
				requestNode.addString("eventChe", "K34");
				BentoNode subjectsNode = new BentoNode("eventSubjects");
				final BentoNode subjectNode = new BentoNode("eventSubject");
				subjectNode.addString("eventEquipment", "TEST0000001");
				// eventLocSlot takes the place of the eventChe field used in the truck tests, so
				// no truck is tied to the container.
				subjectNode.addString("eventLocSlot", inElement);
				subjectsNode.addChildNode(subjectNode);

				final BentoNode subjectNode2 = new BentoNode("eventSubject");
				subjectNode2.addString("eventEquipment", "TEST0000002");
				subjectNode2.addString("eventLocSlot", inElement);
				// Both subjects go under the one eventSubjects node, so the whole twin is
				// discharged in a single event.
				subjectsNode.addChildNode(subjectNode2);
				requestNode.addChildNode(subjectsNode);
				IBentoRequestProcessor bentoRequestProcessor = new EcEventMessageProcessor(inContext);
				// 20010 is passed to the envelope as given.
				BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 20010)).getMessage();
				assertEquals("response", responseNode.getName());
				// Success here also means the mapper's listener did not throw during processing.
				BentoMessageAssert.assertSuccessResponse(responseNode);
			}

			/**
			 * After the discharge to slot BR the twins are not suspended, the container is at BR
			 * and the truck is still on its way to the ship.
			 */
			private void assertITVandWI(IEcn4Context inContext) throws Exception {
				// D1 is looked up after the event to check that it was not suspended.
				final WorkInstruction workInstruction1 =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);

				assertNotNull(workInstruction1);

				// Discharging to the apron must not suspend D1.
				assertFalse(workInstruction1.isSuspended());

				final WorkInstruction workInstruction2 =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);

				assertNotNull(workInstruction2);

				// D2 must not be suspended either.
				assertFalse(workInstruction2.isSuspended());

				// Only D1's container is checked for slot BR; the BR position of D2's container is
				// not asserted.
				Container container = workInstruction1.getContainer();
				assertNotNull(container);
				ContainerPosition containerPosition = container.getPosition();
				assertNotNull(containerPosition);

				// The slot is still BR, as set in setup and reported by the event.
				assertEquals("BR", containerPosition.getLocSlot());

				// The broadcast must still be the to-origin form, so the event did not mark 724 as
				// arrived at the ship.
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
						"//displayMsg[contains(.,'No Error')]",
						inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// The truck stays TO_SHIP_TO_COLLECT_CNTR, unlike the truck tests, where a
				// discharge leaves it AT_SHIP.
				assertEquals(JobStepStatus.TO_SHIP_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// The annotation is only an IDE inspection hint and has no effect at run time.
			@SuppressWarnings("Duplicates")
			private void assertReceiveJobOnITV(final String inCheId, IEcn4Context inContext) throws Exception {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Dispatches D1 and D2, in that order, to the given CHE. The third argument is
				// passed as null.
				dispatchRequestProcessor.dispatch(CheNaturalKey.get(inCheId), Arrays.asList(_workInstructionKeyHolderD1, _workInstructionKeyHolderD2), null);

				// The CHE must receive the to-origin form as a broadcast.
				assertBroadcastMessageReceived(CheNaturalKey.get(inCheId), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);

				final WorkInstruction workInstruction1 =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);

				assertNotNull(workInstruction1);

				WorkExecution workExecution1 = workInstruction1.getWorkExecution();
				// Dispatch alone must leave D1's work execution at PLANNED.
				WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
				assertEquals(WorkExecutionMoveStage.PLANNED, moveStage1);

				final WorkInstruction workInstruction2 =
						DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD2.getKey(), inContext);

				assertNotNull(workInstruction2);

				WorkExecution workExecution2 = workInstruction2.getWorkExecution();
				WorkExecutionMoveStage moveStage2 = workExecution2.getMoveStageEnum();
				// D2's work execution must also still be PLANNED.
				assertEquals(WorkExecutionMoveStage.PLANNED, moveStage2);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inCheId), inContext);
				// Only checks that the CHE exists; its job-step state is checked later in
				// assertITVandWI.
				assertNotNull(che);
			}

			/**
			 * Hooks a data source into the container position mapper that fails on any update
			 * of table 100, since the container position was already set to BR.
			 */
			private void assertAttachDomainModelListener(final IEcn4Context inContext) {
				// Extends the test data source: each update first runs the base update. Updates
				// for other table ids return normally, while an update whose metadata table id is
				// 100 then throws Ecn4RuntimeException.
				IDataSource dataSource = new ECN4TestDataSource(inContext) {
					@Override
					public void update(@NotNull final XpsObject inXpsObject) {
						super.update(inXpsObject);
						IXpsObjectMetadata meta = inXpsObject.meta();
						// Any table id other than 100 returns right after the base update.
						if (meta.getTableId() != 100) {
							return;
						}
						throw new Ecn4RuntimeException("Container position update should be skipped as it already updated to BR by XPS");
					}
				};
				// Wraps the data source in a cache listener bound to this context.
				ObjectsCacheDomainModelListener domainModelListener = new ObjectsCacheDomainModelListener(dataSource, inContext);
				IContainerPositionMapper containerPositionMapper = inContext.getContainerPositionMapper();
				// Registered on the context's container position mapper and not removed, so it
				// stays active for the rest of this template run.
				containerPositionMapper.addDomainModelListener(domainModelListener);
			}

		};
		template.initAndExecute();
	}

	/**
	 * Used by testSignalSingleWhileEmptyAt and testSignalSingleWhileEmptyTo, whose anonymous
	 * classes declare no method of this name. It expects two YARD jobs from rows 303A01.A and
	 * 303A02.A with planningIntent SINGLE.
	 */
	private void assertReceiveTwinJobOn724(IEcn4Context inContext) throws Exception {
		// The push has ack N and MSID -1; the ping reply below differs only in ack Y and MSID 8.
		final String outputMsgPush =
				"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
						"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
						"<work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
						"        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
		// Expected reply to the 2609 ping that follows the dispatch.
		final String outputMsgPing =
				"<message formId='FORM_TRUCK_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='724' equipType='TRUCK' MTEU='2' DSTA='ICTY' OPMD='TRUCK' CHASSIS='BOMBCART' status='Working' locale='en_US' userID='1234'>" +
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
						"<work count='2' moveStage='PLANNED' planningIntent='SINGLE'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='303A01.A' refID='Y.MAIN:AG.303.01.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
						"        <position PPOS='331A01.A' refID='Y.MAIN:AG.331.01.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='303A02.A' refID='Y.MAIN:AG.303.02.A' AREA='303A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
						"        <position PPOS='331A02.A' refID='Y.MAIN:AG.331.02.A' AREA='331A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
		// Dispatches the yard-move key holders 1 and 2, not D1 and D2. Their order matches the job
		// order in the expected XML.
		assertFormAfterDispatch(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), outputMsgPush,
				"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
				outputMsgPing,
				inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
		assertNotNull(che);
		// For yard moves, dispatch leaves the truck TO_ROW_TO_COLLECT_CNTR.
		assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	/**
	 * Action B with PPOS 303A02.A reports arrival at the 'from' row of TEST0000002, the container
	 * the RMG will place.
	 */
	private void assertDrive724EmptyToRow(IEcn4Context inContext) throws Exception {
		final String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='724' action='B'>" +
				"    <position PPOS='303A02.A'/>" +
				"  </che>" +
				"</message>";
		// The response must switch to FORM_TRUCK_EMPTY_AT_ORIGIN.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']",
				inContext);
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>",
				"//displayMsg[contains(.,'No Error')]",
				inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
		assertNotNull(che);
		// Confirms the arrival at the row before the RMG acts.
		assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	/**
	 * Used by testSignalSingleWhileEmptyAt. In testSignalSingleWhileEmptyTo the call resolves to a
	 * local copy with the same requests.
	 */
	private void pickSingleLiftJobOnRmgChe720(IEcn4Context inContext) throws Exception {
		// Action A with EQID TEST0000002 selects that job from 720's job list.
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='720' action='A'>" +
				"    <container EQID='TEST0000002'/>" +
				"  </che>" +
				"</message>";
		// RMG 720 must move to FORM_DISPATCH.
		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_DISPATCH']",
				inContext);

		// Checks 720's own form for errors after the selection.
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>",
				"//displayMsg[contains(.,'No Error')]",
				inContext);
	}

	/**
	 * RMG 720 sends action C to put TEST0000002 on truck 724 at JPOS FWD, with PPOS NO_SLOT. The
	 * inFromPos and inFromRefId arguments are not read in this body.
	 */
	private void placeSingleContainerOn724(IEcn4Context inContext, String inFromPos, String inFromRefId) throws Exception {
		String inputMsg =
				"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000002'>" +
						"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
						"    </container>" +
						"  </che>" +
						"</message>";
		// After the placement, 720 returns to FORM_JOB_LIST.
		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_JOB_LIST']",
				inContext);

		// Checks 720's form for errors after the placement.
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>",
				"//displayMsg[contains(.,'No Error')]",
				inContext);

		// The placement must make the system push FORM_TRUCK_EMPTY_AT_ORIGIN to 724.
		assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_EMPTY_AT_ORIGIN"), inContext);

		// Then 724's own form is checked for errors.
		assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
				"  <che CHID='724'/>" +
				"</message>",
				"//displayMsg[contains(.,'No Error')]",
				inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
		assertNotNull(che);
		// Both callers expect AT_ROW_TO_COLLECT_CNTR here, whether or not the truck reported
		// arriving at the row first.
		assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	/**
	 * Used by the two yard-move tests. Action B on FORM_TRUCK_EMPTY_AT_ORIGIN makes 724 leave the
	 * row laden.
	 */
	private void truck724SignalsCarryUnderway(IEcn4Context inContext) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
				"  <che CHID='724' action='B'/>" +
				"</message>";
		// The laden single must move 724 to FORM_TRUCK_LADEN_TO_DEST.
		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']",
				inContext);

		// Separate error check after the transition.
		assertMessageRequestResponseXPath(
				"<message type='2609' MSID='8'>" +
						"  <che CHID='724'/>" +
						"</message>",
				"//displayMsg[contains(.,'No Error')]",
				inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
		assertNotNull(che);
		// The truck is now on its way to drop the container in the yard.
		assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
		// The last position is the pick row of TEST0000002 with a Y: prefix: Y:303A02.A.
		assertEquals("Y:303A02.A", che.getCheECState().getLastPosition());
	}

	/**
	 * For each given id, in order, sets the CHE up as a truck and logs it in, then makes it
	 * available. With no ids it does nothing. Login must come before availability, since
	 * availability is sent from a logged-in state.
	 */
	private void prepareTrucks(IEcn4Context inContext, String ... inEqids) {
		for (String eqid : inEqids) {
			// Fails at once if the configuration has no CHE with this id.
			Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(che);
			// Stores the enum ordinal widened to long in the named field, so reordering CheKind
			// would change the stored value.
			Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
			// Operating mode is set the same way, as the ordinal of CheOperatingMode.TRUCK widened
			// to long.
			Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
			loginEquipment(eqid, inContext);
			// Sent after login; the response is only checked for non-null.
			becomeAvailableTruckEquipment(eqid, inContext);
		}
	}

	/**
	 * Sets up CHEs 720 and 721 as RMGs: kind RMG, mode REQUIRE_HANDLER, point-of-work reference
	 * cleared and pow set to 0. Then each is logged in, made available and its job list opened, in
	 * that order.
	 */
	private void prepareRMGs(IEcn4Context inContext) throws Exception {
		String[] eqids = {"720", "721"};
		for (String eqid : eqids) {
			Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
			assertNotNull(liftChe);
			Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
			Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
			// Clears the point-of-work reference and the numeric pow of each RMG.
			Ecn4Util.setValue(liftChe, "_powRef", null);
			Ecn4Util.setValue(liftChe, "_pow", 0L);
			// The CHE's short name is used as the id in the login message.
			loginRMG(inContext, liftChe.getShortName());
			becomeAvailableRMG(inContext, liftChe.getShortName());
			// Opens the job list that pickSingleLiftJobOnRmgChe720 later selects from.
			joblistRMG(liftChe.getShortName(), inContext);
		}
	}

	/**
	 * Thin wrapper that swaps the argument order of loginEquipment.
	 */
	private void loginRMG(IEcn4Context inContext, String inCheId) {
		loginEquipment(inCheId, inContext);
	}

	private void becomeAvailableRMG(IEcn4Context inContext, String inCheId) {
		// A type 2632 request on FORM_UNAVAILABLE with AVAL A; the CHE id is inserted into the
		// CHID attribute.
		String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
		"  <che CHID='" + inCheId + "'>" +
		"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
		"      <pool name='UNASSIGNED'/>" +
		"    </user>" +
		"  </che>" +
		"</message>";
		// Only checks that a document came back; the form id and errors are not checked.
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	private void joblistRMG(@NotNull String inCheID, @NotNull IEcn4Context inContext) throws Exception {
		// A type 2724 request on FORM_IDLE with an empty joblist element; the response must be
		// FORM_JOB_LIST.
		String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='" + inCheID + "'>" +
				"    <joblist/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg,
				"/message[@formId='FORM_JOB_LIST']",
				inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>",
				"//displayMsg[contains(.,'No Error')]",
				inContext);
	}

	private void loginEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
		// A type 2632 request on FORM_LOGIN with AVAL L and user 1234, in pool UNASSIGNED. The
		// expected forms report userID 1234 from this login.
		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='" + inEqid + "'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		// Only checks that a response document came back.
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	private void becomeAvailableTruckEquipment(@NotNull final String inEqid, IEcn4Context inContext) {
		// Like becomeAvailableRMG but on FORM_TRUCK_UNAVAILABLE, with TRAL='Y' on the che element.
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inEqid + "' TRAL='Y'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";
		// Only checks that a response document came back.
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Makes D1's work queue point to a shift that starts at the current time with duration
	 * 100000L, then asserts that the queue reports a current point of work. D1 must already exist,
	 * so this runs after the twin preparation.
	 */
	private void createShiftAndPOW(@NotNull IEcn4Context inContext) {
		final WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolderD1.getKey(), inContext);
		assertNotNull(fwdWorkInstruction);
		// The queue comes from D1; D2's queue is not touched.
		WorkQueue workQueue = fwdWorkInstruction.getQueue();
		assertNotNull(workQueue);
		// Takes the first WorkShift in the configuration. Each update below is applied to this one
		// object.
		final WorkShift firstShift = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkShift.class, inContext);
		final Date now = new Date();
		// The start time is set to now. Each field is updated in its own call with a single-entry
		// map.
		DomainModelTestUtil.update(firstShift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, (Object) now), inContext);
		DomainModelTestUtil.update(firstShift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, (Object) 100000L), inContext);
		// Links the queue to the shift by the shift's key.
		DomainModelTestUtil.update(workQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, (Object) firstShift.getKey()), inContext);
		// Fails if no current point of work can be found after the shift was linked.
		PointOfWork pointOfWork = workQueue.getCurrentPointOfWork(inContext);
		assertNotNull(pointOfWork);
	}

	/**
	 * The EQIDs used in every request and expected form. In the apron test they select the
	 * containers whose slot is set to BR.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	/**
	 * Key holders 1 and 2 are the yard-move work instructions used with the DEFAULT configuration;
	 * D1 and D2 are the discharge twins. Every lookup by these keys is followed by assertNotNull.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	/**
	 * D1 is the twin whose queue createShiftAndPOW uses. It is the one that stays in the
	 * assignment after a single discharge.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD1 = WorkInstructionKeyHolder.get(-1195218656L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolderD2 = WorkInstructionKeyHolder.get(-1453920992L);

	/**
	 * Static natural keys for the two trucks, used in broadcast checks and Che lookups.
	 */
	private static final CheNaturalKey CHE_724_NK = CheNaturalKey.get("724");
	private static final CheNaturalKey CHE_725_NK = CheNaturalKey.get("725");

}
