/*
 * Answers whether a yard bin is covered by a given CHE, caching one CheSetData per bin behind a
 * single lock. isBinCoveredByChe builds a bin's entry on first use, asks that entry to refresh
 * itself on later calls, then checks membership; reset drops every entry so the next query
 * rebuilds from scratch.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.api.ICheZoneManager;
import com.talbero.xpscache.business.atoms.EquipBasicLengthEnum;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class CheZoneManager implements ICheZoneManager {

    @Override
    public void reset() {
        // Clears under the same lock as the lookups, so no query sees a half-cleared map.
        synchronized (LOCK_CHE_BIN_DATA) {
            _cheBinData.clear();
        }
    }

    @Override
    public boolean isBinCoveredByChe(@NotNull final IXpsYardBin inYardBin,
                                     @NotNull final Che inChe,
                                     @NotNull final IEcn4Context inContext) {
        // Non-dispatchable CHE kinds are never covered, and they return before any cache entry is
        // created.
        if (!CheKind.isDispatchableEquipment(inChe.getCheKind())) {
            return false;
        }
        final String position;
        // The position string is built only for trace output, sparing the call when tracing is
        // off.
        if (LOGGER.isTraceEnabled()) {
            position = inYardBin.getUiFullPositionWithTier(EquipBasicLengthEnum.BASIC20, "");
        }
        else {
            position = "";
        }
        CheSetData cheSetData;
        // Lookup, creation and refresh happen together under the lock, so two threads cannot build
        // separate entries for one bin; membership is checked after the lock is released.
        synchronized (LOCK_CHE_BIN_DATA) {
            cheSetData = _cheBinData.get(inYardBin);
            if (cheSetData == null) {
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Creating new CHE set data for %s",
                                        position));
                }
                cheSetData = new CheSetData();
                cheSetData.updateCheListForBin(inYardBin, inContext);
                _cheBinData.put(inYardBin, cheSetData);
            }
            else {
                cheSetData.updateDataIfOld(inYardBin, inContext);
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Updatding Old CHE set data for %s",
                                        position));
                }
            }
        }

        final boolean isOnList = cheSetData.isCheOnList(inChe);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("For %s %s %s on the list",
                                inChe.toLogString(),
                                position,
                                (isOnList) ? "is" : "is not"));
        }
        return isOnList;
    }

    /**
     * Map keys rely on IXpsYardBin equality and hashing, and entries persist until reset.
     */
    @GuardedBy ("LOCK_CHE_BIN_DATA")
    @NotNull
    private final Map<IXpsYardBin, CheSetData>  _cheBinData = new HashMap<IXpsYardBin, CheSetData>();
    @NotNull
    private final Object                        LOCK_CHE_BIN_DATA = new Object();

    private static final Logger LOGGER = Logger.getLogger(CheZoneManager.class);
}
