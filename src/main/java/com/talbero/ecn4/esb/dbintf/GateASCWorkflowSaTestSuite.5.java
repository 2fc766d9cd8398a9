package com.talbero.ecn4.esb.dbintf;
import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.cache.impl.QueuingDataSourceListener;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.api.IDataSourceEventListener;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.mapper.api.IWorkExecutionMapper;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcOperations;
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
 * Drives one gate delivery of four containers through the DB interface and checks the landside
 * transfer-point row after each simulated ASC move.
 */
@Test(groups = {"dbintf_functional_flows"})
public class GateASCWorkflowSaTestSuite extends BaseAscTestCase
{

	// The batch updates in handleASCDispatchToSet address this machine as che_id 'ASC051', and the
	// assertions expect that same value in CHE_ID once the ASC has been dispatched.
	private final CheNaturalKey _cheASCNaturalKey51 = CheNaturalKey.get("51");

	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	private final ContainerNaturalKey _containerNaturalKey4 = ContainerNaturalKey.get("TEST0000004");

	// These keys are repeated as raw longs in the handleExchangeLaneEntry calls below, so each
	// pair must change together.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	// Only this work instruction is created by the test itself (line 86); the other three keys
	// must already exist in the DPWA_LOCAL_DBINTF data.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);

	private static final Logger LOGGER = Logger.getLogger(GateASCWorkflowSaTestSuite.class);

	@Test
	public void testTwoChassisASCtoGateExceptionWorkflow() throws IOException
	{
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF)
		{
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception
			{
				final IEcn4Context context = inBootstrap.getContext();
				final QueuingDataSourceListener objectDataSourceListener = inBootstrap.getObjectDataSourceListener();

				_db = AscDbTestHelper.getDbHandler();
				// Creates container 4 and work instruction 9997 at M27F11.A, the same from-slot
				// later given to prepareMove for container 4.
				WorkFlowTestUtil.createContainerAndWorkInstruction(context, 9997L, 4L, 4L, _containerNaturalKey4, "M27F11.A");

				Che asc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey51, context);
				TestCase.assertNotNull(asc);
				CheECState ecState = asc.getCheECState();

				// Sets the ASC's starting position in block M27 before any dispatch, so every move
				// begins from a known place.
				DomainModelTestUtil.update(ecState, Collections.<MetafieldId, Object>singletonMap(CheECStateBizMetafield.LAST_POSITION, "M27C22.A"), context);
				// Links yard block M27 to landside block L27; every move targets L27A01.A, and the
				// query reads BLOCK='L27'.
				setTransferZoneAssociation("M27", "L27", context);

				// One chassis profile is registered per TRAN_GKEY given to the work instructions
				// below (182403423345, 201, 202, 203). All four are identical, so the chassis
				// columns never change between assertions: the first two crane chassis give TEU 2
				// with crane true, and 18.3 MTR is asserted as TRK_CHASSIS_LENGTH_OA_CM=1830.
				addChassisDetails("182403423345", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);

				addChassisDetails("201", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);

				addChassisDetails("202", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);

				addChassisDetails("203", null, null, "<chassisDetails>\n" +
						"    <chassisProfile tranGkey='182403423345' weightUnit='KG' overallWeight='1500.0' lengthUnit='MTR' overallLength='18.3' id='CHPF1'>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='true' teu='2'/>\n" +
						"        <chassis crane='false' teu='3'/>\n" +
						"        <chassis crane='false' teu=''/>\n" +
						"    </chassisProfile>\n" +
						"</chassisDetails>", context);

				// Per the assertions, orientation 6 is reported as CONTAINER_DOOR_DIRECTION=FWD
				// and 7 as AFT. Containers 1 and 3 get fwdValues; 2 and 4 get aftValues.
				final Map<MetafieldId, Object> fwdValues = new HashMap<>();
				fwdValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 6L);
				final Map<MetafieldId, Object> aftValues = new HashMap<>();
				aftValues.put(ContainerPositionBizMetafield.LOC_ORIENTATION, 7L);

