/*
 * Tests ClearCoordinatesStafCommand by first adding mappings with AddCoordinatesStafCommand and
 * then clearing them, each test in its own bootstrapped cache. Every add is asserted before the
 * clear, so a failed clear can't be blamed on a missing mapping. The three tests cover a bin, a
 * container, and clearing all after adding one of each. The expected strings mirror the exact
 * formats both commands return.
 */
package com.talbero.ecn4.staf.command;

import com.google.inject.internal.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.TestConfiguration;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public class ClearCoordinatesStafCommandSaTestSuite extends Ecn4TestCase {

    @Test
    public void testClearPositionCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The add parameters are type, id, then four numbers and a boolean, which the
                // expected text labels latitude, longitude, height, heading and pointIntersects in
                // that order.
                AddCoordinatesStafCommand positionCommand = AddCoordinatesStafCommand.createCommand(ImmutableList.of("BIN", "331A04.A", "128.3342", "48.1234", "260", "245.5", "false"), inBootstrap.getContext());
                String positionCommandResult = positionCommand.execute();
                String expectedPositionCommandResult = "BIN '331A04.A':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                assertEquals(expectedPositionCommandResult, positionCommandResult);

                // Uses the explicit-argument factory; the expected text follows the format
                // ClearCoordinates, type, quoted id, outcome, so SUCCESS requires the messenger to
                // return true for this position.
                ClearCoordinatesStafCommand clearCommand = ClearCoordinatesStafCommand.createCommand("BIN", "331A04.A", inBootstrap.getContext());
                String clearCommandResult = clearCommand.execute();
                String expectedClearCommandResult = "ClearCoordinates BIN '331A04.A': SUCCESS";
                assertEquals(expectedClearCommandResult, clearCommandResult);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testClearContainerCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AddCoordinatesStafCommand containerCommand = AddCoordinatesStafCommand.createCommand(ImmutableList.of("CONTAINER", "TEST0000001", "128.3342", "48.1234", "260", "245.5", "false"), inBootstrap.getContext());
                String containerCommandResult = containerCommand.execute();
                String expectedContainerCommandResult = "CONTAINER 'TEST0000001':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                assertEquals(expectedContainerCommandResult, containerCommandResult);

                // Same flow for a container; execute() turns the id string into a
                // ContainerNaturalKey before asking the messenger to clear it.
                ClearCoordinatesStafCommand clearCommand = ClearCoordinatesStafCommand.createCommand("CONTAINER", "TEST0000001", inBootstrap.getContext());
                String clearCommandResult = clearCommand.execute();
                String expectedClearCommandResult = "ClearCoordinates CONTAINER 'TEST0000001': SUCCESS";
                assertEquals(expectedClearCommandResult, clearCommandResult);
            }
        };
        template.initAndExecute();
    }

    @Test
    public void testClearAllCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // Adds both kinds of mapping so the ALL clear has a bin and a container to remove.
                AddCoordinatesStafCommand positionCommand = AddCoordinatesStafCommand.createCommand(ImmutableList.of("BIN", "331A04.A", "128.3342", "48.1234", "260", "245.5", "false"), inBootstrap.getContext());
                String positionCommandResult = positionCommand.execute();
                String expectedPositionCommandResult = "BIN '331A04.A':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                assertEquals(expectedPositionCommandResult, positionCommandResult);

                AddCoordinatesStafCommand containerCommand = AddCoordinatesStafCommand.createCommand(ImmutableList.of("CONTAINER", "TEST0000001", "128.3342", "48.1234", "260", "245.5", "false"), inBootstrap.getContext());
                String containerCommandResult = containerCommand.execute();
                String expectedContainerCommandResult = "CONTAINER 'TEST0000001':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                assertEquals(expectedContainerCommandResult, containerCommandResult);

                // Goes through the list factory with a single element, the path that leaves data
                // empty; the ALL result is fixed text whatever was cleared.
                ClearCoordinatesStafCommand clearAllCommand = ClearCoordinatesStafCommand.createCommand(ImmutableList.of("ALL"), inBootstrap.getContext());
                String clearAllCommandResult = clearAllCommand.execute();
                String expectedClearAllCommandResult = "ClearCoordinates ALL: SUCCESS";
                assertEquals(expectedClearAllCommandResult, clearAllCommandResult);

            }
        };
        template.initAndExecute();
    }


}
