/*
 * Creates a fresh local marry/divorce stream provider on each call, built from the bootstrap
 * object stored on the context it was given.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

final class LocalN4StandardMessageStreamProviderFactory implements IStreamProviderFactory {

    @NotNull
    private final IEcn4Context _ecn4Context;

    public static final String ATTRIBUTE_KEY = "LOCAL_N4_STANDARD_MESSAGE_STREAM_PROVIDER_FACTORY";

    LocalN4StandardMessageStreamProviderFactory(@NotNull final IEcn4Context inEcn4Context) {
        _ecn4Context = inEcn4Context;
    }

    @Override
    @NotNull
    public IStreamProvider createStreamProvider() {
        // The "ECN4_BOOTSTRAP" attribute must hold the bootstrap: the provider constructor calls
        // getContext on it at once.
        final Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) _ecn4Context.getAttribute("ECN4_BOOTSTRAP");
        final AbstractLocalStreamProvider streamProvider = new LocalN4StandardMessageStreamProvider(ecn4Bootstrap);

        return streamProvider;
    }
}
