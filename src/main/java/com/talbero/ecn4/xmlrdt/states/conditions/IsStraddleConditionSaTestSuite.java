/*
 * Checks that IsStraddleCondition holds for CHE "720". The test builds a login message for that
 * CHE, gets the CHE's state machine context from the XML RDT manager, and stores the message and
 * the application context in it as request attributes. It then runs the condition and asserts the
 * result. Finally it loads the CHE by natural key and confirms its stored kind is STRAD, so the
 * condition's result is checked against the data. All of this runs inside the CacheTemplate's
 * execute body.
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

/**
 * Test cases for {@link IsStraddleCondition}.
 */
public final class IsStraddleConditionSaTestSuite extends Ecn4TestCase
{
    /**
     * Asserts {@link IsStraddleCondition} behavior.
     */
    @Test
    public void testCheIsStraddleCondition()
    {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT)
        {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception
            {
                IEcn4Context context = inBootstrap.getContext();
                // Prepare test CHE
                CheNaturalKey cheNaturalKey = CheNaturalKey.get("720");
                // The CHID attribute '720' matches the natural key above, so the message and the
                // state machine refer to the same CHE.
                XmlRdtMessage message = XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='8'>\n" +
                                                            "  <che CHID='720' SPOS='T'>\n" +
                                                            "    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='1234' >\n" +
                                                            "      <pool name='UNASSIGNED'/>\n" +
                                                            "    </user>\n" +
                                                            "  </che>\n" +
                                                            "</message>");
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
                IStateContext stateContext = stateMachine.getStateContext();

                // Both attributes are set before the condition runs, because the condition
                // receives only the state context and no other input.
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);
                IsStraddleCondition straddleCondition = new IsStraddleCondition();
                // "FROM" and "TO" are placeholder ids. IsStraddleCondition.accept passes them on
                // unchanged together with CheKind.STRAD.
                boolean success = straddleCondition.applyCondition(StateId.get("FROM"), StateId.get("TO"), stateContext);
                TestCase.assertTrue("Che is not a Straddle", success);
                Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
                TestCase.assertNotNull(che);
                // This independent read of the stored kind means a pass cannot come from a CHE
                // whose data is not a straddle.
                CheKind cheKind = che.getCheKindEnum();
                TestCase.assertEquals("Che is not a Straddle", CheKind.STRAD, cheKind);
            }
        };

        // Nothing in execute runs until this call sets up the template and invokes it.
        template.initAndExecute();
    }
}
