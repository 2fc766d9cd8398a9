package com.talbero.ecn4.util;

import com.talbero.ecn4.extensions.impl.ExtensionClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Builds an extension class loader over the jar files found directly inside a single directory.
 */
public final class ResourceLoader {

    /**
     * Creates an instance of {@link ExtensionClassLoader} by adding all jar files that exist in the specified directory
     * to the classpath.
     *
     * @param inDirectory a path to a directory at the local file system
     * @return an instance of {@link ExtensionClassLoader} which may access the classes in the jar files from the
     * specified directory. The parent classloader for this loader is the context classloader.
     * @throws IllegalArgumentException if the specified directory doesn't exist.
     */
    public static @NotNull
    ExtensionClassLoader createResourceDirectory(@NotNull String inDirectory) {
        File directory = new File(inDirectory);
        return createResourceDirectory(directory);
    }

    /**
     * Creates an instance of {@link ExtensionClassLoader} by adding all jar files that exist in the specified directory
     * to the classpath.
     *
     * @param inDirectory a {@link File} object which represents a directory.
     * @return an instance of {@link ExtensionClassLoader} which may access the classes in the jar files from the
     * specified directory. The parent classloader for this loader is the context classloader.
     * @throws IllegalArgumentException if the specified directory doesn't exist.
     */
    public static @NotNull
    ExtensionClassLoader createResourceDirectory(@NotNull File inDirectory) {
        // A path that is missing, or is a file rather than a directory, is rejected here before
        // any listing takes place.
        if (!inDirectory.isDirectory()) {
            throw new IllegalArgumentException(String.format("Unable to find extension directory >%s<", inDirectory));
        }
        ResourceLoader loader = new ResourceLoader(inDirectory);
        ExtensionClassLoader classLoader = loader.addJarsToClassPath();
        return classLoader;
    }

    private ResourceLoader(@NotNull File inDirectory) {
        _directory = inDirectory;
    }

    /**
     * Adds each jar file that exists in the extension directory to the classpath.
     * @return  a classloader with all jar files as its URLs.  The parent classloader for this
     * is the context classloader.
     */
    private @NotNull
    ExtensionClassLoader addJarsToClassPath() {
        // File.listFiles() returns null if there are any i/o errors.  This error result is immediately converted to
        // an empty list.
        File[] files = _directory.listFiles();
        // Any listing failure is treated the same as an empty directory, so the caller gets a
        // class loader with no URLs rather than an error.
        List<File> jarFiles = files == null ? Collections.<File>emptyList() : Arrays.asList(files);
        // This check is made before filtering, so a directory holding only non-jar files is not
        // reported here and still yields an empty loader.
        if (jarFiles.isEmpty() && LOGGER.isDebugEnabled()) {
            LOGGER.debug(String.format("extension directory >%s< does not contain any jar files.", _directory));
        }
        List<URL> jarFileUrls = new ArrayList<URL>();
        // Subdirectories are not searched. Only entries whose names end with ".jar" are added; the
        // case must match exactly.
        for (File jarFile : jarFiles) {
            try {
                String fileName = jarFile.getName();
                boolean isJarFile = fileName.endsWith(".jar");
                if (isJarFile) {
                    URL fileURL = jarFile.toURI().toURL();
                    jarFileUrls.add(fileURL);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug(String.format("adding jar file >%s< to classpath", jarFile));
                    }
                }
            } catch (MalformedURLException malformedURLException) {
                // A bad file URL aborts the whole load instead of skipping that one jar.
                throw new RuntimeException(String.format("unable to add jar file >%s< because of the following error",
                        jarFile), malformedURLException);
            }
        }
        // The parent is the context class loader of whichever thread calls this method, so the
        // result can depend on the calling thread.
        ClassLoader parentLoader = Thread.currentThread().getContextClassLoader();
        URL[] urls = jarFileUrls.toArray(new URL[jarFileUrls.size()]);
        ExtensionClassLoader classLoader = new ExtensionClassLoader(urls,
                parentLoader);
        return classLoader;
    }

    private final @NotNull
    File _directory;

    private static final Logger LOGGER = Logger.getLogger(ResourceLoader.class);
}
