package com.talbero.ecn4.query.api;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Query parameters that are used as input to queries on the GDM. Provides some functionality to manage multiple values
 * a single parameter.
 *
 */
public interface IDomainModelQueryInput {

    /**
     * Returns the set of all parameter names.
     * @return the parameters names (never {@code null})
     */
    @NotNull
    Set<String> getParameterNames();

    /**
     * Returns the first value for a parameter name.
     * @param inName the parameter name
     * @return the first parameter value or {@code null} if no such parameter value exists.
     */
    @Nullable
    String getParameter(@Nullable String inName);

    /**
     * Returns a list of all parameter values for a parameter name.
     * @param inName the parameter name
     * @return the list of all parameter value (never {@code null}), this list is empty if no such
     * parameter values exist.
     */
    @NotNull
    List<String> getParameterValues(@Nullable String inName);

}
