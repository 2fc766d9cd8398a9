/*
 * Creates the local yard control stream provider on first use and returns that same instance on
 * every later call. It is built from the bootstrap stored in the context under "ECN4_BOOTSTRAP".
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

final class LocalXdStandardMessageStreamProviderFactory
        implements IStreamProviderFactory {
    @NotNull
    private final IEcn4Context _ecn4Context;
    private AbstractLocalStreamProvider _streamProvider;

    LocalXdStandardMessageStreamProviderFactory( @NotNull IEcn4Context inEcn4Context) {
        _ecn4Context = inEcn4Context;
    }

    @NotNull
    @Override
    public synchronized IStreamProvider createStreamProvider() {
        if( _streamProvider == null) {
            Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) _ecn4Context.getAttribute( "ECN4_BOOTSTRAP");
            _streamProvider = new LocalXdStandardMessageStreamProvider(ecn4Bootstrap);
        }
        return _streamProvider;
    }
}
