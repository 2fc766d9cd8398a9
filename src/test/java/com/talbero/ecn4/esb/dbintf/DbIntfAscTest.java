package com.talbero.ecn4.esb.dbintf;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import com.talbero.community.bento.BentoNode;
import com.talbero.ecn4.bento.BentoTestBase;
import com.talbero.ecn4.esb.dbintf.impl.AscTransferPointStatusEnum;
import com.talbero.ecn4.esb.dbintf.impl.AvailableStatus;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.StackStatusHandler;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsYardStack;
import org.jetbrains.annotations.NotNull;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.testng.Assert;
import org.testng.annotations.Test;

/**
 * The ASC database interface in mode dbintf_local (in-JVM HSQLDB started by the program). ECN4 writes transport
 * orders into DBINTF.ASC_TRANSPORT_ORDERS; the test plays the crane side with its own JDBC connection and writes the
 * command queue, CHE status and area status rows that ECN4 polls.
 */
public class DbIntfAscTest extends BentoTestBase {

    private static final long ASC_WI = -1599022048L;
    private static final long DLVR_WI = -203975136L;
    private JdbcTemplate _db;

    @Override
    protected void settings(@NotNull Map<String, String> inSettings) {
        int dbPort;
        try {
            dbPort = freePort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        String asc = "com.talbero.ecn4.asc.dbintf_local.";
        inSettings.put("com.talbero.ecn4.asc.OPERATION", "dbintf_local");
        inSettings.put(asc + "SERVICE_BUILDER", LocalAscServiceBuilder.class.getName());
        inSettings.put(asc + "DBURI", "jdbc:hsqldb:hsql://localhost:" + dbPort + "/DBINTF");
        inSettings.put(asc + "DBDRIVER", "org.hsqldb.jdbc.JDBCDriver");
        inSettings.put(asc + "DBUSERNAME", "SA");
        inSettings.put(asc + "DBPASSWORD", "");
        inSettings.put(asc + "DBSCHEMA", "DBINTF");
        inSettings.put(asc + "POLLING_INTERVAL", "300");
        inSettings.put(asc + "AREA_STATUS_ENABLED", "true");
        inSettings.put(asc + "TRANSFER_POINT_STATUS_ENABLED", "true");
        inSettings.put(asc + "INITIAL_CHE_LIST", "ASC051");
        inSettings.put(asc + "INITIAL_BLOCK_LIST", "M27,L27,W27");
        inSettings.put("com.talbero.ecn4.cache.UPDATE_TIMEOUT", "1000");
        // the planning server stand-in takes the stack status ECN4 sends for an area status and pushes it back
        inSettings.put("com.talbero.ecn4.datasource.OPERATION", "muleTest");
        inSettings.put("com.talbero.shared.esb.ENABLED", "true");
        inSettings.put("com.talbero.shared.esb.bridge.ADDRESS", "localhost");
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:hsqldb:hsql://localhost:" + dbPort + "/DBINTF", "SA", "");
        _db = new JdbcTemplate(dataSource);
    }

    @Test(priority = 1)
    public void startupRecoveryAndTransferPointSync() {
        Assert.assertEquals(_db.queryForList("SELECT REASON FROM DBINTF.ASC_TP_RESET").toString(), "[{REASON=STARTUP}]");

        // transfer points enabled: at start every (empty) transfer point of L27 and W27 is sent as UnOccupied (0)
        List<Map<String, Object>> points = _db.queryForList("SELECT BLOCK, BAY_TYPE, BAY, CELL, TIER, STATUS, UPDATED FROM DBINTF.TRANSFER_POINT_STATUS");
        LOGGER.info("transfer points: " + points);
        Assert.assertFalse(points.isEmpty());
        for (Map<String, Object> point : points) {
            Assert.assertEquals(point.get("STATUS"), AscTransferPointStatusEnum.UnOccupied.ordinal(), point.toString());
            Assert.assertNotNull(point.get("UPDATED"), point.toString());
        }
    }

    @Test(priority = 1)
    public void everyStackOfTheBlocksHasAnAreaRow() {
        // W27 is a straddle block (bays 01-02, cells A-C): the two stacks of a cell come one after the other
        Assert.assertEquals(_db.queryForObject("SELECT COUNT(*) FROM DBINTF.AREA_STATUS WHERE BLOCK = ?", Integer.class, "W27"), Integer.valueOf(6));
    }

    @Test(priority = 2)
    public void craneStatusMakesTheAscWorking() throws Exception {
        // the crane's row (INITIAL_CHE_LIST) is there from the start; the crane reports where it stands
        _db.update("UPDATE DBINTF.STATUS SET ONLINE_STATUS = ?, WORK_STATUS = ?, SEQUENCE_STATUS = ?, LOC_BLOCK = ?, LOC_BAY_TYPE = ?,"
                   + " LOC_BAY = ?, UPDATED = CURRENT_TIMESTAMP WHERE CHE_ID = ?", "AUTO", "IDLE", "WAITING FOR INSTRUCTION", "M27", "RMG", "10", "ASC051");

        waitFor(() -> read(c -> che("51").getCheECState().getCheStatusEnum()) == CheStatus.WORKING);
        Assert.assertEquals(read(c -> che("51").getCheECState().getAutoCheTechnicalStatus()), "AUTO");
        Assert.assertEquals(read(c -> che("51").getCheECState().getAutoCheWorkStatus()), "IDLE");
        Assert.assertNotNull(_db.queryForObject("SELECT ACK FROM DBINTF.STATUS WHERE CHE_ID = ?", Object.class, "ASC051"));
    }

    @Test(priority = 3)
    public void dispatchedAscJobBecomesATransportOrderThatTheCraneAccepts() throws Exception {
        BentoNode response = send(1, dispatchRequest("51", ASC_WI, byKey(WorkInstruction.class, ASC_WI).getObjectVersion()));
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));

