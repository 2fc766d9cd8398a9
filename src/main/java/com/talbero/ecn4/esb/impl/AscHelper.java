package com.talbero.ecn4.esb.impl;

import com.talbero.xpscache.yardmodel.api.IXpsYardBlock;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Functions common for ASC.
 *
 */
public final class AscHelper {
    private AscHelper() {
    }

    /**
     * A yard block is a module when its block type is 7.
     * @param  inYardBlock inYardBlock
     * @return  boolean
     */
    public static boolean isModule(@Nullable  IXpsYardBlock inYardBlock) {
         // A null block is treated as not a module rather than failing.
         return inYardBlock != null && inYardBlock.getBlockType() == 7;
    }


    /**
     * Gets the list of all module yard blocks.
     *
     * @param inYardModel YardModel from which to get modules
     * @return list of modules, never null
     */
    @NotNull
    public static List<IXpsYardBlock> getModuleBlocks(@NotNull IXpsYardModel inYardModel) {
        // Returns a new list on every call, empty when the yard has no module blocks, never null.
        List<IXpsYardBlock> moduleBlocks = new ArrayList<IXpsYardBlock>();
        for (final IXpsYardBlock yardBlock : inYardModel.getYardBlocks()) {
            if (isModule(yardBlock)) {
                moduleBlocks.add(yardBlock);
            }
        }
        return moduleBlocks;
    }

}
