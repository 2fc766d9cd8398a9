/*
 * Supplies job list filters: a fixed set of built-in filter classes, minus those excluded in
 * application settings, followed by filters provided as extensions. The default filter comes from
 * an application setting; initializeConfiguredClasses resolves it and falls back to
 * DefaultJobListFilter when the configured class cannot be located. Exclusion never applies to the
 * configured default filter or to the mandatory DefaultJobListFilter and SearchTruckJobListFilter,
 * and entries are matched by simple class name. Filters handed out by createExtension are new
 * instances, wrapped in a LoggingWrapper and set up with locale, context, an optional user
 * parameter and init().
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.talbero.ecn4.Ecn4RuntimeException;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.api.filters.IJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.DefaultJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.LoggingWrapper;
import com.talbero.ecn4.xmlrdt.impl.filters.PowAndCheRangeJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.PowJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.RoadMovesJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.SearchTruckJobListFilter;
import com.talbero.ecn4.xmlrdt.impl.filters.VesselMovesJobListFilter;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * JobListFilterManager makes all JobListFilterExtensions available for use
 * <p>
 * It can determine the default through the app-settings
 *
 */
public final class JobListFilterManager extends AbstractExtensionManager<IJobListFilter> {

  /**
   * Creates an instance of each filter class through reflection
   */
  private static final Function<Class<? extends IJobListFilter>, IJobListFilter> TRANSFORM_FUNCTION = new Function<Class<? extends IJobListFilter>, IJobListFilter>() {
    @Override
    public IJobListFilter apply(final Class<? extends IJobListFilter> inInput) {
      // Called once per non-excluded built-in class each time the built-in list is built; the
      // class's full name is passed as the name to instantiate.
      return Ecn4Util.instanceForName(inInput, inInput.getName(), null, null);
    }
  };

  /**
   * Iteration order of this set is the order listed here, which is the order of the built-in
   * filters in getAll.
   */
  private static final Set<Class<? extends IJobListFilter>> BUILD_IN_JOBLIST_FILTERS_CLASSES = ImmutableSet.of(
    DefaultJobListFilter.class,
    PowAndCheRangeJobListFilter.class,
    PowJobListFilter.class,
    RoadMovesJobListFilter.class,
    VesselMovesJobListFilter.class,
    SearchTruckJobListFilter.class
  );

  /**
   * Simple names, not full class names, because exclusion settings are matched against simple
   * names.
   */
  private static final Set<String> BUILD_IN_MANDATORY_JOBLIST_FILTER_NAMES = ImmutableSet.of(
    DefaultJobListFilter.class.getSimpleName(),
    SearchTruckJobListFilter.class.getSimpleName());

  /**
   * Setting holding the simple class names of built-in filters to hide from getAll.
   */
  public static final String COM_NAVIS_ECN4_XMLRDT_EXCLUDED_JOBLIST_FILTERS = "com.talbero.ecn4.xmlrdt.EXCLUDED_JOBLIST_FILTERS";
  @NonNls
  public static final String COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_FILTER = "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER";
  /**
   * Optional argument passed as the user parameter to the default filter; a blank value means
   * none.
   */
  @NonNls
  public static final String COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_FILTER_ARG = "com.talbero.ecn4.xmlrdt.DEFAULT_JOBLIST_FILTER_ARGUMENT";

  private static final Logger LOGGER = Logger.getLogger(JobListFilterManager.class);
  
  public static IExtensionManager<IJobListFilter> createJobListFilterManager() {
    return new JobListFilterManager();
  }

  private JobListFilterManager() {
  }

  @Override
  @NotNull
  public Collection<IJobListFilter> getAll(@NotNull final IEcn4Context inContext) {
    return getDeclutteredFilters(inContext);
  }

