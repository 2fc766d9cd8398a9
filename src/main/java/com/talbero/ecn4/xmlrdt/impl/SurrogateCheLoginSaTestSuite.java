/*
 * Drives surrogate login scenarios between two Che records: one is set up as a clerk that logs in
 * and then selects the other, an RMG set to require a handler. Each test builds a CacheTemplate
 * whose execute method first rewrites the kind and operating mode of both Che records. It then
 * sends a fixed series of XML form messages through helper methods, each pairing a request with an
 * XPath the response must match, and some steps read a Che's EC state or its broadcast form back.
 * Order matters: each request names the form it is sent from, which must be the form the previous
 * step left that Che on. One test swaps in a bootstrap that loads extra state model files for
 * login and selection validation.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.XmlRdtProgramType;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.URL;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * At class level the TestNG annotation puts every public method of the class in the xmlrdt group,
 * so each scenario below runs as a test in that group.
 */
@Test(groups = "xmlrdt")
public class SurrogateCheLoginSaTestSuite extends AbstractXmlRdtCommandFormIdTest {
    /**
     * Login name sent by assertSurrogateLogin and assertLogin, and also the name
     * assertStatusUnavailable expects to find on the Che it inspects, so changing it keeps those
     * steps consistent.
     */
    private static final String USER_ID_STRING = "1234";

