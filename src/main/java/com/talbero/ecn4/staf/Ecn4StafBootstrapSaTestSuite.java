/*
 * Checks that switching staf on through settings makes the staf bootstrap build a script runner
 * maker. The test creates a parent bootstrap and a staf bootstrap on top of it, sets the two staf
 * properties, and initialises parent then child. It asserts the maker exists, then destroys child
 * before parent in a finally block.
 */
package com.talbero.ecn4.staf;

import com.ibm.staf.STAFException;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.xpscache.staf.StafScriptRunnerMaker;

import org.testng.annotations.Test;

@Test(groups = "staf")
public class Ecn4StafBootstrapSaTestSuite extends Ecn4TestCase {

  @Test
  public void testStaf() throws STAFException {
    final Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
    final Ecn4StafBootstrap stafBootstrap = new Ecn4StafBootstrap(bootstrap);
    try {
      // The timestamp suffix gives each run its own instance id.
      final String instanceId = "ECN4Test" + System.currentTimeMillis();
      // These property names are the enable and instance-id keys that Ecn4StafBootstrap reads in
      // initService.
      System.setProperty("com.talbero.ecn4.staf.ENABLED", "true");
      System.setProperty("com.talbero.ecn4.staf.INSTANCE_ID", instanceId);

      bootstrap.init();
      stafBootstrap.init();

      final StafScriptRunnerMaker scriptRunnerMaker = stafBootstrap.getStafScriptRunnerMaker();
      assertNotNull("if system properties are set to use staf, script runner maker must be available", scriptRunnerMaker);
    } finally {
      stafBootstrap.destroy();
      bootstrap.destroy();
    }

  }
}
