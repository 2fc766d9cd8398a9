// Stand-in for the cache library's bus client helper (not served by any registry).
package com.talbero.xpscache.esb.message;

import com.talbero.community.bento.BentoNode;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectMetadata;
import com.talbero.xpscache.cache.NetworkNode;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.client.MuleClient;
import org.mule.transport.NullPayload;

/**
 * Talks to the cache server over the Mule bus. Every message carries these message properties:
 * <ul>
 * <li><code>Sparcs_MessageChannel</code>: <code>Ping</code>, <code>NetworkNode</code>, <code>Miscellaneous</code>,
 * <code>DomainModel</code> or <code>Message</code> (a Bento message);</li>
 * <li><code>Sparcs_MessageKind</code>: a {@link MessageKind} name (INSERT, UPDATE, DELETE, GET);</li>
 * <li><code>Sparcs_MessageScope</code>: the cache scope of this client;</li>
 * <li><code>Sparcs_MessageKey</code>: the key of the object (XpsObject cache key, NetworkNode <code>_key</code>),
 * for INSERT/UPDATE/DELETE;</li>
 * <li><code>Sparcs_MessageTable</code>: the table id as Integer, for domain model messages;</li>
 * <li><code>Sparcs_MessagePurge</code>: <code>Boolean.TRUE</code> on the initial ping (the server drops the node
 * entries it holds for the scope).</li>
 * </ul>
 * Requests (ping and GET) are sent synchronously and answered with the reply payload: a String for a ping, a
 * collection of {@link NetworkNode}, {@link DataWrapper} or {@link XpsObject} for a GET. Payloads of changes: the
 * XpsObject, its {@link XpsObjectMetadata} for a delete, the NetworkNode or the BentoNode; they are dispatched
 * asynchronously.
 */
public class ClientHelper {

    private static final Logger LOGGER = Logger.getLogger(ClientHelper.class);

    public static final String PROPERTY_MESSAGE_CHANNEL = "Sparcs_MessageChannel";
    public static final String PROPERTY_MESSAGE_KIND = "Sparcs_MessageKind";
    public static final String PROPERTY_MESSAGE_KEY = "Sparcs_MessageKey";
    public static final String PROPERTY_MESSAGE_TABLE = "Sparcs_MessageTable";
    public static final String PROPERTY_MESSAGE_SCOPE = "Sparcs_MessageScope";
    public static final String PROPERTY_MESSAGE_PURGE = "Sparcs_MessagePurge";

    public static final String CHANNEL_PING = "Ping";
    public static final String CHANNEL_NETWORK_NODE = "NetworkNode";
    public static final String CHANNEL_MISCELLANEOUS = "Miscellaneous";
    public static final String CHANNEL_DOMAIN_MODEL = "DomainModel";
    public static final String CHANNEL_MESSAGE = "Message";

    /** Prefix and suffix of the settings holding the bus addresses: <code>com.talbero.shared.esb.NAME.ADDRESS</code>. */
    private static final String ADDRESS_SETTING_PREFIX = "com.talbero.shared.esb.";
    private static final String ADDRESS_SETTING_SUFFIX = ".ADDRESS";

    @NotNull
    private final String _scope;

    /**
     * @param inScope the cache scope sent with every message.
     */
    public ClientHelper(@NotNull String inScope) {
        _scope = inScope;
    }

    @NotNull
    public String getScope() {
        return _scope;
    }

    /**
     * Pings the server.
     * @return the server's answer (its version text), or <code>null</code> if there was none.
     */
    @Nullable
    public String ping(@NotNull MuleClient inClient, @NotNull String inEndpoint) throws MuleException {
        final MuleMessage reply = inClient.send(inEndpoint, _scope, properties(CHANNEL_PING, MessageKind.GET));
        final Object payload = payloadOf(reply);
        return payload == null ? null : String.valueOf(payload);
    }

    /**
     * Pings the server the first time after start-up, asking it to drop the node entries of this scope left from
     * an earlier run.
     * @return see {@link #ping}.
     */
    @Nullable
    public String initialPingWithPurge(@NotNull MuleClient inClient, @NotNull String inEndpoint) throws MuleException {
        final Map<String, Object> properties = properties(CHANNEL_PING, MessageKind.GET);
        properties.put(PROPERTY_MESSAGE_PURGE, Boolean.TRUE);
        final MuleMessage reply = inClient.send(inEndpoint, _scope, properties);
        final Object payload = payloadOf(reply);
        return payload == null ? null : String.valueOf(payload);
    }

    @NotNull
    public Collection<NetworkNode> getNodeStatus(@NotNull MuleClient inClient, @NotNull String inEndpoint)
            throws MuleException {
        return request(inClient, inEndpoint, properties(CHANNEL_NETWORK_NODE, MessageKind.GET), NetworkNode.class);
    }

    @NotNull
    public Collection<DataWrapper> getMiscellaneous(@NotNull MuleClient inClient, @NotNull String inEndpoint)
            throws MuleException {
        return request(inClient, inEndpoint, properties(CHANNEL_MISCELLANEOUS, MessageKind.GET), DataWrapper.class);
    }

    /**
     * @return the objects of one table.
     */
    @NotNull
    public Collection<XpsObject> getDomainModel(@NotNull MuleClient inClient, @NotNull String inEndpoint, int inTableId)
            throws MuleException {
        final Map<String, Object> properties = properties(CHANNEL_DOMAIN_MODEL, MessageKind.GET);
        properties.put(PROPERTY_MESSAGE_TABLE, Integer.valueOf(inTableId));
        return request(inClient, inEndpoint, properties, XpsObject.class);
    }

