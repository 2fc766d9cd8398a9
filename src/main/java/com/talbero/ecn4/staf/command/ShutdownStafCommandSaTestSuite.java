/*
 * Runs ShutdownStafCommand against a live bootstrap and checks both its fixed reply and that it
 * has set the terminate flag on the script-runner maker.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.staf.Ecn4StafScriptRunnerMaker;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class ShutdownStafCommandSaTestSuite extends Ecn4TestCase {

    @Test
    public void testCommand() {
        // Uses the no-argument CacheTemplate constructor, unlike the coordinate tests, which pass
        // TestConfiguration.DEFAULT.
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4StafScriptRunnerMaker stafScriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ShutdownStafCommandSaTestSuite", inBootstrap);
                ShutdownStafCommand command = ShutdownStafCommand.createCommand(stafScriptRunnerMaker);
                String commandResult = command.execute();
                TestCase.assertEquals("Shutdown OK", commandResult);

                // The command calls terminate() before it requests shutdown, and this assertion
                // confirms that the maker recorded that call.
                TestCase.assertTrue(stafScriptRunnerMaker.isTerminate());
            }
        };
        template.initAndExecute();
    }
}
