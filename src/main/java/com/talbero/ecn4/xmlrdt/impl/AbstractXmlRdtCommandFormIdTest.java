/*
 * Test helpers that drive XML RDT traffic through an IEcn4Context and assert on both the XML
 * produced and the domain state left behind. Dispatch checks register a
 * MemorizingXmlRdtPushMessageSender with the context's IXmlRdtManager, dispatch work instructions
 * to a CHE, compare the last envelope pushed for that CHE, and unregister the sender in a finally
 * block. Request checks build a fresh XmlRdtRequestProcessor per call through processRequest and
 * compare the reply by XML similarity or XPath; some also poll the CHE's state machine until it
 * reaches an expected StateId. Setup helpers put containers, positions, work executions, work
 * instructions and move-kind records into the mapper, and shared constants supply CHE keys,
 * container keys, ping messages and expected pool fragments.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.google.common.collect.Iterables;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.equipment.api.IEquipmentQueue;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.AreaType;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.MoveKindAllowed;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtPushMessageSender;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.MoveKindAllowedBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import junit.framework.Assert;
import junit.framework.AssertionFailedError;
import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.intellij.lang.annotations.Language;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Abstract base with no instance fields; every helper takes the context as an argument, so
 * subclasses can mix them freely as long as setup helpers run before the checks that look the
 * created objects up.
 */
@SuppressWarnings("HardcodedFileSeparator")
public abstract class AbstractXmlRdtCommandFormIdTest extends Ecn4TestCase {


    /**
     * Entry point for subclasses that checks a dispatch by full XML comparison of the pushed
     * message and of a follow-up ping reply; it only forwards to the private implementation, which
     * does all the asserting.
     */
    @SuppressWarnings({"ProhibitedExceptionDeclared", "StaticMethodReferencedViaSubclassName", "UnusedDeclaration"})
    protected void assertFormAfterDispatch(@NotNull CheNaturalKey inCheNaturalKey,
                                           @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders,
                                           @NonNls @NotNull @Language("XML") String inOutputMsgPush,
                                           @NonNls @NotNull String inClientMsgPing,
                                           @NonNls @NotNull @Language("XML") String inOutputMsgPing,
                                           @NotNull IEcn4Context inContext) throws IOException, SAXException, JDOMException, Ecn4Exception {
        assertFormAfterDispatchBack(inCheNaturalKey, inWorkInstructionKeyHolders, inOutputMsgPush,
                inClientMsgPing, inOutputMsgPing, inContext);
    }

    /**
     * XPath form of the dispatch check: the pushed message only has to satisfy inResponseXpath,
     * and no ping is sent afterwards.
     */
    @SuppressWarnings({"StaticMethodReferencedViaSubclassName", "ProhibitedExceptionDeclared"})
    protected void assertFormAfterDispatchXpath(@NotNull CheNaturalKey inCheNaturalKey,
                                                @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeyHolders,
                                                @NonNls @NotNull String inResponseXpath,
                                                @NotNull IEcn4Context inContext) throws IOException, SAXException, JDOMException, Ecn4Exception, XpathException {
        assertFormAfterDispatchBackXpath(inCheNaturalKey, inWorkInstructionKeyHolders, inResponseXpath, inContext);
    }

