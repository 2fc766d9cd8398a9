/*
 * Tests CheMessageRequestProcessor against the DEFAULT test configuration. Each test runs inside a
 * CacheTemplate whose execute method gets a bootstrapped context. Requests are built by
 * prepareBentoRequestNode and handed straight to a new processor by processBentoRequestNode. The
 * assertions then check the response node and, where relevant, the CHE_MESSAGE state attribute
 * kept by XmlRdtHelper. The last test instead sends a marry message through the standard messenger
 * inside a write action.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ValidationException;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessage;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateMachineException;
import com.talbero.ecn4.xmlrdt.states.transitions.ClearMessageTransitionEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;
import com.talbero.xpscache.constants.MessageIds;
import com.talbero.xpscache.util.BentoMessageAssert;

import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test bento of xml che message request processor
 */
@SuppressWarnings({"FieldCanBeLocal"})
@Test(groups = {"core"})
public class CheMessageRequestProcessorSaTestSuite extends Ecn4TestCase {

    private static final String TEST_MESSAGE = "This is a test Message";
    private static final String INVALID_CHAR_MESSAGE = "";
    // testBentoResponseInvalidBentoMessage expects the stored CHE_MESSAGE to equal this text once
    // the processor has stripped invalid XML characters from INVALID_CHAR_MESSAGE.
    private static final String INVALID_CHAR_STRIPPED_MESSAGE = "This is a valid Message";

    // The tests assume this key resolves to a manned CHE in the DEFAULT configuration.
    private static final String MANNED_CHE = "701";
    // The tests assume this key resolves to a CHE that the processor rejects as automated
    // equipment.
    private static final String ASC_CHE = "54";
    // The tests assume no CHE is defined under this key, so the lookup returns null.
    private static final String UNKNOWN_CHE = "this che is not defined";

    @Test
    public void testBentoResponse() {

        // Given that a che that is manned that has no current job assignments exists....
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws StateMachineException {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(MANNED_CHE), context);
                // This guards the fixture, so a missing CHE fails here and not later inside the
                // processor.
                TestCase.assertNotNull(che);

                // When we process a bento request to set che message
                final BentoNode bentoRequestNode = prepareBentoRequestNode(che.getNaturalKey().value(), che.getCheId().shortValue(), TEST_MESSAGE);
                // The CHE's own id is sent, so the echoed id in the response matches a real CHE.
                final BentoNode responseNode = processBentoRequestNode(bentoRequestNode, context);

                // Then the response indicates success
                TestCase.assertEquals(CheMessageRequestProcessor.CHE_MESSAGE_RESPONSE, responseNode.getName());
                // This checks the result attribute for success; the processor reports success only
                // when setCheMessage returned without throwing.
                BentoMessageAssert.assertSuccessResponse(responseNode);

                // Then context attribute "CHE_MESSAGE" has the right value
                final String contextResultBefore = (String) XmlRdtHelper.getStateAttribute(
                        che.getNaturalKey(),
                        StateAttributeKey.CHE_MESSAGE,
                        context);

                // Only non-null is checked here, because this phase exists to show that the value
                // is present before it gets cleared.
                TestCase.assertNotNull(contextResultBefore);

                // TEST THAT BEFORE SENDING A NEW XML RDT MESSAGE, CHE_MESSAGE HAS BEEN CLEARED

                // When we take the input transition from XmlRdtState.FROM
                final XmlRdtMessage message = XmlRdtMessage.create("<message type='2630' MSID='8'>\n  <che CHID='701' action='K'>\n  </che>\n</message>");
                // The clear transition event is run on its own rather than through a full message
                // cycle, so the test sees its effect alone.
                final IStateTransitionEvent clearMessage = new ClearMessageTransitionEvent();
                final IXmlRdtManager xmlRdtManager = context.getXmlRdtManager();
                final StateMachine stateMachine = xmlRdtManager.getStateMachine(che.getNaturalKey());
                final IStateContext stateContext = stateMachine.getStateContext();
                // Both request attributes are set on the CHE's state context before perform,
                // because the transition reads its input from there.
                stateContext.setRequestAttribute(StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(message));
                stateContext.setRequestAttribute(StateRequestAttributeKey.CONTEXT, context);

                final StateId currentStateId = StateId.get("FROM");
                final StateId nextStateId = StateId.get("");
                // Perform is called directly with a from-state and a target-state id, with no
                // state machine dispatch, so only this event's effect on CHE_MESSAGE is tested.
                clearMessage.perform(currentStateId, nextStateId, stateContext);

                // Then CHE_MESSAGE has been cleared
                final String contextResultAfter = (String) XmlRdtHelper.getStateAttribute(
                        che.getNaturalKey(),
                        StateAttributeKey.CHE_MESSAGE,
                        context);

                // After the clear, the attribute lookup must return null, not an empty string.
                TestCase.assertNull(contextResultAfter);
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testBentoResponseInvalidBentoMessage() {

        // Given that a che that is manned that has no current job assignments exists....
        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws StateMachineException {
                final IEcn4Context context = inBootstrap.getContext();
                final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(MANNED_CHE), context);
                TestCase.assertNotNull(che);

                // When we process a bento request to set che message
                final BentoNode bentoRequestNode = prepareBentoRequestNode(che.getNaturalKey().value(), che.getCheId().shortValue(), INVALID_CHAR_MESSAGE);
                final BentoNode responseNode = processBentoRequestNode(bentoRequestNode, context);

                // Then the response indicates success
                TestCase.assertEquals(CheMessageRequestProcessor.CHE_MESSAGE_RESPONSE, responseNode.getName());
                // Stripping characters does not make the request fail; the result is still
                // success.
                BentoMessageAssert.assertSuccessResponse(responseNode);

                //Then context attribute "CHE_MESSAGE" has the right value
                final String contextResult = (String) XmlRdtHelper.getStateAttribute(
                        che.getNaturalKey(),
                        StateAttributeKey.CHE_MESSAGE,
                        context);
                // This compares the stored value exactly, which shows the stripped text, not the
                // raw input, reached setCheMessage.
                TestCase.assertEquals(INVALID_CHAR_STRIPPED_MESSAGE, contextResult);
            }
        };