    //Positive usecase for login with RMG assigned to another user while handler is still logged in and the operating mode is "Require Handler".
    //Positive logout of SurrogateChe while the assigned Che stays unavailable.
    @Test
    public void testSurrogateCheLogin() {
        // All scenario steps live in execute; building the template alone does nothing here, and
        // the test only runs it through initAndExecute at the end.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Make the surrogate Che a clerk and the assigned Che an RMG requiring a handler
                Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(surrogateChe);
                // The kind is written as the enum's ordinal widened to long, so the stored value
                // follows the declaration order of CheKind; reordering its constants would change
                // what is stored.
                Ecn4Util.setValue(surrogateChe, "_cheKind", (long) CheKind.CLERK.ordinal());
                Che assignedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(assignedChe);
                Ecn4Util.setValue(assignedChe, "_cheKind", (long) CheKind.RMG.ordinal());
                // Both kind and operating mode must be set before any message is sent, since the
                // first login already depends on how the Che is configured.
                Ecn4Util.setValue(assignedChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                //login to surrogateChe
                assertSurrogateLogin(context, CHE_150_NK);
                //select assignedChe
                assertSurrogateSelection(context, CHE_150_NK, CHE_721_NK);
                //assignedChe will be in unavailable state
                assertStatusUnavailable(context, CHE_721_NK);
                //surrogate Che becomes available
                assertBecomeAvailable(context, CHE_150_NK);
                //verify notification message sent to the assigned Che
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_IDLE"), context);
                //request the job list on the surrogate Che
                assertSurrogateJobList(context, CHE_150_NK);
                // The assigned Che is checked after each surrogate step, and the expected
                // broadcast form follows the surrogate's own form: FORM_IDLE after it becomes
                // available, FORM_JOB_LIST after the job list request, FORM_UNAVAILABLE after it
                // goes unavailable.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_JOB_LIST"), context);
                //surrogate Che becomes unavailable
                assertSurrogateUnavailable(context, CHE_150_NK);
                // Must run after assertSurrogateUnavailable, because that step is what moves the
                // surrogate to FORM_UNAVAILABLE, the form assertSurrogateLogout then sends from.
                assertBroadcastMessageReceived(CHE_721_NK, StateId.get("FORM_UNAVAILABLE"), context);
                assertSurrogateLogout(context, CHE_150_NK);
                // Only the surrogate ever logged in, with "1234", yet the assigned Che 721 is
                // expected to carry that login name and stay UNAVAILABLE even after the surrogate
                // logs out.
                assertStatusUnavailable(context, CHE_721_NK);
            }
        };
        // Runs the template, which hands the bootstrap to the execute override above.
        template.initAndExecute();
    }

    /**
     * Surrogate login with the user login and surrogate Che selection validation extensions:
     * selecting an unavailable Che fails, selecting it after its operator has made it available succeeds.
     */
    @Test
    public void testSurrogateCheLoginWithValidation() {
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            // Relative paths to the two sample extension folders; the state model paths below are
            // built by appending a fixed file path to each folder.
            private static final String VALIDATE_LOGIN_EXTENSION_PATH = "/../ecn4-extensions/sample/validate_user_transition_event/";
            private static final String VALIDATE_ASSING_CHE_EXTENSION_PATH = "/../ecn4-extensions/sample/validate_surrogate_select_available_che/";
            private static final String VALIDATE_LOGIN_STATEMODEL_PATH = VALIDATE_LOGIN_EXTENSION_PATH + "conf/runtime/xmlrdt/validate_user_login_StateModel.xml";
            private static final String VALIDATE_ASSING_CHE_STATEMODEL_PATH = VALIDATE_ASSING_CHE_EXTENSION_PATH + "conf/runtime/xmlrdt/validate_surrogate_select_available_che_StateModel.xml";

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                // Only the login-validation extension is passed to the constructor; the nested
                // bootstrap's getStateModelResources adds the surrogate selection model as well.
                return new StateModelExtensionsTestBootstrap(getTestConfiguration(), VALIDATE_LOGIN_EXTENSION_PATH, VALIDATE_LOGIN_STATEMODEL_PATH);

            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();

                //Make the surrogate Che a clerk and the assigned Che an RMG requiring a handler
                Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(surrogateChe);
                Ecn4Util.setValue(surrogateChe, "_cheKind", (long) CheKind.CLERK.ordinal());
                Che assignedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(assignedChe);
                Ecn4Util.setValue(assignedChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(assignedChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());

                //login to surrogateChe
                assertSurrogateLogin(context, CHE_150_NK);
                // an unavailable CHE cannot be assigned
                assertSurrogateSelectionFail(context, CHE_150_NK, CHE_721_NK);
                // another operator logs in to the assigned CHE
                assertLoginByAnotherUserId(context, CHE_721_NK);
                //assignedChe becomes available
                assertBecomeAvailable(context, CHE_721_NK);
                //the available CHE can now be selected
                assertSurrogateSelectionAndIdle(context, CHE_150_NK, CHE_721_NK);
                //verify the state of assignedChe
                assertStatusAvailable(context, CHE_721_NK);
            }

            // Sends the same selection request as assertSurrogateSelection but expects a
            // displayMsg containing the rejection text. That text is a literal and does not depend
            // on either key passed in.
            private void assertSurrogateSelectionFail(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, CheNaturalKey inACheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String aCheId = inACheNaturalKey.value();
                String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>" +
                        "  <che CHID='" + cheID + "' ACHE='" + aCheId + "'>" +
                        "    <user AVAL='L'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "//displayMsg[contains(.,'Cannot assign the unavailable Che 721')]", inContext);

            }

            // Logs in with LOGN 1111, an int concatenated into the XML, so the Che records "1111";
            // assertStatusAvailable later checks exactly that name.
            private void assertLoginByAnotherUserId(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String loginMessage = "<message type='2632' MSID='2' formId='FORM_LOGIN'> " +
                        " <che CHID='" + cheID + "'> " +
                        "   <user AVAL='L' PGRM='CHE' LOGN='" + 1111 + "'> " +
                        "     <pool name='UNASSIGNED'/> " +
                        "   </user> " +
                        " </che>" +
                        "</message>";
                // An RMG login lands on FORM_UNAVAILABLE, which is the form assertBecomeAvailable
                // must send from next.
                assertMessageRequestResponseXPath(loginMessage, "/message[@formId='FORM_UNAVAILABLE']", inContext);
            }

            // Checks the assigned Che after selection: its login name is still "1111" from
            // assertLoginByAnotherUserId, not the surrogate's "1234", with program OPERATOR and
            // status WORKING.
            private void assertStatusAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
                TestCase.assertNotNull(che);
                CheECState ecState = che.getECState();
                TestCase.assertEquals("1111", ecState.getLoginName());
                TestCase.assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
                TestCase.assertEquals(CheStatus.WORKING, ecState.getCheStatusEnum());
            }

            // Same request as assertSurrogateSelectionFail; the only difference is the expected
            // reply, FORM_IDLE, which holds only once the assigned Che has been made available.
            private void assertSurrogateSelectionAndIdle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, CheNaturalKey inACheNaturalKey) throws Exception {
                String cheID = inCheNaturalKey.value();
                String aCheId = inACheNaturalKey.value();
                String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>" +
                        "  <che CHID='" + cheID + "' ACHE='" + aCheId + "'>" +
                        "    <user AVAL='L'/>" +
                        "  </che>" +
                        "</message>";
                assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
            }

            // Bootstrap subclass that replaces the list of state model resources so both
            // validation models load along with the default one.
            class StateModelExtensionsTestBootstrap extends StateModelExtensionTestBootstrap {
                public StateModelExtensionsTestBootstrap(@NotNull TestConfiguration inTestConfiguration, @NotNull String inRelativeExtensionHomePath, @NotNull String inRelativeExtensionStateModelPath) {
                    super(inTestConfiguration, inRelativeExtensionHomePath, inRelativeExtensionStateModelPath);
                }

                @Override
                @NotNull
                protected List<URL> getStateModelResources(AppSettings inAppSettings) {
                    super.getStateModelResources(inAppSettings);
                    // Each row pairs a key with a resource location: two file paths to the sample
                    // extension models and one classpath default. The list returned is built from
                    // this table, with the result of the super call not used.
                    String[][] stateModelResources = new String[][]{
                            {"ADD1", "/../../../ecn4-extensions/sample/validate_user_transition_event/conf/runtime/xmlrdt/validate_user_login_StateModel.xml"},
                            {"ADD2", "/../../../ecn4-extensions/sample/validate_surrogate_select_available_che/conf/runtime/xmlrdt/validate_surrogate_select_available_che_StateModel.xml"},
                            {"DEFAULT", "classpath:/xmlrdt/stateModel.xml"}
                    };

                    // The table is resolved against the app settings under the named state model
                    // setting, and the resulting URLs are what this bootstrap loads.
                    return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_STATE_MODEL_FILES", stateModelResources);
                }
            }
        };
        template.initAndExecute();
    }

    //Surrogate login to an assigned RMG that is already logged in and available
    // while the operating mode is "Require Handler".
    @Test
    public void testSurrogateLoginToLoggedInChe() {
        // Same setup as testSurrogateCheLogin, but here the assigned Che is logged in and made
        // available before the surrogate logs in.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Make the surrogate Che a clerk and the assigned Che an RMG requiring a handler
                Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(surrogateChe);
                Ecn4Util.setValue(surrogateChe, "_cheKind", (long) CheKind.CLERK.ordinal());
                Che assignedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(assignedChe);
                Ecn4Util.setValue(assignedChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(assignedChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                //login  assignedChe
                assertLogin(context, CHE_721_NK);
                //assignedChe becomes available
                assertBecomeAvailable(context, CHE_721_NK);
                //login to surrogateChe
                assertSurrogateLogin(context, CHE_150_NK);
                //select the assigned Che from the surrogate Che
                assertSurrogateSelectionIdle(context, CHE_150_NK, CHE_721_NK);
            }
        };
        template.initAndExecute();
    }

    //Login to the assigned RMG while the surrogate Che is logged in and the operating mode is "Require Handler".
    @Test
    public void testAssignedLoginWhileSurrogateLoggedIn() {
        // Reverses the order of testSurrogateCheLogin's final part: the surrogate logs in, selects
        // and becomes available, and only then is the assigned Che logged into.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                //Make the surrogate Che a clerk and the assigned Che an RMG requiring a handler
                Che surrogateChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_150_NK, context);
                TestCase.assertNotNull(surrogateChe);
                Ecn4Util.setValue(surrogateChe, "_cheKind", (long) CheKind.CLERK.ordinal());
                Che assignedChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_721_NK, context);
                TestCase.assertNotNull(assignedChe);
                Ecn4Util.setValue(assignedChe, "_cheKind", (long) CheKind.RMG.ordinal());
                Ecn4Util.setValue(assignedChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
                //login to surrogateChe
                assertSurrogateLogin(context, CHE_150_NK);
                //select assignedChe
                assertSurrogateSelection(context, CHE_150_NK, CHE_721_NK);
                //surrogate Che becomes available
                assertBecomeAvailable(context, CHE_150_NK);
                //login to assignedChe
                assertLoginToIdle(context, CHE_721_NK);
            }
        };
        template.initAndExecute();
    }

    /**
     * Sent from FORM_UNAVAILABLE; the surrogate is expected back on FORM_SURROGATE_CHE_SELECTION,
     * not on the login form.
     */
    private void assertSurrogateLogout(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String logoutMessage =
                "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='X'/>" +
                        "  </che>" +
                        "</message>";

        assertMessageRequestResponseXPath(logoutMessage, "/message[@formId='FORM_SURROGATE_CHE_SELECTION']", inContext);
    }

    /**
     * Must be sent from FORM_JOB_LIST, so it only fits after assertSurrogateJobList; the reply is
     * expected to be FORM_UNAVAILABLE.
     */
    private void assertSurrogateUnavailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String unavailableMessage =
                "<message type='2632' formId='FORM_JOB_LIST' MSID='8'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='U'/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(unavailableMessage, "/message[@formId='FORM_UNAVAILABLE']", inContext);
    }

    /**
     * Requests one job-list entry with an empty fromEQID, sent from FORM_IDLE, so the Che must
     * already have become available.
     */
    private void assertSurrogateJobList(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String jobListMessage =
                "<message type='2724' MSID='9' formId='FORM_IDLE'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <joblist fromEQID='' size='1'/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(jobListMessage, "/message[@formId='FORM_JOB_LIST']", inContext);
    }

    /**
     * Serves both the surrogate and the assigned Che; either way the Che must currently be on
     * FORM_UNAVAILABLE and is expected to move to FORM_IDLE.
     */
    private void assertBecomeAvailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String becomeAvailableMessage =
                "<message type='2632' MSID='8' formId='FORM_UNAVAILABLE'>" +
                        "  <che CHID='" + cheID + "'>" +
                        "    <user AVAL='A'/>" +
                        "  </che>" +
                        "</message>";
        assertMessageRequestResponseXPath(becomeAvailableMessage, "/message[@formId='FORM_IDLE']", inContext);
    }

    /**
     * Reads the Che's EC state directly rather than through a message. It expects login name
     * USER_ID_STRING, program OPERATOR and status UNAVAILABLE, so it only passes for a Che tied to
     * a "1234" login.
     */
    private void assertStatusUnavailable(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
        assertNotNull(che);
        CheECState ecState = che.getECState();
        assertEquals(USER_ID_STRING, ecState.getLoginName());
        assertEquals(XmlRdtProgramType.OPERATOR, ecState.getInProgramEnum());
        assertEquals(CheStatus.UNAVAILABLE, ecState.getCheStatusEnum());
    }

    /**
     * Unlike assertLogin, the login request has no PGRM, LOGN or pool, and the expected reply is
     * FORM_IDLE rather than FORM_UNAVAILABLE.
     */
    private void assertLoginToIdle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String loginMessage = "<message type='2632' MSID='8' formId='FORM_LOGIN'>" +
                "  <che CHID='" + cheID + "'>" +
                "    <user AVAL='L'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(loginMessage, "/message[@formId='FORM_IDLE']", inContext);
    }

    /**
     * Same request as assertSurrogateSelection; expects FORM_IDLE, which
     * testSurrogateLoginToLoggedInChe gets because the assigned Che was made available first.
     */
    private void assertSurrogateSelectionIdle(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, CheNaturalKey inACheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String aCheId = inACheNaturalKey.value();
        String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>" +
                "  <che CHID='" + cheID + "' ACHE='" + aCheId + "'>" +
                "    <user AVAL='L'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

    }

    /**
     * The request names the surrogate in CHID and the Che it picks in ACHE; the reply is expected
     * to be FORM_UNAVAILABLE while the picked Che has no operator of its own.
     */
    private void assertSurrogateSelection(IEcn4Context inContext, CheNaturalKey inCheNaturalKey, CheNaturalKey inACheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String aCheId = inACheNaturalKey.value();
        String inputMsg = "<message type='2632' MSID='8' formId='FORM_SURROGATE_CHE_SELECTION'>" +
                "  <che CHID='" + cheID + "' ACHE='" + aCheId + "'>" +
                "    <user AVAL='L'/>" +
                "  </che>" +
                "</message>";
        assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_UNAVAILABLE']", inContext);
    }

    /**
     * Sends the same message as assertLogin; the only difference is the expected reply,
     * FORM_SURROGATE_CHE_SELECTION, which holds for the clerk Che set up in each test.
     */
    private void assertSurrogateLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String loginMessage = "<message type='2632' MSID='2' formId='FORM_LOGIN'> " +
                " <che CHID='" + cheID + "'> " +
                "   <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING + "'> " +
                "     <pool name='UNASSIGNED'/> " +
                "   </user> " +
                " </che>" +
                "</message>";

        assertMessageRequestResponseXPath(loginMessage, "/message[@formId='FORM_SURROGATE_CHE_SELECTION']", inContext);
    }

    /**
     * Full login with USER_ID_STRING for the RMG Che; the reply is expected to be
     * FORM_UNAVAILABLE, from which assertBecomeAvailable can continue.
     */
    private void assertLogin(IEcn4Context inContext, CheNaturalKey inCheNaturalKey) throws Exception {
        String cheID = inCheNaturalKey.value();
        String loginMessage = "<message type='2632' MSID='2' formId='FORM_LOGIN'> " +
                " <che CHID='" + cheID + "'> " +
                "   <user AVAL='L' PGRM='CHE' LOGN='" + USER_ID_STRING + "'> " +
                "     <pool name='UNASSIGNED'/> " +
                "   </user> " +
                " </che>" +
                "</message>";

        assertMessageRequestResponseXPath(loginMessage, "/message[@formId='FORM_UNAVAILABLE']", inContext);
    }
}
