package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AccessProtector;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.IXmlRdtManager;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtForm;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormManager;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtProgram;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.ecn4.xmlrdt.states.StateMachine;
import com.talbero.ecn4.xmlrdt.states.StateTransitionId;
import com.talbero.ecn4.xmlrdt.states.XmlRdtStateTransitionException;

import java.io.StringReader;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bridge between incoming XmlRdt messages and the CHE state machine.
 *
 */
public final class XmlRdtStateMachineBridge {

    /**
     * Parses response strings back into documents; the second argument to buildDocument is passed
     * as false for every XmlTree this class rebuilds after output filtering.
     */
    private static final XmlTree.IDocumentBuilder DOCUMENT_BUILDER =
            inDocumentString -> Ecn4XmlFactory.buildDocument(new StringReader(inDocumentString), false);

    // === Fields
    @NotNull
    private final IEcn4Context _context;
    /**
     * One converter per bridge, used to map each input-filtered message to a state transition id;
     * a null result means the message has no transition.
     */
    @NotNull
    private final XmlRdtMessageConverter _messageConverter;

    // === Constructors
    public XmlRdtStateMachineBridge(@NotNull final IEcn4Context inContext) {
        _messageConverter = new XmlRdtMessageConverter();
        _context = inContext;
    }


    /**
     * Explicitly transition to the current response state.  If any incoming message is received
     * for this associated Che while waiting for the response message, it is enqueued.
     * NOTE: This method if for the purpose of handling a request/response message, only.  It is
     * different from queueing an entire request.  It is similar to performing a push of the current
     * response, but without actually asking the state machine to create the response.
     *
     * @param inXmlRdtMessage Xml RDT message from the Che that will be consumed in handling the Current State of the Che.
     * @param inIsPushMessage Is it a push message ( ex, back-to-back event).
     * @return Response message from current state.
     */
    public @NotNull
    XmlTree feedMessageForCurrentResponse(@NotNull final XmlRdtMessage inXmlRdtMessage,
                                          final boolean inIsPushMessage) {
        // Wraps the message as received so the CHE name can be read before any surrogate
        // substitution happens.
        final XmlRdtMessageWrapper xmlRdtMessageWrapper = new XmlRdtMessageWrapper(inXmlRdtMessage);
        final CheNaturalKey cheNaturalKey = xmlRdtMessageWrapper.getCheName();
        // If no Che, we have to let the message through right away.
        if (cheNaturalKey == null) {
            // A message without a CHE name is never locked and never stored as a last response,
            // and is fed through with no surrogate handling.
            final XmlTree xmlTree = feedCurrentResponseMessage(inXmlRdtMessage, inIsPushMessage);
            return xmlTree;
        } else { // Che in message, continue.

            // First, check for surrogate behavior. Change in Xml RDT message as applicable to new Che. If Surrogate message handled, inForm uses new message.
            final DoubleValue<Boolean, XmlRdtMessage> surrogateInfo = XmlRdtSurrogateChe.handleSurrogateMessage(_context, inXmlRdtMessage);
            // True when the sending CHE is a surrogate and the message was rewritten to name the
            // assigned CHE; the second value is only read in that case.
            final Boolean replacedSurrogateWithAssigned = surrogateInfo.getFirst();

            // Use the replaced message if the surrogate was swapped for the assigned Che
            final XmlRdtMessage useXmlRdtMessage = replacedSurrogateWithAssigned ? surrogateInfo.getSecond() : inXmlRdtMessage;

            // Both branches must yield a message; a null here would later fail when the wrapper
            // reads the CHE name.
            assert (null != useXmlRdtMessage);

            // Connect the wrapper based on what message will be used.
            final XmlRdtMessageWrapper useXmlRdtMessageWrapper = new XmlRdtMessageWrapper(useXmlRdtMessage);
            // After substitution this is the CHE whose state machine is driven, which differs from
            // cheNaturalKey only for surrogate messages.
            final CheNaturalKey useCheNaturalKey = useXmlRdtMessageWrapper.getCheName();
            assert (null != useCheNaturalKey);
            final XmlRdtChe xmlRdtChe = useXmlRdtMessageWrapper.getChe();
            assert (xmlRdtChe != null);
            // The locale is set before blocking and is not removed in this method, unlike the
            // transition path, which removes it in its finally block.
            CheLocale.set(xmlRdtChe.getLocale());

            // Short circuit the case where the session is already hijacked for write.
            checkNoReadOrWriteAccessGranted();

            // The state context is keyed by the CHE actually driven, so a surrogate and its
            // assigned CHE share one lock.
            final IStateContext stateContext = XmlRdtHelper.getStateContext(useCheNaturalKey, _context);

            // Block the state context so no other thread accesses it while this message is handled.
            stateContext.block();

            // Everything after block() sits inside try so the context is always unblocked, even
            // when feeding, attribute reads or surrogate rewriting throw.
            try {
                // Feed the message into the state machine to get the response for the current state.
                final XmlTree xmlTree = feedCurrentResponseMessage(useXmlRdtMessage, inIsPushMessage);

                // Mutate the Che message, if it exists
                final String displayMessage = (String) XmlRdtHelper.getStateAttribute(useCheNaturalKey, StateAttributeKey.CHE_MESSAGE, _context);

                if (displayMessage != null) {
                    // The stored CHE message replaces the display message of the response; with no
                    // stored message the response keeps its own.
                    xmlTree.setDisplayMessage(displayMessage);
                }

                if (replacedSurrogateWithAssigned) {
                    // The response is rewritten back to the surrogate's own CHE name so the
                    // surrogate sees its name, not the assigned one.
                    final XmlTree restoredXmlMessage = XmlRdtSurrogateChe.replaceCheInMessage(_context, xmlTree, useCheNaturalKey, cheNaturalKey);
                    // The last response is recorded under the surrogate's key, not the assigned
                    // CHE's, and pending push tasks are left untouched.
                    XmlRdtHelper.setLastResponse(cheNaturalKey, restoredXmlMessage, _context);
                    return restoredXmlMessage;
                } else {
                    // Push messages never overwrite the last response or clear future push tasks;
                    // only a real request does.
                    if (!inIsPushMessage) {
                        XmlRdtHelper.setLastResponseAndClearFuturePushTasks(useCheNaturalKey, xmlTree, _context);
                    }
                    // Reached only on the non-surrogate path; the return inside try still runs
                    // unblock() in finally.
                    return xmlTree;
                }
            } finally {
                stateContext.unblock();
            }
        }
    }

