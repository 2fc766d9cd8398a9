/*
 * Drives the crane notifier end to end against a database by playing the crane's side: tests write
 * rows into the status and asc_command_queue tables, then check the asc_transport_orders rows, the
 * work execution's move stage and the EC events the domain model records. Each test body runs in a
 * CacheTemplate subclass whose execute receives the booted context, and initAndExecute starts it.
 * The flow tests start alike: prepareData, stage the container move, put crane ASC051 into AUTO,
 * dispatch, and wait for an ENTERED order with TO_GKEY 0. They then differ in whether status steps
 * lead to an abort code, a cancel from the domain side or a fault. assertEcEvent holds the event
 * fields these flows share and fits only the first dispatch of container TEST0000001.
 */
package com.talbero.ecn4.esb.dbintf;

import com.talbero.ecn4.BaseAscTestCase;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractReadAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.dbintf.api.IAscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscPosition;
import com.talbero.ecn4.esb.dbintf.impl.AscUtil;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheMovePurpose;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheResetStyle;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.Dispatcher;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.EcEvent;
import com.talbero.ecn4.model.impl.EcEventSubType;
import com.talbero.ecn4.model.impl.EcEventType;
import com.talbero.ecn4.model.impl.EcOperations;
import com.talbero.ecn4.model.impl.NominalLength;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkExecution;
import com.talbero.ecn4.model.impl.WorkExecutionMoveStage;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.EcEventDomainModelListener;
import com.talbero.ecn4.xmlrdt.impl.WorkFlowTestUtil;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.yardmodel.api.IXpsTransferZoneAssociationManager;
import com.talbero.xpscache.yardmodel.api.IXpsYardModel;
import com.talbero.xpscache.yardmodel.impl.XpsTransferZoneAssociation;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * TestNG applies the class-level group to the public test methods. Each flow relies on the key
 * fields at the bottom of the class and on the table and crane names written in its SQL, so those
 * values must change together.
 */
@Test(groups = "dbintf_functional_flows")
public class AscNotifierSaTestSuite extends BaseAscTestCase {

