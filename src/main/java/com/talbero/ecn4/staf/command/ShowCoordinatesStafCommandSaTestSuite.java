/*
 * Exercises the coordinates STAF commands by storing two coordinate records per object and
 * checking the text the show command returns for them. Each test runs its steps inside an
 * anonymous CacheTemplate whose execute override gets the bootstrap context.
 * AddCoordinatesStafCommand records each point and echoes it back. ShowCoordinatesStafCommand then
 * lists the stored points for one bin, one container, or all objects. Every check compares whole
 * strings, so the exact spacing, tabs and newlines of the output are part of what is tested.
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

public class ShowCoordinatesStafCommandSaTestSuite extends Ecn4TestCase {

    /**
     * Covers the BIN path: two points are added for bin 331A04.A and then shown.
     */
    @Test
    public void testShowPositionCommand() {
        // The steps are in the execute override, which only runs when initAndExecute is called at
        // the end of the test method.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                // The parameters are kind, id, latitude, longitude, height, heading and
                // pointIntersects, in the order the expected echo below prints them.
                AddCoordinatesStafCommand positionCommand1 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("BIN", "331A04.A", "128.3342", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String positionCommandResult1 = positionCommand1.execute();
                // The echo quotes the id and prints each value exactly as it was passed in, so
                // "260" comes back as 260 and not as 260.0.
                String expectedPositionCommandResult1 = "BIN '331A04.A':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedPositionCommandResult1, positionCommandResult1);

                // This point differs from the first only in latitude (128.4442 instead of
                // 128.3342), which lets the show output prove that both points were kept and in
                // which order.
                AddCoordinatesStafCommand positionCommand2 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("BIN", "331A04.A", "128.4442", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String positionCommandResult2 = positionCommand2.execute();
                String expectedPositionCommandResult2 = "BIN '331A04.A':latitude=128.4442,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedPositionCommandResult2, positionCommandResult2);

                ShowCoordinatesStafCommand showCommand = ShowCoordinatesStafCommand.createCommand(
                        ImmutableList.of("BIN", "331A04.A"),
                        inBootstrap.getContext());
                String showCommandResult = showCommand.execute();
                // Expected layout: a header "id :" and then one line per point, made of two tabs,
                // "->" and {latitude,longitude,height,heading}. pointIntersects does not appear,
                // and the points follow the order they were added. The exact match also requires
                // that no other points for this bin are present.
                String expectedShowCommandResult = "331A04.A :\n" +
                        "\t\t->{128.3342,48.1234,260,245.5}\n" +
                        "\t\t->{128.4442,48.1234,260,245.5}\n" ;

                TestCase.assertEquals(expectedShowCommandResult, showCommandResult);
            }
        };

        // Without this call the anonymous execute body never runs and the test passes without
        // checking anything.
        template.initAndExecute();
    }

    /**
     * The same scenario as the BIN test, but with kind CONTAINER and id TEST0000001.
     */
    @Test
    public void testShowContainerCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

                AddCoordinatesStafCommand containerCommand1 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("CONTAINER", "TEST0000001", "128.3342", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                // The echo starts with CONTAINER in place of BIN; the rest of the format is the
                // same as for bins.
                String containerCommandResult1 = containerCommand1.execute();
                String expectedContainerCommandResult1 = "CONTAINER 'TEST0000001':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedContainerCommandResult1, containerCommandResult1);

                AddCoordinatesStafCommand containerCommand2 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("CONTAINER", "TEST0000001", "128.4442", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String containerCommandResult2 = containerCommand2.execute();
                String expectedContainerCommandResult2 = "CONTAINER 'TEST0000001':latitude=128.4442,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedContainerCommandResult2, containerCommandResult2);

                ShowCoordinatesStafCommand showCommand = ShowCoordinatesStafCommand.createCommand(
                        ImmutableList.of("CONTAINER", "TEST0000001"),
                        inBootstrap.getContext());
                String showCommandResult = showCommand.execute();
                // The expected value is built with a StringBuilder, but its layout is the same as
                // the BIN case.
                StringBuilder expectedShowCommandResult = new StringBuilder();
                expectedShowCommandResult.append("TEST0000001 :\n");
                expectedShowCommandResult.append("\t\t->{128.3342,48.1234,260,245.5}\n");
                expectedShowCommandResult.append("\t\t->{128.4442,48.1234,260,245.5}\n");
                TestCase.assertEquals(expectedShowCommandResult.toString(), showCommandResult);
            }
        };

        template.initAndExecute();
    }

    /**
     * Stores the same two bin points and two container points, then shows every object with the
     * single argument ALL.
     */
    @Test
    public void testShowAllCommand() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                AddCoordinatesStafCommand positionCommand1 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("BIN", "331A04.A", "128.3342", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String positionCommandResult1 = positionCommand1.execute();
                String expectedPositionCommandResult1 = "BIN '331A04.A':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedPositionCommandResult1, positionCommandResult1);

                AddCoordinatesStafCommand positionCommand2 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("BIN", "331A04.A", "128.4442", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String positionCommandResult2 = positionCommand2.execute();
                String expectedPositionCommandResult2 = "BIN '331A04.A':latitude=128.4442,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedPositionCommandResult2, positionCommandResult2);
                AddCoordinatesStafCommand containerCommand1 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("CONTAINER", "TEST0000001", "128.3342", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String containerCommandResult1 = containerCommand1.execute();
                String expectedContainerCommandResult1 = "CONTAINER 'TEST0000001':latitude=128.3342,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedContainerCommandResult1, containerCommandResult1);

                AddCoordinatesStafCommand containerCommand2 = AddCoordinatesStafCommand.createCommand(
                        ImmutableList.of("CONTAINER", "TEST0000001", "128.4442", "48.1234", "260", "245.5", "false"),
                        inBootstrap.getContext());
                String containerCommandResult2 = containerCommand2.execute();
                String expectedContainerCommandResult2 = "CONTAINER 'TEST0000001':latitude=128.4442,longitude=48.1234,height=260,heading=245.5,pointIntersects=false";
                TestCase.assertEquals(expectedContainerCommandResult2, containerCommandResult2);

                // Only "ALL" is passed and no id, so the command selects all stored objects
                // instead of one.
                ShowCoordinatesStafCommand clearAllCommand = ShowCoordinatesStafCommand.createCommand(
                        ImmutableList.of("ALL"),
                        inBootstrap.getContext());
                String clearAllCommandResult = clearAllCommand.execute();
                // The null check runs first, so a null result fails with its own clear message
                // instead of inside the string comparison.
                TestCase.assertNotNull(clearAllCommandResult);

                // The expected text puts the bin block before the container block, and each block
                // keeps its points in the order they were added. Because the comparison is on the
                // whole string, a change in block order or an extra stored object makes it fail.
                StringBuilder expectedClearAllCommandResult = new StringBuilder();
                expectedClearAllCommandResult.append("331A04.A :").append("\n");
                expectedClearAllCommandResult.append("\t\t->{128.3342,48.1234,260,245.5}").append("\n");
                expectedClearAllCommandResult.append("\t\t->{128.4442,48.1234,260,245.5}").append("\n");
                expectedClearAllCommandResult.append("TEST0000001 :").append("\n");
                expectedClearAllCommandResult.append("\t\t->{128.3342,48.1234,260,245.5}").append("\n");
                expectedClearAllCommandResult.append("\t\t->{128.4442,48.1234,260,245.5}").append("\n");

                TestCase.assertEquals(expectedClearAllCommandResult.toString(), clearAllCommandResult);
            }
        };

        template.initAndExecute();
    }
}
