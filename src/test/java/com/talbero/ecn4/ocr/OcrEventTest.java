/*
 * Exercises the APS OCR listener over TCP on a free loopback port chosen in settings. Before each
 * test a fresh OcrClient connects and stores every reply payload in _replies, and it is closed
 * after each test. Messages to the planning server are observed by attaching a WriterAppender to
 * the StandardMessenger logger, which fills _sent; awaitSent splits that log into single messages.
 * envelope, ceda and coda build header lines, CONTENT-LENGTH, a blank line and an XML payload. ack
 * and awaitAck then look for ACKA replies, and two tests write raw bytes on a separate socket to
 * check framing.
 */
package com.talbero.ecn4.ocr;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.ocr.protocol.IOcrEnvelope;
import com.talbero.ecn4.ocr.protocol.aps.ApsEnvelope;
import com.talbero.ecn4.standardmessage.impl.StandardMessenger;

import com.google.common.primitives.Bytes;

import java.io.StringWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.apache.mina.core.buffer.IoBuffer;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * APS OCR events sent by the project's own OcrClient (standing in for the OCR device) are acknowledged,
 * grouped by transaction and forwarded to the planning server as one vessel load or discharge (Bento 20010).
 */
public class OcrEventTest extends Ecn4StartedTestBase {

    /**
     * Appended inside the opening tag of every payload root element.
     */
    private static final String NS = " xmlns=\"http://www.aps-technology.com\"";
    /**
     * The two alternatives cover both attribute orders: msgid before status fills groups 1 and 2,
     * and status before msgid fills groups 3 and 4. For example, <ACKA msgid="L1" status="OK"/>
     * gives group 1 = L1 and group 2 = OK.
     */
    private static final Pattern ACKA = Pattern.compile("<ACKA[^>]*msgid=\"([^\"]*)\"[^>]*status=\"([A-Z]*)\"|"
            + "<ACKA[^>]*status=\"([A-Z]*)\"[^>]*msgid=\"([^\"]*)\"");

    /**
     * Used both by the OcrClient and by the raw sockets.
     */
    private int _ocrPort;
    /**
     * Written by the logger and read by awaitSent and count. It is never cleared, so it collects
     * output from every test in this instance.
     */
    private final StringWriter _sent = new StringWriter();
    /**
     * The client callback adds replies while ack iterates in the test thread; a copy-on-write list
     * lets both happen without a ConcurrentModificationException.
     */
    private final List<String> _replies = new CopyOnWriteArrayList<String>();
    private OcrClient _client;

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        try {
            _ocrPort = freePort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        inSettings.put("com.talbero.ecn4.ocr.ENABLED", "true");
        inSettings.put("com.talbero.ecn4.ocr.PORT", String.valueOf(_ocrPort));
        inSettings.put("com.talbero.ecn4.ocr.PROVIDER", "APS");
        // The appender is attached in settings, so it is in place before any planning-server
        // message can be logged.
        Logger.getLogger(StandardMessenger.class).addAppender(new WriterAppender(new PatternLayout("%m%n"), _sent));
    }

    @BeforeMethod
    public void connect() {
        // Only the payload of each reply is kept. Exceptions are only logged, so a broken
        // connection shows up later as a null ack or a timeout.
        _client = new OcrClient(new OcrClient.ResponseProcessor() {
            @Override
            public void messageReceived(@NotNull IOcrEnvelope inOcrEnvelope) {
                _replies.add(inOcrEnvelope.getMessagePayload());
            }

            @Override
            public void exceptionCaught(@NotNull Throwable inCause) {
                LOGGER.error(inCause.getMessage(), inCause);
            }
        });
        _client.connect(InetAddress.getLoopbackAddress(), _ocrPort);
    }

    @AfterMethod(alwaysRun = true)
    public void close() {
        // alwaysRun closes the client even after a failed test, so the next test's connect starts
        // fresh.
        _client.close();
    }

