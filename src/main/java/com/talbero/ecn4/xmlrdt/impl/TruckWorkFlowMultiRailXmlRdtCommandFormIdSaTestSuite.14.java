package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.impl.AbstractXpsYardBin;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;
import org.custommonkey.xmlunit.exceptions.XpathException;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.junit.Assert;
import org.testng.annotations.Test;
import org.xml.sax.SAXException;

/**
 * TestNG suite that drives a rail discharge with a truck-pulled chassis end to end through XML RDT
 * messages against a cached yard model.
 */
@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _container2Id = ContainerNaturalKey.get("TEST0000003");
	private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _wi3 = WorkInstructionKeyHolder.get(-1126586080L);

	// Disabled, so TestNG never runs it; the name prefix also keeps it from reading as an active
	// test.
	@Test(enabled = false)
	public void notAtestRailDischarge3WorkInstructionsUTRChassisToTz() {
		// Every step runs inside the template's execute, so all of them share one bootstrap
		// context and the setup steps must run before the message steps.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				final IEcn4Context context = inBootstrap.getContext();
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				// Setup order matters: the discharge and pre-position work instructions must point
				// at the same chassis container before the truck is dispatched against it.
				prepareDischargeMoves(inBootstrap, context);
				prepareChassis(context);
				preparePrePosMove(context);
				prepareTrucks(context, "724");
				prepareRMG(context);
				// Message steps follow the truck through its forms in sequence: empty to origin,
				// empty at origin, laden to destination, laden at destination; each step expects
				// the form left by the one before.
				dispatchTruckToPrePosMove(context);
				doDriveEmptyToRow(context);
				truckPullChassis(context);
				truckArrivesAtRailTZWithChassis(context);
				pickLiftJobOnRmgChe720(context);
				placeContainerOnChassis(context);
			}


			// Checks the ITV assignment on _wi3, the pre-position move, not on _wi; it fails with
			// a null pointer if _wi3 has no work execution.
			private void assertITVWorkAssignmentStatus(WorkAssignmentStatus inWorkAssignmentStatus, IEcn4Context inContext) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				WorkExecution workExecution = workInstruction.getWorkExecution();
				WorkAssignment workAssignment = workExecution.getItvWorkAssignment();
				TestCase.assertNotNull(workAssignment);
				TestCase.assertEquals(inWorkAssignmentStatus, workAssignment.getStatusEnum());
			}

			// Action 'B' at rail row R01 should move the truck from laden-to-destination to
			// laden-at-destination.
			private void truckArrivesAtRailTZWithChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "" +
								 "<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
								 "  <che CHID='724' action='B'>" +
								 "    <position PPOS='R01'/>" +
								 "  </che>" +
								 "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);

			}

			// Action 'U' with CHASSIS set pulls TEST0000002, which is _container2Id made into a
			// chassis in prepareChassis.
			private void truckPullChassis(@NotNull IEcn4Context inContext) throws SAXException, IOException, XpathException {
				String inputMsg = "" +
								 "<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								 "  <che CHID='724' action='U'>" +
								 "    <position PPOS='YARD' CHASSIS='TEST0000002' />" +
								 "  </che>" +
								 "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				// After the pull, the truck's next position should already be the rail slot R0173
				// given to _wi3.
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='R0173']", inContext);
			}

			// Dispatches truck 724 with only _wi3 and the chassis as the carried unit, so the
			// truck is sent to fetch the chassis first.
			private void dispatchTruckToPrePosMove(@NotNull IEcn4Context inContext) throws Ecn4Exception, SAXException, IOException, XpathException {
				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(_wi3), _container2Id);
				TestCase.assertNotNull(workAssignment);
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='R0173']", inContext);
				// The same query is asserted three times: the reply must carry the rail target,
				// the chassis yard slot 269A01 and a pullable flag together.
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='269A01']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@pullable='Y']", inContext);
			}

			// Action 'B' at the chassis row 269A01 should move the truck to empty-at-origin.
			private void doDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
								  "<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								  "  <che CHID='724' action='B'>" +
								  "    <position PPOS='269A01'/>" +
								  "  </che>" +
								  "</message>";


				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

			}

			// RMG 720 completes the lift with action 'C', setting the container onto the pulled
			// chassis at R01-73 in the forward slot.
			private void placeContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {
				final String inputMsg = "<message type='2630' MSID='8'>" +
										"  <che CHID='720' action='C'>" +
										"    <container EQID='TEST0000001'>" +
										"      <position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />" +
										"    </container>" +
										"  </che>" +
										"</message>";

				// After the set, the RMG should go idle and the discharge move _wi should be
				// complete.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);
				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage);
				// The chassis itself, not TEST0000001, is expected at R01-73, because the truck
				// brought it to the rail slot.
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position);
				assertITVWorkAssignmentStatus(WorkAssignmentStatus.COMPLETED, inContext);
				// _wi3 should also be complete; the chassis position check that follows repeats
				// the one above.
				WorkInstruction firstWorkInstruction1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction1);
				WorkExecution workExecution1 = firstWorkInstruction1.getWorkExecution();
				WorkExecutionMoveStage moveStage1 = workExecution1.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.COMPLETE, moveStage1);
				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				TestCase.assertNotNull(container1);
				ContainerPosition containerPosition1 = container1.getContainerPosition();
				String position1 = containerPosition1.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position1);

				// The yard move _wi2 for the same chassis unit should now be underway on a truck,
				// so completing the rail set chains the truck into its next carry.
				WorkInstruction firstWorkInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction2);
				WorkExecution workExecution2 = firstWorkInstruction2.getWorkExecution();
				WorkExecutionMoveStage moveStage2 = workExecution2.getMoveStageEnum();
				TestCase.assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, moveStage2);
				WorkAssignment workAssignment = workExecution2.getItvWorkAssignment();
				TestCase.assertNotNull(workAssignment);
				Che utr = workAssignment.getChe();
				TestCase.assertNotNull(utr);
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				// The truck's next position should be back at 269A01.
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>" +
						 "  <che CHID='724'/>" +
						 "</message>", "//position[@PPOS='269A01']", inContext);

			}


			// Sets up _wi as a rail discharge (RDSC) of TEST0000001 to R0173 with move number 1,
			// and _wi2 as a yard move of the chassis with move number 2.
			private void prepareDischargeMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);

				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0D), inContext);
				// A blank fetch state leaves the move open for the RMG to pick.
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				assert container != null;
				final Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				// Sequence 1 and move number 2 place _wi2 after _wi.
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi2, "331A04.C", inContext);

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi2, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
				// This moves _wi, not _wi2, from Rail Queue to yard-Admin, replacing the queue
				// reference set above.
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}


			// Makes _wi3 a yard move of the chassis unit to R0173 with move number 1 in
			// yard-Admin, and it is what the truck gets dispatched to.
			private void preparePrePosMove(IEcn4Context inContext) {
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				assert container != null;
				final Map<MetafieldId, Object> values = new HashMap<>();
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0);
				DomainModelTestUtil.update(workInstruction, values, inContext);
				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi3, "R0173", inContext);

				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inContext);
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			// Each truck id is forced to truck kind and mode, then logged in and made available,
			// so that it can receive dispatches.
			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
				for (String eqid : inTruckIDs) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					// Enums are stored as long ordinals, so reordering CheKind or CheOperatingMode
					// changes what is written here.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			// Sends an availability update from the unavailable form with the UNASSIGNED pool; the
			// only check is that some reply arrives.
			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				final String inputMsg = "" +
										"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
										"  <che CHID='" + inEqid + "' TRAL='N'>" +
										"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
										"      <pool name='UNASSIGNED'/>" +
										"    </user>" +
										"  </che>" +
										"</message>";

				Document outputMessage = sendRequest(inputMsg, inContext);

				TestCase.assertNotNull(outputMessage);
			}

			// Equipment type 40CZ with Q type 'C' turns _container2Id into a chassis, and the
			// assert confirms the model sees it that way; it is then parked at 269A01.A for the
			// truck to pull.
			private void prepareChassis(IEcn4Context inContext) {
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_container2Id, inContext);
				TestCase.assertNotNull(container);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
				TestCase.assertTrue(container.isChassis());
				DomainModelTestUtil.updateContainerPosition(_container2Id, "269A01.A", inContext);
			}

			// RMG 720 selects the lift of TEST0000001 with action 'A' and should be moved to the
			// dispatch form.
			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg = "" +
								  "<message type='2630' formId='FORM_IDLE' MSID='8'>" +
								  "  <che CHID='720' action='A'>" +
								  "    <container EQID='TEST0000001'/>" +
								  "  </che>" +
								  "</message>";
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);
				// Reads the assignment inside a read action because the domain lookups need one;
				// any assertion failure is rethrown by throwExceptionIfExists.
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext)
				{
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);

						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						// Exactly one instruction, _wi, must be on the RMG assignment; the chassis
						// moves belong to the truck.
						TestCase.assertEquals(1, workInstructions.size());

						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}
		};
		template.initAndExecute();
	}


}
