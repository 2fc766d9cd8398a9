// Stand-in for the cache library's transfer zone association interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import org.jetbrains.annotations.Nullable;

/**
 * Links a transfer zone block to the stack (or rail) block it serves.
 */
public interface IXpsTransferZoneAssociation {

    /** @return the name of the block served by the transfer zone */
    String getStackBlock();

    /** @return the name of the transfer zone block */
    String getTZBlock();

    /** @return true when the transfer zone lies beyond the last row of the served block, false beyond the first */
    boolean isHigh();

    /** @return the declared kind, null when it follows from the blocks */
    @Nullable
    TransferZoneKind getKind();
}
