package com.talbero.ecn4;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class is used to signal an exception that comes from ECN4.
 */
public class Ecn4RuntimeException extends RuntimeException {

  /**
   * Creates an Ecn4RuntimeException with the specified inMessage.
   *
   * @param inMessage the detail message
   */
  public Ecn4RuntimeException(@NotNull String inMessage) {
    super(inMessage);
  }

  /**
   * Creates an Ecn4RuntimeException with the specified cause and a <tt>null</tt> detail message.
   *
   * @param inCause the underlying cause
   */
  public Ecn4RuntimeException(@Nullable Throwable inCause) {
    super(inCause);
  }

  /**
   * Creates an Ecn4RuntimeException with the specified detail message and cause.
   *
   * @param inMessage the detail message
   * @param inCause   the underlying cause
   */
  public Ecn4RuntimeException(@NotNull String inMessage, @Nullable Throwable inCause) {
    super(inMessage, inCause);
  }

  @Override
  @NotNull
  public String getMessage() {
    return super.getMessage();
  }

  @Override
  public String toString() {
    final Throwable cause = getCause();
    // Without a cause, the plain Throwable form of class name and message is enough.
    if (cause == null) {
      return super.toString();
    } else { // cause is non-null
      // include the cause, so exceptions with the same cause give equal toString results
      final String message =
          super.toString() + ", underlying cause: " + cause.toString();
      return message;
    }
  }
}
