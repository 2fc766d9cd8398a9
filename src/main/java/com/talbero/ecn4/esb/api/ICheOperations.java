package com.talbero.ecn4.esb.api;

import com.talbero.framework.configuration.setting.AppSettings;

/**
 * Provided operations to an ECN4 CHE.
 *
 */
public interface ICheOperations {

    /**
     * Returns the ECN4 settings.
     *
     * @return the settings.
     */
    AppSettings getSettings();
}
