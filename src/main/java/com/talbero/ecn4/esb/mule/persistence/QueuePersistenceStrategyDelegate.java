/*
 * Adapts Mule's queue persistence contract by picking, for each call, a per-endpoint
 * IQueuePersistenceStrategy from FilePersistenceStrategyFactory and passing it the shared store
 * directory, the endpoint address and the serializer. setMuleContext must come first, since start
 * and open both read the context. start fills the address-to-endpoint map that store, load,
 * remove, removeAll and restore rely on, and stop empties it. open sets the store directory that
 * all file operations and restore work under.
 */
package com.talbero.ecn4.esb.mule.persistence;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.transformer.wire.WireFormat;
import org.mule.transformer.wire.SerializationWireFormat;
import org.mule.util.FileUtils;
import org.mule.util.queue.QueuePersistenceStrategy;

public final class QueuePersistenceStrategyDelegate implements QueuePersistenceStrategy, MuleContextAware, Startable, Stoppable {

    public QueuePersistenceStrategyDelegate() {
        // Without an explicit serializer, Java serialization through SerializationWireFormat is
        // used.
        this(new SerializationWireFormat());
    }

    public QueuePersistenceStrategyDelegate(@NotNull WireFormat inSerializer) {
        _serializer = inSerializer;
    }

    //
    // Lifecycle callbacks
    //

    public void setMuleContext(@NotNull MuleContext inContext) {
        _muleContext = inContext;
        // The serializer is given the same context so it can work inside Mule; this must happen
        // before start or open, which both dereference the context.
        _serializer.setMuleContext(_muleContext);
    }

    public void start() {
        // Read all ImmutableEndpoints from the Mule Registry for the address as the key.
        Collection<ImmutableEndpoint> immutableEndpoints = _muleContext.getRegistry().lookupObjects(ImmutableEndpoint.class);
        for (ImmutableEndpoint endpoint : immutableEndpoints) {
            _endpointByQueue.put(endpoint.getEndpointURI().getAddress(), endpoint);
        }
    }

    public void stop() {
        // Clearing lets a later start rebuild the index from the registry's current endpoints.
        _endpointByQueue.clear();
    }

    //
    // QueuePersistenceStrategy implementation
    //

    public Object store(@NotNull String inQueue, @NotNull Object inObject) throws IOException {
        // Precondition: the queue name must equal an endpoint address indexed by start, and open
        // must have set the store directory.
        ImmutableEndpoint ecn4Endpoint = _endpointByQueue.get(inQueue);
        // The strategy is chosen on each call from the endpoint, so different queues can be stored
        // in different ways.
        IQueuePersistenceStrategy queuePersistenceStrategy = FilePersistenceStrategyFactory.filePersistenceStrategy(ecn4Endpoint);
        // The endpoint's own address is passed, which equals the queue name because the map is
        // keyed by address.
        Object id = queuePersistenceStrategy.store(_store, ecn4Endpoint.getEndpointURI().getAddress(), inObject, _serializer, _muleContext);
        return id;
    }

    public Object load(@NotNull String inQueue, @NotNull Object inObjectId) throws IOException {
        ImmutableEndpoint ecn4Endpoint = _endpointByQueue.get(inQueue);
        IQueuePersistenceStrategy queuePersistenceStrategy = FilePersistenceStrategyFactory.filePersistenceStrategy(ecn4Endpoint);
        // Despite its name, this variable holds the object the strategy loaded, not an id.
        Object id = queuePersistenceStrategy.load(_store, ecn4Endpoint.getEndpointURI().getAddress(), inObjectId, _serializer);
        return id;
    }

    public void remove(@NotNull String inQueue, @NotNull Object inObjectId) throws IOException {
        ImmutableEndpoint ecn4Endpoint = _endpointByQueue.get(inQueue);
        IQueuePersistenceStrategy queuePersistenceStrategy = FilePersistenceStrategyFactory.filePersistenceStrategy(ecn4Endpoint);
        queuePersistenceStrategy.remove(_store, ecn4Endpoint.getEndpointURI().getAddress(), inObjectId);
    }

