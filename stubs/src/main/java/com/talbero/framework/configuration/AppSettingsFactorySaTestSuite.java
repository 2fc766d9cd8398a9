// Stand-in for the maker's framework test helper for settings (not served by any registry).
package com.talbero.framework.configuration;

import com.talbero.framework.configuration.setting.AppSettings;
import com.talbero.framework.configuration.setting.AppSettingsFactory;

import org.jetbrains.annotations.NotNull;

/**
 * Builds settings for tests from an XML fragment.
 */
public final class AppSettingsFactorySaTestSuite {

    private AppSettingsFactorySaTestSuite() {
    }

    /**
     * @param inFragment the content of a settings file without the enclosing {@code <settings>} element, e.g.
     * {@code <component name='aems'><setting name='X' value='1'/></component>}
     * @return the settings (the root; components are reached with getComponent)
     */
    @NotNull
    public static AppSettings createSettingFromFragment(@NotNull final String inFragment) {
        return AppSettingsFactory.createFromString("<settings>" + inFragment + "</settings>");
    }
}
