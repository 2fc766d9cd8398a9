package com.talbero.ecn4;

import com.google.common.net.InetAddresses;
import com.talbero.ecn4.cache.api.IStatusListener;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.List;

import junit.framework.TestCase;

import org.easymock.EasyMock;
import org.easymock.IArgumentMatcher;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Network node service manager Test Suite.
 */
@Test
public class StatusManagerSaTestSuite extends TestCase {

    @Test
    public void testCreateNetworkNode()     {
        // setup
        IStatusManager statusManager = new StatusManager(CACHE_SCOPE);
        // Stands for what createNetworkNode should produce: name "ECN4", scope CACHE_SCOPE and the
        // defaults of a new node.
        NetworkNode expectedNode = new NetworkNode(false, "", CACHE_SCOPE, "type", "ECN4");
        // exercise
        NetworkNode node = statusManager.createNetworkNode(expectedNode._type, expectedNode._port, expectedNode._autoUpdate);
        // verify
        assertEquals(expectedNode._name, node._name);
        assertEquals(expectedNode._type, node._type);
        assertEquals(expectedNode._port, node._port);
        assertEquals(expectedNode._autoUpdate, node._autoUpdate);
        assertEquals(expectedNode._state, node._state);
        // A new node's start and shutdown times are both Long.MAX_VALUE, as the initial-state
        // checks in testStarted confirm.
        assertEquals(expectedNode._startupTime, node._startupTime);
        assertEquals(expectedNode._shutdownTime, node._shutdownTime);
    }

    /**
     * Status Manager Status listener verification.
     * <p/>
     * Verifies service nodes changes result in calling the nodes event
     * listeners with expected parameter values. E.g., started() and setStatus()
     * update calling all status listeners in order and with expected values.
     */
    @Test
    public void testStarted() {
        // setup
        IStatusManager statusManager = new StatusManager(CACHE_SCOPE);
        // Strict mocks make each listener fail on calls out of the recorded order.
        final IStatusListener listener1 = EasyMock.createStrictMock(IStatusListener.class);
        final IStatusListener listener2 = EasyMock.createStrictMock(IStatusListener.class);
        final NetworkNode expectedNode = new NetworkNode(false, "", CACHE_SCOPE, "type", "ECN4");

        assertEquals("validate NetworkNode initial state", NodeStatus.CONNECTED, expectedNode._state);
        assertEquals("validate NetworkNode initial startup Time", Long.MAX_VALUE, expectedNode._startupTime);
        assertEquals("validate NetworkNode initial shutdown Time", Long.MAX_VALUE, expectedNode._shutdownTime);

        // setup expected property change events
        listener1.register(equalsNetworkNode(expectedNode));
        listener2.register(equalsNetworkNode(expectedNode));
        listener1.update(equalsNetworkNode(expectedNode));
        listener2.update(equalsNetworkNode(expectedNode));
        listener1.update(equalsNetworkNode(expectedNode));
        listener2.update(equalsNetworkNode(expectedNode));
        listener1.update(equalsNetworkNode(expectedNode));
        listener2.update(equalsNetworkNode(expectedNode));

        EasyMock.replay(listener1, listener2);

        statusManager.addListener(listener1);
        statusManager.addListener(listener2);

        // exercise & verify
        statusManager.started(statusManager.createNetworkNode(expectedNode._type, expectedNode._port, expectedNode._autoUpdate));

        // dummy Service Update vs actual Service Update
        try {statusManager.setStatus("--" + expectedNode._type, NodeStatus.INITIALIZING, null);}
        catch (IllegalStateException e) {}

        // The expected node is changed before each real call, because the matcher reads its fields
        // when the call is matched.
        expectedNode._state = NodeStatus.INITIALIZING;
        statusManager.setStatus(expectedNode._type, NodeStatus.INITIALIZING, null);

        expectedNode._state = NodeStatus.ACTIVE;
        // Times are matched to ten-second precision, so taking the current time here is close
        // enough to the time the manager sets.
        expectedNode._startupTime = System.currentTimeMillis();
        statusManager.setStatus(expectedNode._type, NodeStatus.ACTIVE, null);

        // dummy Service shutdown vs actual Service shutdown
        statusManager.stop("--" + expectedNode._type);

        expectedNode._state = NodeStatus.SHUTDOWN;
        expectedNode._shutdownTime = System.currentTimeMillis();
        statusManager.stop(expectedNode._type);

        EasyMock.verify(listener1, listener2);
    }

    /**
     * Get numeric IP address from status manager.
     * <p/>
     * Set up status manager with one service with numeric IP address and another with alpha address
     * and ensure that only active services resolve and that a non-numeric address is rejected.
     */
    @Test
    public void testGetServiceAddress() {
        // setup
        IStatusManager statusManager = new StatusManager(CACHE_SCOPE);

        NetworkNode node = NetworkNode.newScopeSingletonNode(false, CACHE_SCOPE, SVC_WITH_NUMERIC_ADDRESS, APP_NAME);
        node._ipAddress = "127.0.0.1";
        node._state = NodeStatus.ACTIVE;
        statusManager.started(node);

        NetworkNode node1 = NetworkNode.newScopeSingletonNode(false, CACHE_SCOPE, SVC_WITH_ALPHA_ADDRESS, APP_NAME);
        node1._ipAddress = "www.alpha-host.example";
        statusManager.started(node1);

        // exercise & verify
        assertNull(statusManager.getServiceAddress("undefined service"));

        // started() does not change state, so the node keeps its initial CONNECTED state.
        assertEquals(NodeStatus.CONNECTED, statusManager.get(SVC_WITH_ALPHA_ADDRESS)._state);   // alpha service not yet active
        assertNull("Ignore services that are not active", statusManager.getServiceAddress(SVC_WITH_ALPHA_ADDRESS));

        statusManager.setStatus(SVC_WITH_ALPHA_ADDRESS, NodeStatus.ACTIVE, null);
        try {
            statusManager.getServiceAddress(SVC_WITH_ALPHA_ADDRESS);
            fail("accepts non-numeric address");
        }
        catch (IllegalArgumentException e) {
            // expected
        }


        InetSocketAddress typeAddress = statusManager.getServiceAddress(SVC_WITH_NUMERIC_ADDRESS);
        assertNotNull(typeAddress);
        assertEquals(InetAddresses.forString("127.0.0.1"), typeAddress.getAddress());
    }

