/*
 * Exercises the CHE request handlers through BentoTestBase.send on straddle 150 after driver 1234
 * logs in on it. Each test checks the response name and result code, the model state read back
 * afterwards, and the form pushed to the terminal. The priorities fix the order, and the tests
 * build on one another: the job dispatched first is the one the swap check, reset and force lift
 * act on, and the reset leaves it planned again before the force lift. The last test sends
 * requests that must be rejected with result -1, then a ping to show the server still answers.
 */
package com.talbero.ecn4.bento;

import java.util.Map;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import org.jetbrains.annotations.NotNull;
import org.testng.Assert;
import org.testng.annotations.Test;
import org.w3c.dom.Document;

/**
 * Bento requests about one CHE, sent over TCP as the planning server does, on straddle 150 with its driver logged in
 * on an XML-RDT terminal: dispatch, swap check / force lift / last known position, driver message,
 * CHE reset and transfer-point status reset, and requests the code rejects.
 */
public class CheRequestsTest extends BentoTestBase {

    /**
     * Key of the work instruction used throughout; the dispatch test expects its container to be
     * TEST0000003.
     */
    private static final long LOAD_WI = -1126586080L;

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        inSettings.put("com.talbero.ecn4.cache.UPDATE_TIMEOUT", "1000");
    }

    @Test(priority = 1)
    public void dispatchPushesTheDispatchFormToTheDriver() throws Exception {
        logInAvailable("150");

        // The work instruction's current object version is read from the model and sent along, so
        // the request names the version the model holds.
        BentoNode response = send(1, dispatchRequest("150", LOAD_WI, byKey(WorkInstruction.class, LOAD_WI).getObjectVersion()));

        Assert.assertEquals(response.getName(), "DispatchResponse");
        // The error-message text, or an empty string when absent, is passed as the assertion
        // message so a failure shows the server's reason.
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));
        BentoNode result = response.findNode("DispatchResult");
        Assert.assertEquals(result.getInteger("result"), 0);
        WorkAssignment workAssignment = read(c -> che("150").getCurrentWorkAssignment(c));
        Assert.assertNotNull(workAssignment);
        Assert.assertEquals(result.getString("workAssignmentNaturalKey"), workAssignment.getNaturalKey().value());
        // The dispatched work instruction must point back to the same work assignment the CHE now
        // holds.
        Assert.assertEquals(read(c -> byKey(WorkInstruction.class, LOAD_WI).getWorkExecution().getCheWorkAssignment().getNaturalKey()),
                            workAssignment.getNaturalKey());
        // The dispatch form reaches the terminal as a push; it is still queued because send() does
        // not empty the XML-RDT queue.
        Document pushed = rdtReceive(20);
        Assert.assertEquals(xpath(pushed, "/message/@formId"), "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(xpath(pushed, "//job/container/@EQID"), "TEST0000003");
    }

    @Test(priority = 2)
    public void driverMessageShowsOnTheTerminal() throws Exception {
        BentoNode response = send(3, new BentoNode("CheMessageRequest").addString("cheNaturalKey", "150")
            .addShort("", (short) 150).addString("cheMessageText", "Call the control room"));

        Assert.assertEquals(response.getName(), "CheMessageResponse");
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));
        Document pushed = rdtReceive(20);
        Assert.assertEquals(xpath(pushed, "//displayMsg"), "Call the control room");
    }

    @Test(priority = 3)
    public void swapCheckAnswersForTheDispatchedJob() throws Exception {
        BentoNode swap = send(4, new BentoNode("SwapCheckRequest").addString("cheNaturalKey", "150").addShort("cheId", (short) 150));

        Assert.assertEquals(swap.getName(), "SwapCheckResponse");
        Assert.assertEquals(swap.getInteger("result"), 0, swap.getString("error-message", ""));
        // CHE 720 has no work assignment, so the same request must come back with -1 and a message
        // naming that CHE.
        BentoNode noJob = send(4, new BentoNode("SwapCheckRequest").addString("cheNaturalKey", "720").addShort("cheId", (short) 720));
        Assert.assertEquals(noJob.getInteger("result"), -1);
        Assert.assertEquals(noJob.getString("error-message"), "No current work assignment associated with che >720<");
    }

    @Test(priority = 4)
    public void resetCancelsTheJobAndTransferPointResetNeedsTheAscDatabase() throws Exception {
        // The reset style travels as the ordinal of the enum constant, so reordering CheResetStyle
        // changes what is sent.
        BentoNode response = send(2, new BentoNode("CheResetRequest").addString("cheNaturalKey", "150").addShort("cheId", (short) 150)
            .addShort("cheResetStyle", (short) CheResetStyle.CANCEL_JOB.ordinal())
            .addString("workInstructionPKey", String.valueOf(LOAD_WI)));

        Assert.assertEquals(response.getName(), "CheResetResponse");
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));
        // After CANCEL_JOB the CHE has no current assignment, the work goes back to PLANNED, and
        // FORM_IDLE is pushed to the driver.
        Assert.assertNull(read(c -> che("150").getCurrentWorkAssignment(c)));
        Assert.assertEquals(read(c -> byKey(WorkInstruction.class, LOAD_WI).getWorkExecution().getMoveStageEnum()),
                            WorkExecutionMoveStage.PLANNED);
        Assert.assertEquals(xpath(rdtReceive(20), "/message/@formId"), "FORM_IDLE");

        // CHE 51 is expected to be refused because the transfer point status table is disabled in
        // this setup.
        BentoNode tpStatus = send(6, new BentoNode("CheResetTPStatusRequest").addString("cheNaturalKey", "51").addShort("cheId", (short) 51));
        Assert.assertEquals(tpStatus.getName(), "CheResetTPStatusResponse");
        Assert.assertEquals(tpStatus.getInteger("result"), -1);
        Assert.assertEquals(tpStatus.getString("error-message"), "dbintf Transfer Point Status table usage is disabled.");
    }

    @Test(priority = 5)
    public void lastKnownPositionIsStoredAsTheYardBlockRow() throws Exception {
        BentoNode response = send(7, new BentoNode("LastKnownPositionRequest").addString("cheNaturalKey", "150")
            .addShort("cheId", (short) 150).addString("lastKnownPosition", "303A01.A"));

        Assert.assertEquals(response.getName(), "LastKnownPositionResponse");
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));
        // The position sent is 303A01.A, but only its leading 303A is expected to be stored.
        Assert.assertEquals(read(c -> che("150").getCheECState().getLastYardPosition()), "303A");
    }

    @Test(priority = 6)
    public void forceLiftPutsTheContainerOnTheStraddle() throws Exception {
        BentoNode lift = send(5, new BentoNode("ForceLiftRequest").addString("cheNaturalKey", "150").addShort("cheId", (short) 150)
            .addString("workInstructionPKey", String.valueOf(LOAD_WI)).addString("position", "CTR"));

        Assert.assertEquals(lift.getName(), "ForceLiftResponse");
        Assert.assertEquals(lift.getInteger("result"), 0, lift.getString("error-message", ""));
        // The lift is accepted even though the reset left the work PLANNED, and moves it to
        // CARRY_UNDERWAY.
        Assert.assertEquals(read(c -> byKey(WorkInstruction.class, LOAD_WI).getWorkExecution().getMoveStageEnum()),
                            WorkExecutionMoveStage.CARRY_UNDERWAY);
        Document pushed = rdtReceive(20);
        Assert.assertEquals(xpath(pushed, "/message/@formId"), "FORM_LADEN_TO_DEST");
    }

    @Test(priority = 7)
    public void rejectedRequestsAnswerMinusOneAndTheServerStaysUp() throws Exception {
        // CHE 999 is unknown, so dispatch fails while working out whether the CHE is automated or
        // manned.
        BentoNode unknownChe = send(1, dispatchRequest("999", LOAD_WI, 1L));
        Assert.assertEquals(unknownChe.getInteger("result"), -1);
        Assert.assertEquals(unknownChe.getString("error-message"), "Dispatch has failed: Error determining che kind (automated vs. manned)");

        BentoNode unknownWi = send(1, dispatchRequest("150", 12345L, 1L));
        Assert.assertEquals(unknownWi.getInteger("result"), -1);
        Assert.assertTrue(unknownWi.getString("error-message").contains("dispatched WorkInstruction >12345<"),
                          unknownWi.getString("error-message"));

        // A DispatchRequest without cheNaturalKey still gets a DispatchResponse, whose message
        // names the missing field.
        BentoNode malformed = send(1, new BentoNode("DispatchRequest").addShort("cheId", (short) 150));
        Assert.assertEquals(malformed.getName(), "DispatchResponse");
        Assert.assertEquals(malformed.getInteger("result"), -1);
        Assert.assertTrue(malformed.getString("error-message").contains("cheNaturalKey"), malformed.getString("error-message"));

        // An id with no registered processor is answered with a generic BentoServerResponse
        // instead of a request-specific one.
        BentoNode unknownId = send(999, new BentoNode("Whatever"));
        Assert.assertEquals(unknownId.getName(), "BentoServerResponse");
        Assert.assertEquals(unknownId.getInteger("result"), -1);
        Assert.assertTrue(unknownId.getString("error-message").startsWith("No request processor available"),
                          unknownId.getString("error-message"));

        BentoNode ascReset = send(2, new BentoNode("CheResetRequest").addString("cheNaturalKey", "51").addShort("cheId", (short) 51)
            .addShort("cheResetStyle", (short) CheResetStyle.ABORT.ordinal()));
        Assert.assertEquals(ascReset.getInteger("result"), -1);
        Assert.assertEquals(ascReset.getString("error-message"), "Cannot reset Automated equipment when EmptyAemsServiceBuilder configured");

        // These bytes are written as they are, without Message encoding; the answer must still
        // carry result -1.
        BentoNode corrupt = send(1, new byte[]{-1, -1, -1, -1, 0, 0, 0, 1});
        Assert.assertEquals(corrupt.getInteger("result"), -1);

        // Sent last, so a correct echo shows the server kept serving after all the rejected
        // requests above.
        BentoNode ping = send(21102, new BentoNode("ping-request").addString("message", "still there?"));
        Assert.assertEquals(ping.getName(), "ping-response");
        Assert.assertEquals(ping.getInteger("result"), 0);
        Assert.assertEquals(ping.getString("message"), "still there?");
    }

    @NotNull
    private static BentoNode dispatchRequest(@NotNull String inChe, long inWorkInstruction, long inVersion) {
        BentoNode request = new BentoNode("DispatchRequest");
        request.addString("cheNaturalKey", inChe);
        // The numeric CHE id is parsed from the natural key, e.g. "150" becomes 150 and "999"
        // becomes 999, both within short range.
        request.addShort("cheId", Short.parseShort(inChe));
        request.addString("cheMovePurpose", "Unknown");
        request.addBoolean("ManuallyDispatched", false);
        // Key and version are narrowed to int; LOAD_WI, -1126586080, lies within the int range so
        // its value is kept.
        request.addNewChildNode("workInstruction").addInteger("workInstructionVersion", (int) inVersion)
            .addInteger("workInstructionPKey", (int) inWorkInstruction).addString("workInstructionToPosition", "")
            .addString("workInstructionFromPosition", "");
        request.addString("workInstructionNominatedChassis", "");
        return request;
    }
}