    /**
     * Dispatches the work instructions to the CHE, then checks the pushed XML, the reply to a
     * client ping, the CHE's job step state and the link between each work instruction's execution
     * and the new assignment. The push listener is always removed again, so listeners do not pile
     * up on the shared manager across tests.
     */
    @SuppressWarnings({"ProhibitedExceptionDeclared", "StaticMethodReferencedViaSubclassName", "JUnitTestMethodWithNoAssertions"})
    private void assertFormAfterDispatchBack(@NotNull CheNaturalKey inCheNaturalKey,
                                             @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                             @NonNls @NotNull @Language("XML") String inOutputMsgPush,
                                             @NonNls @NotNull String inClientMsgPing, @NonNls @NotNull @Language("XML") String inOutputMsgPing,
                                             @NotNull IEcn4Context inContext) throws IOException, SAXException, JDOMException, Ecn4Exception {

        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        // A new sender each call, so messages from earlier tests cannot leak into this comparison.
        MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();
        try {
            // Registered before dispatch; a push sent during dispatch would otherwise not be
            // recorded.
            xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);
            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(inCheNaturalKey, inWorkInstructionKeys,
                    null);

            List<XmlRdtEnvelope> messages = xmlrdtListener.getMessages(inCheNaturalKey);
            // getMessages(key) yields a one-element list holding the latest envelope pushed for
            // this CHE, so getLast returns that envelope.
            XmlRdtEnvelope xmlRdtEnvelope = Iterables.getLast(messages);
            String outputMessage = xmlRdtEnvelope.getMessage();
            String replacementXPath = "message/che/work/job/@age"; // this will be different each time so lets set to anyValue
            // The job age attribute is compared as PLACE_HOLDER on both sides, so only the rest of
            // the pushed document must match inOutputMsgPush.
            assertXmlSimilar(inOutputMsgPush, outputMessage, Arrays.asList(replacementXPath), Arrays.asList(PLACE_HOLDER));
            // The ping reply is checked with the same age replacement, which confirms that the
            // request path reports the dispatched job as well as the push.
            assertMessageRequestResponse(inContext, inClientMsgPing, inOutputMsgPing, PLACE_HOLDER, replacementXPath);

            assertNotNull(workAssignment);
            Che che = workAssignment.getChe();
            assertEquals(inCheNaturalKey, che.getNaturalKey());
            // TT CHEs are skipped here; for the others, a CHE kind in job step mode must now be
            // EMPTY_TO_ROW and any other kind LADEN_TO_ROW.
            if (!CheKind.isTT(che.getCheKind())) {
                assertEquals(CheKind.isInJobStepMode(che.getCheKind()) ? JobStepStatus.EMPTY_TO_ROW :
                        JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Every dispatched instruction must be found again by key, and its work execution must
            // point back at the assignment returned by dispatch.
            for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWorkInstructionKeys) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        workInstructionKeyHolder.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkAssignment cheWorkAssignment;
                // TT CHEs are linked through the ITV work assignment of the execution; all other
                // kinds through the CHE work assignment.
                if (CheKind.isTT(che.getCheKind())) {
                    cheWorkAssignment = workInstruction.getWorkExecution().getItvWorkAssignment();
                } else {
                    cheWorkAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                }
                assertEquals(workAssignment.getNaturalKey(), cheWorkAssignment.getNaturalKey());
            }
        } finally {
            // Runs even when an assertion above fails, keeping the manager's sender list as it was
            // before the call.
            xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
        }
    }

    /**
     * Same flow as the full-comparison variant, but the last pushed message only has to match an
     * XPath expression and no ping request/response check is made.
     */
    @SuppressWarnings({"ProhibitedExceptionDeclared", "StaticMethodReferencedViaSubclassName", "JUnitTestMethodWithNoAssertions"})
    private void assertFormAfterDispatchBackXpath(@NotNull CheNaturalKey inCheNaturalKey,
                                                  @NotNull List<IKeyHolder<WorkInstruction>> inWorkInstructionKeys,
                                                  @NonNls @NotNull String inResponseXpath,
                                                  @NotNull IEcn4Context inContext) throws IOException, SAXException, Ecn4Exception, XpathException {

        IXmlRdtManager xmlRdtManager = inContext.getXmlRdtManager();
        MemorizingXmlRdtPushMessageSender xmlrdtListener = new MemorizingXmlRdtPushMessageSender();
        try {
            xmlRdtManager.addXmlRdtPushMessageSender(xmlrdtListener);
            DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
            WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(inCheNaturalKey, inWorkInstructionKeys,
                    null);

            List<XmlRdtEnvelope> messages = xmlrdtListener.getMessages(inCheNaturalKey);
            XmlRdtEnvelope xmlRdtEnvelope = Iterables.getLast(messages);
            String outputMessage = xmlRdtEnvelope.getMessage();
            // The XPath is evaluated on the raw message string, so no job age replacement is
            // needed here.
            assertXPath(inResponseXpath, outputMessage);

            assertNotNull(workAssignment);
            Che che = workAssignment.getChe();
            assertEquals(inCheNaturalKey, che.getNaturalKey());
            if (!CheKind.isTT(che.getCheKind())) {
                assertEquals(CheKind.isInJobStepMode(che.getCheKind()) ? JobStepStatus.EMPTY_TO_ROW :
                        JobStepStatus.LADEN_TO_ROW, che.getCheECState().getJobStepStateEnum());
            }

            // Same back-link check as in the full variant: ITV assignment for TT CHEs, CHE
            // assignment for the others, both compared by natural key.
            for (IKeyHolder<WorkInstruction> workInstructionKeyHolder : inWorkInstructionKeys) {
                WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class,
                        workInstructionKeyHolder.getKey(), inContext);
                assertNotNull(workInstruction);
                WorkAssignment cheWorkAssignment;
                if (CheKind.isTT(che.getCheKind())) {
                    cheWorkAssignment = workInstruction.getWorkExecution().getItvWorkAssignment();
                } else {
                    cheWorkAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
                }
                assertEquals(workAssignment.getNaturalKey(), cheWorkAssignment.getNaturalKey());
            }

        } finally {
            xmlRdtManager.removeXmlRdtPushMessageSender(xmlrdtListener);
        }
    }

    /**
     * Sends inInputMsg as a request and requires the reply to be XML-similar to
     * inExpectedOutputMsg with no parts ignored.
     */
    protected void assertMessageRequestResponse(@NotNull IEcn4Context inContext,
                                                @NotNull String inInputMsg,
                                                @NonNls @Language("XML") @NotNull String inExpectedOutputMsg) throws IOException, SAXException, JDOMException {
        // Parses the expected text with the response schema location and discards the result, so a
        // bad expected string fails here before any request is processed.
        Ecn4XmlFactory.buildDocument(new StringReader(inExpectedOutputMsg), "classpath:/xmlRdtResponse.xsd");
        Document outputMessage = sendRequest(inInputMsg, inContext);
        assertNotNull(outputMessage);
        assertXmlSimilar(inExpectedOutputMsg, outputMessage);
    }

    /**
     * Same as the plain form, but the node at inReplacementXPath is compared as inPlaceHolder, for
     * values that change between runs such as the job age used by the dispatch check.
     */
    protected void assertMessageRequestResponse(@NotNull IEcn4Context inContext,
                                                @NotNull String inInputMsg,
                                                @NonNls @Language("XML") @NotNull String inExpectedOutputMsg,
                                                @NonNls @NotNull String inPlaceHolder,
                                                @NonNls @NotNull String inReplacementXPath) throws IOException, SAXException, JDOMException {
        Ecn4XmlFactory.buildDocument(new StringReader(inExpectedOutputMsg), "classpath:/xmlRdtResponse.xsd");
        Document outputMessage = sendRequest(inInputMsg, inContext);
        assertNotNull(outputMessage);
        assertXmlSimilar(inExpectedOutputMsg, outputMessage, Arrays.asList(inReplacementXPath),
                Arrays.asList(inPlaceHolder));
    }

    /**
     * Adds a state check: after the reply, the CHE's state machine must reach inStateId within the
     * fixed wait of assertBroadcastMessageReceived before the XML is compared.
     */
    protected void assertMessageRequestResponse(@NotNull IEcn4Context inContext, @NotNull CheNaturalKey inChe,
                                                @NotNull StateId inStateId, @NotNull String inInputMsg,
                                                @NonNls @Language("XML") @NotNull String inExpectedOutputMsg,
                                                @NonNls @NotNull String inPlaceHolder,
                                                @NonNls @NotNull String inReplacementXPath) throws IOException, SAXException, JDOMException {
        Ecn4XmlFactory.buildDocument(new StringReader(inExpectedOutputMsg), "classpath:/xmlRdtResponse.xsd");
        Document outputMessage = sendRequest(inInputMsg, inContext);
        assertNotNull(outputMessage);
        // Checked before the XML comparison, so a wrong state is reported first even when the
        // reply also differs.
        assertBroadcastMessageReceived(inChe, inStateId, inContext);
        assertXmlSimilar(inExpectedOutputMsg, outputMessage, Arrays.asList(inReplacementXPath),
                Arrays.asList(inPlaceHolder));
    }

    /**
     * Same as the previous overload except the state wait limit is passed in as inMaxWaitTime
     * instead of the fixed 10000 used by the three-argument state check.
     */
    protected void assertMessageRequestResponse(@NotNull IEcn4Context inContext, @NotNull CheNaturalKey inChe,
                                                @NotNull StateId inStateId, long inMaxWaitTime, @NotNull String inInputMsg,
                                                @NonNls @Language("XML") @NotNull String inExpectedOutputMsg,
                                                @NonNls @NotNull String inPlaceHolder,
                                                @NonNls @NotNull String inReplacementXPath) throws IOException, SAXException, JDOMException {
        Ecn4XmlFactory.buildDocument(new StringReader(inExpectedOutputMsg), "classpath:/xmlRdtResponse.xsd");
        Document outputMessage = sendRequest(inInputMsg, inContext);
        assertNotNull(outputMessage);
        assertBroadcastMessageReceived(inChe, inStateId, inMaxWaitTime, inContext);
        assertXmlSimilar(inExpectedOutputMsg, outputMessage, Arrays.asList(inReplacementXPath),
                Arrays.asList(inPlaceHolder));
    }

    /**
     * Resends the request on each poll until its reply matches inXpath or inMaxWaitTime runs out;
     * every attempt is a new request, so any side effect of the message happens once per try.
     */
    void assertMessageRequestRetryResponseXPath(@NotNull final String inInputMsg,
                                                @NotNull final String inXpath, final long inMaxWaitTime,
                                                @NotNull final IEcn4Context inContext) {
        // The check turns both exceptions and assertion failures into false, meaning "not yet";
        // only a matching reply ends the wait early.
        boolean eventsSet = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                try {
                    assertMessageRequestResponseXPath(inInputMsg, inXpath, inContext);
                } catch (IOException | SAXException | XpathException ignored) {
                    return false;
                } catch (AssertionFailedError ignored) {
                    return false;
                }
                return true;
            }
        }, 250, inMaxWaitTime);
        // Fails only when no attempt matched within the wait limit; the reason for the last failed
        // attempt is not kept.
        assertTrue(eventsSet);
    }

    /**
     * Processes one request and asserts the XPath against its serialized reply.
     */
    protected void assertMessageRequestResponseXPath(@NotNull String inInputMsg, @NotNull @NonNls String inXpath,
                                                     @NotNull IEcn4Context inContext) throws IOException, SAXException, XpathException {
        XmlTree outputMessage = processRequest(inInputMsg, inContext);
        assertNotNull(outputMessage);
        try {
            assertXPath(inXpath, outputMessage.getTreeString());
        } catch (AssertionFailedError assertionFailedError) {
            // Rethrown with the whole reply appended, so a failing test log shows the XML that did
            // not match.
            throw new AssertionFailedError(assertionFailedError.getMessage() + " in " + outputMessage.getTreeString());
        }
    }

    /**
     * Processes a request and returns the reply as a string, for callers that do their own checks
     * on it.
     */
    protected String assertMessageRequestResponse(@NotNull String inInputMsg, @NotNull IEcn4Context inContext) throws IOException, SAXException, XpathException {
        XmlTree outputMessage = processRequest(inInputMsg, inContext);
        assertNotNull(outputMessage);
        return (outputMessage.getTreeString());
    }

    @Nullable
    protected Document sendRequest(@NotNull String inInputMsg, @NotNull IEcn4Context inContext) {
        @NotNull XmlTree xmlTree = processRequest(inInputMsg, inContext);
        Document outputMessage = xmlTree.getTreeDocument();
        return outputMessage;
    }

    @NotNull
    protected XmlTree processRequest(@Language("XML") @NotNull String inInputMsg, @NotNull IEcn4Context inContext) {
        // A new processor for each request; no processor state is carried from one request to the
        // next.
        XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
        XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
        assertNotNull(outputXmlTree);
        return outputXmlTree;
    }

    /**
     * Check if the container has a work instruction or not
     */
    protected static void assertContainerPlan(ContainerNaturalKey inContainerNaturalKey, boolean inPlan, IEcn4Context inContext) {
        // Looks the container up by natural key and fails at once if it is absent. With inPlan
        // true it must have a next work instruction; with inPlan false its next instruction and
        // that instruction's execution are removed, and then no next instruction may remain.
        Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
                inContainerNaturalKey, inContext);
        assertNotNull(container);
        // A write action, because the inPlan false branch removes objects through the mappers.
        AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext) {
            @Override
            protected void run(ActionResult<Void> inResult) {
                WorkInstruction workInstruction = container.getNextWorkInstruction(inContext);
                if (inPlan) {
                    TestCase.assertNotNull("container must have a plan", workInstruction);
                } else {
                    if (workInstruction != null) {
                        // Only the first next instruction and its execution are removed before the
                        // null check below.
                        inContext.getWorkInstructionMapper().remove(workInstruction);
                        inContext.getWorkExecutionMapper().remove(workInstruction.getWorkExecution());
                    }
                    TestCase.assertNull("container must not have a plan", container.getNextWorkInstruction(inContext));
                }
            }
        };
        // Failures raised inside run are reported through the result, so throwExceptionIfExists
        // brings them back to the test thread.
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();

    }

    /**
     * Polls the CHE's state context until the current state has the same name as inStateId, with
     * 500 and a limit of 10000 passed to waitForEvent; matching is by name, not by equals. On
     * failure the message shows the CHE, the expected state and the state at the time of the
     * assert.
     */
    protected void assertBroadcastMessageReceived(@NotNull CheNaturalKey inChe, @NotNull StateId inStateId, @NotNull IEcn4Context inContext) {
        final IStateContext stateContext = XmlRdtHelper.getStateContext(inChe, inContext);
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                StateId stateId = stateContext.getCurrentState();
                return inStateId.getName().equals(stateId.getName());
            }
        }, 500, 10000);
        assertTrue(String.format("State machine for >%s< expected >%s< instead was >%s<", inChe.toString(), inStateId, stateContext.getCurrentState()), success);
    }

    /**
     * Same wait, but states must be equal by equals and the limit is the caller's inMaxWaitTime.
     */
    protected void assertBroadcastMessageReceived(@NotNull CheNaturalKey inChe, @NotNull StateId inStateId, final long inMaxWaitTime, @NotNull IEcn4Context inContext) {
        final IStateContext stateContext = XmlRdtHelper.getStateContext(inChe, inContext);
        boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
            @Override
            public boolean eventOccured() {
                StateId stateId = stateContext.getCurrentState();
                return inStateId.equals(stateId);
            }
        }, 500, inMaxWaitTime);
        assertTrue(String.format("State machine should have been set to >%s< instead currently is >%s<", inStateId, stateContext.getCurrentState()), success);
    }

    /**
     * Checks inside a read action on the queue that it is empty; a failing assertion is rethrown
     * through the action result.
     */
    void assertEquipmentQueueIsEmpty(@NotNull final IEquipmentQueue inQueue) {
        AbstractAction<Void> action = new AbstractReadAction<Void>(inQueue) {
            @SuppressWarnings("ProhibitedExceptionCaught")
            @Override
            protected void run(ActionResult<Void> inResult) {
                TestCase.assertTrue("equipment queue should be empty", inQueue.isEmpty());
            }
        };
        ActionResult<Void> actionResult = action.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * Fails when the work instruction or its execution is missing, then compares the stored
     * rehandle count as an int with inRehandleCount.
     */
    void assertHistoryRehandleCount(int inRehandleCount, long inWorkInstructionKey, IEcn4Context inContext) {

        WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(
                WorkInstruction.class, inWorkInstructionKey, inContext);

        assertNotNull("No work instruction found", workInstruction);
        WorkExecution workExecution = workInstruction.getWorkExecution();
        assertNotNull("No work exectution found", workExecution);
        assertEquals(inRehandleCount, workExecution.getHistoryRehandleCount().intValue());
    }


    /**
     * Push sender used as a test listener; it records what the manager pushes so the dispatch
     * checks can read it afterwards.
     */
    static final class MemorizingXmlRdtPushMessageSender implements IXmlRdtPushMessageSender {
        /**
         * One slot per CHE key: a later push for the same key replaces the earlier one, and a null
         * key is a key of its own because HashMap accepts it.
         */
        private final Map<CheNaturalKey, XmlRdtEnvelope> _messages = new HashMap<CheNaturalKey, XmlRdtEnvelope>();

        @Override
        public void pushMessage(@Nullable CheNaturalKey inCheNaturalKey, @NotNull XmlRdtEnvelope inMessage) {
            LOGGER.info("Received message to push");
            _messages.put(inCheNaturalKey, inMessage);
        }

        public List<XmlRdtEnvelope> getMessages() {
            // A read-only copy of the current values, one per CHE key that has received a push.
            return Collections.unmodifiableList(new ArrayList<XmlRdtEnvelope>(_messages.values()));
        }

        List<XmlRdtEnvelope> getMessages(@Nullable CheNaturalKey inCheNaturalKey) {
            // Always a one-element list; the element is null when nothing was pushed for the key.
            return Collections.unmodifiableList(Arrays.asList(_messages.get(inCheNaturalKey)));
        }

        private static final Logger LOGGER = Logger.getLogger(MemorizingXmlRdtPushMessageSender.class);
    }

    /**
     * A position made only of digits counts as ITV, anything else as a yard row: "123" gives ITV,
     * "331A01.B" and the empty string give YardRow because the pattern needs at least one digit.
     */
    public static AreaType getAreaType(@NotNull String inFromPos) {
        return Pattern.matches("^\\d+$", inFromPos) ? AreaType.ITV : AreaType.YardRow;
    }

    /**
     * Serializes the node to XML through its element form and logs it at info level after the
     * given message.
     */
    protected static void logNode(@NotNull BentoNode inNode, @NotNull String inMessage) {
        Element element = inNode.toXmlElement();
        String bentoXml = Ecn4Util.buildString(element);
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inMessage + ": " + bentoXml);
        }
    }

    /**
     * Natural keys of the CHEs referenced by the ping messages and tests below.
     */
    protected static final CheNaturalKey CHE_150_NK = CheNaturalKey.get("150");
    protected static final CheNaturalKey CHE_151_NK = CheNaturalKey.get("151");
    protected static final CheNaturalKey CHE_714_NK = CheNaturalKey.get("714");
    protected static final CheNaturalKey CHE_720_NK = CheNaturalKey.get("720");
    protected static final CheNaturalKey CHE_721_NK = CheNaturalKey.get("721");
    protected static final CheNaturalKey CHE_723_NK = CheNaturalKey.get("723");
    protected static final CheNaturalKey CHE_724_NK = CheNaturalKey.get("724");
    protected static final CheNaturalKey CHE_725_NK = CheNaturalKey.get("725");

    /**
     * One second, as a long.
     */
    protected static final long TRUCK_RELEASE_IN_SECONDS = 1;


    /**
     * Create a MoveKindsAllowed object with the given values and add it to the Mapper
     */
    protected void setMoveKindsAllowed(@NotNull String inSlotPos, @NotNull String inMoveKindAllowed, IEcn4Context inContext) {

        // The MoveKindAllowed bundle must exist in the context; its factory builds the record from
        // metafield values.
        IBundle<MoveKindAllowed> bundle = inContext.getBundleManager().getBundleByDomainObjectClass(
                MoveKindAllowed.class);
        Assert.assertNotNull(bundle);
        IDomainObjectFactory<MoveKindAllowed> factory = bundle.getFactory();

        Map<MetafieldId, Object> changedValues = new HashMap<MetafieldId, Object>();
        // Every call uses the same fixed key values 123; only the move kinds and bin name change
        // with the arguments.
        changedValues.put(XpsObjectSharedBizMetafield.G_KEY, 123L);
        changedValues.put(XpsObjectSharedBizMetafield.P_KEY, 123L);
        changedValues.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "asd");
        changedValues.put(XpsObjectSharedBizMetafield.TABLE_ID, 81L);
        changedValues.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);
        changedValues.put(MoveKindAllowedBizMetafield.MOVE_KINDS, inMoveKindAllowed);
        changedValues.put(MoveKindAllowedBizMetafield.BIN_NAME, inSlotPos);

        XpsObject xpsObject = factory.createXpsObject(changedValues);
        // Added through the cache updater, so the record is placed in the mapper directly.
        DomainModelTestUtil.addToMapper(xpsObject, bundle, Updater.CACHE, inContext);
    }

    /**
     * Creates the test containers and their work instructions unless they already exist.
     */
    protected void createContainersIfNotInDatabase(IEcn4Context inContext) {

        // Creates the six test containers TEST0000001 to TEST0000006 when missing; each gets slot
        // 331A0n.B, key 9999 minus n and sequence n, so container 3 uses 331A03.B, key 9996 and
        // sequence 3.
        if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000001_NK, inContext) == null) {
            createContainerIfNotInDatabase(inContext, CTR_TEST0000001_NK, "331A01.B", 9998L, 1L);
        }
        if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000002_NK, inContext) == null) {
            createContainerIfNotInDatabase(inContext, CTR_TEST0000002_NK, "331A02.B", 9997L, 2L);
        }
        if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000003_NK, inContext) == null) {
            createContainerIfNotInDatabase(inContext, CTR_TEST0000003_NK, "331A03.B", 9996L, 3L);
        }
        if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000004_NK, inContext) == null) {
            createContainerIfNotInDatabase(inContext, CTR_TEST0000004_NK, "331A04.B", 9995L, 4L);
        }
        if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000005_NK, inContext) == null) {
            createContainerIfNotInDatabase(inContext, CTR_TEST0000005_NK, "331A05.B", 9994L, 5L);
        }
        if (DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CTR_TEST0000006_NK, inContext) == null) {
            createContainerIfNotInDatabase(inContext, CTR_TEST0000006_NK, "331A06.B", 9993L, 6L);
        }


    }

    /**
     * Builds a container position, container, work execution and work instruction that all share
     * inPkey as key, in that order so each later object can refer to the earlier ones by that key.
     * It performs no existence check of its own; createContainersIfNotInDatabase checks before
     * calling it.
     */
    protected void createContainerIfNotInDatabase(IEcn4Context inContext, ContainerNaturalKey inCntrNatKey,
                                                  String inLocStr, long inPkey,
                                                  long inSequence) {

        // Add a container position
        DomainModelTestUtil.createNewContainerPosition(inContext, inPkey, Collections.singletonMap(
                ContainerPositionBizMetafield.LOC_SLOT, (Object) inLocStr));

        // Add a container
        Map<MetafieldId, Object> values1 = new HashMap<MetafieldId, Object>();
        // The container's equipment id is the natural key text, and its position key is inPkey,
        // the key given to the position just created.
        values1.put(ContainerArgoBizMetafield.EQUIPMENT_ID, inCntrNatKey.value());
        values1.put(ContainerArgoBizMetafield.CONTAINER_POSITION_GKEY, inPkey);
        DomainModelTestUtil.createNewContainer(inContext, inPkey, values1);

        // WE
        DomainModelTestUtil.createNewWorkExecution(inContext, inPkey);

        // WI
        Map<MetafieldId, Object> values2 = new HashMap<MetafieldId, Object>();
        // The work instruction points at the container by both keys, each equal to inPkey.
        values2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, inPkey);
        values2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, inPkey);
        values2.put(WorkInstructionBizMetafield.SEQUENCE, inSequence);
        // Every instruction created here has move number 1.0; only the sequence differs between
        // containers.
        values2.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.d);
        DomainModelTestUtil.createNewWorkInstruction(inContext, inPkey, values2);

    }

    /**
     * Container natural keys for the test data; the first six are the ones
     * createContainersIfNotInDatabase creates.
     */
    protected static final ContainerNaturalKey CTR_TEST0000001_NK = ContainerNaturalKey.get("TEST0000001");
    protected static final ContainerNaturalKey CTR_TEST0000002_NK = ContainerNaturalKey.get("TEST0000002");
    protected static final ContainerNaturalKey CTR_TEST0000003_NK = ContainerNaturalKey.get("TEST0000003");
    protected static final ContainerNaturalKey CTR_TEST0000004_NK = ContainerNaturalKey.get("TEST0000004");
    protected static final ContainerNaturalKey CTR_TEST0000005_NK = ContainerNaturalKey.get("TEST0000005");
    protected static final ContainerNaturalKey CTR_TEST0000006_NK = ContainerNaturalKey.get("TEST0000006");
    protected static final ContainerNaturalKey CTR_TEST0000007_NK = ContainerNaturalKey.get("TEST0000007");

    /**
     * Work instruction key holders kept in the same numbering as the container keys.
     */
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000001_NK = WorkInstructionKeyHolder.get(-1599022048L);
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000002_NK = WorkInstructionKeyHolder.get(-203975136L);
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000003_NK = WorkInstructionKeyHolder.get(-1126586080L);
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000004_NK = WorkInstructionKeyHolder.get(-1126586084L);
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000005_NK = WorkInstructionKeyHolder.get(-1126586085L);
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000006_NK = WorkInstructionKeyHolder.get(-1126586086L);
    protected static final IKeyHolder<WorkInstruction> WI_TEST0000007_NK = WorkInstructionKeyHolder.get(-1126586087L);

    /**
     * Test data for a single container move.
     */
    protected static class TestConfig {

        /**
         * Immutable once built; all fields are set in the constructor and only read through
         * getters.
         */
        private final ContainerNaturalKey _containerNaturalKey;
        private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder;
        private final String _plannedPos;
        private final String _fromPos;
        private final long _sequence;
        /**
         * Passed in as an int and widened to long on assignment.
         */
        private final long _actualSequence;
        private final int _laneint;
        private final int _tier;
        private final boolean _discharge;

        /**
         * Values are stored in the order given; nothing is checked or converted beyond the int to
         * long widening of the actual sequence.
         */
        protected TestConfig(ContainerNaturalKey inContainerNaturalKey, IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, String inPlannedPos,
                             String inFromPos, long inSequence, int inActualSequence, int inLaneint, int inTier, boolean inDischarge) {
            _containerNaturalKey = inContainerNaturalKey;
            _workInstructionKeyHolder = inWorkInstructionKeyHolder;
            _plannedPos = inPlannedPos;
            _fromPos = inFromPos;
            _sequence = inSequence;
            _actualSequence = inActualSequence;
            _laneint = inLaneint;
            _tier = inTier;
            _discharge = inDischarge;
        }

        public ContainerNaturalKey getContainerNaturalKey() {
            return _containerNaturalKey;
        }

        public IKeyHolder<WorkInstruction> getWorkInstructionKeyHolder() {
            return _workInstructionKeyHolder;
        }

        public String getPlannedPos() {
            return _plannedPos;
        }

        public long getSequence() {
            return _sequence;
        }

        public long getActualSequence() {
            return _actualSequence;
        }

        public String getFromPos() {
            return _fromPos;
        }

        public int getLaneInt() {
            return _laneint;
        }

        public int getTier() {
            return _tier;
        }

        public boolean isDischarged() {
            return _discharge;
        }

    }

    /**
     * Value that the compared XPath nodes are set to in both expected and actual XML, so
     * run-dependent values do not break similarity checks.
     */
    protected static final String PLACE_HOLDER = "anyValue";

    /**
     * Client ping requests, one per CHE id and all of the same message type and id; only the CHID
     * differs, and the 724 one has a single space before MSID.
     */
    protected static final String CLIENT_PING_MSG_150 = "<message type='2609'  MSID='8'>  <che CHID='150'/></message>";
    protected static final String CLIENT_PING_MSG_151 = "<message type='2609'  MSID='8'>  <che CHID='151'/></message>";
    protected static final String CLIENT_PING_MSG_702 = "<message type='2609'  MSID='8'>  <che CHID='702'/></message>";
    protected static final String CLIENT_PING_MSG_714 = "<message type='2609'  MSID='8'>  <che CHID='714'/></message>";
    protected static final String CLIENT_PING_MSG_720 = "<message type='2609'  MSID='8'>  <che CHID='720'/></message>";
    protected static final String CLIENT_PING_MSG_721 = "<message type='2609'  MSID='8'>  <che CHID='721'/></message>";
    protected static final String CLIENT_PING_MSG_723 = "<message type='2609'  MSID='8'>  <che CHID='723'/></message>";
    protected static final String CLIENT_PING_MSG_724 = "<message type='2609' MSID='8'>  <che CHID='724'/></message>";
    protected static final String CLIENT_PING_MSG_725 = "<message type='2609'  MSID='8'>  <che CHID='725'/></message>";
    protected static final String CLIENT_PING_MSG_701 = "<message type='2609'  MSID='8'>  <che CHID='701'/></message>";

    /**
     * Expected pool fragment for CHE 151: the list holds six pow entries, matching its count
     * attribute, with UNASSIGNED in OptimizeStrads mode.
     */
    protected static final String POOL_RESPONSE_ELEM_151 = //
            "    <pool name='UNASSIGNED'>" + //
                    "      <list count='6' type='pow'>" + //
                    "        <pow name='K32' mode='Manual'/>" + //
                    "        <pow name='K33' mode='Manual'/>" + //
                    "        <pow name='K34' mode='Manual'/>" + //
                    "        <pow name='K35' mode='Manual'/>" + //
                    "        <pow name='K36' mode='Manual'/>" + //
                    "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" + //
                    "      </list>" + //
                    "    </pool>";

    /**
     * Same text as the 151 fragment, kept as a separate constant for CHE 720.
     */
    protected static final String POOL_RESPONSE_ELEM_720 = //
            "    <pool name='UNASSIGNED'>" + //
                    "      <list count='6' type='pow'>" + //
                    "        <pow name='K32' mode='Manual'/>" + //
                    "        <pow name='K33' mode='Manual'/>" + //
                    "        <pow name='K34' mode='Manual'/>" + //
                    "        <pow name='K35' mode='Manual'/>" + //
                    "        <pow name='K36' mode='Manual'/>" + //
                    "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" + //
                    "      </list>" + //
                    "    </pool>";

    /**
     * Differs from POOL_RESPONSE_ELEM_720 only in the UNASSIGNED entry, whose mode is Manual.
     */
    protected static final String POOL_RESPONSE_ELEM_MANUAL_720 = //
            "    <pool name='UNASSIGNED'>" + //
                    "      <list count='6' type='pow'>" + //
                    "        <pow name='K32' mode='Manual'/>" + //
                    "        <pow name='K33' mode='Manual'/>" + //
                    "        <pow name='K34' mode='Manual'/>" + //
                    "        <pow name='K35' mode='Manual'/>" + //
                    "        <pow name='K36' mode='Manual'/>" + //
                    "        <pow name='UNASSIGNED' mode='Manual'/>" + //
                    "      </list>" + //
                    "    </pool>";
    /**
     * Logger used by logNode; the nested sender has its own logger.
     */
    private static final Logger LOGGER = Logger.getLogger(AbstractXmlRdtCommandFormIdTest.class);

}
