package com.talbero.ecn4;

import com.talbero.ecn4.cache.api.IStatusListener;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IStatusManager {

    /**
     * No nullability is declared for the application node.
     */
    NetworkNode getApplicationNode();

    /**
     * The exclusive flag is passed through as given; its meaning lies with the implementation.
     */
    @NotNull NetworkNode createNetworkNode(@NotNull String serviceName, int port, boolean exclusive);

    /**
     * Takes a node as created by createNetworkNode.
     */
    void started(@NotNull NetworkNode node);

    /**
     * Nodes are addressed by name; the updater may be null.
     */
    void setStatus(@NotNull String nodeName, NodeStatus status, @Nullable INetworkNodeUpdater updater);

    /**
     * Same as the other overload but also records a details text, which must not be null.
     */
    void setStatus(@NotNull String nodeName, NodeStatus status, @NotNull String details, @Nullable INetworkNodeUpdater updater);

    /**
     * Stops the node with the given name.
     */
    void stop(@NotNull String nodeName);

    /**
     * Returns the address of the NetworkNode in the Status table for the given serviceName.
     *
     * @param serviceName Name corresponding to a NetworkNode in the Status table
     * @return the address of the NetworkNode identified by the given name, or null
     */
    @Nullable
    InetSocketAddress getServiceAddress(@NotNull String serviceName);

    /**
     * Returns the address of the NetworkNode in the Status table for the given serviceName and foremanNodeName.
     *
     * @param serviceName     Name corresponding to a NetworkNode in the Status table
     * @param foremanNodeName foreman name corresponding to a NetworkNode in the Status table
     * @return the address of the NetworkNode identified by the given names, or null
     */
    @Nullable
    InetSocketAddress getServiceAddress(@NotNull String serviceName, @NotNull String foremanNodeName);

    /**
     * This method returns a NetworkNode URI from the Status table for the given serviceName and foremanNodeName;
     *
     * @param serviceName     Name corresponding to a NetworkNode in the Status table
     * @param foremanNodeName foreman name corresponding to a NetworkNode in the Status table
     * @param nodeType        node type of the NetworkNode
     * @return a NetworkNode URI identified by the given names, or null
     */

    @Nullable URI getServiceURI(@NotNull String serviceName, @NotNull String foremanNodeName, @NotNull String nodeType);

    /**
     * Returns null when no node with that name is in the Status table.
     */
    @Nullable NetworkNode get(@NotNull String nodeName);

    /**
     * This method returns list of NetworkNode from the Status table for the given serviceType filtered by nodeName;
     *
     * @param nodeName    Name corresponding to a NetworkNode IP Address or Host Name in the Status table
     * @param serviceType Name corresponding to a NetworkNode type in the Status table
     * @return a List of NetworkNode identified by the given service type (note: the NetworkNode may or may not be online)
     */
    @NotNull List<NetworkNode> get(@NotNull String nodeName, @NotNull String serviceType);

    /**
     * Listener is notified of status changes by the implementation.
     */
    void addListener(@NotNull IStatusListener listener);

    /**
     * Never null.
     */
    @NotNull String getScope();
}