    /**
     * Get service URI from status manager.
     * <p/>
     * Set up status manager with an active service with alpha address and ensure the service URI
     * is built from its host name, port, info path and the requested path.
     */
    @Test
    public void testGetServiceURI() {
        // setup
        IStatusManager statusManager = new StatusManager(CACHE_SCOPE);

        // A non-unique node is used because getServiceURI looks nodes up by type and scope rather
        // than by singleton key.
        NetworkNode node = NetworkNode.newScopeNamedNonUniqueNode(false, CACHE_SCOPE, SVC_WITH_ALPHA_ADDRESS, APP_NAME);
        node._ipAddress = "www.service-host.example";
        node._port = 8080;
        node._info = APP_PATH;
        node._state = NodeStatus.ACTIVE;
        statusManager.started(node);

        List<NetworkNode> networkNodeAlphaAddresses = statusManager.get(SVC_WITH_ALPHA_ADDRESS, CACHE_SCOPE);

        NetworkNode networkNodeAlphaAddress = networkNodeAlphaAddresses.get(0);

        assert networkNodeAlphaAddress != null;
        URI serviceURI = statusManager.getServiceURI(SVC_WITH_ALPHA_ADDRESS, CACHE_SCOPE, SERVICE_PATH);
        assertNotNull(serviceURI);
        // Built from host name, port 8080, info "/aName/rest" and then SERVICE_PATH.
        assertEquals("http://www.service-host.example:8080/aName/rest/someService/someApi", serviceURI.toASCIIString());
    }

    /**
     * Report expected NetworkNode to matcher.
     *
     * @param inNetworkNode NetworkNode object.
     * @return NetworkNode
     */
    @NotNull
    private static NetworkNode equalsNetworkNode(@NotNull final NetworkNode inNetworkNode) {
        // EasyMock needs the matcher reported while the expectation is recorded; the returned node
        // is only a placeholder argument.
        EasyMock.reportMatcher(new NetworkNodeMatcher(inNetworkNode));
        return inNetworkNode;
    }

    /**
     * Expected NetworkNode property value matcher. Partial match - ensure values that its produces can be
     * tested for sanity. E.g., node name and type do not change.
     */
    private static class NetworkNodeMatcher implements IArgumentMatcher {

        /**
         * Expected value property holder to match against.
         *
         * @param inExpected expected NetworkNode.
         */
        NetworkNodeMatcher(@NotNull final NetworkNode inExpected) {
            _expected = inExpected;
        }

        /**
         * Matches port, autoUpdate, state, name and type values and startUp/shutdown times at coarse precision;
         * ipAddress and ipName are not compared.
         *
         * @param inActual object to match.
         * @return true if match; false otherwise.
         */
        public boolean matches(@NotNull final Object inActual) {
            if (!(inActual instanceof NetworkNode)) {
                return false;
            }

            final NetworkNode actual = (NetworkNode) inActual;
            // IP address and name are left out because they depend on the local host.
            return _expected._port == actual._port
                    && _expected._autoUpdate == actual._autoUpdate
                    && _expected._state.equals(actual._state)
                    && _expected._name.equals(actual._name)
                    && _expected._type.equals(actual._type)
                    && assertEqualTime(_expected._startupTime, actual._startupTime)
                    && assertEqualTime(_expected._shutdownTime, actual._shutdownTime);
        }

        /**
         * Appends result of the toString method to the buffer.
         *
         * @param inBuffer append buffer for the String value of the expected object.
         */
        public void appendTo(@NotNull final StringBuffer inBuffer) {
            inBuffer.append(_expected.toString());
        }

        /**
         * If either value is different from Long.MAX_VALUE then compare to ten-second precision.
         *
         * @param inExpected expected time in milliseconds.
         * @param inActual   actual time in milliseconds.
         * @return true if equal at ten-second precision; false otherwise.
         */
        private static boolean assertEqualTime(final long inExpected, final long inActual) {
            // Both MAX_VALUE gives true; otherwise both times are divided down to ten-second
            // buckets, e.g. 12345678 and 12349999 both fall in bucket 1234. Two times just on
            // either side of a bucket edge fail to match even when only milliseconds apart.
            return (Long.MAX_VALUE == inExpected && inExpected == inActual)
                    || inExpected / 10000 == inActual / 10000;
        }

        /**
         * Expected value.
         */
        private final NetworkNode _expected;
    }

    private static final String SVC_WITH_NUMERIC_ADDRESS = "numeric address";

    private static final String SVC_WITH_ALPHA_ADDRESS = "alpha address";

    private static final String CACHE_SCOPE = "ECN4/TEST";

    private static final String APP_NAME = "aName";

    private static final String APP_PATH = "/aName/rest";

    private static final String SERVICE_PATH = "/someService/someApi";
}
