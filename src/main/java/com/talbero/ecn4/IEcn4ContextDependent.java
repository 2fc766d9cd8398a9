package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;

public interface IEcn4ContextDependent {

    /** Gets the context for this object. */
    @NotNull
    IEcn4Context getContext();

    /**
     * Sets this object's Ecn4Context.
     */
    public void setContext(@NotNull final IEcn4Context inContext);
}
