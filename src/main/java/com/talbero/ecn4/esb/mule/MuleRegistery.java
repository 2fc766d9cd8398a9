package com.talbero.ecn4.esb.mule;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.mule.api.MuleContext;
import org.mule.api.client.MuleClient;
import org.mule.client.DefaultLocalMuleClient;

/**
 * Encapsulation for registering Mule related context elements, static access makes it somewhat easier to access from endpoints (callables).
 * MuleRegistry not initially being available until after Mule context has been created.
 */
enum MuleRegistery {
    /**
     * The single shared instance. Both fields stay null until MuleUtils.initializeMule sets them,
     * so the accessors throw IllegalStateException if called earlier.
     */
    INSTANCE;

    @Nullable
    private MuleContext _muleContext;

    @Nullable
    private MuleClient _muleClient;

    void initializeMuleContext(@NotNull MuleContext inMuleContext) {
        this._muleContext = inMuleContext;
    }

    /**
     * The client is built from the context passed in, not from _muleContext, so it does not depend
     * on initializeMuleContext having run.
     */
    void initializeMuleClient(@NotNull MuleContext inMuleContext) {
        _muleClient = new DefaultLocalMuleClient(inMuleContext);
    }

    @NotNull
    MuleContext muleContext() {
        if (_muleContext == null) {
            throw new IllegalStateException("Mule context not initialized");
        }
        return _muleContext;
    }

    @NotNull
    MuleClient muleClient() {
        if (_muleClient == null) {
            throw new IllegalStateException("Mule client not initialized");
        }
        return _muleClient;
    }
}
