/*
 * Checks end to end that network node status messages sent to the client test endpoint reach the
 * status manager. The template boots the default Mule test configuration and runs execute. The
 * test then inserts a node, raises its memory use and deletes it, polling the status manager after
 * each message. Each check assumes the one before it passed, so the steps must stay in this order.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.IStatusManager;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.util.CacheHelper;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class NetworkNodeMuleToEcn4BridgeSaTestSuite
        extends Ecn4MuleTestCase {

    @Test
    public void testReceiveNetworkNode()
            throws MuleException {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws MuleException {
                final IEcn4Context context = inBootstrap.getContext();
                final IStatusManager statusManager = context.getStatusManager();
                // The node is created with app "TEST_APP" and name "TEST_NAME"; the status manager
                // is first checked under the name and afterwards looked up under the app.
                final NetworkNode networkNode = NetworkNode.newScopeSingletonNode(false,
                        statusManager.getScope(), "TEST_APP", "TEST_NAME");

                TestCase.assertNull(statusManager.get("TEST_NAME"));

                final MuleClient muleClient = MuleUtils.muleClient();
                final ClientHelper clientHelper = new ClientHelper("TEST/SCOPE");

                clientHelper.insertNodeStatus(muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), networkNode);

                // A fixed pause comes before the polling; waitForEvent then rechecks the condition
                // until it holds or gives up, and returns whether it held.
                CacheHelper.sleep(4);

                final boolean nodeAdded = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        return context.getStatusManager().get("TEST_APP") != null;
                    }
                }, 100, 1000);
                TestCase.assertTrue(nodeAdded);

                NetworkNode smNode = statusManager.get("TEST_APP");
                TestCase.assertNotNull(smNode);
                // The status manager holds the very instance that was sent, not an equal copy.
                TestCase.assertSame(networkNode, smNode);
                TestCase.assertEquals(0L, smNode._memoryUsed);

                // The update changes only the memory used, from 0 to 10, and sends the node again
                // as a status update.
                networkNode._memoryUsed = 10;
                clientHelper.updateNodeStatus(muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), networkNode);

                CacheHelper.sleep(4);

                final boolean nodeUpdated = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        final NetworkNode node = context.getStatusManager().get("TEST_APP");
                        return node != null && node._memoryUsed == 10;
                    }
                }, 100, 1000);
                TestCase.assertTrue(nodeUpdated);

                smNode = statusManager.get("TEST_APP");
                TestCase.assertNotNull(smNode);
                TestCase.assertSame(networkNode, smNode);
                TestCase.assertEquals(10L, smNode._memoryUsed);

                // No fixed pause precedes the deletion check; the polling loop alone waits for the
                // node to disappear.
                clientHelper.deleteNodeStatus(muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), networkNode);

                final boolean nodeDeleted = Ecn4Util.waitForEvent(new IEventCheck() {
                    @Override
                    public boolean eventOccured() {
                        return context.getStatusManager().get("TEST_APP") == null;
                    }
                }, 100, 1000);
                TestCase.assertTrue(nodeDeleted);

                TestCase.assertNull(statusManager.get("TEST_APP"));
            }
        };
        // Runs the execute body above inside the template's initialized bootstrap.
        template.initAndExecute();
    }
}
