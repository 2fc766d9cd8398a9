// Stand-in for the cache library's yard stack (column) interface (not served by any registry).
package com.talbero.xpscache.yardmodel.api;

/**
 * A stack (column) of a section; containers are stowed in its tiers.
 */
public interface IXpsYardStack extends IXpsYardBin {
}
