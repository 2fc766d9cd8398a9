// Stand-in for the maker's framework application settings (not served by any registry).
package com.talbero.framework.configuration.setting;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The settings of one component, or of the whole settings file (the root, whose name is "").
 * <p>
 * Keys: a component has a full dotted name; the full key of one of its settings is {@code <component>.<name>}.
 * Top-level settings carry their full key as name. {@link #getSetting(String)} takes a key relative to this
 * component (for the root: the full key) and looks it up as follows: the full key is built, then the component
 * with the longest name that is a prefix of it (followed by '.') is asked for the rest, then the components
 * with shorter prefixes, ending with the root asked for the full key. So {@code com.talbero.ecn4.xmlrdt.PORT} is
 * found both as top-level {@code <setting name='com.talbero.ecn4.xmlrdt.PORT'/>} and as {@code PORT} in
 * component {@code com.talbero.ecn4.xmlrdt}. A key found nowhere gives an undefined {@link AppSetting}, whose value
 * can still come from a system property with the full key.
 * <p>
 * A key that already starts with the component's name and a dot is taken as a full key.
 * <p>
 * {@link #getComponent(String)} always returns the same object for one name; a component that is not in the
 * file is created empty.
 */
public class AppSettings {

    /**
     * Creates an empty root.
     */
    public AppSettings() {
        this("", (AppSettings) null);
    }

    /**
     * Creates an empty settings object for the component {@code inParent.inName} (or {@code inName} if the parent
     * is null or empty); its settings then come only from system properties (see {@link AppSetting}).
     */
    public AppSettings(@NotNull final String inName, @Nullable final String inParent) {
        this(inParent == null || inParent.isEmpty() ? inName : inParent + "." + inName, (AppSettings) null);
    }

    private AppSettings(@NotNull final String inName, @Nullable final AppSettings inRoot) {
        _name = inName;
        _root = inRoot == null ? this : inRoot;
        _components = inRoot == null ? new LinkedHashMap<String, AppSettings>() : inRoot._components;
    }

    /**
     * @return the full name of the component ("" for the root)
     */
    @NotNull
    public String getName() {
        return _name;
    }

    /**
     * @param inKey a key relative to this component (for the root: the full key)
     * @return the setting, never null (possibly undefined)
     */
    @NotNull
    public AppSetting getSetting(@NotNull final String inKey) {
        AppSetting own = _settings.get(inKey);
        if (own != null) {
            return own;
        }
        String fullKey = fullName(inKey);
        AppSetting found = _root.findSetting(fullKey);
        return found != null ? found : new AppSetting(fullKey, null, _name);
    }

    /**
     * @return true if the setting has a value (from the file or a system property)
     */
    public boolean containsSetting(@NotNull final String inKey) {
        return getSetting(inKey).isDefined();
    }

    /**
     * @return the settings declared in this component, in file order
     */
    @NotNull
    public Collection<AppSetting> getSettings() {
        return Collections.unmodifiableCollection(new ArrayList<AppSetting>(_settings.values()));
    }

    /**
     * @param inName the component name relative to this component (for the root: the full name)
     * @return the component, created empty if the file has none of that name
     */
    @NotNull
    public AppSettings getComponent(@NotNull final String inName) {
        String fullName = fullName(inName);
        synchronized (_components) {
            AppSettings component = _components.get(fullName);
            if (component == null) {
                component = new AppSettings(fullName, _root);
                _components.put(fullName, component);
            }
            return component;
        }
    }

    /**
     * @return true if the settings file declares a component of that name
     */
    public boolean containsComponent(@NotNull final String inName) {
        synchronized (_components) {
            AppSettings component = _components.get(fullName(inName));
            return component != null && !component._settings.isEmpty();
        }
    }

    /**
     * Resolves every setting of this component as a resource (see {@link AppSetting#asResource(File)}), in order.
     *
     * @param inDirectory the directory relative entries are resolved against
     * @throws IllegalArgumentException if an entry is undefined or cannot be found
     */
    @NotNull
    public List<URL> toResources(@Nullable final File inDirectory) {
        List<URL> resources = new ArrayList<URL>();
        for (AppSetting setting : _settings.values()) {
            resources.add(setting.asResource(inDirectory));
        }
        return resources;
    }

    /**
     * Adds (or replaces) a setting of this component.
     *
     * @param inName the name within this component
     * @param inValue the value
     * @return the new setting
     */
    @NotNull
    public AppSetting addSetting(@NotNull final String inName, @Nullable final String inValue) {
        AppSetting setting = new AppSetting(fullName(inName), inValue, _name);
        _settings.put(inName, setting);
        return setting;
    }

    @Override
    public String toString() {
        return "AppSettings[" + _name + ", " + _settings.values() + "]";
    }

    @Nullable
    private AppSetting findSetting(@NotNull final String inFullKey) {
        String prefix = inFullKey;
        int dot = prefix.lastIndexOf('.');
        while (dot > 0) {
            prefix = prefix.substring(0, dot);
            AppSettings component;
            synchronized (_components) {
                component = _components.get(prefix);
            }
            if (component != null) {
                AppSetting setting = component._settings.get(inFullKey.substring(prefix.length() + 1));
                if (setting != null) {
                    return setting;
                }
            }
            dot = prefix.lastIndexOf('.');
        }
        String ownKey = relativeKey(inFullKey);
        return ownKey == null ? null : _settings.get(ownKey);
    }

    @Nullable
    private String relativeKey(@NotNull final String inFullKey) {
        if (_name.isEmpty()) {
            return inFullKey;
        }
        return inFullKey.startsWith(_name + ".") ? inFullKey.substring(_name.length() + 1) : null;
    }

    /**
     * A key that already starts with this component's name and a dot is taken as a full key.
     */
    @NotNull
    private String fullName(@NotNull final String inKey) {
        if (_name.isEmpty() || inKey.startsWith(_name + ".")) {
            return inKey;
        }
        return _name + "." + inKey;
    }

    @NotNull
    private final String _name;
    @NotNull
    private final AppSettings _root;
    /** Components of the whole tree by full name, shared by all components of one root. */
    @NotNull
    private final Map<String, AppSettings> _components;
    /** Settings of this component by name, in file order. */
    @NotNull
    private final LinkedHashMap<String, AppSetting> _settings = new LinkedHashMap<String, AppSetting>();
}
