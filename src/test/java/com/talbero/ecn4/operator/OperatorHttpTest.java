/*
 * Exercises the remote query and debug pages of the program that the base class starts, each check
 * making a fresh HTTP request through open() and reading the body with read(). The remote query
 * part checks one good read and three refusals by status code and reason phrase. The other tests
 * send script commands through the inherited debug() helper and compare the returned text exactly
 * or by prefix and substring. The stack-status test polls the yard model through blocked(), which
 * runs a read action on the same context the program uses.
 */
package com.talbero.ecn4.operator;

import com.talbero.ecn4.Ecn4StartedTestBase;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;




import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * Remote query and debug pages, over HTTP on the started program.
 */
public class OperatorHttpTest extends Ecn4StartedTestBase {

    @Test
    public void remoteQueryAnswersAndRefuses() throws Exception {
        // The query names the entity, the field and the natural key; the body is matched as raw
        // text, so attribute quoting and element spelling must match exactly.
        HttpURLConnection ok = open("/remoteQuery/ecn4GenericRead?entity=containers&field=EQID&naturalKey=TEST0000002", "GET");
        Assert.assertEquals(ok.getResponseCode(), 200);
        String body = read(ok.getInputStream());
        Assert.assertTrue(body.contains("<queryResult success=\"true\">"), body);
        Assert.assertTrue(body.contains("<field name=\"EQID\"/>"), body);
        Assert.assertTrue(body.contains("<field value=\"TEST0000002\"/>"), body);

        // An unknown query name gets 501, and the name is echoed between the markers in the reason
        // phrase.
        HttpURLConnection unknown = open("/remoteQuery/noSuchQuery", "GET");
        Assert.assertEquals(unknown.getResponseCode(), 501);
        Assert.assertEquals(unknown.getResponseMessage(), "Unknown query >noSuchQuery<");

        // Without the entity parameter the request fails with 417 rather than an empty result.
        HttpURLConnection noEntity = open("/remoteQuery/ecn4GenericRead", "GET");
        Assert.assertEquals(noEntity.getResponseCode(), 417);
        Assert.assertTrue(noEntity.getResponseMessage().contains("Attribute >entity< required"), noEntity.getResponseMessage());

        // No body is written; getResponseCode() alone sends the POST, which is refused with 405.
        HttpURLConnection post = open("/remoteQuery/ecn4GenericRead?entity=containers", "POST");
        Assert.assertEquals(post.getResponseCode(), 405);
    }

    @Test
    public void debugPageRunsScriptCommands() throws Exception {
        HttpURLConnection echo = open("/debug/echo", "GET");
        Assert.assertEquals(echo.getResponseCode(), 200);
        Assert.assertTrue(read(echo.getInputStream()).contains("<h1>ECN4: DPWA/DPWA/DPWA/MAIN</h1>"));

        // Results are compared verbatim, so a trailing newline in a command's answer would fail
        // the equality checks that are not trimmed.
        Assert.assertEquals(debug("ping"), "Pong");
        Assert.assertEquals(debug("ContainerReport(TEST0000001, CPOS)").trim(), "CPOS: M27F35.A");

        // a database update shows in the model and in the next report
        Assert.assertEquals(debug("DBUpdate(containers, TEST0000005, _locSlot, 301A02.A)"),
                "Attribute >_locSlot< set to >301A02.A< in TEST0000005");
        // Reads back the value written by the DBUpdate just before, so the two commands must stay
        // in this order.
        Assert.assertEquals(debug("DBReport(containers, TEST0000005, _locSlot)").trim(), "_locSlot: 301A02.A");

        // the driver of 150 logs in through the page's XML-RDT command, gets a message and a job
        debug("XMLRDT(<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='150'><user AVAL='L' PGRM='CHE' LOGN='1234'><pool name='UNASSIGNED'/></user></che></message>)");
        // The second message only reaches the idle form because the login message before it has
        // already been handled for CHE 150 and user 1234.
        Assert.assertTrue(debug("XMLRDT(<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'><che CHID='150'><user AVAL='A' PGRM='CHE' LOGN='1234'/></che></message>)")
                .contains("formId=\"FORM_IDLE\""));
        Assert.assertEquals(debug("CheMessage(150, hello)"), "Message hello successfully sent to Che 150");
        Assert.assertEquals(debug("Dispatch(TEST0000003, 150)"), "Dispatch OK");
        // A report of two attributes puts each on its own line, the second indented by two spaces.
        Assert.assertEquals(debug("DBReport(work.instructions, TEST0000003, CYCH, DSTA)").trim(), "CYCH: 150\n  DSTA: true");

        Assert.assertTrue(debug("AddCoordinates(BIN, 331A01.A, 51.3, 4.3, 10.0, 90.0)").startsWith("BIN '331A01.A':latitude=51.3"));
        Assert.assertTrue(debug("ShowCoordinates(BIN, 331A01.A)").contains("{51.3,4.3,10.0,90.0}"));
        Assert.assertEquals(debug("ClearCoordinates(BIN, 331A01.A)"), "ClearCoordinates BIN '331A01.A': SUCCESS");
        // Once the only entry added above is cleared, listing all coordinates is expected to give
        // empty text.
        Assert.assertEquals(debug("ShowCoordinates(ALL)"), "");

        Assert.assertEquals(debug("NoSuchCommand(1)"), "---Unknown command >NoSuchCommand(1)<---");
        // A command with too few arguments fails while being built, and its text is echoed in the
        // error.
        Assert.assertTrue(debug("AddCoordinates(BIN)").startsWith("---Error creating command >AddCoordinates(BIN)<: Argument(s) missing."));
    }

