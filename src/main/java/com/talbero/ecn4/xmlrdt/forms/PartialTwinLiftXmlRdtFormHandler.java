/*
 * Builds the XML response for a CHE whose twin-lift payload was only partly lifted. Inside a read
 * action it looks up the CHE and splits the planned work instructions from the stored payload
 * summary into lifted and remaining sets. It sets a user message naming both sets of containers.
 * It then nests CHE, pool, work assignment and display elements under a message, optionally writes
 * a gross weight onto the first job child, and returns the document wrapped in an XmlTree. Any
 * failure from the action is logged, then rethrown as an XmlRdtException or wrapped in one.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.StateRequestAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtJposType;
import com.talbero.ecn4.xmlrdt.states.IStateContext;
import com.talbero.ecn4.xmlrdt.states.PayloadSummary;

import java.util.Map;
import java.util.Set;

import javax.measure.quantity.Mass;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jscience.physics.amount.Amount;

/**
 * Creates the partial twin lift form response.
 */
public final class PartialTwinLiftXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId,
                                  final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm,
                                  @NotNull final IEcn4Context inContext) throws XmlRdtException {

        // All lookups and element building run inside this read action. run must hand the finished
        // document to inResult, because the success branch below expects a non-null result value.
        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            @Override

            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {

                final CheHandler cheHandler = new CheHandler(inContext);

                final Che che = cheHandler.getCheByNaturalKey(inCheId);
                // An unknown CHE aborts with UNKNOWN_CHE. Since that is an XmlRdtException, the
                // error branch below rethrows it unchanged rather than wrapping it.
                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }

                // The summary is read from the state request attributes stored for this CHE under
                // PAYLOAD_SUMMARY, and the cast expects a PayloadSummary to be stored there.
                final PayloadSummary payloadSummary =  (PayloadSummary)XmlRdtHelper
                        .getStateRequestAttribute(che.getNaturalKey(), StateRequestAttributeKey.PAYLOAD_SUMMARY,
                                inContext);

                // The summary is expected to exist, but this check only runs when assertions are
                // enabled.
                assert payloadSummary != null : "payload does not exists";

                Map<XmlRdtJposType, WorkInstruction> plannedPayload = payloadSummary.getPlanned().asWIs();

                // payload instructions which are lifted
                Map<XmlRdtJposType, WorkInstruction> liftedPayload = Maps.filterValues(
                        plannedPayload, new Predicate<WorkInstruction>() {
                    @Override
                    public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                        // A planned instruction counts as lifted when its key holder appears among
                        // the values of the lifted-keys map. That map's own keys play no part in
                        // the test.
                        return payloadSummary.getLiftedKeys().values().contains(inWorkInstruction.getKeyHolder());
                    }
                });

                // payload instructions which haven't been lifted
                Set<IKeyHolder<WorkInstruction>> remainingKeys = Sets.difference(Sets.newHashSet(payloadSummary.getPlanned().asWIKeys().values()),
                        Sets.newHashSet(payloadSummary.getLiftedKeys().values()));

                // Remaining instructions are the planned ones whose key holder lies in the planned
                // keys minus the lifted keys. For example, planned {A, B} with lifted {A} leaves
                // remaining {B}. Sets.difference and Maps.filterValues return views, so these
                // filters are evaluated when the maps are iterated during the join below.
                Map<XmlRdtJposType, WorkInstruction> remainingPayload = Maps.filterValues(
                        plannedPayload, new Predicate<WorkInstruction>() {
                    @Override
                    public boolean apply(@NotNull WorkInstruction inWorkInstruction) {
                        return remainingKeys.contains(inWorkInstruction.getKeyHolder());
                    }
                });

                // Each lifted instruction is mapped to its container's natural key, keeping the
                // position as the map key. Like the filtered maps, this is a live view.
                Map<XmlRdtJposType, ContainerNaturalKey> liftedContainerNaturalKeys = Maps.transformValues(liftedPayload,
                        new Function<WorkInstruction, ContainerNaturalKey>() {
                            @Override
                            public ContainerNaturalKey apply(@NotNull WorkInstruction inWorkInstruction) {
                                return inWorkInstruction.getContainer().getNaturalKey();
                            }
                        });

                // The same mapping is applied to the remaining instructions, so the two maps
                // together cover every planned position.
                Map<XmlRdtJposType, ContainerNaturalKey> remainingContainerNaturalKeys = Maps.transformValues(remainingPayload,
                        new Function<WorkInstruction, ContainerNaturalKey>() {
                            @Override
                            public ContainerNaturalKey apply(@NotNull WorkInstruction inWorkInstruction) {
                                return inWorkInstruction.getContainer().getNaturalKey();
                            }
                        });

                Joiner joiner = Joiner.on(", ");
                // PARTIAL_LIFT takes two arguments: the lifted container keys and the remaining
                // container keys, each joined with ", ". For example, lifted C1 with remaining C2
                // gives "C1" and "C2".
                final XmlRdtError xmlRdtUserMessage = XmlRdtError.create(XmlRdtErrorCode.PARTIAL_LIFT, null,
                        joiner.join(liftedContainerNaturalKeys.values()),
                        joiner.join(remainingContainerNaturalKeys.values()));

                // setting the user message with the lifted containers and remaining planned containers
                XmlRdtHelper.setUserMessage(payloadSummary.getReported().getCheName(),
                        xmlRdtUserMessage, inContext);

                // The elements nest as message > CHE > pool, work assignment and display, and they
                // are appended in that order.
                final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

                // CHE
                final Element xmlChe = createChe(che, inContext);
                appendCheToMessage(xmlChe, xmlMessage);


                // POOL
                final Pool pool = che.getPool();
                final Element xmlPool = createPool(pool, inContext);
                appendPoolToChe(xmlPool, xmlChe);

                // WORK ASSIGNMENT
                final WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
                assert workAssignment != null;

                final Element xmlWork = createWorkAssignment(che, workAssignment, false, false, inContext);
                appendWorkAssignmentToChe(xmlWork, xmlChe);


                // DISPLAY
                final Element displayMsg = createDisplay(che, inContext);
                appendDisplayToChe(displayMsg, xmlChe);

                final IStateContext stateContext = XmlRdtHelper.getStateContext(inCheId, inContext);
                final Map<XmlRdtJposType, Amount<Mass>> grossWeights = PayloadSummary.getPayloadContainerWeight(stateContext);
                // A weight is written only when there is exactly one non-null gross weight.
                // getOnlyElement with a default returns that default for an empty input but throws
                // IllegalArgumentException for two or more values. Such an exception ends up in
                // the action result and is wrapped as CANNOT_CREATE_DISPATCH_FORM.
                if (!grossWeights.isEmpty()) {
                    Amount<Mass> grossWeight = Iterables.getOnlyElement(grossWeights.values(), null);
                    if (grossWeight != null) {
                        // Set container's weight
                        final Element xmlContainer = (Element) xmlWork.getChild("work").getChild("job").getChildren().get(0);
                        xmlContainer.setAttribute("QWGT", String.valueOf(grossWeight.getExactValue()));
                    }
                }

                // Stores the finished document in inResult, which execute below returns as the
                // result value.
                setMessageResult(xmlMessage, inResult);
            }
        };

        ActionResult<Document> actionResult = action.execute();
        // Exceptions thrown inside run are captured in the action result rather than propagating,
        // so they are checked here after execute returns.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert cause != null;

            final String message = "Error creating dispatch form";

            Ecn4Util.logException(cause, message, LOGGER);

            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException)cause;
            }

            // Any non-XmlRdt cause is wrapped so callers see only XmlRdtException. The cause and
            // its message are passed along with the wrapper.
            throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_DISPATCH_FORM, cause, cause.getMessage()));
        }  else {
            Document document = actionResult.getResultValue();
            assert document != null;

            return new XmlTree(document);
        }
    }

    /**
     * Used only to log failures from createResponse.
     */
    private static final Logger LOGGER = Logger.getLogger(PartialTwinLiftXmlRdtFormHandler.class);

}
