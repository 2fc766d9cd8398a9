/*
 * Drives AemsOrderProcessor through order submission for work assignments on a Che, and checks the
 * resulting work assignment status, its error text and which named task groups the scheduler
 * reports as active. Each test runs inside a CacheTemplate built on a TestConfiguration. The
 * validation tests replace the ICheOperationsFactory with one whose ascOrder refuses or throws.
 * The other tests use the processor and LocalTosAemsOperations wired by AemsManager under
 * DPWA_LOCAL_AEMS, and steer the CHE through setExceptionalStateTransition and setAscStatus.
 * Outcomes are observed by polling task IDs with Ecn4Util.waitForEvent and by waiting on work
 * assignment status changes with an Ecn4DomainObjectAttributeGate.
 */
package com.talbero.ecn4.esb.aems;

import com.google.common.collect.ImmutableList;
import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestBootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.LoggingSuppressor;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.esb.api.ICheOperations;
import com.talbero.ecn4.esb.api.ICheOperationsFactory;
import com.talbero.ecn4.esb.api.IOrderProcessor;
import com.talbero.ecn4.mapper.api.IDomainObjectFilter;
import com.talbero.ecn4.memory.api.IKeyHolder;
import com.talbero.ecn4.memory.api.WorkInstructionKeyHolder;
import com.talbero.ecn4.model.api.IDomainObject;
import com.talbero.ecn4.model.impl.Che;
import com.talbero.ecn4.model.impl.CheKind;
import com.talbero.ecn4.model.impl.CheNaturalKey;
import com.talbero.ecn4.model.impl.CheStatus;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerNaturalKey;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.DomainModelTestUtil;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.WorkAssignment;
import com.talbero.ecn4.model.impl.WorkAssignmentStatus;
import com.talbero.ecn4.model.impl.WorkInstruction;
import com.talbero.ecn4.util.Ecn4DomainObjectAttributeGate;
import com.talbero.ecn4.util.Ecn4Util;
import com.talbero.ecn4.util.IEventCheck;
import com.talbero.framework.metafields.MetafieldId;
import com.talbero.xpscache.CheECStateBizMetafield;
import com.talbero.xpscache.WorkInstructionBizMetafield;
import com.talbero.xpscache.util.CacheHelper;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import nl.obbedor.aems.types.Wstype_Order;
import nl.obbedor.aems.types.Wstype_Result;
import nl.obbedor.aems.types.Wstype_TEAscOperationalStatus;
import nl.obbedor.aems.types.Wstype_TECraneStatus;
import nl.obbedor.aems.types.Wstype_TEOrderStatus;
import nl.obbedor.aems.types.Wstype_TETechnicalStatus;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.testng.annotations.Test;

@Test(groups = "core")
public class AemsAscNotifierSaTestSuite extends Ecn4TestCase {

	/**
	 * Both validation scenarios run in one DEFAULT-configuration template and share its context.
	 * Each one fetches the first Che and overwrites its kind, so the non-ASC scenario has to run
	 * second: it resets the kind to STRAD after the ASC scenario has used it.
	 */
	@Test
	public void testOrderValidation() {

		// The anonymous template only supplies execute; initAndExecute at the end of the method
		// creates the bootstrap and passes it in.
		final CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				assertOrderRejectedByAsc(inBootstrap);
				assertOrderForNonAsc(inBootstrap);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Forces the first Che to be an ASC and builds a processor whose operations refuse every
	 * order. It submits twice, once with the CHE status WORKING and once with UNAVAILABLE. Both
	 * submissions must throw Ecn4Exception and leave the work assignment REJECTED with the same
	 * error text. They differ only in whether a recovery task is started.
	 */
	private void assertOrderRejectedByAsc(final Ecn4Bootstrap inBootstrap) {
		final AemsOrderProcessor ascNotifier;
		final IEcn4Context context = inBootstrap.getContext();

		Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
		// The kind is written as the enum ordinal boxed as a long into the field named _cheKind,
		// and the assert reads it back through getCheKindEnum to confirm the write took effect.
		Ecn4Util.setValue(che, "_cheKind", (long) CheKind.ASC.ordinal());
		assertEquals(CheKind.ASC, che.getCheKindEnum());
		WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(WorkInstruction.class,
				context);

		/*
		 * Substitute the object that handles communication with the "local
		 * TOS" in order to simulate rejections.
		 *
		 */
		ascNotifier = new AemsOrderProcessor(context, new ICheOperationsFactory() {
			@Override
			@NotNull
			public ICheOperations create() {
				// Each create() returns a new operations object that overrides only ascOrder, so
				// every order sent through this processor gets the same refusal.
				return new LocalTosAemsOperations() {
					@Override
					public Wstype_Result ascOrder(Wstype_Order inOrder) {
						// Fixed refusal. The two numbers and the text come back in the work
						// assignment error details as "Error 5.99: Order refused", which is
						// asserted below.
						return new Wstype_Result(5, 99, "Order refused");
					}
				};
			}
		}, -1L, -1);


		/*
		 * While ASC is online, an attempt to order an ASC to fetch a container
		 * will lead to a rejection of the according WA.
		 *
		 */
		Map<MetafieldId, ?> updateValue = Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS,
				(long) CheStatus.WORKING.ordinal());
		// The status is stored as the ordinal of WORKING. In this state a refusal is expected to
		// reject the work assignment without starting any task.
		DomainModelTestUtil.update(che.getCheECState(), updateValue, context);

		// Each scenario needs its own work assignment, because the first one is left REJECTED and
		// every submission first asserts INITIAL.
		final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(),
				workInstruction.getKeyHolder(), context);

