package com.talbero.ecn4.xmlrdt;

import java.util.Map;

import com.talbero.ecn4.model.api.IWorkInstructionPromoter;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.constants.HasTrailer;
import org.testng.Assert;
import org.testng.annotations.Test;
import org.w3c.dom.Document;

/**
 * XML-RDT jobs of the trucks over TCP: the truck workflow up to the lane confirmation, parking, pulling and parking
 * and waiting with a bare chassis, parking and waiting with the trailer before a job, promoting a truck's job on
 * a straddle's job list, the OTR truck parking receival containers, job list pushes and a truck coming back
 * available with no chassis of another truck's carry, and a truck refused a chassis in use in place of its housekeeping
 * chassis.
 */
public class TruckJobsTest extends XmlRdtTestBase {

    @Override
    protected void settings(Map<String, String> inSettings) {
        inSettings.put("com.talbero.ecn4.xmlrdt.JOBLIST_PUSH_DELAY", "500");
    }

    private static final long LOAD_WI = -1126586080L;
    private static final long CHASSIS_WI = -1000000004L;
    private static final long CHASSIS_KEY = 1007L;
    private static final long TBD_WI = -1000000006L;
    private static final long NEXT_WI = -1000000007L;
    private static final long YARD_WI = -1000000008L;

    @Test(priority = 1)
    public void truckLogsInTakesAJobAndConfirmsItsLane() throws Exception {
        assertForm(send(truck("2632", "FORM_LOGIN", "724", "", "<user AVAL='L' PGRM='CHE' LOGN='5678'><pool name='K32'/></user>")),
                   "FORM_TRUCK_UNAVAILABLE");
        assertForm(send(truck("2632", "FORM_TRUCK_UNAVAILABLE", "724", "", "<user AVAL='A' PGRM='CHE' LOGN='5678'/>")),
                   "FORM_TRUCK_TRAILER_SELECTION");
        Document idle = send(truck("2632", "FORM_TRUCK_TRAILER_SELECTION", "724", " TRAL='Y'", "<user AVAL='A' PGRM='CHE' LOGN='5678'/>"));
        assertForm(idle, "FORM_TRUCK_IDLE");
        Assert.assertEquals(che("724").getCheECState().getCheStatusEnum(), CheStatus.WORKING);

        assertForm(send(truck("2630", "FORM_TRUCK_IDLE", "724", " action='A'", "<container EQID='TEST0000003'/>")), "FORM_TRUCK_EMPTY_TO_ORIGIN");
        WorkAssignment itvAssignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("724"), context());
        Assert.assertNotNull(itvAssignment);
        Assert.assertEquals(wi(LOAD_WI).getWorkExecution().getItvWorkAssignment().getNaturalKey(), itvAssignment.getNaturalKey());