	/**
	 * Checks the mapping in both directions between the crane's split position fields and the
	 * single slot string. No prepareData call is needed because no move is staged here.
	 */
	@Test
	public void testAscPosition() {
		// The configuration picks the database setup the template boots. Flow tests choose between
		// DPWA_LOCAL_DBINTF and DPWA_LOCAL_DBINTF_EXTN.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) {
				IEcn4Context context = inBootstrap.getContext();
				// The arguments are bay type, block, row, column and tier, and the column comes
				// before the row in the result. Tracing ("RMG", "M27", "35", "F", "A"): block M27,
				// then column F, then row 35, then a dot and tier A, giving "M27F35.A".
				String ascStackPosition = AscPosition.toNavisLocSlot("RMG", "M27", "35", "F", "A", context);
				assertEquals("M27F35.A", ascStackPosition);

				// The same layout holds for another bay type: block W27, column A, row 01 and tier
				// A give W27A01.A.
				String waterSidePosition = AscPosition.toNavisLocSlot("WATERSIDE", "W27", "01", "A", "A", context);
				assertEquals("W27A01.A", waterSidePosition);

				// L27 is the block that prepareData later links to M27. The transfer instruction
				// in the flow tests uses L27A01.A, the slot this call produces.
				String landSidePosition = AscPosition.toNavisLocSlot("LANDSIDE", "L27", "01", "A", "A", context);
				assertEquals("L27A01.A", landSidePosition);

				// This call has the same bay type and slot as the L27 case and changes only the
				// block to Q35. The result is "???" instead of a formatted slot, and the test
				// expects no exception.
				String unKnownPosition = AscPosition.toNavisLocSlot("LANDSIDE", "Q35", "01", "A", "A", context);
				assertEquals("???", unKnownPosition);

				// create parses the slot string back: "M27F35.A" splits into block M27, column F,
				// row 35 and tier A. The bay type comes back as RMG even though the string holds
				// no bay type.
				IAscPosition ascPosition20 = AscPosition.create("M27F35.A", AscUtil.determineBasicLength(NominalLength.NOM20), context);
				assertEquals("M27", ascPosition20.getStackBlock());
				assertEquals("35", ascPosition20.getRow());
				assertEquals("F", ascPosition20.getCol());
				assertEquals("A", ascPosition20.getTier());
				assertEquals("RMG", ascPosition20.getBayType());

				// The basic length derived from a 40-foot nominal length must not change the parse
				// of the same slot.
				IAscPosition ascPosition40 = AscPosition.create("M27F35.A", AscUtil.determineBasicLength(NominalLength.NOM40), context);
				assertEquals("M27", ascPosition40.getStackBlock());
				assertEquals("35", ascPosition40.getRow());
				assertEquals("F", ascPosition40.getCol());
				assertEquals("A", ascPosition40.getTier());
				assertEquals("RMG", ascPosition40.getBayType());

				// The 45-foot case expects the same five fields again, so the parse is independent
				// of each of the three lengths tried.
				IAscPosition ascPosition45 = AscPosition.create("M27F35.A", AscUtil.determineBasicLength(NominalLength.NOM45), context);
				assertEquals("M27", ascPosition45.getStackBlock());
				assertEquals("35", ascPosition45.getRow());
				assertEquals("F", ascPosition45.getCol());
				assertEquals("A", ascPosition45.getTier());
				assertEquals("RMG", ascPosition45.getBayType());
			}
		};
		// Runs the template, which hands the booted context to the execute method above.
		template.initAndExecute();
	}


	//Testing the abort flow: ABORT_01
	@Test
	public void testOrderAbort01() {
		// Tests ABORT_01 while the crane carries the container. The order must go to ABORT_01, one
		// AbortCraneSet event must appear, and the move must stay CARRY_UNDERWAY. A second
		// dispatch of the same instruction is then accepted as a fresh order with gkey 1.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				// prepareData has to run before the move is staged: it links stack block M27 to
				// L27 and clears TRAN_GKEY on the first instruction.
				prepareData(context);
				// Stages TEST0000001 under the first instruction key with the slots M27F35.A and
				// 303A01.A. The later SQL treats block M27, row 35, column F and tier A as the
				// stack slot.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				// Creates the transfer instruction for the same container at L27A01.A. Only this
				// instruction goes to the dispatcher below.
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderAbort01(context);
			}

			private void assertOrderAbort01(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				// The baseline is captured before any crane update because assertEcEvent requires
				// the event timestamp to be strictly after it. Taking it after the abort could
				// reject the event it is meant to accept.
				Date testBaseLineTime = new Date();
				// Looks up the crane by natural key "51". The SQL below addresses the same crane
				// as che_id 'ASC051', and the event checks expect cheName "51".
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				// Puts ASC051's status row into AUTO, WORKING and WAITING FOR INSTRUCTION before
				// dispatch, so the crane is in automatic mode when the order is written.
				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				// Only the transfer instruction goes into the list. The same list is reused
				// unchanged for the redispatch after the abort.
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				// Dispatches with Unknown purpose. The location arguments "L27A01 " and "M27F35 "
				// carry a trailing space as passed.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				// The expected text has the shape of a list of column-to-value maps, one per row,
				// so selecting more columns means extending this string. The first order of the
				// run is expected at TO_GKEY 0.
				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				// Waits, with 10000 as the limit, for the order row to show ENTERED. Every later
				// update refers to gkey 0, so none of them may run before the order exists.
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				// The crane takes the command: queue row 0 becomes WORKING, and ASC051's status
				// row gets to_gkey 0 and cq_gkey 0. Later status updates that select by cq_gkey
				// depend on this link.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// Each following batch advances one sequence status on ASC051, first to LANDED,
				// and stamps UPDATED on both rows.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// pickup_time is set in the same batch as HOISTING CONTAINER. The travel step
				// comes next, and after it the execution must read CARRY_UNDERWAY.
				batchUpdate(new String[]{
								"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'WORKING', " +
										"sequence_status = 'HOISTING CONTAINER', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// This step passes 10 instead of 5 as batchUpdate's numeric argument. The move
				// stage is read once the lookup below completes.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				// The assignment identifier is expected as "dbintf:" followed by the transport
				// order gkey, so order 0 gives dbintf:0.
				String waIdentifier = "dbintf:0";
				// Finds the first WorkAssignment whose identifier equals waIdentifier. The assert
				// inside the read action is what guards a missing match.
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				// Reads the assignment's first instruction and that instruction's work execution
				// inside a read action. run stores the value in the ActionResult, and
				// execute().getResultValue() returns it. The Java assert lines act only when
				// assertions are enabled.
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa != null;
						WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we != null;
				// After travel starts the execution must be CARRY_UNDERWAY. This is the stage the
				// abort is then expected to leave alone.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				// Order 0 now also shows command gkey 0 and reports WORKING.
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=WORKING}]";
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				//ABORT_01 is expected to create an AbortCraneSet event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortCraneSet, inContext);
				// The listener counts EC events of AbortCraneSet that are inserted while it is
				// attached. It is attached just before the abort update, because attaching
				// afterwards could miss the event.
				listener.attach();
				// The abort code goes on command row 0. The status row is picked by cq_gkey 0,
				// which matches only because the earlier step set cq_gkey on ASC051's row.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'ABORT_01', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"WORK_STATUS = 'IDLE', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
						},
						10, LOGGER);
				// The same WorkExecution object is read again without a new lookup, so the check
				// relies on it showing current state. ABORT_01 must neither complete nor reset the
				// move.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum()); //the job is not complete

				//Checking the transport order status
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=ABORT_01}]";
				// The transport order must end with the same ABORT_01 status as the command row.
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				// Expects exactly one AbortCraneSet event, so a second event from repeated
				// handling of the abort fails here.
				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				// Calls the suite's shared event check through the enclosing instance. That check
				// expects assignment dbintf:0, which this event belongs to.
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortCraneSet, testBaseLineTime);

				// Detaching before the redispatch keeps later events out of this listener's count.
				listener.detach();

				//manually dispatching another load again
				//dispatch work instructions
				Dispatcher redispatcher = new Dispatcher(inContext);
				// Redispatches the same transfer instruction after the abort, which must create a
				// new order rather than reuse order 0.
				redispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");
				// The new order is expected at TO_GKEY 1 in state ENTERED, one past the aborted
				// order.
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=1", expectedTransportOrderStatus, 10000);
				// The second cycle links ASC051 to order 1 and command 1 and skips the landing and
				// hoisting steps.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"to_gkey = 1, " +
										"cq_gkey = 1, " +
										"work_status = 'WORKING'," +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// Only the travel status is reported for command 1, and the new execution must
				// reach CARRY_UNDERWAY from that alone.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				// Following the gkey-to-identifier pattern, order 1 gives assignment dbintf:1,
				// created by the redispatch.
				String waIdentifier1 = "dbintf:1";
				WorkAssignment wa1 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier1.equals(inCandidate.getIdentifier());
					}
				}, inContext);

				// Same read-action lookup as for the first assignment, now for the execution
				// behind dbintf:1.
				WorkExecution we1 = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa1 != null;
						WorkInstruction firstWorkInstruction = wa1.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we1 != null;
				// The new execution reaches CARRY_UNDERWAY after only the WORKING and TRAVELING TO
				// DESTINATION updates.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we1.getMoveStageEnum());
			}
		};
		// Starts the template, which runs the whole abort and redispatch flow in execute.
		template.initAndExecute();
	}

	/*
	This test covers a loaded drop to the origin after an abort.
	a. The ASC is switched to manual mode
	b. ABORT_01 is reported, creating an AbortCraneSet event.
	c. Then an uncommanded move is reported; the work execution goes back to planned with bypass set.
	 */
	@Test
	public void testOrderAbort01HalfUncommandedDropToOrigin() {
		// Uses the base configuration. The dispatched instruction here is the staged move itself,
		// not a transfer instruction.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				// Same shared setup as the other flows; the M27 to L27 link is added although no
				// L27 location is dispatched.
				prepareData(context);
				// Only the move instruction is staged and no transfer instruction is created, so
				// the dispatch below uses the first key holder.
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				// Despite its name, this local method drives the manual-mode abort and the
				// uncommanded drop.
				assertOrderAbort01(context);
			}

			private void assertOrderAbort01(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				// Baseline for the AbortCraneSet timestamp check, taken before any crane update.
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				// The list holds the staged move instruction, and its assignment again becomes
				// dbintf:0.
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_workInstructionKeyHolder);
				// Dispatches with Intrastack purpose and "303A01 " and "M27F35 " as the location
				// arguments.
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Intrastack, "303A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				// As in the other flows, the first order must appear as ENTERED at TO_GKEY 0
				// before any status step.
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'WORKING', " +
										"sequence_status = 'HOISTING CONTAINER', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				// Order 0 maps to assignment dbintf:0 here too.
				String waIdentifier = "dbintf:0";
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				// The instruction and the execution are fetched by two separate read actions. The
				// second reads from the instruction the first one captured.
				assert wa != null;
				// The first read action returns the instruction, and the assert inside it catches
				// an assignment without instructions.
				WorkInstruction firstWorkInstruction = new AbstractReadAction<WorkInstruction>(inContext) {
					@Override
					protected void run(ActionResult<WorkInstruction> inResult) {
						WorkInstruction wi = wa.getFirstWorkInstruction(inContext);
						assert wi != null;
						inResult.setResultValue(wi);
						return;
					}
				}.execute().getResultValue();
				assert firstWorkInstruction != null;

				// The execution is taken from the instruction fetched above. This same object is
				// later checked for PLANNED and bypass without a new lookup.
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we != null;
				// Travel has started, so the execution must read CARRY_UNDERWAY before the crane
				// is switched to manual.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=WORKING}]";
				// Once the order reads WORKING, the update that follows sets ASC051 to MANUAL. The
				// abort and the uncommanded move below therefore both arrive in manual mode.
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				//Changing the ASC to Manual Mode
				batchUpdate(new String[]{
								"update status set ONLINE_STATUS='MANUAL', UPDATED=CURRENT_TIMESTAMP where CHE_ID='ASC051'",

						},
						10, LOGGER);


				//ABORT_01 is expected to create an AbortCraneSet event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortCraneSet, inContext);
				// Attached only after the mode change, so the count covers just the abort below.
				listener.attach();
				// The abort code goes on command 0, and the status row is found through the
				// cq_gkey 0 link set earlier.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'ABORT_01', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"WORK_STATUS = 'IDLE', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
						},
						10, LOGGER);
				// Even in manual mode, ABORT_01 leaves the move at CARRY_UNDERWAY.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum()); //the job is not complete

				// One AbortCraneSet event is expected, the same count as in the automatic abort
				// flow.
				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortCraneSet, testBaseLineTime);

				// The next update inserts a new COMPLETE command row with no cq_gkey given and
				// container '-1'. It moves the spreader in block M27 to RMG row 35, column F, tier
				// A, which is M27F35.A, the slot where the container was staged.
				listener.detach();

				//uncommanded move
				batchUpdate(new String[]{
						"insert into asc_command_queue (CQ_STATUS, CHE_ID, CONTAINER_ID, ORIG_BLOCK, ORIG_BAY_TYPE, ORIG_BAY, ORIG_CELL, ORIG_TIER, DEST_BLOCK, " +
								"DEST_BAY_TYPE, DEST_BAY, DEST_CELL, DEST_TIER, UPDATED, CREATED) " +
								"VALUES ('COMPLETE', 'ASC051', '-1', 'M27', 'SPREADER', '0', '0', '0', 'M27', 'RMG', '35', 'F', 'A', CURRENT_TIMESTAMP,CURRENT_TIMESTAMP)"}, 10, LOGGER);


				// The completed drop back to that slot must return the same execution object to
				// PLANNED.
				assertEquals(WorkExecutionMoveStage.PLANNED, we.getMoveStageEnum());
				// The execution must also carry the bypass flag after this reset.
				assertTrue(we.getSetBypass());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testOrderTLSAbort01Variation1() {
		// Same steps and expectations as testOrderAbort01, run under the DPWA_LOCAL_DBINTF_EXTN
		// configuration.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF_EXTN) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);
				// Transfer instruction at L27A01.A, which is dispatched below instead of the
				// staged move.
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderAbort01(context);
			}

			private void assertOrderAbort01(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				// The same list is dispatched again after the abort, so it must still hold only
				// the transfer key holder.
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				// Under this configuration the first order must also start ENTERED at TO_GKEY 0.
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'WORKING', " +
										"sequence_status = 'HOISTING CONTAINER', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				// The assignment lookup uses identifier dbintf:0, which the extended configuration
				// must produce too.
				String waIdentifier = "dbintf:0";
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa != null;
						WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we != null;
				// The four crane steps must again leave the execution at CARRY_UNDERWAY.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=WORKING}]";
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				//ABORT_01 is expected to create an AbortCraneSet event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortCraneSet, inContext);
				// Attached immediately before the ABORT_01 batch so that the count covers only
				// that batch.
				listener.attach();
				// Status is matched by cq_gkey 0, so this must follow the batch that linked ASC051
				// to command 0.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'ABORT_01', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"WORK_STATUS = 'IDLE', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
						},
						10, LOGGER);
				// The move must stay CARRY_UNDERWAY after the abort, as under the base
				// configuration.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum()); //the job is not complete

				//Checking the transport order status
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=ABORT_01}]";
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				// Exactly one AbortCraneSet event, checked by the shared helper against the
				// dbintf:0 fields.
				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortCraneSet, testBaseLineTime);
				listener.detach();

				//manually dispatching another load again
				//dispatch work instructions
				Dispatcher redispatcher = new Dispatcher(inContext);
				// The redispatch reuses the list, and the test expects the next order gkey, 1.
				redispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				// Order 1 must be ENTERED before the status rows are linked to command 1.
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=1", expectedTransportOrderStatus, 10000);
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"to_gkey = 1, " +
										"cq_gkey = 1, " +
										"work_status = 'WORKING'," +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				String waIdentifier1 = "dbintf:1";
				WorkAssignment wa1 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier1.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				// Reads the execution behind dbintf:1 the same way as for the first assignment.
				WorkExecution we1 = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa1 != null;
						WorkInstruction firstWorkInstruction = wa1.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we1 != null;
				// The redispatched execution must reach CARRY_UNDERWAY from the travel step alone.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we1.getMoveStageEnum());
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testOrderTLSAbort01() {
		// Extended configuration with the abort arriving at pickup. pickup_time and ABORT_01 are
		// set together right after LANDED, with no hoisting or travel step for order 0.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF_EXTN) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);
				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderAbort01(context);
			}

			private void assertOrderAbort01(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");


				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// LANDED is the last normal status before the abort in this flow.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);


				//ABORT_01 at pickup is expected to create an AbortCraneSet event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortCraneSet, inContext);
				// Attached before the combined pickup and abort batch, which is the only update
				// that may raise the event.
				listener.attach();
				// The command row gets pickup_time and ABORT_01 in one statement. ASC051 goes IDLE
				// selected by che_id rather than by cq_gkey.
				batchUpdate(new String[]{
								"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, CQ_STATUS = 'ABORT_01',UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'IDLE', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// Unlike the other flows, the assignment and execution are looked up only after
				// the abort.
				String waIdentifier = "dbintf:0";
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa != null;
						WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we != null;
				// Even though the abort came at pickup with no travel step, the execution is
				// expected at CARRY_UNDERWAY.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());


				//Checking the transport order status
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=ABORT_01}]";
				// Order 0 must carry ABORT_01 with both gkeys set.
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				// One AbortCraneSet event is expected for the pickup abort, the same subtype as
				// the abort during travel.
				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortCraneSet, testBaseLineTime);
				listener.detach();

				//manually dispatching another load again
				//dispatch work instructions
				Dispatcher redispatcher = new Dispatcher(inContext);
				// The redispatch after a pickup abort must still give a new order at TO_GKEY 1.
				redispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=1", expectedTransportOrderStatus, 10000);
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"to_gkey = 1, " +
										"cq_gkey = 1, " +
										"work_status = 'WORKING'," +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				String waIdentifier1 = "dbintf:1";
				WorkAssignment wa1 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier1.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				WorkExecution we1 = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa1 != null;
						WorkInstruction firstWorkInstruction = wa1.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we1 != null;
				// The second cycle again ends with the execution at CARRY_UNDERWAY.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we1.getMoveStageEnum());
			}
		};
		template.initAndExecute();
	}


	//Testing the abort flow: ABORT_02
	@Test
	public void testOrderAbort02() {
		// ABORT_02 after LANDED must give one AbortCraneLift event. There is no pickup, travel or
		// redispatch, and the move stage is not checked.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderAbort02(context);
			}

			private void assertOrderAbort02(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// The last normal step before the abort is LANDED, so no pickup_time is ever set
				// on command 0.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);


				//ABORT_02 is expected to create an AbortCraneLift event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortCraneLift, inContext);
				// Listens for AbortCraneLift rather than AbortCraneSet, so only the ABORT_02
				// mapping is counted.
				listener.attach();
				// ASC051's work_status stays WORKING in this abort, and its row is selected by
				// che_id.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'ABORT_02', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);


				//Checking the transport order status
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=ABORT_02}]";
				// Order 0 must take the ABORT_02 code.
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				// The shared check expects type Che_JobAbort with subtype AbortCraneLift and the
				// dbintf:0 fields.
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortCraneLift, testBaseLineTime);

				// Detached at the end; this flow does no redispatch.
				listener.detach();
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testOrderAbort03() {
		// Under the extended configuration, ABORT_03 during travel must give one AbortDoorDir
		// event. The other steps and the redispatch follow testOrderAbort01.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF_EXTN) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderAbort01(context);
			}

			private void assertOrderAbort01(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set pickup_time = CURRENT_TIMESTAMP, " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'WORKING', " +
										"sequence_status = 'HOISTING CONTAINER', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				String waIdentifier = "dbintf:0";
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				WorkExecution we = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa != null;
						WorkInstruction firstWorkInstruction = wa.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we != null;
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum());

				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=WORKING}]";
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				//ABORT_03 is expected to create an AbortDoorDir event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortDoorDir, inContext);
				// Listens for AbortDoorDir, the subtype expected for ABORT_03.
				listener.attach();
				// Same abort batch shape as ABORT_01: the command gets the code and the status row
				// is matched by cq_gkey 0.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'ABORT_03', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"WORK_STATUS = 'IDLE', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
						},
						10, LOGGER);
				// ABORT_03 must leave the move at CARRY_UNDERWAY.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we.getMoveStageEnum()); //the job is not complete

				//Checking the transport order status
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=ABORT_03}]";
				// The transport order must report ABORT_03 for gkeys 0 and 0.
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				// Event type Che_JobAbort with subtype AbortDoorDir is checked together with the
				// shared fixed fields.
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortDoorDir, testBaseLineTime);
				listener.detach();

				//manually dispatching another load again
				//dispatch work instructions
				Dispatcher redispatcher = new Dispatcher(inContext);
				// After the ABORT_03 order, the same transfer instruction is dispatched again and
				// must become order 1.
				redispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=1", expectedTransportOrderStatus, 10000);
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"to_gkey = 1, " +
										"cq_gkey = 1, " +
										"work_status = 'WORKING'," +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 1",
								"update status set " +
										"sequence_status = 'TRAVELING TO DESTINATION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						10, LOGGER);

				String waIdentifier1 = "dbintf:1";
				WorkAssignment wa1 = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier1.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				WorkExecution we1 = new AbstractReadAction<WorkExecution>(inContext) {
					@Override
					protected void run(ActionResult<WorkExecution> inResult) {
						assert wa1 != null;
						WorkInstruction firstWorkInstruction = wa1.getFirstWorkInstruction(inContext);
						assert firstWorkInstruction != null;
						inResult.setResultValue(firstWorkInstruction.getWorkExecution());
						return;
					}
				}.execute().getResultValue();
				assert we1 != null;
				// The redispatched move must reach CARRY_UNDERWAY, as in the ABORT_01 flows.
				assertEquals(WorkExecutionMoveStage.CARRY_UNDERWAY, we1.getMoveStageEnum());
			}
		};
		template.initAndExecute();
	}

	//Testing the abort flow: ABORT_04
	@Test
	public void testOrderAbort04() {
		// ABORT_04 right after LANDED must give one AbortCraneError event. Like ABORT_02 it has no
		// pickup, travel or redispatch.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderAbort04(context);
			}

			private void assertOrderAbort04(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"to_gkey = 0, " +
										"cq_gkey = 0, " +
										"work_status = 'WORKING', " +
										"sequence_status = 'LOWERING TO ORIGIN', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				// Sequence stops at LANDED for command 0 before the abort code arrives.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"sequence_status = 'LANDED', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//ABORT_04 is expected to create an AbortCraneError event.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.AbortCraneError, inContext);
				// Attached just before the ABORT_04 batch, counting only AbortCraneError events.
				listener.attach();
				// The crane keeps work_status WORKING and is selected by che_id, the same shape as
				// the ABORT_02 batch.
				batchUpdate(new String[]{
								"update asc_command_queue set CQ_STATUS = 'ABORT_04', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where cq_gkey = 0",
								"update status set " +
										"work_status = 'WORKING', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);

				//Checking the transport order status
				expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_GKEY=0, CQ_GKEY=0, TO_STATUS=ABORT_04}]";
				// Order 0 must report ABORT_04 with both gkeys set.
				waitForResult("SELECT CONTAINER_ID, TO_GKEY, CQ_GKEY, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				// The event must be Che_JobAbort with subtype AbortCraneError and the fixed
				// dbintf:0 fields.
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.AbortCraneError, testBaseLineTime);

				listener.detach();
			}
		};
		template.initAndExecute();
	}

	//Testing the cancel flow
	@Test
	public void testOrderCancel() {
		// Cancels from the domain side instead of the crane. After the order is ENTERED,
		// cancelWorkAssignment with CANCEL_JOB must raise one CheCancelJob event for dbintf:0.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertOrderCancel(context);
			}

			private void assertOrderCancel(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);

				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);
				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				// Attached before the assignment lookup and the cancel, so the cancel's event is
				// counted.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.CheCancelJob, inContext);
				listener.attach();
				// No crane status steps follow dispatch, so the assignment is still the one
				// created for order 0.
				String waIdentifier = "dbintf:0";
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				// A Java assert; with assertions disabled a missing assignment reaches
				// cancelWorkAssignment as null.
				assert wa != null;

				EcOperations ecOperations = new EcOperations(inContext);
				// CANCEL_JOB is the reset style whose event subtype the listener waits for.
				ecOperations.cancelWorkAssignment(wa, CheResetStyle.CANCEL_JOB);
				// A fixed five-second sleep, not a poll, gives the event time to be written before
				// the count is read. No transport order status is checked after the cancel.
				TimeUnit.SECONDS.sleep(5);

				// Exactly one CheCancelJob event must result from the single cancel call.
				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				AscNotifierSaTestSuite.this.assertEcEvent(insertedEcEvent, EcEventType.Che_JobAbort, EcEventSubType.CheCancelJob, testBaseLineTime);

				listener.detach();
			}
		};
		template.initAndExecute();
	}

	//Testing the fault flow
	@Test
	public void testOrderFault() {
		// A FAULT work status written for the crane after dispatch must raise one CheFault event
		// for dbintf:0 and put the crane OUT_OF_SERVICE.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_DBINTF) {
			@Override
			protected void execute(@NotNull Ecn4Bootstrap inBootstrap) throws Ecn4Exception, InterruptedException {
				IEcn4Context context = inBootstrap.getContext();
				prepareData(context);
				WorkFlowTestUtil.prepareMove(_containerNaturalKey1, "M27F35.A", _workInstructionKeyHolder, "303A01.A", context);

				WorkFlowTestUtil.createWorkInstruction(_containerNaturalKey1, _transferWorkInstructionKeyHolder1, 1, 1.0, "L27A01.A", context);
				assertAscFault(context);
			}

			private void assertAscFault(IEcn4Context inContext) throws InterruptedException, Ecn4Exception {
				Date testBaseLineTime = new Date();
				Che cheAsc = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(_cheASCNaturalKey, inContext);
				assertNotNull(cheAsc);
				// The full name is what updateWorkStatus below takes to address the crane.
				String cheFullName = cheAsc.getFullName();

				assertNotNull(cheAsc);
				batchUpdate(new String[]{
								"update status set online_status = 'AUTO', " +
										"work_status = 'WORKING', " +
										"sequence_status = 'WAITING FOR INSTRUCTION', " +
										"UPDATED = CURRENT_TIMESTAMP" +
										" where che_id = 'ASC051'",
						},
						5, LOGGER);
				//dispatch work instructions
				Dispatcher dispatcher = new Dispatcher(inContext);
				List<IKeyHolder<WorkInstruction>> keyHolders = new ArrayList<>();
				keyHolders.add(_transferWorkInstructionKeyHolder1);
				dispatcher.dispatchWorkInstructions(cheAsc.getNaturalKey(), false, keyHolders, null, CheMovePurpose.Unknown, "L27A01 ", "M27F35 ");

				String expectedTransportOrderStatus = "[{CONTAINER_ID=TEST0000001, TO_STATUS=ENTERED}]";
				waitForResult("SELECT CONTAINER_ID, TO_STATUS FROM asc_transport_orders WHERE TO_GKEY=0", expectedTransportOrderStatus, 10000);

				// Listens for CheFault events only and is attached before the fault is written.
				EcEventDomainModelListener listener = WorkFlowTestUtil.createEcEventDomainModelListener(EcEventSubType.CheFault, inContext);
				listener.attach();
				// The lookup confirms dbintf:0 exists but does not use it later; the event itself
				// must carry that identifier.
				String waIdentifier = "dbintf:0";
				WorkAssignment wa = DomainObjectHandlerTestUtil.getFirstDomainObjectByFilter(WorkAssignment.class, new IDomainObjectFilter<WorkAssignment>() {
					@Override
					public boolean accept(WorkAssignment inCandidate) {
						return waIdentifier.equals(inCandidate.getIdentifier());
					}
				}, inContext);
				assert wa != null;

				// Writes the FAULT status for this crane. No sequence steps happen between
				// dispatch and the fault.
				updateWorkStatus(cheFullName, AscWorkStatus.FAULT.getStatus());

				// A fixed five-second wait before counting, as in the cancel flow.
				TimeUnit.SECONDS.sleep(5);

				assertEquals(1, listener.getEcEventTargetSubTypeCount());
				EcEvent insertedEcEvent = listener.getEcEventLastInsertedObject();
				assertNotNull(insertedEcEvent);
				// Checks only timestamp, description, crane name and assignment here instead of
				// calling assertEcEvent, so unit, pool and work queue are not compared for a
				// fault.
				Date ecEventTimestamp = insertedEcEvent.getTimestamp();
				assertTrue(ecEventTimestamp.after(testBaseLineTime));
				// The description must match the text for Che_JobAbort with subtype CheFault.
				assertEquals(EcEventSubType.getStringByTypeSubType(EcEventType.Che_JobAbort, EcEventSubType.CheFault), insertedEcEvent.getTypeDescription());
				// Crane name "51" as in the natural key, although the status rows use ASC051.
				assertEquals("51", insertedEcEvent.getCheName());
				assertEquals("dbintf:0", insertedEcEvent.getWorkAssignmentId());

				// The assignment gkey is read as a long and must be 0, matching order 0.
				long waGkey = insertedEcEvent.getWorkAssignmentGkey();
				assertEquals(0L, waGkey);

				listener.detach();

				// cheAsc was read at the start of the method and is expected to reflect the fault
				// as OUT_OF_SERVICE in its EC state.
				assertEquals(CheStatus.OUT_OF_SERVICE, cheAsc.getCheECState().getCheStatusEnum());
			}
		};
		template.initAndExecute();
	}

	/**
	 * Checks an EC event against the given type and subtype and against fields fixed by this
	 * suite's data: crane "51", container TEST0000001, empty operator name, UNASSIGNED pool and
	 * POW, work queue yard-Admin, move kind YARD, zero travel, no twin, and assignment dbintf:0
	 * with gkey 0. Only events tied to the first dispatch can pass.
	 */
	private void assertEcEvent(@NotNull EcEvent inEcEvent, @NotNull EcEventType inEcEventType, @NotNull EcEventSubType inEcEventSubType, @NotNull Date inBaseLineTime) {
		Date ecEventTimestamp = inEcEvent.getTimestamp();
		long travelDistance = inEcEvent.getTravelDistance();
		// The expected description is derived from the type and subtype pair, so it follows any
		// change to their text.
		String typeDescription = EcEventSubType.getStringByTypeSubType(inEcEventType, inEcEventSubType);

		// Type and subtype are stored on the event as ordinals. A null ordinal leaves the enum
		// null, and the assertNotNull below then fails before any comparison.
		EcEventType type = null;
		EcEventSubType subType = null;
		Long ordinalEventType = inEcEvent.getType();
		if (ordinalEventType != null) {
			type = EcEventType.getEcEventTypeByOrdinal(ordinalEventType);
		}
		// The subtype is converted the same way as the type, through its own ordinal lookup.
		Long ordinalEventSubType = inEcEvent.getSubType();
		if (ordinalEventSubType != null) {
			subType = EcEventSubType.getEcEventSubTypeByOrdinal(ordinalEventSubType);
		}
		assertNotNull(type);
		assertEquals(inEcEventType, type);
		assertNotNull(subType);
		assertEquals(inEcEventSubType, subType);
		// Date.after is strict, so an event stamped in the same millisecond as the baseline fails.
		assertTrue(ecEventTimestamp.after(inBaseLineTime));
		assertEquals(typeDescription, inEcEvent.getTypeDescription());
		// The name is the natural key "51", matching the crane looked up in each flow.
		assertEquals("51", inEcEvent.getCheName());
		// The operator name must be the empty string and the from and to crane names null, since
		// no operator or crane transfer is involved.
		assertEquals("", inEcEvent.getOperatorName());
		assertNull(inEcEvent.getFromCheIdName());
		assertNull(inEcEvent.getToCheIdName());
		assertEquals("TEST0000001", inEcEvent.getUnitIdName());
		assertEquals("UNASSIGNED", inEcEvent.getPoolName());
		assertEquals("UNASSIGNED", inEcEvent.getPowName());
		assertEquals("yard-Admin", inEcEvent.getWorkQueue());
		assertEquals("YARD", inEcEvent.getMoveKind());
		assertEquals(0L, travelDistance);
		assertFalse(inEcEvent.getIsTwinMove());
		// Fixed to dbintf:0 and gkey 0, so a call for an event from the redispatched order 1 would
		// fail.
		assertEquals("dbintf:0", inEcEvent.getWorkAssignmentId());

		long waGkey = inEcEvent.getWorkAssignmentGkey();
		assertEquals(0L, waGkey);
	}

	/**
	 * Adds a record linking a stack block to a transfer-zone block in the yard model's association
	 * manager.
	 */
	private void setTransferZoneAssociation(@NotNull String inStackBlock, @NotNull String inTZBlock, @NotNull IEcn4Context inContext) {
		IXpsYardModel yardModel = DomainObjectHandlerTestUtil.getYardModel(inContext);
		// The yard model comes from the context and must be present before the manager is read.
		assert yardModel != null;
		IXpsTransferZoneAssociationManager tzAssocManager = yardModel.getTZAssociationManager();
		XpsTransferZoneAssociation xpsTransferZoneAssociation = new XpsTransferZoneAssociation(inStackBlock, inTZBlock);
		// prepareData calls this once per test, so each run adds one M27 to L27 record.
		tzAssocManager.addRecord(xpsTransferZoneAssociation);
	}

	/**
	 * Shared setup that each flow test runs inside its template's execute, before any move is
	 * staged.
	 */
	private void prepareData(@NotNull IEcn4Context inContext) {
		// Stores the handler from AscDbTestHelper in the _db field the class inherits. It is set
		// again at the start of each flow test.
		_db = AscDbTestHelper.getDbHandler();

		// Links stack block M27 of slot M27F35.A with block L27 of the transfer location L27A01.A.
		setTransferZoneAssociation("M27", "L27", inContext);

		// TRAN_GKEY is mapped to null, and HashMap accepts the null value. Applying the map clears
		// that field on the first instruction before prepareMove uses it.
		Map<MetafieldId, Object> wiValues1 = new HashMap<>();
		wiValues1.put(WorkInstructionBizMetafield.TRAN_GKEY, null);
		// Updates the instruction behind _workInstructionKeyHolder with the map above, within the
		// given context.
		DomainModelTestUtil.update(_workInstructionKeyHolder, wiValues1, inContext);
	}

	/**
	 * Passed to each batchUpdate call in the suite.
	 */
	private static final Logger LOGGER = Logger.getLogger(AscNotifierSaTestSuite.class);

	/**
	 * Crane natural key "51". The SQL addresses the same crane as che_id 'ASC051', and
	 * assertEcEvent expects cheName "51".
	 */
	private final CheNaturalKey _cheASCNaturalKey = CheNaturalKey.get("51");
	/**
	 * Container staged in each flow test. Its id appears in the expected transport order text and
	 * in assertEcEvent.
	 */
	private final ContainerNaturalKey _containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
	/**
	 * Key holder of the first instruction, which prepareData updates and prepareMove stages. The
	 * uncommanded-drop flow dispatches it directly.
	 */
	private final WorkInstructionKeyHolder _workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
	/**
	 * Key holder for the transfer instruction that createWorkInstruction builds and that most flow
	 * tests dispatch and redispatch.
	 */
	private final IKeyHolder<WorkInstruction> _transferWorkInstructionKeyHolder1 = WorkInstructionKeyHolder.get(-999999L);
}
