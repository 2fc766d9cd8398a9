// Stand-in for the STAF Java API's STAFQueueMessage (com.ibm.staf, part of the STAF host program, not served by any registry).
package com.ibm.staf;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One message taken from a handle's queue, parsed from the result string of a QUEUE service GET
 * or PEEK request. That result is a STAF marshalled map:
 * {@code @SDT/{:<length>:} followed by entries {@code :<keylength>:<key>@SDT/$S:<length>:<value>}
 * (a null value is {@code @SDT/$0:0:}); its keys are priority, timestamp, machine, handleName,
 * handle, type and message.
 */
public class STAFQueueMessage {

    public int priority;
    public String timestamp;
    public String machine;
    public String handleName;
    public int handle;
    public String type;
    public Object message;

    public STAFQueueMessage(String inQueueMessageString) {
        Map<String, String> map = unmarshall(inQueueMessageString);
        priority = toInt(map.get(PRIORITY));
        timestamp = map.get(TIMESTAMP);
        machine = map.get(MACHINE);
        handleName = map.get(HANDLE_NAME);
        handle = toInt(map.get(HANDLE));
        type = map.get(TYPE);
        message = map.get(MESSAGE);
    }

    /**
     * The marshalled form of a queue message, as GET and PEEK return it.
     */
    static String marshall(int inPriority, String inTimestamp, String inMachine, String inHandleName, int inHandle,
                           String inType, String inMessage) {
        StringBuilder body = new StringBuilder();
        appendEntry(body, PRIORITY, String.valueOf(inPriority));
        appendEntry(body, TIMESTAMP, inTimestamp);
        appendEntry(body, MACHINE, inMachine);
        appendEntry(body, HANDLE_NAME, inHandleName);
        appendEntry(body, HANDLE, String.valueOf(inHandle));
        appendEntry(body, TYPE, inType);
        appendEntry(body, MESSAGE, inMessage);
        return MAP_PREFIX + ":" + body.length() + ":" + body;
    }

    private static void appendEntry(StringBuilder inBody, String inKey, String inValue) {
        inBody.append(':').append(inKey.length()).append(':').append(inKey);
        if (inValue == null) {
            inBody.append(NONE);
        } else {
            inBody.append(STRING_PREFIX).append(':').append(inValue.length()).append(':').append(inValue);
        }
    }

    private static Map<String, String> unmarshall(String inText) {
        if (inText == null || !inText.startsWith(MAP_PREFIX)) {
            throw new IllegalArgumentException("not a marshalled STAF queue message: " + inText);
        }
        int[] pos = {MAP_PREFIX.length()};
        int length = readLength(inText, pos);
        int end = pos[0] + length;
        if (end > inText.length()) {
            throw new IllegalArgumentException("truncated STAF queue message: " + inText);
        }
        Map<String, String> map = new LinkedHashMap<String, String>();
        while (pos[0] < end) {
            int keyLength = readLength(inText, pos);
            String key = inText.substring(pos[0], pos[0] + keyLength);
            pos[0] += keyLength;
            String value;
            if (inText.startsWith(NONE, pos[0])) {
                pos[0] += NONE.length();
                value = null;
            } else if (inText.startsWith(STRING_PREFIX, pos[0])) {
                pos[0] += STRING_PREFIX.length();
                int valueLength = readLength(inText, pos);
                value = inText.substring(pos[0], pos[0] + valueLength);
                pos[0] += valueLength;
            } else {
                // Only string and null values are read here, so a marshalled list, map or
                // map-class value ends the parse with an exception, whereas STAF's own marshalling
                // format and its unmarshalling also cover those types.
                throw new IllegalArgumentException("unsupported value at " + pos[0] + " in STAF queue message: " + inText);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Reads ":<digits>:" at inPos[0] and moves inPos[0] past it.
     */
    private static int readLength(String inText, int[] inPos) {
        int start = inPos[0];
        int close = inText.indexOf(':', start + 1);
        if (inText.charAt(start) != ':' || close < 0) {
            throw new IllegalArgumentException("length expected at " + start + " in STAF queue message: " + inText);
        }
        inPos[0] = close + 1;
        return Integer.parseInt(inText.substring(start + 1, close));
    }

    private static int toInt(String inValue) {
        return inValue == null ? 0 : Integer.parseInt(inValue);
    }

    @Override
    public String toString() {
        return "STAFQueueMessage[handle=" + handle + ", handleName=" + handleName + ", type=" + type + ", message=" + message + "]";
    }

    private static final String MAP_PREFIX = "@SDT/{";
    private static final String STRING_PREFIX = "@SDT/$S";
    private static final String NONE = "@SDT/$0:0:";
    private static final String PRIORITY = "priority";
    private static final String TIMESTAMP = "timestamp";
    private static final String MACHINE = "machine";
    private static final String HANDLE_NAME = "handleName";
    private static final String HANDLE = "handle";
    private static final String TYPE = "type";
    private static final String MESSAGE = "message";
}
