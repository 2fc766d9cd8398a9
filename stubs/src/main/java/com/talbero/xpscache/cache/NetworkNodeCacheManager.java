// Stand-in for the cache library's network node cache manager (not served by any registry).
package com.talbero.xpscache.cache;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.jetbrains.annotations.NotNull;

/**
 * Scope and node-name helpers for the cluster node table.
 */
public final class NetworkNodeCacheManager {

    /** Separator between the coordinates of a scope and in node keys. */
    public static final String SCOPE_SEPARATOR = "/";

    private NetworkNodeCacheManager() {
    }

    /**
     * Builds a scope string from its coordinates, e.g. <code>{"OPR","CPX","FAC","YRD"}</code> gives
     * <code>OPR/CPX/FAC/YRD</code>. Blank coordinates are left out; no coordinates give the global scope
     * <code>/</code>.
     */
    @NotNull
    public static String buildScopeString(@NotNull String[] inScopeCoordinates) {
        final StringBuilder scope = new StringBuilder();
        for (String coordinate : inScopeCoordinates) {
            if (coordinate == null || coordinate.trim().isEmpty()) {
                continue;
            }
            if (scope.length() > 0) {
                scope.append(SCOPE_SEPARATOR);
            }
            scope.append(coordinate.trim());
        }
        return scope.length() == 0 ? SCOPE_SEPARATOR : scope.toString();
    }

    /**
     * @return the name of this process's node: <code>&lt;host&gt;:&lt;process id&gt;</code>.
     */
    @NotNull
    public static String getExecutionNodeName() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        return host + ":" + ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
    }
}
