/*
 * Finds the processor for a request envelope, returning null when none matches, and reports how
 * many processors there are.
 */
package com.talbero.ecn4.bento;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IBentoRequestProcessorProvider {

    @Nullable
    IBentoRequestProcessor findRequestProcessor(@NotNull BentoNodeEnvelope inRequestEnvelope);

    int getRequestProcessorSize();
}
