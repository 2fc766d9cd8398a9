/*
 * Builds the XML reply for a CHE's confirm-truck form inside a read action: the CHE is looked up,
 * its current work assignment is required, and the message, CHE, pool, work assignment and display
 * elements are nested in that order. Any exception from the action is logged, then rethrown as an
 * XmlRdtException. The class is left open for subclasses; ConfirmTruckLaneXmlRdtFormHandler
 * inherits this response and overrides only the way job work instructions are filtered.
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

/**
 * Confirm Truck Xml Rdt Form Handler.
 */

public class ConfirmTruckXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    /**
     * Used only to log failures captured by the action result.
     */
    private static final Logger LOGGER = Logger.getLogger(ConfirmTruckXmlRdtFormHandler.class);

    /**
     * Work happens in the read action below; this method only runs it and converts its outcome.
     */
    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId,
                                  final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm,
                                  @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // Create response
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            // Called by action.execute(); anything it throws is stored in the result instead of
            // leaving execute.
            @Override
            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {

                // Get CHE
                final CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(inCheId);
                // The CHE is checked before the work assignment, so an unknown key fails with
                // UNKNOWN_CHE and never with the work-assignment error.
                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(
                            XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }

                // Get CHE current WORK ASSIGNMENT
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                // Without a current work assignment there is nothing to confirm, so the form fails
                // with an error that names the CHE.
                if (workAssignment == null) {
                    throw new XmlRdtException(XmlRdtError.create(
                            XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheId));
                }

                // Create MESSAGE
                final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

                // Create CHE
                final Element xmlChe = createChe(che, inContext);
                // Attaching early makes the elements added below children of this message.
                appendCheToMessage(xmlChe, xmlMessage);

                // Create POOL
                final Pool pool = che.getPool();
                final Element xmlPool = createPool(pool, inContext);
                // The pool precedes the work assignment among the CHE element's children.
                appendPoolToChe(xmlPool, xmlChe);

                // Create WORK ASSIGNMENT
                final Element xmlWork = createWorkAssignment(che, workAssignment, true, false, inContext);
                // The helper is given the CHE, the assignment and two fixed flags (true, false);
                // DispatchLiftedXmlRdtFormHandler passes true in the same third position.
                appendWorkAssignmentToChe(xmlWork, xmlChe);

                // Create DATA - DISPLAY
                final Element displayMsg = createDisplay(che, inContext);

                // The display is appended last, after the work assignment.
                appendDisplayToChe(displayMsg, xmlChe);

                // Set Result
                setMessageResult(xmlMessage, inResult);
            }
        };

        ActionResult<Document> actionResult = action.execute();
        // Errors surface here, after execute returns, not as exceptions from execute itself.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert (cause != null);

            // Log exception
            String message = "Error creating confirm truck form";
            Ecn4Util.logException(cause, message, LOGGER);

            // Failures raised by run, such as UNKNOWN_CHE or CANNOT_FIND_WA_FOR_CHE, keep their
            // own code.
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            } else {
                // Other throwables are wrapped so that callers only handle XmlRdtException.
                throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.
                        CANNOT_CREATE_DISPATCH_FORM, cause, cause.getMessage()));
            }
        }

        Document document = actionResult.getResultValue();
        // Non-null on success because run always ends by setting the message result.
        assert (document != null);

        return new XmlTree(document);
    }
}
