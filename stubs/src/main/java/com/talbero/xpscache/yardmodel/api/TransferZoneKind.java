// Stand-in for the cache library's transfer zone kind (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import java.util.EnumSet;
import java.util.Set;

/**
 * The kind of a transfer zone block.
 */
public enum TransferZoneKind {
    NOT_A_TRANSFERZONE,
    /** ASC transfer zone at the land side end of an ASC block. */
    LANDSIDE,
    /** ASC transfer zone at the water side end of an ASC block. */
    WATERSIDE,
    /** Transfer zone serving a rail block. */
    RAIL,
    /** Transfer zone serving a vessel. */
    VESSEL,
    /** Side loading transfer zone of a cantilever RMG block. */
    CARMG,
    /** Any other transfer zone. */
    OTHER;

    /** The end loading ASC transfer zones. */
    public static final Set<TransferZoneKind> IS_ASC_TRANSFER_ZONE = EnumSet.of(LANDSIDE, WATERSIDE);
    /** The end loading (ASC) and side loading (CARMG) transfer zones. */
    public static final Set<TransferZoneKind> IS_END_OR_SIDE_LOADING = EnumSet.of(LANDSIDE, WATERSIDE, CARMG);

    public String toLogString() {
        return "TransferZoneKind[" + name() + "]";
    }
}
