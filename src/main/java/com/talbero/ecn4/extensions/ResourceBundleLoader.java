package com.talbero.ecn4.extensions;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Process-wide resolver for properties bundles with one shared value cache; the class loader can
 * be swapped to point at an extension directory.
 */
public enum ResourceBundleLoader {
    INSTANCE;

    public String getString(@NotNull final String inBaseName, @NotNull final Locale inLocale, @NotNull final String inPropertyKey) {
        final LocaleAndPropertyKey localeAndPropertyKey = new LocaleAndPropertyKey(inLocale, inPropertyKey);
        // The cache key holds the base name along with the property key, so two bundles with
        // the same key and locale keep separate cached values.
        final LocaleAndPropertyKey cacheKey = new LocaleAndPropertyKey(inLocale, inBaseName + '\u0000' + inPropertyKey);
        String value = _resourceCache.get(cacheKey);

        if (value == null) {
            // With the custom control, lookups walk the locale candidates (e.g. en_US_V1, then
            // en_US, then en), then fall back to en_US.
            final ResourceBundle resourceBundle = ResourceBundle.getBundle(inBaseName, inLocale, _loader, _control);

            if (resourceBundle == null) {
                throw new IllegalArgumentException("No bundle found for base %s");
            }

            try {
                value = resourceBundle.getString(inPropertyKey);

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Resolved %s in %s as %s", localeAndPropertyKey, resourceBundle.getLocale(), value));
                }
            } catch (MissingResourceException e) {
                // A miss in the default locale has nowhere further to fall back, so the original
                // exception propagates.
                if (DEFAULT_LOCALE.equals(inLocale)) {
                    throw e;
                }

                final ResourceBundle defaultBundle;

                try {
                    // A key absent from the requested locale's chain but present in en_US still
                    // resolves; this second lookup covers that case.
                    defaultBundle = ResourceBundle.getBundle(inBaseName, DEFAULT_LOCALE, _loader, _control);

                    assert defaultBundle != null : "Product default bundle en_US not found";

                    value = defaultBundle.getString(inPropertyKey);
                } catch (MissingResourceException e1) {
                    final IllegalArgumentException illegalArgumentException = new IllegalArgumentException(
                            String.format("Failed to find resource bundle for base %s, %s, using default locale %s",
                                          inBaseName,
                                          localeAndPropertyKey,
                                          DEFAULT_LOCALE));

                    illegalArgumentException.initCause(e1);

                    throw illegalArgumentException;
                }

                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace(String.format("Resolved %s in %s as %s", localeAndPropertyKey, defaultBundle.getLocale(), value));
                }
            }

            // ResourceBundle.getString either returns a value or throws, so reaching here with
            // null would break that contract.
            assert value != null : String.format("Unreachable when value is null: a MissingResourceException should have been thrown for %s", localeAndPropertyKey);

            // Only successful lookups are cached; misses throw and are retried on every call.
            _resourceCache.put(cacheKey, value);
        }

        return value;
    }

    public void clearResourceCache() {
        _resourceCache.clear();
        ResourceBundle.clearCache(_loader);
    }

    //for test suite usage
    public void reset() {
        clearResourceCache();
        // Only values cached before the reset are cleared; the loader reverts to the current
        // thread's context loader.
        _loader = Thread.currentThread().getContextClassLoader();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("reset _loader %s", _loader));
        }
    }

    public void configureClassLoader(@NotNull final URL inDirectoryUrl) {
        // The directory is searched in addition to the parent context loader, and cached values
        // from the previous loader are not cleared here.
        _loader = new URLClassLoader(new URL[]{inDirectoryUrl}, Thread.currentThread().getContextClassLoader());

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Configured _loader %s", _loader));
        }
    }

    public static final Locale DEFAULT_LOCALE = new Locale("en", "US");

    private final ConcurrentMap<LocaleAndPropertyKey, String> _resourceCache = new ConcurrentHashMap<LocaleAndPropertyKey, String>();
    private final ResourceBundle.Control _control = new ResourceBundleControl();
    private ClassLoader _loader = Thread.currentThread().getContextClassLoader();

    private static final Logger LOGGER = Logger.getLogger(ResourceBundleLoader.class);

    /**
     * Loads every properties file of a given name visible to the loader, read as UTF-8, rather
     * than the ISO-8859-1 default of the standard properties format.
     */
    private static class ResourceBundleControl extends ResourceBundle.Control {
        @NotNull
        @Override
        public ResourceBundle newBundle(@NotNull final String inBasename,
                                        @NotNull final Locale inLocale,
                                        @NotNull final String inFormat,
                                        @NotNull final ClassLoader inLoader,
                                        final boolean inReload) throws IllegalAccessException, InstantiationException, IOException {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Creating new resource bundle with base %s and locale %s, format %s", inBasename, inLocale, inFormat));
            }

            final Properties properties = new Properties();
            final String bundleName = String.format("%s.properties", toBundleName(inBasename, inLocale));

            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace(String.format("Loading bundle name %s with loader %s", bundleName, inLoader));
            }

            // getResources returns all matches across the loader and its parents, so an extension
            // file and a product file with the same name are both read.
            final Enumeration<URL> urls = inLoader.getResources(bundleName);

            while (urls.hasMoreElements()) {
                // Later files overwrite keys from earlier ones; which source wins depends on the
                // loader's resource enumeration order. The streams are never closed here.
                properties.load(new InputStreamReader(urls.nextElement().openStream(), Charset.forName("UTF-8")));
            }

            return new ResourceBundle() {
                @Nullable
                @Override
                protected Object handleGetObject(@NotNull final String inKey) {
                    return _propertyMap.get(inKey);
                }

                @NotNull
                @Override
                public Enumeration<String> getKeys() {
                    return Collections.enumeration(_propertyMap.keySet());
                }

                // The properties copy is taken once at construction, so later changes to the files
                // are not seen by this bundle instance.
                private final ConcurrentMap<String, String> _propertyMap = new ConcurrentHashMap<String, String>((Map) properties);
            };
        }

        @NotNull
        @Override
        public Locale getFallbackLocale(@NotNull final String inBaseName, @NotNull final Locale inLocale) {
            // Any locale whose candidates yield nothing falls back to en_US, e.g. "fr" resolves
            // from the en_US files.
            return DEFAULT_LOCALE;
        }

        @NotNull
        @Override
        public List<String> getFormats(@NotNull final String inBasename) {
            // Only properties files are considered; class-based bundles are never looked up.
            return FORMAT_PROPERTIES;
        }

        /**
         * Always reporting a reload makes the JDK bundle cache reread files when an expired cached
         * bundle is checked; values already in this class's own cache stay until cleared.
         */
        @Override
        public boolean needsReload(@NotNull final String inBaseName,
                                   @NotNull final Locale inLocale,
                                   @NotNull final String inFormat,
                                   @NotNull final ClassLoader inLoader,
                                   @NotNull final ResourceBundle inBundle,
                                   final long inLoadtime) {
            //The Super method would check if the properties file changed and the bundle is a cached one.
            return true;
        }
    }
}
