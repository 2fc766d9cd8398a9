/*
 * Exercises XmlRdtStateMachineBridge.setDisplayMessage for CHE 54 inside a cache-backed test
 * context. Each case parses a fixed XML message into a JDOM document and wraps it in an XmlTree.
 * The bridge then rewrites the tree, and the result is converted to W3C DOM so XMLUnit XPath
 * assertions can check the displayMsg element. All cases share one context, and the CHE_MESSAGE
 * state attribute set in the second case is still set for every later case, so the cases must run
 * in this order.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.Ecn4XmlFactory;
import com.talbero.ecn4.util.XmlTree;

import java.io.IOException;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.XMLAssert;
import org.custommonkey.xmlunit.XMLUnit;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.DOMBuilder;
import org.jdom.output.DOMOutputter;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * Places the suite in the TestNG group xmlrdt2, so it runs when that group is selected.
 */
@Test(groups = {"xmlrdt2"})
public class XmlRdtStateMachineBridgeSaTestSuite extends Ecn4TestCase {

  // Baseline login message for CHE 54 whose displayMsg has msgID 0 and the text "No Error".
  private static final String MESSAGE1 = "<message formId='FORM_LOGIN' ack='N' MSID='-1'>" +
          "<che CHID='54' equipType='ASC' status='Working'>" +
          "<pool name='UNASSIGNED'>" +
          "<list count='6' type='pow'>" +
          "<pow name='K32' mode='Manual' />" +
          "<pow name='K33' mode='Manual' />" +
          "<pow name='K34' mode='Manual' />" +
          "<pow name='K35' mode='Manual' />" +
          "<pow name='K36' mode='Manual' />" +
          "<pow name='UNASSIGNED' mode='Custom' />" +
          "</list>" +
          "</pool>" +
          "<displayMsg msgID='0'>No Error</displayMsg>" +
          "</che></message>";

  // Same message as MESSAGE1 except that displayMsg has msgID 1 and a different text.
  private static final String MESSAGE2 = "<message formId='FORM_LOGIN' ack='N' MSID='-1'>" +
          "<che CHID='54' equipType='ASC' status='Working'>" +
          "<pool name='UNASSIGNED'>" +
          "<list count='6' type='pow'>" +
          "<pow name='K32' mode='Manual' />" +
          "<pow name='K33' mode='Manual' />" +
          "<pow name='K34' mode='Manual' />" +
          "<pow name='K35' mode='Manual' />" +
          "<pow name='K36' mode='Manual' />" +
          "<pow name='UNASSIGNED' mode='Custom' />" +
          "</list>" +
          "</pool>" +
          "<displayMsg msgID='1'>Some other Error</displayMsg>" +
          "</che></message>";

  // Message with no che element, so displayMsg sits directly under the root.
  private static final String MESSAGE3 = "<message formId='FORM_LOGIN' ack='N' MSID='-1'>" +
          "<displayMsg msgID='0'>No Error</displayMsg>" +
          "</message>";

  // Same as MESSAGE1 but with the non-numeric msgID X, which the bridge must reject.
  private static final String MESSAGE4 = "<message formId='FORM_LOGIN' ack='N' MSID='-1'>" +
          "<che CHID='54' equipType='ASC' status='Working'>" +
          "<pool name='UNASSIGNED'>" +
          "<list count='6' type='pow'>" +
          "<pow name='K32' mode='Manual' />" +
          "<pow name='K33' mode='Manual' />" +
          "<pow name='K34' mode='Manual' />" +
          "<pow name='K35' mode='Manual' />" +
          "<pow name='K36' mode='Manual' />" +
          "<pow name='UNASSIGNED' mode='Custom' />" +
          "</list>" +
          "</pool>" +
          "<displayMsg msgID='X'>No Error</displayMsg>" +
          "</che></message>";

  private static final String TEST_MSG = "testMessage";
  private static final String DEFAULT_MSG = "No Error";
  private static final String SOME_OTHER_MSG = "Some other Error";
  // Exact exception text the last case expects from setDisplayMessage.
  private static final String ERROR_MSG = "/message/che/displayMessage/@msgId must be an integer!";

