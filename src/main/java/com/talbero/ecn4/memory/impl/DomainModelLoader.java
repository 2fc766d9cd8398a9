/*
 * Turns batches of raw XPS objects into domain objects inside a write action. Each object goes
 * through the domain model gate and then the matching bundle's factory and mapper. The constructor
 * resolves a bundle for every managed table id up front and fails fast if one is missing, and load
 * runs internalLoad with mapper logging silenced. Per-table counts, deleted-entry counts and
 * elapsed time accumulate across loads in atomic fields, and logIncompleteObjects reports those
 * totals with the gate's statistics.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.api.ICacheTableManager;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.mapper.impl.AbstractDomainObjectMapper;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.StopWatch;
import com.talbero.xpscache.XpsObject;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Loads a bunch of Xps Objects into domain model.
 */
@ThreadSafe
public final class DomainModelLoader {

    private static final Logger LOGGER = Logger.getLogger(DomainModelLoader.class);

    private final IEcn4Context _context;

    private final DomainModelGate _domainModelGate;

    /**
     * Total number of null entries seen across all loads, treated as deleted rows.
     */
    private final AtomicInteger _deletedEntries;

    /**
     * Milliseconds spent in internalLoad, summed over loads that completed.
     */
    private final AtomicLong _elapsedTime;

    /**
     * Loaded-object counts indexed directly by table id, summed over all completed loads.
     */
    private final AtomicIntegerArray _counters;

    /**
     * Table id to bundle for every managed table; internalLoad skips any input whose table id is
     * missing here.
     */
    private final Map<Integer, IBundle<? extends IDomainObject>> _bundleMap;

    public DomainModelLoader(@NotNull DomainModelGate inDomainModelGate, @NotNull IEcn4Context inContext) {
         this._context = inContext;
        this._domainModelGate = inDomainModelGate;
        this._bundleMap = new ConcurrentHashMap<Integer, IBundle<? extends IDomainObject>>();

        final IBundleManager bundleManager = _context.getBundleManager();
        // our strategy is to attempt to retrieve a bundle for any table, which we are managing
        // then we project on the bundle manager and retrieve it using a table id
        // essentially, by simply retrieving a bundle, we are verifying that our model is consistent with
        // bundle manager
        for (int tableId : Ecn4BundleManagerFactory.getTableIdOfManagedObjects()) {
            // Table id 56 gets no bundle entry, so input objects of that table are ignored by
            // load.
            if (tableId == 56) {
                continue;
            }

            final IBundle<? extends IDomainObject> bundle = bundleManager.getBundleByTableId(tableId);
            // A managed table without a bundle aborts construction, so a loader never exists with
            // an incomplete map.
            if (bundle == null) {
                LOGGER.error("cannot find a bundle for table id >" + tableId + "<");
                throw new IllegalStateException("cannot find a bundle for table id >" + tableId + "<");
            }
            _bundleMap.put(tableId, bundle);
        }

        // Counters are indexed by raw table id, so every loaded table id must be below the array
        // length or internalLoad fails with an index error.
        this._counters = new AtomicIntegerArray(124);
        this._deletedEntries = new AtomicInteger(0);
        this._elapsedTime = new AtomicLong(0);
    }

    /**
     * Loads entries in inXpsObjects into domain model.
     *
     * @param inXpsObjects Xps objects to load
     */
    public void load(@NotNull final Collection<XpsObject> inXpsObjects) {
        AbstractAction<Void> loadAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                // Mapper logging is turned off for the whole batch. The previous level, possibly
                // unset, is restored in finally even when loading fails.
                final Logger logger = Logger.getLogger(AbstractDomainObjectMapper.class);
                final Level level = logger.getLevel();
                try {
                    logger.setLevel(Level.OFF);
                    internalLoad(inXpsObjects);
                } finally {
                    logger.setLevel(level);
                }
            }
        };

        // An exception raised inside the write action is kept in the result and rethrown here to
        // the caller.
        final ActionResult<Void> actionResult = loadAction.execute();
        actionResult.throwExceptionIfExists();
    }

    @SuppressWarnings("unchecked")
    private void internalLoad(@NotNull final Collection<XpsObject> inXpsObjects) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Load " + inXpsObjects.size() + " entries into model...");
        }

        final StopWatch stopWatch = new StopWatch(DomainModelLoader.class.getSimpleName());
        stopWatch.start("load");

        // One task queue per batch. Factories receive it while building objects and it is
        // processed once after the loop, so queued tasks run only after every object of the batch
        // is in its mapper.
        final ITaskQueue taskQueue = new TaskQueue(_context, false);
        // Counts are gathered locally and added to the shared atomics only at the end, so a batch
        // that throws adds nothing to the totals.
        final int[] counters = new int[_counters.length()];
        int deletedEntries = 0;

        for (XpsObject xpsObject : inXpsObjects) {
            if (xpsObject == null) {
                deletedEntries++;
                continue;
            }

            IBundle<? extends IDomainObject> bundle = _bundleMap.get(xpsObject.getTableId());
            if (bundle == null) { // skip irrelevant xps objects in terms of number of Ecn4 tables
                continue;
            }

            // The gate can hand back any number of objects for one input, and each returned object
            // picks its bundle again by its own table id.
            List<XpsObject> list = _domainModelGate.insert(xpsObject);
            for (XpsObject newXpsObject : list) {
                // we are introducing XPS object into domain model
                // we do not enqueue it, but immediately inject it into model
                final int tableId = newXpsObject.getTableId();
                counters[tableId]++;

                bundle = _bundleMap.get(tableId);
                final IDomainObjectFactory<? extends IDomainObject> factory = bundle.getFactory();
                final IDomainObject domainObject = factory.createDomainObject(newXpsObject, taskQueue);

                // such cast is necessary for strong typing of the map of bundles
                IDomainObjectMapper<IDomainObject> mapper = (IDomainObjectMapper<IDomainObject>) bundle.getMapper(_context);
                mapper.add(domainObject, Updater.ECN4);
            }
        }

        taskQueue.process();
        stopWatch.stop();
        _deletedEntries.addAndGet(deletedEntries);
        for (int i = 0; i < counters.length; i++) {
            _counters.addAndGet(i, counters[i]);
        }
        _elapsedTime.addAndGet(stopWatch.getTotalTime(TimeUnit.MILLISECONDS));
    }

    /**
     * Logs one line per managed table with its loaded count, table name and the gate's average
     * byte size, then a summary of deleted entries, total loaded and total milliseconds. For
     * example, two loads of 10 and 5 objects for one table report 15 for it. The gate's own log
     * runs even when info logging is off.
     */
    public void logIncompleteObjects() {
        if (LOGGER.isInfoEnabled()) {
            int size = 0;
            final ICacheTableManager cacheTableManager = _context.getCacheTableManager();
            for (Integer tableId : _bundleMap.keySet()) {
                final StringBuilder stringBuilder = new StringBuilder();
                int counter = _counters.get(tableId);
                size += counter;
                stringBuilder.append(counter)
                        .append(" ")
                        .append(cacheTableManager.getTableName(tableId))
                        .append(" entries found")
                        .append(" (avg byte size: ")
                        .append(_domainModelGate.statistics().movingAverage(tableId))
                        .append(")");
                LOGGER.info(stringBuilder.toString());
            }
            LOGGER.info(String.format("...found %d deleted entries, loaded %d entries into model, %s ms.", _deletedEntries.get(), size, _elapsedTime.get()));
        }
        _domainModelGate.log();
    }
}
