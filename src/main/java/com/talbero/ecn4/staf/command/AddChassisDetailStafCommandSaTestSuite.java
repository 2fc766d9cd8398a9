/*
 * Checks against a local ASC configuration that AddChassisDetailStafCommand adds a chassis,
 * replaces it on a second call with the same key, and reports schema failures as text. Each test
 * runs inside a CacheTemplate, whose execute receives the bootstrapped context.
 */
package com.talbero.ecn4.staf.command;

import com.google.inject.internal.ImmutableList;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"dbintf_functional_flows"})
public class AddChassisDetailStafCommandSaTestSuite extends BaseAscTestCase {

  /**
   * Given, an xml payload for a chassis,
   *
   * When, AddChassisDetailsCommand is called for a particular chassis
   *
   * Then, This chassis is added to the chassis map, and a second call replaces it.
   */
  @Test
  public void testAddCommand() {
    // The anonymous template body runs inside initAndExecute, with a context built for this
    // configuration.
    CacheTemplate template = new CacheTemplate(
      TestConfiguration.DPWA_LOCAL_DBINTF_NO_TRANSFER_POINT_STATUS
    ) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();

        String chassisId = "ACHU1806328";
        String payload = String.format("<chassisDetails><chassis heightUnit='MM' height='1111' lengthUnit='MM' length='1111' id='%s'/></chassisDetails>", chassisId);

        // Blank transaction and second chassis ids leave the key as the chassis id alone.
        AddChassisDetailStafCommand command =
          AddChassisDetailStafCommand.createCommand(ImmutableList.of("", chassisId, "", payload), context);
        assert (command != null);
        String commandResult = command.execute();
        // The map had no entry for this key, so put returned null and the command reports "Added".
        String expectedCommandResult = String.format("Added %s", chassisId);
        TestCase.assertEquals(expectedCommandResult, commandResult);


        // Same chassis id, so the same key, but different dimensions, so the second command must
        // replace the first payload.
        String payload2 = String.format("<chassisDetails><chassis heightUnit='MM' height='2222' lengthUnit='MM' length='2222' id='%s'/></chassisDetails>", chassisId);

        AddChassisDetailStafCommand command2 =
          AddChassisDetailStafCommand.createCommand(ImmutableList.of("", chassisId, "", payload2), context);
        assert (command2 != null);
        String commandResult2 = command2.execute();
        // The message shows both payloads in full, which proves that the map held the first
        // payload.
        String expectedCommandResult2 = String.format("Replaced %s,\nold:%s,\nnew:%s", chassisId, payload, payload2);
        TestCase.assertEquals(expectedCommandResult2, commandResult2);
      }
    };
    template.initAndExecute();
  }


  @Test
  /**
   * The xml payload is not a chassis detail
   */
  public void testIncorrectPayloadCommand() {
    CacheTemplate template = new CacheTemplate(
      TestConfiguration.DPWA_LOCAL_DBINTF_NO_TRANSFER_POINT_STATUS
    ) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
        IEcn4Context context = inBootstrap.getContext();

        String chassisId = "123";
        // The root element is not declared in the chassis schema, so validation fails before the
        // map is touched.
        String payload = String.format("<INVALID_PAYLOAD>%s</INVALID_PAYLOAD>", chassisId);

        AddChassisDetailStafCommand command =
          AddChassisDetailStafCommand.createCommand(ImmutableList.of("", chassisId, "", payload), context);
        assert (command != null);
        String commandResult = command.execute();
        // The expected text embeds the parser's own error wording, so the test relies on that
        // exact message.
        String expectedCommandResult = "Problem validating xml document:<INVALID_PAYLOAD>123</INVALID_PAYLOAD>\n" +
                                       "Could not parse XML: Error on line 1: cvc-elt.1: Cannot find the declaration of element 'INVALID_PAYLOAD'.";

        TestCase.assertEquals("Problem validating xml document:<INVALID_PAYLOAD>123</INVALID_PAYLOAD>\n" +
                     "Could not parse XML: Error on line 1: cvc-elt.1: Cannot find the declaration of element 'INVALID_PAYLOAD'.", commandResult);
      }
    };
    template.initAndExecute();
  }

}