		// The body runs only when initAndExecute is called after this declaration, so the
		// assertions on status and task counts happen at that call.
		final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(AemsOrderProcessor.class) {

			@Override
			protected void execute() {
				try {
					assertEquals(WorkAssignmentStatus.INITIAL, workAssignment.getStatusEnum());

					ascNotifier.submitJob(workAssignment);
					// Reached only if submitJob returns normally. The expected path is the
					// Ecn4Exception handled in the catch block.
					fail("Submission of job should have failed due to rejection of order by the local AEMS implementation");
				} catch (Ecn4Exception ex) {
					assertEquals("A rejected order while ASC is ONLINE should be rejected",
							WorkAssignmentStatus.REJECTED, workAssignment.getStatusEnum());
					// The error details combine the result's two numbers and its text: 5 and 99
					// with "Order refused" give "Error 5.99: Order refused".
					assertEquals("Error 5.99: Order refused", workAssignment.getErrorDetails());

					// make sure that no thread for order progress or recovery
					// was started
					assertEquals("No order progress thread should have been started", 0, ascNotifier.getTaskScheduler()
							.getActiveTaskIds("AEMS ASC Notifier").size());
					assertEquals("No order recovery thread should have been started", 0, ascNotifier.getTaskScheduler()
							.getActiveTaskIds("AEMS ASC Notifier Recovery").size());
				}
			}
		};
		loggingSuppressor.initAndExecute();

