package com.talbero.ecn4;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * LoggingSuppressor allows temporary suppression of logging of
 * specified classes based on a Template pattern structure.
 *
 */

public abstract class LoggingSuppressor {

    /**
     * Keyed by class, so the same class given twice keeps one saved level.
     */
    @NotNull
    private final Map<Class<?>, Level> _levelMap = new HashMap<Class<?>, Level>();

    /**
     * LoggingSuppressor constructor that takes variable length list of classes to suppress loggers for.
     *
     * @param inClasses The classes we want to suppress logging for. Note: The logger will be looked
     *                  up based on the class name.
     */
    public LoggingSuppressor(@NotNull Class<?> ... inClasses) {
        // Saves each logger's level before anything is changed; getLevel can be null when the
        // level is inherited, and restoring null puts the logger back on inheritance.
        for (Class<?> aClass : inClasses) {
            _levelMap.put(aClass, Logger.getLogger(aClass).getLevel());
        }
    }

    /**
     * Suppress all logging by turning it off via Log4j
     */
    private void suppressLogging() {
        Set<Class<?>> classes = _levelMap.keySet();
        for (Class<?> aClass : classes) {
            Logger.getLogger(aClass).setLevel(Level.OFF);
        }
    }

    /**
     * Restore original logging.
     */
    private void restoreLogging() {
        Set<Class<?>> classes = _levelMap.keySet();
        for (Class<?> aClass : classes) {
            Level originalLevel = _levelMap.get(aClass);
            Logger.getLogger(aClass).setLevel(originalLevel);
        }
    }

    /**
     * Suppresses logging, runs execute() and restores the original levels afterwards.
     */
    public final void initAndExecute() {
        // Suppression sits inside try so the finally block restores levels even if execute throws.
        try {
            suppressLogging();
            execute();
        } catch (RuntimeException rte) {
            LOGGER.error("Error while executing LoggingSuppressor template: "+rte.getMessage(), rte);
            // Runtime exceptions are logged and rethrown unchanged; checked exceptions and errors
            // below are wrapped in RuntimeException.
            throw rte;
        } catch (Throwable t) {
            LOGGER.error("Error while executing LoggingSuppressor template: "+t.getMessage(), t);
            throw new RuntimeException(t);
        } finally {
            // Restore runs on every exit path, so loggers are never left switched off.
            restoreLogging();
        }
    }

    /*********************
     *
     * Abstract methods
     *
     *********************
     */

    /**
     * @throws Exception is thrown in case something is wrong.
     */
    protected abstract void execute() throws Exception;

    /**
     * This class's own logger is unaffected unless LoggingSuppressor.class was among the classes
     * passed in.
     */
    private static final Logger LOGGER = Logger.getLogger(LoggingSuppressor.class);
}
