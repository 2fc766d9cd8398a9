/*
 * A data source that talks to the server through the Mule client. Bento nodes, domain objects and
 * network node status go out asynchronously to the server endpoint, and the mock methods send the
 * same messages to the client test endpoint instead. Listeners are kept in three in-memory lists
 * that the Mule-to-ECN4 bridges read back through the getters. The yard and domain models are
 * loaded through Ecn4Util from files rather than over the bus. waitForDataSource blocks the caller
 * by pinging the synchronous server endpoint until it answers, and everywhere else a MuleException
 * is rethrown as an unchecked Ecn4RuntimeException.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.esb.impl.HeartBeatPublisher;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.memory.impl.YardModelLoader;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;

public class MuleTestDataSource
        extends MuleDataSource
        implements IDataSource {

    // ------------------------------------------------------------
    // Instance Data
    // ------------------------------------------------------------

    private final List<IDataSourceEventListener> _miscListeners;
    /**
     * Listeners handed to the network node bridge; like the other two lists it is never
     * deduplicated, so adding the same listener twice stores it twice.
     */
    private final List<IDataSourceEventListener> _networkNodeListeners;
    /**
     * Object listeners, exposed through getDomainModelListeners, which the XpsObject bridge passes
     * each incoming event to.
     */
    private final List<IDataSourceEventListener> _objectListeners;

    /**
     * Logs under the MuleDataSource class name, so this class's output appears together with the
     * superclass's.
     */
    private static final Logger LOGGER = Logger.getLogger(MuleDataSource.class);

    /**
     * Setting key read by waitForDataSource as both the initial delay and the period in
     * milliseconds; a value of zero or below makes scheduleAtFixedRate throw
     * IllegalArgumentException.
     */
    @NonNls
    public static final String COM_NAVIS_ECN4_STARTUP_POLLING_INTERVAL = "com.talbero.ecn4.STARTUP_POLLING_INTERVAL";

    // ------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------


    public MuleTestDataSource(@NotNull IEcn4Context inContext) {
        super(inContext);
        // All three lists start empty and are filled only by the add methods; destroyService
        // clears them again.
        _miscListeners = new ArrayList<>();
        _networkNodeListeners = new ArrayList<>();
        _objectListeners = new ArrayList<>();
    }

    // ------------------------------------------------------------
    // Overridden Methods from Superclass
    // ------------------------------------------------------------

    @Override
    public void initService() {
        // Registering with MuleUtils is the only setup step here, because the listener lists
        // already exist from the constructor.
        MuleUtils.registerDataSource(this);
    }

    /**
     * Drops every registered listener and heartbeat node. The Mule client itself is left alone here.
     */
    @Override
    public void destroyService() {
        _miscListeners.clear();
        _networkNodeListeners.clear();
        _objectListeners.clear();
        HeartBeatPublisher.removeAllNodes();
    }

    /**
     * Asks the synchronous server endpoint for the current node status and returns what the client
     * helper gives back; a MuleException becomes an Ecn4RuntimeException, so callers never handle
     * a checked exception.
     */
    @Override
    @NotNull
    public Collection<NetworkNode> getNetworkNodes() {
        try {
            Collection<NetworkNode> networkNodes = _clientHelper
                    .getNodeStatus(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());

            return networkNodes;

        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    // ------------------------------------------------------------
    // Implementation of IDataSource Interface
    // ------------------------------------------------------------

    @Override
    @SuppressWarnings("RefusedBequest")
    public void addMiscListener(@NotNull IDataSourceEventListener... inListeners) {
        // An empty argument list leaves the list unchanged; otherwise the listeners are appended
        // in argument order, and one that is already present is added again.
        if (inListeners.length == 0) {
            return;
        }

        _miscListeners.addAll(Arrays.asList(inListeners));
    }

    /**
     * Returns a read-only view, not a copy, so listeners added later also show up through a view
     * obtained earlier.
     */
    @Override
    @NotNull
    public List<IDataSourceEventListener> getMiscListeners() {
        return Collections.unmodifiableList(_miscListeners);
    }

    @Override
    public void addNetworkNodeListener(@NotNull IDataSourceEventListener... inListeners) {
        if (inListeners.length == 0) {
            return;
        }

        _networkNodeListeners.addAll(Arrays.asList(inListeners));
    }

    @Override
    @NotNull
    public List<IDataSourceEventListener> getNetworkNodeListeners() {
        return Collections.unmodifiableList(_networkNodeListeners);
    }

    @Override
    public void removeObjectListener(@NotNull IDataSourceEventListener inListener) {
        // List.remove drops only the first equal entry, so a listener added twice must be removed
        // twice; removing one that is absent throws IllegalArgumentException.
        if (!_objectListeners.remove(inListener)) {
            throw new IllegalArgumentException("Attempt to remove listener that hasn't been registered previously");
        }
    }

    @Override
    public void addObjectListener(@NotNull IDataSourceEventListener... inListeners) {
        if (inListeners.length == 0) {
            return;
        }
        _objectListeners.addAll(Arrays.asList(inListeners));
    }

    @Override
    @NotNull
    public List<IDataSourceEventListener> getDomainModelListeners() {
        return Collections.unmodifiableList(_objectListeners);
    }

    @Override
    public void waitForDataSource() {
        try {
            // One ping is tried at once; a non-blank reply means the server answers, and the
            // method returns without starting a thread. A blank reply or a MuleException falls
            // through to polling.
            final String ping = _clientHelper.ping(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());
            if (StringUtils.isNotBlank(ping)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Connected to " + ping);
                }
                return;
            }
        } catch (MuleException e) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info(e.getMessage(), e);
            }
        }

        // The first successful ping in the polling task counts this latch down, and the calling
        // thread blocks on it.
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        final long pollingInterval = _context.getAppSettings().getSetting(COM_NAVIS_ECN4_STARTUP_POLLING_INTERVAL).longValue();
        // A new executor is created on each call and is shut down when the method returns.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        // The first ping runs one interval after scheduling and then once per interval. With 500
        // ms the pings come at about 500, 1000 and 1500 ms until a reply is non-blank. Failures
        // are only logged, so polling continues for as long as the server stays silent.
        final ScheduledFuture<?> scheduledFuture = executor.scheduleAtFixedRate(
                new Runnable() {
                    @Override
                    public void run() {
                        // A run that starts after the latch reached zero, but before the future is
                        // cancelled, returns without pinging again.
                        if (countDownLatch.getCount() == 0) {
                            return;
                        }
                        try {
                            final String ping = _clientHelper.ping(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());
                            if (StringUtils.isNotBlank(ping)) {
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("Connected to " + ping);
                                }
                                countDownLatch.countDown();
                            }
                        } catch (MuleException e) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(e.getMessage(), e);
                            }
                        }
                    }
                },
                pollingInterval,
                pollingInterval,
                TimeUnit.MILLISECONDS);

        try {
            // Blocks the caller with no timeout, so only a successful ping or an interrupt ends
            // the wait; after an interrupt the method still cancels the task and returns normally.
            countDownLatch.await();
        } catch (InterruptedException e) {
            LOGGER.error("Interrupted while waiting for the data source to come online" + e.getMessage(), e);
        }
        // Cancelling the future and shutting down the executor stop the polling thread, whether
        // the wait ended by a reply or by an interrupt.
        scheduledFuture.cancel(true);
        executor.shutdownNow();

    }

    @Override
    public void populateDataSource() {
        // Population of the in-memory cache models must be initiated by the consumer of the data source.
    }

    @Override
    public void populateYardModel(@NotNull YardModelLoader inYardModelLoader) {
        // The whole yard file is read into memory and passed to the loader with a null second
        // argument; a read failure is rethrown as Ecn4RuntimeException.
        File yardFile = Ecn4Util.getYardFile(_context);
        try {
            byte[] yardFileBytes = FileUtils.readFileToByteArray(yardFile);
            inYardModelLoader.load(yardFileBytes, null);

        } catch (IOException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void populateDomainModel(@NotNull DomainModelLoader inEcn4DomainModelLoader) {
        // The seed-file loader receives a new empty collection together with the caller's loader
        // and the context.
        final Collection<XpsObject> allXpsObjects = new ArrayList<>();
        Ecn4Util.loadDomainFromSeedFile(allXpsObjects, inEcn4DomainModelLoader, _context);
    }

    @Override
    public void put(@NotNull BentoNode inBentoNode) {
        try {
            // Sends the bento node to the asynchronous server endpoint; mockPut sends the same
            // payload to the client test endpoint instead.
            _clientHelper.insertMessage(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inBentoNode);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Same as put but addressed to the client test endpoint, the one the test suites in this
     * package send to when they expect a message to reach local listeners.
     */
    public void mockPut(@NotNull BentoNode inBentoNode) {
        try {
            _clientHelper.insertMessage(_muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), inBentoNode);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    public void mockInsert(@NotNull XpsObject inXpsObject) {
        try {
            _clientHelper.insertDomainModel(_muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), inXpsObject);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void insert(@NotNull XpsObject inXpsObject) {
        try {
            _clientHelper.insertDomainModel(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inXpsObject);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Loads yard bytes directly into a new YardModelLoader built from the context, without going
     * through the Mule client; the array reaches the loader unchanged, even when it is null.
     */
    public void mockPutFile(@Nullable byte[] inFile) {
        YardModelLoader loader = new YardModelLoader(_context);
        loader.load(inFile, null);
    }

    @Override
    public void update(@NotNull XpsObject inXpsObject) {
        try {
            _clientHelper.updateDomainModel(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inXpsObject);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    public void mockUpdate(@NotNull XpsObject inXpsObject) {
        try {
            _clientHelper.updateDomainModel(_muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), inXpsObject);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void remove(@NotNull XpsObject inXpsObject) {
        try {
            // A delete carries only the object's meta(), not the full object; mockRemove does the
            // same on the client test endpoint.
            _clientHelper.deleteDomainModel(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inXpsObject.meta());
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    public void mockRemove(@NotNull XpsObject inXpsObject) {
        try {
            _clientHelper.deleteDomainModel(_muleClient, Ecn4Endpoints.CLIENT_TEST_ASYNCH.toString(), inXpsObject.meta());
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * The updater argument is ignored. The node status is sent and the node joins the heartbeat.
     */
    @Override
    public void register(@NotNull NetworkNode inNetworkNode, @Nullable INetworkNodeUpdater inUpdater) {
        try {
            // The node joins the heartbeat only after its status message was sent without error;
            // if insertNodeStatus throws, the heartbeat is left unchanged.
            _clientHelper.insertNodeStatus(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inNetworkNode);
            HeartBeatPublisher.addNode(inNetworkNode);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Sends an updated status for a node; unlike register, it does not change the heartbeat.
     */
    @Override
    public void update(@NotNull NetworkNode inNetworkNode) {
        try {
            _clientHelper.updateNodeStatus(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inNetworkNode);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }
}
