/*
 * Contract for an extension bound to a context that picks Bento requests by envelope or by message
 * id. It turns an accepted request into a response envelope, or turns a Throwable into an error
 * envelope.
 */
package com.talbero.ecn4.bento;

import com.talbero.ecn4.IEcn4ContextDependent;
import com.talbero.ecn4.extensions.api.IExtension;

import org.jetbrains.annotations.NotNull;

/**
 * Defines a unit to process specific Bento request messages.
 *
 */
public interface IBentoRequestProcessor extends IEcn4ContextDependent, IExtension {

    boolean accept(@NotNull BentoNodeEnvelope inEnvelope);

    boolean accept(int inMessageId);

    @NotNull
    BentoNodeEnvelope process(@NotNull BentoNodeEnvelope inEnvelope);

    @NotNull
    BentoNodeEnvelope getErrorResponse(@NotNull Throwable inCause);
}
