// Stand-in for the cache library's BentoMessageResultCode (not served by any registry).
package com.talbero.xpscache.constants;

import org.jetbrains.annotations.NotNull;

/**
 * Names of the "result" values of Bento responses: 0 is success, -1 a general error.
 */
public final class BentoMessageResultCode {

    private BentoMessageResultCode() {
    }

    public static final int OK = 0;
    public static final int ERROR = -1;

    /**
     * @return "OK", "ERROR", or "result " + code for another code
     */
    @NotNull
    public static String toString(final int inResultCode) {
        switch (inResultCode) {
            case OK:
                return "OK";
            case ERROR:
                return "ERROR";
            default:
                return "result " + inResultCode;
        }
    }
}
