package com.talbero.ecn4.esb.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.ClientHelper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleEventContext;
import org.mule.api.lifecycle.Callable;

/**
 * Publishes a heartbeat with the status of every registered visible network node to the asynchronous server endpoint.
 *
 */
public class HeartBeatPublisher implements Callable {

    /**
     * Logger
     */
    private static final Logger LOGGER = Logger.getLogger(HeartBeatPublisher.class);

    /**
     * Holds the registered nodes, keyed by the node key.
     *
     */
    private static final Map<String, NetworkNode> NODES = new ConcurrentHashMap<String, NetworkNode>();

    /**
     * Publish the status of the visible nodes.
     *
     * @param inMuleEventContext contains a reference to the esb event: needed when responding over the bus(ESB)
     * @return always <code>null</code>
     */
    @Nullable
    public Object onCall(MuleEventContext inMuleEventContext) {
        // The context is looked up on each call, and the cache scope read from its settings
        // selects which cache the status goes to.
        final IEcn4Context ecn4Context = MuleUtils.getEcn4Context();
        AppSettings appSettings = ecn4Context.getAppSettings();
        final String cacheScope = Ecn4Util.getCacheScope(appSettings);
        ClientHelper clientHelper = new ClientHelper(cacheScope);

        // Any failure stops the rest of this round and is only logged; the next scheduled call
        // tries all nodes again.
        try {
            // We iterate over all the nodes and publish the status of the visible ones.
            for (NetworkNode node : NODES.values()) {
                // Nodes that are registered but not visible stay in the map and are just skipped,
                // so they can be published again once they become visible.
                if(node._visible) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("prepare for heartbeat %s", node));
                    }
                    // The node is prepared before its status is sent, so the published status
                    // reflects this heartbeat.
                    node.prepareForHeartbeat();
                    // Publish the node status
                    clientHelper.updateNodeStatus(MuleUtils.muleClient(), Ecn4Endpoints.SERVER_ASYNCH.toString(), node);
                }
            }
        } catch (final Exception e) {
            LOGGER.error("Not able to publish ECN4 heartbeat", e);
        }
        return null;
    }

    /**
     * Add a new node.
     *
     * @param inNode the node type reference
     */
    public static void addNode(@NotNull final NetworkNode inNode) {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("adding node: "+inNode);
        }
        // Nodes are keyed by their key, so adding a second node with the same key replaces the
        // first.
        NODES.put(inNode._key, inNode);
    }

    /**
     * Remove a node.
     *
     * @param inNode the node type reference
     */
    public static void removeNode(@NotNull final NetworkNode inNode) {
        // Removal is by key, so any node registered under the same key is removed, even if it is
        // not this instance.
        NODES.remove(inNode._key);
    }

    /**
     * Remove all nodes.
     */
    public static void removeAllNodes() {
        // The map is static and shared by every publisher in the process, so this clears nodes for
        // all of them.
        NODES.clear();
    }
}
