/*
 * Tests a lock provider that grants a thread read or write permission only while a Runnable or
 * Callable runs inside runReadAction or runWriteAction. Each test builds a fresh provider through
 * createLockProvider, with DomainModel as the default kind. The tests check the permission flags
 * inside and after actions. Write access must imply read access, and a read action may run inside
 * a write action. Opening a write action inside a read action must raise IllegalStateException,
 * and ForkJoin worker threads must report both permissions with no action open. One test runs a
 * read action and a write action on two executor threads against the same provider.
 */
package com.talbero.ecn4.core.impl;

import com.talbero.ecn4.core.api.ILockProvider;
import com.talbero.ecn4.core.api.LockKind;
import com.talbero.framework.configuration.setting.AppSettings;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.RecursiveAction;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

import net.jcip.annotations.ThreadSafe;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

@ThreadSafe
public class LockProviderSaTestSuite extends TestCase
{

	/**
	 * Sets both warning thresholds to "100" before each test; createLockProvider sets them again,
	 * so providers built by other callers get the same values.
	 */
	@Override
	@BeforeMethod
	protected void setUp() throws Exception
	{
		super.setUp();
		System.setProperty( "com.talbero.ecn4.WARN_THRESHOLD_READ_ACTION", "100" );
		System.setProperty( "com.talbero.ecn4.WARN_THRESHOLD_WRITE_ACTION", "100" );
	}

