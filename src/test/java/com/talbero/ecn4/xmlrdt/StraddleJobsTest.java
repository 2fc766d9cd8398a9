/*
 * Drives a running XML-RDT server with raw XML request strings and checks the reply documents and
 * the domain state. The tests run in TestNG priority order and build on each other. The CHE 150
 * login ends logged out, so test 3 logs in again. The job 150 accepts in test 4 is still held
 * until test 8 gives it back. TEST0000004 is moved by 720 in test 5, rehandled in test 6 and
 * placed by the decking service in test 7. The static helpers build the request strings, and che()
 * reads the current CHE state for assertions.
 */
package com.talbero.ecn4.xmlrdt;

import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import org.apache.commons.lang.StringUtils;
import org.testng.Assert;
import org.testng.annotations.Test;
import org.w3c.dom.Document;

/**
 * XML-RDT driver jobs of a straddle carrier over TCP: screen request, login and availability, job list,
 * accepting a job, the straddle job cycle, a manual rehandle, the decking service's put positions and the TBD unit form.
 */
public class StraddleJobsTest extends XmlRdtTestBase {

    /**
     * Priority 1 runs first, before any CHE is logged in, so the server still answers with the
     * selection or login form.
     */
    @Test(priority = 1)
    public void screenRequestSelectsCheOrShowsItsForm() throws Exception {
        // An empty CHID names no machine, so the server asks the driver to pick one instead of
        // showing a login form.
        Document noChe = send("<message type='2609' MSID='8'><che CHID=''/></message>");
        assertForm(noChe, "FORM_SELECT_CHE");

        // A CHID the server cannot resolve yields an errmsg element rather than a form.
        Document unknown = send("<message type='2609' MSID='8'><che CHID='999'/></message>");
        Assert.assertEquals(xpath(unknown, "//errmsg/@msgID"), "201");

        Document known = send("<message type='2609' MSID='8'><che CHID='150'/></message>");
        assertForm(known, "FORM_LOGIN");
        Assert.assertEquals(xpath(known, "/message/che/@equipType"), "STRAD");
    }

