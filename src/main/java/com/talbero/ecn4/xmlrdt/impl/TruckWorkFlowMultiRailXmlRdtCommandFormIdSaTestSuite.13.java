package com.talbero.ecn4.xmlrdt.impl;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.bento.DispatchRequestProcessor;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IPositionable;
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
import com.talbero.xpscache.WorkExecutionBizMetafield;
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

@Test(groups = {"xmlrdt"})
public class TruckWorkFlowMultiRailXmlRdtCommandFormIdSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	private final IKeyHolder<WorkInstruction> _wi3 = WorkInstructionKeyHolder.get(-1126586080L);

	private final ContainerNaturalKey _containerId = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _chassisId = ContainerNaturalKey.get("TEST0000002");

	private final IKeyHolder<WorkInstruction> _wi = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _wi2 = WorkInstructionKeyHolder.get(-203975136L);


	/**
	 * Step 1 , We prepare the WI's representing the job list on the RMG
	 * Step 2 , We pick the job on the RMG.
	 * Step 3 , We then drop the container onto a chassis.
	 * Step 4 , We dispatch a truck to the follow-on move.
	 * Step 5 , We validate that the dropped job no longer shows up in the RMG joblist.
	 */
	@Test
	public void testRailDischargeSingleWIDropToChassisInTZJobRemovedFromRMGJobList() {
		new CacheTemplate(TestConfiguration.DEFAULT) {

			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();
				// Sets block AF to type 3 before any moves are prepared.
				WorkFlowTestUtil.setYardBlockType("AF", 3, inBootstrap.getContext());
				// The order matters: the moves and chassis must exist before the RMG picks, the
				// drop must come before the truck dispatch, and the job list can only be checked
				// after the dispatch.
				prepareMoves(inBootstrap, context);
				prepareChassis(context);
				prepareRMG(context);
				pickLiftJobOnRmgChe720(context);
				dropContainerOnChassis(context);
				prepareTrucks(context, "724");
				dispatchTruckToFollowOnMove(inBootstrap, _wi3, "FORM_TRUCK_EMPTY_TO_ORIGIN", context);
				assertRMGJobList(context);
			}

			private void dropContainerOnChassis(IEcn4Context inContext) throws SAXException, IOException, XpathException {

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container);
				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				// The scenario starts with the container still on the rail car slot and with no
				// chassis recorded; the drop below must change both.
				TestCase.assertEquals("Container Should be on the rail car", "MYCAR1.AB1", position);
				TestCase.assertEquals("", container.getValue(ContainerArgoBizMetafield.CHASSIS));

				//Call Drop off action
				String inputMsg = "<message type='2630' MSID='8'>  <che CHID='720' action='D'>      " +
						"<position PPOS='R01-73' CHASSIS='TEST0000002' JPOS='FWD'  />  </che></message>";
				// The drop is sent with action D and names the chassis TEST0000002; the RMG is
				// expected to return to the idle form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_IDLE']", inContext);

				WorkInstruction firstWorkInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi.getKey(), inContext);
				TestCase.assertNotNull(firstWorkInstruction);
				WorkExecution workExecution = firstWorkInstruction.getWorkExecution();
				WorkExecutionMoveStage moveStage = workExecution.getMoveStageEnum();
				// After the drop to a chassis the rail discharge instruction is expected back at
				// PLANNED rather than completed, leaving the follow-on truck move to carry the
				// container.
				TestCase.assertEquals(WorkExecutionMoveStage.PLANNED, moveStage);

				Container container1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				TestCase.assertNotNull(container1);
				ContainerPosition containerPosition1 = container1.getContainerPosition();
				String position1 = containerPosition1.getLocSlot();
				TestCase.assertEquals("container position should have been updated", "R01-73", position1);
				TestCase.assertEquals("TEST0000002", container1.getValue(ContainerArgoBizMetafield.CHASSIS));
			}

			private void prepareMoves(Ecn4Bootstrap inBootstrap, IEcn4Context inContext) {
				//Preparing a bypassed WI.
				WorkInstruction workInstructionToBypass = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi2.getKey(), inContext);
				WorkExecution workExecutionToBypass = workInstructionToBypass.getWorkExecution();
				// _wi2 is marked as bypassed so that it should not be offered to the RMG, leaving
				// _wi as its only candidate job.
				DomainModelTestUtil.update(workExecutionToBypass, Collections.singletonMap(WorkExecutionBizMetafield.SET_BYPASS, (Object) true), inContext);

				//Prepare the rail car Move
				WorkFlowTestUtil.prepareMove(_containerId, "MYCAR1.AB1", _wi, "R0173", inContext);
				//Check to make sure the WQ that was created to hold wi is valid.
				WorkQueue workQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("Rail Queue"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue);

				// We need a rail discharge move
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue.getKey()), inContext);
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_NUMBER, 1.0d), inContext);
				// MOVE_NUMBER 1.0 orders the rail discharge ahead of _wi3, which gets 2.0 below,
				// and the blank fetch state lets the RMG pick it.
				DomainModelTestUtil.update(_wi, Collections.singletonMap(WorkInstructionBizMetafield.EC_STATE_FETCH, ' '), inContext);

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _wi3.getKey(), inContext);
				TestCase.assertNotNull(workInstruction);
				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerId, inContext);
				assert container != null;

				Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
				// _wi3 is tied to the same container as _wi, so the dispatched truck shows
				// TEST0000001 as its job.
				values.put(WorkInstructionBizMetafield.CONTAINER_GKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.CONTAINER_PKEY, container.getKey());
				values.put(WorkInstructionBizMetafield.SEQUENCE, 1L);
				values.put(WorkInstructionBizMetafield.MOVE_NUMBER, 2d);
				DomainModelTestUtil.update(workInstruction, values, inContext);
				//Prepare the follow-on WorkInstruction.
				WorkFlowTestUtil.prepareSingleWorkInstruction(_wi3, "331A04.C", inContext);

				//Here we prepare wi3 as a YARD move.
				WorkQueue workQueue2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WorkQueueNaturalKey.get("yard-Admin"), inBootstrap.getContext());
				TestCase.assertNotNull(workQueue2);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name()), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.LOC_TYPE, AbstractXpsYardBin.LOC_TYPE_YARD), inContext);
				DomainModelTestUtil.update(_wi3, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, workQueue2.getKey()), inContext);
			}

			private void prepareChassis(IEcn4Context inContext) {

				IPositionable chassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisId, inContext);
				TestCase.assertNotNull(chassis);
				// The 40CZ equipment type with kind C makes TEST0000002 a chassis that the drop
				// message can name.
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
				DomainModelTestUtil.update(chassis, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);

				// The chassis is placed at R0173, the same slot used for the rail move, so that
				// the drop message at R01-73 finds it there.
				DomainModelTestUtil.updateContainerPosition(_chassisId, "R0173", inContext);
			}

			private void pickLiftJobOnRmgChe720(@NotNull IEcn4Context inContext) throws Exception {

				// Pick Job
        		String inputMsg = "<message type='2630' formId='FORM_IDLE' MSID='8'>  <che CHID='720' action='A'>    <container EQID='TEST0000001'/>  </che></message>";
				// The pick uses action A with the container id and must move the RMG from idle to
				// the dispatch form.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_DISPATCH']", inContext);


				//Verify wi is assigned to CHE
				AbstractAction<Void> action = new AbstractReadAction<Void>(inContext) {
					@Override
					protected void run(ActionResult<Void> inResult) throws Throwable {
						Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get("720"), inContext);
						TestCase.assertNotNull(che);
						WorkAssignment workAssignment = che.getCurrentWorkAssignment(inContext);
						TestCase.assertNotNull(workAssignment);
						List<WorkInstruction> workInstructions = workAssignment.getWorkInstructions(inContext);
						TestCase.assertEquals(1, workInstructions.size());
						WorkInstruction firstAndOnlyWorkInstruction = workInstructions.get(0);
						// Exactly one instruction, _wi, must be assigned to 720 after the pick; a
						// second one would mean the bypassed _wi2 was also taken.
						Assert.assertEquals(firstAndOnlyWorkInstruction.getKey(), _wi.getKey());
					}
				};
				ActionResult<Void> actionResult = action.execute();
				actionResult.throwExceptionIfExists();
			}

			private void prepareTrucks(IEcn4Context inContext, String... inTruckIDs) {
				// Each truck is converted, logged in and made available in that order, since
				// dispatch needs an available truck.
				for (String eqid : inTruckIDs) {
					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CheNaturalKey.get(eqid), inContext);
					TestCase.assertNotNull(che);
					//Change che to a Truck Transfer before logging in.
					Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
					Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());

					loginEquipment(eqid, inContext);
					becomeAvailableTruckEquipment(eqid, inContext);
				}
			}

			private void becomeAvailableTruckEquipment(@NotNull String inEqid, IEcn4Context inContext) {
				// Uses the UNASSIGNED pool and availability A; only a response is checked, not its
				// form.
				String inputMsg = "<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>  <che CHID='" + inEqid + "' TRAL='N'>    " +
						"<user AVAL='A' PGRM='CHE' LOGN='1234'>      <pool name='UNASSIGNED'/>    " +
						"</user>  </che></message>";
				Document outputMessage = sendRequest(inputMsg, inContext);
				TestCase.assertNotNull(outputMessage);

			}

			private void dispatchTruckToFollowOnMove(Ecn4Bootstrap inBootstrap, IKeyHolder<WorkInstruction> inWorkInstructionIKeyHolder, final String inFormExpected,
			                                         @NotNull IEcn4Context inContext) throws Exception {


				DispatchRequestProcessor dispatchRequestProcessor = new DispatchRequestProcessor(inContext);
				// Only _wi3 is dispatched, with the dropped container, so the truck's follow-on
				// job is the yard move and not the rail discharge.
				WorkAssignment workAssignment = dispatchRequestProcessor.dispatch(CheNaturalKey.get("724"), Arrays.asList(new IKeyHolder[]{_wi3}), _containerId);
				TestCase.assertNotNull(workAssignment);

				// The dispatch must push FORM_TRUCK_EMPTY_TO_ORIGIN to truck 724 before any
				// request from it; the two 2609 requests then confirm the form and the container
				// on the job.
				assertBroadcastMessageReceived(CheNaturalKey.get("724"), StateId.get("FORM_TRUCK_EMPTY_TO_ORIGIN"), inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "/message[@formId='" + inFormExpected + "']", inContext);
				assertMessageRequestResponseXPath("<message type='2609' MSID='8'>  <che CHID='724'/></message>", "//container[@EQID='TEST0000001']", inContext);


			}

			private void assertRMGJobList(IEcn4Context inContext) throws Exception {
				// DO THE RMG SCAN
				String inputMsg = "<message type='2724' formId='FORM_IDLE' MSID='8'>  <che CHID='720'>    <joblist fromEQID='TEST0000001' size='1'/>  </che></message>";
				// The 2724 scan starting from TEST0000001 must bring up the job list form before
				// its count is read with a 2609 request.
				assertMessageRequestResponseXPath(inputMsg, "/message[@formId='FORM_JOB_LIST']", inContext);
				// A total count of zero proves the dropped job has left the RMG job list; the
				// bypassed _wi2 must not show up in it either.
				assertMessageRequestResponseXPath("<message type='2609'  MSID='8'>  <che CHID='720'/></message>", "//joblist[@totalCnt='0']", inContext);
			}

		}.initAndExecute();
	}
}
