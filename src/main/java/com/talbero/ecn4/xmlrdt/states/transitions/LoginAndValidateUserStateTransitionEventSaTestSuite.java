/*
 * TestNG tests in group "xmlrdt2" run LoginAndValidateUserStateTransitionEvent against Che state
 * machines and then check each Che's EC state. Each test builds a CacheTemplate for the
 * LOGIN_VALIDATE_UNIT_TEST configuration and takes the IEcn4Context from its bootstrap. Every
 * login follows the same path: build an XML login message, get the Che's StateMachine from the
 * IXmlRdtManager, and put the message and context on its state context as MESSAGE and CONTEXT
 * request attributes. perform is then called with that state context, and the Che is read back to
 * assert login name, program type, pool, job step, status and timestamps. The three scenarios are
 * a second Che for a logged-in user, the same after resetting the first Che, and a repeat login on
 * the same Che.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.ResetOperations;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class LoginAndValidateUserStateTransitionEventSaTestSuite extends Ecn4TestCase {

	/**
     * This test covers the following scenario
     * Prerq: Operator 1234 is available (not logged in).
     * 1. Operator 1234 logs in to Che 720
     * 2. Operator 1234 logs in to Che 714
     *
     * Result:
     * Login to Che 720 is successful
     * Login to Che 714 should fail
     *
     */
	@Test public void testLoginSameUserDifferentChe() {
		// The test body lives in an anonymous CacheTemplate subclass, so every assertion below
		// runs inside execute with the bootstrap the template supplies.
		CacheTemplate template = new CacheTemplate(TestConfiguration.LOGIN_VALIDATE_UNIT_TEST) {
			@Override protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
				// The login message names Che 720 in CHID, user 1234 in LOGN and the pool
				// UNASSIGNED, which the assertions below expect back on the Che.
				XmlRdtMessage message = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n  <che CHID='720' SPOS='T'>\n    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n      <pool name='UNASSIGNED'/>\n    </user>\n  </che>\n</message>");
				// Taken before the event is created and performed, so a login timestamp written by
				// perform can only be equal to or later than this value.
				Date beforeLoginAttemptTime = new Date();
				LoginAndValidateUserStateTransitionEvent loginEvent = new LoginAndValidateUserStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				// The state machine is looked up by the same natural key used in the message, so
				// its state context belongs to Che 720.
				StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
				IStateContext stateContext = stateMachine.getStateContext();
				// Both request attributes are set on the state context before perform, which
				// receives that same context as its third argument.
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				// The FROM and TO state ids are fixed labels; the test checks the outcome through
				// the domain object, not through the state ids.
				loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
				// The Che is fetched again by natural key after perform, so the assertions read
				// the state the event stored rather than an earlier reference.
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				// A successful login is expected to set the login name to 1234, the program type
				// to OPERATOR, the pool from the message, the job step to IDLE and the Che status
				// to UNAVAILABLE.
				TestCase.assertEquals("1234", ecState.getLoginName());
				TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
				TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
				// The pattern keeps only the time of day with milliseconds, such as 14:05:09,042;
				// it is used only to make failure messages readable.
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
				String sBeforeLoginAttemptTime = dateFormat.format(beforeLoginAttemptTime);
				Date afterLoginAttemptTime = ecState.getTimeLogInOut();
				String sAfterLoginAttempTime = dateFormat.format(afterLoginAttemptTime);
				// Passes when the stored login time is not earlier than the time taken before the
				// attempt; for example 10:00:00,100 before and 10:00:00,100 stored passes, while
				// 10:00:00,099 stored fails.
				TestCase.assertTrue(String.format("Login time %s not updated after login %s", sBeforeLoginAttemptTime, sAfterLoginAttempTime),
						WorkFlowTestUtil.isTimeBeforeOrEqual(beforeLoginAttemptTime, afterLoginAttemptTime));
				// Also bounds the stored time from the other side by passing 1000 milliseconds as
				// the allowed delta to the helper.
				TestCase.assertTrue("Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));
				//========================================================================
				//Login to second Che with the same User Id
				//========================================================================
				CheNaturalKey che714 = CheNaturalKey.get("714");
				// Same content as the first message except CHID, so the only difference from the
				// first login is the target Che 714.
				XmlRdtMessage message2 = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n  <che CHID='714' SPOS='T'>\n    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n      <pool name='UNASSIGNED'/>\n    </user>\n  </che>\n</message>");
				LoginAndValidateUserStateTransitionEvent loginEvent2 = new LoginAndValidateUserStateTransitionEvent();
				// A separate state machine and state context for Che 714; nothing from Che 720's
				// context is reused.
				StateMachine stateMachine2 = xmlRdtManager.getStateMachine(che714);
				IStateContext stateContext2 = stateMachine2.getStateContext();
				stateContext2.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message2));
				stateContext2.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				//LoginAttemptTime before second login
				Date beforeLoginAttempt2 = new Date();
				// If perform throws XmlRdtStateTransitionException, its message must name user
				// 1234 and Che 720; if perform returns normally the catch is skipped and the state
				// checks below decide the result, and any other exception leaves execute.
				try {
					loginEvent2.perform(StateId.get("FROM"), StateId.get("TO"), stateContext2);
                } catch (XmlRdtStateTransitionException ex) {
                    //Verify whether user already logged in message is displayed.
                    assertContains("User 1234 is logged in as Che 720", ex.getMessage());
                }
				// Che 714 is read back whether or not an exception was thrown, so its state can be
				// checked after the rejected attempt.
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che714, context);
				TestCase.assertNotNull(che2);
				CheECState ecState2 = che2.getECState();

                //Since the login attempt failed current active login user name remain blank
				TestCase.assertEquals("", ecState2.getLoginName());
				// The rejected login must not leave Che 714 in the OPERATOR program.
				assertNotEquals(XmlRdtProgramType.OPERATOR, ecState2.getInProgramEnum());
                //Validate login timestamp is not updated if login failed cause for another login
                if (ecState2.getTimeLogInOut() !=null) {
                    // Runs only when a timestamp exists; with 10:00:01,000 taken before the
                    // attempt, a stored 10:00:00,500 or 10:00:01,000 passes and 10:00:01,001
                    // fails.
                    TestCase.assertFalse("Login timestamp should not be updated on failed login", beforeLoginAttempt2.before(ecState2.getTimeLogInOut()));
                }
			}
		};
		// initAndExecute is the only call that starts the template, so none of the steps in
		// execute run until this line.
		template.initAndExecute();
	}

	/**
	 * This test covers the following scenario
	 * Prerq: Operator 1234 is available (not logged in).
	 * 1. Operator 1234 logs in to Che 720
	 * 2. Reset Che 720
	 * 3. Operator 1234 logs in to Che 714
	 * Result:
	 * Login  to Che 720 should succeed
	 * Operator 1234 can now login to Che 714
	 * 
	 */
	@Test public void testLoginSameUserDifferentCheResetHandler() {
		// Same setup as the first test; the difference is a reset of Che 720 before the second
		// login.
		CacheTemplate template = new CacheTemplate(TestConfiguration.LOGIN_VALIDATE_UNIT_TEST) {
			@Override protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				CheNaturalKey che720 = CheNaturalKey.get("720");
				XmlRdtMessage message = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n  <che CHID='720' SPOS='T'>\n    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n      <pool name='UNASSIGNED'/>\n    </user>\n  </che>\n</message>");
				// Compared at the next assertions with before-or-equal, so a timestamp written in
				// the same millisecond still passes.
				Date beforeLoginAttempt = new Date();
				LoginAndValidateUserStateTransitionEvent loginEvent = new LoginAndValidateUserStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals("1234", ecState.getLoginName());
				TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
				TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
				TestCase.assertTrue("Login time not updated after login", beforeLoginAttempt.before(ecState.getTimeLogInOut()) || beforeLoginAttempt.equals(ecState.getTimeLogInOut()));
				TestCase.assertTrue("Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));
				//========================================================================
				//Login to second Che with the same User Id
				//========================================================================
				CheNaturalKey che714 = CheNaturalKey.get("714");
				XmlRdtMessage message2 = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n  <che CHID='714' SPOS='T'>\n    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n      <pool name='UNASSIGNED'/>\n    </user>\n  </che>\n</message>");
				// Taken before the reset, so it is no later than beforeResetChe and the second
				// login's timestamp must follow both.
				Date beforeLoginAttempt2 = new Date();
				LoginAndValidateUserStateTransitionEvent loginEvent2 = new LoginAndValidateUserStateTransitionEvent();
				StateMachine stateMachine2 = xmlRdtManager.getStateMachine(che714);
				IStateContext stateContext2 = stateMachine2.getStateContext();
				stateContext2.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message2));
				stateContext2.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				//Time to reset Che Abort
				Date beforeResetChe = new Date();
				// The reset is applied to the Che object fetched after the first login, after Che
				// 714's context is prepared but before its login is performed.
				ResetOperations resetOperations = new ResetOperations(context);
				// ABORT is the reset style and an empty ImmutableList is passed as the third
				// argument; the order matters because the second login must see user 1234 freed
				// from Che 720.
				resetOperations.resetChe(che, CheResetStyle.ABORT, ImmutableList.of());
				// Unlike the first test there is no try block, so an
				// XmlRdtStateTransitionException here fails the test.
				loginEvent2.perform(StateId.get("FROM"), StateId.get("TO"), stateContext2);
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che714, context);
				TestCase.assertNotNull(che2);
				CheECState ecState2 = che2.getECState();
				TestCase.assertEquals("1234", ecState2.getLoginName());
				TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState2.getInProgramEnum());
				TestCase.assertEquals("UNASSIGNED", che2.getPool().getName());
				TestCase.assertEquals(JobStepStatus.IDLE, ecState2.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState2.getCheStatusEnum());
				// compareTo <= 0 is the same before-or-equal rule as the other timestamp checks.
				TestCase.assertTrue("Login time not updated after login", beforeLoginAttempt2.compareTo(ecState2.getTimeLogInOut()) <= 0);
				TestCase.assertTrue("Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState2.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));
				// Che 720 is fetched again so the checks see its state after both the reset and
				// the second login.
				Che cheAfterReset = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
				TestCase.assertNotNull(cheAfterReset);
				CheECState postResetEcState = cheAfterReset.getECState();
				//The reset Che no longer has an active login user
				TestCase.assertEquals("", postResetEcState.getLoginName());
				// After the reset, Che 720 must no longer be in the OPERATOR program.
				assertNotEquals(XmlRdtProgramType.OPERATOR, postResetEcState.getInProgramEnum());
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
				// The reset must write a logout time no earlier than beforeResetChe; both times
				// are formatted only for the failure message.
				TestCase.assertTrue(String.format("Reset che should update logout time. Before Reset %s Time Log out %s", dateFormat.format(beforeResetChe), dateFormat.format(postResetEcState.getTimeLogInOut())),
						beforeResetChe.before(postResetEcState.getTimeLogInOut()) || beforeResetChe.equals(postResetEcState.getTimeLogInOut()));
			}
		};
		// Starts the template for the reset scenario.
		template.initAndExecute();
	}

	/**
	 * This test covers the following scenario
	 * Prerq: Operator 1234 is available (not logged in).
	 * 1. Operator 1234 logs in to Che 720
	 * 2. Operator 1234 logs in to Che 720
	 * Result:
	 * Login  to Che 720 should succeed
	 *
	 */
	@Test public void testLoginSameUserSameChe() {
		// Same setup as the first test, but the second login targets the Che that user 1234 is
		// already logged in to.
		CacheTemplate template = new CacheTemplate(TestConfiguration.LOGIN_VALIDATE_UNIT_TEST) {
			@Override protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				CheNaturalKey che720 = CheNaturalKey.get("720");
				XmlRdtMessage message = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n  <che CHID='720' SPOS='T'>\n    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n      <pool name='UNASSIGNED'/>\n    </user>\n  </che>\n</message>");
				Date beforeLoginAttempt = new Date();
				LoginAndValidateUserStateTransitionEvent loginEvent = new LoginAndValidateUserStateTransitionEvent();
				IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
				StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
				IStateContext stateContext = stateMachine.getStateContext();
				stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
				stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
				TestCase.assertNotNull(che);
				CheECState ecState = che.getECState();
				TestCase.assertEquals("1234", ecState.getLoginName());
				TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
				TestCase.assertEquals("UNASSIGNED", che.getPool().getName());
				TestCase.assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
				TestCase.assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
				SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
				TestCase.assertTrue(String.format("Login time not updated after login. Before Login Time %s Time Log out %s", dateFormat.format(beforeLoginAttempt), dateFormat.format(ecState.getTimeLogInOut())),
						beforeLoginAttempt.before(ecState.getTimeLogInOut()) || beforeLoginAttempt.equals(ecState.getTimeLogInOut()));
				TestCase.assertTrue("Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));

				//========================================================================
				//Login to the same Che which already logged in with same user
				//========================================================================
				XmlRdtMessage message2 = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n  <che CHID='720' SPOS='T'>\n    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n      <pool name='UNASSIGNED'/>\n    </user>\n  </che>\n</message>");
				// Taken just before the repeat login; the checks below compare it with the stored
				// login time.
				Date beforeLoginAttempt2 = new Date();
				LoginAndValidateUserStateTransitionEvent loginEvent2 = new LoginAndValidateUserStateTransitionEvent();
				// The manager is asked again for Che 720's state machine, and the message and
				// context are set again on its state context before the second perform.
				StateMachine stateMachine2 = xmlRdtManager.getStateMachine(che720);
				IStateContext stateContext2 = stateMachine2.getStateContext();
				stateContext2.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message2));
				stateContext2.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
				// No try block here, so the repeat login on the same Che must complete without an
				// exception.
				loginEvent2.perform(StateId.get("FROM"), StateId.get("TO"), stateContext2);
				Che che2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
				TestCase.assertNotNull(che2);
				CheECState ecState2 = che2.getECState();
				// After the repeat login the Che must still show user 1234 in the OPERATOR
				// program.
				TestCase.assertEquals("1234", ecState2.getLoginName());
				TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState2.getInProgramEnum());
				TestCase.assertTrue(String.format("Login time not updated after login. Before Login Time %s Time Log out %s", dateFormat.format(beforeLoginAttempt2), dateFormat.format(ecState.getTimeLogInOut())),
						beforeLoginAttempt2.before(ecState.getTimeLogInOut()) || beforeLoginAttempt2.equals(ecState.getTimeLogInOut()));
				// The stored time of the re-read Che must again fall within the 1000 millisecond
				// delta.
				TestCase.assertTrue("Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState2.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS));
			}
		};
		// Starts the template for the same-Che scenario.
		template.initAndExecute();
	}
}
