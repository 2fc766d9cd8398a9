package com.talbero.ecn4.util;

import org.jetbrains.annotations.NotNull;
import org.mortbay.jetty.servlet.Context;

/**
 * An interface through which additional entries can be added to the ServletContext.
 */
public interface ServletContextEditor {
    /**
     * Called with the Jetty context so that implementations can add servlets to it.
     */
    void registerServlets(@NotNull Context inContext);
}
