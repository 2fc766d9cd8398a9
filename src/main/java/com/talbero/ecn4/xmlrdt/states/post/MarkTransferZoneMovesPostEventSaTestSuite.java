/*
 * Exercises the handling of trucks that park a chassis, laden or bare, in a transfer zone, and
 * checks that the matching work instructions become marked for automatic CHE fetch. Each TestNG
 * method builds an anonymous CacheTemplate. Its execute method first changes domain data through
 * the test utilities. It then sends XML messages for the truck (724) and sometimes the RMG (720),
 * in a fixed order. After each message it asserts the reply form and the truck's JobStepStatus,
 * and the next step starts from that state. The shared helpers at the end handle logins, chassis
 * and rail-car setup, transfer-zone association and the auto-fetch check, using the key fields
 * declared last.
 */
package com.talbero.ecn4.xmlrdt.states.post;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.mapper.api.IWorkShiftMapper;
import com.talbero.ecn4.mapper.api.Updater;
import com.talbero.ecn4.memory.api.IBundle;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.ITaskQueue;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.memory.impl.TaskQueue;
import com.talbero.ecn4.model.api.IDomainObjectFactory;
import com.talbero.ecn4.model.impl.Car;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheOperatingMode;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DispatcherDelegate;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcParameter;
import com.talbero.ecn4.model.impl.JobStepStatus;
import com.talbero.ecn4.model.impl.PointOfWork;
import com.talbero.ecn4.model.impl.PointOfWorkNaturalKey;
import com.talbero.ecn4.model.impl.Pool;
import com.talbero.ecn4.model.impl.PoolNaturalKey;
import com.talbero.ecn4.model.impl.PowDispatchMode;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.model.impl.WorkInstructionMoveKind;
import com.talbero.ecn4.model.impl.WorkQueue;
import com.talbero.ecn4.model.impl.WorkQueueNaturalKey;
import com.talbero.ecn4.model.impl.WorkShift;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.xmlrdt.impl.AbstractXmlRdtCommandFormIdTest;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.ecn4.xmlrdt.states.StateId;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CarBizMetafield;
import com.talbero.xpscache.CheBizMetafield;
import com.talbero.xpscache.ContainerArgoBizMetafield;
import com.talbero.xpscache.PointOfWorkBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.WorkQueueBizMetafield;
import com.talbero.xpscache.WorkShiftBizMetafield;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.XpsObjectSharedBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.jdom.Document;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * Put in the xmlrdt2 group. Inherits the message and XPath assertion helpers and CHE_724_NK from
 * AbstractXmlRdtCommandFormIdTest.
 */
@Test(groups = {"xmlrdt2"})
public class MarkTransferZoneMovesPostEventSaTestSuite extends AbstractXmlRdtCommandFormIdTest {

	/*
	 * Chassis laden for transfer-zone > receive job in 724 > place container on chassis > drive to row > park in transfer zone
	 * Verify container Position is TZ location instead of chassis location 
		Verify markedAutoCheFetch is true for WI - after parking job in platform
	 */
	@Test
	public void testChassisLadenMultiDischargeToASCTransferZone() {
		// The steps live in the anonymous class's execute method, and nothing runs until
		// initAndExecute at the end. Helpers declared in here belong to this test alone, which is
		// why other tests can reuse the same helper names with different messages and expected
		// states.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// Every helper below takes this one context, so the domain updates made in
				// prepareData are what the later message exchanges see.
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);

