/*
 * Exercises XmlRdtMessage.create, which turns an XML string into a message object. The message
 * holds a che, and the che holds containers, a user with an optional pool, and positions with
 * cartesian or geodetic data. Each test builds a literal document, parses it, then walks the
 * getters down that tree, comparing raw attribute strings and the enums they map to. Rejections
 * arrive as IllegalArgumentException, with the schema's error text in its cause or in its own
 * message. Some tests set the validation property to "false" or "true", and the tests that expect
 * schema errors pass only when validation is on at the moment they run.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.CheNaturalKey;

import java.io.IOException;
import java.util.List;

import org.jdom.Element;
import org.jdom.Namespace;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Parser tests for XmlRdtMessage.create. Each message type that shares a layout is checked twice:
 * 2630, and 2635 in the tests ending "2635". Several tests change the JVM-wide system property
 * com.talbero.ecn4.xmlrdt.VALIDATE, and it stays set for any test that runs afterwards in the same
 * JVM.
 */
@Test(groups = {"xmlrdt2"})
public class XmlRdtMessageSaTestSuite extends Ecn4TestCase {
    // Parses a full 2630 message with one che, one container and a position nested inside that
    // container, then checks two rejections. In each rejection block, fail sits inside the try:
    // fail throws an AssertionError that the IllegalArgumentException catch does not stop, so a
    // document that parses without error ends the test.
    @Test
    public void testMessage() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2630' MSID='12341234'>" //
                                          + "  <che CHID='RS001' action='C' SPOS='T'>" //
                                          + "    <container EQID='MPS2M00006' JPOS='AFT' >" + "      <position PPOS='331A05.A'/>\n" + "    </container>\n" + "   </che>"  //
                                          + "</message>";
        // create takes the whole document as one string; the root attributes type and MSID come
        // back through getMessageType and getMessageId, and the type text is also mapped to an
        // enum, so "2630" gives TYPE_2630.
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        assertEquals("2630", xmlRdtMessage.getMessageType());
        assertEquals(XmlRdtMessageType.TYPE_2630, xmlRdtMessage.getMessageTypeEnum());
        assertEquals("12341234", xmlRdtMessage.getMessageId());

        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        assertEquals("T", xmlRdtChe.getSpreaderPosition());
        // getCheId is compared with the key that CheNaturalKey.get builds from "RS001", not with
        // the raw string, so this check relies on that key type's equals.
        assertEquals(CheNaturalKey.get("RS001"), xmlRdtChe.getCheId());
        assertEquals("C", xmlRdtChe.getAction());
        // The raw action "C" and its enum COMPLETE are both available, so callers can use either
        // form.
        assertEquals(XmlRdtActionType.COMPLETE, xmlRdtChe.getActionEnum());
        final List<XmlRdtContainer> xmlRdtContainers = xmlRdtChe.getContainers();
        // The container element also carries a nested position element, but only the container's
        // EQID and JPOS are checked; index 0 would throw IndexOutOfBoundsException if no container
        // had been parsed.
        final XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        assertNotNull(xmlRdtContainer);
        assertEquals("MPS2M00006", xmlRdtContainer.getEquipmentId());
        assertEquals("AFT", xmlRdtContainer.getJobPositionOnSpread());

        // test failure due to missing message type
        try
        {
            // testMessageWithoutTypeAttributeValidationDisabled shows that this same string is
            // accepted when validation is off, so this rejection comes from schema validation and
            // needs it to be on.
            String message = "<message MSID='4'/>";
            XmlRdtMessage.create(message);
            fail("should not accept missing message type");
        }
        catch (IllegalArgumentException iae)
        {
            // The schema text is read through getCause, so create wraps the underlying parse
            // error; a missing cause would throw NullPointerException here and still fail the
            // test.
            assertContains("Attribute 'type' must appear on element 'message'", iae.getCause().getMessage());
        }

