package com.talbero.ecn4.core.impl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Encapsulates the result of an action.
 * Storing the result of the action inside this object, and setting the exception thrown in the execution of the action instead of letting it
 * being thrown in the called action.
 *
 */
public final class ActionResult<T> {

    /**
     * Default constructor.
     *
     * @param inAction the action generating this action result (cannot be null).
     */
    public ActionResult(@NotNull AbstractAction<T> inAction) {
        _action = inAction;
        _resultValue = null;
        _throwable = null;
    }

    /**
     * Runs the encapsulated action and stores the result value and or thrown exception in the action result.
     * This action result cannot be re-used if an action form another type of input/ouput value is going to be encapsulated.
     */
    public void runAction() {
        // A null action marks a result that has already run, since the finally block clears it.
        if (_action == null) {
            throw new IllegalStateException("Action can only be run once.");
        }
        try {
            // The action stores its own value through setResultValue on this result.
            _action.run(this);
        } catch (Throwable t) {
            // Every Throwable, Errors included, is captured instead of propagating to the caller.
            _throwable = t;
        } finally {
            // Drop the action so that it cannot be run a second time
            _action = null;
        }
    }

    /**
     * Returns the result value for this action result.
     *
     * @return the result value
     */
    @Nullable
    public T getResultValue() {
        return _resultValue;
    }

    /**
     * Sets the result value for this action result. void type for callable is indicated with {@link Void}.
     *
     * @param inResultValue the result value
     */
    public void setResultValue(@Nullable T inResultValue) {
        _resultValue = inResultValue;
    }

    /**
     * Returns the {@link Throwable} that was generated while running the encapsulated action.
     *
     * @return the exception (can be null if no exception was thrown)
     */
    @Nullable
    public Throwable getException() {
        return _throwable;
    }

    /**
     * Sets the exception that was generated while running the encapsulated action.
     *
     * @param inThrowable the exception
     */
    public void setException(@NotNull Throwable inThrowable) {
        _throwable = inThrowable;
    }

    /**
     * Returns whether this result has a stored exception or not.
     *
     * @return true if an exception is stored, false otherwise.
     */
    public boolean hasException() {
        return _throwable != null;
    }

    /**
     * If the result has a stored exception, throws it again (encapsulated into a runtime exception if required).
     * The stored exception is generally an exception thrown by the action wrapped in this result.
     */
    public void throwExceptionIfExists() {
        if (_throwable != null) {
            // Runtime exceptions are rethrown unchanged; checked ones and Errors are wrapped with
            // the same message and the original as cause.
            if (_throwable instanceof RuntimeException) {
                throw (RuntimeException) _throwable;
            }
            throw new RuntimeException(_throwable.getMessage(), _throwable);
        }
    }

    /**
     * The action that this result was created from.
     */
    @Nullable
    private AbstractAction<T> _action;
    /**
     * This property stores the returned object from the action.
     */
    @Nullable
    private T _resultValue;
    /**
     * This property stores the thrown exception from the action.
     */
    @Nullable
    private Throwable _throwable;
}
