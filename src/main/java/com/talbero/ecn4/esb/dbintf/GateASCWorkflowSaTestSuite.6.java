package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = {"dbintf_functional_flows"})
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase {
	private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");
	private final CheNaturalKey _cheASCNaturalKey53 = CheNaturalKey.get("53");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

	/**
	 * This test checks the transfer point status table and which functionalities are updating/triggering the record.
	 * Trigger points: Job ASC functionality, Work Instruction update functionality, Exchange Area Entry functionality, Container Position update functionality, On truck details.
	 * <p/>
	 * Firstly, a work instruction is created as a gate to ASC transfer point move. Container 'TEST0000001' is added to this work instruction.
	 * Now for this work instruction, container 'TEST0000001' is associated with transfer point M27-F-1-A and TP block of this container position is mapped to L27-01-A accordingly.
	 * <p/>
	 * The logic here is to verify whether that transfer point status record has been created on the basis of information like
	 * 1.the container position particulars
	 * 2.work instruction details.
	 *
	 * @throws java.io.IOException
	 */
	@Test
	public void testASCMultiModuletoGateWorkflow() throws IOException {
		// The whole scenario runs inside the cache template against the DPWA local dbintf
		// configuration; nothing happens until initAndExecute at the end of the method.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// _db is set before any query below; every transfer_point_status read and every
				// batchUpdate relies on this handler.
				_db = AscDbTestHelper.getDbHandler();

				// Assumption that asc cranes are created,ASC051 and ASC053
				Che asc51 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
				TestCase.assertNotNull (asc51);
				CheECState ecState51 = asc51.getCheECState ();
				// Crane 51 is placed in the M27 area and crane 53 in the M25 area, matching the
				// two transfer zones and the two dispatches that follow.
				DomainModelTestUtil.update(ecState51, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A") ,context);
				Che asc53 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey53, context);
				TestCase.assertNotNull (asc53);
				CheECState ecState53 = asc53.getCheECState ();
				DomainModelTestUtil.update(ecState53, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M25C22.A") ,context);

				// create stack block transfer point and assign it to appropriate trolly track block
				setTransferZoneAssociation ("M27", "L27", context);
				setTransferZoneAssociation ("M25", "L25", context);

				// associate chassis with truck
				//a) truck = JLRWLS3, TEU capacity 2 chassis 1=crane position true
				//                                    chassis 2=crane position true
				//                                    chassis 3=crane position false
				addChassisDetails ("182403423345", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);
				// b) truck id 201
				addChassisDetails ("201", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);
				// c) truck id 202
				addChassisDetails ("202", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);
				// d) truck id 203
				addChassisDetails ("203", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' " +
						"lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);

				// The test pairs 6L with container 1 and 7L with container 2; the later assertions
				// expect CONTAINER1_DOOR_DIRECTION=FWD for L27 and AFT for L25, so swapping these
				// maps swaps those expectations.
				Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
				fwdValues.put (ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);
				Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
				aftValues.put (ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);

				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				// A null CHASSIS is stored on both containers so that chassis left on them by an
				// earlier run cannot leak into the assertions.
				containerValues.put (ContainerArgoBizMetafield.CHASSIS, null);

				// reset chassis details on containers.
				DomainModelTestUtil.update (_containerNaturalKey1, containerValues, context);
				DomainModelTestUtil.update (_containerNaturalKey2, containerValues, context);

				// Part-1: Step-1: Create and update work instructions as gate to ASC
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.DLVR.toString()), context);
				// Both work instructions use truck visit 100 and license JLRWLS3, which is why
				// every asserted row expects CHE_ID=JLRWLS3.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)), context);
				// This tran gkey must equal the one passed to handleExchangeLaneEntry for this
				// instruction (182403423345).
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, Long.valueOf(182403423345L)), context);
				// Position "1" surfaces as CONTAINER1_TRK_POS=1 once the container reaches TIP;
				// the second instruction uses "3" and expects 3.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK,"1"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				// The from and to positions here (M27F05, L27A01) match the positions given to the
				// dispatcher for crane 51, without the tier suffix.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1,"M27F05.A",_workInstructionKeyHolder1,"L27A01.A",context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);
				// The checks further on are made only after this wait; shortening it changes the
				// timing the test depends on.
				TimeUnit.SECONDS.sleep(5);

				// Step-1: Create and update work instruction as gate to ASC
				// Test container association
				DomainModelTestUtil.update(_workInstructionKeyHolder2,Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND,WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, Long.valueOf(100)), context);
				// Tran gkey 201 matches the chassis profile registered for truck 201 and the
				// exchange lane entry for this instruction.
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, Long.valueOf(201)), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M25F07.A", _workInstructionKeyHolder2, "L25A01.A", context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);
				TimeUnit.SECONDS.sleep(5);

				// Step-2: Move state to Exchange Lane Entry
				DomainModelTestUtil.update(_workInstructionKeyHolder1,Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(182403423345L, -1599022048, "L27A01", null, context);
				TimeUnit.SECONDS.sleep(5);

				// assert exchange areas and truck details are pushed.
				String result = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID, " +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-0:\n" + result);
				}
				// At lane entry only the truck is known: STATUS=4, both container slots empty with
				// TRK_POS=0 and door direction NA, while the chassis columns already hold the
				// profile values.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=null, CONTAINER1_ISO=null, " +
								"CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, " +
								"CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, " +
								"CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, " +
								"TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				// Step-3: Query ASC Queue - Gate to ASC Move ( + Assignments + ASC Job DB create)
				// Step-4: Dispatch and update ASC Queue.
				handleASC051DispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0, context);
				// Run handleASC051DispatchToSet method. Checks for the JOb DB & whether the Work assignment & instruction created

				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "TIP", context);
				TimeUnit.SECONDS.sleep(2);
				// assert transfer point status updated as per the request. Now its holding the container details corresponding to the position aft / fwd as orientation value.
				String result1 = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID, " +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-1:\n" + result1);
				}
				// After TIP, STATUS drops to 0 and container 1's details fill CONTAINER1_*, while
				// CONTAINER2_* stays empty because this truck position holds one container.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, "
								+ "CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, "
								+ "CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, "
								+ "CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, "
								+ "TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result1);

				// Part-2: the same flow for the second container
				// Step-2: Move state to Exchange Lane Entry
				DomainModelTestUtil.update(_workInstructionKeyHolder2,Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// The second lane entry uses truck 201 and this instruction's key (-203975136)
				// with lane L25A01, so only the L25 row is expected to change.
				handleExchangeLaneEntry(201L, -203975136, "L25A01", null, context);
				TimeUnit.SECONDS.sleep(2);
				// assert exchange areas and truck details are pushed.
				String result2 = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID," +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG," +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG," +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-2:\n" + result2);
				}
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=null, CONTAINER1_ISO=null, "
								+ "CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, "
								+ "CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, "
								+ "CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, "
								+ "TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result2);

				// Step-3: Query ASC Queue - Gate to ASC Move ( + Assignments + ASC Job DB create)
				// Step-4: Dispatch and update ASC Queue.
				handleASC053DispatchToSet(_cheASCNaturalKey53, _workInstructionKeyHolder2, 1, context);

				// Step-5: Container Position update to TIP.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, "TIP", context);
				TimeUnit.SECONDS.sleep(2);
				// assert transfer point status updated as per the request. Now its holding the container details corresponding to the position aft / fwd as orientation value.
				String result3 = _db.queryForList("SELECT " +
						"STATUS,VEHICLE_TYPE,CHE_ID, " +
						"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG, " +
						"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG, " +
						"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
						"FROM transfer_point_status WHERE (BLOCK='L25' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("TPS-3:\n" + result3);
				}
				// Container 2 lands in CONTAINER1_* of the L25 row with TRK_POS=3 from
				// GATE_POSITION_ON_TRUCK "3" and AFT from the 7L orientation.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=TEST0000002, CONTAINER1_ISO=2000, "
								+ "CONTAINER1_TRK_POS=3, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=AFT, "
								+ "CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, "
								+ "CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, "
								+ "TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result3);
			}

			// Drives crane ASC051 through one move by writing its status and command queue rows in
			// order, then checks the first work instruction's execution goes from CARRY_UNDERWAY
			// to COMPLETE. inToGkey is used as both to_gkey and cq_gkey.
			private void handleASC051DispatchToSet(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, int inToGkey, @NotNull IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);
				batchUpdate(new String[]{
						"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
				keyHolders.add(inWorkInstructionIKeyHolder);
				// The from and to position strings keep their trailing space as given.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F05 ");

				TimeUnit.SECONDS.sleep(10);
				String jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				// This first status update is what links the crane to the queue row: to_gkey and
				// cq_gkey are set here, and the final IDLE update selects the status row by that
				// cq_gkey.
				String statusAssociates = "update status set to_gkey = " + inToGkey + ", cq_gkey = " + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				// pickup_time is written only at the HOISTING CONTAINER step; the order LOWERING
				// TO ORIGIN, LANDED, HOISTING CONTAINER, TRAVELING TO DESTINATION is the sequence
				// the carry stage check below follows.
				jobAssociates = "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5);

				// WIs should now be in a carry-underway stage.
				final String waIdentifier = "dbintf:" + inToGkey;
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				final IEcn4Context context = inContext;
				final WorkAssignment finalWa = wa;
				// The work execution is read inside a read action so that getFirstWorkInstruction
				// runs with the context passed to it.
				WorkExecution we = (WorkExecution) new AbstractReadAction<WorkExecution>(context) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
						assert finalWa != null;
						WorkInstruction firstWorkInstruction = finalWa.getFirstWorkInstruction(context);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();
				assert we != null;
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// WIs should now be in a complete stage.
				jobAssociates = "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				// This status update selects by cq_gkey rather than che_id, so it only reaches the
				// status row that the first update tied to this gkey.
				statusAssociates = "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				// The same execution object read before is checked again, so this assertion
				// expects it to show the stage reached after the COMPLETE update.
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
				TimeUnit.SECONDS.sleep(5);
			}

			// Same sequence as the ASC051 variant, but the later status updates target ASC053 and
			// the positions are L25A01 and M25F07.
			private void handleASC053DispatchToSet(@NotNull CheNaturalKey inCheNaturalKey, @NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, int inToGkey, @NotNull IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);
				batchUpdate(new String[]{
						"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
				keyHolders.add(inWorkInstructionIKeyHolder);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L25A01 ", "M25F07 ");

				TimeUnit.SECONDS.sleep(10);
				String jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				String statusAssociates = "update status set to_gkey = " + inToGkey + ", cq_gkey = " + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 5, LOGGER);

				jobAssociates = "update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC053'";
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5);

				// WIs should now be in a carry-underway stage.
				final String waIdentifier = "dbintf:" + inToGkey;
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				final IEcn4Context context = inContext;
				final WorkAssignment finalWa = wa;
				WorkExecution we = (WorkExecution) new AbstractReadAction<WorkExecution>(context) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) throws Throwable {
						assert finalWa != null;
						WorkInstruction firstWorkInstruction = finalWa.getFirstWorkInstruction(context);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();
				assert we != null;
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// WIs should now be in a complete stage.
				jobAssociates = "update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				statusAssociates = "update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey;
				batchUpdate(new String[]{jobAssociates,statusAssociates}, 10, LOGGER);

				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
				TimeUnit.SECONDS.sleep(5);
			}
		};
		// Starts the template; the execute body above runs from here.
		cacheTemplate.initAndExecute();
	}
}
