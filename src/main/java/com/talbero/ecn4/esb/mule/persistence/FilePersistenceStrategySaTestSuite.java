/*
 * Runs one store, restore, load and remove round trip through the queue persistence delegate
 * against a bootstrap that also loads a file endpoint test configuration, and checks that both the
 * id and the object survive it. The queue name is the address of the endpoint registered under the
 * test queue's name.
 */
package com.talbero.ecn4.esb.mule.persistence;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.util.queue.QueuePersistenceStrategy;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Stores, restores, loads and removes an object through the queue persistence strategy delegate using the default
 * file persistence strategy.
 */
public final class FilePersistenceStrategySaTestSuite extends Ecn4MuleTestCase {

    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();
        // Set after the base setup on every method run; this class never clears it.
        System.setProperty("com.talbero.ecn4.ocr.ENABLED", "true");
    }

    @Test
    public void testDefaultFilePersistenceStrategy() {
        CacheTemplate template = new CacheTemplate() {

            @Override
            protected Ecn4Bootstrap createBootStrap() {
                return new Ecn4TestBootstrap(getTestConfiguration()) {
                    @NotNull
                    @Override
                    protected String getMuleEndpoints() {
                        // The leading space keeps the added file name apart from the names already
                        // returned.
                        return super.getMuleEndpoints() + " mule/file-endpoint-test-config.xml";
                    }
                };
            }

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException {
                QueuePersistenceStrategyDelegate queuePersistenceStrategyDelegate = new QueuePersistenceStrategyDelegate();
                // MuleUtils.muleContext throws IllegalStateException unless the bootstrap has
                // already initialized Mule.
                queuePersistenceStrategyDelegate.setMuleContext(MuleUtils.muleContext());
                queuePersistenceStrategyDelegate.start();
                queuePersistenceStrategyDelegate.open();
                String persistedQueue = getEndpointQueue(Ecn4Endpoints.TEST_QUEUE);
                String objectToStore = "Stored Object";
                Object id = queuePersistenceStrategyDelegate.store(persistedQueue, objectToStore);
                TestCase.assertNotNull("Object Id 'null'", id);
                List<QueuePersistenceStrategy.Holder> restoredObject = queuePersistenceStrategyDelegate.restore();
                // Expecting exactly one holder assumes the store held no other .msg files before
                // this run.
                TestCase.assertEquals(1, restoredObject.size());
                QueuePersistenceStrategy.Holder onlyElement = restoredObject.get(0);
                Object restoredId = onlyElement.getId();
                // Restore rebuilds the id from the file name, so matching the returned id shows
                // the path round trip kept the UUID intact.
                TestCase.assertEquals(String.format(" %s does not == restored Id %s", id, restoredId), id, restoredId);
                Object loadedObject = queuePersistenceStrategyDelegate.load(persistedQueue, id);
                TestCase.assertEquals(String.format(" %s != %s", objectToStore, loadedObject), objectToStore, loadedObject);
                // Removing the entry leaves the store empty again, which the single-holder check
                // on a later run relies on; an assertion failure above skips this step.
                queuePersistenceStrategyDelegate.remove(persistedQueue, id);
                queuePersistenceStrategyDelegate.close();
            }
        };
        template.initAndExecute();
    }

    @NotNull
    private static String getEndpointQueue(@NotNull Ecn4Endpoints inEndpoint) {
        Collection<ImmutableEndpoint> immutableEndpoints = MuleUtils.muleContext().getRegistry().lookupObjects(ImmutableEndpoint.class);
        for (ImmutableEndpoint endpoint : immutableEndpoints) {
            // Matches the enum constant's toString against each registered endpoint name; the
            // first match wins.
            if (inEndpoint.toString().equals(endpoint.getName())) {
                return endpoint.getEndpointURI().getAddress();
            }
        }
        throw new IllegalArgumentException("No endpoint defined for " + inEndpoint);
    }
}
