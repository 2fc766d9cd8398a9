/*
 * Exercises CheMessageRequestStafCommand two ways: an integration test that runs the command in a
 * bootstrapped cache and checks both the stored CHE state attribute and the returned text, and a
 * plain test of its static message decoder. The integration test runs in a fixed order. First it
 * converts the CHE to the STRAD kind inside a write action. Then it builds and executes the
 * command. Then it reads back state, so the assertions see what the command wrote.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class CheMessageRequestStafCommandSaTestSuite extends Ecn4TestCase {

    @Test
    public void testCommand() {
        CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The kind conversion runs inside a write action, and its result is checked right
                // after execution, so a failed conversion stops the test before the command runs.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(@NotNull ActionResult<Void> inResult) {
                        DomainModelTestUtil.convertCheKind(CHE_1_NATURAL_KEY, CheKind.STRAD, inBootstrap.getContext());
                    }
                };
                @NotNull final ActionResult<Void> actionResult = action.execute();
                actionResult.throwExceptionIfExists();

                String inputMsg = "testMessage";
                final CheMessageRequestStafCommand command = CheMessageRequestStafCommand.createCommand(inputMsg,
                        CHE_1_NATURAL_KEY,
                        inBootstrap.getContext());
                final String commandResult = command.execute();

                // The command is expected to have stored the message unchanged under CHE_MESSAGE
                // for this same CHE key.
                String contextResult = (String) XmlRdtHelper.getStateAttribute(CHE_1_NATURAL_KEY, StateAttributeKey.CHE_MESSAGE, inBootstrap.getContext());
                assertEquals(inputMsg, contextResult);

                // The success text embeds the input message and the key's string form, so it must
                // match the format the command builds exactly.
                String expectedResult = "Message " + inputMsg + " successfully sent to Che " + CHE_1_NATURAL_KEY;
                assertEquals(commandResult, expectedResult);
            }
        };
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testDecode() {
        // Covers empty input, text without escapes, and backslash-u escapes; in Java source each
        // doubled backslash is one literal backslash, so the decoder receives six-character escape
        // sequences such as backslash, u, 0068.
        assertEquals("Support empty string", "", CheMessageRequestStafCommand.decodeMessage(""));
        assertEquals("Support plain ascii", "hello", CheMessageRequestStafCommand.decodeMessage("hello"));
        assertEquals("Support unicode escape", "hello", CheMessageRequestStafCommand.decodeMessage("\\u0068\\u0065\\u006c\\u006c\\u006f"));
        assertEquals("really support unicode escape", "你好", CheMessageRequestStafCommand.decodeMessage("\\u4f60\\u597d"));
    }

    /**
     * The CHE used by the integration test, keyed by the id string 701.
     */
    private static final CheNaturalKey CHE_1_NATURAL_KEY = CheNaturalKey.get("701");
}
