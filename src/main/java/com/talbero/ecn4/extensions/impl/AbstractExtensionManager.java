/*
 * Provides the shared lookup and configuration logic for extension managers, with subclasses
 * supplying getAll, getDefault and createExtension. Each lookup here scans a fresh
 * getAll(inContext) result and passes the first match, with the caller's initializer, to
 * createExtension. Configured class names come first from an in-memory override map filled by
 * addConfiguredClassName, and only then from the context's AppSettings. An override added at
 * runtime therefore hides the settings-file value for that property.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.extensions.api.IExtension;
import com.talbero.ecn4.extensions.api.IExtensionInitializer;
import com.talbero.ecn4.extensions.api.IExtensionManager;
import com.talbero.ecn4.util.CheLocale;
import com.talbero.framework.configuration.setting.AppSetting;
import com.talbero.framework.configuration.setting.AppSettings;

import java.text.Collator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractExtensionManager<T extends IExtension> implements IExtensionManager<T> {
    @Override
    @Nullable
    public T get(@NotNull final String inExtensionName, @NotNull final IExtensionInitializer<T> inExtensionInitializer, @NotNull IEcn4Context inContext) {
        // Names are compared with a Collator for the locale from CheLocale.get() rather than with
        // String.equals. The first matching extension in getAll order wins, and later ones with an
        // equal name are never reached.
        final Collator collator = Collator.getInstance(CheLocale.get());

        for (T extension : getAll(inContext)) {
            if (collator.equals(inExtensionName, extension.getName())) {
                final T newExtension;

                newExtension = createExtension(extension, inExtensionInitializer);

                return newExtension;
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Unable to find an extension associated with name >%s<", inExtensionName));
        }

        // No match gives null rather than an exception, and the trace line is the only record of
        // the miss.
        return null;
    }

    @Override
    @Nullable
    public T getByClassName(@NotNull final String inExtensionClassName, @NotNull final IExtensionInitializer<T> inExtensionInitializer, @NotNull IEcn4Context inContext) {
        for (T extension : getAll(inContext)) {
            // Matching is exact on the runtime class's binary name, so a nested class must be
            // given in the Outer$Inner form.
            if (inExtensionClassName.equals(extension.getClass().getName())) {
                final T newExtension;

                newExtension = createExtension(extension, inExtensionInitializer);

                return newExtension;
            }
        }

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("Unable to find an extension with class name >%s<", inExtensionClassName));
        }

        return null;
    }

    /**
     * Does nothing by default; subclasses that need to prepare their configured classes override
     * it.
     */
    @Override
    public void initializeConfiguredClasses(@NotNull final IEcn4Context inContext) {
    }

    @Override
    public void addConfiguredClassName(@NotNull final String inConfiguredClassSettingProperty, @NotNull final String inConfiguredClassName) {
        _configuredClassNames.put(inConfiguredClassSettingProperty, inConfiguredClassName);
    }

    @NotNull
    @Override
    public String getConfiguredClassName(@NotNull final String inConfiguredClassSettingProperty, @NotNull final IEcn4Context inContext) throws IllegalArgumentException {
        final String configuredClassNameFromMap = _configuredClassNames.get(inConfiguredClassSettingProperty);

        // A blank or whitespace-only override counts as absent and falls through to the settings.
        // For example, after addConfiguredClassName("p", "com.x.Impl") this returns com.x.Impl
        // without reading AppSettings.
        if (StringUtils.isNotBlank(configuredClassNameFromMap)) {
            return configuredClassNameFromMap;
        }

        final AppSettings appSettings = inContext.getAppSettings();
        final AppSetting setting = appSettings.getSetting(inConfiguredClassSettingProperty);

        final String configuredClassName = setting.getValue();

        // isBlank rejects null, empty and whitespace-only values alike, so a setting that is
        // present but empty fails the same way as one never set.
        if (StringUtils.isBlank(configuredClassName)) {
            throw new IllegalArgumentException(
                    String.format("setting >%s< is not set within the ecn4_settings.xml file", inConfiguredClassSettingProperty));
        }

        assert configuredClassName != null;

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("using configured extension >%s<", configuredClassName));
        }

        return configuredClassName;
    }

    @NotNull
    @Override
    public String getConfiguredClassName(@NotNull final AppSetting inAppSetting) throws IllegalArgumentException {
        // This overload keys the override map by the setting's name, while its error message
        // reports the setting's system property.
        final String configuredClassNameFromMap = _configuredClassNames.get(inAppSetting.getName());

        if (StringUtils.isNotBlank(configuredClassNameFromMap)) {
            return configuredClassNameFromMap;
        }

        final String configuredClassName = inAppSetting.getValue();

        if (StringUtils.isBlank(configuredClassName)) {
            throw new IllegalArgumentException(
                    String.format("setting >%s< is not set within the ecn4_settings.xml file", inAppSetting.getSystemProperty()));
        }

        assert configuredClassName != null;

        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(String.format("using configured extension >%s<", configuredClassName));
        }

        return configuredClassName;
    }

    @NotNull
    protected abstract T createExtension(@NotNull final T inExtension, IExtensionInitializer<T> inExtensionInitializer);

    /**
     * Shared with subclasses. As a ConcurrentHashMap it accepts overrides while lookups run, and
     * it rejects null keys or values with a NullPointerException.
     */
    @NotNull
    protected final Map<String, String> _configuredClassNames = new ConcurrentHashMap<String, String>();

    private static final Logger LOGGER = Logger.getLogger(AbstractExtensionManager.class);
}