	@Test
	public void testAssertReadAccess()
	{
		final ILockProvider lockProvider = createLockProvider();

		// A one-element array lets the anonymous Runnable hand an exception back to the test
		// method, because captured locals must be final and cannot be reassigned.
		final Exception[] readExc = { null };
		lockProvider.runReadAction(
				new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							assertReadAccessGranted( lockProvider );
						}
						catch( Exception e )
						{
							readExc[ 0 ] = e;
						}
					}
				}
		);
		// runReadAction has returned by now, so the exception recorded inside the action is
		// checked on the calling thread.
		if( readExc[ 0 ] != null )
		{
			fail( "Should not have thrown exception since current thread has acquired permission for read access: " + readExc[ 0 ] );
		}

		final Exception[] writeExc = { null };
		lockProvider.runReadAction(
				new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							// A read action alone must not satisfy the write check, so this call
							// is expected to throw and the catch is expected to record that
							// exception.
							assertWriteAccessGranted( lockProvider );
						}
						catch( Exception e )
						{
							writeExc[ 0 ] = e;
						}
					}
				}
		);
		// A null here means the write check passed while only read permission was held, which the
		// test treats as a failure.
		if( writeExc[ 0 ] == null )
		{
			fail( "Should have thrown exception since current thread has acquired permission for read access but not for write access" );
		}

		try
		{
			// Outside any action no permission is held, so the expected outcome is the
			// IllegalStateException from assertReadAccessGranted; any other exception type fails
			// the test.
			assertReadAccessGranted( lockProvider );
			fail( "Should have thrown exception since current thread has not acquired permission for read or write access" );
		}
		catch( IllegalStateException ignore )
		{/*ok*/}
		catch( Exception e )
		{
			fail( "Unexpected exception: " + e );
		}
	}

	@Test
	public void testAssertWriteAccess()
	{
		final ILockProvider lockProvider = createLockProvider();

		final Exception[] readExc = { null };
		lockProvider.runWriteAction(
				new Runnable()
				{

					@Override
					public void run()
					{
						try
						{
							// Both checks must pass under a write action, since write permission
							// also counts as read permission.
							assertReadAccessGranted( lockProvider );
							assertWriteAccessGranted( lockProvider );
						}
						catch( Exception e )
						{
							readExc[ 0 ] = e;
						}
					}
				}
		);
		if( readExc[ 0 ] != null )
		{
			fail( "Should not have thrown exception since current thread has acquired permission for write access (and hence implicitly for read access): " + readExc[ 0 ] );
		}

		try
		{
			// The write action has ended, so its permission must have been released when
			// runWriteAction returned.
			assertWriteAccessGranted( lockProvider );
			fail( "Should have thrown exception since current thread has not acquired permission for write access" );
		}
		catch( IllegalStateException ignore )
		{/*ok*/}
		catch( Exception e )
		{
			fail( "Unexpected exception: " + e );
		}
	}

	/**
	 * A read task and a write task share one provider on separate single-thread executors; the
	 * read action stays open for 30 s and the write action for 60 s, and each task checks its own
	 * flags after its action returns.
	 */
	@Test
	public void testAssertReadWriteLockDelay()
	{
		final ILockProvider lockProvider = createLockProvider();
		// A single-thread executor runs the read task on its own thread, apart from both the test
		// thread and the writer.
		final ExecutorService readExecutorService = Executors.newSingleThreadExecutor();

		final Runnable readRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				// LOG_LOCKER serialises the log calls made by the two executor threads.
				synchronized( LOG_LOCKER )
				{
					LOGGER.info("readExecutorService started...");
				}
				final Exception[] readExc = { null };
				// Slot 0 holds the read-or-write flag and slot 1 holds the write flag; both are
				// captured inside the action and asserted after it returns.
				final boolean[] readWriteAccess = new boolean[2];
				lockProvider.runReadAction(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized( LOG_LOCKER )
						{
							LOGGER.info("Read lock acquired...");
						}
						try
						{
							readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
							readWriteAccess[1] = lockProvider.isWriteAccessGranted();
							// Keeps the read action open for 30 s so that it can overlap the write
							// task; the check after the sleep shows the permission is still held
							// after the wait.
							Thread.sleep(30 * 1000);
							assertReadAccessGranted( lockProvider );
						}
						catch( Exception e )
						{
							readExc[ 0 ] = e;
						}
						synchronized( LOG_LOCKER )
						{
							LOGGER.info("...Read lock released");
						}
					}
				});
				// fail and assert calls run on the executor thread. An AssertionError raised there
				// ends that task and reaches this test method through the task's Future.
				if( readExc[ 0 ] != null )
				{
					// A recorded exception means the read check failed after the sleep, even
					// though the read action was still open.
					fail("Should not have thrown exception since current thread has acquired permission for read access: " + readExc[0]);
				}
				assertTrue("current thread has acquired permission for read or write access", readWriteAccess[0]);
				assertFalse("current thread has not acquired permission for write access", readWriteAccess[1]);
				synchronized( LOG_LOCKER )
				{
					LOGGER.info("...readExecutorService stopped");
				}
			}
		};
		final Future<?> readFuture = readExecutorService.submit(readRunnable);

		final ExecutorService writeExecutorService = Executors.newSingleThreadExecutor();
		final Runnable writeRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				synchronized( LOG_LOCKER )
				{
					LOGGER.info("writeExecutorService started...");
				}
				final Exception[] writeExc = { null };
				final boolean[] readWriteAccess = new boolean[2];
				// Runs on its own executor thread, so this write action is opened on a different
				// thread from the read action.
				lockProvider.runWriteAction(new Runnable()
				{
					@Override
					public void run()
					{
						synchronized( LOG_LOCKER )
						{
							LOGGER.info("Write lock acquired...");
						}
						try
						{
							readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
							readWriteAccess[1] = lockProvider.isWriteAccessGranted();
							// Holds the write action for 60 s, twice as long as the read task
							// holds its action.
							Thread.sleep(60 * 1000);
							assertWriteAccessGranted( lockProvider );
						}
						catch( Exception e )
						{
							writeExc[ 0 ] = e;
						}
						synchronized( LOG_LOCKER )
						{
							LOGGER.info("...Write lock released");
						}
					}
				});
				if( writeExc[ 0 ] != null )
				{
					fail("Should not have thrown exception since current thread has acquired permission for write access: " + writeExc[0]);
				}
				// Both flags must have been true inside the write action, because write access
				// implies read access.
				assertTrue("current thread has acquired permission for read or write access", readWriteAccess[0]);
				assertTrue("current thread has acquired permission for write access", readWriteAccess[1]);
				synchronized( LOG_LOCKER )
				{
					LOGGER.info("...writeExecutorService stopped");
				}
			}
		};
		final Future<?> writeFuture = writeExecutorService.submit(writeRunnable);

		// Neither executor is shut down, and awaitTermination only returns early after shutdown.
		// So this waits the full 60 s and then the full 30 s; the futures then wait for both
		// tasks and report their failures; InterruptedException is swallowed.
		try
		{
			writeExecutorService.awaitTermination(60, TimeUnit.SECONDS);
			readExecutorService.awaitTermination(30, TimeUnit.SECONDS);
			// Future.get wraps any throwable from the task, including an AssertionError, in an
			// ExecutionException.
			readFuture.get();
			writeFuture.get();
		}
		catch( InterruptedException ignore ) {}
		catch( ExecutionException e )
		{
			// getCause is the AssertionError or other throwable that ended the task on its
			// executor thread.
			fail( "Task failed on executor thread: " + e.getCause() );
		}

	}

	/**
	 * The Callable variant passes the captured flags out as the return value of runReadAction
	 * rather than through a shared array.
	 */
	@Test
	public void testReadAccessCallable()
	{
		final ILockProvider lockProvider = createLockProvider();

		// Precondition: a new provider grants nothing to the test thread before any action runs.
		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		boolean[] result = lockProvider.runReadAction(
				new Callable<boolean[]>()
				{
					@Override
					public boolean[] call()
					{
						boolean[] readWriteAccess = new boolean[2];
						readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
						readWriteAccess[1] = lockProvider.isWriteAccessGranted();
						return readWriteAccess;
					}
				}
		);
		assertTrue( "current thread has acquired permission for read or write access", result[0] );
		assertFalse( "current thread has not acquired permission for write access", result[1] );

		// After runReadAction returns, the thread must hold no permission again.
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}

	@Test
	public void testWriteAccessCallable()
	{
		final ILockProvider lockProvider = createLockProvider();

		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		// The write-action Callable returns the same two flags; both must be true.
		boolean[] result = lockProvider.runWriteAction(
				new Callable<boolean[]>()
				{
					@Override
					public boolean[] call()
					{
						boolean[] readWriteAccess = new boolean[2];
						readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
						readWriteAccess[1] = lockProvider.isWriteAccessGranted();
						return readWriteAccess;
					}
				}
		);
		assertTrue( "current thread has acquired permission for read access by having write access", result[0] );
		assertTrue( "current thread has acquired permission for write access", result[1] );

		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}

	@Test
	public void testReadWriteCallable()
	{
		final ILockProvider lockProvider = createLockProvider();

		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		try
		{
			lockProvider.runReadAction(
					new Callable<boolean[]>()
					{
						@Override
						public boolean[] call()
						{
							// Opening a write action while a read action is open on the same
							// thread is expected to throw IllegalStateException, and the exception
							// escapes through both actions.
							lockProvider.runWriteAction(
									new Callable<boolean[]>()
									{
										@Override
										public boolean[] call()
										{
											return null;
										}
									}
							);
							return null;
						}
					}
			);
			// Reached only if the nested write action did not throw.
			fail( "exception should have been thrown previously" );
		}
		catch( IllegalStateException ignore )
		{/*ok*/}

		// The permissions must be released even though the read action ended by an exception.
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}

	@Test
	public void testReadAccessRunnable()
	{
		final ILockProvider lockProvider = createLockProvider();

		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		final boolean[] readWriteAccess = new boolean[2];
		lockProvider.runReadAction(
				new Runnable()
				{
					@Override
					public void run()
					{
						readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
						readWriteAccess[1] = lockProvider.isWriteAccessGranted();
					}
				}
		);
		assertTrue( "current thread has acquired permission for read or write access", readWriteAccess[0] );
		assertFalse( "current thread has not acquired permission for write access", readWriteAccess[1] );

		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}

	@Test
	public void testWriteAccessRunnable()
	{
		final ILockProvider lockProvider = createLockProvider();

		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		final boolean[] readWriteAccess = new boolean[2];
		lockProvider.runWriteAction(
				new Runnable()
				{
					@Override
					public void run()
					{
						readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
						readWriteAccess[1] = lockProvider.isWriteAccessGranted();
					}
				}
		);
		assertTrue( "current thread has acquired permission for read access by having write access", readWriteAccess[0] );
		assertTrue( "current thread has acquired permission for write access", readWriteAccess[1] );

		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}

	@Test
	public void testWriteReadRunnable()
	{
		final ILockProvider lockProvider = createLockProvider();

		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		final boolean[] readWriteAccess = new boolean[2];
		lockProvider.runWriteAction(
				new Runnable()
				{
					@Override
					public void run()
					{
						// A read action nested inside a write action is allowed; inside it the
						// write flag stays true, so the outer write permission is not lowered to
						// read.
						lockProvider.runReadAction(
								new Runnable()
								{
									@Override
									public void run()
									{
										readWriteAccess[0] = lockProvider.isReadOrWriteAccessGranted();
										readWriteAccess[1] = lockProvider.isWriteAccessGranted();
									}
								}
						);
					}
				}
		);
		assertTrue( "current thread has acquired permission for read access by having write access", readWriteAccess[0] );
		assertTrue( "current thread has acquired permission for write access", readWriteAccess[1] );

		// Both nested actions have returned, so neither permission may remain.
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}


	@Test
	public void testReadWriteRunnable()
	{
		final ILockProvider lockProvider = createLockProvider();

		assertFalse( "current thread has not acquired permission for read or write access", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread has not acquired permission for write access", lockProvider.isWriteAccessGranted() );

		try
		{
			lockProvider.runReadAction(
					new Runnable()
					{
						@Override
						public void run()
						{
							// Same upgrade from read to write as the Callable test, using
							// Runnables; the empty body should never run.
							lockProvider.runWriteAction(
									new Runnable()
									{
										@Override
										public void run()
										{
										}
									}
							);
						}
					}
			);
			fail( "exception should have been thrown previously" );
		}
		catch( IllegalStateException ignore )
		{/*ok*/}

		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isReadOrWriteAccessGranted() );
		assertFalse( "current thread does not hold permission for read or write access anymore", lockProvider.isWriteAccessGranted() );
	}

	@Test
	public void testForkJoinWorkerThreadReadWriteAccess()
	{
		final ILockProvider lockProvider = createLockProvider();
		// A pool with parallelism 2 runs compute on one of its ForkJoinWorkerThreads instead of
		// the test thread.
		final ForkJoinPool forkJoinPool = new ForkJoinPool( 2 );
		// invoke waits for compute to finish and rethrows any failure from the worker, so a failed
		// assertion there fails this test.
		forkJoinPool.invoke(
				new RecursiveAction()
				{
					@Override
					protected void compute()
					{

						// No action is open here, so both permissions must come from the thread
						// being a ForkJoin worker thread.
						assertTrue( "java.util.concurrent.ForkJoinWorkerThread does not hold Implicit permission to Read or Write access", lockProvider.isReadOrWriteAccessGranted() );
						assertTrue( "java.util.concurrent.ForkJoinWorkerThread does not hold Implicit permission to Write access", lockProvider.isWriteAccessGranted() );
					}
				}
		);
	}

	/**
	 * Passes when either flag reports access, so a thread that holds only write permission also
	 * passes; otherwise it throws IllegalStateException, which several tests expect.
	 */
	static void assertReadAccessGranted( @NotNull ILockProvider inLockProvider )
	{
		if( !inLockProvider.isReadOrWriteAccessGranted() && !inLockProvider.isWriteAccessGranted() )
		{
			throw new IllegalStateException( "Read permission must have been granted!" );
		}
	}

	/**
	 * Checks only the write flag, so read permission alone makes this throw.
	 */
	static void assertWriteAccessGranted( @NotNull ILockProvider inLockProvider )
	{
		if( !inLockProvider.isWriteAccessGranted() )
		{
			throw new IllegalStateException( "Write permission must have been granted!" );
		}
	}

	@NotNull
	public static ILockProvider createLockProvider()
	{
		// The default kind is DomainModel.
		return createLockProvider( LockKind.DomainModel );
	}

	@NotNull
	public static ILockProvider createLockProvider( @NotNull final LockKind inLockKind )
	{
		// Sets the thresholds here as well as in setUp, so the property values are in place
		// whenever a provider is built, including calls from outside this class.
		System.setProperty( "com.talbero.ecn4.WARN_THRESHOLD_READ_ACTION", "100" );
		System.setProperty( "com.talbero.ecn4.WARN_THRESHOLD_WRITE_ACTION", "100" );
		return new LockProvider( new AppSettings( "ecn4", "com.talbero" ), inLockKind );
	}

	/**
	 * Shared monitor that keeps the log lines of the executor threads in
	 * testAssertReadWriteLockDelay from interleaving.
	 */
	private static final Object LOG_LOCKER = new Object();
	private static final Logger LOGGER = Logger.getLogger( LockProviderSaTestSuite.class );

}
