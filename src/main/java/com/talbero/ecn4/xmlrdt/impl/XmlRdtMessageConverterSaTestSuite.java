/*
 * Tests that XmlRdtMessageConverter turns XML RDT messages into state transition ids. It should
 * return null for a null message or one that lacks required content, and a specific transition id
 * otherwise. testConvert makes one converter and hands it to each helper in a fixed order. Each
 * helper builds messages with XmlRdtMessage.create from inline XML strings and checks the
 * converted result, so every expectation must hold for a converter that has already handled the
 * earlier messages.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.xmlrdt.states.Ecn4StateTransitionIds;
import com.talbero.ecn4.xmlrdt.states.StateTransitionId;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * The class-level group tag puts every public test method of this suite into the TestNG group
 * "xmlrdt2".
 */
@Test(groups = "xmlrdt2")
public class XmlRdtMessageConverterSaTestSuite extends Ecn4TestCase {
    @Test
    public void testConvert() {
        final XmlRdtMessageConverter converter = new XmlRdtMessageConverter();

        // A null message must give a null transition rather than an exception.
        StateTransitionId event = converter.convert(null);
        assertNull(event);

        // All helpers share the converter created above, so a later helper runs after every
        // message sent by the earlier ones.
        assertLogin(converter);
        assertLogout(converter);
        assertBecomeAvailable(converter);
        assertJobListRequest(converter);
        assertJobSelection(converter);
        assertJobCompletion(converter);
    }

    private void assertLogin(@NotNull XmlRdtMessageConverter inXmlRdtMessageConverter) {
        // A type 2632 message with a formId but no che element is expected to give no transition.
        StateTransitionId event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='9'></message>"));
        assertNull(event);

        // A che element without a user child is still not enough to produce a transition.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2632' formId='FORM_LOGIN' MSID='9'>" +
                "  <che SPOS='T' CHID='720'/>" +
                "</message>"));
        assertNull(event);

        // Adding a user element with AVAL='L' under che, with no formId on the message, is
        // expected to yield LOGIN.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2632' MSID='9'>" +
                "  <che SPOS='T' CHID='720'>" +
                "    <user AVAL='L' PGRM='CHE' LOGN='1234'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.LOGIN, event);
    }

    private void assertLogout(@NotNull XmlRdtMessageConverter inXmlRdtMessageConverter) {
        // AVAL='X' is expected to give LOGOFF even without the PGRM and LOGN attributes used in
        // the login case.
        StateTransitionId event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2632' MSID='9'>" +
                "  <che SPOS='T' CHID='720'>" +
                "    <user AVAL='X'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.LOGOFF, event);
    }

    private void assertBecomeAvailable(XmlRdtMessageConverter inXmlRdtMessageConverter) {
        // AVAL='A' is the value the test expects to map to BECOME_AVAILABLE.
        StateTransitionId event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2632' MSID='9'>" +
                "  <che SPOS='T' CHID='720'>" +
                "    <user AVAL='A'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.BECOME_AVAILABLE, event);
    }

    private void assertJobListRequest(@NotNull XmlRdtMessageConverter inXmlRdtMessageConverter) {
        // A self-closing type 2724 message with no che child is expected to give null.
        StateTransitionId event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2724' MSID='9'/>"));
        assertNull(event);

        // A 2724 message needs only a che element, here with the non-numeric CHID 'ABCD', to give
        // SHOW_JOBS; no action or user is present.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2724' MSID='9'>" +
                "  <che CHID='ABCD'/>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.SHOW_JOBS, event);
    }

    private void assertJobSelection(@NotNull XmlRdtMessageConverter inXmlRdtMessageConverter) {
        // For type 2630, a che without an action attribute or container child is expected to give
        // null.
        StateTransitionId event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2630' MSID='9'>" +
                "  <che CHID='720'/>" +
                "</message>"));
        assertNull(event);

        // Adding action='A' and a container child is expected to give DISPATCH.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2630' MSID='9'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID = 'TEST0000001'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.DISPATCH, event);

        // Type 2635 repeats the 2630 pair with the same expectations: null without action and
        // container, DISPATCH with them.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2635' MSID='9'>" +
                "  <che CHID='720'/>" +
                "</message>"));
        assertNull(event);

        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2635' MSID='9'>" +
                "  <che CHID='720' action='A'>" +
                "    <container EQID = 'TEST0000001'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.DISPATCH, event);
    }

    private void assertJobCompletion(@NotNull XmlRdtMessageConverter inXmlRdtMessageConverter) {
        // action='C' with formId FORM_DISPATCH is expected to give COMPLETE.
        StateTransitionId event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2630' MSID='9' formId='FORM_DISPATCH'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID = 'TEST0000001'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.COMPLETE, event);

        // With FORM_REHANDLE, a position child inside the container and a newline after it, the
        // result is still expected to be COMPLETE.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2630' MSID='9' formId='FORM_REHANDLE'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID = 'TEST0000001'>" +
                "      <position PPOS='M27F05.B'/>" +
                "    </container>" + "\n" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.COMPLETE, event);

        // The two completion cases are repeated for type 2635 with the same expected result.
        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2635' MSID='9' formId='FORM_DISPATCH'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID = 'TEST0000001'/>" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.COMPLETE, event);

        event = inXmlRdtMessageConverter.convert(XmlRdtMessage.create("<message type='2635' MSID='9' formId='FORM_REHANDLE'>" +
                "  <che CHID='720' action='C'>" +
                "    <container EQID = 'TEST0000001'>" +
                "      <position PPOS='M27F05.B'/>" +
                "    </container>" + "\n" +
                "  </che>" +
                "</message>"));
        assertNotNull(event);
        assertEquals(Ecn4StateTransitionIds.COMPLETE, event);
    }
}
