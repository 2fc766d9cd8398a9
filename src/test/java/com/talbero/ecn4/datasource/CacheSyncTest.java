/*
 * Integration tests on a started program whose settings select the muleTest data source with the
 * ESB bridge on localhost, so that MuleTestDataSource, BridgeService and the Mule client carry
 * messages between the tests and the model. Each test pushes a change (a cache insert, update or
 * remove, a MISC yard file, an XML-RDT login or a debug-page command) and then polls with waitFor
 * until the model or a log shows the result. Reads go through context(), either in an
 * AbstractReadAction or through DomainObjectHandlerTestUtil. captureLog and contains share a
 * synchronized list that log appends fill from other threads while the test scans it. One test
 * also starts a second program process with copied settings and reads its output file.
 */
package com.talbero.ecn4.datasource;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import com.talbero.ecn4.Ecn4StandaloneCacheLauncher;
import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.IStatusManager;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.BridgeService;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.memory.impl.CarNaturalKeyIndexer;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.CheHandler;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionComparators;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtClient;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtEnvelope;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.cache.NodeStatus;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.util.CachePersister;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Cache synchronisation and cluster nodes with the muleTest data source: BridgeService stands in for the planning
 * server's cache server.
 */
public class CacheSyncTest extends Ecn4StartedTestBase {

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        // "muleTest" is what makes the cast to MuleTestDataSource in the first test succeed; with
        // another data source that cast throws ClassCastException.
        inSettings.put("com.talbero.ecn4.datasource.OPERATION", "muleTest");
        inSettings.put("com.talbero.shared.esb.ENABLED", "true");
        inSettings.put("com.talbero.shared.esb.bridge.ADDRESS", "localhost");
    }

    /**
     * Inserts, updates and deletes pushed by the server reach the model; a change ECN4 makes (a driver's login
     * changes the CHE's EC state) is written back to the server.
     */
    @Test
    public void serverChangesAreAppliedAndEcn4ChangesWrittenBack() throws Exception {
        // The mock insert and remove calls below exist only on this data source type, which is why
        // the cast is needed.
        MuleTestDataSource dataSource = (MuleTestDataSource) _launcher.getBootstrap().getDataSource();
        Container container = container("TEST0000001");
        Assert.assertNotNull(container);
        IDomainObjectFactory<Container> factory = DomainModelTestUtil.getBundle(context(), Container.class).getFactory();
        // The target weight always differs from the current one, so the wait cannot pass on the
        // old value: a null weight becomes 1000, and 2500 becomes 3500.
        long weight = container.getWeight() == null ? 1000L : container.getWeight() + 1000L;
        planningServerUpdate(Container.class, container, ContainerArgoBizMetafield.WEIGHT, weight);
        // The container is looked up again by natural key on each poll, because the pushed update
        // reaches the model asynchronously.
        waitFor(() -> Long.valueOf(weight).equals(container("TEST0000001").getWeight()));

        // a container is deleted and inserted with its position (the other part of the split object)
        Container deleted = container("TEST0000006");
        IDomainObjectFactory<ContainerPosition> positionFactory =
                DomainModelTestUtil.getBundle(context(), ContainerPosition.class).getFactory();
        // Both XpsObjects are built before the removal, while the container and its position can
        // still be read, and the same objects are reused for the insert.
        XpsObject removed = factory.asXpsObject(deleted);
        XpsObject removedPosition = positionFactory.asXpsObject(deleted.getContainerPosition());
        dataSource.mockRemove(removed);
        dataSource.mockRemove(removedPosition);
        waitFor(() -> container("TEST0000006") == null);
        dataSource.mockInsert(removed);
        dataSource.mockInsert(removedPosition);
        // The wait requires both the reinserted container and its reattached position, so an
        // insert that restored only one half of the split object would time out.
        waitFor(() -> container("TEST0000006") != null && "338C15.A".equals(container("TEST0000006").getContainerPosition().getLocSlot()));

        // the yard file (a MISC entry) pushed again replaces the yard model
        IXpsYardModel yardModel = yardModel();
        // The yard entry is taken from the MISC cache dump under the key "yard.nyd", the same key
        // the message sends below.
        XpsObject yardFile = CachePersister.readCacheEntriesFromResource(Ecn4Util.getMiscCacheDumpFile(context())).get("yard.nyd");
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(ClientHelper.PROPERTY_MESSAGE_CHANNEL, ClientHelper.CHANNEL_MISCELLANEOUS);
        properties.put(ClientHelper.PROPERTY_MESSAGE_KIND, "UPDATE");
        properties.put(ClientHelper.PROPERTY_MESSAGE_KEY, "yard.nyd");
        MuleUtils.muleClient().dispatch(Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), yardFile, properties);
        // This is an identity comparison. The pushed file can hold the same yard as before, so
        // only a new model instance shows that a replacement happened.
        waitFor(() -> yardModel() != yardModel);
        Assert.assertEquals(yardModel().getYardCode(), "MAIN");

        // The appender is attached before the login is sent, so the BridgeService line written on
        // the write-back cannot be missed.
        List<String> serverLog = captureLog(Logger.getLogger(BridgeService.class));
        // Both callbacks are empty because the test checks the write-back in the server log, not
        // the XML-RDT reply.
        XmlRdtClient client = new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
            @Override
            public void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage) {
            }

            @Override
            public void exceptionCaught(@NotNull Throwable inCause) {
            }
        });
        client.connect(InetAddress.getLoopbackAddress(), _xmlRdtPort);
        try {
            XmlRdtEnvelope login = new XmlRdtEnvelope();
            login.setMessage("<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='720'>"
                             + "<user AVAL='L' PGRM='CHE' LOGN='1234'><pool name='UNASSIGNED'/></user></che></message>");
            client.send(login);
            waitFor(() -> contains(serverLog, "UPDATE DomainModel"));
        } finally {
            // Closing in finally releases the connection even when the log wait times out.
            client.close();
        }
    }

    /**
     * ECN4's own services are in the cluster table, resolved by name and published by the heartbeat; a second
     * ECN4 started against the same cache server pings this one over Bento (21102) and refuses to start.
     */
    @Test
    public void clusterStatusHeartbeatAndSingleInstance() throws Exception {
        IStatusManager statusManager = context().getStatusManager();
        NetworkNode bento = statusManager.get("Ecn4BentoServerService");
        Assert.assertNotNull(bento);
        Assert.assertEquals(bento._state, NodeStatus.ACTIVE);
        // The cluster table must report the same XML-RDT port that the test connects to.
        Assert.assertEquals(statusManager.get("XMLRDTService")._port, _xmlRdtPort);
        Assert.assertEquals(context().getEndpointConfigurationManager().getEndPointLocation(NavisEndPoint.ECN4).getPort(),
                            _bentoPort);
        Assert.assertNull(context().getEndpointConfigurationManager().getEndPointLocation(NavisEndPoint.SPARCS_N4));

        // The helper is scoped to the cache scope from the running program's settings, so
        // getNodeStatus reads this program's cluster.
        ClientHelper clientHelper = new ClientHelper(Ecn4Util.getCacheScope(context().getAppSettings()));
        waitFor(() -> {
            try {
                for (NetworkNode node : clientHelper.getNodeStatus(MuleUtils.muleClient(),
                                                                   Ecn4Endpoints.SERVER_SYNCH.toString())) {
                    // A node of the right type counts only once its heartbeat time is no longer
                    // Long.MAX_VALUE. Listing the node alone is not enough.
                    if ("Ecn4BentoServerService".equals(node._type) && node._lastHeartbeatTime != Long.MAX_VALUE) {
                        return true;
                    }
                }
                return false;
            } catch (Exception e) {
                // A failed status query is rethrown unchecked, so it fails the wait rather than
                // reading as false.
                throw new IllegalStateException(e);
            }
        });

        List<String> command = new ArrayList<String>();
        // The second process runs the same JVM and the same class path as the test.
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        for (String key : new String[]{"com.talbero.ecn4.datasource.OPERATION", "com.talbero.shared.esb.ENABLED",
                                       "com.talbero.shared.esb.bridge.ADDRESS", "com.talbero.ecn4.esb.PERSISTENCE_STORE"}) {
            // The data-source, ESB, bridge and persistence settings are copied from this JVM's
            // system properties, so the second program reaches the same cache server.
            command.add("-D" + key + "=" + System.getProperty(key));
        }
        // Each listener of the second program gets its own free port, so a bind clash cannot be
        // what stops it.
        command.add("-Dcom.talbero.ecn4.bento.PORT=" + freePort());
        command.add("-Dcom.talbero.ecn4.xmlrdt.PORT=" + freePort());
        command.add("-Dcom.talbero.ecn4.remotecommands.PORT=" + freePort());
        command.add("-Dcom.talbero.ecn4.http.PORT=" + freePort());
        command.add(Ecn4StandaloneCacheLauncher.class.getName());
        command.add("start");
        File output = File.createTempFile("second-ecn4", ".log");
        // Standard error is merged into the temp file, so the single log read below holds all of
        // the process output.
        Process second = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
        try {
            // The second program has to exit on its own within 90 seconds. destroyForcibly in
            // finally stops a process that hangs or outlives a failed assertion.
            Assert.assertTrue(second.waitFor(90, TimeUnit.SECONDS), "second ECN4 did not stop");
        } finally {
            second.destroyForcibly();
        }
        String log = new String(java.nio.file.Files.readAllBytes(output.toPath()), "UTF-8");
        // The failure message carries only the tail of the log. A 10000-character log shows
        // characters 6000 to 9999.
        Assert.assertTrue(log.contains("another ecn4 exists"), log.length() > 4000 ? log.substring(log.length() - 4000) : log);
        // The refusal must come before readiness. A log that holds both lines would fail here.
        Assert.assertFalse(log.contains("ECN4 ready"));
    }

    /**
     * An indexer registered on the running context is found under the name it was given.
     */
    @Test
    public void indexerAddedToTheRunningContextIsFoundByName() {
        IIndexer indexer = new CarNaturalKeyIndexer(context());
        context().addIndexer("CarsByNaturalKeyCopy", indexer);
        // assertSame checks the lookup returns the registered object itself, not an equal one.
        Assert.assertSame(context().getIndexer("CarsByNaturalKeyCopy"), indexer);
        Assert.assertTrue(context().getIndexers().contains(indexer));
    }

    /**
     * A container's hazards, a user's program names and the shared parameters are lists: a debug-page update
     * giving one as text is refused, not reported as an unknown attribute.
     */
    @Test
    public void dbUpdateOfAListFieldIsRefused() throws Exception {
        for (String command : new String[] {"DBUpdate(containers, TEST0000001, _hazards, 1.4)",
                "DBUpdate(ec.users, 1234, _programNames, CHE)", "DBUpdate(shared.parameters, ALL, _parameters, CHEJQA)"}) {
            // Each command must give this exact text. A different error, such as an
            // unknown-attribute message, fails the assertion.
            Assert.assertEquals(debug(command), "---Error executing command >" + command + "<: array not supported---");
        }
    }

    /**
     * The server sends a yard container's position without a slot on a carriage; the CHE job order of two yard
     * jobs, one of them for that container, still sorts them by queue and sequence.
     */
    @Test
    public void yardJobsSortWhenAContainerHasNoCarriageSlot() throws Exception {
        planningServerUpdate(ContainerPosition.class, container("TEST0000004").getContainerPosition(),
                             ContainerPositionBizMetafield.LOC_SLOT_ON_CARRIAGE, null);
        waitFor(() -> container("TEST0000004").getPosOnCarriage() == null);

        WorkInstruction load = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -1126586080L, context());
        WorkInstruction yardMove = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, -1000000004L, context());
        // The sort runs inside a read action against the live context, and execute() returns the
        // filled ActionResult.
        ActionResult<List<WorkInstruction>> sorted = new AbstractReadAction<List<WorkInstruction>>(context()) {
            @Override
            protected void run(ActionResult<List<WorkInstruction>> inResult) {
                inResult.setResultValue(new CheHandler(context()).sortJobWorkInstructions(Arrays.asList(load, yardMove)));
            }
        }.execute();
        // Any exception captured in the action is rethrown here, so it is not mistaken for a wrong
        // order.
        sorted.throwExceptionIfExists();
        List<WorkInstruction> byQueueThenSequence = new ArrayList<WorkInstruction>(Arrays.asList(load, yardMove));
        // The expected order is computed separately from the same two instructions, using the
        // queue-then-sequence comparator.
        Collections.sort(byQueueThenSequence, WorkInstructionComparators.COMPARE_BY_QUEUE_THEN_SEQUENCE);
        Assert.assertEquals(sorted.getResultValue(), byQueueThenSequence);
    }

    private IXpsYardModel yardModel() {
        // The yard model is read inside an AbstractReadAction. Successive calls can therefore
        // return different instances once a new yard file has been applied.
        AbstractReadAction<IXpsYardModel> action = new AbstractReadAction<IXpsYardModel>(context()) {
            @Override
            protected void run(ActionResult<IXpsYardModel> inResult) {
                inResult.setResultValue(context().getStorageIndexManager().getYardModel());
            }
        };
        return action.execute().getResultValue();
    }

    private Container container(String inId) {
        // Callers treat a null result as the container being absent from the model, as the removal
        // wait does.
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inId), context());
    }

    private static List<String> captureLog(Logger inLogger) {
        // The list is synchronized because log events may be appended from threads other than the
        // test thread.
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        inLogger.addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent inEvent) {
                // The rendered message is stored without a layout, which is why requiresLayout
                // returns false.
                lines.add(inEvent.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        return lines;
    }

    private static boolean contains(List<String> inLines, String inText) {
        // Iterating a synchronizedList must hold the list's own lock, or a concurrent append could
        // throw ConcurrentModificationException.
        synchronized (inLines) {
            for (String line : inLines) {
                if (line.contains(inText)) {
                    return true;
                }
            }
        }
        return false;
    }
}
