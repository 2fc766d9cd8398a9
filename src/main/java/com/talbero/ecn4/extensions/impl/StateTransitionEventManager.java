/*
 * Supplies state transition events by class name. get tries reflective creation of the named class
 * first, and on any Throwable falls back to the inherited get after a trace message.
 * createExtension wraps the given event in a LoggingWrapper and initializes the wrapper with a
 * shared initializer that sets the locale and then calls init. getDefault returns a wrapped new
 * EmptyStateTransitionEvent; getAll returns only the factory's events.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.transitions.EmptyStateTransitionEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.IStateTransitionEvent;
import com.talbero.ecn4.xmlrdt.states.transitions.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateTransitionEventManager extends AbstractExtensionManager<IStateTransitionEvent> {

    @NotNull
    public static StateTransitionEventManager create() {

        return new StateTransitionEventManager();
    }

    private StateTransitionEventManager() {

    }

    @Override
    @NotNull
    public Collection<IStateTransitionEvent> getAll(@NotNull final IEcn4Context inContext) {

        // Only factory-provided events are listed; EmptyStateTransitionEvent appears only through
        // getDefault.
        return ExtensionManagerFactory.getAllExtensionStateTransitionEvents();
    }

    @Override
    @Nullable
    public IStateTransitionEvent get(@NotNull final String inExtensionName,
                                     @NotNull final IExtensionInitializer<IStateTransitionEvent> inExtensionInitializer,
                                     @NotNull final IEcn4Context inContext) {

        try {

            // The class is created with empty type and argument arrays. A missing class, a
            // construction error or an exception from init all end in the catch below.
            return createExtension(Ecn4Util.instanceForName(IStateTransitionEvent.class, inExtensionName, new Class[0], new Object[0]),
                inExtensionInitializer);
        } catch (Throwable ignored) {

            if (LOGGER.isTraceEnabled()) {

                LOGGER.trace(String.format("Extension >%s< not found through reflection", inExtensionName));
            }

            // The fallback passes the same name, initializer and context to the inherited lookup.
            return super.get(inExtensionName, inExtensionInitializer, inContext);
        }
    }

    @Override
    @NotNull
    protected IStateTransitionEvent createExtension(@NotNull final IStateTransitionEvent inExtension,
                                                    @NotNull final IExtensionInitializer<IStateTransitionEvent> inExtensionInitializer) {

        // The instance passed in is wrapped as is, and the wrapper receives the initializer and is
        // returned.
        final LoggingWrapper wrapper = new LoggingWrapper(inExtension);
        inExtensionInitializer.init(wrapper);
        return wrapper;
    }

    @Override
    @NotNull
    public IStateTransitionEvent getDefault(@NotNull final IEcn4Context inContext) {

        // A new EmptyStateTransitionEvent is wrapped and initialized on every call, so defaults
        // are never shared.
        return createExtension(new EmptyStateTransitionEvent(), createInitializer());
    }

    @NotNull
    public static IExtensionInitializer<IStateTransitionEvent> createInitializer() {

        // The same stateless initializer is returned every time.
        return EXTENSION_INITIALIZER;
    }

    private static final IExtensionInitializer<IStateTransitionEvent> EXTENSION_INITIALIZER = new IExtensionInitializer<IStateTransitionEvent>() {

        @Override
        public void init(@NotNull final IStateTransitionEvent inExtension) {

            // Only the locale precedes init; events get no context from this initializer.
            inExtension.setLocale(CheLocale.get());
            inExtension.init();
        }
    };
    private static final Logger LOGGER = Logger.getLogger(StateTransitionEventManager.class);

}
