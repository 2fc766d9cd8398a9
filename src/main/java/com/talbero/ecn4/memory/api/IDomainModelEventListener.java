package com.talbero.ecn4.memory.api;

import com.talbero.ecn4.memory.impl.DomainModelEvent;

import java.util.EventListener;

import org.jetbrains.annotations.NotNull;

/**
 * Listeners register themselves in attach and unregister in detach; describe gives a readable
 * name.
 */
public interface IDomainModelEventListener extends EventListener {
    /**
     * Called when the domain model is changed.
     *
     * @param inEvent The event.
     */
    void domainModelChanged ( @NotNull DomainModelEvent inEvent );

    void attach ();

    void detach ();

    @NotNull
    String describe ();
}
