/*
 * Builds an in-memory index from a container's unit combo value to the container's key, on top of
 * the shared Indexer base. The static extractor yields at most one index key per container, and
 * the base class is given it at construction. The Builder lets a registry create the indexer from
 * a context.
 */
package com.talbero.ecn4.memory.impl;

import com.google.common.collect.ImmutableSet;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.mapper.api.IDomainObjectMapper;
import com.talbero.ecn4.memory.api.IIndexKeyExtractor;
import com.talbero.ecn4.memory.api.IIndexer;
import com.talbero.ecn4.model.impl.Container;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Domain object indexer
 *
 */
public class ContainerByUnitComboIndexer extends Indexer<Container, Long> {
    public ContainerByUnitComboIndexer(@NotNull IEcn4Context inContext) {
        super(INDEX_KEY_EXTRACTOR, inContext);
    }

    @Override
    @NotNull
    IDomainObjectMapper<Container> getMapper(@NotNull IEcn4Context inContext) {
        return inContext.getContainerMapper();
    }

    @Override
    @NotNull
    public String getName() {
        return NAME;
    }  
    @Override
    @NotNull
    public String describe() {
        return "finds container by the index of unit combo";
    }

    public static final String NAME = "ContainerByUnitCombo";

    /**
     * One stateless extractor shared by every indexer the Builder creates, passed to the base
     * constructor.
     */
    private static final IIndexKeyExtractor <Container, Long >  INDEX_KEY_EXTRACTOR = new IIndexKeyExtractor<Container, Long >() {
        @Override
        @NotNull
        public Set<Long> getKey(@NotNull Container inDomainObject) {
            Long unitCombo = inDomainObject.getUnitCombo();
            // A container with no unit combo yields an empty set, so no index key is produced for
            // it at all.
            if (unitCombo != null) {
                return ImmutableSet.of(unitCombo);
            } else {
                return Collections.emptySet();
            }
        }
    };

    public static class Builder implements IIndexerBuilder {
        @Override
        public IIndexer build(@NotNull IEcn4Context inContext) {
            return new ContainerByUnitComboIndexer(inContext);
        }
    }
}
