/*
 * Checks that the swallow transition event runs without error against a real state machine. The
 * test builds a state machine for CHE "150" from a test state model, then sets a login message and
 * the context as request attributes. It then calls perform with placeholder from and to ids. There
 * is no assertion after the call, so the test passes if perform returns without throwing.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtPushDomainModelListener;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.IStateMachineFactory;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.StateMachineFactory;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;

/**
 * This test suite verifies functionality of a swallow transition. This transition should not really perform any
 * action. It is only a transition action that does not have any effect.
 */
@Test(groups = { "xmlrdt2" })
public class SwallowTransitionEventSaTestSuite extends Ecn4TestCase
{
    @Test
    public void testIgnoreTransitionEvent() throws StateMachineException{
        final Ecn4Context context = createEcn4Context();
        // The state model is loaded from the classpath resource, and the factory is built with a
        // push listener bound to the same context.
        final List<URL> stateModelResources = Arrays.asList(Ecn4Util.  getResource("classpath:/stateModelTest.xml"));
        final IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources, new XmlRdtPushDomainModelListener(context), context);
        final StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("150"));
        // Guards that the model loaded transitions, so a missing or empty resource fails here
        // rather than passing silently.
        assertFalse(stateMachine.getStateTransitions().isEmpty());
        final XmlRdtMessage message = XmlRdtMessage.create("<message type='2632' MSID='9'>"
                + "  <che SPOS='T' CHID='150'>"
                + "    <user AVAL='L' PGRM='CHE' LOGN='1234'/>"
                + "  </che>"
                + "</message>");
        final SwallowTransitionEvent swallowEvent = new SwallowTransitionEvent();
        final IStateContext stateContext = stateMachine.getStateContext();
        // These attributes mirror what the surrogate events require, though the swallow event
        // itself reads neither.
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
        // FROM and TO need not be states of the model, because perform only logs them.
        swallowEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
    }
}
