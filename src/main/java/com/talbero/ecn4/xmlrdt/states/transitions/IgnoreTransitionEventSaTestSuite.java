/*
 * Unit test that builds a state machine for CHE EH01 from the classpath state model, puts a sample
 * request message and the context into its state context, and calls IgnoreTransitionEvent.perform
 * directly. The test passes only when perform throws RejectedStateTransitionException whose
 * message equals EXPECTED_STRING exactly; if perform returns normally, fail is reached.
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
import com.talbero.ecn4.xmlrdt.states.StateMachineFactory;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.testng.annotations.Test;

@Test(groups="xmlrdt2")
public class IgnoreTransitionEventSaTestSuite extends Ecn4TestCase {
    /**
     * Compared with assertEquals, so any change to the exception text in IgnoreTransitionEvent
     * must be copied here word for word.
     */
    private static final String EXPECTED_STRING="Ignored the state transition and looking for another matching transition for the event";
    @Test
    public void testIgnoreTransitionEvent()
    {
        //Create a context and an xmlrdtmessage imcoming as a request
        final Ecn4Context context = createEcn4Context();
        final List<URL> stateModelResources=  Arrays.asList(Ecn4Util.getResource("classpath:/stateModelTest.xml"));
        final IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources,
                                                                                                 new XmlRdtPushDomainModelListener(context),
                                                                                                 context);

        final StateMachine stateMachine=stateMachineFactory.createStateMachine(CheNaturalKey.get("EH01"));
        // Confirms that the model resource produced transitions for this CHE before the event is
        // exercised.
        assertFalse(stateMachine.getStateTransitions().isEmpty());
        //create a request message
        final XmlRdtMessage message=XmlRdtMessage.create("<message type='2632' MSID='9'>"+
                                                         "  <che SPOS='T' CHID='EH01'>"+
                                                         "    <user AVAL='L' PGRM='CHE' LOGN='1234'/>"+
                                                         "  </che>"+
                                                         "</message>");

        final IgnoreTransitionEvent ignoreTransition=new IgnoreTransitionEvent();
        final IStateContext stateContext = stateMachine.getStateContext();
        // Both attributes are set before perform, under the MESSAGE and CONTEXT keys that the
        // transition events read from the state context.
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE,new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
        try {
            // The FROM and TO ids go straight to the event; the state machine itself is not driven
            // through its transitions.
            ignoreTransition.perform(StateId.get("FROM"),StateId.get("TO"),stateContext);
            fail("Should throw an exception that the transition has been ignored");

        } catch(final RejectedStateTransitionException re){
               assertEquals(EXPECTED_STRING,re.getMessage());
        }


    }
}
