package com.talbero.ecn4.query.api;

import org.jetbrains.annotations.NotNull;

/**
 * An {@code IDomainModelQuery} executes a query on the GDM. The queries are typically executed in a domain model read
 * or write action (depending on the {@link #isReadOnly} method) and result in exactly one {@link IDomainModelQueryResult}.
 *
 */
public interface IDomainModelQuery {

    /**
     * Provides the name of the domain model query. This name is used to identify queries.
     * @return the name
     */
    @NotNull
    String getName();

    /**
     * Indicates whether the query runs in a read or write action.
     * @return {@code true} if the query is executed in a domain model read action, {@code false} for a write action
     */
    boolean isReadOnly();

    /**
     * Queries the domain model. The parameter is used to input query parameters that are used to search the domain model.
     * @param inInput the query input parameters (may not be {@code null})
     * @return the query result (cannot be {@code null})
     * @throws DomainModelQueryException if the query execution fails
     */
    @NotNull
    IDomainModelQueryResult query(@NotNull IDomainModelQueryInput inInput) throws DomainModelQueryException;

}
