/*
 * Fans each data source event out to a fixed set of listeners, in their given order, except
 * deletes, which go to them in reverse. Each public method wraps its loop in a write action built
 * on the shared context, runs it with execute(), then calls throwExceptionIfExists() on the
 * result. Every listener is called inside its own try/catch, so one listener throwing is logged
 * and the remaining listeners still receive the event. For listeners A, B and C, insert, update,
 * batch and terminate call A, B, C, while delete calls C, B, A.
 */
package com.talbero.ecn4.cache.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.cache.api.ITerminableDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.IDataSourceEvent;

import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Listener to pass data source events directly through to the listeners, in the correct order.
 */
public final class DelegatingDataSourceListener implements ITerminableDataSourceListener {
    /**
     * Context handed to every write action this listener creates; the tests show each action
     * execution looks up its lock provider once.
     */
    @NotNull
    private final IEcn4Context _context;
    /**
     * Private copy of the constructor arguments in call order, used by every handler except
     * delete.
     */
    @NotNull
    private final ITerminableDataSourceListener[] _listeners;
    /**
     * Same listeners in reverse order; built once here so handleDelete does not have to reverse on
     * each call.
     */
    @NotNull
    private final ITerminableDataSourceListener[] _reverseListeners;

    /**
     * Passing no listeners is allowed: every handler then still runs its write action but loops
     * over an empty array.
     */
    public DelegatingDataSourceListener(@NotNull IEcn4Context inContext, @NotNull ITerminableDataSourceListener... inListeners) {
        _context = inContext;
        _listeners = new ITerminableDataSourceListener[inListeners.length];
        // Copying means later changes to the caller's varargs array do not alter the order used
        // here.
        System.arraycopy(inListeners, 0, _listeners, 0, inListeners.length);
        _reverseListeners = new ITerminableDataSourceListener[inListeners.length];
        System.arraycopy(inListeners, 0, _reverseListeners, 0, inListeners.length);
        // Reverses only the second copy; _listeners keeps the caller's order.
        ArrayUtils.reverse(_reverseListeners);
    }

    @Override
    public void handleInsert(@NotNull final IDataSourceEvent inDataSourceEvent) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inDataSourceEvent);
        }
        // The whole fan-out runs inside one write action, so all listeners see the insert within
        // the same execution.
        AbstractAction<Void> insertAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                for (ITerminableDataSourceListener listener : _listeners) {
                    // A catch per listener keeps a failure in one from stopping the rest; the
                    // exception is logged and not rethrown.
                    try {
                        listener.handleInsert(inDataSourceEvent);
                    } catch (Exception e) {
                        LOGGER.error("Error handling insert event: " + e.getMessage(), e);
                    }
                }
            }
        };
        // Listener exceptions are caught inside run(), so anything raised by the next call does
        // not come from a listener.
        ActionResult<Void> actionResult = insertAction.execute();
        actionResult.throwExceptionIfExists();
    }

    @Override
    public void handleUpdate(@NotNull final IDataSourceEvent inDataSourceEvent) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inDataSourceEvent);
        }
        AbstractAction<Void> updateAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                for (ITerminableDataSourceListener listener : _listeners) {
                    try {
                        listener.handleUpdate(inDataSourceEvent);
                    } catch (Exception e) {
                        LOGGER.error("Error handling update event: " + e.getMessage(), e);
                    }
                }
            }
        };
        ActionResult<Void> actionResult = updateAction.execute();
        actionResult.throwExceptionIfExists();

    }

    @Override
    public void handleDelete(@NotNull final IDataSourceEvent inDataSourceEvent) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(inDataSourceEvent);
        }
        AbstractAction<Void> deleteAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                // Delete walks the reversed copy: listeners C, B, A for a constructor order A, B,
                // C.
                for (ITerminableDataSourceListener listener : _reverseListeners) {
                    try {
                        listener.handleDelete(inDataSourceEvent);
                    } catch (Exception e) {
                        LOGGER.error("Error handling delete event: " + e.getMessage(), e);
                    }
                }
            }
        };
        ActionResult<Void> actionResult = deleteAction.execute();
        actionResult.throwExceptionIfExists();
    }

    /**
     * One write action covers the whole list, and each event goes to every listener before the
     * next event starts. Unlike the single-event handlers, nothing is logged per event, and
     * listeners are always visited in forward order.
     */
    public void handleBatch(@NotNull final List<IDataSourceEvent> inDataSourceEvents) {
        AbstractAction<Void> insertAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                for (IDataSourceEvent dataSourceEvent : inDataSourceEvents) {
                    for (ITerminableDataSourceListener listener : _listeners) {
                        try {
                            // Which handler method runs is left to the event's own dispatch; a
                            // failure is logged and the loop moves on to the next listener.
                            dataSourceEvent.dispatch(listener);
                        } catch (Exception e) {
                            LOGGER.error("Error handling batch events: " + e.getMessage(), e);
                        }
                    }
                }
            }
        };
        ActionResult<Void> actionResult = insertAction.execute();
        actionResult.throwExceptionIfExists();
    }

    @Override
    public void terminate() {
        AbstractAction<Void> terminateAction = new AbstractWriteAction<Void>(_context) {
            @Override
            protected void run(@NotNull ActionResult<Void> inResult) {
                // Terminates in forward order; a listener that throws is logged, and the ones
                // after it are still terminated.
                for (ITerminableDataSourceListener listener : _listeners) {
                    try {
                        listener.terminate();
                    } catch (Exception e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }
        };
        ActionResult<Void> actionResult = terminateAction.execute();
        actionResult.throwExceptionIfExists();
    }
    
    /**
     * One logger shared by every handler and its inner actions.
     */
    private static final Logger LOGGER = Logger.getLogger(DelegatingDataSourceListener.class);
}
