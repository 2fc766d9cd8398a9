// Stand-in for the STAF Java API's STAFHandle (com.ibm.staf, part of the STAF host program, not served by any registry).
package com.ibm.staf;

/**
 * A handle registered by name with STAF. This stand-in has no STAF daemon: handles and their
 * message queues live inside the JVM (see {@link STAFLocalQueues}), so only processes in the same
 * JVM can talk to each other. Every handle gets a new number; several handles may share a name.
 * <p>
 * Requests are served for machine "LOCAL" (or "local") and services "PING" and "QUEUE" only:
 * <ul>
 * <li>service PING, request {@code PING}: rc 0, result "PONG".</li>
 * <li>{@code QUEUE [HANDLE <n> | NAME <name>] [PRIORITY <p>] [TYPE <type>] MESSAGE <message>}: put a message
 * on the queue of handle n, or of every handle registered as name (default: the submitting handle).
 * Result rc 0, result "".</li>
 * <li>{@code GET [TYPE <type>] [WAIT [<ms>]]} and {@code PEEK ...}: take (or look at) the first message, by
 * priority (lowest number first) then arrival, of the submitting handle's queue; rc 0 with a result
 * that {@link STAFQueueMessage} parses; rc 29 (NoQueueElement) when empty without WAIT, rc 37
 * (Timeout) when the wait ends.</li>
 * </ul>
 * Option names are case-insensitive. A value holding blanks must be quoted ("...") or wrapped
 * in the STAF length-prefixed form ":<length>:<value>", except the MESSAGE value, which when not quoted or wrapped is the
 * rest of the request.
 */
public class STAFHandle {

    private final int _handle;

    /**
     * The real STAFHandle throws when no STAF daemon is running; this stub registers without one.
     */
    public STAFHandle(String inHandleName) throws STAFException {
        if (inHandleName == null) {
            throw new STAFException(STAFResult.InvalidValue, "handle name must not be null");
        }
        _handle = STAFLocalQueues.register(inHandleName);
    }

    public int getHandle() {
        return _handle;
    }

    /**
     * Submits a request; a failure is returned in the result's rc.
     */
    public STAFResult submit2(String inWhere, String inService, String inRequest) {
        return STAFLocalQueues.submit(_handle, inWhere, inService, inRequest);
    }

    /**
     * Submits a request and returns the result string; a failure is thrown.
     */
    public String submit(String inWhere, String inService, String inRequest) throws STAFException {
        STAFResult result = submit2(inWhere, inService, inRequest);
        if (result.rc != STAFResult.Ok) {
            throw new STAFException(result.rc, result.result);
        }
        return result.result;
    }

    /**
     * Unregisters the handle; its queue is dropped and threads waiting on it are woken.
     */
    public void unRegister() throws STAFException {
        if (!STAFLocalQueues.unregister(_handle)) {
            throw new STAFException(STAFResult.HandleDoesNotExist, "handle " + _handle + " is not registered");
        }
    }

    @Override
    public String toString() {
        return "STAFHandle[" + _handle + "]";
    }
}
