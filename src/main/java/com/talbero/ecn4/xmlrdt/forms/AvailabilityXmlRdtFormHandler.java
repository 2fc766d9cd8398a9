/*
 * Builds the availability form response for a CHE inside a read action. The CHE must exist and
 * have a pool. The handler builds a message element holding a che element, with an optional range
 * attribute, then appends pool and display elements under the che before storing the document as
 * the action result. Any failure is logged. An XmlRdtException is rethrown as it is, and any other
 * exception is wrapped with CANNOT_CREATE_AVAILABILITY_FORM.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AvailabilityXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    @Override
    @SuppressWarnings({"unchecked"})
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId, final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm, @NotNull final IEcn4Context inContext) throws XmlRdtException {
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            @Override
            protected void run(ActionResult<Document> inResult) throws XmlRdtException {
                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheId);
                // A missing CHE gives NO_CHE_SPECIFIED when the requested key is empty and
                // UNKNOWN_CHE, carrying the key, otherwise; both pass true as the second argument,
                // unlike the pool error below.
                if (che == null) {
                    if (StringUtils.isEmpty(inCheId.value())) {
                        throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.NO_CHE_SPECIFIED, null), true);
                    } else {
                        throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId), true);
                    }
                }
                Pool pool = che.getPool();
                // Checked before any XML is built, so a CHE without a pool produces no partial
                // document.
                if (pool == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_POOL_FOR_CHE, null, inCheId));
                }
                Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);
                Element xmlChe = createChe(che, inContext);
                String range = createCheRangeString(che, inContext);
                // The range attribute is added only when a range string could be built; otherwise
                // the che element goes out without it.
                if (range != null) {
                    xmlChe.setAttribute("range", range);
                }
                // Nesting is message > che > pool and display; pool and display are attached to
                // the che element, not directly to the message.
                appendCheToMessage(xmlChe, xmlMessage);
                Element xmlPool = createPool(pool, inContext);
                appendPoolToChe(xmlPool, xmlChe);
                Element displayMsg = createDisplay(che, inContext);
                appendDisplayToChe(displayMsg,xmlChe);
                setMessageResult(xmlMessage, inResult);
            }
        };
        ActionResult<Document> actionResult = action.execute();
        // Exceptions thrown inside run are captured in the action result rather than propagated,
        // so they are checked and rethrown here.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert cause != null;
            final String message = "Error creating availability form";
            Ecn4Util.logException(cause, message, LOGGER);
            // Rethrowing an XmlRdtException unchanged keeps its specific error code, such as
            // UNKNOWN_CHE, instead of the generic form error.
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            }
            throw new XmlRdtException(
                    XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_CREATE_AVAILABILITY_FORM,
                            cause,
                            cause.getMessage()
                    )
            );
        }
        // Reached only when the action recorded no exception, so run has stored the document.
        Document document = actionResult.getResultValue();
        assert document != null;
        return new XmlTree(document);
    }

    private static final Logger LOGGER = Logger.getLogger(AvailabilityXmlRdtFormHandler.class);
}
