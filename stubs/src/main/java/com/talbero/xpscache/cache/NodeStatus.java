// Stand-in for the cache library's cluster node status (not served by any registry).
package com.talbero.xpscache.cache;

/**
 * Status of a cluster node. A new node is {@link #CONNECTED}.
 */
public enum NodeStatus {
    CONNECTED,
    INITIALIZING,
    ACTIVE,
    INACTIVE,
    SHUTDOWN
}
