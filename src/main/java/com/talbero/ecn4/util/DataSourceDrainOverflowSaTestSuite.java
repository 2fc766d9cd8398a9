/*
 * Stress-tests the mule test data source for a deadlock between concurrent inserts and write
 * actions. Inside a CacheTemplate run, one thread pushes new container and container position
 * objects through mockInsert. A second thread starts after a short CacheHelper.sleep and runs
 * repeated write actions, each of which updates the first CheECState. Both threads count down a
 * shared latch in finally blocks while the main thread waits up to 120 seconds. A timeout, an
 * interrupt or any error recorded by either thread fails the test.
 */
package com.talbero.ecn4.util;

import com.talbero.ecn4.CacheTemplate;
import com.talbero.ecn4.Ecn4Bootstrap;
import com.talbero.ecn4.Ecn4TestCase;
import com.talbero.ecn4.IEcn4Context;
import com.talbero.ecn4.TestConfiguration;
import com.talbero.ecn4.core.impl.AbstractAction;
import com.talbero.ecn4.core.impl.AbstractWriteAction;
import com.talbero.ecn4.core.impl.ActionResult;
import com.talbero.ecn4.datasource.impl.MuleTestDataSource;
import com.talbero.ecn4.model.impl.CheECState;
import com.talbero.ecn4.model.impl.Container;
import com.talbero.ecn4.model.impl.ContainerFactory;
import com.talbero.ecn4.model.impl.ContainerPosition;
import com.talbero.ecn4.model.impl.ContainerPositionFactory;
import com.talbero.ecn4.model.impl.DomainObjectHandlerTestUtil;
import com.talbero.ecn4.model.impl.XpsObjectTestUtil;
import com.talbero.xpscache.XpsObject;
import com.talbero.xpscache.util.CacheHelper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import junit.framework.TestCase;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.testng.annotations.Test;

public final class DataSourceDrainOverflowSaTestSuite extends Ecn4TestCase {
	
	private static final Logger LOGGER = Logger.getLogger (DataSourceDrainOverflowSaTestSuite.class);

	/**
	 * Keys run from 1 through 700 inclusive, so 1400 objects are inserted in all: 700 containers
	 * and 700 container positions.
	 */
	private static final int NUMBER_OF_OBJECT_INSERTS = 700;
	/**
	 * Each update is its own write action with a 50 ms pause, so this loop alone takes at least
	 * 500 × 50 ms = 25 seconds, inside the 120 second wait.
	 */
	private static final int NUMBER_OF_OBJECT_UPDATES = 500;
	/**
	 * This is passed to CacheHelper.sleep between the two start calls, so the insert thread is
	 * already running when the writes begin.
	 */
	private static final int TIME_TO_SLEEP_BETWEEN_THREADS = 10;
	
	@Test
	public void testDataSourceDrainOverflowDeadLock() {
		// A dead lock is indicated by the latch await method timeout expiration
		int numberOfThreads = 2;
		// The latch is counted down once per thread in a finally block, so it reaches zero even
		// when a thread throws.
		final CountDownLatch latch = new CountDownLatch(numberOfThreads);
		// Holds the first error raised by either thread, so the test can fail after the wait.
		final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
		CacheTemplate template = new CacheTemplate(TestConfiguration.DEFAULT_MULE_TEST) {
			@Override
			protected void execute (@NotNull final Ecn4Bootstrap inBootstrap) {				
				// Errors are logged and recorded, so a failing insert thread fails the test after
				// the wait.
				Thread insertObjectsToTheCacheThread = new Thread() {
					@Override
					public void run() {
						try
						{
							addObjectsInCache (inBootstrap);
						}
    					catch (Throwable t)
    					{
    						LOGGER.error("Error inserting objects into the cache: " + t.getMessage(), t);
    						// compareAndSet keeps only the first error, so a later failure from
    						// the other thread does not overwrite it.
    						failure.compareAndSet(null, t);
    						return;
    					}
						finally {
        					// Mark execution completed
					        latch.countDown();
						}
					}
				};
				
				Thread writeObjectsBackToTheCacheThread = new Thread() {
					@Override
					public void run(){
						try
						{
							writeObjectsBackToTheCache (inBootstrap);
						}
    					catch (Throwable t)
    					{
    						LOGGER.error("Error writing objects back to the cache: " + t.getMessage(), t);
    						failure.compareAndSet(null, t);
    						return;
    					}
						finally {
        					// Mark execution completed
					        latch.countDown();
						}
					}
				};
				
			    // Start the threads asynchronously
				insertObjectsToTheCacheThread.start();

				CacheHelper.sleep (TIME_TO_SLEEP_BETWEEN_THREADS);
				
				writeObjectsBackToTheCacheThread.start();
				
				// A 120 second timeout ends the wait and fails the test.
				try {
					// Await for the threads to complete
					if (!latch.await (120, TimeUnit.SECONDS)) {
						TestCase.fail ("Latch await timed out: May indicate deadlock!");
					}
				}
				catch (InterruptedException ie) {
					// An interrupt also fails the test.
					TestCase.fail ("Interrupted latch await operation: May indicate deadlock!" + ie.getMessage());
				}
				// This check runs only after the latch reached zero, meaning both threads have
				// finished, so any recorded error is reported after the deadlock check.
				if (failure.get() != null) {
					TestCase.fail ("A test thread failed: " + failure.get());
				}
			}
		};
		template.initAndExecute();
	}

