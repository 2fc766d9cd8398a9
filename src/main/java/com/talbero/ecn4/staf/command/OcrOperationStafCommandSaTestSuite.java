/*
 * Tests how OcrOperationStafCommand handles its arguments, using the same argument text a STAF
 * caller would send. Each test turns a command string into parameters with
 * StafCommandFactory.extractParameters, builds the command through the list-based createCommand
 * and runs it. The test passes if the result contains the expected text. setUp runs before each
 * test and sets system properties that turn on OCR and choose the APS provider. In the success
 * case the command connects to the local host on the port named by the command's OCR port setting,
 * so something must accept connections there.
 */
package com.talbero.ecn4.staf.command;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4MuleTestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.xpscache.staf.StafCommandFactory;

import java.util.List;

import junit.framework.TestCase;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Unit tests for {@link OcrOperationStafCommand}
 */
@Test(groups = {"staf"})
public final class OcrOperationStafCommandSaTestSuite extends Ecn4MuleTestCase {

    // Two CODA fragments are separated by a comma, so the test expects more than one parameter;
    // createCommand rejects any count other than one.
    private static final String OCR_OPERATION_TOO_MANY_ARGUMENTS = "OcrOperation(<CODA msgid=\"AP20110904000002\">, <CODA msgid=\"AP20110904000003\">)";
    
    // The command reads only the root element name, CODA, and the first msgid attribute found by
    // //@msgid, here the root's. These become the header's message type and MESSAGE-ID lines, and
    // the whole text is sent unchanged as the payload.
    private static final String OCR_OPERATION_OK = "OcrOperation(<CODA msgid=\"AP20110904000002\" msgtime=\"2011-09-04 00:01:42.361\" tranid=\"AP20110904000005\" xmlns=\"http://www.aps-technology.com\">" +
            "  <Crane name=\"K31\" />" +
            "  <VesselVoyage vessel=\"VSSL01\" voyage=\"VSSL01\" />" +
            "  <Move starttime=\"2011-09-04 00:00:57.000\" endtime=\"2011-09-04 00:01:40.000\" movetype=\"LOAD\" spreadersize=\"SINGLE20\" startLocation=\"CHASSIS\" endLocation=\"SHIP\"/>" +
            "  <Spreader name=\"SEASIDE\" area=\"MAIN\" weight=\"0\">" +
            "    <Container length=\"20\" spreaderPosition=\"SINGLE\" tractorPosition=\"FORWARD\" number=\"CNTR0000100\" scan=\"FULL_READ\" expected=\"EXACT_MATCH\" confidence=\"90\" scantime=\"2011-09-04 00:01:05.000\" isException=\"false\">" +
            "      <Images>" +
            "        <Image view=\"LEFT\" camera=\"CraneBR2\" confidence=\"0\" distance=\"688\" type=\"IMAGE\" url=\"\\\\imagehost1.example\\Images\\CR04\\2011\\09\\04\\AP20110904000005\\000.jpg\" />" +
            "        <Image view=\"LEFT\" camera=\"CraneBR2\" distance=\"0\" type=\"VIDEO\" url=\"\\\\imagehost2.example\\Images\\2011\\09\\04\\CraneBR2\\Tx149632.avi\" />" +
            "      </Images>" +
            "      <EndVesselPosition bay=\"3\" cell=\"2\" tier=\"82\"/>" +
            "    </Container>" +
            "    <MatchMaker twistlock=\"LOCKED\" direction=\"RIGHT\" number=\"720\" scan=\"FULL_READ\" expected=\"EXACT_MATCH\" confidence=\"100\" scantime=\"2011-09-04 00:00:57.000\" isException=\"false\">" +
            "      <Images>" +
            "        <Image view=\"MM\" camera=\"MMLeft\" confidence=\"0\" distance=\"0\" type=\"IMAGE\" url=\"\\\\imagehost1.example\\Images\\CR04\\2011\\09\\04\\AP20110904000005\\003.jpg\" />" +
            "        <Image view=\"MM\" camera=\"MMRight\" confidence=\"100\" distance=\"0\" type=\"IMAGE\" url=\"\\\\imagehost1.example\\Images\\CR04\\2011\\09\\04\\AP20110904000005\\004.jpg\" />" +
            "      </Images>" +
            "    </MatchMaker>" +
            "  </Spreader></CODA>)";
     
    
    // The test expects the empty argument list to give a parameter count other than one, which
    // produces the argument error.
    private static final String OCR_OPERATION_NO_ARGUMENT = "OcrOperation()";

    // These copy the command's private result strings and must be kept in step with them, because
    // the check is a substring match.
    private static final String OCR_OPERATION_OK_MSG = "OcrOperation OK";

    private static final String OCR_OPERATION_ARGUMENT_ERR_MSG = "Argument(s) error. Syntax is: OcrOperation(Message)";
    
    /**
     * Enables the APS OCR provider.
     */
    @Override
    @BeforeMethod
    protected void setUp() throws Exception {
        super.setUp();

        // super.setUp runs first, so these properties are set on top of whatever the base class
        // prepares.
        System.setProperty("com.talbero.ecn4.ocr.ENABLED", "true");
        System.setProperty("com.talbero.ecn4.ocr.PROVIDER", "APS");
    }
    
    @Test
    public void testOcrOperationNoArgument() {
        executeCommand(OCR_OPERATION_NO_ARGUMENT, OCR_OPERATION_ARGUMENT_ERR_MSG);
    }
    
    @Test
    public void testOcrOperationTooManyArguments() {
        executeCommand(OCR_OPERATION_TOO_MANY_ARGUMENTS, OCR_OPERATION_ARGUMENT_ERR_MSG);
    }

    @Test
    public void testOcrOperationOK() {
        // The OK result only shows that parsing, connecting and sending did not throw. Waiting for
        // replies uses a timed latch that does not fail when no replies arrive, so this test can
        // take up to ten seconds.
        executeCommand(OCR_OPERATION_OK, OCR_OPERATION_OK_MSG);
    }
    
    /**
     * Executes the specified command and checks its execution result against the specified expected result.
     * 
     * @param inCommand A command
     * @param inCommandExpectedResult The command expected result.
     */
    private void executeCommand(@NotNull final String inCommand, @NotNull final String inCommandExpectedResult) {

        final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_WS_DISCHARGE_ESB) {

            @Override
            protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
                String result;
                try {
                    final IEcn4Context context = inBootstrap.getContext();
                    final List<String> parameters = StafCommandFactory.extractParameters(inCommand);

                    final OcrOperationStafCommand command = OcrOperationStafCommand.createCommand(parameters, context);
                    result = command.execute();
                    
                } catch (Exception e) {
                    // The IllegalArgumentException from createCommand becomes its toString, which
                    // is the class name followed by the message, so the contains check below still
                    // finds the argument error text.
                    result = e.toString();
                }

                TestCase.assertNotNull("Null OcrOperation result", result);
                // The test uses contains rather than equals so that the exception class prefix, or
                // any other surrounding text, does not matter.
                final boolean msgMatch = result.contains(inCommandExpectedResult);
                TestCase.assertTrue(msgMatch);

            }

        };

        template.initAndExecute();
    }
}