    @Test
    public void loginOfAUserWithoutPasswordTakesOnlyAnEmptyOne() throws Exception {
        String login = "XMLRDT(<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='720'>"
                + "<user AVAL='L' PGRM='CHE' LOGN='5678' PASS='%s'><pool name='UNASSIGNED'/></user></che></message>)";
        // User 5678 is refused with a non-empty password but accepted with an empty one, landing
        // on the unavailable form.
        Assert.assertTrue(debug(String.format(login, "secret")).contains("Invalid password for user '5678'"));
        Assert.assertTrue(debug(String.format(login, "")).contains("formId=\"FORM_UNAVAILABLE\""));
    }

    @Test
    public void containerNewPutsTheNewContainerAtTheGivenPosition() throws Exception {
        // The command answers with the id of the container it created, which the next report then
        // finds at the given slot.
        Assert.assertEquals(debug("ContainerNew(NEWU1234567, Y, MAIN, 331A02.A, TEST0000004)"), "NEWU1234567");
        Assert.assertEquals(debug("ContainerReport(NEWU1234567, CPOS)").trim(), "CPOS: 331A02.A");
    }

    @Test
    public void setStackStatusBlocksEveryStackFromTo() throws Exception {
        Assert.assertEquals(debug("SetStackStatus(331, A01, A03)"), "SetStackStatus OK");
        // waitFor polls until all three stacks from A01 to A03 read as temporarily blocked,
        // because the status may not show in the model at once.
        waitFor(() -> blocked("331A01") && blocked("331A02") && blocked("331A03"));
    }

    @Test
    public void workAssignmentAwaitOfAContainerWithoutJobReportsItMissing() throws Exception {
        // no container NOSUCH1; the chassis CHS0000001 has no work instruction
        Assert.assertEquals(debug("DBReportAwait(100, work.assignments, NOSUCH1)"),
                "Domain object NOSUCH1 in table work.assignments does not exist!");
        // A chassis that has no work instruction gets the same "does not exist" answer as an
        // unknown key.
        Assert.assertEquals(debug("DBReportAwait(100, work.assignments, CHS0000001)"),
                "Domain object CHS0000001 in table work.assignments does not exist!");
    }

    /**
     * Looks up the bin at the given slot, casts it to a stack and asks StackStatusHandler whether
     * it is temporarily blocked.
     */
    private boolean blocked(final String inStack) {
        ActionResult<Boolean> result = new AbstractReadAction<Boolean>(context()) {
            @Override
            protected void run(ActionResult<Boolean> inResult) {
                IXpsYardStack stack = (IXpsYardStack) context().getStorageIndexManager().getYardModel().getBinFromSlot(inStack);
                inResult.setResultValue(new StackStatusHandler(context()).isBlockedTemporarily(stack));
            }
        }.execute();
        // Rethrows any failure raised inside run(), so the test sees it instead of a null result
        // value.
        result.throwExceptionIfExists();
        return result.getResultValue();
    }

    private HttpURLConnection open(String inPath, String inMethod) throws IOException {
        // _httpPort comes from the base class; openConnection() does not connect until the
        // response is requested.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + _httpPort + inPath).openConnection();
        connection.setRequestMethod(inMethod);
        return connection;
    }

    private static String read(InputStream inStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read() returns -1 at end of stream, which ends the loop; each chunk of up to 4096 bytes
        // is appended as read.
        for (int n; (n = inStream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        inStream.close();
        // ISO-8859-1 maps each byte to exactly one character, so no byte sequence can fail to
        // decode.
        return bytes.toString("ISO-8859-1");
    }
}
