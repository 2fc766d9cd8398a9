/*
 * Exercises AbstractXmlRdtCommand through a minimal subclass whose internalExecute returns a
 * document with an empty root element. The tests build raw message strings, which
 * XmlRdtMessage.create parses inside the subclass constructor. They check that the command's
 * accessors report the same type, type enum and form id as the parsed message, and that the che
 * element is read. A message without a type attribute must be rejected.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.util.XmlTree;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The tests for testing general parsing of MSGs that support a form ID.
 *
 */
@SuppressWarnings({"ProhibitedExceptionDeclared"})
@Test(groups = "xmlrdt")
public class AbstractXmlRdtCommandSaTestSuite extends Ecn4TestCase {

    @Test
    public void testParseValidMessage() {
        final Ecn4Context context = createEcn4Context();

        final String msgType1 = "2724";
        final String formId1 = "FORM_LOGIN";
        final String content1 = "<che CHID='720' action='C'/>";
        final String msg1 =
                "<message type='" + msgType1 + "' " +
                        "formId='" + formId1 + "' " +
                        "MSID='4'>" +
                        content1 +
                        "</message>";
        // Message 1 carries type 2724, formId FORM_LOGIN and a che element with CHID 720. The
        // accessors must return these values, and the che id must equal CheNaturalKey.get("720").
        final AbstractXmlRdtCommand command1 = new TestXmlRdtCommand(msg1, context);

        assertEquals(msgType1, command1.getMessageType());
        assertEquals(XmlRdtMessageType.TYPE_2724, command1.getMessageTypeEnum());
        assertEquals(formId1, command1.getFormId());
        assertEquals(command1.getXmlRdtMessage().getMessageType(), command1.getMessageType());
        assertEquals(command1.getXmlRdtMessage().getMessageTypeEnum(), command1.getMessageTypeEnum());
        assertEquals(command1.getXmlRdtMessage().getFormId(), command1.getFormId());

        final XmlRdtMessage xmlRdtMessage = command1.getXmlRdtMessage();
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        assertEquals(CheNaturalKey.get("720"), xmlRdtChe.getCheId());

        // TestXmlRdtCommand's internalExecute does not throw, so execute returns its root-only
        // tree rather than an error document; the test only checks that some tree comes back.
        final XmlTree xmlTree = command1.execute();
        assertNotNull(xmlTree);


        final String msgType2 = "2724";
        final String formId2 = null;
        final String content2 = "<che CHID='720' action='C'/>";
        final String msg2 =
                "<message " +
                        "type='" + msgType2 + "' " +
                        "MSID='4'>" +
                        content2 +
                        "</message>";
        // Message 2 omits formId, so getFormId is expected to return null, the value held in
        // formId2.
        final AbstractXmlRdtCommand command2 = new TestXmlRdtCommand(msg2, context);

        assertEquals(msgType2, command2.getMessageType());
        assertEquals(XmlRdtMessageType.TYPE_2724, command2.getMessageTypeEnum());
        assertEquals(formId2, command2.getFormId());
        assertEquals(command2.getXmlRdtMessage().getMessageType(), command2.getMessageType());
        assertEquals(command2.getXmlRdtMessage().getMessageTypeEnum(), command2.getMessageTypeEnum());
        assertEquals(command2.getXmlRdtMessage().getFormId(), command2.getFormId());
    }

    @Test
    public void testParseInvalidMessage() {
        final Ecn4Context context = createEcn4Context();

        try {
            final String content2 = "<che CHID='720' action='C'/>";
            final String msg2 =
                    "<message " +
                            "MSID='4'>" +
                            content2 +
                            "</message>";
            // The constructor calls XmlRdtMessage.create, so a missing type attribute is expected
            // to fail there with an IllegalArgumentException whose cause holds the validation
            // text. Reaching fail means the message was accepted.
            new TestXmlRdtCommand(msg2, context);
            fail("should not accept message without type");
        } catch (IllegalArgumentException iae) {
            assertContains("Attribute 'type' must appear on element 'message'.", iae.getCause().getMessage());
        }
    }

    // Minimal concrete command for these tests; it passes the parsed message to the base
    // constructor and ignores it when building its result.
    private static final class TestXmlRdtCommand extends AbstractXmlRdtCommand {

        private TestXmlRdtCommand(@NotNull final String inMessage, @NotNull final IEcn4Context inContext) {
            super(XmlRdtMessage.create(inMessage), inContext);
        }

        @Override
        @NotNull
        public XmlTree internalExecute() {
            final Document xmlDocument = new Document(new Element("root"));
            return new XmlTree(xmlDocument);
        }
    }
}
