/*
 * Builds the confirm-chassis form response. Inside a read action it gets the message element from
 * createChassisList and stores it as the document result. Exceptions captured by the action are
 * logged. An XmlRdtException is rethrown as it is, and any other exception is wrapped with
 * CANNOT_CREATE_CONFIRM_EQUIPMENT_FORM, with the cause and its message attached.
 */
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

public final class ConfirmChassisXmlRdtFormHandler extends AbstractContainerListXmlRdtFormHandler {

    private static final Logger LOGGER = Logger.getLogger(ConfirmChassisXmlRdtFormHandler.class);

    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId, final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm, @NotNull final IEcn4Context inContext) throws XmlRdtException {
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            @Override
            protected void run(ActionResult<Document> inResult) throws XmlRdtException {
                // The CHE lookup, form id, message id and push flag are all passed through; this
                // handler adds nothing to the element beyond what createChassisList returns.
                Element xmlMessage = createChassisList(inCheId, inForm, inMessageId, inIsPushMessage, inContext);
                // Only a non-null message is stored as the action result; with null, run finishes
                // without setting a document.
                if (xmlMessage != null) {
                    setMessageResult(xmlMessage, inResult);
                }
            }
        };
        ActionResult<Document> actionResult = action.execute();
        // Exceptions from run are held in the action result instead of being thrown, so they
        // surface only through this check.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert cause != null;
            final String message = "Error creating Pull equipment form";
            Ecn4Util.logException(cause, message, LOGGER);
            // An XmlRdtException keeps its own error code; wrapping it would hide that code behind
            // the generic form error.
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            }
            throw new XmlRdtException(
                    XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_CREATE_CONFIRM_EQUIPMENT_FORM,
                            cause,
                            cause.getMessage()
                    )
            );
        }
        // Read only after the exception check, and wrapped as the XmlTree the form framework
        // returns to the terminal.
        Document document = actionResult.getResultValue();
        assert document != null;
        return new XmlTree(document);
    }

}
