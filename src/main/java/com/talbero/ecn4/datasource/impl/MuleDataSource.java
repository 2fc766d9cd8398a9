/*
 * IDataSource that talks to a server through a Mule client and ClientHelper. Reads of node status,
 * miscellaneous data and domain tables go to the synchronous endpoint. Messages, domain inserts,
 * updates and deletes, and node status go to the asynchronous endpoint. Every operation except
 * waitForDataSource rethrows MuleException as Ecn4RuntimeException. Three listener lists are kept
 * for Mule bridges to read through unmodifiable getters. initService registers the instance with
 * MuleUtils, waitForDataSource blocks until a ping succeeds, and destroyService empties the
 * listener lists and drops heartbeat nodes.
 */
package com.talbero.ecn4.datasource.impl;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.datasource.api.IDataSource;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.esb.impl.HeartBeatPublisher;
import com.talbero.ecn4.esb.mule.Ecn4Endpoints;
import com.talbero.ecn4.esb.mule.MuleUtils;
import com.talbero.ecn4.memory.impl.DomainModelLoader;
import com.talbero.ecn4.memory.impl.Ecn4BundleManagerFactory;
import com.talbero.ecn4.memory.impl.YardModelLoader;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.StopWatch;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.cache.INetworkNodeUpdater;
import com.talbero.xpscache.cache.NetworkNode;
import com.talbero.xpscache.esb.message.ClientHelper;
import com.talbero.xpscache.esb.message.DataWrapper;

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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleException;
import org.mule.api.client.MuleClient;

public class MuleDataSource extends AbstractService implements IDataSource {
    public MuleDataSource(@NotNull IEcn4Context inContext) {
        _context = inContext;
        // The helper is scoped by the cache scope taken from the application settings.
        _clientHelper = new ClientHelper(Ecn4Util.getCacheScope(_context.getAppSettings()));
        // A single Mule client is obtained here and reused by every call.
        _muleClient = MuleUtils.muleClient();
    }

    @Override
    public void initService() {
        // Hands this instance to MuleUtils when the service starts.
        MuleUtils.registerDataSource(this);
    }

    @Override
    public void destroyService() {
        _miscListeners.clear();
        _networkNodeListeners.clear();
        _objectListeners.clear();

        // Removes every heartbeat node, including those added by register.
        HeartBeatPublisher.removeAllNodes();
    }

