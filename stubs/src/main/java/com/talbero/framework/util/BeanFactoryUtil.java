// Stand-in for the maker's framework Spring helpers (not served by any registry).
package com.talbero.framework.util;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.SingletonBeanRegistry;

/**
 * Spring bean factory helpers.
 */
public final class BeanFactoryUtil {

    private BeanFactoryUtil() {
    }

    /**
     * @return true if the factory already holds an instance of the singleton bean (a lazy bean that was never
     * requested gives false)
     */
    public static boolean isSingletonBeanInstantiated(@NotNull final BeanFactory inBeanFactory, @NotNull final String inBeanName) {
        return inBeanFactory instanceof SingletonBeanRegistry
               && ((SingletonBeanRegistry) inBeanFactory).containsSingleton(inBeanName);
    }
}
