/*
 * Buffers incoming APS OCR events by correlation group. When the newest event in a group is a CODA
 * with no ghost id, or any CODX, the group's payloads are merged into one OcrEventWrapper and sent
 * on as a single Mule event. initialise installs a CorrectionEventCorrelator driven by the inner
 * callback. The correlator asks shouldAggregateEvents whether a group is complete and then calls
 * aggregateEvents through the callback. Timeout settings are copied onto the correlator before its
 * monitor starts, and eventCorrelator() returns that correlator with its concrete type.
 */
package com.talbero.ecn4.ocr.server.aps;

import com.google.common.collect.Iterators;
import com.talbero.ecn4.beans.CODA;
import com.talbero.ecn4.beans.CODX;
import com.talbero.ecn4.beans.CraneContainerScanElemType;
import com.talbero.ecn4.beans.CraneMMScanElemType;
import com.talbero.ecn4.beans.OCREventMessage;
import com.talbero.ecn4.ocr.messages.OcrEventWrapper;
import com.talbero.ecn4.ocr.messages.aps.MessageUtils;

import java.util.List;

import javax.resource.spi.work.WorkException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.DefaultMessageCollection;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.service.Service;
import org.mule.routing.AbstractCorrelationAggregator;
import org.mule.routing.AggregationException;
import org.mule.routing.EventGroup;
import org.mule.routing.correlation.CollectionCorrelatorCallback;
import org.mule.routing.correlation.EventCorrelatorCallback;

/**
 * Mule aggregator responsible for buffering the incoming APS events and triggering the mule flow when an end event is
 * encountered.
 *
 */
public final class ApsAggregator extends AbstractCorrelationAggregator {

    private static final Logger LOGGER = Logger.getLogger(ApsAggregator.class);

    @Override
    protected EventCorrelatorCallback getCorrelatorCallback(MuleContext inMuleContext) {
        // A new callback is created on each call and bound to this aggregator instance, so merging
        // always runs through the outer aggregateEvents.
        return new CustomCorrelatorCallback(inMuleContext);
    }

    @Override
    public void initialise() throws InitialisationException {
        // The flow construct's mapping is used only when none was configured explicitly.
        if (messageInfoMapping == null) {
            messageInfoMapping = this.flowConstruct.getMessageInfoMapping();
        }

        // The default correlator is replaced by CorrectionEventCorrelator, and
        // getCorrelatorCallback supplies the completion and merge logic it relies on.
        eventCorrelator = new CorrectionEventCorrelator(getCorrelatorCallback(muleContext), next, messageInfoMapping,
                muleContext);
        if (flowConstruct instanceof Service) {
            Service service = (Service) flowConstruct;
            // The service's fail-on-timeout setting overrides the local one only when this
            // aggregator is one of the service's async reply processors.
            if (service.getAsyncReplyMessageSource().getMessageProcessors().contains(this)) {
                boolean failOnTimeout = service.getAsyncReplyMessageSource().isFailOnTimeout();
                setFailOnTimeout(failOnTimeout);
            }
        }
        // The timeout and fail flag are pushed to the correlator before the monitor is enabled, so
        // the monitor starts with the final values.
        final long timeout = getTimeout();
        eventCorrelator.setTimeout(timeout);
        eventCorrelator.setFailOnTimeout(isFailOnTimeout());

        // With a zero timeout, no timeout monitor is started.
        if (timeout != 0) {
            try {
                eventCorrelator.enableTimeoutMonitor();
            } catch (WorkException workEx) {
                // A failure to schedule the monitor is wrapped so that initialisation itself
                // fails.
                throw new InitialisationException(workEx, this);
            }
        }
    }

