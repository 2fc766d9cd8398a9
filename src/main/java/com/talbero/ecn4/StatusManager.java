/*
 * Keeps a local table of network nodes keyed by each node's key and answers which service
 * instances exist, whether they are active, and at what socket address or HTTP URI they can be
 * reached. Entries come from three sources: nodes this process announces through started(), bulk
 * loads through init(), and insert, update and delete events passed to the listener from
 * getCacheListener(). started, setStatus and stop change a node in the table first and then notify
 * every registered status listener through register or update. The table is a synchronized map
 * whose iteration holds the map lock, and listeners sit in a copy-on-write list.
 */
package com.talbero.ecn4;

import com.google.common.net.InetAddresses;
import com.talbero.ecn4.cache.api.IStatusListener;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.framework.util.CarinaUtils;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatusManager implements IStatusManager {

    /**
     * _scope must be assigned before the application node is built, because createNetworkNode
     * reads it. The application node is only created here and does not enter the table until it is
     * passed to started().
     */
    public StatusManager(@NotNull final String inScope) {
        _scope = inScope;
        _applicationNode = createNetworkNode("ECN4Daemon", 0, true);
    }

    @Override
    @NotNull
    public String getScope() {
        return _scope;
    }

    @Override
    @NotNull
    public NetworkNode getApplicationNode() {
        return _applicationNode;
    }

    @Override
    @NotNull
    public NetworkNode createNetworkNode(@NotNull final String inServiceType, int inPort, boolean inHasAutomaticHeartbeat) {
        // The node is a scope singleton under this manager's own scope and the fixed NODE_NAME,
        // the same scope that get(String) uses to compute its lookup key.
        NetworkNode networkNode = NetworkNode.newScopeSingletonNode(inHasAutomaticHeartbeat, _scope, inServiceType, NODE_NAME);
        networkNode._version = getVersionStringFromManifest();
        networkNode._port = inPort;
        networkNode.setIpAddressFromLocalHost();
        return networkNode;
    }

    /**
     * Static counterpart of createNetworkNode: the caller supplies the scope and node name instead
     * of this manager's scope and NODE_NAME, and the node is built as a named non-unique node.
     */
    @NotNull
    public static NetworkNode createNonUniqueNodeNetworkNode(@NotNull final String inServiceType, @NotNull final String inScope,
                                                             @NotNull final String inNodeName,
                                       int inPort, boolean inHasAutomaticHeartbeat) {
        NetworkNode networkNode = NetworkNode.newScopeNamedNonUniqueNode(inHasAutomaticHeartbeat, inScope, inServiceType, inNodeName);
        networkNode._version = getVersionStringFromManifest();
        networkNode._port = inPort;
        networkNode.setIpAddressFromLocalHost();
        return networkNode;
    }

    private static String getVersionStringFromManifest() {
        Manifest manifest = CarinaUtils.getManifest(Ecn4Bootstrap.class);
        // When no manifest is found, the version becomes the literal text "(no manifest)" rather
        // than null.
        return (manifest == null) ? "(no manifest)" : CarinaUtils.extractVersionInfoString(manifest);
    }

    @Override
    public void started(@NotNull final NetworkNode inNetworkNode) {
        // The node is stored before listeners are told, so a listener that looks the node up
        // during register already finds it.
        put(inNetworkNode);
        fireRegister(inNetworkNode);
    }

    @Override
    public void setStatus(@NotNull final String inServiceType, @NotNull final NodeStatus inStatus, @Nullable final INetworkNodeUpdater inNetworkNodeUpdater) {
        // The node must already be in the table under this manager's scope, through started, init
        // or a cache event. Otherwise the method throws and no listener is called.
        NetworkNode networkNode = get(inServiceType);
        if (networkNode == null) {
            throw new IllegalStateException(String.format("Node for %s is not defined", inServiceType));
        }

        networkNode.setState(inStatus);

        // Only a move to ACTIVE restamps the startup time. Any other state keeps the previous
        // startup time.
        if (NodeStatus.ACTIVE.equals(inStatus)) {
            networkNode.setStartupTimeNow();
        }

        // A null updater leaves any updater already set on the node unchanged.
        if (inNetworkNodeUpdater != null) {
            networkNode.setUpdater(inNetworkNodeUpdater);
        }

        put(networkNode);
        fireUpdate(networkNode);
    }

    @Override
    public void setStatus(@NotNull final String inServiceType, @NotNull final NodeStatus inStatus,
                          @NotNull final String inScope, @Nullable final INetworkNodeUpdater inNetworkNodeUpdater) {
        // Every node of the type within the given scope is changed, and each one fires its own
        // update. For example, two matching nodes give each listener two update calls.
        List<NetworkNode> serviceEntries = get(inServiceType, inScope);
        if (serviceEntries.isEmpty()) {
            throw new IllegalStateException(String.format("Node for %s is not defined", inServiceType));
        }

        for (NetworkNode networkNode : serviceEntries) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Found node %s for service %s at scope {%s}", networkNode, inServiceType, inScope));
            }
            networkNode.setState(inStatus);

            if (NodeStatus.ACTIVE.equals(inStatus)) {
                networkNode.setStartupTimeNow();
            }

            if (inNetworkNodeUpdater != null) {
                networkNode.setUpdater(inNetworkNodeUpdater);
            }

            put(networkNode);
            fireUpdate(networkNode);
        }
    }

    @Override
    public void stop(@NotNull final String inServiceType) {
        // An unknown service type is silently ignored and fires no event, unlike setStatus, which
        // throws.
        NetworkNode ecn4ServiceEntry = get(inServiceType);
        if (ecn4ServiceEntry != null) {
            ecn4ServiceEntry.setState(NodeStatus.SHUTDOWN);
            ecn4ServiceEntry.setShutdownTimeNow();
            put(ecn4ServiceEntry);
            fireUpdate(ecn4ServiceEntry);
        }
    }

    @Override
    @Nullable
    public InetSocketAddress getServiceAddress(@NotNull final String inServiceType) {
        NetworkNode node = get(inServiceType);
        if (node == null) {
            // A missing ExpertDeckerService is logged only as a warning. Any other missing type is
            // logged as an error. In both cases the method returns null.
            if (inServiceType.equalsIgnoreCase("ExpertDeckerService")) {
                LOGGER.warn(String.format("Network Node for service type %s not found. %d nodes are present in the table", inServiceType,  _networkNodes.size()));
            }
            else {
                LOGGER.error(String.format("Network Node for service type %s not found. %d nodes are present in the table", inServiceType,  _networkNodes.size()));
            }

            if (LOGGER.isDebugEnabled()) {
                // Collections.synchronizedMap requires a manual lock while iterating values(), or
                // concurrent puts from cache events could break the iteration.
                synchronized (_networkNodes) {
                    for (NetworkNode entry : _networkNodes.values()) {
                        LOGGER.debug(String.format("Node Present %s ", entry.getOriginatorIdString()));
                    }
                }
            }

            return null;
        }

        // A node that exists but whose state is anything other than ACTIVE is treated as not
        // found.
        if (!isNodeActive(node)) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Node %s is not %s", node, NodeStatus.ACTIVE));
            }
            return null;
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Found node " + node);
        }

        return getIpAddressAndPort(node, false);
    }

    @Override
    @Nullable
    public InetSocketAddress getServiceAddress(@NotNull final String inServiceType, @NotNull final String inScope) {
        List<NetworkNode> serviceEntries = get(inServiceType, inScope);
        if (serviceEntries.isEmpty()) {
            if (inServiceType.equalsIgnoreCase("ExpertDeckerService")) {
                LOGGER.warn(String.format("Network Node for service type='%s'/scope='%s' not found. %d nodes are present in the table", inServiceType,  inScope, _networkNodes.size()));
            }
            else {
                LOGGER.error(String.format("Network Node for service type='%s'/scope='%s' not found. %d nodes are present in the table",
                        inServiceType, inScope, _networkNodes.size()));
            }

            if (LOGGER.isDebugEnabled()) {
                synchronized (_networkNodes) {
                    for (NetworkNode entry : _networkNodes.values()) {
                        LOGGER.debug(String.format("Node for type='%s'/scope='%s' Present %s ", inServiceType, inScope, entry.getOriginatorIdString()));
                    }
                }
            }

            return null;
        }

        // The first active node in HashMap value order wins, which need not be insertion order. If
        // no node is active, the loop ends and null is returned.
        for (NetworkNode networkNode : serviceEntries) {
            if (!isNodeActive(networkNode)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("Node %s is not %s", serviceEntries, NodeStatus.ACTIVE));
                }
                continue;
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Found node " + serviceEntries);
            }

            return getIpAddressAndPort(networkNode, false);
        }
        return null;
    }

    private boolean isNodeActive(@NotNull final NetworkNode inNode) {
        // Calling equals on the constant means a node whose state is null counts as inactive
        // instead of throwing.
        return NodeStatus.ACTIVE.equals(inNode._state);
    }

    @Override
    @Nullable
    public URI getServiceURI(@NotNull final String inServiceType, @NotNull final String inScope, @NotNull final String inPath) {
        // No match yields null without any log, unlike getServiceAddress.
        List<NetworkNode> serviceEntries = get(inServiceType, inScope);
        if (serviceEntries.isEmpty()) {
            return null;
        }

        for (NetworkNode networkNode : serviceEntries) {
            if (!isNodeActive(networkNode)) {
                continue;
            }

            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("Found node %s for service %s at scope {%s}", networkNode, inServiceType, inScope));
            }

            // A URISyntaxException for one node is logged, and the loop moves on to the next
            // active node.
            try {
                return buildServiceURI(networkNode, inPath);
            } catch (URISyntaxException e) {
                LOGGER.error(String.format("Syntax Error : %s", e));
            }
        }

        return null;
    }

    @Override
    @NotNull
    public List<NetworkNode> get(@NotNull final String inServiceType, @NotNull final String inScope) {
        // Linear scan of the whole table, matching type and scope case-insensitively. The returned
        // list is new, but its elements are the same node objects held in the table, so setStatus
        // changes table entries through it.
        List<NetworkNode> nodeList = new ArrayList<NetworkNode>();
        synchronized (_networkNodes) {
            for (NetworkNode node: _networkNodes.values()){
                if (node._type.equalsIgnoreCase(inServiceType) && node._scope.equalsIgnoreCase(inScope)){
                    nodeList.add(node);
                }
            }
        }
        return nodeList;
    }

    private URI buildServiceURI(@NotNull final NetworkNode inNetworkNode, @NotNull final String inPath) throws URISyntaxException {
        // The host-name mode lets non-numeric hosts pass instead of throwing.
        InetSocketAddress ipAddressAndPort = getIpAddressAndPort(inNetworkNode, true);
        String uriPath = String.format("%s%s", inNetworkNode._info, inPath);
        // The multi-argument URI constructor quotes illegal characters in the path. User info,
        // query and fragment are left empty.
        return new URI(HTTP, null, ipAddressAndPort.getHostName(), ipAddressAndPort.getPort(), uriPath, null, null);
    }

    private InetSocketAddress getIpAddressAndPort(@NotNull NetworkNode inNetworkNode, final boolean inByHostName) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Creating Socket address to %s port %s ...", inNetworkNode._ipAddress, inNetworkNode._port));
        }

        // createUnresolved does no DNS lookup and only records the host string and port. It throws
        // IllegalArgumentException for a port outside 0 to 65535.
        InetSocketAddress inetSocketAddress = InetSocketAddress.createUnresolved(inNetworkNode._ipAddress, inNetworkNode._port);
        if (inetSocketAddress.getAddress() != null) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(String.format("... Found inet Socket Address %s %s", inNetworkNode._ipAddress, inNetworkNode._port));
            }
            return inetSocketAddress;
        }

        if (inByHostName) {
            // A numeric literal is converted directly with no lookup. Any other host goes through
            // the InetSocketAddress constructor, which tries to resolve the name and leaves the
            // address unresolved if that fails.
            if (InetAddresses.isInetAddress(inNetworkNode._ipAddress)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("... Found inet Address by host name %s %s", inetSocketAddress.getHostName(), inetSocketAddress.getPort()));
                }
                return new InetSocketAddress(InetAddresses.forString(inetSocketAddress.getHostName()), inetSocketAddress.getPort());
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info(String.format("... Found non inet Address by host name %s %s", inetSocketAddress.getHostName(), inetSocketAddress.getPort()));
                }
                return new InetSocketAddress(inetSocketAddress.getHostName(), inetSocketAddress.getPort());
            }
        }

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("... Found non inet Address non host name %s %s", inetSocketAddress.getHostName(), inetSocketAddress.getPort()));
        }
        return new InetSocketAddress(InetAddresses.forString(inetSocketAddress.getHostName()), inetSocketAddress.getPort());
    }

    private void put(@NotNull final NetworkNode inNetworkNode) {
        // An existing entry with the same key is replaced, so the last write wins, whether it came
        // from a local call or a cache event.
        _networkNodes.put(inNetworkNode._key, inNetworkNode);
    }

    private void remove(@NotNull final String inNetworkNodeKey) {
        // Removing a key that is not present does nothing.
        _networkNodes.remove(inNetworkNodeKey);
    }

    @Override
    @Nullable
    public NetworkNode get(@NotNull final String inServiceType) {
        // The key is built from this manager's scope, so nodes stored under other scopes are never
        // returned here. Use get(String, String) for those.
        return _networkNodes.get(NetworkNode.calculateScopeSingletonNodeKey(_scope, inServiceType));
    }

    @NotNull
    public IDataSourceEventListener getCacheListener() {
        // Each call returns a new listener, and all of them write into the same table. Cache
        // events update the table but never notify the status listeners.
        return new IDataSourceEventListener() {
            @Override
            public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
                // The event's new value must be a NetworkNode, otherwise the cast throws
                // ClassCastException. Insert and update both just put, so a repeated insert simply
                // replaces the entry.
                final NetworkNode node = (NetworkNode) inDataSourceEvent.getNewValue();
                put(node);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Inserting " + node);
                }
            }

            @Override
            public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
                final NetworkNode node = (NetworkNode) inDataSourceEvent.getNewValue();
                put(node);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Updating " + node);
                }
            }

            @Override
            public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
                // The delete key must match the node key that put stores under, or the entry stays
                // in the table.
                final String nodeKey = (String) inDataSourceEvent.getKey();
                remove(nodeKey);

                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Deleting node with key " + nodeKey);
                }
           }
        };
    }

    @Override
    public void addListener(@NotNull final IStatusListener inStatusListener) {
        // Adding the same listener twice makes it receive every event twice.
        _statusListeners.add(inStatusListener);
    }

    private void fireRegister(@NotNull final NetworkNode inNetworkNode) {
        // Listeners are called in the order they were added. An exception from one stops the
        // remaining listeners and propagates to the caller of started.
        for (final IStatusListener listener : _statusListeners) {
            listener.register(inNetworkNode);
        }
    }

    private void fireUpdate(@NotNull final NetworkNode inNetworkNode) {
        for (final IStatusListener listener : _statusListeners) {
            listener.update(inNetworkNode);
        }
    }

    /**
     * Bulk load that fires no listener events. Later nodes overwrite earlier ones that share a
     * key.
     */
    public void init(@NotNull final Collection<NetworkNode> inNodes) {
        for (NetworkNode networkNode : inNodes) {
            put(networkNode);
        }
    }

    /**
     * Copy-on-write lets the fire methods iterate a snapshot without locking while listeners are
     * being added.
     */
    @NotNull
    private final List<IStatusListener> _statusListeners = new CopyOnWriteArrayList<IStatusListener>();

    /**
     * Single get and put calls are synchronized, and iterating over values() in get() and in the
     * debug logging is guarded by the map lock.
     */
    @NotNull
    private final Map<String, NetworkNode> _networkNodes = Collections.synchronizedMap(new HashMap<String, NetworkNode>());

    @NotNull
    private final String _scope;

    @NotNull
    private final NetworkNode _applicationNode;

    /**
     * Node name given to every node built by createNetworkNode, including the application node.
     */
    private static final String NODE_NAME = "ECN4";

    private static final Logger LOGGER = Logger.getLogger(StatusManager.class);

    /**
     * Scheme used by buildServiceURI for every service URI.
     */
    private static final String HTTP = "http";
}
