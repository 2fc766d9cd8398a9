// Stand-in for the cache library's cluster report helper (not served by any registry).
package com.talbero.xpscache.util;

import com.talbero.xpscache.cache.NetworkNode;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renders the cluster's network nodes as a text table for the log.
 */
public final class ClusterMemberReportHelper {

    private ClusterMemberReportHelper() {
    }

    /**
     * @param inNodes the nodes (may be <code>null</code>).
     * @param inTitle the heading.
     * @return a multi-line report: the heading with the node count, then one line per node sorted by scope,
     * type and name.
     */
    @NotNull
    public static String generateNetworkNodeReportString(@Nullable Collection<NetworkNode> inNodes, @NotNull String inTitle) {
        final List<NetworkNode> nodes = inNodes == null ? new ArrayList<NetworkNode>() : new ArrayList<NetworkNode>(inNodes);
        nodes.sort(Comparator.comparing((NetworkNode n) -> String.valueOf(n._scope))
                           .thenComparing(n -> String.valueOf(n._type))
                           .thenComparing(n -> String.valueOf(n._name)));
        final StringBuilder sb = new StringBuilder();
        sb.append(inTitle).append(" (").append(nodes.size()).append(")");
        for (NetworkNode node : nodes) {
            sb.append(System.lineSeparator()).append(String.format("  %-20s %-28s %-20s %-22s %-12s started %s",
                    node._scope, node._type, node._name, node._ipAddress + ":" + node._port, node._state,
                    formatTime(node._startupTime)));
        }
        return sb.toString();
    }

    @NotNull
    private static String formatTime(long inTime) {
        if (inTime == Long.MAX_VALUE || inTime <= 0) {
            return "-";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(inTime));
    }
}
