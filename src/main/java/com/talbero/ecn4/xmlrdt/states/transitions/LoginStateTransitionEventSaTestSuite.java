/*
 * Tests a login state-transition event by running it directly against the default cached test
 * configuration and then reading back the CHE it changed. Each test method builds an anonymous
 * CacheTemplate and starts it with initAndExecute. Its execute body parses a login XML message,
 * stores the message and the context as request attributes on the CHE state machine's state
 * context, calls perform with placeholder FROM and TO state ids, and then checks the CHE's login
 * name, program, pool, job step, status, login time and stored locale. The attributes must be set
 * before perform, because perform receives only the two state ids and that context.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.google.common.collect.Lists;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This class consists of unit test cases for the LoginStateTransitionEvent class.
 */
@Test(groups = {"xmlrdt2"})
public class LoginStateTransitionEventSaTestSuite extends Ecn4TestCase {

    /**
     * Test that che name is treated case insensitive
     */
    @Test
    public void testCheIsTreatedCaseInsensitive() {
        // The test body lives in execute, which receives the bootstrap whose context supplies
        // every lookup below; the template is started by initAndExecute at the end of the method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // The key "720" names the CHE under test, and the same key is used for the state
                // machine lookup and for the reload after perform, so both refer to one CHE.
                CheNaturalKey che720 = CheNaturalKey.get("720");

                // The login message names the CHE by CHID, the user by LOGN and the pool by name;
                // the assertions below expect LOGN '1234' as the login name and 'UNASSIGNED' as
                // the pool, with no PASS attribute given.
                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='720' SPOS='T'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>";

                // The raw XML string is parsed once here and later wrapped in an
                // XmlRdtMessageWrapper for the state context.
                XmlRdtMessage message = XmlRdtMessage.create(xml);
                // Captured before perform so the login time written by the event can be checked to
                // be no earlier than this instant.
                Date beforeLoginAttempt = new Date();

                // Create a StateContext with required attributes
                LoginStateTransitionEvent loginEvent = new LoginStateTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                // The state machine is fetched per CHE key, and its state context is the object
                // handed to perform, so request attributes set on it reach the event.
                StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
                IStateContext stateContext = stateMachine.getStateContext();
                // MESSAGE holds the wrapped XML and CONTEXT the live context; perform gets only
                // the state ids and this state context, so both must be set before the call.
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);


                // FROM and TO are placeholder state ids; the checks that follow look only at the
                // CHE's stored data, not at any state change.
                loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                // Validate the results
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
                // The CHE is fetched by natural key only after perform and must exist for the
                // state checks to run.
                assertNotNull(che);

