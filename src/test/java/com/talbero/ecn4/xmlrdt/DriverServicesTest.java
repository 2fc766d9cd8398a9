/*
 * Drives driver jobs of the XML-RDT service over TCP, pushing CHEs 150, 720 and 724 through their
 * forms and checking both the returned documents and the domain model. The tests share one started
 * program and run in priority order, each starting from the forms and jobs the earlier ones left.
 * For example, test 2 starts on FORM_IDLE left by test 1, and tests 9, 10 and 15 continue the job
 * that CHE 720 took in test 7. Driver messages go through send() and the helpers rdt() for CHE 150
 * and pds() for serial tokens. Dispatch and driver-message requests go over the Bento port through
 * bento(). Jobs the planning server would add are created by copying existing objects in newJob().
 */
package com.talbero.ecn4.xmlrdt;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Map;

import com.talbero.community.bento.BentoNode;
import com.talbero.community.message.Message;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatus;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.TbdUnit;
import com.talbero.ecn4.model.impl.TbdUnitNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.xmlrdt.impl.StateAttributeKey;
import com.talbero.ecn4.xmlrdt.impl.XmlRdtHelper;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.SharedMessageIds;
import com.talbero.xpscache.TbdUnitBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardBin;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import org.testng.Assert;
import org.testng.annotations.Test;
import org.w3c.dom.Document;

/**
 * XML-RDT driver jobs around the straddle cycle over TCP: confirming a container and a TBD job, cancel, clear message,
 * refresh, reroute, back, cancel all rehandles and swap of twin positions, area and CHE status, geodetic
 * positions resolved to slots, serial PDS messages, a driver text message pushed to the terminal,
 * search and promotion by truck licence, a truck's pull of a container without chassis and the sample
 * terminal's vessel bays and stack status; a twin lift reporting the same weight at both positions sets both; an
 * empty delivery selected by its position only.
 */
public class DriverServicesTest extends XmlRdtTestBase {

    /**
     * Keys of seeded work instructions: LOAD_WI moves TEST0000003, YARD_WI moves TEST0000004,
     * TBD_WI is dispatched to unit TBD0000001, and DSCH_WI is the job of TEST0000002.
     */
    private static final long LOAD_WI = -1126586080L;
    private static final long YARD_WI = -1000000004L;
    private static final long TBD_WI = -1000000006L;
    private static final long DSCH_WI = -203975136L;

    @Override
    protected void settings(Map<String, String> inSettings) {
        // Switches on the serial PDS setting before startup; the Pds messages built by pds() are
        // sent in the priority-4 test.
        inSettings.put("com.talbero.ecn4.serialpds.ENABLED", "true");
    }

