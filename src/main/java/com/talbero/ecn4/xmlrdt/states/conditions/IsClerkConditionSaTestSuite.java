/*
 * TestNG test that loads CHE 150 under the default test configuration and writes CLERK into its
 * _cheKind field. It then runs IsClerkCondition against that CHE's state machine context. The
 * request MESSAGE (the parsed login form below) and CONTEXT attributes are set before the
 * condition is called. Afterwards the CHE is fetched again to confirm the kind is CLERK.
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
import com.talbero.ecn4.util.Ecn4Util;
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

public final class IsClerkConditionSaTestSuite extends Ecn4TestCase
{
    @Test
   public void testCheIsClerkCondition() {
       // The body runs only when initAndExecute is called at the end of the test method.
       CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
           @Override
           protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
               IEcn4Context context = inBootstrap.getContext();
               CheNaturalKey cheNaturalKey = CheNaturalKey.get("150");
               Che clerk = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
               TestCase.assertNotNull(clerk);
               //Populating Che as a clerk
               Ecn4Util.setValue(clerk, "_cheKind", (long) CheKind.CLERK.ordinal());

               XmlRdtMessage message = XmlRdtMessage.create(CHE_LOGIN);

               IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
               StateMachine stateMachine = xmlRdtManager.getStateMachine(cheNaturalKey);
               IStateContext stateContext = stateMachine.getStateContext();

               // Both attributes are set before the condition runs, since conditions in this
               // package, such as IsCheRailEquipmentCondition, throw IllegalArgumentException when
               // MESSAGE or CONTEXT is missing.
               stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
               stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

               //Call IsClerkCondition
               IsClerkCondition clerkCondition = new IsClerkCondition();
               // The test goes through the inherited applyCondition entry point rather than
               // calling accept directly.
               boolean success  = clerkCondition.applyCondition(StateId.get("FROM"), StateId.get("TO") ,stateContext);
               TestCase.assertTrue("Che is not a Clerk",success);

               // The second lookup checks that the kind written to the first instance is what a
               // fresh fetch by natural key returns.
               Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, context);
               TestCase.assertNotNull(che);
               CheKind cheKind = che.getCheKindEnum();
               TestCase.assertEquals("Che is not a Clerk", CheKind.CLERK, cheKind);

           }
       };

       template.initAndExecute();

   }

    /**
     * Login form whose CHID matches the natural key 150 used above, so the message and the state
     * machine refer to the same CHE.
     */
    private static final String CHE_LOGIN =""
            +"<message type='2632' formId='FORM_LOGIN' MSID='8'>\n"
            +"  <che CHID='150'>\n"
            +"    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='1234' >\n"
            +"      <pool name='UNASSIGNED'/>\n"
            +"    </user>\n"
            +"  </che>\n"
            +"</message>";
}
