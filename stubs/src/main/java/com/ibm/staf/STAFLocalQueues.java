// Part of the stand-in for the STAF host program (com.ibm.staf, not served by any registry): the in-JVM
// replacement of the STAF daemon's handle table and QUEUE service. Not a class of the STAF Java API.
package com.ibm.staf;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Registered handles with their message queues; serves the requests described in {@link STAFHandle}.
 */
final class STAFLocalQueues {

    private STAFLocalQueues() {
    }

    static int register(String inName) {
        int number = NEXT_HANDLE.getAndIncrement();
        HANDLES.put(number, new HandleQueue(number, inName));
        return number;
    }

    static boolean unregister(int inHandle) {
        HandleQueue queue = HANDLES.remove(inHandle);
        if (queue == null) {
            return false;
        }
        synchronized (queue) {
            queue._registered = false;
            queue._messages.clear();
            queue.notifyAll();
        }
        return true;
    }

    static STAFResult submit(int inHandle, String inWhere, String inService, String inRequest) {
        HandleQueue self = HANDLES.get(inHandle);
        if (self == null) {
            return new STAFResult(STAFResult.InvalidHandle, String.valueOf(inHandle));
        }
        // Any machine other than LOCAL gets NoPathToMachine in this stub, which has no network.
        // Real STAF would route the request to the named machine through its daemon.
        if (inWhere == null || !LOCAL.equalsIgnoreCase(inWhere.trim())) {
            return new STAFResult(STAFResult.NoPathToMachine, String.valueOf(inWhere));
        }
        if (PING.equalsIgnoreCase(String.valueOf(inService).trim()) && PING.equalsIgnoreCase(String.valueOf(inRequest).trim())) {
            return new STAFResult(STAFResult.Ok, PONG);
        }
        // Only the PING and QUEUE services exist in this stub, so any other service gives
        // UnknownService. Real STAF ships many more built-in services, for example VAR, FS,
        // PROCESS and HANDLE.
        if (inService == null || !QUEUE.equalsIgnoreCase(inService.trim())) {
            return new STAFResult(STAFResult.UnknownService, String.valueOf(inService));
        }
        try {
            Request request = new Request(inRequest == null ? "" : inRequest);
            if (QUEUE.equals(request._command)) {
                return queue(self, request);
            }
            if (GET.equals(request._command) || PEEK.equals(request._command)) {
                return get(self, request, GET.equals(request._command));
            }
            return new STAFResult(STAFResult.InvalidRequestString, "unsupported QUEUE request: " + inRequest);
        } catch (IllegalArgumentException e) {
            return new STAFResult(STAFResult.InvalidRequestString, e.getMessage());
        }
    }

    private static STAFResult queue(HandleQueue inSelf, Request inRequest) {
        inRequest.allow(HANDLE, NAME, PRIORITY, TYPE, MESSAGE);
        String message = inRequest._options.get(MESSAGE);
        if (message == null) {
            throw new IllegalArgumentException("MESSAGE is required");
        }
        int priority = inRequest.intOption(PRIORITY, DEFAULT_PRIORITY);
        List<HandleQueue> targets = new ArrayList<HandleQueue>();
        if (inRequest._options.containsKey(HANDLE)) {
            HandleQueue target = HANDLES.get(inRequest.intOption(HANDLE, 0));
            if (target != null) {
                targets.add(target);
            }
        } else if (inRequest._options.containsKey(NAME)) {
            String name = inRequest._options.get(NAME);
            for (HandleQueue queue : HANDLES.values()) {
                if (queue._name.equalsIgnoreCase(name)) {
                    targets.add(queue);
                }
            }
        } else {
            targets.add(inSelf);
        }
        if (targets.isEmpty()) {
            return new STAFResult(STAFResult.HandleDoesNotExist, inRequest._text);
        }
        String timestamp;
        synchronized (TIMESTAMP_FORMAT) {
            timestamp = TIMESTAMP_FORMAT.format(new Date());
        }
        QueuedMessage queued = new QueuedMessage(priority, timestamp, inSelf._name, inSelf._number,
                                                 inRequest._options.get(TYPE), message);
        for (HandleQueue target : targets) {
            synchronized (target) {
                if (target._registered) {
                    target._messages.add(queued);
                    target.notifyAll();
                }
            }
        }
        return new STAFResult(STAFResult.Ok, "");
    }

    private static STAFResult get(HandleQueue inSelf, Request inRequest, boolean inRemove) {
        // In this stub, GET and PEEK accept only TYPE and WAIT, and any other option gives
        // InvalidRequestString. Real STAF's QUEUE GET and PEEK also take further selection options
        // such as PRIORITY, HANDLE, NAME and CONTAINS.
        inRequest.allow(TYPE, WAIT);
        String type = inRequest._options.get(TYPE);
        boolean wait = inRequest._options.containsKey(WAIT);
        long timeout = inRequest._options.get(WAIT) == null ? -1 : inRequest.intOption(WAIT, 0);
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (inSelf) {
            while (true) {
                if (!inSelf._registered) {
                    return new STAFResult(STAFResult.HandleDoesNotExist, String.valueOf(inSelf._number));
                }
                QueuedMessage found = null;
                for (Iterator<QueuedMessage> it = inSelf._messages.iterator(); it.hasNext(); ) {
                    QueuedMessage candidate = it.next();
                    if ((type == null || type.equalsIgnoreCase(candidate._type))
                        && (found == null || candidate._priority < found._priority)) {
                        found = candidate;
                    }
                }
                if (found != null) {
                    if (inRemove) {
                        inSelf._messages.remove(found);
                    }
                    return new STAFResult(STAFResult.Ok, STAFQueueMessage.marshall(
                        found._priority, found._timestamp, LOCAL_MACHINE, found._senderName, found._sender,
                        found._type, found._message));
                }
                if (!wait) {
                    return new STAFResult(STAFResult.NoQueueElement, "");
                }
                try {
                    if (timeout < 0) {
                        inSelf.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) {
                            return new STAFResult(STAFResult.Timeout, "");
                        }
                        inSelf.wait(left);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return new STAFResult(STAFResult.Timeout, "interrupted");
                }
            }
        }
    }

