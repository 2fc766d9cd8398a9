package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.api.ITerminableDataSourceListener;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.mapper.api.IKeyResolver;
import com.talbero.ecn4.mapper.api.IReferenceResolver;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IBundleManager;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.impl.Indexer;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.xpscache.IXpsObjectMetadata;
import com.talbero.xpscache.XpsObject;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract base implementation for datasource listeners.
 */
public abstract class AbstractDataSourceListener implements ITerminableDataSourceListener {

    @NotNull
    private final IEcn4Context _context;

    /**
     * The context is fixed for the listener's lifetime and is used for every bundle and mapper
     * lookup.
     */
    protected AbstractDataSourceListener(@NotNull IEcn4Context inContext) {
        _context = inContext;
    }

    @NotNull
    protected final IEcn4Context getContext() {
        return _context;
    }

    @Nullable
    < T extends IDomainObject> T lookupDomainObject(@NotNull final XpsObject inXpsObject) {
        // The XPS object itself serves as the metadata for finding the mapper.
        IDomainObjectMapper<T> mapper = getDomainObjectMapper(inXpsObject);
        //
        // we support only the bundle's exposed in the bundle-manager
        //
        if (mapper == null) {
            return null;
        }
        // Returns the live object held by the mapper under the object's cache key, or whatever the
        // mapper returns when no object has that key.
        T domainObject = mapper.getByKey(inXpsObject.getCacheKey());
        return domainObject;
    }

    /**
     * Builds a transient {@link IDomainObject} out of the given input parameter. Returns null if no mapping
     * from the map object to a domain object exists.
     *
     * @param inXpsObject the input parameter
     * @return <code>null</code> or the built domain object
     */
    @Nullable
    < T extends IDomainObject> T createDomainObject(@NotNull final XpsObject inXpsObject) {
        IBundle<T> bundle = getBundle(inXpsObject);
        if (bundle == null) {
            return null;
        }
        IDomainObjectFactory<T> factory = bundle.getFactory();
        // Let's use a task-queue to build the transient domain-object.
        ITaskQueue queue = new TaskQueue(getContext());
        T domainObject = factory.createDomainObject(inXpsObject, queue);
        queue.process();
        return domainObject;
    }


    /**
     * Returns the domain-object mapper of the given input
     *
     * @param inXpsObjectMD the type of the input xps-object
     * @return the available mapper or {@code null} if no such bundle is available.
     */
    @Nullable
    < T extends IDomainObject> IDomainObjectMapper<T> getDomainObjectMapper(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
        IBundle<T> bundle = getBundle(inXpsObjectMD);
        if (bundle == null) {
            return null;
        }
        final IDomainObjectMapper<T> mapper = bundle.getMapper(getContext());
        return mapper;
    }

    /**
     * Returns the domain-bundle of the given input
     *
     * @param inXpsObjectMD the type of the input xps-object
     * @return the available bundle or {@code null} if no such bundle is available.
     */
    @Nullable
    < T extends IDomainObject> IBundle<T> getBundle(@NotNull final IXpsObjectMetadata inXpsObjectMD) {
        final IBundleManager bundleManager = getContext().getBundleManager();
        // Bundles are looked up by the XPS table id; tables with no bundle give null.
        final IBundle<T> bundle = (IBundle<T>) bundleManager.getBundleByTableId(inXpsObjectMD.getTableId());
        return bundle;
    }
    /**
     * Instructs all domain-objects of type {@code U}, whose referring to the given domain object {@code T}, to refresh their references.
     *
     * @param inDomainObject the domain-object that is referred by other domain-objects.
     */
    < T extends IDomainObject, U extends IDomainObject> void updateReferringObjects(@NotNull final T inDomainObject) {
       final IBundleManager bundleManager = getContext().getBundleManager();
       final IBundle<T> bundle = (IBundle<T>) bundleManager.getBundleByDomainObjectClass(inDomainObject.getClass());
        // Classes without a registered bundle have no referrers to refresh.
        if(bundle==null){
            return;
        }
        final IReferenceResolver referenceResolver = bundle.getReferenceResolver();
        final Set<Class<? extends IDomainObject>> referringClasses = referenceResolver.getReferringDomainClasses();
        for(Class<? extends IDomainObject> referringClass :referringClasses){
            final IBundle<U> referringBundle = (IBundle<U>) bundleManager.getBundleByDomainObjectClass(referringClass);
            if(referringBundle==null){
                // A referring class without a bundle is skipped; the remaining
                // referring classes are still processed.
                continue;
            }

            final List<U> referringDomainObjects = (List<U>) getReferringDomainObjects(inDomainObject, referringBundle);
            for(U referringDomainObject : referringDomainObjects){
                final IDomainObjectFactory<U> factory = referringBundle.getFactory();
                // Each referring object gets its own task queue, processed before the update so
                // that its references are resolved first.
                ITaskQueue queue = new TaskQueue(getContext());
                factory.refreshDomainObjectReferences(referringDomainObject,queue);
                queue.process();
                final IDomainObjectMapper<U> mapper = referringBundle.getMapper(getContext());
                mapper.update(referringDomainObject, Updater.ECN4);
            }
        }
    }

    private <T extends IDomainObject> List<? extends IDomainObject> getReferringDomainObjects(@NotNull final IDomainObject inDomainObject, @NotNull final IBundle<T> inParentBundle) {
        //
        // inDomainObject is the 'referenced' domain-object, inParentBundle holds the 'referring' domain-objects.
        //
        final IDomainObjectFactory<T> parentFactory = inParentBundle.getFactory();
        // When an indexer links the referenced class to the referring class, it answers directly;
        // otherwise every referring object is scanned.
        final IIndexer indexer = getContext().getIndexer(inDomainObject.getClass(), parentFactory.getDomainObjectClass());
        if (indexer != null) {
            // Assumes every indexer the context returns is an Indexer.
            return ((Indexer)indexer).getDomainObjects(inDomainObject);
        }
        final IDomainObjectMapper<T> parentMapper = inParentBundle.getMapper(getContext());
        final Map<Class<? extends IDomainObject>, IKeyResolver> parentResolverMap = parentFactory.getKeyResolverMap();
        // The key resolver is keyed by the referenced object's class; a candidate matches only
        // when its foreign key equals the referenced object's key and neither is null.
        final IKeyResolver keyResolver = parentResolverMap.get(inDomainObject.getClass());
        return parentMapper.getByFilter(new IDomainObjectFilter<T>() {
            @Override
            public boolean accept(T inCandidate) {
                final Long contextualForeignKey = keyResolver.getContextualForeignKey(inCandidate);
                final Long childKey = inDomainObject.getKey();
                return Ecn4Util.equalsAndNotNull(contextualForeignKey, childKey);
            }
        });
    }


}
