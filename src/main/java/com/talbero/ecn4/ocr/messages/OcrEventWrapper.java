/*
 * Groups CEDA, CODM, CODC, CODA and CODX events that share one transaction id. Builder takes
 * events one by one and checks each event's getTranid against the id taken from the first
 * non-blank one. On a mismatch it throws IllegalArgumentException without storing that event. CEDA
 * and CODC events accumulate in lists, while for the other three a later call replaces the earlier
 * event. build returns the builder's single instance, which later builder calls keep changing.
 */
package com.talbero.ecn4.ocr.messages;

import com.google.common.collect.Lists;
import com.talbero.ecn4.beans.CEDA;
import com.talbero.ecn4.beans.CODA;
import com.talbero.ecn4.beans.CODC;
import com.talbero.ecn4.beans.CODM;
import com.talbero.ecn4.beans.CODX;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * group of events contributing to ocr operations.
 *
 */
public final class OcrEventWrapper
{
    /**
     * Kept in arrival order; the getter hands back an ArrayList copy, so callers cannot change the
     * wrapper through it.
     */
    @NotNull
    private final List<CEDA> _spreaderStatesStatus = new LinkedList<CEDA>();
    @Nullable
    private CODM _craneToCheHandOffEvent;
    @NotNull
    private final List<CODC> _craneContainerImageEvents = new LinkedList<CODC>();
    @Nullable
    private CODA _craneMovementEvent;
    @Nullable
    private CODX _correctionEvent;

    /**
     * Null until the first event arrives, which is why the getter is marked Nullable.
     */
    @NotNull
    private String _transactionId;


    private OcrEventWrapper()
    {

    }

    @NotNull
    public List<CEDA> spreaderStatesStatus()
    {
        return Lists.newArrayList(_spreaderStatesStatus);
    }

    private void spreaderStateStatus(@NotNull CEDA inSpreaderStateStatus)
    {
        _spreaderStatesStatus.add(inSpreaderStateStatus);
    }

    @Nullable
    public CODM craneToCheHandOffEvent()
    {
        return _craneToCheHandOffEvent;
    }

    private void craneToCheHandOffEvent(@NotNull CODM inCraneToCheHandOffEvent)
    {
        // Overwrites any earlier hand-off event; the movement and correction setters behave the
        // same way.
        _craneToCheHandOffEvent = inCraneToCheHandOffEvent;
    }

    @NotNull
    public List<CODC> craneContainerImageEvents()
    {
        return Lists.newArrayList(_craneContainerImageEvents);
    }

    private void craneContainerImageEvent(@NotNull CODC inCraneContainerImageEvent)
    {
        _craneContainerImageEvents.add(inCraneContainerImageEvent);
    }

    @Nullable
    public CODA craneMovementEvent()
    {
        return _craneMovementEvent;
    }

    private void craneMovementEvent(@NotNull CODA inCraneMovementEvent)
    {
        _craneMovementEvent = inCraneMovementEvent;
    }

    @Nullable
    public CODX correctionEvent()
    {
        return _correctionEvent;
    }

    private void correctionEvent(@NotNull CODX inCorrectionEvent)
    {
        _correctionEvent = inCorrectionEvent;
    }

    @Nullable
    public String transactionId()
    {
        return _transactionId;
    }


    private void transactionId(@NotNull String inTransactionId)
    {
        _transactionId = inTransactionId;
    }

    @NotNull
    public static Builder builder()
    {
        return new Builder();
    }

    @Override
    public String toString()
    {

        // Leaves out the transaction id.
        return new ToStringBuilder(this)
                .append("_craneContainerImageEvents", _craneContainerImageEvents)
                .append("_spreaderStateStatus", _spreaderStatesStatus)
                .append("_craneToCheHandOffEvent", _craneToCheHandOffEvent)
                .append("_craneMovementEvent", _craneMovementEvent)
                .append("_correctionEvent", _correctionEvent)
                .toString();
    }

    /**
     * Every public method stamps or checks the transaction id before storing the event, so the
     * built wrapper never holds events with two different non-blank ids.
     */
    public static class Builder
    {
        @NotNull
        private final OcrEventWrapper _eventWrapper;

        public Builder()
        {
            _eventWrapper = new OcrEventWrapper();
        }

        public void spreaderStateStatus(@NotNull CEDA inSpreaderStateStatus)
        {
            setAndValidateTransactionId(inSpreaderStateStatus.getTranid());
            _eventWrapper.spreaderStateStatus(inSpreaderStateStatus);
        }

        public void craneToCheHandOffEvent(@NotNull CODM inCraneToCheHandOffEvent)
        {
            setAndValidateTransactionId(inCraneToCheHandOffEvent.getTranid());
            _eventWrapper.craneToCheHandOffEvent(inCraneToCheHandOffEvent);
        }

        public void craneContainerImageEvent(@NotNull CODC inCraneContainerImageEvent)
        {
            setAndValidateTransactionId(inCraneContainerImageEvent.getTranid());
            _eventWrapper.craneContainerImageEvent(inCraneContainerImageEvent);
        }

        public void craneMovementEvent(@NotNull CODA inCraneMovementEvent)
        {
            setAndValidateTransactionId(inCraneMovementEvent.getTranid());
            _eventWrapper.craneMovementEvent(inCraneMovementEvent);
        }

        public void correctionEvent(@NotNull CODX inCorrectionEvent)
        {
            setAndValidateTransactionId(inCorrectionEvent.getTranid());
            _eventWrapper.correctionEvent(inCorrectionEvent);
        }

        @NotNull
        public OcrEventWrapper build()
        {
            return _eventWrapper;
        }

        /**
         * Example: a first event with id "T1" finds the wrapper id blank, stores "T1" and passes.
         * A later "T1" passes, while "T2" fails the equals check and throws with the group so far
         * in the message. A blank id stored first is replaced by the next event's id. A null id
         * ends in a NullPointerException at equals.
         */
        private void setAndValidateTransactionId(@NotNull String inTransactionId)
        {
            if (StringUtils.isBlank(_eventWrapper.transactionId()))
            {
                _eventWrapper.transactionId(inTransactionId);
            }
            if (!inTransactionId.equals(_eventWrapper.transactionId()))
            {
                throw new IllegalArgumentException(String.format("transacion id >%s< does not belong to the event group >%s<", inTransactionId, _eventWrapper.toString()));
            }
        }
    }
}
