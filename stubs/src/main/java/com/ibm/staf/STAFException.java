// Stand-in for the STAF Java API's STAFException (com.ibm.staf, part of the STAF host program, not served by any registry).
package com.ibm.staf;

/**
 * A STAF request failed; {@link #rc} is the STAF return code (see {@link STAFResult}).
 */
public class STAFException extends Exception {

    public int rc;

    public STAFException() {
        this(STAFResult.UnknownError, "");
    }

    public STAFException(int inRc) {
        this(inRc, "");
    }

    public STAFException(int inRc, String inMessage) {
        super(inMessage);
        rc = inRc;
    }

    @Override
    public String toString() {
        return "STAFException: rc=" + rc + ", " + getMessage();
    }
}
