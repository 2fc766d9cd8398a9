// Stand-in for the cache library's yard model interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The yard: its blocks, sections and stacks by name, and the transfer zones of its blocks.
 * A slot is a bin name optionally followed by "." or "-" and a tier label, e.g. "331A04.B".
 */
public interface IXpsYardModel extends IXpsYardBin {

    String getYardCode();

    String getYardName();

    /**
     * @return the bin with that exact bin name, the yard itself for "", null when unknown
     */
    @Nullable
    IXpsYardBin getBin(@Nullable String inBinName);

    /**
     * @return the bin of the slot (tier removed), null when unknown
     */
    @Nullable
    IXpsYardBin getBinFromSlot(@Nullable String inSlot);

    /**
     * @return a new bin, outside this yard, standing for a slot the yard does not know
     */
    @NotNull
    IXpsYardBin createUnknownBin(@Nullable String inSlot);

    /**
     * @return the names of every block, section and stack
     */
    @NotNull
    Collection<String> getAllBinNames();

    @Nullable
    IXpsYardBlock getYardBlock(@Nullable String inBlockName);

    @NotNull
    List<IXpsYardBlock> getYardBlocks();

    /**
     * @return true when the slot names a block, section or stack of this yard
     */
    boolean isValidYardSlot(@Nullable String inSlot);

    @NotNull
    IXpsTransferZoneAssociationManager getTZAssociationManager();

    @NotNull
    TransferZoneKind getTransferZoneKind(@Nullable String inSlot);

    @NotNull
    TransferZoneKind getTransferZoneKind(@Nullable IXpsYardBin inBin);

    @NotNull
    TransferZoneKind getTransferZoneKind(@Nullable IXpsYardBlock inBlock);

    /**
     * @return the transfer zone blocks associated with the block of the slot
     */
    @NotNull
    List<IXpsYardBlock> getAssociatedTransferZones(@Nullable String inSlot);

    @NotNull
    List<IXpsYardBlock> getAssociatedTransferZones(@Nullable IXpsYardBin inBin);

    @NotNull
    List<IXpsYardBlock> getAssociatedTransferZones(@Nullable IXpsYardBin inBin, @NotNull TransferZoneKind inKind);

    @Nullable
    IXpsYardBlock getFirstAssociatedTransferZone(@Nullable String inSlot, @NotNull TransferZoneKind inKind);

    /**
     * @return true when a transfer zone of the yard is a rail transfer zone
     */
    boolean isYardContainRailTZ();

    /**
     * @return the rail track with that name in the rail block, null when unknown
     */
    @Nullable
    IXpsRailTrack getRailTrack(@Nullable String inBlockName, @Nullable String inTrackName);
}
