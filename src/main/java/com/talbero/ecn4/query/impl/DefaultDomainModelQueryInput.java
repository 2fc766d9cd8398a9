package com.talbero.ecn4.query.impl;

import com.talbero.ecn4.query.api.IDomainModelQueryInput;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.MultiMap;
import org.apache.commons.collections.map.MultiValueMap;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The default implementation of a {@link IDomainModelQueryInput} query parameter object.
 *
 */
public final class DefaultDomainModelQueryInput implements IDomainModelQueryInput {

// ------------------------------ FIELDS ------------------------------

    @NotNull
    private final MultiMap _parameters = new MultiValueMap();

// --------------------------- CONSTRUCTORS ---------------------------

    /**
     * Creates an empty query input object.
     */
    public DefaultDomainModelQueryInput() {
    }

    /**
     * Creates a query input with a single parameter value.
     * @param inName the parameter name
     * @param inValue the parameter value
     */
    public DefaultDomainModelQueryInput(@NotNull String inName, @Nullable String inValue) {
        // A single value is stored through the same path as addParameter, so it behaves exactly
        // like one later call.
        addParameter(inName, inValue);
    }

// ------------------------ INTERFACE METHODS ------------------------


// --------------------- Interface IDomainModelQueryInput ---------------------

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public Set<String> getParameterNames() {
        // The caller gets a read-only view of the live key set, so parameters added later show up
        // in a set that was already returned.
        final Set<String> keys = _parameters.keySet();
        return Collections.unmodifiableSet(keys);
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public String getParameter(@Nullable String inName) {
        final List<String> values = getParameterValues(inName);
        // An empty list means the parameter is absent, and null is returned in that case.
        final String value = !values.isEmpty() ? values.get(0) : null;
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public List<String> getParameterValues(@Nullable String inName) {
        // A multi-valued map stores a collection per key, and that collection is cast to a list
        // here; a key with no values gives null, which becomes an empty list.
        final List<String> values = (List<String>) _parameters.get(inName);
        return values != null ? Collections.unmodifiableList(values) : Collections.<String>emptyList();
    }

// -------------------------- OTHER METHODS --------------------------

    /**
     * Adds a single parameter value.
     * @param inParameter name of the parameter
     * @param inValue the value of the parameter
     */
    public void addParameter(@NotNull String inParameter, @Nullable String inValue) {
        // Putting a key that already exists appends the value rather than replacing it, so
        // duplicates are kept in insertion order.
        _parameters.put(inParameter, inValue);
    }

    /**
     * Adds multiple parameter value.
     * @param inParameter name of the parameter
     * @param inValues the values of the parameter
     */
    public void addParameters(@NotNull String inParameter, @NotNull List<String> inValues) {
        // Every value goes through addParameter, so an empty list adds nothing and the name does
        // not appear in getParameterNames.
        for (String value : inValues) {
            addParameter(inParameter, value);
        }
    }

    @Override
    public String toString() {
        return _parameters.toString();
    }
}
