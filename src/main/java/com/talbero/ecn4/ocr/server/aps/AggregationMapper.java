package com.talbero.ecn4.ocr.server.aps;

import com.talbero.ecn4.beans.OCREventMessage;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleMessage;
import org.mule.api.routing.MessageInfoMapping;

/**
 * Extracts the correlation id and message id from an incoming Mule message. This is used by the aggregator
 * to determine which incoming events should be aggregated.
 *
 */
public final class AggregationMapper implements MessageInfoMapping {

    /**
     * The transaction id is the correlation key, so every event sharing a tranid lands in the same
     * aggregation group. Any payload that is not an OCREventMessage is rejected rather than given
     * a null group.
     */
    public String getCorrelationId(@NotNull MuleMessage inMessage) {
        Object objectPayload = inMessage.getPayload();
        if (!(objectPayload instanceof OCREventMessage)) {
            throw new IllegalArgumentException(String.format("payload >%s< is not an OCR message", objectPayload));
        }

        OCREventMessage payload = (OCREventMessage) inMessage.getPayload();
        String transactionId = payload.getTranid();
        return transactionId;
    }

    /**
     * Same type check as the correlation id; the message id identifies a single event within its
     * transaction group.
     */
    public String getMessageId(@NotNull MuleMessage inMessage) {
        Object objectPayload = inMessage.getPayload();
        if (!(objectPayload instanceof OCREventMessage)) {
            throw new IllegalArgumentException(String.format("payload >%s< is not an OCR message", objectPayload));
        }

        OCREventMessage payload = (OCREventMessage) objectPayload;
        String messageId = payload.getMsgid();
        return messageId;
    }
}
