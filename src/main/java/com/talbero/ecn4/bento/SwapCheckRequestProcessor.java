/*
 * Handles a swap-check request for a CHE and answers with a SwapCheckResponse node that carries a
 * result code. process reads the request from the envelope, builds the response in handleRequest,
 * and wraps it with message id 4, which is the same id getMessageId reports. handleRequest reads
 * the CHE key and cheId, then calls checkForSwap. checkForSwap fetches the CHE's current work
 * assignment in a read action and passes the value produced by replicate to SwapOperations for the
 * swap check. Any failure becomes result -1 with an error message, and success becomes result 0.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.SwapOperations;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.util.Ecn4Util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

/**
 * {@link IBentoRequestProcessor} implementation for checking and handling container swap against a work assignment
 */
public final class SwapCheckRequestProcessor extends AbstractRequestProcessor {


    public SwapCheckRequestProcessor(IEcn4Context inContext){
        super(inContext);
    }

    @Override
    int getMessageId() {
      return 4;
    }

    @Override
    @NotNull
    public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {
        // The MDC entry tags log lines with the processor name while the request is handled. The
        // finally block removes it even when building the response throws.
        MDC.put("ThreadNameDetail", "SwapCheckRequestProcessor");
        LOGGER.info("Processing swap check request...");
        try {
            BentoNode requestNode = inRequestEnvelope.getMessage();
            BentoNode responseNode =  handleRequest(requestNode);
            BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 4);
            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    @NotNull
    private BentoNode handleRequest(@NotNull BentoNode inRequestNode) {

        BentoNode swapResponse = new BentoNode(SWAP_CHECK_RESPONSE);


        try  
        {
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
            short cheId = inRequestNode.getShort("cheId");

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("CHE natural key: " + cheNaturalKey);
                LOGGER.debug("CHE unique ref id: " + cheId);
            }

            swapResponse.addShort("cheId", cheId);

            try{
              checkForSwap(cheNaturalKey);
            }
            catch(Throwable t){
              // The message falls back to the throwable's toString when getMessage is null, so the
              // response always carries some description, for example the exception class name.
              LOGGER.error("Error while checking for swap for che >"+cheNaturalKey+"<: "+StringUtils.defaultString(t.getMessage()!=null?t.getMessage():t.toString()));
                swapResponse.addInteger("result", -1);
                swapResponse.addString("error-message", StringUtils.defaultString(t.getMessage()!=null?t.getMessage():t.toString()));
                return swapResponse;
            }
        }
        catch (Throwable t) {

            LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", t), t);

            swapResponse.addInteger("result", -1);
            swapResponse.addString("error-message", StringUtils.defaultString(t.getMessage()!=null?t.getMessage():t.toString()));

            return swapResponse;
        }

        swapResponse.addInteger("result", 0);
        LOGGER.info("...successfully processed swap check request");

        return swapResponse;

    }

    /**
     * Runs the lookup in a read action and the swap check after that action has finished. The
     * action fails with IllegalArgumentException when the CHE is unknown or has no current work
     * assignment. throwExceptionIfExists is called before the result value is used.
     */
    public void checkForSwap(@NotNull final CheNaturalKey inCheNaturalKey) {

        // Puts the same MDC key that process sets, now with the CHE key appended, and the finally
        // block removes that key.
        MDC.put("ThreadNameDetail", "SwapCheckRequestProcessor - " + inCheNaturalKey.value());
        try {
            AbstractAction<WorkAssignment> action = new AbstractReadAction<WorkAssignment>(getContext()) {

                @Override
                protected void run(ActionResult<WorkAssignment> inResult) {
                    CheHandler cheHandler = new CheHandler(SwapCheckRequestProcessor.this.getContext());
                    Che che = cheHandler.getCheByNaturalKey(inCheNaturalKey);
                    if (che == null) {
                        throw new IllegalArgumentException("No che found with natural key >" + inCheNaturalKey + "<");
                    }
                    WorkAssignment currentWorkAssignment = che.getCurrentWorkAssignment(SwapCheckRequestProcessor.this.getContext());
                    if (currentWorkAssignment == null) {
                        throw new IllegalArgumentException("No current work assignment associated with che >" + inCheNaturalKey + "<");
                    }
                    // The action's result is the value replicate(0) returns, cast back to
                    // WorkAssignment. The swap check below receives that value, not the instance
                    // read inside the action.
                    inResult.setResultValue((WorkAssignment) currentWorkAssignment.replicate(0));
                }
            };

            ActionResult<WorkAssignment> actionResult = action.execute();
            actionResult.throwExceptionIfExists();

            WorkAssignment workAssignment = actionResult.getResultValue();
            assert(workAssignment!=null);

            SwapOperations swpOperations = new SwapOperations(getContext());
            swpOperations.checkForWorkAssignmentSwapAtShipNoLaneChangeIfLaneKnown(workAssignment);
        }
        finally {
            MDC.remove("ThreadNameDetail");
        }
    }


     /**
     * Returns a new {@link BentoNodeEnvelope} response based on the specified error.
     *
     * @param inCause error
     * @return a new {@link BentoNodeEnvelope} response based on the specified error.
     */
    @Override
    @NotNull
    public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {
        // Builds the same error shape as handleRequest, with result -1 and the message or toString
        // of the cause, in an envelope with message id 4.
        BentoNode swapResponse = new BentoNode(SWAP_CHECK_RESPONSE);


        swapResponse.addInteger("result", -1);
        swapResponse.addString("error-message", StringUtils.defaultString(inCause.getMessage()!=null?inCause.getMessage():inCause.toString()));

        BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(swapResponse, 4);
        return errorEnvelope;
    }

    static final String SWAP_CHECK_REQUEST = "SwapCheckRequest";

    static final String SWAP_CHECK_RESPONSE = "SwapCheckResponse";

    private final static Logger LOGGER = Logger.getLogger(SwapCheckRequestProcessor.class);

}
