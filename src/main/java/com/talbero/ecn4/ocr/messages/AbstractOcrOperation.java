/*
 * Holds the fields every OCR operation message shares. The event time is fixed at construction,
 * while a crane and a vessel reference may be set later by subclass builders through the protected
 * setters. The toString here prints all three, but the subclasses in this package override it.
 */
package com.talbero.ecn4.ocr.messages;

import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.ILogable;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract representation of any Container operation . This class can
 * define common attributes of ocr operations such as crane id , vessel id, etc.
 *
 */
public abstract class AbstractOcrOperation implements ILogable
{
    @NotNull
    private final String _eventTime;

    /**
     * Not set by the constructor; it holds null until crane(CheNaturalKey) is called.
     */
    @NotNull
    private CheNaturalKey _crane;

    @Nullable
    private   String _eventVesselRef;

    protected AbstractOcrOperation(@NotNull String inEventTime, @Nullable String inEventVesselRef)
    {
        _eventTime = inEventTime;
        _eventVesselRef = inEventVesselRef;
    }

    @NotNull
    public String eventTime()
    {
        return _eventTime;
    }

    @Nullable
    public String eventVesselRef()
    {
        return _eventVesselRef;
    }

    @NotNull
    public CheNaturalKey crane()
    {
        return _crane;
    }

    protected void crane(@NotNull CheNaturalKey inCrane)
    {
        _crane = inCrane;
    }
    protected void eventVesselRef(@Nullable String inEventVesselRef)
    {
        _eventVesselRef = inEventVesselRef;
    }

    @Override
    public String toString()
    {
        return new ToStringBuilder(this)
                .append("_eventTime", _eventTime)
                .append("_eventVesselRef", _eventVesselRef)
                .append("_crane", _crane)
                .toString();
    }
}
