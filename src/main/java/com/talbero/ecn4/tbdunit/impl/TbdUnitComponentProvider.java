package com.talbero.ecn4.tbdunit.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.NavisEndPoint;
import com.talbero.ecn4.tbdunit.api.ITbdUnitComponentProvider;
import com.talbero.ecn4.tbdunit.api.ITbdUnitMerger;
import com.talbero.ecn4.util.IStreamProviderFactory;
import com.talbero.ecn4.util.SocketStreamProviderFactory;

import org.jetbrains.annotations.NotNull;

/**
 * This is the standard implementation for {@link ITbdUnitComponentProvider} using socket communication for both
 * N4 and XPS interface.
 */
public class TbdUnitComponentProvider implements ITbdUnitComponentProvider {
    
    
    /**
     * Creates a new default {@code ITbdUnitComponentProvider} using the given {@link IEcn4Context}.
     * @param inContext     The context to be used by all components provided by this class
     */
    public TbdUnitComponentProvider(@NotNull IEcn4Context inContext) {
        // Both N4 and XPS traffic go over sockets here; subclasses swap either factory through the
        // three-argument constructor.
        this(inContext,
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.SPARCS_N4, inContext),
                SocketStreamProviderFactory.createStreamProviderFactory(NavisEndPoint.XPS, inContext));
    }
    
    /**
     * Creates a new {@code ITbdUnitComponentProvider} using the given {@link IEcn4Context} sending messages to S*BS/N4
     * using the {@link IStreamProvider} from the given factory and sending messages to XPS using the
     * {@link IStreamProvider} from the given factory.
     * <p/>
     * These factories can be used to change the transport protocol. E.g. to replace TCP communication by different
     * communication methods. 
     * 
     * @param inContext                     The {@link IEcn4Context}
     * @param inN4StreamProviderFactory     The {@link IStreamProviderFactory} to be used to get {@link IStreamProvider}s to send messages to S*BS/N4
     * @param inXpsStreamProviderFactory    The {@link IStreamProviderFactory} to be used to get {@link IStreamProvider}s to send messages to XPS
     */
    public TbdUnitComponentProvider(@NotNull IEcn4Context inContext,
                                     @NotNull IStreamProviderFactory inN4StreamProviderFactory,
                                     @NotNull IStreamProviderFactory inXpsStreamProviderFactory) {
        _context = inContext;
        _n4StreamProviderFactory = inN4StreamProviderFactory;
        _xpsStreamProviderFactory = inXpsStreamProviderFactory;
    }
    
    
    /** {@inheritDoc} */
    @NotNull
    @Override
    public ITbdUnitMerger getTbdUnitMerger() {
        // A new merger is built on every call, so each caller gets its own instance sharing only
        // the context and the two factories.
        TbdUnitMerger tbdUnitMerger = new TbdUnitMerger(_context, _n4StreamProviderFactory, _xpsStreamProviderFactory);
        return tbdUnitMerger;
    }
    
    @NotNull
    public IEcn4Context getContext() {
        return _context;
    }

    /**
     * Subclasses rely on getting back the exact factory instance passed to the constructor, for
     * example to downcast it to its concrete type.
     */
    @NotNull
    public IStreamProviderFactory getN4StreamProviderFactory() {
        return _n4StreamProviderFactory;
    }

    @NotNull
    public IStreamProviderFactory getXpsStreamProviderFactory() {
        return _xpsStreamProviderFactory;
    }

    
    @NotNull final private IEcn4Context _context;
    @NotNull final private IStreamProviderFactory _n4StreamProviderFactory;
    @NotNull final private IStreamProviderFactory _xpsStreamProviderFactory;
    
}
