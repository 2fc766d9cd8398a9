// Stand-in for the maker's framework build information helpers (not served by any registry).
package com.talbero.framework.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads build information from jar manifests.
 */
public final class CarinaUtils {

    private CarinaUtils() {
    }

    /**
     * @return the manifest of the jar (or class directory with META-INF/MANIFEST.MF) the class was loaded from,
     * or null if there is none
     */
    @Nullable
    public static Manifest getManifest(@NotNull final Class<?> inClass) {
        try {
            CodeSource codeSource = inClass.getProtectionDomain().getCodeSource();
            URL location = codeSource == null ? null : codeSource.getLocation();
            if (location == null || !"file".equals(location.getProtocol())) {
                return null;
            }
            File file = new File(location.toURI());
            if (file.isFile()) {
                try (JarFile jarFile = new JarFile(file)) {
                    return jarFile.getManifest();
                }
            }
            File manifestFile = new File(file, JarFile.MANIFEST_NAME);
            if (!manifestFile.isFile()) {
                return null;
            }
            try (InputStream input = new FileInputStream(manifestFile)) {
                return new Manifest(input);
            }
        } catch (IOException | URISyntaxException | SecurityException | IllegalArgumentException e) {
            LOGGER.debug("Cannot read the manifest of " + inClass.getName() + ": " + e, e);
            return null;
        }
    }

    /**
     * @return one line with title, version and vendor and the build attributes (names starting with "Build") of
     * the manifest's main section, e.g. {@code ECN4 version 4.1.2 (Vendor) [Build-Number=12, Build-Time=…]}
     */
    @NotNull
    public static String extractVersionInfoString(@NotNull final Manifest inManifest) {
        Attributes attributes = inManifest.getMainAttributes();
        String title = firstValue(attributes, "Implementation-Title", "Specification-Title", "Bundle-Name");
        String version = firstValue(attributes, "Implementation-Version", "Specification-Version", "Bundle-Version");
        String vendor = firstValue(attributes, "Implementation-Vendor", "Specification-Vendor");
        StringBuilder builder = new StringBuilder();
        builder.append(title != null ? title : "(unknown title)");
        builder.append(" version ").append(version != null ? version : "(unknown)");
        if (vendor != null) {
            builder.append(" (").append(vendor).append(')');
        }
        Map<String, String> buildAttributes = new TreeMap<String, String>();
        for (Map.Entry<Object, Object> entry : attributes.entrySet()) {
            String name = entry.getKey().toString();
            if (name.startsWith("Build")) {
                buildAttributes.put(name, String.valueOf(entry.getValue()));
            }
        }
        if (!buildAttributes.isEmpty()) {
            builder.append(' ').append(buildAttributes);
        }
        return builder.toString();
    }

    @Nullable
    private static String firstValue(@NotNull final Attributes inAttributes, @NotNull final String... inNames) {
        for (String name : inNames) {
            String value = inAttributes.getValue(name);
            if (value != null && !value.trim().isEmpty()) {
                return value.trim();
            }
        }
        return null;
    }

    private static final Logger LOGGER = Logger.getLogger(CarinaUtils.class);
}