        List<Map<String, Object>> orders = _db.queryForList("SELECT * FROM DBINTF.ASC_TRANSPORT_ORDERS");
        LOGGER.info("orders: " + orders);
        Assert.assertEquals(orders.size(), 1);
        Map<String, Object> order = orders.get(0);
        Assert.assertEquals(order.get("CHE_ID"), "ASC051");
        Assert.assertEquals(order.get("CONTAINER_ID"), "TEST0000001");
        final String identifier = "dbintf:" + order.get("TO_GKEY");
        Assert.assertEquals(read(c -> che("51").getCurrentWorkAssignment(c).getIdentifier()), identifier);

        // the crane side enters the order into its command queue (AscDbTestHelper's poller); ECN4 accepts the WA
        waitFor(() -> "ENTERED".equals(_db.queryForObject("SELECT TO_STATUS FROM DBINTF.ASC_TRANSPORT_ORDERS", String.class))
                      && _db.queryForObject("SELECT ACK FROM DBINTF.ASC_TRANSPORT_ORDERS", Object.class) != null);
        waitFor(() -> read(c -> che("51").getCurrentWorkAssignment(c).getStatusEnum().name()).equals("ACCEPTED"));
    }

    /**
     * The crane lifts the container (no yard-measured weight yet) and reports its measured weight: the pickup is
     * acknowledged, the order goes WORKING and the weight goes to TOS, whose update comes back to the container.
     */
    @Test(priority = 4)
    public void cranePickupWithMeasuredWeightSetsTheYardMeasuredWeight() throws Exception {
        Assert.assertNull(read(c -> container().getWeightYardMeasured()));
        _db.update("UPDATE DBINTF.ASC_COMMAND_QUEUE SET CQ_STATUS = ?, MEASURED_WEIGHT = ?, PICKUP_TIME = CURRENT_TIMESTAMP,"
                   + " UPDATED = CURRENT_TIMESTAMP", "WORKING", "14250");
        waitFor(() -> "WORKING".equals(_db.queryForObject("SELECT TO_STATUS FROM DBINTF.ASC_TRANSPORT_ORDERS", String.class)));
        Assert.assertEquals(_db.queryForObject("SELECT ACK FROM DBINTF.ASC_TRANSPORT_ORDERS", Object.class),
                            _db.queryForObject("SELECT UPDATED FROM DBINTF.ASC_COMMAND_QUEUE", Object.class));
        Assert.assertEquals(read(c -> byKey(WorkInstruction.class, ASC_WI).getWorkExecution().getMoveStageEnum()), WorkExecutionMoveStage.CARRY_UNDERWAY);
        waitFor(() -> Long.valueOf(14250L).equals(read(c -> container().getWeightYardMeasured())));
    }

    @Test(priority = 5)
    public void craneProgressCompletesTheJobAndUpdatesTheOrder() throws Exception {
        int toGkey = _db.queryForObject("SELECT TO_GKEY FROM DBINTF.ASC_TRANSPORT_ORDERS", Integer.class);

        // the crane has lifted the container (priority 4) ... lowers it at the destination (the crane's status) ...
        _db.update("UPDATE DBINTF.STATUS SET WORK_STATUS = ?, SEQUENCE_STATUS = ?, UPDATED = CURRENT_TIMESTAMP WHERE CHE_ID = ?",
                   "WORKING", "LOWERING TO DESTINATION", "ASC051");
        waitFor(() -> read(c -> byKey(WorkInstruction.class, ASC_WI).getWorkExecution().getPutCheId()) == 51L);

        // ... and sets it down at M27F05.A
        _db.update("UPDATE DBINTF.ASC_COMMAND_QUEUE SET CQ_STATUS = ?, ATA = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP WHERE TO_GKEY = ?",
                   "COMPLETE", toGkey);
        waitFor(() -> "M27F05.A".equals(read(c -> DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(
            ContainerNaturalKey.get("TEST0000001"), c).getLocSlot())));
        waitFor(() -> read(c -> byKey(WorkInstruction.class, ASC_WI).getWorkExecution().getMoveStageEnum()) == WorkExecutionMoveStage.COMPLETE);

        // the completed move updates the order: status COMPLETE, origin now the slot the container was set down in
        waitFor(() -> "05".equals(_db.queryForObject("SELECT ORIG_BAY FROM DBINTF.ASC_TRANSPORT_ORDERS WHERE TO_GKEY = ?", String.class, toGkey)));
        Assert.assertEquals(_db.queryForObject("SELECT TO_STATUS FROM DBINTF.ASC_TRANSPORT_ORDERS WHERE TO_GKEY = ?", String.class, toGkey), "COMPLETE");
    }

    @Test(priority = 6)
    public void areaStatusBlocksAndClearsTheStack() throws Exception {
        // the area rows of M27 are there from the start (INITIAL_BLOCK_LIST); the crane marks bay 10, cell C
        Assert.assertEquals(_db.queryForObject("SELECT BAY_TYPE FROM DBINTF.AREA_STATUS WHERE BLOCK = ? AND BAY = ? AND CELL = ?",
                                               String.class, "M27", "10", "C"), "RMG");
        String update = "UPDATE DBINTF.AREA_STATUS SET AVAILABLE = ?, UPDATED = CURRENT_TIMESTAMP WHERE BLOCK = ? AND BAY = ? AND CELL = ?";

        _db.update(update, AvailableStatus.UNAVAILABLE.ordinal(), "M27", "10", "C");
        waitFor(() -> blockedTemporarily("M27C10.A"));
        _db.update(update, AvailableStatus.AVAILABLE.ordinal(), "M27", "10", "C");
        waitFor(() -> !blockedTemporarily("M27C10.A"));
    }

    /**
     * The gate's exchange-lane update (Bento 21220) for a delivery puts the road truck on the lane's transfer point,
     * with the chassis details of its gate transaction.
     */
    @Test(priority = 7)
    public void exchangeLaneUpdateMarksTheLaneOccupiedByTheRoadTruck() throws Exception {
        // the planning server turns the work instruction into a delivery by road truck JLRWLS3 (gate visit 100)
        planningServerUpdate(WorkInstruction.class, byKey(WorkInstruction.class, DLVR_WI),
                             WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString(),
                             WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L, WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L,
                             WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3");
        waitFor(() -> "JLRWLS3".equals(read(c -> byKey(WorkInstruction.class, DLVR_WI).getGateTruckLicense())));

        // The chassis details of the gate transaction (TOS REST; here the local ASC service's chassis map)
        Assert.assertEquals(debug("AddChassisDetails(182403423345,\"\",\"\",\"<chassisDetails><chassisProfile lengthUnit='MTR'"
                                  + " overallLength='18.3' id='CHPF1'><chassis crane='true' teu='2'/><chassis crane='false' teu=''/>"
                                  + "</chassisProfile><chassis heightUnit='MM' height='2591' lengthUnit='MM' length='12192' id='CHASSIS1'/>"
                                  + "</chassisDetails>\")"), "Added 182403423345");

        BentoNode response = send(21220, new BentoNode("exch-lane-update-request").addLong("tranGkey", 182403423345L)
            .addLong("exchLaneWiPkey", DLVR_WI).addString("exchangeLaneId", "L27A01").addString("truckLicenseNbr", "JLRWLS3"));
        Assert.assertEquals(response.getName(), "exch-lane-update-response");
        Assert.assertEquals(response.getInteger("result"), 0, response.getString("error-message", ""));
        Assert.assertEquals(response.getLong("exchLaneWiPkey"), DLVR_WI);

        // the lane L27A01 is the row BAY=A, CELL=01 of the wheeled block L27 (inserted at start); the flow's one-way
        // JDBC endpoint writes it after the answer
        String laneQuery = "SELECT STATUS, VEHICLE_TYPE, CHE_ID, CONTAINER1_ID FROM DBINTF.TRANSFER_POINT_STATUS"
                           + " WHERE BLOCK = ? AND BAY_TYPE = ? AND BAY = ? AND CELL = ? AND TIER = ?";
        waitFor(() -> Integer.valueOf(AscTransferPointStatusEnum.OccupiedByRoadTruck.ordinal()).equals(
            _db.queryForMap(laneQuery, "L27", "LANDSIDE", "A", "01", "A").get("STATUS")));
        Map<String, Object> lane = _db.queryForMap(laneQuery, "L27", "LANDSIDE", "A", "01", "A");
        Assert.assertEquals(lane.get("VEHICLE_TYPE"), "OTR", lane.toString());
        Assert.assertEquals(lane.get("CHE_ID"), "JLRWLS3", lane.toString());
        Assert.assertNull(lane.get("CONTAINER1_ID"), lane.toString());
        // the row carries the chassis details: sizes in whole cm, crane flags as bits, a blank TEU left empty
        Map<String, Object> chassis = _db.queryForMap("SELECT CHASSIS1_LENGTH_CM, CHASSIS1_HEIGHT_CM, TRK_CHASSIS_1_TEU, TRK_CHASSIS_1_CRANE,"
            + " TRK_CHASSIS_2_TEU, TRK_CHASSIS_2_CRANE, TRK_CHASSIS_LENGTH_OA_CM FROM DBINTF.TRANSFER_POINT_STATUS"
            + " WHERE BLOCK = ? AND BAY_TYPE = ? AND BAY = ? AND CELL = ? AND TIER = ?", "L27", "LANDSIDE", "A", "01", "A");
        Assert.assertEquals(chassis.toString(), "{CHASSIS1_LENGTH_CM=1219, CHASSIS1_HEIGHT_CM=259, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true,"
                                                + " TRK_CHASSIS_2_TEU=null, TRK_CHASSIS_2_CRANE=false, TRK_CHASSIS_LENGTH_OA_CM=1830}");

        // a lane that is not a landside transfer point is refused and nothing is written
        BentoNode refused = send(21220, new BentoNode("exch-lane-update-request").addLong("tranGkey", 182403423345L)
            .addLong("exchLaneWiPkey", DLVR_WI).addString("exchangeLaneId", "W27A01"));
        Assert.assertEquals(refused.getInteger("result"), -1);
        Assert.assertEquals(_db.queryForObject("SELECT STATUS FROM DBINTF.TRANSFER_POINT_STATUS WHERE BLOCK = ? AND BAY = ? AND CELL = ?",
                                               Integer.class, "W27", "01", "A"), Integer.valueOf(AscTransferPointStatusEnum.UnOccupied.ordinal()));
    }

    /**
     * The delivery of priority 7 goes on: its container is set down on the road truck in lane L27A01. The lane's row,
     * built from the container position with the status left to be derived, stays occupied by the road truck.
     */
    @Test(priority = 8)
    public void deliveryContainerSetDownInTheLaneKeepsItOccupiedByTheRoadTruck() throws Exception {
        Container delivered = read(c -> DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000002"), c));
        planningServerUpdate(ContainerPosition.class, delivered.getContainerPosition(), ContainerPositionBizMetafield.LOC_TYPE, 'Y',
                             ContainerPositionBizMetafield.LOC_ID, "MAIN", ContainerPositionBizMetafield.LOC_SLOT, "L27A01.A");

        String laneQuery = "SELECT STATUS, VEHICLE_TYPE, CONTAINER1_ID FROM DBINTF.TRANSFER_POINT_STATUS"
                           + " WHERE BLOCK = ? AND BAY_TYPE = ? AND BAY = ? AND CELL = ? AND TIER = ?";
        waitFor(() -> "TEST0000002".equals(_db.queryForMap(laneQuery, "L27", "LANDSIDE", "A", "01", "A").get("CONTAINER1_ID")));
        Map<String, Object> lane = _db.queryForMap(laneQuery, "L27", "LANDSIDE", "A", "01", "A");
        Assert.assertEquals(lane.get("STATUS"), AscTransferPointStatusEnum.OccupiedByRoadTruck.ordinal(), lane.toString());
        Assert.assertEquals(lane.get("VEHICLE_TYPE"), "OTR", lane.toString());
    }

    @NotNull
    private Container container() {
        return DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(ContainerNaturalKey.get("TEST0000001"), context());
    }

    private boolean blockedTemporarily(@NotNull String inSlot) {
        return read(c -> new StackStatusHandler(c).isBlockedTemporarily(
            (IXpsYardStack) c.getStorageIndexManager().getYardModel().getBinFromSlot(inSlot)));
    }

    @NotNull
    private static BentoNode dispatchRequest(@NotNull String inChe, long inWorkInstruction, long inVersion) {
        BentoNode request = new BentoNode("DispatchRequest");
        request.addString("cheNaturalKey", inChe);
        request.addShort("cheId", Short.parseShort(inChe));
        request.addString("cheMovePurpose", "Unknown");
        request.addBoolean("ManuallyDispatched", false);
        request.addNewChildNode("workInstruction").addInteger("workInstructionVersion", (int) inVersion)
            .addInteger("workInstructionPKey", (int) inWorkInstruction).addString("workInstructionToPosition", "M27F05.A")
            .addString("workInstructionFromPosition", "M27F35.A");
        request.addString("workInstructionNominatedChassis", "");
        return request;
    }
}
