/*
 * Indexes containers by natural key. It maps each natural key to the container's key and keeps a
 * reverse map from container key to natural key. It reuses the Indexer base for storage and
 * locking but overrides add to warn when a natural key is already indexed for another container.
 * The extractor yields exactly one key per container, and the Builder creates the indexer from a
 * context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;

import java.util.Collections;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Domain object indexer
 *
 */
public class ContainerNaturalKeyIndexer extends Indexer<Container, ContainerNaturalKey> {
    public ContainerNaturalKeyIndexer(@NotNull IEcn4Context inContext) {
        super(INDEX_KEY_EXTRACTOR, inContext);
    }

    @Override
    @NotNull
    public IDomainObjectMapper<Container> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getContainerMapper();
    }

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }

    @Override
    public void add(@NotNull Container inDomainObject) {
        Long doKey = inDomainObject.getKey();
        //noinspection LockAcquiredButNotSafelyReleased
        _writeLock.lock();
        try {
            Set<ContainerNaturalKey> indexKeys = _indexKeyExtractor.getKey(inDomainObject);
            for (ContainerNaturalKey indexKey : indexKeys) {
                _reverseIndex.put(doKey, indexKey);

                // Warns only when the natural key is present and this container's key is no value
                // of the index at all, so re-adding the same container stays silent. The new
                // mapping is put either way.
                if (_index.containsKey(indexKey) && !_index.containsValue(doKey)) {
                    LOGGER.warn(String.format("Adding  %s when already there...", inDomainObject.toLogString()));
                }

                _index.put(indexKey, doKey);
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    @NotNull
    public String describe() {
        return "updates the index of container by natural key";  
    }

    private static final Logger LOGGER = Logger.getLogger(ContainerNaturalKeyIndexer.class);
    public static final String NAME = "ContainerByNaturalKey";

    private static final IIndexKeyExtractor <Container, ContainerNaturalKey>  INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<Container, ContainerNaturalKey>() {
        @Override
        @NotNull
        public Set<ContainerNaturalKey> getKey(@NotNull Container inDomainObject) {
            return Collections.singleton(inDomainObject.getNaturalKey());
        }
    };

    public static class Builder implements IIndexerBuilder {
        @Override
        public IIndexer build(@NotNull IEcn4Context inContext) {
            return new ContainerNaturalKeyIndexer(inContext);
        }
    }
}
