/*
 * Tests how AbstractWriteAction runs its body under a lock provider and reports its outcome. Each
 * test builds a lockable through createLockable, executes an anonymous write action, and checks
 * the returned ActionResult: the value set in run, whether an exception was captured, and which
 * access the provider reported while run was executing. The nested scenarios check two things: a
 * write action inside an already-held write action succeeds, and lock kinds taken in one order
 * succeed while the inverted order ends in an exception.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.ILockable;
import com.talbero.ecn4.core.api.LockKind;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

/**
 * A test suite for the
 * {@link AbstractWriteAction} implementation.
 */
@Test(groups = "core")
public class WriteActionSaTestSuite extends Ecn4TestCase {

	/**
	 * Defaults to the DomainModel kind, which testDeadlockPrevention shows must be taken before
	 * EquipmentQueue.
	 */
	public static ILockable createLockable() {
		return createLockable(LockKind.DomainModel);
	}

	public static ILockable createLockable(@NotNull final LockKind inLockKind) {
		return new ILockable() {
			@Override
			@NotNull
			public ILockProvider getLockProvider() {
				return _lockProvider;
			}

			// The provider is created once per lockable, as a field initializer, so every
			// getLockProvider call on the same lockable returns the same instance. The grant
			// checks in these tests depend on querying the very provider the action locked.
			private final ILockProvider _lockProvider = LockProviderSaTestSuite
					.createLockProvider(inLockKind);
		};
	}

