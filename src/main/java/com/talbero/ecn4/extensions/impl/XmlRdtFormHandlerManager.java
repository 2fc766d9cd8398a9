/*
 * Resolves form handlers by name. The name is first tried as a class to instantiate through
 * Ecn4Util, and the inherited lookup is used if that throws. Handlers made here are wrapped in a
 * LoggingWrapper and initialized through the wrapper with the current locale before init. No
 * default exists, so callers must always name the handler they want.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.forms.IXmlRdtFormHandler;
import com.talbero.ecn4.xmlrdt.forms.LoggingWrapper;

import java.util.Collection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class XmlRdtFormHandlerManager extends AbstractExtensionManager<IXmlRdtFormHandler> {

  @NotNull
  public static XmlRdtFormHandlerManager create() {
    return new XmlRdtFormHandlerManager();
  }

  private XmlRdtFormHandlerManager() {
  }

  @Override
  @NotNull
  public Collection<IXmlRdtFormHandler> getAll(@NotNull IEcn4Context inContext) {
    return ExtensionManagerFactory.getAllExtensionXmlRdtFormHandlers();
  }

  @Override
  @Nullable
  public IXmlRdtFormHandler get(@NotNull String inExtensionName,
                                @NotNull IExtensionInitializer<IXmlRdtFormHandler> inExtensionInitializer,
                                @NotNull IEcn4Context inContext) {

    // Any Throwable, including one raised while initializing the wrapper, is dropped here, and
    // resolution continues with the inherited lookup.
    try {
      return createExtension(Ecn4Util.instanceForName(IXmlRdtFormHandler.class,
                                                      inExtensionName,
                                                      new Class<?>[]{},
                                                      new Object[]{}),
                             inExtensionInitializer);
    } catch (Throwable classException) {
      // not a loadable class name, fall back to the registered extensions
    }

    if (LOGGER.isTraceEnabled()) {
      LOGGER.trace(String.format("XmlRdt form handler >%s< not found through reflection", inExtensionName));
    }

    return super.get(inExtensionName, inExtensionInitializer, inContext);
  }

  @NotNull
  public static IExtensionInitializer<IXmlRdtFormHandler> createInitializer() {
    return EXTENSION_INITIALIZER;
  }

  @Override
  @NotNull
  protected IXmlRdtFormHandler createExtension(@NotNull IXmlRdtFormHandler inExtension,
                                               @NotNull IExtensionInitializer<IXmlRdtFormHandler> inExtensionInitializer) {
    LoggingWrapper wrapper = new LoggingWrapper(inExtension);
    inExtensionInitializer.init(wrapper);
    return wrapper;
  }

  @Override
  @NotNull
  public IXmlRdtFormHandler getDefault(@NotNull IEcn4Context inContext) {
    // Always throws, so any code path that asks this manager for a default fails at once.
    throw new IllegalStateException("Xmlrdt form handler manager does not support default value.");
  }

  /**
   * Shared and stateless. Each handler receives the locale current at its initialization, set
   * before init.
   */
  private static final IExtensionInitializer<IXmlRdtFormHandler> EXTENSION_INITIALIZER = new IExtensionInitializer<IXmlRdtFormHandler>() {
    @Override
    public void init(@NotNull IXmlRdtFormHandler inExtension) {
      inExtension.setLocale(CheLocale.get());
      inExtension.init();
    }
  };

  private static final Logger LOGGER = Logger.getLogger(XmlRdtFormHandlerManager.class);

}
