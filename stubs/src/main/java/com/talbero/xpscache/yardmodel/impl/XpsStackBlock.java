// Stand-in for the cache library's XpsStackBlock (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import org.jetbrains.annotations.NotNull;

/**
 * A block of stacked containers: sections (rows) of stacks (columns) with tiers.
 */
public class XpsStackBlock extends AbstractXpsYardBlock {

    /** The orientation that counts as forward in the block, as an orientation character (F, A, N, S, E, W). */
    @NotNull
    private Character _direction = 'F';

    public XpsStackBlock(@NotNull XpsYardModel inYard, @NotNull String inBlockName, int inBlockType) {
        super(inYard, inBlockName, inBlockType);
    }

    @NotNull
    public Character getDirection() {
        return _direction;
    }

    void setDirection(@NotNull Character inDirection) {
        _direction = inDirection;
    }
}
