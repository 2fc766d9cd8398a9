/*
 * Checks that XmlRdtMessageOutbound.create turns fixed XML strings into a tree of outbound
 * objects: a message, its che, and then one job list, work block or option list holding jobs or
 * units, each with containers and positions. It also checks that the getters on each level return
 * the expected attribute values and child counts. Every test parses one of the string constants
 * from scratch, so tests share no parsed objects; the only shared state is the JVM-wide system
 * property set in the last test. The constants each vary one thing: which child block the che
 * holds, whether lists are empty, whether a tbdunit replaces a container, and whether elements
 * from an extra namespace appear. Two tests also pass a parsed message to
 * XmlRdtMessageWrapperOutbound to read container keys in document order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtCheOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtContainerOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtJobListOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtJobOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtMessageOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtMessageWrapperOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtOptionListOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtPositionOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtUnitOutbound;
import com.talbero.ecn4.xmlrdt.impl.outboundxmlrdt.XmlRdtWorkOutbound;

import java.util.List;

import org.intellij.lang.annotations.Language;
import org.testng.annotations.Test;

@Test(groups = {"xmlrdt2"})
public class XmlRdtMessageOutboundSaTestSuite extends Ecn4TestCase {

    //<editor-fold desc="String Constants">

    @Language("XML")
    private static final String OUTBOUND_XML_RDT_JOBLIST_MESSAGE
            = "<message formId=\"FORM_JOB_LIST\" ack=\"Y\" MSID=\"21\">" +
            "    <che CHID=\"MA3\" equipType=\"RMG\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"REQUIRE_HANDLER\" status=\"Working\"" +
            " locale=\"en_US\" location=\"MC10517.1\" userID=\"1234\"" +
            "         range=\"MC 23&gt;&gt;60 4&gt;&gt;17\">" +
            "        <pool name=\"RMG\">" +
            "            <list count=\"0\" type=\"pow\"/>" +
            "        </pool>" +
            "        <joblist totalCnt=\"7\" sortType=\"priority\" filterType=\"default\">" +
            "            <job MVKD=\"YARD\" index=\"1\">" +
            "                <container EQID=\"TEST0000002\" LNTH=\"20\" QWGT=\"3000\" MNRS=\"\" QCAT=\"E\" JPOS=\"CTR\"" +
            "                           PUTJPOS=\"CTR\" />" +
            "                <position PPOS=\"MC10316.1\" refID=\"Y.HAIFA:MC.103.16.1\" AREA_TYPE=\"YardRow\" type=\"from\" DOOR=\"U\"/>" +
            "                <position PPOS=\"MB16106.1\" refID=\"Y.HAIFA:MB.161.06.1\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\"/>" +
            "            </job>" +
            "            <job MVKD=\"YARD\" index=\"2\">" +
            "                <container  EQID=\"TEST0000006\" LNTH=\"20\" QWGT=\"3000\" MNRS=\"\" QCAT=\"E\" JPOS=\"CTR\"" +
            "                           PUTJPOS=\"CTR\" />" +
            "                <position PPOS=\"MC09911.1\" refID=\"Y.HAIFA:MC.099.11.1\" AREA_TYPE=\"YardRow\" type=\"from\" DOOR=\"U\"/>" +
            "                <position PPOS=\"MB15905.1\" refID=\"Y.HAIFA:MB.159.05.1\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\"/>" +
            "            </job>" +
            "            <job MVKD=\"YARD\" index=\"3\">" +
            "                <container  EQID=\"TEST0000007\" LNTH=\"20\" QWGT=\"3000\" MNRS=\"\" QCAT=\"E\" JPOS=\"CTR\"" +
            "                           PUTJPOS=\"CTR\"/>" +
            "                <position PPOS=\"MC09511.1\" refID=\"Y.HAIFA:MC.095.11.1\" AREA_TYPE=\"YardRow\" type=\"from\" DOOR=\"U\"/>" +
            "                <position PPOS=\"MB15707.1\" refID=\"Y.HAIFA:MB.157.07.1\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\"/>" +
            "            </job>" +
            "        </joblist>" +
            "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
            "    </che>" +
            "</message>";

    // Same as the first job-list constant except that job 1 carries a tbdunit element instead of a
    // container element. The wrapper test below still expects TEST0000002 as the first key, so key
    // extraction must read EQID from tbdunit as well as from container.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_TBD_JOBLIST_MESSAGE
            = "<message formId=\"FORM_JOB_LIST\" ack=\"Y\" MSID=\"21\">" +
            "    <che CHID=\"MA3\" equipType=\"RMG\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"REQUIRE_HANDLER\" status=\"Working\"" +
            " locale=\"en_US\" location=\"MC10517.1\" userID=\"1234\"" +
            "         range=\"MC 23&gt;&gt;60 4&gt;&gt;17\">" +
            "        <pool name=\"RMG\">" +
            "            <list count=\"0\" type=\"pow\"/>" +
            "        </pool>" +
            "        <joblist totalCnt=\"7\" sortType=\"priority\" filterType=\"default\">" +
            "            <job MVKD=\"YARD\" index=\"1\">" +
            "                <tbdunit EQID=\"TEST0000002\"   EQTP=\"2200\" LNTH=\"20\" HGHT=\"2591\" HGHT_DISP=\"86\" LOPR=\"WUK\"" +
            "                       TRKC=\"\" ISGP=\"GP\" />" +
            "                <position PPOS=\"MC10316.1\" refID=\"Y.HAIFA:MC.103.16.1\" AREA_TYPE=\"YardRow\" type=\"from\" DOOR=\"U\"/>" +
            "                <position PPOS=\"MB16106.1\" refID=\"Y.HAIFA:MB.161.06.1\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\"/>" +
            "            </job>" +
            "            <job MVKD=\"YARD\" index=\"2\">" +
            "                <container  EQID=\"TEST0000006\" LNTH=\"20\" QWGT=\"3000\" MNRS=\"\" QCAT=\"E\" JPOS=\"CTR\"" +
            "                           PUTJPOS=\"CTR\" />" +
            "                <position PPOS=\"MC09911.1\" refID=\"Y.HAIFA:MC.099.11.1\" AREA_TYPE=\"YardRow\" type=\"from\" DOOR=\"U\"/>" +
            "                <position PPOS=\"MB15905.1\" refID=\"Y.HAIFA:MB.159.05.1\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\"/>" +
            "            </job>" +
            "            <job MVKD=\"YARD\" index=\"3\">" +
            "                <container  EQID=\"TEST0000007\" LNTH=\"20\" QWGT=\"3000\" MNRS=\"\" QCAT=\"E\" JPOS=\"CTR\"" +
            "                           PUTJPOS=\"CTR\"/>" +
            "                <position PPOS=\"MC09511.1\" refID=\"Y.HAIFA:MC.095.11.1\" AREA_TYPE=\"YardRow\" type=\"from\" DOOR=\"U\"/>" +
            "                <position PPOS=\"MB15707.1\" refID=\"Y.HAIFA:MB.157.07.1\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\"/>" +
            "            </job>" +
            "        </joblist>" +
            "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
            "    </che>" +
            "</message>";

    // A joblist with totalCnt 0 and no job elements. The empty-list test calls size() on getJobs
    // without a null check, so an empty joblist must give an empty list, not null.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_JOBLIST_MESSAGE_WITHOUT_JOB
            = "<message formId=\"FORM_JOB_LIST\" ack=\"Y\" MSID=\"21\">" +
            "    <che CHID=\"MA3\" equipType=\"RMG\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"REQUIRE_HANDLER\" status=\"Working\"" +
            " locale=\"en_US\" location=\"MC10517.1\" userID=\"1234\"" +
            "         range=\"MC 23&gt;&gt;60 4&gt;&gt;17\">" +
            "        <pool name=\"RMG\">" +
            "            <list count=\"0\" type=\"pow\"/>" +
            "        </pool>" +
            "        <joblist totalCnt=\"0\" sortType=\"priority\" filterType=\"default\">" +
            "        </joblist>" +
            "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
            "    </che>" +
            "</message>";

    // Unlike its neighbours this constant has no @Language annotation. It puts elements from a
    // declared extra namespace inside joblist. create is expected to reject it with an
    // IllegalArgumentException whose message is the schema validator's report that a strict
    // wildcard found no declaration for the first such element.
    private static final String OUTBOUND_XML_RDT_JOBLIST_EXTENDED_MESSAGE_WITHOUT_JOB
            = "<message formId='x:OUCHY_FORM_ONE' ack=\"Y\" MSID=\"21\" xmlns:ouchy='http://www.ouchy.ch'>" +
            "    <che CHID=\"MA3\" equipType=\"RMG\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"REQUIRE_HANDLER\" status=\"Working\"" +
            " locale=\"en_US\" location=\"MC10517.1\" userID=\"1234\"" +
            "         range=\"MC 23&gt;&gt;60 4&gt;&gt;17\">" +
            "        <pool name=\"RMG\">" +
            "            <list count=\"0\" type=\"pow\"/>" +
            "        </pool>" +
            "        <joblist totalCnt=\"0\" sortType=\"priority\" filterType=\"default\">" +
            "  <ouchy:car ouchy:model='ALFA-ROMEO'>" +
            "     <ouchy:doors ouchy:count='2'/>" +
            "  </ouchy:car>" +
            "        </joblist>" +
            "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
            "    </che>" +
            "</message>";

    // The only job-step constant, and one of two whose che holds a work block rather than a
    // joblist or option-list. It has one job with no index attribute, one container and two
    // positions. Tests using it therefore expect a null job index and two positions at both the
    // job level and the work level.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_JOB_STEP_MESSAGE
            = "<message formId=\"FORM_TRUCK_LADEN_TO_DEST\" ack=\"N\" MSID=\"-4\">" +
            "    <che CHID=\"1845\" equipType=\"TRUCK\" MTEU=\"2\" DSTA=\"L1MD\" OPMD=\"TRUCK\" CHASSIS=\"BOMBCART\"" +
            " status=\"Working\" locale=\"en_US\" location=\"MC10517.1\"" +
            "         userID=\"1234\">" +
            "        <pool name=\"UNASSIGNED\">" +
            "            <list count=\"6\" type=\"pow\">" +
            "                <pow name=\"\" mode=\"Manual\"/>" +
            "                <pow name=\"H.K.3\" mode=\"TrucksOnly\"/>" +
            "                <pow name=\"INSPECT03\" mode=\"Manual\"/>" +
            "                <pow name=\"INSPECT15\" mode=\"TrucksOnly\"/>" +
            "                <pow name=\"SCAN\" mode=\"TrucksOnly\"/>" +
            "                <pow name=\"UNASSIGNED\" mode=\"Manual\"/>" +
            "            </list>" +
            "        </pool>" +
            "        <work count=\"1\" moveStage=\"CARRY_UNDERWAY\" planningIntent=\"SINGLE\">" +
            "            <job MVKD=\"YARD\" pow=\"UNASSIGNED\" age=\"2\" priority=\"N\" shift=\"0\" moveStage=\"CARRY_UNDERWAY\">" +
            "                <container EQID=\"TEST0000001\" LNTH=\"20\" QWGT=\"3000\" MNRS=\"\" QCAT=\"E\" EQTP=\"2000\""
            +
            " HGHT=\"2590\" LOPR=\"NOR\" TRKC=\"\" ACRR=\"TRUCK\" DCRR=\"TRAIN\"" +
            "                           RLSE=\"\" RFRT=\"\" CCON=\"\" ISHZ=\"N\" DWTS=\"0\" ISGP=\"GP\" GRAD=\"\"" +
            " RMRK=\"\" JPOS=\"CTR\" PUTJPOS=\"CTR\"/>" +
            "                <position PPOS=\"1845\" refID=\"E.HAIFA:1845...\" AREA=\"1845\" AREA_TYPE=\"ITV\" type=\"from\" DOOR=\"U\" TKPS=\"1\"/>" +
            "                <position PPOS=\"MB16107.1\" refID=\"Y.HAIFA:MB.161.07.1\" AREA=\"MB-161\" AREA_TYPE=\"YardRow\" type=\"to\" DOOR=\"Y\" TKPS=\"1\"/>" +
            "            </job>" +
            "        </work>" +
            "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
            "    </che>" +
            "</message>";

    // Option-list message written with single-quoted attributes, which parses the same as double
    // quotes. The count attribute says 3 but there are two unit elements, and testOptionList
    // expects getUnits to have size 2. Unit counts therefore follow the elements present, not the
    // count attribute. Each unit has two positions, giving four at option-list level.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE =
            "<message formId='FORM_CONFIRM_CONTAINER' ack='Y' MSID='-1'>" +
            "    <che CHID='720' equipType='RMG' status='Working' locale='en_US' userID='1234' SPOS='T'>" +
            "        <option-list count='3' name='Container' type='TWIN' maxAllowed='1'>" +
            "            <unit index='1'>" +
            "                <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' JPOS='FWD' PUTJPOS='FWD'/>" +
            "                <position PPOS='338C18.A' refID='Y.MAIN:CG.338.18.A' AREA_TYPE='YardRow' type='from' DOOR='A'/>" +
            "                <position PPOS='328C12.A' refID='Y.MAIN:CG.328.12.A' AREA_TYPE='YardRow' type='to' DOOR='A'/>" +
            "            </unit>" +
            "            <unit index='2'>" +
            "                <container EQID='TEST0000002' LNTH='20' QWGT='30000' MNRS='' JPOS='AFT' PUTJPOS='AFT'/>" +
            "                <position PPOS='338C17.A' refID='Y.MAIN:CG.338.17.A' AREA_TYPE='YardRow' type='from' DOOR='F'/>" +
            "                <position PPOS='328C19.A' refID='Y.MAIN:CG.328.19.A' AREA_TYPE='YardRow' type='to' DOOR='F'/>" +
            "            </unit>" +
            "        </option-list>" +
            "        <displayMsg msgID='521'>Please confirm container to be lifted</displayMsg>" +
            "    </che>" +
            "</message>";

    // Unit 1 has a container but no position, and unit 2 is empty. Every unit must report a
    // non-null, empty positions list, and the empty unit must still be parsed as a unit so the
    // size stays at 2.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE_EMPTY_UNIT =
            "<message formId='FORM_CONFIRM_CONTAINER' ack='Y' MSID='-1'>" +
                    "    <che CHID='720' equipType='RMG' status='Working' locale='en_US' userID='1234' SPOS='T'>" +
                    "        <option-list count='3' name='Container' type='TWIN' maxAllowed='1'>" +
                    "            <unit index='1'>" +
                    "                <container EQID='TEST0000001' LNTH='20' QWGT='30000' MNRS='' JPOS='FWD' PUTJPOS='FWD'/>" +
                    "            </unit>" +
                    "            <unit index='2'>" +
                    "            </unit>" +
                    "        </option-list>" +
                    "        <displayMsg msgID='521'>Please confirm container to be lifted</displayMsg>" +
                    "    </che>" +
                    "</message>";

    // The che here has only pool and displayMsg children. It is used to check that the job list,
    // work and option list getters return null when their elements are absent, rather than empty
    // objects.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_UNAVAILABLE =
            "<message formId=\"FORM_UNAVAILABLE\" ack=\"N\" MSID=\"8\">" +
                    "    <che CHID=\"720\" equipType=\"RMG\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"REQUIRE_HANDLER\" APOW=\"K31\" status=\"Unavail\"" +
                    " locale=\"en_US\" userID=\"1234\"" +
                    "         range=\"AG 332&gt;&gt;329 3&gt;&gt;6\">" +
                    "        <pool name=\"UNASSIGNED\">" +
                    "            <list count=\"6\" type=\"pow\">" +
                    "                <pow name=\"K32\" mode=\"Manual\"/>" +
                    "                <pow name=\"K33\" mode=\"Manual\"/>" +
                    "                <pow name=\"K34\" mode=\"Manual\"/>" +
                    "                <pow name=\"K35\" mode=\"Manual\"/>" +
                    "                <pow name=\"K36\" mode=\"Manual\"/>" +
                    "                <pow name=\"UNASSIGNED\" mode=\"Manual\"/>" +
                    "            </list>" +
                    "        </pool>" +
                    "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
                    "    </che>" +
                    "</message>";

    // Same structure as the unavailable constant apart from formId and status, so the idle form
    // gets the same three null checks.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_IDLE =
            "<message formId=\"FORM_IDLE\" ack=\"N\" MSID=\"8\">" +
            "    <che CHID=\"720\" equipType=\"RMG\" MTEU=\"2\" DSTA=\"IDLE\" OPMD=\"REQUIRE_HANDLER\" APOW=\"K31\" status=\"Working\"" +
            " locale=\"en_US\" userID=\"1234\"" +
            "         range=\"AG 332&gt;&gt;329 3&gt;&gt;6\">" +
            "        <pool name=\"UNASSIGNED\">" +
            "            <list count=\"6\" type=\"pow\">" +
            "                <pow name=\"K32\" mode=\"Manual\"/>" +
            "                <pow name=\"K33\" mode=\"Manual\"/>" +
            "                <pow name=\"K34\" mode=\"Manual\"/>" +
            "                <pow name=\"K35\" mode=\"Manual\"/>" +
            "                <pow name=\"K36\" mode=\"Manual\"/>" +
            "                <pow name=\"UNASSIGNED\" mode=\"Manual\"/>" +
            "            </list>" +
            "        </pool>" +
            "        <displayMsg msgID=\"0\">No Error</displayMsg>" +
            "    </che>" +
            "</message>";

    // Work message with a single job whose container EQID is TEST0000001; the dispatch test
    // expects every job's container to carry that id. The to-position has extra attributes and the
    // job has an empty transport element, so parsing must accept both without changing the job or
    // container.
    @Language("XML")
    private static final String OUTBOUND_XML_RDT_DISPATCH_MESSAGE
            = "<message formId=\"FORM_DISPATCH\" ack=\"Y\" MSID=\"8\">" +
            "    <che CHID=\"S001\" equipType=\"STRAD\" MTEU=\"2\" DSTA=\"E0TY\" OPMD=\"REQUIRE_HANDLER\" APOW=\"K31\"" +
            " twinCapable=\"N\" status=\"Working\" locale=\"en_US\"" +
            "         userID=\"1234\">" +
            "        <pool name=\"UNASSIGNED\">" +
            "            <list count=\"6\" type=\"pow\">" +
            "                <pow name=\"K32\" mode=\"Manual\"/>" +
            "                <pow name=\"K33\" mode=\"Manual\"/>" +
            "                <pow name=\"K34\" mode=\"Manual\"/>" +
            "                <pow name=\"K35\" mode=\"Manual\"/>" +
            "                <pow name=\"K36\" mode=\"Manual\"/>" +
            "                <pow name=\"UNASSIGNED\" mode=\"OptimizeStrads\"/>" +
            "            </list>" +
            "        </pool>" +
            "        <work count=\"1\" moveStage=\"PLANNED\" planningIntent=\"SINGLE\">" +
            "            <job MVKD=\"LOAD\" pow=\"K31\" age=\"4072334\" priority=\"N\" shift=\"0\" moveStage=\"PLANNED\">" +
            "                <container EQID=\"TEST0000001\" LNTH=\"20\" QWGT=\"30000\" MNRS=\"\" QCAT=\"E\" EQTP=\"2000\"" +
            " HGHT=\"2590\" LOPR=\"MSK\" TRKC=\"\" ACRR=\"TRUCK\"" +
            "                           DCRR=\"TESTVSL\" RLSE=\"\" RFRT=\"\" CCON=\"\" ISHZ=\"N\" DWTS=\"0\" ISGP=\"\"" +
            " GRAD=\"\" RMRK=\"\" JPOS=\"CTR\" PUTJPOS=\"CTR\"/>" +
            "                <position PPOS=\"5W03A1.A\" refID=\"Y.MAIN:???...\" AREA=\"5W\" AREA_TYPE=\"YardBlock\" type=\"from\" DOOR=\"A\" TKPS=\"1\"/>" +
            "                <position PPOS=\"K31-0\" refID=\"V.TESTVSL:A.0.50.83\" AREA=\"K31\" AREA_TYPE=\"Vessel\" transport=\"T001\" transportInArea=\"Y\" type=\"to\"" +
            "                          DOOR=\"Y\" TKPS=\"1\" VBAY=\"0\"/>" +
            "                <transport/>" +
            "            </job>" +
            "        </work>" +
            "        <displayMsg msgID=\"0\">No Error (EXTENSION BUNDLE en_US)</displayMsg>" +
            "    </che>" +
            "</message>";

    // Assertion messages for the tests that check which child block a che holds. Each such test
    // pairs one "should have" check with two "should not have" checks, so exactly one of job list,
    // work and option list is present.
    protected static final String CHE_SHOULD_HAVE_A_JOB_LIST_CHILD_ELEMENT 
            = "Che should have a job list child element...";
    protected static final String CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT 
            = "Che should not have a job list child element...";
    protected static final String CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT 
            = "Che should not have an option-list child element...";
    protected static final String CHE_SHOULD_HAVE_AN_OPTION_LIST_CHILD_ELEMENT 
            = "Che should have an option-list child element...";
    protected static final String CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT 
            = "Che should not have a work child element...";
    protected static final String CHE_SHOULD_HAVE_A_WORK_CHILD_ELEMENT 
            = "Che should have a work child element...";
    // Expected equipment ids, equal to the EQID values written in the XML constants above.
    // TEST0000001 is used by the job-step, option-list and dispatch messages; the other three are
    // used by the job lists in job order.
    protected static final String TEST0000002 = "TEST0000002";
    protected static final String TEST0000006 = "TEST0000006";
    protected static final String TEST0000007 = "TEST0000007";
    protected static final String TEST0000001 = "TEST0000001";

    //</editor-fold>

    @Test
    public void testMessage() {
        // Checks only the message-level attributes and that a che exists. The child blocks of this
        // che are covered by testChe and testJobList.
        XmlRdtMessageOutbound xmlRdtMessage
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessage);
        // ack, MSID and formId come back as the raw attribute strings. MSID is read through
        // getMsgId, so "21" stays a string, not a number.
        assertEquals("Y", xmlRdtMessage.getAck());
        assertEquals("21", xmlRdtMessage.getMsgId());
        assertEquals("FORM_JOB_LIST", xmlRdtMessage.getFormId());
        XmlRdtCheOutbound xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
    }

    // An empty joblist must still produce a job list object, and its job collection must be empty
    // rather than null.
    @Test
    public void testMessageWithEmptyJobList() {
        XmlRdtMessageOutbound xmlRdtMessage
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE_WITHOUT_JOB);
        assertNotNull(xmlRdtMessage);
        assertEquals("Y", xmlRdtMessage.getAck());
        assertEquals("21", xmlRdtMessage.getMsgId());
        assertEquals("FORM_JOB_LIST", xmlRdtMessage.getFormId());
        XmlRdtCheOutbound xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        // The joblist element is present even though it has no children, so the getter must return
        // an object here, not null.
        XmlRdtJobListOutbound jobList = xmlRdtChe.getXmlRdtJobListOutbound();
        assertNotNull(jobList);
        List<XmlRdtJobOutbound> job = jobList.getJobs();
        // The failure text includes the parsed size, so a failing run shows how many jobs were
        // found instead of just the mismatch.
        assertEquals(String.format("Should be empty job list with no jobs but job count was %d", job.size()),
                0, job.size());
    }

    // With only pool and displayMsg under che, all three child-block getters must return null.
    // This is the contrast case for testChe, where exactly one of them is non-null.
    @Test
    public void testMessageFormUnavailable() {
        XmlRdtMessageOutbound xmlRdtMessage
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_UNAVAILABLE);
        assertNotNull(xmlRdtMessage);
        // This constant uses ack N and MSID 8, so these values also prove the getters read each
        // message's own attributes and not fixed values.
        assertEquals("N", xmlRdtMessage.getAck());
        assertEquals("8", xmlRdtMessage.getMsgId());
        assertEquals("FORM_UNAVAILABLE", xmlRdtMessage.getFormId());
        XmlRdtCheOutbound xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        XmlRdtJobListOutbound jobList = xmlRdtChe.getXmlRdtJobListOutbound();
        assertNull(jobList);
        XmlRdtWorkOutbound workOutbound = xmlRdtChe.getXmlRdtWorkOutbound();
        assertNull(workOutbound);
        XmlRdtOptionListOutbound optionList = xmlRdtChe.getXmlRdtOptionList();
        assertNull(optionList);
    }

    // Same checks as the unavailable form, run on the idle constant. The two share ack N and MSID
    // 8 and differ in formId.
    @Test
    public void testMessageFormIdle() {
        XmlRdtMessageOutbound xmlRdtMessage
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_IDLE);
        assertNotNull(xmlRdtMessage);
        assertEquals("N", xmlRdtMessage.getAck());
        assertEquals("8", xmlRdtMessage.getMsgId());
        assertEquals("FORM_IDLE", xmlRdtMessage.getFormId());
        XmlRdtCheOutbound xmlRdtChe = xmlRdtMessage.getChe();
        assertNotNull(xmlRdtChe);
        XmlRdtJobListOutbound jobList = xmlRdtChe.getXmlRdtJobListOutbound();
        assertNull(jobList);
        XmlRdtWorkOutbound workOutbound = xmlRdtChe.getXmlRdtWorkOutbound();
        assertNull(workOutbound);
        XmlRdtOptionListOutbound optionList = xmlRdtChe.getXmlRdtOptionList();
        assertNull(optionList);
    }



    // Parses three constants in turn and checks, for each, the che id and that exactly one child
    // block is present. The expected block is joblist for MA3, option-list for 720 and work for
    // 1845.
    @Test
    public void testChe() {

        XmlRdtMessageOutbound xmlRdtMessageJobList
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);
        XmlRdtCheOutbound xmlRdtJobListChe = xmlRdtMessageJobList.getChe();
        assertNotNull(xmlRdtJobListChe);
        assertEquals("MA3", xmlRdtJobListChe.getCheId());

        // Che-level positions gather every position under the che. The first constant has 3 jobs
        // with a from and a to position each, so 3 × 2 = 6 are expected.
        List<XmlRdtPositionOutbound> positions = xmlRdtJobListChe.getPositions();
        assertNotNull(positions);
        assertEquals(6, positions.size());

        assertNotNull(CHE_SHOULD_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtJobListOutbound());
        assertNull(CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtWorkOutbound());

        // The option-list che has id 720 and must expose only the option list.
        XmlRdtMessageOutbound xmlRdtMessageOptionList
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE);
        assertNotNull(xmlRdtMessageOptionList);
        XmlRdtCheOutbound xmlrdtOptionListChe = xmlRdtMessageOptionList.getChe();
        assertNotNull(xmlrdtOptionListChe);
        assertEquals("720", xmlrdtOptionListChe.getCheId());

        assertNotNull(CHE_SHOULD_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtJobListOutbound());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtWorkOutbound());

        // The job-step che has id 1845 and must expose only the work block.
        XmlRdtMessageOutbound xmlRdtMessageJobStep
                = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOB_STEP_MESSAGE);
        assertNotNull(xmlRdtMessageJobStep);
        XmlRdtCheOutbound xmlrdtJobStepChe = xmlRdtMessageJobStep.getChe();
        assertNotNull(xmlrdtJobStepChe);
        assertEquals("1845", xmlrdtJobStepChe.getCheId());

        assertNotNull(CHE_SHOULD_HAVE_A_WORK_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtWorkOutbound());
        assertNull(CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtJobListOutbound());
    }

    // Confirms the job list holds one entry per job element.
    @Test
    public void testJobList() {
        XmlRdtMessageOutbound xmlRdtMessageJobList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);
        XmlRdtCheOutbound xmlRdtJobListChe = xmlRdtMessageJobList.getChe();
        assertNotNull(xmlRdtJobListChe);
        assertEquals("MA3", xmlRdtJobListChe.getCheId());

        XmlRdtJobListOutbound xmlRdtJobList = xmlRdtJobListChe.getXmlRdtJobListOutbound();
        assertNotNull(CHE_SHOULD_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlRdtJobList);
        assertNull(CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtWorkOutbound());

        // Three jobs are expected even though joblist declares totalCnt 7. The list therefore
        // follows the job elements, not that attribute.
        List<XmlRdtJobOutbound> jobs = xmlRdtJobList.getJobs();
        assertNotNull(jobs);
        assertEquals(3, jobs.size());

    }

    // The work block must be the only child block, and both the job count and the position count
    // are read from it.
    @Test
    public void testJobStepWork() {
        XmlRdtMessageOutbound xmlRdtMessageJobStep = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOB_STEP_MESSAGE);
        assertNotNull(xmlRdtMessageJobStep);
        XmlRdtCheOutbound xmlrdtJobStepChe = xmlRdtMessageJobStep.getChe();
        assertNotNull(xmlrdtJobStepChe);
        assertEquals("1845", xmlrdtJobStepChe.getCheId());

        XmlRdtWorkOutbound xmlRdtWorkOutbound = xmlrdtJobStepChe.getXmlRdtWorkOutbound();
        assertNotNull(CHE_SHOULD_HAVE_A_WORK_CHILD_ELEMENT, xmlRdtWorkOutbound);
        assertNull(CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtJobListOutbound());

        // One job element under work gives one job.
        List<XmlRdtJobOutbound> jobs = xmlRdtWorkOutbound.getJobs();
        assertNotNull(jobs);
        assertEquals(1, jobs.size());

        // Work-level positions collect those of its jobs. With one job holding a from and a to
        // position, 1 × 2 = 2.
        List<XmlRdtPositionOutbound> jobPositions = xmlRdtWorkOutbound.getPositions();
        assertNotNull(jobPositions);
        assertEquals(2, jobPositions.size());
    }

    // Checks the option list's units and the positions collected across them.
    @Test
    public void testOptionList() {
        XmlRdtMessageOutbound xmlRdtMessageOptionList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE);
        assertNotNull(xmlRdtMessageOptionList);
        XmlRdtCheOutbound xmlrdtOptionListChe = xmlRdtMessageOptionList.getChe();
        assertNotNull(xmlrdtOptionListChe);
        assertEquals("720", xmlrdtOptionListChe.getCheId());

        XmlRdtOptionListOutbound xmlRdtOptionList = xmlrdtOptionListChe.getXmlRdtOptionList();
        assertNotNull(CHE_SHOULD_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlRdtOptionList);
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtJobListOutbound());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtWorkOutbound());

        List<XmlRdtUnitOutbound> units = xmlRdtOptionList.getUnits();
        assertNotNull(units);
        assertEquals(2, units.size());

        // Option-list positions gather the units' positions. Two units with two positions each
        // give 2 × 2 = 4.
        List<XmlRdtPositionOutbound> unitPositions = xmlRdtOptionList.getPositions();
        assertNotNull(unitPositions);
        assertEquals(4, unitPositions.size());
    }

    // Checks each unit's index and its own position count, as opposed to the option-list total.
    @Test
    public void testUnit() {
        XmlRdtMessageOutbound xmlRdtMessageOptionList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE);
        assertNotNull(xmlRdtMessageOptionList);
        XmlRdtCheOutbound xmlrdtOptionListChe = xmlRdtMessageOptionList.getChe();
        assertNotNull(xmlrdtOptionListChe);
        assertEquals("720", xmlrdtOptionListChe.getCheId());

        XmlRdtOptionListOutbound xmlRdtOptionList = xmlrdtOptionListChe.getXmlRdtOptionList();
        assertNotNull(CHE_SHOULD_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlRdtOptionList);
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtJobListOutbound());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtWorkOutbound());

        List<XmlRdtUnitOutbound> units = xmlRdtOptionList.getUnits();
        assertNotNull(units);
        assertEquals(2, units.size());

        // Unit indexes come back as strings. The counter starts at 1 to match index='1' and
        // index='2', so this also checks that units keep their XML order.
        int unitCounter = 1;

        for (XmlRdtUnitOutbound unit : units) {
            assertEquals(Integer.toString(unitCounter), unit.getIndex());
            List<XmlRdtPositionOutbound> positions = unit.getPositions();
            assertNotNull(positions);
            // Each unit owns only its own from and to positions, never the other unit's, so each
            // list has 2 entries.
            assertEquals(2, positions.size());
            unitCounter++;
        }
    }

    // Both units exist but neither has a position element. Unit 1's container alone must not
    // produce positions.
    @Test
    public void testUnitWithEmptyPosition() {
        XmlRdtMessageOutbound xmlRdtMessageOptionList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE_EMPTY_UNIT);
        assertNotNull(xmlRdtMessageOptionList);
        XmlRdtCheOutbound xmlrdtOptionListChe = xmlRdtMessageOptionList.getChe();
        assertNotNull(xmlrdtOptionListChe);
        assertEquals("720", xmlrdtOptionListChe.getCheId());


        XmlRdtOptionListOutbound xmlRdtOptionList = xmlrdtOptionListChe.getXmlRdtOptionList();
        assertNotNull(CHE_SHOULD_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlRdtOptionList);
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtJobListOutbound());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlrdtOptionListChe.getXmlRdtWorkOutbound());

        List<XmlRdtUnitOutbound> units = xmlRdtOptionList.getUnits();
        assertNotNull(units);
        assertEquals(2, units.size());

        // Indexes are still expected as 1 and 2 in order, even for the empty second unit.
        int unitCounter = 1;

        for (XmlRdtUnitOutbound unit : units) {
            assertEquals(Integer.toString(unitCounter), unit.getIndex());
            List<XmlRdtPositionOutbound> positions = unit.getPositions();
            assertNotNull(positions);
            // The list must be empty, not null, for a unit with no position element.
            assertEquals(0, positions.size());
            unitCounter++;
        }
    }

    // Checks job indexes and per-job positions in the job-list form.
    @Test
    public void testJob() {
        XmlRdtMessageOutbound xmlRdtMessageJobList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);
        XmlRdtCheOutbound xmlRdtJobListChe = xmlRdtMessageJobList.getChe();
        assertNotNull(xmlRdtJobListChe);
        assertEquals("MA3", xmlRdtJobListChe.getCheId());

        XmlRdtJobListOutbound xmlRdtJobList = xmlRdtJobListChe.getXmlRdtJobListOutbound();
        assertNotNull(CHE_SHOULD_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlRdtJobList);
        assertNull(CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_WORK_CHILD_ELEMENT, xmlRdtJobListChe.getXmlRdtWorkOutbound());

        List<XmlRdtJobOutbound> jobs = xmlRdtJobList.getJobs();
        assertNotNull(jobs);
        assertEquals(3, jobs.size());
        // Job indexes are strings "1" to "3" in document order. The counter is compared through
        // Integer.toString, so an index parsed with padding or as a number would fail.
        int jobCounter = 1;

        for (XmlRdtJobOutbound job : jobs) {
            assertEquals(Integer.toString(jobCounter), job.getIndex());
            List<XmlRdtPositionOutbound> positions = job.getPositions();
            assertNotNull(positions);
            // Each job holds exactly its own from and to positions, not the che-level total of 6.
            assertEquals(2, positions.size());
            jobCounter++;
        }
    }

    // Checks the single job inside the work block of the job-step message.
    @Test
    public void testJobStepJob() {
        XmlRdtMessageOutbound xmlRdtMessageJobStep = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOB_STEP_MESSAGE);
        assertNotNull(xmlRdtMessageJobStep);
        XmlRdtCheOutbound xmlrdtJobStepChe = xmlRdtMessageJobStep.getChe();
        assertNotNull(xmlrdtJobStepChe);
        assertEquals("1845", xmlrdtJobStepChe.getCheId());

        XmlRdtWorkOutbound xmlRdtWorkOutbound = xmlrdtJobStepChe.getXmlRdtWorkOutbound();
        assertNotNull(CHE_SHOULD_HAVE_A_WORK_CHILD_ELEMENT, xmlRdtWorkOutbound);
        assertNull(CHE_SHOULD_NOT_HAVE_AN_OPTION_LIST_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtOptionList());
        assertNull(CHE_SHOULD_NOT_HAVE_A_JOB_LIST_CHILD_ELEMENT, xmlrdtJobStepChe.getXmlRdtJobListOutbound());

        List<XmlRdtJobOutbound> jobs = xmlRdtWorkOutbound.getJobs();
        assertNotNull(jobs);
        assertEquals(1, jobs.size());

        // Jobs under work carry no index attribute, so getIndex is expected to return null rather
        // than a default such as "0".
        XmlRdtJobOutbound job = jobs.get(0);
        assertNull(job.getIndex());

        List<XmlRdtPositionOutbound> positions = job.getPositions();
        assertNotNull(positions);
        assertEquals(2, positions.size());
    }

    // Has no @Test of its own and runs through the class-level annotation. It checks the ppos and
    // refID values of the job-step positions.
    public void testPositionInJobStepWorkXmlRdtMessage() {
        XmlRdtMessageOutbound xmlRdtMessageJobStep  = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOB_STEP_MESSAGE);


        assertNotNull(xmlRdtMessageJobStep);

        XmlRdtCheOutbound xmlrdtJobStepChe = xmlRdtMessageJobStep.getChe();
        assertNotNull(xmlrdtJobStepChe);
        assertEquals("1845", xmlrdtJobStepChe.getCheId());


        XmlRdtWorkOutbound xmlRdtWorkOutbound = xmlrdtJobStepChe.getXmlRdtWorkOutbound();
        assertNotNull(xmlRdtWorkOutbound);

        List<XmlRdtJobOutbound> jobStepJobs = xmlRdtWorkOutbound.getJobs();
        assertNotNull(jobStepJobs);
        XmlRdtJobOutbound job = jobStepJobs.get(0);
        // As in testJobStepJob, the missing index attribute must give null.
        assertNull(job.getIndex());

        List<XmlRdtPositionOutbound> positions = job.getPositions();
        assertNotNull(positions);
        assertEquals(2, positions.size());

        // Expected ppos and refID pairs in document order: the from position first, then the to
        // position. Row i is compared with the i-th position, so a change in position order fails
        // the test.
        String[][] pposRefIDForJobStepJobs = {{"1845", "E.HAIFA:1845..."},
                                              {"MB16107.1", "Y.HAIFA:MB.161.07.1"}
                                             };

        // Row 0 holds "1845" with its refID and row 1 holds "MB16107.1". A third position would
        // index past the two rows and throw ArrayIndexOutOfBoundsException.
        int jobStepJobCounter = 0;
        for (XmlRdtPositionOutbound position : positions) {
            assertNotNull(position);
            assertEquals(pposRefIDForJobStepJobs[jobStepJobCounter][0], position.getPpos());
            assertEquals(pposRefIDForJobStepJobs[jobStepJobCounter][1], position.getRefID());
            jobStepJobCounter++;
        }

    }

    // Checks each option-list unit's positions against expected ppos and refID values in document
    // order.
    public void testPositionInOptionListXmlRdtMessage() {

        XmlRdtMessageOutbound xmlRdtMessageOptionList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_OPTION_LIST_MESSAGE);
        assertNotNull(xmlRdtMessageOptionList);
        XmlRdtCheOutbound xmlrdtOptionListChe = xmlRdtMessageOptionList.getChe();
        assertNotNull(xmlrdtOptionListChe);
        XmlRdtOptionListOutbound xmlRdtOptionList = xmlrdtOptionListChe.getXmlRdtOptionList();
        assertNotNull(xmlRdtOptionList);

        List<XmlRdtUnitOutbound> units = xmlRdtOptionList.getUnits();
        assertNotNull(units);
        String[][] pposRefIDForUnits = {{"338C18.A", "Y.MAIN:CG.338.18.A"},
                                        {"328C12.A", "Y.MAIN:CG.328.12.A"},
                                        {"338C17.A", "Y.MAIN:CG.338.17.A"},
                                        {"328C19.A", "Y.MAIN:CG.328.19.A"}
                                       };

        // The counter advances per position, not per unit, so it walks all four rows across both
        // units. Unit 1 checks rows 0 and 1, and unit 2 checks rows 2 and 3.
        int unitCounter = 0;
        for(XmlRdtUnitOutbound unit : units) {

            assertNotNull(unit);

            List<XmlRdtPositionOutbound> positions = unit.getPositions();
            assertNotNull(positions);

            for (XmlRdtPositionOutbound position : positions) {
                assertNotNull(position);
                // Column 0 is the expected ppos and column 1 the expected refID, matching the
                // getPpos and getRefID calls.
                assertEquals(pposRefIDForUnits[unitCounter][0], position.getPpos());
                assertEquals(pposRefIDForUnits[unitCounter][1], position.getRefID());
                unitCounter++;
            }

        }


    }

    // Checks the job-list positions in document order across all three jobs.
    public void testPositionInJobListXmlRdtMessage() {
        XmlRdtMessageOutbound xmlRdtMessageJobList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);
        XmlRdtCheOutbound xmlRdtJobListChe = xmlRdtMessageJobList.getChe();
        assertNotNull(xmlRdtJobListChe);
        XmlRdtJobListOutbound xmlRdtJobList = xmlRdtJobListChe.getXmlRdtJobListOutbound();
        assertNotNull(xmlRdtJobList);

        List<XmlRdtJobOutbound> jobs = xmlRdtJobList.getJobs();
        assertNotNull(jobs);
        // Six rows for three jobs with a from and a to position each. Within each job the from row
        // comes before the to row, as in the XML.
        String[][] pposRefID = {{"MC10316.1", "Y.HAIFA:MC.103.16.1"},
                                {"MB16106.1", "Y.HAIFA:MB.161.06.1"},
                                {"MC09911.1", "Y.HAIFA:MC.099.11.1"},
                                {"MB15905.1", "Y.HAIFA:MB.159.05.1"},
                                {"MC09511.1", "Y.HAIFA:MC.095.11.1"},
                                {"MB15707.1", "Y.HAIFA:MB.157.07.1"}
                               };

        // positionCounter is never reset between jobs, so job 1 uses rows 0 and 1, job 2 rows 2
        // and 3, and job 3 rows 4 and 5.
        int positionCounter = 0;
        for(XmlRdtJobOutbound job : jobs) {
            List<XmlRdtPositionOutbound> positions = job.getPositions();
            assertNotNull(positions);

            for (XmlRdtPositionOutbound position : positions) {
                assertNotNull(position);
                assertEquals(pposRefID[positionCounter][0], position.getPpos());
                assertEquals(pposRefID[positionCounter][1], position.getRefID());
                positionCounter++;
            }
        }
    }

    // Reads the container of each job in the dispatch message's work block.
    public void testContainerIDInDispatchXmlRdtMessage() {
        XmlRdtMessageOutbound xmlRdtMessageJobList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_DISPATCH_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);
        XmlRdtCheOutbound xmlRdtJobListChe = xmlRdtMessageJobList.getChe();
        assertNotNull(xmlRdtJobListChe);
        XmlRdtWorkOutbound xmlrdtWork = xmlRdtJobListChe.getXmlRdtWorkOutbound();
        assertNotNull(xmlrdtWork);

        List<XmlRdtJobOutbound> jobs = xmlrdtWork.getJobs();
        assertNotNull(jobs);
        // The dispatch constant has one job, so the loop body runs once. It expects that job's
        // container EQID to be TEST0000001.
        for(XmlRdtJobOutbound job : jobs) {
            XmlRdtContainerOutbound container = job.getContainer();
            assertNotNull(container);
            assertEquals(TEST0000001, container.getEqId());
        }

    }

    
    // Checks that the wrapper collects one container key per job, in job order.
    public void testContainerIDInJobListXmlRdtMessage() {

        XmlRdtMessageOutbound xmlRdtMessageJobList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);

        // The wrapper is built from an already parsed message, so create must succeed before any
        // container ids can be read.
        XmlRdtMessageWrapperOutbound outboundWrapper = new XmlRdtMessageWrapperOutbound(xmlRdtMessageJobList);

        // Each ContainerNaturalKey is expected to print as the raw EQID string. Order follows the
        // jobs: TEST0000002, then TEST0000006, then TEST0000007.
        List<ContainerNaturalKey> containerIds = outboundWrapper.getContainerIds();
        assertEquals(3, containerIds.size());
        assertEquals(TEST0000002, containerIds.get(0).toString());
        assertEquals(TEST0000006, containerIds.get(1).toString());
        assertEquals(TEST0000007, containerIds.get(2).toString());
    }


    // Same expectations as the container test, on the constant whose first job uses tbdunit.
    public void testTBDIDInJobListXmlRdtMessage() {

        XmlRdtMessageOutbound xmlRdtMessageJobList = XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_TBD_JOBLIST_MESSAGE);
        assertNotNull(xmlRdtMessageJobList);

        // The first key must come from the tbdunit EQID. The wrapper therefore treats tbdunit and
        // container alike when collecting ids, giving the same three keys in the same order.
        XmlRdtMessageWrapperOutbound outboundWrapper = new XmlRdtMessageWrapperOutbound(xmlRdtMessageJobList);
        List<ContainerNaturalKey> containerIds = outboundWrapper.getContainerIds();
        assertEquals(3, containerIds.size());
        assertEquals(TEST0000002, containerIds.get(0).toString());
        assertEquals(TEST0000006, containerIds.get(1).toString());
        assertEquals(TEST0000007, containerIds.get(2).toString());
    }

    // Checks that schema validation rejects elements from an undeclared extra namespace, both by
    // default and with the property set explicitly.
    @Test
    public void testExtensibleMessageValidationEnabled() {
        // The first attempt runs before this test sets the property. Rejection here therefore
        // shows validation is on when the flag is unset, unless an earlier run in the same JVM
        // already set it.
        try {
            XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_EXTENDED_MESSAGE_WITHOUT_JOB);
            // Reaching fail means create accepted the message. fail throws an AssertionError,
            // which the IllegalArgumentException catch below does not catch, so the test fails.
            fail("Should not accept the message as validation enabled by default");
        } catch (IllegalArgumentException inE) {
            // The expected fragment is the validator's report for the first element in the extra
            // namespace. Changing the schema or parser can change this wording and break the
            // check.
            assertContains(
                    "The matching wildcard is strict, but no declaration can be found for element 'ouchy:car'.",
                    inE.getMessage());
        }

        // Sets the flag to "true" through Boolean.TRUE.toString() and expects the same rejection.
        // System.setProperty changes JVM-wide state and nothing here restores it, so later code in
        // the same JVM sees VALIDATE as true.
        System.setProperty("com.talbero.ecn4.xmlrdt.VALIDATE", Boolean.TRUE.toString());
        try {
            XmlRdtMessageOutbound.create(OUTBOUND_XML_RDT_JOBLIST_EXTENDED_MESSAGE_WITHOUT_JOB);
            // As above, a parse that succeeds reaches fail, and the test fails.
            fail("Should not accept the message as validation enabled by explicitly");
        } catch (IllegalArgumentException inE) {
            assertContains(
                    "The matching wildcard is strict, but no declaration can be found for element 'ouchy:car'.",
                    inE.getMessage());
        }

    }
}
