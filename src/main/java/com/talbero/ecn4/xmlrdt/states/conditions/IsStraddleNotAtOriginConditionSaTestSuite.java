/*
 * Tests whether IsStraddleNotAtOriginCondition returns true for che 720 once that che holds a yard
 * job and reports a position other than the job's origin. The single test runs inside an anonymous
 * CacheTemplate. Its execute method first prepares two containers. It then calls three private
 * helpers in a fixed order, each sending XML requests and comparing the replies. Finally it loads
 * a request message and the context into the che's state context and applies the condition. The
 * container keys and the work-instruction key holder are instance fields, reached from the
 * anonymous template and its nested read action through the outer-class reference.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.VisitState;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import static junit.framework.TestCase.assertEquals;
import static junit.framework.TestCase.assertNotNull;
import static junit.framework.TestCase.assertTrue;

import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = "xmlrdt2")
public final class IsStraddleNotAtOriginConditionSaTestSuite
	extends AbstractXmlRdtCommandFormIdTest {

	/**
	 * All assertions run inside the template's execute method, so any failure surfaces from the
	 * initAndExecute call at the end of this method.
	 */
	@Test
	public void testStraddleIsNotAtOriginCondition() {

		// The template is built with TestConfiguration.DEFAULT, and the bootstrap it supplies is
		// the only source of the context used below.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {

				final IEcn4Context context = inBootstrap.getContext();

				// Every message in this test uses CHID='720', so this key must match those strings
				// for the state machine and the che lookup to refer to the same equipment.
				final CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");

				// Sets up the move for the first container from 331A04.C to 303A16.A under the
				// first work-instruction key holder. These two positions reappear as the 'from'
				// and 'to' positions of the expected job in assertReceiveJob.
				WorkFlowTestUtil.prepareMove(IsStraddleNotAtOriginConditionSaTestSuite.this._containerNaturalKey1, "331A04.C", IsStraddleNotAtOriginConditionSaTestSuite.this._workInstructionKeyHolder1, "303A16.A", context);
				// The second container must exist before its position and visit state are changed
				// below.
				final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(IsStraddleNotAtOriginConditionSaTestSuite.this._containerNaturalKey2, context);
				assertNotNull(container);
				// Places the second container in slot 331A04.C, the same slot as the first
				// container's move origin.
				final Map<MetafieldId, ?> updatePostion = Collections.singletonMap(ContainerPositionBizMetafield.LOC_SLOT, "331A04.C");
				DomainModelTestUtil.update(container.getContainerPosition(), updatePostion, inBootstrap.getContext());
				// VISIT_STATE is written as the ordinal of VISIT_RETIRED cast to long, so
				// reordering the VisitState constants would change the value stored.
				final Map<MetafieldId, ?> updateValueRetired = Collections.singletonMap(ContainerArgoBizMetafield.VISIT_STATE, (long) VisitState.VISIT_RETIRED.ordinal());
				DomainModelTestUtil.update(container, updateValueRetired, inBootstrap.getContext());

				// Order matters: login leaves the che on FORM_UNAVAILABLE, becoming available
				// moves it to FORM_IDLE, and only then does dispatch produce FORM_EMPTY_TO_ORIGIN.
				// Each helper's expected replies assume the form the previous helper left.
				assertLogin(context);
				assertBecomeAvailable(context);
				assertReceiveJob(context);

				// The che reports PPOS 303A16.A, the job's 'to' position, rather than its 'from'
				// position 331A04.C. This is the situation in which the condition is expected to
				// return true.
				final String inputMsg = "<message type='2635' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='720' action='B'>" +
						"    <position PPOS='303A16.A'/>" +
						"  </che>" +
						"</message>";
				final XmlRdtMessage message = XmlRdtMessage.create(inputMsg);

				final IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				// The state machine is looked up per che, so the attributes set below belong to
				// che 720 only.
				final StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);

				final IStateContext stateContext = stateMachine.getStateContext();
				// The condition receives only the state context, so both the message and the
				// context are stored as request attributes before it is applied.
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

				final IsStraddleNotAtOriginCondition straddleCondition = new IsStraddleNotAtOriginCondition();
				// The FROM and TO state ids are created here only to fill the call's source and
				// target arguments.
				final boolean success = straddleCondition.applyCondition(StateId.get("FROM"), StateId.get("TO"), stateContext);
				// The failure message includes the returned value, so a false result is visible in
				// the report.
				assertTrue("Che is not at Origin is:" + success, success);

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
				assertNotNull(che);

				// Also checks that the che is of kind STRAD, matching equipType='STRAD' in every
				// reply above.
				final CheKind cheKind = che.getCheKindEnum();
				assertEquals("Che is not at Origin", CheKind.STRAD, cheKind);

			}

			// Logs che 720 in with AVAL='L' into pool UNASSIGNED and expects FORM_UNAVAILABLE with
			// status 'Unavail'. A bare type 2609 request then expects the identical reply, showing
			// the che stays on that form.
			private void assertLogin(final IEcn4Context inContext) throws JDOMException, SAXException, IOException {

				String inputMsg;
				String outputMsg;

				inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";

				outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31'  twinCapable='N' status='Unavail' locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponse(inContext, inputMsg, outputMsg);

				// A type 2609 request carries only the CHID, and its expected reply repeats the
				// login reply word for word.
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";

				outputMsg = "<message formId='FORM_UNAVAILABLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31'  twinCapable='N' status='Unavail' locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
			}

			// Sends AVAL='A' from FORM_UNAVAILABLE and expects FORM_IDLE with status 'Working'. A
			// following 2609 request expects the same FORM_IDLE reply.
			private void assertBecomeAvailable(final IEcn4Context inContext) throws JDOMException, SAXException, IOException {

				String inputMsg;
				String outputMsg;

				inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='720'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'/>" +
						"  </che>" +
						"</message>";

				outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31'  twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponse(inContext, inputMsg, outputMsg);

				// Repeats the bare 2609 request to confirm the che is still on FORM_IDLE before a
				// job is dispatched.
				inputMsg = "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>";

				outputMsg = "<message formId='FORM_IDLE' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31'  twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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

				assertMessageRequestResponse(inContext, inputMsg, outputMsg);
			}

			// Sets the drive direction on the job's point of work, then dispatches the job to che
			// 720 and checks both the pushed form and the reply to a later 2609 request. Finally
			// it confirms that che 720 is recorded for fetch, put and carry.
			private void assertReceiveJob(final IEcn4Context inContext)
					throws Ecn4Exception, JDOMException, SAXException, IOException {

				final String outputMsgPush;
				final String outputMsgPing;

				// The pushed form has ack='N' and MSID='-1'. Apart from those two attributes it
				// matches the ping reply below, including DSTA='E0TY' and the job from 331A04.C to
				// 303A16.A.
				outputMsgPush = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='N' MSID='-1'>" +
						"  <che CHID='720' equipType='STRAD'  MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31'  twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
						"    <work count='1' moveStage='PLANNED' planningIntent='SINGLE' driveDirection='NORTH EAST SOUTH WEST' >" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' QCAT='E' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				// The reply to the 2609 request has ack='Y' and echoes the request's MSID='8'.
				outputMsgPing = "<message formId='FORM_EMPTY_TO_ORIGIN' ack='Y' MSID='8'>" +
						"  <che CHID='720' equipType='STRAD' MTEU='2' DSTA='E0TY' OPMD='SELF_COMPLETE' APOW='K31'  twinCapable='N' status='Working' locale='en_US' userID='1234'>" +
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
						"    <work count='1' moveStage='PLANNED' planningIntent='SINGLE' driveDirection='NORTH EAST SOUTH WEST' >" +
						"      <job MVKD='YARD' pow='UNASSIGNED' age='anyValue' priority='N' shift='0' moveStage='PLANNED'>" +
						"        <container EQID='TEST0000001' EQTP='2000' LNTH='20' HGHT='2590' QWGT='30000' MNRS='' LOPR='MSK' TRKC=''" +
						"          ACRR='TRUCK' DCRR='TESTVSL' QCAT='E' RLSE='' RFRT='' CCON=''  ISHZ='N' ISGP='' GRAD='' RMRK='' DWTS='0' JPOS='CTR' PUTJPOS='CTR' />" +
						"        <position PPOS='331A04.C' refID='Y.MAIN:AG.331.04.C' AREA='331A' AREA_TYPE='YardRow' type='from' DOOR='A' />" +
						"        <position PPOS='303A16.A' refID='Y.MAIN:AG.303.16.A' AREA='303A' AREA_TYPE='YardRow' type='to' DOOR='Y' />" +
						"      </job>" +
						"    </work>" +
						"    <displayMsg msgID='0'>No Error</displayMsg>" +
						"  </che>" +
						"</message>";

				//Update WorkItem with DRIVE direction
				final AbstractReadAction<Void> action = new AbstractReadAction<Void>(inContext) {

					// Runs inside a read action on the given context and reuses the same key
					// holder as prepareMove, so it reaches the work instruction created there.
					@Override
					protected void run(final ActionResult<Void> inResult) {
						final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, IsStraddleNotAtOriginConditionSaTestSuite.this._workInstructionKeyHolder1.getKey(), inContext);
						assertNotNull(workInstruction);
						final PointOfWork pow = workInstruction.getCurrentPow(inContext);
						assertNotNull(pow);
						// Writes the field _powDriveDirection by name through Ecn4Util.setValue.
						// Its value must equal the driveDirection attribute in both expected
						// messages, or the comparisons fail.
						Ecn4Util.setValue(pow, "_powDriveDirection", "NORTH EAST SOUTH WEST");
					}
				};

				final ActionResult<Void> actionResult = action.execute();
				// The action's result is checked with throwExceptionIfExists before dispatch, so
				// dispatch is only attempted if that call returns normally.
				actionResult.throwExceptionIfExists();
				// Passes the single work-instruction key holder as the work to dispatch, along
				// with the expected push, the 2609 request and the expected ping reply.
				assertFormAfterDispatch(CheNaturalKey.get("720"), Arrays.asList(new IKeyHolder[]{IsStraddleNotAtOriginConditionSaTestSuite.this._workInstructionKeyHolder1}), outputMsgPush, "<message type='2609'  MSID='8'>" +
						"  <che CHID='720'/>" +
						"</message>", outputMsgPing, inContext);

				// The work instruction is reloaded after dispatch so that its work execution
				// reflects the che assignment.
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, IsStraddleNotAtOriginConditionSaTestSuite.this._workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);
				final WorkExecution workExecution = workInstruction.getWorkExecution();
				// All three che names must be '720', meaning the same che is recorded as fetching,
				// putting and carrying.
				assertEquals("720", workExecution.getFetchCheName());
				assertEquals("720", workExecution.getPutCheName());
				assertEquals("720", workExecution.getCarryCheName());
			}
		};
		// Runs the setup and then execute, so everything above happens during this call.
		template.initAndExecute();
	}

	/**
	 * The first container is the one moved under _workInstructionKeyHolder1, and its EQID
	 * 'TEST0000001' appears in the expected job messages.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * The second container is only repositioned and retired in execute and is never part of the
	 * dispatched work.
	 */
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	/**
	 * This one key holder is shared by prepareMove, the read action, the dispatch check and the
	 * final lookup, so all of them address the same work instruction.
	 */
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
