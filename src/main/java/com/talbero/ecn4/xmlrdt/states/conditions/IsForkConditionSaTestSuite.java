/*
 * Tests that IsForkCondition accepts a transition for CHE 150 in the default test configuration. A
 * login message for that CHE is placed on the state context of the CHE's state machine together
 * with the context, because the condition reads both attributes. After the condition is applied,
 * the CHE is loaded directly and its kind is checked to be FORK.
 */
package com.talbero.ecn4.xmlrdt.states.conditions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public final class IsForkConditionSaTestSuite extends Ecn4TestCase {
    @Test
    public void testCheIsForkCondition() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The key must match the CHID attribute in the login XML below, so that the
                // message and the state machine refer to the same CHE.
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
                //
                // Extract an XmlRdtMessage from the login XML string.
                //
                XmlRdtMessage message = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                        "  <che CHID='150' SPOS='T'>\n" +
                        "    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='1234' >\n" +
                        "      <pool name='UNASSIGNED'/>\n" +
                        "    </user>\n" +
                        "  </che>\n" +
                        "</message>");
                //
                // Get the state machine associated with this che, and set the message and context on its state context
                //
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
                IStateContext stateContext = stateMachine.getStateContext();
                // The message is wrapped because conditions cast the MESSAGE attribute to
                // XmlRdtMessageWrapper, and CONTEXT must be set as well or they throw
                // IllegalArgumentException.
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                //
                // The IsForkCondition should be applied.
                //
                IsForkCondition forkCondition = new IsForkCondition();
                // The FROM and TO ids are placeholders, since the CHE-kind check is driven by the
                // state context rather than by the state ids.
                boolean success = forkCondition.applyCondition(StateId.get("FROM"), StateId.get("TO"), stateContext);
                TestCase.assertTrue("Che is not a Fork", success);

                //
                // Get the Che and verify its type.
                //
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                CheKind cheKind = che.getCheKindEnum();
                TestCase.assertEquals("Che is not a Fork", CheKind.FORK, cheKind);
            }
        };
        // initAndExecute sets up the cache for the DEFAULT configuration and calls execute with
        // the bootstrap.
        template.initAndExecute();
    }
}
