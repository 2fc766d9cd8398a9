/*
 * Builds the rehandle screen reply for one CHE inside a read action, in the same way as the
 * reroute form but with a list of rehandled containers. The container keys come from a state
 * attribute stored for the CHE. Each key must resolve to exactly one container, and the resolved
 * list goes with the CHE's work assignment into the work element. A missing CHE or pool, or any
 * key problem, ends the build with an error. After the action runs, an XmlRdtException is passed
 * on unchanged and other failures are wrapped as CANNOT_CREATE_REHANDLE_FORM.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RehandleXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    /**
     * Create a response to a RDT request
     * @param inCheId the natural key of the CHE
     * @param inMessageId the message id to add to the response
     * @param inIsPushMessage true if message is a push message, false if it is a response
     * @param inForm The parsed XmlForm form the client to process
     * @param inContext The IEcn4Context to use during the processing of the request
     * @return the response to send back to the client
     */
	@Override
	@NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId,
                                  @Nullable String inMessageId,
                                  final boolean inIsPushMessage,
                                  @NotNull final IXmlRdtForm inForm,
                                  @NotNull final IEcn4Context inContext) throws XmlRdtException {

        AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {

            @Override
            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {

                CheHandler cheHandler = new CheHandler(inContext);
                Che che = cheHandler.getCheByNaturalKey(inCheId);
                // A missing CHE and then a missing pool are checked first, each raising its own
                // error code with the CHE key.
                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }

                Pool pool = che.getPool();

                if (pool == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_FIND_POOL_FOR_CHE, null, inCheId));
                }

                //Get the current work assignment for the CHE
                WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);

                // A null work assignment is allowed here: it is logged with placeholder text and
                // passed on to createWorkAssignment as null.
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Applying %s to rehandle form", workAssignment != null ? workAssignment.toLogString() : "WorkAssignment null"));
                }

                Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);

                Element xmlChe = createChe(che, inContext);
                appendCheToMessage(xmlChe, xmlMessage);

                Element xmlPool = createPool(pool, inContext);
                appendPoolToChe(xmlPool, xmlChe);

                // Throws if the stored keys are absent or do not each match exactly one container,
                // which ends run before setMessageResult is reached.
                ImmutableList<Container> containers = getRehandledContainers(inCheId, inContext);

                // This overload takes the container list in place of the two boolean flags used by
                // the reroute form.
                Element xmlWork = createWorkAssignment(che, workAssignment,
                        containers,
                        inContext);

                //The work assignment element is added directly to the CHE element
                xmlChe.addContent(xmlWork);

                Element displayMsg = createDisplay(che, inContext);
                appendDisplayToChe(displayMsg, xmlChe);

                setMessageResult(xmlMessage, inResult);

            }
        };

        ActionResult<Document> actionResult = action.execute();


        // Each failure is logged first. An XmlRdtException such as UNKNOWN_CONTAINER keeps its
        // code; any other throwable is wrapped with the cause and its message.
        if (actionResult.hasException()) {
            Throwable cause = actionResult.getException();
            assert(cause != null);
            final String message = "Error creating rehandle form";
            Ecn4Util.logException(cause, message, LOGGER);
            if (cause instanceof XmlRdtException) throw (XmlRdtException)cause;
            throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_REHANDLE_FORM, cause, cause.getMessage()));
        }
        Document document = actionResult.getResultValue();
        assert(document != null);
        return new XmlTree(document);
    }

    /**
     * Returns the containers in the iteration order of the stored key collection. Example: with
     * keys A and B, where A matches one container and B matches two, MORE_THAN_ONE_CONTAINER is
     * thrown for B and no partial list is returned.
     */
    @NotNull
    private ImmutableList<Container> getRehandledContainers(
        @NotNull CheNaturalKey inCheId,
        @NotNull IEcn4Context inContext
    ) throws XmlRdtException {

        // Used only to collect results in order; an immutable copy is returned at the end.
        List<Container> rehandledContainers = Lists.newLinkedList();
        // The attribute is cast without a check, so whatever was stored under
        // REHANDLED_CONTAINER_IDS for this CHE must be a collection of ContainerNaturalKey, or a
        // ClassCastException follows.
        Collection<ContainerNaturalKey> rehandledContainerIds =
            (Collection<ContainerNaturalKey>) XmlRdtHelper.getStateAttribute(
            inCheId, StateAttributeKey.REHANDLED_CONTAINER_IDS, inContext);

        // A null or empty key collection is reported as an unknown container with fixed text
        // rather than returned as an empty list.
        if(rehandledContainerIds==null || rehandledContainerIds.isEmpty())
        {
            throw new XmlRdtException(
                    XmlRdtError.create(
                    XmlRdtErrorCode.UNKNOWN_CONTAINER,
                    null,
                    "No rehandled containers"));
        }

        ContainerHandler cntrHandler = new ContainerHandler(inContext);
        for (ContainerNaturalKey rehandledContainerId : rehandledContainerIds) {
            // The lookup is by partial natural key, so one key can match several containers;
            // exactly one match is required.
            List<Container> containers = cntrHandler.getContainersByPartialNaturalKey(rehandledContainerId);
            if(containers.isEmpty())
            {
                throw new XmlRdtException(
                    XmlRdtError.create(
                        XmlRdtErrorCode.UNKNOWN_CONTAINER,
                        null, rehandledContainerId));
            }
            else if(containers.size()>1)
            {
                throw new XmlRdtException(
                    XmlRdtError.create(
                        XmlRdtErrorCode.MORE_THAN_ONE_CONTAINER,
                        null,
                        rehandledContainerId));
            }
            // The list size is exactly 1 at this point, so getOnlyElement returns that container.
            rehandledContainers.add(Iterables.getOnlyElement(containers));
        }

        // The caller receives an immutable copy that it cannot modify.
        return ImmutableList.copyOf(rehandledContainers);
    }

    private static final Logger LOGGER = Logger.getLogger(RehandleXmlRdtFormHandler.class);
}
