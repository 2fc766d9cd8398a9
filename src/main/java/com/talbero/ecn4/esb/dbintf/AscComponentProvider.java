/*
 * Creates the ASC order processor and domain model event listener once per provider, both built on
 * one CHE operations factory, and injects all three into an AscService through bind. The Builder
 * holds the settings so that a provider can be built later for a given context. The public
 * constructor derives the factory from those settings, while the protected one accepts any
 * factory.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.api.IAscService;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * Provides all stateful ASC components.
 */
public class AscComponentProvider {

    /**
     * Keeps the ASC settings and builds a provider for a given context.
     */
    public static class Builder {

        public Builder(@NotNull final AppSettings inSettings) {
            _settings = inSettings;
        }

        public AscComponentProvider build(final IEcn4Context inContext) {
            return new AscComponentProvider(inContext, _settings);
        }

        private final AppSettings _settings;
    }

    public AscComponentProvider(@NotNull IEcn4Context inContext, @NotNull AppSettings inAscSettings) {
        // Delegates so that both constructors build the notifier and listener the same way.
        this(inContext, new AscEcn4OperationsFactory(inAscSettings));
    }

    protected AscComponentProvider(@NotNull IEcn4Context inContext,
                                   @NotNull ICheOperationsFactory inTosTmgeOperationsFactory) {
        _context = inContext;
        _tosTmgeOperationsFactory = inTosTmgeOperationsFactory;

        // Both components receive the same factory instance that bind later hands to the service.
        _ascNotifier = new AscOrderProcessor(_context, _tosTmgeOperationsFactory);
        _domainObjectListener = new AscDomainModelEventListener(_tosTmgeOperationsFactory, inContext);
    }

    @NotNull
    AscOrderProcessor getNotifier() {
        return _ascNotifier;
    }

    @NotNull
    public ICheOperationsFactory getCheOperationsFactory() {
        return _tosTmgeOperationsFactory;
    }

    public void bind(@NotNull final IAscService inIAscService) {
        // The cast limits bind to the concrete AscService; any other IAscService implementation
        // fails with ClassCastException.
        AscService ascService = (AscService)inIAscService;
        ascService.setCheOperationsFactory(_tosTmgeOperationsFactory);
        ascService.setDomainModelEventListener(_domainObjectListener);
        ascService.setOrderProcessor(_ascNotifier);
    }

    AscDomainModelEventListener getDomainObjectListener() {
        return _domainObjectListener;
    }


    @NotNull
    protected final IEcn4Context _context;

    @NotNull
    protected final ICheOperationsFactory _tosTmgeOperationsFactory;

    private final AscOrderProcessor _ascNotifier;
    private final AscDomainModelEventListener _domainObjectListener;
}
