package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Test suite for the hatch clerk work flow XML RDT commands.
 */
@Test(
		groups = {"xmlrdt"}
)
public class HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite extends BaseAscTestCase {
	private final CheNaturalKey _cheNaturalKey = CheNaturalKey.get("720");
	private final WorkQueueNaturalKey _workQueueNaturalKey = WorkQueueNaturalKey.get("yard-Admin");
	private final PointOfWorkNaturalKey _pointOfWorkNaturalKey = PointOfWorkNaturalKey.get("K32");
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_1;
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_2;
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_3;
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_4;
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_5;
	private static final ContainerNaturalKey CONTAINER_NATURAL_KEY_6;

	// Keys of the work instructions this suite works on. The first three are negative values and
	// the last three are 9997 to 9999. Each key must match a work instruction that is loaded
	// before a prepare helper runs, or that helper's assertion fails.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder3 = WorkInstructionKeyHolder.get(-1126586080L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder4 = WorkInstructionKeyHolder.get(9997L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder5 = WorkInstructionKeyHolder.get(9998L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder6 = WorkInstructionKeyHolder.get(9999L);

	private static final Logger LOGGER = Logger.getLogger(HatchClerkWorkFlowXmlRdtCommandFormIdSaTestSuite.class);

	// Prepares a twin pair of work instructions for the hatch clerk flow. The first key becomes
	// the forward half and the second the aft half, and both are moved to CARRY_READY on the same
	// crane lane and tier with the same fetch CHE. The fetch CHE must already exist under the
	// given natural key, or the assertion fails before any instruction is touched.
	private static void prepareHCTwinWIs(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1,
										 @NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder2, long inStartSequence, long inLane, long inTier,
										 @NotNull String inFetchCheName, @NotNull WorkInstructionMoveKind inMoveKind, @NotNull IEcn4Context inContext) {
		Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
		assertNotNull(fetchChe);
		WorkInstruction fwdWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
		assertNotNull(fwdWorkInstruction);
		// Each field is written by its own single-entry update, so the order of these calls is the
		// order in which the values are applied to the instruction.
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, Long.valueOf(inStartSequence)), inContext);
		// The forward half is marked with 'N' and the aft half with 'P', so swapping the two key
		// holders swaps which instruction carries which twin marker.
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, Character.valueOf('N')), inContext);
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.valueOf(true)), inContext);
		DomainModelTestUtil.update(fwdWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
		WorkExecution fwdWorkExecution = fwdWorkInstruction.getWorkExecution();
		assertNotNull(fwdWorkExecution);
		// The XPS ordinal is written to both MOVE_STAGE and CONF_MOVE_STAGE, so the planned and
		// confirmed stages agree. A single stage value is shared by both halves.
		long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
		// The entity name is set to the decimal text of the work execution's own key. For example,
		// a key of 9997 gives the name "9997".
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(fwdWorkExecution.getKey().longValue())), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)), inContext);
		// Both the short name and the id of the fetch CHE are stored. The two fields therefore
		// always describe the same CHE.
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(fwdWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
		WorkInstruction aftWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder2.getKey(), inContext);
		assertNotNull(aftWorkInstruction);
		// The aft half takes the next sequence number after the forward half. For example, a start
		// sequence of 10 gives the forward half 10 and the aft half 11.
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.SEQUENCE, Long.valueOf(inStartSequence + 1L)), inContext);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_WITH, Character.valueOf('P')), inContext);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.TWIN_INTENDED_FETCH, Boolean.valueOf(true)), inContext);
		DomainModelTestUtil.update(aftWorkInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
		WorkExecution aftWorkExecution = aftWorkInstruction.getWorkExecution();
		assertNotNull(aftWorkExecution);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(XpsObjectSharedBizMetafield.ENTITY_NAME, Long.toString(aftWorkExecution.getKey().longValue())), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(aftWorkExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
	}

	// Prepares one work instruction on its own. It sets the same move stage, crane lane, tier and
	// fetch CHE as the twin case, but leaves sequence, twin marker, twin intended fetch and entity
	// name unchanged.
	private static void prepareHCSingleWI(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder, long inLane, long inTier, @NotNull String inFetchCheName, @NotNull WorkInstructionMoveKind inMoveKind, @NotNull IEcn4Context inContext) {
		Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
		assertNotNull(fetchChe);
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, inMoveKind.getXmlRdtString()), inContext);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, Long.valueOf(moveStage)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, Long.valueOf(inLane)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, Long.valueOf(inTier)), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
	}

	static {
		// Container natural keys are assigned once, when the class is loaded, and are shared by
		// every test in the suite.
		CONTAINER_NATURAL_KEY_1 = ContainerNaturalKey.get("TEST0000001");
		CONTAINER_NATURAL_KEY_2 = ContainerNaturalKey.get("TEST0000002");
		CONTAINER_NATURAL_KEY_3 = ContainerNaturalKey.get("TEST0000003");
		CONTAINER_NATURAL_KEY_4 = ContainerNaturalKey.get("TEST0000004");
		CONTAINER_NATURAL_KEY_5 = ContainerNaturalKey.get("TEST0000005");
		CONTAINER_NATURAL_KEY_6 = ContainerNaturalKey.get("TEST0000006");
	}
}