				// Truck 724 logs in with TRAL='N', so the first form dispatched to it asks it to
				// fetch a trailer. RMG 720 must also be logged in and have its job list, because
				// it later lifts both containers onto the truck.
				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey, context);
				prepareAndLoginRMG(_cheRMGNaturalKey, context);

				// GEN_CHS is set to "1" after the logins and before dispatch. The attached-chassis
				// tests further down set "-1" instead.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "1", context);

				// Receive job in 724 - first step fetch chassis
				assertReceiveJobOn724RequiringChassisFetch(context);
				// Order matters from here on. Each exchange sends the form that the previous reply
				// left the truck in, and asserts the JobStepStatus the next one starts from.
				// Swapping two steps would send a form the truck is not on.
				assert724AcknowledgesPullingChassis(context);
				assertDriveEmptyToRow(context);

				selectAndLiftJob(context);
				placeContainerOnTruck(context);
				assertDriveLadenToRow(context);

				// Allowed move kinds are set for L27A01, the slot the truck parks in next, only
				// now. Every earlier step runs without this setting.
				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
				assertParkLadenChassisAtSpot(context);

			}

			// Builds two discharges that share chassis CHZ00000001. The chassis is created at
			// PARK2 and given a chassis type. Both containers are tied to it. The moves run from
			// rows 303A01.A and 303A03.A to slots M27F05.A and M27F03.A in block M27, which is
			// associated with transfer-zone block L27.
			private void prepareData(IEcn4Context inContext) {

				// Put association of stack block and TZ block
				setTransferZoneAssociation("M27", "L27", inContext);

				// Update first move for chassis
				Map<MetafieldId, Object> wiValues1 = new HashMap<>();
				// TRAN_GKEY is cleared on the first WI only. The second WI keeps whatever value it
				// already had.
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);
				// The chassis must be created before prepareChassis, because that helper looks the
				// key up and asserts the result is not null before changing its equipment type.
				WorkFlowTestUtil.createNewContainer(inContext, 9998, _chassisNaturalKey1, "PARK2");
				prepareChassis(_chassisNaturalKey1, inContext);

				// Update first container
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				// The CHASSIS field takes the chassis id string from value(), so TEST0000001 is
				// tied to CHZ00000001 before its move is prepared.
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);
				
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1,
						"M27F05.A", inContext);

				// Update second container
				Map<MetafieldId, Object> containerValues1 = new HashMap<MetafieldId, Object>();
				containerValues1.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues1, inContext);
				
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A03.A", _workInstructionKeyHolder2,
						"M27F03.A", inContext);
				// Both WIs must start unmarked. The park step later expects true for both, so
				// these checks show that the flag comes from the park and not from the setup.
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);
			}

			/**
			 * Prompt the operator to attach the chassis.
			 */
			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {

				// Only WI1 is dispatched to 724. The first reply must be the trailer-fetch form,
				// and the truck is then heading to the row to collect.
				assertFormAfterDispatchXpath(
						CHE_724_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId='FORM_TRUCK_FETCH_TRAILER']"
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Operator answers prompt and ack chassis fetch.
			 */
			private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
				// Action 'U' answers the fetch prompt with the chassis created in prepareData. The
				// second XPath check requires the che element in the reply to carry that same
				// chassis id.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='U'>" +
								"    <position PPOS='303A' CHASSIS='CHZ00000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[che/@CHASSIS='CHZ00000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// The status stays TO_ROW_TO_COLLECT_CNTR after the chassis is acknowledged. It
				// only becomes AT_ROW_TO_COLLECT_CNTR after the drive step below.
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Click assist to drive to yard.
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// PPOS 303A01.A is the row slot that the first move starts from in prepareData.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='303A01.A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[che/@CHASSIS='CHZ00000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Operator answers that the dispatch list is longer and RMGCRANE would like to select jobs. This will produce
			 * the ready dispatch list.
			 */
			private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
				// Sent as CHID 720, so the RMG selects both containers in one action 'A' message.
				// The reply must be FORM_DISPATCH.
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"    <container EQID='TEST0000002'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);
			}

			/**
			 * Position container on truck response to 2630 message should make RMGCRANE state to wait at row.
			 *
			 * @param inContext    is a context
			 * @throws Exception is thrown in case of error
			 */
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				// With action 'C', the RMG puts TEST0000001 at FWD and TEST0000002 at AFT on truck
				// 724's chassis CHZ00000001, both with PPOS NO_SLOT. This is what makes the later
				// park a multi-container discharge.
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='724' CHASSIS='CHZ00000001' JPOS='FWD'  />" +
								"    </container>" +
								"    <container EQID='TEST0000002'>" +
								"      <position PPOS='NO_SLOT' CHID='724' CHASSIS='CHZ00000001' JPOS='AFT'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				// The broadcast is checked twice for 724: first with the constant key, then with
				// the key read back from the CHE object. Both must show FORM_TRUCK_LADEN_TO_DEST.
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				// 3 tasks left in joblist
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[che/joblist/@totalCnt='3']", inContext);
				// The che object was fetched before the joblist query, and its JobStepStatus is
				// read only after that query.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Click assist to drive to lane.
			 */
			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Drives to L27A01, the same slot the park uses. Its block L27 is the transfer
				// zone associated with M27 in prepareData.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='L27A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Park job response to 2630 should make container location the lane and make the container enter pending
			 * loads state in RMGCRANE.
			 * 
			 * For multi-discharge, we verify that container ends up in TZ, and not chassis position
			 *
			 * @param inContext    is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
				// One Park message carries both containers, each with position L27A01, so a single
				// exchange ends both carries.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='L27A01'/>" +
								"    </container>" +
								"    <container EQID='TEST0000002'>" +
								"      <position PPOS='L27A01'/>" +
								"    </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_IDLE']", inContext);
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				// wi1 is fetched before validateAutoCheFetch but only null-checked after it.
				// validateAutoCheFetch does its own fetch and null check, so it does not depend on
				// wi1.
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
				assertNotNull(wi1);
				WorkExecution we1 = wi1.getWorkExecution();
				// The park must leave the move stage at PLANNED while it completes the ITV work
				// assignment below. The two values are asserted separately.
				assertEquals(we1.getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);
				WorkAssignment itvWA1 = we1.getItvWorkAssignment();
				assertNotNull(itvWA1);
				WorkAssignmentStatus workAssignmentStatus = itvWA1.getStatusEnum();
				assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus);


				//Assert the position of Container is the transfer zone instead of the chassis position
				Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(cntr1);
				ContainerPosition position = cntr1.getContainerPosition();
				String positionStr = position.getLocSlot();
				// Worked check: the slot must equal L27A01, the position sent in the Park message.
				// It must not be a slot taken from chassis CHZ00000001.
				assertEquals("L27A01", positionStr);


				// Repeats the stage, assignment, flag and slot checks for the second WI and
				// container, which was parked at the same L27A01.
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, true, inContext);
				assertNotNull(wi2);
				WorkExecution we2 = wi2.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.PLANNED, we2.getMoveStageEnum());
				WorkAssignment itvWA2 = we2.getItvWorkAssignment();
				assertNotNull(itvWA2);
				WorkAssignmentStatus workAssignmentStatus2 = itvWA2.getStatusEnum();
				assertEquals(WorkAssignmentStatus.COMPLETED, workAssignmentStatus2);

				//Assert the position of Container2 is the transfer zone instead of the chassis position
				Container cntr2 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey2, inContext);
				assertNotNull(cntr2);
				ContainerPosition position2 = cntr2.getContainerPosition();
				String positionStr2 = position2.getLocSlot();
				assertEquals("L27A01", positionStr2);
			}
		};
		// This call is the only thing in the method that triggers the anonymous execute above.
		cacheTemplate.initAndExecute();
	}

	/*
	 * Truck fetches a bare chassis > drives to the transfer zone > parks the bare chassis there
		Verify markedAutoCheFetch is true for both WIs after parking
	 */
	@Test
	public void testChassisEmptyMultiLoadFromASCTransferZone() {
		// Has the same shape as the first test, but no container is ever lifted. Two load moves
		// share the chassis, and the truck parks it empty in the transfer zone.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);

				// Truck 725 is also logged in without a chassis. No later message in this test is
				// sent for it.
				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey, context);
				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey1, context);

				// Receive job in 724
				assertReceiveJobOn724RequiringChassisFetch(context);
				assert724AcknowledgesPullingChassis(context);
				assertDriveEmptyToRow(context);

				// Allowed move kinds for L27A01 are set just before the park and after the drive.
				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);

				assertParkBareChassisAtSpot(context);
			}

			/**
			 * Prepares two load moves from the transfer zone block that share one chassis.
			 */
			private void prepareData(IEcn4Context inContext) {

				// Here GEN_CHS is set inside prepareData, before any login. The first test sets it
				// after the logins.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "1", inContext);
				// Put association of stack block and TZ block
				setTransferZoneAssociation("M27", "L27", inContext);

				// Create the chassis assigned to both moves
				WorkFlowTestUtil.createNewContainer(inContext, 9998, _chassisNaturalKey1, "PARK2");
				prepareChassis(_chassisNaturalKey1, inContext);


				// Update first WI
				Map<MetafieldId, Object> wiValues1 = new HashMap<>();
				// MOVE_NUMBER is stored as a double (2 here, 3 for the second WI).
				// ASSIGNED_CHASS_ID names CHZ00000001 on both WIs, so both loads expect the same
				// chassis.
				wiValues1.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues1.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);
				// The loads go from stack slots M27F35.A and M27F05.A out to rows 303A01.A and
				// 303B01.A.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1,
						"303A01.A", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

				// Update second WI
				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 3);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues2.put(WorkInstructionBizMetafield.ASSIGNED_CHASS_ID, "CHZ00000001");
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27F05.A", _workInstructionKeyHolder2,
						"303B01.A", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);
			}

			/**
			 * Prompt the operator to attach the chassis.
			 */
			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {

				// Both WIs are dispatched to 724 in one list, WI1 first. The reply must still be
				// the trailer-fetch form.
				assertFormAfterDispatchXpath(
						CHE_724_NK,
						Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
						"/message[@formId='FORM_TRUCK_FETCH_TRAILER']"
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Operator answers prompt and ack chassis fetch.
			 */
			private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='U'>" +
								"    <position PPOS='303A' CHASSIS='CHZ00000001'/>" +
								"  </che>" +
								"</message>";
				// Unlike the laden test, only the form id is checked here. The reply is not
				// required to echo the chassis id.
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Click assist to drive to yard.
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// The empty truck drives to L27A01.A in the transfer zone, not to a 303 row.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='L27A01.A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Parking the bare chassis in the transfer zone should make the truck idle and mark both WIs for
			 * auto CHE fetch.
			 *
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertParkBareChassisAtSpot(IEcn4Context inContext) throws Exception {
				// The Park message is sent from FORM_TRUCK_EMPTY_AT_ORIGIN with no container
				// elements, only the che position L27A01, because the chassis is bare.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"      <position PPOS='L27A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_IDLE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi);
				validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
				WorkExecution we = wi.getWorkExecution();
				// Both moves must still be at PLANNED after the park, and both WIs must now be
				// marked.
				assertEquals(we.getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);

				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi2);
				validateAutoCheFetch(_workInstructionKeyHolder2, true, inContext);
				WorkExecution we2 = wi2.getWorkExecution();
				assertEquals(we2.getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);
			}
		};
		cacheTemplate.initAndExecute();
	}

	/*
	 * Truck fetches a bare chassis for a rail load > drives to the transfer zone > parks the bare chassis there
		Verify markedAutoCheFetch is true for the WI after parking
	 */
	@Test
	public void testChassisEmptyRLODFromASCTransferZone() {
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				// prepareData, createRailCar and prepareMoves must run in this order. prepareMoves
				// points WI1 at slot MYCAR1.1B1, which names the car that createRailCar adds to
				// the cache.
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);
				createRailCar(context);
				prepareMoves(context);

				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey, context);
				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey1, context);

				// Receive job in 724
				assertReceiveJobOn724RequiringChassisFetch(context);
				assert724AcknowledgesPullingChassis(context);
				assertDriveEmptyToRow(context);

				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
				assertParkBareChassisAtSpot(context);
			}

			/**
			 * Sets up the yard blocks, the rail crane, its point of work, queues and shift.
			 */
			private void prepareData(IEcn4Context inContext) {

				// GEN_CHS is set first. Yard blocks AE, AF and AG then get type values 3, 8 and 3,
				// and AF is associated as the stack block of transfer-zone block AG.
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "1", inContext);


				// Both stack blocks and transfer zones
				WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

				// Put association of stack block and TZ block
				setTransferZoneAssociation("AF", "AG", inContext);

				// The crane under key 720 and pool K32 are both fetched and asserted non-null
				// before they are linked, so a missing record fails here rather than inside an
				// update.
				Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(railCrane);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				assertNotNull(pool);

				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				assertNotNull(railPOW);
				// The dispatch mode is stored as the long ordinal of MANUAL. Reordering the
				// PowDispatchMode constants would change the stored value.
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				// The POW is marked as a rail POW and owned by the same pool. The crane is then
				// pointed at this POW, so the crane, pool and POW all refer to each other.
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);

				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

				// The rail queue is looked up by a fixed primary key, and the transfer queue by
				// natural key yard-Admin. Both must exist for the shift linking below.
				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);

				IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				// Reads all work shifts inside a read action. run stores the mapper's getAll() as
				// the result, execute runs it, and throwExceptionIfExists rethrows any error from
				// run before the result is used.
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				ActionResult<List<WorkShift>> actionResult1 = action.execute();
				actionResult1.throwExceptionIfExists();

				List<WorkShift> workShifts = actionResult1.getResultValue();
				// Only the first shift whose owner POW equals railPOW by key is changed. It gets
				// START_TIME now and DURATION 3600L, and both queues point at it; break stops the
				// loop after it. With a null list or no match, no shift or queue is updated.
				if (workShifts != null) {
					for (WorkShift shift : workShifts) {
						if (railPOW.equalsByKey(shift.getOwnerPow())) {

							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);

							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);

							break;
						}
					}
				}

				// Creates a CHE zone after the shift setup, as the last step of the shared rail
				// preparation.
				DomainModelTestUtil.createNewCheZone(inContext);

			}

			/**
			 * Prepares one rail load move whose container sits on the chassis.
			 */
			private void prepareMoves(IEcn4Context inContext) {

				// Create the chassis carrying the container
				WorkFlowTestUtil.createNewContainer(inContext, 9998, _chassisNaturalKey1, "PARK2");
				prepareChassis(_chassisNaturalKey1, inContext);

				// Update first container
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);
				// Container TEST0000001 now rides on the chassis and sits at M27F05.A, which is in
				// block M27, not in the AF/AG pair associated above.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "M27F05.A", inContext);

				// Migrate workflow to RLOD and make queue the rail queue so it gets picked up for our Rail crane.
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);

				// This map retargets WI1. It sets a new container gkey and pkey, move number 2,
				// slot MYCAR1.1B1 on the created car, and LOC_TYPE 'R'. It also stores the move
				// kind RLOD by its enum name, not its ordinal.
				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 10193971L);
				wiValues2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, -1685310686L);
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues2.put(WorkInstructionBizMetafield.LOC_SLOT, "MYCAR1.1B1");
				// LOC_TYPE is stored as a boxed Character. The rail-discharge yard setup further
				// down uses 'Y' for its yard move.
				wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues2, inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);

				assertNotNull(wi1);
				// wi1 was fetched before the map update was applied. Its queue is then set to the
				// rail queue, so the RLOD move sits in the queue used for the rail crane.
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);

				// WI1 must start unmarked, just as in the other setups.
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

			}

			/**
			 * Prompt the operator to attach the chassis.
			 */
			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {

				assertFormAfterDispatchXpath(
						CHE_724_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId='FORM_TRUCK_FETCH_TRAILER']"
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// This RLOD case expects TO_ROW_TO_COLLECT_CNTR. The rail-discharge test at the
				// end expects TO_RAIL_TO_COLLECT_CNTR instead.
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Operator answers prompt and ack chassis fetch.
			 */
			private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
				// PPOS PARK2 matches the position that createNewContainer gave the chassis in
				// prepareMoves. The ASC tests send 303A here instead.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='U'>" +
								"    <position PPOS='PARK2' CHASSIS='CHZ00000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Click assist to drive to yard.
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// The drive targets only the block L27, without a slot. The reply must still be
				// FORM_TRUCK_EMPTY_AT_ORIGIN.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='L27'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Parking the bare chassis in the transfer zone should make the truck idle and mark the WI for
			 * auto CHE fetch.
			 *
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertParkBareChassisAtSpot(IEcn4Context inContext) throws Exception {

				// The flag is checked as false right before the Park message, so the true value
				// asserted afterwards can only come from the park.
				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi);
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"      <position PPOS='L27A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);
				validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
				WorkExecution we = wi.getWorkExecution();
				assertEquals(we.getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);

			}
		};
		cacheTemplate.initAndExecute();
	}

	/*
	 * Truck with attached chassis receives two jobs > RMG places both containers on the truck > drive to row >
	 * park in transfer zone
		Verify markedAutoCheFetch is true for both WIs after parking
	 */
	@Test
	public void testITVLadenMultiDischargeTotASCTransferZone() throws IOException {
		// The truck logs in with its chassis attached (TRAL='Y'), so there is no trailer-fetch
		// step, and dispatch goes straight to the empty-to-origin form.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);

				prepareAndLoginTruckAttachedChassis(_cheTruckNaturalKey, context);
				prepareAndLoginRMG(_cheRMGNaturalKey, context);

				// Receive job in 724
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context);

				selectAndLiftJob(context);
				placeContainerOnTruck(context);
				assertDriveLadenToRow(context);
				// The bad park runs before setMoveKindsAllowed and must be rejected while leaving
				// both flags false. The valid park then runs only after the allowed move kinds are
				// set.
				assertParkBadLane(context);

				setMoveKindsAllowed("L27A01", "TTTTTTTTTT", context);
				assertParkLane(context);

			}

			// GEN_CHS is "-1" here, and both containers have CHASSIS cleared to null. The
			// discharges run from 303A01.A and 303A03.A to M27F05.A and M27C05.A.
			private void prepareData(@NotNull IEcn4Context inContext) {

				// Put association of stack block and TZ block
				setTransferZoneAssociation("M27", "L27", inContext);

				// Prepare CHE and TZ park
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", inContext);

				// Update first container
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);

				// Update first move for chassis
				Map<MetafieldId, Object> wiValues1 = new HashMap<>();
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "303A01.A", _workInstructionKeyHolder1,
						"M27F05.A", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

				// Update second container
				Map<MetafieldId, Object> containerValues1 = new HashMap<MetafieldId, Object>();
				containerValues1.put(ContainerArgoBizMetafield.CHASSIS, null);
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues1, inContext);
				// Update second move for chassis
				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "303A03.A", _workInstructionKeyHolder2,
						"M27C05.A", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);
			}

			/**
			 * Show that the truck receives both jobs.
			 *
			 * @param inContext is an IEcn4Context
			 * @throws Exception thrown in case of error
			 */
			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {

				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(workInstruction);

				WorkInstruction workInstruction2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(workInstruction2);


				// Manually dispatch for proper job sequence
				DispatcherDelegate dispatcherDelegate = new DispatcherDelegate(inContext);
				dispatcherDelegate.dispatchWorkInstructions(CHE_724_NK, Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2), null);

				// The two identical type-2609 requests for 724 are checked against one XPath each:
				// the form id, then a displayMsg containing "No Error".
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[contains(.,'No Error')]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


			}

			/**
			 * Show that click assist to drive to yard.
			 *
			 * @param inContext is an IEcn4Context
			 * @throws Exception thrown in case of error
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='303A01.A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				// After the drive, the reply for 724 must contain a position element with PPOS
				// L27, the transfer-zone block, and a displayMsg whose text is exactly "No Error".
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//position[@PPOS='L27']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Operator answers that the dispatch list is longer and RMGCRANE would like to select jobs. This will produce
			 * the ready dispatch list.
			 */
			private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
				// Selects both containers as RMG 720. The following 2609 requests then require
				// that 720's reply lists TEST0000001 and TEST0000002 and shows "No Error".
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"    <container EQID='TEST0000002'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

			}

			/**
			 * Position container on truck response to 2630 message should make RMGCRANE state to wait at row.
			 *
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				// No CHASSIS attribute is sent because the containers go onto the truck's attached
				// chassis. Each container still gets its own JPOS, FWD or AFT.
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='724' JPOS='FWD'  />" +
								"    </container>" +
								"    <container EQID='TEST0000002'>" +
								"      <position PPOS='NO_SLOT' CHID='724' JPOS='AFT'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				// Once both containers are on, 724's reply must show the laden-to-destination
				// form, both containers, a position with PPOS L27, and "No Error".
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"/message[@formId='FORM_TRUCK_LADEN_TO_DEST']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//container[@EQID='TEST0000002']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//position[@PPOS='L27']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

			}

			/**
			 * Click assist to drive to lane.
			 */
			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Drives to 331A, not L27. The reply must ask the driver to confirm a lane, and a
				// work element must show CARRY_UNDERWAY.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='331A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//work[@moveStage='CARRY_UNDERWAY']", inContext);

				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//container[@EQID='TEST0000001']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//container[@EQID='TEST0000002']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// At the lane-confirmation form the status is TO_ROW_TO_DROP_CNTR. The
				// chassis-laden tests reach AT_ROW_TO_DROP_CNTR instead.
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			// Sends a type-2633 Park from the lane-confirmation form with PPOS 'xxx'. The reply
			// must contain "Invalid position xxx for park", and both WIs must stay unmarked, which
			// shows that a rejected park leaves the flags alone.
			private void assertParkBadLane(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"    <position PPOS='xxx'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"//displayMsg[contains(., \"Invalid position xxx for park\")]", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);
			}

			/**
			 * Park job response to 2630 should make container location the lane and make the container enter pending
			 * loads state in RMGCRANE.
			 *
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertParkLane(@NotNull IEcn4Context inContext) throws Exception {
				// The flags are checked again after setMoveKindsAllowed, so that setting alone is
				// shown not to mark either WI.
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);
				String inputMsg =
						"<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"    <position PPOS='L27A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_IDLE']", inContext);
				// After the valid park, 724's reply must report che location L27A01, the parked
				// slot, along with "No Error".
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//che[@location='L27A01']", inContext);
				assertMessageRequestResponseXPath(
						"<message type='2609' MSID='8'>" +
								"  <che CHID='724'/>" +
								"</message>",
						"//displayMsg[text()=\"No Error\"]", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				// Pauses five seconds after the park reply and the IDLE check, so the WI reads
				// below happen only after that pause.
				TimeUnit.SECONDS.sleep(5);

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi);
				validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
				WorkExecution wiWe = wi.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.PLANNED, wiWe.getMoveStageEnum());

				// This is the same execution as wiWe. It must record 720 as fetch CHE and 724 as
				// carry CHE, and WI2 must record the same pair.
				WorkExecution workExecution = wi.getWorkExecution();
				assertEquals("720", workExecution.getFetchCheName());
				assertEquals("724", workExecution.getCarryCheName());

				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder2.getKey(), inContext);
				assertNotNull(wi2);
				validateAutoCheFetch(_workInstructionKeyHolder2, true, inContext);
				WorkExecution we2 = wi2.getWorkExecution();
				assertEquals(WorkExecutionMoveStage.PLANNED, we2.getMoveStageEnum());

				assertEquals("720", we2.getFetchCheName());
				assertEquals("724", we2.getCarryCheName());
			}

		};
		cacheTemplate.initAndExecute();
	}

	/*
	 * Truck with attached chassis receives two load jobs > confirms a lane in the transfer zone, first occupied,
	 * then free
		Verify markedAutoCheFetch is true for both WIs once the lane is confirmed
	 */
	@Test
	public void testITVEmptyMultLoadFromASCTransferZone() throws IOException {
		// The truck, with its chassis attached, gets two load jobs and confirms lanes in L27. A
		// bad lane is rejected, a lane occupied by a chassis is rejected, and once the slot is
		// free the confirm succeeds and marks both WIs.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);

				// Log in the truck with an attached chassis
				prepareAndLoginTruckAttachedChassis(_cheTruckNaturalKey, context);

				// Receive job in truck 
				assertReceiveJobOnTruck(context);
				assertDriveEmptyToRow(context);

				// The invalid lane 'Q' is tried before any allowed move kinds are set, and both
				// WIs must stay unmarked.
				assertConfirmBadLane(context);

				// Passes "TTTTTTTFF" here, not the ten-T string used by the other tests. The
				// confirm that follows still fails, because L27A01 holds TEST0000003.
				setMoveKindsAllowed("L27A01", "TTTTTTTFF", context);
				// The expected text names TEST0000003, the chassis that prepareData placed at
				// L27A01. It is matched with XPath contains(), so the reply must contain it
				// character for character, including the {0} at the end.
				assertConfirmLane("Park position L27A01 occupied with equipments : Chassis >TEST0000003< 13043014{0}", context);

				// Move the chassis off L27A01 so the lane is free
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "L27A02", context);

				assertConfirmLane("", context);
			}

			private void prepareData(@NotNull IEcn4Context inContext) {

				// Put association of stack block and TZ block
				setTransferZoneAssociation("M27", "L27", inContext);

				// Prepare CHE and TZ park
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "-1", inContext);

				// Update first container
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, null);
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);

				// Update first move for chassis
				Map<MetafieldId, Object> wiValues1 = new HashMap<>();
				wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues1, inContext);

				// The loads go from M27F35.A and M27C35.A to rows 303A01.A and 303C01.A, and
				// neither container is on a chassis.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder1, "303A01.A", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

				// Update second container
				Map<MetafieldId, Object> containerValues2 = new HashMap<MetafieldId, Object>();
				containerValues2.put(ContainerArgoBizMetafield.CHASSIS, null);
				DomainModelTestUtil.update(_containerNaturalKey2, containerValues2, inContext);

				// Update second move for chassis
				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				DomainModelTestUtil.update(_workInstructionKeyHolder2, wiValues2, inContext);


				WorkFlowTestUtil.prepareMove(_containerNaturalKey2, "M27C35.A", _workInstructionKeyHolder2, "303C01.A", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);

				// Third trailer of size 40 is added on the spot
				prepareChassis(_containerNaturalKey3, inContext);
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey3, "L27A01", inContext);
			}

			/**
			 * Show that the truck receives both jobs.
			 *
			 * @param inContext is an IEcn4Context
			 * @throws Exception thrown in case of error
			 */
			private void assertReceiveJobOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				// Both WIs are dispatched in one list. Because the truck already has a chassis,
				// the first form is FORM_TRUCK_EMPTY_TO_ORIGIN.
				assertFormAfterDispatchXpath(
						CHE_724_NK,
						Arrays.asList(_workInstructionKeyHolder1, _workInstructionKeyHolder2),
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']"
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());


			}

			/**
			 * Show that click assist to drive to yard.
			 *
			 * @param inContext is an IEcn4Context
			 * @throws Exception thrown in case of error
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='L27'/>" +
								"  </che>" +
								"</message>";
				// Driving to block L27 leads straight to lane confirmation, and the status stays
				// TO_ROW_TO_COLLECT_CNTR.
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Pass in invalid Lane
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertConfirmBadLane(@NotNull IEcn4Context inContext) throws Exception {
				// A type-2633 message with lane='Q' and JPOS CTR in block L27. The reply must
				// contain the "'Q' is an invalid lane" text.
				String inputMsg =
						"<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='L27' CHID='724' lane='Q' JPOS='CTR'  />" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"//displayMsg[contains(., \"'Q' is an invalid lane\")]", inContext);
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
				validateAutoCheFetch(_workInstructionKeyHolder2, false, inContext);
			}

			/**
			 * Confirm the lane. Either pass or fail.
			 * @param inErrorMsg tells us if a particular error message exists. Empty string needs blank check test
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertConfirmLane(String inErrorMsg, @NotNull IEcn4Context inContext) throws Exception {
				// Lane 'A' in block L27. The success branch asserts a last yard position of L27A01
				// and a last position of Y:L27A01, so block L27 plus lane A resolves to slot
				// L27A01.
				String inputMsg =
						"<message type='2633' formId='FORM_CONFIRM_TRUCK_LANE' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='L27' CHID='724' lane='A' JPOS='CTR' />" +
								"  </che>" +
								"</message>";
				// isNotBlank treats null, "" and whitespace-only text as blank, and blank selects
				// the success branch. The error text is put inside a single-quoted XPath literal,
				// so it must not contain a single quote.
				if (StringUtils.isNotBlank(inErrorMsg)) {
					// On failure the truck must stay on FORM_CONFIRM_TRUCK_LANE, and the reply
					// must contain the given message. The flags are not checked in this branch.
					assertMessageRequestResponseXPath(
							inputMsg,
							"/message[@formId='FORM_CONFIRM_TRUCK_LANE']", inContext);
					assertMessageRequestResponseXPath(
							inputMsg,
							"//displayMsg[contains(., '" + inErrorMsg + "')]", inContext);
				} else {
					assertMessageRequestResponseXPath(
							inputMsg,
							"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

					Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
					assertNotNull(che);
					assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
					assertEquals("L27A01", che.getCheECState().getLastYardPosition());
					assertEquals("Y:L27A01", che.getCheECState().getLastPosition());
					// Both WIs become marked as soon as the lane is confirmed. No Park message is
					// sent in this test.
					validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
					validateAutoCheFetch(_workInstructionKeyHolder2, true, inContext);
				}
			}

		};
		cacheTemplate.initAndExecute();
	}

	/*
	 * Chassis laden yard move to the rail transfer zone > receive job in 724 > place container on chassis > drive to row >
	 * park in transfer zone
	 * Verify container Position is TZ location instead of chassis location 
		Verify markedAutoCheFetch is true for the rail load WI after parking, and that it starts from the transfer zone
	 */
	@Test
	public void testChassisLadenDischargeToRailTransferZone() {
		// A chassis-laden yard move into the rail transfer zone 303A01 is followed by a rail load
		// out of it. The park must mark the rail WI and set its start slot to the park position.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);
				createRailCar(context);
				prepareMoves(context);

				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey, context);
				prepareAndLoginRMG(_cheRMGNaturalKey, context);

				// Receive job in 724 - first step fetch chassis
				assertReceiveJobOn724RequiringChassisFetch(context);
				assert724AcknowledgesPullingChassis(context);
				assertDriveEmptyToRow(context);

				selectAndLiftJob(context);
				placeContainerOnTruck(context);
				assertDriveLadenToRow(context);

				// The chassis and the container get the same UNIT_COMBO value, 9L, after the drive
				// and before the park.
				DomainModelTestUtil.update(_chassisNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), context);
				DomainModelTestUtil.update(_containerNaturalKey1, Collections.singletonMap(ContainerArgoBizMetafield.UNIT_COMBO, 9L), context);
				// Allowed move kinds are set for 303A01, the slot this test parks in, not for the
				// L27A01 slot used by the ASC tests.
				setMoveKindsAllowed("303A01", "TTTTTTTTTT", context);
				assertParkLadenChassisAtSpot(context);

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, context);
				assertNotNull(container);
				Container ladenChassis = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_chassisNaturalKey1, context);
				assertNotNull(container);
				// The container must end at 303A01. The chassis slot is compared only when it is
				// not blank, so an empty slot on the chassis passes.
				assertEquals("303A01", container.getLocSlot());
				if (StringUtils.isNotBlank(ladenChassis.getLocSlot())) {
					assertEquals("303A01", ladenChassis.getLocSlot());
				}
			}

			// Same rail setup as the RLOD test: block types, the AF/AG association, crane-pool-POW
			// links, the first matching shift, and a new CHE zone.
			private void prepareData(IEcn4Context inContext) {

				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "1", inContext);

				WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

				// Put association of stack block and TZ block
				setTransferZoneAssociation("AF", "AG", inContext);

				Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(railCrane);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				assertNotNull(pool);

				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				assertNotNull(railPOW);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);

				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);

				IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				ActionResult<List<WorkShift>> actionResult1 = action.execute();
				actionResult1.throwExceptionIfExists();

				List<WorkShift> workShifts = actionResult1.getResultValue();
				if (workShifts != null) {
					for (WorkShift shift : workShifts) {
						if (railPOW.equalsByKey(shift.getOwnerPow())) {

							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);


							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);

							break;
						}
					}
				}

				DomainModelTestUtil.createNewCheZone(inContext);

			}

			/**
			 * Prepares a yard move into the transfer zone followed by a rail load move out of it.
			 */
			private void prepareMoves(IEcn4Context inContext) {

				// Create the chassis carrying the container
				WorkFlowTestUtil.createNewContainer(inContext, 9998, _chassisNaturalKey1, "PARK2");
				prepareChassis(_chassisNaturalKey1, inContext);

				// Update first container
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);
				// The container starts at 283A03.A on the chassis, and prepareMove below uses the
				// same slot as its origin.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "283A03.A", inContext);

				// Make the first WI a yard move into the transfer zone
				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				// WI1 becomes a YARD move with LOC_TYPE 'Y' and move number 2. It goes from
				// 283A03.A into 303A01.A and is queued on the yard-Admin transfer queue.
				wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'Y');
				wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.YARD.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues2, inContext);

				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "283A03.A", _workInstructionKeyHolder1,
						"303A01.A", inContext);


				WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);
				WorkInstruction wi2 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi2);
				DomainModelTestUtil.update(wi2, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, transQueue.getKey()), inContext);

				// Work instruction for container for load to rail car
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1L, 3.0, "MYCAR1.1B2", inContext);

				Map<MetafieldId, Object> wiValues21 = new HashMap<>();
				wiValues21.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 10193971L);
				wiValues21.put(WorkInstructionBizMetafield.CONTAINER_PKEY, -1685310686L);
				wiValues21.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 3);
				wiValues21.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues21.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				wiValues21.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RLOD.name());
				DomainModelTestUtil.update(_transferWorkInstructionKeyHolder1, wiValues21, inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				WorkInstruction wi1b = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _transferWorkInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1b);
				DomainModelTestUtil.update(wi1b, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);

				// Both the yard WI and the rail WI must start unmarked.
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);
				validateAutoCheFetch(_transferWorkInstructionKeyHolder1, false, inContext);

			}

			/**
			 * Prompt the operator to attach the chassis.
			 */
			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {

				// Only the yard WI is dispatched to 724. The rail WI is never dispatched to the
				// truck.
				assertFormAfterDispatchXpath(
						CHE_724_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId='FORM_TRUCK_FETCH_TRAILER']"
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Operator answers prompt and ack chassis fetch.
			 */
			private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='U'>" +
								"    <position PPOS='303A' CHASSIS='CHZ00000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[che/@CHASSIS='CHZ00000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Click assist to drive to yard.
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Drives empty to 283A03.A, where the container waits. The reply must still carry
				// the chassis id.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='283A03.A'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[che/@CHASSIS='CHZ00000001']", inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.AT_ROW_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}

			/**
			 * Operator answers that the dispatch list is longer and RMGCRANE would like to select jobs. This will produce
			 * the ready dispatch list.
			 */
			private void selectAndLiftJob(@NotNull IEcn4Context inContext) throws Exception {
				// The RMG selects only TEST0000001, so the reply check below expects a job list
				// total of 2. The multi-container test expects 3.
				String inputMsg =
						"<message type='2630' formId='FORM_JOB_LIST' MSID='8'>" +
								"  <che CHID='720' action='A'>" +
								"    <container EQID='TEST0000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_DISPATCH']", inContext);
			}

			/**
			 * Position container on truck response to 2630 message should make RMGCRANE state to wait at row.
			 *
			 * @param inContext    is a context
			 * @throws Exception is thrown in case of error
			 */
			private void placeContainerOnTruck(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' MSID='8'>" +
								"  <che CHID='720' action='C'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='NO_SLOT' CHID='724' CHASSIS='CHZ00000001' JPOS='FWD'  />" +
								"    </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_JOB_LIST']", inContext);

				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertBroadcastMessageReceived(che.getNaturalKey(), StateId.get("FORM_TRUCK_LADEN_TO_DEST"), inContext);

				// 2 tasks left in joblist
				assertMessageRequestResponseXPath(
						"<message type='2609'  MSID='8'>" +
								"  <che CHID='720'/>" +
								"</message>",
						"/message[che/joblist/@totalCnt='2']", inContext);
				assertEquals(JobStepStatus.TO_ROW_TO_DROP_CNTR, che.getCheECState().getJobStepStateEnum());

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi);
				WorkExecution we = wi.getWorkExecution();
				// Once the container is on the truck, the yard WI's move stage must be
				// CARRY_UNDERWAY.
				assertEquals(we.getMoveStageEnum(), WorkExecutionMoveStage.CARRY_UNDERWAY);
			}

			/**
			 * Click assist to drive to lane.
			 */
			private void assertDriveLadenToRow(@NotNull IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_TO_DEST' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='303A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_LADEN_AT_DEST']", inContext);
			}

			/**
			 * Park job response to 2630 should make container location the transfer zone .
			 *
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertParkLadenChassisAtSpot(IEcn4Context inContext) throws Exception {
				// The rail WI is checked as unmarked right before the Park, so the marking is tied
				// to this message.
				validateAutoCheFetch(_transferWorkInstructionKeyHolder1, false, inContext);
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_LADEN_AT_DEST' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"    <container EQID='TEST0000001'>" +
								"      <position PPOS='303A01'/>" +
								"    </container>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_IDLE']", inContext);
				assertBroadcastMessageReceived(CHE_724_NK, StateId.get("FORM_TRUCK_IDLE"), inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				// wi1 here is the rail WI, not the yard WI. Its flag is checked before the slots
				// are read.
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _transferWorkInstructionKeyHolder1.getKey(), inContext);
				validateAutoCheFetch(_transferWorkInstructionKeyHolder1, true, inContext);
				String locSlot = wi1.getLocSlot();
				assertNotNull(locSlot);
				// Worked check: the target stays MYCAR1.1B2, the slot given at creation, while the
				// origin becomes 303A01, the position sent in the Park message.
				assertEquals("MYCAR1.1B2", locSlot);
				String fromLocSlot = wi1.getFromLocSlot();
				assertNotNull(fromLocSlot);
				assertEquals("303A01", fromLocSlot);


				//Assert the position of Container is the transfer zone instead of the chassis position
				Container cntr1 = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_containerNaturalKey1, inContext);
				assertNotNull(cntr1);
				ContainerPosition position = cntr1.getContainerPosition();
				String positionStr = position.getLocSlot();
				assertEquals("303A01", positionStr);
			}


		};
		cacheTemplate.initAndExecute();
	}

	/*
	 * Truck fetches a bare chassis for a rail discharge > drives to the transfer zone > parks the bare chassis there
		Verify markedAutoCheFetch is true for WI - after parking job in transfer zone
	 */
	@Test
	public void testChassisEmptyLoadFromRailTransferZone() {
		// The truck fetches a bare chassis for a rail discharge (RDSC) and parks it at 303A01 in
		// the AF/AG rail setup. The park must mark the WI.
		CacheTemplate cacheTemplate = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Exception {
				IEcn4Context context = inBootstrap.getContext();

				// TZ Park
				prepareData(context);
				createRailCar(context);
				prepareMoves(context);

				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey, context);
				prepareAndLoginTruckNoAttachedChassis(_cheTruckNaturalKey1, context);

				// Receive job in 724 
				assertReceiveJobOn724RequiringChassisFetch(context);
				assert724AcknowledgesPullingChassis(context);
				assertDriveEmptyToRow(context);

				setMoveKindsAllowed("303A01", "TTTTTTTTTT", context);
				assertParkBareChassisAtSpot(context);
			}

			// Same rail setup as the other rail tests, starting with GEN_CHS "1".
			private void prepareData(IEcn4Context inContext) {
				DomainModelTestUtil.updateEcParameter(EcParameter.GEN_CHS, "1", inContext);

				WorkFlowTestUtil.setYardBlockType("AE", 3, inContext);
				WorkFlowTestUtil.setYardBlockType("AF", 8, inContext);
				WorkFlowTestUtil.setYardBlockType("AG", 3, inContext);

				// Put association of stack block and TZ block
				setTransferZoneAssociation("AF", "AG", inContext);

				Che railCrane = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_NATURAL_KEY, inContext);
				assertNotNull(railCrane);
				Pool pool = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POOL_NATURAL_KEY, inContext);
				assertNotNull(pool);

				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POOL, pool.getKey()), inContext);

				PointOfWork railPOW = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(POINT_OF_WORK_NATURAL_KEY, inContext);
				assertNotNull(railPOW);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.DISPATCH_MODE, (long) PowDispatchMode.MANUAL.ordinal()), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.IS_RAIL_POW, true), inContext);
				DomainModelTestUtil.update(railPOW, Collections.singletonMap(PointOfWorkBizMetafield.OWNER_POOL_REFERENCE, pool.getKey()), inContext);

				DomainModelTestUtil.update(railCrane, Collections.singletonMap(CheBizMetafield.POW, railPOW.getKey()), inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);
				WorkQueue transQueue = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(WORK_QUEUE_NATURAL_KEY, inContext);
				assertNotNull(transQueue);

				IWorkShiftMapper workShiftMapper = inContext.getWorkShiftMapper();
				AbstractAction<List<WorkShift>> action = new AbstractReadAction<List<WorkShift>>(inContext) {
					@Override
					protected void run(ActionResult<List<WorkShift>> inResult) {
						inResult.setResultValue(workShiftMapper.getAll());
					}
				};

				ActionResult<List<WorkShift>> actionResult1 = action.execute();
				actionResult1.throwExceptionIfExists();

				List<WorkShift> workShifts = actionResult1.getResultValue();
				if (workShifts != null) {
					for (WorkShift shift : workShifts) {
						if (railPOW.equalsByKey(shift.getOwnerPow())) {

							Date now = new Date();
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.START_TIME, now), inContext);
							DomainModelTestUtil.update(shift, Collections.singletonMap(WorkShiftBizMetafield.DURATION, 3600L), inContext);

							DomainModelTestUtil.update(railQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);
							DomainModelTestUtil.update(transQueue, Collections.singletonMap(WorkQueueBizMetafield.FIRST_RELATED_SHIFT, shift.getKey()), inContext);

							break;
						}
					}
				}

				DomainModelTestUtil.createNewCheZone(inContext);

			}

			/**
			 * Prepares one rail discharge move whose container sits on the chassis.
			 */
			private void prepareMoves(IEcn4Context inContext) {

				// Create the chassis carrying the container
				WorkFlowTestUtil.createNewContainer(inContext, 9998, _chassisNaturalKey1, "PARK2");
				prepareChassis(_chassisNaturalKey1, inContext);

				// Update first container
				Map<MetafieldId, Object> containerValues = new HashMap<MetafieldId, Object>();
				containerValues.put(ContainerArgoBizMetafield.CHASSIS, _chassisNaturalKey1.value());
				DomainModelTestUtil.update(_containerNaturalKey1, containerValues, inContext);
				// The container is placed on the car slot MYCAR1.1B2 while it is still tied to the
				// chassis.
				DomainModelTestUtil.updateContainerPosition(_containerNaturalKey1, "MYCAR1.1B2", inContext);

				// Migrate workflow to RDSC and make queue the rail queue so it gets picked up for our Rail crane.
				WorkInstruction wi1 = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi1);

				Map<MetafieldId, Object> wiValues2 = new HashMap<>();
				wiValues2.put(WorkInstructionBizMetafield.CONTAINER_GKEY, 10193971L);
				wiValues2.put(WorkInstructionBizMetafield.CONTAINER_PKEY, -1685310686L);
				wiValues2.put(WorkInstructionBizMetafield.MOVE_NUMBER, (double) 2);
				wiValues2.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
				wiValues2.put(WorkInstructionBizMetafield.LOC_TYPE, 'R');
				// The move kind is RDSC by enum name, with LOC_TYPE 'R' and move number 2. WI1
				// then goes onto the rail queue.
				wiValues2.put(WorkInstructionBizMetafield.MOVE_KIND, WorkInstructionMoveKind.RDSC.name());
				DomainModelTestUtil.update(_workInstructionKeyHolder1, wiValues2, inContext);

				WorkQueue railQueue = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkQueue.class, -1928189951L, inContext);
				assertNotNull(railQueue);

				assertNotNull(wi1);
				DomainModelTestUtil.update(wi1, Collections.singletonMap(WorkInstructionBizMetafield.QUEUE_REFERENCE, railQueue.getKey()), inContext);

				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

			}

			/**
			 * Prompt the operator to attach the chassis.
			 */
			private void assertReceiveJobOn724RequiringChassisFetch(IEcn4Context inContext) throws Exception {

				assertFormAfterDispatchXpath(
						CHE_724_NK,
						Arrays.asList(_workInstructionKeyHolder1),
						"/message[@formId='FORM_TRUCK_FETCH_TRAILER']"
						, inContext);
				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				// Dispatch for the rail discharge gives TO_RAIL_TO_COLLECT_CNTR, not the row
				// status used by the yard cases.
				assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Operator answers prompt and ack chassis fetch.
			 */
			private void assert724AcknowledgesPullingChassis(IEcn4Context inContext) throws Exception {
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_FETCH_TRAILER' MSID='8'>" +
								"  <che CHID='724' action='U'>" +
								"    <position PPOS='303A' CHASSIS='CHZ00000001'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_TO_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());

			}

			/**
			 * Click assist to drive to chassis landing spot in yard.
			 */
			private void assertDriveEmptyToRow(@NotNull IEcn4Context inContext) throws Exception {
				// Drives to 303A01. The status stays TO_RAIL_TO_COLLECT_CNTR after this drive,
				// where the other tests expect AT_ROW_TO_COLLECT_CNTR.
				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_TO_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='B'>" +
								"    <position PPOS='303A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_EMPTY_AT_ORIGIN']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.TO_RAIL_TO_COLLECT_CNTR, che.getCheECState().getJobStepStateEnum());
			}


			/**
			 * Parking the bare chassis in the transfer zone should make the truck idle and mark the WI for
			 * auto CHE fetch.
			 *
			 * @param inContext is a context
			 * @throws Exception is thrown in case of error
			 */
			private void assertParkBareChassisAtSpot(IEcn4Context inContext) throws Exception {
				// The WI is checked as unmarked right before the Park, so the later true value
				// comes from the park.
				validateAutoCheFetch(_workInstructionKeyHolder1, false, inContext);

				String inputMsg =
						"<message type='2630' formId='FORM_TRUCK_EMPTY_AT_ORIGIN' MSID='8'>" +
								"  <che CHID='724' action='Park'>" +
								"      <position PPOS='303A01'/>" +
								"  </che>" +
								"</message>";
				assertMessageRequestResponseXPath(
						inputMsg,
						"/message[@formId='FORM_TRUCK_IDLE']", inContext);

				Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(CHE_724_NK, inContext);
				assertNotNull(che);
				assertEquals(JobStepStatus.IDLE, che.getCheECState().getJobStepStateEnum());

				WorkInstruction wi = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, _workInstructionKeyHolder1.getKey(), inContext);
				assertNotNull(wi);
				validateAutoCheFetch(_workInstructionKeyHolder1, true, inContext);
				WorkExecution we = wi.getWorkExecution();
				assertEquals(we.getMoveStageEnum(), WorkExecutionMoveStage.PLANNED);

			}

		};
		cacheTemplate.initAndExecute();
	}

	// Sends a type-2632 FORM_LOGIN with AVAL 'L', LOGN 1234 and pool UNASSIGNED. The CHID is built
	// by string concatenation of the natural key. Only a non-null reply document is asserted, not
	// its form.
	private void loginEquipment(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		String inputMsg =
				"<message type='2632' formId='FORM_LOGIN' MSID='8'>" +
						"  <che CHID='" + inEqid + "'>" +
						"    <user AVAL='L' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Does nothing beyond loginEquipment; the RMG login sends the same message as the truck login.
	private void loginRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
		loginEquipment(inCheId, inContext);
	}

	// Sets _cheKind and _cheOperatingMode to the TRUCK ordinals, as longs, before login. The field
	// names are strings, so the compiler does not check them, and the ordinals depend on enum
	// constant order.
	private void prepareAndLoginTruckNoAttachedChassis(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
		assertNotNull(che);
		Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
		Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
		loginEquipment(inEqid, inContext);

		// The follow-up FORM_TRUCK_UNAVAILABLE with AVAL 'A' makes the truck available. TRAL 'N'
		// here is the only difference from the attached-chassis helper below.
		String inputMsg =
				"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='N'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Identical to prepareAndLoginTruckNoAttachedChassis except for TRAL='Y'. That value is why
	// the tests using it skip the trailer-fetch step.
	private void prepareAndLoginTruckAttachedChassis(@NotNull CheNaturalKey inEqid, @NotNull IEcn4Context inContext) {
		Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inEqid, inContext);
		assertNotNull(che);
		Ecn4Util.setValue(che, "_cheKind", (long) CheKind.TRUCK.ordinal());
		Ecn4Util.setValue(che, "_cheOperatingMode", (long) CheOperatingMode.TRUCK.ordinal());
		loginEquipment(inEqid, inContext);

		String inputMsg =
				"<message type='2632' formId='FORM_TRUCK_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inEqid + "' TRAL='Y'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	/**
	 * Login and become available followed by a job list request.
	 *
	 * @param inRmgNaturalKey is a RMG CHE id
	 * @param inContext       is an IEcn4Context
	 * @throws Exception thrown in case of error
	 */
	private void prepareAndLoginRMG(@NotNull CheNaturalKey inRmgNaturalKey, @NotNull IEcn4Context inContext)
			throws Exception {
		// Sets the RMG kind and REQUIRE_HANDLER mode, clears _powRef and sets _pow to 0L, then
		// logs in, becomes available and requests the job list, in that order. 720 is also
		// CHE_NATURAL_KEY, so in the rail-laden test these writes follow the POW link set in
		// prepareData.
		Che liftChe = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inRmgNaturalKey, inContext);
		assertNotNull(liftChe);

		// Set che kind and operating mode
		Ecn4Util.setValue(liftChe, "_cheKind", (long) CheKind.RMG.ordinal());
		Ecn4Util.setValue(liftChe, "_cheOperatingMode", (long) CheOperatingMode.REQUIRE_HANDLER.ordinal());
		Ecn4Util.setValue(liftChe, "_powRef", null);
		Ecn4Util.setValue(liftChe, "_pow", 0L);

		loginRMG(inRmgNaturalKey, inContext);

		becomeAvailableRMG(inRmgNaturalKey, inContext);

		joblistRMG(inRmgNaturalKey, inContext);
	}

	// Sends FORM_UNAVAILABLE with AVAL 'A' for the given CHE and asserts only that a reply
	// document comes back.
	private void becomeAvailableRMG(@NotNull CheNaturalKey inCheId, @NotNull IEcn4Context inContext) {
		String inputMsg =
				"<message type='2632' formId='FORM_UNAVAILABLE' MSID='8'>" +
						"  <che CHID='" + inCheId + "'>" +
						"    <user AVAL='A' PGRM='CHE' LOGN='1234'>" +
						"      <pool name='UNASSIGNED'/>" +
						"    </user>" +
						"  </che>" +
						"</message>";
		Document outputMessage = sendRequest(inputMsg, inContext);
		assertNotNull(outputMessage);
	}

	// Sends a type-2724 FORM_IDLE message with an empty joblist element. Unlike the other login
	// steps, it asserts the reply form, which must be FORM_JOB_LIST.
	private void joblistRMG(@NotNull CheNaturalKey inCheID, @NotNull IEcn4Context inContext) throws Exception {
		String inputMsg =
				"<message type='2724' formId='FORM_IDLE' MSID='8'>" +
						"  <che CHID='" + inCheID + "'>" +
						"    <joblist/>" +
						"  </che>" +
						"</message>";
		assertMessageRequestResponseXPath(
				inputMsg,
				"/message[@formId='FORM_JOB_LIST']", inContext);
	}

	// Sets equipment type 40CZ and Q_EQUIPMENT_TYPE 'C' in two updates, then asserts isChassis()
	// on the object fetched beforehand. Used both for CHZ00000001 and for TEST0000003.
	private void prepareChassis(@NotNull ContainerNaturalKey inNaturalKey, IEcn4Context inContext) {
		Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inNaturalKey, inContext);
		assertNotNull(container);
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.EQUIPMENT_TYPE, "40CZ"), inContext);
		DomainModelTestUtil.update(container, Collections.singletonMap(ContainerArgoBizMetafield.Q_EQUIPMENT_TYPE, 'C'), inContext);
		assertTrue(container.isChassis());
	}

	/**
	 * Generates a rail car and adds it to the cache.
	 *
	 * @param inContext is an IEcn4Context
	 */
	private void createRailCar(IEcn4Context inContext) {
		// Gets the Car bundle and uses its factory to turn a value map into an XpsObject, and that
		// into a domain object, with a new task queue. It then adds the object to the cache inside
		// a write action.
		IBundle<Car> carIBundle = inContext.getBundleManager().getBundleByDomainObjectClass(Car.class);
		assertNotNull(carIBundle);

		IDomainObjectFactory<Car> carFactory = carIBundle.getFactory();

		Map<MetafieldId, Object> values = new HashMap<MetafieldId, Object>();
		// The car gets gkey and pkey -5001, version 0, and MYCAR1 as both entity name and car id.
		// MYCAR1 is the name that the WI slots MYCAR1.1B1 and MYCAR1.1B2 refer to.
		values.put(XpsObjectSharedBizMetafield.G_KEY, -5001L);
		values.put(XpsObjectSharedBizMetafield.P_KEY, -5001L);
		values.put(XpsObjectSharedBizMetafield.TABLE_ID, 6L);
		values.put(XpsObjectSharedBizMetafield.ENTITY_NAME, "MYCAR1");
		values.put(XpsObjectSharedBizMetafield.OBJECT_VERSION, 0L);

		values.put(CarBizMetafield.IN_TRAIN, "MYTRAIN1");
		values.put(CarBizMetafield.CAR_ID, "MYCAR1");
		values.put(CarBizMetafield.SLOT, "1");
		values.put(CarBizMetafield.SLOT, "2");
		values.put(CarBizMetafield.TRACK, "4");
		values.put(CarBizMetafield.DIRECTION_FLIPPED, Boolean.TRUE);

		XpsObject xpsCar = carFactory.createXpsObject(values);
		ITaskQueue taskQueue = new TaskQueue(inContext);
		// Declared final so the anonymous write action below can capture it for the mapper add.
		final Car domainObject = carFactory.createDomainObject(xpsCar, taskQueue);

		// The task queue is processed before the write action runs, so queued work from creating
		// the domain object is handled before the car is added with Updater.CACHE.
		taskQueue.process();
		AbstractAction<Void> testAction = new AbstractWriteAction<Void>(inContext) {
			@Override
			protected void run(@NotNull ActionResult<Void> inResult) {
				carIBundle.getMapper(inContext).add(domainObject, Updater.CACHE);
			}
		};

		ActionResult<Void> actionResult = testAction.execute();
		// Rethrows any error raised inside run, so a failed cache add fails the test at this
		// point.
		actionResult.throwExceptionIfExists();

		assertNotNull(xpsCar);
	}

	// Adds an association record that pairs a stack block with a transfer-zone block in the yard
	// model's TZ association manager. The tests pair M27 with L27, or AF with AG.
	private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
		IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
		// Uses the Java assert keyword, which is evaluated only when the JVM runs with assertions
		// enabled.
		assert yardModel != null;
		IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
		XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
		tzAssocManager.addRecord(xpsTransferZoneAssociation);
	}

	// Fetches the WI again by key on each call, so it sees the current state, and asserts that
	// isMarkedForAutoCheFetch() equals the expected value. Example: expecting true but reading
	// false gives "For <toLogString> expected autocheFetch true but was false".
	private void validateAutoCheFetch(IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder1, boolean inRequiredvalue, IEcn4Context inContext) {
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder1.getKey(), inContext);
		assertNotNull(workInstruction);
		boolean autoCheFetch = workInstruction.isMarkedForAutoCheFetch();
		assertEquals(String.format("For %s expected autocheFetch %s but was %s", workInstruction.toLogString(), (inRequiredvalue ? "true" : "false"), (autoCheFetch ? "true" : "false")), inRequiredvalue, autoCheFetch);
	}

	// The truck keys are 724 (used for every message) and 725 (logged in, but never messaged). 720
	// is the RMG.
	private final CheNaturalKey _cheTruckNaturalKey = CheNaturalKey.get("724");
	private final CheNaturalKey _cheTruckNaturalKey1 = CheNaturalKey.get("725");
	private final CheNaturalKey _cheRMGNaturalKey = CheNaturalKey.get("720");
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	private final ContainerNaturalKey _containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");
	private final ContainerNaturalKey _containerNaturalKey3 = ContainerNaturalKey.get("TEST0000003");
	// The chassis is keyed as a ContainerNaturalKey because it is handled as a container record
	// and typed as a chassis by prepareChassis.
	private final ContainerNaturalKey _chassisNaturalKey1 = ContainerNaturalKey.get("CHZ00000001");
	// WI1 and WI2 are existing WIs fetched by fixed keys. Every test edits them in its prepareData
	// before dispatch.
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
	private final IKeyHolder<WorkInstruction> _workInstructionKeyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
	private final IKeyHolder<WorkInstruction> _transferWorkInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-999999L); // key for new WI
	// The pool and the POW share the natural key K32. The rail setups link the crane, the pool and
	// the POW to each other.
	private static final PoolNaturalKey POOL_NATURAL_KEY = PoolNaturalKey.get("K32");
	private static final PointOfWorkNaturalKey POINT_OF_WORK_NATURAL_KEY = PointOfWorkNaturalKey.get("K32");
	private static final WorkQueueNaturalKey WORK_QUEUE_NATURAL_KEY = WorkQueueNaturalKey.get("yard-Admin");
	// Has the same value, 720, as _cheRMGNaturalKey, so the rail crane and the RMG are the same
	// CHE record.
	private static final CheNaturalKey CHE_NATURAL_KEY = CheNaturalKey.get("720");
}
