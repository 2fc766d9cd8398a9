// Stand-in for the cache library's MessageIds (not served by any registry).
package com.talbero.xpscache.constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Names of the Bento message ids; the name of a request id is also the name of its request node.
 * <pre>
 * 16001 YardControlRequest            21008 swapPosition                21103 ping-response
 * 20010 EcEvent                       21010 swap-work-instruction       21104 ift-request
 * 21000 request                       21012 setTwinCarry                21200 validate-delivery-request
 * 21004 setStackStatus                21014 MarryDivorce Request        21220 exch-lane-update-request
 * 21100 tdbunit-validate-request      21101 tdbunit-substitute-request  21221 exch-lane-update-response
 * 21102 ping-request
 * </pre>
 */
public final class MessageIds {

    private MessageIds() {
    }

    /**
     * @return the name of the message id, or "MessageId " + id for an id not in the table
     */
    @NotNull
    public static String toString(final int inMessageId) {
        final String name = NAMES.get(inMessageId);
        return name != null ? name : "MessageId " + inMessageId;
    }

    private static final Map<Integer, String> NAMES;

    static {
        final Map<Integer, String> names = new HashMap<Integer, String>();
        names.put(16001, "YardControlRequest");
        names.put(20010, "EcEvent");
        names.put(21000, "request");
        names.put(21004, "setStackStatus");
        names.put(21008, "swapPosition");
        names.put(21010, "swap-work-instruction");
        names.put(21012, "setTwinCarry");
        names.put(21014, "MarryDivorce Request");
        names.put(21100, "tdbunit-validate-request");
        names.put(21101, "tdbunit-substitute-request");
        names.put(21102, "ping-request");
        names.put(21103, "ping-response");
        names.put(21104, "ift-request");
        names.put(21200, "validate-delivery-request");
        names.put(21220, "exch-lane-update-request");
        names.put(21221, "exch-lane-update-response");
        NAMES = Collections.unmodifiableMap(names);
    }
}
