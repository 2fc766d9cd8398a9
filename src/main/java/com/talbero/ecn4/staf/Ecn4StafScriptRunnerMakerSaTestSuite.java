/*
 * Checks that a maker initialises once and refuses a second init with IllegalStateException. It
 * then terminates, waits for termination and destroys the bootstrap.
 */
package com.talbero.ecn4.staf;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;

import org.testng.annotations.Test;

@Test(groups = "staf")
public class Ecn4StafScriptRunnerMakerSaTestSuite extends Ecn4TestCase {

  @Test
  public void testInitAndTermination() {
    final Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap();
    Ecn4StafScriptRunnerMaker scriptRunnerMaker = null;
    try {
      bootstrap.init();

      scriptRunnerMaker = new Ecn4StafScriptRunnerMaker("ECN4Test",bootstrap);
      scriptRunnerMaker.init();

      try {
        // The second init must throw IllegalStateException; if it returns normally the test fails.
        scriptRunnerMaker.init();
        fail("Init must not be called twice");
      } catch (IllegalStateException e) {
        //Ignore
      }
    } finally {
      // Termination is followed by a wait, so the bootstrap is destroyed only after the maker has
      // stopped.
      scriptRunnerMaker.terminate();
      scriptRunnerMaker.waitForTerminationCompleted();
      bootstrap.destroy();
    }

  }
}