        template.initAndExecute();
    }

    @Test
    public void testBentoResponseForUnknownChe() {

        // Given that a che is unknown
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // The unknown key must not resolve, or the error assertion below would test the
                // wrong path.
                final Che ascChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(UNKNOWN_CHE), inBootstrap.getContext());
                TestCase.assertNull(ascChe);

                // When a message is sent....
                final BentoNode bentoRequestNode = prepareBentoRequestNode(UNKNOWN_CHE, (short) -1, TEST_MESSAGE);
                // The id is a placeholder because no CHE exists to supply one. The failure comes
                // back as a CheMessageResponse with result -1 and does not propagate as an
                // exception.
                final BentoNode responseNode = processBentoRequestNode(bentoRequestNode, inBootstrap.getContext());

                // Then an exception has occurred
                TestCase.assertEquals(CheMessageRequestProcessor.CHE_MESSAGE_RESPONSE, responseNode.getName());

                // ....and we have received an error response
                BentoMessageAssert.assertErrorResponse(responseNode, "No che found with natural key >" + UNKNOWN_CHE + "<");
            }
        };

        // Without initAndExecute the anonymous execute body never runs, so the test would pass
        // vacuously.
        cacheTemplate.initAndExecute();
    }

    @Test
    public void testGatetoASCMultiModuleWorkflow() {

        // Given that an asc che...
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(final @NotNull Ecn4Bootstrap inBootstrap) {
                final Che ascChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(ASC_CHE), inBootstrap.getContext());
                // This CHE must exist, so that the error below comes from the automated-equipment
                // check and not from a failed lookup.
                TestCase.assertNotNull(ascChe);

                // When a message is sent....
                final BentoNode bentoRequestNode = prepareBentoRequestNode(ascChe.getNaturalKey().value(), ascChe.getCheId().shortValue(), TEST_MESSAGE);
                // The request is well formed; only the kind of equipment causes the failure.
                final BentoNode responseNode = processBentoRequestNode(bentoRequestNode, inBootstrap.getContext());

                // Then an exception has occurred
                TestCase.assertEquals(CheMessageRequestProcessor.CHE_MESSAGE_RESPONSE, responseNode.getName());

                // ....and we have received an error response
                final String errorMessage = "The che >" + ASC_CHE + "< is automated equipment";
                // The error-message attribute is matched against this exact text, so a change in
                // wording in the validation code breaks the test.
                BentoMessageAssert.assertErrorResponse(responseNode, errorMessage);
            }
        };

        cacheTemplate.initAndExecute();
    }

    @SuppressWarnings({"RedundantStringToString"})
    @Test
    public void testBentoResponseForDropContainerWithTkps() {
        // Given that container & position exist
        final CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                // This test does not use CheMessageRequestProcessor; it checks marrying a
                // container to a chassis through the standard messenger.
                final Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                        CONTAINER_NATURAL_KEY_1,
                        inBootstrap.getContext());

                TestCase.assertNotNull(container);

                final Container chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CONTAINER_NATURAL_KEY_3, inBootstrap.getContext());
                TestCase.assertNotNull(chassis);
                // The container's slot on the carriage must start at 0, so that the drop below is
                // onto a different slot.
                TestCase.assertEquals("0", String.valueOf(container.getPosition().getLocSlotOnCarriage()));

                // ....And we drop container 1 onto chassis_3 at different slot...
                final AbstractWriteAction<Void> action = new AbstractWriteAction<Void>(inBootstrap.getContext()) {
                    @Override
                    protected void run(final ActionResult<Void> inResult)
                            throws IOException, ValidationException {

                        // ...To message STS that we have a different slot
                        final IStandardMessageManager standardMessageManager = inBootstrap.getContext().getStandardMessageManager();
                        final IStandardMessenger standardMessenger = standardMessageManager.getStandardMessenger();
                        final String locationSlot = StringUtils.isBlank(chassis.getLocSlot()) ? chassis.getLocSlot() : "";
                        // The container and chassis are passed by their keys, not by their natural
                        // keys.
                        final boolean married =
                                standardMessenger.
                                        sendMarryMsg(
                                                container.getKey(),
                                                chassis.getKey(),
                                                locationSlot,
                                                "3");

                        // The guard skips building the formatted string when debug is off. It logs
                        // the slot on the carriage as read after the marry call.
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug(String.format("%s is %s to %s and slotOnCarriage is %s",
                                    container.getNaturalKey(),
                                    married ? "married" : "not married",
                                    chassis.toLogString(),
                                    container.getPosition().getLocSlotOnCarriage()));
                        }

                        // This asserts on the boolean returned by sendMarryMsg, so a send that
                        // reports no marriage fails the test.
                        TestCase.assertTrue(married);
                    }
                };
                // The write action body, and with it the assertion, runs only here.
                action.execute();
            }
        };
        cacheTemplate.initAndExecute();
    }

    // Calls process directly, without BentoServerHandler, so a RuntimeException thrown from
    // process reaches the test instead of being turned into getErrorResponse.
    @NotNull
    private static BentoNode processBentoRequestNode(@NotNull final BentoNode inBentoRequestNode, @NotNull final IEcn4Context inContext) {
        final IBentoRequestProcessor bentoMessageRequest = new CheMessageRequestProcessor(inContext);
        // Envelope id 3 matches the value returned by the processor's getMessageId.
        final BentoNode responseNode = bentoMessageRequest.process(BentoNodeEnvelope.fromMessage(inBentoRequestNode, 3)).getMessage();
        logBento(responseNode, "Bento Response");
        return responseNode;
    }

    // The attribute names must match those that handleRequest reads: the key literal duplicates
    // the one in the processor, while the node name and display-text name reuse its constants.
    @NotNull
    private static BentoNode prepareBentoRequestNode(final String inNaturalKey, final short inShortId, final String inCheDisplayMessage) {
        final BentoNode bentoRequestNode = new BentoNode(CheMessageRequestProcessor.CHE_MESSAGE_REQUEST);
        bentoRequestNode.addString("cheNaturalKey", inNaturalKey);
        bentoRequestNode.addShort("", inShortId);
        bentoRequestNode.addString(CheMessageRequestProcessor.CHE_DISPLAY_MESSAGE, inCheDisplayMessage);
        logBento(bentoRequestNode, "Bento Request");
        return bentoRequestNode;
    }

    private static BentoNode prepareDropBentoRequestNode(
            @NotNull final Container inChassis,
            @NotNull final Container inContainer,
            @NotNull final String inCarriageLocationSlot,
            @NotNull final IEcn4Context inContext) {

        final BentoNode bentoRequestNode = new BentoNode(MessageIds.toString(21014));
        bentoRequestNode.addString("MarryDivorce Request", Integer.toString(21014));
        bentoRequestNode.addString("eventType", "vesselShiftOnBoard");
        bentoRequestNode.addString("action", "Marry");
        bentoRequestNode.addLong("", inContainer.getKey());
        bentoRequestNode.addLong("", inChassis.getKey());
        bentoRequestNode.addString("slotOnCarriage", inCarriageLocationSlot);

        return bentoRequestNode;
    }

    // Renders the node as a JDOM element and logs its string form at info, for both requests and
    // responses.
    @SuppressWarnings({"ImplicitArrayToString"})
    private static void logBento(@NotNull final BentoNode inBentoRequestNode, @NotNull final String inMessage) {
        final Element element = inBentoRequestNode.toXmlElement();
        final String bentoXml = Ecn4Util.buildString(element);
        LOGGER.info(inMessage + ": " + bentoXml);
    }

    // Both keys must exist in the DEFAULT configuration; the third key is the one used as the
    // chassis.
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
    private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");

    private static final Logger LOGGER = Logger.getLogger(CheMessageRequestProcessorSaTestSuite.class);
}
