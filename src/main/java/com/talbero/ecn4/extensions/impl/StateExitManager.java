/*
 * Supplies state exits by class name. get first builds the named class reflectively and wraps it
 * through createExtension; on any failure it falls back to the inherited lookup. createExtension
 * wraps the given exit in a LoggingWrapper and runs one shared initializer on the wrapper, and
 * getDefault does the same for a new DefaultStateExit. The initializer sets only the locale before
 * init; no context is passed.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.exit.DefaultStateExit;
import com.talbero.ecn4.xmlrdt.states.exit.IStateExit;
import com.talbero.ecn4.xmlrdt.states.exit.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StateExitManager extends AbstractExtensionManager<IStateExit> {

    @NotNull
    public static StateExitManager create() {

        return new StateExitManager();
    }

    private StateExitManager() {

    }

    @Override
    @NotNull
    public Collection<IStateExit> getAll(@NotNull final IEcn4Context inContext) {

        // Only the factory's exits are returned; DefaultStateExit is not added to this list.
        return ExtensionManagerFactory.getAllExtensionStateExits();
    }

    @Override
    @Nullable
    public IStateExit get(@NotNull final String inExtensionName,
                          @NotNull final IExtensionInitializer<IStateExit> inExtensionInitializer,
                          @NotNull final IEcn4Context inContext) {

        try {

            // The named class is built with empty type and argument arrays. Any Throwable here,
            // from a missing class, a failed construction or a failing init, sends the lookup to
            // the inherited get.
            return createExtension(Ecn4Util.instanceForName(IStateExit.class, inExtensionName, new Class[0], new Object[0]),
                inExtensionInitializer);
        } catch (Throwable ignored) {

            if (LOGGER.isTraceEnabled()) {

                LOGGER.trace(String.format("Extension >%s< not found through reflection", inExtensionName));
            }

            return super.get(inExtensionName, inExtensionInitializer, inContext);
        }
    }

    @Override
    @NotNull
    protected IStateExit createExtension(@NotNull final IStateExit inExtension,
                                         final IExtensionInitializer<IStateExit> inExtensionInitializer) {

        // The given instance is wrapped directly, not copied. The wrapper is what gets initialized
        // and returned.
        final LoggingWrapper wrapper = new LoggingWrapper(inExtension);
        inExtensionInitializer.init(wrapper);
        return wrapper;
    }

    @Override
    @NotNull
    public IStateExit getDefault(@NotNull final IEcn4Context inContext) {

        // Each call builds a new DefaultStateExit and a new wrapper.
        return createExtension(new DefaultStateExit(), createInitializer());
    }

    @NotNull
    private static final Logger LOGGER = Logger.getLogger(StateExitManager.class);

    public static IExtensionInitializer<IStateExit> createInitializer() {

        // The same initializer instance is returned on every call; it captures no state, so one
        // instance serves all callers.
        return EXTENSION_INITIALIZER;
    }

    private static final IExtensionInitializer<IStateExit> EXTENSION_INITIALIZER = new IExtensionInitializer<IStateExit>() {

        @Override
        public void init(@NotNull final IStateExit inExtension) {

            // Only the locale is set before init; state exits receive no context from this
            // initializer.
            inExtension.setLocale(CheLocale.get());
            inExtension.init();
        }
    };
}