	@Test
	public void testRun() {
		final ILockable lockable = createLockable();
		// Anonymous classes can only capture final locals, so this array carries the two grant
		// checks out of run for asserting after execute returns. Index 0 holds read-or-write
		// access and index 1 holds write access.
		final boolean[] assertions = new boolean[2];

		final AbstractWriteAction<Boolean> action = new AbstractWriteAction<Boolean>(
				lockable) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) {
				// Sampled inside run, the only point where the action's lock is expected to be
				// held.
				assertions[0] = lockable.getLockProvider()
						.isReadOrWriteAccessGranted();
				assertions[1] = lockable.getLockProvider()
						.isWriteAccessGranted();
				inResult.setResultValue(true);
			}
		};
		final ActionResult<Boolean> actionResult = action.execute();
		assertTrue("result value must be set properly",
				actionResult.getResultValue().booleanValue());
		assertFalse("no exception must have occurred",
				actionResult.hasException());
		assertNull("no exception must be present", actionResult.getException());

		// Write access is expected to imply read access, so both flags must be true.
		assertTrue(
				"AbstractAction#run(ActionResult<T>) must be called while holding the write lock (impl. read lock)",
				assertions[0]);
		assertTrue(
				"AbstractAction#run(ActionResult<T>) must be called while holding the write lock",
				assertions[1]);
	}

	@Test
	public void testNested() {
		final ILockable lockable = createLockable();
		final boolean[] innerAssertions = new boolean[2];

		// The outer runWriteAction takes write access on the same provider before the inner action
		// executes, so the inner action requests access its own thread already holds. The
		// assertions expect this re-entry to succeed rather than block or fail.
		final ActionResult<Boolean> nestedActionResult = lockable
				.getLockProvider().runWriteAction(
						new Callable<ActionResult<Boolean>>() {
							@Override
							public ActionResult<Boolean> call() {
								final AbstractWriteAction<Boolean> action = new AbstractWriteAction<Boolean>(
										lockable) {
									@Override
									protected void run(
											final ActionResult<Boolean> inResult) {
										innerAssertions[0] = lockable
												.getLockProvider()
												.isReadOrWriteAccessGranted();
										innerAssertions[1] = lockable
												.getLockProvider()
												.isWriteAccessGranted();
										inResult.setResultValue(true);
									}
								};

								// Returning the inner ActionResult makes it the value of
								// runWriteAction, which is what the assertions below inspect.
								return action.execute();
							}
						});

		assertTrue("result value must be set properly",
				nestedActionResult.getResultValue().booleanValue());
		assertFalse("no exception must have occurred",
				nestedActionResult.hasException());
		assertNull("no exception must be present",
				nestedActionResult.getException());

		assertTrue(
				"AbstractAction#run(ActionResult<T>) must be called while holding the write lock (impl. read lock)",
				innerAssertions[0]);
		assertTrue(
				"AbstractAction#run(ActionResult<T>) must be called while holding the write lock",
				innerAssertions[1]);
	}

	@Test
	public void testDeadlockPrevention() {
		final ILockable domainModel = createLockable(LockKind.DomainModel);
		final ILockable equipmentQueue = createLockable(LockKind.EquipmentQueue);

		// An outer write on DomainModel with an inner read on EquipmentQueue is the accepted
		// order. The outer result value carries the inner action's exception, so null there means
		// the inner action succeeded.
		final ActionResult<Throwable> correctScopeWR = new AbstractWriteAction<Throwable>(
				domainModel) {
			@Override
			protected void run(final ActionResult<Throwable> inResult) {
				final ActionResult<Void> innerActionResult = new AbstractReadAction<Void>(
						equipmentQueue) {
					@Override
					protected void run(
							final ActionResult<Void> inInnerResult) {
					}
				}.execute();

				inResult.setResultValue(innerActionResult.getException());
			}
		}.execute();

		assertNull(correctScopeWR.getException());
		assertNull(correctScopeWR.getResultValue());

		final ActionResult<Throwable> correctScopeWW = new AbstractWriteAction<Throwable>(
				domainModel) {
			@Override
			protected void run(final ActionResult<Throwable> inResult) {
				final ActionResult<Void> innerActionResult = new AbstractWriteAction<Void>(
						equipmentQueue) {
					@Override
					protected void run(
							final ActionResult<Void> inInnerResult) {
					}
				}.execute();

				inResult.setResultValue(innerActionResult.getException());
			}
		}.execute();
		assertNull(correctScopeWW.getException());
		assertNull(correctScopeWW.getResultValue());

		// Reversing the order, EquipmentQueue then DomainModel, is expected to fail. The test
		// expects the outer result to report an exception and to have no result value, so the
		// failure surfaces through the outer action and not as the value stored by setResultValue.
		final ActionResult<Throwable> invertedScopeWR = new AbstractWriteAction<Throwable>(
				equipmentQueue) {
			@Override
			protected void run(final ActionResult<Throwable> inResult) {
				final ActionResult<Void> innerActionResult = new AbstractReadAction<Void>(
						domainModel) {
					@Override
					protected void run(
							final ActionResult<Void> inInnerResult) {
					}
				}.execute();

				inResult.setResultValue(innerActionResult.getException());
			}
		}.execute();
		assertNotNull(invertedScopeWR.getException());
		assertNull(invertedScopeWR.getResultValue());

		// The same inversion with an inner write action is expected to fail in the same way.
		final ActionResult<Throwable> invertedScopeWW = new AbstractWriteAction<Throwable>(
				equipmentQueue) {
			@Override
			protected void run(final ActionResult<Throwable> inResult) {
				final ActionResult<Void> innerActionResult = new AbstractWriteAction<Void>(
						domainModel) {
					@Override
					protected void run(
							final ActionResult<Void> inInnerResult) {
					}
				}.execute();

				inResult.setResultValue(innerActionResult.getException());
			}
		}.execute();

		assertNotNull(invertedScopeWW.getException());
		assertNull(invertedScopeWW.getResultValue());
	}

	@Test
	public void testRunTimeException() {
		final ILockable lockable = createLockable();
		// A shared instance lets assertEquals confirm that the captured exception is the very
		// object thrown in run.
		final NullPointerException exception = new NullPointerException(
				"a fake NPE");

		final AbstractWriteAction<Boolean> action = new AbstractWriteAction<Boolean>(
				lockable) {
			@Override
			protected void run(final ActionResult<Boolean> inResult) {
				throw exception;
			}
		};

		// execute is expected to catch the exception rather than let it propagate, recording it in
		// the result and leaving the result value unset.
		final ActionResult<Boolean> actionResult = action.execute();
		assertTrue(actionResult.hasException());
		assertEquals(exception, actionResult.getException());
		assertNull(actionResult.getResultValue());

		try {
			// For an unchecked exception, throwExceptionIfExists is expected to rethrow the
			// captured exception itself, hence comparing e directly.
			actionResult.throwExceptionIfExists();
			fail("exception should have been thrown previously");
		} catch (final RuntimeException e) {
			assertEquals(actionResult.getException(), e);
		}
	}

	@Test
	public void testException() {
		final ILockable lockable = createLockable();
		final Ecn4Exception exception = new Ecn4Exception("a fake exception");

		final AbstractWriteAction<Boolean> action = new AbstractWriteAction<Boolean>(
				lockable) {
			@Override
			protected void run(final ActionResult<Boolean> inResult)
					throws Ecn4Exception {
				throw exception;
			}
		};
		final ActionResult<Boolean> actionResult = action.execute();
		assertTrue(actionResult.hasException());
		assertEquals(exception, actionResult.getException());
		assertNull(actionResult.getResultValue());

		try {
			// A checked Ecn4Exception is expected to come back wrapped in a RuntimeException, with
			// the original as its cause, unlike the unchecked case in testRunTimeException.
			actionResult.throwExceptionIfExists();
			fail("exception should have been thrown previously");
		} catch (final RuntimeException e) {
			assertEquals(actionResult.getException(), e.getCause());
		}
	}
}
