/*
 * Pairs an optional yard bin with its positionables. The bin may be null, but the collection of
 * positionables is never null.
 */
package com.talbero.ecn4.model.api;

import com.talbero.xpscache.yardmodel.api.IXpsYardBin;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IStorage {

    @Nullable
    IXpsYardBin getBin();

    @NotNull
    Collection<IPositionable> getPositionables();

    boolean isEmpty();
}
