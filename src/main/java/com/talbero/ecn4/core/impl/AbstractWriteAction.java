/*
 * Runs a subclass's run method under the lock provider's write lock and returns the ActionResult
 * holding its value or captured exception.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockable;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * The <code>AbstractWriteAction</code> class runs its action inside a write action of the
 * {@link com.talbero.ecn4.core.api.ILockProvider}.
 *
 */
public abstract class AbstractWriteAction<T> extends AbstractAction<T> {
    /**
     * {@inheritDoc}
     */
    protected AbstractWriteAction(@NotNull ILockable inLockable) {
        super(inLockable);
    }

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public final ActionResult<T> execute() {
        // runAction catches any Throwable from run into this result, so callers check it with
        // hasException or throwExceptionIfExists.
        final ActionResult<T> actionResult = new ActionResult<T>(this);
        // Only an existing write grant counts as re-entrant here; a thread holding just read
        // access still goes through runWriteAction.
        if (getLockProvider().isWriteAccessGranted()) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Example of a re-enterant write / write lock. Please try and avoid doing this.");
            }
            actionResult.runAction();
        } else {
            getLockProvider().runWriteAction(new Runnable() {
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
    private final static Logger LOGGER = Logger.getLogger(ActionResult.class);
}
