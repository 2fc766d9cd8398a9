package com.talbero.ecn4.esb.aems;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Creates the local TosAems client walker.
 */
final class LocalTosAemsOperationsFactory implements ICheOperationsFactory {
    /**
     * Creates the local TOS AEMS operations.
     * @param   inAscSettings  the ASC settings that specify how to configure this walker
     */
    LocalTosAemsOperationsFactory(@NotNull final AppSettings inAscSettings) {
        // Both sleep settings are read unconditionally, unlike the two lists below, which fall
        // back to empty when absent.
        final int ascStatusSleep = inAscSettings.getSetting(ASC_STATUS_SLEEP).integerValue();
        final int orderStatusSleep = inAscSettings.getSetting(ORDER_STATUS_SLEEP).integerValue();
        // Split on commas with surrounding whitespace dropped, so "ASC053 , ASC054" gives
        // ["ASC053", "ASC054"]; String.split drops trailing empty entries.
        final List<String> initialCheList = inAscSettings.containsSetting(INITIAL_CHE_LIST)
                ? Arrays.asList(inAscSettings.getSetting(INITIAL_CHE_LIST).asString().split("\\s*,\\s*"))
                : Collections.<String>emptyList();
        final List<String> initialModuleStatusList = inAscSettings.containsSetting(INITIAL_MODULE_STATUS)
                ? Arrays.asList(inAscSettings.getSetting(INITIAL_MODULE_STATUS).asString().split("\\s*,\\s*"))
                : Collections.<String>emptyList();
        _localTosAemsOperations =
                new LocalTosAemsOperations(ascStatusSleep, orderStatusSleep, initialCheList, initialModuleStatusList);
    }

    @Override
    @NotNull
    public ICheOperations create() {
        // Always the same instance, so every caller of create() shares one local operations
        // object.
        return _localTosAemsOperations;
    }

    @NotNull
    LocalTosAemsOperations getLocalTosAemsOperations() {
        // The cast cannot fail since the field is only assigned a LocalTosAemsOperations.
        return ((LocalTosAemsOperations) _localTosAemsOperations);
    }

    @NotNull
    private final ICheOperations _localTosAemsOperations;

    /**
     * The sleep time between two asc status update operations.
     * @see LocalTosAemsOperations
     */
    @NonNls
    private static final String ASC_STATUS_SLEEP = "ASC_STATUS_SLEEP";

    /**
     * The sleep time between two order status update operations.
     * @see LocalTosAemsOperations
     */
    @NonNls
    private static final String ORDER_STATUS_SLEEP = "ORDER_STATUS_SLEEP";

    /**
     * Comma-separated list of initial cranes.
     * @see LocalTosAemsOperations
     */
    @NonNls
    private static final String INITIAL_CHE_LIST = "INITIAL_CHE_LIST";

    /**
     * Comma-separated list of initial module statuses.
     * @see LocalTosAemsOperations
     */
    @NonNls
    private static final String INITIAL_MODULE_STATUS = "INITIAL_MODULE_STATUS";
}
