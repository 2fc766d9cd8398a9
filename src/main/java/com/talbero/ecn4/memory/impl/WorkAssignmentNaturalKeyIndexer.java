/*
 * Indexes work assignments from the work-assignment mapper by their natural key. Unlike the by-Che
 * indexer, its extractor applies no status filter, so each work assignment gives exactly one key.
 * Builder returns a new instance bound to the given context on every call.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentNaturalKey;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Provides queries by work assignment natural key.
 */
public class WorkAssignmentNaturalKeyIndexer extends Indexer<WorkAssignment, WorkAssignmentNaturalKey> {

    /**
     * The name returned by getName, which differs from the class name.
     */
    public static final String NAME = "WorkAssignmentByNaturalKey";

    public WorkAssignmentNaturalKeyIndexer(@NotNull IEcn4Context inContext) {
        super(INDEX_KEY_EXTRACTOR, inContext);
    }

    @NotNull
    @Override
    public IDomainObjectMapper<WorkAssignment> getMapper(@NotNull IEcn4Context inContext){
        return inContext.getWorkAssignmentMapper();
    }

    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    @NotNull
    @Override
    public String describe() {
        return "indexes work assignment natural key";
    }

    private static final IIndexKeyExtractor<WorkAssignment, WorkAssignmentNaturalKey> INDEX_KEY_EXTRACTOR =
            new IIndexKeyExtractor<WorkAssignment, WorkAssignmentNaturalKey>() {
        @NotNull
        @Override
        public Set<WorkAssignmentNaturalKey> getKey(@NotNull WorkAssignment inDomainObject) {
            // Collections.singleton gives an immutable one-element set, built anew on each call.
            return Collections.singleton(inDomainObject.getNaturalKey());
        }
    };

    public static class Builder implements IIndexerBuilder {
        @Override
        public IIndexer build(@NotNull IEcn4Context inContext) {
            return new WorkAssignmentNaturalKeyIndexer(inContext);
        }
    }
}
