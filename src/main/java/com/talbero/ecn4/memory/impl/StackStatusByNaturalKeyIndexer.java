/*
 * Indexes StackStatus objects by their natural key, and each object adds exactly one key because
 * the extractor returns a single-element set. The constructor hands a shared static extractor to
 * the Indexer base class. getMapper names the context's stack status mapper as the source of the
 * objects, and NAME and describe identify the index. The nested Builder creates an instance from a
 * context.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.StackStatusNaturalKey;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class StackStatusByNaturalKeyIndexer extends Indexer<StackStatus, StackStatusNaturalKey> {
    /**
     * StackStatusByNaturalKeyIndexer constructor sets the index key extractor.
     *
     * @param inContext context.
     */
    public StackStatusByNaturalKeyIndexer(@NotNull IEcn4Context inContext) {
        // INDEX_KEY_EXTRACTOR is static and stateless, so it is set up when the class loads,
        // before this constructor runs, and every instance can share it.
        super(INDEX_KEY_EXTRACTOR, inContext);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IDomainObjectMapper<StackStatus> getMapper(@NotNull IEcn4Context inContext) {
        // The mapper that supplies the StackStatus objects this index covers.
        return inContext.getStackStatusMapper();
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public String describe() {
        return "indexes Stack Status natural key";
    }

    public static final String NAME = "StackStatusByNaturalKey";

    /**
     * Wraps the object's natural key in an immutable single-element set; for example, one
     * StackStatus yields a set holding just its own natural key.
     */
    private static final IIndexKeyExtractor<StackStatus, StackStatusNaturalKey> INDEX_KEY_EXTRACTOR
            = new IIndexKeyExtractor<StackStatus, StackStatusNaturalKey>() {
        @NotNull
        @Override
        public Set<StackStatusNaturalKey> getKey(@NotNull StackStatus inDomainObject) {
            return Collections.singleton(inDomainObject.getNaturalKey());
        }
    };

    /**
     * Builds the indexer from a context, so the index can be made through the IIndexerBuilder
     * interface without calling its constructor directly.
     */
    public static class Builder implements IIndexerBuilder {

        /**
         * {@inheritDoc}
         */
        @Override
        public IIndexer build(@NotNull IEcn4Context inContext) {
            return new StackStatusByNaturalKeyIndexer(inContext);
        }
    }
}
