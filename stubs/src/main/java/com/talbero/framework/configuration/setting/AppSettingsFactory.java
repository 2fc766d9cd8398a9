// Stand-in for the maker's framework settings loader (not served by any registry).
package com.talbero.framework.configuration.setting;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loads settings files and resolves resource locations.
 * <p>
 * Settings file: {@code <settings>} holding {@code <setting name='full.key' value='v'/>} and
 * {@code <component name='dotted.name'>} elements; a component holds settings ({@code <setting name='N' value='v'/>},
 * full key {@code dotted.name.N}) and may hold nested components, whose full name is the parent's name + '.' +
 * their name. A setting without a {@code value} attribute takes the element's text. See {@link AppSettings} for
 * how keys are looked up.
 * <p>
 * Locations: {@code classpath:/path} is a class path resource; anything else is a file path (relative to the
 * given directory, else to the working directory); a path that is no file is tried as a class path resource,
 * then as a URL ({@code file:}, {@code http:}, …).
 */
public final class AppSettingsFactory {

    private AppSettingsFactory() {
    }

    /**
     * Loads the settings file named by the system property (a location, see above) or, if the property is blank,
     * the fallback location (usually a class path resource such as {@code /ecn4_settings_test.xml}).
     *
     * @return the settings, or null if the file cannot be found or read
     */
    @Nullable
    public static AppSettings lookup(@NotNull final String inSystemProperty, @NotNull final String inFallbackLocation) {
        String location = System.getProperty(inSystemProperty);
        if (StringUtils.isBlank(location)) {
            location = inFallbackLocation;
        }
        URL url = getResource(location.trim());
        if (url == null) {
            LOGGER.error(String.format("Cannot find settings file >%s< (system property %s, fallback %s)",
                                       location, inSystemProperty, inFallbackLocation));
            return null;
        }
        try {
            AppSettings settings = load(url);
            LOGGER.info(String.format("Loaded settings from %s", url));
            return settings;
        } catch (IOException e) {
            LOGGER.error(String.format("Cannot read settings file %s: %s", url, e.getMessage()), e);
            return null;
        }
    }

    /**
     * Loads a settings file.
     *
     * @throws IOException if it cannot be read or parsed
     */
    @NotNull
    public static AppSettings load(@NotNull final URL inUrl) throws IOException {
        try (InputStream input = inUrl.openStream()) {
            return parse(new SAXBuilder().build(input, inUrl.toExternalForm()));
        } catch (JDOMException e) {
            throw new IOException("Invalid settings file " + inUrl + ": " + e.getMessage(), e);
        }
    }

    /**
     * Parses settings from XML text.
     *
     * @throws IllegalArgumentException if the text is no valid settings XML
     */
    @NotNull
    public static AppSettings createFromString(@NotNull final String inXml) {
        try {
            return parse(new SAXBuilder().build(new StringReader(inXml)));
        } catch (JDOMException e) {
            throw new IllegalArgumentException("Invalid settings XML: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid settings XML: " + e.getMessage(), e);
        }
    }

    /**
     * @return the resource at the location, or null if there is none
     */
    @Nullable
    public static URL getResource(@NotNull final String inLocation) {
        return getResource(null, inLocation);
    }

    /**
     * @param inDirectory the directory a relative path is resolved against (null: the working directory)
     * @return the resource at the location, or null if there is none
     */
    @Nullable
    public static URL getResource(@Nullable final File inDirectory, @NotNull final String inLocation) {
        if (inLocation.startsWith(CLASSPATH_PREFIX)) {
            return getClassPathResource(inLocation.substring(CLASSPATH_PREFIX.length()));
        }
        File file = toFile(inDirectory, inLocation);
        if (file.exists()) {
            return toUrl(file);
        }
        URL resource = getClassPathResource(inLocation);
        if (resource != null) {
            return resource;
        }
        if (inLocation.matches("[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
            try {
                URL url = new URL(inLocation);
                if ("file".equals(url.getProtocol()) && !new File(url.toURI()).exists()) {
                    return null;
                }
                return url;
            } catch (MalformedURLException | URISyntaxException | IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * @return the file at the location (a {@code classpath:} resource must be a file on disk), or null if there is
     * no such file
     */
    @Nullable
    public static File getFile(@NotNull final String inLocation) {
        URL url = getResource(inLocation);
        return url == null ? null : urlToFile(url);
    }

    /**
     * Resolves a location to a file without requiring a plain path to exist.
     *
     * @return the file, or null for a {@code classpath:} location that is not a file on disk
     */
    @Nullable
    static File resolveFile(@Nullable final File inDirectory, @NotNull final String inLocation) {
        if (inLocation.startsWith(CLASSPATH_PREFIX)) {
            URL url = getClassPathResource(inLocation.substring(CLASSPATH_PREFIX.length()));
            return url == null ? null : urlToFile(url);
        }
        return toFile(inDirectory, inLocation);
    }

    @NotNull
    private static AppSettings parse(@NotNull final Document inDocument) {
        AppSettings root = new AppSettings();
        readChildren(root, inDocument.getRootElement());
        return root;
    }

    private static void readChildren(@NotNull final AppSettings inTarget, @NotNull final Element inElement) {
        for (Object child : inElement.getChildren()) {
            Element element = (Element) child;
            String name = element.getAttributeValue("name");
            if ("setting".equals(element.getName())) {
                if (name == null) {
                    LOGGER.warn("Ignoring setting without name in component >" + inTarget.getName() + "<");
                    continue;
                }
                String value = element.getAttributeValue("value");
                inTarget.addSetting(name, value != null ? value : element.getTextTrim());
            } else if ("component".equals(element.getName())) {
                if (name == null) {
                    LOGGER.warn("Ignoring component without name in component >" + inTarget.getName() + "<");
                    continue;
                }
                readChildren(inTarget.getComponent(name), element);
            } else {
                LOGGER.warn("Ignoring unknown settings element <" + element.getName() + ">");
            }
        }
    }

    @Nullable
    private static URL getClassPathResource(@NotNull final String inPath) {
        String path = inPath.startsWith("./") ? inPath.substring(2) : inPath;
        path = path.startsWith("/") ? path.substring(1) : path;
        if (path.isEmpty()) {
            return null;
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        URL url = loader != null ? loader.getResource(path) : null;
        return url != null ? url : AppSettingsFactory.class.getClassLoader().getResource(path);
    }

    @NotNull
    private static File toFile(@Nullable final File inDirectory, @NotNull final String inPath) {
        File file = new File(inPath);
        if (file.isAbsolute() || inDirectory == null) {
            return file;
        }
        return new File(inDirectory, inPath);
    }

    @Nullable
    private static URL toUrl(@NotNull final File inFile) {
        try {
            return inFile.toURI().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Nullable
    private static File urlToFile(@NotNull final URL inUrl) {
        if (!"file".equals(inUrl.getProtocol())) {
            return null;
        }
        try {
            return new File(inUrl.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(inUrl.getPath());
        }
    }

    private static final String CLASSPATH_PREFIX = "classpath:";
    private static final Logger LOGGER = Logger.getLogger(AppSettingsFactory.class);
}
