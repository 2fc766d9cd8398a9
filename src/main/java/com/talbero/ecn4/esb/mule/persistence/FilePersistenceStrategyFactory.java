package com.talbero.ecn4.esb.mule.persistence;

import com.talbero.ecn4.util.Ecn4Util;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.mule.api.endpoint.ImmutableEndpoint;

/**
 * Allows for the creation of a file persistence strategy from some context (endpoint) which may or may not define the desired
 * persistence strategy. If the desired persistence strategy is not defined then the default implementation will be used.
 */
public final class FilePersistenceStrategyFactory {

    private FilePersistenceStrategyFactory() {
    }


    @NotNull
    public static IQueuePersistenceStrategy filePersistenceStrategy(@NotNull ImmutableEndpoint inEndpoint) {
        // Optional endpoint property naming a class that implements IQueuePersistenceStrategy and
        // can be created by newInstance, which needs a no-arg constructor.
        String property = (String) inEndpoint.getProperty("com.talbero.ecn4.esb.mule.persistence.QueuePersistenceStrategy");
        if (StringUtils.isNotBlank(property)) {
            try {
                return Ecn4Util.classForName(IQueuePersistenceStrategy.class, property).newInstance();
            } catch (Exception e) {
                // Any failure to load or create the class is only logged, and the default
                // FilePersistenceStrategy is returned instead.
                LOGGER.error(e.getMessage(), e);
            }
        }
        return new FilePersistenceStrategy();
    }

    private static final Logger LOGGER = Logger.getLogger(FilePersistenceStrategyFactory.class);
}
