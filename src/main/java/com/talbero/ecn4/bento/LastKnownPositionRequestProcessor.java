/*
 * Handles message id 7, which sets a CHE's last known position. process tags log output through
 * MDC and delegates to handleRequest. handleRequest reads the natural key, cheId and position,
 * looks up the CHE and calls updateLocation, which writes inside a write action. Any Throwable
 * becomes an error bento on the same response node; on success the response gets result 0.
 */
package com.talbero.ecn4.bento;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.ICheECStateMapper;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.Ecn4Util;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

public final class LastKnownPositionRequestProcessor extends AbstractRequestProcessor {

    public LastKnownPositionRequestProcessor(IEcn4Context inEcn4Context) {
        super(inEcn4Context);
    }

    @Override
    int getMessageId() {
        return 7;
    }

    @NotNull
    @Override
    public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {
        // The finally block removes this MDC key on every exit, including the CHE-specific value
        // handleRequest puts under the same key, so the thread does not carry it into later
        // requests.
        MDC.put("ThreadNameDetail", "LastKnownPositionRequestProcessor");
        LOGGER.info("Processing CHE Last Known Position request...");

        try {
            BentoNode requestNode = inRequestEnvelope.getMessage();
            BentoNode responseNode = handleRequest(requestNode);

            // The envelope id matches getMessageId, so responses are tagged with the message type
            // this processor handles.
            BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 7);
            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    private BentoNode handleRequest(@NotNull BentoNode inRequestNode) {

        // The response node is created before the try so the catch block can fill in the same
        // node. cheId is echoed before validation, so an error response still carries it if it was
        // read.
        BentoNode lastKnownPositionResponse = new BentoNode("LastKnownPositionResponse");
        try {
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
            short cheId = inRequestNode.getShort("cheId");
            lastKnownPositionResponse.addShort("cheId", cheId);

            String lastKnownPosition = inRequestNode.getString("lastKnownPosition");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("CHE natural key >%s< CHE unique ref id >%s< CHE last known position >%s<", cheNaturalKey, cheId, lastKnownPosition));
            }

            // A null or empty position throws IllegalArgumentException here, which the catch below
            // turns into an error response, and no CHE lookup happens. A blank string such as " "
            // passes this check.
            Preconditions.checkArgument(!Strings.isNullOrEmpty(lastKnownPosition), "No last known position found");

            // Get the CHE
            CheHandler cheHandler = new CheHandler(getContext());
            // The CHE is found by natural key only; cheId is only echoed back and is not used for
            // the lookup.
            Che che = cheHandler.getChe(cheNaturalKey);

            updateLocation(che, lastKnownPosition);

            // The log context is narrowed to this CHE only after the update succeeds, for the rest
            // of the request's log lines.
            MDC.put("ThreadNameDetail", "LastKnownPositionRequestProcessor - " + che.toLogString());

        } catch (Throwable t) {
            LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", t), t);
            Ecn4Util.buildErrorBento(t, lastKnownPositionResponse);
            return lastKnownPositionResponse;
        }

        lastKnownPositionResponse.addInteger("result", 0);
        LOGGER.info("...successfully processed CHE Last Known Position request");

        return lastKnownPositionResponse;
    }

    @Override
    @NotNull
    public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {

        // A new node with the same name as the success response is built, so callers get a
        // LastKnownPositionResponse in both cases.
        BentoNode lastKnownPositionResponse = new BentoNode("LastKnownPositionResponse");
        Ecn4Util.buildErrorBento(inCause, lastKnownPositionResponse);
        // The envelope id 7 matches the one process answers with.
        BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(lastKnownPositionResponse, 7);
        return errorEnvelope;
    }

    private void updateLocation(@NotNull final Che inChe, @NotNull final String inLastKnownPosition) {
        CheHandler cheHandler = new CheHandler(getContext());
        final ICheECStateMapper cheECStateMapper = getContext().getCheECStateMapper();
        ActionResult<Void> actionResult = new AbstractWriteAction<Void>(getContext()) {

            @Override
            protected void run(ActionResult<Void> inResult) {
                final WorkAssignment workAssignment = inChe.getCurrentWorkAssignment(LastKnownPositionRequestProcessor.this.getContext());

                // The update is skipped only when the CHE is in job step mode and has a current
                // work assignment. In every other case, including a null assignment, the location
                // is applied and the CHE's EC state is written through the mapper.
                if (CheKind.isInJobStepMode(inChe.getCheKind()) && workAssignment != null) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Skipped to update last known position to >%s<, Since %s is in Job Step mode and it has %s",
                                inLastKnownPosition, inChe.toLogString(), workAssignment.toLogString()));
                    }
                } else {
                    cheHandler.applyLocationUpdate(inChe, workAssignment, inLastKnownPosition);
                    cheECStateMapper.update(inChe.getCheECState());
                }
            }
        }.execute();

        // Rethrowing makes a failure inside the action reach handleRequest's catch, which turns it
        // into an error response rather than a success.
        actionResult.throwExceptionIfExists();
    }


    private static final Logger LOGGER = Logger.getLogger(LastKnownPositionRequestProcessor.class);
}