        // test failure due to missing MSID
        try
        {
            // Here type is present and MSID is missing, and the schema reports that as a missing
            // attribute on the message element in the same way.
            String message = "<message type='2630'/>";
            XmlRdtMessage.create(message);
            fail("should not accept missing message id");
        }
        catch (IllegalArgumentException iae)
        {
            assertContains("Attribute 'MSID' must appear on element 'message'", iae.getCause().getMessage());
        }
    }

    // Repeats testMessage for type 2635, with an empty container element and action 'S'; only the
    // raw "S" is asserted for the action, and no enum is checked.
    @Test
    public void testMessage2635() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2635' MSID='12341234'>" //
                                          + "  <che CHID='RS001' action='S' SPOS='T'  >" //
                                          + "    <container EQID='MPS2M00006' JPOS='AFT'  />" //
                                          + "   </che>" //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        assertEquals("2635", xmlRdtMessage.getMessageType());
        assertEquals(XmlRdtMessageType.TYPE_2635, xmlRdtMessage.getMessageTypeEnum());
        assertEquals("12341234", xmlRdtMessage.getMessageId());

        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        assertEquals("T", xmlRdtChe.getSpreaderPosition());
        assertEquals(CheNaturalKey.get("RS001"), xmlRdtChe.getCheId());
        assertEquals("S", xmlRdtChe.getAction());
        final List<XmlRdtContainer> xmlRdtContainers = xmlRdtChe.getContainers();
        final XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        assertNotNull(xmlRdtContainer);
        assertEquals("MPS2M00006", xmlRdtContainer.getEquipmentId());
        assertEquals("AFT", xmlRdtContainer.getJobPositionOnSpread());

        // test failure due to missing message type
        try
        {
            // Same missing-type document as in testMessage; the rejection does not depend on which
            // type the other tests in this method use.
            String message = "<message MSID='4'/>";
            XmlRdtMessage.create(message);
            fail("should not accept missing message type");
        }
        catch (IllegalArgumentException iae)
        {
            assertContains("Attribute 'type' must appear on element 'message'", iae.getCause().getMessage());
        }

        // test failure due to missing MSID
        try
        {
            // The missing-MSID case is rebuilt with type 2635 so that the same rule is shown to
            // hold for this type.
            String message = "<message type='2635'/>";
            XmlRdtMessage.create(message);
            fail("should not accept missing message id");
        }
        catch (IllegalArgumentException iae)
        {
            assertContains("Attribute 'MSID' must appear on element 'message'", iae.getCause().getMessage());
        }
    }

    // A che with no child elements: getContainers returns an empty list rather than null, while
    // getUser and getJobList return null. Callers can iterate containers directly but must
    // null-check the user and the job list.
    @Test
    public void testChe() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2630' MSID='12341234'>" //
                                          + "  <che CHID='RS005' action='A' SPOS='2' /></message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        assertNotNull(xmlRdtMessage);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        assertEquals("2", xmlRdtChe.getSpreaderPosition());
        assertEquals("A", xmlRdtChe.getAction());
        // The action code "A" maps to ACCEPT.
        assertEquals(XmlRdtActionType.ACCEPT, xmlRdtChe.getActionEnum());
        assertEquals(CheNaturalKey.get("RS005"), xmlRdtChe.getCheId());
        assertNull(xmlRdtChe.getUser());
        final List<XmlRdtContainer> containers = xmlRdtChe.getContainers();
        assertTrue(containers.isEmpty());
        assertNull(xmlRdtChe.getJobList());
    }

    // The same empty-che rules as testChe, checked for type 2635.
    @Test
    public void testChe2635() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2635' MSID='12341234'>" //
                                          + "  <che CHID='RS005' action='A' SPOS='2' /></message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        assertNotNull(xmlRdtMessage);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        assertEquals("2", xmlRdtChe.getSpreaderPosition());
        assertEquals("A", xmlRdtChe.getAction());
        assertEquals(XmlRdtActionType.ACCEPT, xmlRdtChe.getActionEnum());
        assertEquals(CheNaturalKey.get("RS005"), xmlRdtChe.getCheId());
        assertNull(xmlRdtChe.getUser());
        final List<XmlRdtContainer> containers = xmlRdtChe.getContainers();
        assertTrue(containers.isEmpty());
        assertNull(xmlRdtChe.getJobList());
    }

    // This che has no action attribute; the test reads only containers, so a missing action does
    // not stop containers from being parsed.
    @Test
    public void testContainer() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2630' MSID='5555555'>" //
                                          + "  <che CHID='RS001' SPOS='T' >" //
                                          + "    <container EQID='MPS2M00006' JPOS='AFT'  />" //
                                          + "   </che>" //
                                          + "</message>";

        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        final List<XmlRdtContainer> xmlRdtContainers = xmlRdtChe.getContainers();
        final XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        assertNotNull(xmlRdtContainer);
        assertEquals("MPS2M00006", xmlRdtContainer.getEquipmentId());
        assertEquals("AFT", xmlRdtContainer.getJobPositionOnSpread());
    }

    // The same container parsing as testContainer, for type 2635.
    @Test
    public void testContainer2635() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2635' MSID='5555555'>" //
                                          + "  <che CHID='RS001' SPOS='T' >" //
                                          + "    <container EQID='MPS2M00006' JPOS='AFT'  />" //
                                          + "   </che>" //
                                          + "</message>";

        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        final List<XmlRdtContainer> xmlRdtContainers = xmlRdtChe.getContainers();
        final XmlRdtContainer xmlRdtContainer = xmlRdtContainers.get(0);
        assertNotNull(xmlRdtContainer);
        assertEquals("MPS2M00006", xmlRdtContainer.getEquipmentId());
        assertEquals("AFT", xmlRdtContainer.getJobPositionOnSpread());
    }

    // Two containers with JPOS FWD and AFT; the list keeps document order, so index 0 is
    // MPS2M00006/FWD and index 1 is MPS2M00007/AFT.
    @Test
    public void testMultipleContainers() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2630' MSID='5555555'>" //
                                          + "  <che CHID='RS001' SPOS='T' >" //
                                          + "    <container EQID='MPS2M00006' JPOS='FWD'  />" //
                                          + "     <container EQID='MPS2M00007' JPOS='AFT'  />" //
                                          + "   </che>" //
                                          + "</message>";

        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        final List<XmlRdtContainer> xmlRdtContainers = xmlRdtChe.getContainers();
        // Only non-emptiness is asserted; if a single container were parsed, get(1) below would
        // throw IndexOutOfBoundsException, which also fails the test.
        assertFalse(xmlRdtContainers.isEmpty());
        final XmlRdtContainer firstContainer = xmlRdtContainers.get(0);
        assertNotNull(firstContainer);
        assertEquals("MPS2M00006", firstContainer.getEquipmentId());
        assertEquals("FWD", firstContainer.getJobPositionOnSpread());

        final XmlRdtContainer secondContainer = xmlRdtContainers.get(1);
        assertNotNull(secondContainer);
        assertEquals("MPS2M00007", secondContainer.getEquipmentId());
        assertEquals("AFT", secondContainer.getJobPositionOnSpread());
    }

    // The same two-container ordering as testMultipleContainers, for type 2635.
    @Test
    public void testMultipleContainers2635() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message type='2635' MSID='5555555'>" //
                                          + "  <che CHID='RS001' SPOS='T' >" //
                                          + "    <container EQID='MPS2M00006' JPOS='FWD'  />" //
                                          + "     <container EQID='MPS2M00007' JPOS='AFT'  />" //
                                          + "   </che>" //
                                          + "</message>";

        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        final List<XmlRdtContainer> xmlRdtContainers = xmlRdtChe.getContainers();
        assertFalse(xmlRdtContainers.isEmpty());
        final XmlRdtContainer firstContainer = xmlRdtContainers.get(0);
        assertNotNull(firstContainer);
        assertEquals("MPS2M00006", firstContainer.getEquipmentId());
        assertEquals("FWD", firstContainer.getJobPositionOnSpread());

        final XmlRdtContainer secondContainer = xmlRdtContainers.get(1);
        assertNotNull(secondContainer);
        assertEquals("MPS2M00007", secondContainer.getEquipmentId());
        assertEquals("AFT", secondContainer.getJobPositionOnSpread());
    }

    // A type 2632 login message in which user is a child of che. AVAL 'L' maps to LOGIN while
    // getAvailability keeps the raw "L", and getPool returns null when no pool child is present.
    @Test
    public void testUser() throws IOException, SAXException {
        // The root formId attribute is accepted by the parser, but this test never reads it.
        String inputXmlRdtMessageString = "<message formId='FORM_LOGIN' type='2632' MSID='1'>" //
                                          + "  <che SPOS='T' CHID='720'>" //
                                          + "    <user AVAL='L' PGRM='CHE' LOGN='1234'/>" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        final XmlRdtUser xmlRdtUser = xmlRdtChe.getUser();
        assertNotNull(xmlRdtUser);
        assertEquals("L", xmlRdtUser.getAvailability());
        assertEquals(XmlRdtAvailType.LOGIN, xmlRdtUser.getAvailabilityEnum());
        assertEquals("CHE", xmlRdtUser.getProgram());
        assertEquals("1234", xmlRdtUser.getLogin());
        assertNull(xmlRdtUser.getPool());
    }

    // Adds PASS to the user element and checks that "5678" comes back unchanged from getPassword;
    // testUser does not read the password.
    @Test
    public void testUserWithPassword() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message formId='FORM_LOGIN' type='2632' MSID='1'>" //
                                          + "  <che SPOS='T' CHID='720'>" //
                                          + "    <user AVAL='L' PGRM='CHE' LOGN='1234' PASS='5678' />" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        final XmlRdtUser xmlRdtUser = xmlRdtChe.getUser();
        assertNotNull(xmlRdtUser);
        assertEquals("L", xmlRdtUser.getAvailability());
        assertEquals(XmlRdtAvailType.LOGIN, xmlRdtUser.getAvailabilityEnum());
        assertEquals("CHE", xmlRdtUser.getProgram());
        assertEquals("1234", xmlRdtUser.getLogin());
        assertEquals("5678", xmlRdtUser.getPassword());
        assertNull(xmlRdtUser.getPool());
    }

    // Pool is nested under user, not under che, so the path is message, che, user, pool; its name
    // attribute is returned as written.
    @Test
    public void testPool() throws IOException, SAXException {
        String inputXmlRdtMessageString = "<message formId='FORM_LOGIN' type='2632' MSID='1'>" //
                                          + "  <che SPOS='T' CHID='720'>" //
                                          + "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" //
                                          + "      <pool name='UNASSIGNED'/>" //
                                          + "    </user>" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        final XmlRdtUser xmlRdtUser = xmlRdtChe.getUser();
        assertNotNull(xmlRdtUser);
        final XmlRdtPool xmlRdtPool = xmlRdtUser.getPool();
        assertNotNull(xmlRdtPool);

        assertEquals("UNASSIGNED", xmlRdtPool.getName());
    }

    // Positions here sit directly under che, each with a cartesianData child. The method declares
    // no checked exceptions, so create cannot declare IOException or SAXException either.
    @Test
    public void testJobStep() {
        // The same che id '51' and action 'L' are used in the twin and geodetic tests, so the
        // position handling is the only thing that changes between them.
        String inputXmlRdtMessageString = "<message type='2630' MSID='6' formId='FORM_DISPATCH'>" //
                                          + "  <che CHID='51' action='L' SPOS='T'>" //
                                          + "    <position PPOS='M27F05.B' JPOS='FWD' >" //
                                          + "      <cartesianData  XCoordinate='659' YCoordinate='217' Height='2.9'/>" //
                                          + "    </position>" //
                                          + "    <position PPOS='M27C25.B' JPOS='AFT' >" //
                                          + "      <cartesianData  XCoordinate='123' YCoordinate='456' Height='7.8'/>" //
                                          + "    </position>" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        // The action code "L" maps to LIFT.
        assertEquals(XmlRdtActionType.LIFT, xmlRdtChe.getActionEnum());

        final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        // Exactly two positions, in document order: index 0 is M27F05.B with FWD, and index 1 is
        // M27C25.B with AFT.
        assertEquals(2, xmlRdtPositions.size());
        final XmlRdtPosition xmlRdtPosition1 = xmlRdtPositions.get(0);

        assertEquals("M27F05.B", xmlRdtPosition1.getPositionName());
        assertEquals("FWD", xmlRdtPosition1.getJobPosition());

        // The cartesian values are compared with strings such as "659" and "2.9", so the parsed
        // object hands back the attribute text as written, with no numeric conversion.
        final XmlRdtCartesianPosition xmlRdtCartesianPosition = xmlRdtPosition1.getCartesianposition();
        // This is a Java assert statement, so it is checked only when the JVM runs with assertions
        // enabled; otherwise a null would show up as a NullPointerException on the next line.
        assert xmlRdtCartesianPosition != null;
        assertEquals("659", xmlRdtCartesianPosition.getXCoordinate());
        assertEquals("217", xmlRdtCartesianPosition.getYCoordinate());
        assertEquals("2.9", xmlRdtCartesianPosition.getHeight());

        final XmlRdtPosition xmlRdtPosition2 = xmlRdtPositions.get(1);
        assertEquals("M27C25.B", xmlRdtPosition2.getPositionName());
        assertEquals("AFT", xmlRdtPosition2.getJobPosition());

        final XmlRdtCartesianPosition cartesianposition2 = xmlRdtPosition2.getCartesianposition();
        assert cartesianposition2 != null;
        assertEquals("123", cartesianposition2.getXCoordinate());
        assertEquals("456", cartesianposition2.getYCoordinate());
        assertEquals("7.8", cartesianposition2.getHeight());
    }

    // The same cartesian position checks as testJobStep, for type 2635.
    @Test
    public void testJobStep2635() {
        String inputXmlRdtMessageString = "<message type='2635' MSID='6' formId='FORM_DISPATCH'>" //
                                          + "  <che CHID='51' action='L' SPOS='T'>" //
                                          + "    <position PPOS='M27F05.B' JPOS='FWD' >" //
                                          + "      <cartesianData  XCoordinate='659' YCoordinate='217' Height='2.9'/>" //
                                          + "    </position>" //
                                          + "    <position PPOS='M27C25.B' JPOS='AFT' >" //
                                          + "      <cartesianData  XCoordinate='123' YCoordinate='456' Height='7.8'/>" //
                                          + "    </position>" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        assertEquals(XmlRdtActionType.LIFT, xmlRdtChe.getActionEnum());

        final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        assertEquals(2, xmlRdtPositions.size());
        final XmlRdtPosition xmlRdtPosition1 = xmlRdtPositions.get(0);

        assertEquals("M27F05.B", xmlRdtPosition1.getPositionName());
        assertEquals("FWD", xmlRdtPosition1.getJobPosition());

        final XmlRdtCartesianPosition cartesianposition = xmlRdtPosition1.getCartesianposition();
        assert cartesianposition != null;
        assertEquals("659", cartesianposition.getXCoordinate());
        assertEquals("217", cartesianposition.getYCoordinate());
        assertEquals("2.9", cartesianposition.getHeight());

        final XmlRdtPosition xmlRdtPosition2 = xmlRdtPositions.get(1);
        assertEquals("M27C25.B", xmlRdtPosition2.getPositionName());
        assertEquals("AFT", xmlRdtPosition2.getJobPosition());

        final XmlRdtCartesianPosition cartesianposition2 = xmlRdtPosition2.getCartesianposition();
        assert cartesianposition2 != null;
        assertEquals("123", cartesianposition2.getXCoordinate());
        assertEquals("456", cartesianposition2.getYCoordinate());
        assertEquals("7.8", cartesianposition2.getHeight());
    }

    // A single geodetic position with SPOS '2' and a status attribute. PPOS='' comes back as an
    // empty name rather than null, and the latitude, longitude, height and heading come back as
    // their attribute strings.
    @Test
    public void testGeodeticMessage() {
        String inputXmlRdtMessageString = "<message type='2635' MSID='6'>" //
                                          + "  <che CHID='51' action='L' SPOS='2' status='Working'>" //
                                          + "    <position PPOS='' JPOS='CTR' DOOR='Aft' >" //
                                          + "       <geodeticData  Latitude='48.1234' Longitude='128.3342' Height='260' Heading='245.5'/>" //
                                          + "    </position>" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        // The che status text "Working" maps to WORKING.
        assertEquals(XmlRdtCheStatus.WORKING, xmlRdtChe.getCheStatus());

        assertEquals(XmlRdtActionType.LIFT, xmlRdtChe.getActionEnum());

        final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        assertEquals(1, xmlRdtPositions.size());
        final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
        XmlRdtGeodeticPosition xmlRdtGeoPosition = xmlRdtPosition.getGeodeticPosition();
        assertNotNull(xmlRdtGeoPosition);

        assertEquals("", xmlRdtPosition.getPositionName());
        assertEquals("CTR", xmlRdtPosition.getJobPosition());
        assertEquals("48.1234", xmlRdtGeoPosition.getLatitude());
        assertEquals("128.3342", xmlRdtGeoPosition.getLongitude());
        assertEquals("260", xmlRdtGeoPosition.getHeight());
        assertEquals("245.5", xmlRdtGeoPosition.getHeading());

        // The position's DOOR value "Aft" maps to the door enum AFT.
        assertEquals(XmlRdtDoorDirection.AFT, xmlRdtPosition.getDoorDirection());
    }

    // Two geodetic positions with identical coordinates and heading; since the data match, only
    // JPOS (FWD, then AFT) shows that the list keeps document order.
    @Test
    public void testGeodeticTwinMessage() {
        String inputXmlRdtMessageString = "<message type='2635' MSID='6'>" //
                                          + "  <che CHID='51' action='L' SPOS='T'>" //
                                          + "    <position PPOS='' JPOS='FWD' >" //
                                          + "       <geodeticData  Latitude='48.1234' Longitude='128.3342' Height='260' Heading='245.5'/>" //
                                          + "    </position>" //
                                          + "    <position PPOS='' JPOS='AFT'  >" //
                                          + "       <geodeticData  Latitude='48.1234' Longitude='128.3342' Height='260' Heading='245.5'/>" //
                                          + "    </position>" //
                                          + "  </che>"  //
                                          + "</message>";
        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);

        assertEquals(XmlRdtActionType.LIFT, xmlRdtChe.getActionEnum());
        final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        assertEquals(2, xmlRdtPositions.size());

        final XmlRdtPosition xmlRdtPosition1 = xmlRdtPositions.get(0);
        XmlRdtGeodeticPosition xmlRdtGeoPosition1 = xmlRdtPosition1.getGeodeticPosition();
        assertNotNull(xmlRdtGeoPosition1);

        // Both positions in this document have an empty PPOS, and each one still yields an
        // empty-string name.
        assertEquals("", xmlRdtPosition1.getPositionName());
        assertEquals("FWD", xmlRdtPosition1.getJobPosition());
        assertEquals("48.1234", xmlRdtGeoPosition1.getLatitude());
        assertEquals("128.3342", xmlRdtGeoPosition1.getLongitude());
        assertEquals("260", xmlRdtGeoPosition1.getHeight());
        assertEquals("245.5", xmlRdtGeoPosition1.getHeading());

        final XmlRdtPosition xmlRdtPosition2 = xmlRdtPositions.get(1);
        XmlRdtGeodeticPosition xmlRdtGeoPosition2 = xmlRdtPosition2.getGeodeticPosition();
        assertNotNull(xmlRdtGeoPosition2);

        assertEquals("", xmlRdtPosition2.getPositionName());
        assertEquals("AFT", xmlRdtPosition2.getJobPosition());
        assertEquals("48.1234", xmlRdtGeoPosition2.getLatitude());
        assertEquals("128.3342", xmlRdtGeoPosition2.getLongitude());
        assertEquals("260", xmlRdtGeoPosition2.getHeight());
        assertEquals("245.5", xmlRdtGeoPosition2.getHeading());
    }

    // PPOS 'NO_TRUCK' is returned as the literal position name, next to geodetic data and JPOS
    // 'CTR'.
    @Test
    public void testGeodeticTruckMessage() {
        String inputXmlRdtMessageString = "<message type='2635' MSID='6'>" //
                                          + "  <che CHID='51' action='L' SPOS='2'>" //
                                          + "    <position PPOS='NO_TRUCK' JPOS='CTR' >" //
                                          + "       <geodeticData  Latitude='48.1234' Longitude='128.3342' Height='260' Heading='245.5'/>" //
                                          + "    </position>" //
                                          + "  </che>"  //
                                          + "</message>";

        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        final XmlRdtChe xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        assertEquals(XmlRdtActionType.LIFT, xmlRdtChe.getActionEnum());

        final List<XmlRdtPosition> xmlRdtPositions = xmlRdtChe.getPositions();
        assertEquals(1, xmlRdtPositions.size());
        final XmlRdtPosition xmlRdtPosition = xmlRdtPositions.get(0);
        XmlRdtGeodeticPosition xmlRdtGeoPosition = xmlRdtPosition.getGeodeticPosition();
        assertNotNull(xmlRdtGeoPosition);

        assertEquals("NO_TRUCK", xmlRdtPosition.getPositionName());
        assertEquals("CTR", xmlRdtPosition.getJobPosition());
        assertEquals("48.1234", xmlRdtGeoPosition.getLatitude());
        assertEquals("128.3342", xmlRdtGeoPosition.getLongitude());
        assertEquals("260", xmlRdtGeoPosition.getHeight());
        assertEquals("245.5", xmlRdtGeoPosition.getHeading());

    }

    @Test
    public void testExtensibleMessageValidationDisabled() {
        // disable message validation by xml schemas.
        System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.FALSE.toString());

        // (1) Empty message with extensions
        String inputXmlRdtMessageString = "<message type='2635' MSID='1' formId='x:OUCHY_FORM_ONE' xmlns:ouchy='http://www.ouchy.ch'>" //
                                          + "  <ouchy:car ouchy:model='ALFA-ROMEO'>" //
                                          + "     <ouchy:doors ouchy:count='2'/>" //
                                          + "  </ouchy:car>" + "</message>";

        // JDOM's Namespace equality compares URIs only, so this unprefixed namespace equals the
        // prefixed one declared in the document.
        final Namespace extensionNamespace = Namespace.getNamespace("http://www.ouchy.ch");

        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        assertNotNull(xmlRdtMessage);

        final Element element = xmlRdtMessage.toDomElement();

        // JDOM returns an untyped list here, hence the suppressed warning. Exactly one extra
        // namespace declaration is expected on the root: the one from the xmlns attribute.
        @SuppressWarnings("unchecked") final List<Namespace> additionalNamespaces = element.getAdditionalNamespaces();
        assertEquals(1, additionalNamespaces.size());
        assertEquals(extensionNamespace, additionalNamespaces.get(0));

        // getChild without a namespace matches only elements that have no namespace, so null here
        // shows that car kept its namespace.
        assertNull(element.getChild("car"));
        final Element car = element.getChild("car", extensionNamespace);
        assertNotNull(car);

        // Attribute lookup follows the same rule: the unqualified name returns null, and only the
        // namespaced lookup returns the value.
        assertNull(car.getAttributeValue("model"));
        assertEquals("ALFA-ROMEO", car.getAttributeValue("model", extensionNamespace));

        assertNull(car.getChild("doors"));
        // The nested doors element and its namespaced count attribute are kept two levels below
        // the root.
        assertEquals("2", car.getChild("doors", extensionNamespace).getAttributeValue("count", extensionNamespace));

        // (2) Actual message with extensions
        String inputXmlRdtMessageString1 = "<message type='2630' MSID='12341234' xmlns:ouchy='http://www.ouchy.ch'>" //
                                           + "  <che CHID='RS005' action='A' SPOS='2' ouchy:color='pink'>" //
                                           + "     <ouchy:tank ouchy:fill='80%' />" //
                                           + "     <ouchy:tires ouchy:pressure='ok' />" //
                                           + "  </che>" //
                                           + "</message>";

        // A second Namespace built from the same URI; by URI equality it matches the first.
        final Namespace extensionNamespace1 = Namespace.getNamespace("http://www.ouchy.ch");

        final XmlRdtMessage xmlRdtMessage1 = XmlRdtMessage.create(inputXmlRdtMessageString1);
        assertNotNull(xmlRdtMessage1);

        final XmlRdtChe xmlRdtChe = xmlRdtMessage1.getChe();
        assertNotNull(xmlRdtChe);

        assertEquals("2", xmlRdtChe.getSpreaderPosition());
        assertEquals("A", xmlRdtChe.getAction());
        assertEquals(XmlRdtActionType.ACCEPT, xmlRdtChe.getActionEnum());
        assertEquals(CheNaturalKey.get("RS005"), xmlRdtChe.getCheId());

        final Element cheDom = xmlRdtChe.toDomElement();
        assertEquals("pink", cheDom.getAttributeValue("color", extensionNamespace1));
        // The fill value "80%" comes back exactly as written.
        assertEquals("80%", cheDom.getChild("tank", extensionNamespace1).getAttributeValue("fill", extensionNamespace1));
        assertEquals("ok", cheDom.getChild("tires", extensionNamespace1).getAttributeValue("pressure", extensionNamespace1));

        // restore the default (validation enabled) for tests that run afterwards.
        System.clearProperty("com.talbero.ecn4.xmlrdt.VALIDATE");
    }

    // The che has a locale attribute and no SPOS. The parsed locale's toString returns "en_US_WIN"
    // unchanged, with all three underscore-separated parts kept.
    @Test
    public void testMessageLocale() {
        String inputXmlRdtMessageString = "<message type='2630' MSID='1'>" //
                                          + "  <che CHID='701' action='L' locale='en_US_WIN' >" //
                                          + "    <container EQID='PRAU00001' JPOS='AFT'  />" //
                                          + "   </che>" //
                                          + "</message>";


        final XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inputXmlRdtMessageString);
        assertEquals("2630", xmlRdtMessage.getMessageType());
        assertEquals(XmlRdtMessageType.TYPE_2630, xmlRdtMessage.getMessageTypeEnum());
        assertEquals("1", xmlRdtMessage.getMessageId());

        final XmlRdtChe xmlChe = xmlRdtMessage.getChe();
        assertNotNull(xmlChe);

        // getLocale must not return null here, or toString would throw NullPointerException.
        assertEquals("en_US_WIN", xmlChe.getLocale().toString());
    }

    // The foreign-namespace document from testExtensibleMessageValidationDisabled is expected to
    // be rejected by the schema. The first attempt leaves the property as it is, and the second
    // sets it to "true" explicitly.
    @Test
    public void testExtensibleMessageWithValidationEnabled() {
        // (1) Empty message with extensions and validation flag not set
        String inputXmlRdtMessageString = "<message type='2635' MSID='1' formId='x:OUCHY_FORM_ONE' xmlns:ouchy='http://www.ouchy.ch'>" //
                                          + "  <ouchy:car ouchy:model='ALFA-ROMEO'>" //
                                          + "     <ouchy:doors ouchy:count='2'/>" //
                                          + "  </ouchy:car>" + "</message>";

        // Part (1) sets nothing before calling create, so it passes only when the property is
        // unset or "true" as this test starts; if it is "false", create accepts the document and
        // fail is reached.
        try
        {
            XmlRdtMessage.create(inputXmlRdtMessageString);

            fail("Should not accept the message as validation enabled by default");
        }
        catch (IllegalArgumentException inE)
        {
            // The schema's wildcard for elements under the message root is strict, so an element
            // from an undeclared namespace fails. This text is read from the exception's own
            // message, whereas testMessage reads it through getCause.
            assertContains("The matching wildcard is strict, but no declaration can be found for element 'ouchy:car'.",
                           inE.getMessage());
        }

        // (2) Empty message with extensions and validation flag explicitly set
        try
        {
            // The property is set to "true" inside the try and is not cleared before the method
            // returns.
            System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.TRUE.toString());

            XmlRdtMessage.create(inputXmlRdtMessageString);

            fail("Should not accept the message as validation enabled by explicitly");
        }
        catch (IllegalArgumentException inE)
        {
            assertContains("The matching wildcard is strict, but no declaration can be found for element 'ouchy:car'.",
                           inE.getMessage());
        }
    }

    // With validation set to "false", a root with no type attribute still parses into a non-null
    // message, so the missing-type rejection in testMessage comes from the schema. The property is
    // left at "false" when the method returns.
    @Test
    public void testMessageWithoutTypeAttributeValidationDisabled()
    {
        // Should just ignore lack of validation when the system property explicitly sets validation as disabled
        System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.FALSE.toString());

        // This is the same string that testMessage expects to be rejected.
        String message = "<message MSID='4'/>";
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(message);
        assertNotNull("Should accept the message even though the 'type' attribute is missing", xmlRdtMessage);
    }
}