  @NotNull
  public static IExtensionInitializer<IJobListFilter> createInitializer(@Nullable final String inUserParameter, @NotNull final IEcn4Context inContext) {
    return new IExtensionInitializer<IJobListFilter>() {
      @Override
      public void init(@NotNull final IJobListFilter inExtension) {
        inExtension.setLocale(CheLocale.get());
        inExtension.setContext(inContext);
        // A blank parameter leaves setUserParameter uncalled; init() runs last, after locale,
        // context and parameter are set.
        if (StringUtils.isNotBlank(inUserParameter)) {
          inExtension.setUserParameter(inUserParameter);
        }
        inExtension.init();
      }
    };
  }

  @Override
  @NotNull
  public IJobListFilter getDefault(@NotNull final IEcn4Context inContext) {
    final AppSettings appSettings = inContext.getAppSettings();
    // Read without a fallback value, unlike getExcludedFilterNamesList, which falls back to
    // DefaultJobListFilter's full name.
    final String filterClassName = appSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_FILTER).asString();
    return initDefaultJoblistFilter(filterClassName, inContext);
  }

  @Override
  public void initializeConfiguredClasses(@NotNull final IEcn4Context inContext) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("Initializing configured jobListFilters...");
    }

    try {
      // Called only to check that the configured class resolves; the returned filter is discarded.
      getDefault(inContext);
    } catch (final IllegalArgumentException ignored) {
      // If we can'get a configured JoblistFilter through the getDefault() method, initialize the default.
      final String defaultJoblistFilerClassName = DefaultJobListFilter.class.getName();

      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format(" it will be configured to use the %s since %s", defaultJoblistFilerClassName, ignored));
      }
      //Initialize the default joblist filter if we can't get it from the configuration
      initDefaultJoblistFilter(defaultJoblistFilerClassName, inContext);

      // Reached only when the fallback resolved; if the fallback call fails, its
      // IllegalArgumentException propagates out of this method.
      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("configured DefaultJobListFilter >%s<", defaultJoblistFilerClassName));
      }
    }

    if (LOGGER.isInfoEnabled()) {
      LOGGER.info("... initialized JobListFilter");
    }
  }

  @Override
  @NotNull
  protected IJobListFilter createExtension(@NotNull final IJobListFilter inExtension, @NotNull final IExtensionInitializer<IJobListFilter> inExtensionInitializer) {
    //Using the class from the extension we can create a new instance.
    try {
      // A new instance of the given filter's class is made, so the passed filter only names the
      // class; that class needs an accessible no-argument constructor.
      final IJobListFilter newJobListFilter = inExtension.getClass().newInstance();
      final LoggingWrapper jobListFilterWrapper = new LoggingWrapper(newJobListFilter);

      // Initialization runs on the wrapper, which is also what is returned.
      inExtensionInitializer.init(jobListFilterWrapper);

      return jobListFilterWrapper;
    } catch (final Exception classException) {
      // Any exception, checked or unchecked and including one from the initializer, is rethrown as
      // Ecn4RuntimeException with its message and cause.
      throw new Ecn4RuntimeException(String.format("Exception trying to create joblist filter >%s<: %s", inExtension.toLogString(), classException.getMessage()), classException);
    }
  }

  /**
   * Get the filters which are either built-in or included in extensions.
   */
  @NotNull
  private Collection<IJobListFilter> getDeclutteredFilters(@NotNull final IEcn4Context inContext) {
    final ImmutableList.Builder<IJobListFilter> builder = ImmutableList.builder();
    // Built-in filters come before extension filters in the returned list.
    builder.addAll(getDeclutteredInBuildJoblistFilters(inContext));
    builder.addAll(ExtensionManagerFactory.getAllExtensionJobListFilters());
    return builder.build();
  }

  /**
   * Get the built-in job list filters which are not excluded.
   *
   * @return the built-in job list filters which are not excluded.
   */
  @NotNull
  private Set<IJobListFilter> getDeclutteredInBuildJoblistFilters(@NotNull final IEcn4Context inContext) {
    //when a joblist filter is excluded, do not show it
    final List<String> excludedFilterNamesList = getExcludedFilterNamesList(inContext);

    // Compares the class's simple name with each excluded entry, exactly and case-sensitively.
    final Predicate<Class<? extends IJobListFilter>> filterPredicate = inFilterClass -> !excludedFilterNamesList.contains(inFilterClass.getSimpleName());

    // ImmutableSet.copyOf forces the lazy FluentIterable, so the filter and transform run here, in
    // the order of BUILD_IN_JOBLIST_FILTERS_CLASSES.
    final Set<IJobListFilter> jobListFilters = ImmutableSet.copyOf(FluentIterable.from(BUILD_IN_JOBLIST_FILTERS_CLASSES).filter(filterPredicate).transform(TRANSFORM_FUNCTION));
    return jobListFilters;
  }

  /**
   * Get the excluded filter names from the application settings and clean it from possible default and manadory filters.
   *
   * @return the names of the excluded filters.
   */
  @NotNull
  List<String> getExcludedFilterNamesList(@NotNull final IEcn4Context inContext) {
    final AppSettings appSettings = inContext.getAppSettings();

    // Copied into a mutable ArrayList because the removals below change the list.
    final List<String> excludedFilterList = Lists.newArrayList(Ecn4Util.asStringList(appSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_EXCLUDED_JOBLIST_FILTERS).asString("")));

    // get default job list filter
    final String defaultFilterClassName = appSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_FILTER).asString(DefaultJobListFilter.class.getName());
    // Only the simple name is compared, since exclusions are written as simple names.
    final String defaultFilterSimpleName = getSimpleNameByClassName(defaultFilterClassName);

    //the configured default job list filter should never be excluded
    final boolean isDefaultRemoved = excludedFilterList.remove(defaultFilterSimpleName);
    // Example: excluded entries are PowJobListFilter, DefaultJobListFilter and
    // SearchTruckJobListFilter, and no default setting is present. The default falls back to
    // DefaultJobListFilter, whose simple name is removed here. The mandatory removal then drops
    // SearchTruckJobListFilter, leaving only PowJobListFilter.
    if (isDefaultRemoved && LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("%s removed from Excluded joblist filters, since it is a configured as a default joblistfilter", defaultFilterSimpleName));
    }

    //some of the joblist filters are mandatory and should never be excluded
    final boolean isMandatoryRemoved = excludedFilterList.removeAll(BUILD_IN_MANDATORY_JOBLIST_FILTER_NAMES);

    if (isMandatoryRemoved && LOGGER.isDebugEnabled()) {
      LOGGER.debug(String.format("Some(All) of %s removed from Excluded joblist filters, since they are mandatory joblist filters", BUILD_IN_MANDATORY_JOBLIST_FILTER_NAMES));
    }

    return excludedFilterList;
  }

  @NotNull
  private IJobListFilter initDefaultJoblistFilter(@NotNull final String inFilterClassName, @NotNull final IEcn4Context inContext) {
    final AppSettings appSettings = inContext.getAppSettings();
    // A missing argument setting yields "", which isNotBlank rejects, so no user parameter is set.
    final IExtensionInitializer<IJobListFilter> initializer = createInitializer(appSettings.getSetting(COM_NAVIS_ECN4_XMLRDT_DEFAULT_JOBLIST_FILTER_ARG).asString(""), inContext);
    // Lookup by class name goes through the inherited getByClassName with the argument-aware
    // initializer.
    final IJobListFilter jobListFilter = getByClassName(inFilterClassName, initializer, inContext);
    // A null result becomes an IllegalArgumentException, which initializeConfiguredClasses catches
    // to fall back to DefaultJobListFilter.
    if (jobListFilter == null) {
      // when default filter implementation class does not exist throw an exception
      throw new IllegalArgumentException(String.format("Can not locate desired filter class %s", inFilterClassName));
    }
    return jobListFilter;
  }

  @NotNull
  public String getSimpleNameByClassName(@NotNull final String inFilterClassName) {
    // Returns the text after the last dot, e.g. a.b.PowJobListFilter gives PowJobListFilter; with
    // no dot lastIndexOf is -1, so the whole string is returned.
    return inFilterClassName.substring(inFilterClassName.lastIndexOf('.') + 1);
  }
}
