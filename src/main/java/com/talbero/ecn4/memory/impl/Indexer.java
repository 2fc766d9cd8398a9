/*
 * Keeps an in-memory index from keys extracted out of domain objects to those objects' long keys,
 * plus a reverse map from each object key to the index keys it was stored under. add and remove
 * change both maps together. domainModelChanged applies the same changes for insert, remove and
 * update events once attach has registered the indexer with the mapper that subclasses supply.
 * index rebuilds both maps from the mapper's full list, and readers get copies taken under a read
 * lock, resolving keys back to objects through that mapper.
 */
package com.talbero.ecn4.memory.impl;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IDomainModelEventListener;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.api.IDomainObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Indexer<T extends IDomainObject, K> implements IIndexer, IDomainModelEventListener {

    public Indexer(@NotNull IIndexKeyExtractor<T, K> inIndexKeyExtractor, @NotNull IEcn4Context inContext) {
        _indexKeyExtractor = inIndexKeyExtractor;
        _context = inContext;
    }

    @NotNull
    public Collection<Long> getDomainObjectKeys(@NotNull K inIndexKey) {
        final Collection<Long> ret;

        // The returned collection is a copy of the multimap's collection for that key, taken under
        // the lock.
        _readLock.lock();
        try {
            ret = new ArrayList<Long>(_index.get(inIndexKey));
        } finally {
            _readLock.unlock();
        }

        return ret == null ? Collections.emptyList() : ret;
    }

    @NotNull
    public List<T> getDomainObjects(@NotNull K inIndexKey) {
        List<T> ret = new ArrayList<T>();
        IDomainObjectMapper<T> mapper = getMapper(_context);
        // Keys are copied under the read lock first and resolved afterwards, so the mapper lookups
        // run without holding the index lock.
        Collection<Long> values = getDomainObjectKeys(inIndexKey);
        for (Long domainKey : values) {
            T domainObject = mapper.getByKey(domainKey);
            ret.add(domainObject);
        }
        return ret;
    }

    @NotNull
    public List<T> getAllDomainObjects() {
        List<T> ret = new ArrayList<T>();
        // The values collection has one entry per index-key pair, so an object stored under two
        // index keys is fetched and returned twice.
        Collection<Long> values = getValues();
        if (values != null) {
            IDomainObjectMapper<T> mapper = getMapper(_context);
            for (Long domainKey : values) {
                T domainObject = mapper.getByKey(domainKey);
                ret.add(domainObject);
            }
        }
        return ret;
    }

    @Nullable
    public Collection<Long> getValues() {
        _readLock.lock();
        try {
            return new ArrayList<Long>(_index.values());
        } finally {
            _readLock.unlock();
        }
    }

    @NotNull
    public Collection<K> getKeys() {
        _readLock.lock();
        try {
            // HashMultimap drops a key once its last value is removed, so the copied set lists
            // only keys that still hold at least one object.
            return new HashSet<K>(_index.keySet());
        } finally {
            _readLock.unlock();
        }
    }

    public void remove(@NotNull T inDomainObject) {
        Long doKey = inDomainObject.getKey();
        _writeLock.lock();
        try {
            // Uses the keys the object was last stored under, taken from the reverse index, as
            // the event path does.
            for (K indexKey : new HashSet<K>(_reverseIndex.get(doKey))) {
                _reverseIndex.remove(doKey, indexKey);
                _index.remove(indexKey, doKey);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public void add(@NotNull T inDomainObject) {
        Long doKey = inDomainObject.getKey();
        _writeLock.lock();
        try {
            // HashMultimap stores each key-value pair once, so re-adding an object under the same
            // index keys leaves both maps unchanged.
            for (K indexKey : _indexKeyExtractor.getKey(inDomainObject)) {
                _reverseIndex.put(doKey, indexKey);
                _index.put(indexKey, doKey);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void domainModelChanged(@NotNull DomainModelEvent inEvent) {
        T domainObject = (T) inEvent.getSource();

        switch (inEvent.getType()) {
            case INSERT:
                // add takes the write lock again; this works because ReentrantReadWriteLock lets
                // the thread holding the write lock acquire it again.
                _writeLock.lock();
                try {
                    add(domainObject);
                } finally {
                    _writeLock.unlock();
                }
                break;
            case REMOVE:
                _writeLock.lock();
                try {
                    // The set copy is needed because removing entries would otherwise change the
                    // multimap's live collection for that key while it is being iterated.
                    for (K previousKey : new HashSet<K>(_reverseIndex.get(domainObject.getKey()))) {
                        _reverseIndex.remove(domainObject.getKey(), previousKey);
                        _index.remove(previousKey, domainObject.getKey());
                    }
                } finally {
                    _writeLock.unlock();
                }
                break;
            case UPDATE:
                _writeLock.lock();
                try {
                    // Old entries come from the reverse index and new ones from the extractor,
                    // both under one write lock, so a reader never sees the object half
                    // re-indexed.
                    for (K previousKey : new HashSet<K>(_reverseIndex.get(domainObject.getKey()))) {
                        _reverseIndex.remove(domainObject.getKey(), previousKey);
                        _index.remove(previousKey, domainObject.getKey());
                    }
                    add(domainObject);
                } finally {
                    _writeLock.unlock();
                }
                break;
            default:
                break;
        }
    }

    @NotNull
    abstract IDomainObjectMapper<T> getMapper(@NotNull IEcn4Context inContext);

    @Override
    public void attach() {
        getMapper(_context).addDomainModelListener(this);
    }

    @Override
    public void detach() {
        getMapper(_context).removeDomainModelListener(this);
    }

    @Override
    public void index() {
        // getAll runs before the write lock is taken, so readers are blocked only while the maps
        // are cleared and refilled.
        List<T> all = getMapper(_context).getAll();
        _writeLock.lock();
        try {
            _index.clear();
            _reverseIndex.clear();
            for (T domainObject : all) {
                add(domainObject);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public void destroy() {
        _writeLock.lock();
        try {
            _index.clear();
            _reverseIndex.clear();
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    @NotNull
    public abstract String getName();

    @NotNull
    protected final Multimap<K, Long> _index = HashMultimap.create();
    @NotNull
    protected final Multimap<Long, K> _reverseIndex = HashMultimap.create();
    @NotNull
    protected final IIndexKeyExtractor<T, K> _indexKeyExtractor;

    @NotNull
    private final IEcn4Context _context;

    /**
     * Guards both maps: readers share the read lock, while add, remove, event handling, index and
     * destroy take the write lock.
     */
    protected final ReadWriteLock _lock = new ReentrantReadWriteLock();

    private final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
}
