/*
 * Loads extension classes from URLs and, on close, tries to release what keeps their jar files
 * open, so the files can be replaced while the program runs. close gathers the file-system paths
 * of its file URLs, finalizes the native libraries recorded on this loader, and then closes and
 * removes matching jars from the JDK's internal jar-file cache. Both steps read private JDK fields
 * by reflection and give up quietly, returning false, when a class, field or access is
 * unavailable. The collected paths live in a per-instance set that close fills and the cache
 * cleanup empties.
 */
package com.talbero.ecn4.extensions.impl;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InaccessibleObjectException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.jar.JarFile;

import org.jetbrains.annotations.NotNull;

public final class ExtensionClassLoader extends URLClassLoader {

    public ExtensionClassLoader(@NotNull URL[] inUrls, @NotNull ClassLoader inParent) {
        super(inUrls, inParent);
    }

    /**
     * finalize native libs and clean up the cached jar files
     */
    public void close() {
        // Cleared first so paths from an earlier close do not linger. Only file URLs are
        // collected, and a URL whose URI is malformed or not an absolute file URI is skipped.
        _jarFileNamesToClose.clear();
        for (URL url : getURLs()) {
            if ("file".equals(url.getProtocol())) {
                try {
                    _jarFileNamesToClose.add(new File(url.toURI()).getPath());
                }
                catch (URISyntaxException | IllegalArgumentException e) {
                    //ignore
                }
            }
        }
        // Both return values are ignored, so close reports nothing about whether cleanup took
        // place.
        finalizeNativeLibs(ExtensionClassLoader.this);
        cleanupJarFileFactory();
    }

    /**
     * purpose:attempt to nuke jar file cache so files can be changed at runtime
     *
     */
    private boolean cleanupJarFileFactory() {
        // Becomes true only once one of the two caches was found and scanned, even if no jar
        // matched.
        boolean result = false;
        // Get Class for JarURLConnection that caches jar files if URL.openConnection is called
        Class classJarURLConnection = null;
        try {
            // Looked up through classForName, so the thread's context class loader is tried before
            // Class.forName.
            classJarURLConnection = classForName("sun.net.www.protocol.jar.JarURLConnection");
        }
        catch (ClassNotFoundException e) {
            //ignore
        }
        if (classJarURLConnection == null) {
            return result;
        }

        // Get the factory field
        Field field = null;
        try {
            field = classJarURLConnection.getDeclaredField("factory");
        }
        catch (NoSuchFieldException e) {
            //ignore
        }
        if (field == null) {
            return result;
        }

        // Get the static factory instance
        try {
            // When the JDK's modules are not opened to this code, setAccessible throws and the
            // cleanup ends here with false.
            field.setAccessible(true);
        }
        catch (InaccessibleObjectException e) {
            // the JDK does not open its internals to this class loader
            return result;
        }
        Object urlJarFile = null;
        try {
            // The factory is a static field, so the receiver passed to get is null.
            urlJarFile = field.get(null);
        }
        catch (IllegalAccessException e) {
            //ignore
        }
        if (urlJarFile == null) {
            return result;
        }

        // Get fileCache field that keeps references to open jar files
        Class classJarFileFactory = urlJarFile.getClass();
        HashMap fileCache = null;
        try {
            // Each cache is used only if its static field holds a HashMap; otherwise that cache
            // stays null.
            field = classJarFileFactory.getDeclaredField("fileCache");
            field.setAccessible(true);
            urlJarFile = field.get(null);
            if (urlJarFile instanceof HashMap) {
                fileCache = (HashMap) urlJarFile;
            }
        }
        catch (NoSuchFieldException e) {
            //ignore
        }
        catch (IllegalAccessException e) {
            //ignore
        }

        // Get urlCache field that keeps references to open jar files
        HashMap urlCache = null;
        try {
            field = classJarFileFactory.getDeclaredField("urlCache");
            field.setAccessible(true);
            urlJarFile = field.get(null);
            if (urlJarFile instanceof HashMap) {
                urlCache = (HashMap) urlJarFile;
            }
        }
        catch (NoSuchFieldException e) {
            //ignore
        }
        catch (IllegalAccessException e) {
            //ignore
        }

        // Remove entries for the jar files to close so their next use will open a brand new instance
        if (urlCache != null) {
            // Iterating a clone lets entries be removed from urlCache inside the loop without a
            // ConcurrentModificationException. Keys here are JarFile objects, and the value stored
            // for a jar is used as its key in fileCache, so both caches drop it.
            final Map urlCacheTmp = (HashMap) urlCache.clone();
            for (Object jar : urlCacheTmp.keySet()) {
                urlJarFile = jar;
                if (urlJarFile instanceof JarFile) {
                    JarFile jarFile = (JarFile) urlJarFile;
                    // Names are compared as exact strings with the File.getPath forms collected in
                    // close; a jar opened under a differently spelled path stays in the cache.
                    if (_jarFileNamesToClose.contains(jarFile.getName())) {
                        try {
                            jarFile.close();
                        }
                        catch (IOException ex) {
                            //ignore
                        }

                        if (fileCache != null) {
                            fileCache.remove(urlCache.get(jarFile));
                        }

                        urlCache.remove(jarFile);
                    }
                }
            }
            result = true;
        }
        else if (fileCache != null) {
            // Used only when no urlCache was found. Here the JarFile is the value, and its key is
            // what gets removed.
            final Map fileCacheTmp = (HashMap) fileCache.clone();
            for (Object jar : fileCacheTmp.keySet()) {
                urlJarFile = fileCache.get(jar);
                if (urlJarFile instanceof JarFile) {
                    JarFile jarFile = (JarFile) urlJarFile;
                    if (_jarFileNamesToClose.contains(jarFile.getName())) {
                        try {
                            jarFile.close();
                        }
                        catch (IOException ex) {
                            //ignore
                        }
                        fileCache.remove(jar);
                    }
                }
            }
            result = true;
        }
        // The set is emptied after each cleanup, so the names apply to a single close.
        _jarFileNamesToClose.clear();

        return result;
    }