                CheECState ecState = che.getECState();
                // With LOGN='1234' and PGRM='CHE' in the message, the expected login name is
                // "1234" and the program OPERATOR; straight after login the job step is expected
                // IDLE and the status UNAVAILABLE.
                assertEquals("1234", ecState.getLoginName());
                assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                assertEquals("UNASSIGNED", che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

                // Date.before is strict, so equality is accepted separately; a login time stored
                // in the same millisecond as beforeLoginAttempt still passes.
                assertTrue("Login time not updated after login", beforeLoginAttempt.before(ecState.getTimeLogInOut()) ||
                                                                 beforeLoginAttempt.equals(ecState.getTimeLogInOut())
                );
                // A second check on the same timestamp: the helper is given the stored login time
                // and a 1000 ms window measured against the current time.
                assertTrue(
                        "Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS)
                );

            }
        };

        // Starts the template, which runs the execute body above under TestConfiguration.DEFAULT.
        template.initAndExecute();
    }

    /**
     * Test that a user can login to CHE with valid password
     */
    @Test
    public void testEcUserLoginWithValidPassword() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey che720 = CheNaturalKey.get("720");

                // Same login as the first test but with PASS='1234', equal to the login name; this
                // pair is expected to be accepted and every later check matches the first test.
                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='720' SPOS='T'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='1234' >\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>";

                XmlRdtMessage message = XmlRdtMessage.create(xml);
                Date beforeLoginAttempt = new Date();

                // Create a StateContext with required attributes
                LoginStateTransitionEvent loginEvent = new LoginStateTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);


                loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                // Validate the results
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
                assertNotNull(che);

                CheECState ecState = che.getECState();
                assertEquals("1234", ecState.getLoginName());
                assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                assertEquals("UNASSIGNED", che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

                assertTrue("Login time not updated after login", beforeLoginAttempt.before(ecState.getTimeLogInOut()) ||
                                                                 beforeLoginAttempt.equals(ecState.getTimeLogInOut())
                );
                assertTrue(
                        "Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS)
                );

            }
        };
        // Runs the valid-password scenario through the template.
        template.initAndExecute();
    }


    /**
     * Test that a user attempting to login with invalid password should fail.
     */
    @Test
    public void testEcUserLoginWithInvalidPassword() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                // Uses CHE "150" instead of "720"; both the state machine and the reload below use
                // this key.
                CheNaturalKey che150 = CheNaturalKey.get("150");

                // PASS='abcd' differs from LOGN='1234'; the expected outcome is an exception whose
                // message contains "Invalid password for user '1234'".
                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='150' SPOS='T'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='abcd' >\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>";

                XmlRdtMessage message = XmlRdtMessage.create(xml);

                // Create a StateContext with required attributes
                LoginStateTransitionEvent loginEvent = new LoginStateTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(che150);
                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                // Taken after setup and just before perform; the final check asserts that the
                // stored login time is not after this instant.
                Date beforeLoginAttempt = new Date();

                // Only XmlRdtStateTransitionException is caught and its message checked; any other
                // exception from perform ends the test.
                try {
                    loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
                } catch (XmlRdtStateTransitionException ex) {
                    assertContains("Invalid password for user '1234'", ex.getMessage());
                }


                // Validate the results
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che150, context);
                assertNotNull(che);

                CheECState ecState = che.getECState();
                // After the rejected login the CHE must not carry user "1234" or the OPERATOR
                // program.
                assertNotEquals("1234", ecState.getLoginName());
                assertNotEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());

                // Because before() is strict, a login time equal to beforeLoginAttempt would still
                // pass this check.
                assertFalse("Login time should not be updated on failed login", beforeLoginAttempt.before(ecState.getTimeLogInOut()));
            }
        };
        // Runs the invalid-password scenario through the template.
        template.initAndExecute();
    }

    /**
     * Test that a user can login to CHE with a locale.
     */
    @Test
    public void testCheLoginWithLocale() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey che720 = CheNaturalKey.get("720");

                // The che element carries locale='en_US_WIN'; the last assertion expects that
                // exact string as the CHE's LOCALE state attribute.
                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='720' SPOS='T' locale='en_US_WIN'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>";

                XmlRdtMessage message = XmlRdtMessage.create(xml);
                Date beforeLoginAttempt = new Date();

                // Create a StateContext with required attributes
                LoginStateTransitionEvent loginEvent = new LoginStateTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);


                loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                // Validate the results
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
                assertNotNull(che);

                CheECState ecState = che.getECState();
                assertEquals("1234", ecState.getLoginName());
                assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                assertEquals("UNASSIGNED", che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());

                assertTrue("Login time not updated after login", beforeLoginAttempt.before(ecState.getTimeLogInOut()) ||
                                                                 beforeLoginAttempt.equals(ecState.getTimeLogInOut())
                );

                assertTrue(
                        "Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS)
                );

                // The locale is read from the CHE's state attributes by natural key, not from
                // CheECState, and compared through toString().
                assertEquals("en_US_WIN", XmlRdtHelper.getStateAttribute(
                        che.getNaturalKey(), StateAttributeKey.LOCALE, context).toString());


            }
        };
        // Runs the locale scenario through the template.
        template.initAndExecute();
    }

    /**
     * Test that a user can login to CHE with out locale.
     */
    @Test
    public void testCheLoginWithNoLocaleSpecified() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey che720 = CheNaturalKey.get("720");

                // Same message as the first test, without a locale attribute, so the LOCALE check
                // at the end sees the value stored when the message gives none.
                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='720' SPOS='T'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>";

                XmlRdtMessage message = XmlRdtMessage.create(xml);
                Date beforeLoginAttempt = new Date();

                // Create a StateContext with required attributes
                LoginStateTransitionEvent loginEvent = new LoginStateTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);


                loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                // Validate the results
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
                assertNotNull(che);

                CheECState ecState = che.getECState();
                assertEquals("1234", ecState.getLoginName());
                assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                assertEquals("UNASSIGNED", che.getPool().getName());
                assertEquals(JobStepStatus.IDLE, ecState.getJobStepStateEnum());
                assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());


                // The formatter prints both times to the millisecond inside the failure message,
                // so a failed ordering check shows the two values side by side.
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss,SSS");
                assertTrue(
                        String.format("Login time not updated after login. Before Login Time %s Time Log out %s",
                                dateFormat.format(beforeLoginAttempt), dateFormat.format(ecState.getTimeLogInOut())
                        ),
                        beforeLoginAttempt.before(ecState.getTimeLogInOut()) ||
                        beforeLoginAttempt.equals(ecState.getTimeLogInOut())
                );

                assertTrue(
                        "Login time not within acceptable delta", WorkFlowTestUtil.isCurrTimeInDelta(ecState.getTimeLogInOut(), 1000, TimeUnit.MILLISECONDS)
                );

                // With no locale in the message, the stored LOCALE is expected to be "en_US".
                assertEquals("en_US",
                        XmlRdtHelper.getStateAttribute(
                                che.getNaturalKey(), StateAttributeKey.LOCALE, context).toString()
                );
            }
        };
        // Runs the no-locale scenario through the template.
        template.initAndExecute();
    }


    /**
     * Test that login is refused for unsupported CHE kinds and allowed for supported ones.
     */
    @Test
    public void testLoginSupportedCheKinds() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                CheNaturalKey che720 = CheNaturalKey.get("720");

                // The CHE is loaded before any login so its kind can be overwritten on this object
                // for each iteration below.
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(che720, context);
                assertNotNull(che);

                // LOGN and PASS are both '1234', the pair accepted in the valid-password test, so
                // across iterations only the CHE kind varies.
                String xml = "<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='720' SPOS='T'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='1234' >\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>";

                XmlRdtMessage message = XmlRdtMessage.create(xml);

                // Create a StateContext with required attributes
                LoginStateTransitionEvent loginEvent = new LoginStateTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(che720);
                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);


                // Exactly these eight kinds are expected to allow login.
                Collection<CheKind> cheKindsAllowed = EnumSet.of(
                        CheKind.FORK, CheKind.RMG, CheKind.RTG, CheKind.STRAD, CheKind.TRUCK,
                        CheKind.REACHSTACKER, CheKind.WSVGC, CheKind.CLERK
                );
                // Every CheKind not in the allowed set, computed as all enum values minus the
                // allowed ones; a kind added to the enum lands here unless it is also added to the
                // set above.
                List<CheKind> notSupportedCheKinds = Lists.newArrayList(CheKind.values());
                notSupportedCheKinds.removeAll(cheKindsAllowed);

                for (CheKind cheKind : notSupportedCheKinds) {
                    // Writes the kind's ordinal, widened to long, into the CHE's _cheKind field,
                    // so the stored value depends on the enum's declaration order.
                    Ecn4Util.setValue(che, "_cheKind", (long) cheKind.ordinal());
                    try {
                        // The same state context, holding the same message, is reused for every
                        // kind.
                        loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
                        assertNull(che.getCheECState().getLoginName());
                        // fail throws AssertionError, which the catch below does not intercept, so
                        // a login accepted for an unsupported kind fails the test.
                        fail(String.format("Login should not allowed for for CheKind: %s", cheKind.getXmlRdtString()));
                    } catch (XmlRdtStateTransitionException inE) {
                        //attempt to Login with a CHE of unsupported kind should fail.
                        XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.INVALID_CHE_KIND_LOGIN, null, che.getCheKindEnum().name(), true);
                        // The expected text is the description of an INVALID_CHE_KIND_LOGIN error
                        // built from the CHE's current kind name, and it must equal the exception
                        // message exactly, not just be contained in it.
                        assertEquals(xmlRdtError.getDescription(), inE.getMessage());
                    }
                }

                // For each of these CheKinds, Login should be allowed.
                for (CheKind cheKind : cheKindsAllowed) {
                    // Same field write as in the loop above; here each perform must succeed and
                    // leave a non-null login name.
                    Ecn4Util.setValue(che, "_cheKind", (long) cheKind.ordinal());
                    loginEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
                    assertNotNull(che.getCheECState().getLoginName());
                }


            }
        };
        // Runs the CHE-kind scenario through the template.
        template.initAndExecute();
    }

}
