/*
 * Holds one stream provider factory per endpoint and builds a StandardMessenger from them on
 * demand. The context-only constructor creates socket factories for SPARCS_N4, XPS, XD and ECN4,
 * while the full constructor lets subclasses substitute any of them.
 */
package com.talbero.ecn4.standardmessage.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.standardmessage.api.IStandardMessageComponentProvider;
import com.talbero.ecn4.standardmessage.api.IStandardMessenger;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.SocketStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

public class StandardMessageComponentProvider implements IStandardMessageComponentProvider {
    public StandardMessageComponentProvider(@NotNull IEcn4Context inContext) {
        // The endpoint order SPARCS_N4, XPS, XD, ECN4 must match the parameter order of the full
        // constructor.
        this(inContext, SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.SPARCS_N4, inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.XPS, inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.XD, inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.ECN4, inContext));
    }

    /**
     * All four factories share one type, so a swapped argument compiles silently and routes
     * traffic to the wrong endpoint.
     */
    public StandardMessageComponentProvider(
            @NotNull IEcn4Context inContext,
            @NotNull IStreamProviderFactory inN4StreamProviderFactory,
            @NotNull IStreamProviderFactory inXpsStreamProviderFactory,
            @NotNull IStreamProviderFactory inXdStreamProviderFactory,
            @NotNull IStreamProviderFactory inEcn4StreamProviderFactory) {
        _context = inContext;
        _n4StreamProviderFactory = inN4StreamProviderFactory;
        _xpsStreamProviderFactory = inXpsStreamProviderFactory;
        _xdStreamProviderFactory = inXdStreamProviderFactory;
        _ecn4StreamProviderFactory = inEcn4StreamProviderFactory;
    }

    @NotNull
    @Override
    public IStandardMessenger getStandardMessenger() {
        // Each call creates a new StandardMessenger, and nothing is cached. The XD and ECN4
        // factories reach callers only through this messenger, since they have no getters.
        StandardMessenger standardMessenger = new StandardMessenger(_n4StreamProviderFactory, _xpsStreamProviderFactory, _xdStreamProviderFactory, _ecn4StreamProviderFactory);
        return standardMessenger;
    }

    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }
    @NotNull
    public IStreamProviderFactory getN4StreamProviderFactory() {
        return _n4StreamProviderFactory;
    }
    @NotNull
    public IStreamProviderFactory getXpsStreamProviderFactory() {
        return _xpsStreamProviderFactory;
    }

    @NotNull
    private final IEcn4Context _context;
    @NotNull
    private final IStreamProviderFactory _n4StreamProviderFactory;
    @NotNull
    private final IStreamProviderFactory _xpsStreamProviderFactory;
    @NotNull
    private final IStreamProviderFactory _xdStreamProviderFactory;
    @NotNull
    private final IStreamProviderFactory _ecn4StreamProviderFactory;
}
