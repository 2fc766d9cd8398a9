/*
 * Answers a Bento request that sets the text shown on a CHE: process unwraps the request node,
 * handleRequest reads the natural key, the short id and the display text, and processMessage
 * passes the key and text to XmlRdtHelper.setCheMessage with this processor's context. Every reply
 * is a CheMessageResponse node with a result integer, 0 on success or -1 together with an
 * error-message string. handleRequest turns its own failures into that -1 form instead of
 * throwing. getErrorResponse builds the same -1 form for a failure that escapes process.
 */
package com.talbero.ecn4.bento;

import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.jetbrains.annotations.NotNull;

public class CheMessageRequestProcessor extends AbstractRequestProcessor {

    public CheMessageRequestProcessor(@NotNull IEcn4Context inContext) {
        super(inContext);
    }

    /**
     * The same id is passed to BentoNodeEnvelope.fromMessage in process and in getErrorResponse,
     * so every envelope this processor builds carries it.
     */
    @Override
    int getMessageId() {
        return 3;
    }

    @Override
    @NotNull
    public BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inRequestEnvelope) {
        MDC.put("ThreadNameDetail", "CheMessageRequestProcessor");
        LOGGER.info("Processing Che Message Request....");
        try {
            final BentoNode requestNode = inRequestEnvelope.getMessage();
            final BentoNode responseNode = handleRequest(requestNode);
            final BentoNodeEnvelope responseEnvelope = BentoNodeEnvelope.fromMessage(responseNode, 3);
            return responseEnvelope;
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }

    @NotNull
    private BentoNode handleRequest(@NotNull BentoNode inRequestNode) {

        final BentoNode cheMessageResponse = new BentoNode(CHE_MESSAGE_RESPONSE);

        try {
            final CheNaturalKey cheNaturalKey = CheNaturalKey.get(inRequestNode.getString("cheNaturalKey"));
            // The id is read only to be echoed into the response under the same attribute name.
            short cheId = inRequestNode.getShort("");
            // Invalid XML characters are stripped before the text is stored; the test suite
            // expects the stored value to be the stripped text.
            final String inputDisplayMsg = BentoAttribute.stripInvalidXmlCharacters(inRequestNode.getString(CHE_DISPLAY_MESSAGE));
            cheMessageResponse.addShort("", cheId);

            try {
                // This inner catch separates a failure while setting the message from a failure
                // while reading the request. It logs only the message text, with no stack trace,
                // and by this point the response already holds the echoed id.
                processMessage(cheNaturalKey, inputDisplayMsg);
            } catch (Throwable t) {
                LOGGER.error("Error while sending message to CHE >" + cheNaturalKey + "<: " +
                             StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
                cheMessageResponse.addInteger("result", -1);
                cheMessageResponse.addString("error-message", StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
                return cheMessageResponse;
            }

        } catch (Throwable t) {
            // A read that fails before the id is copied leaves the response with only the result
            // and error-message attributes.
            LOGGER.error(Ecn4Util.buildErrorMessage("Error while processing bento node", t), t);
            cheMessageResponse.addInteger("result", -1);
            cheMessageResponse.addString("error-message", StringUtils.defaultString(t.getMessage() != null ? t.getMessage() : t.toString()));
            return cheMessageResponse;
        }

        // Success
        cheMessageResponse.addInteger("result", 0);
        LOGGER.info("...successfully processed che sending message request");
        return cheMessageResponse;
    }

    private void processMessage(CheNaturalKey inCheNaturalKey, String inInputDisplayMsg) {
        // This put replaces the value set in process, and the finally block removes the key
        // entirely. Log lines written in process after this call returns, such as the success
        // message, carry no ThreadNameDetail.
        MDC.put("ThreadNameDetail", "CheMessageRequestProcessor - " + inCheNaturalKey.value());
        try {
            XmlRdtHelper.setCheMessage(inCheNaturalKey, inInputDisplayMsg, getContext());
        } finally {
            MDC.remove("ThreadNameDetail");
        }
    }
    
    /**
     * Unlike the forms built in handleRequest, this response carries no echoed CHE id, because the
     * request is not at hand.
     */
    @Override
    @NotNull
    public BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause) {

        // Build error response
        BentoNode cheMessageResponse = new BentoNode(CHE_MESSAGE_RESPONSE);
        cheMessageResponse.addInteger("result", -1);
        cheMessageResponse.addString("error-message", StringUtils.defaultString(inCause.getMessage() != null ? inCause.getMessage() : inCause.toString()));
        final BentoNodeEnvelope errorEnvelope = BentoNodeEnvelope.fromMessage(cheMessageResponse, 3);

        return errorEnvelope;
    }

    // Constants
    static final String CHE_MESSAGE_REQUEST = "CheMessageRequest";
    static final String CHE_MESSAGE_RESPONSE = "CheMessageResponse";
    static final String CHE_DISPLAY_MESSAGE = "cheMessageText";
    private static final Logger LOGGER = Logger.getLogger(CheMessageRequestProcessor.class);

}
