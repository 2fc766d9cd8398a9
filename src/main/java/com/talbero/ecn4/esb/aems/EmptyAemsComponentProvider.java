/*
 * Supplies ASC integration components that do not change state in external systems: one inventory
 * synchronizer, status observer, order processor and CHE operations factory, all created with the
 * provider. The getters return those same instances, and bind hands the same four to an
 * IAscManager, so the manager and getter callers share them. The Builder makes a new provider on
 * each build.
 */
package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.esb.IAscComponentProviderBuilder;
import com.talbero.ecn4.esb.api.IAscManager;
import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IComponentProvider;
import com.talbero.ecn4.esb.api.IInventorySynchronizer;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.esb.api.IStatusObserver;
import com.talbero.ecn4.esb.impl.EmptyInventorySynchronizer;
import com.talbero.ecn4.esb.impl.EmptyOrderProcessor;
import com.talbero.ecn4.esb.impl.EmptyStatusObserver;
import com.talbero.framework.configuration.setting.AppSettings;

import org.jetbrains.annotations.NotNull;

/**
 * A component factory that do not change state in external systems.
 */
public final class EmptyAemsComponentProvider implements IComponentProvider {

    @Override
    @NotNull
    public IInventorySynchronizer getSynchronizer() {
        return _emptyInventorySynchronizer;
    }

    @Override
    @NotNull
    public IStatusObserver getObserver() {
        return _emptyStatusObserver;
    }

    @Override
    @NotNull
    public IOrderProcessor getNotifier() {
        return _emptyOrderProcessor;
    }

    @Override
    @NotNull
    public ICheOperationsFactory getCheOperationsFactory() {
        return _operationsFactory;
    }

    @Override
    public void bind(final IAscManager inAscManager) {
        // Wires all four components into the manager; they are the same objects the getters
        // return, so both paths reach shared instances.
        inAscManager.setCheOperationsFactory(_operationsFactory);
        inAscManager.setOrderProcessor(_emptyOrderProcessor);
        inAscManager.setStatusObserver(_emptyStatusObserver);
        inAscManager.setInventorySynchronizer(_emptyInventorySynchronizer);
    }

    private final EmptyInventorySynchronizer _emptyInventorySynchronizer = new EmptyInventorySynchronizer();
    private final EmptyStatusObserver _emptyStatusObserver = new EmptyStatusObserver();
    private final EmptyOrderProcessor _emptyOrderProcessor = new EmptyOrderProcessor();
    private final ICheOperationsFactory _operationsFactory = new ICheOperationsFactory() {
        @Override
        @NotNull
        public ICheOperations create() {
            // Each create call returns a new ICheOperations instance.
            return new ICheOperations() {
                @Override
                public AppSettings getSettings() {
                    // Settings are always null for these operations, so callers must cope with a
                    // null result.
                    return null;
                }
            };
        }
    };

    public static class Builder implements IAscComponentProviderBuilder {

        public Builder(@NotNull final AppSettings inSettings) {
            _settings = inSettings;
        }

        @Override
        public IComponentProvider build(final IEcn4Context inContext) {
            // Each call gives a new provider with its own set of components; the context is not
            // passed on.
            return new EmptyAemsComponentProvider();
        }

        private final AppSettings _settings;
    }
}
