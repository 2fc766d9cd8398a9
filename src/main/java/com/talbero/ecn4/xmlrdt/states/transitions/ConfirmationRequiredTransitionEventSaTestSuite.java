/*
 * Tests that ConfirmationRequiredTransitionEvent refuses a container lift by checking the
 * XmlRdtError it leaves under USER_MESSAGE. Each test builds an anonymous CacheTemplate whose
 * execute method first changes one piece of cached state for container TEST0000001. It then wraps
 * a FORM_CONFIRM_CONTAINER message from che 720, stores it with the context as MESSAGE and CONTEXT
 * request attributes on that che's state context, calls perform, and compares the description
 * text. The three cases are the container placed on a vessel, the same with the shared VS_LOAD
 * parameter set to "1", and its work execution set to carry underway.
 */
package com.talbero.ecn4.xmlrdt.states.transitions;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Every test builds its own state inside the template, so the shared fields at the end of the
 * class are the only state the tests have in common.
 */
@Test(groups = "xmlrdt2")
public class ConfirmationRequiredTransitionEventSaTestSuite extends Ecn4TestCase {
    @Test
    public void testContainerOnVesselVsloadFalse() {
        // The anonymous template's execute body does not run here; it runs when initAndExecute is
        // called at the end of the test method, with a bootstrap whose context every lookup below
        // uses.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The natural key is TEST0000001, the same EQID the message names, so the event
                // checks the container whose position this test changes.
                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);

                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                // The char literal 'V' is boxed to a Character because the map holds Object
                // values; together with LOC_ID TESTVSL it sets the position the expected text
                // reports as on the vessel.
                mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                mapC.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                // The key "720" matches the CHID in the message, so the state machine and the
                // message refer to the same che.
                final CheNaturalKey CHE_720 = CheNaturalKey.get("720");

                XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>\n" +
                                "  <che CHID='720'>\n" +
                                "    <container EQID='TEST0000001' JPOS='CTR' />\n" +
                                "  </che>\n" +
                                "</message>");

                // The event object holds no setup of its own; everything it reads comes from the
                // request attributes set on the state context below.
                ConfirmationRequiredTransitionEvent confirmEvent = new ConfirmationRequiredTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720);

                // Both attributes must be set before perform, because the event reads its message
                // and context from this state context rather than from arguments.
                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                // FROM and TO are ad hoc state ids that the test builds only to pass to perform;
                // the assertions read nothing but the user message.
                confirmEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                // The cast assumes the event stored an XmlRdtError; any other type here would fail
                // with a ClassCastException before the null check.
                XmlRdtError userMessage = (XmlRdtError) stateContext.getRequestAttribute(StateRequestAttributeKey.USER_MESSAGE);
                TestCase.assertNotNull(userMessage);
                // The expected text is the confirmation prompt followed by the refusal reason,
                // here the vessel position.
                TestCase.assertEquals("Please confirm container to be lifted: Cannot lift TEST0000001 is on the vessel", userMessage.getDescription());

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testContainerOnVesselVsloadTrue() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // Setting the shared VS_LOAD parameter to "1" before moving the container is the
                // only difference from the previous test, and it changes the expected reason text.
                DomainObjectHandlerTestUtil.setSharedParameterValue(context, "ECPRM1", EcParameter.VS_LOAD.getLiteral(), "1");

                Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
                TestCase.assertNotNull(container);

                Map<MetafieldId, Object> mapC = new HashMap<MetafieldId, Object>();
                mapC.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
                mapC.put(ContainerPositionBizMetafield.LOC_ID, "TESTVSL");
                DomainModelTestUtil.update(container.getContainerPosition(), mapC, context);

                final CheNaturalKey CHE_720 = CheNaturalKey.get("720");

                XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>\n" +
                                "  <che CHID='720'>\n" +
                                "    <container EQID='TEST0000001' JPOS='CTR' />\n" +
                                "  </che>\n" +
                                "</message>");

                ConfirmationRequiredTransitionEvent confirmEvent = new ConfirmationRequiredTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720);

                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                confirmEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                XmlRdtError userMessage = (XmlRdtError) stateContext.getRequestAttribute(StateRequestAttributeKey.USER_MESSAGE);
                TestCase.assertNotNull(userMessage);
                // With VS_LOAD set, the expected description ends after the container id, without
                // the on-the-vessel suffix the previous test expects.
                TestCase.assertEquals("Please confirm container to be lifted: Cannot lift TEST0000001", userMessage.getDescription());

            }
        };
        template.initAndExecute();
    }

    @Test
    public void testContainerCarryUnderway() {
        CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
                IEcn4Context context = inBootstrap.getContext();
                // The work instruction is fetched by the key held in the shared key holder field,
                // and the test requires it to have a work execution.
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionNaturalKey1.getKey(), context);
                TestCase.assertNotNull(workInstruction);

                WorkExecution workExecution = workInstruction.getWorkExecution();
                TestCase.assertNotNull(workExecution);

                // The enum is stored through its XPS ordinal as a long, because the MOVE_STAGE
                // metafield is updated with that numeric value rather than the enum itself.
                final long moveStage = WorkExecutionMoveStage.CARRY_UNDERWAY.getXpsOrdinal();
                DomainModelTestUtil.update(workExecution, Collections.<MetafieldId, Object>singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), context);

                final CheNaturalKey CHE_720 = CheNaturalKey.get("720");

                XmlRdtMessage message = XmlRdtMessage.create(
                        "<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'>\n" +
                                "  <che CHID='720'>\n" +
                                "    <container EQID='TEST0000001' JPOS='CTR' />\n" +
                                "  </che>\n" +
                                "</message>");

                ConfirmationRequiredTransitionEvent confirmEvent = new ConfirmationRequiredTransitionEvent();
                IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                StateMachine stateMachine = xmlRdtManager.getStateMachine(CHE_720);

                IStateContext stateContext = stateMachine.getStateContext();
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                confirmEvent.perform(StateId.get("FROM"), StateId.get("TO"), stateContext);

                XmlRdtError userMessage = (XmlRdtError) stateContext.getRequestAttribute(StateRequestAttributeKey.USER_MESSAGE);
                TestCase.assertNotNull(userMessage);
                // Here the refusal reason names the carry-underway stage instead of the container
                // position.
                TestCase.assertEquals("Please confirm container to be lifted: Cannot lift TEST0000001 is already carry underway", userMessage.getDescription());

            }
        };
        template.initAndExecute();
    }

    /**
     * Instance fields read by the anonymous templates; the container key matches the EQID in every
     * test message.
     */
    private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
    private final IKeyHolder<WorkInstruction> _workInstructionNaturalKey1 = WorkInstructionKeyHolder.get(-1599022048L);


}
