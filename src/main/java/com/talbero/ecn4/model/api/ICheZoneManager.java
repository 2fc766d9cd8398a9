package com.talbero.ecn4.model.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import org.jetbrains.annotations.NotNull;

/**
 * API for the CHE_ZONE manager. Given a CHE, this can be used to check if a bin is covered by the CHE.
 */
public interface ICheZoneManager {

    /**
     * Clears state held by the manager before zones are evaluated again.
     */
    void reset();

    /**
     * The context must be passed in because the zone lookup needs data from it.
     */
    boolean isBinCoveredByChe(@NotNull IXpsYardBin bin, @NotNull Che che, @NotNull IEcn4Context ecn4Context);
}
