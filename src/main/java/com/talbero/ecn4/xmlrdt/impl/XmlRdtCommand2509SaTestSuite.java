/*
 * Checks that a 2509 message with MSID 10 yields a 1509 acknowledgement carrying MSID 10 and ack
 * Y. It also checks that newInstance refuses a message of another type by returning null.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.util.XmlTree;

import java.io.IOException;

import org.jdom.JDOMException;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * XmlRDT-2509, Message used to inform status of CHE
 *
 */
@Test(groups = "xmlrdt2")
public class XmlRdtCommand2509SaTestSuite extends Ecn4TestCase {

    @Test
    public void testExecute() throws IOException, SAXException, JDOMException {
        Ecn4Context context = createEcn4Context();
        String expectedMessageOutputString = "<message type='1509' MSID='10' ack='Y' />";

        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create("<message MSID='10' type='2509'/>");
        XmlRdtCommand2509 command = (XmlRdtCommand2509) XmlRdtCommand2509.newInstance(xmlRdtMessage, context);
        assertNotNull(command);

        // execute is the public entry point inherited from the base class, rather than
        // internalExecute.
        XmlTree outputXmlTree = command.execute();
        assertNotNull(outputXmlTree);

        String outputMessageString = outputXmlTree.getTreeString();
        // Compared with assertXmlSimilar rather than plain string equality, so the differing
        // attribute order in the expected string does not fail the test.
        assertXmlSimilar(expectedMessageOutputString, outputMessageString);


        // Type 2724 serves only as a type other than 2509.
        XmlRdtMessage xmlRdtMessage1 = XmlRdtMessage.create("<message MSID='10' type='2724'/>");
        assertNull("should not accept command with wrong message type in message", XmlRdtCommand2509.newInstance(xmlRdtMessage1, context));
    }
}
