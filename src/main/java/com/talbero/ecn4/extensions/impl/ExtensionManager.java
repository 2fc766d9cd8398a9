/*
 * Combines extensions of one type from two sources: Java service providers found through a
 * ServiceLoader, and instances built from Groovy files in the configured extension directory. The
 * static factory picks the class loader: the extension-directory loader when a directory path is
 * set, otherwise the current thread's context class loader. getIterator yields the service
 * providers first, then the Groovy instances. reload only refreshes the service-loader side, since
 * the Groovy manager's reload does nothing.
 */
package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.extensions.api.IDirectoryExtensionManager;

import java.util.ServiceLoader;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for managing extensions. If the extension directory is set, the standard java SPI way is augmented by also loading groovy classes.
 *
 * @param <T> the type of extension to manage
 */
public final class ExtensionManager<T> implements IDirectoryExtensionManager<T> {

  private static final Logger LOGGER = Logger.getLogger(ExtensionManager.class);

  @NotNull
  private final ServiceLoader<T> _serviceLoader;
  @Nullable
  private final IDirectoryExtensionManager<T> _groovyExtensionManager;

  private ExtensionManager(@NotNull final Class<T> inExtensionClass) {
    this(inExtensionClass, Thread.currentThread().getContextClassLoader());
  }

  private ExtensionManager(@NotNull final Class<T> inExtensionClass, @NotNull final ClassLoader inClassLoader) {
    // ServiceLoader finds providers lazily; they are located and instantiated as the loader is
    // iterated, not here.
    _serviceLoader = ServiceLoader.load(inExtensionClass, inClassLoader);
    // Reads the same directory setting itself; with a blank path it holds no Groovy extensions.
    _groovyExtensionManager = GroovyExtensionManager.createGroovyExtensionManager(inExtensionClass);
    // Iterating here instantiates every provider early, only to log it; with info logging off,
    // creation waits for the first getIterator call.
    if (LOGGER.isInfoEnabled()) {
      for (final T t : getIterator()) {
        LOGGER.info(String.format("extension >%s<", t));
      }
    }
  }

  @NotNull
  public static <T> IDirectoryExtensionManager<T> createExtensionManager(@NotNull final Class<T> inExtensionClass) {
    final ExtensionDirectoryConfigurator directoryConfigurator = ExtensionDirectoryConfigurator.INSTANCE;

    final String extensionDirectoryPath = directoryConfigurator.getExtensionDirectoryPath();
    final IDirectoryExtensionManager<T> extensionManager;
    if (StringUtils.isNotBlank(extensionDirectoryPath)) {
      final ClassLoader classLoader = directoryConfigurator.getExtensionDirectoryClassLoader();

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("Initializing extension >%s<...", inExtensionClass.getName()));
      }

      extensionManager = new ExtensionManager<>(inExtensionClass, classLoader);

      if (LOGGER.isInfoEnabled()) {
        LOGGER.info(String.format("...initialized extension >%s<", inExtensionClass.getName()));
      }
    } else {
      extensionManager = new ExtensionManager<>(inExtensionClass);
    }

    return extensionManager;
  }

  @Override
  public void reload() {
    // Clears the ServiceLoader's cache so the next iteration looks up providers again; the Groovy
    // list stays as it was loaded.
    _serviceLoader.reload();
  }

  @Override
  @NotNull
  public Iterable<T> getIterator() {
    return Iterables.concat(_serviceLoader, _groovyExtensionManager.getIterator());
  }

  @Override
  @NotNull
  public String toLogString() {
    return _serviceLoader.toString();
  }
}
