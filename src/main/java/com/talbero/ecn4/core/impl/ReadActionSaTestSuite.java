/*
 * Tests AbstractReadAction, whose execute runs the overridden run(ActionResult) while read
 * permission on the lockable's lock provider is held. execute returns an ActionResult that holds
 * either the value set in run or the exception run threw; it does not rethrow. Lockables come from
 * WriteActionSaTestSuite.createLockable, with a kind chosen where lock order matters. The cases
 * cover a plain run, a run nested inside an open read action, the nesting order between
 * DomainModel and EquipmentQueue, and how throwExceptionIfExists rethrows unchecked and checked
 * exceptions.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.Ecn4Exception;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.core.api.ILockable;
import com.talbero.ecn4.core.api.LockKind;

import java.util.concurrent.Callable;

import org.testng.annotations.Test;

@Test( groups = "core" )
public class ReadActionSaTestSuite extends Ecn4TestCase
{

	@Test
	public void testRun()
	{
		final ILockable lockable = WriteActionSaTestSuite.createLockable();

		final boolean[] assertions = new boolean[ 2 ];
		// Flags taken inside run are stored in the array and asserted only after execute returns.
		AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>( lockable )
		{
			@Override
			protected void run( ActionResult<Boolean> inResult )
			{
				assertions[ 0 ] = lockable.getLockProvider().isReadOrWriteAccessGranted();
				assertions[ 1 ] = lockable.getLockProvider().isWriteAccessGranted();
				inResult.setResultValue( true );
			}
		};

		// execute returns the result rather than throwing; a successful run leaves the value set
		// and no exception recorded.
		ActionResult<Boolean> actionResult = action.execute();
		assertTrue( "result value must be set properly", actionResult.getResultValue() );
		assertFalse( "no exception must have occurred", actionResult.hasException() );
		assertNull( "no exception must be present", actionResult.getException() );

		assertTrue( "AbstractAction#run(ActionResult<T>) must be called while holding a read lock", assertions[ 0 ] );
		assertFalse( "AbstractAction#run(ActionResult<T>) does not require write lock", assertions[ 1 ] );
	}

	@Test
	public void testRunNested()
	{
		final ILockable lockable = WriteActionSaTestSuite.createLockable();

		final boolean[] innerAssertions = new boolean[ 2 ];
		// An outer read action is already open on the same provider; the nested AbstractReadAction
		// must still run and set its value, and its result is passed out through the Callable.
		ActionResult<Boolean> nestedActionResult = lockable.getLockProvider().runReadAction(
				new Callable<ActionResult<Boolean>>()
				{
					@Override
					public ActionResult<Boolean> call()
					{
						AbstractReadAction<Boolean> innerAction = new AbstractReadAction<Boolean>( lockable )
						{
							@Override
							protected void run( ActionResult<Boolean> inResult )
							{
								innerAssertions[ 0 ] = lockable.getLockProvider().isReadOrWriteAccessGranted();
								innerAssertions[ 1 ] = lockable.getLockProvider().isWriteAccessGranted();
								inResult.setResultValue( true );
							}
						};

						return innerAction.execute();
					}
				}
		);
		assertTrue( "result value must be set properly", nestedActionResult.getResultValue() );
		assertFalse( "no exception must have occurred", nestedActionResult.hasException() );
		assertNull( "no exception must be present", nestedActionResult.getException() );

		assertTrue( "AbstractAction#run(ActionResult<T>) must be called while holding a read lock", innerAssertions[ 0 ] );
		assertFalse( "AbstractAction#run(ActionResult<T>) does not require write lock", innerAssertions[ 1 ] );
	}

	@Test
	public void testDeadlockPrevention()
	{
		// Two lockables of different kinds: taking EquipmentQueue inside DomainModel must succeed,
		// and the reverse order must be reported as an exception.
		final ILockable domainModel = WriteActionSaTestSuite.createLockable( LockKind.DomainModel );
		final ILockable equipmentQueue = WriteActionSaTestSuite.createLockable( LockKind.EquipmentQueue );

		// correct way with Read access to equipment queue nested in Read access to domain model
		ActionResult<Throwable> correctScopeRR = new AbstractReadAction<Throwable>( domainModel )
		{
			@Override
			protected void run( ActionResult<Throwable> inResult )
			{
				// Read access to equipment queue now
				ActionResult<Void> innerActionResult = new AbstractReadAction<Void>( equipmentQueue )
				{
					@Override
					protected void run( ActionResult<Void> inInnerResult )
					{
					}
				}.execute();
				// The inner action's exception, or null, is stored as the outer value, so a
				// failure in the inner action shows as a non-null result value.
				inResult.setResultValue( innerActionResult.getException() );
			}
		}.execute();
		// Both null: the outer action succeeded and the inner EquipmentQueue read recorded no
		// exception.
		assertNull( correctScopeRR.getException() );
		assertNull( correctScopeRR.getResultValue() );

		// correct way with Write access to equipment queue nested in Read access to domain model
		ActionResult<Throwable> correctScopeRW = new AbstractReadAction<Throwable>( domainModel )
		{
			@Override
			protected void run( ActionResult<Throwable> inResult )
			{
				//Write access to equipment queue now
				ActionResult<Void> innerActionResult = new AbstractWriteAction<Void>( equipmentQueue )
				{
					@Override
					protected void run( ActionResult<Void> inInnerResult )
					{
					}
				}.execute();
				inResult.setResultValue( innerActionResult.getException() );
			}
		}.execute();
		assertNull( correctScopeRW.getException() );
		assertNull( correctScopeRW.getResultValue() );

		// inverted way with Read access to domain model nested in Read access to equipment queue
		ActionResult<Throwable> invertedScopeRR = new AbstractReadAction<Throwable>( equipmentQueue )
		{
			@Override
			protected void run( ActionResult<Throwable> inResult )
			{
				// Read access to domain model now
				ActionResult<Void> innerActionResult = new AbstractReadAction<Void>( domainModel )
				{
					@Override
					protected void run( ActionResult<Void> inInnerResult )
					{
					}
				}.execute();
				inResult.setResultValue( innerActionResult.getException() );
			}
		}.execute();
		// In the inverted order the outer ActionResult itself must carry an exception, and its
		// value must stay null.
		assertNotNull( invertedScopeRR.getException() );
		assertNull( invertedScopeRR.getResultValue() );

		// inverted way with Write access to domain model nested in Read access to equipment queue
		ActionResult<Throwable> invertedScopeRW = new AbstractReadAction<Throwable>( equipmentQueue )
		{
			@Override
			protected void run( ActionResult<Throwable> inResult )
			{
				// Write access to domain model now
				ActionResult<Void> innerActionResult = new AbstractWriteAction<Void>( domainModel )
				{
					@Override
					protected void run( ActionResult<Void> inInnerResult )
					{
					}
				}.execute();
				inResult.setResultValue( innerActionResult.getException() );
			}
		}.execute();
		// A write action on DomainModel opened inside an EquipmentQueue read action must fail in
		// the same way.
		assertNotNull( invertedScopeRW.getException() );
		assertNull( invertedScopeRW.getResultValue() );
	}

	@Test
	public void testRunTimeException()
	{
		final ILockable lockable = WriteActionSaTestSuite.createLockable();

		final NullPointerException exception = new NullPointerException( "a fake NPE" );
		AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>( lockable )
		{
			@Override
			protected void run( ActionResult<Boolean> inResult )
			{
				// An unchecked exception thrown from run is caught by execute and stored as the
				// same instance.
				throw exception;
			}
		};

		ActionResult<Boolean> actionResult = action.execute();

		assertTrue( actionResult.hasException() );
		assertEquals( exception, actionResult.getException() );
		// The value stays null because run threw before it could set one.
		assertNull( actionResult.getResultValue() );
		try
		{
			actionResult.throwExceptionIfExists();
			fail( "exception should have been thrown previously" );
		}
		catch( RuntimeException e )
		{
			// For an unchecked exception, throwExceptionIfExists rethrows the stored instance
			// itself.
			assertEquals( actionResult.getException(), e );
		}
	}

	@Test
	public void testException()
	{
		final ILockable lockable = WriteActionSaTestSuite.createLockable();

		final Ecn4Exception exception = new Ecn4Exception( "a fake exception" );
		AbstractReadAction<Boolean> action = new AbstractReadAction<Boolean>( lockable )
		{
			@Override
			protected void run( ActionResult<Boolean> inResult ) throws Ecn4Exception
			{
				// A checked Ecn4Exception is stored the same way as an unchecked one.
				throw exception;
			}
		};

		ActionResult<Boolean> actionResult = action.execute();

		assertTrue( actionResult.hasException() );
		assertEquals( exception, actionResult.getException() );
		assertNull( actionResult.getResultValue() );
		try
		{
			actionResult.throwExceptionIfExists();
			fail( "exception should have been thrown previously" );
		}
		catch( RuntimeException e )
		{
			// For a checked exception, throwExceptionIfExists throws a RuntimeException whose
			// cause is the stored exception, rather than the exception itself.
			assertEquals( actionResult.getException(), e.getCause() );
		}
	}

}
