/*
 * Exercises how truck CHE 720 handles a request to become unavailable while it still carries, or
 * is heading for, a yard job. Each test builds a CacheTemplate whose execute body plans a yard
 * move with WorkFlowTestUtil and logs the truck in and makes it available. It then drives the
 * truck with XML RDT request/response messages and Bento force-lift requests, checking replies by
 * XPath or by whole-message comparison and reading the Che's EC state directly. Laden scenarios
 * then log in CHE 725, set up as an RMG, which picks and puts the containers so the truck's
 * pending request can take effect. The helpers share the context passed in and the key-holder
 * fields, and must run in the order each test lists, since every step asserts the state the
 * previous one left.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.BentoNodeEnvelope;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.bento.ForceLiftRequestProcessor;
import com.talbero.ecn4.bento.IBentoRequestProcessor;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.xpscache.CheZoneBizMetafield;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt")
public class TruckBecomesPendingUnavailableSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * The truck asks to become unavailable while still on the laden-to-destination form. Driving
	 * to row 303A must then report status WantToQuit, and once CHE 725 puts TEST0000001 at the
	 * planned slot the truck must end Unavail at 303A14.A.
	 */
	@Test
	public void testTruckLadenToDestToUnavailable(){
		// Each test wraps its scenario in an anonymous CacheTemplate over
		// TestConfiguration.DEFAULT; the whole scenario runs inside execute, and the one context
		// taken from the bootstrap is passed to every helper.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				// Plans a move of TEST0000001 from 331A04.C to 303A14.A under the first
				// work-instruction key holder. The same holder is later used by the force lift and
				// by the instruction lookups, so the instruction planned here and the one checked
				// later are the same.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);

				// The truck is fetched by natural key; a null here means CHE 720 is not in the
				// test cache and every later step would fail.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, ecn4Context);
				assertNotNull(che);
				// Writes the kind and operating mode through Ecn4Util.setValue as the enum ordinal
				// widened to long, so the stored value depends on the declaration order of CheKind
				// and CheOperatingMode; prepareTruck repeats these two writes before login.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				// The order matters: the truck must be logged in and available before the force
				// lift, the pending-unavailable request comes while the container is aboard, and
				// CHE 725 is prepared only after the truck's state has been asserted.
				prepareTruck(ecn4Context);
				placeContainer1OnTruckViaForceLift(ecn4Context);
				assertContainer1PlacedOnTruck(ecn4Context);
				// Sent while TEST0000001 is aboard and the truck is still on the
				// laden-to-destination form; the reply must keep that form.
				assertBecomePendingUnavailable(ecn4Context, "FORM_TRUCK_LADEN_TO_DEST");
				// Sent after the pending request, so the at-destination reply must already show
				// WantToQuit rather than Working.
				assertDriveLadenToRow(ecn4Context, "WantToQuit");
				prepareSetRMG(ecn4Context);
				pickSetJob1OnRMG(ecn4Context);
				placeContainerInYard(ecn4Context);
				assertTruckStatusUnavail2(ecn4Context);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Starts the same way as the first test but skips the drive to the row. CHE 725 puts
	 * TEST0000001 at 331A02.C instead of the planned 303A14.A, and the truck must still end
	 * Unavail, reported at 331A04.C.
	 */
	@Test
	public void testTruckLadenToDestToUnavailableCompleteToDiffLoc(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, ecn4Context);
				assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTruck(ecn4Context);
				placeContainer1OnTruckViaForceLift(ecn4Context);
				assertContainer1PlacedOnTruck(ecn4Context);
				assertBecomePendingUnavailable(ecn4Context, "FORM_TRUCK_LADEN_TO_DEST");
				prepareSetRMG(ecn4Context);
				pickSetJob1OnRMG(ecn4Context);
				// The put goes to a slot other than the one planned, yet the final check still
				// expects FORM_TRUCK_UNAVAILABLE with status Unavail and job step IDLE.
				placeContainerInYardInDiffLocOtherThanPlanned(ecn4Context);
				assertTruckStatusIsNotWantToQuit(ecn4Context);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Reverses the order of the first test. The truck reaches row 303A while still Working and
	 * only then asks for unavailability from FORM_TRUCK_LADEN_AT_DEST; the end state after CHE 725
	 * puts the container matches the first test.
	 */
	@Test
	public void testTruckLadenAtDestToUnavailable(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, ecn4Context);
				assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTruck(ecn4Context);
				placeContainer1OnTruckViaForceLift(ecn4Context);
				assertContainer1PlacedOnTruck(ecn4Context);
				// The drive comes before the pending request, so the status expected at the row is
				// still Working.
				assertDriveLadenToRow(ecn4Context, "Working");
				assertBecomePendingUnavailable(ecn4Context, "FORM_TRUCK_LADEN_AT_DEST");
				prepareSetRMG(ecn4Context);
				pickSetJob1OnRMG(ecn4Context);
				placeContainerInYard(ecn4Context);
				assertTruckStatusUnavail2(ecn4Context);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Like the first test, but the truck signals TEST0000001 lifted while at the destination. From
	 * then on it is expected on FORM_TRUCK_UNAVAILABLE at job step IDLE, and its final reported
	 * location is the row 303A rather than the slot.
	 */
	@Test
	public void testTruckContainerLiftedToUnavailable(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, ecn4Context);
				assertNotNull(che);
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
				Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

				prepareTruck(ecn4Context);
				placeContainer1OnTruckViaForceLift(ecn4Context);
				assertContainer1PlacedOnTruck(ecn4Context);
				assertBecomePendingUnavailable(ecn4Context, "FORM_TRUCK_LADEN_TO_DEST");
				assertDriveLadenToRow(ecn4Context, "WantToQuit");
				// With the pending request already made, the lift signal must move the truck
				// straight to FORM_TRUCK_UNAVAILABLE, before CHE 725 has put anything.
				assertContainerLifted(ecn4Context, "Unavail");
				prepareSetRMG(ecn4Context);
				pickSetJob1OnRMG(ecn4Context);
				placeContainerInYard(ecn4Context);
				// Ends with the assertTruckStatusUnavail variant, which expects location 303A
				// instead of 303A14.A.
				assertTruckStatusUnavail(ecn4Context);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Two containers ride the truck, TEST0000001 forward and TEST0000002 aft, under two
	 * instructions. After CHE 725 puts the first, the truck must still be WantToQuit with one job
	 * left; only after the second does it become Unavail at 303A16.A.
	 */
	@Test
	public void testTruckLadenToDestToUnavailableTwins(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				// Twin move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);
				// Second planned move, from 331A06.C to 303A16.A, tied to the second key holder
				// that the aft force lift uses.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A",
				                             ecn4Context);

				prepareTruck(ecn4Context);
				placeContainer1OnTruckViaForceLift(ecn4Context);
				assertContainer1PlacedOnTruck(ecn4Context);
				placeContainer2OnTruckViaForceLift(ecn4Context);
				assertContainer2PlacedOnTruck(ecn4Context);
				// For the twin pending request only the form id of the reply is checked, not the
				// display message.
				assertBecomePendingUnavailableTwins(ecn4Context, "FORM_TRUCK_LADEN_TO_DEST");
				assertDriveLadenToRowTwins(ecn4Context, "WantToQuit");

				prepareSetRMG(ecn4Context);
				pickSetJob1OnRMG(ecn4Context);
				placeContainer1InYard(ecn4Context);
				// Checked between the two puts: one job remains, so the pending request must not
				// yet have taken effect.
				assertTruckStatusWantToQuit(ecn4Context);
				pickSetJob2OnRMG(ecn4Context);
				placeContainer2InYard(ecn4Context);
				assertTruckStatusUnavail1(ecn4Context);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Twin version of the at-destination case. The truck reaches 303A while Working and then asks
	 * for unavailability from FORM_TRUCK_LADEN_AT_DEST; the RMG sequence and the end checks match
	 * the laden-to-destination twin test.
	 */
	@Test
	public void testTruckLadenAtDestToUnavailableTwins(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();


				// Twin move
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "331A06.C", _workInstructionKeyHolder2, "303A16.A",
				                             ecn4Context);

				prepareTruck(ecn4Context);
				placeContainer1OnTruckViaForceLift(ecn4Context);
				assertContainer1PlacedOnTruck(ecn4Context);
				placeContainer2OnTruckViaForceLift(ecn4Context);
				assertContainer2PlacedOnTruck(ecn4Context);
				// As in the single-container at-destination test, the drive precedes the request,
				// so the expected status is Working.
				assertDriveLadenToRowTwins(ecn4Context, "Working");
				assertBecomePendingUnavailableTwins(ecn4Context, "FORM_TRUCK_LADEN_AT_DEST");

				prepareSetRMG(ecn4Context);
				pickSetJob1OnRMG(ecn4Context);
				placeContainer1InYard(ecn4Context);
				assertTruckStatusWantToQuit(ecn4Context);
				pickSetJob2OnRMG(ecn4Context);
				placeContainer2InYard(ecn4Context);
				assertTruckStatusUnavail1(ecn4Context);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * An empty truck dispatched toward the origin of the planned move asks to become unavailable.
	 * With no container aboard, the reply must already be FORM_TRUCK_UNAVAILABLE, and no RMG steps
	 * follow.
	 */
	@Test
	public void testUnladenTruckEmptyToOrginUnavailable(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);

				prepareTruck(ecn4Context);
				// Dispatches the first instruction to CHE 720 directly through
				// DispatchRequestProcessor instead of a force lift, so the truck has a job but no
				// load.
				assertDispatchTruckJobEmptyTo(ecn4Context, _workInstructionKeyHolder, "FORM_TRUCK_EMPTY_TO_ORIGIN");
				// The form sent with the request is the empty-to-origin form that the dispatch
				// check just confirmed.
				assertUnladenTruckBecomePendingUnavailable(ecn4Context, "FORM_TRUCK_EMPTY_TO_ORIGIN");

			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Same as the previous test, except that the truck first reports arrival at the origin row and
	 * must be on FORM_TRUCK_EMPTY_AT_ORIGIN when the request is made.
	 */
	@Test
	public void testUnladenTruckEmptyAtOrginUnavailable(){
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT){
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context ecn4Context = inBootstrap.getContext();

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder, "303A14.A",
				                             ecn4Context);

				prepareTruck(ecn4Context);
				assertDispatchTruckJobEmptyTo(ecn4Context, _workInstructionKeyHolder, "FORM_TRUCK_EMPTY_TO_ORIGIN");
				// Passes 331A04, the row part of the move's origin 331A04.C.
				assertDispatchTruckJobEmptyAT(ecn4Context, "331A04", "FORM_TRUCK_EMPTY_AT_ORIGIN");
				assertUnladenTruckBecomePendingUnavailable(ecn4Context, "FORM_TRUCK_EMPTY_AT_ORIGIN");

			}
		};
		cacheTemplate.initAndExecute();
	}

	/**
	 * Confirms the first force lift left the truck carrying TEST0000001 toward 303A14.A. A
	 * broadcast for FORM_TRUCK_LADEN_TO_DEST must have been received, a type='2609' request for
	 * CHE 720 must return the full expected laden-to-destination message, the job step must be
	 * TO_ROW_TO_DROP_CNTR, and the instruction's work execution must name 720 as carry CHE.
	 */
	private void assertContainer1PlacedOnTruck(IEcn4Context inContext) throws Exception {
		String outputTruckMsg =
				"<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDTY' OPMD='TRUCK' APOW='K31'" +
						"  CHASSIS='BOMBCART' status='Working'" +
						" " +
						" location='331A04.C' locale='en_US' userID='1234'>" +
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
						"    <work count='1' moveStage='CARRY_UNDERWAY' planningIntent='SINGLE'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
						"        <position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='A' />" +
						"        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);

		// StateId.get looks up the state for the form name whose broadcast is expected for this
		// CHE.
		assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

		String replacementXPath = "message/che/work/job/@age";
		// The expected reply sets the job's age attribute to the placeholder anyValue, and the
		// same placeholder and the XPath of that attribute are handed to the comparison helper.
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "<message formId='FORM_TRUCK_LADEN_TO_DEST' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDTY' OPMD='TRUCK' APOW='K31'" +
				"  CHASSIS='BOMBCART' status='Working'" +
				" " +
				" location='331A04.C' locale='en_US' userID='1234'>" +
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
				"    <work count='1' moveStage='CARRY_UNDERWAY' planningIntent='SINGLE'>" +
				"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
				"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
				"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
				"        <position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='A' />" +
				"        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>", "anyValue", replacementXPath);

		assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

		// The instruction is looked up by the first key holder's key, the one the move was planned
		// under.
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
		                                                                                   _workInstructionKeyHolder.getKey(), inContext
		);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		// The carry CHE name is compared as text, so the truck must appear as 720.
		String carryChe = workExecution.getCarryCheName();
		assertEquals("720", carryChe);
	}

	/**
	 * A lighter check after the aft lift. Only the reply's form id is matched by XPath, the job
	 * step must still be TO_ROW_TO_DROP_CNTR, and the instruction read under the first key holder
	 * must still name 720 as carry CHE.
	 */
	private void assertContainer2PlacedOnTruck(IEcn4Context inContext) throws Exception {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);

		assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

		String replacementXPath = "message/che/work/job/@age";
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

		assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
		                                                                                   _workInstructionKeyHolder.getKey(), inContext
		);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		String carryChe = workExecution.getCarryCheName();
		assertEquals("720", carryChe);
	}

	/**
	 * Sends the type='2632' request with AVAL='U' from the given form while the truck is laden.
	 * The reply must stay on that same form, and a follow-up type='2609' request must show the
	 * display message that CHE 720 will become unavailable after completion of the job; that
	 * message is how the pending state is observed here.
	 */
	private void assertBecomePendingUnavailable(IEcn4Context inContext, @NotNull String inFormId) throws IOException,
			SAXException, XpathException {

		// The form id is spliced into both the message and the XPath, so passing
		// FORM_TRUCK_LADEN_AT_DEST yields formId='FORM_TRUCK_LADEN_AT_DEST' in each.
		String inputMsg = "<message type='2632' formId='" + inFormId + "' MSID='8'>" +
				"  <che CHID='720'>" +
				"    <user AVAL='U' />" +
				"  </che>" +
				"</message>";
		// Only the reply's formId attribute is compared, by XPath.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormId + "']", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "//displayMsg[text()=\"CHE 720 will become unavailable after completion of this job\"]", inContext);

	}

	/**
	 * Sends the same request as the laden case, but the expected reply is FORM_TRUCK_UNAVAILABLE
	 * whatever form was sent, and the display message is No Error. The truck's EC state must be
	 * IDLE and UNAVAILABLE, with a freshly stamped avail/unavail time.
	 */
	private void assertUnladenTruckBecomePendingUnavailable(IEcn4Context inContext, @NotNull String inFormId) throws
			XpathException, IOException, SAXException {

		String inputMsg = "<message type='2632' formId='" + inFormId + "' MSID='8'>" +
				"  <che CHID='720'>" +
				"    <user AVAL='U' />" +
				"  </che>" +
				"</message>";
		// Taken before sending. The stamp must be strictly later, because Date.before returns
		// false for an equal time; the login and become-available checks also accept equality.
		Date beforeBecomingUnavailable = new Date();
		// The XPath requires FORM_TRUCK_UNAVAILABLE whatever inFormId was.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);
		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "//displayMsg[text()=\"No Error\"]", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		// With no load the request completes at once: job step IDLE and status UNAVAILABLE.
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
		assertTrue("Avail/unvail time not updated after becoming unavailable",
				beforeBecomingUnavailable.before(ecState.getTimeAvailableUnavailable()));
		// The second check bounds the stamp against the current time with a delta of 1000
		// milliseconds.
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
	}

	/**
	 * Twin version: sends the same request but checks only that the reply keeps the given form id;
	 * no display-message or state check follows.
	 */
	private void assertBecomePendingUnavailableTwins(IEcn4Context inContext, @NotNull String inFormId) throws Exception {
		String inputMsg = "<message type='2632' formId='" + inFormId + "' MSID='8'>" +
				"  <che CHID='720'>" +
				"    <user AVAL='U' />" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormId + "']", inContext);
	}

	/**
	 * Reports the truck at row 303A from FORM_TRUCK_LADEN_TO_DEST and expects the full
	 * FORM_TRUCK_LADEN_AT_DEST reply with location 303A and the caller's status. That status is
	 * Working before a pending request and WantToQuit after one. The same expected message must
	 * then come back from a type='2609' request, and the job step must be AT_ROW_TO_DROP_CNTR.
	 */
	private void assertDriveLadenToRow(IEcn4Context inContext, @NotNull String inCheStatus) throws JDOMException,
			IOException, SAXException {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='720' action='B'>" +
				"    <position PPOS='303A'/>" +
				"  </che>" +
				"</message>";
		// inCheStatus is concatenated into the status attribute, so one template serves both the
		// Working and the WantToQuit cases.
		String outputMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDAY' OPMD='TRUCK' APOW='K31' CHASSIS='BOMBCART' status='" +
				inCheStatus + "' locale='en_US' userID='1234' location='303A'>" +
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
				"    <work count='1' moveStage='CARRY_UNDERWAY' planningIntent='SINGLE'>" +
				"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
				"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
				"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
				"        <position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='A' />" +
				"        <position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		String replacementXPath = "message/che/work/job/@age";
		// The reply to the drive message itself is compared first, with the age attribute given as
		// the placeholder.
		assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);

		// Asking again with a type='2609' request checks that a later request sees the same state
		// as the immediate reply.
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", outputMsg, "anyValue", replacementXPath);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);
		// AT_ROW_TO_DROP_CNTR follows the TO_ROW_TO_DROP_CNTR that was checked after the force
		// lift.
		assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
	}

	/**
	 * Sends the signalLifted action for TEST0000001 from FORM_TRUCK_LADEN_AT_DEST. With the
	 * pending request already made, the reply must be FORM_TRUCK_UNAVAILABLE and the job step
	 * IDLE.
	 */
	private void assertContainerLifted(IEcn4Context inContext, @NotNull String inCheStatus) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
				"  <che CHID='720' action='ecn4web:signalLifted'>" +
				"    <container EQID=\"TEST0000001\"/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(
				"<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='ecn4web:signalLifted'>" +
						"    <container EQID=\"TEST0000001\"/>" +
						"  </che>" +
						"</message>", "/message[@formId='FORM_TRUCK_UNAVAILABLE']", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
	}

	/**
	 * Twin drive to row 303A. Only the reply's form id, FORM_TRUCK_LADEN_AT_DEST, and the job step
	 * AT_ROW_TO_DROP_CNTR are checked.
	 */
	private void assertDriveLadenToRowTwins(IEcn4Context inContext, @NotNull String inCheStatus) throws Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
				"<che CHID='720' action='B'>" +
				"<position PPOS='303A'/>" +
				"</che>" +
				"</message>";
		String outputMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='L1MD' APOW='K31' CHASSIS='BOMBCART'" +
				" status='" + inCheStatus + "' locale='en_US' userID='1234'>" +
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
				"<work count='2' moveStage='CARRY_UNDERWAY' planningIntent='TWIN'><job MVKD='YARD' pow='UNASSIGNED'" +
				" " +
				" age='anyValue'" +
				" " +
				" priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
				"<container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
				" TRKC=''" +
				" ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''" +
				" ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' " +
				"/>" +
				"<position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='A' " +
				"/>" +
				"<position PPOS='303A14.A' refID='Y.MAIN:AG.303.14.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' " +
				"/>" +
				"</job><job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' " +
				"moveStage='CARRY_UNDERWAY'>" +
				"<container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
				" TRKC=''" +
				" ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''" +
				" ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' " +
				"/>" +
				"<position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='F' " +
				"/>" +
				"<position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' " +
				"/>" +
				"</job>" +
				"</work>" +
				"<displayMsg msgID='0'>No Error</displayMsg>" +
				"</che>" +
				"</message>";

		String inputDriveMsg = "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
				"<che CHID='720' action='B'>" +
				"<position PPOS='303A'/>" +
				"</che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputDriveMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);
		assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

	}

	/**
	 * Logs a CHE in with AVAL='L' under user 1234 in pool UNASSIGNED and checks that the login
	 * landed: login name 1234, program OPERATOR, pool UNASSIGNED, job step IDLE. The status is
	 * still UNAVAILABLE, so becoming available is a separate step. The login time must be at or
	 * after the moment captured before sending, and within a 1000 millisecond delta of now.
	 */
	private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				"  <che CHID='" + inEqid.toString() + "'>" +
				"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		Date beforeLoginAttempt = new Date();
		sendRequest(inputMsg, inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		// The login name comes from the LOGN attribute of the message above.
		assertEquals("1234", ecState.getLoginName());
		assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
		assertEquals("UNASSIGNED", che.getPool().getName());
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		// The CHE stays UNAVAILABLE after login; prepareTruck and prepareSetRMG each follow the
		// login with a become-available request.
		assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
		assertTrue("Login time not updated after login",
				beforeLoginAttempt.before(ecState.getTimeLogInOut()) || beforeLoginAttempt.equals(ecState.getTimeLogInOut()));
		assertTrue("Login time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));
	}

	/**
	 * Turns CHE 720 into a logged-in, working truck: kind and mode are set to TRUCK, then it logs
	 * in, then it sends the become-available request with the chassis attached. Login must come
	 * first, since loginEquipment asserts UNAVAILABLE and the next step asserts WORKING.
	 */
	private void prepareTruck(@NotNull IEcn4Context inContext) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);
		// The responses asserted later carry equipType='TRUCK' and OPMD='TRUCK' for this CHE.
		Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
		Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

		loginEquipment(CHE_720_NK, inContext);
		becomeAvailableTruckEquipmentChassisAttached(CHE_720_NK, inContext);
	}

	/**
	 * Sends the become-available request from FORM_TRUCK_UNAVAILABLE with TRAL='Y' on the che
	 * element. It expects status WORKING and an avail/unavail time at or after the send and within
	 * 1000 milliseconds of now.
	 */
	private void becomeAvailableTruckEquipmentChassisAttached(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inEqid.toString() + "' TRAL='Y'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		Date beforeBecomingAvailable = new Date();
		sendRequest(inputMsg, inContext);
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
		assertTrue("Avail/unvail time not updated after becoming available",
				beforeBecomingAvailable.before(ecState.getTimeAvailableUnavailable()) || beforeBecomingAvailable.equals
						(ecState.getTimeAvailableUnavailable()));
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
	}

	/**
	 * Puts the first instruction's container on the truck through the Bento
	 * ForceLiftRequestProcessor rather than an XML RDT message. The request names the CHE by
	 * natural key and numeric id, the instruction by its key as text, and the slot as FWD. The
	 * reply node must be named ForceLiftResponse and pass BentoMessageAssert's success check.
	 */
	private void placeContainer1OnTruckViaForceLift(IEcn4Context inContext) {

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);

		BentoNode requestNode = new BentoNode(FORCE_LIFT_REQUEST);

		requestNode.addString(CHE_NATURAL_KEY, CHE_720_NK.value());
		// shortValue narrows the key to 16 bits, so a key above 32767 wraps; 40000, for instance,
		// would be sent as -25536.
		requestNode.addShort(CHE_ID, che.getKey().shortValue());
		requestNode.addString(WI_PKEY, _workInstructionKeyHolder.getKey().toString());
		requestNode.addString(CONTAINER_POSITION, "FWD");

		IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
		// The request node is wrapped in an envelope for the processor, and the reply node is
		// taken back out with getMessage before its name is checked.
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5))
		                                              .getMessage();

		// The name is checked before success, so a reply of the wrong kind fails on its name
		// first.
		assertEquals("ForceLiftResponse", responseNode.getName());

		BentoMessageAssert.assertSuccessResponse(responseNode);
	}

	/**
	 * Same as the first force lift but for the second instruction, in slot AFT; the later twin
	 * replies list this job with DOOR='F' and the first with DOOR='A'.
	 */
	private void placeContainer2OnTruckViaForceLift(IEcn4Context inContext) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);

		BentoNode requestNode = new BentoNode(FORCE_LIFT_REQUEST);

		requestNode.addString(CHE_NATURAL_KEY, CHE_720_NK.value());
		requestNode.addShort(CHE_ID, che.getKey().shortValue());
		requestNode.addString(WI_PKEY, _workInstructionKeyHolder2.getKey().toString());
		requestNode.addString(CONTAINER_POSITION, "AFT");

		IBentoRequestProcessor bentoRequestProcessor = new ForceLiftRequestProcessor(inContext);
		BentoNode responseNode = bentoRequestProcessor.process(BentoNodeEnvelope.fromMessage(requestNode, 5))
		                                              .getMessage();

		assertEquals("ForceLiftResponse", responseNode.getName());

		BentoMessageAssert.assertSuccessResponse(responseNode);
	}

	/**
	 * Sets up CHE 725 to take the containers off the truck. A CHE zone is created with CHE_ID 720,
	 * and 725 gets kind RMG and mode REQUIRE_HANDLER. It is then logged in, made available through
	 * FORM_UNAVAILABLE and sent a joblist request. The pick and put helpers below assume this has
	 * run.
	 */
	private void prepareSetRMG(@NotNull IEcn4Context inContext) {
		Che setChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_725_NK, inContext);
		assertNotNull(setChe);
		// The zone is built from a singleton map holding only CHE_ID, set to 720, the truck's id.
		DomainModelTestUtil.createNewCheZone(Collections.singletonMap(CheZoneBizMetafield.CHE_ID, 720L), inContext);
		Ecn4Util.setValue(setChe, "_cheKind", (long) CheKind.RMG.ordinal());
		Ecn4Util.setValue(setChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

		// The same login helper as the truck's, so 725 too must come out UNAVAILABLE before
		// becomeAvailableRMG expects WORKING.
		loginEquipment(CHE_725_NK, inContext);
		becomeAvailableRMG(inContext, CHE_725_NK);
		joblistRMG(inContext, CHE_725_NK);

	}

	/**
	 * CHE 725 picks TEST0000001 from its job list with action A.
	 */
	private void pickSetJob1OnRMG(IEcn4Context inContext) {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='725' action='A'>" +
				"    <container EQID='TEST0000001'/>" +
				"  </che>" +
				"</message>";

		// The reply is not examined here; the effect is checked only by the truck assertions that
		// follow the put.
		sendRequest(inputMsg, inContext);
	}

	/**
	 * The same pick for TEST0000002, used only by the twin tests after the first container has
	 * been put.
	 */
	private void pickSetJob2OnRMG(IEcn4Context inContext) {
		String inputMsg = "<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
				"  <che CHID='725' action='A'>" +
				"    <container EQID='TEST0000002'/>" +
				"  </che>" +
				"</message>";

		sendRequest(inputMsg, inContext);
	}

	/**
	 * Makes the RMG available from FORM_UNAVAILABLE, not the truck form, and checks for status
	 * WORKING. The time ordering goes through WorkFlowTestUtil.isTimeBeforeOrEqual, and the
	 * failure message appends both times as formatted by logTimes.
	 */
	private void becomeAvailableRMG(IEcn4Context inContext, CheNaturalKey inCheId) {
		String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
				"  <che CHID='" + inCheId.toString() + "'>" +
				"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
				"      <pool name='UNASSIGNED'/>" +
				"    </user>" +
				"  </che>" +
				"</message>";

		Date beforeBecomingAvailable = new Date();
		sendRequest(inputMsg, inContext);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheId, inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
		assertTrue("Avail/unvail time not updated after becoming available " + WorkFlowTestUtil.logTimes
				                                                                       (Arrays.asList(beforeBecomingAvailable,
				                                                                               ecState.getTimeAvailableUnavailable())),
		           WorkFlowTestUtil.isTimeBeforeOrEqual(beforeBecomingAvailable,
		                               ecState.getTimeAvailableUnavailable()));
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
	}

	/**
	 * Sends a type='2724' joblist request from FORM_IDLE for the given CHE; the reply is not
	 * examined.
	 */
	private void joblistRMG(IEcn4Context inContext, CheNaturalKey inCheID) {
		String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>" +
				"  <che CHID='" + inCheID.toString() + "'>" +
				"    <joblist/>" +
				"  </che>" +
				"</message>";

		sendRequest(inputMsg, inContext);
	}

	/**
	 * CHE 725 puts TEST0000001 down at the planned slot 303A14.A with JPOS CTR, completing the
	 * single-container move the truck was waiting on.
	 */
	private void placeContainerInYard(IEcn4Context inContext) {
		String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='725' action='C'>" +
				"    <container EQID='TEST0000001'>" +
				"      <position PPOS='303A14.A' JPOS='CTR' />" +
				"    </container>" +
				"  </che>" +
				"</message>";
		sendRequest(inputMsg, inContext);
	}

	/**
	 * The same put but at 331A02.C, a slot other than the planned 303A14.A; the caller then
	 * expects the truck's pending request to have taken effect all the same.
	 */
	private void placeContainerInYardInDiffLocOtherThanPlanned(IEcn4Context inContext) {
		String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='725' action='C'>" +
				"    <container EQID='TEST0000001'>" +
				"      <position PPOS='331A02.C' JPOS='CTR' />" +
				"    </container>" +
				"  </che>" +
				"</message>";
		sendRequest(inputMsg, inContext);
	}

	/**
	 * After the off-plan put, expects a FORM_TRUCK_UNAVAILABLE broadcast and the full unavailable
	 * reply with status Unavail, no work element and location 331A04.C. It then checks job step
	 * IDLE, status UNAVAILABLE and an avail/unavail time within 5000 milliseconds of now.
	 */
	private void assertTruckStatusIsNotWantToQuit(IEcn4Context inContext) throws JDOMException, IOException,
			SAXException {

		// The broadcast is checked before this method sends any request.
		assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_UNAVAILABLE"), inContext);
		String outputTruckMsg =
				"<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
						"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
						" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='331A04.C' userID='1234'>" +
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
						"<displayMsg msgID='0'>No Error</displayMsg>" +
						"</che>" +
						"</message>";

		String replacementXPath = "message/che/work/job/@age";
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
				"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
				" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='331A04.C' userID='1234'>" +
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
				"<displayMsg msgID='0'>No Error</displayMsg>" +
				"</che>" +
				"</message>", "anyValue", replacementXPath);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 5000, TimeUnit.MILLISECONDS));
	}

	/**
	 * Twin version of the put for TEST0000001 at 303A14.A, with JPOS AFT. It then repeats the
	 * truck's type='2609' request through assertMessageRequestRetryResponseXPath, passing 4000L,
	 * until work count is 1, so the next assertion sees the truck after the first job has gone.
	 */
	private void placeContainer1InYard(IEcn4Context inContext) {
		String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='725' action='C'>" +
				"    <container EQID='TEST0000001'>" +
				"      <position PPOS='303A14.A' JPOS='AFT' />" +
				"    </container>" +
				"  </che>" +
				"</message>";
		sendRequest(inputMsg, inContext);

		String inputJoblistMsg = "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>";

		assertMessageRequestRetryResponseXPath(inputJoblistMsg, "//work[@count='1']", 4000L,
		                                       inContext);
	}

	/**
	 * Puts TEST0000002 at 303A16.A; unlike the first twin put, no retry follows.
	 */
	private void placeContainer2InYard(IEcn4Context inContext) {
		String inputMsg = "<message type='2630' MSID='8'>" +
				"  <che CHID='725' action='C'>" +
				"    <container EQID='TEST0000002'>" +
				"      <position PPOS='303A16.A' JPOS='AFT' />" +
				"    </container>" +
				"  </che>" +
				"</message>";
		sendRequest(inputMsg, inContext);

	}

	/**
	 * Checks the truck midway through a twin unload: FORM_TRUCK_LADEN_AT_DEST, status WantToQuit,
	 * location 303A14.A, and one job left for TEST0000002 bound for 303A16.A. A broadcast for that
	 * form must also have been received.
	 */
	private void assertTruckStatusWantToQuit(IEcn4Context inContext) throws JDOMException, IOException, SAXException {

		String outputTruckMsg = "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDAY' OPMD='TRUCK' APOW='K31'" +
				" CHASSIS= 'BOMBCART' status='WantToQuit' location='303A14.A' locale='en_US' userID='1234'>" +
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
				"    <work count='1' moveStage='CARRY_UNDERWAY' planningIntent='SINGLE'>" +
				"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
				"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
				"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
				"        <position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='F'/>" +
				"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>";

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_720_NK, inContext);
		assertNotNull(che);

		String replacementXPath = "message/che/work/job/@age";
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "<message formId='FORM_TRUCK_LADEN_AT_DEST' ack='Y' MSID='8'>" +
				"  <che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDAY' OPMD='TRUCK' APOW='K31'" +
				" CHASSIS= 'BOMBCART' status='WantToQuit' location='303A14.A' locale='en_US' userID='1234'>" +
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
				"    <work count='1' moveStage='CARRY_UNDERWAY' planningIntent='SINGLE'>" +
				"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
				"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
				"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' JPOS='CTR' PUTJPOS='CTR' DWTS='0'/>" +
				"        <position PPOS='720' refID='E.MAIN:720...' AREA='720' AREA_TYPE='ITV' type='from' DOOR='F'/>" +
				"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
				"      </job>" +
				"    </work>" +
				"    <displayMsg msgID='0'>No Error</displayMsg>" +
				"  </che>" +
				"</message>", "anyValue", replacementXPath);

		// Here the broadcast is checked after the request/response comparison, while the
		// unavailable checks do it first.
		assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_AT_DEST"), inContext);
	}

	/**
	 * End state for the lifted-container case: broadcast and reply on FORM_TRUCK_UNAVAILABLE with
	 * status Unavail and location 303A, job step IDLE, status UNAVAILABLE, and an avail/unavail
	 * time within 5000 milliseconds of now.
	 */
	private void assertTruckStatusUnavail(IEcn4Context inContext) throws JDOMException, IOException, SAXException {

		assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_UNAVAILABLE"), inContext);
		String outputTruckMsg =
				"<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
						"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
						" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='303A' userID='1234'>" +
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
						"<displayMsg msgID='0'>No Error</displayMsg>" +
						"</che>" +
						"</message>";

		String replacementXPath = "message/che/work/job/@age";
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
				"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
				" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='303A' userID='1234'>" +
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
				"<displayMsg msgID='0'>No Error</displayMsg>" +
				"</che>" +
				"</message>", "anyValue", replacementXPath);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
		// This window is 5000 milliseconds, against 1000 in the checks made straight after a
		// request; the status changed during an earlier step.
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 5000, TimeUnit.MILLISECONDS));
	}

	/**
	 * The same end-state check as assertTruckStatusUnavail, but expecting location 303A16.A, where
	 * the second twin container was put.
	 */
	private void assertTruckStatusUnavail1(IEcn4Context inContext) throws JDOMException, IOException, SAXException {

		assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_UNAVAILABLE"), inContext);
		String outputTruckMsg =
				"<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
						"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
						" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='303A16.A' userID='1234'>" +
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
						"<displayMsg msgID='0'>No Error</displayMsg>" +
						"</che>" +
						"</message>";

		String replacementXPath = "message/che/work/job/@age";
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
				"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
				" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='303A16.A' userID='1234'>" +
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
				"<displayMsg msgID='0'>No Error</displayMsg>" +
				"</che>" +
				"</message>", "anyValue", replacementXPath);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 5000, TimeUnit.MILLISECONDS));
	}

	/**
	 * The same end-state check, expecting location 303A14.A, the planned slot of the
	 * single-container tests.
	 */
	private void assertTruckStatusUnavail2(IEcn4Context inContext) throws JDOMException, IOException, SAXException {

		assertBroadcastMessageReceived(CHE_720_NK, StateId.get("FORM_TRUCK_UNAVAILABLE"), inContext);
		String outputTruckMsg =
				"<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
						"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
						" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='303A14.A' userID='1234'>" +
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
						"<displayMsg msgID='0'>No Error</displayMsg>" +
						"</che>" +
						"</message>";

		String replacementXPath = "message/che/work/job/@age";
		assertMessageRequestResponse(inContext, "<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "<message formId='FORM_TRUCK_UNAVAILABLE' ack='Y' MSID='-1'>" +
				"<che CHID='720' equipType='TRUCK' MTEU='2' DSTA='IDLE' OPMD='TRUCK' APOW='K31'" +
				" CHASSIS='BOMBCART' status='Unavail' locale='en_US' location='303A14.A' userID='1234'>" +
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
				"<displayMsg msgID='0'>No Error</displayMsg>" +
				"</che>" +
				"</message>", "anyValue", replacementXPath);

		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
		assertNotNull(che);
		CheECState ecState = che.getECState();
		assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
		assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
		assertTrue("Avail/unvail time not within acceptable delta",
				WorkFlowTestUtil.isCurrTimeInDelta( ecState.getTimeAvailableUnavailable(), 5000, TimeUnit.MILLISECONDS));
	}

	/**
	 * Dispatches the given instruction to CHE 720 through DispatchRequestProcessor, passing null
	 * as the last argument. A type='2609' reply must then be on the expected form,
	 * FORM_TRUCK_EMPTY_TO_ORIGIN in both callers.
	 */
	private void assertDispatchTruckJobEmptyTo(IEcn4Context inContext,
	                                           IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
	                                           String inFormExpected) throws Exception {

		DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
		// Arrays.asList wraps the single key holder into a one-element list.
		dispatchRequestProcessor.dispatch(CheNaturalKey.get("720"),
		                                  Arrays.asList(inWorkInstructionIKeyHolder), null);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='720'/>" +
				"</message>", "/message[@formId='" + inFormExpected + "']", inContext);
	}

	/**
	 * Reports the empty truck at the given position from FORM_TRUCK_EMPTY_TO_ORIGIN with action B
	 * and requires the reply to switch to the expected form. The caller passes the origin row
	 * 331A04 and expects FORM_TRUCK_EMPTY_AT_ORIGIN.
	 */
	private void assertDispatchTruckJobEmptyAT(IEcn4Context inContext, String inPosition, String inFormExpected) throws
			Exception {
		String inputMsg = "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
				"  <che CHID='" + CheNaturalKey.get("720") + "' action='B'>" +
				"    <position PPOS='" + inPosition + "'/>" +
				"  </che>" +
				"</message>";

		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='" + inFormExpected + "']", inContext);
	}

	/**
	 * Container keys match the EQID values in the XML messages, TEST0000001 and TEST0000002.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");

	/**
	 * Instruction key holders for the two moves. The same holders go to prepareMove, the force
	 * lifts, the dispatch and the instruction lookups, so each key ties those steps to one
	 * instruction.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);

	/**
	 * Node and attribute names for the Bento force-lift request built in
	 * placeContainer1OnTruckViaForceLift and placeContainer2OnTruckViaForceLift.
	 */
	final static String FORCE_LIFT_REQUEST = "ForceLiftRequest";
	final static String FORCE_LIFT_RESPONSE = "ForceLiftResponse";
	final static String CONTAINER_POSITION = "position";
	public static final String CHE_NATURAL_KEY = "cheNaturalKey";
	public static final String CHE_ID = "cheId";
	public static final String WI_PKEY = "workInstructionPKey";
}
