// Stand-in for the cache library's yard section (not served by any registry).
package com.talbero.xpscache.yardmodel.impl;

import com.talbero.xpscache.yardmodel.api.IXpsRailTrack;

import org.jetbrains.annotations.NotNull;

/**
 * A section (row) of a block. In a rail block each section is a rail track.
 */
public class XpsYardSection extends AbstractXpsYardSection implements IXpsRailTrack {

    public XpsYardSection(@NotNull AbstractXpsYardBlock inBlock, @NotNull String inRowName20, @NotNull String inRowName40,
                          int inRowIndex) {
        super(inBlock, inRowName20, inRowName40, inRowIndex);
    }

    @Override
    public int getTrackIndex() {
        return getSectionRowIndex();
    }
}
