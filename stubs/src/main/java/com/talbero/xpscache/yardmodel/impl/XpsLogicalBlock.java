// Stand-in for the cache library's logical yard block (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import org.jetbrains.annotations.NotNull;

/**
 * A logical block: a named place without rows or stacks, used for a purpose (see XpsLogicalBlockPurpose).
 */
public class XpsLogicalBlock extends AbstractXpsYardBlock {

    @NotNull
    private final String _logicalBlockPurpose;

    public XpsLogicalBlock(@NotNull XpsYardModel inYard, @NotNull String inBlockName, @NotNull String inLogicalBlockPurpose) {
        super(inYard, inBlockName, BLOCK_TYPE_LOGICAL);
        _logicalBlockPurpose = inLogicalBlockPurpose;
    }

    /**
     * @return the purpose name, one of the names of XpsLogicalBlockPurpose
     */
    @NotNull
    public String getLogicalBlockPurpose() {
        return _logicalBlockPurpose;
    }

    @Override
    public boolean isLogicalBlock() {
        return true;
    }
}
