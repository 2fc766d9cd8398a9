// Stand-in for the cache library's transfer zone association manager (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The transfer zone associations of a yard.
 */
public interface IXpsTransferZoneAssociationManager {

    /**
     * Adds the association; an existing association of the same transfer zone block is replaced.
     */
    void addRecord(@NotNull IXpsTransferZoneAssociation inRecord);

    /**
     * @return the association whose transfer zone block is the given block, null when none
     */
    @Nullable
    IXpsTransferZoneAssociation getRecord(@Nullable IXpsYardBlock inTZBlock);

    /**
     * @return the block served by the transfer zone block, null when the block is no associated transfer zone
     */
    @Nullable
    IXpsYardBlock getAssociatedBlock(@Nullable IXpsYardBlock inTZBlock, @NotNull IXpsYardModel inYardModel);

    /**
     * @return the block served by the transfer zone block of the slot, null when none
     */
    @Nullable
    IXpsYardBlock getAssociatedBlock(@Nullable String inSlot, @NotNull IXpsYardModel inYardModel);

    @Nullable
    String getAssociatedBlockName(@Nullable IXpsYardBlock inTZBlock, @NotNull IXpsYardModel inYardModel);

    /**
     * @return the transfer zone blocks serving the given block, in the order the associations were added
     */
    @NotNull
    List<IXpsYardBlock> getAssociatedTransferZoneBlocks(@Nullable IXpsYardBlock inBlock, @NotNull IXpsYardModel inYardModel);
}
