/*
 * Exercises AddCoordinatesStafCommand end to end for a bin and a container, inside a cache started
 * with the default test configuration. Each test builds the command from a parameter list as a
 * STAF caller would, runs it against the bootstrap's context and compares the full reply string. A
 * pass therefore needs the geodetic messenger to report success for the given bin position or
 * container id, and for the bin case the block-type lookup must not throw.
 */
package com.talbero.ecn4.staf.command;

import com.google.inject.internal.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class AddCoordinatesStafCommandSaTestSuite extends Ecn4TestCase {

  @Test
  public void testPositionCommand() {
    // The command is built and run inside the template's execute callback, which receives the
    // bootstrap whose context supplies the geodetic manager.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // Seven parameters select the plain BIN form with "true" as the point-intersect flag; X, Y
        // and Z default to "0.0" and do not appear in the reply.
        AddCoordinatesStafCommand command = AddCoordinatesStafCommand.createCommand(ImmutableList.of("BIN",
                                                                                               "331A04.A",
                                                                                               "128.3342",
                                                                                                "48.1234",
                                                                                               "260",
                                                                                               "245.5",
                                                                                                "true"),
                                                                                   inBootstrap.getContext());

        String commandResult = command.execute();
        // The values come back exactly as passed, such as height "260" rather than a formatted
        // number, because the command stores and echoes the strings.
        final String expectedCommandResult = "BIN '331A04.A':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=true";
        TestCase.assertEquals(expectedCommandResult, commandResult);
      }
    };
    template.initAndExecute();
  }

  @Test
  public void testContainerCommand() {

    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        // Uses the same shape for the CONTAINER form; "TEST0000001" becomes a container key and no
        // block-type lookup takes place.
        AddCoordinatesStafCommand command = AddCoordinatesStafCommand.createCommand(ImmutableList.of("CONTAINER",
                                                                                               "TEST0000001",
                                                                                               "128.3342",
                                                                                                "48.1234",
                                                                                               "260",
                                                                                               "245.5",
                                                                                                "true"),
                                                                                   inBootstrap.getContext());


        String commandResult = command.execute();
        final String expectedCommandResult = "CONTAINER 'TEST0000001':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=true";
        TestCase.assertEquals(expectedCommandResult, commandResult);
      }
    };
    template.initAndExecute();

  }

}
