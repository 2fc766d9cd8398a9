package com.talbero.ecn4.query.api;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Result of domain model queries. This result stores the search result of domain model queries. It contains query
 * meta-information (e.g. the names of all defined attributes of the query result rows) as well as access to all individual
 * {@link IDomainModelQueryResultRow}s.
 *
 */
public interface IDomainModelQueryResult {

    /**
     * Indicates whether the query has failed. If a query cannot complete its execution for some reasons, this should
     * be marked using this indicator.
     * @return {@code true} if the query has failed, {@code false} otherwise
     */
    boolean hasFailed();

    /**
     * A message describing the result. The message may be a generic information or information about a failure. Its
     * meaning depends on {@link #hasFailed}.
     * @return the message or {@code null} if no message is available
     */
    @Nullable
    String getMessage();

    /**
     * Returns the names of all attributes available in the query result rows.
     * @return the attribute names (never {@code null})
     */
    @NotNull
    Set<String> getAttributeNames();

    /**
     * Returns the number of result rows available.
     * @return the number of rows in the result
     */
    int getRowCount();

    /**
     * Returns all result rows.
     * @return the query result rows (cannot be {@code null})
     */
    @NotNull
    List<IDomainModelQueryResultRow> getRows();

    /**
     * Returns a single result row from this query.
     * @param inRowIndex the row number
     * @return the result row
     * @throws IndexOutOfBoundsException if the row index is out of range ({@code inRowIndex < 0 || 
     * inRowIndex >= getRowCount()})
     */
    @NotNull
    IDomainModelQueryResultRow getRow(int inRowIndex);

    /**
     * Returns a single result attribute value from the result at the supplied row index.
     * @param inRowIndex the row number of the result row
     * @param inName the name of the attribute to retrieve
     * @return the attribute value or {@code null} if no attribute with the given name is present for the
     * selected row
     * @throws IndexOutOfBoundsException if the row index is out of range ({@code inRowIndex < 0 || 
     * inRowIndex >= getRowCount()})
     */
    // TODO implement value types for query results
    @Nullable
    String getAttribute(int inRowIndex, @Nullable String inName);

}
