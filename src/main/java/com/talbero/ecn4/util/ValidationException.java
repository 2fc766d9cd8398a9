package com.talbero.ecn4.util;

import com.talbero.ecn4.Ecn4Exception;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries a validation error together with a description of that error.
 */
public class ValidationException extends Ecn4Exception {
	/**
	 * The error goes to the parent as the exception message; the description is kept apart and
	 * read through getValidationErrorDesc.
	 */
	public ValidationException(@NotNull String inValidationError, @NotNull String inValidationErrorDesc) {
		super(inValidationError);
		_validationErrorDesc = inValidationErrorDesc;
	}

	public ValidationException(@NotNull String inValidationError, @NotNull String inValidationErrorDesc, @Nullable Throwable inCause) {
		super(inValidationError, inCause);
		_validationErrorDesc = inValidationErrorDesc;
	}

    /**
     * Specify if this is a user error or not.
     *
     * @param userError True if this is user error, False otherwise.
     */
    public ValidationException(@NotNull String inValidationError, @NotNull String inValidationErrorDesc, @Nullable Throwable inCause,
							   boolean userError) {
		// The user-error flag is handled by the parent exception; this class only adds the
		// description.
		super(inValidationError, inCause, userError);
		_validationErrorDesc = inValidationErrorDesc;
    }

	@NotNull
	public String getValidationErrorDesc() {
		return _validationErrorDesc;
	}

	@NotNull
	private final String _validationErrorDesc;
}
