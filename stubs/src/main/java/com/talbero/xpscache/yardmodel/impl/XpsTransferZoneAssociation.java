// Stand-in for the cache library's transfer zone association (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociation;
import com.talbero.xpscache.yardmodel.api.TransferZoneKind;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Links a transfer zone block to the block it serves, by block names.
 */
public class XpsTransferZoneAssociation implements IXpsTransferZoneAssociation {

    @NotNull
    private final String _stackBlock;
    @NotNull
    private final String _tzBlock;
    private final boolean _high;
    @Nullable
    private final TransferZoneKind _kind;

    /**
     * A low side association whose kind follows from the blocks.
     */
    public XpsTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock) {
        this(inStackBlock, inTZBlock, false, null);
    }

    public XpsTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, boolean inHigh,
                                      @Nullable TransferZoneKind inKind) {
        _stackBlock = inStackBlock;
        _tzBlock = inTZBlock;
        _high = inHigh;
        _kind = inKind;
    }

    @Override
    @NotNull
    public String getStackBlock() {
        return _stackBlock;
    }

    @Override
    @NotNull
    public String getTZBlock() {
        return _tzBlock;
    }

    @Override
    public boolean isHigh() {
        return _high;
    }

    @Override
    @Nullable
    public TransferZoneKind getKind() {
        return _kind;
    }

    @Override
    public String toString() {
        return String.format("TZAssociation[%s -> %s %s%s]", _tzBlock, _stackBlock, _high ? "high" : "low",
                _kind == null ? "" : " " + _kind.name());
    }
}
