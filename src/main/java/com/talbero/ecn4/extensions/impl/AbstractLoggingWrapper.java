/*
 * Wraps an extension so that each IExtension call, and toString, is bracketed by logCall and
 * logReturn. The wrapped class's canonical name is pushed onto the log4j NDC and an info line is
 * written; then the delegate runs, and the elapsed milliseconds are logged before the NDC entry is
 * popped. Each delegating method calls logReturn in a finally block, so the NDC stays balanced
 * even when the delegate throws.
 */
package com.talbero.ecn4.extensions.impl;

import com.talbero.ecn4.extensions.api.IExtension;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.log4j.NDC;
import org.jetbrains.annotations.NotNull;

/**
 * Decorator for an {@link IExtension} that logs every delegated call together with its duration
 * and pushes the wrapped extension's class name onto the log4j NDC while the call runs.
 *
 * @param <T> should be the type of the decorated instance
 * @see {@link IExtension}
 */

@SuppressWarnings({"JavaDoc"})
public class AbstractLoggingWrapper<T extends IExtension> implements IExtension {
    protected void logCall() {
        NDC.push(_extensionName);
                      
        if (_logger.isInfoEnabled()) {
            _logger.info("Delegating to " + _extensionName);
        }

        // There is one start time per wrapper instance, so the reported duration is measured from
        // the latest logCall made on this object.
        _start = System.currentTimeMillis();
    }

    protected void logReturn() {
        if (_logger.isInfoEnabled()) {
            _logger.info(String.format("Returning from %s after %dms", _extensionName, System.currentTimeMillis() - _start));
        }

        NDC.pop();

        // Once the last entry is popped, remove drops this thread's NDC stack entirely instead of
        // leaving an empty one behind.
        if (NDC.getDepth() == 0) {
            NDC.remove();
        }
    }

    public AbstractLoggingWrapper(T inExtension, Logger inLogger) {
        _extension = inExtension;
        _logger = inLogger;
        // Computed once, so every log line and NDC entry for this wrapper uses the same label.
        _extensionName = _extension.getClass().getCanonicalName();
    }

    @Override
    public void init() {
        try {
            logCall();
            _extension.init();            
        } finally {
            logReturn();
        }
    }

    @NotNull
    @Override
    public String getName() {
        try {
            logCall();

            return _extension.getName();            
        } finally {
            logReturn();
        }
    }

    @NotNull
    @Override
    public String toLogString() {
        try {
            logCall();

            return _extension.toLogString();            
        } finally {
            logReturn();
        }
    }

    @Override
    public void setLocale(@NotNull Locale inLocale) {
        try {
            logCall();
            
            _extension.setLocale(inLocale);
        } finally {
            logReturn();           
        }
    }

    @Override
    public String toString() {
        try {
            logCall();

            return _extension.toString();            
        } finally {
            logReturn();            
        }
    }

    private long _start;

    public T getExtension() {
        return _extension;
    }

    private final T _extension;
    private final String _extensionName;

    private final Logger _logger;
}
