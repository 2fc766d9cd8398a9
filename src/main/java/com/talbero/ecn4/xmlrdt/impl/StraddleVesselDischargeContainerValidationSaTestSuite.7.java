package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerPositionBizMetafield;
import com.talbero.xpscache.WorkExecutionBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

@Test(groups = "xmlrdt")
public class StraddleVesselDischargeContainerValidationSaTestSuite
	extends AbstractXmlRdtCommandFormIdTest
{
	private static final IKeyHolder<WorkInstruction> WI_TEST0000002_KH = WorkInstructionKeyHolder.get(-203975136L);

	private static final IKeyHolder<WorkInstruction> WI_TEST0000003_KH = WorkInstructionKeyHolder.get(-1126586080L);

	/**
	 * Sends a lift request from the empty-at-origin form at the container's current slot and
	 * expects the server to move the CHE to the laden-to-destination form. The container must
	 * exist, because its current slot becomes the pick position.
	 */
	private void assertDispatchedContainerLift(IEcn4Context inContext,
											   CheNaturalKey inCheNaturalKey,
											   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		String containerPosition = container.getPosition().getLocSlot();
		String inputMsg =
				"<message type='2630' MSID='6' formId='FORM_EMPTY_AT_ORIGIN'>" +
				"  <che CHID='" + cheID + "' action='L' SPOS='2'>" +
				"    <container EQID='" + inContainerNaturalKey.value() + "' JPOS='CTR'/>" +
				"    <position PPOS='" + containerPosition + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']", inContext);
	}

	/**
	 * Sends a lift with the NO_SLOT position and no container and expects the confirm-container
	 * form in reply.
	 */
	private void assertNoSlotLift(IEcn4Context inContext,
								  CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2630' MSID='6'>" +
				"  <che CHID='" + cheID + "' action='L'>" +
				"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']", inContext);
	}

	/**
	 * Sends a lift with an unknown spreader position at NO_SLOT and expects an UNKNOWN option list
	 * on the confirm-container form; a follow-up message is then checked for display message 521.
	 */
	private void assertLiftOthers(IEcn4Context inContext,
								  CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2630' MSID='6' formId='FORM_EMPTY_AT_ORIGIN'>" +
				"  <che CHID='" + cheID + "' action='L' SPOS=\"Unknown\">" +
				"    <position PPOS='NO_SLOT' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"UNKNOWN\" ]", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='701'/>" +
				"</message>", "/message/che/displayMsg[@msgID='521']", inContext);
	}

	/**
	 * Sends a list-mode change from the confirm-container form and expects the TWIN option list,
	 * then checks for display message 521 on that same form.
	 */
	private void assertTwinMode(IEcn4Context inContext,
								CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();

		String inputMsg =
				"<message type='2727' MSID='6' formId='FORM_CONFIRM_CONTAINER'>" +
				"  <che CHID='" + cheID + "' action='changeListMode'>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/option-list[@type=\"TWIN\" ]", inContext);

		assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>" +
				"  <che CHID='701'/>" +
				"</message>", "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='521']", inContext);
	}

	/**
	 * Confirms two containers at the forward and aft positions and expects both to be carried as
	 * one job pair: a work count of 2, SINGLE planning intent and a CARRY_UNDERWAY move stage.
	 */
	private void assertLiftTwoContainers(IEcn4Context inContext,
										 ContainerNaturalKey inContainerNaturalKey1,
										 ContainerNaturalKey inContainerNaturalKey2,
										 CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID1 = inContainerNaturalKey1.value();
		String containerID2 = inContainerNaturalKey2.value();
		String inputMsg =
				"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
				"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_TO_DEST']/che/work[@count='2' and @planningIntent='SINGLE']/job[@moveStage='CARRY_UNDERWAY']", inContext);
	}

	/**
	 * Sends the same two-container confirm message as the lift above, but expects the request to
	 * be refused with display message 425 while the confirm-container form stays open.
	 */
	private void assertLiftTwoOverWeightContainers(IEcn4Context inContext,
												   ContainerNaturalKey inContainerNaturalKey1,
												   ContainerNaturalKey inContainerNaturalKey2,
												   CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID1 = inContainerNaturalKey1.value();
		String containerID2 = inContainerNaturalKey2.value();
		String inputMsg =
				"<message type='2631' MSID='8' formId='FORM_CONFIRM_CONTAINER'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID1 + "' JPOS='FWD'/>" +
				"    <container EQID='" + containerID2 + "' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='425']", inContext);
	}

	/**
	 * Drops both carried containers at the fixed forward and aft positions and expects the idle
	 * form in reply. Both test work instructions must then show a COMPLETE move stage.
	 */
	private void assertDropTwoContainers(IEcn4Context inContext,
										 ContainerNaturalKey inContainerNaturalKey1,
										 ContainerNaturalKey inContainerNaturalKey2,
										 CheNaturalKey inCheNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		inContainerNaturalKey1.value();
		inContainerNaturalKey2.value();
		Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
		assertNotNull(container1);
		Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
		assertNotNull(container2);
		String inputMsg =
				"<message type='2630' MSID='8' formId='FORM_LADEN_AT_DEST'>" +
				"  <che CHID='" + cheID + "' action='D'>" +
				"    <position PPOS='303B16.A' JPOS='FWD'/>" +
				"    <position PPOS='303C16.A' JPOS='AFT'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

		// The work instructions are read again after the drop, so these asserts see the state left
		// by the message, not the state from before it.
		WorkInstruction workInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_TEST0000002_KH.getKey(), inContext);
		assertNotNull(workInstruction1);
		assertEquals(WorkExecutionMoveStage.COMPLETE, workInstruction1.getWorkExecution().getMoveStageEnum());

		WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, WI_TEST0000003_KH.getKey(), inContext);
		assertNotNull(workInstruction2);
		assertEquals(WorkExecutionMoveStage.COMPLETE, workInstruction2.getWorkExecution().getMoveStageEnum());
	}

	/**
	 * Each of the next four helpers sends the same single-container confirm message; they differ
	 * only in the reply they expect, which depends on how the container was prepared beforehand.
	 */
	private void assertConfirmUnknownContainer(IEcn4Context inContext,
											   CheNaturalKey inCheNaturalKey,
											   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		// Display message 203 is the reply expected for a container that is unknown here.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='203']", inContext);
	}

	private void assertConfirmCarryUnderwayContainer(IEcn4Context inContext,
											   CheNaturalKey inCheNaturalKey,
											   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		// Display message 539 is the reply expected for a container whose move is already
		// carry-underway.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='539']", inContext);
	}

	private void assertConfirmUnplannedContainer(IEcn4Context inContext,
												 CheNaturalKey inCheNaturalKey,
												 ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		// An unplanned container switches the CHE to the straddle rehandle lift form, with display
		// message 0.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_STRADDLE_REHANDLE_LIFT']/che/displayMsg[@msgID='0']", inContext);
	}

	private void assertConfirmContainerStillOnBoard(IEcn4Context inContext,
												 CheNaturalKey inCheNaturalKey,
												 ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		String cheID = inCheNaturalKey.value();
		String containerID = inContainerNaturalKey.value();
		String inputMsg =
				"<message type='2631' formId='FORM_CONFIRM_CONTAINER' MSID='7'>" +
				"  <che CHID='" + cheID + "'>" +
				"    <container EQID='" + containerID + "' JPOS='CTR'/>" +
				"  </che>" +
				"</message>";
		// Display message 540 is the reply expected for a container that is still on board.
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_CONFIRM_CONTAINER']/che/displayMsg[@msgID='540']", inContext);
	}

	/**
	 * Reports arrival at the container's current slot with action B and expects the
	 * laden-at-destination form. The slot is read at call time, so the container must already hold
	 * its target position.
	 */
	private void assertDriveLadenToRow(IEcn4Context inContext,
									   CheNaturalKey inCheNaturalKey,
									   ContainerNaturalKey inContainerNaturalKey) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		String containerPosition = container.getPosition().getLocSlot();
		String inputMsg =
				"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='" + containerPosition + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
	}

	/**
	 * Two-container form of the arrival report: one position per container, in the order given.
	 */
	private void assertDriveLadenToRow(IEcn4Context inContext,
									   CheNaturalKey inCheNaturalKey,
									   ContainerNaturalKey inContainerNaturalKey1,
									   ContainerNaturalKey inContainerNaturalKey2) throws Exception
	{
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheNaturalKey, inContext);
		assertNotNull(che);
		String cheID = inCheNaturalKey.value();
		Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey1, inContext);
		assertNotNull(container1);
		String containerPosition1 = container1.getPosition().getLocSlot();
		Container container2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey2, inContext);
		assertNotNull(container2);
		String containerPosition2 = container2.getPosition().getLocSlot();
		String inputMsg =
				"<message type='2630' formId='FORM_LADEN_TO_DEST' MSID='8'>" +
				"  <che CHID='" + cheID + "' action='B'>" +
				"    <position PPOS='" + containerPosition1 + "'/>" +
				"    <position PPOS='" + containerPosition2 + "'/>" +
				"  </che>" +
				"</message>";
		assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_LADEN_AT_DEST']", inContext);
	}

	private void prepareDischargeWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
												 long inLane, long inTier, String inFetchCheName,
												 @NotNull IEcn4Context inContext)
	{
		// The fetching CHE must already exist under the given name; the assert fails the test
		// before any work instruction field is changed.
		Che fetchChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(inFetchCheName), inContext);
		assertNotNull(fetchChe);

		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		// The move kind is written as the string form of DSCH, so every later message in a test
		// treats this work instruction as a discharge.
		DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);

		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		// Both the planned and the confirmed move stage are set to the same CARRY_READY ordinal,
		// so the work execution starts out consistent; setting only one would leave the two stages
		// disagreeing before any message is sent.
		long moveStage = WorkExecutionMoveStage.CARRY_READY.getXpsOrdinal();
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.MOVE_STAGE, moveStage), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage), inContext);

		// Crane lane and tier are written one field per update, each as a single-entry map; both
		// come from the caller unchanged.
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE, inLane), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.CRANE_LANE_TIER, inTier), inContext);

		// Both the short name and the id of the fetching CHE are copied onto the work execution,
		// so this CHE is recorded as the one fetching the container.
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_NAME, fetchChe.getShortName()), inContext);
		DomainModelTestUtil.update(workExecution, Collections.singletonMap(WorkExecutionBizMetafield.FETCH_CHE_ID, fetchChe.getCheId()), inContext);
	}

	/**
	 * Only sets the move kind to discharge and leaves the move stage, lane and fetching CHE as
	 * they are.
	 */
	private void prepareDischargeWorkInstruction(@NotNull IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder,
												 @NotNull IEcn4Context inContext)
	{
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionIKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);
		DomainModelTestUtil.update(workInstruction, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.DSCH.toString()), inContext);
	}

	private void prepareDischargeWorkInstructionOnVessel(@NotNull ContainerNaturalKey inContainerNaturalKey,
														 @NotNull IKeyHolder<WorkInstruction> inWorkInstructionNaturalKey,
														 String inVesselID,
														 @NotNull IEcn4Context inContext)
	{
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inContainerNaturalKey, inContext);
		assertNotNull(container);
		Map<MetafieldId, Object> containerPositionMap = new HashMap<MetafieldId, Object>();
		// The location type is set as the character 'V', together with the vessel id below, so the
		// container is placed on the given vessel before its work instruction is switched to a
		// discharge.
		containerPositionMap.put(ContainerPositionBizMetafield.LOC_TYPE, 'V');
		containerPositionMap.put(ContainerPositionBizMetafield.LOC_ID, inVesselID);
		DomainModelTestUtil.update(container.getContainerPosition(), containerPositionMap, inContext);

		Map<MetafieldId, Object> workInstructionMap = new HashMap<MetafieldId, Object>();
		workInstructionMap.put(WorkInstructionBizMetafield.MOVE_KIND, "DSCH");
		// This update takes the key holder itself rather than a fetched work instruction; the
		// object is fetched afterwards so the asserts below read it after the move kind has been
		// set.
		DomainModelTestUtil.update(inWorkInstructionNaturalKey, workInstructionMap, inContext);
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionNaturalKey.getKey(), inContext);
		assertNotNull(workInstruction);
		WorkExecution workExecution = workInstruction.getWorkExecution();
		assertNotNull(workExecution);
		// The move stage is reset to PLANNED here, unlike the CARRY_READY stage used for
		// crane-lane preparation, so the container counts as planned but not yet lifted.
		long moveStage = WorkExecutionMoveStage.PLANNED.getXpsOrdinal();
		Map<MetafieldId, Object> workExecutionMap = new HashMap<MetafieldId, Object>();
		workExecutionMap.put(WorkExecutionBizMetafield.MOVE_STAGE, moveStage);
		workExecutionMap.put(WorkExecutionBizMetafield.CONF_MOVE_STAGE, moveStage);
		DomainModelTestUtil.update(workExecution, workExecutionMap, inContext);
	}
}
