// Stand-in for the cache library's transfer zone association manager (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociation;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the transfer zone associations of one yard in the order they were added; one association per transfer
 * zone block.
 */
public class XpsTransferZoneAssociationManager implements IXpsTransferZoneAssociationManager {

    private final List<IXpsTransferZoneAssociation> _records = new ArrayList<IXpsTransferZoneAssociation>();

    @Override
    public void addRecord(@NotNull IXpsTransferZoneAssociation inRecord) {
        for (int i = 0; i < _records.size(); i++) {
            if (_records.get(i).getTZBlock().equals(inRecord.getTZBlock())) {
                _records.set(i, inRecord);
                return;
            }
        }
        _records.add(inRecord);
    }

    @Override
    @Nullable
    public IXpsTransferZoneAssociation getRecord(@Nullable IXpsYardBlock inTZBlock) {
        return inTZBlock == null ? null : getRecord(inTZBlock.getBlockName());
    }

    @Nullable
    public IXpsTransferZoneAssociation getRecord(@Nullable String inTZBlockName) {
        for (IXpsTransferZoneAssociation record : _records) {
            if (record.getTZBlock().equals(inTZBlockName)) {
                return record;
            }
        }
        return null;
    }

    @Override
    @Nullable
    public IXpsYardBlock getAssociatedBlock(@Nullable IXpsYardBlock inTZBlock, @NotNull IXpsYardModel inYardModel) {
        IXpsTransferZoneAssociation record = getRecord(inTZBlock);
        return record == null ? null : inYardModel.getYardBlock(record.getStackBlock());
    }

    @Override
    @Nullable
    public IXpsYardBlock getAssociatedBlock(@Nullable String inSlot, @NotNull IXpsYardModel inYardModel) {
        IXpsYardBin bin = inYardModel.getBinFromSlot(inSlot);
        return bin == null ? null : getAssociatedBlock(bin.getBlock(), inYardModel);
    }

    @Override
    @Nullable
    public String getAssociatedBlockName(@Nullable IXpsYardBlock inTZBlock, @NotNull IXpsYardModel inYardModel) {
        IXpsYardBlock block = getAssociatedBlock(inTZBlock, inYardModel);
        return block == null ? null : block.getBlockName();
    }

    @Override
    @NotNull
    public List<IXpsYardBlock> getAssociatedTransferZoneBlocks(@Nullable IXpsYardBlock inBlock,
                                                               @NotNull IXpsYardModel inYardModel) {
        List<IXpsYardBlock> blocks = new ArrayList<IXpsYardBlock>();
        if (inBlock == null) {
            return blocks;
        }
        for (IXpsTransferZoneAssociation record : _records) {
            if (record.getStackBlock().equals(inBlock.getBlockName())) {
                IXpsYardBlock tzBlock = inYardModel.getYardBlock(record.getTZBlock());
                if (tzBlock != null) {
                    blocks.add(tzBlock);
                }
            }
        }
        return blocks;
    }
}
