package com.talbero.ecn4.model.api;

import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import org.jetbrains.annotations.NotNull;

/**
 * API for a CHE_ZONE, the area a CHE covers.
 */
public interface ICheZone extends IAbstractCheZone {

    /**
     * True when this zone covers the given bin.
     */
    boolean isCoveredBy(@NotNull IXpsYardBin bin);
}
