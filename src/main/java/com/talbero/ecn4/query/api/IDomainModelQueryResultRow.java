package com.talbero.ecn4.query.api;

import org.jetbrains.annotations.Nullable;

/**
 * One result row of a {@link IDomainModelQueryResult}. The result contains values for all attributes selected in
 * the {@link IDomainModelQueryResult#getAttributeNames}. Values in the rows are accessible via their names.
 *
 */
public interface IDomainModelQueryResultRow {

    /**
     * Returns the value for the attribute with the supplied name.
     * @param inName the name of the attribute
     * @return the attribute value or {@code null} if no attribute with the given name exists
     */
    // TODO implement value types for query results
    @Nullable
    String getAttribute(@Nullable String inName);

}
