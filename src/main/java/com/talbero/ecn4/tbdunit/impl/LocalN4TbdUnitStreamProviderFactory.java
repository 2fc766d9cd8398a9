/*
 * Builds a new LocalN4TbdUnitStreamProvider on every createStreamProvider call, taking the
 * bootstrap from the context attribute ECN4_BOOTSTRAP at that moment. The attribute therefore has
 * to be set before the first call.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.util.AbstractLocalStreamProvider;
import com.talbero.ecn4.util.IStreamProvider;
import com.talbero.ecn4.util.IStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

/**
 * LocalN4TbdUnitStreamProviderFactory
 */
final class LocalN4TbdUnitStreamProviderFactory implements IStreamProviderFactory {
    LocalN4TbdUnitStreamProviderFactory(@NotNull IEcn4Context inEcn4Context) {
        _ecn4Context = inEcn4Context;
    }

    @NotNull
    public IStreamProvider createStreamProvider() {
        // The cast throws ClassCastException if the attribute holds some other type.
        Ecn4Bootstrap ecn4Bootstrap = (Ecn4Bootstrap) _ecn4Context.getAttribute("ECN4_BOOTSTRAP");
        AbstractLocalStreamProvider streamProvider = new LocalN4TbdUnitStreamProvider(ecn4Bootstrap);
        return streamProvider;
    }

    /**
     * Key under which LocalTbdUnitComponentProvider stores this factory in the context.
     */
    public static final String ATTRIBUTE_KEY = "LOCAL_N4_TBDUNIT_STREAM_PROVIDER_FACTORY";

    @NotNull
    private final IEcn4Context _ecn4Context;
}
