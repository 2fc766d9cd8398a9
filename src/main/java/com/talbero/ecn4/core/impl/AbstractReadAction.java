/*
 * Runs a subclass's run method under the lock provider's read lock and returns the ActionResult
 * holding its value or captured exception. When the calling thread already holds read or write
 * access, the action runs in place instead of asking for the lock again.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The <code>AbstractReadAction</code> class runs its action inside a read action of the
 * {@link com.talbero.ecn4.core.api.ILockProvider}.
 *
 */
public abstract class AbstractReadAction<T> extends AbstractAction<T> {
    /**
     * {@inheritDoc}
     */
    protected AbstractReadAction(@NotNull ILockable inLockable) {
        super(inLockable);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public final ActionResult<T> execute() {
        // runAction stores any Throwable from run in this result and then drops the action, so one
        // result runs its action once and callers inspect it afterwards.
        final ActionResult<T> actionResult = new ActionResult<T>(this);
        if (getLockProvider().isReadOrWriteAccessGranted()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Example of a re-enterant read / write lock. Please try and avoid doing this.");
            }
            actionResult.runAction();
        } else {
            getLockProvider().runReadAction(new Runnable() {
                @Override
                public void run() {
                    actionResult.runAction();
                }
            });
        }
        return actionResult;

    }

    /**
     * For logging purposes only.
     */
    private final static Logger LOGGER = Logger.getLogger(AbstractReadAction.class);
}
