/*
 * Wires the local TBD unit components: hands new N4 and XPS local stream provider factories to
 * TbdUnitComponentProvider, then publishes both in the shared context under attribute keys so that
 * other code can fetch them.
 */
package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.IEcn4Context;

import org.jetbrains.annotations.NotNull;

/**
 * LocalTbdUnitComponentProvider
 */
public final class LocalTbdUnitComponentProvider extends TbdUnitComponentProvider {
    /**
     * Constructor
     *
     * @param inContext IEcn4Context
     */
    public LocalTbdUnitComponentProvider(@NotNull IEcn4Context inContext) {
        super(inContext, new LocalN4TbdUnitStreamProviderFactory(inContext), new LocalXpsTbdUnitStreamProviderFactory(inContext));
        // Reads the factories back through the superclass getters; the casts hold only while those
        // getters return the local factory types passed above.
        LocalN4TbdUnitStreamProviderFactory n4StreamProviderFactory = (LocalN4TbdUnitStreamProviderFactory) getN4StreamProviderFactory();
        inContext.setAttribute(LocalN4TbdUnitStreamProviderFactory.ATTRIBUTE_KEY, n4StreamProviderFactory);
        LocalXpsTbdUnitStreamProviderFactory xpsStreamProviderFactory = (LocalXpsTbdUnitStreamProviderFactory) getXpsStreamProviderFactory();
        inContext.setAttribute("LOCAL_XPS_TBDUNIT_STREAM_PROVIDER_FACTORY", xpsStreamProviderFactory);
    }
}
