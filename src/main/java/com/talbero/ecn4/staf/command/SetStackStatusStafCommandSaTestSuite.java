/*
 * Checks that SetStackStatusStafCommand accepts a block followed by zero, one or two from/to
 * pairs. The test checks that getBlock and getPositions return what was passed in, and that
 * execute reports success. The push helper puts the block in front of the positions, and
 * assertEqualPositions compares the lists element by element.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"staf"})
public class SetStackStatusStafCommandSaTestSuite extends Ecn4TestCase {

  @Test
  public void testCommand() {
    final CacheTemplate template = new CacheTemplate() {
      @Override
      protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
        // With no positions the parameter list has one entry, an odd count, so it is accepted. The
        // execute loop then runs zero times and passes an empty area list to setStackStatus.
        final List<String> noArea = Arrays.asList();
        SetStackStatusStafCommand command = SetStackStatusStafCommand
            .createCommand(push("block", noArea),
                inBootstrap.getContext());

        assertEquals("block", command.getBlock());
        assertEqualPositions(noArea, command.getPositions());
        String commandResult = command.execute();
        assertEquals("SetStackStatus OK", commandResult);


        // One pair gives three parameters and one StackStatusArea; two pairs below give five
        // parameters and two areas.
        final List<String> oneArea = Arrays.asList("from", "to");
        command = SetStackStatusStafCommand
            .createCommand(push("block", oneArea),
                inBootstrap.getContext());

        assertEquals("block", command.getBlock());
        assertEqualPositions(oneArea, command.getPositions());
        commandResult = command.execute();
        assertEquals("SetStackStatus OK", commandResult);
          
        final List<String> multipleAreas = Arrays.asList("from", "to", "from2", "to2");
        command = SetStackStatusStafCommand
            .createCommand(push("block", multipleAreas),
                inBootstrap.getContext());

        assertEquals("block", command.getBlock());
        assertEqualPositions(multipleAreas, command.getPositions());
        commandResult = command.execute();
        assertEquals("SetStackStatus OK", commandResult);

      }
    };

    template.initAndExecute();
  }

  // Puts the block first because createCommand takes element 0 as the block and everything after
  // it as positions.
  static List<String> push(@NotNull final String inBlock, @NotNull final List<String> inPositions) {
    final List<String> result = new ArrayList<String>();
    result.add(inBlock);
    result.addAll(inPositions);
    return result;
  }

  static void assertEqualPositions(@NotNull final List<String> inExpected, @NotNull final List<String> inResult) {
    assertEquals(inExpected.size(), inResult.size());
    for (int i = 0;i < inExpected.size();i++) {
      // The index is used as the assertion message so a failure shows which position differs.
      assertEquals(String.valueOf(i), inExpected.get(i), inResult.get(i));
    }
  }

}
