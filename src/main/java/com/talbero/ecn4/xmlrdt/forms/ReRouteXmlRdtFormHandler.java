/*
 * Builds the reroute screen reply for one CHE inside a read action. The action looks up the CHE,
 * its pool and its current work assignment, failing with a specific error code at the first one
 * missing. It then builds a message element holding the CHE with its pool, work assignment and
 * display, and stores it as the action's result. After the action runs, an XmlRdtException is
 * passed on unchanged and any other failure is wrapped in CANNOT_CREATE_REROUTE_FORM; otherwise
 * the document is returned as an XmlTree.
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
import com.talbero.ecn4.model.impl.WorkAssignment;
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

public final class ReRouteXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    /**
     * Create a response to a RDT request
     *
     * @param inCheId       natural key of the CHE
     * @param inMessageId   Message id  to attach to the response
     * @param inIsPushMessage true if message is a push message, false if it is a response
     * @param inForm        the rdt message to process
     * @param inContext     the ecn4 context
     * @return response data
     */
    @Override
    @NotNull
    public XmlTree createResponse(
            @NotNull final CheNaturalKey inCheId,
            @Nullable String inMessageId,
            final boolean inIsPushMessage,
            @NotNull final IXmlRdtForm inForm,
            @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // run only reads data and fills inResult; the code after execute inspects that result for
        // an exception or the finished document.
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {

            @Override
            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheId);

                // The checks go CHE, then pool, then work assignment, so the first missing item
                // decides the error code, and each error carries the CHE key.
                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }

                Pool pool = che.getPool();

                if (pool == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_POOL_FOR_CHE, null, inCheId));
                }

                //Get the current work assignment for the CHE
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                // Unlike the rehandle form, the reroute form needs a work assignment and stops
                // without one.
                if (workAssignment == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheId));
                }

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Applying %s to reroute form", workAssignment.toLogString()));
                }

                Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

                Element xmlChe = createChe(che, inContext);
                appendCheToMessage(xmlChe, xmlMessage);

                Element xmlPool = createPool(pool, inContext);
                appendPoolToChe(xmlPool, xmlChe);

                Element xmlWork = createWorkAssignment(che, workAssignment,
                        false, false,
                        inContext);
                appendWorkAssignmentToChe(xmlWork, xmlChe);

                Element displayMsg = createDisplay(che, inContext);
                appendDisplayToChe(displayMsg, xmlChe);

                // Hands the finished message to inResult, from which the document is read after
                // execute.
                setMessageResult(xmlMessage, inResult);
            }
        };

        ActionResult<Document> actionResult = action.execute();

        // Each failure is logged first. Errors that are already an XmlRdtException keep their own
        // code, such as UNKNOWN_CHE; any other throwable becomes CANNOT_CREATE_REROUTE_FORM with
        // the cause attached and its message as the argument.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            // The assert lines are checked only when the JVM runs with assertions enabled.
            assert cause != null;
            final String message = "Error creating reroute form";
            Ecn4Util.logException(cause, message, LOGGER);
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            }

            throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_REROUTE_FORM, cause, cause.getMessage()));
        }

        Document document = actionResult.getResultValue();
        assert document != null;
        return new XmlTree(document);
    }

    private static final Logger LOGGER = Logger.getLogger(ReRouteXmlRdtFormHandler.class);
}