    @Test
    public void loadAndDischargeTransactionsAreAcknowledgedAndForwarded() throws Exception {
        // like the device, each event waits for its acknowledgement before the next is sent
        send("HBTA", "H1", "<HBTA msgid=\"H1\" msgtime=\"2011-09-04 00:00:01.000\"" + NS + "/>");
        // The CEDA and CODA events share tranid TL, which groups them into one transaction; D1 and
        // D2 do the same with TD.
        send("CEDA", "L1", ceda("L1", "TL"));
        Assert.assertEquals(awaitAck("L1"), "OK");
        send("CODA", "L2", coda("L2", "TL", "LOAD", "TEST0000003", "720",
                "<EndVesselPosition bay=\"34\" cell=\"2\" tier=\"84\"/>"));
        Assert.assertEquals(awaitAck("L2"), "OK");
        send("CEDA", "D1", ceda("D1", "TD"));
        Assert.assertEquals(awaitAck("D1"), "OK");
        send("CODA", "D2", coda("D2", "TD", "DISCHARGE", "TEST0000002", "150", ""));
        Assert.assertEquals(awaitAck("D2"), "OK");

        // The load message must carry the crane name, the container and the MatchMaker number as
        // its values.
        String load = awaitSent("vesselLoad");
        Assert.assertTrue(load.contains("eventChe : string = \"K32\"") && load.contains("\"TEST0000003\"")
                && load.contains("eventChe : string = \"720\"") && load.contains("\"340284\""), load);
        String discharge = awaitSent("vesselDischarge");
        Assert.assertTrue(discharge.contains("eventChe : string = \"K32\"") && discharge.contains("\"TEST0000002\"")
                && discharge.contains("eventChe : string = \"150\""), discharge);
        // Counted over all captured output: only the two completed transactions produce a sent
        // message.
        Assert.assertEquals(count(_sent.toString(), "sending bento message"), 2, _sent.toString());
        Assert.assertNull(ack("H1"), "a heartbeat is only logged");
    }

