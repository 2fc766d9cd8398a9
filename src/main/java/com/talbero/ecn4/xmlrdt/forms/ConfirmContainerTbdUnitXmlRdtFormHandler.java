/*
 * Builds the XML reply for a CHE's confirm-container form inside a read action, then turns that
 * action's outcome into either an XmlTree or an XmlRdtException. The anonymous run method looks up
 * the CHE and chains the elements parent to child: message, CHE, pool, an optional container taken
 * from the CHE's payload state, then the display. Any failure inside run is captured by the action
 * result rather than thrown, so createResponse inspects that result after execute.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.api.IUnit;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;

import java.util.Map;

import javax.measure.quantity.Mass;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Confirm Container - TBD, Unit
 */
public final class ConfirmContainerTbdUnitXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    /**
     * Shared by every instance; used only to log failures captured by the action.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfirmContainerTbdUnitXmlRdtFormHandler.class);

    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId, final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm, @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // Create response
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            // Runs when action.execute() is called, and puts the finished message in inResult for
            // createResponse to read back.
            @Override
            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {

                // Get CHE
                CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(inCheId);
                // An unknown CHE stops the build before any XML exists, and the error code carries
                // the key that was asked for.
                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }

                // Create MESSAGE
                final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

                // Create CHE
                final Element xmlChe = createChe(che, inContext);
                // The CHE element is attached before it is filled, so the pool, container and
                // display added below all land under this message.
                appendCheToMessage(xmlChe, xmlMessage);

                // Create POOL
                final Pool pool = che.getPool();
                final Element xmlPool = createPool(pool, inContext);
                // The pool goes in before any container or display, so it comes first among the
                // CHE element's children.
                appendPoolToChe(xmlPool, xmlChe);

                //Create CONTAINER
                final IStateContext stateContext = XmlRdtHelper.getStateContext(inCheId, inContext);
                // The payload is read from the CHE's state context, keyed by position type; an
                // empty map means nothing is lifted, and no container element is written.
                final Map<XmlRdtJposType, IUnit> payloadContainer = PayloadSummary.getPayloadContainers(stateContext);
                if (!payloadContainer.isEmpty()) {
                    // Only the first entry is used, and both the key and the value come from the
                    // map's iteration order; with several payload positions, which one wins
                    // depends on the map implementation.
                    final XmlRdtJposType jposType = payloadContainer.keySet().iterator().next();
                    // The cast assumes the payload unit is a Container; any other IUnit throws
                    // ClassCastException, which is caught in the action result and wrapped at the
                    // CANNOT_CREATE_DISPATCH_FORM branch.
                    final Container liftedContainer = (Container) payloadContainer.values().iterator().next();

                    final Element xmlContainer = createContainer(che, null, liftedContainer, jposType,
                            false, inContext);
                    // Weights are keyed by the same position type as the container, so the lookup
                    // below finds the weight for the lifted unit.
                    final Map<XmlRdtJposType, Amount<Mass>> grossWeights = PayloadSummary.getPayloadContainerWeight(stateContext);
                    if (!grossWeights.isEmpty()) {
                        final Amount<Mass> containerGrossWeight = grossWeights.get(jposType);
                        // A missing weight for that position leaves QWGT off rather than writing a
                        // zero.
                        if (containerGrossWeight != null) {
                            // String.valueOf on the estimated double gives Java's decimal form;
                            // for example, an estimate of 24500 is written as "24500.0".
                            xmlContainer.setAttribute("QWGT", String.valueOf(containerGrossWeight.getEstimatedValue()));
                        }
                    }
                    // Appended only after QWGT is set, so the container element is complete when
                    // it joins the CHE.
                    appendContainerToChe(xmlContainer, xmlChe);
                }

                // Create DATA - DISPLAY
                final Element displayMsg = createDisplay(che, inContext);
                // The display follows the container, so the CHE element's children are ordered
                // pool, then container if present, then display.
                appendDisplayToChe(displayMsg, xmlChe);

                // Set Result
                setMessageResult(xmlMessage, inResult);
            }
        };

        ActionResult<Document> actionResult = action.execute();
        // Exceptions thrown in run, including XmlRdtException, are reported here and not at
        // execute().
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert (cause != null);

            // Log exception
            String message = "Error creating dispatch form";
            Ecn4Util.logException(cause, message, LOGGER);

            // An XmlRdtException is rethrown unchanged, so a specific code such as UNKNOWN_CHE
            // reaches the caller.
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            } else {
                // Any other throwable is wrapped with its message, so the caller only ever sees
                // XmlRdtException.
                throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_DISPATCH_FORM, cause, cause.getMessage()));
            }
        }

        // Reached only when run finished without error, and by then run has stored the message.
        Document document = actionResult.getResultValue();
        assert (document != null);

        return new XmlTree(document);

    }
}
