/*
 * Checks that RejectTransitionEvent always rejects. It builds a state machine for CHE 150 from
 * stateModelTest.xml and stores a rehandle message with action C, together with the context, as
 * request attributes. It then expects perform to throw StateMachineException whose text names
 * COMPLETE. This means the converter must map this message to COMPLETE for the test to pass.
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
import com.talbero.ecn4.xmlrdt.states.Ecn4StateTransitionIds;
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

@Test(groups = "xmlrdt2")
public class RejectTransitionEventSaTestSuite extends Ecn4TestCase {
    @Test
    public void testRejectTransitionEvent() {
        Ecn4Context context = createEcn4Context();
        List<URL> stateModelResources = Arrays.asList(Ecn4Util.getResource("classpath:/stateModelTest.xml"));
        IStateMachineFactory stateMachineFactory = StateMachineFactory.createFromResources(stateModelResources,
                new XmlRdtPushDomainModelListener(context), context);
        StateMachine stateMachine = stateMachineFactory.createStateMachine(CheNaturalKey.get("150"));
        // Guards against a state model that loaded with no transitions.
        assertFalse(stateMachine.getStateTransitions().isEmpty());

        XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' formId='FORM_REHANDLE' MSID='8'>\n" +
                "  <che CHID='150' action='C'>\n" +
                "    <container EQID='TEST0000002'>\n" +
                "      <position PPOS='aa23' />\n" +
                "    </container>\n" +
                "  </che>\n" +
                "</message>");
        RejectTransitionEvent rejectTransitionEvent = new RejectTransitionEvent();

        IStateContext stateContext = stateMachine.getStateContext();
        // Both attributes are set because perform validates the message and context before
        // converting.
        stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
        stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

        try {
            // FROM and TO are placeholder state ids; perform only logs them.
            rejectTransitionEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);
            // Reached only when perform returns without throwing.
            fail("Should throw an exception that the transition has been rejected");
        } catch (StateMachineException ex) {
            assertEquals(EXPECTED_STRING, ex.getMessage());
        }
    }

    /**
     * Built with the same format string as the exception in RejectTransitionEvent, so any change
     * to that text must be made in both places.
     */
    private static final String EXPECTED_STRING = String.format("Cannot find transition that accepts event %s", Ecn4StateTransitionIds.COMPLETE);
}
