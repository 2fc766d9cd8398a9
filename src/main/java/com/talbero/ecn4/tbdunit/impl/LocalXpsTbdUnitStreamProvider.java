/*
 * Handles the local move-work-instruction request (id 21000) for the TBD-unit stream. It reads a
 * TBD unit gkey and a container gkey from a Bento request, finds the TBD unit's next work
 * instruction inside a read action, and copies that instruction's values with the TBD fields
 * cleared and the container fields filled. The copy becomes an XPS object, which is pushed through
 * the mock data source as if it had come from the XPS stream. The provider then waits briefly so
 * the cache can apply it. Every response is a "response" node: result 0 with the instruction key,
 * or -1 with an error message.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.DomainObjectHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.framework.util.BizFailure;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.util.CacheHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class LocalXpsTbdUnitStreamProvider extends AbstractLocalTbdUnitStreamProvider {

    /**
     * Bento response header.
     */
    private static final String BENTO_RESPONSE_HEADER = "response";

    LocalXpsTbdUnitStreamProvider(Ecn4Bootstrap inEcn4Bootstrap) {
        super(inEcn4Bootstrap);
    }

    @Override
    protected int getResponseMessageId(int inRequestMessageId) {
        // Only 21000 gets a different response id (21001); every other id, known or not, is
        // answered under its own id.
        switch (inRequestMessageId) {
            case 21000:
                return 21001;
            default:
                return inRequestMessageId;
        }
    }

    @Override
    @NotNull
    protected BentoNode handleMessage(int inRequestMessageId, @NotNull BentoNode inRequestNode) throws BizFailure {
        BentoNode responseNode;
        switch (inRequestMessageId) {
            case 21000:
                assertMessageId(21000, "request", inRequestNode.getName());
                responseNode = handleMoveWorkInstructionMessage(inRequestNode);
                break;
            default:
                // Unknown ids produce an error node rather than an exception, so request id 1
                // yields result -1 and "Unknown message id: 1".
                responseNode = createErrorResponse("Unknown message id: " + inRequestMessageId);
                break;
        }

        return responseNode;
    }

    @NotNull
    private BentoNode handleMoveWorkInstructionMessage(@NotNull BentoNode inRequestNode) {
        IEcn4Context context = getEcn4Bootstrap().getContext();

        final TbdUnit tbdUnit;
        final Container container;
        final long containerGkey;
        // Any failure while reading either gkey or looking up the two objects, such as a missing
        // field, becomes a "Malformed request" error response that includes the request node.
        try {
            long tbdGkey = inRequestNode.getLong("tbdUnitGKey");
            containerGkey = inRequestNode.getLong("containerGKey");
            tbdUnit = getTbdUnit(tbdGkey);
            container = getContainer(containerGkey);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return createErrorResponse(String.format("Malformed request: %s\n%s", e.getMessage(), inRequestNode));
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("Processing local Move WI message for %s...", container.toLogString()));
        }

        AbstractAction<WorkInstruction> action = new AbstractReadAction<WorkInstruction>(context) {
            @Override
            protected void run(ActionResult<WorkInstruction> inResult) {
                // The instruction is chosen by the TBD unit itself. Everything below uses the
                // object passed through DomainObjectHandler.replicate, not the one read inside the
                // action.
                WorkInstruction workInstruction = tbdUnit.getNextWorkInstruction(LocalXpsTbdUnitStreamProvider.this.getContext());
                inResult.setResultValue(DomainObjectHandler.replicate(workInstruction, 0));
            }
        };

        ActionResult<WorkInstruction> actionResult = action.execute();
        // An exception raised inside the action is rethrown here rather than turned into an error
        // response.
        actionResult.throwExceptionIfExists();
        WorkInstruction workInstruction = actionResult.getResultValue();
        // A null result means the TBD unit had no next instruction, which is reported as an error.
        if (workInstruction == null) {
            return createErrorResponse(String.format("No WorkInstruction available for %s", tbdUnit.toLogString()));
        }

        // Put an update on the xps stream to reconcile the change.
        Map<MetafieldId,Object> values = workInstruction.getValues();
        // The values go into a new map so the edits below are made on this map rather than on the
        // one returned by getValues.
        Map<MetafieldId,Object> valuesCopy = new HashMap<MetafieldId, Object>(values);
        // Adjust the field values to apply the requested move
        // Null out the tbd bits
        valuesCopy.put(WorkInstructionBizMetafield.TBD_GKEY, null);
        valuesCopy.put(WorkInstructionBizMetafield.TBD_PKEY, null);
        // Fill in the container fields
        valuesCopy.put(WorkInstructionBizMetafield.CONTAINER_GKEY, containerGkey);
        // The container pkey is read from the looked-up container, while the gkey is the one taken
        // from the request.
        valuesCopy.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getValue(XpsObjectSharedBizMetafield.P_KEY));
        // Find the work instruction bundle
        IBundle<WorkInstruction> bundle = context.getBundleManager().getBundleByDomainObjectClass(WorkInstruction.class);
        // Without a work instruction bundle there is no factory to build the XPS object, so the
        // request fails.
        if (bundle == null) {
            return createErrorResponse(String.format("Could not get work instruction bundle for %s", tbdUnit.toLogString()));
        }

        // Create a syntactically correct work instruction with replaced values
        XpsObject xpsObject = bundle.getFactory().createXpsObject(valuesCopy);

        // Mock up the update coming from the xps stream
        MuleTestDataSource dataSource = (MuleTestDataSource)getEcn4Bootstrap().getDataSource();
        // The cast requires the bootstrap data source to be a MuleTestDataSource; any other data
        // source fails here with a ClassCastException.
        dataSource.mockUpdate(xpsObject);

        // Give the data source time to pick up and propagate TBD and work instruction updates
        CacheHelper.sleep(1);

        // Remember to set the resulting object in the response
        BentoNode responseNode = new BentoNode(BENTO_RESPONSE_HEADER);
        responseNode.addInteger("result", 0);
        // The key is that of the instruction found before the update, so callers can compare it
        // with the instruction they expected to move.
        responseNode.addLong("newWorkInstructionPKey", workInstruction.getKey());
        return responseNode;
    }

    @Override
    @NotNull
    protected BentoNode createErrorResponse(@Nullable String inMessage) {
        BentoNode responseNode = new BentoNode(BENTO_RESPONSE_HEADER);
        responseNode.addInteger("result", -1);
        // A null message becomes an empty string, so the error-message field is always present.
        responseNode.addString("error-message", StringUtils.defaultString(inMessage, ""));
        return responseNode;
    }

    private static final Logger LOGGER = Logger.getLogger(LocalXpsTbdUnitStreamProvider.class);

}
