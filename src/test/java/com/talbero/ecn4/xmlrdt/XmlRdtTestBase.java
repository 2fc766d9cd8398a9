package com.talbero.ecn4.xmlrdt;

import java.io.StringReader;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtClient;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtEnvelope;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import org.apache.commons.lang.ArrayUtils;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Drives the started program the way a radio terminal does: one XmlRdtClient connection over TCP, one request at a
 * time, the answer read back as XML.
 */
public abstract class XmlRdtTestBase extends Ecn4StartedTestBase {

    private XmlRdtClient _client;
    private final BlockingQueue<String> _received = new LinkedBlockingQueue<String>();
    private final BlockingQueue<String> _pushed = new LinkedBlockingQueue<String>();

    @AfterClass(alwaysRun = true)
    public void closeClient() {
        if (_client != null) {
            _client.close();
        }
    }

    /**
     * Sends one message and returns the server's answer to it (pushes in between are kept for receivePush).
     */
    @NotNull
    protected Document send(@NotNull String inXml) throws Exception {
        // The connection opens on the first send and is reused by every later request in the
        // class; closeClient closes it.
        if (_client == null) {
            _client = new XmlRdtClient(new XmlRdtClient.ResponseProcessor() {
                @Override
                public void messageReceived(@NotNull XmlRdtEnvelope inReceivedMessage) {
                    String message = inReceivedMessage.getMessage();
                    // answers carry ack='Y', pushes ack='N'
                    (message.contains("ack=\"N\"") ? _pushed : _received).add(message);
                }

                @Override
                public void exceptionCaught(@NotNull Throwable inCause) {
                    // Errors are only logged here; a dropped connection shows up as send failing
                    // after its 30 second wait.
                    LOGGER.error("XML-RDT client", inCause);
                }
            });
            _client.connect(InetAddress.getByName("localhost"), _xmlRdtPort);
        }
        // Clearing both queues drops late answers and pushes from earlier requests, so the answer
        // taken below belongs to this request; a push that arrived before this call never reaches
        // receivePush.
        _received.clear();
        _pushed.clear();
        XmlRdtEnvelope envelope = new XmlRdtEnvelope();
        envelope.setMessage(inXml);
        _client.send(envelope);
        // A missing answer after 30 seconds fails the test, naming the request that went
        // unanswered.
        String answer = _received.poll(30, TimeUnit.SECONDS);
        Assert.assertNotNull(answer, "no answer to " + inXml);
        LOGGER.info("answer: " + answer);
        return parse(answer);
    }

    /**
     * Waits for the next message the server pushes on this connection.
     */
    @NotNull
    protected Document receivePush(long inSeconds) throws Exception {
        // Only sees pushes that arrived after the latest send, because send empties this queue.
        String message = _pushed.poll(inSeconds, TimeUnit.SECONDS);
        Assert.assertNotNull(message, "nothing pushed");
        LOGGER.info("pushed: " + message);
        return parse(message);
    }

    @NotNull
    protected static Document parse(@NotNull String inXml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(inXml)));
    }

    @NotNull
    protected static String xpath(@NotNull Document inDocument, @NotNull String inXpath) throws Exception {
        // A path that matches nothing gives "" rather than null, since the result is an XPath
        // string.
        return (String) XPathFactory.newInstance().newXPath().evaluate(inXpath, inDocument, XPathConstants.STRING);
    }

    /**
     * The id of the error the answer reports: errmsg for a refused command, displayMsg for a refused step.
     */
    @NotNull
    protected static String messageId(@NotNull Document inDocument) throws Exception {
        String errorId = xpath(inDocument, "//errmsg/@msgID");
        // A missing errmsg gives "" (see xpath), so the displayMsg id is used then, and "" if
        // neither is present.
        return errorId.isEmpty() ? xpath(inDocument, "//displayMsg/@msgID") : errorId;
    }

    protected static void assertForm(@NotNull Document inDocument, @NotNull String inFormId) throws Exception {
        // The errmsg text becomes the failure message, so a refused command shows why the form
        // differs.
        Assert.assertEquals(xpath(inDocument, "/message/@formId"), inFormId, xpath(inDocument, "//errmsg"));
    }

    protected WorkInstruction wi(long inKey) {
        return DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inKey, context());
    }

    protected Container container(String inEqid) {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get(inEqid), context());
    }

    /**
     * The planning server plans a move of container inContainerKey to inSlot: a copy of work instruction inTemplateKey and
     * its work execution under inKey, with the given fields changed as well.
     */
    protected void planningServerPlansMove(long inTemplateKey, long inKey, long inContainerKey, @NotNull String inSlot,
                                           @NotNull Object... inFieldsAndValues) throws Exception {
        planningServerInsert(WorkExecution.class, wi(inTemplateKey).getWorkExecution(), inKey);
        // Alternating field and value pairs; inFieldsAndValues is appended after them, so it must
        // alternate the same way. Both container keys get inContainerKey.
        Object[] fields = {XpsObjectSharedBizMetafield.ENTITY_NAME, String.valueOf(inKey), WorkInstructionBizMetafield.TBD_GKEY, 0L,
                           WorkInstructionBizMetafield.TBD_PKEY, 0L, WorkInstructionBizMetafield.CONTAINER_GKEY, inContainerKey,
                           WorkInstructionBizMetafield.CONTAINER_PKEY, inContainerKey, WorkInstructionBizMetafield.LOC_SLOT, inSlot};
        planningServerInsert(WorkInstruction.class, wi(inTemplateKey), inKey, ArrayUtils.addAll(fields, inFieldsAndValues));
        // Returns only once the new instruction and its work execution can be read back through
        // wi(inKey).
        waitFor(() -> wi(inKey) != null && wi(inKey).getWorkExecution() != null);
    }
}