    /**
     *
     * @param inXmlRdtMessage Xml RDT message from the Che that will be consumed in handling the Current State of the Che.
     * @param inIsPushMessage Is it a push message ( ex, back-to-back event).
     * @return Response message from current state.
     */
    private @NotNull
    XmlTree feedCurrentResponseMessage(@NotNull final XmlRdtMessage inXmlRdtMessage,
                                     final boolean inIsPushMessage) {
        // Find the state machine corresponding from the inForm factory.
        final IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        // Reads the CHE from the message as given, which may already be the surrogate-substituted
        // message.
        final XmlRdtChe xmlRdtChe = inXmlRdtMessage.getChe();

        if (xmlRdtChe == null) {
            // Unreachable from the CHE path of feedMessageForCurrentResponse, but the no-CHE path
            // can reach it, so a message without a CHE ends here.
            throw new IllegalArgumentException(String.format("No che associated with XmlRdt message (MSID=%s)", inXmlRdtMessage.getMessageId()));
        }

        // All later state lookups use the CHE id from the message, so the state machine, error
        // state and request attributes are the same CHE's.
        final CheNaturalKey cheId = xmlRdtChe.getCheId();
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(cheId);
        // Clears any earlier error so a stale error is not rendered into this response.
        XmlRdtHelper.clearErrorState(cheId, _context);
        // Allow any filters to change the incoming message
        Element inputFiltered;
        // Snapshot taken before input filtering so the attributes can be put back if a filter
        // throws.
        final Map<StateRequestAttributeKey, Object> previousAttributes = XmlRdtHelper.getStateRequestAttributes(cheId, _context);
        XmlRdtMessage filteredXmlRdtMessage;

        try {
            // Filters work on a DOM copy of the message and the result is turned back into a
            // message; the unfiltered message is not used afterwards unless filtering fails.
            inputFiltered = stateMachine.handleInputFilters(inXmlRdtMessage.toDomElement());
            filteredXmlRdtMessage = XmlRdtMessage.create(inputFiltered);

        } catch (Throwable t) {
            // For a push message handleFilterError throws, so an error response is only built for
            // non-push requests.
            final XmlRdtError error = handleFilterError(previousAttributes, cheId, inXmlRdtMessage, inIsPushMessage, t);
            // The error response is always built as a non-push response; a push never gets here
            // because it already threw.
            final XmlTree xmlTree = createErrorResponse(error, inXmlRdtMessage, cheId, false);
            return xmlTree;
        }

        // No transition happens on this path; the response is built for the state the CHE is
        // already in.
        final XmlTree xmlTree = XmlRdtHelper.createResponseForCurrentState(cheId, filteredXmlRdtMessage, inIsPushMessage, _context);

        // A second snapshot, taken after the response was built, since creating it may have
        // changed the request attributes.
        final Map<StateRequestAttributeKey, Object> previousOutputAttributes = XmlRdtHelper.getStateRequestAttributes(cheId, _context);
        XmlRdtMessage filteredOutXmlRdtMessage;

        try {
            // Output filters run on the root element of the rendered response document.
            final Document responseDocument = xmlTree.getTreeDocument();
            final Element outputFiltered = stateMachine.handleOutputFilters(responseDocument.getRootElement());
            filteredOutXmlRdtMessage = XmlRdtMessage.create(outputFiltered);
        } catch (Throwable t) {
            // An output filter failure is reported against the input-filtered message, not the
            // original one.
            final XmlRdtError error = handleFilterError(previousOutputAttributes, cheId, filteredXmlRdtMessage, inIsPushMessage, t);
            final XmlTree xmlErrorTree = createErrorResponse(error, filteredXmlRdtMessage, cheId, false);
            return xmlErrorTree;
        }

        // The filtered message is turned into a string and parsed again so the returned tree
        // reflects only the filter output.
        return new XmlTree(filteredOutXmlRdtMessage.toTreeString(), DOCUMENT_BUILDER);
    }

    /**
     * Shares the CHE_MESSAGE lookup with feedMessageForCurrentResponse; package-private, used here
     * by the transition path.
     */
    void setDisplayMessage(@NotNull final XmlTree inXmlTree, @NotNull final CheNaturalKey inCheNaturalKey) {
        final String cheMessage = (String) XmlRdtHelper.getStateAttribute(inCheNaturalKey, StateAttributeKey.CHE_MESSAGE, _context);

        if (cheMessage == null) {
            // With no stored CHE message the tree is left unchanged and nothing is logged.
            return;
        }

        // The guard avoids building the format string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Setting Che message of CHE >%s<: %s", inCheNaturalKey, cheMessage));
        }