        assertForm(send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "724", " action='B'", "<position PPOS='331A'/>")), "FORM_TRUCK_EMPTY_AT_ORIGIN");
        Assert.assertEquals(che("724").getCheECState().getJobStepStateEnum(), JobStepStatus.AT_ROW_TO_COLLECT_CNTR);

        // a truck sent to the automated block is asked for its lane; a lane that does not exist is refused
        send(truck("2632", "FORM_LOGIN", "725", "", "<user AVAL='L' PGRM='CHE' LOGN='1111'><pool name='K32'/></user>"));
        send(truck("2632", "FORM_TRUCK_UNAVAILABLE", "725", "", "<user AVAL='A' PGRM='CHE' LOGN='1111'/>"));
        assertForm(send(truck("2632", "FORM_TRUCK_TRAILER_SELECTION", "725", " TRAL='Y'", "<user AVAL='A' PGRM='CHE' LOGN='1111'/>")),
                   "FORM_TRUCK_IDLE");
        assertForm(send(truck("2630", "FORM_TRUCK_IDLE", "725", " action='A'", "<container EQID='TEST0000001'/>")), "FORM_TRUCK_EMPTY_TO_ORIGIN");
        assertForm(send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "725", " action='B'", "<position PPOS='M27'/>")), "FORM_CONFIRM_TRUCK_LANE");
        Document badLane = send(truck("2633", "FORM_CONFIRM_TRUCK_LANE", "725", " action='Park'", "<position PPOS='xxx'/>"));
        assertForm(badLane, "FORM_CONFIRM_TRUCK_LANE");
        Assert.assertEquals(messageId(badLane), "551");
    }

    @Test(priority = 2)
    public void straddlePromotesTheTrucksJob() throws Exception {
        send(StraddleJobsTest.login("150", "1234"));
        assertForm(send(StraddleJobsTest.avail("150", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");
        Document list = send("<message type='2724' formId='FORM_IDLE' MSID='8'><che CHID='150'><joblist fromEQID='' size='5'/></che></message>");
        Assert.assertEquals(xpath(list, "//joblist/job[1]/container/@EQID"), "TEST0000002");

        Document promoted = send("<message type='2535' MSID='1'><che CHID='150' action='PromoteJob'><truck CHID='724'/></che></message>");
        assertForm(promoted, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(promoted, "//joblist/job[1]/container/@EQID"), "TEST0000003");
        Assert.assertEquals(xpath(promoted, "//joblist/job[1]/@promoted"), "Y");
        IWorkInstructionPromoter promoter = context().getExtensionManagerRegistry().getWorkInstructionPromoterManager().getDefault(context());
        Assert.assertTrue(promoter.isWorkInstructionPromotedByChe(che("150"), wi(LOAD_WI)));
    }

    @Test(priority = 3)
    public void otrTruckParksItsReceivalContainers() throws Exception {
        Document unknownTruck = send(otrPark("ABC123", "269A02.A"));
        Assert.assertEquals(xpath(unknownTruck, "/message/@type"), "1709");
        Assert.assertEquals(messageId(unknownTruck), "613");

        Document parked = send(otrPark("OTR001", "269A02.A"));
        Assert.assertEquals(xpath(parked, "/message/@type"), "1709");
        Assert.assertEquals(messageId(parked), "0");
        Assert.assertEquals(DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000005"), context())
                                    .getLocSlot(), "269A02.A");
        Assert.assertEquals(wi(-1000000005L).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.COMPLETE);
    }

    @Test(priority = 4)
    public void jobListChangesArePushedToTheTerminal() throws Exception {
        // 150 is still on its job list; another straddle takes the discharge job from it
        send(StraddleJobsTest.login("720", "1111"));
        assertForm(send(StraddleJobsTest.avail("720", "FORM_UNAVAILABLE", "A")), "FORM_IDLE");
        assertForm(send(StraddleJobsTest.step("720", "FORM_IDLE", "A", "<container EQID='TEST0000002'/>")), "FORM_EMPTY_TO_ORIGIN");

        Document pushed = receivePush(20);
        while (!"150".equals(xpath(pushed, "/message/che/@CHID"))) {
            pushed = receivePush(20);
        }
        assertForm(pushed, "FORM_JOB_LIST");
        Assert.assertEquals(xpath(pushed, "//joblist/@totalCnt"), "1");
        Assert.assertEquals(xpath(pushed, "//joblist/job/container/@EQID"), "TEST0000003");
    }

    @Test(priority = 5)
    public void truckParksTheBareChassisItPulls() throws Exception {
        // 725 drops its automated-block job and comes back with the bare chassis as its own trailer
        assertForm(send(truck("2630", "FORM_CONFIRM_TRUCK_LANE", "725", " action='X'", "")), "FORM_TRUCK_IDLE");
        assertForm(send(truck("2632", "FORM_TRUCK_IDLE", "725", "", "<user AVAL='U' PGRM='CHE' LOGN='1111'/>")), "FORM_TRUCK_UNAVAILABLE");
        assertForm(send(truck("2632", "FORM_TRUCK_UNAVAILABLE", "725", " TRAL='CHS0000001'", "<user AVAL='A' PGRM='CHE' LOGN='1111'/>")),
                   "FORM_TRUCK_IDLE");
        Assert.assertEquals(che("725").getCheECState().getHasTrailerEnum(), HasTrailer.HAS_SPECIFIC_TRAILER);
        Assert.assertEquals(che("725").getCheECState().getAttachedChassisId(), "CHS0000001");
        Assert.assertEquals(chassis().getLocSlot(), "CITC");

        // a park needs a full slot name; a good one takes the chassis off the truck
        Document badSlot = send(truck("2633", "FORM_TRUCK_IDLE", "725", " action='Park'", "<position PPOS='269'/>"));
        Assert.assertEquals(messageId(badSlot), "551");
        Assert.assertEquals(chassis().getLocSlot(), "CITC");
        Document parked = send(truck("2633", "FORM_TRUCK_IDLE", "725", " action='Park'", "<position PPOS='269A03.A'/>"));
        assertForm(parked, "FORM_TRUCK_IDLE");
        Assert.assertEquals(messageId(parked), "0");
        Assert.assertEquals(chassis().getLocSlot(), "269A03.A");
        Assert.assertEquals(che("725").getCheECState().getHasTrailerEnum(), HasTrailer.DOES_NOT_HAVE_TRAILER);
        Assert.assertEquals(che("725").getCheECState().getAttachedChassisId(), "");
    }

    @Test(priority = 6)
    public void truckPullsAPlannedBareChassisFromIdle() throws Exception {
        // the planning server plans a move of the bare 40 ft chassis (parked at 269A03.A) to a lane of the landside
        // transfer zone of the ASC block
        planningServerUpdate(Container.class, chassis(), ContainerArgoBizMetafield.EQUIPMENT_TYPE, "BC40");
        planningServerUpdate(WorkInstruction.class, wi(CHASSIS_WI), WorkInstructionBizMetafield.CONTAINER_GKEY, CHASSIS_KEY,
                             WorkInstructionBizMetafield.CONTAINER_PKEY, CHASSIS_KEY, WorkInstructionBizMetafield.LOC_SLOT, "L27C02.A");
        waitFor(() -> "BC40".equals(chassis().getEquipmentType()) && wi(CHASSIS_WI).getContainer() != null
                      && "CHS0000001".equals(wi(CHASSIS_WI).getContainer().getEquipmentId()));

        // 725 comes back without a trailer; an idle truck may pull a planned chassis only out of an ASC transfer zone
        assertForm(send(truck("2632", "FORM_TRUCK_IDLE", "725", "", "<user AVAL='U' PGRM='CHE' LOGN='1111'/>")), "FORM_TRUCK_UNAVAILABLE");
        assertForm(send(truck("2632", "FORM_TRUCK_UNAVAILABLE", "725", " TRAL='N'", "<user AVAL='A' PGRM='CHE' LOGN='1111'/>")),
                   "FORM_TRUCK_IDLE");
        Document refused = send(truck("2630", "FORM_TRUCK_IDLE", "725", " action='Pull'", "<position PPOS='269A03.A' CHASSIS='CHS0000001'/>"));
        assertForm(refused, "FORM_TRUCK_IDLE");
        Assert.assertEquals(messageId(refused), "546");
        Assert.assertEquals(che("725").getCheECState().getAttachedChassisId(), "");

        // the chassis stands in lane L27A01 when the truck pulls it by its id
        planningServerUpdate(ContainerPosition.class, chassis().getContainerPosition(), ContainerPositionBizMetafield.LOC_SLOT, "L27A01.A");
        waitFor(() -> "L27A01.A".equals(chassis().getLocSlot()));
        Document pulled = send(truck("2630", "FORM_TRUCK_IDLE", "725", " action='Pull'", "<position PPOS='L27A01.A' CHASSIS='CHS0000001'/>"));
        assertForm(pulled, "FORM_TRUCK_LADEN_TO_DEST");
        Assert.assertEquals(che("725").getCheECState().getHasTrailerEnum(), HasTrailer.HAS_SPECIFIC_TRAILER);
        Assert.assertEquals(che("725").getCheECState().getAttachedChassisId(), "CHS0000001");
        WorkAssignment assignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("725"), context());
        Assert.assertNotNull(assignment);
        Assert.assertEquals(wi(CHASSIS_WI).getWorkExecution().getItvWorkAssignment().getNaturalKey(), assignment.getNaturalKey());
        Assert.assertEquals(wi(CHASSIS_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
    }

    @Test(priority = 7)
    public void truckParksAndWaitsWithThePulledChassisForItsNextJob() throws Exception {
        // 725 brings the chassis pulled before to its lane; the next job is planned for that chassis: TEST0000006 on it
        // to the wheeled area
        planningServerPlansMove(TBD_WI, NEXT_WI, 1006L, "269A06.A", WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHS0000001");

        Document waiting = send(truck("2630", "FORM_TRUCK_LADEN_TO_DEST", "725", " action='ParkAndWait'", "<position PPOS='L27C02.A'/>"));
        // the chassis is parked in the lane, stays on the truck, and the truck is sent on its next job
        assertForm(waiting, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        Assert.assertEquals(chassis().getLocSlot(), "L27C02.A");
        Assert.assertEquals(che("725").getCheECState().getAttachedChassisId(), "CHS0000001");
        Assert.assertTrue(che("725").getCheECState().isParkedAndWaiting());
        Assert.assertEquals(xpath(waiting, "/message/che/@parkedAndWaiting"), "Y");
        WorkAssignment next = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("725"), context());
        Assert.assertNotNull(next);
        Assert.assertEquals(wi(NEXT_WI).getWorkExecution().getItvWorkAssignment().getNaturalKey(), next.getNaturalKey());
    }

    @Test(priority = 7)
    public void truckPullsAPlannedBareChassisFromIdleByItsContainerId() throws Exception {
        // runs after the test above (same priority, name order): 725 gives up its next job, which no longer reserves the
        // chassis 725 keeps, and the planning server plans another move of the chassis in the lane
        long chassisMove = -1000000009L;
        assertForm(send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "725", " action='X'", "")), "FORM_TRUCK_IDLE");
        planningServerUpdate(WorkInstruction.class, wi(NEXT_WI), WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "");
        waitFor(() -> "".equals(wi(NEXT_WI).getAssignedChassId()));
        planningServerPlansMove(TBD_WI, chassisMove, CHASSIS_KEY, "L27B02.A");

        // the idle truck names the chassis as the unit it pulls
        Document pulled = send(truck("2630", "FORM_TRUCK_IDLE", "725", " action='Pull'",
                                     "<position PPOS='L27C02.A' CHASSIS='CHS0000001'/><container EQID='CHS0000001'/>"));
        assertForm(pulled, "FORM_TRUCK_LADEN_TO_DEST");
        Assert.assertEquals(wi(chassisMove).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);

        // the next job is planned for the chassis again: parked and waiting in the lane, the truck is sent on it
        planningServerUpdate(WorkInstruction.class, wi(NEXT_WI), WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHS0000001");
        waitFor(() -> "CHS0000001".equals(wi(NEXT_WI).getAssignedChassId()));
        assertForm(send(truck("2630", "FORM_TRUCK_LADEN_TO_DEST", "725", " action='ParkAndWait'", "<position PPOS='L27B02.A'/>")),
                   "FORM_TRUCK_EMPTY_TO_ORIGIN");
    }

    @Test(priority = 8)
    public void truckParksItsTrailerAndWaitsBeforeItsJob() throws Exception {
        // 725 gives up its next job and keeps the chassis as its trailer; the planning server plans a yard move of
        // TEST0000005, which stands in the wheeled area, so the truck has to leave its trailer first
        planningServerPlansMove(TBD_WI, YARD_WI, 1005L, "330A02.A");
        assertForm(send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "725", " action='X'", "")), "FORM_TRUCK_IDLE");
        assertForm(send(truck("2630", "FORM_TRUCK_IDLE", "725", " action='A'", "<container EQID='TEST0000005'/>")), "FORM_TRUCK_PARK_TRAILER");

        // the trailer is parked in the lane, the container stays where it is and the truck keeps its job
        Document parked = send(truck("2630", "FORM_TRUCK_PARK_TRAILER", "725", " action='ParkAndWait'", "<position PPOS='L27A01.A'/>"));
        assertForm(parked, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        Assert.assertEquals(chassis().getLocSlot(), "L27A01.A");
        Assert.assertEquals(che("725").getCheECState().getHasTrailerEnum(), HasTrailer.DOES_NOT_HAVE_TRAILER);
        Assert.assertEquals(DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000005"), context())
                                    .getLocSlot(), "269A02.A");
        WorkAssignment assignment = DomainObjectHandlerTestUtil.getCurrentWorkAssignment(CheNaturalKey.get("725"), context());
        Assert.assertNotNull(assignment);
        Assert.assertEquals(wi(YARD_WI).getWorkExecution().getItvWorkAssignment().getNaturalKey(), assignment.getNaturalKey());
        Assert.assertEquals(wi(YARD_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);
    }

    @Test(priority = 9)
    public void straddleSetsTheTrucksContainerOnIt() throws Exception {
        // 150 takes the truck's load job from its job list and lifts the container: both 150 and 724 now work on it
        assertForm(send(StraddleJobsTest.step("150", "FORM_JOB_LIST", "A", "<container EQID='TEST0000003'/>")), "FORM_DISPATCH");
        assertForm(send(StraddleJobsTest.step("150", "FORM_DISPATCH", "L", "<position PPOS='331A04.B' JPOS='CTR'/>")),
                   "FORM_LADEN_TO_DEST");

        // a manual completion cannot tell which of the two assignments to complete and is refused
        Document notCompleted = send("<message type='2630' MSID='8'><che CHID='150' action='ecn4:completeJob'><workinstruction WIID='"
                                     + LOAD_WI + "'/></che></message>");
        Assert.assertEquals(messageId(notCompleted), "410");

        // the straddle sets the container on the truck, whose only container it is, without naming a job position
        Document dropped = send(StraddleJobsTest.step("150", "FORM_LADEN_TO_DEST", "D", "<position PPOS='NO_SLOT' CHID='724'/>"));
        assertForm(dropped, "FORM_JOB_LIST");
        Assert.assertEquals(messageId(dropped), "0");
        Assert.assertEquals(wi(LOAD_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.PUT_COMPLETE);
    }

    private Container chassis() {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("CHS0000001"), context());
    }

    private static String otrPark(String inLicence, String inSlot) {
        return "<message type='2709' MSID='8'><che CHID='' TRKL='" + inLicence + "' action='Park'><position PPOS='" + inSlot
                + "'/></che></message>";
    }

    private static String truck(String inType, String inForm, String inChe, String inCheAttributes, String inBody) {
        return "<message type='" + inType + "' formId='" + inForm + "' MSID='8'><che CHID='" + inChe + "'" + inCheAttributes + ">"
                + inBody + "</che></message>";
    }

    private Che che(String inChe) {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inChe), context());
    }

    @Test(priority = 10)
    public void truckPullNamingAnUnknownUnitIsNoSwap() throws Exception {
        // 725's container TEST0000005 sits on chassis CHS0000001; TEST0000004, without a job, on a chassis ECN4 does not know
        planningServerUpdate(Container.class, container("TEST0000005"), ContainerArgoBizMetafield.CHASSIS, "CHS0000001");
        planningServerUpdate(Container.class, container("TEST0000004"), ContainerArgoBizMetafield.CHASSIS, "CHS0000009");
        waitFor(() -> "CHS0000001".equals(container("TEST0000005").getChassis()) && "CHS0000009".equals(container("TEST0000004").getChassis()));

        // the truck pulls where TEST0000004 stands but names a unit nobody knows: nothing is swapped, the pull does not fail
        Document pulled = send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "725", " action='Pull'",
                                     "<position PPOS='303A16.A'/><container EQID='XXXX0000009'/>"));
        assertForm(pulled, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        Assert.assertEquals(messageId(pulled), "0");
    }

    @Test(priority = 11)
    public void ladenTruckIsToldOfAPullWithoutPosition() throws Exception {
        assertForm(send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "725", " action='Pull'",
                              "<position PPOS='269A02.A'/><container EQID='TEST0000005'/>")), "FORM_TRUCK_LADEN_TO_DEST");
        Document notice = send(truck("2630", "FORM_TRUCK_LADEN_TO_DEST", "725", " action='Pull'", "<container EQID='TEST0000006'/>"));
        assertForm(notice, "FORM_TRUCK_LADEN_TO_DEST");
        Assert.assertEquals(messageId(notice), "533");
    }

    @Test(priority = 12)
    public void ladenTruckPullingAMountedContainerHasItsChassis() throws Exception {
        send(truck("2630", "FORM_TRUCK_LADEN_TO_DEST", "725", " action='Pull'", "<position PPOS='303A16.A'/><container EQID='TEST0000004'/>"));
        Assert.assertEquals(che("725").getCheECState().getHasTrailerEnum(), HasTrailer.HAS_SPECIFIC_TRAILER);
        Assert.assertEquals(che("725").getCheECState().getAttachedChassisId(), "CHS0000009");
    }

    @Test(priority = 13)
    public void truckBecomingAvailableTakesNoChassisOfAnotherTrucksCarry() throws Exception {
        // 725 carries TEST0000005, which the planning server now pairs with chassis CHS0000001
        Assert.assertEquals(wi(YARD_WI).getWorkExecution().getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
        planningServerUpdate(Container.class, container("TEST0000005"), ContainerArgoBizMetafield.UNIT_COMBO, 77L);
        planningServerUpdate(Container.class, chassis(), ContainerArgoBizMetafield.UNIT_COMBO, 77L);
        waitFor(() -> container("TEST0000005").getUnitCombo() == 77L && chassis().getUnitCombo() == 77L);

        // 724, still on its own job and carrying nothing, goes unavailable and comes back with a trailer of its own
        assertForm(send(truck("2632", "FORM_TRUCK_EMPTY_AT_ORIGIN", "724", "", "<user AVAL='U' PGRM='CHE' LOGN='5678'/>")),
                   "FORM_TRUCK_UNAVAILABLE");
        send(truck("2632", "FORM_TRUCK_UNAVAILABLE", "724", " TRAL='Y'", "<user AVAL='A' PGRM='CHE' LOGN='5678'/>"));
        Assert.assertEquals(che("724").getCheECState().getAttachedChassisId(), "");
        Assert.assertEquals(che("724").getCheECState().getHasTrailerEnum(), HasTrailer.HAS_A_TRAILER);
    }

    @Test(priority = 14)
    public void truckPullingAChassisInUseInsteadOfItsHousekeepingChassisIsRefused() throws Exception {
        // the planning server adds two bare chassis with planned moves: CHS0000002, and CHS0000009, which 725 has as its
        // trailer
        newChassis(2002L, "CHS0000002", "269A04.A");
        newChassis(2009L, "CHS0000009", "269A05.A");
        planningServerPlansMove(TBD_WI, -2002L, 2002L, "269A07.A");
        planningServerPlansMove(TBD_WI, -2009L, 2009L, "269A08.A");

        // 724 comes back without a trailer and takes the move of CHS0000002
        assertForm(send(truck("2632", "FORM_TRUCK_IDLE", "724", "", "<user AVAL='U' PGRM='CHE' LOGN='5678'/>")), "FORM_TRUCK_UNAVAILABLE");
        assertForm(send(truck("2632", "FORM_TRUCK_UNAVAILABLE", "724", " TRAL='N'", "<user AVAL='A' PGRM='CHE' LOGN='5678'/>")),
                   "FORM_TRUCK_IDLE");
        assertForm(send(truck("2630", "FORM_TRUCK_IDLE", "724", " action='A'", "<container EQID='CHS0000002'/>")), "FORM_TRUCK_EMPTY_TO_ORIGIN");

        // it pulls CHS0000009 instead: the chassis swap is refused as 725 uses that chassis
        Document refused = send(truck("2630", "FORM_TRUCK_EMPTY_TO_ORIGIN", "724", " action='Pull'",
                                      "<position PPOS='269A05.A' CHASSIS='CHS0000009'/>"));
        assertForm(refused, "FORM_TRUCK_EMPTY_TO_ORIGIN");
        Assert.assertEquals(messageId(refused), "542");
    }

    private void newChassis(long inKey, String inEqid, String inSlot) throws Exception {
        planningServerInsert(ContainerPosition.class, chassis().getContainerPosition(), inKey, XpsObjectSharedBizMetafield.ENTITY_NAME, inEqid,
                             ContainerPositionBizMetafield.LOC_SLOT, inSlot);
        planningServerInsert(Container.class, chassis(), inKey, ContainerArgoBizMetafield.EQUIPMENT_ID, inEqid, ContainerArgoBizMetafield.UNIT_COMBO, 0L);
        waitFor(() -> container(inEqid) != null && inSlot.equals(container(inEqid).getLocSlot()));
    }
}
