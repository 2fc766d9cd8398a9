package com.talbero.ecn4.extensions.impl;

import com.google.common.collect.Iterables;
import com.talbero.ecn4.extensions.api.IDirectoryExtensionManager;
import com.talbero.ecn4.extensions.api.IExtension;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for reading extensions written in groovy. It loads the file, creates a new instance of said class and adds it to the extension list
 */
public final class GroovyExtensionManager<T> implements IDirectoryExtensionManager<T> {
  private static final Logger LOGGER = Logger.getLogger(GroovyExtensionManager.class);

  @NotNull
  private final List<T> _groovyExtensions = new ArrayList<T>();

  /**
   * Try to load all extensions written in groovy found in the extension directory. A faulty groovy class that is encountered will not be used as an extension.
   * <p/>
   * No extensions will be loaded when the extension directory is not set.
   */
  private GroovyExtensionManager(@NotNull final Class<T> inExtensionClass, @Nullable final String inExtensionDirectoryPath) {
    //If an extension directory is not set, there is no need to execute this method further
    if (StringUtils.isBlank(inExtensionDirectoryPath)) {
      // Returning early leaves the list empty, so getIterator yields nothing.
      LOGGER.debug("The extension directory path is null - therefor not configuring the groovy extension manager");
      return;
    }
    // The class loader is closed when loading ends; classes already parsed stay usable by their
    // instances.
    try (GroovyClassLoader classLoader = new GroovyClassLoader()) {
      final List<String> groovyFiles = getGroovyFilesInExtensionFolder(inExtensionDirectoryPath);

      for (final String groovyFile : groovyFiles) {
        try {
          //noinspection unchecked
          final Class<? extends IExtension> groovyClass = (Class<? extends IExtension>) classLoader.parseClass(new File(groovyFile));
          final IExtension groovyInstance = groovyClass.newInstance();
          // Instances of other types are dropped, so one directory can hold extensions of several
          // kinds.
          if (inExtensionClass.isInstance(groovyInstance)) {
            //noinspection unchecked
            _groovyExtensions.add((T) groovyInstance);
            //continue since we found what we were looking for
          }
          //continue since this file does not contain the class we were looking for
        } catch (IOException | InstantiationException | IllegalAccessException | RuntimeException inE) {
          //A file that can not be loaded should not stop loading the others.
          if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("Tried to load >%s< but failed, %s", groovyFile, inE));
          }
          //continue
        }
      }
    } catch (IOException inE) {
      LOGGER.error(String.format("Unable to close class loader %s", inE));
    }

  }

  /**
   * Find all files in the folder before trying to load them.
   *
   * @return A list of filenames which can be loaded using {@link GroovyClassLoader#parseClass(java.io.File)}
   */
  @NotNull
  private List<String> getGroovyFilesInExtensionFolder(@NotNull final String inExtensionFolder) {
    final File folder = new File(inExtensionFolder);
    final File[] listFiles = folder.listFiles();

    // listFiles returns null when the path is not a readable directory; this yields no extensions
    // instead of an error.
    if (listFiles == null) {
      return Collections.emptyList();
    }

    final List<String> groovyExtensionFiles = new ArrayList<String>();

    for (final File fileEntry : listFiles) {
      // Only the top level of the directory is scanned; subdirectories are ignored.
      if (fileEntry.isDirectory()) {
        continue; // Skip directories
      }
      final String fileName = fileEntry.getAbsolutePath();

      if (StringUtils.isBlank(fileName)) {
        continue; // Skip files with blank file names
      }
      // The match is case sensitive, so ".GROOVY" files are skipped.
      if (!fileName.endsWith(".groovy")) {
        continue;  //Skip files which do not have the correct extension
      }
      groovyExtensionFiles.add(fileName);
    }
    return groovyExtensionFiles;
  }

  @NotNull
  public static <T> IDirectoryExtensionManager<T> createGroovyExtensionManager(@NotNull final Class<T> inExtensionClass) {
    final ExtensionDirectoryConfigurator directoryConfigurator = ExtensionDirectoryConfigurator.INSTANCE;
    final String extensionDirectoryPath = directoryConfigurator.getExtensionDirectoryPath();

    return new GroovyExtensionManager<>(inExtensionClass, extensionDirectoryPath);
  }

  @Override
  public void reload() {
    //groovy classes are not reloaded
  }

  @Override
  @NotNull
  public Iterable<T> getIterator() {
    return Iterables.unmodifiableIterable(_groovyExtensions);
  }

  @Override
  @NotNull
  public String toLogString() {
    return "";
  }
}
