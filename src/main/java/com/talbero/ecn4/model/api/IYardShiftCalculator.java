package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.util.DoubleValue;
import com.talbero.ecn4.util.TripleValue;
import com.talbero.xpscache.yardmodel.impl.XpsYardSection;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface for calculating shifts at the yard. For any given subroad and slot, it can find the containers
 * blocking the slot and the number of shifts to fetch the top container in the bay.
 *
 */
public interface IYardShiftCalculator extends IEcn4ContextDependent, IExtension {

    /**
     * The section must be set before it is read, since the getter is declared never to return
     * null.
     */
    @NotNull
    public XpsYardSection getYardSection();

    public void setYardSection(@NotNull final XpsYardSection xpsYardSection);

    /**
     * This method is called to create a shiftList for the subrow & slot and populate forward and aft containers
     *
     * @param chassisChe      the carrier.
     * @param targetContainer the container to fetch.
     * @return the triple with containers, expected shifts and found shifts
     */
    @NotNull
    public TripleValue<Set<Container>, Long, Long> createShiftList(@NotNull final Che chassisChe,
                                                                   @NotNull final Container targetContainer);

    /**
     * This method is called to fetch the next container from a source bay once we have the containers either in the Forward or aft lift
     *
     * @param forCHE  the carrier.
     * @param subRowP the source container.
     * @return the Container obj of the next source unit.
     */
    @Nullable
    public Container getNextRehandle(@NotNull Che forCHE, @NotNull final Container subRowP);

    /**
     * This method is called to build an IngressPoint for DCS notification
     *
     * @param startSlot start slot of the seek
     * @param endSlot   end slot of the seek
     * @return the string representing the row ingress string for the slots
     */
    @Nullable
    public DoubleValue<String, String> buildIngressString(@NotNull final Long startSlot, @NotNull final Long endSlot);

}
