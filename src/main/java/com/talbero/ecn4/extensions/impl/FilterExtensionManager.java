package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.filters.DefaultMessageFilter;
import com.talbero.ecn4.xmlrdt.filters.api.IMessageFilter;
import com.talbero.ecn4.xmlrdt.filters.impl.MessageFilterLoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for reading and creating IMessageFilter extensions.
 */
public final class FilterExtensionManager extends AbstractExtensionManager<IMessageFilter> {

  private static final Logger LOGGER = Logger.getLogger(FilterExtensionManager.class);

  @NotNull
  public static FilterExtensionManager create() {
    return new FilterExtensionManager();
  }

  private FilterExtensionManager() {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @NotNull
  public Collection<IMessageFilter> getAll(@NotNull final IEcn4Context inContext) {
    return ExtensionManagerFactory.getAllExtensionFilters();
  }

  /**
   * Check first through reflection if you can get the necessary class
   *
   * @param inExtensionName class name
   * @return null if not found
   */
  @Override
  @Nullable
  public IMessageFilter get(@NotNull final String inExtensionName, @NotNull final IExtensionInitializer<IMessageFilter> inExtensionInitializer, @NotNull IEcn4Context inContext) {
    try {
      // A class that cannot be instantiated here falls through to the lookup among all extensions
      // instead of failing the call.
      return createExtension(
        Ecn4Util.instanceForName(IMessageFilter.class, inExtensionName, new Class<?>[0], new Object[0]),
        inExtensionInitializer);
    } catch (final Throwable e) {
      //it is not a problem if we don't find the desired impl through reflection
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace(String.format("Extension >%s< not found through reflection", inExtensionName));
      }
      //continue with all extensions
    }
    return super.get(inExtensionName, inExtensionInitializer, inContext);
  }

  /**
   * Wraps the actual filter in a {@link MessageFilterLoggingWrapper} to gain access to logging etc.
   */
  @Override
  @NotNull
  protected IMessageFilter createExtension(@NotNull final IMessageFilter inExtension, final IExtensionInitializer<IMessageFilter> inExtensionInitializer) {

    // The initializer receives the wrapper, not the raw filter, so context, locale and init reach
    // the filter through the wrapper.
    final MessageFilterLoggingWrapper wrapper = new MessageFilterLoggingWrapper(inExtension);
    inExtensionInitializer.init(wrapper);
    return wrapper;
  }

  @Override
  @NotNull
  public IMessageFilter getDefault(@NotNull IEcn4Context inContext) {
    // The default filter gets the same wrapping and initialization as configured filters.
    return createExtension(new DefaultMessageFilter(), createInitializer(inContext));
  }

  @NotNull
  public static IExtensionInitializer<IMessageFilter> createInitializer(@NotNull final IEcn4Context inContext) {
    return new IExtensionInitializer<IMessageFilter>() {
      @Override
      public void init(@NotNull final IMessageFilter inExtension) {
        // Order matters: context and locale are set before init, so init can rely on them.
        inExtension.setContext(inContext);
        inExtension.setLocale(CheLocale.get());
        inExtension.init();
      }
    };
  }

}