    /**
     * Ends logged out, which is why the next test has to log 150 in and make it available again.
     */
    @Test(priority = 2)
    public void loginAvailableUnavailableLogout() throws Exception {
        // The form stays on login and the reply carries a message id instead of moving on.
        Document noUser = send(login("150", ""));
        assertForm(noUser, "FORM_LOGIN");
        Assert.assertEquals(messageId(noUser), "202", "a login without a user id is refused");

        // A successful login stops at the unavailable form; the CHE becomes WORKING only after a
        // separate availability message.
        assertForm(send(login("150", "1234")), "FORM_UNAVAILABLE");
        Assert.assertEquals(che("150").getCheECState().getLoginName(), "1234");

        assertForm(send(avail("150", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");
        Assert.assertEquals(che("150").getCheECState().getCheStatusEnum(), CheStatus.WORKING);

        assertForm(send(avail("150", "FORM_IDLE", "U")), "FORM_UNAVAILABLE");
        Assert.assertEquals(che("150").getCheECState().getCheStatusEnum(), CheStatus.UNAVAILABLE);

        // AVAL 'X' logs the driver out, so the stored login name is cleared as well as the form
        // reset.
        assertForm(send(avail("150", "FORM_UNAVAILABLE", "X")), "FORM_LOGIN");
        Assert.assertTrue(StringUtils.isEmpty(che("150").getCheECState().getLoginName()));
    }

    @Test(priority = 3)
    public void jobListShowsFiltersAndSortsJobs() throws Exception {
        assertForm(send(login("150", "1234")), "FORM_UNAVAILABLE");
        assertForm(send(avail("150", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");

        // An empty fromEQID starts the list at its first job, and size 5 is more than the 2 jobs
        // present, so both come back in order.
        Document list = send(jobList("FORM_IDLE", "fromEQID='' size='5'"));
        assertForm(list, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(list, "//joblist/@totalCnt"), "2");
        Assert.assertEquals(xpath(list, "//joblist/job[1]/container/@EQID"), "TEST0000002");
        Assert.assertEquals(xpath(list, "//joblist/job[2]/container/@EQID"), "TEST0000003");
        Assert.assertEquals(che("150").getCheECState().getCheStatusEnum(), CheStatus.WORKING);

        // Paging starts after the named container: from TEST0000002 with size 1 the single job
        // returned is TEST0000003.
        Document nextPage = send(jobList("FORM_JOB_LIST", "fromEQID='TEST0000002' size='1'"));
        Assert.assertEquals(xpath(nextPage, "count(//joblist/job)"), "1");
        Assert.assertEquals(xpath(nextPage, "//joblist/job/container/@EQID"), "TEST0000003");

        Document filterMenu = send("<message type='2727' formId='FORM_JOB_LIST' MSID='8'><che CHID='150'>"
                + "<option-list name='filterType' pivot='' size='6'/></che></message>");
        assertForm(filterMenu, "FORM_SELECT_JOB_LIST_FILTER");
        Assert.assertEquals(xpath(filterMenu, "//option-list/@count"), "6");
        Assert.assertEquals(xpath(filterMenu, "count(//option[@name='RoadMoves'])"), "1");
        Document roadMoves = send("<message type='2724' formId='FORM_SELECT_JOB_LIST_FILTER' MSID='8'><che CHID='150'>"
                + "<joblist fromEQID='' size='5' filterType='RoadMoves' sortType='movekind_sequence'/></che></message>");
        assertForm(roadMoves, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(roadMoves, "//joblist/@filterType"), "RoadMoves");
        Assert.assertEquals(xpath(roadMoves, "//joblist/@sortType"), "movekind_sequence");
        // The RoadMoves filter matches none of the two jobs, so the list is empty but keeps the
        // chosen filter and sort.
        Assert.assertEquals(xpath(roadMoves, "//joblist/@totalCnt"), "0");

        // An unknown filter does not change the form; the server reports message 409 and keeps the
        // job list.
        Document unknownFilter = send(jobList("FORM_JOB_LIST", "fromEQID='' size='5' filterType='NoSuchFilter'"));
        assertForm(unknownFilter, "FORM_JOB_LIST");
        Assert.assertEquals(messageId(unknownFilter), "409");

        // Restores the default filter and priority sort so the list again counts both jobs for the
        // later tests.
        Document back = send(jobList("FORM_JOB_LIST", "fromEQID='' size='5' filterType='default' sortType='priority'"));
        Assert.assertEquals(xpath(back, "//joblist/@totalCnt"), "2");
    }

    @Test(priority = 4)
    public void acceptingAJobDispatchesIt() throws Exception {
        // Accepting from the job list leaves 150 holding this dispatch; test 8 relies on it to go
        // back to the job list.
        Document dispatched = send("<message type='2630' formId='FORM_JOB_LIST' MSID='8'><che CHID='150' action='A'>"
                + "<container EQID='TEST0000002'/></che></message>");
        assertForm(dispatched, "FORM_DISPATCH");
        Assert.assertEquals(xpath(dispatched, "//work/job/container/@EQID"), "TEST0000002");

        WorkAssignment assignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("150"), context());
        Assert.assertNotNull(assignment, "150 holds a work assignment");
        // The accepted work instruction records 150 as its fetching CHE, which ties the assignment
        // to the job.
        Assert.assertEquals(wi(-203975136L).getWorkExecution().getFetchCheName(), "150");
    }

    @Test(priority = 5)
    public void straddleCycleMovesTheContainer() throws Exception {
        // Uses CHE 720 so this cycle does not disturb the dispatch 150 still holds; the
        // three-argument step() sends as 720.
        assertForm(send(login("720", "1111")), "FORM_UNAVAILABLE");
        assertForm(send(avail("720", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");

        assertForm(send(step("FORM_IDLE", "A", "<container EQID='TEST0000004'/>")), "FORM_EMPTY_TO_ORIGIN");
        Assert.assertEquals(wi(-1000000004L).getWorkExecution().getCarryCheName(), "720");

        assertForm(send(step("FORM_EMPTY_TO_ORIGIN", "B", "<position PPOS='303A16.A'/>")), "FORM_EMPTY_AT_ORIGIN");
        Assert.assertEquals(che("720").getCheECState().getJobStepStateEnum(), JobStepStatus.EMPTY_AT_ROW);

        // a lift away from the job's origin asks the driver to confirm the container, and cancelling goes back
        Document wrongLift = send(step("FORM_EMPTY_AT_ORIGIN", "L", "<position PPOS='331A05.A' JPOS='CTR'/>"));
        // A lift at 331A05.A instead of the origin 303A16.A is not refused outright but answered
        // with message 521 and a confirm form.
        assertForm(wrongLift, "FORM_CONFIRM_CONTAINER");
        Assert.assertEquals(messageId(wrongLift), "521");
        assertForm(send(step("FORM_CONFIRM_CONTAINER", "X", "")), "FORM_EMPTY_AT_ORIGIN");
        // After the cancel the move is still PLANNED, so the wrong lift changed nothing.
        Assert.assertEquals(wi(-1000000004L).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);

        assertForm(send(step("FORM_EMPTY_AT_ORIGIN", "L", "<position PPOS='303A16.A' JPOS='CTR'/>")), "FORM_LADEN_TO_DEST");
        Assert.assertEquals(wi(-1000000004L).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
        Assert.assertEquals(che("720").getCheECState().getJobStepStateEnum(), JobStepStatus.LADEN_TO_ROW);

        assertForm(send(step("FORM_LADEN_TO_DEST", "B", "<position PPOS='330A'/>")), "FORM_LADEN_AT_DEST");
        Assert.assertEquals(che("720").getCheECState().getJobStepStateEnum(), JobStepStatus.LADEN_AT_ROW);

        // Arriving at the destination row does not move the container; only the drop below updates
        // its slot.
        Assert.assertEquals(container("TEST0000004").getLocSlot(), "303A16.A");
        assertForm(send(step("FORM_LADEN_AT_DEST", "D", "<position PPOS='330A02.A' JPOS='CTR'/>")), "FORM_IDLE");
        Assert.assertEquals(container("TEST0000004").getLocSlot(), "330A02.A");
        Assert.assertEquals(che("720").getCheECState().getJobStepStateEnum(), JobStepStatus.IDLE);
        Assert.assertEquals(wi(-1000000004L).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.COMPLETE);
    }

    @Test(priority = 6)
    public void manualRehandleMovesAContainerWithoutAJob() throws Exception {
        // a container on the vessel cannot be rehandled
        Document onVessel = send(step("FORM_IDLE", "M", "<container EQID='TEST0000002'/>"));
        assertForm(onVessel, "FORM_IDLE");
        Assert.assertEquals(messageId(onVessel), "607");
        Assert.assertNull(container("TEST0000002").getInventoriedByChe());

        // Action 'M' on a yard container puts it in 720's inventory with no work instruction; the
        // drop below clears that again.
        assertForm(send(step("FORM_IDLE", "M", "<container EQID='TEST0000004'/>")), "FORM_REHANDLE");
        Assert.assertEquals(container("TEST0000004").getInventoriedByChe().getNaturalKey(), CheNaturalKey.get("720"));
        Document dropped = send(step("FORM_REHANDLE", "D", "<position PPOS='330A03.A' JPOS='CTR'/>"));
        assertForm(dropped, "FORM_IDLE");
        Assert.assertEquals(messageId(dropped), "606");
        Assert.assertEquals(container("TEST0000004").getLocSlot(), "330A03.A");
        Assert.assertNull(container("TEST0000004").getInventoriedByChe());
    }

    @Test(priority = 7)
    public void deckingServicePlacesTheYardJob() throws Exception {
        // the planning server plans another yard move of TEST0000004 (now at 330A03.A), not definite
        planningServerPlansMove(-1000000006L, -1000000007L, 1004L, "331A06.A", WorkInstructionBizMetafield.IS_DEFINITE_MOVE, false);

        // accepting the job asks the decking service, which puts it on the first free stack of the planned block
        Document dispatched = send(step("FORM_IDLE", "A", "<container EQID='TEST0000004'/>"));
        // The put position is 331A01.A, not the planned 331A06.A, because the decking service
        // picks the first free stack of the block.
        Assert.assertEquals(xpath(dispatched, "//position[@type='to']/@PPOS"), "331A01.A");
        Assert.assertEquals(wi(-1000000007L).getLocSlot(), "331A01.A");

        // that stack is taken meanwhile: the lift asks for a refinement, which moves the put to the next free stack
        planningServerUpdate(ContainerPosition.class, container("TEST0000006").getContainerPosition(), ContainerPositionBizMetafield.LOC_SLOT, "331A01.A");
        waitFor(() -> "331A01.A".equals(container("TEST0000006").getLocSlot()));
        // The formId comes from the dispatch reply rather than a fixed name, so the lift follows
        // whatever form the accept produced.
        Document lifted = send(step(xpath(dispatched, "/message/@formId"), "L", "<position PPOS='330A03.A' JPOS='CTR'/>"));
        assertForm(lifted, "FORM_LADEN_TO_DEST");
        // The refinement moves the put to 331A02.A, the next free stack after the one now taken.
        Assert.assertEquals(xpath(lifted, "//position[@type='to']/@PPOS"), "331A02.A");
    }

    @Test(priority = 8)
    public void tbdUnitFormShowsTheTbdUnit() throws Exception {
        // 150 gives back the job it accepted and takes the TBD job instead
        assertForm(send(step("150", "FORM_DISPATCH", "X", "")), "FORM_JOB_LIST");
        Document tbdForm = send(step("150", "FORM_JOB_LIST", "A", "<tbdunit EQID='TBD0000001'/>"));
        assertForm(tbdForm, "FORM_TBDUNIT");
        Assert.assertEquals(xpath(tbdForm, "/message/che/tbdunit/@EQID"), "TBD0000001");
    }

    /**
     * Always addresses CHE 150; inAttributes is pasted into the joblist element, so it must be
     * well-formed attribute text.
     */
    private static String jobList(String inForm, String inAttributes) {
        return "<message type='2724' formId='" + inForm + "' MSID='8'><che CHID='150'><joblist " + inAttributes
                + "/></che></message>";
    }

    /**
     * Package-visible so the truck tests can log a straddle in; the user always joins the
     * UNASSIGNED pool.
     */
    static String login(String inChe, String inUser) {
        return "<message type='2632' formId='FORM_LOGIN' MSID='8'><che CHID='" + inChe + "'><user AVAL='L' PGRM='CHE' LOGN='"
                + inUser + "'><pool name='UNASSIGNED'/></user></che></message>";
    }

    /**
     * The same message type as login; AVAL carries the letter the tests use: A for available, U
     * for unavailable, X for logout.
     */
    static String avail(String inChe, String inForm, String inAval) {
        return "<message type='2632' formId='" + inForm + "' MSID='8'><che CHID='" + inChe + "'><user AVAL='" + inAval
                + "' PGRM='CHE' LOGN='1234'/></che></message>";
    }

    /**
     * Short form for the straddle tests, which mostly drive CHE 720.
     */
    private static String step(String inForm, String inAction, String inBody) {
        return step("720", inForm, inAction, inBody);
    }

    /**
     * inBody is inserted unescaped inside the che element; an empty body sends a che element with
     * no children.
     */
    static String step(String inChe, String inForm, String inAction, String inBody) {
        return "<message type='2630' formId='" + inForm + "' MSID='8'><che CHID='" + inChe + "' action='" + inAction + "'>"
                + inBody + "</che></message>";
    }

    /**
     * Looks the CHE up by natural key on every call instead of keeping a reference, so each
     * assertion reads the state after the last message.
     */
    Che che(String inChe) {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), context());
    }
}
