package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.util.SocketStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

/**
 * This is the standard implementation for {@link ITbdUnitComponentProvider} where the N4 interface is implemented locally
 * instead of going via sockets from different JVMs.
 */
public final class N4LocalTbdUnitComponentProvider extends TbdUnitComponentProvider {


    /**
     * Creates a new default {@code ITbdUnitComponentProvider} using the given {@link IEcn4Context}.
     * @param inContext     The context to be used by all components provided by this class
     */
    public N4LocalTbdUnitComponentProvider(@NotNull IEcn4Context inContext) {
        super(inContext,
                new LocalN4TbdUnitStreamProviderFactory(inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.XPS, inContext));

        // The cast holds because the super call above always passes a
        // LocalN4TbdUnitStreamProviderFactory as the N4 factory.
        LocalN4TbdUnitStreamProviderFactory n4StreamProviderFactory = (LocalN4TbdUnitStreamProviderFactory) getN4StreamProviderFactory();
        // The factory is published in the context only after the super constructor has run, so
        // other components look it up by this key and reach the same instance this provider uses.
        inContext.setAttribute("LOCAL_N4_TBDUNIT_STREAM_PROVIDER_FACTORY", n4StreamProviderFactory);
    }

}
