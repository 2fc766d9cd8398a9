/*
 * Indexes storages by location id or yard bin and keeps them current through register and
 * unregister of positionables. Both lookups are @Nullable and accept a null key, so callers must
 * handle a null result.
 */
package com.talbero.ecn4.model.api;

import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IStorageIndex {

    @Nullable
    IStorage getStorage(@Nullable final String locId);

    @Nullable
    IStorage getStorage(@Nullable final IXpsYardBin yardBin);

    @NotNull
    List<IStorage> getStorages();

    void clearStorages();

    void register(@NotNull final IPositionable userData);

    void unregister(@NotNull final IPositionable userData);
}