    @Override
    protected MuleEvent aggregateEvents(@NotNull EventGroup inEvents) {
        MuleEvent messageCollectionEvent = inEvents.getMessageCollectionEvent();
        MuleMessage message = messageCollectionEvent.getMessage();

        OcrEventWrapper.Builder builder = OcrEventWrapper.builder();
        // This assumes the collection event carries a DefaultMessageCollection, and the loop casts
        // every payload to OCREventMessage, so any other type throws ClassCastException.
        Object[] muleMessageList = ((DefaultMessageCollection) message).getPayloadsAsArray();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Aggregating events...");
        }
        for (Object muleMessage : muleMessageList) {
            OCREventMessage ocrEvent = (OCREventMessage) muleMessage;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("[APS] aggregating event >%s< with transaction Id >%s<",
                        ocrEvent, ocrEvent.getTranid()));
            }
            // Each event is added in array order to the single shared builder, so three buffered
            // events produce one wrapper built from all three.
            MessageUtils.buildEventWrapper(ocrEvent, builder);
        }
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Successfully aggregated events");
        }
        OcrEventWrapper eventWrapper = builder.build();
        DefaultMuleMessage muleMessage = new DefaultMuleMessage(eventWrapper, muleContext);
        // The collection event is passed as the source of the remaining event state for the new
        // event.
        return new DefaultMuleEvent(muleMessage, messageCollectionEvent);
    }

    private class CustomCorrelatorCallback extends CollectionCorrelatorCallback {

        CustomCorrelatorCallback(MuleContext inMuleContext) {
            super(inMuleContext);
        }

        @Override
        public MuleEvent aggregateEvents(EventGroup inEvents) throws AggregationException {
            return ApsAggregator.this.aggregateEvents(inEvents);
        }

        @Override
        public boolean shouldAggregateEvents(EventGroup inEvents) {
            // Only the most recently added event is inspected. Iterators.getLast throws
            // NoSuchElementException if the group is empty.
            MuleEvent lastAggregatedEvent = Iterators.getLast(inEvents.iterator());
            MuleMessage message = lastAggregatedEvent.getMessage();
            if (message != null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("...deciding to aggregate event >%s<", lastAggregatedEvent.getMessage()));
                }

                // This cast throws if the payload is not an OCREventMessage.
                OCREventMessage ocrMessage = (OCREventMessage) message.getPayload();

                if (ocrMessage instanceof CODA) {   // a message which marks the end of an aggregation session
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...received aggregation trigger event >%s< with transacion Id >%s<",
                                ocrMessage, ocrMessage.getTranid()));
                    }
                    // A CODA normally closes the group, but one that carries a ghost id returns
                    // false, so the group stays open and keeps buffering.
                    boolean ghostIdExists = doesGhostIdExist((CODA) ocrMessage);
                    if (ghostIdExists) {
                        if (LOGGER.isInfoEnabled()) {
                            LOGGER.info(
                                    String.format("...CODA message with tranaction Id >%s< contained a ghostId",
                                            ocrMessage.getTranid()));
                        }
                    }
                    return !ghostIdExists;

                } else if (ocrMessage instanceof CODX) { // CODX message
                    if (LOGGER.isInfoEnabled()) {
                        LOGGER.info(String.format("...received correction event >%s< with transacion Id >%s<",
                                ocrMessage, ocrMessage.getTranid()));
                    }
                    // A CODX always triggers aggregation straight away, whatever else is in the
                    // group.
                    return true;
                }
            } else {
                LOGGER.error(String.format("Unexpected Error: Mule Event >%s< does not contain a message",
                        lastAggregatedEvent));
            }
            // Any other payload type, and a null message, leave the group open.
            return false;
        }
    }

    /**
     * The method returns true at the first non-blank ghost id found in any container or
     * match-maker scan of any spreader. A ghost id of only spaces counts as blank, and empty lists
     * give false.
     */
    private boolean doesGhostIdExist(@NotNull CODA inCoda) {
        List<CODA.Spreader> spreaders = inCoda.getSpreader();
        for (CODA.Spreader spreader : spreaders) {
            List<CraneContainerScanElemType> containers = spreader.getContainer();
            for (CraneContainerScanElemType craneContainerScan : containers) {
                String ghostID = craneContainerScan.getGhostID();
                if (!StringUtils.isBlank(ghostID)) {
                    return true;
                }
            }
            List<CraneMMScanElemType> matchMakers = spreader.getMatchMaker();
            for (CraneMMScanElemType matchMaker : matchMakers) {
                String ghostID = matchMaker.getGhostID();
                if (!StringUtils.isBlank(ghostID)) {
                    return true;
                }
            }
        }
        return false;
    }

    @NotNull
    public CorrectionEventCorrelator eventCorrelator() {
        // The cast holds once initialise has installed the CorrectionEventCorrelator.
        return (CorrectionEventCorrelator) eventCorrelator;
    }
}