    @Test
    public void malformedAndBackToBackMessagesAreAnswered() throws Exception {
        // The Crane element is never closed, so the payload is not well-formed XML; an ACKA with
        // status ERROR is still expected.
        send("CODA", "M1", "<CODA msgid=\"M1\" tranid=\"TM\"" + NS + "><Crane name=\"K32\"></CODA>");
        Assert.assertEquals(awaitAck("M1"), "ERROR");

        // two messages in one TCP write: both are decoded and answered
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), _ocrPort);
        try {
            socket.getOutputStream().write(Bytes.concat(envelope("CEDA", "M2", ceda("M2", "TM2")),
                    envelope("CEDA", "M3", ceda("M3", "TM3"))));
            // A blocked read throws after 10 s instead of hanging the test.
            socket.setSoTimeout(10000);
            StringBuilder received = new StringBuilder();
            byte[] buffer = new byte[4096];
            // Reads until two OK statuses have arrived; a read of -1 (connection closed) fails the
            // assertion.
            while (count(received.toString(), "status=\"OK\"") < 2) {
                int read = socket.getInputStream().read(buffer);
                Assert.assertTrue(read > 0, "connection closed after " + received);
                received.append(new String(buffer, 0, read, StandardCharsets.US_ASCII));
            }
            Assert.assertTrue(received.indexOf("msgid=\"M2\"") >= 0 && received.indexOf("msgid=\"M3\"") >= 0,
                    received.toString());
        } finally {
            socket.close();
        }
    }

    @Test
    public void messageWithoutContentLengthDoesNotBlockTheNextOne() throws Exception {
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), _ocrPort);
        try {
            // These headers have no CONTENT-LENGTH. The pause lets the listener take them in
            // before N2 arrives, and the test passes once N2's reply shows up.
            String headers = "CEDA\r\nSITE:WUT\r\nVERSION:4.0.0\r\nMESSAGE-ID:N1\r\n\r\n";
            socket.getOutputStream().write((headers + ceda("N1", "TN1")).getBytes(StandardCharsets.US_ASCII));
            Thread.sleep(500);
            socket.getOutputStream().write(envelope("CEDA", "N2", ceda("N2", "TN2")));
            socket.setSoTimeout(10000);
            StringBuilder received = new StringBuilder();
            byte[] buffer = new byte[4096];
            while (received.indexOf("msgid=\"N2\"") < 0) {
                int read = socket.getInputStream().read(buffer);
                Assert.assertTrue(read > 0, "connection closed after " + received);
                received.append(new String(buffer, 0, read, StandardCharsets.US_ASCII));
            }
        } finally {
            socket.close();
        }
    }

    private void send(String inName, String inMsgId, String inPayload) {
        byte[] envelope = envelope(inName, inMsgId, inPayload);
        // The +4 skips the blank line "\r\n\r\n", so the header bytes end just after it and the
        // payload starts after it, as the builder wants them separately.
        int headerEnd = Bytes.indexOf(envelope, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII)) + 4;
        ApsEnvelope.Builder builder = ApsEnvelope.builder();
        builder.addMessageHeaders(Arrays.copyOfRange(envelope, 0, headerEnd));
        builder.addMessagePayload(IoBuffer.wrap(Arrays.copyOfRange(envelope, headerEnd, envelope.length)));
        _client.send(builder.build());
    }

    private static byte[] envelope(String inName, String inMsgId, String inPayload) {
        byte[] payload = inPayload.getBytes(StandardCharsets.US_ASCII);
        // CONTENT-LENGTH counts the US-ASCII bytes of the payload; for example, "<X/>" gives
        // CONTENT-LENGTH:4.
        String headers = inName + "\r\nSITE:WUT\r\nVERSION:4.0.0\r\nMESSAGE-ID:" + inMsgId
                + "\r\nCONTENT-LENGTH:" + payload.length + "\r\n\r\n";
        return Bytes.concat(headers.getBytes(StandardCharsets.US_ASCII), payload);
    }

    private static String ceda(String inMsgId, String inTranId) {
        // Crane, spreader and time are fixed; only msgid and tranid vary.
        return "<CEDA msgid=\"" + inMsgId + "\" msgtime=\"2011-09-04 00:01:00.000\" tranid=\"" + inTranId + "\"" + NS + ">"
                + "<Crane name=\"K32\"/><Spreader name=\"SEASIDE\" area=\"MAIN\"><State twistlock=\"LOCKED\" landed=\"true\""
                + " size=\"SINGLE20\" weight=\"0\"/></Spreader></CEDA>";
    }

    private static String coda(String inMsgId, String inTranId, String inMoveType, String inContainer, String inChe,
                               String inVesselPosition) {
        // inChe becomes the MatchMaker number, and inVesselPosition is placed inside Container
        // (empty for a discharge).
        return "<CODA msgid=\"" + inMsgId + "\" msgtime=\"2011-09-04 00:01:42.361\" tranid=\"" + inTranId + "\"" + NS + ">"
                + "<Crane name=\"K32\"/><VesselVoyage vessel=\"VESSEL1\" voyage=\"VESSEL1\"/>"
                + "<Move starttime=\"2011-09-04 00:00:57.000\" endtime=\"2011-09-04 00:01:40.000\" movetype=\"" + inMoveType + "\""
                + " spreadersize=\"SINGLE20\"/>"
                + "<Spreader name=\"SEASIDE\" area=\"MAIN\" weight=\"0\">"
                + "<Container length=\"20\" spreaderPosition=\"SINGLE\" number=\"" + inContainer + "\" scan=\"FULL_READ\""
                + " expected=\"EXACT_MATCH\" confidence=\"90\" scantime=\"2011-09-04 00:01:05.000\">" + inVesselPosition
                + "</Container>"
                + "<MatchMaker twistlock=\"LOCKED\" direction=\"RIGHT\" number=\"" + inChe + "\" scan=\"FULL_READ\""
                + " expected=\"EXACT_MATCH\" confidence=\"100\" scantime=\"2011-09-04 00:00:57.000\"/>"
                + "</Spreader></CODA>";
    }

    /**
     * Looks only at the first ACKA match in each reply and returns null while no reply for this
     * msgid has arrived.
     */
    private String ack(String inMsgId) {
        for (String reply : _replies) {
            Matcher matcher = ACKA.matcher(reply);
            if (matcher.find()) {
                String msgId = matcher.group(1) != null ? matcher.group(1) : matcher.group(4);
                if (inMsgId.equals(msgId)) {
                    return matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
                }
            }
        }
        return null;
    }

    /**
     * Polls every 50 ms for up to 10 s, then makes one last lookup, so a timeout returns null and
     * the caller's assertEquals fails.
     */
    private String awaitAck(String inMsgId) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (ack(inMsgId) == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        return ack(inMsgId);
    }

    /**
     * The Bento message of the given event type that went to the planning server (20010 EcEvent, as logged).
     */
    private String awaitSent(String inEventType) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < deadline) {
            // Each piece is the log text after one marker, up to the next one; the first piece
            // that names the event type is returned.
            for (String message : _sent.toString().split(Pattern.quote("...sending bento message"))) {
                if (message.contains("eventType : string = \"" + inEventType + "\"")) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        Assert.fail("no " + inEventType + " sent:\n" + _sent);
        // Assert.fail always throws; this return only satisfies the method's return type.
        return null;
    }

    private static int count(String inText, String inPart) {
        // The -1 limit keeps trailing empty strings, so the number of pieces minus one is the
        // number of occurrences; for example, "a,b," split on "," gives 3 pieces, so the count is
        // 2.
        return inText.split(Pattern.quote(inPart), -1).length - 1;
    }
}
