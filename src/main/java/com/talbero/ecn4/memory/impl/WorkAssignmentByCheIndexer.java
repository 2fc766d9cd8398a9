/*
 * Indexes work assignments from the work-assignment mapper by the key of their Che, counting only
 * assignments whose status is in ACTIVE_WORK_ASSIGNMENT_STATUS. The key extractor gives the
 * Indexer base class a one-element set holding the Che key, or an empty set when an assignment has
 * no key to index. Builder creates a new instance for the given context on every call.
 */
package com.talbero.ecn4.memory.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.WorkAssignment;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Provides queries of active work assignments by che key.
 */
public class WorkAssignmentByCheIndexer extends Indexer<WorkAssignment, Long> {

    public static final String NAME = "WorkAssignmentByCheIndexer";

    public WorkAssignmentByCheIndexer(@NotNull IEcn4Context inContext) {
        super(INDEX_KEY_EXTRACTOR, inContext);
    }

    @NotNull
    @Override
    public IDomainObjectMapper<WorkAssignment> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getWorkAssignmentMapper();
    }

    /**
     * Shared by all instances, since it holds no state.
     */
    private static final IIndexKeyExtractor<WorkAssignment, Long> INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<WorkAssignment, Long>() {
        @NotNull
        @Override
        public Set<Long> getKey(@NotNull WorkAssignment inDomainObject) {
            Che che = inDomainObject.getChe();
            // Both conditions must hold. For example, an active assignment with a null Che gives
            // an empty set, and so does an inactive assignment that has a Che.
            if (WorkAssignment.ACTIVE_WORK_ASSIGNMENT_STATUS.contains(inDomainObject.getStatusEnum())
                    && che != null) {
                return Collections.singleton(che.getKey());
            } else {
                return Collections.emptySet();
            }
        }
    };

    @NotNull
    @Override
    public String describe() {
        return "finds workassigment by the index of che key";
    }

    @NotNull
    @Override
    public String getName() {
        return NAME;
    }

    public static class Builder implements IIndexerBuilder {
        @Override
        public IIndexer build(@NotNull IEcn4Context inContext) {
            return new WorkAssignmentByCheIndexer(inContext);
        }
    }

}