    public void insertMessage(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull BentoNode inMessage)
            throws MuleException {
        inClient.dispatch(inEndpoint, inMessage, properties(CHANNEL_MESSAGE, MessageKind.INSERT));
    }

    public void insertDomainModel(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull XpsObject inObject)
            throws MuleException {
        dispatchDomainModel(inClient, inEndpoint, MessageKind.INSERT, inObject, inObject.getCacheKey(), inObject.getTableId());
    }

    public void updateDomainModel(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull XpsObject inObject)
            throws MuleException {
        dispatchDomainModel(inClient, inEndpoint, MessageKind.UPDATE, inObject, inObject.getCacheKey(), inObject.getTableId());
    }

    public void deleteDomainModel(@NotNull MuleClient inClient, @NotNull String inEndpoint,
                                  @NotNull XpsObjectMetadata inMetadata) throws MuleException {
        dispatchDomainModel(inClient, inEndpoint, MessageKind.DELETE, inMetadata, inMetadata.getCacheKey(),
                            inMetadata.getTableId());
    }

    public void insertNodeStatus(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull NetworkNode inNode)
            throws MuleException {
        dispatchNode(inClient, inEndpoint, MessageKind.INSERT, inNode);
    }

    public void updateNodeStatus(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull NetworkNode inNode)
            throws MuleException {
        dispatchNode(inClient, inEndpoint, MessageKind.UPDATE, inNode);
    }

    public void deleteNodeStatus(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull NetworkNode inNode)
            throws MuleException {
        dispatchNode(inClient, inEndpoint, MessageKind.DELETE, inNode);
    }

    /**
     * Checks the bus address setting <code>com.talbero.shared.esb.&lt;name&gt;.ADDRESS</code> and publishes it as a
     * system property of that name (the Mule configurations read it from there).
     * @param inSettings the settings.
     * @param inName the address name, e.g. <code>ecn4</code> or <code>bridge</code>.
     * @param inMustBeLocal whether the address must belong to this host.
     * @throws IllegalStateException if the setting is missing, cannot be resolved or is not local when it must be.
     */
    public static void validateAndSetAddress(@NotNull AppSettings inSettings, @NotNull String inName, boolean inMustBeLocal) {
        final String key = ADDRESS_SETTING_PREFIX + inName + ADDRESS_SETTING_SUFFIX;
        final AppSetting setting = inSettings.getSetting(key);
        final String address = setting.isDefined() ? setting.asString() : null;
        if (address == null || address.trim().isEmpty()) {
            throw new IllegalStateException("Setting " + key + " is not defined");
        }
        final InetAddress inetAddress;
        try {
            inetAddress = InetAddress.getByName(address.trim());
        } catch (UnknownHostException e) {
            throw new IllegalStateException("Address >" + address + "< of " + key + " cannot be resolved", e);
        }
        if (inMustBeLocal && !isLocal(inetAddress)) {
            throw new IllegalStateException("Address >" + address + "< of " + key + " is not an address of this host");
        }
        System.setProperty(key, address.trim());
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(key + " = " + address.trim() + " (" + inetAddress.getHostAddress() + ")");
        }
    }

    private static boolean isLocal(@NotNull InetAddress inAddress) {
        if (inAddress.isAnyLocalAddress() || inAddress.isLoopbackAddress()) {
            return true;
        }
        try {
            return NetworkInterface.getByInetAddress(inAddress) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    private void dispatchDomainModel(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull MessageKind inKind,
                                     @NotNull Object inPayload, @NotNull Object inKey, int inTableId)
            throws MuleException {
        final Map<String, Object> properties = properties(CHANNEL_DOMAIN_MODEL, inKind);
        properties.put(PROPERTY_MESSAGE_KEY, inKey);
        properties.put(PROPERTY_MESSAGE_TABLE, Integer.valueOf(inTableId));
        inClient.dispatch(inEndpoint, inPayload, properties);
    }

    private void dispatchNode(@NotNull MuleClient inClient, @NotNull String inEndpoint, @NotNull MessageKind inKind,
                              @NotNull NetworkNode inNode) throws MuleException {
        final Map<String, Object> properties = properties(CHANNEL_NETWORK_NODE, inKind);
        properties.put(PROPERTY_MESSAGE_KEY, inNode._key);
        inClient.dispatch(inEndpoint, inNode, properties);
    }

    @NotNull
    private Map<String, Object> properties(@NotNull String inChannel, @NotNull MessageKind inKind) {
        final Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(PROPERTY_MESSAGE_CHANNEL, inChannel);
        properties.put(PROPERTY_MESSAGE_KIND, inKind.name());
        properties.put(PROPERTY_MESSAGE_SCOPE, _scope);
        return properties;
    }

    @NotNull
    private <T> Collection<T> request(@NotNull MuleClient inClient, @NotNull String inEndpoint,
                                      @NotNull Map<String, Object> inProperties, @NotNull Class<T> inType)
            throws MuleException {
        final MuleMessage reply = inClient.send(inEndpoint, _scope, inProperties);
        final Object payload = payloadOf(reply);
        if (payload == null) {
            return Collections.emptyList();
        }
        if (!(payload instanceof Collection)) {
            throw new IllegalStateException("Expected a collection of " + inType.getSimpleName() + " from " + inEndpoint
                                            + " but got " + payload.getClass().getName());
        }
        final List<T> result = new ArrayList<T>();
        for (Object element : (Collection<?>) payload) {
            result.add(inType.cast(element));
        }
        return result;
    }

    @Nullable
    private static Object payloadOf(@Nullable MuleMessage inReply) {
        if (inReply == null) {
            return null;
        }
        final Object payload = inReply.getPayload();
        if (payload == null || payload instanceof NullPayload) {
            return null;
        }
        return payload;
    }
}
