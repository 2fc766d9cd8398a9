/*
 * Exercises XmlRdtRequestProcessor end to end by building raw XML request strings and passing each
 * through sendRequest inside a CacheTemplate whose execute body receives the bootstrap context.
 * Results are checked either on the returned XML tree with an XPath assertion or on CHE state
 * attributes read back through XmlRdtHelper. The helpers assertLogin, assertClearMessage and
 * assertPingNoChe build type 2632, 2630 and 2609 messages. The clear-message test depends on its
 * order: log in, set the message attribute, confirm it is present, send the clear request, then
 * expect the attribute to be null.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.util.XmlTree;
import com.talbero.xpscache.CheBizMetafield;

import java.io.IOException;
import java.util.Collections;

import junit.framework.TestCase;

import org.custommonkey.xmlunit.exceptions.XpathException;
import org.intellij.lang.annotations.Language;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

@Test(groups = {"xmlrdt2"})
public class XmlRdtRequestProcessorSaTestSuite extends Ecn4TestCase {

	// Natural key of the CHE used by the clear-message test; the data set must contain it, since
	// the lookup result is asserted non-null before anything is sent.
	private static final String MANNED_CHE = "701";
	private static final String DISPLAY_MESSAGE ="This is a test Message";

	@Test
	public void testClearMessageTransition() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
		    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {

		    	IEcn4Context context = inBootstrap.getContext();
		    	Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(MANNED_CHE), context);
		    	TestCase.assertNotNull(che);
		    	
		    	// The login reply is not inspected here; sendRequest only checks that some reply
		    	// tree came back.
		    	assertLogin(context, MANNED_CHE, "1234");
		    	
		    	XmlRdtHelper.setStateAttribute(che.getNaturalKey(), StateAttributeKey.CHE_MESSAGE, DISPLAY_MESSAGE, context);
		    	
                // The value is read back before the clear request, so the null check afterwards
                // shows that the request removed the attribute rather than that it was never set.
                String contextResultBefore = (String) XmlRdtHelper.getStateAttribute(che.getNaturalKey(), StateAttributeKey.CHE_MESSAGE, context);
		    	TestCase.assertNotNull(contextResultBefore);
		    	
		    	assertClearMessage(context, MANNED_CHE);
		    	
		    	String contextResultAfter = (String) XmlRdtHelper.getStateAttribute(che.getNaturalKey(), StateAttributeKey.CHE_MESSAGE, context);
		    	TestCase.assertNull(contextResultAfter);
		    }

			private void assertClearMessage(IEcn4Context inContext, String inCheId) {
				// Type 2630 request with action 'K' on the che element; the test expects it to
				// leave CHE_MESSAGE null for the given CHID.
				@Language("XML") final String inputMsg = "<message type='2630' formId='FORM_UNAVAILABLE' MSID='8'>" +
				  "  <che CHID='" + inCheId + "' action='K'>" +
				  "  </che>" +
				"</message>";
				sendRequest(inputMsg, inContext);
			}
		  }.initAndExecute();
	}
	
	@Test
	public void testPingToLoginNoChe() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
		    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {

		    	IEcn4Context context = inBootstrap.getContext();
		    	
		    	// A ping with an empty CHID is expected to answer with FORM_SELECT_CHE and display
		    	// message id "0".
		    	assertPingNoChe("0", context);
		    }
		  }.initAndExecute();
	}
	
	@Test
	public void testPingToLoginWithUnnamedChe() {
		new CacheTemplate(TestConfiguration.DEFAULT) {
		    protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws IOException, SAXException, XpathException {

		    	IEcn4Context context = inBootstrap.getContext();
		    	
				// change first unsupported che to no FullName and shortName
				Che firstChe = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(Che.class, new IDomainObjectFilter<Che>() {
					@Override
					public boolean accept(Che inCandidate) {
						// Only CheKind.ASC is matched, even though the assertion message below
						// allows any unsupported kind.
						return CheKind.ASC.equals(inCandidate.getCheKindEnum());
					}
				}, context);
				
				TestCase.assertNotNull("This test needs an ASC in the data set (or any kind of unsupported che)", firstChe);
				
				// Full name and short name are blanked in two separate updates, one map entry
				// each; the ping that follows must then get the same reply as a ping with no CHE
				// at all.
				DomainModelTestUtil.update(firstChe, Collections.singletonMap(CheBizMetafield.FULL_NAME, ""), context);
				DomainModelTestUtil.update(firstChe, Collections.singletonMap(CheBizMetafield.SHORT_NAME, ""), context);
		    	assertPingNoChe("0", context);
		    }

		  }.initAndExecute();
	}
	
	private static void assertPingNoChe(@NotNull String inExpectedMessageId, @NotNull IEcn4Context inContext) throws IOException, SAXException, XpathException {
		@Language("XML") final String inputMsg = "<message type='2609' MSID='1'>" +
				  "  <che CHID=''/>" +
				"</message>";
    	final XmlTree outputXml = sendRequest(inputMsg, inContext);
   	  	// Form id and msgID must both match within one predicate on the message element; for "0"
   	  	// the path is /message[@formId='FORM_SELECT_CHE' and che/displayMsg/@msgID = '0'].
   	  	assertXPath("/message[@formId='FORM_SELECT_CHE' and che/displayMsg/@msgID = '" + inExpectedMessageId + "']",
   	  				outputXml.getTreeString());	
	}
	
	private static void assertLogin(@NotNull IEcn4Context inContext, @NotNull String inCheId, @NotNull String inLogname) {
		@Language("XML") final String inputMsg = "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
				  "  <che CHID='" + inCheId + "'>" +
				    "    <user AVAL='L' PGRM='CHE' LOGN='" + inLogname + "'>" +
				      "      <pool name='UNASSIGNED'/>" +
				    "    </user>" +
				  "  </che>" +
				"</message>";
		sendRequest(inputMsg, inContext);
	}
	
	private static XmlTree sendRequest(@Language("XML") @NotNull String inInputMsg, @NotNull IEcn4Context inContext) {
		// Each request gets a newly built processor over the given context, so no processor
		// instance is shared between requests.
		final XmlRdtRequestProcessor xmlRdtRequestProcessor = new XmlRdtRequestProcessor(true, inContext);
		final XmlTree outputXmlTree = xmlRdtRequestProcessor.handleMessage(inInputMsg);
		assertNotNull(outputXmlTree);	
		return outputXmlTree;
	}
}
