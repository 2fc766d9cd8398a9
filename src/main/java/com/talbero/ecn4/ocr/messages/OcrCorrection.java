/*
 * Collects correction entries reported by OCR under one event time. Builder creates the operation,
 * and addCorrection appends one Correction per call in call order. build returns that same
 * instance, so entries added after build still show up in it. Each Correction pairs a ghost id and
 * its value with a CorrectionType and, optionally, the load or discharge operation it refers to.
 * The builder sets neither crane nor vessel reference, so both stay unset.
 */
package com.talbero.ecn4.ocr.messages;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container Correction operation from Ocr
 */
public final class OcrCorrection extends AbstractOcrOperation
{
    public enum CorrectionType
    {
        CONTAINER,
        MATCH_MAKER
    }

    @NotNull
    private final List<Correction> _corrections = new ArrayList<Correction>();

    /**
     * Passes a null vessel reference; this is the constructor Builder uses.
     */
    private OcrCorrection(@NotNull String inEventTime)
    {
        this(inEventTime, null);
    }

    private OcrCorrection(@NotNull String inEventTime, @Nullable String inEventVesselRef)
    {
        super(inEventTime, inEventVesselRef);
    }

    @NotNull
    public List<Correction> corrections()
    {
        // Returns an immutable snapshot, so callers cannot add entries and later additions do not
        // appear in it.
        return ImmutableList.copyOf(_corrections);
    }

    private void correction(@NotNull Correction inCorrection)
    {
        _corrections.add(inCorrection);
    }

    @NotNull
    public static Builder builder(@NotNull String inEventTime)
    {
        return new Builder(inEventTime);
    }

    @Override
    @NotNull
    public String toLogString()
    {
        return toString();
    }

    @Override
    public String toString()
    {
        // Prints only the corrections; event time and crane from the base class are left out.
        return new ToStringBuilder(this)
                .append("_corrections", _corrections)
                .toString();
    }


    public static final class Correction
    {
        @NotNull
        private final String _ghostId;

        @NotNull
        private final String _ghostIdValue;

        @NotNull
        private final CorrectionType _type;

        /**
         * Load and discharge are independent and both may be null; nothing checks them against the
         * type.
         */
        @Nullable
        private final OcrVesselLoad _vesselLoad;

        @Nullable
        private final OcrVesselDischarge _vesselDischarge;

        /**
         * Package-private; in this file only Builder.addCorrection calls it.
         */
        @NotNull
        static Correction create(@NotNull String inGhostId, @NotNull String inGhostIdValue, @NotNull CorrectionType inType, @Nullable OcrVesselLoad inOcrVesselLoad, @Nullable OcrVesselDischarge inVesselDischarge)
        {
            return new Correction(inGhostId, inGhostIdValue, inType, inOcrVesselLoad, inVesselDischarge);
        }

        private Correction(@NotNull String inGhostId, @NotNull String inGhostIdValue, @NotNull CorrectionType inType, @Nullable OcrVesselLoad inOcrVesselLoad, @Nullable OcrVesselDischarge inVesselDischarge)
        {
            _ghostId = inGhostId;
            _ghostIdValue = inGhostIdValue;
            _type = inType;
            _vesselLoad = inOcrVesselLoad;
            _vesselDischarge = inVesselDischarge;
        }

        @NotNull
        public String ghostId()
        {
            return _ghostId;
        }

        @NotNull
        public String ghostIdValue()
        {
            return _ghostIdValue;
        }

        @NotNull
        public CorrectionType type()
        {
            return _type;
        }

        @Nullable
        public OcrVesselLoad vesselLoad()
        {
            return _vesselLoad;
        }

        @Nullable
        public OcrVesselDischarge vesselDischarge()
        {
            return _vesselDischarge;
        }
    }

    /**
     * Wraps one OcrCorrection created up front; every build call returns that same object.
     */
    public static class Builder
    {
        @NotNull
        private final OcrCorrection _corrections;

        public Builder(@NotNull String inEventTime)
        {
            _corrections = new OcrCorrection(inEventTime);
        }

        @NotNull
        public OcrCorrection build()
        {
            return _corrections;
        }

        public void addCorrection(@NotNull String inGhostId, @NotNull String inGhostIdValue, @NotNull CorrectionType inType, @Nullable OcrVesselLoad inOcrVesselLoad, @Nullable OcrVesselDischarge inVesselDischarge)
        {
            final Correction correction = Correction.create(inGhostId, inGhostIdValue, inType, inOcrVesselLoad, inVesselDischarge);

            // Appends through the private correction method, which only this nested builder can
            // reach.
            _corrections.correction(correction);
        }
    }

}
