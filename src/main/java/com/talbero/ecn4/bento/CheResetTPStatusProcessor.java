package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.dbintf.AscService;
import com.talbero.ecn4.esb.dbintf.TransferZoneSynchronizer;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.ITaskScheduler;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

public final class CheResetTPStatusProcessor extends AbstractRequestProcessor {

    static final String CHE_RESET_TP_STATUS_REQUEST = "CheResetTPStatusRequest";
    static final String CHE_RESET_TP_STATUS_RESPONSE = "CheResetTPStatusResponse";

    /**
     * This is used as the task id prefix, the task name and the task type for every scheduled
     * reset.
     */
    private static final String ASC_TP_RESET = "asc_tp_reset-processing";

    public CheResetTPStatusProcessor(
        @NotNull final IEcn4Context inContext) {
        super(inContext);
    }

    @Override
    int getMessageId() {
        // Message id 6 is also passed to fromMessage in process; the two must stay equal.
        return 6;
    }

    @Override
    @NotNull
    public BentoNodeEnvelope process(final @NotNull BentoNodeEnvelope inRequestEnvelope) {
        // The finally block clears this key even when handleRequest throws, so a pooled thread
        // does not carry it into the next request.
        MDC.put("ThreadNameDetail", "CheResetTPStatusProcessor");
        LOGGER.info("Processing che reset TP status request...");
        try {
            // get the payload (BENTO node) from the envelope.
            BentoNode requestNode = inRequestEnvelope.getMessage();

            // construct response node
            BentoNode responseNode = handleRequest(requestNode);

            //construct the response envelope.
            BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 6);
            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }
    
    /**
     * construct che reset response message from the Che reset request message.
     *
     * @return a Bento node with {@link #CHE_RESET_TP_STATUS_RESPONSE} as root tag.
     */
    private @NotNull BentoNode handleRequest(final @NotNull BentoNode inRequestNode) {
        //construct the response node
        BentoNode resetResponse = new BentoNode(CHE_RESET_TP_STATUS_RESPONSE);

        try {
            //get che natural key and id from the request
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
            // cheId is echoed in every response built in this block. It is not checked against the
            // CHE found by natural key.
            short cheId = inRequestNode.getShort("cheId");

            //Return error response, if transfer zone usage is disabled.
            if (!getContext().getAscService().isTransferPointEnabled()) {
                // add che id to the response
                resetResponse.addShort("cheId", cheId);
                // Set response status as failure
                resetResponse.addInteger("result", -1);
                // set detailed description
                resetResponse.addString("error-message", "dbintf Transfer Point Status table usage is disabled.");
                return resetResponse;
            }

            //get Che using key.
            CheHandler cheHandler = new CheHandler(getContext());
            Che che = cheHandler.getChe(cheNaturalKey);

            // The automated check runs before the ignored-kind check. A non-automated CHE always
            // gets this message, even if its kind is also ignored.
            if (!CheKind.isAutomatedEquipment(che.getCheKind())) {
                // add che id to the response
                resetResponse.addShort("cheId", cheId);
                // set response status as failure
                resetResponse.addInteger("result", -1);
                // set detail error description
                resetResponse.addString("error-message", String.format(
                    "Cannot reset TP status for Non-automated che >%d<", cheId));
                return resetResponse;
            }

            //We don't allow reset of TPS for a CHE whose kind is ignored by ECN4.
            if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), getContext())) {
                // add che id to the response
                resetResponse.addShort("cheId", cheId);
                // Set response status as failure
                resetResponse.addInteger("result", -1);
                // set detailed description
                resetResponse.addString("error-message", "Cannot reset TP status for ignored che");
                return resetResponse;
            }

            // add che id to the response
            resetResponse.addShort("cheId", cheId);

            // This only schedules the resynchronisation. Result 0 means the task was queued, not
            // that the transfer zones were synced. The catch covers only scheduling errors, and
            // failures inside the task never reach this response.
            try {
                IAscService ascService = getContext().getAscService();
                // Only the dbintf implementation keeps transfer zone rows. With any other service
                // the request still answers success without doing anything.
                if (ascService instanceof AscService) {
                    resetTransferZone(che);
                } else {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Skipping Resetting TZ for CHE >%s< id: ASCService is not DBIntf",
                                cheNaturalKey));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Error while sync transfer zones for CHE >" + cheNaturalKey + "<: "
                    + StringUtils.defaultString(e.getMessage() != null ? e.getMessage() : e.toString()));

                //set response status to failure.
                resetResponse.addInteger("result", -1);
                //set detailed problem info.
                resetResponse.addString("error-message",
                    StringUtils.defaultString(e.getMessage() != null ? e.getMessage() : e.toString()));
                return resetResponse;
            }

        }
        //catch any failure while processing the request.
        catch (Exception e) {
            //error. Thereby construct error response
            LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", e), e);
            // Request parsing errors and lookup errors land here, and the response is filled by
            // buildErrorBento rather than with a cheId.
            Ecn4Util.buildErrorBento(e, resetResponse);
            return resetResponse;
        }

        //set response status to success.
        resetResponse.addInteger("result", 0);
        LOGGER.info("...successfully processed che reset TP status request"); 
        return resetResponse;
    }

    /**
     * Resets the TransferZone status for the given CHE.
     *
     * @param inChe the che to reset TZ.
     */
    void resetTransferZone(@NotNull final Che inChe) {
        // The method has package visibility and can be called without the kind checks in
        // handleRequest. In that case a non-automated CHE is ignored silently rather than
        // scheduled.
        if (!CheKind.isAutomatedEquipment(inChe.getCheKind())) {
            return;
        }

        ITaskScheduler taskScheduler = getContext().getTaskScheduler();

        // A fresh unique string per call gives every request its own task id. Repeated resets for
        // the same CHE are then queued as separate tasks rather than colliding.
        String uniqueString = Ecn4Util.getUniqueString();
        final String taskId = Ecn4Util.getUniqueTaskId(uniqueString, ASC_TP_RESET);

        taskScheduler.addTask(new AbstractTask(taskId, ASC_TP_RESET, ASC_TP_RESET) {
            @Override
            public void execute() {
                // The sync runs inside a write action on the scheduler thread, not on the request
                // thread, so it commits separately from this request.
                AbstractAction<Void> action = new AbstractWriteAction<Void>(CheResetTPStatusProcessor.this.getContext()) {
                    @Override
                    protected void run(final ActionResult<Void> inResult) {
                        TransferZoneSynchronizer transferZoneSynchronizer =
                            new TransferZoneSynchronizer(CheResetTPStatusProcessor.this.getContext());
                        // inChe is captured when the task is scheduled, so the sync uses that
                        // instance even if the CHE changes before the task runs.
                        transferZoneSynchronizer.syncTransferZonesForChe(inChe);
                    }
                };
                ActionResult<Void> actionResult = action.execute();
                // The write action returns its failure instead of throwing. Rethrowing here lets
                // the scheduler see that the task failed.
                actionResult.throwExceptionIfExists();
            }
        });
    }

    @Override
    @NotNull
    public BentoNodeEnvelope getErrorResponse(final @NotNull Throwable inCause) {
        // construct response message
        BentoNode resetResponse = new BentoNode(CHE_RESET_TP_STATUS_RESPONSE);
        // set response status as failure.
        resetResponse.addInteger("result", -1);
        // set detail problem description
        resetResponse.addString("error-message",
            StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));
        BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(
            resetResponse,
            6);
        return errorEnvelope;
    }

    private static final Logger LOGGER = Logger.getLogger(CheResetTPStatusProcessor.class);
}
