/*
 * Holds the positionables currently stored in one yard bin, or in no bin when the bin is null,
 * keyed by each positionable's unique key.
 */
package com.talbero.ecn4.model.impl;

import com.talbero.ecn4.model.api.IPositionable;
import com.talbero.ecn4.model.api.IStorage;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@NotThreadSafe // this class is not thread safe
public class Storage implements IStorage {

    @Nullable
    private final IXpsYardBin _bin;

    @NotNull
    private final Map<Object, IPositionable> _positionables;

    public Storage(@Nullable IXpsYardBin inBin) {
        _bin = inBin;
        _positionables = new HashMap<Object, IPositionable>();
    }

    @Nullable
    @Override
    public IXpsYardBin getBin() {
        return _bin;
    }

    @NotNull
    @Override
    public Collection<IPositionable> getPositionables() {
        // Returns a read-only view backed by the map, so later adds and removes show through it;
        // iterating it while this storage changes can throw ConcurrentModificationException.
        return Collections.unmodifiableCollection(_positionables.values());
    }

    @Override
    public boolean isEmpty() {
        return _positionables.isEmpty();
    }

    public void addPositionable(@NotNull IPositionable inPositionable) {
        // Adding a positionable whose unique key is already present replaces the earlier entry
        // instead of adding a second one.
        _positionables.put(inPositionable.getUKey(), inPositionable);
    }

    public void removePositionable(@NotNull IPositionable inPositionable) {
        // Removal goes by unique key, so it drops whatever entry has that key, even a different
        // instance; a key that is not present changes nothing.
        _positionables.remove(inPositionable.getUKey());
    }
    
}