    /**
     * purpose:manually finalize native libs so jar files can be changed at runtime
     */
    private boolean finalizeNativeLibs(@NotNull ClassLoader inClassLoader) {
        // Reads ClassLoader's private nativeLibraries field from the given loader and calls each
        // entry's declared finalize method. The result is true once a Vector is found, even if no
        // entry had finalize.
        boolean result = false;
        // Get the ClassLoader class
        Class classClassLoader = ClassLoader.class;

        // Get the native libraries field of the classloader
        Field nativeLibraries = null;
        try {
            nativeLibraries = classClassLoader.getDeclaredField("nativeLibraries");
        }
        catch (NoSuchFieldException e) {
            //ignore
        }
        if (nativeLibraries == null) {
            return result;
        }

        // Run through the nativeLibraries vector and call finalize on each object
        try {
            nativeLibraries.setAccessible(true);
        }
        catch (InaccessibleObjectException e) {
            return result;
        }
        Object obj = null;
        try {
            obj = nativeLibraries.get(inClassLoader);
        }
        catch (IllegalAccessException e) {
            //ignore
        }

        // instanceof also rejects null, so a failed read returns false.
        if (!(obj instanceof Vector)) {
            return result;
        }
        result = true;

        Iterable javaLangClassloaderNativelibrary = (Iterable) obj;

        for (Object lib : javaLangClassloaderNativelibrary) {

            Method finalize = null;
            try {
                finalize = lib.getClass().getDeclaredMethod("finalize");
            }
            catch (NoSuchMethodException e) {
                //ignore
            }

            if (finalize != null) {
                finalize.setAccessible(true);
                try {
                    finalize.invoke(lib);
                }
                catch (IllegalAccessException e) {
                    //ignore
                }
                catch (InvocationTargetException e) {
                    //ignore
                }
            }
        }

        return result;
    }

    /**
     * Tries the current thread's context class loader first, and any Throwable from it is
     * swallowed. Class.forName, which uses this class's own loader, is the fallback, and it is
     * also used when the context loader is null.
     */
    public static Class<?> classForName(@NotNull String inClassName) throws ClassNotFoundException {
        try {
            ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
            if (contextClassLoader != null) {
                return contextClassLoader.loadClass(inClassName);
            }
        }
        catch (Throwable t) {
            //ignore
        }
        return Class.forName(inClassName);
    }


    @NotNull
    private final Set<String> _jarFileNamesToClose = new HashSet<String>();
}
