/*
 * Runs AscSynchronizeStafCommand once in a default cache and expects the fixed success reply. To
 * pass, synchronize on the context's default inventory synchronizer must finish without an
 * Ecn4Exception.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "staf")
public class AscSynchronizeStafCommandSaTestSuite extends Ecn4TestCase {

  @Test
  public void testCommand() {
    CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // Uses the parameterless factory, which skips the parameter-count check.
        AscSynchronizeStafCommand command = AscSynchronizeStafCommand.createCommand(inBootstrap.getContext());
        String commandResult = command.execute();
        final String expectedCommandResult = "ASC inventory synchronization OK";
        TestCase.assertEquals(expectedCommandResult, commandResult);
      }
    };

    template.initAndExecute();
  }
}
