/*
 * Declares a service that registers a given object as an MBean under a given non-null name.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.IService;

import org.jetbrains.annotations.NotNull;

public interface IJmxManager extends IService {
    ///////////////////////////
    //   PUBLIC          //
    ///////////////////////////

    void registerMBean(@NotNull Object inMBean, @NotNull String inName);
}
