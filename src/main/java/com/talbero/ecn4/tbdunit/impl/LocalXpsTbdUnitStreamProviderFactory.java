package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Factory for creating implementations of {@link IStreamProvider} representing local loop-back streams for XPS messages
 * related to merging a TBD unit with a container.
 */
final class LocalXpsTbdUnitStreamProviderFactory implements IStreamProviderFactory {


    /** Constant for storing the factory in the context */
    public static final String ATTRIBUTE_KEY = "LOCAL_XPS_TBDUNIT_STREAM_PROVIDER_FACTORY";

    /**
     * Creates a new {@code LocalXpsTbdUnitStreamProviderFactory} using the information from the given context.
     * @param inEcn4Context     The context
     */
    LocalXpsTbdUnitStreamProviderFactory(@NotNull IEcn4Context inEcn4Context) {
        _ecn4Context = inEcn4Context;
    }

    /** {@inheritDoc} */
    @NotNull
    @Override
    public IStreamProvider createStreamProvider() {
        // The bootstrap is read from the context on every call rather than at construction, so a
        // bootstrap stored after this factory was built is still picked up. The cast fails with a
        // ClassCastException if that attribute holds another type.
        Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) _ecn4Context.getAttribute("ECN4_BOOTSTRAP");
        // Each call returns a new provider; providers are not shared between requests.
        AbstractLocalStreamProvider streamProvider = new LocalXpsTbdUnitStreamProvider(ecn4Bootstrap);
        return streamProvider;
    }


    @NotNull private final IEcn4Context _ecn4Context;

}
