// Stand-in for the cache library's XpsNonStackBlock (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import org.jetbrains.annotations.NotNull;

/**
 * A block whose places are not stacks (e.g. a wheeled or heap area without columns).
 */
public class XpsNonStackBlock extends AbstractXpsYardBlock {

    public XpsNonStackBlock(@NotNull XpsYardModel inYard, @NotNull String inBlockName, int inBlockType) {
        super(inYard, inBlockName, inBlockType);
    }
}
