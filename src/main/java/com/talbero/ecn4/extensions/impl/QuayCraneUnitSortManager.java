/*
 * Supplies quay crane unit sorters: getAll lists the built-in default sorter, then the extension
 * sorters from ExtensionManagerFactory. initializeConfiguredClasses reads and records the
 * configured class name, then resolves it once through the inherited get, so a bad name fails at
 * startup. The name is kept in _configuredClassName, which getDefault reuses, so
 * initializeConfiguredClasses must run before getDefault. createExtension makes a fresh instance
 * of the matched sorter's class inside a QuayCraneUnitLoggingWrapper and applies the initializer,
 * which sets locale and context before calling init.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.sorters.IQuayCraneUnitSorter;
import com.talbero.ecn4.xmlrdt.impl.sorters.DefaultQuayCraneUnitSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.QuayCraneUnitLoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"UnusedDeclaration"})
public final class QuayCraneUnitSortManager extends AbstractExtensionManager<IQuayCraneUnitSorter> {

    @SuppressWarnings({"StaticMethodOnlyUsedInOneClass"})
    @NotNull
    public static IExtensionManager<IQuayCraneUnitSorter> createQuayCraneUnitSortManager() {

        return new QuayCraneUnitSortManager();
    }

    private QuayCraneUnitSortManager() {
    }

    @Override
    @NotNull
    public Collection<IQuayCraneUnitSorter> getAll(@NotNull final IEcn4Context inContext) {

        final ImmutableList.Builder<IQuayCraneUnitSorter> builder = ImmutableList.builder();
        // The default sorter is created reflectively from its class name, with null type and
        // argument arrays, and is always the first element.
        builder.add(Ecn4Util.instanceForName(IQuayCraneUnitSorter.class, DefaultQuayCraneUnitSort.class.getName(), null, null));
        builder.addAll(ExtensionManagerFactory.getAllExtensionQuayCraneUnitSorters());

        return builder.build();
    }

    @Override
    public void initializeConfiguredClasses(@NotNull final IEcn4Context inContext) {

        if (LOGGER.isInfoEnabled()) {

            LOGGER.info("Initializing configured option list sort for units...");
        }

        // The name is stored in a field that getDefault reads; until this runs, the field is null.
        _configuredClassName = getConfiguredClassName(COM_NAVIS_ECN4_XMLRDT_CONTAINER_LIST_SORT, inContext);
        addConfiguredClassName(COM_NAVIS_ECN4_XMLRDT_CONTAINER_LIST_SORT, _configuredClassName);
        // This resolves the configured class once, only to prove it can be found and initialized;
        // the resulting sorter is not kept.
        final IQuayCraneUnitSorter quayCraneUnitSorter = get(_configuredClassName, createInitializer(inContext), inContext);
        if (quayCraneUnitSorter == null) {

            throw new IllegalArgumentException(String.format("unable to initialize quay crane unit sorter class >%s<",
                _configuredClassName));
        }

        if (LOGGER.isInfoEnabled()) {

            LOGGER.info(String.format("... initialized configured option list sort for units property: >%s< class: >%s<",
                COM_NAVIS_ECN4_XMLRDT_CONTAINER_LIST_SORT,
                _configuredClassName)
            );
        }
    }

    @Override
    @NotNull
    public IQuayCraneUnitSorter getDefault(@NotNull final IEcn4Context inContext) {

        // Each call repeats the lookup with a new initializer instead of caching a sorter, so the
        // configured class is resolved every time.
        final IQuayCraneUnitSorter quayCraneUnitSorter = get(_configuredClassName, createInitializer(inContext),
            inContext);
        // When no sorter matches the stored name, the method throws instead of returning null,
        // which honours @NotNull.
        if (quayCraneUnitSorter == null) {

            throw new IllegalArgumentException(String.format("unable to find configured Quay crane unit sorter >%s<",
                _configuredClassName));
        }

        return quayCraneUnitSorter;
    }

    @Override
    @NotNull
    protected IQuayCraneUnitSorter createExtension(@NotNull final IQuayCraneUnitSorter inExtension,
                                                   @NotNull final IExtensionInitializer<IQuayCraneUnitSorter> inExtensionInitializer) {

        try {

            // inExtension acts only as a template. Its class is instantiated again, which needs an
            // accessible no-argument constructor, so callers never receive the listed instance
            // itself.
            final Class<IQuayCraneUnitSorter> extensionClass = (Class<IQuayCraneUnitSorter>)inExtension.getClass();
            final IQuayCraneUnitSorter quayCraneUnitSorter = extensionClass.newInstance();
            final QuayCraneUnitLoggingWrapper loggingWrapper = new QuayCraneUnitLoggingWrapper(quayCraneUnitSorter);
            // The wrapper is initialized and returned in place of the raw sorter.
            inExtensionInitializer.init(loggingWrapper);
            return loggingWrapper;
        } catch (Throwable classException) {

            // Any Throwable, whether from newInstance or from init, surfaces as
            // Ecn4RuntimeException with the sorter's log string and the original cause.
            throw new Ecn4RuntimeException(String.format("Exception trying to create quay crane unit sorter >%s<: %s",
                inExtension.toLogString(),
                classException.getMessage()), classException);
        }
    }

    @NotNull
    public static IExtensionInitializer<IQuayCraneUnitSorter> createInitializer(@NotNull final IEcn4Context inContext) {

        // This initializer takes no user parameter. It sets locale and context, then calls init
        // last.
        return new IExtensionInitializer<IQuayCraneUnitSorter>() {

            @Override
            public void init(@NotNull final IQuayCraneUnitSorter inExtension) {

                inExtension.setLocale(CheLocale.get());
                inExtension.setContext(inContext);
                inExtension.init();
            }
        };
    }

    // This holds the configured sorter class name, written by initializeConfiguredClasses and read
    // by getDefault.
    private String _configuredClassName;

    @NonNls
    private static final String COM_NAVIS_ECN4_XMLRDT_CONTAINER_LIST_SORT = "com.talbero.ecn4.xmlrdt.CONTAINER_LIST_SORT";
    private static final Logger LOGGER = Logger.getLogger(QuayCraneUnitSortManager.class);
}
