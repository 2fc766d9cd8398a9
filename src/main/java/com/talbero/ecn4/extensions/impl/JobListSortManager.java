/*
 * Supplies job list sorters: getAll lists five built-in sorters, then the sorters that
 * ExtensionManagerFactory provides. getDefault reads a sorter class name and an optional argument
 * from application settings and looks the class up through the inherited getByClassName, passing
 * an initializer from createInitializer. createExtension builds the object returned for a matched
 * sorter: a fresh instance of the same class inside a LoggingWrapper, with the initializer applied
 * to that wrapper. The initializer sets locale, context and any non-blank user parameter, and
 * calls init last.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.xmlrdt.api.sorters.IJobListSorter;
import com.talbero.ecn4.xmlrdt.impl.sorters.LoggingWrapper;
import com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindDispatchTimeJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindMoveTimeJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.MoveKindSequenceJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.PowPriorityJobListSort;
import com.talbero.ecn4.xmlrdt.impl.sorters.PriorityJobListSort;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("UnusedDeclaration")
public final class JobListSortManager extends AbstractExtensionManager<IJobListSorter> {

    @SuppressWarnings({"StaticMethodOnlyUsedInOneClass"})
    @NotNull
    public static IExtensionManager<IJobListSorter> createJobListSortManager() {

        return new JobListSortManager();
    }

    /**
     * The constructor is private, so createJobListSortManager is the only way to get an instance.
     */
    private JobListSortManager() {
    }

    @Override
    @NotNull
    public Collection<IJobListSorter> getAll(@NotNull final IEcn4Context inContext) {

        // Built-in sorters come first in this fixed order and extension sorters follow. The built
        // list is immutable, so callers cannot add to it.
        final ImmutableList.Builder<IJobListSorter> builder = ImmutableList.builder();
        builder.add(new PriorityJobListSort());
        builder.add(new PowPriorityJobListSort());
        builder.add(new MoveKindMoveTimeJobListSort());
        builder.add(new MoveKindDispatchTimeJobListSort());
        builder.add(new MoveKindSequenceJobListSort());
        builder.addAll(ExtensionManagerFactory.getAllExtensionJobListSorters());

        return builder.build();
    }

    @NotNull
    public static IExtensionInitializer<IJobListSorter> createInitializer(@Nullable final String inUserParameter,
                                                                          @NotNull final IEcn4Context inContext) {

        // The returned initializer captures the user parameter and the context, and applies them
        // each time init is called.
        return new IExtensionInitializer<IJobListSorter>() {

            @Override
            public void init(@NotNull final IJobListSorter inExtension) {

                // The setters run before inExtension.init(), so the sorter's own init always runs
                // after locale, context and any parameter are set.
                inExtension.setLocale(CheLocale.get());
                inExtension.setContext(inContext);
                // A null, empty or whitespace-only parameter is skipped. For example, a configured
                // argument of "  " leaves setUserParameter uncalled.
                if (StringUtils.isNotBlank(inUserParameter)) {
                    inExtension.setUserParameter(inUserParameter);
                }
                inExtension.init();
            }
        };
    }


    @Override
    @NotNull
    public IJobListSorter getDefault(@NotNull final IEcn4Context inContext) {

        final AppSettings appSettings = inContext.getAppSettings();
        final String sorterClassName = appSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_SORTER).asString();
        // The argument setting is read with a fallback of "", so a missing argument reaches the
        // initializer as blank and no user parameter is set.
        final IExtensionInitializer<IJobListSorter> initializer = createInitializer(
            appSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_SORTER_ARG).asString(""), inContext);
        final IJobListSorter jobListSorter = getByClassName(sorterClassName, initializer, inContext);
        // A null result means no known sorter matched the configured class name. The method throws
        // instead of returning null, which keeps its @NotNull contract.
        if (jobListSorter == null) {
            throw new IllegalArgumentException("Can not locate desired sorter class " + sorterClassName);
        }
        return jobListSorter;
    }

    @Override
    @SuppressWarnings({"unchecked"})
    @NotNull
    protected IJobListSorter createExtension(@NotNull IJobListSorter inExtension,
                                             @NotNull IExtensionInitializer<IJobListSorter> inExtensionInitializer) {

        try {

            // inExtension serves only as a template. Its runtime class is instantiated again with
            // newInstance, which needs an accessible no-argument constructor, so each call yields
            // a new sorter rather than the listed one.
            final Class<IJobListSorter> extensionClass
                = (Class<IJobListSorter>)inExtension.getClass();
            final IJobListSorter newJobListSorter = extensionClass.newInstance();
            final LoggingWrapper jobListSorterWrapper = new LoggingWrapper(newJobListSorter);
            // The initializer is applied to the wrapper, and the wrapper, not the raw sorter, is
            // what the caller gets back.
            inExtensionInitializer.init(jobListSorterWrapper);
            return jobListSorterWrapper;
        } catch (Throwable classException) {
            // Any Throwable, whether from reflection or from the initializer, is rethrown as
            // Ecn4RuntimeException. It carries the sorter's log string and the original cause.
            throw new Ecn4RuntimeException(String.format(
                "Exception trying to create joblist sorter >%s<: %s",
                inExtension.toLogString(), classException.getMessage()), classException);
        }
    }

    /**
     * These are setting keys. The first names the default sorter class; the second holds the
     * argument handed to that sorter as its user parameter.
     */
    @NonNls
    public static final String COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_SORTER
        = "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_SORTER";
    @NonNls
    public static final String COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_SORTER_ARG
        = "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_SORTER_ARGUMENT";
}
