/*
 * Tests XmlRdtManager's per-CHE state machine handling and its form manager getter. The tests
 * check that one machine is created per CHE and starts in its initial target state, and that a
 * reset reinitialises the existing machine instead of replacing it. One test builds its own
 * single-transition factory, and another runs inside a CacheTemplate with the default test
 * configuration.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.states.Ecn4StateTransitionIds;
import com.talbero.ecn4.xmlrdt.states.IStateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StandardJobstepEventGenerator;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.StateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StateTransition;

import java.util.Arrays;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite for XmlRdtManager
 *
 */
@Test(groups = "xmlrdt2")
public class XmlRdtManagerSaTestSuite extends Ecn4TestCase {

  @Test
  public void testGetStateMachinePerChe() {
    Ecn4Context context = createEcn4Context();
    CheNaturalKey cheIdA = CheNaturalKey.get("XYZ");
    CheNaturalKey cheIdB = CheNaturalKey.get("ABC");

    IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();

    // Uses a single transition from INITIAL to A on INITIALIZE. The assertion below expects a
    // freshly obtained machine to report A, so creating a machine must take this transition.
    StateTransition transition = new StateTransition(StateId.INITIAL, StateId.get("A"),
            Ecn4StateTransitionIds.INITIALIZE, new StandardJobstepEventGenerator(), "");
    IStateMachineFactory stateMachineFactory = StateMachineFactory.create(Arrays.asList(transition), (IEcn4Context) context);
    // Must run before any getStateMachine call, because the cache uses the factory only when a key
    // is first loaded.
    xmlRdtManager.setStateMachineFactory(stateMachineFactory);

    // start with a state machine
    StateMachine stateMachineA = xmlRdtManager.getStateMachine(cheIdA);
    assertNotNull(stateMachineA);
    assertSame("state machine should have been initialized", StateId.get("A"), stateMachineA.getCurrentState());
    // A second request for the same key returns the cached instance instead of building a new one.
    assertSame("state machine instance sould remain the same for a given che",
            stateMachineA, xmlRdtManager.getStateMachine(cheIdA));

    StateMachine stateMachineB = xmlRdtManager.getStateMachine(cheIdB);
    assertNotNull(stateMachineB);
    // Cache entries are keyed per CHE, so "XYZ" and "ABC" each get their own instance.
    assertNotSame("different ches should have different state machine instances",
            stateMachineA, stateMachineB);
  }

  @Test
  public void testResetStateMachine() {
    // The expected FORM_LOGIN state depends on the machines this configuration sets up, not on the
    // transition used in the previous test.
    CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
      @Override
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws StateMachineException {
        CheNaturalKey cheIdA = CheNaturalKey.get("Che A");
        IXmlRdtManager xmlRdtManager = inBootstrap.getContext().getXmlRdtManager();

        // The machine is requested first so resetStateMachine finds it cached; without this, the
        // reset would only log a warning.
        final StateMachine initialStateMachine = xmlRdtManager.getStateMachine(cheIdA);
        TestCase.assertSame(StateId.get("FORM_LOGIN"), initialStateMachine.getCurrentState());

        xmlRdtManager.resetStateMachine(cheIdA);
        StateMachine stateMachine = xmlRdtManager.getStateMachine(cheIdA);
        // This checks initialStateMachine, which the next assertion shows is the same object
        // returned after the reset.
        TestCase.assertSame(StateId.get("FORM_LOGIN"), initialStateMachine.getCurrentState());
        TestCase.assertSame("resetting the state machine should not replace the state machine",
                initialStateMachine, stateMachine);
      }
    };

    // The anonymous execute body runs through this call.
    template.initAndExecute();
  }

  @Test
  public void testGetFormManager() {
    Ecn4Context context = createEcn4Context();
    IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
    IXmlRdtFormManager formManager = xmlRdtManager.getFormManager();
    // Both calls return the manager's stored field, so the same instance is expected.
    assertSame(xmlRdtManager.getFormManager(), formManager);
  }
}