  @Test
  public void testSetDisplayMessage() {
    // The test body runs inside this CacheTemplate and is started by initAndExecute at the end of
    // the method.
    CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
      protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, JDOMException, XpathException {
        IEcn4Context context = inBootstrap.getContext();
        CheNaturalKey cheNaturalKey = CheNaturalKey.get("54");
        Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheNaturalKey, inBootstrap.getContext());
        // Stops early if CHE 54 is not in the test data, since every case looks it up by this key.
        TestCase.assertNotNull(che);
        XmlRdtStateMachineBridge xmlRdtStateMachineBridge = new XmlRdtStateMachineBridge(context);

        DOMBuilder domBuilder = new DOMBuilder();
        DOMOutputter domOutputter = new DOMOutputter();

        // Makes XMLUnit's parser in buildTestDocument resolve entities with the application's
        // resolver.
        XMLUnit.setTestEntityResolver(Ecn4XmlFactory.getEntityResolver());

        //1. che element is existing but no state has been set
        Document doc = domBuilder.build(XMLUnit.buildTestDocument(MESSAGE1));

        // The result is read back from the tree after the call, not from the original document
        // variable.
        XmlTree testXmlTree = new XmlTree(doc);
        xmlRdtStateMachineBridge.setDisplayMessage(testXmlTree, cheNaturalKey);
        doc = testXmlTree.getTreeDocument();

        // XMLAssert works only on W3C DOM, so the JDOM result is converted before the XPath
        // checks.
        org.w3c.dom.Document resultWDoc = domOutputter.output(doc);
        XMLAssert.assertXpathExists("/message/che/displayMsg", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo(DEFAULT_MSG, "/message/che/displayMsg/text()", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo("0", "/message/che/displayMsg/@msgID", resultWDoc);

        //2. che element is existing and a display message state has been set
        XmlRdtHelper.setStateAttribute(cheNaturalKey, StateAttributeKey.CHE_MESSAGE, TEST_MSG, context);
        // A fresh document is parsed for each case because the previous one was already rewritten
        // by the bridge.
        doc = domBuilder.build(XMLUnit.buildTestDocument(MESSAGE1));
        testXmlTree = new XmlTree(doc);
        xmlRdtStateMachineBridge.setDisplayMessage(testXmlTree, cheNaturalKey);
        doc = testXmlTree.getTreeDocument();

        resultWDoc = domOutputter.output(doc);
        XMLAssert.assertXpathExists("/message/che/displayMsg", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo(TEST_MSG, "/message/che/displayMsg/text()", resultWDoc);
        // With the state attribute set, the text is replaced by TEST_MSG and the msgID becomes 12.
        XMLAssert.assertXpathEvaluatesTo("12", "/message/che/displayMsg/@msgID", resultWDoc);

        //3. changing message without an state attribute check
        doc = domBuilder.build(XMLUnit.buildTestDocument(MESSAGE2));
        // MESSAGE2 carries msgID 1, and the expected result keeps its own text and id even though
        // CHE_MESSAGE is still set from the previous case.
        testXmlTree = new XmlTree(doc);
        xmlRdtStateMachineBridge.setDisplayMessage(testXmlTree, cheNaturalKey);
        doc = testXmlTree.getTreeDocument();

        resultWDoc = domOutputter.output(doc);
        XMLAssert.assertXpathExists("/message/che/displayMsg", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo(SOME_OTHER_MSG, "/message/che/displayMsg/text()", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo("1", "/message/che/displayMsg/@msgID", resultWDoc);

        //4. che element missing
        doc = domBuilder.build(XMLUnit.buildTestDocument(MESSAGE3));
        // Without a che element, the root-level displayMsg stays at "No Error" with id 0, and no
        // che element is added.
        testXmlTree = new XmlTree(doc);
        xmlRdtStateMachineBridge.setDisplayMessage(testXmlTree, cheNaturalKey);
        doc = testXmlTree.getTreeDocument();

        resultWDoc = domOutputter.output(doc);
        XMLAssert.assertXpathExists("/message/displayMsg", resultWDoc);
        XMLAssert.assertXpathNotExists("/message/che/displayMsg", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo(DEFAULT_MSG, "/message/displayMsg/text()", resultWDoc);
        XMLAssert.assertXpathEvaluatesTo("0", "/message/displayMsg/@msgID", resultWDoc);

        //5. create document with no appropriate message id
        doc = domBuilder.build(XMLUnit.buildTestDocument(MESSAGE4));
        // A non-integer msgID must make setDisplayMessage throw IllegalArgumentException carrying
        // ERROR_MSG.
        XmlTree xmlTree = new XmlTree(doc);
        try {
          xmlRdtStateMachineBridge.setDisplayMessage(xmlTree, cheNaturalKey);
          // Reached only if no exception was thrown, which fails the test.
          TestCase.fail("Should thrown an exception as msgID is not an integer value");
        } catch (IllegalArgumentException e) {
          TestCase.assertEquals("Mismatch error message ", ERROR_MSG, e.getMessage()
          );
        }

      }
    };
    // Starts the template, which builds the bootstrap and calls execute with it.
    cacheTemplate.initAndExecute();
  }
}