		/*
		 * While ASC is offline, an attempt to order an ASC to fetch a container
		 * will lead to the attempt to order this ASC resulting in a recovery
		 * task being started.
		 *
		 */
		updateValue = Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS,
				(long) CheStatus.UNAVAILABLE.ordinal());
		// The same Che is switched to UNAVAILABLE. The refusal stays the same, but the expected
		// task counts change for the second submission.
		DomainModelTestUtil.update(che.getCheECState(), updateValue, context);

		// A fresh work assignment for the same Che and work instruction, so the INITIAL check
		// inside the suppressor holds again.
		final WorkAssignment workAssignment1 = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(),
				workInstruction.getKeyHolder(), context);

		final LoggingSuppressor loggingSuppressor1 = new LoggingSuppressor(AemsOrderProcessor.class) {

			@Override
			protected void execute() {
				try {
					assertEquals(WorkAssignmentStatus.INITIAL, workAssignment1.getStatusEnum());

					ascNotifier.submitJob(workAssignment1);
					fail("Submission of job should have failed due to rejection of order by the local AEMS implementation");
				} catch (Ecn4Exception ex) {
					// Even though the CHE is unavailable, the expected status is REJECTED, the
					// same as in the WORKING case.
					assertEquals("A rejected order while ASC is OFFLINE should be pending rejected",
							WorkAssignmentStatus.REJECTED, workAssignment1.getStatusEnum());
					assertEquals("Error 5.99: Order refused", workAssignment1.getErrorDetails());

					// make sure that no thread for order progress was started,
					// but one for recovery
					assertEquals("No order progress thread should have been started", 0, ascNotifier.getTaskScheduler()
							.getActiveTaskIds("AEMS ASC Notifier").size());
					// The count is read right after submitJob throws, so the recovery task must
					// still be active after the failed submission.
					assertEquals("One order recovery thread should have been started", 1, ascNotifier.getTaskScheduler()
							.getActiveTaskIds("AEMS ASC Notifier Recovery").size());
				}
			}
		};
		loggingSuppressor1.initAndExecute();
	}

	/**
	 * Checks that a Che whose kind is not ASC is rejected before any order reaches the operations.
	 * Here ascOrder throws IllegalStateException, so only a rejection during data preparation lets
	 * the test reach its Ecn4Exception handler.
	 */
	private void assertOrderForNonAsc(final Ecn4Bootstrap inBootstrap) {
		final IEcn4Context context = inBootstrap.getContext();

		// The kind change and the creation of the work assignment run inside an
		// AbstractWriteAction. The new work assignment is handed back through ActionResult.
		final AbstractAction<WorkAssignment> action = new AbstractWriteAction<WorkAssignment>(context) {

			@Override
			protected void run(final ActionResult<WorkAssignment> inResult) {
				Che che = DomainObjectHandlerTestUtil.getFirstDomainObject(Che.class, context);
				// Overwrites the ASC kind that the previous scenario set on the same first Che.
				Ecn4Util.setValue(che, "_cheKind", (long) CheKind.STRAD.ordinal());
				assertEquals(CheKind.STRAD, che.getCheKindEnum());
				WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getFirstDomainObject(
						WorkInstruction.class, context);
				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(),
						ImmutableList.of(workInstruction.getKeyHolder()), context);

				inResult.setResultValue(workAssignment);
			}
		};
		final ActionResult<WorkAssignment> actionResult = action.execute();
		// Any exception recorded during run is rethrown here, before the result is read, so a
		// setup failure surfaces at this point rather than as a null work assignment.
		actionResult.throwExceptionIfExists();
		final WorkAssignment workAssignment = actionResult.getResultValue();
		assertNotNull(workAssignment);


		final Map<MetafieldId, ?> updateValue = Collections.singletonMap(CheECStateBizMetafield.CHE_STATUS,
				(long) CheStatus.WORKING.ordinal());
		// Sets the status to WORKING, the same as the first ASC case, so the Che kind is the only
		// thing that differs from it.
		DomainModelTestUtil.update(workAssignment.getChe().getCheECState(), updateValue, inBootstrap.getContext());

		final AemsOrderProcessor ascNotifier = new AemsOrderProcessor(inBootstrap.getContext(),
				new ICheOperationsFactory() {
					@Override
					@NotNull
					public ICheOperations create() {
						return new LocalTosAemsOperations() {
							@Override
							public Wstype_Result ascOrder(Wstype_Order inOrder) {
								// IllegalStateException is not an Ecn4Exception. If an order got
								// this far, it would escape the catch below and fail the test.
								throw new IllegalStateException("Should never get this far for ches not being of kind ASC");
							}
						};
					}
				}, -1L, -1);

		final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(AemsOrderProcessor.class) {

			@Override
			protected void execute() {
				try {
					assertEquals(WorkAssignmentStatus.INITIAL, workAssignment.getStatusEnum());
					ascNotifier.submitJob(workAssignment);
					fail("Submission of job should have failed due to che not being of kind ASC");
				} catch (Ecn4Exception ex) {
					assertEquals(WorkAssignmentStatus.REJECTED, workAssignment.getStatusEnum());
					// The expected text is built from the same Che short name and work assignment
					// identifier, each wrapped in > and < markers, so it matches whatever the
					// fixture data holds.
					assertEquals(
							"Error preparing AEMS data for ASC order: Che >" + workAssignment.getChe().getShortName()
									+ "< of provided WA >" + workAssignment.getIdentifier() + "< is not an ASC",
							workAssignment.getErrorDetails());

					// make sure that no thread for order progress or recovery
					// was started
					assertEquals("No order progress thread should have been started", 0, ascNotifier.getTaskScheduler()
							.getActiveTaskIds("AEMS ASC Notifier").size());
					assertEquals("No order recovery thread should have been started", 0, ascNotifier.getTaskScheduler()
							.getActiveTaskIds("AEMS ASC Notifier Recovery").size());
				}
			}
		};
		loggingSuppressor.initAndExecute();
	}

	/**
	 * Success path against the local operations. CHE "ASC053" is registered through a system
	 * property, looked up under natural key "53", and given a work assignment for a fixed work
	 * instruction, which is then submitted. The test waits up to 20 seconds for COMPLETED and
	 * checks the observer, notifier and recovery task counts before, during and after the order.
	 */
	@Test
	public void testIssueOrder() {
		final String cheFullName = "ASC053";
		// "53" is the natural key used to find the Che in the model. The full name "ASC053" is the
		// one given to the local operations through the property.
		final CheNaturalKey cheShortName = CheNaturalKey.get("53");
		// Fixed work instruction key that must exist in the DPWA_LOCAL_AEMS data, or
		// getDomainObjectByKey below finds nothing.
		final IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);

		// The value is the full CHE name followed by its initial state in parentheses, here
		// "ASC053(assignable-Undefined-Idle-Undefined)". It is set before initAndExecute so that
		// it is in place during bootstrap, and it is cleared after the template returns.
		System.setProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST",
				cheFullName + "(assignable-Undefined-Idle-Undefined)");

		final CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {

			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {
					@Override
					protected void initDomainManagers() {
						super.initDomainManagers();
					}
				};
			}

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
				final IEcn4Context context = inBootstrap.getContext();
				// Both casts require the DPWA_LOCAL_AEMS wiring, with AemsManager as the ASC
				// service and an AemsOrderProcessor as its order processor. Any other wiring fails
				// here with ClassCastException.
				final AemsManager aemsManager = (AemsManager) context.getAscService();
				final AemsOrderProcessor ascNotifier = (AemsOrderProcessor) aemsManager.getOrderProcessor();

				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortName, context);
				assertNotNull(che);

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, workInstructionKeyHolder.getKey(), context);
				assertNotNull(workInstruction);

				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), workInstruction.getKeyHolder(), context);
				assertNotNull(workInstruction);

				/*
				 * When the CHE comes back online, we expect that there will be one task running that observes the CHE
				 * for completion of an order.
				 */
				Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						// Polls until exactly one observer task is active, with 1000 and 10000 as
						// the wait arguments. The return value is ignored here, so the assertion
						// that follows rechecks the count.
						return ascNotifier.getTaskScheduler().getActiveTaskIds("AEMS ASC Observer").size() == 1;
					}
				}, 1000, 10000);
				assertEquals("One observer task should be initially running", 1, ascNotifier.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Observer").size());
				assertEquals("No notifier task should be initially running", 0, ascNotifier.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Notifier").size());

				// submitJob returns while the order is still running, so the notifier task is
				// already active alongside the single observer when the next assertions run.
				ascNotifier.submitJob(workAssignment);
				assertEquals("One observer task should be running during order execution", 1, ascNotifier.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Observer").size());
				assertEquals("One notifier task should be running during order execution", 1, ascNotifier.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Notifier").size());

				// make sure that no thread for recovery was started
				assertEquals("No order recovery thread should have been started", 0, ascNotifier.getTaskScheduler()
						.getActiveTaskIds("AEMS ASC Notifier Recovery").size());

				// The key is captured for the filter, so only a COMPLETED update of this
				// particular work assignment is accepted.
				final Long key = workAssignment.getKey();

				final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

				// Blocks for up to 20 seconds until a WorkAssignment passes the filter. A null
				// result fails the assertNotNull below.
				final WorkAssignment updatedWorkAssignment = gate.waitFor(
						20, TimeUnit.SECONDS, WorkAssignment.class, new IDomainObjectFilter() {
					@Override
					public boolean accept(@NotNull final IDomainObject inCandidate) {
						WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;
						return workAssignmentCandidate.getKey().equals(key) &&
								workAssignmentCandidate.getStatusEnum() == WorkAssignmentStatus.COMPLETED;
					}
				});

				assertNotNull(updatedWorkAssignment);
				assertEquals("WA is expected to be completed by ECN4", WorkAssignmentStatus.COMPLETED, updatedWorkAssignment.getStatusEnum());

				// After completion the observer task remains active, while the notifier task for
				// this order has ended.
				assertEquals("One observer task should be running after order is completed", 1, ascNotifier.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Observer").size());
				assertEquals("No notifier task should be running after order is completed", 0,
						ascNotifier.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier").size());

				// make sure that no thread for recovery was started
				assertEquals("No order recovery thread should have been started", 0, ascNotifier.getTaskScheduler()
						.getActiveTaskIds("AEMS ASC Notifier Recovery").size());
			}
		};
		template.initAndExecute();

		// clean up the system property
		System.clearProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST");
	}

	/**
	 * A test that validates that in case containers with work instructions that end on land side are moved up to block level.
	 */
	@Test
	public void testOrdersToLSTZMovedUpToBlockLevel() {
		// here we actually need to configure a block level for the landside
		final String cheFullName = "ASC053";
		// Same CHE and work instruction as testIssueOrder. The property handling around the
		// template follows the same pattern.
		final CheNaturalKey cheShortName = CheNaturalKey.get("53");
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		// The container whose position is read back after the order completes.
		final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");

		System.setProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST",
				cheFullName + "(assignable-Undefined-Idle-Undefined)");

		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
			@Override
			protected Ecn4Bootstrap createBootStrap() {
				return new Ecn4TestBootstrap(getTestConfiguration()) {
					@Override
					protected void initDomainManagers() {
						super.initDomainManagers();
					}
				};
			}

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) throws Ecn4Exception {
				final IEcn4Context context = inBootstrap.getContext();
				final AemsManager aemsManager = (AemsManager) context.getAscService();
				final AemsOrderProcessor ascNotifier = (AemsOrderProcessor) aemsManager.getOrderProcessor();


				final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortName, context);
				assertNotNull(che);

				final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(), ImmutableList.of(keyHolder), context);
				assertNotNull(workAssignment);

				// This position will be allocated for the order. Then it is
				// reported in unit change events, where it gets translated then
				// to something according to AEMS coding conventions.
				// The test case will then make sure that it is correctly
				// translated back to ECN4 coding conventions.
				String landSideSlot = "L27A01";
				// "L27" is the leading block part of the slot "L27A01", and it is the value the
				// final assertion expects as the container position.
				String landSideBlock = "L27";

				// Writes the slot literal, equal to landSideSlot, as the LOC_SLOT of the work
				// instruction before the order is submitted.
				DomainModelTestUtil.update(keyHolder, Collections.singletonMap(WorkInstructionBizMetafield.LOC_SLOT, "L27A01"), context);

				/*
				 * When the CHE comes back online, we expect that there will be one task running that observes the CHE
				 * for completion of an order.
				 */
				// make sure that this test waits for the task group to be initialized
				Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						// Same wait as in testIssueOrder: submission starts only once one observer
						// task is active.
						return ascNotifier.getTaskScheduler().getActiveTaskIds("AEMS ASC Observer").size() == 1;
					}
				}, 1000, 10000);

				// No task counts are checked here. This test checks only the completed work
				// assignment and the container position afterwards.
				ascNotifier.submitJob(workAssignment);

				final Long key = workAssignment.getKey();
				final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

				WorkAssignment updatedWorkAssignment = gate.waitFor(
						20, TimeUnit.SECONDS, WorkAssignment.class, new IDomainObjectFilter() {
					@Override
					public boolean accept(@NotNull final IDomainObject inCandidate) {
						WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;
						return workAssignmentCandidate.getKey().equals(key) &&
								workAssignmentCandidate.getStatusEnum() == WorkAssignmentStatus.COMPLETED;
					}
				});

				assertNotNull(updatedWorkAssignment);
				assertEquals("WA is expected to be completed by ECN4", WorkAssignmentStatus.COMPLETED,
						updatedWorkAssignment.getStatusEnum());

				Container container = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(containerNaturalKey, context);
				assertNotNull(container);

				ContainerPosition containerPosition = container.getContainerPosition();
				String position = containerPosition.getLocSlot();
				// The expected position is the block "L27", not the slot "L27A01" that was written
				// to the work instruction.
				assertEquals("container position should have been updated to block level", "L27", position);
			}
		};
		template.initAndExecute();

		// clean up the system property
		System.clearProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST");
	}

	/**
	 * What happens if an ASC breaks down even though the container has already been positioned?
	 *
	 */
	@Test
	public void testAscExceptionCaseContainerOnSpreader() {
		final String cheFullName = "ASC053";
		final CheNaturalKey cheShortName = CheNaturalKey.get("53");
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");

		// The template sets the INITIAL_CHE_LIST property inside the bootstrap and clears it on
		// teardown, so this test handles no property itself.
		CacheTemplate template = new AscExceptionCaseCacheTemplate(cheFullName) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), context);
				assertNotNull(workInstruction);

				String initialSlot = workInstruction.getLocSlot();
				// In this case the position reported after the abort is the CHE name itself,
				// "ASC053".
				String aemsPositionAfterAscBreakdown = cheFullName;

				// COMPLETED is passed as the state that the helper's final wait checks for.
				abortOrderAndBecomeOnlineAgain(cheFullName, cheShortName, keyHolder, aemsPositionAfterAscBreakdown, WorkAssignmentStatus.COMPLETED, context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testAscExceptionCaseContainerInSamePosition() {
		final String cheFullName = "ASC053";
		final CheNaturalKey cheShortName = CheNaturalKey.get("53");
		final IKeyHolder<WorkInstruction> keyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");

		CacheTemplate template = new AscExceptionCaseCacheTemplate(cheFullName) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();

				final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder.getKey(), context);
				assertNotNull(workInstruction);

				String initialSlot = workInstruction.getLocSlot();
				// A null position is passed for the abort transition, in contrast to a CHE name, a
				// slot or an empty string in the other breakdown tests.
				String aemsPositionAfterAscBreakdown = null;

				abortOrderAndBecomeOnlineAgain(cheFullName, cheShortName, keyHolder, aemsPositionAfterAscBreakdown, WorkAssignmentStatus.COMPLETED, context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testAscExceptionCaseContainerInDifferentPosition() {
		final String cheFullName = "ASC053";
		final CheNaturalKey cheShortName = CheNaturalKey.get("53");
		final IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");

		CacheTemplate template = new AscExceptionCaseCacheTemplate(cheFullName) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();

				// The position in the compact form "M27C35A". The model form of the same value,
				// "M27C35.A", has a dot before the final letter.
				String aemsPositionAfterAscBreakdown = "M27C35A";
				String expectedModelPositionAfterAscBreakdown = "M27C35.A";

				abortOrderAndBecomeOnlineAgain(cheFullName, cheShortName, workInstructionKeyHolder, aemsPositionAfterAscBreakdown, WorkAssignmentStatus.COMPLETED,
						context);
			}
		};
		template.initAndExecute();
	}

	@Test
	public void testAscExceptionCaseContainerInUnknownPosition() {
		final String cheFullName = "ASC053";
		final CheNaturalKey cheShortName = CheNaturalKey.get("53");
		final IKeyHolder<WorkInstruction> workInstructionKeyHolder = WorkInstructionKeyHolder.get(-1599022048L);
		final ContainerNaturalKey containerNaturalKey = ContainerNaturalKey.get("TEST0000001");

		CacheTemplate template = new AscExceptionCaseCacheTemplate(cheFullName) {

			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();

				// An empty position string, as opposed to the null passed in the same-position
				// case.
				String aemsPositionAfterAscBreakdown = "";

				abortOrderAndBecomeOnlineAgain(cheFullName, cheShortName, workInstructionKeyHolder, aemsPositionAfterAscBreakdown, WorkAssignmentStatus.COMPLETED,
						context);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Shared breakdown scenario. It makes the next order for inCheFullName go from DrivingToPick
	 * to Aborted with the given position, then submits a new work assignment. It expects REJECTED
	 * within 3 seconds and exactly one recovery task. Then it switches the ASC to Automatic and
	 * waits for the recovery task to end. Last, it waits 10 seconds for the work assignment to
	 * reach inFinalWorkAssignmentState and asserts that none did.
	 */
	private void abortOrderAndBecomeOnlineAgain(@NotNull final String inCheFullName,
	                                            @NotNull final CheNaturalKey inCheShortName,
	                                            @NotNull final IKeyHolder<WorkInstruction> inWorkInstructionKeyHolder,
	                                            @Nullable final String inPositionAfterAscBreakdown,
	                                            @NotNull final WorkAssignmentStatus inFinalWorkAssignmentState,
	                                            @NotNull final IEcn4Context inContext) {
		final AemsManager aemsManager = (AemsManager) inContext.getAscService();
		final IOrderProcessor orderProcessor = aemsManager.getOrderProcessor();
		// The cast requires the DPWA_LOCAL_AEMS wiring. A different ICheOperations type from the
		// manager's factory fails with ClassCastException.
		final LocalTosAemsOperations localTosAemsOperations = (LocalTosAemsOperations) aemsManager.getCheOperationsFactory().create();
		assertNotNull(localTosAemsOperations);

		final Che che = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(inCheShortName, inContext);
		assertNotNull(che);
		assertEquals(CheKind.ASC, che.getCheKindEnum());

		final WorkInstruction workInstruction = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, inWorkInstructionKeyHolder.getKey(), inContext);
		assertNotNull(workInstruction);

		// A new work assignment for the Che, built with the list overload of createWorkAssignment.
		final WorkAssignment workAssignment = DomainModelTestUtil.createWorkAssignment(che.getNaturalKey(),
				ImmutableList.of(workInstruction.getKeyHolder()), inContext);

		/*
		 * Simulate a breakdown of the next order for this ASC. Make the ASC go offline meaning it cannot be assigned
		 * new work for the moment.
		 */
		localTosAemsOperations.setExceptionalStateTransition(inCheFullName,
				Wstype_TEOrderStatus.DrivingToPick,
				Wstype_TEOrderStatus.Aborted,
				inPositionAfterAscBreakdown,
				0,
				"");
		// Here submitJob is expected to return without an exception. The abort shows up
		// afterwards, through the REJECTED status the gate waits for.
		final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(AemsOrderProcessor.class) {

			@Override
			protected void execute() throws Ecn4Exception {
				assertEquals(WorkAssignmentStatus.INITIAL, workAssignment.getStatusEnum());

				orderProcessor.submitJob(workAssignment);
			}
		};
		loggingSuppressor.initAndExecute();
		Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(inContext);

		// make sure that the WA changes its status to what we expect it to be, once the containers end position is known
		WorkAssignment pendingRejectionWA = gate.waitFor(
				3, TimeUnit.SECONDS, WorkAssignment.class, new IDomainObjectFilter() {
			@Override
			public boolean accept(final IDomainObject inCandidate) {
				WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;
				// Matches the candidate by identifier rather than key, and accepts it only once
				// its status is REJECTED.
				return workAssignmentCandidate.getIdentifier().equals(workAssignment.getIdentifier()) &&
						WorkAssignmentStatus.REJECTED.equals(workAssignmentCandidate.getStatusEnum());
			}
		});
		assertNotNull(pendingRejectionWA);
		assertEquals("An Aborted order takes the ASC OFFLINE and should put the WA into REJECTED state",
				WorkAssignmentStatus.REJECTED, pendingRejectionWA.getStatusEnum());

		// wait for the recovery thread to be started
		boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
			@Override
			public boolean eventOccured() {
				// Polls with 500 and 3000 as the wait arguments. The boolean result is asserted
				// right after the call.
				return inContext.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier Recovery").size() == 1;
			}
		}, 500, 3000);
		assertTrue(success);

		// make sure that no thread for order progress was started
		assertEquals("No order progress thread should have been started", 0, inContext.getTaskScheduler().getActiveTaskIds(
				"AEMS ASC Notifier").size());
		assertEquals("One order recovery thread should have been started", 1, inContext.getTaskScheduler().getActiveTaskIds(
				"AEMS ASC Notifier Recovery").size());

		// assure that the operational change event that follows the aborted containers change event
		// will arrive with change to $data$
		// for this to happen, make sure that there is at least a second between event happenings
		CacheHelper.sleep(1);

		/*
		 * Simulate that the ASC restarts and switches to automatic mode again.
		 */
		localTosAemsOperations.setAscStatus(inCheFullName,
				true,
				Wstype_TEAscOperationalStatus.Automatic,
				Wstype_TETechnicalStatus.Green,
				Wstype_TECraneStatus.Idle);
		success = Ecn4Util.waitForEvent(new IEventCheck() {
			@Override
			public boolean eventOccured() {
				// Recovery is considered finished once no task with this ID is active any more
				// after the ASC returns to Automatic.
				return inContext.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier Recovery").isEmpty();
			}
		}, 500, 3000);
		assertTrue(success);
		assertEquals("The order recovery thread should have been stopped once the rejection logic is being executed", 0,
				inContext.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier Recovery").size());

		// A new gate is created for the final wait instead of reusing the first one.
		gate = new Ecn4DomainObjectAttributeGate(inContext);

		// make sure that the WA changes its status to what we expect it to be, once the containers end position is known
		WorkAssignment finalWorkAssignment = gate.waitFor(
				10, TimeUnit.SECONDS, WorkAssignment.class, new IDomainObjectFilter() {
			@Override
			public boolean accept(final IDomainObject inCandidate) {
				WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;
				return workAssignmentCandidate.getIdentifier().equals(workAssignment.getIdentifier()) &&
						inFinalWorkAssignmentState.equals(workAssignmentCandidate.getStatusEnum());
			}
		});
		// Passes only if no work assignment with this identifier reached
		// inFinalWorkAssignmentState within 10 seconds. Every caller in this class passes
		// COMPLETED.
		assertNull(finalWorkAssignment);
	}

	/**
	 * Test case that validates that in case two ASCs run into a breakdown while they hold containers, the recovery
	 * mechanism is triggered for each of them.
	 *
	 */
	@Test
	public void testAscExceptionCaseTwoAscsGoOfflineAndBecomeOnlineAgain() {
		final String cheFullNameOne = "ASC053";
		final String cheFullNameTwo = "ASC054";
		final CheNaturalKey cheShortNameOne = CheNaturalKey.get("53");
		final CheNaturalKey cheShortNameTwo = CheNaturalKey.get("54");
		final IKeyHolder<WorkInstruction> keyHolder1 = WorkInstructionKeyHolder.get(-1599022048L);
		// A second work instruction, so that each CHE gets its own work assignment.
		final IKeyHolder<WorkInstruction> keyHolder2 = WorkInstructionKeyHolder.get(-203975136L);
		final ContainerNaturalKey containerNaturalKey1 = ContainerNaturalKey.get("TEST0000001");
		final ContainerNaturalKey containerNaturalKey2 = ContainerNaturalKey.get("TEST0000002");

		// Uses the plain template, so this test neither sets nor clears INITIAL_CHE_LIST. Both
		// CHEs are looked up directly by natural key.
		CacheTemplate template = new CacheTemplate(TestConfiguration.DPWA_LOCAL_AEMS) {
			@Override
			protected void execute(@NotNull final Ecn4Bootstrap inBootstrap) {
				final IEcn4Context context = inBootstrap.getContext();

				String aemsPositionAfterAscBreakdownOne = "M27C35A";
				String aemsPositionAfterAscBreakdownTwo = "M27C35B";
				String expectedModelPositionAfterAscBreakdownOne = "M27C35.A";
				String expectedModelPositionAfterAscBreakdownTwo = "M27C35.B";

				final AemsManager aemsManager = (AemsManager) context.getAscService();
				final IOrderProcessor orderProcessor = aemsManager.getOrderProcessor();
				final LocalTosAemsOperations localTosAemsOperations = (LocalTosAemsOperations) aemsManager.getCheOperationsFactory().create();
				assertNotNull(localTosAemsOperations);

				final Che cheOne = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortNameOne, context);
				assertNotNull(cheOne);
				assertEquals(CheKind.ASC, cheOne.getCheKindEnum());
				final Che cheTwo = DomainObjectHandlerTestUtil.getDomainObjectByNaturalKey(cheShortNameTwo, context);
				assertNotNull(cheTwo);
				assertEquals(CheKind.ASC, cheTwo.getCheKindEnum());

				final WorkInstruction workInstructionOne = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder1.getKey(), context);
				assertNotNull(workInstructionOne);
				final WorkInstruction workInstructionTwo = DomainObjectHandlerTestUtil.getDomainObjectByKey(WorkInstruction.class, keyHolder2.getKey(), context);
				assertNotNull(workInstructionTwo);

				final WorkAssignment workAssignmentOne = DomainModelTestUtil.createWorkAssignment(cheOne.getNaturalKey(), workInstructionOne.getKeyHolder(), context);
				final WorkAssignment workAssignmentTwo = DomainModelTestUtil.createWorkAssignment(cheTwo.getNaturalKey(), workInstructionTwo.getKeyHolder(), context);


				/*
				 * Simulate a breakdown of the next order for this ASC. Make the ASC go offline meaning it cannot be assigned
				 * new work for the moment.
				 */
				localTosAemsOperations.setExceptionalStateTransition(cheFullNameOne, Wstype_TEOrderStatus.DrivingToPick,
						Wstype_TEOrderStatus.Aborted, aemsPositionAfterAscBreakdownOne, 0, "");

				/*
				 * Simulate a breakdown of the next order for this ASC. Make the ASC go offline meaning it cannot be assigned
				 * new work for the moment.
				 */
				localTosAemsOperations.setAscStatus(cheFullNameTwo,
						true,
						Wstype_TEAscOperationalStatus.Offline,
						Wstype_TETechnicalStatus.Green,
						Wstype_TECraneStatus.Idle);
				// ASC054 is set Offline before its abort transition is configured, while ASC053 is
				// only given the transition. Both are still expected to end up with an active
				// recovery task.
				localTosAemsOperations.setExceptionalStateTransition(cheFullNameTwo, Wstype_TEOrderStatus.DrivingToPick,
						Wstype_TEOrderStatus.Aborted, aemsPositionAfterAscBreakdownTwo, 0, "");
				final LoggingSuppressor loggingSuppressor = new LoggingSuppressor(AemsOrderProcessor.class) {

					@Override
					protected void execute() throws Ecn4Exception {
						assertEquals(WorkAssignmentStatus.INITIAL, workAssignmentOne.getStatusEnum());
						orderProcessor.submitJob(workAssignmentOne);

						assertEquals(WorkAssignmentStatus.INITIAL, workAssignmentTwo.getStatusEnum());
						// Both submissions run in one suppressor block, one after the other, and
						// each first checks that its work assignment is INITIAL.
						orderProcessor.submitJob(workAssignmentTwo);
					}
				};
				loggingSuppressor.initAndExecute();

				// wait for the recovery threads to be started
				boolean success = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						// Two recovery tasks are expected, one for each aborted order.
						return context.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier Recovery").size() == 2;
					}
				}, 500, 3000);
				assertTrue(success);

				// make sure that no thread for order progress was started
				assertEquals("No order progress thread should have been started", 0, context.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Notifier").size());
				assertEquals("Two order recovery threads should have been started", 2, context.getTaskScheduler().getActiveTaskIds(
						"AEMS ASC Notifier Recovery").size());

				// assure that the operational change event that follows the aborted containers change event
				// will arrive with change to $data$
				// for this to happen, make sure that there is at least a second between event happenings
				CacheHelper.sleep(1);


				/*
				 * Simulate that the ASC restarts and switches to automatic mode again.
				 */
				localTosAemsOperations.setAscStatus(cheFullNameOne,
						true,
						Wstype_TEAscOperationalStatus.Automatic,
						Wstype_TETechnicalStatus.Green,
						Wstype_TECraneStatus.Idle);
				// Only ASC053 is switched back to Automatic, so the count is expected to drop from
				// 2 to 1 while ASC054 keeps its recovery task.
				success = Ecn4Util.waitForEvent(new IEventCheck() {
					@Override
					public boolean eventOccured() {
						return context.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier Recovery").size() == 1;
					}
				}, 500, 3000);
				assertTrue(success);
				assertEquals("The order recovery thread should have been stopped once the rejection logic is being executed", 1,
						context.getTaskScheduler().getActiveTaskIds("AEMS ASC Notifier Recovery").size());

				final Ecn4DomainObjectAttributeGate gate = new Ecn4DomainObjectAttributeGate(context);

				// make sure that the WA changes its status to what we expect it to be, once the containers end position is known
				WorkAssignment finalWorkAssignmentOne = gate.waitFor(
						10, TimeUnit.SECONDS, WorkAssignment.class, new IDomainObjectFilter() {
					@Override
					public boolean accept(final IDomainObject inCandidate) {
						WorkAssignment workAssignmentCandidate = (WorkAssignment) inCandidate;
						return workAssignmentCandidate.getIdentifier().equals(workAssignmentOne.getIdentifier()) &&
								WorkAssignmentStatus.COMPLETED.equals(workAssignmentCandidate.getStatusEnum());
					}
				});
				// Passes only if work assignment one did not reach COMPLETED within the 10
				// seconds.
				assertNull(finalWorkAssignmentOne);
			}
		};
		template.initAndExecute();
	}

	/**
	 * Template for the single-CHE breakdown tests. It uses DPWA_LOCAL_AEMS and ties the
	 * INITIAL_CHE_LIST property to the bootstrap lifecycle: the property is set just before the
	 * context is initialized and cleared just before the domain managers are destroyed.
	 */
	private static abstract class AscExceptionCaseCacheTemplate extends CacheTemplate {

		/**
		 * Full CHE name written into the property. For example, "ASC053" becomes
		 * "ASC053(assignable-Undefined-Idle-Undefined)".
		 */
		private final String _knownAsc;

		private AscExceptionCaseCacheTemplate(@NotNull final String inKnownAsc) {
			super(TestConfiguration.DPWA_LOCAL_AEMS);
			_knownAsc = inKnownAsc;
		}

		@Override
		protected Ecn4Bootstrap createBootStrap() {
			return new Ecn4TestBootstrap(getTestConfiguration()) {

				@Override
				protected void initContext() {
					// Set before super.initContext, so the property is already present while the
					// context is being initialized.
					System.setProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST",
							_knownAsc + "(assignable-Undefined-Idle-Undefined)");
					super.initContext();
				}

				@Override
				protected void initDomainManagers() {
					super.initDomainManagers();
				}

				@Override
				protected void destroyDomainManagers() {
					// Cleared before the superclass teardown runs, so the property does not stay
					// set for the next test's bootstrap.
					System.clearProperty("com.talbero.ecn4.asc.local_aems.INITIAL_CHE_LIST");
					super.destroyDomainManagers();
				}
			};
		}
	}
}
