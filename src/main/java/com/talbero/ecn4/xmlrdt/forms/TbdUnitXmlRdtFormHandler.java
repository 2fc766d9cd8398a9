/*
 * Builds the XML response for a tbdUnit form inside a read action. It first resolves the che and
 * its pool. It then takes the tbdUnit key from the request message, or else the first key stored
 * in the state context, or else the unit of the first active work instruction of the che's current
 * work assignment. Che, pool, tbdUnit container, work assignment and display elements are then
 * appended under a message element. Any failure inside the action is logged and rethrown as an
 * XmlRdtException, with any other exception wrapped under the tbdUnit form error code.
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
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitHandler;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtMessageWrapper;
import com.talbero.ecn4.xmlrdt.states.IStateContext;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds the form for a tbdUnit, taken from the message, the state context or the che's current work assignment.
 */
public class TbdUnitXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    /**
     * The whole build runs in the action's run method, and its document is handed back only
     * through setMessageResult at the end of that run. The caller then either gets that document
     * wrapped in an XmlTree or an XmlRdtException.
     */
    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId,
                                  @Nullable final String inMessageId,
                                  final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm,
                                  @NotNull final IEcn4Context inContext) throws XmlRdtException {
        final AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            @Override
            protected void run(ActionResult<Document> inResult) throws XmlRdtException {
                final CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(inCheId);
                // A missing che or a che without a pool stops the build with a specific error code
                // carrying the che key, before any state context is read.
                if (che == null) {
                    throw new XmlRdtException(
                            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }
                final Pool pool = che.getPool();
                if (pool == null) {
                    throw new XmlRdtException(
                            XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_POOL_FOR_CHE, null, inCheId));
                }

                IStateContext stateContext = XmlRdtHelper.getStateContext(inCheId, inContext);
                // The MESSAGE request attribute has to be set on the state context before this
                // form is built. Without it an IllegalStateException is thrown, which the outer
                // handler wraps as CANNOT_CREATE_TBDUNIT_FORM.
                XmlRdtMessageWrapper message = (XmlRdtMessageWrapper) stateContext.getRequestAttribute(
                        StateRequestAttributeKey.MESSAGE);
                if (message == null) {
                    throw new IllegalStateException("State context does not have a valid MESSAGE attribute");
                }

                TbdUnitNaturalKey tbdUnitId = message.getTbdUnitId();
                // First fallback: only the first key of TBD_UNIT_KEYS is used, and an absent or
                // empty list leaves the key null.
                if (tbdUnitId == null) {
                    @SuppressWarnings("unchecked")
                    List<TbdUnitNaturalKey> tbdUnitNaturalKeys = (List<TbdUnitNaturalKey>) stateContext.getAttribute(
                            StateAttributeKey.TBD_UNIT_KEYS);
                    if (tbdUnitNaturalKeys != null && !tbdUnitNaturalKeys.isEmpty()) {
                        tbdUnitId = tbdUnitNaturalKeys.get(0);
                    }
                }
                // Second fallback: here a current work assignment is required, or the form fails
                // with CANNOT_FIND_WA_FOR_CHE. Only the first related active work instruction is
                // examined, and its unit is used only when it is dispatched to a tbdUnit.
                if (tbdUnitId == null) {
                    final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                    if (workAssignment == null) {
                        throw new XmlRdtException(
                                XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_WA_FOR_CHE, null, inCheId));
                    }
                    final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);
                    final List<WorkInstruction> workInstructions =
                            workInstructionHandler.getRelatedActiveWorkInstructions(Arrays.asList(workAssignment));
                    if (!workInstructions.isEmpty()) {
                        final WorkInstruction firstWorkInstruction = workInstructions.get(0);
                        if (firstWorkInstruction.isDispatchedToTbdUnit()) {
                            final TbdUnit tbdUnit = (TbdUnit) firstWorkInstruction.getUnit();
                            if (tbdUnit != null) {
                                tbdUnitId = tbdUnit.getNaturalKey();
                            }
                        }
                    }
                }
                // Reached when neither the message, the state context nor the first work
                // instruction supplied a key.
                if (tbdUnitId == null) {
                    throw new IllegalStateException("State context does not have a valid TbdUnitKey attribute");
                }
                final TbdUnitHandler tbdUnitHandler = new TbdUnitHandler(inContext);
                final TbdUnit tbdUnit = tbdUnitHandler.getTbdUnitByNaturalKey(tbdUnitId);
                if (tbdUnit == null) {
                    throw new XmlRdtException(
                            XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_TBDUNIT, null, tbdUnitId));
                }

                // The che element hangs under the message, and the pool, tbdUnit container, work
                // assignment and display elements all hang under the che, in this order.
                final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);
                final Element xmlChe = createChe(che, inContext);
                appendCheToMessage(xmlChe, xmlMessage);

                final Element xmlPool = createPool(pool ,inContext);
                appendPoolToChe(xmlPool, xmlChe);

                appendContainerToChe(createTbdUnit(che, null, tbdUnit, false, inContext), xmlChe);
                
                // The work assignment is looked up here for every path, since the earlier lookup
                // only ran when no key came from the message or the state context.
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

                final Element xmlWork = createWorkAssigment(che, workAssignment, inContext);
                appendWorkAssignmentToChe(xmlWork, xmlChe);

                // Getting the display based on the che.
                final Element displayMsg = createDisplay(che, inContext);
                appendDisplayToChe(displayMsg , xmlChe);

                setMessageResult(xmlMessage, inResult);
            }
        };
        ActionResult<Document> actionResult = action.execute();
        // The cause is logged with a fixed text first. An XmlRdtException is rethrown as is, and
        // any other throwable is wrapped with its own message as detail.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert cause != null;
            String message = "Error creating tbdUnit form";
            Ecn4Util.logException(cause, message, LOGGER);
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            } else {
                throw new XmlRdtException(XmlRdtError.create(
                        XmlRdtErrorCode.CANNOT_CREATE_TBDUNIT_FORM, cause, cause.getMessage()));
            }
        }
        // no exception - just return
        Document document = actionResult.getResultValue();
        assert document != null;
        return new XmlTree(document);
    }

    /**
     * Delegates to the base createWorkAssignment with both boolean flags set to false.
     */
    Element createWorkAssigment(Che inChe, WorkAssignment inWorkAssignment, IEcn4Context inContext) {
        final Element xmlWork = createWorkAssignment(inChe,inWorkAssignment, false, false , inContext);
        return xmlWork;
    }
    
    /**
     * Used only to log failures of the form-building action.
     */
    private static final Logger LOGGER = Logger.getLogger(TbdUnitXmlRdtFormHandler.class);
}
