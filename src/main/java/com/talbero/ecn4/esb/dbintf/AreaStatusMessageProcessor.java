/*
 * Mule component that turns incoming area status messages into stack status reports. onCall
 * transforms the message payload to an AreaStatus, passes it to process, and then records the
 * payload's update time in the JVM-wide system property "updatedtime". process builds a
 * StackStatusArea with convertToStackStatusArea and sends it for the status's block through the
 * context's standard messenger. Conversion and send failures are logged rather than thrown, so the
 * caller gets no signal of them.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.api.IAreaStatus;
import com.talbero.ecn4.esb.dbintf.impl.AreaStatus;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AvailableStatus;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.model.impl.StackStatusArea;
import com.talbero.ecn4.standardmessage.api.IStandardMessageManager;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.ValidationException;

import java.io.IOException;
import java.util.Collection;
import java.util.EnumSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.Callable;
import org.mule.api.transformer.TransformerException;

public class AreaStatusMessageProcessor implements Callable {

    @SuppressWarnings("unchecked")
    @Nullable
    public Object onCall(@NotNull MuleEventContext inEventContext) {
        MuleMessage message = inEventContext.getMessage();

        // Stays null if the transformation fails, in which case the timestamp is not updated and
        // null is returned to Mule.
        IAreaStatus payload = null;
        try {
            payload = (IAreaStatus) message.getPayload(AreaStatus.class);
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Received Status Update :" + payload.toString());
            process(payload, MuleUtils.getEcn4Context());
        } catch (final TransformerException e) {
            LOGGER.error("Error", e);
        }
        // The property is written only after process returns, and process logs and swallows its
        // own conversion and send failures.
        if (payload != null) System.setProperty("updatedtime", payload.getUpdated().toString());
        if (LOGGER.isDebugEnabled()) LOGGER.debug("updatedtime :" + System.getProperty("updatedtime"));
        return payload;
    }

    /**
     * Returns early without sending when conversion throws or yields null.
     */
    public void process(@NotNull IAreaStatus inAreaStatus, @NotNull IEcn4Context inContext) {
        IStandardMessageManager standardMessageManager = inContext.getStandardMessageManager();
        IStandardMessenger messenger = standardMessageManager.getStandardMessenger();

        final StackStatusArea stackStatusArea;
        try {
            stackStatusArea = convertToStackStatusArea(inAreaStatus, inContext);
        } catch (Throwable t) {
            LOGGER.error("Unexpected error while converting " + inAreaStatus.toString() + ": " + t.getMessage(), t);
            return;
        }

        if (stackStatusArea == null) {
            LOGGER.error("Could not convert " + inAreaStatus.toString() + " to stackStatusArea object");
            return;
        }
        try {
            // The third argument is always false here.
            messenger.setStackStatus(inAreaStatus.getBlock(), stackStatusArea, false);
        } catch (ValidationException ve) {
            LOGGER.error("StackStatus report has not been set: " + ve.getMessage());
        } catch (IOException ioe) {
            LOGGER.error("Unable to send StackStatus report: " + ioe.getMessage(), ioe);
        } catch (Throwable t) {
            LOGGER.error("Unexpected error while setting StackStatus: " + t.getMessage(), t);
        }
    }

    /**
     * Maps an area status onto a single-slot stack status. The category is always "STATUS" and the
     * setting is chosen from the availability. For example, AVAILABLE_SC_OCCUPIED gives "CLEAR",
     * and any value outside CLEAR_STACK_STATUS gives "TEMPBLOCK". Returns null when the slot name
     * cannot be resolved.
     */
    @Nullable
    public static StackStatusArea convertToStackStatusArea(@NotNull final IAreaStatus inAreaStatus, @NotNull final IEcn4Context inContext) {

        final String fixedStackStatusCategory = "STATUS";
        String fixedStackStatusCategorySetting;

        // EnumSet.contains returns false for null, so a missing availability falls through to
        // TEMPBLOCK.
        if (CLEAR_STACK_STATUS.contains(inAreaStatus.getAvailable()))
            fixedStackStatusCategorySetting = "CLEAR";
        else
            fixedStackStatusCategorySetting = "TEMPBLOCK";


        // The slot name is resolved inside a read action that receives the context.
        AbstractAction<String> yardBinAction = new AbstractReadAction<String>(inContext) {
            @Override
            protected void run(@NotNull ActionResult<String> inResult) {
                String slotName = AscPosition.toNavisLocSlot(inAreaStatus.getBayType(), inAreaStatus.getBlock(), inAreaStatus.getBay(), inAreaStatus.getCell(), null, inContext);
                inResult.setResultValue(slotName);
            }
        };

        ActionResult<String> actionResult = yardBinAction.execute();
        // Rethrows any exception captured while the action ran, so slot resolution failures reach
        // the caller, where process catches them as Throwable.
        actionResult.throwExceptionIfExists();
        String resultSlot = actionResult.getResultValue();

        if (StringUtils.isNotBlank(resultSlot)) {
            // isNotBlank already excludes null, so this assert only records that fact for nullness
            // checks.
            assert (resultSlot != null);
            // The resolved slot fills both of the first two constructor arguments.
            StackStatusArea stackStatusArea = new StackStatusArea(resultSlot, resultSlot, fixedStackStatusCategory, fixedStackStatusCategorySetting);

            return stackStatusArea;
        } else {
            LOGGER.error("Error toNavisLocSlot for position " + inAreaStatus.toString());
            return null;
        }

    }

    /**
     * Availability values that clear a stack status. Every other value is reported as a temporary
     * block.
     */
    public static final Collection<AvailableStatus> CLEAR_STACK_STATUS = EnumSet.of(
            AvailableStatus.AVAILABLE, AvailableStatus.AVAILABLE_SC_OCCUPIED, AvailableStatus.AVAILABLE_ASC_ASSIGNED
    );


    /**
     * Static logger shared by onCall, process and the static converter.
     */
    private static final Logger LOGGER = Logger.getLogger(AreaStatusMessageProcessor.class);
}
