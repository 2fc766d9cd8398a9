package com.talbero.ecn4.query.api;

import com.talbero.ecn4.IService;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An {@code IDomainModelQueryProvider} provides the current {@link IDomainModelQuery}s for the application. Queries are
 * managed by a {@link IDomainModelQueryManager}.
 *
 */
public interface IDomainModelQueryProvider extends IService {

    /**
     * Returns the names of all currently available queries.
     * @return a list of all query names. This list should be considered unmodifiable, so that  this
     * method can return static query name lists.
     */
    @NotNull
    List<String> getQueryNames();

    /**
     * Returns the current query for the passed name.
     * @param inName the name of the query
     * @return the query or {@code null} if no query with the given name exists.
     */
    @Nullable
    IDomainModelQuery getQuery(@Nullable String inName);

}
