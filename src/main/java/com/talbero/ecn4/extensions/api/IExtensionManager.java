package com.talbero.ecn4.extensions.api;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.framework.configuration.setting.AppSetting;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * interface used to locate and return specific extension points.
 *
 */
public interface IExtensionManager<T extends IExtension> {
    /**
     * return all of the extension
     * @param inContext the current running context
     * @return a Collection of T's
     */
    @NotNull
    Collection<T> getAll(@NotNull final IEcn4Context inContext);

    /**
     * return the extension associated with the provided name
     * @param inExtensionName the extension name
     * @param inExtensionInitializer used to initialize the extension
     * @param inContext the running ecn4 context
     * @return the extension associated with the provided name
     */
    @Nullable
    T get(@NotNull final String inExtensionName, @NotNull final IExtensionInitializer<T> inExtensionInitializer, @NotNull final IEcn4Context inContext);

    /**
     * Matches on the extension's fully qualified runtime class name, exactly and case-sensitively.
     */
    @Nullable
    T getByClassName(@NotNull final String inExtensionClassName, @NotNull final IExtensionInitializer<T> inExtensionInitializer, @NotNull final IEcn4Context inContext);

    /**
     * return the default extension, this will be either the supplied extension or the application base extension
     * @param inContext the running ecn4 context
     * @return the default extension
     */
    @NotNull
    T getDefault(@NotNull final IEcn4Context inContext);

    void initializeConfiguredClasses(@NotNull final IEcn4Context inContext);

    /**
     * A registered name takes precedence over the app setting with the same property key.
     */
    void addConfiguredClassName(@NotNull final String inConfiguredClassSettingProperty, @NotNull final String inConfiguredClassName);

    /**
     * Throws IllegalArgumentException when neither a registered name nor a non-blank setting value
     * exists.
     */
    @NotNull
    String getConfiguredClassName(@NotNull final String inConfiguredClassSettingProperty, final @NotNull IEcn4Context inContext) throws IllegalArgumentException;

    @NotNull
    String getConfiguredClassName(@NotNull final AppSetting inAppSetting) throws IllegalArgumentException;
}