    public void removeAll(@NotNull String inQueue, @NotNull Object inObjectId) throws IOException {
        ImmutableEndpoint ecn4Endpoint = _endpointByQueue.get(inQueue);
        IQueuePersistenceStrategy queuePersistenceStrategy = FilePersistenceStrategyFactory.filePersistenceStrategy(ecn4Endpoint);
        // The id is passed through unchanged; which entries are removed is up to the chosen
        // strategy.
        queuePersistenceStrategy.removeAll(_store, ecn4Endpoint.getEndpointURI().getAddress(), inObjectId);
    }

    @NotNull
    public List<Holder> restore() throws IOException {
        List<Holder> msgs = new ArrayList<Holder>();
        // The store is null until open runs, so restore returns an empty list instead of failing.
        if (_store == null) {
            LOGGER.warn("No store has be set on the File Persistence Strategy. Not restoring at this time");
            return msgs;
        }

        try {
            // Each subdirectory of the store is treated as one queue, named after the directory;
            // plain files in the store are ignored.
            Collection<File> files = PersistenceUtils.allSubDirectories(_store);
            for (File queue : files) {
                String queueName = queue.getName();
                ImmutableEndpoint ecn4Endpoint = _endpointByQueue.get(queueName);
                // Directories with no indexed endpoint are skipped with a warning, and their
                // contents are left on disk.
                if (ecn4Endpoint == null) {
                    LOGGER.warn("Endpoint for queue '" + queueName.toString() + "' not found. Not restoring at this time");
                    continue;
                }
                IQueuePersistenceStrategy queuePersistenceStrategy = FilePersistenceStrategyFactory.filePersistenceStrategy(ecn4Endpoint);
                // Each strategy appends to the same list, so results build up across all queues in
                // listing order.
                queuePersistenceStrategy.restoreFiles(_store, queue, msgs);
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Restore retrieved " + msgs.size() + " objects");
            }

            return msgs;

        } catch (ClassNotFoundException e) {
            // initCause returns a Throwable, hence the cast back to IOException when wrapping the
            // ClassNotFoundException thrown by restoreFiles.
            throw (IOException) new IOException("Could not restore").initCause(e);
        }
    }

    public void open() throws IOException {
        // For example, a working directory of /opt/mule/.mule gives /opt/mule/.mule/queuestore.
        String path = _muleContext.getConfiguration().getWorkingDirectory() + File.separator + DEFAULT_QUEUE_STORE;
        _store = FileUtils.newFile(path).getCanonicalFile();
        // An existing store is kept as is, so restore can pick up entries persisted before this
        // run.
        if (!_store.exists()) {
            PersistenceUtils.createStoreDirectory(_store);
        }
    }

    public void close() {

    }

    /**
     * Returning false tells Mule that this strategy keeps queued objects on disk.
     */
    public boolean isTransient() {
        return false;
    }

    /**
     * Immutable pair of a queue name and an object id, implementing Mule's Holder.
     */
    public static class HolderImpl implements Holder {

        public HolderImpl(@NotNull String inQueue, @NotNull Object inObjectId) {
            _queue = inQueue;
            _id = inObjectId;
        }

        @NotNull
        public String getQueue() {
            return _queue;
        }

        @Override
        @NotNull
        public Object getId() {
            return _id;
        }

        @NotNull
        private final String _queue;
        @NotNull
        private final Object _id;
    }

    private MuleContext _muleContext;
    private final WireFormat _serializer;
    private File _store;
    /**
     * Filled by start and emptied by stop; every queue operation looks up its endpoint here.
     */
    private final Map<String, ImmutableEndpoint> _endpointByQueue = new HashMap<String, ImmutableEndpoint>();
    /**
     * Name of the store directory created under the Mule working directory.
     */
    private static final String DEFAULT_QUEUE_STORE = "queuestore";

    private static final Logger LOGGER = Logger.getLogger(QueuePersistenceStrategyDelegate.class);
}