    @Test(priority = 1)
    public void cancelClearMessageAndRefreshKeepTheDriverOnHisJob() throws Exception {
        // CHE 150 logs in as user 1234 and becomes available, which leads to FORM_IDLE; later
        // tests for 150 rely on this login.
        send(StraddleJobsTest.login("150", "1234"));
        assertForm(send(StraddleJobsTest.avail("150", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");
        assertForm(send(rdt("FORM_IDLE", "A", "<container EQID='TEST0000003'/>")), "FORM_EMPTY_TO_ORIGIN");
        Assert.assertNotNull(DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("150"), context()));

        // Action K clears the driver's message: the form stays the same and the message id drops
        // to 0.
        Document cleared = send(rdt("FORM_EMPTY_TO_ORIGIN", "K", ""));
        assertForm(cleared, "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(messageId(cleared), "0");
        Document refreshed = send(rdt("FORM_EMPTY_TO_ORIGIN", "Refresh", ""));
        assertForm(refreshed, "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(xpath(refreshed, "//work/job/container/@EQID"), "TEST0000003");

        // Cancelling with X drops the CHE's work assignment and puts the load job back to PLANNED,
        // so test 2 can take it again.
        assertForm(send(rdt("FORM_EMPTY_TO_ORIGIN", "X", "")), "FORM_IDLE");
        Assert.assertNull(DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("150"), context()));
        Assert.assertEquals(wi(LOAD_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);
    }

    @Test(priority = 2)
    public void confirmingTheContainerLiftsItAndRerouteChangesTheDestination() throws Exception {
        assertForm(send(rdt("FORM_IDLE", "A", "<container EQID='TEST0000003'/>")), "FORM_EMPTY_TO_ORIGIN");
        assertForm(send(rdt("FORM_EMPTY_TO_ORIGIN", "B", "<position PPOS='331A04.B'/>")), "FORM_EMPTY_AT_ORIGIN");
        // Lifting at 331A05.A with the job position CTR leads to the confirm form; the
        // confirmation below must name the same container and position.
        assertForm(send(rdt("FORM_EMPTY_AT_ORIGIN", "L", "<position PPOS='331A05.A' JPOS='CTR'/>")), "FORM_CONFIRM_CONTAINER");

        // Type 2631 confirms the container. The reply carries message id 517 and sets the job's
        // stage to CARRY_UNDERWAY.
        Document confirmed = send("<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='8'><che CHID='150'>"
                + "<container EQID='TEST0000003' JPOS='CTR'/></che></message>");
        assertForm(confirmed, "FORM_LADEN_TO_DEST");
        Assert.assertEquals(messageId(confirmed), "517");
        Assert.assertEquals(wi(LOAD_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);

        // S opens the reroute form; C with a new position then finishes the job there, leaving the
        // container at 303A10.A.
        assertForm(send(rdt("FORM_LADEN_TO_DEST", "S", "")), "FORM_REROUTE");
        Document rerouted = send(rdt("FORM_REROUTE", "C", "<container EQID='TEST0000003'><position PPOS='303A10.A' JPOS='CTR'/></container>"));
        // Logs both the job's slot and the container's slot, so a failing slot check below can be
        // traced.
        LOGGER.info("rerouted to " + wi(LOAD_WI).getLocSlot() + " container " + container("TEST0000003").getLocSlot());
        assertForm(rerouted, "FORM_IDLE");
        Assert.assertEquals(container("TEST0000003").getLocSlot(), "303A10.A");
    }

    @Test(priority = 3)
    public void areaStatusAndCheStatus() throws Exception {
        // An AreaStatus request of type 2409 is answered with type 1409, echoing the new status
        // for the known stack M27F35.
        Document area = send("<message type='2409' MSID='2'><yardlocation action='AreaStatus' stackstatus='Unavailable'>"
                + "<position PPOS='M27F35'/></yardlocation></message>");
        Assert.assertEquals(xpath(area, "/message/@type"), "1409");
        Assert.assertEquals(xpath(area, "//position[@PPOS='M27F35']/@stackstatus"), "Unavailable");

        // An unknown position ZZZ is answered with type 1599 and an error naming it.
        Document wrongArea = send("<message type='2409' MSID='2'><yardlocation action='AreaStatus' stackstatus='Unavailable'>"
                + "<position PPOS='ZZZ'/></yardlocation></message>");
        Assert.assertEquals(xpath(wrongArea, "/message/@type"), "1599");
        Assert.assertTrue(xpath(wrongArea, "//errmsg").contains("Invalid stack status position - ZZZ"));

        // The CHE status request of type 2509 is answered with type 1509 and ack Y.
        Document cheStatus = send("<message MSID='10' type='2509'/>");
        Assert.assertEquals(xpath(cheStatus, "/message/@type"), "1509");
        Assert.assertEquals(xpath(cheStatus, "/message/@ack"), "Y");
    }

    @Test(priority = 4)
    public void serialPdsMessagesDriveTheStraddleCycle() throws Exception {
        // CHE 720 logs in as user 1111 and takes the yard job of TEST0000004, the job these PDS
        // tokens then move.
        send(StraddleJobsTest.login("720", "1111"));
        assertForm(send(StraddleJobsTest.avail("720", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");
        assertForm(send(StraddleJobsTest.step("720", "FORM_IDLE", "A", "<container EQID='TEST0000004'/>")), "FORM_EMPTY_TO_ORIGIN");

        // This token begins with a different bracket than the accepted ones below: the form stays
        // and message id 14 is returned.
        Document badToken = send(pds("[011331A07 A21555888ABCDWXYZ}"));
        assertForm(badToken, "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(messageId(badToken), "14");

        // The next three tokens move the CHE to the origin, lift and drop, ending with TEST0000004
        // at 330A02.A.
        assertForm(send(pds("{031303A16 A51555888ABCDWXYZ}")), "FORM_EMPTY_AT_ORIGIN");
        assertForm(send(pds("{011303A16 A21555888ABCDWXYZ}")), "FORM_LADEN_TO_DEST");
        Assert.assertEquals(wi(YARD_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
        assertForm(send(pds("{021330A02 A21555888ABCDWXYZ}")), "FORM_IDLE");
        Assert.assertEquals(container("TEST0000004").getLocSlot(), "330A02.A");
    }

    @Test(priority = 5)
    public void driverMessageIsPushedAndCleared() throws Exception {
        // the drop's own message shows until the driver clears it
        Assert.assertEquals(messageId(send(StraddleJobsTest.step("720", "FORM_IDLE", "K", ""))), "0");

        // Bento message 3 asks the server to send driver text to CHE 720. A result of 0 is
        // expected, and the server's error message is shown if it is not.
        BentoNode answer = bento(3, new BentoNode("CheMessageRequest").addString("cheNaturalKey", "720")
                .addShort("", (short) 720).addString("cheMessageText", "Go to the quay"));
        Assert.assertEquals(answer.getInteger("result"), 0, answer.getString("error-message", ""));
        // The text reaches the terminal as an unsolicited message, read from the open connection
        // rather than as a reply.
        Document pushed = receivePush(20);
        Assert.assertEquals(xpath(pushed, "/message/che/@CHID"), "720");
        Assert.assertEquals(xpath(pushed, "//displayMsg"), "Go to the quay");

        // After clearing, the message id is 0 both in the reply and in the later 2609 request for
        // CHE 720.
        Document cleared = send(StraddleJobsTest.step("720", "FORM_IDLE", "K", ""));
        Assert.assertEquals(messageId(cleared), "0");
        Assert.assertEquals(messageId(send("<message type='2609' MSID='8'><che CHID='720'/></message>")), "0");
    }

    @Test(priority = 6)
    public void geodeticPositionIsResolvedToItsSlot() throws Exception {
        // the geodetic server's answers for these points, added as a script does (the block type comes from the yard)
        Assert.assertTrue(debug("AddCoordinates(BIN,331A03.A,51.3,4.3,10.0,90.0)").startsWith("BIN '331A03.A'"));
        Assert.assertTrue(debug("AddCoordinates(BIN_CARTESIAN,303A10.A,0.0,0.0,0.0,0.0,100.5,200.5,3.0)").startsWith("BIN_CARTESIAN"));

        // Latitude 51.3, longitude 4.3, height 10.0 and heading 90.0 match 331A03.A, so the CHE is
        // placed at "331A", the slot's first four characters.
        Document moved = send(positionReport("<geodeticData Latitude='51.3' Longitude='4.3' Height='10.0' Heading='90.0'/>"));
        Assert.assertEquals(xpath(moved, "/message/che/@location"), "331A");
        Assert.assertEquals(lastPosition("150"), "331A");
        send(positionReport("<cartesianData XCoordinate='100.5' YCoordinate='200.5' Height='3.0'/>"));
        Assert.assertEquals(lastPosition("150"), "303A");

        // a point the geodetic server does not know leaves the CHE where it was
        Document unknown = send(positionReport("<geodeticData Latitude='1.0' Longitude='2.0' Height='260' Heading='245.5'/>"));
        assertForm(unknown, "FORM_IDLE");
        Assert.assertEquals(lastPosition("150"), "303A");
    }

    /**
     * Builds a 2630 message for CHE 150 with action B and an empty PPOS, so only the coordinates
     * inside can locate the CHE.
     */
    private static String positionReport(String inCoordinates) {
        return "<message type='2630' MSID='8'><che CHID='150' action='B'><position PPOS='' JPOS='CTR'>" + inCoordinates
               + "</position></che></message>";
    }

    private String lastPosition(String inChe) {
        // Reads the last yard position kept in the CHE's EC state, which the position reports
        // above update.
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), context()).getCheECState().getLastYardPosition();
    }

    @Test(priority = 7)
    public void tbdJobWaitsForTheDriverToNameItsContainer() throws Exception {
        // Choosing the TBD unit opens FORM_TBDUNIT and marks the unit as considered by CHE 720.
        assertForm(send(StraddleJobsTest.step("720", "FORM_IDLE", "A", "<tbdunit EQID='TBD0000001'/>")), "FORM_TBDUNIT");
        Assert.assertEquals(tbdUnit().getConsideredByChe().getNaturalKey(), CheNaturalKey.get("720"));

        // a container that is planned for another job cannot stand for the TBD unit
        Document planned = send(StraddleJobsTest.step("720", "FORM_TBDUNIT", "G",
                "<container EQID='TEST0000002'/><tbdunit EQID='TBD0000001'/>"));
        assertForm(planned, "FORM_TBDUNIT");
        Assert.assertTrue(wi(TBD_WI).isDispatchedToTbdUnit());

        // Cancelling clears the unit's considered-by CHE, so the next selection starts afresh.
        assertForm(send(StraddleJobsTest.step("720", "FORM_TBDUNIT", "X", "")), "FORM_IDLE");
        Assert.assertNull(tbdUnit().getConsideredByChe());

        // a free empty merges into the TBD job: the job now moves that container
        assertForm(send(StraddleJobsTest.step("720", "FORM_IDLE", "A", "<tbdunit EQID='TBD0000001'/>")), "FORM_TBDUNIT");
        // The free empty TEST0000006 is merged. The reply has message id 565, and the job stops
        // being dispatched to the TBD unit and now carries that container.
        Document merged = send(StraddleJobsTest.step("720", "FORM_TBDUNIT", "G",
                "<container EQID='TEST0000006'/><tbdunit EQID='TBD0000001'/>"));
        assertForm(merged, "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(messageId(merged), "565");
        Assert.assertEquals(xpath(merged, "//work/job/container/@EQID"), "TEST0000006");
        Assert.assertFalse(wi(TBD_WI).isDispatchedToTbdUnit());
        Assert.assertEquals(wi(TBD_WI).getContainer().getNaturalKey(), ContainerNaturalKey.get("TEST0000006"));
    }

    @Test(priority = 8)
    public void backLeavesTheDispatchedJobTheMenusAndTheJobList() throws Exception {
        // Type 2724 asks for the first five jobs of the list; fromEQID is empty, so the list
        // starts at the top.
        assertForm(send("<message type='2724' formId='FORM_IDLE' MSID='8'><che CHID='150'><joblist fromEQID='' size='5'/></che></message>"),
                   "FORM_JOB_LIST");
        // Picking TEST0000002 from the list dispatches DSCH_WI to CHE 150, recorded as its fetch
        // CHE.
        assertForm(send(rdt("FORM_JOB_LIST", "A", "<container EQID='TEST0000002'/>")), "FORM_DISPATCH");
        Assert.assertEquals(wi(DSCH_WI).getWorkExecution().getFetchCheName(), "150");

        // back from a job picked on the list undoes the dispatch and shows the list again
        Document list = send(rdt("FORM_DISPATCH", "back", ""));
        assertForm(list, "FORM_JOB_LIST");
        // The count is checked as a string because xpath() returns the evaluated text.
        Assert.assertEquals(xpath(list, "count(//joblist/job/container[@EQID='TEST0000002'])"), "1");
        Assert.assertNull(DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("150"), context()));
        Assert.assertNull(wi(DSCH_WI).getWorkExecution().getCheWorkAssignment());
        Assert.assertEquals(wi(DSCH_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);

        // Type 2727 opens the filter selection; back returns to the list, and another back returns
        // to FORM_IDLE and sets JOB_LIST_MODE to false.
        assertForm(send("<message type='2727' formId='FORM_JOB_LIST' MSID='8'><che CHID='150'>"
                        + "<option-list name='filterType' pivot='' size='6'/></che></message>"), "FORM_SELECT_JOB_LIST_FILTER");
        assertForm(send(rdt("FORM_SELECT_JOB_LIST_FILTER", "back", "")), "FORM_JOB_LIST");

        assertForm(send(rdt("FORM_JOB_LIST", "back", "")), "FORM_IDLE");
        Assert.assertEquals(XmlRdtHelper.getStateAttribute(CheNaturalKey.get("150"), StateAttributeKey.JOB_LIST_MODE, context()), Boolean.FALSE);
        assertForm(send("<message type='2609' MSID='8'><che CHID='150'/></message>"), "FORM_IDLE");
    }

    @Test(priority = 9)
    public void cancelAllSkipsTheRehandlesOfTheJob() throws Exception {
        // while 720 drives to its job (TEST0000006 at 338C15.A), 150 sets another container on top of it
        assertForm(send(rdt("FORM_IDLE", "M", "<container EQID='TEST0000004'/>")), "FORM_REHANDLE");
        assertForm(send(rdt("FORM_REHANDLE", "D", "<position PPOS='338C15.B' JPOS='CTR'/>")), "FORM_IDLE");

        // arriving at the row, 720 is asked to rehandle it first
        Document rehandle = send(StraddleJobsTest.step("720", "FORM_EMPTY_TO_ORIGIN", "B", "<position PPOS='338C15.A'/>"));
        assertForm(rehandle, "FORM_AUTO_REHANDLE");
        Assert.assertEquals(xpath(rehandle, "//work/job/container/@EQID"), "TEST0000004");

        // CancelAll skips the rehandle and returns to the original job at its origin. The rehandle
        // list is cleared, and TEST0000004 stays at 338C15.B with no CHE holding it.
        Document cancelled = send(StraddleJobsTest.step("720", "FORM_AUTO_REHANDLE", "CancelAll", ""));
        assertForm(cancelled, "FORM_EMPTY_AT_ORIGIN");
        Assert.assertEquals(xpath(cancelled, "//work/job/container/@EQID"), "TEST0000006");
        Assert.assertNull(XmlRdtHelper.getStateAttribute(CheNaturalKey.get("720"), StateAttributeKey.REHANDLED_CONTAINER_IDS, context()));
        Assert.assertNull(container("TEST0000004").getInventoriedByChe());
        Assert.assertEquals(container("TEST0000004").getLocSlot(), "338C15.B");
    }

    @Test(priority = 10)
    public void swapPositionExchangesTheDestinationsOfTheTwins() throws Exception {
        // a job of one container has nothing to swap
        Document single = send(StraddleJobsTest.step("720", "FORM_EMPTY_AT_ORIGIN", "T", ""));
        assertForm(single, "FORM_EMPTY_AT_ORIGIN");
        Assert.assertEquals(messageId(single), "525");

        // the planning server dispatches a twin carry to 150
        newJob(2001L, "TWIN0000001", "303A03.A", "330A05.A", 'N', 11L);
        newJob(2002L, "TWIN0000002", "303A04.A", "330A06.A", 'P', 12L);
        dispatchTheTwinsTo150();

        // The swap gives message id 524. Job -2001 now goes to 330A06.A, job -2002 to 330A05.A,
        // and the twin marker of -2001 turns from N to P.
        Document swapped = send(rdt("FORM_EMPTY_TO_ORIGIN", "T", ""));
        assertForm(swapped, "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(messageId(swapped), "524");
        Assert.assertEquals(wi(-2001L).getLocSlot(), "330A06.A");
        Assert.assertEquals(wi(-2002L).getLocSlot(), "330A05.A");
        Assert.assertEquals(wi(-2001L).getTwinWith(), Character.valueOf('P'));
        Assert.assertEquals(xpath(swapped, "//job[position[@type='to']/@PPOS='330A06.A']/container/@EQID"), "TWIN0000001");
    }

    @Test(priority = 11)
    public void searchAndPromotionByTruckLicenceShowTheTrucksJobFirst() throws Exception {
        // Cancels the twin job so 150 is idle; searching by licence OTR001 then lists TEST0000005
        // first.
        assertForm(send(rdt("FORM_EMPTY_TO_ORIGIN", "X", "")), "FORM_IDLE");
        Document found = send("<message type='2630' formId='FORM_IDLE' MSID='8'><che CHID='150' action='Search' TRKL='OTR001'/></message>");
        assertForm(found, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(found, "//joblist/job[1]/container/@EQID"), "TEST0000005");

        // Type 2535 PromoteJob for the same truck keeps that job first and marks it promoted Y;
        // the later list request shows it still first.
        Document promoted = send("<message type='2535' MSID='1'><che CHID='150' action='PromoteJob'><truck TRKL='OTR001'/></che></message>");
        assertForm(promoted, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(promoted, "//joblist/job[1]/container/@EQID"), "TEST0000005");
        Assert.assertEquals(xpath(promoted, "//joblist/job[1]/@promoted"), "Y");

        // the promoted job stays first on the CHE's later job lists
        Document list = send("<message type='2724' formId='FORM_JOB_LIST' MSID='8'><che CHID='150'>"
                             + "<joblist fromEQID='' size='5' filterType='default'/></che></message>");
        assertForm(list, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(list, "//joblist/job[1]/container/@EQID"), "TEST0000005");
    }

    @Test(priority = 12)
    public void pullOfAContainerWithoutChassisKeepsTheTrucksOwnTrailer() throws Exception {
        // CHE 724 logs in as user 5678 and is sent to trailer selection. Answering with TRAL='Y'
        // leads to FORM_TRUCK_IDLE.
        send(StraddleJobsTest.login("724", "5678"));
        assertForm(send(StraddleJobsTest.avail("724", "FORM_TRUCK_UNAVAILABLE", "A")), "FORM_TRUCK_TRAILER_SELECTION");
        assertForm(send("<message type='2632' formId='FORM_TRUCK_TRAILER_SELECTION' MSID='8'><che CHID='724' TRAL='Y'>"
                        + "<user AVAL='A' PGRM='CHE' LOGN='5678'/></che></message>"), "FORM_TRUCK_IDLE");
        assertForm(send(StraddleJobsTest.step("724", "FORM_TRUCK_IDLE", "A", "<container EQID='TEST0000005'/>")), "FORM_TRUCK_EMPTY_TO_ORIGIN");
        assertForm(send(StraddleJobsTest.step("724", "FORM_TRUCK_EMPTY_TO_ORIGIN", "Pull", "<position PPOS='301A01.A'/>")),
                   "FORM_CONFIRM_CONTAINER_PULLED");

        // The container has no chassis before the pull; after it, the job is CARRY_UNDERWAY and
        // the CHE reports chassis BOMBCART.
        Assert.assertNull(container("TEST0000005").getChassis());
        Document pulled = send(StraddleJobsTest.step("724", "FORM_CONFIRM_CONTAINER_PULLED", "Pull",
                                                     "<container EQID='TEST0000005'/><position PPOS='301A01.A'/>"));
        assertForm(pulled, "FORM_TRUCK_LADEN_TO_DEST");
        Assert.assertEquals(wi(-1000000005L).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
        Assert.assertEquals(xpath(pulled, "/message/che/@CHASSIS"), "BOMBCART");
    }

    @Test(priority = 13)
    public void sampleTerminalHasVesselDecksAndTheStackStatusOfItsStack() throws Exception {
        Document list = send("<message type='2724' formId='FORM_JOB_LIST' MSID='8'><che CHID='150'><joblist fromEQID='' size='5'/></che></message>");
        // The vessel bay of the discharge job's from-position is read from the list reply for CHE
        // 150.
        Assert.assertEquals(xpath(list, "//job[container/@EQID='TEST0000002']/position[@type='from']/@VBAY"), "34A");

        // Runs on the model's read action: looks up the bin for stack 331A06 and asks for its
        // stack status, which must exist in the seed data.
        AbstractReadAction<StackStatus> stackStatus = new AbstractReadAction<StackStatus>(context()) {
            @Override
            protected void run(ActionResult<StackStatus> inResult) {
                IXpsYardBin stack = context().getStorageIndexManager().getYardModel().getBinFromSlot("331A06");
                inResult.setResultValue(new StackStatusHandler(context()).getStackStatusForYardStack((IXpsYardStack) stack));
            }
        };
        Assert.assertNotNull(stackStatus.execute().getResultValue(), "the seed's stack status of 331A06");
    }

    @Test(priority = 14)
    public void twinLiftReportingEqualWeightsSetsBoth() throws Exception {
        // Test 13 left 150 on the job list; going back to idle lets the twins, cancelled in test
        // 11, be dispatched again.
        assertForm(send(rdt("FORM_JOB_LIST", "back", "")), "FORM_IDLE");
        dispatchTheTwinsTo150();
        assertForm(send(rdt("FORM_EMPTY_TO_ORIGIN", "B", "<position PPOS='303A'/>")), "FORM_EMPTY_AT_ORIGIN");
        // Both positions report 20000 at FWD and AFT; waitFor polls until both containers'
        // yard-measured weight reads 20000.
        assertForm(send(rdt("FORM_EMPTY_AT_ORIGIN", "L", "<position PPOS='303A03.A' JPOS='FWD' QWGT='20000'/>"
                            + "<position PPOS='303A04.A' JPOS='AFT' QWGT='20000'/>")), "FORM_LADEN_TO_DEST");
        waitFor(() -> Long.valueOf(20000L).equals(container("TWIN0000001").getWeightYardMeasured())
                      && Long.valueOf(20000L).equals(container("TWIN0000002").getWeightYardMeasured()));
    }

    /**
     * Needs jobs -2001 and -2002 to exist, because each child node takes the current object
     * version of its work instruction.
     */
    private void dispatchTheTwinsTo150() throws Exception {
        BentoNode request = new BentoNode("DispatchRequest").addString("cheNaturalKey", "150").addShort("cheId", (short) 150)
                .addString("cheMovePurpose", "Unknown").addBoolean("ManuallyDispatched", false);
        for (long key : new long[]{-2001L, -2002L}) {
            // The primary key is sent as an int; -2001 and -2002 fit without loss.
            request.addNewChildNode("workInstruction").addInteger("workInstructionVersion", wi(key).getObjectVersion().intValue())
                    .addInteger("workInstructionPKey", (int) key).addString("workInstructionToPosition", "")
                    .addString("workInstructionFromPosition", "");
        }
        request.addString("workInstructionNominatedChassis", "");
        // Bento message 1 carries the dispatch. A result of 0 is expected, then a push that moves
        // CHE 150 to FORM_EMPTY_TO_ORIGIN.
        BentoNode answer = bento(1, request);
        Assert.assertEquals(answer.getInteger("result"), 0, answer.getString("error-message", ""));
        assertForm(receivePush(20), "FORM_EMPTY_TO_ORIGIN");
    }

    /**
     * The planning server adds a container at inFrom with a planned yard move to inTo (work instruction -inKey).
     */
    private void newJob(long inKey, String inEqid, String inFrom, String inTo, char inTwinWith, long inSequence) throws Exception {
        // Copies seeded objects as templates. The position and container come from TEST0000005
        // under key inKey; the execution comes from -1599022048 and the instruction from YARD_WI,
        // both under -inKey. For example, inKey 2001 creates container 2001 and work instruction
        // -2001 named "-2001".
        Container exemplar = container("TEST0000005");
        planningServerInsert(ContainerPosition.class, exemplar.getContainerPosition(), inKey,
                             XpsObjectSharedBizMetafield.ENTITY_NAME, inEqid, ContainerPositionBizMetafield.LOC_SLOT, inFrom);
        planningServerInsert(Container.class, exemplar, inKey, ContainerArgoBizMetafield.EQUIPMENT_ID, inEqid);
        planningServerInsert(WorkExecution.class, wi(-1599022048L).getWorkExecution(), -inKey,
                             XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(-inKey));
        planningServerInsert(WorkInstruction.class, wi(-1000000004L), -inKey, XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(-inKey),
                             WorkInstructionBizMetafield.CONTAINER_GKEY, inKey, WorkInstructionBizMetafield.CONTAINER_PKEY, inKey,
                             WorkInstructionBizMetafield.LOC_SLOT, inTo, WorkInstructionBizMetafield.TWIN_INTENDED_CARRY, Boolean.TRUE,
                             WorkInstructionBizMetafield.TWIN_WITH, inTwinWith, WorkInstructionBizMetafield.SEQUENCE, inSequence);
        // The inserts arrive asynchronously, so this waits until the instruction exists and is
        // linked to its container.
        waitFor(() -> wi(-inKey) != null && wi(-inKey).getContainer() != null);
    }

    private TbdUnit tbdUnit() {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(TbdUnitNaturalKey.get("TBD0000001"), context());
    }

    private static String rdt(String inForm, String inAction, String inBody) {
        // All rdt() messages act for CHE 150; the other CHEs call StraddleJobsTest.step()
        // directly.
        return StraddleJobsTest.step("150", inForm, inAction, inBody);
    }

    private static String pds(String inToken) {
        // The token goes verbatim into a single-quoted attribute of a 2630 Pds message for CHE
        // 720.
        return "<message MSID='2' type='2630'><che CHID='720' action='Pds'><pds token='" + inToken + "'/></che></message>";
    }

    private BentoNode bento(int inMessageId, BentoNode inRequest) throws Exception {
        // The node is serialised into a Message under the given id and framed into a byte array,
        // so it is written to the socket in one piece.
        Message request = new Message(inMessageId);
        inRequest.writeToStream(request);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        request.send(new DataOutputStream(frame), SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);
        // Each call opens its own connection to the Bento port, waits up to 60 seconds for one
        // reply message and always closes the socket.
        Socket socket = new Socket("localhost", _bentoPort);
        try {
            socket.setSoTimeout(60000);
            socket.getOutputStream().write(frame.toByteArray());
            socket.getOutputStream().flush();
            Message response = new Message();
            response.receive(new DataInputStream(socket.getInputStream()), SharedMessageIds.DEFAULT_MESSAGE_ID_MAPPER);
            BentoNode answer = new BentoNode();
            answer.readFromStream(response);
            return answer;
        } finally {
            socket.close();
        }
    }

    @Test(priority = 15)
    public void detwinMergeWithOneTbdUnitWithoutJobIsRefused() throws Exception {
        // CHE 720 is still at the origin of its single job from test 10; cancelling returns it to
        // FORM_IDLE.
        assertForm(send(StraddleJobsTest.step("720", "FORM_EMPTY_AT_ORIGIN", "X", "")), "FORM_IDLE");
        // the planning server adds two TBD units, only the first with a job
        for (long key : new long[]{3002L, 3003L}) {
            // Adds units TBD0003002 and TBD0003003, copied from TBD0000001 with keys 3002 and
            // 3003.
            planningServerInsert(TbdUnit.class, tbdUnit(), key, XpsObjectSharedBizMetafield.ENTITY_NAME, "TBD000" + key,
                                 TbdUnitBizMetafield.TBDU_EQUIP_ID, "TBD000" + key);
        }
        // Plans a move to 303A14.B whose TBD gkey and pkey point at unit 3002 only, so unit 3003
        // has no job.
        planningServerPlansMove(TBD_WI, -3002L, 0L, "303A14.B", WorkInstructionBizMetafield.TBD_GKEY, 3002L,
                                WorkInstructionBizMetafield.TBD_PKEY, 3002L);
        assertForm(send(StraddleJobsTest.step("720", "FORM_IDLE", "A", "<tbdunit EQID='TBD0003002'/><tbdunit EQID='TBD0003003'/>")),
                   "FORM_TBDUNIT");

        // one container for two TBD units: the driver is told to detwin, and his second merge detwins
        String merge = StraddleJobsTest.step("720", "FORM_TBDUNIT", "G", "<container EQID='TEST0000004'/>");
        assertForm(send(merge), "FORM_TBDUNIT");
        Document refused = send(merge);
        assertForm(refused, "FORM_TBDUNIT");
        Assert.assertEquals(messageId(refused), "568");
    }

    @Test(priority = 16)
    public void emptyDeliverySelectedByItsPositionKeepsTheContainer() throws Exception {
        // 720 leaves its TBD job and picks, from its job list, the empty delivery of the container standing at M27F35.A,
        // naming only the position
        assertForm(send(StraddleJobsTest.step("720", "FORM_TBDUNIT", "X", "")), "FORM_IDLE");
        assertForm(send("<message type='2724' formId='FORM_IDLE' MSID='8'><che CHID='720'><joblist fromEQID='' size='5'/></che></message>"),
                   "FORM_JOB_LIST");
        // The empty delivery is chosen by position only. The container at M27F35.A, TEST0000001,
        // is stored first in the CHE's CONTAINER_KEYS state and is shown in the reply.
        Document selected = send(StraddleJobsTest.step("720", "FORM_JOB_LIST", "SelectEmptyDeliveryJob", "<position PPOS='M27F35.A'/>"));
        assertForm(selected, "FORM_SELECT_EMPTY_DELIVERY");
        ContainerNaturalKey[] keys = (ContainerNaturalKey[]) XmlRdtHelper.getStateAttribute(CheNaturalKey.get("720"), StateAttributeKey.CONTAINER_KEYS, context());
        Assert.assertEquals(keys[0], ContainerNaturalKey.get("TEST0000001"));
        Assert.assertEquals(xpath(selected, "//joblist/job/container/@EQID"), "TEST0000001");
    }
}
