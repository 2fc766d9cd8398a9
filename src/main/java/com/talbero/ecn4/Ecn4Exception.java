package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exception thrown while handling messages for ECN4.
 */
public class Ecn4Exception extends Exception {

    /**
     * If this member is set to <tt>true</tt>, the host client application can assume that the
     * exception is caused due to an end-user error, and thus be able to display a meaningful message/dialog
     * to the user rather than an ugly stack dump.
     */
    private final boolean _userError;

    public Ecn4Exception(@NotNull String inMessage) {
        super(inMessage);
        // The plain constructors always mark the error as a system error rather than a user error.
        _userError = false;
    }

    public Ecn4Exception(@NotNull String inMessage, @Nullable Throwable inCause) {
        super(inMessage, inCause);
        _userError = false;
    }

    /**
     * Extended constructor with the ability to indicate whether the cause of the exception is end-user error.
     *
     * @param inMessage message explaining what exactly went wrong
     * @param inCause root cause of the error. Can be <tt>null</tt>.
     * @param inUserError if <tt>true</tt> indicates that the error was caused by incorrect usage and not due
     * to a software or system error.
     */
    public Ecn4Exception(@NotNull String inMessage, @Nullable Throwable inCause, boolean inUserError) {
        super(inMessage, inCause);
        _userError = inUserError;
    }

    /**
     * Overridden only to declare a non-null message; every constructor requires a non-null
     * message.
     */
    @Override
    @SuppressWarnings({"RefusedBequest"})
    @NotNull
    public String getMessage() {
        return super.getMessage();
    }

    /**
     * Indicates whether this exception was caused due to a user error, i.e. the consuming application can assume that
     * the exception was caused due to erroneous user interaction and not due to a system/software failure. If this returns
     * <tt>true</tt>, the consuming application typically shows a user-friendly dialog to the user.
     *
     * @return <tt>true</tt> if exception occurred due to erroneous user behaviour rather than system/software error.
     */
    public boolean isUserError() {
        return _userError;
    }

    /**
     * The cause is appended so a single log line shows both this exception and its root cause;
     * without a cause, the default format is kept.
     */
    @Override
    public String toString() {
        final Throwable cause = getCause();

        if (cause == null) {
            return super.toString();
        }

        final String message = super.toString() + ", underlying cause: " + cause.toString();
        return message;
    }
}
