/*
 * Builds the XML reply for a CHE that has selected an empty delivery container. The message wraps
 * a CHE element that holds its pool, an optional job list of one entry, and a display element. The
 * work runs inside a read action. Any failure it reports is logged and thrown as an
 * XmlRdtException; causes of other types are wrapped under CANNOT_CREATE_DISPATCH_FORM. The
 * container comes from a state attribute kept for the CHE, which must hold exactly one container
 * key by the time this form is built.
 */
package com.talbero.ecn4.xmlrdt.forms;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerHandler;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionHandler;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtError;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtErrorCode;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtException;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectEmptyDeliveryContainerXmlRdtFormHandler extends AbstractXmlRdtFormHandler {

    @Override
    @NotNull
    public XmlTree createResponse(@NotNull final CheNaturalKey inCheId, @Nullable final String inMessageId, final boolean inIsPushMessage, @NotNull final IXmlRdtForm inForm, @NotNull final IEcn4Context inContext) throws XmlRdtException {
        // The action's run method must end by placing the finished document in the result, because
        // the code after execute reads it back from there.
        final AbstractAction<Document> action = new AbstractReadAction<Document>(inContext) {
            @Override
            @SuppressWarnings("ConstantConditions")
            protected void run(final ActionResult<Document> inResult) throws XmlRdtException {
                final CheHandler cheHandler = new CheHandler(inContext);
                final Che che = cheHandler.getCheByNaturalKey(inCheId);
                // An unknown CHE stops the build before any XML is created. The exception reaches
                // the caller through the action result and is rethrown unchanged below.
                if (che == null) {
                    throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.UNKNOWN_CHE, null, inCheId));
                }
                final Element xmlMessage = createMessage(inForm.getId(), inMessageId, inIsPushMessage);
                final Element xmlChe = createChe(che, inContext);
                appendCheToMessage(xmlChe, xmlMessage);
                final Pool pool = che.getPool();
                final Element xmlPool = createPool(pool, inContext);
                appendPoolToChe(xmlPool, xmlChe);

                // The assert checks the one-key rule only when assertions are enabled. Otherwise a
                // null or empty attribute fails on the next line, and any extra keys are ignored.
                final ContainerNaturalKey[] requestContainerKeysAttribute = (ContainerNaturalKey[]) XmlRdtHelper.getStateAttribute(inCheId, StateAttributeKey.CONTAINER_KEYS, inContext);
                assert requestContainerKeysAttribute != null && requestContainerKeysAttribute.length == 1;
                final ContainerNaturalKey selectedContainerNaturalKey = requestContainerKeysAttribute[0];

                final List<Container> selectedContainers;
                {
                    final ContainerHandler containerHandler = new ContainerHandler(inContext);

                    // The lookup is by partial natural key, so one key can match several
                    // containers, or none.
                    selectedContainers = containerHandler.getContainersByPartialNaturalKey(selectedContainerNaturalKey);
                }
                // When no container matches, the job list is left out, but the CHE, pool and
                // display elements are still returned.
                if (!selectedContainers.isEmpty()) {
                    // TODO: What if containers[1..n] have active WIs
                    // We have to pick one container and we are picking the first container
                    final Container firstContainer = selectedContainers.get(0);
                    final List<WorkInstruction> workInstructions = getWorkInstructions(firstContainer, inContext);

                    final PaginationRangeCalculator paginationRangeCalculator = new PaginationRangeCalculator();
                    // A fixed range is used because the list passed to createJobList always holds
                    // exactly one work instruction.
                    final PaginationRangeCalculator.Range range = paginationRangeCalculator.getRange(1, 1, 1, false);

                    // The registry's default sorter and filter are applied to the single-entry
                    // list.
                    final IExtensionManager<IJobListSorter> jobListSortManager = inContext.getExtensionManagerRegistry().getJobListSortManager();
                    final IJobListSorter sorter = jobListSortManager.getDefault(inContext);

                    final IExtensionManager<IJobListFilter> jobListFilterManager = inContext.getExtensionManagerRegistry().getJobListFilterManager();
                    final IJobListFilter filter = jobListFilterManager.getDefault(inContext);
                    // The job list is built from a copy of the work instruction, not the live
                    // object.
                    final Element xmlJoblist = createJobList(che, workInstructions, range, filter, sorter, true, inContext);
                    appendJobListToChe(xmlJoblist, xmlChe);
                }
                final Element displayMsg = createDisplay(che, inContext);
                appendDisplayToChe(displayMsg, xmlChe);
                // Stores the finished message as the action's result value, which is read back
                // after execute.
                setMessageResult(xmlMessage, inResult);
            }
        };
        final ActionResult<Document> actionResult = action.execute();
        // Exceptions raised inside run, including XmlRdtException, are captured in the result
        // rather than thrown by execute.
        if (actionResult.hasException()) {
            final Throwable cause = actionResult.getException();
            assert cause != null;
            @NonNls final String message = "Error creating dispatch form";
            Ecn4Util.logException(cause, message, LOGGER);
            // Causes such as UNKNOWN_CHE or NO_ACTIVE_WORKINSTRUCTION keep their own error code.
            // Any other throwable is wrapped, and its message is carried along.
            if (cause instanceof XmlRdtException) {
                throw (XmlRdtException) cause;
            }
            throw new XmlRdtException(XmlRdtError.create(XmlRdtErrorCode.CANNOT_CREATE_DISPATCH_FORM, cause, cause.getMessage()));
        }
        final Document document = actionResult.getResultValue();
        assert document != null;
        return new XmlTree(document);
    }

    /**
     * Returns a one-element list holding a copy of the current version of the container's next
     * work instruction. If the container has no next instruction, it throws
     * NO_ACTIVE_WORKINSTRUCTION, which fails the whole form.
     */
    @NotNull
    private List<WorkInstruction> getWorkInstructions(@NotNull final Container inFirstContainer, @NotNull final IEcn4Context inContext) throws XmlRdtException {
        final WorkInstructionHandler workInstructionHandler = new WorkInstructionHandler(inContext);

        final List<WorkInstruction> workInstructions = new ArrayList<WorkInstruction>();
        final WorkInstruction workInstruction = inFirstContainer.getNextWorkInstruction(inContext);
        if (workInstruction == null) {
            @NonNls final XmlRdtError xmlRdtError = XmlRdtError.create(XmlRdtErrorCode.NO_ACTIVE_WORKINSTRUCTION, null, inFirstContainer.getNaturalKey());
            throw new XmlRdtException(xmlRdtError);
        }

        // The instruction is brought up to its current version before it is copied, so the job
        // list does not show stale data.
        WorkInstruction currentWorkInstruction = workInstructionHandler.getCurrentVersion(workInstruction);
        workInstructions.add(DomainObjectHandler.replicate(currentWorkInstruction, 0));
        return workInstructions;
    }

    private static final Logger LOGGER = Logger.getLogger(SelectEmptyDeliveryContainerXmlRdtFormHandler.class);

}
