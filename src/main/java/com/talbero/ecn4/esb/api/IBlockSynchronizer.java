package com.talbero.ecn4.esb.api;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Block synchronizer used for Ecn4Snapshot.
 *
 */
public interface IBlockSynchronizer {

    /**
     * Synchronizes the passed CHE inChe for all containers in the IXpsYardBlock.
     *
     * @param inBlock the block to synchronize.
     * @param inChe the CHE.
     */
    void syncBlock(@NotNull IXpsYardBlock inBlock, @Nullable Che inChe);
}
