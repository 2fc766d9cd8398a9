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
import com.talbero.ecn4.model.impl.StorageIndex;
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

/**
 * Functional flow for one gate truck carrying four containers that an automated stacking crane
 * delivers from block M27 to the landside transfer point L27A01.A. Each step is checked against
 * the transfer_point_status row.
 */
@Test(groups = {"dbintf_functional_flows"})

public class GateASCWorkflowSaTestSuite extends BaseAscTestCase {

	// The crane with natural key "51" shows up as CHE_ID ASC051 in the asserted rows, and the raw
	// SQL in handleASCDispatchToSet targets che_id 'ASC051' directly. Changing this key alone
	// leaves the SQL updating the old crane.
	private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");
	// The four work instruction keys are passed again as raw numbers to handleExchangeLaneEntry
	// further down. A key changed here must be changed there as well.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);

	private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

	// The transfer point row is expected to fill one container slot per dispatch, in the order 4,
	// 3, 2, 1. STATUS stays 4 until the last container is set, and only then becomes 0.
	@Test
	public void testTwoChassisASCtoGateWorkflow() throws IOException {

		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				_db = AscDbTestHelper.getDbHandler();

				// Only the fourth container and its work instruction (key 9997) are created here.
				// Its yard slot M27F11.A must match the from-slot given to prepareMove for the
				// same key.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 4L, _containerNaturalKey4, "M27F11.A");

				Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
				TestCase.assertNotNull(asc);
				CheECState ecState = asc.getCheECState();
				// Puts the crane in block M27, the block all four moves start from.
				DomainModelTestUtil.update(ecState, Collections.singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A"), context);

				// Links yard block M27 to landside block L27, where every move ends and whose
				// BLOCK='L27' row the queries read.
				setTransferZoneAssociation("M27", "L27", context);

				// Each chassis profile is registered under the tran gkey later set as TRAN_GKEY on
				// one work instruction: 182403423345, 201, 202 and 203. The asserted row reports
				// only the first two chassis entries (both crane, teu 2). The overall length of
				// 18.3 MTR is expected back as TRK_CHASSIS_LENGTH_OA_CM=1830.
				addChassisDetails("182403423345", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);
				addChassisDetails("201", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);

				addChassisDetails("202", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);

				addChassisDetails("203", null, null,
						"<chassisDetails>\n" +
								"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='true' teu='2'/>\n" +
								"        <chassis crane='false' teu='3'/>\n" +
								"        <chassis crane='false' teu=''/>\n" +
								"    </chassisProfile>\n" +
								"</chassisDetails>", context);

				// re-use ContainerPosition updates, clear chassis
				Map<MetafieldId, Object> fwdValues = new HashMap<MetafieldId, Object>();
				{
					// LOC_ORIENTATION 6 is asserted as DOOR_DIRECTION=FWD, for containers 1 and 3.
					fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);
				}
				Map<MetafieldId, Object> aftValues = new HashMap<MetafieldId, Object>();
				{
					// LOC_ORIENTATION 7 is asserted as DOOR_DIRECTION=AFT, for containers 2 and 4.
					aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);
				}
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				{
					containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
				}
				// Clears any chassis from all four containers, so the truck data comes only from
				// the chassis profiles added above.
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey3, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey4, containerValues, context);

				// All four instructions share gate truck visit 100 and licence JLRWLS3, which
				// makes them one truck. GATE_POSITION_ON_TRUCK values 1, 3, 5 and 7 come back as
				// CONTAINERn_TRK_POS in the asserted rows.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "L27A01.A", context);

				// The same five-second pause follows every move setup, so each move is prepared
				// before the next one starts.
				TimeUnit.SECONDS.sleep(5L);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F07.A", _workInstructionKeyHolder2, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5L);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 202L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "5"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, fwdValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F09.A", _workInstructionKeyHolder3, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5L);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 203L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "7"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, aftValues, context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "M27F11.A", _workInstructionKeyHolder4, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5L);

				// Marks each instruction's fetch state with 'A' right before the truck's lane
				// entry is reported for it. Each call passes the instruction's tran gkey and raw
				// key, which must match the key holders above.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(182403423345L, -1599022048, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(201L, -203975136L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				// The int literal is widened to the long key of _workInstructionKeyHolder3.
				handleExchangeLaneEntry(202L, -1126586080, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(203L, 9997, "L27A01", null, context);

				TimeUnit.SECONDS.sleep(5L);
				// After lane entry and before any crane dispatch, CHE_ID holds the truck licence
				// and every container slot is empty. Empty slots report TRK_POS 0 and
				// DOOR_DIRECTION NA.
				String result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals(
						"[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// The third argument is used as both to_gkey and cq_gkey in the simulated crane
				// tables, so each dispatch needs a distinct value: 0, 1, 2, 3. From here on CHE_ID
				// reads ASC051.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder4, 0, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// Container 3 fills slot 3 while container 4 stays in slot 4. Each slot index
				// matches the container number, not the dispatch order.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder3, 1, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder2, 2, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);

				// The last container sets STATUS from 4 to 0, once all four slots are filled.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder1, 3, context);
				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM FROM transfer_point_status WHERE (" +
								"BLOCK='L27' AND " +
								"BAY_TYPE='LANDSIDE' AND " +
								"BAY='01' AND " +
								"TIER='A' AND " +
								"CELL='A'" +
								")")
						.toString();
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]",
						result);
				if (LOGGER.isInfoEnabled())
					LOGGER.info("TPS:\n" + result);
			}

			// Dispatches one work instruction to the crane, then writes the crane's progress
			// straight into the status and asc_command_queue tables. It checks that the work
			// execution reaches CARRY_UNDERWAY while the crane is traveling, and COMPLETE once the
			// command is complete. inToGkey picks both the command queue row and the work
			// assignment identifier.
			private void handleASCDispatchToSet(@NotNull final CheNaturalKey inCheNaturalKey,
												@NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
												int inToGkey, @NotNull final IEcn4Context inContext)
					throws InterruptedException, Ecn4Exception {

				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);

				// Puts the crane into automatic, working mode waiting for an instruction before
				// the dispatch. The dispatch is expected to run against this state.
				batchUpdate(new String[]{
						"update status set " +
								"online_status = 'AUTO', " +
								"work_status = 'WORKING', " +
								"sequence_status = 'WAITING FOR INSTRUCTION', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
								},
						5, LOGGER);

				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<IKeyHolder<WorkInstruction>>();
				keyHolders.add(inWorkInstructionIKeyHolder);

				// The instruction is read only to turn its destination and origin slots into bin
				// names for the dispatch.
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(
						WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
				assert wi != null;
				dispatcher.dispatchWorkInstructions(
						cheAsc.getNaturalKey(),
						false,
						keyHolders,
						null,
						CheMovePurpose.Unknown,
						StorageIndex.getBinNameForSlot(wi.getLocSlot()),
						StorageIndex.getBinNameForSlot(wi.getFromLocSlot())
				);

				// The crane progress below is written as a fixed sequence: lowering to origin,
				// landed, hoisting with pickup time set, then traveling. Each step updates both
				// the command row and the crane status.
				TimeUnit.SECONDS.sleep(10L);
				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'WORKING', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"to_gkey = " + inToGkey + ", " +
								"cq_gkey = " + inToGkey + ", " +
								"work_status = 'WORKING', " +
								"sequence_status = 'LOWERING TO ORIGIN', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 5, LOGGER);

				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'WORKING', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"sequence_status = 'LANDED', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 5, LOGGER);

				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"pickup_time = CURRENT_TIMESTAMP, " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"work_status = 'WORKING', " +
								"sequence_status = 'HOISTING CONTAINER', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 5, LOGGER);

				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'WORKING', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"sequence_status = 'TRAVELING TO DESTINATION', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where che_id = 'ASC051'"
				}, 10, LOGGER);

				TimeUnit.SECONDS.sleep(5L);

				// The work assignment created for the command is found by the identifier "dbintf:"
				// plus the command gkey, for example "dbintf:2" for the third dispatch.
				final String waIdentifier = "dbintf:" + inToGkey;

				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(
						WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(final WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);

				// The work execution is read inside a read action, through the assignment's first
				// work instruction.
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(final ActionResult<WorkExecution> inResult) throws Throwable {
						assert wa != null;
						WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();

				assert we != null;
				// After traveling to destination, the move must be in carry.
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// This status update selects the row by cq_gkey rather than che_id, so it matches
				// only while the crane still holds this command's gkey.
				batchUpdate(new String[]{
						"update asc_command_queue set " +
								"CQ_STATUS = 'COMPLETE', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey,
						"update status set " +
								"WORK_STATUS = 'IDLE', " +
								"UPDATED = CURRENT_TIMESTAMP " +
								"where cq_gkey = " + inToGkey
				}, 10, LOGGER);

				// Checks the same work execution instance read before the completion update.
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());

				TimeUnit.SECONDS.sleep(5L);
			}

		};
		// Sets up the cache against the local dbintf configuration and runs execute above.
		cacheTemplate.initAndExecute();
	}

}
