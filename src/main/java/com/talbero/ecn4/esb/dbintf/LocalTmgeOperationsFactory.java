/*
 * Reads the INITIAL_CHE_LIST and INITIAL_MODULE_STATUS settings once, splits each on commas, and
 * builds a single LocalAscOperations that every create() call returns. Building that object
 * inserts the CHE status rows, so each new factory inserts them again.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Factory that always hands out the same {@link LocalAscOperations} instance
 */
final class LocalTmgeOperationsFactory implements ICheOperationsFactory {


    LocalTmgeOperationsFactory(final @NotNull AppSettings inAscSettings) {
        // The split removes whitespace around each comma: 'RTG01 , RTG02' gives ['RTG01',
        // 'RTG02']. Spaces at the very start or end of the whole setting are kept and then fail
        // the CHE pattern. An empty setting gives [""], which fails as well.
        final List<String> initialCheList = inAscSettings.containsSetting(INITIAL_CHE_LIST) ?
                Arrays.asList(inAscSettings.getSetting(INITIAL_CHE_LIST).asString().split("\\s*,\\s*")) :
                Collections.<String>emptyList();

        final List<String> initialModuleStatusList = inAscSettings.containsSetting(INITIAL_MODULE_STATUS) ?
                Arrays.asList(inAscSettings.getSetting(INITIAL_MODULE_STATUS).asString().split("\\s*,\\s*")) :
                Collections.<String>emptyList();
        // An IllegalArgumentException from a bad CHE entry propagates out of this constructor.
        _localTosTmgeOperations = new LocalAscOperations(inAscSettings, initialCheList, initialModuleStatusList);
    }

    @Override
    @NotNull
    public ICheOperations create() {
        return _localTosTmgeOperations;
    }


    @NonNls
    private static final String INITIAL_CHE_LIST = "INITIAL_CHE_LIST";

    @NonNls
    private static final String INITIAL_MODULE_STATUS = "INITIAL_MODULE_STATUS";

    @NotNull
    private final ICheOperations _localTosTmgeOperations;

    /**
     * The cast holds because the field is only ever assigned the LocalAscOperations built in the
     * constructor.
     */
    @NotNull
    LocalAscOperations getLocalTosTmgeOperations() {
        return (LocalAscOperations) _localTosTmgeOperations;
    }


}
