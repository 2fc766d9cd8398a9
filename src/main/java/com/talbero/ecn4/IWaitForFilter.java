package com.talbero.ecn4;

import com.talbero.ecn4.mapper.api.IDomainObjectFilter;

import org.jetbrains.annotations.NotNull;

/**
 * A filter that can also explain itself: describe names the condition awaited, and createException
 * builds the error to raise for it.
 */
public interface IWaitForFilter extends IDomainObjectFilter {
    @NotNull Ecn4Exception createException(@NotNull String message);

    /**
     * @return A succinct description of the condition the implementing filter is testing for.
     * For example, "Waiting for container retrieval".
     */
    @NotNull String describe();

    /**
     * Text to use when the filter rejects an object; must not be null.
     */
    @NotNull
    String getRejectionMessage();
}
