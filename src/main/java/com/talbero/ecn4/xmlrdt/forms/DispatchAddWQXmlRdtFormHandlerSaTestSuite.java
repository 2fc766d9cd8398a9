/*
 * Tests that a straddle carrier handed a job is also handed the extra data that a sample extension
 * form adds. A nested bootstrap points form models and the extension directory at that sample. An
 * anonymous CacheTemplate then runs the scenario against that bootstrap: set up a move, turn CHE
 * 720 into a logged-in, available straddle, and check both the dispatched form and the reply to a
 * later message.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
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
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtTestBootstrap;
import com.talbero.framework.configuration.setting.AppSettings;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;
import org.jetbrains.annotations.NotNull;
import org.stathissideris.ascii2image.text.StringUtils;
import org.testng.annotations.Test;

/**
 * Checks that a straddle carrier form is dispatched together with a work queue job
 */
@Test (groups = {"xmlrdt"})
public class DispatchAddWQXmlRdtFormHandlerSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    // Bootstrap that loads the sample extension's form model and extension classes in place of
    // only the defaults.
    private static class ExtensionXmlrdtTestBootstrap extends XmlRdtTestBootstrap {


        private ExtensionXmlrdtTestBootstrap(@NotNull final TestConfiguration inTestConfiguration) {
            super(inTestConfiguration);
        }
        @Override
        @NotNull
        protected List<URL> getFormModelResources(final AppSettings inAppSettings) {
            super.getFormModelResources(inAppSettings);
            // Label and path pairs: the extension's form model is listed first and the default
            // classpath model second.
            final String[][] formModelResources1 = {
                    {"ADD", "/../../../ecn4-extensions/sample/add_work_queue_to_straddle_form/" +
                            "conf/runtime/xmlrdt/add_work_queue_to_straddle_form_formModel.xml"},
                    {"DEFAULT", "classpath:/xmlrdt/formModel.xml"}
            };
            // The pairs go to getResources along with the name of the form-model files setting.
            return getResources(inAppSettings, "COM_NAVIS_ECN4_XMLRDT_FORM_MODEL_FILES", formModelResources1);
        }

        @Override
        protected void setExtensionDirectory() {
            final String ecn4HomePath = Ecn4TestCase.ecn4HomePath();
            // The directory is the ECN4 home path plus the extension path plus the forms source
            // folder.
            final String extensionDirectoryPath = ecn4HomePath + _extensionPath + "src/com/talbero/ecn4/xmlrdt/forms";
            // System properties are JVM-wide, so this value stays set for later tests in the same
            // JVM.
            System.setProperty("com.talbero.ecn4.extensions.DIRECTORY", extensionDirectoryPath);
        }

        /**
         * As a final field with a constant initializer, this is a constant variable, so its value
         * is there in setExtensionDirectory even if that method runs before this subclass's field
         * initializers.
         */
        private final String _extensionPath = "/../ecn4-extensions/sample/add_work_queue_to_straddle_form/";

    }

    @Test
    public void testWQIsAddedToStraddleForm() {

        //disable validation so we can test xml manually. this must be placed before ecn4bootstrap creation
        System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.FALSE.toString());

        // Overriding createBootStrap makes the template use the extension bootstrap above.
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new ExtensionXmlrdtTestBootstrap(getTestConfiguration());
            }

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                // The steps depend on order: the move must exist before the straddle becomes
                // available, so that the job can be dispatched to it.
                IEcn4Context inContext = inBootstrap.getContext();
                //prepare a move of the test container between the two yard positions
                WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "331A04.C", _workInstructionKeyHolder1, "303A14.A", inContext);
                //make the straddle a logged in, available straddle in the UNASSIGNED pool
                prepareStraddles(inContext, CHE_720_NK);
                //assert that straddle receives job and the add work queue is received together with it
                assertReceiveJob(CHE_720_NK, inContext);
            }

            // Each key is reconfigured the same way, and a key without a CHE fails the test at
            // once.
            private void prepareStraddles(IEcn4Context inContext, CheNaturalKey ... inCheNaturalKeys) {
                for (CheNaturalKey cheNaturalKey : inCheNaturalKeys) {
                    Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inContext);
                    TestCase.assertNotNull(che);
                    // Kind and operating mode are written as enum ordinals widened to long, so the
                    // stored values follow the declaration order of CheKind and CheOperatingMode.
                    Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
                    Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.SELF_COMPLETE.ordinal());
                    Ecn4Util.setValue(che, "_twinLiftCapable", false);
                    Ecn4Util.setValue(che, "_twinCarryCapable", false);
                    // Login (AVAL='L') must come before availability (AVAL='A') for each CHE.
                    loginEquipment(cheNaturalKey, inContext);
                    becomeAvailableEquipment(cheNaturalKey, inContext);
                }
            }

            private void loginEquipment(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
                // Login request for the CHE with user 1234 into the UNASSIGNED pool; the reply
                // only has to be non-null.
                final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                        "      <pool name='UNASSIGNED'/>" +
                        "    </user>" +
                        "  </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }

            private void becomeAvailableEquipment(@NotNull CheNaturalKey inCheNaturalKey, IEcn4Context inContext) {
                // Same envelope as the login, but sent with the unavailable form id and AVAL='A'
                // to mark the CHE available.
                final String inputMsg = "<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
                        "   <che CHID='" + inCheNaturalKey.value() + "'>" +
                        "       <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
                        "           <pool name='UNASSIGNED'/>" +
                        "       </user>" +
                        "     </che>" +
                        "</message>";
                Document outputMessage = sendRequest(inputMsg, inContext);
                TestCase.assertNotNull(outputMessage);
            }
            private void assertReceiveJob(CheNaturalKey inCheNaturalKey, IEcn4Context inContext) throws Exception {
                // The dispatch for the single prepared work instruction must produce a message
                // whose formId is FORM_EMPTY_TO_ORIGIN.
                assertFormAfterDispatchXpath(inCheNaturalKey, Arrays.asList(_workInstructionKeyHolder1), "/message[@formId='FORM_EMPTY_TO_ORIGIN']", inContext);

                // A type 2609 message that carries only the CHE id.
                final String clientping = "<message type='2609'  MSID='8'>" +
                        "  <che CHID='" + inCheNaturalKey.value() + "'/>" +
                        "</message>";
                Document outputMessage = sendRequest(clientping, inContext);

                String outputMessageString = new XMLOutputter().outputString(outputMessage);
                // A plain substring check on the serialized reply, so "yard-Admin" passes whether
                // it appears in an attribute or in text.
                Assert.assertTrue(StringUtils.contains(outputMessageString, "yard-Admin"));

            }
        };
        // Runs the scenario; exceptions from execute reach the test runner as failures.
        template.initAndExecute();
    }


    // The container moved in the scenario, looked up by its natural key.
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    // Key for the work instruction that prepareMove fills and that assertReceiveJob expects to be
    // dispatched.
    private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
}