    /**
     * A parsed request: the command word and its options (upper-case name to value; null for a
     * bare flag).
     */
    private static final class Request {
        private final String _text;
        private final String _command;
        private final Map<String, String> _options = new java.util.HashMap<String, String>();
        private int _pos;

        Request(String inText) {
            _text = inText;
            String command = nextToken(false);
            if (command == null) {
                throw new IllegalArgumentException("empty request");
            }
            _command = command.toUpperCase(Locale.ROOT);
            String option;
            while ((option = nextToken(false)) != null) {
                String name = option.toUpperCase(Locale.ROOT);
                String value;
                if (WAIT.equals(name)) {
                    value = nextIsNumber() ? nextToken(false) : null;
                } else {
                    value = nextToken(MESSAGE.equals(name));
                    if (value == null) {
                        throw new IllegalArgumentException("option " + name + " needs a value");
                    }
                }
                _options.put(name, value);
            }
        }

        void allow(String... inNames) {
            List<String> allowed = java.util.Arrays.asList(inNames);
            for (String name : _options.keySet()) {
                if (!allowed.contains(name)) {
                    throw new IllegalArgumentException("option " + name + " is not supported by " + _command);
                }
            }
        }

        int intOption(String inName, int inDefault) {
            String value = _options.get(inName);
            if (value == null) {
                return inDefault;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("option " + inName + " needs a number: " + value);
            }
        }

        private boolean nextIsNumber() {
            skipBlanks();
            return _pos < _text.length() && Character.isDigit(_text.charAt(_pos));
        }

        /**
         * A ":len:data" or "quoted" value, or a word; with inRestOfLine a bare value runs to the end.
         */
        private String nextToken(boolean inRestOfLine) {
            skipBlanks();
            if (_pos >= _text.length()) {
                return null;
            }
            char first = _text.charAt(_pos);
            if (first == ':') {
                int close = _text.indexOf(':', _pos + 1);
                if (close > _pos + 1 && isDigits(_text.substring(_pos + 1, close))) {
                    int length = Integer.parseInt(_text.substring(_pos + 1, close));
                    int end = close + 1 + length;
                    if (end > _text.length()) {
                        throw new IllegalArgumentException("wrapped value longer than the request: " + _text);
                    }
                    _pos = end;
                    return _text.substring(close + 1, end);
                }
            }
            if (first == '"') {
                StringBuilder value = new StringBuilder();
                for (_pos++; _pos < _text.length(); _pos++) {
                    char c = _text.charAt(_pos);
                    if (c == '\\' && _pos + 1 < _text.length()) {
                        value.append(_text.charAt(++_pos));
                    } else if (c == '"') {
                        _pos++;
                        return value.toString();
                    } else {
                        value.append(c);
                    }
                }
                throw new IllegalArgumentException("unterminated quote: " + _text);
            }
            int start = _pos;
            if (inRestOfLine) {
                _pos = _text.length();
                return _text.substring(start).trim();
            }
            while (_pos < _text.length() && !Character.isWhitespace(_text.charAt(_pos))) {
                _pos++;
            }
            return _text.substring(start, _pos);
        }

        private void skipBlanks() {
            while (_pos < _text.length() && Character.isWhitespace(_text.charAt(_pos))) {
                _pos++;
            }
        }

        private static boolean isDigits(String inText) {
            for (int i = 0; i < inText.length(); i++) {
                if (!Character.isDigit(inText.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final class HandleQueue {
        private final int _number;
        private final String _name;
        private final LinkedList<QueuedMessage> _messages = new LinkedList<QueuedMessage>();
        private boolean _registered = true;

        HandleQueue(int inNumber, String inName) {
            _number = inNumber;
            _name = inName;
        }
    }

    private static final class QueuedMessage {
        private final int _priority;
        private final String _timestamp;
        private final String _senderName;
        private final int _sender;
        private final String _type;
        private final String _message;

        QueuedMessage(int inPriority, String inTimestamp, String inSenderName, int inSender, String inType, String inMessage) {
            _priority = inPriority;
            _timestamp = inTimestamp;
            _senderName = inSenderName;
            _sender = inSender;
            _type = inType;
            _message = inMessage;
        }
    }

    private static final Map<Integer, HandleQueue> HANDLES = new ConcurrentHashMap<Integer, HandleQueue>();
    private static final AtomicInteger NEXT_HANDLE = new AtomicInteger(2);
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.ROOT);
    private static final int DEFAULT_PRIORITY = 5;
    private static final String LOCAL = "LOCAL";
    private static final String LOCAL_MACHINE = "local";
    private static final String PING = "PING";
    private static final String PONG = "PONG";
    private static final String QUEUE = "QUEUE";
    private static final String GET = "GET";
    private static final String PEEK = "PEEK";
    private static final String HANDLE = "HANDLE";
    private static final String NAME = "NAME";
    private static final String PRIORITY = "PRIORITY";
    private static final String TYPE = "TYPE";
    private static final String MESSAGE = "MESSAGE";
    private static final String WAIT = "WAIT";
}
