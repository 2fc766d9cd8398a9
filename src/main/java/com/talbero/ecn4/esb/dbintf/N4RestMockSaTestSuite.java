package com.talbero.ecn4.esb.dbintf;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.IEndpointConfigurationManager;
import com.talbero.ecn4.esb.dbintf.api.ITransferPointStatus;
import com.talbero.xpscache.cache.NetworkNode;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.junit.Ignore;
import org.mockito.Mockito;
import org.mule.api.MuleMessage;
import org.mule.module.client.MuleClient;
import org.mule.tck.FunctionalTestCase;
import org.mule.tck.functional.FunctionalTestComponent;

/**
 * Functional tests of the transfer point enrichment flow against a mocked N4 REST service
 *
 */
@Ignore
public class N4RestMockSaTestSuite extends FunctionalTestCase {

    @Override
    protected String getConfigResources() {
        return "mule/dbintf/functional-mocks.xml";
    }

    public void testEnrichTransferPointNotInterruptedByErrorMessages() throws Exception {
        // 'n4' must name a FunctionalTestComponent in the loaded config, or the lookup fails.
        FunctionalTestComponent n4ChassisRestService = getFunctionalTestComponent("n4");
        n4ChassisRestService.setReturnData(SAMPLE_CHASSIS_XML);

        ITransferPointStatus transferPointStatusMock = Mockito.mock(ITransferPointStatus.class);
        Mockito.when(transferPointStatusMock.getChassisId()).thenReturn("1");
        Mockito.when(transferPointStatusMock.getTranGkey()).thenReturn(0L);
        Mockito.when(transferPointStatusMock.getChassisIds()).thenReturn(ImmutableList.of("1", "2"));

        NetworkNode n4RestNode = LocalAscService.createN4RestNode();
        IEndpointConfigurationManager endpointConfigMock = Mockito.mock(IEndpointConfigurationManager.class);
        // createUnresolved builds the address without a DNS lookup of the node's address.
        Mockito.when(endpointConfigMock.getN4RestEndpoint())
                .thenReturn(InetSocketAddress.createUnresolved(n4RestNode._ipAddress, n4RestNode._port));

        // Registered before the message is sent so the flow can find these objects under the names
        // 'endpointConfig' and 'scope'.
        muleContext.getRegistry().registerObject("endpointConfig",endpointConfigMock);
        String[]scopeCoordinates = {"MAH", "USNWK", "PORTELIZABETH", "MAIN"};
        muleContext.getRegistry().registerObject("scope",scopeCoordinates);

        n4ChassisRestService.setLogMessageDetails(true);

        MuleClient client = new MuleClient(muleContext);
        MuleMessage result = client.send("vm://enrichTransferPointStatus", transferPointStatusMock, null);
        // Passes only if the flow replies with the mock's XML exactly as returned.
        assertEquals(SAMPLE_CHASSIS_XML, result.getPayload());
    }

    public void testEnrichTransferPointExceptionNotInterruptFlow() throws Exception {
        FunctionalTestComponent n4ChassisRestService = getFunctionalTestComponent("n4");
        n4ChassisRestService.setReturnData(SAMPLE_CHASSIS_XML);

        ITransferPointStatus inputMessage = Mockito.mock(ITransferPointStatus.class);
        Mockito.when(inputMessage.getChassisId()).thenReturn("1");
        Mockito.when(inputMessage.getTranGkey()).thenReturn(0L);
        Mockito.when(inputMessage.getChassisIds()).thenReturn(ImmutableList.of("1", "2"));

        NetworkNode n4RestNode = LocalAscService.createN4RestNode();
        IEndpointConfigurationManager endpointConfigMock = Mockito.mock(IEndpointConfigurationManager.class);
        Mockito.when(endpointConfigMock.getN4RestEndpoint())
                .thenReturn(InetSocketAddress.createUnresolved(n4RestNode._ipAddress, n4RestNode._port));

        muleContext.getRegistry().registerObject("endpointConfig",endpointConfigMock);
        String[]scopeCoordinates = {"MAH", "USNWK", "PORTELIZABETH", "MAIN"};
        muleContext.getRegistry().registerObject("scope",scopeCoordinates);

        n4ChassisRestService.setLogMessageDetails(true);
        // With both settings on, the mock throws an IOException instead of returning the sample
        // XML.
        n4ChassisRestService.setExceptionToThrow(IOException.class);
        n4ChassisRestService.setThrowException(true);

        MuleClient client = new MuleClient(muleContext);
        // Marks in the log that the stack trace that follows is expected.
        LOGGER.info("Exception stack trace expected...");
        MuleMessage result = client.send("vm://enrichTransferPointStatus", inputMessage, null);
        // Only the payload type is checked: after the mock fails, the flow must still reply with a
        // transfer point status.
        assertTrue(result.getPayload() instanceof  ITransferPointStatus);
    }

    /**
     * Sample reply that mixes a chassis profile with ChassisNotFound messages; the first test
     * requires it to come back unchanged.
     */
    private static final String SAMPLE_CHASSIS_XML = "<chassisDetails>\n" +
            "    <chassisProfile weightUnit=\"KG\" overallWeight=\"1500.0\" lengthUnit=\"MTR\" overallLength=\"18.3\" id=\"CHPF1\">\n" +
            "        <chassis crane=\"1\" teu=\"2\"/>\n" +
            "        <chassis crane=\"1\" teu=\"2\"/>\n" +
            "        <chassis crane=\"0\" teu=\"3\"/>\n" +
            "        <chassis crane=\"0\" teu=\"\"/>\n" +
            "        <chassis crane=\"0\" teu=\"\"/>\n" +
            "    </chassisProfile>\n" +
            "    <displayMsg msgID=\"ChassisNotFound\">Chassis Details are not found for chsNbr:JUNK837552</displayMsg>\n" +
            "    <displayMsg msgID=\"ChassisNotFound\">Chassis Details are not found for chsNbr:JUNK837553</displayMsg>\n" +
            "</chassisDetails>";

    private static final Logger LOGGER = Logger.getLogger(N4RestMockSaTestSuite.class);

}