    @NotNull
    @Override
    public Collection<NetworkNode> getNetworkNodes() {
        try {
            Collection<NetworkNode> networkNodes =
                    _clientHelper.getNodeStatus(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());
            return networkNodes;
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void addMiscListener(@NotNull IDataSourceEventListener... inListeners) {
        // An empty call returns at once. Otherwise duplicates are kept, so a listener passed twice
        // is notified twice by whoever iterates the list.
        if (inListeners.length == 0) {
            return;
        }
        _miscListeners.addAll(Arrays.asList(inListeners));
    }

    @NotNull
    public List<IDataSourceEventListener> getMiscListeners() {
        // A read-only view, not a copy: later additions and the clearing in destroyService show
        // through it.
        return Collections.unmodifiableList(_miscListeners);
    }

    @Override
    public void addNetworkNodeListener(@NotNull IDataSourceEventListener... inListeners) {
        if (inListeners.length == 0) {
            return;
        }
        _networkNodeListeners.addAll(Arrays.asList(inListeners));
    }

    @NotNull
    public List<IDataSourceEventListener> getNetworkNodeListeners() {
        return Collections.unmodifiableList(_networkNodeListeners);
    }

    @Override
    public void removeObjectListener(@NotNull IDataSourceEventListener inListener) {
        // Removes only the first occurrence, and fails loudly for a listener never added.
        // Miscellaneous and network-node listeners have no removal method.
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

    @NotNull
    public List<IDataSourceEventListener> getDomainModelListeners() {
        return Collections.unmodifiableList(_objectListeners);
    }

    @Override
    public void waitForDataSource() {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Start Waiting for mule datasource");
        }

        try {
            // One immediate attempt comes first, so an already reachable server costs no polling
            // delay.
            String ping = _clientHelper.initialPingWithPurge(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());
            // StringUtils treats null, empty and whitespace-only replies all as no answer.
            if (StringUtils.isNotBlank(ping)) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("Connected to " + ping);
                }
                return;
            }
        } catch (MuleException e) {
            if (LOGGER.isInfoEnabled()) {
                // A failed ping is only logged at info level, and control falls through to the
                // polling loop.
                LOGGER.info(e.getMessage(), e);
            }
        }

        // Not reachable yet: poll at the configured interval until a ping succeeds
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        // Read in milliseconds and used as both the first delay and the period. For example, 2000
        // means the first retry comes 2 s after the failed initial ping and then every 2 s.
        final long pollingInterval = _context.getAppSettings().getSetting(COM_NAVIS_ECN4_STARTUP_POLLING_INTERVAL)
                .longValue();
        // The executor is shut down when the method returns, so its thread is released.
        final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> scheduledFuture = executor
                .scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after success but before cancel would otherwise ping again, so they
                        // return early.
                        if (countDownLatch.getCount() == 0) {
                            return;
                        }
                        try {
                            String ping = _clientHelper.initialPingWithPurge(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());
                            if (StringUtils.isNotBlank(ping)) {
                                if (LOGGER.isInfoEnabled()) {
                                    LOGGER.info("Connected to " + ping);
                                }
                                // Releases the await below, and the guard above makes every later
                                // run a no-op.
                                countDownLatch.countDown();
                            }
                        } catch (MuleException e) {
                            if (LOGGER.isInfoEnabled()) {
                                LOGGER.info(e.getMessage(), e);
                            }
                        }
                    }
                }, pollingInterval, pollingInterval, TimeUnit.MILLISECONDS);


        try {
            // No timeout: this blocks until a ping succeeds or the thread is interrupted.
            countDownLatch.await();
        } catch (InterruptedException e) {
            // After an interrupt the method logs the error, stops polling and returns although no
            // ping succeeded. The interrupt flag is not restored.
            LOGGER.error("Interrupted while waiting for the data source to come online" + e.getMessage(), e);
        }

        // cancel(true) also interrupts a ping that is running at that moment.
        scheduledFuture.cancel(true);
        executor.shutdownNow();
    }

    @Override
    public void populateDataSource() {
    }

    @Override
    public void populateYardModel(@NotNull YardModelLoader inYardModelLoader) {
        Collection<DataWrapper> objects;
        try {
            objects = _clientHelper.getMiscellaneous(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString());
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
        // The yard file bytes come from the first YardFile entry in the miscellaneous data.
        byte[] yardFile = extractData(objects, DataWrapper.Kind.YardFile);
        inYardModelLoader.load(yardFile, null);
    }

    private static byte[] extractData(@NotNull final Collection<DataWrapper> inObjects,
                                      @NotNull final DataWrapper.Kind inKind) {
        // The first matching wrapper wins and later ones of the same kind are ignored. An empty
        // collection or one without that kind throws IllegalStateException.
        for (DataWrapper wrapper : inObjects) {
            if (wrapper.getKind() == inKind) {
                return wrapper.getData();
            }
        }
        throw new IllegalStateException(inKind + " missing from Miscellaneous table");
    }

    @Override
    public void populateDomainModel(@NotNull DomainModelLoader inEcn4DomainModelLoader) {
        Collection<XpsObject> allXpsObjects = new ArrayList<XpsObject>();
        StopWatch stopWatch = new StopWatch();
        stopWatch.start("Fetch data");
        // One synchronous request per managed table id. The first MuleException aborts the whole
        // load before anything reaches the loader.
        for (final int tableId : Ecn4BundleManagerFactory.getTableIdOfManagedObjects()) {
            // table 56 is not fetched as part of the domain model
            if (tableId == 56) {
                continue;
            }
            try {
                final Collection<XpsObject> xpsObjects = _clientHelper.getDomainModel(_muleClient, Ecn4Endpoints.SERVER_SYNCH.toString(), tableId);
                allXpsObjects.addAll(xpsObjects);
            } catch (MuleException e) {
                throw new Ecn4RuntimeException(e.getMessage(), e);
            }
        }
        stopWatch.stop();
        // Logged at error level, so the count and timing appear whenever error logging is on.
        LOGGER.error(String.format("Fetched %d entries, %s.", allXpsObjects.size(), stopWatch.shortSummary()));

        // The loader receives all tables together only after every fetch succeeded, and
        // logIncompleteObjects runs on the result.
        inEcn4DomainModelLoader.load(allXpsObjects);
        inEcn4DomainModelLoader.logIncompleteObjects();
    }

    @Override
    public void put(@NotNull BentoNode inEvent) {
        try {
            _clientHelper.insertMessage(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inEvent);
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

    @Override
    public void update(@NotNull XpsObject inXpsObject) {
        try {
            _clientHelper.updateDomainModel(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inXpsObject);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }


    @Override
    public void remove(@NotNull XpsObject inXpsObject) {
        try {
            // A delete sends only the object's metadata, not its full content.
            _clientHelper.deleteDomainModel(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inXpsObject.meta());
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }


    @Override
    public void register(@NotNull NetworkNode inNetworkNode, @Nullable INetworkNodeUpdater inUpdater) {
        try {
            // The node joins the heartbeat publisher only after its status was sent without error.
            // inUpdater is not used.
            _clientHelper.insertNodeStatus(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inNetworkNode);
            HeartBeatPublisher.addNode(inNetworkNode);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    public void update(@NotNull NetworkNode inNetworkNode) {
        try {
            // Unlike register, an update leaves the heartbeat publisher's nodes untouched.
            _clientHelper.updateNodeStatus(_muleClient, Ecn4Endpoints.SERVER_ASYNCH.toString(), inNetworkNode);
        } catch (MuleException e) {
            throw new Ecn4RuntimeException(e.getMessage(), e);
        }
    }


    /**
     * The three lists keep registration order and duplicates. Only removeObjectListener removes
     * single entries, and destroyService empties all three.
     */
    private final List<IDataSourceEventListener> _miscListeners = new ArrayList<IDataSourceEventListener>();
    private final List<IDataSourceEventListener> _networkNodeListeners = new ArrayList<IDataSourceEventListener>();
    private final List<IDataSourceEventListener> _objectListeners = new ArrayList<IDataSourceEventListener>();
    protected final IEcn4Context _context;
    protected final ClientHelper _clientHelper;
    private static final Logger LOGGER = Logger.getLogger(MuleDataSource.class);
    @NonNls
    public static final String COM_NAVIS_ECN4_STARTUP_POLLING_INTERVAL = "com.talbero.ecn4.STARTUP_POLLING_INTERVAL";
    protected final MuleClient _muleClient;
}
