// Stand-in for the maker's framework application setting (not served by any registry).
package com.talbero.framework.configuration.setting;

import java.io.File;
import java.net.URL;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One setting: a full key (also the name of the JVM system property that overrides it), the value from the
 * settings file (or a default) and the name of the component it belongs to.
 * <p>
 * The value is read on every call: a JVM system property named like the full key wins over the stored value, so
 * {@code -Dcom.talbero.ecn4.asc.OPERATION=none} or a later {@code System.setProperty} override the file.
 * <p>
 * A setting is defined if it has a value (an empty string counts). The accessors without a default
 * ({@link #getRequiredValue()}, {@link #booleanValue()}, {@link #integerValue()}, {@link #longValue()},
 * {@link #asFile()}, {@link #asResource()}) throw IllegalArgumentException for an undefined setting;
 * {@link #getValue()} and {@link #asString()} return null.
 */
public class AppSetting {

    /**
     * @param inSystemProperty the full key, e.g. {@code com.talbero.ecn4.xmlrdt.PORT}
     * @param inValue the value from the settings file or a default; null if none
     * @param inParent the full name of the component the setting belongs to (null or "" for top level); the
     * name of the setting is the full key without this prefix
     */
    public AppSetting(@NotNull final String inSystemProperty, @Nullable final String inValue,
                      @Nullable final String inParent) {
        _systemProperty = inSystemProperty;
        _value = inValue;
        _parent = inParent;
    }

    /**
     * @return the name within the component (the {@code name} attribute in the settings file)
     */
    @NotNull
    public String getName() {
        if (StringUtils.isNotEmpty(_parent) && _systemProperty.startsWith(_parent + ".")) {
            return _systemProperty.substring(_parent.length() + 1);
        }
        return _systemProperty;
    }

    /**
     * @return the full key, which is also the system property that overrides the value
     */
    @NotNull
    public String getSystemProperty() {
        return _systemProperty;
    }

    @Nullable
    public String getValue() {
        String override = System.getProperty(_systemProperty);
        return override != null ? override : _value;
    }

    public boolean isDefined() {
        return getValue() != null;
    }

    @NotNull
    public String getRequiredValue() {
        String value = getValue();
        if (value == null) {
            throw new IllegalArgumentException("Missing required setting " + _systemProperty);
        }
        return value;
    }

    @Nullable
    public String asString() {
        return getValue();
    }

    @Nullable
    public String asString(@Nullable final String inDefault) {
        String value = getValue();
        return value != null ? value : inDefault;
    }

    public boolean booleanValue() {
        return parseBoolean(getRequiredValue());
    }

    public boolean booleanValue(final boolean inDefault) {
        String value = getValue();
        return StringUtils.isBlank(value) ? inDefault : parseBoolean(value);
    }

    public int integerValue() {
        return parseInt(getRequiredValue());
    }

    public int integerValue(final int inDefault) {
        String value = getValue();
        return StringUtils.isBlank(value) ? inDefault : parseInt(value);
    }

    public long longValue() {
        return parseLong(getRequiredValue());
    }

    public long longValue(final long inDefault) {
        String value = getValue();
        return StringUtils.isBlank(value) ? inDefault : parseLong(value);
    }

    /**
     * @return the value as a file: a path (relative to the working directory) or {@code classpath:/…} (the
     * resource must exist as a file)
     */
    @NotNull
    public File asFile() {
        return asFile((File) null);
    }

    /**
     * @param inDirectory the directory a relative path is resolved against (null: the working directory)
     * @return the value as a file; a path is not checked for existence, a {@code classpath:} entry must exist
     */
    @NotNull
    public File asFile(@Nullable final File inDirectory) {
        String value = getValue();
        if (value == null) {
            throw new IllegalArgumentException("Missing required file: setting " + _systemProperty + " is not defined");
        }
        File file = AppSettingsFactory.resolveFile(inDirectory, value);
        if (file == null) {
            throw new IllegalArgumentException("Missing required file " + _systemProperty + ": " + value);
        }
        return file;
    }

    /**
     * Like {@link #asFile(File)}; if the value names a directory, the result is the file with the given name in it.
     */
    @NotNull
    public File asFile(@Nullable final File inDirectory, @NotNull final String inFileName) {
        File file = asFile(inDirectory);
        return file.isDirectory() ? new File(file, inFileName) : file;
    }

    /**
     * @return the value as a resource URL (see {@link AppSettingsFactory#getResource(String)})
     */
    @NotNull
    public URL asResource() {
        return asResource(null);
    }

    /**
     * @param inDirectory the directory a relative path is resolved against (null: the working directory); a path
     * that is not found there is looked up on the class path
     * @return the value as an existing resource
     */
    @NotNull
    public URL asResource(@Nullable final File inDirectory) {
        String value = getValue();
        if (value == null) {
            throw new IllegalArgumentException("Missing required resource: setting " + _systemProperty + " is not defined");
        }
        URL url = inDirectory == null ? AppSettingsFactory.getResource(value) : AppSettingsFactory.getResource(inDirectory, value);
        if (url == null) {
            throw new IllegalArgumentException("Missing required resource " + _systemProperty + ": " + value);
        }
        return url;
    }

    @Override
    public String toString() {
        return _systemProperty + "=" + getValue();
    }

    private boolean parseBoolean(@NotNull final String inValue) {
        String value = inValue.trim();
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("Setting " + _systemProperty + " is not a boolean: >" + inValue + "<");
    }

    private int parseInt(@NotNull final String inValue) {
        try {
            return Integer.parseInt(inValue.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Setting " + _systemProperty + " is not an integer: >" + inValue + "<", e);
        }
    }

    private long parseLong(@NotNull final String inValue) {
        try {
            return Long.parseLong(inValue.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Setting " + _systemProperty + " is not a long: >" + inValue + "<", e);
        }
    }

    @NotNull
    private final String _systemProperty;
    @Nullable
    private final String _value;
    @Nullable
    private final String _parent;
}