        // Changes the given tree in place; the caller's tree is the one returned to the CHE.
        inXmlTree.setDisplayMessage(cheMessage);
    }

    /**
     * Make the transition given the incoming message. If any incoming message is received
     * for this associated Che while waiting for the response message, it is enqueued.
     *
     * @param inXmlRdtMessage Xml RDT message from the Che that will be consumed in transitioning its current state.
     * @param inIsPushMessage Is it a push message ( ex, synthesized back-to-back event).
     * @return Response message from transition.
     */
    public @NotNull
    XmlTree feedMessageForStateTransition(@NotNull final XmlRdtMessage inXmlRdtMessage,
                                          final boolean inIsPushMessage) {
        // The CHE name is read from the original message to decide locking and, for surrogates, to
        // restore the reply name.
        final XmlRdtMessageWrapper inXmlRdtMessageWrapper = new XmlRdtMessageWrapper(inXmlRdtMessage);
        final CheNaturalKey inCheNaturalKey = inXmlRdtMessageWrapper.getCheName();

        // If no Che, let it through unscathed.
        if (inCheNaturalKey == null) {
            // No CHE means no lock, no locale, no push and no last-response bookkeeping.
            final XmlTree xmlTree = feedMessage(inXmlRdtMessage, inIsPushMessage);
            return xmlTree;

        } else { // Che in message

            // If surrogate message, re-write incoming message to use the substitute Che's name
            final DoubleValue<Boolean, XmlRdtMessage> surrogateInfo = XmlRdtSurrogateChe.handleSurrogateMessage(_context, inXmlRdtMessage);
            // Same surrogate rule as the current-response path: substitution happens only when the
            // first value is true.
            final Boolean replacedSurrogateWithAssigned = surrogateInfo.getFirst();
            // The substituted message names the assigned CHE, so the transition runs on the
            // assigned CHE's state machine.
            final XmlRdtMessage useXmlRdtMessage = replacedSurrogateWithAssigned ? surrogateInfo.getSecond() : inXmlRdtMessage;
            // Both sources must give a message, or the wrapper below would fail on the CHE name.
            assert (null != useXmlRdtMessage);

            final XmlRdtMessageWrapper useXmlRdtMessageWrapper = new XmlRdtMessageWrapper(useXmlRdtMessage);
            // Key of the CHE actually transitioned; lock, locale and push targets all use this
            // key.
            final CheNaturalKey useCheNaturalKey = useXmlRdtMessageWrapper.getCheName();
            // A message that passed the CHE check above is expected to still carry a CHE after
            // substitution.
            assert (null != useCheNaturalKey);

            // Short circuit the case where the session is already hijacked for write.
            checkNoReadOrWriteAccessGranted();

            // Lock to ensure no multiple threads attempt any modifications on the state context of a given Che.
            final IStateContext stateContext = XmlRdtHelper.getStateContext(useCheNaturalKey, _context);
            // block() comes before the locale lookup, but the try that unblocks starts later; an
            // exception while reading the locale leaves the context blocked.
            stateContext.block();

            // Set the locale that will be used. If the state was left in a locale already, use that, otherwise
            // use the locale of the message.
            final Locale stateLocale = (Locale) XmlRdtHelper.getStateAttribute(useCheNaturalKey, StateAttributeKey.LOCALE, _context);
            // A locale stored in state wins over the message locale, so a CHE keeps its language
            // across requests.
            final Locale locale = stateLocale != null ? stateLocale : useXmlRdtMessageWrapper.getLocale();
            // CheLocale is removed in finally, so the locale lasts only for this message.
            CheLocale.set(locale);

            // The finally below removes the locale and unblocks on every exit, including each
            // return.
            try {
                // Runs the transition with input and output filters; filter and transition errors
                // come back as error trees unless this is a push message.
                final XmlTree originalXmlMessage = feedMessage(useXmlRdtMessage, inIsPushMessage);

                // Mutate the Che message, if it exists
                setDisplayMessage(originalXmlMessage, useCheNaturalKey);

                // Three cases that we handle differently:
                //   1) The Che that sent us this message is on surrogate mode.
                //   2) The Che itself is getting monitored by some other surrogate Che.
                //   3) The Che is not a surrogate and it is also not being monitored by another Che.
                if (replacedSurrogateWithAssigned) { // Case 1
                    // Broadcast the current state of the assigned Che, then answer the surrogate with its own Che name.
                    XmlRdtHelper.broadcastCurrentCheState(useCheNaturalKey, _context);
                    // The assigned CHE's state is broadcast first; the surrogate then gets the
                    // response rewritten to its own name.
                    final XmlTree restoredXmlMessage = XmlRdtSurrogateChe.replaceCheInMessage(_context, originalXmlMessage, useCheNaturalKey, inCheNaturalKey);
                    // The last response is stored under the surrogate's key; the assigned CHE's
                    // last response and push tasks are not updated here.
                    XmlRdtHelper.setLastResponse(inCheNaturalKey, restoredXmlMessage, _context);
                    // A surrogate sender gets no direct push and no clone; it only gets this
                    // returned tree.
                    return restoredXmlMessage;
                } else { // Cases 2 and 3
                    // A non-null key means another CHE mirrors this one, so the response is also
                    // sent to it.
                    final CheNaturalKey surrogateCheKey = XmlRdtSurrogateChe.findMySurrogate(_context, useCheNaturalKey);
                    if (surrogateCheKey != null) { // Case 2
                        // A failure reaching the monitoring surrogate is only logged, so the CHE
                        // being monitored still gets its response.
                        try {
                            // Rewritten from the monitored CHE's name to the surrogate's name
                            // before broadcasting.
                            final XmlTree messageForSurrogate = XmlRdtSurrogateChe.replaceCheInMessage(_context, originalXmlMessage, useCheNaturalKey, surrogateCheKey);
                            XmlRdtHelper.broadcastXmlMessage(surrogateCheKey, messageForSurrogate, _context);
                        } catch (Exception e) {
                            // The monitoring surrogate's key is logged with the stack trace;
                            // processing goes on to the push below.
                            LOGGER.error(String.format("...error trying to push message to surrogate CHE >%s<", surrogateCheKey), e);
                        }
                    }
                    // Else Case 3

                    // Push the transition response out to the Che. For a non-push request, a copy marked as
                    // not acknowledged is pushed; a push message is pushed as it is.
                    try {
                        // A real request pushes an independent clone marked ack="N"; the original
                        // stays as the synchronous reply.
                        if (!inIsPushMessage) {
                            // Cloning keeps the ack change out of the returned tree and the stored
                            // last response.
                            final XmlTree newXmlMessage = clonePushMessage(originalXmlMessage);
                            XmlRdtHelper.pushXmlMessage(useCheNaturalKey, newXmlMessage, _context);
                        } else {
                            // A push message is already the pushed content, so it is sent
                            // unchanged.
                            XmlRdtHelper.pushXmlMessage(useCheNaturalKey, originalXmlMessage, _context);
                        }
                    } catch (Exception e) {
                        // A failed push is logged only; the response is still returned.
                        LOGGER.error(String.format("...error while pushing out XmlRdt message >%s< for current form state", useXmlRdtMessage), e);
                    }

                    // Unlike the current-response path, this runs for push messages too, so a
                    // pushed transition also becomes the last response.
                    XmlRdtHelper.setLastResponseAndClearFuturePushTasks(useCheNaturalKey, originalXmlMessage, _context);

                    // Handle the Che return
                    return originalXmlMessage;
                }
            } finally {
                // The locale is removed before unblocking so the next thread to take the lock does
                // not see this CHE's locale.
                CheLocale.remove();
                // Runs on every return, including an exception from feedMessage, so the lock is
                // never left held once the try is entered.
                stateContext.unblock();
            }
        }
    }

    /**
     * Deep-copies the JDOM document so setting ack on the copy cannot change the caller's tree.
     */
    private XmlTree clonePushMessage(@NotNull final XmlTree inXmlTree) {
        // Clone this response so that the pushed copy is independent of the immediate response.
        final Document originalDocument = inXmlTree.getTreeDocument();

        // Document.clone() is deep in JDOM, so the copy shares no elements with the original.
        final Document copiedDocument = (Document)originalDocument.clone();
        final Element rootElement = copiedDocument.getRootElement();
        // An existing ack attribute is overwritten with "N"; otherwise it is added.
        rootElement.setAttribute("ack", "N");

        // Built straight from the document, so unlike filtered responses no string re-parse
        // happens.
        final XmlTree newXmlTree = new XmlTree(copiedDocument);
        return newXmlTree;
    }

    // Perform the transition for the message and run the output filters over the resulting response.
    private @NotNull XmlTree
    feedMessage(@NotNull final XmlRdtMessage inXmlRdtMessage,
                                final boolean inIsPushMessage) {
        // Find the state machine corresponding from the inForm factory.
        final IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        // Reads the CHE from the message as given; for surrogates this is the assigned CHE.
        final XmlRdtChe xmlRdtChe = inXmlRdtMessage.getChe();

        if (xmlRdtChe == null) {
            // Only the no-CHE path of feedMessageForStateTransition can reach this.
            throw new IllegalArgumentException(String.format("No che associated with XmlRdt message (MSID=%s)", inXmlRdtMessage.getMessageId()));
        }

        // The id used for every state lookup and attribute write during this transition.
        final CheNaturalKey cheId = xmlRdtChe.getCheId();

        // Cleared before the transition so only errors from this message appear in the response.
        XmlRdtHelper.clearErrorState(cheId, _context);

        // The state is read once before the transition to check the message's form id against it.
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(cheId);
        // Captured before any transition; the state after the transition is read again later.
        final StateId currentState = stateMachine.getCurrentState();
        // Compared with the message's form id to spot a CHE answering an old screen.
        final String currentStateName = currentState.getName();
        // May be null, meaning the message carries no form and skips the mismatch check.
        final String formId = inXmlRdtMessage.getFormId();
        // The tree may be a normal form or an error response; output filters run over either.
        final XmlTree xmlTreeWithPotentialError = getFedMessageXmlTree(inXmlRdtMessage, inIsPushMessage, xmlRdtManager, cheId, stateMachine, currentStateName, formId);

        // Allow any filters to change the outgoing message
        final Map<StateRequestAttributeKey, Object> previousAttributes = XmlRdtHelper.getStateRequestAttributes(cheId, _context);
        // Left unassigned if a filter throws; the catch always returns, so it is never read unset.
        XmlRdtMessage filteredOutXmlRdtMessage;

        // Output filters run after the transition, so their state attributes are snapshotted after
        // it too.
        try {
            // The response document is read from the tree that may hold an error.
            final Document responseDocument = xmlTreeWithPotentialError.getTreeDocument();
            // Filters receive the root element, which may be an error response.
            final Element outputFiltered = stateMachine.handleOutputFilters(responseDocument.getRootElement());
            // A new message is built from the filtered element, not from the tree directly.
            filteredOutXmlRdtMessage = XmlRdtMessage.create(outputFiltered);

        } catch (Throwable t) {
            // Restores the post-transition attributes; for a push message this throws instead.
            final XmlRdtError error = handleFilterError(previousAttributes, cheId, inXmlRdtMessage, inIsPushMessage, t);
            // On output filter failure the error is rendered against the original message, not the
            // filtered one.
            final XmlTree xmlErrorTree = createErrorResponse(error, inXmlRdtMessage, cheId, false);
            // Returned without going through the filters again.
            return xmlErrorTree;
        }

        // Re-parsed from the filtered string so the response matches filter output.
        return new XmlTree(filteredOutXmlRdtMessage.toTreeString(), DOCUMENT_BUILDER);
    }

    /**
     * Validates the form, input-filters, transitions, and then builds a form or an error tree;
     * push messages throw where requests would get an error tree.
     */
    private XmlTree getFedMessageXmlTree(final XmlRdtMessage inXmlRdtMessage,
                                         final boolean inIsPushMessage,
                                         final IXmlRdtManager inXmlRdtManager,
                                         @NotNull final CheNaturalKey inCheId,
                                         @NotNull final StateMachine inStateMachine,
                                         @NotNull final String inCurrentStateName,
                                         @Nullable final String inFormId) {
        // If the form ID is null or if the form IDs match the current state, go ahead of the transition
        final XmlTree xmlTree;

        // Mismatch between the message's form and the current state: report an error
        if (inFormId != null && !inCurrentStateName.equals(inFormId)) {
            // A push message must never hit a state mismatch, so throw in that case.
            if (inIsPushMessage) {
                // A push message here is a programming error, so it throws rather than rendering
                // an error.
                throw new IllegalStateException("Che state machine state mismatch: " + inCurrentStateName);
            }

            // The error names both the form id the CHE sent and the state the server is in.
            final XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.STATE_MISMATCH, null, inFormId, inCurrentStateName, inXmlRdtMessage.getMessageId());
            // Reached only for non-push messages, since push messages threw above.
            xmlTree = createErrorResponse(error, inXmlRdtMessage, inCheId, inIsPushMessage);

            // No transition happens after a state mismatch; the current state's response carries
            // the error.
            return xmlTree;

        } else {
            // Allow any filters to change the incoming message
            final Map<StateRequestAttributeKey, Object> previousAttributes = XmlRdtHelper.getStateRequestAttributes(inCheId, _context);

            // Assigned in try; the catch returns, so the code below always sees it set.
            XmlRdtMessage filteredXmlRdtMessage;
            // Input filters run only after the form matches, so a mismatched message is never
            // filtered.
            try {
                // Input filters may rewrite the message before it is turned into a transition.
                final Element inputFiltered = inStateMachine.handleInputFilters(inXmlRdtMessage.toDomElement());
                // Everything from here on uses the filtered message, not the original.
                filteredXmlRdtMessage = XmlRdtMessage.create(inputFiltered);
            } catch (Throwable t) {
                // Restores attributes; push messages throw from inside this call.
                final XmlRdtError error = handleFilterError(previousAttributes, inCheId, inXmlRdtMessage, inIsPushMessage, t);
                // The error response is always built as non-push; a push already threw.
                final XmlTree xmlTree1 = createErrorResponse(error, inXmlRdtMessage, inCheId, false);
                // Returned with no transition attempted.
                return xmlTree1;
            }

            // A null id means no transition matches this message.
            final StateTransitionId transitionId = _messageConverter.convert(filteredXmlRdtMessage);
            // A null id is never passed to the state machine.
            if (transitionId == null) {
                // No transition for this message.
                if (filteredXmlRdtMessage.getMessageTypeEnum() == XmlRdtMessageType.TYPE_2609) {
                    // Synchronize request: return the current state.
                    return XmlRdtHelper.getCurrentStateSynch(inCheId, _context, filteredXmlRdtMessage);
                } else {
                    // A push with no matching transition is a server error, so it throws.
                    if (inIsPushMessage) {
                        // The id of the unsupported message is included in the exception text.
                        throw new IllegalStateException("Unsupported message: " + filteredXmlRdtMessage.getMessageId());
                    }

                    // Non-push requests get an error naming the unsupported message id.
                    final XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.UNSUPPORTED_MESSAGE_CONTENT, null, filteredXmlRdtMessage.getMessageId());
                    // Built against the filtered message, since that is what was examined.
                    final XmlTree xmlTree1 = createErrorResponse(error, filteredXmlRdtMessage, inCheId, inIsPushMessage);
                    // No transition happens on this path.
                    return xmlTree1;
                }
            }

            // Clear the request attributes before transitioning; the previous ones are restored on error.
            final Map<StateRequestAttributeKey, Object> clearedAttributes = XmlRdtHelper.clearStateRequestAttributes(inCheId, _context);

            // A non-null result is an error tree; for a push the error would have thrown already.
            final XmlTree errorXmlTree = transitionFromForm(clearedAttributes, transitionId, filteredXmlRdtMessage, inCheId, inIsPushMessage);
            // A null result means the transition succeeded.
            if (errorXmlTree != null) {
                // An error tree for a push breaks the rule that push errors throw.
                if (inIsPushMessage) {
                    // Thrown as IllegalStateException to mark the broken contract.
                    throw new IllegalStateException("Transition method returned an error message instead of throwing an exception while processing a push message");
                }
                // Returned as is; no program step or form creation follows.
                return errorXmlTree;
            }

            // Detect if this was a surrogate login. If so, return the surrogate login response.
            final DoubleValue<Boolean, XmlTree> surrogateLoginInfo = XmlRdtSurrogateChe.handleSurrogateLogin(_context, inXmlRdtMessage);
            // May be null; the check below treats null as not logged in.
            final Boolean surrogateLoggedIn = surrogateLoginInfo.getFirst();
            // Used only when the login flag is true.
            final XmlTree surrogateLoginResponse = surrogateLoginInfo.getSecond();

            // All three must hold: flag not null, flag true, and a response present.
            if ((null != surrogateLoggedIn) && surrogateLoggedIn && (null != surrogateLoginResponse)) {
                // The surrogate login reply replaces the normal form response, and no program step
                // runs.
                return surrogateLoginResponse;
            }

            // Snapshot after the first transition so a failed program event rolls back to this
            // point.
            final Map<StateRequestAttributeKey, Object> programAttributes = XmlRdtHelper.getStateRequestAttributes(inCheId, _context);
            // Handle the special cases where we have to enter the program.
            final XmlTree programErrorXmlTree = transitionFromProgramIfNeeded(programAttributes, filteredXmlRdtMessage, inCheId, inIsPushMessage);
            // Null means either no program state or a successful program event.
            if (programErrorXmlTree != null) {
                // Same contract as above: push errors must throw, not return.
                if (inIsPushMessage) {
                    // Thrown when an error tree comes back for a push.
                    throw new IllegalStateException("Transition method returned an error message instead of throwing an exception while processing a push message");
                }
                // Returned without building a form.
                return programErrorXmlTree;
            }

            // Transition was fine, so create a form for the new state.
            final StateId finalState = inStateMachine.getCurrentState();
            // The form is looked up by the new state's name.
            final String finalStateName = finalState.getName();
            // Form manager from the given manager, matching the one passed in.
            final IXmlRdtFormManager formManager = inXmlRdtManager.getFormManager();
            // A null form means no form exists for the new state.
            final IXmlRdtForm finalForm = formManager.getForm(finalStateName);

            // This path builds an error response rather than throwing, even for a push.
            if (finalForm == null) {
                // No form is known for the new state
                final XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_FORM, null, finalStateName, filteredXmlRdtMessage.getMessageId());
                // The push flag is passed through here, unlike in the filter paths.
                xmlTree = createErrorResponse(error, filteredXmlRdtMessage, inCheId, inIsPushMessage);
                // Returned; no form handler runs.
                return xmlTree;
            }

            // Form creation errors also come back as trees rather than exceptions.
            return handleFormCreation(finalForm, filteredXmlRdtMessage, inCheId, inIsPushMessage);
        }
    }

    /**
     * Logs, restores the given attributes, and then throws for a push or returns the error for a
     * request.
     */
    private XmlRdtError handleFilterError(@NotNull final Map<StateRequestAttributeKey, Object> inRestoreAttributes,
                                          @NotNull final CheNaturalKey inCheId,
                                          @NotNull final XmlRdtMessage inXmlRdtMessage,
                                          final boolean inIsPushMessage,
                                          @NotNull final Throwable inThrowable) {
        // The error carries the whole message and context, not just an id.
        final XmlRdtError error = XmlRdtError.create(XmlRdtErrorCode.CANNOT_FILTER_MESSAGE, null, inXmlRdtMessage, _context);
        // The throwable is logged with the error's description before any rollback.
        Ecn4Util.logException(inThrowable, error.getDescription(), LOGGER);
        // Restores the request attributes from the snapshot taken before the filter ran.
        XmlRdtHelper.setStateRequestAttributes(inCheId, inRestoreAttributes, _context);
        // Push messages cannot carry an error response, so they throw.
        if (inIsPushMessage) {
            // The throwable goes into the message text; the exception is not chained as a cause.
            throw new RuntimeException(Ecn4Util.buildErrorMessage("Unable to process Filter", inThrowable));
        }
        // Non-push callers render this error into a response.
        return error;
    }

    /**
     * Event transition from a form.  Return any error XML message, unless it is a push message error condition,
     * in which we throw a relevant exception.  This error XML message allows one to show the state transition error
     * where the transition started.
     *
     * @param inRestoreAttributes  attributes to restore when an error is encountered
     * @param inTransitionId       transition id
     * @param inXmlRdtMessage      XML message that led to the transition
     * @param inCheId              cheId
     * @param inIsPushMessage      push message
     * @return return error message, if an error occurred
     */
    private @Nullable XmlTree transitionFromForm(@NotNull final Map<StateRequestAttributeKey, Object> inRestoreAttributes,
                                                 @NotNull final StateTransitionId inTransitionId,
                                                 @NotNull final XmlRdtMessage inXmlRdtMessage,
                                                 @NotNull final CheNaturalKey inCheId,
                                                 final boolean inIsPushMessage) {
        // Runs the converted transition; see handleEvent for rollback and push behaviour.
        final XmlTree errorXmlTree = handleEvent(inRestoreAttributes, inTransitionId, inXmlRdtMessage, inCheId, inIsPushMessage);
        // Null means success.
        return errorXmlTree;
    }

    /**
     * Event transition from a program state if this state is a program state.  Return any error XML, unless
     * it is an error from a push message state transition event.  In that case, we throw in relevant exception.
     *
     * @param inRestoreAttributes  attributes to restore when an error is encountered
     * @param inXmlRdtMessage      XML message that led to the transition
     * @param inCheId              cheId
     * @param inIsPushMessage      push message
     * @return return error message, if an error occurred
     */
    private @Nullable XmlTree transitionFromProgramIfNeeded(@NotNull final Map<StateRequestAttributeKey, Object> inRestoreAttributes,
                                                            @NotNull final XmlRdtMessage inXmlRdtMessage,
                                                            @NotNull final CheNaturalKey inCheId,
                                                            final boolean inIsPushMessage) {
        // The state is read after the form transition.
        final IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        // The same CHE's machine as in handleEvent.
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheId);
        // Programs are looked up by state name through the form manager.
        final IXmlRdtFormManager formManager = xmlRdtManager.getFormManager();
        // This is the state reached by the form transition.
        final StateId currentState = stateMachine.getCurrentState();
        // Used as the program lookup key.
        final String currentStateName = currentState.getName();
        // A null program means the state is a plain form and no event is needed.
        final IXmlRdtProgram program = formManager.getProgram(currentStateName);
        // Only program states get the extra ANY event.
        if (program != null) {
            // ANY is the event used for program states, not a converted one.
            final XmlTree errorXmlTree = handleEvent(inRestoreAttributes, StateTransitionId.ANY, inXmlRdtMessage, inCheId, inIsPushMessage);
            // An error tree here ends processing.
            if (errorXmlTree != null) {
                // Returned to getFedMessageXmlTree, which throws for a push.
                return errorXmlTree;
            }
        }
        // Returned when there is no program or the program event succeeded.
        return null;
    }

    /**
     * Perform the XmlRdt event and any state transition needed to handle that event.
     * Returns an error XML if an error occurred during the transition, unless the
     * transition was needed to process a push message.  In that case, throw a relevant exception.
     *
     * @param inRestoreAttributes  attributes to restore when an error is encountered
     * @param inTransitionId       transition id
     * @param inXmlRdtMessage      XML message that led to the transition
     * @param inCheId              cheId
     * @param inIsPushMessage      is the transition the result of a push message
     * @return return an Xml error message, if an error occurred
     */
    private @Nullable XmlTree handleEvent(@NotNull final Map<StateRequestAttributeKey, Object> inRestoreAttributes,
                                          @NotNull final StateTransitionId inTransitionId,
                                          @NotNull final XmlRdtMessage inXmlRdtMessage,
                                          @NotNull final CheNaturalKey inCheId,
                                          final boolean inIsPushMessage) {
        // The manager is fetched again rather than passed in.
        final IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        // The machine for this CHE only.
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheId);
        // The state before the event, used for logging and errors.
        final StateId currentState = stateMachine.getCurrentState();
        // The pre-event name, reused in the FORM_LOGIN check.
        final String currentStateName = currentState.getName();

        // Debug logs show the state before the event.
        if (LOGGER.isDebugEnabled()) {
            // getCurrentState is called again for the log.
            LOGGER.debug(String.format("Current state of CHE >%s<: %s", inCheId, stateMachine.getCurrentState()));
            // The event id and state are logged together.
            LOGGER.debug(String.format("About to perform state transition on CHE >%s< in state [%s] for event %s", inCheId, currentStateName, inTransitionId));
        }
        // Attributes set here are inside try, so their failures also roll back.
        try {
            // The handlers read the message from this attribute.
            XmlRdtHelper.setStateRequestAttribute(inCheId, StateRequestAttributeKey.MESSAGE, new XmlRdtMessageWrapper(inXmlRdtMessage), _context);
            // The request time is recorded before the event runs.
            XmlRdtHelper.setLastRequestTime(inCheId, _context);
            // The context is stored so handlers can reach it.
            XmlRdtHelper.setStateRequestAttribute(inCheId, StateRequestAttributeKey.CONTEXT, _context, _context);
            // The CHE id is a state attribute, so it stays across requests, unlike request
            // attributes.
            XmlRdtHelper.setStateAttribute(inCheId, StateAttributeKey.CHE_ID, inCheId, _context);
            // The only state change; any throwable here counts as a failed transition.
            stateMachine.handleEvent(inTransitionId);

        } catch (Throwable t) {
            // Built with the pre-event state name.
            final String errorMessage = String.format("State transition on CHE >%s< in state [%s] has failed for event %s", inCheId, currentStateName, inTransitionId);
            // Logged before the attributes are restored.
            Ecn4Util.logException(t, errorMessage, LOGGER);

            // Rolls request attributes back to the snapshot passed in.
            XmlRdtHelper.setStateRequestAttributes(inCheId, inRestoreAttributes, _context);
            // Clears the user message so a stale message is not shown.
            XmlRdtHelper.clearReqUserMessage(inCheId, _context);

            // Push messages cannot carry an error response, so they throw.
            if (inIsPushMessage) {
                // In FORM_LOGIN the original throwable is wrapped as cause without a built
                // message.
                if ("FORM_LOGIN".equals(currentStateName)) {
                    // transform into a runtime exception.
                    throw new RuntimeException(t);
                } else {
                    // Other states get a built message that includes the throwable's text.
                    throw new RuntimeException(Ecn4Util.buildErrorMessage("Unable to handle state transition event", t));
                }
            }

            // Uses the error carried by the exception if there is one.
            final XmlRdtError error = createTransitionError(inTransitionId, inXmlRdtMessage, currentStateName, t);
            // The error response for the current state, always as non-push.
            final XmlTree xmlTree = createErrorResponse(error, inXmlRdtMessage, inCheId, false);
            // A non-null return tells the callers the transition failed.
            return xmlTree;
        }

        // Logs only after a successful event.
        if (LOGGER.isDebugEnabled()) {
            // Confirms that the event ran.
            LOGGER.debug(String.format("...performed state transition on CHE >%s< in state [%s] for event %s", inCheId, currentStateName, inTransitionId));
            // Shows the state after the event.
            LOGGER.debug(String.format("Current state of CHE >%s<: %s", inCheId, stateMachine.getCurrentState()));
        }
        // Null means the transition succeeded.
        return null;
    }

    /**
     * Create a form response based on the current state or corresponding program.  Return an error
     * XmlTree based on form creation error.
     *
     * @param inFinalForm      final form
     * @param inXmlRdtMessage  XML RDT Message
     * @param inCheId          CHE
     * @param inIsPushMessage  is the form creation the result of a push event?
     * @return XmlTree form or error XML tree without throwing a transition error.
     */
    private @NotNull
    XmlTree handleFormCreation(@NotNull final IXmlRdtForm inFinalForm,
                               @NotNull final XmlRdtMessage inXmlRdtMessage,
                               @NotNull final CheNaturalKey inCheId,
                               final boolean inIsPushMessage) {
        // The manager is fetched again for state lookup.
        final IXmlRdtManager xmlRdtManager = _context.getXmlRdtManager();
        // The machine for this CHE.
        final StateMachine stateMachine = xmlRdtManager.getStateMachine(inCheId);
        // The current state is read after the transition.
        final StateId currentState = stateMachine.getCurrentState();
        // Used in logs and in errors.
        final String currentStateName = currentState.getName();
        // Guarded debug logging.
        if (LOGGER.isDebugEnabled()) {
            // Includes the form id, the CHE and the state.
            LOGGER.debug(String.format("About to create form %s for CHE >%s< in state [%s]", inFinalForm.getId(), inCheId, currentStateName));
        }
        // Assigned in try; the catch returns.
        final XmlTree xmlTree;
        // Handler failures become error trees even for a push.
        try {
            // Each form supplies its own handler.
            final IXmlRdtFormHandler formHandler = inFinalForm.getHandler();
            // The handler receives the message id and the push flag.
            xmlTree = formHandler.createResponse(inCheId, inXmlRdtMessage.getMessageId(), inIsPushMessage, inFinalForm, _context);

        } catch (Throwable t) {
            // Built for the log and the error.
            final String errorMessage = String.format("Creating form %s for CHE >%s< in state [%s] has failed", inFinalForm.getId(), inCheId, currentStateName);
            // Logged at error level with the stack trace.
            LOGGER.error(Ecn4Util.buildErrorMessage(errorMessage, t), t);
            // Uses the error carried by the exception if there is one.
            final XmlRdtError error = createFormCreationError(inFinalForm.getId(), inXmlRdtMessage, currentStateName, t);
            // The push flag is passed through here.
            final XmlTree formCreationErrorXmlTree = createErrorResponse(error, inXmlRdtMessage, inCheId, inIsPushMessage);
            // No exception is raised for a form failure.
            return formCreationErrorXmlTree;
        }

        // Logged only after success.
        if (LOGGER.isDebugEnabled()) {
            // Confirms the form was created.
            LOGGER.debug(String.format("...created form %s for CHE >%s< in state [%s]", inFinalForm.getId(), inCheId, currentStateName));
        }
        // The new form tree goes back through output filtering.
        return xmlTree;
    }

    /**
     * Uses an error carried by XmlRdtStateTransitionException, looking one cause deep, before
     * falling back to a generic one.
     */
    private @NotNull
    XmlRdtError createTransitionError(@NotNull final StateTransitionId inTransitionId,
                                      @NotNull final XmlRdtMessage inXmlRdtMessage,
                                      @NotNull final String inCurrentStateName,
                                      @NotNull final Throwable inThrowable) {
        // Assigned in every branch.
        final XmlRdtError error;
        // A direct state-transition exception supplies its own error.
        if (inThrowable instanceof XmlRdtStateTransitionException) {
            final XmlRdtStateTransitionException xmlRdtException = (XmlRdtStateTransitionException) inThrowable;
            // The error that the exception carries.
            error = xmlRdtException.getError();

        } else if (inThrowable.getCause() instanceof XmlRdtStateTransitionException) {
            // A wrapped exception, one level deep only.
            final XmlRdtStateTransitionException xmlRdtException = (XmlRdtStateTransitionException) inThrowable.getCause();
            // Error from the cause.
            error = xmlRdtException.getError();
        } else {
            // A generic failure naming the state, the event and the message id.
            error = XmlRdtError.create(XmlRdtErrorCode.STATE_TRANSITION_FAILURE, inThrowable, inCurrentStateName, inTransitionId, inXmlRdtMessage.getMessageId());
        }
        // Never null here.
        return error;
    }

    /**
     * Same unwrapping as createTransitionError, but for XmlRdtException.
     */
    private @NotNull
    XmlRdtError createFormCreationError(@NotNull final String inFormId,
                                        @NotNull final XmlRdtMessage inXmlRdtMessage,
                                        @NotNull final String inCurrentStateName,
                                        @NotNull final Throwable inThrowable) {
        // Assigned in every branch.
        final XmlRdtError error;
        // A direct exception supplies its own error.
        if (inThrowable instanceof XmlRdtException) {
            final XmlRdtException xmlRdtException = (XmlRdtException) inThrowable;
            // The carried error.
            error = xmlRdtException.getError();

        } else if (inThrowable.getCause() instanceof XmlRdtException) {
            // Only one cause level is checked.
            final XmlRdtException xmlRdtException = (XmlRdtException) inThrowable.getCause();
            // Error from the cause.
            error = xmlRdtException.getError();

        } else {
            // A generic failure naming the state, the form and the message id.
            error = XmlRdtError.create(XmlRdtErrorCode.STATE_TRANSITION_FORM_CREATION_FAILURE, inThrowable, inCurrentStateName, inFormId, inXmlRdtMessage.getMessageId());
        }
        // Returned to build the error response.
        return error;
    }

    /**
     * The error state must be set before rendering so the current-state response shows it.
     */
    private @NotNull XmlTree createErrorResponse(@NotNull final XmlRdtError inError, @NotNull final XmlRdtMessage inXmlRdtMessage, @NotNull final CheNaturalKey inCheId, final boolean inIsPushMessage) {
        // Stores the error for the CHE; feeds clear it at the start.
        XmlRdtHelper.setErrorState(inCheId, inError, _context);
        // Renders the state the CHE is currently in, now showing the error.
        final XmlTree xmlTree = XmlRdtHelper.createResponseForCurrentState(inCheId, inXmlRdtMessage, inIsPushMessage, _context);
        // The error tree.
        return xmlTree;
    }

    /**
     * Called before blocking so a session held for access fails fast without taking the lock.
     */
    private void checkNoReadOrWriteAccessGranted() {
        // Throws if access was granted.
        AccessProtector.assertNoAccessGranted(_context);
    }

    /**
     * Shared by all instances.
     */
    private static final Logger LOGGER = Logger.getLogger(XmlRdtStateMachineBridge.class);
}
