// Stand-in for the cache library's Bento response assertions (not served by any registry).
package com.talbero.xpscache.util;

import com.talbero.community.bento.BentoAttribute;
import com.talbero.community.bento.BentoNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Assertions on Bento response messages: a response carries an integer attribute <code>result</code>, 0 for
 * success and non-zero (-1) for failure, with the reason in the string attribute <code>error-message</code>.
 * Failures are reported as {@link AssertionError}.
 */
public final class BentoMessageAssert {

    public static final String RESULT = "result";
    public static final String ERROR_MESSAGE = "error-message";

    private BentoMessageAssert() {
    }

    /**
     * Asserts that the response reports success.
     */
    public static void assertSuccessResponse(@Nullable BentoNode inResponse) {
        assertSuccessResponse(null, inResponse);
    }

    /**
     * Asserts that the response reports success; the message heads the failure text.
     */
    public static void assertSuccessResponse(@Nullable String inMessage, @Nullable BentoNode inResponse) {
        final long result = getResult(inResponse);
        if (result != 0) {
            throw new AssertionError(prefix(inMessage) + "Expected a success response but result is " + result
                                     + ", error-message >" + getErrorMessage(inResponse) + "<: " + describe(inResponse));
        }
    }

    /**
     * Asserts that the response reports a failure.
     */
    public static void assertErrorResponse(@Nullable BentoNode inResponse) {
        assertErrorResponse((String) null, inResponse);
    }

    /**
     * Asserts that the response reports a failure; the message heads the failure text.
     */
    public static void assertErrorResponse(@Nullable String inMessage, @Nullable BentoNode inResponse) {
        final long result = getResult(inResponse);
        if (result == 0) {
            throw new AssertionError(prefix(inMessage) + "Expected an error response but result is 0: "
                                     + describe(inResponse));
        }
    }

    @NotNull
    private static String prefix(@Nullable String inMessage) {
        return inMessage == null ? "" : inMessage + ": ";
    }

    /**
     * Asserts that the response reports a failure with exactly the given error message.
     */
    public static void assertErrorResponse(@Nullable BentoNode inResponse, @Nullable String inExpectedErrorMessage) {
        assertErrorResponse(inResponse);
        final String errorMessage = getErrorMessage(inResponse);
        if (inExpectedErrorMessage == null ? errorMessage != null : !inExpectedErrorMessage.equals(errorMessage)) {
            throw new AssertionError("Expected error-message >" + inExpectedErrorMessage + "< but was >" + errorMessage
                                     + "<: " + describe(inResponse));
        }
    }

    private static long getResult(@Nullable BentoNode inResponse) {
        if (inResponse == null) {
            throw new AssertionError("Response is null");
        }
        final BentoAttribute attribute = inResponse.findAttribute(RESULT);
        if (attribute == null || !(attribute.getValueAsObject() instanceof Number)) {
            throw new AssertionError("Response has no numeric attribute >" + RESULT + "<: " + describe(inResponse));
        }
        return ((Number) attribute.getValueAsObject()).longValue();
    }

    @Nullable
    private static String getErrorMessage(@NotNull BentoNode inResponse) {
        return inResponse.getString(ERROR_MESSAGE, null);
    }

    @NotNull
    private static String describe(@Nullable BentoNode inResponse) {
        return inResponse == null ? "null" : inResponse.writeToBentoTextString();
    }
}
