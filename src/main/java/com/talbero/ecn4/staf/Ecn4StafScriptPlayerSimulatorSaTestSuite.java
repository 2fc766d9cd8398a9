/*
 * Checks that a test bootstrap with the default configuration reaches RUNNING after init and
 * returns to UNKNOWN after destroy. The group "staf-env" and the setUp check mark it as needing a
 * reachable staf environment.
 */
package com.talbero.ecn4.staf;

import com.ibm.staf.STAFException;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.LifeCycleState;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.xpscache.staf.StafHelper;

import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

@Test(groups = {"staf", "staf-env"})
public class Ecn4StafScriptPlayerSimulatorSaTestSuite extends Ecn4TestCase {

  @BeforeTest
  @Override
  protected void setUp()
          throws Exception {
    super.setUp();
    // Called before any test runs, so the suite stops early when staf is not available.
    StafHelper.assertStafAvailability();
  }

  @Test(enabled = true)
  public void testStaf() throws STAFException {
    final Ecn4Bootstrap bootstrap = new Ecn4TestBootstrap(TestConfiguration.DEFAULT);
    try {
      bootstrap.init();
      assertSame(LifeCycleState.RUNNING, bootstrap.getContext().getLifeCycleState());
    } finally {
      bootstrap.destroy();
      // The state is checked inside finally, after destroy, so teardown is verified even if the
      // RUNNING assertion failed.
      assertSame(LifeCycleState.UNKNOWN, bootstrap.getContext().getLifeCycleState());
    }

  }
}
