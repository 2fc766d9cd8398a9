// Stand-in for the cache library's cluster network node (not served by any registry).
package com.talbero.xpscache.cache;

import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A service of a cluster member: its type (service name), scope, node name, address and status. The table of
 * nodes is keyed by {@link #_key}: a scope singleton node has the key <code>&lt;scope&gt;|&lt;type&gt;</code>
 * (one node per type in a scope), a named non-unique node additionally has its name and a random id in the key.
 * Fields are public as the cache library's value objects are; nodes are sent over the bus serialized.
 */
public class NetworkNode implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(NetworkNode.class);

    /** Separator of the parts of a node key. */
    public static final String KEY_SEPARATOR = "|";
    /** The scope of nodes that serve every scope. */
    public static final String GLOBAL_SCOPE = "/";

    public String _key;
    public String _scope;
    public String _type;
    public String _name;
    public String _ipAddress = "";
    public int _port;
    /** Free text; for web services the path prefix of the service URIs. */
    public String _info = "";
    public String _version = "";
    public NodeStatus _state = NodeStatus.CONNECTED;
    public long _startupTime = Long.MAX_VALUE;
    public long _shutdownTime = Long.MAX_VALUE;
    public long _lastHeartbeatTime = Long.MAX_VALUE;
    /** Whether the node is refreshed and published on each heartbeat. */
    public boolean _autoUpdate;
    /** Whether the node is published by the heartbeat. */
    public boolean _visible = true;
    public long _memoryUsed;
    public long _memoryMax;

    @Nullable
    private transient INetworkNodeUpdater _updater;

    /**
     * @param inAutoUpdate see {@link #_autoUpdate}.
     * @param inKey the key in the node table.
     * @param inScope the scope.
     * @param inType the service type.
     * @param inName the node name.
     */
    public NetworkNode(boolean inAutoUpdate, @NotNull String inKey, @NotNull String inScope, @NotNull String inType,
                       @NotNull String inName) {
        _autoUpdate = inAutoUpdate;
        _key = inKey;
        _scope = inScope;
        _type = inType;
        _name = inName;
    }

    /**
     * Creates the one node of a service type in a scope.
     */
    @NotNull
    public static NetworkNode newScopeSingletonNode(boolean inAutoUpdate, @NotNull String inScope,
                                                    @NotNull String inType, @NotNull String inName) {
        return new NetworkNode(inAutoUpdate, calculateScopeSingletonNodeKey(inScope, inType), inScope, inType, inName);
    }

    /**
     * Creates a node of a service type in a scope of which there may be several (each gets a key of its own).
     */
    @NotNull
    public static NetworkNode newScopeNamedNonUniqueNode(boolean inAutoUpdate, @NotNull String inScope,
                                                         @NotNull String inType, @NotNull String inName) {
        final String key = calculateScopeSingletonNodeKey(inScope, inType) + KEY_SEPARATOR + inName + KEY_SEPARATOR
                           + UUID.randomUUID();
        return new NetworkNode(inAutoUpdate, key, inScope, inType, inName);
    }

    /**
     * @return the key of the singleton node of a service type in a scope.
     */
    @NotNull
    public static String calculateScopeSingletonNodeKey(@NotNull String inScope, @NotNull String inType) {
        return inScope + KEY_SEPARATOR + inType;
    }

    /**
     * @return whether the node belongs to the global scope (<code>/</code>, or no scope).
     */
    public boolean hasGlobalScope() {
        return _scope == null || _scope.isEmpty() || GLOBAL_SCOPE.equals(_scope);
    }

    /**
     * Sets {@link #_ipAddress} to the address of the local host (loopback if it cannot be found).
     */
    public void setIpAddressFromLocalHost() {
        try {
            _ipAddress = InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            LOGGER.warn("Local host address unknown, using loopback", e);
            _ipAddress = InetAddress.getLoopbackAddress().getHostAddress();
        }
    }

    public void setState(@NotNull NodeStatus inState) {
        _state = inState;
    }

    public void setStartupTimeNow() {
        _startupTime = System.currentTimeMillis();
    }

    public void setShutdownTimeNow() {
        _shutdownTime = System.currentTimeMillis();
    }

    public void setUpdater(@Nullable INetworkNodeUpdater inUpdater) {
        _updater = inUpdater;
    }

    /**
     * Refreshes the node before its status is published: heartbeat time, memory figures and, if set, the updater.
     */
    public void prepareForHeartbeat() {
        _lastHeartbeatTime = System.currentTimeMillis();
        if (_autoUpdate) {
            final Runtime runtime = Runtime.getRuntime();
            _memoryUsed = runtime.totalMemory() - runtime.freeMemory();
            _memoryMax = runtime.maxMemory();
        }
        final INetworkNodeUpdater updater = _updater;
        if (updater != null) {
            updater.updateNode(this);
        }
    }

    /**
     * @return a text naming the node: <code>type@name(ip:port){scope}</code>.
     */
    @NotNull
    public String getOriginatorIdString() {
        return _type + "@" + _name + "(" + _ipAddress + ":" + _port + "){" + _scope + "}";
    }

    @Override
    public String toString() {
        return "NetworkNode[" + getOriginatorIdString() + " key=" + _key + " state=" + _state + " info=" + _info
               + " version=" + _version + "]";
    }
}
