package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.AbstractService;
import com.talbero.ecn4.query.api.IDomainModelQuery;
import com.talbero.ecn4.query.api.IDomainModelQueryProvider;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Empty implementation of a {@link IDomainModelQueryProvider} containing no queries at all. It is used as default
 * implementation in the {@link DomainModelQueryManager}.
 *
 */
public final class EmptyDomainModelQueryProvider extends AbstractService implements IDomainModelQueryProvider {

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates an empty query provider instance.
     */
    public EmptyDomainModelQueryProvider() {
    }

// ------------------------ INTERFACE METHODS ------------------------

    @Override
    protected void initService() {
        // No initialization required
    }

    @Override
    protected void destroyService() {
        // No destroy required
    }

// --------------------- Interface IDomainModelQueryProvider ---------------------

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<String> getQueryNames() {
        // The shared immutable empty list is returned, which matches the contract that callers
        // must not modify it.
        return Collections.emptyList();
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public IDomainModelQuery getQuery(@Nullable String inName) {
        // Every lookup yields null, including lookups for a null name.
        return null;
    }

}
