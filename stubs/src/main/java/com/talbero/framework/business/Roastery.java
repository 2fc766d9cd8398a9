// Stand-in for the maker's framework bean container access (not served by any registry).
package com.talbero.framework.business;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

/**
 * Holds the application's Spring bean factory. Until one is set, an empty factory is used.
 */
public final class Roastery {

    private Roastery() {
    }

    @NotNull
    public static synchronized BeanFactory getBeanFactory() {
        if (_beanFactory == null) {
            _beanFactory = new DefaultListableBeanFactory();
        }
        return _beanFactory;
    }

    public static synchronized void setBeanFactory(@NotNull final BeanFactory inBeanFactory) {
        _beanFactory = inBeanFactory;
    }

    private static BeanFactory _beanFactory;
}
