/*
 * Drives a straddle carrier's CHE session through the XML RDT form flow and checks each server
 * reply, for cases where the driver lifts something other than the planned pair or lifts only
 * unplanned containers. Each public test builds an anonymous CacheTemplate whose execute places
 * containers and, in most tests, prepares work instructions. It then calls step methods in a fixed
 * order: login, become available, usually receive a dispatched twin job and drive to its row, then
 * lift, confirm, rehandle or drop until the CHE is idle. Every step sends one request through the
 * inherited helpers and often compares the reply, and later steps depend on the CHE state the
 * earlier ones left. The container keys and work-instruction key holders at the end of the class
 * are shared by all four tests, so the EQID values TEST0000001 to TEST0000004 in the XML refer to
 * them.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level TestNG annotation puts the public methods of this class in the xmlrdt group as
 * tests. sendRequest, assertXmlSimilar, assertFormAfterDispatch, assertContainerPlan and the other
 * assert helpers used below are not declared in this file, so they come through the superclass
 * AbstractXmlRdtCommandFormIdTest.
 */
@Test(groups = {"xmlrdt"})
public class StraddlePayloadRehandlesWorkFlowXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * Lifting at a slot other than the planned twin origin requires confirming the container, which is then
	 * carried as a manually dispatched single move.
	 */
	public void testStraddleWorkSwapTwinWithTwin() {
		// All work happens inside this anonymous CacheTemplate subclass, and initAndExecute at the
		// end of the method is the only call that leads into it. Its execute receives the
		// bootstrap whose context every step passes on. The step methods are declared inside the
		// anonymous class, so they can use the outer fields such as _containerNaturalKey1
		// directly.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				// One context is taken here and handed to every step, so all steps read and change
				// the same domain state, which is why the order of the calls below matters.
				IEcn4Context context = inBootstrap.getContext();

				// TEST0000001 is placed at 331A04.A and TEST0000002 at 331B04.B, the two slots
				// that later appear as the from positions of the dispatched twin job. Each
				// placement is followed by assertContainerPlan with true, while the MT heap test
				// passes false for its unplanned containers.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				// Creates the twin pair: work instruction one with destination 303A16.A and work
				// instruction two with 305A16.A. These are the to positions in the expected job
				// list, and the same key holders are passed to assertFormAfterDispatch in
				// assertReceiveJob.
				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

				// Adds a third move for TEST0000003, from 331A16.A to 305A16.A, under key holder
				// three. It is not in the dispatched twin. Its from and to slots appear in a reply
				// only after the container is confirmed, as the single CARRY_UNDERWAY job.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A16.A", _workInstructionKeyHolder3, "305A16.A", context);

				// The steps must run in this order because each reply depends on the form the CHE
				// is on: the twin job is only expected after login and becoming available, and the
				// confirm form only follows the lift. The expected DSTA values along the way are
				// E0TY, E0AY, L1TY, L1AY and finally IDLE.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				assertLiftAtWrongRow(context);
				assertConfirmContainer(context);
				assertDriveLadenToRow(context);
				assertCompleteSingleContainer(context);
			}

			// Each anonymous class that declares its own assertLogin and assertBecomeAvailable
			// hides the outer methods of the same name, so this test runs these copies, which send
			// the message and do not look at the reply. Login uses AVAL='L' and pool UNASSIGNED
			// for CHE 720 and user 1234, the CHID and userID that every expected reply repeats.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Sends the FORM_UNAVAILABLE form with AVAL='A'. Unlike the outer method of the same
			// name, this copy does not read back the CHE status or its availability time.
			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			// Checks the twin job that is dispatched to CHE 720 for work instructions one and two.
			// outputMsgPush is the expected pushed form, with ack='N' and MSID='-1'. It lists
			// TEST0000001 in FWD from 331A04.A to 303A16.A and TEST0000002 in AFT from 331B04.B to
			// 305A16.A, under planningIntent='TWIN'.
			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				String outputMsgPush = "" +
						"<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Expected reply to the follow-up request. It is identical to the pushed form
				// except for ack='Y' and MSID='8', the MSID that every request in this file
				// carries.
				String outputMsgPing = "" +
						"<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Passes to the inherited assertFormAfterDispatch the CHE key, both
				// work-instruction key holders, the pushed form, a bare type 2609 request carrying
				// only CHID 720, and the expected reply to that request.
				assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), outputMsgPush, "<message type='2609'  MSID='8'><che CHID='720'/></message>", outputMsgPing, inContext);
			}

			// Reports arrival at row 331A with action='B'. The reply must move the form from
			// FORM_EMPTY_TO_ORIGIN to FORM_EMPTY_AT_ORIGIN, with DSTA going from E0TY to E0AY and
			// location='331A', while both twin jobs stay PLANNED.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				// sendRequest returns the reply as a JDOM Document. A null result fails here,
				// before the XML comparison runs.
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				String expectedMessage = "" +
						"<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='331A' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"                   ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
						"                   JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"                   ACRR='TRUCK'  DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
						"                   JPOS='AFT' PUTJPOS='AFT'  />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Every expected job carries age='anyValue'. The XPath of the job age attribute
				// and that same literal are passed to the comparison together, so the reply's age,
				// which depends on when the jobs were created, is handled apart from the other
				// attributes. The same pair is used at every full-message comparison in this file.
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
			}

			// Reports a lift with action='L' at 331C01.C in JPOS CTR, a slot that is neither
			// planned origin, 331A04.A or 331B04.B. Only XPath checks are used in this step: one
			// on the lift's own reply and three on replies to bare type 2609 requests.
			private void assertLiftAtWrongRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='2'>" +
						"    <position PPOS='331C01.C' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				// The lift's reply must be on the FORM_CONFIRM_CONTAINER form; nothing else in
				// that reply is matched.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);

				// Each follow-up request is matched against a single XPath. This one requires a
				// displayMsg containing 'Please confirm container to be lifted'.
				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//displayMsg[contains(.,'Please confirm container to be lifted')]", inContext);

				// The next two requests require a unit/container element for TEST0000001 and then
				// for TEST0000002, so both twin containers must be offered on the confirm form.
				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//unit/container[@EQID='TEST0000001']", inContext);

				assertMessageRequestResponseXPath("" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"//unit/container[@EQID='TEST0000002']", inContext);
			}

			// Confirms TEST0000003 in JPOS CTR, which is neither twin container but is the
			// container of the third move. The expected reply replaces the twin with that move:
			// work count 1, planningIntent SINGLE, priority='Y', moveStage CARRY_UNDERWAY, from
			// 331A16.A to 305A16.A, DSTA L1TY and form FORM_LADEN_TO_DEST. The location stays
			// 331A, from the earlier drive.
			private void assertConfirmContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <container EQID='TEST0000003' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				String expectedMessage = "" +
						"<message formId='FORM_LADEN_TO_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='L1TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='331A' locale='en_US' userID='1234' ManuallyDispatched='Y'>" +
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
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"                   ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
						"                   JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='331A16.A' refID='Y.MAIN:AG.331.16.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
			}

			// Reports arrival at row 305A, the row of the single job's destination 305A16.A. Only
			// the form, which becomes FORM_LADEN_AT_DEST, the DSTA, which becomes L1AY, and
			// location='305A' differ from the previous reply. The job and ManuallyDispatched='Y'
			// stay the same.
			private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='305A'/>" +
						"  </che>" +
						"</message>";
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				String expectedMessage = "" +
						"<message formId='FORM_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='L1AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='305A' locale='en_US' userID='1234' ManuallyDispatched='Y'>" +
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
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='Y' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"                   ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'" +
						"                   JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='331A16.A' refID='Y.MAIN:AG.331.16.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='U' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
			}

			// Drops TEST0000003 at 305A16.A with action='D'. The expected FORM_IDLE reply has no
			// work element, DSTA='IDLE', location='305A16.A', and no ManuallyDispatched attribute.
			private void assertCompleteSingleContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='305A16.A' JPOS='CTR' />" +
						"  </che>" +
						"</message>";
				String expectedMessage = "" +
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='305A16.A' locale='en_US' userID='1234'>" +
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
				// container3 is fetched before the drop and must still report its origin 331A16.A,
				// although it has been carried since the confirm step. The same reference is read
				// again after the requests, so the later check sees the drop's change on this
				// object without a second lookup.
				Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
				assertNotNull(container3);
				assertEquals("331A16.A", container3.getLocSlot());

				String replacementXPath = "message/che/work/job/@age";
				// assertMessageRequestResponse takes the context, the request and the expected
				// reply, followed by the age literal and its XPath, an order that differs from
				// assertXmlSimilar. The drop reply is checked first, then a bare 2609 request must
				// return the same FORM_IDLE content.
				assertMessageRequestResponse(inContext, inputMsg, expectedMessage, "anyValue", replacementXPath);
				assertMessageRequestResponse(inContext, "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"" +
								"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='305A16.A' locale='en_US' userID='1234'>" +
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
								"</message>",
						"anyValue",
						replacementXPath);


				// After both replies, the container's slot must have changed from 331A16.A to the
				// drop position 305A16.A.
				assertEquals("305A16.A", container3.getLocSlot());

				// The CHE is looked up again by natural key 720, and the job step of its EC state
				// must be JobStepStatus.IDLE, matching DSTA='IDLE' in the replies.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		// Nothing else in this method leads to execute, so this call is what runs the whole flow
		// above.
		template.initAndExecute();
	}

	// Covers a twin lift where only the FWD container is a planned one. TEST0000001 is lifted
	// together with TEST0000003 from 331A16.A, TEST0000003 is set down at 305A16.A, and then
	// TEST0000002 is lifted alone to complete the twin. The setup is the same as in the previous
	// test, including the prepared third move for TEST0000003.
	public void testStraddleWorkRehandleMixedPayload() {
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
				assertContainerPlan(_containerNaturalKey1, true, context);

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
				assertContainerPlan(_containerNaturalKey2, true, context);

				WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

				// Prepared as in the previous test, yet the mixed lift below expects TEST0000003
				// to appear as a SHFT rehandle job with an empty pow, not as this prepared YARD
				// move.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "331A16.A", _workInstructionKeyHolder3, "305A16.A", context);

				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);
				assertDriveEmptyToRow(context);
				// These four steps take the place of the lift and confirm steps of the first test.
				// The rehandle request names formId FORM_STRADDLE_REHANDLE_LIFT, the form the
				// mixed lift produces. The lone lift of TEST0000002 is expected to give a laden
				// twin only after TEST0000001 was lifted in the mixed lift.
				assertMixedTwinLift(context);
				assertRehandleUnplannedContainer(context);
				assertLiftSecondOfTwin(context);
				assertComplete(context);
			}

			// As in the first test, these local copies hide the outer methods, so this test does
			// not check the availability timestamp.
			private void assertLogin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";
				sendRequest(inputMsg, inContext);
			}

			private void assertReceiveJob(IEcn4Context inContext) throws Exception {
				String outputMsgPush = "" +
						"<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String outputMsgPing = "" +
						"<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				// Same dispatch check as in the first test. The twin pair and the expected pushed
				// and follow-up forms are identical.
				assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), outputMsgPush, "<message type='2609'  MSID='8'><che CHID='720'/></message>", outputMsgPing, inContext);
			}

			// Identical to the first test's drive step. The CHE must be at 331A with DSTA E0AY
			// before the mixed lift, and the reply to that lift keeps location='331A'.
			private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='331A'/>" +
						"  </che>" +
						"</message>";
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				String expectedMessage = "" +
						"<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='331A' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'          DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'          DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT'  />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
			}

			// A twin lift (SPOS='T') with FWD at 331A04.A, the planned origin of TEST0000001, and
			// AFT at 331A16.A, where TEST0000003 sits. The planned AFT container, TEST0000002, is
			// at 331B04.B.
			private void assertMixedTwinLift(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='T'>" +
						"    <position PPOS='331A04.A' JPOS='FWD'  />" +
						"    <position PPOS='331A16.A' JPOS='AFT'  />" +
						"  </che>" +
						"</message>";
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				// In the expected reply, status becomes Rehandling while DSTA stays E0AY. The work
				// holds one SHFT job with an empty pow for TEST0000003 from 331A16.A. Its to
				// position has an empty PPOS and refID 'Y.MAIN:...', and its target attribute
				// names both twin containers. The job count of 1 equals the number of unplanned
				// containers lifted; the last test lifts two and expects count 2.
				String expectedMessage = "" +
						"<message formId='FORM_STRADDLE_REHANDLE_LIFT' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD'  MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Rehandling' location='331A' locale='en_US' userID='1234'>" +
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
						"    <work count='1' moveStage='NONE'>" +
						"      <job MVKD='SHFT' pow='' age='anyValue' priority='N' shift='0' target='TEST0000001 TEST0000002'>" +
						"        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"        ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0'/>" +
						"        <position PPOS='331A16.A' refID='Y.MAIN:AG.331.16.A' type='from'/>" +
						"        <position PPOS='' refID='Y.MAIN:...' type='to'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='517'>Lifted rehandle(s) TEST0000003</displayMsg>" +
						"  </che>" +
						"</message>";
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
			}

			// Sets the rehandled container down with action='C', naming TEST0000003, JPOS AFT and
			// the slot 305A16.A. The expected reply is FORM_PARTIAL_TWIN_LIFT, with status back to
			// Working, both twin jobs still PLANNED, location='305A16.A', and message 506 saying
			// that TEST0000001 was lifted and TEST0000002 remains.
			private void assertRehandleUnplannedContainer(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_STRADDLE_REHANDLE_LIFT' MSID='8'>" +
						"  <che CHID='720' action='C'>" +
						"    <container EQID='TEST0000003' JPOS='AFT' >" +
						"       <position PPOS='305A16.A'/>" +
						"    </container>" +
						"   </che>" +
						"</message>";
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				String expectedMessage = "" +
						"<message formId='FORM_PARTIAL_TWIN_LIFT' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='305A16.A' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'          DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'          DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT'  />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='506'>Lifted TEST0000001, proceed to lift remaining TEST0000002</displayMsg>" +
						"  </che>" +
						"</message>";
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));

				// After the rehandle, both twin work instructions must still reach a CHE work
				// assignment through their work execution, so setting down TEST0000003 must not
				// detach the twin job from the CHE.
				WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction1);
				assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(workInstruction2);
				assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
			}

			// Lifts 331B04.B in AFT on its own with SPOS='T', the remaining half of the twin. The
			// expected reply has both jobs CARRY_UNDERWAY under planningIntent TWIN, DSTA L1TY,
			// location '331B', and formId FORM_LADEN_AT_DEST.
			private void assertLiftSecondOfTwin(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' MSID='8'>" +
						"  <che CHID='720' action='L' SPOS='T'>" +
						"    <position PPOS='331B04.B' JPOS='AFT'  />" +
						"  </che>" +
						"</message>";
				Document actualMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(actualMessage);

				String expectedMessage = "" +
						"<message formId='FORM_LADEN_AT_DEST' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='L1TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='331B' locale='en_US' userID='1234'>" +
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
						"    <work count='2' moveStage='CARRY_UNDERWAY' planningIntent='TWIN'>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
						"                   TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' ISGP='' GRAD=''" +
						"                   RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD' />" +
						"        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='CARRY_UNDERWAY'>" +
						"        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK'" +
						"                   TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' ISGP='' GRAD=''" +
						"                   RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
						"        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
						"        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";
				String replacementXPath = "message/che/work/job/@age";
				assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
				// The stored work instructions must match how the twin is now carried. WI1 is
				// flagged as carried FWD and WI2 as carried AFT, matching the JPOS of their lifts.
				// Both must also have twin intended carry set to true and still be attached to the
				// work assignment.
				WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction1);
				assertTrue(workInstruction1.isTwinCarryFwd());
				assertTrue(workInstruction1.getTwinIntendedCarry());
				assertNotNull("WA should have WI1", workInstruction1.getWorkExecution().getCheWorkAssignment());

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(workInstruction2);
				assertTrue(workInstruction2.isTwinCarryAft());
				assertTrue(workInstruction2.getTwinIntendedCarry());
				assertNotNull("WA should have WI2", workInstruction2.getWorkExecution().getCheWorkAssignment());
			}

			// Drops with 303A16.A in AFT and 305A16.A in FWD, the reverse of the planned
			// destinations. The final asserts show that placement follows JPOS: TEST0000001,
			// carried FWD, must end at 305A16.A, and TEST0000002, carried AFT, at 303A16.A. The
			// reply's location is 305A16.A, the FWD slot; in the last test's rehandle and drop
			// replies, the location is also the FWD slot.
			private void assertComplete(IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
						"<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
						"  <che CHID='720' action='D'>" +
						"    <position PPOS='303A16.A' JPOS='AFT'  />" +
						"    <position PPOS='305A16.A' JPOS='FWD' />" +
						"  </che>" +
						"</message>";
				String expectedMessage = "" +
						"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE'  APOW='K31' twinCapable='N' status='Working' location='305A16.A' locale='en_US' userID='1234'>" +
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
				// Both containers are fetched before the drop and must still report their origins,
				// 331A04.A and 331B04.B, even though both have been lifted. The same references
				// are read again after the replies.
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(container1);
				assertEquals("331A04.A", container1.getLocSlot());

				Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				assertNotNull(container2);
				assertEquals("331B04.B", container2.getLocSlot());

				String replacementXPath = "message/che/work/job/@age";
				// Checks the drop reply and then the reply to a bare 2609 request. Both must be
				// FORM_IDLE with location 305A16.A and no work element.
				assertMessageRequestResponse(inContext, inputMsg, expectedMessage, "anyValue", replacementXPath);
				assertMessageRequestResponse(inContext, "" +
						"<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>",
						"" +
								"<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
								"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE'  APOW='K31' twinCapable='N' status='Working' location='305A16.A' locale='en_US' userID='1234'>" +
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
								"</message>",
						"anyValue",
						replacementXPath);


				// Each container ends at the slot reported with its own JPOS, not at its planned
				// destination: 303A16.A for TEST0000001 and 305A16.A for TEST0000002.
				assertEquals("305A16.A", container1.getLocSlot());
				assertEquals("303A16.A", container2.getLocSlot());

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
			}
		};
		template.initAndExecute();
	}


    /**
     * Twin lift of two unplanned containers leads to the rehandle form; both containers are then dropped at the MT heap
     * and the straddle returns to idle.
     */
    @Test
    public void testStraddleTwinManualRehandleToHeapWhenAnotherContainerAlreadyExist() {
        // No work instructions and no dispatch step are set up here. Only unplanned containers and
        // the MT target are prepared before the CHE lifts.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();

                // TEST0000003 is put at 331A04.A, and a new container with key 9999 and natural
                // key TEST0000004 is created at 331B04.B. Each one is checked with
                // assertContainerPlan and false, the opposite of the planned containers in the
                // other tests.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A04.A", context);
                assertContainerPlan(_containerNaturalKey3, false, context);
                WorkFlowTestUtil.createNewContainer(context, 9999L, _containerNaturalKey4, "331B04.B");
                assertContainerPlan(_containerNaturalKey4, false, context);
                // TEST0000001 is moved to MT first, so a container already sits at MT when the two
                // lifted ones are dropped there.
                DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MT", context);

                // This anonymous class declares no assertLogin or assertBecomeAvailable of its
                // own, so these calls reach the outer methods. Here, the availability step
                // therefore also checks the CHE status and its availability timestamp.
                assertLogin(context);
                assertBecomeAvailable(context);
                assertLiftTwinContainers(context);
                assertDropTwinContainersAtHeap(context);
            }

            // A twin lift of both unplanned containers while the CHE has no job. The lift's own
            // reply is not inspected; the reply to the follow-up 2609 request must be on
            // FORM_REHANDLE.
            private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630' MSID='8'>" +
                        "  <che CHID='720' action='L' SPOS='T'>" +
                        "    <position PPOS='331A04.A' JPOS='FWD'/>" +
                        "    <position PPOS='331B04.B' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";
                sendRequest(inputMsg, inContext);
                assertMessageRequestResponseXPath("" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "/message[@formId='FORM_REHANDLE']", inContext);
            }

            // Drops both containers at MT, one FWD and one AFT. Their slots are read first and
            // must still be the lift slots. Then the drop reply must be FORM_IDLE, and the
            // follow-up request's displayMsg must list TEST0000003 and TEST0000004 as set to MT,
            // MT.
            private void assertDropTwinContainersAtHeap(IEcn4Context inContext) throws Exception {
                String inputMsg = "" +
                        "<message type='2630'  MSID='8'>" +
                        "  <che CHID='720' action='D'>" +
                        "    <position PPOS='MT' JPOS='FWD'/>" +
                        "    <position PPOS='MT' JPOS='AFT'/>" +
                        "  </che>" +
                        "</message>";
                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertNotNull(container3);
                assertEquals("331A04.A", container3.getLocSlot());

                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
                assertNotNull(container4);
                assertEquals("331B04.B", container4.getLocSlot());

                assertMessageRequestResponseXPath(inputMsg,
                        "/message[@formId='FORM_IDLE']", inContext);
                assertMessageRequestResponseXPath("" +
                        "<message type='2609'  MSID='8'>" +
                        "  <che CHID='720'/>" +
                        "</message>",
                        "//displayMsg[contains(.,'Container(s) TEST0000003, TEST0000004 set to MT, MT')]", inContext);
                // The same references are read after the requests, and both must now report slot
                // MT, the position TEST0000001 was given in setup.
                assertEquals("MT", container3.getLocSlot());
                assertEquals("MT", container4.getLocSlot());

                // The CHE must end with an IDLE job step while its status stays WORKING, rather
                // than the Rehandling status shown in the other tests' rehandle replies.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                CheECState ecState = che.getECState();
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }
        };
        // Starts this flow. This test carries its own @Test annotation in addition to the
        // class-level one.
        template.initAndExecute();
    }


    // Covers a twin lift where neither container is planned. The CHE arrives at 331A for the twin
    // but lifts TEST0000003 from 331A16.A and TEST0000004 from 331B16.A. It sets them down at
    // 305A16.A and 305A16.B, returns to the origin row, and then carries out the planned twin.
    public void testStraddleRehandlePayload() {
	    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
		    @Override
		    protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
			    IEcn4Context context = inBootstrap.getContext();

			    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "331A04.A", context);
			    assertContainerPlan(_containerNaturalKey1, true, context);

			    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "331B04.B", context);
			    assertContainerPlan(_containerNaturalKey2, true, context);

			    // TEST0000003 is placed at 331A16.A and passes its plan check with true, but no
			    // move is prepared for it in this test.
			    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "331A16.A", context);
			    assertContainerPlan(_containerNaturalKey3, true, context);

			    // TEST0000004 is built in two parts: first a container position with key 9998 and
			    // LOC_SLOT 331B16.A, then a container whose CONTAINER_POSITION_GKEY is that same
			    // key 9998 and whose EQUIPMENT_ID is TEST0000004, the id that
			    // _containerNaturalKey4 is built from.
			    DomainModelTestUtil.createNewContainerPosition(context, 9998L, Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331B16.A"));
			    Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
			    values.put(ContainerArgoBizMetafield.EQUIPMENT_ID, "TEST0000004");
			    values.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, 9998L);
			    DomainModelTestUtil.createNewContainer(context, 9998L, values);
			    // The position is set again through the natural key, and the plan check for this
			    // container expects false, unlike the three others.
			    DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, "331B16.A", context);
                assertContainerPlan(_containerNaturalKey4, false, context);

			    // Only the twin pair is prepared, so neither container lifted first has a work
			    // instruction.
			    WorkFlowTestUtil.prepareTwinWorkInstructions(_workInstructionKeyHolder1, "303A16.A", _workInstructionKeyHolder2, "305A16.A", context);

			    assertLogin(context);
			    assertBecomeAvailable(context);
			    assertReceiveJob(context);
			    // assertDriveEmptyToRow runs twice: before the rehandle lift, and again after the
			    // two containers are set down, because the rehandle reply returns the CHE to
			    // FORM_EMPTY_TO_ORIGIN. Both calls expect the same FORM_EMPTY_AT_ORIGIN reply at
			    // 331A.
			    assertDriveEmptyToRow(context);
			    assertLiftUnplannedPayload(context);
			    assertRehandleUnplannedPayload(context);
			    assertDriveEmptyToRow(context);
			    // The last three steps carry out the planned twin. Only the drop step checks
			    // replies; the lift and the laden drive send their requests without comparing the
			    // result.
			    assertLiftTwinContainers(context);
			    assertDriveLadenToRow(context);
			    assertDropTwinContainers(context);
		    }

		    private void assertLogin(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
					    "  <che CHID='720'>" +
					    "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
					    "      <pool name='UNASSIGNED'/>" +
					    "    </user>" +
					    "  </che>" +
					    "</message>";
			    sendRequest(inputMsg, inContext);
		    }

		    private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
					    "  <che CHID='720'>" +
					    "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
					    "  </che>" +
					    "</message>";
			    sendRequest(inputMsg, inContext);
		    }

		    private void assertReceiveJob(IEcn4Context inContext) throws Exception {
			    String outputMsgPush = "" +
					    "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
					    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
					    "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
					    "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
					    "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
					    "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
					    "      </job>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
					    "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
					    "        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
					    "        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
					    "      </job>" +
					    "    </work>" +
					    "    <displayMsg msgID='0'>No Error</displayMsg>" +
					    "  </che>" +
					    "</message>";
			    String outputMsgPing = "" +
					    "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
					    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
					    "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
					    "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
					    "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
					    "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
					    "      </job>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000002' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' QCAT='E' LOPR='MSK' TRKC=''" +
					    "          ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
					    "        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
					    "        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
					    "      </job>" +
					    "    </work>" +
					    "    <displayMsg msgID='0'>No Error</displayMsg>" +
					    "  </che>" +
					    "</message>";
			    assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), outputMsgPush, "<message type='2609'  MSID='8'><che CHID='720'/></message>", outputMsgPing, inContext);
		    }

		    private void assertDriveEmptyToRow(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2630' formId='FORM_EMPTY_TO_ORIGIN' MSID='8'>" +
					    "  <che CHID='720' action='B'>" +
					    "    <position PPOS='331A'/>" +
					    "  </che>" +
					    "</message>";
			    Document actualMessage = sendRequest(inputMsg, inContext);
			    TestCase.assertNotNull(actualMessage);

			    String expectedMessage = "" +
					    "<message formId='FORM_EMPTY_AT_ORIGIN' ack='Y' MSID='8'>" +
					    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='331A' locale='en_US' userID='1234'>" +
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
					    "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'" +
					    "          DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD'  />" +
					    "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
					    "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
					    "      </job>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK'" +
					    "          DCRR='TESTVSL' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT'  />" +
					    "        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F' />" +
					    "        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
					    "      </job>" +
					    "    </work>" +
					    "    <displayMsg msgID='0'>No Error</displayMsg>" +
					    "  </che>" +
					    "</message>";
			    String replacementXPath = "message/che/work/job/@age";
			    assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
		    }

		    // A twin lift with FWD at 331A16.A and AFT at 331B16.A, which hold TEST0000003 and
		    // TEST0000004. Neither container belongs to the dispatched twin.
		    private void assertLiftUnplannedPayload(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2630' MSID='8'>" +
					    "  <che CHID='720' action='L' SPOS='T'>" +
					    "    <position PPOS='331A16.A' JPOS='FWD'  />" +
					    "    <position PPOS='331B16.A' JPOS='AFT' />" +
					    "  </che>" +
					    "</message>";
			    Document actualMessage = sendRequest(inputMsg, inContext);
			    TestCase.assertNotNull(actualMessage);

			    // The expected reply has two SHFT jobs, one for each lifted container. Each has an
			    // empty pow, a to position with an empty PPOS and refID 'Y.MAIN:...', and a target
			    // naming both twin containers. Message 517 lists both rehandles. The newline
			    // characters on some lines fall between tags, not inside attribute values.
			    String expectedMessage = "" +
                        "<message formId='FORM_STRADDLE_REHANDLE_LIFT' ack='Y' MSID='8'>\n" +
					    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Rehandling' location='331A' locale='en_US' userID='1234'>\n" +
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
					    "    <work count='2' moveStage='NONE'>\n" +
					    "      <job MVKD='SHFT' pow='' age='anyValue' priority='N' shift='0' target='TEST0000001 TEST0000002'>\n" +
					    "        <container EQID='TEST0000003' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK=''/>\n" +
					    "        <position PPOS='331A16.A' refID='Y.MAIN:AG.331.16.A' type='from'/>\n" +
					    "        <position PPOS='' refID='Y.MAIN:...' type='to'/>\n" +
					    "      </job>\n" +
					    "      <job MVKD='SHFT' pow='' age='anyValue' priority='N' shift='0' target='TEST0000001 TEST0000002'>\n" +
					    "        <container EQID='TEST0000004' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC=''" +
						"         ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' DWTS='0' ISGP='' GRAD='' RMRK=''/>\n" +
					    "        <position PPOS='331B16.A' refID='Y.MAIN:BG.331.16.A' type='from'/>\n" +
					    "        <position PPOS='' refID='Y.MAIN:...' type='to'/>\n" +
					    "      </job>\n" +
					    "    </work>\n" +
					    "    <displayMsg msgID='517'>Lifted rehandle(s) TEST0000003, TEST0000004</displayMsg>\n" +
					    "  </che>\n" +
                        "</message>";
			    String replacementXPath = "message/che/work/job/@age";
			    assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));
		    }

		    // Sets both rehandles down with action='C': TEST0000004 in AFT to 305A16.B and
		    // TEST0000003 in FWD to 305A16.A, listed in that order. The expected reply returns to
		    // FORM_EMPTY_TO_ORIGIN with DSTA E0AY and location 305A16.A, which is the FWD
		    // container's slot and not the slot of the first entry.
		    private void assertRehandleUnplannedPayload(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2630' formId='FORM_STRADDLE_REHANDLE_LIFT' MSID='8'>" +
					    "  <che CHID='720' action='C'>" +
					    "    <container EQID='TEST0000004' JPOS='AFT' >" +
					    "       <position PPOS='305A16.B'/>" +
					    "    </container> " +
					    "    <container EQID='TEST0000003' JPOS='FWD' >" +
					    "       <position PPOS='305A16.A'/>" +
					    "    </container>" +
					    "   </che>" +
					    "</message>";
			    Document actualMessage = sendRequest(inputMsg, inContext);
			    TestCase.assertNotNull(actualMessage);

			    // The twin jobs in this reply match those before the rehandle lift, so setting
			    // down the two unplanned containers must leave the dispatched twin still PLANNED.
			    String expectedMessage = "" +
					    "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
					    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0AY' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='305A16.A' locale='en_US' userID='1234'>" +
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
					    "    <work count='2' moveStage='PLANNED' planningIntent='TWIN'>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='FWD' PUTJPOS='FWD' />" +
					    "        <position PPOS='331A04.A' refID='Y.MAIN:AG.331.04.A' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
					    "        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
					    "      </job>" +
					    "      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
					    "        <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' QCAT='E' EQTP='2000' HGHT='2590' LOPR='MSK' TRKC='' ACRR='TRUCK' DCRR='TESTVSL' RLSE='' RFRT='' CCON='' ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='AFT' PUTJPOS='AFT' />" +
					    "        <position PPOS='331B04.B' refID='Y.MAIN:BG.331.04.B' AREA='331B' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
					    "        <position PPOS='305A16.A' refID='Y.MAIN:AG.305.16.A' AREA='305A' AREA_TYPE='YardRow' type='to' DOOR='Y'/>" +
					    "      </job>" +
					    "    </work>" +
					    "    <displayMsg msgID='0'>No Error</displayMsg>" +
					    "  </che>" +
					    "</message>";
			    String replacementXPath = "message/che/work/job/@age";
			    assertXmlSimilar(expectedMessage, actualMessage, Arrays.asList(replacementXPath), Arrays.asList("anyValue"));

                // The CHE is only looked up to assert that it exists.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);

                // rehandled containers are set down at the entered slots and no longer carried
                Container container3 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey3, inContext);
                assertNotNull(container3);

                // Each slot comes from the position child of that container's own element. So
                // TEST0000003, listed second, must be at 305A16.A, and TEST0000004, listed first,
                // at 305A16.B.
                String locSlot3 = container3.getPosition().getLocSlot();
                assertEquals("305A16.A", locSlot3);
                assertNull("no che should currently inventory container", container3.getInventoriedByChe());

                Container container4 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey4, inContext);
                assertNotNull(container4);
                String locSlot4 = container4.getPosition().getLocSlot();
                assertEquals("305A16.B", locSlot4);
                assertNull("no che should currently inventory container", container4.getInventoriedByChe());
            }

		    // Lifts the planned twin at its origins, FWD at 331A04.A and AFT at 331B04.B, with
		    // formId FORM_EMPTY_AT_ORIGIN. The reply is not compared; the drop step later checks
		    // the outcome.
		    private void assertLiftTwinContainers(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2630' formId='FORM_EMPTY_AT_ORIGIN' MSID='8'>" +
					    "  <che CHID='720' action='L' SPOS='T'>" +
					    "    <position PPOS='331A04.A' JPOS='FWD'  />" +
					    "    <position PPOS='331B04.B' JPOS='AFT' />" +
					    "  </che>" +
					    "</message>";
			    sendRequest(inputMsg, inContext);
		    }

		    // Reports arrival at row 303A, the destination row of the FWD container. The reply is
		    // not compared.
		    private void assertDriveLadenToRow(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
					    "  <che CHID='720' action='B'>" +
					    "    <position PPOS='303A'/>" +
					    "  </che>" +
					    "</message>";
			    sendRequest(inputMsg, inContext);
		    }

		    // Drops at 303A16.A in FWD and 305A16.A in AFT, matching the planned destinations. So,
		    // unlike the crossed drop in the mixed-payload test, each container ends at its
		    // planned slot.
		    private void assertDropTwinContainers(IEcn4Context inContext) throws Exception {
			    String inputMsg = "" +
					    "<message type='2630' formId='FORM_LADEN_AT_DEST' MSID='8'>" +
					    "  <che CHID='720' action='D'>" +
					    "    <position PPOS='303A16.A' JPOS='FWD'  />" +
					    "    <position PPOS='305A16.A' JPOS='AFT' />" +
					    "  </che>" +
					    "</message>";
			    String outputMsg = "" +
					    "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
					    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A16.A' locale='en_US' userID='1234'>" +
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
			    // The slots are read before the drop, and both containers must still be at their
			    // origins although the twin was lifted. The same references are checked again
			    // after the replies.
			    Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
			    assertNotNull(container1);
			    assertEquals("331A04.A", container1.getLocSlot());

			    Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
			    assertNotNull(container2);
			    assertEquals("331B04.B", container2.getLocSlot());

			    String replacementXPath = "message/che/work/job/@age";
			    // The drop reply and the reply to a bare 2609 request must both be FORM_IDLE, with
			    // location 303A16.A, the FWD slot of the drop.
			    assertMessageRequestResponse(inContext, inputMsg, outputMsg, "anyValue", replacementXPath);
			    assertMessageRequestResponse(inContext, "" +
							    "<message type='2609'  MSID='8'>" +
							    "  <che CHID='720'/>" +
							    "</message>",
					    "" +
							    "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
							    "  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Working' location='303A16.A' locale='en_US' userID='1234'>" +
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
							    "</message>",
					    "anyValue",
					    replacementXPath);


			    // TEST0000001 must be at 303A16.A and TEST0000002 at 305A16.A, the destinations
			    // given to prepareTwinWorkInstructions.
			    assertEquals("303A16.A", container1.getLocSlot());
			    assertEquals("305A16.A", container2.getLocSlot());

                // The job step must be IDLE after the twin drop, as in the other tests' final
                // checks.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
                assertNotNull(che);
                assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());
		    }
	    };
	    template.initAndExecute();
    }

    // Outer login step, reached only from the test whose anonymous class does not declare its own.
    // It sends the same FORM_LOGIN message as the local copies and does not inspect the reply.
    private void assertLogin(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                "      <pool name='UNASSIGNED'/>" +
                "    </user>" +
                "  </che>" +
                "</message>";
        sendRequest(inputMsg, inContext);
    }

    // Outer availability step, used by the MT heap test. Besides sending FORM_UNAVAILABLE with
    // AVAL='A', it checks that the CHE status is WORKING and that this request set its
    // available/unavailable time.
    private void assertBecomeAvailable(IEcn4Context inContext) throws Exception {
        String inputMsg = "" +
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                "  <che CHID='720'>" +
                "    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>";
        // The time is captured before sending so the stored time can be compared with it. Equal
        // times are also accepted, because Date holds only milliseconds and both can fall in the
        // same one.
        Date beforeBecomingAvailable = new Date();
        sendRequest(inputMsg, inContext);

        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
        // The stored time must not be earlier than the captured one. If the capture is at t, a
        // stamp at t or at t plus 5 ms passes, while a stamp set before t, such as one left by an
        // earlier step, fails.
        assertTrue("Avail/unvail time not updated after becoming available",
                beforeBecomingAvailable.before(ecState.getTimeAvailableUnavailable())
                        || beforeBecomingAvailable.equals(ecState.getTimeAvailableUnavailable()));
        // The stamp must also lie within the 1000 millisecond window that
        // WorkFlowTestUtil.isCurrTimeInDelta checks against the current time, which bounds the
        // other side of the check above.
        assertTrue("Avail/unvail time not within acceptable delta",
                WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeAvailableUnavailable(), 1000, TimeUnit.MILLISECONDS));
    }

    // Natural keys built from the equipment ids that appear as EQID in the XML messages. They are
    // instance fields that all four tests share through their anonymous classes. TEST0000004 is
    // created during setup by the two tests that use it.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
    // Fixed keys for the three work instructions. prepareTwinWorkInstructions and prepareMove are
    // given these holders, and the later lookups call getKey() on the same holders.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
}
