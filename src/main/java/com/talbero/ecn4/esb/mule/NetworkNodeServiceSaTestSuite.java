/*
 * Sends a Java-serialized network node over an HTTP PUT and checks that the endpoint answered 200.
 */
package com.talbero.ecn4.esb.mule;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.xpscache.cache.NetworkNode;

import java.io.IOException;

import junit.framework.TestCase;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.ByteArrayRequestEntity;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.lang.SerializationUtils;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Service client that can be used to simulate the sending of a non-local network node into the cache (via the mule service).
 */
public final class NetworkNodeServiceSaTestSuite extends Ecn4MuleTestCase {

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();
        // Set after the base setup on every method run; this class never clears it.
        System.setProperty("com.talbero.shared.esb.ENABLED", "true");
    }

    @Test
    public void testSendNetworkNode() {
        CacheTemplate template = new CacheTemplate() {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {
                HttpClient httpClient = new HttpClient();
                String hostAddress = System.getProperty("com.talbero.shared.esb.ecn4.ADDRESS");
                String port = System.getProperty("com.talbero.shared.esb.ecn4.PORT_2");
                String address = String.format("http://%s:%s/networknode", hostAddress, port);
                PutMethod put = new PutMethod(address);
                NetworkNode networkNode = NetworkNode.newScopeSingletonNode(true, "/", "ECN4WEB", "ecn4Web");
                // The body is the node's Java-serialized bytes, not text, so the receiving side
                // has to deserialize it before treating the payload as a NetworkNode.
                RequestEntity entity = new ByteArrayRequestEntity(SerializationUtils.serialize(networkNode));
                put.setRequestEntity(entity);
                int responseCode = httpClient.executeMethod(put);
                TestCase.assertEquals(200, responseCode); // else cannot reach target endpoint
            }
        };
        template.initAndExecute();
    }
}
