/*
 * Exercises the XML and inequality assertions inherited from Ecn4TestCase with inputs that should
 * pass and inputs that should be rejected. Each rejection case calls the assertion inside a try
 * block and treats AssertionFailedError, the type junit assertions throw, as the expected outcome.
 * The XML cases rely on setupXmlUnit ignoring attribute order, whitespace and comments, while
 * swapped siblings and extra attributes are expected to be rejected.
 */
package com.talbero.ecn4;

import java.io.IOException;
import java.util.Arrays;

import junit.framework.AssertionFailedError;

import org.jdom.JDOMException;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * SA tests for the {@link Ecn4TestCase} utility methods.
 */
@Test(groups = "core")
public class Ecn4TestCaseSaTestSuite extends Ecn4TestCase {
    /**
     * The literal pairs passed below cover identical text, reordered attributes with added
     * indentation, swapped sibling elements, and extra attributes.
     */
    @Test
    public void testAssertXmlSimilar() throws IOException, SAXException, JDOMException {
        String expected = "<root><node att1='1' att2='2'/><node/></root>";

        String resultWithBlankAndAttributeOrder =
                "<root>\n" +
                        "    <node att2='2' att1='1'/>\n" +
                        "\t<node/>\n" +
                        "</root>";

        String resultWithBlankAndAttributeCount =
                "<root><node att1='1' att2='2' att3='3'/><node att3='3'/></root>";

        String resultWithElementOrder =
                "<root><node/><node att1='1' att2='2'/></root>";

        //assert similar for 2 identical strings
        assertXmlSimilar("<root><node att1='1' att2='2'/><node/></root>",
                "<root><node att1='1' att2='2'/><node/></root>");

        //assert similar for 2 strings with different spacing and attribute order
        assertXmlSimilar("<root><node att1='1' att2='2'/><node/></root>",
                "<root>\n" +
                        "    <node att2='2' att1='1'/>\n" +
                        "\t<node/>\n" +
                        "</root>");

        // The expected text puts the attributes on the first node and the result puts them on the
        // second, so the comparison is expected to report a difference.
        try {
            //assert similar fails for 2 strings with different element order
            assertXmlSimilar("<root><node att1='1' att2='2'/><node/></root>",
                    "<root><node/><node att1='1' att2='2'/></root>");
            fail("should not accept different node order");
        } catch (AssertionFailedError e) {
            // expected
        }

        // The result adds att3 to both nodes, and ignoring attribute order does not hide an
        // attribute that exists on only one side.
        try {
            //assert similar fails for 2 strings with different attribute count on one element
            assertXmlSimilar("<root><node att1='1' att2='2'/><node/></root>",
                    "<root><node att1='1' att2='2' att3='3'/><node att3='3'/></root>");
            fail("should not accept different attribute count");
        } catch (AssertionFailedError e) {
            // expected
        }
    }

    /**
     * Placeholder substitution runs only on the result document; after it, the usual MSID
     * substitution and XMLUnit comparison follow.
     */
    @Test
    public void testAssertXmlSimilarWithPlaceHolders()
            throws JDOMException, IOException, SAXException {

        final String placeHolder = "anyValue";
        final String replacementXPath = "settings/component/setting/@value";
        final String expectedXml = "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<settings>" +
                "  <component name='foo'>" +
                "    <setting name='bar' value='anyValue'/>" +
                "  </component>" +
                "</settings>";
        final String closeXml = "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<settings>" +
                "  <component name='foo'>" +
                "    <setting name='bar' value='someValue'/>" +
                "  </component>" +
                "</settings>";

        // setting/@value in the result is replaced by anyValue, so someValue against the expected
        // anyValue compares equal.
        assertXmlSimilar(expectedXml, closeXml,
                Arrays.asList(replacementXPath),
                Arrays.asList(placeHolder));


        final String placeHolder1 = "anyValue";
        // No element matches this path, so nothing is replaced and the two identical documents
        // compare equal on their own.
        final String replacementXPath1 = "settings/component/nonexistent/@value";
        final String expectedXml1 = "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<settings>" +
                "  <component name='foo'>" +
                "    <setting name='bar' value='foo'/>" +
                "  </component>" +
                "</settings>";
        final String closeXml1 = "<?xml version='1.0' encoding='UTF-8'?>\n" +
                "<settings>" +
                "  <component name='foo'>" +
                "    <setting name='bar' value='foo'/>" +
                "  </component>" +
                "</settings>";

        assertXmlSimilar(expectedXml1, closeXml1,
                Arrays.asList(replacementXPath1),
                Arrays.asList(placeHolder1));
    }

    /**
     * assertNotEquals relies on ObjectUtils.equals, which treats two nulls as equal, a null
     * against a value as unequal, and values of different types such as Boolean and Long as
     * unequal.
     */
    @Test
    public void testAssertNotEquals() {
        // ok if two values are not equal
        assertNotEquals(Boolean.TRUE, 0L);
        assertNotEquals(Boolean.TRUE, Boolean.FALSE);
        assertNotEquals(Boolean.TRUE, null);
        assertNotEquals(null, Boolean.TRUE);

        // fails if the two values are equal
        try {
            // Two nulls count as equal, so this call is expected to throw.
            assertNotEquals(null, null);
            fail("This should not be reached.");
        } catch (AssertionFailedError e) {
            // expected
        }
        try {
            assertNotEquals(Boolean.TRUE, Boolean.TRUE);
            fail("This should not be reached.");
        } catch (AssertionFailedError e) {
            // expected
        }
        try {
            // Two distinct Long instances holding 1 are equal by equals, which shows the check
            // compares values rather than identity.
            assertNotEquals(new Long(1L), new Long(1L));
            fail("This should not be reached.");
        } catch (AssertionFailedError e) {
            // expected
        }
    }
}