	/**
	 * The bootstrap's data source must be a MuleTestDataSource, or the cast throws
	 * ClassCastException. The container assertion ensures a template object exists before the loop
	 * copies from it.
	 */
	private void addObjectsInCache (@NotNull Ecn4Bootstrap inBootstrap) {
		final MuleTestDataSource dataSource = (MuleTestDataSource)inBootstrap.getDataSource();
		final IEcn4Context context = inBootstrap.getContext();
		Container container = DomainObjectHandlerTestUtil.getFirstDomainObject(Container.class, context);
		assertNotNull(container);
		for (int i = 1; i <= NUMBER_OF_OBJECT_INSERTS; i++)
		{
			// createNewContainer asserts that key i is not yet in use, so inserting into an
			// already populated context fails on the first collision.
			XpsObject newContainerXpsObject = createNewContainer(context, i);
			XpsObject newContainerPositionXpsObject = createNewContainerPosition(context, i);
			dataSource.mockInsert(newContainerXpsObject);
			dataSource.mockInsert(newContainerPositionXpsObject);
		}
	}
	
	/**
	 * Runs on the second thread, in parallel with the inserts. Each iteration builds and executes
	 * its own write action and rethrows any error the action captured, which ends the loop at the
	 * first failure.
	 */
	private void writeObjectsBackToTheCache (@NotNull final Ecn4Bootstrap inBootstrap) {
		final IEcn4Context context = inBootstrap.getContext();
		for (int i = 0; i < NUMBER_OF_OBJECT_UPDATES; i++)
		{
			AbstractAction<Void> action = new AbstractWriteAction<Void> (context) {
				@Override
				protected void run (ActionResult<Void> inResult) {
					// The pause keeps each write action open longer, widening the window in which
					// it overlaps the concurrent inserts.
					CacheHelper.sleepMillis (50);
					CheECState cheECState = DomainObjectHandlerTestUtil.getFirstDomainObject (CheECState.class, context);
					TestCase.assertNotNull(cheECState);
			        context.getCheECStateMapper().update (cheECState);
				}
		    };
		    ActionResult<Void> actionResult = action.execute();
		    actionResult.throwExceptionIfExists();
		}
	}
	
	private XpsObject createNewContainer (@NotNull IEcn4Context inContext, long inNewKey) {
		// The assertion fails if inNewKey already maps to a Container. The first existing
		// container, a fresh ContainerFactory and the new key are then passed to XpsObjectTestUtil
		// to build the new XpsObject.
		assertNull (DomainObjectHandlerTestUtil.getDomainObjectByKey (Container.class, inNewKey, inContext));
		
		Container initialContainer = DomainObjectHandlerTestUtil.getFirstDomainObject (Container.class, inContext);
		ContainerFactory containerFactory = new ContainerFactory();
		XpsObject newXpsContainer = XpsObjectTestUtil.createNewXpsObject (initialContainer, containerFactory, inNewKey);
		return newXpsContainer;
	}
	
	private XpsObject createNewContainerPosition (@NotNull IEcn4Context inContext, long inNewKey) {
		// Follows the same steps as for containers, using the first existing ContainerPosition and
		// a fresh ContainerPositionFactory.
		assertNull (DomainObjectHandlerTestUtil.getDomainObjectByKey (ContainerPosition.class, inNewKey, inContext));
		
		ContainerPosition initialContainerPosition = DomainObjectHandlerTestUtil.getFirstDomainObject(ContainerPosition.class, inContext);
		ContainerPositionFactory containerPositionFactory = new ContainerPositionFactory();
		XpsObject newXpsContainerPosition = XpsObjectTestUtil.createNewXpsObject(initialContainerPosition, containerPositionFactory, inNewKey);
		return newXpsContainerPosition;
	}
}