				final Map<MetafieldId, Object> containerValues = new HashMap<>();
				// Clears any chassis on the four containers so that only the registered chassis
				// profiles feed the transfer-point row.
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);

				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey3, containerValues, context);
				DomainModelTestUtil.update(_containerNaturalKey4, containerValues, context);

				// All four instructions share truck visit 100 and licence JLRWLS3, so they land on
				// one truck at one lane; the licence is what CHE_ID holds before the ASC is
				// dispatched.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 182403423345L), context);
				// The truck position set here appears as CONTAINERn_TRK_POS: 1, 3, 5 and 7 for the
				// four containers.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "1"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 1L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), context);
				// Orientation is set before prepareMove so the move is prepared with the door
				// direction the later assertion expects.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, fwdValues, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F05.A", _workInstructionKeyHolder1, "L27A01.A", context);

				// Each prepareMove is followed by a fixed pause so its effects settle before the
				// next container is set up; shortening these may make the assertions fail
				// intermittently.
				TimeUnit.SECONDS.sleep(5);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 201L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 2L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0d), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey2, aftValues, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F07.A", _workInstructionKeyHolder2, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 202L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "5"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, 3L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 3.0d), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, fwdValues, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey3, "M27F09.A", _workInstructionKeyHolder3, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				// Unlike the first three, this instruction gets no SEQUENCE or MOVE_NUMBER, and
				// its container is still reported in the fourth slot.
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DLVR.toString()), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_VISIT_GKEY, 100L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.TRAN_GKEY, 203L), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_POSITION_ON_TRUCK, "7"), context);
				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.GATE_TRUCK_LICENSE, "JLRWLS3"), context);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey4, aftValues, context);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey4, "M27F11.A", _workInstructionKeyHolder4, "L27A01.A", context);

				TimeUnit.SECONDS.sleep(5);

				// EC_STATE_FETCH is set to 'A' on each instruction just before its lane entry is
				// handled, always in truck-position order 1, 3, 5, 7.
				DomainModelTestUtil.update(_workInstructionKeyHolder1, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(182403423345L, -1599022048L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder2, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(201L, -203975136L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder3, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(202L, -1126586080L, "L27A01", null, context);

				DomainModelTestUtil.update(_workInstructionKeyHolder4, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, 'A'), context);
				handleExchangeLaneEntry(203L, 9997L, "L27A01", null, context);

				// Gives the lane entries time to reach transfer_point_status before the first
				// query.
				TimeUnit.SECONDS.sleep(5);

				// The same SELECT is repeated after every dispatch; the result is compared as the
				// toString of the returned list, so column order and value formatting must match
				// the expected strings exactly.
				String result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// After lane entry alone: STATUS=4, CHE_ID is the truck licence, and all container
				// slots are empty with TRK_POS 0 and door direction NA.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=JLRWLS3, " +
						"CONTAINER1_ID=null, CONTAINER1_ISO=null, CONTAINER1_TRK_POS=0, CONTAINER1_LENGTH_CM=null, CONTAINER1_HEIGHT_CM=null, CONTAINER1_DOOR_DIRECTION=NA, CONTAINER1_WEIGHT_KG=null, " +
						"CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
						"CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				// The int argument is used both as the command-queue gkey and as to_gkey, and also
				// builds the "dbintf:<n>" work assignment identifier; the four calls use 0 to 3 in
				// order.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder1, 0, objectDataSourceListener, false, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// After the first ASC move, CHE_ID switches to ASC051 and slot 1 is filled, with
				// FWD from orientation 6.
				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=null, CONTAINER2_ISO=null, CONTAINER2_TRK_POS=0, CONTAINER2_LENGTH_CM=null, CONTAINER2_HEIGHT_CM=null, CONTAINER2_DOOR_DIRECTION=NA, CONTAINER2_WEIGHT_KG=null, " +
						"CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				// Only this call takes the delete-before-pickup path; the next assertion still
				// expects container 2 in slot 2.
				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder2, 1, objectDataSourceListener, true, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
						"CONTAINER3_ID=null, CONTAINER3_ISO=null, CONTAINER3_TRK_POS=0, CONTAINER3_LENGTH_CM=null, CONTAINER3_HEIGHT_CM=null, CONTAINER3_DOOR_DIRECTION=NA, CONTAINER3_WEIGHT_KG=null, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder3, 2, objectDataSourceListener, false, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				TestCase.assertEquals("[{STATUS=4, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
						"CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
						"CONTAINER4_ID=null, CONTAINER4_ISO=null, CONTAINER4_TRK_POS=0, CONTAINER4_LENGTH_CM=null, CONTAINER4_HEIGHT_CM=null, CONTAINER4_DOOR_DIRECTION=NA, CONTAINER4_WEIGHT_KG=null, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

				handleASCDispatchToSet(_cheASCNaturalKey51, _workInstructionKeyHolder4, 3, objectDataSourceListener, false, context);

				result = _db.queryForList(
						"SELECT STATUS,VEHICLE_TYPE,CHE_ID,\n" +
								"CONTAINER1_ID,CONTAINER1_ISO,CONTAINER1_TRK_POS,CONTAINER1_LENGTH_CM,CONTAINER1_HEIGHT_CM,CONTAINER1_DOOR_DIRECTION,CONTAINER1_WEIGHT_KG,\n" +
								"CONTAINER2_ID,CONTAINER2_ISO,CONTAINER2_TRK_POS,CONTAINER2_LENGTH_CM,CONTAINER2_HEIGHT_CM,CONTAINER2_DOOR_DIRECTION,CONTAINER2_WEIGHT_KG,\n" +
								"CONTAINER3_ID,CONTAINER3_ISO,CONTAINER3_TRK_POS,CONTAINER3_LENGTH_CM,CONTAINER3_HEIGHT_CM,CONTAINER3_DOOR_DIRECTION,CONTAINER3_WEIGHT_KG,\n" +
								"CONTAINER4_ID,CONTAINER4_ISO,CONTAINER4_TRK_POS,CONTAINER4_LENGTH_CM,CONTAINER4_HEIGHT_CM,CONTAINER4_DOOR_DIRECTION,CONTAINER4_WEIGHT_KG,\n" +
								"TRK_CHASSIS_1_TEU,TRK_CHASSIS_1_CRANE,TRK_CHASSIS_2_TEU,TRK_CHASSIS_2_CRANE,TRK_CHASSIS_LENGTH_OA_CM " +
								"FROM transfer_point_status " +
								"WHERE (BLOCK='L27' AND BAY_TYPE='LANDSIDE' AND BAY='01' AND TIER='A' AND CELL='A')").toString();

				// STATUS becomes 0 only once all four containers are reported; after the first
				// three moves it stays 4.
				TestCase.assertEquals("[{STATUS=0, VEHICLE_TYPE=OTR, CHE_ID=ASC051, " +
						"CONTAINER1_ID=TEST0000001, CONTAINER1_ISO=2000, CONTAINER1_TRK_POS=1, CONTAINER1_LENGTH_CM=610, CONTAINER1_HEIGHT_CM=244, CONTAINER1_DOOR_DIRECTION=FWD, CONTAINER1_WEIGHT_KG=30000, " +
						"CONTAINER2_ID=TEST0000002, CONTAINER2_ISO=2000, CONTAINER2_TRK_POS=3, CONTAINER2_LENGTH_CM=610, CONTAINER2_HEIGHT_CM=244, CONTAINER2_DOOR_DIRECTION=AFT, CONTAINER2_WEIGHT_KG=30000, " +
						"CONTAINER3_ID=TEST0000003, CONTAINER3_ISO=2000, CONTAINER3_TRK_POS=5, CONTAINER3_LENGTH_CM=610, CONTAINER3_HEIGHT_CM=244, CONTAINER3_DOOR_DIRECTION=FWD, CONTAINER3_WEIGHT_KG=30000, " +
						"CONTAINER4_ID=TEST0000004, CONTAINER4_ISO=2000, CONTAINER4_TRK_POS=7, CONTAINER4_LENGTH_CM=610, CONTAINER4_HEIGHT_CM=244, CONTAINER4_DOOR_DIRECTION=AFT, CONTAINER4_WEIGHT_KG=30000, " +
						"TRK_CHASSIS_1_TEU=2, TRK_CHASSIS_1_CRANE=true, TRK_CHASSIS_2_TEU=2, TRK_CHASSIS_2_CRANE=true, TRK_CHASSIS_LENGTH_OA_CM=1830}]", result);
				if (LOGGER.isInfoEnabled())
				{
					LOGGER.info("TPS:\n" + result);
				}

			}

			// Simulates one ASC cycle by writing the status and asc_command_queue rows in
			// sequence: waiting, lowering, landed, hoisting, travelling, complete. When
			// inDeleteWIBeforePickup is true, the work instruction and work execution are deleted
			// and the work assignment is abandoned between landing and pickup.
			private void handleASCDispatchToSet(@NotNull final CheNaturalKey inCheNaturalKey,
			                                    @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
			                                    final int inToGkey,
			                                    @NotNull final IDataSourceEventListener inDataSourceEventListener,
			                                    final boolean inDeleteWIBeforePickup,
			                                    @NotNull final IEcn4Context inContext) throws InterruptedException, Ecn4Exception
			{
				final Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
				TestCase.assertNotNull(cheAsc);

				// Resets the machine status to waiting before every dispatch, since the previous
				// cycle leaves it IDLE.
				batchUpdate(new String[]{"update status set online_status = 'AUTO', work_status = 'WORKING', sequence_status = 'WAITING FOR INSTRUCTION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"}, 5, LOGGER);

				final Dispatcher dispatcher = new Dispatcher(inContext);

				final List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(inWorkInstructionIKeyHolder);

				// The work instruction and work execution are looked up with the same key.
				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
				assert (workInstruction != null);

				final WorkExecution workExecution = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkExecution.class, inWorkInstructionIKeyHolder.getKey(), inContext);
				assert (workExecution != null);

				// The bin names come from the instruction's destination and origin slots, read
				// before any deletion on the delete path.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown,
						StorageIndex.getBinNameForSlot(workInstruction.getLocSlot()),
						StorageIndex.getBinNameForSlot(workInstruction.getFromLocSlot()));

				// Lets the dispatch be processed before the command-queue row for inToGkey is
				// updated.
				TimeUnit.SECONDS.sleep(10L);

				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set to_gkey = " + inToGkey + ", cq_gkey = " + inToGkey + ", work_status = 'WORKING', sequence_status = 'LOWERING TO ORIGIN', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);

				// 'LANDED' is written after 'LOWERING TO ORIGIN'; the delete branch below runs
				// only after both.
				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set sequence_status = 'LANDED', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);

				if (inDeleteWIBeforePickup)
				{
					// The work instruction is deleted before its work execution, with a short
					// pause after each delete.
					DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workInstruction, inContext), inDataSourceEventListener, inContext);
					testSleep(1);
					DomainModelTestUtil.delete(DomainModelTestUtil.toXpsObject(workExecution, inContext), inDataSourceEventListener, inContext);
					testSleep(1);

					// The work assignment is read through the already-fetched workInstruction
					// object inside a write action, after both deletes.
					final AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(inContext)
					{
						@Override
						protected void run(ActionResult<WorkAssignment> inResult)
						{
							final WorkAssignment cheWorkAssignment = workInstruction.getWorkExecution().getCheWorkAssignment();
							inResult.setResultValue(cheWorkAssignment);
						}
					};

					ActionResult<WorkAssignment> actionResult = action.execute();
					actionResult.throwExceptionIfExists();
					WorkAssignment workAssignment = actionResult.getResultValue();

					final EcOperations operations = new EcOperations(inContext);
					assert (workAssignment != null);
					// Abandons the job, so the pickup and travel updates that follow happen with
					// no live work instruction.
					operations.cancelWorkAssignment(workAssignment, CheResetStyle.ABANDON_JOB);
					testSleep(1);
				}

				batchUpdate(new String[]{
						"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set work_status = 'WORKING', sequence_status = 'HOISTING CONTAINER', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 5, LOGGER);

				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'WORKING', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set sequence_status = 'TRAVELING TO DESTINATION', UPDATED = CURRENT_TIMESTAMP where che_id = 'ASC051'"
				}, 10, LOGGER);

				// Gives the hoist and travel updates time to be picked up before the work
				// assignment is looked up.
				TimeUnit.SECONDS.sleep(5L);

				// Work assignments created through this interface are found by the identifier
				// "dbintf:" plus the command-queue gkey, e.g. "dbintf:2" for the third move.
				final String waIdentifier = "dbintf:" + inToGkey;

				final WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>()
				{
					@Override
					public boolean accept(WorkAssignment inCandidate)
					{
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);

				// The null checks on wa and its first instruction run inside the read action, so a
				// missing assignment fails here on both paths.
				final WorkExecution we = new AbstractReadAction<WorkExecution>(inContext)
				{
					@Override
					protected void run(ActionResult<WorkExecution> inResult) throws Throwable
					{
						assert (wa != null);
						final WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert (firstWorkInstruction != null);

						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
					}
				}.execute().getResultValue();

				// Only the normal path checks that the move is carrying after hoist and travel.
				if (!inDeleteWIBeforePickup)
				{
					assert (we != null);
					TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());
				}

				// On the delete path the execution is completed directly, and nothing is done if
				// it no longer exists.
				if (inDeleteWIBeforePickup)
				{
					final AbstractAction<Void> action = new AbstractWriteAction<Void>(inContext)
					{
						@Override
						protected void run(ActionResult<Void> inResult)
						{
							final IWorkExecutionMapper workExecutionMapper = inContext.getWorkExecutionMapper();
							WorkExecution byKey = workExecutionMapper.getByKey(workExecution.getKey());
							if (byKey == null)
							{
								return;
							}

							byKey.setMoveStageEnum(WorkExecutionMoveStage.COMPLETE, true);
							workExecutionMapper.update(byKey);
						}
					};

					action.execute();
				}

				// Unlike the earlier updates, the status row is matched by cq_gkey, not che_id, so
				// it relies on the cq_gkey written at the lowering step.
				batchUpdate(new String[]{
						"update asc_command_queue set CQ_STATUS = 'COMPLETE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey,
						"update status set WORK_STATUS = 'IDLE', UPDATED = CURRENT_TIMESTAMP where cq_gkey = " + inToGkey
				}, 10, LOGGER);

				// Completion of the command-queue row must move the execution to COMPLETE; the
				// same we object is read again without a fresh lookup.
				if (!inDeleteWIBeforePickup)
				{
					TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, we.getMoveStageEnum());
				}

				// Pause before the caller queries transfer_point_status, so the completed move is
				// reflected there.
				TimeUnit.SECONDS.sleep(5);

			}

		};

		// Runs execute against a cache built from the DPWA_LOCAL_DBINTF configuration.
		cacheTemplate.initAndExecute();
	}
}
