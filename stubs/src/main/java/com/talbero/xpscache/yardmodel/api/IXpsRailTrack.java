// Stand-in for the cache library's rail track interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

/**
 * A track of a rail block: a named row of the block.
 */
public interface IXpsRailTrack {

    /**
     * @return the one based index of the track inside its rail block
     */
    int getTrackIndex();
}
