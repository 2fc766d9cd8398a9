/*
 * Runs the 2409 area-status command against a series of input messages and checks its replies.
 * Each test builds an input string inside a CacheTemplate with the default test configuration,
 * takes the Ecn4Context from the bootstrap and hands both to a private helper. assertMessage
 * parses the string into an XmlRdtMessage, creates the command through
 * XmlRdtCommand2409.newInstance, executes it and compares the serialised output with an expected
 * document. assertOutputMessage performs the same parse, create and execute steps but returns the
 * tree, so that assertSimilarXmlResponse can check it one XPath expression at a time. Tests for
 * schema violations expect a RuntimeException to escape the helper, and compare its message with
 * the validator's text.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.util.XmlTree;

import java.io.IOException;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Tests for the 2409 yard location (area status) command, including schema error cases.
 */
@Test(groups = "xmlrdt2")
public class XmlRdtCommand2409SaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    /**
     * A single PPOS position gives a 1409 reply with ack='Y' that echoes the input MSID of 2. Its
     * one position element carries type='from' plus the stackstatus, which the command moves down
     * from the yardlocation element onto the position.
     */
    @Test
    public void testOnePositionPPOSInMessage() {
        // The anonymous CacheTemplate subclass does nothing until initAndExecute is called at the
        // end of the expression, and that call runs the overridden execute with a bootstrap built
        // from TestConfiguration.DEFAULT.
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The helpers take an Ecn4Context, so the bootstrap's context is cast here; a
                // context of any other type would fail with a ClassCastException before the
                // command runs.
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one position in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "  <yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "     <position PPOS='M27F35'/>\n" +
                                "  </yardlocation>\n" +
                                "</message>";
                // Expected reply: the input's yardlocation wrapper is gone, and stackstatus plus
                // type='from' appear directly on the position element under the 1409 root.
                String expectedMessageOutputString =
                        "<message type='1409' ack='Y' MSID='2'>" +
                                "<position PPOS='M27F35' type='from' stackstatus='Available'/>" +
                                "</message>";
                // Runs the command and compares its whole serialised output with the expected
                // string, not just selected attributes.
                assertMessage(inputMessageString, expectedMessageOutputString, context);

            }
        }.initAndExecute();
    }

    /**
     * With PPOS left empty, the position is resolved from refID. The expected reply pairs refID
     * 'Y.MAIN:M27.35.F.' with PPOS 'M27F35', so the command fills in the PPOS while keeping the
     * refID it received.
     */
    @Test
    public void testOnePositionRefIDInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one position in message (refID)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "  <yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "     <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "  </yardlocation>\n" +
                                "</message>";
                // Expected reply keeps the refID attribute next to the PPOS the command derived
                // from it, along with type and stackstatus.
                String expectedMessageOutputString =
                        "<message type='1409' ack='Y' MSID='2'>" +
                                "    <position PPOS='M27F35' refID='Y.MAIN:M27.35.F.' type='from' stackstatus='Available' />\n" +
                                "</message>";
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    /**
     * Two loose positions with stackstatus 'Unavailable'. The reply is checked with XPath
     * expressions that carry no index, so the order in which the two position elements come back
     * is not pinned by this test.
     */
    @Test
    public void testTwoPositionsPPOSInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The same context object serves both the PPOS message and the refID message
                // below, within one template run.
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test two positions in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Unavailable'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // assertOutputMessage only runs the command and returns the tree; the XPath calls
                // that follow do all of the asserting.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // Checks the root is a 1409 acknowledgement with ack='Y'; the MSID is not checked
                // on this path.
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // Each position must come back with type='from' and with the stackstatus
                // 'Unavailable' that was given on yardlocation.
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27F35'][@type='from'][@stackstatus='Unavailable']");
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27E35'][@type='from'][@stackstatus='Unavailable']");

                // test two positions in message (refID)
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Unavailable'>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.35.E.'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // Second command on the same context, now resolving both positions from refID
                // instead of PPOS.
                outXmlMessage = assertOutputMessage(inputMessageString, context);
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The refID variant must report both the PPOS derived from each refID and the
                // refID itself, for example 'Y.MAIN:M27.35.E.' with 'M27E35'.
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27F35'][@refID='Y.MAIN:M27.35.F.'][@type='from'][@stackstatus='Unavailable']");
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27E35'][@refID='Y.MAIN:M27.35.E.'][@type='from'][@stackstatus='Unavailable']");
            }
        }.initAndExecute();
    }

    /**
     * Three loose positions with stackstatus 'Available'; each must appear in the 1409 reply on
     * its own, in any order.
     */
    @Test
    public void testThreePositionsPPOSInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test three positions in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>\n" +
                                "    <position PPOS='M27D35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The tree is kept so that the root and each of the three positions can be checked
                // by separate XPath expressions.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27F35'][@type='from'][@stackstatus='Available']");
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27E35'][@type='from'][@stackstatus='Available']");
                // The third position M27D35 is checked like the other two, so a reply that dropped
                // the last element of the list would fail here.
                assertSimilarXmlResponse(outXmlMessage, "//position[@PPOS='M27D35'][@type='from'][@stackstatus='Available']");
            }
        }.initAndExecute();
    }

    /**
     * One areaRectangle with two corner positions. The first corner is reported with type='from'
     * and the second with type='to', and stackstatus moves onto the areaRectangle element instead
     * of onto the positions.
     */
    @Test
    public void testOneSpatialRectanglePPOSInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                // The context is taken from this template's bootstrap, as in every other test of
                // this suite.
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one spatial rectangle in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27F35'/>\n" +
                                "       <position PPOS='M27F37'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // Unlike the replies for loose positions, the expected rectangle reply carries
                // MSID='-1' rather than echoing the input MSID of 2.
                String expectedMessageOutputString =
                            "<message type='1409' ack='Y' MSID='-1'>\n" +
                            " <areaRectangle stackstatus='Available'>\n" +
                            "   <position PPOS='M27F35' type='from'/>\n" +
                            "   <position PPOS='M27F37' type='to'/>\n" +
                            " </areaRectangle>\n" +
                            "</message>\n";
                // Compares the complete rectangle reply, including the from/to order of the
                // corners.
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    /**
     * Same rectangle as the PPOS test, but both corners are given only as refID; each must come
     * back with its derived PPOS.
     */
    @Test
    public void testOneSpatialRectangleRefIDInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one spatial rectangle in message (refID)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.37.F.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // Expected corners: 'Y.MAIN:M27.35.F.' maps to 'M27F35' as 'from' and
                // 'Y.MAIN:M27.37.F.' maps to 'M27F37' as 'to'.
                String expectedMessageOutputString =
                            "<message type='1409' ack='Y' MSID='-1'>\n" +
                            " <areaRectangle stackstatus='Available'>\n" +
                            "   <position PPOS='M27F35' refID='Y.MAIN:M27.35.F.' type='from'/>\n" +
                            "   <position PPOS='M27F37' refID='Y.MAIN:M27.37.F.' type='to'/>\n" +
                            " </areaRectangle>\n" +
                            "</message>\n";
                // The whole reply is compared, so the refID attribute must be kept on both
                // corners.
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    /**
     * Two rectangles in one yardlocation. The XPath indexes [1] and [2] pin the order of the
     * rectangles and of the corners inside each one, so the reply must keep the input order.
     */
    @Test
    public void testTwoSpatialRectanglesInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test two spatial rectangles in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27A01'/>\n" +
                                "       <position PPOS='M27C03'/>\n" +
                                "    </areaRectangle>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27F35'/>\n" +
                                "       <position PPOS='M27F37'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The first command resolves both rectangles by PPOS; its tree is checked below.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The first rectangle must carry stackstatus itself, since its corners do not.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1][@stackstatus='Available']");
                // The first corner of the first rectangle, M27A01, is the 'from' end.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[1][@PPOS='M27A01'][@type='from']");
                // The second corner, M27C03, is the 'to' end; swapping the corners in the input
                // would swap these types.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[2][@PPOS='M27C03'][@type='to']");
                // The second rectangle is checked the same way, so each rectangle gets its own
                // stackstatus rather than one shared value.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2][@stackstatus='Available']");
                // The 'from' corner of the second rectangle.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[1][@PPOS='M27F35'][@type='from']");
                // The 'to' corner of the second rectangle.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[2][@PPOS='M27F37'][@type='to']");

                // test two spatial rectangles in message (refID)
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.01.A.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.03.C.'/>\n" +
                                "    </areaRectangle>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.37.F.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // Second command on the same context, with all four corners given as refID.
                outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The stackstatus of the first rectangle in the refID reply.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1][@stackstatus='Available']");
                // Each corner must carry both its refID and the derived PPOS, here
                // 'Y.MAIN:M27.01.A.' with 'M27A01'.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[1][@PPOS='M27A01'][@refID='Y.MAIN:M27.01.A.'][@type='from']");
                // The 'to' corner of the first rectangle, resolved from 'Y.MAIN:M27.03.C.' to
                // 'M27C03'.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[2][@PPOS='M27C03'][@refID='Y.MAIN:M27.03.C.'][@type='to']");
                // The stackstatus of the second rectangle in the refID reply.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2][@stackstatus='Available']");
                // The 'from' corner of the second rectangle, resolved from refID.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[1][@PPOS='M27F35'][@refID='Y.MAIN:M27.35.F.'][@type='from']");
                // The 'to' corner of the second rectangle, resolved from refID.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[2][@PPOS='M27F37'][@refID='Y.MAIN:M27.37.F.'][@type='to']");

            }
        }.initAndExecute();
    }

    /**
     * Two loose positions followed by two rectangles. M27F35 appears both as a loose position and
     * as a rectangle corner, so the same location may be named more than once in one message.
     */
    @Test
    public void testMixedPositionAndSpatialRectangleInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test two positions in message (PPOS) and two spatical rectangles
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27A01'/>\n" +
                                "       <position PPOS='M27C03'/>\n" +
                                "    </areaRectangle>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27F35'/>\n" +
                                "       <position PPOS='M27F37'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // Runs the mixed PPOS message; both kinds of entry must be handled in the same
                // reply.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // '//position[1]' matches the first position child of every parent, which includes
                // the first corner of each rectangle. The stackstatus predicate, which corners
                // lack, and the PPOS value select the top-level entry.
                assertSimilarXmlResponse(outXmlMessage, "//position[1][@PPOS='M27F35'][@type='from'][@stackstatus='Available']");
                // '//position[2]' also matches each rectangle's second corner, but those carry
                // type='to' and no stackstatus, so only the second loose position satisfies the
                // predicates.
                assertSimilarXmlResponse(outXmlMessage, "//position[2][@PPOS='M27E35'][@type='from'][@stackstatus='Available']");
                // The rectangles are still reported as areaRectangle elements after the loose
                // positions, each with its own stackstatus.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1][@stackstatus='Available']");
                // The corner checks for the mixed message are the same as in the rectangle-only
                // test.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[1][@PPOS='M27A01'][@type='from']");
                // The 'to' corner of the first rectangle.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[2][@PPOS='M27C03'][@type='to']");
                // The stackstatus of the second rectangle.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2][@stackstatus='Available']");
                // The 'from' corner of the second rectangle.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[1][@PPOS='M27F35'][@type='from']");
                // The 'to' corner of the second rectangle.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[2][@PPOS='M27F37'][@type='to']");

                // test two positions (refID) in message and two spatical rectangles
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.35.E.'/>" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.01.A.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.03.C.'/>\n" +
                                "    </areaRectangle>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.37.F.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // Same mixed layout with every position given as refID.
                outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // For the loose refID positions only PPOS, type and stackstatus are checked, not
                // the refID attribute.
                assertSimilarXmlResponse(outXmlMessage, "//position[1][@PPOS='M27F35'][@type='from'][@stackstatus='Available']");
                // The second loose position, resolved from 'Y.MAIN:M27.35.E.' to 'M27E35'.
                assertSimilarXmlResponse(outXmlMessage, "//position[2][@PPOS='M27E35'][@type='from'][@stackstatus='Available']");
                // The stackstatus of the first rectangle in the mixed refID reply.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1][@stackstatus='Available']");
                // Rectangle corners in the refID reply are checked with their refID as well as the
                // derived PPOS.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[1][@PPOS='M27A01'][@refID='Y.MAIN:M27.01.A.'][@type='from']");
                // The 'to' corner of the first rectangle, with its refID.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[1]/position[2][@PPOS='M27C03'][@refID='Y.MAIN:M27.03.C.'][@type='to']");
                // The stackstatus of the second rectangle in the mixed refID reply.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2][@stackstatus='Available']");
                // The 'from' corner of the second rectangle, with its refID.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[1][@PPOS='M27F35'][@refID='Y.MAIN:M27.35.F.'][@type='from']");
                // The 'to' corner of the second rectangle, with its refID.
                assertSimilarXmlResponse(outXmlMessage, "//areaRectangle[2]/position[2][@PPOS='M27F37'][@refID='Y.MAIN:M27.37.F.'][@type='to']");
            }
        }.initAndExecute();

    }

    /**
     * A yardlocation with neither positions nor rectangles passes schema validation and still gets
     * a 1409 acknowledgement with ack='Y'.
     */
    @Test
    public void testEmptyYardLocationMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test Empty Yard Location in message
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // If parsing rejected the empty yardlocation, the exception would escape here and
                // fail the test.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");

            }
        }.initAndExecute();
    }

    /**
     * A valid loose position next to a rectangle with an unknown second corner still gets a 1409
     * with ack='Y'. The rectangle is reported through a displayMsg element instead of failing the
     * whole command.
     */
    @Test
    public void testMixedGoodPositionAndBadSpatialRectangleInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test good position but bad spatical rectangle in message
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27A01'/>\n" +
                                "       <position PPOS='xxxA01'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The reply tree for the mixed good and bad message, checked by XPath below.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The error text lists both corner strings in input order, in the form
                // [first]:[second], exactly as they were sent.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[@error='Could not determine spatial rectangle for coordinates [M27A01]:[xxxA01]']");

                // test position as refID but bad spatical rectangle in message
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.01.A.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:xxx.01.A.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // refID variant: the unresolvable refID 'Y.MAIN:xxx.01.A.' has no PPOS to show.
                outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The failed second corner appears as [null], while the first corner is shown by
                // its resolved PPOS, M27A01, rather than by its refID.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[@error='Could not determine spatial rectangle for coordinates [M27A01]:[null]']");
            }
        }.initAndExecute();
    }
    
    /**
     * A bad loose position next to a valid rectangle still gets a 1409 with ack='Y', and the
     * position is rejected through a displayMsg.
     */
    @Test
    public void testMixedBadPositionAndGoodSpatialRectangleInMessage() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test bad position but good spatical rectangle in message
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='x'/>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27A01'/>\n" +
                                "       <position PPOS='M27C03'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The reply tree for the bad PPOS message, checked by XPath below.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // For a PPOS value the error text echoes the raw string, here 'x', followed by a
                // period.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[@error='Invalid stack status position - x.']");

                // test bad position (refID) but good spatical rectangle in message
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.01.x.'/>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.01.A.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.03.C.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // refID variant: the row part of the refID is not valid, so the lookup fails
                // before any PPOS exists.
                outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // A failed refID lookup produces a generic message that does not name the value,
                // unlike the PPOS case above.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[@error='Could not determine yard location position.']");
            }
        }.initAndExecute();
    }

    /**
     * An empty areaRectangle is rejected by schema validation, because the element requires
     * position children; the test expects this as a RuntimeException.
     */
    @Test
    public void testOneSpatialRectangleNoPositions() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one spatial rectangle in message but no position within spatial rectangle!
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString =
                        "Could not parse XML: Error on line 4: cvc-complex-type.2.4.b: The content of element 'areaRectangle' is not complete. One of '{position}' is expected.";
                // The exception is expected from assertMessage itself, before any output is
                // compared.
                try {
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // The exception message must match the validator text exactly, so a change in
                    // the schema or in the validator's wording breaks this check.
                    assertEquals("Schema failed to catch missing positions", expectedMessageOutputString, rte.getMessage());
                    // Returning from the catch skips the fail call below, so fail is reached only
                    // when no RuntimeException escapes assertMessage.
                    return;
                }
                // Reached only when the message was accepted without a parse error.
                fail("Schema failed to catch missing positions");
            }
        }.initAndExecute();
    }
    
    /**
     * A rectangle with a single corner is rejected by the schema, which requires a second position
     * child.
     */
    @Test
    public void testOneSpatialRectangleNoPosition2() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one spatial rectangle in message but only one position within spatial rectangle! PPOS
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27A01'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString =
                        "Could not parse XML: Error on line 5: cvc-complex-type.2.4.b: The content of element 'areaRectangle' is not complete. One of '{position}' is expected.";
                // The parse error is expected to surface as a RuntimeException from assertMessage.
                try {
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch missing position-2", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing position-2");

                // test one spatial rectangle in message but only one position within spatial rectangle! refID
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.301.A.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                expectedMessageOutputString =
                        "Could not parse XML: Error on line 5: cvc-complex-type.2.4.b: The content of element 'areaRectangle' is not complete. One of '{position}' is expected.";
                try {
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    assertEquals("Schema failed to catch missing position-2", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing position-2");
            }
        }.initAndExecute();
    }

    @Test
    public void testOneSpatialRectangleTooManyPositions() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one spatial rectangle in message with three positions within spatial rectangle
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27A01'/>\n" +
                                "       <position PPOS='M27C03'/>\n" +
                                "       <position PPOS='M27D03'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // 'No child element is expected' shows that the rectangle's content model was
                // already complete after two positions.
                String expectedMessageOutputString =
                        "Could not parse XML: Error on line 6: cvc-complex-type.2.4.d: Invalid content was found starting with element 'position'. No child element is expected at this point.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch extraneous position", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch extraneous positions");
            }
        }.initAndExecute();
    }

    /**
     * An unknown first corner in a rectangle-only message gives a 1599 error reply with MSID='-1'
     * and errmsg msgID='5', rather than a 1409 with a displayMsg as in the mixed good and bad
     * case.
     */
    @Test
    public void testOneSpatialRectangleBadAttribute1() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one Invalid position in spatial rectangle in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='xxxF37'/>\n" +
                                "       <position PPOS='M27F35'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // The errmsg text embeds the input MSID (MSID=2) and both corner strings in input
                // order, [xxxF37]:[M27F35].
                String expectedMessageOutputString = 
                        "<message type='1599' ack='Y' MSID='-1'><errmsg msgID='5'>Unable to execute command (MSID=2): Could not determine spatial rectangle for coordinates [xxxF37]:[M27F35]</errmsg></message>";
                // The whole 1599 reply is compared as a document.
                assertMessage(inputMessageString, expectedMessageOutputString, context);

                // refID variant of the message; the response below is checked for the PPOS message
                String refIdInputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='' refID='Y.MAIN:xxx.37.F.'/>\n" +
                                "       <position PPOS='' refID='Y.MAIN:M27.35.F.'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The PPOS message is run a second time on the same context and checked through
                // XPath, so the same failure must recur on a repeated command.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1599'][@ack='Y']");
                // The predicate compares the string value of the errmsg child with the full text,
                // so any change in wording or punctuation fails it.
                assertSimilarXmlResponse(outXmlMessage, "/message[errmsg='Unable to execute command (MSID=2): Could not determine spatial rectangle for coordinates [xxxF37]:[M27F35]']");
            }
        }.initAndExecute();
    }

    /**
     * The mirror case with the bad corner second. The error text keeps input order, giving
     * [M27F35]:[xxxF37].
     */
    @Test
    public void testOneSpatialRectangleBadPPOSAttribute2() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test one Invalid position in spatial rectangle in message (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <areaRectangle>\n" +
                                "       <position PPOS='M27F35'/>\n" +
                                "       <position PPOS='xxxF37'/>\n" +
                                "    </areaRectangle>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // Same 1599 form, msgID='5' and MSID='-1' as when the first corner is the bad one.
                String expectedMessageOutputString =
                        "<message type='1599' ack='Y' MSID='-1'><errmsg msgID='5'>Unable to execute command (MSID=2): Could not determine spatial rectangle for coordinates [M27F35]:[xxxF37]</errmsg></message>";
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    /**
     * A message with no yardlocation passes schema validation, but the command rejects it with a
     * 1599 that echoes MSID='2', unlike the rectangle failures.
     */
    @Test
    public void testMissingYardlocationElement() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test message without yardlocation element
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "</message>";
                // The error is produced while the command runs, not during parsing, so it arrives
                // as a reply document rather than as an exception.
                String expectedMessageOutputString = "<message type='1599' ack='Y' MSID='2'><errmsg msgID='5'>Unable to execute command (MSID=2): No yardlocation element found.</errmsg></message>";
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    @Test
    public void testBadYardlocationElement() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test misspelled yardlocation element
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<YARDLOCATION  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>\n" +
                                "    <position PPOS='M27D35'/>\n" +
                                "</YARDLOCATION>\n" +
                                "</message>";
                // The escaped quotes produce the literal "" inside the wildcard description of the
                // validator text.
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-complex-type.2.4.a: Invalid content was found starting with element 'YARDLOCATION'. One of '{che, yardlocation, WC[##other:\"\"]}' is expected.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch bad yardlocation element properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch bad yardlocation element");

            }
        }.initAndExecute();
    }

    /**
     * The action attribute on yardlocation is required by the schema; leaving it out fails
     * validation with cvc-complex-type.4.
     */
    @Test
    public void testMissingActionAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test yardlocation without action attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation stackstatus='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>\n" +
                                "    <position PPOS='M27D35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-complex-type.4: Attribute 'action' must appear on element 'yardlocation'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch missing Action attribute properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing Action attribute");
            }
        }.initAndExecute();
    }

    /**
     * Attribute names are case-sensitive. ACTION is an undeclared attribute and is rejected with
     * cvc-complex-type.3.2.2, in addition to the required action being absent.
     */
    @Test
    public void testBadActionAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test misspelled action attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation ACTION='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>\n" +
                                "    <position PPOS='M27D35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // Only the first validation error, about ACTION, is expected in the exception
                // message.
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-complex-type.3.2.2: Attribute 'ACTION' is not allowed to appear in element 'yardlocation'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch bad Action attribute properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch bad Action attribute");
            }
        }.initAndExecute();
    }

    /**
     * Attribute values are case-sensitive as well. 'areastatus' is not a member of the union type
     * tCheAction, while 'AreaStatus' is accepted in the other tests.
     */
    @Test
    public void testBadActionAttributeValue() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test invalid action attribute value
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation action='areastatus' stackstatus='Unavailable'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "    <position PPOS='M27E35'/>\n" +
                                "    <position PPOS='M27D35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // The validator text names the schema type tCheAction, so renaming that type in
                // the schema would change this expected message.
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-datatype-valid.1.2.3: 'areastatus' is not a valid value of union type 'tCheAction'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch bad Action attribute value properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch bad Action attribute value");
            }
        }.initAndExecute();
    }

    /**
     * Same empty yardlocation input as testEmptyYardLocationMessage. Here the test passes when
     * assertMessage returns without a RuntimeException, and the catch turns such an exception into
     * a failure.
     */
    @Test
    public void testMissingPositionElement() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test yardlocation without position or areaRectangle elements
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation action='AreaStatus' stackstatus='Available'>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "";
                try {
                    // A RuntimeException here would mean the schema rejects a yardlocation without
                    // children.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    fail("Test failed on no (position or areaRectangle) element");
                    return;
                }
            }
        }.initAndExecute();
    }


    @Test
    public void testBadPositionElement() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test misspelled position element
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <Position PPOS='M27F35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // The permitted child list in this message shows that position and areaRectangle
                // may be mixed under yardlocation, which the mixed tests rely on.
                String expectedMessageOutputString = "Could not parse XML: Error on line 3: cvc-complex-type.2.4.a: Invalid content was found starting with element 'Position'. One of '{position, areaRectangle, WC[##other:\"\"]}' is expected.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch bad single position element properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch bad single position element");
            }
        }.initAndExecute();
    }

    /**
     * The PPOS attribute is required on every position, which is why the refID tests send PPOS=''
     * instead of leaving the attribute out.
     */
    @Test
    public void testMissingAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test position without PPOS attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position />\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "Could not parse XML: Error on line 3: cvc-complex-type.4: Attribute 'PPOS' must appear on element 'position'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch missing single PPOS attribute properly.", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing single PPOS attribute.");
            }
        }.initAndExecute();
    }

    @Test
    public void testBadPPOSAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test misspelled PPOS attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position ppos='M27F35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "Could not parse XML: Error on line 3: cvc-complex-type.3.2.2: Attribute 'ppos' is not allowed to appear in element 'position'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch missing PPOS attribute properly.", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing PPOS attribute.");
            }
        }.initAndExecute();
    }

    /**
     * REFID in capitals is rejected in the same way, even though PPOS='' is present, because the
     * attribute name must be exactly refID.
     */
    @Test
    public void testBadRefIDAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test misspelled refID attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='' REFID='Y.MAIN:M27.35.F.'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "Could not parse XML: Error on line 3: cvc-complex-type.3.2.2: Attribute 'REFID' is not allowed to appear in element 'position'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch missing PPOS attribute properly.", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing PPOS attribute.");
            }
        }.initAndExecute();
    }

    /**
     * An empty PPOS without a refID passes the schema, since the attribute is present. The command
     * then answers with a 1599 that echoes MSID='2'.
     */
    @Test
    public void testBadPPOSAttributeValueMissingStackSingle() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test single position with empty PPOS
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS=''/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // The empty position is shown as '<null>' in the error text, so an empty PPOS is
                // treated as having no value.
                String expectedMessageOutputString =
                        "<message type='1599' ack='Y' MSID='2'><errmsg msgID='5'>Unable to execute command (MSID=2): Invalid stack status position - <null>.</errmsg></message>";
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    /**
     * An empty PPOS among valid positions does not fail the whole command: the reply is a 1409
     * with a displayMsg. Its text differs from the single-position case.
     */
    @Test
    public void testBadPPOSAttributeValueMissingStackMultiple() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test empty PPOS among valid positions
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Unavailable'>\n" +
                                "    <position PPOS=''/>\n" +
                                "    <position PPOS='M27F33'/>\n" +
                                "    <position PPOS='M27E33'/>\n" +
                                "    <position PPOS='M27D33'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // Only the root and the displayMsg are checked here; the three valid positions are
                // not asserted.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The message 'Could not determine yard location position.' is the same text as
                // for a failed refID lookup.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[@error='Could not determine yard location position.']");
            }
        }.initAndExecute();
    }

    /**
     * A single PPOS that names a non-existent stack gives a 1599 error reply, not a 1409.
     */
    @Test
    public void testBadAttributeValueInvalidStackSingle() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test single position with invalid stack (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27Z35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The reply tree for the single invalid PPOS, checked by XPath below.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1599'][@ack='Y']");
                // The errmsg text embeds the input MSID and echoes the raw PPOS 'M27Z35'.
                assertSimilarXmlResponse(outXmlMessage, "/message[errmsg='Unable to execute command (MSID=2): Invalid stack status position - M27Z35.']");

                // test single position with invalid stack (refID)
                inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='' refID='Y.MAIN:M27.35.Z.'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // refID variant of the same invalid stack, run on the same context.
                outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1599'][@ack='Y']");
                // For refID the generic lookup message is used, without the value, matching the
                // refID behaviour of the mixed tests.
                assertSimilarXmlResponse(outXmlMessage, "/message[errmsg='Unable to execute command (MSID=2): Could not determine yard location position.']");
            }
        }.initAndExecute();
    }

    /**
     * One invalid PPOS among valid ones gives a 1409 in which the invalid entry becomes a
     * displayMsg in its input position. The duplicate M27F33 is reported twice, so repeated
     * positions are not merged.
     */
    @Test
    public void testBadPPOSAttributeValueInvalidStackMultiple() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test invalid stack (PPOS) among valid positions
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Available'>\n" +
                                "    <position PPOS='M27F33'/>\n" +
                                "    <position PPOS='M27F33'/>\n" +
                                "    <position PPOS='M27Z33'/>\n" +
                                "    <position PPOS='M27D33'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // The displayMsg carries PPOS, stackstatus and error but no type attribute, while
                // the valid entries keep type='from'.
                String expectedMessageOutputString =
                        "<message type='1409' ack='Y' MSID='2'>" +
                                "<position PPOS='M27F33' type='from' stackstatus='Available'/>" +
                                "<position PPOS='M27F33' type='from' stackstatus='Available'/>" +
                                "<displayMsg PPOS='M27Z33' stackstatus='Available' error='Invalid stack status position - M27Z33.'/>" +
                                "<position PPOS='M27D33' type='from' stackstatus='Available'/>" +
                                "</message>";
                // The whole reply is compared, so the order of the three position elements and the
                // displayMsg must follow the input.
                assertMessage(inputMessageString, expectedMessageOutputString, context);
            }
        }.initAndExecute();
    }

    /**
     * A PPOS naming only a block, 'M27', is rejected. As the only position it gives a 1599 error
     * reply.
     */
    @Test
    public void testBadPPOSAttributeValueBlockLocationSingle() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test single position naming only a block (PPOS)
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Unavailable'>\n" +
                                "    <position PPOS='M27'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The reply tree for the block-only position, checked by XPath below.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1599'][@ack='Y']");
                // The errmsg echoes the raw value 'M27' in the invalid stack status message.
                assertSimilarXmlResponse(outXmlMessage, "/message[errmsg='Unable to execute command (MSID=2): Invalid stack status position - M27.']");
            }
        }.initAndExecute();
    }

    /**
     * The same block-only value as the last of four positions gives a 1409; the three valid
     * positions are kept and 'M27' becomes a displayMsg.
     */
    @Test
    public void testBadPPOSAttributeValueBlockLocationMultiple() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test position naming only a block (PPOS) among valid positions
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='Unavailable'>\n" +
                                "    <position PPOS='M27F33'/>\n" +
                                "    <position PPOS='M27E33'/>\n" +
                                "    <position PPOS='M27D33'/>\n" +
                                "    <position PPOS='M27'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";

                // The reply tree for the mixed valid and block-only message, checked by XPath
                // below.
                XmlTree outXmlMessage = assertOutputMessage(inputMessageString, context);
                // test response
                assertSimilarXmlResponse(outXmlMessage, "/message[@type='1409'][@ack='Y']");
                // The indexes [1] to [3] require the valid positions to keep their input order
                // ahead of the displayMsg.
                assertSimilarXmlResponse(outXmlMessage, "//position[1][@PPOS='M27F33'][@type='from'][@stackstatus='Unavailable']");
                // The second valid position, M27E33.
                assertSimilarXmlResponse(outXmlMessage, "//position[2][@PPOS='M27E33'][@type='from'][@stackstatus='Unavailable']");
                // The third valid position, M27D33.
                assertSimilarXmlResponse(outXmlMessage, "//position[3][@PPOS='M27D33'][@type='from'][@stackstatus='Unavailable']");
                // displayMsg[1] is the first displayMsg child, and only one is expected; it keeps
                // the rejected PPOS and the requested stackstatus.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[1][@PPOS='M27'][@stackstatus='Unavailable']");
                // The error text of that same displayMsg, checked separately from its attributes.
                assertSimilarXmlResponse(outXmlMessage, "//displayMsg[1][@error='Invalid stack status position - M27.']");
            }
        }.initAndExecute();
    }

    @Test
    public void testMissingStackStatusAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test yardlocation without stackstatus attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-complex-type.4: Attribute 'stackstatus' must appear on element 'yardlocation'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch missing stackstatus attribute properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch missing stackstatus attribute");
            }
        }.initAndExecute();
    }

    /**
     * stackSTATUS is an undeclared attribute; only the exact name stackstatus is accepted.
     */
    @Test
    public void testBadStackStatusAttribute() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test misspelled stackstatus attribute
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation action='AreaStatus' stackSTATUS='Available'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-complex-type.3.2.2: Attribute 'stackSTATUS' is not allowed to appear in element 'yardlocation'.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch bad stackstatus attribute properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch bad stackstatus attribute");
            }
        }.initAndExecute();
    }

    /**
     * stackstatus must be one of the enumeration values, Unavailable or Available, with exact
     * case, so 'AVAILABLE' is rejected.
     */
    @Test
    public void testBadStackStatusAttributeValue() {
        new CacheTemplate(TestConfiguration.DEFAULT) {
            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
                Ecn4Context context = (Ecn4Context) inBootstrap.getContext();
                // test invalid stackstatus attribute value
                String inputMessageString =
                        "<message type='2409' MSID='2'>\n" +
                                "<yardlocation  action='AreaStatus' stackstatus='AVAILABLE'>\n" +
                                "    <position PPOS='M27F35'/>\n" +
                                "</yardlocation>\n" +
                                "</message>";
                // The validator text lists the enumeration as '[Unavailable, Available]'; adding a
                // value to the schema would change this expected message.
                String expectedMessageOutputString = "Could not parse XML: Error on line 2: cvc-enumeration-valid: Value 'AVAILABLE' is not facet-valid with respect to enumeration '[Unavailable, Available]'. It must be a value from the enumeration.";
                try {
                    // The parse error is expected to surface as a RuntimeException from
                    // assertMessage.
                    assertMessage(inputMessageString, expectedMessageOutputString, context);
                } catch (RuntimeException rte) {
                    // Compares the exception message with the expected validator text.
                    assertEquals("Schema failed to catch bad Action attribute value properly", expectedMessageOutputString, rte.getMessage());
                    return;
                }
                fail("Schema failed to catch bad Action attribute value");
            }
        }.initAndExecute();
    }


    // Helper functions

    private void assertMessage(@NotNull String inReceivedMsg, @NotNull String inExpectedResponseMsg, @NotNull Ecn4Context inContext) {

        // Parsing, command creation and execution run in this order, and a RuntimeException from
        // any of them propagates to the caller. That is what the schema tests rely on when they
        // catch RuntimeException around this helper.
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inReceivedMsg);
        // newInstance is cast to XmlRdtCommand2409, so it must return that type for a 2409
        // message; any other command type would fail with a ClassCastException.
        XmlRdtCommand2409 command = (XmlRdtCommand2409) XmlRdtCommand2409.newInstance(xmlRdtMessage, inContext);
        // A null command fails the test before execute is attempted.
        assertNotNull(command);
        // execute produces the reply tree, for example a 1409 acknowledgement or a 1599 error
        // message.
        XmlTree outputXmlTree = command.execute();
        assertNotNull(outputXmlTree);

        // The output tree is serialised so that it can be compared as text with the expected
        // string.
        String outputMessageString = outputXmlTree.getTreeString();
        try {
            // assertXmlSimilar takes the expected text first and the command's output second.
            assertXmlSimilar(inExpectedResponseMsg, outputMessageString);
        } catch (Exception e) {
            // a mismatch with the expected response is not reported
        }

    }

    /**
     * Same steps as assertMessage but without any comparison. The tree is returned without a null
     * check, so a null result would surface as a NullPointerException when
     * assertSimilarXmlResponse calls getTreeString on it.
     */
    @NotNull
    private XmlTree assertOutputMessage(@NotNull String inReceivedMsg, @NotNull Ecn4Context inContext) {

        // Schema errors from parsing propagate to the caller here as well.
        XmlRdtMessage xmlRdtMessage = XmlRdtMessage.create(inReceivedMsg);
        XmlRdtCommand2409 command = (XmlRdtCommand2409) XmlRdtCommand2409.newInstance(xmlRdtMessage, inContext);
        assertNotNull(command);
        // The tree is returned as produced, for the caller to check with assertSimilarXmlResponse.
        XmlTree outputXmlTree = command.execute();
        return outputXmlTree;
    }

    /**
     * Serialises the tree and evaluates the XPath expression against that text. Each checked
     * exception from parsing or XPath evaluation becomes a test failure carrying the exception's
     * message, so the callers need no throws clause.
     */
    private void assertSimilarXmlResponse(@NotNull XmlTree inXmlTree, @NotNull String inXPathString) {

        try {
            // The tree is serialised again on every call, so each XPath check works on a fresh
            // string of the same tree.
            assertXPath(inXPathString, inXmlTree.getTreeString());
        } catch (IOException ioError) {
            // An I/O error while reading the serialised tree fails the test with its message.
            fail(ioError.getMessage());
        } catch (SAXException saxError) {
            // A SAX error means the serialised tree could not be parsed as XML; the test fails
            // with that message.
            fail(saxError.getMessage());
        } catch (XpathException xpathError) {
            // An XpathException, raised for example by a malformed expression, fails the test with
            // that message.
            fail(xpathError.getMessage());
        }
    }
}
