package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.query.api.IDomainModelQueryManager;
import com.talbero.ecn4.query.api.IDomainModelQueryProvider;

import net.jcip.annotations.GuardedBy;

import org.jetbrains.annotations.NotNull;

/**
 * Reference implementation of a {@link IDomainModelQueryManager}. This implementation simply consists of an in-memory
 * container for the current query provider.
 *
 */
public final class DomainModelQueryManager implements IDomainModelQueryManager {

// ------------------------------ FIELDS ------------------------------

    @GuardedBy("LOCK_QUERY_PROVIDER")
    @NotNull
    private IDomainModelQueryProvider _queryProvider;

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates a new domain model query manager initially providing no queries.
     */
    public DomainModelQueryManager() {
        // The manager starts with the empty provider, so getQueryProvider never returns null
        // before a real provider is set.
        _queryProvider = new EmptyDomainModelQueryProvider();
    }

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface IDomainModelQueryManager ---------------------

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public IDomainModelQueryProvider getQueryProvider() {
        final IDomainModelQueryProvider queryProvider;
        // Reads and writes go through the same lock, so a reader always sees the most recently set
        // provider.
        synchronized (LOCK_QUERY_PROVIDER) {
            queryProvider = _queryProvider;
        }
        return queryProvider;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setQueryProvider(@NotNull IDomainModelQueryProvider inQueryProvider) {
        synchronized (LOCK_QUERY_PROVIDER) {
            _queryProvider = inQueryProvider;
        }
    }

// ------------------------- CLASS VARIABLES -------------------------

    private final Object LOCK_QUERY_PROVIDER = new Object();

}
