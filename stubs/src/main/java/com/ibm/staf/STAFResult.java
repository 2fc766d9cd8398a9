// Stand-in for the STAF Java API's STAFResult (com.ibm.staf, part of the STAF host program, not served by any registry).
package com.ibm.staf;

/**
 * Result of a STAF request: return code {@link #rc} (0 = Ok) and the result string {@link #result}.
 * The constants are the STAF return codes this stand-in produces.
 */
public class STAFResult {

    public static final int Ok = 0;
    public static final int UnknownService = 2;
    public static final int InvalidHandle = 3;
    public static final int HandleDoesNotExist = 5;
    public static final int UnknownError = 6;
    public static final int InvalidRequestString = 7;
    public static final int NoPathToMachine = 16;
    public static final int NoQueueElement = 29;
    public static final int Timeout = 37;
    public static final int InvalidValue = 47;

    /**
     * STAF's class also has resultObj and resultContext; this stub lacks both.
     */
    public int rc;
    public String result;

    public STAFResult() {
        this(Ok, "");
    }

    public STAFResult(int inRc) {
        this(inRc, "");
    }

    public STAFResult(int inRc, String inResult) {
        rc = inRc;
        result = inResult;
    }

    @Override
    public String toString() {
        return "STAFResult[rc=" + rc + ", result=" + result + "]";
    }
}
