/*
 * Runs a scheduled pass that removes queued work-instruction entities from the cache and then
 * refreshes the objects that referred to them. execute reads the current batch size and calls
 * collectObjects, which, inside one write action, takes up to that many entries from the
 * DomainModelGate delete queue, finds each entry's mapper through the bundle for its table,
 * removes the cached object and calls updateReferringObjects. That method gets the referring
 * classes from the bundle's reference resolver, finds referring objects through an indexer or a
 * filtered scan, refreshes their references and writes them back. The number of dequeued entries
 * is kept for the collector's MBean getter.
 */
package com.talbero.ecn4.gc;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IReferenceResolver;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.DomainModelGate;
import com.talbero.ecn4.memory.impl.Indexer;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.api.IGarbageCollector;
import com.talbero.ecn4.util.AbstractTask;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.IXpsObjectMetadata;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WIGarbageCollectorTask extends AbstractTask implements IGarbageCollector {

    /**
     * Constructs scheduled task companion for eliminating objects from system cache
     *
     * @param inDomainModelGate               to know objects to remove from cache
     * @param inUniqueTaskId                  id uniquely identifying this task
     * @param inScheduledExecutionIntervalInMs how frequently this task should be executed
     */
    public WIGarbageCollectorTask(@NotNull DomainModelGate inDomainModelGate, @NotNull String inUniqueTaskId,
                                long inScheduledExecutionIntervalInMs, @NotNull IEcn4Context inContext) {
        // The interval is whatever the collector computed, negated milliseconds when built by
        // createWIGarbageCollectionTask.
        super(inUniqueTaskId, TASK_GROUP, TASK_NAME, inScheduledExecutionIntervalInMs);
        _domainModelGate = inDomainModelGate;
        _context = inContext;
    }


    @Override
    public void execute() {
        long startTime = System.currentTimeMillis();

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("Executing WI garbage collection task...");
        }

        // Read on every run, so a changed batch-size setting applies from the next run without
        // rebuilding the task.
        int batchSize = _context.getAppSettings().getSetting(WIGarbageCollector.COM_NAVIS_ECN4_GC_BATCH_SIZE_WI)
                .integerValue(WIGarbageCollector.DEFAULT_BATCH_SIZE);
        // Retention time is passed as 0; the stored count is what the MBean getter reports.
        _lastRemovedEntitiesCount = collectObjects(batchSize, 0);

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("...finished WI executing garbage collection task in >%s< ms", (System.currentTimeMillis() - startTime)));
        }
    }

    @Override
    public int collectObjects(int inBatchSize, int inObjectRetentionTime) {
        // Short pause before collecting
        try {
            // Waits 100 ms before each pass; an interrupt only ends the wait early, and collection
            // still proceeds.
            TimeUnit.MILLISECONDS.sleep(100L);
        } catch (InterruptedException ignore) {}

        // The removals and the follow-up reference updates all run inside one write action, whose
        // result carries the entry count back.
        AbstractAction<Integer> removeWorkInstructions = new AbstractWriteAction<Integer>(_context) {
            @Override
            protected void run(ActionResult<Integer> inResult) {
                // Metadata for at most inBatchSize queued objects.
                List<IXpsObjectMetadata> list = _domainModelGate.garbageCollectDeleteQueue(inBatchSize);

                for (IXpsObjectMetadata xpsObject : list) {
                    IDomainObjectMapper<IDomainObject> mapper = getDomainObjectMapper(xpsObject);

                    // An entry whose table has no bundle is logged and skipped, but it still
                    // counts toward the result.
                    if (mapper == null) {
                        LOGGER.error(String.format("Could not find mapper for xps object %s", xpsObject));
                        continue;
                    }

                    IDomainObject domainObject = mapper.getByKey(xpsObject.getCacheKey());

                    // The object may already be absent from the cache; such entries are skipped
                    // and also counted.
                    if (domainObject == null) {
                        LOGGER.warn(String.format("Domain object to delete does not exist for %s", xpsObject));
                        continue;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("Deleting %s ", xpsObject));
                    }

                    // The removal uses Updater.CACHE, whereas referring objects are later written
                    // with Updater.ECN4.
                    mapper.remove(domainObject, Updater.CACHE);

                    // Runs after the removal, so referring objects are refreshed against a cache
                    // that no longer holds the deleted object.
                    updateReferringObjects(domainObject);
                }

                // The count is the number of dequeued entries, not of objects removed; a batch of
                // 50 with 3 missing objects still yields 50.
                inResult.setResultValue(list.size());
            }
        };

        ActionResult<Integer> removeWorkInstructionsResults = removeWorkInstructions.execute();
        return removeWorkInstructionsResults.getResultValue();
    }

    @Nullable
    /* package */ <T extends IDomainObject> IDomainObjectMapper<T> getDomainObjectMapper(@NotNull IXpsObjectMetadata inXpsObjectMD) {
        // The bundle comes from the metadata's table id; with no bundle for that table the result
        // is null.
        IBundle<T> bundle = getBundle(inXpsObjectMD);

        if (bundle == null) {
            return null;
        }

        IDomainObjectMapper<T> mapper = bundle.getMapper(_context);
        return mapper;
    }

    @Nullable
    /* package */ <T extends IDomainObject> IBundle<T> getBundle(@NotNull IXpsObjectMetadata inXpsObjectMD) {
        IBundleManager bundleManager = _context.getBundleManager();
        // The cast is unchecked; T is whatever the caller infers.
        IBundle<T> bundle = (IBundle<T>)bundleManager.getBundleByTableId(inXpsObjectMD.getTableId());
        return bundle;
    }

    /* package */ <T extends IDomainObject, U extends IDomainObject> void updateReferringObjects(@NotNull T inDomainObject) {
        final IBundleManager bundleManager = _context.getBundleManager();
        // Found by the object's runtime class; for a class with no bundle, no referring objects
        // are updated.
        IBundle<T> bundle = bundleManager.getBundleByDomainObjectClass((Class<T>) inDomainObject.getClass());

        if (bundle == null) {
            return;
        }

        IReferenceResolver referenceResolver = bundle.getReferenceResolver();
        // Classes whose objects carry a foreign key to the deleted object's class, which the
        // filter in getReferringDomainObjects checks.
        Set<Class<? extends IDomainObject>> referringClasses = referenceResolver.getReferringDomainClasses();

        for (Class<? extends IDomainObject> referringClass : referringClasses) {
            IBundle<U> referringBundle = bundleManager.getBundleByDomainObjectClass((Class<U>) referringClass);

            if (referringBundle == null) {
                return;
            }

            // Unchecked list of U, either from an indexer or from a scan of all objects of the
            // referring class.
            List<U> referringDomainObjects = (List<U>)getReferringDomainObjects(inDomainObject, referringBundle);

            for (U referringDomainObject : referringDomainObjects) {

                IDomainObjectFactory<U> factory = referringBundle.getFactory();

                // Each referring object gets a new task queue, processed at once, so the work
                // queued by the refresh finishes before that object is written back.
                ITaskQueue taskQueue = new TaskQueue(_context);

                factory.refreshDomainObjectReferences(referringDomainObject, taskQueue);
                taskQueue.process();

                IDomainObjectMapper<U> mapper = referringBundle.getMapper(_context);
                // The refreshed object is written back through the mapper of its own bundle.
                mapper.update(referringDomainObject, Updater.ECN4);
            }
        }
    }

    private <T extends IDomainObject> List<? extends IDomainObject> getReferringDomainObjects(@NotNull final IDomainObject inDomainObject, @NotNull IBundle<T> inParentBundle) {
        IDomainObjectFactory<T> parentFactory = inParentBundle.getFactory();

        // Try to use index if available
        IIndexer indexer = _context.getIndexer(inDomainObject.getClass(), parentFactory.getDomainObjectClass());
        if (indexer != null) {
            return ((Indexer)indexer).getDomainObjects(inDomainObject);
        }

        IDomainObjectMapper<T> parentMapper = inParentBundle.getMapper(_context);

        Map<Class<? extends IDomainObject>, IKeyResolver> parentResolverMap = parentFactory.getKeyResolverMap();

        //noinspection SuspiciousMethodCalls
        final IKeyResolver keyResolver = parentResolverMap.get(inDomainObject.getClass());

        // Scans every object of the referring mapper; for example, a candidate whose contextual
        // foreign key is 42 is returned only when the deleted object's key is also 42.
        return parentMapper.getByFilter(new IDomainObjectFilter<T>() {
            @Override
            public boolean accept(T inCandidate) {

                Long contextualForeignKey = keyResolver.getContextualForeignKey(inCandidate);
                Long childKey = inDomainObject.getKey();

                return Ecn4Util.equalsAndNotNull(contextualForeignKey, childKey);
            }
        });
    }

    /**
     * Number of entities removed by the last run.
     */
    int getLastRemovedEntitiesCount() {
        return _lastRemovedEntitiesCount;
    }

    private final DomainModelGate _domainModelGate;

    /**
     * Written by execute and read through the collector's MBean getter; 0 until the first run
     * finishes.
     */
    private int _lastRemovedEntitiesCount;

    @NotNull
    private final IEcn4Context _context;

    private static final Logger LOGGER = Logger.getLogger(WIGarbageCollectorTask.class);
    /**
     * Must stay equal to WIGarbageCollector.TASK_GROUP, because the collector finds the active
     * task by that group.
     */
    static final String TASK_GROUP = "WI-GC";
    static final String TASK_NAME = "-task to remove obsolete entities-";

}
