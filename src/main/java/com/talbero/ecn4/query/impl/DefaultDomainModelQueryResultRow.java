package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.query.api.IDomainModelQueryResultRow;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A domain model query result row is simply a map of attribute names and values.
 *
 */
public final class DefaultDomainModelQueryResultRow implements IDomainModelQueryResultRow {

// ------------------------------ FIELDS ------------------------------

    @NotNull
    private final Map<String, String> _attributes = new HashMap<String, String>();

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface IDomainModelQueryResultRow ---------------------

    /**
     * Returns the value for the attribute with the supplied name.
     * @param inName the name of the attribute
     * @return the attribute value or {@code null} if no attribute with the given name
     * exists
     */
    @Nullable
    @Override
    public String getAttribute(@Nullable String inName) {
        // Null is returned both for a missing attribute and for an attribute explicitly set to
        // null.
        return _attributes.get(inName);
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Sets the value for an attribute. The names provided in this method must match the
     * names provided by the owning {@link IDomainModelQueryResult} via the
     * {@link IDomainModelQueryResult#getAttributeNames()} to guarantee correct access.
     * @param inName the name of the attribute
     * @param inValue the value of the attribute
     */
    public void setAttribute(@NotNull String inName, @Nullable String inValue) {
        // Setting a name that already exists replaces its value.
        _attributes.put(inName, inValue);
    }

// ------------------------ CANONICAL METHODS ------------------------

    @Override
    public boolean equals(@Nullable Object inOther) {
        if (this == inOther) return true;
        // An exact class match is required, so other row implementations are never equal to this
        // one, even with the same attributes.
        if (inOther == null || getClass() != inOther.getClass()) return false;

        final DefaultDomainModelQueryResultRow otherQueryResultRow = (DefaultDomainModelQueryResultRow) inOther;

        // Two rows are equal when their attribute maps are equal, and hashCode uses the same map,
        // which keeps both methods consistent.
        return _attributes.equals(otherQueryResultRow._attributes);
    }

    @Override
    public int hashCode() {
        return _attributes.hashCode();
    }
}
