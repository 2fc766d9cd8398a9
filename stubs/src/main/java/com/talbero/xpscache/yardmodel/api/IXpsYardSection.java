// Stand-in for the cache library's yard section (row) interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

import java.util.List;

/**
 * A section (row) of a block; it holds the stacks (columns) of that row.
 */
public interface IXpsYardSection extends IXpsYardBin {

    /**
     * @return the one based index of the row inside its block
     */
    int getSectionRowIndex();

    /**
     * @return the stacks of this section, ordered by column
     */
    <T extends IXpsYardStack> List<T> getStacks();
}
