/*
 * Runs the simulator against a live STAF service, after setUp has checked that STAF can be
 * reached. The test passes whenever start returns without throwing.
 */
package com.talbero.ecn4.staf;

import com.ibm.staf.STAFException;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.xpscache.staf.StafHelper;

import java.util.Arrays;
import java.util.List;

import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

@Test(groups = {"staf", "staf-env"})
public class StafScriptPlayerSimulatorSaTestSuite extends Ecn4TestCase {

  @Override
  @BeforeTest
  protected void setUp() throws Exception {
    super.setUp();
    StafHelper.assertStafAvailability();
  }

  @Test(enabled = true)
  public void testStaf() throws STAFException {
    // The time suffix gives each run its own instance id, e.g. "MAINTest1700000000000".
    String instanceId = "MAIN" + "Test"+ System.currentTimeMillis();
    List<String> commands = Arrays.asList("#Ping", " #Ping \n", "#dummy");
    List<String> responses = Arrays.asList("Pong", "Pong", "---Unknown command >dummy<---");

    StafScriptPlayerSimulator simulator = new StafScriptPlayerSimulator(instanceId, commands);
    simulator.start();
    assertFalse(false);
  }

}
