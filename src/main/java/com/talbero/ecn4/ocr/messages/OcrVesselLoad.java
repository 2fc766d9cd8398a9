/*
 * Describes one load operation from OCR in the same shape as OcrVesselDischarge. An event time and
 * an optional vessel reference are set at creation and a crane through the builder. It holds Load
 * entries, each with an optional che, a container and an optional slot. The builder constructor is
 * private, so builder() is the only way in, and build returns the one instance the builder keeps
 * changing.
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
 * Container Load operations from OCR
 */
public final class OcrVesselLoad extends AbstractOcrOperation
{

    @NotNull
    private final List<Load> _loads = new ArrayList<Load>();

    private OcrVesselLoad(@NotNull String inEventTime, @Nullable String inEventVesselRef)
    {
        super(inEventTime, inEventVesselRef);
    }

    @NotNull
    public List<Load> loads()
    {
        // Copies the list but not the entries, and Load entries are mutable, so che or container
        // changes made through the copy reach this operation.
        return ImmutableList.copyOf(_loads);
    }

    private void load(@NotNull Load inLoad)
    {
        _loads.add(inLoad);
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
        // Prints only the loads; the base-class fields are left out.
        return new ToStringBuilder(this)
                .append("_loads", _loads)
                .toString();
    }

    /**
     * Container Load
     */
    public static final class Load
    {

        /**
         * Che and container may be replaced after creation, while the slot is final.
         */
        @Nullable
        private CheNaturalKey _che;

        @NotNull
        private ContainerNaturalKey _container;

        @Nullable
        private final String _locSlot;

        /**
         * Package-private; in this file only Builder.addLoad calls it.
         */
        @NotNull
        static Load create(@Nullable CheNaturalKey inChe, @NotNull ContainerNaturalKey inContainer, @Nullable String inLocSlot)
        {
            return new Load(inChe, inContainer, inLocSlot);
        }

        private Load(@Nullable CheNaturalKey inChe, @NotNull ContainerNaturalKey inContainer, @Nullable String inLocSlot)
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

    public static class Builder
    {
        @NotNull
        private final OcrVesselLoad _ocrVesselLoad;

        private Builder(@NotNull String inEventTime, @Nullable String inEventVesselRef)
        {
            _ocrVesselLoad = new OcrVesselLoad(inEventTime, inEventVesselRef);
        }

        @NotNull
        public OcrVesselLoad build()
        {
            return _ocrVesselLoad;
        }

        /**
         * Sets the crane in the base class, which stays null otherwise.
         */
        public void crane(@NotNull CheNaturalKey inCrane)
        {
            _ocrVesselLoad.crane(inCrane);
        }
        public void eventVesselRef(@Nullable String inEventVesselRef)
        {
            _ocrVesselLoad.eventVesselRef(inEventVesselRef);
        }
        /**
         * Entries keep call order; each call adds one, with no check for a repeated container.
         */
        public void addLoad(@Nullable CheNaturalKey inChe, @NotNull ContainerNaturalKey inContainer, @Nullable String inLocSlot)
        {
            final Load load = Load.create(inChe, inContainer, inLocSlot);

            _ocrVesselLoad.load(load);
        }

    }
}
