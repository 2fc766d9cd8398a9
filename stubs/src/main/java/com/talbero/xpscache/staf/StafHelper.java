// Stand-in for the cache library's STAF helper (not served by any registry).
package com.talbero.xpscache.staf;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFResult;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Helpers for the STAF QUEUE service. Values in requests are written in the STAF length-prefixed form
 * <code>:&lt;length&gt;:&lt;value&gt;</code>, so they may contain blanks and newlines.
 */
public final class StafHelper {

    private static final Logger LOGGER = Logger.getLogger(StafHelper.class);

    private StafHelper() {
    }

    /**
     * Queues a message to every handle registered under a name (<code>QUEUE NAME ... TYPE ... MESSAGE ...</code>).
     */
    @NotNull
    public static STAFResult sendMsgToQueueByName(@NotNull String inMessage, @NotNull String inType,
                                                  @NotNull String inQueueName, @NotNull STAFHandle inHandle) {
        final String request = "QUEUE NAME " + wrapData(inQueueName) + " TYPE " + wrapData(inType)
                + " MESSAGE " + wrapData(inMessage);
        return inHandle.submit2("LOCAL", "QUEUE", request);
    }

    /**
     * Queues a message to one handle (<code>QUEUE HANDLE ... TYPE ... MESSAGE ...</code>).
     */
    @NotNull
    public static STAFResult sendMsgToQueueByHandleId(@NotNull String inMessage, @NotNull String inType,
                                                      int inHandleId, @NotNull STAFHandle inHandle) {
        final String request = "QUEUE HANDLE " + inHandleId + " TYPE " + wrapData(inType)
                + " MESSAGE " + wrapData(inMessage);
        return inHandle.submit2("LOCAL", "QUEUE", request);
    }

    /**
     * Reads the next message of a type from the queue of the handle, waiting at most the given time.
     * @return the result; <code>rc</code> is 0 if a message was read.
     */
    @NotNull
    public static STAFResult getMsgFromQueue(@NotNull String inType, long inWaitMillis, @NotNull STAFHandle inHandle) {
        return inHandle.submit2("LOCAL", "QUEUE", "GET TYPE " + wrapData(inType) + " WAIT " + inWaitMillis);
    }

    /**
     * Fails unless a STAF handle can be registered and the local STAF answers a PING.
     * @throws IllegalStateException if STAF is not available.
     */
    public static void assertStafAvailability() {
        STAFHandle handle = null;
        try {
            handle = new STAFHandle("StafAvailabilityCheck");
            final STAFResult result = handle.submit2("LOCAL", "PING", "PING");
            if (result.rc != 0) {
                throw new IllegalStateException("STAF is not available: PING returned rc " + result.rc + " " + result.result);
            }
        } catch (STAFException e) {
            throw new IllegalStateException("STAF is not available: rc " + e.rc + " " + e.getMessage(), e);
        } finally {
            unregister(handle);
        }
    }

    /**
     * Unregisters a handle, logging a failure.
     */
    public static void unregister(STAFHandle inHandle) {
        if (inHandle == null) {
            return;
        }
        try {
            inHandle.unRegister();
        } catch (STAFException e) {
            LOGGER.warn("Could not unregister STAF handle " + inHandle.getHandle() + ", rc " + e.rc, e);
        }
    }

    /**
     * @return the value in STAF length-prefixed form.
     */
    @NotNull
    public static String wrapData(@NotNull String inData) {
        return ":" + inData.length() + ":" + inData;
    }
}
