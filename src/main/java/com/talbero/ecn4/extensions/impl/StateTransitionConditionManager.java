/*
 * Supplies state transition conditions by class name. get first creates the named class
 * reflectively and wraps it; if that throws anything, it logs at trace level and defers to the
 * inherited get. createExtension wraps the given condition in a LoggingWrapper and applies a
 * single shared initializer to the wrapper. getDefault builds a new DefaultTransitionCondition the
 * same way. The initializer sets the locale and then calls init; no context is supplied.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.conditions.DefaultTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.IStateTransitionCondition;
import com.talbero.ecn4.xmlrdt.states.conditions.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateTransitionConditionManager extends AbstractExtensionManager<IStateTransitionCondition> {

    @NotNull
    public static StateTransitionConditionManager create() {

        return new StateTransitionConditionManager();
    }

    private StateTransitionConditionManager() {

    }

    @Override
    @NotNull
    public Collection<IStateTransitionCondition> getAll(@NotNull final IEcn4Context inContext) {

        // The list comes entirely from the factory; the default condition is not included.
        return ExtensionManagerFactory.getAllExtensionStateTransitionConditions();
    }

    @Override
    @Nullable
    public IStateTransitionCondition get(@NotNull final String inExtensionName,
                                         @NotNull final IExtensionInitializer<IStateTransitionCondition> inExtensionInitializer,
                                         @NotNull final IEcn4Context inContext) {

        try {

            // The name is instantiated with empty type and argument arrays. A failure anywhere in
            // this expression, including inside the initializer, is caught and routes the lookup
            // to super.get.
            return createExtension(Ecn4Util.instanceForName(IStateTransitionCondition.class, inExtensionName, new Class[0], new Object[0]),
                inExtensionInitializer);
        } catch (Throwable ignored) {

            if (LOGGER.isTraceEnabled()) {

                // This is logged only at trace level, because falling back to the inherited lookup
                // is an expected path, not an error.
                LOGGER.trace(String.format("Extension >%s< not found through reflection", inExtensionName));
            }

            return super.get(inExtensionName, inExtensionInitializer, inContext);
        }
    }

    @Override
    @NotNull
    protected IStateTransitionCondition createExtension(@NotNull final IStateTransitionCondition inExtension,
                                                        @NotNull final IExtensionInitializer<IStateTransitionCondition> inExtensionInitializer) {

        // The caller's instance itself is wrapped rather than a new copy, and the initializer acts
        // on the wrapper.
        final LoggingWrapper wrapper = new LoggingWrapper(inExtension);
        inExtensionInitializer.init(wrapper);
        return wrapper;
    }

    @Override
    @NotNull
    public IStateTransitionCondition getDefault(@NotNull final IEcn4Context inContext) {

        // Every call yields a fresh DefaultTransitionCondition inside a fresh wrapper.
        return createExtension(new DefaultTransitionCondition(), createInitializer());
    }

    @NotNull
    public static IExtensionInitializer<IStateTransitionCondition> createInitializer() {

        // This is a shared singleton: the initializer has no fields or captured values, so handing
        // out one instance is enough.
        return EXTENSION_INITIALIZER;
    }


    private static final IExtensionInitializer<IStateTransitionCondition> EXTENSION_INITIALIZER = new IExtensionInitializer<IStateTransitionCondition>() {

        @Override
        public void init(@NotNull final IStateTransitionCondition inExtension) {

            // The locale is set before init, and no context is set for conditions.
            inExtension.setLocale(CheLocale.get());
            inExtension.init();
        }
    };
    private static final Logger LOGGER = Logger.getLogger(StateTransitionConditionManager.class);
}
