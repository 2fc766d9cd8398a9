// Stand-in for the cache library's network node updater (not served by any registry).
package com.talbero.xpscache.cache;

import org.jetbrains.annotations.NotNull;

/**
 * Called on each heartbeat of a node ({@link NetworkNode#prepareForHeartbeat()}) to refresh the node's values.
 */
public interface INetworkNodeUpdater {

    void updateNode(@NotNull NetworkNode inNode);
}
