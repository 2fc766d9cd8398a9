package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Confirm Container Xml Rdt Form Handler.
 */

public final class ConfirmContainerXmlRdtFormHandler extends AbstractContainerListXmlRdtFormHandler {

    private static final Logger LOGGER = Logger.getLogger(ConfirmContainerXmlRdtFormHandler.class);

    /**
     * Creates the response for the given form.
     *
     * @param inCheId          The CHE to use to perform the processing.
     * @param inMessageId      the message Id
     * @param inIsPushMessage {@code true} if the message is a push message.
     * @param inForm           The form to be used to generate the response.
     * @param inContext        Current ECN4 context.
     * @return The generated XML.
     * @throws XmlRdtException when the form cannot be created.
     */
    @NotNull
    @Override
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId, final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm, @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // Create response
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            // All form content comes from the shared container-list builder; this handler only
            // wraps it in a read action.
            @Override
            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {

                // Create the container list message
                Element xmlMessage = createContainerList(inCheId, inForm, inMessageId, inIsPushMessage, inContext);

                // Set Result
                setMessageResult(xmlMessage, inResult);
            }
        };

        ActionResult<Document> actionResult = action.execute();
        // Exceptions from the read action are returned in the result, not thrown, so they must be
        // checked before reading the document.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert (cause != null);

            // Log exception
            String message = "Error creating dispatch form";
            Ecn4Util.logException(cause, message, LOGGER);

            // Keep the original XmlRdt error code when present; wrap other throwables so callers
            // only see XmlRdtException.
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            } else {
                throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_DISPATCH_FORM, cause, cause.getMessage()));
            }
        }

        Document document = actionResult.getResultValue();
        // A successful run always calls setMessageResult, so a missing document means a broken
        // invariant.
        assert (document != null);

        return new XmlTree(document);
    }

}
