package com.talbero.ecn4.query.api;

import org.jetbrains.annotations.NotNull;

/**
 * An {@code IDomainModelQueryManager} maintains the currently available queries on the GDM through the current
 * {@link IDomainModelQueryProvider}.
 *
 */
public interface IDomainModelQueryManager {

    /**
     * Returns the current query provider. Callers should not use this object to keep any query providers
     * around but retrieve them for each request.
     * @return the query provider (never {@code null})
     */
    @NotNull
    IDomainModelQueryProvider getQueryProvider();

    /**
     * Adjusts the current domain model query provider. This method is called to inject a new
     * {@code IDomainModelQueryProvider} instance.
     * @param inQueryProvider the new query provider (must not be {@code null})
     */
    void setQueryProvider(@NotNull IDomainModelQueryProvider inQueryProvider);

}
