/*
 * Describes one discharge operation from OCR. An event time and an optional vessel reference are
 * set at creation and a crane through the builder. It holds a list of Discharge entries, each
 * naming an optional che, a container and an optional slot. Builder holds one instance from the
 * start: crane, eventVesselRef and addDischarge change it and build returns it, so calls after
 * build still alter the returned object.
 */
package com.talbero.ecn4.ocr.messages;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Container Discharge operation from OCR
 *
 * One or more discharge
 */
public final class OcrVesselDischarge extends AbstractOcrOperation
{

    @NotNull
    private final List<Discharge> _discharges = new ArrayList<Discharge>();

    private OcrVesselDischarge(@NotNull String inEventTime, @Nullable String inEventVesselRef)
    {
        super(inEventTime, inEventVesselRef);
    }

    @NotNull
    public List<Discharge> discharges()
    {
        // Copies the list but not the entries, and Discharge entries are mutable, so che or
        // container changes made through the copy reach this operation.
        return ImmutableList.copyOf(_discharges);
    }

    private void discharge(@NotNull Discharge inDischarge)
    {
        _discharges.add(inDischarge);
    }

    @NotNull
    public static Builder builder(@NotNull String inEventTime, @Nullable String inEventVesselRef)
    {
        return new Builder(inEventTime, inEventVesselRef);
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
        // Prints only the discharges; the base-class fields are left out.
        return new ToStringBuilder(this)
                .append("_discharges", _discharges)
                .toString();
    }

    /**
     * Che and container can be replaced after creation while the slot stays fixed.
     */
    public static final class Discharge
    {
        @Nullable
        private CheNaturalKey _che;

        @NotNull
        private ContainerNaturalKey _container;

        @Nullable
        private final String _locSlot;

        /**
         * Package-private; in this file only Builder.addDischarge calls it.
         */
        @NotNull
        static Discharge create(@Nullable CheNaturalKey inChe, @NotNull ContainerNaturalKey inContainer, @Nullable String inLocSlot)
        {
            return new Discharge(inChe, inContainer, inLocSlot);
        }

        private Discharge(@Nullable CheNaturalKey inChe, @NotNull ContainerNaturalKey inContainer, @Nullable String inLocSlot)
        {
            _che = inChe;
            _container = inContainer;
            _locSlot = inLocSlot;
        }

        @Nullable
        public CheNaturalKey che()
        {
            return _che;
        }

        /**
         * Replaces the che given at creation, which may have been null.
         */
        public void che(@NotNull CheNaturalKey inNewChe)
        {
            _che = inNewChe;
        }

        @NotNull
        public ContainerNaturalKey container()
        {
            return _container;
        }

        public void container(@NotNull ContainerNaturalKey inNewContainer)
        {
            _container = inNewContainer;
        }

        @Nullable
        public String locSlot()
        {
            return _locSlot;
        }

        @Override
        public String toString()
        {
            return new ToStringBuilder(this)
                    .append("_che", _che)
                    .append("_container", _container)
                    .append("_locSlot", _locSlot)
                    .toString();
        }
    }

    /**
     * Its constructor is public, so it can be made with new as well as through builder().
     */
    public static class Builder
    {
        @NotNull
        private final OcrVesselDischarge _ocrVesselDischarge;

        public Builder(@NotNull String inEventTime, @Nullable String inEventVesselRef)
        {
            _ocrVesselDischarge = new OcrVesselDischarge(inEventTime, inEventVesselRef);
        }

        @NotNull
        public OcrVesselDischarge build()
        {
            return _ocrVesselDischarge;
        }

        public void crane(@NotNull CheNaturalKey inCrane)
        {
            _ocrVesselDischarge.crane(inCrane);
        }
        /**
         * Overrides the vessel reference passed at creation.
         */
        public void eventVesselRef(@Nullable String inEventVesselRef)
        {
            _ocrVesselDischarge.eventVesselRef(inEventVesselRef);
        }
        /**
         * Entries keep call order; each call adds one, with no check for a repeated container.
         */
        public void addDischarge(@Nullable CheNaturalKey inChe, @NotNull ContainerNaturalKey inContainer, @Nullable String inLocSlot)
        {
            final Discharge discharge = Discharge.create(inChe, inContainer, inLocSlot);

            _ocrVesselDischarge.discharge(discharge);
        }
    }

}
