/*
 * Tests message filtering. Under the DPWA_BAD_STATE_MODEL configuration, a FORM_LOGIN request from
 * CHE 720 while it is in state INITIAL gets an ack whose displayMsg reports the form/state
 * mismatch. The single test builds the request and the full expected response, then compares them
 * as whole messages.
 */
package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * This is a test for verifying how our framework filters messages.
 */
@Test(groups = {"xmlrdt"})
public class MessageFilterXmlRdtSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

    public MessageFilterXmlRdtSaTestSuite() {}

    @Test
    public void testOutboundMessageFilter() {

        // DPWA_BAD_STATE_MODEL removes transition from INITIAL on 2632/formId=FORM_LOGIN.
        CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_BAD_STATE_MODEL) {

            @Override
            protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {

                IEcn4Context context = inBootstrap.getContext();
                assertLogin(context);

            }

            // The request carries MSID 8. The expected response echoes it on the message and
            // inside the displayMsg text.
            private void assertLogin(IEcn4Context inContext) throws Exception {

                String inputMsg =
                        "<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
                            "  <che CHID='720'>" +
                                "    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
                                    "      <pool name='UNASSIGNED'/>" +
                                "    </user>" +
                            "  </che>" +
                        "</message>";

                // The whole response is the expected value, so every attribute, pow entry and the
                // escaped displayMsg text must match. Any change to the model's pow list or the
                // CHE's attributes breaks this test.
                String outputMsg =
                        "<message formId='FORM_LOGIN' ack='Y' MSID='8'>" +
                            "  <che xmlns:test='http://www.ouchy.ch' CHID='720' equipType='STRAD' MTEU='2' DSTA='IDLE' OPMD='SELF_COMPLETE' APOW='K31' twinCapable='N' status='Unavail' locale='en_US' test:mock='attrib'>" +
                                "    <pool name='UNASSIGNED'>" +
                                    "      <list count='6' type='pow'>" +
                                        "        <pow name='K32' mode='Manual'/>" +
                                        "        <pow name='K33' mode='Manual'/>" +
                                        "        <pow name='K34' mode='Manual'/>" +
                                        "        <pow name='K35' mode='Manual'/>" +
                                        "        <pow name='K36' mode='Manual'/>" +
                                        "        <pow name='UNASSIGNED' mode='OptimizeStrads'/>" +
                                    "      </list>" +
                                "    </pool>" +
                                "    <displayMsg msgID='7'>" +
                                    "Message with formId &gt;FORM_LOGIN&lt; does not match current state [INITIAL] (MSID=8)" +
                                "</displayMsg>" +
                            "  </che>" +
                        "</message>";

                // Compares the entire response message, unlike the XPath-based helper used in
                // other suites.
                assertMessageRequestResponse(
                        inContext,
                        inputMsg,
                        outputMsg
                );
            }

        };
        // Builds the cache from the bad state model and runs execute above.
        template.initAndExecute();
    }

}
