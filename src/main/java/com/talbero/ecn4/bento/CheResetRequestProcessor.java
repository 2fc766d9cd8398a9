package com.talbero.ecn4.bento;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4Util;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

/**
 * This class provides handler for Che Reset Requests.
 */
public final class CheResetRequestProcessor extends AbstractRequestProcessor {

    public static final String CHE_RESET_REQUEST = "CheResetRequest";
    public static final String CHE_RESET_RESPONSE = "CheResetResponse";
    public static final String CHE_RESET_STYLE = "cheResetStyle";

    public CheResetRequestProcessor(
        @NotNull final IEcn4Context inContext) {
        super(inContext);
    }

    @Override
    int getMessageId() {
        // This id must stay equal to the one passed to fromMessage in process and
        // getErrorResponse.
        return 2;
    }

    @Override
    @NotNull
    public BentoNodeEnvelope process(final @NotNull BentoNodeEnvelope inRequestEnvelope) {
        // The finally block clears this key even when handleRequest throws, so a pooled thread
        // does not carry it into the next request.
        MDC.put("ThreadNameDetail", "CheResetRequestProcessor");
        LOGGER.info("Processing che reset request...");
        try {
            // get the payload (BENTO node) from the envelope.
            BentoNode requestNode = inRequestEnvelope.getMessage();

            // construct response node
            BentoNode responseNode = handleRequest(requestNode);

            //construct the response envelope.
            BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 2);
            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    /**
     * construct che reset response message from the Che reset request message.
     *
     * @return a Bento node with {@link #CHE_RESET_RESPONSE} as root tag.
     */
    private @NotNull BentoNode handleRequest(final @NotNull BentoNode inRequestNode) {

        //construct the response node
        BentoNode resetResponse = new BentoNode(CHE_RESET_RESPONSE);
        // Any exception while reading the request, such as a missing cheNaturalKey or cheId or an
        // unknown reset style, ends here. The response is then filled by buildErrorBento.
        try {
            //get che natural key and id from the request
            CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
            short cheId = inRequestNode.getShort("cheId");
            short resetStyle = inRequestNode.getShort(CHE_RESET_STYLE);
            // A short with no matching style throws before the CHE is looked up.
            CheResetStyle cheResetStyle = CheResetStyle.valueOf(resetStyle);

            //get Che using key.
            CheHandler cheHandler = new CheHandler(getContext());
            // The CHE is looked up again inside resetChe. This instance is used only for the
            // ignored-kind check.
            Che che = cheHandler.getChe(cheNaturalKey);

            //We don't allow reset of a CHE whose kind is ignored by ECN4.
            if (CheKind.isCheIgnoredByEcn4(che.getCheKind(), getContext())) {
                resetResponse.addShort("cheId", cheId);
                //set response status to failure.
                resetResponse.addInteger("result", -1);
                //set detailed problem info.
                resetResponse.addString("error-message",
                    "Cannot reset Automated equipment when EmptyAemsServiceBuilder configured");
                return resetResponse;
            }

            // A missing field defaults to "", which leads to an empty key list and a reset with no
            // work instructions to restore.
            String pkeysCsv = inRequestNode.getString("workInstructionPKey", "");
            List<IKeyHolder<WorkInstruction>> wiKeyHolders;
            if (pkeysCsv != null && !pkeysCsv.isEmpty()) {
                // Lists.transform returns a lazy view, so each key is parsed only when the list is
                // read inside resetChe. A non-numeric entry such as " 13" or the empty middle
                // entry of "12,,13" therefore throws NumberFormatException there. The inner catch
                // turns it into result -1 with cheId set. split drops trailing empty entries, so
                // "12,13," yields two keys.
                List<String> pkeyStrings = Arrays.asList(pkeysCsv.split(","));
                wiKeyHolders = Lists.transform(pkeyStrings, new Function<String, IKeyHolder<WorkInstruction>>() {
                    @Override
                    public IKeyHolder<WorkInstruction> apply(@NotNull final String inPkeyString) {
                        return WorkInstructionKeyHolder.get(Long.parseLong(inPkeyString));
                    }
                });
            } else {
                wiKeyHolders = Collections.emptyList();
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("CHE >%s< id %d with reset style %s", cheNaturalKey, cheId, cheResetStyle));
            }
            // add che id to the response
            resetResponse.addShort("cheId", cheId);
            //reset CHe
            try {
                // Failures from the reset itself are answered here with cheId already in the
                // response. Failures before this point go to the outer catch, and those responses
                // get no cheId.
                resetChe(cheNaturalKey, cheResetStyle, wiKeyHolders);
            } catch (Exception e) {
                LOGGER.error("Error while resetting CHE >" + cheNaturalKey + "<: "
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
            //error in processing request..
            LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", e), e);
            Ecn4Util.buildErrorBento(e, resetResponse);
            return resetResponse;
        }
        //set response status to success.
        resetResponse.addInteger("result", 0);
        LOGGER.info("...successfully processed che reset request"); 
        return resetResponse;
    }

    /**
     * Resets the passed in CHE given the natural key.
     *
     * @param inCheNaturalKey the che id to reset.
     * @param inResetStyle the reset style to use.
     * @param inKeyHolders wi key holders for work instructions to restore
     * @throws com.talbero.ecn4.Ecn4Exception an exception if reset fails.
     */
    public void resetChe(@NotNull final CheNaturalKey inCheNaturalKey,
                         @NotNull final CheResetStyle inResetStyle,
                         @NotNull final List<IKeyHolder<WorkInstruction>> inKeyHolders) throws Ecn4Exception {
        // This replaces the detail set in process, and the finally block removes it. Logging in
        // handleRequest after the reset therefore runs without ThreadNameDetail.
        MDC.put("ThreadNameDetail", "CheResetRequestProcessor" + " - " + inCheNaturalKey.value());
        
        try {
            // The CHE is fetched by key here, so resetChe can also be called on its own without
            // handleRequest.
            CheHandler cheHandler = new CheHandler(getContext());
            Che che = cheHandler.getChe(inCheNaturalKey);
            EcOperations ecOperations = new EcOperations(getContext());
            ecOperations.resetCheAndSetBypass(che, inResetStyle, inKeyHolders);
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    @Override
    @NotNull
    public BentoNodeEnvelope getErrorResponse(final @NotNull Throwable inCause) {
        // construct response message
        BentoNode resetResponse = new BentoNode(CHE_RESET_RESPONSE);
        // set response status as failure.
        resetResponse.addInteger("result", -1);
        // set detail problem description
        resetResponse.addString("error-message",
            StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));
        BentoNodeEnvelope errorEnvelope =
            BentoNodeEnvelope.fromMessage(resetResponse, 2);
        return errorEnvelope;
    }

    private static final Logger LOGGER = Logger.getLogger(CheResetRequestProcessor.class);
}
