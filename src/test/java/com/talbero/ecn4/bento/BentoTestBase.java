/*
 * Gives the Bento tests two ways into the started program. send() opens a fresh TCP connection per
 * request, writes one encoded frame and reads one answer frame back. rdt() uses a single XML-RDT
 * connection, opened on first use, whose incoming messages all land in one queue. rdt() empties
 * that queue before sending, but send() does not, so forms pushed to the terminal because of a
 * Bento request wait there for rdtReceive(). read(), che() and byKey() look objects up in the
 * model so tests can check what the requests changed.
 */
package com.talbero.ecn4.bento;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtClient;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtEnvelope;
import com.talbero.xpscache.SharedMessageIds;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Drives the started program's Bento server the way the planning server does: one frame (int32 body length,
 * int32 message id, node bytes) per request on a TCP connection, one frame back. Drivers' terminals are one
 * XML-RDT connection (XmlRdtClient) that also receives what the server pushes.
 */
public abstract class BentoTestBase extends Ecn4StartedTestBase {

    /**
     * Created on the first rdt() call and closed after the class; null until then.
     */
    private XmlRdtClient _rdtClient;
    /**
     * Filled by the client's callback with every message received, in arrival order, and polled by
     * rdtReceive.
     */
    private final BlockingQueue<String> _rdtReceived = new LinkedBlockingQueue<String>();

    @AfterClass(alwaysRun = true)
    public void closeRdtClient() {
        if (_rdtClient != null) {
            _rdtClient.close();
        }
    }

    /**
     * Sends one XML-RDT message and returns the next message the server sends on the terminal connection.
     */
    @NotNull
    protected Document rdt(@NotNull String inXml) throws Exception {
        if (_rdtClient == null) {
            _rdtClient = new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
                @Override
                public void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage) {
                    _rdtReceived.add(inReceivedMessage.getMessage());
                }

                @Override
                public void exceptionCaught(@NotNull Throwable inCause) {
                    LOGGER.error("XML-RDT client", inCause);
                }
            });
            _rdtClient.connect(InetAddress.getByName("localhost"), _xmlRdtPort);
        }
        // Drops messages left over from before this send so the reply returned is the next one
        // after it; a push not yet read is discarded too.
        _rdtReceived.clear();
        XmlRdtEnvelope envelope = new XmlRdtEnvelope();
        envelope.setMessage(inXml);
        _rdtClient.send(envelope);
        return rdtReceive(30);
    }

    /**
     * Waits for the next message the server sends on the terminal connection.
     */
    @NotNull
    protected Document rdtReceive(long inSeconds) throws Exception {
        String message = _rdtReceived.poll(inSeconds, TimeUnit.SECONDS);
        // poll returns null on timeout, which fails the test here instead of failing later in the
        // parser.
        Assert.assertNotNull(message, "nothing received on the terminal connection");
        LOGGER.info("terminal received: " + message);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(message)));
    }

    /**
     * Logs the driver 1234 in on the CHE and makes the CHE available (working).
     */
    protected void logInAvailable(@NotNull String inChe) throws Exception {
        rdt("<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='" + inChe
            + "'><user AVAL='L' PGRM='CHE' LOGN='1234'><pool name='UNASSIGNED'/></user></che></message>");
        // Sent after the login form; the check below expects the answer to this second message to
        // be FORM_IDLE, and shows the form's errmsg text if not.
        Document available = rdt("<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'><che CHID='" + inChe
                                 + "'><user AVAL='A' PGRM='CHE' LOGN='1234'/></che></message>");
        Assert.assertEquals(xpath(available, "/message/@formId"), "FORM_IDLE", xpath(available, "//errmsg"));
    }

    @NotNull
    protected static String xpath(@NotNull Document inDocument, @NotNull String inXpath) throws Exception {
        // Evaluated as a string, so a path that matches nothing yields an empty string rather than
        // null.
        return (String) XPathFactory.newInstance().newXPath().evaluate(inXpath, inDocument, XPathConstants.STRING);
    }

    /**
     * Sends one request node under the message id and returns the answer node.
     */
    @NotNull
    protected BentoNode send(int inMessageId, @NotNull BentoNode inRequest) throws Exception {
        Message request = new Message(inMessageId);
        // The node is written into the Message, which is then serialised with the shared id mapper
        // into a byte frame, so both send overloads go through the same socket exchange.
        inRequest.writeToStream(request);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        request.send(new DataOutputStream(frame), SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);
        return send(inMessageId, frame.toByteArray());
    }

    /**
     * Sends the bytes as they are and returns the answer node.
     */
    @NotNull
    protected BentoNode send(int inMessageId, @NotNull byte[] inFrame) throws Exception {
        // One connection per request, closed in the finally block whether or not an answer
        // arrives.
        Socket socket = new Socket("localhost", _bentoPort);
        try {
            // Bounds the read below to 60 seconds; without it a server that never answers would
            // hang the test.
            socket.setSoTimeout(60000);
            socket.getOutputStream().write(inFrame);
            socket.getOutputStream().flush();
            Message response = new Message();
            response.receive(new DataInputStream(socket.getInputStream()), SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);
            BentoNode answer = new BentoNode();
            answer.readFromStream(response);
            LOGGER.info("answer to " + inMessageId + ": " + answer);
            return answer;
        } finally {
            socket.close();
        }
    }

    /**
     * Reads a value from the model inside a read action.
     */
    @Nullable
    protected <T> T read(@NotNull final Function<IEcn4Context, T> inReader) {
        ActionResult<T> result = new AbstractReadAction<T>(context()) {
            @Override
            protected void run(ActionResult<T> inResult) {
                inResult.setResultValue(inReader.apply(context()));
            }
        }.execute();
        // Checked before the value is taken so a failure recorded inside the action is raised in
        // the test.
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    @NotNull
    protected Che che(@NotNull String inChe) {
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), context());
        Assert.assertNotNull(che, inChe);
        return che;
    }

    @Nullable
    protected <U extends IDomainObject> U byKey(@NotNull Class<U> inClass, long inKey) {
        return DomainObjectHandlerTestUtil.getDomainObjectByKey(inClass, inKey, context());
    }
}
